/*
 * Draws and drives a single-panel client screen over a MasterView snapshot. The panel has a row of
 * six tabs and, on the first four tabs, a master list on the left. Its body either scrolls
 * vertically or, on the talent tree, pans in two axes, and a footer shows a timed notice or the
 * tab's hint. All layout is recomputed each frame from px, py, pw and ph, and each body renderer
 * returns the height it used so the shared scroll can size itself. Buttons and click areas are
 * registered on the MasterUi helper while drawing; their actions send numbered requests through
 * MastersClient.action, and risky ones need two clicks within 3.5 seconds. Tab, focused master and
 * ability filter live in static fields, so a reopened screen starts where the last one stopped.
 */
package com.evsatec.client.masters;

import com.evsatec.client.RushPrompt;
import com.evsatec.client.fight.KiLinkClient;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.fight.KiLinkS2C;
import com.evsatec.masters.MasterHudS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The masters screen: one panel, six tabs, a master sidebar on the first four tabs and a
 * footer line for hints and toasts. The talent tree is the only tab with its own pan space.
 */
public class MastersScreen extends Screen {

    /**
     * Tab indices. They also index TAB_KEYS and TAB_COLORS, equal the digit keys 1 to 6 minus one,
     * and bound the check on view.tab. hasSidebar compares against TAB_COMBOS with <=, so the
     * first four must stay 0 to 3.
     */
    static final int TAB_MASTER = 0, TAB_TREE = 1, TAB_TASKS = 2,
            TAB_COMBOS = 3, TAB_ABILITIES = 4, TAB_REBIRTH = 5;

    /**
     * Suffixes for the tab label keys and the footer hint keys, indexed by tab number. Its length
     * sets the tab count in renderTabs, so a new tab needs an entry here, one in TAB_COLORS and a
     * constant above.
     */
    private static final String[] TAB_KEYS =
            {"master", "tree", "tasks", "combos", "abilities", "rebirth"};
    /**
     * Accent per tab, in TAB_KEYS order: it colours the selected tab's underline, the tab border
     * and the faded border of the body card.
     */
    private static final int[] TAB_COLORS =
            {0xFFFFB84D, 0xFF7CFC72, 0xFF7FE0FF, 0xFFFF5A3D, 0xFFC68CFF, 0xFFFFD54A};

    /** Persists across reopen. */
    private static int lastTab = TAB_MASTER;
    /**
     * Focused master id kept across screens alongside lastTab. It is empty until some master has
     * been focused, and the constructor then falls back to the first master in the view.
     */
    private static String lastFocus = "";

    /**
     * Filter indices for the ability palette. Each one is also the index of its group list in
     * renderAbilities and of its suffix in FILTER_KEYS.
     */
    private static final int FILTER_UNLOCKED = 0;
    private static final int FILTER_ARMOR = 1;
    private static final int FILTER_LOCKED = 2;
    /**
     * Suffixes for the filter chip labels, hints and empty messages. renderAbilities builds one
     * group per entry, so its length must match the filter constants.
     */
    private static final String[] FILTER_KEYS = {"unlocked", "armor", "locked"};
    private static final int ARMOR_COLOR = 0xFF7FE0FF;
    /** The ability palette opens on the unlocked abilities. */
    private static int abilityFilter = FILTER_UNLOCKED;

    /**
     * Label shared by the close button in the title and the remove buttons on loadout slots.
     */
    private static final Component CLOSE = Component.m_237113_("×");

    /**
     * Snapshot being drawn. update swaps it in place, and every renderer reads it again each
     * frame.
     */
    private MasterView view;
    /**
     * Index of the shown tab, 0 to TAB_REBIRTH. Change it through select so that the scroll and
     * lastTab follow.
     */
    private int tab;
    /**
     * Id of the master that the sidebar highlight, the master page, the tree, the offers and the
     * combo cards refer to. It may match no master when the view has none, and current() then
     * returns null.
     */
    private String focus;

    /**
     * Collects hovers, tooltips and click areas for one frame between ui.begin and ui.end in the
     * draw pass.
     */
    private final MasterUi ui = new MasterUi();
    /**
     * Scroll shared by every scrolling tab. It is reset on a tab, focus or ability filter change,
     * so a new page starts at the top.
     */
    private final MasterUi.Scroll scroll = new MasterUi.Scroll();
    /**
     * Separate scroll for the master list, so it keeps its place when tabs change.
     */
    private final MasterUi.Scroll sideScroll = new MasterUi.Scroll();

    // talent tree canvas
    private double treeX, treeY;
    /**
     * Size of the laid-out nodes plus margins. It is recomputed on each tree frame and used to
     * clamp the pan and to size the horizontal bar.
     */
    private int treeContentW, treeContentH;
    /**
     * Id of the node shown in the detail panel. It is looked up in the focused master every frame,
     * so an id that disappears just shows the pick hint; focusMaster clears it.
     */
    @Nullable private String selectedNode;
    /**
     * True from a left press inside the tree viewport until any button release; while it is set,
     * drags pan the tree.
     */
    private boolean dragging;

    // footer feedback
    private Component toast = Component.m_237119_();
    /**
     * Chooses green or red for the footer text while the toast is live.
     */
    private boolean toastGood;
    /**
     * Wall-clock deadline in milliseconds. renderFooter compares it with the current time, so no
     * tick is needed to expire the toast.
     */
    private long toastUntil;
    /** Two-tap confirm: the button that will act, and when the arming expires. */
    private String armed = "";
    /**
     * Wall-clock deadline for the armed id. Once it passes, isArmed is false and the next confirm
     * call arms again.
     */
    private long armedUntil;

    /**
     * Panel rectangle, set in m_7856_. Every layout helper below derives its positions from these
     * four values.
     */
    private int px, py, pw, ph;
    /**
     * Counts m_86600_ calls and serves as the clock for the pulsing node borders and the rebirth
     * button.
     */
    private int ticks;

    /**
     * Picks the view's tab when it is 0 to 5, otherwise lastTab. Picks the view's focus when it is
     * non-empty, otherwise lastFocus, and the first master when that id is unknown. Unlike update,
     * this writes tab and focus directly, so lastTab and lastFocus stay as they were until the
     * user changes them or the screen closes.
     */
    MastersScreen(MasterView view, @Nullable Component notice, boolean good) {
        super(Component.m_237115_("evsatec.masters.title"));
        this.view = view;
        // For example, view.tab = -1 reopens on the remembered tab, while view.tab = 2 forces the
        // tasks tab.
        this.tab = view.tab >= 0 && view.tab <= TAB_REBIRTH ? view.tab : lastTab;
        this.focus = !view.focus.isEmpty() ? view.focus : lastFocus;
        // With an empty master list, focus may keep an id that matches nothing; the renderers then
        // take their null-master paths.
        if (view.master(focus) == null && !view.masters.isEmpty()) focus = view.masters.get(0).id;
        // A notice given at construction shows in the footer for 4.5 seconds.
        if (notice != null) showToast(notice, good);
    }

    /** Accepts a fresh view in place. */
    void update(MasterView v, @Nullable Component notice, boolean good, boolean open) {
        // Replaced first, so the focus fallback below checks against the new master list.
        this.view = v;
        // With open false, the user's tab, focus, scroll and tree pan are kept and only the data
        // changes. With open true, the view's tab and focus win, each going through select or
        // focusMaster, so scroll and pan reset only when they actually change.
        if (open) {
            if (v.tab >= 0 && v.tab <= TAB_REBIRTH) select(v.tab);
            if (!v.focus.isEmpty()) focusMaster(v.focus);
        }
        // Fall back to the first master when the focused one is gone.
        if (view.master(focus) == null && !view.masters.isEmpty()) focusMaster(view.masters.get(0).id);
        // A new notice overwrites any toast still showing and restarts its 4.5 second window.
        if (notice != null) showToast(notice, good);
    }

    /**
     * The footer notice lasts 4500 ms; a later call overwrites text, colour and deadline rather
     * than queueing.
     */
    private void showToast(Component text, boolean good) {
        this.toast = text;
        this.toastGood = good;
        this.toastUntil = System.currentTimeMillis() + 4500L;
    }

    /**
     * Null when focus names no master in the current view; each caller checks for that before
     * using the result.
     */
    @Nullable private MasterView.Master current() { return view.master(focus); }

    /**
     * Sizes the panel to at most 680 by 400, keeps 4 pixels of margin on each side of smaller
     * extents, and centres it. A 500 by 300 area gives pw 492 and ph 292 at 4,4; a 1000-wide area
     * gives pw 680 at px 160.
     */
    @Override
    protected void m_7856_() {
        pw = Math.min(f_96543_ - 8, 680);
        ph = Math.min(f_96544_ - 8, 400);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
    }

    /**
     * The master list shows only on tabs 0 to 3 and only when the panel is at least 380 wide, so
     * narrow screens give the body the full width.
     */
    private boolean hasSidebar() { return tab <= TAB_COMBOS && pw >= 380; }
    /**
     * About a quarter of the panel, bounded to 112..158 by Mth.m_14045_. pw 680 gives 163, cut to
     * 158; pw 400 gives 96, raised to 112.
     */
    private int sideW() { return hasSidebar() ? Mth.m_14045_(pw * 24 / 100, 112, 158) : 0; }
    private int tabsY() { return py + 22; }
    private int bodyTop() { return py + 42; }
    private int footerY() { return py + ph - 19; }
    /**
     * The body starts after the sidebar and a 6 pixel gutter. With pw 680 and a sidebar that is px
     * + 172, and contentW gives 680 - 8 - 172 = 500.
     */
    private int contentX() { return px + 8 + (hasSidebar() ? sideW() + 6 : 0); }
    private int contentW() { return px + pw - 8 - contentX(); }
    /**
     * The height between the tab row and the footer, less 4 pixels and never below 40. ph 400
     * gives 400 - 19 - 4 - 42 = 335.
     */
    private int contentH() { return Math.max(40, footerY() - 4 - bodyTop()); }

    @Override public void m_86600_() { super.m_86600_(); ticks++; }
    @Override public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() {
        // Saves tab and focus for the next screen before super runs. The title's close button and
        // the menu key both call this, so the state is saved on either path.
        lastTab = tab;
        lastFocus = focus;
        super.m_7379_();
    }

    /**
     * Switches tab and resets the shared scroll. Selecting the current tab returns early, so
     * clicking it again keeps the scroll position. The tree pan and sideScroll are left untouched.
     */
    private void select(int newTab) {
        if (newTab == tab) return;
        tab = newTab;
        lastTab = newTab;
        scroll.reset();
    }

    /**
     * Moves focus and clears what belonged to the old master: the scroll, the tree pan and the
     * selected node. Refocusing the same id keeps them.
     */
    private void focusMaster(String id) {
        if (id.equals(focus)) return;
        focus = id;
        lastFocus = id;
        scroll.reset();
        treeX = 0;
        treeY = 0;
        selectedNode = null;
    }

    /** First call arms, a second call for the same id before the arming expires acts. */
    private boolean confirm(String id) {
        // Example: a click at t=0 arms the id and returns false, and another at t=2000 returns
        // true and disarms. A click at t=4000 would arm again instead. There is only one armed
        // slot, so arming a different id replaces the previous one.
        long now = System.currentTimeMillis();
        // Disarming on success means a third quick click arms again rather than firing a second
        // time.
        if (id.equals(armed) && now < armedUntil) { armed = ""; return true; }
        armed = id;
        armedUntil = now + 3500L;
        return false;
    }

    /**
     * Read-only twin of confirm, used to switch labels and colours to the confirm state without
     * changing the armed slot.
     */
    private boolean isArmed(String id) { return id.equals(armed) && System.currentTimeMillis() < armedUntil; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // ui.begin and ui.end bracket the frame, and every hover, tooltip and click area is
        // registered between them. Chrome, sidebar, body and footer draw in that order, so later
        // parts paint over earlier ones.
        ui.begin();
        GalaxyUi.dim(g, f_96543_, f_96544_);
        GalaxyUi.panel(g, px, py, pw, ph, 18);

        renderTitle(g, mouseX, mouseY);
        renderTabs(g, mouseX, mouseY);
        if (hasSidebar()) renderSidebar(g, mouseX, mouseY);

        // Only the tree needs its own routine because it pans in two axes; every other tab goes
        // through the shared vertical scroll.
        switch (tab) {
            case TAB_TREE -> renderTree(g, mouseX, mouseY);
            default -> renderScrolling(g, mouseX, mouseY);
        }
        renderFooter(g, mouseX, mouseY);

        // super draws after the panel and footer, and ui.end then closes the frame with the
        // current mouse position.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        ui.end(g, mouseX, mouseY);
    }

    // ── chrome ───────────────────────────────────────────────────────────────────

    private void renderTitle(GuiGraphics g, int mouseX, int mouseY) {
        Component title = GalaxyUi.bold(f_96539_);
        g.m_280614_(f_96547_, title, px + 10, py + 5, 0xFFF2F2F7, true);

        // The info line and stars are only drawn when they fit beside the title.
        int right = px + pw - 18;
        // TP is truncated to a long before compacting, then followed by two spaces and the level.
        MutableComponent info = Component.m_237110_("evsatec.masters.top.tp",
                Numbers.compact((long) view.tp)).m_6881_()
                .m_130946_("  ").m_7220_(Component.m_237110_("evsatec.masters.top.level", view.level));
        int iw = f_96547_.m_92852_(info);
        // Room for the rebirth stars: 8 pixels per possible rebirth plus 6, and none when the
        // maximum is 0. With max 3, iw 100 and pw 680, ix = px + 662 - 100 - 30 - 6 = px + 526.
        int starsW = view.rebirth.max > 0 ? view.rebirth.max * 8 + 6 : 0;
        int ix = right - iw - starsW - 6;
        // The 8 pixel margin is measured from the end of the bold title text, 10 pixels in from
        // the panel edge.
        if (ix > px + 10 + f_96547_.m_92852_(title) + 8) {
            g.m_280614_(f_96547_, info, ix, py + 5, 0xFF8A8AA0, true);
            if (starsW > 0) {
                MasterUi.stars(g, right - starsW, py + 5, view.rebirth.count, view.rebirth.max, 0xFFFFD54A);
                if (ui.hover(mouseX, mouseY, right - starsW, py + 4, starsW, 10)) {
                    ui.tooltip(List.of(Component.m_237110_("evsatec.masters.top.rebirths",
                            view.rebirth.count, view.rebirth.max, fmt(view.rebirth.statMult))));
                }
            }
        }

        // Close sits 15 pixels in from the right edge, inside the 18 pixels that right reserves,
        // and runs the same close path as the menu key.
        ui.button(g, px + pw - 15, py + 4, 11, 11, CLOSE, 0xFF8A8AA0, true, mouseX, mouseY, this::m_7379_);
    }

