/*
 * Shows a two-tab briefing window for one planet invasion, built from an InvasionPreviewS2C
 * packet: a normal conquest tab and a Purge tab, and the Purge tab can only be selected when the
 * packet enables it. The constructor resolves loot and cost item ids to stacks once, and each
 * render lays out the selected body inside a clipped, scrollable view. The body methods draw and
 * return their own pixel height, and the caller chains those heights to place the next block. The
 * tab is switched by mouse or keyboard through setMode, which updates the action button. The
 * action button sends the chosen mode through InvasionClient.start.
 */
package com.evsatec.client.invasion;

import com.evsatec.client.ui.GalaxyButton;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.invasion.InvasionPreviewS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/* ==========================================================================
 * InvasionScreen.java — the briefing screen, one window per mode.
 * ==========================================================================
 * Normal mode and Purge Mode are the same screen with two tabs along the top.
 * The Purge tab is greyed out when the packet marks purge as not enabled.
 */
public class InvasionScreen extends Screen {

    /**
     * Used only as the panel's second colour while the Purge tab is showing; normal mode passes
     * PURGE_COLOR there instead.
     */
    private static final int PURPLE    = 0xFFC68CFF;
    private static final int PURGE_COLOR = 0xFFFF5A3D;
    /**
     * Shared by the click hit test, tab drawing and viewTop, so changing it moves the scroll area
     * as well.
     */
    private static final int TAB_H      = 32;

    private final InvasionPreviewS2C data;

    /** Loot item stacks, with a parallel list marking which of them are rare. */
    private final List<ItemStack>  loot         = new ArrayList<>();
    /**
     * Stays index-aligned with loot because the constructor appends to both in the same iteration;
     * lootGrid reports a single index that render reads from both lists.
     */
    private final List<Boolean>    rare         = new ArrayList<>();
    /**
     * Keyed by the raw item id string from both prices; ids that cannot be resolved are stored as
     * ItemStack.f_41583_ so costSection can fall back to showing the id text.
     */
    private final Map<String, ItemStack> costStacks = new HashMap<>();

    /** Which tab is showing — 0 is normal conquest, 1 is Purge. */
    private byte mode;
    /** Last tab the player picked. Static on purpose: it survives the screen
     *  closing and reopening, so Purge stays on Purge. */
    private static byte lastMode = 0;

    private int px, py, pw, ph;
    /**
     * Pixel offset of the body, kept within 0 to contentH minus the view height.
     */
    private int scroll;
    /**
     * Measured during the previous render, so the wheel handler clamps against last frame's
     * height; before the first render it is 0 and scrolling stays at 0.
     */
    private int contentH;

    /**
     * Null until the layout method runs, which is why updateButton checks for it.
     */
    private GalaxyButton go;

    public InvasionScreen(InvasionPreviewS2C data) {
        super(Component.m_237110_("evsatec.invasion.screen.title",
                InvasionClient.planetName(data.planetName)));
        this.data = data;

        // Entries whose id fails to parse, is not registered, or resolves to Items.f_41852_ are
        // dropped from both lists, so the grid can hold fewer cells than the packet.
        for (InvasionPreviewS2C.Loot l : data.loot) {
            ResourceLocation id = ResourceLocation.m_135820_(l.item());
            Item it = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            if (it == null || it == Items.f_41852_) continue;
            loot.add(new ItemStack(it));
            rare.add(l.rare());
        }

        // Both prices are resolved up front so a tab switch needs no lookups; an id appearing in
        // both is resolved once, and an unresolved id is still stored so it is not retried.
        for (InvasionPreviewS2C.Price p : List.of(data.cost, data.purge.cost)) {
            for (InvasionPreviewS2C.CostItem c : p.items()) {
                if (costStacks.containsKey(c.item())) continue;
                ResourceLocation id = ResourceLocation.m_135820_(c.item());
                Item it = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
                costStacks.put(c.item(), it == null || it == Items.f_41852_
                        ? ItemStack.f_41583_ : new ItemStack(it));
            }
        }

        // Reopens on Purge only if the player last picked it and it is still enabled. lastMode is
        // left alone here, so with lastMode 1 and purge disabled the screen opens on conquest, and
        // a later screen with purge enabled opens on Purge again.
        mode = (lastMode == 1 && data.purge.enabled) ? (byte) 1 : 0;
    }

