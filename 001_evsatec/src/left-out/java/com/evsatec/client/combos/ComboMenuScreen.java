/*
 * Shows the combo menu as a panel: a category list beside or above a scrollable column of cards
 * built from Block objects, with a footer row of buttons and a status line. rebuild() fills the
 * blocks for the current tab from the combo catalog, from the control and toggle lists, or from
 * the master list that MeleeComboBanner fetches asynchronously. ensureLayout() rebuilds only when
 * dirty is set and re-lays out only when the inner width changes, and every render calls it before
 * drawing, so block heights and contentHeight are current before scrolling uses them. Panels at
 * least 440 wide show a scrollable sidebar; narrower ones show arrows and a dropdown picker. While
 * a KeyRebinder is listening it gets mouse and key input first, and listenCap carries the listened
 * key's rectangle from one render to the next click. The static lastTab makes a new instance
 * reopen on the tab last shown.
 */
package com.evsatec.client.combos;

import com.evsatec.client.FightPrefsClient;
import com.evsatec.client.FightScreen;
import com.evsatec.client.fight.KiLinkClient;
import com.evsatec.client.fight.MeleeComboBanner;
import com.evsatec.client.hub.RadarArt;
import com.evsatec.client.tutorial.TutorialClient;
import com.evsatec.client.ui.GalaxyUi;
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

/** O menu de combos: categorias na lateral (seletor suspenso no modo estreito)
e o conteúdo da categoria em cartões roláveis. */
public class ComboMenuScreen extends Screen {

    /**
     * Space between stacked blocks and between footer buttons; ensureLayout and renderContent must
     * both add it after every block, or hit areas and drawing drift apart.
     */
    private static final int GAP = 4;
    /**
     * Inner padding: the block column starts PAD below the card top and PAD in from its left, and
     * innerW removes PAD from both sides.
     */
    private static final int PAD = 5;
    /**
     * Height of one wrapped text line; every block height is a line count times LINE plus fixed
     * margins, and split never wraps narrower than LINE.
     */
    private static final int LINE = 10;
    /**
     * Caption colours for field(); these four are 24-bit RGB with no alpha byte, unlike the 0xFF…
     * ARGB values passed straight to drawing calls.
     */
    private static final int HOW_RGB = 0xFFB84D;
    private static final int REQ_RGB = 0xFF8A5C;
    private static final int USE_RGB = 0x7FE0FF;
    private static final int SCALE_RGB = 0xC68CFF;
    private static final int SOFT_TEXT = 0xFFC9C9D6;
    /**
     * Height of key caps and buttons; pill rows step by KEY_H - 2 and inline pills reserve KEY_H -
     * 4 of title height.
     */
    private static final int KEY_H = 15;

    /**
     * Literal symbols for the close, arrow and single-reset buttons, built once and shared by all
     * instances.
     */
    private static final Component CLOSE = Component.m_237113_("×");
    private static final Component PREV = Component.m_237113_("◀");
    private static final Component NEXT = Component.m_237113_("▶");
    private static final Component RESET_ONE = Component.m_237113_("↺");

    /**
     * Translatable texts built once and reused by every block and every frame instead of being
     * allocated per render.
     */
    private static final Component ON = Component.m_237115_("evsatec.combos.on");
    private static final Component OFF = Component.m_237115_("evsatec.combos.off");
    private static final Component HINT =
            Component.m_237115_("evsatec.combos.hint");
    private static final Component HINT_CONTROLS =
            Component.m_237115_("evsatec.combos.hint.controls");
    private static final Component GOTO_CONTROLS =
            Component.m_237115_("evsatec.combos.goto_controls");
    private static final Component RESET_ALL =
            Component.m_237115_("evsatec.combos.controls.reset_all");
    private static final Component RESET_ALL_CONFIRM =
            Component.m_237115_("evsatec.combos.controls.reset_all_confirm");
    private static final Component RESET_ALL_TIP =
            Component.m_237115_("evsatec.combos.controls.reset_all.tip");
    private static final Component RESET_DONE =
            Component.m_237115_("evsatec.combos.controls.reset_done");
    private static final Component CHANGE_TIP =
            Component.m_237115_("evsatec.combos.controls.change_tip");
    private static final Component SITUATIONAL =
            Component.m_237115_("evsatec.combos.controls.situational");
    private static final Component OFF_PILL =
            Component.m_237115_("evsatec.combos.off_pill");
    private static final Component OFF_NOTE =
            Component.m_237115_("evsatec.combos.off_note");
    private static final Component YOUR_RACE =
            Component.m_237115_("evsatec.combos.your_race");
    private static final Component ALL_OFF =
            Component.m_237115_("evsatec.combos.notice.all_off");
    private static final Component PREFS_TEXT =
            Component.m_237115_("evsatec.combos.controls.prefs");
    private static final Component PREFS_OPEN =
            Component.m_237115_("evsatec.combos.controls.prefs.open");
    private static final Component TUTORIAL =
            Component.m_237115_("evsatec.tutorial.combos_button");
    private static final Component MY_COMBOS =
            Component.m_237115_("evsatec.combos.custom.ui.open_button");
    private static final Component MELEE_LOADING =
            Component.m_237115_("evsatec.melee.menu.loading");
    private static final Component MELEE_NO_SERVER =
            Component.m_237115_("evsatec.melee.menu.no_server");
    private static final Component MELEE_DISABLED =
            Component.m_237115_("evsatec.melee.menu.disabled");
    private static final Component MELEE_EMPTY =
            Component.m_237115_("evsatec.melee.menu.empty");
    private static final Component MELEE_UNLOCKED =
            Component.m_237115_("evsatec.melee.menu.unlocked");
    private static final Component MELEE_COOLDOWN_TIP =
            Component.m_237115_("evsatec.melee.menu.cooldown.tip");
    private static final Component MELEE_MULT_TIP =
            Component.m_237115_("evsatec.melee.menu.mult.tip");
    private static final Component MELEE_TONE_TIP =
            Component.m_237115_("evsatec.melee.menu.tone.tip");
    private static final Component MELEE_LOCKED_TIP =
            Component.m_237115_("evsatec.melee.menu.locked.tip");

    /**
     * Shared by every instance: both the constructor and select() write it, so the public
     * constructor reopens on the last tab shown.
     */
    private static ComboCatalog.Category lastTab = ComboCatalog.Category.BASIC;

    /**
     * Screen handed back on close; it may be null, and openFightPrefs reuses it when it already is
     * a FightScreen.
     */
    @Nullable
    private final Screen parent;

    /**
     * Selected category; changing it through select() also resets scrolling, cancels listening and
     * marks the blocks dirty.
     */
    private ComboCatalog.Category tab;
    /**
     * Widget helper that collects hit areas and tooltips during a frame between ui.begin() and
     * ui.end(); clicks are resolved through ui.click.
     */
    private final ComboWidgets ui = new ComboWidgets();
    /**
     * Two independent scroll states: scroll for the card column, sideScroll for the wide-mode
     * category sidebar.
     */
    private final ComboWidgets.Scroll scroll = new ComboWidgets.Scroll();
    private final ComboWidgets.Scroll sideScroll = new ComboWidgets.Scroll();
    /**
     * Rebinds keys and reports each finished binding to onBound, which shows a toast and marks the
     * blocks dirty.
     */
    private final KeyRebinder rebinder = new KeyRebinder(this::onBound);

    /** Blocos do conteúdo rolável: layout() calcula a altura, render() desenha em (x,y,w). */
    private final List<Block> blocks = new ArrayList<>();
    /**
     * Total block height plus gaps and top padding, written by ensureLayout and handed to scroll
     * in renderContent.
     */
    private int contentHeight;
    /**
     * Starts at -1 so it can never equal innerW, which is at least 60.
     */
    private int layoutWidth = -1;
    /**
     * Set whenever blocks must be rebuilt from fresh data; only ensureLayout clears it, after
     * rebuilding and laying out.
     */
    private boolean dirty = true;
    /**
     * Whether the narrow-mode category dropdown is open; while it is, renderPicker draws over the
     * content and wheel scrolling is swallowed.
     */
    private boolean picker;

    /** Quando (currentTimeMillis) o "resetar tudo" deixa de pedir confirmação. */
    private long resetArmedUntil;

    /**
     * Temporary footer message and the time it expires; showToast sets both, and renderFooter
     * falls back to the hint text afterwards.
     */
    private Component toast = Component.m_237119_();
    private long toastUntil;
    /**
     * Tick counter driving the periodic rebuilds in the tick override.
     */
    private int ticks;

    /** Raça do jogador, lida a cada reconstrução dos blocos. */
    @Nullable
    private String race;

    /** Retângulo (x, y, w, h) da tecla em escuta; um clique nele vai ao rebinder. */
    @Nullable
    private int[] listenCap;

    /** Retângulo do painel, calculado no init. */
    private int px;
    private int py;
    private int pw;
    private int ph;

    /** Versão da lista de combos de mestre usada na última montagem. */
    private int meleeVersion = -1;
    /** Status da lista de combos de mestre na última montagem. */
    @Nullable
    private MeleeComboBanner.ListStatus meleeStatus;

    /**
     * Opens on whichever category was selected last in any instance.
     */
    public ComboMenuScreen(@Nullable Screen parent) {
        this(parent, lastTab);
    }

    /**
     * Opens on an explicit category and records it as the last one.
     */
    ComboMenuScreen(@Nullable Screen parent, ComboCatalog.Category tab) {
        super(Component.m_237115_("evsatec.combos.title"));
        this.parent = parent;
        this.tab = tab;
        ComboMenuScreen.lastTab = tab;
    }

    /** Tela larga: categorias na lateral em vez de um seletor empilhado. */
    private boolean wide() {
        // Wide layout threshold on the panel width, not the screen width.
        return pw >= 440;
    }

    private int sideW() {
        // Sidebar width is 27% of the panel, kept between 118 and 160: a 600-wide panel gives 162,
        // clamped to 160; at the 440 threshold 118.8 rounds down to 118. Narrow mode has no
        // sidebar, so 0.
        return wide() ? Mth.m_14045_(pw * 27 / 100, 118, 160) : 0;
    }

    /** Topo da lateral e da navegação, logo abaixo do título. */
    private int bodyTop() {
        // 22 pixels below the panel top leaves room for the title drawn at py + 5 and the close
        // button.
        return py + 22;
    }

    /**
     * Footer row sits 19 pixels above the panel bottom, enough for a KEY_H button plus margin.
     */
    private int footerY() {
        return py + ph - 19;
    }

