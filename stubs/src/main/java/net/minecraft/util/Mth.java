// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.util;

/** Game math helpers. */
public class Mth {
    public static final float PI = (float) Math.PI;

    /** sin */
    public static float m_14031_(float v) {
        // This stub returns the exact Math.sin; the game's Mth.sin reads a precomputed table, so
        // results can differ slightly.
        return (float) Math.sin(v);
    }

    /** cos */
    public static float m_14089_(float v) {
        // Exact Math.cos here, unlike the game's table lookup.
        return (float) Math.cos(v);
    }

    public static float sin(float v) {
        return m_14031_(v);
    }

    public static float cos(float v) {
        return m_14089_(v);
    }

    /** sqrt */
    public static float m_14116_(float v) {
        return (float) Math.sqrt(v);
    }

    /** floor(float) */
    public static int m_14143_(float v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /** floor(double) */
    public static int m_14107_(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /** ceil(float) */
    public static int m_14167_(float v) {
        int i = (int) v;
        return v > i ? i + 1 : i;
    }

    /** ceil(double) */
    public static int m_14165_(double v) {
        int i = (int) v;
        return v > i ? i + 1 : i;
    }

    /** clamp(int) */
    public static int m_14045_(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    /** clamp(float) */
    public static float m_14036_(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    /** clamp(double) */
    public static double m_14008_(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static int clamp(int v, int min, int max) {
        return m_14045_(v, min, max);
    }

    public static float clamp(float v, float min, float max) {
        return m_14036_(v, min, max);
    }

    public static double clamp(double v, double min, double max) {
        return m_14008_(v, min, max);
    }

    /** lerp(float) */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** lerp(double) */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static float lerp(float delta, float start, float end) {
        return m_14179_(delta, start, end);
    }

    public static double lerp(double delta, double start, double end) {
        return m_14139_(delta, start, end);
    }

    /** rotLerp: the shorter way between two angles in degrees */
    public static float m_14189_(float delta, float start, float end) {
        return start + delta * m_14177_(end - start);
    }

    /** wrapDegrees(float): into [-180, 180) */
    public static float m_14177_(float v) {
        float f = v % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    /** wrapDegrees(double) */
    public static double m_14175_(double v) {
        double d = v % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** atan2 */
    public static double m_14136_(double y, double x) {
        // Plain Math.atan2 here; the game computes its own approximation, so results may differ
        // slightly.
        return Math.atan2(y, x);
    }

    /** approach: step toward the target by at most delta */
    public static float m_14121_(float value, float target, float delta) {
        delta = Math.abs(delta);
        return value < target ? m_14036_(value + delta, value, target) : m_14036_(value - delta, target, value);
    }

    /** approachDegrees */
    public static float m_14148_(float value, float target, float delta) {
        float diff = m_14177_(target - value);
        return m_14121_(value, value + diff, delta);
    }

    /** hsvToRgb: hue, saturation, value in 0..1 to 0xRRGGBB */
    public static int m_14169_(float hue, float saturation, float value) {
        int h = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) Math.floor(hue * 6.0F);
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r, g, b;
        // A negative hue is shifted into range here; the game's switch has no such case and
        // throws.
        switch (h < 0 ? h + 6 : h) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return m_14045_((int) (r * 255.0F), 0, 255) << 16 | m_14045_((int) (g * 255.0F), 0, 255) << 8 | m_14045_((int) (b * 255.0F), 0, 255);
    }

    /** nextInt(random, min, max): inclusive */
    public static int m_216271_(RandomSource random, int min, int max) {
        return min >= max ? min : random.m_188503_(max - min + 1) + min;
    }
}
