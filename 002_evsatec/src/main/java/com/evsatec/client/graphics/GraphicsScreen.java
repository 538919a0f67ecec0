/*
 * Draws a centered panel for choosing one of the GraphicsPreset levels from cards, showing a
 * two-column breakdown of what that level changes, summarizing the last FpsBenchmark run and
 * starting a new one. m_7856_ computes the panel rectangle, and the render method then lays out
 * header, cards, details, results and bottom bar from top to bottom, each helper returning or
 * receiving the Y where the next part may go. Clickable areas are registered in RadarHits on every
 * frame between begin and end, and left clicks are resolved against them. Hovering a card switches
 * the detail table to that preset, and clicking one applies it and starts a short confirmation
 * flash in the subtitle.
 */
package com.evsatec.client.graphics;

import com.evsatec.client.hub.RadarArt;
import com.evsatec.client.hub.RadarHits;
import com.evsatec.client.hub.RadarMenuScreen;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.Nullable;

/**
 * Modo gráficos: elegir el nivel de calidad con tarjetas (con el rendimiento medido por la prueba FPS),
 * ver al lado qué se ajusta, y probar el rendimiento sin salir del menú.
 */
public class GraphicsScreen extends Screen {

    // Un acento por nivel, en el orden de GraphicsPreset.
    private static final int[] COLORS = {0xFF7FE0FF, 0xFF7CFC72, 0xFFFFD54A, 0xFFFF9F43};
    // Estado de cada fila del detalle: alto, reducido acotado, económico.
    private static final int[] STATE = {0xFFB8F5B0, 0xFFFFE08A, 0xFFFFA36B};

    /**
     * One line of the detail table; state indexes STATE, where 0 is high, 1 is reduced and 2 is
     * economical.
     */
    private record Row(Component label, Component value, int state) {}

    /**
     * Rebuilt on every render, so clicks are matched against the buttons and cards drawn in the
     * most recent frame.
     */
    private final RadarHits hits = new RadarHits();
    @Nullable
    private final Screen parent;
    /** Tarjeta sobre la que está el cursor (para el panel de detalle); null si no hay. */
    @Nullable
    private GraphicsPreset hovered;
    /** Instante del último cambio aplicado (para el flash de confirmación). */
    private long appliedAt;
    // Panel centrado (se calcula al iniciar la pantalla).
    private int px, py, pw, ph;

