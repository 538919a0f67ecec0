package com.evsatec.client;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.dash.DashCam;
import com.evsatec.client.dash.DashFx;
import com.evsatec.client.fight.RuptureHud;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.SuperDashC2S;
import com.evsatec.net.SuperDashS2C;
import com.evsatec.particle.GalaxyParticles;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.util.KeyBinds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client half of the Super Dash. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SuperDashClient {

    /** Double-tap window for the dash key. */
    private static final long DOUBLE_TAP_MS = 300;
    /** Minimum time between two "no target" hints. */
    private static final long HINT_MS = 4000;

    private SuperDashClient() {}

    private static long lastTapMs = -100_000;
    private static long hintMs = -100_000;
    private static boolean dashing;
    private static int targetId = -1;
    private static float speed = 1f;
    /** Client safety deadline (dash ticks plus a grace period). */
    private static long endMs;
    /** Smoothed 0..1 FOV-widening for the rush. */
    private static float fov;
    private static long requestMs = -100_000;

    private static final int BOOST = 0xFFD34D;

    // ---- dash physics (the client owns the ride) ----
    /** Ticks for the speed ramp to reach full speed. */
    private static final int ACCEL_TICKS = 5;
    /** Fraction of the remaining distance covered per tick when closing in. */
    private static final double BRAKE_K = 0.5;
    /** Max turn in degrees/tick at full speed. */
    private static final double TURN_FAST = 9.0;
    /** Max turn in degrees/tick at low speed. */
    private static final double TURN_SLOW = 25.0;
    /** Minimum max turn when close to the target. */
    private static final double TURN_CLOSE = 35.0;
    /** Minimum max turn when the heading is far off the target. */
    private static final double TURN_LOST = 30.0;
    /** Lowest speed fraction kept while turning away from the target. */
    private static final double MAX_SLOWDOWN = 0.35;

    /** Direction we're heading (a unit vector). */
    private static net.minecraft.world.phys.Vec3 heading;
    /** Current speed along {@link #heading} (blocks/tick). */
    private static double vel;
    /** Ticks into this dash — drives the acceleration ramp. */
    private static int dashTick;
    /** Last ride vector applied; re-asserted each living tick while dashing. */
    private static net.minecraft.world.phys.Vec3 push = net.minecraft.world.phys.Vec3.f_82478_;
    /** Smoothed degrees/tick turned. */
    private static float turnRate;

    /** Ticks left to keep applying the post-dash settle velocity. */
    private static int settle;
    private static net.minecraft.world.phys.Vec3 settleVel = net.minecraft.world.phys.Vec3.f_82478_;
    /** Per-tick velocity decay while settling — 0.35 after arriving, 0.6 after a brake. */
    private static double settleMul;
    /** Player tick the settle vector was last applied on. */
    private static int settleTick = -1;

    /** Whether the local player is mid-dash. */
    public static boolean isDashing() {
        return dashing;
    }

    /** Current speed as a fraction (0..1) of the dash speed. */
    public static float speedFrac() {
        // Clamped because vel can momentarily exceed the stored speed fraction range.
        return dashing && speed > 0f
                ? (float) net.minecraft.util.Mth.m_14008_(vel / speed, 0.0, 1.0) : 0f;
    }

    public static float turnRate() {
        return dashing ? turnRate : 0f;
    }

    public static int targetId() {
        return dashing ? targetId : -1;
    }

    /** Live config read; falls back to the legacy FX when disabled. */
    private static boolean fx() {
        return GalaxyConfig.client().superDashFx;
    }

    // ---- double-tap detection ----
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        if (ShipControls.active()) return;
        // Only key presses count. Releases and key repeats are ignored.
        if (event.getAction() != 1) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91080_ != null || dashing) return;
        if (!KeyBinds.DASH_KEY.m_90832_(event.getKey(), event.getScanCode())) return;

        long now = System.currentTimeMillis();
        // The first tap only records the time. A second tap within 300 ms continues.
        if (now - lastTapMs > DOUBLE_TAP_MS) { lastTapMs = now; return; }
        // Cleared so a third quick tap starts a new pair instead of firing again.
        lastTapMs = -100_000; // consume the pair
        // No dash while knocked down or in a rupture grab.
        if (KnockdownClient.active() || com.evsatec.client.fight.RuptureHud.isActive()) return;

        LivingEntity target = LockOnEvent.getLockedTarget();
        if (target == null || !target.m_6084_()) {
            // Without a target, hint only while airborne.
            if (!player.m_20096_() && now - hintMs > HINT_MS) {
                hintMs = now;
                player.m_5661_(Component.m_264568_(
                        "evsatec.superdash.no_target", "Lock on an enemy (Z-targeting) to super dash")
                        .m_130940_(ChatFormatting.GOLD), true);
            }
            return;
        }
        // At most one request per 250 ms. The time updates only when a request is sent.
        if (now - requestMs < 250) return;
        requestMs = now;
        GalaxyNetwork.CHANNEL.sendToServer(new SuperDashC2S(target.m_19879_()));
    }

    // ---- inbound from the server ----
    public static void handle(SuperDashS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        long now = System.currentTimeMillis();
        boolean self = mc.f_91074_ != null && msg.entityId == mc.f_91074_.m_19879_();
        boolean fx = fx();
        switch (msg.type) {
            case 0 -> { // start
                if (fx) {
                    DashFx.start(msg, self);
                } else {
                    legacyStart(level, msg, now);
                }
                if (self) {
                    dashing = true;
                    targetId = msg.targetId;
                    // The 0.3 floor keeps speedFrac and the seek speed away from a zero or tiny
                    // divisor.
                    speed = Math.max(0.3f, msg.speed);
                    // Client safety deadline only.
                    endMs = now + msg.ticks * 50L + 250;
                    heading = null;
                    vel = 0;
                    dashTick = 0;
                    push = net.minecraft.world.phys.Vec3.f_82478_;
                    turnRate = 0f;
                    settle = 0;
                    if (!fx) {
                        ChargeClient.shakeAlways(0.35f, 5);
                        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                                SoundEvents.f_11886_, 1.6f, 0.25f));
                    }
                }
            }
            case 1 -> { // impact
                // The trail of any entity is removed here, not just the local player's.
                TRAILS.remove(msg.entityId);
                boolean target = mc.f_91074_ != null && msg.targetId == mc.f_91074_.m_19879_();
                DashFx.impact(msg, self, target);
                if (!fx) {
                    legacyImpact(level, msg, self, target);
                }
                if (self) {
                    stop(mc, msg.result == 1 ? Stop.BLOCKED : Stop.ARRIVED);
                }
            }
            case 2 -> { // end
                TRAILS.remove(msg.entityId);
                DashFx.end(msg);
                if (self) stop(mc, msg.result == 3 ? Stop.LET_GO : Stop.BRAKE);
            }
            default -> { }
        }
    }

    /** Legacy start burst, used when the dash FX are off. */
    private static void legacyStart(ClientLevel level, SuperDashS2C msg, long now) {
        // Uses the same deadline formula as endMs, so a lost end message cannot leave a trail
        // drawing forever.
        TRAILS.put(msg.entityId, new Trail(msg.targetId, now + msg.ticks * 50L + 250));
        Entity e = level.m_6815_(msg.entityId);
        if (e == null) return;
        level.m_6485_(GalaxyParticles.AFTERIMAGE.get(), true, e.m_20185_(), e.m_20186_(), e.m_20189_(),
                1, 0, 0);
        Entity tgt = level.m_6815_(msg.targetId);
        net.minecraft.world.phys.Vec3 chest = e.m_20182_().m_82520_(0, e.m_20206_() * 0.55, 0);
        net.minecraft.world.phys.Vec3 dir = tgt != null
                ? tgt.m_20182_().m_82546_(e.m_20182_()).m_82541_() : e.m_20154_();
        ParticleFx.glow(level, chest.f_82479_, chest.f_82480_, chest.f_82481_, 2.2f, BOOST);
        ParticleFx.ring(level, chest.f_82479_ + dir.f_82479_ * 0.8, chest.f_82480_ + dir.f_82480_ * 0.8,
                chest.f_82481_ + dir.f_82481_ * 0.8, dir, 1.3, 0xFFFFFF);
        ParticleFx.ring(level, chest.f_82479_, chest.f_82480_, chest.f_82481_, dir, 0.8, BOOST);
        if (e.m_20096_()) {
            // Dust ring and ground crack at the feet.
            UiFxClient.dustRing(level, e.m_20185_(), e.m_20186_() + 0.05, e.m_20189_(), 14, 0.35);
            ParticleFx.crack(level, e.m_20185_(), e.m_20186_() + 0.02, e.m_20189_(), 1.4f, BOOST, 30);
        }
        net.minecraft.util.RandomSource random = level.m_213780_();
        for (int i = 0; i < 12; i++) {
            ParticleFx.spark(level, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                    -dir.f_82479_ * 0.4 + random.m_188583_() * 0.2, random.m_188583_() * 0.2,
                    -dir.f_82481_ * 0.4 + random.m_188583_() * 0.2, BOOST);
        }
    }

    /** Legacy impact burst, used when the dash FX are off. */
    private static void legacyImpact(ClientLevel level, SuperDashS2C msg, boolean self,
                                     boolean target) {
        Entity runner = level.m_6815_(msg.entityId);
        Entity tgtEntity = level.m_6815_(msg.targetId);
        if (runner != null && tgtEntity != null) {
            // The midpoint of the two positions, raised to 65% of the shorter entity's height.
            net.minecraft.world.phys.Vec3 contact = runner.m_20182_()
                    .m_82549_(tgtEntity.m_20182_()).m_82490_(0.5)
                    .m_82520_(0, Math.min(runner.m_20206_(), tgtEntity.m_20206_()) * 0.65, 0);
            float yaw = runner.m_146908_();
            if (msg.result == 0) { // hit
                net.minecraft.world.phys.Vec3 dir = tgtEntity.m_20182_()
                        .m_82546_(runner.m_20182_()).m_82541_();
                UiFxClient.impact(level, contact.f_82479_, contact.f_82480_, contact.f_82481_, yaw, 1.8f, 2.0, 18);
                ParticleFx.glow(level, contact.f_82479_, contact.f_82480_, contact.f_82481_, 2.6f, 0xFFF2C0);
                ParticleFx.ring(level, contact.f_82479_, contact.f_82480_, contact.f_82481_, dir, 1.6, 0xFFFFFF);
                ParticleFx.ring(level, contact.f_82479_ + dir.f_82479_ * 0.6, contact.f_82480_,
                        contact.f_82481_ + dir.f_82481_ * 0.6, dir, 2.8, BOOST);
                if (tgtEntity.m_20096_()) {
                    ParticleFx.crack(level, tgtEntity.m_20185_(), tgtEntity.m_20186_() + 0.02,
                            tgtEntity.m_20189_(), 1.8f, BOOST, 40);
                    if (!ParticleFx.reduced()) {
                        ParticleFx.debrisBurst(level, tgtEntity.m_20185_(),
                                tgtEntity.m_20186_() + 0.1, tgtEntity.m_20189_(), 10, 0.35);
                    }
                }
                UiFxClient.impact(level, contact.f_82479_, contact.f_82480_, contact.f_82481_, yaw, 0.9f, 1.2f, 8);
                if (self) {
                    CinematicCamera.shake(0.5f, 4);
                    ComboEntryFx.rushHit(false);
                }
            } else if (msg.result == 1) { // blocked
                ParticleFx.glint(level, contact.f_82479_, contact.f_82480_, contact.f_82481_, 1.2f, 0x9FD8FF);
                ParticleFx.ring(level, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                        runner.m_20182_().m_82546_(tgtEntity.m_20182_()).m_82541_(),
                        1.0, 0x9FD8FF);
            }
        }
        if (self || target) {
            ChargeClient.shakeAlways(msg.result == 0 ? 1f : 0.6f, 8);
        }
    }

    /** Why a dash ended — picks the correct settle. */
    private enum Stop { ARRIVED, BLOCKED, BRAKE, LET_GO }

    private static void stop(Minecraft mc, Stop how) {
        // Captured before the fields are cleared. The early return and the settle below both
        // depend on the pre-stop state.
        boolean was = dashing;
        net.minecraft.world.phys.Vec3 last = push;
        dashing = false;
        targetId = -1;
        heading = null;
        push = net.minecraft.world.phys.Vec3.f_82478_;
        vel = 0;
        turnRate = 0f;
        // A let-go or a block never settles.
        if (how == Stop.LET_GO || how == Stop.BLOCKED) settle = 0;
        LocalPlayer p = mc.f_91074_;
        if (p == null || !was) return;
        // Clear fall distance, then settle according to how the dash ended.
        p.f_19789_ = 0;
        settle = 0; // clear any prior settle window
        switch (how) {
            // Half the last push, bled quickly over two ticks.
            case ARRIVED -> startSettle(p, last.m_82490_(0.5), 0.35, 2);
            case BRAKE -> startSettle(p, last, 0.6, 6);
            // Damp the current velocity.
            case LET_GO -> p.m_20256_(p.m_20184_().m_82490_(0.35));
            default -> { /* BLOCKED: velocity left as is */ }
        }
    }

    /** Arm a {@code ticks}-long settle that scales {@code v} by {@code mul} each tick, and apply it now. */
    private static void startSettle(LocalPlayer p, net.minecraft.world.phys.Vec3 v,
                                    double mul, int ticks) {
        settleVel = v;
        settleMul = mul;
        settle = ticks;
        // Stamped with the current tick so the living-tick pass re-applies this vector now.
        settleTick = p.f_19797_;
        p.m_20256_(v);
    }

    // Steer (or settle) at the start of each local player tick.
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !event.side.isClient()) return;
        if (!dashing && settle <= 0) return;
        Minecraft mc = Minecraft.m_91087_();
        if (event.player != mc.f_91074_ || mc.f_91073_ == null) return;
        if (dashing) steer(mc); else settleStep(mc.f_91074_);
    }

    /** LOWEST-priority re-assert of the ride (or settle) vector, after other handlers have run. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onLivingTick(net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent event) {
        if (!dashing && settle <= 0) return;
        // Only the client-side copy of the entity is handled. The dash state is held per client.
        if (!event.getEntity().m_9236_().f_46443_) return;
        Minecraft mc = Minecraft.m_91087_();
        if (event.getEntity() != mc.f_91074_ || mc.f_91073_ == null) return;
        LocalPlayer p = mc.f_91074_;
        if (dashing) {
            // Runs at LOWEST priority, so this overwrites velocity changes made by other
            // living-tick handlers this tick.
            p.m_20256_(push);
            p.f_19789_ = 0;
            return;
        }
        // Only re-apply the settle vector on the tick it was set.
        if (settle <= 0 || settleTick != p.f_19797_) return;
        p.m_20256_(settleVel);
    }

    /** Seek toward the moving target, stopping short of contact. */
    private static void steer(Minecraft mc) {
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null) return;
        Entity target = mc.f_91073_.m_6815_(targetId);
        if (target == null || !target.m_6084_() || System.currentTimeMillis() > endMs) {
            stop(mc, Stop.BRAKE);
            return;
        }
        net.minecraft.world.phys.Vec3 from = p.m_20182_().m_82520_(0, p.m_20206_() * 0.5, 0);
        net.minecraft.world.phys.Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        net.minecraft.world.phys.Vec3 d = to.m_82546_(from);
        double dist = d.m_82553_();
        // Stop 1.1 blocks beyond the two half-widths (centre to centre).
        double stopAt = 1.1 + (p.m_20205_() + target.m_20205_()) * 0.5;
        double left = dist - stopAt;

        p.f_19789_ = 0;   // no fall damage from the ride
        // The dist check also keeps the 1 / dist division below from running on a zero-length
        // offset.
        if (left <= 0.02 || dist < 1e-4) {
            // Reached the stop distance: halt.
            vel = 0;
            push = net.minecraft.world.phys.Vec3.f_82478_;
            turnRate *= 0.5f;
            p.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            return;
        }

        // Seek toward the target — turn-rate limited; speed grows 0→capped over the ramp and eases to
        // arrive at contact. Curvature is by TIME (~degrees/tick), padded at close range.
        double vc = speed;
        net.minecraft.world.phys.Vec3 want = d.m_82490_(1 / dist);
        if (heading == null) heading = want;
        // frac 0 allows 25 degrees per tick and frac 1 allows 9. The limit tightens as the ride
        // speeds up.
        double frac = net.minecraft.util.Mth.m_14008_(vel / vc, 0.0, 1.0);  // 0..1, from the current speed
        double maxTurn = net.minecraft.util.Mth.m_14139_(frac, TURN_SLOW, TURN_FAST); // slower when fast
        // With BRAKE_K 0.5 this pads the turn within 2 * speed blocks of the stop point. Example:
        // speed 1.5 pads inside 3 blocks.
        if (left < vc / BRAKE_K) maxTurn = Math.max(maxTurn, TURN_CLOSE);   // pad as we close
        // A dot product below 0.25 means the heading is roughly 75 degrees or more off the target.
        if (heading.m_82526_(want) < 0.25) maxTurn = Math.max(maxTurn, TURN_LOST); // heading far off
        // the target

        // Track the yaw change per tick for turnRate; only count it when both headings have a
        // horizontal component, and ease it in.
        float yaw0 = yawOf(heading);
        // A squared horizontal length above 0.04 means a horizontal length above 0.2. The yaw of a
        // near-vertical heading swings wildly, so such ticks count as zero turn.
        boolean flat0 = heading.f_82479_ * heading.f_82479_ + heading.f_82481_ * heading.f_82481_ > 0.04;
        heading = turn(heading, want, Math.toRadians(maxTurn));
        boolean flat1 = heading.f_82479_ * heading.f_82479_ + heading.f_82481_ * heading.f_82481_ > 0.04;
        // The yaw difference is wrapped so that crossing the 180/-180 seam counts as a small turn,
        // not a near-360-degree one.
        float rate = (flat0 && flat1) ? net.minecraft.util.Mth.m_14177_(yawOf(heading) - yaw0) : 0f;
        // The smoothed rate closes half the gap to this tick's rate each tick.
        turnRate += (rate - turnRate) * 0.5f;

        // Move along the heading: the speed ramps up, drops while the heading is off target, and
        // eases off on arrival.
        double cos = heading.m_82526_(want);
        // The first call runs with dashTick 0, so ramp goes 0.2, 0.4, 0.6, 0.8 and then holds at
        // 1.
        double ramp = Math.min(1.0, (dashTick + 1) / (double) ACCEL_TICKS);
        // Ease-out factor 1 - (1 - ramp)^2 gives 0.36, 0.64, 0.84, 0.96, 1.0 of vc over the first
        // five ticks.
        double accel = vc * (1 - (1 - ramp) * (1 - ramp));                        // ease-out ramp → peak
        // Heading on target (cos 1) allows full vc. Heading 90 degrees or more off allows 0.35 *
        // vc.
        double decel = vc * (MAX_SLOWDOWN + 0.65 * Math.max(0.0, cos));           // tight turn → slow
        double v = Math.min(accel, decel);
        // Never drop below 65% of last tick's speed after the first tick.
        if (dashTick > 0) v = Math.max(v, vel * 0.65);
        // Applied after the 65% floor so arrival always wins. Covering half the remaining gap per
        // tick never overshoots the stop distance.
        v = Math.min(v, left * BRAKE_K);                                          // close in on arrival
        vel = v;
        dashTick++;
        // Stored so onLivingTick can re-apply the same vector later in this tick.
        push = heading.m_82490_(v);
        p.m_20256_(push);

        // Without a lock-on, ease the body yaw toward the heading.
        if (LockOnEvent.getLockedTarget() == null && flat1) {
            // Moves 35% of the way toward the heading's yaw each tick. With a lock-on, the body
            // yaw is left alone.
            p.m_146922_(net.minecraft.util.Mth.m_14189_(0.35f, p.m_146908_(), yawOf(heading)));
        }
    }

    /** Bleeds the settle velocity; ends the settle early if something else moved the player. */
    private static void settleStep(LocalPlayer p) {
        Vec3 now = p.m_20184_();
        double hNow = Math.sqrt(now.f_82479_ * now.f_82479_ + now.f_82481_ * now.f_82481_);
        double hSet = Math.sqrt(settleVel.f_82479_ * settleVel.f_82479_ + settleVel.f_82481_ * settleVel.f_82481_);
        // Pushed: clearly faster than the settle, or moving a clearly different way.
        boolean pushed = hNow > hSet * 1.05 + 0.06 || hSet > 0.05 && hNow > 0.05
                && (now.f_82479_ * settleVel.f_82479_ + now.f_82481_ * settleVel.f_82481_) / (hNow * hSet) < 0.5;
        if (pushed || !p.m_6084_()) {
            settle = 0;
            return;
        }
        // The decay is applied from the tick after startSettle. Arrived values run 0.6x, 0.21x,
        // 0.07x of the last push. After a brake, 0.6^6 leaves about 5% by the last tick.
        settleVel = settleVel.m_82490_(settleMul);
        settle--;
        // Lets onLivingTick re-assert the vector on this same tick only.
        settleTick = p.f_19797_;
        p.m_20256_(settleVel);
        p.f_19789_ = 0;
    }

    /** Cancels the local player's movement input while dashing. */
    @SubscribeEvent
    public static void onMovementInput(net.minecraftforge.client.event.MovementInputUpdateEvent event) {
        if (!dashing) return;
        if (event.getEntity() != net.minecraft.client.Minecraft.m_91087_().f_91074_) return;
        Input input = event.getInput();
        // Zeroes the impulses and clears every key flag, so held keys add nothing to the ride
        // vector.
        input.f_108567_ = 0f;
        input.f_108566_ = 0f;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    // ---- FOV widen while dashing ----
    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (ShipControls.active()) return;   // ship controls own the FOV
        if (!event.usedConfiguredFov()) return;   // FOV already overridden — don't widen over it
        if (fx()) {
            fov = 0f;   // DashCam handles the FOV; keep the legacy widen reset
            double mul = com.evsatec.client.dash.DashCam.fovMul();
            // Applied only when the multiplier is meaningfully above 1.
            if (mul > 1.0001) event.setFOV(event.getFOV() * mul);
            return;
        }
        float want = dashing ? 1f : 0f;
        // Each frame closes 20% of the gap to the target value.
        fov += (want - fov) * 0.2f;                  // ease the widen in / out
        if (fov <= 0.01f) return;
        // At full widen the FOV is 14% larger. Example: 70 becomes 79.8.
        event.setFOV(event.getFOV() * (1 + 0.14 * fov));
    }

    // ---- legacy speed trails ----
    // Streaks behind dashing entities, used when the dash FX are off; each trail
    // ends with the dash or at its safety deadline.

    private record Trail(int targetId, long untilMs) {}
    private static final java.util.Map<Integer, Trail> TRAILS = new java.util.HashMap<>();

    /**
     * fov and endMs are not reset. endMs is set again on the next start.
     */
    private static void reset() {
        dashing = false;
        targetId = -1;
        heading = null;
        push = net.minecraft.world.phys.Vec3.f_82478_;
        vel = 0;
        turnRate = 0f;
        settle = 0;
        TRAILS.clear();
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    /** A respawn replaces the player entity — clear the dash state and the dash FX. */
    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        reset();
        DashFx.clear(true);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || TRAILS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.m_91104_()) return;

        if (fx()) {
            // New dash FX are on: legacy trails aren't drawn.
            TRAILS.clear();
            return;
        }

        long now = System.currentTimeMillis();
        net.minecraft.util.RandomSource random = level.m_213780_();

        java.util.Iterator<java.util.Map.Entry<Integer, Trail>> it = TRAILS.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<Integer, Trail> e = it.next();
            Entity runner = level.m_6815_(e.getKey());
            if (runner == null || now > e.getValue().untilMs()) {
                it.remove();
                continue;
            }
            Entity target = level.m_6815_(e.getValue().targetId());
            // Toward the target if known, else along the runner's look vector.
            net.minecraft.world.phys.Vec3 dir = target != null
                    ? target.m_20182_().m_82546_(runner.m_20182_())
                    : runner.m_20154_();
            // A runner standing on its target gives a zero vector that cannot be normalised, so
            // that tick is skipped.
            if (dir.m_82556_() < 1e-4) continue;
            dir = dir.m_82541_();
            net.minecraft.world.phys.Vec3 back = dir.m_82490_(-1);   // trail streams behind them

            double x = runner.m_20185_();
            double y = runner.m_20186_() + runner.m_20206_() * 0.55;
            double z = runner.m_20189_();
            ParticleFx.speedLine(level,
                    x + back.f_82479_ * 0.6 + random.m_188583_() * 0.25,
                    y + random.m_188583_() * 0.35,
                    z + back.f_82481_ * 0.6 + random.m_188583_() * 0.25,
                    dir, 1.6 + random.m_188500_());
            // A ring every 5th tick of the runner and an afterimage every 2nd tick, keyed to the
            // runner's own tick count.
            if (runner.f_19797_ % 5 == 0) {
                ParticleFx.ring(level, x + back.f_82479_ * 0.9, y, z + back.f_82481_ * 0.9, dir, 1.0, 0xEAF6FF);
            }
            ParticleFx.spark(level, x + random.m_188583_() * 0.3, y + random.m_188583_() * 0.4,
                    z + random.m_188583_() * 0.3, back.f_82479_ * 0.3, back.f_82480_ * 0.3, back.f_82481_ * 0.3,
                    BOOST);
            if (!ParticleFx.reduced()) {
                ParticleFx.wind(level, x + back.f_82479_ * 1.2, y + random.m_188583_() * 0.3,
                        z + back.f_82481_ * 1.2, back, 1.4, 0xDDEEFF);
                if (runner.f_19797_ % 2 == 0) {
                    level.m_6485_(GalaxyParticles.AFTERIMAGE.get(), true,
                            runner.m_20185_(), runner.m_20186_(), runner.m_20189_(), 1, 0, 0);
                }
            }
        }
    }

    /** Yaw in degrees (Minecraft convention) of a direction vector. */
    private static float yawOf(net.minecraft.world.phys.Vec3 v) {
        // Example: heading (0,0,1) gives 90 - 90 = 0 degrees, and (-1,0,0) gives 180 - 90 = 90
        // degrees.
        return (float) (net.minecraft.util.Mth.m_14136_(v.f_82481_, v.f_82479_) * (180 / Math.PI)) - 90f;
    }

    /** Rotate unit vector {@code h} toward {@code want} by at most {@code max} radians, on the sphere. */
    private static net.minecraft.world.phys.Vec3 turn(net.minecraft.world.phys.Vec3 h,
                                                      net.minecraft.world.phys.Vec3 want, double max) {
        double cos = net.minecraft.util.Mth.m_14008_(h.m_82526_(want), -1, 1);
        double ang = Math.acos(cos);
        // Returns the target direction as is when the remaining angle fits in this tick's limit.
        // Below 1e-4 radians it also snaps, so the perpendicular below is never built from a
        // near-zero vector.
        if (ang <= max || ang < 1e-4) return want;   // can complete the turn this tick
        // The component of want at right angles to h. The result h*cos(max) + perp*sin(max) is h
        // rotated by exactly max toward want in the plane of the two vectors.
        net.minecraft.world.phys.Vec3 perp = want.m_82546_(h.m_82490_(cos));
        double pl = perp.m_82553_();
        // When want is opposite h, that component is zero. Crossing with world up gives a sideways
        // axis. If h is itself vertical, the cross product is also zero, so the x axis is used.
        if (pl < 1e-6) {                             // exact reversal — any perpendicular works
            perp = h.m_82537_(new net.minecraft.world.phys.Vec3(0, 1, 0));
            pl = perp.m_82553_();
            if (pl < 1e-6) { perp = new net.minecraft.world.phys.Vec3(1, 0, 0); pl = 1; }
        }
        perp = perp.m_82490_(1 / pl);
        // Renormalised so rounding never lets the heading drift off unit length.
        return h.m_82490_(Math.cos(max)).m_82549_(perp.m_82490_(Math.sin(max))).m_82541_();
    }
}
