package com.evsatec.client.chests;

import com.evsatec.chests.StorageStateS2C;
import com.evsatec.chests.StorageTier;
import com.evsatec.chests.StorageUpgradeItem;
import com.evsatec.chests.UpgradeType;
import com.evsatec.client.hub.RadarArt;
import com.evsatec.client.hub.RadarHits;
import com.evsatec.client.ui.FancyUi;
import com.evsatec.client.ui.GalaxyUi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Storage Chest screen: a header strip, page tabs on the left edge, the
 * 9x6 page grid with the player inventory below it and, when the window is
 * wide enough, a side panel with capacity, upgrades and tools. In compact
 * mode the tools fold into icons in the header instead.
 *
 * The last tab swaps the grid area to the upgrades page, which lists each
 * applied upgrade with what it does.
 */
public class StorageScreen extends AbstractContainerScreen<ChestMenu> {

    private static final int VIEW = 54;

    private static final int TABS_W = 24;     // page-tab column beside the grid
    private static final int GAP    = 5;      // gap between panel and window
    private static final int SIDE_W = 116;    // side-panel width when it fits
    private static final int HEAD_H = 24;     // header strip height above the window

    // Menu button ids sent to the server.
    private static final int BTN_SORT       = 2;
    private static final int BTN_DEPOSIT    = 3;
    private static final int BTN_TAKE_PAGE  = 4;
    private static final int BTN_UPGRADES   = 5;
    /**
     * Page ids start at 10, above the tool ids 2 to 5.
     */
    private static final int BTN_PAGE = 10;   // first page; page n is BTN_PAGE + n

    /** Per-tier accent color. */
    private static final int[] TIER_COLORS = {
            0xFFC9A26B, 0xFFE8925C, 0xFFD8DCE8, 0xFFFFD54A,
            0xFF6FE8E0, 0xFFA89AB8, 0xFFB46CFF
    };

    private final RadarHits hits = new RadarHits();
    private final long openedAt = Util.m_137550_();

    /** Latest server-authoritative page state (null until the first message lands). */
    @Nullable
    private StorageStateS2C st;

    /** Window too narrow for the side panel — move its tools into the header. */
    private boolean compact;
    /** Window too short for the header strip above — it goes inside the window top. */
    private boolean headInside;

    /** Smoothed capacity fraction so the meter eases toward new values. */
    private float shownFill = -1f;

    public StorageScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 222;                      // 6 grid rows + player inventory
        // 222 - 94 = 128, the same row where the player inventory label is drawn at y + 128.
        this.f_97731_ = f_97727_ - 94;
        StorageStateS2C s = StorageClient.state();
        // State can arrive before the screen opens. It is taken only when it belongs to this
        // menu's container.
        if (s != null && s.containerId == menu.f_38840_) {
            st = s;
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Compact when the side panel doesn't fit beside the content column.
        compact = this.f_96543_ < 29 + this.f_97726_ + GAP + SIDE_W + 8;
        // Tall windows leave room for the header strip above the grid; short
        // ones put the header inside the window top.
        int total = 29 + this.f_97726_ + (compact ? 0 : GAP + SIDE_W);
        // The tabs, content and side panel are centered as one block. Example: width 400, not
        // compact: total 326, (400 - 326) / 2 + 29 = 66.
        this.f_97735_ = (this.f_96543_ - total) / 2 + TABS_W + GAP;
        // The header sits outside only when 222 + 24 + 6 = 252 rows fit.
        headInside = this.f_96544_ < f_97727_ + HEAD_H + 6;
        int top = headInside ? (this.f_96544_ - f_97727_) / 2
                : (this.f_96544_ - f_97727_ - HEAD_H) / 2 + HEAD_H;
        // A floor of 26 keeps the 24-pixel header on screen with 2 pixels to spare. Example:
        // height 300 gives (300 - 222 - 24) / 2 + 24 = 51.
        this.f_97736_ = Math.max(headInside ? 2 : 26, top);
    }

