/*
 * Draws two animated 3D effects for one character as Effect3D subclasses. ExplosiveWave is placed
 * at a world point and a ground height with a fixed life of 26, so it stays where it was cast.
 * SaiyanRage is anchored to the caster, looks up the caster's Body every frame and skips drawing
 * when the body is missing. Both build their layers from Draw3D and Bits calls, and SaiyanRage
 * also uses RoshiFx.scale to dim its overlay alphas.
 */
package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;

/**
 * Efectos de Vegeta: onda explosiva que abre el suelo y aura de rabia saiyajin.
 */
public final class VegetaFx {

    private VegetaFx() { }

    /** Onda explosiva: impacto que abre el suelo y lanza una onda. */
    public static final class ExplosiveWave extends Effect3D {
        private final int caster, color;
        private final double[] at;
        /**
         * groundY is kept apart from at[1]: the dome, shockwave, cracks, debris, smoke and pillar
         * sit on groundY, while the flash uses the impact point's own height.
         */
        private final double groundY, radius;
        public ExplosiveWave(double s, int caster, double[] at, double groundY, double r, int color) {
            super(s, 26); this.caster = caster; this.at = at; this.groundY = groundY;
            this.radius = r; this.color = color;
        }
        @Override public void render(Ctx c, double age) {
            double x = at[0], y = at[1], z = at[2];
            // open eases from 0 to 1 as age reaches 7.
            double open = Draw3D.easeOut(age / 7.0);
            // The radius goes from 15% to 110% of radius as open reaches 1; for example, radius 4
            // runs from 0.6 to 4.4.
            double r = radius * (0.15 + 0.95 * open);
            // Alpha stays full until age 4 and then falls linearly to 0 at age 22; for example,
            // age 13 gives 0.5.
            float a = (float) Draw3D.clamp01(1 - (age - 4) / 18.0);
            // cúpula que se expande desde el suelo
            Frame f = Frame.at(x, groundY, z);
            // The angle range 0 to π/2 limits both domes to a hemisphere.
            Draw3D.dome(c, c.add, f, r, color, 0.06f * a, 0.9f * a, 0, Math.PI / 2);
            Draw3D.dome(c, c.add, f, r * 0.96, 0xFFFFFF, 0f, 0.35f * a, 0, Math.PI / 2);
            // destello inicial en el punto de impacto
            if (age < 9) {
                float ca = (float) (1 - age / 9.0);
                Draw3D.energyBall(c, c.alpha, x, y, z, 0.6 + age * 0.12, 0xFFFFFF,
                        Pal.light(color, 0.3f), Pal.vivid(color), ca, 1.0f, 3);
                Draw3D.flare(c, c.add, x, y, z, 3 + age * 0.5, color, ca);
                Draw3D.starburst(c, c.add, x, y, z, 3.5 + age * 0.6, 16, color, ca, 0.3, 11);
            }
            Bits.shockwave(c, x, groundY, z, r * 1.04, 0.8, color, 0.9f * a);
            Bits.cracks(c, x, groundY, z, radius * 0.9, 10, 7, color, 0.8f * a);
            Bits.debris(c, x, groundY, z, age, c.seg(16), 13, radius * 0.45, 0x7A6A55);
            // humo alrededor del borde de la onda
            int n = c.seg(14);
            for (int i = 0; i < n; i++) {
                // Fixed seeds (i*5 and i*7) give each puff a steady angle jitter of up to ±0.2 rad
                // and a steady radius.
                double ang = Math.PI * 2 * i / n + Noise.signed(i * 5) * 0.2;
                double rr = r * (0.95 + 0.1 * Noise.hash(i * 7));
                // Smoke alpha rises over the first 3 units and falls linearly toward the end of
                // the life, peaking below 0.45.
                float sa = (float) (0.45 * Draw3D.clamp01(1 - age / life) * Draw3D.clamp01(age / 3.0));
                Draw3D.soft(c, c.alpha, x + Math.cos(ang) * rr, groundY + 0.4 + age * 0.03,
                        z + Math.sin(ang) * rr, 0.5 + age * 0.05, 0x8C8173, sa, 0.6f, i);
            }
            // The pillar grows to height 5 with easeOut(age/4) while its alpha drops from 0.6 to 0
            // by age 10.
            if (age < 10)
                Bits.pillar(c, x, groundY, z, 5.0 * Draw3D.easeOut(age / 4.0), 1, color, (float)(0.6 * (1 - age / 10)));
        }
    }

