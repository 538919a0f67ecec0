package com.evsatec.client.combatfx;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cinematic camera motion. Channels:
 *
 * <p><b>Trauma</b> — a 0..1 {@code trauma} value that every impact adds to and that decays
 * linearly; shake amplitude is {@code trauma²} (so light hits barely twitch and the top end
 * really rocks), producing the decaying <i>rumble</i> a hit leaves behind.
 * <ul>
 *   <li><b>impacts</b> ({@link #recoil}) kick <i>directionally</i> — a pitch kick plus a
 *       lateral yaw/roll pull scaled by how far to the side the hit came from;</li>
 *   <li><b>yaw/pitch/roll each get their own noise frequency and phase</b>, driven by
 *       real elapsed time so the wobble doesn't depend on the frame rate;</li>
 *   <li><b>kicks</b> ({@link #kick}) feed an underdamped <b>spring-damper</b> on the
 *       pitch/yaw/roll offsets: they ring and settle;</li>
 *   <li><b>FOV punches</b> ({@link #fov}) feed a second, slightly stiffer-damped spring
 *       on the FOV ratio.</li>
 * </ul>
 * All channels compose as offsets on top of the angles handed over at
 * {@link EventPriority#LOW}, and are reset while ship mode (which fully owns the camera) is active.
 * Shake strength is a client preference (0 = camera feel off entirely).
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class CamFeel {

    // Peak shake angles (degrees) at trauma = 1.
    private static final float MAX_PITCH = 2.4f;
    private static final float MAX_YAW = 2.0f;
    private static final float MAX_ROLL = 3.6f;
    /** Trauma decay per second. */
    private static final float DECAY = 1.7f;

    // Underdamped spring-damper on the kick channel: stiffness k and damping c.
    // ζ = c / (2√k) ≈ 0.62 → a visible overshoot before it settles.
    private static final float K_VIEW = 260f;
    /**
     * √260 ≈ 16.12, so C ≈ 2 · 16.12 · 0.62 ≈ 20.0. C is derived from K, so retuning K keeps ζ at
     * 0.62.
     */
    private static final float C_VIEW = 2f * (float) Math.sqrt(K_VIEW) * 0.62f;
    /** FOV spring: a touch more damped (ζ ≈ 0.7) — a punch without a judder. */
    private static final float K_FOV = 200f;
    /**
     * √200 ≈ 14.14, so C ≈ 19.8 for ζ = 0.7.
     */
    private static final float C_FOV = 2f * (float) Math.sqrt(K_FOV) * 0.7f;

    private static float trauma;
    private static float kp, ky, kr; // spring-damper offsets: pitch, yaw, roll (degrees)
    private static float vp, vy, vr; // their velocities
    private static float fk, fv;     // FOV punch offset (ratio) + velocity (1 / s)
    private static long lastNanos;
    private static double clock;

    private CamFeel() {}

    private static boolean on() {
        ClientConfig cfg = GalaxyConfig.client();
        return cfg.combatCameraFeel && cfg.combatShakeStrength > 0.001f;
    }

    private static float strength() {
        float s = GalaxyConfig.client().combatShakeStrength;
        // The result is limited to 0..1.5; a NaN or infinite setting falls back to 1 so it cannot
        // poison every impulse.
        return Float.isFinite(s) ? Mth.m_14036_(s, 0f, 1.5f) : 1f;
    }

    // ---------------- impulses ----------------

    /** Add impulsive shake. Square-law amplitude does the work: small values are nearly
     *  invisible, large ones really rock. */
    public static void shake(float amount) {
        if (!on() || amount <= 0) return;
        // Saturates at 1. At strength 1.5, shake(0.5) adds 0.75.
        trauma = Math.min(1f, trauma + amount * strength());
    }

    /** Kick the camera: pitch negative = nose up, yaw/roll signed. Fed into the
     *  spring-damper as a velocity impulse, so it rings and settles. */
    public static void kick(float pitch, float yaw, float roll) {
        if (!on()) return;
        float s = strength();
        // The kick lands in velocity, not offset. kick(1, 0, 0) at strength 1 starts the pitch
        // moving at 22 °/s.
        vp += pitch * 22f * s;
        vy += yaw * 22f * s;
        vr += roll * 22f * s;
    }

    /**
     * Directional impact recoil from a hit at {@code from}: a pitch kick plus yaw/roll pulls
     * scaled by how far {@code from} lies along the camera's left axis. Also adds trauma
     * scaled by {@code power}.
     */
    public static void recoil(net.minecraft.world.phys.Vec3 from, float power) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !on()) return;
        Camera cam = mc.f_91063_.m_109153_();
        net.minecraft.world.phys.Vec3 d = cam.m_90583_().m_82546_(from);
        // A hit at the camera position has no direction, so it is ignored entirely, trauma
        // included.
        if (d.m_82556_() < 1e-6) return;
        d = d.m_82541_();
        net.minecraft.world.phys.Vec3 left = new net.minecraft.world.phys.Vec3(cam.m_252775_());
        float side = (float) d.m_82526_(left);
        // Pitch always kicks nose-up by 3.2·power. Yaw and roll scale with side, so their sign
        // follows the side the hit came from.
        kick(-3.2f * power, side * 4.0f * power, side * 5.0f * power);
        shake(0.22f * power);
    }

    /** FOV punch: positive widens, negative tucks in; the FOV spring brings it back. */
    public static void fov(float amount) {
        if (!on()) return;
        fv += amount * 14f * strength();
    }

    /** Current shake amount (0..1). */
    public static float trauma() { return trauma; }

    // ---------------- simulation ----------------

    private static void step(float dt) {
        // Linear decay: a full trauma of 1 dies out in 1/1.7 ≈ 0.59 s.
        trauma = Math.max(0f, trauma - DECAY * dt);
        // Fixed-step Euler (h ≤ 1/120 s keeps both springs well inside the stable band).
        float left = dt;
        while (left > 1.0e-4f) {
            // Substeps are capped at 1/120 s, so the largest frame (0.1 s) runs 12 of them; a
            // leftover under 1e-4 s is dropped.
            float h = Math.min(left, 0.008333334f);
            left -= h;
            // Velocities are updated before positions (semi-implicit Euler); swapping the order
            // lets the springs gain energy instead of settling.
            vp += (-K_VIEW * kp - C_VIEW * vp) * h;
            vy += (-K_VIEW * ky - C_VIEW * vy) * h;
            vr += (-K_VIEW * kr - C_VIEW * vr) * h;
            kp += vp * h;
            ky += vy * h;
            kr += vr * h;
            fv += (-K_FOV * fk - C_FOV * fv) * h;
            fk += fv * h;
        }
        // Safety clamps: overshoot edge cases must never fling the camera.
        kp = Mth.m_14036_(kp, -12f, 12f);
        ky = Mth.m_14036_(ky, -12f, 12f);
        kr = Mth.m_14036_(kr, -15f, 15f);
        fk = Mth.m_14036_(fk, -0.35f, 0.45f);
    }

    private static boolean idle() {
        return trauma <= 1.0e-4f
                && Math.abs(kp) + Math.abs(ky) + Math.abs(kr)
                + Math.abs(vp) + Math.abs(vy) + Math.abs(vr) < 1.0e-3f
                && Math.abs(fk) + Math.abs(fv) < 1.0e-4f;
    }

    private static void reset() {
        trauma = 0f;
        kp = ky = kr = vp = vy = vr = 0f;
        fk = fv = 0f;
    }

    /** Three incommensurate sines around {@code freq} — cheap quasi-noise that never visibly
     *  repeats. */
    private static float wave(double t, double freq, double phase) {
        // The weights 0.55 + 0.30 + 0.15 sum to 1, so the peak offset at trauma 1 equals the MAX_*
        // angle.
        return (float) (Math.sin(t * freq + phase) * 0.55
                + Math.sin(t * freq * 1.73 + phase * 2.1) * 0.30
                + Math.sin(t * freq * 2.89 + phase * 0.7) * 0.15);
    }

    // ---------------- per-frame hooks ----------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        long now = System.nanoTime();
        // The first frame after logout starts with dt 0. Gaps are clamped to 0..0.1 s, so a long
        // hitch advances the springs by at most 0.1 s.
        float dt = lastNanos == 0L ? 0f : Mth.m_14036_((now - lastNanos) / 1.0e9f, 0f, 0.1f);
        // Stored even when paused or idle, so resuming does not see the whole gap as one frame.
        lastNanos = now;
        Minecraft mc = Minecraft.m_91087_();
        // Paused must not fling the springs — freeze the simulation too.
        if (mc.m_91104_()) dt = 0f;
        // The idle check runs before the off/ship check, so a settled camera is left untouched
        // even in ship mode, and the clock does not advance.
        if (idle()) return;
        if (!on() || ShipControls.active()) {
            reset(); // switching off (or taking the helm) drops any residue
            return;
        }
        step(dt);
        clock += dt;
        // Trauma 0.5 gives 0.25, so pitch peaks near 0.6°.
        float sh = trauma * trauma; // square law → punchy top end, near-invisible low tier
        // clock is in seconds, so 31 rad/s wobbles at about 4.9 Hz.
        float pitch = kp + sh * MAX_PITCH * wave(clock, 31.0, 0.0);
        float yaw = ky + sh * MAX_YAW * wave(clock, 27.0, 1.9);
        float roll = kr + sh * MAX_ROLL * wave(clock, 23.0, 4.2);
        event.setPitch(event.getPitch() + pitch);
        event.setYaw(event.getYaw() + yaw);
        event.setRoll(event.getRoll() + roll);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Only override the user's FOV while a punch is actually running; otherwise the
        // turned-off / idle state must leave the setting untouched.
        if (!event.usedConfiguredFov() || Math.abs(fk) < 1.0e-4f || !on()) return;
        // fk is held to −0.35..0.45, so FOV ranges from 0.65× to 1.45× of the incoming value.
        event.setFOV(event.getFOV() * (1.0 + fk));
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
        // Zeroed so the next session's first frame gets dt 0.
        lastNanos = 0L;
    }
}
