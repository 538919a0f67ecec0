/*
 * Shows a short-lived three-line grab hint beside the crosshair and highlights the line that
 * matches the player's current camera pitch. start records a timestamp and a display length. The
 * overlay derives fade and selection from these on every frame, so nothing ever needs clearing.
 */
package com.evsatec.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Pista VISUAL del agarre: el pitch de la cámara elige la opción (arriba, frente, abajo). Flechas
 * ▲▶▼ con su texto, a la derecha del centro; la opción elegida se amplía y pulsa. Se muestra un
 * tiempo tras {@link #start(int)} y se desvanece sola.
 */
public final class GrabHint {

    private GrabHint() {}

    private static final float PITCH = 35f; // umbral de pitch para arriba/abajo
    private static final String[] ARROWS = {"\u25B2", "\u25B6", "\u25BC"}; // ▲▶▼
    private static final String[] KEYS = {
            "evsatec.grab.hint.up", "evsatec.grab.hint.forward", "evsatec.grab.hint.down"};
    /**
     * Set far in the past so nothing draws before the first start call.
     */
    private static long startMs = -100_000;
    private static long showMs = 650;
    private static final long FADE_MS = 250;

    public static final IGuiOverlay OVERLAY = (gui, g, partial, width, height) -> render(g, width, height);

    static void start(int releaseTicks) {
        startMs = System.currentTimeMillis();
        // Ticks are clamped to 4..60 and converted at 50 ms each, plus 50 ms. For example, 10
        // ticks give 550 ms, and the fade adds 250 ms after that.
        showMs = Mth.m_14045_(releaseTicks, 4, 60) * 50L + 50L;
    }

    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || mc.f_91080_ != null) return;
        long age = System.currentTimeMillis() - startMs;
        if (age < 0 || age > showMs + FADE_MS) return;
        // Fades in over the first 90 ms (age 45 gives 0.5), then falls linearly over FADE_MS once
        // showMs has passed.
        float alpha = age <= showMs
                ? Mth.m_14036_(age / 90f, 0f, 1f)
                : 1f - (age - showMs) / (float) FADE_MS;
        if (alpha <= 0.02f) return;

        float pitch = mc.f_91074_.m_146909_();
        int selected = pitch < -PITCH ? 0 : pitch > PITCH ? 2 : 1;

        Font font = mc.f_91062_;
        // Centro-derecha de la pantalla.
        int x = width / 2 + 18;
        int y = height / 2 - 17;
        int maxW = 0;
        String[] lines = new String[3];
        for (int i = 0; i < 3; i++) {
            lines[i] = ARROWS[i] + " " + Component.m_237115_(KEYS[i]).getString();
            maxW = Math.max(maxW, font.m_92895_(lines[i]));
        }

        int back = (int) (alpha * 112) << 24;
        // Backdrop alpha follows the fade up to 112. The width is scaled by 1.15 to fit the
        // selected line at its peak pulse, and 36 pixels cover three 12-pixel rows.
        g.m_280509_(x - 4, y - 4, x + (int) (maxW * 1.15f) + 6, y + 36, back);

        for (int i = 0; i < 3; i++) {
            boolean on = (i == selected);
            // The selected line reaches full alpha and the others reach 120, both clamped to at
            // least 5.
            int a = Mth.m_14045_((int) (alpha * (on ? 255 : 120)), 5, 255);
            int color = (a << 24) | (on ? 0xFFD34D : 0xB8C0CC);
            int yy = y + i * 12;
            if (on) {
                // La elegida se amplía levemente y pulsa.
                float pulse = 1.10f + 0.05f * (float) Math.sin(System.currentTimeMillis() / 80.0);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x, yy + 4f, 0f);
                g.m_280168_().m_85841_(pulse, pulse, 1f);
                // Drawn at (0, -4) after the move to (x, yy + 4), so the scaling grows the row
                // around its vertical centre.
                g.m_280056_(font, lines[i], 0, -4, color, true);
                g.m_280168_().m_85849_();
            } else {
                g.m_280056_(font, lines[i], x, yy, color, true);
            }
        }
    }
}
