/*
 * Runs a scripted client-side fight camera: a Marker entity becomes the view entity and is moved
 * each client tick to frame the local player (the attacker) and a victim entity looked up by id.
 * Fight events from CinematicClient (beats, finisher stages, master stages, ki link, finale and
 * end) choose a Shot through setShot, which records the fighters' facing frame and any fixed
 * anchor. onClientTick then asks target() for a camera point and a look-at point, pulls the camera
 * point out of blocks, eases pos, yaw, pitch and fov toward them and places the marker.
 * onCameraAngles adds roll, handheld sway and a decaying shake to the rendered angles. When the
 * config turns the cinematic camera off, start only switches to third person (simple mode), and
 * stop restores the earlier view.
 */
package com.evsatec.client;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.config.GalaxyConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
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
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Registers the static handlers below on the Forge event bus on the client side only, so the tick,
 * angle, name-tag, input and logout handlers run without any instance.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class CinematicCamera {
    private CinematicCamera() {}

    /**
     * place puts the marker this far ahead of pos along the view direction, so that the
     * third-person-back view, which backs off behind its entity, renders from about pos.
     */
    private static final double THIRD_PERSON_DISTANCE = 4.0;

    /**
     * Non-null exactly while the full cinematic camera runs; most entry points return early when
     * it is null.
     */
    @Nullable
    private static Marker camera;
    /**
     * View mode from before the cinematic; stop restores it only if the view is still
     * third-person-back.
     */
    @Nullable
    private static CameraType previousType;
    /**
     * True only when start fell back to a plain third-person switch; stop clears it.
     */
    private static boolean simple;

    /**
     * Each value is one framing computed in target(); the F_ values come from onStage and the M_
     * values from onMasterStage and onKiLink.
     */
    enum Shot {
        INTRO,
        OVER_SHOULDER,
        LOW_ANGLE,
        REVERSE,
        CLOSE_SIDE,
        WIDE,
        TOP_DOWN,
        LOW_FRONT,
        ORBIT,
        SIDE_LOW,
        TOP_BACK,
        OVER_SHOULDER_FAR,
        TRACK_SIDE,
        FINALE,
        FOLLOW,
        RUSH_CLOSE,
        ORBIT_FAST,
        LOW_TILT,
        GROUND_SIDE,
        TRACK_LOW,
        PINBALL,
        EXTREME_CLOSE,
        FACE_CLOSE,
        STILL,
        AXIS_HIGH,
        SPIN_AROUND,
        UNDER,
        F_METEOR_RISE,
        F_METEOR_TOP,
        F_METEOR_FALL,
        F_CRATER,
        F_WOLF_LOW,
        F_WOLF_RUSH,
        F_WOLF_FANG,
        F_STAR_ORBIT,
        F_STAR_GROUND,
        F_PB_PROFILE,
        F_PB_DOLLY,
        F_PB_WHIP,
        F_MIRAGE_ORBIT,
        F_MIRAGE_FRONT,
        F_DRAGON_HERO,
        F_DRAGON_TRACK,
        F_DRAGON_PILLAR,
        M_FACE,
        M_WIDE
    }

    public static boolean active() {
        return camera != null;
    }

    /**
     * Resolved through the client level on every call, so a victim that is gone makes victimCenter
     * fall back to a point ahead of the attacker; -1 when none.
     */
    private static int victimId = -1;
    private static Shot shot = Shot.INTRO;
    /**
     * Ticks since the last setShot; the dolly, orbit and ease formulas in target() run on it.
     */
    private static int shotAge;
    private static boolean cut; // snap to target on the next update (shot just changed)
    /**
     * Countdown after a fight ends with follow; 0 means not following, and reaching 0 in
     * onClientTick stops the camera.
     */
    private static int followTicks;

    /**
     * Eased point the view should render from; the marker itself sits THIRD_PERSON_DISTANCE ahead
     * of it.
     */
    private static Vec3 pos = Vec3.f_82478_;
    private static double yaw;
    private static double pitch;
    /**
     * Set by target() on every tick, so only the shots that assign it roll.
     */
    private static float roll;
    private static float shakeStrength;
    private static int shakeTicks;
    /**
     * Full length of the current shake; onCameraAngles divides the remaining ticks by it to fade
     * the shake linearly.
     */
    private static int shakeTotal;
    /**
     * Starting angle in radians for the orbit shots, captured in setShot from where the camera
     * already is so the orbit starts without a jump.
     */
    private static double orbitBase;

    @Nullable
    private static CinematicClient.Routine routine;
    private static int routineSession = -1;

    // Fighter frame captured at the last shot change, plus a fixed anchor for static shots.
    private static Vec3 fd = new Vec3(0, 0, 1);
    /**
     * Unlike the frame built inside target(), fd and fs stay frozen for the whole shot, so
     * finisher framings don't swing when the fighters swap sides.
     */
    private static Vec3 fs = new Vec3(1, 0, 0);
    private static Vec3 fixed = Vec3.f_82478_;
    /**
     * Either 1 or -1; it multiplies PINBALL's sideways offset so each intercept frames from the
     * other side.
     */
    private static int pinballSide = 1;

    // Eased FOV factor; prevFov/fov are interpolated by partial tick.
    private static double fov = 1.0;
    /**
     * Value before the latest tick's ease step; fovFactor blends prevFov and fov by partial tick.
     */
    private static double prevFov = 1.0;

    /**
     * Begins or restarts the camera on the given victim entity id; needs both the client level and
     * the player.
     */
    static void start(int victim) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        victimId = victim;
        followTicks = 0;
        if (camera != null) {
            setShot(Shot.INTRO); // already running: restart from the intro shot
            return;
        }
        // Simple mode already switched the view; only the victim id and follow counter are
        // refreshed.
        if (simple) return; // simple camera already active
        stopInput(mc.f_91074_);
        // With the cinematic camera off, the view switches to third person only if it is currently
        // first person; otherwise nothing changes and simple stays false.
        if (!GalaxyConfig.client().cinematicCamera) {
            if (mc.f_91066_.m_92176_().m_90612_()) {
                previousType = mc.f_91066_.m_92176_();
                mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
                simple = true;
            }
            return;
        }
        // Seeds pos, yaw and pitch from the current render camera so the first eased moves start
        // from what the player was seeing.
        Camera cam = mc.f_91063_.m_109153_();
        pos = cam.m_90583_();
        yaw = cam.m_90590_();
        pitch = cam.m_90589_();
        roll = 0;
        fov = prevFov = 1.0;
        camera = new Marker(EntityType.f_147036_, mc.f_91073_);
        // Positions the marker before it becomes the view entity, snapping so it has no stale
        // previous pose.
        place(true);
        previousType = mc.f_91066_.m_92176_();
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        // With ship controls active the marker isn't made the view entity, so the next
        // onClientTick sees another view entity and ends the camera.
        if (!ShipControls.active()) mc.m_91118_(camera);
        snapEyeHeight(mc, camera);
        setShot(Shot.INTRO);
    }

    // Sets up the main camera for the entity and ticks it repeatedly so its
    // eye height settles at once instead of easing in.
    private static void snapEyeHeight(Minecraft mc, Entity entity) {
        if (mc.f_91073_ == null) return;
        Camera cam = mc.f_91063_.m_109153_();
        CameraType type = mc.f_91066_.m_92176_();
        // Sets the camera up with the view type's own flags, detached whenever the view isn't
        // first person, so it matches what the renderer will do.
        cam.m_90575_(mc.f_91073_, entity, !type.m_90612_(), type.m_90613_(), 1.0f);
        for (int i = 0; i < 12; i++) cam.m_90565_();
    }

    /**
     * Zeroes the player's movement inputs; run at start and on every camera tick so the fighter
     * stays still while the view is away from them.
     */
    private static void stopInput(LocalPlayer player) {
        player.f_20900_ = 0.0f;
        player.f_20902_ = 0.0f;
        player.m_6862_(false);
    }

    /**
     * Stored even with no camera running; onFinale and onStage read routine to decide who frames
     * the end.
     */
    static void setRoutine(int session, @Nullable CinematicClient.Routine newRoutine) {
        routineSession = session;
        routine = newRoutine;
    }

    static void onBeat(CinematicClient.BeatId beat) {
        if (camera == null) return;
        if (beat == CinematicClient.BeatId.INTERCEPT) {
            // Flipped before setShot so the new PINBALL shot already uses the new side.
            pinballSide = -pinballSide; // alternate the side on every intercept
        }
        // A switch expression with no default must cover every BeatId, so a new beat needs a case
        // here; several beats share a shot, and a repeated shot still restarts because setShot
        // resets shotAge and cut.
        setShot(switch (beat) {
            case DASH_PUNCH -> Shot.OVER_SHOULDER;
            case UPPERCUT -> Shot.LOW_ANGLE;
            case BEHIND_PALM -> Shot.REVERSE;
            case FLURRY -> Shot.CLOSE_SIDE;
            case SIDE_KICK -> Shot.WIDE;
            case AXE_HANDLE -> Shot.TOP_DOWN;
            case KNEE -> Shot.LOW_FRONT;
            case AFTERIMAGE_STRIKE -> Shot.ORBIT;
            case SPIN_KICK -> Shot.SIDE_LOW;
            case ELBOW -> Shot.TOP_BACK;
            case DOUBLE_PALM -> Shot.OVER_SHOULDER_FAR;
            case CHASE_DASH -> Shot.TRACK_SIDE;
            case JAB_RUSH, WOLF_PALM -> Shot.RUSH_CLOSE;
            case SKY_KNEE -> Shot.LOW_ANGLE;
            case HAMMER_SPIN -> Shot.TOP_DOWN;
            case CROSS_HOOK -> Shot.ORBIT_FAST;
            case LAUNCH_KICK, WOLF_RISE -> Shot.LOW_TILT;
            case WOLF_CLAW -> Shot.TRACK_LOW;
            case WOLF_DOUBLE -> Shot.LOW_FRONT;
            case WOLF_SWEEP -> Shot.GROUND_SIDE;
            case INTERCEPT -> Shot.PINBALL;
            case SPIRAL_KICK -> Shot.SIDE_LOW;
            case GUT_PUNCH -> Shot.EXTREME_CLOSE;
            case HEADBUTT -> Shot.FACE_CLOSE;
            case ELBOW_SMASH -> Shot.CLOSE_SIDE;
            case VANISH_STRIKE -> Shot.STILL;
            case PINCER -> Shot.AXIS_HIGH;
            case SHOULDER_CHARGE -> Shot.TRACK_SIDE;
            case SPIN_BACKFIST -> Shot.SPIN_AROUND;
            case RISING_DRAGON -> Shot.UNDER;
            case AXE_KICK -> Shot.TOP_BACK;
        });
    }

    // the classic line owns the last punches
    static void onFinale() {
        // With a finisher routine recorded, its stage shots frame the end instead of FINALE.
        if (camera != null && (routine == null || routine == CinematicClient.Routine.CLASSIC)) {
            setShot(Shot.FINALE);
        }
    }

    // Finisher routines pick their shot by stage; the impact stages add a shake.
    static void onStage(@Nullable CinematicClient.Routine stageRoutine, int stage, int ticks) {
        // Stage shots belong to finisher routines only; the classic routine is framed by beats and
        // onFinale.
        if (stageRoutine == null || stageRoutine == CinematicClient.Routine.CLASSIC) return;
        // Recorded before the camera check so a later onFinale defers to this routine even without
        // a camera.
        routine = stageRoutine;
        if (camera == null) return;
        // Stages map to shots per routine; e.g. METEOR stage 3 or higher gives F_CRATER, and
        // SKY_PINBALL stages 0 and 1 both give F_STAR_ORBIT.
        Shot next = switch (stageRoutine) {
            case METEOR -> stage == 0 ? Shot.F_METEOR_RISE
                    : stage == 1 ? Shot.F_METEOR_TOP
                    : stage == 2 ? Shot.F_METEOR_FALL : Shot.F_CRATER;
            case WOLF_FANG -> stage == 0 ? Shot.F_WOLF_LOW
                    : stage == 1 ? Shot.F_WOLF_RUSH : Shot.F_WOLF_FANG;
            case SKY_PINBALL -> stage <= 1 ? Shot.F_STAR_ORBIT
                    : stage == 2 ? Shot.F_STAR_GROUND : Shot.F_CRATER;
            case POINT_BLANK -> stage == 0 ? Shot.F_PB_PROFILE
                    : stage == 1 ? Shot.F_PB_DOLLY : Shot.F_PB_WHIP;
            case MIRAGE -> stage <= 1 ? Shot.F_MIRAGE_ORBIT : Shot.F_MIRAGE_FRONT;
            case DRAGON -> stage == 0 ? Shot.F_DRAGON_HERO
                    : stage == 1 ? Shot.F_DRAGON_TRACK : Shot.F_DRAGON_PILLAR;
            default -> Shot.FINALE;
        };
        // Shakes fire even when the shot doesn't change, and shake() ignores them if a stronger
        // one is still running.
        if (next == Shot.F_CRATER) {
            shake(1.6f, 16);
        } else if (next == Shot.F_DRAGON_PILLAR) {
            shake(1.2f, 12);
        }
        if (next == shot) return; // same shot, no re-punch: smoothing carries
        setShot(next);
    }

    /**
     * Only stages 10 and 11 move the camera; every other stage is ignored.
     */
    static void onMasterStage(int stage) {
        if (camera == null) return;
        if (stage == 10) {
            setShot(Shot.M_FACE);
        } else if (stage == 11) {
            setShot(Shot.M_WIDE);
            shake(1.4f, 12);
        }
    }

    // Ki link: side profile while linking, a shaking wide shot when it fires.
    static void onKiLink(boolean fire) {
        if (camera == null) return;
        if (fire) {
            setShot(Shot.M_WIDE);
            shake(1.6f, 14);
        } else {
            setShot(Shot.F_PB_PROFILE);
        }
    }

    // With follow the camera stays a little longer after the fight; otherwise it stops.
    static void onEnd(boolean follow) {
        // In simple mode camera is null, so the end always stops there regardless of follow.
        if (camera == null || !follow) {
            stop();
            return;
        }
        // Some finisher shots are the framing to end on and are kept.
        if (!keepsOnEnd(shot)) setShot(Shot.FOLLOW);
        // onClientTick counts this down and stops the camera after 50 ticks.
        followTicks = 50;
    }

    private static boolean keepsOnEnd(Shot s) {
        return s == Shot.F_CRATER || s == Shot.F_PB_WHIP || s == Shot.F_DRAGON_PILLAR;
    }

    // Also works without the cinematic camera while a cinematic is running.
    public static void shake(float strength, int ticks) {
        if (camera == null && !CinematicClient.inCinematic()) return;
        // E.g. while a 1.6 shake runs, a 1.2 request is dropped until shakeTicks hits 0; an equal
        // or stronger one restarts the full length.
        if (shakeTicks > 0 && shakeStrength > strength) return; // a weaker shake doesn't override a stronger one
        shakeStrength = strength;
        shakeTotal = ticks;
        shakeTicks = ticks;
    }

    // Already eased in {@link #onClientTick}; interpolated here by partial tick.
    static double fovFactor(float partialTick) {
        // Returns 1 whenever no camera runs; e.g. prevFov 1.0, fov 1.06 and partial tick 0.5 give
        // 1.03.
        return camera == null ? 1.0 : Mth.m_14139_(Mth.m_14036_(partialTick, 0.0f, 1.0f), prevFov, fov);
    }

    /**
     * Target factor per shot that onClientTick eases fov toward; 1.0 is the neutral value.
     */
    private static double wantedFov() {
        return switch (shot) {
            case F_PB_PROFILE, EXTREME_CLOSE -> 0.94;
            case F_PB_DOLLY -> 0.90;
            case F_WOLF_FANG -> 0.70;
            case M_FACE -> 0.80;
            case M_WIDE -> 1.16;
            case F_CRATER, F_STAR_ORBIT -> 1.12; // breathe out with the big impacts
            case F_MIRAGE_ORBIT, ORBIT_FAST -> 1.06;
            default -> 1.0;
        };
    }

    // Handheld sway strength per shot; 0 keeps the camera steady.
    private static float handheld() {
        return switch (shot) {
            case F_PB_DOLLY -> 0.25f;
            case M_FACE -> 0.20f;
            case F_WOLF_LOW -> 0.50f;
            case F_WOLF_RUSH -> 0.90f;
            case RUSH_CLOSE, TRACK_LOW -> 0.35f;
            default -> 0.0f;
        };
    }

    private static void setShot(Shot next) {
        // A cut makes the next onClientTick jump position and angles straight to the new target,
        // and the tracking shots listed glide over instead.
        cut = switch (next) {
            // tracking shots ease in instead of cutting
            case INTRO, FOLLOW, TRACK_SIDE, PINBALL -> false;
            default -> true;
        };
        Vec3 a = attackerChest();
        Vec3 v = victimCenter();
        // Horizontal attacker-to-victim direction; when the fighters are within 0.01 blocks
        // horizontally the player's flat look direction replaces it so normalising never divides
        // by zero.
        Vec3 f = new Vec3(v.f_82479_ - a.f_82479_, 0, v.f_82481_ - a.f_82481_);
        f = f.m_82556_() < 1.0E-4 ? lookFlat() : f.m_82541_();
        fd = f;
        fs = new Vec3(-f.f_82481_, 0, f.f_82479_); // sideways axis of the fighters' frame
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 mid = a.m_82549_(v).m_82490_(0.5);
        switch (next) {
            // atan2(z, x) pairs with the cos for x and sin for z used in target(), so the orbit
            // begins at the camera's current bearing around its centre.
            case F_STAR_ORBIT, F_MIRAGE_ORBIT -> orbitBase = Math.atan2(pos.f_82481_ - v.f_82481_, pos.f_82479_ - v.f_82479_);
            case ORBIT, ORBIT_FAST, SPIN_AROUND -> orbitBase = Math.atan2(pos.f_82481_ - mid.f_82481_, pos.f_82479_ - mid.f_82479_);
            // Starts the hero orbit 135 degrees around from the attacker-to-victim direction.
            case F_DRAGON_HERO -> orbitBase = Math.atan2(f.f_82481_, f.f_82479_) + 3.0 * Math.PI / 4.0;
            // Anchor 4.6 blocks to the fighters' side, 1.1 up and 1.4 past the victim, fixed for
            // the shot while the look still follows the victim.
            case STILL -> fixed = v.m_82549_(fs.m_82490_(4.6)).m_82549_(up.m_82490_(1.1)).m_82549_(f.m_82490_(1.4));
            case F_METEOR_RISE -> fixed = v.m_82549_(fs.m_82490_(2.2)).m_82549_(up.m_82490_(-1.4)).m_82546_(f.m_82490_(0.9));
            // Ground point up to 18 blocks below the victim, used later as the base for these two
            // shots.
            case F_STAR_GROUND, F_DRAGON_PILLAR -> fixed = groundUnder(v, 18.0);
            default -> {
            }
        }
        shot = next;
        // Resetting the age restarts every time-driven dolly or orbit in target().
        shotAge = 0;
    }

    static void stop() {
        Minecraft mc = Minecraft.m_91087_();
        // The view goes back to the player only if the marker is still the view entity and a
        // player exists.
        boolean steal = camera != null && mc.m_91288_() == camera && mc.f_91074_ != null;
        if (steal) mc.m_91118_(mc.f_91074_);
        // If the view type was changed during the cinematic, that choice is kept and the saved one
        // dropped.
        if (previousType != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(previousType);
        }
        // Runs after the view type is restored so the player's eye height settles for the restored
        // view without easing.
        if (steal) snapEyeHeight(mc, mc.f_91074_);
        // routine and routineSession stay as they are; only logging out clears them.
        camera = null;
        previousType = null;
        simple = false;
        followTicks = 0;
        victimId = -1;
        shakeTicks = 0;
        roll = 0;
        fov = prevFov = 1.0;
    }

    // Fighter positions the shots are framed from.

    @Nullable
    private static Entity victim() {
        Minecraft mc = Minecraft.m_91087_();
        // Null when no level is loaded or no entity has victimId, which callers treat as no
        // victim.
        return mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(victimId);
    }

    private static Vec3 attackerChest() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // One block above the player's feet; falls back to pos when there is no player.
        return p == null ? pos : p.m_20182_().m_82520_(0, 1.0, 0);
    }

    private static Vec3 attackerEye() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Same as attackerChest but at the player's eye height; M_FACE frames the face from it.
        return p == null ? pos : p.m_20182_().m_82520_(0, p.m_20192_(), 0);
    }

    /**
     * Victim's feet plus 55% of its height, e.g. 0.99 above the feet for a 1.8-tall entity;
     * without a victim, 2 blocks ahead of the attacker's chest.
     */
    private static Vec3 victimCenter() {
        Entity ent = victim();
        if (ent == null) return attackerChest().m_82549_(lookFlat().m_82490_(2.0));
        return ent.m_20182_().m_82520_(0, ent.m_20206_() * 0.55, 0);
    }

    private static Vec3 center() {
        return attackerChest().m_82549_(victimCenter()).m_82490_(0.5);
    }

    /**
     * Horizontal part of the player's look, normalised; looking straight up or down, or having no
     * player, gives +Z.
     */
    private static Vec3 lookFlat() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        Vec3 look = p == null ? new Vec3(0, 0, 1) : p.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        return flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
    }

    /**
     * Casts straight down up to the given distance against collision shapes and any fluid; a miss,
     * or no level, yields a point 3 blocks below the start.
     */
    private static Vec3 groundUnder(Vec3 from, double down) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return from.m_82492_(0, 3, 0);
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(
                from, from.m_82492_(0, down, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, camera != null ? camera : mc.f_91074_));
        return hit.m_6662_() == HitResult.Type.MISS ? from.m_82492_(0, 3, 0) : hit.m_82450_();
    }

    // Returns {camera position, look-at point} for the current shot.
    private static Vec3[] target() {
        Vec3 a = attackerChest();
        Vec3 v = victimCenter();
        Vec3 mid = a.m_82549_(v).m_82490_(0.5);
        Vec3 f = new Vec3(v.f_82479_ - a.f_82479_, 0, v.f_82481_ - a.f_82481_);
        f = f.m_82556_() < 1.0E-4 ? lookFlat() : f.m_82541_(); // attacker -> victim
        Vec3 s = new Vec3(-f.f_82481_, 0, f.f_82479_); // the fighters right
        Vec3 up = new Vec3(0, 1, 0);
        double age = shotAge;
        // Reset first so roll from the previous shot never carries over.
        roll = 0;
        return switch (shot) {
            // Starts 5.5 blocks to the side and closes 0.05 blocks per tick until age 30, then
            // holds at 4.0.
            case INTRO -> new Vec3[]{
                    mid.m_82549_(s.m_82490_(5.5 - 0.05 * Math.min(age, 30)))
                            .m_82549_(up.m_82490_(1.8)).m_82546_(f.m_82490_(0.5)),
                    mid};
            // Frames along the victim's own motion since the last tick, so the camera trails a
            // flying victim; a still victim keeps the fighters' direction.
            case FOLLOW -> {
                Entity ent = victim();
                Vec3 vf = f;
                if (ent != null) {
                    Vec3 mv = new Vec3(ent.m_20185_() - ent.f_19854_, 0,
                            ent.m_20189_() - ent.f_19856_);
                    if (mv.m_82556_() > 1.0E-4) vf = mv.m_82541_();
                }
                Vec3 vs = new Vec3(-vf.f_82481_, 0, vf.f_82479_);
                yield new Vec3[]{
                        v.m_82549_(vs.m_82490_(5.0)).m_82549_(up.m_82490_(1.5))
                                .m_82546_(vf.m_82490_(2.0)),
                        v};
            }
            case TRACK_SIDE -> new Vec3[]{
                    v.m_82549_(s.m_82490_(4.0)).m_82549_(up.m_82490_(0.8)), v};
            case OVER_SHOULDER -> new Vec3[]{
                    a.m_82546_(f.m_82490_(2.2)).m_82549_(s.m_82490_(0.9)).m_82549_(up.m_82490_(0.5)), v};
            case LOW_ANGLE -> new Vec3[]{
                    v.m_82549_(s.m_82490_(3.0)).m_82546_(f.m_82490_(0.6)).m_82549_(up.m_82490_(-1.1)),
                    v.m_82549_(up.m_82490_(0.6))};
            case REVERSE -> new Vec3[]{
                    a.m_82546_(f.m_82490_(2.2)).m_82546_(s.m_82490_(0.9)).m_82549_(up.m_82490_(0.6)), v};
            // Closes in 0.02 blocks per tick, e.g. 2.4 at age 0 and 2.0 at age 20, with a 7 degree
            // roll.
            case CLOSE_SIDE -> {
                roll = 7.0f;
                yield new Vec3[]{
                        mid.m_82549_(s.m_82490_(2.4 - 0.02 * age)).m_82549_(up.m_82490_(0.2)), mid};
            }
            case WIDE -> new Vec3[]{
                    mid.m_82546_(s.m_82490_(5.0)).m_82549_(up.m_82490_(1.4)), mid};
            case TOP_DOWN -> new Vec3[]{
                    mid.m_82549_(up.m_82490_(5.0)).m_82549_(s.m_82490_(1.2)).m_82546_(f.m_82490_(0.8)), v};
            case LOW_FRONT -> new Vec3[]{
                    v.m_82549_(f.m_82490_(2.5)).m_82549_(up.m_82490_(-0.9)).m_82549_(s.m_82490_(0.8)), mid};
            // Turns 0.20 radians per tick, one full circle in about 31 ticks, at radius 4.2 around
            // the midpoint.
            case ORBIT -> {
                double ang = orbitBase + age * 0.20;
                yield new Vec3[]{
                        mid.m_82520_(Math.cos(ang) * 4.2, 1.2, Math.sin(ang) * 4.2), mid};
            }
            // 0.42 radians per tick, a full circle in about 15 ticks, at the tighter radius 3.6.
            case ORBIT_FAST -> {
                double ang = orbitBase + age * 0.42;
                yield new Vec3[]{
                        mid.m_82520_(Math.cos(ang) * 3.6, 1.0, Math.sin(ang) * 3.6), mid};
            }
            case SIDE_LOW -> {
                roll = -5.0f;
                yield new Vec3[]{
                        mid.m_82549_(s.m_82490_(4.0)).m_82549_(up.m_82490_(0.3)).m_82546_(f.m_82490_(1.0)), mid};
            }
            case TOP_BACK -> new Vec3[]{
                    mid.m_82549_(up.m_82490_(4.0)).m_82546_(s.m_82490_(1.5)), v};
            // Steps pi/8 per tick for 8 ticks, half a turn, then holds still on the far side.
            case SPIN_AROUND -> {
                double ang = orbitBase + Math.min(age, 8.0) * (Math.PI / 8.0);
                yield new Vec3[]{
                        mid.m_82520_(Math.cos(ang) * 3.2, 0.6, Math.sin(ang) * 3.2), mid};
            }
            case UNDER -> new Vec3[]{
                    v.m_82549_(up.m_82490_(-2.7)).m_82549_(s.m_82490_(1.0)).m_82546_(f.m_82490_(0.5)),
                    v.m_82549_(up.m_82490_(1.6))};
            case OVER_SHOULDER_FAR -> new Vec3[]{
                    a.m_82546_(f.m_82490_(3.0)).m_82546_(s.m_82490_(0.6)).m_82549_(up.m_82490_(0.8)), v};
            case TRACK_LOW -> new Vec3[]{
                    mid.m_82549_(s.m_82490_(2.9)).m_82549_(up.m_82490_(-0.35)).m_82546_(f.m_82490_(0.3)), mid};
            // Dollies from 2.8 to 2.0 blocks in front of the victim over 20 ticks while looking
            // back at the attacker.
            case FINALE -> new Vec3[]{
                    v.m_82549_(f.m_82490_(2.8 - 0.04 * Math.min(age, 20.0)))
                            .m_82549_(up.m_82490_(-0.6)).m_82549_(s.m_82490_(1.2)), a};
            case LOW_TILT -> new Vec3[]{
                    v.m_82549_(s.m_82490_(2.3)).m_82549_(f.m_82490_(0.6)).m_82549_(up.m_82490_(-1.5)),
                    v.m_82549_(up.m_82490_(0.8))};
            case GROUND_SIDE -> {
                roll = -4.0f;
                yield new Vec3[]{
                        mid.m_82549_(s.m_82490_(3.0)).m_82549_(up.m_82490_(-1.0)).m_82546_(f.m_82490_(0.2)),
                        mid.m_82549_(up.m_82490_(-0.3))};
            }
            case FACE_CLOSE -> new Vec3[]{
                    mid.m_82549_(s.m_82490_(1.45)).m_82549_(up.m_82490_(0.55)),
                    mid.m_82549_(up.m_82490_(0.45))};
            case EXTREME_CLOSE -> {
                roll = 6.0f;
                yield new Vec3[]{
                        mid.m_82549_(s.m_82490_(1.35)).m_82549_(up.m_82490_(-0.25)), mid};
            }
            case STILL -> new Vec3[]{fixed, v};
            case RUSH_CLOSE -> {
                roll = 4.0f;
                yield new Vec3[]{
                        a.m_82546_(f.m_82490_(1.1)).m_82549_(s.m_82490_(1.05)).m_82549_(up.m_82490_(-0.15)), v};
            }
            case AXIS_HIGH -> new Vec3[]{
                    a.m_82546_(f.m_82490_(2.6)).m_82549_(up.m_82490_(2.3)), v};
            // Sits 6.5 blocks out on the side set by pinballSide, so consecutive intercepts are
            // seen from opposite sides.
            case PINBALL -> new Vec3[]{
                    v.m_82549_(s.m_82490_(6.5 * pinballSide)).m_82549_(up.m_82490_(2.4))
                            .m_82546_(f.m_82490_(1.0)), v};
            // finisher routines
            case F_METEOR_RISE -> new Vec3[]{fixed, v};
            case F_METEOR_TOP -> new Vec3[]{
                    a.m_82549_(up.m_82490_(3.4)).m_82546_(fd.m_82490_(1.4))
                            .m_82549_(fs.m_82490_(0.6)), v.m_82549_(up.m_82490_(-1.0))};
            case F_METEOR_FALL -> new Vec3[]{
                    v.m_82549_(fs.m_82490_(5.0)).m_82549_(up.m_82490_(1.2)), v};
            case F_CRATER -> new Vec3[]{
                    v.m_82549_(fs.m_82490_(6.5)).m_82549_(up.m_82490_(3.4)).m_82546_(fd.m_82490_(2.2)),
                    v.m_82549_(up.m_82490_(-0.4))};
            case F_WOLF_LOW -> new Vec3[]{
                    a.m_82549_(fd.m_82490_(1.2)).m_82549_(fs.m_82490_(1.0))
                            .m_82549_(up.m_82490_(-0.55)), a.m_82549_(up.m_82490_(-0.1))};
            case F_WOLF_RUSH -> new Vec3[]{
                    mid.m_82549_(fs.m_82490_(2.6)).m_82549_(up.m_82490_(0.1))
                            .m_82546_(fd.m_82490_(0.4)), mid};
            case F_WOLF_FANG -> {
                // eases from a far side view to a close one
                double t = Mth.m_14008_(age / 4.0, 0.0, 1.0);
                t = 1.0 - (1.0 - t) * (1.0 - t);
                Vec3 far = v.m_82549_(fs.m_82490_(5.2)).m_82549_(up.m_82490_(0.7));
                Vec3 near = v.m_82549_(fs.m_82490_(1.7)).m_82549_(up.m_82490_(0.25))
                        .m_82546_(fd.m_82490_(0.3));
                yield new Vec3[]{far.m_165921_(near, t), v};
            }
            // Slow orbit of 0.11 radians per tick at radius 6 around the victim, rising from 0.6
            // to 1.44 above centre by age 14.
            case F_STAR_ORBIT -> {
                double ang = orbitBase + age * 0.11;
                yield new Vec3[]{
                        v.m_82520_(Math.cos(ang) * 6.0,
                                0.6 + 0.06 * Math.min(age, 14.0), Math.sin(ang) * 6.0), v};
            }
            case F_STAR_GROUND -> new Vec3[]{
                    fixed.m_82549_(up.m_82490_(0.7)).m_82549_(fs.m_82490_(3.6))
                            .m_82549_(fd.m_82490_(1.2)), v};
            case F_PB_PROFILE -> new Vec3[]{
                    mid.m_82549_(fs.m_82490_(1.3)).m_82549_(up.m_82490_(0.35)),
                    mid.m_82549_(up.m_82490_(0.2))};
            // Dollies from 3.2 to 1.5 blocks out over 10 ticks, looking at a point 60% of the way
            // from attacker to midpoint.
            case F_PB_DOLLY -> new Vec3[]{
                    mid.m_82549_(fs.m_82490_(3.2 - 0.17 * Math.min(age, 10.0)))
                            .m_82546_(fd.m_82490_(0.5)).m_82549_(up.m_82490_(0.3)),
                    a.m_82549_(mid.m_82546_(a).m_82490_(0.6))};
            case F_PB_WHIP -> new Vec3[]{
                    a.m_82546_(fd.m_82490_(1.7)).m_82549_(fs.m_82490_(0.85))
                            .m_82549_(up.m_82490_(0.45)), v};
            case F_MIRAGE_ORBIT -> {
                double ang = orbitBase + age * 0.4;
                yield new Vec3[]{
                        v.m_82520_(Math.cos(ang) * 4.6, 1.1, Math.sin(ang) * 4.6), v};
            }
            case F_MIRAGE_FRONT -> new Vec3[]{
                    v.m_82549_(fd.m_82490_(2.3)).m_82549_(fs.m_82490_(0.6))
                            .m_82549_(up.m_82490_(0.15)), a};
            // Slow 0.04 radians per tick circle 2.8 blocks around the attacker, from 0.9 below the
            // chest, looking up at them.
            case F_DRAGON_HERO -> {
                double ang = orbitBase + age * 0.04;
                yield new Vec3[]{
                        a.m_82520_(Math.cos(ang) * 2.8, -0.9, Math.sin(ang) * 2.8),
                        a.m_82549_(up.m_82490_(0.5))};
            }
            case F_DRAGON_TRACK -> new Vec3[]{
                    mid.m_82549_(fs.m_82490_(4.6)).m_82549_(up.m_82490_(0.4)), mid};
            case F_DRAGON_PILLAR -> new Vec3[]{
                    fixed.m_82549_(fs.m_82490_(2.2)).m_82546_(fd.m_82490_(0.8))
                            .m_82549_(up.m_82490_(0.3)), v.m_82549_(up.m_82490_(1.0))};
            // master shots
            case M_FACE -> {
                // close falls from 1 to 0 over 26 ticks, pulling the camera in from 1.95 to 1.15
                // blocks in front of the eyes.
                Vec3 e = attackerEye();
                double close = 1.0 - Math.min(age, 26.0) / 26.0;
                yield new Vec3[]{
                        e.m_82549_(fd.m_82490_(1.15 + 0.8 * close))
                                .m_82549_(fs.m_82490_(0.55)).m_82549_(up.m_82490_(-0.4)),
                        e.m_82549_(up.m_82490_(0.02))};
            }
            case M_WIDE -> new Vec3[]{
                    a.m_82549_(fs.m_82490_(5.2)).m_82549_(fd.m_82490_(1.4))
                            .m_82549_(up.m_82490_(-0.85)),
                    a.m_82549_(up.m_82490_(0.25))};
        };
    }

    // how fast the position eases toward the target
    private static double smoothing() {
        return switch (shot) {
            case INTRO -> 0.35;
            case STILL, F_WOLF_FANG -> 1.0;
            case F_MIRAGE_ORBIT, ORBIT, ORBIT_FAST, SPIN_AROUND -> 0.50;
            case F_STAR_ORBIT, F_DRAGON_HERO, F_DRAGON_TRACK, F_WOLF_RUSH -> 0.38;
            case FOLLOW, TRACK_SIDE -> 0.30;
            case CLOSE_SIDE, FINALE -> 0.35;
            case PINBALL -> 0.22;
            case M_FACE -> 0.60;
            case F_METEOR_FALL -> 0.60;
            case F_PB_WHIP -> 0.50;
            default -> 0.45;
        };
    }

    private static void place(boolean snap) {
        if (camera == null) return;
        double yr = Math.toRadians(yaw);
        double pr = Math.toRadians(pitch);
        // Unit view vector in the game's convention: yaw 0 faces +Z, and positive pitch looks
        // down.
        Vec3 dir = new Vec3(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        Vec3 desired = pos.m_82549_(dir.m_82490_(THIRD_PERSON_DISTANCE));
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            // If blocks lie between pos and the desired spot, the marker stops 0.25 blocks short
            // of the hit so the view isn't placed in a block.
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(
                    pos, desired, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camera));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                desired = hit.m_82450_().m_82546_(dir.m_82490_(0.25));
            }
        }
        // Storing the old pose before moving lets rendering blend from last tick; storing it after
        // the move, when snapping, makes both poses equal so a cut doesn't smear.
        if (!snap) camera.m_146867_();
        camera.m_6034_(desired.f_82479_, desired.f_82480_, desired.f_82481_);
        camera.m_146922_((float) yaw);
        camera.m_146926_((float) pitch);
        if (snap) camera.m_146867_();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at the end phase, so each step below happens once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // shake decays even without the camera
        if (shakeTicks > 0) shakeTicks--;
        // Simple mode has no marker; it ends once the cinematic is over and no follow countdown is
        // left.
        if (simple && !CinematicClient.inCinematic() && followTicks <= 0) {
            stop();
            return;
        }
        if (camera == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // A missing player or level, or a marker left in an old level after a world change, ends
        // the camera.
        if (mc.f_91073_ == null || mc.f_91074_ == null || camera.m_9236_() != mc.f_91073_) {
            stop();
            return;
        }
        // Something else took the view entity; the camera is cleared so stop doesn't treat the
        // marker as the view.
        if (mc.m_91288_() != camera) {
            camera = null;
            stop();
            return;
        }
        // While paused the camera freezes, though the shake counter above still runs down.
        if (mc.m_91104_()) return;
        // Pre-decrement: followTicks 50 stops the camera on the 50th tick after onEnd.
        if (followTicks > 0 && --followTicks == 0) {
            stop();
            return;
        }
        stopInput(mc.f_91074_);
        Vec3[] tgt = target();
        // Moves the target point toward the look point if blocks would hide the fighters, before
        // any easing.
        tgt[0] = clear(mc, tgt[0], tgt[1]);
        double k = cut ? 1.0 : smoothing();
        pos = pos.m_82549_(tgt[0].m_82546_(pos).m_82490_(k));
        Vec3 look = tgt[1].m_82546_(pos);
        double horiz = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        // Yaw to face the look point; e.g. a look of (1, 0, 0) gives atan2(-1, 0) = -90 degrees.
        double wantYaw = Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        // Looking up gives negative pitch; horiz has a floor of 0.001 so a straight vertical look
        // still yields a finite angle, then it is clamped to plus or minus 89.
        double wantPitch = Mth.m_14008_(-Math.toDegrees(Math.atan2(look.f_82480_, Math.max(0.001, horiz))), -89.0, 89.0);
        // Wrapping the difference turns the shortest way: from 170 to -170 the raw step of -340
        // becomes +20; angles ease 0.2 faster than position, capped at 1.
        yaw += Mth.m_14175_(wantYaw - yaw) * (cut ? 1.0 : Math.min(1.0, k + 0.2));
        pitch += (wantPitch - pitch) * (cut ? 1.0 : Math.min(1.0, k + 0.2));
        place(cut);
        // Cleared after the step so later ticks ease with smoothing().
        cut = false; // only the first update after a shot change snaps
        shotAge++;
        prevFov = fov;
        // Eases 30% of the gap per tick, 50% for F_WOLF_FANG; e.g. from 1.0 toward 0.70 at 0.5
        // gives 0.85, then 0.775.
        fov += (wantedFov() - fov) * (shot == Shot.F_WOLF_FANG ? 0.5 : 0.3);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (ShipControls.active()) {
            return; // no camera effects while ship controls are active
        }
        // Nothing to add when no camera runs and no shake is left; with no camera only the shake
        // applies below.
        if (camera == null && shakeTicks <= 0) {
            return;
        }
        float r = camera != null ? roll : 0.0f;
        // Wall-clock seconds, so sway and shake move every frame rather than in tick steps.
        double t = System.nanoTime() / 1.0e9;
        // Incommensurate sine sums: organic "handheld" drift instead of a metronome.
        float h = camera != null ? handheld() : 0.0f;
        if (h > 0.0f) {
            event.setYaw(event.getYaw() + (float) (Math.sin(t * 2.3) * 0.6 + Math.sin(t * 5.9 + 0.7) * 0.25) * h);
            event.setPitch(event.getPitch() + (float) (Math.sin(t * 3.1 + 1.9) * 0.45 + Math.sin(t * 7.7) * 0.2) * h);
            r += (float) Math.sin(t * 1.7 + 0.3) * 0.8f * h;
        }
        if (shakeTicks > 0) {
            // Linear fade: strength 1.6 over 16 ticks with 8 left gives 0.8, i.e. up to 1.76
            // degrees of roll.
            float amount = shakeStrength * ((float) shakeTicks / Math.max(1, shakeTotal));
            r += (float) Math.sin(t * 61.0) * 2.2f * amount;
            event.setPitch(event.getPitch() + (float) Math.sin(t * 47.0 + 1.1) * 1.2f * amount);
            event.setYaw(event.getYaw() + (float) Math.sin(t * 53.0 + 2.3) * 1.2f * amount);
        }
        if (r != 0) event.setRoll(event.getRoll() + r);
    }

    /**
     * Casts from the look point to the desired camera point; on a hit the camera sits 0.35 blocks
     * from the hit, back toward the look point, or on the hit itself when it coincides with the
     * look point.
     */
    private static Vec3 clear(Minecraft mc, Vec3 desired, Vec3 look) {
        if (mc.f_91073_ == null || camera == null) return desired;
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(
                look, desired, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camera));
        if (hit.m_6662_() == HitResult.Type.MISS) return desired;
        Vec3 back = look.m_82546_(hit.m_82450_());
        return back.m_82556_() < 1.0E-4 ? hit.m_82450_() : hit.m_82450_().m_82549_(back.m_82541_().m_82490_(0.35));
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        // The player is in view while the marker films them, so their own name tag is denied.
        if (camera != null && event.getEntity() == Minecraft.m_91087_().f_91074_) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Cancels attack, use and pick key presses and their hand swing while the camera runs.
        if (camera != null) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // stop keeps the routine fields, so they are cleared here too, so a later session's
        // onFinale isn't held back by an old finisher routine.
        stop();
        routine = null;
        routineSession = -1;
    }
}
