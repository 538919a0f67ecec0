package com.evsatec.client.title;

import com.evsatec.client.ui.GalaxyUi;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

final class TitleFight {

    /** Something that starts when a strike delivers: a burst, its rays, its bias toward the foe. */
    private record Hit(float t, int who, int limb, float power, int color, @Nullable float[] at) {
    }

    /** A shockwave that spreads on the dirt. */
    private record Ground(float t, float x, float z, float radius, int color) {
    }

    /** A ki ball held at one limb, sized over time. */
    private record Orb(float t0, float t1, int who, int limb, int color, float[][] size) {
    }

    /** Chapter title. */
    private record Label(float t0, float t1, String key) {
    }

    /** A flash of the whole frame. */
    private record Flash(float t, float dur, int color, float a) {
    }

    /** Disappearing in place: streaks where the fighter was just before and just after. */
    private record Vanish(float t, int who) {
    }

    /** A cloud at the feet, thrown upward or pulled in. */
    private record Dust(float t0, float t1, int who, int color, int mode) {
    }

    /** Everything about a performer at one instant: where, how they lean, what the body is doing. */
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
        /**
         * Joint values per performer; copy duplicates all 24.
         */
        final float[] pose = new float[24];

        /** An independent copy of this state. */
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

    /** Bursts at the point a strike lands, pointing at the foe for limb strikes. */
    private static void hits(GuiGraphics g, Script s, View v, float t) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        float[] to = new float[3];
        for (Hit hit : s.hits) {
            float age = t - hit.t;
            // Heavy hits (power 1 and above) last 0.45 s. Lighter ones last 0.18 s, so the 0.15 s
            // flash below covers most of a light hit.
            float dur = hit.power >= 1f ? 0.45f : 0.18f;
            if (age < 0 || age >= dur) {
                continue;
            }
            if (!v.project(hitPos(s, hit), o)) {
                continue;
            }
            // The other fighter is sampled at the moment of the hit, so the aim stays fixed for
            // the whole burst.
            St other = state(s, 1 - hit.who, hit.t);
            // aim the burst toward the other fighter
            float dir = 0f;
            // Hits with an explicit point, and limb 1 hits, keep direction 0. Screen y grows
            // downward, so it is negated before atan2.
            if (hit.at == null && hit.limb != 1 && v.project(other.x, other.y + 1f, other.z, to)) {
                dir = (float) Math.atan2(-(to[1] - o[1]), to[0] - o[0]);
            }
            // The second color differs from the first even when the hit color is white.
            int c2 = hit.color == 0xFFFFFF ? 0xA8D8FF : 0xFFFFFF;
            // Size jumps at power 1. Power 0.5 gives 0.575, power 0.99 gives about 0.95, and power
            // 1 gives 1.15.
            float size = hit.power < 1f ? 0.45f + 0.25f * hit.power : 0.7f + 0.45f * hit.power;
            // When dmzBurst returns true, the flash, rays, sparks and ring below are skipped for
            // this hit.
            if (dmzBurst(g, v, o, size, age / dur, hit.t * 13f, dir, hit.color, c2)) {
                continue;
            }
            float x = o[0];
            float y = o[1];
            float k = age / dur;
            float sz = v.px(o[2]) * 0.30f * (0.5f + 0.5f * hit.power);
            if (age < 0.15f) { // bright flash right after contact
                float f = 1f - age / 0.15f;
                TitleArt.glow(g, x, y, sz * (3f + 4f * age / 0.15f), hit.color, 0.9f * f);
                TitleArt.glow(g, x, y, sz * 1.2f, 0xFFFFFF, f);
                TitleArt.flare(g, x, y, sz * 4.5f * (0.6f + 0.4f * f), hit.t * 97f, 0xFFFFFF, 0.9f * f);
            }
            var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
            // Ray count: light hits get 5; power 1 gives 12 and power 2 gives 16.
            int n = hit.power < 1f ? 5 : 8 + (int) (hit.power * 4);
            for (int i = 0; i < n; i++) {
                // Seeding from the hit time keeps the same angles on every frame of one hit while
                // varying them between hits.
                float ang = TitleFight.h01(i * 7 + (int) (hit.t * 100)) * 6.2831855f;
                float r0 = sz * (0.3f + k * 1.2f);
                float r1 = r0 + sz * (1f + hit.power) * (1f - k);
                streak(b, m, x + Mth.m_14089_(ang) * r0, y + Mth.m_14031_(ang) * r0,
                        x + Mth.m_14089_(ang) * r1, y + Mth.m_14031_(ang) * r1, sz * 0.06f, 0, 0xFFFFFF,
                        0.9f * (1f - k), 0f);
            }
            if (hit.power >= 1f) { // heavy hits: flying sparks
                for (int i = 0; i < 10; i++) {
                    float ang = TitleFight.h01(i * 13 + (int) (hit.t * 77)) * 6.2831855f;
                    float dist = sz * (0.5f + 3.5f * k * (0.5f + TitleFight.h01(i * 3)));
                    float sx = x + Mth.m_14089_(ang) * dist;
                    // The k*k term pulls sparks down the screen as they age.
                    float sy = y + Mth.m_14031_(ang) * dist + k * k * sz * 1.5f;
                    float r = sz * 0.05f * (1f - k);
                    TitleArt.v(b, m, sx - r, sy - r, hit.color, 1f - k);
                    TitleArt.v(b, m, sx - r, sy + r, hit.color, 1f - k);
                    TitleArt.v(b, m, sx + r, sy + r, hit.color, 1f - k);
                    TitleArt.v(b, m, sx + r, sy - r, hit.color, 1f - k);
                }
            }
            // Rays and sparks share one batch, which is closed once per hit.
            TitleArt.end(b);
            if (hit.power >= 1f) {
                float rr = sz * (0.6f + k * 3f);
                TitleArt.ring(g, x, y, rr * 0.86f, rr, hit.color, 0f, hit.color, 0.8f * (1f - k), true);
            }
        }
    }

    /** Rays radiating from the hit point for a moment after very heavy hits. */
    private static void hitRays(GuiGraphics g, Script s, View v, float t, int color) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, false);
        for (Hit hit : s.hits) {
            float age = t - hit.t;
            // Only hits of power 2 and above get rays, and only for their first 0.12 s.
            if (hit.power < 2f || age < 0 || age >= 0.12f || !v.project(hitPos(s, hit), o)) {
                continue;
            }
            float sz = v.px(o[2]);
            for (int i = 0; i < 22; i++) {
                float ang = TitleFight.h01(i * 7 + (int) (hit.t * 100)) * 6.2831855f;
                float r0 = sz * (0.3f + 0.4f * TitleFight.h01(i * 3));
                float r1 = sz * (2.5f + 4f * TitleFight.h01(i * 5));
                streak(b, m, o[0] + Mth.m_14089_(ang) * r0, o[1] + Mth.m_14031_(ang) * r0,
                        o[0] + Mth.m_14089_(ang) * r1, o[1] + Mth.m_14031_(ang) * r1, sz * 0.05f, 0, color,
                        1f, 1f);
            }
        }
        TitleArt.end(b);
    }

    /** The cloud and its ring. */
    private static void groundRings(GuiGraphics g, Script s, View v, float t) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        float[] prev = new float[3];
        for (Ground gr : s.ground) {
            float age = t - gr.t;
            if (age < 0 || age >= 0.7f) {
                continue;
            }
            float k = age / 0.7f;
            // Cubic ease-out from 20% to full radius. At k=0.5 this is 1-0.125=0.875, giving
            // 0.2+0.8*0.875 = 0.9 of the radius.
            float rad = gr.radius * (0.2f + 0.8f * (1f - (1f - k) * (1f - k) * (1f - k)));
            var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
            boolean have = false;
            // j runs to 48 inclusive, so the last point at a full turn closes the loop back at the
            // start. A point that fails to project clears have, so no ribbon is drawn across that
            // gap.
            for (int j = 0; j <= 48; j++) { // a broken outline in projected ribbons
                float ang = j / 48f * 6.2831855f;
                if (!v.project(gr.x + Mth.m_14089_(ang) * rad, 0.03f, gr.z + Mth.m_14031_(ang) * rad, o)) {
                    have = false;
                    continue;
                }
                if (have) {
                    float wd = Math.max(0.6f, v.px(o[2]) * 0.06f * (1f - k));
                    streak(b, m, prev[0], prev[1], o[0], o[1], wd, wd, gr.color,
                            0.75f * (1f - k), 0.75f * (1f - k));
                }
                // o is overwritten by the next project call, so the previous point must be copied
                // out first.
                System.arraycopy(o, 0, prev, 0, 3);
                have = true;
            }
            TitleArt.end(b);
            var bt = TitleFight.beginTex(g, TitleArt.GLOW, false);
            for (int j = 0; j < 16; j++) {
                float ang = TitleFight.h01(j * 7 + (int) (gr.t * 10f)) * 6.2831855f;
                if (v.project(gr.x + Mth.m_14089_(ang) * rad * 0.9f, 0.2f + 0.6f * k * TitleFight.h01(j),
                        gr.z + Mth.m_14031_(ang) * rad * 0.9f, o)) {
                    float r = v.px(o[2]) * 0.9f * (0.5f + k);
                    TitleFight.spr(bt, g.m_280168_().m_85850_().m_252922_(), o[0], o[1], r, r * 0.8f, 0f, 0x8A7E70,
                            0.4f * (1f - k));
                }
            }
            TitleFight.endTex(bt);
        }
    }

    /** Glowing ki balls held at a limb, sized by their track. */
    private static void orbs(GuiGraphics g, Script s, View v, float t, St p, St e) {
        float[] o = new float[3];
        for (Orb orb : s.orbs) {
            if (t < orb.t0 || t > orb.t1) {
                continue;
            }
            St src = orb.who == 0 ? p : e;
            // The ball sits 0.25 above the limb tip.
            Vector3f at = TitleFight.tip(src, orb.limb).add(0f, 0.25f, 0f);
            if (!v.project(at, o)) {
                continue;
            }
            // The size track is pulsed by about ±8%. Results of 0.2 px or less are skipped.
            float r = TitleFight.track(orb.size, t, 0f) * v.px(o[2]) * (1f + 0.08f * Mth.m_14031_(t * 30f));
            if (r <= 0.2f) {
                continue;
            }
            TitleArt.glow(g, o[0], o[1], r * 7f, orb.color, 0.85f);
            TitleArt.glow(g, o[0], o[1], r * 2.6f, 0xFFFFFF, 0.95f);
            TitleArt.flare(g, o[0], o[1], r * 6f, t * 140f, orb.color, 0.7f);
        }
    }

    /** Particles thrown up from a fighter, gathered back in (mode 1), or a low cloud at the feet (mode 2). */
    private static void dust(GuiGraphics g, Script s, View v, float t) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        for (Dust du : s.dust) {
            if (t < du.t0 || t > du.t1) {
                continue;
            }
            // The 0.01 floor keeps a zero-length window from dividing by zero.
            float u = (t - du.t0) / Math.max(0.01f, du.t1 - du.t0);
            // Gathering is anchored at the end of the window, where the particles come home. The
            // other modes are anchored at the start.
            St st = TitleFight.state(s, du.who, du.mode == 1 ? du.t1 : du.t0);
            // Mode 2 uses a textured batch and must be closed with endTex. The other modes must be
            // closed with TitleArt.end, as done below.
            var b = du.mode == 2 ? TitleFight.beginTex(g, TitleArt.GLOW, false)
                    : TitleArt.begin(g, VertexFormat.Mode.QUADS, du.mode != 1);
            int n = du.mode == 2 ? 18 : 60;
            for (int i = 0; i < n; i++) {
                float bx = st.x + (TitleFight.h01(i * 3) - 0.5f) * 0.7f;
                float by = st.y + TitleFight.h01(i * 5) * 1.9f;
                float bz = st.z + (TitleFight.h01(i * 9) - 0.5f) * 0.5f;
                float dl = TitleFight.h01(i * 7) * 0.4f;
                // Each particle starts after a delay of up to 0.4 and takes 0.6 of the window. The
                // latest one, with dl=0.4, therefore finishes exactly at u=1.
                float uu = Mth.m_14036_((u - dl) / 0.6f, 0f, 1f);
                if (du.mode == 1) {
                    uu = 1f - uu; // gather: start flung outward, end gathered at home
                }
                // A particle is not drawn while it sits at either end of its own span.
                if (uu <= 0f || uu >= 1f) {
                    continue;
                }
                float rise = du.mode == 2 ? 0.5f : 1.6f;
                float qx = bx + (TitleFight.h01(i * 11) - 0.5f) * 1.2f * uu;
                float qy = by * (du.mode == 2 ? 0.3f : 1f) + rise * uu * (0.5f + TitleFight.h01(i * 13));
                float qz = bz + (TitleFight.h01(i * 17) - 0.5f) * 1.2f * uu;
                if (!v.project(qx, qy, qz, o)) {
                    continue;
                }
                // In mode 1 uu shrinks as particles gather, so they fade out on arrival. Thrown
                // particles fade as they travel.
                float al = du.mode == 1 ? uu : 1f - uu;
                if (du.mode == 2) { // a cloud at the feet that grows as it stands there
                    float r = v.px(o[2]) * (0.4f + 0.6f * uu);
                    spr(b, m, o[0], o[1], r, r * 0.8f, 0f, du.color, 0.45f * al);
                } else {
                    float r = v.px(o[2]) * 0.035f;
                    TitleArt.v(b, m, o[0] - r, o[1] - r, du.color, al);
                    TitleArt.v(b, m, o[0] - r, o[1] + r, du.color, al);
                    TitleArt.v(b, m, o[0] + r, o[1] + r, du.color, al);
                    TitleArt.v(b, m, o[0] + r, o[1] - r, du.color, al);
                }
            }
            if (du.mode == 2) {
                TitleFight.endTex(b);
            } else {
                TitleArt.end(b);
            }
        }
    }

    /** Horizontal streaks where a fighter was just before and just after vanishing. */
    private static void vanish(GuiGraphics g, Script s, View v, float t) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float[] o = new float[3];
        for (Vanish va : s.vanish) {
            float age = t - va.t;
            if (age < 0 || age >= 0.2f) {
                continue;
            }
            var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
            // Samples the fighter 0.01 before and 0.01 after the vanish time, giving one cluster
            // where they were and one where they reappear.
            for (float when : new float[]{va.t - 0.01f, va.t + 0.01f}) {
                St st = TitleFight.state(s, va.who, when);
                if (!v.project(st.x, st.y + 1f, st.z, o)) {
                    continue;
                }
                float sc = v.px(o[2]);
                for (int i = 0; i < 7; i++) {
                    float yy = o[1] + (TitleFight.h01(i * 3 + (int) (when * 100)) - 0.5f) * sc * 1.8f;
                    // Streaks shrink and fade to nothing over 0.2 s.
                    float ln = sc * (0.6f + TitleFight.h01(i)) * (1f - age / 0.2f);
                    streak(b, m, o[0] - ln, yy, o[0] + ln, yy, 0.8f, 0.8f, 0xFFFFFF,
                            0.85f * (1f - age / 0.2f), 0f);
                }
            }
            TitleArt.end(b);
        }
    }

    /** Speed lines across the screen, and focus lines closing in on the player. */
    private static void lines(GuiGraphics g, Script s, View v, float t, St p, float w, float h) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float sp = TitleFight.track(s.speed, t, 0f);
        // Speed lines appear only above 0.02 in magnitude. The sign of the track sets their
        // direction.
        if (Math.abs(sp) > 0.02f) {
            var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
            float dir = sp > 0f ? 1f : -1f;
            for (int i = 0; i < 30; i++) {
                float y = h * TitleFight.h01(i * 7);
                // Java's % keeps the sign of the dividend, so when dir is negative the phase goes
                // below zero; adding 1 and taking % again keeps it in [0,1). For example, -0.3 % 1
                // is -0.3, plus 1 gives 0.7, and 0.7 % 1 stays 0.7.
                float ph = (((t * (3f + 2f * TitleFight.h01(i)) * dir + TitleFight.h01(i * 3)) % 1f) + 1f) % 1f;
                // x spans from -0.15w to 1.15w, so streaks enter and leave off screen.
                float x = ph * w * 1.3f - w * 0.15f;
                float ln = w * (0.08f + 0.15f * TitleFight.h01(i * 5));
                streak(b, m, x, y, x - ln * dir, y, 0.9f, 0.2f, 0xFFFFFF,
                        0.25f * Math.abs(sp), 0f);
            }
            TitleArt.end(b);
        }
        float fo = TitleFight.track(s.focus, t, 0f);
        float[] o = new float[3];
        if (fo > 0.02f && v.project(p.x, p.y + 1f, p.z, o)) {
            var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, true);
            // kk changes 20 times per second.
            int kk = (int) (t * 20f); // re-rolled at low rate, not teleporting every frame
            for (int i = 0; i < 46; i++) {
                float ang = TitleFight.h01(i * 13 + kk * 101) * 6.2831855f;
                float r0 = h * (0.22f + 0.12f * TitleFight.h01(i * 7 + kk));
                float r1 = h * 1.3f;
                streak(b, m, o[0] + Mth.m_14089_(ang) * r1, o[1] + Mth.m_14031_(ang) * r1,
                        o[0] + Mth.m_14089_(ang) * r0, o[1] + Mth.m_14031_(ang) * r0, h * 0.005f, 0, 0xFFFFFF,
                        0.3f * fo, 0f);
            }
            TitleArt.end(b);
        }
    }

    /**
     * Full-frame color flashes that fade out.
     */
    private static void flashes(GuiGraphics g, Script s, float t, float w, float h) {
        for (Flash f : s.flashes) {
            float age = t - f.t;
            if (age < 0 || age >= f.dur) {
                continue;
            }
            // Linear fade. After the 0.35 factor below, a flash with a=1 peaks at 0.35 opacity.
            float a = f.a * (1f - age / f.dur);
            TitleFight.fill(g, w, h, f.color, a * 0.35f);
        }
    }

    /**
     * Soft background glows drifting slowly across the frame.
     */
    private static void bokeh(GuiGraphics g, float w, float h, float time) {
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        var b = TitleFight.beginTex(g, TitleArt.GLOW, true);
        for (int i = 0; i < 8; i++) {
            // Wraps the same way as the speed lines, so drift in either direction stays inside
            // [0,w) and [0,h).
            float x = ((TitleFight.h01(i * 3) * w + time * 12f * (TitleFight.h01(i) - 0.5f) * 3f) % w + w) % w;
            float y = (((TitleFight.h01(i * 5) * h - time * 8f * TitleFight.h01(i * 2)) % h) + h) % h;
            float r = h * (0.06f + 0.1f * TitleFight.h01(i * 7));
            TitleFight.spr(b, m, x, y, r, r, 0f, i % 3 == 0 ? 0x9FC8FF : 0xFFE0B0, 0.09f);
        }
        TitleFight.endTex(b);
    }

    /** Darkens the sides, the top and the bottom, plus a soft darker lane in the middle. */
    private static void vignette(GuiGraphics g, float w, float h) {
        // The side fades each cover 20% of the width, darkest at the edge.
        TitleArt.hgrad(g, 0, 0, w * 0.2f, h, 0, 0.65f, 0, 0f, false);
        TitleArt.hgrad(g, w * 0.8f, 0, w, h, 0, 0f, 0, 0.65f, false);
        var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, false);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // dark fades at the top and bottom
        TitleArt.v(b, m, 0, 0, 0, 0.55f);
        TitleArt.v(b, m, 0, h * 0.22f, 0, 0f);
        TitleArt.v(b, m, w, h * 0.22f, 0, 0f);
        TitleArt.v(b, m, w, 0, 0, 0.55f);
        TitleArt.v(b, m, 0, h * 0.72f, 0, 0f);
        TitleArt.v(b, m, 0, h, 0, 0.7f);
        TitleArt.v(b, m, w, h, 0, 0.7f);
        TitleArt.v(b, m, w, h * 0.72f, 0, 0f);
        TitleArt.end(b);
        // a soft darker lane in the middle of the frame
        TitleArt.hgrad(g, w * 0.25f, 0f, w * 0.5f, h, 0x06081A, 0f, 0x06081A, 0.38f, false);
        TitleArt.hgrad(g, w * 0.5f, 0f, w * 0.75f, h, 0x06081A, 0.38f, 0x06081A, 0f, false);
    }

    /**
     * Chapter title cards appearing and fading per active timeline window.
     */
    private static void labels(GuiGraphics g, Font font, Script s, float t,
                               float w, float h) {
        for (Label lb : s.labels) {
            if (t < lb.t0 || t > lb.t1) {
                continue;
            }
            // Fades in over 0.4 s and out over 0.5 s. A window shorter than 0.9 s never reaches
            // full opacity.
            float la = Math.min(1f, Math.min((t - lb.t0) / 0.4f, (lb.t1 - t) / 0.5f));
            if (la <= 0.01f) {
                continue;
            }
            int color = switch (lb.key) {
                case "ssj", "ssj2", "ssj3" -> 0xFFD34D;
                case "ssg" -> 0xFF5C5C;
                case "ui" -> 0xD4DEF0;
                case "mui" -> 0xF2F6FF;
                default -> 0xD27CFF;
            };
            float scale = h * 0.0042f; // title size scaled to the frame height
            Component name = GalaxyUi.bold(TitleText.raw("evsatec.title.fight." + lb.key));
            Component sub = GalaxyUi.medium(
                    TitleText.raw("evsatec.title.fight." + lb.key + "_sub"));
            // half the width of the wider of the two lines
            float half = Math.max(font.m_92852_(name) * scale,
                    font.m_92852_(sub) * h * 0.0022f) / 2f;
            // Keeps the wider line at least h*0.03 from the right edge, and never right of 0.82w.
            float cx = Math.min(w * 0.82f, w - half - h * 0.03f);
            float ly = h * 0.60f;
            // slides up while fading in, with a glow behind it
            float rise = (1f - la) * h * 0.02f;
            TitleArt.glow(g, cx, ly + h * 0.025f, h * 0.5f, color, 0.16f * la);
            TitleArt.textCentered(g, font, name, cx, ly + rise, scale,
                    TitleArt.alpha(color, la), true);
            TitleArt.textCentered(g, font, sub, cx, ly + h * 0.048f + rise, h * 0.0022f,
                    TitleArt.alpha(0xC9D2EA, la), false);
        }
    }
}
