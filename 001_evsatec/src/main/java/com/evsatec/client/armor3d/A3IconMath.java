package com.evsatec.client.armor3d;

import com.evsatec.armor3d.A3Registry;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * Geometría para los iconos de modelos 3D en el GUI: la malla combinada de
 * las piezas y las matrices de vista.
 */
public final class A3IconMath {
    private A3IconMath() {}

    // Vista isométrica de los iconos: tilt 15°, yaw 25° (la vista gira
    // 180° + yaw en Y).
    static final double TILT = 15.0;
    static final double YAW = 25.0;
    // Lado en px que llena el modelo dentro del cuadro de 16×16.
    static final double FILL = 14.0;
    // Tope de agrandado: los mallados casi planos no se escalan más que esto.
    static final double MAX_GROW = 3.0;

    /**
     * Concatena los quads (base + skirt + anim) de las piezas indicadas en
     * {@code pieces}, con la transform de la entrada ya aplicada; 24 floats
     * por quad. null si no hay ningún quad.
     */
    public static float @Nullable [] pieceQuads(A3Baker.Baked b, int[] pieces,
            A3Registry.Entry e) {
        // Counts whole quads only; len drops trailing floats short of 24, matching the copy loop.
        int n = 0;
        for (int p : pieces) {
            for (int t = 0; t < 9; t++) {
                n += len(b.quads[p][t]) + len(b.skirt[p][t]) + len(b.anim[p][t]);
            }
        }
        if (n == 0) return null;
        float[] out = new float[n];
        int at = 0;
        for (int p : pieces) {
            for (int t = 0; t < 9; t++) {
                // La transform de la entrada se aplica igual a base, skirt y anim.
                double[] m = entryMatrix(e, t);
                double[] nm = entryNormalMatrix(e);
                for (float[] q : new float[][] {b.quads[p][t], b.skirt[p][t], b.anim[p][t]}) {
                    if (q == null) continue;
                    for (int i = 0; i + 24 <= q.length; i += 24) {
                        System.arraycopy(q, i, out, at, 24);
                        transform(out, at, m, nm);
                        at += 24;
                    }
                }
            }
        }
        return at == out.length ? out : Arrays.copyOf(out, at);
    }

    /**
     * Matriz de posición para los quads de un icono: vista isométrica, escalado
     * acotado al cuadro y centrado en (8, 8, 8).
     */
    public static double[] guiMatrix(float[] quads) {
        // This must stay equal to guiNormalMatrix, or lighting will disagree with the geometry.
        double[] view = mul(rot(0, TILT), rot(1, 180.0 + YAW));
        // Encuadre por-modelo: bounds en la misma vista, fit con tope MAX_GROW
        // y recentrado en el cuadro.
        double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        // Positions are floats 0..2 of each 5-float vertex.
        for (int i = 0; i + 24 <= quads.length; i += 24) {
            for (int c = 0; c < 4; c++) {
                int o = i + c * 5;
                double[] p = apply(view, quads[o], quads[o + 1], quads[o + 2]);
                for (int k = 0; k < 3; k++) {
                    lo[k] = Math.min(lo[k], p[k]);
                    hi[k] = Math.max(hi[k], p[k]);
                }
            }
        }
        // With no vertices, the view is only moved to the box center.
        if (lo[0] > hi[0]) return mul(translate(8, 8, 8), view);
        // Only screen X/Y set the fit. Extent 7 gives 14/7 = 2, extent 2 is capped to 3, and the
        // 0.001 floor avoids dividing by zero.
        double extent = Math.max(Math.max(hi[0] - lo[0], hi[1] - lo[1]), 0.001);
        double s = Math.min(MAX_GROW, FILL / extent);
        // Techo en profundidad: el modelo escalado no pasa de 16 de fondo.
        double depth = hi[2] - lo[2];
        // For example, depth 10 at s = 2 gives 20 > 16, so s becomes 1.6.
        if (depth * s > 16.0) s = 16.0 / depth;
        double[] center = {(lo[0] + hi[0]) * 0.5, (lo[1] + hi[1]) * 0.5, (lo[2] + hi[2]) * 0.5};
        // Applied right to left: view, center to origin, scale, move to (8, 8, 8).
        return mul(translate(8, 8, 8),
                mul(scale(s, s, s), mul(translate(-center[0], -center[1], -center[2]), view)));
    }

    /** Matriz de normales de la vista de icono (rot X 15° · rot Y 205°). */
    public static double[] guiNormalMatrix() {
        return mul(rot(0, TILT), rot(1, 180.0 + YAW));
    }