    public GraphicsScreen(@Nullable Screen parent) {
        super(Component.m_237115_("evsatec.gfx.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Panel width keeps an 8px margin on each side and is capped at 560; for example, f_96543_
        // = 400 gives pw = 384.
        this.pw = Math.min(this.f_96543_ - 16, 560);
        boolean wide = wideCards(this.pw - 20);
        int cardsH = wide ? 62 : 110;
        // Header 26, cards, gap 8, details heading 13, rows 80, results 22, bottom bar 26 and
        // padding 4. Wide cards give 241 and the 2x2 grid gives 289, where 110 is two 52px rows
        // plus a 6px gap, matching the largest heights cards() can use.
        int bodyH = 26 + cardsH + 8 + 13 + 80 + 22 + 26 + 4;
        // On short screens the panel is clamped below the body height, so details() and results()
        // get a maxY and drop lines that would not fit.
        this.ph = Math.min(this.f_96544_ - 12, bodyH);
        this.px = (this.f_96543_ - this.pw) / 2;
        this.py = (this.f_96544_ - this.ph) / 2;
    }

    @Override
    public boolean m_7043_() {
        return true;
    }

    @Override
    public void m_7379_() {
        // Shared by the ✕ button and the back button; returns to the screen passed to the
        // constructor.
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Must run before any button or hit area is registered this frame, and end is called only
        // after all of them.
        this.hits.begin();
        this.m_280273_(g);
        // Darkening overlay over the whole screen, drawn with two translucent colors.
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xA0040810, 0xD0040810);
        Font font = this.f_96547_;

        // ---- Panel de estilo local ----
        GalaxyUi.card(g, this.px, this.py, this.pw, this.ph, 0xE00C1016, 0x40FFFFFF);
        RadarArt.brackets(g, this.px - 2, this.py - 2, this.pw + 4, this.ph + 4, 8, 0xFFFFB84D);
        RadarMenuScreen.icon(g, 4, this.px + 8, this.py + 6, 14);

        // ---- Encabezado (con flash de confirmación al aplicar) ----
        Component title = GalaxyUi.bold(Component.m_237115_("evsatec.gfx.title"));
        g.m_280614_(font, title, this.px + 26, this.py + 9, 0xFFFFB84D, true);
        // Subtitle starts 8px right of the bold title, so its position depends on the title's
        // measured width.
        int subX = this.px + 26 + font.m_92852_(title) + 8;
        // appliedAt starts at 0, so no flash shows on opening; after choose() the applied message
        // stays for 1800 ms.
        boolean flash = System.currentTimeMillis() - this.appliedAt < 1800L;
        Component sub = flash
                ? Component.m_237110_("evsatec.gfx.applied", Component.m_237115_(GraphicsPresets.current().key()))
                : Component.m_237115_("evsatec.gfx.subtitle");
        // Space left before the ✕ button; the subtitle is drawn only when more than 40px remain.
        int subMax = this.px + this.pw - 30 - subX;
        if (subMax > 40) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(subX, this.py + 11, 0);
            g.m_280168_().m_85841_(0.75F, 0.75F, 1F);
            // The clip width is divided by 0.75 because drawing happens under a 0.75 scale; for
            // example, 120 screen pixels become 160 units.
            GalaxyUi.clipped(g, sub, 0, 0, Math.round(subMax / 0.75F), flash ? 0xFF7CFC72 : 0xFF8FA0B8);
            g.m_280168_().m_85849_();
        }
        this.hits.button(g, this.px + this.pw - 22, this.py + 5, 16, 14, Component.m_237113_("✕"), 0xFFFF5A5A, false, -1, true, mouseX, mouseY, this::m_7379_);

        // ---- Presets: tarjetas seleccionables (fila ancha o grilla 2x2) ----
        int x0 = this.px + 10;
        int w = this.pw - 20;
        int y = this.py + 26;
        // cards() returns the bottom of its last row, and the details start 8px below it.
        y = this.cards(g, x0, y, w, mouseX, mouseY) + 8;

        // ---- Detalle + resultados de la prueba ----
        GraphicsPreset shown = this.hovered != null ? this.hovered : GraphicsPresets.current();
        // Bottom bar occupies the last 26px; details and results must stop 4px above it.
        int bottomY = this.py + this.ph - 26;
        y = this.details(g, shown, x0, y, w, bottomY - 4);
        this.results(g, x0, y + 2, w, bottomY - 4);

        // ---- Acciones: probar rendimiento + volver ----
        this.bottom(g, x0, bottomY, w, mouseX, mouseY);

        this.hits.end(g, mouseX, mouseY);
    }