    /** Aura de rabia saiyajin alrededor del conjurador. */
    public static final class SaiyanRage extends Effect3D {
        private final int caster, color;
        public SaiyanRage(double s, double life, int caster, int color) {
            super(s, life); this.caster = caster; this.color = color;
            this.anchor = caster;
        }
        @Override public void render(Ctx c, double age) {
            Body b = c.body(caster); if (b == null) return;
            float dim = Bits.selfDim(c, caster);
            float fade = Draw3D.fade(age, life, 3, 14) * cutFade(c);
            // intensidad plena al principio; a partir del tick 30 baja hasta el 55 %
            float strong = (float) (0.55 + 0.45 * Draw3D.clamp01(1 - (age - 30) / 30.0));
            float a = fade * strong;
            // irrupción del aura
            if (age < 14) {
                double k = age / 14.0;
                Bits.impact(c, b.x, b.cy(), b.z, 1.2, color, k, 3);
                Bits.shockwave(c, b.x, b.y, b.z, 0.5 + 4.5 * Draw3D.easeOut(k), 0.8, color, (float)(1 - k));
                Bits.cracks(c, b.x, b.y, b.z, 2.2, 8, caster, color, (float)(1 - k));
            }
            // llamaradas que se estrechan hacia la punta
            int n = c.seg(12);
            double h0 = b.height;
            for (int i = 0; i < n; i++) {
                long s = Noise.mixSeed(caster, i);
                // The flames are spaced evenly around the caster, with a per-flame angle jitter of
                // up to ±0.3 rad.
                double ang = Math.PI * 2 * i / n + Noise.signed(s) * 0.3;
                // Each flame's pulse phase loops roughly every 16.7 time units.
                double ph = (c.time * 0.06 + Noise.hash(s + 1)) % 1.0;
                // Flame height is 1.1 to 1.7 times body height from the hash, then pulsed between
                // 0.65 and 1.0 times.
                double height = h0 * (1.1 + 0.6 * Noise.hash(s + 2)) * (0.65 + 0.35 * Math.sin(Math.PI * ph));
                double baseR = b.width * 0.85 + 0.15;
                int pts = 9;
                double[][] line = new double[pts][]; double[] w = new double[pts];
                int[] cols = new int[pts]; float[] al = new float[pts];
                for (int k = 0; k < pts; k++) {
                    double t = (double) k / (pts - 1);
                    // sway is multiplied by t, so each flame's base stays put while its tip
                    // flickers.
                    double sway = Noise.flame(Math.cos(ang), t * 2.0, Math.sin(ang), c.time / 20.0 + i, 0.6, 1.4) * 0.18 * t;
                    // The radius tapers to 20% of baseR at the tip, before sway is added.
                    double rr = baseR * (1 - 0.8 * t) + sway;
                    line[k] = new double[]{ b.x + Math.cos(ang + sway) * rr,
                            b.y + 0.05 + t * height, b.z + Math.sin(ang + sway) * rr };
                    // Width narrows from 0.26 at the base to 0.026 at the tip.
                    w[k] = 0.26 * (1 - t * 0.9);
                    cols[k] = Pal.mix(Pal.light(color, 0.55f), Pal.vivid(color), (float) t);
                    // The sine argument is capped at π, so the alpha starts near sin(0.08π) at the
                    // base and reaches zero from t≈0.836 upward, which hides the top of each
                    // flame.
                    al[k] = (float) (a * dim * 0.75 * Math.sin(Math.PI * Math.min(1, t * 1.1 + 0.08)));
                }
                Draw3D.ribbon(c, c.add, line, w, cols, al);
                // capa de tono vivo superpuesta sobre la llama
                Draw3D.ribbon(c, c.alpha, line, w, new int[]{ Pal.vivid(color) }, RoshiFx.scale(al, 0.45f));
            }
            // núcleo del aura
            Draw3D.shell(c, c.add, b.x, b.cy(), b.z, b.height * 0.62, color, 0f, 0.12f * a * dim, 1);
            // una chispa eléctrica ocasional, con nueva semilla cada 3 ticks
            long spark = Noise.mixSeed(caster, (long) (c.time / 3));
            // Whether a spark is drawn for the current seed depends on its hash being above 0.45.
            if (Noise.hash(spark) > 0.45) {
                double ang = Noise.hash(spark + 1) * Math.PI * 2;
                double rr = b.width * 0.9;
                double[] p0 = { b.x + Math.cos(ang) * rr, b.y + b.height * (0.2 + 0.7 * Noise.hash(spark + 2)), b.z + Math.sin(ang) * rr };
                double[] p1 = { p0[0] + Noise.signed(spark + 3) * 0.6,
                        p0[1] + Noise.signed(spark + 4) * 0.7,
                        p0[2] + Noise.signed(spark + 5) * 0.6 };
                Draw3D.lightning(c, c.add, p0, p1, spark, 0.02, 0xFFF9C4, 0.9f * fade * dim, 1);
            }
            // fragmentos de roca ascendentes
            for (int i = 0; i < 6; i++) {
                // Seeding with caster*3L keeps the rock pattern from copying the flame seeds.
                long s = Noise.mixSeed(caster * 3L, i);
                double ang = Noise.hash(s) * Math.PI * 2 + c.time * 0.01;
                double rr = 0.9 + 0.8 * Noise.hash(s + 1);
                // Each rock climbs 1.6 units in a loop, and its rate varies with the hash.
                double up = (c.time * 0.02 * (0.5 + Noise.hash(s + 2)) + Noise.hash(s + 3)) % 1.0;
                Frame f = Frame.at(b.x + Math.cos(ang) * rr, b.y + up * 1.6, b.z + Math.sin(ang) * rr)
                        .rotY(c.time * 3 + i * 50).rotX(c.time * 2);
                double sz = 0.05 + 0.05 * Noise.hash(s + 4);
                // The rocks use fade alone, without strong or dim.
                Draw3D.box(c, c.solid, f, -sz, -sz, -sz, sz, sz, sz, 0x7A6A55, fade, 0);
            }
        }
    }
}
