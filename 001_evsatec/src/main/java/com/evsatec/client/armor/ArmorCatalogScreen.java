/*
 * Browses every armor set from ArmorSets.all() in a searchable, tier-filtered list, with a detail
 * pane for the selected set showing its pieces, their worn/owned state and its bonus sections.
 * Rows are built by rebuild() from the catalog and the client bonus table. They are rebuilt again
 * only when that table's version changes, and their ownership is refreshed from the local player's
 * gear every 20 ticks. refilter() derives the visible subset in `shown` from `rows`, and rendering
 * and input both work from that subset and from `selected`. All pane geometry is derived from the
 * panel rectangle set on init, and a panel at least 430 wide shows both panes side by side.
 * Widgets drawn through `ui` register hit areas during render, which a later left click resolves
 * through ui.click.
 */
package com.evsatec.client.armor;

import com.evsatec.armor.ArmorBonus;
import com.evsatec.armor.ArmorBonusTable;
import com.evsatec.armor.ArmorCatalog;
import com.evsatec.armor.ArmorEquip;
import com.evsatec.armor.ArmorSets;
import com.evsatec.armor.ArmorStat;
import com.evsatec.armor.ArmorText;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Master–detail armor catalog:
 *
 * <ul>
 *   <li>search + tier tabs on top, set list on the left, detail panel on the right;</li>
 *   <li>narrow windows switch to single pane (list or detail), Enter opens the detail page;</li>
 *   <li>both panes scroll independently.</li>
 * </ul>
 */
public class ArmorCatalogScreen extends Screen {

    /**
     * Row pitch in pixels: each card is drawn ROW - 2 high, leaving a 2px gap. The same value
     * sizes list scrolling (shown.size() * ROW), keyboard reveal, and half of it (13) is the wheel
     * step.
     */
    private static final int ROW = 26;
    private static final Component SEARCH = Component.m_237115_("evsatec.armor.ui.search");
    private static final Component ALL = Component.m_237115_("evsatec.armor.ui.all");
    private static final Component OWNED_FILTER = Component.m_237115_("evsatec.armor.ui.owned_filter");
    private static final Component EMPTY = Component.m_237115_("evsatec.armor.ui.empty");
    private static final Component SELECT = Component.m_237115_("evsatec.armor.ui.select");
    private static final Component PIECES = Component.m_237115_("evsatec.armor.ui.pieces");
    private static final Component PIECE_WORN = Component.m_237115_("evsatec.armor.ui.piece_worn");
    private static final Component PIECE_OWNED = Component.m_237115_("evsatec.armor.ui.piece_owned");
    private static final Component PIECE_MISSING = Component.m_237115_("evsatec.armor.ui.piece_missing");
    private static final Component PER_PIECE = Component.m_237115_("evsatec.armor.ui.per_piece");
    private static final Component TWO_PIECE = Component.m_237115_("evsatec.armor.ui.two_piece");
    private static final Component ACTIVE = Component.m_237115_("evsatec.armor.ui.active");
    private static final Component NONE = Component.m_237115_("evsatec.armor.none");
    private static final Component WHERE = Component.m_237115_("evsatec.armor.ui.where");
    private static final Component RULE = Component.m_237115_("evsatec.armor.ui.rule");
    private static final Component DISABLED = Component.m_237115_("evsatec.armor.ui.disabled");
    private static final Component SET_DISABLED = Component.m_237115_("evsatec.armor.ui.set_disabled");
    private static final Component HINT = Component.m_237115_("evsatec.armor.ui.hint");
    private static final Component BACK = Component.m_237115_("evsatec.armor.ui.back");
    private static final Component AURA_ON = Component.m_237115_("evsatec.armor.ui.aura_on");
    private static final Component AURA_OFF = Component.m_237115_("evsatec.armor.ui.aura_off");
    private static final List<Component> AURA_TIP = List.of(
            Component.m_237115_("evsatec.armor.ui.aura_tip"));

    /** A stat line with its polarity ('negative' renders in the warning color). */
    private record Line(Component text, boolean negative) {}

    /** One set with its pieces, display data, bonus lines and (refreshed) ownership state. */
    private static final class Row {
        final ArmorSets.ArmorSet set;
        /**
         * One stack per entry of set.pieces(), in the same order, so index i also addresses
         * worn[i] and owned[i]; unknown ids yield an empty stack rather than being skipped.
         */
        final List<ItemStack> stacks = new ArrayList<>(4);
        final ItemStack icon;
        final Component name;
        final Component boldName;
        /**
         * Plain-text name, used both as the secondary sort key and as the start of the search
         * haystack.
         */
        final String nameText;
        final Component subtitle;
        final Component starsLine;
        final Component themeLine;
        final Component fullLabel;
        /**
         * Lowercased haystack that the query is substring-matched against in refilter().
         */
        final String search;
        final int tierColor;
        final int themeColor;
        final boolean bonusEnabled;
        final List<Line> pieceLines;
        final List<Line> twoLines;
        final List<Line> fullLines;
        final boolean berserk;

