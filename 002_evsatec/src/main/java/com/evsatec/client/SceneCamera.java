/*
 * Runs a client-side scripted camera session. A caller, identified by an owner string, starts a
 * session, which creates a Marker entity and normally makes it the view entity. The caller then
 * moves it each frame with update (smoothed) or frame (exact) and ends it with stop. The pose sits
 * in static fields that place copies onto the marker and that the viewport handlers read to add
 * roll, shake and FOV scaling. While a session exists, the event handlers pin the perspective and
 * block toggles, interactions, the hand, the player's name tag and overlays outside KEEP.
 */
package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.config.GalaxyConfig;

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
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "evsatec")
public final class SceneCamera {
  private static final double THIRD_PERSON_DISTANCE = 4.0D;
  /**
   * Overlay ids that stay visible during a session; onOverlayPre cancels every other overlay.
   */
  private static final Set<ResourceLocation> KEEP =
    Set.of(
      EvsaTec.id("impact_frame"),
      EvsaTec.id("ui_fx"),
      EvsaTec.id("form_flare"),
      EvsaTec.id("final_blow"),
      EvsaTec.id("team_combo"),
      EvsaTec.id("buu_raid"),
      EvsaTec.id("style_fx"),
      EvsaTec.id("combat_screen"),
      EvsaTec.id("clash_hud"),
      EvsaTec.id("rush_prompt"),
      EvsaTec.id("world_event_cine"),
      EvsaTec.id("alter_ego")
    );
  @Nullable
  private static Marker camera;
  @Nullable
  private static final String FORCE_KEY = "scene_camera";
  @Nullable
  private static String owner;
  /**
   * Smoothed camera pose: camPos is the eye point, and camYaw and camPitch are in degrees. Yaw is
   * never wrapped, so it can drift past ±180.
   */
  private static Vec3 camPos = Vec3.f_82478_;
  private static double camYaw;
  private static double camPitch;
  /**
   * Extra roll in degrees and a FOV multiplier that the viewport handlers apply; 0 and 1 mean no
   * change.
   */
  private static float roll;
  private static float fov = 1.0F;
  private static float shake;
  /**
   * Shake fades linearly from full strength at shakeUntil minus shakeMs to zero at shakeUntil,
   * both in wall-clock milliseconds.
   */
  private static long shakeUntil;
  private static long shakeMs = 1L;
  private static boolean firstPerson;
  @Nullable
  private static CameraType savedType;
  private static boolean pov;
  /**
   * When set, clear and place skip both raycasts, so the camera may pass through blocks.
   */
  public static boolean noClip;

  private SceneCamera() {
  }

  public static boolean othersActive() {
    return CinematicCamera.active() || ComboCinemaClient.cameraActive() || EpicRevealClient.cameraActive() || FormRevealClient.cameraActive() || TournamentCamera.active();
  }

  /**
   * Only the owner that started the session counts as active, so one caller cannot see or stop
   * another caller's session through this check.
   */
  public static boolean active(String who) {
    return camera != null && who.equals(owner);
  }

  public static boolean any() {
    return camera != null;
  }

  /**
   * Both startFirstPerson and startFixed request first person; only the pov flag differs, and
   * povActive reports just the first kind.
   */
  public static boolean startFirstPerson(String who) {
    boolean ok = begin(who, true);
    if (ok) {
      pov = true;
    }
    return ok;
  }

  /**
   * Gives the perspective that was in use before a first-person session, or the fallback when no
   * such session is running.
   */
  public static CameraType savedView(CameraType fallback) {
    return firstPerson && savedType != null ? savedType : fallback;
  }

  public static boolean povActive() {
    return camera != null && firstPerson && pov;
  }

  public static boolean firstPersonActive() {
    return camera != null && firstPerson;
  }

  public static boolean startFixed(String who) {
    boolean ok = begin(who, true);
    if (ok) {
      pov = false;
    }
    return ok;
  }

  public static boolean start(String who) {
    boolean ok = begin(who, wantsFirstPerson());
    if (ok) {
      pov = false;
    }
    return ok;
  }

  static boolean wantsFirstPerson() {
    // Any config value other than "never", in any letter case, enables first person.
    return !"never".equalsIgnoreCase(GalaxyConfig.client().sceneCameraFirstPerson);
  }

