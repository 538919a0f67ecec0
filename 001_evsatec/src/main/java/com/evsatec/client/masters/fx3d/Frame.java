package com.evsatec.client.masters.fx3d;

/**
 * Marco de coordenadas de los efectos: origen en el mundo (ox, oy, oz), tres ejes unitarios
 * (u = x local, v = y local, w = z local) y una escala uniforme.
 *
 * <p>Las figuras de {@link Draw3D} se describen en espacio del marco: {@link #point} lleva un
 * punto local al mundo y {@link #dir} una direccion. {@link #move} y los {@code rot*} cambian el
 * marco en el sitio (ejes locales, grados) y devuelven el mismo marco para encadenar; usar
 * {@link #copy()} antes de derivar un marco hijo. Tambien guarda la aritmetica de vectores
 * {@code double[3]} que comparten los efectos.
 */
public final class Frame {
    /** Origen en el mundo. */
    public double ox, oy, oz;
    /** Ejes locales x, y, z en el mundo; unitarios y ortogonales (u × v = w). */
    public final double[] u = {1, 0, 0};
    public final double[] v = {0, 1, 0};
    public final double[] w = {0, 0, 1};
    /** Escala de las coordenadas locales en {@link #point} y {@link #move}; las direcciones no escalan. */
    private double k = 1.0;

    private Frame(double px, double py, double pz) {
        ox = px; oy = py; oz = pz;
    }

    // ---------------------------------------------------------------- construction
    /** Marco alineado con el mundo en (x, y, z). */
    public static Frame at(double x, double y, double z) {
        return new Frame(x, y, z);
    }

    /**
     * Marco girado con la guiñada del juego (grados): +Z local mira hacia donde mira un cuerpo
     * con ese yaw (como {@link Body#forward()}), +Y sigue siendo arriba.
     */
    public static Frame yaw(double x, double y, double z, double yawDeg) {
        Frame f = new Frame(x, y, z);
        double r = Math.toRadians(yawDeg), cs = Math.cos(r), sn = Math.sin(r);
        set(f.u, cs, 0, sn);
        set(f.w, -sn, 0, cs);
        return f;
    }

    /** Marco cuyo +Y local apunta a lo largo de (dx, dy, dz); un vector nulo deja +Y arriba. */
    public static Frame up(double x, double y, double z, double dx, double dy, double dz) {
        Frame f = new Frame(x, y, z);
        double[] yy = norm(dx, dy, dz);
        if (len(dx, dy, dz) < 1e-9) return f;
        // The helper is world X unless the new Y is almost parallel to it, so the cross product
        // never vanishes. A world-up direction gives the identity frame.
        double[] h = Math.abs(yy[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 0, 1};
        double[] zz = cross(h, yy);
        zz = norm(zz[0], zz[1], zz[2]);
        double[] xx = cross(yy, zz);
        copyInto(f.u, xx);
        copyInto(f.v, yy);
        copyInto(f.w, zz);
        return f;
    }

    /**
     * Marco cuyo +Z local apunta a lo largo de (dx, dy, dz) con +Y lo mas cerca posible del
     * arriba del mundo; un vector nulo deja el marco alineado con el mundo.
     */
    public static Frame facing(double x, double y, double z, double dx, double dy, double dz) {
        Frame f = new Frame(x, y, z);
        if (len(dx, dy, dz) < 1e-9) return f;
        double[] zz = norm(dx, dy, dz);
        // Looking straight up or down has no horizontal part, so world Z stands in for world up.
        double[] h = Math.abs(zz[1]) < 0.99 ? new double[] {0, 1, 0} : new double[] {0, 0, 1};
        double[] xx = cross(h, zz);
        xx = norm(xx[0], xx[1], xx[2]);
        double[] yy = cross(zz, xx);
        copyInto(f.u, xx);
        copyInto(f.v, yy);
        copyInto(f.w, zz);
        return f;
    }

    public Frame copy() {
        Frame f = new Frame(ox, oy, oz);
        copyInto(f.u, u);
        copyInto(f.v, v);
        copyInto(f.w, w);
        f.k = k;
        return f;
    }

    // ---------------------------------------------------------------- changes in place
    /** Mueve el origen en ejes locales (en unidades locales, con la escala del marco). */
    public Frame move(double dx, double dy, double dz) {
        ox += (u[0] * dx + v[0] * dy + w[0] * dz) * k;
        oy += (u[1] * dx + v[1] * dy + w[1] * dz) * k;
        oz += (u[2] * dx + v[2] * dy + w[2] * dz) * k;
        return this;
    }

    /** Multiplica la escala de las coordenadas locales (figuras mas grandes o chicas). */
    public Frame scale(double s) {
        k *= s;
        return this;
    }

    /** Gira alrededor del eje X local (grados; positivo lleva +Y hacia +Z). */
    public Frame rotX(double deg) {
        rotate(v, w, deg);
        return this;
    }

    /** Gira alrededor del eje Y local (grados; positivo lleva +Z hacia +X). */
    public Frame rotY(double deg) {
        rotate(w, u, deg);
        return this;
    }

    /** Gira alrededor del eje Z local (grados; positivo lleva +X hacia +Y). */
    public Frame rotZ(double deg) {
        rotate(u, v, deg);
        return this;
    }

    /** a' = a·cos + b·sin, b' = b·cos − a·sin: a right-handed turn of the pair (a, b). */
    private static void rotate(double[] a, double[] b, double deg) {
        double r = Math.toRadians(deg), cs = Math.cos(r), sn = Math.sin(r);
        for (int i = 0; i < 3; i++) {
            double ai = a[i], bi = b[i];
            a[i] = ai * cs + bi * sn;
            b[i] = bi * cs - ai * sn;
        }
    }

    // ---------------------------------------------------------------- local → world
    /** Punto local al mundo, escrito en {@code out}. */
    public double[] point(double lx, double ly, double lz, double[] out) {
        double a = lx * k, b = ly * k, c = lz * k;
        out[0] = ox + u[0] * a + v[0] * b + w[0] * c;
        out[1] = oy + u[1] * a + v[1] * b + w[1] * c;
        out[2] = oz + u[2] * a + v[2] * b + w[2] * c;
        return out;
    }

    public double[] point(double lx, double ly, double lz) {
        return point(lx, ly, lz, new double[3]);
    }

    /** Direccion local al mundo (sin origen), escrita en {@code out}. */
    public double[] dir(double lx, double ly, double lz, double[] out) {
        for (int i = 0; i < 3; i++) out[i] = u[i] * lx + v[i] * ly + w[i] * lz;
        return out;
    }

    public double[] dir(double lx, double ly, double lz) {
        return dir(lx, ly, lz, new double[3]);
    }

    // ---------------------------------------------------------------- vector helpers
    public static double len(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** Vector unitario; un vector casi nulo da (0, 1, 0) en vez de dividir por cero. */
    public static double[] norm(double x, double y, double z) {
        double l = len(x, y, z);
        if (l < 1e-9) return new double[] {0, 1, 0};
        return new double[] {x / l, y / l, z / l};
    }

    public static double[] add(double[] p, double[] d, double k) {
        return new double[] {p[0] + d[0] * k, p[1] + d[1] * k, p[2] + d[2] * k};
    }

    /** a − b. */
    public static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    public static double[] lerp(double[] a, double[] b, double t) {
        return new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    public static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    public static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static void set(double[] v, double a, double b, double c) {
        v[0] = a; v[1] = b; v[2] = c;
    }

    private static void copyInto(double[] dst, double[] src) {
        dst[0] = src[0]; dst[1] = src[1]; dst[2] = src[2];
    }
}
