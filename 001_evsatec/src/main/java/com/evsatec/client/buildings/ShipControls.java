/*
 * Runs the client side of a ship control session from the server's state packets through to the
 * camera, the input and the HUD. accept takes each packet: a begin mode captures a camera marker
 * and opens ControlsScreen, and mode 0 or stop undoes all of it. Each client tick either feeds
 * held keys and clamped aim into ShipFlightClient while piloting, or sends a fire action packet in
 * turret mode. Each render tick reads raw mouse deltas into the aim and moves the marker. The
 * Forge render handlers hide the player, the hand and most overlays, and apply the view angles and
 * FOV that updateCamera computes. All session state lives in static fields, so only one session
 * exists at a time, and the tick ends it once ControlsScreen stops being the current screen.
 */
package com.evsatec.client.buildings;

import com.evsatec.buildings.BuildingNetwork;
import com.evsatec.buildings.ShipControlC2S;
import com.evsatec.buildings.ShipControlS2C;
import com.evsatec.client.space.ClientGalaxy;
import com.evsatec.client.space.SpaceFx;
import com.evsatec.ship.ShipFlightModel;
import com.evsatec.space.SpaceDims;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** Client side of ship piloting and turret control: input, camera and HUD. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipControls {
    /**
     * Last accepted packet, rebuilt with SESSION's mode; null means no session, and active(),
     * piloting() and every event handler depend on that.
     */
    private static ShipControlS2C state;
    private static final ShipControlSession SESSION =
            new ShipControlSession();
    private static final ShipPoseTrack TRACK =
            new ShipPoseTrack();
    /**
     * Pose sampled from TRACK at the last camera update; pose() takes a fresh sample while it is
     * null, as it is after a begin or a stop.
     */
    private static ShipPoseTrack.Pose frame;
    private static Marker camera;
    /**
     * Camera type in force before the session, captured only when unset so a repeated begin cannot
     * overwrite it with FIRST_PERSON; stop restores it and clears it.
     */
    private static CameraType previous;
    /**
     * nanoTime of the last accepted packet; tick ends the session once more than 5 s pass without
     * one.
     */
    private static long received;
    /**
     * aimYaw/aimPitch are the aim sent to the server; stationYaw is the yaw at begin and is the
     * centre of the ±120° turret limit outside space.
     */
    private static float aimYaw, aimPitch, stationYaw, viewYaw, viewPitch, viewRoll;
    private static int selected;
    /**
     * changingScreen brackets this class's own screen switches so the screen's close hook does not
     * treat them as the user leaving; mousePrimed false makes the next mouse read only record a
     * baseline; exiting marks an exit request as already sent.
     */
    private static boolean changingScreen, mousePrimed, exiting;
    private static double lastMouseX, lastMouseY;
    /**
     * One-element arrays reused as out-parameters for glfwGetCursorPos, so no array is allocated
     * each frame.
     */
    private static final double[] MOUSE_X = new double[1], MOUSE_Y = new double[1];
    /**
     * Chase distance behind the ship; scrolling changes it within 80..230, and each begin resets
     * it to 125.
     */
    private static double distance = 125.0D;
    /**
     * When false, the next piloting camera update snaps the damped position and angles to their
     * targets instead of easing toward them.
     */
    private static boolean camInit;
    private static double camX, camY, camZ;
    private static float camYaw, camPitch;
    /**
     * fovKick is extra FOV in degrees; shake runs from 0 to 1 and follows whether boost is held.
     */
    private static float fovKick, shake;
    private static long camNanos;
    /**
     * parkUntil is the nanoTime deadline of a park request; parkSeenOff counts the ticks within
     * that window in which the flight client reported not parking.
     */
    private static long parkUntil;
    private static int parkSeenOff;
    /**
     * lastFire is set to 1 on firing and decays by 6 per second, which drives the turret recoil
     * and the crosshair widening; lastBoost detects the start of a boost so its sound plays once.
     */
    private static float lastFire;
    private static boolean lastBoost;

    private ShipControls() {
    }

    public static boolean active() {
        return state != null;
    }

    /**
     * Mode 1 is the piloting path; any other non-zero mode takes the turret path in tick,
     * updateCamera and render.
     */
    public static boolean piloting() {
        return active() && state.mode() == 1;
    }

    static ShipControlS2C state() {
        return state;
    }

    static Vec3 center() {
        var pose = pose();
        return new Vec3(pose.x(), pose.y(),
                pose.z());
    }

    /**
     * Between render frames this falls back to sampling the track at the current time, so center()
     * always has a pose while a session exists.
     */
    static ShipPoseTrack.Pose pose() {
        return frame == null ? TRACK.sample(System.nanoTime()) : frame;
    }

    /**
     * SESSION decides whether the packet is taken at all. Mode 0 ends locally without notifying
     * the server. Modes 3 and 4 begin a session. Any other mode only refreshes a session already
     * open and is dropped when none is.
     */
    public static void accept(ShipControlS2C next) {
        if (!SESSION.accept(next.mode())) return;
        if (next.mode() == 0) {
            stop(false);
            return;
        }
        var mc = Minecraft.m_91087_();
        // With no level or player there is nothing to attach a camera to, so the session is
        // abandoned.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            SESSION.exit();
            return;
        }
        boolean begin = next.mode() == 3
                || next.mode() == 4;
        if (!begin && state == null) return;
        // A begin resets aim, zoom, damping, shake and park state so nothing carries over from an
        // earlier session; only mode 3 also starts the local flight model at the packet's pose.
        if (begin) {
            if (ShipCinema.active()) ShipCinema.stop();
            SpaceFx.hyperspaceEnd();
            TRACK.reset();
            frame = null;
            mousePrimed = false;
            // Always start on the first weapon.
            selected = 0;
            distance = 125.0D;
            camInit = false;
            fovKick = 0f;
            shake = 0f;
            parkUntil = 0;
            aimYaw = next.yaw();
            aimPitch = next.pitch();
            stationYaw = next.yaw();
            if (previous == null) previous = mc.f_91066_.m_92176_();
            camera = new Marker(EntityType.f_147036_, mc.f_91073_);
            camera.f_19794_ = true;
            if (next.mode() == 3) {
                ShipFlightClient.begin(next.x(), next.y(), next.z(), next.yaw(), next.pitch());
            }
        }
        // The stored mode comes from SESSION rather than the packet, so piloting() reflects the
        // session's mode after a begin packet.
        int mode = SESSION.mode();
        state = new ShipControlS2C(mode, next.x(), next.y(), next.z(), next.yaw(),
                next.pitch(), next.speed(), next.energy(), next.heat(), next.enemy(), next.ex(),
                next.ey(), next.ez(), next.target(), next.base());
        received = System.nanoTime();
        TRACK.accept(new ShipPoseTrack.Pose(
                next.x(), next.y(), next.z(), next.yaw(), next.pitch()), received);
        // The camera is placed at once, without a mouse read, so the first frame already shows the
        // ship. changingScreen stays set while the screen opens, so a ControlsScreen that is
        // already open is replaced without its close hook calling stop.
        if (begin) {
            ShipInputOwnership.acquire();
            updateCamera(false, 0f);
            changingScreen = true;
            mc.m_91152_(new ControlsScreen());
            changingScreen = false;
        }
    }

    /**
     * Each call carries the held-key bits and the current aim alongside the action. The actions
     * used here are 0 for none, 1 to exit, 2, 3 and 5 from keys, and 11 plus the weapon index to
     * fire.
     */
    static void send(int action) {
        if (!active()) return;
        BuildingNetwork.sendToServer(new ShipControlC2S(buttons(), aimYaw,
                aimPitch, action));
    }

    /**
     * Key i in the table sets bit i, so holding the first and fourth keys gives 1|8 = 9. Key 344
     * also sets 0x40, the seventh entry's bit. When the first client check fails, the result is
     * 128, the eighth entry's bit alone, which tick also substitutes while exiting or parking.
     */
    private static int buttons() {
        var mc = Minecraft.m_91087_();
        if (!mc.m_91302_()) return 128;
        long h = mc.m_91268_().m_85439_();
        int out = 0;
        int[] keys = {87, 83, 65, 68, 82, 70, 340, 88};
        for (int i = 0; i < keys.length; i++)
            if (InputConstants.m_84830_(h, keys[i])) out |= 1 << i;
        if (InputConstants.m_84830_(h, 344)) out |= 0x40;
        return out;
    }

    private static boolean parking() {
        return System.nanoTime() < parkUntil;
    }

    /**
     * Sends the exit action once; exiting stays set until stop clears it, and tick stops sending
     * live keys or fire in the meantime.
     */
    private static void requestExit() {
        if (!exiting && active()) {
            exiting = true;
            send(1);
        }
    }

    /**
     * The flight client is ended first in every case. When there is no state, camera or saved
     * view, only the session is told to exit. notify sends the exit action only while the session
     * is still active and the client check passes.
     */
    public static void stop(boolean notify) {
        ShipFlightClient.end();
        if (state == null && camera == null && previous == null) {
            SESSION.exit();
            return;
        }
        var mc = Minecraft.m_91087_();
        if (notify && active() && mc.m_91403_() != null)
            send(1);
        // Clearing state first turns every event handler off, and makes the screen's close hook
        // see no active session.
        state = null;
        frame = null;
        exiting = false;
        SESSION.exit();
        TRACK.reset();
        mousePrimed = false;
        camInit = false;
        ShipInputOwnership.release();
        // The view entity is handed back to the player only if it is still this session's marker.
        if (camera != null && mc.m_91288_() == camera) mc.m_91118_(mc.f_91074_);
        camera = null;
        if (previous != null) {
            mc.f_91066_.m_92157_(previous);
            previous = null;
        }
        // If the controls screen is open it is closed under the changingScreen guard, and the
        // method returns. Only otherwise is the window's cursor mode set directly.
        if (mc.f_91080_ instanceof ControlsScreen) {
            changingScreen = true;
            mc.m_91152_(null);
            changingScreen = false;
            return;
        }
        GLFW.glfwSetInputMode(mc.m_91268_().m_85439_(), 208897, 212993);
    }

    /**
     * Runs at the END phase. The session ends with notification on any of these: the level or
     * player is missing, the marker belongs to another level, the player check fails, no packet
     * has come for 5 s, or another screen has replaced the controls screen.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !active()) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null
            || camera == null || camera.m_9236_() != mc.f_91073_
            || !mc.f_91074_.m_6084_()
            || System.nanoTime() - received > 5_000_000_000L
            || !(mc.f_91080_ instanceof ControlsScreen)) {
            stop(true);
            return;
        }
        if (piloting()) {
            // While the park window is open, keys are replaced by 128. The window closes early on
            // the 13th straight tick in which the flight client reports not parking, and any
            // parking tick resets that count.
            int b = exiting ? 128 : buttons();
            if (parking()) {
                b = 128;
                if (!ShipFlightClient.parking()) {
                    // Drop the park request once the flight client has stayed unparked for a while.
                    if (++parkSeenOff > 12) parkUntil = 0;
                } else parkSeenOff = 0;
            } else if (ShipFlightClient.parking())
                b = 128;
            // Aim is clamped against the flight client's yaw before every flight tick, because the
            // mouse can move the aim between ticks.
            aimYaw = com.evsatec.ship.ShipFlightModel
                    .clampAim(aimYaw, ShipFlightClient.yaw());
            aimPitch = Mth.m_14036_(aimPitch, -75f, 75f);
            ShipFlightClient.tick(b, aimYaw, aimPitch);
            return;
        }
        // The turret sends a packet on every tick, even with action 0, so the server keeps
        // receiving aim and keys; holding mouse button 0 fires the selected weapon as action 11 to
        // 15.
        int action = 0;
        if (!exiting && mc.m_91302_() && GLFW.glfwGetMouseButton(
                mc.m_91268_().m_85439_(), 0) == GLFW.GLFW_PRESS) {
            action = 11 + selected;
            lastFire = 1f;
        }
        send(action);
    }

    /**
     * LOWEST priority at START, so the camera moves after other handlers and before the frame
     * renders.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START && active())
            updateCamera(true, event.renderTickTime);
    }

    /**
     * dt is the real time since the last call, clamped to 0..0.1 s and taken as 0.016 on the first
     * call, so a stall cannot fling the damped values.
     */
    private static void updateCamera(boolean readMouse, float partial) {
        var mc = Minecraft.m_91087_();
        if (camera == null || state == null || mc.f_91073_ == null) return;
        if (readMouse) readMouse();
        long now = System.nanoTime();
        float dt = camNanos == 0 ? 0.016f
                : Math.min(0.1f, Math.max(0f, (now - camNanos) / 1e9f));
        camNanos = now;
        frame = TRACK.sample(now);
        var center = center();
        var eye = center;
        viewYaw = aimYaw;
        viewPitch = aimPitch;
        viewRoll = 0f;
        // Turret view: the eye sits 3 blocks above the ship centre, pulled back along the aim by 6
        // plus up to 0.35 of recoil, and looks exactly along the aim.
        if (!piloting()) {
            lastFire = Math.max(0f, lastFire - dt * 6f);
            eye = center.m_82520_(0, 3, 0).m_82546_(Vec3
                    .m_82498_(aimPitch, aimYaw)
                    // Pull back slightly after firing as recoil.
                    .m_82490_(6 + lastFire * 0.35));
            camera.m_7678_(eye.f_82479_, eye.f_82480_, eye.f_82481_,
                    viewYaw, viewPitch);
            camera.m_146867_();
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.m_91118_(camera);
            return;
        }
        var p = ShipFlightClient.pose(partial);
        var ship = new Vec3(p.x(), p.y(), p.z());
        double spd = p.speed();
        boolean fast = p.boost();
        if (fast && !lastBoost) {
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_11932_, 0.55f, 0.8f));
        }
        lastBoost = fast;
        // The camera leads 28% toward the aim and takes 20% of the aim pitch; with ship yaw 0 and
        // aim yaw 50, tYaw is 14.
        float lead = ShipFlightModel.wrap(aimYaw - p.yaw());
        float tYaw = p.yaw() + lead * 0.28f;
        float tPitch = p.pitch() * 0.8f + aimPitch * 0.2f;
        if (!camInit) {
            camYaw = tYaw;
            camPitch = tPitch;
        }
        // The camera turns a little slower while boosting.
        float rot = 1f - (float) Math.exp(-dt * (fast ? 4.2 : 5.5));
        camYaw = ShipFlightModel.wrap(camYaw + ShipFlightModel.wrap(tYaw - camYaw) * rot);
        camPitch += (tPitch - camPitch) * rot;
        var dir = Vec3.m_82498_(Mth.m_14036_(camPitch, -80f, 80f), camYaw);
        // Distance grows by up to 18% with speed and reaches the maximum at speed 6.6; at speed
        // 3.3, 125 becomes about 136.3. The ideal spot lies behind the ship along dir and is
        // raised by 0.22 of that distance.
        double dist = distance * (1.0 + Math.min(0.18, spd / 6.6 * 0.18));
        var ideal = ship.m_82546_(dir.m_82490_(dist))
                .m_82520_(0, dist * 0.22, 0);
        if (!camInit) {
            camX = ideal.f_82479_;
            camY = ideal.f_82480_;
            camZ = ideal.f_82481_;
            camInit = true;
        }
        // At dt 0.016 the position closes about 11% of the gap each frame.
        float pos = 1f - (float) Math.exp(-dt * 7.5);
        camX += (ideal.f_82479_ - camX) * pos;
        camY += (ideal.f_82480_ - camY) * pos;
        camZ += (ideal.f_82481_ - camZ) * pos;
        var cam = new Vec3(camX, camY, camZ);
        // Keep the lagging camera within a bounded distance of its ideal spot.
        double lag = cam.m_82554_(ideal);
        // With dist 125, any lag beyond 56.25 is cut to exactly 56.25 along the same direction
        // from the ideal spot.
        if (lag > dist * 0.45) {
            var back = cam.m_82546_(ideal).m_82541_().m_82490_(dist * 0.45);
            cam = ideal.m_82549_(back);
            camX = cam.f_82479_;
            camY = cam.f_82480_;
            camZ = cam.f_82481_;
        }
        // Never let the damped camera clip through a planet it is skimming.
        for (var body : ClientGalaxy.planets()) {
            var sphere = new Vec3(body.x, body.y, body.z);
            var delta = cam.m_82546_(sphere);
            if (delta.m_82556_()
                    < Math.pow(body.size + 16f, 2)) {
                cam = sphere.m_82549_(delta.m_82541_()
                        .m_82490_(body.size + 16f));
                camX = cam.f_82479_;
                camY = cam.f_82480_;
                camZ = cam.f_82481_;
            }
        }
        // The view aims at a point 28 units ahead of the ship and 6 up; yaw uses atan2(-x, z), and
        // pitch is negative when looking up.
        var look = ship.m_82549_(Vec3.m_82498_(p.pitch(), p.yaw())
                .m_82490_(28.0)).m_82520_(0, 6, 0).m_82546_(cam);
        viewYaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        viewPitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
                Math.hypot(look.f_82479_, look.f_82481_)));
        viewRoll = p.roll() * 0.3f;
        // shake eases toward 1 while boosting and toward 0 otherwise. The sum of sines at
        // unrelated frequencies jitters the view by up to about 0.24° in yaw and 0.19° in pitch at
        // full shake.
        shake += ((fast ? 1f : 0f) - shake) * (1f - (float) Math.exp(-dt * 6f));
        if (shake > 0.01f) {
            double t = now / 1e9;
            viewYaw += (float) (Math.sin(t * 37) * .16 + Math.sin(t * 61) * .08) * shake;
            viewPitch += (float) (Math.sin(t * 43 + 1) * .13 + Math.sin(t * 71) * .06) * shake;
        }
        // Speed adds up to 9° of FOV, reached at speed 6.6, and boosting adds 6°; speed 3.3
        // without boost targets 4.5°.
        float want = (float) Math.min(1.0, spd / 6.6) * 9f + (fast ? 6f : 0f);
        fovKick += (want - fovKick) * (1f - (float) Math.exp(-dt * 4f));
        camera.m_7678_(cam.f_82479_, cam.f_82480_, cam.f_82481_, viewYaw, viewPitch);
        camera.m_146867_();
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        mc.m_91118_(camera);
    }

    /**
     * When the first client check fails the baseline is dropped, so the jump after regaining it is
     * not applied as aim.
     */
    private static void readMouse() {
        var mc = Minecraft.m_91087_();
        if (!mc.m_91302_()) {
            mousePrimed = false;
            return;
        }
        long h = mc.m_91268_().m_85439_();
        // Take the cursor away from vanilla mouse handling and keep it disabled.
        if (mc.f_91067_.m_91600_()) {
            mc.f_91067_.m_91602_();
            mousePrimed = false;
        }
        if (GLFW.glfwGetInputMode(h, GLFW.GLFW_CURSOR) != GLFW.GLFW_CURSOR_DISABLED) {
            GLFW.glfwSetInputMode(h, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
            mousePrimed = false;
        }
        GLFW.glfwGetCursorPos(h, MOUSE_X, MOUSE_Y);
        if (mousePrimed) {
            // The factor is s³·1.2 with s = option·0.6 + 0.2; an option of 0.5 gives s = 0.5 and
            // 0.15° per pixel.
            double sensitivity = mc.f_91066_.m_231964_().m_231551_() * 0.6 + 0.2;
            double factor = sensitivity * sensitivity * sensitivity * 8.0 * 0.15;
            double dx = MOUSE_X[0] - lastMouseX;
            double dy = MOUSE_Y[0] - lastMouseY;
            // A delta of 800 px or more on either axis is discarded, but the baseline below still
            // moves to the new position.
            if (Math.abs(dx) < 800.0 && Math.abs(dy) < 800.0) {
                aimYaw = Mth.m_14177_(aimYaw + (float) (dx * factor));
                // The boolean option flips the vertical direction, and pitch is kept within ±70°.
                aimPitch = Mth.m_14036_(aimPitch + (float) (dy * factor)
                        * (mc.f_91066_.m_231820_().m_231551_() ? -1 : 1), -70f, 70f);
                if (piloting()) {
                    aimYaw = com.evsatec.ship.ShipFlightModel
                            .clampAim(aimYaw, ShipFlightClient.yaw());
                    aimPitch = Mth.m_14036_(aimPitch, -75f, 75f);
                }
                // Outside space, the turret yaw stays within 120° of the yaw at begin: station 90
                // and aim 250 give a difference of 160, which becomes 210.
                if (!piloting() && !SpaceDims.isSpace(mc.f_91073_)) {
                    aimYaw = stationYaw + Mth.m_14036_(Mth.m_14177_(aimYaw - stationYaw), -120f, 120f);
                }
            }
        }
        mousePrimed = true;
        lastMouseX = MOUSE_X[0];
        lastMouseY = MOUSE_Y[0];
    }

    /**
     * While a session is active the hand, arm, own player body and own name tag are all
     * suppressed, since the view sits on the camera marker.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hand(RenderHandEvent event) {
        if (active()) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void arm(RenderArmEvent event) {
        if (active()) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void player(RenderPlayerEvent.Pre event) {
        if (active() && event.getEntity() == Minecraft.m_91087_().f_91074_)
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void living(RenderLivingEvent.Pre<?, ?> event) {
        if (active() && event.getEntity() == Minecraft.m_91087_().f_91074_)
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void name(RenderNameTagEvent event) {
        if (active() && event.getEntity() == Minecraft.m_91087_().f_91074_)
            event.setResult(Event.Result.DENY);
    }

    /**
     * Every other overlay id is cancelled while a session is active.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void overlay(RenderGuiOverlayEvent.Pre event) {
        if (!active()) return;
        String id = event.getOverlay().id().m_135815_();
        // Only the overlays with ids chat_panel (or the themed galaxy_chat that replaces it),
        // record_overlay and boss_event_progress stay visible.
        if (!id.equals("chat_panel") && !id.equals("galaxy_chat") && !id.equals("record_overlay")
            && !id.equals("boss_event_progress"))
            event.setCanceled(true);
    }

    /**
     * LOWEST priority, so these angles override those set by earlier handlers; roll is applied
     * only while piloting.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        if (active()) {
            event.setYaw(viewYaw);
            event.setPitch(viewPitch);
            event.setRoll(piloting() ? viewRoll : 0f);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fov(ViewportEvent.ComputeFov event) {
        if (piloting() && fovKick > 0.01f)
            event.setFOV(event.getFOV() + fovKick);
    }

    /**
     * The key goes straight to ControlsScreen's handler, and cancelling the event keeps it from
     * being handled a second time.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void screenKey(ScreenEvent.KeyPressed.Pre event) {
        if (active() && event.getScreen() instanceof ControlsScreen s) {
            s.m_7933_(event.getKeyCode(), event.getScanCode(), event.getModifiers());
            event.setCanceled(true);
        }
    }

    /**
     * Screen that holds all input for the session and draws the HUD; most input overrides return
     * true so the input counts as handled.
     */
    private static final class ControlsScreen extends Screen {
        ControlsScreen() {
            super(Component.m_237115_("evsatec.ship.controls.title"));
        }

        /**
         * Start time of the help text fade; the screen's setup hook resets it.
         */
        private long openedAt = System.currentTimeMillis();

        @Override
        public boolean m_7043_() {
            return false;
        }

        @Override
        protected void m_7856_() {
            // Restart the help timer, drop the stale cursor delta and hide the cursor.
            openedAt = System.currentTimeMillis();
            ShipControls.mousePrimed = false;
            GLFW.glfwSetInputMode(f_96541_.m_91268_().m_85439_(), 208897,
                    212995);
        }

        @Override
        public void m_280273_(GuiGraphics g) {
        }

        @Override
        public void m_94757_(double x, double y) {
        }

        /**
         * Each scroll unit changes the distance by 8 within 80..230, so one notch up from 125
         * gives 117; in turret mode scrolling is consumed and ignored.
         */
        @Override
        public boolean m_6050_(double x, double y, double delta) {
            if (piloting())
                distance = Mth.m_14008_(distance - delta * 8.0, 80.0, 230.0);
            return true;
        }

        @Override
        public boolean m_6375_(double x, double y, int button) {
            return true;
        }

        /**
         * Escape requests exit. Keys 1 to 5 pick weapon index 0 to 4 in turret mode, the index
         * used by both the fire action and the weapon-name table. E, L and P send actions 2, 3 and
         * 5 while piloting.
         */
        @Override
        public boolean m_7933_(int key, int scan, int modifiers) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                requestExit();
                return true;
            }
            if (!piloting() && key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_5)
                selected = key - GLFW.GLFW_KEY_1;
            if (piloting() && key == GLFW.GLFW_KEY_E) send(2);
            if (piloting() && key == GLFW.GLFW_KEY_L) send(3);
            if (piloting() && key == GLFW.GLFW_KEY_P) {
                send(5);
                // A park request opens an 8 s window only when no enemy is reported.
                if (state != null && !state.enemy()) {
                    parkUntil = System.nanoTime() + 8_000_000_000L;
                    parkSeenOff = 0;
                }
            }
            return true;
        }

        @Override
        public boolean m_7920_(int key, int scan, int modifiers) {
            return true;
        }

        @Override
        public boolean m_5534_(char typed, int modifiers) {
            return true;
        }

        /**
         * A close from anything but this class's own switch ends the session and notifies the
         * server.
         */
        @Override
        public void m_7861_() {
            if (!changingScreen && active()) stop(true);
        }

        /**
         * This hook only requests exit; the screen stays open until the server's mode 0 or a stop
         * closes it.
         */
        @Override
        public void m_7379_() {
            requestExit();
        }

        @Override
        public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
            if (!active()) return;
            if (piloting()) renderPilot(g, partial);
            else renderTurret(g);
        }

        // HUD colours.
        private static final int INK = 0xFF79E9F1, AMBER = 0xFFFFB35C,
                DANGER = 0xFFFF9C81, GO = 0xFF6CF0A0, DIM = 0xB010202B, BACK = 0x40FFFFFF;

        /**
         * Draws a 4 px track, then a fill of the clamped fraction over it; w 148 at 0.5 fills 74
         * px.
         */
        private void bar(GuiGraphics g, int x, int y, int w,
                         float frac, int color, int back) {
            g.m_280509_(x, y, x + w, y + 4, back);
            g.m_280509_(x, y, x + Math.round(w * Mth.m_14036_(frac, 0f, 1f)), y + 4,
                    color);
        }

        private void renderPilot(GuiGraphics g, float partial) {
            int ink = INK, alert = AMBER;
            int cx = f_96543_ / 2, cy = f_96544_ / 2;
            var p = ShipFlightClient.pose(partial);
            boolean boosting = p.boost();

            // The title is chosen in order: exiting, then parking, then boosting, then plain
            // flight.
            Component title = Component.m_237115_(exiting
                    ? "evsatec.ship.controls.exiting"
                    : parking() || ShipFlightClient.parking()
                    ? "evsatec.ship.controls.parking"
                    : boosting ? "evsatec.ship.controls.boost"
                    : "evsatec.ship.controls.flight");
            int header = boosting ? 0xFFB9A8FF : ink;
            // The header line keeps the colour's RGB and takes a fixed alpha of 0x80.
            g.m_280509_(10, 10, f_96543_ - 10, 11, (header & 0x00FFFFFF) | 0x80000000);
            g.m_280653_(f_96547_, title, cx, 16, header);

            // Heading tape with compass divisions and a fixed centre mark.
            int tapeW = Math.min(260, f_96543_ - 180), tx = cx - tapeW / 2, ty = 30;
            g.m_280509_(tx, ty, tx + tapeW, ty + 12, 0x8010202B);
            float yaw = Mth.m_14177_(p.yaw());
            // The tape spans 120° across tapeW; ticks snap to the yaw rounded to 5° and shift by
            // the remainder. With yaw 12 and tapeW 240, the 10° tick sits 4 px left of centre.
            for (int d = -60; d <= 60; d += 5) {
                float hd = yaw + d;
                int sx = cx + Math.round((d - (yaw - Math.round(yaw / 5f) * 5f)) * tapeW / 120f);
                if (sx < tx + 2 || sx > tx + tapeW - 2) continue;
                // floorMod keeps headings in 0..355 for negative yaw; ticks at multiples of 15 are
                // taller, and multiples of 45 get labels.
                int deg = Math.floorMod(Math.round(hd / 5f) * 5, 360);
                g.m_280509_(sx, ty + (deg % 15 == 0 ? 2 : 6), sx + 1, ty + 12, 0xA079E9F1);
                if (deg % 45 == 0) {
                    MutableComponent lab = switch (deg) {
                        case 0 -> Component.m_237115_("evsatec.ship.compass.s");
                        case 90 -> Component.m_237115_("evsatec.ship.compass.w");
                        case 180 -> Component.m_237115_("evsatec.ship.compass.n");
                        case 270 -> Component.m_237115_("evsatec.ship.compass.e");
                        default -> Component.m_237113_(String.valueOf(deg));
                    };
                    g.m_280653_(f_96547_, lab, sx, ty - 9, ink);
                }
            }
            g.m_280509_(cx, ty - 2, cx + 1, ty + 14, 0xFFFFFFFF);

            // Speed and energy panel.
            double bps = p.speed() * 20.0;
            g.m_280509_(10, 38, 170, 92, 0xB010202B);
            g.m_280430_(f_96547_, Component.m_237110_("evsatec.ship.controls.speed",
                    String.format(Locale.ROOT, "%4.0f", bps)), 16, 44, ink);
            bar(g, 16, 55, 148, (float) (p.speed() / 6.6),
                    boosting ? 0xFFB9A8FF : ink, BACK);
            // The energy bar's maximum comes from the heat field when positive and is otherwise
            // 100.
            double emax = state.heat() > 0 ? state.heat() : 100.0;
            g.m_280430_(f_96547_, Component.m_237110_("evsatec.ship.controls.energy",
                    Math.round(state.energy()), Math.round(emax)), 16, 63, ink);
            bar(g, 16, 74, 148, (float) (state.energy() / emax),
                    ShipFlightClient.boostReady() ? GO : alert, BACK);
            g.m_280430_(f_96547_, Component.m_237115_(ShipFlightClient.boostReady()
                    ? "evsatec.ship.controls.boost_ready"
                    : "evsatec.ship.controls.boost_empty"), 16, 81,
                    ShipFlightClient.boostReady() ? 0xFF9BE8C0 : alert);

            // The hostile line shows the straight-line distance from the ship to the reported
            // enemy position.
            if (state.enemy()) g.m_280430_(f_96547_, Component.m_237110_(
                    "evsatec.ship.controls.hostile",
                    Math.round(new Vec3(p.x(), p.y(), p.z())
                            .m_82554_(new Vec3(state.ex(), state.ey(), state.ez())))),
                    16, 99, DANGER);
            if (!ShipModelRenderer.ready())
                g.m_280653_(f_96547_, Component.m_237115_(
                        "evsatec.ship.controls.loading"), cx, cy + 25, ink);

            // Direction/range to the selected destination.
            if (!state.target().isEmpty()) {
                var target = ClientGalaxy.planet(state.target());
                if (target != null) {
                    double dx = target.x - p.x(), dy = target.y - p.y(), dz = target.z - p.z();
                    double heading = Math.toDegrees(Math.atan2(-dx, dz));
                    g.m_280430_(f_96547_, Component.m_237110_("evsatec.ship.controls.beacon",
                            target.info.displayName(), Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz)),
                            String.format(Locale.ROOT, "%+.0f",
                                    Mth.m_14175_(heading - p.yaw()))), 16, f_96544_ - 67, ink);
                }
            }

            // Ring marking the aim point when it strays from the ship's heading.
            float lead = ShipFlightModel.wrap(aimYaw - p.yaw());
            float leadP = aimPitch - p.pitch();
            float off = (float) Math.sqrt(lead * lead + leadP * leadP);
            // The ring appears only when the aim is more than 3° off the heading. It is projected
            // with focal = halfHeight / tan(fov / 2): at a 70° FOV and height 480, focal is about
            // 343, so 10° lands about 60 px out.
            if (off > 3f) {
                double fov = Math.toRadians(
                        Minecraft.m_91087_().f_91066_.m_231837_().m_231551_()
                                + fovKick);
                double focal = (f_96544_ / 2.0) / Math.tan(fov / 2.0);
                float camLeadY =
                        ShipFlightModel.wrap(aimYaw - viewYaw);
                float camLeadP = aimPitch - viewPitch;
                int sx = cx + (int) Math.round(Math.tan(Math.toRadians(
                        Mth.m_14036_(camLeadY, -80f, 80f))) * focal);
                int sy = cy + (int) Math.round(Math.tan(Math.toRadians(
                        Mth.m_14036_(camLeadP, -80f, 80f))) * focal);
                // Alpha ramps from 0 at 3° off to 0x78 at 15° off; the ring is 16 dots at radius
                // 6.
                int alpha = (int) (Mth.m_14036_((off - 3f) / 12f, 0f, 1f)
                        * 0x78);
                int c = (alpha << 24) | 0x79E9F1;
                for (int i = 0; i < 16; i++) {
                    double t = i * Math.PI / 8.0;
                    int px = sx + (int) Math.round(Math.cos(t) * 6);
                    int py = sy + (int) Math.round(Math.sin(t) * 6);
                    g.m_280509_(px, py, px + 1, py + 1, c);
                }
            }

            // Help shows for 12 s at alpha 0xC0, fading over the last 1.5 s; at 11.25 s it is 96.
            // Text alpha never drops below 8, and the backdrop uses 3/4 of the alpha.
            long shown = System.currentTimeMillis() - openedAt;
            if (shown < 12_000L) {
                int a = (int) (0xC0 * Math.min(1.0, (12_000L - shown) / 1500.0));
                var lines = f_96547_.m_92923_(Component.m_237115_(
                        "evsatec.ship.controls.help_pilot"), f_96543_ - 32);
                int y = f_96544_ - 12 - lines.size() * 11;
                g.m_280509_(10, y - 5, f_96543_ - 10, f_96544_ - 8, (a * 3 / 4) << 24 | 0x10202B);
                for (var line : lines) {
                    g.m_280364_(f_96547_, line, cx, y, (Math.max(8, a) << 24) | 0x79E9F1);
                    y += 11;
                }
            }
        }

        /**
         * The title names the weapon from a five-entry table indexed by selected, which keys 1 to
         * 5 keep within 0..4.
         */
        private void renderTurret(GuiGraphics g) {
            int ink = 0xFF82FFA8;
            int cx = f_96543_ / 2, cy = f_96544_ / 2;
            Component title = exiting
                    ? Component.m_237115_("evsatec.ship.controls.exiting")
                    : Component.m_237110_("evsatec.ship.controls.turret",
                    Component.m_237115_("evsatec.ship.controls.weapon."
                            + new String[]{"ki", "laser", "disc", "genki",
                            "genki_support"}[selected]));
            g.m_280509_(10, 10, f_96543_ - 10, 12, ink);
            g.m_280653_(f_96547_, title, cx, 19, ink);

            g.m_280509_(10, 38, 158, 71, DIM);
            g.m_280430_(f_96547_, Component.m_237110_("evsatec.ship.controls.heat",
                    Math.round(state.heat())), 16, 44, ink);
            g.m_280430_(f_96547_, Component.m_237110_("evsatec.ship.controls.energy_short",
                    Math.round(state.energy())), 16, 57, ink);
            // The crosshair ring widens after firing and settles back.
            int gap = 4 + Math.round(lastFire * 5f);
            for (int i = 0; i < 24; i++) {
                double t = i * Math.PI / 12.0;
                int px = cx + (int) Math.round(Math.cos(t) * (9 + gap));
                int py = cy + (int) Math.round(Math.sin(t) * (9 + gap));
                g.m_280509_(px, py, px + 1, py + 1, 0xB082FFA8);
            }
            g.m_280509_(cx - 14 - gap, cy, cx - 6 - gap, cy + 1, ink);
            g.m_280509_(cx + 7 + gap, cy, cx + 15 + gap, cy + 1, ink);
            g.m_280509_(cx, cy - 14 - gap, cx + 1, cy - 6 - gap, ink);
            g.m_280509_(cx, cy + 7 + gap, cx + 1, cy + 15 + gap, ink);
            g.m_280509_(cx, cy, cx + 1, cy + 1, ink);

            long shown = System.currentTimeMillis() - openedAt;
            if (shown < 12_000L) {
                int a = (int) (0xC0 * Math.min(1.0, (12_000L - shown) / 1500.0));
                var lines = f_96547_.m_92923_(Component.m_237115_(
                        "evsatec.ship.controls.help_turret"), f_96543_ - 32);
                int y = f_96544_ - 12 - lines.size() * 11;
                g.m_280509_(10, y - 5, f_96543_ - 10, f_96544_ - 8, (a * 3 / 4) << 24 | 0x10202B);
                for (var line : lines) {
                    g.m_280364_(f_96547_, line, cx, y, (Math.max(8, a) << 24) | 0x82FFA8);
                    y += 11;
                }
            }
        }

    }
}
