package com.evsatec.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Shared A/D alternating-key panel. */
public final class MashKeys {

    private static final int IDLE_BG = 0xB0181C24;
    private static final int IDLE_BORDER = 0xFF3A404C;
    private static final int IDLE_TEXT = 0xFF8A93A3;
    private static final int WRONG = 0xFFFF3B2E;

    private MashKeys() {}

    /** Which side a key press belongs to: 0 neither, 1 left, 2 right. Follows the player's bindings. */
    public static byte sideOf(Minecraft mc, int key, int scanCode) {
        if (mc.f_91066_.f_92086_.m_90832_(key, scanCode)) return 1;
        if (mc.f_91066_.f_92088_.m_90832_(key, scanCode)) return 2;
        return 0;
    }

    /** Whichever of A/D not pressed last; either one at the start. */
    public static byte expected(byte last) {
        return last == 1 ? (byte) 2 : last == 2 ? (byte) 1 : 0;
    }

    /** "[A] ... [D] ..." with the player's live key labels substituted. */
    public static Component hint(String key) {
        Minecraft mc = Minecraft.m_91087_();
        return Component.m_237110_(key, mc.f_91066_.f_92086_.m_90863_(),
                mc.f_91066_.f_92088_.m_90863_());
    }

    /**
     * Draws the A/D pair centered on cx. The expected side bobs in the accent color;
     * a wrong press shakes the pair and flashes the last pressed side red, and a
     * registered press briefly pushes that key down.
     */
    public static void draw(GuiGraphics g, Font font, int cx, int y, byte last,
                            long now, long kickMs, long wrongMs, int accent) {
        Minecraft mc = Minecraft.m_91087_();
        byte next = expected(last);
        // The flash lasts 240 ms and the push-down 110 ms after their stamps; a stamp far in the
        // past leaves both off.
        boolean wrongFlash = now - wrongMs < 240L;
        // One shared offset is applied to both keys so the pair shakes as a unit.
        int shake = wrongFlash ? Math.round(2.0F * (float) Math.sin(now / 18.0)) : 0;
        boolean kicking = now - kickMs < 110L;
        // When last is 0, next is 0 and both keys count as active. Pressed and wrong only ever
        // apply to the side recorded in last.
        drawKey(g, font, cx + shake, y, mc.f_91066_.f_92086_.m_90863_(), true,
                next != 2, kicking && last == 1, wrongFlash && last == 1, now, accent);
        drawKey(g, font, cx + shake, y, mc.f_91066_.f_92088_.m_90863_(), false,
                next != 1, kicking && last == 2, wrongFlash && last == 2, now, accent);
    }

    private static void drawKey(GuiGraphics g, Font font, int cx, int y, Component name,
                                boolean left, boolean active, boolean pressed, boolean wrong,
                                long now, int accent) {
        int textW = font.m_92852_(name);
        // Keys are at least 20 wide, with 6 pixels of padding each side; 30-pixel text gives a
        // 42-wide key.
        int w = Math.max(20, textW + 12);
        int h = 18;
        // Each key sits 6 pixels off cx, leaving a 12-pixel gap between the pair.
        int x0 = left ? cx - 6 - w : cx + 6;
        // A pressed key drops 2 pixels. Because of Math.abs, the bob of an active key only ever
        // moves it up.
        int dy = pressed ? 2 : (active ? -Math.round(2.0F * Math.abs((float) Math.sin(now / 110.0))) : 0);
        y += dy;

        int border = wrong ? WRONG : (active ? accent : IDLE_BORDER);
        int bg = pressed ? 0xFFFFFFFF : (active ? 0xE0202632 : IDLE_BG);
        // The shadow is skipped while pressed so a pushed key looks flush.
        if (!pressed) g.m_280509_(x0 + 1, y + h, x0 + w + 1, y + h + 2, 0x80000000);
        // The border fill must come first; the inset background then covers all but a 1-pixel
        // frame.
        g.m_280509_(x0, y, x0 + w, y + h, border);
        g.m_280509_(x0 + 1, y + 1, x0 + w - 1, y + h - 1, bg);

        int text = pressed ? 0xFF101010 : (wrong ? WRONG : (active ? accent : IDLE_TEXT));
        // Text is treated as 8 pixels tall: (18 - 8) / 2 = 5 from the top.
        g.m_280614_(font, name, x0 + (w - textW) / 2, y + (h - 8) / 2, text, false);
    }
}
