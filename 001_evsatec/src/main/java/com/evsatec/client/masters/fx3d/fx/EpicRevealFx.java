package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;
import com.evsatec.client.masters.fx3d.Sink;

/**
 * Effects for the "epic" reveal. Every effect is a pure function of {@code age} in game ticks.
 *
 * <p>Contents: {@link SkyRift} (a lightning rift opening overhead), {@link Beam} (a falling
 * light beam that strikes the ground), {@link Floaters} (ground chunks rising and bursting
 * apart), {@link Ascension} (motes rising around a body, then descending lavender sparks),
 * {@link Heartbeat} (pulses from a body's chest), {@link Converge} (wisps spiralling into a
 * body), {@link Halos} (rings rising through a body) and {@link EyeGlint} (a brief star at the
 * eye).
 *
 * <p>Coordinates are fixed world points by default; effects given an entity follow its
 * {@link Body} when one exists.
 */
public final class EpicRevealFx {
    /** Height of the rift over its ground point. */
    public static final double RIFT_HEIGHT = 26;

    private EpicRevealFx() { }

    /**
     * Lightning rift opening overhead at (x,z), rotated by {@code angleRad} around the vertical
     * axis: a jagged spine that splits into two rims, a bright slit between them, a swirl of
     * wisps and halo rings around it, branching bolts off the rims and occasional strikes
     * dropping from them.
     */
    public static final class SkyRift extends Effect3D {
        private final double x, y, z, angle, length;
        private final int color, color2;
        private final double openAt, openEnd;
        private final long seed;
        /** Spine points in plane coords: s along the rift (−length/2..length/2), z wander. */
        private final double[][] spine;

        public SkyRift(final double start, final double x, final double y, final double z,
                final double angleRad, final int color, final int color2,
                final double openAt, final double openEnd, final double life, final long seed) {
            super(start, life);
            this.x = x;
            // The stored y is already lifted by RIFT_HEIGHT, so every point drawn below sits at
            // rift height.
            this.y = y + RIFT_HEIGHT;
            this.z = z;
            this.angle = angleRad;
            this.color = color & 0xFFFFFF;
            this.color2 = color2 & 0xFFFFFF;
            this.openAt = openAt;
            // Keeping openEnd at least one tick after openAt keeps the divisor in open() positive.
            this.openEnd = Math.max(openAt + 1, openEnd);
            this.seed = seed;
            this.length = 30;
            final int n = 33;
            this.spine = new double[n][];
            double dz = 0;
            for (int i = 0; i < n; i++) {
                final double u = i / (double) (n - 1);
                // Each step adds a signed nudge and then decays by 0.8; if Noise.signed stays
                // within ±1, dz settles below 0.72 / 0.2 = 3.6.
                dz += Noise.signed(Noise.mixSeed(seed, i)) * 0.9;   // drifting zigzag
                dz *= 0.8;
                spine[i] = new double[] {(u - 0.5) * length, dz};
            }
            fadeOut = 12;
        }

        @Override
        public double distSq(final Ctx c) {
            // The extra 400 (20 squared) makes the rift report itself as farther than its centre.
            return c.distSq(x, y, z) + 400;
        }

        /** 0 shut → 1 wide; ramps up between {@link #openAt} and {@link #openEnd}, closes over the last 24 ticks. */
        public double open(final double age) {
            // open() ramps from 0 at openAt to 1 at openEnd, then the close factor brings it down
            // over the last 24 ticks of life; with life 200 it is halved at age 188.
            final double k = Draw3D.clamp01((age - openAt) / (openEnd - openAt));
            final double close = Draw3D.clamp01((life - age) / 24.0);
            return Draw3D.easeOut(k) * close;
        }

        /** Frame-local plane coords → world via the rift's frame. */
        private double[] world(final Frame f, final double lx, final double lz) {
            return f.point(lx, 0, lz);
        }

