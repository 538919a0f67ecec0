/*
 * Drives an animated, non-living prop entity entirely through synced values: setup fixes the prop
 * id, box size, pickability and scale, and play stores a state name joined by '|' to the level's
 * current tick. Every client reads the same values back: state() and stateAge() split that string,
 * m_6972_ builds the box from BOX_W and BOX_H, and the single GeckoLib controller restarts
 * whenever the stored string differs from the last one it saw. On clients each tick also eases the
 * position toward the last target given to m_6453_ and emits particles chosen by prop id and
 * state.
 */
package com.evsatec.npc;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A non-living entity that renders an animated prop (pod, ship, gong, log).
 *
 * The animation controller switches on the synced `state|started` string, so
 * every tracking client derives the same animation from shared data.
 *
 * On the client, movement is interpolated between server positions.
 */
public class EventPropEntity extends Entity implements GeoEntity {

    /**
     * Prop ids; prop() falls back to POD, m_6921_ and clientParticles branch on these exact
     * strings, and raw() puts the id into animation names.
     */
    public static final String POD = "saibaman_pod";
    public static final String SHIP = "frieza_ship";
    public static final String GONG = "budokai_gong";
    public static final String LOG = "ninja_log";

    private static final EntityDataAccessor<String> PROP =
            SynchedEntityData.m_135353_(EventPropEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Holds 'state|tick'. Replaying the same state at a later tick still changes the string, which
     * is what lets the controller restart the animation.
     */
    private static final EntityDataAccessor<String> ANIM =
            SynchedEntityData.m_135353_(EventPropEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.m_135353_(EventPropEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Read by m_6087_, which m_6097_ also returns, so one flag governs both.
     */
    private static final EntityDataAccessor<Boolean> PICK =
            SynchedEntityData.m_135353_(EventPropEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> BOX_W =
            SynchedEntityData.m_135353_(EventPropEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> BOX_H =
            SynchedEntityData.m_135353_(EventPropEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Shared by every instance and keyed by 'prop.state'; one entry is built per distinct pair and
     * entries are never removed.
     */
    private static final Map<String, RawAnimation> RAW = new HashMap<>();

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Last ANIM string the controller acted on; it starts empty so the very first animation begins
     * without a forced reset.
     */
    private String playing = "";

    /** Client-side interpolation target. */
    private double lx, ly, lz;
    private float lyaw;
    /**
     * Remaining interpolation ticks; 0 means no movement is pending.
     */
    private int lsteps;

    public EventPropEntity(EntityType<? extends EventPropEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        // 'idle|0' selects the looping idle animation, and 0.9 by 1.1 matches the size given to
        // this type's builder in GalaxyEntities.
        this.f_19804_.m_135372_(PROP, POD);
        this.f_19804_.m_135372_(ANIM, "idle|0");
        this.f_19804_.m_135372_(SCALE, 1f);
        this.f_19804_.m_135372_(PICK, false);
        this.f_19804_.m_135372_(BOX_W, 0.9f);
        this.f_19804_.m_135372_(BOX_H, 1.1f);
    }

    /**
     * Clamps the box sides to at least 0.2 and the scale to at least 0.1, e.g. setup(SHIP, 0, 3,
     * true, 0) stores width 0.2, height 3 and scale 0.1. It returns this so calls can be chained.
     */
    public EventPropEntity setup(String prop, float w, float h, boolean pickable, float scale) {
        this.f_19804_.m_135381_(PROP, prop);
        this.f_19804_.m_135381_(BOX_W, Math.max(0.2f, w));
        this.f_19804_.m_135381_(BOX_H, Math.max(0.2f, h));
        this.f_19804_.m_135381_(PICK, pickable);
        this.f_19804_.m_135381_(SCALE, Math.max(0.1f, scale));
        this.m_6210_();
        return this;
    }

    public String prop() {
        String p = this.f_19804_.m_135370_(PROP);
        return p == null || p.isEmpty() ? POD : p;
    }

    public float scale() {
        Float s = this.f_19804_.m_135370_(SCALE);
        return s == null ? 1f : s;
    }

    /**
     * Stamping the tick makes a replay detectable: play("strike") at tick 100 and again at tick
     * 140 stores 'strike|100' and then 'strike|140', so the controller resets and stateAge
     * restarts from 0.
     */
    public void play(String state) {
        this.f_19804_.m_135381_(ANIM, state + "|" + this.m_9236_().m_46467_());
    }

    /**
     * Returns the text before the first bar, or the whole string if there is no bar; null gives
     * "idle".
     */
    public String state() {
        String s = this.f_19804_.m_135370_(ANIM);
        if (s == null) return "idle";
        int bar = s.indexOf('|');
        return bar < 0 ? s : s.substring(0, bar);
    }

    /** Ticks since the state was (re)played. */
    public long stateAge() {
        // Subtracts the stamp from the current tick, e.g. stamp 100 read at tick 104 gives 4. A
        // null value, a missing bar or an unparsable stamp gives 0, and a stamp ahead of the
        // current tick is clamped to 0.
        String s = this.f_19804_.m_135370_(ANIM);
        int bar = s == null ? -1 : s.indexOf('|');
        if (bar < 0) return 0;
        try {
            return Math.max(0, this.m_9236_().m_46467_() - Long.parseLong(s.substring(bar + 1)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Clients receive size changes here, so their box is rebuilt with the same m_6210_ call
        // that setup makes.
        if (BOX_W.equals(key) || BOX_H.equals(key)) this.m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        Float w = this.f_19804_.m_135370_(BOX_W);
        Float h = this.f_19804_.m_135370_(BOX_H);
        return EntityDimensions.m_20395_(w == null ? 0.9f : w, h == null ? 1.1f : h);
    }

    @Override
    public AABB m_6921_() {
        // Grows the box by 4 per unit of scale plus 5 for the ship or 0.5 for any other prop: a
        // ship at scale 2 grows by 13 in every direction, a pod at scale 1 by 4.5.
        return this.m_20191_().m_82400_(4.0 * scale() + (SHIP.equals(prop()) ? 5 : 0.5));
    }

    @Override
    public boolean m_6087_() {
        Boolean p = this.f_19804_.m_135370_(PICK);
        return p != null && p && !this.m_213877_();
    }

    @Override
    public boolean m_6097_() {
        return m_6087_();
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_20068_() {
        return true;
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_204031_(TagKey<Fluid> fluid, double scale) {
        return false;
    }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        // Stores the target instead of moving at once; a teleport sets one step so the next tick
        // lands exactly on the target, and a step count below 1 is raised to 1.
        this.lx = x;
        this.ly = y;
        this.lz = z;
        this.lyaw = yaw;
        this.lsteps = teleport ? 1 : Math.max(1, steps);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // The server returns here, so interpolation and particles run on clients only.
        if (!this.m_9236_().f_46443_) return;

        if (this.lsteps > 0) {
            // Each tick covers 1/lsteps of the remaining gap: from x 0 toward 9 over 3 steps, x
            // becomes 3, then 6 (gap 6 over 2), then 9 (gap 3 over 1), after which lsteps is 0 and
            // the prop stays put.
            this.m_6034_(this.m_20185_() + (this.lx - this.m_20185_()) / this.lsteps,
                    this.m_20186_() + (this.ly - this.m_20186_()) / this.lsteps,
                    this.m_20189_() + (this.lz - this.m_20189_()) / this.lsteps);
            this.m_146922_(this.m_146908_() + Mth.m_14177_(this.lyaw - this.m_146908_()) / this.lsteps);
            this.lsteps--;
        }

        clientParticles();
    }

    /** Cosmetic particles, client-only. */
    private void clientParticles() {
        RandomSource r = this.f_19796_;
        // Cases test state prefixes, so a name such as 'descend_loop' still counts as 'descend'.
        String st = this.state();
        double x = this.m_20185_();
        double y = this.m_20186_();
        double z = this.m_20189_();
        float s = this.scale();

        switch (prop()) {
            case SHIP -> {
                // Four emitters a quarter turn apart, offset by half a step and turned with the
                // yaw, sit 1.55 blocks per unit of scale from the center; at yaw 0 the first lies
                // at angle π/4, and a second, lower particle is added on even ticks.
                boolean burn = st.startsWith("descend") || st.startsWith("takeoff");
                if (burn) {
                    for (int i = 0; i < 4; i++) {
                        double a = (Math.PI * 2) * (i + 0.5) / 4 + this.m_146908_() * 0.017453292F;
                        double px = x + Math.cos(a) * 1.55 * s;
                        double pz = z + Math.sin(a) * 1.55 * s;
                        this.m_9236_().m_7106_(ParticleTypes.f_123744_, px, y + 0.15, pz,
                                (r.m_188500_() - 0.5) * 0.05, -0.35 - r.m_188500_() * 0.25, (r.m_188500_() - 0.5) * 0.05);
                        if (this.f_19797_ % 2 == 0)
                            this.m_9236_().m_7106_(ParticleTypes.f_123755_, px, y - 0.4, pz,
                                    (r.m_188500_() - 0.5) * 0.08, -0.1, (r.m_188500_() - 0.5) * 0.08);
                    }
                } else if (st.startsWith("open") && this.f_19797_ % 6 == 0) {
                    // Every sixth tick one particle rises somewhere within a square 3 × scale
                    // blocks wide around the ship.
                    this.m_9236_().m_7106_(ParticleTypes.f_123796_, x + (r.m_188500_() - 0.5) * 3 * s, y + 0.2, z + (r.m_188500_() - 0.5) * 3 * s, 0, 0.03, 0);
                }
            }
            case POD -> {
                // The else branch also runs while cracking on ticks not divisible by 5, so at tick
                // 23 a cracking pod emits the every-23rd-tick particle instead of the crack one.
                if (st.startsWith("crack") && this.f_19797_ % 5 == 0)
                    this.m_9236_().m_7106_(ParticleTypes.f_123763_, x + (r.m_188500_() - 0.5) * 0.5, y + 0.7 * s, z + (r.m_188500_() - 0.5) * 0.5, 0, 0.02, 0);
                else if (this.f_19797_ % 23 == 0)
                    this.m_9236_().m_7106_(ParticleTypes.f_175833_, x, y + 0.9 * s, z, 0, 0, 0);
            }
            case GONG -> {
                // One particle per tick while stateAge is 0 to 5, placed two blocks per unit of
                // scale above the base.
                if (st.startsWith("strike") && this.stateAge() < 6)
                    this.m_9236_().m_7106_(ParticleTypes.f_175830_, x + (r.m_188500_() - 0.5) * 1.2, y + 2.0 * s, z + (r.m_188500_() - 0.5) * 0.2, 0, 0.05, 0);
            }
            default -> {
            }
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Builds the spawn packet with Forge's NetworkHooks helper for this entity.
        return net.minecraftforge.network.NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * 'idle' and names ending in '_loop' loop, and names ending in '_hold' play once and hold;
     * e.g. (frieza_ship, land) plays 'animation.frieza_ship.land' once and then loops
     * 'animation.frieza_ship.idle'.
     */
    private static RawAnimation raw(String prop, String state) {
        return RAW.computeIfAbsent(prop + "." + state, k -> {
            String name = "animation." + prop + "." + state;
            if (state.equals("idle") || state.endsWith("_loop"))
                return RawAnimation.begin().thenLoop(name);
            if (state.endsWith("_hold"))
                return RawAnimation.begin().thenPlayAndHold(name);
            // One-shots return to the prop's idle loop.
            return RawAnimation.begin().thenPlay(name)
                    .thenLoop("animation." + prop + ".idle");
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Controller "main" uses a 4-tick transition. Only the state part picks the animation; the
        // tick part exists so that a replay forces a reset and a replayed one-shot starts over,
        // while a null key stops the controller.
        controllers.add(new AnimationController<>(this, "main", 4, state -> {
            String key = this.f_19804_.m_135370_(ANIM);
            if (key == null) return PlayState.STOP;
            if (!key.equals(this.playing)) {
                if (!this.playing.isEmpty()) state.getController().forceAnimationReset();
                this.playing = key;
            }
            return state.setAndContinue(raw(prop(), state()));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
