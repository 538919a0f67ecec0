package com.evsatec.client.armor;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Primitivas de widget del catalogo de armor: cada una DIBUJA con {@link GalaxyUi} y registra su area
 * clicable, para que el caller no calcule hit-tests ni aplique clip. Sin logica de bonus ni de datos.
 *
 * <p>Ciclo por frame: {@link #begin()} (limpia areas y desclipa), el caller clipa el area scrolleable y
 * pinta con las primitivas (que ya registran sus hits recortados), y {@link #end(GuiGraphics, int, int)}
 * publica las areas y dibuja el tooltip. {@link #click(double, double)} reproduce el click y ejecuta la
 * accion mas reciente debajo del cursor.</p>
 */
final class ArmorWidgets {

    /** Area clicable con la accion que ejecuta al recibir un click. */
    record Hit(int x, int y, int w, int h, Runnable action) {
        /**
         * Half-open: the right and bottom edges are excluded, so two adjacent areas never both
         * match.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Published areas of the last finished frame; click reads only this list.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Areas collected during the current frame; they become hits only in end.
     */
    private final List<Hit> pending = new ArrayList<>();
    private @Nullable List<Component> tooltip;
    private ItemStack tooltipStack = ItemStack.f_41583_;
    /**
     * MIN_VALUE and MAX_VALUE here mean no clip.
     */
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    /** Inicio de frame: descarta areas/tooltip del anterior y desclipa. */
    void begin() {
        pending.clear();
        tooltip = null;
        tooltipStack = ItemStack.f_41583_;
        unclip();
    }

    /** Fin de frame: publica las areas clicables y dibuja el tooltip bajo el cursor. */
    void end(GuiGraphics graphics, int mouseX, int mouseY) {
        // Swapping here rather than in begin keeps the previous frame's areas clickable while the
        // next frame draws.
        hits.clear();
        hits.addAll(pending);
        Font font = GalaxyUi.font();
        // An item tooltip takes precedence over a text tooltip set in the same frame.
        if (!tooltipStack.m_41619_()) graphics.m_280153_(font, tooltipStack, mouseX, mouseY);
        else if (tooltip != null && !tooltip.isEmpty()) graphics.m_280666_(font, tooltip, mouseX, mouseY);
    }

    /** Click: reproduce el sonido y ejecuta el area bajo el cursor mas reciente. */
    boolean click(double mx, double my) {
        // Walks backwards, so on overlap the last registered area, drawn on top, wins; at most one
        // action runs per click.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.contains(mx, my)) {
                playClick();
                h.action().run();
                return true;
            }
        }
        return false;
    }

    /** Sonido de click de interfaz. */
    static void playClick() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    // === Clip de scroll ===

    void clip(int top, int bottom) {
        clipTop = top;
        clipBottom = bottom;
    }

    void unclip() {
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /** Si {@code my} cae dentro del viewport scrolleable (hover solo aqui). */
    boolean visible(double my) {
        // Same half-open range as the hit clipping.
        return my >= clipTop && my < clipBottom;
    }

    /** Registra un area clicable recortada al clip vertical activo (se cae al sacarla del viewport). */
    void hit(int x, int y, int w, int h, Runnable action) {
        // Clamps to the clip: y=90, h=20 with clip [0,100) registers rows 90..100, h=10. An area
        // fully outside gives bottom <= top and is dropped.
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + h, clipBottom);
        if (bottom <= top) return;
        pending.add(new Hit(x, top, w, bottom - top, action));
    }

    void tooltip(List<Component> lines) {
        this.tooltip = lines;
    }

    // === Primitivas de dibujo ===

    static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Boton chip: hover se ilumina, deshabilitado va apagado y no registra hit. */
    void button(GuiGraphics g, int x, int y, int w, int h, Component text,
                int accent, boolean enabled, int mx, int my, @Nullable Runnable action) {
        // Hover also needs the cursor inside the clip, so a button scrolled out of view does not
        // light up.
        boolean hover = enabled && over(mx, my, x, y, w, h) && visible(my);
        int a = enabled ? accent : 0xFF5A5A70;
        // Mixes 28% of the accent's RGB into the dark fill, keeping the fill's alpha.
        int fill = hover ? GalaxyColors.lerpArgb(0xE0141420, 0xE0000000 | (a & 0xFFFFFF), 0.28F) : 0xE0141420;
        GalaxyUi.card(g, x, y, w, h, fill, GalaxyColors.fade(a, hover ? 1.0F : 0.70F));
        if (hover) GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2, GalaxyColors.fade(a, 0.0F), GalaxyColors.fade(a, 0.9F));
        Font font = GalaxyUi.font();
        int color = enabled ? (hover ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        int tw = font.m_92852_(text);
        // Text wider than w-4 is clipped from x+2; otherwise it is centered. (h-8)/2 centers an
        // 8px line.
        if (tw > w - 4) GalaxyUi.clipped(g, text, x + 2, y + (h - 8) / 2, w - 4, color);
        else g.m_280614_(font, text, x + (w - tw) / 2, y + (h - 8) / 2, color, true);
        // Disabled buttons and null actions register no area, so clicks there reach whatever lies
        // below.
        if (enabled && action != null) hit(x, y, w, h, action);
    }

    /** Pestaña: su area clicable se recorta al clip cuando scrolea. */
    void tab(GuiGraphics g, int x, int y, int w, int h, Component label,
             boolean active, int accent, int mx, int my, Runnable action) {
        boolean hover = over(mx, my, x, y, w, h);
        int fill = active ? 0xE02A2238 : hover ? 0xD0202030 : 0xC0141420;
        int border = active ? accent : GalaxyColors.fade(0xFF8A8AA0, hover ? 0.90F : 0.50F);
        GalaxyUi.card(g, x, y, w, h, fill, border);
        if (active) GalaxyUi.hGradient(g, x + 1, y + h - 2, x + w - 1, y + h - 1, accent, 0xFFFF5A3D);
        Font font = GalaxyUi.font();
        int tw = font.m_92852_(label);
        int color = active ? 0xFFF2F2F7 : hover ? 0xFFDADAE6 : 0xFF8A8AA0;
        if (tw > w - 6) GalaxyUi.clipped(g, label, x + 3, y + (h - 8) / 2, w - 6, color);
        else g.m_280614_(font, label, x + (w - tw) / 2, y + (h - 8) / 2, color, false);
        // Tabs always register, active or not.
        hit(x, y, w, h, action);
    }

    /** Icono de item 16x16 con tooltip al hover (solo dentro del área scrolleable). */
    void item(GuiGraphics g, ItemStack stack, int x, int y, int mx, int my) {
        if (stack.m_41619_()) return;
        g.m_280480_(stack, x, y);
        if (over(mx, my, x, y, 16, 16) && visible(my)) tooltipStack = stack;
    }

    /** Item escalado por {@code scale}, con tooltip al hover sobre su area escalada. */
    void bigItem(GuiGraphics g, ItemStack stack, int x, int y, float scale, int mx, int my) {
        if (stack.m_41619_()) return;
        // Push and pop sit in try/finally so the pose stack stays balanced if rendering throws.
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(x, y, 0.0F);
            g.m_280168_().m_85841_(scale, scale, 1f);
            g.m_280480_(stack, 0, 0);
        } finally {
            g.m_280168_().m_85849_();
        }
        // The hover area is the rounded scaled size: scale 2.5 gives a 40px square at x,y.
        int size = Math.round(16 * scale);
        if (over(mx, my, x, y, size, size) && visible(my)) tooltipStack = stack;
    }

    /** Scroll vertical (offsets en px; el clamp lo aplica {@code setContent} con la geometria real). */
    static final class Scroll {
        private double offset;
        private int content;
        private int view = 1;

        /** Fija el contenido/viewport reales (desde el body del render) y clampa el offset al maximo valido. */
        void setContent(int content, int view) {
            // Negative content counts as 0 and view as at least 1, so max() is never negative.
            this.content = Math.max(0, content);
            this.view = Math.max(1, view);
            this.offset = Mth.m_14008_(this.offset, 0, max());
        }

        int max() {
            return Math.max(0, content - view);
        }

        void scroll(double delta, int step) {
            // A positive delta lowers the offset by delta*step px, clamped to [0, max()].
            offset = Mth.m_14008_(offset - delta * step, 0, max());
        }

        int offset() {
            // Kept as a double so fractional deltas accumulate; rounded only when read.
            return (int) Math.round(offset);
        }

        void reset() {
            offset = 0;
        }

        /** Ajusta el offset lo justo para hacer visible el rango {@code [top, top+h)} dentro del viewport. */
        void reveal(int top, int h) {
            // A range above the view moves its top to the view's top; a range below aligns its
            // bottom edge. With view 100, offset 0, top 150, h 20 this gives offset 70.
            if (top < offset) offset = top;
            else if (top + h > offset + view) offset = top + h - view;
            offset = Mth.m_14008_(offset, 0, max());
        }

        /** Barra del scroll (fina, acento calido); no se dibuja si no desborda. */
        void drawBar(GuiGraphics g, int x, int y, int h) {
            if (content <= view) return;
            g.m_280509_(x, y, x + 2, y + h, 0x40FFFFFF);
            // The thumb is proportional but at least 10px: h 100, view 50, content 400 gives 12.5,
            // rounded to 13.
            int barH = Math.max(10, Math.round(h * (view / (float) content)));
            // Thumb position is the offset's fraction of max(), spread over the track left after
            // the thumb.
            int barY = y + Math.round((h - barH) * (float) (offset / (double) Math.max(1, max())));
            GalaxyUi.hGradient(g, x, barY, x + 2, barY + barH, 0xFFFFB84D, 0xFFFF5A3D);
        }
    }
}