        @Override
        public void render(final Ctx c, final double age) {
            final float a = Draw3D.fade(age, life, 6, 14) * cutFade(c);
            if (a <= 0.01f) {
                return;
            }
            final double open = open(age);
            // Ticks to seconds; the swirl, flicker and strike timing follow c.time, not age.
            final double t = c.time / 20.0;
            final Frame f = Frame.at(x, y, z).rotY(Math.toDegrees(angle));
            final int glowC = Pal.light(color2, 0.2f);

            // -- aperture: the spine grows out from the middle before the rift opens -----------
            final double grow = Draw3D.clamp01((age - openAt + 18) / 18.0);   // sky cracks first
            final int n = spine.length;
            // At least two samples are kept so every ribbon and quad loop below has one segment;
            // fully grown, all 33 show.
            final int shown = Math.max(2, (int) Math.round(n * Draw3D.easeOut(grow)));
            // Shown samples are centred on the spine's middle: shown 11 gives from 11 and to 21
            // out of 0..32.
            final int from = (n - shown) / 2, to = from + shown - 1;
            final double glowR = 5 + 6 * open;

            // -- core flash ----------------------------------------------------------------------
            Draw3D.flare(c, c.add, x, y - 0.5, z, glowR, glowC, a * (float) (0.08 + 0.14 * open));
            Draw3D.flare(c, c.add, x, y - 0.5, z, glowR * 0.3, 0xFFFFFF, a * (float) (0.04 + 0.2 * open));
            swirl(c, f, a * (float) (0.25 + 0.6 * Math.max(open, grow * 0.4)), t, open);

            // -- rim samples: the two rims part from the spine, scaled with open -----------------
            final double maxW = 7.5;
            final double[][] top = new double[shown][];
            final double[][] bot = new double[shown][];
            for (int i = from; i <= to; i++) {
                final double u = i / (double) (n - 1) * 2 - 1;      // -1..1 across the spine
                final double lens = Math.pow(Math.max(0, 1 - u * u), 0.8);   // pinched at the tips
                final double jag = 0.35 * Noise.signed(Noise.mixSeed(seed, 500 + i));
                // Half width at the centre with open 1 and no jag is 7.5 × 0.5 + 0.05 = 3.8; the
                // +0.05 keeps the rims apart even when open is 0.
                final double half = open * maxW * 0.5 * lens * (1 + jag * 0.5) + 0.05;
                final double lx = spine[i][0], lz = spine[i][1];
                top[i - from] = world(f, lx, lz + half);
                // The lower rim is scaled by 0.85..1.15 of the upper offset so the two rims do not
                // mirror each other.
                bot[i - from] = world(f, lx, lz - half * (0.85 + 0.3 * Noise.hash(Noise.mixSeed(seed, 700 + i))));
            }

            // -- the opening: bright fill from the centre line out to each rim, then the slit ----
            if (open > 0.01) {
                for (int i = 0; i < shown - 1; i++) {
                    final double[] ctr0 = Frame.lerp(top[i], bot[i], 0.5);
                    final double[] ctr1 = Frame.lerp(top[i + 1], bot[i + 1], 0.5);
                    // Fill runs from the centre line (full alpha) out to each rim (85 % alpha).
                    quad(c, c.add, ctr0, ctr1, top[i + 1], top[i], 0xFFFFFF, a, 0xFFFFFF, a * 0.85f);
                    quad(c, c.add, ctr0, ctr1, bot[i + 1], bot[i], 0xFFFFFF, a, 0xFFFFFF, a * 0.85f);
                }
                // the pale slit itself between the two rims
                for (int i = 0; i < shown - 1; i++) {
                    quad(c, c.alpha, top[i], top[i + 1], bot[i + 1], bot[i],
                            0xF4F8FF, a * 0.9f, 0xF4F8FF, a * 0.9f);
                }
            }

            // -- the rims: outer glow ribbon + hot white inner ------------------------------------
            Draw3D.ribbon(c, c.add, top, 0.9 + 1.2 * open, glowC, a * 0.6f);
            Draw3D.ribbon(c, c.add, bot, 0.9 + 1.2 * open, glowC, a * 0.6f);
            Draw3D.ribbon(c, c.add, top, 0.25, 0xFFFFFF, a);
            Draw3D.ribbon(c, c.add, bot, 0.25, 0xFFFFFF, a);

            // -- branching bolts off the rims (shape reseeded as time passes, flickering) --------
            final int branches = c.detail >= 2 ? 6 : 12;
            for (int k = 0; k < branches; k++) {
                final long sd = Noise.mixSeed(seed, 1000 + k);
                final int at = from + (int) (Noise.hash(sd) * (shown - 1));
                // Even branches leave the top rim, odd ones the bottom.
                final boolean up = (k % 2) == 0;
                // Math.min keeps the rim index within the shown samples.
                final double[] p0 = up ? top[Math.min(shown - 1, at - from)] : bot[Math.min(shown - 1, at - from)];
                final double len = (3 + 6 * Noise.hash(sd + 1)) * Math.max(0.15, open);
                final double dir = (up ? 1 : -1) * (0.6 + 0.4 * Noise.hash(sd + 2));
                // The offset has no y component, so branches stay level with the rim point they
                // leave.
                final double[] p1 = Frame.add(p0, new double[] {
                        f.u[0] * Noise.signed(sd + 3) * 0.6 + f.w[0] * dir, 0,
                        f.u[2] * Noise.signed(sd + 3) * 0.6 + f.w[2] * dir}, len);
                final float flick = (float) (0.55 + 0.45 * Math.sin(t * 7 + k * 1.3));
                // The parentheses put the % on the time term only, so the bolt shape steps through
                // three variants, changing four times a second, while sd stays fixed per branch.
                final double[][] path = Draw3D.bolt(p0, p1, sd + (long) (t * 4) % 3, 3, 0.28);
                Draw3D.ribbon(c, c.add, path, 0.5, glowC, a * 0.4f * flick);
                Draw3D.ribbon(c, c.add, path, 0.14, 0xFFFFFF, a * 0.85f * flick);
            }

            // -- occasional lightning strikes dropping from the rims ------------------------------
            if (open > 0.3) {
                // slot changes every 5 ticks and seeds everything below, so each strike holds
                // still for its slot; slot parity picks the rim.
                final int slot = (int) Math.floor(c.time / 5.0);   // new chance every 5 ticks
                final long sd = Noise.mixSeed(seed, 5000 + slot);
                if (Noise.hash(sd) < 0.5) {
                    final int at = from + (int) (Noise.hash(sd + 1) * (shown - 1));
                    final double[] p0 = (slot & 1) == 0 ? top[at - from] : bot[at - from];
                    // Strikes fall 8 to 16 blocks below the rim and drift up to 6 blocks sideways.
                    final double[] p1 = {p0[0] + Noise.signed(sd + 2) * 6, p0[1] - 8 - 8 * Noise.hash(sd + 3),
                            p0[2] + Noise.signed(sd + 4) * 6};
                    Draw3D.lightning(c, c.add, p0, p1, sd, 0.12, glowC, a * 0.9f, 2);
                }
            }
        }