  private static boolean begin(String who, boolean fp) {
    Minecraft mc = Minecraft.m_91087_();
    LocalPlayer player = mc.f_91074_;
    // A session starts only if there is a player and a level, no scene camera exists yet and no
    // other camera system is active. Otherwise nothing changes and false is returned.
    if (player != null && mc.f_91073_ != null && camera == null && !othersActive()) {
      boolean ship = ShipControls.active();
      Camera main = mc.f_91063_.m_109153_();
      // The session starts from the current main-camera pose, so the first update eases away from
      // where the player was looking.
      camPos = main.m_90583_();
      camYaw = main.m_90590_();
      camPitch = main.m_90589_();
      roll = 0.0F;
      fov = 1.0F;
      owner = who;
      // With ship controls active, first person is refused and the view entity is not switched to
      // the marker.
      firstPerson = fp && !ship;
      camera = new Marker(EntityType.f_147036_, mc.f_91073_);
      place(true);
      if (firstPerson) {
        CameraType cur = mc.f_91066_.m_92176_();
        // The perspective is saved before it is forced to first person so releaseView can put it
        // back.
        savedType = CameraForce.active() ? CameraForce.original(cur) : cur;
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
      } else {
        CameraForce.begin(FORCE_KEY);
      }

      if (!ship) {
        mc.m_91118_(camera);
      }

      snapEyeHeight(mc, camera);
      stopInput(player);
      return true;
    } else {
      return false;
    }
  }

  /**
   * The view entity goes back to the player before releaseView restores the perspective, and the
   * camera is re-set-up only afterwards, so it is configured with the restored perspective.
   */
  public static void stop(String who) {
    if (camera != null && who.equals(owner)) {
      Minecraft mc = Minecraft.m_91087_();
      boolean restore = mc.m_91288_() == camera && mc.f_91074_ != null;
      if (restore) {
        mc.m_91118_(mc.f_91074_);
      }

      releaseView(mc);
      if (restore) {
        snapEyeHeight(mc, mc.f_91074_);
      }

      camera = null;
      owner = null;
      roll = 0.0F;
      fov = 1.0F;
      shakeUntil = 0L;
    }
  }

  public static void update(String who, Vec3 want, Vec3 look, double k, float rollDeg, float fovMul) {
    Minecraft mc = Minecraft.m_91087_();
    if (active(who) && mc.f_91074_ != null && mc.f_91073_ != null) {
      // If something else took over the view entity, the session is dropped without touching the
      // view entity.
      if (mc.m_91288_() != camera) {
        releaseView(mc);
        camera = null;
        owner = null;
        roll = 0.0F;
        fov = 1.0F;
      } else {
        stopInput(mc.f_91074_);
        Vec3 target = clear(mc, want, look);
        // Moves a fraction k of the way to the obstruction-corrected target. With camPos (0,0,0),
        // target (10,0,0) and k 0.5, the result is (5,0,0); k is clamped to 0..1.
        camPos = camPos.m_82549_(target.m_82546_(camPos).m_82490_(Mth.m_14008_(k, 0.0D, 1.0D)));
        Vec3 d = look.m_82546_(camPos);
        double h = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // Yaw is 0 when looking along +Z and -90 along +X. Pitch is positive when the look point
        // lies below, and is limited to ±89.
        double wantYaw = Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        double wantPitch = Mth.m_14008_(-Math.toDegrees(Math.atan2(d.f_82480_, Math.max(0.001D, h))), -89.0D, 89.0D);
        // Rotation turns faster than position, for example k 0.5 gives turn 0.75, and k of 1 or
        // more snaps both.
        double turn = k >= 1.0D ? 1.0D : Math.min(1.0D, k + 0.25D);
        // Wrapping the difference turns the short way. From 170 toward -170 the difference -340
        // becomes 20, so yaw moves to 190 when turn is 1.
        camYaw += Mth.m_14175_(wantYaw - camYaw) * turn;
        camPitch += (wantPitch - camPitch) * turn;
        roll = rollDeg;
        fov = fovMul;
        // Only a full step (k ≥ 1) snaps; smaller steps keep the previous pose so the motion
        // interpolates.
        place(k >= 1.0D);
      }
    } else {
      return;
    }
  }

