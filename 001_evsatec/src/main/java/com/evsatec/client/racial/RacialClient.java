package com.evsatec.client.racial;

import com.evsatec.client.KnockdownClient;
import com.evsatec.client.TournamentClient;
import com.evsatec.client.ZenkaiClient;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.racial.RacialAbility;
import com.evsatec.racial.RacialFxS2C;
import com.evsatec.racial.RacialKeyC2S;
import com.evsatec.racial.RacialNetwork;
import com.evsatec.racial.RacialStateS2C;
import com.dragonminez.common.init.MainSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client state for racial abilities: the local player's ability state, the per-entity effect map,
 * the key send (with a client-side throttle) and the server messages. While the local player naps,
 * movement input is zeroed and the first-person camera is tilted.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RacialClient {

    private RacialClient() {}

    // ---- local player state ----
    static RacialAbility ability = RacialAbility.NONE;
    static boolean enabled;
    static int flags;
    /** Active/cooldown deadlines as real-ms wall-clock (tick-rate-independent). */
    static long activeEndMs;
    static long activeTotalMs = 1L;
    static long cooldownEndMs;
    static long cooldownTotalMs = 1L;
    /** Wall-clock ms when the cooldown finished. */
    static long readyFlashMs = -100_000L;
    /** Wall-clock ms of the last denied press. */
    static long denyMs = -100_000L;
    /** Wall-clock until which the ability intro shows (0 = closed). */
    static long introUntilMs;
    private static boolean introShown;
    private static boolean cooling;

    // ---- client-side key throttle ----
    private static long lastSendMs;
    private static int keyCooldownMs = 300;

    // ---- per-entity FX (entityId -> active state) ----
    static final class Fx {
        final RacialAbility ability;
        final long startTick, endTick;
        final boolean fresh;
        final long startMs; // wall-clock, for smooth camera blend
        Fx(RacialAbility ability, long startTick, long endTick, boolean fresh) {
            this.ability = ability; this.startTick = startTick; this.endTick = endTick;
            this.fresh = fresh; this.startMs = System.currentTimeMillis();
        }
    }
    static final Map<Integer, Fx> FX = new HashMap<>();
    static long ticks;

    public static boolean isNapping(int entityId) {
        if (FX.isEmpty()) return false; // skip the lookup when no effects are active
        Fx f = FX.get(entityId);
        return f != null && f.ability == RacialAbility.MAJIN_NAP && ticks <= f.endTick;
    }

    static boolean selfNapping() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && isNapping(mc.f_91074_.m_19879_());
    }

    /** The local player's active effect (any ability), or null when none / expired. */
    static Fx selfFx() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || FX.isEmpty()) return null;
        Fx f = FX.get(mc.f_91074_.m_19879_());
        return (f != null && ticks <= f.endTick) ? f : null;
    }

    /** Remaining active-effect ms; 0 when inactive. {@code now} = real-ms wall clock. */
    static long activeLeftMs(long now) { return Math.max(0L, activeEndMs - now); }

    /** Remaining cooldown ms; 0 when ready. */
    static long cooldownLeftMs(long now) { return Math.max(0L, cooldownEndMs - now); }

    public static void handleState(RacialStateS2C msg) {
        long now = System.currentTimeMillis();
        RacialAbility a = RacialAbility.byIndex(msg.ability);
        boolean changed = a != ability;
        ability = a;
        enabled = msg.enabled;
        flags = msg.flags;
        // Server durations arrive in ticks and are stored as ms at 50 ms per tick, so 100 ticks
        // become 5000 ms; the total never drops below 1 ms even when the server sends 0.
        activeTotalMs = Math.max(1L, msg.activeTotal * 50L);
        // A deadline of 0 means inactive, so activeLeftMs returns 0.
        activeEndMs = msg.activeTicks > 0 ? now + msg.activeTicks * 50L : 0L;
        cooldownTotalMs = Math.max(1L, msg.cooldownTotal * 50L);
        cooldownEndMs = msg.cooldownTicks > 0 ? now + msg.cooldownTicks * 50L : 0L;
        // Set only while a cooldown runs; the client tick clears it once the deadline passes, so
        // the ready flash and chime fire once per cooldown.
        cooling = msg.cooldownTicks > 0;
        keyCooldownMs = msg.keyCooldownMs;
        // auto-show the intro the first time each ability appears
        if ((changed || !introShown) && a != RacialAbility.NONE && enabled) {
            introShown = true;
            introUntilMs = now + 7000L;
        }
    }

    public static void handleFx(RacialFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        boolean self = mc.f_91074_ != null && msg.entityId == mc.f_91074_.m_19879_();
        RacialAbility a = RacialAbility.byIndex(msg.ability);
        Entity e = level.m_6815_(msg.entityId);
        switch (msg.type) {
            case 0, 1 -> {
                boolean fresh = msg.type == 0;
                // The end tick is at least one tick after the start, even for 0 or negative
                // durations. It is counted on the local tick counter, not server time.
                FX.put(msg.entityId, new Fx(a, ticks, ticks + Math.max(1, msg.ticks), fresh));
                if (a == RacialAbility.MAJIN_NAP && e != null) {
                    // The facing vector on the horizontal plane, reversed, gives the direction the
                    // body falls back toward.
                    Vec3 back = Vec3.m_82498_(0f, e.m_146908_()).m_82490_(-1.0);
                    ZenkaiClient.lieDown(msg.entityId, msg.ticks * 50L,
                            (float) back.f_82479_, (float) back.f_82481_);
                }
                if (fresh && e != null) RacialFx.burst(level, e, a, self);
                if (fresh && self) RacialHud.onActivate(a);
            }
            case 2, 3, 5 -> {
                Fx f = FX.remove(msg.entityId);
                // With no recorded effect, fall back to the message's ability, so a nap still ends
                // with standUp if its start was missed.
                RacialAbility was = f != null ? f.ability : a;
                if (was == RacialAbility.MAJIN_NAP) ZenkaiClient.standUp(msg.entityId);
                if (e != null) RacialFx.finish(level, e, was, msg.type);
                if (self) RacialHud.onEnd(was, msg.type);
            }
            case 4 -> {
                if (e != null) RacialFx.endure(level, e, self);
                if (self) RacialHud.onEndure();
            }
            case 6 -> {
                if (self) {
                    denyMs = System.currentTimeMillis();
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12209_.m_203334_(), 0.7f, 0.5f));
                }
            }
            // Only values above 0.5 select the style.
            case 7 -> ZenkaiClient.setStyle(msg.entityId, msg.value > 0.5f);
            default -> { }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase == TickEvent.Phase.START) {
            // Drain every queued click; send nothing while a screen is open or there is no player.
            while (ZenkaiClient.KEY.m_90859_()) {
                // continue keeps draining clicks, so presses made behind a screen are dropped, not
                // replayed later.
                if (mc.f_91074_ == null || mc.f_91080_ != null) continue;
                press();
            }
            return;
        }
        ClientLevel level = mc.f_91073_;
        // No tick counting while paused or without a level, so effect durations stall with it.
        if (level == null || mc.m_91104_()) return;
        ticks++;
        long now = System.currentTimeMillis();
        // cooldown just ended -> ready flash + chime (cooldowns of 10s or more only)
        if (cooling && now >= cooldownEndMs) {
            cooling = false;
            if (cooldownTotalMs >= 10_000L && ability != RacialAbility.NONE) {
                readyFlashMs = now;
                mc.m_91106_().m_120367_(
                        SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 1.6f, 0.5f));
            }
        }
        if (FX.isEmpty()) return;
        Iterator<Map.Entry<Integer, Fx>> it = FX.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Fx> en = it.next();
            Fx fx = en.getValue();
            Entity e = level.m_6815_(en.getKey());
            // Entries stay 20 ticks past their end before removal, though isNapping and selfFx
            // already treat them as expired. Missing or dead entities drop at once, and a nap
            // among them still calls standUp.
            if (!(e instanceof LivingEntity le) || !le.m_6084_() || ticks > fx.endTick + 20) {
                if (fx.ability == RacialAbility.MAJIN_NAP) ZenkaiClient.standUp(en.getKey());
                it.remove();
                continue;
            }
            boolean self = (le == mc.f_91074_);
            RacialFx.tick(mc, level, le, fx, ticks - fx.startTick, self);
            // Oozaru heartbeat for the local player.
            if (self && fx.ability == RacialAbility.FULL_POWER
                    && (ticks - fx.startTick) % 40 == 20 && GalaxyConfig.client().uiHeartbeat) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        MainSounds.OOZARU_HEARTBEAT.get(), 1.0f, 0.55f));
            }
        }
    }

    /**
     * Sends the key press to the server. Throttled client-side to the larger of 150ms and the
     * server-sent key cooldown, except while the Zenkai prompt or the tournament mystery prompt
     * is active.
     */
    private static void press() {
        long now = System.currentTimeMillis();
        boolean promptOpen = ZenkaiClient.promptActive() || TournamentClient.mysteryPromptActive();
        // Example: a 100 ms key cooldown is raised to 150 ms, and 500 ms stays 500. lastSendMs
        // moves only when a press is sent.
        if (!promptOpen && now - lastSendMs < Math.max(150L, keyCooldownMs)) return; // anti-spam
        lastSendMs = now;
        RacialNetwork.sendToServer(new RacialKeyC2S());
    }

    /** Zero movement input while the local player naps. */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // The empty-map test is the cheap check, made before the lookup.
        if (FX.isEmpty() || event.getEntity() != Minecraft.m_91087_().f_91074_ || !selfNapping()) return;
        Input in = event.getInput();
        in.f_108567_ = 0.0f;
        in.f_108566_ = 0.0f;
        in.f_108568_ = in.f_108569_ = in.f_108570_ = in.f_108571_ = false;
        in.f_108572_ = in.f_108573_ = false;
    }

    /** Camera pitch while drifting into a nap and the ease duration (ms). */
    private static final float NAP_PITCH = -60f;
    private static final float NAP_PITCH_EASE_MS = 300f;

    /**
     * Nap camera: first person only. Pitch eases toward a fixed upward angle with a slight
     * breathing bob, and the roll tilts; yaw stays with the mouse.
     */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Skipped while the ship controls are active.
        if (ShipControls.active()) return;
        if (!FX.isEmpty() && !KnockdownClient.active()) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null && mc.f_91066_.m_92176_().m_90612_()
                    && mc.m_91288_() == mc.f_91074_) {
                Fx f = FX.get(mc.f_91074_.m_19879_());
                if (f != null && f.ability == RacialAbility.MAJIN_NAP && ticks <= f.endTick) {
                    long now = System.currentTimeMillis();
                    // ease in, then a gentle breathing bob so the pose never looks frozen
                    float e = Mth.m_14036_((now - f.startMs) / NAP_PITCH_EASE_MS, 0f, 1f);
                    e = e * e * (3f - 2f * e); // smoothstep
                    // A bob of up to ±2 degrees with a period of about 4.4 s, scaled by e so it
                    // starts from zero.
                    float breath = (float) Math.sin(now / 700.0) * 2.0f * e;
                    event.setPitch(Mth.m_14179_(e, event.getPitch(), NAP_PITCH + breath));
                    // Roll tilts up to 10 degrees once the ease completes.
                    event.setRoll(event.getRoll() + 10.0f * e); // sleepy head-tilt
                    return;
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing introShown makes the intro show again after the next login.
        FX.clear();
        ability = RacialAbility.NONE;
        enabled = false;
        flags = 0;
        activeEndMs = 0L;
        cooldownEndMs = 0L;
        cooling = false;
        introShown = false;
        RacialHud.reset();
    }
}