    /**
     * Matriz de una parte del soporte: giro de 180° en Z con el origen llevado
     * a la articulación de la parte.
     */
    public static double[] standMatrix(int target) {
        float[] j = A3Baker.JOINT[target];
        return mul(rot(2, 180.0), translate(-j[0], -j[1], -j[2]));
    }

    /** Matriz de normales de la misma transform: rot ZYX + escala inversa. */
    static double[] entryNormalMatrix(A3Registry.Entry e) {
        // translate(0, 0, 0) is the identity.
        if (!e.hasTransform()) return translate(0, 0, 0);
        float[] r = e.rotation();
        float[] s = e.scale();
        // R·S⁻¹ equals the inverse transpose of R·S only because S is diagonal and R is a
        // rotation.
        return mul(rotZYX(r[0], r[1], r[2]), scale(inv(s[0]), inv(s[1]), inv(s[2])));
    }

    private static double inv(float v) {
        // A near-zero scale axis is treated as 1 to avoid infinity; normals are renormalized
        // afterwards.
        return Math.abs(v) < 1e-6f ? 1.0 : 1.0 / v;
    }

    /**
     * Matriz de la entrada: scale → rot alrededor del pivot (o de la
     * articulación de la parte) y luego el offset.
     */
    static double[] entryMatrix(A3Registry.Entry e, int target) {
        if (!e.hasTransform()) return translate(0, 0, 0);
        float[] o = e.offset();
        float[] r = e.rotation();
        float[] s = e.scale();
        float[] pv = e.pivot() != null ? e.pivot() : A3Baker.JOINT[target];
        // Read right to left: pivot to origin, scale, rotate, back to pivot, then offset.
        double[] m = translate(-pv[0], -pv[1], -pv[2]);
        m = mul(scale(s[0], s[1], s[2]), m);
        m = mul(rotZYX(r[0], r[1], r[2]), m);
        m = mul(translate(pv[0], pv[1], pv[2]), m);
        return mul(translate(o[0], o[1], o[2]), m);
    }

    /** Transforma las posiciones de los 4 vértices (5 floats cada uno) de un
     *  quad y su normal (floats 20..22), que se renormaliza. */
    static void transform(float[] q, int i, double[] m, double[] nm) {
        for (int c = 0; c < 4; c++) {
            int o = i + c * 5;
            double[] p = apply(m, q[o], q[o + 1], q[o + 2]);
            q[o] = (float) p[0];
            q[o + 1] = (float) p[1];
            q[o + 2] = (float) p[2];
        }
        double[] n = applyDir(nm, q[i + 20], q[i + 21], q[i + 22]);
        double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        // A degenerate normal is left as it was.
        if (len > 1e-6) {
            q[i + 20] = (float) (n[0] / len);
            q[i + 21] = (float) (n[1] / len);
            q[i + 22] = (float) (n[2] / len);
        }
    }

    private static int len(float @Nullable [] q) {
        return q == null ? 0 : q.length - q.length % 24;
    }

    // Matrices afines 3×4 por filas.

    static double[] translate(double x, double y, double z) {
        return new double[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z};
    }

    static double[] scale(double x, double y, double z) {
        return new double[] {x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0};
    }

    static double[] rotZYX(double xDeg, double yDeg, double zDeg) {
        // The X rotation applies first, then Y, then Z.
        return mul(rot(2, zDeg), mul(rot(1, yDeg), rot(0, xDeg)));
    }

    static double[] rot(int axis, double deg) {
        double a = Math.toRadians(deg);
        double c = Math.cos(a);
        double s = Math.sin(a);
        return switch (axis) {
            case 0 -> new double[] {1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0};
            case 1 -> new double[] {c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0};
            default -> new double[] {c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0};
        };
    }

    /**
     * The result applies b, then a. The implicit bottom row 0 0 0 1 is why only column 3 adds a's
     * translation.
     */
    static double[] mul(double[] a, double[] b) {
        double[] o = new double[12];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 4; c++) {
                double v = a[r * 4] * b[c]
                        + a[r * 4 + 1] * b[4 + c]
                        + a[r * 4 + 2] * b[8 + c];
                if (c == 3) v += a[r * 4 + 3];
                o[r * 4 + c] = v;
            }
        }
        return o;
    }

    static double[] apply(double[] m, double x, double y, double z) {
        return new double[] {
                m[0] * x + m[1] * y + m[2] * z + m[3],
                m[4] * x + m[5] * y + m[6] * z + m[7],
                m[8] * x + m[9] * y + m[10] * z + m[11]};
    }

    /**
     * Translation is ignored for directions.
     */
    static double[] applyDir(double[] m, double x, double y, double z) {
        return new double[] {
                m[0] * x + m[1] * y + m[2] * z,
                m[4] * x + m[5] * y + m[6] * z,
                m[8] * x + m[9] * y + m[10] * z};
    }
}
