package com.evsatec.client.guildworks;

import com.evsatec.guildworks.GuildWorks;
import com.evsatec.guildworks.PatrolUniformItem;
import com.evsatec.guildworks.PatrolWorkerEntity;
import com.dragonminez.client.render.DMZRendererCache;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * The client-side player puppet a Patrol Worker renders as.
 *
 * <p>
 * The puppet is a {@link RemotePlayer} that mirrors its owning
 * {@link PatrolWorkerEntity} every sync: position, rotations, hurt state,
 * held tool, uniform pieces and the DMZ look. Animation is owner-resolved
 * over four GeckoLib layers: {@code base} (locomotion, flight, knock-out),
 * {@code action} (held charges and the worker's current action while standing
 * still on the ground), {@code attack} (one clip per attack serial, held for
 * its tick duration) and {@code hurt} (triggered flinches).
 */
final class WorkerPuppet extends RemotePlayer implements GeoAnimatable, DMZRendererCache.NpcPuppet {

    static final String ATTACK_CONTROLLER = "attack";

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("base.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("base.walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("base.run");
    // Flight clips: fly_idle for hovering, fly_front for normal flight, fly_fast
    // for fast flight.
    private static final RawAnimation FLY_IDLE = RawAnimation.begin().thenLoop("base.fly_idle");
    private static final RawAnimation FLY_FRONT = RawAnimation.begin().thenLoop("base.fly_front");
    private static final RawAnimation FLY_FAST = RawAnimation.begin().thenLoop("base.fly_fast");
    /// The touchdown clip - played once when a flight ends.
    private static final RawAnimation LANDING = RawAnimation.begin().thenPlay("base.landing");
    private static final RawAnimation FAINT = RawAnimation.begin().thenLoop("base.faint_horizontal");

    private static final RawAnimation MINE = RawAnimation.begin().thenLoop("evsatec.patrol_mine");
    private static final RawAnimation MINE_DMZ = RawAnimation.begin().thenLoop("evsatec.patrol_mine2");
    private static final RawAnimation CHOP = RawAnimation.begin().thenLoop("evsatec.patrol_chop");
    private static final RawAnimation PLANT = RawAnimation.begin().thenLoop("evsatec.patrol_plant");
    private static final RawAnimation HARVEST = RawAnimation.begin().thenLoop("evsatec.patrol_harvest");
    private static final RawAnimation FISH = RawAnimation.begin().thenLoop("evsatec.patrol_fish");
    private static final RawAnimation COOK = RawAnimation.begin().thenLoop("evsatec.patrol_cook");
    private static final RawAnimation COOK_LOW = RawAnimation.begin().thenLoop("evsatec.patrol_cook_low");
    private static final RawAnimation EXHAUSTED = RawAnimation.begin().thenLoop("evsatec.patrol_exhausted");
    private static final RawAnimation GUARD = RawAnimation.begin().thenLoop("evsatec.patrol_guard");
    private static final RawAnimation PROTEST = RawAnimation.begin().thenLoop("evsatec.patrol_protest");
    private static final RawAnimation DEPOSIT = RawAnimation.begin().thenLoop("evsatec.patrol_deposit");
    private static final RawAnimation MEDITATE = RawAnimation.begin().thenLoop("base.meditation");
    private static final RawAnimation SIT = RawAnimation.begin().thenLoop("base.sit");

    /// Held readies for the charge states: played once and held on the last frame.
    private static final RawAnimation BALL_CAST = RawAnimation.begin().thenPlayAndHold("ki.large_ball_cast");
    private static final RawAnimation WAVE_CAST = RawAnimation.begin().thenPlayAndHold("ki.kameha_cast");
    private static final RawAnimation KI_READY = RawAnimation.begin().thenPlayAndHold("evsatec.patrol_ki_ready");

    /// Attack kind -> clip and tick duration, indexed by {@link
    /// PatrolWorkerEntity#attackKind}.
    private static final RawAnimation[] ATTACKS = new RawAnimation[32];
    private static final int[] ATTACK_TICKS = new int[ATTACKS.length];

    /**
     * kind must be from 1 to 31. Both tables share one length, so any kind valid for ATTACKS is
     * valid for ATTACK_TICKS.
     */
    private static void defAttack(int kind, String clip, int ticks) {
        ATTACKS[kind] = RawAnimation.begin().thenPlay(clip);
        ATTACK_TICKS[kind] = ticks;
    }

    static {
        defAttack(1, "base.jab_right", 8);
        defAttack(2, "base.jab_left", 8);
        defAttack(3, "combat.one_handed_punch_right", 10);
        defAttack(4, "combat.one_handed_punch_left", 10);
        defAttack(5, "combat.lowkick_right", 9);
        defAttack(6, "combat.lowkick_left", 9);
        defAttack(7, "base.attack2", 11);
        defAttack(8, "ki.dodonpa_fire", 12);
        // A barrage is the longest clip, held for 60 ticks, three seconds at 20 ticks per second.
        defAttack(9, "ki.barrage_fire", 60);
        defAttack(10, "ki.large_ball_fire", 22);
        defAttack(11, "ki.kameha_fire", 26);
        defAttack(12, "evsatec.patrol_wave_fire", 26);
        defAttack(13, "evsatec.patrol_eat_fire", 34);
        defAttack(14, "evsatec.patrol_drink_fire", 34);
    }

    /// Flinch clips, triggered on the {@code hurt} controller.
    private static final RawAnimation HURT_L = RawAnimation.begin().thenPlay("base.hurt_left");
    private static final RawAnimation HURT_R = RawAnimation.begin().thenPlay("base.hurt_right");
    private static final RawAnimation HURT_T = RawAnimation.begin().thenPlay("base.hurt_top");

    private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);

