/*
 * Drives a full-window crafting screen over a CraftingMenu. The constructor snapshots the menu's
 * slots and picks the start tab; the m_7856_ override then sizes the panels in layoutPanels, swaps
 * the 46 live slots for repositioned copies in relocate, binds TableView and builds the recipe
 * list. refilter narrows the current tab's entries by section and search query, and resort orders
 * them by what the player can craft. resort also rebuilds the Pool whose signature the tick method
 * compares every 5 ticks to notice inventory changes. Selecting an entry moves the left panel from
 * browsing to the construction view and pushes the recipe layout to TableView; forging sends a
 * request through WorkbenchClient and waits up to PENDING_TICKS for forgeStarted or forgeEnded,
 * and closing puts the menu's own slots back and saves the config.
 */
package com.evsatec.client.workbench;

import com.evsatec.client.cinematic.StationCinematic;
import com.evsatec.client.ui.GalaxyButton;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Workbench screen: translucent panels around the 3D table, a browsable recipe list, a construction view for the
 * selected recipe and a forge bar.
 */
public class WorkbenchScreen extends AbstractContainerScreen<CraftingMenu> {
    /**
     * Height in pixels of one recipe-list row. listH / ROW_H gives the number of visible rows (for
     * example listH 198 gives 11), and maxScroll, rowAt, renderBrowse and dragTo all use that
     * division, so the row drawing and the hit testing stay aligned only while they share this
     * value.
     */
    private static final int ROW_H = 18;

    /** Maximum height of a recipe part row; partHeight() fits them into the available space. */
    private static final int PART_H = 28;

    /** Ticks to wait for a server reply before warning. */
    private static final int PENDING_TICKS = 60;

    /** Offscreen coordinate for hidden slots. */
    private static final int OFF = -5000;

    /**
     * Position of the workbench block, or null when the screen was opened without one. tableMode
     * can only be true when this is non-null, and the same value is passed on to the forge request
     * and to the armor screens.
     */
    @Nullable
    private final BlockPos table;
    /** The slots as CraftingMenu left them; restored on close. */
    private final Slot[] originals;

    /**
     * Tabs from WorkbenchRecipes.tabs(); tab indexes into it and is always read through current(),
     * which clamps it.
     */
    private List<WorkbenchRecipes.Tab> tabs;
    private int tab;
    /**
     * Index into the current tab's sections; refilter clamps it and setTab resets it to 0, because
     * a new tab may have fewer sections.
     */
    private int section;
    /**
     * Lowercased, trimmed search text, matched as a substring of each entry's search() string;
     * empty means no text filter.
     */
    private String query = "";
    private final List<WorkbenchRecipes.Entry> shown = new ArrayList<>();
    /** Craftability per row (0 no, 1 yes); recomputed on inventory changes. */
    private int[] craftable = new int[0];
    /**
     * Index of the first visible row in shown; every change clamps it to 0..maxScroll().
     */
    private int scroll;
    @Nullable
    private WorkbenchRecipes.Entry selected;
    /** 3x3 layout of the selected recipe, or null if none is selected. */
    @Nullable
    private Ingredient[] selectedLayout;
    /** Full browsing view vs single-recipe construction view. */
    private boolean browsing = true;
    /**
     * With lastClicked, detects a double click: a second click on the same entry within 300 ms
     * fills the table from the inventory.
     */
    private long lastClickMs;
    @Nullable
    private WorkbenchRecipes.Entry lastClicked;
    /**
     * Signature of the Pool used by the last resort; the tick method rebuilds a Pool every 5 ticks
     * and only resorts when its signature differs from this.
     */
    private int poolSignature;
    @Nullable
    private WorkbenchRecipes.Pool pool;
    /**
     * Set when the scrollbar is pressed; drags then move the list through dragTo, and any mouse
     * release clears it.
     */
    private boolean draggingBar;
    @Nullable
    private Component notice;
    /**
     * Chooses the notice color; noticeTicks counts down from 100, and the last 20 ticks fade the
     * text (alpha = noticeTicks / 20, so 10 ticks left gives 0.5).
     */
    private boolean noticeOk;
    private int noticeTicks;
    /**
     * Countdown started by forge(); while above zero the forge buttons stay inactive and
     * forge/fill calls are ignored. Reaching zero by countdown alone shows the no-reply notice;
     * forgeStarted and forgeEnded zero it without a notice.
     */
    private int pendingTicks;
    /**
     * Tick counter used only to run the pool check every fifth tick.
     */
    private int ticks;
    /**
     * True only with a table position and the tableCamera setting; decides whether the grid and
     * result slots are parked offscreen and whether clicks and overlays go through the projected
     * TableView.
     */
    private boolean tableMode;
    /** Collapsible inventory panel; saved as a player preference. */
    private boolean invOpen;

    // --- dynamic layout (rebuilt by layoutPanels() from the real window size)

    private int lx;
    private int ly;
    private int lw;
    private int lh;
    private int rx;
    private int ry;
    private int rw;
    private int rh;
    /**
     * Inventory panel rectangle; invH switches between 98 (open) and 44 (collapsed), and slotPos
     * places the inventory rows and hotbar relative to it.
     */
    private int invX;
    private int invY;
    private int invW;
    private int invH;
    /**
     * Forge bar rectangle, horizontally centered at the bottom; forgeOne and forgeAll are
     * positioned from it when the widgets are created.
     */
    private int barX;
    private int barY;
    private int barW;
    private int barH;
    /**
     * Top-left of the 2D fallback grid; slotPos places grid slots 1 to 9 and the result slot
     * relative to it when tableMode is off.
     */
    private int gridX;
    private int gridY;
    /**
     * Vertical extent of the recipe list inside the left panel; row hit testing, scrolling and the
     * scrollbar all use these two values.
     */
    private int listY;
    private int listH;

    /**
     * Tab chips in GUI px, [x, y, w, h] each.
     */
    private final int[][] tabRects = new int[16][4];

    /** F1 hides the UI; F1 or a click brings it back. */
    private boolean menuHidden;
    /** The inventory key is held: ignore it until it is released. */
    private boolean invKeyDown;
    /** Swallow the next mouse release. */
    private boolean swallowRelease;
    /**
     * Search box; shown only while browsing a non-armor tab, its responder refilters the list on
     * every edit.
     */
    private EditBox search;
    private GalaxyButton forgeOne;
    private GalaxyButton forgeAll;
    private GalaxyButton upgrade;
    private GalaxyButton catalog;
    private GalaxyButton classic;

