/*
 * Turns each BuuRaidFxS2C message into client-side 3D effects and world particles for the raid's
 * attacks, shields, beams and finishers. spawn adds 900 to the message kind to get the Fx3D slot,
 * builds the matching Effect3D subclass, and often first calls Fx3D.cut on that slot or a related
 * one so a fresh effect replaces or ends an old one keyed by the same id. Kinds with no case here
 * go on to BrolyFx3D.spawn. The progress hook is read every frame by Choco and Beam. The BEAMS map
 * lets kind 34 end every Beam of one boss at once.
 */
package com.evsatec.client.raid;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.Noise;
import com.evsatec.client.masters.fx3d.Pal;
import com.evsatec.client.masters.fx3d.fx.Common;
import com.evsatec.net.BuuRaidFxS2C;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class BuuRaidFx3D {
    private BuuRaidFx3D() {}

    /**
     * Offset that keeps this raid's effect slots apart. Slot = BASE + m.kind, so a kind 29 beam is
     * filed under 929 and cut calls elsewhere must use that same sum.
     */
    private static final int BASE = 900;

    /**
     * Per-entity progress in the 0..1 range, replaced from outside; the default gives 0 for every
     * id. Choco uses it as crack strength and Beam as the push position, both clamped with
     * clamp01, so out-of-range values do no harm.
     */
    public static IntToDoubleFunction progress = id -> 0.0;

    /**
     * Runs once per message; the effect objects it creates then draw themselves every frame
     * through render. Fields a and b hold entity ids, x/y/z a world point, power a size or
     * strength, and text an extra payload, with meanings that change per kind as shown below.
     */
    public static void spawn(BuuRaidFxS2C m) {
        // All effects built by this call share one start time, and several use that start as a
        // noise seed.
        double now = Fx3D.now();
        int kind = BASE + m.kind;
        // Clamps the lifetime so a zero or negative tick count still gives a one-tick effect
        // rather than a degenerate one.
        int t = Math.max(1, m.ticks);
        switch (m.kind) {
            case 3 -> Fx3D.add(kind, new CandyCharge(now, t, m.a, m.color));
            case 4 -> Fx3D.add(kind, new CandyBeam(now, t, m.a, m.b, m.color));
            case 5 -> {
                // Any earlier chocolate effect on the same target is cut before the new one goes
                // in, so repeated messages keep just one shell per target. The 20 extra ticks in
                // the next line let it outlast the given duration.
                Fx3D.cut(BASE + 5, m.b);
                Fx3D.add(kind, new Choco(now, t + 20, m.b));
                // The world can be null, for example while no level is loaded. The entity lookup
                // is skipped then, and the particles are skipped too if the id finds nothing.
                ClientLevel cl = Minecraft.m_91087_().f_91073_;
                Entity e = cl == null ? null : cl.m_6815_(m.b);
                if (e != null) {
                    BuuRaidParticles.puff(cl, e.m_20185_(), e.m_20186_() + 0.9, e.m_20189_(), 1.3f, 0xFF80CB);
                }
            }
            case 6 -> {
                // Kind 6 ends the kind 5 shell on the same target and puts a short burst and
                // crumbs there in its place.
                Fx3D.cut(BASE + 5, m.b);
                Fx3D.add(kind, new Flash(now, 10, m.b, 0xFFE9C4));
                ClientLevel cl = Minecraft.m_91087_().f_91073_;
                Entity e = cl == null ? null : cl.m_6815_(m.b);
                if (e != null) {
                    BuuRaidParticles.crumbs(cl, e.m_20185_(), e.m_20186_() + 0.9, e.m_20189_(),
                            BuuRaidBodies.chocolate(), 34);
                    BuuRaidParticles.puff(cl, e.m_20185_(), e.m_20186_() + 0.9, e.m_20189_(), 1.0f, 0xC48A5A);
                }
            }
            case 7 -> {
                // Cuts the previous devour on this victim under its own slot (907), matching the
                // victim anchor Devour sets in its constructor.
                Fx3D.cut(kind, m.b);
                Fx3D.add(kind, new Devour(now, t, m.a, m.b, m.color));
            }
            case 8 -> {
                // Kind 8 ends the kind 7 devour on that victim and breaks it into shards with a
                // puff.
                Fx3D.cut(BASE + 7, m.b);
                Fx3D.add(kind, new Shards(now, 18, m.b, 0xFF80CB, 0xFFC1E3));
                ClientLevel cl = Minecraft.m_91087_().f_91073_;
                Entity e = cl == null ? null : cl.m_6815_(m.b);
                if (e != null) {
                    BuuRaidParticles.puff(cl, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 1.0f, 0xFF80CB);
                }
            }
            case 9 -> {
                // Keyed by the boss id in m.a, matching the boss anchor PlanetBall sets; kind 11
                // below cuts the same key without adding anything new.
                Fx3D.cut(kind, m.a);
                Fx3D.add(kind, new PlanetBall(now, t, m.a, m.color));
            }
            // The sixth argument is m.y lowered by power, with the drop capped at 20, and the
            // seventh is power floored at 2. For power 30 they are y-20 and 30; for power 1 they
            // are y-1 and 2.
            case 10 -> Fx3D.add(kind, new Common.Explosion(now, t, m.x, m.y, m.z,
                    m.y - Math.min(20.0, m.power), Math.max(2.0, m.power), 0xFFFFFF, m.color, (long) now, true));
            // Cut only: removes the charging planet ball of boss m.a and draws nothing new.
            case 11 -> Fx3D.cut(BASE + 9, m.a);
            // text carries "id:color" pairs, one per orb, and x/y/z give the center used when the
            // boss body can't be found.
            case 12 -> Fx3D.add(kind, new Orbit(now, t, m.a, parse(m.text),
                    new double[] { m.x, m.y, m.z }));
            case 13 -> {
                // Smaller blast than kind 10. The last flag is on only for power above 4, and the
                // ground particles are capped at strength 9.
                Fx3D.add(kind, new Common.Explosion(now, t, m.x, m.y, m.z, m.y - 1.2,
                        Math.max(1.5, m.power), 0xFFFFFF, m.color, (long) now, m.power > 4.0f));
                ClientLevel gl = Minecraft.m_91087_().f_91073_;
                if (gl != null) {
                    BuuRaidParticles.ground(gl, m.x, m.y - 1.2, m.z, Math.min(9f, m.power), m.color);
                }
            }
            case 14 -> {
                // The key packs downed and giver into one int, b*31 + a; giver 5 and downed 2 give
                // 67. The same value goes into anchor so a later message for that pair replaces
                // this revive.
                Fx3D.cut(kind, m.b * 31 + m.a);
                var e = new Revive(now, t, m.a, m.b, m.color);
                e.anchor = m.b * 31 + m.a;
                Fx3D.add(kind, e);
            }
            case 15 -> {
                // No cut here, so several absorbs can run at once.
                Fx3D.add(kind, new Absorb(now, t, m.a, m.b, m.color));
            }
            case 16 -> {
                // power acts as the dome's final radius; the same point and strength drive the
                // ground particles.
                Fx3D.add(kind, new Shockwave(now, t, m.x, m.y, m.z, m.power, m.color));
                ClientLevel cl = Minecraft.m_91087_().f_91073_;
                if (cl != null) {
                    BuuRaidParticles.ground(cl, m.x, m.y, m.z, m.power, m.color);
                }
            }
            case 17 -> {
                Fx3D.add(kind, new HighFive(now, t, m.x, m.y, m.z));
                ClientLevel hl = Minecraft.m_91087_().f_91073_;
                if (hl != null) {
                    BuuRaidParticles.sparks(hl, m.x, m.y, m.z, 1.0f, 0xFFD54F);
                }
            }
            case 18 -> {
                Fx3D.add(kind, new GooBurst(now, t, m.x, m.y, m.z, m.power, m.color));
            }
            // power is the marker radius, with a floor of 0.5.
            case 28 -> Fx3D.add(kind, new Warn(now, t, m.a, m.x, m.y, m.z,
                    Math.max(0.5f, m.power), m.color));
            case 29 -> {
                // Cut and anchor both use the target id in m.b, so a new beam onto the same target
                // replaces the old one. The constructor also files the beam under its boss in
                // BEAMS.
                Fx3D.cut(kind, m.b);
                var e = new Beam(now, t, m.a, m.b, m.color);
                e.anchor = m.b;
                Fx3D.add(kind, e);
            }
            case 30 -> Fx3D.add(kind, new Rain(now, t, m.a, m.x, m.y, m.z,
                    m.color, Math.max(0.5f, m.power)));
            case 34 -> {
                // Negative ids mean "none": m.b < 0 skips ending the beam on a target, and m.a < 0
                // skips both ending the boss's beams and the spark lookup.
                if (m.b >= 0) {
                    Fx3D.cut(BASE + 29, m.b);
                }
                if (m.a >= 0) {
                    cutBeamsOf(m.a, now);
                }
                ClientLevel cl = Minecraft.m_91087_().f_91073_;
                Entity v = cl == null || m.a < 0 ? null : cl.m_6815_(m.a);
                // Sparks only for power above 0.5, and only if entity m.a is found in the loaded
                // world.
                if (v != null && m.power > 0.5f) {
                    BuuRaidParticles.sparks(cl, v.m_20185_(), v.m_20186_() + 1.2,
                            v.m_20189_(), 1.6f, 0x7FE0FF);
                }
            }
            case 36 -> {
                // One charge per boss: the previous one is cut under the same key that becomes the
                // anchor of the new one.
                Fx3D.cut(kind, m.a);
                var ce = new Charge(now, t, m.a, m.color, Math.max(0.5f, m.power));
                ce.anchor = m.a;
                Fx3D.add(kind, ce);
            }
            case 37 -> Fx3D.add(kind, new KiShot(now, t, m.a, m.x, m.y, m.z,
                    m.color, Math.max(0.5f, m.power)));
            case 38 -> {
                Fx3D.cut(kind, m.a);
                // power becomes the shell radius, never below 1.
                var be = new Barrier(now, t, m.a, m.color, Math.max(1f, m.power));
                be.anchor = m.a;
                Fx3D.add(kind, be);
            }
            case 39 -> {
                // Always ends the boss's barrier. Only when m.b is 1 does it also add shards and
                // sparks; any other b removes it quietly.
                Fx3D.cut(BASE + 38, m.a);
                if (m.b == 1) {
                    Fx3D.add(kind, new Shards(now, 18, m.a, Pal.dark(m.color, 0.35f), 0xFFFFFF));
                    ClientLevel cl = Minecraft.m_91087_().f_91073_;
                    Entity se = cl == null ? null : cl.m_6815_(m.a);
                    if (se != null) {
                        BuuRaidParticles.sparks(cl, se.m_20185_(), se.m_20186_() + 1.2,
                                se.m_20189_(), 2.0f, m.color);
                    }
                }
            }
            // Kinds without a case here are passed on whole, with the shared start time and
            // clamped life.
            default -> BrolyFx3D.spawn(m, now, t);
        }
    }

    /**
     * Boss id to every Beam made for it, filled in the Beam constructor. An entry is removed only
     * by cutBeamsOf, which takes the whole list at once.
     */
    private static final Map<Integer, List<Beam>> BEAMS = new HashMap<>();

    /**
     * Removes the boss's list before walking it, so a second call for the same boss finds nothing.
     * Beams made later start a fresh list.
     */
    private static void cutBeamsOf(int boss, double now) {
        List<Beam> l = BEAMS.remove(boss);
        if (l != null) {
            for (Beam b : l) {
                b.cut(now);
            }
        }
    }

    /**
     * Reads comma-separated "int:int" pairs into {first, second} rows; Orbit uses them as {entity
     * id, color}. Items that lack exactly one colon or don't parse as ints are dropped silently,
     * so "5:255, bad, 7:x" gives one row {5, 255}, and an empty string gives no rows.
     */
    private static int[][] parse(String s) {
        List<int[]> out = new ArrayList<>();
        for (String p : s.split(",")) {
            String[] kv = p.trim().split(":");
            // split(":") on a value like "1:2:3" gives three parts, so that item is skipped rather
            // than cut short.
            if (kv.length == 2) {
                try {
                    out.add(new int[] { Integer.parseInt(kv[0].trim()), Integer.parseInt(kv[1].trim()) });
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return out.toArray(new int[0][]);
    }

    /**
     * Anchor point just in front of the head: 0.15 along the body's forward vector and 0.05 above
     * its top. CandyCharge, CandyBeam and the first Devour tube start here.
     */
    private static double[] head(Body b) {
        double[] f = b.forward();
        return new double[] { b.x + f[0] * 0.15, b.top() + 0.05, b.z + f[2] * 0.15 };
    }

    /**
     * Glow and starburst at the boss's head that swell while the charge lasts; anchored to the
     * boss for cutting.
     */
    static final class CandyCharge extends Effect3D {
        private final int boss;
        private final int color;

        CandyCharge(double s, double life, int boss, int color) {
            // Two extra ticks beyond the given duration leave time for the cut fade-out.
            super(s, life + 2);
            this.boss = boss;
            this.color = color;
            anchor = boss;
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(boss);
            if (b == null) {
                return;
            }
            double[] h = head(b);
            double k = Draw3D.clamp01(age / life);
            float fade = cutFade(c);
            // Flare size runs from 0.25 at the start to 0.6 at k=1, with a ±0.06 shimmer on top.
            double pulse = 0.25 + 0.35 * k + 0.06 * Math.sin(c.time * 1.3);
            Draw3D.flare(c, c.add, h[0], h[1], h[2], pulse, color, 0.9f * fade);
            Draw3D.starburst(c, c.add, h[0], h[1], h[2], 0.5 + k * 0.6, 8, color, 0.7f * fade,
                    c.time * 0.2, (long) start);
        }
    }

    /**
     * Wavy ribbon from the boss's head to the target's center, with a flare at the source and a
     * starburst at the target.
     */
    static final class CandyBeam extends Effect3D {
        private final int boss;
        private final int target;
        private final int color;

        CandyBeam(double s, double life, int boss, int target, int color) {
            super(s, life);
            this.boss = boss;
            this.target = target;
            this.color = color;
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(boss);
            Body t = c.body(target);
            if (b == null || t == null) {
                return;
            }
            double[] a = head(b);
            double[] z = { t.x, t.cy(), t.z };
            float fade = Draw3D.fade(age, life, 1, 4);
            // 24 samples along the line; s runs from 0 to 1 inclusive because the divisor is n-1.
            int n = 24;
            double[][] pts = new double[n][];
            double[] d = Frame.sub(z, a);
            double len = Math.max(0.01, Frame.len(d[0], d[1], d[2]));
            // Horizontal unit vector at right angles to the beam (direction turned 90° about the
            // vertical), used for the sideways wiggle.
            double[] u = Frame.norm(-d[2], 0, d[0]);
            for (int i = 0; i < n; i++) {
                double s = (double) i / (n - 1);
                // The phase scales with the beam length, so a longer beam shows more waves.
                // sin(s·π) is 0 at both ends, which keeps the ribbon fixed to head and target
                // while the middle swings up to 0.18 sideways and 0.12 up and down.
                double wave = Math.sin(s * len * 2.2 - c.time * 1.4) * 0.18
                        * Math.sin(s * Math.PI);
                double[] p = Frame.lerp(a, z, s);
                pts[i] = new double[] {
                        p[0] + u[0] * wave,
                        p[1] + Math.cos(s * len * 2.2 - c.time * 1.4) * 0.12 * Math.sin(s * Math.PI),
                        p[2] + u[2] * wave
                };
            }
            Draw3D.ribbon(c, c.add, pts, 0.32, color, 0.75f * fade);
            Draw3D.ribbon(c, c.add, pts, 0.10, 0xFFFFFF, 0.9f * fade);
            Draw3D.flare(c, c.add, a[0], a[1], a[2], 0.45, color, fade);
            Draw3D.starburst(c, c.add, z[0], z[1], z[2], 1.1, 10, color, fade, c.time * 0.3,
                    (long) start);
        }
    }

    /**
     * Ring of colored sprinkles and a ground disc around a target; when progress for that target
     * rises, cracks of light spread from the center.
     */
    static final class Choco extends Effect3D {
        private static final int[] SPRINKLES = { 0xFF80CB, 0xFFFFFF, 0xFFD54F, 0x4FC3F7, 0x76FF03 };
        private final int target;

        Choco(double s, double life, int target) {
            super(s, life);
            this.target = target;
            anchor = target;
            fadeOut = 2;
        }

        @Override
        public void render(Ctx c, double age) {
            Body t = c.body(target);
            if (t == null) {
                return;
            }
            // Fades in linearly over the first 4 ticks on top of the cut fade.
            float fade = cutFade(c) * (float) Draw3D.clamp01(age / 4);
            double cy = t.y + 0.95;
            // With the default progress of 0 this stays 0 and the crack branch below never runs.
            double crack = Draw3D.clamp01(progress.applyAsDouble(target));
            // 14 sprinkles spaced evenly around a circle turning at 0.09 rad per time unit, with
            // radius wobbling between 0.77 and 0.93.
            for (int i = 0; i < 14; i++) {
                double a = c.time * 0.09 + i * Math.PI * 2 / 14;
                // Alternate sprinkles lean up or down in turn, so the ring looks like two tilted
                // bands rather than a flat circle.
                double tilt = (i % 2 == 0 ? 0.35 : -0.35);
                double rr = 0.85 + 0.08 * Math.sin(c.time * 0.2 + i);
                double x = t.x + Math.cos(a) * rr;
                double z = t.z + Math.sin(a) * rr;
                double y = cy + Math.sin(a) * tilt * rr;
                Draw3D.ball(c, c.solid, x, y, z, 0.05, SPRINKLES[i % SPRINKLES.length], fade);
                Draw3D.flare(c, c.add, x, y, z, 0.12, SPRINKLES[i % SPRINKLES.length],
                        0.5f * fade);
            }
            Draw3D.disc(c, c.add, Frame.at(t.x, t.y + 0.03, t.z), 1.1, 0xFF80CB, 0.35f * fade, 0,
                    0);
            // Cracks show only above 5% progress. At crack 1 each line reaches from 0.25 to 0.75
            // out from the axis and bends 0.2 up or down.
            if (crack > 0.05) {
                for (int i = 0; i < 4; i++) {
                    double a = i * 1.6 + 0.4;
                    double[] from = { t.x + Math.cos(a) * 0.25, cy + 0.35 - i * 0.2, t.z + Math
                            .sin(a) * 0.25 };
                    double[] to = { t.x + Math.cos(a) * (0.25 + 0.5 * crack),
                            cy + 0.35 - i * 0.2 + (i % 2 == 0 ? 0.2 : -0.2) * crack,
                            t.z + Math.sin(a) * (0.25 + 0.5 * crack) };
                    // The seed changes each time c.time crosses a multiple of 3, so the bolts
                    // re-roll their shape in steps instead of every frame.
                    Draw3D.lightning(c, c.add, from, to, (long) start + i * 17 + (long) (c.time / 3),
                            0.025, 0xFFE9C4, (float) (0.4 + 0.6 * crack) * fade, 1);
                }
                Draw3D.flare(c, c.add, t.x, cy, t.z, 0.6 + 0.8 * crack, 0xFFE9C4,
                        (float) (0.25 * crack) * fade);
            }
        }
    }

    /**
     * Short flare and starburst at a fixed spot, taken from the target's position on the first
     * frame the body can be found.
     */
    static final class Flash extends Effect3D {
        private final int target;
        private final int color;
        private double[] at;

        Flash(double s, double life, int target, int color) {
            super(s, life);
            this.target = target;
            this.color = color;
        }

        @Override
        public void render(Ctx c, double age) {
            // at stays null, and nothing is drawn, until the target body appears; after that the
            // flash stays put even if the entity moves.
            if (at == null) {
                Body t = c.body(target);
                if (t == null) {
                    return;
                }
                at = new double[] { t.x, t.y + 0.95, t.z };
            }
            // Linear fade from 1 at birth to 0 at end of life, while the flare grows from 0.6
            // toward 2.2 with easeOut.
            float fade = (float) (1 - Draw3D.clamp01(age / life));
            Draw3D.flare(c, c.add, at[0], at[1], at[2], 0.6 + 1.6 * Draw3D.easeOut(age / life),
                    color, fade);
            Draw3D.starburst(c, c.add, at[0], at[1], at[2], 1.4 * Draw3D.easeOut(age / 4), 10,
                    color, fade, 0, (long) start);
        }
    }

    /**
     * 22 fragments flung out from a point fixed on the first frame, falling under constant
     * gravity; every third one takes the light color.
     */
    static final class Shards extends Effect3D {
        private final int target;
        private final int dark;
        private final int light;
        private double[] at;

        Shards(double s, double life, int target, int dark, int light) {
            super(s, life);
            this.target = target;
            this.dark = dark;
            this.light = light;
        }

        @Override
        public void render(Ctx c, double age) {
            // Same one-time capture as Flash, but at the body's center height.
            if (at == null) {
                Body t = c.body(target);
                if (t == null) {
                    return;
                }
                at = new double[] { t.x, t.cy(), t.z };
            }
            float fade = Draw3D.fade(age, life, 0.5, 8);
            Draw3D.flare(c, c.add, at[0], at[1], at[2], 1.4 * Draw3D.easeOut(age / 6), 0xFFFFFF,
                    0.8f * (float) Draw3D.clamp01(1 - age / 8));
            for (int i = 0; i < 22; i++) {
                // The seeds depend only on start and index, so each fragment keeps the same
                // direction and speed on every frame.
                long s = (long) start * 7 + i;
                double ang = Noise.hash(s) * Math.PI * 2;
                double up = 0.15 + Noise.hash(s + 3) * 0.35;
                double sp = 0.12 + Noise.hash(s + 5) * 0.12;
                double x = at[0] + Math.cos(ang) * sp * age;
                double z = at[2] + Math.sin(ang) * sp * age;
                // Ballistic arc: upward speed between 0.15 and 0.5 minus 0.025·age², so the peak
                // comes at age up/0.05; an upward speed of 0.5 peaks at age 10 with a rise of 2.5.
                double y = at[1] + up * age - 0.025 * age * age;
                Draw3D.ball(c, c.alpha, x, y, z, 0.06 + 0.05 * Noise.hash(s + 9), i % 3 == 0
                        ? light : dark, fade);
            }
        }
    }

    /**
     * Goo tendrils from the boss's head and both hands into the victim, with drips falling off
     * them and a lumpy mass wrapped around the victim.
     */
    static final class Devour extends Effect3D {
        private final int boss;
        private final int victim;
        private final int color;

        Devour(double s, double life, int boss, int victim, int color) {
            super(s, life);
            this.boss = boss;
            this.victim = victim;
            this.color = color;
            anchor = victim;
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(boss);
            Body v = c.body(victim);
            if (b == null || v == null) {
                return;
            }
            float fade = cutFade(c) * (float) Draw3D.clamp01(age / 4);
            int dark = Pal.dark(color, 0.25f);
            // Tube 0 starts at the head and ends 0.4 above the victim's center, offset -0.25
            // sideways. Tubes 1 and 2 start at the two hands and end 0.1 below center, at offsets
            // 0 and +0.25.
            for (int k = 0; k < 3; k++) {
                double[] from = k == 0 ? head(b) : b.hand(k == 1, 0.40);
                // The x offset (k-1)·0.25 spreads the three ends to -0.25, 0 and +0.25 so they
                // don't overlap.
                double[] to = { v.x + (k - 1) * 0.25, v.cy() + (k == 0 ? 0.4 : -0.1), v.z };
                int n = 12;
                double[][] pts = new double[n][];
                double[] radii = new double[n];
                int[] cols = new int[n];
                float[] alphas = new float[n];
                for (int i = 0; i < n; i++) {
                    double s = (double) i / (n - 1);
                    double[] p = Frame.lerp(from, to, s);
                    double w = Math.sin(s * Math.PI) * (0.18 + 0.08 * Math.sin(c.time * 0.5 + k * 2
                            + s * 6));
                    // The -s(1-s)·0.7 term sags the middle by up to 0.175, and the sine bulge bows
                    // it up and sideways.
                    pts[i] = new double[] {
                            p[0], p[1] + w * 0.5 - s * (1 - s) * 0.7, p[2] + w * 0.4
                    };
                    // Radii swell toward the middle of each tube by up to 60% and ripple over
                    // time.
                    radii[i] = (0.10 + 0.05 * Math.sin(c.time * 0.7 + k + s * 5))
                            * (1 + 0.6 * Math.sin(s * Math.PI));
                    cols[i] = i % 3 == 0 ? dark : color;
                    alphas[i] = fade;
                }
                Draw3D.tube(c, c.solid, pts, radii, cols, alphas, 8, 0);
                for (int d = 0; d < 2; d++) {
                    // Two drips per tube, hanging from samples 3 and 7. Each cycle lasts 25 ticks
                    // (0.04 per tick); the drip falls 1.6, shrinks to half size and fades to
                    // nothing, with phase offsets so the drips don't fall together.
                    double ph = (age * 0.04 + d * 0.5 + k * 0.31) % 1.0;
                    double[] drop = pts[3 + d * 4];
                    Draw3D.ball(c, c.solid, drop[0], drop[1] - ph * 1.6, drop[2], 0.06 * (1 - ph
                            * 0.5), color, fade * (float) (1 - ph));
                }
            }
            // Nine blobs in a slow-turning ring whose size follows the victim's width, each
            // pulsing ±12%.
            for (int i = 0; i < 9; i++) {
                double a = i * Math.PI * 2 / 9 + c.time * 0.03;
                double wob = 1 + 0.12 * Math.sin(c.time * 0.35 + i * 1.7);
                double rr = v.width * 0.55 * wob;
                Draw3D.ball(c, c.solid, v.x + Math.cos(a) * rr * 0.6, v.y + 0.35 + 0.12 * Math.sin(
                        c.time * 0.3 + i), v.z + Math.sin(a) * rr * 0.6, 0.42 * wob, i % 2 == 0
                        ? color : Pal.mix(color, dark, 0.4f), fade);
            }
            Draw3D.flare(c, c.add, v.x, v.y + 0.7, v.z, 0.9, Pal.light(color, 0.5f), 0.35f * fade);
        }
    }

    /**
     * Huge energy ball swelling above the boss, with lightning flicking off it and rocks
     * spiralling up from below into it.
     */
    static final class PlanetBall extends Effect3D {
        private final int boss;
        private final int color;

        PlanetBall(double s, double life, int boss, int color) {
            // Two extra ticks for fading out after the size has reached its peak.
            super(s, life + 2);
            this.boss = boss;
            this.color = color;
            anchor = boss;
            fadeOut = 4;
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(boss);
            if (b == null) {
                return;
            }
            double k = Draw3D.easeOut(Draw3D.clamp01(age / life));
            // Radius eases from 0.6 to 6.1 over the life.
            double r = 0.6 + 5.5 * k;
            double cx = b.x;
            // The center is lifted by the radius itself, so the ball's bottom stays 0.6 above the
            // boss's top however large it gets.
            double cy = b.top() + 0.6 + r;
            double cz = b.z;
            float fade = cutFade(c);
            Draw3D.energyBall(c, c.alpha, cx, cy, cz, r, 0xFFFFFF, color, 0x8E24AA, fade, 1f,
                    (long) start);
            Draw3D.flare(c, c.add, cx, cy, cz, r * 2.4, color, 0.5f * fade);
            Draw3D.shell(c, c.add, cx, cy, cz, r * 1.15, Pal.vivid(color), 0f, 0.6f * fade, 1f);
            // Lightning seeds come from c.time in steps of 3, so the three bolts jump to new
            // angles in bursts.
            long tick = (long) (c.time / 3);
            for (int i = 0; i < 3; i++) {
                long s = Noise.mixSeed(tick, i);
                double ang = Noise.hash(s) * Math.PI * 2;
                double el = Noise.signed(s + 1) * 1.2;
                double[] from = { cx + Math.cos(ang) * r, cy + Math.sin(el) * r, cz + Math.sin(
                        ang) * r };
                double[] to = { cx + Math.cos(ang) * (r + 3 + 3 * k), cy + Math.sin(el) * (r + 2),
                        cz + Math.sin(ang) * (r + 3 + 3 * k) };
                Draw3D.lightning(c, c.add, from, to, s, 0.05, 0xF8BBD0, 0.9f * fade, 1);
            }
            // Inside this loop, life is a local per-rock cycle length of 40 to 70 ticks that hides
            // the effect's own life field.
            for (int i = 0; i < 14; i++) {
                long s = (long) start * 13 + i;
                // Each rock starts at a random point in its own cycle, so the 14 don't move in
                // step.
                double life = 40 + 30 * Noise.hash(s);
                double ph = ((age + Noise.hash(s + 1) * life) % life) / life;
                double ang = Noise.hash(s + 2) * Math.PI * 2 + ph * 3;
                double rad = (8 + 6 * Noise.hash(s + 3)) * (1 - ph * 0.8);
                // Height goes from 10 below the boss's feet up to the ball's center as ph runs
                // from 0 to 1, while the spiral radius shrinks to 20% of its start.
                double y = b.y - 10 + (cy - b.y + 10) * ph;
                Draw3D.ball(c, c.solid, cx + Math.cos(ang) * rad, y, cz + Math.sin(ang) * rad,
                        0.2 + 0.25 * Noise.hash(s + 4), 0x7E6B5A, fade);
            }
        }
    }

    /**
     * Orbs leave their owners' palms, circle a center that tightens and speeds up, then all merge
     * into that center at the end. The center follows the boss, or the given fallback point if the
     * boss isn't found.
     */
    static final class Orbit extends Effect3D {
        private final int boss;
        private final int[][] orbs;
        private final double[] fallback;

        Orbit(double s, double life, int boss, int[][] orbs, double[] fallback) {
            // Stored life is the given duration plus 2, which is why orbitPos works with life - 2.
            super(s, life + 2);
            this.boss = boss;
            this.orbs = orbs;
            this.fallback = fallback;
        }

        /**
         * Asked for again every frame so the formation tracks a moving boss.
         */
        private double[] center(Ctx c) {
            Body b = c.body(boss);
            return b != null ? new double[] { b.x, b.cy(), b.z } : fallback;
        }

        /**
         * Position of orb i of n at age a, defined from age 12 on. Radius shrinks from 4.6 to 0.92
         * over span = duration - 14, and in the last 8 ticks of the duration the point slides into
         * the center. With duration 100, span is 86 and the slide runs from age 92 to 100.
         */
        private double[] orbitPos(double[] ctr, int i, int n, double a) {
            double span = life - 2 - 14;
            double k = Draw3D.clamp01((a - 12) / span);
            // 2πi/n spreads the orbs evenly; the linear plus quadratic terms in (a-12) make the
            // spin speed up over time. max(1, n) avoids dividing by zero when there are no orbs.
            double spin = Math.PI * 2 * i / Math.max(1, n) + 0.06 * (a - 12) + 0.0016 * (a - 12)
                    * (a - 12);
            double rad = 4.6 * (1 - 0.8 * Draw3D.easeIn(k));
            // Vertical bob of 0.8 that dies out as the orbit closes.
            double y = ctr[1] + 0.8 * Math.sin(spin * 1.5 + i) * (1 - k);
            double conv = Draw3D.clamp01((a - (life - 2 - 8)) / 8);
            double[] p = { ctr[0] + Math.cos(spin) * rad, y, ctr[2] + Math.sin(spin) * rad };
            return Frame.lerp(p, ctr, Draw3D.easeIn(conv));
        }

        @Override
        public void render(Ctx c, double age) {
            double[] ctr = center(c);
            int n = orbs.length;
            float fade = Draw3D.fade(age, life, 1, 3);
            for (int i = 0; i < n; i++) {
                int color = orbs[i][1];
                Body p = c.body(orbs[i][0]);
                double[] hand = p != null ? p.palms(0.5) : ctr;
                double[] pos;
                // First 12 ticks: the orb eases from the owner's palms, or from the center if that
                // owner isn't found, to the point where its orbit begins, with a trail back to the
                // hand.
                if (age < 12) {
                    double[] entry = orbitPos(ctr, i, n, 12);
                    pos = Frame.lerp(hand, entry, Draw3D.easeOut(age / 12));
                    Draw3D.trail(c, c.add, new double[][] { pos, Frame.lerp(hand, pos, 0.5), hand },
                            0.35, color, 0.9f * fade);
                } else {
                    pos = orbitPos(ctr, i, n, age);
                    double[][] tail = new double[7][];
                    for (int j = 0; j < 7; j++) {
                        // Tail points are earlier orbit positions 1.2 ticks apart; they are
                        // clamped at 12 so none fall inside the entry phase, where orbitPos isn't
                        // meant to be used.
                        tail[j] = orbitPos(ctr, i, n, Math.max(12, age - j * 1.2));
                    }
                    Draw3D.trail(c, c.add, tail, 0.5, color, 0.85f * fade);
                }
                Draw3D.kiOrb(c, pos[0], pos[1], pos[2], 0.55, color, fade, 1f, i * 31L + (long) start);
            }
            // The central flare brightens and grows from 0.8 to 3.3 as the orbit closes.
            double k = Draw3D.clamp01((age - 12) / Math.max(1, life - 14));
            Draw3D.flare(c, c.add, ctr[0], ctr[1], ctr[2], 0.8 + 2.5 * k, 0xFFFFFF, (float) (0.25
                    + 0.5 * k) * fade);
        }
    }

    /**
     * Healing stream from the giver's palms to the downed body, with motes rising around it; keyed
     * for cutting by the packed pair anchor set in spawn.
     */
    static final class Revive extends Effect3D {
        private final int giver;
        private final int downed;
        private final int color;

        Revive(double s, double life, int giver, int downed, int color) {
            super(s, life);
            this.giver = giver;
            this.downed = downed;
            this.color = color;
        }

        @Override
        public void render(Ctx c, double age) {
            Body g = c.body(giver);
            Body d = c.body(downed);
            if (g == null || d == null) {
                return;
            }
            float fade = Draw3D.fade(age, life, 3, 6) * cutFade(c);
            double[] a = g.palms(0.45);
            // Aims at 45% of the downed body's height rather than its feet.
            double[] b = { d.x, d.y + d.height * 0.45, d.z };
            int n = 14;
            double[][] pts = new double[n][];
            for (int i = 0; i < n; i++) {
                double s = (double) i / (n - 1);
                double[] p = Frame.lerp(a, b, s);
                pts[i] = new double[] {
                        p[0], p[1] + Math.sin(s * Math.PI) * 0.25 + Math.sin(c.time * 0.9 + s * 9)
                                * 0.05, p[2]
                };
            }
            Draw3D.ribbon(c, c.add, pts, 0.28, color, 0.6f * fade);
            Draw3D.ribbon(c, c.add, pts, 0.08, 0xFFFFFF, 0.8f * fade);
            Draw3D.flare(c, c.add, a[0], a[1], a[2], 0.5, color, 0.9f * fade);
            Draw3D.flare(c, c.add, b[0], b[1], b[2], 0.9, color, 0.6f * fade);
            for (int i = 0; i < 6; i++) {
                // Six motes in a 20-tick cycle (0.05 per tick), each rising 2 blocks and fading as
                // it goes, spread by i/6 so one is always in flight.
                double ph = (age * 0.05 + i / 6.0) % 1;
                double ang = i * 1.7 + age * 0.1;
                Draw3D.flare(c, c.add, d.x + Math.cos(ang) * 0.5, d.y + ph * 2, d.z + Math.sin(ang)
                        * 0.5, 0.12, color, (float) (1 - ph) * fade);
            }
        }
    }

    /**
     * The victim turns into a blob that first swells in place, then travels into the boss, linked
     * to the boss's hand by a tendril.
     */
    static final class Absorb extends Effect3D {
        private final int boss;
        private final int victim;
        private final int color;
        private double[] start0;

        Absorb(double s, double life, int boss, int victim, int color) {
            super(s, life);
            this.boss = boss;
            this.victim = victim;
            this.color = color;
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(boss);
            Body v = c.body(victim);
            // The victim's center is captured once, on the first frame it is seen. After that the
            // blob travels from that fixed point even if the victim moves or is gone.
            if (start0 == null && v != null) {
                start0 = new double[] { v.x, v.cy(), v.z };
            }
            if (start0 == null || b == null) {
                return;
            }
            double k = Draw3D.clamp01(age / life);
            // Swells with overshoot over the first 35% of the life, then holds.
            double grow = Draw3D.easeBack(Draw3D.clamp01(k / 0.35));
            // Travel starts at 45% of the life and ends at 100%; at k = 0.725 the input is 0.5,
            // and easeIn keeps most of the movement near the end.
            double travel = Draw3D.easeIn(Draw3D.clamp01((k - 0.45) / 0.55));
            double[] into = { b.x, b.cy(), b.z };
            double[] at = Frame.lerp(start0, into, travel);
            // Shrinks to 25% of its swollen size by the time it reaches the boss.
            double r = 1.05 * grow * (1 - 0.75 * travel);
            float fade = Draw3D.fade(age, life, 1, 3);
            int dark = Pal.dark(color, 0.3f);
            for (int i = 0; i < 7; i++) {
                double a = i * Math.PI * 2 / 7 + c.time * 0.05;
                double wob = 1 + 0.15 * Math.sin(c.time * 0.45 + i * 2.1);
                double off = r * 0.35;
                Draw3D.ball(c, c.solid, at[0] + Math.cos(a) * off, at[1] + Math.sin(c.time * 0.3
                        + i) * off * 0.5, at[2] + Math.sin(a) * off, r * 0.62 * wob, i % 3 == 0
                        ? dark : color, fade);
            }
            Draw3D.flare(c, c.add, at[0] - r * 0.3, at[1] + r * 0.4, at[2], r * 0.5, 0xFFFFFF,
                    0.35f * fade);
            // The tendril from the boss's hand appears only after 15% of the life, once the blob
            // has begun to swell.
            if (k > 0.15) {
                int n = 10;
                double[][] pts = new double[n][];
                double[] radii = new double[n];
                int[] cols = new int[n];
                float[] alphas = new float[n];
                double[] from = b.hand(true, 0.5);
                for (int i = 0; i < n; i++) {
                    double s = (double) i / (n - 1);
                    double[] p = Frame.lerp(from, at, s);
                    pts[i] = new double[] {
                            p[0],
                            p[1] + Math.sin(s * Math.PI) * 0.4 + Math
                                    .sin(c.time * 0.6 + s * 7) * 0.06, p[2]
                    };
                    radii[i] = 0.16 * (1 - 0.4 * Math.sin(s * Math.PI)) * (1 - travel * 0.5);
                    cols[i] = i % 2 == 0 ? color : dark;
                    alphas[i] = fade;
                }
                Draw3D.tube(c, c.solid, pts, radii, cols, alphas, 8, 0);
            }
        }
    }

    /**
     * Half-dome ground wave spreading from a fixed point out to the given radius, with a central
     * flare that shrinks away.
     */
    static final class Shockwave extends Effect3D {
        private final double x;
        private final double y;
        private final double z;
        private final double radius;
        private final int color;

        Shockwave(double s, double life, double x, double y, double z, double radius, int color) {
            super(s, life);
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.color = color;
        }

        @Override
        public void render(Ctx c, double age) {
            // easeOut makes the dome spread fast at first and then slow; it never draws smaller
            // than 0.3.
            double k = Draw3D.easeOut(Draw3D.clamp01(age / life));
            // Dome alpha uses fade², so it fades faster than the flare, which uses fade directly.
            float fade = (float) (1 - Draw3D.clamp01(age / life));
            Draw3D.dome(c, c.add, Frame.at(x, y, z), Math.max(0.3, radius * k),
                    Pal.light(color, 0.4f), 0, 0.45f * fade * fade, 0, Math.PI / 2);
            Draw3D.flare(c, c.add, x, y + 1, z, 2.5 * (1 - k), color, 0.8f * fade);
        }
    }

    /**
     * Short starburst and flare at a fixed point, with no entity link.
     */
    static final class HighFive extends Effect3D {
        private final double x;
        private final double y;
        private final double z;

        HighFive(double s, double life, double x, double y, double z) {
            super(s, life);
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public void render(Ctx c, double age) {
            float fade = Draw3D.fade(age, life, 0.5, 10);
            Draw3D.starburst(c, c.add, x, y, z, 1.6 * Draw3D.easeOut(age / 5), 14, 0xFFD54F, fade,
                    0, (long) start);
            Draw3D.flare(c, c.add, x, y, z, 1.2, 0xFFFFFF, fade);
        }
    }

    /**
     * Ground marker showing where a hit will land. It can follow an entity at first, fills in as
     * the strike time nears, and flashes in the last stretch.
     */
    static final class Warn extends Effect3D {
        private final int follow;
        private final double radius;
        private final int color;
        private final double warnLife;
        private double x;
        private double y;
        private double z;

        Warn(double s, double life, int follow, double x, double y, double z, double radius,
                int color) {
            // The stored life gets 5 extra ticks for a fade-out after the warning ends; warnLife
            // keeps the given duration for the timing below.
            super(s, life + 5);
            this.warnLife = life;
            this.follow = follow;
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.color = color;
        }

        /**
         * Returns the distance to the marker's current point instead of any entity's, since the
         * marker may stop following.
         */
        @Override
        public double distSq(Ctx c) {
            return c.distSq(x, y, z);
        }

        @Override
        public void render(Ctx c, double age) {
            // Follows only when follow >= 0 and more than 8 ticks remain, so the marker locks in
            // place before the hit. If the body vanishes it keeps its last spot.
            if (follow >= 0 && age < warnLife - 8) {
                Body b = c.body(follow);
                if (b != null) {
                    x = b.x;
                    y = b.y + 0.05;
                    z = b.z;
                }
            }
            double k = Draw3D.clamp01(age / Math.max(1, warnLife));
            // Fades in over the first 3 ticks, then after warnLife fades out over 5, which matches
            // the 5-tick extension.
            float fade = age > warnLife ? (float) Draw3D.clamp01(1 - (age - warnLife) / 5)
                    : (float) Draw3D.clamp01(age / 3);
            Frame f = Frame.at(x, y + 0.04, z);
            double r = radius;
            // The fill grows from 8% to full radius with easeIn, so it speeds up toward the
            // strike.
            Draw3D.disc(c, c.add, f, r * (0.08 + 0.92 * Draw3D.easeIn(k)), color, 0.12f * fade,
                    color, 0.42f * fade);
            Draw3D.ring(c, c.add, f, r - 0.10, r, color, 0.95f * fade, 0.95f * fade);
            Draw3D.ring(c, c.add, f, r, r + 0.18, color, 0.5f * fade, 0f);
            // A band sweeps in from the rim to the center. Its rate rises from 0.05 to 0.17 per
            // tick as k grows, so the period drops from 20 ticks to about 6.
            double ph = (age * (0.05 + 0.12 * k)) % 1;
            Draw3D.band(c, c.add, f, r * (1 - ph), 0.22, 0xFFFFFF, 0.35f * fade * (float) (1 - ph));
            for (int i = 0; i < 4; i++) {
                double a = i * Math.PI / 2 + Math.PI / 4;
                Draw3D.flatLine(c, c.add, f, Math.cos(a) * r * 0.55, Math.sin(a) * r * 0.55, Math
                        .cos(a) * r * 0.9, Math.sin(a) * r * 0.9, 0.14, color, 0.7f * fade);
            }
            // White flash ring over the last 15% of the warning, rising from 0 at k = 0.85 to full
            // at k = 1.
            if (k > 0.85) {
                float flash = (float) ((k - 0.85) / 0.15);
                Draw3D.ring(c, c.add, f, r - 0.25, r + 0.05, 0xFFFFFF, 0.8f * flash * fade, 0.8f *
                        flash * fade);
            }
        }
    }

    /**
     * Beam struggle: the boss's beam and a return beam from the target meet at a clash point whose
     * place along the line comes from the progress hook. It is anchored to the target for cuts and
     * also filed under the boss in BEAMS.
     */
    static final class Beam extends Effect3D {
        private final int boss;
        private final int target;
        private final int color;

        Beam(double s, double life, int boss, int target, int color) {
            super(s, life);
            this.boss = boss;
            this.target = target;
            this.color = color;
            fadeOut = 6;
            List<Beam> l = BEAMS.computeIfAbsent(boss, k -> new ArrayList<>());
            l.add(this);
            // Each new beam is appended to the boss's list, so cutBeamsOf ends every beam of that
            // boss; a single beam can also be ended through Fx3D.cut on its target anchor.
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(boss);
            Body t = c.body(target);
            if (b == null || t == null) {
                return;
            }
            float fade = cutFade(c) * (float) Draw3D.clamp01(age / 3);
            double[] from = b.palms(0.7);
            double[] to = t.palms(0.45);
            // Progress is read for the target, not for the boss.
            double p = Draw3D.clamp01(progress.applyAsDouble(target));
            // Clash fraction = 0.08 + 0.84·(1-p) from the boss's palms. At p = 0 (the default) it
            // sits at 0.92, near the target; at p = 0.5 it is halfway; at p = 1 it is at 0.08,
            // near the boss.
            double[] clash = Frame.lerp(from, to, 0.08 + 0.84 * (1 - p));
            double pulse = 1 + 0.08 * Math.sin(c.time * 1.7);
            beam(c, from, clash, 0.42 * pulse, color, fade, (long) start);
            beam(c, to, clash, 0.34 * pulse, 0x7FE0FF, fade, (long) start + 7);
            double r = 0.9 + 0.25 * Math.sin(c.time * 2.3);
            Draw3D.energyBall(c, c.alpha, clash[0], clash[1], clash[2], r, 0xFFFFFF, Pal.light(
                    color, 0.3f), 0x7FE0FF, fade, 1f, (long) start);
            Draw3D.flare(c, c.add, clash[0], clash[1], clash[2], r * 3.2, 0xFFE0F0, 0.6f * fade);
            // Seeds change every 2 time units and include start, so two beams at once don't spark
            // alike.
            long tick = (long) (c.time / 2);
            for (int i = 0; i < 4; i++) {
                long s = Noise.mixSeed(tick, i + (int) start);
                double ang = Noise.hash(s) * Math.PI * 2;
                double el = Noise.signed(s + 1) * 1.3;
                double len = 1.4 + 1.6 * Noise.hash(s + 2);
                double[] end = { clash[0] + Math.cos(ang) * Math.cos(el) * len, clash[1] + Math
                        .sin(el) * len, clash[2] + Math.sin(ang) * Math.cos(el) * len };
                Draw3D.lightning(c, c.add, clash, end, s, 0.035, i % 2 == 0 ? color : 0x7FE0FF, 0.9f
                        * fade, 1);
            }
        }
    }

    /**
     * Draws one energy beam from a to b: a core tube, a wider additive glow, two helical ribbons
     * wrapped around it and an orb at the source. Shared by both sides of Beam.
     */
    private static void beam(Ctx c, double[] a, double[] b, double thick, int rgb, float alpha,
            long seed) {
        double len = Frame.len(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
        // Skips beams shorter than 0.05 or nearly invisible, so the direction normalized below
        // never comes from a near-zero vector.
        if (len < 0.05 || alpha <= 0.01f) {
            return;
        }
        // Two segments per block, clamped to 2..40; a 7.3-block beam gets 14 segments and 15
        // sample points.
        int n = Math.max(2, Math.min(40, (int) (len * 2)));
        double[][] pts = new double[n + 1][];
        double[] radii = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            double k = (double) i / n;
            pts[i] = Frame.lerp(a, b, k);
            radii[i] = thick * (0.8 + 0.25 * k + 0.06 * Math.sin(k * 18 - c.time * 1.5));
        }
        int sides = c.seg(16);
        Draw3D.tube(c, c.alpha, pts, radii, new int[] { rgb }, new float[] { alpha }, sides, 4);
        // The glow tube uses the same points at 1.6 times the core radius.
        double[] glow = new double[radii.length];
        for (int i = 0; i < glow.length; i++) {
            glow[i] = radii[i] * 1.6;
        }
        Draw3D.tube(c, c.add, pts, glow, new int[] { Pal.vivid(rgb) }, new float[] { alpha * 0.45f },
                sides, 1);
        double[] d = Frame.norm(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
        // A helper axis not parallel to the beam, so the cross product gives a usable
        // perpendicular: world up unless the beam is within about 25° of vertical, then the x
        // axis.
        double[] helper = Math.abs(d[1]) < 0.9 ? new double[] { 0, 1, 0 } : new double[] { 1, 0, 0 };
        double[] u = Frame.cross(d, helper);
        u = Frame.norm(u[0], u[1], u[2]);
        double[] v = Frame.cross(d, u);
        // Helices use three times the tube's sample count, with at least 8 steps, so the spiral
        // stays smooth.
        int m = Math.max(8, n * 3);
        for (int h = 0; h < 2; h++) {
            double[][] sp = new double[m + 1][];
            for (int i = 0; i <= m; i++) {
                double k = (double) i / m;
                // The two helices are π apart. The turn count grows with beam length at 2.6 rad
                // per block, and they scroll with c.time.
                double ang = k * len * 2.6 - c.time * 0.9 + h * Math.PI;
                double rr = thick * 1.35;
                double[] p = Frame.lerp(a, b, k);
                sp[i] = new double[] {
                        p[0] + (u[0] * Math.cos(ang) + v[0] * Math.sin(ang)) * rr,
                        p[1] + (u[1] * Math.cos(ang) + v[1] * Math.sin(ang)) * rr,
                        p[2] + (u[2] * Math.cos(ang) + v[2] * Math.sin(ang)) * rr
                };
            }
            Draw3D.ribbon(c, c.add, sp, thick * 0.35, Pal.light(rgb, 0.5f), alpha * 0.6f);
        }
        // The orb sits at point a, the source end, not at the clash.
        Draw3D.kiOrb(c, a[0], a[1], a[2], thick * 1.5, rgb, alpha, 1f, seed);
    }

    /**
     * Ki ball lobbed in an arc from the boss, or from 14 above the target if the boss isn't found,
     * down to just above the target point.
     */
    static final class Rain extends Effect3D {
        private final int boss;
        private final double x;
        private final double y;
        private final double z;
        private final int color;
        private final double size;
        private double[] from;

        Rain(double s, double life, int boss, double x, double y, double z, int color, double size) {
            // Stored life is the duration plus 1, so life - 1 below is the given duration and the
            // ball lands exactly at that age, then holds one more tick.
            super(s, life + 1);
            this.boss = boss;
            this.x = x;
            this.y = y;
            this.z = z;
            this.color = color;
            this.size = size;
        }

        @Override
        public void render(Ctx c, double age) {
            if (from == null) {
                Body b = c.body(boss);
                // The launch point is fixed on the first frame, so the arc doesn't bend if the
                // boss moves.
                from = b != null ? new double[] { b.x, b.top() + 1.2, b.z } : new double[] { x,
                        y + 14, z };
            }
            // easeIn makes the ball move slowly at first and speed up as it falls.
            double k = Draw3D.easeIn(Draw3D.clamp01(age / Math.max(1, life - 1)));
            // Bezier control point midway across and 4 above the higher end, which makes the arc
            // peak above both.
            double[] mid = { (from[0] + x) * 0.5, Math.max(from[1], y) + 4, (from[2] + z) * 0.5 };
            double[] pos = bezier(from, mid, new double[] { x, y + 0.3, z }, k);
            double[][] tail = new double[6][];
            // Six tail samples 0.05 apart in curve time, clamped at the start.
            for (int i = 0; i < 6; i++) {
                tail[i] = bezier(from, mid, new double[] { x, y + 0.3, z },
                        Math.max(0, k - i * 0.05));
            }
            Draw3D.trail(c, c.add, tail, 0.35 * size, color, 0.85f);
            Draw3D.kiOrb(c, pos[0], pos[1], pos[2], 0.35 * size, color, 1f, 1f, (long) start);
        }

        /**
         * Quadratic Bezier curve: (1-t)²·a + 2(1-t)t·b + t²·e, giving a at t=0 and e at t=1.
         */
        private static double[] bezier(double[] a, double[] b, double[] e, double t) {
            double u = 1 - t;
            return new double[] {
                    u * u * a[0] + 2 * u * t * b[0] + t * t * e[0],
                    u * u * a[1] + 2 * u * t * b[1] + t * t * e[1],
                    u * u * a[2] + 2 * u * t * b[2] + t * t * e[2]
            };
        }
    }

    /**
     * Straight-line ki shot from the boss's palms (fixed on the first frame), or from 1 above the
     * target point without a boss, to the target point.
     */
    static final class KiShot extends Effect3D {
        private final int boss;
        private final double x;
        private final double y;
        private final double z;
        private final int color;
        private final double size;
        private double[] from;

        KiShot(double s, double life, int boss, double x, double y, double z, int color,
                double size) {
            super(s, life + 1);
            this.boss = boss;
            this.x = x;
            this.y = y;
            this.z = z;
            this.color = color;
            this.size = size;
        }

        @Override
        public void render(Ctx c, double age) {
            if (from == null) {
                Body b = c.body(boss);
                // The fallback start is 1 block above the target, which makes a short drop.
                from = b != null ? b.palms(0.6) : new double[] { x, y + 1, z };
            }
            // Linear speed, arriving at age = given duration, as in Rain's timing.
            double k = Draw3D.clamp01(age / Math.max(1, life - 1));
            double[] to = { x, y, z };
            double[] pos = Frame.lerp(from, to, k);
            double[][] tail = new double[6][];
            for (int i = 0; i < 6; i++) {
                tail[i] = Frame.lerp(from, to, Math.max(0, k - i * 0.04));
            }
            Draw3D.trail(c, c.add, tail, 0.30 * size, color, 0.85f);
            Draw3D.kiOrb(c, pos[0], pos[1], pos[2], 0.32 * size, color, 1f, 1f, (long) start);
        }
    }

    /**
     * Ki orb growing at the boss's palms, or above its head for sizes over 1.2, while motes stream
     * inward; one per boss through its cut key.
     */
    static final class Charge extends Effect3D {
        private final int boss;
        private final int color;
        private final double size;

        Charge(double s, double life, int boss, int color, double size) {
            super(s, life + 2);
            this.boss = boss;
            this.color = color;
            this.size = size;
            fadeOut = 3;
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(boss);
            if (b == null) {
                return;
            }
            double k = Draw3D.easeOut(Draw3D.clamp01(age / Math.max(1, life - 2)));
            float fade = cutFade(c) * Draw3D.fade(age, life, 2, 2);
            // Large charges (size over 1.2) move above the head so they don't hide the body.
            double[] at = size > 1.2 ? new double[] { b.x, b.top() + 0.9, b.z } : b.palms(0.55);
            // Radius grows from 0.15·size to 0.7·size with easeOut over the charge time.
            double r = (0.15 + 0.55 * k) * size;
            Draw3D.kiOrb(c, at[0], at[1], at[2], r, color, fade, 1f, (long) start);
            Draw3D.flare(c, c.add, at[0], at[1], at[2], r * 4, color, 0.35f * fade);
            for (int i = 0; i < 8; i++) {
                // Eight motes on a 1/0.06 ≈ 16.7-tick cycle, each moving inward from 2.6 to the
                // orb and brightening as it gets near.
                double ph = (age * 0.06 + i / 8.0) % 1;
                long s = (long) start * 3 + i;
                double ang = Noise.hash(s) * Math.PI * 2;
                double el = Noise.signed(s + 1) * 1.2;
                double rr = 2.6 * (1 - ph);
                Draw3D.flare(c, c.add, at[0] + Math.cos(ang) * Math.cos(el) * rr, at[1] + Math.sin(
                        el) * rr, at[2] + Math.sin(ang) * Math.cos(el) * rr, 0.08 + 0.06 * ph,
                        0xFFFFFF, (float) ph * fade);
            }
        }
    }

    /**
     * Spherical shield around the boss that pops in, pulses, and shifts toward a warning tint with
     * a faster beat in the last 40% of its life.
     */
    static final class Barrier extends Effect3D {
        private final int boss;
        private final int color;
        private final double radius;

        Barrier(double s, double life, int boss, int color, double radius) {
            super(s, life);
            this.boss = boss;
            this.color = color;
            this.radius = radius;
            fadeOut = 3;
        }

        @Override
        public void render(Ctx c, double age) {
            Body b = c.body(boss);
            if (b == null) {
                return;
            }
            float fade = cutFade(c) * Draw3D.fade(age, life, 3, 3);
            // easeBack over 5 ticks gives the shell a short overshoot as it appears.
            double pop = Draw3D.easeBack(Draw3D.clamp01(age / 5));
            double r = radius * pop * (1 + 0.025 * Math.sin(c.time * 0.6));
            double cy = b.y + b.height * 0.5;
            // 0 until 60% of the life, then a ramp to 1 at the end; for a life of 100 it starts at
            // age 60 and reaches 0.5 at age 80.
            double warn = Draw3D.clamp01((age - life * 0.6) / (life * 0.4));
            int tint = Pal.mix(Pal.light(color, 0.35f), 0xFF4A4A, (float) warn);
            // Pulse speed rises from 0.5 to 1.7 as warn goes from 0 to 1.
            float beat = (float) (0.8 + 0.2 * Math.sin(c.time * (0.5 + 1.2 * warn)));
            Draw3D.shell(c, c.add, b.x, cy, b.z, r, tint, 0.05f * fade, 0.75f * fade * beat, 0.35f);
            Draw3D.shell(c, c.add, b.x, cy, b.z, r * 0.97, Pal.vivid(color), 0.03f * fade, 0.35f
                    * fade, 0f);
            Draw3D.flare(c, c.add, b.x, cy, b.z, r * 1.6, color, 0.18f * fade);
            Draw3D.ring(c, c.add, Frame.at(b.x, b.y + 0.05, b.z), r * 0.92, r * 1.02, tint, 0f,
                    0.55f * fade);
            // Three arcs between random points on the shell surface, re-rolled every 3 time units;
            // the first one is white.
            long tick = (long) (c.time / 3);
            for (int i = 0; i < 3; i++) {
                long s = Noise.mixSeed(tick, i + (int) start);
                double a0 = Noise.hash(s) * Math.PI * 2;
                double e0 = Noise.signed(s + 1) * 1.1;
                double a1 = a0 + Noise.signed(s + 2) * 0.9;
                double e1 = e0 + Noise.signed(s + 3) * 0.7;
                double[] p0 = { b.x + Math.cos(a0) * Math.cos(e0) * r, cy + Math.sin(e0) * r, b.z
                        + Math.sin(a0) * Math.cos(e0) * r };
                double[] p1 = { b.x + Math.cos(a1) * Math.cos(e1) * r, cy + Math.sin(e1) * r, b.z
                        + Math.sin(a1) * Math.cos(e1) * r };
                Draw3D.lightning(c, c.add, p0, p1, s, 0.03, i == 0 ? 0xFFFFFF : tint, 0.85f * fade,
                        1);
            }
        }
    }

    /**
     * Goo splash at a point: a central blob that pops and shrinks, plus 14 droplets thrown out on
     * ballistic paths.
     */
    static final class GooBurst extends Effect3D {
        private final double x;
        private final double y;
        private final double z;
        private final double size;
        private final int color;

        GooBurst(double s, double life, double x, double y, double z, double size, int color) {
            super(s, life);
            this.x = x;
            this.y = y;
            this.z = z;
            // Size has a floor of 0.3 so a tiny or zero power still gives visible drops.
            this.size = Math.max(0.3, size);
            this.color = color;
        }

        @Override
        public void render(Ctx c, double age) {
            float fade = Draw3D.fade(age, life, 0.5, 6);
            int dark = Pal.dark(color, 0.3f);
            // Swells with overshoot over 4 ticks, then shrinks to nothing over the next 6. The
            // blob is skipped once pop drops below 0.02.
            double pop = Draw3D.easeBack(Draw3D.clamp01(age / 4)) * (1 - Draw3D.clamp01((age - 4)
                    / 6));
            if (pop > 0.02) {
                Draw3D.ball(c, c.solid, x, y, z, 0.45 * size * pop, color, fade);
            }
            for (int i = 0; i < 14; i++) {
                long s = (long) start * 5 + i;
                double ang = Noise.hash(s) * Math.PI * 2;
                double sp = (0.08 + Noise.hash(s + 1) * 0.12) * size;
                double px = x + Math.cos(ang) * sp * age;
                double pz = z + Math.sin(ang) * sp * age;
                // Droplets rise at 0.15 to 0.35 per tick with gravity 0.022; a 0.35 rise peaks
                // near age 8. Outward speed scales with size.
                double py = y + (0.15 + Noise.hash(s + 2) * 0.20) * age - 0.022 * age * age;
                double r = (0.06 + 0.05 * Noise.hash(s + 3)) * size + 0.03;
                Draw3D.ball(c, c.solid, px, py, pz, r, i % 3 == 0 ? dark : color, fade);
            }
        }
    }
}
