package com.evsatec.client.title;

import com.evsatec.EvsaTec;
import com.evsatec.config.GalaxyConfig;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class TitleFight {
    @Nullable
    private static ResourceLocation skin;
    private static boolean slim;
    @Nullable
    private static ResourceLocation enemySkin;

    private record Beam(int who, int core, int border, int outline, float[][] charge, float fire, float travel,
            float end, float[][] width, float[][] head) {}

    private record Blast(float t, float x, float y, float z, float size, float dur, int c1, int c2) {}

    private record Orb(float t0, float t1, int who, int limb, int color, float[][] size) {}

    private record Sphere(float t0, float t1, int core, int border, int outline, float[][] path, float[][] size,
            float[][] alpha, float g0, float g1) {}

    /** Estado de un peleador en un instante: posicion, giros, velocidad y pose. */
    private static final class St {
        float x;
        float y;
        float z;
        float lean;
        float yaw;
        float spin;
        float roll;
        float vx;
        float vy;
        float vz;
        final float[] pose = new float[24];

        St copy() {
            St c = new St();
            c.x = x;
            c.y = y;
            c.z = z;
            c.lean = lean;
            c.yaw = yaw;
            c.spin = spin;
            c.roll = roll;
            c.vx = vx;
            c.vy = vy;
            c.vz = vz;
            // The pose array is copied so the copy does not share it with the source.
            System.arraycopy(pose, 0, c.pose, 0, 24);
            return c;
        }
    }
    private static boolean cineOk;
    private static boolean in3D;
    @Nullable
    private static Matrix4f savedProj;
    @Nullable
    private static VertexSorting savedSort;
    private static float savedFogStart;
    private static final Vector3f KEY_DIR;
    private static final Vector3f FILL_DIR;
    private static final float[][] LIGHT_RGB;
    private static boolean dmzBeamOk;
    @Nullable
    private static St lastPlayerState;
    private static final float[][] lastAuras;
    private static boolean dmzAuraOk;
    private static boolean dmzBurstOk;

    private static void draw(GuiGraphics g, Font font, Script s,
                             float t, float w, float h, float time) {
        // Any failure in the cinematic path turns it off for good through cineOk. This same frame
        // then falls through to drawFlat, so the menu never shows an empty frame.
        if (cineOk && cineWanted() && TitleCine.litReady()) {
            try {
                drawCine(g, font, s, t, w, h, time);
                return;
            } catch (Throwable ex) {
                cineOk = false;
                // restore3D is a no-op unless begin3D left the 3D pass open, so calling it after
                // every failure is harmless.
                restore3D();               // por si el fallo cayo con el pase 3D abierto
                TitleCine.abort();
                TitleCine.disable("al dibujar la pelea en 3D", ex);
                EvsaTec.LOGGER.warn("[Menu] la pelea de cine fallo; sigue la version de antes", ex);
                RenderSystem.disableDepthTest();
            }
        }
        drawFlat(g, font, s, t, w, h, time);
    }

    /**
     * La pelea con camara de cine: escena 3D, efectos 2D encima y, si el backend esta listo,
     * el post-grade. Con un frame de impacto solo se pintan las siluetas.
     */
    private static void drawCine(GuiGraphics g, Font font, Script s,
                                 float t, float w, float h, float time) {
        St p = state(s, 0, t);
        St e = state(s, 1, t);
        float shake = shakeAt(s, t);
        View v = camera(s, t, p, e, w, h, shake);
        float ea = Mth.m_14036_(track(s.alpha[1], t, 1f), 0f, 1f);       // alpha del rival
        float pa = Mth.m_14036_(track(s.alpha[0], t, 1f), 0f, 1f);       // alpha del jugador
        float[] aP = auras(s, 0, t);
        float[] aE = auras(s, 1, t);
        lastPlayerState = p;
        lastAuras[0] = aP;
        lastAuras[1] = aE;
        ResourceLocation me = skin(), foe = enemySkin();
        // With no enemy skin, the rival is a clone that reuses the player's skin and slim model;
        // otherwise the rival always uses the wide model.
        boolean clone = foe == null;
        ResourceLocation eTex = clone ? me : foe;
        boolean eThin = clone && slim;
        smoothTextures();
        g.m_280262_();
        RenderSystem.disableDepthTest();

        // Fuentes de luz del mundo: auras, rayos, choque, explosiones, orbes y esferas.
        List<Glow> glows = glows(s, t, p, e, aP, aE, pa, ea, time);
        boolean post = TitleCine.begin();
        TitleCine.Grade gr = new TitleCine.Grade();
        int imp = impactFrame(s, t);
        try {
            // imp 0 gives a near-white backdrop with black hit rays; any other value gives black
            // with white rays. Fill alpha is 0.7 at strength 0 and 1.0 at strength 1 or more.
            if (imp >= 0) {
                // Frame de impacto: fondo plano y solo las siluetas con los rayos del golpe.
                float k = GalaxyConfig.client().impactFrameStrength;
                fill(g, w, h, imp == 0 ? 0xF4F4F4 : 0x000000, Math.min(1f, 0.7f + 0.3f * k));
                g.m_280262_();
                begin3D(v);
                try {
                    PoseStack ps = viewStack(v);
                    silhouette3D(g, ps, p, me, slim, imp, pa, 0);
                    silhouette3D(g, ps, e, eTex, eThin, imp, ea, 1);
                } finally { end3D(); }
                hitRays(g, s, v, t, imp == 0 ? 0 : 0xFFFFFF);
                gr.raw = true;
            } else {
                sky(g, v, w, h, time);
                cloneHalo(g, v, e, aE, ea);
                g.m_280262_();
                begin3D(v);
                try {
                    PoseStack ps = viewStack(v);
                    arena3D(g, v, ps, s, t, p, e, glows);
                    groundRings3D(ps, s, t);
                    fighter3D(g, s, v, ps, t, 0, p, aP, pa, me, slim, false, glows);
                    fighter3D(g, s, v, ps, t, 1, e, aE, ea, eTex, eThin, clone, glows);
                    if (dmzAuraOk) {
                        // Primero el aura del peleador mas lejano, despues la del mas cercano.
                        boolean enemyFar = dist2(v, e) >= dist2(v, p);
                        auras3D(v, enemyFar ? e : p, enemyFar ? aE : aP, enemyFar ? ea : pa, time);
                        auras3D(v, enemyFar ? p : e, enemyFar ? aP : aE, enemyFar ? pa : ea, time);
                    }
                    beams3D(s, v, t, p, e, time);
                    bursts3D(s, v, t);
                } finally { end3D(); }
                if (!dmzAuraOk) {
                    auraFront(g, v, e, aE, ea, time, 100);
                    auraFront(g, v, p, aP, pa, time, 0);
                }
                if (!dmzBeamOk) {
                    beams2D(g, s, v, t, p, e);
                    spheres2D(g, s, v, t);
                }
                orbs(g, s, v, t, p, e);
                sphereGather(g, s, v, t, time);
                if (!dmzBurstOk) {
                    hits(g, s, v, t);
                }
                dust(g, s, v, t);
                flashes(g, s, t, w, h);
                // Bokeh is drawn only when the post-grade is unavailable.
                if (!post) bokeh(g, w, h, time);
                g.m_280262_();
            }
        } finally {
            if (post) {
                grade(gr, s, v, t, w, h, time, glows, shake);
                post = TitleCine.grade(gr);
            }
        }
        // These effects are drawn after the post-grade, so grading does not blur or tint them.
        // Impact frames skip them.
        if (imp < 0) {
            // Efectos que van encima del post-grade.
            auraExtras(g, v, p, aP, pa, time, 0);
            auraExtras(g, v, e, aE, ea, time, 100);
            beamCrackle(g, s, v, t, p, e, time);
            clashSparks(g, s, v, t, p, e, time);
            eyeGlow(g, s, v, t, p, e, aP, ea, clone);
            lightning(g, s, v, t, p, aP, time);
            trails(g, s, v, t, p, 0, aP);
            trails(g, s, v, t, e, 1, aE);
            dodgeFlares(g, s, v, t);
            vanish(g, s, v, t);
            lines(g, s, v, t, p, w, h);
            g.m_280262_();
        }
        if (post) {
            TitleCine.present(gr);
        }
        RenderSystem.disableDepthTest();
        if (post) menuBand(g, w, h); else vignette(g, w, h);
        blackout(g, s, t, w, h);
        labels(g, font, s, t, w, h);
    }

    /** El fade a negro del guion. */
    private static void blackout(GuiGraphics g, Script s, float t, float w, float h) {
        float a = Mth.m_14036_(track(s.fade, t, 0f), 0f, 1f);
        // Near-zero fades are skipped to avoid a needless full-screen fill.
        if (a > 0.003f) {
            fill(g, w, h, 0, a);
        }
    }

    /** Los parametros del post-grade salen del guion, de la camara y de la luz mas fuerte en pantalla. */
    private static void grade(TitleCine.Grade gr, Script s, View v, float t, float w, float h,
                              float time, List<Glow> glows, float shake) {
        gr.time = time;
        float fx = v.lx - v.ex, fy = v.ly - v.ey, fz = v.lz - v.ez;
        // The focus distance is eye to look target, at least 0.3. For example, a focus of 10 gives
        // a range of 0.3 + 0.8 = 1.1.
        gr.focus = Math.max(0.3f, (float) Math.sqrt(fx * fx + fy * fy + fz * fz));
        gr.range = 0.3f + 0.08f * gr.focus;
        // A non-negative depth of field on the view overrides the scripted aperture.
        gr.aperture = Math.max(0f, v.dof >= 0f ? v.dof : track(s.aperture, t, 0.9f));
        gr.bars = Mth.m_14036_(track(s.bars, t, 0.07f), 0f, 0.2f);
        gr.exposure = Mth.m_14036_(track(s.exposure, t, 1f) * 1.06f, 0.2f, 3f);
        // Shake from 0 to 1 raises aberration from 0.01 to 0.04.
        gr.ca = 0.01f + 0.03f * Mth.m_14036_(shake, 0f, 1f);   // el temblor sube la aberracion
        // La luz mas fuerte que cae cerca de la pantalla es el origen de los rayos de luz.
        float best = 0f;
        float[] o = new float[3];
        for (Glow gl : glows) {
            // Only glows that project within a 25% margin around the screen are considered. The
            // negated comparison also skips a NaN power. Without a match, lightX and lightY keep
            // the Grade defaults and rays stays 0.
            if (!v.project(gl.x, gl.y, gl.z, o) || o[0] < -0.25f * w || o[0] > 1.25f * w || o[1] < -0.25f * h
                    || o[1] > 1.25f * h || !(gl.power > best)) {
                continue;
            }
            best = gl.power;
            gr.lightX = Mth.m_14036_(o[0] / w, -0.2f, 1.2f);
            // Screen y grows downward, so it is flipped; a glow at the top edge gives lightY 1.
            gr.lightY = Mth.m_14036_(1f - o[1] / h, -0.2f, 1.2f);
        }
        // For example, a clash glow of power 2.6 gives rays of 0.676 and bloom of 0.808.
        gr.rays = Mth.m_14036_(best * 0.26f, 0f, 0.8f);
        gr.bloom = 0.6f + Mth.m_14036_(best * 0.08f, 0f, 0.25f);
        gr.tint = Mth.m_14036_(track(s.tint, t, 1, 0f), 0f, 1f);
        gr.tintR = track(s.tint, t, 2, 1f);
        gr.tintG = track(s.tint, t, 3, 1f);
        gr.tintB = track(s.tint, t, 4, 1f);
        gr.warmth = Mth.m_14036_(track(s.warmth, t, 1f), 0f, 2.5f);
        gr.saturation = Mth.m_14036_(track(s.saturation, t, 1.15f), 0f, 2f);
    }

    /** Una banda central oscura que se desvanece hacia los costados. */
    private static void menuBand(GuiGraphics g, float w, float h) {
        // The two gradients meet at the centre at alpha 0.34 and fade to 0 at a quarter of the
        // width on either side.
        TitleArt.hgrad(g, w * 0.25f, 0, w * 0.5f, h, 0x06081A, 0f, 0x06081A, 0.34f, false);
        TitleArt.hgrad(g, w * 0.5f, 0, w * 0.75f, h, 0x06081A, 0.34f, 0x06081A, 0f, false);
    }

    /** Abre el pase 3D: guarda proyeccion, ordenamiento y niebla, y pone la camara de la vista. */
    private static void begin3D(View v) {
        savedProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        savedSort = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_();
        mv.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // in3D is set right after the model-view push and before anything else can throw, so
        // restore3D pops that push exactly once.
        in3D = true;
        // The view projection is copied so the renderer never holds the View's own matrix.
        RenderSystem.setProjectionMatrix(new Matrix4f(v.proj), VertexSorting.f_276450_);
        savedFogStart = RenderSystem.getShaderFogStart();
        // Pushing fog start to Float.MAX_VALUE keeps fog off the 3D scene.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.depthMask(true);
        // 256 is the depth-buffer bit, so the 2D backdrop already drawn stays visible behind the
        // 3D pass.
        RenderSystem.clear(256, Minecraft.f_91002_);   // borra solo la profundidad
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);                     // LEQUAL
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShaderLights(v.rot.transform(new Vector3f(KEY_DIR)), v.rot.transform(new Vector3f(FILL_DIR)));
    }

    private static void end3D() {
        restore3D();
        RenderSystem.disableDepthTest();
    }

    /** Deshace {@link #begin3D}; no hace nada si el pase 3D no esta abierto. */
    private static void restore3D() {
        if (!in3D) {
            return;
        }
        // The flag is cleared before the restore steps run, so if one of them throws, a later
        // restore3D call cannot pop the stack a second time.
        in3D = false;
        try {
            RenderSystem.getModelViewStack().m_85849_();
            RenderSystem.applyModelViewMatrix();
            if (savedProj != null) {
                // If no sorting was saved, this sorting is used as the fallback.
                RenderSystem.setProjectionMatrix(savedProj, savedSort != null ? savedSort : VertexSorting.f_276633_);
            }
            RenderSystem.setShaderFogStart(savedFogStart);
            Lighting.m_84931_();
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    private static PoseStack viewStack(View v) {
        PoseStack ps = new PoseStack();
        // Rotating first and then translating by the negated eye maps world coordinates into
        // camera space.
        ps.m_252781_(new Quaternionf(v.rot));
        ps.m_252880_(-v.ex, -v.ey, -v.ez);
        return ps;
    }

    /** Distancia al cuadrado del ojo de la camara al centro del cuerpo. */
    private static float dist2(View v, St st) {
        float dx = st.x - v.ex;
        float dy = st.y + 1f - v.ey;
        float dz = st.z - v.ez;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Una luz puntual de la escena; owner es el peleador que la emite, o -1. */
    private record Glow(float x, float y, float z, float r, float g, float b, float radius, float power, int owner) {}

    private static Glow glowOf(Vector3f at, int rgb, float power, float radius, int owner) {
        // 0xRRGGBB is split into channels from 0 to 1; 0xFF8000 gives (1, 0.502, 0).
        return new Glow(at.x, at.y, at.z, (rgb >> 16 & 0xff) / 255f, (rgb >> 8 & 0xff) / 255f,
                (rgb & 0xff) / 255f, radius, power, owner);
    }

    private static List<Glow> glows(Script s, float t, St p, St e, float[] aP, float[] aE, float pa, float ea,
            float time) {
        List<Glow> out = new ArrayList<>();
        auraGlow(out, p, aP, pa, 0);
        auraGlow(out, e, aE, ea, 1);
        for (Beam b : s.beams) {
            St st = b.who == 0 ? p : e;
            Vector3f hands = beamOrigin(st);
            float cr = track(b.charge, t, 0f);
            // The charge glow lingers 0.15 past fire, so it overlaps the firing glow and the light
            // does not pop when the beam starts.
            if (t < b.fire + 0.15f && cr > 0.01f) {
                out.add(glowOf(hands, b.border, Math.min(2.2f, cr * 6f), 3f + cr * 10f, b.who));
            }
            if (t >= b.fire && t <= b.end) {
                float wd = track(b.width, t, 0f);
                if (wd > 0.01f) {
                    Vector3f head = beamHead(s, b, t, st, p, e);
                    out.add(glowOf(hands, b.border, Math.min(2.4f, wd * 4f), 4f + wd * 6f, b.who));
                    Vector3f mid = new Vector3f(hands).lerp(head, 0.5f);
                    // The midpoint light's radius grows with beam length so one light can cover a
                    // long beam.
                    out.add(glowOf(mid, b.border, Math.min(2f, wd * 3f), 3f + hands.distance(head) * 0.55f, b.who));
                }
            }
        }
        float cp = track(s.clash, t, 0f);
        if (cp > 0.01f) {
            Vector3f c = clashPoint(s, t, p, e);
            // The clash light flickers by ±15% around its base power.
            float fl = 1f + 0.15f * Mth.m_14031_(time * 37f);
            out.add(new Glow(c.x, c.y, c.z, 0.85f, 0.8f, 1f, 9f + cp * 3f, 2.6f * cp * fl, -1));
        }
        for (Blast bl : s.blasts) {
            float age = t - bl.t;
            if (!(age < 0f) && !(age > bl.dur)) {
                // The blast light fades linearly from power 3 to 0 over its duration.
                out.add(glowOf(new Vector3f(bl.x, bl.y, bl.z), bl.c2, 3f * (1f - age / bl.dur), bl.size * 4f, -1));
            }
        }
        for (Orb orb : s.orbs) {
            if (!(t < orb.t0) && !(t > orb.t1)) {
                float r = track(orb.size, t, 0f);
                if (!(r <= 0.01f)) {
                    Vector3f at = tip(orb.who == 0 ? p : e, orb.limb).add(0f, 0.25f, 0f);
                    out.add(glowOf(at, orb.color, Math.min(2f, r * 8f), 4.5f, orb.who));
                }
            }
        }
        for (Sphere sp : s.spheres) {
            if (!(t < sp.t0()) && !(t > sp.t1())) {
                float r = track(sp.size(), t, 0f);
                if (!(r <= 0.01f)) {
                    float a = Mth.m_14036_(track(sp.alpha(), t, 1f), 0f, 1f);
                    // Sphere light power is scaled between half and full by the sphere's alpha.
                    out.add(glowOf(sphereAt(sp, t), sp.border(), Math.min(3f, 0.6f + r * 1.2f) * (0.5f + 0.5f * a),
                            4f + r * 4f, -1));
                }
            }
        }
        return out;
    }

    /** Las esferas como brillos planos cuando no hay version 3D de los rayos. */
    private static void spheres2D(GuiGraphics g, Script s, View v, float t) {
        float[] o = new float[3];
        for (Sphere sp : s.spheres) {
            if (!(t < sp.t0()) && !(t > sp.t1())) {
                float r = track(sp.size(), t, 0f);
                float a = Mth.m_14036_(track(sp.alpha(), t, 1f), 0f, 1f);
                if (!(r <= 0.01f) && !(a <= 0.01f) && v.project(sphereAt(sp, t), o)) {
                    // Three layers are drawn, from outline at 2.6× the radius down to a white core
                    // at 1×.
                    float px = v.px(o[2]) * r;
                    TitleArt.glow(g, o[0], o[1], px * 2.6f, sp.outline(), 0.5f * a);
                    TitleArt.glow(g, o[0], o[1], px * 1.7f, sp.border(), 0.8f * a);
                    TitleArt.glow(g, o[0], o[1], px * 1f, 0xFFFFFF, 0.9f * a);
                }
            }
        }
    }

    private static Vector3f sphereAt(Sphere sp, float t) {
        return new Vector3f(track(sp.path(), t, 1, 0f), track(sp.path(), t, 2, 0f), track(sp.path(), t, 3, 0f));
    }

    /** Estelas de energia que convergen hacia la esfera mientras se carga. */
    private static void sphereGather(GuiGraphics g, Script s, View v, float t, float time) {
        for (Sphere sp : s.spheres) {
            // A negative g0 means the sphere has no gather phase.
            if (!(sp.g0() < 0f) && !(t < sp.g0()) && !(t > sp.g1())) {
                float r = track(sp.size(), t, 0f);
                Vector3f c = sphereAt(sp, t);
                // The streaks fade in over 0.4 after g0 and fade out over the last 0.3 before g1.
                float fade = Mth.m_14036_((t - sp.g0()) / 0.4f, 0f, 1f)
                        * Mth.m_14036_((sp.g1() - t) / 0.3f, 0f, 1f);
                Matrix4f m = g.m_280168_().m_85850_().m_252922_();
                BufferBuilder b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
                float[] o = new float[3];
                float[] o2 = new float[3];
                for (int i = 0; i < 60; i++) {
                    // Each of the 60 streaks gets fixed speed, direction and phase from hashes of
                    // its index, so the pattern is stable from frame to frame.
                    float ph = (time * (0.45f + 0.35f * h01(i * 7)) + h01(i * 13)) % 1f;
                    float yaw = h01(i * 3) * 6.2831855f;
                    float pitch = (h01(i * 5) - 0.25f) * 1.4f;
                    float dx = Mth.m_14089_(yaw) * Mth.m_14089_(pitch);
                    float dy = Mth.m_14031_(pitch);
                    float dz = Mth.m_14031_(yaw) * Mth.m_14089_(pitch);
                    // As the phase runs from 0 to 1, a streak moves inward from 9 units beyond the
                    // sphere radius to the surface. Its alpha, sin(ph·π), is 0 at both ends.
                    float d0 = r + 9f * (1f - ph);
                    float d1 = d0 + 0.6f + 0.8f * (1f - ph);
                    if (v.project(c.x + dx * d0, c.y + dy * d0, c.z + dz * d0, o)
                            && v.project(c.x + dx * d1, c.y + dy * d1, c.z + dz * d1, o2)) {
                        float w = Math.max(0.6f, v.px(o[2]) * 0.03f);
                        float al = fade * Mth.m_14031_(ph * 3.1415927f) * 0.9f;
                        int col = i % 3 == 0 ? 0xFFFFFF : sp.border();
                        streak(b, m, o2[0], o2[1], o[0], o[1], 0f, w, col, 0f, al);
                    }
                }
                TitleArt.end(b);
            }
        }
    }

    /** La luz del aura dominante de un peleador, a la altura del pecho. */
    private static void auraGlow(List<Glow> out, St st, float[] aur, float alpha, int who) {
        int dk = -1;
        float sum = 0f;
        // aur must hold at least 10 channels. The dominant channel is the strongest one above
        // 0.02, and on a tie the lower index wins. Power uses the sum of all channels, capped at
        // 1.3.
        for (int k = 0; k < 10; k++) {
            sum += aur[k];
            if (aur[k] > 0.02f && (dk < 0 || aur[k] > aur[dk])) {
                dk = k;
            }
        }
        if (dk < 0) {
            return;
        }
        // Channel 3 gives a dimmer light, 0.7 against 1.2.
        float pw = Math.min(1.3f, sum) * alpha * (dk == 3 ? 0.7f : 1.2f);
        if (pw <= 0.02f) {
            return;
        }
        float[] c = LIGHT_RGB[dk];
        out.add(new Glow(st.x, st.y + 1f, st.z, c[0], c[1], c[2], 5.5f, pw, who));
    }

    /**
     * Las luces para un peleador (o para la escena si st es null): key, fill y ambiente fijos,
     * las tres luces ajenas mas fuertes como puntos y las propias como contraluz.
     */
    private static TitleCine.Lights lightsFor(View v, @Nullable St st, int who, List<Glow> glows) {
        TitleCine.Lights l = new TitleCine.Lights();
        l.keyDir.set(KEY_DIR);
        v.rot.transform(l.keyDir);
        l.keyColor.set(0.8f, 0.74f, 0.64f);
        l.fillDir.set(FILL_DIR);
        v.rot.transform(l.fillDir);
        l.fillColor.set(0.2f, 0.26f, 0.46f);
        l.ambient.set(0.33f, 0.32f, 0.43f);
        l.clearPoints();
        float sx = st != null ? st.x : v.lx;
        float sy = st != null ? st.y + 1f : v.ly;
        float sz = st != null ? st.z : v.lz;
        Glow[] best = new Glow[3];
        float[] score = new float[3];
        for (Glow gl : glows) {
            if (st != null && gl.owner == who) {
                continue;
            }
            float dx = gl.x - sx;
            float dy = gl.y - sy;
            float dz = gl.z - sz;
            float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The scene pass scores every glow by power times radius with a soft distance falloff
            // around the look point. The per-fighter pass skips the fighter's own glows and scores
            // linearly, reaching zero at the glow radius.
            float sc = st == null ? gl.power * gl.radius / (1f + d * 0.1f)
                    : gl.power * Math.max(0f, 1f - d / gl.radius);
            if (sc <= 0.001f) {
                continue;
            }
            // Inserta en la lista ordenada de las tres mejores.
            int i = 0;
            while (i < 3) {
                // Only a strictly higher score displaces an entry, so on a tie the earlier glow
                // keeps its slot. The lowest entry is dropped when a fourth one ranks.
                if (best[i] != null && !(sc > score[i])) {
                    i++;
                    continue;
                }
                for (int j = 2; j > i; j--) {
                    best[j] = best[j - 1];
                    score[j] = score[j - 1];
                }
                best[i] = gl;
                score[i] = sc;
                break;
            }
        }
        for (int i = 0; i < 3; i++) {
            Glow gl = best[i];
            if (gl != null) {
                // Point lights are handed over in view space.
                Vector3f vp = v.view.transformPosition(new Vector3f(gl.x, gl.y, gl.z));
                l.point(i, vp, gl.radius, gl.r * gl.power, gl.g * gl.power, gl.b * gl.power);
            }
        }
        if (st != null) {
            float rr = 0.16f;
            float rg = 0.21f;
            float rb = 0.36f;
            for (Glow gl : glows) {
                if (gl.owner != who) {
                    continue;
                }
                float dx = gl.x - sx;
                float dy = gl.y - sy;
                float dz = gl.z - sz;
                float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // The fighter's own glows feed only the rim light, at half strength, on top of a
                // base blue rim. Each channel is capped at 1.6.
                float k = gl.power * Math.max(0f, 1f - d / gl.radius) * 0.5f;
                rr += gl.r * k;
                rg += gl.g * k;
                rb += gl.b * k;
            }
            l.rim.set(Math.min(rr, 1.6f), Math.min(rg, 1.6f), Math.min(rb, 1.6f));
        }
        return l;
    }
}