        /** Five dim rotating arms of wisps around the aperture, plus expanding halo rings. */
        private void swirl(final Ctx c, final Frame f, final float a, final double t, final double open) {
            if (a <= 0.01f) {
                return;
            }
            final int arms = 5;
            final int pts = c.detail >= 2 ? 16 : 26;
            for (int k = 0; k < arms; k++) {
                final double[][] path = new double[pts][];
                final double[] widths = new double[pts];
                final int[] cols = new int[pts];
                final float[] als = new float[pts];
                // Arms sit 72° apart and turn faster as the rift opens.
                final double base = k * Math.PI * 2 / arms + t * (0.35 + 0.5 * open);
                for (int i = 0; i < pts; i++) {
                    final double u = i / (double) (pts - 1);
                    // Arms reach from radius 4 out to 30 + 8·open.
                    final double r = 4 + u * (26 + 8 * open);
                    final double ang = base + u * 3.4;
                    path[i] = f.point(Math.cos(ang) * r, 1.0 + u * 2.5, Math.sin(ang) * r * 0.85);
                    widths[i] = 2.2 + 4 * u;
                    cols[i] = Pal.mix(Pal.light(color2, 0.35f), color, (float) u);
                    // The sine brings each arm to zero alpha at both ends.
                    als[i] = a * (float) (Math.sin(Math.PI * u) * 0.55);
                }
                Draw3D.ribbon(c, c.add, path, widths, cols, als);
            }
            // a couple of expanding halo rings inside the opening
            for (int i = 0; i < 2; i++) {
                // Two rings half a cycle apart; one cycle takes 1 / 0.45 ≈ 2.2 seconds.
                final double ph = (t * 0.45 + i * 0.5) % 1.0;
                Draw3D.band(c, c.add, f.copy().move(0, 0.8, 0), 5 + 24 * ph, 2.0, color2,
                        a * 0.35f * (float) (1 - ph));
            }
        }
    }

    /**
     * Emits one quad in p0..p3 order; p0 and p1 take c0/a0, p2 and p3 take c1/a1.
     */
    static void quad(final Ctx c, final Sink s, final double[] p0, final double[] p1, final double[] p2,
            final double[] p3, final int c0, final float a0, final int c1, final float a1) {
        Draw3D.v(c, s, p0, c0, a0);
        Draw3D.v(c, s, p1, c0, a0);
        Draw3D.v(c, s, p2, c1, a1);
        Draw3D.v(c, s, p3, c1, a1);
    }

    /**
     * The falling beam. From {@link #dropAt} a vertical shaft descends from {@code groundY+26}
     * over {@code [dropAt, hitAt)} (ease-in, accelerating as it falls); from {@code engulfAt}
     * it widens while its outer glow veils out. Before the hit its tip carries a star; after
     * {@code hitAt} an impact flare, staggered expanding ground rings and a lingering pool.
     * Follows {@code entity} while a {@code Body} exists, otherwise stays on the fixed point.
     */
    public static final class Beam extends Effect3D {
        private final int entity, color;
        private final double gx, gy, gz, dropAt, hitAt, engulfAt;
        private final long seed;

        public Beam(final double start, final int entity, final double x, final double groundY, final double z,
                final int color, final double dropAt, final double hitAt, final double engulfAt,
                final double life, final long seed) {
            super(start, life);
            this.entity = entity;
            this.anchor = entity;
            this.gx = x;
            this.gy = groundY;
            this.gz = z;
            this.color = color & 0xFFFFFF;
            this.dropAt = dropAt;
            // hitAt is kept at least one tick after dropAt so the descent divisor stays positive.
            this.hitAt = Math.max(dropAt + 1, hitAt);
            this.engulfAt = engulfAt;
            this.seed = seed;
            fadeOut = 10;
        }

        @Override
        public double distSq(final Ctx c) {
            // The −4 makes the beam report itself slightly nearer than the point 4 blocks over the
            // ground.
            return c.distSq(gx, gy + 4, gz) - 4;
        }

