/*
 * Holds a set of combat visual effects, each a final nested subclass of Effect3D that receives a
 * start value and a life from its constructor and draws itself in render(c, age) through Draw3D
 * and Bits. Most renders derive k = age / life, an alpha of 1 - k and a growth factor easeOut(k),
 * so parts expand while they fade. Noise values seeded from a stored seed or an entity id give the
 * same layout on every frame. A Ctx detail of 2 or more lowers the counts of streaks, sparks,
 * ghosts and shards. The pose arrays and flatDir are shared by several effects, and the effects
 * that set anchor read a Body through c.body(...) on each frame instead of overriding distSq.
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
 * Only static members and nested classes, so the private constructor keeps the holder from being
 * instantiated.
 */
public final class ComboFx {
    private ComboFx() {}

    /**
     * Eight-value poses passed unchanged to Bits.afterimage by Dash and RushGhost.
     */
    static final double[] PUNCH = {-8, 92, 0, -30, 10, -18, 16, 0};
    /**
     * Holds the same values as PUNCH with entries 1–2 exchanged for entries 3–4 and entry 5
     * exchanged for entry 6.
     */
    static final double[] PUNCH_L = {-8, -30, 10, 92, 0, 16, -18, 0};
    static final double[] KICK = {14, -20, 30, 40, 14, 96, -10, -6};
    static final double[] DASH = {-26, -55, 14, -55, 14, 34, -30, -10};
    static final double[] UPPER = {10, 170, 0, -25, 12, -12, 18, -18};

    /**
     * Turns a yaw in degrees into a unit horizontal vector (-sin, 0, cos); yaw 0 gives (0, 0, 1)
     * and yaw 90 gives (-1, 0, 0).
     */
    static double[] flatDir(float yaw) {
        double r = Math.toRadians(yaw);
        return new double[] {-Math.sin(r), 0, Math.cos(r)};
    }

    public static final class Impact extends Effect3D {
        private final double x, y, z;
        private final double[] dir;
        private final double size;
        private final int color;
        private final long seed;

        public Impact(double start, double x, double y, double z, float yaw, double size,
                      int color, long seed) {
            // A larger hit lasts longer: size 2 gives a life of 14. The raw size is used here,
            // before the 0.3 floor applied to the field.
            super(start, 8 + 3 * size);
            this.x = x;
            this.y = y;
            this.z = z;
            // Computed once, so the ring plane and the spark drift keep the yaw given at creation.
            this.dir = flatDir(yaw);
            this.size = Math.max(0.3, size);
            this.color = color;
            this.seed = seed;
        }

        @Override
        public double distSq(Ctx c) {
            return c.distSq(x, y, z);
        }

