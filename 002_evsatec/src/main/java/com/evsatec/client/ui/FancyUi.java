/*
 * Draws animated decorative UI elements (backdrop, glass panels, bars, buttons, tinted atlas
 * icons, item slots, scaled text) and keeps a small spark particle buffer, all as static helpers
 * except the nested Sparks class. Every animated helper takes the caller's time value t and
 * computes its pose from it directly, so passing the same t twice yields the same frame and
 * nothing accumulates between calls. Panels, buttons and slots build on GalaxyUi cards and
 * RadarArt glows, fades and mixes. Sparks is the only stateful part: it owns its list, and its
 * render call both advances and draws the particles.
 */
package com.evsatec.client.ui;

import com.evsatec.EvsaTec;
import com.evsatec.client.hub.RadarArt;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * Effekt-Bibliothek für aufwendigere UI-Designs: Hintergründe, Glaspaneele,
 * Fortschrittsleisten, Knöpfe, Icons, Item-Slots und Funken.
 *
 * Methoden, die eine Zeit-/Animationsgröße brauchen, nutzen `t = time()`
 * (Sekunden, float) und berechnen ihre Animation direkt aus dieser Zeit
 * (keine kumulativen Schritte im Renderer).
 */
public final class FancyUi {
    /** Atlas für die 32×32-Icon-Grafiken (8×2-Raster). */
    public static final ResourceLocation ICONS = EvsaTec.id("textures/gui/fancy_icons.png");

    /* Icon-Indizes (Spalte + 8×Zeile im Atlas) */
    public static final int GEM = 0, LOCK = 1, SORT = 2, DEPOSIT = 3, TAKE = 4, SEARCH = 5,
            BACKPACK = 6, TROPHY = 7, CHECK = 8, CLOCK = 9, USERS = 10, STAR = 11,
            ALBUM = 12, LEFT = 13, RIGHT = 14, PLUS = 15;

    /* Standard-Farben für mittleres Glas und dessen Akzente. */
    public static final int GLASS = 0xE40B0E18, VIOLET = 0xFFB46CFF, VIOLET2 = 0xFF7C4DFF, TEAL = 0xFF4DE8C2;

    /**
     * No instances: everything here is static apart from the nested Sparks buffer.
     */
    private FancyUi() {}

    /** Animationszeit in Sekunden (läuft jede Stunde neu an). */
    public static float time() {
        // The modulo wraps the millisecond count every 3,600,000 ms, so t stays within 0..3600
        // seconds and float precision does not degrade over long sessions. The price is one
        // visible jump in every animation at each wrap.
        return (Util.m_137550_() % 3_600_000L) / 1000.0F;
    }

    /**
     * Shifts and halves the wave value, so a wave in -1..1 becomes 0..1; speed scales how fast t
     * advances the wave.
     */
    public static float pulse(float t, float speed) {
        return 0.5F + 0.5F * Mth.m_14031_(t * speed);
    }

    /* ---- Hintergrund ---------------------------------------------------- */