        @Override
        public void render(final Ctx c, final double age) {
            if (age < dropAt) {
                return;
            }
            // Fade timing starts at dropAt, not at the effect's start.
            final float a = Draw3D.fade(age - dropAt, life - dropAt, 2, 16) * cutFade(c);
            if (a <= 0.01f) {
                return;
            }
            final Body b = c.body(entity);
            // Only x and z follow the body; heights stay on the fixed ground level gy.
            final double x = b != null ? b.x : gx, z = b != null ? b.z : gz;
            // Same height the rift sits at over its ground point.
            final double top = gy + RIFT_HEIGHT;
            // descent front: eases DOWN from the sky to the strike point
            final double k = Draw3D.easeIn(Draw3D.clamp01((age - dropAt) / (hitAt - dropAt)));
            final double front = top + (gy - top) * k;
            final double t = c.time / 20.0;
            final boolean hit = age >= hitAt;
            final double since = age - hitAt;
            final double engulf = Draw3D.easeInOut(Draw3D.clamp01((age - engulfAt) / 14.0));
            // After the hit the pulse gains 0.5·e^(−since/4): 0.5 at the hit, about 0.18 four
            // ticks later.
            final double pulse = 1 + 0.08 * Math.sin(t * 13) + (hit ? 0.5 * Math.exp(-since / 4.0) : 0);
            // Shaft width scale grows from 1.1 to 2.5 as it engulfs, times the pulse.
            final double w = (1.1 + 1.4 * engulf) * pulse;   // shaft width scale

            // -- the shaft: glow layers veil out as it engulfs, the solid core stays -------------
            final int glowC = Pal.light(color, 0.25f);
            // Glow layers keep 15 % of their alpha at full engulf.
            final float veil = (float) (1 - 0.85 * engulf);
            AuraFx.verticalBeam(c, c.add, x, front, z, top, 5.5 * w, glowC, a * 0.32f * veil);
            AuraFx.verticalBeam(c, c.add, x, front, z, top, 2.4 * w, Pal.light(color, 0.6f), a * 0.7f * veil);
            solidBeam(c, x, front, z, top, 0.75 * w, a);
            // two helix strands winding along the shaft
            final int pts = c.detail >= 2 ? 18 : 30;
            for (int hlx = 0; hlx < 2; hlx++) {
                final double[][] path = new double[pts][];
                for (int i = 0; i < pts; i++) {
                    final double u = i / (double) (pts - 1), yy = front + (top - front) * u;
                    // Strands sit π apart and twist 0.7 radian per block of height.
                    final double ang = t * 6 + hlx * Math.PI + yy * 0.7;
                    final double r = 0.9 * w;
                    path[i] = new double[] {x + Math.cos(ang) * r, yy, z + Math.sin(ang) * r};
                }
                Draw3D.ribbon(c, c.add, path, 0.22, glowC, a * 0.55f);
            }

            // -- impact: tip star while descending; ground flare + shock rings + pool after hitAt -
            if (!hit) {
                Draw3D.flare(c, c.add, x, front, z, 3.2, 0xFFFFFF, a);
                AuraFx.star4(c, x, front, z, 4.0, glowC, a);
            } else {
                // boom is 1 at the hit and about 0.37 six ticks later.
                final float boom = (float) Math.exp(-since / 6.0);
                Draw3D.flare(c, c.add, x, gy + 1.0, z, 3.0 + 6 * boom, 0xFFFFFF, a * (0.5f + 0.5f * boom));
                if (since < 10) {
                    AuraFx.star4(c, x, gy + 1.2, z, 3.0 + 5 * boom, glowC, a * boom);
                }
                // three expanding flat rings nine ticks apart, then the lingering pool
                final Frame g = Frame.at(x, gy + 0.05, z);
                for (int i = 0; i < 3; i++) {
                    // Each ring loops every 27 ticks, the three phases a third of a cycle apart;
                    // ring i stays hidden until since reaches 9·i.
                    final double ph = ((since + i * 9) % 27) / 27.0;
                    if (since < i * 9) {
                        continue;
                    }
                    Draw3D.band(c, c.add, g, 1.0 + 9 * Draw3D.easeOut(ph), 0.9, glowC, a * 0.6f * (float) (1 - ph));
                }
                Draw3D.disc(c, c.add, g, 3.4 * w, 0xFFFFFF, a * 0.45f, glowC, 0f);
            }

            // -- motes drifting up the shaft ----------------------------------------------------
            for (int i = 0; i < (c.detail >= 2 ? 6 : 14); i++) {
                final long sd = Noise.mixSeed(seed, i);
                // Each mote climbs the shaft at 0.4 to 0.8 cycles per second from its own start
                // phase.
                final double ph = (t * (0.4 + 0.4 * Noise.hash(sd)) + Noise.hash(sd + 1)) % 1.0;
                final double yy = front + (top - front) * ph;
                final double ang = Noise.hash(sd + 2) * Math.PI * 2, rr = Noise.hash(sd + 3) * 0.9 * w;
                Draw3D.flare(c, c.add, x + Math.cos(ang) * rr, yy, z + Math.sin(ang) * rr, 0.25, 0xFFFFFF, a * 0.8f);
            }
        }

        /** Solid bright column: a white core frustum inside a tinted wider one. */
        private void solidBeam(final Ctx c, final double x, final double y0, final double z, final double y1,
                final double r, final float a) {
            final Frame f = Frame.at(x, 0, z);
            Draw3D.frustum(c, c.add, f, y0, y1, r, r, c.seg(18), 0xFFFFFF, a, 2, false);
            Draw3D.frustum(c, c.add, f, y0, y1, r * 1.5, r * 1.5, c.seg(18),
                    Pal.light(color, 0.5f), a * 0.6f, 1, false);
        }
    }

    /**
     * Ground chunks lifting into the air. From {@link #riseAt} each of {@code count} chunks
     * rises on its own clock (staggered starts, individual tumbles), then after {@code burstAt}
     * they are thrown radially apart and fall. Every third chunk is {@code dirt}; the rest are
     * {@code stone} with a dirt top layer.
     */
    public static final class Floaters extends Effect3D {
        private final double x, gy, z, riseAt, burstAt;
        private final long seed;
        private final int count, stone, dirt;

        public Floaters(final double start, final double x, final double groundY, final double z,
                final double riseAt, final double burstAt, final double life,
                final int stone, final int dirt, final long seed) {
            super(start, life);
            this.x = x;
            this.gy = groundY;
            this.z = z;
            this.riseAt = riseAt;
            this.burstAt = burstAt;
            this.seed = seed;
            // Fixed at 24; the reduced detail level draws the first 12.
            this.count = 24;
            this.stone = stone;
            this.dirt = dirt;
            fadeOut = 8;
        }

        @Override
        public double distSq(final Ctx c) {
            return c.distSq(x, gy + 1.5, z);
        }