        @Override
        public void render(Ctx c, double age) {
            double k = age / life;
            float a = (float) (1 - k);
            // Once alpha falls to 0.01 or below, nothing is drawn at all.
            if (a <= 0.01f) return;
            double s = size;
            double grow = Draw3D.easeOut(k);

            // A white core flash plus a colored halo, both fading linearly to zero over the first
            // 2.5 age units.
            if (age < 2.5) {
                float f = (float) (1 - age / 2.5);
                Draw3D.flare(c, c.add, x, y, z, s * 1.4, 0xFFFFFF, f);
                Draw3D.flare(c, c.add, x, y, z, s * 2.4, color, f * 0.6f);
            }

            Draw3D.starburst(c, c.add, x, y, z, s * (0.9 + 1.6 * grow), 12, color, a,
                    seed * 0.41, seed);
            Draw3D.starburst(c, c.add, x, y, z, s * (0.5 + 0.9 * grow), 8, 0xFFFFFF, a * 0.9f,
                    seed * 0.13 + 0.3, seed + 7);

            // The rings are built around dir, so they sit across the direction the hit was facing.
            Frame ring = Frame.up(x, y, z, dir[0], dir[1], dir[2]);
            Draw3D.band(c, c.add, ring, s * (0.3 + 1.7 * grow), s * 0.28, color, a * 0.9f);
            // The second, thinner white ring only starts at age 1.5; k2 then runs from 0 to 1 over
            // the rest of the life, growing the ring and fading it together.
            double k2 = Draw3D.clamp01((age - 1.5) / (life - 1.5));
            if (k2 > 0) Draw3D.band(c, c.add, ring, s * (0.2 + 2.3 * Draw3D.easeOut(k2)),
                    s * 0.08, 0xFFFFFF, (float) (1 - k2) * 0.8f);
            // The two seed offsets, i + 30 here and i + 60 for sparks, keep the two loops drawing
            // from separate noise streams even at the high counts of 10 and 7.
            int lines = c.detail >= 2 ? 6 : 10;
            for (int i = 0; i < lines; i++) {
                long ls = Noise.mixSeed(seed, i + 30);
                double ang = Math.PI * 2 * i / lines + Noise.signed(ls) * 0.25;
                double r0 = s * (0.45 + 1.6 * grow) * (0.8 + 0.4 * Noise.hash(ls + 1));
                // Each line starts at a jittered radius r0 and extends outward. Its length shrinks
                // to 40 percent by the end of life because of the (1 - 0.6k) factor.
                double r1 = r0 + s * (0.5 + 0.6 * Noise.hash(ls + 2)) * (1 - k * 0.6);
                Draw3D.flatLine(c, c.add, ring, Math.cos(ang) * r0, Math.sin(ang) * r0,
                        Math.cos(ang) * r1, Math.sin(ang) * r1, s * 0.07, 0xFFFFFF, a);
            }

            // The soft shell is only drawn at the lower detail values.
            if (c.detail < 2) Draw3D.shell(c, c.add, x, y, z, s * (0.2 + 1.1 * grow),
                    Pal.light(color, 0.3f), 0f, a * 0.55f, 0f);

            int sparks = c.detail >= 2 ? 3 : 7;
            for (int i = 0; i < sparks; i++) {
                long ss = Noise.mixSeed(seed, i + 60);
                // Sparks move in a straight line at speed sp along dir plus jitter, with a slight
                // upward bias of 0.2. The 0.012·age² term pulls them down over time. Even-indexed
                // sparks are white and the others use the effect color.
                double sp = (0.18 + 0.2 * Noise.hash(ss)) * s;
                double ox = dir[0] + Noise.signed(ss + 1) * 0.8;
                double oy = 0.2 + Noise.signed(ss + 2) * 0.7;
                double oz = dir[2] + Noise.signed(ss + 3) * 0.8;
                double px = x + ox * sp * age;
                double py = y + oy * sp * age - 0.012 * age * age;
                double pz = z + oz * sp * age;
                Draw3D.flare(c, c.add, px, py, pz, 0.09 * s,
                        i % 2 == 0 ? 0xFFFFFF : color, a);
            }
        }
    }

    public static final class Dash extends Effect3D {
        private final int who;
        private final double[] from, to;
        private final float yaw;
        private final double height;
        private final int color;
        private final long seed;

        /**
         * The from and to arrays are stored as given, not copied, so the caller must not reuse
         * them for other positions while the effect lives.
         */
        public Dash(double start, int who, double[] fromFeet, double[] toFeet, float yaw, double height,
                    int color, long seed) {
            super(start, 12);
            this.who = who;
            this.from = fromFeet;
            this.to = toFeet;
            this.yaw = yaw;
            this.height = height;
            this.color = color;
            this.seed = seed;
        }

        @Override
        public double distSq(Ctx c) {
            // Distance is measured at the arrival point rather than the start.
            return c.distSq(to[0], to[1], to[2]);
        }