    // --- Window layout helpers ------------------------------------------------
    private int left()  { return f_97735_ - GAP - TABS_W; }
    private int right() { return compact ? f_97735_ + f_97726_ : f_97735_ + f_97726_ + GAP + SIDE_W; }
    private int headTop() { return headInside ? f_97736_ : f_97736_ - HEAD_H; }
    private int headH()   { return headInside ? 16 : HEAD_H - 4; }

    void onState(StorageStateS2C msg) {
        // Messages for another container are dropped so a previous chest's state never shows here.
        if (msg.containerId != this.f_97732_.f_38840_) return;
        this.st = msg;
        // shownFill eases toward new values on next render.
    }

    // --- State accessors ------------------------------------------------------
    private int accent()  { int i = st == null ? 0 : st.tier; return i >= 0 && i < TIER_COLORS.length ? TIER_COLORS[i] : 0xFFFFB84D; }
    private int page()    { return st == null ? 0 : st.page; }
    private int pages()   { return st == null ? 1 : st.pages; }
    private boolean upgradesPage() { return st != null && st.upgradesPage; }
    /** Whether a grid slot is past the current page's unlocked window. */
    private boolean locked(int idx) {
        if (st == null) return false;
        // On the upgrades page the unlocked count comes from the granted upgrade slots instead of
        // storage capacity.
        if (st.upgradesPage) return idx >= st.upgradeSlots;   // beyond the granted upgrade slots
        // Cells past the slots unlocked on this page are locked. Example: unlocked 80 on page 1
        // gives 80 - 54 = 26, so cells 26 to 53 are locked.
        return idx >= Mth.m_14045_(st.unlocked - st.page * VIEW, 0, VIEW);
    }

    /** Filled storage slots across the WHOLE virtual inventory (capacity meter).
     * The open page's live contents override its stale summary entry. */
    private int totalFilled() {
        int here = 0;
        // On the upgrades page the grid holds upgrades, not storage, so no live count is taken and
        // the summary stands as sent.
        if (!upgradesPage()) {
            for (int i = 0; i < VIEW; i++) {
                if (locked(i)) continue;
                if (this.f_97732_.f_38839_.get(i).m_6657_()) here++;
            }
        }
        if (st == null) return here;
        int n = 0;
        for (int f : st.filled) n += f;
        // The open page's summary entry can lag behind its live slots, so it is swapped for the
        // live count. Example: filled {54, 10}, page 1 open with 12 live items: 64 - 10 + 12 = 66.
        if (!st.upgradesPage && st.page < st.filled.length) n += here - st.filled[st.page];
        return Math.max(0, n);
    }

    /** Upgrade label component. {@code ordinal} is {@code UpgradeType} ordinal. */
    private static Component upgradeName(int ordinal) {
        UpgradeType type = UpgradeType.byOrdinal(ordinal);
        // A null type, as from the -1 of an empty slot, shows the empty-slot label.
        return type == null ? Component.m_237115_("evsatec.chests.ui.empty_slot")
                : Component.m_237115_("item.evsatec." + type.itemId());
    }

    // --- Rendering ------------------------------------------------------------
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = Util.m_137550_();
        float t = FancyUi.time();
        // This runs before any drawing that registers hit areas this frame.
        this.hits.begin();

        FancyUi.backdrop(g, this.f_96543_, this.f_96544_, t, accent());

