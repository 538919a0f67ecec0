package com.evsatec.client.masters.fx3d.fx;

import com.evsatec.client.masters.fx3d.Body;
import com.evsatec.client.masters.fx3d.Ctx;
import com.evsatec.client.masters.fx3d.Draw3D;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Frame;
import com.evsatec.client.masters.fx3d.Pal;

/**
 * Effects for Whis's moves: a rewind with afterimages and a clock, a ring of hexagon panes, a
 * hexagon guard block and a neck chop with an optional knockout daze.
 */
public final class WhisFx {

    private WhisFx() {}

    /**
     * A trail of afterimages from the cast point to where the caster now stands, a clock turning
     * backwards beside him and bands rising past him.
     */
    public static final class Rewind extends Effect3D {
        private final int caster;
        private final double[] from;     // center of the caster at the cast point
        private final int color;
        private double[] to;             // where the caster now stands
        private float yaw;               // his body yaw, tracked during the first frames
        private double height = 1.8;

        public Rewind(double start, int caster, double[] fromCenter, int color) {
            super(start, 22);
            this.caster = caster;
            this.from = fromCenter;
            this.color = color;
        }

        @Override
        public void render(Ctx ctx, double age) {
            Body body = ctx.body(caster);
            // Follow the caster for the first frames, then keep the last known position.
            if (body != null && (to == null || age < 6)) {
                to = new double[] { body.x, body.y, body.z };
                yaw = body.bodyYaw;
                // Until the caster is first seen, the default height of 1.8 sets the feet offset
                // and the ghost size.
                height = body.height;
            }

            // Afterimages appearing one after another along the way from the cast point.
            double[] fromFeet = { from[0], from[1] - height * 0.5, from[2] };
            // If the caster was never found, every ghost stacks at the cast point.
            double[] toFeet = to != null ? to : fromFeet;
            int ghosts = 5;
            for (int i = 0; i < ghosts; i++) {
                // Ghost i appears at age 2i (the last at age 8) and fades from 0.75 to nothing
                // over the next 12 frames. The last one is gone at age 20, inside the life of 22.
                double appear = i * 2;
                double since = age - appear;
                if (since < 0) continue;
                // ghosts must stay at least 2, or k becomes 0/0. With 5 ghosts they sit at 0, 1/4,
                // 1/2, 3/4 and all of the way along, so the last one lands exactly where he
                // stands.
                double k = i / (double) (ghosts - 1);
                double[] p = Frame.lerp(fromFeet, toFeet, k);
                float alpha = (float) (0.75 * Draw3D.clamp01(1 - since / 12));
                Bits.afterimage(ctx, p[0], p[1], p[2], yaw, height, Bits.STAND, color, alpha);
            }

            // The ghosts need only the stored positions, but the clock and the bands follow his
            // current body.
            if (body == null) return;
            float dim = Bits.selfDim(ctx, caster);

            // A clock beside him whose hands run backwards.
            float fade = Draw3D.fade(age, life, 3, 8) * dim;
            Frame clock = Frame.yaw(body.x, body.y + body.height * 0.6, body.z, body.bodyYaw)
                    .move(0, 0, -0.7).rotX(90);
            // The second hand turns 12 times as fast as the first, and both turn backwards because
            // back is negative.
            double back = -age * 0.6;
            Draw3D.clock(ctx, ctx.add, clock, 1.3 * Draw3D.easeBack(age / 6), color, 0.8f * fade,
                    back * 0.2, back * 2.4);

            // Bands shrinking around him at staggered heights.
            for (int i = 0; i < 3; i++) {
                // Band i runs from age 3i for 10 frames, so the last ends at age 16. Its radius
                // shrinks from 3.4 to 0.4, and its alpha peaks halfway through.
                double k = Draw3D.clamp01((age - i * 3) / 10);
                if (k <= 0 || k >= 1) continue;
                Frame g = Frame.at(body.x, body.y + 0.05 + i * 0.6, body.z);
                Draw3D.band(ctx, ctx.add, g, 3.0 * (1 - Draw3D.easeIn(k)) + 0.4, 0.25, color,
                        (float) (0.8 * Math.sin(Math.PI * k)) * dim);
            }
        }
    }

    /**
     * A ring of hexagonal panes orbiting the caster, opening outward, with a halo above his head.
     */
    public static final class AngelGuard extends Effect3D {
        private final int caster;
        private final int color;
        /** How many hex panes orbit the caster; at most 8 are drawn. */
        public int panels;

        public AngelGuard(double start, double life, int caster, int color, int panels) {
            super(start, life);
            this.caster = caster;
            this.color = color;
            this.panels = Math.max(1, panels);
            this.anchor = caster;
        }