        @Override
        public void render(Ctx c, double age) {
            double len = Frame.len(to[0] - from[0], to[1] - from[1], to[2] - from[2]);
            // Dashes shorter than 0.6 or longer than 40 draw nothing for their whole life.
            if (len < 0.6 || len > 40) return;
            double[] d = Frame.norm(to[0] - from[0], to[1] - from[1], to[2] - from[2]);
            double k = age / life;
            float a = (float) (1 - k);
            boolean own = who == c.self && c.firstPerson;
            // in first person the own streaks stop short of the camera
            double reach = own ? 0.75 : 1.0;
            double tail = Draw3D.easeOut(k) * reach;

            for (int i = 0; i < 3; i++) {
                // Three streaks at 55, 90 and 25 percent of the height. The first is wide and
                // colored, and the other two are thin and white.
                double h = height * (i == 0 ? 0.55 : (i == 1 ? 0.9 : 0.25));
                double[] p0 = {from[0], from[1] + h, from[2]};
                // p1 is the fixed head of the streak. tailP slides from p0 toward it by
                // easeOut(k)·reach, so the streak shortens toward the destination as it fades.
                double[] p1 = Frame.lerp(p0, new double[] {to[0], to[1] + h, to[2]}, reach);
                double[] tailP = Frame.lerp(p0, p1, tail);
                double w = (i == 0 ? 0.9 : 0.22) * (1 - k * 0.7);
                Draw3D.trail(c, c.add, new double[][] {p1, Frame.lerp(tailP, p1, 0.5), tailP},
                        w, i == 0 ? color : 0xFFFFFF, a * (i == 0 ? 0.9f : 0.7f));

                // A thin white core is laid over the wide colored streak.
                if (i == 0) Draw3D.trail(c, c.add,
                        new double[][] {p1, Frame.lerp(tailP, p1, 0.5), tailP},
                        w * 0.3, 0xFFFFFF, a);
            }

            int ghosts = c.detail >= 2 ? 1 : 3;
            for (int i = 0; i < ghosts; i++) {
                // At the higher detail values there is a single ghost at the midpoint. Otherwise
                // three ghosts stand at 0.2, 0.45 and 0.7 of the path, and only the one at 0.7 is
                // skipped for the viewer's own dash.
                double t = ghosts == 1 ? 0.5 : 0.2 + 0.25 * i;
                if (own && t > 0.5) continue;
                // Later ghosts last longer and are stronger. Ghost 0 fades out by age 5 with peak
                // 0.35, ghost 1 by age 7 with peak 0.6, and ghost 2 by age 9 with peak 0.85.
                float ga = (float) Draw3D.clamp01(1 - age / (5 + 2 * i)) * (0.35f + 0.25f * i);
                if (ga <= 0.01f) continue;
                double[] p = Frame.lerp(from, to, t);
                Bits.afterimage(c, p[0], p[1], p[2], yaw, height, DASH, color, ga);
            }

            // The viewer's own dash in first person ends here, so the rings and the arrival burst
            // are only drawn for everyone else.
            if (own) return;
            for (int i = 0; i < 2; i++) {
                double t = 0.55 + 0.25 * i;
                double[] p = Frame.lerp(from, to, t);
                // Rings at 0.55 and 0.8 of the path are aligned with the travel direction d and
                // widen by 0.09 per age unit.
                Frame f = Frame.up(p[0], p[1] + height * 0.55, p[2], d[0], d[1], d[2]);
                Draw3D.band(c, c.add, f, 0.45 + age * 0.09 + 0.15 * i, 0.18, 0xFFFFFF, a * 0.5f);
            }

            // The arrival ring expands and fades over the first 6 age units, and the white flash
            // over the first 3.
            double in = Draw3D.clamp01(age / 6);
            Frame arrive = Frame.up(to[0], to[1] + height * 0.55, to[2], d[0], d[1], d[2]);
            Draw3D.band(c, c.add, arrive, 0.3 + 1.6 * Draw3D.easeOut(in), 0.3, color,
                    (float) (1 - in) * 0.8f);
            if (age < 3) Draw3D.flare(c, c.add, to[0], to[1] + height * 0.55, to[2],
                    1.2, 0xFFFFFF, (float) (1 - age / 3) * 0.8f);
        }
    }

    public static final class RushGhost extends Effect3D {
        private final double x, y, z;
        private final float yaw;
        private final double height;
        private final int color;
        private final double[] pose;
        private final double delay;

        public RushGhost(double start, double x, double y, double z, float yaw, double height,
                         int color, int variant, double delay) {
            // Adding delay to the life keeps the visible part a constant 12 age units long,
            // whatever the delay.
            super(start, 12 + delay);
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.height = height;
            this.color = color;
            // floorMod keeps negative variants in range: variant -1 maps to 3 and picks UPPER, and
            // 5 maps to 1 and picks KICK.
            this.pose = switch (Math.floorMod(variant, 4)) {
                case 1 -> KICK;
                case 2 -> PUNCH_L;
                case 3 -> UPPER;
                default -> PUNCH;
            };
            this.delay = delay;
        }

        @Override
        public double distSq(Ctx c) {
            return c.distSq(x, y, z);
        }

        @Override
        public void render(Ctx c, double age) {
            double t = age - delay;
            // Nothing shows until the delay has passed, and t then counts from zero.
            if (t < 0) return;
            double k = t / (life - delay);
            float a = (float) (1 - k) * 0.75f;
            // For the first 4 units the ghost blinks. In the second half of each half-unit pair,
            // such as t from 0.5 to 1 and from 1.5 to 2, alpha drops to 55 percent.
            if (t < 4 && ((int) (t * 2)) % 2 == 1) a *= 0.55f;
            Bits.afterimage(c, x, y, z, yaw, height, pose, color, a);
            double[] f = flatDir(yaw);
            // The glow sits 0.9 ahead along the facing and at 62 percent of the height.
            Draw3D.flare(c, c.add, x + f[0] * 0.9, y + height * 0.62, z + f[2] * 0.9,
                    0.5, color, a * 0.6f);
        }
    }