    /* --------- Which of the two we are looking at --------- */

    private boolean purge() { return mode == 1; }

    /** The gate that applies to the tab we are on. */
    private String blockKey() { return purge() ? data.purge.blockKey : data.blockKey; }
    private String blockArg() { return purge() ? data.purge.blockArg : data.blockArg; }

    /**
     * Open only when the current tab has an empty block key and, on the Purge tab, purge is
     * enabled.
     */
    private boolean allowed() {
        return blockKey().isEmpty() && (!purge() || data.purge.enabled);
    }

    private int color() { return purge() ? PURGE_COLOR : InvasionClient.typeColor(data.typeKey); }

    /* ---------------- Life cycle ---------------- */

    @Override
    protected void m_7856_() {
        // Centres a panel of at most 380 by 320 with an 8-pixel margin each side; for a width of
        // 300 this gives pw 284 and px 8.
        pw = Math.min(380, f_96543_ - 16);
        ph = Math.min(320, f_96544_ - 16);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        // Two equal buttons sit 10 pixels apart around the centre, 26 pixels above the panel
        // bottom; with pw 380, (380 - 30) / 2 is 175, so the width caps at 140.
        int bw = Math.min(140, (pw - 30) / 2);
        int by = py + ph - 26;

        // Created with an empty label; updateButton supplies the label that matches the current
        // tab.
        go = m_142416_(GalaxyButton.primary(px + pw / 2 - bw - 5, by, bw, 18,
                Component.m_237119_(), b -> invade()));
        m_142416_(GalaxyButton.secondary(px + pw / 2 + 5, by, bw, 18,
                Component.m_237115_("evsatec.invasion.screen.cancel"), b -> m_7379_()));

        // Needed at layout time because the constructor may already have chosen the Purge tab.
        updateButton();
    }

    /**
     * Keeps the action button's label, active flag and colour in step with the tab and its block
     * state; it is called at layout time and on every tab change.
     */
    private void updateButton() {
        if (go == null) return;
        go.m_93666_(GalaxyUi.bold(Component.m_237115_(purge()
                ? "evsatec.purge.screen.go" : "evsatec.invasion.screen.invade")));
        go.f_93623_ = allowed();
        go.setColor(allowed() ? color() : 0xFF5A5A70);
    }