    /**
     * Six equal tabs share the panel width less 8 pixels on each side and 3 pixel gaps. pw 680
     * gives (664 - 15) / 6 = 108 each, and any integer remainder is left at the right.
     */
    private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
        int x = px + 8, y = tabsY(), w = pw - 16;
        int n = TAB_KEYS.length;
        int gap = 3;
        int tw = (w - gap * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            // Copy of i for the click lambda, since the loop variable itself changes.
            final int idx = i;
            int tx = x + i * (tw + gap);
            boolean sel = tab == i;
            boolean hover = ui.hover(mouseX, mouseY, tx, y, tw, 16);
            int color = TAB_COLORS[i];
            GalaxyUi.card(g, tx, y, tw, 16, sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826,
                    GalaxyColors.fade(color, sel ? 0.9f : 0.3f));
            if (sel) g.m_280509_(tx + 1, y + 14, tx + tw - 1, y + 16, color);
            Component label = Component.m_237115_("evsatec.masters.tab." + TAB_KEYS[i]);
            Component badge = tabBadge(i);
            int bw = badge == null ? 0 : f_96547_.m_92852_(badge) + 6;
            int lw = f_96547_.m_92852_(label);
            // Label and badge are centred as one block. The label is clipped to what the badge
            // leaves, and the badge is pinned 1 pixel inside the tab's right edge when the label
            // runs long.
            int lx = tx + (tw - lw - bw) / 2;
            GalaxyUi.clipped(g, label, Math.max(tx + 3, lx), y + 4, tw - 6 - bw,
                    sel ? 0xFFFFFFFF : hover ? 0xFFDADAE6 : 0xFF8A8AA0);
            if (badge != null) {
                int bx = Math.min(tx + tw - bw - 1, lx + lw + 4);
                GalaxyUi.card(g, bx, y + 3, bw, 10, GalaxyColors.fade(color, 0.85f), 0);
                g.m_280614_(f_96547_, badge, bx + 3, y + 4, 0xFF101018, false);
            }
            ui.hit(tx, y, tw, 16, () -> select(idx));
        }
    }

    /**
     * The tree badge shows unspent points only when something is left to learn with them. Tasks
     * shows active over the cap, and rebirth shows ! while a rebirth is possible. All other tabs,
     * and the tree with no master, get no badge.
     */
    @Nullable
    private Component tabBadge(int i) {
        MasterView.Master m = current();
        return switch (i) {
            case TAB_TREE -> m != null && m.points > 0 && m.availableCount() > 0
                    ? Component.m_237113_(String.valueOf(m.points)) : null;
            case TAB_TASKS -> view.active.isEmpty() ? null
                    : Component.m_237113_(view.active.size() + "/" + view.activeMax);
            case TAB_REBIRTH -> view.rebirth.can ? Component.m_237113_("!") : null;
            default -> null;
        };
    }

    // ── sidebar: one row per master ──────────────────────────────────────────────

    private void renderSidebar(GuiGraphics g, int mouseX, int mouseY) {
        // Same height as the body. Each master takes a 28 pixel row plus a 2 pixel gap, so 12
        // masters make 360 pixels of content.
        int x = px + 8, y = bodyTop(), w = sideW(), h = footerY() - 4 - y;
        int rowH = 28, gap = 2;
        // The extent is set before the offset is read, so it always matches the current master
        // count.
        sideScroll.setContent(view.masters.size() * (rowH + gap), h);
        int off = sideScroll.offset();
        g.m_280588_(x, y, x + w, y + h);
        ui.clip(y, y + h);
        // Both the drawing clip and ui.clip are undone in the finally block, so an exception while
        // drawing a row cannot leave them in place.
        try {
            int ry = y - off;
            for (MasterView.Master m : view.masters) {
                // Rows wholly outside the band are skipped, so they are neither drawn nor given a
                // click area this frame.
                if (ry + rowH > y && ry < y + h) masterRow(g, m, x, ry, w, rowH, mouseX, mouseY);
                ry += rowH + gap;
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        // The bar sits 2 pixels right of the list, inside the 6 pixel gutter before the body.
        sideScroll.drawBar(g, x + w + 2, y, h);
    }

    private void masterRow(GuiGraphics g, MasterView.Master m, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean sel = m.id.equals(focus);
        boolean hover = ui.hover(mouseX, mouseY, x, y, w, h);
        // m.color is 24-bit RGB. OR-ing in 0xFF000000 makes an opaque ARGB value for fills, while
        // the tooltip styles below take the raw RGB.
        int color = 0xFF000000 | m.color;
        GalaxyUi.card(g, x, y, w, h, sel ? 0xE02A2238 : hover ? 0xD0202030 : 0xA0141420,
                sel ? GalaxyColors.fade(color, 0.9f) : GalaxyColors.fade(0xFF8A8AA0, hover ? 0.5f : 0.2f));

        // Spine strip: the master's colour for disciples, grey otherwise.
        g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, m.disciple ? color : 0xFF5A5A70);

        MasterUi.emblem(g, x + 5, y + 4, 20, m.color, m.icon, !m.disciple);
        int tx = x + 29, tw = w - 33;
        GalaxyUi.clipped(g, GalaxyUi.bold(m.nameText()), tx, y + 4, tw,
                sel ? 0xFFFFFFFF : m.disciple ? 0xFFF2F2F7 : 0xFF8A8AA0);

        Component sub;
        int subColor;
        // Subtitle priority: not a disciple first, then a ready trial, then the rank line tinted
        // halfway toward the master's colour.
        if (!m.disciple) {
            sub = Component.m_237115_("evsatec.masters.side.locked");
            subColor = 0xFF5A5A70;
        } else if (m.trialReady) {
            sub = Component.m_237115_("evsatec.masters.side.trial");
            subColor = 0xFFFFD54A;
        } else {
            sub = Component.m_237110_("evsatec.masters.side.rank", m.rank, m.ranks);
            subColor = GalaxyColors.lerpArgb(0xFF8A8AA0, color, 0.5f);
        }
        // The subtitle is narrowed by 14 pixels to leave room for the points tag at the right.
        GalaxyUi.clipped(g, sub, tx, y + 15, tw - 14, subColor);

        // Same test as the tree tab badge, plus the disciple check.
        if (m.disciple && m.points > 0 && m.availableCount() > 0) {
            Component p = Component.m_237113_("+" + m.points);
            g.m_280614_(f_96547_, p, x + w - f_96547_.m_92852_(p) - 4, y + 15, 0xFF7CFC72, true);
        }

        if (hover) {
            List<Component> tip = new ArrayList<>();
            tip.add(GalaxyUi.bold(m.nameText()).m_130938_(s -> s.m_178520_(m.color)));
            tip.add(m.titleText().m_6881_().m_130938_(s -> s.m_178520_(0xA0A0B4)));
            // A rejection reason replaces the rank, reputation and learned-count summary in the
            // tooltip.
            if (m.lock != null) tip.add(m.lock.m_6881_().m_130938_(s -> s.m_178520_(0xFF7A7A)));
            else tip.add(Component.m_237110_("evsatec.masters.side.tip", m.rank, m.ranks,
                    repName(m.repTier), m.learnedCount(), m.nodes.size()));
            ui.tooltip(tip);
        }
        // Clicking a row moves focus, which also resets the scroll, the tree pan and the node
        // selection.
        ui.hit(x, y, w, h, () -> focusMaster(m.id));
    }

    // ── scrolling tabs: master / tasks / combos / abilities / rebirth ────────────

    private void renderScrolling(GuiGraphics g, int mouseX, int mouseY) {
        int x = contentX(), y = bodyTop(), w = contentW(), h = contentH();
        GalaxyUi.card(g, x, y, w, h, 0xA0101018, GalaxyColors.fade(TAB_COLORS[tab], 0.25f));

        int off = scroll.offset();
        int ix = x + 6, iw = w - 12 - 4; // leave room for the scrollbar
        // The card interior is clipped one pixel inside its border, both for drawing and through
        // ui.clip; the finally block undoes both.
        g.m_280588_(x + 1, y + 1, x + w - 1, y + h - 1);
        ui.clip(y + 1, y + h - 1);
        int used;
        try {
            // Content starts 6 pixels below the card top, shifted up by the scroll offset. Each
            // tab renderer returns the height it used from that point.
            int top = y + 6 - off;
            used = switch (tab) {
                case TAB_MASTER -> renderMaster(g, ix, top, iw, mouseX, mouseY);
                case TAB_TASKS -> renderTasks(g, ix, top, iw, mouseX, mouseY);
                case TAB_COMBOS -> renderCombos(g, ix, top, iw, mouseX, mouseY);
                case TAB_ABILITIES -> renderAbilities(g, ix, top, iw, mouseX, mouseY);
                case TAB_REBIRTH -> renderRebirth(g, ix, top, iw, mouseX, mouseY);
                default -> 0;
            };
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        // The height is only known after drawing, so the extent is set after this frame has
        // already used the offset. The extra 12 covers the 6 pixel padding above and below.
        scroll.setContent(used + 12, h - 2);
        scroll.drawBar(g, x + w - 4, y + 2, h - 4);
    }

    /**
     * Returns the page height for the scroll. With no focused master, only the none message is
     * drawn and its wrapped height returned.
     */
    private int renderMaster(GuiGraphics g, int x, int y0, int w, int mouseX, int mouseY) {
        MasterView.Master m = current();
        if (m == null) {
            return GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.none"), x, y0, w, 0xFF8A8AA0);
        }
        int y = y0;
        int color = 0xFF000000 | m.color;

        // Header: emblem, name, state.
        MasterUi.emblem(g, x, y, 36, m.color, m.icon, !m.disciple);
        // Push, move to x + 44, y + 1 and scale by 1.5 so the name draws at 0,0 in enlarged space,
        // then pop so nothing after it is scaled. The push and pop must stay paired.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 44, y + 1, 0);
        g.m_280168_().m_85841_(1.5f, 1.5f, 1f);
        g.m_280614_(f_96547_, GalaxyUi.bold(m.nameText()), 0, 0, 0xFFFFFFFF, true);
        g.m_280168_().m_85849_();
        GalaxyUi.clipped(g, m.titleText(), x + 44, y + 16, w - 44, GalaxyColors.lerpArgb(0xFF8A8AA0, color, 0.6f));

        Component status = m.disciple
                ? Component.m_237110_("evsatec.masters.page.disciple", m.rank, m.ranks)
                : Component.m_237115_("evsatec.masters.page.not_disciple");
        g.m_280614_(f_96547_, status, x + 44, y + 27, m.disciple ? 0xFF7CFC72 : 0xFFFF5A5A, true);
        // The header block is a fixed 42 pixels, enough for the 36 pixel emblem and the three text
        // lines beside it.
        y += 42;

        // Description + quote.
        y += GalaxyUi.wrapped(g, m.descText(), x, y, w, 0xFFC9C9D6) + 4;
        if (!m.quote.isEmpty()) {
            Component q = Component.m_237113_("“").m_7220_(m.quoteText())
                    .m_130946_("”").m_130938_(s -> s.m_131155_(true));
            // The quote bar's height is measured at w - 8, the same width the quote wraps to, so
            // the bar matches the text.
            g.m_280509_(x, y, x + 2, y + GalaxyUi.wrappedHeight(q, w - 8), color);
            y += GalaxyUi.wrapped(g, q, x + 6, y, w - 8, GalaxyColors.lerpArgb(0xFFFFFFFF, color, 0.35f)) + 6;
        }
        GalaxyUi.separator(g, x, x + w, y, GalaxyColors.fade(color, 0.5f));
        y += 6;

        // Rejection reason, if any.
        if (m.lock != null) {
            int bh = 30;
            GalaxyUi.card(g, x, y, w, bh, 0xC0281418, GalaxyColors.fade(0xFFFF5A5A, 0.7f));
            g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.page.locked")),
                    x + 6, y + 5, 0xFFFF5A5A, true);
            GalaxyUi.clipped(g, m.lock, x + 6, y + 17, w - 12, 0xFFF2F2F7);
            y += bh + 6;
        }

        // Progress bars: rank and reputation.
        int colW = (w - 6) / 2;
        // At or past the top rank the bar is full. Otherwise it is xp over xpNeed, with the
        // divisor at least 1 so a zero need cannot divide by zero: 250 of 1000 gives 0.25.
        boolean max = m.rank >= m.ranks;
        float xpProg = max ? 1f : (float) (m.xp / Math.max(1.0, m.xpNeed));
        g.m_280614_(f_96547_, Component.m_237115_("evsatec.masters.page.rank"), x, y, 0xFF8A8AA0, true);
        g.m_280614_(f_96547_, Component.m_237115_("evsatec.masters.page.rep"), x + colW + 6, y, 0xFF8A8AA0, true);
        y += 11;
        Component xpText = max
                ? Component.m_237110_("evsatec.masters.page.rank_max", m.rank)
                : Component.m_237110_("evsatec.masters.page.rank_bar", m.rank,
                        Numbers.compact((long) m.xp), Numbers.compact((long) m.xpNeed));
        MasterUi.labeledBar(g, x, y, colW, 12, xpProg,
                GalaxyColors.lerpArgb(color, 0xFFFFFFFF, 0.2f), color, xpText);

        // Maps reputation -100..100 onto 0..1: -100 gives 0, 0 gives 0.5 and 60 gives 0.8.
        float repProg = (m.rep + 100) / 200f;
        int repColor = repColor(m.repTier);
        MasterUi.labeledBar(g, x + colW + 6, y, colW, 12, repProg,
                0xFF000000 | GalaxyColors.shade(repColor, 0.7f), repColor,
                Component.m_237110_("evsatec.masters.page.rep_bar", m.rep, repName(m.repTier)));
        if (ui.hover(mouseX, mouseY, x + colW + 6, y, colW, 12)) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.masters.rep.tip." + m.repTier),
                    Component.m_237115_("evsatec.masters.rep.tip")));
        }
        y += 18;

        // Points, done, failed, today.
        int cells = 4;
        // Four cells with 4 pixel gaps: each is (w - 12) / 4, where 12 is the three gaps.
        int cw = (w - 12) / cells;
        // today uses the master's own cap when it is positive, else view.dailyPerMaster, the same
        // fallback paidRow uses for its cap.
        String[][] data = {
                {"evsatec.masters.page.points", String.valueOf(m.points)},
                {"evsatec.masters.page.done", String.valueOf(m.done)},
                {"evsatec.masters.page.failed", String.valueOf(m.failed)},
                {"evsatec.masters.page.today", m.todayDone + "/" + (m.todayMax > 0 ? m.todayMax : view.dailyPerMaster)},
        };
        for (int i = 0; i < cells; i++) {
            int cx = x + i * (cw + 4);
            GalaxyUi.card(g, cx, y, cw, 26, 0xC0181826, GalaxyColors.fade(color, 0.25f));
            GalaxyUi.clipped(g, Component.m_237115_(data[i][0]), cx + 5, y + 4, cw - 10, 0xFF8A8AA0);
            g.m_280614_(f_96547_, GalaxyUi.bold(data[i][1]), cx + 5, y + 15, 0xFFFFFFFF, true);
        }
        y += 32;

        // The trial banner.
        if (m.trialNeeded) {
            int bh = 52;
            GalaxyUi.card(g, x, y, w, bh, 0xC0282010, GalaxyColors.fade(0xFFFFD54A, 0.8f));
            g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237110_("evsatec.masters.page.trial2",
                    m.rank + 1, m.trialIndex, m.trialCount)), x + 6, y + 5, 0xFFFFD54A, true);

            // Without a ready trial the text asks for XP. A goal of 100 or more reads as ready,
            // and anything lower shows the percentage reached.
            Component txt = !m.trialReady
                    ? Component.m_237115_("evsatec.masters.page.trial_xp")
                    : m.trialGoal >= 100
                    ? Component.m_237110_("evsatec.masters.page.trial_ready", m.trialText())
                    : Component.m_237110_("evsatec.masters.page.trial_goal", m.trialGoal, m.trialText());
            GalaxyUi.clipped(g, txt, x + 6, y + 18, w - 120, 0xFFF2F2F7);

            // The goal bar, with quarter ticks.
            int gbw = Math.min(160, w - 130);
            int gby = y + 32;
            g.m_280509_(x + 6, gby, x + 6 + gbw, gby + 6, 0xFF1C1C28);
            // The fill is trialGoal percent of gbw. gbw is at most 160 and leaves 130 pixels for
            // the start button, so a goal of 40 on a 160 bar fills 64 pixels.
            g.m_280509_(x + 6, gby, x + 6 + Math.round(gbw * m.trialGoal / 100f), gby + 6,
                    GalaxyColors.fade(0xFFFFD54A, 0.85f));
            // One-pixel ticks at a quarter, half and three quarters of the bar.
            for (int k = 1; k < 4; k++) g.m_280509_(x + 6 + gbw * k / 4, gby, x + 7 + gbw * k / 4, gby + 6, 0x80000000);
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.masters.page.trial_goal_bar", m.trialGoal),
                    x + 12 + gbw, gby - 1, w - gbw - 130, 0xFF8A8AA0);

            // Start needs a ready trial and no remaining wait. While waiting, the button shows the
            // countdown and stays disabled.
            boolean can = m.trialReady && m.trialWait <= 0;
            Component label = m.trialWait > 0
                    ? Component.m_237110_("evsatec.masters.page.trial_wait", time(m.trialWait))
                    : Component.m_237115_("evsatec.masters.page.trial_start");
            int bw = Math.max(90, f_96547_.m_92852_(label) + 14);
            // Sends action 5 with the master id. It acts on one click, with no confirm step.
            ui.button(g, x + w - bw - 6, y + 18, bw, 16, label, 0xFFFFD54A, can, mouseX, mouseY,
                    () -> MastersClient.action((byte) 5, m.id, "", 0));
            y += bh + 6;
        }

        // Shortcuts to the tabs that do the work.
        int bw = (w - 8) / 3;
        // Three equal shortcut buttons with two 4 pixel gaps. Each only switches tab and shows how
        // many items wait there.
        ui.button(g, x, y, bw, 16, Component.m_237110_("evsatec.masters.page.go_tree", m.availableCount()),
                0xFF7CFC72, true, mouseX, mouseY, () -> select(TAB_TREE));
        ui.button(g, x + bw + 4, y, bw, 16, Component.m_237110_("evsatec.masters.page.go_tasks", m.offers.size()),
                0xFF7FE0FF, true, mouseX, mouseY, () -> select(TAB_TASKS));
        ui.button(g, x + (bw + 4) * 2, y, bw, 16, Component.m_237110_("evsatec.masters.page.go_combos", m.combos.size()),
                0xFFFF5A3D, true, mouseX, mouseY, () -> select(TAB_COMBOS));
        y += 22;

        // Abilities this master teaches.
        if (!m.abilities.isEmpty()) {
            g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.page.teaches")),
                    x, y, 0xFFF2F2F7, true);
            y += 12;
            int cx = x;
            for (String id : m.abilities) {
                MasterView.Ability a = view.ability(id);
                Component name = AbilityTexts.name(id);
                int pw0 = f_96547_.m_92852_(name) + 8;
                if (cx + pw0 > x + w) { cx = x; y += 14; }
                // Coloured only when the view lists the ability at level 1 or more; unknown ids
                // stay grey.
                int c = a != null && a.level > 0 ? 0xFF000000 | a.color : 0xFF8A8AA0;
                GalaxyUi.pill(g, name, cx, y, 0xC0101018, c);
                if (ui.hover(mouseX, mouseY, cx, y, pw0, 11)) {
                    ui.tooltip(List.of(name, AbilityTexts.desc(id)));
                }
                cx += pw0 + 4;
            }
            y += 16;
        }

        y += 2;
        y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.masters.page.howto", view.trialEvery),
                x, y, w, 0xFF5A5A70);
        // The height is everything drawn since y0; renderScrolling passes it to the scroll.
        return y - y0;
    }

    // ── Talent tree ──────────────────────────────────────────────────────────────

    private static final int NODE_W = 124, NODE_H = 40, COL_W = 146, ROW_H = 50, PAD = 6;

    /**
     * Grid cell to pixels: column times 146 and row times 50. That leaves 22 pixels between
     * columns and 10 between rows for the connectors.
     */
    private int nodeX(MasterView.Node n) { return n.x * COL_W; }
    private int nodeY(MasterView.Node n) { return n.y * ROW_H; }

    /**
     * Lays out the focused master's nodes on a grid and pans them by treeX and treeY. Connectors
     * draw first, then nodes, a horizontal bar and the detail panel below. The viewport starts 17
     * pixels under the card top and ends 62 above its bottom, the same numbers inTreeArea uses.
     */
    private void renderTree(GuiGraphics g, int mouseX, int mouseY) {
        int x = contentX(), y = bodyTop(), w = contentW(), h = contentH();
        MasterView.Master m = current();
        GalaxyUi.card(g, x, y, w, h, 0xA0101018, GalaxyColors.fade(TAB_COLORS[TAB_TREE], 0.25f));
        // Without a master only the empty card is drawn; a press in the area still starts a drag,
        // which has nothing to move.
        if (m == null) return;
        int color = 0xFF000000 | m.color;

        // Head: points, currency, progress.
        Component head = Component.m_237110_("evsatec.masters.tree.head", m.nameText(), m.points,
                Numbers.compact((long) view.tp), m.learnedCount(), m.nodes.size());
        GalaxyUi.clipped(g, head, x + 6, y + 5, w - 12, 0xFFF2F2F7);
        // A TP discount, when positive, is right-aligned on the head line.
        if (m.tpDiscount > 0) {
            Component d = Component.m_237110_("evsatec.masters.tree.discount", m.tpDiscount);
            g.m_280614_(f_96547_, d, x + w - f_96547_.m_92852_(d) - 6, y + 5, 0xFF7CFC72, true);
        }

        int detailH = 58;
        int cx = x + 1, cy = y + 17, cw = w - 2, ch = h - 17 - detailH - 4;
        GalaxyUi.separator(g, x + 4, x + w - 4, y + 15, GalaxyColors.fade(color, 0.4f));

        // Content bounds, then clamp the pan.
        int maxX = 0, maxY = 0;
        // Far edges of the laid-out nodes. A node in column 4 ends at 4 * 146 + 124 = 708, which
        // gives treeContentW 728 with the margins.
        for (MasterView.Node n : m.nodes) {
            maxX = Math.max(maxX, nodeX(n) + NODE_W);
            maxY = Math.max(maxY, nodeY(n) + NODE_H);
        }
        treeContentW = maxX + PAD + 14;
        treeContentH = maxY + PAD + 10;
        // The pan is clamped here, once a frame, so drags and wheel steps may overshoot between
        // frames and are pulled back before drawing. With cw 498 and content 728, treeX stays
        // within 0..230; content narrower than the viewport pins it to 0.
        treeX = Mth.m_14008_(treeX, 0, Math.max(0, treeContentW - cw));
        treeY = Mth.m_14008_(treeY, 0, Math.max(0, treeContentH - ch));
        // Screen position of grid cell 0,0: 10 and 8 pixels inside the viewport, minus the pan.
        int ox = cx + 10 - (int) Math.round(treeX);
        int oy = cy + 8 - (int) Math.round(treeY);

        g.m_280588_(cx, cy, cx + cw, cy + ch);
        ui.clip(cy, cy + ch);
        try {
            // Faint grid so panning has something to reference.
            for (int gx = ox - 10; gx < cx + cw; gx += COL_W) g.m_280509_(gx + COL_W - 12, cy, gx + COL_W - 11, cy + ch, 0x10FFFFFF);

            // Connectors first, so nodes paint over them.
            for (MasterView.Node n : m.nodes) {
                // Each requirement id draws one link from that node's right middle to this node's
                // left middle; ids the master does not contain are skipped.
                for (String r : n.req) {
                    MasterView.Node from = m.byId.get(r);
                    if (from == null) continue;
                    int x0 = ox + nodeX(from) + NODE_W, y0 = oy + nodeY(from) + NODE_H / 2;
                    int x1 = ox + nodeX(n), y1 = oy + nodeY(n) + NODE_H / 2;
                    // Gold when both ends are learned, faded gold when only the prerequisite is,
                    // and dim grey while the prerequisite is unlearned.
                    int lc = from.state == 2
                            ? (n.state == 2 ? 0xFFFFB84D : GalaxyColors.fade(0xFFFFB84D, 0.75f))
                            : 0x60A0A0B8;
                    // The elbow is halfway across the gap but at least 6 pixels out. From column 0
                    // to 1, x0 is ox + 124 and x1 is ox + 146, so mid is x0 + 11.
                    int mid = x0 + Math.max(6, (x1 - x0) / 2);
                    if (x1 <= x0) {  // backward link: just a stub
                        MasterUi.line(g, x0, y0, x0 + 6, y0, lc);
                        continue;
                    }
                    // Three segments, horizontal, vertical and horizontal again, stopping 4 pixels
                    // short of x1 for the arrowhead.
                    MasterUi.line(g, x0, y0, mid, y0, lc);
                    MasterUi.line(g, mid, Math.min(y0, y1), mid, Math.max(y0, y1), lc);
                    MasterUi.line(g, mid, y1, x1 - 4, y1, lc);
                    MasterUi.arrowRight(g, x1, y1, lc);
                }
            }

            for (MasterView.Node n : m.nodes) {
                int nx = ox + nodeX(n), ny = oy + nodeY(n);
                // Nodes wholly outside the viewport are neither drawn nor given a click area.
                if (nx + NODE_W < cx || nx > cx + cw || ny + NODE_H < cy || ny > cy + ch) continue;
                drawNode(g, m, n, nx, ny, mouseX, mouseY);
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }

        // Scroll hint: the content usually extends past the viewport.
        if (treeContentW > cw) {
            int by = cy + ch - 3;
            g.m_280509_(cx + 2, by, cx + cw - 2, by + 2, 0x40FFFFFF);
            // The thumb is the visible fraction of the track, at least 16 wide, and slides with
            // treeX over its range. With cw 498 and content 728 it is about 337 wide and sits at
            // cx + 159 when fully panned.
            int barW = Math.max(16, (int) ((cw - 4) * (cw / (float) treeContentW)));
            int barX = cx + 2 + (int) ((cw - 4 - barW) * (treeX / Math.max(1.0, treeContentW - cw)));
            GalaxyUi.hGradient(g, barX, by, barX + barW, by + 2, 0xFFFFB84D, 0xFFFF5A3D);
        }

        // The detail panel fills the bottom 58 pixels, inset 4 at the sides and 2 from the bottom.
        renderNodeDetail(g, m, x + 4, y + h - detailH - 2, w - 8, detailH, mouseX, mouseY);
    }

    private void drawNode(GuiGraphics g, MasterView.Master m, MasterView.Node n,
                          int x, int y, int mouseX, int mouseY) {
        boolean hover = ui.hover(mouseX, mouseY, x, y, NODE_W, NODE_H);
        boolean sel = n.id.equals(selectedNode);
        int color = 0xFF000000 | m.color;

        int bg, border, line2Color;
        Component line2;
        int titleColor = 0xFFF2F2F7;

        // The state codes match stateText: 1 available, 2 learned, 3 the cant_pay text, 4 waiting
        // on rebirths, and anything else locked by rank.
        switch (n.state) {
            case 1 -> {
                // Border brightness follows ticks. Adding n.x * 7 shifts the phase per column, so
                // available nodes in different columns do not pulse in step.
                float pulse = 0.6f + 0.4f * Mth.m_14031_((ticks + n.x * 7) * 0.2f);
                bg = 0xE0142018;
                border = GalaxyColors.lerpArgb(GalaxyColors.fade(0xFF7CFC72, 0.5f), 0xFF7CFC72, pulse);
                line2 = cost(n);
                line2Color = 0xFF7CFC72;
            }
            case 2 -> {
                // Learned nodes mix 30 percent of the master's colour, at the base alpha, into the
                // dark base.
                bg = GalaxyColors.lerpArgb(0xE0141420, (m.color & 0xFFFFFF) | 0xE0000000, 0.3f);
                border = 0xFFFFB84D;
                line2 = Component.m_237115_("evsatec.masters.node.learned");
                line2Color = 0xFFFFB84D;
            }
            case 3 -> {
                bg = 0xE0201A10;
                border = GalaxyColors.fade(0xFFFFD54A, 0.8f);
                line2 = cost(n);
                line2Color = 0xFFFFD54A;
            }
            case 4 -> {
                bg = 0xE01A1426;
                border = GalaxyColors.fade(0xFFC68CFF, 0.8f);
                line2 = Component.m_237110_("evsatec.masters.node.rebirths", n.rebirths);
                line2Color = 0xFFC68CFF;
                titleColor = 0xFF8A8AA0;
            }
            default -> {
                bg = 0xE0101016;
                border = GalaxyColors.fade(0xFF8A8AA0, 0.35f);
                line2 = Component.m_237110_("evsatec.masters.node.rank", n.rank);
                line2Color = 0xFF5A5A70;
                titleColor = 0xFF8A8AA0;
            }
        }
        // Selection overrides every state's border with white.
        if (sel) border = 0xFFFFFFFF;

        GalaxyUi.card(g, x, y, NODE_W, NODE_H, hover ? GalaxyColors.lerpArgb(bg, 0xE0303048, 0.4f) : bg, border);
        // The top highlight line uses the master's colour for learned nodes and the border colour
        // otherwise.
        g.m_280509_(x + 1, y + 1, x + NODE_W - 1, y + 2, GalaxyColors.fade(n.state == 2 ? color : border, 0.6f));

        // Type pill: the glyph alone says little, so the name travels in the tooltip.
        int ic = typeColor(n.type);
        // A 14 pixel icon square at 4,5 holds the type glyph, centred on x + 11.
        GalaxyUi.card(g, x + 4, y + 5, 14, 14, GalaxyColors.fade(ic, 0.25f), GalaxyColors.fade(ic, 0.8f));
        Component glyph = Component.m_237113_(typeGlyph(n.type));
        g.m_280614_(f_96547_, glyph, x + 11 - f_96547_.m_92852_(glyph) / 2, y + 8, ic, false);

        GalaxyUi.clipped(g, GalaxyUi.bold(n.nameText()), x + 22, y + 6, NODE_W - 26, titleColor);
        GalaxyUi.clipped(g, line2, x + 6, y + 26, NODE_W - 12, line2Color);

        if (hover) {
            List<Component> tip = new ArrayList<>();
            tip.add(GalaxyUi.bold(n.nameText()).m_130938_(s -> s.m_178520_(m.color)));
            tip.add(Component.m_237115_("evsatec.masters.type." + n.type)
                    .m_130938_(s -> s.m_178520_(ic & 0xFFFFFF)));
            if (!n.desc.isEmpty()) tip.add(n.descText());
            tip.add(stateText(n));
            ui.tooltip(tip);
        }
        // A click only selects the node; learning happens through the detail panel's button.
        ui.hit(x, y, NODE_W, NODE_H, () -> selectedNode = n.id);
    }

    private void renderNodeDetail(GuiGraphics g, MasterView.Master m, int x, int y, int w, int h,
                                  int mouseX, int mouseY) {
        // Looks the selection up in the focused master on every frame; no selection, or an id the
        // master lacks, shows the pick hint.
        MasterView.Node n = selectedNode == null ? null : m.byId.get(selectedNode);
        GalaxyUi.card(g, x, y, w, h, 0xD0141420, GalaxyColors.fade(0xFF000000 | m.color, 0.5f));

        if (n == null) {
            GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.tree.pick"), x + 8, y + 8, w - 16, 0xFF8A8AA0);
            return;
        }

        int ic = typeColor(n.type);
        Component nodeName = GalaxyUi.bold(n.nameText());
        g.m_280614_(f_96547_, nodeName, x + 8, y + 6, 0xFFFFFFFF, true);
        Component type = Component.m_237115_("evsatec.masters.type." + n.type);
        g.m_280614_(f_96547_, type, x + 12 + f_96547_.m_92852_(nodeName), y + 6, ic, true);

        // The text column stops 130 pixels short of the right, where the costs and the learn
        // button sit.
        int textW = w - 130;
        int ty = y + 18;
        if (!n.desc.isEmpty()) ty += GalaxyUi.wrapped(g, n.descText(), x + 8, ty, textW, 0xFFC9C9D6);

        // Requirements as colour, not prose: green met, red not.
        List<Component> reqs = new ArrayList<>();
        // Rank counts as at least 1, so a master at rank 0 meets rank-1 requirements.
        reqs.add(Component.m_237110_("evsatec.masters.node.req_rank", n.rank)
                .m_130938_(s -> s.m_178520_(Math.max(1, m.rank) >= n.rank ? 0x7CFC72 : 0xFF5A5A)));
        for (String r : n.req) {
            MasterView.Node rn = m.byId.get(r);
            // A prerequisite counts as met only when learned. An id missing from the master shows
            // as the raw id, marked unmet.
            boolean ok = rn != null && rn.state == 2;
            reqs.add(Component.m_237113_(ok ? "✓ " : "✗ ").m_7220_(rn == null ? Component.m_237113_(r) : rn.nameText())
                    .m_130938_(s -> s.m_178520_(ok ? 0x7CFC72 : 0xFF5A5A)));
        }
        // The rebirth requirement is met once the current rebirth count reaches the node's number.
        if (n.rebirths > 0) {
            reqs.add(Component.m_237110_("evsatec.masters.node.rebirths", n.rebirths)
                    .m_130938_(s -> s.m_178520_(view.rebirth.count >= n.rebirths ? 0x7CFC72 : 0xC68CFF)));
        }
        // Requirements run in one line, kept at least 12 pixels above the panel bottom.
        int rx = x + 8, ry = Math.min(ty + 2, y + h - 12);
        for (Component c : reqs) {
            int cw = f_96547_.m_92852_(c);
            if (rx + cw > x + textW) break;  // stop when out of room
            g.m_280614_(f_96547_, c, rx, ry, 0xFFFFFFFF, true);
            rx += cw + 8;
        }

        // Cost + the one button that matters.
        int bx = x + w - 116;
        // Learned nodes show only the learned label, with no cost lines and no button.
        if (n.state == 2) {
            g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.node.learned")),
                    bx + 8, y + 22, 0xFFFFB84D, true);
            return;
        }
        // Each cost turns red when its balance, points or TP, falls short.
        g.m_280614_(f_96547_, Component.m_237110_("evsatec.masters.node.cost_pts", n.pts, m.points),
                bx, y + 8, m.points >= n.pts ? 0xFFF2F2F7 : 0xFFFF5A5A, true);
        g.m_280614_(f_96547_, Component.m_237110_("evsatec.masters.node.cost_tp", Numbers.compact(n.tpCost)),
                bx, y + 19, view.tp >= n.tpCost ? 0xFFF2F2F7 : 0xFFFF5A5A, true);

        // The button is live only for state 1 on a disciple, and sends action 1 with the master
        // and node ids.
        boolean can = n.state == 1 && m.disciple;
        ui.button(g, bx, y + h - 22, 108, 16, Component.m_237115_("evsatec.masters.node.learn"),
                0xFF7CFC72, can, mouseX, mouseY, () -> MastersClient.action((byte) 1, m.id, n.id, 0));
    }

    private Component cost(MasterView.Node n) {
        return Component.m_237110_("evsatec.masters.node.cost", n.pts, Numbers.compact(n.tpCost));
    }

    private Component stateText(MasterView.Node n) {
        return switch (n.state) {
            case 1 -> Component.m_237110_("evsatec.masters.node.available",
                    n.pts, Numbers.compact(n.tpCost)).m_130938_(s -> s.m_178520_(0x7CFC72));
            case 2 -> Component.m_237115_("evsatec.masters.node.learned")
                    .m_130938_(s -> s.m_178520_(0xFFB84D));
            case 3 -> Component.m_237110_("evsatec.masters.node.cant_pay",
                    n.pts, Numbers.compact(n.tpCost)).m_130938_(s -> s.m_178520_(0xFFD54A));
            case 4 -> Component.m_237110_("evsatec.masters.node.rebirths", n.rebirths)
                    .m_130938_(s -> s.m_178520_(0xC68CFF));
            default -> Component.m_237110_("evsatec.masters.node.locked", n.rank)
                    .m_130938_(s -> s.m_178520_(0x8A8AA0));
        };
    }

    /**
     * Glyph per node type for the icon square; unknown types show ?.
     */
    static String typeGlyph(String type) {
        return switch (type) {
            case "ability" -> "✦";
            case "ability_up" -> "+";
            case "combo" -> "C";
            case "technique" -> "T";
            case "stat" -> "▲";
            case "ki" -> "K";
            case "passive" -> "P";
            case "skill" -> "★";
            default -> "?";
        };
    }

    /**
     * Accent per node type, used by the icon square, the tooltip's type line and the detail
     * header; unknown types are grey.
     */
    static int typeColor(String type) {
        return switch (type) {
            case "ability" -> 0xFFC68CFF;
            case "ability_up" -> 0xFFB39DDB;
            case "combo" -> 0xFFFF7A4D;
            case "technique" -> 0xFF7FE0FF;
            case "stat" -> 0xFF7CFC72;
            case "ki" -> 0xFF4FC3F7;
            case "passive" -> 0xFFFFD54A;
            case "skill" -> 0xFFFF5AA6;
            default -> 0xFF8A8AA0;
        };
    }

    // ── Tasks ────────────────────────────────────────────────────────────────────

    private int renderTasks(GuiGraphics g, int x, int y0, int w, int mouseX, int mouseY) {
        // Returns the page height. The order is the upkeep card, the active tasks of every master,
        // then the focused master's offers, its paid row and the rules.
        int y = y0;

        // Assignment upkeep, before the work below, when the server sends it.
        if (view.tpUpkeep != null) {
            // The card returns its own height, and 8 pixels of gap follow it.
            y += upkeepCard(g, view.tpUpkeep, x, y, w, mouseX, mouseY) + 8;
        }

        // ── Active, across all masters.
        Component head = Component.m_237110_("evsatec.masters.tasks.active",
                view.active.size(), view.activeMax, view.dailyUsed, view.dailyMax);
        g.m_280614_(f_96547_, GalaxyUi.bold(head), x, y, 0xFFF2F2F7, true);
        y += 13;
        // With nothing active, a placeholder line stands under the header.
        if (view.active.isEmpty()) {
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.tasks.none_active"),
                    x, y, w, 0xFF5A5A70) + 6;
        }
        for (MasterView.Task t : view.active) {
            y += activeCard(g, t, x, y, w, mouseX, mouseY) + 5;
        }

        // ── Offers of the selected master.
        y += 4;
        MasterView.Master m = current();
        // With no focused master the page ends after the active tasks.
        if (m == null) return y - y0;

        GalaxyUi.separator(g, x, x + w, y, GalaxyColors.fade(0xFF000000 | m.color, 0.5f));
        y += 6;
        g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237110_("evsatec.masters.tasks.offers", m.nameText())),
                x, y, 0xFF000000 | m.color, true);
        // The refresh countdown shows only for disciples with a positive time left.
        if (m.disciple && m.offersIn > 0) {
            Component r = Component.m_237110_("evsatec.masters.tasks.refresh", time(m.offersIn));
            g.m_280614_(f_96547_, r, x + w - f_96547_.m_92852_(r), y, 0xFF5A5A70, true);
        }
        y += 13;

        if (!m.disciple) {
            // Explain what blocks access instead of a dead end.
            Component lock = m.lock != null ? m.lock : Component.m_237115_("evsatec.masters.page.not_disciple");
            // The lock text's height is added to the return without advancing y, which ends the
            // page there.
            return y - y0 + GalaxyUi.wrapped(g, lock, x, y, w, 0xFFFF5A5A) + 4;
        }

        // At the lowest reputation tier, explain penance.
        if (m.repTier == 0) {
            y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.masters.tasks.penance", m.nameText()),
                    x, y, w, 0xFFFF5A5A) + 4;
        }

        // ── The paid route: reroll offers or buy an extra task.
        y += paidRow(g, m, x, y, w, mouseX, mouseY);

        // An empty offer list gets a single no-offers line in place of cards.
        if (m.offers.isEmpty()) {
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.tasks.no_offers"),
                    x, y, w, 0xFF5A5A70) + 4;
        }
        for (MasterView.Task t : m.offers) {
            y += offerCard(g, m, t, x, y, w, mouseX, mouseY) + 5;
        }

        // Rules.
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.tasks.rules"),
                x, y + 2, w, 0xFF5A5A70) + 2;
        return y - y0;
    }

    // ── Assignment upkeep: the TP bonus gate ──

    /**
     * The TP bonus multiplier and what keeps it active: assignments, kills and an item
     * offering, each with its progress. Returns the card height.
     */
    private int upkeepCard(GuiGraphics g, MasterView.TpUpkeep u, int x, int y, int w, int mouseX, int mouseY) {
        boolean active = u.active;
        int color = active ? 0xFF7CFC72 : 0xFFFFD54A;

        Component explain = Component.m_237115_(
                active ? "evsatec.masters.tpbonus.explain_active" : "evsatec.masters.tpbonus.explain");
        int explainH = GalaxyUi.wrappedHeight(explain, w - 16);

        // Each row appears only when it has something to show: assignments or kills needed above
        // zero, or a non-empty item list.
        boolean rowA = u.needAssignments > 0;
        boolean rowK = u.needKills > 0;
        boolean rowI = !u.items.isEmpty();
        // The height is fixed before drawing so the background goes down first, and it must add
        // the same 15, 15 and 21 the rows below advance by. With all three rows and an 18 pixel
        // explanation: 20 + 15 + 15 + 21 + 18 + 6 = 95.
        int h = 20 + (rowA ? 15 : 0) + (rowK ? 15 : 0) + (rowI ? 21 : 0) + explainH + 6;

        GalaxyUi.card(g, x, y, w, h, 0xC0181826, GalaxyColors.fade(color, 0.7f));
        g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, color);

        // The headline: the current multiplier.
        Component title = GalaxyUi.bold(Component.m_237110_("evsatec.masters.tpbonus.title",
                "x" + fmt(u.mult)));
        g.m_280614_(f_96547_, title, x + 8, y + 5, 0xFFFFB84D, true);

        Component state = GalaxyUi.bold(Component.m_237115_(
                active ? "evsatec.masters.tpbonus.state_active" : "evsatec.masters.tpbonus.state_dormant"));
        int stateW = f_96547_.m_92852_(state) + 8;
        // The state pill is right-aligned, and the tier text is clipped to end 4 pixels before it,
        // keeping at least 10 pixels.
        int stateX = x + w - stateW - 6;
        GalaxyUi.pill(g, state, stateX, y + 4, GalaxyColors.fade(color, 0.18f), color);

        Component tier = Component.m_237110_("evsatec.masters.tpbonus.tier", u.tier, u.tiers);
        int tierX = x + 14 + f_96547_.m_92852_(title);
        GalaxyUi.clipped(g, tier, tierX, y + 5, Math.max(10, stateX - tierX - 4), 0xFF8A8AA0);

        if (ui.hover(mouseX, mouseY, x, y, w, 16)) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.masters.tpbonus.title_tip")));
        }

        int ty = y + 20;
        // Labels take half the inner width, up to 150; bars fill the rest and are at least 40
        // wide.
        int labelW = Math.min(150, (w - 16) / 2);
        int barX = x + 8 + labelW + 6;
        int barW = Math.max(40, x + w - 8 - barX);

        if (rowA) {
            upkeepRow(g, Component.m_237115_("evsatec.masters.tpbonus.row_assignments"),
                    u.haveAssignments, u.needAssignments, x + 8, ty, labelW, barX, barW);
            ty += 15;
        }
        if (rowK) {
            upkeepRow(g, Component.m_237115_("evsatec.masters.tpbonus.row_kills"),
                    u.haveKills, u.needKills, x + 8, ty, labelW, barX, barW);
            ty += 15;
        }
        if (rowI) {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.masters.tpbonus.row_offering"),
                    x + 8, ty + 5, labelW, u.offered ? 0xFF7CFC72 : 0xFFF2F2F7);
            // Button on the right, item icons to its left.
            int bx;
            // Once offered, a done pill replaces the button. bx is set on both paths, so the item
            // icons stop before whatever sits at the right.
            if (u.offered) {
                Component done = Component.m_237115_("evsatec.masters.tpbonus.offered_pill");
                int dw = f_96547_.m_92852_(done) + 8;
                bx = x + w - 6 - dw;
                GalaxyUi.pill(g, done, bx, ty + 4, GalaxyColors.fade(0xFF7CFC72, 0.18f), 0xFF7CFC72);
            } else {
                // Two-tap: the first click arms tp_offering and relabels the button, and a second
                // within 3.5 seconds sends action 17.
                String id = "tp_offering";
                boolean armedNow = isArmed(id);
                // The button is greyed when canOffer is false, and its tooltip then switches to
                // the missing-items text.
                boolean can = u.canOffer();
                Component label = Component.m_237115_(
                        armedNow ? "evsatec.masters.tpbonus.offer_confirm" : "evsatec.masters.tpbonus.offer_btn");
                int bw = f_96547_.m_92852_(label) + 12;
                bx = x + w - 6 - bw;
                ui.button(g, bx, ty + 2, bw, 15, label, armedNow ? 0xFFFFD54A : 0xFF7CFC72, can,
                        mouseX, mouseY, () -> {
                            if (confirm(id)) MastersClient.action((byte) 17, "", "", 0);
                        });
                if (ui.hover(mouseX, mouseY, bx, ty + 2, bw, 15)) {
                    ui.tooltip(List.of(Component.m_237115_(
                            can ? "evsatec.masters.tpbonus.offer_tip"
                                    : "evsatec.masters.tpbonus.offer_missing_tip")));
                }
            }
            // The items themselves, as many as fit.
            int ix = barX;
            for (MasterView.UpkeepItem it : u.items) {
                // An id that resolves to nothing, or to Items.f_41852_, gets ItemStack.f_41583_.
                // The m_41619_ checks below then skip its icon and tooltip, while the amount still
                // prints.
                Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(it.id()));
                ItemStack stack = item != null && item != Items.f_41852_ ? new ItemStack(item) : ItemStack.f_41583_;
                // Once offered, every item reads as enough and shows its full count. Before that
                // the held amount is capped at the count, so 40 held of 32 reads 32/32.
                boolean enough = u.offered || it.have() >= it.count();
                Component amount = Component.m_237113_(
                        u.offered ? String.valueOf(it.count())
                                : Numbers.compact(Math.min(it.have(), it.count())) + "/" + it.count());
                int iw = 18 + f_96547_.m_92852_(amount) + 8;
                // An item that would reach within 4 pixels of the button stops the loop; the
                // remaining items are not shown.
                if (ix + iw > bx - 4) break;
                if (!stack.m_41619_()) g.m_280480_(stack, ix, ty + 1);
                g.m_280614_(f_96547_, amount, ix + 18, ty + 5, enough ? 0xFF7CFC72 : 0xFFFF5A5A, true);
                if (!stack.m_41619_() && ui.hover(mouseX, mouseY, ix, ty, iw - 4, 18)) {
                    ui.tooltip(List.of(stack.m_41786_(), Component.m_237110_(
                            "evsatec.masters.tpbonus.item_tip", it.have(), it.count())));
                }
                ix += iw;
            }
            ty += 21;
        }

        // The explanation goes last, wrapped to the width it was measured at above.
        GalaxyUi.wrapped(g, explain, x + 8, ty + 1, w - 16, 0xFF5A5A70);
        return h;
    }

    /**
     * One bar row. Progress is 1 when nothing is needed, otherwise have over need capped at 1.
     * With have 7 and need 5 the row turns green and reads ✔ 5 / 5; with have 2 it reads 2 / 5 at
     * 0.4.
     */
    private void upkeepRow(GuiGraphics g, Component label, int have, int need, int x, int y,
                           int labelW, int barX, int barW) {
        boolean ok = have >= need;
        GalaxyUi.clipped(g, label, x, y + 2, labelW, ok ? 0xFF7CFC72 : 0xFFF2F2F7);
        float prog = need <= 0 ? 1f : Math.min(1f, have / (float) need);
        Component text = Component.m_237113_((ok ? "✔ " : "") + Numbers.compact(Math.min(have, need))
                + " / " + Numbers.compact(need));
        int c = ok ? 0xFF7CFC72 : 0xFFFFD54A;
        MasterUi.labeledBar(g, barX, y, barW, 11, prog, GalaxyColors.lerpArgb(c, 0xFFFFFFFF, 0.25f), c, text);
    }

    // ── Paid route: offers and extra tasks bought with zeni ──

    private int paidRow(GuiGraphics g, MasterView.Master m, int x, int y, int w, int mouseX, int mouseY) {
        // Returns the row height, or 0 when the row is hidden. max repeats the per-master cap
        // fallback used on the master page.
        int max = m.todayMax > 0 ? m.todayMax : view.dailyPerMaster;
        // Capped when either the shared daily count or this master's count is used up. Tier 0
        // never counts as capped, so it never gets the extra-task button.
        boolean capped = m.repTier != 0 && (view.dailyUsed >= view.dailyMax || m.todayDone >= max);
        // extraPrice 0 hides the extra button, and a negative price shows it as sold out and
        // disabled.
        boolean extra = capped && view.extraPrice != 0;
        // The offers button shows only when it has a price and the offers are either waiting on a
        // refresh or empty.
        boolean offers = view.offersPrice > 0 && (m.offersIn > 0 || m.offers.isEmpty());
        if (!capped && !offers) return 0;

        int h = 18;
        // Buttons stack leftward from the right edge, each followed by 4 pixels: the offers button
        // is outermost and the extra button sits to its left.
        int bx = x + w;

        if (offers) {
            // Arming ids are per master, so arming one master's button does not arm another's. A
            // second click within 3.5 seconds sends action 15.
            String id = "offers:" + m.id;
            boolean armedNow = isArmed(id);
            Component label = armedNow
                    ? Component.m_237110_("evsatec.masters.paid.confirm",
                    Numbers.compact(view.offersPrice))
                    : Component.m_237110_("evsatec.masters.paid.offers_btn",
                    Numbers.compact(view.offersPrice));
            int bw = f_96547_.m_92852_(label) + 12;
            bx -= bw;
            // Enabled only when zeni covers the price; the tooltip shows both amounts in full.
            boolean afford = view.zeni >= view.offersPrice;
            ui.button(g, bx, y + 1, bw, 15, label, armedNow ? 0xFFFFD54A : 0xFF7FE0FF, afford,
                    mouseX, mouseY, () -> {
                        if (confirm(id)) MastersClient.action((byte) 15, m.id, "", 0);
                    });
            if (ui.hover(mouseX, mouseY, bx, y + 1, bw, 15)) {
                ui.tooltip(List.of(Component.m_237110_("evsatec.masters.paid.offers_tip",
                        Numbers.full(view.offersPrice), m.nameText(), Numbers.full(view.zeni))));
            }
            bx -= 4;
        }

        if (extra) {
            boolean soldOut = view.extraPrice < 0;
            String id = "extra:" + m.id;
            // A sold-out button is never shown as armed, so its label stays fixed.
            boolean armedNow = !soldOut && isArmed(id);
            Component label = soldOut
                    ? Component.m_237115_("evsatec.masters.paid.extra_none")
                    : armedNow
                    ? Component.m_237110_("evsatec.masters.paid.confirm",
                    Numbers.compact(view.extraPrice))
                    : Component.m_237110_("evsatec.masters.paid.extra_btn",
                    Numbers.compact(view.extraPrice));
            int bw = f_96547_.m_92852_(label) + 12;
            bx -= bw;
            boolean afford = !soldOut && view.zeni >= view.extraPrice;
            ui.button(g, bx, y + 1, bw, 15, label, armedNow ? 0xFFFFD54A : 0xFF7CFC72, afford,
                    mouseX, mouseY, () -> {
                        // The second click within 3.5 seconds sends action 14 with the master id.
                        if (confirm(id)) MastersClient.action((byte) 14, m.id, "", 0);
                    });
            if (ui.hover(mouseX, mouseY, bx, y + 1, bw, 15)) {
                ui.tooltip(List.of(soldOut
                        ? Component.m_237115_("evsatec.masters.paid.extra_none_tip")
                        : Component.m_237110_("evsatec.masters.paid.extra_tip",
                        Numbers.full(view.extraPrice), m.nameText(), Numbers.full(view.zeni))));
            }
            bx -= 4;
        }

        // The reason names whichever limit is hit, checking the shared one first: with 3 of 3
        // daily used it shows 3/3 even if this master's own count is lower.
        Component why = capped
                ? Component.m_237110_("evsatec.masters.paid.capped",
                view.dailyUsed >= view.dailyMax
                        ? view.dailyUsed + "/" + view.dailyMax : m.todayDone + "/" + max)
                : Component.m_237115_("evsatec.masters.paid.wait");
        // Clipped to the space left of the buttons, but at least 20 pixels.
        GalaxyUi.clipped(g, why, x, y + 5, Math.max(20, bx - x - 4), capped ? 0xFFFFD54A : 0xFF5A5A70);
        // 18 for the row plus 4 of gap below it.
        return h + 4;
    }

    private int activeCard(GuiGraphics g, MasterView.Task t, int x, int y, int w, int mouseX, int mouseY) {
        int color = 0xFF000000 | t.color;
        Component desc = t.descText();
        int descH = t.desc.isEmpty() ? 0 : GalaxyUi.wrappedHeight(desc, w - 16);
        // Card height: 46 for the title, objective, bar and button row, plus the wrapped
        // description.
        int h = 46 + descH;

        // Urgent when less than five minutes remain. A negative seconds value shows no time text
        // and is never urgent.
        boolean urgent = t.seconds >= 0 && t.seconds < 300;
        // Tracked tasks get a lighter background and a stronger border; urgent ones switch the
        // border to red.
        GalaxyUi.card(g, x, y, w, h, t.tracked ? 0xD0202436 : 0xC0181826,
                GalaxyColors.fade(urgent ? 0xFFFF5A5A : color, t.tracked ? 0.95f : 0.5f));
        g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, color);

        Component taskName = GalaxyUi.bold(t.nameText());
        g.m_280614_(f_96547_, taskName, x + 8, y + 5, 0xFFFFFFFF, true);
        Component who = t.masterText().m_6881_().m_130938_(s -> s.m_178520_(t.color));
        g.m_280614_(f_96547_, who, x + 12 + f_96547_.m_92852_(taskName), y + 5, color, true);

        Component left = t.seconds < 0 ? Component.m_237119_()
                : Component.m_237110_("evsatec.masters.tasks.left", time(t.seconds));
        g.m_280614_(f_96547_, left, x + w - f_96547_.m_92852_(left) - 6, y + 5, urgent ? 0xFFFF5A5A : 0xFF8A8AA0, true);

        int ty = y + 17;
        if (descH > 0) {
            GalaxyUi.wrapped(g, desc, x + 8, ty, w - 16, 0xFFB8B8C8);
            ty += descH;
        }

        // Objective + progress.
        float prog = (float) (t.progress / Math.max(1.0, t.amount));
        // The bar width leaves 210 pixels at the right for the buttons and is never under 40.
        // Progress is progress over amount, with amount at least 1.
        int barW = w - 16 - 210;
        Component objective = t.objectiveText();
        Component barText = Component.m_237113_(Numbers.compact((long) t.progress) + " / " + Numbers.compact((long) t.amount));
        GalaxyUi.clipped(g, objective, x + 8, ty + 2, Math.max(40, barW), 0xFFF2F2F7);
        MasterUi.labeledBar(g, x + 8, ty + 13, Math.max(40, barW), 11, prog,
                GalaxyColors.lerpArgb(color, 0xFFFFFFFF, 0.25f), color, barText);

        // Right-aligned actions. Order matters: the destructive one at the far edge.
        int bx = x + w - 6, by = ty + 6;
        // The arming id holds both master and task, so each card arms on its own. A second click
        // within 3.5 seconds sends action 3.
        String abandonId = "abandon:" + t.master + ":" + t.id;
        boolean armedNow = isArmed(abandonId);
        Component ab = armedNow
                ? Component.m_237115_("evsatec.masters.tasks.abandon_confirm")
                : Component.m_237115_("evsatec.masters.tasks.abandon");
        int abW = f_96547_.m_92852_(ab) + 12;
        bx -= abW;
        ui.button(g, bx, by, abW, 15, ab, armedNow ? 0xFFFF5A5A : 0xFF8A8AA0, true, mouseX, mouseY, () -> {
            if (confirm(abandonId)) MastersClient.action((byte) 3, t.master, t.id, 0);
        });
        if (ui.hover(mouseX, mouseY, bx, by, abW, 15)) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.masters.tasks.abandon_tip")));
        }

        // Deliver appears only when the task allows it and acts on one click, with action 4.
        if (t.deliver) {
            Component dl = Component.m_237115_("evsatec.masters.tasks.deliver");
            int dw = f_96547_.m_92852_(dl) + 12;
            bx -= dw + 4;
            ui.button(g, bx, by, dw, 15, dl, 0xFF7CFC72, true, mouseX, mouseY,
                    () -> MastersClient.action((byte) 4, t.master, t.id, 0));
        }

        // Track toggles with action 10; the label and colour show the current tracking state.
        Component tr = t.tracked ? Component.m_237115_("evsatec.masters.tasks.tracking")
                : Component.m_237115_("evsatec.masters.tasks.track");
        int trW = f_96547_.m_92852_(tr) + 12;
        bx -= trW + 4;
        ui.button(g, bx, by, trW, 15, tr, t.tracked ? 0xFFFFB84D : 0xFF7FE0FF, true, mouseX, mouseY,
                () -> MastersClient.action((byte) 10, t.master, t.id, 0));

        return h;
    }

    private int offerCard(GuiGraphics g, MasterView.Master m, MasterView.Task t, int x, int y, int w, int mouseX, int mouseY) {
        // Penance offers use red instead of the master's colour for the border and spine.
        int color = t.penance ? 0xFFFF5A5A : 0xFF000000 | m.color;
        Component desc = t.descText();
        // The text column leaves 110 pixels at the right for the 88 pixel accept button and its
        // margins.
        int textW = w - 110;
        int descH = t.desc.isEmpty() ? 0 : GalaxyUi.wrappedHeight(desc, textW);
        // The height is at least 44, otherwise 42 plus the description.
        int h = Math.max(44, 42 + descH);

        GalaxyUi.card(g, x, y, w, h, 0xC0141420, GalaxyColors.fade(color, 0.45f));
        g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, color);

        Component taskName = GalaxyUi.bold(t.nameText());
        g.m_280614_(f_96547_, taskName, x + 8, y + 5, 0xFFFFFFFF, true);
        if (t.penance) {
            Component p = Component.m_237115_("evsatec.masters.tasks.penance_pill");
            GalaxyUi.pill(g, p, x + 14 + f_96547_.m_92852_(taskName), y + 3, 0xC0281418, 0xFFFF5A5A);
        }

        int ty = y + 17;
        if (descH > 0) {
            GalaxyUi.wrapped(g, desc, x + 8, ty, textW, 0xFFB8B8C8);
            ty += descH;
        }
        GalaxyUi.clipped(g, t.objectiveText(), x + 8, ty + 2, textW, 0xFFF2F2F7);

        // Rewards, coloured like the things they are.
        MutableComponent rewards = Component.m_237119_();
        // XP shows only when positive and reputation always. TP, zeni and gems show only when
        // positive, each in its own colour and preceded by two spaces.
        if (t.xpReal > 0) rewards.m_7220_(Component.m_237110_("evsatec.masters.tasks.r_xp",
                        Numbers.compact((long) t.xpReal))
                .m_130938_(s -> s.m_178520_(m.color)));
        rewards.m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237110_("evsatec.masters.tasks.r_rep", t.rep)
                        .m_130938_(s -> s.m_178520_(0x7CFC72)));
        if (t.tpReward > 0) rewards.m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237110_("evsatec.masters.tasks.r_tp", Numbers.compact(t.tpReward))
                        .m_130938_(s -> s.m_178520_(0x7FE0FF)));
        if (t.zeniReward > 0) rewards.m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237110_("evsatec.masters.tasks.r_zeni", Numbers.compact(t.zeniReward))
                        .m_130938_(s -> s.m_178520_(0xFFD54A)));
        if (t.gemsReward > 0) rewards.m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237110_("evsatec.masters.tasks.r_gems", Numbers.compact(t.gemsReward))
                        .m_130938_(s -> s.m_178520_(0xC68CFF)));
        GalaxyUi.clipped(g, rewards, x + 8, ty + 14, textW, 0xFFFFFFFF);

        // Limit + accept.
        Component limit = Component.m_237110_("evsatec.masters.tasks.limit", time(t.minutes * 60));
        // The limit arrives in minutes and is converted to seconds for time(), so 90 minutes reads
        // 1h 30m.
        g.m_280614_(f_96547_, limit, x + w - f_96547_.m_92852_(limit) - 8, y + 5, 0xFF8A8AA0, true);
        // Accept acts on one click, sending action 2 with the master and task ids.
        ui.button(g, x + w - 96, y + h - 21, 88, 16, Component.m_237115_("evsatec.masters.tasks.accept"),
                0xFF7CFC72, true, mouseX, mouseY, () -> MastersClient.action((byte) 2, m.id, t.id, 0));
        if (ui.hover(mouseX, mouseY, x + w - 96, y + h - 21, 88, 16)) {
            ui.tooltip(List.of(Component.m_237110_("evsatec.masters.tasks.accept_tip", time(t.minutes * 60))));
        }
        return h;
    }

    // ── Combos: loadout, ultimates, how-to and the combo cards ───────────────────

    private int renderCombos(GuiGraphics g, int x, int y0, int w, int mouseX, int mouseY) {
        // Returns the page height. The loadout, ultimates and how-to card draw whatever the focus,
        // while the combo cards need a focused master.
        int y = y0;
        MasterView.Master m = current();

        // Keep the ki-link data fresh while this tab is open.
        KiLinkClient.requestIfOlder(15_000L);

        // ── Loadout row: which combos are armed right now ──
        y += loadoutPanel(g, x, y, w, mouseX, mouseY) + 8;

        // ── Ultimates ──
        y += ultPanel(g, x, y, w, mouseX, mouseY);

        // ── How-to card ──
        y += comboHowTo(g, x, y, w) + 8;

        // Without a focused master the page ends after the shared panels.
        if (m == null) return y - y0;

        // The header shows this master's combo count against the total across all masters.
        int total = 0;
        for (MasterView.Master mm : view.masters) total += mm.combos.size();

        g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237110_("evsatec.masters.combos.of",
                m.nameText(), m.combos.size(), total)), x, y, 0xFF000000 | m.color, true);
        y += 13;

        // Every combo of the focused master gets a card, with 6 pixels between cards.
        for (MasterView.Combo c : m.combos) {
            y += comboCard(g, m, c, x, y, w, mouseX, mouseY) + 6;
        }
        return y - y0;
    }

    // ── Ultimates panel ──

    /**
     * The ultimates from the HUD loadout, each activatable by click. Draws nothing when the
     * HUD has no loadout.
     */
    private int ultPanel(GuiGraphics g, int x, int y0, int w, int mouseX, int mouseY) {
        MasterHudS2C hud = MastersClient.hud;
        if (hud == null || !hud.hasLoadout) return 0;
        List<MasterHudS2C.Loadout> ults = hud.ults;
        int y = y0;

        Component head = Component.m_237110_("evsatec.masters.combos.ults", ults.size());
        g.m_280614_(f_96547_, GalaxyUi.bold(head), x, y, ults.isEmpty() ? 0xFF8A8AA0 : 0xFFFFB84D, true);
        y += 13;
        // An empty ult list still gets the header and a none line, because a loadout exists.
        if (ults.isEmpty()) {
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.combos.ults.none"),
                    x, y, w, 0xFF5A5A70);
            return y - y0 + 8;
        }

        int active = MastersClient.activeLoadout(hud) - hud.loadout.size(); // out of range: no ult active
        int gap = 6;
        // Four columns on bodies at least 420 wide, two otherwise; rows are count divided by cols,
        // rounded up.
        int cols = w >= 420 ? 4 : 2;
        int sw = (w - gap * (cols - 1)) / cols;
        int sh = 22;
        for (int i = 0; i < ults.size(); i++) {
            MasterHudS2C.Loadout u = ults.get(i);
            int sx = x + (i % cols) * (sw + gap);
            int sy = y + (i / cols) * (sh + gap);
            // activeLoadout counts combo slots first. With three slots, an active index of 4
            // lights ult 1, the second card, while 2 gives -1 and lights none.
            boolean on = i == active;
            int color = 0xFF000000 | (u.color() & 0xFFFFFF);
            boolean hover = ui.hover(mouseX, mouseY, sx, sy, sw, sh);
            GalaxyUi.card(g, sx, sy, sw, sh, on ? 0xE02A2238 : hover ? 0xD0202030 : 0xC0141420,
                    on ? 0xFFFFB84D : GalaxyColors.fade(color, hover ? 0.95f : 0.55f));
            g.m_280509_(sx + 1, sy + 2, sx + 3, sy + sh - 2, color);

            g.m_280056_(f_96547_, "✦", sx + 6, sy + 7, on ? 0xFFFFD54A : color, false);
            GalaxyUi.clipped(g, GalaxyUi.bold(MasterText.of(u.key(), u.name())),
                    sx + 16, sy + 7, sw - 20, on ? 0xFFFFFFFF : 0xFFF2F2F7);

            // Only inactive ults are clickable; the click sends action 12 with the ult id, the ui
            // tag and the combined index.
            if (!on) {
                // Ults are addressed after the combo slots in the loadout index.
                int index = hud.loadout.size() + i;
                ui.hit(sx, sy, sw, sh, () -> MastersClient.action((byte) 12, u.id(), "ui", index));
            }
            if (hover) {
                ui.tooltip(List.of(
                        GalaxyUi.bold(MasterText.of(u.key(), u.name())).m_130938_(st -> st.m_178520_(u.color() & 0xFFFFFF)),
                        Component.m_237115_(on ? "evsatec.masters.combos.ult_active_tip"
                                : "evsatec.masters.combos.ult_tip")));
            }
        }
        int rows = (ults.size() + cols - 1) / cols;
        y += rows * (sh + gap) - gap + 4;
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.combos.ults.hint"),
                x, y, w, 0xFF5A5A70);
        return y - y0 + 8;
    }

    // ── Loadout ──

    /** One card per loadout slot, each holding a combo or an empty placeholder. */
    private int loadoutPanel(GuiGraphics g, int x, int y0, int w, int mouseX, int mouseY) {
        MasterView v = view;
        boolean legacy = v.loadoutMax <= 0;
        // Legacy servers have a single slot; otherwise between 1 and 8.
        int slots = legacy ? 1 : Math.max(1, Math.min(8, v.loadoutMax));

        int y = y0;
        // The header counts filled entries against the number of slots drawn.
        Component head = Component.m_237110_("evsatec.masters.combos.loadout", v.loadout.size(), slots);
        g.m_280614_(f_96547_, GalaxyUi.bold(head), x, y, v.loadout.isEmpty() ? 0xFF8A8AA0 : 0xFFFFB84D, true);
        y += 13;

        int gap = 6;
        // All slots share one row on bodies at least 420 wide, else two per row. Five slots at
        // width 500 are (500 - 24) / 5 = 95 wide; at width 300 they take three rows.
        int cols = w >= 420 ? slots : Math.min(slots, 2);
        int sw = (w - gap * (cols - 1)) / cols;
        int sh = 32;
        for (int i = 0; i < slots; i++) {
            int sx = x + (i % cols) * (sw + gap);
            int sy = y + (i / cols) * (sh + gap);
            // Slots past the filled entries draw as empty placeholders.
            MasterView.Equipped e = i < v.loadout.size() ? v.loadout.get(i) : null;
            loadoutSlot(g, i, e, sx, sy, sw, sh, legacy, mouseX, mouseY);
        }
        int rows = (slots + cols - 1) / cols;
        y += rows * (sh + gap) - gap + 4;

        // The hint picks the legacy text, the unbound text, or the text naming the switch key.
        Component hint = legacy
                ? Component.m_237115_("evsatec.masters.combos.loadout.legacy")
                : MastersClient.COMBO_SWITCH.m_90862_()
                    ? Component.m_237115_("evsatec.masters.combos.loadout.hint_unbound")
                    : Component.m_237110_("evsatec.masters.combos.loadout.hint",
                        keyName(MastersClient.COMBO_SWITCH));
        y += GalaxyUi.wrapped(g, hint, x, y, w, 0xFF5A5A70);
        return y - y0;
    }

    private void loadoutSlot(GuiGraphics g, int i, @Nullable MasterView.Equipped e,
                             int x, int y, int w, int h, boolean legacy, int mouseX, int mouseY) {
        boolean hover = ui.hover(mouseX, mouseY, x, y, w, h);
        Component num = Component.m_237113_(String.valueOf(i + 1));

        if (e == null) {
            // Empty slot.
            GalaxyUi.card(g, x, y, w, h, 0x80101018, GalaxyColors.fade(0xFF8A8AA0, 0.22f));
            g.m_280614_(f_96547_, num, x + 6, y + 5, 0xFF5A5A70, true);
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.masters.combos.slot_empty"),
                    x + 16, y + 5, w - 20, 0xFF5A5A70);
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.masters.combos.slot_empty.sub"),
                    x + 6, y + 19, w - 10, 0xFF5E5E72);
            return;
        }

        // Lit only when this slot's key equals view.combo and the active loadout entry is not an
        // ult.
        boolean active = e.key().equals(view.combo) && !MastersClient.activeIsUlt(MastersClient.hud);
        int color = 0xFF000000 | e.color();
        int bg = active ? 0xE02A2238 : hover && e.valid() ? 0xD0202030 : 0xC0141420;
        int border = active ? 0xFFFFB84D
                : GalaxyColors.fade(e.valid() ? color : 0xFF8A8AA0, hover ? 0.95f : 0.55f);
        GalaxyUi.card(g, x, y, w, h, bg, border);
        // The combo's own colour down the spine; grey when it can no longer resolve.
        g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, e.valid() ? color : 0xFF5A5A70);
        if (active) {
            GalaxyUi.hGradient(g, x + 3, y + 1, x + w - 1, y + 2, GalaxyColors.fade(color, 0.9f),
                    GalaxyColors.fade(color, 0f));
        }

        g.m_280614_(f_96547_, num, x + 6, y + 5, active ? 0xFFFFD54A : 0xFF8A8AA0, true);

        // Clicking the card activates the slot.
        int bx = x + w - 14;
        // Clicking activates only a valid, inactive slot. Legacy servers get action 7 with the
        // key; others get action 12 with the ui tag and the slot index.
        if (!active && e.valid()) {
            ui.hit(x, y, w, h, () -> {
                if (legacy) MastersClient.action((byte) 7, e.key(), "", 0);
                else MastersClient.action((byte) 12, e.key(), "ui", i);
            });
        }

        // The title stops 3 pixels before the remove button at bx.
        GalaxyUi.clipped(g, GalaxyUi.bold(e.title()), x + 16, y + 5, bx - x - 19,
                !e.valid() ? 0xFF8A8AA0 : active ? 0xFFFFFFFF : 0xFFF2F2F7);

        Component sub = !e.valid() ? Component.m_237115_("evsatec.masters.combos.unavailable")
                : active ? Component.m_237115_("evsatec.masters.combos.active_tag") : e.master();
        int subColor = !e.valid() ? 0xFFFF5A5A : active ? 0xFF7CFC72 : GalaxyColors.lerpArgb(0xFF8A8AA0, color, 0.55f);
        GalaxyUi.clipped(g, sub, x + 6, y + 19, w - 10, subColor);

        // Remove button.
        boolean overX = ui.hover(mouseX, mouseY, bx, y + 3, 11, 11);
        // Remove sends action 7 with an empty key on legacy servers, and action 13 with this
        // combo's key otherwise.
        ui.button(g, bx, y + 3, 11, 11, CLOSE, 0xFFFF5A5A, true, mouseX, mouseY, () -> {
            if (legacy) MastersClient.action((byte) 7, "", "", 0);
            else MastersClient.action((byte) 13, e.key(), "", 0);
        });
        // Over the × the remove tooltip replaces the card's own tooltip.
        if (overX) {
            ui.tooltip(List.of(Component.m_237115_("evsatec.masters.combos.remove_tip")));
        } else if (hover) {
            ui.tooltip(List.of(
                    GalaxyUi.bold(e.title()).m_130938_(st -> st.m_178520_(e.color())),
                    e.master(),
                    Component.m_237115_(!e.valid() ? "evsatec.masters.combos.unavailable.tip"
                            : active ? "evsatec.masters.combos.slot_active_tip"
                            : "evsatec.masters.combos.slot_tip")));
        }
    }

    private int comboCard(GuiGraphics g, MasterView.Master m, MasterView.Combo c, int x, int y, int w, int mouseX, int mouseY) {
        int color = 0xFF000000 | m.color;
        int tint = c.learned ? color : 0xFF5A5A70;

        Component desc = c.descText();
        // The description height includes 4 pixels of gap when there is a description.
        int descH = c.desc.isEmpty() ? 0 : GalaxyUi.wrappedHeight(desc, w - 16) + 4;
        List<Chip> chips = chips(c);
        // This first chip pass gets no GuiGraphics, so it only measures; the card height is then
        // known before the background is drawn.
        int chipsH = chipRows(null, chips, x + 8, 0, w - 16, mouseX, mouseY, c.learned);

        int timelineH = 40;
        // A ki-link row for learned combos that can carry one.
        boolean kiSlot = c.learned && KiLinkClient.eligible((byte) 0, c.key);
        // Height is 22 for the header, plus the description, 40 for the timeline, the chips, 8 of
        // padding, and 22 for the ki-link row when it is shown. That row needs a learned combo
        // that KiLinkClient.eligible accepts for kind 0.
        int h = 22 + descH + timelineH + chipsH + 8 + (kiSlot ? 22 : 0);

        // Equipped cards get a gold border.
        GalaxyUi.card(g, x, y, w, h, c.equipped ? 0xD02A2238 : c.learned ? 0xC0181826 : 0xB0121218,
                GalaxyColors.fade(c.equipped ? 0xFFFFB84D : c.learned ? color : 0xFF8A8AA0,
                        c.equipped ? 1f : 0.45f));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 18,
                GalaxyColors.fade(tint, c.learned ? 0.22f : 0.08f), GalaxyColors.fade(tint, 0f));
        g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, tint);

        // Right buttons reserve their block first, the name truncates to what is left.
        int bw = 92;
        Component name = GalaxyUi.bold(c.nameText());
        boolean legacy = view.loadoutMax <= 0;
        // A combo counts as in the loadout when it has a slot index of 0 or more, or is the
        // equipped one.
        boolean inLoadout = c.slot >= 0 || c.equipped;
        int buttonsW = bw;
        // Learned combos get buttons. right moves leftward as each button is placed, and buttonsW
        // ends as the width of the whole block.
        if (c.learned) {
            int right = x + w - 6;
            if (inLoadout) {
                Component rem = Component.m_237115_("evsatec.masters.combos.remove");
                int rw = Math.max(52, f_96547_.m_92852_(rem) + 12);
                right -= rw;
                ui.button(g, right, y + 4, rw, 15, rem, 0xFF8A8AA0, true, mouseX, mouseY, () -> {
                    if (legacy) MastersClient.action((byte) 7, "", "", 0);
                    else MastersClient.action((byte) 13, c.key, "", 0);
                });
                if (ui.hover(mouseX, mouseY, right, y + 4, rw, 15)) {
                    ui.tooltip(List.of(Component.m_237115_("evsatec.masters.combos.remove_tip")));
                }
                // Activate appears for loadout members that are not equipped, sending the combo's
                // slot index on slotted servers.
                if (!c.equipped) {
                    Component act = Component.m_237115_("evsatec.masters.combos.activate");
                    int aw = Math.max(56, f_96547_.m_92852_(act) + 12);
                    right -= aw + 4;
                    ui.button(g, right, y + 4, aw, 15, act, 0xFFFFB84D, true, mouseX, mouseY, () -> {
                        if (legacy) MastersClient.action((byte) 7, c.key, "", 0);
                        else MastersClient.action((byte) 12, c.key, "ui", c.slot);
                    });
                    if (ui.hover(mouseX, mouseY, right, y + 4, aw, 15)) {
                        ui.tooltip(List.of(Component.m_237115_("evsatec.masters.combos.slot_tip")));
                    }
                }
            } else {
                Component label = Component.m_237115_("evsatec.masters.combos.equip");
                right -= bw;
                // Equip sends action 7 in both legacy and slotted modes. The tooltip warns when
                // the loadout is full, which on legacy servers means any combo is equipped.
                ui.button(g, right, y + 4, bw, 15, label, 0xFFFFB84D, true, mouseX, mouseY,
                        () -> MastersClient.action((byte) 7, c.key, "", 0));
                boolean full = legacy ? !view.loadout.isEmpty() : view.loadout.size() >= view.loadoutMax;
                if (ui.hover(mouseX, mouseY, right, y + 4, bw, 15)) {
                    ui.tooltip(List.of(Component.m_237115_(full
                            ? "evsatec.masters.combos.equip_full_tip"
                            : "evsatec.masters.combos.equip_tip")));
                }
            }
            buttonsW = x + w - 6 - right;
        } else {
            // Not learned: where it can be learned, as plain text.
            Component where = Component.m_237110_("evsatec.masters.combos.learn_in",
                    c.node.isEmpty() ? Component.m_237113_("?") : c.nodeText());
            // The learn-in text is capped at bw + 30 = 122 pixels and clipped to that width.
            int ww = Math.min(f_96547_.m_92852_(where), bw + 30);
            GalaxyUi.clipped(g, where, x + w - ww - 8, y + 7, ww, 0xFF5A5A70);
            buttonsW = ww + 2;
        }

        // The name gets whatever the buttons leave, but never less than 40 pixels.
        int nameMax = Math.max(40, w - 14 - buttonsW - 12);
        GalaxyUi.clipped(g, name, x + 8, y + 6, nameMax, c.learned ? 0xFFFFFFFF : 0xFF8A8AA0);

        // Pills after the name, only while they fit before the buttons.
        int hx = x + 14 + Math.min(f_96547_.m_92852_(name), nameMax);
        Component steps = Component.m_237110_("evsatec.masters.combos.steps", c.beats.size());
        // Pills must end 6 pixels before the button block. A pill that does not fit is dropped,
        // and the slot pill is tried only after the steps pill.
        int limit = x + w - 6 - buttonsW - 6;
        if (hx + f_96547_.m_92852_(steps) + 6 < limit) {
            hx += GalaxyUi.pill(g, steps, hx, y + 5, 0xC0101018,
                    c.learned ? GalaxyColors.lerpArgb(color, 0xFFFFFFFF, 0.35f) : 0xFF5A5A70) + 3;
        }
        Component tag = c.equipped ? Component.m_237115_("evsatec.masters.combos.active_pill")
                : inLoadout ? Component.m_237110_("evsatec.masters.combos.in_slot", c.slot + 1) : null;
        if (tag != null && hx + f_96547_.m_92852_(tag) + 6 < limit) {
            GalaxyUi.pill(g, tag, hx, y + 5, c.equipped ? 0xC0102010 : 0xC0101018,
                    c.equipped ? 0xFF7CFC72 : GalaxyColors.lerpArgb(color, 0xFFFFFFFF, 0.35f));
        }

        int ty = y + 22;
        if (descH > 0) {
            GalaxyUi.wrapped(g, desc, x + 8, ty, w - 16, 0xFFB8B8C8);
            ty += descH;
        }

        // Timeline: one node per beat, then the finale star.
        boolean finisher = c.finisher != null && !c.finisher.isEmpty() && !"none".equals(c.finisher);
        int n = c.beats.size() + 1; // real beats + the star
        int tx0 = x + 16, tx1 = x + w - 16, lineY = ty + 18;
        // Nodes spread evenly across the rail. At width 500, three beats give n = 4 over 468
        // pixels, so step is 156 and each label may use 304 pixels.
        float step = n > 1 ? (float) (tx1 - tx0) / (n - 1) : 0f;
        // Labels alternate sides, so each may span up to two node steps.
        int labelW = n > 2 ? Math.max(30, Math.round(step * 2) - 8) : tx1 - tx0;
        GalaxyUi.hGradient(g, tx0, lineY - 1, tx1, lineY + 1,
                GalaxyColors.fade(tint, 0.35f), GalaxyColors.fade(c.learned ? 0xFFFFD54A : tint, 0.6f));
        for (int i = 0; i < n; i++) {
            int cx = Math.round(tx0 + step * i);
            boolean fin = i == n - 1;
            // The last node reads the finisher's name when one is set, else the generic final
            // label. Other nodes use each beat's name, lower-cased in the root locale, as a key.
            Component label = fin
                    ? (finisher ? Component.m_237115_("evsatec.masters.finisher." + c.finisher)
                        : Component.m_237115_("evsatec.masters.combos.final"))
                    : Component.m_237115_("evsatec.cinematic.beat." + c.beats.get(i).toLowerCase(Locale.ROOT));
            int r = fin ? 7 : 6;
            int node = fin ? (c.learned ? 0xFFFFD54A : 0xFF5A5A70) : tint;
            GalaxyUi.card(g, cx - r, lineY - r, r * 2, r * 2,
                    fin ? 0xFF2A1E08 : 0xFF14141E, node);
            String num = fin ? "★" : String.valueOf(i + 1);
            // Beat digits are shifted one pixel right, while the star is not.
            g.m_280056_(f_96547_, num, cx - f_96547_.m_92895_(num) / 2 + (fin ? 0 : 1), lineY - 3,
                    c.learned ? 0xFFFFFFFF : 0xFF8A8AA0, false);
            // Labels alternate above and below the rail.
            boolean above = i % 2 == 0;
            int ly = above ? lineY - r - 11 : lineY + r + 3;
            int labelColor = !c.learned ? 0xFF5A5A70 : fin ? 0xFFFFD54A
                    : GalaxyColors.lerpArgb(color, 0xFFFFFFFF, 0.45f);
            // centeredClipped keeps each label inside the card's 6 pixel side margins, so labels
            // near the ends slide inward instead of overflowing.
            centeredClipped(g, label, cx, ly, labelW, x + 6, x + w - 6, labelColor);
            if (ui.hover(mouseX, mouseY, cx - r, lineY - r, r * 2, r * 2)) {
                List<Component> tip = fin ? List.of(
                        GalaxyUi.bold(label),
                        Component.m_237115_(finisher ? "evsatec.masters.finisher." + c.finisher + ".tip"
                                : "evsatec.masters.combos.final.tip"))
                        : List.of(GalaxyUi.bold(label),
                        Component.m_237110_("evsatec.masters.combos.beat.tip", i + 1));
                ui.tooltip(tip);
            }
        }
        ty += timelineH;

        // The same chip layout as measured above, drawn this time with tooltips.
        chipRows(g, chips, x + 8, ty, w - 16, mouseX, mouseY, c.learned);

        // The ki-link row sits 5 pixels below the chips, inside the 22 pixels reserved for it.
        if (kiSlot) kiLinkRow(g, m, c, x + 8, ty + chipsH + 5, w - 16, mouseX, mouseY);

        return h;
    }

    /** Button that shows and picks the ki technique linked to this combo. */
    private void kiLinkRow(GuiGraphics g, MasterView.Master m, MasterView.Combo c,
                           int x, int y, int w, int mouseX, int mouseY) {
        // Kind 0 matches the eligibility check comboCard made before reserving this row.
        byte kind = 0;
        KiLinkS2C.Tech tech = KiLinkClient.linked(kind, c.key);
        // Stale when an id is stored for this combo but linked resolves no technique; the label
        // then shows a warning in yellow.
        boolean stale = tech == null && !KiLinkClient.linkedId(kind, c.key).isEmpty();
        Component label = tech != null
                ? Component.m_237110_("evsatec.kilink.slot.linked",
                KiLinkClient.techName(tech.name()))
                : Component.m_237115_(stale ? "evsatec.kilink.slot.stale" : "evsatec.kilink.slot.empty");
        int col = tech != null ? 0xFF000000 | (tech.color() & 0xFFFFFF)
                : stale ? 0xFFFFD54A : 0xFF7FE0FF;
        // The button is at least 120 wide, or the label plus 16, but never wider than the row.
        int bw = Math.min(w, Math.max(120, GalaxyUi.font().m_92852_(label) + 16));
        ui.button(g, x, y, bw, 16, label, col, true, mouseX, mouseY,
                () -> KiLinkClient.openPicker(kind, c.key, c.nameText(), m.color));
        if (ui.hover(mouseX, mouseY, x, y, bw, 16)) {
            // The tooltip shows the damage multiplier as a rounded percent, so 1.25 reads 125.
            ui.tooltip(List.of(Component.m_237110_("evsatec.kilink.slot.tip",
                    Math.round(KiLinkClient.damageMultiplier() * 100f))));
        }
    }

    // ── Abilities: the slot bar, filters and the roster ──────────────────────────

    private int renderAbilities(GuiGraphics g, int x, int y0, int w, int mouseX, int mouseY) {
        // Returns the page height. The order is the slot bar, the key hint, the filter chips, then
        // a two-column or one-column grid of the chosen group.
        int y = y0;

        // ── The bar, top and always visible.
        g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.abilities.bar")),
                x, y, 0xFFF2F2F7, true);
        // Operator shortcut, only for players with permission level 2.
        if (f_96541_ != null && f_96541_.f_91074_ != null
                && f_96541_.f_91074_.m_20310_(2)) {
            Component adminLabel = Component.m_237115_("evsatec.masters.tune.open");
            int bw = f_96547_.m_92852_(adminLabel) + 12;
            ui.button(g, x + w - bw, y - 2, bw, 12, adminLabel, 0xFFFFB84D, true,
                    mouseX, mouseY, AbilityAdminScreen::requestOpen);
        }
        y += 12;
        // Slot cards are sized for four across with three 6 pixel gaps.
        int sw = (w - 18) / 4;
        for (int i = 0; i < view.slots.length; i++) {
            final int slot = i;
            int sx = x + i * (sw + 6), sy = y;
            // An empty id is an empty slot; an id the view does not know draws the same way.
            String id = view.slots[i];
            MasterView.Ability a = id.isEmpty() ? null : view.ability(id);
            boolean sel = view.selected == i;
            int c = a == null ? 0xFF5A5A70 : 0xFF000000 | a.color;

            GalaxyUi.card(g, sx, sy, sw, 30, sel ? 0xE02A2238 : 0xC0141420,
                    GalaxyColors.fade(sel ? 0xFFFFB84D : c, sel ? 1f : 0.6f));
            // Each slot's key name comes from the MastersClient.SLOTS binding at the same index.
            Component key = keyName(MastersClient.SLOTS[i]);
            Component head = Component.m_237110_("evsatec.masters.abilities.slot", i + 1)
                    .m_6881_().m_130946_(" ").m_7220_(key.m_6881_().m_130938_(s -> s.m_178520_(0x8A8AA0)));
            GalaxyUi.clipped(g, head, sx + 5, sy + 4, sw - 10, 0xFF8A8AA0);
            Component name = a == null ? Component.m_237115_("evsatec.masters.abilities.empty")
                    : AbilityTexts.name(a.id);
            GalaxyUi.clipped(g, GalaxyUi.bold(name), sx + 5, sy + 16, sw - 10, a == null ? 0xFF5A5A70 : c);

            if (a != null) {
                // Only filled slots are clickable; a click sends action 6 with an empty id and the
                // slot index.
                ui.hit(sx, sy, sw, 30, () -> MastersClient.action((byte) 6, "", "", slot));
                if (ui.hover(mouseX, mouseY, sx, sy, sw, 30)) {
                    ui.tooltip(List.of(Component.m_237115_("evsatec.masters.abilities.clear_tip")));
                }
            }
        }
        y += 36;

        // The binding hint reads the live key bindings.
        y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.masters.abilities.keys",
                keyName(MastersClient.CAST), keyName(MastersClient.NEXT)), x, y, w, 0xFF5A5A70) + 6;

        // Groups: learned; armor abilities (worn first, then not worn); locked non-armor.
        List<List<MasterView.Ability>> groups = new ArrayList<>();
        for (int i = 0; i < FILTER_KEYS.length; i++) groups.add(new ArrayList<>());
        List<MasterView.Ability> armorOff = new ArrayList<>();
        // An ability can sit in two groups: a learned armor ability is both unlocked and armor.
        // The locked group holds only non-armor abilities below level 1.
        for (MasterView.Ability a : view.abilities) {
            if (a.level > 0) groups.get(FILTER_UNLOCKED).add(a);
            if (a.armor()) {
                if (a.armorOn) groups.get(FILTER_ARMOR).add(a);
                else armorOff.add(a);
            } else if (a.level <= 0) groups.get(FILTER_LOCKED).add(a);
        }
        // Unworn armor abilities follow the worn ones, and each part keeps the view's order.
        groups.get(FILTER_ARMOR).addAll(armorOff);

        // Filter chips.
        int chipX = x;
        for (int i = 0; i < FILTER_KEYS.length; i++) {
            final int f = i;
            boolean sel = abilityFilter == i;
            Component label = Component.m_237110_("evsatec.masters.abilities.filter." + FILTER_KEYS[i],
                    groups.get(i).size());
            int cw0 = f_96547_.m_92852_(label) + 14;
            // A chip wraps to a new row 21 pixels lower when it would overflow, unless it is
            // already first in its row.
            if (chipX > x && chipX + cw0 > x + w) { chipX = x; y += 21; }
            int chipColor = i == FILTER_ARMOR ? 0xFF7FE0FF : i == FILTER_LOCKED ? 0xFF8A8AA0 : 0xFFC68CFF;
            ui.button(g, chipX, y, cw0, 15, label, sel ? chipColor : 0xFF5A5A70, true, mouseX, mouseY, () -> {
                // Changing filter resets the scroll. abilityFilter is static, so the choice
                // survives reopening.
                if (abilityFilter != f) { abilityFilter = f; scroll.reset(); }
            });
            if (sel) g.m_280509_(chipX + 2, y + 15, chipX + cw0 - 2, y + 17, chipColor);
            chipX += cw0 + 4;
        }
        y += 21;

        List<MasterView.Ability> shown = groups.get(abilityFilter);
        // The non-default filters get an explanatory line.
        if (abilityFilter != FILTER_UNLOCKED) {
            y += GalaxyUi.wrapped(g, Component.m_237115_(
                    "evsatec.masters.abilities.hint." + FILTER_KEYS[abilityFilter]),
                    x, y, w, 0xFF8A8AA0) + 4;
        }
        if (shown.isEmpty()) {
            y += GalaxyUi.wrapped(g, Component.m_237115_(
                    "evsatec.masters.abilities.none." + FILTER_KEYS[abilityFilter]),
                    x, y + 4, w, 0xFF5A5A70) + 8;
            return y - y0;
        }

        // Masonry grid: each card goes into the currently shortest column.
        int cols = w >= 420 ? 2 : 1;
        int gap = 6;
        int cw = (w - gap * (cols - 1)) / cols;
        int[] colY = new int[cols];
        for (int i = 0; i < cols; i++) colY[i] = y;
        for (MasterView.Ability a : shown) {
            int col = 0;
            // Ties go to the lower column index. With column 0 ending at y + 80 and column 1 at y
            // + 60, the next card goes right; equal heights send it left.
            for (int i = 1; i < cols; i++) if (colY[i] < colY[col]) col = i;
            int h = abilityCard(g, a, x + col * (cw + gap), colY[col], cw, mouseX, mouseY);
            colY[col] += h + gap;
        }
        // The height is the lowest column bottom, which includes that column's trailing 6 pixel
        // gap.
        int maxY = y;
        for (int v : colY) maxY = Math.max(maxY, v);
        return maxY - y0;
    }

    private int abilityCard(GuiGraphics g, MasterView.Ability a, int x, int y, int w, int mouseX, int mouseY) {
        boolean learned = a.level > 0;
        int color = 0xFF000000 | a.color;
        Component desc = AbilityTexts.desc(a.id);
        int descH = GalaxyUi.wrappedHeight(desc, w - 16);

        // Stat lines: a translation key followed by its arguments.
        List<Component> stats = new ArrayList<>();
        for (List<String> line : a.lines) {
            // Empty lines are skipped; the rest pass their remaining strings as format arguments.
            if (line.isEmpty()) continue;
            String key = line.get(0);
            stats.add(Component.m_237110_(key, line.subList(1, line.size()).toArray()));
        }
        int linesH = 0;
        // Measured at the same w - 20 width used when drawing, plus 1 per line, so the card height
        // matches the text.
        for (Component line : stats) linesH += GalaxyUi.wrappedHeight(line, w - 20) + 1;
        // Header, description, stat lines, then a fixed-height action row.
        int h = 20 + descH + 4 + linesH + 22;

        GalaxyUi.card(g, x, y, w, h, learned ? 0xC0181826 : 0xB0121218,
                GalaxyColors.fade(learned ? color : 0xFF8A8AA0, learned ? 0.6f : 0.3f));
        g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, learned ? color : 0xFF5A5A70);

        Component name = GalaxyUi.bold(AbilityTexts.name(a.id));
        g.m_280614_(f_96547_, name, x + 8, y + 5, learned ? color : 0xFF8A8AA0, true);

        // Attribution: armor, set, special grant, or the teaching master.
        int pips = a.maxLevel * 6;
        // Pips are right-aligned and take 6 pixels per level of maxLevel.
        MasterUi.pips(g, x + w - 6 - pips, y + 7, a.level, a.maxLevel, color);

        Component who = a.armor()
                ? Component.m_237110_("evsatec.masters.abilities.armor_by",
                        String.join(" / ", a.armors))
                : !a.set.isEmpty()
                    ? Component.m_264642_("evsatec.masters.abilities.from_set", "Set · %s", a.setName)
                    : a.granted
                        ? Component.m_264568_("evsatec.masters.abilities.granted", "Especial")
                        : MasterText.of(a.masterNameKey, a.masterName);
        // The attribution is clipped to what the name and pips leave, at least 10 pixels, and
        // coloured by the branch taken.
        GalaxyUi.clipped(g, who, x + 12 + f_96547_.m_92852_(name), y + 5,
                Math.max(10, w - 30 - f_96547_.m_92852_(name) - pips),
                a.armor() ? (a.armorOn ? 0xFF7FE0FF : GalaxyColors.fade(0xFF7FE0FF, 0.55f))
                        : !a.set.isEmpty() ? 0xFF7FD8FF : 0xFF5A5A70);

        int ty = y + 18;
        ty += GalaxyUi.wrapped(g, desc, x + 8, ty, w - 16, learned ? 0xFFC9C9D6 : 0xFF8A8AA0) + 4;
        for (Component line : stats) {
            ty += GalaxyUi.wrapped(g, line, x + 10, ty, w - 20, learned ? 0xFFF2F2F7 : 0xFF5A5A70) + 1;
        }

        // Action row: the slot picker, or why there isn't one yet.
        int by = y + h - 20;
        // Operator disablement takes precedence over every other state. Next, unlearned armor
        // abilities name their armor and other unlearned ones name the master, while learned
        // abilities get slot buttons.
        if (a.disabled) {
            // Disabled by the operator.
            g.m_280614_(f_96547_, Component.m_237115_("evsatec.masters.ability.disabled"),
                    x + 8, by + 4, 0xFFFF5A5A, true);
        } else if (!learned && a.armor()) {
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.masters.abilities.needs_armor",
                            String.join(" / ", a.armors)),
                    x + 8, by + 4, w - 16, GalaxyColors.fade(0xFF7FE0FF, 0.8f));
        } else if (!learned) {
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.masters.abilities.learn_with",
                            MasterText.of(a.masterNameKey, a.masterName)),
                    x + 8, by + 4, w - 16, 0xFF5A5A70);
        } else {
            int n = view.slots.length;
            int bw = 15;
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.masters.abilities.put"),
                    x + 8, by + 4, Math.max(10, w - 16 - n * (bw + 2) - 4), 0xFF8A8AA0);
            // Buttons are placed from the right: slot n - 1 ends 8 pixels from the edge and slot 0
            // is leftmost, so they read 1 to n. The current slot is highlighted, and a click sends
            // action 6 with the id and slot.
            for (int i = n - 1; i >= 0; i--) {
                final int slot = i;
                int bx = x + w - 8 - (n - i) * (bw + 2);
                boolean here = a.slot == i;
                ui.button(g, bx, by, bw, 15, Component.m_237113_(String.valueOf(i + 1)),
                        here ? 0xFFFFB84D : color, true, mouseX, mouseY,
                        () -> MastersClient.action((byte) 6, a.id, "", slot));
            }
        }
        return h;
    }

    // ── Rebirth altar ────────────────────────────────────────────────────────────

    private int renderRebirth(GuiGraphics g, int x, int y0, int w, int mouseX, int mouseY) {
        MasterView.Rebirth r = view.rebirth;
        int y = y0;
        int gold = 0xFFFFD54A;

        // With rebirths disabled the page is a single line.
        if (!r.enabled) {
            return GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.rebirth.off"),
                    x, y, w, 0xFF8A8AA0);
        }

        // Header: one star per possible rebirth, drawn at double scale.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        MasterUi.stars(g, 0, 0, r.count, r.max, gold);
        g.m_280168_().m_85849_();
        // Stars take 8 pixels each at normal scale, so 16 at double scale; the title starts 10
        // pixels past them.
        int sx = x + r.max * 16 + 10;
        g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237110_("evsatec.masters.rebirth.title",
                r.count, r.max)), sx, y + 1, gold, true);
        g.m_280614_(f_96547_, Component.m_237110_("evsatec.masters.rebirth.total", r.totalAssignments),
                sx, y + 12, 0xFF8A8AA0, true);
        y += 26;

        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.rebirth.intro"),
                x, y, w, 0xFFC9C9D6) + 6;

        // Two columns: multipliers + altar on the left, legacy perks + forms on the right.
        int colW = (w - 8) / 2, lx = x, rx = x + colW + 8;
        // The two columns advance separately, and the taller one sets the returned height.
        int leftY = y, rightY = y;

        // ── Left column: multipliers, then the altar.
        g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.rebirth.mults")),
                lx, leftY, 0xFFF2F2F7, true);
        leftY += 12;

        // Maxed once the count reaches max; the next multipliers, requirements, discount, loss
        // list and button are then replaced by the maxed line.
        boolean maxed = r.count >= r.max;
        leftY = multRow(g, lx, leftY, colW, "evsatec.masters.rebirth.m_stats",
                r.statMult, r.nextStatMult, maxed);
        leftY = multRow(g, lx, leftY, colW, "evsatec.masters.rebirth.m_tp",
                r.tpMult, r.nextTpMult, maxed);
        leftY = multRow(g, lx, leftY, colW, "evsatec.masters.rebirth.m_xp",
                r.xpMult, r.nextXpMult, maxed);
        leftY += 6;

        if (maxed) {
            leftY += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.rebirth.maxed"),
                    lx, leftY, colW, gold) + 6;
        } else {
            g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237110_("evsatec.masters.rebirth.reqs",
                    r.count + 1)), lx, leftY, 0xFFF2F2F7, true);
            leftY += 12;
            for (MasterView.Req q : r.reqs) {
                // Each bar is have over need, with need at least 1, capped at 1: 3 of 5 gives 0.6.
                float prog = (float) Math.min(1.0, q.have() / Math.max(1.0, q.need()));
                Component label = Component.m_237110_(q.key(),
                        Numbers.compact((long) q.have()), Numbers.compact((long) q.need()));
                MasterUi.labeledBar(g, lx, leftY, colW, 12, prog,
                        q.ok() ? 0xFF4CAF50 : 0xFF8A6A2A, q.ok() ? 0xFF7CFC72 : 0xFFFFD54A, label);
                leftY += 15;
            }
            leftY += 4;

            // Discount is its own small shop, right where the requirements read.
            if (r.discountOn && !r.discTiers.isEmpty()) {
                Component dt = r.discount > 0
                        ? Component.m_237110_("evsatec.masters.rebirth.discount_title_have", r.discount)
                        : Component.m_237115_("evsatec.masters.rebirth.discount_title");
                g.m_280614_(f_96547_, dt, lx, leftY, 0xFFC68CFF, true);
                leftY += 11;

                int n = r.discTiers.size();
                // Tiers share the column with 3 pixel gaps, each at least 40 wide; colW 240 with
                // three tiers gives 78.
                int bw = Math.max(40, (colW - (n - 1) * 3) / n);
                for (int i = 0; i < n; i++) {
                    MasterView.DiscTier tier = r.discTiers.get(i);
                    int bx = lx + i * (bw + 3);
                    // The arming id is per percent, so each tier needs its own second click. The
                    // first click shows the hint toast, and a second within 3.5 seconds sends
                    // action 16 with the percent.
                    String did = "disc" + tier.percent();
                    Component lbl = tier.owned()
                            ? Component.m_237110_("evsatec.masters.rebirth.discount_owned", tier.percent())
                            : isArmed(did)
                                ? Component.m_237110_("evsatec.masters.rebirth.discount_confirm",
                                        Numbers.compact(tier.gems()))
                                : Component.m_237110_("evsatec.masters.rebirth.discount_btn",
                                        tier.percent(), Numbers.compact(tier.gems()));
                    // Owned tiers are green and disabled; unowned ones stay enabled whatever the
                    // gem balance.
                    ui.button(g, bx, leftY, bw, 14, lbl,
                            tier.owned() ? 0xFF7CFC72 : 0xFFC68CFF, !tier.owned(), mouseX, mouseY, () -> {
                                if (confirm(did)) MastersClient.action((byte) 16, "", "", tier.percent());
                                else showToast(Component.m_237115_("evsatec.masters.rebirth.discount_hint"), false);
                            });
                }
                leftY += 18;
            }

            // What it costs, stated once, in warning colour.
            List<Component> lose = new ArrayList<>();
            // What is lost depends on the server's flags, and the keep line is always listed last.
            if (r.resetDmz) lose.add(Component.m_237115_(r.recreate
                    ? "evsatec.masters.rebirth.lose_dmz_new" : "evsatec.masters.rebirth.lose_dmz"));
            if (r.resetMasters) lose.add(Component.m_237115_("evsatec.masters.rebirth.lose_masters"));
            lose.add(Component.m_237115_("evsatec.masters.rebirth.keep"));
            for (Component c : lose) {
                leftY += GalaxyUi.wrapped(g, Component.m_237113_("• ").m_7220_(c), lx, leftY, colW, 0xFFFF9A7A) + 1;
            }
            leftY += 6;

            String id = "rebirth";
            boolean armedNow = isArmed(id);
            Component label = armedNow
                    ? Component.m_237115_("evsatec.masters.rebirth.confirm_btn")
                    : Component.m_237110_("evsatec.masters.rebirth.btn", r.count + 1);
            // The button pulses only while a rebirth is possible, and turns red while armed.
            float pulse = r.can ? 0.6f + 0.4f * Mth.m_14031_(ticks * 0.25f) : 0;
            int bc = armedNow ? 0xFFFF5A5A : GalaxyColors.lerpArgb(0xFFB8860B, gold, pulse);
            // The first click arms and shows the confirm hint; a second within 3.5 seconds sends
            // action 8 with the confirmar tag.
            ui.button(g, lx, leftY, colW, 20, GalaxyUi.bold(label), bc, r.can, mouseX, mouseY, () -> {
                if (confirm(id)) MastersClient.action((byte) 8, "", "confirmar", 0);
                else showToast(Component.m_237115_("evsatec.masters.rebirth.confirm_hint"), false);
            });
            leftY += 26;
        }

        // ── Right column: legacy points, the perk shop, the forms ledger.
        g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237110_("evsatec.masters.rebirth.legacy", r.legacy)),
                rx, rightY, gold, true);
        rightY += 12;
        rightY += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.masters.rebirth.legacy_how",
                r.legacyPer), rx, rightY, colW, 0xFF5A5A70) + 4;

        for (MasterView.Perk p : r.perks) {
            int ph = 34;
            // Full perks take a gold border and title and lose the buy button.
            boolean full = p.level() >= p.max();
            GalaxyUi.card(g, rx, rightY, colW, ph, 0xC0181826,
                    GalaxyColors.fade(full ? gold : 0xFF8A8AA0, full ? 0.7f : 0.3f));

            g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.perk." + p.id())),
                    rx + 6, rightY + 4, full ? gold : 0xFFF2F2F7, true);
            MasterUi.pips(g, rx + colW - 8 - p.max() * 6, rightY + 6, p.level(), p.max(), gold);
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.masters.perk." + p.id() + ".desc"),
                    rx + 6, rightY + 16, colW - 70, 0xFF8A8AA0);

            if (!full) {
                Component buy = Component.m_237110_("evsatec.masters.perk.buy", p.cost());
                // Buy is enabled when legacy points cover the cost and sends action 9 with the
                // perk id.
                ui.button(g, rx + colW - 62, rightY + 15, 56, 14, buy, gold, r.legacy >= p.cost(),
                        mouseX, mouseY, () -> MastersClient.action((byte) 9, p.id(), "", 0));
            }
            // The tooltip area stops 64 pixels short of the right so it leaves the buy button
            // uncovered.
            if (ui.hover(mouseX, mouseY, rx, rightY, colW - 64, ph)) {
                ui.tooltip(List.of(Component.m_237115_("evsatec.masters.perk." + p.id()),
                        Component.m_237115_("evsatec.masters.perk." + p.id() + ".desc")));
            }
            rightY += ph + 4;
        }

        rightY += 4;
        g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.rebirth.forms")),
                rx, rightY, 0xFFC68CFF, true);
        rightY += 12;
        // Each form shows a tick or cross by ok, with its need right-aligned.
        for (MasterView.Form f : r.forms) {
            Component name = Component.m_237115_("evsatec.masters.form." + f.group() + "." + f.form());
            Component need = Component.m_237110_("evsatec.masters.rebirth.form_need", f.need());
            g.m_280614_(f_96547_, Component.m_237113_(f.ok() ? "✓ " : "✗ ").m_7220_(name),
                    rx, rightY, f.ok() ? 0xFF7CFC72 : 0xFF8A8AA0, true);
            g.m_280614_(f_96547_, need, rx + colW - f_96547_.m_92852_(need), rightY,
                    f.ok() ? 0xFF7CFC72 : 0xFFC68CFF, true);
            rightY += 11;
        }

        return Math.max(leftY, rightY) - y0;
    }

    /**
     * Draws one multiplier line and returns the next y, 11 lower. Maxed shows only the current
     * value; otherwise it shows current, an arrow, and next in bold gold, so 1.5 and 1.75 read
     * x1.5 → x1.75.
     */
    private int multRow(GuiGraphics g, int x, int y, int w, String key, double now, double next, boolean maxed) {
        g.m_280614_(f_96547_, Component.m_237115_(key), x, y, 0xFF8A8AA0, true);
        Component v = maxed
                ? Component.m_237113_("x" + fmt(now))
                : Component.m_237113_("x" + fmt(now) + "  →  ")
                .m_7220_(Component.m_237113_("x" + fmt(next)).m_130938_(s -> s.m_178520_(0xFFD54A).m_131136_(true)));
        g.m_280614_(f_96547_, v, x + w - f_96547_.m_92852_(v), y, 0xFFF2F2F7, true);
        return y + 11;
    }

    // ── Footer ───────────────────────────────────────────────────────────────────

    private void renderFooter(GuiGraphics g, int mouseX, int mouseY) {
        // The toast takes precedence until its deadline, then the footer falls back to the tab's
        // hint key.
        int y = footerY(), x = px + 8, w = pw - 16;
        long now = System.currentTimeMillis();
        Component left;
        int color;
        if (now < toastUntil) {
            left = toast;
            color = toastGood ? 0xFF7CFC72 : 0xFFFF5A5A;
        } else {
            left = Component.m_237115_("evsatec.masters.hint." + TAB_KEYS[tab]);
            color = 0xFF5A5A70;
        }
        GalaxyUi.clipped(g, left, x, y + 4, w, color);
    }

    // ── Input ────────────────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left clicks go first to the click areas registered while drawing. Only an unclaimed left
        // press inside the tree viewport starts a drag.
        if (button == 0 && ui.click(mouseX, mouseY)) return true;
        if (button == 0 && tab == TAB_TREE && inTreeArea(mouseX, mouseY)) {
            dragging = true;
            return true; // start panning the tree
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any button release ends a drag.
        dragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging && tab == TAB_TREE) {
            // Subtracting the drag makes the content follow the pointer; renderTree clamps the
            // result on its next frame.
            treeX -= dragX;
            treeY -= dragY;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    private boolean inTreeArea(double mx, double my) {
        // Same rectangle as the tree viewport: 17 below the body top and 62 short of its bottom,
        // which is the 58 pixel detail panel plus 4. A change to either number in renderTree must
        // be repeated here.
        return GalaxyUi.inside(mx, my, contentX(), bodyTop() + 17, contentW(), contentH() - 17 - 62);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Sidebar scrolls only while the pointer is over it.
        if (hasSidebar() && GalaxyUi.inside(mouseX, mouseY, px + 8, bodyTop(), sideW() + 4, contentH())) {
            // The sidebar scrolls 24 pixels per notch; its zone includes the 4 pixel strip holding
            // the bar.
            sideScroll.scroll(delta, 24);
            return true;
        }
        if (tab == TAB_TREE) {
            // On the tree, the wheel pans vertically by 24 per notch when m_96638_ is true,
            // otherwise horizontally by 40.
            if (m_96638_()) treeY -= delta * 24;
            else treeX -= delta * 40;
            return true;
        }
        // Everywhere else the shared scroll moves 22 per notch, and the wheel is consumed in every
        // case.
        scroll.scroll(delta, 22);
        return true;
    }

    // Keys: 1-6 switch tabs (not while Ctrl is held); Up/Down cycle through the masters;
    // the menu key closes the screen.
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key codes 49 to 54 are the digits 1 to 6, mapped to tabs 0 to 5.
        if (keyCode >= 49 && keyCode <= 54 && !m_96637_()) {
            select(keyCode - 49);
            return true;
        }
        if (keyCode == 265 /* KEY_UP */ || keyCode == 264 /* KEY_DOWN */) {
            int idx = 0;
            // Finds the focused master's index, or 0 if it is absent. floorMod then wraps in both
            // directions: with 5 masters, Up from index 0 gives 4.
            for (int i = 0; i < view.masters.size(); i++) if (view.masters.get(i).id.equals(focus)) idx = i;
            // Math.max keeps the modulus at least 1 when the list is empty.
            idx = Math.floorMod(idx + (keyCode == 264 ? 1 : -1), Math.max(1, view.masters.size()));
            if (!view.masters.isEmpty()) focusMaster(view.masters.get(idx).id);
            return true;
        }
        // The menu key closes through m_7379_, which saves tab and focus.
        if (MastersClient.MENU.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // ── Formatting ───────────────────────────────────────────────────────────────

    static String fmt(double v) {
        // Two decimals in the root locale, so the separator is always a dot. Trailing zeros and a
        // bare dot are then cut: 1.50 becomes 1.5, 2.00 becomes 2, 10.00 becomes 10 and 1.234
        // becomes 1.23.
        String s = String.format(Locale.ROOT, "%.2f", v);
        s = s.replaceAll("0+$", "");
        // Because %.2f always writes a dot, the zero strip stops there and cannot remove integer
        // digits.
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    static String time(int seconds) {
        // Negative inputs read as 0s. Only the two largest units are shown: 90061 gives 1d 1h,
        // 3725 gives 1h 2m, 75 gives 1m 15s and 45 gives 45s.
        int s = Math.max(0, seconds);
        if (s >= 86400) return (s / 86400) + "d " + ((s % 86400) / 3600) + "h";
        if (s >= 3600) return (s / 3600) + "h " + ((s % 3600) / 60) + "m";
        if (s >= 60) return (s / 60) + "m " + (s % 60) + "s";
        return s + "s";
    }

    static Component repName(int tier) {
        // The tier passes through Mth.m_14045_ with bounds 0 and 5 before the key is built.
        return Component.m_237115_("evsatec.masters.rep." + Mth.m_14045_(tier, 0, 5));
    }

    static int repColor(int tier) {
        // Tiers 0 to 4 have their own colours; every other value, 5 included, gets gold.
        return switch (tier) {
            case 0 -> 0xFFB71C1C;
            case 1 -> 0xFFFF7043;
            case 2 -> 0xFFB0BEC5;
            case 3 -> 0xFF81C784;
            case 4 -> 0xFF4FC3F7;
            default -> 0xFFFFD54A;
        };
    }

    static Component keyName(KeyMapping key) {
        // An unbound key reads as the translated unbound text instead of the key's own name.
        return key.m_90862_() ? Component.m_237115_("evsatec.masters.key.unbound") : key.m_90863_();
    }

    /** Centres a single-line label on {@code cx}, clamped to a horizontal span so it never
     *  paints over a neighbour's node. Clipped when wider than {@code maxW}. */
    private void centeredClipped(GuiGraphics g, Component text, int cx, int y, int maxW, int minX, int maxX, int color) {
        // Example: with cx at x + 16 and a 60 pixel label, cx - 30 falls left of minX at x + 6, so
        // the label starts at x + 6. The upper bound keeps its right end at maxX but never pushes
        // it below minX.
        int tw = Math.min(f_96547_.m_92852_(text), maxW);
        int x = Mth.m_14045_(cx - tw / 2, minX, Math.max(minX, maxX - tw));
        // Labels that fit are drawn whole; wider ones are clipped to maxW.
        if (f_96547_.m_92852_(text) <= maxW) {
            g.m_280614_(f_96547_, text, x, y, color, true);
        } else {
            GalaxyUi.clipped(g, text, x, y, maxW, color);
        }
    }

    /** One stat chip on a combo card: icon, text, accent colour and tooltip. */
    private record Chip(String icon, Component text, int color, List<Component> tip) {}

    /** The stat chips of a combo, in fixed order so every card reads the same. */
    private List<Chip> chips(MasterView.Combo c) {
        // Hit, finale, window and cooldown chips are always present. Ki appears only with a
        // positive cost, and the finisher only when it is set and not none.
        List<Chip> out = new ArrayList<>();
        out.add(new Chip("⚔", Component.m_237110_("evsatec.masters.combos.chip.hit", fmt(c.hit)),
                0xFFFF8A65, List.of(Component.m_237115_("evsatec.masters.combos.chip.hit.tip"))));

        out.add(new Chip("✸", Component.m_237110_("evsatec.masters.combos.chip.finale", fmt(c.finale)),
                0xFFFFB84D, List.of(Component.m_237115_("evsatec.masters.combos.chip.finale.tip"))));

        // Window: positive pads the timing window, negative tightens it. Ticks shown as seconds.
        String window = c.window == 0 ? "±0" : (c.window > 0 ? "+" : "-") + fmt(Math.abs(c.window) / 20.0) + " s";
        // Ticks are divided by 20, so window 10 reads +0.5 s and -30 reads -1.5 s. The chip is
        // green when positive, red when negative and grey at zero.
        out.add(new Chip("◷", Component.m_237110_("evsatec.masters.combos.chip.window", window),
                c.window > 0 ? 0xFF7CFC72 : c.window < 0 ? 0xFFFF7070 : 0xFFB0BEC5,
                List.of(Component.m_237115_("evsatec.masters.combos.chip.window.tip"))));

        out.add(new Chip("⌛", Component.m_237110_("evsatec.masters.combos.chip.cooldown", c.cooldown),
                0xFFB0BEC5, List.of(Component.m_237115_("evsatec.masters.combos.chip.cooldown.tip"))));

        // Ki cost: resolved to the player's own pool when the max is known, percent otherwise.
        long pct = Math.round(c.kiCost * 100.0);
        if (c.kiCost > 0) {
            if (view.maxKi > 0) {
                // Ki cost as a fraction of max ki: 0.15 of 2000 is 300 before compacting, with 15
                // percent in the tooltip.
                String ki = Numbers.compact(view.maxKi * c.kiCost);
                out.add(new Chip("✦", Component.m_237110_("evsatec.masters.combos.chip.ki", ki),
                        0xFF4FC3F7, List.of(Component.m_237110_("evsatec.masters.combos.chip.ki.tip",
                                ki, Numbers.compact(view.maxKi), pct))));
            } else {
                out.add(new Chip("✦", Component.m_237110_("evsatec.masters.combos.chip.ki_pct", pct),
                        0xFF4FC3F7, List.of(Component.m_237110_("evsatec.masters.combos.chip.ki_pct.tip", pct))));
            }
        }

        // Same finisher test as the timeline's final node.
        if (c.finisher != null && !c.finisher.isEmpty() && !"none".equals(c.finisher)) {
            out.add(new Chip("✪", Component.m_237110_("evsatec.masters.combos.chip.finisher",
                    Component.m_237115_("evsatec.masters.finisher." + c.finisher)), 0xFFFFD54A,
                    List.of(Component.m_237115_("evsatec.masters.finisher." + c.finisher + ".tip"))));
        }
        return out;
    }

    private int chipWidth(Chip chip) {
        // Icon plus text plus 13 pixels: 4 before the icon, 4 between icon and text and 5 after,
        // matching the offsets chipRows draws at.
        return f_96547_.m_92895_(chip.icon()) + f_96547_.m_92852_(chip.text()) + 13;
    }

    /** Lays out chips into rows and returns the height consumed; draws only when {@code g} is non-null. */
    private int chipRows(@Nullable GuiGraphics g, List<Chip> chips, int x, int y, int w,
                         int mouseX, int mouseY, boolean learned) {
        // A chip wraps when it would overflow and is not first in its row, so an over-wide chip
        // still takes a row alone.
        int cx = x, cy = y;
        for (Chip chip : chips) {
            int cw = chipWidth(chip);
            if (cx + cw > x + w && cx > x) { cx = x; cy += 15; }
            if (g != null) {
                int col = learned ? chip.color() : 0xFF5A5A70;
                GalaxyUi.card(g, cx, cy, cw, 13, 0xD00E0E16, GalaxyColors.fade(col, 0.55f));
                g.m_280056_(f_96547_, chip.icon(), cx + 4, cy + 3, col, false);
                g.m_280614_(f_96547_, chip.text(), cx + 8 + f_96547_.m_92895_(chip.icon()), cy + 3,
                        learned ? 0xFFE6E6F0 : 0xFF8A8AA0, false);
                if (ui.hover(mouseX, mouseY, cx, cy, cw, 13)) ui.tooltip(chip.tip());
            }
            cx += cw + 4;
        }
        // One row is 13 pixels high and each extra row adds 15, so two rows return 28.
        return cy - y + 13;
    }

    /** The how-to card: numbered steps with keycaps read from the live key bindings.
     *  Returns the card height. */
    private int comboHowTo(GuiGraphics g, int x, int y, int w) {
        // Builds five steps, each a list of keycap labels plus a text. Key names are read on every
        // call, so a rebinding shows on the next frame.
        Minecraft mc = Minecraft.m_91087_();
        int pad = 7;
        int innerW = w - pad * 2;

        List<List<String>> caps = new ArrayList<>();
        List<Component> texts = new ArrayList<>();
        caps.add(List.of(RushPrompt.KEY.m_90863_().getString().toUpperCase(Locale.ROOT)));
        texts.add(Component.m_237115_("evsatec.masters.combos.howto.1"));
        // The arrows and a separator come first, followed by the names of four bindings from
        // mc.f_91066_.
        List<String> arrows = new ArrayList<>(List.of("↑", "←", "↓", "→", "|"));
        for (KeyMapping k : new KeyMapping[] {
                mc.f_91066_.f_92085_, mc.f_91066_.f_92086_, mc.f_91066_.f_92087_, mc.f_91066_.f_92088_}) {
            arrows.add(k.m_90863_().getString().toUpperCase(Locale.ROOT));
        }
        caps.add(arrows);
        texts.add(Component.m_237115_("evsatec.masters.combos.howto.2"));
        caps.add(List.of("★"));
        texts.add(Component.m_237115_("evsatec.masters.combos.howto.3"));
        boolean bound = !MastersClient.COMBO.m_90862_();
        // Unbound keys show ? and switch the step to its alternate text key.
        caps.add(List.of(bound ? MastersClient.COMBO.m_90863_().getString().toUpperCase(Locale.ROOT) : "?"));
        texts.add(Component.m_237115_(bound
                ? "evsatec.masters.combos.howto.4" : "evsatec.masters.combos.howto.4_unbound"));
        boolean switchBound = !MastersClient.COMBO_SWITCH.m_90862_();
        caps.add(switchBound
                ? List.of(MastersClient.COMBO_SWITCH.m_90863_().getString().toUpperCase(Locale.ROOT), "⇅")
                : List.of("?"));
        texts.add(Component.m_237115_(switchBound
                ? "evsatec.masters.combos.howto.5" : "evsatec.masters.combos.howto.5_unbound"));

        // Text sits beside the keys while it keeps enough room, otherwise on the line below.
        int h = pad + 12;
        int[] rowH = new int[caps.size()];
        int[] capW = new int[caps.size()];
        // Measure pass: a row's text goes beside the caps when at least 140 pixels remain,
        // otherwise below them. With innerW 486 and capW 60, textX is 82 and 404 remain, so the
        // text goes beside.
        for (int i = 0; i < caps.size(); i++) {
            capW[i] = capsWidth(caps.get(i));
            int textX = 16 + capW[i] + 6;
            boolean below = innerW - textX < 140;
            int textH = GalaxyUi.wrappedHeight(texts.get(i), below ? innerW - 16 : innerW - textX);
            // Beside, the row is the text height plus 2, at least 14; below, it is 14 for the caps
            // plus the text height.
            rowH[i] = below ? 14 + textH : Math.max(14, textH + 2);
            h += rowH[i] + 3;
        }
        // Drops the last row's 3 pixel gap and adds the bottom padding.
        h += pad - 3;

        GalaxyUi.card(g, x, y, w, h, 0xC0121220,
                GalaxyColors.fade(0xFFFFB84D, 0.45f));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 12,
                GalaxyColors.fade(0xFFFFB84D, 0.18f), GalaxyColors.fade(0xFFFFB84D, 0f));
        g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.combos.howto")),
                x + pad, y + 4, 0xFFFFB84D, true);

        int ry = y + pad + 12;
        for (int i = 0; i < caps.size(); i++) {
            int rx = x + pad;
            // Step number.
            GalaxyUi.card(g, rx, ry, 12, 12, 0xFF1E1A30, 0xFFFFB84D);
            String n = String.valueOf(i + 1);
            g.m_280056_(f_96547_, n, rx + 6 - f_96547_.m_92895_(n) / 2, ry + 2, 0xFFFFFFFF, false);

            int cx = rx + 16;
            for (String cap : caps.get(i)) cx += keycap(g, cap, cx, ry) + 2;
            int textX = 16 + capW[i] + 6;
            // This must repeat the measure pass's test exactly, or the drawn rows would overlap or
            // leave gaps against the card height.
            boolean below = innerW - textX < 140;
            if (below) {
                GalaxyUi.wrapped(g, texts.get(i), rx + 16, ry + 14, innerW - 16, 0xFFD0D0DC);
            } else {
                GalaxyUi.wrapped(g, texts.get(i), rx + textX, ry + 2, innerW - textX, 0xFFD0D0DC);
            }
            ry += rowH[i] + 3;
        }
        return h;
    }

    /** Width of a cap row: keycaps plus the 2px gaps between them. */
    private int capsWidth(List<String> caps) {
        int w = 0;
        for (String c : caps) w += keycapWidth(c) + 2;
        // Subtracting 2 removes the gap after the last cap; an empty list gives 0.
        return Math.max(0, w - 2);
    }

    private int keycapWidth(String label) {
        if ("|".equals(label)) return 5; // separator, not a key
        // A key cap is at least 12 wide, or its label plus 6.
        return Math.max(12, f_96547_.m_92895_(label) + 6);
    }

    /** Draws one keycap (or a bare separator) into the help card and returns its width. */
    private int keycap(GuiGraphics g, String label, int x, int y) {
        int w = keycapWidth(label);
        if ("|".equals(label)) {
            g.m_280509_(x + 2, y + 2, x + 3, y + 10, 0x60FFFFFF); // divider, not a key
            return w;
        }
        // A dark rectangle one pixel lower and taller than the cap shows beneath it as a base. The
        // cap, a faint top highlight and the centred label follow.
        g.m_280509_(x, y + 1, x + w, y + 12, 0xFF0A0A10);
        GalaxyUi.card(g, x, y, w, 11, 0xFF2A2A38, 0xFF9A9AB4);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, 0x40FFFFFF);
        g.m_280056_(f_96547_, label, x + (w - f_96547_.m_92895_(label)) / 2, y + 2, 0xFFFFFFFF, false);
        return w;
    }
}
