/*
 * Keeps a capped list of 3D effects and draws them once per frame, after particles. Each frame it
 * fills the shared Ctx with camera position, fractional tick time, the local player id and a
 * detail level. It then drops dead effects, sorts the rest farthest first and lets each one write
 * camera-relative vertices through three sinks into the SOLID, ALPHA and ADD quad buffers. Those
 * buffers are drawn in that order: opaque with depth writes, then alpha-blended, then additive,
 * the last two without depth writes. Entity bodies are built on demand and cached only for the
 * current frame.
 */
package com.evsatec.client.masters.fx3d;

import com.evsatec.EvsaTec;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Generico 3D de los maestros.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class Fx3D {
    /**
     * Once the list holds this many effects, add() drops the oldest one (index 0), so the 201st
     * effect pushes out the first.
     */
    private static final int MAX = 200;

    private static final List<Effect3D> LIST = new ArrayList<>();

    private static BufferBuilder SOLID = new BufferBuilder(64 * 1024);
    private static BufferBuilder ALPHA = new BufferBuilder(256 * 1024);
    private static BufferBuilder ADD = new BufferBuilder(256 * 1024);
    private static final Ctx CTX = new Ctx();
    /**
     * A per-frame cache filled through CTX.look and emptied each frame, so positions follow the
     * current partial tick; computeIfAbsent stores no null, so a missing entity is looked up again
     * on every request.
     */
    private static final Map<Integer, Body> BODIES = new HashMap<>();
    /**
     * Set on the first warning and never cleared here, so draw and render failures are logged only
     * once.
     */
    private static boolean warned;

    /**
     * Applied to each living entity when its Body is built; volatile so a replacement made on
     * another thread is seen by the render thread.
     */
    public static volatile ToIntFunction<LivingEntity> skin = e -> 0x5DAE3F;

    private Fx3D() {}

    /**
     * Returns whole ticks from the same counter that onRenderLevel uses for CTX.time (without the
     * partial tick), or 0.0 when no level is loaded; cut() uses it as the start of the fade.
     */
    public static double now() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0.0 : level.m_46467_();
    }

    public static void add(Effect3D e) {
        if (e == null) return;
        // Eviction is by insertion order, not by age or remaining life.
        if (LIST.size() >= MAX) LIST.remove(0);
        LIST.add(e);
    }

    /** Igual pero marcado, para que cut() pueda cortarlo luego. */
    public static void add(int kind, Effect3D e) {
        if (e == null) return;
        // Only kind is set here; anchor stays as the effect has it (default -1), so it must
        // already match for cut() and find() to see the effect.
        e.kind = kind;
        add(e);
    }

    /** Desvanece los efectos de este kind del ancla. */
    public static void cut(int kind, int anchor) {
        // Effect3D.cut keeps its first cut time, so calling this again does not restart a fade
        // already under way.
        double now = now();
        for (Effect3D e : LIST)
            if (e.kind == kind && e.anchor == anchor) e.cut(now);
    }

    /** Primer efecto sin corte de este kind y ancla; null si no hay. */
    @Nullable
    public static Effect3D find(int kind, int anchor) {
        // Scans in insertion order, so the oldest matching effect that has not been cut wins.
        for (Effect3D e : LIST)
            if (e.kind == kind && e.anchor == anchor && !e.isCut()) return e;
        return null;
    }

    public static void clear() {
        LIST.clear();
        // Also empties the body cache, which otherwise lasts until the next frame.
        BODIES.clear();
    }

    /** Los vertices solidos se juntan de a cuatro: un quad opaco va a SOLID, uno con transparencia a ALPHA. */
    private static final float[] QUAD = new float[28]; // x,y,z,r,g,b,a por vertice
    /**
     * Number of vertices (0..3) of the pending solid quad already stored in QUAD.
     */
    private static int quadN;
    /**
     * Vertices written to ALPHA and ADD are counted so padQuads can round them up to a multiple of
     * four for QUADS mode.
     */
    private static int alphaN;
    private static int addN;
    /**
     * True from the moment the buffers are begun until the draws finish; if it is still true when
     * a frame starts, all three builders are replaced instead of being reused while half built.
     */
    private static boolean building;

    /**
     * Buffers vertices until four arrive, then routes the whole quad by its alpha values. If the
     * largest alpha is below 0.03 the quad is dropped; if the smallest is at least 0.98 it goes to
     * SOLID; otherwise it goes to ALPHA. Example: alphas 1, 1, 1, 0.5 give min 0.5, so ALPHA.
     */
    private static void solidVertex(Matrix4f m, float x, float y, float z, float r, float g, float b, float a) {
        int o = quadN * 7;
        QUAD[o] = x;
        QUAD[o + 1] = y;
        QUAD[o + 2] = z;
        QUAD[o + 3] = r;
        QUAD[o + 4] = g;
        QUAD[o + 5] = b;
        QUAD[o + 6] = a;
        if (++quadN < 4) return;
        quadN = 0;
        float min = 1f, max = 0f;
        for (int i = 0; i < 4; i++) {
            min = Math.min(min, QUAD[i * 7 + 6]);
            max = Math.max(max, QUAD[i * 7 + 6]);
        }
        if (max < 0.03f) return; // cara invisible, fuera
        // Un quad con algo de transparencia va al pase con blend.
        BufferBuilder to = min >= 0.98f ? SOLID : ALPHA;
        for (int i = 0; i < 4; i++) {
            int k = i * 7;
            // Alpha above 1 is clamped only when written; the routing above used the raw values.
            to.m_252986_(m, QUAD[k], QUAD[k + 1], QUAD[k + 2])
                    .m_85950_(QUAD[k + 3], QUAD[k + 4], QUAD[k + 5], Math.min(1f, QUAD[k + 6]))
                    .m_5752_();
        }
        // SOLID only ever receives complete quads, so it needs no counter.
        if (to == ALPHA) alphaN += 4;
    }

    /**
     * Drops a half-built solid quad, then pads ALPHA and ADD with zero-alpha vertices at the
     * origin. Example: alphaN 6 gets two padding vertices and ends at 8, so the next effect starts
     * on a quad boundary.
     */
    private static void padQuads(Matrix4f m) {
        quadN = 0; // un quad a medio hacer se descarta (que no moje el siguiente)
        while (alphaN % 4 != 0) {
            ALPHA.m_252986_(m, 0, 0, 0).m_85950_(0f, 0f, 0f, 0f).m_5752_();
            alphaN++;
        }
        while (addN % 4 != 0) {
            ADD.m_252986_(m, 0, 0, 0).m_85950_(0f, 0f, 0f, 0f).m_5752_();
            addN++;
        }
    }

    /**
     * which is 0, 1 or 2 for SOLID, ALPHA or ADD; the chosen builder's contents are handed to
     * BufferUploader.
     */
    private static void draw(int which) {
        try {
            BufferBuilder b = which == 0 ? SOLID : which == 1 ? ALPHA : ADD;
            BufferUploader.m_231202_(b.m_231175_());
        } catch (RuntimeException e) {
            // On failure the builder is replaced with a fresh one of the same capacity, so the
            // next frame can begin it again.
            if (which == 0) SOLID = new BufferBuilder(64 * 1024);
            else if (which == 1) ALPHA = new BufferBuilder(256 * 1024);
            else ADD = new BufferBuilder(256 * 1024);
            if (!warned) {
                warned = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudieron dibujar los efectos 3D de los maestros: {}", e.toString());
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only the AFTER_PARTICLES stage draws, so effects land on top of particles in the same
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (LIST.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a level or local player all effects are discarded, so none carry over into the
        // next world.
        if (level == null || mc.f_91074_ == null) {
            LIST.clear();
            return;
        }

        float pt = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();

        CTX.cx = cam.f_82479_;
        CTX.cy = cam.f_82480_;
        CTX.cz = cam.f_82481_;
        // Ticks plus partial tick give a fractional time, so effects animate smoothly between
        // ticks.
        CTX.time = level.m_46467_() + pt;
        CTX.self = mc.f_91074_.m_19879_();
        CTX.firstPerson = mc.f_91066_.m_92176_().m_90612_();
        ParticleStatus ps = mc.f_91066_.m_231929_().m_231551_();
        // MINIMAL maps to 2 and DECREASED to 1; Ctx.seg then scales meshes, so seg(24) gives 24,
        // 16 or 8.
        CTX.detail = ps == ParticleStatus.MINIMAL ? 2 : ps == ParticleStatus.DECREASED ? 1 : 0;
        BODIES.clear();
        // Bodies are built only when an effect asks for them, at most once per id per frame while
        // the entity exists.
        CTX.look = id -> BODIES.computeIfAbsent(id, k -> body(level, k, pt));

        // The sink lambdas capture this matrix, so every vertex is transformed by the current
        // pose.
        Matrix4f m = event.getPoseStack().m_85850_().m_252922_();
        // Solidas van a SOLID (opaco, sin blend). Lo traslucido se parte segun su alfa en solidVertex.
        CTX.solid = (x, y, z, r, g, b, a) -> solidVertex(m, x, y, z, r, g, b, a);
        // Unlike the solid sink this writes straight through, so callers must emit whole quads
        // themselves (every four calls make one quad).
        CTX.alpha = (x, y, z, r, g, b, a) -> {
            ALPHA.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_5752_();
            alphaN++;
        };
        CTX.add = (x, y, z, r, g, b, a) -> {
            ADD.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_5752_();
            addN++;
        };

        // Quita los efectos muertos.
        Iterator<Effect3D> it = LIST.iterator();
        // Death is checked against the time set above, before sorting.
        while (it.hasNext())
            if (it.next().dead(CTX)) it.remove();
        if (LIST.isEmpty()) return;

        // De atras hacia adelante.
        List<Effect3D> order = new ArrayList<>(LIST);
        // Descending distSq draws the farthest first, so blended layers stack back to front;
        // effects keeping the default 0 come last, and List.sort is stable, so ties keep insertion
        // order.
        order.sort((a, b) -> Double.compare(b.distSq(CTX), a.distSq(CTX)));

        if (building) { // una excepcion que salte dentro de un vertex deja el buffer abierto
            SOLID = new BufferBuilder(64 * 1024);
            ALPHA = new BufferBuilder(256 * 1024);
            ADD = new BufferBuilder(256 * 1024);
        }
        building = true;
        // Counters restart each frame because the buffers are begun empty.
        quadN = 0;
        alphaN = 0;
        addN = 0;
        SOLID.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        ALPHA.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        ADD.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        try {
            for (Effect3D e : order) {
                double age = e.age(CTX);
                // An effect scheduled for later is skipped but stays in LIST.
                if (age < 0) continue; // aun no empieza
                try {
                    e.render(CTX, age);
                } catch (RuntimeException ex) {
                    // Removal touches LIST, not the copy being iterated, so the loop continues;
                    // vertices the broken effect already wrote stay and are padded to a full quad.
                    LIST.remove(e);
                    padQuads(m);
                    if (!warned) {
                        warned = true;
                        EvsaTec.LOGGER.warn("[DB Galaxy] Un efecto 3D de maestro fallo y se quito: {}", ex.toString());
                    }
                }
            }
        } finally {
            // Runs even when an effect throws, so the begun buffers are always drawn. Culling is
            // off so both faces show, and state is restored at the end.
            padQuads(m);
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            draw(0);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(false);
            draw(1);
            // SRC_ALPHA, ONE adds colour weighted by alpha, so overlapping ADD geometry brightens.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            draw(2);
            building = false;
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
        }
    }

    /** Cuerpo de la entidad interpolado a pt; null si la entidad no existe. */
    @Nullable
    private static Body body(ClientLevel level, int id, float pt) {
        // Returns null when the level has no entity with this id. Both yaws start from the same
        // entity angle at pt; living entities then recompute both yaws from their own fields with
        // pt, take alive from the entity and get skin from the skin function.
        Entity e = level.m_6815_(id);
        if (e == null) return null;
        Vec3 p = e.m_20318_(pt);
        Body b = new Body(p.f_82479_, p.f_82480_, p.f_82481_, e.m_20206_(), e.m_20205_(), e.m_5675_(pt));
        b.pitch = e.m_5686_(pt);
        b.headYaw = e.m_5675_(pt);
        if (e instanceof LivingEntity le) {
            b.bodyYaw = Mth.m_14189_(pt, le.f_20884_, le.f_20883_);
            b.headYaw = Mth.m_14189_(pt, le.f_20886_, le.f_20885_);
            b.alive = le.m_6084_();
            try { b.skin = skin.applyAsInt(le); } catch (RuntimeException ignored) { /* se queda el color por defecto */ }
        }
        return b;
    }
}