        @Override
        public void render(final Ctx c, final double age) {
            if (age < riseAt) {
                return;
            }
            final float a = Draw3D.fade(age, life, 0, 10) * cutFade(c);
            if (a <= 0.01f) {
                return;
            }
            // t counts seconds since riseAt and drives the orbit, bob and tumble; local drives the
            // lift.
            final double t = (age - riseAt) / 20.0;   // seconds since rise began
            final int n = c.detail >= 2 ? count / 2 : count;
            for (int i = 0; i < n; i++) {
                final long sd = Noise.mixSeed(seed, i);
                // Lift-off is delayed by up to 24 ticks per chunk.
                final double delay = Noise.hash(sd) * 24;   // staggered lift-off
                final double local = age - riseAt - delay;
                if (local < 0) {
                    continue;
                }
                final double ang = Noise.hash(sd + 1) * Math.PI * 2;
                final double rh = Noise.hash(sd + 2);
                // two size classes: small chunks close to the column, bigger ones on an outer ring
                final double r0 = rh < 0.55 ? 1.5 + 1.0 * rh / 0.55 : 5.6 + 2.6 * (rh - 0.55) / 0.45;
                final double hMax = 0.6 + 4.4 * Noise.hash(sd + 3);
                // Each chunk reaches its peak height 50 ticks after its own lift-off.
                final double rise = Draw3D.easeOut(Draw3D.clamp01(local / 50.0));
                final double bob = Math.sin(t * 1.6 + i) * 0.12;
                double px = x + Math.cos(ang + t * 0.12) * r0, pz = z + Math.sin(ang + t * 0.12) * r0;
                double py = gy + 0.1 + hMax * rise + bob;
                if (age > burstAt) {
                    final double out = age - burstAt;   // blast: thrown outward, then gravity
                    // Horizontal blast speed is 0.6 to 1.2 blocks per tick.
                    final double sp = 0.6 + 0.6 * Noise.hash(sd + 9);
                    px += Math.cos(ang) * out * sp;
                    pz += Math.sin(ang) * out * sp;
                    // Ballistic arc: the height offset out·0.15 − out²·0.004 peaks at out 18.75
                    // ticks (+1.41 blocks) and is back to the lifted height at out 37.5.
                    py += out * 0.15 - out * out * 0.004;
                }
                // -- the chunk: a tumbling slab, bigger for the outer ring ----------------------
                final double s = rh < 0.55 ? 0.08 + 0.12 * Noise.hash(sd + 4) : 0.15 + 0.22 * Noise.hash(sd + 4);
                final Frame f = Frame.at(px, py, pz)
                        .rotY(Noise.hash(sd + 5) * 360 + t * 25 * (i % 2 == 0 ? 1 : -1))
                        .rotX(Noise.hash(sd + 6) * 60 + t * 18)
                        .rotZ(Noise.hash(sd + 7) * 40);
                // Every third chunk is plain dirt; the rest shift up to halfway towards grey.
                final int col = i % 3 == 0 ? dirt : Pal.mix(stone, 0x6E6E74, Noise.hash(sd + 8) * 0.5f);
                final double sx = s * (0.8 + 0.5 * Noise.hash(sd + 10));
                final double sz = s * (0.7 + 0.5 * Noise.hash(sd + 11));
                Draw3D.box(c, c.solid, f, -sx, -s * 0.6, -sz, sx, s * 0.6, sz, col, a, 0);
                // stone chunks wear dirt as a top layer
                if (i % 3 != 0) {
                    // The top layer is 1 % wider and rises to 0.62·s, just past the slab's 0.6·s,
                    // so its faces do not share depth with the slab's.
                    Draw3D.box(c, c.solid, f, -sx * 1.01, s * 0.35, -sz * 1.01, sx * 1.01, s * 0.62, sz * 1.01,
                            dirt, a, 0);
                }
            }
        }
    }

    /**
     * Motes rising around one tracked body (call once per body). Until the white phase is
     * complete, glowing motes with short trails rise from the ground in a slow swirl; after
     * {@link #burstAt} they drift outward and fade. Between {@link #whiteAt} and
     * {@link #burstAt} the risers fade out while small lavender diamond sparks shimmer and sink
     * around the body.
     */
    public static final class Ascension extends Effect3D {
        private final int entity, color;
        private final double x, gy, z, whiteAt, burstAt;
        private final long seed;

        public Ascension(final double start, final int entity, final double x, final double groundY,
                final double z, final int color, final double whiteAt, final double burstAt,
                final double life, final long seed) {
            super(start, life);
            this.entity = entity;
            this.anchor = entity;
            this.x = x;
            this.gy = groundY;
            this.z = z;
            this.color = color & 0xFFFFFF;
            this.whiteAt = whiteAt;
            this.burstAt = burstAt;
            this.seed = seed;
            fadeOut = 10;
        }

        @Override
        public double distSq(final Ctx c) {
            return c.distSq(x, gy + 2, z) - 9;
        }

