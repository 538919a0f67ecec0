package com.evsatec.client.title;

import com.evsatec.EvsaTec;
import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.render.util.AuraMeshFactory;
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

/**
 * Holds the constants and drawing helpers for the title-screen fight: sky backdrop, auras, eye
 * glow, limb trails and the impact burst.
 */
final class TitleFight {

    // Per-fighter pose state: position, orientation angles, velocity and limb pose values.
    private static final class St {
        /**
         * One fighter's state at one moment. Each pose array belongs to exactly one St.
         */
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
            // pose is final and cannot be reassigned, so the elements are copied. The copy
            // therefore never shares the array with its source.
            System.arraycopy(pose, 0, c.pose, 0, 24);
            return c;
        }
    }

    // ===== Sky & stars =====
    private static void sky(GuiGraphics gg, View vw, float W, float H, float t) {
        Matrix4f m = gg.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        // Sky gradient: the band follows the horizon projected along the camera's level heading
        // (yaw only), clamped so it stays near the screen.
        float hy = H * 0.55f;
        // The horizon band follows only the level heading. The vertical part of forward is zeroed,
        // and when the camera looks almost straight up or down (squared length at or below 1e-4)
        // the default of 0.55·H stays.
        Vector3f fwd = new Vector3f(0, 0, -1).rotate(new Quaternionf(vw.rot).conjugate());
        fwd.y = 0;
        if (fwd.lengthSquared() > 1.0e-4f) {
            fwd.normalize();
            // Clamped to [-H, 2H] so a far-off horizon cannot push the gradient bands a long way
            // off screen.
            if (vw.projectSky(fwd.x, 0.0f, fwd.z, o)) hy = Mth.m_14036_(o[1], -H, 2.0f * H);
        }
        BufferBuilder b = TitleArt.begin(gg, VertexFormat.Mode.QUADS, false);
        // The top band starts at min(0, hy-H) and the bottom band ends at max(H, hy+H), so the
        // screen is covered at both edges. With hy = 0.55·H the bands run -0.45H→0.30H,
        // 0.30H→0.55H and 0.55H→1.55H.
        vgrad(b, m, 0, Math.min(0, hy - H), W, hy - H * 0.25f, 0x05040F, 0x0C0A22);
        vgrad(b, m, 0, hy - H * 0.25f, W, hy, 0x0C0A22, 0x2A1446);
        vgrad(b, m, 0, hy, W, Math.max(H, hy + H), 0x1A0E30, 0x04030A);
        TitleArt.end(b);

        // Stars on the sky sphere; twinkle is keyed off a per-star seed.
        b = TitleArt.begin(gg, VertexFormat.Mode.QUADS, true);
        // star size scales with the screen height
        float px = Math.max(0.6f, H / 360f);
        for (int i = 0; i < 700; i++) {
            float u = h01(i * 3 + 11), v = h01(i * 7 + 5);
            // th uniform in [0, 2π) and ph = acos(2v-1) spread the stars evenly over the sphere,
            // rather than bunching them at the poles.
            float th = u * 6.2831855f, ph = (float) Math.acos(2 * v - 1);
            float dx = Mth.m_14031_(ph) * Mth.m_14089_(th), dy = Mth.m_14089_(ph), dz = Mth.m_14031_(ph) * Mth.m_14031_(th);
            if (!vw.projectSky(dx, dy, dz, o)) continue;
            if (o[0] < 0 || o[1] < 0 || o[0] > W || o[1] > H) continue;
            // Base brightness is 0.35–0.95, scaled by a twinkle of 0.75–1.0. Each star has its own
            // rate and phase, so the stars do not pulse together.
            float br = (0.35f + 0.6f * h01(i * 13)) * (0.75f + 0.25f * Mth.m_14031_(t * (1.5f + h01(i) * 3f) + i));
            float sz = px * (h01(i * 17) > 0.93f ? 1.4f : 0.7f);
            int c = h01(i * 19) > 0.8f ? 0xBFD4FF : (h01(i * 23) > 0.85f ? 0xFFE2C0 : 0xFFFFFF);
            TitleArt.v(b, m, o[0] - sz, o[1] - sz, c, br);
            TitleArt.v(b, m, o[0] - sz, o[1] + sz, c, br);
            TitleArt.v(b, m, o[0] + sz, o[1] + sz, c, br);
            TitleArt.v(b, m, o[0] + sz, o[1] - sz, c, br);
        }
        TitleArt.end(b);

        // Nebula clouds at fixed sky directions, drawn additive.
        // Authored as {dirX,dirY,dirZ, sizeMul, color, alpha}.
        float focal = H / (2f * (float) Math.tan(vw.fov * 0.017453292f / 2f));
        b = beginTex(gg, TitleArt.NEBULA, true);
        float[][] neb = {
            { -0.55f, 0.35f, -0.76f, 1.6f, 0x8A4CFF, 0.55f },  // big purple cloud
            {  0.70f, 0.20f, 0.68f, 1.2f, 0x2A6AFF, 0.45f },   // blue cloud
            {  0.20f, 0.55f, 0.80f, 1.3f, 0xFF6AA0, 0.30f },   // pink cloud
        };
        for (float[] n : neb) {
            Vector3f d = new Vector3f(n[0], n[1], n[2]).normalize();
            if (!vw.projectSky(d.x, d.y, d.z, o)) continue;
            spr(b, m, o[0], o[1], focal * n[3], focal * n[3] * 0.62f, 0f, (int) n[4], n[5]);
        }
        endTex(b);

        // The galaxy sprite at a fixed sky direction, slowly rotating.
        Vector3f gd = new Vector3f(-0.45f, 0.42f, -0.79f).normalize();
        if (vw.projectSky(gd.x, gd.y, gd.z, o)) {
            b = beginTex(gg, TitleArt.GALAXY, true);
            spr(b, m, o[0], o[1], focal * 0.9f, focal * 0.9f, -24f + t * 0.6f, 0xFFFFFF, 0.85f);
            endTex(b);
        }

        // A planet: atmosphere glow, shaded disc and a thin rim ring.
        Vector3f pd = new Vector3f(0.85f, -0.05f, -0.52f).normalize();
        if (vw.projectSky(pd.x, pd.y, pd.z, o)) {
            float r = focal * 0.22f;
            TitleArt.glow(gg, o[0], o[1], r * 3.2f, 0x4A8AFF, 0.45f); // blue atmosphere
            TitleArt.ring(gg, o[0] - r * 0.25f, o[1] - r * 0.25f, 0, r * 1.0f, 0x5C8AD8, 1f, 0x1C2E58, 1f, false);
            TitleArt.ring(gg, o[0], o[1], r * 0.98f, r * 1.04f, 0x9FC8FF, 0.7f, 0x9FC8FF, 0f, true);
        }
    }
    /**
     * Draws a band with c0 along y0 and c1 along y1. Empty or inverted bands add no vertices.
     */
    private static void vgrad(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, int c0, int c1) {
        if (y1 <= y0) return;
        TitleArt.v(b, m, x0, y0, c0, 1f); TitleArt.v(b, m, x0, y1, c1, 1f);
        TitleArt.v(b, m, x1, y1, c1, 1f); TitleArt.v(b, m, x1, y0, c0, 1f);
    }

    // ===== Aura: rising flame sprites drawn additive in two layers (behind / over the body),
    // plus per-family extras (bolts, ember motes) in the back pass.
    private static final int[] FAMILY  = {0,1,2,3,4, 0,0,2,1,1}; // 0fire 1line 2swirl 3smoke 4lightning
    private static final int[] AURA_OUT = {0xFFB820,0x9FB8FF,0x9A3CFF,0x2A0636,0xC860FF, 0xFFB820,0xFFA810,0xFF5A36,0xB8C8FF,0x2F6BFF};
    private static final int[] AURA_IN  = {0xFFF3B0,0xFFFFFF,0xFF7AE0,0xC0103A,0xFFFFFF, 0xFFF6C0,0xFFF0A0,0xFFC4A8,0xFFFFFF,0xD2E6FF};
    // rim colour, used for trails where the inner colour is plain white
    private static final int[] AURA_RIM = {0xFFC83A,0xC8D8FF,0xB050FF,0xD01040,0xE0A0FF, 0xFFD050,0xFFC020,0xFF6A50,0xDCE6FF,0x5A9CFF};
    // ember mote colour per aura
    private static final int[] EMBER_RGB = {0xFFF0B0,0xE8F0FF,0xFF8AE6,0xC0103A,0xFFFFFF, 0xFFF4C0,0xFFE8A0,0xFFB07A,0xF4F8FF,0xBFDCFF};

    private static void auraBack(GuiGraphics gg, View vw, St st, float[] aur, float alpha, float t, int seed) { auraLayer(gg, vw, st, aur, alpha, t, seed, false); }
    private static void auraFront(GuiGraphics gg, View vw, St st, float[] aur, float alpha, float t, int seed) { auraLayer(gg, vw, st, aur, alpha, t, seed, true); }

    private static void auraLayer(GuiGraphics gg, View vw, St st, float[] aur, float alpha, float t, int seed, boolean front) {
        if (alpha <= 0.02f) return;
        Matrix4f m = gg.m_280168_().m_85850_().m_252922_();
        Vector3f fwd = forward(st);
        float lean = st.lean * 0.017453292f;
        // The up axis tilts toward forward by lean degrees: fwd·sin(lean) + (0, cos(lean), 0).
        // side is horizontal and perpendicular to forward.
        Vector3f up = new Vector3f(fwd).mul(Mth.m_14031_(lean)).add(0, Mth.m_14089_(lean), 0);
        Vector3f side = new Vector3f(fwd).cross(0, 1, 0);
        float[] o = new float[3];
        for (int k = 0; k < 10; k++) {
            float a = aur[k] * alpha;
            if (a <= 0.02f) continue;
            if (k == 3) continue; // the dark aura gets no flames here
            int outer = AURA_OUT[k], inner = AURA_IN[k];
            boolean dark = false;
            // The whole aura is skipped when the anchor one unit up the leaning axis is off-view.
            // sc is the pixel scale at that depth.
            if (!vw.project(st.x + up.x, st.y + up.y, st.z + up.z, o)) continue;
            float sc = vw.px(o[2]);

            BufferBuilder b = beginTex(gg, TitleArt.GLOW, !dark);
            // soft wide halo (back layer only)
            if (!front) spr(b, m, o[0], o[1] - sc * 0.3f, sc * 2.4f, sc * 4.0f, 0f,
                    dark ? 0x12041A : outer, (dark ? 0.55f : 0.32f) * Math.min(a, 1.3f));

            int n = front ? 10 : 34;                       // front layer = sparse flames
            float spd = (FAMILY[k] == 1 ? 0.8f : 1.5f);     // line family rises slower
            for (int i = 0; i < n; i++) {
                // The +5 offset makes the front layer pick different flames from the back layer
                // with the same seed.
                float hh = h01(i * 17 + (front ? 5 : 0) + seed);
                // Each flame has its own speed (0.75–1.25 × spd) and start offset, so the flames
                // are staggered. For non-negative t, ph stays in [0, 1).
                float ph = (t * spd * (0.75f + 0.5f * h01(i * 31 + seed)) + hh) % 1f;
                // Flames sit 0.05–2.0 units up the leaning axis. Their rise of ph·0.9 is straight
                // up, not along the lean.
                float along = 0.05f + 1.95f * h01(i * 13 + 7 + seed);
                float sd = (h01(i * 5 + 1 + seed) - 0.5f) * (front ? 0.6f : 0.95f);
                float dep = (h01(i * 29 + seed) - 0.5f) * 0.5f;                 // depth-within-model scatter
                float qx = st.x + up.x * along + side.x * sd + fwd.x * dep;
                float qy = st.y + up.y * along + ph * 0.9f;
                float qz = st.z + up.z * along + side.z * sd + fwd.z * dep;
                if (!vw.project(qx, qy, qz, o)) continue;
                float s2 = vw.px(o[2]);
                // tapered flame that shrinks as it rises
                float r = s2 * (0.20f + 0.12f * h01(i * 23 + 3 + seed)) * (1f - ph * 0.55f) * (0.7f + 0.3f * Math.min(a, 1.3f));
                // sin(ph·π) is zero at ph 0 and 1, so the wrap back to the base is never seen.
                float al = a * Mth.m_14031_(ph * 3.1415927f) * (front ? 0.22f : (dark ? 0.60f : 0.50f)); // fades in and out over its rise
                int col = dark ? ((i % 3 == 0) ? 0x2A0A36 : 0x0E0414) : ((i % 4 == 0) ? inner : outer);
                spr(b, m, o[0], o[1] - r * 0.15f, r * 1.15f, r * 2.5f,
                        Mth.m_14031_(t * 3f + i) * 8f, col, Math.min(1f, al));
            }
            endTex(b);
            if (!front) auraExtra(gg, vw, st, k, a, t, seed, side, fwd, sc);
        }
    }

    /** Draws only the per-aura extras (bolts and ember motes), sized from the fighter's chest. */
    private static void auraExtras(GuiGraphics gg, View vw, St st, float[] aur, float alpha, float t, int seed) {
        if (alpha <= 0.02f) return;
        Vector3f fwd = forward(st);
        Vector3f side = new Vector3f(fwd).cross(0, 1, 0);
        float[] o = new float[3];
        if (!vw.project(st.x, st.y + 1.0f, st.z, o)) return;
        float sc = vw.px(o[2]);
        for (int k = 0; k < 10; k++) {
            float a = aur[k] * alpha;
            if (a <= 0.02f || k == 3) continue; // dark aura has no extras
            auraExtra(gg, vw, st, k, a, t, seed, side, fwd, sc);
        }
    }

    /** One aura's additive bolts and ember motes, batched in a single draw. */
    private static void auraExtra(GuiGraphics gg, View vw, St st, int k, float a, float t, int seed,
                                   Vector3f side, Vector3f fwd, float sc) {
        Matrix4f m = gg.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        int inner = AURA_IN[k]; boolean dark = k == 3;
        // ONE additive quad batch for every extra — bolts and sparks are many tiny streaks/quads
        BufferBuilder c = TitleArt.begin(gg, VertexFormat.Mode.QUADS, true);
        // jagged lightning bolts for the fire family and aura 4
        if (FAMILY[k] == 0 || k == 4) {
            // All bolt shapes are hashed from slot. The bolts hold still for 1/9 of a time unit
            // and then jump to new shapes.
            int slot = (int) (t * 9f);
            int bolts = (k == 6) ? 4 : (k == 5) ? 3 : 2;                 // more bolts for auras 5 and 6
            for (int j = 0; j < bolts; j++) {
                // About 55% of the bolt slots are lit in any one slot.
                if (h01(slot * 7 + j * 13 + seed) < 0.45f) continue; // frequency: arcs flicker on/off, fast
                float bx = st.x + side.x * (h01(slot * 3 + j) - 0.5f) * 1.0f, by = st.y + 0.30f + 1.6f * h01(slot * 5 + j), bz = st.z + side.z * (h01(slot * 3 + j) - 0.5f) * 1.0f;
                float lx = 0, ly = 0; boolean have = false;
                // Six points, each 0.12 lower than the last: a 0.6-unit bolt of five streaks.
                for (int q = 0; q < 6; q++) {                            // short jagged bolts
                    float jx = bx + (h01(slot * 11 + q * 3 + j) - 0.5f) * 0.5f;
                    float jy = by - q * 0.12f;
                    float jz = bz + (h01(slot * 17 + q * 5 + j) - 0.5f) * 0.5f;
                    // A point that fails to project breaks the chain, so no streak spans the gap.
                    if (!vw.project(jx, jy, jz, o)) { have = false; continue; }
                    if (have) streak(c, m, lx, ly, o[0], o[1], Math.max(0.5f, sc * 0.02f), Math.max(0.5f, sc * 0.02f), 0xCFEFFF, 0.9f * a, 0.9f * a);  // thin streaks
                    lx = o[0]; ly = o[1]; have = true;
                }
            }
        }
        // ember motes drifting upward (larger for the line family)
        if (FAMILY[k] == 1 || FAMILY[k] == 2 || FAMILY[k] == 0) {
            for (int j = 0; j < 12; j++) {
                float ph = (t * (0.35f + 0.4f * h01(j * 3 + seed)) + h01(j * 7 + seed)) % 1f;
                float qx = st.x + side.x * (h01(j * 11 + seed) - 0.5f) * 1.6f + fwd.x * (h01(j * 13) - 0.5f) * 0.8f;
                // Each ember rises 2.6 units from 0.1 above the base over one phase. Its quad is
                // 2r wide and 4r tall.
                float qy = st.y + 0.1f + ph * 2.6f;
                float qz = st.z + side.z * (h01(j * 11 + seed) - 0.5f) * 1.6f + fwd.z * (h01(j * 13) - 0.5f) * 0.8f;
                if (!vw.project(qx, qy, qz, o)) continue;
                float r = vw.px(o[2]) * (FAMILY[k] == 1 ? 0.035f : 0.025f);
                float al = a * Mth.m_14031_(ph * 3.1415927f);
                int col = EMBER_RGB[k];
                TitleArt.v(c, m, o[0] - r, o[1] - r * 2, col, al); TitleArt.v(c, m, o[0] - r, o[1] + r * 2, col, al);
                TitleArt.v(c, m, o[0] + r, o[1] + r * 2, col, al); TitleArt.v(c, m, o[0] + r, o[1] - r * 2, col, al);
            }
        }
        TitleArt.end(c); // single additive batch for all bolts + sparks above
    }

    /** Faint glow around the upper body, driven by aur[3]. */
    private static void cloneHalo(GuiGraphics gg, View vw, St st, float[] aur, float alpha) {
        // aur[3] is capped at 1.6 before alpha applies.
        float a = Math.min(1.6f, aur[3]) * alpha;
        if (a <= 0.02f) return;
        float[] o = new float[3];
        if (!vw.project(st.x, st.y + 1.0f, st.z, o)) return;
        float r = vw.px(o[2]);
        TitleArt.glow(gg, o[0], o[1], r * 1.6f, 0x5A1890, 0.30f * a); // dark-purple glow
        TitleArt.glow(gg, o[0], o[1] + r * 0.15f, r * 1.0f, 0x9A1C4C, 0.16f * a);
    }

    /** Red eye glow just in front of the head. */
    private static void eyes(GuiGraphics gg, View vw, St e, float alpha) {
        // The glow sits 0.26 units along forward from limb 0's tip.
        Vector3f head = tip(e, 0).add(forward(e).mul(0.26f));
        float[] o = new float[3];
        if (!vw.project(head, o)) return;
        float r = vw.px(o[2]);
        BufferBuilder b = beginTex(gg, TitleArt.GLOW, true);
        Matrix4f m = gg.m_280168_().m_85850_().m_252922_();
        spr(b, m, o[0], o[1], r * 0.42f, r * 0.42f, 0, 0xFF2040, 0.95f * alpha); // red eyes
        spr(b, m, o[0], o[1], r * 0.14f, r * 0.14f, 0, 0xFFD0D0, alpha);
        endTex(b);
    }

    // ===== Ki trails (swing arcs) — additive streaks behind fast-moving limbs =====
    private static void trails(GuiGraphics gg, Script s, View vw, float t, St st, int who, float[] aur) {
        Matrix4f m = gg.m_280168_().m_85850_().m_252922_();
        int col = (who == 0) ? 0xFFFFFF : 0xFF5A8A;
        // trail colour follows the strongest aura other than aur[3]; a white inner colour
        // falls back to that aura's rim colour
        { float best = 0;
          // Strict > means the lowest index wins a tie. If no aura other than 3 is above zero, the
          // colour picked by who stays.
          for (int k = 0; k < 10; k++) if (aur[k] > best && k != 3) {
              best = aur[k];
              col = (AURA_IN[k] != 0xFFFFFF) ? AURA_IN[k] : AURA_RIM[k];
          } }
        BufferBuilder b = TitleArt.begin(gg, VertexFormat.Mode.QUADS, true);
        float[][] pts = new float[6][3]; boolean[] ok = new boolean[6];
        for (int limb = 2; limb <= 5; limb++) { // hands + feet
            float len = 0; Vector3f prev = null;
            for (int i = 0; i < 6; i++) {
                // Samples the pose at t, t-0.014, … t-0.070. len is the tip's path length over
                // those 0.07 time units.
                St ps = (i == 0) ? st : state(s, who, t - i * 0.014f);
                Vector3f tp = tip(ps, limb);
                if (prev != null) len += prev.distance(tp);
                prev = tp;
                ok[i] = vw.project(tp, pts[i]);
            }
            if (len < 0.55f) continue; // only if fast enough
            // Trail strength ramps from 0 at len 0.55 to full at 1.15.
            float k = Math.min(1f, (len - 0.55f) / 0.6f);
            for (int i = 0; i < 5; i++) {
                if (!ok[i] || !ok[i + 1]) continue;
                // Width and alpha fall linearly with age, from full at the newest point to zero at
                // the oldest.
                float w0 = vw.px(pts[i][2]) * 0.07f * (1f - i / 5f), w1 = vw.px(pts[i + 1][2]) * 0.07f * (1f - (i + 1) / 5f);
                streak(b, m, pts[i][0], pts[i][1], pts[i + 1][0], pts[i + 1][1], w0, w1, col, 0.6f * k * (1f - i / 5f), 0.6f * k * (1f - (i + 1) / 5f));
            }
        }
        TitleArt.end(b);
    }

    // ===== DragonMineZ impact burst =====
    // Draws DragonMineZ's impact-burst shader at a screen point. Any failure turns it off via
    // dmzBurstOk and returns false so the caller can draw its own burst instead.
    private static boolean dmzBurstOk;

    private static boolean dmzBurst(GuiGraphics gg, View vw, float[] o, float size, float p,
                                    float seed, float dirAngle, int c1, int c2) {
        // This method never sets dmzBurstOk back to true. After one failure the fallback is used
        // for the rest of the run.
        if (!dmzBurstOk) return false;
        try {
            ShaderInstance sh = DMZShaders.impactBurstShader;
            if (sh == null) return false;
            float k = vw.px(o[2]);
            // Screen-space transform: GUI pose, moved to the point, scaled by the view's pixel size
            // with y flipped.
            Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix())
                    .mul(RenderSystem.getModelViewMatrix())
                    .mul(gg.m_280168_().m_85850_().m_252922_())
                    .translate(o[0], o[1], 0f)
                    .mul(new Matrix4f().scaling(k, -k, 1f));
            Matrix4f model = new Matrix4f().scaling(size); // local burst-quad scale (shader units)

            gg.m_280262_();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.enableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShader(() -> sh);

            sh.m_173356_("ProjMat").m_5679_(proj);
            sh.m_173356_("modelMatrix").m_5679_(model);
            sh.m_173356_("progress").m_5985_(Mth.m_14036_(p, 0f, 1f));
            sh.m_173356_("seed").m_5985_(seed);
            sh.m_173356_("dirAngle").m_5985_(dirAngle);
            sh.m_173356_("dirStrength").m_5985_(0.6f);
            sh.m_173356_("twoTone").m_5985_(1.0f);
            // Unpacks 0xRRGGBB into 0..1 floats. For example, 0xFF8000 gives (1, 0.502, 0).
            sh.m_173356_("color1").m_5889_(((c1 >> 16) & 255) / 255f, ((c1 >> 8) & 255) / 255f, (c1 & 255) / 255f);
            sh.m_173356_("color2").m_5889_(((c2 >> 16) & 255) / 255f, ((c2 >> 8) & 255) / 255f, (c2 & 255) / 255f);

            VertexBuffer vb = AuraMeshFactory.getBillboardQuad();
            vb.m_85921_();
            vb.m_253207_(model, proj, sh);
            VertexBuffer.m_85931_();

            // Depth mask, culling and the blend function are put back here. Depth test stays
            // disabled and blending stays enabled.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            return true;
        } catch (Throwable t) {
            dmzBurstOk = false;
            EvsaTec.LOGGER.warn("[Menu] no se pudo usar el estallido de golpe de DragonMineZ ({}): se usa el del menu", t.toString());
            return false;
        }
    }
}
