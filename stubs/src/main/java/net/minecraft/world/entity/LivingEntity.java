// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Adds health, attributes, effects and equipment on top of Entity, with damage, effects and
 * knockback reduced to simple field updates.
 */
public abstract class LivingEntity extends Entity {
    private float health;
    private final AttributeMap attributes = new AttributeMap();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    public float f_20883_;
    /** The body rotation under its plain name; follows f_20883_ every tick. */
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    protected boolean f_20890_;
    public boolean f_20911_;
    public int f_20913_;
    public float f_20900_;
    public float f_20902_;
    protected boolean f_20899_;
    @Nullable private LivingEntity lastHurtByMob;
    @Nullable private DamageSource lastDamageSource;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private boolean usingItem;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = type == null ? null : net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22297_(type);
        if (supplier != null) supplier.fill(attributes);
        this.health = m_21233_();
    }

    protected LivingEntity() { this(null, null); }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21183_() {
        return net.minecraft.world.entity.ai.attributes.AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_);
    }

    public void m_6075_() {
        super.m_6075_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (f_20916_ > 0) f_20916_--;
    }

    @Nullable public AttributeInstance m_21051_(Attribute a) { return attributes.m_22146_(a); }

    public float m_21223_() { return health; }

    public void m_21153_(float v) { this.health = Math.max(0.0F, Math.min(v, m_21233_())); }

    public float m_21233_() { return (float) attributes.m_22181_(Attributes.f_22276_); }

    public boolean m_21224_() { return health <= 0.0F; }

    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    /**
     * Only lowers health, with no armor, resistance or post-hit immunity window as in the game, so
     * repeated hits in one tick all land.
     */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_20147_() || m_21224_()) return false;
        lastDamageSource = source;
        if (source != null && source.m_7639_() instanceof LivingEntity l) lastHurtByMob = l;
        m_21153_(health - amount);
        f_20916_ = 10;
        f_20917_ = 10;
        if (m_21224_()) m_6667_(source);
        return true;
    }

    public void m_6667_(DamageSource source) { this.f_20890_ = true; }

    @Nullable public LivingEntity m_21188_() { return lastHurtByMob; }

    @Nullable public DamageSource m_21225_() { return lastDamageSource; }

    /**
     * Ignores knockback resistance, which the game subtracts from the strength first.
     */
    public void m_147240_(double strength, double x, double z) {
        Vec3 v = m_20184_();
        Vec3 push = new Vec3(x, 0.0D, z).m_82541_().m_82490_(strength);
        m_20334_(v.f_82479_ / 2.0D - push.f_82479_, onGround ? Math.min(0.4D, v.f_82480_ / 2.0D + strength) : v.f_82480_, v.f_82481_ / 2.0D - push.f_82481_);
    }

    public void m_7023_(Vec3 travel) { m_6478_(MoverType.SELF, travel); }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    public void m_5618_(float v) { this.f_20883_ = v; }

    public void m_6862_(boolean jumping) { this.f_20899_ = jumping; }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        if (to.m_82554_(from) > 128.0D) return false;
        net.minecraft.world.level.Level level = m_9236_();
        if (level == null) return true;
        return level.m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    // --- effects ---

    public boolean m_7292_(MobEffectInstance e) { effects.put(e.m_19544_(), e); return true; }

    public boolean m_21023_(MobEffect e) { return effects.containsKey(e); }

    @Nullable public MobEffectInstance m_21124_(MobEffect e) { return effects.get(e); }

    public boolean m_21195_(MobEffect e) { return effects.remove(e) != null; }

    @Nullable public MobEffectInstance m_6234_(@Nullable MobEffect e) { return effects.remove(e); }

    public void m_147215_(MobEffectInstance e, @Nullable Entity source) { effects.put(e.m_19544_(), e); }

    public Collection<MobEffectInstance> m_21220_() { return effects.values(); }

    // --- equipment ---

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }

    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    public boolean m_6117_() { return usingItem; }

    public void m_6672_(InteractionHand hand) { usedHand = hand; usingItem = true; }

    public void m_6674_(InteractionHand hand) { f_20911_ = true; f_20913_ = 0; usedHand = hand; }

    public float m_21324_(float partialTick) { return f_20900_; }

    public float m_6134_() { return 1.0F; }

    public boolean m_6162_() { return false; }

    public boolean m_21255_() { return false; }

    public boolean m_5803_() { return m_20089_() == Pose.SLEEPING; }

    public float m_6103_() { return 1.0F; }

    public boolean m_7307_(Entity other) { return false; }

    public boolean m_6785_(double distance) { return false; }
}