    public static final class Launch extends Effect3D {
        private final double x, y, z;
        private final float yaw;
        private final int color;
        private final long seed;

        public Launch(double start, double x, double y, double z, float yaw, int color, long seed) {
            super(start, 16);
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.color = color;
            this.seed = seed;
        }

        @Override
        public double distSq(Ctx c) {
            // The distance point is lifted one unit above the ground position.
            return c.distSq(x, y + 1, z);
        }

        @Override
        public void render(Ctx c, double age) {
            double k = age / life;
            float a = (float) (1 - k);
            double grow = Draw3D.easeOut(k);

            Bits.shockwave(c, x, y, z, 0.6 + 2.6 * grow, 0.45, color, a);

            Frame up = Frame.at(x, y, z);
            Draw3D.frustum(c, c.add, up, 0.2, 0.6 + 3.4 * grow, 0.9 + 0.5 * grow, 0.25,
                    c.seg(18), color, a * 0.55f, 1, false);
            // rising streaks around the launch point
            int n = c.detail >= 2 ? 5 : 10;
            for (int i = 0; i < n; i++) {
                long s = Noise.mixSeed(seed, i);
                double ang = Math.PI * 2 * i / n + Noise.signed(s) * 0.3;
                double rr = 0.7 + 0.5 * Noise.hash(s + 1);
                // The modulo wraps each streak's height, so streaks rise and restart within a
                // 2.5-unit band. At a speed of 0.3 and age 10 the offset is 3 % 2.5 = 0.5.
                double base = y + 0.3 + (age * (0.25 + 0.15 * Noise.hash(s + 2))) % 2.5;
                double[] p0 = {x + Math.cos(ang) * rr, base, z + Math.sin(ang) * rr};
                double[] p1 = {p0[0], base + 0.9 + 0.6 * Noise.hash(s + 3), p0[2]};
                Draw3D.ribbon(c, c.add, new double[][] {p0, p1}, 0.05, 0xFFFFFF, a * 0.8f);
            }
            // upward slash arc in front of the caster
            double[] f = flatDir(yaw);
            // The frame faces the caster's yaw and is then turned 90 degrees about its Z axis,
            // which stands the slash arc upright.
            Frame arc = Frame.facing(x, y + 0.9, z, f[0], 0, f[2]).rotZ(90);
            // The arc's end angle sweeps from -0.55π by up to 1.1π over the first 4 age units and
            // then holds.
            double sweep = Draw3D.clamp01(age / 4);
            Draw3D.slash(c, c.add, arc, 1.2, 0.6, -Math.PI * 0.55,
                    -Math.PI * 0.55 + Math.PI * 1.1 * Draw3D.easeOut(sweep), color, a);
            if (age < 3) Draw3D.flare(c, c.add, x, y + 1, z, 1.6, 0xFFFFFF,
                    (float) (1 - age / 3));

            Bits.smoke(c, x, y + 0.1, z, age, life, c.detail >= 2 ? 3 : 6,
                    seed, 1.4, 0xD8CDBE, 0.45f);
        }
    }

    public static final class Slam extends Effect3D {
        private final double x, gy, z;
        private final int color;
        private final boolean big;
        private final long seed;

        public Slam(double start, double x, double groundY, double z, int color, boolean big,
                    long seed) {
            // A big slam lasts 26 age units instead of 20 and also gets a larger radius, more
            // cracks and more debris below.
            super(start, big ? 26 : 20);
            this.x = x;
            this.gy = groundY;
            this.z = z;
            this.color = color;
            this.big = big;
            this.seed = seed;
        }

        @Override
        public double distSq(Ctx c) {
            return c.distSq(x, gy, z);
        }

