/*
 * Draws five animated 3D effects for one character's abilities, each a nested Effect3D subclass
 * built from a start value, a life and entity ids. Every render call resolves bodies through Ctx
 * by id, derives an alpha from age and life, and issues Draw3D and Bits calls on the additive,
 * alpha or solid layer of c. Telekinesis, Bind and Regen set anchor to an entity id, while Throw
 * and Shot have fixed lives of 22 and 14. Throw and Shot also keep mutable per-instance state that
 * is filled during rendering: a position history and a captured start point.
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
 * Efectos de Shin: telekinesis, estela de lanzamiento, ligaduras,
 * regeneración y disparo de energía.
 */
public final class ShinFx {

    /**
     * The private constructor means ShinFx only groups the nested effect classes.
     */
    private ShinFx() { }

    /** Telekinesis: envuelve al objetivo en un escudo de presión con arcos orbitando. */
    public static final class Telekinesis extends Effect3D {
        /**
         * caster and target are entity ids, resolved to a Body through c.body on every frame.
         */
        private final int caster, target, color;
        public Telekinesis(double s, double l, int caster, int target, int color) {
            super(s, l); this.caster = caster; this.target = target; this.color = color;
            this.anchor = target;
        }
        @Override public void render(Ctx c, double age) {
            Body t = c.body(target); if (t == null) return;
            // The shield's alpha is the fade curve times cutFade, and every layer below is scaled
            // by it.
            float a = Draw3D.fade(age, life, 5, 6) * cutFade(c);
            // grow follows easeBack of age/6, so the shield scales up over roughly the first 6 age
            // units.
            double grow = Draw3D.easeBack(age / 6.0);
            // The radius has a floor of 0.7 for short bodies; for example, height 2 gives 1.36
            // before grow.
            double r = Math.max(0.7, t.height * 0.68) * grow;
            double cy = t.cy();
            // dos casquetes de presión superpuestos
            Draw3D.shell(c, c.add, t.x, cy, t.z, r, color, 0.07f * a, 0.75f * a, 0.6f);
            // The second shell sits at 98% of the radius in the vivid tone on the alpha layer.
            Draw3D.shell(c, c.alpha, t.x, cy, t.z, r * 0.98, Pal.vivid(color), 0.05f * a, 0.30f * a, 0.0f);
            // tres arcos de control orbitando
            for (int i = 0; i < 3; i++) {
                // A fresh frame on each pass keeps rotations from building up across the three
                // arcs.
                Frame f = Frame.at(t.x, cy, t.z);
                // Arc 0 keeps its base plane and arcs 1 and 2 are tipped 90 degrees about X and Z,
                // so the three start on perpendicular planes.
                if (i == 1) f.rotX(90); if (i == 2) f.rotZ(90);
                // Spin rates are 2.5, 3.5 and 4.5 times c.time, with a 40-degree phase step and a
                // ±20-degree wobble.
                f.rotY(c.time * (2.5 + i) + i * 40).rotX(Math.sin(c.time * 0.05 + i) * 20);
                // The radii are 1.05, 1.11 and 1.17 times r, so the arcs stay apart.
                Draw3D.torus(c, c.add, f, r * (1.05 + i * 0.06), 0.025, Pal.light(color, 0.4f), 0.9f * a, 2);
            }
            Bits.motes(c, t.x, cy, t.z, r * 0.9, 6, c.time * 2, Pal.light(color, 0.5f), 0.7f * a, 0, target);
            // el hilo telequinético desde la mano del conjurador
            Body b = c.body(caster);
            if (b != null) {
                // The hand point is read as x, y, z at indices 0 to 2.
                double[] h = b.hand(true, 0.6);
                int pts = 20; double[][] line = new double[pts][];
                double[] to = new double[]{ t.x, cy, t.z };
                // ondulación lateral del hilo, nula en ambos extremos
                double[] d = Frame.sub(to, h);
                // side is perpendicular to the hand-to-target direction and to world up; the
                // sideways wave is pushed along it.
                double[] side = Frame.cross(Frame.norm(d[0], d[1], d[2]), new double[]{0, 1, 0});
                for (int i = 0; i < pts; i++) {
                    // k runs from exactly 0 to exactly 1 across the 20 points.
                    double k = (double) i / (pts - 1);
                    double[] p = Frame.lerp(h, to, k);
                    // sin(4πk) puts two waves along the thread, travelling with c.time, and the
                    // sin(πk) envelope makes w zero at k=0 and k=1, so the ends sit on the hand
                    // and the target.
                    double w = Math.sin(k * Math.PI * 4 - c.time * 0.7) * 0.18 * Math.sin(Math.PI * k);
                    // The vertical offset is 0.6 of w, and side's y component is not used.
                    line[i] = new double[]{ p[0] + side[0] * w, p[1] + w * 0.6, p[2] + side[2] * w };
                }
                // A wide colored ribbon comes first, then a thin white core along the same points.
                Draw3D.ribbon(c, c.add, line, 0.10, color, 0.6f * a);
                Draw3D.ribbon(c, c.add, line, 0.03, 0xFFFFFF, 0.7f * a);
                Draw3D.flare(c, c.add, h[0], h[1], h[2], 0.5, color, 0.8f * a);
            }
        }
    }