    /** The worker this puppet currently mirrors. */
    @Nullable
    PatrolWorkerEntity owner;

    boolean broken;

    /// The look nonce last applied; a change reapplies the look.
    private int appliedLook = Integer.MIN_VALUE;

    /// The skin index last applied; a change reapplies the look and uniform.
    private int appliedSkin = -1;

    /// The worker tick last synced: per-tick state advances only once per tick.
    private int syncedTick = Integer.MIN_VALUE;

    /// The attack serial last seen, and its clip (null when the kind has no clip).
    private int lastAttack;
    @Nullable
    private RawAnimation attackAnim;

    /// The worker tick at which the current attack clip ends.
    private int attackUntil;

    /// The owner's hurtTime last synced: the rising edge triggers the flinch.
    private int lastHurtTime;

    /// The charge aura currently shown (mirrored edge-wise by
    /// {@link WorkerPuppets#setCharging}).
    private boolean auraOn;

    /// The flying state last synced (edge detection for the landing clip).
    private boolean wasFlying;

    /// While the worker's tick is below this, the LANDING clip plays: set on the
    /// flying -> grounded edge.
    private int landingUntil;

    /// Horizontal/vertical movement between the owner's last two positions.
    private double speed;
    private double vspeed;

    /// Smoothed flight pitch in degrees, eased toward the fast-flight climb/dive
    /// angle.
    float flightPitch;

    WorkerPuppet(ClientLevel level, PatrolWorkerEntity owner) {
        super(level, new GameProfile(puppetId(owner.getLook()), "PatrolWorker"));
        this.owner = owner;
        // Seeding these from the owner keeps the first sync from replaying an old attack, flinch
        // or landing as if it were new.
        this.lastAttack = owner.getAttack();
        this.lastHurtTime = owner.f_20916_;
        this.wasFlying = owner.isFlying();
    }

    /** The puppet never wears a scouter. */
    public ItemStack getScouter() {
        return ItemStack.f_41583_;
    }

    /**
     * A stable profile id per look nonce. If the resulting id's hashCode is
     * odd, the lowest bit of the id is flipped so the hashCode is always even.
     */
    static UUID puppetId(int look) {
        // Multiplying by an odd constant is one-to-one on 64-bit values, so distinct looks get
        // distinct high halves. The parity flip below touches only the low half, so two looks can
        // never share an id.
        UUID id = new UUID(0x5A7B_0C0D_0000_0000L ^ ((long) look * 0x9E37_79B9_7F4A_7C15L),
                0x50A7_7201_C0FF_EE00L ^ (look & 0xFFFF_FFFFL));
        // Flipping bit 0 of the low half flips bit 0 of the UUID's hashCode, which XORs both
        // halves together. An odd hash therefore becomes even, and the high half is unchanged.
        return (id.hashCode() & 1) == 1 ? new UUID(id.getMostSignificantBits(), id.getLeastSignificantBits() ^ 1L) : id;
    }