        /**
         * Both arrays are sized to the piece count and stay all false until setOwnership() first
         * runs.
         */
        final boolean[] worn;
        final boolean[] owned;
        int wornCount;
        int ownedCount;
        /**
         * Empty until setOwnership() fills in the status pill text and colour.
         */
        Component state = Component.m_237119_();
        int stateColor = 0xFF5A5A70;

        Row(ArmorSets.ArmorSet set, ArmorBonusTable table) {
            this.set = set;
            for (ResourceLocation id : set.pieces()) stacks.add(stack(id));
            this.icon = stack(ArmorEquip.icon(set));
            this.name = ArmorText.setName(set);
            this.boldName = GalaxyUi.bold(name);
            this.nameText = name.getString();
            final int tc = ArmorText.tierColor(set.tier());
            this.tierColor = tc;
            this.themeColor = ArmorCatalog.color(set.theme());
            final Component theme = ArmorText.themeName(set.theme());
            final Component tierName = ArmorText.tierName(set.tier());
            // Subtitle shows the stars in the tier colour followed by the theme name in grey;
            // starsLine below uses the tier colour for both stars and tier name.
            this.subtitle = Component.m_237113_(ArmorText.stars(set.tier()) + "  ")
                    .m_130948_(Style.f_131099_.m_178520_(tc))
                    .m_7220_(theme.m_6881_().m_130948_(Style.f_131099_.m_178520_(0x8A8AA0)));
            this.starsLine = Component.m_237113_(ArmorText.stars(set.tier()) + "  ")
                    .m_7220_(tierName)
                    .m_130948_(Style.f_131099_.m_178520_(tc));
            this.themeLine = Component.m_237110_("evsatec.armor.ui.style", theme);
            this.fullLabel = Component.m_237110_("evsatec.armor.ui.full_set", set.pieces().size());

            final ArmorBonus bonus = table.get(set);
            this.bonusEnabled = bonus.enabled();
            this.pieceLines = lines(bonus.piece());
            // Two-piece bonuses are only kept for sets of four or more pieces; smaller sets get an
            // empty list, so their detail page never shows that section.
            this.twoLines = set.pieces().size() >= 4 ? lines(bonus.two()) : List.of();
            this.fullLines = lines(bonus.full());
            // Set when any of the three bonus maps has a BERSERK key, whatever its value; it makes
            // the detail page add the berserk threshold note.
            this.berserk = bonus.piece().containsKey(ArmorStat.BERSERK)
                    || bonus.two().containsKey(ArmorStat.BERSERK)
                    || bonus.full().containsKey(ArmorStat.BERSERK);

            // Builds the search text from name, theme, set id and tier name, then every stat's
            // localized name and its enum name. That lets a query hit either the shown or the
            // internal stat name.
            final StringBuilder sb = new StringBuilder(nameText).append(' ')
                    .append(theme.getString()).append(' ').append(set.id()).append(' ')
                    .append(tierName.getString()).append(' ');
            for (final Map<ArmorStat, Double> m : List.of(bonus.piece(), bonus.two(), bonus.full())) {
                for (final ArmorStat s : m.keySet()) {
                    sb.append(s.displayName().getString()).append(' ').append(s.name()).append(' ');
                }
            }
            // Lowercased with Locale.ROOT to match the way refilter() lowercases the query.
            this.search = sb.toString().toLowerCase(Locale.ROOT);
            this.worn = new boolean[stacks.size()];
            this.owned = new boolean[stacks.size()];
        }

        private static ItemStack stack(ResourceLocation id) {
            final Item item = ForgeRegistries.ITEMS.getValue(id);
            // Falls back to the empty stack when the id is not registered or resolves to air, so
            // rendering never has to handle null.
            return item == null || item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item);
        }

        private static List<Line> lines(Map<ArmorStat, Double> map) {
            final List<Line> out = new ArrayList<>(map.size());
            for (final Map.Entry<ArmorStat, Double> e : map.entrySet()) {
                // A line is flagged negative only for values below zero; zero renders as a normal
                // line.
                out.add(new Line(e.getKey().line(e.getValue()), e.getValue() < 0));
            }
            return List.copyOf(out);
        }

