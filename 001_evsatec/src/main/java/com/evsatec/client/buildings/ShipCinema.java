/*
 * Plays a client-side ship flight cutscene driven by server flight messages: handle starts the
 * takeoff or landing stage or ends the scene, and onClientTick advances the shared tick counter t
 * through TAKEOFF, HYPER and LANDING. Each tick moves a locally added pod entity along an eased
 * path and steers a Marker used as the view, whose position and angles are smoothed by aim and
 * applied by place. While a phase is active, the event handlers hide the player, its name tag and
 * every overlay except the mod's space HUD, and add a shake to the view angles. ShipCinemaScreen
 * draws letterbox bars and titles, and closing it calls skip. All state is static, so only one
 * scene runs at a time, and stop or stopVisuals must run to give the view back and remove the pod.
 */
package com.evsatec.client.buildings;

import com.evsatec.buildings.ShipFlightS2C;
import com.evsatec.client.space.SpaceFx;
import com.evsatec.client.ui.GalaxyUi;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.SpacePodEntity;

import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Secuencia de vuelo de la cabina: despegue, hiperespacio y llegada. Todo es
 * CLIENTE — la cámara es un {@link Marker} movido de forma suave con
 * apuntamiento suavizado; el HUD de fábrica se oculta; ESC salta al final en seco.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipCinema {

    /**
     * Fixed id given to the pod when it is added to the client level, so removePod can remove it
     * by the same id.
     */
    private static final int POD_ID = -770_001;
    /** Length of the landing sequence in ticks. */
    private static final int LAND_TICKS = 72;
    /** Landing tick where the pod touches down and the shockwave is spawned. */
    private static final int TOUCH = LAND_TICKS - 28;

    /**
     * Stage of the scene; with NONE the tick and render event handlers do nothing.
     */
    enum Phase { NONE, TAKEOFF, HYPER, LANDING }

    private static Phase phase = Phase.NONE;
    /**
     * Ticks elapsed in the current phase; reset to 0 when each phase starts and incremented by
     * onClientTick only while the game is not paused.
     */
    private static int t;
    /**
     * Length of the takeoff phase in ticks, never below 80 once startTakeoff has set it.
     */
    private static int takeoff = 140;

    /**
     * Takeoff origin; together with yaw it fixes the takeoff path and the camera framing through
     * forward() and right().
     */
    private static BlockPos pad = BlockPos.f_121853_;
    private static float yaw;
    /**
     * Touchdown point from the landing message; the pod starts 40 blocks above it.
     */
    private static Vec3 land = Vec3.f_82478_;
    private static Component title = Component.m_237119_();
    private static Component subtitle = Component.m_237119_();
    /**
     * RGB colour for the titles; the screen ORs in a full alpha byte, so only the low 24 bits
     * count.
     */
    private static int color = -1;

    /**
     * Local-only pod; null when not spawned or when spawning failed, and each use checks for null.
     */
    @Nullable private static SpacePodEntity pod;
    @Nullable private static Marker cam;
    /**
     * Camera mode in force before the scene, saved only once so a landing that restarts the camera
     * does not overwrite it with the scene's own third-person mode.
     */
    @Nullable private static CameraType prevType;

    // física de cámara (iterativa)
    private static Vec3 camPos = Vec3.f_82478_;
    /**
     * Last path position, kept even without a pod so particles and the camera target still follow
     * the path.
     */
    private static Vec3 podPos = Vec3.f_82478_;
    /**
     * Smoothed view yaw and pitch in degrees, updated each tick by aim.
     */
    private static double camYaw;
    private static double camPitch;
    /**
     * When true, the next aim jumps straight to its goal; set on camera start and landing start
     * and cleared after one aim.
     */
    private static boolean snap;
    /**
     * Set when ESC skips during takeoff or hyperspace, so the next landing message ends the scene
     * at once instead of replaying the landing.
     */
    private static boolean skipped;

    /** Intensidad actual (0..1) del sacudón de cámara. */
    private static float shake;

    private ShipCinema() {}

    public static boolean active() {
        return phase != Phase.NONE;
    }

    /**
     * Phase 0 begins takeoff, 1 begins landing, and any other value ends the hyperspace effect and
     * stops; messages are ignored with no level or player.
     */
    public static void handle(ShipFlightS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        switch (msg.phase) {
            case 0 -> startTakeoff(mc, msg);
            case 1 -> startLanding(mc, msg);
            default -> { SpaceFx.hyperspaceEnd(); stop(); }
        }
    }

    private static void startTakeoff(Minecraft mc, ShipFlightS2C msg) {
        // Tears down any running scene first, so its pod, view and screen are gone before the new
        // state is set.
        stop();
        skipped = false;
        pad = msg.pad;
        yaw = msg.yaw;
        // Short takeoffs are raised to 80 ticks: 50 gives 80, 140 stays 140.
        takeoff = Math.max(80, msg.ticks);
        title = msg.title;
        subtitle = msg.subtitle;
        color = msg.color;
        phase = Phase.TAKEOFF;
        t = 0;
        podPos = Vec3.m_82539_(pad);
        // The pod spawns open; tickTakeoff closes it at tick 12.
        spawnPod(mc.f_91073_, podPos, true);
        mc.m_91152_(new ShipCinemaScreen());
        startCamera(mc);
    }

    /**
     * The destination is stored even when skipped, then the scene either ends or restarts at the
     * landing site.
     */
    private static void startLanding(Minecraft mc, ShipFlightS2C msg) {
        SpaceFx.hyperspaceEnd();
        land = new Vec3(msg.x, msg.y, msg.z);
        yaw = msg.yaw;
        title = msg.title;
        subtitle = msg.subtitle;
        color = msg.color;
        // A skip during takeoff or hyperspace means the player already left the scene, so the
        // landing is dropped.
        if (skipped) {
            skipped = false;
            stop();
            return;
        }
        // Nueva nave en el punto de llegada.
        removePod();
        phase = Phase.LANDING;
        t = 0;
        // Starts at the same point as top in tickLanding, so the first landing tick continues from
        // here.
        podPos = land.m_82520_(0, 40, 0);
        spawnPod(mc.f_91073_, podPos, false);
        // The screen may still be open from takeoff; only a missing one is reopened.
        if (!(mc.f_91080_ instanceof ShipCinemaScreen)) {
            mc.m_91152_(new ShipCinemaScreen());
        }
        // The camera is rebuilt when it is missing or tied to a level other than the current
        // client level.
        if (cam == null || cam.m_9236_() != mc.f_91073_) {
            startCamera(mc);
        }
        // Makes the first landing aim jump to the new framing instead of sliding from wherever the
        // camera was.
        snap = true;
    }

    /** Saltar (ESC): cierra la escena en el acto. */
    static void skip() {
        // Only a skip before landing marks skipped; a skip during LANDING just ends the scene.
        if (phase == Phase.TAKEOFF || phase == Phase.HYPER) {
            skipped = true;
        }
        SpaceFx.hyperspaceEnd();
        // The screen is not closed here; the shown caller, the screen's close handler, closes it
        // right after.
        stopVisuals();
        phase = Phase.NONE;
    }

    /**
     * Full teardown: visuals, phase, and the cinema screen if that is the one open.
     */
    public static void stop() {
        stopVisuals();
        phase = Phase.NONE;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ShipCinemaScreen) {
            mc.m_91152_(null);
        }
    }

    /**
     * The view goes back to the player only if the marker still holds it, and the saved mode is
     * restored only if the mode is still the scene's third person, so a change made elsewhere is
     * kept.
     */
    private static void stopVisuals() {
        removePod();
        Minecraft mc = Minecraft.m_91087_();
        if (cam != null) {
            if (mc.f_91074_ != null && mc.m_91288_() == cam) {
                mc.m_91118_(mc.f_91074_);
            }
            cam = null;
        }
        if (prevType != null) {
            if (mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
                mc.f_91066_.m_92157_(prevType);
            }
            prevType = null;
        }
        shake = 0f;
    }

    /**
     * Builds the pod with the fixed id, the current yaw and the given hatch state, then adds it to
     * the client level.
     */
    private static void spawnPod(@Nullable ClientLevel level, Vec3 at, boolean open) {
        if (level == null) return;
        try {
            SpacePodEntity e = new SpacePodEntity(MainEntities.SPACE_POD.get(), level);
            e.m_20234_(POD_ID);
            e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0f);
            e.m_5618_(yaw);
            e.m_5616_(yaw);
            e.setOpenNave(open);
            level.m_104627_(POD_ID, e);
            pod = e;
        } catch (RuntimeException ex) {
            pod = null; // sin la pod el resto de la secuencia sigue funcionando
        }
    }

    /**
     * The level removal happens only when the pod belongs to the current client level; the
     * reference is cleared either way.
     */
    private static void removePod() {
        Minecraft mc = Minecraft.m_91087_();
        if (pod != null) {
            if (mc.f_91073_ != null && pod.m_9236_() == mc.f_91073_) {
                mc.f_91073_.m_171642_(POD_ID, Entity.RemovalReason.DISCARDED);
            }
            pod = null;
        }
    }

    /**
     * Seeds camPos and the angles from the current render camera, so smoothing starts from what
     * the player already sees, then creates a fresh marker and switches to third person.
     */
    private static void startCamera(Minecraft mc) {
        if (mc.f_91073_ == null) return;
        Camera main = mc.f_91063_.m_109153_();
        camPos = main.m_90583_();
        camYaw = main.m_90590_();
        camPitch = main.m_90589_();
        cam = new Marker(EntityType.f_147036_, mc.f_91073_);
        if (prevType == null) prevType = mc.f_91066_.m_92176_();
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        if (!ShipControls.active()) {
            mc.m_91118_(cam); // si ShipControls está al mando, lo deja él
        }
        snap = true;
    }

    /**
     * Horizontal unit vector for yaw: yaw 0 gives (0,0,1), yaw 90 gives (-1,0,0).
     */
    private static Vec3 forward() {
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /**
     * Forward turned 90 degrees in the horizontal plane: forward (0,0,1) gives (-1,0,0).
     */
    private static Vec3 right() {
        Vec3 f = forward();
        return new Vec3(-f.f_82481_, 0, f.f_82479_);
    }

    /**
     * Cubic ease-in-out on k clamped to 0..1: 0.25 gives 0.0625, 0.5 gives 0.5, 0.75 gives 0.9375.
     */
    private static double ease(double k) {
        double x = Mth.m_14008_(k, 0, 1);
        return x < .5 ? 4 * x * x * x : 1 - Math.pow(-2 * x + 2, 3) / 2;
    }

    private static void movePod(Vec3 p) {
        // Set before the null check so the path keeps advancing without a pod; the pod's velocity
        // is zeroed on each move.
        podPos = p;
        if (pod == null) return;
        pod.m_146867_();
        pod.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
        pod.m_146922_(yaw);
        pod.m_5618_(yaw);
        pod.m_20256_(Vec3.f_82478_);
    }

    /** Cámara iterativa: la posición ciñe la trayectoria (EMA) y el apuntado ciñe el
     *  blanco (yaw por el camino angular corto, pitch acotado). */
    private static void aim(Vec3 want, Vec3 target, double smooth) {
        double k = snap ? 1.0 : smooth;
        // Each call closes fraction k of the gap to want; with k 0.08, about 8% per tick.
        camPos = camPos.m_82549_(want.m_82546_(camPos).m_82490_(k));
        Vec3 look = target.m_82546_(camPos);
        // h is floored at 0.001 so a target straight above or below still gives a finite pitch,
        // then pitch is clamped to ±89 degrees.
        double h = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        double wy = Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        double wp = Mth.m_14008_(-Math.toDegrees(Math.atan2(look.f_82480_, Math.max(0.001, h))), -89.0, 89.0);
        // Angles ease faster than position, at k + 0.25 capped at 1 (k 0.08 gives 0.33), and the
        // wrapped yaw difference turns the short way.
        camYaw += Mth.m_14175_(wy - camYaw) * (snap ? 1.0 : Math.min(1.0, k + 0.25));
        camPitch += (wp - camPitch) * (snap ? 1.0 : Math.min(1.0, k + 0.25));
        place();
        snap = false;
    }

    /**
     * Pitch positive points down here; yaw 0, pitch 0 gives direction (0,0,1), and the marker gets
     * the same angles so the third-person pullback runs along that direction.
     */
    private static void place() {
        if (cam == null) return;
        double yr = Math.toRadians(camYaw);
        double pr = Math.toRadians(camPitch);
        Vec3 f = new Vec3(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        Vec3 m = camPos.m_82549_(f.m_82490_(4.0)); // la tercera persona retrocede 4 bloques hasta camPos
        cam.m_146867_();
        cam.m_6034_(m.f_82479_, m.f_82480_, m.f_82481_);
        cam.m_146922_((float) camYaw);
        cam.m_146926_((float) camPitch);
    }

    private static void sound(Supplier<SoundEvent> s, float pitch, float volume) {
        try {
            Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_119755_(s.get(), pitch, volume));
        } catch (RuntimeException ignored) {
            // sonido de ambientación: su ausencia no rompe la secuencia
        }
    }

    // ====== Trama ======

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs at END of each client tick and only while a scene is active.
        if (event.phase != TickEvent.Phase.END || phase == Phase.NONE) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            stopVisuals(); // sin mundo o jugador a media escena
            phase = Phase.NONE;
            return;
        }
        if (mc.m_91104_()) return; // en pausa la escena se congela
        t++;

        // El jugador viaja en cabina: nada de WASD entrando al suelo
        mc.f_91074_.f_20900_ = 0;
        mc.f_91074_.f_20902_ = 0;

        switch (phase) {
            case TAKEOFF -> tickTakeoff(mc);
            // want is camPos itself, so the position holds and only the angles turn toward a point
            // 10 up and 1 forward, a pitch of about -84 degrees, looking steeply up.
            case HYPER -> {
                // En el hiperespacio la cabina mira al frente.
                if (cam != null) aim(camPos, camPos.m_82520_(0, 10, 0).m_82549_(forward()), 0.05);
                // If no landing message has switched the phase by tick 701, the scene ends on its
                // own.
                if (t > 700) stop();
            }
            case LANDING -> tickLanding(mc);
            default -> {}
        }

        // Si otra cosa tomó la cámara a media escena, se termina.
        if (cam != null && mc.m_91288_() != cam && phase != Phase.HYPER) {
            stop();
        }
    }

    private static void tickTakeoff(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        RandomSource rnd = level.f_46441_;
        Vec3 base = Vec3.m_82539_(pad);
        Vec3 f = forward();
        Vec3 r = right();

        // Curva del despegue: empuje vertical → arco diagonal en retirada.
        final int LIFT = 60;
        // With the default 140 ticks, ARC = min(110, 98) = 98.
        // Short takeoffs keep an arc stage: ARC never drops below a third of the way from LIFT.
        final int ARC = Math.max(Math.min(takeoff - 30, 98), LIFT + (takeoff - LIFT) / 3);
        double relAlt, retreat;
        // With takeoff 140: ticks 0-24 hover, 25-59 rise eased to 1.6, 60-97 rise to 2.6 while
        // retreating 9 blocks forward, then 98-140 climb to 92.6 and retreat to 15.
        if (t < 25) {
            relAlt = 0; retreat = 0; // corta suspensión
        } else if (t < LIFT) {
            double k = ease((t - 25) / (double) (LIFT - 25));
            relAlt = 1.6 * k; retreat = 0;
        } else if (t < ARC) {
            double k = ease((t - LIFT) / (double) (ARC - LIFT));
            relAlt = 1.6 + k * 1.0; retreat = k * 9;
        } else {
            // k runs from 0 at ARC to 1 at takeoff; the 2.2 power keeps the climb slow at first,
            // so k 0.5 adds only about 19.6 of the 90 blocks.
            double k = (t - ARC) / (double) Math.max(1, takeoff - ARC);
            relAlt = 2.6 + Math.pow(k, 2.2) * 90; retreat = 9 + k * 6;
        }
        // Jitter of up to ±0.015 blocks on x and z during rise and arc only.
        double jit = (t > 25 && t < ARC) ? 0.03 : 0.0; // vibración de despegue
        movePod(base.m_82549_(f.m_82490_(retreat)).m_82520_(0, relAlt, 0)
                .m_82520_((rnd.m_188500_() - 0.5) * jit, 0, (rnd.m_188500_() - 0.5) * jit));

        if (t == 12 && pod != null) {
            pod.setOpenNave(false);
            sound(MainSounds.NAVE_OPEN, 0.8f, 0.8f);
        }
        // Motor: partículas bajo el casco, más densas en el ascenso final.
        if (t > 25) {
            // Two or six passes, each spawning two particles, so 4 particles per tick before ARC
            // and 12 after.
            int strength = t < ARC ? 2 : 6;
            for (int i = 0; i < strength; i++) {
                level.m_7106_(ParticleTypes.f_123744_,
                        podPos.f_82479_ + (rnd.m_188500_() - 0.5) * 0.6, podPos.f_82480_ - 0.1,
                        podPos.f_82481_ + (rnd.m_188500_() - 0.5) * 0.6, 0, -0.15 - rnd.m_188500_() * 0.2, 0);
                level.m_7106_(ParticleTypes.f_123777_,
                        podPos.f_82479_ + (rnd.m_188500_() - 0.5) * 0.8, podPos.f_82480_ - 0.3,
                        podPos.f_82481_ + (rnd.m_188500_() - 0.5) * 0.8, 0, -0.02, 0);
            }
        }
        // Holds 0.2 during rise and arc, then grows 0.04 per tick after ARC, reaching 1 twenty
        // ticks later.
        shake = t > ARC ? Math.min(1f, shake + 0.04f) : (t > 25 ? 0.2f : 0f);

        // Cámara: plano abierto junto a la nave, con inercia.
        Vec3 want;
        // A close fixed spot during the rise, then a far spot 16 ahead and 5 aside; the rate also
        // drops from 0.25 to 0.08, so the switch is a slow glide rather than a cut.
        if (t < LIFT) {
            want = base.m_82549_(f.m_82490_(5)).m_82549_(r.m_82490_(3.2)).m_82520_(0, 2.4, 0);
        } else {
            want = base.m_82549_(f.m_82490_(16)).m_82549_(r.m_82490_(5)).m_82520_(0, 1.8, 0);
        }
        aim(want, podPos.m_82520_(0, 1.0, 0), t < LIFT ? 0.25 : 0.08);

        if (t == takeoff - 8) SpaceFx.cinemaFlash(0.9f, 700); // flash de "casi se va"
        if (t == ARC) sound(() -> SoundEvents.f_11930_, 0.6f, 1.0f);

        // Resetting t makes the HYPER timeout count from the jump; shake is cleared since there is
        // no pod left to shake around.
        if (t >= takeoff) {
            phase = Phase.HYPER;
            t = 0;
            shake = 0f;
            removePod(); // se va a la velocidad de la luz
            SpaceFx.hyperspace(25_000);
            sound(() -> SoundEvents.f_11736_, 1.4f, 0.7f);
        }
    }

    private static void tickLanding(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        RandomSource rnd = level.f_46441_;
        Vec3 top = land.m_82520_(0, 40, 0);
        // Ease-out with power 2.5 from 40 above down to land: at t 22 of TOUCH 44 the pod has
        // covered 1 - 0.5^2.5 ≈ 82% of the drop, about 33 blocks.
        Vec3 now = t <= TOUCH
                ? top.m_82549_(land.m_82546_(top).m_82490_(1.0 - Math.pow(1.0 - t / (double) TOUCH, 2.5)))
                : land;
        movePod(now);
        // The trail runs only for ticks 15-43, the last 29 ticks before touchdown.
        if (t < TOUCH && t > TOUCH - 30) {
            // Descenso: estela bajo el casco.
            for (int i = 0; i < 3; i++) {
                level.m_7106_(ParticleTypes.f_123744_,
                        now.f_82479_ + (rnd.m_188500_() - 0.5) * 0.6, now.f_82480_ - 0.1,
                        now.f_82481_ + (rnd.m_188500_() - 0.5) * 0.6, 0, -0.2, 0);
            }
        }
        if (t == TOUCH) {
            // Ring of 36 particles, 10 degrees apart at radius 0.8, each moving outward from the
            // centre.
            for (int i = 0; i < 36; i++) {
                double a = i / 36.0 * Math.PI * 2.0;
                level.m_7106_(ParticleTypes.f_123796_, land.f_82479_ + Math.cos(a) * 0.8,
                        land.f_82480_ + 0.1, land.f_82481_ + Math.sin(a) * 0.8,
                        Math.cos(a) * 0.25, 0.02, Math.sin(a) * 0.25);
            }
            SpaceFx.cinemaShake(0.7f, 450);
            sound(() -> SoundEvents.f_11913_, 1.6f, 0.4f);
        }
        // The hatch opens 6 ticks after touchdown, at t 50.
        if (t == TOUCH + 6 && pod != null) {
            pod.setOpenNave(true);
        }
        // Plano bajo y cercano que desciende con la nave.
        Vec3 f = forward();
        Vec3 r = right();
        // Camera height drops from 3.2 to 1.8 during the descent and then stays.
        Vec3 want = land.m_82549_(f.m_82490_(8)).m_82549_(r.m_82490_(3.5))
                .m_82520_(0, 3.2 - Math.min(1.0, t / (double) TOUCH) * 1.4, 0);
        aim(want, now.m_82520_(0, 1.0, 0), 0.18);

        // At 72 ticks stop also closes the cinema screen.
        if (t >= LAND_TICKS) stop();
    }

    // ====== El jugador desaparece mientras viaja ======

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        if (phase == Phase.NONE) return;
        Minecraft mc = Minecraft.m_91087_();
        if (event.getEntity() != mc.f_91074_) return;
        // From landing tick 56 (TOUCH + 12) the player is drawn again, before the scene ends at
        // 72.
        if (phase == Phase.LANDING && t >= TOUCH + 12) return; // ya reaparece
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (phase != Phase.NONE && event.getEntity() == Minecraft.m_91087_().f_91074_) {
            event.setResult(Event.Result.DENY);
        }
    }

    /** Cinemática pura: se oculta todo overlay salvo el HUD espacial de la mod. */
    @SubscribeEvent
    public static void onOverlay(RenderGuiOverlayEvent.Pre event) {
        if (phase == Phase.NONE) return;
        String id = event.getOverlay().id().toString();
        // El HUD propio de la mod se conserva.
        if (!id.equals("evsatec:space_hud")) {
            event.setCanceled(true);
        }
    }

    /** Sacudón amortiguado: se suma a los ángulos, bajo control, sin tirar la cámara. */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Con ShipControls activo no se suma nada encima, ni el sacudón del despegue.
        if (ShipControls.active()) return;
        // Uses wall-clock time so the wobble keeps moving between ticks; at shake 1 roll swings up
        // to 1.4 degrees and pitch up to 0.9.
        if (phase == Phase.NONE || shake <= 0f) return;
        double s = System.nanoTime() / 1_000_000_000.0;
        event.setRoll(event.getRoll() + (float) Math.sin(s * 57.0) * 1.4f * shake);
        event.setPitch(event.getPitch() + (float) Math.sin(s * 43.0 + 1.3) * 0.9f * shake);
    }

    /**
     * Pantalla de la cinemática. No pausa el juego; el control del jugador se
     * congela en {@link #onClientTick}, y la pantalla queda para las barras, los
     * textos y el salto con ESC.
     */
    static final class ShipCinemaScreen extends Screen {

        /**
         * Wall-clock open time; the bars grow over the first 500 ms after it.
         */
        private final long openedAt = System.currentTimeMillis();

        ShipCinemaScreen() {
            super(Component.m_237115_("evsatec.building.hangar.cinema"));
        }

        @Override
        public boolean m_7043_() {
            return false;
        }

        @Override
        public void m_280273_(GuiGraphics g) {
            // Sin fondo: el mundo queda a la vista.
        }

        @Override
        public void m_7379_() {
            // Un ESC real funciona como salto, coincidiendo con el hint.
            skip();
            super.m_7379_();
        }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            final int w = f_96543_;
            final int h = f_96544_;
            float in = Mth.m_14036_((System.currentTimeMillis() - openedAt) / 500f, 0f, 1f);
            // Bars reach 11% of screen height each, e.g. 26 px at height 240.
            int bar = Math.round(h * 0.11f * in);
            g.m_280509_(0, 0, w, bar, 0xFF000000);
            g.m_280509_(0, h - bar, w, h, 0xFF000000);
            // Full-alpha version of the scene colour.
            int c = 0xFF000000 | color;

            switch (phase) {
                case TAKEOFF -> {
                    // Título del planeta de destino bajo la barra.
                    GalaxyUi.hGradient(g, 20, h - bar + 8, 160, h - bar + 9, c, 0xFFFFFF & c);
                    // The label switches from the takeoff key to the jump key for the last 40
                    // ticks.
                    g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_(
                            t < takeoff - 40
                                    ? "evsatec.building.hangar.cinema.takeoff"
                                    : "evsatec.building.hangar.cinema.jump")),
                            20, h - bar + 12, 0xFFFFFFFF, true);
                    g.m_280614_(f_96547_, ShipCinema.title, 20, h - bar + 24, c, true);
                }
                case HYPER -> {
                    // Zero to three dots, cycling every 350 ms.
                    int dots = (int) ((System.currentTimeMillis() / 350) % 4);
                    GalaxyUi.centered(g, Component.m_237115_("evsatec.building.hangar.cinema.heading")
                            .m_130946_(".".repeat(dots)), w / 2, h / 2 - 34, 0xFFB8C4D8);
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(w / 2f, h / 2f - 20, 0f);
                    g.m_280168_().m_85841_(2.4f, 2.4f, 1f);
                    Component big = GalaxyUi.bold(ShipCinema.title);
                    // After the move to the centre and the 2.4 scale, drawing at minus half the
                    // text width keeps the enlarged title centred.
                    g.m_280614_(f_96547_, big, -f_96547_.m_92852_(big) / 2, 0, c, true);
                    g.m_280168_().m_85849_();
                    GalaxyUi.centered(g, subtitle, w / 2, h / 2 + 12, 0xFFE0E6F0);
                }
                case LANDING -> {
                    if (t > TOUCH) {
                        // Fades in over 10 ticks after TOUCH and out over the last 8: 0.6 at t 50,
                        // 0.5 at t 68.
                        float a = Mth.m_14036_((t - TOUCH) / 10f, 0f, 1f)
                                * Mth.m_14036_((LAND_TICKS - t) / 8f, 0f, 1f);
                        if (a > 0.1f) {
                            // Alpha goes into the top byte; nothing is drawn while it is at or
                            // below 0.1.
                            int alpha = Math.max(0x1A, Math.round(a * 255f)) << 24;
                            GalaxyUi.centered(g, Component.m_237115_("evsatec.building.hangar.cinema.welcome"),
                                    w / 2, h / 2 + 30, alpha | 0xB8C4D8);
                            g.m_280168_().m_85836_();
                            g.m_280168_().m_252880_(w / 2f, h / 2f + 42, 0f);
                            g.m_280168_().m_85841_(2f, 2f, 1f);
                            Component big = GalaxyUi.bold(ShipCinema.title);
                            g.m_280614_(f_96547_, big, -f_96547_.m_92852_(big) / 2, 0,
                                    alpha | (color & 0xFFFFFF), true);
                            g.m_280168_().m_85849_();
                        }
                    }
                }
                default -> {
                }
            }

            // Hint de salto, esquina superior derecha.
            Component skip = Component.m_237115_("evsatec.building.hangar.cinema.skip");
            // The hint sits 12 px above the bar's lower edge when the bar is taller than 14 px,
            // otherwise 4 px from the top.
            g.m_280614_(f_96547_, skip, w - 10 - f_96547_.m_92852_(skip),
                    bar > 14 ? bar - 12 : 4, 0x90FFFFFF, false);
        }
    }
}
