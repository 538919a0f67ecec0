package com.evsatec.client.buildings;

import com.evsatec.EvsaTec;
import com.evsatec.buildings.ShipWeaponS2C;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Efectos de nave en 3D mundial: partículas, haces, escudos y explosiones que existen en el espacio
 * del mundo. Los quads se orientan por la matriz de vista y todo se dibuja, lote por textura, con una
 * {@code BufferBuilder} preasignada que se reutiliza cada cuadro.
 */
public final class ShipFx3D {
    private static ResourceLocation tex(String name) {
        return EvsaTec.id("textures/fx/ship/" + name + ".png");
    }

    private static final ResourceLocation GLOW = tex("glow");
    private static final ResourceLocation FLARE = tex("flare");
    private static final ResourceLocation RING = tex("ring");
    private static final ResourceLocation SPARK = tex("spark");
    private static final ResourceLocation BOLT = tex("bolt");
    private static final ResourceLocation PLUME = tex("plume");
    private static final ResourceLocation BEAM = tex("beam");
    private static final ResourceLocation SMOKE = tex("smoke");
    private static final ResourceLocation EXPLOSION = tex("explosion");
    private static final ResourceLocation DEBRIS = tex("debris");
    private static final ResourceLocation HEX = tex("hex");
    private static final ResourceLocation DISC = tex("disc");

    /** Lote de quads de una textura; {@code add} = mezcla aditiva. */
    private static final class LayerBatch {
        /**
         * Layout of one vertex in d; flush reads the same order.
         */
        static final int FLOATS = 9; // x, y, z, u, v, r, g, b, a

        static final LayerBatch L_SMOKE = new LayerBatch(SMOKE, false);
        static final LayerBatch L_DEBRIS = new LayerBatch(DEBRIS, false);
        static final LayerBatch L_GLOW = new LayerBatch(GLOW, true);
        static final LayerBatch L_FLARE = new LayerBatch(FLARE, true);
        static final LayerBatch L_RING = new LayerBatch(RING, true);
        static final LayerBatch L_SPARK = new LayerBatch(SPARK, true);
        static final LayerBatch L_BOLT = new LayerBatch(BOLT, true);
        static final LayerBatch L_PLUME = new LayerBatch(PLUME, true);
        static final LayerBatch L_BEAM = new LayerBatch(BEAM, true);
        static final LayerBatch L_FIRE = new LayerBatch(EXPLOSION, true);
        static final LayerBatch L_HEX = new LayerBatch(HEX, true);
        static final LayerBatch L_DISC = new LayerBatch(DISC, true);

        final ResourceLocation tex;
        final boolean add;
        float[] d = new float[2304];
        int n;

        LayerBatch(ResourceLocation tex, boolean add) {
            this.tex = tex;
            this.add = add;
        }

        void v(float x, float y, float z, float u, float v, float r, float g, float b, float a) {
            // The batch grows by doubling and never shrinks. n counts floats, not vertices. The
            // initial 2304 floats hold 256 vertices (64 quads) at 9 floats each.
            if (n + FLOATS > d.length) d = Arrays.copyOf(d, d.length * 2);
            d[n++] = x; d[n++] = y; d[n++] = z;
            d[n++] = u; d[n++] = v;
            d[n++] = r; d[n++] = g; d[n++] = b; d[n++] = a;
        }
    }

    // Orden de dibujo: primero los lotes con mezcla normal, luego los aditivos.
    private static final LayerBatch[] ORDER = {LayerBatch.L_SMOKE, LayerBatch.L_DEBRIS, LayerBatch.L_PLUME, LayerBatch.L_BEAM,
            LayerBatch.L_FIRE, LayerBatch.L_GLOW, LayerBatch.L_RING, LayerBatch.L_HEX, LayerBatch.L_SPARK, LayerBatch.L_BOLT,
            LayerBatch.L_DISC, LayerBatch.L_FLARE};
    /**
     * 0x40000 bytes is the initial capacity. flush replaces this builder after a failed build.
     */
    private static BufferBuilder builder = new BufferBuilder(0x40000);
    /**
     * This flag is shared by both catch sites and nothing here resets it, including clear(), so
     * only the first failure of either kind is logged.
     */
    private static boolean WARNED;

    private record Thruster(String key, Vec3 at, Vec3 dir, float radius, float throttle, boolean boost, boolean enemy,
            double renderScale) {}

    private static final List<Thruster> THRUSTERS = new ArrayList<>();
    private static final Map<String, double[]> EMIT = new HashMap<>();
    private static double camX, camY, camZ;
    private static double far = 768.0;
    private static double TIME;
    private static float lx, ly, lz, ux, uy, uz;
    private static long LAST_NANOS;

    private ShipFx3D() {}

    /**
     * LAST_NANOS = 0 makes the next frame use the default 0.016 s step.
     */
    public static void clear() {
        PARTS.clear();
        FX.clear();
        THRUSTERS.clear();
        ATTACHED_SCALE = Double.NaN;
        LAST_NANOS = 0L;
        EMIT.clear();
    }

    /**
     * Registra un propulsor para este cuadro (la lista se vacía tras cada render). {@code dir} es la
     * dirección del escape; {@code throttle} 0..1; {@code boost} activa la postcombustión;
     * {@code enemy} cambia la paleta a rojo.
     */
    public static void thruster(String key, Vec3 at, Vec3 dir, float radius, float throttle, boolean boost, boolean enemy) {
        thruster(key, at, dir, radius, throttle, boost, enemy, Double.NaN);
    }

    /** Igual que {@link #thruster(String, Vec3, Vec3, float, float, boolean, boolean)} pero con una escala fija
     *  para el dibujo del motor; NaN = escala por distancia a la cámara. */
    public static void thruster(String key, Vec3 at, Vec3 dir, float radius, float throttle, boolean boost, boolean enemy, double renderScale) {
        // At most 64 thrusters per frame; later registrations in the same frame are silently
        // dropped.
        if (THRUSTERS.size() >= 64) return;
        THRUSTERS.add(new Thruster(key, at, dir.m_82541_(), radius, throttle, boost, enemy, renderScale));
    }

