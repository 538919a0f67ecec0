package com.evsatec.client.armor3d;

import com.evsatec.EvsaTec;
import com.evsatec.armor3d.A3Registry;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Estela en el corte de las armas que la declaran ({@code trail}).
 *
 * Captura la punta y la base de la hoja cada frame mientras se dibuja el nivel y las
 * dibuja por separado en una etapa posterior. En los shadow pass ni se miran.
 *
 * La estela solo aparece si la punta se mueve, respecto del portador, más rápido que el
 * {@code minSpeed} del arma y hay combate activo.
 *
 * Cada tramo entre dos muestras se interpola con Catmull-Rom en subsegmentos, y cada
 * subsegmento aporta un quad entre los bordes consecutivos, de modo que la estela
 * dibuja una curva y no segmentos rectos.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
@SuppressWarnings("removal")
public final class A3Trails {

    /**
     * Base, tip and holder positions are in world coordinates, and nanos is the time the sample
     * was taken.
     */
    private record Sample(long nanos,
                          double bx, double by, double bz,
                          double tx, double ty, double tz,
                          double ex, double ey, double ez,
                          boolean active) {}
    private record Pending(int key, A3Registry.Trail trail,
                           Vector3f base, Vector3f tip, Vec3 entityPos, boolean active) {}
    private static final class Track {
        final ArrayDeque<Sample> samples = new ArrayDeque<>();
        A3Registry.Trail trail = A3Registry.Trail.DEFAULT;
        long lastMs;
    }

    private static final int MAX_SAMPLES = 48;
    /** Un track que deja de recibir capturas se borra pasado este tiempo. */
    private static final long FORGET_MS = 1500L;

    private static final Map<Integer, Track> TRACKS = new HashMap<>();
    private static final Map<Integer, Pending> PENDING = new HashMap<>();
    private static boolean inLevel;
    private static long lastError;

    private A3Trails() {}

    /** Registra la base y la punta de la hoja con la pose actual para dibujarlas después. */
    static void capture(LivingEntity holder, A3HeldItems.Prepared prep, PoseStack ps, boolean left) {
        // Captures are taken only between the level stages and AFTER_ENTITIES, and never during a
        // shadow pass.
        if (!inLevel || shadowPass()) return;
        try {
            A3Registry.WeaponAnim wa = Armor3DModels.weaponAnimOf(prep.hit.entry().model());
            A3Registry.Trail trail = wa == null ? null : wa.trail();
            if (trail == null) return;
            // píxeles del modelo → unidades centradas en el bloque.
            // {@code from} desplaza la base desde la empuñadura hacia la punta.
            float[] g = prep.bladeGrip, t = prep.bladeTip;
            float from = trail.from();
            Matrix4f pose = ps.m_85850_().m_252922_();
            Vector3f base = pose.transformPosition(new Vector3f(
                    (g[0] + (t[0] - g[0]) * from) / 16f - 0.5f,
                    (g[1] + (t[1] - g[1]) * from) / 16f - 0.5f,
                    (g[2] + (t[2] - g[2]) * from) / 16f - 0.5f));
            Vector3f tip = pose.transformPosition(new Vector3f(
                    t[0] / 16f - 0.5f, t[1] / 16f - 0.5f, t[2] / 16f - 0.5f));
            float pt = Minecraft.m_91087_().m_91296_();
            // The holder's position is interpolated with the partial tick so it matches the
            // rendered frame.
            Vec3 at = new Vec3(holder.f_19790_ + (holder.m_20185_() - holder.f_19790_) * pt,
                    holder.f_19791_ + (holder.m_20186_() - holder.f_19791_) * pt,
                    holder.f_19792_ + (holder.m_20189_() - holder.f_19792_) * pt);
            boolean active = Armor3DRender.combatActive(holder, pt);
            int key = holder.m_19879_() * 2 + (left ? 1 : 0); // mano izq/der tienen tracks propios
            // Put replaces earlier entries, so only the last capture per entity and hand in a
            // frame is kept.
            PENDING.put(key, new Pending(key, trail, base, tip, at, active));
        } catch (RuntimeException e) {
            error(e);
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY
                || stage == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS
                || stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS
                || stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            // Only the first of these stages in a frame clears captures, because inLevel is still
            // false from the previous frame's draw or AFTER_ENTITIES. Later stages in the same
            // frame keep them.
            if (!inLevel) PENDING.clear(); // limpiar las capturas del frame anterior
            inLevel = true;
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            inLevel = false; // pasadas las entidades ya no se captura
        } else {
            // con shaderpack se dibuja en AFTER_LEVEL; sin él, en AFTER_PARTICLES.
            RenderLevelStageEvent.Stage draw = shaderPack()
                    ? RenderLevelStageEvent.Stage.AFTER_LEVEL
                    : RenderLevelStageEvent.Stage.AFTER_PARTICLES;
            if (stage == draw) {
                inLevel = false;
                try {
                    draw(event.getPoseStack(), event.getCamera().m_90583_());
                } catch (RuntimeException e) {
                    error(e);
                }
            }
        }
    }