        @Override
        public void render(Ctx c, double age) {
            // A negative age draws nothing.
            if (age < 0) return;
            double k = age / life;
            float a = (float) (1 - k);
            double r = big ? 5.0 : 3.5;
            double grow = Draw3D.easeOut(k);

            // A white column and flash mark the first 5 age units only.
            if (age < 5) {
                float f = (float) (1 - age / 5);
                Frame col = Frame.at(x, gy, z);
                Draw3D.frustum(c, c.add, col, 0.0, 5.0, 0.9, 0.3, c.seg(16), 0xFFFFFF,
                        f * 0.7f, 1, false);
                Draw3D.flare(c, c.add, x, gy + 0.4, z, 2.6, 0xFFFFFF, f);
            }

            Bits.shockwave(c, x, gy, z, 0.5 + r * grow, 0.6, color, a);
            // The inner white shockwave begins at age 3 and reaches 0.7 of the main radius.
            double k2 = Draw3D.clamp01((age - 3) / (life - 3));
            if (k2 > 0) Bits.shockwave(c, x, gy, z, 0.3 + r * 0.7 * Draw3D.easeOut(k2),
                    0.3, 0xFFFFFF, (float) (1 - k2) * 0.7f);

            Bits.cracks(c, x, gy, z, r * 0.6, big ? 10 : 7, seed, color, a);
            // Debris is skipped at the higher detail values. Smoke uses seed + 3 so its pattern
            // differs from the cracks and debris, which use the seed itself.
            if (c.detail < 2) Bits.debris(c, x, gy, z, age, big ? 12 : 8, seed, 1.3, 0x8A7A68);
            Bits.smoke(c, x, gy + 0.2, z, age, life, c.detail >= 2 ? 4 : 8,
                    seed + 3, r * 0.6, 0xCFC4B6, 0.5f);
        }
    }

    public static final class FinaleCharge extends Effect3D {
        private final int caster;
        private final double[] at;
        private final int color;

        public FinaleCharge(double start, double life, int caster, double[] hands, int color) {
            // Lifetime is the requested charge time, at least 4, plus 2. Because render divides by
            // life - 2, the orb reaches full growth when the charge time ends: a request of 10
            // gives a life of 12, and k hits 1 at age 10.
            super(start, Math.max(4, life) + 2);
            this.caster = caster;
            this.at = hands;
            this.color = color;
            // No distSq override here. The caster id goes into anchor, and render tracks the
            // caster's body.
            this.anchor = caster;
        }

        @Override
        public void render(Ctx c, double age) {
            double[] p = at;
            Body b = c.body(caster);
            // When the caster's body is present, the orb sits 0.45 to its right, 0.1 behind it and
            // at 52 percent of its height. Otherwise it stays at the hand position given at
            // construction.
            if (b != null) {
                double[] r = b.right();
                double[] f = b.forward();
                p = new double[] {b.x + r[0] * 0.45 - f[0] * 0.1, b.y + b.height * 0.52,
                        b.z + r[2] * 0.45 - f[2] * 0.1};
            }
            float dim = Bits.selfDim(c, caster);

            double k = Draw3D.clamp01(age / (life - 2));
            double rad = 0.12 + 0.38 * Draw3D.easeOut(k);
            float fade = cutFade(c);
            Draw3D.kiOrb(c, p[0], p[1], p[2], rad, color, fade * dim, 1f, caster);

            int n = c.detail >= 2 ? 4 : 8;
            for (int i = 0; i < n; i++) {
                // Seeding from the caster id gives every charge by the same caster the same streak
                // directions.
                long s = Noise.mixSeed(caster, i);
                // ph loops from 0 to 1 at 0.12 per age unit. The streak's distance 2.2·(1 - ph)
                // falls toward the orb, and its alpha sin(π·ph) is zero at both ends of each loop,
                // so the wrap back to full distance is hidden.
                double ph = (age * 0.12 + Noise.hash(s)) % 1.0;
                double th = Noise.hash(s + 1) * Math.PI * 2;
                double el = Noise.signed(s + 2) * 1.1;
                double dist = 2.2 * (1 - ph);
                double[] q = {p[0] + Math.cos(th) * Math.cos(el) * dist,
                        p[1] + Math.sin(el) * dist,
                        p[2] + Math.sin(th) * Math.cos(el) * dist};
                double[] q2 = Frame.lerp(q, p, 0.25);
                Draw3D.trail(c, c.add, new double[][] {q2, q}, 0.06, Pal.light(color, 0.4f),
                        (float) Math.sin(Math.PI * ph) * fade * dim);
            }

            // The ring is tilted 70 degrees and spun at 9 degrees per age unit about Y.
            Frame ring = Frame.up(p[0], p[1], p[2], 0, 1, 0).rotX(70).rotY(age * 9);
            Draw3D.band(c, c.add, ring, rad * 2.4, 0.05, 0xFFFFFF, 0.6f * fade * dim);
        }
    }