    /**
     * Fließender Vollbild-Hintergrund: tiefer Verlauf + driftende Farbschimmer
     * und ein wanderndes, funkelndes Sternenfeld — rein aus `fill` aufgebaut.
     */
    public static void backdrop(GuiGraphics g, int w, int h, float t, int tint) {
        g.m_280024_(0, 0, w, h, 0xC4050710, 0xE6050710);
        // Glow radii scale with the larger screen side so the colour clouds cover wide and tall
        // screens alike.
        float big = Math.max(w, h);
        RadarArt.glow(g, w * (0.22F + 0.08F * Mth.m_14031_(t * 0.07F)), h * (0.30F + 0.10F * Mth.m_14089_(t * 0.05F)),
                big * 0.42F, RadarArt.fade(tint, 0.13F), 0);
        RadarArt.glow(g, w * (0.80F + 0.07F * Mth.m_14089_(t * 0.06F)), h * (0.72F + 0.08F * Mth.m_14031_(t * 0.045F)),
                big * 0.40F, RadarArt.fade(VIOLET2, 0.12F), 0);
        RadarArt.glow(g, w * (0.55F + 0.20F * Mth.m_14031_(t * 0.03F)), h * (0.15F + 0.05F * Mth.m_14031_(t * 0.08F)),
                big * 0.30F, RadarArt.fade(0xFF2E9BFF, 0.08F), 0);
        /* Sternenfeld: schweben nach rechts, funkeln. */
        for (int i = 0; i < 96; i++) {
            // Each star derives all of its properties from a fixed hash of its index, so the field
            // looks random but every star keeps its identity from frame to frame without stored
            // state.
            int hs = hash(i * 7919 + 13);
            // Bits 26..28 select one of eight drift speeds: 0 gives 1.5 px/s, and 7 gives 1.5 +
            // 6.3 = 7.8 px/s.
            float speed = 1.5F + ((hs >>> 26) & 7) * 0.9F;
            // The low 16 bits set the start column; adding t*speed and taking the remainder by w
            // wraps stars that leave the right edge back to the left.
            float sx = ((hs & 0xFFFF) / 65535.0F * w + t * speed) % w;
            float sy = (((hs >>> 10) & 0xFFFF) / 65535.0F) * h;
            float tw = 0.25F + 0.75F * pulse(t, 0.9F + (i % 7) * 0.35F + i * 0.01F);
            // Every sixth star peaks at alpha 230 and the rest at 120; the twinkle factor keeps
            // alpha between 25% and 100% of that peak.
            int a = Math.round(tw * (i % 6 == 0 ? 230 : 120));
            int size = i % 13 == 0 ? 2 : 1;
            int x = (int) sx, y = (int) sy;
            // Every ninth star gets the warm colour and the others the cool one; the computed
            // alpha goes into the top byte.
            g.m_280509_(x, y, x + size, y + size, (a << 24) | (i % 9 == 0 ? 0xFFE7B8 : 0xDDE8FF));
        }
    }

    /**
     * Alternating xor-shift and multiply rounds spread neighbouring inputs over all 32 bits, so
     * the bit fields sliced out above vary independently from star to star.
     */
    private static int hash(int x) {
        x ^= x >>> 16;
        x *= 0x7FEB352D;
        x ^= x >>> 15;
        x *= 0x846CA68B;
        x ^= x >>> 16;
        return x;
    }

    /* ---- Glas-Paneele --------------------------------------------------- */

    /** Glaspanel: halbtransparente Karte mit heller Glas-Oberkante,
     * Akzentrahmen und einem fließenden Licht-Komet auf dem Rand.
     * `phase` (0..1) versetzt mehrere Panels, damit nicht alle synchron laufen. */
    public static void glass(GuiGraphics g, int x, int y, int w, int h, int accent, float t, float phase) {
        /* Sanftes Hintergrund-Glühen hinter dem Panel. */
        RadarArt.glow(g, x + w / 2.0F, y + h / 2.0F, Math.max(w, h) * 0.62F, RadarArt.fade(accent, 0.050F), 0);
        // Draws the card over the glow, so only the glow's halo outside the card stays visible.
        GalaxyUi.card(g, x, y, w, h, GLASS, RadarArt.fade(accent, 0.38F));
        /* Glas-Oberkante — heller Gradient unter dem Rand. */
        g.m_280024_(x + 1, y + 1, x + w - 1, y + Math.min(h - 1, 22), RadarArt.fade(accent, 0.12F), 0);
        g.m_280509_(x + 2, y + 1, x + w - 2, y + 2, RadarArt.fade(0xFFFFFFFF, 0.10F));
        /* Fließender Licht-Komet auf dem Rand. */
        comet(g, x, y, w, h, t * 0.11F + phase, accent);
    }

    /** Wandert ein helles Pixel mit Schweif entlang des Panel-Rands. */
    public static void comet(GuiGraphics g, int x, int y, int w, int h, float pos, int color) {
        // Counts the border pixels once each, because the four corners are shared. Example: w=10,
        // h=5 gives 2*15-4 = 26 positions.
        int per = 2 * (w + h) - 4;
        // Panels with 8 or fewer border pixels get no comet.
        if (per <= 8) {
            return;
        }
        // Only the fractional part of pos matters, so each whole unit of pos is one lap. Called
        // from glass with t*0.11, a lap takes about 9.1 seconds.
        float head = (pos - Mth.m_14143_(pos)) * per;
        // The tail covers a fifth of the border and at most 70 pixels: 26 border pixels give a
        // 5-pixel tail.
        int len = Math.min(per / 5, 70);
        for (int i = 0; i < len; i++) {
            float d = head - i;
            if (d < 0) {
                // Tail pixels behind position 0 wrap to the end of the border, so the tail follows
                // the head across the top-left corner.
                d += per;
            }
            // k falls linearly from 1 at the head; squaring it in the fade makes the tail die out
            // quickly.
            float k = 1.0F - (float) i / len;
            int[] p = perimeter(x, y, w, h, (int) d);
            g.m_280509_(p[0], p[1], p[0] + 1, p[1] + 1, RadarArt.fade(color, k * k));
        }
    }

