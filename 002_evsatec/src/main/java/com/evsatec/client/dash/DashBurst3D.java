package com.evsatec.client.dash;

import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

/**
 * A short burst effect along a dash direction, in one of three modes.
 *
 * <ul>
 *   <li><b>START</b> — a flash, a glow and shell, a ring band pushed along the path, speed lines
 *   thrown backward in a cone, and, near a known floor, a ring of dust and glow on the ground.</li>
 *   <li><b>WAKE</b> — tinted drag lines shed behind and a white ring with a coloured ring under
 *   it, pushed forward along the path.</li>
 *   <li><b>WHIFF</b> — the same as the wake, but thinner and white only.</li>
 * </ul>
 */
public final class DashBurst3D extends Effect3D {

    public static final int START = 0;
    public static final int WAKE = 1;
    public static final int WHIFF = 2;

    /** Colour of the floor dust. */
    private static final int DUST_RGB = 0x9C8D76;

    private static final double TAU = Math.PI * 2;

    private final int mode;
    private final double x, y, z;
    private final double dx, dy, dz;
    private final int glow;
    private final double s;
    private final double ground;
    private final long seed;
    private final double[] uw = new double[6];

    public DashBurst3D(double start, int mode, double x, double y, double z, double dx, double dy, double dz,
                       int rgb, double size, double ground, long seed) {
        // Start bursts last 11 time units and the others 7, all with a 3-unit fade-out. The second
        // ring's start at 1.2 and the ground ring's start at 0.5 are measured against these
        // lengths.
        super(start, mode == START ? 11.0 : 7.0);
        this.mode = mode;
        this.x = x;
        this.y = y;
        this.z = z;
        // A near-zero direction falls back to +Z, so the basis and the ring frames always get a
        // unit axis.
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        this.dx = l < 1.0e-6 ? 0 : dx / l;
        this.dy = l < 1.0e-6 ? 0 : dy / l;
        this.dz = l < 1.0e-6 ? 1 : dz / l;
        this.glow = rgb & 0xFFFFFF;
        // Size is clamped to 0.4–3.0, and every distance and width below scales with it. A size of
        // 5 draws like 3.
        this.s = Math.max(0.4, Math.min(3.0, size));
        this.ground = ground;
        this.seed = seed;
        this.fadeOut = 3.0;
        // After this call, uw holds two unit vectors at right angles to the dash axis. They are
        // fixed for the life of the effect.
        DashDraw.basis(this.dx, this.dy, this.dz, uw);
    }

    @Override
    public double distSq(Ctx c) {
        return c.distSq(x, y, z);
    }

    @Override
    public void render(Ctx c, double age) {
        float fade = cutFade(c);
        if (fade <= 0.01f) return;
        double k = Draw3D.clamp01(age / life);
        switch (mode) {
            case START -> start(c, age, k, fade);
            case WAKE -> wake(c, k, fade, false);
            // Any mode other than START or WAKE, including an unknown value, is drawn as a whiff.
            default -> wake(c, k, fade, true);
        }
    }

    // ---------- start ----------

