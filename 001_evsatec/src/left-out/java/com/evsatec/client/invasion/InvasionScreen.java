/*
 * Builds a client-side preview panel from a server-sent InvasionPreviewS2C. The player picks
 * between conquest (mode 0) and purge (mode 1) and can start the chosen mode. The constructor
 * turns loot item ids into ItemStacks and keeps a parallel rarity list, and a static lastMode
 * carries the choice over to the next screen instance. Every accessor (blockKey, blockArg,
 * allowed, color) reads the current mode, so setMode must reset scroll and refresh the go button.
 * Each render draws both tabs, then one of two content builders inside a clipped view; the height
 * they return sets contentH, which limits scrolling, and the buttons and any loot tooltip are
 * drawn last.
 */
package com.evsatec.client.invasion;

import com.evsatec.client.ui.GalaxyButton;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.invasion.InvasionPreviewS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
import org.lwjgl.glfw.GLFW;

/**
 * Invasion preview: the player chooses between conquest and planet purge on the same screen,
 * using the tabs, Tab or the arrow keys.
 */
public class InvasionScreen extends Screen {

    private static final int PURGE_COLOR = 0xFFFF5A3D; // purge accent colour
    private static final int PURPLE = 0xFFC68CFF;     // rare loot and purge panel accent
    /**
     * Static, so the value outlives each screen instance; the constructor only restores 1 when the
     * new preview still has the purge enabled.
     */
    private static byte lastMode = 0;                 // remembers your choice between opens

    private final InvasionPreviewS2C data;
    /**
     * loot and rare are parallel lists: index i refers to the same preview entry in both, and the
     * hover index from lootGrid reads both.
     */
    private final List<ItemStack> loot = new ArrayList<>();
    private final List<Boolean> rare = new ArrayList<>();
    private byte mode;

    /**
     * Panel rectangle, recomputed in m_7856_ from the window size; px/py is the top-left corner.
     */
    private int px, py, pw, ph;
    /**
     * scroll is a pixel offset into the content. contentH is measured during the latest render, so
     * wheel clamping uses the previous frame's height.
     */
    private int scroll, contentH;
    /**
     * Kept so updateButton can relabel and enable it; it stays null until m_7856_ runs, which
     * updateButton checks for.
     */
    private GalaxyButton go;

    public InvasionScreen(InvasionPreviewS2C data) {
        super(Component.m_237110_("evsatec.invasion.screen.title", InvasionClient.planetName(data.planetName)));
        this.data = data;
        for (InvasionPreviewS2C.Loot entry : data.loot) {
            // A null id, an item missing from the registry, or Items.f_41852_ drops the entry from
            // both lists together, so loot and rare stay aligned.
            ResourceLocation id = ResourceLocation.m_135820_(entry.item());
            Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            if (item != null && item != Items.f_41852_) {
                loot.add(new ItemStack(item));
                rare.add(entry.rare());
            }
        }
        // Open the last choice, but only if the purge is available.
        mode = (lastMode == 1 && data.purge.enabled) ? (byte) 1 : (byte) 0;
    }

    // Mode view of the server preview

    private boolean purge() {
        // Mode only ever holds 0 or 1: the constructor and every setMode call here assign just
        // those values.
        return mode == 1;
    }

    private String blockKey() {
        return purge() ? data.purge.blockKey : data.blockKey;
    }

    private String blockArg() {
        return purge() ? data.purge.blockArg : data.blockArg;
    }

    /** Blocked when the server sent a block reason, or when the purge is disabled. */
    private boolean allowed() {
        // Example: in conquest with an empty blockKey the result is true; in purge with an empty
        // purge.blockKey but purge.enabled false it is false.
        return blockKey().isEmpty() && (!purge() || data.purge.enabled);
    }

    private int color() {
        return purge() ? PURGE_COLOR : InvasionClient.typeColor(data.typeKey);
    }