    /** Estela del objetivo lanzado por la telekinesis. */
    public static final class Throw extends Effect3D {
        private final int target, color;
        /**
         * The position history holds up to 10 samples, newest at index 0.
         */
        private final double[][] trail = new double[10][];
        private int count = 0;
        /**
         * lastAge starts at -1 and count at 0, so the first render with a body always records a
         * sample.
         */
        private double lastAge = -1;
        public Throw(double s, int target, int color) {
            super(s, 22); this.target = target; this.color = color;
        }
        @Override public void render(Ctx c, double age) {
            Body t = c.body(target);
            // The fade is linear over the 22-unit life; for example, age 11 gives 0.5.
            float a = (float) (1 - age / life);
            if (t != null) {
                // A sample is taken at most once per age unit, however often render is called.
                if (age - lastAge >= 1.0 || count == 0) {
                    // Every entry shifts one slot toward the end, which drops the oldest sample at
                    // index 9.
                    System.arraycopy(trail, 0, trail, 1, trail.length - 1);
                    trail[0] = new double[]{ t.x, t.cy(), t.z };
                    // count saturates at 10.
                    count = Math.min(trail.length, count + 1); lastAge = age;
                }
                // A trail needs at least two points.
                if (count > 1) {
                    double[][] pts = new double[count][];
                    // Copying only the first count entries keeps the null slots out of the trail.
                    System.arraycopy(trail, 0, pts, 0, count);
                    Draw3D.trail(c, c.add, pts, t.height * 0.8, color, 0.7f * a);
                }
            }
            // onda en el punto más antiguo de la estela: un casquete de energía hacia afuera
            if (age < 8 && trail[count > 0 ? count - 1 : 0] != null) {
                // Over the first 8 age units the shell grows from radius 1.2 to 2.7 while its
                // alpha falls from 0.8 to 0.
                double[] p = trail[count - 1]; double k = age / 8.0;
                Draw3D.shell(c, c.add, p[0], p[1], p[2], 1.2 + k * 1.5, color, 0f, (float)(1 - k) * 0.8f, 0.3f);
            }
        }
    }

