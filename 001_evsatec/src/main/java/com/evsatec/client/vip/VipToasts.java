/*
 * Holds up to three short coloured notices, each with the time it was added, and draws them
 * stacked downward from a given point. add() replaces a matching entry and trims the oldest.
 * render() removes expired entries, works out each one's fade, wraps its text to the width, and
 * draws a card with a side bar.
 */
package com.evsatec.client.vip;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** 选项卡内浮现的轻量飘字：成功/失败通知在屏内就地反馈。 */
final class VipToasts {

    private static final long SHOW_MS = 3600; // 停留
    private static final long FADE_MS = 500; // 淡出
    private static final int MAX = 3;

    private record Toast(Component text, boolean ok, long at) {}

    private final List<Toast> list = new ArrayList<>();

    void add(Component text, boolean ok) {
        long now = System.currentTimeMillis();
        // 同文同类消息刷新停留时间而非叠加。
        list.removeIf(t -> t.ok == ok && t.text.getString().equals(text.getString()));
        list.add(new Toast(text, ok, now));
        // Entries are kept oldest first, so adding a fourth one removes the first.
        while (list.size() > MAX) {
            list.remove(0);
        }
    }

    void render(GuiGraphics g, int x, int y, int w) {
        long now = System.currentTimeMillis();
        // An entry expires 4100 ms after it was added.
        list.removeIf(t -> now - t.at > SHOW_MS + FADE_MS);
        // A narrow area skips drawing but keeps the entries.
        if (list.isEmpty() || w < 40) {
            return;
        }
        Font font = GalaxyUi.font();
        int cy = y;
        for (Toast t : list) {
            long age = now - t.at;
            // Example: at age 60 ms alpha is 0.5, and at 3850 ms it is 1 - 250/500 = 0.5.
            float alpha = age < 120 ? age / 120f // 浮现
                    : age > SHOW_MS ? 1f - (float) (age - SHOW_MS) / FADE_MS // 淡出
                            : 1f;
            // Nearly invisible entries take no vertical space.
            if (alpha < 0.12f) {
                continue;
            }
            List<FormattedCharSequence> lines = font.m_92923_(t.text, w - 14);
            // Two wrapped lines give a height of 26.
            int height = 6 + lines.size() * 10;
            int color = t.ok ? 0xFF7CFC72 : 0xFFFF5A5A;
            GalaxyUi.card(g, x, cy, w, height, GalaxyColors.fade(0xF0101018, alpha),
                    GalaxyColors.fade(color, 0.55f * alpha));
            // 左侧色条点明类型（成功绿/失败红）。
            g.m_280509_(x + 1, cy + 1, x + 3, cy + height - 1, GalaxyColors.fade(color, alpha));
            int textColor = GalaxyColors.fade(0xFFF2F2F7, alpha);
            for (int i = 0; i < lines.size(); i++) {
                g.m_280649_(font, lines.get(i), x + 8, cy + 4 + i * 10, textColor, true);
            }
            cy += height + 3;
        }
    }
}
