package com.evsatec.client.hud;

import com.evsatec.util.Markup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * Renders image glyphs in chat lines.
 *
 * <p>A glyph in the marker font whose codepoint lies just above {@code FIRST} stands for an image
 * whose width is the codepoint's offset; its spec is read from the hover text's insertion, which
 * starts with {@code MARK}. Other glyphs only advance the cursor.
 */
public final class ChatImagesClient {

    private static final ResourceLocation FONT = new ResourceLocation("evsatec", "chatimg");
    private static final String MARK = "dbgimg:";
    /**
     * Image glyphs are FIRST + 1 through FIRST + 64, so widths run from 1 to 64.
     */
    private static final int FIRST = 57344;

    /** Cache of parsed image specs, keyed by the marker argument. */
    private static final Map<String, Markup.Fx> SPECS = new ConcurrentHashMap<>();

    private ChatImagesClient() {}

    static boolean has(FormattedCharSequence line) {
        // The walk stops at the first image glyph.
        return !line.m_13731_((index, style, cp) ->
                !FONT.equals(style.m_131192_()) || cp <= FIRST || cp > FIRST + 64);
    }

    static void draw(GuiGraphics g, Font font, FormattedCharSequence line, int x, int y, float alpha) {
        if (!has(line)) {
            return;
        }
        // A one-element array lets the lambda update the cursor.
        float[] at = {x};
        line.m_13731_((index, style, cp) -> {
            if (FONT.equals(style.m_131192_()) && cp > FIRST && cp <= FIRST + 64) {
                int w = cp - FIRST;
                var fx = spec(style);
                if (fx != null) {
                    FxRender.chatImage(g, fx, Math.round(at[0]), y, w, alpha);
                }
                // The cursor advances by w even when the spec is missing, so later glyphs keep
                // their positions.
                at[0] += w;
            } else {
                // Ordinary glyph: advance by its width in the font.
                at[0] += font.m_92724_(FormattedCharSequence.m_13693_(cp, style));
            }
            return true;
        });
    }

    @Nullable
    private static Markup.Fx spec(Style style) {
        var event = style.m_131186_();
        var text = event == null ? null : event.<Component>m_130823_(HoverEvent.Action.f_130831_);
        var ins = text == null ? null : text.m_7383_().m_131189_();
        // No hover event, no text, or an insertion without the prefix means there is no image.
        if (ins == null || !ins.startsWith(MARK)) {
            return null;
        }
        var id = ins.substring(MARK.length());
        var fx = SPECS.get(id);
        if (fx == null) {
            fx = Markup.image(id);
            // Failed parses are not cached, so they are retried on every draw.
            if (fx == null) {
                return null;
            }
            if (SPECS.size() > 256) {
                SPECS.clear();  // crude bound on the cache size
            }
            SPECS.put(id, fx);
        }
        return fx;
    }
}