    /**
     * Copies the owner's replicated state onto the puppet. Positions, rotations
     * and hurt state are copied on every call; movement deltas, flight pitch,
     * attack clips, aura, flinches and held items advance once per owner tick.
     */
    void sync(PatrolWorkerEntity owner) {
        this.owner = owner;
        // The constructor never applies the look. The starting sentinels (MIN_VALUE and -1) make
        // the first sync apply it.
        if (owner.getLook() != appliedLook || owner.getSkin() != appliedSkin) applyLook(owner);

        m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        this.f_19854_ = owner.f_19854_;
        this.f_19855_ = owner.f_19855_;
        this.f_19856_ = owner.f_19856_;
        this.f_19790_ = owner.f_19790_;
        this.f_19791_ = owner.f_19791_;
        this.f_19792_ = owner.f_19792_;
        m_146922_(owner.m_146908_());
        this.f_19859_ = owner.f_19859_;
        m_146926_(owner.m_146909_());
        this.f_19860_ = owner.f_19860_;
        this.f_20883_ = owner.f_20883_;
        this.f_20884_ = owner.f_20884_;
        this.f_20885_ = owner.f_20885_;
        this.f_20886_ = owner.f_20886_;
        // During a tool action on the ground while standing still, the body
        // follows the head rotation.
        if (WorkerHands.toolAction(owner.getAction()) && !owner.isFlying() && this.speed <= 0.03) {
            this.f_20883_ = owner.f_20885_;
            this.f_20884_ = owner.f_20886_;
        }
        m_6853_(owner.m_20096_());
        m_20256_(owner.m_20184_());

        this.f_20916_ = owner.f_20916_;
        this.f_20917_ = owner.f_20917_;
        this.f_20919_ = owner.f_20919_;
        m_6842_(owner.m_20145_());

        // Sync may be called more than once per owner tick. Everything below runs once per tick,
        // so deltas, easing, edges and flinches are never applied twice.
        if (this.syncedTick == owner.f_19797_) return;
        this.syncedTick = owner.f_19797_;
        this.f_19797_ = owner.f_19797_;
        this.f_267362_.m_267566_(owner.f_267362_.m_267731_(), 1.0f);

        // Deltas between the owner's last two positions.
        double dx = owner.m_20185_() - owner.f_19854_;
        double dz = owner.m_20189_() - owner.f_19856_;
        // For example, dx 0.3 and dz 0.4 give speed 0.5, which is above 0.17 and selects RUN.
        this.speed = Math.sqrt(dx * dx + dz * dz);
        this.vspeed = owner.m_20186_() - owner.f_19855_;

        // Flying -> grounded starts the landing clip window.
        boolean flying = owner.isFlying();
        // This fires only on the flying-to-grounded edge and opens a 12-tick window. basePredicate
        // shows LANDING in it only while not flying again.
        if (this.wasFlying && !flying) this.landingUntil = owner.f_19797_ + 12;
        this.wasFlying = flying;

        // Fast flight pitches toward the climb/dive angle (clamped to +-60
        // degrees), eased each tick; otherwise it eases back to level.
        float wantPitch = 0.0f;
        if (flying && owner.isFlyingFast() && this.speed > 0.05) {
            double hs = this.speed;
            // For example, vspeed 0.5 and hs 0.5 give atan2 of 45 degrees, so wantPitch is -45. A
            // climb gives a negative pitch and a dive a positive one.
            wantPitch = (float) Math.max(-60.0, Math.min(60.0, -Math.toDegrees(Math.atan2(this.vspeed, hs))));
        }
        // The pitch closes 25% of the gap each tick. Easing from 0 toward -45 gives -11.25, then
        // about -19.69.
        this.flightPitch += (wantPitch - this.flightPitch) * 0.25f;

        int attack = owner.getAttack();
        if (attack != this.lastAttack) {
            this.lastAttack = attack;
            int kind = PatrolWorkerEntity.attackKind(attack);
            // Kind 0, kinds at or beyond the table length, and kinds with no defAttack entry all
            // leave attackAnim null, so no attack clip plays.
            RawAnimation anim = kind > 0 && kind < ATTACKS.length ? ATTACKS[kind] : null;
            this.attackAnim = anim;
            this.attackUntil = anim == null ? 0 : owner.f_19797_ + ATTACK_TICKS[kind];
            // The controller is looked up by the same name as ATTACK_CONTROLLER. Resetting it lets
            // a new serial replay the same clip from its start.
            AnimationController<?> attackController = cache.getManagerForId(m_19879_())
                    .getAnimationControllers().get("attack");
            // The controller is absent until registerControllers has run, hence the null check.
            if (attackController != null) attackController.forceAnimationReset();
        }

        // Charge codes 1 and 2 show the aura; a knocked-out worker never does.
        byte charge = owner.getCharge();
        boolean aura = !owner.isKnockedOut() && (charge == 1 || charge == 2);
        // setCharging is called only on a change, not every tick.
        if (aura != this.auraOn) {
            this.auraOn = aura;
            WorkerPuppets.setCharging(this, aura);
        }

        mirrorHurt(owner);
        updateHands(owner);
    }