        @Override
        public void render(final Ctx c, final double age) {
            // Fades in over 30 ticks and out over the last 10.
            final float a = Draw3D.fade(age, life, 30, 10) * cutFade(c);
            if (a <= 0.01f) {
                return;
            }
            final Body b = c.body(entity);
            final double cx = b != null ? b.x : x, cz = b != null ? b.z : z;
            // Without a body the centre height falls back to one block over the ground.
            final double cy = b != null ? b.cy() : gy + 1.0;
            final double t = age / 20.0;
            final int glowC = Pal.light(color, 0.55f);
            // The white phase only holds in [whiteAt, burstAt).
            final boolean white = age >= whiteAt && age < burstAt;
            // whiteK reaches 1 twenty ticks after whiteAt.
            final float whiteK = (float) Draw3D.clamp01((age - whiteAt) / 20.0);   // 0 → full white phase

            final int n = c.detail >= 2 ? 36 : 80;
            for (int i = 0; i < n; i++) {
                final long sd = Noise.mixSeed(seed, i * 17L + 3);
                final double ang = Noise.hash(sd) * Math.PI * 2;
                // Radius spans 1.3 to 9.3; the 0.8 power leans motes outward.
                final double rr = 1.3 + 8.0 * Math.pow(Noise.hash(sd + 1), 0.8);
                // Each mote repeats every 3 to 6 seconds.
                final double period = 3.0 + 3.0 * Noise.hash(sd + 2);
                final double ph = ((t / period) + Noise.hash(sd + 3)) % 1.0;
                if (!white || whiteK < 1f) {
                    // rising motes, fading out as the white phase takes over
                    final double h = ph * 9.0;
                    final double swirl = ang + t * 0.08 + h * 0.04; // gentle churn
                    double px = cx + Math.cos(swirl) * rr, pz = cz + Math.sin(swirl) * rr;
                    final double py = gy + 0.1 + h;
                    final double tail = 0.6 + 0.6 * Noise.hash(sd + 4);   // per-mote streak length
                    float fa = a * (float) Math.sin(Math.PI * ph) * (1f - whiteK);
                    if (age > burstAt) {  // after the burst they drift outward and fade
                        final double out = age - burstAt;
                        px += Math.cos(ang) * out * 0.5;
                        pz += Math.sin(ang) * out * 0.5;
                        // After the burst each mote fades out over 20 ticks.
                        fa *= (float) Math.max(0, 1 - out / 20.0);
                    }
                    if (fa > 0.01f) {
                        // glowing head plus a short trail below it that fades out at its tail
                        Draw3D.flare(c, c.add, px, py, pz, 0.12, (i % 4 == 0) ? 0xFFFFFF : glowC, fa);
                        Draw3D.ribbon(c, c.add, new double[][] { { px, py, pz }, { px, py - tail, pz } },
                                new double[] { 0.05, 0 }, new int[] { 0xFFFFFF, glowC }, new float[] { fa * 0.8f, 0f });
                    }
                }
                if (white && whiteK > 0) {
                    // white phase: small diamond sparks around the body
                    final double r2 = 0.8 + 4.5 * Noise.hash(sd + 5);
                    // Sparks sink from cy + 3 down to cy − 2 over each cycle.
                    final double h2 = (1 - ph) * 5.0;               // sink over each cycle
                    final double sway = Math.sin(t * 1.3 + i) * 0.35;
                    final double px = cx + Math.cos(ang + sway * 0.2) * r2 + sway, pz = cz + Math.sin(ang + sway * 0.2) * r2;
                    final double py = cy - 2 + h2;
                    final float fa = a * whiteK * (float) Math.sin(Math.PI * ph);
                    final double tw = 0.5 + 0.5 * Math.sin(t * 6 + i * 2.3);   // shimmer
                    // Faint sparks are skipped rather than drawn nearly invisible.
                    if (fa <= 0.15f) {
                        continue;
                    }
                    final double sz = (0.035 + 0.05 * Noise.hash(sd + 6)) * (0.6 + 0.4 * tw) * Math.min(1f, fa * 2);
                    final double[][] bb = Draw3D.billboard(c, px, py, pz);
                    // opaque camera-facing diamond, taller than wide
                    final int lav = Pal.mix(color, 0x7A6CFF, 0.55f + 0.25f * (float) tw);
                    // Vertices go top, side, bottom, other side; the vertical axis is scaled 1.8
                    // times the horizontal one.
                    Draw3D.v(c, c.solid, px + bb[1][0] * sz * 1.8, py + bb[1][1] * sz * 1.8, pz + bb[1][2] * sz * 1.8,
                            lav, 1f);
                    Draw3D.v(c, c.solid, px + bb[0][0] * sz,       py + bb[0][1] * sz,       pz + bb[0][2] * sz, lav, 1f);
                    Draw3D.v(c, c.solid, px - bb[1][0] * sz * 1.8, py - bb[1][1] * sz * 1.8, pz - bb[1][2] * sz * 1.8,
                            lav, 1f);
                    Draw3D.v(c, c.solid, px - bb[0][0] * sz,       py - bb[0][1] * sz,       pz - bb[0][2] * sz, lav, 1f);
                }
            }
        }
    }

    /**
     * Pulses from a body's chest from {@code from} on: every {@code beat} ticks (at least 6) a
     * double pulse of expanding rings at ~62% body height, one thin ring facing the camera and
     * one flat glowing band.
     */
    public static final class Heartbeat extends Effect3D {
        private final int entity, color;
        private final double from, beat;

        public Heartbeat(final double start, final int entity, final int color, final double from,
                final double to, final double beat) {
            // The end time doubles as life.
            super(start, to);
            this.entity = entity;
            this.anchor = entity;
            this.color = color & 0xFFFFFF;
            this.from = from;
            // Beats closer than 6 ticks are raised to 6.
            this.beat = Math.max(6, beat);
            fadeOut = 8;
        }

        @Override
        public double distSq(final Ctx c) {
            final Body b = c.body(entity);
            // With no body the effect reports a very large distance.
            return b == null ? 1e9 : c.distSq(b.x, b.cy(), b.z) - 2;
        }

