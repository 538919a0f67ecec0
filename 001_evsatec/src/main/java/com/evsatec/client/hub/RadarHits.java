package com.evsatec.client.hub;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Mapa de zonas clickeables. El radar pinta sus controles a mano, asi que necesita su propio
 * registro: pintas en orden de atras hacia adelante con {@link #hit}, y al final (por frame) se
 * reemplaza todo. Como se repinta entero cada frame, no hay que invalidar nada: el siguiente
 * frame el click ya usa los rectangulos nuevos.
 */
public final class RadarHits {
    /**
     * Rectangles are half-open: x is inclusive and x+w is exclusive, the same as inside().
     */
    record Hit(int x, int y, int w, int h, Runnable action) {}

    private final List<Hit> hits = new ArrayList<>();
    /**
     * pending collects this frame's rectangles while hits still holds last frame's, and click()
     * reads only hits.
     */
    private final List<Hit> pending = new ArrayList<>();
    private @Nullable List<Component> tooltip;

    /** Arranca un frame: limpia los rectangulos pendientes y el tooltip pendiente. */
    public void begin() {
        pending.clear();
        tooltip = null;
    }

    /**
     * Cierra el frame: los rectangulos del frame anterior siguen vigentes hasta aqui (asi un click
     * entre frames nunca se pierde) y recien en este punto se cambian por los nuevos.
     */
    public void end(GuiGraphics g, int mouseX, int mouseY) {
        hits.clear();
        hits.addAll(pending);
        if (tooltip != null) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 400); // por encima de todo lo pintado en este frame
            g.m_280666_(Minecraft.m_91087_().f_91062_, tooltip, mouseX, mouseY);
            g.m_280168_().m_85849_();
        }
    }

    /** Despacha el click al rectangulo mas de arriba (ultimo pintado). True si alguien lo tomo. */
    public boolean click(double mx, double my) {
        // Walks backwards because later hit() calls are painted on top. Only the first matching
        // action runs.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) {
                h.action().run();
                return true;
            }
        }
        return false;
    }

    public void hit(int x, int y, int w, int h, Runnable action) {
        pending.add(new Hit(x, y, w, h, action));
    }

    public void tooltip(List<Component> lines) {
        // Only the last tooltip set during a frame is shown.
        this.tooltip = lines;
    }

    public static boolean inside(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Boton de accion del Radar: tarjeta traslucida con borde del color dado y una linea de luz
     * arriba cuando esta en hover o es principal; deshabilitado queda apagado.
     */
    public void button(GuiGraphics g, int x, int y, int w, int h, Component label, int color,
                       boolean filled, int icon, boolean enabled, int mouseX, int mouseY, @Nullable Runnable action) {
        // A disabled button never shows hover and never registers a hit.
        boolean hover = enabled && inside(mouseX, mouseY, x, y, w, h);
        int c = enabled ? color : 0xFF5A5A70;
        int bg;
        if (filled) {
            // Filled buttons blend further toward the color on hover (0.62 against 0.42), and
            // alpha stays at 0xE0.
            int base = GalaxyColors.lerpArgb(0xE0101418, (c & 0xFFFFFF) | 0xE0000000, hover ? 0.62f : 0.42f);
            bg = base;
        } else {
            bg = hover ? GalaxyColors.lerpArgb(0xD8101418, (c & 0xFFFFFF) | 0xD8000000, 0.22f) : 0xC8101418;
        }
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(c, hover ? 1f : (filled ? 0.85f : 0.50f)));
        if (hover || filled) {
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2, GalaxyColors.fade(c, 0f), GalaxyColors.fade(c, hover ? 1f : 0.6f));
        }
        Font f = Minecraft.m_91087_().f_91062_;
        int tc = enabled ? (hover || filled ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF8A8AA0;
        // A negative icon means no icon. Otherwise the icon takes 12 px to the left of the text.
        int iconW = icon >= 0 ? 12 : 0;
        int tw = f.m_92852_(label);
        int avail = w - 6 - iconW;
        // With w=100, tw=40 and an icon, avail=82 and tx = x+24+12 = x+36, with the icon drawn at
        // x+24.
        int tx = x + (w - Math.min(tw, avail) - iconW) / 2 + iconW;
        if (icon >= 0) RadarMenuScreen.icon(g, icon, tx - 12, y + (h - 10) / 2, 10);
        // Labels wider than avail go through clipped so they stay inside the card.
        if (tw > avail) GalaxyUi.clipped(g, label, tx, y + (h - 8) / 2, avail, tc);
        else g.m_280614_(f, label, tx, y + (h - 8) / 2, tc, true);
        // Registered after painting, so this button sits above controls added before it.
        if (enabled && action != null) hit(x, y, w, h, action);
    }
}
