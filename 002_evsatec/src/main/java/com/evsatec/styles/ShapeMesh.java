package com.evsatec.styles;

/**
 * A style's geometry as pure math: per-effect meshes built from the effect's
 * own parameters, scaled to its current size, and the per-sample shading that
 * goes with them. Quads are emitted through {@link Sink}; the builder has no
 * renderer dependencies.
 */
public final class ShapeMesh {

    /** Alpha factor for faces seen from the inside. */
    public static final float INSIDE_ALPHA = 0.3f;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ShapeMesh() {}

    /**
     * Orthonormal frame scratch in plain doubles.
     */
    public static final class Frame {
        public double ox, oy, oz;
        /** right (x), up (y), forward/facing (z). */
        public final double[] x = {1, 0, 0};
        public final double[] y = {0, 1, 0};
        public final double[] z = {0, 0, 1};

        /** Place the frame at world (px, py, pz) with y = up, z = forward (yaw). */
        public Frame at(double px, double py, double pz, float yawDeg) {
            ox = px;
            oy = py;
            oz = pz;
            double a = Math.toRadians(yawDeg);
            // Yaw 0 faces +Z, increasing toward -X.
            set(z, -Math.sin(a), 0, Math.cos(a));
            set(y, 0, 1, 0);
            set(x, Math.cos(a), 0, Math.sin(a));
            return this;
        }

        /**
         * Place the frame for an effect: origin offset from the anchor by the
         * effect's {@code ahead}, {@code side} and {@code y}, then either aim at
         * the {@code aim} point (a 3-array) or apply the static
         * {@code tilt}/{@code turn}.
         */
        public Frame place(StyleDef.Ev ev, double ax, double ay, double az,
                           float yawDeg, double[] aim) {
            double h = Math.toRadians(yawDeg);
            // facing f = (-sin h, cos h), right r = (cos h, sin h) — from at()
            at(ax - Math.sin(h) * ev.ahead - Math.cos(h) * ev.side,
               ay + ev.y,
               az + Math.cos(h) * ev.ahead - Math.sin(h) * ev.side, yawDeg);
            // An aim point takes precedence over tilt/turn. An aim array of any length other than
            // 3 is ignored, and the static tilt/turn applies instead.
            if (aim != null && aim.length == 3) {
                aim(aim[0], aim[1], aim[2]);
            } else if (ev.tilt != 0f || ev.turn != 0f) {
                // When tilt and turn are both zero, the upright frame from at() is kept.
                tilt(yawDeg, ev.tilt, ev.turn);
            }
            return this;
        }

        /**
         * Tilt the frame's y axis by {@code tiltDeg} away from vertical, toward
         * the horizontal facing given by {@code yawDeg - turnDeg}.
         */
        public Frame tilt(float yawDeg, float tiltDeg, float turnDeg) {
            // Example: tilt 90 with turn 0 lays the y axis flat along the facing. The same tilt
            // with turn 90 leans it 90 degrees around from the facing.
            double h = Math.toRadians(yawDeg - turnDeg); // pre-turned yaw
            double t = Math.toRadians(tiltDeg);
            double hx = -Math.sin(h), hz = Math.cos(h);  // horizontal facing
            double fx = hx * Math.sin(t);
            double fy = Math.cos(t);
            double fz = hz * Math.sin(t);                // axis = horiz*sin + (0,1,0)*cos
            return axis(fx, fy, fz);
        }

        /** Aim-point tilt: point the y axis at (tx,ty,tz) from the current origin. */
        public Frame aim(double tx, double ty, double tz) {
            return axis(tx - ox, ty - oy, tz - oz);
        }

        /** Point the frame's y axis along (fx,fy,fz), rebuilding x by horizontal projection and z by cross. */
        public Frame axis(double fx, double fy, double fz) {
            double fl = Math.sqrt(fx * fx + fy * fy + fz * fz);
            // A near-zero vector leaves the whole frame unchanged, e.g. when the aim point equals
            // the origin.
            if (fl < 1e-4) return this;
            set(y, fx / fl, fy / fl, fz / fl);
            // Degenerate only when the axis IS ±Y; then the previous x is kept.
            double rx = y[2], rz = -y[0], rl = Math.sqrt(rx * rx + rz * rz);
            // (y.z, 0, -y.x) is horizontal and perpendicular to y, so x stays level even when y is
            // tilted.
            if (rl > 1e-4) set(x, rx / rl, 0, rz / rl);
            // z = cross(x, y) keeps the frame right-handed.
            set(z,
                x[1] * y[2] - x[2] * y[1],
                x[2] * y[0] - x[0] * y[2],
                x[0] * y[1] - x[1] * y[0]);
            return this;
        }

        /** Local offset -> world position into out[o..o+2]. */
        void world(double lx, double ly, double lz, double[] out, int o) {
            out[o]     = ox + x[0] * lx + y[0] * ly + z[0] * lz;
            out[o + 1] = oy + x[1] * lx + y[1] * ly + z[1] * lz;
            out[o + 2] = oz + x[2] * lx + y[2] * ly + z[2] * lz;
        }