    @Override
    protected void m_7856_() {
        // The panel is capped at 380x320 and kept at least 8 px from each window edge; a window
        // 300 wide gives pw 284 and px 8.
        pw = Math.min(380, f_96543_ - 16);
        ph = Math.min(320, f_96544_ - 16);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        // Two buttons of width bw sit on either side of the panel centre with a 10 px gap; with pw
        // 380, bw = min(140, 175) = 140.
        int bw = Math.min(140, (pw - 30) / 2);
        int by = py + ph - 26;
        // The go button is created with an empty label; updateButton fills it in right after.
        go = m_142416_(GalaxyButton.primary(px + pw / 2 - bw - 5, by, bw, 18, Component.m_237119_(),
                b -> invade()));
        m_142416_(GalaxyButton.secondary(px + pw / 2 + 5, by, bw, 18,
                Component.m_237115_("evsatec.invasion.screen.cancel"), b -> m_7379_()));
        // Needed at layout because the constructor may already have picked purge, which changes
        // the label, colour and enabled state.
        updateButton();
    }

    private void updateButton() {
        if (go == null) return;
        go.m_93666_(GalaxyUi.bold(Component.m_237115_(
                purge() ? "evsatec.purge.screen.go" : "evsatec.invasion.screen.invade")));
        // The enabled state and colour both follow allowed() for the current mode, so this must
        // run after every mode change.
        go.f_93623_ = allowed();
        go.setColor(allowed() ? color() : 0xFF5A5A70); // grey when blocked, otherwise the mode colour
    }

