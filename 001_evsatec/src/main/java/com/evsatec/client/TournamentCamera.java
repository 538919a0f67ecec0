/*
 * Runs an automatic spectator camera on the client. The end phase of each client tick decides
 * whether the camera should run, based on the toggle, the zone and match state, both fighters
 * being present and no other camera being active. start captures the current pose, creates the
 * Marker and switches to THIRD_PERSON_BACK. While running, tick advances the shot timer, computes
 * a target pose for the current shot, pulls it clear of blocks with clear, eases the smoothed pose
 * toward it, and hands the result to place. All state is static, and a non-null camera is the
 * single flag that the overlay, hand, roll and interaction handlers check.
 */
package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.config.GalaxyConfig;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Random;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Automatic broadcast camera for tournament spectators. While a match is live
 * and the player is in the stands, the view is moved to a Marker entity that
 * cuts between a small set of framings of the two fighters. Camera positions
 * are raycast against the level so walls don't block the shot, and the
 * previous camera type is restored when the camera stops.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TournamentCamera {

    /** Toggles the tournament broadcast camera. */
    public static final KeyMapping KEY =
            new KeyMapping("key.evsatec.tournament_cam", KeyConflictContext.IN_GAME,
                    InputConstants.Type.KEYSYM, 295, "key.categories.evsatec");

    /**
     * start switches to THIRD_PERSON_BACK, so place puts the marker this far forward of camPos
     * along the view direction; the view drawn behind the marker then lands near camPos.
     */
    private static final double THIRD_PERSON_DISTANCE = 4.0;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * onOverlayPre cancels these vanilla and mod overlays while the camera runs; any overlay not
     * listed here still draws.
     */
    private static final Set<ResourceLocation> HIDDEN = Set.of(
            VanillaGuiOverlay.HOTBAR.id(), VanillaGuiOverlay.CROSSHAIR.id(),
            VanillaGuiOverlay.EXPERIENCE_BAR.id(), VanillaGuiOverlay.PLAYER_HEALTH.id(),
            VanillaGuiOverlay.FOOD_LEVEL.id(), VanillaGuiOverlay.ARMOR_LEVEL.id(),
            VanillaGuiOverlay.AIR_LEVEL.id(), VanillaGuiOverlay.MOUNT_HEALTH.id(),
            VanillaGuiOverlay.JUMP_BAR.id(), VanillaGuiOverlay.ITEM_NAME.id(),
            EvsaTec.id("galaxy_hud"), EvsaTec.id("charge_meter"), EvsaTec.id("combo_hud"));

    /**
     * command always stores a non-null value, and onLoggedOut puts it back to null.
     */
    @Nullable private static Boolean wanted;                       // null → follow the config default
    /**
     * camera is non-null exactly while the broadcast runs; start is the only place that assigns
     * it, and stop, the takeover branch of tick and onLoggedOut clear it.
     */
    @Nullable private static Marker camera;
    /**
     * Restored only if the camera type is still THIRD_PERSON_BACK, so a type the player picked
     * meanwhile is kept.
     */
    @Nullable private static CameraType previousType;

    // Broadcast state — smoothed pose along with shot selection plus timing.
    private enum Shot { WIDE, SHOULDER_A, SHOULDER_B, LOW_SIDE, ORBIT, HIGH, CLOSE }

    private static Vec3 camPos = Vec3.f_82478_;
    private static double camYaw;
    private static double camPitch;
    private static Shot shot = Shot.WIDE;
    /**
     * Counts ticks in the current shot; a shot ends once shotAge exceeds shotLen, so the opening
     * WIDE shot (shotLen 90) hands over on its 91st tick.
     */
    private static int shotAge;
    private static int shotLen = 100;
    private static boolean cut = true;       // snap this shot's position on first applied frame
    private static int focusId = -1;         // close-up target (-1 = none)
    /**
     * Bearing in radians, from nextShot, at which ORBIT starts circling.
     */
    private static double orbitBase;
    /**
     * Either 1 or -1; it mirrors perp, and therefore which side of the fighters most shots use.
     */
    private static int side = 1;
    /**
     * Wall-clock start time that drives the letterbox ease-in in renderOverlay.
     */
    private static long startMs;
    private static final Random RANDOM = new Random();

    private TournamentCamera() {}

    /** Whether the tournament cam is enabled; falls back to the client config until toggled. */
    public static boolean wanted() {
        return wanted != null ? wanted : GalaxyConfig.client().tournamentCinematicCam;
    }

    public static boolean active() {
        return camera != null;
    }

    /**
     * Turns the camera on (1), off (0) or toggles it (2), showing the new
     * state on the action bar. Turning it off stops a running camera.
     */
    public static void command(int what) {
        // what 2 flips the current state, and any value other than 1 or 2 turns the camera off
        // (for example 0 or 5 both give false).
        boolean on = what == 2 ? !wanted() : what == 1;
        wanted = on;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237110_(on
                    ? "evsatec.tournament.cam_on" : "evsatec.tournament.cam_off", KEY.m_90863_()), true);
        }
        // Turning on does not start anything here; onClientTick starts the camera on a later tick
        // once its conditions hold.
        if (!on) stop();
    }

    /** Cuts to a close orbit on the given entity for at least 20 ticks. */
    public static void focus(int entityId, int ticks) {
        // Requests made while the camera is not running are dropped, not queued.
        if (camera == null) return;
        focusId = entityId;
        shot = Shot.CLOSE;
        shotAge = 0;
        // For example, ticks 5 gives shotLen 20 and ticks 60 stays 60; because of the strict
        // comparison in tick, the close shot lasts shotLen + 1 ticks.
        shotLen = Math.max(20, ticks);
        cut = true;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // The start phase only drains key presses; the loop consumes every queued press, so two
        // presses toggle twice, and presses that fail the check are still consumed.
        if (event.phase == TickEvent.Phase.START) {
            while (KEY.m_90859_()) {
                if (mc.f_91074_ != null && mc.f_91080_ == null && TournamentZonesClient.member()) command(2);
            }
            return;
        }
        // Losing the level or the player stops a running camera.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            if (camera != null) stop();
            return;
        }
        // While m_91104_() is true nothing advances, so the shot timer and smoothing freeze.
        if (mc.m_91104_()) return;

        // A negative fighter id means no fighter; a missing entity blocks start and stops a
        // running camera through should.
        Entity a = TournamentClient.fighterA() < 0 ? null : mc.f_91073_.m_6815_(TournamentClient.fighterA());
        Entity b = TournamentClient.fighterB() < 0 ? null : mc.f_91073_.m_6815_(TournamentClient.fighterB());
        boolean should = wanted() && TournamentZonesClient.inStands() && TournamentClient.liveMatch()
                && a != null && b != null && mc.f_91074_.m_6084_() && !FormRevealClient.cameraActive()
                && !CinematicCamera.active();

        // Right after start, tick runs in the same pass, and cut is still true, so the first shot
        // snaps into place.
        if (should && camera == null) start(mc, a, b);
        else if (!should && camera != null) stop();

        if (camera != null && a != null && b != null) tick(mc, a, b);
    }

    private static void start(Minecraft mc, Entity a, Entity b) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        Camera cam = mc.f_91063_.m_109153_();
        // The captured pose is what place(true) shows first, and nextShot later measures orbitBase
        // from camPos.
        camPos = cam.m_90583_();
        camYaw = cam.m_90590_();
        camPitch = cam.m_90589_();
        previousType = mc.f_91066_.m_92176_();
        camera = new Marker(EntityType.f_147036_, mc.f_91073_);
        shot = Shot.WIDE;
        shotAge = 0;
        shotLen = 90;
        cut = true;
        startMs = System.currentTimeMillis();
        place(true);
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        // With ShipControls active the view is not handed over, and tick skips its takeover check
        // in that case.
        if (!ShipControls.active()) mc.m_91118_(camera);
    }

    public static void stop() {
        Minecraft mc = Minecraft.m_91087_();
        // restore must be computed before camera is cleared, because it compares against the
        // marker.
        boolean restore = camera != null && mc.m_91288_() == camera && mc.f_91074_ != null;
        if (restore) mc.m_91118_(mc.f_91074_);
        if (camera != null && previousType != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(previousType);
        }
        // wanted is left alone, so a camera stopped by its conditions restarts once they hold
        // again.
        camera = null;
        previousType = null;
        focusId = -1;
    }

    private static void tick(Minecraft mc, Entity a, Entity b) {
        if (camera == null || mc.f_91074_ == null) return;
        // Another view entity took over, so the state is dropped without switching the view back.
        // Ship controls never hand the view to the marker.
        if (mc.m_91288_() != camera && !ShipControls.active()) {
            if (previousType != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
                mc.f_91066_.m_92157_(previousType);
            }
            camera = null;
            previousType = null;
            return;
        }
        mc.f_91074_.f_20902_ = 0;
        mc.f_91074_.f_20900_ = 0;
        mc.f_91074_.m_6862_(false);

        shotAge++;
        // nextShot resets shotAge to 0, so the new shot's pose is computed in this same tick with
        // cut set.
        if (shotAge > shotLen) nextShot(a, b);

        // pa and pb are the framing points, raised by 0.6 of each fighter's m_20206_(); mid lies
        // halfway between them.
        Vec3 pa = a.m_20182_().m_82520_(0, a.m_20206_() * 0.6, 0);
        Vec3 pb = b.m_20182_().m_82520_(0, b.m_20206_() * 0.6, 0);
        Vec3 mid = pa.m_82549_(pb).m_82490_(0.5);
        // axis keeps only the first and third components of pb - pa; if the fighters are stacked
        // (under 1e-4) it falls back to the fixed (1,0,0).
        Vec3 axis = new Vec3(pb.f_82479_ - pa.f_82479_, 0, pb.f_82481_ - pa.f_82481_);
        axis = axis.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : axis.m_82541_();
        // (-z, 0, x) is horizontal and perpendicular to axis: the dot product x*(-z) + z*x is 0.
        // Multiplying by side picks the mirror.
        Vec3 perp = new Vec3(-axis.f_82481_, 0, axis.f_82479_).m_82490_(side);
        double dist = pa.m_82554_(pb);
        double ground = Math.min(a.m_20186_(), b.m_20186_());

        Vec3 pos;
        Vec3 look;
        // Offsets grow with the fighters' separation; for dist 4, WIDE sits 6 + 3.6 = 9.6 to the
        // side and 2.4 + 0.6 = 3.0 up, and ORBIT uses radius 7 + 2.4 = 9.4 turning 0.014 rad per
        // tick, about 80 degrees over 100 ticks.
        switch (shot) {
            case SHOULDER_A -> { pos = pa.m_82546_(axis.m_82490_(3.4)).m_82549_(perp.m_82490_(1.2)).m_82520_(0, 0.9, 0); look = pb; }
            case SHOULDER_B -> { pos = pb.m_82549_(axis.m_82490_(3.4)).m_82546_(perp.m_82490_(1.2)).m_82520_(0, 0.9, 0); look = pa; }
            case LOW_SIDE -> {
                pos = mid.m_82549_(perp.m_82490_(4.5 + dist * 0.6));
                pos = new Vec3(pos.f_82479_, ground + 0.35, pos.f_82481_);
                look = mid.m_82520_(0, 0.6, 0);
            }
            case ORBIT -> {
                double ang = orbitBase + shotAge * 0.014 * side;
                double r = 7.0 + dist * 0.6;
                pos = mid.m_82520_(Math.cos(ang) * r, 2.8, Math.sin(ang) * r);
                look = mid;
            }
            case HIGH -> { pos = mid.m_82520_(0, 10.0 + dist * 0.45, 0).m_82549_(perp.m_82490_(3.5)); look = mid; }
            case CLOSE -> {
                Entity f = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(focusId);
                // When the focus entity is gone, a new shot is picked and this tick holds the
                // current position while aiming at mid.
                if (f == null) { nextShot(a, b); pos = camPos; look = mid; break; }
                Vec3 chest = f.m_20182_().m_82520_(0, f.m_20206_() * 0.55, 0);
                Vec3 out = chest.m_82546_(mid);
                out = new Vec3(out.f_82479_, 0, out.f_82481_);
                // If the focus stands at mid, perp gives the direction to swing out along; the
                // result then rotates 0.01 rad per tick around the chest.
                out = out.m_82556_() < 1e-3 ? perp : out.m_82541_();
                double ang = shotAge * 0.01;
                Vec3 rot = new Vec3(out.f_82479_ * Math.cos(ang) - out.f_82481_ * Math.sin(ang), 0,
                        out.f_82479_ * Math.sin(ang) + out.f_82481_ * Math.cos(ang));
                pos = chest.m_82549_(rot.m_82490_(2.6)).m_82549_(perp.m_82490_(0.8)).m_82520_(0, 0.5, 0);
                look = chest;
            }
            default -> {   // WIDE — the settle-in master view between cuts
                pos = mid.m_82549_(perp.m_82490_(6.0 + dist * 0.9)).m_82520_(0, 2.4 + dist * 0.15, 0);
                look = mid;
            }
        }

        // Obstruction is resolved on the target before smoothing, so the eased path heads toward
        // an unblocked spot.
        pos = clear(mc, pos, look);
        // On a cut the position jumps; otherwise it closes 16% of the remaining gap per tick, so a
        // 10-block gap is about 0.3 blocks after 20 ticks (0.84^20 ≈ 0.03).
        double k = cut ? 1.0 : 0.16;
        cut = false;
        camPos = camPos.m_82549_(pos.m_82546_(camPos).m_82490_(k));

        Vec3 dir = look.m_82546_(camPos);
        double h = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        // yaw = atan2(-x, z) in degrees: a target straight along +z gives 0 and one along +x gives
        // -90. Pitch is clamped to ±89, and h is floored at 1e-3 so a vertical target still yields
        // a finite angle.
        double wantYaw = Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        double wantPitch = Mth.m_14008_(-Math.toDegrees(Math.atan2(dir.f_82480_, Math.max(1e-3, h))), -89, 89);
        // Angles turn 30% of the gap per tick; m_14175_ is applied to the yaw difference only.
        double turn = k >= 1.0 ? 1.0 : 0.30;
        camYaw += Mth.m_14175_(wantYaw - camYaw) * turn;
        camPitch += (wantPitch - camPitch) * turn;

        // The marker snaps only on cut ticks and interpolates otherwise.
        place(k >= 1.0);
    }

    /** Pick the next framing at random, weighted toward wide and shoulder shots, avoiding a repeat of the current one. */
    private static void nextShot(Entity a, Entity b) {
        // Eleven entries: 3 WIDE, 2 SHOULDER_A, 2 SHOULDER_B, 1 LOW_SIDE, 2 ORBIT and 1 HIGH;
        // CLOSE is absent, so only focus selects it.
        Shot[] pool = {Shot.WIDE, Shot.WIDE, Shot.WIDE, Shot.SHOULDER_A, Shot.SHOULDER_A,
                Shot.SHOULDER_B, Shot.SHOULDER_B, Shot.LOW_SIDE, Shot.ORBIT, Shot.ORBIT, Shot.HIGH};
        Shot next = shot;
        // Up to 8 draws try to avoid the current shot; from WIDE a repeat needs all 8 to hit one
        // of its 3 entries, while from CLOSE the first draw always differs.
        for (int i = 0; i < 8 && next == shot; i++) next = pool[RANDOM.nextInt(pool.length)];
        shot = next;
        shotAge = 0;
        // Shots last 70 to 129 ticks; there is a 1-in-3 chance of mirroring the side.
        shotLen = 70 + RANDOM.nextInt(60);
        cut = true;
        focusId = -1;
        if (RANDOM.nextInt(3) == 0) side = -side;
        Vec3 mid = a.m_20182_().m_82549_(b.m_20182_()).m_82490_(0.5);
        Vec3 rel = camPos.m_82546_(mid);
        // ORBIT places x with cos and z with sin of its angle, so measuring atan2(z, x) here
        // starts the orbit at the camera's current bearing around the pair.
        orbitBase = Math.atan2(rel.f_82481_, rel.f_82479_);
    }

    /** Raycast from the look target to the desired camera position; pull the camera in front of any block between. */
    private static Vec3 clear(Minecraft mc, Vec3 want, Vec3 lookAt) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return want;
        // The ray runs from the look target out to the wanted spot, so the first block hit is the
        // one nearest the fighters.
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(lookAt, want,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
        if (hit.m_6662_() == HitResult.Type.MISS) return want;
        Vec3 back = lookAt.m_82546_(hit.m_82450_());
        // The camera steps 0.4 back toward the look target from the hit point; if the hit is on
        // the target itself, the hit point is used as is.
        return back.m_82556_() < 1e-4 ? hit.m_82450_()
                : hit.m_82450_().m_82549_(back.m_82541_().m_82490_(0.4));
    }

    private static void place(boolean snap) {
        if (camera == null) return;
        double yr = Math.toRadians(camYaw);
        double pr = Math.toRadians(camPitch);
        // This matches the yaw formula in tick: yaw 0 and pitch 0 give forward (0, 0, 1).
        Vec3 forward = new Vec3(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        Vec3 desired = camPos.m_82549_(forward.m_82490_(THIRD_PERSON_DISTANCE));
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(camPos, desired,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camera));
            // A block between camPos and the offset spot puts the marker 0.25 short of the hit.
            if (hit.m_6662_() != HitResult.Type.MISS) desired = hit.m_82450_().m_82546_(forward.m_82490_(0.25));
        }
        // Syncing the old pose before moving interpolates from the last placement; syncing after a cut jumps instead.
        if (!snap) camera.m_146867_();
        camera.m_6034_(desired.f_82479_, desired.f_82480_, desired.f_82481_);
        camera.m_146922_((float) camYaw);
        camera.m_146926_((float) camPitch);
        if (snap) camera.m_146867_();
    }

    /**
     * Broadcast HUD: letterbox bars that ease in over the first 400 ms after
     * activation, a blinking live marker and the toggle key hint.
     */
    public static void renderOverlay(GuiGraphics g, Font font, int width, int height) {
        if (camera == null) return;
        long now = System.currentTimeMillis();
        // in ramps from 0 to 1 over 400 ms; at full the bars are 8.5% of the height, for example
        // 40 px at height 480 (rounded down).
        float in = Mth.m_14036_((now - startMs) / 400f, 0f, 1f);
        int bar = (int) (height * 0.085f * in);
        if (bar > 0) {
            g.m_280509_(0, 0, width, bar, 0xFF000000);
            g.m_280509_(0, height - bar, width, height, 0xFF000000);
        }
        int y = Math.max(4, bar + 4);
        // The marker changes colour every 600 ms.
        boolean dot = now / 600 % 2 == 0;
        g.m_280509_(8, y + 1, 14, y + 7, dot ? 0xFFFF2A2A : 0xFF7A1010);
        g.m_280614_(font, Component.m_237115_("evsatec.tournament.live"), 18, y, 0xFFFFFFFF, true);
        Component hint = Component.m_237110_("evsatec.tournament.cam_hint", KEY.m_90863_());
        // With bar 40 the hint sits at height - 42; with no bar it sits at height - 12.
        g.m_280614_(font, hint, width - font.m_92852_(hint) - 8,
                height - Math.max(12, bar - 2) + (bar > 12 ? -4 : 0), 0xB0FFFFFF, true);
    }

    // --- Camera takes over the presentation layer. ---------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
        // HIGH priority lets the cancel happen before normal-priority listeners handle the event.
        if (camera != null && HIDDEN.contains(event.getOverlay().id())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (camera != null) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (ShipControls.active()) return;
        if (camera == null) return;
        // Handheld sway — a slow sine keeps every shot from feeling like a screensaver.
        double t = System.currentTimeMillis() / 1000.0;
        // Adds up to 0.6 degrees of roll with a period of about 9 seconds (2π / 0.7); it uses the
        // wall clock, so it keeps moving during pauses.
        event.setRoll(event.getRoll() + (float) (Math.sin(t * 0.7) * 0.6));
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (camera != null) {
            // Cancelling alone would still swing the hand, so the swing is disabled as well.
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /**
     * On logout, restores the previous camera type if the camera was running
     * and clears the camera state, including the toggle.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        Minecraft mc = Minecraft.m_91087_();
        // Same restore rule as stop, but the view entity is not changed and focusId is left as is.
        if (camera != null && previousType != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(previousType);
        }
        camera = null;
        previousType = null;
        wanted = null;   // back to the config default for the next session
    }
}
