/*
 * Holds fixed pixel rectangles into a single 512-pixel-square HUD sheet: portrait pieces, bar
 * frames, bar fills and ghost-trail fills, each a Sprite with u, v offsets and a w, h size. Each
 * Bar pairs a frame with the inner size its fills occupy and a mirrored flag, so a fill and its
 * ghost share that inner size. The class holds only constants and cannot be instantiated.
 */
package com.evsatec.client;

/**
 * Atlas UVs for the 512×512 HUD sprite sheet.
 */
final class HudAtlas {

    /**
     * Every sprite below fits inside this size; the widest reach is FRAME_EKI at 238 + 235 = 473
     * and the deepest is GHOST_ESTUN at 397 + 6 = 403.
     */
    static final int SIZE = 512;
    /** Border inside every bar frame, in pixels. */
    static final int BAR_BORDER = 2;

    /** Corner slant of bar frames and fills, in pixels. */
    static final int BAR_SLANT = 1;

    record Sprite(int u, int v, int w, int h) {}

    /** A bar: the sprite region of its frame plus the inner capsule it fills. */
    record Bar(Sprite frame, int innerW, int innerH, boolean mirrored) {}

    // ---- portrait cluster ---------------------------------------------------
    static final Sprite PORTRAIT_BG = new Sprite(0, 0, 104, 104);
    /**
     * Neighbouring sprites leave a one-pixel gap, e.g. PORTRAIT_BG covers u 0 to 103 and
     * PORTRAIT_RING starts at 105.
     */
    static final Sprite PORTRAIT_RING = new Sprite(105, 0, 104, 104);
    static final Sprite PORTRAIT_GLOW = new Sprite(210, 0, 104, 104);
    static final Sprite NAME_PLATE = new Sprite(0, 105, 300, 26);
    static final Sprite NAME_PLATE_R = new Sprite(0, 132, 300, 26);
    static final Sprite LEVEL_BADGE = new Sprite(301, 132, 46, 24);
    static final Sprite LOCK_ICON = new Sprite(348, 132, 24, 24);
    static final Sprite STUN_BADGE = new Sprite(315, 0, 36, 36);

    // ---- bar frames -------------------------------------------------------------
    static final Sprite FRAME_HP = new Sprite(0, 159, 323, 20);
    /**
     * Each frame is 4 pixels taller than the inner height its Bar declares, matching BAR_BORDER on
     * top and bottom; FRAME_KI is 16 high for an inner 12.
     */
    static final Sprite FRAME_KI = new Sprite(0, 199, 281, 16);
    static final Sprite FRAME_ST = new Sprite(0, 331, 237, 12);
    static final Sprite FRAME_EHP = new Sprite(0, 180, 301, 18);
    static final Sprite FRAME_EKI = new Sprite(238, 331, 235, 12);
    static final Sprite FRAME_ESTUN = new Sprite(263, 357, 163, 10);

    // ---- fills ------------------------------------------------------------------
    static final Sprite FILL_HP_HIGH = new Sprite(0, 216, 300, 16);
    static final Sprite FILL_HP_MID = new Sprite(0, 233, 300, 16);
    static final Sprite FILL_HP_LOW = new Sprite(0, 250, 300, 16);
    static final Sprite FILL_HP_RAGE = new Sprite(0, 267, 300, 16);
    static final Sprite FILL_KI = new Sprite(0, 344, 262, 12);
    static final Sprite FILL_ST = new Sprite(0, 370, 222, 8);
    static final Sprite FILL_ZENKAI = new Sprite(223, 370, 222, 8);
    static final Sprite FILL_EHP = new Sprite(0, 301, 280, 14);
    static final Sprite FILL_EKI = new Sprite(0, 379, 220, 8);
    static final Sprite FILL_ESTUN = new Sprite(221, 388, 150, 6);

    // ---- ghost-trail fills --------------------------------------------------------
    static final Sprite GHOST_HP = new Sprite(0, 284, 300, 16);
    static final Sprite GHOST_EHP = new Sprite(0, 316, 280, 14);
    static final Sprite GHOST_ST = new Sprite(221, 379, 222, 8);
    static final Sprite GHOST_KI = new Sprite(0, 357, 262, 12);
    static final Sprite GHOST_EKI = new Sprite(0, 388, 220, 8);
    static final Sprite GHOST_ESTUN = new Sprite(0, 397, 150, 6);

    /**
     * innerW and innerH equal the size of the matching fill and ghost sprites, e.g. BAR_HP's 300
     * by 16 matches the four FILL_HP sprites and GHOST_HP, and BAR_ST's 222 by 8 also matches
     * FILL_ZENKAI.
     */
    static final Bar BAR_HP = new Bar(FRAME_HP, 300, 16, false);
    static final Bar BAR_KI = new Bar(FRAME_KI, 262, 12, false);
    static final Bar BAR_ST = new Bar(FRAME_ST, 222, 8, false);
    /**
     * The three E-prefixed bars are the only ones marked mirrored.
     */
    static final Bar BAR_EHP = new Bar(FRAME_EHP, 280, 14, true);
    static final Bar BAR_EKI = new Bar(FRAME_EKI, 220, 8, true);
    static final Bar BAR_ESTUN = new Bar(FRAME_ESTUN, 150, 6, true);

    private HudAtlas() {}
}