        @Override
        public void render(Ctx ctx, double age) {
            Body body = ctx.body(caster);
            if (body == null) return;
            float alpha = Draw3D.fade(age, life, 4, 6) * cutFade(ctx) * Bits.selfDim(ctx, caster);
            double open = Draw3D.easeBack(age / 7);
            // panels is public and can be changed after construction. A value of 0 or less just
            // draws no panes, and the division below only runs inside the loop.
            int n = Math.min(8, panels);
            // For example, width 0.6 gives a fully opened radius of 0.48 + 0.7 = 1.18.
            double r = (body.width * 0.8 + 0.7) * open;
            for (int i = 0; i < n; i++) {
                // The panes slowly orbit the caster and bob up and down.
                double ang = ctx.time * 0.06 + 2 * Math.PI * i / n;
                // Each pane's bob is phase-shifted by its index, so the panes don't rise and fall
                // together.
                double y = body.y + body.height * (0.5 + 0.12 * Math.sin(ctx.time * 0.08 + i));
                double px = body.x + Math.cos(ang) * r, pz = body.z + Math.sin(ang) * r;
                // Each pane faces outward along its own radius from the caster.
                Frame f = Frame.facing(px, y, pz, Math.cos(ang), 0, Math.sin(ang)).rotX(90);
                double[] hex = Draw3D.polygon(6, 0.36, Math.PI / 6);
                Draw3D.prism(ctx, ctx.alpha, f, hex, -0.015, 0.015,
                        Pal.vivid(color), 0.3f * alpha, 1);
                hexOutline(ctx, f, 0.36, 0.05, color, 0.95f * alpha);
                hexOutline(ctx, f, 0.22, 0.03, 0xFFFFFF, 0.6f * alpha);
            }
            // A halo above his head.
            Frame halo = Frame.at(body.x, body.y + body.height * 0.8, body.z).rotX(8);
            // A thin solid core, then a wider additive glow of the same radius, never narrower
            // than 0.28.
            Draw3D.torus(ctx, ctx.solid, halo, Math.max(0.28, body.width * 0.55), 0.035,
                    0xE1F5FE, alpha, 0);
            Draw3D.torus(ctx, ctx.add, halo, Math.max(0.28, body.width * 0.55), 0.09, color, 0.6f * alpha, 1);
        }
    }

    /** One hexagon's outline, drawn flat on a pane's face. */
    static void hexOutline(Ctx ctx, Frame f, double r, double w, int rgb, float alpha) {
        for (int i = 0; i < 6; i++) {
            // The corners start at π/6 to match polygon(6, r, π/6), so the outline lies on the
            // pane's edges. When i + 1 is 6 the angle wraps back to the first corner.
            double t0 = Math.PI / 6 + 2 * Math.PI * i / 6, t1 = Math.PI / 6 + 2 * Math.PI * (i + 1) / 6;
            Draw3D.flatLine(ctx, ctx.add, f,
                    Math.cos(t0) * r, Math.sin(t0) * r,
                    Math.cos(t1) * r, Math.sin(t1) * r, w, rgb, alpha);
        }
    }

    /** Block at {@code at}: a hexagon pane facing {@code dir} that pops up and fades, with
     *  expanding bands and a starburst. */
    public static final class GuardBlock extends Effect3D {
        private final double[] at, dir;
        private final int color;

        public GuardBlock(double start, double[] at, double[] dir, int color) {
            super(start, 10);
            this.at = at;
            this.dir = dir;
            this.color = color;
        }

        @Override
        public void render(Ctx ctx, double age) {
            double k = age / life;
            float alpha = (float) (1 - k);
            Frame f = Frame.facing(at[0], at[1], at[2], dir[0], dir[1], dir[2]).rotX(90);
            // A single pane pops out quickly.
            double s = 0.55 * Draw3D.easeBack(age / 3);
            Draw3D.prism(ctx, ctx.alpha, f, Draw3D.polygon(6, s, Math.PI / 6), -0.02, 0.02,
                    Pal.light(color, 0.6f), 0.4f * alpha, 1);
            hexOutline(ctx, f, s, 0.07, 0xFFFFFF, alpha);
            // Two bands expanding outward from the pane.
            for (int i = 0; i < 2; i++) {
                // Band 0 starts at once and is fully out at k = 2/3. Band 1 starts at k = 0.2 and
                // is fully out at about k = 0.87. Radius grows from 0.2s to 1.6s.
                double w = Draw3D.clamp01(k * 1.5 - i * 0.3);
                Draw3D.band(ctx, ctx.add, f, s * (0.2 + 1.4 * w), 0.12, color, (float) (1 - w) * alpha);
            }
            // Squaring the alpha makes the burst fade faster, e.g. 0.25 at half life.
            Draw3D.starburst(ctx, ctx.add, at[0], at[1], at[2], 0.9, 8, color, alpha * alpha, 0, 3);
        }
    }

    /** “Neck chop” — a swiping slash across the target's neck, optionally knocking them out. */
    public static final class NeckChop extends Effect3D {
        private final int caster, target;
        private final double[] from;
        private final int color;
        private final boolean knockout;
        private float yaw;
        private boolean init;

