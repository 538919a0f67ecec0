package com.evsatec.npc;

import com.evsatec.EvsaTec;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.particle.GalaxyParticles;
import com.evsatec.util.GalaxyColors;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * NPC data-driven basado en {@link DBSagasEntity}. Se configura desde un {@link NpcProfile}:
 * aspecto, estadísticas, combos y habilidades de Ki, rol de trabajo, fases de transformación,
 * furia, barra de jefe, esquiva y recompensas.
 */
public class GalaxyNpcEntity extends DBSagasEntity {

    public static final String DEFAULT_MODEL = "saga_goku";
    public static final String DEFAULT_TEXTURE = "saga_goku_early";

    private static final EntityDataAccessor<String> MODEL = SynchedEntityData.m_135353_(GalaxyNpcEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.m_135353_(GalaxyNpcEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> ROLE =
            SynchedEntityData.m_135353_(GalaxyNpcEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> SUBTITLE =
            SynchedEntityData.m_135353_(GalaxyNpcEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> TINT = SynchedEntityData.m_135353_(GalaxyNpcEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> SKIN = SynchedEntityData.m_135353_(GalaxyNpcEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> SKIN_SLIM = SynchedEntityData.m_135353_(GalaxyNpcEntity.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Float> HITBOX_WIDTH =
            SynchedEntityData.m_135353_(GalaxyNpcEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> HITBOX_HEIGHT =
            SynchedEntityData.m_135353_(GalaxyNpcEntity.class, EntityDataSerializers.f_135029_);

    /** Reposo en animación ({@link #holdPhysics}), sincronizado con el cliente. */
    private static final EntityDataAccessor<Boolean> PHYSICS_HELD =
            SynchedEntityData.m_135353_(GalaxyNpcEntity.class, EntityDataSerializers.f_135035_);

    /** Orden de actuación de una cinemática (vacía: ninguna), sincronizada con el cliente. */
    private static final EntityDataAccessor<String> ACT =
            SynchedEntityData.m_135353_(GalaxyNpcEntity.class, EntityDataSerializers.f_135030_);

    /** Clave de datos persistentes con el umbral de salud que dispara la transformación de DragonMineZ. */
    private static final String DMZ_TRIGGER_TAG = "dmz_quest_tf_trigger";

    /** Perfil raíz y perfil actualmente aplicado (puede ser una fase). */
    private String baseProfileId = "";
    /**
     * An empty value means no profile has been applied yet. Lookups then fall back to
     * baseProfileId.
     */
    private String activeProfileId = "";
    private int phaseIndex = 0;
    private boolean hostile = true;
    /**
     * This is persisted, so rewards cannot be given again after a reload.
     */
    private boolean rewardsGiven = false;

    /**
     * -1 guarantees the first client tick sees a change.
     */
    private float lastClientScale = -1f;
    /** Tamaño de hitbox del modelo (0 = el por defecto del cuerpo). @see NpcProfile#hitboxWidth */
    private float modelHitboxWidth = 0f;
    private float modelHitboxHeight = 0f;

    /** Barra de jefe; oculta salvo que el perfil la active. */
    private final ServerBossEvent bossEvent = new ServerBossEvent(Component.m_237113_("DB Galaxy"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);

    // --- Estados pasivos del perfil activo ---
    @Nullable private NpcProfile.Rage activeRage;
    private int rageStacks = 0;
    private int rageTimer = 0;
    private double activeMelee = 0;
    private double activeKi = 0;
    private boolean permanentAura = false;

    // --- Escalado respecto al perfil (multiplicadores 1.0 = sin cambios) ---
    private double scaleHealth = 1.0;
    private double scaleMelee = 1.0;
    private double scaleKi = 1.0;
    /** Nivel mínimo de IA; las fases pueden subirlo, no bajarlo. */
    private int minAiTier = 0;

    /** Ancla del rol de trabajo: el NPC vuelve aquí si se aleja. */
    @Nullable private Vec3 roleAnchor;

    /**
     * Tick de mundo de la última petición de reposo. El reposo se mantiene mientras las
     * peticiones se repitan y vence solo cuando dejan de llegar.
     */
    private long physicsHoldTick = Long.MIN_VALUE;
    /** Yaw al que se congela el cuerpo mientras hay reposo. NaN = sin congelar. */
    private float physicsHoldYaw = Float.NaN;

    // Campo privado comboEnabled de DBSagasEntity, localizado una vez por reflexión para desactivar los combos.
    private static Field comboEnabledField;

    public GalaxyNpcEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.bossEvent.m_8321_(false);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(MODEL, DEFAULT_MODEL);
        this.f_19804_.m_135372_(TEXTURE, DEFAULT_TEXTURE);
        this.f_19804_.m_135372_(ROLE, "");
        this.f_19804_.m_135372_(SUBTITLE, "");
        this.f_19804_.m_135372_(TINT, 0xFFFFFF);
        this.f_19804_.m_135372_(SKIN, "");
        this.f_19804_.m_135372_(SKIN_SLIM, false);
        // 0 = sin tamaño propio: el cuerpo usa el dimensionado por defecto ({@link #m_6972_}).
        this.f_19804_.m_135372_(HITBOX_WIDTH, 0f);
        this.f_19804_.m_135372_(HITBOX_HEIGHT, 0f);
        this.f_19804_.m_135372_(PHYSICS_HELD, false);
        this.f_19804_.m_135372_(ACT, "");
    }

    /**
     * Hitbox con el tamaño propio del modelo si el perfil lo define; si no, el dimensionado
     * de {@link DBSagasEntity}.
     *
     * @see NpcProfile#hitboxWidth
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Both sizes must be positive. If only one is set, the default sizing is used.
        if (this.modelHitboxWidth > 0f && this.modelHitboxHeight > 0f) {
            return EntityDimensions.m_20395_(this.modelHitboxWidth, this.modelHitboxHeight);
        }
        return super.m_6972_(pose);
    }

    public String getGeckolibModelName() {
        String v = this.f_19804_.m_135370_(MODEL);
        return v == null || v.isEmpty() ? DEFAULT_MODEL : v;
    }

    public String getTextureKey() {
        String v = this.f_19804_.m_135370_(TEXTURE);
        return v == null || v.isEmpty() ? DEFAULT_TEXTURE : v;
    }

    public int getTint() {
        Integer v = this.f_19804_.m_135370_(TINT);
        // Only the RGB bits are kept. Example: 0xFF123456 reads as 0x123456.
        return v == null ? 0xFFFFFF : v & 0xFFFFFF;
    }

    public String getSkin() {
        String v = this.f_19804_.m_135370_(SKIN);
        return v == null ? "" : v;
    }

    public boolean isSkinSlim() {
        Boolean v = this.f_19804_.m_135370_(SKIN_SLIM);
        return v != null && v;
    }

    public String getBaseProfileId() { return this.baseProfileId; }

    public String getActiveProfileId() { return this.activeProfileId; }

    public int getPhaseIndex() { return this.phaseIndex; }

    // ROL DE TRABAJO: el NPC se queda quieto y no pelea. El perfil lo aplica (applyRole);
    // `roleAnchor` se captura en su primer tick apoyado; `leaveAt` se guarda en los datos persistentes.

    public String getRole() { String v = this.f_19804_.m_135370_(ROLE); return v == null ? "" : v; }

    public boolean hasRole() { return !this.getRole().isEmpty(); }

    public String getRoleSubtitle() { String v = this.f_19804_.m_135370_(SUBTITLE); return v == null ? "" : v; }
    public String getActRaw() { String v = this.f_19804_.m_135370_(ACT); return v == null ? "" : v; }

    public void setRoleAnchor(Vec3 anchor) { this.roleAnchor = anchor; }

    public void setLeaveAt(long leaveAt) {
        // A non-positive value removes the key, so the leave check treats it as having no
        // deadline.
        if (leaveAt > 0) this.getPersistentData().m_128356_("evsatec_work_leave_at", leaveAt);
        else this.getPersistentData().m_128473_("evsatec_work_leave_at");
    }

    public long getLeaveAt() { return this.getPersistentData().m_128454_("evsatec_work_leave_at"); }

    /** Aplica el rol y el subtítulo del perfil; un NPC con rol deja de ser hostil. */
    private void applyRole(NpcProfile p) {
        // The role and subtitle are always written, so a profile without a role clears a previous
        // one.
        String role = NpcRoles.clean(p.role);
        this.f_19804_.m_135381_(ROLE, role);
        this.f_19804_.m_135381_(SUBTITLE, p.subtitle == null ? "" : p.subtitle);
        if (!role.isEmpty()) {
            this.hostile = false;
            // super is called directly so the null target is not routed through this class's
            // targeting rules.
            super.m_6710_(null);
            if (this.isComboing()) this.stopCombo();
        }
    }

    // Calcula multiplicadores para que la salud y el daño finales sean los pedidos; un valor <= 0 deja el del perfil.
    public void setupFromProfileScaled(NpcProfile profile, double health, double melee, double ki) {
        // The profile is normalized first so the ratios use the same values that applyStats reads.
        // Example: profile health 200 and requested 500 give scaleHealth 2.5.
        profile.normalize();
        // The multipliers stay in place for later phases. A phase profile with health 400 would
        // then get 1000.
        this.scaleHealth = health > 0 && profile.health > 0 ? health / profile.health : 1.0;
        this.scaleMelee = melee > 0 && profile.meleeDamage > 0 ? melee / profile.meleeDamage : 1.0;
        this.scaleKi = ki > 0 && profile.kiDamage > 0 ? ki / profile.kiDamage : 1.0;
        // The scales must be set before setupFromProfile, because applyStats multiplies by them.
        this.setupFromProfile(profile);
    }

    // Fija el nivel mínimo de IA y lo aplica de inmediato sobre el del perfil activo.
    public void setMinAiTier(int tier) {
        // minAiTier 0 means no floor. The applied tier is still clamped to 1..3, and a missing
        // active profile counts as tier 1.
        this.minAiTier = Mth.m_14045_(tier, 0, 3);
        NpcProfile active = NpcRegistry.getProfile(this.activeProfileId);
        this.setAiTierById(Mth.m_14045_(Math.max(active != null ? active.aiTier : 1, this.minAiTier), 1, 3));
    }

    /** Fija modelo, textura y tinte; vacío o null usa los valores por defecto. */
    public void setLook(String model, String texture, int tint) {
        this.f_19804_.m_135381_(MODEL, model == null || model.isEmpty() ? DEFAULT_MODEL : model);
        this.f_19804_.m_135381_(TEXTURE, texture == null || texture.isEmpty() ? DEFAULT_TEXTURE : texture);
        this.f_19804_.m_135381_(TINT, tint & 0xFFFFFF);
    }

    /** Aplica un perfil desde cero. Resetea la cadena de fases. */
    public void setupFromProfile(NpcProfile profile) {
        // baseProfileId and phaseIndex must be reset before updateTransformTrigger runs, since it
        // reads both.
        this.baseProfileId = profile.id;
        this.phaseIndex = 0;
        this.rewardsGiven = false;
        this.setTransforming(false);
        this.transformTick = 0;
        this.applyStats(profile, 1.0f);
        this.updateTransformTrigger();
    }

    private void applyStats(NpcProfile p, float healthFraction) {
        p.normalize();
        this.activeProfileId = p.id;

        this.f_19804_.m_135381_(MODEL, p.model);
        this.f_19804_.m_135381_(TEXTURE, p.texture);
        this.f_19804_.m_135381_(TINT, p.tint & 0xFFFFFF);
        this.f_19804_.m_135381_(SKIN, p.skin == null ? "" : p.skin);
        this.f_19804_.m_135381_(SKIN_SLIM, p.skinSlim);

        double movementSpeed = Mth.m_14008_(p.movementSpeed, 0.05, 1.5);
        double attackSpeed = Math.max(0.5, p.attackSpeed);

        // Health is kept at least 1, so a zero or scaled-down profile still leaves the NPC alive.
        this.setBase(Attributes.f_22276_, Math.max(1.0, p.health * this.scaleHealth));
        this.setBase(Attributes.f_22281_, Math.max(0.0, p.meleeDamage * this.scaleMelee));
        this.setBase(Attributes.f_22279_, movementSpeed);
        this.setBase(Attributes.f_22283_, attackSpeed);
        this.setBase(Attributes.f_22278_, Mth.m_14008_(p.knockbackResistance, 0.0, 1.0));

        this.setDefaultMovementSpeed(movementSpeed);
        this.setDefaultAttackSpeed(attackSpeed);
        this.setKiBlastDamage((float) Math.max(0, p.kiDamage * this.scaleKi));
        this.setKiBlastSpeed(Math.max(0.1f, p.kiBlastSpeed));
        this.setFlySpeed(p.canFly ? Math.max(0.05, p.flySpeed) : 0.0);

        this.setAiTierById(Mth.m_14045_(Math.max(p.aiTier, this.minAiTier), 1, 3));
        this.setDBZStyle(Mth.m_14045_(p.fightingStyle, 0, 4));
        int auraColor = GalaxyColors.parse(p.auraColor, 0xFFFFFF);
        this.setAuraColor(auraColor);
        this.setAuraType(p.auraType);
        this.setBattlePower(Math.max(0, p.battlePower));

        float actualScale = Mth.m_14036_(p.scale, 0.2f, 10f);
        // Hitbox propia del modelo: tamaño base × escala, acotado a 0.2..32.
        this.modelHitboxWidth = p.hitboxWidth > 0f
                ? Mth.m_14036_(p.hitboxWidth * actualScale, 0.2f, 32f) : 0f;
        this.modelHitboxHeight = p.hitboxHeight > 0f
                ? Mth.m_14036_(p.hitboxHeight * actualScale, 0.2f, 32f) : 0f;
        // The sizes are synced so the client can rebuild the same hitbox in its own tick.
        this.f_19804_.m_135381_(HITBOX_WIDTH, this.modelHitboxWidth);
        this.f_19804_.m_135381_(HITBOX_HEIGHT, this.modelHitboxHeight);
        this.setScaleVal(actualScale);
        this.m_6210_(); // dimensiones nuevas (escalado + hitbox del modelo)

        // hostile is set before applyRole because a non-empty role then forces it to false.
        // Reversing the order would let a role NPC be hostile.
        this.hostile = p.hostile;
        // Un rol de trabajo anula hostile.
        this.applyRole(p);

        // Nombre: con llave de traducción el cliente la traduce; el texto literal es el respaldo.
        boolean hasKey = p.nameKey != null && !p.nameKey.isBlank();
        if (hasKey || (p.name != null && !p.name.isBlank())) {
            this.m_6593_(hasKey
                    ? Component.m_264568_(p.nameKey, p.name == null ? "" : p.name)
                    : Component.m_237113_(p.name));
            this.m_20340_(p.showName);
        } else {
            this.m_6593_(null);
            this.m_20340_(false);
        }

        this.setEvade(p.evade, Math.max(1, p.evadeCooldown));
        this.setWildSense(p.wildSense, Math.max(1, p.wildSenseCooldown));
        // Zanzoken desactivado = nivel 0; activado = nivel 1..3.
        int zanzokenTier = !p.zanzoken ? 0 : Mth.m_14045_(p.zanzokenTier > 0 ? p.zanzokenTier : 1, 1, 3);
        this.setZanzoken(zanzokenTier, Math.max(1, p.zanzokenCooldown));
        this.setLightning(p.lightning);
        this.setLightningColor(GalaxyColors.parse(p.lightningColor, 0xFFFFFF));
        this.permanentAura = p.permanentAura;
        this.setKiCharge(p.permanentAura); // aura siempre visible

        this.applyCombos(p);
        this.applySkills(p, auraColor);

        // These hold the unboosted per-phase damage. Rage and boostDamage multiply from here.
        this.activeMelee = Math.max(0.0, p.meleeDamage * this.scaleMelee);
        this.activeKi = Math.max(0.0, p.kiDamage * this.scaleKi);
        this.activeRage = p.rage;
        this.rageStacks = 0;
        this.rageTimer = 0;

        // This runs after the name is set, so the bar takes the new display name.
        this.applyBossBar(p);

        // Health is set last, after the max-health base value above. Example: max 500 with
        // fraction 0.3 gives 150. The fraction is never below 0.01 and the result never below 1.
        this.m_21153_(Math.max(1.0f, this.m_21233_() * Mth.m_14036_(healthFraction, 0.01f, 1f)));
    }

    private void applyBossBar(NpcProfile p) {
        NpcProfile.BossBar bar = p.bossBar;
        boolean show = bar != null && bar.enabled;
        this.bossEvent.m_8321_(show);
        if (!show) {
            return;
        }
        // Names are trimmed and upper-cased with Locale.ROOT. " blue " becomes BLUE, and unknown
        // names fall back.
        this.bossEvent.m_6451_(enumOr(BossEvent.BossBarColor.class, bar.color, BossEvent.BossBarColor.RED));
        this.bossEvent.m_5648_(enumOr(BossEvent.BossBarOverlay.class, bar.style, BossEvent.BossBarOverlay.PROGRESS));
        this.bossEvent.m_7003_(bar.darkenScreen);
        this.bossEvent.m_6456_(this.m_5446_());
        this.bossEvent.m_142711_(this.healthFraction());
    }

    private static <E extends Enum<E>> E enumOr(Class<E> type, @Nullable String name, E fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private float healthFraction() {
        float max = this.m_21233_();
        // A max of 0 or less yields 0 instead of NaN.
        return max <= 0 ? 0 : Mth.m_14036_(this.m_21223_() / max, 0f, 1f);
    }

    // La barra de jefe sigue al nombre visible; el campo puede ser null si se llama durante la construcción.
    @Override
    public void m_6593_(@Nullable Component name) {
        super.m_6593_(name);
        if (this.bossEvent != null) {
            this.bossEvent.m_6456_(this.m_5446_());
        }
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        this.bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bossEvent.m_6539_(player);
    }

    // ---------------------------------------------------------------------
    // Mensajes y títulos.
    // ---------------------------------------------------------------------
    public void announceSpawn() {
        NpcProfile p = NpcRegistry.getProfile(this.activeProfileId);
        if (p == null) {
            return;
        }
        if (!p.spawnMessage.isBlank()) {
            this.broadcast(p.spawnMessage);
        }
        this.showTitle(p.spawnTitle, p.spawnSubtitle, GalaxyColors.parse(p.titleColor, 0xFFD34D));
    }

    private void showTitle(@Nullable String title, @Nullable String subtitle, int color) {
        boolean hasTitle = title != null && !title.isBlank();
        boolean hasSubtitle = subtitle != null && !subtitle.isBlank();
        if (!hasTitle && !hasSubtitle) {
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // An empty title is still sent when only a subtitle exists. The bold color applies to the
        // title alone.
        Component titleComponent = Component.m_237113_(hasTitle ? title : "")
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(color)).m_131136_(true));
        Component subtitleComponent = hasSubtitle
                ? Component.m_237113_(subtitle).m_130940_(ChatFormatting.GRAY) : null;

        double rangeSqr = this.messageRangeSqr();
        for (ServerPlayer player : serverLevel.m_6907_()) {
            if (player.m_20280_(this) > rangeSqr) {
                continue;
            }
            // Timings are fade-in 8, stay 50 and fade-out 16 ticks. The subtitle is sent before
            // the title text.
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(8, 50, 16));
            if (subtitleComponent != null) {
                player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitleComponent));
            }
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(titleComponent));
        }
    }

    // ---------------------------------------------------------------------
    // Rayos decorativos alrededor del NPC (máximo 12).
    // ---------------------------------------------------------------------
    private void strikeLightning(int count) {
        if (count <= 0 || !(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // At most 12 bolts are spawned, each 2..7 blocks from the NPC. Height is the lower of the
        // NPC and the ground, so bolts do not land above an NPC that is under cover.
        for (int i = 0; i < Math.min(count, 12); i++) {
            LightningBolt bolt = EntityType.f_20465_.m_20615_(serverLevel);
            if (bolt == null) {
                continue;
            }
            double angle = this.m_217043_().m_188500_() * Math.PI * 2.0;
            double distance = 2.0 + this.m_217043_().m_188500_() * 5.0;
            double x = this.m_20185_() + Math.cos(angle) * distance;
            double z = this.m_20189_() + Math.sin(angle) * distance;
            int ground = serverLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(x), Mth.m_14107_(z));
            bolt.m_6027_(x, Math.min(this.m_20186_(), ground), z);
            bolt.m_20874_(true);
            serverLevel.m_7967_(bolt);
        }
    }

    // ---------------------------------------------------------------------
    // Furia
    // ---------------------------------------------------------------------
    private void tickRage() {
        NpcProfile.Rage rage = this.activeRage;
        if (rage == null || !rage.enabled || this.isTransforming() || this.m_5448_() == null) {
            return;
        }
        // Example: intervalSeconds 3 gives 60 ticks. The timer advances only while there is a
        // target and no transformation is running.
        int intervalTicks = Math.max(1, rage.intervalSeconds) * 20;
        if (++this.rageTimer < intervalTicks) {
            return;
        }
        // The timer resets even at the stack limit, so nothing accumulates after the maximum is
        // reached.
        this.rageTimer = 0;
        // A maxStacks of 0 or less means rage never stacks.
        if (this.rageStacks >= Math.max(0, rage.maxStacks)) {
            return;
        }
        this.rageStacks++;

        // Example: bonusPerStack 0.25 at 3 stacks gives 1.75 times the active damage. Each stack
        // recomputes from activeMelee, so stacks do not compound.
        double multiplier = 1.0 + this.rageStacks * Math.max(0f, rage.bonusPerStack);
        this.setBase(Attributes.f_22281_, this.activeMelee * multiplier);
        this.setKiBlastDamage((float) (this.activeKi * multiplier));

        // Sonido y partículas al ganar un stack.
        this.m_5496_(MainSounds.AURA_START.get(), 1.4f, 0.8f);
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(GalaxyParticles.IMPACT_RING.get(),
                    this.m_20185_(), this.m_20186_() + 0.1, this.m_20189_(), 0, 0.0, 1.0, 0.0, 4.0);
            serverLevel.m_8767_(GalaxyParticles.IMPACT_STAR.get(),
                    this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.6, this.m_20189_(), 0, 2.0, 0.0, 0.0, 1.0);
        }
        if (rage.message != null && !rage.message.isBlank()) {
            this.broadcast(rage.message.replace("{stacks}", String.valueOf(this.rageStacks)));
        }
    }

    /** Re-aplica el perfil base para limpiar fases y furia; sin perfil solo cura y reinicia la furia. */
    public void trainingReset() {
        // Any combo is stopped before the reset. With no base profile, only rage and health are
        // reset, and phases stay as they are.
        NpcProfile base = NpcRegistry.getProfile(this.baseProfileId);
        if (this.isComboing()) this.stopCombo();
        if (base != null) {
            this.setupFromProfile(base);
        } else {
            this.rageStacks = 0;
            this.rageTimer = 0;
            this.setBase(Attributes.f_22281_, this.activeMelee);
            this.setKiBlastDamage((float) this.activeKi);
            this.m_21153_(this.m_21233_());
        }
        // The permanent aura is reasserted after the reset, so a training NPC keeps its visible
        // aura.
        this.setKiCharge(this.permanentAura);
    }

    /** Multiplica el daño base actual; la furia acumulada se vuelve a aplicar encima. */
    public void boostDamage(double multiplier) {
        // Non-finite and non-positive multipliers are ignored, so damage cannot be zeroed or made
        // NaN here.
        if (!Double.isFinite(multiplier) || multiplier <= 0) {
            return;
        }
        this.activeMelee *= multiplier;
        this.activeKi *= multiplier;
        NpcProfile.Rage rage = this.activeRage;
        // Example: activeMelee 10 boosted ×2 becomes 20, and with 2 rage stacks at 0.25 it becomes
        // 30. Repeated boosts do compound.
        double r = rage != null && rage.enabled ? 1.0 + this.rageStacks * Math.max(0f, rage.bonusPerStack) : 1.0;
        this.setBase(Attributes.f_22281_, this.activeMelee * r);
        this.setKiBlastDamage((float) (this.activeKi * r));
    }

    /** Fija el valor base de un atributo si la entidad lo tiene. */
    private void setBase(Attribute attribute, double value) {
        AttributeInstance instance = this.m_21051_(attribute);
        if (instance != null) {
            instance.m_22100_(value);
        }
    }

    // ---------------------------------------------------------------------
    // Combos permitidos del perfil; sin ninguno válido se desactivan.
    // ---------------------------------------------------------------------
    private void applyCombos(NpcProfile p) {
        List<ComboType> combos = new ArrayList<>();
        for (String name : p.combos) {
            ComboType type = NpcSkills.combo(name);
            if (type != null) {
                combos.add(type);
            } else {
                EvsaTec.LOGGER.warn("[DB Galaxy] Combo desconocido '{}' en el perfil {}", name, p.id);
            }
        }
        // Unknown names are logged and dropped. If none are left, combos are disabled instead of
        // allowing an empty set. The cooldown is at least 1.
        if (!combos.isEmpty()) {
            this.setAllowedCombos(Math.max(1, p.comboCooldown), combos.toArray(new ComboType[0]));
            return;
        }
        this.disableCombos();
    }

    /** El campo {@code comboEnabled} se busca una sola vez. */
    private static boolean comboFieldSearched = false;

    /** Desactiva los combos poniendo {@code comboEnabled} a false por reflexión; no-op si el campo no existe. */
    private void disableCombos() {
        // The lookup is static and runs once for all instances. A failure is cached as null, so
        // the warning is logged only once.
        if (!comboFieldSearched) {
            comboFieldSearched = true;
            try {
                comboEnabledField = DBSagasEntity.class.getDeclaredField("comboEnabled");
                comboEnabledField.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudieron desactivar los combos: {}", e.toString());
                comboEnabledField = null;
            }
        }
        if (comboEnabledField == null) {
            return;
        }
        try {
            // The flag is only switched off. setAllowedCombos in a later phase is what turns
            // combos back on.
            comboEnabledField.setBoolean(this, false);
            if (this.isComboing()) {
                this.stopCombo();
            }
        } catch (IllegalAccessException e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] No se pudieron desactivar los combos: {}", e.toString());
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            // En cliente se recalculan las dimensiones cuando cambian la escala o la hitbox sincronizada.
            float scale = this.m_6134_();
            float boxW = this.f_19804_.m_135370_(HITBOX_WIDTH);
            float boxH = this.f_19804_.m_135370_(HITBOX_HEIGHT);
            // The client rebuilds dimensions only when scale or a synced size changes.
            // lastClientScale starts at -1 so the first tick always rebuilds.
            if (scale != this.lastClientScale || boxW != this.modelHitboxWidth || boxH != this.modelHitboxHeight) {
                this.lastClientScale = scale;
                this.modelHitboxWidth = boxW;
                this.modelHitboxHeight = boxH;
                this.m_6210_();
            }
            // En reposo se detiene la animación de caminar.
            if (this.f_19804_.m_135370_(PHYSICS_HELD)) {
                this.f_267362_.m_267771_(0f);
            }
            // Everything below runs only on the server.
            return;
        }
        // The hold is processed first in the server part, so a yaw frozen for this tick is applied
        // before the rest runs.
        this.tickPhysicsHold();
        this.bossEvent.m_142711_(this.healthFraction());
        // The aura is restored whenever charging has stopped, except during a combo.
        if (this.permanentAura && this.m_6084_() && !this.isCharge() && !this.isComboing()) {
            this.setKiCharge(true);
        }
        if (this.m_6084_()) {
            this.tickRage();
        }
        if (this.m_6084_() && this.hasRole()) {
            this.tickRole();
        }
        // The deadline is checked once per second. leaveAt is in world game-time ticks, and 0
        // means no deadline.
        if (this.m_6084_() && this.f_19797_ % 20 == 0) {
            // Se retira al llegar la hora de salida.
            long leaveAt = this.getLeaveAt();
            if (leaveAt > 0 && this.m_9236_().m_46467_() >= leaveAt) {
                this.leaveWorld();
            }
        }
    }

    // ---------------------------------------------------------------------
    // Reposo en animación
    // ---------------------------------------------------------------------

    /**
     * Pide mantener al NPC en reposo durante este tick, con el cuerpo congelado al yaw dado.
     * Hay que repetir la llamada cada tick; el reposo vence solo. No-op en cliente.
     *
     * @param yaw orientación a congelar mientras dure el reposo
     */
    public void holdPhysics(float yaw) {
        if (this.m_9236_().f_46443_) {
            return;
        }
        // The hold lasts only for the current world tick, so callers must repeat the request every
        // tick for it to continue.
        this.physicsHoldTick = this.m_9236_().m_46467_();
        this.physicsHoldYaw = yaw;
        // The synced flag is written only when it changes, so clients are not sent an update every
        // tick.
        if (!this.f_19804_.m_135370_(PHYSICS_HELD)) {
            this.f_19804_.m_135381_(PHYSICS_HELD, true); // solo en el cambio, no cada tick
        }
    }

    /** ¿Está el NPC en reposo? En cliente se lee el dato sincronizado. */
    public boolean isPhysicsHeld() {
        if (this.m_9236_().f_46443_) {
            return this.f_19804_.m_135370_(PHYSICS_HELD);
        }
        // Servidor: vigente hasta un tick después de la última petición.
        return this.physicsHoldTick >= this.m_9236_().m_46467_() - 1L;
    }

    private void tickPhysicsHold() {
        // Unlike isPhysicsHeld, this uses a strict comparison. The freeze applies only on the tick
        // of the latest request. On the first tick without one, the synced flag is cleared.
        if (this.physicsHoldTick >= this.m_9236_().m_46467_()) {
            if (!Float.isNaN(this.physicsHoldYaw)) {
                this.m_146922_(this.physicsHoldYaw);
                this.m_5618_(this.physicsHoldYaw);
                this.m_5616_(this.physicsHoldYaw);
            }
        } else if (this.f_19804_.m_135370_(PHYSICS_HELD)) {
            this.f_19804_.m_135381_(PHYSICS_HELD, false); // el vencimiento pasó
        }
    }

    /** Durante el reposo el cuerpo no se gira hacia el objetivo. */
    @Override
    public void rotateBodyToTarget(LivingEntity entity) {
        if (!this.m_9236_().f_46443_ && this.physicsHoldTick >= this.m_9236_().m_46467_()) {
            return;
        }
        super.rotateBodyToTarget(entity);
    }

    // Rol de trabajo: sin objetivo, combos ni ataques; solo puede caer en vertical y vuelve a su ancla si se aleja más de un bloque.
    private void tickRole() {
        // Each tick clears the target, combo and casting. Horizontal and upward motion are zeroed,
        // so the NPC can only fall.
        if (this.m_5448_() != null) {
            super.m_6710_(null);
        }
        if (this.isComboing()) this.stopCombo();
        if (this.isCasting()) this.setCasting(false);
        if (this.m_20094_() > 0) this.m_20095_();

        Vec3 motion = this.m_20184_();
        this.m_20334_(0, Math.min(0, motion.f_82480_), 0);

        if (this.roleAnchor == null) {
            // The anchor is taken on the first tick the NPC is on the ground, not while it is
            // still falling.
            if (this.m_20096_()) this.roleAnchor = this.m_20182_();
        } else {
            double dx = this.m_20185_() - this.roleAnchor.f_82479_;
            double dz = this.m_20189_() - this.roleAnchor.f_82481_;
            // The distance is compared squared, in the horizontal plane only. Example: an offset
            // of 0.8 and 0.8 gives 1.28, which snaps back. Height is kept.
            if (dx * dx + dz * dz > 1.0) {
                this.m_7678_(this.roleAnchor.f_82479_, this.m_20186_(), this.roleAnchor.f_82481_,
                        this.m_146908_(), this.m_146909_());
            }
        }
    }

    /** Desaparece del mundo con humo y sonido. */
    public void leaveWorld() {
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123759_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5,
                    this.m_20189_(), 24, 0.4, this.m_20206_() * 0.4, 0.4, 0.02);
            serverLevel.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12019_,
                    SoundSource.NEUTRAL, 0.8f, 0.6f);
        }
        // Removal happens on both sides. Smoke and sound play only on the server.
        this.m_146870_();
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!this.hasRole()) {
            return;
        }
        // A role NPC stops navigating and moving but keeps looking at a player within 10 blocks.
        this.m_21573_().m_26573_();
        this.m_21566_().m_6849_(this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0);
        Player near = this.m_9236_().m_45930_(this, 10.0);
        if (near != null) {
            this.m_21563_().m_24960_(near, 30.0f, 30.0f);
        }
    }

    @Override
    public void m_7023_(Vec3 travelVector) {
        super.m_7023_(this.hasRole() ? Vec3.f_82478_ : travelVector);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!this.hasRole()) {
            return super.m_6071_(player, hand);
        }
        // Only the main hand is handled, so one click does not fire the callback twice. The
        // callback runs only on the server, for a living NPC.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer && this.m_6084_()) {
            NpcRoles.onInteract.accept(this, serverPlayer);
        }
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    // Un NPC con rol solo recibe daño inesquivable o de jugadores en creativo; en creativo agachado lo mata de un golpe.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // NpcHooks.blockedHit is consulted before anything else, for role NPCs as well.
        if (!this.m_9236_().f_46443_ && NpcHooks.blockedHit.test(this, source)) {
            return false;
        }
        if (this.hasRole()) {
            // allowed is true for damage tagged f_268738_ or for an attacker whose
            // m_150110_().f_35937_ is set. The && binds tighter than ||.
            boolean allowed = source.m_269533_(DamageTypeTags.f_268738_)
                    || source.m_7639_() instanceof Player p && p.m_150110_().f_35937_;
            if (!allowed) return false;
            if (source.m_7639_() instanceof Player p && p.m_6144_()) {
                // The amount is raised past current health plus m_6103_() plus 1000, so one hit is
                // always lethal.
                amount = this.m_21223_() + this.m_6103_() + 1000.0F;
            }
        } else if (!this.m_9236_().f_46443_ && this.tryDodge(source)) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    private long lastDodgeTick = Long.MIN_VALUE;

    /** Esquiva según {@code dodgeChance} (0 = no esquiva), con un paso lateral. Server-side. */
    private boolean tryDodge(DamageSource source) {
        // El daño inesquivable no se esquiva.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        // Los jugadores en creativo siempre golpean.
        if (source.m_7639_() instanceof Player player && player.m_150110_().f_35937_) {
            return false;
        }
        if (this.m_21224_()) {
            return false;
        }
        // En reposo no se esquiva.
        if (this.isPhysicsHeld()) {
            return false;
        }
        NpcProfile p = NpcRegistry.getProfile(this.activeProfileId.isEmpty() ? this.baseProfileId : this.activeProfileId);
        if (p == null || p.dodgeChance <= 0) {
            return false;
        }
        // Una esquiva ya hecha en este tick cubre también los demás golpes del mismo tick.
        long now = this.m_9236_().m_46467_();
        // Every further hit in the same tick is dodged without a new roll or a second step. This
        // check comes after the dodgeChance check, so a profile whose chance drops to 0 stops it.
        if (now == this.lastDodgeTick) {
            return true;
        }
        // The roll is in [0, 1). A dodgeChance of 0.3 dodges about 30% of hits, and 1 or more
        // always dodges.
        if (this.f_19796_.m_188500_() >= p.dodgeChance) {
            return false;
        }
        this.lastDodgeTick = now;
        // The step uses the entity that caused the damage, or otherwise the direct one. Both may
        // be null, which gives a random direction.
        this.dodgeStep(source.m_7639_() != null ? source.m_7639_() : source.m_7640_());
        return true;
    }

    /**
     * Intenta esquivar un ataque externo con la probabilidad {@code dodgeChance} del perfil.
     *
     * @param attacker origen del golpe, para esquivar hacia un flanco; {@code null} = dirección aleatoria.
     * @return {@code true} si esquivó.
     */
    public boolean dodgeAttack(@Nullable Entity attacker) {
        // Unlike tryDodge, there is no same-tick memory here. Each call rolls independently and
        // does not update lastDodgeTick.
        if (this.m_9236_().f_46443_ || this.m_21224_() || this.hasRole()) {
            return false;
        }
        if (this.isPhysicsHeld()) {
            return false;
        }
        NpcProfile p = NpcRegistry.getProfile(this.activeProfileId.isEmpty() ? this.baseProfileId : this.activeProfileId);
        if (p == null || p.dodgeChance <= 0 || (this.f_19796_.m_188500_() >= p.dodgeChance)) {
            return false;
        }
        this.dodgeStep(attacker);
        return true;
    }

    /**
     * Paso de esquiva: hacia un flanco del atacante (algo alejado de él) o en dirección aleatoria
     * si no hay atacante. Solo se mueve si el destino está libre de colisiones; siempre muestra
     * partículas y sonido.
     */
    private void dodgeStep(@Nullable Entity attacker) {
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 from = this.m_20182_();
        Vec3 away;
        if (attacker != null) {
            Vec3 d = from.m_82546_(attacker.m_20182_());
            d = new Vec3(d.f_82479_, 0, d.f_82481_);
            // If the attacker is within about 0.01 blocks horizontally, the direction falls back
            // to +X so normalizing does not divide by zero.
            if (d.m_82556_() < 1.0E-4) d = new Vec3(1, 0, 0);
            d = d.m_82541_();
            Vec3 side = new Vec3(-d.f_82481_, 0, d.f_82479_)
                    .m_82490_(this.f_19796_.m_188499_() ? 1 : -1);
            // Lateral de 1.6..2.6 bloques más 0.6 alejándose del atacante.
            away = side.m_82490_(1.6 + this.f_19796_.m_188500_()).m_82549_(d.m_82490_(0.6));
        } else {
            double a = this.f_19796_.m_188500_() * Math.PI * 2.0;
            away = new Vec3(Math.cos(a) * 2.0, 0, Math.sin(a) * 2.0);
        }
        Vec3 to = from.m_82549_(away);
        // The current box shifted by the step must be free of collisions. Otherwise the NPC stays
        // put, but velocity is still zeroed and the effects still play.
        if (level.m_45756_(this, this.m_20191_().m_82383_(away))) {
            this.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        }
        this.m_20256_(Vec3.f_82478_);
        this.f_19864_ = true;

        // Effects are placed at the starting position, not the destination.
        level.m_8767_(ParticleTypes.f_123796_, from.f_82479_, from.f_82480_ + this.m_20206_() * 0.5, from.f_82481_, 6, 0.25, 0.4, 0.25, 0.02);
        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, MainSounds.ZANZOKEN.get(), SoundSource.HOSTILE, 0.6f, 1.3f + this.f_19796_.m_188501_() * 0.2f);
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
        if (!this.hasRole()) {
            super.m_147240_(strength, x, z);
        }
    }

    @Override
    public boolean m_6094_() {
        return !this.hasRole() && super.m_6094_();
    }

    @Override
    public boolean m_6935_(Player player) {
        return !this.hasRole() && super.m_6935_(player);
    }

    // ---------------------------------------------------------------------
    // Habilidades de Ki.
    // ---------------------------------------------------------------------
    private void applySkills(NpcProfile p, int auraColor) {
        // The pool is cleared so a phase replaces the previous skills instead of adding to them.
        this.getSkillPool().clear();
        for (NpcProfile.SkillEntry entry : p.skills) {
            NpcSkills.Resolved r = NpcSkills.resolve(entry, auraColor);
            if (r == null) {
                EvsaTec.LOGGER.warn("[DB Galaxy] Habilidad desconocida '{}' en el perfil {}", entry == null ? "null" : entry.skill, p.id);
                continue;
            }
            // A negative outline selects the overload without an outline.
            if (r.outline() >= 0) {
                this.addKiSkill(r.type(), r.cooldown(), r.size(), r.color(), r.border(), r.outline());
            } else {
                this.addKiSkill(r.type(), r.cooldown(), r.size(), r.color(), r.border());
            }
        }
    }

    // ---------------------------------------------------------------------
    // Fases de transformación. {@link #updateTransformTrigger} publica el umbral de salud de la
    // próxima fase y, al terminar la transformación, se aplica el perfil de esa fase.
    // ---------------------------------------------------------------------

    @Nullable
    private NpcProfile.Phase nextPhase() {
        // Phases always come from the base profile, never from the active phase profile.
        NpcProfile base = NpcRegistry.getProfile(this.baseProfileId);
        if (base == null || base.phases == null || this.phaseIndex >= base.phases.size()) {
            return null;
        }
        return base.phases.get(this.phaseIndex);
    }

    /** Publica el próximo umbral de salud como el desencadenante de la transformación DMZ. */
    private void updateTransformTrigger() {
        NpcProfile.Phase phase = this.nextPhase();
        if (phase != null) {
            // Example: atHealth 0.5 arms the trigger at half health. Values are clamped to
            // 0.01..0.99, so 0 or 1 never fire instantly or never.
            this.getPersistentData().m_128347_(DMZ_TRIGGER_TAG, Mth.m_14036_(phase.atHealth, 0.01f, 0.99f));
        } else {
            this.getPersistentData().m_128473_(DMZ_TRIGGER_TAG);
        }
    }

    /** Solo hay transformación mientras quede al menos una fase. */
    protected boolean hasTransformation() {
        return this.nextPhase() != null;
    }

    /** Arranca la transformación: adelanta el color de aura de la fase y anuncia su mensaje. */
    @Override
    protected void startTransformation() {
        // Any combo is stopped before the transformation starts. The next phase's aura color is
        // shown from the start of the transformation, not only when it ends.
        if (this.isComboing()) this.stopCombo();
        super.startTransformation();
        NpcProfile.Phase phase = this.nextPhase();
        if (phase == null) {
            return;
        }
        NpcProfile next = NpcRegistry.getProfile(phase.profile);
        if (next != null) {
            this.setAuraColor(GalaxyColors.parse(next.auraColor, 0xFFFFFF));
        }

        if (phase.message != null && !phase.message.isBlank()) {
            this.broadcast(phase.message);
        }
    }

    /**
     * Al terminar la transformación aplica la fase siguiente, re-arma el umbral y ejecuta el
     * especial de la fase. Siempre devuelve false.
     */
    @Override
    protected boolean handleTransformationLogic(int transformTick, int duration) {
        // The next phase must be read before phaseIndex is incremented. Afterwards nextPhase
        // already points one step further along.
        boolean finished = super.handleTransformationLogic(transformTick, duration);
        if (finished && !this.m_9236_().f_46443_) {
            NpcProfile.Phase phase = this.nextPhase();
            // phaseIndex counts completed phases and is also the index of the next phase. It
            // advances even when the phase list is exhausted.
            this.phaseIndex++;
            if (phase != null) {
                NpcProfile next = NpcRegistry.getProfile(phase.profile);
                float heal = Mth.m_14036_(phase.heal, 0.05f, 1f);
                if (next != null) {
                    // Stats are reapplied with heal as the health fraction. For example, heal 0.4
                    // with a phase maximum of 800 gives 320. The heal value is clamped to 0.05..1.
                    this.applyStats(next, heal); // re-aplica aspecto, HP al curado y reinicia furia
                    // Las habilidades empiezan la fase a media espera.
                    this.getSkillPool().forEach(s -> s.currentCooldown = s.cooldownMax / 2);
                    this.showTitle(phase.title, phase.subtitle, GalaxyColors.parse(next.titleColor, 0xFFD34D));
                } else {
                    // If the phase profile is missing, only the heal is applied. Look, stats and
                    // skills stay those of the previous phase.
                    EvsaTec.LOGGER.warn("[DB Galaxy] La fase de {} apunta al perfil '{}', que no existe", this.baseProfileId, phase.profile);
                    this.m_21153_(this.m_21233_() * heal);
                }
                this.m_5496_(MainSounds.TRANSFORM_ON.get(), 1.5f, 1.0f);
                this.strikeLightning(phase.lightningStrikes);
            }
            this.setTransforming(false);
            this.transformTick = 0;
            // This must come after phaseIndex++ so the trigger is armed for the following phase,
            // or removed after the last one.
            this.updateTransformTrigger(); // encadena el siguiente umbral (o lo apaga)
            // The special hook runs last, so it sees the fully applied new phase and the rearmed
            // trigger.
            if (phase != null && phase.special != null && !phase.special.isBlank()) {
                NpcHooks.phaseSpecial.accept(this, phase.special);
            }
        }
        return false;
    }

    private double messageRangeSqr() {
        // The range is at least 8 blocks and is compared squared. Example: 64 becomes 4096.
        int range = Math.max(8, GalaxyConfig.server().npcs.phaseMessageRange);
        return (double) range * range;
    }

    private void broadcast(String message) {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        double rangeSqr = this.messageRangeSqr();
        Component line = Component.m_237113_("")
                .m_7220_(this.m_5446_().m_6881_().m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(": " + message).m_130940_(ChatFormatting.WHITE));
        for (ServerPlayer player : serverLevel.m_6907_()) {
            if (player.m_20280_(this) <= rangeSqr) {
                player.m_213846_(line);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Objetivos y recompensas.
    // ---------------------------------------------------------------------
    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Un NPC con rol nunca toma objetivo.
        if (target != null && this.hasRole()) return;
        // Guardia: nunca ataca a jugadores; otros objetivos los decide NpcHooks.guardTarget.
        if (target != null && this.m_19880_().contains("evsatec_guard")) {
            if (!(target instanceof Player) && NpcHooks.guardTarget.test(this, target)) {
                super.m_6710_(target);
            }
            return;
        }
        // Un NPC pacífico solo se engancha a quien le atacó.
        if (!this.hostile && target != null && target != this.m_21188_()) {
            return;
        }
        super.m_6710_(target);
    }

    /** Solo los NPC hostiles desaparecen en dificultad pacífica. */
    @Override
    protected boolean m_8028_() {
        return this.hostile;
    }

    @Override
    public void m_6667_(DamageSource cause) {
        super.m_6667_(cause);
        // Rewards are granted at most once. The flag is persisted, so reloading the NPC cannot
        // hand them out again. f_20890_ must also be set.
        if (this.m_9236_().f_46443_ || this.rewardsGiven || !this.f_20890_) {
            return;
        }
        this.rewardsGiven = true;
        NpcProfile active = NpcRegistry.getProfile(this.activeProfileId);
        NpcProfile base = NpcRegistry.getProfile(this.baseProfileId);
        // A phase with an empty rewards list inherits the base profile's rewards.
        NpcProfile source = active != null && !active.rewards.isEmpty() ? active : base;
        if (source == null) {
            return;
        }
        // The killer is the player who caused the damage. Failing that, it is m_21188_ when that
        // is a ServerPlayer. It may be null.
        ServerPlayer killer = null;
        if (cause.m_7639_() instanceof ServerPlayer sp) {
            killer = sp;
        } else if (this.m_21188_() instanceof ServerPlayer sp2) {
            killer = sp2;
        }
        NpcRewards.give(this, source.rewards, killer);
    }

    // ---------------------------------------------------------------------
    // Persistencia. Al cargar en servidor se re-aplica el perfil activo conservando la fracción de salud.
    // ---------------------------------------------------------------------
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // These keys must match the ones read in the load method below.
        tag.m_128359_("DbgBaseProfile", this.baseProfileId);
        tag.m_128359_("DbgActiveProfile", this.activeProfileId);
        tag.m_128405_("DbgPhase", this.phaseIndex);
        tag.m_128379_("DbgHostile", this.hostile);
        tag.m_128379_("DbgRewardsGiven", this.rewardsGiven);
        tag.m_128359_("DbgModel", this.getGeckolibModelName());
        tag.m_128359_("DbgTexture", this.getTextureKey());
        tag.m_128405_("DbgTint", this.getTint());
        tag.m_128359_("DbgSkin", this.getSkin());
        tag.m_128379_("DbgSkinSlim", this.isSkinSlim());
        tag.m_128347_("DbgScaleHp", this.scaleHealth);
        tag.m_128347_("DbgScaleMelee", this.scaleMelee);
        tag.m_128347_("DbgScaleKi", this.scaleKi);
        tag.m_128405_("DbgMinAi", this.minAiTier);
        tag.m_128359_("DbgRole", this.getRole());
        tag.m_128359_("DbgSubtitle", this.getRoleSubtitle());
        if (this.roleAnchor != null) {
            tag.m_128347_("DbgAnchorX", this.roleAnchor.f_82479_);
            tag.m_128347_("DbgAnchorY", this.roleAnchor.f_82480_);
            tag.m_128347_("DbgAnchorZ", this.roleAnchor.f_82481_);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A saved transformation count is never resumed mid-count.
        this.transformTick = 0;
        this.baseProfileId = tag.m_128461_("DbgBaseProfile");
        this.activeProfileId = tag.m_128461_("DbgActiveProfile");
        this.phaseIndex = tag.m_128451_("DbgPhase");
        // Without the key, hostile keeps its current value, true by default.
        if (tag.m_128441_("DbgHostile")) {
            this.hostile = tag.m_128471_("DbgHostile");
        }
        this.rewardsGiven = tag.m_128471_("DbgRewardsGiven");
        if (tag.m_128441_("DbgModel")) {
            this.f_19804_.m_135381_(MODEL, tag.m_128461_("DbgModel"));
        }
        if (tag.m_128441_("DbgTexture")) {
            this.f_19804_.m_135381_(TEXTURE, tag.m_128461_("DbgTexture"));
        }
        if (tag.m_128441_("DbgTint")) {
            this.f_19804_.m_135381_(TINT, tag.m_128451_("DbgTint") & 0xFFFFFF);
        }
        if (tag.m_128441_("DbgSkin")) {
            this.f_19804_.m_135381_(SKIN, tag.m_128461_("DbgSkin"));
        }
        if (tag.m_128441_("DbgSkinSlim")) {
            this.f_19804_.m_135381_(SKIN_SLIM, tag.m_128471_("DbgSkinSlim"));
        }
        this.scaleHealth = scaleOf(tag, "DbgScaleHp");
        this.scaleMelee = scaleOf(tag, "DbgScaleMelee");
        this.scaleKi = scaleOf(tag, "DbgScaleKi");
        // The value is clamped into 0..3 regardless of what was stored, so 0 means no floor.
        this.minAiTier = Mth.m_14045_(tag.m_128451_("DbgMinAi"), 0, 3);
        if (tag.m_128441_("DbgRole")) {
            // The role is cleaned on load just as when a profile is applied. Any non-empty role
            // forces the NPC to be non-hostile.
            this.f_19804_.m_135381_(ROLE, NpcRoles.clean(tag.m_128461_("DbgRole")));
            this.f_19804_.m_135381_(SUBTITLE, tag.m_128461_("DbgSubtitle"));
            if (this.hasRole()) this.hostile = false;
        }
        if (tag.m_128441_("DbgAnchorX")) {
            this.roleAnchor = new Vec3(tag.m_128459_("DbgAnchorX"), tag.m_128459_("DbgAnchorY"), tag.m_128459_("DbgAnchorZ"));
        }

        // Only the server reapplies the profile. It keeps the saved health ratio, for example
        // 300/500 gives 0.6. When the profile exists, this overwrites the look and role restored
        // above. Those restored values remain only when the profile is gone.
        if (!this.m_9236_().f_46443_) {
            NpcProfile active = NpcRegistry.getProfile(this.activeProfileId.isEmpty() ? this.baseProfileId : this.activeProfileId);
            if (active != null) {
                // A max of 0 or less falls back to full health instead of dividing by zero.
                float fraction = this.m_21233_() > 0 ? this.m_21223_() / this.m_21233_() : 1.0f;
                this.applyStats(active, fraction);
            }
            this.updateTransformTrigger(); // umbral de la fase actual preservado entre reinicios
        }
    }

    /** Multiplicador guardado como escala: fuera de rango se descarta (1.0), no se acota. */
    private static double scaleOf(CompoundTag tag, String key) {
        // Example: NaN, -2 or 0 become 1.0, while 0.5 is kept. A corrupt multiplier can therefore
        // never zero out health or damage.
        double v = tag.m_128441_(key) ? tag.m_128459_(key) : 1.0;
        return Double.isFinite(v) && v > 0 ? v : 1.0;
    }
}
