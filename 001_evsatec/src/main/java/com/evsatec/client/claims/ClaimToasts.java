/*
 * Keeps a short list of timed text notices and draws them as fading cards stacked downward, green
 * when ok is true and red otherwise. add stamps each notice with the wall-clock time, drops an
 * earlier notice with the same outcome and text so it restarts rather than doubling up, and trims
 * the list to three. render removes expired notices on each call, so notices only leave the list
 * while render keeps running. A fully transparent toast takes no vertical space.
 */
package com.evsatec.client.claims;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Passive screen-local notices. Toasts deliberately do NOT intercept clicks.
 */
final class ClaimToasts {
    private static final long SHOW_MS = 3600;
    private static final long FADE_MS = 500;
    private static final int MAX = 3;

    private record Toast(Component text, boolean ok, long at) { }

    private final List<Toast> list = new ArrayList<>();

    void add(Component text, boolean ok) {
        long now = System.currentTimeMillis();
        // Notices are compared by their plain string, so two components that read the same count
        // as duplicates even if their styling differs.
        list.removeIf(t -> t.ok == ok && t.text.getString().equals(text.getString()));
        list.add(new Toast(text, ok, now));
        while (list.size() > MAX) list.remove(0);
    }

    /** stacks toasts downward from y, oldest first */
    void render(GuiGraphics g, int x, int y, int w) {
        long now = System.currentTimeMillis();
        list.removeIf(t -> now - t.at > SHOW_MS + FADE_MS);
        if (list.isEmpty() || w < 40) return;
        Font font = GalaxyUi.font();
        int cy = y;
        for (Toast t : list) {
            long age = now - t.at;
            // Alpha ramps in over the first 120 ms, holds at 1 until SHOW_MS, then falls linearly
            // over FADE_MS; at age 3850 ms it is 1 - 250/500 = 0.5.
            float alpha = age < 120 ? age / 120f : age > SHOW_MS ? 1f - (age - SHOW_MS) / (float) FADE_MS : 1f;
            // Near-invisible toasts are skipped without advancing cy, so the toasts below move up
            // as one fades out.
            if (alpha < 0.12f) continue;
            List<FormattedCharSequence> lines = font.m_92923_(t.text, w - 14);
            // Ten pixels per wrapped line plus 6 of padding: two lines give a 26 px card, and the
            // next card starts 3 px lower.
            int h = lines.size() * 10 + 6;
            int tint = t.ok ? 0xFF7CFC72 : 0xFFFF5A5A;
            GalaxyUi.card(g, x, cy, w, h,
                    GalaxyColors.fade(0xF0101018, alpha),
                    GalaxyColors.fade(tint, 0.55f * alpha));
            g.m_280509_(x + 1, cy + 1, x + 3, cy + h - 1, GalaxyColors.fade(tint, alpha));
            int text = GalaxyColors.fade(0xFFF2F2F7, alpha);
            for (int i = 0; i < lines.size(); i++)
                g.m_280649_(font, lines.get(i), x + 8, cy + 4 + i * 10, text, true);
            cy += h + 3;
        }
    }
}
