package com.evsatec.client.masters.fx3d;

/**
 * Cuatro senos, hash explicito de 64 bits.
 */
public final class Noise {
    private Noise() {}

    /** Suma de cuatro senos para llamas; freq escala el patron y speed la velocidad. */
    public static float flame(double x, double y, double z, double t, double freq, double speed) {
        // The weights add up to 1.22, so the result stays within ±1.22.
        double v = Math.sin(x * 9.0 * freq + t * 4.0 * speed) * 0.5;
        v += Math.sin(y * 11.0 * freq - t * 5.5 * speed + x * 3.0) * 0.32;
        v += Math.sin(z * 13.0 * freq + t * 6.5 * speed + y * 4.0) * 0.24;
        v += Math.sin((x + y + z) * 19.0 * freq - t * 8.0 * speed) * 0.16;
        return (float) v;
    }

    /** Hash determinista de la semilla a 0..1 (mezcla estilo splitmix64). */
    public static float hash(long seed) {
        // Multiplication wraps modulo 2^64, so any seed is valid.
        long h = seed * 0x9E3779B97F4A7C15L;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        // Takes the top 24 bits divided by 2^24, giving [0, 1). The largest value is
        // (2^24−1)/2^24, never 1.
        return (h >>> 40) / 16_777_216f;
    }

    public static float signed(long seed) {
        // The range is [-1, 1).
        return hash(seed) * 2f - 1f;
    }

    /** Mezcla de dos longs en una semilla propia. */
    public static long mixSeed(long a, long b) {
        // Overflow wraps. Swapping a and b gives a different seed.
        return a * 31L + b * 7146057691288625177L;
    }
}
