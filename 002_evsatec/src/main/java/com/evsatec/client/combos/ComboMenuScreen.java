/*
 * Builds and runs a tabbed combos menu in which each tab becomes a list of measured blocks:
 * headers, notes, cards, key rows and toggles. The blocks are rebuilt when the screen is marked
 * dirty and reflowed whenever the usable width changes. Rendering calls ensureLayout first, then
 * draws the chrome, the tab rail or compact nav, the scrolled block column and a footer,
 * registering click targets and tooltips with one ComboWidgets instance between begin and end.
 * Clicks and keys go to KeyRebinder first while it is listening, and to those registered targets
 * otherwise. The mastery and armor tabs read the list held by MeleeComboBanner, ask for it when
 * none exists, and re-lay out when its version or status changes, or once a second.
 */
package com.evsatec.client.combos;

import com.evsatec.client.FightPrefsClient;
import com.evsatec.client.FightScreen;
import com.evsatec.client.fight.KiLinkClient;
import com.evsatec.client.fight.MeleeComboBanner;
import com.evsatec.client.hub.RadarArt;
import com.evsatec.client.tutorial.TutorialClient;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.combos.ArmorComboC2S;
import com.evsatec.combos.ComboNetwork;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fight.KiLinkS2C;
import com.evsatec.fight.MeleeListS2C;
import com.evsatec.util.GalaxyColors;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The combos menu: one tab per {@link ComboCatalog.Category}, each a scrolling
 * column of cards, plus a Controls tab for rebinding the combat keys.
 */
public class ComboMenuScreen extends Screen {
    /**
     * GAP separates the content card from the footer, PAD insets blocks inside the content card
     * and spaces them, and LINE is the height every wrapped text line gets, both in lines() and in
     * each block's height sum.
     */
    private static final int GAP = 4;
    private static final int PAD = 5;
    private static final int LINE = 10;
    /** Per-field label colours: distinct hues so a card scans by eye. */
    private static final int HOW_RGB = 0xFFB84D;
    private static final int REQ_RGB = 0xFF8A5C;
    private static final int USE_RGB = 0x7FE0FF;
    private static final int SCALE_RGB = 0xC68CFF;
    private static final int SOFT_TEXT = -3552810;   // notes, hints
    /**
     * Height of a key cap; also the minimum height of a KeyRow's name/cap row, so single-line rows
     * still fit the cap.
     */
    private static final int KEY_H = 15;

    private static final Component CLOSE = Component.m_237113_("\u00D7");
    private static final Component PREV = Component.m_237113_("\u25C0");
    private static final Component NEXT = Component.m_237113_("\u25B6");
    private static final Component RESET_ONE = Component.m_237113_("\u21BA");
    private static final Component ON = Component.m_237115_("evsatec.combos.on");
    private static final Component OFF = Component.m_237115_("evsatec.combos.off");
    private static final Component HINT = Component.m_237115_("evsatec.combos.hint");
    private static final Component HINT_CONTROLS = Component.m_237115_("evsatec.combos.hint.controls");
    private static final Component GOTO_CONTROLS = Component.m_237115_("evsatec.combos.goto_controls");
    private static final Component RESET_ALL = Component.m_237115_("evsatec.combos.controls.reset_all");
    private static final Component RESET_ALL_CONFIRM = Component.m_237115_("evsatec.combos.controls.reset_all_confirm");
    private static final Component RESET_ALL_TIP = Component.m_237115_("evsatec.combos.controls.reset_all.tip");
    private static final Component RESET_DONE = Component.m_237115_("evsatec.combos.controls.reset_done");
    private static final Component CHANGE_TIP = Component.m_237115_("evsatec.combos.controls.change_tip");
    private static final Component SITUATIONAL = Component.m_237115_("evsatec.combos.controls.situational");
    private static final Component OFF_PILL = Component.m_237115_("evsatec.combos.off_pill");
    private static final Component OFF_NOTE = Component.m_237115_("evsatec.combos.off_note");
    private static final Component YOUR_RACE = Component.m_237115_("evsatec.combos.your_race");
    private static final Component ALL_OFF = Component.m_237115_("evsatec.combos.notice.all_off");
    private static final Component PREFS_TEXT = Component.m_237115_("evsatec.combos.controls.prefs");
    private static final Component PREFS_OPEN = Component.m_237115_("evsatec.combos.controls.prefs.open");
    private static final Component TUTORIAL = Component.m_237115_("evsatec.tutorial.combos_button");

    private static final Component MY_COMBOS = Component.m_237115_("evsatec.combos.custom.ui.open_button");

    private static final Component MELEE_LOADING = Component.m_237115_("evsatec.melee.menu.loading");
    private static final Component MELEE_NO_SERVER = Component.m_237115_("evsatec.melee.menu.no_server");
    private static final Component MELEE_DISABLED = Component.m_237115_("evsatec.melee.menu.disabled");
    private static final Component MELEE_EMPTY = Component.m_237115_("evsatec.melee.menu.empty");
    private static final Component MELEE_UNLOCKED = Component.m_237115_("evsatec.melee.menu.unlocked");
    private static final Component MELEE_COOLDOWN_TIP = Component.m_237115_("evsatec.melee.menu.cooldown.tip");
    private static final Component MELEE_MULT_TIP = Component.m_237115_("evsatec.melee.menu.mult.tip");
    private static final Component MELEE_TONE_TIP = Component.m_237115_("evsatec.melee.menu.tone.tip");
    private static final Component MELEE_LOCKED_TIP = Component.m_237115_("evsatec.melee.menu.locked.tip");

    private static final Component ARMOR_EMPTY = Component.m_237115_("evsatec.armorcombo.menu.empty");
    private static final Component ARMOR_ON = Component.m_237115_("evsatec.armorcombo.menu.on_pill");
    private static final Component ARMOR_OFF = Component.m_237115_("evsatec.armorcombo.menu.off_pill");
    private static final Component ARMOR_NO_SET = Component.m_237115_("evsatec.armorcombo.menu.noset_pill");
    private static final Component ARMOR_NO_SET_TIP = Component.m_237115_("evsatec.armorcombo.menu.noset_pill.tip");

    // --- chrome ---------------------------------------------------------------

    @Nullable private final Screen parent;
    /**
     * Static, so it outlives the screen: the constructor and select() write it and the
     * one-argument constructor reads it, which makes a reopened menu start on the tab last shown.
     */
    private static ComboCatalog.Category lastTab = ComboCatalog.Category.BASIC;
    private ComboCatalog.Category tab;

    private final ComboWidgets ui = new ComboWidgets();
    /**
     * Two independent scroll states: scroll drives the block column, sideScroll drives the
     * wide-layout tab rail, and the wheel handler picks one by pointer position.
     */
    private final ComboWidgets.Scroll scroll = new ComboWidgets.Scroll();   // content list
    private final ComboWidgets.Scroll sideScroll = new ComboWidgets.Scroll();
    private final KeyRebinder rebinder;
    /**
     * Draw order equals list order; block positions are not stored but recomputed each frame by
     * summing heights, so ensureLayout and renderContent must step by the same h + PAD - 1.
     */
    private final List<Block> blocks = new ArrayList<>();
    /**
     * Total column height from the last layout, fed to the content scroll as its content size.
     */
    private int contentHeight;
    /**
     * Starts at -1 so the first ensureLayout never matches the current width and always lays out.
     */
    private int layoutWidth = -1;
    /**
     * Starts true so the first frame builds the blocks; set again by init, ticks, tab changes and
     * key changes.
     */
    private boolean dirty = true;
    private boolean picker;                                   // compact-nav popup open
    /**
     * Epoch milliseconds until which the reset-all button counts as armed; 0, or any past time,
     * means disarmed.
     */
    private long resetArmedUntil;                             // reset-all: click twice
    private Component toast = Component.m_237119_();
    private long toastUntil;
    /**
     * Counts tick calls; its multiples of 40 and 20 drive the periodic re-checks in the tick
     * handler.
     */
    private int ticks;
    @Nullable private String race;                            // the player's race, lowercase
    /** Where the active cap sits this frame — recorded at draw time, used by click(). */
    @Nullable private int[] listenCap;

    // panel geometry, set on init()
    private int px;
    private int py;
    private int pw;
    private int ph;

    /** {@link MeleeComboBanner#listVersion()} last seen; a bump flags a rebuild. */
    private int meleeVersion = -1;
    /**
     * The status seen at the last mastery or armor build; the tick handler compares it with the
     * live status to detect changes.
     */
    @Nullable private MeleeComboBanner.ListStatus meleeStatus;

    public ComboMenuScreen(@Nullable Screen parent) {
        // Opens on whatever tab the previous instance last selected, or BASIC if none has run yet.
        this(parent, lastTab);
    }

    /** Opens on {@code tab}. */
    ComboMenuScreen(@Nullable Screen parent, ComboCatalog.Category tab) {
        super(Component.m_237115_("evsatec.combos.title"));
        this.parent = parent;
        this.tab = tab;
        lastTab = tab;
        // The rebinder reports each finished binding back through onBound, which shows a toast and
        // marks the layout dirty.
        this.rebinder = new KeyRebinder(this::onBound);
    }

    // --- layout ---------------------------------------------------------------

    /** Wide panel: tab rail on the left, full-height content on the right. */
    private boolean wide() {
        // The rail appears only at a panel width of 440 or more; since pw is capped at 600, that
        // needs f_96543_ of at least 448.
        return this.pw >= 440;
    }

    private int sideW() {
        // About 27 percent of the panel, kept between 118 and 160: pw 500 gives 135, pw 440 gives
        // 118, and pw 600 would give 162 and is clamped to 160.
        return wide() ? Mth.m_14045_((this.pw * 27) / 100, 118, 160) : 0;
    }

    private int bodyTop() {
        // Leaves 22 pixels at the top of the panel for the title row and the close button drawn at
        // py + 4.
        return this.py + 22;
    }

    private int footerY() {
        // The footer row starts 19 pixels above the panel bottom, enough for its 15-pixel buttons
        // plus a margin.
        return this.py + this.ph - 19;
    }

    private int contentX() {
        // In the wide layout the content starts after the rail plus a 6-pixel gap, which holds the
        // rail's scrollbar at x + w + 2.
        return this.px + 8 + (wide() ? sideW() + 6 : 0);
    }

    private int contentW() {
        return (this.px + this.pw - 8) - contentX();
    }

    private int contentTop() {
        // The compact layout pushes content down 20 pixels to make room for the 16-pixel nav row
        // and a 4-pixel gap.
        return wide() ? bodyTop() : bodyTop() + 20;
    }

    private int contentH() {
        // Never below 30, so a very short panel still produces a usable, if scrolled, content
        // area.
        return Math.max(30, footerY() - GAP - contentTop());
    }

    /** Card body width — where the name/controls sit. */
    private int innerW() {
        // Subtracts PAD on both sides plus 4 more, the strip where renderContent draws the
        // scrollbar at x + w - 4; for contentW 300 the blocks get 286, and never less than 60.
        return Math.max(60, contentW() - PAD * 2 - 4);
    }

    // --- lifecycle ------------------------------------------------------------