    /** Tarjetas de presets; devuelve la Y justo debajo. */
    private int cards(GuiGraphics g, int x0, int y0, int w, int mouseX, int mouseY) {
        // COLORS is indexed by position in this array, so it needs an entry for each
        // GraphicsPreset value.
        GraphicsPreset[] all = GraphicsPreset.values();
        boolean wide = wideCards(w);
        int cols = wide ? 4 : 2;
        int gap = 6;
        // Column width after gaps; for example, w = 540 in wide mode gives (540 - 18) / 4 = 130.
        int cw = (w - gap * (cols - 1)) / cols;
        List<FpsBenchmark.Result> res = FpsBenchmark.lastResults();
        FpsBenchmark.Result high = FpsBenchmark.find(res, GraphicsPreset.HIGH);
        // Cards grow when benchmark results exist to make room for the two FPS lines: 46 to 62 in
        // wide mode, 40 to 52 in the grid.
        int ch = res.isEmpty() ? (wide ? 46 : 40) : (wide ? 62 : 52);
        // Cleared on every frame, so moving off all cards returns the details to the current
        // preset.
        this.hovered = null;
        GraphicsPreset current = GraphicsPresets.current();
        int end = y0;
        for (int i = 0; i < all.length; i++) {
            GraphicsPreset p = all[i];
            // Row-major placement; in the 2x2 grid i = 3 lands in column 1, row 1.
            int cx = x0 + (i % cols) * (cw + gap);
            int cy = y0 + (i / cols) * (ch + gap);
            // Rows fill in order, so the last card's bottom is also the lowest edge.
            end = cy + ch;
            int color = COLORS[i];
            boolean on = p == current;
            boolean hover = RadarHits.inside(mouseX, mouseY, cx, cy, cw, ch);
            if (hover) this.hovered = p;

            // Tarjeta: tinte del acento si está en uso; si no, fondo oscuro con borde del acento del nivel.
            int bg = on ? GalaxyColors.lerpArgb(0xE0101418, color & 0xFFFFFF | 0xE0000000, 0.28F)
                    : hover ? GalaxyColors.lerpArgb(0xD8101418, color & 0xFFFFFF | 0xD8000000, 0.16F)
                    : 0xC8101418;
            // Border alpha: full for the active level, 0.85 on hover, 0.4 otherwise.
            GalaxyUi.card(g, cx, cy, cw, ch, bg, GalaxyColors.fade(color, on ? 1F : hover ? 0.85F : 0.4F));
            // A thin accent strip along the top edge, fading in from left to right.
            if (on || hover) GalaxyUi.hGradient(g, cx + 1, cy + 1, cx + cw - 1, cy + 2, GalaxyColors.fade(color, 0F), GalaxyColors.fade(color, 1F));

            // Nombre (coloreado) + badge ACTUAL si corresponde y entra.
            Component name = GalaxyUi.bold(Component.m_237115_(p.key()));
            g.m_280614_(this.f_96547_, name, cx + 6, cy + 6, color, true);
            if (on) {
                Component tag = Component.m_237115_("evsatec.gfx.current");
                // Badge width at 0.7 scale plus 6 padding; it is drawn only if it fits right of
                // the name with a 3px margin.
                int tw = Math.round(this.f_96547_.m_92852_(tag) * 0.7F) + 6;
                if (cx + 6 + this.f_96547_.m_92852_(name) + 4 + tw <= cx + cw - 3) {
                    GalaxyUi.card(g, cx + cw - tw - 4, cy + 5, tw, 9, color & 0xFFFFFF | 0xC0000000, 0);
                    RadarMenuScreen.small(g, tag, cx + cw - tw - 1, cy + 7, 0.7F, 0xFF101418);
                }
            }

            // Resumen corto del nivel, ajustado al ancho de la tarjeta.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx + 6, cy + 18, 0);
            g.m_280168_().m_85841_(0.75F, 0.75F, 1F);
            // The summary uses the preset key plus ".tag", wrapped to the card width minus 10, in
            // scaled units.
            GalaxyUi.wrapped(g, Component.m_237115_(p.key() + ".tag"), 0, 0, Math.round((cw - 10) / 0.75F), 0xFFB8C4D8);
            g.m_280168_().m_85849_();

            // Rendimiento medido: FPS promedio y mejora vs Alto.
            FpsBenchmark.Result r = FpsBenchmark.find(res, p);
            // null when this level was not measured in the last run; the card then shows no FPS
            // lines.
            if (r != null) {
                int ry = cy + ch - 21;
                Component fps = Component.m_237110_("evsatec.gfx.card.fps", FpsBenchmark.fps(r.avgFps()));
                g.m_280614_(this.f_96547_, GalaxyUi.bold(fps), cx + 6, ry, 0xFFF2F2F7, true);
                String gain = FpsBenchmark.gain(r, high);
                if (!gain.isEmpty()) {
                    // Color follows the gain string's leading sign (red for minus, green for plus,
                    // grey otherwise), and the text is right-aligned 6px from the card edge.
                    int gc = gain.startsWith("-") ? 0xFFFF5A5A : gain.startsWith("+") ? 0xFF7CFC72 : 0xFF8A8AA0;
                    g.m_280056_(this.f_96547_, gain, cx + cw - 6 - this.f_96547_.m_92895_(gain), ry, gc, true);
                }
                RadarMenuScreen.small(g, Component.m_237110_("evsatec.gfx.card.low", FpsBenchmark.fps(r.lowFps())), cx + 6, ry + 11, 0.7F, 0xFF8A8AA0);
            }

            // The whole card area is clickable and calls choose with this card's preset.
            this.hits.hit(cx, cy, cw, ch, () -> this.choose(p));
        }
        return end;
    }

