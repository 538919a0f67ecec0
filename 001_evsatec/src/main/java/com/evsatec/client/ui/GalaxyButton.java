/*
 * A button that passes each press to a callback and draws itself with GalaxyUi helpers as a card
 * tinted by its color. The outline is brighter and the fill warmer while hovered, and f_93623_
 * being false switches to DIM and muted text. Static factories preset the accent or muted palette
 * color, and setColor changes it for later frames.
 */
package com.evsatec.client.ui;

import com.evsatec.util.GalaxyColors;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A themed button drawn as a Galaxy card with a colored outline. */
public class GalaxyButton extends AbstractButton {

    private final Consumer<GalaxyButton> onPress;
    private int color;

    public GalaxyButton(int x, int y, int w, int h, Component label, int color, Consumer<GalaxyButton> onPress) {
        super(x, y, w, h, label);
        this.onPress = onPress;
        this.color = color;
    }

    public static GalaxyButton primary(int x, int y, int w, int h, Component label, Consumer<GalaxyButton> onPress) {
        return new GalaxyButton(x, y, w, h, label, GalaxyUi.ACCENT, onPress);
    }

    public static GalaxyButton secondary(int x, int y, int w, int h, Component label, Consumer<GalaxyButton> onPress) {
        return new GalaxyButton(x, y, w, h, label, GalaxyUi.MUTED, onPress);
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void m_5691_() {
        // The callback receives this button, so it can call setColor or read the label.
        onPress.accept(this);
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean hovered = f_93623_ && m_198029_();
        int accent = f_93623_ ? color : GalaxyUi.DIM;
        // The fill blends 28% toward the accent's RGB while keeping the base alpha 0xE0, so
        // hovering changes hue but not transparency.
        int fill = hovered
                ? GalaxyColors.lerpArgb(0xE0141420, (accent & 0xFFFFFF) | 0xE0000000, 0.28f)
                : 0xE0141420;

        GalaxyUi.card(g, m_252754_(), m_252907_(), f_93618_, f_93619_, fill,
                GalaxyColors.fade(accent, hovered ? 1.0f : 0.7f));
        if (hovered) {
            GalaxyUi.hGradient(g, m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + 2,
                    GalaxyColors.fade(accent, 0f), GalaxyColors.fade(accent, 0.9f));
        }

        Font font = GalaxyUi.font();
        int textColor = !f_93623_ ? GalaxyUi.MUTED : hovered ? 0xFFFFFFFF : GalaxyUi.TEXT;
        Component msg = m_6035_();
        int tw = font.m_92852_(msg);
        // The label gets 3 pixels of padding on each side; anything wider is cut off with a
        // trailing ellipsis. (h - 8) / 2 centers 8-pixel text, e.g. h = 20 gives y + 6.
        if (tw > f_93618_ - 6) {
            GalaxyUi.clipped(g, msg, m_252754_() + 3, m_252907_() + (f_93619_ - 8) / 2, f_93618_ - 6, textColor);
        } else {
            // Centered horizontally, e.g. width 100 and tw 40 draws at x + 30.
            g.m_280614_(font, msg, m_252754_() + (f_93618_ - tw) / 2, m_252907_() + (f_93619_ - 8) / 2, textColor, true);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