    /**
     * Puts the worker's current tool ({@link WorkerHands#stackFor}) into the
     * selected hotbar slot, and keeps the offhand empty.
     */
    private void updateHands(PatrolWorkerEntity owner) {
        ItemStack want = WorkerHands.stackFor(owner, this.speed);
        // This compares identity, not contents. A different instance with equal contents is still
        // written.
        if (want == this.held) return; // the instance itself: nothing to do
        this.held = want;
        // The tool goes into whichever hotbar slot is currently selected.
        m_150109_().f_35974_.set(m_150109_().f_35977_, want);
        if (!m_150109_().f_35976_.get(0).m_41619_()) {
            m_150109_().f_35976_.set(0, ItemStack.f_41583_);
        }
    }

    private ItemStack held = ItemStack.f_41583_;

    /** The horizontal speed of the last synced tick. */
    double handSpeed() {
        return this.speed;
    }

    /**
     * Applies the worker's look through DMZ, drops the charge aura and dresses
     * the puppet in the uniform pieces of the worker's skin variant.
     */
    private void applyLook(PatrolWorkerEntity owner) {
        this.appliedLook = owner.getLook();
        this.appliedSkin = owner.getSkin();
        WorkerLook look = WorkerLook.of(owner.getSkin(), owner.getLook());
        WorkerPuppets.applyDmzLook(this, look);
        // Clearing auraOn here means the next sync sees a change and raises the aura again if the
        // worker is still charging.
        auraOn = false;
        WorkerPuppets.setCharging(this, false);
        int variant = owner.getSkin();
        m_150109_().f_35975_.set(EquipmentSlot.CHEST.m_20749_(), uniform(GuildWorks.UNIFORM_CHEST.get(), variant));
        m_150109_().f_35975_.set(EquipmentSlot.LEGS.m_20749_(), uniform(GuildWorks.UNIFORM_LEGS.get(), variant));
        m_150109_().f_35975_.set(EquipmentSlot.FEET.m_20749_(), uniform(GuildWorks.UNIFORM_BOOTS.get(), variant));
        m_6210_();
    }

    private static ItemStack uniform(Item item, int variant) {
        return PatrolUniformItem.withVariant(new ItemStack(item), variant);
    }

    /**
     * Triggers a random flinch clip on the rising edge of the owner's hurt
     * time, unless the owner is knocked out.
     */
    private void mirrorHurt(PatrolWorkerEntity owner) {
        // This fires only when the value rose since the last sync and is within one of f_20917_.
        // Holding or falling values never flinch.
        boolean hurt = owner.f_20916_ > this.lastHurtTime && owner.f_20916_ >= owner.f_20917_ - 1;
        this.lastHurtTime = owner.f_20916_;
        if (!hurt || owner.isKnockedOut()) return;
        // The case names must match the triggerable keys registered on the hurt controller.
        String clip = switch (owner.m_217043_().m_188503_(3)) {
            case 0 -> "hurt_left";
            case 1 -> "hurt_right";
            default -> "hurt_top";
        };
        cache.getManagerForId(m_19879_()).tryTriggerAnimation("hurt", clip);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The third argument is the transition length in ticks. Attacks blend in over 1 tick, and
        // flinches cut in with none.
        controllers.add(new AnimationController<>(this, "base", 5, this::basePredicate));
        controllers.add(new AnimationController<>(this, "action", 6, this::actionPredicate));
        controllers.add(new AnimationController<>(this, "attack", 1, this::attackPredicate));
        // Flinches only play when triggered.
        controllers.add(new AnimationController<>(this, "hurt", 0, state -> PlayState.STOP)
                .triggerableAnim("hurt_left", HURT_L)
                .triggerableAnim("hurt_right", HURT_R)
                .triggerableAnim("hurt_top", HURT_T));
    }