    /** Ligaduras de energía que inmovilizan al objetivo. */
    public static final class Bind extends Effect3D {
        private final int target, color;
        public Bind(double s, double l, int target, int color) {
            super(s, l); this.target = target; this.color = color;
            // fadeOut is set to 8, which matches the fade-out argument passed to Draw3D.fade
            // below.
            this.anchor = target; this.fadeOut = 8;
        }
        @Override public void render(Ctx c, double age) {
            Body t = c.body(target); if (t == null) return;
            float a = Draw3D.fade(age, life, 2, 8) * cutFade(c);
            // ceñidas al tamaño, de arriba abajo
            double snug = Math.max(0.35, t.width * 0.72);
            int gold = 0xFFD54A;
            // The bands sit at 72%, 50% and 25% of the target's height and close from the top
            // down.
            double[] heights = { 0.72, 0.5, 0.25 };
            for (int i = 0; i < 3; i++) {
                // Each band starts 2 age units after the previous one, at ages 0, 2 and 4.
                double k = Draw3D.easeBack((age - i * 2) / 8.0);
                // A band that has not started yet draws nothing.
                if (age - i * 2 < 0) continue;
                // r shrinks from 2.2 at k=0 toward snug at k=1; for example, snug 0.432 and k=0.5
                // give 1.316.
                double r = snug + (2.2 - snug) * (1 - k); // se cierra hasta ceñir
                double y = t.y + t.height * heights[i];
                Frame f = Frame.at(t.x, y, t.z)
                        .rotY(c.time * (i % 2 == 0 ? 1.5 : -1.5))
                        .rotX(Math.sin(c.time * 0.07 + i) * 6);
                Draw3D.torus(c, c.solid, f, r, 0.06, Pal.mix(gold, color, 0.4f), a, 0);
                Draw3D.torus(c, c.add, f, r, 0.14, Pal.light(gold, 0.3f), 0.5f * a, 1);
                // Six studs sit 60 degrees apart on each band.
                for (int m = 0; m < 6; m++) {
                    double ang = m * Math.PI / 3;
                    Frame g = f.copy().move(Math.cos(ang) * r, 0, Math.sin(ang) * r);
                    Draw3D.box(c, c.solid, g, -0.05, -0.09, -0.05, 0.05, 0.09, 0.05, 0xFFF8E1, a, 0);
                }
                // The flare shows while the band is still closing, and only during its first 8 age
                // units.
                if (k < 1 && age - i * 2 < 8)
                    Draw3D.flare(c, c.add, t.x, y, t.z, r * 0.8, gold, (float)(1 - k) * a);
            }
            // columna de contención alrededor del objetivo
            Bits.pillar(c, t.x, t.y, t.z, t.height * 1.4, Math.max(0.6, t.width), color, 0.18f * a);
        }
    }

