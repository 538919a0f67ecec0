/*
 * Builds and runs a single panel over a MasterView snapshot: a title bar, six tabs, a master list
 * on the left for the first four tabs, the active tab's body and a footer line. Every frame opens
 * with ui.begin() and closes with ui.end(). In between, each drawing routine hands its hit
 * rectangles, buttons and tooltips to the shared MasterUi, and a left click is offered to ui.click
 * first. Callbacks either change local state (tab, focused master, selected tree node, tree
 * camera) or call MastersClient.action with a byte code and ids. New data arrives through update,
 * which swaps the whole view. The tab and focused master survive reopening through two static
 * fields, and destructive actions go through a two-click arming check.
 */
package com.evsatec.client.masters;

import com.evsatec.client.RushPrompt;
import com.evsatec.client.fight.KiLinkClient;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.fight.KiLinkS2C;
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
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The whole progression management screen in one place. Six tabs:
 *
 * <ul>
 *   <li><b>Master</b> — description, quote, rank, reputation, trial and shortcuts.</li>
 *   <li><b>Tree</b> — the master's technique skill tree, pannable, every node's state and
 *       requirements visible at a glance.</li>
 *   <li><b>Tasks</b> — active contracts with timers and the offers of the focused master.</li>
 *   <li><b>Combos</b> — the focused master's combos, the equip loadout on top.</li>
 *   <li><b>Abilities</b> — quick-cast bar assignment and the whole ability catalogue.</li>
 *   <li><b>Rebirths</b> — multipliers, requirements, what is lost, legacy perks and forms.</li>
 * </ul>
 */
public class MastersScreen extends Screen {
  /**
   * Tab indices, also used as array indices into TAB_KEYS and TAB_COLORS. The range test 0..5 in
   * the constructor and update, the `tab <= 3` sidebar test, and the number keys (keyCode - 49)
   * all depend on this order.
   */
  static final int TAB_MASTER = 0, TAB_TREE = 1, TAB_TASKS = 2, TAB_COMBOS = 3, TAB_ABILITIES = 4, TAB_REBIRTH = 5;
  /**
   * Each key is appended to "evsatec.masters.tab." for the tab label and to
   * "evsatec.masters.hint." for the footer hint. The array length sets how many tabs renderTabs
   * lays out, so it must stay the same length as TAB_COLORS.
   */
  private static final String[] TAB_KEYS = {"master", "tree", "tasks", "combos", "abilities", "rebirth"};
  /**
   * ARGB accent per tab, in tab order. It is used for the tab border, the underline of the
   * selected tab, the badge fill and the faded border of the body card.
   */
  private static final int[] TAB_COLORS = {0xFFFFB84D, 0xFF7CFC72, 0xFF7FE0FF, 0xFFFF5A3D, 0xFFC68CFF, 0xFFFFD54A};

  /**
   * Label shared by the close button in the title bar and the remove button on filled loadout
   * slots.
   */
  private static final Component CLOSE = Component.m_237113_("×");

  /**
   * Tree geometry. A node card is NODE_W x NODE_H pixels, and a node's grid coordinates are
   * multiplied by COL_W and ROW_H. That leaves a 22 px gap between columns and 10 px between rows;
   * grid column 2, for example, starts at 292 px.
   */
  private static final int NODE_W = 124, NODE_H = 40, COL_W = 146, ROW_H = 50;
  private static final int PAD = 6;

  /** What was open last time — so reopening lands where you left off. */
  private static int lastTab = 0;
  /**
   * An empty string means no master is remembered, and the constructor then keeps the view's own
   * focus or falls back to the first master. The field is static, so it is shared by every
   * instance and outlives this one.
   */
  private static String lastFocus = "";

  /**
   * Replaced as a whole by update. Every render pass reads straight from it, so the only values
   * derived from it that last between frames are the tree content size and the scroll state.
   */
  private MasterView view;
  private int tab;
  /**
   * Id of the focused master. It can name a master missing from the view (an empty list, or a
   * stale remembered id); current() then returns null and every tab handles that case.
   */
  private String focus;

  private final MasterUi ui = new MasterUi();
  /**
   * One scroll state is shared by all scrolling tabs and reset whenever the tab or focused master
   * changes. sideScroll belongs to the master list only and is never reset here.
   */
  private final MasterUi.Scroll scroll = new MasterUi.Scroll();
  private final MasterUi.Scroll sideScroll = new MasterUi.Scroll();

  // Tech tree camera state
  private double treeX, treeY;
  /**
   * Written by renderTree each frame from the focused master's nodes, then read back for clamping
   * and for the horizontal scroll bar.
   */
  private int treeContentW, treeContentH;
  /**
   * Id of the node shown in the detail panel. It is cleared when the focused master changes, so it
   * never points into another master's tree.
   */
  @Nullable private String selectedNode;
  /**
   * Set by a left press inside the tree canvas and cleared on any mouse release. While it is set,
   * drag events pan the camera.
   */
  private boolean dragging;

  /**
   * Footer message shown until the toastUntil timestamp (wall-clock ms). toastGood only picks the
   * colour, and the footer hint comes back once the time passes.
   */
  private Component toast = Component.m_237119_();
  private boolean toastGood;
  private long toastUntil;
  /**
   * Id of the action waiting for its confirming click, or "" when none. It only counts until the
   * armedUntil timestamp; see confirm.
   */
  private String armed = "";
  private long armedUntil;

  /**
   * Panel rectangle. It is computed in m_7856_, and every layout helper derives from it.
   */
  private int px, py, pw, ph;
  /**
   * Counts calls to m_86600_. It only drives the pulsing borders in the tree and on the rebirth
   * button.
   */
  private int ticks;

  /**
   * The tab comes from the view when it is 0..5, otherwise from the last session; the focus
   * likewise. If the chosen focus names no master, the first master is used. With an empty master
   * list the focus stays as it is and current() returns null.
   */
  MastersScreen(MasterView view, @Nullable Component notice, boolean good) {
    super(Component.m_237115_("evsatec.masters.title"));
    this.view = view;
    this.tab = view.tab >= 0 && view.tab <= 5 ? view.tab : lastTab;
    this.focus = !view.focus.isEmpty() ? view.focus : lastFocus;
    if (view.master(focus) == null && !view.masters.isEmpty()) focus = view.masters.get(0).id;
    if (notice != null) showToast(notice, good);
  }

  /** Fresh state arriving from the server while the screen is open. */
  void update(MasterView v, @Nullable Component notice, boolean good, boolean open) {
    this.view = v;
    if (open) {
      if (v.tab >= 0 && v.tab <= 5) select(v.tab);
      if (!v.focus.isEmpty()) focusMaster(v.focus);
    }
    if (v.master(focus) == null && !v.masters.isEmpty()) focusMaster(v.masters.get(0).id);
    if (notice != null) showToast(notice, good);
  }

  /**
   * The toast lasts 4.5 s from the moment it is shown. A new toast replaces the old one and
   * restarts the timer.
   */
  private void showToast(Component text, boolean good) {
    this.toast = text;
    this.toastGood = good;
    this.toastUntil = System.currentTimeMillis() + 4500;
  }

  /**
   * Looks up the focused master on every call rather than caching it, so it always follows the
   * latest view. Null means the focus matches no master.
   */
  @Nullable
  private MasterView.Master current() {
    return view.master(focus);
  }

  /**
   * Centres a panel of at most 680 x 400 that keeps at least 4 px of margin on each side. For
   * example, with f_96543_ at 500 and f_96544_ at 300, the panel is 492 x 292 at (4, 4).
   */
  @Override
  protected void m_7856_() {
    pw = Math.min(this.f_96543_ - 8, 680);
    ph = Math.min(this.f_96544_ - 8, 400);
    px = (this.f_96543_ - pw) / 2;
    py = (this.f_96544_ - ph) / 2;
  }

  // ===================================================================== layout

  private boolean hasSidebar() {
    // The master list appears only on the Master, Tree, Tasks and Combos tabs, and only when the
    // panel is at least 380 px wide.
    return tab <= 3 && pw >= 380;
  }

  /**
   * Width of the list is 24% of the panel, clamped to 112..158. pw 680 gives 163, clamped to 158;
   * pw 400 gives 96, raised to 112.
   */
  private int sideW() {
    return hasSidebar() ? Mth.m_14045_(pw * 24 / 100, 112, 158) : 0;
  }

  private int tabsY() {
    return py + 22;
  }

  private int bodyTop() {
    return py + 42;
  }

  private int footerY() {
    return py + ph - 19;
  }

  private int contentX() {
    // The content column starts after the 8 px margin, plus the sidebar width and a 6 px gap when
    // the sidebar is shown.
    return px + 8 + (hasSidebar() ? sideW() + 6 : 0);
  }

  private int contentW() {
    // The content width keeps the same 8 px margin on the right, so it shrinks by exactly what
    // contentX grew.
    return px + pw - 8 - contentX();
  }

  private int contentH() {
    // The floor of 40 keeps the body drawable even when a very short window leaves less room
    // between bodyTop and the footer.
    return Math.max(40, footerY() - 4 - bodyTop());
  }

  @Override
  public void m_86600_() {
    super.m_86600_();
    ticks++;
  }

  @Override
  public boolean m_7043_() {
    return false;
  }

  @Override
  public void m_7379_() {
    lastTab = tab;
    lastFocus = focus;
    super.m_7379_();
  }

  /**
   * Choosing the current tab again is a no-op, so the scroll position survives. The static lastTab
   * is written straight away rather than only on close.
   */
  private void select(int newTab) {
    if (newTab == tab) return;
    tab = newTab;
    lastTab = newTab;
    scroll.reset();
  }

  /**
   * Scroll, tree camera and selected node all refer to the old master's content, so they are reset
   * together. Skipped when the id is already focused.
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

  /** Armed buttons need a second click — irreversible actions get a safety catch. */
  private boolean confirm(String id) {
    long now = System.currentTimeMillis();
    if (id.equals(armed) && now < armedUntil) {
      armed = "";
      return true;
    }
    armed = id;
    armedUntil = now + 3500;
    return false;
  }

  /**
   * Only changes labels and colours. The decision itself stays in confirm, so an armed look and an
   * accepted second click use the same deadline.
   */
  private boolean isArmed(String id) {
    return id.equals(armed) && System.currentTimeMillis() < armedUntil;
  }

  // ===================================================================== render

  @Override
  public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    // ui.begin() comes first and ui.end() last, so everything drawn in between, including super's
    // widgets, registers into the same frame before ui.end runs.
    ui.begin();
    GalaxyUi.dim(g, f_96543_, f_96544_);
    GalaxyUi.panel(g, px, py, pw, ph, 18);

    renderTitle(g, mouseX, mouseY);
    renderTabs(g, mouseX, mouseY);

    if (hasSidebar()) renderSidebar(g, mouseX, mouseY);

    // The tree tab draws into a fixed canvas with its own camera. Every other tab goes through the
    // shared vertical scroll.
    switch (tab) {
      case TAB_TREE -> renderTree(g, mouseX, mouseY);
      default -> renderScrolling(g, mouseX, mouseY);
    }

