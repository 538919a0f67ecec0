package com.evsatec.client.title;

import com.evsatec.EvsaTec;
import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.render.util.AuraMeshFactory;
import com.dragonminez.client.render.util.KiMeshFactory;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class TitleFight {

    private static final int[] EYE_RGB = {
            0x4FFFD8, 0xC9D6E8, 0xFF3D6E, 0xFF2040, 0xE070FF,
            0x4FFFD8, 0x4FFFD8, 0xFF3A5E, 0xEEF4FF, 0xA8D0FF
    };

    private record Beam(int who, int core, int border, int outline, float[][] charge, float fire,
                        float travel, float end, float[][] width, float[][] head) {}

    private record Blast(float t, float x, float y, float z, float size, float dur, int c1, int c2) {}

    private record Sphere(float t0, float t1, int core, int border, int outline, float[][] path,
                          float[][] size, float[][] alpha, float g0, float g1) {}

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

        /**
         * pose is copied element by element, so the copy shares no array with the original.
         */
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
            System.arraycopy(pose, 0, c.pose, 0, 24);
            return c;
        }
    }

    private static boolean dmzBeamOk;
    private static boolean dmzBurstOk;

    // Camera-facing impact burst drawn with DragonMineZ's shader; false means the caller draws its own.
    private static boolean dmzBurst3D(View v, Vector3f at, float size, float progress, float seed,
                                      float dirAngle, int c1, int c2) {
        try {
            ShaderInstance sh = DMZShaders.impactBurstShader;
            if (sh == null) { dmzBurstOk = false; return false; }
            // Applying the conjugated view rotation turns the quad to face the camera at the
            // impact point.
            Matrix4f proj = new Matrix4f(v.proj).mul(v.view).translate(at.x, at.y, at.z)
                    .rotate(new Quaternionf(v.rot).conjugate());
            Matrix4f model = new Matrix4f().scaling(size);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.enableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShader(() -> sh);
            sh.m_173356_("ProjMat").m_5679_(proj);
            sh.m_173356_("modelMatrix").m_5679_(model);
            // The colours are packed 0xRRGGBB, and any high byte is ignored.
            sh.m_173356_("progress").m_5985_(Mth.m_14036_(progress, 0f, 1f));
            sh.m_173356_("seed").m_5985_(seed);
            sh.m_173356_("dirAngle").m_5985_(dirAngle);
            sh.m_173356_("dirStrength").m_5985_(0.6f);
            sh.m_173356_("twoTone").m_5985_(1f);
            sh.m_173356_("color1").m_5889_((c1 >> 16 & 0xFF) / 255f, (c1 >> 8 & 0xFF) / 255f, (c1 & 0xFF) / 255f);
            sh.m_173356_("color2").m_5889_((c2 >> 16 & 0xFF) / 255f, (c2 >> 8 & 0xFF) / 255f, (c2 & 0xFF) / 255f);
            VertexBuffer vb = AuraMeshFactory.getBillboardQuad();
            vb.m_85921_();
            vb.m_253207_(model, proj, sh);
            VertexBuffer.m_85931_();
            return true;
        } catch (Throwable ex) {
            dmzBurstOk = false;
            EvsaTec.LOGGER.warn("[Menu] no se pudo usar el estallido de golpe de DragonMineZ ({}): "
                    + "se usa el del menu", ex.toString());
            return false;
        } finally {
            // These restore the depth, cull and blend state even when the shader call throws, so
            // the rest of the menu isn't drawn with depth test off.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
        }
    }

    /**
     * The beam starts 0.12 units ahead of the hands, along the facing direction, so it doesn't
     * begin inside the body.
     */
    private static Vector3f beamOrigin(St st) { return tip(st, 6).add(forward(st).mul(0.12f)); }

    private static Vector3f headAt(Beam b, float t) {
        // Channels 1 to 3 are x, y and z, with defaults 0, 1 and 0 when the track gives nothing.
        return new Vector3f(track(b.head, t, 1, 0f), track(b.head, t, 2, 1f),
                track(b.head, t, 3, 0f));
    }

    /**
     * Without head keys the head sits on the opponent, one unit above their feet. Before fire +
     * travel it eases from the hands toward where the keyed head will be at arrival, and the ease
     * is clamped to 0..1. After that it follows the keys.
     */
    private static Vector3f beamHead(Script s, Beam b, float t, St st, St p, St e) {
        if (b.head.length == 0) {
            St o = b.who == 0 ? e : p;
            return new Vector3f(o.x, o.y + 1f, o.z);
        }
        float arrive = b.fire + b.travel;
        if (t < arrive) {
            Vector3f hands = beamOrigin(st);
            float u = applyEase(2, (t - b.fire) / b.travel);
            return hands.lerp(headAt(b, arrive), Mth.m_14036_(u, 0f, 1f));
        }
        return headAt(b, t);
    }

    /**
     * The clash point prefers the first beam whose who is 0. If there is none, it uses the first
     * beam with its own caster. With no beams at all, it uses the midpoint between the two
     * fighters, one unit up.
     */
    private static Vector3f clashPoint(Script s, float t, St p, St e) {
        for (Beam b : s.beams) {
            if (b.who == 0) return beamHead(s, b, t, p, p, e);
        }
        if (s.beams.length > 0) {
            Beam b = s.beams[0];
            return beamHead(s, b, t, b.who == 0 ? p : e, p, e);
        }
        return new Vector3f((p.x + e.x) / 2f, (p.y + e.y) / 2f + 1f, (p.z + e.z) / 2f);
    }

    private static void beams3D(Script s, View v, float t, St p, St e, float time) {
        // This draws only while the shader path hasn't failed and the script has at least one
        // beam, blast or sphere. A failure clears dmzBeamOk, so later frames skip this block.
        if (dmzBeamOk && (s.beams.length > 0 || s.blasts.length > 0 || s.spheres.length > 0)) {
            try {
                ShaderInstance sh = com.dragonminez.client.render.shader.DMZShaders.ki3dShader;
                if (sh == null) { dmzBeamOk = false; return; }
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.enableDepthTest();
                drawBeams(sh, s, v, t, p, e, time, false);
                // Second pass writes only depth for the opaque parts.
                RenderSystem.colorMask(false, false, false, false);
                RenderSystem.depthMask(true);
                try { drawBeams(sh, s, v, t, p, e, time, true); }
                finally { RenderSystem.colorMask(true, true, true, true); }
                com.mojang.blaze3d.vertex.VertexBuffer.m_85931_();
                sh.m_173362_();
            } catch (Throwable ex) {
                dmzBeamOk = false;
                EvsaTec.LOGGER.warn("[Menu] no se pudieron dibujar los rayos de DragonMineZ ({}): "
                        + "se dibujan los del menu", ex.toString());
                return;
            } finally {
                RenderSystem.depthMask(true);
                RenderSystem.enableCull();
                RenderSystem.defaultBlendFunc();
            }
        }
    }

    /**
     * With depthPass set, spheres below 0.9 alpha are skipped. Everything else is drawn again but
     * only lands in the depth buffer.
     */
    private static void drawBeams(ShaderInstance sh, Script s, View v, float t, St p, St e,
                                  float time, boolean depthPass) {
        for (Sphere sp : s.spheres) {
            if (t < sp.t0 || t > sp.t1) continue;
            float r = track(sp.size, t, 0f);
            float a = Mth.m_14036_(track(sp.alpha, t, 1f), 0f, 1f);
            if (r <= 0.01f || a <= 0.01f) continue;
            if (depthPass && a < 0.9f) continue;
            Vector3f c = sphereAt(sp, t);
            // The two sine terms keep the pulse within about 1 ± 0.055.
            float pulse = 1f + 0.035f * Mth.m_14031_(time * 9f) + 0.020f * Mth.m_14031_(time * 23f);
            kiSphere(sh, v, c, r * pulse, sp.core, sp.border, sp.outline, a, time, true, true, true, 1.4f);
            // The inner white shell is at 72% radius with alpha a² × 0.7. For example, a = 0.5
            // gives 0.175, so it fades out faster than the shell.
            kiSphere(sh, v, c, r * 0.72f * pulse, 0xFFFFFF, 0xFFFFFF, sp.border, a * a * 0.7f, time,
                    false, false, true, 1.8f);
        }

        float cp = track(s.clash, t, 0f);

        for (Beam b : s.beams) {
            St st = b.who == 0 ? p : e;
            Vector3f hands = beamOrigin(st);
            float cr = track(b.charge, t, 0f);
            // The charge ball stays 0.12 past fire, so it overlaps the muzzle sphere instead of
            // popping off.
            if (t < b.fire + 0.12f && cr > 0.01f) {
                float pulse = 1f + 0.07f * Mth.m_14031_(time * 31f + b.who * 2f);
                kiSphere(sh, v, hands, cr * pulse, b.core, b.border, b.outline, 1f, time,
                        true, true, true, 1.0f);
            }
            if (t < b.fire || t > b.end) continue;
            float wd = track(b.width, t, 0f);
            if (wd <= 0.01f) continue;
            Vector3f head = beamHead(s, b, t, st, p, e);
            float len = hands.distance(head);
            float muzzle = wd * 1.35f;
            if (len > 0.05f) kiBeam(sh, v, hands, head, wd, len, muzzle, b, time);
            kiSphere(sh, v, hands, muzzle * (1f + 0.06f * Mth.m_14031_(time * 40f)), b.core, b.border,
                    b.outline, 1f, time, true, true, false, 1.2f);
            // The head ball is drawn only while there is no clash, because the clash block draws
            // its own orbs there.
            if (cp < 0.05f) kiSphere(sh, v, head, wd * 1.5f, b.core, b.border, b.outline, 1f, time,
                    true, true, false, 1.3f);
        }

        if (cp > 0.01f) {
            // This keeps the first active beam of each side.
            Beam a = null, bb = null;
            for (Beam b : s.beams) {
                if (t < b.fire || t > b.end) continue;
                if (b.who == 0 && a == null) a = b;
                else if (b.who == 1 && bb == null) bb = b;
            }
            Vector3f c = clashPoint(s, t, p, e);
            Vector3f dir = new Vector3f(e.x - p.x, e.y - p.y, e.z - p.z);
            // This falls back to +x when the fighters overlap, so normalize never sees a zero
            // vector.
            if (dir.lengthSquared() < 1e-4f) dir.set(1f, 0f, 0f);
            dir.normalize();
            // base runs from 0.5 to 1 as the clash goes from 0 to 1.
            float base = 0.5f + 0.5f * cp;
            float j = 1f + 0.12f * Mth.m_14031_(time * 23f) + 0.07f * Mth.m_14031_(time * 57f);
            if (a != null) kiSphere(sh, v, new Vector3f(dir).mul(-0.20f * base).add(c), base * j,
                    a.core, a.border, a.outline, 1f, time, true, true, false, 1.7f);
            // Using 2 - j makes one side swell while the other shrinks. Their radii always sum to
            // 2 × base.
            if (bb != null) kiSphere(sh, v, new Vector3f(dir).mul(0.20f * base).add(c), base * (2f - j),
                    bb.core, bb.border, bb.outline, 1f, time, true, true, false, 1.7f);
            kiSphere(sh, v, c, base * 0.55f, 0xFFFFFF, 0xF4EEFF, 0xC8B4FF, 1f, time,
                    true, false, false, 2.0f);
        }

        for (Blast bl : s.blasts) {
            float age = t - bl.t;
            if (age < 0f || age > bl.dur) continue;
            float u = age / bl.dur;
            // The radius eases out from 25% to 100% of size. At u = 0.5 it is 0.25 + 0.75 × 0.75 =
            // 0.8125, and alpha is 1 - 0.25 = 0.75.
            float r = bl.size * (0.25f + 0.75f * (1f - (1f - u) * (1f - u)));
            float al = 1f - u * u;
            kiSphere(sh, v, new Vector3f(bl.x, bl.y, bl.z), r, 0xFFFFFF, bl.c2, bl.c1, al, time,
                    true, true, false, 1.8f);
            // The inner flash exists only in the first half, and its alpha falls as 1 - 2u to
            // reach 0 at u = 0.5.
            if (u < 0.5f) kiSphere(sh, v, new Vector3f(bl.x, bl.y, bl.z), r * 0.60f, 0xFFFFFF,
                    0xFFFFFF, bl.c2, 1f - u * 2f, time, true, false, false, 2.2f);
        }
    }

    private static void kiSphere(ShaderInstance sh, View v, Vector3f c, float radius, int core,
                                 int border, int outline, float alpha, float time,
                                 boolean flame, boolean blotch, boolean orb, float gain) {
        // Nearly invisible spheres are skipped before any uniforms are set.
        if (radius <= 0.005f || alpha <= 0.005f) return;
        Matrix4f mv = new Matrix4f(v.view).translate(c.x, c.y, c.z).scale(radius);
        kiUniforms(sh, core, border, outline, alpha, time, flame, blotch, orb, gain, -1f, 2f);
        com.mojang.blaze3d.vertex.VertexBuffer vb = KiMeshFactory.getSphereMesh();
        vb.m_85921_();
        vb.m_253207_(mv, v.proj, sh);
    }

    private static void kiBeam(ShaderInstance sh, View v, Vector3f from, Vector3f to, float width,
                               float len, float muzzle, Beam b, float time) {
        Vector3f d = new Vector3f(to).sub(from).normalize();
        // A near-vertical beam uses +x as up, because rotateTowards breaks down when the direction
        // is parallel to up.
        Vector3f up = Math.abs(d.y) > 0.98f ? new Vector3f(1f, 0f, 0f) : new Vector3f(0f, 1f, 0f);
        Matrix4f mv = new Matrix4f(v.view).translate(from.x, from.y, from.z)
                .rotateTowards(d, up).scale(width * 1.2f, width * 1.2f, len);
        kiUniforms(sh, b.core, b.border, b.outline, 1f, time, false, false, false, 1f,
                Math.min(muzzle * 0.95f / len, 0.49f), 2f);
        com.mojang.blaze3d.vertex.VertexBuffer vb = KiMeshFactory.getCylinderMesh();
        vb.m_85921_();
        vb.m_253207_(mv, v.proj, sh);
    }

    private static void kiUniforms(ShaderInstance sh, int core, int border, int outline, float alpha,
                                   float time, boolean flame, boolean blotch, boolean orb, float gain,
                                   float zCut, float zCutFar) {
        sh.m_173356_("colorCore").m_5889_((core >> 16 & 0xFF) / 255f, (core >> 8 & 0xFF) / 255f, (core & 0xFF) / 255f);
        sh.m_173356_("colorBorder").m_5889_((border >> 16 & 0xFF) / 255f, (border >> 8 & 0xFF) / 255f, (border & 0xFF) / 255f);
        sh.m_173356_("colorOutline").m_5889_((outline >> 16 & 0xFF) / 255f, (outline >> 8 & 0xFF) / 255f, (outline & 0xFF) / 255f);
        // Alpha is clamped to 0..1. Every mode except flame, blotch and orb is forced off for each
        // draw.
        sh.m_173356_("alphaMult").m_5985_(Mth.m_14036_(alpha, 0f, 1f));
        sh.m_173356_("globalAlpha").m_5985_(1f);
        sh.m_173356_("time").m_5985_(time);
        sh.m_173356_("texBlend").m_5985_(0f);
        sh.m_173356_("bloomMode").m_5985_(0f);
        sh.m_173356_("shapeMode").m_5985_(0f);
        sh.m_173356_("localPosMode").m_5985_(0f);
        sh.m_173356_("zCut").m_5985_(zCut);
        sh.m_173356_("zCutFar").m_5985_(zCutFar);
        sh.m_173356_("flameMode").m_5985_(flame ? 1f : 0f);
        sh.m_173356_("blotchMode").m_5985_(blotch ? 1f : 0f);
        sh.m_173356_("orbMode").m_5985_(orb ? 1f : 0f);
        sh.m_173356_("splatMode").m_5985_(0f);
        sh.m_173356_("novaMode").m_5985_(0f);
        sh.m_173356_("flameGain").m_5985_(gain);
    }

    private static void beams2D(GuiGraphics g, Script s, View v, float t, St p, St e) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float[] a = new float[3];
        float[] headScr = new float[3];
        for (Beam b : s.beams) {
            St st = b.who == 0 ? p : e;
            Vector3f hands = beamOrigin(st);

            float cr = track(b.charge, t, 0f);
            if (t < b.fire + 0.12f && cr > 0.01f && v.project(hands, a)) {
                // px turns a world size at that depth into screen pixels.
                float r = v.px(a[2]) * cr;
                TitleArt.glow(g, a[0], a[1], r * 6f, b.border, 0.8f);
                TitleArt.glow(g, a[0], a[1], r * 2.2f, 0xFFFFFF, 0.95f);
            }

            if (t < b.fire || t > b.end) continue;
            float wd = track(b.width, t, 0f);
            if (wd <= 0.01f) continue;
            Vector3f head = beamHead(s, b, t, st, p, e);

            // A beam is dropped for the frame if either end fails to project.
            if (!v.project(hands, a) || !v.project(head, headScr)) continue;
            float w0 = v.px(a[2]) * wd, w1 = v.px(headScr[2]) * wd;
            BufferBuilder bb = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
            // The three streaks go from widest and faintest (outline) to narrowest and opaque
            // (core), and must be drawn in that order.
            streak(bb, m, a[0], a[1], headScr[0], headScr[1], w0 * 1.90f, w1 * 1.90f, b.outline, 0.45f, 0.45f);
            streak(bb, m, a[0], a[1], headScr[0], headScr[1], w0 * 1.15f, w1 * 1.15f, b.border, 0.85f, 0.85f);
            streak(bb, m, a[0], a[1], headScr[0], headScr[1], w0 * 0.55f, w1 * 0.55f, b.core, 1f, 1f);
            TitleArt.end(bb);
            TitleArt.glow(g, headScr[0], headScr[1], w1 * 5f, b.border, 0.8f);
            TitleArt.glow(g, a[0], a[1], w0 * 4f, b.border, 0.7f);
        }
    }

    private static void clashSparks(GuiGraphics g, Script s, View v, float t, St p, St e, float time) {
        float cp = track(s.clash, t, 0f);
        if (cp <= 0.02f) return;
        float[] o = new float[3];
        if (!v.project(clashPoint(s, t, p, e), o)) return;
        float sc = v.px(o[2]);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();

        BufferBuilder b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
        // slot changes 24 times a second, which re-rolls every spark's angle.
        int slot = (int) (time * 24f);
        for (int i = 0; i < 30; i++) {
            float ang = h01(slot * 13 + i * 7) * 6.2831855f;
            float ph = (time * (2.2f + h01(i)) + h01(i * 3)) % 1f;
            float r0 = sc * (0.35f + ph * 1.7f) * (0.6f + 0.6f * cp);
            float r1 = r0 + sc * (0.25f + 0.55f * h01(i * 5)) * (1f - ph);
            // Spark colours cycle cyan, violet and white by index.
            int col = (i % 3 == 0) ? 0x7FE8FF : (i % 3 == 1) ? 0xD08CFF : 0xFFFFFF;
            streak(b, m, o[0] + Mth.m_14089_(ang) * r0, o[1] + Mth.m_14031_(ang) * r0,
                    o[0] + Mth.m_14089_(ang) * r1, o[1] + Mth.m_14031_(ang) * r1,
                    sc * 0.035f * (1f - ph), 0f, col, 0.9f * (1f - ph) * cp, 0f);
        }
        TitleArt.end(b);

        for (int i = 0; i < 2; i++) {
            // The two rings run half a cycle apart.
            float ph = (time * 2.6f + i * 0.5f) % 1f;
            float rr = sc * (0.7f + ph * 3f) * cp;
            TitleArt.ring(g, o[0], o[1], rr * 0.88f, rr, 0xE0D8FF, 0f, 0xE0D8FF, 0.5f * (1f - ph) * cp, true);
        }
        TitleArt.glow(g, o[0], o[1], sc * 3.4f * cp, 0xB8A8FF, 0.3f * cp);
        TitleArt.flare(g, o[0], o[1], sc * (2.6f + 0.6f * Mth.m_14031_(time * 30f)) * cp,
                time * 90f, 0xFFFFFF, 0.55f * cp);
    }

    private static void beamCrackle(GuiGraphics g, Script s, View v, float t, St p, St e, float time) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        float[] prev = new float[3];
        for (Beam b : s.beams) {
            // Crackle starts only once the head has arrived.
            if (t < b.fire + b.travel || t > b.end) continue;
            float wd = track(b.width, t, 0f);
            if (wd <= 0.05f) continue;
            St st = b.who == 0 ? p : e;
            Vector3f a = beamOrigin(st);
            Vector3f c = beamHead(s, b, t, st, p, e);

            BufferBuilder bb = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
            // The 977 offset gives the two sides different hash sequences.
            int slot = (int) (time * 16f) + b.who * 977;
            for (int k = 0; k < 3; k++) {
                // Each of the three arcs is dropped on some frames by hash.
                if (h01(slot * 5 + k * 11) < 0.3f) continue;
                float u0 = 0.15f + 0.7f * h01(slot * 7 + k * 3);
                boolean have = false;
                for (int q = 0; q < 7; q++) {
                    // Seven points are spaced 0.035 apart along the beam, centred on u0, and
                    // clamped to the beam's ends.
                    float u = Mth.m_14036_(u0 + (q - 3) * 0.035f, 0f, 1f);
                    Vector3f pt = new Vector3f(a).lerp(c, u);
                    pt.add((h01(slot * 17 + q * 5 + k * 31) - 0.5f) * wd * 2.6f,
                            (h01(slot * 19 + q * 7 + k * 37) - 0.5f) * wd * 2.6f,
                            (h01(slot * 23 + q * 3 + k * 41) - 0.5f) * wd * 2.6f);
                    // A point that fails projection breaks the chain, so no segment bridges across
                    // it.
                    if (!v.project(pt, o)) {
                        have = false;
                        continue;
                    }
                    // The arc width never drops below 0.6 px.
                    float wdt = Math.max(0.6f, v.px(o[2]) * 0.016f);
                    if (have) {
                        streak(bb, m, prev[0], prev[1], o[0], o[1], wdt * 2.6f, wdt * 2.6f, b.border, 0.3f, 0.3f);
                        streak(bb, m, prev[0], prev[1], o[0], o[1], wdt, wdt, 0xFFFFFF, 0.9f, 0.9f);
                    }
                    System.arraycopy(o, 0, prev, 0, 3);
                    have = true;
                }
            }
            TitleArt.end(bb);
        }
    }

    private static Vector3f headPoint(St st, float lx, float ly, float lz) {
        // pose[0..2] are degrees, applied in Z, Y, X order, with Z taken from pose[2].
        Matrix4f m = world(st, 1f).mul(BendyBody.torso(st.pose))
                .rotateZYX(st.pose[2] * 0.017453292f, st.pose[1] * 0.017453292f,
                        st.pose[0] * 0.017453292f);
        // Local offsets are in sixteenths of a unit.
        Vector4f r = m.transform(new Vector4f(lx / 16f, ly / 16f, lz / 16f, 1f));
        return new Vector3f(r.x, r.y, r.z);
    }

    private static void eyeGlow(GuiGraphics g, Script s, View v, float t, St p, St e,
                                 float[] aP, float ea, boolean clone) {
        float amt = track(s.eyes, t, 0f);
        if (amt > 0.02f) {
            int dk = dominant(aP);
            // A negative dominant index falls back to the first colour. Any other index must stay
            // within the ten entries.
            int c = dk < 0 ? 0x4FFFD8 : EYE_RGB[dk];
            eyePair(g, v, p, c, Math.min(1f, amt));
        }
        // The clone's eyes are always the fixed red, at 95% of ea.
        if (clone && ea > 0.05f) eyePair(g, v, e, 0xFF2040, ea * 0.95f);
    }
}