    private static void draw(PoseStack ps, Vec3 cam) {
        long now = System.nanoTime();
        long ms = System.currentTimeMillis();

        // ingesta: invertir la pose de esta etapa lleva los puntos capturados a espacio
        // relativo a la cámara; sumando la posición de la cámara quedan en mundo.
        if (!PENDING.isEmpty()) {
            // The matrix is copied first because JOML invert() works in place and would change the
            // stage's pose.
            Matrix4f inv = new Matrix4f(ps.m_85850_().m_252922_()).invert();
            for (Pending pen : PENDING.values()) {
                // The vector is copied because transformPosition overwrites its argument, and the
                // Pending vectors must stay in pose space.
                Vector3f b = inv.transformPosition(new Vector3f(pen.base()));
                Vector3f t = inv.transformPosition(new Vector3f(pen.tip()));
                double ddx = t.x() + cam.f_82479_ - pen.entityPos().f_82479_;
                double ddy = t.y() + cam.f_82480_ - pen.entityPos().f_82480_ - 1.0;
                double ddz = t.z() + cam.f_82481_ - pen.entityPos().f_82481_;
                // The distance check compares squared values to avoid a square root; 25 is 5².
                if (ddx * ddx + ddy * ddy + ddz * ddz > 25.0) continue; // punta a más de 5 bloques: descartada
                Track tr = TRACKS.computeIfAbsent(pen.key(), k -> new Track());
                tr.trail = pen.trail();
                tr.lastMs = ms;
                tr.samples.addLast(new Sample(now,
                        b.x() + cam.f_82479_, b.y() + cam.f_82480_, b.z() + cam.f_82481_,
                        t.x() + cam.f_82479_, t.y() + cam.f_82480_, t.z() + cam.f_82481_,
                        pen.entityPos().f_82479_, pen.entityPos().f_82480_, pen.entityPos().f_82481_,
                        pen.active()));
                while (tr.samples.size() > MAX_SAMPLES) tr.samples.removeFirst();
            }
            PENDING.clear();
        }
        if (TRACKS.isEmpty()) return;

        // geometría: una strip de quads por track, en coordenadas cámara-relativas.
        // cada fila = 4 vértices de 7 doubles: {x,y,z,r,g,b,a}
        List<double[]> rows = new ArrayList<>();
        Iterator<Map.Entry<Integer, Track>> it = TRACKS.entrySet().iterator();
        while (it.hasNext()) {
            Track tr = it.next().getValue();
            // Tracks with no capture for FORGET_MS are removed through the iterator so the map can
            // be changed during the loop.
            if (ms - tr.lastMs > FORGET_MS) { it.remove(); continue; }
            long window = (long) (tr.trail.seconds() * 1e9);
            while (!tr.samples.isEmpty() && now - tr.samples.peekFirst().nanos() > window) tr.samples.removeFirst();
            // A track with fewer than two samples draws nothing but is kept until it is forgotten.
            if (tr.samples.size() >= 2) strip(tr, now, window, cam, rows);
        }
        if (rows.isEmpty()) return;

        Matrix4f m = ps.m_85850_().m_252922_();

        // blend aditivo: la estela suma luz sobre lo que haya detrás.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so overlapping trail quads do not hide each other.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        RenderSystem.setShader(GameRenderer::m_172811_); // position_color
        try {
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            for (double[] q : rows) for (int v = 0; v < 4; v++) {
                int o = v * 7;
                bb.m_252986_(m, (float) q[o], (float) q[o + 1], (float) q[o + 2])
                        .m_85950_((float) q[o + 3], (float) q[o + 4], (float) q[o + 5], (float) q[o + 6])
                        .m_5752_();
            }
            BufferUploader.m_231202_(bb.m_231175_());
        } finally {
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    private static void strip(Track tr, long now, long window, Vec3 cam, List<double[]> rows) {
        A3Registry.Trail tc = tr.trail;
        Sample[] s = tr.samples.toArray(new Sample[0]);
        int n = s.length;
        // Colors are read as 0xRRGGBB, and any higher byte is ignored. For example, 0xFF8000 gives
        // 1.0, about 0.502, and 0.
        float fr = ((tc.color() >> 16) & 0xFF) / 255f, fg = ((tc.color() >> 8) & 0xFF) / 255f,
              fb = (tc.color() & 0xFF) / 255f;
        float tr0 = ((tc.tip() >> 16) & 0xFF) / 255f, tg = ((tc.tip() >> 8) & 0xFF) / 255f,
              tb = (tc.tip() & 0xFF) / 255f;

        // Each pair of samples gives up to three quads, so at most 47 × 3 = 141 quads are drawn
        // per track.
        final int SUB = 3; // subsegmentos por tramo de muestras
        double[] pb = null, pt = null; // borde anterior: base y punta
        float pa = 0f;
        for (int i = 0; i < n - 1; i++) {
            Sample a = s[i], b = s[i + 1];
            // Dt is floored at 1 ms so two samples with equal timestamps do not divide by zero.
            double dt = Math.max(0.001, (b.nanos() - a.nanos()) / 1e9);
            // velocidad de la punta relativa al portador: moverse sin blandir no cuenta.
            double vx = (b.tx() - b.ex()) - (a.tx() - a.ex());
            double vy = (b.ty() - b.ey()) - (a.ty() - a.ey());
            double vz = (b.tz() - b.ez()) - (a.tz() - a.ez());
            double tipSpeed = Math.sqrt(vx * vx + vy * vy + vz * vz) / dt;
            // Opacity gate scales linearly from zero at minSpeed to one at twice minSpeed. For
            // example, with minSpeed 4 and a tip speed of 6, (6-4)/4 = 0.5. The max(1, …) keeps
            // the divisor at one or more when minSpeed is zero or small.
            float gate = (float) Math.max(0, Math.min(1, (tipSpeed - tc.minSpeed()) / Math.max(1, tc.minSpeed())));
            // The trail is kept if either end of the segment is in active combat.
            if (!a.active() && !b.active()) gate = 0f; // sin combate activo no hay estela

            // At the ends of the sample list, the endpoint is repeated as the outer control point.
            Sample a0 = s[Math.max(0, i - 1)], a3 = s[Math.min(n - 1, i + 2)];
            // Segments after the first start at k=1, because u=0 here is the same point as u=1 of
            // the previous segment. The first segment starts at k=0 only to seed the previous
            // edge, so no quad comes from that point.
            for (int k = (i == 0 ? 0 : 1); k <= SUB; k++) {
                double u = k / (double) SUB;
                double[] B = cr(a0.bx(), a.bx(), b.bx(), a3.bx(),
                        a0.by(), a.by(), b.by(), a3.by(), a0.bz(), a.bz(), b.bz(), a3.bz(), u);
                double[] T = cr(a0.tx(), a.tx(), b.tx(), a3.tx(),
                        a0.ty(), a.ty(), b.ty(), a3.ty(), a0.tz(), a.tz(), b.tz(), a3.tz(), u);
                // Age is the fraction of the window elapsed since this interpolated point's time,
                // so alpha fades linearly to zero at the window's end. For example, with a 0.5 s
                // window, a point 0.25 s old gives alpha × 0.5.
                double age = (now - (a.nanos() + (b.nanos() - a.nanos()) * u)) / (double) window;
                float ta = (float) (tc.alpha() * gate * Math.max(0, 1 - age));
                // A quad is skipped only when both edges are nearly invisible, but the previous
                // edge still advances so the next quad joins at the right place.
                if (pb != null && (ta > 0.01f || pa > 0.01f)) {
                    // Vertex order is previous base, previous tip, current tip, current base. Base
                    // alpha is a quarter of tip alpha, so the trail fades toward the grip. Culling
                    // is disabled while drawing, so winding does not matter.
                    rows.add(new double[]{pb[0] - cam.f_82479_, pb[1] - cam.f_82480_, pb[2] - cam.f_82481_,
                            fr, fg, fb, pa * 0.25,
                            pt[0] - cam.f_82479_, pt[1] - cam.f_82480_, pt[2] - cam.f_82481_,
                            tr0, tg, tb, pa,
                            T[0] - cam.f_82479_, T[1] - cam.f_82480_, T[2] - cam.f_82481_,
                            tr0, tg, tb, ta,
                            B[0] - cam.f_82479_, B[1] - cam.f_82480_, B[2] - cam.f_82481_,
                            fr, fg, fb, ta * 0.25});
                }
                pb = B; pt = T; pa = ta;
            }
        }
    }

    /** Catmull-Rom cúbico sobre p1→p2; u ∈ 0..1. */
    private static double[] cr(double x0, double x1, double x2, double x3,
                               double y0, double y1, double y2, double y3,
                               double z0, double z1, double z2, double z3, double u) {
        return new double[] {cat(x0, x1, x2, x3, u), cat(y0, y1, y2, y3, u), cat(z0, z1, z2, z3, u)};
    }

    private static double cat(double p0, double p1, double p2, double p3, double u) {
        double u2 = u * u, u3 = u2 * u;
        // At u=0 this returns p1, and at u=1 it returns p2, so the curve passes through every
        // sample.
        return 0.5 * (2 * p1 + (-p0 + p2) * u + (2 * p0 - 5 * p1 + 4 * p2 - p3) * u2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * u3);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Tracks are keyed by entity id, and ids from one session are not meant to carry into the
        // next.
        TRACKS.clear();
        PENDING.clear();
    }

    // ─── Presencia de shader (Iris) por reflexión: en los shadow pass ni capturar ─────

    private static boolean irisLookup;
    private static Object irisApi;
    private static Method irisShaderInUse;
    private static Method irisShadowPass;

    private static void iris() {
        if (irisLookup) return;
        // The flag is set before the lookup, so a failed lookup is never retried. With irisApi
        // null, both queries answer false.
        irisLookup = true;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            irisApi = api.getMethod("getInstance").invoke(null);
            irisShaderInUse = api.getMethod("isShaderPackInUse");
            irisShadowPass = api.getMethod("isRenderingShadowPass");
        } catch (Throwable ignored) {
            irisApi = null;
        }
    }

    private static boolean shaderPack() {
        iris();
        try {
            return irisApi != null && irisShaderInUse != null
                    && Boolean.TRUE.equals(irisShaderInUse.invoke(irisApi));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean shadowPass() {
        iris();
        try {
            return irisApi != null && irisShadowPass != null
                    && Boolean.TRUE.equals(irisShadowPass.invoke(irisApi));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void error(RuntimeException e) {
        long now = System.currentTimeMillis();
        // At most one warning is logged per 10 s. Since lastError starts at zero, the first error
        // is always logged.
        if (now - lastError > 10_000) {
            lastError = now;
            EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] estela de la hoja: {}", e.toString());
        }
    }
}
