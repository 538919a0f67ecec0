package com.evsatec.client.dash;

import com.evsatec.client.SuperDashClient;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.combatfx.CamFeel;
import com.evsatec.client.combatfx.ScreenFx;
import com.evsatec.client.masters.fx3d.Pal;
import com.evsatec.config.GalaxyConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The camera side of a dash, driven by the state in {@link SuperDashClient}.
 *
 * <p><b>Speed lines and shake.</b> While dashing, screen speed lines are held, centred on the
 * on-screen position of the dash target, and a light shake is kept up.
 *
 * <p><b>The bank.</b> Roll into the turn, scaled by speed.
 *
 * <p><b>The FOV push.</b> Up to 13% wider FOV at full speed.
 *
 * <p>The roll is gated on {@code combatCameraFeel} and {@link DashFx#on()}, and suspended by
 * {@link ShipControls}.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class DashCam {

    private DashCam() {}

    /** FOV widening at full speed (multiplicative). */
    private static final double FOV_MAX = 0.13;
    /** Roll limit, degrees. */
    private static final float ROLL_MAX = 6.0F;

    /**
     * The ns fields hold the last frame time, where 0 means none yet. The first frame after a
     * reset therefore gets a dt of 0.
     */
    private static float fovK;
    private static long fovNs;
    private static float roll;
    private static long rollNs;

    /** The dash colour, set at {@link #begin}. */
    private static int glow = 0xFFFFFF;
    /** Aimed-at point, screen-space 0–1, eased so retargeting does not snap. */
    private static double aimX = 0.5, aimY = 0.5;

    /** The wind loop for the dash, started at {@link #begin} if none is playing. */
    private static DashWindSound wind;

    static void begin(int rgb) {
        glow = rgb;
        aimX = 0.5;
        aimY = 0.5;
        Minecraft mc = Minecraft.m_91087_();
        if (wind == null || wind.m_7801_()) {
            wind = new DashWindSound();
            mc.m_91106_().m_120367_(wind);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // This runs once per tick, in the END phase only.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91104_()) return;
        if (!SuperDashClient.isDashing() || !DashFx.on()) return;

        float sk = SuperDashClient.speedFrac();
        aim(mc);
        // Line strength runs from 0.28 at rest to 0.88 at full speed.
        ScreenFx.holdSpeedLines(0.28f + 0.60f * sk, Pal.light(glow, 0.72f), aimX, aimY);

        // Keep a light shake going: top trauma up toward a speed-scaled target, capped per tick.
        float want = 0.20f * sk;
        float tr = CamFeel.trauma();
        if (want > 0.02f && tr < want) {
            // Shake is added only below the target, with a little overshoot, at most 0.12 per
            // tick. At full speed with trauma 0.1, it adds min(0.12, 0.185) = 0.12.
            CamFeel.shake(Math.min(0.12f, want - tr + 0.085f));
        }
    }

    /**
     * Project the dash target onto the screen. A target that is not in front of the camera
     * leaves the point at the centre.
     */
    private static void aim(Minecraft mc) {
        double tx = 0.5, ty = 0.5;
        Entity t = mc.f_91073_.m_6815_(SuperDashClient.targetId());
        if (t != null) {
            Camera cam = mc.f_91063_.m_109153_();
            Vec3 p = t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0).m_82546_(cam.m_90583_());
            Vector3f look = cam.m_253058_();
            Vector3f up = cam.m_253028_();
            Vector3f left = cam.m_252775_();
            double z = p.f_82479_ * look.x() + p.f_82480_ * look.y() + p.f_82481_ * look.z();
            // Points behind the camera or almost on its plane are skipped, which also keeps the
            // divide by z away from tiny values.
            if (z > 0.5) {
                double x = p.f_82479_ * left.x() + p.f_82480_ * left.y() + p.f_82481_ * left.z();
                double y = p.f_82479_ * up.x() + p.f_82480_ * up.y() + p.f_82481_ * up.z();
                // The FOV includes the current dash widening, so the point follows the widened
                // view.
                double fov = mc.f_91066_.m_231837_().m_231551_() * (1.0 + FOV_MAX * ease(fovK));
                double tanV = Math.tan(Math.toRadians(Mth.m_14008_(fov, 30, 150)) * 0.5);
                // Guards the aspect divide against a zero-sized window.
                int w = Math.max(1, mc.m_91268_().m_85441_());
                int h = Math.max(1, mc.m_91268_().m_85442_());
                double aspect = (double) w / (double) h;
                // Positive x is toward the left axis and positive y is up, so both are subtracted
                // to get screen coordinates that grow right and down.
                double sx = 0.5 - (x / z) / (2 * tanV * aspect);
                double sy = 0.5 - (y / z) / (2 * tanV);
                // Clamp to the screen and pull toward the centre, so the point never leaves the
                // inner band.
                tx = 0.5 + Mth.m_14008_(sx - 0.5, -0.5, 0.5) * 0.6;
                ty = 0.5 + Mth.m_14008_(sy - 0.5, -0.5, 0.5) * 0.6;
            }
        }
        // Fixed per-tick blend toward the target.
        aimX += (tx - aimX) * 0.5;
        aimY += (ty - aimY) * 0.5;
    }

    private static float ease(float k) {
        k = Mth.m_14036_(k, 0, 1);
        // Smoothstep: ease(0.25) is about 0.156 and ease(0.5) is 0.5.
        return k * k * (3 - 2 * k);
    }

    // ---------- FOV ----------

    /**
     * The FOV multiplier: {@code 1} at rest, up to {@code 1 + FOV_MAX} at full dash speed, eased
     * over real time.
     */
    public static double fovMul() {
        long ns = System.nanoTime();
        // A long frame is capped at 0.1 s so the ease never jumps. This clock is kept apart from
        // the roll's own.
        float dt = fovNs == 0 ? 0 : Mth.m_14036_((ns - fovNs) / 1e9f, 0, 0.1f);
        fovNs = ns;

        Minecraft mc = Minecraft.m_91087_();
        // Stop the ease while the game is paused. (Roll keeps its own pause guard below.)
        if (mc.m_91104_()) dt = 0;
        float want = SuperDashClient.isDashing() ? SuperDashClient.speedFrac() : 0;
        // Rise faster than it falls.
        float rate = want > fovK ? 6.0f : 4.5f;
        // The exponential step does not depend on frame rate. At rate 6, a 0.1 s frame closes
        // about 45% of the gap.
        fovK += (want - fovK) * (1.0f - (float) Math.exp(-dt * rate));
        if (fovK < 0.001f && want == 0) fovK = 0;
        return 1.0 + FOV_MAX * ease(fovK);
    }

    // ---------- roll ----------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles e) {
        // The frame time is taken every frame, so the ease never sees a stale gap.
        long ns = System.nanoTime();
        // The time is stamped before the early returns, so the next dt covers only one frame.
        float dt = rollNs == 0 ? 0 : Mth.m_14036_((ns - rollNs) / 1e9f, 0, 0.1f);
        rollNs = ns;

        if (roll == 0 && !SuperDashClient.isDashing()) return;
        // When any gate is off, the roll drops to zero at once, with no ease back.
        if (!DashFx.on() || !GalaxyConfig.client().combatCameraFeel || ShipControls.active()) {
            roll = 0;
            return;
        }

        // Hold the roll still while paused.
        if (Minecraft.m_91087_().m_91104_()) dt = 0;
        // The roll is turn rate × 0.55, clamped to ±6°, then scaled by speed. A turn rate of 20 at
        // half speed gives 3°.
        float want = SuperDashClient.isDashing()
                ? Mth.m_14036_(SuperDashClient.turnRate() * 0.55f, -ROLL_MAX, ROLL_MAX) * SuperDashClient.speedFrac()
                : 0;
        roll += (want - roll) * (1.0f - (float) Math.exp(-dt * 6.0f));
        // Snap to zero once settled and add nothing.
        if (Math.abs(roll) < 0.005f && want == 0) {
            roll = 0;
            return;
        }

        // Added on top of any roll already set.
        e.setRoll(e.getRoll() + roll);
    }

    // ---------- housekeeping ----------

    static void reset() {
        fovK = 0;
        roll = 0;
        fovNs = 0;
        rollNs = 0;
        // Stop the wind loop along with everything else.
        if (wind != null) wind.kill();
        wind = null;
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut e) {
        reset();
    }
}
