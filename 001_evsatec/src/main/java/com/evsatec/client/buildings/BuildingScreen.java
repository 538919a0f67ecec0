/*
 * Building panel that redraws everything each frame from the current view, which onView swaps in
 * when a packet arrives and which the screen refreshes by asking the server every 60 ticks.
 * Drawing runs top to bottom: header and level pips, stat tiles, dragon ball rows, then a
 * scrolling entry list sized to leave room for a footer notice. Buttons are registered with hits
 * between begin and end on each frame. A left click runs the matching button's action, which goes
 * back through send as a BuildingActionC2S.
 */
package com.evsatec.client.buildings;

import com.evsatec.buildings.BuildingActionC2S;
import com.evsatec.buildings.BuildingNetwork;
import com.evsatec.buildings.BuildingViewS2C;
import com.evsatec.client.hub.RadarArt;
import com.evsatec.client.hub.RadarHits;
import com.evsatec.client.hub.RadarMenuScreen;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Building screen, drawn every frame from the latest {@link BuildingViewS2C} sent by the server.
 * Button presses are sent back as {@link BuildingActionC2S} packets.
 */
public class BuildingScreen extends Screen {

    /**
     * Preferred panel size; m_7856_ shrinks it to fit small screens.
     */
    private static final int PW = 440;
    private static final int PH = 270;

    /**
     * Filled with button areas during each render, between begin and end; mouse clicks are checked
     * against it.
     */
    private final RadarHits hits = new RadarHits();
    private BuildingViewS2C view;
    /**
     * Pixels scrolled down the entry list, clamped while drawing to 0..(content height minus
     * visible height).
     */
    private double scroll;
    private int px, py, pw, ph;
    private int ticks;

    public BuildingScreen(BuildingViewS2C view) {
        super(view.title);
        this.view = view;
    }

    /** The building type of the view this screen shows. */
    public String viewType() { return view.type; }

    /**
     * Scroll is kept when the new view has the same type, so the periodic refresh doesn't jump the
     * list; a change of type, e.g. from the untyped list to one building, returns to the top.
     */
    void onView(BuildingViewS2C v) {
        boolean same = v.type.equals(view.type);
        view = v;
        if (!same) scroll = 0;
    }

    @Override
    protected void m_7856_() {
        // Caps the panel at 440 by 270 but keeps at least 8 pixels free on each side, then centers
        // it; e.g. a width of 400 gives pw 384 and px 8.
        pw = Math.min(PW, f_96543_ - 16);
        ph = Math.min(PH, f_96544_ - 16);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
    }

    @Override
    public void m_86600_() {
        // The refresh sends action 0 when the view has no type, as openList does, and action 1
        // with an empty argument for a typed view.
        super.m_86600_();
        // Ask the server for a fresh view every 60 ticks.
        if (++ticks % 60 == 0)
            send(view.type.isEmpty() ? (byte) 0 : (byte) 1, "");
    }

    @Override
    public boolean m_7043_() { return false; }

    // ---- actions ----

    private void send(byte action, String arg) {
        // Always targets the shown core; the three-argument form below lets list entries choose
        // the type themselves.
        BuildingNetwork.sendToServer(new BuildingActionC2S(action, view.core, view.type, arg));
    }

    private void send(byte action, String type, String arg) {
        BuildingNetwork.sendToServer(new BuildingActionC2S(action, view.core, type, arg));
    }

    // ---- rendering ----

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        hits.begin();
        m_280273_(g);
        g.m_280024_(0, 0, f_96543_, f_96544_, 0x90040810, 0xC0040810);

        Font font = f_96547_;
        BuildingViewS2C v = view;
        // Colors from the server come without alpha; ORing in 0xFF000000 makes them opaque.
        int accent = v.accent | 0xFF000000;

        // Shell.
        GalaxyUi.card(g, px, py, pw, ph, 0xE80C1016, 0x40FFFFFF);
        GalaxyUi.hGradient(g, px + 1, py + 1, px + pw - 1, py + 3, accent, GalaxyColors.fade(accent, 0f));
        RadarArt.brackets(g, px - 2, py - 2, pw + 4, ph + 4, 8, GalaxyColors.fade(accent, 0.8f));

        // Header.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(px + 10, py + 9, 0);
        g.m_280168_().m_85841_(1.3f, 1.3f, 1f);
        g.m_280614_(font, GalaxyUi.bold(v.title), 0, 0, accent, true);
        g.m_280168_().m_85849_();
        RadarMenuScreen.small(g, v.subtitle, px + 10, py + 23, 0.8f, 0xFF9AA4B8);