        /** Recomputes per-piece worn/owned states and the aggregate status pill. */
        void setOwnership(Set<ResourceLocation> wornIds, Set<ResourceLocation> ownedIds) {
            // Worn and owned counts are rebuilt from scratch on every call, so repeated calls with
            // the same sets give the same result.
            int w = 0, o = 0;
            for (int i = 0; i < worn.length; i++) {
                final ResourceLocation id = set.pieces().get(i);
                worn[i] = wornIds.contains(id);
                // A worn piece always counts as owned too, so ownedCount is never below wornCount.
                owned[i] = worn[i] || ownedIds.contains(id);
                if (worn[i]) w++;
                if (owned[i]) o++;
            }
            this.wornCount = w;
            this.ownedCount = o;
            final int total = worn.length;
            // Pill priority is: all worn (green check), some worn (orange), none worn but some
            // carried (yellow dot), nothing (grey). For example, on a four-piece set with no
            // pieces worn and one in the inventory, the result is "● 1/4" in yellow.
            if (w >= total) {
                state = Component.m_237113_("\u2714 " + w + "/" + total);
                stateColor = 0xFF7CFC72;
            } else if (w > 0) {
                state = Component.m_237113_(w + "/" + total);
                stateColor = 0xFFFFB84D;
            } else if (o > 0) {
                state = Component.m_237113_("\u25CF " + o + "/" + total);
                stateColor = 0xFFFFD54A;
            } else {
                state = Component.m_237113_("0/" + total);
                stateColor = 0xFF5A5A70;
            }
        }
    }

    /**
     * `rows` holds every set in sorted order, and `shown` is the filtered subset in that same
     * order.
     */
    private final List<Row> rows = new ArrayList<>();
    private final List<Row> shown = new ArrayList<>();
    /**
     * May point at a row that the filters currently hide; the detail pane still shows it, and
     * move() restarts from the top in that case.
     */
    @Nullable private Row selected;
    /**
     * 0 shows all tiers; 1 to 5 match the star tabs.
     */
    private int tierFilter;          // 0 = all
    private boolean onlyOwned;
    /**
     * Only read when the panel is narrow, where it decides between the list page and the detail
     * page.
     */
    private boolean detailMode;
    @Nullable private EditBox search;
    /**
     * Holds the query while no search box exists yet and seeds the rebuilt box on re-init.
     */
    private String lastQuery = "";

    private final ArmorWidgets ui = new ArmorWidgets();
    private final ArmorWidgets.Scroll listScroll = new ArmorWidgets.Scroll();
    private final ArmorWidgets.Scroll detailScroll = new ArmorWidgets.Scroll();
    private Component berserkNote = Component.m_237119_();
    private boolean tableEnabled = true;
    /**
     * Compared against ArmorBonusTable.clientVersion() on init and every tick to detect when rows
     * must be rebuilt.
     */
    private int tableVersion = -1;
    /**
     * Counts ticks so that ownership is re-read once every 20.
     */
    private int ticks;

    public ArmorCatalogScreen() {
        super(Component.m_237115_("evsatec.armor.ui.title"));
    }

    /** Rebuilds rows from the catalog + the current client bonus table. */
    void refresh() {
        rebuild();
    }

    /**
     * Row objects are replaced wholesale, so the selection is carried over by set id. If that set
     * no longer exists, selected ends up null and refilter() may pick the first visible row
     * instead.
     */
    private void rebuild() {
        final String keep = selected == null ? null : selected.set.id();
        final ArmorBonusTable table = ArmorBonusTable.client();
        this.tableVersion = ArmorBonusTable.clientVersion();
        this.tableEnabled = table.enabled();
        // The threshold is formatted with ArmorStat.percent and its first character is dropped
        // before it goes into the note.
        this.berserkNote = Component.m_237110_("evsatec.armor.ui.berserk_note",
                ArmorStat.percent(table.berserkThreshold()).substring(1));
        rows.clear();
        for (final ArmorSets.ArmorSet set : ArmorSets.all()) rows.add(new Row(set, table));
        // Sorted by tier ascending, then by name case-insensitively.
        rows.sort(Comparator.comparingInt((Row r) -> r.set.tier())
                .thenComparing(r -> r.nameText.toLowerCase(Locale.ROOT)));
        this.selected = null;
        for (final Row r : rows) if (r.set.id().equals(keep)) this.selected = r;
        // Ownership must be filled in before refilter(), because the owned-only filter reads
        // ownedCount.
        updateOwnership();
        refilter();
    }

    /** Ownership pass over local gear: equipped pieces are 'worn', inventory pieces 'owned'. */
    private void updateOwnership() {
        // With no local player, both sets stay empty and every row falls back to "0/total".
        final Set<ResourceLocation> worn = new HashSet<>();
        final Set<ResourceLocation> owned = new HashSet<>();
        final LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p != null) {
            for (final EquipmentSlot slot : ArmorEquip.SLOTS) {
                // Only slots whose item maps to a non-null key are recorded; other gear is
                // ignored.
                final ResourceLocation id = ArmorEquip.key(p.m_6844_(slot));
                if (id != null) worn.add(id);
            }
            final Inventory inv = p.m_150109_();
            // Scans every inventory slot index; anything found here only marks pieces as owned,
            // not worn.
            for (int i = 0; i < inv.m_6643_(); i++) {
                final ResourceLocation id = ArmorEquip.key(inv.m_8020_(i));
                if (id != null) owned.add(id);
            }
        }
        for (final Row r : rows) r.setOwnership(worn, owned);
    }

    /** Applies tier + ownership + search filters; in wide mode selects the first row when nothing is selected. */
    private void refilter() {
        // The query is trimmed and lowercased before matching, so "  Dragon " matches the same
        // rows as "dragon".
        final String q = search == null ? lastQuery : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        this.lastQuery = q;
        shown.clear();
        for (final Row r : rows) {
            if (tierFilter > 0 && r.set.tier() != tierFilter) continue;
            // The owned filter uses ownedCount, which includes worn pieces, so a set that is only
            // worn still passes.
            if (onlyOwned && r.ownedCount == 0) continue;
            if (!q.isEmpty() && !r.search.contains(q)) continue;
            shown.add(r);
        }
        // The first visible row is auto-selected only in wide mode; in narrow mode selected stays
        // null, so showList() keeps the list page up.
        if (selected == null && wide() && !shown.isEmpty()) selected = shown.get(0);
    }

    /**
     * The list scroll is reset because the row set changes; the selection is left alone even if it
     * becomes hidden.
     */
    private void setTier(int tier) {
        this.tierFilter = tier;
        listScroll.reset();
        refilter();
    }

    /**
     * The detail scroll resets only when the selection actually changes. In narrow mode, picking a
     * row switches to the detail page.
     */
    private void select(Row r) {
        if (selected != r) detailScroll.reset();
        selected = r;
        if (!wide()) detailMode = true;
    }

    /** Keyboard navigation over the filtered rows. */
    private void move(int dir) {
        // With no current selection, or one not in `shown`, the cursor jumps to index 0 whatever
        // the direction. Otherwise it is clamped to the list ends; for example, with 5 rows, DOWN
        // on index 4 stays on 4.
        if (shown.isEmpty()) return;
        int i = selected == null ? -1 : shown.indexOf(selected);
        i = i < 0 ? 0 : Math.max(0, Math.min(shown.size() - 1, i + dir));
        final Row r = shown.get(i);
        if (selected != r) detailScroll.reset();
        selected = r;
        // Scrolls the list just enough to bring row i (spanning i * ROW to i * ROW + ROW) into
        // view; detailMode is not touched.
        listScroll.reveal(i * ROW, ROW);
    }

    // --------------------------------------------------------------------- //
    // Geometry
    // --------------------------------------------------------------------- //
    private int px, py, pw, ph;

    /**
     * Side-by-side layout needs a panel at least 430 wide; pw is capped at 520 in init.
     */
    private boolean wide() { return pw >= 430; }

    private int innerX() { return px + 10; }
    private int innerW() { return pw - 20; }
    private int searchY() { return py + 22; }
    private int tabsY() { return searchY() + 21; }
    private int bodyY() { return tabsY() + 18; }
    private int footerY() { return py + ph - 19; }
    /**
     * The body is never shorter than one row, even in very short windows.
     */
    private int bodyH() { return Math.max(ROW, footerY() - 4 - bodyY()); }
    /**
     * The list takes 45% of the inner width minus the 6px gap, clamped to 170..250. For example,
     * pw 520 gives innerW 500 and 494 * 45 / 100 = 222, which leaves detailW = 500 - 222 - 6 =
     * 272.
     */
    private int listW() { return wide() ? Math.max(170, Math.min(250, (innerW() - 6) * 45 / 100)) : innerW(); }
    private int detailX() { return wide() ? innerX() + listW() + 6 : innerX(); }
    private int detailW() { return wide() ? innerW() - listW() - 6 : innerW(); }
    /**
     * In narrow mode exactly one pane is visible, and detail mode without a selection falls back
     * to the list.
     */
    private boolean showDetail() { return wide() || (detailMode && selected != null); }
    private boolean showList() { return wide() || !detailMode || selected == null; }

    @Override
    protected void m_7856_() {
        // The panel is capped at 520x320, keeps at least 6px of margin on each side, and is
        // centred.
        this.pw = Math.min(this.f_96543_ - 12, 520);
        this.ph = Math.min(this.f_96544_ - 12, 320);
        this.px = (this.f_96543_ - pw) / 2;
        this.py = (this.f_96544_ - ph) / 2;

        // Keep search text across re-inits by rebuilding the box in place.
        final String keep = search == null ? lastQuery : search.m_94155_();
        final EditBox box = new EditBox(this.f_96547_, innerX() + 5, searchY() + 5,
                innerW() - 10, 10, SEARCH);
        box.m_94182_(false);
        box.m_94199_(48);
        box.m_94202_(0xFFFFFF);
        box.m_257771_(SEARCH.m_6881_().m_130938_(s -> s.m_178520_(0x6A6A80)));
        // The text is restored before the responder is attached, so restoring it does not itself
        // reset the scroll; the rebuild or refilter call below applies it.
        box.m_94144_(keep);
        // Every edit resets the list scroll and re-filters immediately.
        box.m_94151_(s -> { listScroll.reset(); refilter(); });
        // Registering the box as a child lets the superclass render draw it and route input to it;
        // it is then given focus.
        this.search = m_142416_(box);
        m_264313_(box);

        // Rows are built on first open or after a bonus-table change; otherwise only refilter()
        // runs, so the auto-selection rule follows the possibly new width.
        if (rows.isEmpty() || tableVersion != ArmorBonusTable.clientVersion()) rebuild();
        else refilter();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (search != null) search.m_94120_();
        // A table change forces a full rebuild, which also refreshes ownership, so the periodic
        // pass is skipped on that tick.
        if (tableVersion != ArmorBonusTable.clientVersion()) rebuild();
        else if (++ticks % 20 == 0) { // live ownership while equipping/crafting
            updateOwnership();
            if (onlyOwned) refilter();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Everything drawn between ui.begin and ui.end registers its hit areas and tooltips with
        // `ui`, and mouse clicks later resolve them through ui.click.
        ui.begin();
        GalaxyUi.dim(g, this.f_96543_, this.f_96544_);
        final int x = innerX(), w = innerW();
        GalaxyUi.panel(g, px, py, pw, ph, 18);

        // ----- title bar + close -----
        final Component title = GalaxyUi.bold(
                Component.m_237110_("evsatec.armor.ui.title_count", this.f_96539_, rows.size()));
        GalaxyUi.centered(g, title, px + pw / 2, py + 5, 0xFFF2F2F7);
        ui.button(g, px + pw - 14, py + 4, 11, 11, Component.m_237113_("\u00D7"), 0xFF8A8AA0,
                true, mouseX, mouseY, () -> this.m_7379_());

        // ----- search box -----
        final boolean focused = search != null && search.m_93696_();
        GalaxyUi.card(g, x, searchY(), w, 18, 0xE0080810,
                GalaxyColors.fade(0xFFFFB84D, focused ? 0.9f : 0.4f));

        // ----- tier tabs + owned filter -----
        renderTabs(g, x, tabsY(), w, mouseX, mouseY);

        // ----- panes -----
        if (showList()) renderList(g, x, bodyY(), listW(), bodyH(), mouseX, mouseY);
        if (showDetail()) renderDetail(g, detailX(), bodyY(), detailW(), bodyH(), mouseX, mouseY);

        // ----- footer -----
        renderFooter(g, x, footerY(), w, mouseX, mouseY);

        // Children are drawn after the custom panels so the search box appears on top of its card.
        super.m_88315_(g, mouseX, mouseY, partialTick); // draws the search box
        ui.end(g, mouseX, mouseY);
    }

    private void renderTabs(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
        final int gap = 3;
        // Seven tabs share the row with six 3px gaps. For example, w 500 gives (500 - 18) / 7 = 68
        // each, and the owned tab stretches to the right edge.
        final int tabW = Math.max(18, (w - gap * 6) / 7); // ALL + 5 stars + OWNED
        int tx = x;
        ui.tab(g, tx, y, tabW, 14, ALL, tierFilter == 0, 0xFFFFB84D, mouseX, mouseY,
                () -> setTier(0));
        for (int t = 1; t <= 5; t++) {
            tx += tabW + gap;
            final int tier = t;
            ui.tab(g, tx, y, tabW, 14, Component.m_237113_("\u2605" + t), tierFilter == t,
                    0xFF000000 | ArmorText.tierColor(t), mouseX, mouseY, () -> setTier(tier));
            if (ArmorWidgets.over(mouseX, mouseY, tx, y, tabW, 14)) {
                ui.tooltip(List.of(ArmorText.tierName(t)));
            }
        }
        tx += tabW + gap;
        ui.tab(g, tx, y, Math.max(tabW, x + w - tx), 14, OWNED_FILTER, onlyOwned,
                0xFF7CFC72, mouseX, mouseY, () -> { onlyOwned = !onlyOwned; listScroll.reset(); refilter(); });
    }

    private void renderList(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        // The content height is set even when the list is empty, so the scroll range collapses
        // before the early return.
        listScroll.setContent(shown.size() * ROW, h);
        if (shown.isEmpty()) {
            GalaxyUi.centered(g, EMPTY, x + w / 2, y + h / 2 - 4, 0xFF8A8AA0);
            return;
        }
        final int off = listScroll.offset();
        // Only rows that intersect the viewport are drawn. For example, offset 30 and height 200
        // give rows 1 through min(n, 230 / 26 + 1 = 9) - 1.
        final int first = Math.max(0, off / ROW);
        final int last = Math.min(shown.size(), (off + h) / ROW + 1);
        // The scissor and ui.clip are both undone in finally, so an exception while drawing a row
        // cannot leave clipping active for later drawing.
        g.m_280588_(x, y, x + w, y + h);
        ui.clip(y, y + h);
        try {
            for (int i = first; i < last; i++) {
                // Rows are drawn 4px narrower to leave space for the scrollbar drawn at x + w - 2.
                renderRow(g, shown.get(i), x, y + i * ROW - off, w - 4, mouseX, mouseY);
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        listScroll.drawBar(g, x + w - 2, y, h);
    }

    private void renderRow(GuiGraphics g, Row r, int x, int y, int w,
                           int mouseX, int mouseY) {
        // Hover also requires ui.visible(mouseY), so a row that is scrolled partly out of the clip
        // does not react outside the viewport.
        final boolean hover = ArmorWidgets.over(mouseX, mouseY, x, y, w, ROW - 2) && ui.visible(mouseY);
        final boolean sel = r == selected;
        final int border = GalaxyColors.fade(0xFF000000 | r.tierColor, sel ? 0.95f : hover ? 0.6f : 0.3f);
        GalaxyUi.card(g, x, y, w, ROW - 2, sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826, border);

        // theme accent strip on the left edge
        g.m_280509_(x + 1, y + 3, x + 3, y + ROW - 5, 0xFF000000 | r.themeColor);
        ui.item(g, r.icon, x + 5, y + 4, mouseX, mouseY);

        // right side: ownership pill
        final int pillW = this.f_96547_.m_92852_(r.state) + 8;
        final int rx = x + w - pillW - 3;
        GalaxyUi.pill(g, r.state, rx, y + 6, 0xC0101018, r.stateColor);

        final int nx = x + 25;
        final int nw = Math.max(10, rx - nx - 4);
        // The name is greyed when either this set's bonus or the whole bonus table is disabled.
        GalaxyUi.clipped(g, r.name, nx, y + 3, nw, r.bonusEnabled && tableEnabled ? 0xFFF2F2F7 : 0xFF8A8AA0);
        GalaxyUi.clipped(g, r.subtitle, nx, y + 13, nw, 0xFF8A8AA0);

        // A row's click area is registered only while it is hovered, so a click selects that row
        // alone.
        if (hover) ui.hit(x, y, w, ROW - 2, () -> select(r));
    }

    private void renderDetail(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        GalaxyUi.card(g, x, y, w, h, 0xA0101018, GalaxyColors.fade(0xFFFFB84D, 0.25f));
        final Row r = selected;
        if (r == null) {
            GalaxyUi.wrapped(g, SELECT, x + 8, y + 8, w - 16, 0xFF8A8AA0);
            return;
        }
        // Content is drawn shifted up by the scroll offset, and its height is only known
        // afterwards, so the scroll range is updated from each frame's result.
        final int off = detailScroll.offset();
        final int top = y + 5 - off;

        g.m_280588_(x + 1, y + 1, x + w - 1, y + h - 1);
        ui.clip(y + 1, y + h - 1);
        final int end;
        try {
            end = detailContent(g, r, x + 7, top, w - 16, mouseX, mouseY);
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        // The content height is the drawn span from top to end plus 4px of bottom padding,
        // measured against the pane's inner height.
        detailScroll.setContent(end - top + 4, h - 2);
        detailScroll.drawBar(g, x + w - 4, y + 2, h - 4);
    }

    /** Draws the full detail content starting at (x, y); returns the end y for scroll sizing. */
    private int detailContent(GuiGraphics g, Row r, int x, int y, int w,
                              int mouseX, int mouseY) {
        // ----- header: big icon + name + stars + theme -----
        final int iconScale = 2;
        ui.bigItem(g, r.icon, x, y + 2, iconScale, mouseX, mouseY);
        // Text starts to the right of the 2x icon (18 * 2 = 36px) plus 2px.
        final int tx = x + 18 * iconScale + 2;
        final int tw = Math.max(20, w - (18 * iconScale + 2));
        int ly = y + 2;
        ly += Math.max(10, GalaxyUi.wrapped(g, r.boldName, tx, ly, tw, 0xFFF2F2F7));
        GalaxyUi.clipped(g, r.starsLine, tx, ly, tw, 0xFFF2F2F7);
        ly += 10;
        ly += GalaxyUi.wrapped(g, r.themeLine, tx, ly, tw, 0xFF8A8AA0);
        // The separator goes below whichever is taller, the icon or the wrapped header text.
        int cy = Math.max(y + 18 * iconScale + 2, ly) + 3;
        GalaxyUi.separator(g, x, x + w, cy, GalaxyColors.fade(0xFF000000 | r.themeColor, 0.7f));
        cy += 5;

        // ----- pieces -----
        g.m_280614_(this.f_96547_, PIECES, x, cy, 0xFFFFB84D, true);
        cy += 11;
        final int n = r.stacks.size();
        // Piece slots share the width evenly, clamped to 28..60px. For example, w 250 with four
        // pieces gives 62, which clamps to 60; the max(1, n) avoids dividing by zero for a set
        // with no pieces.
        final int slotW = Math.max(28, Math.min(60, w / Math.max(1, n)));
        for (int i = 0; i < n; i++) {
            final int sx = x + i * slotW;
            final int color = r.worn[i] ? 0xFF7CFC72 : r.owned[i] ? 0xFFFFD54A : GalaxyColors.fade(0xFF8A8AA0, 0.45f);
            GalaxyUi.card(g, sx, cy, 20, 20, 0xC0101018, color);
            ui.item(g, r.stacks.get(i), sx + 2, cy + 2, mouseX, mouseY);
            final Component state = r.worn[i] ? PIECE_WORN : r.owned[i] ? PIECE_OWNED : PIECE_MISSING;
            g.m_280168_().m_85836_();
            try {
                // The state label is drawn at 0.75 scale under its slot. Its clip width is divided
                // by 0.75 so that on screen it still spans slotW - 2; for slotW 60 that is 58 /
                // 0.75, rounded to 77.
                g.m_280168_().m_252880_(sx, cy + 20 + 2, 0);
                g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                GalaxyUi.clipped(g, state, 0, 0, Math.round((slotW - 2) / 0.75f),
                        r.worn[i] ? 0xFF7CFC72 : r.owned[i] ? 0xFFFFD54A : 0xFF5A5A70);
            } finally {
                g.m_280168_().m_85849_();
            }
        }
        // Moves past the slot (20), gap (2), scaled label (9) and gap (2), a total of 33px.
        cy += 20 + 2 + 9 + 2;

        // ----- bonuses -----
        if (!tableEnabled) {
            cy += GalaxyUi.wrapped(g, DISABLED, x, cy, w, 0xFFFF5A5A) + 4;
        } else if (!r.bonusEnabled) {
            cy += GalaxyUi.wrapped(g, SET_DISABLED, x, cy, w, 0xFFFF5A5A) + 4;
        } else {
            final int total = n;
            // Sections light up by worn count, not owned count: per-piece at 1 or more, two-piece
            // at 2 or more, full set only when every piece is worn.
            cy = section(g, x, cy, w, PER_PIECE, r.pieceLines, r.wornCount > 0, 0xFF7FE0FF);
            if (total >= 4 && !r.twoLines.isEmpty()) {
                cy = section(g, x, cy, w, TWO_PIECE, r.twoLines, r.wornCount >= 2, 0xFF7CFC72);
            }
            cy = section(g, x, cy, w, r.fullLabel, r.fullLines, r.wornCount >= total, 0xFFFFD54A);
            if (r.berserk) {
                cy += GalaxyUi.wrapped(g, berserkNote, x, cy, w, 0xFF5A5A70) + 2;
            }
            cy += GalaxyUi.wrapped(g, RULE, x, cy, w, 0xFF5A5A70) + 2;
        }

        // ----- where to obtain it -----
        cy += 2;
        cy += GalaxyUi.wrapped(g, WHERE, x, cy, w, 0xFF5A5A70);
        return cy;
    }

    /** Draws one bonus section; returns the next y. */
    private int section(GuiGraphics g, int x, int y, int w, Component label,
                        List<Line> lines, boolean active, int color) {
        // An ACTIVE pill is placed right after the label, using the label's measured width.
        g.m_280614_(this.f_96547_, label, x, y, active ? color : 0xFF8A8AA0, true);
        if (active) {
            final int lw = this.f_96547_.m_92852_(label);
            GalaxyUi.pill(g, ACTIVE, x + lw + 4, y - 1, 0xC0101018, color);
        }
        y += 12;
        // An empty section still shows a "none" line and advances 13px, so the layout does not
        // collapse.
        if (lines.isEmpty()) {
            g.m_280614_(this.f_96547_, NONE, x + 6, y, 0xFF5A5A70, false);
            return y + 13;
        }
        for (final Line line : lines) {
            // Negative lines stay red whether or not the section is active.
            final int c = line.negative() ? 0xFFFF5A5A : active ? 0xFFF2F2F7 : 0xFF8A8AA0;
            y += GalaxyUi.wrapped(g, line.text(), x + 6, y, w - 6, c);
        }
        return y + 4;
    }

    private void renderFooter(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
        // The footer is laid out right to left: aura toggle, then the upgrade button, then the
        // optional back button and the hint in the remaining space.
        final boolean aura = ArmorClientConfig.get().aura;
        final Component label = aura ? AURA_ON : AURA_OFF;
        final int bw = Math.max(64, this.f_96547_.m_92852_(label) + 12);
        int bx = x + w - bw;
        ui.button(g, bx, y, bw, 15, label, aura ? 0xFF7FE0FF : 0xFF8A8AA0, true, mouseX, mouseY,
                () -> ArmorClientConfig.setAura(!ArmorClientConfig.get().aura));
        if (ArmorWidgets.over(mouseX, mouseY, bx, y, bw, 15)) ui.tooltip(AURA_TIP);

        final Component up = Component.m_237115_("evsatec.armor.ui.upgrade");
        final int uw = Math.max(64, this.f_96547_.m_92852_(up) + 12);
        bx -= uw + 4;
        // The upgrade button closes this screen before requesting the upgrade screen.
        ui.button(g, bx, y, uw, 15, up, 0xFFFFB84D, true, mouseX, mouseY, () -> {
            Minecraft.m_91087_().m_91152_(null);
            ArmorUpgradeScreen.request();
        });

        int left = x;
        // The back button exists only on the narrow detail page; it shifts the hint to the right.
        if (!wide() && detailMode && selected != null) {
            final int backW = Math.max(52, this.f_96547_.m_92852_(BACK) + 12);
            ui.button(g, x, y, backW, 15, BACK, 0xFF8A8AA0, true, mouseX, mouseY,
                    () -> detailMode = false);
            left = x + backW + 4;
        }
        // The hint fills the space between the left content and the upgrade button, with a minimum
        // width of 10.
        GalaxyUi.clipped(g, HINT, left, y + 4, Math.max(10, bx - left - 6), 0xFF5A5A70);
    }

    // --------------------------------------------------------------------- //
    // Input
    // --------------------------------------------------------------------- //
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks go to the widget hit areas registered during the last render;
        // everything else falls through to the superclass, including the search box.
        if (button == 0 && ui.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel scrolls the detail pane by 14px per step when the pointer is over it, and
        // otherwise scrolls the list by ROW / 2 anywhere on screen. The event is always consumed.
        if (showDetail() && ArmorWidgets.over(mouseX, mouseY, detailX(), bodyY(), detailW(), bodyH())) {
            detailScroll.scroll(delta, 14);
            return true;
        }
        if (showList()) listScroll.scroll(delta, ROW / 2);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // On the narrow detail page, ESC returns to the list instead of closing the screen.
        if (keyCode == 256 /* ESC */ && !wide() && detailMode && selected != null) {
            detailMode = false; // back to the list, not out of the screen
            return true;
        }
        // Arrow keys are taken before the superclass, so they move the selection even while the
        // search box has focus.
        if (keyCode == 264 /* DOWN */ || keyCode == 265 /* UP */) {
            move(keyCode == 264 ? 1 : -1);
            return true;
        }
        // Enter or keypad Enter opens the detail page only in narrow mode and only when a row is
        // selected.
        if ((keyCode == 257 || keyCode == 335) && selected != null && !wide()) { // ENTER
            detailMode = true;
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * The screen does not pause the game, so ticks keep running and ownership keeps updating while
     * it is open.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }
}