    /** Traduce un mensaje de arma del servidor a su efecto 3D. */
    public static void weapon(ShipWeaponS2C m) {
        Vec3 from = new Vec3(m.x(), m.y(), m.z());
        Vec3 to = new Vec3(m.tx(), m.ty(), m.tz());
        // A negative size means the shot hit a shield, for example -3 is shielded with size 3.
        // Only kind 6 reads this flag.
        boolean shielded = m.size() < 0f; // el tamaño viaja en magnitud; el signo marca el escudo
        // The magnitude is clamped to 0.2..8, so 20 becomes 8. NaN or infinity becomes 1.
        float size = Float.isFinite(m.size()) ? Math.max(0.2f, Math.min(8f, Math.abs(m.size()))) : 1f;
        Vec3 dir = to.m_82546_(from);
        double len = dir.m_82553_();
        // When from and to nearly coincide, straight up stands in for the direction, so muzzle and
        // shield still get a usable axis.
        Vec3 n = len < 1.0e-4 ? new Vec3(0, 1, 0) : dir.m_82490_(1.0 / len);
        switch (m.kind()) {
            case 1 -> { muzzle(from, n, 1f, 0.75f, 0.25f, 1f); FX.add(new Bolt(from, to, m.impact(), false, 1f, 0.72f, 0.22f, 470, size)); }
            case 6 -> { muzzle(from, n, 1f, 0.18f, 0.12f, 1.2f); FX.add(new Bolt(from, to, m.impact(), shielded, 1f, 0.2f, 0.12f, 380, size)); }
            case 2 -> { muzzle(from, n, 0.35f, 1f, 1f, 0.8f); FX.add(new Laser(from, to, m.impact(), 0.3f, 1f, 1f, 1f, 0.30f)); }
            // This kind always shows a hit at the target, whatever m.impact() says.
            case 9 -> FX.add(new Laser(from, to, true, 1f, 0.15f, 0.25f, 2.2f, 0.7f));
            case 10 -> warp(from, to, size); // salto de warp
            case 7 -> shield(to, n.m_82490_(-1), size); // escudo
            case 8 -> explosion(to, 1.4f * size, false); // explosión
            case 5 -> explosion(to, 3.2f * size, true);  // explosión grande
            case 3 -> FX.add(new Segment(from, to, m.impact(), false, size));
            case 4 -> FX.add(new Segment(from, to, m.impact(), true, size)); // genki dama
            // Unknown kinds fall back to a bolt at scale 1 and ignore size.
            default -> FX.add(new Bolt(from, to, m.impact(), false, 1f, 0.85f, 0.5f, 470, 1f));
        }
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        long nowN = System.nanoTime();
        // The first frame after clear() uses 0.016 s. Later frames are clamped to 0..0.1 s, so a
        // stall advances effects by at most 100 ms.
        float dt = LAST_NANOS == 0L ? 0.016f : Math.min(0.1f, Math.max(0f, (nowN - LAST_NANOS) / 1.0e9f));
        LAST_NANOS = nowN;
        // 3_600_000_000_000 ns is 3600 s. TIME restarts at 0 each hour, so anything keyed to it,
        // such as flicker, flow or spin, jumps once at the wrap.
        TIME = (nowN % 3_600_000_000_000L) / 1.0e9; // segundos, ciclo de una hora: el float no se funde
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        camX = cam.f_82479_; camY = cam.f_82480_; camZ = cam.f_82481_;
        // far never drops below 64, which keeps k() from squeezing everything into a tiny radius.
        far = Math.max(64, mc.f_91063_.m_172790_());

        // Ejes de la cámara para orientar los quads: izquierda = -columna 0 de la vista,
        // arriba = columna 1, ambas normalizadas.
        Matrix4f view = event.getPoseStack().m_85850_().m_252922_();
        // Dividing by the column lengths strips any scale in the pose matrix, leaving unit axes
        // for sprite() and ribbon().
        float rl = (float) Math.sqrt(view.m00() * view.m00() + view.m10() * view.m10() + view.m20() * view.m20());
        float ul = (float) Math.sqrt(view.m01() * view.m01() + view.m11() * view.m11() + view.m21() * view.m21());
        if (rl > 1.0e-4f && ul > 1.0e-4f) {
            lx = -view.m00() / rl; ly = -view.m10() / rl; lz = -view.m20() / rl;
            ux = view.m01() / ul; uy = view.m11() / ul; uz = view.m21() / ul;
        } else {
            // Matriz degenerada: usar los ejes de la cámara.
            Vector3f left = camera.m_252775_(), up = camera.m_253028_();
            lx = left.x(); ly = left.y(); lz = left.z();
            ux = up.x(); uy = up.y(); uz = up.z();
        }

        // Simulación del cuadro.
        try {
            thrusters(dt);
            Iterator<Fx> it = FX.iterator();
            while (it.hasNext()) if (!it.next().frame(TIME, dt)) it.remove();
            particles(dt);
            if (ShipControls.piloting()) dust();
        } catch (RuntimeException e) {
            clear(); // un frame roto no mata los visuales del resto del mod
            // Quads already queued by the broken frame are dropped instead of being drawn
            // half-built.
            for (LayerBatch b : ORDER) b.n = 0;
            if (!WARNED) { WARNED = true; EvsaTec.LOGGER.warn("[DB Galaxy] Efectos de la nave: {}", e.toString()); }
        }
        // Los propulsores se registran de nuevo cada cuadro.
        ATTACHED_SCALE = Double.NaN;
        THRUSTERS.clear();

        boolean any = false;
        // If every batch is empty, no GL state is touched this frame.
        for (LayerBatch b : ORDER) any |= b.n > 0;
        if (!any) return;

        Matrix4f m = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
        PoseStack modelView = RenderSystem.getModelViewStack();
        // Vertices carry the pose matrix m themselves (see flush). The model-view stack is pushed
        // here and popped in the finally block.
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setShader(GameRenderer::m_172820_); // posición + uv + color
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        // Culling is off because quad winding depends on the camera-facing axes and rotation, so
        // either side may face the viewer.
        RenderSystem.disableCull();
        // Quads are depth-tested against the world but write no depth, so overlapping translucent
        // quads never hide each other.
        RenderSystem.depthMask(false);
        try {
            for (LayerBatch b : ORDER) {
                if (b.n == 0) continue;
                if (b.add) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                else RenderSystem.defaultBlendFunc();
                flush(b, m);
            }
        } finally {
            // Batches are emptied even if a flush throws, so the next frame starts from n = 0.
            for (LayerBatch b : ORDER) b.n = 0;
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
        }
    }

    private static void flush(LayerBatch bt, Matrix4f m) {
        try {
            RenderSystem.setShaderTexture(0, bt.tex);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            float[] d = bt.d;
            // The loop reads a vertex only while all 9 of its floats lie below n. Because v()
            // always writes 9 at a time, n is a multiple of 9 and every vertex is emitted.
            for (int i = 0; i + 8 < bt.n; i += LayerBatch.FLOATS) {
                builder.m_252986_(m, d[i], d[i + 1], d[i + 2]).m_7421_(d[i + 3], d[i + 4]).m_85950_(d[i + 5], d[i + 6], d[i + 7], d[i + 8]).m_5752_();
            }
            BufferUploader.m_231202_(builder.m_231175_());
        } catch (RuntimeException e) {
            // The lost batch is not retried; it simply does not appear this frame.
            builder = new BufferBuilder(0x40000); // una build fallida deja el buffer roto
            if (!WARNED) { WARNED = true; EvsaTec.LOGGER.warn("[DB Galaxy] Efectos de la nave (lote {}): {}", bt.tex, e.toString()); }
        }
    }

    // ============================== Primitivas 3D (mundo acotado a la vista) =====================

    /** Escala fija para piezas ancladas a la nave; NaN = escala por distancia a la cámara. */
    private static double ATTACHED_SCALE = Double.NaN;

    private static double k(double rx, double ry, double rz) {
        if (Double.isFinite(ATTACHED_SCALE)) return ATTACHED_SCALE;
        double d = Math.sqrt(rx * rx + ry * ry + rz * rz);
        // Far points are pulled toward the camera, and sprite() scales the size by the same k, so
        // the on-screen size stays the same. With far = 768, k = 1 up to about 428 blocks; at 1000
        // blocks k = 537.6 / 1110 ≈ 0.48.
        return Math.min(1.0, far * 0.7 / (d + 110.0)); // acerca lo lejano para que quepa antes del plano lejano
    }

