package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.buildings.ShipControls;

import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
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
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Shared scripted-camera director: one owner at a time. Owns the full camera state (position,
 * look angles, roll, fov multiplier) plus a decaying shake layer, so a scene only steers goals.
 *
 * <p>The camera is a {@link Marker} entity used as the camera entity in
 * {@link CameraType#THIRD_PERSON_BACK}. It is placed ahead of {@link #camPos} along the look
 * direction so the third-person pull-back puts the view at {@link #camPos}. While owned, local
 * movement input is zeroed and interaction keys are cancelled.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SceneCamera {

    /** Distance the third-person view pulls back from the camera entity. */
    private static final double THIRD_PERSON_DISTANCE = 4.0D;

    // State: null = inactive. Render-thread only.
    @Nullable private static Marker camera;
    /**
     * View type to put back on release; null while no scene holds the camera.
     */
    @Nullable private static CameraType previousType;
    /**
     * Claim key: every public call but start is a no-op unless its caller passes this exact
     * string.
     */
    @Nullable private static String owner;

    /**
     * Eye position the view should end up at. The marker itself sits THIRD_PERSON_DISTANCE ahead
     * of it.
     */
    private static Vec3 camPos = Vec3.f_82478_;
    private static double camYaw;
    private static double camPitch;
    private static float roll;
    private static float fov = 1f;

    // Decaying shake: extra roll + look-noise added on top of the authored angles.
    private static float shake;
    private static long shakeUntil;
    /**
     * Full length of the current shake. It is kept at 1 or more because the decay divides by it.
     */
    private static long shakeMs = 1L;

    private SceneCamera() {}

    /** Overlays that stay visible while the scene camera owns the view. */
    private static final Set<ResourceLocation> KEEP = Set.of(
            EvsaTec.id("impact_frame"), EvsaTec.id("ui_fx"), EvsaTec.id("form_flare"), EvsaTec.id("final_blow"),
            EvsaTec.id("team_combo"), EvsaTec.id("buu_raid"), EvsaTec.id("style_fx"));

    /**
     * True if any other scripted-camera system is active. Claimants wait until it has ended
     * before taking the camera.
     */
    public static boolean othersActive() {
        // Every other scripted camera is checked so that two systems never steer the view at once.
        return CinematicCamera.active() || ComboCinemaClient.cameraActive()
                || EpicRevealClient.cameraActive() || FormRevealClient.cameraActive()
                || TournamentCamera.active();
    }

    /** True while this specific owner holds the rig. */
    public static boolean active(String who) {
        return camera != null && who.equals(owner);
    }

    /** True while any scene holds the rig. */
    public static boolean any() {
        return camera != null;
    }

    /**
     * Claim the scene. Returns true on success; false when already owned, when there is no
     * player or level, or when another scripted camera ({@link #othersActive()}) is active.
     */
    public static boolean start(String who) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // A second claim while one is running fails rather than taking over, so the first owner
        // keeps control until it calls stop.
        if (player == null || mc.f_91073_ == null || camera != null || othersActive()) return false;

        // The rig starts from the player's current view pose, so the scene opens with no jump.
        Camera main = mc.f_91063_.m_109153_();
        camPos = main.m_90583_();
        camYaw = main.m_90590_();
        camPitch = main.m_90589_();
        // Read before the switch to THIRD_PERSON_BACK below, otherwise stop would restore third
        // person.
        previousType = mc.f_91066_.m_92176_();
        roll = 0f;
        fov = 1f;
        owner = who;

        camera = new Marker(EntityType.f_147036_, mc.f_91073_);
        // The marker gets its pose before it becomes the camera entity, so the first frame has no
        // interpolation from a stale spot.
        place(true);

        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        // Ship controls keep their own camera entity.
        if (!ShipControls.active()) mc.m_91118_(camera);
        // Runs after the camera type and entity change, so the camera is set up for the new
        // subject.
        snapEyeHeight(mc, camera);
        stopInput(player);
        return true;
    }

    /** Release the scene. No-op when not owning. */
    public static void stop(String who) {
        if (camera == null || !who.equals(owner)) return;
        Minecraft mc = Minecraft.m_91087_();
        // The player is handed back the view only if our marker still has it; if something else
        // took it, that choice is left alone.
        boolean restore = mc.m_91288_() == camera && mc.f_91074_ != null;
        if (restore) mc.m_91118_(mc.f_91074_);
        // The old view type is restored only if the user has not switched away from third person
        // during the scene.
        if (previousType != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(previousType);
        }
        if (restore) snapEyeHeight(mc, mc.f_91074_);
        camera = null;
        previousType = null;
        owner = null;
        roll = 0f;
        fov = 1f;
        // Ends any running shake, so it does not carry into the next scene.
        shakeUntil = 0L;
    }

    /**
     * Steer toward look-at goals: geometry-clipped, eased, and applied to the camera entity.
     *
     * @param who            claimed owner (wrong/absent owner is a no-op)
     * @param wantPos        desired camera position this tick
     * @param wantLookAt     point the camera looks at this tick
     * @param lerp           per-tick pursuit of position and rotation (0-1); 1 or more snaps
     * @param rollDeg        roll in degrees this tick
     * @param fovMul         fov multiplier this tick applied to the configured fov
     */
    public static void update(String who, Vec3 wantPos, Vec3 wantLookAt, double lerp, float rollDeg, float fovMul) {
        Minecraft mc = Minecraft.m_91087_();
        if (!active(who) || mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Something else took the camera entity: give up the scene and restore the view type.
        if (mc.m_91288_() != camera) {
            if (previousType != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
                mc.f_91066_.m_92157_(previousType);
            }
            camera = null;
            previousType = null;
            owner = null;
            roll = 0f;
            fov = 1f;
            return;
        }
        stopInput(mc.f_91074_);

        // Keep the goal point out of walls, then ease toward it.
        Vec3 target = clear(mc, wantPos, wantLookAt);
        // Moves a fixed share of the remaining distance each tick: with lerp 0.2, a 10-block gap
        // closes by 2, then by 1.6.
        camPos = camPos.m_82549_(target.m_82546_(camPos).m_82490_(Mth.m_14008_(lerp, 0.0, 1.0)));

        // Yaw/pitch that point camPos at the look target, eased.
        Vec3 d = wantLookAt.m_82546_(camPos);
        double horiz = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        double ty = Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        // Looking at a point above gives negative pitch. The ±89 limit keeps the view short of
        // straight up or down.
        double tx = Mth.m_14008_(-Math.toDegrees(Math.atan2(d.f_82480_, Math.max(0.001, horiz))), -89.0, 89.0);
        // Rotation eases a bit faster than position, capped at a full step.
        double t = lerp >= 1.0 ? 1.0 : Math.min(1.0, lerp + 0.25);
        camYaw += Mth.m_14175_(ty - camYaw) * t;
        camPitch += (tx - camPitch) * t;

        roll = rollDeg;
        fov = fovMul;
        // Only a snapping update drops the interpolation from the previous position.
        place(lerp >= 1.0);
    }

    /**
     * Snap the camera straight to a position and look target: same geometry clip as
     * {@link #update}, but without easing.
     */
    public static void frame(String who, Vec3 pos, Vec3 lookAt, float rollDeg, float fovMul) {
        Minecraft mc = Minecraft.m_91087_();
        if (!active(who) || mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Unlike update, a lost camera entity is ignored here and the scene is not released.
        if (mc.m_91288_() != camera) return;
        stopInput(mc.f_91074_);
        camPos = clear(mc, pos, lookAt);
        Vec3 d = lookAt.m_82546_(camPos);
        double horiz = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // When the look point sits on the camera, no direction can be derived, so the previous
        // angles are kept.
        if (d.m_82556_() > 1.0e-6) {
            camYaw += Mth.m_14175_(Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)) - camYaw);
            camPitch = Mth.m_14008_(-Math.toDegrees(Math.atan2(d.f_82480_, Math.max(0.001, horiz))), -89.0, 89.0);
        }
        roll = rollDeg;
        fov = fovMul;
        place(true);
    }

    /** Scripted hit impact: decaying roll + look-noise added to the authored angles. */
    public static void shake(float intensity, int ticks) {
        long now = System.currentTimeMillis();
        // An equal or stronger shake replaces the running one and restarts its timer.
        if (now < shakeUntil && shake > intensity) return;
        shake = intensity; // a weaker shake never overrides a stronger one still running
        // Ticks count as 50 ms each: 10 ticks lasts 500 ms. Zero or negative ticks still give 1
        // ms.
        shakeMs = Math.max(1, ticks * 50L);
        shakeUntil = now + shakeMs;
    }

    /**
     * Clip the wanted position against blocks along the ray from the look point. On a hit the
     * camera is pulled back toward the look point by a small pad.
     */
    private static Vec3 clear(Minecraft mc, Vec3 want, Vec3 lookAt) {
        if (mc.f_91073_ == null) return want;
        // The ray runs from the look point out to the wanted spot, so on a hit the camera stays on
        // the look point's side of the wall.
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(lookAt, want, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, mc.f_91074_));
        if (hit.m_6662_() == HitResult.Type.MISS) return want;
        Vec3 back = lookAt.m_82546_(hit.m_82450_());
        // A hit within 0.01 of the look point leaves no usable direction, so the hit point is used
        // without the 0.4 pad.
        return back.m_82556_() < 1.0e-4 ? hit.m_82450_()
                : hit.m_82450_().m_82549_(back.m_82541_().m_82490_(0.4));
    }

    /** Write the rig's position (camPos + forward*dist, geometry-clipped) and rotation from current pose. */
    private static void place(boolean snap) {
        if (camera == null) return;
        double yaw = Math.toRadians(camYaw);
        double pitch = Math.toRadians(camPitch);
        // Unit look vector: yaw 0 and pitch 0 give (0, 0, 1); positive pitch points down.
        Vec3 forward = new Vec3(-Math.sin(yaw) * Math.cos(pitch),
                -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));

        // The third-person pull-back of the same distance brings the view back to camPos.
        Vec3 pos = camPos.m_82549_(forward.m_82490_(THIRD_PERSON_DISTANCE));
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(camPos, pos, ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, camera));
            // A wall between camPos and the marker puts the marker 0.25 short of the hit, on the
            // camPos side.
            if (hit.m_6662_() != HitResult.Type.MISS) pos = hit.m_82450_().m_82546_(forward.m_82490_(0.25));
        }
        // Without snap the old position is kept for interpolation; with snap it is reset to the new one.
        if (!snap) camera.m_146867_();
        camera.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        camera.m_146922_((float) camYaw);
        camera.m_146926_((float) camPitch);
        if (snap) camera.m_146867_();
    }

    /** Set up the main camera on the new subject and let its eased eye height settle. */
    private static void snapEyeHeight(Minecraft mc, Entity entity) {
        if (mc.f_91073_ == null) return;
        Camera cam = mc.f_91063_.m_109153_();
        CameraType type = mc.f_91066_.m_92176_();
        cam.m_90575_(mc.f_91073_, entity, !type.m_90612_(), type.m_90613_(), 1.0f);
        // Twelve camera ticks let the eased eye height settle, so the view does not drift on the
        // first frames.
        for (int i = 0; i < 12; i++) cam.m_90565_(); // converge the eased eye height
    }

    /** Zero the local player's movement input while the scene runs. */
    private static void stopInput(LocalPlayer player) {
        player.f_20900_ = 0.0f;
        player.f_20902_ = 0.0f;
        player.m_6862_(false);
    }

    /* ---------- camera event wiring ---------- */

    /** Shared roll + shake layer over whatever the current rig authored. */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Ship controls handle the camera themselves.
        if (ShipControls.active()) return;
        if (camera == null) return;
        float r = roll;
        long now = System.currentTimeMillis();
        // Decay falls off in a straight line to zero: shake 1, shakeMs 500 and 250 ms left gives
        // 0.5.
        if (now < shakeUntil) {
            // decaying noise from sines at unrelated frequencies
            double w = System.nanoTime() / 1.0e9;
            float decay = shake * ((float) (shakeUntil - now) / shakeMs);
            // Peak extra roll is 2 degrees times decay. Pitch and yaw below peak at 1.1 degrees.
            r += (float) Math.sin(w * 61.0) * 2.0f * decay;
            event.setPitch(event.getPitch() + (float) Math.sin(w * 47.0 + 1.1) * 1.1f * decay);
            event.setYaw(event.getYaw() + (float) Math.sin(w * 53.0 + 2.3) * 1.1f * decay);
        }
        // Roll is added to whatever roll the event already carries, so other roll sources stack.
        if (r != 0.0f) event.setRoll(event.getRoll() + r);
    }

    /** Apply the scene's fov multiplier to the configured fov. */
    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (ShipControls.active()) return;
        // An fov someone else set is left unscaled, and a multiplier of 1 changes nothing.
        if (camera == null || !event.usedConfiguredFov() || fov == 1f) return;
        event.setFOV(event.getFOV() * fov);
    }

    /** No nametag over the local player while the scene owns the view. */
    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (camera != null && event.getEntity() == Minecraft.m_91087_().f_91074_) {
            event.setResult(Event.Result.DENY);
        }
    }

    /** Block attack/use/pick keys while the scene owns the view. */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (camera != null) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /** Hide every overlay except those in {@link #KEEP}. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
        // HIGH priority cancels before normal-priority listeners see the overlay.
        if (camera != null && !KEEP.contains(event.getOverlay().id())) {
            event.setCanceled(true);
        }
    }

    /** Disconnecting mid-scene: release the camera. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // stop needs the matching owner, so the current one is passed to release it
        // unconditionally.
        if (owner != null) stop(owner);
    }
}