        public NeckChop(double start, double stun, int caster, int target, double[] fromCenter,
                        int color, boolean knockout) {
            // Life is at least 16. A knockout stretches it to the stun length when that is longer.
            super(start, knockout ? Math.max(16, stun) : 16);
            this.caster = caster;
            this.target = target;
            this.from = fromCenter;
            this.color = color;
            this.knockout = knockout;
            this.anchor = target;
        }

        @Override
        public void render(Ctx ctx, double age) {
            Body body = ctx.body(caster);
            Body victim = ctx.body(target);
            // The yaw is taken once, at the first frame the caster exists. If he never does, it
            // stays 0.
            if (!init && body != null) {
                yaw = body.bodyYaw;
                init = true;
            }

            // The afterimage left at the starting point.
            if (age < 8) {
                // The afterimage is drawn even when the target is missing.
                double h = body != null ? body.height : 1.8;
                Bits.afterimage(ctx, from[0], from[1] - h * 0.5, from[2], yaw, h, Bits.STAND, color,
                        (float) (0.7 * (1 - age / 8)));
            }
            if (victim == null) return;

            double[] neck = { victim.x, victim.y + victim.height * 0.82, victim.z };
            // Horizontal direction from caster to target, or +x once the caster is gone.
            double[] d = body != null ? Frame.norm(victim.x - body.x, 0, victim.z - body.z) : new double[] { 1, 0, 0 };

            // The chop — a sharp arc slashing across the neck.
            if (age < 10) {
                // The arc sweeps 150° from -160° over the first 3 frames. It is fully bright until
                // age 3 and gone at age 10.
                double k = Draw3D.easeOut(age / 3);
                float alpha = (float) Draw3D.clamp01(1 - (age - 3) / 7);
                Frame f = Frame.facing(neck[0], neck[1], neck[2], d[0], d[1], d[2])
                        .rotX(90).rotY(-25);
                double a0 = Math.toRadians(-160), a1 = a0 + Math.toRadians(150) * k;
                Draw3D.slash(ctx, ctx.add, f, 0.95, 0.75, a0, a1, 0x80DEEA, alpha);
                Draw3D.slash(ctx, ctx.alpha, f, 0.95, 0.5, a0, a1, 0x4DD0E1, 0.5f * alpha);
                Draw3D.slash(ctx, ctx.add, f, 0.95, 0.22, a0, a1, 0xFFFFFF, alpha);
                // A hand-blade riding the slash.
                if (age < 4) {
                    double ang = a1;
                    // The hand rides the current leading end of the arc, on the same 0.95 radius.
                    double[] hp = f.point(Math.cos(ang) * 0.95, 0, Math.sin(ang) * 0.95);
                    Frame hf = Frame.facing(hp[0], hp[1], hp[2], d[0], d[1], d[2])
                            .rotZ(90 + Math.toDegrees(ang));
                    Draw3D.handModel(ctx, ctx.alpha, hf, 0.22, 0, 0xF2E8FF, 0.7f * alpha, 1);
                }
                if (age >= 2) Bits.impact(ctx, neck[0], neck[1], neck[2], 0.5, color,
                        Draw3D.clamp01((age - 2) / 8), 13);
            }
            if (!knockout) return;

            float ka = Draw3D.fade(age, life, 6, 10) * cutFade(ctx);
            double hy = victim.top() + 0.25;

            // Dizzy stars circling above the knocked-out target's head.
            for (int i = 0; i < 3; i++) {
                // Three stars spaced 120° apart.
                double ang = ctx.time * 0.2 + i * Math.PI * 2 / 3;
                double rr = Math.max(0.35, victim.width * 0.6);
                Frame sf = Frame.at(victim.x + Math.cos(ang) * rr,
                        hy + 0.08 * Math.sin(ctx.time * 0.3 + i), victim.z + Math.sin(ang) * rr)
                        .rotY(-Math.toDegrees(ang)).rotX(90).rotY(ctx.time * 8);
                Draw3D.prism(ctx, ctx.solid, sf, Draw3D.star(0.13, 0.06, 0), -0.025, 0.025,
                        0xFFD54A, ka, 0);
                Draw3D.flare(ctx, ctx.add, sf.ox, sf.oy, sf.oz, 0.25, 0xFFE082, 0.6f * ka);
            }
            // A faint spinning arc at the height of the stars.
            Frame halo = Frame.at(victim.x, hy, victim.z).rotY(-ctx.time * 5);
            Draw3D.arc(ctx, ctx.add, halo, Math.max(0.3, victim.width * 0.6) - 0.03,
                    Math.max(0.3, victim.width * 0.6) + 0.03, 0, 3 * Math.PI / 2,
                    0xFFF8E1, 0.5f * ka, 0, 18);
        }
    }
}
