package com.evsatec.client.guildworks;

import com.evsatec.guildworks.PatrolWorkerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Caña de pescar de los patrulleros.
 *
 * <p>Es solo dibujo: la línea y el bobber siguen una ruta fija contra el tiempo,
 * sin lógica de pesca real de por medio.
 */
final class WorkerFishing {
    private WorkerFishing() {}

    private static final ResourceLocation HOOK = new ResourceLocation("textures/entity/fishing_hook.png");

    /** Largo del ciclo entero: tirar, esperar, pescar, sacar. Segundos. */
    private static final float LENGTH = 7F;

    /**
     * Phase marks in seconds, increasing and all below LENGTH. Render takes the first stage whose
     * upper mark is above the phase, so putting them out of order skips stages.
     */
    private static final float THROW = 0.55F;  // fin del lanzado
    private static final float LAND  = 1.15F;  // el bobber llega al agua
    private static final float BITE1 = 4.40F;  // primer pique
    private static final float BITE2 = 4.62F;  // segundo pique
    private static final float HOOKED = 4.92F; // enganchado
    private static final float CATCH = 6.25F;  // sale del agua

    /** Ticks de espera antes de empezar el ciclo. */
    private static final int TRANSITION = 6;

    /**
     * La trayectoria de la punta de la caña, muestreada cada décima de segundo:
     * {adelante, lado, altura}. Entre muestras se interpola lineal.
     */
    private static final float[] TIP = {
        0.631F,0.206F,1.488F, 0.567F,0.180F,1.613F, 0.292F,0.164F,1.861F, -0.123F,0.265F,1.937F,
        -0.373F,0.396F,1.844F, 0.535F,0.196F,1.818F, 0.849F,0.342F,1.344F, 0.809F,0.317F,1.360F,
        0.684F,0.257F,1.414F, 0.612F,0.233F,1.435F, 0.613F,0.233F,1.428F, 0.617F,0.233F,1.418F,
        0.622F,0.233F,1.405F, 0.626F,0.233F,1.393F, 0.630F,0.234F,1.385F, 0.631F,0.234F,1.380F,
        0.630F,0.234F,1.381F, 0.627F,0.233F,1.388F, 0.623F,0.233F,1.398F, 0.618F,0.233F,1.410F,
        0.613F,0.233F,1.421F, 0.610F,0.233F,1.431F, 0.609F,0.233F,1.436F, 0.610F,0.233F,1.438F,
        0.614F,0.233F,1.436F, 0.619F,0.233F,1.431F, 0.625F,0.233F,1.425F, 0.630F,0.233F,1.420F,
        0.633F,0.234F,1.418F, 0.634F,0.234F,1.421F, 0.633F,0.234F,1.428F, 0.630F,0.233F,1.439F,
        0.625F,0.233F,1.453F, 0.620F,0.233F,1.467F, 0.614F,0.233F,1.480F, 0.611F,0.233F,1.488F,
        0.609F,0.233F,1.492F, 0.610F,0.233F,1.490F, 0.614F,0.233F,1.482F, 0.620F,0.233F,1.470F,
        0.625F,0.233F,1.456F, 0.629F,0.233F,1.444F, 0.632F,0.234F,1.435F, 0.636F,0.234F,1.399F,
        0.637F,0.235F,1.369F, 0.613F,0.233F,1.455F, 0.640F,0.236F,1.342F, 0.621F,0.233F,1.418F,
        -0.052F,0.275F,1.965F, -0.159F,0.289F,1.972F, 0.127F,0.261F,1.976F, 0.282F,0.247F,1.939F,
        0.293F,0.245F,1.929F, 0.298F,0.244F,1.923F, 0.293F,0.245F,1.923F, 0.282F,0.247F,1.927F,
        0.268F,0.248F,1.932F, 0.255F,0.250F,1.937F, 0.249F,0.251F,1.940F, 0.252F,0.250F,1.940F,
        0.262F,0.249F,1.937F,
        0.103F,0.242F,1.978F, -0.261F,0.221F,1.974F, -0.234F,0.220F,1.975F, 0.030F,0.219F,1.938F,
        0.308F,0.218F,1.811F, 0.408F,0.217F,1.738F, 0.450F,0.214F,1.709F, 0.540F,0.208F,1.620F,
        0.610F,0.206F,1.516F, 0.632F,0.206F,1.473F
    };

    /** Tick en que empezó a pescar cada patrullero, por su id. */
    private static final Map<Integer, Integer> START = new HashMap<>();

    /** Olvida al patrullero: al volver vuelve a tirar desde el principio. */
    static void forget(int id) {
        START.remove(id);
    }

    /** Olvida a todos. */
    static void clear() {
        START.clear();
    }

