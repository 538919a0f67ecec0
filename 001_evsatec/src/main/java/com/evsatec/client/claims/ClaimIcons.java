package com.evsatec.client.claims;

import net.minecraft.client.gui.GuiGraphics;

/**
 * 7x7 pixel icons for the protected-area states of the claim map (4 spawn, 5 structure, 6 master,
 * 7 zone), drawn with fills so they need no texture. Other states draw nothing.
 */
final class ClaimIcons {

    private static final int SIZE = 7;

    // '#' is a lit pixel; one row per string, top to bottom.
    private static final String[] SPAWN = {
            "...#...",
            "..###..",
            ".#####.",
            "#######",
            ".#...#.",
            ".#.#.#.",
            ".#####."};
    private static final String[] STRUCTURE = {
            "#.#.#.#",
            "#######",
            ".#####.",
            ".##.##.",
            ".#####.",
            ".##.##.",
            "#######"};
    private static final String[] MASTER = {
            "#..#..#",
            "#######",
            ".......",
            "..###..",
            "..###..",
            ".#####.",
            "#######"};
    private static final String[] ZONE = {
            "#......",
            "#####..",
            "#######",
            "#####..",
            "#......",
            "#......",
            "#......"};

    private ClaimIcons() {}

    private static String[] sprite(byte state) {
        return switch (state) {
            case 4 -> SPAWN;
            case 5 -> STRUCTURE;
            case 6 -> MASTER;
            case 7 -> ZONE;
            default -> null;
        };
    }

    /**
     * Draws the state's icon centred on (x, y), each sprite pixel {@code scale} GUI px wide, over a
     * dark drop shadow one sprite pixel down-right.
     */
    static void draw(GuiGraphics g, byte state, int x, int y, int scale, int argb) {
        String[] sprite = sprite(state);
        if (sprite == null) return;
        int s = Math.max(1, scale);
        int left = x - SIZE * s / 2;
        int top = y - SIZE * s / 2;
        int shadow = (Math.min(0xC0, argb >>> 24) << 24);
        stamp(g, sprite, left + s, top + s, s, shadow);
        stamp(g, sprite, left, top, s, argb);
    }

    /** Draws the state's icon at 1:1 with its top-left corner at (x, y), for legend swatches. */
    static void small(GuiGraphics g, byte icon, int x, int y, int argb) {
        String[] sprite = sprite(icon);
        if (sprite == null) return;
        stamp(g, sprite, x, y, 1, argb);
    }

    private static void stamp(GuiGraphics g, String[] sprite, int x, int y, int s, int argb) {
        for (int row = 0; row < sprite.length; row++) {
            String line = sprite[row];
            int col = 0;
            while (col < line.length()) {
                if (line.charAt(col) != '#') {
                    col++;
                    continue;
                }
                // Runs of lit pixels on a row go out as one fill.
                int end = col;
                while (end < line.length() && line.charAt(end) == '#') end++;
                g.m_280509_(x + col * s, y + row * s, x + end * s, y + (row + 1) * s, argb);
                col = end;
            }
        }
    }
}