    private static void sprite(LayerBatch b, double x, double y, double z, float size, float rot, float u0, float v0, float u1, float v1, float r, float g, float bl, float a) {
        if (a <= 0.003f || size <= 0f) return;
        double rx = x - camX, ry = y - camY, rz = z - camZ;
        double k = k(rx, ry, rz);
        // Position and size are both multiplied by k. The quad keeps its angular size but sits
        // nearer than its true depth.
        float cx = (float) (rx * k), cy = (float) (ry * k), cz = (float) (rz * k); // renderiza cerca de 0
        float s = (float) (size * k);
        float c = (float) Math.cos(rot) * s, sn = (float) Math.sin(rot) * s;
        // a and b are the camera's left and up axes, rotated by rot and of length s. Corners at ±a
        // ±b make the quad 2 × size × k wide, so size is a half-width.
        float ax = lx * c + ux * sn, ay = ly * c + uy * sn, az = lz * c + uz * sn;
        float bx = -lx * sn + ux * c, by = -ly * sn + uy * c, bz = -lz * sn + uz * c;
        b.v(cx - ax - bx, cy - ay - by, cz - az - bz, u0, v1, r, g, bl, a);
        b.v(cx + ax - bx, cy + ay - by, cz + az - bz, u1, v1, r, g, bl, a);
        b.v(cx + ax + bx, cy + ay + by, cz + az + bz, u1, v0, r, g, bl, a);
        b.v(cx - ax + bx, cy - ay + by, cz - az + bz, u0, v0, r, g, bl, a);
    }

    private static void sprite(LayerBatch b, double x, double y, double z, float size, float rot, float r, float g, float bl, float a) {
        sprite(b, x, y, z, size, rot, 0, 0, 1, 1, r, g, bl, a);
    }

    /** Listón de espacio mundo entre dos puntos, girado hacia la cámara; {@code alongU} recorre la
     *  textura en U a lo largo del listón (si no, en V). Cada extremo se escala con SU punto (k difiere)
     *  y el alfa se interpola a lo largo. */
    private static void ribbon(LayerBatch b, double ax, double ay, double az, double bx, double by, double bz,
                               float wa, float wb, float t0, float t1, boolean alongU,
                               float r, float g, float bl, float alphaA, float alphaB) {
        if (alphaA <= 0.003f && alphaB <= 0.003f) return;
        double rax = ax - camX, ray = ay - camY, raz = az - camZ;
        double rbx = bx - camX, rby = by - camY, rbz = bz - camZ;
        double ka = k(rax, ray, raz), kb = k(rbx, rby, rbz);
        rax *= ka; ray *= ka; raz *= ka; rbx *= kb; rby *= kb; rbz *= kb;
        double dx = rbx - rax, dy = rby - ray, dz = rbz - raz;
        double mx = (rax + rbx) * 0.5, my = (ray + rby) * 0.5, mz = (raz + rbz) * 0.5;
        // The side vector is the cross product of the ribbon direction and the camera-relative
        // midpoint. It is perpendicular to both, so the strip faces the camera.
        double sx = dy * mz - dz * my, sy = dz * mx - dx * mz, sz = dx * my - dy * mx;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // The side vector vanishes when the ribbon points straight at the camera or both ends
        // coincide. Nothing is drawn then.
        if (sl < 1.0e-6) return;
        sx /= sl; sy /= sl; sz /= sl;
        // wa and wb are full widths; each end is offset by half, scaled by that end's own k.
        float ha = (float) (wa * 0.5 * ka), hb = (float) (wb * 0.5 * kb);
        if (alongU) {
            b.v((float) (rax - sx * ha), (float) (ray - sy * ha), (float) (raz - sz * ha), t0, 0, r, g, bl, alphaA);
            b.v((float) (rbx - sx * hb), (float) (rby - sy * hb), (float) (rbz - sz * hb), t1, 0, r, g, bl, alphaB);
            b.v((float) (rbx + sx * hb), (float) (rby + sy * hb), (float) (rbz + sz * hb), t1, 1, r, g, bl, alphaB);
            b.v((float) (rax + sx * ha), (float) (ray + sy * ha), (float) (raz + sz * ha), t0, 1, r, g, bl, alphaA);
        } else {
            b.v((float) (rax - sx * ha), (float) (ray - sy * ha), (float) (raz - sz * ha), 0, t0, r, g, bl, alphaA);
            b.v((float) (rbx - sx * hb), (float) (rby - sy * hb), (float) (rbz - sz * hb), 0, t1, r, g, bl, alphaB);
            b.v((float) (rbx + sx * hb), (float) (rby + sy * hb), (float) (rbz + sz * hb), 1, t1, r, g, bl, alphaB);
            b.v((float) (rax + sx * ha), (float) (ray + sy * ha), (float) (raz + sz * ha), 1, t0, r, g, bl, alphaA);
        }
    }

    // ============================== Propulsores ===================================================

    private static void thrusters(float dt) {
        // EMIT keeps one spawn accumulator per key. Keys not registered this frame are pruned
        // below, so a thruster's accumulator survives only across consecutive frames.
        Set<String> seen = new HashSet<>();
        for (Thruster t : THRUSTERS) {
            seen.add(t.key);
            // Escala del propulsor anclado (NaN = por distancia a la cámara).
            ATTACHED_SCALE = t.renderScale;
            float thr = Math.max(0f, Math.min(1f, t.throttle));
            float rad = t.radius;          // RADIO real del motor (cada parte escala a él)
            // Idle alto: la nave en reposo tiene el motor ENCENDIDO (flama prendida, nunca apagada).
            float idle = 0.18f;
            // Example: throttle 0.5 gives 0.18 + 0.82 × 0.5 = 0.59.
            float power = idle + (1f - idle) * thr;           // 0.18 en reposo → 1 a tope
            // The key's hash offsets the phase so engines flicker out of step. flick ranges
            // roughly from 0.79 to 1.05.
            float flick = 0.92f + 0.08f * (float) Math.sin(TIME * 61 + t.key.hashCode())
                                + 0.05f * (float) Math.sin(TIME * 23 + t.key.length());
            // At idle the plume is 1.1 × radius long. At full throttle with boost it is (1.1 +
            // 6.8) × 1.95 ≈ 15.4 × radius, times flick.
            float len = rad * (1.1f + 6.8f * thr) * (t.boost ? 1.95f : 1f) * flick;

            // Paleta: azul turquesa/blanco, BOOST = azul-violeta, ENEMIGO = rojo.
            float cr, cg, cb, hr, hg, hb;
            if (t.enemy) { cr = 1f; cg = 0.36f; cb = 0.14f; hr = 1f; hg = 0.8f; hb = 0.55f; }
            else if (t.boost) { cr = 0.52f; cg = 0.58f; cb = 1f; hr = 0.92f; hg = 0.95f; hb = 1f; }
            else { cr = 0.30f; cg = 0.78f; cb = 1f; hr = 0.85f; hg = 0.97f; hb = 1f; }

            Vec3 a = t.at, d = t.dir;
            // El flujo se deriva del TIEMPO GLOBAL (no de un acumulador que crece sin parar);
            // con boost la textura corre más rápido.
            double flow = TIME * (t.boost ? 5.2 : 3.2);

            // Cono de escape en tres capas: halo externo, cuerpo del color del motor y núcleo claro.
            plumeLayer(a, d, len, rad * 2f * 1.6f, rad * 2f * 0.55f, power * 0.22f, cr, cg, cb, flow * 0.7, 1.2f, 4); // halo externo
            plumeLayer(a, d, len, rad * 2f * 1.0f, rad * 2f * 0.45f, power * 0.85f, cr, cg, cb, flow, 1.6f, 4);      // cuerpo azul
            plumeLayer(a, d, len * 0.55f, rad * 2f * 0.5f, rad * 2f * 0.18f, power * 0.95f, hr, hg, hb, flow * 1.4, 1.0f, 3); // núcleo blanco
            // Boca brillante AL RAS del motor + corazón blanco caliente.
            Vec3 mouth = a.m_82549_(d.m_82490_(rad * 0.25f));
            sprite(LayerBatch.L_GLOW, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, rad * (1.5f + 1.2f * power) * flick, 0, cr, cg, cb, 0.55f + 0.4f * power);
            sprite(LayerBatch.L_GLOW, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, rad * 0.9f * flick, 0, hr, hg, hb, 0.85f * power + 0.1f);

            // Burbujas de plasma a LO LARGO del eje: engrosan el cono en su rango visible.
            // Más grandes y más sueltas bajo boost / a tope.
            if (t.boost || thr > 0.85f) {
                int count = 5;
                for (int i = 0; i < count; i++) {
                    float dist = rad * (1.25f + 1.35f * i) * (t.boost ? 1.5f : 1f);
                    // Bubbles stop at 85% of the plume, so a short plume shows fewer than five.
                    if (dist > len * 0.85f) break;
                    Vec3 q = a.m_82549_(d.m_82490_(dist));
                    float s = rad * (0.62f - 0.08f * i) * (0.9f + 0.2f * (float) Math.sin(TIME * 40 + i));
                    sprite(LayerBatch.L_GLOW, q.f_82479_, q.f_82480_, q.f_82481_, s, 0, hr, hg, hb, (t.boost ? 0.75f : 0.45f) * (1f - i * 0.15f));
                }
            }

            // Boost: destello giratorio en la boca, del color del motor.
            if (t.boost) {
                sprite(LayerBatch.L_FLARE, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, rad * 4.5f * flick, (float) (TIME * 0.7), cr, cg, cb, 0.35f);
            }
            ATTACHED_SCALE = Double.NaN; // las partículas vuelven a la escala por distancia

            // Partículas de relleno que fluyen hacia atrás.
            double[] e = EMIT.computeIfAbsent(t.key, kk -> new double[1]);
            // The fraction is carried between frames. At full throttle without boost, dt = 0.016
            // gives 0.016 × 67 = 1.072: one spawn, with 0.072 carried. With boost, 137 × 0.016 ≈
            // 2.19.
            e[0] += dt * (12.0 + 55.0 * thr + (t.boost ? 70.0 : 0.0));
            int spawn = (int) e[0];
            e[0] -= spawn;
            // At most 12 spawn per frame. The whole integer part is subtracted anyway, so any
            // excess is discarded rather than deferred.
            for (int i = 0; i < Math.min(spawn, 12); i++) {
                Vec3 p = a.m_82549_(d.m_82490_(len * (0.25f + 0.5f * R.nextFloat()))).m_82549_(rand(rad * 0.35f));
                P q = part(T_SPRITE, p, d.m_82490_(4.0 + 10.0 * R.nextDouble()), rad * (0.55f + 0.35f * R.nextFloat()), rad * 1.4f,
                        0.55f + 0.55f * R.nextFloat() * (t.boost ? 1.3f : 1f), cr, cg, cb, 0.32f * power + 0.08f);
                q.drag = 1.2f;
            }
        }
        EMIT.keySet().retainAll(seen);
    }