    /**
     * Positions are built relative to the entity's feet and drawn through the pose as given, so
     * the pose must already sit at the entity's position. A worker that stops fishing loses its
     * start tick here and casts again from zero.
     */
    static void render(PatrolWorkerEntity o, double speed, PoseStack pose, MultiBufferSource buffers,
                       float partial, int light, EntityRenderDispatcher dispatcher) {
        // Si no está pescando con la caña en la mano no se dibuja nada y el ciclo se reinicia.
        if (o.getAction() != 5
                || !WorkerHands.working(o, speed)) {
            START.remove(o.m_19879_());
            return;
        }

        // The first frame that sees this id fishing fixes its start tick. Later frames reuse it
        // until it is removed.
        int start = START.computeIfAbsent(o.m_19879_(), id -> o.f_19797_);
        // Seconds into the cycle. Example: start 100, tick 130, partial 0.5 gives (130.5 - 100 -
        // 6) / 20 = 1.225 s.
        float phase = ((o.f_19797_ + partial) - start - TRANSITION) / 20F;
        // For the first TRANSITION ticks the phase stays at 0, so the bobber hangs from the tip
        // before the throw.
        if (phase < 0F) phase = 0F;
        // The cycle repeats every LENGTH seconds, which is 140 ticks.
        phase %= LENGTH;

        float yaw = Mth.m_14189_(partial, o.f_20886_, o.f_20885_) * (float) (Math.PI / 180D);
        Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0D, Mth.m_14089_(yaw));
        // Perpendicular to forward in the horizontal plane. With yaw 0, forward is +Z and this is
        // -X.
        Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0D, -Mth.m_14031_(yaw));
        Vec3 tip = tip(phase, forward, right);

        // El agua se calcula en coordenadas de mundo; se pasa a relativas a la entidad, como la punta.
        Vec3 base = o.m_20318_(partial);
        Vec3 water = water(o, forward).m_82546_(base);
        Vec3 hook;
        float sag; // que tanto se cuelga la línea (fracción de su largo)

        if (phase < THROW) {
            // El bobber cuelga de la punta mientras se prepara el lanzado.
            hook = tip.m_82520_(0D, -0.32D, 0D);
            sag = 0F;
        } else if (phase < LAND) {
            // En el aire: arco desde la punta hasta el agua.
            float t = (phase - THROW) / (LAND - THROW);
            // Starts from the tip at THROW rather than the current tip, so the arc begins where
            // the hanging bobber was left.
            Vec3 from = tip(THROW, forward, right).m_82520_(0D, -0.32D, 0D);

            // The lift sin(t*pi)*0.9 is 0 at both ends and 0.9 at t = 0.5, so the bobber leaves
            // the tip and lands on the water without jumping.
            hook = from.m_165921_(water, t)
                .m_82520_(0D, Math.sin(t * Math.PI) * 0.9D, 0D);
            sag = 0.05F;
        } else if (phase < HOOKED) {
            // Esperando: flota y se hunde un toque en cada pique.
            double bob = Math.sin(phase * 3.2F) * 0.025D;

            // Each bite sinks the bobber 0.12 for 0.12 s. 4.40 + 0.12 stays below 4.62, so the two
            // dips never merge.
            if ((phase > BITE1 && phase < BITE1 + 0.12F) || (phase > BITE2 && phase < BITE2 + 0.12F)) {
                bob -= 0.12D;
            }

            hook = water.m_82520_(0D, bob, 0D);
            sag = 0.22F;
        } else if (phase < CATCH) {
            // Enganchado: se acerca por el agua hacia debajo de la punta, sacudiéndose.
            float t = (phase - HOOKED) / (CATCH - HOOKED);
            // A point at water height under the tip, a quarter of the way toward the water point.
            Vec3 near = new Vec3(tip.f_82479_, water.f_82480_, tip.f_82481_).m_165921_(water, 0.25D);

            // Squaring t starts the pull slowly and speeds it up. At t = 1 the hook reaches near,
            // which is where the next stage starts.
            hook = water.m_165921_(near, t * t)
                .m_82520_(0D, -0.05D * Math.sin(phase * 9F), 0D);
            sag = 0.02F;
        } else {
            // Sacada: sube y queda colgando de la punta, balanceándose.
            float t = Math.min(1F, (phase - CATCH) / 0.35F);
            Vec3 hang = tip.m_82549_(right.m_82490_(Math.sin(phase * 7F) * 0.08D))
                .m_82520_(0D, -0.45D, 0D);
            Vec3 near = new Vec3(tip.f_82479_, water.f_82480_, tip.f_82481_).m_165921_(water, 0.25D);

            // Rises from near over 0.35 s, then stays on hang until the cycle wraps.
            hook = near.m_165921_(hang, t);
            sag = 0F;
        }

        line(pose, buffers, tip, hook, sag);
        bobber(pose, buffers, hook, light, dispatcher);
    }

    /** Punta de la caña en la fase dada: interpola la tabla. */
    private static Vec3 tip(float phase, Vec3 forward, Vec3 right) {
        // The phase is clamped to [0, LENGTH] and scaled to samples. For example, 1.23 s gives x =
        // 12.3.
        float x = Math.max(0F, Math.min(LENGTH, phase)) * 10F;
        // Sample i + 1 must also exist, so i stops at the second-to-last sample.
        int i = Math.min(TIP.length / 3 - 2, (int) x);
        // Fraction between samples i and i + 1. For x = 12.3, t = 0.3.
        float t = x - i;

        float fwd = Mth.m_14179_(t, TIP[i * 3], TIP[i * 3 + 3]);
        float side = Mth.m_14179_(t, TIP[i * 3 + 1], TIP[i * 3 + 4]);
        float up = Mth.m_14179_(t, TIP[i * 3 + 2], TIP[i * 3 + 5]);

        return forward.m_82490_(fwd).m_82549_(right.m_82490_(side)).m_82520_(0D, up, 0D);
    }

    /**
     * Donde cae la línea: busca agua a 2.3, 1.8 y 1.3 bloques por delante del
     * patrullero, un bloque más abajo de sus pies.
     */
    private static Vec3 water(PatrolWorkerEntity o, Vec3 forward) {
        // The water point sits 0.12 below the feet, whichever distance is used.
        double depth = o.m_20186_() - 0.12D;

        // Farthest distance first: the first one with water below it wins.
        for (double d : new double[] { 2.3D, 1.8D, 1.3D }) {
            double x = o.m_20185_() + forward.f_82479_ * d;
            double z = o.m_20189_() + forward.f_82481_ * d;

            if (o.m_9236_().m_6425_(BlockPos.m_274561_(x, o.m_20186_() - 1D, z)).m_205070_(FluidTags.f_13131_)) {
                return new Vec3(x, depth, z);
            }
        }

        // Sin agua cae igual, a 1.6 bloques.
        return new Vec3(o.m_20185_() + forward.f_82479_ * 1.6D, depth, o.m_20189_() + forward.f_82481_ * 1.6D);
    }

    /** La línea: un arco de la punta de la caña hasta el bobber. */
    private static void line(PoseStack pose, MultiBufferSource buffers, Vec3 tip, Vec3 hook, float sag) {
        if (!finite(tip) || !finite(hook)) {
            return;
        }

        // Straight-line distance. It also scales the sag, so longer lines droop more.
        double length = tip.m_82554_(hook);

        if (length > 8D) {
            // Una línea más larga que 8 bloques no se dibuja.
            return;
        }

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110504_());
        PoseStack.Pose last = pose.m_85850_();

        Matrix4f m = last.m_252922_();
        Matrix3f n = last.m_252943_();
        int segments = 16;
        Vec3 prev = tip;

        for (int i = 1; i <= segments; i++) {
            double t = (double) i / segments;
            // The factor 4t(1-t) peaks at t = 0.5, so the middle drops by sag * length * 0.5. With
            // sag 0.22 and length 2 that is 0.22. Both ends stay on the tip and the hook.
            Vec3 p = tip.m_165921_(hook, t).m_82520_(0D, -sag * length * 4D * t * (1D - t) * 0.5D, 0D);

            // Normal por cada segmento, no una para toda la linea.
            Vec3 d = p.m_82546_(prev);
            double dl = d.m_82553_();

            // Near-zero segments are skipped so the normal is never divided by a tiny length.
            if (dl < 0.00001D) {
                prev = p;
                continue;
            }

            float nx = (float) (d.f_82479_ / dl), ny = (float) (d.f_82480_ / dl), nz = (float) (d.f_82481_ / dl);

            // Each segment is a separate pair of vertices, with its own direction as the normal.
            vc.m_252986_(m, (float) prev.f_82479_, (float) prev.f_82480_, (float) prev.f_82481_).m_6122_(28, 28, 32, 255)
                .m_252939_(n, nx, ny, nz).m_5752_();
            vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_6122_(28, 28, 32, 255)
                .m_252939_(n, nx, ny, nz).m_5752_();

            prev = p;
        }
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }

    /** El bobber: la textura del anzuelo plana mirando a la cámara. */
    private static void bobber(PoseStack pose, MultiBufferSource buffers, Vec3 at, int light,
                               EntityRenderDispatcher dispatcher) {
        // Push and pop in try/finally keep the pose stack balanced even if drawing throws.
        pose.m_85836_();

        try {
            pose.m_85837_(at.f_82479_, at.f_82480_ + 0.06D, at.f_82481_);
            pose.m_85841_(0.36F, 0.36F, 0.36F);
            pose.m_252781_(dispatcher.m_253208_());
            pose.m_252781_(Axis.f_252436_.m_252977_(180F)); // que no salga al reves

            PoseStack.Pose last = pose.m_85850_();
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110452_(HOOK));

            // A unit quad centered on the point. v runs opposite to y because texture v grows
            // downward.
            vertex(vc, last, light, 0F, 0, 0, 1);
            vertex(vc, last, light, 1F, 0, 1, 1);
            vertex(vc, last, light, 1F, 1, 1, 0);
            vertex(vc, last, light, 0F, 1, 0, 0);
        } finally {
            pose.m_85849_();
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose last, int light,
                               float x, int y, int u, int v) {
        vc.m_252986_(last.m_252922_(), x - 0.5F, y - 0.5F, 0F).m_6122_(255, 255, 255, 255)
            .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
            .m_252939_(last.m_252943_(), 0F, 1F, 0F).m_5752_();
    }
}
