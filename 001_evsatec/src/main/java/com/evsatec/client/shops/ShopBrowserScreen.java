/*
 * Shop directory screen built from server-sent entries. setEntries wraps each entry once in a Row,
 * and refilter derives the shown list from rows using the current filter, search text and sort,
 * then clamps the page. Rendering draws only the current page of shown and records clickable
 * regions through ShopWidgets; m_6375_ resolves clicks against them. Every 20 ticks distances are
 * recomputed, and the list is re-sorted when sorting by distance. Clicking a row copies its
 * coordinates and raises a timed notice.
 */
package com.evsatec.client.shops;

import com.evsatec.client.translate.PlayerText;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.shops.ShopBrowserS2C;
import com.evsatec.shops.ShopMode;
import com.evsatec.shops.ShopView;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Shop directory: search, sort, filter, paginate, and copy coordinates. */
public class ShopBrowserScreen extends Screen implements ShopClient.NoticeTarget {
    /**
     * Row pitch in pixels; each card is drawn ROW - 2 high, leaving a 2 px gap between rows.
     */
    private static final int ROW = 24;
    /**
     * A notice replaces the hint strip for 3.5 seconds after showNotice, then the hint returns.
     */
    private static final long NOTICE_MS = 3_500L;

    /**
     * SORT_DISTANCE is both the starting sort and the switch's default branch in refilter.
     */
    private static final int SORT_PRICE = 0;
    private static final int SORT_STOCK = 1;
    private static final int SORT_DISTANCE = 2;
    private static final int FILTER_ALL = 0;
    private static final int FILTER_SELL = 1;
    private static final int FILTER_BUY = 2;

    /** Precomputed once per entry so searching never re-formats item names. */
    private static final class Row {
        final ShopBrowserS2C.Entry entry;
        final ShopView view;
        final Component name;
        @Nullable final String custom;
        /** Lowercased haystack: item name, owner, item id, dimension. */
        final String search;
        /**
         * Price per single item; amount is floored at 1, so price 100 for 16 items gives 6.25 and
         * a zero amount cannot divide by zero.
         */
        final double perUnit;
        /** How much this shop will take for buy orders / has in stock. */
        final int stockUnits;
        final Component dim;
        final String coords;
        /**
         * Negative means unknown: no player, or the shop is in another dimension.
         */
        double distance = -1;

        Row(ShopBrowserS2C.Entry e) {
            this.entry = e;
            this.view = e.view();
            this.name = view.item.m_41786_();
            this.custom = ShopUiText.customName(view.item);
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(view.item.m_41720_());
            this.dim = ShopUiText.dimension(e.dimension());
            // A missing registry id adds an empty token, so the haystack still holds name, owner
            // and dimension.
            this.search = (name.getString() + " " + view.owner + " " + (id == null ? "" : id) + " "
                    + dim.getString()).toLowerCase(Locale.ROOT);
            this.perUnit = (double) view.price / Math.max(1, view.amount);
            // Buy-mode shops rank by capacity, all others by stock clamped at zero.
            this.stockUnits = ShopMode.buys(view.mode) ? view.capacity : Math.max(0, view.stock);
            this.coords = view.pos.m_123341_() + " " + view.pos.m_123342_() + " " + view.pos.m_123343_();
        }
    }

    /**
     * Every received entry; shown is the filtered, sorted subset that page indexes into.
     */
    private final List<Row> rows = new ArrayList<>();
    private final List<Row> shown = new ArrayList<>();
    /** Total shop count, shown in the title. */
    private int total;
    private final ShopWidgets ui = new ShopWidgets();

    private @Nullable EditBox search;
    /**
     * Used as the query while no search box exists, so the first refilter, run from the
     * constructor, filters with an empty query.
     */
    private String lastQuery = "";
    private int sort = SORT_DISTANCE;
    private boolean descending;
    private int filter = FILTER_ALL;
    private int page;
    private int ticks;

    private @Nullable Component notice;
    private boolean noticeGood;
    private long noticeAt;

    /**
     * Panel rectangle set in m_7856_; while zero, listH falls back to ROW and perPage to 1.
     */
    private int px, py, pw, ph;

    public ShopBrowserScreen(List<ShopBrowserS2C.Entry> entries, int total) {
        super(Component.m_237115_("evsatec.shops.ui.browser_title"));
        setEntries(entries, total);
    }