    /** Una capa del cono de escape: una tira de {@code seg} tramos cuyo ancho va de {@code w0} a
     *  {@code w1} y cuyo alfa se apaga hacia la punta; la textura corre con {@code flow}. */
    private static void plumeLayer(Vec3 a, Vec3 d, float len, float w0, float w1, float alpha,
                                   float r, float g, float b, double flow, float along, int seg) {
        for (int i = 0; i < seg; i++) {
            // V runs from -flow over along repeats per plume, so a growing flow scrolls the
            // texture toward the tip.
            float f0 = (float) i / seg, f1 = (float) (i + 1) / seg;
            Vec3 p0 = a.m_82549_(d.m_82490_(len * f0));
            Vec3 p1 = a.m_82549_(d.m_82490_(len * f1));
            float wa = w0 + (w1 - w0) * f0, wb = w0 + (w1 - w0) * f1;
            // Alpha reaches 0 at the tip (f = 1). With 4 segments, the midpoint gets alpha × 0.5 ×
            // 0.85 ≈ 0.43 × alpha.
            float a0 = alpha * (1f - f0) * (1f - f0 * 0.3f), a1 = alpha * (1f - f1) * (1f - f1 * 0.3f);
            ribbon(LayerBatch.L_PLUME, p0.f_82479_, p0.f_82480_, p0.f_82481_, p1.f_82479_, p1.f_82480_, p1.f_82481_,
                    wa, wb, (float) (-flow + f0 * along), (float) (-flow + f1 * along), false, r, g, b, a0, a1);
        }
    }

    // ============================== Rastro de velocidad ===========================================

    /** Polvo de velocidad: listones tenues anclados a una grilla del mundo alrededor de la cámara,
     *  estirados contra la velocidad de la nave. Quieto no sale nada; se apagan hacia el borde. */
    private static void dust() {
        double[] pose = ShipFlightClient.velocity();
        double vx = pose[0], vy = pose[1], vz = pose[2];
        double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (speed < 0.15) return;              // casi quieto: sin polvo
        // The dust fades in with speed. At speed 1.25, vis is (1.25 - 0.15) / 2.2 = 0.5; it is
        // full from 2.35 upward.
        float vis = (float) Math.min(1.0, (speed - 0.15) / 2.2); // aparece al ganar velocidad
        double cell = 34.0;                    // celda chica: polvo cercano, no un campo lejano
        int cxi = (int) Math.floor(camX / cell), cyi = (int) Math.floor(camY / cell), czi = (int) Math.floor(camZ / cell);
        double stretch = Math.min(3.5, 0.8 + speed * 0.45); // va más veloz, más larga la estela
        // 7 × 5 × 7 cells with two points each gives 490 candidates. At 34 blocks per cell, ±3
        // cells cover the 120-block cutoff horizontally.
        for (int ix = -3; ix <= 3; ix++) for (int iy = -2; iy <= 2; iy++) for (int iz = -3; iz <= 3; iz++) {
            int gx = cxi + ix, gy = cyi + iy, gz = czi + iz;
            // Each cell's hash depends only on its coordinates. The dust stays put in the world
            // while the camera moves through it.
            long h = hash(gx, gy, gz);
            for (int j = 0; j < 2; j++) { // dos por celda
                // Each point takes three 10-bit fractions; j = 1 uses bits 30..59, so all six fit
                // in the 64-bit hash.
                double px = (gx + frac(h, 0 + j * 3)) * cell;
                double py = (gy + frac(h, 1 + j * 3)) * cell;
                double pz = (gz + frac(h, 2 + j * 3)) * cell;
                double rx = px - camX, ry = py - camY, rz = pz - camZ;
                double d = Math.sqrt(rx * rx + ry * ry + rz * rz);
                // Points beyond 120 blocks are skipped, and alpha fades over the last 40 blocks
                // before that limit.
                if (d < 6 || d > 120) continue;        // solo entre 6 y 120 bloques de la cámara
                float a = vis * (float) Math.min(1.0, (120 - d) / 40.0) * 0.55f; // se disuelve en el borde
                ribbon(LayerBatch.L_SPARK, px, py, pz, px - vx * stretch, py - vy * stretch, pz - vz * stretch,
                        0.22f, 0.05f, 1f, 0f, true, 0.75f, 0.88f, 1f, a, a * 0.3f);
            }
        }
    }

    private static long hash(int x, int y, int z) {
        // The int coordinates are widened to long before multiplying, so the mix uses all 64 bits.
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779B1L;
        h ^= h >>> 29; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 32; return h;
    }

    private static double frac(long h, int i) {
        return ((h >>> (i * 10)) & 1023) / 1024.0;
    }

    // ============================== Sistema de partículas =========================================