  public static void frame(String who, Vec3 pos, Vec3 look, float rollDeg, float fovMul) {
    Minecraft mc = Minecraft.m_91087_();
    if (active(who) && mc.f_91074_ != null && mc.f_91073_ != null && mc.m_91288_() == camera) {
      stopInput(mc.f_91074_);
      // Re-forces first person every frame in case the perspective was changed elsewhere.
      if (firstPerson && mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
      }

      camPos = clear(mc, pos, look);
      Vec3 d = look.m_82546_(camPos);
      double h = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
      // Angles are kept when pos and look nearly coincide, since the direction would be undefined.
      if (d.m_82556_() > 1.0E-6D) {
        double wantYaw = Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        camYaw += Mth.m_14175_(wantYaw - camYaw);
        camPitch = Mth.m_14008_(-Math.toDegrees(Math.atan2(d.f_82480_, Math.max(0.001D, h))), -89.0D, 89.0D);
      }

      roll = rollDeg;
      fov = fovMul;
      place(true);
    } else {
      return;
    }
  }

  public static void shake(float strength, int ticks) {
    long now = System.currentTimeMillis();
    // A weaker shake is ignored while a stronger one runs; an equal or stronger one replaces it. A
    // tick is 50 ms, so 20 ticks gives 1000 ms, and zero or negative ticks still give 1 ms.
    if (now < shakeUntil && shake > strength) {
      return;
    }

    shake = strength;
    shakeMs = Math.max(1L, ticks * 50L);
    shakeUntil = now + shakeMs;
  }