        @Override
        public void render(final Ctx c, final double age) {
            if (age < from) {
                return;
            }
            final Body b = c.body(entity);
            if (b == null) {
                return;
            }
            final float a = Draw3D.fade(age - from, life - from, 10, 8) * cutFade(c);
            if (a <= 0.01f) {
                return;
            }
            final double local = (age - from) % beat;
            final double chest = b.y + b.height * 0.62;
            final int ink = Pal.mix(color, 0x7A6CFF, 0.55f);
            for (int k = 0; k < 2; k++) {
                // Each ring lives 16 ticks, but local wraps every beat, so a short beat cuts rings
                // off early; with beat 20, ring 0 covers local 0..16 and ring 1 covers 4..19,
                // while with beat 6 ring 0 only reaches ph 5/16.
                final double since = local - k * 4; // second ring trails 4 ticks — a double pulse
                if (since < 0 || since > 16) {
                    continue;
                }
                final double ph = since / 16.0;
                // Rings grow from 0.6 to 5.1 blocks.
                final double r = 0.6 + 4.5 * Draw3D.easeOut(ph); // grows far past the body
                final float fa = a * (float) (1 - ph) * (k == 0 ? 1f : 0.6f);
                final Frame f = Frame.at(b.x, chest, b.z);
                // The frame is turned to face the camera, then rotated 90° about x.
                final Frame face = Frame.facing(b.x, chest, b.z, c.cx - b.x, c.cy - chest, c.cz - b.z).rotX(90);
                final double wd = 0.07 * (1 - ph) * (k == 0 ? 1.0 : 0.6); // ring thins as it expands
                // The opaque ring is only drawn while overall alpha is above 0.3 and width above
                // 0.004; for the first ring that stops near ph 0.94.
                if (wd > 0.004 && a > 0.3f) {
                    Draw3D.ring(c, c.solid, face, r, r + wd, ink, 1f, 1f); // thin opaque ring facing the camera
                }
                Draw3D.band(c, c.add, f, r * 0.8, 0.12, 0xFFFFFF, fa * 0.4f); // flat, faint glow band
            }
        }
    }

    /**
     * The charge before the burst ({@code [from, burstAt + 2)}): wisps spiral in towards the
     * body, getting faster and more numerous as {@code k} climbs from 0 to 1 at the burst; a
     * core flare grows and pulses faster; three rings contract onto the core.
     */
    public static final class Converge extends Effect3D {
        private final int entity, color, color2;
        private final double from;
        private final long seed;

        public Converge(final double start, final int entity, final int color, final int color2,
                final double from, final double burstAt, final long seed) {
            super(start, burstAt + 2);
            this.entity = entity;
            this.anchor = entity;
            this.color = color & 0xFFFFFF;
            this.color2 = color2 & 0xFFFFFF;
            this.from = from;
            this.seed = seed;
            fadeOut = 2;
        }

        @Override
        public double distSq(final Ctx c) {
            final Body b = c.body(entity);
            return b == null ? 1e9 : c.distSq(b.x, b.cy(), b.z) - 4;
        }

        @Override
        public void render(final Ctx c, final double age) {
            if (age < from) {
                return;
            }
            final Body b = c.body(entity);
            if (b == null) {
                return;
            }
            // life − 2 is burstAt, so k reaches 1 exactly at the burst; the floor of 1 keeps the
            // division defined when from is at or past burstAt.
            final double span = Math.max(1, life - 2 - from);
            final double k = Draw3D.clamp01((age - from) / span); // 0 → burst
            // Fades in over 8 ticks; there is no fade-out beyond cutFade before life ends.
            final float a = (float) Draw3D.clamp01((age - from) / 8.0) * cutFade(c);
            if (a <= 0.01f) {
                return;
            }
            final double cx = b.x, cy = b.y + b.height * 0.6, cz = b.z;
            final double t = age / 20.0;
            final int glowC = Pal.light(color, 0.5f);
            final int violet = Pal.mix(color2, 0x6E4BFF, 0.5f);

            // -- wisps spiraling in: from rim to core, period collapsing, count rising ----------
            final int n = (int) ((c.detail >= 2 ? 8 : 16) * (0.5 + 0.5 * k));
            final int pts = 10;
            for (int i = 0; i < n; i++) {
                final long sd = Noise.mixSeed(seed, i * 29L + 1);
                // Cycle length shrinks from 0.9 to 0.4 seconds, times a per-wisp 0.7..1.3.
                final double period = (0.9 - 0.5 * k) * (0.7 + 0.6 * Noise.hash(sd)); // tightening
                final double cyc = t / period + Noise.hash(sd + 1);
                final double ph = cyc - Math.floor(cyc); // 0 → 1 = rim → core
                // Reseeding per cycle gives every pass a fresh angle, radius and spin.
                final long cs = Noise.mixSeed(sd, (long) Math.floor(cyc));
                final double ang0 = Noise.hash(cs) * Math.PI * 2;
                // Elevation spans about −0.42 to 0.78 radian, leaning upward.
                final double el = (Noise.hash(cs + 1) - 0.35) * 1.2;
                final double r0 = 5 + 3 * Noise.hash(cs + 2);
                final double spin = (Noise.hash(cs + 3) < 0.5 ? 1 : -1) * (1.6 + 1.2 * Noise.hash(cs + 4));
                final double[][] path = new double[pts][];
                final double[] widths = new double[pts];
                final int[] cols = new int[pts];
                final float[] als = new float[pts];
                for (int j = 0; j < pts; j++) {
                    final double u = j / (double) (pts - 1); // 0 at head → 1 at tail
                    // Tail points lag the head by up to 0.28 of a cycle.
                    final double q = Draw3D.clamp01(ph - u * 0.28);
                    final double rr = r0 * Math.pow(1 - q, 1.6);
                    final double aa = ang0 + spin * q * 2.2;
                    final double yy = cy + Math.sin(el) * rr * 0.6;
                    path[j] = new double[] {cx + Math.cos(aa) * rr, yy, cz + Math.sin(aa) * rr};
                    widths[j] = (0.16 + 0.1 * k) * (1 - u); // tapers to the tail, wider as k grows
                    cols[j] = Pal.mix(0xFFFFFF, violet, (float) u);
                    // Alpha falls to zero at ph ≈ 0.87 and stays there, so each wisp vanishes just
                    // short of the core.
                    als[j] = a * (float) ((1 - u) * Math.sin(Math.PI * Math.min(1, ph * 1.15)));
                }
                Draw3D.ribbon(c, c.add, path, widths, cols, als);
            }

            // -- core: pulse speeds up towards the burst, flares swell --------------------------
            final double beat = 0.5 + 0.5 * Math.sin(t * (8 + 20 * k));
            Draw3D.flare(c, c.add, cx, cy, cz, 0.3 + 0.6 * k + 0.15 * beat * k, glowC, a * (0.35f + 0.35f * (float) k));
            Draw3D.flare(c, c.add, cx, cy, cz, 0.12 + 0.25 * k, 0xFFFFFF, a * (float) (0.3 + 0.5 * k));

            // -- three tilted rings contracting onto the core ------------------------------------
            for (int i = 0; i < 3; i++) {
                final double ph = (t * (0.8 + 1.6 * k) + i / 3.0) % 1.0;
                // Rings shrink from 3.9 to 0.3 and brighten as they close in.
                final double r = 3.6 * (1 - ph) + 0.3;
                final Frame f = Frame.at(cx, cy, cz).rotY(i * 60 + t * 40).rotX(70 + i * 25);
                Draw3D.band(c, c.add, f, r, 0.08, violet, a * (float) (ph * 0.7 * (0.4 + 0.6 * k)));
            }
        }
    }

