package com.evsatec.client.cinematic;

import com.evsatec.EvsaTec;
import com.evsatec.client.SceneCamera;

import java.util.function.Supplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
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

/**
 * Cinemática de las estaciones (mesa de craft y estación de cocina): el
 * jugador camina hasta quedar frente al bloque, se gira hacia él y un marker
 * hace de cámara con planos encuadrados sobre la estación.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class StationCinematic {

    public enum Kind { WORKBENCH, COOK }

    /** Planos de cámara de las estaciones. */
    public enum Shot { TABLE, FORGE, REVEAL, COOK_PREP, COOK_FIRE, COOK_TOSS }

    // ---------- punto de trabajo frente a la estación ----------
    /** Mesa de craft: distancia al frente y desplazamiento lateral. */
    public static final double WORKBENCH_REACH = 1.15, WORKBENCH_SIDE = 0.28;
    /** Estación de cocina. */
    public static final double COOK_REACH = 1.10, COOK_SIDE = 0.32;

    // ---------- caminata ----------
    private static final int    WALK_TIMEOUT = 140;
    /**
     * Ticks without progress before arrival is taken as good. 18 ticks is 0.9 s at 20 TPS.
     */
    private static final int    STUCK_TICKS = 18;
    /**
     * Equals the literal 0.020 used for lastMeters in onClientTick.
     */
    private static final double ARRIVE = 0.020;          // distancia de llegada
    private static final double SETTLE = 0.16;           // por debajo, el último tramo se encaja de golpe
    private static final float  TURN_PER_TICK = 16f;

    // ---------- planos especializados ----------
    private static final double TABLE_YAW = 24, TABLE_LOOK_UP = 0.12, TABLE_SIZE = 0.62, TABLE_MAX_W = 0.86;
    private static final double FORGE_YAW = 46, FORGE_DIST = 2.6, FORGE_HEIGHT = 2.2, FORGE_LOOK_UP = 0.30,
            FORGE_NDC_Y = -0.02, FORGE_SIZE = 0.46;
    private static final double FOV_MIN = 26, FOV_MAX = 75;

    // ---------- estado ----------
    @Nullable private static Kind kind;
    @Nullable private static BlockPos station;
    /**
     * Lowers the chest and head heights used by the shots.
     */
    private static boolean low;
    private static Shot shot = Shot.TABLE;
    private static boolean cameraWanted = true;
    @Nullable private static Supplier<Vec3> focus;        // foco (punto libre) del plano REVEAL
    @Nullable private static Vec3 spot;                   // punto de pie del walk-to
    private static boolean walking;
    private static boolean arrived;
    private static int walkTicks, stuckTicks;
    private static double bestDist;
    private static float wantForward, wantLeft;
    private static boolean wantJump;                      // saltar al chocar contra un escalón
    @Nullable private static Runnable onArrive;
    /** Reach/side pasados a begin; corrigen el yaw final hacia la estación. */
    private static double reachUsed = WORKBENCH_REACH;
    private static double sideUsed = WORKBENCH_SIDE;
    /** Cuerpo clavado: el yaw del jugador se mantiene fijo hacia la estación. */
    private static boolean pinBody;
    private static float faceYawPinned;

    // ---------- cámara ----------
    @Nullable private static net.minecraft.world.entity.Marker cam;
    @Nullable private static CameraType previousType;
    @Nullable private static Vec3 camPos, camLook;
    private static float camFov = 70f;
    private static long lastFrameNs;
    // Ease de salida: al terminar, el marker vuelve hacia los ojos del jugador
    // antes de soltarse. forgeShotNs marca el inicio de la toma FORGE.
    private static long forgeShotNs;
    private static boolean releasing;
    private static long releaseStartNs;

    // ---------- impacto escénico (golpe del martillo) ----------
    private static float shake;   // intensidad de la sacudida
    private static long shakeUntil;
    private static long shakeMs = 1;
    private static float punch;   // cierre de FOV del martillazo (0..1, decae)

    // ---------- posición enviada al servidor ----------
    // Con el marker como cámara, el cliente envía él mismo la posición del
    // jugador al servidor desde el tick.
    private static double sentX = Double.NaN, sentY, sentZ;
    private static float sentYRot, sentXRot;
    private static boolean sentOnGround;
    private static int sinceSent;

    private StationCinematic() {}

    // ===================== ciclo de vida =====================

    public static boolean begin(Kind newKind, BlockPos pos, boolean isLow,
                                double reach, double side, boolean walk, Shot first) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return false;

        // Repetición en el mismo bloque: nada se mueve, sólo la toma.
        if (kind == newKind && pos.equals(station)) {
            shot(first);
            return true;
        }

        // Nueva estación: reorientar y, si hace falta, caminar hasta el punto de trabajo.
        stopWalk();
        kind = newKind;
        station = pos.m_7949_();
        low = isLow;
        shot = first;
        if (first == Shot.FORGE) forgeShotNs = System.nanoTime(); // inicio del empuje de la toma FORGE
        focus = null;
        releasing = false;
        onArrive = null;
        // Must run before findSpot, which starts from the fwd set here.
        orient(mc.f_91073_, pos, player.m_20182_());
        reachUsed = reach;
        sideUsed = side;
        pinBody = false;
        spot = walk ? findSpot(mc.f_91073_, pos, player.m_20182_(), reach, side) : null;
        // A walk is requested but no spot fits, so the player's position becomes the spot. The
        // walk then goes straight to turning in place and pinning.
        if (walk && spot == null) spot = player.m_20182_(); // sin punto libre: se queda donde está
        // arrived is true at once only when no walk was requested.
        arrived = spot == null;
        if (spot != null) {
            walking = true;
            walkTicks = 0;
            stuckTicks = 0;
            bestDist = horizontal(spot.m_82546_(player.m_20182_())).m_82553_();
        }
        return true;
    }

    /**
     * With a marker and eased, state clears at once but the camera keeps easing back. active() is
     * already false during that release.
     */
    public static void end(boolean eased) {
        stopWalk();
        kind = null;
        station = null;
        spot = null;
        focus = null;
        onArrive = null;
        arrived = false;
        pinBody = false;
        if (cam != null && eased) {
            releasing = true;
            releaseStartNs = System.nanoTime();
        } else {
            stopCamera();
        }
    }

    /** Corte seco, sin ease de salida. */
    public static void cut() {
        end(false);
        stopCamera();
    }

    /** ¿Debe mantenerse CinematicHoldScreen? Mientras exista el marker. */
    public static boolean wantsHoldScreen() {
        return cam != null;
    }

    // ===================== control desde las estaciones =====================

    /** Cambia el plano actual. */
    public static void shot(Shot next) {
        // The push clock restarts only when entering FORGE, so repeated shot(FORGE) calls do not
        // reset the push.
        if (next == Shot.FORGE && shot != Shot.FORGE) {
            forgeShotNs = System.nanoTime(); // inicio del empuje de la toma FORGE
        }
        shot = next;
        if (next != Shot.REVEAL) focus = null;
    }

    public static Shot currentShot() { return shot; }

    /** Punto de foco del plano REVEAL. */
    public static void focus(@Nullable Supplier<Vec3> supplier) {
        focus = supplier;
    }

    /** Enciende/apaga la cámara cinemática sin terminar el procedimiento. */
    public static void camera(boolean on) {
        cameraWanted = on;
    }

    /** Se ejecuta al completar la caminata (o al instante si ya se llegó). */
    public static void onArrive(@Nullable Runnable callback) {
        // Runs immediately only if already arrived and still active. Otherwise it replaces any
        // pending callback, and null clears it.
        if (callback != null && arrived && kind != null) {
            callback.run();
        } else {
            onArrive = callback;
        }
    }

    // ===================== consultas =====================

    public static boolean active() { return kind != null; }
    public static boolean active(Kind k) { return kind == k; }
    public static boolean cameraOn() { return cam != null; }
    public static boolean arrived() { return arrived; }
    public static boolean walking() { return walking; }
    @Nullable public static BlockPos station() { return station; }
    /**
     * Current station axes, recomputed by each begin on a new block.
     */
    public static Vec3 forward() { return fwd; }
    public static Vec3 rightVec() { return right; }

    /** Sacudida breve de cámara; no hace nada si ya hay una más fuerte en curso. */
    public static void shake(float strength, int ticks) {
        long now = System.currentTimeMillis();
        // A weaker shake is ignored while a stronger one runs. An equal or stronger one restarts
        // the timer.
        if (now < shakeUntil && shake > strength) return;
        shake = strength;
        // 50 ms per tick. The floor of 1 keeps the fade division in onCameraAngles nonzero.
        shakeMs = Math.max(1, ticks * 50L);
        shakeUntil = now + shakeMs;
    }

    /** Cierre breve del FOV en la toma FORGE (0..1, decae cada tick). */
    public static void punch(float amount) {
        punch = Math.max(punch, Mth.m_14036_(amount, 0f, 1f));
    }

    private static double aspect(Minecraft mc) {
        // Height floored at 1 to avoid dividing by zero. The aspect ratio is floored at 0.5.
        return Math.max(0.5, mc.m_91268_().m_85441_() / (double) Math.max(1, mc.m_91268_().m_85442_()));
    }

    // ===================== orientación y caminata =====================

    private static Vec3 top = Vec3.f_82478_;
    private static Vec3 fwd = new Vec3(0, 0, 1);
    private static Vec3 right = new Vec3(-1, 0, 0);

    private static void orient(Level level, BlockPos pos, Vec3 from) {
        BlockState state = level.m_8055_(pos);
        // An empty collision shape counts as full height. The result is clamped to 0.30..1.0 above
        // the block base.
        double h = state.m_60812_(level, pos).m_83281_() ? 1.0 : state.m_60812_(level, pos).m_83297_(Direction.Axis.Y);
        top = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + Mth.m_14008_(h, 0.30, 1.0),
                pos.m_123343_() + 0.5);
        Vec3 d = top.m_82546_(from);
        // Snapped to the dominant horizontal axis. A tie goes to Z, and a zero Z difference gives
        // +Z.
        fwd = Math.abs(d.f_82479_) > Math.abs(d.f_82481_)
                ? new Vec3(Math.signum(d.f_82479_), 0, 0)
                : new Vec3(0, 0, d.f_82481_ == 0 ? 1 : Math.signum(d.f_82481_));
        // Perpendicular in the horizontal plane. For fwd (0,0,1) it gives (-1,0,0), matching the
        // initial values.
        right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
    }

    /** Punto de pie a reach/side del bloque, el más cercano de las 4 orientaciones. */
    @Nullable
    private static Vec3 findSpot(Level level, BlockPos pos, Vec3 from, double reach, double side) {
        Vec3 center = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        Vec3 bestF = fwd;
        // The candidates are current fwd, both perpendiculars, then the opposite. With a strict <
        // comparison, ties keep the earlier candidate, so the side chosen by orient is preferred.
        Vec3[] dirs = {fwd, new Vec3(fwd.f_82481_, 0, -fwd.f_82479_),
                new Vec3(-fwd.f_82481_, 0, fwd.f_82479_), fwd.m_82548_()};
        for (Vec3 f : dirs) {
            Vec3 r = new Vec3(-f.f_82481_, 0, f.f_82479_);
            Vec3 at = center.m_82546_(f.m_82490_(reach)).m_82546_(r.m_82490_(side));
            if (!standable(level, at)) continue;
            // Distance is measured at the block's y so height differences do not affect the
            // choice.
            double d = at.m_82531_(from.f_82479_, center.f_82480_, from.f_82481_);
            if (d < bestD) {
                bestD = d;
                best = at;
                bestF = f;
            }
        }
        // fwd and right are replaced by the chosen side, so later shots frame from the side the
        // player walks to. When no spot is standable, orient's axes stay.
        if (best != null) {
            fwd = bestF;
            right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        }
        return best;
    }

    /** ¿Cabe el jugador (pies y cabeza libres, suelo firme) en el punto? */
    private static boolean standable(Level level, Vec3 at) {
        // Checks the four corners of a 0.56-wide footprint. Feet shapes up to 0.25 tall are
        // accepted, the block above must be empty, and the block under the centre must not be.
        for (double ox : new double[]{-0.28, 0.28}) {
            for (double oz : new double[]{-0.28, 0.28}) {
                BlockPos feet = BlockPos.m_274561_(at.f_82479_ + ox, at.f_82480_ + 0.05, at.f_82481_ + oz);
                var low = level.m_8055_(feet).m_60812_(level, feet);
                if (!low.m_83281_() && low.m_83297_(Direction.Axis.Y) > 0.25) return false;
                if (!level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) return false;
            }
        }
        BlockPos below = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_);
        return !level.m_8055_(below).m_60812_(level, below).m_83281_();
    }

    private static Vec3 horizontal(Vec3 v) { return new Vec3(v.f_82479_, 0, v.f_82481_); }

    private static float yawOf(Vec3 d) {
        return (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
    }

    /**
     * Yaw hacia la parte superior de la estación, corregido por el
     * desplazamiento lateral del punto de trabajo (sideUsed/reachUsed).
     */
    private static float aimYaw(Vec3 from) {
        Vec3 d = horizontal(top.m_82546_(from));
        if (d.m_82556_() < 1.0E-4) return yawOf(fwd);
        // Subtracts the angle of the work-point offset so the player faces the block centre rather
        // than straight ahead. For the workbench, atan2(0.28, 1.15) is about 13.7 degrees.
        return Mth.m_14177_(yawOf(d)
                - (float) Math.toDegrees(Math.atan2(sideUsed, reachUsed)));
    }

    // ===================== tick y cámara =====================

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;

        // END runs every tick, even with no player or no walk. holdBody and sendMovement handle
        // null themselves.
        if (event.phase == TickEvent.Phase.END) {
            // Decae el punch del martillazo: ~0.4 s a 20 TPS.
            punch = Math.max(0f, punch - 0.12f);
            holdBody(player);
            sendMovement(mc, player);
            return;
        }

        if (player == null || mc.f_91073_ == null) { if (kind != null) end(false); return; }
        if (!walking || spot == null) return;

        // Daño, montura, vuelo, sueño o planeo: se abandona la caminata.
        if (player.f_20916_ > 0 || player.m_20159_() || player.m_150110_().f_35935_
                || player.m_5803_() || player.m_21255_()) {
            stopWalk();
            // The body is pinned only if the player is hurt while on the ground. Other
            // interruptions arrive without pinning.
            if (player.f_20916_ > 0 && player.m_20096_()) {
                pin(player, aimYaw(player.m_20182_()));
            }
            arrive();
            return;
        }

        Vec3 d = horizontal(spot.m_82546_(player.m_20182_()));
        double dist = d.m_82553_();
        walkTicks++;

        // Último tramo: se encaja al jugador en el punto de un solo movimiento.
        if (dist >= ARRIVE && dist < SETTLE && player.m_20096_()) {
            player.m_6478_(MoverType.SELF, d);
            player.m_20334_(0, player.m_20184_().f_82480_, 0);
            d = horizontal(spot.m_82546_(player.m_20182_()));
            dist = d.m_82553_();
            // If the snap move leaves the player 0.020 or more from the spot (something blocked
            // it), the distance is forced to zero. The arrival branch then ends the walk instead
            // of retrying the snap every tick.
            if (dist >= ARRIVE) dist = 0.0;
        }

        // Cerca del punto se encara la estación; lejos, la dirección de la estación.
        float faceYaw = dist < 0.9 ? aimYaw(player.m_20182_()) : yawOf(fwd);
        boolean lastMeters = dist < 0.020;
        if (lastMeters) {
            // Llegada: detener el avance y terminar de girar hacia la estación.
            wantForward = 0f;
            wantLeft = 0f;
            wantJump = false;
            player.f_20902_ = 0f;
            player.f_20900_ = 0f;
            float yaw = Mth.m_14148_(player.m_146908_(), faceYaw, TURN_PER_TICK);
            turn(player, yaw);
            if (Math.abs(Mth.m_14177_(yaw - faceYaw)) < 1f
                    || walkTicks > WALK_TIMEOUT) {
                stopWalk();
                pin(player, faceYaw);
                arrive();
            }
            return;
        }
        // Progress counts only if the best distance improves by more than 0.015. Smaller gains or
        // going backwards add to stuckTicks.
        if (dist < bestDist - 0.015) {
            bestDist = dist;
            stuckTicks = 0;
        } else if (++stuckTicks > STUCK_TICKS || walkTicks > WALK_TIMEOUT) {
            // Sin progreso o sin tiempo: se da la llegada por buena.
            stopWalk();
            pin(player, aimYaw(player.m_20182_()));
            arrive();
            return;
        }

        // Far away, head straight for the spot. Close in, turn toward the station while strafing
        // to the spot.
        float wantYaw = dist > 0.9
                ? yawOf(d) : faceYaw;
        float yaw = Mth.m_14148_(player.m_146908_(), wantYaw, TURN_PER_TICK);
        turn(player, yaw);

        // Descomponer el tramo restante en avance y lateral respecto al yaw actual.
        double rad = Math.toRadians(yaw);
        // Same convention as yawOf: yaw 0 looks along +Z, so forward is (-sin, cos).
        double fx = -Math.sin(rad), fz = Math.cos(rad);   // frente
        double lx = Math.cos(rad), lz = Math.sin(rad);    // izquierda
        double along = d.f_82479_ * fx + d.f_82481_ * fz; // avance pendiente hacia el punto
        double side = d.f_82479_ * lx + d.f_82481_ * lz;  // +left / -right
        // The speed magnitude is clamped to 0.22..0.8 and then divided by dist, so along and side
        // become a direction scaled to that speed. Examples: dist 0.1 gives 0.26, so scale 2.6;
        // dist 0.05 clamps to 0.22, so scale 4.4; dist 1 clamps to 0.8, so scale 0.8.
        double scale = Mth.m_14008_(dist * 2.6, 0.22, 0.8) / Math.max(0.001, dist);
        wantForward = (float) Mth.m_14008_(along * scale, -0.8, 0.8);
        wantLeft = (float) Mth.m_14008_(side * scale, -0.8, 0.8);
        // Saltar si choca contra algo en el suelo y lleva unos ticks sin avanzar.
        wantJump = player.f_19862_ && player.m_20096_() && stuckTicks > 3;
        // También directamente en el jugador para que cuente ya en este tick.
        player.f_20902_ = wantForward;
        player.f_20900_ = wantLeft;
        player.m_6862_(wantJump);
        player.m_6858_(false);
    }

    /** Envía la posición del jugador al servidor mientras el marker es la cámara. */
    private static void sendMovement(Minecraft mc,
                                     @Nullable LocalPlayer player) {
        if (cam == null || player == null || mc.m_91288_() != cam) {
            // NaN makes the first tick after the marker becomes the camera send a packet
            // unconditionally.
            sentX = Double.NaN; // fuerza el envío en la siguiente activación
            return;
        }
        net.minecraft.client.multiplayer.ClientPacketListener conn = mc.m_91403_();
        if (conn == null || player.m_20159_()) return;
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        float yr = player.m_146908_(), xr = player.m_146909_();
        boolean og = player.m_20096_();
        sinceSent++;
        // The threshold applies to the squared distance: 4.0E-8 equals a move of 0.0002 blocks. A
        // NaN sentX always counts as moved.
        boolean moved = Double.isNaN(sentX)
                || (x - sentX) * (x - sentX) + (y - sentY) * (y - sentY)
                + (z - sentZ) * (z - sentZ) > 4.0E-8;
        boolean turned = yr != sentYRot || xr != sentXRot;
        // Even with no change, a packet still goes out once sinceSent reaches 20 ticks.
        if (!moved && !turned && og == sentOnGround && sinceSent < 20) return;
        conn.m_104955_(new net.minecraft.network.protocol.game.ServerboundMovePlayerPacket.PosRot(
                x, y, z, yr, xr, og));
        sentX = x;
        sentY = y;
        sentZ = z;
        sentYRot = yr;
        sentXRot = xr;
        sentOnGround = og;
        sinceSent = 0;
    }

    /** Sustituye la entrada de movimiento mientras se camina hacia la estación. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onMovementInput(net.minecraftforge.client.event.MovementInputUpdateEvent event) {
        // Runs last among listeners, so these values override input set by earlier handlers.
        if (!walking || event.getEntity() != Minecraft.m_91087_().f_91074_) return;
        Input in = event.getInput();
        in.f_108567_ = wantForward;
        in.f_108566_ = wantLeft;
        // Key flags mirror the signs of the impulses. Sneak is always released.
        in.f_108568_ = wantForward > 0;
        in.f_108569_ = wantForward < 0;
        in.f_108570_ = wantLeft > 0;
        in.f_108571_ = wantLeft < 0;
        in.f_108572_ = wantJump;
        in.f_108573_ = false;
    }

    /** Gira cuerpo y cabeza al yaw y baja la mirada poco a poco. */
    private static void turn(LocalPlayer player, float yaw) {
        player.m_146922_(yaw);
        player.m_5616_(yaw);
        player.m_146926_(Mth.m_14148_(player.m_146909_(), 28f, 6f));
    }

    /** Clava el yaw del cuerpo hacia la estación hasta end(). */
    private static void pin(LocalPlayer player, float yaw) {
        faceYawPinned = yaw;
        pinBody = true;
        player.m_146922_(yaw);
        player.f_19859_ = yaw;
        holdBody(player);
    }

    private static void holdBody(@Nullable LocalPlayer player) {
        // Skipped while walking so that turn() controls the yaw.
        if (!pinBody || player == null || kind == null || walking) return;
        if (player.m_20159_() || player.m_5803_()
                || player.m_150110_().f_35935_) return; // situación real: la soltamos
        float yaw = faceYawPinned;
        // The yaw is only rewritten when it has drifted more than 0.01 degrees.
        if (Math.abs(Mth.m_14177_(player.m_146908_() - yaw)) > 0.01f) {
            player.m_146922_(yaw);
            player.f_19859_ = yaw;
        }
        player.f_20883_ = yaw;
        player.f_20884_ = yaw;
        player.f_20885_ = yaw;
        player.f_20886_ = yaw;
    }

    /** Detiene la caminata y suelta las entradas de movimiento. */
    private static void stopWalk() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Player inputs are zeroed only if a walk was running. The wanted values always reset.
        if (walking && player != null) {
            player.f_20902_ = 0f;
            player.f_20900_ = 0f;
            player.m_6862_(false);
        }
        walking = false;
        wantForward = 0f;
        wantLeft = 0f;
        wantJump = false;
    }

    private static void arrive() {
        // Fires at most once per begin. The callback is cleared before it runs, and an exception
        // is logged so the tick carries on.
        if (arrived) return;
        arrived = true;
        Runnable callback = onArrive;
        onArrive = null;
        if (callback != null) {
            try {
                callback.run();
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.warn("[DB Galaxy] Cinematica: fallo al llegar a la estacion", e);
            }
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) { stopCamera(); return; }
        boolean want = kind != null && cameraWanted;
        // A running release keeps the camera alive after end() clears kind.
        if (!want && !releasing) { stopCamera(); return; }

        // Otro sistema cambió la entidad de cámara: soltar el marker sin tocarla.
        if (cam != null && mc.m_91288_() != cam) {
            cam = null;
            if (previousType != null) mc.f_91066_.m_92157_(previousType);
            previousType = null;
            releasing = false;
            return;
        }

        long now = System.nanoTime();
        float pt = event.renderTickTime;

        if (cam == null) {
            // Releasing with no marker has nothing to ease, so the flag is just cleared.
            if (releasing) { releasing = false; return; } // ya nada que soltar
            if (!startCamera(mc)) return;
            camPos = player.m_20299_(pt);
            camLook = camPos.m_82549_(player.m_20252_(pt).m_82490_(2));
            camFov = userFov(mc);
            lastFrameNs = now;
        }

        // Clamped to 0.1 s so a stall does not jump the camera. The first frame after a start
        // gives dt 0.
        float dt = Mth.m_14036_((now - lastFrameNs) / 1_000_000_000f, 0f, 0.1f);
        lastFrameNs = now;

        Vec3 wantPos;
        Vec3 wantLook;
        float fov;
        float speed;
        if (releasing) {
            // Ease de salida: volver a los ojos del jugador y soltar al llegar o a los 0.7 s.
            wantPos = player.m_20299_(pt);
            wantLook = wantPos.m_82549_(player.m_20252_(pt).m_82490_(2));
            fov = userFov(mc);
            speed = 7f;
            double left = camPos == null ? 0 : camPos.m_82554_(wantPos);
            // Release finishes within 0.12 blocks of the eyes or after 0.7 s, whichever comes
            // first.
            if (left < 0.12 || now - releaseStartNs > 700_000_000L) {
                releasing = false;
                stopCamera();
                return;
            }
        } else {
            Framing fr = framing(mc, player, pt, now);
            wantPos = clear(mc, fr.pos, fr.anchor);
            wantLook = fr.look;
            fov = fr.fov;

            // Si un bloque tapaba el plano, la cámara se acerca: se abre el FOV
            // para mantener el encuadre.
            if (kind == Kind.WORKBENCH && wantPos.m_82557_(fr.pos) > 1.0e-4) {
                wantLook = fr.look.m_82549_(wantPos.m_82546_(fr.pos));
                double before = fr.pos.m_82554_(fr.anchor);
                // Floored at 0.30 so a camera pushed very close cannot demand a near-180 FOV.
                double after = Math.max(0.30, wantPos.m_82554_(fr.anchor));
                double fov2 = 2.0 * Math.atan(Math.tan(Math.toRadians(fr.fov) * 0.5) * before / after);
                fov = (float) Mth.m_14008_(Math.toDegrees(fov2), FOV_MIN, FOV_MAX);
            }

            speed = walking ? 2.6f : fr.speed;
        }
        // Exponential smoothing, independent of frame rate. At speed 3 and dt 1/60 s, k is about
        // 0.049 per frame.
        float k = 1f - (float) Math.exp(-dt * speed);
        camPos = camPos == null ? wantPos : camPos.m_82549_(wantPos.m_82546_(camPos).m_82490_(k));
        // La mirada sigue algo más rápido que la posición.
        camLook = camLook == null ? wantLook
                : camLook.m_82549_(wantLook.m_82546_(camLook).m_82490_(Math.min(1f, k * 1.4f)));
        camFov += (fov - camFov) * Math.min(1f, dt * 8f);

        placeCamera(camPos, camLook);

        // Pantalla de espera mientras dura la cámara.
        if (mc.f_91080_ == null) mc.m_91152_(new CinematicHoldScreen());
    }

    // ===================== planos =====================

    private record Framing(Vec3 pos, Vec3 look, Vec3 anchor, float fov, float speed) {}

    /**
     * The three values are distance, height and zoom, clamped in framing to 0.4..3, 0.6..3 and
     * 0.5..1.6.
     */
    public static Supplier<float[]> cfgTable = () -> new float[]{1f,1.5f,1f};
    public static Supplier<float[]> tableSafe = () -> null;

    private static float userFov(Minecraft mc) {
        // The user FOV is clamped to 30..110 before use.
        return Mth.m_14045_(mc.f_91066_.m_231837_().m_231551_(), 30, 110);
    }

    private static Framing framing(Minecraft mc, LocalPlayer player, float pt, long now) {
        Vec3 feet = player.m_20318_(pt);
        // Low stations lower the chest point, except in COOK_TOSS.
        Vec3 chest = feet.m_82520_(0, low && shot != Shot.COOK_TOSS ? 0.8 : 1.2, 0);
        Vec3 head = feet.m_82520_(0, low ? 1.15 : 1.6, 0);
        double t = now / 1_000_000_000.0;
        float user = userFov(mc);
        switch (shot) {
            case FORGE: {
                // Empuje lento hacia la estación desde el inicio de la toma, con balanceo.
                double since = Math.max(0.0, (now - forgeShotNs) / 1_000_000_000.0);
                // Push goes from 1.06 toward 0.97 with a 1.6 s time constant. After 1.6 s it is
                // about 1.003 times FORGE_DIST.
                double push = 1.06 - 0.09 * (1.0 - Math.exp(-since / 1.6));
                Vec3 sway = new Vec3(Math.sin(t * 0.83) * 0.022 + Math.sin(t * 1.91 + 0.7) * 0.009,
                        Math.sin(t * 0.61 + 1.3) * 0.018 + Math.sin(t * 1.47) * 0.007,
                        Math.sin(t * 0.71 + 2.1) * 0.02);
                Shot3 f = fixedShot(mc, FORGE_YAW, FORGE_DIST * push, FORGE_HEIGHT, FORGE_LOOK_UP, 0, FORGE_NDC_Y,
                        FORGE_SIZE, 0.9, null, 1f);
                Vec3 aimSway = new Vec3(Math.sin(t * 0.67 + 0.4) * 0.012, Math.sin(t * 0.89 + 2.2) * 0.01,
                        Math.sin(t * 0.53 + 1.1) * 0.012);
                // A full punch narrows the FOV by 6%. It decays by 0.12 per tick, so from 1 it
                // reaches 0 in 9 ticks.
                float fov = f.fov() * (1f - 0.06f * punch);
                Vec3 impact = top.m_82520_(0, 0.05, 0);
                return new Framing(f.pos().m_82549_(sway), f.look().m_82549_(sway).m_82549_(aimSway), impact, fov,
                        3.2f);
            }
            case REVEAL: {
                // Acercarse al objeto revelado desde la toma FORGE.
                Vec3 item = focus != null ? focus.get() : top.m_82520_(0, 0.8, 0);
                Shot3 f = fixedShot(mc, FORGE_YAW, FORGE_DIST, FORGE_HEIGHT, FORGE_LOOK_UP, 0, FORGE_NDC_Y,
                        FORGE_SIZE, 0.9, null, 1f);
                // The camera starts from the un-pushed FORGE position and moves 30% of the way
                // toward the item.
                Vec3 pos = f.pos().m_82549_(item.m_82546_(f.pos()).m_82490_(0.3));
                double aspect = aspect(mc);
                double tv = Math.tan(Math.toRadians(42.0) * 0.5);
                Vec3 dir = aimDir(pos, item, 0, 0.06, tv, tv * aspect);
                return new Framing(pos, pos.m_82549_(dir.m_82490_(3)), item, 42f, 3f);
            }
            case COOK_PREP: {
                Vec3 work = feet.m_82549_(fwd.m_82490_(0.8)).m_82549_(right.m_82490_(0.22))
                        .m_82520_(0, low ? 0.3 : 0.95, 0);
                return frame(mc, chest, work, 1.05, 1.15, -0.66, -0.22, -0.12, user * 0.85f, 3f, head);
            }
            case COOK_FIRE: {
                Vec3 pan = feet.m_82549_(fwd.m_82490_(1.05)).m_82549_(right.m_82490_(0.4))
                        .m_82520_(0, low ? 0.72 : 1.0, 0);
                return frame(mc, chest, pan, 1.3, 0.95, -0.64, -0.2, -0.06, user * 0.9f, 3f, head);
            }
            case COOK_TOSS: {
                Vec3 pan = feet.m_82549_(fwd.m_82490_(1.0)).m_82549_(right.m_82490_(0.4))
                        .m_82520_(0, low ? 0.9 : 1.25, 0);
                return frame(mc, chest, pan, 1.9, 0.45, -0.18, 0.16, 0.1, user * 0.95f, 3.2f, head);
            }
            default: {
                // While walking, the table shot uses a fixed 62-degree FOV.
                if (walking) {
                    return frame(mc, chest, top, 2.1, 1.25, -0.3, 0.18, -0.05, 62f, 2.6f, head);
                }
                float[] t3 = cfgTable.get();
                double dist = Mth.m_14036_(t3[0], 0.4f, 3f);
                double up = Mth.m_14036_(t3[1], 0.6f, 3f);
                float zoom = Mth.m_14036_(t3[2], 0.5f, 1.6f);
                float[] safe = tableSafe.get();
                // safe holds horizontal min/max in [0],[1] and vertical min/max in [2],[3]. The
                // shot aims at the zone centre. A null safe means centre (0, 0) and a height-only
                // fit.
                double cx = safe == null ? 0.0 : (safe[0] + safe[1]) * 0.5;
                double cy = safe == null ? 0.0 : (safe[2] + safe[3]) * 0.5;
                Shot3 f = fixedShot(mc, TABLE_YAW, dist, up, TABLE_LOOK_UP, cx, cy, TABLE_SIZE, TABLE_MAX_W, safe, zoom);
                // Si la cámara queda justo sobre la cabeza del jugador, subirla.
                Vec3 headTop = feet.m_82520_(0, 2.35, 0);
                double flat = horizontal(f.pos().m_82546_(headTop)).m_82553_();
                double need = headTop.f_82480_ + 0.35 - f.pos().f_82480_;
                double w = Mth.m_14008_((0.75 - flat) / 0.25, 0.0, 1.0);
                if (need > 0 && w > 0) {
                    f = fixedShot(mc, TABLE_YAW, dist, up + need * w, TABLE_LOOK_UP, cx, cy, TABLE_SIZE, TABLE_MAX_W,
                            safe, zoom);
                }
                return new Framing(f.pos(), f.look(), top.m_82520_(0, 0.12, 0), f.fov(), 4f);
            }
        }
    }

    private record Shot3(Vec3 pos, Vec3 look, float fov) {}

    /**
     * Toma de encuadre fijo: cámara a yawOff/dist/height de la estación, con
     * `top` + lookUp en (ndcX, ndcY). El FOV se ajusta iterando para que el
     * bloque ocupe `size` en vertical (y, con zona segura, `maxW` de su ancho en
     * horizontal); después se aplica el zoom.
     */
    private static Shot3 fixedShot(Minecraft mc, double yawOff, double dist, double height,
                                   double lookUp, double ndcX, double ndcY, double size, double maxW, @Nullable float[] safe, float zoom) {
        double aspect = aspect(mc);
        double a = Math.toRadians(yawOff);
        Vec3 h = fwd.m_82490_(Math.cos(a)).m_82546_(right.m_82490_(Math.sin(a)));
        Vec3 pos = top.m_82546_(h.m_82490_(dist)).m_82520_(0, height, 0);
        Vec3 aim = top.m_82520_(0, lookUp, 0);
        double fov = 50;
        // Fixed-point fit starting at 50 degrees. Each pass rescales the half-angle tangent by k,
        // so the projected top face spans `size` of the half-screen. After 8 passes the result is
        // used whether or not it converged.
        for (int it = 0; it < 8; it++) {
            double tv = Math.tan(Math.toRadians(fov) * 0.5);
            double th = tv * aspect;
            Vec3 d = aimDir(pos, aim, ndcX, ndcY, tv, th);
            Vec3 r = d.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            Vec3 u = r.m_82537_(d);
            // Esquinas de la cara superior del bloque proyectadas a NDC.
            double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
            double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (int c = 0; c < 4; c++) {
                Vec3 corner = top
                        .m_82549_(fwd.m_82490_(((c & 1) == 0) ? -0.5 : 0.5))
                        .m_82549_(right.m_82490_(((c & 2) == 0) ? -0.5 : 0.5));
                Vec3 v = corner.m_82546_(pos);
                // Depth floored at 0.05 so corners beside or behind the camera do not divide by
                // zero or flip sign.
                double z = Math.max(0.05, v.m_82526_(d));
                double x = v.m_82526_(r) / z / th;
                double y = v.m_82526_(u) / z / tv;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            }
            // Encuadre vertical y, si hay zona segura, también horizontal.
            double k = ((maxY - minY) * 0.5) / size;
            if (safe != null) {
                // The safe-zone half-width is floored at 0.10 so a collapsed zone cannot blow up
                // the FOV.
                k = Math.max(k, ((maxX - minX) * 0.5) / (maxW * Math.max(0.10, (safe[1] - safe[0]) * 0.5)));
            }
            fov = Mth.m_14008_(Math.toDegrees(2.0 * Math.atan(tv * k)), FOV_MIN, FOV_MAX);
        }
        // Zoom is applied after fitting, so values above 1 widen the shot and below 1 narrow it.
        // The result is still clamped to 26..75.
        fov = Mth.m_14008_(fov * zoom, FOV_MIN, FOV_MAX);
        double tv = Math.tan(Math.toRadians(fov) * 0.5);
        Vec3 d = aimDir(pos, aim, ndcX, ndcY, tv, tv * aspect);
        return new Shot3(pos, pos.m_82549_(d.m_82490_(3)), (float) fov);
    }

    /** Yaw/pitch para que `aim` caiga en el NDC pedido desde `pos` (convergencia). */
    private static Vec3 aimDir(Vec3 pos, Vec3 aim, double ndcX, double ndcY, double tv, double th) {
        Vec3 v = aim.m_82546_(pos);
        double yaw = Math.atan2(-v.f_82479_, v.f_82481_);
        double pitch = -Math.atan2(v.f_82480_, Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_));
        // Six corrections to yaw and pitch move the projection of `aim` toward (ndcX, ndcY). The
        // starting point is the direct aim.
        for (int it = 0; it < 6; it++) {
            Vec3 d = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch),
                    Math.cos(yaw) * Math.cos(pitch));
            Vec3 r = d.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            Vec3 u = r.m_82537_(d);
            double z = Math.max(0.05, v.m_82526_(d));
            double nx = (v.m_82526_(r) / z) / th;
            double ny = (v.m_82526_(u) / z) / tv;
            yaw += Math.atan(nx * th) - Math.atan(ndcX * th);
            pitch -= Math.atan(ny * tv) - Math.atan(ndcY * tv);
        }
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** Plano de tres cuartos desde detrás de `eye` hacia `target`. */
    private static Framing frame(Minecraft mc, Vec3 eye, Vec3 target, double back, double height,
                                 double ndcP, double ndcS, double ndcY, float fovDeg, float speed, Vec3 anchor) {
        double aspect = aspect(mc);
        double vfov = Math.toRadians(fovDeg);
        double tv = Math.tan(vfov * 0.5);
        double th = tv * aspect;
        // Desplazamiento lateral r tal que el ángulo entre eye y target en pantalla
        // iguale atan(ndcS*th) − atan(ndcP*th).
        Vec3 rel = target.m_82546_(eye);
        double sx = rel.f_82479_ * right.f_82479_ + rel.f_82481_ * right.f_82481_;
        double sz = rel.f_82479_ * fwd.f_82479_ + rel.f_82481_ * fwd.f_82481_;
        double targetAngle = Math.atan(ndcS * th) - Math.atan(ndcP * th);
        double bestR = 0, bestErr = Double.MAX_VALUE;
        // Brute-force search of lateral offsets from 0 to 3.6 in steps of 0.06 (61 samples). The
        // first offset with the smallest error wins.
        for (int i = 0; i <= 60; i++) {
            double r = i * 0.06;
            double aE = Math.atan2(-r, back);
            double aS = Math.atan2(sx - r, sz + back);
            double err = Math.abs(aS - aE - targetAngle);
            if (err < bestErr) { bestErr = err; bestR = r; }
        }
        double aE = Math.atan2(-bestR, back);
        double yaw = aE - Math.atan(ndcP * th);
        Vec3 dirH = right.m_82490_(Math.sin(yaw)).m_82549_(fwd.m_82490_(Math.cos(yaw)));
        Vec3 pos = new Vec3(eye.f_82479_, target.f_82480_ + height, eye.f_82481_)
                .m_82549_(right.m_82490_(bestR)).m_82546_(fwd.m_82490_(back));
        // Target a la altura NDC pedida.
        Vec3 toS = target.m_82546_(pos);
        // The horizontal distance is floored at 0.20 so a target almost straight above or below
        // does not give a near-vertical pitch.
        double dh = Math.max(0.20, toS.f_82479_ * dirH.f_82479_ + toS.f_82481_ * dirH.f_82481_);
        double pitchUp = Math.atan2(toS.f_82480_, dh) - Math.atan(ndcY * tv);
        Vec3 look = pos.m_82549_(dirH.m_82490_(Math.cos(pitchUp) * 3.0)).m_82520_(0, Math.sin(pitchUp) * 3.0, 0);
        return new Framing(pos, look, anchor, fovDeg, speed);
    }

    // ===================== marker: spawn, pose, destrucción =====================

    private static boolean startCamera(Minecraft mc) {
        if (cam != null) return true;
        if (mc.f_91073_ == null || mc.f_91074_ == null) return false;
        // No competir con otra cámara de escena activa.
        if (SceneCamera.any() || SceneCamera.othersActive()) return false;
        cam = new net.minecraft.world.entity.Marker(
                net.minecraft.world.entity.EntityType.f_147036_, mc.f_91073_);
        // Saved so stopCamera or a takeover can restore it.
        previousType = mc.f_91066_.m_92176_();
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        mc.m_91118_(cam);
        return true;
    }

    private static void placeCamera(Vec3 pos, Vec3 look) {
        if (cam == null) return;
        Vec3 d = look.m_82546_(pos);
        double h = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        // Horizontal length floored to keep a straight-down look finite. Pitch is clamped to ±89.
        float pitch = (float) Mth.m_14008_(
                -Math.toDegrees(Math.atan2(d.f_82480_, Math.max(0.001, h))), -89.0, 89.0);
        cam.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        cam.m_146922_(yaw);
        cam.m_146926_(pitch);
        cam.m_146867_();
    }

    private static void stopCamera() {
        Minecraft mc = Minecraft.m_91087_();
        if (cam != null) {
            // Switches back to the player only if the marker is still the camera.
            if (mc.m_91288_() == cam && mc.f_91074_ != null) mc.m_91118_(mc.f_91074_);
            if (previousType != null) mc.f_91066_.m_92157_(previousType);
            // Closes the screen only if it is the cinematic hold screen.
            if (mc.f_91080_ instanceof CinematicHoldScreen) mc.m_91152_(null);
        }
        cam = null;
        previousType = null;
        camPos = null;
        camLook = null;
        // Stopping the camera also cancels any running shake.
        shakeUntil = 0L;
        releasing = false;
    }

    // ===================== escena: oclusión =====================

    private static Vec3 clear(Minecraft mc, Vec3 want, Vec3 anchor) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return want;
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(anchor, want,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
        if (hit.m_6662_() == HitResult.Type.MISS) return want;
        Vec3 back = anchor.m_82546_(hit.m_82450_());
        // Backs 0.25 from the hit toward the anchor. If the hit is at the anchor, the hit point is
        // used.
        return back.m_82556_() < 1.0e-4 ? hit.m_82450_()
                : hit.m_82450_().m_82549_(back.m_82541_().m_82490_(0.25));
    }

    // ===================== eventos de cámara/HUD =====================

    /** Sacudida de cámara mientras dura shake, atenuándose hasta shakeUntil. */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (cam == null) return;
        long now = System.currentTimeMillis();
        if (now >= shakeUntil) return;
        double t = System.nanoTime() / 1_000_000_000.0;
        // Linear fade from full strength to zero at shakeUntil.
        float k = shake * ((float) (shakeUntil - now) / shakeMs);
        event.setRoll(event.getRoll() + (float) Math.sin(t * 61) * 2.0f * k);
        event.setPitch(event.getPitch() + (float) Math.sin(t * 47 + 1.1) * 1.2f * k);
        event.setYaw(event.getYaw() + (float) Math.sin(t * 53 + 2.3) * 1.2f * k);
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Leaves FOV alone when the configured FOV is not in use.
        if (cam == null || !event.usedConfiguredFov()) return;
        event.setFOV(camFov);
    }

    /** Sin mano en primera persona mientras la cámara está activa. */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (cam != null) event.setCanceled(true);
    }

    /** Sin HUD mientras la cámara está activa. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
        if (cam != null) {
            event.setCanceled(true);
        }
    }

    /** Sin interacciones locales (atacar, usar, elegir) mientras la cámara está activa. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (cam == null) return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /** Sin nameplate del propio jugador en la toma. */
    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (cam != null && event.getEntity() == Minecraft.m_91087_().f_91074_) {
            event.setResult(Event.Result.DENY);
        }
    }

    /** Desconexión a media cinemática: soltar y limpiar todo. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        end(false);
        stopCamera();
    }
}