    private int contentX() {
        // Content starts 8 in from the panel edge, plus the sidebar and a 6-pixel gap in wide
        // mode: a 600-wide panel puts it at px + 174.
        return px + 8 + (wide() ? sideW() + 6 : 0);
    }

    private int contentW() {
        // Content runs to 8 pixels before the panel's right edge; for the 600-wide panel that is
        // 600 - 8 - 174 = 418.
        return px + pw - 8 - contentX();
    }

    private int contentTop() {
        // In narrow mode the content drops 20 pixels to clear the 16-high navigation row.
        return wide() ? bodyTop() : bodyTop() + 20;
    }

    private int contentH() {
        // Never less than 30, so a tiny window still gets a drawable card.
        return Math.max(30, footerY() - 4 - contentTop());
    }

    private int innerW() {
        // Block width: content width minus padding on both sides and GAP for the scroll bar, at
        // least 60. The 418-wide example gives 418 - 10 - 4 = 404.
        return Math.max(60, contentW() - PAD * 2 - GAP);
    }

    @Override
    protected void m_7856_() {
        // Painel centrado, até 600×360.
        this.pw = Math.min(this.f_96543_ - 8, 600);
        this.ph = Math.min(this.f_96544_ - 8, 360);
        this.px = (this.f_96543_ - this.pw) / 2;
        this.py = (this.f_96544_ - this.ph) / 2;
        // Re-run on every resize, so the next render rebuilds the blocks for the new width.
        this.dirty = true;
        // O seletor suspenso só existe no modo estreito.
        if (wide()) {
            picker = false;
        }
        // Atualiza a lista de combos de mestre; mais cedo se essa aba já está aberta.
        MeleeComboBanner.refreshIfOlder(
                tab == ComboCatalog.Category.MASTERS ? 5000L : 30000L);
    }

    @Override
    public void m_86600_() {
        // Runs the base tick before deciding whether the blocks need refreshing.
        super.m_86600_();
        // Reconstrói periodicamente, exceto durante a escuta de tecla.
        if (++ticks % 40 == 0 && !rebinder.active()) {
            dirty = true;
        }
        // A lista dos mestres chega assíncrona: reconstrói quando muda de
        // versão ou de status, e também a cada segundo.
        if (tab == ComboCatalog.Category.MASTERS
                && (MeleeComboBanner.listVersion() != meleeVersion
                        || MeleeComboBanner.listStatus() != meleeStatus
                        || ticks % 20 == 0)) {
            // On the masters tab a rebuild is forced whenever the list version or status moved
            // since buildMasters last recorded them, and every 20 ticks so ready-in countdowns
            // keep ticking.
            dirty = true;
        }
    }

    /** Replanta o conteúdo quando a largura útil ou a categoria mudou. */
    private void ensureLayout() {
        // Layout width is recomputed on each call because the panel size can change between
        // frames.
        int w = innerW();
        // Nothing to do when the blocks are current and wrapped for this width.
        if (!dirty && w == layoutWidth) {
            return;
        }
        // A width change alone re-wraps the existing blocks; only a dirty flag pays for a rebuild.
        if (dirty) {
            rebuild();
        }
        layoutWidth = w;
        // Height starts at PAD and each block adds its h plus GAP: two blocks of 30 and 40 give 5
        // + 34 + 44 = 83, which renderContent mirrors when positioning blocks.
        int total = PAD;
        for (Block b : blocks) {
            b.layout(w);
            total += b.h + GAP;
        }
        contentHeight = total;
        dirty = false;
    }

    /** Reconstrói os blocos da categoria selecionada. */
    private void rebuild() {
        // Every block is recreated, so anything a block computed in its constructor is only as
        // fresh as the last rebuild.
        blocks.clear();
        // Race is read before any EntryBlock is built, because each entry constructor compares its
        // race against this value for the race pill.
        race = raceName();
        blocks.add(new Header(tab));
        // The controls tab is built on its own and never shows the all-off notice.
        if (tab == ComboCatalog.Category.CONTROLS) {
            buildControls();
            return;
        }
        // When fight preferences report everything off, a clickable notice leading to the fight
        // preferences screen precedes the combo cards.
        if (FightPrefsClient.allOff()) {
            blocks.add(new Notice(ALL_OFF, this::openFightPrefs));
        }
        if (tab == ComboCatalog.Category.MASTERS) {
            buildMasters();
            return;
        }
        // Every other tab simply lists its catalog entries after the header.
        for (ComboCatalog.Entry e : ComboCatalog.entries(tab)) {
            blocks.add(new EntryBlock(e));
        }
    }

    /** A aba dos mestres: o aviso que cabe no status da lista ou, com ela
    pronta, um cabeçalho por mestre seguido dos seus combos. */
    private void buildMasters() {
        // Pede a lista se ainda não foi pedida.
        if (MeleeComboBanner.listStatus() == MeleeComboBanner.ListStatus.NONE) {
            // The list is requested only while its status is NONE; later refreshes come from the
            // refreshIfOlder calls in init and select.
            MeleeComboBanner.requestList();
        }
        // Vínculos de ki mostrados nos cartões.
        KiLinkClient.requestIfOlder(15_000L);
        // Status is read again after the possible request so this build and the tick comparison
        // see the same value.
        MeleeComboBanner.ListStatus status = MeleeComboBanner.listStatus();
        // Recorded so the tick override can tell when a newer list or status arrives and set
        // dirty.
        this.meleeStatus = status;
        this.meleeVersion = MeleeComboBanner.listVersion();
        MeleeListS2C list = MeleeComboBanner.list();
        // Checks run in a fixed order: unsupported server, still loading, disabled, empty; only a
        // ready, enabled, non-empty list reaches the cards.
        if (status == MeleeComboBanner.ListStatus.UNSUPPORTED) {
            blocks.add(new Note(MELEE_NO_SERVER, 0xFFFF5A5A));
            return;
        }
        // A READY status with no list object still counts as loading.
        if (status != MeleeComboBanner.ListStatus.READY || list == null) {
            blocks.add(new Note(MELEE_LOADING, 0xFF8A8AA0));
            return;
        }
        if (!list.enabled) {
            blocks.add(new Note(MELEE_DISABLED, 0xFFFFD54A));
            return;
        }
        if (list.entries.isEmpty()) {
            blocks.add(new Note(MELEE_EMPTY, 0xFFFFD54A));
            return;
        }
        // Opening note with the chain gap in seconds and whether PvP is on, taken from the list
        // itself.
        blocks.add(new Note(
                Component.m_237110_("evsatec.melee.menu.info",
                        seconds(list.chainGapTicks),
                        Component.m_237115_(list.pvp
                                ? "evsatec.melee.menu.pvp_on"
                                : "evsatec.melee.menu.pvp_off")),
                0xFF7FE0FF));
        // Age of the list is passed to each card so its ready-in countdown subtracts the time
        // since the server sent it.
        long age = MeleeComboBanner.listAgeMs();
        // A master header is added whenever an entry's master differs from the previous one, so
        // the first entry always gets one and a master's combos group together only if they are
        // adjacent in the list.
        String last = null;
        for (MeleeListS2C.Entry e : list.entries) {
            if (!e.master().equals(last)) {
                blocks.add(new MasterHead(e));
                last = e.master();
            }
            blocks.add(new MeleeCard(e, age, list.chainGapTicks));
        }
    }

    /** Tempo em segundos, limpo do sufixo .0 (ticks inteiros dão inteiro). */
    private static String seconds(int ticks) {
        // Negative ticks count as zero; 40 ticks gives 2.0 and prints "2", while 30 ticks gives
        // 1.5 and prints "1.5", or "1,5" when the translation's decimal key is a comma.
        double s = Math.max(0, ticks) / 20.0;
        // A small tolerance treats values within a millionth of a whole number as whole.
        if (Math.abs(s - Math.rint(s)) < 1.0e-6) {
            return String.valueOf((long) Math.rint(s));
        }
        // Separador decimal conforme a tradução.
        return String.format(Locale.ROOT, "%.1f", s)
                .replace('.', I18n.m_118938_("evsatec.melee.menu.decimal").equals(",")
                        ? ',' : '.');
    }

    /** Multiplicador com uma casa, com vírgula se a tradução pedir. */
    private static String mult(float m) {
        // Always one decimal, even for whole values: 2f prints "2.0", or "2,0" under a comma
        // locale, unlike seconds which drops the ".0".
        String t = String.format(Locale.ROOT, "%.1f", m);
        return I18n.m_118938_("evsatec.melee.menu.decimal").equals(",")
                ? t.replace('.', ',') : t;
    }

    /** A aba de controles: teclas do Galaxy, opções, teclas do DMZ, do vanilla
    e as demais do Galaxy. */
    private void buildControls() {
        // Sections appear in a fixed order, each a coloured Section followed by its rows; the
        // fight-preferences action row sits right after the toggles.
        blocks.add(new Section(
                Component.m_237115_("evsatec.combos.controls.section.galaxy"),
                0xFFFFB84D));
        for (KeyMapping km : ComboKeys.galaxyCombat()) {
            blocks.add(new KeyRow(km));
        }
        blocks.add(new Section(
                Component.m_237115_("evsatec.combos.controls.section.toggles"),
                0xFF7CFC72));
        for (ComboCatalog.Toggle t : ComboCatalog.TOGGLES) {
            blocks.add(new ToggleRow(t));
        }
        blocks.add(new ActionRow(PREFS_TEXT, PREFS_OPEN, this::openFightPrefs));
        blocks.add(new Section(
                Component.m_237115_("evsatec.combos.controls.section.dmz"),
                0xFFFF5A3D));
        for (KeyMapping km : ComboKeys.dmzCombat()) {
            blocks.add(new KeyRow(km));
        }
        blocks.add(new Section(
                Component.m_237115_("evsatec.combos.controls.section.vanilla"),
                0xFFB8C4D8));
        for (KeyMapping km : ComboKeys.vanillaCombat()) {
            blocks.add(new KeyRow(km));
        }
        // The section for the remaining Galaxy keys is added only when there is at least one such
        // key.
        List<KeyMapping> other = ComboKeys.galaxyOther();
        if (!other.isEmpty()) {
            blocks.add(new Section(
                    Component.m_237115_("evsatec.combos.controls.section.galaxy_other"),
                    0xFF7FE0FF));
            for (KeyMapping km : other) {
                blocks.add(new KeyRow(km));
            }
        }
    }