        // Level pips.
        if (v.maxLevel > 0) {
            // Pips sit 9 pixels apart and end just left of the close button; with maxLevel 5 they
            // start 71 pixels from the panel's right edge, and the first level of them are lit.
            int lx = px + pw - 26 - v.maxLevel * 9;
            for (int i = 0; i < v.maxLevel; i++) {
                boolean on = i < v.level;
                GalaxyUi.card(g, lx + i * 9, py + 9, 7, 7, on ? accent : 0x60101418,
                        on ? 0xFFFFFFFF : 0x40FFFFFF);
            }
        }
        hits.button(g, px + pw - 20, py + 6, 14, 12, Component.m_237113_("\u2715"), 0xFFFF5A5A, false,
                0xFFFFFFFF, true, mouseX, mouseY, this::m_7379_);

        int cy = py + 34;

        // Stat tiles.
        if (!v.stats.isEmpty()) {
            int n = v.stats.size();
            // Splits the inner width into n tiles with 4-pixel gaps; e.g. pw 440 and 3 stats give
            // (420 - 8) / 3 = 137 pixels each, and any remainder is dropped.
            int tw = (pw - 20 - (n - 1) * 4) / n;
            for (int i = 0; i < n; i++) {
                BuildingViewS2C.Stat s = v.stats.get(i);
                int sx = px + 10 + i * (tw + 4);
                GalaxyUi.card(g, sx, cy, tw, 24, 0x90101418, 0x30FFFFFF);
                RadarMenuScreen.small(g, s.label(), sx + 5, cy + 4, 0.7f, 0xFF8F9AB0);
                GalaxyUi.clipped(g, s.value(), sx + 5, cy + 13, tw - 8, 0xFF000000 | s.color());
            }
            cy += 30;
        }

        // Dragon ball sets: 7 star slots plus a summon button.
        if (!v.balls.isEmpty()) {
            // Returns the y below the last ball row, so the list starts there.
            cy = balls(g, px + 10, cy, pw - 20, mouseX, mouseY);
        }

        // Notice at the foot.
        int noticeH = v.notice.getString().isEmpty() ? 0 : GalaxyUi.wrappedHeight(v.notice, pw - 24) + 8;

        // The list.
        int listY = cy;
        // The notice footer takes its wrapped height plus 8 pixels, or nothing when its text is
        // empty; the list gets whatever height remains above it, less 8 pixels.
        int listH = py + ph - 8 - noticeH - listY;
        entries(g, px + 10, listY, pw - 20, listH, mouseX, mouseY);

        if (noticeH > 0) {
            int ny = py + ph - 6 - noticeH;
            GalaxyUi.card(g, px + 8, ny, pw - 16, noticeH, 0x70101418,
                    GalaxyColors.fade(0xFF000000 | v.noticeColor, 0.5f));
            GalaxyUi.wrapped(g, v.notice, px + 12, ny + 4, pw - 24, 0xFF000000 | v.noticeColor);
        }

