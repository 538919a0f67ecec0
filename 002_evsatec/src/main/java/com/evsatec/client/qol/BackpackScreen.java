/*
 * Client screen that repaints a server chest menu as a paged backpack: the first 54 menu slots
 * show the current page and the rest are the player's inventory. Page state arrives through
 * onState, or from BackpackClient at construction, and is held in st. Locking, tab layout, the
 * capacity and upgrade panels and the search hints all read st, and fall back to one fully
 * unlocked page while it is null. Each frame the draw methods register click regions and tooltips
 * in a RadarHits instance, and m_6375_ offers left clicks to those regions before vanilla slot
 * handling. Page turns, sort, deposit and take go to the server as menu button ids, a purchase
 * goes through QolClient after a confirmation dialog, and the shown page only changes once a new
 * state reports it.
 */
package com.evsatec.client.qol;

import com.evsatec.client.hub.RadarArt;
import com.evsatec.client.hub.RadarHits;
import com.evsatec.client.ui.FancyUi;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.qol.BackpackStateS2C;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Backpack screen drawn over the server's chest menu: a paged grid with page tabs, item search, row unlock purchases
 *  and sort/deposit/take tools. Item moves use the vanilla container rules. */
public class BackpackScreen extends AbstractContainerScreen<ChestMenu> {

    /** Slots per page: 6 rows of 9. */
    private static final int VIEW = 54;
    /**
     * TABS_W + GAP is the 29 px reserved left of the panel in m_7856_ for the tab column; SIDE_W
     * is the side column width and HEAD_H the height of the header band when it hangs above the
     * panel.
     */
    private static final int TABS_W = 24, GAP = 5, SIDE_W = 116, HEAD_H = 24;
    /** Menu button ids sent to the server; BTN_PAGE + n selects page n. */
    private static final int BTN_PREV = 0, BTN_NEXT = 1, BTN_SORT = 2, BTN_DEPOSIT = 3, BTN_TAKE_PAGE = 4, BTN_PAGE = 10;

    /**
     * Rebuilt every frame between begin and end in m_88315_; the draw methods add click regions
     * and tooltips to it, and m_6375_ asks it which region a click landed in.
     */
    private final RadarHits hits = new RadarHits();
    private final FancyUi.Sparks sparks = new FancyUi.Sparks();
    /**
     * Start of the open animation; m_88315_ divides the time since this by 240 to ease the panel's
     * scale in.
     */
    private final long openedAt = Util.m_137550_();
    /**
     * Previous frame time, used only to compute the spark step dt.
     */
    private long lastFrame = Util.m_137550_();

    /**
     * Latest state for this menu's container id; null until one arrives, and every reader falls
     * back to defaults in that case.
     */
    @Nullable private BackpackStateS2C st;
    @Nullable private EditBox search;
    /**
     * Always stored trimmed and lower-cased by the EditBox responder, so matches and pageMatches
     * compare it directly against lower-cased names and ids.
     */
    private String query = "";
    /**
     * Set in m_7856_ when the side column does not fit; the sort, deposit, take and upgrade
     * controls then move into the header.
     */
    private boolean compact;
    /** Header drawn inside the panel's top band instead of hanging above it. */
    private boolean headInside;

    /**
     * Time of the last page change reported by onState; starts at 0, so the flip effect in
     * overItems stays off until a real change.
     */
    private long pageFlashAt;
    /**
     * While true the confirmation dialog is drawn and owns every click, scroll and key.
     */
    private boolean confirming;
    private long confirmAt;
    /**
     * Negative means not yet shown: the first side() call snaps straight to the real fill instead
     * of easing up from zero.
     */
    private float shownFill = -1f;
    /** The buy button stays disabled until this time or until the next state arrives, so repeated clicks do nothing. */
    private long buyPendingUntil;
    /** Per-page match cache for the search glow; recomputed only when the query or the state changes. */
    @Nullable private String matchQuery;
    /**
     * Identity of the state the cache was built from; any new state object, even with equal
     * contents, forces a rebuild.
     */
    @Nullable private BackpackStateS2C matchState;
    /**
     * One flag per page, indexed like st.items; read by pageMatches through a bounds check.
     */
    private boolean[] pageMatch = new boolean[0];

    /**
     * Fixes the panel at 176 by 222 and places the inventory label line at 222 - 94 = 128, the
     * same y offset where m_7286_ draws its divider.
     */
    public BackpackScreen(ChestMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 222;
        this.f_97731_ = f_97727_ - 94;
        // A state that arrived before the screen was built is taken over here, but only when its
        // container id matches this menu; a stale one from another menu is ignored.
        BackpackStateS2C s = BackpackClient.state();
        if (s != null && s.containerId == menu.f_38840_) this.st = s;
    }

    @Override
    protected void m_7856_() {
        // super.m_7856_ runs first so its own placement is replaced by the layout computed below.
        super.m_7856_();
        // Too narrow for the side column: drop it and move its tools into the header.
        compact = f_96543_ < 29 + this.f_97726_ + GAP + SIDE_W + 8;
        // Example: with a width of 400, the compact threshold is 29 + 176 + 5 + 116 + 8 = 334, so
        // not compact; total is 326, and the panel's left edge becomes (400 - 326) / 2 + 29 = 66,
        // leaving the tab column at 37.
        int total = 29 + this.f_97726_ + (compact ? 0 : GAP + SIDE_W);
        this.f_97735_ = (f_96543_ - total) / 2 + TABS_W + GAP;
        // Too short to hang the header above the panel: draw it inside the panel's top band instead.
        headInside = f_96544_ < this.f_97727_ + HEAD_H + 6;
        // Example: a height of 300 is not below 222 + 24 + 6 = 252, so the header hangs above, and
        // top = (300 - 222 - 24) / 2 + 24 = 51; the Math.max floor keeps room for that header on
        // very short screens.
        int top = headInside
                ? (f_96544_ - f_97727_) / 2
                : (f_96544_ - f_97727_ - HEAD_H) / 2 + HEAD_H;
        this.f_97736_ = Math.max(headInside ? 2 : 26, top);

        // Uses the same search-field geometry that header() draws its frame with, so the field
        // sits inside that frame; the 15 px inset leaves room for the magnifier icon drawn at sx +
        // 3.
        int sw = searchW(), sx = right() - sw - 4, sy = headTop() + (headH() - 12) / 2;
        this.search = new EditBox(this.f_96547_, sx + 15, sy + 2, sw - 18, 10, Component.m_237115_("evsatec.qol.backpack.search"));
        this.search.m_94182_(false);
        this.search.m_94199_(32);
        this.search.m_94202_(0xFFF2F2F7);
        this.search.m_257771_(Component.m_237115_("evsatec.qol.backpack.search").m_130938_(c -> c.m_178520_(0x6A7088)));
        // The old query is put back because this method runs again when the window is resized and
        // builds a new EditBox.
        this.search.m_94144_(query);
        // Every text change updates query at once; the match cache notices the new string on its
        // next read.
        this.search.m_94151_(v -> query = v.trim().toLowerCase(Locale.ROOT));
        m_142416_(this.search);
    }

