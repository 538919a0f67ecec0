package com.evsatec.styles;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Debug Puppet — cálculo puro (sin Minecraft) de una secuencia de mangos
 * (t, fwd, side, y, pitch, roll, yaw) interpolados en el tiempo.
 */
public final class PuppetMath {

    /** Techo de mangos por captura. */
    public static final int MAX_KEYS = 160;

    /** Easings por mango: la curva con la que se LLEGA a él. */
    public static final Set<String> EASES = Set.of(
            "linear", "in", "out", "io", "step", "smooth");

    public static final class Key {
        public float t, forward, side, y, pitch, roll, yaw;
        /** Easing hacia esta clave. */
        public String ease = "io";
        /** Marca la clave como del otro cuerpo: {@link #sample} la desplaza por {@code delta}. */
        public boolean other;

        /** {@code i}: 0 fwd, 1 side, 2 y, 3 pitch, 4 roll, 5 yaw. */
        public float get(int i) {
            // Any index other than 0 to 4, including negative ones, reads yaw.
            return switch (i) {
                case 0 -> forward;
                case 1 -> side;
                case 2 -> y;
                case 3 -> pitch;
                case 4 -> roll;
                default -> yaw;
            };
        }
    }

    private PuppetMath() {
    }

    public static void sample(List<Key> keys, float sec, float[] out) {
        sample(keys, sec, out, null);
    }

    /**
     * Interpola los mangos (ordenados por t) en el tiempo {@code sec} → {@code out}[0]=fwd, [1]=side,
     * [2]=y, [3]=pitch, [4]=roll, [5]=yaw. Antes de la primera / tras la última el valor se SOSTIENE;
     * entre mangos se usa el easing de la clave destino. Si {@code delta} trae (forward, side, y), las
     * claves marcadas {@link Key#other} se sampean desplazadas sin modificar la lista original.
     */
    public static void sample(List<Key> keys, float sec, float[] out, float[] delta) {
        // The list is copied only when a delta applies. The copies leave other false.
        if (delta != null && keys.stream().anyMatch(k -> k.other)) {
            List<Key> moved = new ArrayList<>(keys.size());
            for (Key k : keys) {
                if (!k.other) {
                    moved.add(k);
                    continue;
                }
                Key c = new Key();
                c.t = k.t;
                c.forward = k.forward + delta[0];
                c.side = k.side + delta[1];
                c.y = k.y + delta[2];
                c.pitch = k.pitch;
                c.roll = k.roll;
                c.yaw = k.yaw;
                c.ease = k.ease;
                moved.add(c);
            }
            keys = moved;
        }
        int n = keys.size();
        if (n == 0) {
            // An empty list yields all zeros. out must hold at least 6 values in every case.
            for (int i = 0; i < 6; i++) out[i] = 0f;
            return;
        }
        if (n == 1 || sec <= keys.get(0).t) {
            for (int i = 0; i < 6; i++) out[i] = keys.get(0).get(i);
            return;
        }
        Key last = keys.get(n - 1);
        if (sec >= last.t) {
            for (int i = 0; i < 6; i++) out[i] = last.get(i);
            return;
        }
        int b = 1;
        while (b < n - 1 && keys.get(b).t <= sec) b++;
        Key k0 = keys.get(b - 1), k1 = keys.get(b);
        // Two keys with the same t would give span 0. The floor keeps u finite.
        float span = Math.max(1e-4f, k1.t - k0.t);
        float u = Math.max(0f, Math.min(1f, (sec - k0.t) / span));
        if ("smooth".equals(k1.ease)) {
            // Catmull-Rom; en los extremos se repite la primera/última clave.
            Key km = b >= 2 ? keys.get(b - 2) : k0;
            Key kp = b + 1 < n ? keys.get(b + 1) : k1;
            float u2 = u * u, u3 = u2 * u;
            for (int i = 0; i < 6; i++) {
                float p0 = km.get(i), p1 = k0.get(i), p2 = k1.get(i), p3 = kp.get(i);
                out[i] = 0.5f * ((2f * p1) + (-p0 + p2) * u
                        + (2f * p0 - 5f * p1 + 4f * p2 - p3) * u2
                        + (-p0 + 3f * p1 - 3f * p2 + p3) * u3);
            }
        } else {
            // Any unrecognised name falls through to "io". A null ease throws, because switching
            // on a null String does.
            float e = ease(k1.ease, u);
            for (int i = 0; i < 6; i++) out[i] = k0.get(i) + (k1.get(i) - k0.get(i)) * e;
        }
    }