    /**
     * Rejects Purge when it is disabled and ignores re-selecting the current tab. A real switch
     * remembers the choice in lastMode and resets scroll, because the other body has a different
     * height. It then plays a click at pitch 0.8 for Purge and 1.2 for conquest.
     */
    private void setMode(byte m) {
        if (m == 1 && !data.purge.enabled) return;
        if (m == mode) return;
        mode = m;
        lastMode = m;
        scroll = 0;
        updateButton();
        if (f_96541_ != null)
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, m == 1 ? 0.8f : 1.2f));
    }

    /**
     * Repeats the allowed check so both the button and the keyboard path stay gated by the same
     * rule.
     */
    private void invade() {
        if (!allowed()) return;
        InvasionClient.start(data.planetId, mode);
        m_7379_();
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // The first two key codes start the invasion, but only while the current tab is allowed;
        // otherwise they fall through to the base handling.
        if ((key == 257 || key == 335) && allowed()) {
            invade();
            return true;
        }
        // Any of these three keys toggles between the tabs; a toggle to a disabled Purge tab is
        // ignored by setMode but the key still counts as handled.
        if (key == 258 || key == 263 || key == 262) {
            setMode(purge() ? (byte) 0 : (byte) 1);
            return true;
        }
        // Pressing the InvasionClient.KEY binding while the screen is open closes it.
        if (InvasionClient.KEY.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    /* ---------------- Tabs ---------------- */

    private int tabsY()   { return py + 22; }
    /**
     * Two tabs share the width after a 10-pixel margin on each side and a 6-pixel gap; with pw 380
     * each tab is 177 wide, and the second starts 183 pixels after the first.
     */
    private int tabW()    { return (pw - 20 - 6) / 2; }
    private int tabX(boolean second) { return px + 10 + (second ? tabW() + 6 : 0); }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only the first mouse button inside the tab strip is taken; a click on a disabled Purge
        // tab is still consumed even though setMode ignores it.
        if (button == 0 && my >= tabsY() && my < tabsY() + TAB_H) {
            if (mx >= tabX(false) && mx < tabX(false) + tabW()) { setMode((byte) 0); return true; }
            if (mx >= tabX(true)  && mx < tabX(true)  + tabW()) { setMode((byte) 1); return true; }
        }
        return super.m_6375_(mx, my, button);
    }

    /**
     * Draws one tab card from the current tab, whether the tab is usable and whether the mouse is
     * over it; a disabled tab never shows the hover shade.
     */
    private void drawTab(GuiGraphics g, boolean second, int mouseX, int mouseY) {
        Font f = f_96547_;
        int x = tabX(second), y = tabsY(), w = tabW();
        boolean sel = second == purge();
        boolean usable = !second || data.purge.enabled;
        boolean hover = usable && GalaxyUi.inside(mouseX, mouseY, x, y, w, TAB_H);

        int base = second ? PURGE_COLOR : InvasionClient.typeColor(data.typeKey);
        // A selected tab mixes a dark backdrop with its base colour, whose alpha is replaced by
        // 0xE0, at factor 0.22; unselected tabs use fixed dark shades.
        int bg = sel
                ? GalaxyColors.lerpArgb(0xE0141420, 0xE0<<24 | (base & 0xFFFFFF), 0.22f)
                : hover ? 0xD0242438 : 0xC0181826;
        GalaxyUi.card(g, x, y, w, TAB_H, bg, sel ? base : usable ? GalaxyColors.fade(base, 0.4f) : 0x40FFFFFF);
        // Thin underline two pixels tall along the bottom edge of the selected tab.
        if (sel) g.m_280509_(x + 2, y + TAB_H - 3, x + w - 2, y + TAB_H - 1, base);

        Component name = GalaxyUi.bold(Component.m_237115_(second
                ? "evsatec.purge.screen.tab_purge" : "evsatec.purge.screen.tab_conquest"));
        GalaxyUi.clipped(g, name, x + 6, y + 5, w - 12,
                usable ? (sel ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF5A5A70);

        Component sub;
        // A disabled tab shows the disabled text; otherwise the subtitle shows that mode's tier in
        // roman numerals and its wave count.
        if (!usable) {
            sub = Component.m_237115_("evsatec.purge.screen.tab_disabled");
        } else if (second) {
            InvasionPreviewS2C.PurgeInfo p = data.purge;
            sub = Component.m_237110_("evsatec.purge.screen.tab_purge_sub",
                    InvasionClient.roman(p.tier), p.waves);
        } else {
            sub = Component.m_237110_("evsatec.purge.screen.tab_conquest_sub",
                    InvasionClient.roman(data.tier), data.waves);
        }
        GalaxyUi.clipped(g, sub, x + 6, y + 18, w - 12,
                usable ? 0xFF8A8AA0 : 0xFF5A5A70);

        // A no-entry mark when the tab itself is what is blocked.
        String key = second ? data.purge.blockKey : data.blockKey;
        // Only usable tabs get the mark, because a disabled tab already says why in its subtitle.
        if (usable && !key.isEmpty())
            g.m_280056_(f, "⛔", x + w - 12, y + 4, 0xFFFF6A5A, false);
    }

    /* ---------------- Scrolling ---------------- */

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int view = viewH();
        // Each wheel unit scrolls 14 pixels, and a positive delta moves the view up; the result is
        // clamped to the scrollable range.
        scroll = Mth.m_14045_(scroll - (int) (delta * 14), 0, Math.max(0, contentH - view));
        return true;
    }

    /**
     * The body starts 4 pixels under the tabs and ends 32 pixels above the panel bottom, which
     * leaves room for the separator and the button row.
     */
    private int viewTop() { return tabsY() + TAB_H + 4; }
    private int viewH()   { return py + ph - 32 - viewTop(); }

    /* ---------------- Rendering ---------------- */

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        GalaxyUi.dim(g, f_96543_, f_96544_);
        int c = color();
        // The panel's second colour swaps with the tab: PURPLE while on Purge, PURGE_COLOR while
        // on conquest.
        GalaxyUi.panel(g, px, py, pw, ph, 20, c, purge() ? PURPLE : PURGE_COLOR, 1.0f);

        GalaxyUi.centered(g, GalaxyUi.bold(Component.m_237110_("evsatec.invasion.screen.title",
                InvasionClient.planetName(data.planetName))), px + pw / 2, py + 6, 0xFFFFFFFF);

        drawTab(g, false, mouseX, mouseY);
        drawTab(g, true, mouseX, mouseY);

        // Scrollable body, clipped to the view area.
        int top = viewTop(), view = viewH();
        ItemStack over = null;
        boolean overRare = false;

        // The clip opened here is closed in the finally block, so an exception in a body method
        // cannot leave later drawing clipped.
        g.m_280588_(px + 2, top, px + pw - 2, top + view);
        try {
            // A one-element array lets the nested body and grid methods report the hovered loot
            // index back to this method.
            int[] hoverIdx = {-1};
            int x = px + 10;
            int w = pw - 20;
            int y = top + 4 - scroll;

            // The chosen body returns its own height, and 8 pixels of bottom padding are added
            // before it is used for scroll limits.
            contentH = (purge()
                    ? purgeContent(g, x, y, w, mouseX, mouseY, top, top + view, hoverIdx)
                    : content(g, x, y, w, mouseX, mouseY, top, top + view, hoverIdx)) + 8;

            if (hoverIdx[0] >= 0) {
                over = loot.get(hoverIdx[0]);
                overRare = rare.get(hoverIdx[0]);
            }
        } finally {
            g.m_280618_();
        }

        // Scrollbar, only when there is something to scroll.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, contentH - view));
        if (contentH > view) {
            // The thumb length is proportional to the visible share, with a minimum of 12 pixels;
            // with a view of 200 and a content height of 400 it is 100, and at scroll 100 its top
            // sits 50 pixels down.
            int barH = Math.max(12, view * view / Math.max(1, contentH));
            int barY = top + (view - barH) * scroll / Math.max(1, contentH - view);
            g.m_280509_(px + pw - 5, top, px + pw - 3, top + view, 0x40FFFFFF);
            g.m_280509_(px + pw - 5, barY, px + pw - 3, barY + barH, GalaxyColors.fade(c, 0.9f));
        }

        // Separator line above the buttons.
        GalaxyUi.separator(g, px + 8, px + pw - 8, py + ph - 31, GalaxyColors.fade(c, 0.5f));

        // Buttons are drawn after the body, and the tooltip is drawn last so it covers everything
        // else.
        super.m_88315_(g, mouseX, mouseY, partial);

        if (over != null) {
            // The tooltip is the stack's own lines plus a rare line when the cell is flagged rare.
            List<Component> lines = new ArrayList<>(m_280152_(f_96541_, over));
            if (overRare) lines.add(Component.m_237115_("evsatec.invasion.screen.rare")
                    .m_130938_(s -> s.m_178520_(0xC68CFF)));
            g.m_280666_(f_96547_, lines, mouseX, mouseY);
        }
    }

    /**
     * The recommended level line. The player's own level is colour-coded —
     * red below the range, blue above it, green inside it — with a warning
     * underneath when the player is too weak.
     */
    private int levelLine(GuiGraphics g, int x, int y, int w, int minLvl, int maxLvl) {
        Font f = f_96547_;
        InvasionPreviewS2C d = data;
        // A negative maximum means the range has no upper bound, so the open-ended text is used.
        Component rec = maxLvl < 0
                ? Component.m_237110_("evsatec.invasion.screen.level_open", minLvl)
                : Component.m_237110_("evsatec.invasion.screen.level_range", minLvl, maxLvl);
        g.m_280614_(f, rec, x, y, 0xFFF2F2F7, true);

        if (d.yourLevel >= 0) {
            // Red below the minimum, blue above a bounded maximum, and green otherwise; nothing is
            // drawn when yourLevel is negative.
            int col = d.yourLevel < minLvl ? 0xFFFF5A5A : maxLvl >= 0 && d.yourLevel > maxLvl
                    ? 0xFF7FE0FF : 0xFF7CFC72;
            Component yours = Component.m_237110_("evsatec.invasion.screen.your_level", d.yourLevel);
            g.m_280614_(f, yours, x + w - f.m_92852_(yours), y, col, true);
            // The warning goes one line below, and the net effect is to return y plus the
            // warning's height plus 14; for a 10-pixel warning the block is 24 pixels tall.
            if (d.yourLevel < minLvl) {
                y += 11;
                y += GalaxyUi.wrapped(g,
                        Component.m_237115_("evsatec.invasion.screen.too_weak"),
                        x, y, w, 0xFFFF8A7A);
                y -= 11;
            }
        }
        return y + 14;
    }

    /**
     * Joins the localized names with sep into one wrapped text and returns the wrapped height.
     */
    private int enemyList(GuiGraphics g, int x, int y, int w,
                          List<InvasionPreviewS2C.Enemy> list, String sep, int color) {
        MutableComponent names = Component.m_237119_();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) names.m_7220_(Component.m_237113_(sep));
            names.m_7220_(InvasionClient.npcName(list.get(i).id(), list.get(i).fallback()));
        }
        return GalaxyUi.wrapped(g, names, x, y, w, color);
    }

    /**
     * The reward grid. Cells scroll with the page; item icons are only drawn
     * and hit-tested when the cell is inside the clip, so the tooltip can never
     * describe a slot that is scrolled out of view.
     */
    private int lootGrid(GuiGraphics g, int x, int y, int w, int mx, int my,
                         int clipTop, int clipBottom, int[] hover) {
        // One 20-pixel column per 20 pixels of width, never fewer than one; for a width of 360
        // that gives 18 per row.
        int perRow = Math.max(1, w / 20);
        for (int i = 0; i < loot.size(); i++) {
            int ix = x + (i % perRow) * 20;
            int iy = y + (i / perRow) * 20;
            boolean r = rare.get(i);
            GalaxyUi.card(g, ix, iy, 18, 18, 0x90000000, r ? 0xFFC68CFF : 0x40FFFFFF);
            // Cell frames are always drawn and the clip trims them, but icons and hit tests are
            // skipped once a cell lies fully outside the view.
            if (iy + 18 < clipTop || iy > clipBottom) continue;
            g.m_280480_(loot.get(i), ix + 1, iy + 1);
            // The mouse must also be inside the clip, so a half-hidden cell only reacts over its
            // visible part.
            if (mx >= ix && mx < ix + 18 && my >= iy && my < iy + 18
                    && my >= clipTop && my < clipBottom) hover[0] = i;
        }
        // Rows round up and are 20 pixels each, plus 2; for 19 items at 18 per row that is 2 rows
        // and 42 pixels.
        return loot.isEmpty() ? 0 : ((loot.size() + perRow - 1) / perRow) * 20 + 2;
    }

    /** The zeni/XP/TP line, wrapping onto a new line if the window is narrow. */
    private int rewardsLine(GuiGraphics g, int x, int y, int w, long zMin, long zMax,
                            int xp, long tp, int statPoints) {
        Font f = f_96547_;
        int y0 = y;
        int zx = x;

        // The zeni range is always shown, while the XP and TP entries appear only when positive
        // and wrap to a new 11-pixel line if they would pass x + w.
        GalaxyUi.coin(g, zx, y + 1);
        Component zeni = Component.m_237113_(Numbers.compact(zMin) + " – " + Numbers.compact(zMax));
        g.m_280614_(f, zeni, zx + 10, y + 1, 0xFFFFD54A, true);
        zx += 10 + f.m_92852_(zeni) + 10;

        if (xp > 0) {
            Component c = Component.m_237110_("evsatec.invasion.reward.xp", xp);
            if (zx + f.m_92852_(c) > x + w) { zx = x; y += 11; }
            g.m_280614_(f, c, zx, y + 1, 0xFF7CFC72, true);
            zx += f.m_92852_(c) + 10;
        }
        if (tp > 0) {
            Component c = Component.m_237110_("evsatec.invasion.reward.tp",
                    Numbers.compact(tp), statPoints);
            if (zx + f.m_92852_(c) > x + w) { zx = x; y += 11; }
            g.m_280614_(f, c, zx, y + 1, 0xFF7FE0FF, true);
        }
        // A single line returns 12, and each wrap adds 11.
        return y - y0 + 12;
    }

    /** The ally line and the fine print shared by both tabs. */
    private int alliesAndRules(GuiGraphics g, int x, int y, int w, int c) {
        InvasionPreviewS2C d = data;

        y = section(g, x, y, w, Component.m_237115_("evsatec.invasion.screen.allies"), c);
        if (d.allies.isEmpty()) {
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.invasion.screen.solo"),
                    x, y, w, 0xFF8A8AA0);
        } else {
            y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.invasion.screen.with",
                    String.join(", ", d.allies)), x, y, w, 0xFF7FE0FF);
        }
        y += 4;

        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.invasion.screen.rules"),
                x, y, w, 0xFF5A5A70) + 2;

        // A blocked tab with no block key can only be a disabled Purge tab, so a fallback disabled
        // message is shown; a non-empty blockArg is passed as the translation argument.
        if (!allowed()) {
            y += 2;
            String k = blockKey().isEmpty() ? "evsatec.purge.block.disabled" : blockKey();
            Component why = blockArg().isEmpty() ? Component.m_237115_(k)
                    : Component.m_237110_(k, blockArg());
            y += GalaxyUi.wrapped(g, why, x, y, w, 0xFFFF5A5A);
        }
        return y;
    }

    /* ---------------- The two bodies ---------------- */

    private int content(GuiGraphics g, int x, int y0, int w, int mx, int my,
                        int clipTop, int clipBottom, int[] hover) {
        // Lays out the conquest body from the packet's top-level fields and returns its height
        // measured from y0.
        InvasionPreviewS2C d = data;
        int y = y0;
        int c = InvasionClient.typeColor(d.typeKey);

        // Badges — one row.
        int bx = x;
        // Each pill draw returns its width, and the cursor moves on by that width plus 4; the last
        // pill needs no advance.
        bx += GalaxyUi.pill(g, InvasionClient.typeName(d.typeKey), bx, y, 0xC0000000, c) + 4;
        bx += GalaxyUi.pill(g, Component.m_237110_("evsatec.invasion.hud.tier",
                InvasionClient.roman(d.tier)), bx, y, 0xC0000000, 0xFFFFD54A) + 4;
        bx += GalaxyUi.pill(g, Component.m_237110_("evsatec.invasion.screen.waves", d.waves),
                bx, y, 0xC0000000, 0xFF7FE0FF) + 4;
        GalaxyUi.pill(g, Component.m_237110_("evsatec.invasion.screen.time",
                InvasionClient.clock(d.timeLimitSeconds)), bx, y, 0xC0000000, 0xFF8A8AA0);
        y += 16;

        y = levelLine(g, x, y, w, d.minLevel, d.maxLevel);

        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.purge.screen.conquest_desc"),
                x, y, w, 0xFFD8D8E6) + 4;

        // Enemies
        y = section(g, x, y, w, Component.m_237115_("evsatec.invasion.screen.enemies"), c);
        y += enemyList(g, x, y, w, d.enemies, ", ", 0xFFF2F2F7) + 2;

        // Boss names are joined with a slash and shown only when the list is non-empty.
        if (!d.bosses.isEmpty()) {
            MutableComponent boss = Component.m_237119_();
            for (int i = 0; i < d.bosses.size(); i++) {
                if (i > 0) boss.m_7220_(Component.m_237113_(" / "));
                boss.m_7220_(InvasionClient.npcName(d.bosses.get(i).id(), d.bosses.get(i).fallback()));
            }
            y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.invasion.screen.boss", boss),
                    x, y, w, 0xFFFF6A4D) + 2;
        }
        y += 4;

        // Loot grid
        y = section(g, x, y, w, Component.m_237115_("evsatec.invasion.screen.loot"), c);
        y += lootGrid(g, x, y, w, mx, my, clipTop, clipBottom, hover);

        // Rewards
        y += rewardsLine(g, x, y, w, d.zeniMin, d.zeniMax, d.workXp, d.tp, d.statPoints);

        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.invasion.screen.medal"),
                x, y, w, 0xFF8A8AA0) + 2;

        y += daily(g, x, y, w, false) + 4;

        // Cost, only when it is not free.
        y += costSection(g, x, y, w, d.cost, c, clipTop, clipBottom);

        // alliesAndRules returns an absolute y, so subtracting y0 gives the body height that
        // render needs for scrolling.
        return alliesAndRules(g, x, y, w, c) - y0;
    }

    /**
     * Lays out the Purge body from data.purge. It shares the level, enemy, loot, reward, daily,
     * cost and rules helpers with the conquest body, and adds the warning box, champion, cores and
     * split lines.
     */
    private int purgeContent(GuiGraphics g, int x, int y0, int w, int mx, int my,
                             int clipTop, int clipBottom, int[] hover) {
        InvasionPreviewS2C d = data;
        InvasionPreviewS2C.PurgeInfo p = d.purge;
        int y = y0;
        int c = PURGE_COLOR;

        // Badges
        int bx = x;
        bx += GalaxyUi.pill(g, InvasionClient.typeName(d.typeKey), bx, y, 0xC0000000,
                InvasionClient.typeColor(d.typeKey)) + 4;
        bx += GalaxyUi.pill(g, Component.m_237110_("evsatec.invasion.hud.tier",
                InvasionClient.roman(p.tier)), bx, y, 0xC0000000, 0xFFFF8A3D) + 4;
        bx += GalaxyUi.pill(g, Component.m_237110_("evsatec.purge.screen.waves", p.waves),
                bx, y, 0xC0000000, 0xFF7FE0FF) + 4;
        GalaxyUi.pill(g, Component.m_237110_("evsatec.invasion.screen.time",
                InvasionClient.clock(p.timeLimitSeconds)), bx, y, 0xC0000000, 0xFF8A8AA0);
        y += 16;

        y = levelLine(g, x, y, w, p.minLevel, p.maxLevel);

        // The warning box.
        Component warn = Component.m_237110_("evsatec.purge.screen.warning",
                p.unstableMinutes, InvasionClient.keyName());
        // The box height is measured before drawing so the card can be painted beneath the text,
        // with 4 pixels of padding above and below and 6 on each side.
        int wh = GalaxyUi.wrappedHeight(warn, w - 12) + 8;
        GalaxyUi.card(g, x, y, w, wh, 0x60300808, GalaxyColors.fade(PURGE_COLOR, 0.8f));
        GalaxyUi.wrapped(g, warn, x + 6, y + 4, w - 12, 0xFFFFC0B0);
        y += wh + 6;

        // Enemies
        y = section(g, x, y, w, Component.m_237115_("evsatec.invasion.screen.enemies"), c);
        y += enemyList(g, x, y, w, p.enemies, ", ", 0xFFF2F2F7) + 2;

        if (!p.bosses.isEmpty()) {
            MutableComponent boss = Component.m_237119_();
            for (int i = 0; i < p.bosses.size(); i++) {
                if (i > 0) boss.m_7220_(Component.m_237113_(" / "));
                boss.m_7220_(InvasionClient.npcName(p.bosses.get(i).id(), p.bosses.get(i).fallback()));
            }
            y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.purge.screen.lieutenant", boss),
                    x, y, w, 0xFFFF6A4D) + 2;
        }
        // An empty champion id means there is no champion line.
        if (!p.champion.id().isEmpty()) {
            y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.purge.screen.champion",
                    InvasionClient.npcName(p.champion.id(), p.champion.fallback())),
                    x, y, w, 0xFFFF2E5A) + 2;
        }
        y += 4;

        // Rewards
        y = section(g, x, y, w, Component.m_237115_("evsatec.purge.screen.rewards"), c);
        y += lootGrid(g, x, y, w, mx, my, clipTop, clipBottom, hover);
        y += rewardsLine(g, x, y, w, p.zeniMin, p.zeniMax, p.workXp, p.tp, p.statPoints);

        if (p.cores > 0) {
            // Formatted with two decimals under Locale.ROOT, then switched to a comma when
            // InvasionClient.multiplier output uses one, so both numbers share a separator; for
            // example 1.5 becomes 1.50, or 1,50 in that case.
            String s = String.format(Locale.ROOT, "%.2f", p.cores);
            if (InvasionClient.multiplier(50).contains(",")) s = s.replace('.', ',');
            y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.purge.screen.cores", s),
                    x, y, w, 0xFFFF8A3D) + 2;
        }
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.purge.screen.split"),
                x, y, w, 0xFF8A8AA0) + 2;

        y += daily(g, x, y, w, true) + 4;
        y += costSection(g, x, y, w, p.cost, c, clipTop, clipBottom);

        return alliesAndRules(g, x, y, w, c) - y0;
    }

    /** Today's run count with the multiplier for the next run, plus the purge cooldown. */
    private int daily(GuiGraphics g, int x, int y, int w, boolean purge) {
        // Picks the purge or conquest counters and the next-run percentage from the daily block;
        // the line is drawn in red below 100 percent and in green otherwise.
        InvasionPreviewS2C.Daily d = data.daily;
        int doneToday = purge ? d.purges() : d.conquests();
        int next = purge ? d.purgeNextPercent() : d.conquestNextPercent();

        Component line = Component.m_237110_(purge ? "evsatec.purge.screen.today_purges"
                : "evsatec.purge.screen.today_conquests",
                doneToday, InvasionClient.multiplier(next));
        int h = GalaxyUi.wrapped(g, line, x, y, w, next < 100 ? 0xFFFF8A7A : 0xFF7CFC72);

        // The cooldown applies only to the Purge tab and appears under the daily line when it is
        // positive.
        if (purge && d.purgeCooldown() > 0) {
            h += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.purge.screen.cooldown",
                    InvasionClient.clock(d.purgeCooldown())), x, y + h, w, 0xFFFF5A5A);
        }
        return h;
    }

    private int costSection(GuiGraphics g, int x, int y0, int w, InvasionPreviewS2C.Price price,
                            int c, int clipTop, int clipBottom) {
        // A free price adds no section and zero height.
        if (price.free()) return 0;

        int y = section(g, x, y0, w, Component.m_237115_("evsatec.invasion.screen.cost"), c);
        for (InvasionPreviewS2C.CostItem ci : price.items()) {
            // Falls back to the empty stack for an id that was not pre-resolved, which leads to
            // the raw id being shown as the name.
            ItemStack s = costStacks.getOrDefault(ci.item(), ItemStack.f_41583_);
            boolean enough = ci.have() >= ci.count();
            GalaxyUi.card(g, x, y, 18, 18, 0x90000000, enough ? 0x40FFFFFF : 0xFFFF5A5A);
            // The icon is drawn only for a resolved stack whose row overlaps the view.
            if (!s.m_41619_() && y + 18 >= clipTop && y <= clipBottom) g.m_280480_(s, x + 1, y + 1);

            Component name = s.m_41619_() ? Component.m_237113_(ci.item()) : s.m_41786_();
            Component line = Component.m_237110_("evsatec.invasion.screen.cost_item",
                    ci.count(), name, ci.have());
            GalaxyUi.clipped(g, line, x + 22, y + 5, w - 22,
                    enough ? 0xFF7CFC72 : 0xFFFF5A5A);
            // Each item row takes 20 pixels, matching the 18-pixel frame plus a gap.
            y += 20;
        }

        // The zeni row appears only when the price asks for zeni, and it is coloured by whether
        // the player holds enough.
        if (price.zeni() > 0) {
            boolean enough = price.zeniHave() >= price.zeni();
            GalaxyUi.coin(g, x + 5, y + 1);
            Component line = Component.m_237110_("evsatec.invasion.screen.cost_zeni",
                    Numbers.full(price.zeni()), Numbers.full(price.zeniHave()));
            GalaxyUi.clipped(g, line, x + 22, y + 1, w - 22, enough ? 0xFF7CFC72 : 0xFFFF5A5A);
            y += 12;
        }

        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.invasion.screen.cost_note"),
                x, y, w, 0xFF8A8AA0) + 2;
        // Returns the section height measured from y0, plus 4 pixels of spacing.
        return y - y0 + 4;
    }

    /**
     * Draws a bold title tinted toward white, with a faded separator 10 pixels below it, and
     * returns y + 14 so the caller continues under the separator.
     */
    private int section(GuiGraphics g, int x, int y, int w, Component title, int c) {
        g.m_280614_(f_96547_, GalaxyUi.bold(title), x, y, GalaxyColors.lerpArgb(c, 0xFFFFFFFF, 0.35f), true);
        GalaxyUi.separator(g, x, x + w, y + 10, GalaxyColors.fade(c, 0.45f));
        return y + 14;
    }

    @Override
    public boolean m_7043_() { return false; }
}