    /**
     * Four glowing rings rising up through a body from {@code fromAge} on, evenly staggered in
     * phase, widening at mid-height, scaled with the body's height, spinning and wobbling
     * slightly.
     */
    public static final class Halos extends Effect3D {
        private final int entity, color;
        private final double fromAge;
        private final long seed;

        public Halos(final double start, final int entity, final int color, final double fromAge,
                final double life, final long seed) {
            super(start, life);
            this.entity = entity;
            this.anchor = entity;
            this.color = color & 0xFFFFFF;
            this.fromAge = fromAge;
            this.seed = seed;
            fadeOut = 8;
        }

        @Override
        public double distSq(final Ctx c) {
            final Body b = c.body(entity);
            return b == null ? 1e9 : c.distSq(b.x, b.cy(), b.z) - 1;
        }

        @Override
        public void render(final Ctx c, final double age) {
            if (age < fromAge) {
                return;
            }
            final Body b = c.body(entity);
            if (b == null) {
                return;
            }
            final float a = Draw3D.fade(age - fromAge, life - fromAge, 8, 10) * cutFade(c);
            if (a <= 0.01f) {
                return;
            }
            final double t = (age - fromAge) / 20.0;
            final int glowC = Pal.light(color, 0.4f);
            for (int i = 0; i < 4; i++) {
                // Four rings a quarter cycle apart; a cycle takes 1 / 0.35 ≈ 2.9 seconds.
                final double ph = (t * 0.35 + i * 0.25) % 1.0;
                // Rings travel from 5 % to 115 % of the body's height.
                final double y = b.y + b.height * (0.05 + 1.1 * ph);
                // Radius peaks at 2.8 mid-rise; bodies taller than 1.8 scale it up, shorter ones
                // do not shrink it.
                final double r = (1.2 + 1.6 * Math.sin(Math.PI * ph)) * Math.max(1.0, b.height / 1.8);
                final Frame f = Frame.at(b.x, y, b.z)
                        .rotY(i * 47 + t * 30)
                        .rotX(8.0 * Math.sin(i * 2.1 + t))
                        .rotZ(6.0 * Math.cos(i * 1.3 + t));
                final float fa = a * (float) Math.sin(Math.PI * ph);
                Draw3D.band(c, c.add, f, r, 0.22, glowC, fa * 0.8f);
                Draw3D.band(c, c.add, f, r, 0.06, 0xFFFFFF, fa);
            }
        }
    }

    /**
     * A brief 4-point star at a body's eye over {@code [glintAt, glintAt+14]}, swelling and
     * dying in place. Anchored to the body so it stays at the eye as it moves.
     */
    public static final class EyeGlint extends Effect3D {
        private final int entity, color;
        private final double glintAt;

        public EyeGlint(final double start, final int entity, final int color, final double glintAt) {
            // Life ends two ticks after the glint's 14-tick window.
            super(start, glintAt + 16);
            this.entity = entity;
            this.anchor = entity;
            this.color = color & 0xFFFFFF;
            this.glintAt = glintAt;
        }

        @Override
        public double distSq(final Ctx c) {
            // A constant −1, whatever the camera position.
            return -1;
        }

        @Override
        public void render(final Ctx c, final double age) {
            final double k = (age - glintAt) / 14.0;
            if (k < 0 || k > 1) {
                return;
            }
            final Body b = c.body(entity);
            if (b == null) {
                return;
            }
            // eye position: just under the crown, in front of the face, slightly to one side
            final double[] f = b.look(), r = b.right();
            final double h = b.height;
            // Offsets are scaled by height / 1.8; a 1.8-tall body gets the eye 0.27 forward, 0.10
            // to the right and 1.566 up.
            final double ex = b.x + f[0] * 0.27 * h / 1.8 + r[0] * 0.10 * h / 1.8;
            final double ey = b.y + h * 0.87;
            final double ez = b.z + f[2] * 0.27 * h / 1.8 + r[2] * 0.10 * h / 1.8;
            // Peaks 7 ticks in, at k 0.5.
            final float a = (float) Math.sin(Math.PI * k);
            final double size = 0.35 * a;
            // small 4-point star with a white flare at its centre
            AuraFx.star4(c, ex, ey, ez, size, Pal.light(color, 0.5f), a);
            Draw3D.flare(c, c.add, ex, ey, ez, size * 0.6, 0xFFFFFF, a);
        }
    }
}
