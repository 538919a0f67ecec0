package com.evsatec.snow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * One attached-effect instance: a mutable copy of a compiled {@link SnowDef} with its
 * own clock, Molang context, and particle pool.
 *
 * {@link #tick} advances the simulation; {@link #render} runs per frame and interpolates
 * between ticks.
 */
public final class SnowEmitter implements Molang.Ctx {

    /** Receives each rendered quad. */
    public interface Sink {
        void quad(double[] corners, float u0, float v0, float u1, float v1,
                  float r, float g, float b, float a);
    }

    /** Query names that this context answers with the emitter's age. */
    public static final Set<String> QUERIES =
        Set.of("query.life_time", "query.anim_time");

    public final SnowDef def;
    /**
     * The same seed replays the same random sequence, given the same order of calls.
     */
    private final Random rnd;

    private final Map<String, Double> vars = new HashMap<>();
    private final List<P> live = new ArrayList<>();

    // Environment.
    private P cur;                       // particle currently being evaluated
    /**
     * A negative value means particle_age reads the simulation age.
     */
    private double renderAge = -1;       // render-time override of variable.particle_age
    private int depth;
    private double scale = 1;            // expression-space → world blocks
    private float tr = 1, tg = 1, tb = 1, ta = 1;
    private double boxW = 0.6, boxH = 1.8;   // entity box used by entity_aabb
    private double floorY = Double.NaN;      // world-space floor
    private double targetDistance;           // variable.target_distance, in expression units
    // World pose: origin (current and previous tick) and a world-space rotation with rows
    // ax (local +x → world), ay, az (local +z = emitter forward).
    private final double[] o = {0, 0, 0}, po = {0, 0, 0};
    private final double[] ax = {1, 0, 0}, ay = {0, 1, 0}, az = {0, 0, 1};
    private boolean posed;

    // Emitter timeline.
    private double age;                      // seconds since create
    private double loopStart;                // start of the current activation (looping)
    private double activeTime = 1, sleepTime;
    private double acc;
    private double er1, er2, er3, er4;
    private boolean started, burst, finished, stopped;

    public SnowEmitter(SnowDef def, long seed) {
        this.def = def;
        this.rnd = new Random(seed);
    }

    // ── Host controls ────────────────────────────────────────────────────────────────

    public SnowEmitter scale(double blockScale) { this.scale = Math.max(0.01, blockScale); return this; }
    public SnowEmitter tint(float r, float g, float b, float a) { tr = r; tg = g; tb = b; ta = a; return this; }
    public SnowEmitter var(String name, double value) {
        // Names are lower-cased and stored under "variable.". "v.x" and "x" both become
        // "variable.x".
        String n = name.toLowerCase(Locale.ROOT);
        vars.put(n.startsWith("variable.") ? n
            : n.startsWith("v.") ? "variable." + n.substring(2) : "variable." + n, value);
        return this;
    }

    /** Width and height (blocks) of the box used when the emitter's shape is entity_aabb. */
    public SnowEmitter entityBox(double width, double height) {
        boxW = width; boxH = height; return this;
    }
    /** World-space floor for collision; compared against each particle's origin height. */
    public void floor(double worldY) { floorY = worldY; }

    /** Place and orient the effect in the world. {@code ox/oy/oz} is the world origin the
     *  def's offsets are measured from; {@code horizontalDeg} yaws the def's +z (forward)
     *  and its +x around the vertical axis. The previous origin is kept for interpolation. */
    public void pose(double ox, double oy, double oz, float horizontalDeg) {
        // The old origin is saved before being overwritten, which gives render one tick of motion
        // to interpolate.
        if (posed) System.arraycopy(o, 0, po, 0, 3);
        o[0] = ox; o[1] = oy; o[2] = oz;
        // On the first pose the previous origin equals the current one, so nothing interpolates in
        // from the world origin.
        if (!posed) System.arraycopy(o, 0, po, 0, 3);
        posed = true;
        double h = Math.toRadians(horizontalDeg);
        set(az, -Math.sin(h), 0, Math.cos(h));   // emitter forward = local z
        set(ay, 0, 1, 0);
        set(ax, Math.cos(h), 0, Math.sin(h));
        // Each pose resets the distance, so aim must follow pose in the same update for
        // target_distance to stay set.
        targetDistance = 0;
    }

    /** Turn the emitter's forward axis toward a world point and record the distance. */
    public void aim(double wx, double wy, double wz) {
        double dx = wx - o[0], dy = wy - o[1], dz = wz - o[2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1e-4) return;                  // degenerate: keep the current basis
        targetDistance = len / scale;            // blocks → expression units
        set(az, dx / len, dy / len, dz / len);
        // This is the horizontal perpendicular (az.z, 0, -az.x). When aiming straight up or down
        // its length vanishes and the previous ax is kept.
        double lx = az[2], lz = -az[0];          // horizontal yaw keeps local x level
        double ll = Math.sqrt(lx * lx + lz * lz);
        if (ll > 1e-4) set(ax, lx / ll, 0, lz / ll);
        set(ay, az[1] * ax[2] - az[2] * ax[1],   // ay = az × ax
                az[2] * ax[0] - az[0] * ax[2], az[0] * ax[1] - az[1] * ax[0]);
    }

    /** Stops emission; live particles finish their lives. */
    public void stop() { stopped = true; }

    /** True once emission has ended (by the definition or {@link #stop}) and no live
     *  particle remains. */
    public boolean done() { return (finished || stopped) && live.isEmpty(); }
    public int count() { return live.size(); }

    // ── Simulation (20 Hz) ───────────────────────────────────────────────────────────

    public void tick(double dt) {
        // On the first tick age stays 0. initCreate runs with no current particle, so particle
        // variables read 0 there.
        if (!started) {
            started = true;
            rollEmitter();
            cur = null;
            def.initCreate.eval(this);
            loopStart = 0;
            burst = true;
            activeTime = def.activeTime.eval(this);
            sleepTime = def.sleepTime.eval(this);
        } else {
            age += dt;
        }
        cur = null;
        def.initUpdate.eval(this);

        // Lifecycle: decide whether we are actively emitting this tick.
        boolean emit;
        switch (def.lifetime) {
            case "looping" -> {
                // The positive-sum check stops a zero active-plus-sleep cycle from restarting the
                // loop on every tick.
                if (age - loopStart >= activeTime + sleepTime && activeTime + sleepTime > 0) {
                    loopStart = age;
                    rollEmitter();
                    activeTime = def.activeTime.eval(this);
                    sleepTime = def.sleepTime.eval(this);
                    burst = true;
                }
                emit = age - loopStart < activeTime;
            }
            case "expression" -> {
                // expiration ends the effect; activation gates emission.
                if (def.expiration.eval(this) != 0) finished = true;
                // Once expired, activation can no longer restart emission.
                emit = !finished && def.activation.eval(this) != 0;
            }
            default -> {                    // "once"
                // A once effect emits while age is below active_time and then finishes for good.
                emit = age < activeTime;
                if (!emit) finished = true;
            }
        }

        // Simulate + expire live particles before spawning new ones.
        for (int i = live.size() - 1; i >= 0; i--) {
            if (!update(live.get(i), dt)) live.remove(i);
        }

        // Emission only inside the active window and while not stopped.
        if (emit && !stopped) {
            int spawn = 0;
            if ("instant".equals(def.rate)) {
                if (burst) spawn = (int) Math.round(def.numParticles.eval(this));
            } else if ("steady".equals(def.rate)) {
                // The fraction is carried between ticks. Example: 30 per second at dt 0.05 is 1.5
                // per tick, so ticks alternate between 1 and 2 spawns.
                acc += Math.max(0, def.spawnRate.eval(this)) * dt;
                spawn = (int) Math.floor(acc);
                acc -= spawn;
                int cap = (int) Math.min(400,
                    Math.max(0, def.maxParticles.eval(this)));
                // Steady emission is capped by max_particles, itself limited to 400.
                spawn = Math.min(spawn, Math.max(0, cap - live.size()));
            }
            // Hard limit of 400 live particles per emitter.
            spawn = Math.min(spawn, 400 - live.size());
            // Steady emission is continuous: assign spawn times within the tick so
            // newborns get part of a tick of flight.
            boolean spread = "steady".equals(def.rate);
            for (int i = 0; i < spawn; i++)
                spawn(spread ? dt * (i + rnd.nextDouble()) / spawn : 0);
        }
        // Cleared after emission so an instant burst fires once per activation.
        if (emit) burst = false;
        cur = null;
    }

    /** Once per emitter activation. */
    private void rollEmitter() {
        er1 = rnd.nextDouble(); er2 = rnd.nextDouble();
        er3 = rnd.nextDouble(); er4 = rnd.nextDouble();
    }

    /** @param dt seconds the particle has already lived this tick (steady emission spreads
     *  spawns across the tick). */
    private void spawn(double dt) {
        P p = new P();
        p.r1 = rnd.nextDouble(); p.r2 = rnd.nextDouble();
        p.r3 = rnd.nextDouble(); p.r4 = rnd.nextDouble();
        cur = p;
        // Lifetime is at least 0.05 s, one tick at 20 Hz.
        p.life = Math.max(0.05, def.maxLifetime.eval(this));

        double cx = def.offset[0].eval(this), cy = def.offset[1].eval(this), cz = def.offset[2].eval(this);
        double x = cx, y = cy, z = cz;
        double dx = 0, dy = 0, dz = 0;   // outward unit direction (for 'inwards'/'outwards')

        switch (def.shape) {
            case "sphere" -> {
                double u = rnd.nextDouble() * 2 - 1, th = rnd.nextDouble() * Math.PI * 2;
                // u uniform in [-1, 1] gives a uniform direction on the sphere. The cube root of a
                // uniform value makes filled-volume points uniform too.
                double s = Math.sqrt(1 - u * u), r = def.radius.eval(this)
                    * (def.surfaceOnly ? 1 : Math.cbrt(rnd.nextDouble()));
                dx = s * Math.cos(th); dy = u; dz = s * Math.sin(th);
                x += dx * r; y += dy * r; z += dz * r;
            }
            case "box", "entity_aabb" -> {
                double hx, hy, hz;
                if (def.shape.equals("box")) {
                    hx = def.halfDimensions[0].eval(this);
                    hy = def.halfDimensions[1].eval(this);
                    hz = def.halfDimensions[2].eval(this);
                } else { hx = boxW * 0.5 / scale; hz = hx; hy = boxH * 0.5 / scale; cy += hy; y = cy; }
                double[] in = {rnd.nextDouble() * 2 - 1, rnd.nextDouble() * 2 - 1, rnd.nextDouble() * 2 - 1};
                // Pinning one random axis to ±1 places the point on a face of the box.
                if (def.surfaceOnly) { int f = rnd.nextInt(3); in[f] = rnd.nextBoolean() ? 1 : -1; }
                x += in[0] * hx; y += in[1] * hy; z += in[2] * hz;
                dx = x - cx; dy = y - cy; dz = z - cz;
            }
            case "disc" -> {
                double nx = def.planeNormal[0].eval(this), ny = def.planeNormal[1].eval(this),
                    nz = def.planeNormal[2].eval(this);
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (nl < 1e-6) { nx = 0; ny = 1; nz = 0; }       // default: horizontal, up
                else { nx /= nl; ny /= nl; nz /= nl; }
                // Any orthonormal basis of the disc plane.
                double ax = Math.abs(ny) < 0.99 ? 0 : 1, ay = Math.abs(ny) < 0.99 ? 1 : 0, az = 0.0;
                double t1x = ay * nz - az * ny, t1y = az * nx - ax * nz, t1z = ax * ny - ay * nx;
                double tl = Math.sqrt(t1x * t1x + t1y * t1y + t1z * t1z);
                t1x /= tl; t1y /= tl; t1z /= tl;
                double t2x = ny * t1z - nz * t1y, t2y = nz * t1x - nx * t1z, t2z = nx * t1y - ny * t1x;
                double t = rnd.nextDouble() * Math.PI * 2, r = def.radius.eval(this)
                    * (def.surfaceOnly ? 1 : Math.sqrt(rnd.nextDouble()));
                dx = t1x * Math.cos(t) + t2x * Math.sin(t);
                dy = t1y * Math.cos(t) + t2y * Math.sin(t);
                dz = t1z * Math.cos(t) + t2z * Math.sin(t);
                x += dx * r; y += dy * r; z += dz * r;
            }
            case "point" -> {                               // random unit direction; radius ignored
                double u = rnd.nextDouble() * 2 - 1, th = rnd.nextDouble() * Math.PI * 2;
                double s = Math.sqrt(1 - u * u);
                dx = s * Math.cos(th); dy = u; dz = s * Math.sin(th);
            }
        }
        if ("custom".equals(def.direction)) {
            dx = def.directionVec[0].eval(this);
            dy = def.directionVec[1].eval(this);
            dz = def.directionVec[2].eval(this);
        } else if ("inwards".equals(def.direction)) {
            dx = -dx; dy = -dy; dz = -dz;
        }
        // The stored direction stays at the default unless the computed one is usable.
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length direction leaves the default +z direction stored. The speed-based velocity
        // below then uses the unnormalized vector.
        if (dl > 1e-6) {
            dx /= dl; dy /= dl; dz /= dl;
            p.sdx = dx; p.sdy = dy; p.sdz = dz;
        }

        if (def.speedVec != null) {
            p.vx = def.speedVec[0].eval(this); p.vy = def.speedVec[1].eval(this); p.vz = def.speedVec[2].eval(this);
        } else {
            double sp = def.speed.eval(this);
            p.vx = dx * sp; p.vy = dy * sp; p.vz = dz * sp;
        }

        p.rot = p.prot = def.spin.eval(this);
        p.rotRate = def.spinRate.eval(this);
        p.px = x; p.x = x; p.py = y; p.y = y; p.pz = z; p.z = z;
        // A non-local particle freezes the world origin and basis at spawn, so later pose or aim
        // calls do not drag it. A local particle has no frame and follows the current interpolated
        // pose.
        if (!def.localPosition) p.frame = new double[] { o[0], o[1], o[2],
            ax[0], ax[1], ax[2], ay[0], ay[1], ay[2], az[0], az[1], az[2] };
        live.add(p);
        // A steady newborn is advanced by its share of the tick. If it expires right away it is
        // the last entry, so removing the last index drops it. Otherwise the previous pose is
        // synced so the first frame does not smear from the spawn point.
        if (dt > 0 && !update(p, dt)) live.remove(live.size() - 1);   // spawned and died this tick
        else if (dt > 0) { p.px = p.x; p.py = p.y; p.pz = p.z; p.prot = p.rot; }
    }

    private boolean update(P p, double dt) {
        cur = p;
        renderAge = -1;
        p.age += dt;
        // Age advances before the expiry test, so a particle lives for the ticks whose end age is
        // below life.
        if (p.age >= p.life || def.particleExpiration.eval(this) != 0) return false;
        def.particleUpdate.eval(this);
        // The previous state is captured after particleUpdate but before motion, so render
        // interpolates across this tick's step only.
        p.px = p.x; p.py = p.y; p.pz = p.z; p.prot = p.rot;

        if (def.parametric) {
            // Parametric particles: the expressions ARE the equation of motion.
            if (def.relativePosition != null) {
                p.x = def.relativePosition[0].eval(this);
                p.y = def.relativePosition[1].eval(this);
                p.z = def.relativePosition[2].eval(this);
                // Velocity is derived from this tick's displacement, so parametric particles still
                // feed velocity-based facing.
                p.vx = (p.x - p.px) / dt; p.vy = (p.y - p.py) / dt; p.vz = (p.z - p.pz) / dt;
            }
            if (def.parametricDirection != null) {
                p.sdx = def.parametricDirection[0].eval(this);
                p.sdy = def.parametricDirection[1].eval(this);
                p.sdz = def.parametricDirection[2].eval(this);
            }
            if (def.parametricRotation != null) p.rot = def.parametricRotation.eval(this);
        } else if (def.dynamic) {
            double f = def.drag.eval(this);
            // Linear drag is subtracted from acceleration. Velocity is updated before position,
            // which is semi-implicit Euler.
            double ax = def.acceleration[0].eval(this) - f * p.vx;
            double ay = def.acceleration[1].eval(this) - f * p.vy;
            double az = def.acceleration[2].eval(this) - f * p.vz;
            p.vx += ax * dt; p.vy += ay * dt; p.vz += az * dt;
            p.x += p.vx * dt; p.y += p.vy * dt; p.z += p.vz * dt;
            p.rotRate += (def.rotAcceleration.eval(this) - def.rotDrag.eval(this) * p.rotRate) * dt;
            p.rot += p.rotRate * dt;
        }

        if (def.collision && !Double.isNaN(floorY)) {
            if (def.collisionEnabled.eval(this) == 0) return true;
            // Floor in particle coordinates: the world floor relative to this
            // particle's world origin, divided back into expression space.
            double originY = p.frame != null ? p.frame[1] : o[1];
            // The world floor is turned into this particle's expression space and raised by the
            // collision radius so the centre stops one radius above it. Example: floor 64, origin
            // 65, scale 0.5 gives (64 - 65) / 0.5 = -2, plus the radius.
            double floor = (floorY - originY) / scale + def.collisionRadius;
            // Only a particle that is below the floor and not already rising is caught, so a
            // bounced particle is not snapped back on the next tick.
            if (p.y < floor && p.vy <= 0) {
                if (def.expireOnContact) return false;
                p.y = floor;
                p.vy = -p.vy * def.restitution;
                double h = Math.sqrt(p.vx * p.vx + p.vz * p.vz);
                // Horizontal speed loses collisionDrag * dt and never goes below zero. Example:
                // speed 2, drag 10, dt 0.05 gives k = (2 - 0.5) / 2 = 0.75.
                if (h > 1e-6) { double k = Math.max(0, h - def.collisionDrag * dt) / h; p.vx *= k; p.vz *= k; }
            }
        }
        return true;
    }

    // ── Rendering (per frame) ────────────────────────────────────────────────────────

    /** @param partial frame partial tick (0..1) for interpolation.
     *  @param camera  the camera basis + position in world space. */
    public void render(float partial, View camera, Sink out) {
        double[] corners = new double[12];
        float[] rgba = new float[4];
        double iox = po[0] + (o[0] - po[0]) * partial, ioy = po[1] + (o[1] - po[1]) * partial;
        double ioz = po[2] + (o[2] - po[2]) * partial;
        double[] c = new double[3], d = new double[3];
        double[] r = new double[3], u = new double[3];
        for (P p : live) {
            cur = p;
            // Render clock runs up to one tick (0.05 s) behind the simulation clock.
            renderAge = Math.max(0, p.age - 0.05 * (1.0f - partial));
            def.particleRender.eval(this);
            double sx = def.size[0].eval(this) * scale, sy = def.size[1].eval(this) * scale;
            // Quads with a non-positive size are skipped.
            if (sx <= 0 || sy <= 0) continue;

            float cr, cg, cb, al;
            if (def.gradient != null) {
                def.gradient.eval(def.gradient.interpolant.eval(this), rgba);
            } else if (def.color != null) {
                for (int i = 0; i < 4; i++) rgba[i] = (float) def.color[i].eval(this);
            } else {
                rgba[0] = rgba[1] = rgba[2] = rgba[3] = 1;
            }
            cr = rgba[0]; cg = rgba[1]; cb = rgba[2];
            al = clamp01(rgba[3] * ta);
            // Near-invisible particles are skipped after the host tint is applied.
            if (al <= 0.004f) continue;

            double ux0 = def.uv[0].eval(this), vy0 = def.uv[1].eval(this);
            double uw, vh;
            if (def.flipbook) {
                // Frames are at least 1. With stretch, age / life spans all frames. Example: life
                // 2, 8 frames, age 0.5 gives index 2.
                int frames = (int) Math.max(1, Math.round(def.maxFrame.eval(this)));
                int idx = def.stretchToLifetime
                    ? (int) Math.floor(renderAge / p.life * frames)
                    : (int) Math.floor(renderAge * def.fps.eval(this));
                // Looping wraps with floorMod, which stays non-negative. Otherwise the index is
                // clamped to the first and last frame.
                idx = def.loop ? Math.floorMod(idx, frames) : Math.max(0, Math.min(frames - 1, idx));
                ux0 += def.stepUV[0] * idx; vy0 += def.stepUV[1] * idx;
                uw = def.sizeUV[0]; vh = def.sizeUV[1];
            } else if (def.uvSize != null) {
                uw = def.uvSize[0].eval(this); vh = def.uvSize[1].eval(this);
            } else { uw = def.texW; vh = def.texH; }

            // Position: interpolated local point → scaled → spawn frame (or current pose).
            double lx = p.px + (p.x - p.px) * partial, ly = p.py + (p.y - p.py) * partial,
                lz = p.pz + (p.z - p.pz) * partial;
            double[] fx = p.frame, fax = fx == null ? ax : new double[] { fx[3], fx[4], fx[5] },
                fay = fx == null ? ay : new double[] { fx[6], fx[7], fx[8] },
                faz = fx == null ? az : new double[] { fx[9], fx[10], fx[11] };
            double fox = fx == null ? iox : fx[0], foy = fx == null ? ioy : fx[1], foz = fx == null ? ioz : fx[2];
            c[0] = fox + scale * (fax[0] * lx + fay[0] * ly + faz[0] * lz);
            c[1] = foy + scale * (fax[1] * lx + fay[1] * ly + faz[1] * lz);
            c[2] = foz + scale * (fax[2] * lx + fay[2] * ly + faz[2] * lz);

            // Direction: explicit custom, or velocity past min_speed_threshold, else the
            // stored particle direction; then transformed into the particle's frame.
            double rdx, rdy, rdz;
            if ("custom".equals(def.dirMode)) {
                rdx = def.customDirection[0].eval(this);
                rdy = def.customDirection[1].eval(this);
                rdz = def.customDirection[2].eval(this);
            }
            else if (p.vx * p.vx + p.vy * p.vy + p.vz * p.vz > def.minSpeed * def.minSpeed) {
                rdx = p.vx; rdy = p.vy; rdz = p.vz;
            } else {
                rdx = p.sdx; rdy = p.sdy; rdz = p.sdz;
            }
            d[0] = fax[0] * rdx + fay[0] * rdy + faz[0] * rdz;
            d[1] = fax[1] * rdx + fay[1] * rdy + faz[1] * rdz;
            d[2] = fax[2] * rdx + fay[2] * rdy + faz[2] * rdz;
            // If the direction is degenerate, world up is used.
            if (!norm(d)) { d[0] = 0; d[1] = 1; d[2] = 0; }

            // Facing (render convention): right = particle r, up = particle u.
            double tox = camera.x - c[0], toy = camera.y - c[1], toz = camera.z - c[2];
            switch (def.facing) {
                case "rotate_y", "lookat_y" -> {
                    r[0] = camera.rx; r[1] = 0; r[2] = camera.rz;     // camera right, flat
                    if (!norm(r)) { r[0] = 1; r[1] = 0; r[2] = 0; }
                    u[0] = 0; u[1] = 1; u[2] = 0;
                }
                case "lookat_direction", "direction_y" -> {
                    u[0] = d[0]; u[1] = d[1]; u[2] = d[2];
                    // Right is d crossed with the to-camera vector, so the quad keeps d as its up
                    // and turns toward the camera. If d points at the camera it falls back to the
                    // camera right.
                    r[0] = d[1] * toz - d[2] * toy;
                    r[1] = d[2] * tox - d[0] * toz;
                    r[2] = d[0] * toy - d[1] * tox;
                    if (!norm(r)) { r[0] = camera.rx; r[1] = camera.ry; r[2] = camera.rz; }
                }
                case "direction_x" -> {
                    r[0] = d[0]; r[1] = d[1]; r[2] = d[2];
                    u[0] = toy * d[2] - toz * d[1];
                    u[1] = toz * d[0] - tox * d[2];
                    u[2] = tox * d[1] - toy * d[0];
                    if (!norm(u)) { u[0] = camera.ux; u[1] = camera.uy; u[2] = camera.uz; }
                }
                case "direction_z" -> {                             // quad normal = d
                    // This is a horizontal vector perpendicular to d. It vanishes when d is
                    // vertical, hence the +x fallback.
                    r[0] = d[2]; r[1] = 0; r[2] = -d[0];
                    if (!norm(r)) { r[0] = 1; r[1] = 0; r[2] = 0; }
                    u[0] = d[1] * r[2] - d[2] * r[1];
                    u[1] = d[2] * r[0] - d[0] * r[2];
                    u[2] = d[0] * r[1] - d[1] * r[0];
                }
                case "emitter_transform_xz" -> {
                    r[0] = fax[0]; r[1] = fax[1]; r[2] = fax[2];
                    u[0] = faz[0]; u[1] = faz[1]; u[2] = faz[2];
                }
                case "emitter_transform_xy" -> {
                    r[0] = fax[0]; r[1] = fax[1]; r[2] = fax[2];
                    u[0] = fay[0]; u[1] = fay[1]; u[2] = fay[2];
                }
                case "emitter_transform_yz" -> {
                    r[0] = faz[0]; r[1] = faz[1]; r[2] = faz[2];
                    u[0] = fay[0]; u[1] = fay[1]; u[2] = fay[2];
                }
                default -> {                                        // camera_billboard / looking_at_* / unknown
                    r[0] = camera.rx; r[1] = camera.ry; r[2] = camera.rz;
                    u[0] = camera.ux; u[1] = camera.uy; u[2] = camera.uz;
                }
            }
            // Roll is in degrees, interpolated between ticks, and turns r and u within the quad
            // plane.
            double roll = Math.toRadians(p.prot + (p.rot - p.prot) * partial);
            if (roll != 0) {
                double cs = Math.cos(roll), sn = Math.sin(roll);
                for (int i = 0; i < 3; i++) {
                    double nr = r[i] * cs + u[i] * sn, nu = u[i] * cs - r[i] * sn;
                    r[i] = nr; u[i] = nu;
                }
            }

            // Corners run top-left, top-right, bottom-right, bottom-left. sx and sy are half
            // extents, so the quad is 2 * sx wide.
            for (int i = 0; i < 3; i++) {
                corners[i]     = c[i] - r[i] * sx + u[i] * sy;
                corners[3 + i] = c[i] + r[i] * sx + u[i] * sy;
                corners[6 + i] = c[i] + r[i] * sx - u[i] * sy;
                corners[9 + i] = c[i] - r[i] * sx - u[i] * sy;
            }
            // UVs are given in texture pixels and are normalized by the texture size here.
            out.quad(corners, (float) (ux0 / def.texW), (float) (vy0 / def.texH),
                (float) ((ux0 + uw) / def.texW), (float) ((vy0 + vh) / def.texH),
                clamp01(cr * tr), clamp01(cg * tg), clamp01(cb * tb), al);
        }
        cur = null;
        renderAge = -1;
    }

    // ── Environment ──────────────────────────────────────────────────────────────────

    @Override
    public double get(String name) {
        return switch (name) {
            case "variable.emitter_age", "query.life_time", "query.anim_time" ->
                age - (def.lifetime.equals("looping") ? loopStart : 0);
            case "variable.emitter_lifetime" -> activeTime;
            // Fixed per activation.
            case "variable.emitter_random_1" -> er1;
            case "variable.emitter_random_2" -> er2;
            case "variable.emitter_random_3" -> er3;
            case "variable.emitter_random_4" -> er4;
            // Render-time evaluation sees the lagged render age, and simulation sees the tick age.
            case "variable.particle_age" -> cur == null ? 0 : (renderAge >= 0 ? renderAge : cur.age);
            case "variable.particle_lifetime" -> cur == null ? 0 : cur.life;
            case "variable.particle_random_1" -> cur == null ? 0 : cur.r1;
            case "variable.particle_random_2" -> cur == null ? 0 : cur.r2;
            case "variable.particle_random_3" -> cur == null ? 0 : cur.r3;
            case "variable.particle_random_4" -> cur == null ? 0 : cur.r4;
            case "variable.target_distance" -> targetDistance;
            default -> {
                SnowDef.Curve cv = def.curves.get(name);
                if (cv != null) {
                    // Curves may reference other curves. Past 8 nested levels a curve reads as 0
                    // instead of recursing without end.
                    if (depth > 8) yield 0;
                    depth++;
                    // finally restores the depth even if evaluation throws.
                    try { yield cv.eval(this); } finally { depth--; }
                }
                Double v = vars.get(name);
                yield v == null ? 0 : v;
            }
        };
    }

    @Override
    public void set(String name, double value) { vars.put(name, value); }

    @Override
    public double random() { return rnd.nextDouble(); }

    // ── Vectors ──────────────────────────────────────────────────────────────────────

    private static void set(double[] v, double x, double y, double z) { v[0] = x; v[1] = y; v[2] = z; }

    private static boolean norm(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (l < 1e-6) return false;
        v[0] /= l; v[1] /= l; v[2] /= l;
        return true;
    }

    private static float clamp01(float v) { return v < 0 ? 0 : Math.min(1, v); }

    /** Camera basis in world space: {@code right} (rx, ry, rz), {@code up} (ux, uy, uz),
     *  plus the camera position. */
    public static final class View {
        public double x, y, z;
        public double rx = 1, ry, rz;
        public double ux, uy = 1, uz;
    }

    private static final class P {
        double x, y, z;                  // current position, emitter-local
        double px, py, pz;               // previous tick position
        double vx, vy, vz;               // velocity, per second
        /**
         * The default particle direction is +z, the emitter's forward.
         */
        double sdx = 0, sdy = 0, sdz = 1; // particle direction, emitter-local
        double age, life;
        double rot, prot, rotRate;
        double r1, r2, r3, r4;           // particle_random_1..4
        double[] frame;                  // spawn origin + emitter basis
    }
}