    // Todas las partículas se dibujan como quads de frente a la cámara; el tipo elige textura y fundido.
    private static final int T_SPRITE = 0;  // billboard con rotación (fuego, muzzle, polvo, hit flash)
    private static final int T_STREAK = 1;  // estela cuyo largo depende de la velocidad (chispas)
    private static final int T_FIRE = 2;    // flipbook 8×4 de llamarada esférica
    private static final int T_SMOKE = 3;   // sprite alfa atlas 2×2, de frente IGUAL que el resto
    private static final int T_DEBRIS = 4;  // escombro con mezcla normal que gira
    private static final int T_RING = 5;    // anillo que se expande (onda de choque, warp)
    private static final int T_HEX = 6;     // escudo: hexágonos que aparecen y se disuelven
    private static final int T_FLARE = 7;   // destello que crece

    private static final class P {
        int type; double x, y, z, vx, vy, vz;
        float size, grow, life, age, r, g, b, a, rot, spin, drag, len, delay;
        int frame;
        Vec3 face; // normal del escudo (T_HEX)
    }

    private static final List<P> PARTS = new ArrayList<>();

    private static final int MAX_PARTS = 4000;
    private static final Random R = new Random();

    // ============================== Efectos de impacto (nacen de weapon()) =======================

    /** Efecto con estado: {@code frame} se llama cada cuadro y devuelve false al terminar. */
    private interface Fx { boolean frame(double now, float dt); }

    private static final List<Fx> FX = new ArrayList<>();

