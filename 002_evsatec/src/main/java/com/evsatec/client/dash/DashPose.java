package com.evsatec.client.dash;

import com.evsatec.config.GalaxyConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * El cuerpo inclinándose hacia donde se dirige el dash, y la sacudida al recibir un golpe.
 *
 * <p>La inclinación entra y sale suavizada, y el ladeo al girar va acotado.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class DashPose {

    // ---------------------------------------------------------------- ajuste
    /** Inclinación (grados) en horizontal, hacia arriba y hacia abajo. */
    private static final float LEAN_FLAT = 16f;
    /**
     * LEAN_UP is negative, so climbing tilts the body the opposite way to LEAN_FLAT and LEAN_DOWN.
     */
    private static final float LEAN_UP   = -35f;
    private static final float LEAN_DOWN = 100f;
    /** Ladeo máximo (grados) al girar durante el dash. */
    private static final float BANK_MAX = 22f;

    // ----------------------------------------------------------------- estado
    private static final class Pose {
        final long startMs;
        /** Hacia donde se va (normalizado). */
        float dx, dy, dz;
        /** Estado suavizado que sí rota. */
        float sx, sy, sz;
        /**
         * Zero means no frame has been drawn yet, and dash() then uses dt = 0.
         */
        long lastNs;
        float bank;
        /**
         * NaN marks that there is no previous heading, so the first bank sample has a turn rate of
         * 0.
         */
        float lastYaw = Float.NaN;
        // Salida: se desliza hasta 0 desde donde estaba, no se corta de golpe.
        long endMs = -1;
        /**
         * This is the weight at the moment end() ran, so ending during the 150 ms ramp fades out
         * from that partial value, not from 1.
         */
        float outFrom = 1f;
        /** Última inclinación calculada; la salida usa la magnitud real, no el tope. */
        float lastLean;

        /**
         * The smoothed direction starts equal to the target, so the first frame does not swing in
         * from zero. A near-zero dir leaves both at 0, and dash() then takes the near-vertical
         * branch.
         */
        Pose(long now, Vec3 dir) {
            this.startMs = now;
            set(dir);
            this.sx = dx;
            this.sy = dy;
            this.sz = dz;
        }

        void set(Vec3 v) {
            double m = v.m_82553_();
            // A near-zero vector keeps the last direction instead of dividing by almost nothing.
            if (m < 1.0E-6) return;
            dx = (float) (v.f_82479_ / m);
            dy = (float) (v.f_82480_ / m);
            dz = (float) (v.f_82481_ / m);
        }
    }

    /** Sacudida de golpe recibido: solo empuja en el plano horizontal. */
    private static final float FLINCH_DEG = 34f;
    private static final long FLINCH_MS = 620;

    private record Flinch(long startMs, float dx, float dz) {}

    /**
     * Both maps are keyed by entity id. Entries leave in onClientTick once faded, expired or no
     * longer a living entity.
     */
    private static final Map<Integer, Pose> POSES = new HashMap<>();
    private static final Map<Integer, Flinch> FLINCH = new HashMap<>();

    private DashPose() {}

    private static boolean on() {
        return GalaxyConfig.client().superDashFx;
    }

    /**
     * This stays true until the tick cleanup, even after the weight has already faded to nothing.
     */
    public static boolean active() {
        return !POSES.isEmpty() || !FLINCH.isEmpty();
    }

    public static void start(int id, Vec3 dir) {
        if (!on()) return;
        // This replaces any pose already stored for the id and restarts the 150 ms ramp.
        POSES.put(id, new Pose(System.currentTimeMillis(), dir));
    }

    public static void update(int id, Vec3 dir) {
        Pose p = POSES.get(id);
        // Updates are ignored once the exit has begun, so the direction stays frozen while fading
        // out.
        if (p != null && p.endMs < 0) p.set(dir);
    }

    public static void end(int id) {
        Pose p = POSES.get(id);
        // A repeated end() does nothing, so the fade is not restarted.
        if (p == null || p.endMs >= 0) return;
        long now = System.currentTimeMillis();
        p.outFrom = weightIn(p, now);
        p.endMs = now;
    }

    public static void flinch(int id, Vec3 hitDir) {
        if (!on()) return;
        Vec3 h = new Vec3(hitDir.f_82479_, 0, hitDir.f_82481_);
        // A purely vertical hit has no horizontal part and produces no flinch.
        if (h.m_82556_() < 1.0E-6) return;
        h = h.m_82541_();
        FLINCH.put(id, new Flinch(System.currentTimeMillis(), (float) h.f_82479_, (float) h.f_82481_));
    }

    public static void clear() {
        POSES.clear();
        FLINCH.clear();
    }

    // ----------------------------------------------------------------- curvas
    private static float weightIn(Pose p, long now) {
        // Cubic ease-out over 150 ms. At 75 ms, u = 0.5 and the weight is 1 - 0.125 = 0.875.
        float t = Mth.m_14036_((now - p.startMs) / 150f, 0f, 1f);
        float u = 1f - t;
        return 1f - u * u * u;
    }

    private static long outMs(Pose p) {
        // The exit lasts 220 ms plus 1.4 ms per degree of lean, counting up to 100°. Lean 16 gives
        // 242 ms and lean 100 gives 360 ms.
        return 220 + (long) (Math.min(100f, Math.abs(p.lastLean)) * 1.4f);
    }

    private static float weight(Pose p, long now) {
        if (p.endMs < 0) return weightIn(p, now);
        float t = Mth.m_14036_((float) (now - p.endMs) / (float) outMs(p), 0f, 1f);
        // Smoothstep from outFrom down to 0. Halfway through, t = 0.5 and the factor is 1 - 0.25 *
        // 2 = 0.5.
        return p.outFrom * (1f - t * t * (3f - 2f * t));
    }

    static float lean(float elevationDeg) {
        // Worked values: elevation 0 gives 16. Elevation 45 up gives 16 - 51 * 0.5 = -9.5.
        // Elevation 90 down gives 100. Anything past ±90 is held at the end value.
        if (elevationDeg >= 0f)
            return LEAN_FLAT + (LEAN_UP - LEAN_FLAT) * Math.min(1f, elevationDeg / 90f);
        return LEAN_FLAT + (LEAN_DOWN - LEAN_FLAT) * Math.min(1f, -elevationDeg / 90f);
    }

    // --------------------------------------------------------------- pintura
    /**
     * Rotación a aplicar al PoseStack, o null si no hay nada que cambiar.
     */
    @Nullable
    public static Quaternionf rotation(LivingEntity e, float pt) {
        if (!on()) return null;
        long now = System.currentTimeMillis();
        Pose p = POSES.isEmpty() ? null : POSES.get(e.m_19879_());
        if (p != null) {
            float w = weight(p, now);
            // A weight of 0.002 or less counts as done, so the flinch below can still show.
            if (w > 0.002f) return dash(p, e, pt, w);
        }
        Flinch f = FLINCH.isEmpty() ? null : FLINCH.get(e.m_19879_());
        if (f == null) return null;
        long age = now - f.startMs();
        // A start time later than now, or an age past 620 ms, gives no rotation.
        if (age < 0 || age > FLINCH_MS) return null;
        float in = Mth.m_14036_(age / 60f, 0f, 1f);
        float k = age / 1000f;
        // The swing rises over the first 60 ms, then oscillates and dies away. At 60 ms: 34 *
        // e^-0.39 * cos 0.54 ≈ 19.8°. The sign flips near 175 ms, where 9k reaches π/2.
        float deg = FLINCH_DEG * Mth.m_14031_(in * (float) Math.PI / 2f)
                * (float) (Math.exp(-k * 6.5) * Math.cos(k * 9.0));
        if (Math.abs(deg) < 0.05f) return null;
        // Eje horizontal perpendicular al golpe: solo se inclina, no se eleva.
        float ax = f.dz();
        float az = -f.dx();
        // 0.017453292 converts degrees to radians.
        return new Quaternionf().rotateAxis(deg * 0.017453292f, ax, 0f, az);
    }

    private static Quaternionf dash(Pose p, LivingEntity e, float pt, float w) {
        long ns = System.nanoTime();
        // Frame time is in seconds and kept between 0 and 0.1 s, so a long stall moves things at
        // most one tenth of a second.
        float dt = p.lastNs == 0 ? 0f : Mth.m_14036_((ns - p.lastNs) / 1_000_000_000f, 0f, 0.1f);
        p.lastNs = ns;

        // Mientras dura el dash, la dirección suavizada persigue a la real.
        if (p.endMs < 0 && dt > 0f) {
            // This exponential chase does not depend on frame rate. At 60 fps, dt ≈ 0.0167 and k ≈
            // 0.21 per frame.
            float k = 1f - (float) Math.exp(-dt * 14f);
            p.sx += (p.dx - p.sx) * k;
            p.sy += (p.dy - p.sy) * k;
            p.sz += (p.dz - p.sz) * k;
            // The vector is renormalised so it stays a unit axis for the bank rotation. It is
            // skipped when opposite directions nearly cancel.
            float len = Mth.m_14116_(p.sx * p.sx + p.sy * p.sy + p.sz * p.sz);
            if (len > 1.0E-4f) {
                p.sx /= len;
                p.sy /= len;
                p.sz /= len;
            }
        }

        float hl = Mth.m_14116_(p.sx * p.sx + p.sz * p.sz);
        // 57.2957... converts radians to degrees. elev is positive when sy points up.
        float elev = (float) (Mth.m_14136_(p.sy, hl) * 57.2957763671875);
        float lean = lean(elev);
        // Lo que el dash mandó de verdad: para bajarlo hay que deshacer esto, y no el tope.
        if (p.endMs < 0) p.lastLean = lean;

        float bodyYaw = Mth.m_14189_(pt, e.f_20884_, e.f_20883_);
        float yawFix = 0f;
        float fx, fz;

        // For a unit direction, hl below 0.12 means about 83° or more from horizontal. There the
        // heading is too unstable to follow.
        if (hl > 0.12f) {
            fx = p.sx / hl;
            fz = p.sz / hl;
            float yawD = (float) (Mth.m_14136_(fz, fx) * 57.2957763671875) - 90f;

            // Lleva el giro del cuerpo hacia la dirección del dash, según cuánto hay de horizontal.
            float horiz = Mth.m_14036_((hl - 0.12f) / 0.2f, 0f, 1f);
            yawFix = Mth.m_14177_(bodyYaw - yawD) * w * horiz;

            // Ladeo proporcional a la velocidad de giro, suavizado.
            if (dt > 0f && p.endMs < 0) {
                float rate = Float.isNaN(p.lastYaw) ? 0f : Mth.m_14177_(yawD - p.lastYaw) / dt;
                // The gain is 0.12, so a 100°/s turn asks for 12° of bank, capped at ±22°.
                float want = Mth.m_14036_(rate * 0.12f, -BANK_MAX, BANK_MAX) * horiz;
                p.bank += (want - p.bank) * (1f - (float) Math.exp(-dt * 8f));
            }
            p.lastYaw = yawD;
        } else {
            // Casi vertical no hay horizonte: el eje sale del cuerpo y el ladeo se desvanece.
            float r = bodyYaw * 0.017453292f;
            fx = -Mth.m_14031_(r);
            fz = Mth.m_14089_(r);
            // The bank keeps 90% per drawn frame, so how fast it fades depends on frame rate.
            p.bank *= 0.9f;
            p.lastYaw = Float.NaN;
        }

        // Lateral a la dirección, en el plano horizontal.
        float sideX = fz;
        float sideZ = -fx;

        Quaternionf q = new Quaternionf();
        // Primero el ladeo alrededor de la dirección y después la inclinación.
        float bank = p.bank * w;
        // Banks under 0.3° are skipped.
        if (Math.abs(bank) > 0.3f) q.rotateAxis(bank * 0.017453292f, p.sx, p.sy, p.sz);
        q.rotateAxis(lean * w * 0.017453292f, sideX, 0f, sideZ);
        if (yawFix != 0f) q.rotateY(yawFix * 0.017453292f);
        return q;
    }

    // ---------------------------------------------------------------- limpieza
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Nothing to do unless something is stored.
        if (event.phase != TickEvent.Phase.END || POSES.isEmpty() && FLINCH.isEmpty()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level, or with the effect switched off, everything is dropped at once.
        if (level == null || !on()) {
            clear();
            return;
        }
        long now = System.currentTimeMillis();
        POSES.entrySet().removeIf(en -> {
            Pose p = en.getValue();
            Entity ent = level.m_6815_(en.getKey());
            if (!(ent instanceof LivingEntity living) || !living.m_6084_()) return true;
            // A fading pose is removed once its exit time has passed.
            if (p.endMs >= 0) return now - p.endMs > outMs(p);
            // Seguro contra quedarse pegado si no llegó el final del dash.
            return now - p.startMs > 15_000;
        });
        // A flinch is removed after 620 ms, or when the id no longer resolves to a living entity.
        FLINCH.entrySet().removeIf(en -> now - en.getValue().startMs() > FLINCH_MS
                || !(level.m_6815_(en.getKey()) instanceof LivingEntity));
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