  private static Vec3 clear(Minecraft mc, Vec3 want, Vec3 lookAt) {
    if (mc.f_91073_ != null && !noClip) {
      // Casts a ray from the look point out to the wanted position. On a hit the camera is pulled
      // back 0.4 blocks toward the look point, or left at the hit if it lies within 0.01 of that
      // point.
      BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(lookAt, want, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
      if (hit.m_6662_() == HitResult.Type.MISS) {
        return want;
      }
      else {
        Vec3 back = lookAt.m_82546_(hit.m_82450_());
        return back.m_82556_() < 1.0E-4D ? hit.m_82450_() : hit.m_82450_().m_82549_(back.m_82541_().m_82490_(0.4D));
      }
    } else {
      return want;
    }
  }

  private static void place(boolean snap) {
    if (camera == null) {
      return;
    }
    else {
      double yr = Math.toRadians(camYaw);
      double pr = Math.toRadians(camPitch);
      Vec3 forward = new Vec3(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
      // In third person the marker goes THIRD_PERSON_DISTANCE blocks ahead of camPos along the
      // view direction, so the view drawn behind it lands near camPos.
      Vec3 m = firstPerson ? camPos : camPos.m_82549_(forward.m_82490_(THIRD_PERSON_DISTANCE));
      Minecraft mc = Minecraft.m_91087_();
      if (mc.f_91073_ != null && !noClip && !firstPerson) {
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(camPos, m, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camera));
        if (hit.m_6662_() != HitResult.Type.MISS) {
          // A block between camPos and that point stops the marker 0.25 blocks short of the hit.
          m = hit.m_82450_().m_82546_(forward.m_82490_(0.25D));
        }
      }

      // Without a snap the previous pose is kept so the move interpolates; a snap makes old and new pose equal.
      if (!snap) {
        camera.m_146867_();
      }

      camera.m_6034_(m.f_82479_, m.f_82480_, m.f_82481_);
      camera.m_146922_((float)camYaw);
      camera.m_146926_((float)camPitch);
      if (snap) {
        camera.m_146867_();
      }
    }
  }

  private static void releaseView(Minecraft mc) {
    if (firstPerson) {
      // While CameraForce is active, leaving first person goes to third-person back instead of the
      // saved type, and only if the view is still first person.
      CameraType back = CameraForce.active() ? CameraType.THIRD_PERSON_BACK : savedType;
      if (back != null && mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON) {
        mc.f_91066_.m_92157_(back);
      }

      savedType = null;
      firstPerson = false;
      pov = false;
    } else {
      CameraForce.end(FORCE_KEY);
    }
  }

  @SubscribeEvent
  public static void onClientTickStart(TickEvent.ClientTickEvent event) {
    if (event.phase == TickEvent.Phase.START && camera != null) {
      Minecraft mc = Minecraft.m_91087_();
      if (mc.m_91288_() != camera) {
        return;
      }
      else {
        // Swallow perspective toggles while the scene camera is in control.
        while (mc.f_91066_.f_92103_.m_90859_()) {
        }

        // Also runs at render start, so a perspective changed between ticks is reset before
        // drawing.
        keepView(mc);
      }
    }
  }

  @SubscribeEvent
  public static void onRenderTick(TickEvent.RenderTickEvent event) {
    if (event.phase == TickEvent.Phase.START && camera != null) {
      keepView(Minecraft.m_91087_());
    }
  }

  private static void keepView(Minecraft mc) {
    if (mc.m_91288_() != camera) {
      return;
    }
    else {
      CameraType want = firstPerson ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK;
      if (mc.f_91066_.m_92176_() != want) {
        mc.f_91066_.m_92157_(want);
      }
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onRenderHand(RenderHandEvent event) {
    if (camera != null && firstPerson) {
      event.setCanceled(true);
    }
  }

  private static void snapEyeHeight(Minecraft mc, Entity entity) {
    if (mc.f_91073_ == null) {
      return;
    }
    else {
      Camera main = mc.f_91063_.m_109153_();
      CameraType type = mc.f_91066_.m_92176_();
      // Re-sets the main camera for the given entity using the current perspective's flags, then
      // steps it twelve times within one call.
      main.m_90575_(mc.f_91073_, entity, !type.m_90612_(), type.m_90613_(), 1.0F);
      for (int i = 0; i < 12; ++i) {
        main.m_90565_();
      }
    }
  }

  private static void stopInput(LocalPlayer player) {
    // Zeroes the movement inputs and the jump flag so the player stands still under the camera.
    player.f_20900_ = 0.0F;
    player.f_20902_ = 0.0F;
    player.m_6862_(false);
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
    if (ShipControls.active()) {
      return;
    }

    if (camera == null) {
      return;
    }

    if (Minecraft.m_91087_().m_91288_() == camera) {
      float pt = (float)event.getPartialTick();
      float by = camera.m_5675_(pt);
      float bp = camera.m_5686_(pt);
      // The event angles are replaced by the marker's interpolated angles only when they differ by
      // more than 12 degrees. For example, event yaw 30 against marker 10 differs by 20 and is
      // replaced.
      if (Math.abs(Mth.m_14177_(event.getYaw() - by)) > 12.0F || Math.abs(event.getPitch() - bp) > 12.0F) {
        event.setYaw(by);
        event.setPitch(bp);
      }
    }

    float r = roll;
    long now = System.currentTimeMillis();
    if (now < shakeUntil) {
      double t = System.nanoTime() / 1.0E9D;
      // Shake amplitude scales with the fraction of time left: strength 1 halfway through gives k
      // 0.5, about ±1 degree of roll and ±0.55 of pitch and yaw.
      float k = shake * ((float)(shakeUntil - now) / shakeMs);
      r += (float)Math.sin(t * 61.0D) * 2.0F * k;
      event.setPitch(event.getPitch() + (float)Math.sin(t * 47.0D + 1.1D) * 1.1F * k);
      event.setYaw(event.getYaw() + (float)Math.sin(t * 53.0D + 2.3D) * 1.1F * k);
    }

    if (r != 0.0F) {
      event.setRoll(event.getRoll() + r);
    }
  }

  @SubscribeEvent
  public static void onComputeFov(ViewportEvent.ComputeFov event) {
    if (ShipControls.active()) {
      return;
    }

    // Scales only FOVs derived from the configured setting, so other FOV computations are left
    // alone.
    if (camera != null && event.usedConfiguredFov() && fov != 1.0F) {
      event.setFOV(event.getFOV() * fov);
    }
  }

  @SubscribeEvent
  public static void onNameTag(RenderNameTagEvent event) {
    if (camera != null && event.getEntity() == Minecraft.m_91087_().f_91074_) {
      // Denies the local player's name tag, which would otherwise be in view while the camera is
      // detached.
      event.setResult(Event.Result.DENY);
    }
  }

  @SubscribeEvent
  public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
    if (camera != null) {
      event.setCanceled(true);
      event.setSwingHand(false);
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
    if (camera == null) {
      return;
    }

    if (!KEEP.contains(event.getOverlay().id())) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
    // stop clears the session; the first-person fields are reset even when there is no owner.
    if (owner != null) {
      stop(owner);
    }

    firstPerson = false;
    savedType = null;
    pov = false;
  }
}
