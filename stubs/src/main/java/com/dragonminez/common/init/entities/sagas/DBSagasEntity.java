// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.init.entities.sagas;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's saga fighter: a monster with a ki-skill pool, melee combos, evasion skills, an aura
 * and a transformation sequence. The stand-in keeps every setting and, each tick, runs the skill
 * cooldowns and the transformation: it starts once health falls to the fraction stored under
 * {@link #TRANSFORM_TRIGGER_TAG} in the persistent data (server side), and lasts
 * {@link #TRANSFORM_DURATION} ticks.
 */
public class DBSagasEntity extends Monster implements GeoEntity {
    /** Transformation length in ticks. */
    protected static final int TRANSFORM_DURATION = 60;
    /** Persistent-data key: the health fraction at which the fighter transforms. */
    public static final String TRANSFORM_TRIGGER_TAG = "dmz_quest_tf_trigger";

    public enum KiSkillType {
        KI_SMALL, KI_LASER, KI_VOLLEY, TRIPLE_LASER, KAMEHAMEHA, GALICK_GUN, DEATH_BALL
    }

    public enum ComboType {
        BASIC, AIR, RAPID_KICKS
    }

    /** One ki skill of the pool: its type, look and cooldown. */
    public static class KiSkill {
        public final KiSkillType type;
        public final float size;
        public final int color;
        public final int borderColor;
        public final int outlineColor;
        public int cooldownMax;
        public int currentCooldown;

        public KiSkill(KiSkillType type, int cooldown, float size, int color, int borderColor, int outlineColor) {
            this.type = type;
            this.cooldownMax = cooldown;
            this.size = size;
            this.color = color;
            this.borderColor = borderColor;
            this.outlineColor = outlineColor;
        }
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final List<KiSkill> skillPool = new ArrayList<>();
    private boolean comboEnabled = true;
    private final List<ComboType> allowedCombos = new ArrayList<>(List.of(ComboType.BASIC));
    private int comboCooldown = 150;
    private boolean comboing;
    private boolean casting;
    private boolean kiCharge;
    private boolean transforming;
    protected int transformTick;
    private int aiTier = 1;
    private int dbzStyle;
    private int auraColor = 0xFFFFFF;
    private String auraType = "kakarot";
    private int battlePower;
    private double defaultMovementSpeed = 0.3;
    private double defaultAttackSpeed = 1.0;
    private float kiBlastDamage;
    private float kiBlastSpeed = 1.0F;
    private double flySpeed;
    private float scaleVal = 1.0F;
    private boolean evade;
    private int evadeCooldown;
    private boolean wildSense;
    private int wildSenseCooldown;
    private int zanzokenTier;
    private int zanzokenCooldown;
    private boolean lightning;
    private int lightningColor = 0xFFFFFF;
    private String modelName = "robotxv";

    public DBSagasEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** Base attributes of a saga fighter: health, speed, attack, reach of sight. */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 100.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22283_, 1.0)
                .m_22268_(Attributes.f_22277_, 48.0);
    }

    // ---- GeckoLib ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ---- tick ----

    @Override
    public void m_8119_() {
        super.m_8119_();
        for (KiSkill s : skillPool) {
            if (s.currentCooldown > 0) s.currentCooldown--;
        }
        if (!transforming && !this.m_9236_().f_46443_ && hasTransformation()
                && this.getPersistentData().m_128441_(TRANSFORM_TRIGGER_TAG)
                && this.m_21223_() <= this.m_21233_() * this.getPersistentData().m_128457_(TRANSFORM_TRIGGER_TAG)) {
            startTransformation();
        }
        if (transforming) {
            transformTick++;
            if (handleTransformationLogic(transformTick, TRANSFORM_DURATION)) {
                transforming = false;
                transformTick = 0;
            }
        }
    }

    /** Turns the body to face {@code entity}. */
    public void rotateBodyToTarget(LivingEntity entity) {
        if (entity == null) return;
        double dx = entity.m_20185_() - this.m_20185_();
        double dz = entity.m_20189_() - this.m_20189_();
        float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
    }

    // ---- transformation ----

    /** Whether the fighter has a transformation left (the base fighter has none). */
    protected boolean hasTransformation() {
        return false;
    }

    protected void startTransformation() {
        transforming = true;
        transformTick = 0;
    }

    /** One tick of the transformation; true when it has run its {@code duration}. */
    protected boolean handleTransformationLogic(int transformTick, int duration) {
        return transformTick >= duration;
    }

    public boolean isTransforming() { return transforming; }
    public void setTransforming(boolean transforming) {
        this.transforming = transforming;
        if (!transforming) transformTick = 0;
    }

    // ---- ki skills ----

    public List<KiSkill> getSkillPool() { return skillPool; }

    public void addKiSkill(KiSkillType type, int cooldown, float size, int color, int border) {
        addKiSkill(type, cooldown, size, color, border, -1);
    }

    public void addKiSkill(KiSkillType type, int cooldown, float size, int color, int border, int outline) {
        skillPool.add(new KiSkill(type, cooldown, size, color, border, outline));
    }

    public boolean isCasting() { return casting; }
    public void setCasting(boolean casting) { this.casting = casting; }

    public boolean isCharge() { return kiCharge; }
    public void setKiCharge(boolean charge) { this.kiCharge = charge; }

    public void setKiBlastDamage(float damage) { this.kiBlastDamage = damage; }
    public void setKiBlastSpeed(float speed) { this.kiBlastSpeed = speed; }

    // ---- combos ----

    public boolean isComboing() { return comboing; }
    public void stopCombo() { comboing = false; }

    public void setAllowedCombos(int cooldown, ComboType... combos) {
        comboCooldown = cooldown;
        allowedCombos.clear();
        allowedCombos.addAll(Arrays.asList(combos));
        comboEnabled = !allowedCombos.isEmpty();
    }

    // ---- look and stats ----

    /** The saga model this fighter uses (its files under the host's geo/entity/sagas/). */
    public String getGeckolibModelName() { return modelName; }

    public int getAuraColor() { return auraColor; }
    public void setAuraColor(int color) { this.auraColor = color; }
    public void setAuraType(String type) { this.auraType = type; }
    public int getBattlePower() { return battlePower; }
    public void setBattlePower(int battlePower) { this.battlePower = battlePower; }
    public void setAiTierById(int tier) { this.aiTier = tier; }
    public void setDBZStyle(int style) { this.dbzStyle = style; }
    public void setDefaultMovementSpeed(double speed) { this.defaultMovementSpeed = speed; }
    public void setDefaultAttackSpeed(double speed) { this.defaultAttackSpeed = speed; }
    public void setFlySpeed(double speed) { this.flySpeed = speed; }
    public void setScaleVal(float scale) { this.scaleVal = scale; }

    // ---- evasion ----

    public void setEvade(boolean evade, int cooldown) {
        this.evade = evade;
        this.evadeCooldown = cooldown;
    }
    public void setWildSense(boolean wildSense, int cooldown) {
        this.wildSense = wildSense;
        this.wildSenseCooldown = cooldown;
    }
    public void setZanzoken(int tier, int cooldown) {
        this.zanzokenTier = tier;
        this.zanzokenCooldown = cooldown;
    }
    public void setLightning(boolean lightning) { this.lightning = lightning; }
    public void setLightningColor(int color) { this.lightningColor = color; }
}