    renderFooter(g, mouseX, mouseY);
    super.m_88315_(g, mouseX, mouseY, partialTick);
    ui.end(g, mouseX, mouseY);
  }

  private void renderTitle(GuiGraphics g, int mouseX, int mouseY) {
    Component title = GalaxyUi.bold(f_96539_);
    g.m_280614_(f_96547_, title, px + 10, py + 5, 0xFFF2F2F7, true);

    // The right edge of the info text stops short of the 11 px close button at px+pw-15.
    int right = px + pw - 18;

    // TP + level readout
    MutableComponent info = Component.m_237110_("evsatec.masters.top.tp", Numbers.compact((long) view.tp)).m_6881_()
            .m_130946_("  ").m_7220_(Component.m_237110_("evsatec.masters.top.level", view.level));
    int iw = f_96547_.m_92852_(info);
    // Each possible rebirth reserves an 8 px star, plus 6 px of padding. With no rebirths
    // configured (max 0), no space is reserved.
    int starsW = view.rebirth.max > 0 ? view.rebirth.max * 8 + 6 : 0;
    int ix = right - iw - starsW - 6;
    // The TP/level text and the stars are left out entirely, rather than squeezed, when they would
    // come within 8 px of the title.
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

    // The close button uses the same path as the menu key, so the tab and focus are saved.
    ui.button(g, px + pw - 15, py + 4, 11, 11, CLOSE, 0xFF8A8AA0, true, mouseX, mouseY, this::m_7379_);
  }

  private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
    int x = px + 8;
    int y = tabsY();
    int w = pw - 16;
    int n = TAB_KEYS.length;
    int gap = 3;
    // Tab width splits the inner width evenly after 3 px gaps. pw 680 gives w = 664 and (664 - 15)
    // / 6 = 108 px per tab.
    int tw = (w - gap * (n - 1)) / n;

    for (int i = 0; i < n; i++) {
      // Copied into a local so the click lambda captures this iteration's index.
      int idx = i;
      int tx = x + i * (tw + gap);
      boolean sel = tab == i;
      boolean hover = ui.hover(mouseX, mouseY, tx, y, tw, 16);
      int color = TAB_COLORS[i];

      GalaxyUi.card(g, tx, y, tw, 16, sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826,
              GalaxyColors.fade(color, sel ? 0.9f : 0.3f));
      // A 2 px underline in the tab's accent colour marks the selected tab, on top of the brighter
      // fill.
      if (sel) g.m_280509_(tx + 1, y + 14, tx + tw - 1, y + 16, color);

      Component label = Component.m_237115_("evsatec.masters.tab." + TAB_KEYS[i]);
      Component badge = tabBadge(i);
      // The label and badge are centred together. The label is clipped to the width the badge
      // leaves free, and its x is kept at least 3 px inside the tab.
      int bw = badge == null ? 0 : f_96547_.m_92852_(badge) + 6;
      int lw = f_96547_.m_92852_(label);
      int lx = tx + (tw - lw - bw) / 2;
      GalaxyUi.clipped(g, label, Math.max(tx + 3, lx), y + 4, tw - 6 - bw,
              sel ? 0xFFFFFFFF : hover ? 0xFFDADAE6 : 0xFF8A8AA0);
      if (badge != null) {
        // The badge sits 4 px after the label but never past the tab's right edge.
        int bx = Math.min(tx + tw - bw - 1, lx + lw + 4);
        GalaxyUi.card(g, bx, y + 3, bw, 10, GalaxyColors.fade(color, 0.85f), 0);
        g.m_280614_(f_96547_, badge, bx + 3, y + 4, 0xFF101018, false);
      }

      ui.hit(tx, y, tw, 16, () -> select(idx));
    }
  }

  @Nullable
  private Component tabBadge(int i) {
    MasterView.Master m = current();
    return switch (i) {
      case TAB_TASKS -> !view.active.isEmpty() ? Component.m_237113_(view.active.size() + "/" + view.activeMax) : null;
      case TAB_TREE -> m != null && m.points > 0 && m.availableCount() > 0 ? Component.m_237113_(String.valueOf(m.points)) : null;
      case TAB_REBIRTH -> view.rebirth.can ? Component.m_237113_("!") : null;
      default -> null;
    };
  }

  // ===================================================================== sidebar

  private void renderSidebar(GuiGraphics g, int mouseX, int mouseY) {
    // Each row is 28 px plus a 2 px gap, so the list is 30 px per master; 10 masters give 300 px
    // against the band height h.
    int x = px + 8, y = bodyTop(), w = sideW();
    int h = footerY() - 4 - y;
    int rowH = 28, gap = 2;
    sideScroll.setContent(view.masters.size() * (rowH + gap), h);
    int off = sideScroll.offset();

    // The scissor and ui.clip are paired and bound the list to its band. The finally block pops
    // both even when a row throws, so later drawing is not left clipped.
    g.m_280588_(x, y, x + w, y + h);
    ui.clip(y, y + h);
    try {
      int ry = y - off;
      for (MasterView.Master m : view.masters) {
        // Only rows overlapping the visible band are drawn. Rows scrolled out of view register no
        // hit area or tooltip this frame.
        if (ry + rowH > y && ry < y + h) masterRow(g, m, x, ry, w, rowH, mouseX, mouseY);
        ry += rowH + gap;
      }
    } finally {
      ui.unclip();
      g.m_280618_();
    }
    // The bar is drawn after the scissor is removed, 2 px to the right of the list.
    sideScroll.drawBar(g, x + w + 2, y, h);
  }

  private void masterRow(GuiGraphics g, MasterView.Master m, int x, int y, int w, int h, int mouseX, int mouseY) {
    boolean sel = m.id.equals(focus);
    boolean hover = ui.hover(mouseX, mouseY, x, y, w, h);
    int color = 0xFF000000 | m.color;

    GalaxyUi.card(g, x, y, w, h,
            sel ? 0xE02A2238 : hover ? 0xD0202030 : 0xA0141420,
            sel ? GalaxyColors.fade(color, 0.9f) : GalaxyColors.fade(0xFF8A8AA0, hover ? 0.5f : 0.2f));
    // The left stripe takes the master's colour only for disciples; the rest get a grey stripe.
    g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, m.disciple ? color : 0xFF5A5A70);

    // Emblem
    MasterUi.emblem(g, x + 5, y + 4, 20, m.color, m.icon, !m.disciple);

    int tx = x + 29;
    int tw = w - 33;
    GalaxyUi.clipped(g, GalaxyUi.bold(m.nameText()), tx, y + 4, tw, sel ? 0xFFFFFFFF : m.disciple ? 0xFFF2F2F7 : 0xFF8A8AA0);

    // One line of progress
    Component sub;
    int subColor;
    // The subtitle picks one state in priority order: not a disciple, then a trial ready, then the
    // rank line.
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
    GalaxyUi.clipped(g, sub, tx, y + 15, tw - 14, subColor);

    // Points pip
    if (m.disciple && m.points > 0 && m.availableCount() > 0) {
      Component p = Component.m_237113_("+" + m.points);
      g.m_280614_(f_96547_, p, x + w - f_96547_.m_92852_(p) - 4, y + 15, 0xFF7CFC72, true);
    }

    if (hover) {
      List<Component> tip = new ArrayList<>();
      tip.add(GalaxyUi.bold(m.nameText()).m_130938_(s -> s.m_178520_(m.color)));
      tip.add(m.titleText().m_6881_().m_130938_(s -> s.m_178520_(0xA0A0B4)));
      // A lock reason, when present, replaces the rank/reputation/learned summary in the tooltip.
      if (m.lock != null) tip.add(m.lock.m_6881_().m_130938_(s -> s.m_178520_(0xFF7A7A)));
      else tip.add(Component.m_237110_("evsatec.masters.side.tip", m.rank, m.ranks,
              repName(m.repTier), m.learnedCount(), m.nodes.size()));
      ui.tooltip(tip);
    }
    ui.hit(x, y, w, h, () -> focusMaster(m.id));
  }

  // ===================================================================== scrolling body

  private void renderScrolling(GuiGraphics g, int mouseX, int mouseY) {
    // Body card for the scrolling tabs. Content is inset 6 px, and 4 more px are kept free on the
    // right for the scroll bar.
    int x = contentX(), y = bodyTop(), w = contentW(), h = contentH();
    GalaxyUi.card(g, x, y, w, h, 0xA0101018, GalaxyColors.fade(TAB_COLORS[tab], 0.25f));

    int off = scroll.offset();
    int ix = x + 6;
    int iw = w - 12 - 4;

    g.m_280588_(x + 1, y + 1, x + w - 1, y + h - 1);
    ui.clip(y + 1, y + h - 1);
    int used;
    try {
      // Content is shifted up by the scroll offset. Each tab renderer draws from top and returns
      // the height it used, measured from top.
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
    // The content height is known only after drawing, so this frame's measurement sets the limits
    // used from the next frame on. The 12 covers the 6 px padding at top and bottom.
    scroll.setContent(used + 12, h - 2);
    scroll.drawBar(g, x + w - 4, y + 2, h - 4);
  }

  // ------------------------------------------------------------------- 1. Master

  private int renderMaster(GuiGraphics g, int x, int y0, int w, int mouseX, int mouseY) {
    MasterView.Master m = current();
    // With no focused master the page is only a notice, and its wrapped height is the content
    // height.
    if (m == null) return GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.none"), x, y0, w, 0xFF8A8AA0);

    int y = y0;
    int color = 0xFF000000 | m.color;

    // Header block
    MasterUi.emblem(g, x, y, 36, m.color, m.icon, !m.disciple);
    // The name is drawn at 1.5x scale. The pose is pushed, translated to the name position and
    // popped again, so nothing after it is scaled.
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
    // The header block is a fixed 42 px: 36 px emblem and name, title and status lines beside it.
    y += 42;

    y += GalaxyUi.wrapped(g, m.descText(), x, y, w, 0xFFC9C9D6) + 4;
    if (!m.quote.isEmpty()) {
      Component q = Component.m_237113_("“").m_7220_(m.quoteText()).m_130946_("”")
              .m_130938_(s -> s.m_131155_(true));
      // The accent bar height is measured with the same text and width (w - 8) as the wrapped
      // quote next to it, so the two line up.
      g.m_280509_(x, y, x + 2, y + GalaxyUi.wrappedHeight(q, w - 8), color);
      y += GalaxyUi.wrapped(g, q, x + 6, y, w - 8, GalaxyColors.lerpArgb(0xFFFFFFFF, color, 0.35f)) + 6;
    }
    GalaxyUi.separator(g, x, x + w, y, GalaxyColors.fade(color, 0.5f));
    y += 6;

    // Lock reason
    if (m.lock != null) {
      int bh = 30;
      GalaxyUi.card(g, x, y, w, bh, 0xC0281418, GalaxyColors.fade(0xFFFF5A5A, 0.7f));
      g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.page.locked")),
              x + 6, y + 5, 0xFFFF5A5A, true);
      GalaxyUi.clipped(g, m.lock, x + 6, y + 17, w - 12, 0xFFF2F2F7);
      y += bh + 6;
    }

    // XP + reputation bars, side by side
    int colW = (w - 6) / 2;
    // At max rank the bar is shown full. Otherwise progress is xp over xpNeed, with the divisor
    // floored at 1: 250 of 1000 gives 0.25, and an xpNeed of 0 cannot divide by zero.
    boolean max = m.rank >= m.ranks;
    float xpProg = max ? 1f : (float) (m.xp / Math.max(1.0, m.xpNeed));
    g.m_280614_(f_96547_, Component.m_237115_("evsatec.masters.page.rank"), x, y, 0xFF8A8AA0, true);
    g.m_280614_(f_96547_, Component.m_237115_("evsatec.masters.page.rep"), x + colW + 6, y, 0xFF8A8AA0, true);
    y += 11;

    Component xpText = max
            ? Component.m_237110_("evsatec.masters.page.rank_max", m.rank)
            : Component.m_237110_("evsatec.masters.page.rank_bar", m.rank, Numbers.compact((long) m.xp), Numbers.compact((long) m.xpNeed));
    MasterUi.labeledBar(g, x, y, colW, 12, xpProg, GalaxyColors.lerpArgb(color, 0xFFFFFFFF, 0.2f), color, xpText);

    // Maps reputation linearly: -100 gives 0, 0 gives 0.5, and 100 gives a full bar. For example,
    // 40 gives 0.7.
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

    // Stat cards
    int cells = 4;
    // Four cards share the width minus three 4 px gaps.
    int cw = (w - 12) / cells;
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

    // Trial
    if (m.trialNeeded) {
      int bh = 52;
      GalaxyUi.card(g, x, y, w, bh, 0xC0282010, GalaxyColors.fade(0xFFFFD54A, 0.8f));
      g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237110_("evsatec.masters.page.trial2",
              m.rank + 1, m.trialIndex, m.trialCount)), x + 6, y + 5, 0xFFFFD54A, true);

      Component txt;
      // The text depends on state. Before the trial unlocks it shows the XP hint. At a goal of 100
      // or more it shows the plain ready text. Below 100 it shows the reduced goal percentage.
      if (!m.trialReady) {
        txt = Component.m_237115_("evsatec.masters.page.trial_xp");
      } else if (m.trialGoal >= 100) {
        txt = Component.m_237110_("evsatec.masters.page.trial_ready", m.trialText());
      } else {
        txt = Component.m_237110_("evsatec.masters.page.trial_goal", m.trialGoal, m.trialText());
      }
      GalaxyUi.clipped(g, txt, x + 6, y + 18, w - 120, 0xFFF2F2F7);

      // Goal bar with markers
      int gbw = Math.min(160, w - 130);
      int gby = y + 32;
      g.m_280509_(x + 6, gby, x + 6 + gbw, gby + 6, 0xFF1C1C28);
      g.m_280509_(x + 6, gby, x + 6 + Math.round(gbw * m.trialGoal / 100f), gby + 6, GalaxyColors.fade(0xFFFFD54A, 0.85f));
      for (int k = 1; k < 4; k++) g.m_280509_(x + 6 + gbw * k / 4, gby, x + 7 + gbw * k / 4, gby + 6, 0x80000000);
      GalaxyUi.clipped(g, Component.m_237110_("evsatec.masters.page.trial_goal_bar", m.trialGoal),
              x + 12 + gbw, gby - 1, w - gbw - 130, 0xFF8A8AA0);

      // Start is enabled only when the trial is ready and no wait remains. While waiting, the
      // label shows the remaining time through time().
      boolean can = m.trialReady && m.trialWait <= 0;
      Component label = m.trialWait > 0
              ? Component.m_237110_("evsatec.masters.page.trial_wait", time(m.trialWait))
              : Component.m_237115_("evsatec.masters.page.trial_start");
      int bw = Math.max(90, f_96547_.m_92852_(label) + 14);
      ui.button(g, x + w - bw - 6, y + 18, bw, 16, label, 0xFFFFD54A, can, mouseX, mouseY,
              () -> MastersClient.action((byte) 5, m.id, "", 0));
      y += bh + 6;
    }

    // Shortcuts
    int bw = (w - 8) / 3;
    ui.button(g, x, y, bw, 16, Component.m_237110_("evsatec.masters.page.go_tree", m.availableCount()),
            0xFF7CFC72, true, mouseX, mouseY, () -> select(TAB_TREE));
    ui.button(g, x + bw + 4, y, bw, 16, Component.m_237110_("evsatec.masters.page.go_tasks", m.offers.size()),
            0xFF7FE0FF, true, mouseX, mouseY, () -> select(TAB_TASKS));
    ui.button(g, x + (bw + 4) * 2, y, bw, 16, Component.m_237110_("evsatec.masters.page.go_combos", m.combos.size()),
            0xFFFF5A3D, true, mouseX, mouseY, () -> select(TAB_COMBOS));
    y += 22;

    // Abilities this master teaches
    if (!m.abilities.isEmpty()) {
      g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.page.teaches")), x, y, 0xFFF2F2F7, true);
      y += 12;
      int cx = x;
      // Ability pills flow left to right and drop to a new 14 px line when the next one would pass
      // the right edge. A pill is coloured by the ability when the player has it at level 1 or
      // more.
      for (String id : m.abilities) {
        MasterView.Ability a = view.ability(id);
        Component name = Component.m_237115_("evsatec.masters.ability." + id);
        int pw0 = f_96547_.m_92852_(name) + 8;
        if (cx + pw0 > x + w) { cx = x; y += 14; }
        int c = a != null && a.level > 0 ? 0xFF000000 | a.color : 0xFF8A8AA0;
        GalaxyUi.pill(g, name, cx, y, 0xC0101018, c);
        if (ui.hover(mouseX, mouseY, cx, y, pw0, 11)) {
          ui.tooltip(List.of(name, Component.m_237115_("evsatec.masters.ability." + id + ".desc")));
        }
        cx += pw0 + 4;
      }
      y += 16;
    }
    y += 2;

    // The closing hint's height is added before returning the total height from y0.
    y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.masters.page.howto", view.trialEvery),
            x, y, w, 0xFF5A5A70);
    return y - y0;
  }

  // ------------------------------------------------------------------- 2. Tech tree

  private int nodeX(MasterView.Node n) {
    return n.x * COL_W;
  }

  private int nodeY(MasterView.Node n) {
    return n.y * ROW_H;
  }

  /**
   * The tree canvas runs from 17 px under the body top down to 4 px above the 58 px detail panel.
   * inTreeArea repeats the same rectangle, using 62 for 58 + 4.
   */
  private void renderTree(GuiGraphics g, int mouseX, int mouseY) {
    int x = contentX(), y = bodyTop(), w = contentW(), h = contentH();
    MasterView.Master m = current();
    GalaxyUi.card(g, x, y, w, h, 0xA0101018, GalaxyColors.fade(TAB_COLORS[1], 0.25f));
    if (m == null) return;
    int color = 0xFF000000 | m.color;

    // Header
    Component head = Component.m_237110_("evsatec.masters.tree.head", m.nameText(),
            m.points, Numbers.compact((long) view.tp), m.learnedCount(), m.nodes.size());
    GalaxyUi.clipped(g, head, x + 6, y + 5, w - 12, 0xFFF2F2F7);
    if (m.tpDiscount > 0) {
      Component d = Component.m_237110_("evsatec.masters.tree.discount", m.tpDiscount);
      g.m_280614_(f_96547_, d, x + w - f_96547_.m_92852_(d) - 6, y + 5, 0xFF7CFC72, true);
    }

    int detailH = 58;
    int cx = x + 1, cy = y + 17, cw = w - 2, ch = h - 17 - detailH - 4;
    GalaxyUi.separator(g, x + 4, x + w - 4, y + 15, GalaxyColors.fade(color, 0.4f));

    // Layout size
    int maxX = 0, maxY = 0;
    for (MasterView.Node n : m.nodes) {
      maxX = Math.max(maxX, nodeX(n) + NODE_W);
      maxY = Math.max(maxY, nodeY(n) + NODE_H);
    }
    treeContentW = maxX + 20;
    treeContentH = maxY + 16;
    treeX = Mth.m_14008_(treeX, 0, Math.max(0, treeContentW - cw));
    treeY = Mth.m_14008_(treeY, 0, Math.max(0, treeContentH - ch));

    // Screen origin of grid (0,0): a 10 px left and 8 px top inset, minus the camera offset.
    int ox = cx + 10 - (int) Math.round(treeX);
    int oy = cy + 8 - (int) Math.round(treeY);

    g.m_280588_(cx, cy, cx + cw, cy + ch);
    ui.clip(cy, cy + ch);
    try {
      // Tiers guide
      for (int gx = ox - 10; gx < cx + cw; gx += COL_W) {
        g.m_280509_(gx + COL_W - 12, cy, gx + COL_W - 11, cy + ch, 0x10FFFFFF);
      }

      // Edges, orthogonal, learned edges in gold
      for (MasterView.Node n : m.nodes) {
        for (String r : n.req) {
          MasterView.Node from = m.byId.get(r);
          if (from == null) continue;
          int x0 = ox + nodeX(from) + NODE_W, y0 = oy + nodeY(from) + NODE_H / 2;
          int x1 = ox + nodeX(n), y1 = oy + nodeY(n) + NODE_H / 2;
          int lc = from.state == 2 ? (n.state == 2 ? 0xFFFFB84D : GalaxyColors.fade(0xFFFFB84D, 0.75f)) : 0x60A0A0B8;
          // The vertical segment sits halfway across the gap, but at least 6 px right of the
          // parent.
          int mid = x0 + Math.max(6, (x1 - x0) / 2);
          // When the child is not to the right of the parent, only a 6 px stub leaves the parent.
          // No bent path or arrow is drawn.
          if (x1 <= x0) {
            MasterUi.line(g, x0, y0, x0 + 6, y0, lc);
          } else {
            MasterUi.line(g, x0, y0, mid, y0, lc);
            MasterUi.line(g, mid, Math.min(y0, y1), mid, Math.max(y0, y1), lc);
            MasterUi.line(g, mid, y1, x1 - 4, y1, lc);
            MasterUi.arrowRight(g, x1, y1, lc);
          }
        }
      }

      // Nodes
      for (MasterView.Node n : m.nodes) {
        int nx = ox + nodeX(n), ny = oy + nodeY(n);
        // Nodes wholly outside the canvas are skipped. A skipped node also registers no hit area
        // or tooltip.
        if (nx + NODE_W < cx || nx > cx + cw || ny + NODE_H < cy || ny > cy + ch) continue;
        drawNode(g, m, n, nx, ny, mouseX, mouseY);
      }
    } finally {
      ui.unclip();
      g.m_280618_();
    }

    // Horizontal scroll bar
    if (treeContentW > cw) {
      int by = cy + ch - 3;
      g.m_280509_(cx + 2, by, cx + cw - 2, by + 2, 0x40FFFFFF);
      int barW = Math.max(16, (int) ((cw - 4) * ((float) cw / treeContentW)));
      int barX = cx + 2 + (int) ((cw - 4 - barW) * (treeX / Math.max(1.0, treeContentW - cw)));
      GalaxyUi.hGradient(g, barX, by, barX + barW, by + 2, 0xFFFFB84D, 0xFFFF5A3D);
    }

    // Selected node detail
    renderNodeDetail(g, m, x + 4, y + h - detailH - 2, w - 8, detailH, mouseX, mouseY);
  }

  private void drawNode(GuiGraphics g, MasterView.Master m, MasterView.Node n, int x, int y, int mouseX, int mouseY) {
    boolean hover = ui.hover(mouseX, mouseY, x, y, NODE_W, NODE_H);
    boolean sel = n.id.equals(selectedNode);
    int color = 0xFF000000 | m.color;

    int bg, border, titleColor = 0xFFF2F2F7, subColor;
    Component line2;
    // Style per node state, matching the state texts in stateText: 2 learned, 1 available
    // (pulsing), 3 cost shown but not payable, 4 rebirth requirement. Any other value is drawn as
    // rank-locked with a dimmed title.
    switch (n.state) {
      case 2 -> {
        bg = GalaxyColors.lerpArgb(0xE0141420, m.color & 0xffffff | 0xE0000000, 0.3f);
        border = 0xFFFFB84D;
        line2 = Component.m_237115_("evsatec.masters.node.learned");
        subColor = 0xFFFFB84D;
      }
      case 1 -> {
        // The pulse phase is shifted by n.x * 7 ticks, so nodes in different columns do not pulse
        // in step.
        float pulse = 0.6f + 0.4f * Mth.m_14031_((ticks + n.x * 7) * 0.2f);
        bg = 0xE0142018;
        border = GalaxyColors.lerpArgb(GalaxyColors.fade(0xFF7CFC72, 0.5f), 0xFF7CFC72, pulse);
        line2 = cost(n);
        subColor = 0xFF7CFC72;
      }
      case 3 -> {
        bg = 0xE0201A10;
        border = GalaxyColors.fade(0xFFFFD54A, 0.8f);
        line2 = cost(n);
        subColor = 0xFFFFD54A;
      }
      case 4 -> {
        bg = 0xE01A1426;
        border = GalaxyColors.fade(0xFFC68CFF, 0.8f);
        line2 = Component.m_237110_("evsatec.masters.node.rebirths", n.rebirths);
        subColor = 0xFFC68CFF;
        titleColor = 0xFF8A8AA0;
      }
      default -> {
        bg = 0xE0101016;
        border = GalaxyColors.fade(0xFF8A8AA0, 0.35f);
        line2 = Component.m_237110_("evsatec.masters.node.rank", n.rank);
        subColor = 0xFF5A5A70;
        titleColor = 0xFF8A8AA0;
      }
    }
    // Selection overrides every state border with white, so the node in the detail panel stays
    // visible whatever its state.
    if (sel) border = 0xFFFFFFFF;

    GalaxyUi.card(g, x, y, NODE_W, NODE_H, hover ? GalaxyColors.lerpArgb(bg, 0xE0303048, 0.4f) : bg, border);
    // A 1 px top highlight uses the master's colour for learned nodes and the state border for the
    // rest.
    g.m_280509_(x + 1, y + 1, x + NODE_W - 1, y + 2, GalaxyColors.fade(n.state == 2 ? color : border, 0.6f));

    // Type chip
    int ic = typeColor(n.type);
    GalaxyUi.card(g, x + 4, y + 5, 14, 14, GalaxyColors.fade(ic, 0.25f), GalaxyColors.fade(ic, 0.8f));
    Component glyph = Component.m_237113_(typeGlyph(n.type));
    g.m_280614_(f_96547_, glyph, x + 11 - f_96547_.m_92852_(glyph) / 2, y + 8, ic, false);

    GalaxyUi.clipped(g, GalaxyUi.bold(n.nameText()), x + 22, y + 6, NODE_W - 26, titleColor);
    GalaxyUi.clipped(g, line2, x + 6, y + 26, NODE_W - 12, subColor);

    if (hover) {
      List<Component> tip = new ArrayList<>();
      tip.add(GalaxyUi.bold(n.nameText()).m_130938_(s -> s.m_178520_(m.color)));
      tip.add(Component.m_237115_("evsatec.masters.type." + n.type).m_130938_(s -> s.m_178520_(ic & 0xffffff)));
      if (!n.desc.isEmpty()) tip.add(n.descText());
      tip.add(stateText(n));
      ui.tooltip(tip);
    }
    // A click only selects the node. Learning happens from the detail panel's button, never by
    // clicking the node itself.
    ui.hit(x, y, NODE_W, NODE_H, () -> selectedNode = n.id);
  }

  /**
   * The selected id is looked up in the focused master's byId each frame. An id that no longer
   * resolves shows the pick prompt, as if nothing were selected.
   */
  private void renderNodeDetail(GuiGraphics g, MasterView.Master m, int x, int y, int w, int h, int mouseX, int mouseY) {
    MasterView.Node n = selectedNode == null ? null : m.byId.get(selectedNode);
    GalaxyUi.card(g, x, y, w, h, 0xD0141420, GalaxyColors.fade(0xFF000000 | m.color, 0.5f));
    if (n == null) {
      GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.tree.pick"), x + 8, y + 8, w - 16, 0xFF8A8AA0);
      return;
    }

    int ic = typeColor(n.type);
    g.m_280614_(f_96547_, GalaxyUi.bold(n.nameText()), x + 8, y + 6, 0xFFFFFFFF, true);
    Component type = Component.m_237115_("evsatec.masters.type." + n.type);
    g.m_280614_(f_96547_, type, x + 12 + f_96547_.m_92852_(GalaxyUi.bold(n.nameText())), y + 6, ic, true);

    // Text stays left of the 116 px action column, with about 14 px to spare.
    int textW = w - 130;
    int ty = y + 18;
    if (!n.desc.isEmpty()) ty += GalaxyUi.wrapped(g, n.descText(), x + 8, ty, textW, 0xFFC9C9D6);

    // Requirements line
    List<Component> reqs = new ArrayList<>();
    reqs.add(Component.m_237110_("evsatec.masters.node.req_rank", n.rank)
            .m_130938_(s -> s.m_178520_(m.rank >= n.rank ? 0x7CFC72 : 0xFF5A5A)));
    for (String r : n.req) {
      MasterView.Node rn = m.byId.get(r);
      boolean ok = rn != null && rn.state == 2;
      reqs.add(Component.m_237113_(ok ? "✓ " : "✗ ").m_7220_(rn == null ? Component.m_237113_(r) : rn.nameText())
              .m_130938_(s -> s.m_178520_(ok ? 0x7CFC72 : 0xFF5A5A)));
    }
    if (n.rebirths > 0) {
      reqs.add(Component.m_237110_("evsatec.masters.node.rebirths", n.rebirths)
              .m_130938_(s -> s.m_178520_(view.rebirth.count >= n.rebirths ? 0x7CFC72 : 0xC68CFF)));
    }
    // One row, overflow hidden — the tooltip already lists them all
    int rx = x + 8;
    // The chips share one row, pinned no lower than 12 px above the panel bottom. At the first
    // chip that does not fit, it and every chip after it are dropped.
    int ry = Math.min(ty + 2, y + h - 12);
    for (Component c : reqs) {
      int cw = f_96547_.m_92852_(c);
      if (rx + cw > x + textW) break;
      g.m_280614_(f_96547_, c, rx, ry, 0xFFFFFFFF, true);
      rx += cw + 8;
    }

    // Action column
    int bx = x + w - 116;
    // Learned nodes show only the label. Otherwise the points and TP costs turn red when
    // unaffordable. Learn is enabled for state 1 when the player is a disciple; the cost colours
    // do not gate it.
    if (n.state == 2) {
      g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.node.learned")), bx + 8, y + 22, 0xFFFFB84D, true);
    } else {
      g.m_280614_(f_96547_, Component.m_237110_("evsatec.masters.node.cost_pts", n.pts, m.points), bx, y + 8,
              m.points >= n.pts ? 0xFFF2F2F7 : 0xFFFF5A5A, true);
      g.m_280614_(f_96547_, Component.m_237110_("evsatec.masters.node.cost_tp", Numbers.compact(n.tpCost)), bx, y + 19,
              view.tp >= n.tpCost ? 0xFFF2F2F7 : 0xFFFF5A5A, true);
      boolean can = n.state == 1 && m.disciple;
      ui.button(g, bx, y + h - 22, 108, 16, Component.m_237115_("evsatec.masters.node.learn"),
              0xFF7CFC72, can, mouseX, mouseY,
              () -> MastersClient.action((byte) 1, m.id, n.id, 0));
    }
  }

  /**
   * Shared second line for states 1 and 3: points and compacted TP cost.
   */
  private Component cost(MasterView.Node n) {
    return Component.m_237110_("evsatec.masters.node.cost", n.pts, Numbers.compact(n.tpCost));
  }

  private Component stateText(MasterView.Node n) {
    return switch (n.state) {
      case 2 -> Component.m_237115_("evsatec.masters.node.learned").m_130938_(s -> s.m_178520_(0xFFB84D));
      case 1 -> Component.m_237110_("evsatec.masters.node.available", n.pts, Numbers.compact(n.tpCost))
              .m_130938_(s -> s.m_178520_(0x7CFC72));
      case 3 -> Component.m_237110_("evsatec.masters.node.cant_pay", n.pts, Numbers.compact(n.tpCost))
              .m_130938_(s -> s.m_178520_(0xFFD54A));
      case 4 -> Component.m_237110_("evsatec.masters.node.rebirths", n.rebirths)
              .m_130938_(s -> s.m_178520_(0xC68CFF));
      default -> Component.m_237110_("evsatec.masters.node.locked", n.rank)
              .m_130938_(s -> s.m_178520_(0x8A8AA0));
    };
  }

  /**
   * Single-glyph marker for each node type; unknown types get "?". Package-visible, so other code
   * can use the same glyphs.
   */
  static String typeGlyph(String type) {
    return switch (type) {
      case "technique" -> "T";
      case "combo" -> "C";
      case "skill" -> "★";
      case "passive" -> "P";
      case "ki" -> "K";
      case "ability" -> "✦";
      case "ability_up" -> "+";
      case "stat" -> "▲";
      default -> "?";
    };
  }

  /**
   * Accent for each node type, used by the chip, the tooltip line and the detail heading. Unknown
   * types fall back to grey.
   */
  static int typeColor(String type) {
    return switch (type) {
      case "technique" -> 0xFF7FE0FF;
      case "combo" -> 0xFFFF7A4D;
      case "skill" -> 0xFFFF5AA6;
      case "passive" -> 0xFFFFD54A;
      case "ki" -> 0xFF4FC3F7;
      case "ability" -> 0xFFC68CFF;
      case "ability_up" -> 0xFFB39DDB;
      case "stat" -> 0xFF7CFC72;
      default -> 0xFF8A8AA0;
    };
  }

  // ------------------------------------------------------------------- 3. Tasks

  private int renderTasks(GuiGraphics g, int x, int y0, int w, int mouseX, int mouseY) {
    int y = y0;

    // Active contracts
    Component head = Component.m_237110_("evsatec.masters.tasks.active", view.active.size(),
            view.activeMax, view.dailyUsed, view.dailyMax);
    g.m_280614_(f_96547_, GalaxyUi.bold(head), x, y, 0xFFF2F2F7, true);
    y += 13;

    if (view.active.isEmpty()) {
      y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.tasks.none_active"),
              x, y, w, 0xFF5A5A70) + 6;
    }
    for (MasterView.Task t : view.active) {
      y += activeCard(g, t, x, y, w, mouseX, mouseY) + 5;
    }
    y += 4;

    // Offers of the master in focus
    MasterView.Master m = current();
    // Without a focused master only the active list is drawn.
    if (m == null) return y - y0;

    GalaxyUi.separator(g, x, x + w, y, GalaxyColors.fade(0xFF000000 | m.color, 0.5f));
    y += 6;
    g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237110_("evsatec.masters.tasks.offers", m.nameText())),
            x, y, 0xFF000000 | m.color, true);
    // The refresh countdown shows only for disciples with time left.
    if (m.disciple && m.offersIn > 0) {
      Component r = Component.m_237110_("evsatec.masters.tasks.refresh", time(m.offersIn));
      g.m_280614_(f_96547_, r, x + w - f_96547_.m_92852_(r), y, 0xFF5A5A70, true);
    }
    y += 13;

    // Non-disciples see only the lock reason, or the generic not-disciple text. The paid row,
    // offers and rules are skipped, and the method returns early.
    if (!m.disciple) {
      Component lock = m.lock != null ? m.lock : Component.m_237115_("evsatec.masters.page.not_disciple");
      return y - y0 + GalaxyUi.wrapped(g, lock, x, y, w, 0xFFFF5A5A) + 4;
    }

    // At reputation tier 0 a penance notice is shown. paidRow also treats tier 0 as never capped.
    if (m.repTier == 0) {
      y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.masters.tasks.penance", m.nameText()),
              x, y, w, 0xFFFF5A5A) + 4;
    }

    y += paidRow(g, m, x, y, w, mouseX, mouseY);

    if (m.offers.isEmpty()) {
      y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.tasks.no_offers"), x, y, w, 0xFF5A5A70) + 4;
    }
    for (MasterView.Task t : m.offers) {
      y += offerCard(g, m, t, x, y, w, mouseX, mouseY) + 5;
    }

    y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.tasks.rules"), x, y + 2, w, 0xFF5A5A70) + 2;
    return y - y0;
  }

  /**
   * Paid shortcuts: an extra task when the daily quota is full, fresh offers while this master's
   * offers are refreshing or empty. Both need a second click to confirm.
   */
  private int paidRow(GuiGraphics g, MasterView.Master m, int x, int y, int w, int mouseX, int mouseY) {
    // Capped means tier is not 0 and either the global daily limit or this master's limit is
    // reached. The extra-task button needs a cap and a nonzero price. The offers button needs a
    // positive price and offers that are refreshing or empty. When neither applies, the row takes
    // no space.
    int max = m.todayMax > 0 ? m.todayMax : view.dailyPerMaster;
    boolean capped = m.repTier != 0 && (view.dailyUsed >= view.dailyMax || m.todayDone >= max);
    boolean extra = capped && view.extraPrice != 0;            // 0 = nothing to buy, negative = sold out
    boolean offers = view.offersPrice > 0 && (m.offersIn > 0 || m.offers.isEmpty());
    if (!capped && !offers) return 0;

    int h = 18;
    // Buttons are laid out from the right edge leftward: the offers button first (rightmost), then
    // the extra button, 4 px apart.
    int bx = x + w;

    if (offers) {
      // The arm id carries the master id, so arming one master's button does not confirm
      // another's.
      String id = "offers:" + m.id;
      boolean armedNow = isArmed(id);
      Component label = armedNow
              ? Component.m_237110_("evsatec.masters.paid.confirm", Numbers.compact(view.offersPrice))
              : Component.m_237110_("evsatec.masters.paid.offers_btn", Numbers.compact(view.offersPrice));
      int bw = f_96547_.m_92852_(label) + 12;
      bx -= bw;
      // An unaffordable button is drawn disabled. Only the click passes through confirm, so the
      // first click arms and the second sends code 15.
      boolean afford = view.zeni >= view.offersPrice;
      ui.button(g, bx, y + 1, bw, 15, label, armedNow ? 0xFFFFD54A : 0xFF7FE0FF, afford, mouseX, mouseY, () -> {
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
      // A sold-out button can never be armed and is always disabled.
      boolean armedNow = !soldOut && isArmed(id);
      Component label = soldOut
              ? Component.m_237115_("evsatec.masters.paid.extra_none")
              : armedNow
              ? Component.m_237110_("evsatec.masters.paid.confirm", Numbers.compact(view.extraPrice))
              : Component.m_237110_("evsatec.masters.paid.extra_btn", Numbers.compact(view.extraPrice));
      int bw = f_96547_.m_92852_(label) + 12;
      bx -= bw;
      boolean afford = !soldOut && view.zeni >= view.extraPrice;
      ui.button(g, bx, y + 1, bw, 15, label, armedNow ? 0xFFFFD54A : 0xFF7CFC72, afford, mouseX, mouseY, () -> {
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

    // The reason text prefers the global quota when it is the one reached, and otherwise shows
    // this master's count. Without a cap it shows the wait text for the offers button.
    Component why = capped
            ? Component.m_237110_("evsatec.masters.paid.capped",
            view.dailyUsed >= view.dailyMax ? view.dailyUsed + "/" + view.dailyMax : m.todayDone + "/" + max)
            : Component.m_237115_("evsatec.masters.paid.wait");
    // The reason is clipped to the space left of the buttons, never below 20 px.
    GalaxyUi.clipped(g, why, x, y + 5, Math.max(20, bx - x - 4), capped ? 0xFFFFD54A : 0xFF5A5A70);
    return h + 4;
  }

  /**
   * Height is 46 px plus the wrapped description. A task is urgent from 0 to 299 seconds left;
   * negative seconds show no timer and are never urgent.
   */
  private int activeCard(GuiGraphics g, MasterView.Task t, int x, int y, int w, int mouseX, int mouseY) {
    int color = 0xFF000000 | t.color;
    Component desc = t.descText();
    int descH = t.desc.isEmpty() ? 0 : GalaxyUi.wrappedHeight(desc, w - 16);
    int h = 46 + descH;
    boolean urgent = t.seconds >= 0 && t.seconds < 300;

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

    // Compact progress line
    float prog = (float) (t.progress / Math.max(1.0, t.amount));
    int barW = w - 16 - 210;
    Component objective = t.objectiveText();
    Component barText = Component.m_237113_(Numbers.compact((long) t.progress) + " / " + Numbers.compact((long) t.amount));
    GalaxyUi.clipped(g, objective, x + 8, ty + 2, Math.max(40, barW), 0xFFF2F2F7);
    MasterUi.labeledBar(g, x + 8, ty + 13, Math.max(40, barW), 11, prog,
            GalaxyColors.lerpArgb(color, 0xFFFFFFFF, 0.25f), color, barText);

    // Action buttons, right aligned
    int bx = x + w - 6;
    int by = ty + 6;
    // The abandon arm id holds the master and task id, so each card arms on its own. The second
    // click sends code 3.
    String abandonId = "abandon:" + t.master + ":" + t.id;
    boolean armedNow = isArmed(abandonId);
    Component ab = armedNow ? Component.m_237115_("evsatec.masters.tasks.abandon_confirm")
            : Component.m_237115_("evsatec.masters.tasks.abandon");
    int abW = f_96547_.m_92852_(ab) + 12;
    bx -= abW;
    ui.button(g, bx, by, abW, 15, ab, armedNow ? 0xFFFF5A5A : 0xFF8A8AA0, true, mouseX, mouseY, () -> {
      if (confirm(abandonId)) MastersClient.action((byte) 3, t.master, t.id, 0);
    });
    if (ui.hover(mouseX, mouseY, bx, by, abW, 15)) {
      ui.tooltip(List.of(Component.m_237115_("evsatec.masters.tasks.abandon_tip")));
    }
    if (t.deliver) {
      Component dl = Component.m_237115_("evsatec.masters.tasks.deliver");
      int dw = f_96547_.m_92852_(dl) + 12;
      bx -= dw + 4;
      ui.button(g, bx, by, dw, 15, dl, 0xFF7CFC72, true, mouseX, mouseY,
              () -> MastersClient.action((byte) 4, t.master, t.id, 0));
    }
    Component tr = t.tracked ? Component.m_237115_("evsatec.masters.tasks.tracking")
            : Component.m_237115_("evsatec.masters.tasks.track");
    int trW = f_96547_.m_92852_(tr) + 12;
    bx -= trW + 4;
    ui.button(g, bx, by, trW, 15, tr, t.tracked ? 0xFFFFB84D : 0xFF7FE0FF, true, mouseX, mouseY,
            () -> MastersClient.action((byte) 10, t.master, t.id, 0));
    return h;
  }

  /**
   * Penance offers get a red accent instead of the master colour. Text keeps 110 px free for the
   * accept button, and the card is at least 44 px tall.
   */
  private int offerCard(GuiGraphics g, MasterView.Master m, MasterView.Task t, int x, int y, int w, int mouseX, int mouseY) {
    int color = t.penance ? 0xFFFF5A5A : 0xFF000000 | m.color;
    Component desc = t.descText();
    int textW = w - 110;
    int descH = t.desc.isEmpty() ? 0 : GalaxyUi.wrappedHeight(desc, textW);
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

    // Rewards line
    MutableComponent rewards = Component.m_237119_();
    if (t.xpReal > 0) rewards.m_7220_(Component.m_237110_("evsatec.masters.tasks.r_xp",
            Numbers.compact((long) t.xpReal)).m_130938_(s -> s.m_178520_(m.color)));
    rewards.m_7220_(Component.m_237113_("  ")).m_7220_(Component.m_237110_("evsatec.masters.tasks.r_rep", t.rep)
            .m_130938_(s -> s.m_178520_(0x7CFC72)));
    if (t.tpReward > 0) rewards.m_7220_(Component.m_237113_("  ")).m_7220_(Component.m_237110_("evsatec.masters.tasks.r_tp",
            Numbers.compact(t.tpReward)).m_130938_(s -> s.m_178520_(0x7FE0FF)));
    if (t.zeniReward > 0) rewards.m_7220_(Component.m_237113_("  ")).m_7220_(Component.m_237110_("evsatec.masters.tasks.r_zeni",
            Numbers.compact(t.zeniReward)).m_130938_(s -> s.m_178520_(0xFFD54A)));
    if (t.gemsReward > 0) rewards.m_7220_(Component.m_237113_("  ")).m_7220_(Component.m_237110_("evsatec.masters.tasks.r_gems",
            Numbers.compact(t.gemsReward)).m_130938_(s -> s.m_178520_(0xC68CFF)));
    GalaxyUi.clipped(g, rewards, x + 8, ty + 14, textW, 0xFFFFFFFF);

    // Timer limit
    Component limit = Component.m_237110_("evsatec.masters.tasks.limit", time(t.minutes * 60));
    g.m_280614_(f_96547_, limit, x + w - f_96547_.m_92852_(limit) - 8, y + 5, 0xFF8A8AA0, true);

    ui.button(g, x + w - 96, y + h - 21, 88, 16, Component.m_237115_("evsatec.masters.tasks.accept"),
            0xFF7CFC72, true, mouseX, mouseY,
            () -> MastersClient.action((byte) 2, m.id, t.id, 0));
    if (ui.hover(mouseX, mouseY, x + w - 96, y + h - 21, 88, 16)) {
      ui.tooltip(List.of(Component.m_237110_("evsatec.masters.tasks.accept_tip", time(t.minutes * 60))));
    }
    return h;
  }

  // ------------------------------------------------------------------- 4. Combos

  private int renderCombos(GuiGraphics g, int x, int y0, int w, int mouseX, int mouseY) {
    int y = y0;
    MasterView.Master m = current();

    // Refresh the Ki link data when it is older than 15 seconds.
    KiLinkClient.requestIfOlder(15000);
    y += loadoutPanel(g, x, y, w, mouseX, mouseY) + 8;
    y += comboHowTo(g, x, y, w) + 8;

    if (m == null) return y - y0;

    int total = 0;
    for (MasterView.Master mm : view.masters) total += mm.combos.size();
    g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237110_("evsatec.masters.combos.of",
            m.nameText(), m.combos.size(), total)), x, y, 0xFF000000 | m.color, true);
    y += 13;

    for (MasterView.Combo c : m.combos) {
      y += comboCard(g, m, c, x, y, w, mouseX, mouseY) + 6;
    }
    return y - y0;
  }

  /** The equipped combo slots: up to {@code loadoutMax} (at most 8), or a single one in legacy mode. */
  private int loadoutPanel(GuiGraphics g, int x, int y0, int w, int mouseX, int mouseY) {
    MasterView v = view;
    boolean legacy = v.loadoutMax <= 0;
    int slots = legacy ? 1 : Math.max(1, Math.min(8, v.loadoutMax));
    int y = y0;

    Component head = Component.m_237110_("evsatec.masters.combos.loadout", v.loadout.size(), slots);
    g.m_280614_(f_96547_, GalaxyUi.bold(head), x, y, v.loadout.isEmpty() ? 0xFF8A8AA0 : 0xFFFFB84D, true);
    y += 13;

    int gap = 6;
    int cols = w >= 420 ? slots : Math.min(slots, 2);
    int sw = (w - gap * (cols - 1)) / cols;
    int sh = 32;

    for (int i = 0; i < slots; i++) {
      int sx = x + (i % cols) * (sw + gap);
      int sy = y + (i / cols) * (sh + gap);
      // Slots past the loaded entries get null and are drawn empty. Loadout entries beyond the
      // slot count are not shown.
      loadoutSlot(g, i, i < v.loadout.size() ? v.loadout.get(i) : null, sx, sy, sw, sh, legacy, mouseX, mouseY);
    }
    int rows = (slots + cols - 1) / cols;
    y += rows * (sh + gap) - gap + 4;

    // The hint names the switch key, or falls back to the unbound text when m_90862_ reports true,
    // the same test keyName uses.
    Component hint = legacy ? Component.m_237115_("evsatec.masters.combos.loadout.legacy")
            : MastersClient.COMBO_SWITCH.m_90862_()
            ? Component.m_237115_("evsatec.masters.combos.loadout.hint_unbound")
            : Component.m_237110_("evsatec.masters.combos.loadout.hint", keyName(MastersClient.COMBO_SWITCH));
    y += GalaxyUi.wrapped(g, hint, x, y, w, 0xFF5A5A70);
    return y - y0;
  }

  /**
   * Empty slots are placeholders with no click target. A filled slot is active when its key equals
   * view.combo.
   */
  private void loadoutSlot(GuiGraphics g, int i, @Nullable MasterView.Equipped e, int x, int y, int w, int h,
                           boolean legacy, int mouseX, int mouseY) {
    boolean hover = ui.hover(mouseX, mouseY, x, y, w, h);
    Component num = Component.m_237113_(String.valueOf(i + 1));

    if (e == null) {
      GalaxyUi.card(g, x, y, w, h, 0x80101018, GalaxyColors.fade(0xFF8A8AA0, 0.22f));
      g.m_280614_(f_96547_, num, x + 6, y + 5, 0xFF5A5A70, true);
      GalaxyUi.clipped(g, Component.m_237115_("evsatec.masters.combos.slot_empty"),
              x + 16, y + 5, w - 20, 0xFF5A5A70);
      GalaxyUi.clipped(g, Component.m_237115_("evsatec.masters.combos.slot_empty.sub"),
              x + 6, y + 19, w - 10, 0xFF5E5E72);
      return;
    }

    boolean active = e.key().equals(view.combo);
    int color = 0xFF000000 | e.color();

    int bg = active ? 0xE02A2238 : hover && e.valid() ? 0xD0202030 : 0xC0141420;
    int border = active ? 0xFFFFB84D : GalaxyColors.fade(e.valid() ? color : 0xFF8A8AA0, hover ? 0.95f : 0.55f);
    GalaxyUi.card(g, x, y, w, h, bg, border);
    g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, e.valid() ? color : 0xFF5A5A70);
    if (active) GalaxyUi.hGradient(g, x + 3, y + 1, x + w - 1, y + 2,
            GalaxyColors.fade(color, 0.9f), GalaxyColors.fade(color, 0.0f));

    g.m_280614_(f_96547_, num, x + 6, y + 5, active ? 0xFFFFD54A : 0xFF8A8AA0, true);

    // Remove button on the right; clicking the rest of a valid, inactive slot activates it
    int bx = x + w - 14;
    // Clicking a valid, inactive slot activates it: code 7 with the key in legacy mode, otherwise
    // code 12 with the key, "ui" and the slot index.
    if (!active && e.valid()) {
      ui.hit(x, y, w, h, () -> {
        if (legacy) MastersClient.action((byte) 7, e.key(), "", 0);
        else MastersClient.action((byte) 12, e.key(), "ui", i);
      });
    }

    GalaxyUi.clipped(g, GalaxyUi.bold(e.title()), x + 16, y + 5, bx - x - 19,
            !e.valid() ? 0xFF8A8AA0 : active ? 0xFFFFFFFF : 0xFFF2F2F7);
    Component sub = !e.valid() ? Component.m_237115_("evsatec.masters.combos.unavailable")
            : active ? Component.m_237115_("evsatec.masters.combos.active_tag")
            : e.master();
    int subColor = !e.valid() ? 0xFFFF5A5A : active ? 0xFF7CFC72 : GalaxyColors.lerpArgb(0xFF8A8AA0, color, 0.55f);
    GalaxyUi.clipped(g, sub, x + 6, y + 19, w - 10, subColor);

    boolean overX = ui.hover(mouseX, mouseY, bx, y + 3, 11, 11);
    // Remove sends code 7 with an empty key in legacy mode, otherwise code 13 with the slot's key.
    ui.button(g, bx, y + 3, 11, 11, CLOSE, 0xFFFF5A5A, true, mouseX, mouseY, () -> {
      if (legacy) MastersClient.action((byte) 7, "", "", 0);
      else MastersClient.action((byte) 13, e.key(), "", 0);
    });
    // The remove button's tooltip wins over the slot tooltip while the pointer is on it.
    if (overX) ui.tooltip(List.of(Component.m_237115_("evsatec.masters.combos.remove_tip")));
    else if (hover) ui.tooltip(List.of(
            GalaxyUi.bold(e.title()).m_130938_(st -> st.m_178520_(e.color())),
            e.master(),
            Component.m_237115_(!e.valid() ? "evsatec.masters.combos.unavailable.tip"
                    : active ? "evsatec.masters.combos.slot_active_tip" : "evsatec.masters.combos.slot_tip")));
  }

  /** The whole input chain, spelled out step by step with the keys to press. */
  private int comboHowTo(GuiGraphics g, int x, int y, int w) {
    // Builds five rows: each row has a keycap group and a text key. Row 2 has the arrows, a
    // separator and the four key mappings read from mc.f_91066_. Rows 4 and 5 use "?" and their
    // _unbound text keys when the combo or switch key is not bound.
    Minecraft mc = Minecraft.m_91087_();
    int pad = 7, innerW = w - pad * 2;

    // A keycap group per row, resolved from the live bindings so the card stays right when the
    // player rebinds.
    List<List<String>> caps = new ArrayList<>();
    List<Component> texts = new ArrayList<>();
    caps.add(List.of(RushPrompt.KEY.m_90863_().getString().toUpperCase(Locale.ROOT)));
    texts.add(Component.m_237115_("evsatec.masters.combos.howto.1"));
    List<String> arrows = new ArrayList<>(List.of("↑", "←", "↓", "→", "|"));
    for (KeyMapping k : new KeyMapping[]{
            mc.f_91066_.f_92085_, mc.f_91066_.f_92086_, mc.f_91066_.f_92087_, mc.f_91066_.f_92088_}) {
      arrows.add(k.m_90863_().getString().toUpperCase(Locale.ROOT));
    }
    caps.add(arrows);
    texts.add(Component.m_237115_("evsatec.masters.combos.howto.2"));
    caps.add(List.of("★"));
    texts.add(Component.m_237115_("evsatec.masters.combos.howto.3"));
    boolean bound = !MastersClient.COMBO.m_90862_();
    caps.add(List.of(bound ? MastersClient.COMBO.m_90863_().getString().toUpperCase(Locale.ROOT) : "?"));
    texts.add(Component.m_237115_(bound ? "evsatec.masters.combos.howto.4" : "evsatec.masters.combos.howto.4_unbound"));
    boolean switchBound = !MastersClient.COMBO_SWITCH.m_90862_();
    caps.add(switchBound
            ? List.of(MastersClient.COMBO_SWITCH.m_90863_().getString().toUpperCase(Locale.ROOT), "⇅")
            : List.of("?"));
    texts.add(Component.m_237115_(switchBound ? "evsatec.masters.combos.howto.5" : "evsatec.masters.combos.howto.5_unbound"));

    // Precompute heights so the card hugs its content instead of guessing a size.
    int[] rowH = new int[caps.size()];
    int[] capW = new int[caps.size()];
    int h = pad + 12;
    for (int i = 0; i < caps.size(); i++) {
      capW[i] = capsWidth(caps.get(i));
      int textX = 16 + capW[i] + 6;
      // Text drops under the keycaps when less than 140 px would remain beside them. With innerW
      // 300 and 60 px of caps, textX is 82 and 218 px remain, so the text stays beside.
      boolean below = innerW - textX < 140;
      int th = GalaxyUi.wrappedHeight(texts.get(i), below ? innerW - 16 : innerW - textX);
      rowH[i] = below ? 14 + th : Math.max(14, th + 2);
      h += rowH[i] + 3;
    }
    // Removes the last row's 3 px spacing and adds the bottom padding, so the card ends exactly at
    // its content.
    h += pad - 3;

    GalaxyUi.card(g, x, y, w, h, 0xC0121220, GalaxyColors.fade(0xFFFFB84D, 0.45f));
    GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 12, GalaxyColors.fade(0xFFFFB84D, 0.18f), GalaxyColors.fade(0xFFFFB84D, 0.0f));
    g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.combos.howto")),
            x + pad, y + 4, 0xFFFFB84D, true);

    int ry = y + pad + 12;
    for (int i = 0; i < caps.size(); i++) {
      int rx = x + pad;
      // Step number
      GalaxyUi.card(g, rx, ry, 12, 12, 0xFF1E1A30, 0xFFFFB84D);
      String n = String.valueOf(i + 1);
      g.m_280056_(f_96547_, n, rx + 6 - f_96547_.m_92895_(n) / 2, ry + 2, 0xFFFFFFFF, false);

      // Keycap group
      int cx = rx + 16;
      for (String cap : caps.get(i)) cx += keycap(g, cap, cx, ry) + 2;

      // Narrow panels drop the text onto its own line instead of squeezing it into nothing
      int textX = 16 + capW[i] + 6;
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

  /** Width the keycap group of one row takes. */
  private int capsWidth(List<String> caps) {
    int w = 0;
    for (String c : caps) w += keycapWidth(c) + 2;
    return Math.max(0, w - 2);
  }

  /**
   * The "|" separator takes 5 px. Every other cap is its text width plus 6, but at least 12.
   */
  private int keycapWidth(String label) {
    if ("|".equals(label)) return 5;
    return Math.max(12, f_96547_.m_92895_(label) + 6);
  }

  /** A boxed key glyph drawn at {@code x, y}; returns its width. */
  private int keycap(GuiGraphics g, String label, int x, int y) {
    // Uses the same width as keycapWidth, so measured rows and drawn rows agree.
    int w = keycapWidth(label);
    if ("|".equals(label)) {                          // OR separator
      g.m_280509_(x + 2, y + 2, x + 3, y + 10, 0x60FFFFFF);
      return w;
    }
    // Keycap: dark lip under the cap, so a bound key reads as a key and not a word.
    g.m_280509_(x, y + 1, x + w, y + 12, 0xFF0A0A10);
    GalaxyUi.card(g, x, y, w, 11, 0xFF2A2A38, 0xFF9A9AB4);
    g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, 0x40FFFFFF);
    g.m_280056_(f_96547_, label, x + (w - f_96547_.m_92895_(label)) / 2, y + 2, 0xFFFFFFFF, false);
    return w;
  }

  /**
   * One detail chip: glyph, label, accent and the tooltip lines shown on hover.
   */
  private record Chip(String icon, Component text, int color, List<Component> tip) { }

  /** Detail chips of a combo: hit, finale, timing window, cooldown, Ki cost and finisher. */
  private List<Chip> chips(MasterView.Combo c) {
    List<Chip> out = new ArrayList<>();
    out.add(new Chip("⚔", Component.m_237110_("evsatec.masters.combos.chip.hit", fmt(c.hit)), 0xFFFF8A65,
            List.of(Component.m_237115_("evsatec.masters.combos.chip.hit.tip"))));
    out.add(new Chip("✸", Component.m_237110_("evsatec.masters.combos.chip.finale", fmt(c.finale)), 0xFFFFB84D,
            List.of(Component.m_237115_("evsatec.masters.combos.chip.finale.tip"))));
    String window = c.window == 0 ? "±0" : (c.window > 0 ? "+" : "-") + fmt(Math.abs(c.window) / 20.0) + " s";
    out.add(new Chip("◷", Component.m_237110_("evsatec.masters.combos.chip.window", window),
            c.window > 0 ? 0xFF7CFC72 : c.window < 0 ? 0xFFFF7070 : 0xFFB0BEC5,
            List.of(Component.m_237115_("evsatec.masters.combos.chip.window.tip"))));
    out.add(new Chip("⌛", Component.m_237110_("evsatec.masters.combos.chip.cooldown", c.cooldown), 0xFFB0BEC5,
            List.of(Component.m_237115_("evsatec.masters.combos.chip.cooldown.tip"))));
    // When the live Ki pool is known, the cost is shown as an amount instead of a percentage.
    long pct = Math.round(c.kiCost * 100);
    if (c.kiCost > 0) {
      if (view.maxKi > 0) {
        String ki = Numbers.compact(view.maxKi * c.kiCost);
        out.add(new Chip("✦", Component.m_237110_("evsatec.masters.combos.chip.ki", ki), 0xFF4FC3F7,
                List.of(Component.m_237110_("evsatec.masters.combos.chip.ki.tip", ki, Numbers.compact(view.maxKi), pct))));
      } else {
        out.add(new Chip("✦", Component.m_237110_("evsatec.masters.combos.chip.ki_pct", pct), 0xFF4FC3F7,
                List.of(Component.m_237110_("evsatec.masters.combos.chip.ki_pct.tip", pct))));
      }
    }
    if (c.finisher != null && !c.finisher.isEmpty() && !"none".equals(c.finisher)) {
      out.add(new Chip("✪", Component.m_237110_("evsatec.masters.combos.chip.finisher",
              Component.m_237115_("evsatec.masters.finisher." + c.finisher)), 0xFFFFD54A,
              List.of(Component.m_237115_("evsatec.masters.finisher." + c.finisher + ".tip"))));
    }
    return out;
  }

  /**
   * Glyph plus text, plus 13 px: a 4 px left inset, 4 px between glyph and text and 5 px on the
   * right.
   */
  private int chipWidth(Chip chip) {
    return f_96547_.m_92895_(chip.icon()) + f_96547_.m_92852_(chip.text()) + 13;
  }

  /** Wraps the chips onto as many rows as needed and draws them (only measures when g is null). Returns the height. */
  private int chipRows(@Nullable GuiGraphics g, List<Chip> chips, int x, int y, int w, int mouseX, int mouseY, boolean learned) {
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
    return cy - y + 13;
  }

  /** Draws text centred on {@code cx}, kept between {@code minX} and {@code maxX} and clipped to {@code maxW}. */
  private void centeredClipped(GuiGraphics g, Component text, int cx, int y, int maxW, int minX, int maxX, int color) {
    int tw = Math.min(f_96547_.m_92852_(text), maxW);
    int x = Mth.m_14045_(cx - tw / 2, minX, Math.max(minX, maxX - tw));
    if (f_96547_.m_92852_(text) <= maxW) g.m_280614_(f_96547_, text, x, y, color, true);
    else GalaxyUi.clipped(g, text, x, y, maxW, color);
  }

  /**
   * The card height is worked out before drawing: 22 px header, description, a 40 px timeline, the
   * chip rows from a measuring pass, 8 px of padding, and 22 px more for the Ki link row. The
   * drawing below must follow the same sizes.
   */
  private int comboCard(GuiGraphics g, MasterView.Master m, MasterView.Combo c, int x, int y, int w, int mouseX, int mouseY) {
    int color = 0xFF000000 | m.color;
    boolean learned = c.learned;
    int tint = learned ? color : 0xFF5A5A70;

    Component desc = c.descText();
    int descH = c.desc.isEmpty() ? 0 : GalaxyUi.wrappedHeight(desc, w - 16) + 4;
    List<Chip> chips = chips(c);
    int chipsH = chipRows(null, chips, x + 8, 0, w - 16, mouseX, mouseY, learned);
    // Timeline lane with its labels above and below
    int timelineH = 40;
    // Learned combos that can take a Ki link get an extra row for the link slot.
    boolean kiSlot = learned && KiLinkClient.eligible((byte) 0, c.key);
    int h = 22 + descH + timelineH + chipsH + 8 + (kiSlot ? 22 : 0);

    GalaxyUi.card(g, x, y, w, h,
            c.equipped ? 0xD02A2238 : learned ? 0xC0181826 : 0xB0121218,
            GalaxyColors.fade(c.equipped ? 0xFFFFB84D : learned ? color : 0xFF8A8AA0, c.equipped ? 1f : 0.45f));
    GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 18, GalaxyColors.fade(tint, learned ? 0.22f : 0.08f), GalaxyColors.fade(tint, 0.0f));
    g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, tint);

    // Name row: buttons sized to their labels and grouped at the right edge
    int bw = 92;
    Component name = GalaxyUi.bold(c.nameText());
    boolean legacy = view.loadoutMax <= 0;
    // A combo counts as in the loadout when it has a slot (0 or more) or is the equipped one.
    boolean inLoadout = c.slot >= 0 || c.equipped;
    int buttonsW = bw;
    if (learned) {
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
        // Activate is offered only for a loadout entry that is not already active: code 7 with the
        // key in legacy mode, otherwise code 12 with its slot.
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
        // Equip always sends code 7. The tooltip warns that the loadout is full, meaning one combo
        // already equipped in legacy mode, or at least loadoutMax entries otherwise.
        Component label = Component.m_237115_("evsatec.masters.combos.equip");
        right -= bw;
        ui.button(g, right, y + 4, bw, 15, label, 0xFFFFB84D, true, mouseX, mouseY,
                () -> MastersClient.action((byte) 7, c.key, "", 0));
        boolean full = legacy ? !view.loadout.isEmpty() : view.loadout.size() >= view.loadoutMax;
        if (ui.hover(mouseX, mouseY, right, y + 4, bw, 15)) {
          ui.tooltip(List.of(Component.m_237115_(
                  full ? "evsatec.masters.combos.equip_full_tip" : "evsatec.masters.combos.equip_tip")));
        }
      }
      buttonsW = x + w - 6 - right;
    } else {
      // Unlearned combos show where they are learned, capped at 122 px, in place of buttons.
      Component where = Component.m_237110_("evsatec.masters.combos.learn_in",
              c.node.isEmpty() ? Component.m_237113_("?") : c.nodeText());
      int ww = Math.min(f_96547_.m_92852_(where), bw + 30);
      GalaxyUi.clipped(g, where, x + w - ww - 8, y + 7, ww, 0xFF5A5A70);
      buttonsW = ww + 2;
    }
    // The name gets what the buttons leave, but at least 40 px. The step pill and the slot/active
    // pill are drawn only if each fits before limit.
    int nameMax = Math.max(40, w - 14 - buttonsW - 12);
    GalaxyUi.clipped(g, name, x + 8, y + 6, nameMax, learned ? 0xFFFFFFFF : 0xFF8A8AA0);
    int hx = x + 14 + Math.min(f_96547_.m_92852_(name), nameMax);
    Component steps = Component.m_237110_("evsatec.masters.combos.steps", c.beats.size());
    int limit = x + w - 6 - buttonsW - 6;
    if (hx + f_96547_.m_92852_(steps) + 6 < limit) {
      hx += GalaxyUi.pill(g, steps, hx, y + 5, 0xC0101018, learned ? GalaxyColors.lerpArgb(color, 0xFFFFFFFF, 0.35f) : 0xFF5A5A70) + 3;
    }
    Component tag = c.equipped ? Component.m_237115_("evsatec.masters.combos.active_pill")
            : inLoadout ? Component.m_237110_("evsatec.masters.combos.in_slot", c.slot + 1)
            : null;
    if (tag != null && hx + f_96547_.m_92852_(tag) + 6 < limit) {
      GalaxyUi.pill(g, tag, hx, y + 5, c.equipped ? 0xC0102010 : 0xC0101018,
              c.equipped ? 0xFF7CFC72 : GalaxyColors.lerpArgb(color, 0xFFFFFFFF, 0.35f));
    }

    int ty = y + 22;
    if (descH > 0) {
      GalaxyUi.wrapped(g, desc, x + 8, ty, w - 16, 0xFFB8B8C8);
      ty += descH;
    }

    // Timeline: one node per beat, then the finale
    boolean finisher = c.finisher != null && !c.finisher.isEmpty() && !"none".equals(c.finisher);
    int n = c.beats.size() + 1;
    int tx0 = x + 16, tx1 = x + w - 16, lineY = ty + 18;
    float step = n > 1 ? (float) (tx1 - tx0) / (n - 1) : 0;
    // Labels alternate sides, so with more than two nodes each may span nearly two steps (2 * step
    // - 8, at least 30 px). With two nodes or fewer, they may use the whole lane.
    int labelW = n > 2 ? Math.max(30, Math.round(step * 2) - 8) : tx1 - tx0;
    GalaxyUi.hGradient(g, tx0, lineY - 1, tx1, lineY + 1, GalaxyColors.fade(tint, 0.35f),
            GalaxyColors.fade(learned ? 0xFFFFD54A : tint, 0.6f));
    for (int i = 0; i < n; i++) {
      int cx = Math.round(tx0 + step * i);
      boolean fin = i == n - 1;
      Component label = fin
              ? (finisher ? Component.m_237115_("evsatec.masters.finisher." + c.finisher)
              : Component.m_237115_("evsatec.masters.combos.final"))
              : Component.m_237115_("evsatec.cinematic.beat." + c.beats.get(i).toLowerCase(Locale.ROOT));

      int r = fin ? 7 : 6;
      int node = fin ? (learned ? 0xFFFFD54A : 0xFF5A5A70) : tint;
      GalaxyUi.card(g, cx - r, lineY - r, r * 2, r * 2, fin ? 0xFF2A1E08 : 0xFF14141E, node);
      String num = fin ? "★" : String.valueOf(i + 1);
      g.m_280056_(f_96547_, num, cx - f_96547_.m_92895_(num) / 2 + (fin ? 0 : 1), lineY - 3,
              learned ? 0xFFFFFFFF : 0xFF8A8AA0, false);

      // Labels alternate above and below the line, so each one may use the space up to the next
      // label on its own side.
      boolean above = i % 2 == 0;
      int ly = above ? lineY - r - 11 : lineY + r + 3;
      int labelColor = !learned ? 0xFF5A5A70 : fin ? 0xFFFFD54A : GalaxyColors.lerpArgb(color, 0xFFFFFFFF, 0.45f);
      centeredClipped(g, label, cx, ly, labelW, x + 6, x + w - 6, labelColor);
      if (ui.hover(mouseX, mouseY, cx - r, lineY - r, r * 2, r * 2)) {
        List<Component> tip = fin
                ? List.of(GalaxyUi.bold(label), Component.m_237115_(
                finisher ? "evsatec.masters.finisher." + c.finisher + ".tip" : "evsatec.masters.combos.final.tip"))
                : List.of(GalaxyUi.bold(label), Component.m_237110_("evsatec.masters.combos.beat.tip", i + 1));
        ui.tooltip(tip);
      }
    }

    ty += timelineH;

    // Detail chips below the timeline
    chipRows(g, chips, x + 8, ty, w - 16, mouseX, mouseY, learned);
    if (kiSlot) kiLinkRow(g, m, c, x + 8, ty + chipsH + 5, w - 16, mouseX, mouseY);
    return h;
  }

  /** Ki link slot, drawn under a learned combo's details. */
  private void kiLinkRow(GuiGraphics g, MasterView.Master m, MasterView.Combo c,
                         int x, int y, int w, int mouseX, int mouseY) {
    byte kind = 0;
    KiLinkS2C.Tech tech = KiLinkClient.linked(kind, c.key);
    boolean stale = tech == null
            && !KiLinkClient.linkedId(kind, c.key).isEmpty();
    Component label = tech != null
            ? Component.m_237110_("evsatec.kilink.slot.linked", KiLinkClient.techName(tech.name()))
            : Component.m_237115_(stale ? "evsatec.kilink.slot.stale" : "evsatec.kilink.slot.empty");
    int col = tech != null ? (0xFF000000 | (tech.color() & 0xffffff)) : stale ? 0xFFFFD54A : 0xFF7FE0FF;
    int bw = Math.min(w, Math.max(120, GalaxyUi.font().m_92852_(label) + 16));
    ui.button(g, x, y, bw, 16, label, col, true, mouseX, mouseY,
            () -> KiLinkClient.openPicker(kind, c.key, c.nameText(), m.color));
    if (ui.hover(mouseX, mouseY, x, y, bw, 16)) {
      // The tooltip shows the damage multiplier as a rounded percentage: 1.25 shows 125.
      ui.tooltip(List.of(Component.m_237110_("evsatec.kilink.slot.tip",
              Math.round(KiLinkClient.damageMultiplier() * 100.0F))));
    }
  }

  // ------------------------------------------------------------------- 5. Abilities

  private int renderAbilities(GuiGraphics g, int x, int y0, int w, int mouseX, int mouseY) {
    int y = y0;
    g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.abilities.bar")),
            x, y, 0xFFF2F2F7, true);
    y += 12;

    // Quick-cast slots, big enough to read at a glance
    int sw = (w - 18) / 4;
    for (int i = 0; i < view.slots.length; i++) {
      int slot = i;
      int sx = x + i * (sw + 6);
      int sy = y;
      String id = view.slots[i];
      MasterView.Ability a = id.isEmpty() ? null : view.ability(id);
      boolean sel = view.selected == i;
      int c = a == null ? 0xFF5A5A70 : 0xFF000000 | a.color;

      GalaxyUi.card(g, sx, sy, sw, 30, sel ? 0xE02A2238 : 0xC0141420, GalaxyColors.fade(sel ? 0xFFFFB84D : c, sel ? 1f : 0.6f));
      Component key = keyName(MastersClient.SLOTS[i]);
      Component head = Component.m_237110_("evsatec.masters.abilities.slot", i + 1)
              .m_6881_().m_130946_(" ").m_7220_(key.m_6881_().m_130938_(s -> s.m_178520_(0x8A8AA0)));
      GalaxyUi.clipped(g, head, sx + 5, sy + 4, sw - 10, 0xFF8A8AA0);
      Component name = a == null ? Component.m_237115_("evsatec.masters.abilities.empty")
              : Component.m_237115_("evsatec.masters.ability." + a.id);
      GalaxyUi.clipped(g, GalaxyUi.bold(name), sx + 5, sy + 16, sw - 10,
              a == null ? 0xFF5A5A70 : c);

      // Only filled slots are clickable. A click sends code 6 with an empty id and the slot index,
      // and the tooltip calls it clearing the slot.
      if (a != null) {
        // Click a filled slot to clear it
        ui.hit(sx, sy, sw, 30, () -> MastersClient.action((byte) 6, "", "", slot));
        if (ui.hover(mouseX, mouseY, sx, sy, sw, 30)) {
          ui.tooltip(List.of(Component.m_237115_("evsatec.masters.abilities.clear_tip")));
        }
      }
    }
    y += 36;

    y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.masters.abilities.keys",
            keyName(MastersClient.CAST), keyName(MastersClient.NEXT)), x, y, w, 0xFF5A5A70) + 6;

    // Catalogue, two columns when there is room
    int cols = w >= 420 ? 2 : 1;
    int gap = 6;
    int cw = (w - gap * (cols - 1)) / cols;
    int[] colY = new int[cols];
    for (int i = 0; i < cols; i++) colY[i] = y;

    for (MasterView.Ability a : view.abilities) {
      int col = 0;
      for (int i = 1; i < cols; i++) if (colY[i] < colY[col]) col = i;
      int h = abilityCard(g, a, x + col * (cw + gap), colY[col], cw, mouseX, mouseY);
      colY[col] += h + gap;
    }
    int maxY = y;
    // The content height is the bottom of the tallest column.
    for (int v : colY) maxY = Math.max(maxY, v);
    return maxY - y0;
  }

  /**
   * The height is worked out before drawing: a 20 px header, the description, 4 px, each stat line
   * plus 1, and a 22 px slot row. The drawing below uses the same widths so the sizes match.
   */
  private int abilityCard(GuiGraphics g, MasterView.Ability a, int x, int y, int w, int mouseX, int mouseY) {
    boolean learned = a.level > 0;
    int color = 0xFF000000 | a.color;

    Component desc = Component.m_237115_("evsatec.masters.ability." + a.id + ".desc");
    int descH = GalaxyUi.wrappedHeight(desc, w - 16);

    // Stat lines: a translation key followed by its arguments
    List<Component> stats = new ArrayList<>();
    // Each line holds a translation key followed by its arguments. Empty lines are skipped rather
    // than causing an index error.
    for (List<String> line : a.lines) {
      if (line.isEmpty()) continue;
      stats.add(Component.m_237110_(line.get(0), line.subList(1, line.size()).toArray()));
    }
    int linesH = 0;
    for (Component line : stats) linesH += GalaxyUi.wrappedHeight(line, w - 20) + 1;
    int h = 20 + descH + 4 + linesH + 22;

    GalaxyUi.card(g, x, y, w, h, learned ? 0xC0181826 : 0xB0121218, GalaxyColors.fade(learned ? color : 0xFF8A8AA0, learned ? 0.6f : 0.3f));
    g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, learned ? color : 0xFF5A5A70);

    Component name = GalaxyUi.bold(Component.m_237115_("evsatec.masters.ability." + a.id));
    g.m_280614_(f_96547_, name, x + 8, y + 5, learned ? color : 0xFF8A8AA0, true);
    // The level pips are right-aligned at 6 px each. The master name beside the title is clipped
    // to the space left by the title and pips, never below 10 px.
    MasterUi.pips(g, x + w - 6 - a.maxLevel * 6, y + 7, a.level, a.maxLevel, color);

    Component who = MasterText.of(a.masterNameKey, a.masterName);
    GalaxyUi.clipped(g, who, x + 12 + f_96547_.m_92852_(name), y + 5, Math.max(10, w - 30 - f_96547_.m_92852_(name) - a.maxLevel * 6), 0xFF5A5A70);

    int ty = y + 18;
    ty += GalaxyUi.wrapped(g, desc, x + 8, ty, w - 16, learned ? 0xFFC9C9D6 : 0xFF8A8AA0) + 4;
    for (Component line : stats) {
      ty += GalaxyUi.wrapped(g, line, x + 10, ty, w - 20, learned ? 0xFFF2F2F7 : 0xFF5A5A70) + 1;
    }

    // Slot assignment row
    int by = y + h - 20;
    // The bottom row shows the disabled notice, or for unlearned abilities which master teaches
    // them. Only learned, enabled abilities get slot buttons.
    if (a.disabled) {
      g.m_280614_(f_96547_, Component.m_237115_("evsatec.masters.ability.disabled"), x + 8, by + 4, 0xFFFF5A5A, true);
    } else if (!learned) {
      GalaxyUi.clipped(g, Component.m_237110_("evsatec.masters.abilities.learn_with", MasterText.of(a.masterNameKey, a.masterName)),
              x + 8, by + 4, w - 16, 0xFF5A5A70);
    } else {
      int n = view.slots.length;
      int bw = 15;
      int putW = w - 16 - n * (bw + 2) - 4;
      GalaxyUi.clipped(g, Component.m_237115_("evsatec.masters.abilities.put"), x + 8, by + 4, Math.max(10, putW), 0xFF8A8AA0);
      // Slot i is placed at (n - i) buttons from the right, so slot 1 ends up leftmost whatever
      // the loop order. Each button sends code 6 with the ability id and slot, and the button for
      // the slot the ability already holds is highlighted.
      for (int i = n - 1; i >= 0; i--) {
        int slot = i;
        int bx = x + w - 8 - (n - i) * (bw + 2);
        boolean here = a.slot == i;
        ui.button(g, bx, by, bw, 15, Component.m_237113_(String.valueOf(i + 1)),
                here ? 0xFFFFB84D : color, true, mouseX, mouseY,
                () -> MastersClient.action((byte) 6, a.id, "", slot));
      }
    }
    return h;
  }

  // ------------------------------------------------------------------- 6. Rebirths

  private int renderRebirth(GuiGraphics g, int x, int y0, int w, int mouseX, int mouseY) {
    MasterView.Rebirth r = view.rebirth;
    int y = y0;
    int gold = 0xFFFFD54A;

    // With rebirths turned off, the tab is one notice line.
    if (!r.enabled) {
      return GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.rebirth.off"), x, y, w, 0xFF8A8AA0);
    }

    // Big star strip
    g.m_280168_().m_85836_();
    g.m_280168_().m_252880_(x, y, 0);
    g.m_280168_().m_85841_(2f, 2f, 1f);
    MasterUi.stars(g, 0, 0, r.count, r.max, gold);
    g.m_280168_().m_85849_();
    int sx = x + r.max * 16 + 10;
    g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237110_("evsatec.masters.rebirth.title", r.count, r.max)),
            sx, y + 1, gold, true);
    g.m_280614_(f_96547_, Component.m_237110_("evsatec.masters.rebirth.total", r.totalAssignments),
            sx, y + 12, 0xFF8A8AA0, true);
    y += 26;

    y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.rebirth.intro"), x, y, w, 0xFFC9C9D6) + 6;

    // The two columns grow separately from the same y, and the content height is the taller of the
    // two.
    int colW = (w - 8) / 2;
    int leftY = y, rightY = y;

    // ---- left column: multipliers, requirements, lost and kept, the committing button
    int lx = x;
    g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.rebirth.mults")), lx, leftY, 0xFFF2F2F7, true);
    leftY += 12;
    // At the maximum count, each multiplier shows only its current value, and the requirements,
    // discount tiers, loss list and button are replaced by one message.
    boolean maxed = r.count >= r.max;
    leftY = multRow(g, lx, leftY, colW, "evsatec.masters.rebirth.m_stats", r.statMult, r.nextStatMult, maxed);
    leftY = multRow(g, lx, leftY, colW, "evsatec.masters.rebirth.m_tp", r.tpMult, r.nextTpMult, maxed);
    leftY = multRow(g, lx, leftY, colW, "evsatec.masters.rebirth.m_xp", r.xpMult, r.nextXpMult, maxed);
    leftY += 6;

    if (maxed) {
      leftY += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.masters.rebirth.maxed"), lx, leftY, colW, gold) + 6;
    } else {
      g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237110_("evsatec.masters.rebirth.reqs", r.count + 1)),
              lx, leftY, 0xFFF2F2F7, true);
      leftY += 12;
      for (MasterView.Req q : r.reqs) {
        // Each requirement bar shows have over need, with the divisor floored at 1 and the ratio
        // capped at 1.
        float prog = (float) Math.min(1.0, q.have() / Math.max(1.0, q.need()));
        Component label = Component.m_237110_(q.key(), Numbers.compact((long) q.have()), Numbers.compact((long) q.need()));
        MasterUi.labeledBar(g, lx, leftY, colW, 12, prog,
                q.ok() ? 0xFF4CAF50 : 0xFF8A6A2A, q.ok() ? 0xFF7CFC72 : 0xFFFFD54A, label);
        leftY += 15;
      }
      leftY += 4;

      // TP discount tiers
      if (r.discountOn && !r.discTiers.isEmpty()) {
        Component dt = r.discount > 0
                ? Component.m_237110_("evsatec.masters.rebirth.discount_title_have", r.discount)
                : Component.m_237115_("evsatec.masters.rebirth.discount_title");
        g.m_280614_(f_96547_, dt, lx, leftY, 0xFFC68CFF, true);
        leftY += 11;
        // The tiers share one row across the column.
        int n = r.discTiers.size();
        int bw = Math.max(40, (colW - (n - 1) * 3) / n);
        for (int i = 0; i < n; i++) {
          MasterView.DiscTier tier = r.discTiers.get(i);
          int bx = lx + i * (bw + 3);
          String did = "disc" + tier.percent();
          Component lbl = tier.owned() ? Component.m_237110_("evsatec.masters.rebirth.discount_owned", tier.percent())
                  : isArmed(did) ? Component.m_237110_("evsatec.masters.rebirth.discount_confirm", Numbers.compact(tier.gems()))
                  : Component.m_237110_("evsatec.masters.rebirth.discount_btn", tier.percent(), Numbers.compact(tier.gems()));
          ui.button(g, bx, leftY, bw, 14, lbl, tier.owned() ? 0xFF7CFC72 : 0xFFC68CFF, !tier.owned(), mouseX, mouseY, () -> {
            if (confirm(did)) MastersClient.action((byte) 16, "", "", tier.percent());
            else showToast(Component.m_237115_("evsatec.masters.rebirth.discount_hint"), false);
          });
        }
        leftY += 18;
      }

      // Every loss line is prefixed with a bullet. The reset lines depend on the server flags, and
      // the keep line is always added.
      List<Component> lose = new ArrayList<>();
      if (r.resetDmz) lose.add(Component.m_237115_(r.recreate
              ? "evsatec.masters.rebirth.lose_dmz_new" : "evsatec.masters.rebirth.lose_dmz"));
      if (r.resetMasters) lose.add(Component.m_237115_("evsatec.masters.rebirth.lose_masters"));
      lose.add(Component.m_237115_("evsatec.masters.rebirth.keep"));
      for (Component c : lose) {
        leftY += GalaxyUi.wrapped(g, Component.m_237113_("• ").m_7220_(c), lx, leftY, colW, 0xFFFF9A7A) + 1;
      }
      leftY += 6;

      // The big armed button. Requires two clicks on purpose.
      String id = "rebirth";
      boolean armedNow = isArmed(id);
      Component label = armedNow ? Component.m_237115_("evsatec.masters.rebirth.confirm_btn")
              : Component.m_237110_("evsatec.masters.rebirth.btn", r.count + 1);
      // The button pulses only while a rebirth is possible; otherwise it keeps the base colour.
      float pulse = r.can ? 0.6f + 0.4f * Mth.m_14031_(ticks * 0.25f) : 0f;
      int bc = armedNow ? 0xFFFF5A5A : GalaxyColors.lerpArgb(0xFFB8860B, gold, pulse);
      // Disabled unless r.can. The first click arms and shows the confirm hint, and a second click
      // within the window sends code 8.
      ui.button(g, lx, leftY, colW, 20, GalaxyUi.bold(label), bc, r.can, mouseX, mouseY, () -> {
        if (confirm(id)) MastersClient.action((byte) 8, "", "confirmar", 0);
        else showToast(Component.m_237115_("evsatec.masters.rebirth.confirm_hint"), false);
      });
      leftY += 26;
    }

    // ---- right column: legacy + perk shop + transcended forms
    int rx = x + colW + 8;
    g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237110_("evsatec.masters.rebirth.legacy", r.legacy)),
            rx, rightY, gold, true);
    rightY += 12;
    rightY += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.masters.rebirth.legacy_how", r.legacyPer),
            rx, rightY, colW, 0xFF5A5A70) + 4;

    // Each perk card is 34 px. A buy button appears until level reaches max, enabled when legacy
    // covers the cost, and sends code 9 with the perk id. The tooltip area stops 64 px short of
    // the right edge, leaving the button area out.
    for (MasterView.Perk p : r.perks) {
      int ph = 34;
      boolean full = p.level() >= p.max();
      GalaxyUi.card(g, rx, rightY, colW, ph, 0xC0181826, GalaxyColors.fade(full ? gold : 0xFF8A8AA0, full ? 0.7f : 0.3f));
      g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.perk." + p.id())),
              rx + 6, rightY + 4, full ? gold : 0xFFF2F2F7, true);
      MasterUi.pips(g, rx + colW - 8 - p.max() * 6, rightY + 6, p.level(), p.max(), gold);
      GalaxyUi.clipped(g, Component.m_237115_("evsatec.masters.perk." + p.id() + ".desc"),
              rx + 6, rightY + 16, colW - 70, 0xFF8A8AA0);

      if (!full) {
        Component buy = Component.m_237110_("evsatec.masters.perk.buy", p.cost());
        ui.button(g, rx + colW - 62, rightY + 15, 56, 14, buy, gold, r.legacy >= p.cost(), mouseX, mouseY,
                () -> MastersClient.action((byte) 9, p.id(), "", 0));
      }
      if (ui.hover(mouseX, mouseY, rx, rightY, colW - 64, ph)) {
        ui.tooltip(List.of(Component.m_237115_("evsatec.masters.perk." + p.id()),
                Component.m_237115_("evsatec.masters.perk." + p.id() + ".desc")));
      }
      rightY += ph + 4;
    }
    rightY += 4;

    // ---- Transcended forms
    g.m_280614_(f_96547_, GalaxyUi.bold(Component.m_237115_("evsatec.masters.rebirth.forms")), rx, rightY, 0xFFC68CFF, true);
    rightY += 12;
    // Each form shows a tick or cross with its name on the left and its needed rebirths
    // right-aligned.
    for (MasterView.Form f : r.forms) {
      Component name = Component.m_237115_("evsatec.masters.form." + f.group() + "." + f.form());
      Component need = Component.m_237110_("evsatec.masters.rebirth.form_need", f.need());
      g.m_280614_(f_96547_, Component.m_237113_(f.ok() ? "✓ " : "✗ ").m_7220_(name), rx, rightY,
              f.ok() ? 0xFF7CFC72 : 0xFF8A8AA0, true);
      g.m_280614_(f_96547_, need, rx + colW - f_96547_.m_92852_(need), rightY, f.ok() ? 0xFF7CFC72 : 0xFFC68CFF, true);
      rightY += 11;
    }

    return Math.max(leftY, rightY) - y0;
  }

  /** One multiplier row: current value and, unless maxed, what it becomes after the next rebirth. */
  private int multRow(GuiGraphics g, int x, int y, int w, String key, double now, double next, boolean maxed) {
    g.m_280614_(f_96547_, Component.m_237115_(key), x, y, 0xFF8A8AA0, true);
    Component v = maxed
            ? Component.m_237113_("x" + fmt(now))
            : Component.m_237113_("x" + fmt(now) + "  →  ")
            .m_7220_(Component.m_237113_("x" + fmt(next)).m_130938_(s -> s.m_178520_(0xFFD54A).m_131136_(true)));
    g.m_280614_(f_96547_, v, x + w - f_96547_.m_92852_(v), y, 0xFFF2F2F7, true);
    return y + 11;
  }

  // ------------------------------------------------------------------- footer

  private void renderFooter(GuiGraphics g, int mouseX, int mouseY) {
    int y = footerY();
    int x = px + 8;
    int w = pw - 16;

    // Toast or the per-tab hint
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

  // ===================================================================== input

  @Override
  public boolean m_6375_(double mouseX, double mouseY, int button) {
    // Left clicks go to the registered hit areas first. Only a click no widget took can start a
    // tree drag, and only inside the canvas.
    if (button == 0 && ui.click(mouseX, mouseY)) return true;
    if (button == 0 && tab == TAB_TREE && inTreeArea(mouseX, mouseY)) {
      dragging = true;
      return true;
    }
    return super.m_6375_(mouseX, mouseY, button);
  }

  @Override
  public boolean m_6348_(double mouseX, double mouseY, int button) {
    // Any button release ends a drag, even when the release happens off the canvas.
    dragging = false;
    return super.m_6348_(mouseX, mouseY, button);
  }

  @Override
  public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
    // The camera moves opposite to the mouse, so the content follows the pointer. Overshoot is
    // clamped on the next frame.
    if (dragging && tab == TAB_TREE) {
      treeX -= dragX;
      treeY -= dragY;
      return true;
    }
    return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
  }

  private boolean inTreeArea(double mx, double my) {
    // Same rectangle as the canvas in renderTree: 17 px header, then 58 px detail plus a 4 px gap
    // (62) cut from the bottom.
    return GalaxyUi.inside(mx, my, contentX(), bodyTop() + 17, contentW(), contentH() - 17 - 62);
  }

  @Override
  public boolean m_6050_(double mouseX, double mouseY, double delta) {
    // The wheel goes to the master list when over it (including the bar). On the tree tab it pans,
    // 24 px vertically when m_96638_() is true, otherwise 40 px horizontally. Elsewhere it scrolls
    // the body 22 px per step. The event is always consumed.
    if (hasSidebar() && GalaxyUi.inside(mouseX, mouseY, px + 8, bodyTop(), sideW() + 4, contentH())) {
      sideScroll.scroll(delta, 24);
      return true;
    }
    if (tab == TAB_TREE) {
      if (m_96638_()) treeY -= delta * 24;
      else treeX -= delta * 40;
      return true;
    }
    scroll.scroll(delta, 22);
    return true;
  }

  @Override
  public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
    // 1-6 switch tabs, up/down arrows switch master
    if (keyCode >= 49 && keyCode <= 54 && !m_96637_()) {
      select(keyCode - 49);
      return true;
    }
    if (keyCode == 265 || keyCode == 264) {
      // idx stays 0 when the focus is not in the list. floorMod wraps both ways: last + 1 gives 0,
      // and 0 - 1 gives size - 1. max(1, …) keeps the divisor nonzero for an empty list.
      int idx = 0;
      for (int i = 0; i < view.masters.size(); i++) if (view.masters.get(i).id.equals(focus)) idx = i;
      idx = Math.floorMod(idx + (keyCode == 264 ? 1 : -1), Math.max(1, view.masters.size()));
      if (!view.masters.isEmpty()) focusMaster(view.masters.get(idx).id);
      return true;
    }
    // The menu key closes the screen again.
    if (MastersClient.MENU.m_90832_(keyCode, scanCode)) {
      this.m_7379_();
      return true;
    }
    return super.m_7933_(keyCode, scanCode, modifiers);
  }

  // ===================================================================== helpers

  static String fmt(double v) {
    String s = String.format(Locale.ROOT, "%.2f", v);
    s = s.replaceAll("0+$", "");
    return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
  }

  /**
   * Shows the two largest units. 90061 gives "1d 1h", 3725 gives "1h 2m", 75 gives "1m 15s", 59
   * gives "59s". Negative input shows "0s".
   */
  static String time(int seconds) {
    int s = Math.max(0, seconds);
    if (s >= 86400) return (s / 86400) + "d " + ((s % 86400) / 3600) + "h";
    if (s >= 3600) return (s / 3600) + "h " + ((s % 3600) / 60) + "m";
    if (s >= 60) return (s / 60) + "m " + (s % 60) + "s";
    return s + "s";
  }

  /**
   * The tier is clamped to 0..5 before building the key, so out-of-range tiers reuse the nearest
   * name.
   */
  static Component repName(int tier) {
    return Component.m_237115_("evsatec.masters.rep." + Mth.m_14045_(tier, 0, 5));
  }

  /**
   * Tiers 0..4 have their own colours. Any other value, including 5, larger values and negatives,
   * falls to the default.
   */
  static int repColor(int tier) {
    return switch (tier) {
      case 0 -> 0xFFB71C1C;
      case 1 -> 0xFFFF7043;
      case 2 -> 0xFFB0BEC5;
      case 3 -> 0xFF81C784;
      case 4 -> 0xFF4FC3F7;
      default -> 0xFFFFD54A;
    };
  }

  /**
   * Shows the unbound text when m_90862_ reports true, otherwise the mapping's own m_90863_ name.
   */
  static Component keyName(KeyMapping key) {
    return key.m_90862_()
            ? Component.m_237115_("evsatec.masters.key.unbound")
            : key.m_90863_();   // already a localized name
  }
}
