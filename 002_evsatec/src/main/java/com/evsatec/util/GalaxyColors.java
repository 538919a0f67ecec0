package com.evsatec.util;

import java.util.Locale;

/**
 * Colour helpers shared by the screens, HUDs and effects.
 *
 * Colours are packed ints: {@code 0xRRGGBB} for plain colours and {@code 0xAARRGGBB} when alpha
 * matters. Channels are always clamped to 0..255.
 */
public final class GalaxyColors {

    private GalaxyColors() {}

    /** Multiplies the alpha of an ARGB colour by {@code a} (clamped to 0..1); RGB stays. */
    public static int fade(int argb, float a) {
        float k = clamp01(a);
        int alpha = (argb >>> 24) & 0xFF;
        return (clamp255(Math.round(alpha * k)) << 24) | (argb & 0xFFFFFF);
    }

    /** Packs an alpha (0..255, clamped) with the RGB part of {@code rgb}. */
    public static int argb(int alpha, int rgb) {
        return (clamp255(alpha) << 24) | (rgb & 0xFFFFFF);
    }

    /** Blends two RGB colours; {@code t} 0 gives {@code a}, 1 gives {@code b}. The result has no alpha. */
    public static int lerp(int a, int b, float t) {
        float k = clamp01(t);
        int r = mix((a >> 16) & 0xFF, (b >> 16) & 0xFF, k);
        int g = mix((a >> 8) & 0xFF, (b >> 8) & 0xFF, k);
        int bl = mix(a & 0xFF, b & 0xFF, k);
        return (r << 16) | (g << 8) | bl;
    }

    /** Blends two ARGB colours channel by channel, alpha included. */
    public static int lerpArgb(int a, int b, float t) {
        float k = clamp01(t);
        int al = mix((a >>> 24) & 0xFF, (b >>> 24) & 0xFF, k);
        return (al << 24) | lerp(a, b, k);
    }

    /** Scales the RGB channels of {@code rgb} by {@code factor} (below 1 darkens); the result has no alpha. */
    public static int shade(int rgb, float factor) {
        float k = Math.max(0F, factor);
        int r = clamp255(Math.round(((rgb >> 16) & 0xFF) * k));
        int g = clamp255(Math.round(((rgb >> 8) & 0xFF) * k));
        int b = clamp255(Math.round((rgb & 0xFF) * k));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Reads "#RRGGBB", "0xRRGGBB" or "RRGGBB" (an 8-digit form keeps its alpha byte).
     * Null, blank or unreadable text gives {@code fallback} unchanged.
     */
    public static int parse(String hex, int fallback) {
        String t = digits(hex);
        if (t == null || (t.length() != 6 && t.length() != 8)) return fallback;
        try {
            long v = Long.parseLong(t, 16);
            return t.length() == 6 ? (int) (v & 0xFFFFFF) : (int) v;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Reads "#AARRGGBB" (also with "0x" or no prefix); a 6-digit colour is taken as opaque.
     * Null, blank or unreadable text gives {@code fallback} unchanged.
     */
    public static int parseArgb(String hex, int fallback) {
        String t = digits(hex);
        if (t == null || (t.length() != 6 && t.length() != 8)) return fallback;
        try {
            long v = Long.parseLong(t, 16);
            return t.length() == 6 ? (int) (0xFF000000L | v) : (int) v;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** "#RRGGBB" in uppercase; the alpha byte is dropped. */
    public static String toHex(int rgb) {
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    private static String digits(String hex) {
        if (hex == null) return null;
        String t = hex.trim();
        if (t.startsWith("#")) t = t.substring(1);
        else if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
        if (t.isEmpty()) return null;
        for (int i = 0; i < t.length(); i++) {
            if (Character.digit(t.charAt(i), 16) < 0) return null;
        }
        return t;
    }

    private static int mix(int a, int b, float t) {
        return clamp255(Math.round(a + (b - a) * t));
    }

    private static float clamp01(float v) {
        return v < 0F ? 0F : (v > 1F ? 1F : v);
    }

    private static int clamp255(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
