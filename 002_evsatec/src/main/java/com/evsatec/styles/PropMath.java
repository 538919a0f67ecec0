/*
 * Places one prop of a timed visual event at a given age and writes its world position, heading,
 * tilt and scale into a reusable Out holder. The index i picks the prop's slot in a formation
 * shape, and stagger delays its start. Speed, orbit, lift and spin then move it over its own time
 * t. The event yaw turns local offsets into world space, and an optional aim point pulls the prop
 * toward a target.
 */
package com.evsatec.styles;

import org.jetbrains.annotations.Nullable;

/**
 * Cálculo puro de la posición de UN prop de un evento: forma de la formación, crecimiento,
 * trayectoria y aim al objetivo.
 */
public final class PropMath {

    /** Ángulo áureo en radianes (reparto uniforme en disco y esfera). */
    private static final double GOLDEN = 2.399963229728653;

    private PropMath() {
    }

    public static final class Out {
        public double x, y, z;
        public float yaw;
        public float tilt;
        public float scale;
    }

    /**
     * Calcula el prop {@code i} del evento a la edad {@code age} → {@code out}. Devuelve false si aún no
     * ha aparecido, el evento ya terminó o queda demasiado pequeño para verse.
     */
    public static boolean at(StyleDef.Ev ev, int i, float age, float life, double cx, double cy, double cz,
            float yawDeg, double @Nullable [] aim, Out out) {
        // Treats a count of zero or below as one, so the shape formulas never divide by zero.
        int count = Math.max(1, ev.count);
        // Each prop starts i times stagger later. With stagger 2, prop 3 at age 5 has t equal to
        // -1 and is skipped.
        float t = age - i * ev.stagger;
        if (t < 0f || age > life || life <= 0f) return false;
        // Remaining lifetime measured from this prop's own start, floored at 0.05 so that t / own
        // never divides by zero.
        float own = Math.max(0.05f, life - i * ev.stagger);
        float in = ev.grow <= 0f ? 1f : clamp01(t / ev.grow);
        float outK = ev.fade <= 0f ? 1f : clamp01((life - age) / ev.fade);
        // Aparición con rebote (ease-out-back) y subida suave (ease-out cúbico).
        float pop = in >= 1f ? 1f : 1f + 2.70158f * cube(in - 1f) + 1.70158f * sq(in - 1f);
        float rise = 1f - cube(1f - in);
        double lx = 0, ly = 0, lz = 0;
        double r = ev.radius;
        switch (ev.shape) {
            case "ring" -> {
                double a = 2 * Math.PI * i / count;
                lx = Math.sin(a) * r;
                lz = Math.cos(a) * r;
            }
            case "disc" -> {
                double a = i * GOLDEN;
                // The square root of the index fraction spreads props evenly by area, so the disc
                // is not crowded at its centre.
                double rr = r * Math.sqrt((i + 0.5) / count);
                lx = Math.sin(a) * rr;
                lz = Math.cos(a) * rr;
            }
            case "line" -> lz = r * (i + 1.0) / count;
            case "column" -> ly = count == 1 ? 0 : ev.height * i / (count - 1.0);
            case "sphere" -> {
                // k runs from near 1 down to near -1, so props step from the top of the sphere to
                // its bottom, all raised by half the height.
                double k = 1.0 - 2.0 * (i + 0.5) / count;
                double ring = Math.sqrt(Math.max(0.0, 1.0 - k * k));
                double a = i * GOLDEN;
                lx = Math.sin(a) * ring * r;
                lz = Math.cos(a) * ring * r;
                ly = ev.height * 0.5 + k * r;
            }
            case "spiral" -> {
                double a = 4 * Math.PI * i / count;
                lx = Math.sin(a) * r;
                lz = Math.cos(a) * r;
                ly = count == 1 ? 0 : ev.height * i / (count - 1.0);
            }
            default -> {
            }
        }
        // Expansión/contracción radial.
        double flat = Math.sqrt(lx * lx + lz * lz);
        if (flat > 1e-6 && ev.speed != 0f) {
            // Flooring the new distance at 0 lets props collapse into the centre without crossing
            // to the opposite side.
            double k = Math.max(0.0, flat + ev.speed * t) / flat;
            lx *= k;
            lz *= k;
        }
        // Órbita alrededor del centro.
        if (ev.orbit != 0f) {
            double a = Math.toRadians(ev.orbit * t);
            double c = Math.cos(a), s = Math.sin(a);
            double nx = lx * c + lz * s;
            double nz = lz * c - lx * s;
            lx = nx;
            lz = nz;
        }
        // Props start emerge below their slot and rise along the ease-out cubic; lift then adds a
        // steady climb per unit of t.
        ly += -ev.emerge * (1f - rise) + ev.lift * t;
        double yr = Math.toRadians(yawDeg);
        double fx = -Math.sin(yr), fz = Math.cos(yr);
        // At yaw 0, forward is +z and the side axis is -x. The ahead and side values shift the
        // whole formation along these axes.
        double rx = -Math.cos(yr), rz = -Math.sin(yr);
        double ox = fx * ev.ahead + rx * ev.side;
        double oz = fz * ev.ahead + rz * ev.side;
        double dx = rx * lx + fx * lz;
        double dz = rz * lx + fz * lz;
        double x = cx + ox + dx;
        double y = cy + ev.y + ly;
        double z = cz + oz + dz;
        double faceX = dx, faceZ = dz;
        // A prop at the exact centre has no outward direction, so it faces the event's forward
        // direction instead.
        if (faceX * faceX + faceZ * faceZ < 1e-8) {
            faceX = fx;
            faceZ = fz;
        }
        if (aim != null) {
            // Se acerca al objetivo acelerando a lo largo de su vida.
            float k = clamp01(t / own);
            // Squaring the fraction makes the pull start slowly and reach the target exactly when
            // t reaches own.
            k *= k;
            double tx = aim[0] - x;
            double ty = aim[1] - y;
            double tz = aim[2] - z;
            if (tx * tx + tz * tz > 1e-6) {
                faceX = tx;
                faceZ = tz;
            }
            x += tx * k;
            y += ty * k;
            z += tz * k;
        }
        float yaw = 0f;
        if (!"none".equals(ev.face)) {
            yaw = (float) Math.toDegrees(Math.atan2(faceX, faceZ));
            // A half-turn is added to the heading of the facing vector, except when face is "in"
            // and there is no aim point.
            if (!"in".equals(ev.face) || aim != null) yaw += 180f;
        }
        out.x = x;
        out.y = y;
        out.z = z;
        out.yaw = yaw + ev.spin * t;
        out.tilt = -ev.tilt;
        // Scale runs linearly from size to size times sizeEnd. With size 1 and sizeEnd 3, it is 2
        // halfway through.
        float grown = ev.size * (1f + (ev.sizeEnd - 1f) * clamp01(t / own));
        out.scale = Math.max(0f, grown * pop * outK);
        // Props below this scale count as invisible, which also hides them at the very start of
        // grow and the end of fade.
        return out.scale > 0.004f;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float sq(float v) {
        return v * v;
    }

    private static float cube(float v) {
        return v * v * v;
    }

}