    /** Nome da raça (lowercase) ou null. */
    @Nullable
    private static String raceName() {
        // With no local player, as outside a world, there is no race and no race pill is shown.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return null;
        }
        // Any runtime failure reading the stats is swallowed and yields null, so a broken stats
        // lookup only hides the race pill.
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            String r = data == null ? null : data.getCharacter().getRaceName();
            // Lower-cased with the root locale so the comparison with entry races does not depend
            // on the user's language.
            return r == null ? null : r.toLowerCase(Locale.ROOT);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The picker closes even when the chosen tab is already the current one.
     */
    private void select(ComboCatalog.Category c) {
        picker = false;
        if (c == tab) {
            return;
        }
        tab = c;
        lastTab = c;
        // Entering the masters tab refreshes a list older than five seconds rather than the thirty
        // used elsewhere.
        if (c == ComboCatalog.Category.MASTERS) {
            MeleeComboBanner.refreshIfOlder(5000L);
        }
        // A new tab starts at the top, drops any pending key capture and disarms the reset-all
        // confirmation.
        scroll.reset();
        rebinder.cancel();
        resetArmedUntil = 0;
        dirty = true;
    }

    /**
     * Steps through categories in declaration order and wraps: floorMod keeps the index positive,
     * so from the first tab a step of -1 lands on the last.
     */
    private void step(int dir) {
        ComboCatalog.Category[] all = ComboCatalog.Category.values();
        select(all[Math.floorMod(tab.ordinal() + dir, all.length)]);
    }

    /**
     * Toasts last 3.5 seconds; a new one replaces the old text and restarts the timer.
     */
    private void showToast(Component text) {
        this.toast = text;
        this.toastUntil = System.currentTimeMillis() + 3500;
    }

    // === Ações dos blocos ================================================

    private void onBound(KeyMapping km) {
        // Called by the rebinder after a key is set: names the action and its new key, then marks
        // the rows dirty so clashes are recomputed.
        showToast(Component.m_237110_("evsatec.combos.controls.changed",
                Component.m_237115_(km.m_90860_()), ComboKeys.key(km)));
        dirty = true;
    }

    private void resetOne(KeyMapping km) {
        // Resets one mapping to its default, reports it the same way as a rebind and rebuilds so
        // clash notes refresh.
        ComboKeys.reset(km);
        showToast(Component.m_237110_("evsatec.combos.controls.changed",
                Component.m_237115_(km.m_90860_()), ComboKeys.key(km)));
        dirty = true;
    }

    /**
     * Two-click confirmation: a click outside the armed window only arms it for three seconds; a
     * second click inside it resets every Galaxy key. A click at t arms until t + 3000, a click at
     * t + 1000 resets, and one at t + 4000 arms again.
     */
    private void resetAll() {
        long now = System.currentTimeMillis();
        if (now >= resetArmedUntil) {
            resetArmedUntil = now + 3000;
            return;
        }
        // Disarmed before resetting so the footer label returns to its normal text.
        resetArmedUntil = 0;
        ComboKeys.resetAllGalaxy();
        showToast(RESET_DONE);
        dirty = true;
    }

    private void flip(ComboCatalog.Toggle t) {
        // Writes the negation of the current value and saves the client config immediately; no
        // rebuild is needed because ToggleRow reads the live value every frame.
        t.set().accept(!t.get().getAsBoolean());
        GalaxyConfig.saveClient();
    }

    private void openFightPrefs() {
        // Without a client reference there is no screen to switch to.
        if (f_96541_ == null) {
            return;
        }
        // Returns to an existing FightScreen parent instead of stacking a new one; otherwise a
        // fresh FightScreen opens and this menu is not kept as its parent.
        if (parent instanceof FightScreen) {
            f_96541_.m_91152_(parent);
        } else {
            f_96541_.m_91152_(new FightScreen());
        }
    }

    // === Fechar / navegar ================================================

    @Override
    public void m_7379_() {
        // Any pending key capture is cancelled before the parent screen, possibly null, is shown.
        rebinder.cancel();
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Se a aba de controles está selecionada. */
    public boolean onControlsTab() {
        // Lets outside code know whether the controls tab is showing.
        return tab == ComboCatalog.Category.CONTROLS;
    }

    // === Render ==========================================================

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Layout comes first so scrolling and drawing use heights for the current width and data.
        ensureLayout();
        // listenCap is cleared every frame; only a listening KeyRow whose cap is visible sets it
        // again, so a scrolled-away cap cannot catch clicks.
        ui.begin();
        listenCap = null;

        GalaxyUi.dim(g, this.f_96543_, this.f_96544_);
        GalaxyUi.panel(g, px, py, pw, ph, 18);

        // Título centralizado; largo demais, vai recortado à esquerda.
        Component title = GalaxyUi.bold(this.f_96539_);
        // The bold title is centred when it fits with 20 pixels to spare on each side, otherwise
        // clipped from the left edge.
        int titleW = this.f_96547_.m_92852_(title);
        if (titleW <= pw - 40) {
            GalaxyUi.centered(g, title, px + pw / 2, py + 5, 0xFFF2F2F7);
        } else {
            GalaxyUi.clipped(g, title, px + 8, py + 5, pw - 30, 0xFFF2F2F7);
        }
        // Close button in the top-right corner runs the same close path as the keyboard.
        ui.button(g, px + pw - 15, py + 4, 11, 11, CLOSE,
                0xFF8A8AA0, true, mouseX, mouseY, this::m_7379_);

        if (wide()) {
            renderSidebar(g, mouseX, mouseY);
        } else {
            renderNav(g, mouseX, mouseY);
        }

        // In narrow mode an open picker replaces the content area for this frame.
        if (picker && !wide()) {
            renderPicker(g, mouseX, mouseY);
        } else {
            renderContent(g, mouseX, mouseY);
        }

        renderFooter(g, mouseX, mouseY);

        // ui.end is called last, after every block and footer button has registered its hits and
        // tooltips for the frame.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        ui.end(g, mouseX, mouseY);
    }

    // === Layout =========================================================

    private static Component catName(ComboCatalog.Category c) {
        // Category names come from each category's translation key.
        return Component.m_237115_(c.key);
    }

    /** Contagem ao lado da categoria: número de entradas, desbloqueados/total
    nos mestres, nada nos controles. */
    @Nullable
    private static Component badge(ComboCatalog.Category c) {
        // Controls get no count because their rows are keys and toggles, not combos.
        if (c == ComboCatalog.Category.CONTROLS) {
            return null;
        }
        if (c == ComboCatalog.Category.MASTERS) {
            MeleeListS2C list = MeleeComboBanner.list();
            // No badge until the master list is ready, enabled and non-empty.
            if (list == null || !list.enabled || list.entries.isEmpty()) {
                return null;
            }
            int unlocked = 0;
            for (MeleeListS2C.Entry e : list.entries) {
                if (e.unlocked()) {
                    unlocked++;
                }
            }
            // Shows unlocked over total, for example 3 of 7 unlocked as "3/7".
            return Component.m_237113_(unlocked + "/" + list.entries.size());
        }
        // Other categories show how many catalog entries they hold.
        return Component.m_237113_(String.valueOf(ComboCatalog.entries(c).size()));
    }