    public static final class FinaleBlast extends Effect3D {
        private final int caster;
        private final double[] at;
        private final float yaw;
        private final double power;
        private final int color;

        public FinaleBlast(double start, int caster, double[] at, float yaw, double power, int color) {
            super(start, 18);
            this.caster = caster;
            this.at = at;
            this.yaw = yaw;
            // Power below 0.5 is raised to 0.5. Values under 1 never draw the beam below.
            this.power = Math.max(0.5, power);
            this.color = color;
        }

        @Override
        public double distSq(Ctx c) {
            return c.distSq(at[0], at[1], at[2]);
        }

        @Override
        public void render(Ctx c, double age) {
            double k = age / life;
            float a = (float) (1 - k);
            double s = power;
            Body b = c.body(caster);

            // The beam from the caster's palms needs a present body, age below 7 and power of at
            // least 1. Its width shrinks by age/9 while its alpha goes by age/7, so at age 7 the
            // width is still 2/9 of the start.
            if (b != null && age < 7 && s >= 1) {
                double[] from = b.palms(0.6);
                float ba = (float) (1 - age / 7) * Bits.selfDim(c, caster);
                Bits.beam(c, from, at, 0.35 * s * (1 - age / 9), color, ba, caster);
            }
            double grow = Draw3D.easeOut(k);

            // The offset seed caster + 5 keeps this orb's pattern apart from an orb seeded with
            // the caster id itself, such as FinaleCharge's.
            Draw3D.kiOrb(c, at[0], at[1], at[2], 0.4 * s * (1 + 1.6 * grow), color, a,
                    1f, caster + 5L);

            double[] f = flatDir(yaw);
            Frame ring = Frame.up(at[0], at[1], at[2], f[0], 0, f[2]);
            Draw3D.band(c, c.add, ring, 0.6 + 3.0 * s * grow, 0.5, color, a);
            Draw3D.band(c, c.add, ring, 0.4 + 2.0 * s * grow, 0.15, 0xFFFFFF, a);
            Draw3D.starburst(c, c.add, at[0], at[1], at[2], s * (1.6 + 2.5 * grow), 14,
                    color, a, 0.2, caster);
            if (age < 3) Draw3D.flare(c, c.add, at[0], at[1], at[2], 3.0 * s, 0xFFFFFF,
                    (float) (1 - age / 3));
        }
    }

    public static final class PromptRing extends Effect3D {
        private final int target;
        private final double window;
        private final int color;

        public PromptRing(double start, int target, double window, int color) {
            // The window is floored at 4 both here and in the field, and the life outlasts the
            // window by one unit.
            super(start, Math.max(4, window) + 1);
            this.target = target;
            this.window = Math.max(4, window);
            this.color = color;
            this.anchor = target;
            this.fadeOut = 3;
        }

        @Override
        public void render(Ctx c, double age) {
            Body t = c.body(target);
            if (t == null) return;
            float fade = cutFade(c);
            double k = Draw3D.clamp01(age / window);
            double cx = t.x, cy = t.cy(), cz = t.z;
            // The base radius scales with the target's size: a body of width 0.6 and height 1.8
            // gives 0.55 + 0.36 + 0.45 = 1.36.
            double base = 0.55 + t.width * 0.6 + t.height * 0.25;

            // the ring shrinks toward the target as the window runs out
            double r = base * (2.1 - 1.2 * k);
            // During the last third of the window, the color blends linearly toward 0xFF4040. At k
            // = 0.83 the blend fraction is 0.5.
            int col = k > 0.66 ? Pal.mix(color, 0xFF4040, (float) ((k - 0.66) / 0.34)) : color;
            // The pulse swings alpha between 0.5 and 1.0 with c.time.
            float pulse = 0.75f + 0.25f * (float) Math.sin(c.time * 1.4);
            float a = fade * pulse;

            // The ring's up axis points at the camera, so the ring is always seen face-on.
            double[] toCam = Frame.norm(c.cx - cx, c.cy - cy, c.cz - cz);
            Frame face = Frame.up(cx, cy, cz, toCam[0], toCam[1], toCam[2]);
            Draw3D.band(c, c.add, face, r, 0.09, col, a);
            Draw3D.band(c, c.add, face, r * 1.03, 0.03, 0xFFFFFF, a * 0.8f);
            Draw3D.ring(c, c.add, face, base * 0.86, base * 0.9, 0xFFFFFF, a * 0.35f, a * 0.35f);

            // four inward-pointing arrowheads spinning around the ring
            double spin = c.time * 0.08;
            for (int i = 0; i < 4; i++) {
                double ang = spin + Math.PI * 0.5 * i;
                double ca = Math.cos(ang), sa = Math.sin(ang);
                double tip = r - 0.05, back = r + 0.35, wing = 0.22;

                // (px, pz) is the tangent at the arrowhead's angle. The two strokes start behind
                // the ring at r + 0.35, spread ±0.22 along that tangent, and meet at the tip just
                // inside the ring.
                double px = -sa, pz = ca;
                Draw3D.flatLine(c, c.add, face, ca * back + px * wing, sa * back + pz * wing,
                        ca * tip, sa * tip, 0.07, col, a);
                Draw3D.flatLine(c, c.add, face, ca * back - px * wing, sa * back - pz * wing,
                        ca * tip, sa * tip, 0.07, col, a);
            }

            // A flat ring just above the feet shrinks from 1.2 to 0.9 of base over the window.
            Frame ground = Frame.at(cx, t.y + 0.05, cz);
            Draw3D.band(c, c.add, ground, base * (1.2 - 0.3 * k), 0.12, col, a * 0.7f);
        }
    }