        hits.end(g, mouseX, mouseY);
    }

    // ---- dragon balls ----

    /** Draws the ball rows; returns the y below them. */
    private int balls(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
        Font font = f_96547_;
        BuildingViewS2C v = view;
        for (BuildingViewS2C.BallSet b : v.balls) {
            GalaxyUi.card(g, x, y, w, 30, 0x90101418, b.summonable() ? 0x90FFB84D : 0x30FFFFFF);
            g.m_280614_(font, GalaxyUi.medium(b.name()), x + 6, y + 4, 0xFFFFE6B0, true);
            RadarMenuScreen.small(g, b.dragon(), x + 6, y + 16, 0.7f, 0xFF9AA4B8);

            int bx = x + 90;
            for (int s = 0; s < 7; s++) {
                // A stars array shorter than 7 counts the missing slots as 0, so all seven slots
                // are still drawn, dimmed.
                int qty = s < b.stars().length ? b.stars()[s] : 0;
                int sx = bx + s * 22;
                GalaxyUi.card(g, sx, y + 5, 20, 20, qty > 0 ? 0x60FFB84D : 0x40101418,
                        qty > 0 ? 0xFFFFB84D : 0x30FFFFFF);
                RadarMenuScreen.ball(g, s + 1, sx + 2, y + 7, 16, qty > 0 ? 1f : 0.22f);
                if (qty > 1) RadarMenuScreen.badge(g, sx + 18, y + 7, qty);
            }
            // The summon button fills the space right of the seven 22-pixel slots and is drawn
            // only when more than 40 pixels remain.
            int sbx = bx + 7 * 22 + 6;
            int sw = x + w - 6 - sbx;
            if (sw > 40) {
                // The set id is copied per row, so each button's lambda sends action 10 for its
                // own set.
                String setId = b.set();
                hits.button(g, sbx, y + 7, sw, 16, Component.m_237115_("evsatec.building.btn.summon"),
                        0xFFFFB84D, true, 4, b.summonable(), mouseX, mouseY, () -> send((byte) 10, setId));
            }
            y += 34;
        }
        return y + 2;
    }

    // ---- entry list ----

    private int entryHeight(BuildingViewS2C.Entry e, int w) {
        if (e.header()) return 14;
        int textW = w - 30 - 92;
        int h = 22;
        for (Component line : e.lines()) h += GalaxyUi.wrappedHeight(line, Math.round(textW / 0.8f)) * 8 / 10;
        return Math.max(26, h + 3);
    }

    /**
     * Draws only the entries that fall in the visible band, clipped to it, and adds a scrollbar
     * when the content is taller than the band.
     */
    private void entries(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        Font font = f_96547_;
        List<BuildingViewS2C.Entry> list = view.entries;
        int total = 0;
        // Each entry takes its height plus a 3-pixel gap; the total drives both the scroll clamp
        // and the scrollbar.
        for (var e : list) total += entryHeight(e, w) + 3;
        scroll = Mth.m_14008_(scroll, 0.0, Math.max(0, total - h));

        g.m_280588_(x, y, x + w, y + h);
        int cy = y - (int) scroll;
        // Buttons are enabled only while the mouse is inside the list band, so a button scrolled
        // partly out of view can't be clicked through the clipped area.
        boolean inList = mouseY >= y && mouseY < y + h;
        for (var e : list) {
            int eh = entryHeight(e, w);
            // Entries wholly outside the band are skipped but still advance cy, so the entries
            // after them stay in place.
            if (cy + eh < y || cy > y + h) { cy += eh + 3; continue; }
            int color = 0xFF000000 | e.color();

            if (e.header()) {
                RadarMenuScreen.small(g, e.title(), x + 2, cy + 4, 0.8f, 0xFFFFB84D);
                g.m_280509_(x + 2, cy + 12, x + w - 2, cy + 13, 0x30FFFFFF);
                cy += eh + 3;
                continue;
            }

            GalaxyUi.card(g, x, cy, w, eh, 0x90101418, GalaxyColors.fade(color, 0.4f));
            g.m_280509_(x + 1, cy + 2, x + 3, cy + eh - 2, color);

            if (!e.icon().m_41619_()) {
                g.m_280480_(e.icon(), x + 7, cy + 4);
                if (e.icon().m_41613_() > 1) g.m_280370_(font, e.icon(), x + 7, cy + 4);
            }

            int tx = x + 28;
            int textW = w - 30 - 92;
            GalaxyUi.clipped(g, GalaxyUi.medium(e.title()), tx, cy + 4, textW, 0xFFFFFFFF);
            RadarMenuScreen.small(g, e.subtitle(), tx, cy + 14, 0.75f, 0xFF9AA4B8);
            int ly = cy + 22;
            for (Component line : e.lines()) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(tx, ly, 0);
                g.m_280168_().m_85841_(0.8f, 0.8f, 1f);
                int lh = GalaxyUi.wrapped(g, line, 0, 0, Math.round(textW / 0.8f), 0xFFD0D6E4);
                g.m_280168_().m_85849_();
                ly += lh * 8 / 10;
            }

            int bw = 84;
            int bx = x + w - bw - 6;
            boolean two = !e.button2().getString().isEmpty();
            if (!e.button().getString().isEmpty()) {
                byte action = e.action();
                String arg = e.arg();
                // In the untyped list view the entry's arg names the building type and the
                // argument is blank; inside a building the current type is kept and arg passes
                // through. The second button uses the same rule.
                String type = view.type.isEmpty() ? arg : view.type;
                String a = view.type.isEmpty() ? "" : arg;
                // With a second button the first sits near the top; alone it is centered
                // vertically but never closer than 4 pixels to the top.
                hits.button(g, bx, cy + (two ? 4 : Math.max(4, eh / 2 - 8)), bw, 16, e.button(),
                        color, true, 0xFFFFFFFF, e.enabled() && inList, mouseX, mouseY,
                        () -> send(action, type, a));
            }
            if (two) {
                byte action = e.action2();
                String arg = e.arg2();
                String type = view.type.isEmpty() ? arg : view.type;
                String a = view.type.isEmpty() ? "" : arg;
                hits.button(g, bx, cy + 23, bw, 14, e.button2(), 0xFFB8C4D8, false, 0xFFFFFFFF,
                        e.enabled2() && inList, mouseX, mouseY, () -> send(action, type, a));
            }
            cy += eh + 3;
        }
        g.m_280618_();

        if (total > h) {
            // The knob is proportional to the visible fraction, at least 12 pixels; e.g. h 100 and
            // total 400 give 25. Math.max keeps the position formula from dividing by zero.
            int knob = Math.max(12, h * h / total);
            int ky = y + (int) ((h - knob) * (scroll / Math.max(1, total - h)));
            g.m_280509_(x + w + 2, y, x + w + 3, y + h, 0x20FFFFFF);
            g.m_280509_(x + w + 2, ky, x + w + 3, ky + knob, 0x90FFFFFF);
        }
    }

    // ---- input ----

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button checks the hit areas; a hit plays a click sound and consumes the
        // event.
        if (button == 0 && hits.click(mouseX, mouseY)) {
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each wheel step moves 18 pixels; the next draw clamps the value back into range.
        scroll -= delta * 18;
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // When the key matches f_92092_, the screen closes and consumes the key instead of passing
        // it on.
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