    /** Abas empilhadas à esquerda, roláveis quando não cabem na altura; os
    controles ficam separados por uma linha. */
    private void renderSidebar(GuiGraphics g, int mouseX, int mouseY) {
        // The sidebar spans from bodyTop to four pixels above the footer, in the column left of
        // the content.
        int x = px + 8;
        int y = bodyTop();
        int w = sideW();
        int h = footerY() - 4 - y;
        int rowH = 18;
        int gap = 2;
        int sep = 6; // respiro antes dos controles
        ComboCatalog.Category[] all = ComboCatalog.Category.values();
        // Scrollable height is one 20-pixel step per category plus the separator gap before the
        // controls tab.
        sideScroll.setContent(all.length * (rowH + gap) + sep, h);
        int off = sideScroll.offset();

        // Clipping is switched on for both drawing and hit testing, and undone in finally so an
        // exception cannot leave it active.
        g.m_280588_(x, y, x + w, y + h);
        ui.clip(y, y + h);
        try {
            int ry = y - off;
            for (ComboCatalog.Category c : all) {
                // The controls tab gets a faded separator and extra space above it.
                if (c == ComboCatalog.Category.CONTROLS) {
                    GalaxyUi.separator(g, x + 4, x + w - 4, ry + sep / 2 - 1,
                            GalaxyColors.fade(0xFF8A8AA0, 0.5f));
                    ry += sep;
                }
                // Only rows that overlap the visible strip are drawn and registered as clickable.
                if (ry + rowH > y && ry < y + h) {
                    ui.sideTab(g, x, ry, w, rowH, catName(c), badge(c), c == tab,
                            c.color, mouseX, mouseY, () -> select(c));
                }
                ry += rowH + gap;
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        // Scroll bar sits in the gap between the sidebar and the content.
        sideScroll.drawBar(g, x + w + 2, y, h);
    }

    /** Navegação estreita: setas + seletor suspenso. */
    private void renderNav(GuiGraphics g, int mouseX, int mouseY) {
        // The narrow navigation row spans the panel width minus 8-pixel margins.
        int x = px + 8;
        int y = bodyTop();
        int w = pw - 16;
        int h = 16;
        // Left and right arrows step through categories with wrap-around.
        ui.button(g, x, y, 18, h, PREV, 0xFF8A8AA0, true, mouseX, mouseY, () -> step(-1));
        ui.button(g, x + w - 18, y, 18, h, NEXT, 0xFF8A8AA0, true, mouseX, mouseY, () -> step(1));

        // The dropdown box fills the space between the two 18-wide arrows with 4 pixels on each
        // side.
        int mx = x + 22;
        int mw = w - 44;
        boolean hover = ui.hover(mouseX, mouseY, mx, y, mw, h);
        // Background and border brighten when the picker is open or the box is hovered.
        GalaxyUi.card(g, mx, y, mw, h, picker ? 0xE02A2238 : hover ? 0xD0202030 : 0xC0141420,
                GalaxyColors.fade(tab.color, picker || hover ? 0.95f : 0.6f));
        g.m_280509_(mx + 1, y + 2, mx + 3, y + h - 2, tab.color);
        // Shows the tab position and an arrow that flips when the picker is open, for example "2/5
        // ▼".
        Component idx = Component.m_237113_(
                (tab.ordinal() + 1) + "/" + ComboCatalog.Category.values().length
                        + (picker ? " ▲" : " ▼"));
        int iw = this.f_96547_.m_92852_(idx);
        g.m_280614_(this.f_96547_, idx, mx + mw - iw - 5, y + 4, 0xFF8A8AA0, false);
        // The category name is clipped to whatever width the index text leaves, never below 10.
        GalaxyUi.clipped(g, GalaxyUi.bold(catName(tab)), mx + 7, y + 4, Math.max(10, mw - iw - 16), 0xFFF2F2F7);
        // Clicking the box opens or closes the picker.
        ui.hit(mx, y, mw, h, () -> picker = !picker);
    }

    /** Seletor de categoria aberto por cima do conteúdo (modo estreito). */
    private void renderPicker(GuiGraphics g, int mouseX, int mouseY) {
        // Covers exactly the content card area.
        int x = contentX();
        int y = contentTop();
        int w = contentW();
        int h = contentH();
        GalaxyUi.card(g, x, y, w, h, 0xF00E0E18, GalaxyColors.fade(0xFFFFB84D, 0.5f));
        ui.hit(x, y, w, h, () -> picker = false); // clique fora das abas fecha o seletor

        ComboCatalog.Category[] all = ComboCatalog.Category.values();
        // Two columns once the area is at least 200 wide, otherwise one.
        int cols = w >= 200 ? 2 : 1;
        // Row count rounds up: 5 categories in 2 columns need 3 rows.
        int rows = (all.length + cols - 1) / cols;
        int gap = 3;
        int colW = (w - 8 - gap * (cols - 1)) / cols;
        // Row height shares the remaining height but stays between 12 and 18: a 200-high area with
        // 3 rows gives (200 - 8 - 6) / 3 = 62, clamped to 18.
        int rowH = Mth.m_14045_((h - 8 - gap * (rows - 1)) / rows, 12, 18);
        for (int i = 0; i < all.length; i++) {
            ComboCatalog.Category c = all[i];
            int cx = x + 4 + (i % cols) * (colW + gap);
            int cy = y + 4 + (i / cols) * (rowH + gap);
            // Rows that would spill past the bottom are not drawn; arrows and Tab still reach
            // those categories.
            if (cy + rowH > y + h) {
                break;
            }
            ui.sideTab(g, cx, cy, colW, rowH, catName(c), badge(c), c == tab,
                    c.color, mouseX, mouseY, () -> select(c));
        }
    }

    /** Conteúdo rolável da categoria selecionada. */
    private void renderContent(GuiGraphics g, int mouseX, int mouseY) {
        // Card frame tinted faintly with the tab colour.
        int x = contentX();
        int y = contentTop();
        int w = contentW();
        int h = contentH();
        GalaxyUi.card(g, x, y, w, h, 0xA0101018, GalaxyColors.fade(tab.color, 0.25f));

        // Viewport is two pixels shorter than the card to match the one-pixel clip inset on each
        // side.
        scroll.setContent(contentHeight, h - 2);
        int off = scroll.offset();
        int ix = x + PAD;
        int iw = innerW();
        g.m_280588_(x + 1, y + 1, x + w - 1, y + h - 1);
        ui.clip(y + 1, y + h - 1);
        try {
            // Blocks start at the same PAD offset that ensureLayout counted, shifted up by the
            // scroll offset.
            int by = y + PAD - off;
            for (Block b : blocks) {
                // Blocks wholly above or below the card are skipped, so they neither draw nor
                // register hits.
                if (by + b.h >= y && by <= y + h) {
                    b.render(g, ix, by, iw, mouseX, mouseY);
                }
                by += b.h + GAP;
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        // Scroll bar drawn inside the card's right edge, in the GAP that innerW reserved.
        scroll.drawBar(g, x + w - 4, y + 2, h - 4);
    }

    private void renderFooter(GuiGraphics g, int mouseX, int mouseY) {
        int y = footerY();
        int x = px + 8;
        int w = pw - 16;
        long now = System.currentTimeMillis();

        // Durante a escuta o rodapé inteiro mostra, pulsando, qual tecla está
        // sendo alterada.
        if (rebinder.active()) {
            KeyMapping target = rebinder.target();
            Component name = target == null ? Component.m_237119_()
                    : Component.m_237115_(target.m_90860_());
            // A sine of the clock over 160 ms keeps pulse between 0.3 and 1.0, so the colour moves
            // from orange up to 70% of the way to white; the modulo keeps the float argument
            // small.
            float pulse = 0.65f + 0.35f * Mth.m_14031_((now % 100000) / 160f);
            GalaxyUi.clipped(g, Component.m_237110_(
                                    "evsatec.combos.controls.listening", name),
                            x, y + 4, w, GalaxyColors.lerpArgb(0xFFFFB84D, 0xFFFFFFFF, 1f - pulse));
            return;
        }

        // Buttons are placed right to left, each one moving right leftwards by its width plus
        // spacing.
        int right = x + w;
        if (tab == ComboCatalog.Category.CONTROLS) {
            // The label and colour switch while the reset confirmation is armed.
            boolean armed = now < resetArmedUntil;
            Component label = armed ? RESET_ALL_CONFIRM : RESET_ALL;
            // Width fits the label plus 14, but never more than half the footer.
            int bw = Math.min(w / 2, this.f_96547_.m_92852_(label) + 14);
            // Destrutivo: o primeiro clique só arma, o segundo confirma.
            ui.button(g, right - bw, y, bw, KEY_H, label,
                    armed ? 0xFFFF5A5A : 0xFFFFB84D, true, mouseX, mouseY, this::resetAll);
            if (ui.hover(mouseX, mouseY, right - bw, y, bw, KEY_H)) {
                ui.tooltip(List.of(RESET_ALL_TIP));
            }
            right -= bw + GAP + 2;
        } else {
            // Outside the controls tab the same slot holds a shortcut to the controls tab, capped
            // at a third of the footer.
            int bw = Math.min(w / 3, this.f_96547_.m_92852_(GOTO_CONTROLS) + 14);
            ui.button(g, right - bw, y, bw, KEY_H, GOTO_CONTROLS, 0xFF8A8AA0, true, mouseX, mouseY,
                    () -> select(ComboCatalog.Category.CONTROLS));
            right -= bw + GAP + 2;
        }
        // "Meus combos" à mão na aba dos mestres.
        if (tab == ComboCatalog.Category.MASTERS && CustomComboClient.available()) {
            // The custom-combos button appears only on the masters tab and only when
            // CustomComboClient reports it available.
            int ew = Math.min(w / 4, this.f_96547_.m_92852_(MY_COMBOS) + 14);
            ui.button(g, right - ew, y, ew, KEY_H, MY_COMBOS, 0xFFC68CFF, true,
                    mouseX, mouseY, () -> CustomComboClient.requestOpen(this));
            right -= ew + GAP + 2;
        }
        // The tutorial button is always present, capped at a quarter of the footer.
        int tw = Math.min(w / 4, this.f_96547_.m_92852_(TUTORIAL) + 14);
        ui.button(g, right - tw, y, tw, KEY_H, TUTORIAL, 0xFF7FE0FF, true, mouseX, mouseY,
                () -> TutorialClient.openMenu(this));
        right -= tw + GAP + 2;

        // The left text gets whatever width the buttons leave, at least 10, showing a toast while
        // one is active and the tab hint otherwise.
        boolean toasting = now < toastUntil;
        Component left = toasting ? toast
                : (tab == ComboCatalog.Category.CONTROLS ? HINT_CONTROLS : HINT);
        GalaxyUi.clipped(g, left, x, y + 4, Math.max(10, right - x),
                toasting ? 0xFF7CFC72 : 0xFF5A5A70);
    }

    /**
     * Draws wrapped lines with shadow one LINE apart and returns the y below the last line, which
     * callers chain with a 2-pixel gap.
     */
    private int lines(GuiGraphics g, List<FormattedCharSequence> lines, int x, int y, int color) {
        for (FormattedCharSequence line : lines) {
            g.m_280649_(this.f_96547_, line, x, y, color, true);
            y += LINE;
        }
        return y;
    }

    /**
     * Wraps to the given width, never narrower than LINE, so very small layouts still split into
     * lines.
     */
    private List<FormattedCharSequence> split(Component text, int w) {
        return this.f_96547_.m_92923_(text, Math.max(LINE, w));
    }

    /** Rótulo em negrito colorido seguido do texto. */
    private static Component field(String labelKey, int labelRgb, Component body) {
        // Caption in bold in the given colour, followed by a space and the body text.
        MutableComponent label = Component.m_237115_(labelKey)
                .m_130938_(s -> s.m_178520_(labelRgb).m_131136_(true));
        return Component.m_237119_().m_7220_(label).m_130946_(" ").m_7220_(body);
    }

    // === Entrada =========================================================

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Em escuta: outro botão do mouse, ou um clique na própria tecla, vira
        // a nova tecla; um clique esquerdo fora cancela a escuta e segue como
        // clique normal.
        if (rebinder.active()) {
            // listenCap holds the rectangle drawn in the previous frame, so the test matches what
            // the user saw.
            int[] cap = listenCap;
            boolean onCap = cap != null
                    && ComboWidgets.over(mouseX, mouseY, cap[0], cap[1], cap[2], cap[3]);
            // A left click off the listened cap cancels capture and then carries on as a normal
            // click; any other button, or a left click on the cap, is given to the rebinder as the
            // new binding.
            if (button == 0 && !onCap) {
                rebinder.cancel();
            } else {
                rebinder.mouseClicked(button);
                return true;
            }
        }
        // Only left clicks are offered to the widget hit areas.
        if (button == 0 && ui.click(mouseX, mouseY)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Wheel input is consumed and ignored while the picker covers the content.
        if (picker && !wide()) {
            return true; // seletor aberto segura o conteúdo atrás
        }
        // The same rectangle renderSidebar uses decides whether the wheel scrolls the sidebar, 12
        // per notch.
        if (wide() && ComboWidgets.over(mouseX, mouseY,
                px + 8, bodyTop(), sideW(), footerY() - 4 - bodyTop())) {
            sideScroll.scroll(delta, 12);
            return true;
        }
        // Anywhere else the wheel scrolls the cards, 20 per notch, and the event is always
        // consumed.
        scroll.scroll(delta, 20);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Em escuta, o rebinder fica com a tecla.
        if (rebinder.keyPressed(keyCode, scanCode)) {
            return true;
        }
        // Escape first closes an open picker; only a second Escape reaches the base handling.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && picker) {
            picker = false;
            return true;
        }
        // A tecla que abre este menu também o fecha.
        if (!ComboClient.KEY.m_90862_() && ComboClient.KEY.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_TAB -> {
                // Tab steps forward, or backwards when m_96638_ reports true.
                step(m_96638_() ? -1 : 1);
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_UP -> {
                scroll.page(-1);
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_DOWN -> {
                scroll.page(1);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                scroll.set(0);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                // End passes the largest double as the target offset.
                scroll.set(Double.MAX_VALUE);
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
                // Arrow keys use the wheel's sign: Down passes -1 like a wheel turned downwards.
                scroll.scroll(-1, 20);
                return true;
            }
            case GLFW.GLFW_KEY_UP -> {
                scroll.scroll(1, 20);
                return true;
            }
            default -> {
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // Key releases also go to the rebinder first, and are consumed when it uses them.
        if (rebinder.keyReleased(keyCode, scanCode)) {
            return true;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    // === Blocos =========================================================

    private abstract static class Block {
        /**
         * Pixel height written by layout and read by ensureLayout, renderContent and the block's
         * own render.
         */
        int h;

        /** Calcula quebras e a altura (sem desenhar). */
        abstract void layout(int w);

        abstract void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY);
    }

    /** Cabeçalho da categoria: título colorido, linha, texto de introdução. */
    private final class Header extends Block {
        /**
         * Category header built once per rebuild from the category's keys and colour.
         */
        private final Component title;
        private final Component intro;
        private final int color;
        private List<FormattedCharSequence> titleLines = List.of();
        private List<FormattedCharSequence> introLines = List.of();

        private Header(ComboCatalog.Category c) {
            this.title = GalaxyUi.bold(Component.m_237115_(c.key));
            // Intro text gets its arguments from the catalog for this category.
            this.intro = Component.m_237110_(c.introKey(), ComboCatalog.introArgs(c));
            this.color = c.color;
        }

        @Override
        void layout(int w) {
            titleLines = split(title, w);
            introLines = split(intro, w);
            // Title lines, 4 for the rule, intro lines and 2 more: one title line and two intro
            // lines give 10 + 4 + 20 + 2 = 36.
            h = titleLines.size() * LINE + 4 + introLines.size() * LINE + 2;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            // The rule sits just below the last title line, and the intro starts 4 pixels under
            // it.
            int cy = lines(g, titleLines, x, y, color);
            GalaxyUi.separator(g, x, x + w, cy + 1, GalaxyColors.fade(color, 0.6f));
            lines(g, introLines, x, cy + 4, 0xFF8A8AA0);
        }
    }

    /** Aviso inteiro clicável que executa uma ação. */
    private final class Notice extends Block {
        /**
         * Clickable warning; the whole card runs its action.
         */
        private final Component text;
        private final Runnable action;
        private List<FormattedCharSequence> textLines = List.of();

        private Notice(Component text, Runnable action) {
            this.text = text;
            this.action = action;
        }

        @Override
        void layout(int w) {
            // Wrapped 12 pixels narrower to leave 6 pixels of inset on each side.
            textLines = split(text, w - 12);
            h = 6 + textLines.size() * LINE + 4;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            boolean hover = ui.hover(mouseX, mouseY, x, y, w, h);
            GalaxyUi.card(g, x, y, w, h, hover ? 0xD0401820 : 0xC0301418,
                    GalaxyColors.fade(0xFFFF5A5A, hover ? 1f : 0.7f));
            lines(g, textLines, x + 6, y + 6, 0xFFF2F2F7);
            // The hit area is the full block, so a click anywhere on the warning runs the action.
            ui.hit(x, y, w, h, action);
        }
    }

    /**
     * Small label with a colour; width is the text plus 8, and a null tip means no tooltip.
     */
    private record Pill(Component text, int color, @Nullable List<Component> tip) {
        int width() {
            return GalaxyUi.font().m_92852_(text) + 8;
        }
    }

    /** Uma entrada do catálogo: nome com pílulas e os campos COMO/REQ/USAR
    logo embaixo. */
    private final class EntryBlock extends Block {
        /**
         * Card for one catalog entry, with wrapped name, three fields, optional scale note and off
         * warning.
         */
        private final ComboCatalog.Entry entry;
        private final Component name;
        private final Component how;
        private final Component req;
        private final Component use;
        @Nullable
        private final Component scaleNote;
        private final boolean off;

        private final List<Pill> pills = new ArrayList<>();

        private List<FormattedCharSequence> titleLines = List.of();
        private List<FormattedCharSequence> howLines = List.of();
        private List<FormattedCharSequence> reqLines = List.of();
        private List<FormattedCharSequence> useLines = List.of();
        private List<FormattedCharSequence> scaleLines = List.of();
        private List<FormattedCharSequence> offLines = List.of();

        /** Layout das pílulas: na mesma linha do título (largura livre
        sobrando) ou sob ele, quebrando por linha. */
        private boolean pillsInline;
        private int pillsW;
        private int[] pillX = new int[0];
        private int[] pillRow = new int[0];
        private int pillRows;

        private EntryBlock(ComboCatalog.Entry e) {
            this.entry = e;
            // Arguments are read once here, so formatted values change only when the blocks are
            // rebuilt.
            Object[] args = e.args.get();
            this.name = GalaxyUi.bold(Component.m_237110_(e.id, args));
            this.how = field("evsatec.combos.field.how", HOW_RGB, Component.m_237110_(e.howKey(), args));
            this.req = field("evsatec.combos.field.req", REQ_RGB, Component.m_237110_(e.reqKey(), args));
            this.use = field("evsatec.combos.field.use", USE_RGB, Component.m_237110_(e.useKey(), args));
            this.scaleNote = e.scaleKey == null ? null
                    : field("evsatec.combos.field.scale", SCALE_RGB, Component.m_237110_(e.scaleKey, args));
            // An entry with no enabled supplier is always treated as on.
            this.off = e.enabled != null && !e.enabled.getAsBoolean();
            // Pílulas: estado primeiro, depois marca de raça, depois escalas.
            if (off) {
                pills.add(new Pill(OFF_PILL, 0xFFFF5A5A, List.of(OFF_NOTE)));
            }
            // Race pill only when the entry has a race equal to the lower-cased one read in
            // rebuild.
            if (e.race != null && e.race.equals(race)) {
                pills.add(new Pill(YOUR_RACE, 0xFFFFB84D, null));
            }
            for (ComboCatalog.Scale s : e.scales) {
                Component label = Component.m_237115_(s.key);
                // Scale tooltip repeats the label in the scale's colour, alpha stripped, then the
                // scale's explanation.
                pills.add(new Pill(label, s.color, List.of(
                        label.m_6881_().m_130938_(st -> st.m_178520_(s.color & 0xFFFFFF)),
                        Component.m_237115_(s.tipKey()))));
            }
        }

        @Override
        void layout(int w) {
            // Text width leaves 8 for the left indent and accent bar and 6 on the right.
            int tw = w - 8 - 6;
            int n = pills.size();
            int sum = 0;
            for (Pill p : pills) {
                sum += p.width();
            }
            // Pill row width is all pill widths plus 3 between neighbours: pills of 30, 40 and 50
            // give 126.
            pillsW = sum + 3 * Math.max(0, n - 1);
            // Pills share the title line only when they use at most half the text width: with tw
            // 390 up to 195 fits.
            pillsInline = n > 0 && pillsW <= tw / 2;

            // An inline row narrows the title by the pill width and a 6-pixel gap.
            titleLines = split(name, pillsInline ? tw - pillsW - 6 : tw);
            // Inline pills reserve at least KEY_H - 4 of height even under a one-line title.
            int y = PAD + Math.max(titleLines.size() * LINE, pillsInline ? KEY_H - 4 : 0);

            pillX = new int[n];
            pillRow = new int[n];
            pillRows = 0;
            // Pills wrap to new rows of KEY_H - 2; the first pill of each row is placed even if it
            // is wider than tw.
            if (!pillsInline && n > 0) {
                int cx = 0;
                int row = 0;
                for (int i = 0; i < n; i++) {
                    int pillW = pills.get(i).width();
                    if (cx > 0 && cx + pillW > tw) {
                        row++;
                        cx = 0;
                    }
                    pillX[i] = cx;
                    pillRow[i] = row;
                    cx += pillW + 3;
                }
                pillRows = row + 1;
                y += 2 + pillRows * (KEY_H - 2);
            }
            // 3 pixels for the breathing space and rule under the heading.
            y += 3; // respiro + linha sob o cabeçalho

            howLines = split(how, tw);
            y += howLines.size() * LINE + 2;
            reqLines = split(req, tw);
            y += reqLines.size() * LINE + 2;
            useLines = split(use, tw);
            y += useLines.size() * LINE + 2;
            // Scale and off lines add height only when present.
            scaleLines = scaleNote == null ? List.of() : split(scaleNote, tw);
            if (!scaleLines.isEmpty()) {
                y += scaleLines.size() * LINE + 2;
            }
            offLines = off ? split(OFF_NOTE, tw) : List.of();
            if (!offLines.isEmpty()) {
                y += offLines.size() * LINE + 2;
            }
            // Ends with PAD - 2 of bottom margin; render must follow the same arithmetic or text
            // would overflow the card.
            h = y + PAD - 2;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            boolean hover = ui.hover(mouseX, mouseY, x, y, w, h);
            // Disabled entries use red instead of the category colour for border and bar.
            int accent = off ? 0xFFFF5A5A : entry.category.color;
            GalaxyUi.card(g, x, y, w, h, hover ? 0xD0242438 : 0xC0181826,
                    GalaxyColors.fade(accent, hover ? 0.7f : 0.3f));
            g.m_280509_(x + 1, y + 3, x + 3, y + h - 3, GalaxyColors.fade(accent, 0.85f));

            int cx = x + PAD + 3;
            int tw = w - 8 - 6;
            int cy = y + PAD;

            if (pillsInline) {
                // Inline pills are right-aligned inside the card.
                int pxx = x + w - PAD - 1 - pillsW;
                for (Pill p : pills) {
                    pxx += drawPill(g, p, pxx, cy - 1, mouseX, mouseY) + 3;
                }
            } else if (!pills.isEmpty()) {
                // Wrapped pills start 2 below the title, at offsets precomputed in layout.
                int top = cy + titleLines.size() * LINE + 2;
                for (int i = 0; i < pills.size(); i++) {
                    drawPill(g, pills.get(i), cx + pillX[i], top + pillRow[i] * (KEY_H - 2),
                            mouseX, mouseY);
                }
            }
            lines(g, titleLines, cx, cy, off ? 0xFF8A8AA0 : 0xFFF2F2F7);
            // The cursor advances exactly as layout counted, past the title or inline pill reserve
            // and any wrapped pill rows.
            cy += Math.max(titleLines.size() * LINE, pillsInline ? KEY_H - 4 : 0);
            if (!pillsInline && !pills.isEmpty()) {
                cy += 2 + pillRows * (KEY_H - 2);
            }

            cy += 3;
            // The rule is drawn 2 pixels above the first field, inside the 3 pixels layout
            // reserved.
            GalaxyUi.separator(g, cx, cx + tw, cy - 2, GalaxyColors.fade(accent, 0.3f));

            cy = lines(g, howLines, cx, cy, 0xFFF2F2F7) + 2;
            cy = lines(g, reqLines, cx, cy, SOFT_TEXT) + 2;
            cy = lines(g, useLines, cx, cy, 0xFFF2F2F7) + 2;
            if (!scaleLines.isEmpty()) {
                cy = lines(g, scaleLines, cx, cy, SOFT_TEXT) + 2;
            }
            if (!offLines.isEmpty()) {
                lines(g, offLines, cx, cy, 0xFFFF5A5A);
            }
        }

        /**
         * Returns the drawn width so inline pills can advance; the tooltip area covers the pill's
         * KEY_H - 4 height.
         */
        private int drawPill(GuiGraphics g, Pill p, int x, int y, int mouseX, int mouseY) {
            int w = GalaxyUi.pill(g, p.text(), x, y, 0xC0101018, p.color());
            if (p.tip() != null && ui.hover(mouseX, mouseY, x, y, w, KEY_H - 4)) {
                ui.tooltip(p.tip());
            }
            return w;
        }
    }

    /** Rótulo de seção com linha embaixo. */
    private final class Section extends Block {
        /**
         * Section heading for the controls tab, drawn in bold in its colour.
         */
        private final Component label;
        private final int color;
        private List<FormattedCharSequence> labelLines = List.of();

        private Section(Component label, int color) {
            this.label = GalaxyUi.bold(label);
            this.color = color;
        }

        @Override
        void layout(int w) {
            labelLines = split(label, w);
            // 6 above the label, its lines and 3 below for the rule.
            h = 6 + labelLines.size() * LINE + 3;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            int cy = lines(g, labelLines, x, y + 6, color);
            GalaxyUi.separator(g, x, x + w, cy + 1, GalaxyColors.fade(color, 0.55f));
        }
    }

    /** Uma tecla: nome à esquerda, botão de rebind no meio, ↺ à direita e,
    havendo choque com outra tecla, um aviso embaixo. */
    private final class KeyRow extends Block {
        /**
         * Row for one key mapping, rebuilt with the other blocks so its clash info stays current.
         */
        private final KeyMapping km;
        private final Component name;
        private final ComboKeys.ClashInfo clash;

        @Nullable
        private final Component sub;

        @Nullable
        private final Component clashText;
        private List<FormattedCharSequence> clashLines = List.of();

        private List<FormattedCharSequence> nameLines = List.of();
        private List<FormattedCharSequence> subLines = List.of();

        private int keyW;
        private int top;

        private KeyRow(KeyMapping km) {
            this.km = km;
            this.name = Component.m_237115_(km.m_90860_());
            // The situational note appears only for Galaxy keys marked situational.
            this.sub = ComboKeys.isGalaxy(km) && ComboKeys.situational(km) ? SITUATIONAL : null;
            // Clash info is computed once per rebuild; a rebind triggers a rebuild through onBound
            // so the notes refresh.
            this.clash = ComboKeys.clashOf(km);
            this.clashText = clashText(clash);
        }

        /**
         * Conflicts are red, every other clash kind yellow.
         */
        private int clashColor() {
            return clash.kind() == ComboKeys.Clash.CONFLICT ? 0xFFFF5A5A : 0xFFFFD54A;
        }

        @Override
        void layout(int w) {
            // Sized for the wider of the bound key's name and the listening label, so the cap
            // keeps its width when capture starts.
            int labelW = Math.max(f_96547_.m_92852_(km.m_90863_()),
                    f_96547_.m_92852_(rebinder.label()));
            // Cap width is the label plus 14, at least 50 and at most 130 or 45% of the row: with
            // w 404 the limit is 130, and a 30-wide label gives 50.
            keyW = Mth.m_14045_(labelW + 14, 50, Math.max(50, Math.min(130, w * 45 / 100)));
            // The name column gets what is left after the cap, the reset button and margins.
            int nameW = w - keyW - 15 - 16; // botão de reset e margens
            nameLines = split(name, nameW);
            subLines = sub == null ? List.of() : split(sub, nameW);
            clashLines = clashText == null ? List.of() : split(clashText, w - PAD * 2);
            // The upper part is at least KEY_H tall, or the height of the name and note lines.
            top = Math.max(KEY_H, (nameLines.size() + subLines.size()) * LINE);
            // 3 pixels top and bottom, plus the clash lines and a 2-pixel gap when there is a
            // clash.
            h = 3 + top + (clashLines.isEmpty() ? 0 : 2 + clashLines.size() * LINE) + 3;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            boolean listening = rebinder.isTarget(km);
            boolean hover = ui.hover(mouseX, mouseY, x, y, w, h);
            boolean conflict = clash.kind() == ComboKeys.Clash.CONFLICT;
            // Border priority: listening orange, then conflict red, then a faint grey that
            // brightens on hover.
            int border = listening ? GalaxyColors.fade(0xFFFFB84D, 0.9f)
                    : conflict ? GalaxyColors.fade(0xFFFF5A5A, 0.6f)
                    : GalaxyColors.fade(0xFF8A8AA0, hover ? 0.4f : 0.15f);
            GalaxyUi.card(g, x, y, w, h,
                    listening ? 0xD02A2238 : hover ? 0xA0202030 : 0x60141420, border);

            int textH = (nameLines.size() + subLines.size()) * LINE;
            // The name and note lines are centred vertically within the top part.
            int ny = y + 3 + (top - textH) / 2 + 1;
            ny = lines(g, nameLines, x + 5, ny, 0xFFF2F2F7);
            lines(g, subLines, x + 5, ny, 0xFF5A5A70);

            // Laid out from the right: reset button first, then the cap 3 pixels to its left.
            int resetX = x + w - 4 - KEY_H;
            int keyX = resetX - 3 - keyW;
            int keyY = y + 3 + (top - KEY_H) / 2;

            Component label = listening ? rebinder.label() : km.m_90863_();
            // Cap text colour is grey when m_90862_ is true, otherwise red for a conflict, yellow
            // for any other clash, light otherwise.
            int color = km.m_90862_() ? 0xFF8A8AA0
                    : conflict ? 0xFFFF5A5A
                    : clash.kind() != ComboKeys.Clash.NONE ? 0xFFFFD54A
                    : 0xFFE8E8F0;
            ui.keyCap(g, keyX, keyY, keyW, KEY_H, label, color, listening, mouseX, mouseY,
                    () -> rebinder.start(km));
            // The listened cap's rectangle is kept only when its centre is inside the visible
            // clip, for the next mouse click.
            if (listening && ui.visible(keyY + KEY_H / 2.0)) {
                // Área da tecla em escuta, consultada no clique do mouse.
                listenCap = new int[]{keyX, keyY, keyW, KEY_H};
            }
            // Tooltip shows the name, the default key and how to change it, but not during
            // capture.
            if (!listening && ui.hover(mouseX, mouseY, keyX, keyY, keyW, KEY_H)) {
                ui.tooltip(List.of(
                        name.m_6881_().m_130938_(s -> s.m_178520_(HOW_RGB)),
                        Component.m_237110_("evsatec.combos.controls.default",
                                ComboKeys.defaultName(km)),
                        CHANGE_TIP));
            }

            // canReset is the negation of km.m_90864_(); the same flag goes to the ↺ button and
            // gates its tooltip.
            boolean canReset = !km.m_90864_();
            ui.button(g, resetX, keyY, KEY_H, KEY_H, RESET_ONE, 0xFFFFB84D, canReset,
                    mouseX, mouseY, () -> resetOne(km));
            if (canReset && ui.hover(mouseX, mouseY, resetX, keyY, KEY_H, KEY_H)) {
                ui.tooltip(List.of(Component.m_237110_("evsatec.combos.controls.reset_one",
                        ComboKeys.defaultName(km))));
            }

            if (!clashLines.isEmpty()) {
                // Clash text starts 2 pixels under the top part, indented by PAD.
                lines(g, clashLines, x + PAD, y + 3 + top + 2, clashColor());
            }
        }
    }

    @Nullable
    private static Component clashText(ComboKeys.ClashInfo info) {
        if (info.kind() == ComboKeys.Clash.NONE || info.with().isEmpty()) {
            return null;
        }
        Component other = Component.m_237115_(info.with().get(0).m_90860_());
        return switch (info.kind()) {
            case CONFLICT -> info.with().size() > 1
                    ? Component.m_237110_("evsatec.combos.controls.conflict_more",
                    other, info.with().size() - 1)
                    : Component.m_237110_("evsatec.combos.controls.conflict", other);
            case SHARED -> Component.m_237110_("evsatec.combos.controls.shared", other);
            case CREATIVE -> Component.m_237110_("evsatec.combos.controls.shared_creative",
                    other);
            // Other kinds yield no text.
            default -> null;
        };
    }

    /** Uma opção liga/desliga: nome + descrição à esquerda, chave à direita. */
    private final class ToggleRow extends Block {
        /**
         * Row for one on/off option on the controls tab.
         */
        private final ComboCatalog.Toggle toggle;
        private final Component name;
        private final Component desc;
        private List<FormattedCharSequence> nameLines = List.of();
        private List<FormattedCharSequence> descLines = List.of();
        private int toggleW;

        private ToggleRow(ComboCatalog.Toggle t) {
            this.toggle = t;
            this.name = Component.m_237115_(t.nameKey());
            this.desc = Component.m_237115_(t.descKey());
        }

        @Override
        void layout(int w) {
            // Toggle width comes from the ON and OFF labels.
            toggleW = ComboWidgets.toggleWidth(ON, OFF);
            int textW = w - toggleW - PAD * 2 - 4;
            nameLines = split(name, textW);
            descLines = split(desc, textW);
            // Height holds the name and description lines, at least KEY_H - 3, plus padding.
            h = PAD + Math.max(KEY_H - 3, (nameLines.size() + descLines.size()) * LINE) + PAD - 2;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            // The live value is read every frame, so a flip shows at once without a rebuild.
            boolean on = toggle.get().getAsBoolean();
            boolean hover = ui.hover(mouseX, mouseY, x, y, w, h);
            GalaxyUi.card(g, x, y, w, h, hover ? 0xA0202030 : 0x60141420,
                    GalaxyColors.fade(on ? 0xFF7CFC72 : 0xFF8A8AA0, hover ? 0.5f : 0.2f));
            int cy = lines(g, nameLines, x + 5, y + 4, on ? 0xFFF2F2F7 : 0xFF8A8AA0);
            lines(g, descLines, x + 5, cy, 0xFF5A5A70);
            Runnable flip = () -> flip(toggle);
            // Both the row hit and the switch run the same flip.
            ui.hit(x, y, w, h, flip); // a linha inteira vira atalho
            ui.toggle(g, x + w - toggleW - PAD, y + 4, on, ON, OFF, mouseX, mouseY, flip);
        }
    }

    /** Linha com texto explicativo à esquerda e um botão de ação à direita. */
    private final class ActionRow extends Block {
        /**
         * Row pairing explanatory text with a single button.
         */
        private final Component text;
        private final Component label;
        private final Runnable action;
        private List<FormattedCharSequence> textLines = List.of();
        private int buttonW;

        private ActionRow(Component text, Component label, Runnable action) {
            this.text = text;
            this.label = label;
            this.action = action;
        }

        @Override
        void layout(int w) {
            // Button fits its label plus 14, capped at half the row.
            buttonW = Math.min(w / 2, f_96547_.m_92852_(label) + 14);
            textLines = split(text, w - buttonW - PAD * 2 - 4);
            h = PAD + Math.max(KEY_H, textLines.size() * LINE) + PAD - 2;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            GalaxyUi.card(g, x, y, w, h, 0x60141420, GalaxyColors.fade(0xFF8A8AA0, 0.15f));
            int textH = textLines.size() * LINE;
            // Text is centred against the button height when it is shorter than KEY_H.
            lines(g, textLines, x + 5, y + 4 + Math.max(0, (KEY_H - textH) / 2) + 1, 0xFF8A8AA0);
            int by = y + (h - KEY_H) / 2;
            ui.button(g, x + w - buttonW - PAD, by, buttonW, KEY_H, label,
                    0xFFFFB84D, true, mouseX, mouseY, action);
        }
    }

    /** Aviso com faixa colorida à esquerda. */
    private final class Note extends Block {
        /**
         * Static notice with a coloured left bar, used for the master list states.
         */
        private final Component text;
        private final int color;
        private List<FormattedCharSequence> textLines = List.of();

        private Note(Component text, int color) {
            this.text = text;
            this.color = color;
        }

        @Override
        void layout(int w) {
            textLines = split(text, w - 14);
            h = 6 + textLines.size() * LINE + 4;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            GalaxyUi.card(g, x, y, w, h, 0xA0141420, GalaxyColors.fade(color, 0.6f));
            g.m_280509_(x + 1, y + 3, x + 3, y + h - 3, GalaxyColors.fade(color, 0.85f));
            // The grey loading note keeps grey text; every other colour gets light text.
            lines(g, textLines, x + PAD + 3, y + 6,
                    color == 0xFF8A8AA0 ? 0xFF8A8AA0 : 0xFFF2F2F7);
        }
    }

    /** Cabeçalho de um mestre na lista: medalhão com o ícone na cor dele, o
    nome e a sua patente com esse mestre. */
    private final class MasterHead extends Block {
        /**
         * Heading that starts each master's group of cards.
         */
        private final Component name;
        private final Component rank;
        private final Component icon;
        private final int color;
        private List<FormattedCharSequence> nameLines = List.of();

        private MasterHead(MeleeListS2C.Entry e) {
            // The master colour is forced fully opaque whatever alpha the entry carries.
            this.color = 0xFF000000 | (e.color() & 0xFFFFFF);
            this.name = GalaxyUi.bold(
                    MeleeComboBanner.masterName(e.masterKey(), e.masterName()));
            // Shows the player's rank with this master when above zero, otherwise a not-a-disciple
            // note.
            this.rank = e.haveRank() > 0
                    ? Component.m_237110_("evsatec.melee.menu.your_rank", e.haveRank())
                    : Component.m_237115_("evsatec.melee.menu.not_disciple_short");
            // Falls back to "M" when the entry has no icon.
            this.icon = Component.m_237113_(e.icon().isEmpty() ? "M" : e.icon())
                    .m_130940_(ChatFormatting.BOLD);
        }

        @Override
        void layout(int w) {
            int rw = f_96547_.m_92852_(rank);
            // Name width leaves 30 for the medallion and the rank text plus 8, never below 30.
            nameLines = split(name, Math.max(30, w - 30 - rw - 8));
            // At least 18 high so the medallion fits, plus 6 above and 3 below.
            h = 6 + Math.max(18, nameLines.size() * LINE + 4) + 3;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            // Medalhão: brilho na cor do mestre, campo escuro, anel e ícone.
            float ex = x + 10;
            // Medallion centre is 10 in from the left and 15 below the top, the middle of the
            // 18-pixel area.
            float ey = y + 6 + 9f;
            RadarArt.glow(g, ex, ey, 13, GalaxyColors.fade(color, 0.35f),
                    GalaxyColors.fade(color, 0.0f));
            RadarArt.glow(g, ex, ey, 8, 0xF00A0A12, 0xF0141420);
            RadarArt.ring(g, ex, ey, 8, 1.5f, color, 0, 0f);
            // The icon is centred horizontally on the medallion and raised 4 pixels.
            g.m_280614_(f_96547_, icon, (int) ex - f_96547_.m_92852_(icon) / 2,
                    (int) ey - 4, color, true);

            int textH = nameLines.size() * LINE;
            int ny = y + 6 + Math.max(0, (18 - textH) / 2) + 1;
            lines(g, nameLines, x + 24, ny, color);
            int rw = f_96547_.m_92852_(rank);
            // Rank text is right-aligned at the top of the heading.
            g.m_280614_(f_96547_, rank, x + w - rw - 2, y + 6 + 5,
                    0xFF8A8AA0, true);
            GalaxyUi.separator(g, x, x + w, y + h - 2, GalaxyColors.fade(color, 0.55f));
        }
    }

    /** Um combo de mestre: nome com pílulas (estado, cooldown, multiplicador,
    tom), a receita em chips entre setas, efeito, requisito e o vínculo de ki. */
    private final class MeleeCard extends Block {
        /**
         * Card for one master combo: pills, recipe chips, effect, requirement, optional
         * description and countdown, and a ki link button.
         */
        private final MeleeListS2C.Entry entry;
        private final int color;
        private final Component name;
        private final char[] tokens;
        private final Component how;
        private final Component effect;
        private final Component req;
        @Nullable
        private final Component desc;
        @Nullable
        private final Component ready;
        private final List<Pill> pills = new ArrayList<>();

        private List<FormattedCharSequence> titleLines = List.of();
        private List<FormattedCharSequence> howLines = List.of();
        private List<FormattedCharSequence> effectLines = List.of();
        private List<FormattedCharSequence> reqLines = List.of();
        private List<FormattedCharSequence> descLines = List.of();
        private List<FormattedCharSequence> readyLines = List.of();

        private boolean pillsInline;
        private int pillsW;
        private int[] pillX = new int[0];
        private int[] pillRow = new int[0];
        private int pillRows;
        private int[] chipX = new int[0];
        private int[] chipRow = new int[0];
        private int chipRows;
        // Vínculo de ki: só em combos desbloqueados e elegíveis.
        private final boolean kiSlot;
        private final Component kiLabel;
        private final int kiColor;

        private MeleeCard(MeleeListS2C.Entry e, long listAgeMs, int gapTicks) {
            this.entry = e;
            this.color = 0xFF000000 | (e.color() & 0xFFFFFF);
            this.name = GalaxyUi.bold(MeleeComboBanner.comboName(e.nameKey(), e.name()));
            // Input turned into recipe tokens once; layout and render both index this array.
            this.tokens = MeleeComboBanner.tokens(e.input());

            Component master = MeleeComboBanner.masterName(e.masterKey(), e.masterName());
            int rgb = color & 0xFFFFFF;
            // Pílulas: estado primeiro, depois cooldown, multiplicador e tom.
            if (e.unlocked()) {
                pills.add(new Pill(MELEE_UNLOCKED, 0xFF7CFC72, null));
            } else {
                pills.add(new Pill(
                        Component.m_237110_("evsatec.melee.menu.locked_pill", e.rank()),
                        0xFFFF5A5A, List.of(MELEE_LOCKED_TIP)));
            }
            pills.add(new Pill(
                    Component.m_237110_("evsatec.melee.menu.cooldown_pill",
                            e.cooldownSeconds()),
                    0xFF8A8AA0, List.of(MELEE_COOLDOWN_TIP)));
            pills.add(new Pill(
                    Component.m_237110_("evsatec.melee.menu.mult_pill", mult(e.mult())),
                    0xFFFFB84D, List.of(MELEE_MULT_TIP)));
            // Tone values 2 and 3 get the purple pill; any other value gets the mono one.
            boolean purple = e.tone() == 2 || e.tone() == 3;
            pills.add(new Pill(
                    Component.m_237115_(purple
                            ? "evsatec.melee.tone.purple" : "evsatec.melee.tone.mono"),
                    purple ? 0xFFB066FF : 0xFFE8E8F0, List.of(MELEE_TONE_TIP)));

            // The how text states the chain gap in seconds.
            this.how = field("evsatec.combos.field.how", HOW_RGB,
                    Component.m_237110_("evsatec.melee.menu.how", seconds(gapTicks)));
            // Nome + descrição do efeito, vindos da tradução do cliente.
            String fx = "evsatec.melee.effect." + e.effect();
            // Effect name in the combo colour and bold, a dash, then its description, both from
            // client translation keys built from the effect id.
            this.effect = field("evsatec.melee.menu.field.effect", USE_RGB,
                    Component.m_237119_()
                            .m_7220_(Component.m_237115_(fx)
                                    .m_130938_(st -> st.m_178520_(rgb).m_131136_(true)))
                            .m_7220_(Component.m_237113_(" — "))
                            .m_7220_(Component.m_237115_(fx + ".desc")));
            // Requirement names the needed rank and the master in the combo colour, then the
            // player's own rank or a not-a-disciple note.
            MutableComponent r = Component.m_237110_("evsatec.melee.menu.req",
                    e.rank(), master.m_6881_().m_130938_(st -> st.m_178520_(rgb)));
            r.m_130946_(" ").m_7220_(e.haveRank() > 0
                    ? Component.m_237110_("evsatec.melee.menu.have_rank", e.haveRank())
                    : Component.m_237115_("evsatec.melee.menu.not_disciple"));
            this.req = field("evsatec.combos.field.req", REQ_RGB, r);

            // Description shown only when the key is non-empty and has a translation.
            this.desc = e.descKey().isEmpty() || !I18n.m_118936_(e.descKey()) ? null
                    : Component.m_237115_(e.descKey()).m_130940_(ChatFormatting.ITALIC);
            // Seconds left are the server's figure minus whole seconds since the list arrived: 12
            // with a 4500 ms old list gives 8; zero or less hides the line.
            int left = e.readyInSeconds() - (int) (listAgeMs / 1000L);
            this.ready = e.unlocked() && left > 0
                    ? Component.m_237110_("evsatec.melee.menu.ready_in", left)
                    : null;
            byte kind = 1;
            // The ki link slot exists only for unlocked combos that KiLinkClient reports eligible.
            this.kiSlot = e.unlocked() && KiLinkClient.eligible(kind, e.id());
            KiLinkS2C.Tech tech = kiSlot ? KiLinkClient.linked(kind, e.id()) : null;
            // Stale means a link id is stored but no matching technique is known.
            boolean stale = kiSlot && tech == null
                    && !KiLinkClient.linkedId(kind, e.id()).isEmpty();
            this.kiLabel = tech != null
                    ? Component.m_237110_("evsatec.kilink.slot.linked",
                            KiLinkClient.techName(tech.name()))
                    : Component.m_237115_(
                            stale ? "evsatec.kilink.slot.stale" : "evsatec.kilink.slot.empty");
            // Button colour is the linked technique's, opaque; yellow when stale; cyan when empty.
            this.kiColor = tech != null ? 0xFF000000 | (tech.color() & 0xFFFFFF)
                    : stale ? 0xFFFFD54A : 0xFF7FE0FF;
        }

        @Override
        void layout(int w) {
            ComboMenuScreen s = ComboMenuScreen.this;
            // Pill and title layout follow the same rules as EntryBlock.
            int tw = w - 8 - 6;
            int n = pills.size();
            int sum = 0;
            for (Pill p : pills) {
                sum += p.width();
            }
            pillsW = sum + 3 * Math.max(0, n - 1);
            pillsInline = n > 0 && pillsW <= tw / 2;

            titleLines = s.split(name, pillsInline ? tw - pillsW - 6 : tw);
            int y = PAD + Math.max(titleLines.size() * LINE, pillsInline ? KEY_H - 4 : 0);

            pillX = new int[n];
            pillRow = new int[n];
            pillRows = 0;
            if (!pillsInline && n > 0) {
                int cx = 0;
                int row = 0;
                for (int i = 0; i < n; i++) {
                    int pillW = pills.get(i).width();
                    if (cx > 0 && cx + pillW > tw) {
                        row++;
                        cx = 0;
                    }
                    pillX[i] = cx;
                    pillRow[i] = row;
                    cx += pillW + 3;
                }
                pillRows = row + 1;
                y += 2 + pillRows * (KEY_H - 2);
            }
            y += 3;

            howLines = s.split(how, tw);
            y += howLines.size() * LINE + 2;
            int t = tokens.length;
            chipX = new int[t];
            chipRow = new int[t];
            int cx = 0;
            int row = 0;
            for (int i = 0; i < t; i++) {
                // Chips wrap like pills, but each advance adds 12 for the arrow and every row is
                // 26 high.
                int cw = MeleeComboBanner.chipWidth(s.f_96547_, tokens[i], true);
                if (cx > 0 && cx + cw > tw) {
                    row++;
                    cx = 0;
                }
                chipX[i] = cx;
                chipRow[i] = row;
                cx += cw + 12; // espaço para a seta
            }
            // No tokens means no chip rows and only the 2-pixel gap.
            chipRows = t == 0 ? 0 : row + 1;
            y += chipRows * 26 + 2;

            effectLines = s.split(effect, tw);
            y += effectLines.size() * LINE + 2;
            reqLines = s.split(req, tw);
            y += reqLines.size() * LINE + 2;
            descLines = desc == null ? List.of() : s.split(desc, tw);
            if (!descLines.isEmpty()) {
                y += descLines.size() * LINE + 2;
            }
            readyLines = ready == null ? List.of() : s.split(ready, tw);
            if (!readyLines.isEmpty()) {
                y += readyLines.size() * LINE + 2;
            }
            if (kiSlot) {
                y += 19; // KEY_H + respiro
            }
            // Same bottom margin as EntryBlock.
            h = y + PAD - 2;
        }

        @Override
        void render(GuiGraphics g, int x, int y, int w, int mouseX, int mouseY) {
            ComboMenuScreen s = ComboMenuScreen.this;
            ComboWidgets ui = s.ui;
            boolean locked = !entry.unlocked();
            boolean hover = ui.hover(mouseX, mouseY, x, y, w, h);
            // Locked combos blend 55% of the way to grey for border and bar.
            int accent = locked ? GalaxyColors.lerpArgb(color, 0xFF8A8AA0, 0.55f) : color;
            GalaxyUi.card(g, x, y, w, h, hover ? 0xD0242438 : 0xC0181826,
                    GalaxyColors.fade(accent, hover ? 0.7f : 0.3f));
            g.m_280509_(x + 1, y + 3, x + 3, y + h - 3, GalaxyColors.fade(accent, 0.85f));

            int cx = x + PAD + 3;
            int tw = w - 8 - 6;
            int cy = y + PAD;

            if (pillsInline) {
                int pxx = x + w - PAD - 1 - pillsW;
                for (Pill p : pills) {
                    pxx += drawPill(g, p, pxx, cy - 1, mouseX, mouseY) + 3;
                }
            } else if (!pills.isEmpty()) {
                int top = cy + titleLines.size() * LINE + 2;
                for (int i = 0; i < pills.size(); i++) {
                    drawPill(g, pills.get(i), cx + pillX[i], top + pillRow[i] * (KEY_H - 2),
                            mouseX, mouseY);
                }
            }
            s.lines(g, titleLines, cx, cy, locked ? 0xFF8A8AA0 : 0xFFF2F2F7);
            cy += Math.max(titleLines.size() * LINE, pillsInline ? KEY_H - 4 : 0);
            if (!pillsInline && !pills.isEmpty()) {
                cy += 2 + pillRows * (KEY_H - 2);
            }

            cy += 3;
            GalaxyUi.separator(g, cx, cx + tw, cy - 2, GalaxyColors.fade(accent, 0.3f));

            // Receita: chips separados por setas na cor do combo.
            cy = s.lines(g, howLines, cx, cy, 0xFFF2F2F7) + 2;
            // Chips are dimmed to 60% when the combo is locked.
            float chipAlpha = locked ? 0.6f : 1f;
            for (int i = 0; i < tokens.length; i++) {
                int chx = cx + chipX[i];
                int chy = cy + chipRow[i] * 26;
                int cw = MeleeComboBanner.drawChip(g, s.f_96547_, tokens[i], chx, chy,
                        chipAlpha, true, false);
                // Arrows are drawn only between chips on the same row, never after a row's last
                // chip.
                boolean sameRow = i + 1 < tokens.length && chipRow[i + 1] == chipRow[i];
                if (sameRow) {
                    g.m_280056_(s.f_96547_, "›", chx + cw + 3, chy + 11 - 4,
                            GalaxyColors.fade(accent, 0.9f), true);
                }
                // Hovering a chip shows its token name in the token colour and a description
                // filled with the current attack, kick and sneak keys.
                if (ui.hover(mouseX, mouseY, chx, chy, cw, 23)) {
                    char token = tokens[i];
                    int tc = MeleeComboBanner.tokenColor(token);
                    // A descrição do token cita as teclas atuais do cliente.
                    ui.tooltip(List.of(
                            MeleeComboBanner.tokenName(token).m_6881_()
                                    .m_130938_(st -> st.m_178520_(tc & 0xFFFFFF)),
                            Component.m_237110_(
                                    "evsatec.melee.token." + Character.toLowerCase(token) + ".desc",
                                    ComboKeys.attack(), ComboKeys.kick(), ComboKeys.sneak())));
                }
            }
            cy += chipRows * 26 + 2;

            cy = s.lines(g, effectLines, cx, cy, 0xFFF2F2F7) + 2;
            cy = s.lines(g, reqLines, cx, cy, locked ? 0xFFFFD54A : SOFT_TEXT) + 2;
            if (!descLines.isEmpty()) {
                cy = s.lines(g, descLines, cx, cy, 0xFF8A8AA0) + 2;
            }
            if (!readyLines.isEmpty()) {
                cy = s.lines(g, readyLines, cx, cy, 0xFFFFD54A) + 2;
            }
            if (kiSlot) {
                // Ki button width fits the label plus 16, at least 120, capped at the text width.
                int bw = Math.min(tw, Math.max(120, s.f_96547_.m_92852_(kiLabel) + 16));
                MeleeListS2C.Entry e = entry;
                int rgb = color & 0xFFFFFF;
                ui.button(g, cx, cy + 1, bw, KEY_H, kiLabel, kiColor, true,
                        mouseX, mouseY, () -> KiLinkClient.openPicker(
                                (byte) 1, e.id(),
                                MeleeComboBanner.comboName(e.nameKey(), e.name()), rgb));
                if (ui.hover(mouseX, mouseY, cx, cy + 1, bw, KEY_H)) {
                    // Tooltip gives the damage multiplier as a rounded percentage: 1.25 shows 125.
                    ui.tooltip(List.of(Component.m_237110_("evsatec.kilink.slot.tip",
                            Math.round(KiLinkClient.damageMultiplier() * 100f))));
                }
            }
        }

        /**
         * Same as EntryBlock's drawPill: returns the drawn width and shows the tip when hovered.
         */
        private int drawPill(GuiGraphics g, Pill p, int x, int y, int mouseX, int mouseY) {
            int w = GalaxyUi.pill(g, p.text(), x, y, 0xC0101018, p.color());
            if (p.tip() != null && ComboMenuScreen.this.ui.hover(mouseX, mouseY, x, y, w, KEY_H - 4)) {
                ComboMenuScreen.this.ui.tooltip(p.tip());
            }
            return w;
        }
    }
}
