/*
 * Runs the client half of a hold-to-charge attack. Each start-phase client tick polls the physical
 * attack button and advances a four-state machine, sending ChargeC2S start, release or cancel
 * packets and draining the vanilla attack while the charge owns the button. Server ChargeFxS2C
 * packets arrive in handle, which fills the CHARGING map that the end-phase ticker uses to draw
 * fist auras for every charging player, and sets the local meter state (meterActive, meterStart,
 * t1 to t3, meterLevel). The HUD overlay and the FOV and camera-angle handlers read that same
 * static state, and logging out resets it.
 */
package com.evsatec.client;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.combos.HeavyClient;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.ChargeC2S;
import com.evsatec.net.ChargeFxS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.particle.GalaxyParticles;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Client side of the charged attack: the hold/charge input state machine, the fist aura
 * for charging players, the charge-level bar HUD, camera shake and the charge effects
 * sent by the server.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ChargeClient {

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private ChargeClient() {}

    /**
     * IDLE waits for a fresh press; HOLDING counts ticks before asking the server to start;
     * CHARGING follows a sent start; WAIT_RELEASE swallows the still-held button after a cancel or
     * interruption, so it neither attacks nor starts a new charge until released.
     */
    private enum Input { IDLE, HOLDING, CHARGING, WAIT_RELEASE }

    private static Input input = Input.IDLE;
    /**
     * The previous tick's physical button state, used for rising-edge detection in IDLE.
     */
    private static boolean wasDown;
    /**
     * Ticks spent in HOLDING, reset to 0 on each new press.
     */
    private static int holdTicks;
    /** Whether this press may charge at all (gates evaluated once at press-down). */
    private static boolean holdEligible;

    // charge cue data for the local bar HUD and screen effects
    private static boolean meterActive;
    /**
     * The clientTicks value when the local meter began; HUD and FOV subtract it to get the ticks
     * held.
     */
    private static long meterStart;
    /**
     * Tick thresholds for levels 1, 2 and 3. These defaults hold until a start packet for the
     * local player replaces them, and handle keeps them strictly increasing, so t3 is at least 3
     * and the divisions by t3 never divide by zero.
     */
    private static int t1 = 8, t2 = 20, t3 = 34;
    /**
     * The highest level the server has confirmed for the local charge; the HUD shows whichever is
     * larger, this or the level estimated from elapsed time.
     */
    private static int meterLevel;
    /**
     * Starts at -100 so the three-tick flash test in render is false until a level-up packet
     * arrives.
     */
    private static long levelFlashTick = -100;
    /**
     * Remaining shake ticks, counted down once per tickFx.
     */
    private static int shakeTicks;
    /**
     * Full length of the current shake, the denominator for its linear decay.
     */
    private static int shakeTotal;
    /**
     * Peak amplitude of the current shake, scaled by decay in onCameraAngles.
     */
    private static float shakeStrength;

    /** Per-entity charge visual state (aura runs for everyone's charging players). */
    private static final class Vis {
        /**
         * The clientTicks value at the first start packet; it gives the aura's age and drives the
         * 640-tick timeout.
         */
        final long start;
        int level;
        Vis(long start) { this.start = start; }
    }

    /**
     * Keyed by entity id. Entries are added by start packets and removed by end packets, by tickFx
     * when the entity is gone, not a live player or older than 640 ticks, and by logout.
     */
    private static final Map<Integer, Vis> CHARGING = new HashMap<>();
    /**
     * Advances only in tickFx while a level exists and the game is not paused, so meter, aura and
     * flash timings freeze during a pause.
     */
    private static long clientTicks;

    /**
     * Adapts the overlay signature to render and ignores the gui argument.
     */
    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, sw, sh) -> render(g, partialTick, sw, sh);

    // --------------------------------------------------------- attack-key polling

    private static boolean physicallyDown(Minecraft mc) {
        // Reads the attack mapping's bound key and polls GLFW directly, because suppressAttack
        // forces the mapping's own state off during a charge and the mapping can then no longer
        // report the real button.
        InputConstants.Key key = mc.f_91066_.f_92096_.getKey();
        // An unbound key or a negative key code leaves nothing to poll, so it counts as up.
        if (key.equals(InputConstants.f_84822_) || key.m_84873_() < 0) return false;
        long window = mc.m_91268_().m_85439_();
        // Mouse buttons go through glfwGetMouseButton and keysyms through InputConstants; any
        // other key type reports up.
        if (key.m_84868_() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window, key.m_84873_()) == GLFW.GLFW_PRESS;
        }
        if (key.m_84868_() == InputConstants.Type.KEYSYM) {
            return InputConstants.m_84830_(window, key.m_84873_());
        }
        return false;
    }

    private static boolean eligible(Minecraft mc) {
        // Adds the open-screen and mouse-handler checks that blocker leaves out, so blocker can
        // still be used from the chat screen.
        if (mc.f_91080_ != null || !mc.f_91067_.m_91600_()) return false;
        return blocker(mc) == null;
    }

    /**
     * What keeps a charge from starting (open screens aside, since /fightcheck runs from the chat),
     * or null when it is ready.
     */
    public static String blocker(Minecraft mc) {
        // Gates are checked in order, and the first one that fails supplies the returned reason.
        LocalPlayer p = mc.f_91074_;
        if (p == null) return "sin jugador";
        if (!GalaxyConfig.client().chargedAttack) return "desactivado en tu config (chargedAttack)";
        // Fails when every preference is off, or when the targeted entity (the same one later sent
        // as the release hint) is a living entity the preferences disallow.
        if (FightPrefsClient.allOff() || (mc.f_91076_ instanceof LivingEntity ts && !FightPrefsClient.allows(ts))) return "tus preferencias de combate lo impiden";
        if (!p.m_6084_() || p.m_5833_() || p.m_6117_()) return "muerto, espectador o usando un objeto";
        if (EnduranceClient.active() || KnockdownClient.active() || LastStandClient.active()
                || BarrierClient.active() || TournamentClient.active() || KiStopClient.active()) return "hay otro estado de combate activo";
        // An empty hand passes; a held item passes only if WeaponRegistry has attributes for it.
        if (!p.m_21205_().m_41619_() && WeaponRegistry.getAttributes(p.m_21205_()) == null) return "lo que tienes en la mano no es un arma";
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) return "estas mirando un bloque";
        if (p.m_21023_(MainEffects.STUN.get()) || PlayerAttackHelper.isChargingTechnique(p)) return "aturdido o cargando una tecnica";
        // A missing stats capability is treated the same as having no character.
        StatsData sd = StatsProvider.get(StatsCapability.INSTANCE, p).resolve().orElse(null);
        if (sd == null || !sd.getStatus().isHasCreatedCharacter()) return "sin personaje creado";
        return sd.getStatus().isBlocking() || sd.getStatus().isChargingKi()
                || sd.getStatus().isActionCharging() ? "bloqueando o cargando ki" : null;
    }

    /** Whether the entity with this id is charging (a start arrived and no end yet). */
    public static boolean charging(int entityId) {
        // True from the first start packet until an end packet (type 2 or 3), a tickFx removal or
        // logout.
        return CHARGING.containsKey(entityId);
    }

    /** Keeps the vanilla attack key from reacting while the charge owns the button. */
    private static void suppressAttack(Minecraft mc) {
        KeyMapping attack = mc.f_91066_.f_92096_;
        // Forces the attack mapping up, and the loop then consumes every queued click until the
        // mapping reports none left, so clicks made during the hold never reach a vanilla attack
        // later.
        attack.m_7249_(false);
        while (attack.m_90859_()) {
            // drain queued presses while the key is logically off
        }
    }

    // ------------------------------------------------------------- client tick

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // The end phase only runs visuals; input runs in the start phase.
        if (event.phase == TickEvent.Phase.END) {
            tickFx(mc);
            return;
        }
        // Without a player or level the machine resets, so no state carries over into the next
        // world.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            input = Input.IDLE;
            wasDown = false;
            meterActive = false;
            return;
        }

        // An open screen counts as the button being up, so opening one ends HOLDING and
        // WAIT_RELEASE.
        boolean down = mc.f_91080_ == null && physicallyDown(mc);
        ClientConfig cfg = GalaxyConfig.client();

        switch (input) {
            case IDLE -> {
                // Only a rising edge starts a hold; a button already held when IDLE is reached
                // does nothing.
                if (down && !wasDown) {
                    holdTicks = 0;
                    // Eligibility is taken at press-down. An ineligible press stays in HOLDING
                    // unsuppressed until release, leaving the vanilla attack alone.
                    holdEligible = eligible(mc);
                    input = Input.HOLDING;
                }
            }
            case HOLDING -> {
                if (!down) {
                    // quick tap: no charge starts
                    input = Input.IDLE;
                } else {
                    // Counting before the test means that with chargeHoldDelayTicks 5 the charge
                    // starts on the fifth HOLDING tick; Math.max(2, ...) keeps the delay at least
                    // 2 even when the config is 0 or negative.
                    holdTicks++;
                    if (holdEligible) {
                        // Drains the attack every held tick while eligible, so a hold that becomes
                        // a charge never swings.
                        suppressAttack(mc);
                        if (holdTicks >= Math.max(2, cfg.chargeHoldDelayTicks)) {
                            // Re-checks at the delay. If something now blocks, the mapping is
                            // pressed again to hand the button back, and holdEligible false stops
                            // suppression for the rest of this hold.
                            if (eligible(mc)) {
                                // The start packet carries no target (-1). The meter starts
                                // locally at once, and the server's start packet later resets
                                // meterStart and the thresholds.
                                GalaxyNetwork.CHANNEL.sendToServer(new ChargeC2S((byte) 0, -1));
                                input = Input.CHARGING;
                                meterActive = true;
                                meterStart = clientTicks;
                                meterLevel = 0;
                            } else {
                                holdEligible = false;
                                mc.f_91066_.f_92096_.m_7249_(true);
                            }
                        }
                    }
                }
            }
            case CHARGING -> {
                suppressAttack(mc);
                // An open screen or a player failing m_6084_ cancels; WAIT_RELEASE then swallows
                // the still-held button.
                if (mc.f_91080_ != null || !mc.f_91074_.m_6084_()) {
                    GalaxyNetwork.CHANNEL.sendToServer(new ChargeC2S((byte) 2, -1));
                    input = Input.WAIT_RELEASE;
                    meterActive = false;
                } else if (!down) {
                    Entity hint = mc.f_91076_;
                    GalaxyNetwork.CHANNEL.sendToServer(new ChargeC2S((byte) 1, hint != null ? hint.m_19879_() : -1));
                    input = Input.IDLE;
                }
            }
            case WAIT_RELEASE -> {
                // Stays here, suppressing, until the physical button goes up.
                if (!down) input = Input.IDLE;
                else suppressAttack(mc);
            }
        }
        // Stored after the switch so the next tick's edge test compares against this tick.
        wasDown = down;
    }

    // ------------------------------------------------------------- cue payloads

    public static void handle(ChargeFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Packets that arrive without a level are dropped.
        if (level == null) return;
        ClientConfig cfg = GalaxyConfig.client();
        // True when the packet concerns the local player; this gates all HUD and screen effects
        // below.
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.entityId;
        switch (msg.type) {
            case 0 -> {
                // computeIfAbsent keeps the original start on a duplicate start packet, so the
                // aura age and timeout are not reset, and the level here only rises.
                Vis v = CHARGING.computeIfAbsent(msg.entityId, k -> new Vis(clientTicks));
                v.level = Math.max(v.level, msg.level);
                if (self) {
                    // Clamped to stay increasing: server values 0, 0, 5 become 1, 2, 5, and 10, 5,
                    // 5 become 10, 11, 12.
                    t1 = Math.max(1, msg.t1);
                    t2 = Math.max(t1 + 1, msg.t2);
                    t3 = Math.max(t2 + 1, msg.t3);
                    meterActive = true;
                    meterStart = clientTicks;
                    meterLevel = 0;
                }
            }
            case 1 -> {
                // Applies only to entities already tracked, and sets the level directly, so unlike
                // a start packet it can lower it.
                Vis v = CHARGING.get(msg.entityId);
                if (v != null) v.level = msg.level;
                Entity ent = level.m_6815_(msg.entityId);
                // The burst plays for any player entity, not only the local one.
                if (ent instanceof Player p) levelBurst(mc, level, p, msg.level);
                if (self) {
                    meterLevel = msg.level;
                    levelFlashTick = clientTicks;
                    // From level 3 on, the local player gets the max popup and, if enabled, an FOV
                    // pulse.
                    if (msg.level >= 3) {
                        UiFxClient.showPopup(cfg, Component.m_237115_("evsatec.charge.max"), 0xFFB347, 1.3f, 16);
                        if (cfg.uiFovPulse) UiFxClient.fov(0.05f, 8);
                    }
                }
            }
            case 2 -> {
                // Removes the aura first, then plays release effects from the packet's positions
                // and gives HeavyClient the player's final level.
                CHARGING.remove(msg.entityId);
                releaseFx(mc, level, msg, self);
                if (level.m_6815_(msg.entityId) instanceof Player p) HeavyClient.chargeRelease(p, msg.level);
                if (self) {
                    meterActive = false;
                    // Flag 8 on a release shows the low-stamina popup.
                    if (msg.has((byte) 8)) {
                        UiFxClient.showPopup(cfg, Component.m_237115_("evsatec.charge.low_stamina"), 0xF2994A, 1f, 18);
                    }
                }
            }
            case 3 -> {
                CHARGING.remove(msg.entityId);
                if (self) {
                    meterActive = false;
                    // Moves a local HOLDING or CHARGING state to WAIT_RELEASE, so the still-held
                    // button neither attacks nor restarts the charge.
                    if (input == Input.CHARGING || input == Input.HOLDING) input = Input.WAIT_RELEASE;
                    // When flag 4 is set its popup wins, and the flag-8 popup shows only without
                    // it.
                    if (msg.has((byte) 4)) {
                        UiFxClient.showPopup(cfg, Component.m_237115_("evsatec.charge.interrupted"), 0xEB5757, 1.2f, 18);
                    } else if (msg.has((byte) 8)) {
                        UiFxClient.showPopup(cfg, Component.m_237115_("evsatec.charge.no_stamina"), 0xF2994A, 1.1f, 18);
                    }
                }
            }
            case 4 -> {
                // This type places the effect with x2, y2, z2 and yaw, and reads the t1 field as
                // the victim's entity id.
                guardBreakFx(level, msg.x2, msg.y2, msg.z2, msg.yaw);
                boolean attacker = self;
                boolean victim = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.t1;
                if (attacker || victim) {
                    UiFxClient.showPopup(cfg, Component.m_237115_("evsatec.combo.guard_break"), 0xFFD34D, 1.6f, 22);
                    // The victim gets a stronger flash (0.35 against 0.2) and a stronger shake
                    // (1.2 against 0.6) than the attacker.
                    if (cfg.uiScreenFlash) UiFxClient.flash(victim ? 0.35f : 0.2f, 6);
                    shake(victim ? 1.2f : 0.6f, 8);
                }
            }
            default -> {}
        }
    }

    static void shake(float strength, int ticks) {
        // Respects the chargeCameraShake config; shakeAlways skips this check.
        if (!GalaxyConfig.client().chargeCameraShake) return;
        shakeAlways(strength, ticks);
    }

    static void shakeAlways(float strength, int ticks) {
        // A weaker request never replaces a running stronger shake. An equal or stronger one, or
        // any request once the shake has ended, restarts it at full length; tickFx's 0.25 requests
        // keep renewing a light shake only while nothing stronger runs.
        if (shakeTicks > 0 && shakeStrength > strength) return;
        shakeStrength = strength;
        shakeTotal = ticks;
        shakeTicks = ticks;
    }

    // ------------------------------------------------------------------- vfx math

    private static Vec3 forwardOf(float yaw) {
        // Horizontal unit vector for a yaw in degrees: 0 gives (0, 0, 1) and 90 gives (-1, 0, 0).
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    private static Vec3 rightOf(float yaw) {
        // Horizontal unit vector perpendicular to forwardOf: yaw 0 gives (-1, 0, 0).
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.cos(r), 0, -Math.sin(r));
    }

    /** World position of the player's fist. */
    private static Vec3 fistPos(Player p) {
        // Offsets scale with height over 1.8, so a 1.8-tall entity gets 0.32 sideways along
        // rightOf, 0.5 back and 0.85 up from its position, using the yaw field f_20883_.
        float yaw = p.f_20883_;
        Vec3 f = forwardOf(yaw);
        Vec3 r = rightOf(yaw);
        double s = p.m_20206_() / 1.8;
        return p.m_20182_().m_82549_(r.m_82490_(0.32 * s))
                .m_82549_(f.m_82490_(-0.5 * s))
                .m_82520_(0, 0.85 * s, 0);
    }

    /**
     * The first-person counterpart of {@link #fistPos}: a point in front of the eyes,
     * slightly to the right and below the view line.
     */
    private static Vec3 fistPosFirstPerson(LocalPlayer p) {
        // 0.7 along the look vector from the eye position, 0.35 along rightOf of m_146908_, then
        // 0.35 down.
        Vec3 look = p.m_20154_();
        Vec3 r = rightOf(p.m_146908_());
        return p.m_146892_().m_82549_(look.m_82490_(0.7))
                .m_82549_(r.m_82490_(0.35))
                .m_82492_(0, 0.35, 0);
    }

    // --------------------------------------------------------------- vfx ticker

    private static void tickFx(Minecraft mc) {
        // Nothing runs without a level or while paused, including the clientTicks increment, so
        // every timer freezes.
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        clientTicks++;
        // The shake countdown runs before the empty-map return, so shakes still end when nobody is
        // charging.
        if (shakeTicks > 0) shakeTicks--;
        if (CHARGING.isEmpty()) return;

        ClientLevel level = mc.f_91073_;
        ParticleStatus ps = mc.f_91066_.m_231929_().m_231551_();
        // MINIMAL suppresses drawing but still lets stale entries expire below; DECREASED only
        // lowers counts.
        boolean minimal = ps == ParticleStatus.MINIMAL;
        boolean reduced = ps == ParticleStatus.DECREASED;
        RandomSource rnd = level.m_213780_();

        // light continuous shake while the local charge is at max level
        if (meterActive && meterLevel >= 3) shake(0.25f, 2);

        // The explicit iterator allows removal while walking the map.
        Iterator<Map.Entry<Integer, Vis>> it = CHARGING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Vis> en = it.next();
            Entity ent = level.m_6815_(en.getKey());
            if (!(ent instanceof Player p) || !p.m_6084_()
                    || clientTicks - en.getValue().start > 640L) {
                it.remove();
                continue;
            }
            // Entities for which m_20145_ holds, and the MINIMAL setting, keep their entry but
            // draw nothing.
            if (p.m_20145_() || minimal) continue;
            int lvl = en.getValue().level;
            long age = clientTicks - en.getValue().start;
            // the local first-person player gets a view-space anchor, everyone else the world-space fist
            boolean fpSelf = p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
            Vec3 fist = fpSelf ? fistPosFirstPerson(mc.f_91074_) : fistPos(p);

            // fist aura glow, skipped in first person
            if (!fpSelf) {
                // Outer glow size grows 0.10 per level and wobbles by plus or minus 0.025: level 2
                // gives about 0.42. The second particle is a core at 0.42 of that size.
                double fs = 0.22 + 0.10 * lvl + 0.025 * Math.sin(age * 0.8);
                level.m_6485_(GalaxyParticles.CHARGE_GLOW.get(), true,
                        fist.f_82479_, fist.f_82480_, fist.f_82481_, fs, lvl, 0);
                level.m_6485_(GalaxyParticles.CHARGE_GLOW.get(), true,
                        fist.f_82479_, fist.f_82480_, fist.f_82481_, fs * 0.42, -1, 0);
            }
            // swirling sparks drawn into the fist
            int inward = reduced ? 1 : 2;
            int extra = lvl >= 2 ? 1 : 0;
            for (int i = 0; i < inward + extra; i++) {
                // A uniform angle with acos(2u - 1) spreads start points evenly over a sphere,
                // whose vertical extent is squashed to 0.8.
                double th = rnd.m_188500_() * Math.PI * 2;
                double ph = Math.acos(2 * rnd.m_188500_() - 1);
                // Radius is 1.3 to 1.9 in world view or 0.9 to 1.5 in first person, and the
                // velocity is 13% of the offset toward the fist.
                double rad = (fpSelf ? 0.9 : 1.3) + rnd.m_188500_() * 0.6;
                double sx = fist.f_82479_ + rad * Math.sin(ph) * Math.cos(th);
                double sy = fist.f_82480_ + rad * Math.cos(ph) * 0.8;
                double sz = fist.f_82481_ + rad * Math.sin(ph) * Math.sin(th);
                level.m_7106_(GalaxyParticles.CHARGE_SPARK.get(), sx, sy, sz,
                        (fist.f_82479_ - sx) * 0.13, (fist.f_82480_ - sy) * 0.13,
                        (fist.f_82481_ - sz) * 0.13);
            }
            // ground dust ring from level I and up
            if (lvl >= 1 && p.m_20096_() && (age + p.m_19879_()) % (lvl >= 3 ? 4 : 7) == 0) {
                UiFxClient.dustRing(level, p.m_20185_(), p.m_20186_() + 0.05, p.m_20189_(),
                        reduced ? 3 : 5, 0.06 + 0.03 * lvl);
            }
            // level 3: impact rings on the ground and rising embers
            if (lvl >= 3) {
                // Every 10 ticks, staggered by entity id the same way as the dust ring.
                if ((age + p.m_19879_()) % 10 == 0) {
                    UiFxClient.ring(level, GalaxyParticles.IMPACT_RING.get(),
                            p.m_20185_(), p.m_20186_() + 0.06, p.m_20189_(), UiFxClient.UP, 1.4);
                }
                if (!fpSelf) {
                    // Embers rise at 0.12 to 0.20 from a random point on a 0.45 circle around the
                    // feet, hidden in first person.
                    double a = rnd.m_188500_() * Math.PI * 2;
                    double ex = (p.m_20185_()) + Math.cos(a) * 0.45;
                    double ez = (p.m_20189_()) + Math.sin(a) * 0.45;
                    level.m_7106_(GalaxyParticles.CHARGE_SPARK.get(), ex,
                            p.m_20186_() + rnd.m_188500_() * 0.4, ez,
                            0, 0.12 + rnd.m_188500_() * 0.08, 0);
                }
            }
        }
    }

    private static void levelBurst(Minecraft mc, ClientLevel level, Player p, int lvl) {
        RandomSource rnd = level.m_213780_();
        boolean fpSelf = p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
        Vec3 fist = fpSelf ? fistPosFirstPerson(mc.f_91074_) : fistPos(p);
        if (!fpSelf) {
            // Star size grows with level (level 2 gives 1.0), and is skipped in first person like
            // the aura glow.
            level.m_6485_(GalaxyParticles.IMPACT_STAR.get(), true,
                    fist.f_82479_, fist.f_82480_, fist.f_82481_, 0.5 + 0.25 * lvl, 0, 0);
        }
        // 6 sparks plus 3 per level: level 2 throws 12.
        for (int i = 0; i < 6 + 3 * lvl; i++) {
            level.m_7106_(GalaxyParticles.CHARGE_SPARK.get(), fist.f_82479_, fist.f_82480_,
                    fist.f_82481_, rnd.m_188583_() * 0.18, rnd.m_188583_() * 0.18, rnd.m_188583_() * 0.18);
        }
        // Level 2 adds a ground ring of radius 1.2 + 0.6 per level, and level 3 adds a 14-particle
        // dust ring.
        if (lvl >= 2) {
            UiFxClient.ring(level, GalaxyParticles.IMPACT_RING.get(),
                    p.m_20185_(), p.m_20186_() + 0.06, p.m_20189_(), UiFxClient.UP, 1.2 + 0.6 * lvl);
        }
        if (lvl >= 3) {
            UiFxClient.dustRing(level, p.m_20185_(), p.m_20186_() + 0.05, p.m_20189_(), 14, 0.25);
        }
    }

    private static void releaseFx(Minecraft mc, ClientLevel level, ChargeFxS2C msg, boolean self) {
        ClientConfig cfg = GalaxyConfig.client();
        RandomSource rnd = level.m_213780_();
        // Level 0 is raised to 1, so even an uncharged release gets level-1 sized effects.
        int lvl = Math.max(1, msg.level);
        Vec3 from = new Vec3(msg.x1, msg.y1, msg.z1);
        Vec3 to = new Vec3(msg.x2, msg.y2, msg.z2);
        Vec3 fwd = forwardOf(msg.yaw);

        // Flag 2 draws an afterimage at the origin and a spark trail to the target.
        if (msg.has((byte) 2)) {
            // an afterimage at the origin and a spark trail to the target point
            level.m_6485_(GalaxyParticles.CHARGE_AFTERIMAGE.get(), true,
                    from.f_82479_, from.f_82480_, from.f_82481_, 1, 0, 0);
            Vec3 mid = from.m_82520_(0, 1.0, 0);
            Vec3 toMid = to.m_82546_(mid);
            // Three steps per block of trail, clamped to 4 to 24: a 5-block trail gives 15,
            // starting 1 above the origin.
            int steps = Mth.m_14045_((int) (toMid.m_82553_() * 3), 4, 24);
            for (int i = 0; i < steps; i++) {
                Vec3 p = mid.m_82549_(toMid.m_82490_((double) i / steps));
                level.m_7106_(GalaxyParticles.CHARGE_SPARK.get(),
                        p.f_82479_ + rnd.m_188583_() * 0.12, p.f_82480_ + rnd.m_188583_() * 0.25,
                        p.f_82481_ + rnd.m_188583_() * 0.12,
                        toMid.f_82479_ * 0.01, 0, toMid.f_82481_ * 0.01);
            }
        }
        // Flag 1 takes the hit branch and any other value the miss branch; at level 2 the impact
        // call gets 2.1, 2.9 and 20, and 16 sparks follow.
        if (msg.has((byte) 1)) {
            // hit: impact effect and sparks thrown forward
            UiFxClient.impact(level, to.f_82479_, to.f_82480_, to.f_82481_, msg.yaw,
                    1.1f + 0.5f * lvl, 1.3 + 0.8 * lvl, 8 + 6 * lvl);
            for (int i = 0; i < 8 * lvl; i++) {
                level.m_7106_(GalaxyParticles.CHARGE_SPARK.get(), to.f_82479_, to.f_82480_,
                        to.f_82481_, fwd.f_82479_ * 0.3 + rnd.m_188583_() * 0.3,
                        rnd.m_188583_() * 0.25, fwd.f_82481_ * 0.3 + rnd.m_188583_() * 0.3);
            }
            if (lvl >= 2) {
                UiFxClient.ring(level, GalaxyParticles.SHOCKWAVE.get(), to.f_82479_, to.f_82480_,
                        to.f_82481_, fwd, 1.0 + 0.7 * lvl);
            }
            if (lvl >= 3) {
                // ground ring below the impact point
                double gy = to.f_82480_ - 1.1;
                UiFxClient.ring(level, GalaxyParticles.IMPACT_RING.get(), to.f_82479_, gy + 0.06,
                        to.f_82481_, UiFxClient.UP, 5.0);
                UiFxClient.dustRing(level, to.f_82479_, gy + 0.05, to.f_82481_, 20, 0.32);
                level.m_6485_(GalaxyParticles.IMPACT_STAR.get(), true,
                        to.f_82479_ + fwd.f_82479_ * 0.6, to.f_82480_, to.f_82481_ + fwd.f_82481_ * 0.6,
                        3.2, 0, 0);
            }
            if (self) {
                if (cfg.uiScreenFlash) UiFxClient.flash(0.12f + 0.08f * lvl, 5);
                if (cfg.uiFovPulse) UiFxClient.fov(-0.05f - 0.03f * lvl, 8);
                // From level 2 the local attacker shakes at 0.5 + 0.4 per level for 5 + 2 per
                // level ticks: level 2 gives 1.3 for 9 ticks.
                if (lvl >= 2) shake(0.5f + 0.4f * lvl, 5 + 2 * lvl);
            } else if (lvl >= 3) {
                Minecraft mc2 = Minecraft.m_91087_();
                // Another player's level-3 hit shakes the local view only within 8 blocks (squared
                // distance under 64).
                if (mc2.f_91074_ != null && mc2.f_91074_.m_20238_(to) < 64) shake(0.6f, 6);
            }
        } else {
            // no hit: a forward shockwave
            UiFxClient.ring(level, GalaxyParticles.SHOCKWAVE.get(), to.f_82479_, to.f_82480_,
                    to.f_82481_, fwd, 0.9 + 0.45 * lvl);
            // A miss throws 4 + 3 per level forward sparks, after a shockwave of radius 0.9 + 0.45
            // per level.
            for (int i = 0; i < 4 + 3 * lvl; i++) {
                level.m_7106_(GalaxyParticles.CHARGE_SPARK.get(), to.f_82479_, to.f_82480_,
                        to.f_82481_, fwd.f_82479_ * 0.35 + rnd.m_188583_() * 0.12,
                        rnd.m_188583_() * 0.12, fwd.f_82481_ * 0.35 + rnd.m_188583_() * 0.12);
            }
            if (self && cfg.uiFovPulse) UiFxClient.fov(-0.04f, 6);
        }
    }

    private static void guardBreakFx(ClientLevel level, double x, double y, double z, float yaw) {
        RandomSource rnd = level.m_213780_();
        // Fixed-size effects that ignore level: a 2.2 star, a 2.0 shockwave and 18 sparks biased
        // upward.
        level.m_6485_(GalaxyParticles.IMPACT_STAR.get(), true, x, y, z, 2.2, 0, 0);
        UiFxClient.ring(level, GalaxyParticles.SHOCKWAVE.get(), x, y, z, forwardOf(yaw), 2.0);
        for (int i = 0; i < 18; i++) {
            level.m_7106_(GalaxyParticles.HIT_SPARK.get(), x, y, z, rnd.m_188583_() * 0.35,
                    0.1 + rnd.m_188583_() * 0.3, rnd.m_188583_() * 0.35);
        }
    }

    // ----------------------------------------------------------- camera effects

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Skipped while ShipControls is active; the angle handler does the same.
        if (ShipControls.active()) return;
        if (!meterActive || !event.usedConfiguredFov()) return;
        // The charge narrows FOV linearly up to 5% at t3: with t3 34, 17 ticks held gives 2.5%.
        float frac = Mth.m_14036_(((float) (clientTicks - meterStart) + (float) event.getPartialTick()) / t3, 0, 1);
        event.setFOV(event.getFOV() * (1.0 - 0.05 * frac));
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (ShipControls.active()) return;
        if (shakeTicks <= 0 || shakeTotal <= 0 || !GalaxyConfig.client().chargeCameraShake) return;
        // Decays linearly from 1 to 0 over shakeTotal, and the partial tick smooths it between
        // ticks.
        float decay = Mth.m_14036_((shakeTicks - (float) event.getPartialTick()) / shakeTotal, 0, 1);
        // Wall-clock time drives the oscillation, so its rate does not depend on frame or tick
        // rate.
        double t = System.currentTimeMillis() / 1000.0;
        float s = shakeStrength * decay;
        // Three sines with separate frequencies, phases and amplitudes (0.8 roll, 0.5 pitch, 0.4
        // yaw) keep the axes out of step; the config check above stops a shake started through
        // shakeAlways as well.
        event.setRoll(event.getRoll() + (float) (Math.sin(t * 47) * 0.8 * s));
        event.setPitch(event.getPitch() + (float) (Math.sin(t * 39 + 1.1) * 0.5 * s));
        event.setYaw(event.getYaw() + (float) (Math.sin(t * 31 + 2.3) * 0.4 * s));
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears all charge and shake state so nothing carries into the next session.
        CHARGING.clear();
        input = Input.IDLE;
        wasDown = false;
        meterActive = false;
        shakeTicks = 0;
    }

    // --------------------------------------------------------------- HUD bar

    private static void render(GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        // Skipped when option flag f_92062_ is set, the meter is off, or the chargeMeter config is
        // off.
        if (mc.f_91066_.f_92062_ || !meterActive || !GalaxyConfig.client().chargeMeter) return;
        float ticksHeld = (clientTicks - meterStart) + partialTick;
        float frac = Mth.m_14036_(ticksHeld / t3, 0, 1);
        // Takes the higher of the server's level and the time estimate: with thresholds 8, 20 and
        // 34, 25 ticks held shows level 2.
        int lvl = Math.max(meterLevel, ticksHeld >= t3 ? 3 : ticksHeld >= t2 ? 2 : ticksHeld >= t1 ? 1 : 0);
        long now = System.currentTimeMillis();

        int w = 72;
        int h = 5;
        // A 72 by 5 bar, centered and 14 pixels below the screen center.
        int x = sw / 2 - w / 2;
        int y = sh / 2 + 14;
        // The bar turns white for 3 ticks after a level-up packet.
        boolean flash = clientTicks - levelFlashTick < 3;

        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xB0000000);
        int color = switch (lvl) {
            case 1 -> 0xFFFFD34D;
            case 2 -> 0xFFFF9A3A;
            // Level 3 and above alternates two colors every 80 ms; level 0 also falls here, but
            // the next line turns it grey.
            default -> (now / 80L) % 2 == 0 ? 0xFFFF5A2A : 0xFFFFE6A0;
        };
        if (lvl < 1) color = 0xFFE8E8E8;
        if (flash) color = 0xFFFFFFFF;
        g.m_280509_(x, y, x + Math.round(w * frac), y + h, color);
        // level marks at the level-1 and level-2 thresholds
        for (int mark : new int[]{t1, t2}) {
            // Marks sit at t1 and t2 as fractions of t3: 8 of 34 over 72 pixels is about 17.
            int mx = x + Math.round(w * (mark / (float) t3));
            g.m_280509_(mx, y - 2, mx + 1, y + h + 2, 0xFF1A1A1A);
        }
        // three pips; filled ones change color with the level
        Font font = mc.f_91062_;
        for (int i = 0; i < 3; i++) {
            // Pips sit 12 pixels apart around the center, each drawn as two overlapping
            // rectangles.
            int px = sw / 2 - 12 + i * 12;
            int py = y + h + 6;
            int on = i < lvl ? (i == 2 ? 0xFFFF6A3A : i == 1 ? 0xFFFF9A3A : 0xFFFFD34D) : 0x80FFFFFF;
            g.m_280509_(px - 1, py - 2, px + 2, py + 3, on);
            g.m_280509_(px - 2, py - 1, px + 3, py + 2, on);
        }
        if (lvl >= 3) {
            Component max = Component.m_237115_("evsatec.charge.max_short");
            // Pushes the pose, scales the text by up to 8% on a wall-clock sine and pops it again,
            // so the transform does not carry into later drawing.
            float pulse = 1.0f + 0.08f * (float) Math.sin(now / 60.0);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(sw / 2f, y - 11f, 0);
            g.m_280168_().m_85841_(pulse, pulse, 1f);
            g.m_280653_(font, max, 0, 0, 0xFFFFB347);
            g.m_280168_().m_85849_();
        }
    }
}