        // Opening ease: scale up from ~95% about the window center.
        float open = RadarArt.ease((now - this.openedAt) / 240f);
        // Only the container pass is scaled. Tooltips and the hit pass after the pop draw
        // unscaled.
        g.m_280168_().m_85836_();
        if (open < 1f) {
            float s = 0.95f + 0.05f * open;
            float cx = this.f_96543_ / 2f, cy = this.f_96544_ / 2f;
            // Translating to the center, scaling and translating back scales about the screen
            // center instead of the origin.
            g.m_280168_().m_252880_(cx, cy, 0);
            g.m_280168_().m_85841_(s, s, 1f);
            g.m_280168_().m_252880_(-cx, -cy, 0);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280168_().m_85849_();

        // Item tooltips, then the hit-area pass (custom tooltips and clicks).
        this.m_280072_(g, mouseX, mouseY);
        // The hit pass runs last so its custom tooltips draw over item tooltips.
        this.hits.end(g, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // Labels are drawn as part of the background pass.
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        float t = FancyUi.time();
        int x = this.f_97735_, y = this.f_97736_;

        // Grid frame.
        FancyUi.glass(g, x, y, this.f_97726_, this.f_97727_, accent(), t, 0f);

        header(g, t, mouseX, mouseY);
        // When the header sits inside the window it takes the top strip where the page line would
        // go.
        if (!headInside) pageLine(g, x, y);
        grid(g, t, mouseX, mouseY);

        // Player inventory label and slots.
        FancyUi.section(g, -1, this.f_169604_, x + 8, y + 128, this.f_97726_ - 16, 0xFF8FA0B8);
        for (int i = VIEW; i < this.f_97732_.f_38839_.size(); i++) {
            Slot s = this.f_97732_.f_38839_.get(i);
            FancyUi.slot(g, x + s.f_40220_ - 1, y + s.f_40221_ - 1, s.m_7993_(), false, t);
        }

        tabs(g, t, mouseX, mouseY);
        if (!compact) side(g, t, mouseX, mouseY);
    }

    // --- Header ---------------------------------------------------------------
    private void header(GuiGraphics g, float t, int mx, int my) {
        int x0 = left(), x1 = right(), y = headTop(), h = headH();
        int accent = accent();
        FancyUi.glass(g, x0, y, x1 - x0, h, accent, t, 0.55f);

        FancyUi.icon(g, 6, x0 + 4, y + (h - 14) / 2, 14, 0xFFFFFFFF);
        Component title = GalaxyUi.bold(this.f_96539_);
        int tx = x0 + 22;
        // This reserves room for the three header icons at x1 - 18, x1 - 34 and x1 - 50.
        int toolsW = compact ? 52 : 0;
        // The two-line title needs the outside header height and known state. The tier is shown
        // 1-based.
        if (!headInside && st != null) {
            GalaxyUi.clipped(g, title, tx, y + 3, Math.max(20, x1 - tx - toolsW - 6), accent);
            // Subtitle line: tier, tier count and upgrade slots.
            Component sub =
                    Component.m_237110_("evsatec.chests.ui.subtitle",
                            st.tier + 1, StorageTier.values().length, st.upgradeSlots);
            FancyUi.smallClipped(g, sub,
                    tx, y + 12, Math.max(10, x1 - tx - toolsW - 6), 0.7f, 0xFF8A93AC);
        } else {
            GalaxyUi.clipped(g, title, tx, y + (h - 8) / 2,
                    Math.max(20, x1 - tx - toolsW - 6), accent);
        }
        // Compact mode: tool icons live here instead of the side panel.
        if (compact) {
            int by = y + (h - 14) / 2, bx = x1 - 18;
            // Icons are laid out right to left. Each call returns its x, and the next icon sits 16
            // pixels left of it (14 wide plus a 2-pixel gap).
            bx = toolIcon(g, bx, by, 4, BTN_TAKE_PAGE, "take", mx, my, t) - 16;
            bx = toolIcon(g, bx, by, 3, BTN_DEPOSIT, "deposit", mx, my, t) - 16;
            toolIcon(g, bx, by, 2, BTN_SORT, "sort", mx, my, t);
        }
    }

    /** One compact-mode tool icon: glyph + tooltip + click. */
    private int toolIcon(GuiGraphics g, int x, int y, int icon, int button, String key,
                         int mx, int my, float t) {
        FancyUi.button(g, x, y, 14, 14, icon, null, accent(), true, false, mx, my, t);
        this.hits.hit(x, y, 14, 14, () -> press(button));
        if (GalaxyUi.inside(mx, my, x, y, 14, 14)) this.hits.tooltip(toolTip(key));
        return x;
    }

    /** Shared title + description tooltip for a tool button. */
    private List<Component> toolTip(String key) {
        int accent = accent();
        List<Component> out = new ArrayList<>();
        out.add(Component.m_237115_("evsatec.chests.ui." + key)
                .m_130938_(s -> s.m_178520_(accent & 0xFFFFFF)));
        out.add(Component.m_237115_("evsatec.chests.ui." + key + ".desc")
                .m_130938_(s -> s.m_178520_(0xB0B8C8)));
        return out;
    }

    private void pageLine(GuiGraphics g, int x, int y) {
        Component left = upgradesPage()
                ? Component.m_237115_("evsatec.chests.ui.upgrades")
                : Component.m_237110_("evsatec.chests.ui.page", page() + 1, pages());
        FancyUi.small(g, left, x + 8, y + 6, 0.8f, accent());
        if (st == null) return;
        Component right = st.upgradesPage
                ? Component.m_237110_("evsatec.chests.ui.upgrade_slots",
                        usedUpgrades(), st.upgradeSlots)
                : Component.m_237110_("evsatec.chests.ui.slots", totalFilled(), st.unlocked);
        // The width is scaled by 0.75 to match the draw scale, so the text ends 8 pixels from the
        // window edge.
        int rw = Math.round(this.f_96547_.m_92852_(right) * 0.75f);
        FancyUi.small(g, right, x + this.f_97726_ - 8 - rw, y + 6, 0.75f, 0xFF8A93AC);
    }

    private int usedUpgrades() {
        if (st == null) return 0;
        int n = 0;
        // Negative entries mark empty upgrade slots.
        for (int u : st.upgrades) if (u >= 0) n++;
        return n;
    }

    // --- The page grid (storage page or upgrades page) -------------------------
    private void grid(GuiGraphics g, float t, int mx, int my) {
        int x = this.f_97735_, y = this.f_97736_;
        boolean up = upgradesPage();
        // The first VIEW menu slots are page cells; the rest are the player inventory drawn in the
        // background pass.
        for (int i = 0; i < VIEW; i++) {
            Slot s = this.f_97732_.f_38839_.get(i);
            int sx = x + s.f_40220_ - 1, sy = y + s.f_40221_ - 1;
            if (!locked(i)) {
                FancyUi.slot(g, sx, sy, s.m_7993_(), false, t);
                if (up) {
                    // Upgrade sockets: a pulsing frame, with a rune in empty ones.
                    GalaxyUi.card(g, sx, sy, 18, 18, 0,
                            RadarArt.fade(accent(), 0.55f + 0.30f * FancyUi.pulse(t, 2f + i)));
                    if (!s.m_6657_()) {
                        FancyUi.icon(g, 15, sx + 4, sy + 4, 10, RadarArt.fade(accent(), 0.55f));
                    }
                }
            } else if (!up) {
                // Locked cell: a dim card with an icon.
                GalaxyUi.card(g, sx, sy, 18, 18, 0xC0080A10, 0x18FFFFFF);
                FancyUi.icon(g, 1, sx + 4, sy + 4, 10, 0x38FFFFFF);
            }
        }

        if (up) {
            upgradeNotes(g, x, y);
            return;
        }

        // Locked-slot card for the cell under the cursor.
        if (st != null && GalaxyUi.inside(mx, my, x + 7, y + 17, 9 * 18, VIEW / 9 * 18)) {
            // The grid starts at (x + 7, y + 17) with 18-pixel cells. Example: 40 right and 20
            // down gives col 2, row 1, idx 11.
            int col = (mx - (x + 7)) / 18, row = (my - (y + 17)) / 18;
            int idx = row * 9 + col;
            if (idx >= 0 && idx < VIEW && locked(idx)) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.m_237115_("evsatec.chests.ui.locked")
                        .m_130938_(s -> s.m_178520_(0xB0A8C0)));
                tip.add(Component.m_237115_("evsatec.chests.ui.locked.desc")
                        .m_130938_(s -> s.m_178520_(0x8A93AC)));
                this.hits.tooltip(tip);
            }
        }
    }

    /** Upgrades-page panel under the add-slot row: applied upgrades with what
     * each one DOES — not just its name. */
    private void upgradeNotes(GuiGraphics g, int x, int y) {
        if (st == null) return;
        // Notes start one cell row below the grid top. Each takes 18 pixels and stops before y +
        // 104, so at most four fit above the hint lines at y + 108 and y + 116.
        int ty = y + 17 + 18 + 6;
        int w = this.f_97726_ - 16;
        boolean any = false;
        for (int i = 0; i < st.upgrades.length && ty < y + 104; i++) {
            UpgradeType type = UpgradeType.byOrdinal(st.upgrades[i]);
            // Entries that byOrdinal maps to null (empty sockets) are skipped.
            if (type == null) continue;
            any = true;
            FancyUi.smallClipped(g, GalaxyUi.bold(upgradeName(st.upgrades[i])),
                    x + 8, ty, w, 0.8f, accent());
            Component desc = type.capacity()
                    ? Component.m_237110_("evsatec.chests.upgrade.capacity.tooltip",
                            type.extraSlots())
                    : Component.m_237115_("evsatec.chests.upgrade." + type.id() + ".tooltip");
            FancyUi.smallClipped(g, desc, x + 8, ty + 8, w, 0.7f, 0xFFB0B8C8);
            ty += 18;
        }
        if (!any) {
            FancyUi.smallClipped(g, Component.m_237115_("evsatec.chests.ui.no_upgrades"),
                    x + 8, ty, w, 0.8f, 0xFFB0B8C8);
            ty += 10;
        }
        FancyUi.smallClipped(g, Component.m_237115_("evsatec.chests.ui.upgrades.hint"),
                x + 8, y + 108, w, 0.7f, 0xFF8A93AC);
        FancyUi.smallClipped(g, Component.m_237115_("evsatec.chests.ui.upgrades.hint2"),
                x + 8, y + 116, w, 0.7f, 0xFF8A93AC);
    }

    // --- Page tabs (left edge) -------------------------------------------------
    private void tabs(GuiGraphics g, float t, int mx, int my) {
        int pages = pages();
        // The upgrades tab takes a slot in the height split.
        int n = pages + 1;   // + the upgrades tab
        int x = left();
        int y0 = this.f_97736_ + 17;
        int avail = this.f_97727_ - 17 - 4;
        // Tab height is clamped to 14..26 pixels with 3-pixel gaps. Example: 3 pages, n = 4: (201
        // - 9) / 4 = 48, so 26; 10 pages, n = 11: (201 - 30) / 11 = 15.
        int th = Math.max(14, Math.min(26, (avail - (n - 1) * 3) / Math.max(1, n)));

        int accent = accent();
        boolean up = upgradesPage();
        for (int p = 0; p < pages; p++) {
            int ty = y0 + p * (th + 3);
            boolean sel = !up && p == page();
            boolean hover = GalaxyUi.inside(mx, my, x, ty, TABS_W, th);
            int border = sel ? accent : (hover ? 0xC0FFFFFF : 0x40FFFFFF);
            if (sel) RadarArt.glow(g, x + TABS_W / 2f, ty + th / 2f, 21.599998f, RadarArt.fade(accent, 0.18f), 0);
            GalaxyUi.card(g, x, ty, TABS_W, th, sel ? 0xF01E1808 : (hover ? 0xE01A1E2A : 0xE40B0E18), border);
            if (sel) g.m_280509_(x + TABS_W, ty + 3, x + TABS_W + 5, ty + th - 3, RadarArt.fade(accent, 0.5f));
            Component num = GalaxyUi.bold(String.valueOf(p + 1));
            g.m_280614_(this.f_96547_, num, x + (TABS_W - this.f_96547_.m_92852_(num)) / 2,
                    ty + Math.max(2, (th - 12) / 2), sel ? accent : 0xFFD8DCE8, true);
            // Mini fill bar: filled slots against the slots unlocked on this page.
            int filled = st != null && p < st.filled.length ? st.filled[p] : 0;
            // This matches locked(): with unlocked 80, page 0 gets 54, page 1 gets 26 and page 2
            // gets 0, so page 2 draws no bar.
            int cap = st == null ? VIEW : Mth.m_14045_(st.unlocked - p * VIEW, 0, VIEW);
            // The bar needs a tab at least 18 pixels tall to fit under the number.
            if (cap > 0 && th >= 18) {
                // 16 pixels equals TABS_W - 8. Example: 13 of 26 filled gives 8 pixels.
                int f = Math.round(16 * Mth.m_14036_((float) filled / cap, 0f, 1f));
                g.m_280509_(x + 4, ty + th - 5, x + TABS_W - 4, ty + th - 3, 0x30FFFFFF);
                if (f > 0) GalaxyUi.hGradient(g, x + 4, ty + th - 5, x + 4 + f, ty + th - 3,
                        0xFF4DE8C2, filled >= cap ? 0xFFFF5A5A : accent);
            }
            // This copy gives the lambda an effectively final page index.
            int page = p;
            this.hits.hit(x, ty, TABS_W, th, () -> goPage(page));
            if (hover) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.m_237110_("evsatec.chests.ui.page", p + 1, pages)
                        .m_130938_(s -> s.m_178520_(accent & 0xFFFFFF)));
                tip.add(Component.m_237110_("evsatec.chests.ui.page.fill", filled, cap)
                        .m_130938_(s -> s.m_178520_(0xB0B8C8)));
                this.hits.tooltip(tip);
            }
        }
        // The upgrades tab: pulses gently while closed and not hovered, and is
        // fully lit when the page is open.
        int ty = y0 + pages * (th + 3);
        boolean hover = GalaxyUi.inside(mx, my, x, ty, TABS_W, th);
        // k is 1 while open or hovered; otherwise it pulses.
        float k = up || hover ? 1f : FancyUi.pulse(t, 3f);
        RadarArt.glow(g, x + TABS_W / 2f, ty + th / 2f, 19.2f, RadarArt.fade(0xFFB46CFF, 0.10f + 0.14f * k), 0);
        GalaxyUi.card(g, x, ty, TABS_W, th, up ? 0xF0221238 : 0xE0180C28,
                RadarArt.fade(0xFFB46CFF, up ? 1f : 0.45f + 0.4f * k));
        if (up) g.m_280509_(x + TABS_W, ty + 3, x + TABS_W + 5, ty + th - 3, RadarArt.fade(0xFFB46CFF, 0.5f));
        FancyUi.icon(g, 11, x + (TABS_W - 10) / 2, ty + (th - 10) / 2, 10, 0xFFE9D2FF);
        this.hits.hit(x, ty, TABS_W, th, () -> press(BTN_UPGRADES));
        if (hover) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.m_237115_("evsatec.chests.ui.upgrades").m_130938_(s -> s.m_178520_(0xB46CFF)));
            tip.add(Component.m_237115_("evsatec.chests.ui.upgrades.desc").m_130938_(s -> s.m_178520_(0xB0B8C8)));
            this.hits.tooltip(tip);
        }
    }

    // --- Side panel (wide windows only) ----------------------------------------
    private void side(GuiGraphics g, float t, int mx, int my) {
        int x = this.f_97735_ + this.f_97726_ + GAP;
        int y = this.f_97736_;
        int w = SIDE_W;
        int accent = accent();

        // (#) Capacity meter.
        int h1 = 56;
        FancyUi.glass(g, x, y, w, h1, accent, t, 0.25f);
        FancyUi.section(g, 6, Component.m_237115_("evsatec.chests.ui.capacity"), x + 6, y + 5, w - 12, accent);
        int used = totalFilled();
        int cap = st == null ? VIEW : st.unlocked;
        // Big readout: used / total, then base slots vs. extra slots.
        FancyUi.big(g, GalaxyUi.bold(Component.m_237113_(used + " / " + cap)),
                x + 6, y + 18, 1.3f, 0xFFFFFFFF);
        int base = st == null ? cap : st.baseSlots;
        FancyUi.smallClipped(g,
                Component.m_237110_("evsatec.chests.ui.capacity.detail", base, Math.max(0, cap - base)),
                x + 6, y + 33, w - 12, 0.7f, 0xFF8A93AC);
        float fill = cap <= 0 ? 0f : Mth.m_14036_((float) used / cap, 0f, 1f);
        // The -1 start makes the first frame show the true fill. After that, each frame eases
        // toward it with factor 0.2.
        shownFill = shownFill < 0 ? fill : Mth.m_14179_(0.2f, shownFill, fill);
        // The end color turns yellow from 75% full and red from 95%.
        int c2 = fill >= 0.95f ? 0xFFFF5A5A : fill >= 0.75f ? 0xFFFFD54A : 0xFF7CFC72;
        FancyUi.bar(g, x + 6, y + 42, w - 12, 6, shownFill, 0xFF4DE8C2, c2, t);

        // (✧) Upgrades: one row per upgrade slot, empty slots dimmed.
        int slots = st == null ? 0 : st.upgradeSlots;
        int y2 = y + h1 + 5;
        // Height is 20 for the title, 10 per upgrade row (at least one, for the no-slots line) and
        // 22 for the button. Example: 3 slots give 72.
        int h2 = 20 + Math.max(1, slots) * 10 + 22;
        FancyUi.glass(g, x, y2, w, h2, 0xFFB46CFF, t, 0.6f);
        FancyUi.section(g, 11, Component.m_237115_("evsatec.chests.ui.upgrades"),
                x + 6, y2 + 5, w - 12, 0xFFB46CFF);
        if (slots <= 0) {
            FancyUi.smallClipped(g, Component.m_237115_("evsatec.chests.ui.no_upgrade_slots"),
                    x + 6, y2 + 18, w - 12, 0.7f, 0xFF8A93AC);
        }
        for (int i = 0; i < slots; i++) {
            // Slots beyond the sent array show as empty (-1).
            int u = st != null && i < st.upgrades.length ? st.upgrades[i] : -1;
            int ly = y2 + 18 + i * 10;
            g.m_280509_(x + 6, ly + 1, x + 9, ly + 4, u >= 0 ? 0xFFB46CFF : 0x40FFFFFF);
            FancyUi.smallClipped(g, upgradeName(u),
                    x + 13, ly, w - 20, 0.7f, u >= 0 ? 0xFFE9D2FF : 0xFF6A7088);
        }
        // Button toggling the upgrades page.
        boolean up = upgradesPage();
        Component label = Component.m_237115_(up ? "evsatec.chests.ui.back" : "evsatec.chests.ui.manage");
        FancyUi.button(g, x + 6, y2 + h2 - 19, w - 12, 14, up ? 13 : 15, label,
                0xFFB46CFF, true, !up, mx, my, t);
        this.hits.hit(x + 6, y2 + h2 - 19, w - 12, 14, () -> press(BTN_UPGRADES));

        // (Tools) Server controls, only if there's room left below.
        int y3 = y2 + h2 + 5;
        // The tools box fills down to the window bottom and is skipped below 40 pixels.
        int h3 = this.f_97736_ + this.f_97727_ - y3;
        if (h3 < 40) return;
        FancyUi.glass(g, x, y3, w, h3, 0xFF4DE8C2, t, 0.85f);
        FancyUi.section(g, 11, Component.m_237115_("evsatec.chests.ui.tools"), x + 6, y3 + 5, w - 12, 0xFF4DE8C2);
        // Three buttons with 3-pixel gaps share the box. Example: h3 = 80 gives (80 - 28) / 3 =
        // 17, capped at 16.
        int bh = Math.max(12, Math.min(16, (h3 - 22 - 6) / 3));
        int by = y3 + 18;
        by = toolButton(g, x + 6, by, w - 12, bh, 2, BTN_SORT, "sort", mx, my, t) + 3;
        by = toolButton(g, x + 6, by, w - 12, bh, 3, BTN_DEPOSIT, "deposit", mx, my, t) + 3;
        toolButton(g, x + 6, by, w - 12, bh, 4, BTN_TAKE_PAGE, "take", mx, my, t);
    }

    /** Draw one side-panel tool button, wire its click + tooltip, return its bottom edge. */
    private int toolButton(GuiGraphics g, int x, int y, int w, int h, int icon, int button, String key,
                           int mx, int my, float t) {
        boolean over = FancyUi.button(g, x, y, w, h, icon, Component.m_237115_("evsatec.chests.ui." + key),
                0xFF4DE8C2, true, false, mx, my, t);
        this.hits.hit(x, y, w, h, () -> press(button));
        if (over) this.hits.tooltip(toolTip(key));
        return y + h;
    }

    private void press(int button) {
        // Nothing is sent or played until f_96541_ and its f_91072_ exist.
        if (this.f_96541_ == null || this.f_96541_.f_91072_ == null) return;
        // Only the button id and container id go out; the result comes back as new state.
        this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, button);
        this.f_96541_.m_91106_().m_120367_(
                SimpleSoundInstance.m_119752_(
                        SoundEvents.f_12490_.m_203334_(), button == BTN_SORT ? 1.3f : 1.1f));
    }

    private void goPage(int p) {
        // Without state the page count is unknown, so page requests are ignored.
        if (st == null) return;
        int next = Mth.m_14045_(p, 0, st.pages - 1);
        // The current page is still requested while the upgrades page is open, so its tab is not
        // ignored there.
        if (next == st.page && !st.upgradesPage) return;
        press(BTN_PAGE + next);
    }

    // --- Interaction ------------------------------------------------------------
    @Override
    protected void m_6597_(@Nullable Slot slot, int slotId, int button, ClickType type) {
        // No interaction with locked storage slots.
        if (slot != null && slotId >= 0 && slotId < VIEW && locked(slotId)) return;
        // On the upgrades page, block any click that would move an item that
        // isn't an upgrade (the carried stack, a quick-moved stack or the
        // hotbar stack of a swap).
        if (upgradesPage() && slot != null && slotId >= 0) {
            // Entering a grid slot moves the carried stack. From the player inventory only a quick
            // move pushes that slot's stack into the grid; other clicks there move nothing into
            // it.
            ItemStack moving = slotId < VIEW ? this.f_97732_.m_142621_()
                    : (type == ClickType.QUICK_MOVE
                            ? slot.m_7993_() : ItemStack.f_41583_);
            // A swap into a grid slot brings in the hotbar stack picked by button 0 to 8.
            if (type == ClickType.SWAP && slotId < VIEW
                    && this.f_96541_ != null && this.f_96541_.f_91074_ != null
                    && button >= 0 && button < 9) {
                moving = this.f_96541_.f_91074_.m_150109_().m_8020_(button);
            }
            // An empty moving stack is let through, so upgrades can still be taken out.
            if (!moving.m_41619_() && !(moving.m_41720_() instanceof StorageUpgradeItem)) return;
        }
        super.m_6597_(slot, slotId, button, type);
    }

    @Override
    protected boolean m_7467_(double mx, double my, int left, int top, int button) {
        // Clicks on the header, tabs or side panel are not outside the window.
        if (mx >= left() && mx < right() && my >= headTop() && my < this.f_97736_ + this.f_97727_) return false;
        return super.m_7467_(mx, my, left, top, button);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Hit areas get left clicks before slot handling.
        if (button == 0 && this.hits.click(mx, my)) return true;
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        boolean overGrid = GalaxyUi.inside(mx, my, this.f_97735_ + 7, this.f_97736_ + 17, 9 * 18, VIEW / 9 * 18);
        boolean overTabs = GalaxyUi.inside(mx, my, left(), this.f_97736_, TABS_W, this.f_97727_);
        // Scrolling up (positive delta) goes to the previous page.
        if ((overGrid || overTabs) && pages() > 1 && delta != 0 && !upgradesPage()) {
            goPage(page() + (delta > 0 ? -1 : 1));
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    /** PageUp/PageDown flip pages. */
    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == 266) { goPage(page() - 1); return true; }  // PAGE_UP
        if (key == 267) { goPage(page() + 1); return true; }  // PAGE_DOWN
        return super.m_7933_(key, scan, modifiers);
    }
}
