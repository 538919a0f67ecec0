package com.evsatec.client.space.voxel;

/**
 * Ruido de gradiente 3D (tipo Perlin) con semilla, para el terreno de los planetas cubicos.
 * Sin estado mutable despues de construido, asi que se puede usar desde el hilo de armado.
 */
final class VoxelNoise {
    /** Tabla de permutacion duplicada (512) para no envolver los indices. */
    private final int[] perm = new int[512];

    VoxelNoise(long seed) {
        int[] p = new int[256];
        for (int i = 0; i < 256; i++) p[i] = i;
        // Fisher-Yates shuffle driven by the mixed seed, so each seed gives its own table.
        long s = mix(seed);
        for (int i = 255; i > 0; i--) {
            s = mix(s + i);
            int j = (int) Long.remainderUnsigned(s, i + 1);
            int t = p[i];
            p[i] = p[j];
            p[j] = t;
        }
        for (int i = 0; i < 512; i++) perm[i] = p[i & 255];
    }

    /** Mezcla de 64 bits (finalizador splitmix64): semillas cercanas dan valores sin relacion. */
    static long mix(long z) {
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Un octavo de ruido, aproximadamente en [-1, 1]. */
    float noise(float x, float y, float z) {
        int xi = fastFloor(x), yi = fastFloor(y), zi = fastFloor(z);
        float xf = x - xi, yf = y - yi, zf = z - zi;
        int X = xi & 255, Y = yi & 255, Z = zi & 255;
        float u = fade(xf), v = fade(yf), w = fade(zf);
        int a = perm[X] + Y, aa = perm[a] + Z, ab = perm[a + 1] + Z;
        int b = perm[X + 1] + Y, ba = perm[b] + Z, bb = perm[b + 1] + Z;
        float x1 = lerp(u, grad(perm[aa], xf, yf, zf), grad(perm[ba], xf - 1, yf, zf));
        float x2 = lerp(u, grad(perm[ab], xf, yf - 1, zf), grad(perm[bb], xf - 1, yf - 1, zf));
        float y1 = lerp(v, x1, x2);
        float x3 = lerp(u, grad(perm[aa + 1], xf, yf, zf - 1), grad(perm[ba + 1], xf - 1, yf, zf - 1));
        float x4 = lerp(u, grad(perm[ab + 1], xf, yf - 1, zf - 1), grad(perm[bb + 1], xf - 1, yf - 1, zf - 1));
        float y2 = lerp(v, x3, x4);
        return lerp(w, y1, y2);
    }

    /**
     * Suma de {@code octaves} octavos (frecuencia x2, amplitud x0.5) normalizada por la amplitud
     * total: queda en [-1, 1], casi siempre dentro de ±0.6.
     */
    float fbm(float x, float y, float z, int octaves) {
        float sum = 0f, amp = 1f, norm = 0f, f = 1f;
        for (int i = 0; i < Math.max(1, octaves); i++) {
            // Each octave is shifted so the lattice points of different octaves do not line up.
            sum += amp * noise(x * f + i * 17.31f, y * f - i * 9.73f, z * f + i * 5.19f);
            norm += amp;
            amp *= 0.5f;
            f *= 2f;
        }
        return sum / norm;
    }

    /** Crestas: 1 sobre las lineas donde el ruido cruza cero, hacia 0 lejos de ellas; en [0, 1]. */
    float ridge(float x, float y, float z, int octaves) {
        float sum = 0f, amp = 1f, norm = 0f, f = 1f;
        for (int i = 0; i < Math.max(1, octaves); i++) {
            float r = 1f - Math.abs(noise(x * f - i * 11.17f, y * f + i * 7.07f, z * f - i * 3.41f));
            sum += amp * r * r;
            norm += amp;
            amp *= 0.5f;
            f *= 2f;
        }
        return Math.max(0f, Math.min(1f, sum / norm));
    }

    /** Ruido llevado a [0, 1] con un estiramiento que reparte mejor los valores. */
    float unit(float x, float y, float z, int octaves) {
        return Math.max(0f, Math.min(1f, 0.5f + fbm(x, y, z, octaves) * 1.6f));
    }

    private static int fastFloor(float v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    private static float fade(float t) {
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    private static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    private static float grad(int hash, float x, float y, float z) {
        int h = hash & 15;
        float u = h < 8 ? x : y;
        float v = h < 4 ? y : (h == 12 || h == 14 ? x : z);
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }
}