    /** Detalle del preset: 2 columnas de ajustes con estado (alto/reducido/económico). */
    private int details(GuiGraphics g, GraphicsPreset p, int x0, int y0, int w, int maxY) {
        Font font = this.f_96547_;
        Component head = Component.m_237110_("evsatec.gfx.details", Component.m_237115_(p.key()));
        RadarMenuScreen.small(g, head, x0, y0, 0.8F, 0xFFFFB84D);
        GalaxyUi.separator(g, x0, x0 + w, y0 + 9, 0x30FFFFFF);

        List<Row> rows = rows(p);
        // The first column takes the extra row when the count is odd; rows() yields 16 entries, so
        // half = 8 and i = 9 goes to column 1, second line.
        int half = (rows.size() + 1) / 2;
        int colW = (w - 10) / 2;
        int rowH = 10;
        int y = y0 + 13;
        int end = y;
        for (int i = 0; i < rows.size(); i++) {
            int col = i / half;
            int ry = y + (i % half) * rowH;
            // Rows that would cross maxY are skipped, which cuts the table short on a clamped
            // panel instead of overflowing it.
            if (ry + rowH > maxY) continue;
            int rx = x0 + col * (colW + 10);
            Row r = rows.get(i);
            // Etiqueta atenuada + valor con el color del estado, recortados a la columna.
            int labelW = Math.round(colW * 0.55F);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(rx, ry, 0);
            g.m_280168_().m_85841_(0.75F, 0.75F, 1F);
            GalaxyUi.clipped(g, r.label(), 0, 0, Math.round((labelW - 4) / 0.75F), 0xFF8FA0B8);
            // Measured without scaling, but it is compared with room in the same 0.75-scaled units
            // it is drawn in.
            int vw = font.m_92852_(r.value());
            int room = Math.round((colW - labelW) / 0.75F);
            // Right-aligns the value to the column edge; a value wider than room starts at the
            // label boundary and is clipped to room.
            int vx = Math.round(colW / 0.75F) - Math.min(vw, room);
            GalaxyUi.clipped(g, r.value(), vx, 0, room, STATE[r.state()]);
            g.m_280168_().m_85849_();
            // Tracks the bottom of the lowest row actually drawn, which is what the caller
            // continues from.
            end = Math.max(end, ry + rowH);
        }
        return end;
    }