    /**
     * left() and right() span the whole layout, from the tab column to the side column's edge, or
     * to the panel edge when compact; the header and m_7467_ use the same span.
     */
    private int left() { return f_97735_ - GAP - TABS_W; }
    private int right() { return compact ? f_97735_ + f_97726_ : f_97735_ + f_97726_ + GAP + SIDE_W; }
    /**
     * headTop() and headH() describe the header band: inside the panel it is a 16 px strip at the
     * panel top, otherwise it ends 24 px above the panel and is 20 px tall.
     */
    private int headTop() { return headInside ? f_97736_ : f_97736_ - HEAD_H; }
    private int headH() { return headInside ? 16 : HEAD_H - 4; }
    private int searchW() { return compact ? 74 : 104; }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Forwarded each tick so the search field keeps its own timing, such as the caret.
        if (search != null) search.m_94120_();
    }

    // ── server → screen ──

    void onState(BackpackStateS2C s) {
        // States for other menus are dropped, so a late packet from a previous menu cannot replace
        // this one.
        if (s.containerId != this.f_97732_.f_38840_) return;
        BackpackStateS2C old = st;
        st = s;
        // Clearing the pending time lets the buy button work again as soon as any fresh state
        // arrives, without waiting out the 3 second window set in doBuy.
        buyPendingUntil = 0; // reconciled with authoritative data
        if (old != null && old.page != s.page) pageFlashAt = Util.m_137550_();
        // A freshly unlocked row on the shown page: sparks along it.
        if (s.unlockedRow >= 0 && s.unlockedRow / 6 == s.page) {
            // Vertical middle of that row: grid top at f_97736_ + 17, 18 px per row, plus 9 for
            // the half row.
            float y = f_97736_ + 17 + (s.unlockedRow % 6) * 18 + 9;
            sparks.line(f_97735_ + 8, y, f_97735_ + 168, y, 80, 0xFFB46CFF, 70f);
            sparks.line(f_97735_ + 8, y, f_97735_ + 168, y, 30, 0xFFFFB84D, 55f);
            sound(SoundEvents.f_144243_, 1.3f);
        }
    }

    private int page() { return st == null ? 0 : st.page; }
    private int pages() { return st == null ? 1 : st.pages; }
    /**
     * Slots usable on the current page, clamped to 0..54; example: unlocked = 81 on page 1 gives
     * 81 - 54 = 27, so slots 27 and up are locked.
     */
    private int unlockedOnPage() { return st == null ? VIEW : Mth.m_14045_(st.unlocked - st.page * VIEW, 0, VIEW); }
    /**
     * With no state nothing is locked, so the menu behaves like a plain 54-slot chest.
     */
    private boolean locked(int idx) { return st != null && idx >= unlockedOnPage(); }
    /** The next purchase's row index on the current page, or -1 if it's on another page or the backpack is maxed. */
    private int nextRow() {
        if (st == null || st.price < 0) return -1;
        // Example: unlocked = 81 on page 1 gives u = 27, so the next row is 27 / 9 = 3; on page 0
        // u would be 81, outside 0..53, so -1 is returned.
        int u = st.unlocked - st.page * VIEW;
        return u >= 0 && u < VIEW ? u / 9 : -1;
    }
    /**
     * True when the next purchase would start a fresh page: the unlocked count sits exactly on a
     * multiple of 54, the maximum is not reached and fewer than 9 pages exist; example: unlocked
     * 108, max 162 and 2 pages gives true.
     */
    private boolean nextOpensPage() { return st != null && st.price >= 0 && st.unlocked % VIEW == 0 && st.unlocked < st.maxSlots && st.pages < 9; }

    private int totalFilled() {
        // Without a state only the live menu slots can be counted.
        if (st == null) {
            int n = 0;
            for (int i = 0; i < VIEW; i++) if (this.f_97732_.f_38839_.get(i).m_6657_()) n++;
            return n;
        }
        int n = 0;
        for (int f : st.filled) n += f;
        // Use the live count for the shown page instead of the last synced one.
        int here = 0;
        for (int i = 0; i < VIEW; i++) if (!locked(i) && this.f_97732_.f_38839_.get(i).m_6657_()) here++;
        // Swaps the synced count of the shown page for the live one, so moves made since the last
        // state show at once; example: filled {50, 10} on page 1 with 12 items now present gives
        // 60 - 10 + 12 = 62.
        if (st.page < st.filled.length) n += here - st.filled[st.page];
        return Math.max(0, n);
    }

    // ── render ──

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = Util.m_137550_();
        // Capped at a tenth of a second so that after a stall the sparks advance by at most one
        // small step instead of jumping.
        float dt = Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        float t = FancyUi.time();
        hits.begin();
        FancyUi.backdrop(g, f_96543_, f_96544_, t, 0xFFFFB84D);

        // The panel eases in over ~240ms, scaling from the screen center.
        float open = RadarArt.ease((now - openedAt) / 240f);
        g.m_280168_().m_85836_();
        if (open < 1f) {
            // Scale goes from 0.95 up to 1; translating to the centre, scaling and translating
            // back keeps the panel centred while it grows.
            float s = 0.95f + 0.05f * open;
            float cx = f_96543_ / 2f, cy = f_96544_ / 2f;
            g.m_280168_().m_252880_(cx, cy, 0);
            g.m_280168_().m_85841_(s, s, 1);
            g.m_280168_().m_252880_(-cx, -cy, 0);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick); // panel, slots and the carried item, vanilla rules and all

        // Popped before the over-item effects, sparks and dialog, so those are drawn at full scale
        // even during the open animation.
        g.m_280168_().m_85849_();
        overItems(g, t, now);
        sparks.render(g, dt);

        if (confirming) {
            // Hit collection is begun again before the dialog draws, so the dialog registers its
            // regions into a new pass.
            hits.begin();
            confirm(g, t, now, mouseX, mouseY);
        } else {
            // The slot tooltip is skipped while the dialog is up, so it cannot show through the
            // overlay.
            m_280072_(g, mouseX, mouseY); // hovered slot tooltip
        }
        hits.end(g, mouseX, mouseY); // drawn last so tooltips sit on top
    }

    @Override protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) { /* labels are part of the panel art */ }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        float t = FancyUi.time();
        int x = f_97735_, y = f_97736_;

        // One glass slab for the whole panel.
        FancyUi.glass(g, x, y, f_97726_, f_97727_, 0xFFFFB84D, t, 0);
        header(g, t, mouseX, mouseY);
        // The page line shares the panel's top band, so it is left out when the header occupies
        // that band.
        if (!headInside) pageLine(g, x, y);
        grid(g, t, mouseX, mouseY);
        // The player inventory title as a divider above the inventory slots.
        FancyUi.section(g, -1, f_169604_, x + 8, y + 128, f_97726_ - 16, 0xFF8FA0B8);
        // The player's inventory + hotbar.
        for (int i = VIEW; i < this.f_97732_.f_38839_.size(); i++) {
            Slot s = this.f_97732_.f_38839_.get(i);
            int sx = x + s.f_40220_ - 1, sy = y + s.f_40221_ - 1;
            FancyUi.slot(g, sx, sy, s.m_7993_(), false, t);
        }
        tabs(g, t, mouseX, mouseY);
        if (!compact) side(g, t, mouseX, mouseY);
    }

    private void header(GuiGraphics g, float t, int mx, int my) {
        int x0 = left(), x1 = right(), y = headTop(), h = headH();
        FancyUi.glass(g, x0, y, x1 - x0, h, 0xFFFFB84D, t, 0.55f);
        FancyUi.icon(g, 6, x0 + 4, y + (h - 14) / 2, 14, 0xFFFFFFFF);
        Component title = GalaxyUi.bold(this.f_96539_);
        // sx is the search field's left edge; the gem card and the compact tool buttons are then
        // laid out leftward from it.
        int tx = x0 + 22, sw = searchW(), sx = x1 - sw - 4, sy = y + (h - 12) / 2;
        if (headInside) {
            g.m_280614_(this.f_96547_, title, tx, y + (h - 8) / 2, 0xFFFFB84D, true);
        } else {
            g.m_280614_(this.f_96547_, title, tx, y + 3, 0xFFFFB84D, true);
            FancyUi.smallClipped(g, Component.m_237115_("evsatec.qol.backpack.subtitle"), tx, y + 12, Math.max(10, sx - tx - 70), 0.7f, 0xFF8A93AC);
        }
        // Search field frame and icon; the EditBox itself draws no border.
        boolean focused = search != null && search.m_93696_();
        GalaxyUi.card(g, sx, sy, sw, 12, 0xE0080A12, focused ? RadarArt.fade(0xFFB46CFF, 0.9f) : 0x50FFFFFF);
        FancyUi.icon(g, 5, sx + 3, sy + 2, 8, focused ? 0xFFB46CFF : 0xFF9AA2B8);
        // Gem balance, shown only when it fits left of the search field.
        int cursorX = sx - 6;
        if (st != null) {
            Component gems = st.gemsText;
            // Card width is 12 px for the icon, the text width at 0.75 scale and 6 px of padding;
            // example: text 40 px wide gives 12 + 30 + 6 = 48.
            int gw = 12 + Math.round(this.f_96547_.m_92852_(gems) * 0.75f) + 6, gx = cursorX - gw;
            // Drawn only when it clears the title by 8 px; otherwise cursorX stays at the search
            // field and the tools below start there.
            if (gx > tx + this.f_96547_.m_92852_(title) + 8) {
                GalaxyUi.card(g, gx, sy, gw, 12, 0xD0140C22, RadarArt.fade(0xFFB46CFF, 0.55f));
                FancyUi.icon(g, 0, gx + 2, sy + 1, 10, 0xFFFFFFFF);
                FancyUi.small(g, gems, gx + 14, sy + 3, 0.75f, 0xFFE9D2FF);
                if (GalaxyUi.inside(mx, my, gx, sy, gw, 12))
                    hits.tooltip(List.of(Component.m_237110_("evsatec.qol.backpack.balance", gems),
                            Component.m_237115_("evsatec.qol.backpack.upgrade.get_gems").m_130938_(c -> c.m_178520_(0x8A93AC))));
                cursorX = gx - 4;
            }
        }

        // Compact mode: the side column's tool buttons and the upgrade button move into the header (same server ids, same clicks).
        if (compact) {
            // Buttons are placed right to left: each is 14 px wide and toolIcon returns its x, so
            // subtracting 16 more leaves a 2 px gap.
            int bx = cursorX - 16;
            bx = toolIcon(g, bx, sy - 1, 4, 4, "take", mx, my, t) - 16;
            bx = toolIcon(g, bx, sy - 1, 3, 3, "deposit", mx, my, t) - 16;
            bx = toolIcon(g, bx, sy - 1, 2, 2, "sort", mx, my, t) - 16;
            // The upgrade button is only placed when one is for sale and it would not overlap the
            // title text.
            if (st != null && st.price >= 0 && bx > tx + this.f_96547_.m_92852_(title) + 4) {
                FancyUi.button(g, bx, sy - 1, 14, 14, 0, null, 0xFFB46CFF, true, true, mx, my, t);
                hits.hit(bx, sy - 1, 14, 14, this::openConfirm);
                if (GalaxyUi.inside(mx, my, bx, sy - 1, 14, 14)) hits.tooltip(upgradeTooltip());
            }
        }
    }

    /** A compact-header tool button (sort/deposit/take-page) — same ids the side column uses. */
    private int toolIcon(GuiGraphics g, int x, int y, int icon, int button, String key, int mx, int my, float t) {
        FancyUi.button(g, x, y, 14, 14, icon, null, 0xFFFFB84D, true, false, mx, my, t);
        hits.hit(x, y, 14, 14, () -> press(button));
        if (GalaxyUi.inside(mx, my, x, y, 14, 14)) hits.tooltip(List.of(
                Component.m_237115_("evsatec.qol.backpack." + key).m_130938_(c -> c.m_178520_(0xFFFFB84D)),
                Component.m_237115_("evsatec.qol.backpack." + key + ".tip")));
        return x;
    }

    private void pageLine(GuiGraphics g, int x, int y) {
        // Counts only unlocked slots holding an item, the same live count totalFilled uses for the
        // shown page.
        int here = 0;
        for (int i = 0; i < VIEW; i++) if (!locked(i) && this.f_97732_.f_38839_.get(i).m_6657_()) here++;
        Component left = Component.m_237110_("evsatec.qol.backpack.page", page() + 1, pages());
        FancyUi.small(g, left, x + 8, y + 6, 0.8f, 0xFFFFB84D);
        Component right = Component.m_237110_("evsatec.qol.backpack.page_used", here, unlockedOnPage());
        // The width is scaled by 0.75 to match the drawn text size, so the count lines up with the
        // panel's right padding of 8 px.
        int rw = Math.round(this.f_96547_.m_92852_(right) * 0.75f);
        FancyUi.small(g, right, x + f_97726_ - 8 - rw, y + 6, 0.75f, 0xFF8A93AC);
    }

    private void grid(GuiGraphics g, float t, int mx, int my) {
        int x = f_97735_, y = f_97736_;
        int next = nextRow();
        // st is non-null whenever the buy plate is drawn, because nextRow returns -1 without a
        // state.
        boolean canPay = st != null && st.gems >= st.price;
        for (int r = 0; r < 6; r++) {
            int ry = y + 17 + r * 18;
            // A row counts as locked when its first slot is locked, so the whole row takes one of
            // three looks: normal slots, the buy plate, or hatched.
            boolean rowLocked = locked(r * 9);
            if (!rowLocked) {
                for (int c = 0; c < 9; c++) {
                    Slot s = this.f_97732_.f_38839_.get(r * 9 + c);
                    FancyUi.slot(g, x + 7 + c * 18, ry, s.m_7993_(), false, t);
                }
            } else if (r == next) {
                boolean hover = GalaxyUi.inside(mx, my, x + 7, ry, 162, 18);
                // Hovering pins the pulse at full strength, so the frame stops breathing and shows
                // at its brightest.
                float k = hover ? 1f : FancyUi.pulse(t, 3f);
                int edge = RadarArt.fade(0xFFB46CFF, 0.35f + 0.45f * k);
                for (int c = 0; c < 9; c++) GalaxyUi.card(g, x + 7 + c * 18, ry, 18, 18, 0xD0140A22, RadarArt.fade(0xFFB46CFF, 0.25f));
                GalaxyUi.card(g, x + 7, ry, 162, 18, 0, edge);
                // The buy plate: "+9  <price>" centered; affordability drives the icon and text colors, not the frame.
                Component label = Component.m_237113_("+9  ").m_7220_(st.priceText);
                // Plate width is 22 px for the two icons, the label width at 0.8 scale and 8 px
                // padding, then centred inside the 162 px row.
                int lw = 22 + Math.round(this.f_96547_.m_92852_(label) * 0.8f) + 8, lx = x + 7 + (162 - lw) / 2;
                GalaxyUi.card(g, lx, ry + 3, lw, 12, hover ? 0xF0221238 : 0xE0180C28, RadarArt.fade(0xFFB46CFF, hover ? 1f : 0.7f));
                FancyUi.icon(g, 1, lx + 3, ry + 4, 10, canPay ? 0xFFE9D2FF : 0xFF9A90AA);
                FancyUi.gem(g, lx + 14, ry + 4, 10, t);
                FancyUi.small(g, label, lx + 26, ry + 6, 0.8f, canPay ? 0xFFFFFFFF : 0xFFB0A8C0);
                // Only a tooltip is registered here; the click itself is handled in m_6597_,
                // because these positions are still menu slots.
                if (hover) hits.tooltip(upgradeTooltip());
            } else {
                // Hatched locked row with a padlock.
                for (int c = 0; c < 9; c++) GalaxyUi.card(g, x + 7 + c * 18, ry, 18, 18, 0xC0080A10, 0x18FFFFFF);
                // Short 3 px dashes every 6 px across the row's middle give the hatched look.
                for (int i = 0; i < 162; i += 6) g.m_280509_(x + 8 + i, ry + 8, x + 8 + i + 3, ry + 9, 0x0CFFFFFF);
                FancyUi.icon(g, 1, x + 7 + 81 - 5, ry + 4, 10, 0x50FFFFFF);
                if (GalaxyUi.inside(mx, my, x + 7, ry, 162, 18))
                    hits.tooltip(List.of(Component.m_237115_("evsatec.qol.backpack.locked").m_130938_(c -> c.m_178520_(0xB0A8C0)),
                            Component.m_237115_(st != null && st.price < 0 ? "evsatec.qol.backpack.upgrade.max_desc" : "evsatec.qol.backpack.locked.later")
                                    .m_130938_(c -> c.m_178520_(0x8A93AC))));
            }
        }
    }

    private void tabs(GuiGraphics g, float t, int mx, int my) {
        int pages = pages();
        boolean plus = nextOpensPage();
        // A purchase that would open a new page adds one extra plus tab below the real ones.
        int n = pages + (plus ? 1 : 0);
        int x = left(), y0 = f_97736_ + 17;
        int avail = f_97727_ - 17 - 4;
        // Tabs share the panel height with 3 px gaps, clamped to 14..26 px; example: 3 tabs give
        // (201 - 6) / 3 = 65, clamped to 26, and 9 tabs give (201 - 24) / 9 = 19.
        int th = Math.max(14, Math.min(26, (avail - (n - 1) * 3) / Math.max(1, n)));
        for (int p = 0; p < pages; p++) {
            int ty = y0 + p * (th + 3);
            boolean sel = p == page();
            boolean hover = GalaxyUi.inside(mx, my, x, ty, TABS_W, th);
            int border = sel ? 0xFFFFB84D : hover ? 0xC0FFFFFF : 0x40FFFFFF;
            if (sel) RadarArt.glow(g, x + TABS_W / 2f, ty + th / 2f, 21.599998f, RadarArt.fade(0xFFFFB84D, 0.18f), 0);
            GalaxyUi.card(g, x, ty, TABS_W, th, sel ? 0xF01E1808 : hover ? 0xE01A1E2A : 0xE40B0E18, border);
            if (sel) g.m_280509_(x + TABS_W, ty + 3, x + TABS_W + 5, ty + th - 3, RadarArt.fade(0xFFFFB84D, 0.5f));
            // Number + slim usage bar (the bar is the at-a-glance full/partial cue; the tooltip has exact counts).
            Component num = GalaxyUi.bold(String.valueOf(p + 1));
            g.m_280614_(this.f_96547_, num, x + (TABS_W - this.f_96547_.m_92852_(num)) / 2, ty + Math.max(2, (th - 12) / 2), sel ? 0xFFFFB84D : 0xFFD8DCE8, true);
            int filled = st != null && p < st.filled.length ? st.filled[p] : 0;
            // Unlocked capacity of tab p, clamped to at least 1 so the fill ratio below never
            // divides by zero; a page past the unlocked count therefore shows a capacity of 1.
            int cap = st == null ? VIEW : Mth.m_14045_(st.unlocked - p * VIEW, 1, VIEW);
            // The usage bar needs at least 18 px of tab height, so crowded tab columns show
            // numbers only.
            if (th >= 18) {
                int bw = 16;
                g.m_280509_(x + 4, ty + th - 5, x + 4 + bw, ty + th - 3, 0x60000000);
                int f = Math.round(bw * Math.min(1f, filled / (float) cap));
                // A full page ends its gradient in a different colour than a partly filled one.
                if (f > 0) GalaxyUi.hGradient(g, x + 4, ty + th - 5, x + 4 + f, ty + th - 3, 0xFF4DE8C2, filled >= cap ? 0xFFFF5A5A : 0xFFFFB84D);
            }
            // A page holding a search hit gets a pulsing dot on the tab's corner.
            if (!sel && pageMatches(p)) {
                float k = FancyUi.pulse(t, 5f);
                RadarArt.glow(g, x + TABS_W - 4, ty + 4, 5f, RadarArt.fade(0xFFB46CFF, 0.5f + 0.4f * k), 0);
                g.m_280509_(x + TABS_W - 5, ty + 3, x + TABS_W - 3, ty + 5, 0xFFFFFFFF);
            }
            // Copied into a final local so each tab's lambda keeps its own page number.
            final int page = p;
            hits.hit(x, ty, TABS_W, th, () -> goPage(page));
            if (hover) hits.tooltip(List.of(Component.m_237110_("evsatec.qol.backpack.page", p + 1, pages).m_130938_(c -> c.m_178520_(0xFFFFB84D)),
                    Component.m_237110_("evsatec.qol.backpack.page_used", filled, cap)));
        }
        if (plus) {
            int ty = y0 + pages * (th + 3);
            boolean hover = GalaxyUi.inside(mx, my, x, ty, TABS_W, th);
            float k = hover ? 1f : FancyUi.pulse(t, 3f);
            RadarArt.glow(g, x + TABS_W / 2f, ty + th / 2f, 19.2f, RadarArt.fade(0xFFB46CFF, 0.1f + 0.18f * k), 0);
            GalaxyUi.card(g, x, ty, TABS_W, th, 0xE0180C28, RadarArt.fade(0xFFB46CFF, 0.45f + 0.5f * k));
            FancyUi.icon(g, 15, x + 7, ty + (th - 10) / 2, 10, 0xFFE9D2FF);
            // Clicking the plus tab opens the same confirmation as the other upgrade buttons.
            hits.hit(x, ty, TABS_W, th, this::openConfirm);
            if (hover) hits.tooltip(upgradeTooltip());
        }
    }

    private void side(GuiGraphics g, float t, int mx, int my) {
        // When the header sits inside the panel the side column starts 17 px lower, just below
        // that 16 px band, and is shortened by the same amount.
        int x = f_97735_ + f_97726_ + GAP, y = f_97736_ + (headInside ? HEAD_H - 7 : 0), w = SIDE_W;
        int h = f_97727_ - (headInside ? HEAD_H - 7 : 0);
        // Capacity panel.
        int h1 = 54;
        FancyUi.glass(g, x, y, w, h1, 0xFFFFB84D, t, 0.25f);
        FancyUi.section(g, 6, Component.m_237115_("evsatec.qol.backpack.capacity"), x + 6, y + 5, w - 12, 0xFFFFB84D);
        // Capacity falls back to one page of 54 without a state, and is floored at 1 so the fill
        // ratio never divides by zero.
        int used = totalFilled(), cap = st == null ? VIEW : Math.max(1, st.unlocked);
        FancyUi.big(g, GalaxyUi.bold(Component.m_237113_(Numbers.full(used) + " / " + Numbers.full(cap))), x + 6, y + 18, 1.3f, 0xFFFFFFFF);
        // Rows are whole nines of the unlocked slots; without a state the maximum shown equals the
        // current count.
        int rows = cap / 9, maxRows = st == null ? rows : st.maxSlots / 9;
        FancyUi.smallClipped(g, Component.m_237110_("evsatec.qol.backpack.rows", rows, maxRows), x + 6, y + 33, w - 12, 0.7f, 0xFF8A93AC);
        float fill = used / (float) cap;
        // Moves 15% of the remaining distance each frame; example: shown 0.5 and real 0.7 gives
        // 0.53 on the next frame.
        shownFill = shownFill < 0 ? fill : shownFill + (fill - shownFill) * 0.15f;
        // Colour thresholds use the real fill, not the eased one, so the colour changes at once
        // while the bar still eases.
        int c2 = fill >= 0.95f ? 0xFFFF5A5A : fill >= 0.75f ? 0xFFFFD54A : 0xFF7CFC72;
        FancyUi.bar(g, x + 6, y + 42, w - 12, 6, shownFill, 0xFF4DE8C2, c2, t);

        // Upgrade panel.
        int y2 = y + h1 + 4, h2 = 84;
        FancyUi.glass(g, x, y2, w, h2, 0xFFB46CFF, t, 0.6f);
        FancyUi.section(g, 0, Component.m_237115_("evsatec.qol.backpack.upgrade.title"), x + 6, y2 + 5, w - 12, 0xFFB46CFF);
        if (st == null) {
            FancyUi.small(g, Component.m_237113_("…"), x + 6, y2 + 22, 1f, 0xFF8A93AC);
        } else if (st.price < 0) {
            float k = FancyUi.pulse(t, 2f);
            RadarArt.glow(g, x + w / 2f, y2 + 34, 18f, RadarArt.fade(0xFFFFB84D, 0.25f + 0.2f * k), 0);
            FancyUi.icon(g, 7, x + w / 2 - 10, y2 + 24, 20, 0xFFFFFFFF);
            Component max = GalaxyUi.bold(Component.m_237115_("evsatec.qol.backpack.upgrade.max"));
            GalaxyUi.centered(g, max, x + w / 2, y2 + 50, 0xFFFFB84D);
            int mw = Math.round(this.f_96547_.m_92852_(Component.m_237115_("evsatec.qol.backpack.upgrade.max_desc")) * 0.7f);
            FancyUi.small(g, Component.m_237115_("evsatec.qol.backpack.upgrade.max_desc"), x + (w - mw) / 2, y2 + 62, 0.7f, 0xFF8A93AC);
        } else {
            // Same 1-based row number as the tooltip and dialog; example: unlocked 81 gives row
            // 10.
            int row = st.unlocked / 9 + 1;
            FancyUi.smallClipped(g, Component.m_237110_("evsatec.qol.backpack.upgrade.next", row), x + 6, y2 + 17, w - 12, 0.8f, 0xFFFFFFFF);
            if (nextOpensPage()) {
                FancyUi.smallClipped(g, Component.m_237110_("evsatec.qol.backpack.upgrade.new_page", st.pages + 1), x + 6, y2 + 26, w - 12, 0.7f, 0xFFB46CFF);
            }
            FancyUi.gem(g, x + 6, y2 + 35, 12, t);
            FancyUi.big(g, GalaxyUi.bold(st.priceText.m_6881_()), x + 22, y2 + 37, 1f, 0xFFE9D2FF);
            boolean enough = st.gems >= st.price;
            FancyUi.smallClipped(g, Component.m_237110_("evsatec.qol.backpack.balance", st.gemsText), x + 6, y2 + 51, w - 12, 0.7f, enough ? 0xFF9EE6B0 : 0xFFFF8A8A);
            // While a purchase is pending the button is drawn disabled and gets no click region,
            // so repeat clicks cannot send a second request.
            boolean pending = Util.m_137550_() < buyPendingUntil;
            Component label = enough ? Component.m_237115_("evsatec.qol.backpack.upgrade.button")
                    : Component.m_237110_("evsatec.qol.backpack.upgrade.missing", gemsLike(st.price - st.gems));
            boolean over = FancyUi.button(g, x + 6, y2 + h2 - 21, w - 12, 15, enough ? 1 : -1, label,
                    0xFFB46CFF, enough && !pending, true, mx, my, t);
            if (enough && !pending) hits.hit(x + 6, y2 + h2 - 21, w - 12, 15, this::openConfirm);
            if (over) hits.tooltip(upgradeTooltip());
        }

        // Tools.
        int y3 = y2 + h2 + 4, h3 = y + h - y3;
        // With the fixed panel height this leaves 76 px of tools, or 59 px when the header sits
        // inside the panel.
        if (h3 < 30) return; // not enough room left: the upgrade panel wins, the tools are skipped
        FancyUi.glass(g, x, y3, w, h3, 0xFF4DE8C2, t, 0.85f);
        FancyUi.section(g, 11, Component.m_237115_("evsatec.qol.backpack.tools"), x + 6, y3 + 5, w - 12, 0xFF4DE8C2);
        // Three buttons share the height left after the 18 px title, a 4 px bottom margin and two
        // 3 px gaps, clamped to 12..16; example: 76 px gives (76 - 28) / 3 = 16.
        int bh = Math.max(12, Math.min(16, (h3 - 18 - 4 - 2 * 3) / 3));
        int by = y3 + 17;
        by = toolButton(g, x + 6, by, w - 12, bh, 2, 2, "sort", mx, my, t) + 3;
        by = toolButton(g, x + 6, by, w - 12, bh, 3, 3, "deposit", mx, my, t) + 3;
        toolButton(g, x + 6, by, w - 12, bh, 4, 4, "take", mx, my, t);
    }

    /**
     * Returns the button's bottom edge so side() can stack the next one 3 px below.
     */
    private int toolButton(GuiGraphics g, int x, int y, int w, int h, int icon, int button, String key, int mx, int my, float t) {
        boolean over = FancyUi.button(g, x, y, w, h, icon, Component.m_237115_("evsatec.qol.backpack." + key),
                0xFF4DE8C2, true, false, mx, my, t);
        hits.hit(x, y, w, h, () -> press(button));
        if (over) hits.tooltip(List.of(
                Component.m_237115_("evsatec.qol.backpack." + key).m_130938_(c -> c.m_178520_(0xFF4DE8C2)),
                Component.m_237115_("evsatec.qol.backpack." + key + ".tip")));
        return y + h;
    }

    /**
     * Empty without a state, a single line once maxed, otherwise the next row, price, balance and
     * a hint that depends on whether the balance covers the price.
     */
    private List<Component> upgradeTooltip() {
        List<Component> out = new ArrayList<>();
        if (st == null) return out;
        if (st.price < 0) {
            out.add(Component.m_237115_("evsatec.qol.backpack.upgrade.max").m_130938_(c -> c.m_178520_(0xFFFFB84D)));
            return out;
        }
        int row = st.unlocked / 9 + 1;
        out.add(Component.m_237110_("evsatec.qol.backpack.upgrade.next", row).m_130938_(c -> c.m_178520_(0xFFB46CFF)));
        out.add(Component.m_237110_("evsatec.qol.backpack.upgrade.price_line", st.priceText));
        out.add(Component.m_237110_("evsatec.qol.backpack.balance", st.gemsText).m_130938_(c -> c.m_178520_(0x8A93AC)));
        out.add(Component.m_237115_(st.gems >= st.price ? "evsatec.qol.backpack.locked.hint" : "evsatec.qol.backpack.upgrade.get_gems")
                .m_130938_(c -> c.m_178520_(st.gems >= st.price ? 0x9EE6B0 : 0xFF8A8A)));
        return out;
    }

    // ── over-items effects: search glow + the page flip (drawn at z+300, above the slot items) ──

    private void overItems(GuiGraphics g, float t, long now) {
        // Pushed 300 units forward so the dimming and rims cover the item icons that
        // super.m_88315_ has already drawn.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        // Search glow: muted non-matches + pulsing rims on matches.
        if (!query.isEmpty()) {
            for (int i = 0; i < VIEW; i++) {
                if (locked(i)) continue;
                Slot s = this.f_97732_.f_38839_.get(i);
                ItemStack it = s.m_7993_();
                int sx = f_97735_ + s.f_40220_, sy = f_97736_ + s.f_40221_;
                // matches returns false for an empty slot under a search, so empty slots are
                // dimmed together with the non-matching items.
                if (!matches(it)) g.m_280509_(sx, sy, sx + 16, sy + 16, 0xB0060810);
                else if (!it.m_41619_()) GalaxyUi.card(g, sx - 1, sy - 1, 18, 18, 0, RadarArt.fade(0xFFB46CFF, 0.6f + 0.4f * FancyUi.pulse(t, 4f)));
            }
        }
        // Flip piece: fading cover and a sweep line over the grid for ~260ms after a page turn.
        float k = (now - pageFlashAt) / 260f;
        if (k >= 0 && k < 1f) {
            // Squared so the cover fades quickly at first and then slowly; example: halfway, at k
            // = 0.5, the alpha factor is 0.25.
            float a = (1f - k) * (1f - k);
            g.m_280509_(f_97735_ + 7, f_97736_ + 17, f_97735_ + 169, f_97736_ + 125, RadarArt.fade(0xFF0B0E18, 0.9f * a));
            // The sweep line crosses the 162 px grid from left to right as k grows, and is clipped
            // at the grid's right edge.
            int sweep = f_97735_ + 7 + Math.round(162 * k);
            g.m_280509_(sweep, f_97736_ + 17, Math.min(sweep + 2, f_97735_ + 169), f_97736_ + 125, RadarArt.fade(0xFFFFB84D, a));
        }
        g.m_280168_().m_85849_();
    }

    // ── the spend flow ──

    private void openConfirm() {
        // Nothing opens without a state or once the backpack is maxed.
        if (st == null || st.price < 0) return;
        // A short balance only plays a sound; the dialog is never shown when the price cannot be
        // paid.
        if (st.gems < st.price) { sound(SoundEvents.f_12507_, 1f); return; }
        confirming = true;
        confirmAt = Util.m_137550_();
        sound(SoundEvents.f_276532_, 1.4f);
    }

    private void confirm(GuiGraphics g, float t, long now, int mx, int my) {
        // If the state has gone away the dialog closes itself on the next frame instead of
        // drawing.
        if (st == null) { confirming = false; return; }
        g.m_280168_().m_85836_();
        // Pushed 500 units forward, above the item effects at 300, and dims the whole screen
        // behind the dialog.
        g.m_280168_().m_252880_(0, 0, 500);
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x9A04060C);
        int w = 200, h = 96, x = (f_96543_ - w) / 2, y = (f_96544_ - h) / 2;
        // The dialog scales from 0.85 to 1 about its own centre over roughly 260 ms.
        float k = RadarArt.pop((now - confirmAt) / 260f);
        float s = 0.85f + 0.15f * k;
        g.m_280168_().m_252880_(x + w / 2f, y + h / 2f, 0);
        g.m_280168_().m_85841_(s, s, 1);
        g.m_280168_().m_252880_(-(x + w / 2f), -(y + h / 2f), 0);
        FancyUi.glass(g, x, y, w, h, 0xFFB46CFF, t, 0);
        FancyUi.gem(g, x + 10, y + 12, 22, t);
        int row = st.unlocked / 9 + 1;
        g.m_280614_(this.f_96547_, GalaxyUi.bold(Component.m_237110_("evsatec.qol.backpack.confirm.title", row)), x + 40, y + 12, 0xFFFFFFFF, true);
        // The second argument is the balance that would remain after paying, in the same format as
        // the balance text.
        Component text = Component.m_237110_("evsatec.qol.backpack.confirm.text", st.priceText, gemsLike(st.gems - st.price));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 40, y + 25, 0);
        g.m_280168_().m_85841_(0.8f, 0.8f, 1);
        // The wrap width is divided by the 0.8 scale so the wrapped text still fits 150 px on
        // screen: 150 / 0.8 = 187.5, rounded to 188.
        GalaxyUi.wrapped(g, text, 0, 0, Math.round((w - 50) / 0.8f), 0xFFC9CEDC);
        g.m_280168_().m_85849_();
        if (nextOpensPage()) FancyUi.smallClipped(g, Component.m_237110_("evsatec.qol.backpack.upgrade.new_page", st.pages + 1), x + 40, y + 48, w - 50, 0.75f, 0xFFB46CFF);
        // Buttons: cancel beside the primary buy button.
        int bw = (w - 30) / 2;
        boolean no = FancyUi.button(g, x + 10, y + h - 26, bw, 16, -1, Component.m_237115_("evsatec.qol.backpack.confirm.no"), 0xFFB8C4D8, true, false, mx, my, t);
        FancyUi.button(g, x + w - 10 - bw, y + h - 26, bw, 16, 8, Component.m_237115_("evsatec.qol.backpack.confirm.yes"), 0xFFB46CFF, true, true, mx, my, t);
        // A placeholder hit over the whole dialog so clicks inside it don't count as outside clicks (which cancel).
        hits.hit(x, y, w, h, () -> {});
        hits.hit(x + 10, y + h - 26, bw, 16, () -> confirming = false);
        hits.hit(x + w - 10 - bw, y + h - 26, bw, 16, this::doBuy);
        if (no) hits.tooltip(List.of(Component.m_237115_("evsatec.qol.backpack.confirm.no")));
        g.m_280168_().m_85849_();
    }

    private void doBuy() {
        // Checked again because the Enter path in m_7933_ calls this without going through
        // openConfirm.
        if (st == null || st.price < 0) return;
        confirming = false;
        // The button stays disabled for 3 seconds, or until onState clears this on the next state.
        buyPendingUntil = Util.m_137550_() + 3000;
        // The message carries the container id and the price shown to the player, joined by a
        // colon.
        QolClient.send((byte) 8, f_97732_.f_38840_ + ":" + st.price);
        sound(SoundEvents.f_12490_.m_203334_(), 1.2f);
    }

    /** An amount of gems in the same format as the balance text: reuses its translation key when it has two arguments,
     *  otherwise falls back to the generic gems key. */
    private Component gemsLike(long amount) {
        // Negative amounts are shown as 0.
        String n = Numbers.full(Math.max(0, amount));
        // Example: if the balance is a translatable with arguments ("1,200", X), then
        // gemsLike(300) builds the same key with ("300", X).
        if (st != null && st.gemsText.m_214077_() instanceof TranslatableContents tc && tc.m_237523_().length == 2)
            return Component.m_237110_(tc.m_237508_(), n, tc.m_237523_()[1]);
        return Component.m_237110_("evsatec.homes.gems", n);
    }

    // ── helpers ──

    private boolean matches(ItemStack s) {
        // An empty query matches everything, which is why overItems only dims anything once a
        // query is set.
        if (query.isEmpty()) return true;
        if (s.m_41619_()) return false;
        // Substring match on the lower-cased display name or on the full registry id, so both a
        // word of the name and the id's namespace match.
        return s.m_41786_().getString().toLowerCase(Locale.ROOT).contains(query)
                || BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).toString().contains(query);
    }

    /** Whether a page holds a search hit, straight from the synced id lists (cached per query+state; substring on the id
     *  and the item's default display name — good enough for a glow hint). */
    private boolean pageMatches(int p) {
        if (query.isEmpty() || st == null) return false;
        // The cache is rebuilt only when the query string or the state object differs from the
        // last build.
        if (!query.equals(matchQuery) || matchState != st) {
            matchQuery = query;
            matchState = st;
            // st.items holds one space-separated string of item ids per page, so the flags follow
            // that list's length and not st.pages.
            pageMatch = new boolean[st.items.size()];
            for (int i = 0; i < st.items.size(); i++)
                for (String id : st.items.get(i).split(" "))
                    if (!id.isEmpty() && (id.contains(query) || nameOf(id).contains(query))) { pageMatch[i] = true; break; }
        }
        // A page number outside the cached list simply reports no match.
        return p >= 0 && p < pageMatch.length && pageMatch[p];
    }

    private static String nameOf(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        // An id that does not parse gives an empty name, which only matches through the raw id
        // check.
        if (rl == null) return "";
        Item it = BuiltInRegistries.f_257033_.m_7745_(rl);
        // Uses the item's default name, so renamed stacks on other pages are not found by name
        // here, unlike the live check in matches.
        return it.m_41466_().getString().toLowerCase(Locale.ROOT);
    }

    /** Sends a menu button click by id to the server. */
    private void press(int button) {
        // Without the client or its game-mode handler nothing is sent and no sound plays.
        if (this.f_96541_ == null || this.f_96541_.f_91072_ == null) return;
        this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, button);
        sound(SoundEvents.f_12490_.m_203334_(), button == BTN_SORT ? 1.3f : 1.1f);
        // Sort also throws six spark bursts, 28 px apart, across the middle of the grid.
        if (button == BTN_SORT) for (int i = 0; i < 6; i++) sparks.burst(f_97735_ + 20 + i * 28, f_97736_ + 70, 4, 0xFFFFB84D, 40f);
    }

    private void goPage(int p) {
        if (st == null) return;
        // The target is clamped to the existing pages, so scrolling or paging past either end
        // becomes a no-op once it reaches the current page.
        int next = Mth.m_14045_(p, 0, st.pages - 1);
        if (next == st.page) return;
        // Page n goes to the server as button id 10 + n.
        press(BTN_PAGE + next); // local repaint on the server's reply; the flip plays off that state edge
    }

    private void sound(SoundEvent e, float pitch) {
        if (this.f_96541_ != null) this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(e, pitch));
    }

    // ── input ──

    /** Clicks on locked slots do nothing, except on the next purchasable row, which opens the upgrade confirmation. */
    @Override
    protected void m_6597_(@Nullable Slot slot, int slotId, int button, ClickType type) {
        // Clicks on locked slots of the shown page never reach vanilla handling, so items cannot
        // be placed in or taken from them.
        if (slot != null && slotId >= 0 && slotId < VIEW && locked(slotId)) {
            // The buy row is found by row index, so any slot of that row opens the dialog.
            if (slotId / 9 == nextRow()) openConfirm();
            return;
        }
        super.m_6597_(slot, slotId, button, type);
    }

    /** The header, tabs and side column around the panel count as inside, so clicking them doesn't drop the carried item. */
    @Override
    protected boolean m_7467_(double mx, double my, int left, int top, int button) {
        // Everything from the tab column to the side column and from the header top to the panel
        // bottom counts as inside, even the gaps between them.
        if (mx >= left() && mx < right() && my >= headTop() && my < f_97736_ + f_97727_) return false;
        return super.m_7467_(mx, my, left, top, button);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (confirming) {
            // The modal owns every click; one outside it means "not now".
            if (button == 0 && !hits.click(mx, my)) confirming = false;
            return true;
        }
        // Left clicks on any registered region, tabs, buttons or plates, are consumed before
        // vanilla slot handling sees them.
        if (button == 0 && hits.click(mx, my)) return true;
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Scrolling is swallowed while the dialog is open, so pages cannot change under it.
        if (confirming) return true;
        // The wheel over the grid or the tab column flips pages.
        boolean overGrid = GalaxyUi.inside(mx, my, f_97735_ + 7, f_97736_ + 17, 162, 108);
        boolean overTabs = GalaxyUi.inside(mx, my, left(), f_97736_, TABS_W, f_97727_);
        // Scrolling up (positive delta) goes one page back and down one forward; with a single
        // page the wheel falls through to vanilla.
        if ((overGrid || overTabs) && pages() > 1 && delta != 0) { goPage(page() + (delta > 0 ? -1 : 1)); return true; }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (confirming) {
            // Keys 257 and 335 confirm the purchase through doBuy; every other key is swallowed
            // while the dialog is up.
            if (key == 256) confirming = false; // escape cancels without closing the screen
            else if (key == 257 || key == 335) doBuy();
            return true;
        }
        if (search != null && search.m_93696_()) {
            // These keys only drop focus from the field, so escape there leaves the search instead
            // of closing the screen.
            if (key == 256 || key == 257 || key == 335) { search.m_93692_(false); m_7522_(null); return true; }
            // Every other key goes to the field and returns true without calling super, so typing
            // never triggers the screen's own key handling.
            search.m_7933_(key, scan, modifiers);
            return true;
        }
        // Key 266 turns one page back and key 267 one page forward, both through goPage's clamp.
        if (key == 266) { goPage(page() - 1); return true; }
        if (key == 267) { goPage(page() + 1); return true; }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        // Typed characters go to the search field only while it has focus.
        if (search != null && search.m_93696_()) return search.m_5534_(c, modifiers);
        return super.m_5534_(c, modifiers);
    }
}