    /** Regeneración: cintas ascendentes, aureola y hexágonos alrededor del conjurador. */
    public static final class Regen extends Effect3D {
        private final int caster, color;
        public Regen(double s, double l, int caster, int color) {
            super(s, l); this.caster = caster; this.color = color;
            this.anchor = caster;
        }
        @Override public void render(Ctx c, double age) {
            Body b = c.body(caster); if (b == null) return;
            float a = Draw3D.fade(age, life, 5, 15) * cutFade(c) * Bits.selfDim(c, caster);
            // cintas de energía subiendo y envolviendo
            for (int h = 0; h < 2; h++) {
                int pts = 28; double[][] line = new double[pts][];
                double[] w = new double[pts]; int[] cols = new int[pts]; float[] al = new float[pts];
                for (int i = 0; i < pts; i++) {
                    double k = (double) i / (pts - 1);
                    // Each ribbon makes two full turns (4π) from bottom to top and rotates with
                    // c.time.
                    double ang = k * Math.PI * 4 + c.time * 0.25 + h * Math.PI;
                    double r = b.width * 0.85 + 0.15;
                    // The ribbons rise to 1.1 times the caster's height.
                    line[i] = new double[]{ b.x + Math.cos(ang) * r, b.y + k * b.height * 1.1, b.z + Math.sin(ang) * r };
                    // The color blends from white at the bottom to the effect color at the top.
                    w[i] = 0.16; cols[i] = Pal.mix(0xFFFFFF, color, (float) k);
                    // sin(πk) brings the alpha to zero at both ends of each ribbon.
                    al[i] = (float)(a * 0.8 * Math.sin(Math.PI * k));
                }
                Draw3D.ribbon(c, c.add, line, w, cols, al);
            }
            // aureola sobre la cabeza
            Frame halo = Frame.at(b.x, b.top() + 0.35 + 0.05 * Math.sin(c.time * 0.15), b.z).rotY(c.time * 2);
            Draw3D.torus(c, c.solid, halo, 0.32, 0.035, 0xFFE082, a, 0);
            Draw3D.torus(c, c.add, halo, 0.32, 0.09, 0xFFF8E1, 0.5f * a, 1);
            // hexágonos que ascienden alrededor
            for (int i = 0; i < 6; i++) {
                // Seeding from caster and index keeps each hexagon's path the same from frame to
                // frame and different between casters.
                long s = Noise.mixSeed(caster, i);
                // The phase loops from 0 to 1 every 40 age units, and the hash offsets each
                // hexagon's start.
                double ph = (age * 0.025 + Noise.hash(s)) % 1.0;
                double ang = Noise.hash(s + 1) * Math.PI * 2;
                double rr = 0.7 + 0.6 * Noise.hash(s + 2);
                Frame f = Frame.at(b.x + Math.cos(ang) * rr, b.y + ph * 2.2, b.z + Math.sin(ang) * rr).rotY(c.time * 2 + i * 30);
                // sin(π·ph) fades each hexagon in as it rises and out before it wraps back to the
                // bottom.
                float ha = (float) (a * Math.sin(Math.PI * ph));
                Draw3D.prism(c, c.alpha, f, Draw3D.polygon(6, 0.18, 0), -0.01, 0.01, Pal.light(color, 0.3f), 0.35f * ha, 3);
                Draw3D.ring(c, c.add, f, 0.15, 0.2, color, 0.8f * ha, 0.8f * ha);
            }
            Draw3D.shell(c, c.add, b.x, b.cy(), b.z, b.height * 0.6, color, 0f, 0.15f * a, 1);
            // sello en el suelo
            Frame ground = Frame.at(b.x, b.y + 0.04, b.z);
            Draw3D.sigil(c, c.add, ground, 1.3, 6, color, 0.45f * a, c.time * 0.02);
        }
    }

    /** Rayo desde la mano del conjurador hasta un punto fijo. */
    public static final class Shot extends Effect3D {
        private final int caster, color;
        private final double[] end;
        /**
         * from is captured on the first render, so the beam's start stays put even if the caster
         * moves.
         */
        private double[] from;
        public Shot(double s, int caster, double[] end, int color) {
            super(s, 14); this.caster = caster; this.end = end; this.color = color;
        }
        @Override public void render(Ctx c, double age) {
            Body b = c.body(caster);
            // With no caster body, from falls back to end, which gives a zero-length beam.
            if (from == null) from = b != null ? b.hand(true, 0.7) : end;
            double k = age / life;
            // The alpha eases out quadratically; for example, k=0.5 gives 0.75.
            float a = (float) (1 - k * k);
            double thick = 0.12 * (1 - Draw3D.easeIn(k));
            // The tip moves from from toward end, and the easeOut argument reaches 1 at age 1.5.
            double[] to = Frame.lerp(from, end, Draw3D.easeOut(age / 1.5));
            Bits.beam(c, from, to, thick, color, a, caster);
            // The sigil frame faces along the shot direction and is rotated 90 degrees about X.
            Frame f = Frame.facing(from[0], from[1], from[2], end[0] - from[0], end[1] - from[1], end[2] - from[2]).rotX(90);
            Draw3D.sigil(c, c.add, f, 0.55 * Draw3D.easeBack(age / 4.0), 6, color, 0.9f * a, c.time * 0.2);
            // The impact's progress is age/10, clamped to the range 0 to 1.
            Bits.impact(c, end[0], end[1], end[2], 0.7, color, Draw3D.clamp01(age / 10), 21);
        }
    }
}