    /** Replaces the listed entries. */
    void setEntries(List<ShopBrowserS2C.Entry> entries, int total) {
        rows.clear();
        for (ShopBrowserS2C.Entry e : entries) rows.add(new Row(e));
        this.total = total;
        // Distances must be filled before refilter, because the default sort reads them.
        updateDistances();
        refilter();
    }

    @Override
    public void showNotice(Component text, boolean good) {
        this.notice = text;
        this.noticeGood = good;
        this.noticeAt = System.currentTimeMillis();
    }

    /** Distances use the player's current position; shops in another dimension get -1. */
    private void updateDistances() {
        Minecraft mc = Minecraft.m_91087_();
        String dim = mc.f_91073_ == null ? "" : mc.f_91073_.m_46472_().m_135782_().toString();
        double x = mc.f_91074_ == null ? 0 : mc.f_91074_.m_20185_();
        double y = mc.f_91074_ == null ? 0 : mc.f_91074_.m_20186_();
        double z = mc.f_91074_ == null ? 0 : mc.f_91074_.m_20189_();
        for (Row r : rows) {
            // Dimensions are compared as id strings; with no player every row is marked unknown.
            if (mc.f_91074_ == null || !r.entry.dimension().equals(dim)) {
                r.distance = -1;
                continue;
            }
            // Measured to the block centre: a shop at (10, 64, -3) and a player at (10.5, 65.5,
            // -2.5) give distance 1.
            double dx = r.view.pos.m_123341_() + 0.5 - x;
            double dy = r.view.pos.m_123342_() + 0.5 - y;
            double dz = r.view.pos.m_123343_() + 0.5 - z;
            r.distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    private void refilter() {
        // The box text is trimmed and lowercased to match the lowercased haystack.
        String q = search == null ? lastQuery : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        lastQuery = q;
        shown.clear();
        for (Row r : rows) {
            boolean buys = ShopMode.buys(r.view.mode);
            if (filter == FILTER_SELL && buys) continue;
            if (filter == FILTER_BUY && !buys) continue;
            // Both the base text and the player-translated custom name can match.
            if (!q.isEmpty() && !r.search.contains(q)
                    && (r.custom == null || !PlayerText.of(r.custom).toLowerCase(Locale.ROOT).contains(q))) continue;
            shown.add(r);
        }
        // Ascending, a missing distance sorts after known ones: a shop in another
        // dimension holds no meaningful position.
        Comparator<Row> cmp = switch (sort) {
            case SORT_PRICE -> Comparator.comparingDouble((Row r) -> r.perUnit);
            // Stock sorts largest first when ascending, so flipping the direction lists the
            // smallest first.
            case SORT_STOCK -> Comparator.comparingInt((Row r) -> r.stockUnits).reversed();
            default -> Comparator.comparingInt((Row r) -> r.distance < 0 ? 1 : 0)
                    .thenComparingDouble(r -> r.distance < 0 ? 0 : r.distance)
                    .thenComparing(r -> r.entry.dimension());
        };
        // Reversing the whole chain also moves other-dimension shops to the front when distance
        // sorting is descending; the id tie-break is appended afterwards, so it stays ascending.
        if (descending) cmp = cmp.reversed();
        // Tie-break on id so equal rows keep a stable order across pages.
        shown.sort(cmp.thenComparingInt(r -> r.view.id));
        // Filtering can shrink the list: page 4 with three pages left is clamped to page 2, and an
        // empty list to page 0.
        page = Mth.m_14045_(page, 0, Math.max(0, pages() - 1));
    }

    // ----- Pagination --------------------------------------------------------

    /** Only whole rows fit on a page. */
    private int perPage() { return Math.max(1, listH() / ROW); }

    /**
     * Ceiling division with at least one page: 25 rows at 8 per page give 4 pages.
     */
    private int pages() { return Math.max(1, (shown.size() + perPage() - 1) / perPage()); }

    /**
     * The list begins 60 px below the panel top, past the title strip, the search card and the tab
     * row.
     */
    private int listY() { return py + 22 + 20 + 18; }

    /**
     * Leaves 12 px for the notice strip and 22 px for pagination: ph = 300 gives 206 px, so
     * perPage is 8.
     */
    private int listH() { return Math.max(ROW, py + ph - 12 - 22 - listY()); }

    private void setSort(int s) {
        // Clicking the active sort tab flips direction; a different tab starts ascending.
        if (sort == s) descending = !descending;
        else { sort = s; descending = false; }
        page = 0;
        refilter();
    }

    private void setFilter(int f) {
        filter = f;
        page = 0;
        refilter();
    }

    // ----- Layout ------------------------------------------------------------

    @Override
    protected void m_7856_() {
        // The panel is capped at 460 by 300 and keeps at least 6 px of margin on each side.
        pw = Math.min(this.f_96543_ - 12, 460);
        ph = Math.min(this.f_96544_ - 12, 300);
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;
        int x = px + 10;
        int w = pw - 20;

        // The search box fills the gap between the title and the tab row. Its text is
        // carried across rebuilds.
        String keep = search == null ? lastQuery : search.m_94155_();
        int searchY = py + 22;

        EditBox box = new EditBox(this.f_96547_, x + 5, searchY + 5, w - 10, 10,
                Component.m_237115_("evsatec.shops.ui.search"));
        box.m_94182_(false);
        box.m_94199_(48);
        box.m_94202_(0xFFFFFF);
        box.m_257771_(Component.m_237115_("evsatec.shops.ui.search").m_130938_(s -> s.m_178520_(0x6A6A80)));
        box.m_94144_(keep);
        // Every edit returns to the first page before filtering again.
        box.m_94151_(s -> { page = 0; refilter(); });
        this.search = box;
        m_142416_(box);
        m_264313_(box);

        // Runs once the box exists, so the query comes from it and the page is clamped with the
        // real list height.
        refilter();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (search != null) search.m_94120_();
        // Distance sorting tracks the player: re-evaluate once a second.
        if (++ticks % 20 != 0) return;
        updateDistances();
        // Other sorts keep their order; the distance text still updates because rows read
        // r.distance each frame.
        if (sort == SORT_DISTANCE) refilter();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The ui calls in this pass record the clickable regions that ui.click checks on the next
        // mouse press.
        ui.begin();
        GalaxyUi.dim(g, this.f_96543_, this.f_96544_);
        Font font = this.f_96547_;
        int x = px + 10;
        int w = pw - 20;

        GalaxyUi.panel(g, px, py, pw, ph, 18);
        Component title = GalaxyUi.bold(Component.m_237110_(
                "evsatec.shops.ui.browser_count", this.f_96539_, total));
        GalaxyUi.centered(g, title, px + pw / 2, py + 5, 0xFFF2F2F7);
        ui.button(g, px + pw - 14, py + 4, 11, 11, Component.m_237113_("×"), 0xFF8A8AA0,
                true, mouseX, mouseY, () -> m_7379_());

        int sy = py + 22;
        boolean focused = search != null && search.m_93696_();
        GalaxyUi.card(g, x, sy, w, 18, 0xE0080810,
                GalaxyColors.fade(0xFFFFB84D, focused ? 0.9f : 0.4f));

        // Sort and filter share one tab row, divided by a wider gap.
        int ty = sy + 21;
        // Six tabs share the width minus five 3 px gaps and the 6 px divider, each at least 36 px:
        // w = 440 gives 69 px tabs.
        int tabW = Math.max(36, (w - 15 - 6) / 6);
        int tx = x;
        tx = sortTab(g, tx, ty, tabW, SORT_PRICE, "evsatec.shops.ui.sort.price", mouseX, mouseY);
        tx = sortTab(g, tx, ty, tabW, SORT_STOCK, "evsatec.shops.ui.sort.stock", mouseX, mouseY);
        tx = sortTab(g, tx, ty, tabW, SORT_DISTANCE, "evsatec.shops.ui.sort.distance", mouseX, mouseY);
        tx += 6;
        ui.tab(g, tx, ty, tabW, 14, Component.m_237115_("evsatec.shops.ui.filter.all"),
                filter == FILTER_ALL, mouseX, mouseY, () -> setFilter(FILTER_ALL));
        tx += tabW + 3;
        ui.tab(g, tx, ty, tabW, 14, Component.m_237115_("evsatec.shops.ui.filter.sell"),
                filter == FILTER_SELL, mouseX, mouseY, () -> setFilter(FILTER_SELL));
        tx += tabW + 3;
        // The last tab runs to the panel's right edge so no dead space trails it.
        ui.tab(g, tx, ty, Math.max(tabW, x + w - tx), 14,
                Component.m_237115_("evsatec.shops.ui.filter.buy"), filter == FILTER_BUY, mouseX, mouseY,
                () -> setFilter(FILTER_BUY));

        int listY = listY();
        int listH = listH();
        if (shown.isEmpty()) {
            // Separates having no shops at all from having shops that the search or filter
            // excludes.
            Component empty = Component.m_237115_(rows.isEmpty()
                    ? "evsatec.shops.ui.browser_none" : "evsatec.shops.ui.browser_no_match");
            GalaxyUi.centered(g, empty, x + w / 2, listY + listH / 2 - 4, 0xFF8A8AA0);
        } else {
            int per = perPage();
            // Only the current page's slice of shown is drawn, each row ROW pixels below the
            // previous one.
            int from = page * per;
            int to = Math.min(shown.size(), from + per);
            for (int i = from; i < to; i++)
                renderRow(g, shown.get(i), x, listY + (i - from) * ROW, w, mouseX, mouseY);
        }

        // Pagination row.
        int by = py + ph - 12 - 18;
        int pages = pages();
        // The back button is inactive on the first page; the forward lambda re-reads pages() when
        // clicked.
        ui.button(g, x, by, 18, 16, Component.m_237113_("◀"), 0xFF8A8AA0, page > 0,
                mouseX, mouseY, () -> page = Math.max(0, page - 1));
        Component pageText = Component.m_237110_("evsatec.shops.ui.page", page + 1, pages);
        g.m_280614_(font, pageText, x + 22, by + 4, 0xFFF2F2F7, true);
        int nx = x + 22 + font.m_92852_(pageText) + 4;
        ui.button(g, nx, by, 18, 16, Component.m_237113_("▶"), 0xFF8A8AA0, page < pages - 1,
                mouseX, mouseY, () -> page = Math.min(pages() - 1, page + 1));
        Component count = Component.m_237110_("evsatec.shops.ui.showing", shown.size());
        g.m_280614_(font, count, x + w - font.m_92852_(count), by + 4, 0xFF8A8AA0, false);

        // Notice / hint strip.
        int fy = py + ph - 12;
        // Elapsed time since the last notice; a null notice or one older than NOTICE_MS shows the
        // hint instead.
        long left = System.currentTimeMillis() - noticeAt;
        if (notice != null && left < NOTICE_MS)
            GalaxyUi.clipped(g, ShopUiText.localize(notice), x, fy, w,
                    noticeGood ? 0xFF7CFC72 : 0xFFFF5A5A);
        else
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.shops.ui.browser_hint"), x, fy, w,
                    0xFF5A5A70);

        // super draws the registered widgets, the search box among them, over the card drawn
        // beneath it.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        ui.end(g, mouseX, mouseY);
    }

    private int sortTab(GuiGraphics g, int x, int y, int w,
                        int s, String key, int mouseX, int mouseY) {
        boolean on = sort == s;
        Component label = Component.m_237115_(key);
        // The arrow on the active tab shows the direction that the next click on it would reverse.
        if (on) label = label.m_6881_().m_130946_(descending ? " ▼" : " ▲");
        ui.tab(g, x, y, w, 14, label, on, mouseX, mouseY, () -> setSort(s));
        // Returns where the next tab starts, 3 px after this one.
        return x + w + 3;
    }

    /**
     * Two fixed lines (name/where, price/stock) so rows stay aligned and readable at a
     * glance, and everything is clipped to the row so long names and dimension names cannot
     * run over each other.
     */
    private void renderRow(GuiGraphics g, Row r, int x, int y, int w, int mouseX, int mouseY) {
        Font font = this.f_96547_;
        ShopView v = r.view;
        boolean buys = ShopMode.buys(v.mode);
        int rowW = w;
        boolean hover = ShopWidgets.over(mouseX, mouseY, x, y, rowW, ROW - 2);
        int edge = buys ? 0xFF7FE0FF : 0xFFFFB84D;
        GalaxyUi.card(g, x, y, rowW, ROW - 2, hover ? 0xD0242438 : 0xC0181826,
                GalaxyColors.fade(edge, 0.35f));
        ui.item(g, v.item, x + 3, y + 3, mouseX, mouseY);

        // Price block pinned to the right edge.
        boolean narrow = w < 330;
        // Below 330 px the price block narrows to 92 px and the unit price is left out.
        int rightW = narrow ? 92 : 128;
        int rx = x + rowW - rightW - 4;
        int zw = GalaxyUi.zeni(g, v.price, rx, y + 2, 0xFFFFD54A);
        g.m_280056_(font, "x" + v.amount, rx + zw + 3, y + 2, 0xFFF2F2F7, false);

        // Stock or capacity pill, then the unit price.
        Component pill;
        int pillColor;
        if (buys) {
            // One trade needs amount items, so a buy shop with less capacity than that, or a sell
            // shop with less stock, gets the red pill.
            boolean ok = v.capacity >= v.amount;
            pill = ok ? Component.m_237110_("evsatec.shops.ui.row_wants", ShopUiText.zeni(v.capacity))
                      : Component.m_237115_("evsatec.shops.ui.row_closed");
            pillColor = ok ? 0xFF7FE0FF : 0xFFFF5A5A;
        } else {
            boolean ok = v.stock >= v.amount;
            pill = ok ? Component.m_237110_("evsatec.shops.ui.row_stock", ShopUiText.zeni(v.stock))
                      : Component.m_237115_("evsatec.shops.ui.row_out");
            pillColor = ok ? 0xFF7CFC72 : 0xFFFF5A5A;
        }
        // The pose is pushed for the 0.8 scale and popped in finally, so later drawing keeps the
        // normal scale even if drawing throws.
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(rx, y + 12, 0);
            g.m_280168_().m_85841_(0.8f, 0.8f, 1);
            // The returned pill width is in scaled units, matching the scaled space the unit-price
            // text is placed in.
            int pw = GalaxyUi.pill(g, pill, 0, 0, 0xC0101018, pillColor);
            if (!narrow) {
                Component unit = Component.m_237110_("evsatec.shops.ui.per_unit",
                        ShopUiText.perUnit(v.price, v.amount));
                g.m_280614_(font, unit, pw + 4, 2, 0xFF5A5A70, false);
            }
        } finally {
            g.m_280168_().m_85849_();
        }

        int nx = x + 23;
        // The name column spans from past the item icon to 6 px before the price block.
        int nw = rx - nx - 6;
        Component mode = Component.m_237115_(buys
                ? "evsatec.shops.ui.row_mode_buy" : "evsatec.shops.ui.row_mode_sell");
        int modeW = font.m_92852_(mode);
        // Custom names go through player translation and keep the item name's style.
        Component name = r.custom == null ? r.name
                : Component.m_237113_(PlayerText.of(r.custom)).m_130948_(r.name.m_7383_());
        GalaxyUi.clipped(g, name, nx, y + 2, Math.max(10, nw - modeW - 4), 0xFFF2F2F7);
        // The mode label follows the name's drawn width, capped at the clip width so it never
        // overlaps the price block.
        int nameW = Math.min(font.m_92852_(name), Math.max(10, nw - modeW - 4));
        g.m_280614_(font, mode, nx + nameW + 4, y + 2, buys ? 0xFF7FE0FF : 0xFFFFB84D, false);

        // The distance is formatted here rather than baked into a cached string: it changes
        // every second.
        Component where = r.distance >= 0
                ? Component.m_237110_("evsatec.shops.ui.row_where_near",
                        v.owner, r.dim, r.coords, (long) Math.round(r.distance))
                : Component.m_237110_("evsatec.shops.ui.row_where", v.owner, r.dim, r.coords);
        GalaxyUi.clipped(g, where, nx, y + 12, nw, 0xFF8A8AA0);

        // Only the hovered row registers a click region, and clicking it copies that row's
        // coordinates.
        if (hover) ui.hit(x, y, rowW, ROW - 2, () -> copy(r));
    }

    private void copy(Row r) {
        if (this.f_96541_ == null) return;
        // The coordinates go to the clipboard as x y z separated by spaces, then a confirming
        // notice is shown.
        this.f_96541_.f_91068_.m_90911_(r.coords);
        showNotice(Component.m_237110_("evsatec.shops.ui.copied", r.coords, r.dim), true);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left clicks go to the recorded widget regions first; unhandled ones fall through to the
        // screen's children.
        if (button == 0 && ui.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** Wheel pages through results. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Wheel input is always consumed, even at the first or last page.
        if (delta > 0 && page > 0) page--;
        else if (delta < 0 && page < pages() - 1) page++;
        return true;
    }

    /** PgDn / PgUp page through results from the keyboard as well. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            page = Math.min(pages() - 1, page + 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            page = Math.max(0, page - 1);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() { return false; }
}