    private void start(Ctx c, double age, double k, float fade) {
        double s = this.s;
        // Alpha falls from full to zero over the life. At k=0.5 it is 0.5^1.3, about 0.41 of fade.
        float a = (float) Math.pow(1 - k, 1.3) * fade;
        double e = Draw3D.easeOut(k);

        // A hot flash for the first frames only.
        if (age < 2.5) {
            // The flash falls off quadratically. At age 1.25 it is at 0.25.
            float f = (float) (1.0 - age / 2.5);
            f *= f;
            Draw3D.flare(c, c.add, x, y, z, 1.5 * s, 0xFFFFFF, f * fade);
            Draw3D.flare(c, c.add, x, y, z, 2.8 * s, glow, f * 0.75f * fade);
        }

        // A growing glow, with a light shell around it when detail allows.
        Draw3D.flare(c, c.add, x, y, z, (1.0 + 0.7 * e) * s, glow, 0.35f * a);
        if (c.detail < 2) {
            Draw3D.shell(c, c.add, x, y, z, (0.45 + 1.75 * e) * s, Pal.light(glow, 0.3f), 0, 0.5f * a, 0.4f);
        }

        // The rings: a coloured band just behind the source, then a thin white ring expanding in
        // the same plane a little later.
        Frame f = Frame.up(x - dx * 0.35 * s, y - dy * 0.35 * s, z - dz * 0.35 * s, dx, dy, dz);
        Draw3D.band(c, c.add, f, (0.30 + 2.1 * e) * s, (0.38 - 0.25 * k) * s, glow, 0.85f * a);
        // The white ring waits until age 1.2, then runs to the end of life. Before that, k2 clamps
        // to 0 and the ring is skipped. With a life of 11, age 6.1 gives k2=0.5.
        double k2 = Draw3D.clamp01((age - 1.2) / (life - 1.2));
        if (k2 > 0) {
            Draw3D.band(c, c.add, f, (0.20 + 2.6 * Draw3D.easeOut(k2)) * s, 0.09 * s, 0xFFFFFF,
                    (float) (1.0 - k2) * 0.8f * fade);
        }

        // The speed lines: white streaks thrown backward in a cone around the dash axis,
        // moving outward as the burst grows.
        int lines = c.detail >= 2 ? 3 : c.detail == 1 ? 6 : 10;
        for (int i = 0; i < lines; i++) {
            // Fixed per-index seeds give each line the same jitter every frame. The offsets 40, 80
            // and 120 keep the three families from sharing values.
            long sd = Noise.mixSeed(seed, i + 40L);
            // The jitter is under one slot, so the lines keep their order around the circle.
            double ang = TAU * (i + Noise.hash(sd) * 0.7) / lines;
            double ca = Math.cos(ang), sa = Math.sin(ang);
            // A backward unit axis plus a side vector of length 0.65 tilts each line about 33° off
            // the axis. The sum has length about 1.19 and is never zero.
            double lx = -dx + (uw[0] * ca + uw[3] * sa) * 0.65;
            double ly = -dy + (uw[1] * ca + uw[4] * sa) * 0.65;
            double lz = -dz + (uw[2] * ca + uw[5] * sa) * 0.65;
            double ll = Math.sqrt(lx * lx + ly * ly + lz * lz);
            lx /= ll;
            ly /= ll;
            lz /= ll;
            double from = (0.35 + 2.4 * e) * s * (0.8 + 0.4 * Noise.hash(sd + 1));
            double len = (0.9 - 0.6 * k) * s;
            double hx = x + lx * from, hy = y + ly * from, hz = z + lz * from;
            // Each streak is invisible at its inner end and brightest at its outer end.
            DashDraw.line(c, c.add, hx, hy, hz, hx + lx * len, hy + ly * len, hz + lz * len,
                    0.06 * s, 0xFFFFFF, 0f, a * 0.9f);
        }

        // Near the floor: a dust ring and a glowing ring spreading on the ground.
        if (!Double.isNaN(ground) && y - ground < 2.6 + s) {
            double kg = Draw3D.clamp01((age - 0.5) / (life - 0.5));
            double eg = Draw3D.easeOut(kg);
            Frame f2 = Frame.up(x, ground + 0.05, z, 0, 1, 0);
            Draw3D.band(c, c.alpha, f2, (0.5 + 2.8 * eg) * s, 0.95 * s, DUST_RGB,
                    (float) (0.36 * (1.0 - kg)) * fade);
            Draw3D.band(c, c.add, f2, (0.4 + 2.3 * eg) * s, 0.3 * s, glow,
                    (float) (0.5 * Math.pow(1.0 - kg, 1.4)) * fade);
            // Scuff dust: a short ring of soft puffs pushed outward along the ground.
            if (c.detail < 2) {
                int n = c.detail == 1 ? 4 : 6;
                // The puffs fade in over the first tenth of kg. At kg=0.05 they are at half
                // strength.
                float in = (float) Draw3D.clamp01(kg / 0.1);
                float pa = (float) (0.22 * (1.0 - kg)) * in * fade;
                // pa does not change inside the loop, so either all puffs are drawn or none are.
                for (int i = 0; i < n && pa > 0.01f; i++) {
                    long sd = Noise.mixSeed(seed, i + 80L);
                    double ang = TAU * (i + Noise.hash(sd) * 0.5) / n;
                    double rr = (0.6 + 2.2 * eg) * s;
                    Draw3D.soft(c, c.alpha, x + Math.cos(ang) * rr, ground + 0.25 * s + 0.3 * kg * s,
                            z + Math.sin(ang) * rr, (0.35 + 0.5 * kg) * s, DUST_RGB, pa, 0.5f, sd);
                }
            }
        }
    }

    // ---------- wake / whiff ----------

    private void wake(Ctx c, double k, float fade, boolean whiff) {
        double s = this.s;
        float a = (float) Math.pow(1 - k, 1.2) * fade;
        double e = Draw3D.easeOut(k);
        int col = whiff ? 0xFFFFFF : Pal.light(glow, 0.5f);

        // The drag lines: thin light lines shed behind around the path. A whiff's are finer and
        // white.
        int lines = c.detail >= 2 ? 3 : (whiff ? 6 : 7);
        for (int i = 0; i < lines; i++) {
            long sd = Noise.mixSeed(seed, i + 120L);
            double ang = TAU * (i + Noise.hash(sd) * 0.6) / lines;
            double rad = (0.25 + 0.5 * Noise.hash(sd + 1)) * s;
            double ox = (uw[0] * Math.cos(ang) + uw[3] * Math.sin(ang)) * rad;
            double oy = (uw[1] * Math.cos(ang) + uw[4] * Math.sin(ang)) * rad;
            double oz = (uw[2] * Math.cos(ang) + uw[5] * Math.sin(ang)) * rad;
            double at = (0.2 + 2.0 * e) * s * (0.8 + 0.4 * Noise.hash(sd + 2));
            double len = (0.3 + 1.2 * (1.0 - k)) * s;
            // Line heads move forward along the axis, and each tail trails back by len, which
            // shrinks as k grows.
            double hx = x + dx * at + ox, hy = y + dy * at + oy, hz = z + dz * at + oz;
            // Drag lines are brightest at the head and fade to nothing at the tail.
            DashDraw.line(c, c.add, hx, hy, hz, hx - dx * len, hy - dy * len, hz - dz * len,
                    (whiff ? 0.04 : 0.06) * s, col, a, 0f);
        }

        // A white ring pushed forward along the path; the wake adds a coloured ring under it,
        // the whiff does not.
        Frame f = Frame.up(x + dx * (0.5 + 1.6 * e) * s, y + dy * (0.5 + 1.6 * e) * s,
                z + dz * (0.5 + 1.6 * e) * s, dx, dy, dz);
        Draw3D.band(c, c.add, f, (0.6 + 1.0 * e) * s, (whiff ? 0.08 : 0.12) * s, 0xFFFFFF, 0.6f * a);
        if (!whiff) {
            Draw3D.band(c, c.add, f, (0.5 + 0.9 * e) * s, 0.3 * s, glow, 0.35f * a);
        }
    }
}