    /** Resumen de la última prueba (info + cuántas auras contó). */
    private void results(GuiGraphics g, int x0, int y0, int w, int maxY) {
        List<FpsBenchmark.Result> res = FpsBenchmark.lastResults();
        // Draws nothing when no run has results or when even one 8px line would pass maxY.
        if (res.isEmpty() || y0 + 8 > maxY) return;
        // Auras medidas: el máximo entre los niveles.
        double queued = 0;
        // The largest aura count among all measured levels is the one shown.
        for (FpsBenchmark.Result r : res) queued = Math.max(queued, r.auras());
        String info = FpsBenchmark.lastInfo();
        // Without counts the number shows as "?" and the no-auras warning is never shown.
        boolean counted = DmzFxLimiter.countsAvailable();
        Component line = Component.m_237110_("evsatec.gfx.test.summary",
                info == null ? "?" : info,
                counted ? String.format(Locale.ROOT, "%.1f", queued) : "?");
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x0, y0, 0);
        g.m_280168_().m_85841_(0.7F, 0.7F, 1F);
        GalaxyUi.clipped(g, line, 0, 0, Math.round(w / 0.7F), 0xFF8A8AA0);
        g.m_280168_().m_85849_();
        // Aviso: la prueba no contó auras, así que no mide su costo.
        if (counted && queued < 0.5 && y0 + 16 <= maxY) {
            // The warning needs a second 8px line, so it requires y0 + 16 to stay within maxY.
            RadarMenuScreen.small(g, Component.m_237115_("evsatec.gfx.test.no_auras"), x0, y0 + 8, 0.7F, 0xFFFFD54A);
        }
    }

    private void bottom(GuiGraphics g, int x0, int y, int w, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        // Testing is enabled only when f_91073_ and f_91074_ are both non-null and no benchmark is
        // running.
        boolean canTest = mc.f_91073_ != null && mc.f_91074_ != null && !FpsBenchmark.running();
        Component test = Component.m_237115_("evsatec.gfx.test.button");
        // Label width plus 24, clamped between 100 and 150.
        int bw = Math.min(150, Math.max(100, this.f_96547_.m_92852_(test) + 24));
        this.hits.button(g, x0, y, bw, 18, test, 0xFFFFB84D, true, 1, canTest, mouseX, mouseY, FpsBenchmark::start);
        int backW = 70;
        this.hits.button(g, x0 + w - backW, y, backW, 18, Component.m_237115_("evsatec.gfx.back"), 0xFFB8C4D8, false, -1, true, mouseX, mouseY, this::m_7379_);
        // Explicación a la derecha del botón; si la larga no entra, la corta.
        int hx = x0 + bw + 8;
        // Space between the test button and the back button, with 8px gaps on each side.
        int hw = w - bw - backW - 16;
        if (hw > 60) {
            int maxW = Math.round(hw / 0.7F);
            Component hint = Component.m_237115_("evsatec.gfx.test.hint");
            // Falls back to the short hint when the long one wraps taller than 30 scaled units; if
            // the short one is also too tall, no hint is drawn.
            if (GalaxyUi.wrappedHeight(hint, maxW) > 30) hint = Component.m_237115_("evsatec.gfx.test.hint_short");
            if (GalaxyUi.wrappedHeight(hint, maxW) <= 30) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(hx, y + 1, 0);
                g.m_280168_().m_85841_(0.7F, 0.7F, 1F);
                GalaxyUi.wrapped(g, hint, 0, 0, maxW, 0xFF8A8AA0);
                g.m_280168_().m_85849_();
            }
        }
    }

    private boolean wideCards(int w) {
        // A single row is shorter (62 against 110), so it is also used on screens whose f_96544_
        // is under 300, even when narrow.
        return w >= 360 || this.f_96544_ < 300;
    }

    private void choose(GraphicsPreset p) {
        Minecraft mc = Minecraft.m_91087_();
        // Lower pitch (0.9) when clicking the level already in use, 1.2 for a change.
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_,
                p == GraphicsPresets.current() ? 0.9F : 1.2F));
        // After applying, appliedAt starts the subtitle flash, which names whatever
        // GraphicsPresets.current() then returns.
        GraphicsPresets.apply(p, true);
        this.appliedAt = System.currentTimeMillis();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button (0) goes to the registered areas first; anything unclaimed falls
        // through to the default handling.
        if (button == 0 && this.hits.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    private static Component t(String key, Object... args) {
        // Prefixes every key with "evsatec.gfx." so rows() can use short keys.
        return Component.m_237110_("evsatec.gfx." + key, args);
    }

    private static List<Row> rows(GraphicsPreset p) {
        // For the untouched level, most rows show the user's own setting with state 0.
        boolean high = p.untouched();
        boolean ultra = p == GraphicsPreset.ULTRA_LOW;
        List<Row> o = new ArrayList<>();
        // Auras
        o.add(new Row(t("row.others3d"), p.others3DRange < 0 ? t("v.each") : p.others3DRange > 0 ? t("v.upto", (int) p.others3DRange) : t("v.flat"),
                p.others3DRange < 0 ? 0 : p.others3DRange > 0 ? 1 : 2));
        o.add(new Row(t("row.own3d"), p.own3D ? t("v.yours") : t("v.flat"), p.own3D ? 0 : 2));
        o.add(new Row(t("row.bloom"), p.auraBloom ? t("v.on") : t("v.off"), p.auraBloom ? 0 : 2));
        // A negative maxAuras means all auras, otherwise the count and the truncated auraRange.
        // Here and in the galaxy, distance and entities rows, state is 0 when untouched, 2 for
        // ULTRA_LOW and 1 otherwise.
        o.add(new Row(t("row.count"), p.maxAuras < 0 ? t("v.all") : t("v.count", p.maxAuras, (int) p.auraRange),
                high ? 0 : ultra ? 2 : 1));
        // Silueta: apagada, solo la más cercana, o hasta N dentro del radio.
        o.add(new Row(t("row.silhouette"),
                p.silhouetteMax <= 0 ? t("v.off") : p.silhouetteMax == 1 ? t("v.nearest", (int) p.silhouetteRange)
                        : t("v.count", p.silhouetteMax, (int) p.silhouetteRange),
                high ? 0 : p.silhouetteMax <= 0 ? 2 : 1));
        o.add(new Row(t("row.npc3d"), p.npc3D ? t("v.yours") : t("v.flat"), p.npc3D ? 0 : 2));
        o.add(new Row(t("row.outlines"), p.outlines ? t("v.yours") : t("v.off"), p.outlines ? 0 : 2));
        // hairMax of 2 or more keeps the user's value, 1 is low, and anything lower is off.
        o.add(new Row(t("row.hair"), p.hairMax >= 2 ? t("v.yours") : p.hairMax == 1 ? t("v.low") : t("v.off"),
                p.hairMax >= 2 ? 0 : p.hairMax == 1 ? 1 : 2));
        // The galaxy text is chosen by preset identity, so any level other than untouched, MEDIUM
        // or LOW shows the minimum.
        o.add(new Row(t("row.galaxy"), high ? t("v.full") : p == GraphicsPreset.MEDIUM ? t("v.some") : p == GraphicsPreset.LOW ? t("v.few") : t("v.min"),
                high ? 0 : ultra ? 2 : 1));
        // Mundo
        o.add(new Row(t("row.distance"), p.renderDistance < 0 ? t("v.yours") : t("v.chunks", p.renderDistance),
                high ? 0 : ultra ? 2 : 1));
        // graphicsMax of 1 or more reads as fancy; below that, fast with or without smooth
        // lighting depending on smoothLighting.
        o.add(new Row(t("row.quality"), high ? t("v.yours") : p.graphicsMax >= 1 ? t("v.fancy") : p.smoothLighting ? t("v.fast") : t("v.fast_flat"),
                high ? 0 : p.graphicsMax >= 1 ? 1 : 2));
        o.add(new Row(t("row.particles"), high ? t("v.yours") : p.particlesMin >= 2 ? t("v.minimal") : t("v.decreased"),
                high ? 0 : p.particlesMin >= 2 ? 2 : 1));
        o.add(new Row(t("row.clouds"), high ? t("v.yours") : p.cloudsMax >= 1 ? t("v.clouds_fast") : t("v.none"),
                high ? 0 : p.cloudsMax >= 1 ? 1 : 2));
        // entityDistance is a fraction; for example, 0.5 shows as 50%.
        o.add(new Row(t("row.entities"), p.entityDistance < 0 ? t("v.yours") : t("v.pct", Math.round(p.entityDistance * 100)),
                high ? 0 : ultra ? 2 : 1));
        // Pipeline
        o.add(new Row(t("row.shaders"), p.shadersOff() ? t("v.off") : t("v.yours"), p.shadersOff() ? 2 : 0));
        // Below 1 the scale shows as a percentage with state 2, for example 0.75 as 75; otherwise
        // it reads as full resolution.
        double scale = RenderScale.effective(p);
        o.add(new Row(t("row.scale"), scale < 1 ? t("v.scale", Math.round(scale * 100)) : t("v.full_res"),
                scale < 1 ? 2 : 0));
        return o;
    }
}