    @Override
    protected void m_7856_() {
        // The panel is at most 600 by 360, at least 8 smaller than f_96543_ and f_96544_ in each
        // direction, and centred in them.
        this.pw = Math.min(this.f_96543_ - 8, 600);
        this.ph = Math.min(this.f_96544_ - 8, 360);
        this.px = (this.f_96543_ - this.pw) / 2;
        this.py = (this.f_96544_ - this.ph) / 2;
        // Any init, including one triggered by a resize, forces a full rebuild rather than only a
        // reflow.
        this.dirty = true;
        if (wide()) this.picker = false;   // the popup is compact-layout only
        // Mastery tabs want a fresher list than the rest.
        MeleeComboBanner.refreshIfOlder(this.tab != ComboCatalog.Category.MASTERS
                && this.tab != ComboCatalog.Category.ARMOR ? 30_000L : 5_000L);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Every 40 ticks the blocks are rebuilt so key rows re-query their clashes; skipped while
        // a bind is in progress so the listening row is not replaced under the rebinder.
        if (++this.ticks % 40 == 0 && !this.rebinder.active()) {
            this.dirty = true;   // live conflict re-check — stopped while listening
        }
        // The mastery board arrives over the network; a new version or status,
        // and once a second anyway, re-lays out.
        if ((this.tab == ComboCatalog.Category.MASTERS || this.tab == ComboCatalog.Category.ARMOR)
                && (MeleeComboBanner.listVersion() != this.meleeVersion
                || MeleeComboBanner.listStatus() != this.meleeStatus
                || this.ticks % 20 == 0)) {
            // The condition above is checked only on the two list-backed tabs: a version or status
            // different from the one stored at build time triggers a rebuild, and every 20th tick
            // rebuilds anyway so cooldown lines recount from the list age.
            this.dirty = true;
        }
    }

    /** Rebuilds content blocks when their inputs changed, reflows on any resize. */
    private void ensureLayout() {
        // Measured first because a width change alone needs a reflow but no rebuild.
        int inner = innerW();
        // Nothing to do when the inputs are unchanged and the width matches the last layout.
        if (!this.dirty && inner == this.layoutWidth) return;
        // A rebuild always falls through to the reflow below, since new blocks have no heights
        // yet.
        if (this.dirty) rebuild();
        this.layoutWidth = inner;

        // Heights accumulate from PAD with PAD - 1 between blocks: blocks 30 and 50 high give 5 +
        // 34 + 54 = 93 for contentHeight.
        int y = PAD;
        for (Block block : this.blocks) {
            block.layout(inner);
            y += block.h + PAD - 1;
        }
        this.contentHeight = y;
        this.dirty = false;
    }

    private void rebuild() {
        this.blocks.clear();
        // Read on every rebuild so the race pill on entry cards follows the player's current race.
        this.race = raceName();

        // Every tab, controls included, opens with its title and intro header.
        this.blocks.add(new Header(this.tab));
        if (this.tab == ComboCatalog.Category.CONTROLS) {
            buildControls();
            return;
        }
        // The all-off banner goes under the header on every tab except controls, which returned
        // above.
        if (FightPrefsClient.allOff()) {
            this.blocks.add(new Notice(ALL_OFF, this::openFightPrefs));
        }
        if (this.tab == ComboCatalog.Category.MASTERS) {
            buildMasters();
            return;
        }
        if (this.tab == ComboCatalog.Category.ARMOR) {
            buildArmor();
            return;
        }
        // Plain catalog tabs get one card per entry, in catalog order.
        for (var entry : ComboCatalog.entries(this.tab)) {
            this.blocks.add(new EntryBlock(entry));
        }
    }

    /**
     * The mastery tab: one card per non-armor combo the server sent, grouped
     * under a header per master. Ranks, unlocks and cooldowns are printed as
     * received from the server.
     */
    private void buildMasters() {
        // Ask for the board whenever none has been requested yet.
        if (MeleeComboBanner.listStatus() == MeleeComboBanner.ListStatus.NONE) {
            // Only an absent list is requested here; staler lists are handled by the
            // refreshIfOlder calls in init and select.
            MeleeComboBanner.requestList();
        }
        // The cards read ki-link data from KiLinkClient, so its data is also asked for when older
        // than 15 seconds.
        KiLinkClient.requestIfOlder(15_000L);

        MeleeComboBanner.ListStatus status = MeleeComboBanner.listStatus();
        // Stored so the tick handler can spot a later status or version change and rebuild.
        this.meleeStatus = status;
        this.meleeVersion = MeleeComboBanner.listVersion();
        MeleeListS2C list = MeleeComboBanner.list();

        // Each branch ends in at least one block, so the tab never shows only its header.
        if (status == MeleeComboBanner.ListStatus.UNSUPPORTED) {
            this.blocks.add(new Note(MELEE_NO_SERVER, 0xFFFF5A5A));
        } else if (status == MeleeComboBanner.ListStatus.READY && list != null) {
            if (!list.enabled) {
                this.blocks.add(new Note(MELEE_DISABLED, 0xFFFFD54A));
            } else {
                // Armor-set entries go to their own tab.
                List<MeleeListS2C.Entry> masters = new ArrayList<>();
                // Entries tagged as armor are dropped here; buildArmor shows them.
                for (MeleeListS2C.Entry e : list.entries) if (!isArmor(e)) masters.add(e);
                if (masters.isEmpty()) {
                    this.blocks.add(new Note(MELEE_EMPTY, 0xFFFFD54A));
                } else {
                    // The info note reads the chain gap as seconds and whether PvP is on, both
                    // from the received list.
                    this.blocks.add(new Note(Component.m_237110_("evsatec.melee.menu.info",
                            seconds(list.chainGapTicks),
                            Component.m_237115_(list.pvp
                                    ? "evsatec.melee.menu.pvp_on" : "evsatec.melee.menu.pvp_off")), 0xFF7FE0FF));
                    // Taken once so every card subtracts the same elapsed time from its cooldown.
                    long age = MeleeComboBanner.listAgeMs();
                    String lastMaster = null;
                    for (MeleeListS2C.Entry e : masters) {
                        // A header is added whenever the master differs from the previous entry,
                        // so grouping follows the received order; two non-adjacent runs of the
                        // same master produce two headers.
                        if (!e.master().equals(lastMaster)) {
                            this.blocks.add(new MasterHead(e));
                            lastMaster = e.master();
                        }
                        this.blocks.add(new MeleeCard(e, age, list.chainGapTicks));
                    }
                }
            }
        } else {
            // Covers every other case: NONE, any in-flight status, or READY with no list yet.
            this.blocks.add(new Note(MELEE_LOADING, 0xFF8A8AA0));
        }
    }

    /** Sets share the board with the moves; they carry a reserved master tag. */
    static boolean isArmor(MeleeListS2C.Entry e) {
        // Armor entries travel in the same list as the masters' moves and are told apart only by
        // this prefix on master().
        return e.master().startsWith("armor:");
    }

    /** The Armor Set tab: cards for the sets the server reported, nothing for the rest. */
    private void buildArmor() {
        // Same request rule as the masters tab, because armor entries arrive in that same list.
        if (MeleeComboBanner.listStatus() == MeleeComboBanner.ListStatus.NONE) {
            MeleeComboBanner.requestList();   // the board load carries the armor entries too
        }
        MeleeComboBanner.ListStatus status = MeleeComboBanner.listStatus();
        this.meleeStatus = status;
        this.meleeVersion = MeleeComboBanner.listVersion();
        MeleeListS2C list = MeleeComboBanner.list();

        if (status == MeleeComboBanner.ListStatus.UNSUPPORTED) {
            this.blocks.add(new Note(MELEE_NO_SERVER, 0xFFFF5A5A));
        } else if (status == MeleeComboBanner.ListStatus.READY && list != null) {
            List<MeleeListS2C.Entry> mine = new ArrayList<>();
            boolean anySet = false;
            for (MeleeListS2C.Entry e : list.entries) {
                if (!isArmor(e)) continue;
                mine.add(e);
                // True as soon as any armor entry is unlocked; it picks the info text and turns
                // the note from yellow to blue.
                anySet |= e.unlocked();
            }
            if (mine.isEmpty()) {
                this.blocks.add(new Note(ARMOR_EMPTY, 0xFFFFD54A));
            } else {
                this.blocks.add(new Note(Component.m_237110_(anySet
                        ? "evsatec.armorcombo.menu.info" : "evsatec.armorcombo.menu.info_noset",
                        seconds(list.chainGapTicks)), anySet ? 0xFF7FE0FF : 0xFFFFD54A));
                long age = MeleeComboBanner.listAgeMs();
                // Same consecutive-run grouping as the masters tab, now one header per armor set
                // tag.
                String lastMaster = null;
                for (MeleeListS2C.Entry e : mine) {
                    if (!e.master().equals(lastMaster)) {
                        this.blocks.add(new MasterHead(e));
                        lastMaster = e.master();
                    }
                    this.blocks.add(new MeleeCard(e, age, list.chainGapTicks));
                }
            }
        } else {
            this.blocks.add(new Note(MELEE_LOADING, 0xFF8A8AA0));
        }
    }

    /** A tick count as seconds: whole, or one decimal with the locale's separator. */
    private static String seconds(int ticks) {
        // Ticks become seconds at 20 per second, with negatives clamped to 0: 40 gives "2", and 30
        // gives "1.5", or "1,5" under a comma locale.
        double s = Math.max(0, ticks) / 20.0;
        // A near-integer value, within 1e-6, prints with no decimal part at all.
        if (Math.abs(s - Math.rint(s)) < 1e-6) return String.valueOf((long) Math.rint(s));
        // Formatted under Locale.ROOT so the separator starts as a dot; it is swapped only when
        // the translation of evsatec.melee.menu.decimal is exactly a comma.
        return String.format(Locale.ROOT, "%.1f", s)
                .replace('.', I18n.m_118938_("evsatec.melee.menu.decimal").equals(",") ? ',' : '.');
    }

    /** One decimal, with the locale's decimal separator. */
    private static String mult(float m) {
        // Always one decimal place: 1.5 prints as "1.5", or as "1,5" when that same translation
        // key is a comma.
        String t = String.format(Locale.ROOT, "%.1f", m);
        return I18n.m_118938_("evsatec.melee.menu.decimal").equals(",") ? t.replace('.', ',') : t;
    }

    private void buildControls() {
        // Sections in fixed order: galaxy combat keys, toggles with the prefs row, the stats-mod
        // combat keys, vanilla keys, then other galaxy keys if any.
        this.blocks.add(new Section(Component.m_237115_("evsatec.combos.controls.section.galaxy"), 0xFFFFB84D));
        for (KeyMapping km : ComboKeys.galaxyCombat()) this.blocks.add(new KeyRow(km));

        this.blocks.add(new Section(Component.m_237115_("evsatec.combos.controls.section.toggles"), 0xFF7CFC72));
        for (ComboCatalog.Toggle toggle : ComboCatalog.TOGGLES) this.blocks.add(new ToggleRow(toggle));
        // Routes to the Fight Prefs screen.
        this.blocks.add(new ActionRow(PREFS_TEXT, PREFS_OPEN, this::openFightPrefs));

        this.blocks.add(new Section(Component.m_237115_("evsatec.combos.controls.section.dmz"), 0xFFFF5A3D));
        for (KeyMapping km : ComboKeys.dmzCombat()) this.blocks.add(new KeyRow(km));

        // Vanilla keys last.
        this.blocks.add(new Section(Component.m_237115_("evsatec.combos.controls.section.vanilla"), 0xFFB8C4D8));
        for (KeyMapping km : ComboKeys.vanillaCombat()) this.blocks.add(new KeyRow(km));

        // The last section is added only when that key list is non-empty, so no empty header
        // appears.
        List<KeyMapping> other = ComboKeys.galaxyOther();
        if (!other.isEmpty()) {
            this.blocks.add(new Section(Component.m_237115_("evsatec.combos.controls.section.galaxy_other"), 0xFF7FE0FF));
            for (KeyMapping km : other) this.blocks.add(new KeyRow(km));
        }
    }