    /** Proyectil que recorre el tramo en 50 ms: con {@code genki} una orbe grande de energía, si no un
     *  disco amarillo. Si acertó, al llegar explota (genki) o deja un impacto. */
    private static final class Segment implements Fx {
        final Vec3 from, to; final boolean hit, genki; final float size; double age;
        Segment(Vec3 from, Vec3 to, boolean hit, boolean genki, float size) { this.from = from; this.to = to; this.hit = hit; this.genki = genki; this.size = size; }
        @Override public boolean frame(double now, float dt) {
            age += dt;
            // t is clamped, so the final frame draws the projectile exactly at the target, then
            // fires the hit and ends.
            double t = Math.min(1.0, age / 0.05);            // llega en 50 ms
            Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_(t));
            if (genki) {
                // Orbe de plasma: tres capas de glow (corona azul → nube cyan → núcleo blanco), un aro
                // que gira y un destello; detrás, una estela gruesa.
                float s = 4.5f * size;
                float pulse = 1f + 0.06f * (float) Math.sin(now * 20);
                sprite(LayerBatch.L_GLOW, p.f_82479_, p.f_82480_, p.f_82481_, s * 3.2f * pulse, 0, 0.45f, 0.75f, 1f, 0.75f);
                sprite(LayerBatch.L_GLOW, p.f_82479_, p.f_82480_, p.f_82481_, s * 1.8f, 0, 0.80f, 0.92f, 1f, 0.95f);
                sprite(LayerBatch.L_GLOW, p.f_82479_, p.f_82480_, p.f_82481_, s * 0.9f, 0, 1f, 1f, 1f, 1f);
                sprite(LayerBatch.L_RING, p.f_82479_, p.f_82480_, p.f_82481_, s * 2.4f, (float) (now * 1.3), 0.6f, 0.85f, 1f, 0.6f);
                sprite(LayerBatch.L_FLARE, p.f_82479_, p.f_82480_, p.f_82481_, s * 3.0f, (float) (-now * 0.8), 0.7f, 0.9f, 1f, 0.5f);
                ribbon(LayerBatch.L_PLUME, from.f_82479_, from.f_82480_, from.f_82481_, p.f_82479_, p.f_82480_, p.f_82481_, s * 2.2f, s * 2.6f, (float) now, (float) now + 0.5f, false, 0.5f, 0.8f, 1f, 0.25f, 0.5f); // estela
                if (R.nextFloat() < dt * 30f) part(T_SPRITE, p.m_82549_(rand(s)), rand(3), s * 0.6f, s * 1.2f, 0.6f, 0.55f, 0.8f, 1f, 0.4f);
            } else {
                float s = 3.2f * size;
                sprite(LayerBatch.L_DISC, p.f_82479_, p.f_82480_, p.f_82481_, s, (float) (now * 40), 1f, 0.95f, 0.35f, 1f);
                sprite(LayerBatch.L_GLOW, p.f_82479_, p.f_82480_, p.f_82481_, s * 2f, 0, 1f, 0.85f, 0.25f, 0.6f);
                ribbon(LayerBatch.L_SPARK, from.f_82479_, from.f_82480_, from.f_82481_, p.f_82479_, p.f_82480_, p.f_82481_, s * 0.6f, s * 0.9f, 0, 1, true, 1f, 0.9f, 0.4f, 0.2f, 0.6f);
            }
            // Returning false removes the effect, so the hit effects run only once.
            if (t >= 1.0) {
                if (hit) {
                    // Genki orbs with size above 1.5 produce the huge explosion.
                    if (genki) explosion(to, 1.6f * size, size > 1.5f);
                    else impact(to, from.m_82546_(to).m_82541_(), 1f, 0.85f, 0.3f, 0.9f);
                }
                return false;
            }
            return true;
        }
    }

    private static final class Laser implements Fx {
        final Vec3 from, to; final boolean hit; final float r, g, b, width, life; double age, sparkAcc;
        Laser(Vec3 from, Vec3 to, boolean hit, float r, float g, float b, float width, float life) {
            this.from = from; this.to = to; this.hit = hit; this.r = r; this.g = g; this.b = b; this.width = width; this.life = life;
        }
        @Override public boolean frame(double now, float dt) {
            age += dt;
            if (age >= life) {
                if (hit) impact(to, from.m_82546_(to).m_82541_(), r, g, b, 0.6f + width * 0.2f);
                return false;
            }
            float t = (float) (age / life);
            // Example with life 0.3: full brightness by 0.0375 s, fading out from 0.225 s.
            float on = Math.min(1f, t * 8f) * (t > 0.75f ? (1f - t) / 0.25f : 1f); // entra rápido y se apaga en el último cuarto
            // Pulso rápido del ancho; la textura del haz corre a lo largo y se repite cada 24 bloques.
            float pulse = 0.85f + 0.15f * (float) Math.sin(now * 90);
            double len = from.m_82554_(to);
            float scroll = (float) (now * 6.0);
            // The texture repeats once per 24 blocks: a 48-block beam shows it twice.
            float rep = (float) (len / 24.0);
            ribbon(LayerBatch.L_BEAM, from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_,
                    width * 3.2f * pulse, width * 3.2f * pulse, -scroll, -scroll + rep, false, r, g, b, 0.75f * on, 0.75f * on);
            ribbon(LayerBatch.L_BEAM, from.f_82479_, from.f_82480_, from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_,
                    width * 1.1f, width * 1.1f, -scroll * 1.7f, -scroll * 1.7f + rep, false, 1f, 1f, 1f, 0.95f * on, 0.95f * on);
            sprite(LayerBatch.L_GLOW, from.f_82479_, from.f_82480_, from.f_82481_, width * 6f * pulse, 0, r, g, b, 0.9f * on);
            if (hit) {
                sprite(LayerBatch.L_GLOW, to.f_82479_, to.f_82480_, to.f_82481_, width * 9f * pulse, 0, r, g, b, 0.9f * on);
                sprite(LayerBatch.L_FLARE, to.f_82479_, to.f_82480_, to.f_82481_, width * 12f * pulse, (float) now, 1f, 0.95f, 0.85f, 0.7f * on);
                // About 70 sparks per second, carried as a fraction across frames.
                sparkAcc += dt * 70.0;
                Vec3 back = from.m_82546_(to).m_82541_();
                while (sparkAcc >= 1.0) {
                    sparkAcc -= 1.0;
                    P s = part(T_STREAK, to, cone(back, 0.8).m_82490_(30 + R.nextDouble() * 50), 0.4f, 0.2f, 0.25f + R.nextFloat() * 0.35f, 1f, 0.75f, 0.4f, 1f);
                    s.len = 5f; s.drag = 2.5f;
                }
            }
            return true;
        }
    }

    private static final class Bolt implements Fx {
        final Vec3 from, to, n; final boolean hit, shielded; final float r, g, b, scale; final double dist, speed; double age; boolean done;
        Bolt(Vec3 from, Vec3 to, boolean hit, boolean shielded, float r, float g, float b, double speed, float scale) {
            this.from = from; this.to = to; this.hit = hit; this.shielded = shielded; this.r = r; this.g = g; this.b = b; this.speed = speed; this.scale = scale;
            // The minimum distance of 0.01 keeps the direction finite when from equals to.
            Vec3 d = to.m_82546_(from); dist = Math.max(0.01, d.m_82553_()); n = d.m_82490_(1.0 / dist);
        }
        @Override public boolean frame(double now, float dt) {
            age += dt;
            double travel = age * speed;
            if (travel >= dist) {
                // done guards the arrival effect so it fires only once, even though the effect is
                // removed on the same frame.
                if (!done) {
                    done = true;
                    if (shielded) shield(to, n.m_82490_(-1), 1.4f * scale);
                    else if (hit) impact(to, n.m_82490_(-1), r, g, b, scale);
                    else { // fallo: un destello pequeño y nada más
                        part(T_SPRITE, to, Vec3.f_82478_, 3f * scale, 0.5f, 0.3f, r, g, b, 0.6f);
                    }
                }
                return false;
            }
            Vec3 head = from.m_82549_(n.m_82490_(travel));
            // The tail grows with distance travelled until it reaches 26 × scale, so the bolt
            // never trails behind its origin.
            double tail = Math.min(travel, 26.0 * scale);
            Vec3 back = head.m_82546_(n.m_82490_(tail));
            // Cañón de plasma: listón grueso + bola caliente en la punta.
            ribbon(LayerBatch.L_BOLT, back.f_82479_, back.f_82480_, back.f_82481_, head.f_82479_, head.f_82480_, head.f_82481_, 2.6f * scale, 2.6f * scale, 0, 1, true, r, g, b, 1, 1);
            sprite(LayerBatch.L_GLOW, head.f_82479_, head.f_82480_, head.f_82481_, 4.2f * scale, 0, r, g, b, 0.9f);
            sprite(LayerBatch.L_GLOW, head.f_82479_, head.f_82480_, head.f_82481_, 1.8f * scale, 0, 1f, 0.98f, 0.92f, 1f);
            if (R.nextFloat() < dt * 40f) part(T_SPRITE, head, Vec3.f_82478_, 1.6f * scale, 0.2f, 0.35f, r, g, b, 0.5f); // brillos que deja en vuelo
            return true;
        }
    }

    // ============================== Utilidades de partículas ======================================

    /** Dirección alrededor de un eje con dispersión controlada. */
    private static Vec3 cone(Vec3 n, double spread) {
        Vec3 v = new Vec3(R.nextGaussian(), R.nextGaussian(), R.nextGaussian()).m_82541_();
        // Gaussian components give a uniformly random direction. The flip keeps it on n's side.
        if (v.m_82526_(n) < 0) v = v.m_82490_(-1);     // siempre hacia el frente del eje
        // spread 0 returns n itself; spread 1 returns the random direction on n's hemisphere.
        return n.m_82490_(1 - spread).m_82549_(v.m_82490_(spread)).m_82541_();
    }

    /** Crea una partícula y la registra; al llegar al tope se descarta la más vieja. */
    private static P part(int type, Vec3 at, Vec3 vel, float size, float grow, float life, float r, float g, float b, float a) {
        P p = new P();
        p.type = type; p.x = at.f_82479_; p.y = at.f_82480_; p.z = at.f_82481_;
        p.vx = vel.f_82479_; p.vy = vel.f_82480_; p.vz = vel.f_82481_;
        // The minimum life of 0.05 s keeps age / life in particles() from dividing by zero.
        p.size = size; p.grow = grow; p.life = Math.max(0.05f, life);
        p.r = r; p.g = g; p.b = b; p.a = a; p.rot = R.nextFloat() * 6.2832f;
        // New particles are appended, so index 0 is always the oldest.
        if (PARTS.size() >= MAX_PARTS) PARTS.remove(0);
        PARTS.add(p);
        return p;
    }

    private static void particles(float dt) {
        Iterator<P> it = PARTS.iterator();
        while (it.hasNext()) {
            P p = it.next();
            // A delayed particle neither ages, moves nor draws until its delay runs out.
            if (p.delay > 0) { p.delay -= dt; continue; }
            p.age += dt;
            if (p.age >= p.life) { it.remove(); continue; }
            // t runs from 0 to 1 over the life. grow is the final size, not a rate: with the
            // ease-out, size has covered 75% of the way to grow at t = 0.5. A grow below size
            // makes the particle shrink.
            float t = p.age / p.life;
            // The per-frame factor is independent of frame rate. With drag 2.5 and dt 0.016, speed
            // is multiplied by e^-0.04 ≈ 0.961.
            if (p.drag > 0) { double f = Math.exp(-p.drag * dt); p.vx *= f; p.vy *= f; p.vz *= f; } // arrastre exponencial
            p.x += p.vx * dt; p.y += p.vy * dt; p.z += p.vz * dt;
            p.rot += p.spin * dt;
            // La expansión DECELERA (ease-out cuadrático): entra rápido y se asienta.
            float size = p.size + (p.grow - p.size) * (1f - (1f - t) * (1f - t));
            switch (p.type) {
                case T_SPRITE -> sprite(LayerBatch.L_GLOW, p.x, p.y, p.z, size, p.rot, p.r, p.g, p.b, p.a * (1f - t) * (1f - t * 0.5f));
                case T_STREAK -> {
                    double sp = Math.sqrt(p.vx * p.vx + p.vy * p.vy + p.vz * p.vz);
                    // The streak length follows speed up to len: 100 blocks/s gives 4.8. If len is
                    // left at 0, the ribbon collapses and nothing is drawn; every streak here sets
                    // len.
                    double l = Math.min(p.len, sp * 0.045 + 0.3);
                    if (sp > 1.0e-3) {
                        double ex = p.x - p.vx / sp * l, ey = p.y - p.vy / sp * l, ez = p.z - p.vz / sp * l;
                        float a = p.a * (1f - t);
                        ribbon(LayerBatch.L_SPARK, p.x, p.y, p.z, ex, ey, ez, size, size * 0.4f, 1, 0, true, p.r, p.g, p.b, a, a * 0.2f);
                    }
                }
                case T_FIRE -> { // flipbook 8×4 a lo largo de la vida
                    // 32 cells in an 8 × 4 grid. Frame 13 is column 5, row 1, so u0 = 0.625 and v0
                    // = 0.25.
                    int frame = Math.min(31, (int) (t * 32));
                    float u0 = (frame % 8) / 8f, v0 = (frame / 8) / 4f;
                    sprite(LayerBatch.L_FIRE, p.x, p.y, p.z, size, p.rot, u0, v0, u0 + 0.125f, v0 + 0.25f, p.r, p.g, p.b, p.a);
                }
                case T_SMOKE -> { // uno de los 4 cuadros del atlas 2×2
                    // frame 0..3 picks a quadrant. Frame 3 starts at u0 = 0.5, v0 = 0.5.
                    float u0 = (p.frame % 2) * 0.5f, v0 = (p.frame / 2) * 0.5f;
                    float fade = Math.min(1f, t * 5f) * (1f - t); // aparece y se disipa, sin parpadeo
                    sprite(LayerBatch.L_SMOKE, p.x, p.y, p.z, size, p.rot, u0, v0, u0 + 0.5f, v0 + 0.5f, p.r, p.g, p.b, p.a * fade);
                }
                case T_DEBRIS -> { // escombro con mezcla normal; brilla al rojo al principio
                    sprite(LayerBatch.L_DEBRIS, p.x, p.y, p.z, size, p.rot, p.r, p.g, p.b, p.a * Math.min(1f, (1f - t) * 4f));
                    if (t < 0.45f) sprite(LayerBatch.L_GLOW, p.x, p.y, p.z, size * 1.6f, 0, 1f, 0.55f, 0.18f, 0.55f * (1f - t / 0.45f));
                }
                case T_RING -> sprite(LayerBatch.L_RING, p.x, p.y, p.z, size, p.rot, p.r, p.g, p.b, p.a * (1f - t) * (1f - t));
                // The sine reaches 0 at t = 0.625 and stays there, so the hexagons show only
                // during the first 62.5% of the life.
                case T_HEX -> // aparece y se disuelve
                    sprite(LayerBatch.L_HEX, p.x, p.y, p.z, size, p.rot, p.r, p.g, p.b, p.a * (float) Math.sin(Math.PI * Math.min(1f, t * 1.6f)) * (1f - t));
                case T_FLARE -> sprite(LayerBatch.L_FLARE, p.x, p.y, p.z, size, p.rot, p.r, p.g, p.b, p.a * (1f - t) * (1f - t));
            }
        }
    }

    // ============================== Efectos de nave ===============================================

    /** Estela detrás de la nave: brillos que quedan flotando y una chispa rápida hacia {@code back}. */
    public static void trail(Vec3 at, Vec3 back) {
        for (int i = 0; i < 3; i++) {
            Vec3 p = at.m_82549_(rand(0.35));
            P g = part(T_SPRITE, p, back.m_82490_(2.0 + R.nextDouble() * 2.0), 0.9f, 0.2f,
                    0.32f + R.nextFloat() * 0.15f, 0.55f, 0.85f, 1f, 0.55f);
            g.drag = 2f;
        }
        P s = part(T_STREAK, at.m_82549_(rand(0.5)), back.m_82490_(18.0 + R.nextDouble() * 10.0), 0.06f, 0.03f, 0.25f, 0.8f, 0.95f, 1f, 0.9f);
        s.len = 1.6f; // largo máximo de la estela
        s.drag = 3f;
    }

    /** Destello azul con anillo, llamarada y chispas lanzadas en contra de {@code dir}. */
    public static void burst(Vec3 at, Vec3 dir) {
        part(T_RING, at, Vec3.f_82478_, 0.6f, 6f, 0.4f, 0.6f, 0.9f, 1f, 0.8f);
        part(T_SPRITE, at, Vec3.f_82478_, 1.5f, 4f, 0.2f, 0.75f, 0.92f, 1f, 0.9f);
        part(T_FLARE, at, Vec3.f_82478_, 3.0f, 5f, 0.16f, 0.6f, 0.85f, 1f, 0.7f);
        for (int i = 0; i < 14; i++) {
            P s = part(T_STREAK, at, cone(dir.m_82490_(-1), 0.9).m_82490_(8 + R.nextDouble() * 10), 0.06f, 0.03f,
                    0.3f + R.nextFloat() * 0.3f, 0.7f, 0.92f, 1f, 1f);
            s.len = 1.2f; s.drag = 2.5f;
        }
    }

    /** Baliza en el destino de un salto: anillo, destello y brillo, ámbar o cian; {@code scale} la agranda. */
    public static void beacon(Vec3 at, boolean amber, float scale) {
        float r = amber ? 1f : 0.55f, g = amber ? 0.7f : 0.88f, b = amber ? 0.25f : 1f;
        part(T_RING, at, Vec3.f_82478_, 0.8f * scale, 7f * scale, 0.7f, r, g, b, 0.85f);
        part(T_FLARE, at, Vec3.f_82478_, 2.5f * scale, 5f * scale, 0.3f, r, g, b, 0.8f);
        part(T_SPRITE, at, Vec3.f_82478_, 1.8f * scale, 3f * scale, 0.5f, r, g, b, 0.7f);
    }

    // ============================== Pirotecnia ========================================================

    /** Destello de boca de cañón: llamarada, brillo que sale disparado, chispas y un poco de humo. */
    private static void muzzle(Vec3 at, Vec3 n, float r, float g, float b, float scale) {
        part(T_FLARE, at, Vec3.f_82478_, 7f * scale, 10f * scale, 0.12f, r, g, b, 1f);
        part(T_SPRITE, at, Vec3.f_82478_, 6f * scale, 9f * scale, 0.16f, 1f, 0.95f, 0.85f, 0.9f);
        part(T_SPRITE, at.m_82549_(n.m_82490_(2.5)), n.m_82490_(30.0), 3f * scale, 1f * scale, 0.14f, r, g, b, 0.8f);
        for (int i = 0; i < 4; i++) { // chispazos saliendo de boca
            P s = part(T_STREAK, at, cone(n, 0.35).m_82490_(40 + R.nextDouble() * 40), 0.35f * scale, 0.35f * scale,
                    0.18f + R.nextFloat() * 0.12f, 1f, 0.85f, 0.5f, 0.9f);
            s.len = 4f * scale; s.drag = 3f;
        }
        P sm = part(T_SMOKE, at.m_82549_(n.m_82490_(1.5)), n.m_82490_(3.0), 2f * scale, 6f * scale, 1.2f, 0.35f, 0.34f, 0.36f, 0.3f);
        sm.frame = R.nextInt(4); sm.spin = (R.nextFloat() - 0.5f) * 0.6f; sm.drag = 0.8f;
    }

    /**
     * Impacto de proyectil: flash blanco, anillo que se expande, bola de fuego, chispas en abanico,
     * escombros y humo. {@code n}: normal que apunta de vuelta hacia quien disparó.
     */
    static void impact(Vec3 at, Vec3 n, float r, float g, float b, float scale) {
        part(T_SPRITE, at, Vec3.f_82478_, 6f * scale, 15f * scale, 0.22f, 1f, 0.97f, 0.9f, 1f);   // flash blanco
        part(T_FLARE, at, Vec3.f_82478_, 10f * scale, 18f * scale, 0.16f, r, g, b, 0.9f);          // destello del color del arma
        part(T_RING, at, Vec3.f_82478_, 2f * scale, 26f * scale, 0.5f, r * 0.6f + 0.4f, g * 0.6f + 0.4f, b * 0.6f + 0.4f, 0.8f); // la ONDA
        // Bola de fuego (flipbook a lo largo de su vida).
        P f = part(T_FIRE, at.m_82549_(n.m_82490_(1.0)), n.m_82490_(2.0), 9f * scale, 15f * scale, 0.75f, 1f, 1f, 1f, 1f);
        f.spin = (R.nextFloat() - 0.5f) * 1.5f;
        // At scale 1 this makes 20 sparks, 6 debris and 4 smoke puffs.
        for (int i = 0; i < (int) (16 * scale) + 4; i++) { // chispas brillantes en abanico
            P s = part(T_STREAK, at, cone(n, 0.75).m_82490_(28 + R.nextDouble() * 60 * scale), 0.45f * scale, 0.3f,
                    0.35f + R.nextFloat() * 0.6f, 1f, 0.6f + 0.35f * R.nextFloat(), 0.25f, 1f);
            s.len = 7f * scale; s.drag = 2.4f;
        }
        for (int i = 0; i < 4 + (int) (2 * scale); i++) { // escombros que giran
            P d = part(T_DEBRIS, at, cone(n, 0.9).m_82490_(9 + R.nextDouble() * 22 * scale), 0.7f + R.nextFloat() * 0.9f * scale, 0.6f,
                    1.4f + R.nextFloat() * 1f, 0.32f, 0.30f, 0.32f, 1f);
            d.spin = (R.nextFloat() - 0.5f) * 9f; d.drag = 0.35f;
        }
        for (int i = 0; i < 8; i++) { // brasas naranjas
            P e = part(T_SPRITE, at.m_82549_(rand(2.0 * scale)), cone(n, 0.95).m_82490_(5 + R.nextDouble() * 12), 0.8f * scale, 0.3f,
                    0.6f + R.nextFloat() * 0.8f, 1f, 0.55f, 0.15f, 0.8f);
            e.drag = 1.0f;
        }
        // Humo con un pequeño retraso: se expande despacio y rota lento; cuadro al azar del atlas.
        for (int i = 0; i < 3 + (int) scale; i++) {
            P s = part(T_SMOKE, at.m_82549_(rand(2.5 * scale)), n.m_82490_(2.0 + R.nextDouble() * 3.0).m_82549_(rand(1.5)),
                    5f * scale, 15f * scale, 1.8f + R.nextFloat() * 1.4f, 0.22f, 0.21f, 0.23f, 0.55f);
            s.frame = R.nextInt(4); s.spin = (R.nextFloat() - 0.5f) * 0.5f; s.drag = 0.6f; s.delay = 0.05f + R.nextFloat() * 0.12f;
        }
    }

    // ============================== Constructores (los llama weapon()) ============================

    /** Explosión: destellos, anillos de choque, bolas de fuego, chispas, escombros y humo. */
    static void explosion(Vec3 at, float scale, boolean huge) {
        int balls = huge ? 9 : 4;
        part(T_SPRITE, at, Vec3.f_82478_, 12f * scale, 40f * scale, huge ? 0.45f : 0.3f, 1f, 0.96f, 0.88f, 1f); // flash
        part(T_FLARE, at, Vec3.f_82478_, 20f * scale, 34f * scale, 0.25f, 1f, 0.75f, 0.45f, 1f);
        // Anillos de choque; la grande suma uno azulado con retraso.
        part(T_RING, at, Vec3.f_82478_, 4f * scale, (huge ? 90f : 40f) * scale, huge ? 1.1f : 0.7f, 1f, 0.85f, 0.65f, 0.9f);
        // The second ring starts 0.15 s late.
        if (huge) part(T_RING, at, Vec3.f_82478_, 2f * scale, 60f * scale, 1.5f, 0.80f, 0.85f, 1f, 0.6f).delay = 0.15f;
        // Bolas de fuego repartidas alrededor del centro.
        for (int i = 0; i < balls; i++) {
            Vec3 off = rand(huge ? 10.0 * scale : 3.5 * scale);
            P f = part(T_FIRE, at.m_82549_(off), off.m_82490_(0.6), (huge ? 14f : 10f) * scale, (huge ? 30f : 18f) * scale,
                    0.9f + R.nextFloat() * 0.5f, 1f, 1f, 1f, 1f);
            // The first fireball has no delay, so something is visible on the very first frame.
            f.delay = i == 0 ? 0 : R.nextFloat() * (huge ? 1.4f : 0.35f); // escalonadas: la explosión respira
            f.spin = (R.nextFloat() - 0.5f) * 1.2f;
        }
        // Chispas hacia el hemisferio de arriba.
        Vec3 up = new Vec3(0, 1, 0);
        for (int i = 0; i < (huge ? 70 : 26); i++) {
            P s = part(T_STREAK, at, cone(up, 1).m_82490_(35 + R.nextDouble() * 90 * scale), 0.6f * scale, 0.4f,
                    0.6f + R.nextFloat() * 1.0f, 1f, 0.55f + 0.4f * R.nextFloat(), 0.2f, 1f);
            s.len = 10f * scale; s.drag = 1.8f; s.delay = huge ? R.nextFloat() * 0.8f : 0f;
        }
        // Escombros que giran.
        for (int i = 0; i < (huge ? 26 : 9); i++) {
            P d = part(T_DEBRIS, at, cone(up, 1).m_82490_(12 + R.nextDouble() * 35 * scale), 1.0f + R.nextFloat() * 1.8f * scale, 0.8f,
                    2.2f + R.nextFloat() * 1.8f, 0.28f, 0.26f, 0.28f, 1f);
            d.spin = (R.nextFloat() - 0.5f) * 7f; d.drag = 0.25f;
        }
        // Humo que aparece con retraso.
        for (int i = 0; i < (huge ? 14 : 6); i++) {
            P s = part(T_SMOKE, at.m_82549_(rand(6.0 * scale)), rand(4), 9f * scale, 26f * scale,
                    2.6f + R.nextFloat() * 2.0f, 0.18f, 0.17f, 0.19f, 0.6f);
            s.frame = R.nextInt(4); s.spin = (R.nextFloat() - 0.5f) * 0.4f; s.drag = 0.5f; s.delay = 0.2f + R.nextFloat() * (huge ? 1.2f : 0.4f);
        }
    }

    /** ESCUDO: paleta hexagonal que aparece, se disuelve y arde. */
    static void shield(Vec3 at, Vec3 face, float scale) {
        P h = part(T_HEX, at, Vec3.f_82478_, 9f * scale, 17f * scale, 0.65f, 0.45f, 0.8f, 1f, 0.95f);
        h.face = face;
        part(T_RING, at, Vec3.f_82478_, 3f * scale, 20f * scale, 0.45f, 0.55f, 0.85f, 1f, 0.85f);
        part(T_SPRITE, at, Vec3.f_82478_, 5f * scale, 9f * scale, 0.2f, 0.75f, 0.92f, 1f, 0.9f);
        for (int i = 0; i < 10; i++) { // chispas que saltan de la superficie
            P s = part(T_STREAK, at, cone(face, 0.85).m_82490_(25 + R.nextDouble() * 35), 0.35f * scale, 0.2f,
                    0.3f + R.nextFloat() * 0.3f, 0.6f, 0.9f, 1f, 1f);
            s.len = 5f; s.drag = 2.8f;
        }
    }

    /** WARP: destello, llamarada y anillo en el destino, y un haz corto desde el origen. */
    static void warp(Vec3 from, Vec3 to, float scale) {
        part(T_SPRITE, to, Vec3.f_82478_, 20f * scale, 70f * scale, 0.6f, 0.9f, 0.85f, 1f, 1f);
        part(T_FLARE, to, Vec3.f_82478_, 40f * scale, 80f * scale, 0.5f, 1f, 0.5f, 0.4f, 1f);
        part(T_RING, to, Vec3.f_82478_, 6f * scale, 120f * scale, 1.2f, 1f, 0.55f, 0.45f, 0.8f);
        FX.add(new Laser(from, to, false, 1f, 0.75f, 0.7f, 9f * scale, 0.5f)); // el rastro del salto, corto
    }

    private static Vec3 rand(double r) {
        // Each axis is uniform in [-r, r), so points fill a cube rather than a sphere.
        return new Vec3((R.nextDouble() * 2 - 1) * r, (R.nextDouble() * 2 - 1) * r, (R.nextDouble() * 2 - 1) * r);
    }
}