    /** Pixel-Position an Entfernung `d` im Uhrzeigersinn ab der
     * oberen linken Ecke des Rands. */
    private static int[] perimeter(int x, int y, int w, int h, int d) {
        // Walks clockwise: top row for d < w, then the right column, the bottom row right to left,
        // and the left column upwards. With w=10 and h=5 that is 10 + 4 + 9 + 3 = 26 positions,
        // matching comet's count.
        if (d < w) {
            return new int[]{x + d, y};
        }
        d -= w;
        if (d < h - 1) {
            return new int[]{x + w - 1, y + 1 + d};
        }
        d -= h - 1;
        if (d < w - 1) {
            return new int[]{x + w - 2 - d, y + h - 1};
        }
        d -= w - 1;
        // The clamp keeps overshooting distances on the left column at y+1 instead of leaving the
        // border.
        return new int[]{x, Math.max(y + 1, y + h - 2 - d)};
    }

    /* ---- Überschriften & Akzente --------------------------------------- */

    /** Abschnittstitel mit optionalem Icon und anschließender Trennlinie. */
    public static void section(GuiGraphics g, int icon, Component text, int x, int y, int w, int color) {
        int tx = x;
        if (icon >= 0) {
            icon(g, icon, x, y - 1, 10, color);
            // The 10-pixel icon plus a 3-pixel gap pushes the title text right by 13.
            tx += 13;
        }
        small(g, text, tx, y + 1, 0.75F, color);
        // The line starts 5 pixels after the text, using the text width times the same 0.75 scale
        // that small draws with.
        int lineX = tx + Math.round(Minecraft.m_91087_().f_91062_.m_92852_(text) * 0.75F) + 5;
        // The separator is skipped when the title leaves less than 4 pixels before the right edge.
        if (lineX < x + w - 4) {
            GalaxyUi.separator(g, lineX, x + w, y + 4, RadarArt.fade(color, 0.35F));
        }
    }