    @Nullable
    private static String raceName() {
        // Returns null with no player, with no stats data, or with no race name; a lowercase name
        // is needed because entry cards compare it with equals.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return null;
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            String r = data == null ? null : data.getCharacter().getRaceName();
            return r == null ? null : r.toLowerCase(Locale.ROOT);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void select(ComboCatalog.Category category) {
        // Closes the compact popup even when the chosen tab is already current.
        this.picker = false;
        // Choosing the current tab changes nothing else, so its scroll position and any bind in
        // progress survive.
        if (category == this.tab) return;
        this.tab = category;
        lastTab = category;
        // Switching to a mastery tab asks for a fresh list (throttled).
        if (category == ComboCatalog.Category.MASTERS || category == ComboCatalog.Category.ARMOR) {
            MeleeComboBanner.refreshIfOlder(5_000L);
        }
        // A new tab starts at the top, ends any bind in progress, disarms reset-all and rebuilds
        // on the next frame.
        this.scroll.reset();
        this.rebinder.cancel();
        this.resetArmedUntil = 0;
        this.dirty = true;
    }

    private void step(int dir) {
        ComboCatalog.Category[] all = ComboCatalog.Category.values();
        // floorMod wraps in both directions: from the first tab a step of -1 lands on the last,
        // and from the last a step of 1 lands on the first.
        select(all[Math.floorMod(this.tab.ordinal() + dir, all.length)]);
    }

    private void showToast(Component text) {
        this.toast = text;
        // The toast replaces the footer hint for 3.5 seconds, then the hint returns.
        this.toastUntil = System.currentTimeMillis() + 3_500;
    }

    /**
     * Called by the rebinder once a binding is set; dirty makes every key row recompute its clash
     * line.
     */
    private void onBound(KeyMapping km) {
        showToast(Component.m_237110_("evsatec.combos.controls.changed", Component.m_237115_(km.m_90860_()),
                ComboKeys.key(km)));
        this.dirty = true;
    }

    /**
     * Restores one key through ComboKeys.reset and reports its new key the same way a rebind does.
     */
    private void resetOne(KeyMapping km) {
        ComboKeys.reset(km);
        showToast(Component.m_237110_("evsatec.combos.controls.changed", Component.m_237115_(km.m_90860_()),
                ComboKeys.key(km)));
        this.dirty = true;
    }

    /** The first click arms; a second one within three seconds resets every galaxy key. */
    private void resetAll() {
        // Two clicks within three seconds reset: a click at t = 0 arms until 3000, a click at 2000
        // resets and disarms, while a click at 3500 only re-arms.
        long now = System.currentTimeMillis();
        if (now >= this.resetArmedUntil) {
            this.resetArmedUntil = now + 3_000;
            return;
        }
        this.resetArmedUntil = 0;
        ComboKeys.resetAllGalaxy();
        showToast(RESET_DONE);
        this.dirty = true;
    }

    private void flip(ComboCatalog.Toggle toggle) {
        // Inverts the toggle's current value and saves the client config after every flip.
        toggle.set().accept(!toggle.get().getAsBoolean());
        GalaxyConfig.saveClient();
    }

    private void openFightPrefs() {
        // Does nothing without f_96541_.
        if (this.f_96541_ == null) return;
        // Opened from the Fight Prefs screen: go back to it instead of opening a new one.
        if (this.parent instanceof FightScreen) this.f_96541_.m_91152_(this.parent);
        else this.f_96541_.m_91152_(new FightScreen());
    }

    @Override
    public void m_7379_() {
        // The bind in progress is cancelled before leaving, so the rebinder is not left listening
        // after the screen goes.
        this.rebinder.cancel();
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public boolean m_7043_() {
        // Returns false unconditionally.
        return false;
    }

    /**
     * Public query for code outside the screen about whether the controls tab is shown.
     */
    public boolean onControlsTab() {
        return this.tab == ComboCatalog.Category.CONTROLS;
    }

    // --- render ---------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Layout comes first because every block's h and wrapped lines must be current before any
        // drawing or hit-testing.
        ensureLayout();
        this.ui.begin();
        // Cleared each frame; only a listening cap drawn and visible this frame sets it again, and
        // clicks read that value.
        this.listenCap = null;

        GalaxyUi.dim(g, this.f_96543_, this.f_96544_);
        GalaxyUi.panel(g, this.px, this.py, this.pw, this.ph, 18);
        Component title = GalaxyUi.bold(this.f_96539_);
        // Centre only when it fits — a translation that outgrows the panel is
        // clipped instead of running off both edges.
        int titleW = this.f_96547_.m_92852_(title);
        // Centres the title only when it is at most pw - 40 wide; otherwise it is clipped from the
        // left edge.
        if (titleW <= this.pw - 40) {
            GalaxyUi.centered(g, title, this.px + this.pw / 2, this.py + 5, -855305);
        } else {
            GalaxyUi.clipped(g, title, this.px + 8, this.py + 5, this.pw - 30, -855305);
        }
        // Close button in the top right corner; it routes through the same close path as the
        // keyboard.
        this.ui.button(g, this.px + this.pw - 15, this.py + 4, 11, 11, CLOSE, 0xFF8A8AA0, true,
                mouseX, mouseY, this::m_7379_);

        if (wide()) {
            renderSidebar(g, mouseX, mouseY);
        } else {
            renderNav(g, mouseX, mouseY);
        }
        // In the compact layout an open picker takes the content area's place, so no blocks are
        // drawn or hit-tested then.
        if (this.picker && !wide()) {
            renderPicker(g, mouseX, mouseY);
        } else {
            renderContent(g, mouseX, mouseY);
        }
        renderFooter(g, mouseX, mouseY);

        // super draws after the custom chrome, and ui.end comes last so its tooltips sit on top.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Tooltips last, above everything else.
        this.ui.end(g, mouseX, mouseY);
    }

    private static Component catName(ComboCatalog.Category category) {
        return Component.m_237115_(category.key);
    }

    /** Count pill for a tab, or nothing (controls has no list). Mastery tabs
     *  report unlocked/total from the server list; without a usable list they
     *  show no pill. */
    @Nullable
    private static Component badge(ComboCatalog.Category category) {
        // Controls shows no count; the two list-backed tabs count their own entries, and every
        // other tab shows its catalog size.
        if (category == ComboCatalog.Category.CONTROLS) return null;
        if (category == ComboCatalog.Category.MASTERS || category == ComboCatalog.Category.ARMOR) {
            MeleeListS2C list = MeleeComboBanner.list();
            // No pill while the list is missing, disabled or empty.
            if (list == null || !list.enabled || list.entries.isEmpty()) return null;
            int unlocked = 0;
            int total = 0;
            for (MeleeListS2C.Entry e : list.entries) {
                // Skips entries whose armor flag does not match the tab: the Armor tab counts only
                // armor entries, the masters tab only the rest.
                if (isArmor(e) != (category == ComboCatalog.Category.ARMOR)) continue;
                total++;
                if (e.unlocked()) unlocked++;
            }
            // Unlocked over total, for example "3/5"; a tab with no matching entries shows no
            // pill.
            return total == 0 ? null : Component.m_237113_(unlocked + "/" + total);
        }
        return Component.m_237113_(String.valueOf(ComboCatalog.entries(category).size()));
    }

    /** The permanent left rail. Controls sits below a separator. */
    private void renderSidebar(GuiGraphics g, int mouseX, int mouseY) {
        // The rail fills the space from the body top down to GAP above the footer.
        int x = this.px + 8;
        int y = bodyTop();
        int w = sideW();
        int h = footerY() - GAP - y;
        int rowH = 18;
        int gap = 2;
        int sep = 6;
        ComboCatalog.Category[] all = ComboCatalog.Category.values();
        // Rail content height is 20 pixels per tab plus the 6-pixel separator gap before controls.
        int total = all.length * (rowH + gap) + sep;
        this.sideScroll.setContent(total, h);
        int off = this.sideScroll.offset();

        // The scissor area and ui.clip share the rail's bounds, so scrolled-out rows neither draw
        // nor take clicks outside it.
        g.m_280588_(x, y, x + w, y + h);
        this.ui.clip(y, y + h);
        // The finally block undoes both clips even if a row's drawing throws, so later drawing is
        // not left clipped.
        try {
            int ry = y - off;
            for (ComboCatalog.Category category : all) {
                if (category == ComboCatalog.Category.CONTROLS) {
                    // A faint rule inside the separator gap sets the controls tab apart from the
                    // content tabs.
                    GalaxyUi.separator(g, x + 4, x + w - 4, ry + sep / 2 - 1,
                            GalaxyColors.fade(0xFF8A8AA0, 0.5f));
                    ry += sep;
                }
                // Only rows on screen are drawn.
                if (ry + rowH > y && ry < y + h) {
                    this.ui.sideTab(g, x, ry, w, rowH, catName(category), badge(category),
                            category == this.tab, category.color, mouseX, mouseY,
                            () -> select(category));
                }
                // Advances for every tab, drawn or not, so positions stay right below skipped
                // rows.
                ry += rowH + gap;
            }
        } finally {
            this.ui.unclip();
            g.m_280618_();
        }
        // The rail's scrollbar sits in the 6-pixel gap between rail and content.
        this.sideScroll.drawBar(g, x + w + 2, y, h);
    }

    /** Compact layout: one clickable row — prev | current   i/N ▼ | next. */
    private void renderNav(GuiGraphics g, int mouseX, int mouseY) {
        // The nav row spans the panel less 8-pixel margins, with an 18-pixel arrow button at each
        // end.
        int x = this.px + 8;
        int y = bodyTop();
        int w = this.pw - 16;
        int h = 16;
        this.ui.button(g, x, y, 18, h, PREV, 0xFF8A8AA0, true, mouseX, mouseY, () -> step(-1));
        this.ui.button(g, x + w - 18, y, 18, h, NEXT, 0xFF8A8AA0, true, mouseX, mouseY, () -> step(1));

        // The middle area starts 4 pixels after the left button and ends 4 pixels before the right
        // one, hence w - 44.
        int mx = x + 22;
        int mw = w - 44;
        boolean hover = this.ui.hover(mouseX, mouseY, mx, y, mw, h);
        GalaxyUi.card(g, mx, y, mw, h, this.picker ? 0xE02A2238 : hover ? 0xD0202030 : 0xC0141420,
                GalaxyColors.fade(this.tab.color, this.picker || hover ? 0.95f : 0.6f));
        g.m_280509_(mx + 1, y + 2, mx + 3, y + h - 2, this.tab.color);   // the category's colour, as a rail tab shows it

        // A one-based position such as "2/N", followed by an up or down mark showing whether the
        // picker is open.
        Component idx = Component.m_237113_(
                (this.tab.ordinal() + 1) + "/" + ComboCatalog.Category.values().length
                        + (this.picker ? " \u25B2" : " \u25BC"));
        int iw = this.f_96547_.m_92852_(idx);
        g.m_280614_(this.f_96547_, idx, mx + mw - iw - 5, y + 4, 0xFF8A8AA0, false);
        // The tab name is clipped to the space left of the position text, with at least 10 pixels
        // kept.
        GalaxyUi.clipped(g, GalaxyUi.bold(catName(this.tab)), mx + 7, y + 4, Math.max(10, mw - iw - 16), -855305);
        // The whole middle area flips the picker open or shut.
        this.ui.hit(mx, y, mw, h, () -> this.picker = !this.picker);
    }

    /** Compact layout: the full tab list laid into the content area. */
    private void renderPicker(GuiGraphics g, int mouseX, int mouseY) {
        int x = contentX();
        int y = contentTop();
        int w = contentW();
        int h = contentH();
        GalaxyUi.card(g, x, y, w, h, 0xF00E0E18, GalaxyColors.fade(0xFFFFB84D, 0.5f));
        this.ui.hit(x, y, w, h, () -> this.picker = false);   // swallows click-through

        ComboCatalog.Category[] all = ComboCatalog.Category.values();
        // Two columns once the area is at least 200 pixels wide, one below that.
        int cols = w >= 200 ? 2 : 1;
        int rows = (all.length + cols - 1) / cols;
        int gap = 3;
        int colW = (w - 8 - gap * (cols - 1)) / cols;
        // Rows share the height left after 4-pixel margins and 3-pixel gaps, clamped to 12 to 18
        // pixels each; with seven tabs in two columns there would be four rows.
        int rowH = Mth.m_14045_((h - 8 - gap * (rows - 1)) / rows, 12, 18);

        for (int i = 0; i < all.length; i++) {
            ComboCatalog.Category category = all[i];
            int cx = x + 4 + (i % cols) * (colW + gap);
            int cy = y + 4 + (i / cols) * (rowH + gap);
            if (cy + rowH > y + h) break;   // the nav remains the way out
            this.ui.sideTab(g, cx, cy, colW, rowH, catName(category), badge(category),
                    category == this.tab, category.color, mouseX, mouseY, () -> select(category));
        }
    }

    private void renderContent(GuiGraphics g, int mouseX, int mouseY) {
        int x = contentX();
        int y = contentTop();
        int w = contentW();
        int h = contentH();
        // The content card's border uses the active tab's colour, faded.
        GalaxyUi.card(g, x, y, w, h, 0xA0101018, GalaxyColors.fade(this.tab.color, 0.25f));

        // Scroll content is the laid-out column height, against the card height less its 1-pixel
        // border on each side.
        this.scroll.setContent(this.contentHeight, h - 2);
        int off = this.scroll.offset();
        int ix = x + PAD;
        int iw = innerW();

        g.m_280588_(x + 1, y + 1, x + w - 1, y + h - 1);
        this.ui.clip(y + 1, y + h - 1);
        try {
            // by walks down the column in the same steps ensureLayout used, starting PAD below the
            // card top and shifted by the scroll offset.
            int by = y + PAD - off;
            for (Block block : this.blocks) {
                // Blocks entirely off-screen are skipped.
                if (by + block.h >= y && by <= y + h) {
                    // Each visible block draws at the padded left edge with the same inner width
                    // it was laid out for.
                    block.render(g, ix, by, iw, mouseX, mouseY);
                }
                by += block.h + PAD - 1;
            }
        } finally {
            this.ui.unclip();
            g.m_280618_();
        }
        // Scrollbar drawn inside the card's right edge, in the 4 pixels that innerW reserves.
        this.scroll.drawBar(g, x + w - 4, y + 2, h - 4);
    }

    private void renderFooter(GuiGraphics g, int mouseX, int mouseY) {
        // Footer widgets are placed right to left, each shrinking the space left for the hint text
        // on the left.
        int y = footerY();
        int x = this.px + 8;
        int w = this.pw - 16;
        long now = System.currentTimeMillis();

        // While a bind is in progress the footer shows only the listening prompt and registers no
        // buttons this frame.
        if (this.rebinder.active()) {
            KeyMapping target = this.rebinder.target();
            Component name = target == null ? Component.m_237119_() : Component.m_237115_(target.m_90860_());
            // pulse is 0.65 plus 0.35 times a periodic value of the clock; the clock is taken
            // modulo 100000 before the float division to keep the argument small.
            float pulse = 0.65f + 0.35f * Mth.m_14031_((now % 100_000) / 160f);
            GalaxyUi.clipped(g, Component.m_237110_("evsatec.combos.controls.listening", name),
                    x, y + 4, w, GalaxyColors.lerpArgb(0xFFFFB84D, -1, 1f - pulse));
            return;
        }

        int right = x + w;
        if (this.tab == ComboCatalog.Category.CONTROLS) {
            // The button shows its confirm label, in red, only while the first click's
            // three-second window is still open.
            boolean armed = now < this.resetArmedUntil;
            Component label = armed ? RESET_ALL_CONFIRM : RESET_ALL;
            // Each footer button is its label width plus 14, capped at a share of the footer: half
            // for reset-all, a third for go-to-controls, a quarter for the rest.
            int bw = Math.min(w / 2, this.f_96547_.m_92852_(label) + 14);
            this.ui.button(g, right - bw, y, bw, 15, label, armed ? 0xFFFF5A5A : 0xFFFFB84D, true,
                    mouseX, mouseY, this::resetAll);
            // The reset-all tooltip shows while the pointer is over that button.
            if (this.ui.hover(mouseX, mouseY, right - bw, y, bw, 15)) this.ui.tooltip(List.of(RESET_ALL_TIP));
            right -= bw + 6;
        } else {
            // Tabs other than controls get a shortcut that selects the controls tab.
            int bw = Math.min(w / 3, this.f_96547_.m_92852_(GOTO_CONTROLS) + 14);
            this.ui.button(g, right - bw, y, bw, 15, GOTO_CONTROLS, 0xFF8A8AA0, true, mouseX, mouseY,
                    () -> select(ComboCatalog.Category.CONTROLS));
            right -= bw + 6;
        }
        // The player's own custom combos.
        if (this.tab == ComboCatalog.Category.MASTERS && CustomComboClient.available()) {
            // Shown only on the masters tab, and only when CustomComboClient.available() is true.
            int ew = Math.min(w / 4, this.f_96547_.m_92852_(MY_COMBOS) + 14);
            this.ui.button(g, right - ew, y, ew, 15, MY_COMBOS, 0xFFC68CFF, true, mouseX, mouseY,
                    () -> CustomComboClient.requestOpen(this));
            right -= ew + 6;
        }
        // The tutorial button appears on every tab.
        int tw = Math.min(w / 4, this.f_96547_.m_92852_(TUTORIAL) + 14);
        this.ui.button(g, right - tw, y, tw, 15, TUTORIAL, 0xFF7FE0FF, true, mouseX, mouseY,
                () -> TutorialClient.openMenu(this));
        right -= tw + 6;

        // A live toast replaces the hint and is drawn green; otherwise the hint matches the tab.
        boolean toasting = now < this.toastUntil;
        Component left = toasting ? this.toast
                : this.tab == ComboCatalog.Category.CONTROLS ? HINT_CONTROLS : HINT;
        // The left text gets whatever width the buttons left, at least 10 pixels, and is clipped
        // to it.
        GalaxyUi.clipped(g, left, x, y + 4, Math.max(10, right - x), toasting ? 0xFF7CFC72 : 0xFF5A5A70);
    }

    /** Draws wrapped lines, returns the y after the last one. */
    private int lines(GuiGraphics g, List<FormattedCharSequence> lines, int x, int y, int color) {
        // Each line advances y by LINE, so the returned y is the input y plus LINE times the line
        // count.
        for (FormattedCharSequence line : lines) {
            g.m_280649_(this.f_96547_, line, x, y, color, true);
            y += LINE;
        }
        return y;
    }

    private List<FormattedCharSequence> split(Component text, int w) {
        // Wrap width never drops below 10, so very narrow layouts still produce lines instead of
        // failing.
        return this.f_96547_.m_92923_(text, Math.max(10, w));
    }

    /** One labelled line: colour-tinted bold label, then the body text. */
    private static Component field(String labelKey, int labelRgb, Component body) {
        // The label takes the given RGB and is bold; a single space separates it from the body.
        MutableComponent label = Component.m_237115_(labelKey)
                .m_130938_(s -> s.m_178520_(labelRgb).m_131136_(true));
        return Component.m_237119_().m_7220_(label).m_130946_(" ").m_7220_(body);
    }

    // --- input ----------------------------------------------------------------

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The rebinder gets clicks first, before any widget can react.
        if (this.rebinder.active()) {
            // While listening, a click on the cap or any non-left button is bound;
            // any other left click cancels.
            int[] cap = this.listenCap;
            // listenCap is non-null only when the listening cap was drawn within the visible clip
            // this frame.
            boolean onCap = cap != null && ComboWidgets.over(mouseX, mouseY, cap[0], cap[1], cap[2], cap[3]);
            if (button != 0 || onCap) {
                this.rebinder.mouseClicked(button);
                return true;
            }
            // Cancel and fall through, so the same left click can still press a button or switch
            // tabs.
            this.rebinder.cancel();
        }
        // Only the left button reaches the widget targets; other buttons go to super.
        if (button == 0 && this.ui.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // With the compact popup open the wheel is consumed and does nothing.
        if (this.picker && !wide()) return true;   // the open popup owns the wheel
        // This rectangle matches the rail renderSidebar draws, so the wheel scrolls the rail when
        // over it.
        if (wide() && ComboWidgets.over(mouseX, mouseY, this.px + 8, bodyTop(), sideW(), footerY() - GAP - bodyTop())) {
            this.sideScroll.scroll(delta, 12);
            return true;
        }
        // Everywhere else the wheel scrolls the content, two lines per step.
        this.scroll.scroll(delta, LINE * 2);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A bind in progress gets every key first.
        if (this.rebinder.keyPressed(keyCode, scanCode)) return true;

        // Escape with the picker open closes only the popup, not the screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && this.picker) {
            this.picker = false;
            return true;
        }
        // The bound open key closes the menu again.
        if (!ComboClient.KEY.m_90862_() && ComboClient.KEY.m_90832_(keyCode, scanCode)) {
            // Reached only when ComboClient.KEY.m_90862_() is false and the key matches it;
            // closing goes through the normal close path.
            m_7379_();
            return true;
        }

        // Navigation keys are consumed; any other key goes to super, which still sees Escape when
        // the picker is shut.
        switch (keyCode) {
            // Tab and the side arrows page through the tabs.
            case GLFW.GLFW_KEY_TAB -> {
                // Tab steps forward, and backward when m_96638_() is true.
                step(m_96638_() ? -1 : 1);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                step(1);
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                step(-1);
                return true;
            }
            case GLFW.GLFW_KEY_DOWN -> {
                // Down passes -1 like a wheel turned down, so both move the content the same way.
                this.scroll.scroll(-1, LINE * 2);
                return true;
            }
            case GLFW.GLFW_KEY_UP -> {
                this.scroll.scroll(1, LINE * 2);
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_UP -> {
                this.scroll.page(-1);
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_DOWN -> {
                this.scroll.page(1);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                this.scroll.set(0);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                this.scroll.set(Double.MAX_VALUE);
                return true;
            }
            default -> {
                return super.m_7933_(keyCode, scanCode, modifiers);
            }
        }
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // Releases go to the rebinder first, as presses do.
        if (this.rebinder.keyReleased(keyCode, scanCode)) return true;
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    // --- blocks ---------------------------------------------------------------

    /** One measured chunk of the content column. */
    private abstract static class Block {
        /**
         * Height in pixels, written only by layout; render and the column walk read it, so layout
         * must run first.
         */
        int h;

        abstract void layout(int width);

        abstract void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY);
    }

    /**
     * Title in the tab colour, a faded rule, then the grey intro text.
     */
    private final class Header extends Block {
        private final Component title;
        private final Component intro;
        private final int color;
        private List<FormattedCharSequence> titleLines = List.of();
        private List<FormattedCharSequence> introLines = List.of();

        Header(ComboCatalog.Category category) {
            this.title = GalaxyUi.bold(Component.m_237115_(category.key));
            this.intro = Component.m_237110_(category.introKey(), ComboCatalog.introArgs(category));
            this.color = category.color;
        }

        @Override
        void layout(int w) {
            this.titleLines = split(this.title, w);
            this.introLines = split(this.intro, w);
            // Title lines, a 4-pixel gap holding the rule, intro lines, then 2 pixels: one line
            // each gives 10 + 4 + 10 + 2 = 26.
            this.h = this.titleLines.size() * LINE + 4 + this.introLines.size() * LINE + 2;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            int cy = lines(g, this.titleLines, x, y, this.color);
            GalaxyUi.separator(g, x, x + w, cy + 1, GalaxyColors.fade(this.color, 0.6f));
            lines(g, this.introLines, x, cy + 4, 0xFF8A8AA0);
        }
    }

    /** A clickable banner (all toggles off → jump to prefs). */
    private final class Notice extends Block {
        /**
         * A clickable banner whose click runs the given action.
         */
        private final Component text;
        private final Runnable action;
        private List<FormattedCharSequence> textLines = List.of();

        Notice(Component text, Runnable action) {
            this.text = text;
            this.action = action;
        }

        @Override
        void layout(int w) {
            this.textLines = split(this.text, w - 12);
            // Text wraps 12 narrower than the card to keep its 6-pixel side insets; one line gives
            // 6 + 10 + 4 = 20.
            this.h = 6 + this.textLines.size() * LINE + 4;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            boolean hover = ComboMenuScreen.this.ui.hover(mouseX, mouseY, x, y, w, this.h);
            GalaxyUi.card(g, x, y, w, this.h, hover ? 0xD0401820 : 0xC0301418,
                    GalaxyColors.fade(0xFFFF5A5A, hover ? 1f : 0.7f));
            lines(g, this.textLines, x + 6, y + 6, -855305);
            // The whole banner is the click target, registered every frame it is drawn.
            ComboMenuScreen.this.ui.hit(x, y, w, this.h, this.action);
        }
    }

    /** A small coloured label with an optional hover tooltip. */
    private record Pill(Component text, int color, @Nullable List<Component> tip) {
        /**
         * Text width plus 8; layout uses this for sizing while drawing uses the width
         * GalaxyUi.pill returns.
         */
        int width() { return GalaxyUi.font().m_92852_(this.text) + 8; }
    }

    /**
     * One catalog entry as a card: title with pills, a rule, the how, requirement and use fields,
     * an optional scaling note, and an off note when disabled.
     */
    private final class EntryBlock extends Block {
        private final ComboCatalog.Entry entry;
        private final Component name;
        private final Component how;
        private final Component req;
        private final Component use;
        @Nullable private final Component scaleNote;
        private final boolean off;
        private final List<Pill> pills = new ArrayList<>();
        private List<FormattedCharSequence> titleLines = List.of();
        private List<FormattedCharSequence> howLines = List.of();
        private List<FormattedCharSequence> reqLines = List.of();
        private List<FormattedCharSequence> useLines = List.of();
        private List<FormattedCharSequence> scaleLines = List.of();
        private List<FormattedCharSequence> offLines = List.of();
        // Pill layout: inline beside the title when the pills fit in half the
        // row, otherwise their own row(s) under it (long names, many scales).
        private boolean pillsInline;
        private int pillsW;
        private int[] pillX = new int[0];
        private int[] pillRow = new int[0];
        private int pillRows;

        EntryBlock(ComboCatalog.Entry entry) {
            this.entry = entry;
            // The argument supplier is read once here, so the card's texts keep these values until
            // the next rebuild.
            Object[] args = entry.args.get();
            this.name = GalaxyUi.bold(Component.m_237110_(entry.id, args));
            this.how = field("evsatec.combos.field.how", HOW_RGB, Component.m_237110_(entry.howKey(), args));
            this.req = field("evsatec.combos.field.req", REQ_RGB, Component.m_237110_(entry.reqKey(), args));
            this.use = field("evsatec.combos.field.use", USE_RGB, Component.m_237110_(entry.useKey(), args));
            this.scaleNote = entry.scaleKey == null ? null
                    : field("evsatec.combos.field.scale", SCALE_RGB, Component.m_237110_(entry.scaleKey, args));
            // A card is off only when the entry has an enabled check and it reports false; no
            // check counts as on.
            this.off = entry.enabled != null && !entry.enabled.getAsBoolean();
            if (this.off) {
                this.pills.add(new Pill(OFF_PILL, 0xFFFF5A5A, List.of(OFF_NOTE)));
            }
            // The race pill shows when the entry's race equals the lowercase race read at rebuild;
            // a null race on either side shows no pill.
            if (entry.race != null && entry.race.equals(ComboMenuScreen.this.race)) {
                this.pills.add(new Pill(YOUR_RACE, 0xFFFFB84D, null));
            }
            // One pill per scale, each with a tooltip of its label in the scale's colour and a tip
            // text.
            for (ComboCatalog.Scale s : entry.scales) {
                Component label = Component.m_237115_(s.key);
                this.pills.add(new Pill(label, s.color, List.of(
                        label.m_6881_().m_130938_(st -> st.m_178520_(s.color & 0xFFFFFF)),
                        Component.m_237115_(s.tipKey()))));
            }
        }

        @Override
        void layout(int w) {
            // Text width is the card less its 8-pixel left inset and 6-pixel right inset.
            int tw = w - 8 - 6;
            int n = this.pills.size();
            int sum = 0;
            for (Pill p : this.pills) sum += p.width();
            this.pillsW = sum + Math.max(0, n - 1) * 3;
            // Pills sit inline only if they fit half the text width: at w = 300, tw is 286, and
            // pills of 40 and 50 total 93, which fits under 143, leaving the title 286 - 93 - 6 =
            // 187.
            this.pillsInline = n > 0 && this.pillsW <= tw / 2;
            this.titleLines = split(this.name, this.pillsInline ? tw - this.pillsW - 6 : tw);

            // The title row is 5 pixels from the top and at least 11 high when pills are inline,
            // the height of a pill.
            int y = 5
                    + Math.max(this.titleLines.size() * LINE, this.pillsInline ? 11 : 0);
            this.pillX = new int[n];
            this.pillRow = new int[n];
            this.pillRows = 0;
            // Wrapping places pills left to right and starts a new row when one would overflow,
            // unless it is first in its row: with tw 100, pills of 60 and 50 go to row 0 at x 0,
            // then row 1 at x 0, since 63 + 50 > 100.
            if (!this.pillsInline && n > 0) {
                int cx = 0;
                int row = 0;
                for (int i = 0; i < n; i++) {
                    int pillW = this.pills.get(i).width();
                    if (cx > 0 && cx + pillW > tw) {
                        row++;
                        cx = 0;
                    }
                    this.pillX[i] = cx;
                    this.pillRow[i] = row;
                    cx += pillW + 3;
                }
                this.pillRows = row + 1;
                // Each wrapped pill row takes 13 pixels, plus a 2-pixel gap under the title.
                y += 2 + this.pillRows * 13;
            }
            // The 3 pixels here hold the rule drawn at cy - 2 in render.
            y += 3;   // separator

            this.howLines = split(this.how, tw);
            y += this.howLines.size() * LINE + 2;
            this.reqLines = split(this.req, tw);
            y += this.reqLines.size() * LINE + 2;
            this.useLines = split(this.use, tw);
            y += this.useLines.size() * LINE + 2;
            this.scaleLines = this.scaleNote == null ? List.of() : split(this.scaleNote, tw);
            if (!this.scaleLines.isEmpty()) y += this.scaleLines.size() * LINE + 2;
            this.offLines = this.off ? split(OFF_NOTE, tw) : List.of();
            if (!this.offLines.isEmpty()) y += this.offLines.size() * LINE + 2;

            // A 5-pixel bottom inset less the 2-pixel gap already added after the last field.
            this.h = y + 5 - 2;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            ComboWidgets ui = ComboMenuScreen.this.ui;
            boolean hover = ui.hover(mouseX, mouseY, x, y, w, this.h);
            // A disabled card is drawn in red instead of its category colour.
            int accent = this.off ? 0xFFFF5A5A : this.entry.category.color;
            GalaxyUi.card(g, x, y, w, this.h, hover ? 0xD0242438 : 0xC0181826,
                    GalaxyColors.fade(accent, hover ? 0.7f : 0.3f));
            g.m_280509_(x + 1, y + 3, x + 3, y + this.h - 3, GalaxyColors.fade(accent, 0.85f));  // category stripe

            int cx = x + 8;
            int tw = w - 8 - 6;
            int cy = y + 5;
            if (this.pillsInline) {
                // Inline pills are right-aligned, ending 6 pixels inside the card edge.
                int pxx = x + w - 6 - this.pillsW;
                for (Pill p : this.pills) {
                    pxx += drawPill(g, p, pxx, cy - 1, mouseX, mouseY) + 3;
                }
            } else if (!this.pills.isEmpty()) {
                // Wrapped pills start 2 pixels under the title, matching the layout pass.
                int top = cy + this.titleLines.size() * LINE + 2;
                for (int i = 0; i < this.pills.size(); i++) {
                    drawPill(g, this.pills.get(i), cx + this.pillX[i], top + this.pillRow[i] * 13, mouseX, mouseY);
                }
            }
            lines(g, this.titleLines, cx, cy, this.off ? 0xFF8A8AA0 : -855305);
            // These y steps mirror layout; changing one side without the other misaligns the
            // fields against the card's height.
            cy += Math.max(this.titleLines.size() * LINE, this.pillsInline ? 11 : 0);
            if (!this.pillsInline && !this.pills.isEmpty()) cy += 2 + this.pillRows * 13;
            cy += 3;

            // The rule sits inside the 3-pixel gap, just above the first field.
            GalaxyUi.separator(g, cx, cx + tw, cy - 2, GalaxyColors.fade(accent, 0.3f));
            cy = lines(g, this.howLines, cx, cy, -855305) + 2;
            cy = lines(g, this.reqLines, cx, cy, SOFT_TEXT) + 2;
            cy = lines(g, this.useLines, cx, cy, -855305) + 2;
            if (!this.scaleLines.isEmpty()) cy = lines(g, this.scaleLines, cx, cy, SOFT_TEXT) + 2;
            if (!this.offLines.isEmpty()) lines(g, this.offLines, cx, cy, 0xFFFF5A5A);
        }

        /** Draws one pill, arms its hover tooltip, returns its width. */
        private int drawPill(GuiGraphics g, Pill p, int x, int y, int mouseX, int mouseY) {
            // The hover box is the drawn width by 11 pixels, the same height the inline row
            // reserves.
            int w = GalaxyUi.pill(g, p.text(), x, y, 0xC0101018, p.color());
            if (p.tip() != null && ComboMenuScreen.this.ui.hover(mouseX, mouseY, x, y, w, 11)) {
                ComboMenuScreen.this.ui.tooltip(p.tip());
            }
            return w;
        }
    }

    /** A labelled underline splitting the controls table. */
    private final class Section extends Block {
        /**
         * A coloured heading with a rule under it, splitting the controls list into sections.
         */
        private final Component label;
        private final int color;
        private List<FormattedCharSequence> labelLines = List.of();

        Section(Component label, int color) {
            this.label = GalaxyUi.bold(label);
            this.color = color;
        }

        @Override
        void layout(int w) {
            this.labelLines = split(this.label, w);
            // 6 pixels above, the label lines, and 3 below for the rule: one line gives 19.
            this.h = 6 + this.labelLines.size() * LINE + 3;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            int cy = lines(g, this.labelLines, x, y + 6, this.color);
            GalaxyUi.separator(g, x, x + w, cy + 1, GalaxyColors.fade(this.color, 0.55f));
        }
    }

    /** One binding: name (+ a second line when it is situational), key cap,
     *  reset, and a clash line when the key is shared. */
    private final class KeyRow extends Block {
        /**
         * One key binding: name and optional situational line, the key cap, a reset button, and a
         * clash line under them when needed.
         */
        private final KeyMapping km;
        private final Component name;
        @Nullable private final Component sub;
        private final ComboKeys.ClashInfo clash;
        @Nullable private final Component clashText;
        private List<FormattedCharSequence> nameLines = List.of();
        private List<FormattedCharSequence> subLines = List.of();
        private List<FormattedCharSequence> clashLines = List.of();
        private int keyW;
        private int top;   // height of the name/cap row

        KeyRow(KeyMapping km) {
            this.km = km;
            this.name = Component.m_237115_(km.m_90860_());
            // The situational line appears only on galaxy keys that ComboKeys marks as
            // situational.
            this.sub = ComboKeys.isGalaxy(km) && ComboKeys.situational(km) ? SITUATIONAL : null;
            // Clash state is read once per build; the tick handler's periodic rebuild re-reads it.
            this.clash = ComboKeys.clashOf(km);
            this.clashText = clashText(this.clash);
        }

        private int clashColor() {
            // Red for a conflict, yellow for any other clash kind.
            return this.clash.kind() == ComboKeys.Clash.CONFLICT ? 0xFFFF5A5A : 0xFFFFD54A;
        }

        @Override
        void layout(int w) {
            // The cap is sized for the wider of its key label and the rebinder label, so it keeps
            // its width when listening starts.
            int labelW = Math.max(ComboMenuScreen.this.f_96547_.m_92852_(this.km.m_90863_()),
                    ComboMenuScreen.this.f_96547_.m_92852_(ComboMenuScreen.this.rebinder.label()));
            // Label width plus 14, clamped to between 50 and 45 percent of the row, the latter
            // kept between 50 and 130: at w 200 a 40-pixel label gives 54.
            this.keyW = Mth.m_14045_(labelW + 14, 50, Math.max(50, Math.min(130, w * 45 / 100)));
            // The name gets what is left after the cap, the 15-pixel reset button and 16 pixels of
            // gaps.
            int nameW = w - this.keyW - 15 - 16;   // key cap + gap + reset + gap
            this.nameLines = split(this.name, nameW);
            this.subLines = this.sub == null ? List.of() : split(this.sub, nameW);
            this.clashLines = this.clashText == null ? List.of() : split(this.clashText, w - 10);
            // The name/cap row is as tall as the text, but never shorter than the cap.
            this.top = Math.max(KEY_H, (this.nameLines.size() + this.subLines.size()) * LINE);
            // 3 pixels above and below, plus the clash lines and a 2-pixel gap when present.
            this.h = 3 + this.top + (this.clashLines.isEmpty() ? 0 : 2 + this.clashLines.size() * LINE)
                    + 3;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            ComboMenuScreen s = ComboMenuScreen.this;
            // True only for the row whose key the rebinder is currently binding.
            boolean listening = s.rebinder.isTarget(this.km);
            boolean hover = s.ui.hover(mouseX, mouseY, x, y, w, this.h);

            boolean conflict = this.clash.kind() == ComboKeys.Clash.CONFLICT;
            // Border priority: listening in orange, then a conflict in red, then grey that
            // brightens on hover.
            int border = listening ? GalaxyColors.fade(0xFFFFB84D, 0.9f)
                    : conflict ? GalaxyColors.fade(0xFFFF5A5A, 0.6f)
                    : GalaxyColors.fade(0xFF8A8AA0, hover ? 0.4f : 0.15f);
            GalaxyUi.card(g, x, y, w, this.h, listening ? 0xD02A2238 : hover ? 0xA0202030 : 0x60141420, border);

            int textH = (this.nameLines.size() + this.subLines.size()) * LINE;
            // Text is centred vertically in the top row: top 15 and one 10-pixel line give an
            // offset of (15 - 10) / 2 = 2, plus 1.
            int ny = y + 3 + (this.top - textH) / 2 + 1;
            ny = s.lines(g, this.nameLines, x + 5, ny, -855305);
            s.lines(g, this.subLines, x + 5, ny, 0xFF5A5A70);

            // Right side: [key cap][reset], both vertically centred on the text.
            // The cap is red when it duplicates another binding.
            int resetX = x + w - 4 - 15;
            // The cap sits 3 pixels left of the reset button, both centred in the top row.
            int keyX = resetX - 3 - this.keyW;
            int keyY = y + 3 + (this.top - KEY_H) / 2;
            Component label = listening ? s.rebinder.label() : this.km.m_90863_();
            // Cap text colour: grey when km.m_90862_() is true, else red for a conflict, yellow
            // for any other clash, near-white otherwise.
            int color = this.km.m_90862_() ? 0xFF8A8AA0
                    : conflict ? 0xFFFF5A5A
                    : this.clash.kind() != ComboKeys.Clash.NONE ? 0xFFFFD54A : 0xFFE8E8F0;
            // Clicking the cap starts a bind for this key.
            s.ui.keyCap(g, keyX, keyY, this.keyW, KEY_H, label, color, listening, mouseX, mouseY,
                    () -> s.rebinder.start(this.km));
            // The listening cap is recorded only when its centre is inside the visible clip, so a
            // click on a cap scrolled out of view does not bind.
            if (listening && s.ui.visible(keyY + 7.5)) s.listenCap = new int[]{keyX, keyY, this.keyW, KEY_H};
            // The name, default key and change hint show on hover, but not while this row is
            // listening.
            if (!listening && s.ui.hover(mouseX, mouseY, keyX, keyY, this.keyW, KEY_H)) {
                s.ui.tooltip(List.of(this.name.m_6881_()
                                .m_130938_(st -> st.m_178520_(0xFFB84D)),
                        Component.m_237110_("evsatec.combos.controls.default", ComboKeys.defaultName(this.km)),
                        CHANGE_TIP));
            }

            // The reset button is enabled only when km.m_90864_() is false, and its tooltip shows
            // only then.
            boolean canReset = !this.km.m_90864_();
            s.ui.button(g, resetX, keyY, 15, 15, RESET_ONE, 0xFFFFB84D, canReset, mouseX, mouseY,
                    () -> s.resetOne(this.km));
            if (canReset && s.ui.hover(mouseX, mouseY, resetX, keyY, 15, 15)) {
                s.ui.tooltip(List.of(Component.m_237110_("evsatec.combos.controls.reset_one",
                        ComboKeys.defaultName(this.km))));
            }

            if (!this.clashLines.isEmpty()) {
                // The clash text starts 2 pixels under the top row, in the clash colour.
                s.lines(g, this.clashLines, x + 5, y + 3 + this.top + 2, clashColor());
            }
        }
    }

    /** "Conflicts with …" / "Shared with …" — null when clean. */
    @Nullable
    private static Component clashText(ComboKeys.ClashInfo info) {
        // No text for a NONE clash or an empty partner list.
        if (info.kind() == ComboKeys.Clash.NONE || info.with().isEmpty()) return null;
        Component other = Component.m_237115_(info.with().get(0).m_90860_());
        return switch (info.kind()) {
            // Only the first partner is named; three conflicting keys show the first one and a
            // count of 2 more.
            case CONFLICT -> info.with().size() > 1
                    ? Component.m_237110_("evsatec.combos.controls.conflict_more", other, info.with().size() - 1)
                    : Component.m_237110_("evsatec.combos.controls.conflict", other);
            case SHARED -> Component.m_237110_("evsatec.combos.controls.shared", other);
            case CREATIVE -> Component.m_237110_("evsatec.combos.controls.shared_creative", other);
            default -> null;
        };
    }

    /** One on/off switch on a card; the whole card flips it. */
    private final class ToggleRow extends Block {
        /**
         * One config switch whose card and switch widget both flip it.
         */
        private final ComboCatalog.Toggle toggle;
        private final Component name;
        private final Component desc;
        private List<FormattedCharSequence> nameLines = List.of();
        private List<FormattedCharSequence> descLines = List.of();
        private int toggleW;

        ToggleRow(ComboCatalog.Toggle toggle) {
            this.toggle = toggle;
            this.name = Component.m_237115_(toggle.nameKey());
            this.desc = Component.m_237115_(toggle.descKey());
        }

        @Override
        void layout(int w) {
            // Width fits the wider of the on and off labels, so the switch does not resize when
            // flipped.
            this.toggleW = ComboWidgets.toggleWidth(ON, OFF);
            int textW = w - this.toggleW - 14;
            this.nameLines = split(this.name, textW);
            this.descLines = split(this.desc, textW);
            // At least 12 pixels of text height with 4 pixels above and below.
            this.h = 4 + Math.max(12, (this.nameLines.size() + this.descLines.size()) * LINE) + 4;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            ComboMenuScreen s = ComboMenuScreen.this;
            // Read live every frame, so a flip shows on the next frame without a rebuild.
            boolean on = this.toggle.get().getAsBoolean();
            boolean hover = s.ui.hover(mouseX, mouseY, x, y, w, this.h);
            GalaxyUi.card(g, x, y, w, this.h, hover ? 0xA0202030 : 0x60141420,
                    GalaxyColors.fade(on ? 0xFF7CFC72 : 0xFF8A8AA0, hover ? 0.5f : 0.2f));
            int cy = s.lines(g, this.nameLines, x + 5, y + 4, on ? -855305 : 0xFF8A8AA0);
            s.lines(g, this.descLines, x + 5, cy, 0xFF5A5A70);

            Runnable flip = () -> s.flip(this.toggle);
            s.ui.hit(x, y, w, this.h, flip);   // text strip too — the whole card is the target
            s.ui.toggle(g, x + w - this.toggleW - 5, y + 4,
                    on, ON, OFF, mouseX, mouseY, flip);
        }
    }

    /** One informational line with a destination button on the right. */
    private final class ActionRow extends Block {
        /**
         * A grey text line with a button on the right that runs the given action.
         */
        private final Component text;
        private final Component label;
        private final Runnable action;
        private List<FormattedCharSequence> textLines = List.of();
        private int buttonW;

        ActionRow(Component text, Component label, Runnable action) {
            this.text = text;
            this.label = label;
            this.action = action;
        }

        @Override
        void layout(int w) {
            // The button is its label width plus 14, capped at half the row, and the text gets the
            // rest less 14.
            this.buttonW = Math.min(w / 2, ComboMenuScreen.this.f_96547_.m_92852_(this.label) + 14);
            this.textLines = split(this.text, w - this.buttonW - 14);
            this.h = 4 + Math.max(15, this.textLines.size() * LINE) + 4;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            ComboMenuScreen s = ComboMenuScreen.this;
            GalaxyUi.card(g, x, y, w, this.h, 0x60141420, GalaxyColors.fade(0xFF8A8AA0, 0.15f));
            int textH = this.textLines.size() * LINE;
            // Single-line text is centred in the 15-pixel button band: one line offsets (15 - 10)
            // / 2 = 2, plus 1.
            s.lines(g, this.textLines, x + 5,
                    y + 4 + Math.max(0, (15 - textH) / 2) + 1, 0xFF8A8AA0);
            // The button is centred vertically in the row whatever the text height.
            int by = y + (this.h - 15) / 2;
            s.ui.button(g, x + w - this.buttonW - 5, by, this.buttonW, 15,
                    this.label, 0xFFFFB84D, true, mouseX, mouseY, this.action);
        }
    }

    /** One mastery or armor combo: name and status pills, input chips, effect,
     *  requirement, optional description and cooldown, and — where it applies —
     *  the armor on/off button or the ki-link slot button. Locked rows keep
     *  their colours with a dimmed tint. */
    private final class MeleeCard extends Block {
        /**
         * One mastery or armor entry as a card; its layout and render walk the same sequence of
         * sections.
         */
        private final MeleeListS2C.Entry entry;
        private final int color;       // opaque RGB of the move's colour
        private final Component name;
        private final char[] tokens;
        private final Component how;
        private final Component  effect;
        private final Component  req;
        @Nullable private final Component  desc;
        @Nullable private final Component ready;    // live cooldown line, not a pill
        private final List<Pill> pills = new ArrayList<>();
        private List<FormattedCharSequence> titleLines = List.of();
        private List<FormattedCharSequence> howLines = List.of();
        private List<FormattedCharSequence> effectLines = List.of();
        private List<FormattedCharSequence> reqLines = List.of();
        private List<FormattedCharSequence> descLines = List.of();
        private List<FormattedCharSequence> readyLines = List.of();
        private boolean pillsInline;
        private int pillsW;
        private int[] pillX = new int[0];      // per-pill position inside the wrapped block
        private int[] pillRow = new int[0];
        private int pillRows;
        private int[] chipX = new int[0];
        private int[] chipRow = new int[0];
        private int chipRows;
        // Ki-link slot: when this move can take one, a button at the card's foot
        // opens the picker. Armor cards never do.
        private final boolean kiSlot;
        private final boolean armor;
        private final boolean chosen;
        private final Component kiLabel;
        private final int kiColor;

        MeleeCard(MeleeListS2C.Entry entry, long listAgeMs, int chainGapTicks) {
            this.entry = entry;
            // The alpha byte is forced to full, whatever alpha the server's colour carried.
            this.color = 0xFF000000 | (entry.color() & 0xFFFFFF);
            this.name = GalaxyUi.bold(MeleeComboBanner.comboName(entry.nameKey(), entry.name()));
            // The input string becomes the chip tokens once, here at build time.
            this.tokens = MeleeComboBanner.tokens(entry.input());

            Component master = MeleeComboBanner.masterName(entry.masterKey(), entry.masterName());
            int rgb = this.color & 0xFFFFFF;
            this.armor = isArmor(entry);
            // For armor entries a positive haveRank is read as the set's moves being on.
            this.chosen = this.armor && entry.haveRank() > 0;

            // An armor card's first pill shows set state: not worn in red, on in green, off in
            // grey.
            if (this.armor) {
                // The set's state speaks first: not worn, worn but off, or on.
                if (!entry.unlocked()) {
                    this.pills.add(new Pill(ARMOR_NO_SET, 0xFFFF5A5A, List.of(ARMOR_NO_SET_TIP)));
                } else if (this.chosen) {
                    this.pills.add(new Pill(ARMOR_ON, 0xFF7CFC72, null));
                } else {
                    this.pills.add(new Pill(ARMOR_OFF, 0xFF8A8AA0, null));
                }
            } else if (entry.unlocked()) {
                this.pills.add(new Pill(MELEE_UNLOCKED, 0xFF7CFC72, null));
            } else {
                this.pills.add(new Pill(Component.m_237110_("evsatec.melee.menu.locked_pill",
                        entry.rank()), 0xFFFF5A5A, List.of(MELEE_LOCKED_TIP)));
            }
            // Every card also gets cooldown, multiplier and tone pills, each with its own tooltip.
            this.pills.add(new Pill(Component.m_237110_("evsatec.melee.menu.cooldown_pill",
                    entry.cooldownSeconds()), 0xFF8A8AA0, List.of(MELEE_COOLDOWN_TIP)));
            this.pills.add(new Pill(Component.m_237110_("evsatec.melee.menu.mult_pill", mult(entry.mult())),
                    0xFFFFB84D, List.of(MELEE_MULT_TIP)));
            // Tone values 2 and 3 show the purple label and colour; every other value shows the
            // mono one.
            boolean purple = entry.tone() == 2 || entry.tone() == 3;
            this.pills.add(new Pill(Component.m_237115_(purple
                    ? "evsatec.melee.tone.purple" : "evsatec.melee.tone.mono"),
                    purple ? 0xFFB066FF : 0xFFE8E8F0, List.of(MELEE_TONE_TIP)));

            // The how line shows the chain gap in seconds.
            this.how = field("evsatec.combos.field.how", HOW_RGB,
                    Component.m_237110_("evsatec.melee.menu.how", seconds(chainGapTicks)));

            // Effect name and description both come from keys built from entry.effect(); the name
            // takes the move's colour.
            String fx = "evsatec.melee.effect." + entry.effect();
            this.effect = field("evsatec.melee.menu.field.effect", USE_RGB,
                    Component.m_237119_()
                            .m_7220_(Component.m_237115_(fx).m_130938_(s -> s.m_178520_(rgb).m_131136_(true)))
                            .m_7220_(Component.m_237113_(" \u2014 "))
                            .m_7220_(Component.m_237115_(fx + ".desc")));

            // Required master rank plus the player's own rank; armor says whether
            // the set is worn instead.
            MutableComponent r;
            // Armor requirements name the set and say whether it is worn; move requirements give
            // the rank and master, then the player's own rank or not-a-disciple text.
            if (this.armor) {
                r = Component.m_237110_("evsatec.armorcombo.menu.req",
                        master.m_6881_().m_130938_(s -> s.m_178520_(rgb)));
                r.m_130946_(" ").m_7220_(Component.m_237115_(entry.unlocked()
                        ? "evsatec.armorcombo.menu.have_set"
                        : "evsatec.armorcombo.menu.no_set"));
            } else {
                r = Component.m_237110_("evsatec.melee.menu.req", entry.rank(),
                        master.m_6881_().m_130938_(s -> s.m_178520_(rgb)));
                r.m_130946_(" ").m_7220_(entry.haveRank() > 0
                        ? Component.m_237110_("evsatec.melee.menu.have_rank", entry.haveRank())
                        : Component.m_237115_("evsatec.melee.menu.not_disciple"));
            }
            this.req = field("evsatec.combos.field.req", REQ_RGB, r);

            // A translated key, or a literal blurb (it contains a space); a bare
            // untranslated key is dropped.
            this.desc = entry.descKey().isEmpty() ? null
                    : I18n.m_118936_(entry.descKey())
                    ? Component.m_237115_(entry.descKey()).m_130940_(ChatFormatting.ITALIC)
                    : entry.descKey().indexOf(' ') >= 0
                    ? Component.m_237113_(entry.descKey()).m_130940_(ChatFormatting.ITALIC)
                    : null;

            // Remaining cooldown is the server's seconds less the whole seconds the list has aged:
            // 10 seconds with a 4200 ms age gives 6.
            int left = entry.readyInSeconds() - (int) (listAgeMs / 1000);
            this.ready = (entry.unlocked() && left > 0)
                    ? Component.m_237110_("evsatec.melee.menu.ready_in", left) : null;

            // Kind 1 is the value passed to every KiLinkClient call on this card, including the
            // picker in render.
            byte kind = 1;
            // Only unlocked, non-armor moves that KiLinkClient reports as eligible get a slot.
            this.kiSlot = !this.armor && entry.unlocked()
                    && KiLinkClient.eligible(kind, entry.id());
            KiLinkS2C.Tech tech = this.kiSlot ? KiLinkClient.linked(kind, entry.id()) : null;
            // Stale means a linked id is stored but no technique was found for it; the slot then
            // shows yellow stale text.
            boolean stale = this.kiSlot && tech == null
                    && !KiLinkClient.linkedId(kind, entry.id()).isEmpty();
            this.kiLabel = tech != null
                    ? Component.m_237110_("evsatec.kilink.slot.linked", KiLinkClient.techName(tech.name()))
                    : Component.m_237115_(stale ? "evsatec.kilink.slot.stale" : "evsatec.kilink.slot.empty");
            // A linked slot takes the technique's opaque colour; stale is yellow, empty is blue.
            this.kiColor = tech != null ? 0xFF000000 | (tech.color() & 0xFFFFFF)
                    : stale ? 0xFFFFD54A : 0xFF7FE0FF;
        }

        @Override
        void layout(int w) {
            ComboMenuScreen s = ComboMenuScreen.this;
            // Same title and pill rules as the catalog cards, from tw = w - 14 onward.
            int tw = w - 8 - 6;
            int n = this.pills.size();
            int sum = 0;
            for (Pill p : this.pills) sum += p.width();
            this.pillsW = sum + Math.max(0, n - 1) * 3;
            this.pillsInline = n > 0 && this.pillsW <= tw / 2;
            this.titleLines = s.split(this.name, this.pillsInline ? tw - this.pillsW - 6 : tw);

            // Title row height: 5 pixels of top inset, then the title lines or a pill's 11 pixels
            // when inline, whichever is taller.
            int y = 5 + Math.max(this.titleLines.size() * LINE, this.pillsInline ? 11 : 0);
            this.pillX = new int[n];
            this.pillRow = new int[n];
            this.pillRows = 0;
            if (!this.pillsInline && n > 0) {
                int cx = 0;
                int row = 0;
                for (int i = 0; i < n; i++) {
                    int pillW = this.pills.get(i).width();
                    if (cx > 0 && cx + pillW > tw) {
                        row++;
                        cx = 0;
                    }
                    this.pillX[i] = cx;
                    this.pillRow[i] = row;
                    cx += pillW + 3;
                }
                this.pillRows = row + 1;
                y += 2 + this.pillRows * 13;
            }
            y += 3;

            this.howLines = s.split(this.how, tw);
            y += this.howLines.size() * LINE + 2;

            // The input chip row, wrapping at the text width.
            int[] cx0 = new int[this.tokens.length];
            // Chips wrap the same way as pills, but each row is 26 pixels tall and chips are 12
            // apart.
            int[] cr = new int[this.tokens.length];
            int cx = 0;
            int row = 0;
            for (int i = 0; i < this.tokens.length; i++) {
                int cw = MeleeComboBanner.chipWidth(s.f_96547_, this.tokens[i], true);
                if (cx > 0 && cx + cw > tw) {
                    row++;
                    cx = 0;
                }
                cx0[i] = cx;
                cr[i] = row;
                // The 12-pixel step leaves room for the arrow render draws at chip width plus 3.
                cx += cw + 12;
            }
            this.chipX = cx0;
            this.chipRow = cr;
            // No tokens means no chip rows, so the section adds only its 2-pixel gap.
            this.chipRows = this.tokens.length == 0 ? 0 : row + 1;
            y += this.chipRows * 26 + 2;

            this.effectLines = s.split(this.effect, tw);
            y += this.effectLines.size() * LINE + 2;
            this.reqLines = s.split(this.req, tw);
            y += this.reqLines.size() * LINE + 2;
            this.descLines = this.desc == null ? List.of() : s.split(this.desc, tw);
            if (!this.descLines.isEmpty()) y += this.descLines.size() * LINE + 2;
            this.readyLines = this.ready == null ? List.of() : s.split(this.ready, tw);
            if (!this.readyLines.isEmpty()) y += this.readyLines.size() * LINE + 2;
            // Each button adds a 19-pixel row; the order matches render, where the armor button
            // precedes the ki-link slot.
            if (this.kiSlot) y += 19;   // the slot button, one row + gap
            if (this.armor && this.entry.unlocked()) y += 19;   // the turn on/off button

            // 5 pixels of bottom inset less the 2-pixel gap after the last section.
            this.h = y + 5 - 2;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            ComboMenuScreen s = ComboMenuScreen.this;
            ComboWidgets ui = s.ui;
            boolean locked = !this.entry.unlocked();
            boolean hover = ui.hover(mouseX, mouseY, x, y, w, this.h);
            // Locked cards blend their colour 55 percent toward grey for the border and stripe.
            int accent = locked ? GalaxyColors.lerpArgb(this.color, 0xFF8A8AA0, 0.55f) : this.color;
            GalaxyUi.card(g, x, y, w, this.h, hover ? 0xD0242438 : 0xC0181826,
                    GalaxyColors.fade(accent, hover ? 0.7f : 0.3f));
            g.m_280509_(x + 1, y + 3, x + 3, y + this.h - 3, GalaxyColors.fade(accent, 0.85f));

            int cx = x + 8;
            int tw = w - 8 - 6;
            int cy = y + 5;
            if (this.pillsInline) {
                int pxx = x + w - 6 - this.pillsW;
                for (Pill p : this.pills) {
                    pxx += drawPill(g, p, pxx, cy - 1, mouseX, mouseY) + 3;
                }
            } else if (!this.pills.isEmpty()) {
                int top = cy + this.titleLines.size() * LINE + 2;
                for (int i = 0; i < this.pills.size(); i++) {
                    drawPill(g, this.pills.get(i), cx + this.pillX[i], top + this.pillRow[i] * 13, mouseX, mouseY);
                }
            }
            // A locked card's title is drawn grey instead of near-white.
            s.lines(g, this.titleLines, cx, cy, locked ? 0xFF8A8AA0 : -855305);
            cy += Math.max(this.titleLines.size() * LINE, this.pillsInline ? 11 : 0);
            if (!this.pillsInline && !this.pills.isEmpty()) cy += 2 + this.pillRows * 13;
            cy += 3;

            GalaxyUi.separator(g, cx, cx + tw, cy - 2, GalaxyColors.fade(accent, 0.3f));
            cy = s.lines(g, this.howLines, cx, cy, -855305) + 2;

            // The input itself, drawn as chips.
            float chipAlpha = locked ? 0.6f : 1f;
            // Chips use the positions from layout, with locked cards' chips drawn at 60 percent
            // alpha.
            for (int i = 0; i < this.tokens.length; i++) {
                int chx = cx + this.chipX[i];
                int chy = cy + this.chipRow[i] * 26;
                int cw = MeleeComboBanner.drawChip(g, s.f_96547_, this.tokens[i], chx, chy, chipAlpha, true, false);
                // The arrow is drawn only toward a next chip in the same row, never at a row end.
                boolean sameRow = i + 1 < this.tokens.length && this.chipRow[i + 1] == this.chipRow[i];
                if (sameRow) {
                    // The arrow to the next chip, in the card's accent.
                    g.m_280056_(s.f_96547_, "\u203A", chx + cw + 3, chy + 11 - 4,
                            GalaxyColors.fade(accent, 0.9f), true);
                }
                // Hovering a chip explains what the input takes.
                if (ui.hover(mouseX, mouseY, chx, chy, cw, 23)) {
                    // Hovering a chip shows the token's name in its colour and a description
                    // filled with the attack, kick and sneak keys.
                    char token = this.tokens[i];
                    int tc = MeleeComboBanner.tokenColor(token);
                    ui.tooltip(List.of(
                            MeleeComboBanner.tokenName(token).m_6881_()
                                    .m_130938_(st -> st.m_178520_(tc & 0xFFFFFF)),
                            Component.m_237110_("evsatec.melee.token." + Character.toLowerCase(token) + ".desc",
                                    ComboKeys.attack(), ComboKeys.kick(), ComboKeys.sneak())));
                }
            }
            // Skips the whole chip block as layout measured it, including its 2-pixel gap.
            cy += this.chipRows * 26 + 2;

            cy = s.lines(g, this.effectLines, cx, cy, -855305) + 2;
            // Requirements turn yellow on locked cards so the missing rank stands out.
            cy = s.lines(g, this.reqLines, cx, cy, locked ? 0xFFFFD54A : SOFT_TEXT) + 2;
            if (!this.descLines.isEmpty()) cy = s.lines(g, this.descLines, cx, cy, 0xFF8A8AA0) + 2;
            if (!this.readyLines.isEmpty()) cy = s.lines(g, this.readyLines, cx, cy, 0xFFFFD54A) + 2;

            // The armor choice button: turn this set's moves on or off on the server.
            if (this.armor && this.entry.unlocked()) {
                // Shown only for unlocked armor; the label offers the opposite of the current
                // state.
                Component label = Component.m_237115_(this.chosen
                        ? "evsatec.armorcombo.menu.turn_off" : "evsatec.armorcombo.menu.turn_on");
                // At least 110 pixels, never wider than the text column.
                int bw = Math.min(tw, Math.max(110, s.f_96547_.m_92852_(label) + 16));
                String id = this.entry.id();
                // id and the target state are captured now, so the click sends what this build
                // showed.
                boolean next = !this.chosen;
                ui.button(g, cx, cy + 1, bw, 15, label, this.chosen ? 0xFF8A8AA0 : 0xFF7CFC72, true,
                        mouseX, mouseY, () -> {
                            // Sends the change to the server and shows a toast; the card itself
                            // changes only when a later list rebuilds it.
                            ComboNetwork.sendToServer(new ArmorComboC2S(id, next));
                            s.showToast(Component.m_237110_(
                                    next ? "evsatec.armorcombo.menu.toast_on" : "evsatec.armorcombo.menu.toast_off",
                                    MeleeComboBanner.comboName(this.entry.nameKey(), this.entry.name())));
                        });
                if (ui.hover(mouseX, mouseY, cx, cy + 1, bw, 15)) {
                    ui.tooltip(List.of(Component.m_237115_("evsatec.armorcombo.menu.turn.tip")));
                }
                // Moves past the armor button so a ki-link slot, if any, sits below it.
                cy += 19;
            }

            // The ki-link slot: a click opens the picker; the damage cue rides
            // along in the tooltip.
            if (this.kiSlot) {
                // At least 120 pixels wide, capped at the text width.
                int bw = Math.min(tw, Math.max(120, s.f_96547_.m_92852_(this.kiLabel) + 16));
                MeleeListS2C.Entry e = this.entry;
                int rgb = this.color & 0xFFFFFF;
                // The picker gets kind 1, the move's id, its shown name and its opaque RGB.
                ui.button(g, cx, cy + 1, bw, 15, this.kiLabel, this.kiColor, true, mouseX, mouseY,
                        () -> KiLinkClient.openPicker((byte) 1, e.id(),
                                MeleeComboBanner.comboName(e.nameKey(), e.name()), rgb));
                if (ui.hover(mouseX, mouseY, cx, cy + 1, bw, 15)) {
                    ui.tooltip(List.of(Component.m_237110_("evsatec.kilink.slot.tip",
                            Math.round(KiLinkClient.damageMultiplier() * 100f))));
                }
            }
        }

        /** Draws one status pill, arms its tooltip, returns its width. */
        private int drawPill(GuiGraphics g, Pill p, int x, int y, int mouseX, int mouseY) {
            // Same drawing and hover rule as the catalog card's pills.
            int w = GalaxyUi.pill(g, p.text(), x, y, 0xC0101018, p.color());
            if (p.tip() != null && ComboMenuScreen.this.ui.hover(mouseX, mouseY, x, y, w, 11)) {
                ComboMenuScreen.this.ui.tooltip(p.tip());
            }
            return w;
        }
    }

    /** Group header for one master's (or armor set's) cards: icon, name and
     *  the player's rank or worn state. */
    private final class MasterHead extends Block {
        /**
         * Group header shown before each run of one master's or one armor set's entries.
         */
        private final Component name;
        private final Component rank;
        private final Component icon;
        private final int color;
        private List<FormattedCharSequence> nameLines = List.of();

        MasterHead(MeleeListS2C.Entry entry) {
            this.color = 0xFF000000 | (entry.color() & 0xFFFFFF);
            this.name = GalaxyUi.bold(MeleeComboBanner.masterName(entry.masterKey(), entry.masterName()));
            // Armor groups show worn or not worn; masters show the player's rank, or short
            // not-a-disciple text when the rank is 0.
            this.rank = isArmor(entry)
                    ? Component.m_237115_(entry.unlocked() ? "evsatec.armorcombo.menu.worn"
                    : "evsatec.armorcombo.menu.not_worn")
                    : (entry.haveRank() > 0
                    ? Component.m_237110_("evsatec.melee.menu.your_rank", entry.haveRank())
                    : Component.m_237115_("evsatec.melee.menu.not_disciple_short"));
            // An empty icon string falls back to the letter M.
            this.icon = Component.m_237113_(entry.icon().isEmpty() ? "M" : entry.icon())
                    .m_130940_(ChatFormatting.BOLD);
        }

        @Override
        void layout(int w) {
            // Name and rank share the row: the name wraps before the rank's width.
            int rw = ComboMenuScreen.this.f_96547_.m_92852_(this.rank);
            // The name wraps before the right-aligned rank, less a 30-pixel icon area and 8 pixels
            // of gap, never under 30.
            this.nameLines = split(this.name, Math.max(30, w - 30 - rw - 8));
            // At least 18 pixels for the icon row, with 6 pixels above and 3 below.
            this.h = 6 + Math.max(18, this.nameLines.size() * LINE + 4) + 3;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            ComboMenuScreen s = ComboMenuScreen.this;
            // The icon's centre is 10 pixels in and 15 down, with two glows and a ring stacked
            // around it.
            float ex = x + 10;
            float ey = y + 6 + 9;
            RadarArt.glow(g, ex, ey, 13, GalaxyColors.fade(this.color, 0.35f), GalaxyColors.fade(this.color, 0f));
            RadarArt.glow(g, ex, ey, 8, 0xF00A0A12, 0xF0141420);
            RadarArt.ring(g, ex, ey, 8, 1.5f, this.color, 0, 0f);
            // The icon text is centred on that point by half its width and 4 pixels up.
            g.m_280614_(s.f_96547_, this.icon, (int) ex - s.f_96547_.m_92852_(this.icon) / 2, (int) ey - 4, this.color, true);

            int textH = this.nameLines.size() * LINE;
            // Name lines are centred in the 18-pixel icon band when they fit in it.
            int ny = y + 6 + Math.max(0, (18 - textH) / 2) + 1;
            s.lines(g, this.nameLines, x + 24, ny, this.color);
            int rw = s.f_96547_.m_92852_(this.rank);
            // The rank is right-aligned 2 pixels inside the edge, at a fixed 11 pixels down.
            g.m_280614_(s.f_96547_, this.rank, x + w - rw - 2, y + 6 + 5, 0xFF8A8AA0, true);

            // Each group closes with a rule in its own colour.
            GalaxyUi.separator(g, x, x + w, y + this.h - 2, GalaxyColors.fade(this.color, 0.55f));
        }
    }

    /** A coloured info strip with wrapped text. */
    private final class Note extends Block {
        /**
         * Text notes with a coloured stripe, used for loading, disabled, empty and info messages.
         */
        private final Component text;
        private final int color;
        private List<FormattedCharSequence> textLines = List.of();

        Note(Component text, int color) {
            this.text = text;
            this.color = color;
        }

        @Override
        void layout(int w) {
            this.textLines = split(this.text, w - 14);
            // Text wraps 14 narrower than the card; one line gives a height of 6 + 10 + 4 = 20.
            this.h = 6 + this.textLines.size() * LINE + 4;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            GalaxyUi.card(g, x, y, w, this.h, 0xA0141420, GalaxyColors.fade(this.color, 0.6f));
            g.m_280509_(x + 1, y + 3, x + 3, y + this.h - 3, GalaxyColors.fade(this.color, 0.85f));
            // Notes in the loading grey keep grey text; every other colour gets near-white text.
            lines(g, this.textLines, x + 8, y + 6,
                    this.color == 0xFF8A8AA0 ? 0xFF8A8AA0 : -855305);
        }
    }
}
