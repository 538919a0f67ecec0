// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.config;

/** Hex colour strings ("#RRGGBB") to 0..1 channels. */
public final class ColorUtil {
    private ColorUtil() {
    }

    public static float[] rgb(String hex) {
        if (hex == null) return null;
        String h = hex.startsWith("#") ? hex.substring(1) : hex;
        if (h.length() != 6) return null;
        try {
            int v = Integer.parseInt(h, 16);
            return new float[]{((v >> 16) & 0xFF) / 255F, ((v >> 8) & 0xFF) / 255F, (v & 0xFF) / 255F};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