    /**
     * Lebendige Fortschrittsleiste in zwei Farben — ein Lichtband wandert
     * periodisch über den gefüllten Teil.
     */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, float progress, int c1, int c2, float t) {
        float p = Mth.m_14036_(progress, 0.0F, 1.0F);
        GalaxyUi.bar(g, x, y, w, h, p, c1, c2);
        // The fill width excludes the 1-pixel frame on each side; below 4 pixels the light band is
        // skipped.
        int fill = Math.round((w - 2) * p);
        if (fill < 4) {
            return;
        }
        // The band repeats every 1/0.32 ≈ 3.1 seconds; the x term offsets bars at different
        // positions so they do not sweep together.
        float cyc = (t * 0.32F + x * 0.013F) % 1.0F;
        int band = 14;
        // The band starts fully left of the fill (-band) and ends fully right of it (fill+band),
        // so it enters and leaves smoothly.
        int sx = x + 1 + Math.round(cyc * (fill + band * 2)) - band;
        for (int i = 0; i < band; i++) {
            int px = sx + i;
            if (px < x + 1 || px >= x + 1 + fill) {
                continue;
            }
            // Brightness is a triangle peaking at the band's middle column (i=7), which gives a
            // squared peak alpha of 0.42.
            float a = 1.0F - Math.abs(i - band / 2.0F) / (band / 2.0F);
            g.m_280509_(px, y + 1, px + 1, y + h - 1, RadarArt.fade(0xFFFFFFFF, 0.42F * a * a));
        }
    }

    /* ---- Buttons -------------------------------------------------------- */

    /**
     * Knopf mit optionalem Icon vor dem Label und einem Puls-Glühen für
     * Primärknöpfe. Icon und Text werden gemeinsam zentriert; ist der Platz
     * zu knapp, wird der Text abgeschnitten. Gibt zurück, ob die Maus über
     * dem Knopf steht.
     */
    public static boolean button(GuiGraphics g, int x, int y, int w, int h, int icon, Component label, int color,
            boolean enabled, boolean primary, int mx, int my, float t) {
        // Hover drives only the styling and requires the button to be enabled.
        boolean hover = enabled && GalaxyUi.inside(mx, my, x, y, w, h);
        if (primary && enabled) {
            // Primary buttons breathe with the pulse and switch to full glow on hover.
            float k = hover ? 1.0F : pulse(t, 3.2F);
            RadarArt.glow(g, x + w / 2.0F, y + h / 2.0F, w * 0.62F,
                    RadarArt.fade(color, 0.10F + 0.14F * k), 0);
        }
        int top = enabled
                ? (primary ? RadarArt.mix(0xFF141020, color, hover ? 0.55F : 0.36F)
                : (hover ? 0xF0262B3A : 0xE01A1E2A))
                : 0xC0141620;
        int bottom = enabled
                ? (primary ? RadarArt.mix(0xFF0C0A14, color, hover ? 0.30F : 0.16F)
                : (hover ? 0xF01A1E2A : 0xE0121520))
                : 0xC0101218;
        g.m_280024_(x + 1, y + 1, x + w - 1, y + h - 1, top, bottom);
        GalaxyUi.card(g, x, y, w, h, 0, RadarArt.fade(color, enabled ? (hover ? 1.0F : 0.62F) : 0.22F));
        g.m_280509_(x + 2, y + 1, x + w - 2, y + 2, RadarArt.fade(0xFFFFFFFF, hover ? 0.22F : 0.09F));

        Font f = Minecraft.m_91087_().f_91062_;
        int textColor = enabled ? (primary ? 0xFFFFFFFF : (hover ? 0xFFFFFFFF : 0xFFD8DCE8)) : 0xFF6A6E7C;
        int iw = icon >= 0 ? 10 : 0;
        int tw = label == null ? 0 : f.m_92852_(label);
        int gap = (iw > 0 && tw > 0) ? 3 : 0;
        int room = w - 6;
        // Only the text width is cut. Example: w=60 leaves room 54; with icon 10, gap 3 and a
        // 70-pixel label, tw becomes 41 and the content block starts at x+3.
        if (iw + gap + tw > room) {
            tw = Math.max(0, room - iw - gap);
        }
        int cx = x + (w - (iw + gap + tw)) / 2;
        // The text is vertically centred assuming 8-pixel glyphs, and the icon is drawn one pixel
        // higher.
        int cy = y + (h - 8) / 2;
        if (icon >= 0) {
            icon(g, icon, cx, cy - 1, 10, enabled ? (primary ? 0xFFFFFFFF : color) : 0xFF5A5E6C);
        }
        if (tw > 0 && label != null) {
            GalaxyUi.clipped(g, label, cx + iw + gap, cy, tw, textColor);
        }
        // Checks the position only, so the result is also true over a disabled button.
        return GalaxyUi.inside(mx, my, x, y, w, h);
    }

    /* ---- Icons ---------------------------------------------------------- */

    /** Zeichnet ein Icon (Index 0..15) aus dem Atlas eingefärbt. */
    public static void icon(GuiGraphics g, int index, int x, int y, int size, int argb) {
        if (index < 0 || index > 15) {
            return;
        }
        // Splits the ARGB tint into 0..1 channel floats for the colour multiplier applied to the
        // atlas texture.
        float a = ((argb >>> 24) & 0xFF) / 255.0F;
        float r = ((argb >> 16) & 0xFF) / 255.0F;
        float gg = ((argb >> 8) & 0xFF) / 255.0F;
        float b = (argb & 0xFF) / 255.0F;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280246_(r, gg, b, a);
        // Index modulo 8 picks the column and index divided by 8 the row; each cell is 32×32 in a
        // 256×64 texture, drawn scaled to size.
        g.m_280411_(ICONS, x, y, size, size, (index % 8) * 32.0F, (index / 8) * 32.0F, 32, 32, 256, 64);
        // Restores white and turns blending off so later draws are not tinted.
        g.m_280246_(1, 1, 1, 1);
        RenderSystem.disableBlend();
    }

    /** Pulsierend leuchtendes Edelstein-Icon mit gelegentlichem Funkeln. */
    public static void gem(GuiGraphics g, int x, int y, int size, float t) {
        float k = pulse(t, 2.4F);
        RadarArt.glow(g, x + size / 2.0F, y + size / 2.0F, size * (0.80F + 0.25F * k),
                RadarArt.fade(0xFFB46CFF, 0.22F + 0.18F * k), 0);
        icon(g, GEM, x, y, size, 0xFFFFFFFF);
        /* gelegentlicher Diamant-Funke */
        float s = (t * 0.5F) % 1.0F;
        if (s < 0.18F) {
            float a = 1.0F - Math.abs(s - 0.09F) / 0.09F;
            int cx = x + size * 2 / 3;
            int cy = y + size / 4;
            g.m_280509_(cx - 2, cy, cx + 3, cy + 1, RadarArt.fade(0xFFFFFFFF, a));
            g.m_280509_(cx, cy - 2, cx + 1, cy + 3, RadarArt.fade(0xFFFFFFFF, a));
        }
    }

    /* ---- Text-Effekte --------------------------------------------------- */

    /** Skalierter Text mit Schatten. */
    public static void small(GuiGraphics g, Component text, int x, int y, float scale, int color) {
        // Push, translate, scale, draw at the origin, pop: the scale shrinks the glyphs but not
        // the x/y position, and the pose is restored for the caller.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280614_(Minecraft.m_91087_().f_91062_, text, 0, 0, color, true);
        g.m_280168_().m_85849_();
    }

    /** Skalierter Text, abgeschnitten auf eine Pixelbreite NACH der Skalierung. */
    public static void smallClipped(GuiGraphics g, Component text, int x, int y, int maxW, float scale, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        // The limit is divided by the scale so it applies in screen pixels: maxW 60 at scale 0.75
        // allows 80 unscaled pixels.
        GalaxyUi.clipped(g, text, 0, 0, Math.round(maxW / scale), color);
        g.m_280168_().m_85849_();
    }

    /** Skalierter Text für große Überschriften (gleiche Ausgabe wie {@link #small}). */
    public static void big(GuiGraphics g, Component text, int x, int y, float scale, int color) {
        small(g, text, x, y, scale, color);
    }

    /* ---- Item-Slot ------------------------------------------------------ */

    /** Seltenheitsfarbe eines Items (0 = kein Akzent). Eine eigene Farbe des
     * Anzeigenamens (außer Weiß und Grau) hat Vorrang vor der {@code Rarity};
     * verzauberte Items ohne Seltenheit bekommen einen eigenen Akzent. */
    public static int rarityColor(ItemStack st) {
        if (st.m_41619_()) {
            return 0;
        }
        // Reads the colour from the style of the stack's displayed name; white and gray are
        // treated as having no custom colour.
        TextColor c = st.m_41786_().m_7383_().m_131135_();
        if (c != null && c.m_131265_() != 0xFFFFFF && c.m_131265_() != 0xAAAAAA) {
            // The name colour carries only RGB, so the alpha byte is forced to opaque.
            return 0xFF000000 | c.m_131265_();
        }
        Rarity r = st.m_41791_();
        if (r == Rarity.EPIC) {
            return 0xFFFF77FF;
        }
        if (r == Rarity.RARE) {
            return 0xFF55FFFF;
        }
        if (r == Rarity.UNCOMMON) {
            return 0xFFFFE45C;
        }
        // The enchanted accent is reached only when the rarity is none of the three checked above.
        if (st.m_41793_()) {
            return 0xFF9FB4FF;
        }
        return 0;
    }

    /**
     * Item-Slot mit Seltenheitsrahmen + sachtem inneren Verlauf.
     */
    public static void slot(GuiGraphics g, int x, int y, ItemStack st, boolean hover, float t) {
        // A result of 0 means no accent, which keeps the neutral background, border and no corner
        // marks.
        int rc = rarityColor(st);
        int bg = 0xD00E111C;
        int border = 0x3CFFFFFF;
        if (rc != 0) {
            bg = RadarArt.mix(bg, rc, 0.14F);
            border = RadarArt.fade(rc, 0.50F);
        }
        if (hover) {
            // Hover replaces any rarity border with near-opaque white.
            border = RadarArt.fade(0xFFFFFFFF, 0.85F);
        }
        GalaxyUi.card(g, x, y, 18, 18, bg, border);
        /* sachter oberer Glanz */
        g.m_280024_(x + 1, y + 1, x + 17, y + 9, 0x14FFFFFF, 0x00FFFFFF);
        if (rc != 0) {
            /* Eck-Funken */
            int c = RadarArt.fade(rc, 0.75F + 0.25F * pulse(t, 2.0F + (x + y) * 0.01F));
            // Two small L shapes mark the top-left and bottom-right corners of the 18×18 slot.
            g.m_280509_(x + 1, y + 1, x + 4, y + 2, c);
            g.m_280509_(x + 1, y + 1, x + 2, y + 4, c);
            g.m_280509_(x + 14, y + 16, x + 17, y + 17, c);
            g.m_280509_(x + 16, y + 14, x + 17, y + 17, c);
        }
    }

    /* ---- Funken-Puffer -------------------------------------------------- */

    /**
     * Kleiner Partikelpuffer für lebendige Effekte (höchstens 400 Funken).
     * Die Physik läuft auf der Renderzeit, Zufall ist `Math.random()`
     * (reiner Effekt, keine Reproduzierbarkeit nötig).
     */
    public static final class Sparks {
        private static final class Spark {
            float x;
            float y;
            float vx;
            float vy;
            float life;
            float max;
            float size;
            int color;
        }

        /**
         * Owned by this instance: burst and line add sparks, and render ages and removes them.
         */
        private final List<Spark> list = new ArrayList<>();

        public void burst(float x, float y, int n, int color, float speed) {
            // The 400-spark cap is checked before each spark, so a burst stops part-way once the
            // buffer is full.
            for (int i = 0; i < n && list.size() < 400; i++) {
                Spark s = new Spark();
                float a = (float) (Math.random() * Math.PI * 2.0);
                // Each spark gets 35% to 100% of the given speed in a random direction.
                float v = speed * (0.35F + (float) Math.random() * 0.65F);
                s.x = x;
                s.y = y;
                s.vx = Mth.m_14089_(a) * v;
                // Subtracting 0.35*speed adds an upward push, since screen y grows downwards.
                s.vy = Mth.m_14031_(a) * v - speed * 0.35F;
                // Lifetimes range from 0.6 to 1.3 seconds.
                s.max = 0.6F + (float) Math.random() * 0.7F;
                s.life = s.max;
                s.size = Math.random() < 0.25 ? 2F : 1F;
                s.color = Math.random() < 0.3 ? 0xFFFFFFFF : color;
                list.add(s);
            }
        }

        /** Verteilt einzelne Funken zufällig entlang einer Strecke. */
        public void line(float x0, float y0, float x1, float y1, int n, int color, float speed) {
            for (int i = 0; i < n; i++) {
                float k = (float) Math.random();
                // One spark per burst call keeps the 400 cap enforced for lines too.
                burst(x0 + (x1 - x0) * k, y0 + (y1 - y0) * k, 1, color, speed);
            }
        }

        public boolean isEmpty() {
            return list.isEmpty();
        }

        /**
         * Also advances the simulation by dt, so it should run once per frame with that frame's
         * elapsed seconds; extra calls age the sparks faster.
         */
        public void render(GuiGraphics g, float dt) {
            if (list.isEmpty()) {
                return;
            }
            g.m_280168_().m_85836_();
            // Shifts z to 450 so sparks draw over other GUI content in the same pose stack.
            g.m_280168_().m_252880_(0, 0, 450);
            Iterator<Spark> it = list.iterator();
            while (it.hasNext()) {
                Spark s = it.next();
                s.life -= dt;
                if (s.life <= 0) {
                    // Expired sparks are removed through the iterator, which is allowed during
                    // iteration.
                    it.remove();
                    continue;
                }
                // Gravity adds 90 px/s² downwards; horizontal speed loses about 1.6 of itself per
                // second.
                s.vy += 90.0F * dt; /* Gravitation */
                s.vx *= (1.0F - 1.6F * dt);
                s.x += s.vx * dt;
                s.y += s.vy * dt;
                float k = s.life / s.max;
                // Alpha stays full while more than 62.5% of life remains (k*1.6 ≥ 1), then fades
                // linearly to zero.
                int c = RadarArt.fade(s.color, Math.min(1.0F, k * 1.6F));
                int px = Math.round(s.x);
                int py = Math.round(s.y);
                // Large sparks shrink to one pixel once 40% or less of their life remains, and
                // only the large ones get a glow.
                int sz = s.size > 1.5F && k > 0.4F ? 2 : 1;
                g.m_280509_(px, py, px + sz, py + sz, c);
                if (sz == 2) {
                    RadarArt.glow(g, px + 1, py + 1, 4.0F, RadarArt.fade(c, 0.35F), 0);
                }
            }
            g.m_280168_().m_85849_();
        }
    }
}