    /** Curva del tramo hasta el siguiente mango ({@code in}: arranca despacio, {@code out}: frena). */
    public static float ease(String ease, float u) {
        return switch (ease) {
            case "linear" -> u;
            case "in" -> u * u * u;
            case "out" -> 1f - (1f - u) * (1f - u) * (1f - u);
            // Inside a segment u stays below 1, so "step" holds k0 and jumps exactly at k1.
            case "step" -> u >= 1f ? 1f : 0f;
            // This is smoothstep. For example, u = 0.25 gives 0.15625.
            default -> u * u * (3f - 2f * u); // io
        };
    }

    /**
     * Delta mundo → marco del yaw: {@code out}[0]=forward, [1]=side, [2]=Δy (la vertical no se rota).
     */
    public static void local(float yawDeg, double dx, double dy, double dz, float[] out) {
        double a = Math.toRadians(yawDeg);
        // Forward is (-sin, cos) and side is (-cos, -sin), the same axes as PropMath. At yaw 90,
        // dx = -1 gives forward 1.
        out[0] = (float) (-Math.sin(a) * dx + Math.cos(a) * dz);
        out[1] = (float) (-Math.cos(a) * dx - Math.sin(a) * dz);
        out[2] = (float) dy;
    }

    /** Inverso de {@link #local}: forward/side/up en el marco del yaw → mundo. */
    public static void world(float yawDeg, float forward, float side, float up, double[] out) {
        double a = Math.toRadians(yawDeg);
        // The basis is orthonormal, so applying it transposed inverts local().
        out[0] = -Math.sin(a) * forward - Math.cos(a) * side;
        out[1] = up;
        out[2] = Math.cos(a) * forward - Math.sin(a) * side;
    }

    /**
     * Cuaternión [x,y,z,w]: giro {@code turnDeg} sobre el eje vertical, luego pitch sobre el eje lateral
     * y roll sobre el forward del yaw.
     */
    public static double[] rotation(float yawDeg, float pitchDeg, float rollDeg, float turnDeg) {
        double a = Math.toRadians(yawDeg);
        double fx = -Math.sin(a), fz = Math.cos(a); // forward del sample
        double lx = Math.cos(a), lz = Math.sin(a);  // eje lateral del sample
        // The product is turn·pitch·roll, so a rotated vector gets roll first, then pitch, then
        // turn. Pitch and roll use the axes of the unturned yaw frame.
        double[] q = axis(0, 1, 0, Math.toRadians(turnDeg));
        q = mul(q, axis(lx, 0, lz, Math.toRadians(pitchDeg)));
        q = mul(q, axis(fx, 0, fz, Math.toRadians(rollDeg)));
        return q;
    }

    public static double[] axis(double x, double y, double z, double ang) {
        double s = Math.sin(ang * 0.5);
        // The result is a unit quaternion only if (x, y, z) is a unit axis.
        return new double[]{x * s, y * s, z * s, Math.cos(ang * 0.5)};
    }

    /** Hamilton product a·b → [x,y,z,w]. */
    public static double[] mul(double[] a, double[] b) {
        // Operand order matters, because the quaternion product is not commutative.
        return new double[]{
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    /** Vector rotado por el cuaternión (q·v·q⁻¹). */
    public static double[] rotate(double[] q, double x, double y, double z) {
        // The conjugate serves as the inverse only for unit quaternions.
        double[] p = mul(mul(q, new double[]{x, y, z, 0}), new double[]{-q[0], -q[1], -q[2], q[3]});
        return new double[]{p[0], p[1], p[2]};
    }

}