    public static final class LinkChain extends Effect3D {
        private final int target;
        private final double[] at;
        private final int color;
        private final double power;

        public LinkChain(double start, int target, double[] at, int color, double power) {
            super(start, 24);
            this.target = target;
            this.at = at;
            this.color = color;
            this.power = power;
        }

        @Override
        public double distSq(Ctx c) {
            return c.distSq(at[0], at[1], at[2]);
        }

        @Override
        public void render(Ctx c, double age) {
            Body t = c.body(target);
            // Without a body, the chain falls back to the stored point, with the feet 0.9 below it
            // and a width of 0.6.
            double cx = t != null ? t.x : at[0];
            double cy = t != null ? t.cy() : at[1];
            double cz = t != null ? t.z : at[2];
            double feet = t != null ? t.y : at[1] - 0.9;
            double w = t != null ? t.width : 0.6;
            float a = Draw3D.fade(age, life, 2, 8);

            double close = Draw3D.easeBack(age / 7);
            // The ring radius is 1.8 times its base when close is 0 and equals the base when close
            // is 1, so the chains tighten around the target over about 7 age units.
            double R = (0.55 + w * 0.6) * (1.8 - 0.8 * close);

            int links = c.detail >= 2 ? 8 : 12;
            double size = 0.13 + 0.05 * w;
            for (int ringI = 0; ringI < 3; ringI++) {
                // The three rings sit 0.5 apart around the center. They are tilted by -14, 0 and
                // 14 degrees, since tilt is scaled by 0.4. The outer two spin at +7 and the middle
                // one at -9 per age unit, with 40-degree phase offsets.
                double tilt = -35 + 35 * ringI;
                Frame base = Frame.at(cx, cy + (ringI - 1) * 0.5, cz)
                        .rotY(age * (ringI % 2 == 0 ? 7 : -9) + ringI * 40)
                        .rotX(tilt * 0.4);
                Draw3D.band(c, c.add, base, R, 0.12, color, a * 0.45f);
                for (int i = 0; i < links; i++) {
                    double ang = Math.PI * 2 * i / links;
                    double[] p = base.point(Math.cos(ang) * R, 0, Math.sin(ang) * R);
                    // Each link faces along the ring's tangent. Odd links get an extra 90-degree
                    // turn, so neighbours alternate orientation like chain links.
                    Frame lf = Frame.facing(p[0], p[1], p[2], -Math.sin(ang), 0, Math.cos(ang))
                            .rotX(90);
                    if (i % 2 == 1) lf = lf.rotY(90);
                    Draw3D.arc(c, c.add, lf, size * 0.55, size, 0, Math.PI * 2,
                            color, a, a * 0.7f, 12);
                    Draw3D.arc(c, c.add, lf, size * 0.7, size * 0.82, 0, Math.PI * 2,
                            0xFFFFFF, a * 0.9f, a * 0.9f, 12);
                }
            }

            Frame sig = Frame.at(cx, feet + 0.05, cz);
            Draw3D.sigil(c, c.add, sig, 1.0 + w, 6, color, a * 0.8f, age * 0.06);

            // A power of 2 or more adds a rising pillar and a large white flash. Lower power only
            // gets a small colored flash for the first 3 units.
            if (power >= 2) {
                Bits.pillar(c, cx, feet, cz, 4.5 * Draw3D.easeOut(age / 6), 0.9, color, a * 0.6f);
                if (age < 4) Draw3D.flare(c, c.add, cx, cy, cz, 3.0, 0xFFFFFF,
                        (float) (1 - age / 4));
            } else if (age < 3) {
                Draw3D.flare(c, c.add, cx, cy, cz, 1.6, color, (float) (1 - age / 3));
            }
        }
    }

