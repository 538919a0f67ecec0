// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps an entity's position, rotation, box, flags, name and tags as plain fields that its methods
 * read and set directly, without the game's movement physics or fluid state.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    protected final net.minecraft.util.RandomSource f_19796_ = net.minecraft.util.RandomSource.m_216327_();
    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID();
    private Level level;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public float f_19789_;
    public float f_19859_;
    public float f_19860_;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    public int f_19797_;
    public boolean f_19794_;
    public boolean f_19811_;
    public boolean f_19864_;
    private int remainingFireTicks;
    public boolean f_19862_;
    protected boolean onGround;
    private boolean noGravity;
    private boolean invisible;
    private boolean invulnerable;
    private boolean silent;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean customNameVisible;
    @Nullable private Component customName;
    @Nullable private RemovalReason removalReason;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    protected final SynchedEntityData f_19804_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type != null ? type.m_20680_() : EntityDimensions.m_20395_(0.6F, 1.8F);
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
    }

    protected Entity() { this(null, null); }

    protected void m_8097_() { }

    protected void m_7378_(CompoundTag tag) { }

    protected void m_7380_(CompoundTag tag) { }

    public void m_8119_() { m_6075_(); }

    /**
     * Only copies position and rotation into the previous-tick fields and counts the tick; the
     * game's base tick also handles fire, fluids and portals.
     */
    public void m_6075_() {
        f_19854_ = x; f_19855_ = y; f_19856_ = z;
        f_19859_ = yRot; f_19860_ = xRot;
        f_19797_++;
    }

    public EntityType<?> m_6095_() { return type; }

    public int m_19879_() { return id; }

    public void m_20234_(int id) { this.id = id; }

    public UUID m_20148_() { return f_19820_; }

    public void m_20084_(UUID uuid) { this.f_19820_ = uuid; }

    public String m_20149_() { return f_19820_.toString(); }

    public Level m_9236_() { return level; }

    public void m_284127_(Level level) { this.level = level; }

    public SynchedEntityData m_20088_() { return f_19804_; }

    // --- position and rotation ---

    public double m_20185_() { return x; }

    public double m_20186_() { return y; }

    public double m_20189_() { return z; }

    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    public double m_20188_() { return y + m_20192_(); }

    public float m_20192_() { return dimensions.f_20378_ * 0.85F; }

    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }

    public Vec3 m_20299_(float partialTick) {
        double px = f_19854_ + (x - f_19854_) * partialTick;
        double py = f_19855_ + (y - f_19855_) * partialTick + m_20192_();
        double pz = f_19856_ + (z - f_19856_) * partialTick;
        return new Vec3(px, py, pz);
    }

    public Vec3 m_20318_(float partialTick) {
        return new Vec3(f_19854_ + (x - f_19854_) * partialTick, f_19855_ + (y - f_19855_) * partialTick, f_19856_ + (z - f_19856_) * partialTick);
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        float w = dimensions.f_20377_ / 2.0F;
        this.bb = new AABB(x - w, y, z - w, x + w, y + dimensions.f_20378_, z + w);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        m_146922_(yRot); m_146926_(xRot);
        f_19859_ = yRot; f_19860_ = xRot;
    }

    public void m_6027_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    public void m_146867_() {
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        f_19859_ = yRot; f_19860_ = xRot;
    }

    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yRot); m_146926_(xRot);
    }

    public float m_146908_() { return yRot; }

    public float m_146909_() { return xRot; }

    public void m_146922_(float v) { this.yRot = v; }

    public void m_146926_(float v) { this.xRot = v; }

    public float m_5675_(float partialTick) { return partialTick == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partialTick; }

    public float m_5686_(float partialTick) { return partialTick == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partialTick; }

    public float m_6080_() { return 0.0F; }

    public void m_5616_(float v) { }

    public float m_6080_(float v) { return v; }

    public Direction m_6350_() { return Direction.m_122364_(yRot); }

    public Vec3 m_20154_() { return Vec3.m_82498_(xRot, yRot); }

    public Vec3 m_20252_(float partialTick) { return Vec3.m_82498_(m_5686_(partialTick), m_5675_(partialTick)); }

    public Vec3 m_20184_() { return deltaMovement; }

    public void m_20256_(Vec3 v) { this.deltaMovement = v; }

    public void m_20334_(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }

    /**
     * Adds the displacement straight to the position, with no collision, stepping or ground
     * checks, unlike the game's move.
     */
    public void m_6478_(MoverType type, Vec3 v) { m_6034_(x + v.f_82479_, y + v.f_82480_, z + v.f_82481_); }

    public AABB m_20191_() { return bb; }

    public AABB m_6921_() { return bb.m_82400_(0.5D); }

    public float m_20205_() { return dimensions.f_20377_; }

    public float m_20206_() { return dimensions.f_20378_; }

    public EntityDimensions m_6972_(Pose pose) { return type != null ? type.m_20680_() : dimensions; }

    public void m_6210_() { this.dimensions = m_6972_(pose); m_6034_(x, y, z); }

    public double m_20270_(Entity o) { return Math.sqrt(m_20280_(o)); }

    public double m_20280_(Entity o) { return m_20275_(o.x, o.y, o.z); }

    public double m_20238_(Vec3 v) { return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_); }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // --- flags ---

    public boolean m_20096_() { return onGround; }

    public void m_6853_(boolean v) { this.onGround = v; }

    public boolean m_20068_() { return noGravity; }

    public void m_20242_(boolean v) { this.noGravity = v; }

    public boolean m_20145_() { return invisible; }

    public void m_6842_(boolean v) { this.invisible = v; }

    public boolean m_20147_() { return invulnerable; }

    public boolean m_20067_() { return silent; }

    public boolean m_20163_() { return shiftKeyDown; }

    public boolean m_20142_() { return sprinting; }

    public void m_6858_(boolean v) { this.sprinting = v; }

    public Pose m_20089_() { return pose; }

    public boolean m_5833_() { return false; }

    /** hasPermissions: a plain entity has permission level 0. */
    public boolean m_20310_(int level) { return level <= 0; }

    public int m_20094_() { return remainingFireTicks; }

    public void m_20095_() { this.remainingFireTicks = 0; }

    public void m_6452_(net.minecraft.server.level.ServerPlayer player) { }

    public boolean m_204031_(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid, double scale) { return false; }

    /**
     * Tramples whenever the fall is over 0.5 blocks, with no random roll and no check of the
     * entity's kind or size, both of which the game's default makes.
     */
    public boolean canTrample(net.minecraft.world.level.block.state.BlockState state, BlockPos pos, float fallDistance) { return fallDistance > 0.5F; }

    /** The packet that spawns this entity on a client; a plain level sends none. */
    @Nullable public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() { return null; }

    public void m_6457_(net.minecraft.server.level.ServerPlayer player) { }

    public boolean m_20177_(net.minecraft.world.entity.player.Player viewer) {
        if (viewer.m_5833_()) return false;
        net.minecraft.world.scores.Team team = m_5647_();
        return (viewer == null || team == null || viewer.m_5647_() != team || !team.m_6259_()) && m_20145_();
    }

    public float m_278726_() { return m_20206_() + 0.5F; }

    public net.minecraft.util.RandomSource m_217043_() { return f_19796_; }

    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (!m_20067_() && level != null) level.m_6263_(null, x, y, z, sound, m_5720_(), volume, pitch);
    }

    public net.minecraft.sounds.SoundSource m_5720_() { return net.minecraft.sounds.SoundSource.NEUTRAL; }

    @Nullable public net.minecraft.server.MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }

    @Nullable public net.minecraft.world.entity.item.ItemEntity m_19983_(net.minecraft.world.item.ItemStack stack) { return m_20000_(stack, 0.0F); }

    @Nullable public net.minecraft.world.entity.item.ItemEntity m_20000_(net.minecraft.world.item.ItemStack stack, float yOffset) {
        if (stack.m_41619_() || level == null || level.f_46443_) return null;
        net.minecraft.world.entity.item.ItemEntity e = new net.minecraft.world.entity.item.ItemEntity(level, x, y + yOffset, z, stack);
        e.m_32060_();
        level.m_7967_(e);
        return e;
    }

    /**
     * Always false in this stub; the game reports whether the entity touched water on its last
     * tick.
     */
    public boolean m_20069_() { return false; }

    public boolean m_6069_() { return false; }

    public boolean m_6144_() { return shiftKeyDown; }

    @Nullable public net.minecraft.world.scores.Team m_5647_() {
        return level == null ? null : level.m_6188_().m_83500_(m_6302_());
    }

    public String m_6302_() { return m_20149_(); }

    public net.minecraft.world.level.ChunkPos m_146902_() { return new net.minecraft.world.level.ChunkPos(m_146903_() >> 4, m_146907_() >> 4); }

    public BlockPos m_20183_() { return new BlockPos(m_146903_(), m_146904_(), m_146907_()); }

    public int m_146903_() { return (int) Math.floor(x); }

    public int m_146904_() { return (int) Math.floor(y); }

    public int m_146907_() { return (int) Math.floor(z); }

    public boolean m_6087_() { return false; }

    public boolean m_6094_() { return false; }

    public boolean m_6097_() { return true; }

    public boolean m_6063_() { return false; }

    public boolean m_142391_() { return true; }

    public boolean m_6084_() { return removalReason == null; }

    public boolean m_213877_() { return removalReason != null; }

    public void m_142687_(RemovalReason reason) {
        this.removalReason = reason;
        if (level != null) level.removeEntityFromStore(this);
    }

    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    public boolean m_6469_(DamageSource source, float amount) { return false; }

    // --- names, tags, data ---

    public Component m_7755_() { return customName != null ? customName : m_6095_() != null ? m_6095_().m_20676_() : null; }

    public Component m_5446_() { return m_7755_(); }

    public boolean m_8077_() { return customName != null; }

    @Nullable public Component m_7770_() { return customName; }

    public void m_6593_(@Nullable Component name) { this.customName = name; }

    public boolean m_20151_() { return customNameVisible; }

    /** shouldShowName: a visible custom name. */
    public boolean m_6052_() { return m_20151_() && m_8077_(); }

    public void m_20340_(boolean v) { this.customNameVisible = v; }

    public Set<String> m_19880_() { return tags; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // --- riding ---

    public boolean m_20159_() { return vehicle != null; }

    public boolean m_20160_() { return !passengers.isEmpty(); }

    public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> key) { }

    public int getId() { return m_19879_(); }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return m_20182_(); }

    public boolean isAlive() { return m_6084_(); }

    public double distanceToSqr(Entity o) { return m_20280_(o); }

    public double distanceToSqr(Vec3 v) { return m_20238_(v); }

    public double distanceToSqr(double x, double y, double z) { return m_20275_(x, y, z); }

    /**
     * Entities with the same id compare equal here, so changing an id with m_20234_ can make two
     * entities equal; the game's entities use identity equality.
     */
    public boolean equals(Object o) { return o instanceof Entity e && e.id == id; }

    public int hashCode() { return id; }
}