    private void setMode(byte newMode) {
        // Purge can't be chosen while disabled. Picking the current mode again does nothing, so it
        // plays no sound and keeps the scroll position.
        if (newMode == 1 && !data.purge.enabled) return;
        if (newMode == mode) return;
        mode = newMode;
        lastMode = newMode;
        // The two modes build content of different heights, so the view goes back to the top.
        scroll = 0;
        updateButton();
        // The click pitch marks the direction: 0.8 when switching to purge, 1.2 when switching to
        // conquest.
        if (f_96541_ != null) f_96541_.m_91106_().m_120367_(
                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, newMode == 1 ? 0.8f : 1.2f));
    }

    private void invade() {
        // This guard repeats the check so a blocked mode is never started, whichever path reaches
        // invade.
        if (!allowed()) return;
        // Sends the planet id with the current mode byte, then closes the screen.
        InvasionClient.start(data.planetId, mode);
        m_7379_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter is only consumed when the mode is allowed; otherwise the key falls through to the
        // super handler.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && allowed()) {
            invade();
            return true;
        } else if (keyCode == GLFW.GLFW_KEY_TAB || keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT) {
            // Tab, Left and Right all flip the mode. A flip to a disabled purge is ignored by
            // setMode, but the key still counts as handled.
            setMode(purge() ? (byte) 0 : (byte) 1);
            return true;
        } else if (InvasionClient.KEY.m_90832_(keyCode, scanCode)) {
            m_7379_(); // same key toggles the invasion screen
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // mode selector tabs

    private int tabsY() {
        return py + 22;
    }

    private int tabW() {
        // Both tabs share the panel width minus 10 px margins and a 6 px gap; pw 380 gives 177 px
        // per tab.
        return (pw - 20 - 6) / 2;
    }

    private int tabX(boolean purgeTab) {
        // The purge tab starts one tab width plus the 6 px gap to the right of the conquest tab.
        return px + 10 + (purgeTab ? tabW() + 6 : 0);
    }

    private static final int TAB_H = 32;

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only button 0 inside the tab band switches modes; clicks in the gap between tabs fall
        // through to super.
        if (button == 0 && my >= tabsY() && my < tabsY() + TAB_H) {
            if (mx >= tabX(false) && mx < tabX(false) + tabW()) {
                setMode((byte) 0);
                return true;
            }
            if (mx >= tabX(true) && mx < tabX(true) + tabW()) {
                setMode((byte) 1);
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    private void drawTab(GuiGraphics g, boolean purgeTab, int mouseX, int mouseY) {
        Font f = f_96547_;
        int x = tabX(purgeTab), y = tabsY(), w = tabW();
        boolean selected = purgeTab == purge();
        boolean enabled = !purgeTab || data.purge.enabled;
        // A disabled purge tab never shows a hover state.
        boolean hover = enabled && GalaxyUi.inside(mouseX, mouseY, x, y, w, TAB_H);
        int c = purgeTab ? PURGE_COLOR : InvasionClient.typeColor(data.typeKey);

        // The selected tab blends 22% toward the mode colour at a fixed alpha of E0; the mask
        // keeps only the RGB of c.
        int bg = selected ? GalaxyColors.lerpArgb(0xE0141420, 0xE0000000 | (c & 0xFFFFFF), 0.22f)
                : hover ? 0xD0242438 : 0xC0181826;
        GalaxyUi.card(g, x, y, w, TAB_H, bg, selected ? c : (enabled ? GalaxyColors.fade(c, 0.40f) : 0x40FFFFFF));
        // A 2 px underline in the mode colour marks the selected tab.
        if (selected) g.m_280509_(x + 2, y + TAB_H - 3, x + w - 2, y + TAB_H - 1, c);

        // Two lines: mode name and a short summary.
        Component label = GalaxyUi.bold(Component.m_237115_(
                purgeTab ? "evsatec.purge.screen.tab_purge" : "evsatec.purge.screen.tab_conquest"));
        GalaxyUi.clipped(g, label, x + 6, y + 5, w - 12,
                enabled ? (selected ? 0xFFFFFFFF : 0xFFF2F2F7) : 0xFF5A5A70);

        Component sub;
        if (!enabled) {
            sub = Component.m_237115_("evsatec.purge.screen.tab_disabled");
        } else if (purgeTab) {
            InvasionPreviewS2C.PurgeInfo p = data.purge;
            sub = Component.m_237110_("evsatec.purge.screen.tab_purge_sub",
                    InvasionClient.roman(p.tier), p.waves);
        } else {
            sub = Component.m_237110_("evsatec.purge.screen.tab_conquest_sub",
                    InvasionClient.roman(data.tier), data.waves);
        }
        GalaxyUi.clipped(g, sub, x + 6, y + 18, w - 12, enabled ? 0xFF8A8AA0 : 0xFF5A5A70);

        // A blocked mode shows a marker in the upper corner.
        String key = purgeTab ? data.purge.blockKey : data.blockKey;
        // Only enabled tabs show the marker; a disabled purge tab already shows its disabled text
        // instead.
        if (enabled && !key.isEmpty()) {
            g.m_280056_(f, "⛔", x + w - 12, y + 4, 0xFFFF6A5A, false);
        }
    }

    // Scroll and main content pane

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int view = viewH();
        // A delta of 1 moves 14 px, and positive delta scrolls up. The result is clamped to [0,
        // contentH - view]; for example contentH 500 and view 250 allow up to 250.
        scroll = Mth.m_14045_(scroll - (int) (delta * 14), 0, Math.max(0, contentH - view));
        return true;
    }

    private int viewTop() {
        // Content starts 4 px below the tab strip.
        return tabsY() + TAB_H + 4;
    }

    private int viewH() {
        // The bottom reserves TAB_H (32 px) for the button row: the buttons sit at py+ph-26 and
        // the separator at py+ph-31, both below the view.
        return py + ph - TAB_H - viewTop();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        GalaxyUi.dim(g, f_96543_, f_96544_);
        int c = color();
        // The second accent is purple in purge and PURGE_COLOR in conquest.
        GalaxyUi.panel(g, px, py, pw, ph, 20, c, purge() ? PURPLE : PURGE_COLOR, 1f);

        GalaxyUi.centered(g, GalaxyUi.bold(Component.m_237110_("evsatec.invasion.screen.title",
                        InvasionClient.planetName(data.planetName))),
                px + pw / 2, py + 6, 0xFFFFFFFF);

        // Both tabs are always visible; the active one is highlighted.
        drawTab(g, false, mouseX, mouseY);
        drawTab(g, true, mouseX, mouseY);

        int top = viewTop();
        int view = viewH();

        // Draw the content, measure its height and find the hovered item
        ItemStack hovered = null;
        boolean hoveredRare = false;
        // This clip call pairs with m_280618_ in the finally block, so content drawing stays
        // bounded to the view rectangle and the clip is ended even if a builder throws.
        g.m_280588_(px + 2, top, px + pw - 2, top + view);
        try {
            // A one-element array lets lootGrid report a hovered index next to its returned
            // height; -1 means nothing is hovered.
            int[] hover = {-1};
            // Content is drawn shifted up by the scroll offset; builders return heights relative
            // to this start.
            int x = px + 10, y = top + 4 - scroll, w = pw - 20;
            // The 8 px adds bottom padding to the measured content height.
            contentH = (purge() ? purgeContent(g, x, y, w, mouseX, mouseY, top, top + view, hover)
                    : content(g, x, y, w, mouseX, mouseY, top, top + view, hover)) + 8;
            if (hover[0] >= 0) {
                hovered = loot.get(hover[0]);
                hoveredRare = rare.get(hover[0]);
            }
        } finally {
            g.m_280618_();
        }

        // scroll bar
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, contentH - view));
        // Scroll is clamped again here because contentH may have shrunk, for example after a mode
        // switch.
        if (contentH > view) {
            // The thumb is proportional to view/content with a 12 px minimum. With view 250,
            // contentH 500 and scroll 125: barH 125 and barY = top + 125*125/250 = top + 62.
            int barH = Math.max(12, view * view / Math.max(1, contentH));
            int barY = top + (view - barH) * scroll / Math.max(1, contentH - view);
            g.m_280509_(px + pw - 5, top, px + pw - 3, top + view, 0x40FFFFFF);
            g.m_280509_(px + pw - 5, barY, px + pw - 3, barY + barH, GalaxyColors.fade(c, 0.9f));
        }

        // Separator above the fixed buttons
        GalaxyUi.separator(g, px + 8, px + pw - 8, py + ph - 31, GalaxyColors.fade(c, 0.5f));

        // Buttons are drawn after the content so they sit above it; the tooltip comes later still,
        // outside the clip.
        super.m_88315_(g, mouseX, mouseY, partialTick); // buttons
        if (hovered != null) {
            // The hovered stack comes from the content pass above, so the tooltip matches this
            // frame's layout.
            List<Component> lines = new ArrayList<>(m_280152_(f_96541_, hovered));
            if (hoveredRare) {
                lines.add(Component.m_237115_("evsatec.invasion.screen.rare")
                        .m_130938_(s -> s.m_178520_(0xC68CFF)));
            }
            g.m_280666_(f_96547_, lines, mouseX, mouseY);
        }
    }

    // Shared content blocks

    private int levelLine(GuiGraphics g, int x, int y, int w, int minLevel, int maxLevel) {
        Font f = f_96547_;
        InvasionPreviewS2C d = data;
        // A negative maxLevel means the range is open-ended.
        Component rec = maxLevel < 0
                ? Component.m_237110_("evsatec.invasion.screen.level_open", minLevel)
                : Component.m_237110_("evsatec.invasion.screen.level_range", minLevel, maxLevel);
        g.m_280614_(f, rec, x, y, 0xFFF2F2F7, true);
        // A negative yourLevel skips the comparison. The colour is red below min, cyan above max
        // and green in range.
        if (d.yourLevel >= 0) {
            int c = d.yourLevel < minLevel ? 0xFFFF5A5A
                    : (maxLevel >= 0 && d.yourLevel > maxLevel ? 0xFF7FE0FF : 0xFF7CFC72);
            Component yours = Component.m_237110_("evsatec.invasion.screen.your_level", d.yourLevel);
            g.m_280614_(f, yours, x + w - f.m_92852_(yours), y, c, true);
            // The +11 and -11 cancel: the warning starts one line down, y grows by its height
            // only, and the final +14 still applies once.
            if (d.yourLevel < minLevel) {
                y += 11;
                y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.invasion.screen.too_weak"),
                        x, y, w, 0xFFFF8A7A);
                y -= 11;
            }
        }
        return y + 14;
    }

    private int enemyList(GuiGraphics g, int x, int y, int w, List<InvasionPreviewS2C.Enemy> list,
                          String sep, int color) {
        // Names are joined with sep; an empty list gives an empty component.
        MutableComponent names = Component.m_237119_();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) names.m_7220_(Component.m_237113_(sep));
            names.m_7220_(InvasionClient.npcName(list.get(i).id(), list.get(i).fallback()));
        }
        return GalaxyUi.wrapped(g, names, x, y, w, color);
    }

    private int lootGrid(GuiGraphics g, int x, int y, int w, int mx, int my, int clipTop, int clipBottom, int[] hover) {
        // Cells are 20 px (an 18 px card plus a 2 px gap); w 340 gives 17 per row, and at least
        // one per row.
        int perRow = Math.max(1, w / 20);
        for (int i = 0; i < loot.size(); i++) {
            int ix = x + (i % perRow) * 20;
            int iy = y + (i / perRow) * 20;
            boolean isRare = rare.get(i);
            GalaxyUi.card(g, ix, iy, 18, 18, 0x90000000, isRare ? PURPLE : 0x40FFFFFF);
            // Cards are drawn for every slot; only the item render and hover test are skipped when
            // the slot lies fully outside the clip band.
            if (iy + 18 < clipTop || iy > clipBottom) continue; // outside the vertical scissor range
            g.m_280480_(loot.get(i), ix + 1, iy + 1);
            // Hover also requires the mouse inside the clip band, so slots half-hidden under the
            // edges only react where visible; the last matching index wins.
            if (mx >= ix && mx < ix + 18 && my >= iy && my < iy + 18 && my >= clipTop && my < clipBottom) hover[0] = i;
        }
        // The row count rounds up: 18 items at 17 per row makes 2 rows, so the height is 42.
        return loot.isEmpty() ? 0 : ((loot.size() + perRow - 1) / perRow) * 20 + 2;
    }

    private int rewardsLine(GuiGraphics g, int x, int y, int w, long zMin, long zMax,
                            int xp, long tp, int statPoints) {
        Font f = f_96547_;
        // zx is the running x cursor across the reward pieces; y0 is kept to measure wrapped
        // height.
        int y0 = y, zx = x;
        GalaxyUi.coin(g, zx, y + 1);
        Component zeni = Component.m_237113_(Numbers.compact(zMin) + " – " + Numbers.compact(zMax));
        g.m_280614_(f, zeni, zx + 10, y + 1, 0xFFFFD54A, true);
        // 10 px clears the coin icon, plus a 10 px gap after the text.
        zx += 10 + f.m_92852_(zeni) + 10;
        if (xp > 0) {
            Component c = Component.m_237110_("evsatec.invasion.reward.xp", xp);
            if (zx + f.m_92852_(c) > x + w) {
                zx = x;
                y += 11;
            }
            g.m_280614_(f, c, zx, y + 1, 0xFF7CFC72, true);
            zx += f.m_92852_(c) + 10;
        }
        if (tp > 0) {
            Component c = Component.m_237110_("evsatec.invasion.reward.tp",
                    Numbers.compact(tp), statPoints);
            if (zx + f.m_92852_(c) > x + w) {
                zx = x;
                y += 11;
            }
            g.m_280614_(f, c, zx, y + 1, 0xFF7FE0FF, true);
        }
        // The height is 12 for one line plus 11 per wrap; if both XP and TP wrap, it is 34.
        return (y - y0) + 12;
    }

    /** Allies, the rules text and, when blocked, the reason. */
    private int alliesAndRules(GuiGraphics g, int x, int y, int w, int color) {
        InvasionPreviewS2C d = data;
        y = section(g, x, y, w, Component.m_237115_("evsatec.invasion.screen.allies"), color);
        if (d.allies.isEmpty()) {
            y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.invasion.screen.solo"),
                    x, y, w, 0xFF8A8AA0);
        } else {
            y += GalaxyUi.wrapped(g,
                    Component.m_237110_("evsatec.invasion.screen.with", String.join(", ", d.allies)),
                    x, y, w, 0xFF7FE0FF);
        }
        y += 4;
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.invasion.screen.rules"),
                x, y, w, 0xFF5A5A70) + 2;
        // The reason uses the server's block key, or a disabled-purge key when it is empty, which
        // per allowed() only happens for a disabled purge.
        if (!allowed()) {
            y += 2;
            String key = blockKey().isEmpty() ? "evsatec.purge.block.disabled" : blockKey();
            // The argument is passed to the translation only when it is non-empty.
            Component why = blockArg().isEmpty() ? Component.m_237115_(key)
                    : Component.m_237110_(key, blockArg());
            y += GalaxyUi.wrapped(g, why, x, y, w, 0xFFFF5A5A);
        }
        return y;
    }

    // ── Conquest preview ─────────────────────────────────────────────────────

    private int content(GuiGraphics g, int x, int y0, int w, int mx, int my, int clipTop, int clipBottom, int[] hover) {
        InvasionPreviewS2C d = data;
        int y = y0, color = InvasionClient.typeColor(d.typeKey);

        // badges: type / tier / waves / time limit
        int px0 = x;
        // pill returns its width, so each badge starts 4 px after the previous one.
        px0 += GalaxyUi.pill(g, InvasionClient.typeName(d.typeKey), px0, y, 0xC0000000, color) + 4;
        px0 += GalaxyUi.pill(g, Component.m_237110_("evsatec.invasion.hud.tier",
                InvasionClient.roman(d.tier)), px0, y, 0xC0000000, 0xFFFFD54A) + 4;
        px0 += GalaxyUi.pill(g, Component.m_237110_("evsatec.invasion.screen.waves", d.waves),
                px0, y, 0xC0000000, 0xFF7FE0FF) + 4;
        GalaxyUi.pill(g, Component.m_237110_("evsatec.invasion.screen.time",
                InvasionClient.clock(d.timeLimitSeconds)), px0, y, 0xC0000000, 0xFF8A8AA0);
        // 16 px covers the badge row.
        y += 16;
        y = levelLine(g, x, y, w, d.minLevel, d.maxLevel);

        // Conquest mode description
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.purge.screen.conquest_desc"),
                x, y, w, 0xFFD8D8E6) + 4;

        // enemies
        y = section(g, x, y, w, Component.m_237115_("evsatec.invasion.screen.enemies"), color);
        // Regular enemies are joined with commas and bosses with " / "; the boss line only appears
        // when there are bosses.
        y += enemyList(g, x, y, w, d.enemies, ", ", 0xFFF2F2F7) + 2;
        if (!d.bosses.isEmpty()) {
            MutableComponent bosses = Component.m_237119_();
            for (int i = 0; i < d.bosses.size(); i++) {
                if (i > 0) bosses.m_7220_(Component.m_237113_(" / "));
                bosses.m_7220_(InvasionClient.npcName(d.bosses.get(i).id(), d.bosses.get(i).fallback()));
            }
            y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.invasion.screen.boss", bosses),
                    x, y, w, 0xFFFF6A4D) + 2;
        }
        y += 4;

        // loot
        y = section(g, x, y, w, Component.m_237115_("evsatec.invasion.screen.loot"), color);
        y += lootGrid(g, x, y, w, mx, my, clipTop, clipBottom, hover);

        // rewards
        y += rewardsLine(g, x, y, w, d.zeniMin, d.zeniMax, d.workXp, d.tp, d.statPoints);
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.invasion.screen.medal"), x, y, w, 0xFF8A8AA0) + 2;
        y += daily(g, x, y, w, false) + 4;
        // alliesAndRules returns an absolute y, so subtracting y0 gives the height used for
        // contentH.
        return alliesAndRules(g, x, y, w, color) - y0;
    }

    // ── Purge preview ──────────────────────────────────────────────────────────

    private int purgeContent(GuiGraphics g, int x, int y0, int w, int mx, int my, int clipTop, int clipBottom, int[] hover) {
        InvasionPreviewS2C d = data;
        InvasionPreviewS2C.PurgeInfo p = d.purge;
        // Purge badges and stats use the PurgeInfo values; only the type badge keeps the preview's
        // type colour.
        int y = y0, color = PURGE_COLOR;

        // badges
        int px0 = x;
        px0 += GalaxyUi.pill(g, InvasionClient.typeName(d.typeKey), px0, y, 0xC0000000,
                InvasionClient.typeColor(d.typeKey)) + 4;
        px0 += GalaxyUi.pill(g, Component.m_237110_("evsatec.invasion.hud.tier",
                InvasionClient.roman(p.tier)), px0, y, 0xC0000000, 0xFFFF8A3D) + 4;
        px0 += GalaxyUi.pill(g, Component.m_237110_("evsatec.purge.screen.waves", p.waves),
                px0, y, 0xC0000000, 0xFF7FE0FF) + 4;
        GalaxyUi.pill(g, Component.m_237110_("evsatec.invasion.screen.time",
                InvasionClient.clock(p.timeLimitSeconds)), px0, y, 0xC0000000, 0xFF8A8AA0);
        y += 16;

        y = levelLine(g, x, y, w, p.minLevel, p.maxLevel);

        // Instability warning in a red tonal frame.
        Component warn = Component.m_237110_("evsatec.purge.screen.warning",
                p.unstableMinutes, InvasionClient.keyName());
        // The warning text is measured first so its card can be drawn behind it, with 4 px padding
        // above and below.
        int wh = GalaxyUi.wrappedHeight(warn, w - 12) + 8;
        GalaxyUi.card(g, x, y, w, wh, 0x60300808, GalaxyColors.fade(PURGE_COLOR, 0.8f));
        GalaxyUi.wrapped(g, warn, x + 6, y + 4, w - 12, 0xFFFFC0B0);
        y += wh + 6;

        // enemies, lieutenants and the champion
        y = section(g, x, y, w, Component.m_237115_("evsatec.invasion.screen.enemies"), color);
        y += enemyList(g, x, y, w, p.enemies, ", ", 0xFFF2F2F7) + 2;
        if (!p.bosses.isEmpty()) {
            MutableComponent bosses = Component.m_237119_();
            for (int i = 0; i < p.bosses.size(); i++) {
                if (i > 0) bosses.m_7220_(Component.m_237113_(" / "));
                bosses.m_7220_(InvasionClient.npcName(p.bosses.get(i).id(), p.bosses.get(i).fallback()));
            }
            y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.purge.screen.lieutenant", bosses),
                    x, y, w, 0xFFFF6A4D) + 2;
        }
        // The champion line only appears when the champion id is non-empty.
        if (!p.champion.id().isEmpty()) {
            y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.purge.screen.champion",
                            InvasionClient.npcName(p.champion.id(), p.champion.fallback())),
                    x, y, w, 0xFFFF2E5A) + 2;
        }
        y += 4;

        // rewards
        y = section(g, x, y, w, Component.m_237115_("evsatec.purge.screen.rewards"), color);
        y += lootGrid(g, x, y, w, mx, my, clipTop, clipBottom, hover);
        y += rewardsLine(g, x, y, w, p.zeniMin, p.zeniMax, p.workXp, p.tp, p.statPoints);
        if (p.cores > 0) {
            // Locale.ROOT always gives a dot, so 1.5 becomes "1.50", and then "1,50" if the
            // localized multiplier text contains a comma.
            String cores = String.format(Locale.ROOT, "%.2f", p.cores);
            // Use a decimal comma when the localized multiplier text uses one.
            if (InvasionClient.multiplier(50).contains(",")) cores = cores.replace('.', ',');
            y += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.purge.screen.cores", cores),
                    x, y, w, 0xFFFF8A3D) + 2;
        }
        y += GalaxyUi.wrapped(g, Component.m_237115_("evsatec.purge.screen.split"), x, y, w, 0xFF8A8AA0) + 2;

        // Purge-specific daily limit.
        y += daily(g, x, y, w, true) + 4;
        return alliesAndRules(g, x, y, w, color) - y0;
    }

    // Section widgets shared

    /** Daily count and, for the purge, the cooldown line. */
    private int daily(GuiGraphics g, int x, int y, int w, boolean purgeMode) {
        InvasionPreviewS2C.Daily d = data.daily;
        // The same Daily record serves both modes; purgeMode picks which counter and next-percent
        // are shown.
        int done = purgeMode ? d.purges() : d.conquests();
        int next = purgeMode ? d.purgeNextPercent() : d.conquestNextPercent();
        Component line = Component.m_237110_(purgeMode ? "evsatec.purge.screen.today_purges"
                        : "evsatec.purge.screen.today_conquests",
                done, InvasionClient.multiplier(next));
        // The line is coloured red-orange when next is below 100 and green at 100 or above.
        int h = GalaxyUi.wrapped(g, line, x, y, w, next < 100 ? 0xFFFF8A7A : 0xFF7CFC72);
        // The cooldown line is only for purge and only when positive; it goes below the daily line
        // and adds to the returned height.
        if (purgeMode && d.purgeCooldown() > 0) {
            h += GalaxyUi.wrapped(g, Component.m_237110_("evsatec.purge.screen.cooldown",
                    InvasionClient.clock(d.purgeCooldown())), x, y + h, w, 0xFFFF5A5A);
        }
        return h;
    }

    private int section(GuiGraphics g, int x, int y, int w, Component title, int color) {
        // The title is lightened 35% toward white, with the separator 10 px below; the next
        // content starts 14 px down.
        g.m_280614_(f_96547_, GalaxyUi.bold(title), x, y, GalaxyColors.lerpArgb(color, 0xFFFFFFFF, 0.35f), true);
        GalaxyUi.separator(g, x, x + w, y + 10, GalaxyColors.fade(color, 0.45f));
        return y + 14;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