    public static final class Break extends Effect3D {
        private final int who;
        private final double[] at;
        private final int color;
        private final long seed;

        public Break(double start, int who, double[] at, int color, long seed) {
            super(start, 18);
            this.who = who;
            this.at = at;
            this.color = color;
            this.seed = seed;
        }

        @Override
        public double distSq(Ctx c) {
            return c.distSq(at[0], at[1], at[2]);
        }

        @Override
        public void render(Ctx c, double age) {
            double k = age / life;
            float a = (float) (1 - k);
            double grow = Draw3D.easeOut(k);
            float dim = Bits.selfDim(c, who);

            if (age < 3) Draw3D.flare(c, c.add, at[0], at[1], at[2], 3.0, 0xFFFFFF,
                    (float) (1 - age / 3) * dim);

            Draw3D.shell(c, c.add, at[0], at[1], at[2], 0.5 + 3.2 * grow, color,
                    0f, a * 0.8f * dim, 0.3f);

            // The shockwave sits 0.9 below the burst point.
            Bits.shockwave(c, at[0], at[1] - 0.9, at[2], 0.5 + 4.0 * grow, 0.5, color, a);

            // tumbling shards flung outward
            int n = c.detail >= 2 ? 6 : 14;
            // Shards fly out on seeded directions at 0.22 to 0.4 units per age unit, drop by
            // 0.01·age², and tumble by age-driven rotations. They are drawn with c.alpha instead
            // of the additive c.add used elsewhere.
            for (int i = 0; i < n; i++) {
                long s = Noise.mixSeed(seed, i);
                double th = Noise.hash(s) * Math.PI * 2;
                double el = Noise.signed(s + 1) * 0.9;
                double sp = 0.22 + 0.18 * Noise.hash(s + 2);
                double dist = sp * age;
                double px = at[0] + Math.cos(th) * Math.cos(el) * dist;
                double py = at[1] + Math.sin(el) * dist - 0.01 * age * age;
                double pz = at[2] + Math.sin(th) * Math.cos(el) * dist;
                double size = 0.08 + 0.1 * Noise.hash(s + 3);
                Frame f = Frame.at(px, py, pz).rotY(age * 30 + i * 40).rotX(age * 25);
                Draw3D.box(c, c.alpha, f, -size, -size * 0.15, -size * 0.6, size,
                        size * 0.15, size * 0.6, Pal.light(color, 0.5f), a * 0.7f, 1);
            }
        }
    }

    public static final class Momentum extends Effect3D {
        private final int who;
        private final int color;

        public Momentum(double start, int who, int color) {
            super(start, 20);
            this.who = who;
            this.color = color;
            // Anchored to the entity, and nothing is drawn while its body is absent.
            this.anchor = who;
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(who);
            if (b == null) return;
            float dim = Bits.selfDim(c, who);
            float a = Draw3D.fade(age, life, 3, 8) * dim;
            int n = 24;
            // Two helices offset by π wind twice around the body (4π over 24 points) and turn at
            // 0.35 radians per age unit.
            for (int h = 0; h < 2; h++) {
                double[][] pts = new double[n][];
                for (int i = 0; i < n; i++) {
                    double k = (double) i / (n - 1);
                    double ang = k * Math.PI * 4 + age * 0.35 + h * Math.PI;
                    double r = b.width * 0.9 + 0.25;
                    // The helix top climbs from the feet to 1.1 times the body height over the
                    // first 10 age units and then stays there.
                    double y = b.y + Math.min(1.0, age / 10) * b.height * 1.1 * k;
                    pts[i] = new double[] {b.x + Math.cos(ang) * r, y,
                            b.z + Math.sin(ang) * r};
                }
                Draw3D.ribbon(c, c.add, pts, 0.08, color, a * 0.7f);
            }
            Bits.motes(c, b.x, b.y, b.z, b.width + 0.3, 8, c.time, Pal.light(color, 0.4f),
                    a, b.height * 1.2, who);
        }
    }
}