    /**
     * startTab, when given, wins over the saved tab; the tab key is resolved to an index here and
     * the list itself is built later in m_7856_.
     */
    public WorkbenchScreen(CraftingMenu menu, Inventory inventory, Component title,
                           @Nullable BlockPos table, @Nullable String startTab) {
        super(menu, inventory, title);
        this.table = table;

        // Copied before relocate replaces entries of the live list, so restore can put back the
        // menu's own Slot objects and each relocate can build fresh copies from them rather than
        // from earlier copies.
        this.originals = menu.f_38839_.toArray(new Slot[0]);
        this.tabs = WorkbenchRecipes.tabs();

        // A saved lastTab is used only when no start tab is requested.
        String want = startTab != null ? startTab : WorkbenchClient.cfg().lastTab;

        // First time ever: open on the recommended tab.
        if (startTab == null && !WorkbenchClient.cfg().recommendedSeen) {
            // The first-ever open overrides the saved tab too; the flag is set and saved at once
            // so this happens a single time.
            want = "recommended";
            WorkbenchClient.cfg().recommendedSeen = true;
            WorkbenchClient.saveCfg();
        }

        // Falls back to the first tab when no key matches; if two tabs shared a key, the loop
        // would keep the later one.
        this.tab = 0;

        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).key.equals(want))
                tab = i;
        }
    }

    /**
     * Whether the menu carries the exact vanilla slot layout (the table's data depends on it).
     * Another mod could substitute the crafting menu; with another layout it is left untouched.
     */
    static boolean compatible(CraftingMenu menu) {
        // Fewer than 46 slots cannot hold the result, the 3x3 grid, 27 inventory slots and 9
        // hotbar slots that slotPos assumes.
        if (menu.f_38839_.size() < 46)
            return false;

        // getClass() compares exact classes, so a subclass of ResultSlot or Slot makes the menu
        // incompatible as well.
        if (menu.f_38839_.get(0).getClass() != ResultSlot.class)
            return false;

        for (int i = 1; i < 46; i++) {
            if (menu.f_38839_.get(i).getClass() != Slot.class)
                return false;
        }

        return true;
    }

    @Nullable
    public BlockPos tablePos() {
        return table;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private WorkbenchRecipes.Tab current() {
        // Clamping keeps a stale or wrapped tab index inside the list, for example after the tabs
        // list changes size.
        return tabs.get(Mth.m_14045_(tab, 0, tabs.size() - 1));
    }

    /**
     * Whether the left panel shows the construction view.
     */
    private boolean building() {
        // The construction view needs a non-armor tab, a selected recipe, and browsing switched
        // off; clicking the header sets browsing again without dropping the selection.
        return !current().isArmor() && selected != null && !browsing;
    }

    @Override
    protected void m_7856_() {
        // Called again on each resize, so everything below is recomputed from the current window
        // size.
        super.m_7856_();

        // Full window: the panels are the UI (no big parchment).

        this.f_97726_ = f_96543_;
        this.f_97727_ = f_96544_;
        this.f_97735_ = 0;
        this.f_97736_ = 0;

        // Re-read on each rebuild, so a changed tableCamera setting applies the next time m_7856_
        // runs.
        this.tableMode = table != null && WorkbenchClient.cfg().tableCamera;
        this.invOpen = WorkbenchClient.cfg().inventoryOpen;

        // Must run before the widgets are created, because they are positioned from lx, ly, barX,
        // barY, barW and rx.
        layoutPanels();

        this.search = new EditBox(f_96547_, lx + 8, ly + 41, lw - 16, 12, WorkbenchClient.tr("search", "Buscar"));
        this.search.m_94199_(48);
        this.search.m_94182_(false);
        this.search.m_94202_(0xFFF2F2F7);
        this.search.m_257771_(WorkbenchClient.tr("search.hint", "Buscar...").m_130940_(ChatFormatting.DARK_GRAY));
        this.search.m_94144_(query);
        // Lowercasing and trimming match the form the query takes in refilter; scroll resets so a
        // shorter result list is not viewed past its end.
        this.search.m_94151_(text -> {
            query = text.toLowerCase(Locale.ROOT).trim();
            scroll = 0;
            refilter();
        });
        m_142416_(search);

        this.forgeOne = m_142416_(GalaxyButton.primary(barX + 30, barY + 5, 88, 18,
                WorkbenchClient.tr("forge", "Forjar"), b -> forge(false)));

        // Width barW - 126 ends the button 4 px short of the bar's right edge: 122 + (224 - 126) =
        // 220.
        this.forgeAll = m_142416_(new GalaxyButton(barX + 122, barY + 5, barW - 126, 18,
                WorkbenchClient.tr("forge.all", "Forjar todo"), 0xFFFF5A3D, b -> forge(true)));

        this.upgrade = m_142416_(GalaxyButton.primary(lx + 8, ly + 128, lw - 16, 18,
                WorkbenchClient.tr("armor.upgrade", "Mejorar armadura"), b -> WorkbenchClient.openArmor(table, true)));

        this.catalog = m_142416_(new GalaxyButton(lx + 8, ly + 150, lw - 16, 18,
                WorkbenchClient.tr("armor.catalog", "Catálogo de sets"), 0xFF7FE0FF,
                b -> WorkbenchClient.openArmor(table, false)));

        // Anchored to the right panel's left edge, 17 px above the window bottom, in the strip
        // that overUi treats as interface.
        this.classic = m_142416_(GalaxyButton.secondary(rx, f_96544_ - 17, 84, 12,
                WorkbenchClient.tr("classic", "Pantalla clásica"), b -> WorkbenchClient.openClassic(this)));

        // Runs after layoutPanels because slotPos reads the freshly computed panel and grid
        // positions.
        relocate();

        // In the 2D mode TableView is bound with a null position.
        TableView.bind(tableMode ? table : null, f_97732_);
        // Order matters: refilter builds the Pool that updateWidgets reads, and applyRecipe
        // re-sends a selection that survived the rebuild to TableView.
        refilter();
        applyRecipe();
        updateWidgets();
    }

    /**
     * Layout from the real window size (m_7856_ runs on each resize): left and right panels are about 20% of the
     * width; the inventory panel is collapsible.
     */
    private void layoutPanels() {
        // Twenty percent of the width, clamped: a width of 854 gives 171, a width of 480 gives 96
        // and is raised to 140.
        lw = Mth.m_14045_(Math.round(f_96543_ * 0.20F), 140, 178);
        rw = Mth.m_14045_(Math.round(f_96543_ * 0.20F), 140, 182);

        invW = 172;
        // The collapsed height only fits the title and the hotbar row, which slotPos places at
        // invY + invH - 23.
        invH = invOpen ? 98 : 44;
        invX = 6;
        invY = f_96544_ - 6 - invH;

        lx = 6;
        ly = 26;
        // At least 110 tall even on short windows, where the left panel may then reach into the
        // inventory panel.
        lh = Math.max(110, invY - 6 - ly);

        rx = f_96543_ - 6 - rw;
        ry = 26;
        // Leaves 22 px at the bottom for the classic button and the key hints.
        rh = f_96544_ - 26 - 22;

        barW = 224;
        barH = 28;
        barX = (f_96543_ - barW) / 2;
        barY = f_96544_ - barH - 6;

        // The grid is 54 px wide and the result sits at gridX + 94, so centering on gridX + 56
        // roughly centers the whole group of grid and result.
        gridX = f_96543_ / 2 - 56;
        gridY = barY - 64;

        listY = ly + 58;
        // At least 18 so one row always fits, which keeps listH / ROW_H at 1 or more.
        listH = Math.max(18, ly + lh - 6 - listY);
    }

    // --- live slots

    /**
     * Replaces the 46 live slots with copies that share the originals' container and index, placed at this
     * screen's positions.
     */
    private void relocate() {
        // Works on the menu's live slot list; the copies are written into it in place, index for
        // index.
        NonNullList<Slot> slots = f_97732_.f_38839_;

        LocalPlayer player = Minecraft.m_91087_().f_91074_;

        // Without a full slot list or a player nothing is replaced and the current slots stay
        // where they are.
        if (slots.size() < 46 || originals.length < 46 || player == null)
            return;

        // The grid container is taken from slot 1, because the new ResultSlot needs the grid it
        // reads from.
        CraftingContainer craft = originals[1].f_40218_ instanceof CraftingContainer cc ? cc : null;

        // Every copy keeps the original's container and container index, so only the screen
        // position changes and item handling stays with the same containers.
        for (int i = 0; i < 46; i++) {
            Slot o = originals[i];
            int[] xy = slotPos(i);

            Slot s;

            if (i == 0) {
                // The result slot needs the crafting grid; without it the original stays.
                if (craft == null)
                    continue;
                s = new ResultSlot(player, craft, o.f_40218_, o.m_150661_(), xy[0], xy[1]);
            } else {
                // Plain Slot copies are made for indices 1 to 45; compatible() has checked that
                // the originals are plain Slot objects.
                s = new Slot(o.f_40218_, o.m_150661_(), xy[0], xy[1]);
            }

            // Sets f_40219_ to the list position i; the m_6597_ override checks this field for 0
            // to recognize the result slot.
            s.f_40219_ = i;
            slots.set(i, s);
        }

        f_97734_ = null;
    }

    /**
     * Puts the menu's original slots back.
     */
    private void restore() {
        // Bounded by both lengths so a list that changed size cannot cause an index error.
        NonNullList<Slot> slots = f_97732_.f_38839_;

        for (int i = 0; i < originals.length && i < slots.size(); i++)
            slots.set(i, originals[i]);
    }

    /**
     * x,y of a live slot in the current view. Hidden slots go offscreen, each at a distinct position.
     */
    private int[] slotPos(int i) {
        // The result slot sits 94 px right of the grid and 18 px down, centered on the grid's
        // middle row; in tableMode it is parked offscreen.
        if (i == 0) {
            return tableMode ? new int[]{OFF, OFF} : new int[]{gridX + 94, gridY + 18};
        }

        // Grid slot i maps to cell g = i - 1: i = 5 gives g = 4, row 1, column 1, at (gridX + 18,
        // gridY + 18). Hidden slots get x = OFF - i * 20 (i = 3 gives -5060), so no two of them
        // overlap.
        if (i <= 9) {
            int g = i - 1;

            return tableMode ? new int[]{OFF - i * 20, OFF}
                    : new int[]{gridX + g % 3 * 18, gridY + g / 3 * 18};
        }

        // Main inventory, 3 rows of 9: i = 20 gives k = 10, column 1, row 1, at (invX + 23, invY +
        // 32). Collapsing the panel parks all 27 offscreen.
        if (i <= 36) {
            int k = i - 10;

            return invOpen ? new int[]{invX + 5 + k % 9 * 18, invY + 14 + k / 9 * 18} : new int[]{OFF - i * 20, OFF};
        }

        // Hotbar slots 37 to 45 stay visible in both panel states, on the panel's bottom row: with
        // the panel collapsed (invH 44) that is invY + 21.
        int k = i - 37;

        return new int[]{invX + 5 + k * 18, invY + invH - 23};
    }

    /**
     * The preference is stored in the config in memory and written to disk when the screen closes.
     */
    private void toggleInventory() {
        invOpen = !invOpen;
        WorkbenchClient.cfg().inventoryOpen = invOpen;
        // Layout first, then relocate, because the new slot positions depend on invY and invH.
        layoutPanels();
        relocate();

        // The search box follows the left panel.
        search.m_252865_(lx + 8);
        search.m_253211_(ly + 41);
        click(1.3F);
    }

    /**
     * Runs every tick and after each state change, so visibility and f_93623_ flags follow
     * pendingTicks, the walking state and the pool without extra bookkeeping.
     */
    private void updateWidgets() {
        boolean armor = current().isArmor();
        boolean hidden = ForgeFx.hidesWorkbench();

        // While the forge effect hides the workbench, every widget is hidden.
        search.f_93624_ = !armor && !building() && !hidden;
        upgrade.f_93624_ = armor && !hidden;
        catalog.f_93624_ = armor && !hidden;
        classic.f_93624_ = !hidden;

        // The forge buttons belong only to the recipe tabs; forgeAll also needs at least two
        // possible crafts.
        boolean recipeUi = !armor && !hidden;
        forgeOne.f_93624_ = recipeUi;

        boolean waiting = pendingTicks > 0;
        int n = multiCount();
        boolean walking = approaching();

        // forgeOne's f_93623_ flag needs something forgeable and no pending reply or walk; the
        // Enter key reads this same flag before forging.
        forgeOne.f_93623_ = canForge() && !waiting && !walking;
        forgeAll.f_93624_ = recipeUi && n >= 2;
        forgeAll.f_93623_ = n >= 2 && !waiting && !walking;

        // The label shows the count and the name of the key bound to the inventory action, for
        // example a count of 3 gives "×3" with that key name.
        if (n >= 2)
            forgeAll.m_93666_(WorkbenchClient.tr("forge.n", "Forjar ×%s  [%s]", n,
                    Minecraft.m_91087_().f_91066_.f_92092_.m_90863_()));
    }

    // --- filtering

    private void refilter() {
        // Rebuilds shown from scratch; any change of tab, section or query comes through here and
        // ends in resort.
        shown.clear();

        WorkbenchRecipes.Tab t = current();
        // Clamped because the tab may have changed to one with fewer sections; with no sections
        // this yields 0.
        section = Mth.m_14045_(section, 0, Math.max(0, t.sections.size() - 1));

        // The section key "all" and a tab without sections both mean no section filtering.
        String sec = t.sections.isEmpty() ? "all" : t.sections.get(section).key();

        for (WorkbenchRecipes.Entry e : t.entries) {
            if (!"all".equals(sec) && !sec.equals(e.section()))
                continue;

            if (!query.isEmpty() && !e.search().contains(query))
                continue;

            shown.add(e);
        }

        resort();
    }

    /**
     * Craftable entries first.
     */
    private void resort() {
        // Without a player, shown keeps its filter order and craftable its old length;
        // renderBrowse checks the index against craftable.length before reading it.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;

        if (player == null)
            return;

        // The new Pool is created from the player and the menu; its signature is stored so the
        // tick check can tell when a rebuild is needed.
        pool = new WorkbenchRecipes.Pool(player, f_97732_);
        poolSignature = pool.signature;

        List<WorkbenchRecipes.Entry> yes = new ArrayList<>();
        List<WorkbenchRecipes.Entry> no = new ArrayList<>();

        // A stable partition: each group keeps its filtered order. For [A no, B yes, C no] the
        // result is [B, A, C] with craftable [1, 0, 0].
        for (WorkbenchRecipes.Entry e : shown) {
            (pool.crafts(e, 1) > 0 ? yes : no).add(e);
        }

        shown.clear();
        shown.addAll(yes);
        shown.addAll(no);

        craftable = new int[shown.size()];

        for (int i = 0; i < craftable.length; i++)
            craftable[i] = i < yes.size() ? 1 : 0;

        // The list may have shrunk, so scroll is pulled back into range.
        scroll = Mth.m_14045_(scroll, 0, maxScroll());
    }

    // --- selection (browse <-> build)

    private void select(@Nullable WorkbenchRecipes.Entry e) {
        // Passing null returns to browsing; a non-null entry opens the construction view.
        selected = e;
        browsing = e == null;
        applyRecipe();
        updateWidgets();
    }

    /**
     * Sends the selected recipe's layout and result to the table view, or clears it.
     */
    private void applyRecipe() {
        // Armor tabs never send a layout, so TableView shows no recipe there.
        if (selected == null || current().isArmor()) {
            selectedLayout = null;
            TableView.setRecipe(null, ItemStack.f_41583_);
        } else {
            // The 3x3 layout is cached in selectedLayout for partState, fits and renderBuild
            // instead of being recomputed each frame.
            selectedLayout = WorkbenchRecipes.layout(selected.recipe());
            TableView.setRecipe(selectedLayout, selected.result());
        }
    }

    private int maxScroll() {
        // Number of rows that cannot be shown at once: 30 entries with 11 visible rows gives 19; a
        // list that fits gives 0.
        return Math.max(0, shown.size() - Math.max(1, listH / ROW_H));
    }

    // --- tabs

    private void setTab(int index) {
        if (tabs.isEmpty())
            return;

        int n = tabs.size();
        // Wraps both ways, so Tab and the wheel cycle: index -1 with 5 tabs gives ((-1 % 5) + 5) %
        // 5 = 4.
        tab = ((index % n) + n) % n;
        section = 0;
        scroll = 0;
        // Clearing the selection before refilter also clears the recipe on TableView.
        select(null);
        refilter();

        // Stored in the config in memory; the disk save happens on close.
        WorkbenchClient.cfg().lastTab = current().key;
        click(1.0F);
    }

    private static void click(float pitch) {
        // Plays sound event f_12490_ at the given pitch; the callers use different pitches to tell
        // actions apart.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, pitch));
    }

    private boolean tableReady() {
        // Slot 0 is the result slot, so this reads what the grid currently produces.
        ItemStack r = f_97732_.m_38853_(0).m_7993_();

        if (r.m_41619_())
            return false;

        // Without a selection any result counts; with one, the result must match the selected
        // recipe's result under ItemStack.m_41656_.
        return selected == null || ItemStack.m_41656_(r, selected.result());
    }

    private boolean canForge() {
        if (current().isArmor())
            return false;

        if (tableReady())
            return true;

        // Otherwise the selected recipe counts as forgeable when the pool reports at least one
        // craft, so the server can assemble it from the inventory.
        return selected != null && pool != null && pool.crafts(selected, 1) > 0;
    }

    /**
     * How many can be forged at once: the min of the table grid, or by recipe, how many times the pool goes.
     */
    private int multiCount() {
        if (current().isArmor())
            return 0;

        // With a ready table, the smallest non-empty grid stack bounds the repeats: stacks of 5, 3
        // and 8 give 3.
        if (tableReady()) {
            int min = Integer.MAX_VALUE;

            for (int g = 1; g <= 9; g++) {
                ItemStack s = f_97732_.m_38853_(g).m_7993_();

                if (!s.m_41619_())
                    min = Math.min(min, s.m_41613_());
            }

            int freeCraft = min == Integer.MAX_VALUE ? 0 : min;

            // A single repeat from the grid does not count; it falls through to the pool count,
            // which can still be 2 or more.
            if (freeCraft >= 2)
                return freeCraft;
        }

        // Otherwise the pool's answer for the selected recipe, asked with 64; with no selection or
        // pool it is 0.
        return selected != null && pool != null ? pool.crafts(selected, 64) : 0;
    }

    /**
     * The hero is still walking to the workbench: no forge action is sent until he arrives.
     */
    private static boolean approaching() {
        // True only while the workbench cinematic is active and still walking.
        return StationCinematic.active(StationCinematic.Kind.WORKBENCH) && StationCinematic.walking();
    }

    private void forge(boolean all) {
        // Ignored while a reply is pending, on armor tabs or during the walk, so repeated presses
        // send one request.
        if (pendingTicks > 0 || current().isArmor() || approaching())
            return;

        // The cursor must be empty before forging; otherwise a notice asks the player to put down
        // or drop what they hold.
        if (!f_97732_.m_142621_().m_41619_()) {
            message(WorkbenchClient.tr("msg.carried", "Pon en la mesa (o suelta) lo que tienes en el cursor."), false);
            return;
        }

        // Without a chosen recipe only a ready table can be forged.
        if (selected == null && !tableReady())
            return;

        // The wait starts before the request is sent; a server reply resets it and a timeout shows
        // the no-reply notice.
        pendingTicks = PENDING_TICKS;
        // A null id forges whatever the table holds; with a selection the server gets the recipe
        // id, and all asks for the multi-craft.
        WorkbenchClient.forge(selected == null ? null : selected.id(), all, table);
        updateWidgets();
    }

    /**
     * Asks the server to fill the table with the selected recipe's pieces without forging yet.
     */
    private void fill(boolean all) {
        // Needs a selected recipe; unlike forge it does not start a wait, so several fill requests
        // can be sent in a row.
        if (selected == null || pendingTicks > 0)
            return;

        WorkbenchClient.fill(selected.id(), all);
        click(1.2F);
    }

    /**
     * Server confirmed the forge started: clear the waiting state.
     */
    void forgeStarted() {
        // Both server replies only end the wait; the forge effect itself is handled outside this
        // screen.
        pendingTicks = 0;
        updateWidgets();
    }

    /**
     * Server finished the forge: clear the waiting state.
     */
    void forgeEnded() {
        pendingTicks = 0;
        updateWidgets();
    }

    /**
     * Shows a temporary notice in the right panel.
     */
    void message(Component text, boolean ok) {
        notice = text;
        noticeOk = ok;
        // 100 ticks on screen, of which the last 20 fade out in renderRight.
        noticeTicks = 100;
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        ticks++;

        if (noticeTicks > 0)
            noticeTicks--;

        // The notice is shown only on the step from 1 to 0, so a wait cleared by a reply never
        // shows it.
        if (pendingTicks > 0 && --pendingTicks == 0)
            message(WorkbenchClient.tr("msg.noreply", "El servidor no respondió: ¿tiene la forja de DB Galaxy?"), false);

        LocalPlayer player = Minecraft.m_91087_().f_91074_;

        // Every 5 ticks a fresh Pool is built; resort runs only when its signature differs, so the
        // list reorders after inventory changes without rebuilding every frame.
        if (player != null && ticks % 5 == 0) {
            WorkbenchRecipes.Pool now = new WorkbenchRecipes.Pool(player, f_97732_);

            if (now.signature != poolSignature)
                resort();
        }

        search.m_94120_();

        // While the forge effect runs, the inventory key counts as held until it is released.
        if (ForgeFx.active())
            invKeyDown = true;

        // Cleared only after the effect is over and WorkbenchClient reports the key up.
        if (invKeyDown && !ForgeFx.active() && !WorkbenchClient.inventoryKeyDown())
            invKeyDown = false;

        updateWidgets();
    }

    @Override
    public void m_7861_() {
        // The original slots go back before TableView is unbound, and the config save writes
        // lastTab and inventoryOpen changed while the screen was open.
        super.m_7861_();
        restore();
        TableView.unbind(f_97732_);
        WorkbenchClient.saveCfg();
    }

    @Override
    public void m_7379_() {
        // Closing mid-forge cancels the forge.
        if (ForgeFx.forging()) {
            WorkbenchClient.cancel();
            ForgeFx.fail();
        }
        super.m_7379_();
    }

    // --- render

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // While the forge effect hides the workbench, nothing from this screen is drawn.
        if (ForgeFx.hidesWorkbench())
            return;

        // With the menu hidden by F1 only a centered hint near the bottom is drawn, so the 3D
        // table stays in view.
        if (menuHidden) {
            Component hint = WorkbenchClient.tr("menu.show2", "[F1] o clic: mostrar el menú");
            g.m_280614_(f_96547_, hint, (f_96543_ - f_96547_.m_92852_(hint)) / 2, f_96544_ - 16, 0xB0C8C8D8, true);
            return;
        }

        // The parent draws the background and slots first, then the table highlights, then this
        // screen's tooltips, then the parent's tooltip call.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        renderTableOverlay(g, mouseX, mouseY);
        renderOver(g, mouseX, mouseY);
        m_280072_(g, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // No vanilla title / "Inventory" labels.
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Only light gradients at the top and bottom: the camera and the 3D table stay visible.

        g.m_280024_(0, 0, f_96543_, 30, 0x80000000, 0);
        g.m_280024_(0, f_96544_ - 50, f_96543_, f_96544_, 0, 0x90000000);

        renderTabs(g, mouseX, mouseY);
        renderLeft(g, mouseX, mouseY);
        renderRight(g, mouseX, mouseY);
        renderInventory(g);
        renderCraftBar(g);

        // The 2D grid frame is drawn only when there is no projected table and the tab is not
        // armor.
        if (!tableMode && !current().isArmor())
            renderGridFallback(g);

        renderKeys(g);
    }

    // --- framed panel

    private static void slim(GuiGraphics g, int x, int y, int w, int h) {
        // Framed translucent panel with a brighter 1 px strip along the top, inset 3 px from each
        // side.
        GalaxyUi.panel(g, x, y, w, h, 0, GalaxyColors.fade(0xFFFFB84D, 0.45F), 0x26FFFFFF, 0.8F);
        g.m_280509_(x + 3, y, x + w - 3, y + 1, GalaxyColors.fade(0xFFFFB84D, 0.75F));
    }

    // --- tabs

    private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
        // Also records each chip's rectangle for tabAt, so hit testing uses the positions from the
        // last drawn frame.
        Font f = f_96547_;
        int x = lx;

        // At most 16 chips are laid out, the size of tabRects; tabs past that are neither drawn
        // nor clickable.
        for (int i = 0; i < tabs.size() && i < tabRects.length; i++) {
            WorkbenchRecipes.Tab t = tabs.get(i);
            boolean sel = i == tab;
            Component name = t.name;
            // The selected chip widens to show its name (24 + text width); others are 22 px icons.
            // Chips advance by width + 2, so after a 70 px selected chip the next starts 72 px
            // later.
            int w = sel ? 24 + f.m_92852_(name) : 22;
            int col = t.isArmor() ? 0xFF7FE0FF : 0xFFFF5A3D;
            boolean hover = inside(mouseX, mouseY, x, 6, w, 18);

            GalaxyUi.card(g, x, 6, w, 18, sel ? GalaxyColors.fade(col, 0.85F) : (hover ? 0xE0303044 : 0xD0181826),
                    sel ? 0xFFFFFFFF : (hover ? GalaxyColors.fade(col, 0.8F) : 0x40FFFFFF));
            g.m_280480_(t.icon, x + 3, 7);

            if (sel)
                g.m_280614_(f, GalaxyUi.bold(name.m_6881_()), x + 21, 11, 0xFFFFFFFF, true);

            tabRects[i][0] = x;
            tabRects[i][1] = 6;
            tabRects[i][2] = w;
            tabRects[i][3] = 18;
            x += w + 2;
        }
    }

    // --- left panel: recipe list, construction view, or worn armor

    private void renderLeft(GuiGraphics g, int mouseX, int mouseY) {
        slim(g, lx, ly, lw, lh);

        if (current().isArmor()) {
            renderArmorLeft(g);
            return;
        }

        if (building())
            renderBuild(g, mouseX, mouseY);
        else
            renderBrowse(g, mouseX, mouseY);
    }

    /**
     * Browsing: section carousel, search box and the scrollable recipe list.
     */
    private void renderBrowse(GuiGraphics g, int mouseX, int mouseY) {
        Font f = f_96547_;
        WorkbenchRecipes.Tab t = current();
        int x = lx + 7;

        // The header count shows all entries of the tab, not how many passed the filters.
        g.m_280614_(f, GalaxyUi.bold(WorkbenchClient.tr("browse.title", "Elige qué crear")), x, ly + 7, 0xFFF2F2F7,
                true);

        // Back to the construction view of the selected recipe.
        if (selected != null) {
            Component back = WorkbenchClient.tr("browse.back", "Volver ›");
            // This hit box is recomputed the same way in leftClick; both must change together.
            boolean hb = inside(mouseX, mouseY, lx + lw - 9 - f.m_92852_(back), ly + 5, f.m_92852_(back) + 4, 11);
            g.m_280614_(f, back, lx + lw - 7 - f.m_92852_(back), ly + 7, hb ? 0xFFFFFFFF : 0xFFFFB84D, true);
        } else {
            Component count = Component.m_237113_(String.valueOf(t.entries.size()));
            g.m_280614_(f, count, lx + lw - 7 - f.m_92852_(count), ly + 7, 0xFF8A8AA0, true);
        }

        // Sections as a carousel with an arrow on each side.

        int sy = ly + 22;
        GalaxyUi.card(g, lx + 5, sy, lw - 10, 13, 0x80000000, 0x30FFFFFF);

        // With one section the arrows are drawn dim and ignore hover, and leftClick ignores them.
        boolean multi = t.sections.size() > 1;
        int arrow = multi ? 0xFFFFB84D : 0xFF5A5A70;

        g.m_280056_(f, "◀", lx + 8, sy + 3, inside(mouseX, mouseY, lx + 5, sy, 14, 13) && multi ? 0xFFFFFFFF : arrow,
                false);
        g.m_280056_(f, "▶", lx + lw - 14, sy + 3, inside(mouseX, mouseY, lx + lw - 19, sy, 14, 13) && multi ? 0xFFFFFFFF : arrow, false);

        if (!t.sections.isEmpty()) {
            WorkbenchRecipes.Section sec = t.sections.get(Mth.m_14045_(section, 0, t.sections.size() - 1));
            // The label reads position/total followed by the section name, clipped to the space
            // between the arrows.
            GalaxyUi.clipped(g, Component.m_237113_((section + 1) + "/" + t.sections.size() + "  ").m_7220_(sec.name()),
                    lx + 22, sy + 3, lw - 44, 0xFFF2F2F7);
        }

        // Search.

        GalaxyUi.card(g, lx + 5, ly + 38, lw - 10, 15, 0xA0000000, search.m_93696_() ? 0xFFFFB84D : 0x30FFFFFF);

        // List with the scrollbar.

        int rows = Math.max(1, listH / ROW_H);
        g.m_280588_(lx + 5, listY, lx + lw - 5, listY + listH);

        for (int r = 0; r < rows; r++) {
            // Only rows from scroll up to the visible count are drawn; the loop stops early when
            // the list runs out.
            int i = scroll + r;

            if (i >= shown.size())
                break;

            WorkbenchRecipes.Entry e = shown.get(i);
            int ry0 = listY + r * ROW_H;
            // Craftability comes from the parallel craftable array, bounds-checked in case resort
            // could not rebuild it.
            boolean can = i < craftable.length && craftable[i] > 0;
            boolean sel = e == selected;
            boolean hover = inside(mouseX, mouseY, lx + 5, ry0, lw - 14, 17);

            GalaxyUi.card(g, lx + 5, ry0, lw - 14, 17, sel ? 0xD02A2A44 : (hover ? 0xD0242438 : 0x60101018),
                    sel ? 0xFFFFB84D : 0);
            g.m_280480_(e.result(), lx + 6, ry0);

            if (e.result().m_41613_() > 1)
                g.m_280370_(f, e.result(), lx + 6, ry0);

            WorkbenchTips.Tip tip = WorkbenchTips.tip(e.id());

            // The recommended tab shows the tip's short text under the name; elsewhere a star marks entries
            // that have a tip.

            if (tip != null && "recommended".equals(t.key)) {
                GalaxyUi.clipped(g, e.result().m_41786_(), lx + 25, ry0 + 1, lw - 46,
                        can ? nameColor(e.result()) : 0xFF5A5A70);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(lx + 25, ry0 + 10.5F, 0);
                g.m_280168_().m_85841_(0.72F, 0.72F, 1);
                GalaxyUi.clipped(g, tip.shortText(), 0, 0, (int) ((lw - 46) / 0.72F), 0xFFE8C66A);
                g.m_280168_().m_85849_();
            } else {
                // Entries with a tip reserve 9 px on the right for the star.
                GalaxyUi.clipped(g, e.result().m_41786_(), lx + 25, ry0 + 5,
                        lw - 46 - (tip != null ? 9 : 0), can ? nameColor(e.result()) : 0xFF5A5A70);

                if (tip != null)
                    g.m_280056_(f, "★", lx + lw - 28, ry0 + 5, 0xFFFFC83D, false);
            }

            g.m_280056_(f, can ? "✔" : "✖", lx + lw - 18, ry0 + 5, can ? 0xFF7CFC72 : 0x80FF5A5A, false);
        }

        if (shown.isEmpty()) {
            GalaxyUi.wrapped(g, WorkbenchClient.tr("empty", "No hay recetas aquí."), lx + 9, listY + 6, lw - 18,
                    0xFF8A8AA0);
        }

        g.m_280618_();

        // Scrollbar when the list overflows.

        int max = maxScroll();

        if (max > 0) {
            int bx = lx + lw - 8;
            g.m_280509_(bx, listY, bx + 2, listY + listH, 0x40FFFFFF);
            // The thumb is proportional to the visible share, at least 12 px: listH 198, 11 rows
            // and 44 entries give 198 * 11 / 44 = 49. Its top moves from listY to listY + listH -
            // thumb as scroll goes from 0 to max.
            int thumb = Math.max(12, listH * rows / Math.max(rows, shown.size()));
            int ty = listY + Math.round((listH - thumb) * ((float) scroll / max));
            g.m_280509_(bx, ty, bx + 2, ty + thumb, 0xFFFFB84D);
        }
    }

    /**
     * Construction view: selected recipe and the progress of each of its pieces.
     */
    private void renderBuild(GuiGraphics g, int mouseX, int mouseY) {
        // Copied into a local so a selection change during drawing cannot leave it null halfway
        // through.
        WorkbenchRecipes.Entry e = selected;
        if (e == null)
            return;

        Font f = f_96547_;
        int x = lx + 5;
        int w = lw - 10;

        // Recipe header (click to change).

        boolean hh = inside(mouseX, mouseY, x, ly + 5, w, 30);
        GalaxyUi.card(g, x, ly + 5, w, 30, hh ? 0xD0242438 : 0xC0181826, hh ? 0xFFFFB84D : 0x50FFFFFF);
        g.m_280480_(e.result(), x + 5, ly + 12);
        GalaxyUi.clipped(g, GalaxyUi.bold(e.result().m_41786_().m_6881_()), x + 26, ly + 10, w - 30,
                nameColor(e.result()));
        g.m_280614_(f, WorkbenchClient.tr("build.change", "Clic para cambiar"), x + 26, ly + 22, 0xFF8A8AA0, false);

        // TableView.placed() returns placed and needed counts as [0] and [1]; without a layout
        // both show as 0.
        int[] pl = TableView.placed();
        int ok = selectedLayout == null ? 0 : pl[0];
        int need = selectedLayout == null ? 0 : pl[1];

        int y = ly + 42;
        g.m_280614_(f, GalaxyUi.medium(WorkbenchClient.tr("build.recipe", "Receta")), x + 2, y, 0xFFF2F2F7, true);

        Component frac = Component.m_237113_(ok + " / " + need);
        g.m_280614_(f, frac, x + w - 2 - f.m_92852_(frac), y, ok >= need && need > 0 ? 0xFF7CFC72 : 0xFFFFB84D, true);

        y += 12;

        // Piece rows stop 34 px above the panel bottom, leaving room for the hint and the fill
        // link.
        int limit = ly + lh - 34;
        int ph = partHeight();
        // Rows of 26 px or more show the name with the state beneath it; shorter rows show only
        // the name, colored by state.
        boolean tall = ph >= 26;
        int shownParts = 0;

        // Rows start at ly + 54 and advance by partHeight(); leftClick and renderOver repeat this
        // geometry to find the row under the mouse.
        for (WorkbenchRecipes.Need n : e.needs()) {
            if (y + ph > limit)
                break;

            shownParts++;
            PartState st = partState(n);

            boolean hover = inside(mouseX, mouseY, x, y, w, ph - 2);

            int border = st.done ? 0x607CFC72 : (hover ? 0xFFFFB84D : 0x40FFFFFF);

            GalaxyUi.card(g, x, y, w, ph - 2, hover ? 0xD0242438 : 0xC0141420, border);

            ItemStack icon = icon(n.ingredient());
            // Centers the 16 px icon in the row's card: with ph 28 the offset is (28 - 2 - 16) / 2
            // = 5.
            int iy = y + (ph - 2 - 16) / 2;

            g.m_280480_(icon, x + 4, iy);

            if (n.count() > 1)
                g.m_280056_(f, "×" + n.count(), x + 13, iy + 10, 0xFFFFFFFF, true);

            if (tall) {
                // Name with the state beneath it.
                GalaxyUi.clipped(g, icon.m_41786_(), x + 25, y + 4, w - 42, 0xFFF2F2F7);
                GalaxyUi.clipped(g, st.text, x + 25, y + 15, w - 42, st.color);
            } else {
                GalaxyUi.clipped(g, icon.m_41786_(), x + 25, y + (ph - 2 - 8) / 2, w - 42, st.color);
            }

            if (st.done)
                g.m_280056_(f, "✔", x + w - 12, y + (ph - 2 - 8) / 2, 0xFF7CFC72, false);

            y += ph;
        }

        // Pieces that did not fit are summed in one line pointing to the full list in the right
        // panel.
        if (shownParts < e.needs().size()) {
            g.m_280614_(f, WorkbenchClient.tr("build.more", "+%s más (ver a la derecha)", e.needs().size() - shownParts),
                    x + 2, y, 0xFF8A8AA0, false);
            y += 10;
        }

        // The hint depends on progress: all pieces placed, nothing carried, or a piece on the
        // cursor waiting to be put on the table.
        Component hint = ok >= need && need > 0
                ? WorkbenchClient.tr("build.ready", "¡Todo en la mesa! Pulsa Forjar.")
                : (f_97732_.m_142621_().m_41619_()
                ? WorkbenchClient.tr("build.hint", "Toma una pieza del inventario y haz clic en la mesa.")
                : WorkbenchClient.tr("build.drop", "Haz clic en la mesa para ponerla (derecho: de a una)."));

        // Kept above the fill link even when the piece list reaches the bottom.
        int hy = Math.min(y + 2, ly + lh - 32);
        GalaxyUi.wrapped(g, hint, x + 2, hy, w - 4, ok >= need && need > 0 ? 0xFF7CFC72 : 0xFF8A8AA0);

        // "Fill from inventory" link at the bottom.

        Component fillText = WorkbenchClient.tr("build.fill", "Llenar desde el inventario  [G]");
        // Same hit box as the fill check in leftClick.
        boolean hf = inside(mouseX, mouseY, x, ly + lh - 14, w, 11);
        g.m_280614_(f, fillText, x + 2, ly + lh - 12, hf ? 0xFFFFFFFF : 0xFFFFD54A, true);
    }

    /**
     * Display state of one recipe piece: whether it is complete on the table, its status text and
     * its ARGB color.
     */
    private record PartState(boolean done, Component text, int color) {
    }

    /**
     * Row height adjusted to fill the left panel without overflow (between 20 and 28).
     */
    private int partHeight() {
        // With nothing selected the full height is returned, since no rows are laid out.
        if (selected == null)
            return PART_H;

        // Space between the first piece row (ly + 54) and the limit (ly + lh - 34), which is lh -
        // 88.
        int avail = ly + lh - 34 - (ly + 54);
        int n = Math.max(1, selected.needs().size());
        // For lh 300 the space is 212: 5 pieces give 42, cut to 28; 12 pieces give 17, raised to
        // 20, and the rows that do not fit are reported as more.
        return Mth.m_14045_(avail / n, 20, PART_H);
    }

    /**
     * State of a piece: already on the table, carried, in the inventory, or missing.
     */
    private PartState partState(WorkbenchRecipes.Need n) {
        // Counts grid cells whose layout ingredient is the same as this piece
        // (WorkbenchRecipes.same) and hold a stack that passes it; each cell counts once whatever
        // its stack size.
        int onTable = 0;

        if (selectedLayout != null) {
            for (int g = 0; g < 9; g++) {
                Ingredient ing = selectedLayout[g];

                if (ing.m_43947_() || !WorkbenchRecipes.same(ing, n.ingredient()))
                    continue;

                ItemStack s = f_97732_.m_38853_(1 + g).m_7993_();

                if (!s.m_41619_() && ing.test(s))
                    onTable++;
            }
        }

        // The checks run in priority order: enough on the table, then the same piece on the
        // cursor, then enough in the inventory for the rest, else missing.
        if (onTable >= n.count())
            return new PartState(true, WorkbenchClient.tr("part.on", "En la mesa"), 0xFF7CFC72);

        int have = inventoryCount(n.ingredient());
        ItemStack carried = f_97732_.m_142621_();

        if (!carried.m_41619_() && n.ingredient().test(carried))
            return new PartState(false, WorkbenchClient.tr("part.carried", "En la mano: clic en la mesa"), 0xFF7FE0FF);

        // Only the part not yet placed has to come from the inventory: count 3 with 1 placed needs
        // 2 more.
        if (have >= n.count() - onTable)
            return new PartState(false, WorkbenchClient.tr("part.take", "Arrástrala a la mesa →"), 0xFFFFB84D);

        // The missing text shows placed plus owned against the count, for example 1 placed and 1
        // owned of 3 gives 2/3.
        return new PartState(false, WorkbenchClient.tr("part.missing", "Te falta (%s/%s)", onTable + have, n.count()), 0xFFFF5A5A);
    }

    private int inventoryCount(Ingredient ing) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;

        if (player == null)
            return 0;

        int c = 0;

        // Sums matching stacks of the inventory list f_35974_, skipping stacks for which m_41768_,
        // m_41793_ or m_41788_ is true; pickFromInventory skips the same stacks, so what is
        // counted is also what can be picked.
        for (ItemStack s : player.m_150109_().f_35974_) {
            if (!s.m_41619_() && !s.m_41768_() && !s.m_41793_() && !s.m_41788_() && ing.test(s))
                c += s.m_41613_();
        }

        return c;
    }

    /**
     * Picks one of the ingredient's item options, changing once per second so a choice of several
     * items cycles through them; with no options the empty stack is returned.
     */
    private static ItemStack icon(Ingredient ing) {
        ItemStack[] options = ing.m_43908_();

        if (options.length == 0)
            return ItemStack.f_41583_;

        // The current second modulo the option count: with 3 options the index runs 0, 1, 2, 0 in
        // successive seconds.
        return options[(int) ((System.currentTimeMillis() / 1000L) % options.length)];
    }

    private void renderArmorLeft(GuiGraphics g) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;

        if (player == null)
            return;

        Font f = f_96547_;
        g.m_280614_(f, GalaxyUi.bold(WorkbenchClient.tr("tab.armor", "Armaduras")), lx + 7, ly + 7, 0xFF7FE0FF, true);

        // The three arrays are parallel: slot, fallback name and translation key share an index.
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        String[] names = {"Casco", "Peto", "Pantalón", "Botas"};
        String[] keys = {"head", "chest", "legs", "feet"};

        int y = ly + 22;
        g.m_280614_(f, WorkbenchClient.tr("armor.worn", "Lo que llevas puesto"), lx + 7, y, 0xFF8A8AA0, true);
        y += 12;

        for (int i = 0; i < slots.length; i++) {
            ItemStack s = player.m_6844_(slots[i]);
            // Rows are 22 px apart from ly + 34; renderOver tests the same rectangles for armor
            // tooltips.
            int ry0 = y + i * 22;

            GalaxyUi.card(g, lx + 5, ry0, lw - 10, 20, 0xC0141420, 0x30FFFFFF);
            g.m_280480_(s, lx + 8, ry0 + 2);

            // An empty slot shows the slot's translated name followed by the empty text, drawn
            // dim.
            Component name = s.m_41619_()
                    ? WorkbenchClient.tr("armor.slot." + keys[i], names[i]).m_130946_(" — ").m_7220_(WorkbenchClient.tr("armor.none", "vacío"))
                    : s.m_41786_();

            GalaxyUi.clipped(g, name, lx + 28, ry0 + 6, lw - 36, s.m_41619_() ? 0xFF5A5A70 : nameColor(s));
        }
    }

    // --- right panel: recipe overview

    private void renderRight(GuiGraphics g, int mouseX, int mouseY) {
        slim(g, rx, ry, rw, rh);
        Font f = f_96547_;
        int x = rx + 8;
        int w = rw - 16;

        // Armor tabs show fixed help text in this panel instead of the recipe details.
        if (current().isArmor()) {
            int y = ry + 8;
            g.m_280614_(f, GalaxyUi.bold(WorkbenchClient.tr("armor.title", "Taller de armaduras")), x, y, 0xFF7FE0FF,
                    true);
            y += 16;
            y += GalaxyUi.wrapped(g, WorkbenchClient.tr("armor.help1",
                    "Mejorar armadura: sube el nivel con Orbes de nivel, asciende la fase con materiales y Zeni, el prestigio con Orbes de prestigio y cambia la variante con Kits de afinación."), x, y, w, 0xFFF2F2F7) + 6;
            y += GalaxyUi.wrapped(g, WorkbenchClient.tr("armor.help2",
                    "Catálogo: todos los sets, sus bonus y lo que da el set completo."), x, y, w, 0xFFF2F2F7) + 6;
            GalaxyUi.wrapped(g, WorkbenchClient.tr("armor.help3",
                    "Al cerrar esos menús vuelves a esta mesa. También: /armor y /armors."), x, y, w, 0xFF8A8AA0);
            return;
        }

        // With a selection the recipe's result is shown; otherwise whatever the grid currently
        // produces.
        ItemStack out = selected != null ? selected.result() : f_97732_.m_38853_(0).m_7993_();

        // With neither a selection nor a grid result the panel shows only the how-to text.
        if (out.m_41619_()) {
            g.m_280614_(f, GalaxyUi.bold(WorkbenchClient.tr("pick", "Elige qué crear")), x, ry + 8, 0xFFFFB84D,
                    true);
            GalaxyUi.wrapped(g, WorkbenchClient.tr("pick.help",
                    "Elige una receta a la izquierda: su silueta aparece sobre la mesa. Toma cada pieza del inventario y haz clic en la mesa; la silueta se llena de color. Luego, Forjar. También puedes poner cosas en la mesa sin elegir receta, como siempre."), x, ry + 24, w, 0xFF8A8AA0);
            return;
        }

        int[] pl = TableView.placed();
        boolean ready = tableReady();

        // Large sprite + name + state.

        GalaxyUi.card(g, x, ry + 8, 36, 36, 0xA0000000, GalaxyColors.fade(nameColor(out), ready ? 1F : 0.5F));
        // The item is drawn at twice its size, 32 px, inside the 36 px card.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 2, ry + 10, 0);
        g.m_280168_().m_85841_(2F, 2F, 1F);
        g.m_280480_(out, 0, 0);
        g.m_280168_().m_85849_();

        int tx = x + 42;
        GalaxyUi.clipped(g, GalaxyUi.bold(out.m_41786_().m_6881_()), tx, ry + 10, w - 42, nameColor(out));

        // Ready wins; otherwise a selection with a layout shows placed/needed counts, and anything
        // else is free crafting from the grid.
        Component state = ready ? WorkbenchClient.tr("state.ready", "Listo para forjar")
                : (selected != null && selectedLayout != null
                ? WorkbenchClient.tr("state.parts", "Pon las piezas  %s/%s", pl[0], pl[1])
                : WorkbenchClient.tr("state.free", "Crafteo libre"));
        g.m_280614_(f, state, tx, ry + 22, ready ? 0xFF7CFC72 : 0xFFFFB84D, true);

        // The line showing the mod name and output count appears only when modName gives a
        // non-empty name.
        String mod = selected != null ? WorkbenchRecipes.modName(selected.mod()) : "";

        if (!mod.isEmpty())
            g.m_280056_(f, mod + (out.m_41613_() > 1 ? "  ·  ×" + out.m_41613_() : ""), tx, ry + 33, 0xFF8A8AA0,
                    false);

        int y = ry + 50;

        // Highlighted box with the DB Galaxy mechanic tip (multiline).

        WorkbenchTips.Tip tip = selected != null ? WorkbenchTips.tip(selected.id()) : null;

        if (tip != null) {
            Component head = WorkbenchClient.tr("rec.title", "★ Mecánica de DB Galaxy");
            // The tip card is sized from the wrapped text height plus 18 for the title, and the
            // section below starts th + 22 further down.
            int th = GalaxyUi.wrappedHeight(tip.longText(), w - 8);
            GalaxyUi.card(g, x, y - 2, w, th + 18, 0xB0241C08, 0xA0FFC83D);
            g.m_280614_(f, GalaxyUi.medium(head), x + 4, y + 2, 0xFFFFC83D, true);
            GalaxyUi.wrapped(g, tip.longText(), x + 4, y + 13, w - 8, 0xFFF2E6C8);
            y += th + 22;
        }

        g.m_280614_(f, GalaxyUi.medium(WorkbenchClient.tr("state.title", "Estado")), x, y, 0xFFFFB84D, true);
        y += 11;
        GalaxyUi.separator(g, x, x + w, y, GalaxyColors.fade(0xFFFFB84D, 0.4F));
        y += 4;

        // The piece list goes at the bottom; the item details are cut to the space left above it.

        int partsH = selected == null ? 0 : 14 + selected.needs().size() * 11;
        int limitY = ry + rh - 26 - partsH;

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Tooltip lines of the output; the loop starts at 1 because the first line repeats the
        // name shown beside the sprite.
        List<Component> lines = (player == null) ? List.of() : out.m_41651_(player, TooltipFlag.Default.f_256752_);

        boolean any = false;

        for (int i = 1; i < lines.size(); i++) {
            Component line = lines.get(i);

            if (line.getString().isBlank())
                continue;

            int hgt = GalaxyUi.wrappedHeight(line, w);

            // Stops at the first line that does not fit, so no later, shorter line is drawn out of
            // order.
            if (y + hgt > limitY)
                break;

            GalaxyUi.wrapped(g, line, x, y, w, 0xFFF2F2F7);
            y += hgt;
            any = true;
        }

        if (!any) {
            g.m_280614_(f, WorkbenchClient.tr("state.none", "Sin datos extra."), x, y, 0xFF5A5A70, false);
            y += 10;
        }

        if (selected != null) {
            // The pieces start at the bottom anchor, or lower if the details ran past it.
            y = Math.max(y + 4, limitY);
            g.m_280614_(f, GalaxyUi.medium(WorkbenchClient.tr("state.pieces", "Piezas")), x, y, 0xFFFFB84D, true);
            y += 12;

            for (WorkbenchRecipes.Need n : selected.needs()) {
                PartState st = partState(n);
                ItemStack ic = icon(n.ingredient());

                Component line = Component.m_237113_(n.count() > 1 ? (n.count() + "× ") : "").m_7220_(ic.m_41786_());

                GalaxyUi.clipped(g, line, x + 2, y, w - 12, st.done ? 0xFF7CFC72 : 0xFF8A8AA0);

                if (st.done)
                    g.m_280056_(f, "✔", x + w - 8, y, 0xFF7CFC72, false);

                y += 11;
            }
        }

        // Temporary notice at the bottom of the panel, fading out.

        if (noticeTicks > 0 && notice != null) {
            // A notice has priority; the waiting text appears only while a reply is pending and no
            // notice is showing.
            float a = Math.min(1F, noticeTicks / 20F);
            GalaxyUi.clipped(g, notice, x, ry + rh - 14, w, GalaxyColors.fade(noticeOk ? 0xFF7CFC72 : 0xFFFF5A5A, a));
        } else if (pendingTicks > 0) {
            GalaxyUi.clipped(g, WorkbenchClient.tr("waiting", "Preparando la forja..."), x, ry + rh - 14, w,
                    0xFFFFD54A);
        }
    }

    // --- inventory (collapsible) and forge bar

    private void renderInventory(GuiGraphics g) {
        slim(g, invX, invY, invW, invH);
        Font f = f_96547_;

        // The title includes the name of the key bound to the inventory action, which toggles this
        // panel.
        Component title = WorkbenchClient.tr("inventory.title", "Inventario  [%s]",
                Minecraft.m_91087_().f_91066_.f_92092_.m_90863_());
        g.m_280614_(f, title, invX + 6, invY + 4, 0xFF8A8AA0, false);

        // Frames for the live inventory and hotbar slots (10 to 45) that are on screen; hidden ones sit at negative x.
        for (int i = 10; i < f_97732_.f_38839_.size() && i <= 45; i++) {
            Slot s = f_97732_.f_38839_.get(i);
            if (s.f_40220_ >= 0)
                GalaxyUi.card(g, s.f_40220_ - 1, s.f_40221_ - 1, 18, 18, 0xA0000000, 0x30FFFFFF);
        }
    }

    private void renderCraftBar(GuiGraphics g) {
        if (current().isArmor())
            return;

        slim(g, barX, barY, barW, barH);

        // Shows the selected recipe's result, or else the grid's result, in the bar's preview box.
        ItemStack out = selected != null ? selected.result() : f_97732_.m_38853_(0).m_7993_();
        boolean ready = tableReady();

        // When ready, pulse swings between 0 and 1 with a period of about 1.4 s (2π × 220 ms); the
        // border is mixed toward white by up to 0.6.
        float pulse = ready ? 0.5F + 0.5F * (float) Math.sin(System.currentTimeMillis() / 220.0) : 0F;

        GalaxyUi.card(g, barX + 5, barY + 4, 20, 20, 0xC0000000, ready ? GalaxyColors.lerpArgb(0xFFFFB84D, 0xFFFFFFFF, pulse * 0.6F) : 0x50FFFFFF);

        if (!out.m_41619_())
            g.m_280480_(out, barX + 7, barY + 6);
    }

    // --- 2D fallback grid (when there is no 3D table)

    private void renderGridFallback(GuiGraphics g) {
        // Drawn only in the 2D mode, around the slots that slotPos placed at gridX and gridY.
        GalaxyUi.panel(g, gridX - 8, gridY - 8, 136, 70, 0);

        for (int i = 0; i <= 9; i++) {
            Slot s = f_97732_.f_38839_.get(i);

            if (i == 0) {
                // The result slot's frame is 26 px, larger than the 18 px grid frames, and its
                // border is stronger when m_6657_() is true for the slot.
                GalaxyUi.card(g, s.f_40220_ - 5, s.f_40221_ - 5, 26, 26, 0xC0000000, s.m_6657_() ? 0xFFFFB84D : 0x60FFB84D);
            } else {
                GalaxyUi.card(g, s.f_40220_ - 1, s.f_40221_ - 1, 18, 18, 0xA0000000, 0x30FFFFFF);
            }
        }

        // Arrow towards the result.

        int ax = gridX + 60;
        int ay = gridY + 26;
        g.m_280509_(ax, ay - 1, ax + 22, ay + 2, 0xC0FFB84D);

        // The flash is centered on the result slot, whose item occupies 16 px from its position.
        ForgeFx.renderSlotFlash(g, f_97732_.f_38839_.get(0).f_40220_ + 8, f_97732_.f_38839_.get(0).f_40221_ + 8);
    }

    private void renderKeys(GuiGraphics g) {
        Font f = f_96547_;

        Component keys = WorkbenchClient.tr("keys4",
                "[%s] Inventario  [G] Llenar  [Tab] Pestaña  [F1] Ocultar  [Esc] Salir",
                Minecraft.m_91087_().f_91066_.f_92092_.m_90863_());

        // Right-aligned with the right panel's outer edge, on the bottom strip.
        g.m_280614_(f, keys, rx + rw - f.m_92852_(keys), f_96544_ - 15, 0xB0C8C8D8, true);
    }

    /**
     * Highlights on the projected 3D table: the grid outline while something is carried over it, the forge ring
     * over the ghost result, or the filled cell under the mouse.
     */
    private void renderTableOverlay(GuiGraphics g, int mouseX, int mouseY) {
        // Works only on a projected 3D table in a recipe tab, and never while the mouse is over a
        // panel.
        if (!tableMode || !TableView.projected() || current().isArmor())
            return;

        if (overUi(mouseX, mouseY))
            return;

        ItemStack carried = f_97732_.m_142621_();
        boolean onTable = TableView.overTable(mouseX, mouseY);

        Font f = f_96547_;

        // A carried item over the table outlines the whole grid, in the warning color when it is
        // not a piece of the selected recipe.
        if (!carried.m_41619_() && onTable) {
            boolean recipeMode = selected != null && selectedLayout != null;
            boolean fits = !recipeMode || fits(carried);

            int col = fits ? 0xFFFFB84D : 0xFFFF5A5A;
            outline(g, TableView.lattice(0, 0), TableView.lattice(0, 3), TableView.lattice(3, 3),
                    TableView.lattice(3, 0), col);

            // In free mode the cell under the mouse is also outlined, since the click goes to that
            // exact cell.
            if (!recipeMode) {
                int cell = TableView.cellAt(mouseX, mouseY);

                if (cell >= 0)
                    cellOutline(g, cell, 0xFFFFFFFF);
            }

            Component tip = !fits
                    ? WorkbenchClient.tr("table.nofit", "No es pieza de esta receta")
                    : (recipeMode
                    ? WorkbenchClient.tr("table.drop", "Clic: ponerla  ·  Derecho: una")
                    : WorkbenchClient.tr("table.dropfree", "Clic: ponerla aquí"));

            g.m_280614_(f, tip, mouseX + 12, mouseY - 14, col, true);
            return;
        }

        // With an empty hand over the ghost of a ready result, a ring pulses around it at radius
        // gs[2] + 2 ± 2; gs[0] and gs[1] are its screen center.
        if (TableView.overGhost(mouseX, mouseY) && tableReady()) {
            float[] gs = TableView.ghostScreen();
            float pulse = gs[2] + 2F + (float) Math.sin(System.currentTimeMillis() / 150.0) * 2F;
            ForgeFx.ring(g, gs[0], gs[1], pulse, 0xFFFFB84D);
            g.m_280614_(f, WorkbenchClient.tr("table.forge", "Clic: Forjar"), mouseX + 12, mouseY - 14, 0xFFFFB84D,
                    true);
            return;
        }

        // Empty hand: outline the filled cell under the mouse.

        int cell = TableView.cellAt(mouseX, mouseY);

        // Only filled cells are outlined, since only they can be taken from.
        if (cell >= 0 && f_97732_.m_38853_(1 + cell).m_6657_())
            cellOutline(g, cell, 0xC0FFFFFF);
    }

    /**
     * Whether the item is one of the pieces of the selected recipe.
     */
    private boolean fits(ItemStack carried) {
        // Without a recipe layout any item is accepted.
        if (selectedLayout == null)
            return true;

        for (Ingredient ing : selectedLayout) {
            // Empty layout cells are skipped; a match in any other cell makes the item a piece of
            // the recipe.
            if (!ing.m_43947_() && ing.test(carried))
                return true;
        }

        return false;
    }

    private void cellOutline(GuiGraphics g, int cell, int color) {
        // Cell index to lattice row and column: cell 5 is row 1, column 2, whose corners run from
        // lattice (1, 2) to (2, 3).
        int r = cell / 3;
        int c = cell % 3;
        outline(g, TableView.lattice(r, c), TableView.lattice(r, c + 1),
                TableView.lattice(r + 1, c + 1), TableView.lattice(r + 1, c), color);
    }

    private void outline(GuiGraphics g, float[] a, float[] b, float[] c, float[] d, int color) {
        line(g, a, b, color);
        line(g, b, c, color);
        line(g, c, d, color);
        line(g, d, a, color);
    }

    /**
     * Thick gui line between two projected points (the pose rotates about Z on screen).
     */
    private static void line(GuiGraphics g, float[] a, float[] b, int color) {
        // A 2 px bar is drawn along x and rotated about its start point: from (0, 0) to (3, 4) the
        // length is 5 and the angle atan2(4, 3) ≈ 0.93 rad. Segments shorter than 1 px are
        // skipped.
        float dx = b[0] - a[0];
        float dy = b[1] - a[1];
        float len = (float) Math.sqrt(dx * dx + dy * dy);

        if (len < 1F)
            return;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(a[0], a[1], 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) Math.atan2(dy, dx)));
        g.m_280509_(0, -1, Math.round(len), 1, color);
        g.m_280168_().m_85849_();
    }

    // --- tooltips over tabs, armor, recipes and the table

    private void renderOver(GuiGraphics g, int mouseX, int mouseY) {
        // Tooltips follow a fixed priority and the first match returns: tab name, worn armor, list
        // row or piece icon, result preview boxes, then table cell or ghost.
        int t = tabAt(mouseX, mouseY);

        if (t >= 0) {
            g.m_280557_(f_96547_, tabs.get(t).name, mouseX, mouseY);
            return;
        }

        if (current().isArmor()) {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;

            if (player == null)
                return;

            EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

            for (int i = 0; i < slots.length; i++) {
                ItemStack s = player.m_6844_(slots[i]);

                if (!s.m_41619_() && inside(mouseX, mouseY, lx + 5, ly + 34 + i * 22, lw - 10, 20))
                    g.m_280153_(f_96547_, s, mouseX, mouseY);
            }

            return;
        }

        if (!building()) {
            int row = rowAt(mouseX, mouseY);

            // Over the icon: the vanilla item tooltip. Over the rest of a row with a tip: the full tip.

            if (row >= 0 && mouseX < lx + 24) {
                g.m_280153_(f_96547_, shown.get(row).result(), mouseX, mouseY);
                return;
            }

            WorkbenchTips.Tip tip = row >= 0 ? WorkbenchTips.tip(shown.get(row).id()) : null;

            if (tip != null) {
                List<FormattedCharSequence> lines = new ArrayList<>();
                lines.add(GalaxyUi.bold(shown.get(row).result().m_41786_().m_6881_()).m_7532_());
                lines.addAll(f_96547_.m_92923_(
                        tip.longText().m_6881_().m_130940_(ChatFormatting.GOLD), 190));
                lines.add(WorkbenchClient.tr("rec.click", "Clic: ver la receta")
                        .m_130940_(ChatFormatting.DARK_GRAY).m_7532_());
                g.m_280245_(f_96547_, lines, mouseX, mouseY);
                return;
            }
        } else if (selected != null) {
            // Repeats renderBuild's row geometry, but only the 22 px icon area at the left of each
            // row shows a tooltip.
            int y = ly + 54;
            int ph = partHeight();

            for (WorkbenchRecipes.Need n : selected.needs()) {
                if (y + ph > ly + lh - 34)
                    break;

                if (inside(mouseX, mouseY, lx + 5, y, 22, ph - 2)) {
                    ItemStack ic = icon(n.ingredient());

                    if (!ic.m_41619_())
                        g.m_280153_(f_96547_, ic, mouseX, mouseY);
                    return;
                }

                y += ph;
            }
        }

        ItemStack out = selected != null ? selected.result() : f_97732_.m_38853_(0).m_7993_();

        // The two boxes are the right panel's sprite card and the forge bar's preview card.
        if (!out.m_41619_() && (inside(mouseX, mouseY, rx + 8, ry + 8, 36, 36)
                || inside(mouseX, mouseY, barX + 5, barY + 4, 20, 20))) {
            g.m_280153_(f_96547_, out, mouseX, mouseY);
            return;
        }

        // Hovering a filled cell of the 3D table shows its contents; hovering the ghost shows the result.

        if (tableMode && TableView.projected() && f_97732_.m_142621_().m_41619_() && !overUi(mouseX, mouseY)) {
            int cell = TableView.cellAt(mouseX, mouseY);

            if (cell >= 0 && f_97732_.m_38853_(1 + cell).m_6657_()) {
                g.m_280153_(f_96547_, f_97732_.m_38853_(1 + cell).m_7993_(), mouseX, mouseY);
            } else if (TableView.overGhost(mouseX, mouseY) && !out.m_41619_()) {
                g.m_280153_(f_96547_, out, mouseX, mouseY);
            }
        }
    }

    /**
     * Name color (ARGB) of an item: the custom name color, else the rarity color.
     */
    static int nameColor(ItemStack stack) {
        // The style color of the display name, if set, is made opaque: 0x55FFFF becomes
        // 0xFF55FFFF.
        TextColor custom = stack.m_41786_().m_7383_().m_131135_();

        if (custom != null)
            return 0xFF000000 | custom.m_131265_();

        // Otherwise the rarity's formatting color, with a fixed fallback when that has none.
        Integer rarity = stack.m_41791_().f_43022_.m_126665_();
        return rarity == null ? 0xFFF2F2F7 : 0xFF000000 | rarity;
    }

    // --- input

    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open rectangle: the right and bottom edges are outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private boolean overUi(double mx, double my) {
        // The left region starts at y = 4 to include the tab strip and reaches 40 px past the
        // panel; the bar counts only on recipe tabs, and the bottom 18 px strip holds the key
        // hints and classic button.
        return inside(mx, my, lx, 4, lw + 40, lh + 24)
                || inside(mx, my, rx, ry, rw, rh)
                || inside(mx, my, invX, invY, invW, invH)
                || (!current().isArmor() && inside(mx, my, barX, barY, barW, barH))
                || inside(mx, my, 0, f_96544_ - 18, f_96543_, 18);
    }

    private int tabAt(double mx, double my) {
        for (int i = 0; i < tabs.size() && i < tabRects.length; i++) {
            int[] r = tabRects[i];

            // A zero width means the chip was never drawn, so it cannot be hit.
            if (r[2] > 0 && inside(mx, my, r[0], r[1], r[2], r[3]))
                return i;
        }

        return -1;
    }

    private int rowAt(double mx, double my) {
        if (current().isArmor() || building() || !inside(mx, my, lx + 5, listY, lw - 14, listH))
            return -1;

        // Maps y to a visible row, then adds scroll: my = listY + 40 gives row 2, entry scroll +
        // 2; rows past the visible count or the list end give -1.
        int r = (int) ((my - listY) / ROW_H);
        int i = scroll + r;
        return r < Math.max(1, listH / ROW_H) && i >= 0 && i < shown.size() ? i : -1;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The forge effect owns the screen: clicks are swallowed.

        if (ForgeFx.active())
            return true;

        if (menuHidden) {
            // While hidden, any click brings the menu back and is consumed.

            menuHidden = false;
            // The click that reveals the menu is consumed, and so is its release.
            swallowRelease = true;
            click(1.2F);
            return true;
        }

        // A click outside the search box drops its focus so letters reach the other key handlers.
        if (!search.m_5953_(mx, my) && search.m_93696_()) {
            search.m_93692_(false);

            if (m_7222_() == search)
                m_7522_(null);
        }

        int t = tabAt(mx, my);

        // Only the left button switches tabs; clicking the current tab is consumed without
        // resetting it.
        if (t >= 0 && button == 0) {
            if (t != tab)
                setTab(t);
            return true;
        }

        // Left clicks go to the panel first; the table check takes any button. Either one handling
        // the click also swallows the release.
        if ((button == 0 && !current().isArmor() && leftClick(mx, my)) || tableClick(mx, my, button)) {
            // Also swallow the release so it does not reach the container.

            swallowRelease = true;
            return true;
        }

        return super.m_6375_(mx, my, button);
    }

    private boolean leftClick(double mx, double my) {
        // Construction view: header, fill link and clickable pieces.

        if (building() && selected != null) {
            // A quick second click on the row that just opened this view completes a double click.
            if (selected == lastClicked && System.currentTimeMillis() - lastClickMs < 300
                    && inside(mx, my, lx + 5, listY, lw - 14, listH)
                    && scroll + (int) ((my - listY) / ROW_H) == shown.indexOf(selected)) {
                lastClicked = null;
                fill(m_96638_());
                return true;
            }

            // Clicking the header returns to browsing and keeps the selection, so the back link
            // can reopen it.
            if (inside(mx, my, lx + 5, ly + 5, lw - 10, 30)) {
                browsing = true;
                updateWidgets();
                click(1.2F);
                return true;
            }

            // Fill from the inventory.
            if (inside(mx, my, lx + 5, ly + lh - 14, lw - 10, 11)) {
                fill(m_96638_());
                return true;
            }

            int y = ly + 54;
            int ph = partHeight();

            // Same row geometry as renderBuild; clicking a piece row picks a matching stack onto
            // the cursor.
            for (WorkbenchRecipes.Need n : selected.needs()) {
                if (y + ph > ly + lh - 34)
                    break;

                if (inside(mx, my, lx + 5, y, lw - 10, ph - 2)) {
                    pickFromInventory(n.ingredient());
                    return true;
                }

                y += ph;
            }

            // Other clicks in the construction view fall through to the table and the container.
            return false;
        }

        WorkbenchRecipes.Tab cur = current();

        // Back.

        if (selected != null) {
            Font f = f_96547_;
            Component back = WorkbenchClient.tr("browse.back", "Volver ›");

            // Same hit box as the back link drawn in renderBrowse; it reopens the construction
            // view of the kept selection.
            if (inside(mx, my, lx + lw - 9 - f.m_92852_(back), ly + 5, f.m_92852_(back) + 4, 11)) {
                browsing = false;
                updateWidgets();
                click(1.2F);
                return true;
            }
        }

        // Section carousel arrows.

        if (cur.sections.size() > 1) {
            int sy = ly + 22;

            if (inside(mx, my, lx + 5, sy, 14, 13)) {
                cycleSection(-1);
                return true;
            }

            if (inside(mx, my, lx + lw - 19, sy, 14, 13)) {
                cycleSection(1);
                return true;
            }
        }

        // Scrollbar.

        if (maxScroll() > 0 && inside(mx, my, lx + lw - 10, listY, 6, listH)) {
            draggingBar = true;
            dragTo(my);
            return true;
        }

        // Recipe row -> construction view (double click = fill).

        int row = rowAt(mx, my);

        if (row >= 0) {
            WorkbenchRecipes.Entry e = shown.get(row);
            long now = System.currentTimeMillis();
            // A double click is the same entry clicked again within 300 ms; the time and entry are
            // recorded on every row click.
            boolean dbl = e == lastClicked && now - lastClickMs < 300;
            lastClicked = e;
            lastClickMs = now;

            // A new entry is selected and opened; clicking the selected entry just reopens its
            // construction view.
            if (e != selected) {
                select(e);
                click(1.4F);
            } else {
                browsing = false;
                updateWidgets();
            }

            if (dbl)
                fill(m_96638_());

            return true;
        }

        return false;
    }

    /**
     * Picks up the first plain inventory stack matching the piece onto the cursor.
     */
    private void pickFromInventory(Ingredient ing) {
        // Does nothing while something is on the cursor, since a pickup would swap it.
        if (!f_97732_.m_142621_().m_41619_())
            return;

        // Scans slots 10 to 45 in order, main inventory before hotbar, skipping the same stacks
        // inventoryCount skips, and picks up the first match with a left-button pickup.
        for (int i = 10; i <= 45 && i < f_97732_.f_38839_.size(); i++) {
            Slot s = f_97732_.f_38839_.get(i);
            ItemStack it = s.m_7993_();

            if (!it.m_41619_() && ing.test(it) && !it.m_41768_() && !it.m_41793_() && !it.m_41788_()) {
                m_6597_(s, i, 0, ClickType.PICKUP);
                click(1.6F);
                return;
            }
        }

        // Reached only when no slot held a usable match.
        message(WorkbenchClient.tr("msg.nopiece", "No tienes esa pieza en el inventario."), false);
    }

    /**
     * Clicks on the projected 3D table, whose grid slots are not on screen.
     */
    private boolean tableClick(double mx, double my, int button) {
        // Only for the projected 3D table in a recipe tab, and only when no panel is under the
        // mouse.
        if (!tableMode || !TableView.projected() || current().isArmor() || overUi(mx, my))
            return false;

        if (!TableView.overTable(mx, my))
            return false;

        ItemStack carried = f_97732_.m_142621_();
        boolean recipeMode = selected != null && selectedLayout != null;

        // With a recipe, a matching piece is sent to the server to place (right button: one item);
        // a non-matching one only shows a notice.
        if (!carried.m_41619_()) {
            // With a recipe the server places the piece (right click: one); without one, a plain click on the cell.

            if (recipeMode) {
                if (!fits(carried)) {
                    message(WorkbenchClient.tr("msg.notpart", "Eso no es una pieza de esta receta."), false);
                    return true;
                }

                WorkbenchClient.put(selected.id(), button == 1);
                return true;
            }

            // In free mode the click goes to the grid slot under the mouse, with the same button;
            // a miss between cells is still consumed.
            int cell = TableView.cellAt(mx, my);

            if (cell >= 0)
                m_6597_(f_97732_.m_38853_(1 + cell), 1 + cell, button, ClickType.PICKUP);

            return true;
        }

        // Empty hand over the ghost result: forge one.

        if (TableView.overGhost(mx, my) && tableReady() && button == 0) {
            forge(false);
            return true;
        }

        // Taking from a cell; shift moves it into the inventory.

        int cell = TableView.cellAt(mx, my);

        // A filled cell is clicked with the same button; with shift the click becomes a quick
        // move.
        if (cell >= 0 && f_97732_.m_38853_(1 + cell).m_6657_()) {
            m_6597_(f_97732_.m_38853_(1 + cell), 1 + cell, button,
                    m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
            return true;
        }

        // Any other spot on the table is consumed too.

        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // While the scrollbar is held, drags scroll the list instead of reaching the container.
        if (draggingBar) {
            dragTo(my);
            return true;
        }

        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Dragging ends on any release, including one that is swallowed below.
        draggingBar = false;

        // Swallow the release of a click that was already handled.

        if (swallowRelease) {
            swallowRelease = false;
            return true;
        }

        return super.m_6348_(mx, my, button);
    }

    private void dragTo(double my) {
        // The mouse y is turned into a fraction of the list height, clamped to 0..1: halfway with
        // maxScroll 19 gives Math.round(9.5) = 10.
        float k = Mth.m_14036_(((float) ((my - listY) / Math.max(1, listH))), 0F, 1F);
        scroll = Math.round(k * maxScroll());
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // During the animation or with the menu hidden, scrolling reaches nothing.

        if (ForgeFx.active() || menuHidden)
            return true;

        if (!current().isArmor() && !building()) {
            // Wheel over the section carousel cycles sections.

            if (inside(mx, my, lx + 5, ly + 22, lw - 10, 13)) {
                // Over the carousel, wheel up goes to the previous section and wheel down to the
                // next.
                cycleSection(delta > 0 ? -1 : 1);
                return true;
            }

            if (inside(mx, my, lx, listY, lw, listH)) {
                // Each wheel step moves 2 rows, clamped to the list range.
                scroll = Mth.m_14045_(scroll - ((int) Math.signum(delta)) * 2, 0, maxScroll());
                return true;
            }
        }

        // The wheel over the tab strip changes tabs and wraps through setTab.
        if (inside(mx, my, lx, 4, lw + 40, 22)) {
            setTab(tab + (delta > 0 ? -1 : 1));
            return true;
        }

        return super.m_6050_(mx, my, delta);
    }

    /**
     * Cycles sections in the carousel (arrows and wheel).
     */
    private void cycleSection(int dir) {
        int n = current().sections.size();

        if (n <= 1)
            return;

        // Wraps both ways: section 0 with dir -1 and 4 sections gives 3. Scroll resets and the
        // list is refiltered.
        section = ((section + dir) % n + n) % n;
        scroll = 0;
        refilter();
        click(1.2F);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // During the forge effect every key is consumed.
        if (ForgeFx.active())
            return true;

        if (key == GLFW.GLFW_KEY_F1) {
            menuHidden = !menuHidden;
            click(menuHidden ? 0.9F : 1.2F);
            return true;
        }

        // With the menu hidden every key except F1 and Escape is consumed.
        if (menuHidden && key != GLFW.GLFW_KEY_ESCAPE)
            return true;

        // A focused, visible search box gets every key; Escape and Enter only drop its focus, so
        // Escape does not close the screen while typing.
        if (search.m_93696_() && search.f_93624_) {
            if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                search.m_93692_(false);
                m_7522_(null);
                return true;
            }

            search.m_7933_(key, scan, modifiers);
            return true;
        }

        // The inventory key toggles the inventory panel instead of closing the screen.

        if (f_96541_.f_91066_.f_92092_.m_90832_(key, scan)) {
            // invKeyDown stops a held key from toggling the panel again on each repeated press;
            // the flag clears on release or in the tick check.
            if (!invKeyDown)
                toggleInventory();

            invKeyDown = true;
            return true;
        }

        // Tab moves to the next tab, shift+Tab to the previous one, wrapping.
        if (key == GLFW.GLFW_KEY_TAB) {
            setTab(tab + (m_96638_() ? -1 : 1));
            return true;
        }

        // G: fill the selected recipe from the inventory.

        if (key == GLFW.GLFW_KEY_G && !current().isArmor()) {
            fill(m_96638_());
            return true;
        }

        // Enter forges (shift: all) outside the armor tab.

        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && !current().isArmor()) {
            // Enter is consumed even when forging is not possible; shift forges all only when
            // forgeAll's f_93623_ flag is also set.
            if (forgeOne.f_93623_)
                forge(m_96638_() && forgeAll.f_93623_);
            return true;
        }

        // Up/down move the selection through the list.

        if ((key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) && !shown.isEmpty()
                && !current().isArmor() && !building()) {
            // Arrow keys move the selection without opening the construction view; down from no
            // selection lands on the first entry.
            int i = selected == null ? -1 : shown.indexOf(selected);
            i = Mth.m_14045_(i + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1), 0, shown.size() - 1);
            selected = shown.get(i);
            applyRecipe();

            int rows = Math.max(1, listH / 18);

            // Scroll follows the selection so it stays visible: moving to index 12 with 11 rows
            // from scroll 0 sets scroll to 2.
            if (i < scroll)
                scroll = i;
            if (i >= scroll + rows)
                scroll = i - rows + 1;

            updateWidgets();
            return true;
        }

        // Letters focus the search box while browsing.

        if (!current().isArmor() && !building() && !Screen.m_96637_() && key >= GLFW.GLFW_KEY_A && key <= GLFW.GLFW_KEY_Z
                && key != GLFW.GLFW_KEY_G
                && !f_96541_.f_91066_.f_92094_.m_90832_(key, scan)
                && !isHotbarKey(key, scan)) {
            m_7522_(search);
            search.m_93692_(true);
            // Returns false after focusing, so this key is not reported as handled.
            return false;
        }

        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_7920_(int key, int scan, int modifiers) {
        // Releasing the inventory key clears the held flag.

        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(key, scan))
            invKeyDown = false;

        return super.m_7920_(key, scan, modifiers);
    }

    private boolean isHotbarKey(int key, int scan) {
        // True for any of the nine f_92056_ mappings or the f_92093_ mapping.
        for (int i = 0; i < 9; i++) {
            if (f_96541_.f_91066_.f_92056_[i].m_90832_(key, scan))
                return true;
        }

        return f_96541_.f_91066_.f_92093_.m_90832_(key, scan);
    }

    /**
     * No click counts as outside: the screen covers the whole window.
     */
    @Override
    protected boolean m_7467_(double mx, double my, int left, int top, int button) {
        // The screen covers the whole window, so no click is treated as outside it.
        return false;
    }

    @Override
    protected void m_6597_(@Nullable Slot slot, int slotId, int button, ClickType type) {
        // Flash when taking the result from the 2D grid.

        if (!tableMode && slot != null && slot.f_40219_ == 0 && slot.m_6657_() && type != ClickType.CLONE)
            ForgeFx.quickStrike(slot.f_40220_ + 8, slot.f_40221_ + 8, nameColor(slot.m_7993_()));

        super.m_6597_(slot, slotId, button, type);
    }
}