        /** Local direction -> normalized world direction into out[o..o+2]. */
        void dir(double lx, double ly, double lz, double[] out, int o) {
            double wx = x[0] * lx + y[0] * ly + z[0] * lz;
            double wy = x[1] * lx + y[1] * ly + z[1] * lz;
            double wz = x[2] * lx + y[2] * ly + z[2] * lz;
            double l = Math.sqrt(wx * wx + wy * wy + wz * wz);
            // A zero-length direction is written as zero instead of dividing by zero.
            if (l < 1e-9) l = 1;
            out[o] = wx / l;
            out[o + 1] = wy / l;
            out[o + 2] = wz / l;
        }

        private static void set(double[] v, double a, double b, double c) {
            v[0] = a; v[1] = b; v[2] = c;
        }
    }

    /** Output of {@link #build}: one quad (4 corners) at a time. */
    public interface Sink {
        /**
         * @param pos  world corners, 4 x xyz (corner k at k*3)
         * @param nrm  outward normals, 4 x xyz
         * @param uv   4 x (u,v)
         * @param part 4 x part-along value (0 root .. 1 tip)
         */
        void quad(double[] pos, double[] nrm, float[] uv, float[] part);
    }

    /** Grow-in easing in [0,1] (1 with no grow ramp). */
    public static float growK(StyleDef.Ev ev, float age) {
        if (ev.grow <= 0f) return 1f;
        // Ease-out cubic. At age = grow/2, k = 0.5 and the result is 1 - 0.125 = 0.875.
        float k = Math.max(0f, Math.min(1f, age / ev.grow));
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    /** Radius at an age (between radius and radius*sizeEnd across the grow ramp). */
    public static float radiusAt(StyleDef.Ev ev, float age) {
        // Example: radius 2, sizeEnd 3, growK 0.875 gives 2 * (1 + 2 * 0.875) = 5.5.
        return ev.radius * (1f + (ev.sizeEnd - 1f) * growK(ev, age));
    }

    /** Height at an age; a height <= 0 falls back to the radius. */
    public static float heightAt(StyleDef.Ev ev, float age) {
        // The fallback follows the grown radius, so heightEnd is unused in that case.
        if (ev.height <= 0f) return radiusAt(ev, age);
        return ev.height * (1f + (ev.heightEnd - 1f) * growK(ev, age));
    }

    /** Alpha curve in [0,1]: fade-in ramp, fade-out ramp, base alpha. */
    public static float alphaK(StyleDef.Ev ev, float age, float life) {
        // Example: life 5, fade 1, age 4.5 gives out = 0.5, then multiplied by the base alpha.
        if (age < 0f || age > life) return 0f;
        float in = ev.fadeIn <= 0f ? 1f : Math.min(1f, age / ev.fadeIn);
        float out = ev.fade <= 0f ? 1f : Math.min(1f, (life - age) / ev.fade);
        return Math.max(0f, Math.min(in, out)) * ev.alpha;
    }

    /**
     * Build the effect's current mesh into the sink (outward-facing quads) in
     * frame {@code f}; {@code segments} > 0 overrides the effect's own segment count.
     */
    public static void build(StyleDef.Ev ev, float age, float life, Frame f,
                             int segments, Sink out) {
        // Example: segments 0 with ev.segments 200 clamps to 96. Segments 3 clamps to 8.
        int seg = Math.max(8, Math.min(96, segments > 0 ? segments : ev.segments));
        float r = radiusAt(ev, age);
        float h = heightAt(ev, age);
        // Tubes are never skipped here, whatever their radius.
        if (r <= 0.001f && !"tube".equals(ev.shape)) return;
        double spinRad = Math.toRadians(ev.spin * age);
        float su = ev.scrollU * age, sv = ev.scrollV * age;
        double[] P = new double[12], N = new double[12];
        float[] UV = new float[8], PT = new float[4];

        // Ring (stack) count per shape, derived from the segment count.
        int stacks = "sphere".equals(ev.shape) ? Math.max(4, seg / 2)
                   : "dome".equals(ev.shape) ? Math.max(3, seg / 4)
                   : "tube".equals(ev.shape) ? Math.max(2, seg / 5)
                   : Math.max(2, seg / 8);
        // Each quad spans cells i..i+1 and j..j+1. Example: a sphere with 32 segments has 16
        // stacks, giving 512 quads per build.
        for (int i = 0; i < seg; i++) {
            for (int j = 0; j < stacks; j++) {
                for (int k = 0; k < 4; k++) {
                    // Corner order is (i,j), (i+1,j), (i+1,j+1), (i,j+1). At ii = seg, u reaches
                    // 1, which closes the seam at the same angle as u = 0.
                    int ii = i + (k == 1 || k == 2 ? 1 : 0);
                    int jj = j + (k >= 2 ? 1 : 0);
                    float u = (float) ii / seg, v = (float) jj / stacks;
                    double ang = u * Math.PI * 2 + spinRad;
                    double cx = Math.cos(ang), sx = Math.sin(ang);
                    double lx, ly, lz, nx, ny, nz;
                    switch (ev.shape) {
                        case "sphere": {
                            double lat = (v - 0.5) * Math.PI, cl = Math.cos(lat), sl = Math.sin(lat);
                            lx = r * cl * cx; ly = r * sl; lz = r * cl * sx;
                            nx = cl * cx; ny = sl; nz = cl * sx;
                            break;
                        }
                        case "dome": {
                            double lat = v * Math.PI * 0.5, cl = Math.cos(lat), sl = Math.sin(lat);
                            lx = r * cl * cx; ly = h * sl; lz = r * cl * sx;
                            // Dividing by r and h gives the ellipsoid's surface normal. It is not
                            // unit length here, because f.dir normalizes it.
                            nx = cl * cx / Math.max(0.001, r);
                            ny = sl / Math.max(0.001, h);
                            nz = cl * sx / Math.max(0.001, r);
                            break;
                        }
                        case "tube": {
                            // The radius runs from r at the root (v = 0) to r * top at the tip.
                            double rr = r * (1.0 + (ev.top - 1.0) * v);
                            lx = rr * cx; ly = h * v; lz = rr * sx;
                            // outward with slope off the taper — a cone face stays a cone face
                            double slope = h > 0.001 ? -r * (ev.top - 1.0) / h : 0;
                            nx = cx; ny = slope; nz = sx;
                            break;
                        }
                        case "ring": {
                            // inner is a fraction of r. v = 0 is the inner edge and v = 1 is the
                            // rim.
                            double rr = r * (ev.inner + (1.0 - ev.inner) * v);
                            lx = rr * cx; ly = 0; lz = rr * sx;
                            nx = 0; ny = 1; nz = 0;
                            break;
                        }
                        default: { // "disc" and any other shape
                            // At v = 0 every corner collapses to the centre, so the innermost
                            // quads are triangles.
                            double rr = r * v;
                            lx = rr * cx; ly = 0; lz = rr * sx;
                            nx = 0; ny = 1; nz = 0;
                            break;
                        }
                    }
                    f.world(lx, ly, lz, P, k * 3);
                    f.dir(nx, ny, nz, N, k * 3);
                    // Scroll offsets grow with age, so the texture drifts continuously.
                    UV[k * 2]     = u * ev.tileU + su;
                    UV[k * 2 + 1] = (1f - v) * ev.tileV + sv;
                    PT[k] = v;
                }
                // P, N, UV and PT are reused for every quad. A sink that keeps them past this call
                // must copy them.
                out.quad(P, N, UV, PT);
            }
        }
    }

    /**
     * Shade one surface sample, writing rgb + alpha to {@code out}.
     * p = world position, n = outward normal, alpha = alphaK(),
     * partAlong = 0 root .. 1 tip, cam = camera position.
     */
    public static void shade(StyleDef.Ev ev, int c1, int c2, float alpha,
                             double px, double py, double pz,
                             double nx, double ny, double nz,
                             float partAlong, double camX, double camY, double camZ,
                             float[] out) {
        // Flat shapes always face +Y locally, so they skip the Fresnel and inside test.
        boolean flat = "ring".equals(ev.shape) || "disc".equals(ev.shape);
        float mix;
        boolean inside = false;
        if (flat) {
            // Rings/discs: color sweeps across the fan (c1 center -> c2 rim).
            mix = partAlong;
        } else {
            double vx = camX - px, vy = camY - py, vz = camZ - pz;
            double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // A camera sitting on the sample counts as facing it head-on.
            double ndv = len < 1e-6 ? 1 : (vx * nx + vy * ny + vz * nz) / len;
            // The small negative margin keeps edge-on faces from flickering into inside alpha.
            inside = ndv < -0.02;
            // Fresnel: grazing faces pop toward c2; edge scales intensity.
            mix = (float) Math.pow(Math.max(0, 1 - Math.abs(ndv)), 1.3) * 1.35f;
        }
        mix = Math.max(0f, Math.min(1f, mix * ev.edge));
        // Colors are 0xRRGGBB. Bits above 23 are ignored.
        out[0] = (((c1 >> 16) & 255) + (((c2 >> 16) & 255) - ((c1 >> 16) & 255)) * mix) / 255f;
        out[1] = (((c1 >> 8) & 255) + (((c2 >> 8) & 255) - ((c1 >> 8) & 255)) * mix) / 255f;
        out[2] = ((c1 & 255) + ((c2 & 255) - (c1 & 255)) * mix) / 255f;
        float a = inside ? alpha * INSIDE_ALPHA : alpha;
        // Example: softBottom 0.2 at part 0.1 gives smooth(0.5) = 0.5.
        if (ev.softBottom > 0f) a *= smooth(partAlong / ev.softBottom);
        if (ev.softTop > 0f) a *= smooth((1f - partAlong) / ev.softTop);
        out[3] = Math.max(0f, Math.min(1f, a));
    }

    /**
     * Smoothstep on [0,1]: 0 and 1 at the ends, 0.5 at the midpoint.
     */
    private static float smooth(float x) { x = Math.max(0f, Math.min(1f, x)); return x * x * (3f - 2f * x); }
}
