package com.evsatec.client;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.fight.RuptureHud;
import com.evsatec.client.particle.ParticleFx;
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
import net.minecraft.core.particles.ParticleOptions;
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

/**
 * Client side of the super dash.
 *
 * <p>Double-tapping the dash key while locked onto an enemy does not dash
 * locally — it asks the server. The client waits until {@link SuperDashS2C}
 * arrives, then takes direct control of its own movement until the dash
 * ends, lands or is aborted. Movement keys are zeroed for the duration.</p>
 *
 * <p>Every client also draws the wind-up, the trail and the impact of any
 * dash it is told about.</p>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SuperDashClient {

    /** Two presses of the dash key this close together count as one double-tap. */
    private static final long DOUBLE_TAP_MS = 300;
    /** How long a "no lock-on" hint stays throttled before it may be shown again. */
    private static final long HINT_MS = 4000;
    /** Gold accent colour of the dash effects. */
    private static final int BOOST = 0xFFD34D;

    // --- local dash state --------------------------------------------------
    private static long lastTapMs = -100_000L;
    /**
     * Starting far in the past means the first tap or hint can never fall inside a throttle
     * window.
     */
    private static long hintMs = -100_000L;
    private static boolean dashing;
    private static int targetId = -1;
    private static float speed = 1.0F;
    private static long endMs;
    private static float fov;
    /** Time of the last dash request, to throttle repeats. */
    private static long requestMs = -100_000L;

    /** Effect trail of a running dash: who it heads for and when it expires. */
    private record Trail(int targetId, long untilMs) {}

    /** Entity id -> its running dash trail. */
    private static final Map<Integer, Trail> TRAILS = new HashMap<>();

    private SuperDashClient() {}

    /**
     * True only between the server's start message and the local stop.
     */
    public static boolean isDashing() {
        return dashing;
    }

    /** Second press of the dash key with a lock-on makes the request. */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // No dashing while controlling a ship.
        if (ShipControls.active()) {
            return;
        }
        // Action 1 is a GLFW press; releases and key repeats never count as taps.
        if (event.getAction() != 1) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer self = mc.f_91074_;
        // Ignored while no player exists, a screen is open or a dash is already running.
        if (self == null || mc.f_91080_ != null || dashing) {
            return;
        }
        if (!KeyBinds.DASH_KEY.m_90832_(event.getKey(), event.getScanCode())) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastTapMs > DOUBLE_TAP_MS) {
            // First tap of a potential pair — wait for the second.
            lastTapMs = now;
            return;
        }
        // Reset far into the past so the next tap can only start a pair.
        lastTapMs = -100_000L;     // a third tap starts a new pair, not a third dash

        // No dash while knocked down or during a rupture.
        if (KnockdownClient.active() || RuptureHud.isActive()) {
            return;
        }
        LivingEntity target = LockOnEvent.getLockedTarget();
        if (target == null || !target.m_6084_()) {
            // Tell the player why nothing happened, at most once per HINT_MS
            // and only while airborne.
            if (!self.m_20096_() && now - hintMs > HINT_MS) {
                hintMs = now;
                self.m_5661_(Component.m_264568_("evsatec.superdash.no_target",
                        "Lock on an enemy (Z-targeting) to super dash")
                        .m_130940_(ChatFormatting.GOLD), true);
            }
            return;
        }
        // Separate from the double-tap window: at most one request per 250 ms even if pairs arrive
        // quickly.
        if (now - requestMs < 250) {
            return;     // collapse a held or accidental double-tap into one request
        }
        requestMs = now;
        // The client never predicts this dash; it waits for the server's answer.
        GalaxyNetwork.CHANNEL.sendToServer(new SuperDashC2S(target.m_19879_()));
    }

    /**
     * Runs on every client for every dash it is told about. Effects are drawn for any runner, but
     * only the local player's own dash changes the dashing state.
     */
    public static void handle(SuperDashS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean self = mc.f_91074_ != null && msg.entityId == mc.f_91074_.m_19879_();

        // Types: 0 starts a dash, 1 is contact with the target, 2 ends it without contact. Unknown
        // types are ignored.
        switch (msg.type) {
            case 0 -> {
                // A trail expires on the same budget as the local dash: ticks * 50 ms + 250 ms.
                // Later contact or end messages drop it early.
                TRAILS.put(msg.entityId, new Trail(msg.targetId, now + msg.ticks * 50L + 250));
                Entity runner = level.m_6815_(msg.entityId);
                if (runner != null) {
                    level.m_6485_((ParticleOptions) GalaxyParticles.AFTERIMAGE.get(),
                            true, runner.m_20185_(), runner.m_20186_(), runner.m_20189_(),
                            1.0, 0.0, 0.0);

                    // The wind-up points at the target, or along the look
                    // direction when the target is not loaded.
                    Entity tgt = level.m_6815_(msg.targetId);
                    Vec3 chest = runner.m_20182_().m_82520_(0, runner.m_20206_() * 0.55, 0);
                    // Falls back to the look vector when the target is not loaded on this client.
                    Vec3 ahead = tgt != null
                            ? tgt.m_20182_().m_82546_(runner.m_20182_()).m_82541_()
                            : runner.m_20154_();
                    ParticleFx.glow(level, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                            2.2F, BOOST);
                    ParticleFx.ring(level, chest.f_82479_ + ahead.f_82479_ * 0.8,
                            chest.f_82480_ + ahead.f_82480_ * 0.8,
                            chest.f_82481_ + ahead.f_82481_ * 0.8, ahead, 1.3, 0xFFFFFF);
                    ParticleFx.ring(level, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                            ahead, 0.8, BOOST);

                    // Taking off from the ground kicks up dust and cracks it.
                    if (runner.m_20096_()) {
                        UiFxClient.dustRing(level, runner.m_20185_(),
                                runner.m_20186_() + 0.05, runner.m_20189_(), 14, 0.35);
                        ParticleFx.crack(level, runner.m_20185_(), runner.m_20186_() + 0.02,
                                runner.m_20189_(), 1.4F, BOOST, 30);
                    }

                    RandomSource r = level.m_213780_();
                    for (int i = 0; i < 12; i++) {
                        ParticleFx.spark(level, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                                -ahead.f_82479_ * 0.4 + r.m_188583_() * 0.2,
                                r.m_188583_() * 0.2,
                                -ahead.f_82481_ * 0.4 + r.m_188583_() * 0.2, BOOST);
                    }
                }
                if (self) {
                    dashing = true;
                    targetId = msg.targetId;
                    // Speed is floored at 0.3 blocks per tick, so a zero or negative value from
                    // the server still closes the gap.
                    speed = Math.max(0.3F, msg.speed);
                    // The dash is allowed the server's tick budget at 50 ms per tick plus 250 ms
                    // of slack. For example, 20 ticks give 1250 ms before drive gives up on its
                    // own.
                    endMs = now + msg.ticks * 50L + 250;
                    // Wind-up feedback.
                    com.evsatec.client.ChargeClient.shakeAlways(0.35F, 5);
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                            SoundEvents.f_11886_, 1.6F, 0.25F));
                }
            }
            case 1 -> {
                TRAILS.remove(msg.entityId);
                Entity attacker = level.m_6815_(msg.entityId);
                Entity victim = level.m_6815_(msg.targetId);

                if (attacker != null && victim != null) {
                    // Contact point: midway between both, at the shorter one's chest height.
                    Vec3 contact = attacker.m_20182_().m_82549_(victim.m_20182_()).m_82490_(0.5)
                            .m_82520_(0, Math.min(attacker.m_20206_(), victim.m_20206_()) * 0.65, 0);
                    // The attacker's yaw orients the impact effect.
                    float yaw = attacker.m_146908_();

                    // Result 0 draws a hit and 1 draws a block. Any other result still ends the
                    // dash but draws no contact effects.
                    if (msg.result == 0) {
                        // Unit direction from attacker to victim; the outer ring is shifted 0.6
                        // along it.
                        Vec3 away = victim.m_20182_().m_82546_(attacker.m_20182_()).m_82541_();
                        UiFxClient.impact(level, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                                yaw, 1.8F, 2.0, 18);
                        ParticleFx.glow(level, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                                2.6F, 0xFFF2C0);
                        ParticleFx.ring(level, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                                away, 1.6, 0xFFFFFF);
                        ParticleFx.ring(level, contact.f_82479_ + away.f_82479_ * 0.6, contact.f_82480_,
                                contact.f_82481_ + away.f_82481_ * 0.6, away, 2.8, BOOST);
                        // Contact at speed breaks the ground, if the victim stands on any.
                        if (victim.m_20096_()) {
                            ParticleFx.crack(level, victim.m_20185_(), victim.m_20186_() + 0.02,
                                    victim.m_20189_(), 1.8F, BOOST, 40);
                            if (!ParticleFx.reduced()) {
                                ParticleFx.debrisBurst(level, victim.m_20185_(),
                                        victim.m_20186_() + 0.1, victim.m_20189_(), 10, 0.35);
                            }
                        }
                    } else if (msg.result == 1) {
                        // Blocked: a blue glint and a ring pointing back at the attacker.
                        ParticleFx.glint(level, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                                1.2F, 0x9FD8FF);
                        ParticleFx.ring(level, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                                attacker.m_20182_().m_82546_(victim.m_20182_()).m_82541_(),
                                1.0, 0x9FD8FF);
                    }
                }

                // Impact feedback for both sides of the contact.
                boolean target = mc.f_91074_ != null && msg.targetId == mc.f_91074_.m_19879_();
                // Both the dasher and the victim feel the shake. A hit shakes at 1.0 and a block
                // at 0.6.
                if (self || target) {
                    ChargeClient.shakeAlways(msg.result == 0 ? 1.0F : 0.6F, 8);
                }
                if (self) {
                    stop(mc, true);
                }
            }
            case 2 -> {
                TRAILS.remove(msg.entityId);
                if (self) {
                    stop(mc, false);
                }
            }
            default -> { }
        }
    }

    private static void stop(Minecraft mc, boolean impact) {
        dashing = false;
        targetId = -1;
        LocalPlayer self = mc.f_91074_;
        if (self != null) {
            // A hit stops the player dead; anything else lets the momentum taper off.
            Vec3 v = self.m_20184_();
            // Without a hit, 35% of the current velocity is kept. A velocity of 1.0 becomes 0.35.
            self.m_20256_(impact ? Vec3.f_82478_ : v.m_82490_(0.35));
            // Fall distance is cleared so a dash that ends in mid-air only counts the fall from
            // here.
            self.f_19789_ = 0;
        }
    }

    // --- the flight itself --------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !dashing || !event.side.isClient()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (event.player == mc.f_91074_ && mc.f_91073_ != null) {
            drive(mc);
        }
    }

    /**
     * Lowest priority lets the dash set the velocity after other handlers of this event have run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!dashing || !event.getEntity().m_9236_().f_46443_) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (event.getEntity() == mc.f_91074_ && mc.f_91073_ != null) {
            drive(mc);
        }
    }

    /**
     * Keeps the local player on a line toward the target until it arrives,
     * the target dies or the dash times out.
     */
    private static void drive(Minecraft mc) {
        LocalPlayer self = mc.f_91074_;
        if (self == null || mc.f_91073_ == null || !dashing) {
            return;
        }
        // The target is looked up by id each tick, so it must still be loaded on this client.
        Entity target = mc.f_91073_.m_6815_(targetId);
        // Losing the target, its death or running past the time budget all end the dash without an
        // impact, so momentum tapers instead of stopping dead.
        if (target == null || !target.m_6084_() || System.currentTimeMillis() > endMs) {
            stop(mc, false);
            return;
        }

        Vec3 from = self.m_20182_().m_82520_(0, self.m_20206_() * 0.5, 0);
        Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        Vec3 delta = to.m_82546_(from);
        double d = delta.m_82553_();
        // Stop distance is a fixed gap plus half of each entity's width. For two entities 0.6 wide
        // it is 1.1 + 0.6 = 1.7 blocks between their centres.
        double stop = 1.1 + (self.m_20205_() + target.m_20205_()) * 0.5;
        // Arrival holds the player in place but keeps the dash running until the server's contact
        // message or the time budget ends it.
        if (d <= stop) {
            // Arrived — hold here, do not overshoot.
            self.m_20256_(Vec3.f_82478_);
            return;
        }

        // Close at most `speed` of the gap per tick; carry a little past
        // stopping distance so contact is made rather than approached forever.
        double step = Math.min(speed, d - stop + 0.1);
        self.m_20256_(delta.m_82490_(step / d));
        self.f_19789_ = 0; // no fall distance builds up mid-dash

        // Turn halfway toward the direction of travel each tick.
        float wantYaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * (180.0 / Math.PI)) - 90F;
        self.m_146922_(Mth.m_14189_(0.5F, self.m_146908_(), wantYaw));
    }

    /** Our dash owns the controls. No walking, jumping or sneaking. */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // Only the local player's input is zeroed, and only while its own dash runs.
        if (!dashing || event.getEntity() != Minecraft.m_91087_().f_91074_) {
            return;
        }
        Input in = event.getInput();
        // Zeroing the impulses keeps held keys from fighting the velocity drive sets each tick.
        in.f_108567_ = 0;
        in.f_108566_ = 0;
        in.f_108568_ = false;
        in.f_108569_ = false;
        in.f_108570_ = false;
        in.f_108571_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }

    // --- feel --------------------------------------------------------------

    /** Widens the FOV while dashing, eased in and out. */
    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Leave the camera alone while controlling a ship.
        if (ShipControls.active()) {
            return;
        }
        if (!event.usedConfiguredFov()) {
            return;
        }
        float want = dashing ? 1.0F : 0.0F;
        // Eases 20% of the remaining way per frame. Starting a dash gives 0.2, 0.36, 0.488 and so
        // on toward 1.
        fov += (want - fov) * 0.20F;
        if (fov > 0.01F) {
            // At full ease the FOV is 14% wider, so 70 becomes 79.8. Below 0.01 the FOV is left
            // untouched rather than scaled by a negligible amount.
            event.setFOV(event.getFOV() * (1.0 + 0.14 * fov));
        }
    }

    /** Draws the trails of all running dashes and drops expired ones. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || TRAILS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Nothing is drawn while the game is paused, but trails keep expiring by wall-clock time.
        if (level == null || mc.m_91104_()) {
            return;
        }
        long now = System.currentTimeMillis();
        RandomSource r = level.m_213780_();
        Iterator<Map.Entry<Integer, Trail>> it = TRAILS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Trail> e = it.next();
            Entity runner = level.m_6815_(e.getKey());
            // Trails whose runner is no longer loaded are dropped as well as expired ones.
            if (runner == null || now > e.getValue().untilMs()) {
                it.remove();
                continue;
            }
            Entity tgt = level.m_6815_(e.getValue().targetId());
            Vec3 fwd = tgt != null
                    ? tgt.m_20182_().m_82546_(runner.m_20182_())
                    : runner.m_20154_();
            // If the runner sits on the target, the direction is near zero and cannot be
            // normalised, so nothing is drawn this tick. The threshold is a squared length, about
            // 0.01 blocks.
            if (fwd.m_82556_() < 1.0E-4) {
                continue;
            }
            fwd = fwd.m_82541_();
            Vec3 back = fwd.m_82490_(-1);
            double rx = runner.m_20185_();
            double ry = runner.m_20186_() + runner.m_20206_() * 0.55;
            double rz = runner.m_20189_();
            // Motion lines stream backward along travel, with a ring every few ticks.
            ParticleFx.speedLine(level, rx + back.f_82479_ * 0.6 + r.m_188583_() * 0.25,
                    ry + r.m_188583_() * 0.35, rz + back.f_82481_ * 0.6 + r.m_188583_() * 0.25,
                    fwd, 1.6 + r.m_188500_());
            // Rings appear on every fifth tick of the runner's own tick count, not the client's.
            if (runner.f_19797_ % 5 == 0) {
                ParticleFx.ring(level, rx + back.f_82479_ * 0.9, ry, rz + back.f_82481_ * 0.9,
                        fwd, 1.0, 0xEAF6FF);
            }
            ParticleFx.spark(level, rx + r.m_188583_() * 0.3, ry + r.m_188583_() * 0.4,
                    rz + r.m_188583_() * 0.3,
                    back.f_82479_ * 0.3, back.f_82480_ * 0.3, back.f_82481_ * 0.3, BOOST);
            if (!ParticleFx.reduced()) {
                ParticleFx.wind(level, rx + back.f_82479_ * 1.2,
                        ry + r.m_188583_() * 0.3, rz + back.f_82481_ * 1.2, back, 1.4, 0xDDEEFF);

                // An afterimage every other tick.
                if (runner.f_19797_ % 2 == 0) {
                    level.m_6485_((ParticleOptions) GalaxyParticles.AFTERIMAGE.get(),
                            true, runner.m_20185_(), runner.m_20186_(), runner.m_20189_(),
                            1.0, 0.0, 0.0);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        dashing = false;
        targetId = -1;
        TRAILS.clear();
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        dashing = false;
        targetId = -1;
        TRAILS.clear();
    }
}
