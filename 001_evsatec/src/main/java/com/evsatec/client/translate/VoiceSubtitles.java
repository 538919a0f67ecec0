package com.evsatec.client.translate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Subtítulos de la voz traducida: las últimas frases de {@link VoiceTranslator}, centradas sobre
 * la barra rápida. Cada una se ve unos segundos y se desvanece.
 */
public final class VoiceSubtitles {

    /** How long a line stays, fade included. */
    private static final long SHOW_MS = 7000L;
    private static final long FADE_MS = 800L;
    /** Oldest lines go first past this count. */
    private static final int MAX_LINES = 3;

    private record Line(String speaker, String text, long at) {}

    /** Lines arrive from the translator's threads and are drawn on the render thread. */
    private static final Deque<Line> LINES = new ArrayDeque<>();

    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, width, height) -> render(g, width, height);

    private VoiceSubtitles() {}

    /** Adds a translated line spoken by {@code speaker}. */
    static void add(String speaker, String text) {
        if (text == null || text.isBlank()) return;
        synchronized (LINES) {
            LINES.addLast(new Line(speaker == null ? "" : speaker, text.strip(), System.currentTimeMillis()));
            while (LINES.size() > MAX_LINES) LINES.removeFirst();
        }
    }

    /** Removes every line at once. */
    static void clear() {
        synchronized (LINES) {
            LINES.clear();
        }
    }

    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // F1 hides the HUD, subtitles included.
        if (mc.f_91066_.f_92062_) return;
        long now = System.currentTimeMillis();
        List<Line> lines;
        synchronized (LINES) {
            LINES.removeIf(l -> now - l.at() > SHOW_MS);
            if (LINES.isEmpty()) return;
            lines = new ArrayList<>(LINES);
        }
        Font font = mc.f_91062_;
        int maxW = Math.max(80, Math.min(width - 40, 320));
        // Bottom edge sits above the hotbar, health and the action bar (about 72 px).
        int y = height - 72;
        for (int i = lines.size() - 1; i >= 0; i--) {
            Line line = lines.get(i);
            long left = SHOW_MS - (now - line.at());
            float alpha = Math.min(1f, left / (float) FADE_MS);
            int a = Math.max(8, (int) (alpha * 255));
            Component text = line.speaker().isEmpty()
                    ? Component.m_237113_(line.text())
                    : Component.m_237113_(line.speaker() + ": ").m_130940_(ChatFormatting.YELLOW)
                    .m_7220_(Component.m_237113_(line.text()).m_130940_(ChatFormatting.WHITE));
            List<FormattedCharSequence> rows = font.m_92923_(text, maxW);
            int blockH = rows.size() * 10;
            y -= blockH + 4;
            int w = 0;
            for (FormattedCharSequence row : rows) w = Math.max(w, font.m_92724_(row));
            int x0 = width / 2 - w / 2 - 4;
            g.m_280509_(x0, y - 2, x0 + w + 8, y + blockH, ((int) (alpha * 0x90) << 24));
            int ry = y;
            for (FormattedCharSequence row : rows) {
                g.m_280364_(font, row, width / 2, ry, (a << 24) | 0xFFFFFF);
                ry += 10;
            }
        }
    }
}