    private PlayState basePredicate(AnimationState<WorkerPuppet> state) {
        PatrolWorkerEntity owner = this.owner;
        if (owner == null) return state.setAndContinue(IDLE);
        // A knocked-out worker shows FAINT before any flight or landing check.
        if (owner.isKnockedOut()) return state.setAndContinue(FAINT);
        if (owner.isFlying()) {
            // Fast flight, or any horizontal speed above 0.65, uses the fast clip. Otherwise a
            // small horizontal or vertical drift picks FLY_FRONT over hovering.
            if (owner.isFlyingFast() || this.speed > 0.65) return state.setAndContinue(FLY_FAST);
            if (this.speed > 0.03 || Math.abs(this.vspeed) > 0.05) return state.setAndContinue(FLY_FRONT);
            return state.setAndContinue(FLY_IDLE);
        }
        if (owner.f_19797_ < this.landingUntil) return state.setAndContinue(LANDING);
        if (this.speed > 0.17) return state.setAndContinue(RUN);
        if (this.speed > 0.015) return state.setAndContinue(WALK);
        return state.setAndContinue(IDLE);
    }

    private PlayState actionPredicate(AnimationState<WorkerPuppet> state) {
        PatrolWorkerEntity owner = this.owner;
        // Returning STOP leaves the action layer empty, so only the base layer shows.
        if (owner == null || owner.isKnockedOut()) return PlayState.STOP;
        // A held charge takes precedence over the worker's action.
        switch (owner.getCharge()) {
            case 1 -> { return state.setAndContinue(BALL_CAST); }
            case 2 -> { return state.setAndContinue(WAVE_CAST); }
            case 3 -> { return state.setAndContinue(KI_READY); }
            default -> { }
        }
        // Action clips only play while grounded and standing still.
        if (owner.isFlying() || this.speed > 0.03) return PlayState.STOP;
        RawAnimation anim = switch (owner.getAction()) {
            case 1 -> MINE;
            case 2 -> CHOP;
            case 3 -> PLANT;
            case 4 -> HARVEST;
            case 5 -> FISH;
            case 6 -> COOK;
            case 7 -> GUARD;
            case 8 -> MEDITATE;
            case 9 -> PROTEST;
            case 10 -> DEPOSIT;
            case 11 -> SIT;
            case 12 -> MINE_DMZ;
            case 13 -> COOK_LOW;
            case 14 -> EXHAUSTED;
            default -> null;
        };
        return anim == null ? PlayState.STOP : state.setAndContinue(anim);
    }

    private PlayState attackPredicate(AnimationState<WorkerPuppet> state) {
        PatrolWorkerEntity owner = this.owner;
        // The clip ends by worker tick, not by clip length. Once it expires, attackAnim is
        // cleared, and only a new attack serial sets it again.
        if (owner != null && !owner.isKnockedOut() && this.attackAnim != null && owner.f_19797_ < this.attackUntil) {
            return state.setAndContinue(this.attackAnim);
        }
        this.attackAnim = null;
        return PlayState.STOP;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public double getTick(Object object) {
        // Animation time follows the tick count copied from the owner, so clips advance with the
        // worker's ticks.
        return this.f_19797_;
    }

    // The worker's skin texture.
    @Override
    public ResourceLocation m_108560_() {
        // With no owner, skin index 0 is used.
        return WorkerVanillaRenderer.skin(this.owner == null ? 0 : this.owner.getSkin());
    }

    @Override
    public String m_108564_() {
        return "default";
    }

    @Override
    public boolean m_36170_(PlayerModelPart part) {
        return true;
    }

    @Override
    public boolean m_5833_() {
        return false;
    }

    @Override
    public boolean m_7500_() {
        return false;
    }

    @Override
    public boolean m_6052_() {
        return false;
    }

}
