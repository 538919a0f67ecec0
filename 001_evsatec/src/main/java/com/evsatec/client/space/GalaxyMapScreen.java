/*
 * A Minecraft screen with a Galaxy tab and an Events tab that reads the client's galaxy state from
 * ClientGalaxy and sends player choices to the server as SpaceActionC2S messages. Each tick
 * handles any action left by a notification, throttles a sync request, sends the presence
 * heartbeat, notices newly unlocked universes and rebuilds the buttons and footer lines. Each
 * frame advances a 0..1 transition between the multiverse layer and one universe's interior, then
 * draws the background, the clipped map, the header and footer bands, the tabs, the side panel and
 * the tooltips. The panel and the map record clickable rectangles while drawing (hits, heads,
 * tabRects), and the mouse handlers check those rectangles on the next click. Selection, camera
 * and pending-target fields are shared by rendering and input, so most input paths end by calling
 * updateButtons.
 */
package com.evsatec.client.space;

import com.evsatec.client.events.EventClient;
import com.evsatec.client.events.EventsPane;
import com.evsatec.client.events.MainMenu;
import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.client.invasion.InvasionClient;
import com.evsatec.client.multiverse.Fragments;
import com.evsatec.client.multiverse.MapDraw;
import com.evsatec.client.multiverse.MultiverseView;
import com.evsatec.client.multiverse.Presence;
import com.evsatec.client.multiverse.UniverseText;
import com.evsatec.client.notify.NotifyClient;
import com.evsatec.client.ui.GalaxyButton;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.space.GalaxyPlanet;
import com.evsatec.space.PlanetInfo;
import com.evsatec.space.PlanetStatus;
import com.evsatec.space.PresenceS2C;
import com.evsatec.space.SpaceActionC2S;
import com.evsatec.space.SpaceNetwork;
import com.evsatec.space.SpaceSettings;
import com.evsatec.space.Universe;
import com.evsatec.space.UniverseInfo;
import com.evsatec.util.GalaxyColors;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Galaxy map; also hosts the Events tab.
 *
 * <p>Two views, one camera:
 * <ul>
 *   <li><b>Multiverse</b> — all universes at once. Clicking a star dives into
 *       that universe.</li>
 *   <li><b>Interior</b> — one universe's planets around its star; clicking a planet
 *       selects it and reveals actions; double-click zooms in, right-click returns
 *       to the multiverse.</li>
 * </ul>
 * The transition is a continuous "zoom through the star": the picked universe
 * expands while the others fade, then the system grows out of the star's
 * position and settles into its orbits. See {@link MapDraw} for the orbs,
 * nebulae and lighting; newly unlocked universes are detected and lit up.
 */
public final class GalaxyMapScreen extends Screen {

    /**
     * Tab indices used by setTab, onTab and tabRects; tabRects slots 2 and 3 hold the Warps and
     * Shops quick actions. The constructor turns any value other than TAB_EVENTS into the Galaxy
     * tab.
     */
    public static final int TAB_GALAXY = 0, TAB_EVENTS = 1;

    // ---- Layout ----
    private static final int TITLE_H = 22, PAD = 6, ROW_H = 15, SEG_H = 18;
    // Transition (≈0.5s) and open-zoom animations.
    private static final long TRANS_MS = 560;
    /**
     * drawSystemLayer fades the interior in over this many milliseconds after the screen opens,
     * and mapIdle blocks hover and clicks until that time has passed.
     */
    private static final long OPEN_MS = 260;

    /**
     * view is the target of the current transition and changes at once. trans is the animated
     * value that render actually draws with.
     */
    private static final int VIEW_MULTI = 0, VIEW_SYSTEM = 1;

    // ---- View state ----
    /** 0..1: 0 shows the multiverse, 1 shows the interior. */
    private float trans = 1, transFrom = 1;
    /**
     * Start time of the running transition. transFrom keeps the value of trans at that moment, so
     * reversing halfway continues from the current position instead of jumping to an end.
     */
    private long transStart;
    /**
     * Universe number shown in the interior and the star the multiverse zoom pivots on. It starts
     * at the player's own universe when that one is enabled, otherwise at the home universe.
     */
    private int universe;
    /**
     * Starts in the interior, and trans starts at 1 to match, so the screen opens straight into a
     * system without a transition.
     */
    private int view = VIEW_SYSTEM;
    private int tab;

    // ---- Multiverse layer ----
    private final MultiverseView multi = new MultiverseView();
    /** Universe hovered on the map this frame (0 = none). */
    private int mapHoverUniverse;
    /** Universe hovered in the panel list this frame (0 = none). */
    private int panelHoverUniverse;
    /** Universe with keyboard focus in the multiverse view. */
    private int focusedU;
    /** Last universe whose hover chime played (0 = none). */
    private int lastChime;

    // ---- Discovery pop (zoom-in when a star lights up) ----
    private final long[] revealAt = new long[13];
    /**
     * Both arrays are indexed by universe number 1..12, and slot 0 is unused. A reveal value of 1
     * means no discovery pop is running, and revealAt of 0 means none was started.
     */
    private final float[] reveal = new float[13];
    /**
     * Unlock mask from the previous check; universe n is bit 1<<n, so bit 0 is never read.
     */
    private int lastMask;
    private int pendingUnlock;            // universe we just sent an unlock request for
    /**
     * Deadline for pendingUnlock, four seconds after the request is sent. checkUnlocks clears the
     * pending state once this has passed.
     */
    private long pendingUntil;
    /**
     * A value of -1 means the camera is not resting at the minimum zoom. Leaving for the
     * multiverse by scrolling needs a second scroll-out more than 180 ms after this time.
     */
    private long minZoomAt = -1;          // start of "already at min, scrolling out"
    /**
     * Once true, firstData no longer moves the view to the player's own universe, so data that
     * arrives late never overrides a choice the user already made.
     */
    private boolean navigated;            // the user already moved manually
    /**
     * Makes firstData run only for the first frame that has data.
     */
    private boolean dataSeen;

    // ---- Interior layer camera (screen = centre + (world - cam) × zoom) ----
    private double camX, camZ;
    /**
     * Screen pixels per world unit in the interior. Scrolling keeps it between 0.6 and 14 times
     * fitZoom.
     */
    private double zoom = 0.05;
    /**
     * The zoom at which fit() frames the whole system. It is the reference for the zoom limits,
     * the double-click zoom and uiScale.
     */
    private double fitZoom = 0.05;
    /**
     * Clearing this, or a change of universe away from fittedU, makes the next frame with data run
     * fit() again and reset the camera.
     */
    private boolean fitted;
    private int fittedU;
    /**
     * Target of the camera tween. NaN on both axes means no tween; dragging, scrolling and fit()
     * set it back to NaN.
     */
    private double centerToX = Double.NaN, centerToZ = Double.NaN;

    // ---- Interior layer selection ----
    @Nullable private String selected;   // clicked → sticky selection, shows actions
    /**
     * Id of the planet under the cursor. Render clears it and recomputes it each frame, and it
     * stays null while an animation plays.
     */
    @Nullable private String hovered;
    /**
     * Planet to select and centre once the target system has been fitted. focusPlayer sets it and
     * applyPending consumes it.
     */
    @Nullable private String pendingPlanet;
    /**
     * World spot to centre on when a focused player is flying with no planet. It is used only when
     * pendingPlanet is null.
     */
    private double pendingSpotX = Double.NaN, pendingSpotZ = Double.NaN;

    // ---- Right panel ----
    private enum PanelMode { INFO, PLAYERS }
    /**
     * INFO shows the universe list, the universe details or the planet details; PLAYERS shows the
     * presence list. drawSegments forces INFO whenever presence is disabled.
     */
    private PanelMode panelMode = PanelMode.INFO;
    /**
     * bodyScroll is clamped in drawPanel against bodyContentH, which was measured on the previous
     * frame. bodyTop and bodyBottom limit which slice of a row hit() makes clickable.
     */
    private int bodyScroll, bodyContentH, bodyTop, bodyBottom;
    /**
     * Clickable rectangles rebuilt by each drawPanel call and checked by mouse clicks inside the
     * panel.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Face rectangles filled while the map is drawn, so the tooltip pass can show the name under
     * the cursor.
     */
    private final List<Head> heads = new ArrayList<>(); // player faces on the map
    /**
     * Footer lines built by updateButtons. footerColors runs parallel to it with one ARGB colour
     * per line.
     */
    private List<Component> footer = List.of();
    private List<Integer> footerColors = List.of();
    /**
     * footerCostFrom is the index where cost lines start; Integer.MAX_VALUE means every line is a
     * problem line. footerFixed is how many lines drawPanel placed in the fixed footer;
     * drawCostLines draws the rest inside the body.
     */
    private int footerCostFrom = Integer.MAX_VALUE, footerFixed;

    // ---- Geometry (recomputed on init) ----
    private int mapX0, mapY0, mapX1, mapY1;
    /**
     * Heights of the opaque bands at the top and bottom of the map card. mapFooterH is 0 when the
     * card is too small for hint text.
     */
    private int mapHeaderH, mapFooterH;
    private int panelX, panelY, panelW, panelH;
    /**
     * True when the panel sits under the map and its buttons form a column on its right, instead
     * of a full-height panel on the right side.
     */
    private boolean bottomPanel;

    /**
     * The bounds are half-open: the left and top edges count as inside, the right and bottom edges
     * do not.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }
    /**
     * A face drawn on the map, kept with the player's name for the tooltip pass.
     */
    private record Head(int x, int y, int size, String name) {}

    // ---- Interaction ----
    private boolean pressing, dragging;
    /**
     * Where the left button went down. Moving more than 3 pixels on either axis from here turns
     * the press into a drag.
     */
    private double pressX, pressY;
    /**
     * lastClickMs and lastClickId detect a double click: a second release on the same planet
     * within 350 ms.
     */
    private long lastClickMs;
    @Nullable private String lastClickId;
    /**
     * Created again by each layout pass; updateButtons decides which ones are visible and active.
     * landBtn and actionBtn share one spot and are never visible together.
     */
    private GalaxyButton travelBtn, courseBtn, landBtn, actionBtn, mapBackBtn;
    /**
     * Time of the last sync request; unforced requests are skipped for 10 seconds after it.
     */
    private long lastSyncRequest;

    /**
     * Reference time for the opening fade and for the starfield twinkle phase.
     */
    private final long openedMs = System.currentTimeMillis();

    // ---- Caches ----
    private static final float[][] BG_STARS;
    static {
        // A shared static starfield with 260 entries of five floats, positioned in 0..1 screen
        // fractions so it fits any window size.
        BG_STARS = new float[260][5]; // x, y, size, phase, speed
        // The fixed seed gives the same star pattern every time the map opens.
        RandomSource r = RandomSource.m_216335_(659877L);
        for (float[] s : BG_STARS) {
            s[0] = r.m_188501_();
            s[1] = r.m_188501_();
            // A star gets size 2 when its draw is below 0.12, so only a small share of stars are
            // large.
            s[2] = r.m_188501_() < 0.12f ? 2f : 1f;
            // Twinkle phase offset, scaled by 6.28 to cover about one full sine period.
            s[3] = r.m_188501_() * 6.28f;
            // Speed, used both as the twinkle rate and as the parallax depth factor; larger values
            // drift further with the camera.
            s[4] = 0.5f + r.m_188501_() * 1.5f;
        }
    }

    /** Per-planet labels, cached until the planet data or the unlock mask changes. */
    private record PlanetRow(Component name, Component bold, Component tier, int tierW,
                             Component level, List<Component> tooltip) {}
    /** Components interpolating one or two numbers, cached on the values. */
    private static final class IntText {
        /**
         * Translation key, with a flag for wrapping the built text in GalaxyUi.medium.
         */
        private final String key;
        private final boolean medium;
        /**
         * Packed arguments of the cached value. A null value forces the first build anyway, so
         * this start value never produces a false hit.
         */
        private long last = Long.MIN_VALUE;
        @Nullable private Component value;
        IntText(String key, boolean medium) { this.key = key; this.medium = medium; }
        Component get(int n) { return get(n, Integer.MIN_VALUE); }
        /**
         * Rebuilds the component only when the packed pair of arguments changes, so the per-frame
         * calls allocate nothing while the numbers stay the same.
         */
        Component get(int a, int b) {
            // The first argument goes in the high 32 bits and the second in the low 32. Masking
            // keeps a negative second value from sign-extending over the first: a=3 and b=-1 pack
            // to 0x00000003FFFFFFFF.
            long packed = ((long)a << 32) | (b & 0xffffffffL);
            if (value == null || packed != last) {
                last = packed;
                // Integer.MIN_VALUE as the second argument selects the one-argument form; get(n)
                // passes exactly that value.
                Component c = b == Integer.MIN_VALUE ? Component.m_237110_(key, a) : Component.m_237110_(key, a, b);
                value = medium ? GalaxyUi.medium(c) : c;
            }
            return value;
        }
    }
    /**
     * Every IntText instance belongs to this screen, so its cache lives only as long as the
     * screen.
     */
    private final IntText txtExplored = new IntText("evsatec.multiverse.map.explored", false);
    private final IntText txtFragments = new IntText("evsatec.multiverse.map.fragments", false);
    private final IntText txtMissing = new IntText("evsatec.multiverse.map.missing", false);
    private final IntText txtPlayersCount = new IntText("evsatec.multiverse.map.players_count", false);
    private final IntText txtPlanetsSection = new IntText("evsatec.space.map.planets", true);
    private final IntText txtPlayersThere = new IntText("evsatec.space.map.players", false);
    /** A String-arg component cached on its input string (the interior view's
     *  distance/unstable/destroyed/conquered lines repeat every frame). */
    private static final class StrText {
        /**
         * Caches a one-argument translatable component on its String input, which is compared with
         * equals.
         */
        private final String key;
        @Nullable private String last;
        @Nullable private Component value;
        StrText(String key) { this.key = key; }
        Component get(String s) {
            // The component is built again only when the text differs from the previous call; a
            // countdown string that changes once a second rebuilds once a second.
            if (value == null || !s.equals(last)) { last = s; value = Component.m_237110_(key, s); }
            return value;
        }
    }
    private final StrText txtDistance = new StrText("evsatec.space.map.distance");
    private final StrText txtUnstable = new StrText("evsatec.purge.status.unstable_time");
    private final StrText txtDestroyed = new StrText("evsatec.space.status.destroyed_time");
    private final StrText txtConquered = new StrText("evsatec.space.status.conquered_time");
    private final StrText txtConqueredBy = new StrText("evsatec.space.map.conquered_by");
    /** Other-universe target line, cached per universe. */
    private static final Component[] IN_OTHER = new Component[13];
    /** "Needs <X> first" message, cached per universe. */
    private static final Component[] NEED_PREVIOUS = new Component[13];
    /**
     * Fixed components are built once in static fields, so drawing creates no new text objects for
     * them.
     */
    private static final Component T_NO_PLANETS = Component.m_237115_("evsatec.multiverse.map.no_planets");
    private static final Component T_LOCKED_BOLD = GalaxyUi.bold(
            Component.m_237115_("evsatec.multiverse.map.locked"));
    /**
     * A green dot glyph followed by the translated "alive" text, drawn as one component in the
     * planet details.
     */
    private static final Component T_ALIVE = Component.m_237113_("● ").m_7220_(Component.m_237115_("evsatec.space.status.alive"));
    private static final Component T_INVADING = Component.m_237115_("evsatec.space.status.invading");
    /**
     * Cache of the "‹ name" back link above the planet details, indexed by universe number and
     * built on first use.
     */
    private static final Component[] BACK_TO = new Component[13];
    /**
     * Keys are compared by identity, so a hit needs the same Component instance; callers get hits
     * because they pass cached or static components.
     */
    private final Map<Component, Component> boldCache = new IdentityHashMap<>();

    /**
     * Returns the bold form of c, created once for each distinct instance passed in.
     */
    private Component bold(Component c) {
        Component b = boldCache.get(c);
        if (b == null) {
            // Clears the whole map once it holds more than 64 entries, which bounds its size if
            // callers keep passing new instances.
            if (boldCache.size() > 64) boldCache.clear();
            b = GalaxyUi.bold(c);
            boldCache.put(c, b);
        }
        return b;
    }
    @Nullable private Component subtitle;
    /**
     * The subtitle and header sub-text are cached on a long key; Long.MIN_VALUE, together with the
     * null check, forces the first build.
     */
    private long subtitleKey = Long.MIN_VALUE;
    @Nullable private Component headerSub;
    private long headerSubKey = Long.MIN_VALUE;

    // Translatables (per-frame constants, built once).
    private static final Component T_BACK = Component.m_237115_("evsatec.multiverse.map.back");
    private static final Component T_MULTI = GalaxyUi.bold(Component.m_237115_("evsatec.multiverse.map.title"));
    private static final Component T_UNIVERSES = Component.m_237115_("evsatec.multiverse.map.universes");
    private static final Component T_PLANET = Component.m_237115_("evsatec.space.map.planet");
    private static final Component T_HINT_MULTI = Component.m_237115_("evsatec.multiverse.map.hint_multi");
    private static final Component T_HINT_SYSTEM = Component.m_237115_("evsatec.multiverse.map.hint_system");
    private static final Component T_LOCKED = Component.m_237115_("evsatec.multiverse.map.locked");
    private static final Component T_UNKNOWN = Component.m_237115_("evsatec.multiverse.map.unknown");
    private static final Component T_UNKNOWN_HINT = Component.m_237115_("evsatec.multiverse.map.unknown_hint");
    private static final Component T_HERE = Component.m_237115_("evsatec.multiverse.map.here");
    private static final Component T_UNLOCKED = Component.m_237115_("evsatec.multiverse.map.unlocked");
    private static final Component T_CLOSED = Component.m_237115_("evsatec.multiverse.map.closed");
    private static final Component T_HOME = Component.m_237115_("evsatec.multiverse.map.home");
    private static final Component T_NO_FRAGMENTS = Component.m_237115_("evsatec.multiverse.map.no_fragments");
    private static final Component T_READY = Component.m_237115_("evsatec.multiverse.map.ready");
    private static final Component T_SEARCHING = Component.m_237115_("evsatec.multiverse.map.players_searching");
    private static final Component T_NOBODY = Component.m_237115_("evsatec.multiverse.map.players_none");
    private static final Component T_YOU = Component.m_237115_("evsatec.space.map.you");
    private static final Component T_LOADING = Component.m_237115_("evsatec.space.map.loading");
    /**
     * Status key drawn at the bottom-left of a large, unlocked system view, one line for each
     * marker glyph the planets use. drawMapFooter sizes its block from the array length.
     */
    private static final Component[] LEGEND = {
            Component.m_237113_("☢ ").m_130938_(s -> s.m_178520_(0xFF5A3D)).m_7220_(Component.m_237115_("evsatec.purge.status.unstable").m_130938_(s -> s.m_178520_(0xB8C4D8))),
            Component.m_237113_("● ").m_130938_(s -> s.m_178520_(0x7CFC72)).m_7220_(Component.m_237115_("evsatec.space.status.alive").m_130938_(s -> s.m_178520_(0xB8C4D8))),
            Component.m_237113_("↻ ").m_130938_(s -> s.m_178520_(0xFF7A6A)).m_7220_(Component.m_237115_("evsatec.space.status.destroyed").m_130938_(s -> s.m_178520_(0xB8C4D8))),
            Component.m_237113_("⚑ ").m_130938_(s -> s.m_178520_(0xFFB84D)).m_7220_(Component.m_237115_("evsatec.space.status.conquered").m_130938_(s -> s.m_178520_(0xB8C4D8))),
            Component.m_237113_("◎ ").m_130938_(s -> s.m_178520_(0xFF3A3A)).m_7220_(Component.m_237115_("evsatec.space.status.invasion").m_130938_(s -> s.m_178520_(0xB8C4D8))),
            Component.m_237113_("▲ ").m_130938_(s -> s.m_178520_(0x7FE0FF)).m_7220_(Component.m_237115_("evsatec.space.map.you").m_130938_(s -> s.m_178520_(0xB8C4D8))),
    };

    /**
     * Builds the default screen, then takes any action the notification hotkey left behind.
     */
    public GalaxyMapScreen() {
        this(TAB_GALAXY, null);
        // The notification that opened the screen may want to jump somewhere.
        String action = NotifyClient.takeRecentActionFromHotkey();
        // An "events" prefix opens the Events tab. After "events:" the seven-character prefix is
        // cut off and the rest becomes the event to select, so "events:abc" selects "abc". Any
        // other non-empty action is kept for the first tick.
        if (action.startsWith("events")) {
            this.tab = TAB_EVENTS;
            this.pendingSelect = action.startsWith("events:") ? action.substring(7) : null;
        } else if (!action.isEmpty()) {
            this.pendingAction = action;
        }
    }

    /**
     * The main constructor. selectEvent is stored until layout opens the events pane.
     */
    public GalaxyMapScreen(int initialTab, @Nullable String selectEvent) {
        super(Component.m_237115_("evsatec.space.map.title"));
        // Any tab index other than TAB_EVENTS falls back to the Galaxy tab.
        this.tab = initialTab == TAB_EVENTS ? TAB_EVENTS : TAB_GALAXY;
        this.pendingSelect = selectEvent;
        int mine = ClientGalaxy.myUniverse();
        // Starts on the player's own universe when it is known (1 or more) and enabled, otherwise
        // on the home universe.
        this.universe = mine >= 1 && ClientGalaxy.universeEnabled(mine) ? mine : Universe.HOME.number();
        this.focusedU = universe;
        // Taking the current mask as the baseline keeps universes that were already unlocked from
        // playing the discovery pop.
        this.lastMask = ClientGalaxy.unlockedMask();
        Arrays.fill(reveal, 1f); // opening the map is not an event: no zoom-in
    }

    /**
     * setTab returns early when the Events tab is already showing, so only the open(select) call
     * runs. When switching, setTab first opens the pane with no selection and the second call then
     * selects the event.
     */
    public void showEvents(@Nullable String select) {
        setTab(TAB_EVENTS, false);
        events.open(select);
    }

    /**
     * Does nothing for the current tab. It opens or closes the events pane to match, then
     * refreshes the buttons, because the map buttons belong to the Galaxy tab only.
     */
    private void setTab(int t, boolean emitSound) {
        if (t == tab) return;
        tab = t;
        if (tab == TAB_EVENTS) events.open(null); else events.close();
        updateButtons();
        if (emitSound) click();
    }

    @Override
    public void m_7861_() {
        // Closes the events pane before passing the call to the base class.
        events.close();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() { return false; }

    // =====================================================================
    //  Layout
    // =====================================================================

    @Override
    protected void m_7856_() {
        // Width left for the map after 18 pixels of margins; the side panel takes 31% of the
        // width, clamped to 120..228.
        int free = f_96543_ - 18;
        int sideW = Mth.m_14045_((int)(f_96543_ * 0.31f), 120, 228);
        // A right panel needs room for its buttons: on cramped screens the
        // panel moves under the map with the buttons in a column on its right.
        bottomPanel = (free - sideW < 150) && f_96544_ >= 230;
        if (!bottomPanel) {
            panelW = sideW;
            panelX = f_96543_ - panelW - PAD;
            panelY = TITLE_H + 6;
            panelH = f_96544_ - panelY - PAD;
            mapX0 = PAD; mapY0 = TITLE_H + 6;
            mapX1 = panelX - PAD; mapY1 = f_96544_ - PAD;
        } else {
            // The bottom panel takes 42% of the height, clamped to 96..160, and the map takes
            // everything above it.
            panelH = Mth.m_14045_((int)(f_96544_ * 0.42f), 96, 160);
            panelX = PAD;
            panelW = f_96543_ - PAD * 2;
            panelY = f_96544_ - panelH - PAD;
            mapX0 = PAD; mapY0 = TITLE_H + 6;
            mapX1 = f_96543_ - PAD; mapY1 = panelY - PAD;
        }
        // The map card reserves its own header and footer bands (content never
        // lives on the card's border). The footer only appears on a large
        // enough map.
        int mapH = mapY1 - mapY0;
        int mapW = mapX1 - mapX0;
        // A 20-pixel header on a map at least 130 pixels tall, 16 pixels otherwise.
        mapHeaderH = mapH >= 130 ? 20 : 16;
        // The footer band needs a map at least 150 tall and 200 wide.
        mapFooterH = mapH >= 150 && mapW >= 200 ? 12 : 0;

        Font font = GalaxyUi.font();
        // Buttons are 16 pixels tall with a 3-pixel gap.
        int bh = 16, gap = 3;
        if (!bottomPanel) {
            int bw = panelW - 16, bx = panelX + 8;
            // Side layout: Land and the universe action button sit at the bottom, Course one row
            // above and Travel two rows above. updateButtons shows actionBtn only when no planet
            // is selected and landBtn only when one is, so the two never overlap.
            int byLand = panelY + panelH - 8 - bh;
            travelBtn = new GalaxyButton(bx, byLand - (bh + gap) * 2, bw, bh, Component.m_237119_(), 0xFF7FE0FF, b -> travel());
            courseBtn = new GalaxyButton(bx, byLand - (bh + gap), bw, bh, Component.m_237119_(), 0xFFC68CFF, b -> toggleCourse());
            landBtn = GalaxyButton.primary(bx, byLand, bw, bh, Component.m_237115_("evsatec.space.map.land"), b -> land());
            actionBtn = GalaxyButton.primary(bx, byLand, bw, bh, Component.m_237119_(), b -> universeAction());
        } else {
            // Bottom layout: a column a third of the panel wide, clamped to 80..120, at the right
            // edge under the segment header.
            int bw = Mth.m_14045_(panelW / 3, 80, 120);
            int bx = panelX + panelW - bw - 8;
            int by = panelY + SEG_H + 4;
            travelBtn = new GalaxyButton(bx, by, bw, bh, Component.m_237119_(), 0xFF7FE0FF, b -> travel());
            courseBtn = new GalaxyButton(bx, by + bh + gap, bw, bh, Component.m_237119_(), 0xFFC68CFF, b -> toggleCourse());
            landBtn = GalaxyButton.primary(bx, by + (bh + gap) * 2, bw, bh, Component.m_237115_("evsatec.space.map.land"), b -> land());
            // actionBtn shares the top slot with travelBtn, which is visible only while a planet
            // is selected, when actionBtn is hidden.
            actionBtn = GalaxyButton.primary(bx, by, bw, bh, Component.m_237119_(), b -> universeAction());
        }
        // The back button is 14 pixels tall in a 20-pixel header, 12 otherwise. The next statement
        // centres it vertically and sizes it to its text plus 12.
        int backH = mapHeaderH >= 20 ? 14 : 12;
        mapBackBtn = GalaxyButton.secondary(mapX0 + 4, mapY0 + (mapHeaderH - backH) / 2 + 1,
                font.m_92852_(T_BACK) + 12, backH, T_BACK, b -> goToMultiverse());
        // Buttons are created anew on each layout pass and registered again here.
        m_142416_(travelBtn); m_142416_(courseBtn); m_142416_(landBtn); m_142416_(actionBtn);
        m_142416_(mapBackBtn);

        // The multiverse layout gets the card interior, inset by 3 pixels at the sides, below the
        // header and above the footer band.
        multi.layout(mapX0 + 3, mapY0 + mapHeaderH, mapX1 - 3, mapY1 - mapFooterH - 1);
        // Map geometry may have changed, so the interior is fitted again on the next frame with
        // data.
        fitted = false;
        // Layout forces a sync and a presence heartbeat instead of waiting for the throttled tick
        // calls.
        requestSync(true);
        Presence.heartbeat(true);
        Fragments.refresh();

        // The events pane fills the area under the tabs.
        events.layout(PAD, TITLE_H + 6, f_96543_ - PAD * 2, f_96544_ - TITLE_H - 6 - PAD);
        // Opening the pending event here, then clearing it, selects it only once; a later layout
        // pass after a resize keeps the user's own selection.
        if (tab == TAB_EVENTS) { events.open(pendingSelect); pendingSelect = null; }
        updateButtons();
    }

    /**
     * Unforced calls are ignored for 10 seconds after the last request. The request is action 2
     * with an empty payload and is sent only when Minecraft.m_91403_() returns non-null.
     */
    private void requestSync(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - lastSyncRequest < 10_000) return;
        lastSyncRequest = now;
        if (Minecraft.m_91087_().m_91403_() != null) {
            SpaceNetwork.sendToServer(new SpaceActionC2S(2, ""));
        }
    }

    // =====================================================================
    //  Tick
    // =====================================================================

    private String pendingAction = "";
    /**
     * The Events tab is drawn and driven entirely by this pane; the map code only lays it out and
     * forwards input to it.
     */
    private final EventsPane events = new EventsPane();
    /** Event to select when the events tab opens. */
    @Nullable private String pendingSelect;

    @Override
    public void m_86600_() {
        if (!pendingAction.isEmpty()) {
            // A notification action picked up from the hotkey runs on the
            // first tick instead of the map doing anything else.
            String action = pendingAction;
            pendingAction = "";
            NotifyClient.runAction(action);
            return;
        }
        // The routine tick: a throttled sync, a fragment refresh, a heartbeat only on the Galaxy
        // tab, unlock detection, then a button rebuild so countdown labels and cooldowns stay
        // current.
        requestSync(false);
        Fragments.refresh();
        if (tab == TAB_GALAXY) Presence.heartbeat(false);
        checkUnlocks();
        updateButtons();
        if (tab == TAB_EVENTS) events.tick();
    }

    /**
     * Detects newly-unlocked universes and lights them up with the discovery
     * zoom animation. Only fires on a genuine change of the local mask, so a
     * lock never animates. Also expires a pending unlock request.
     */
    private void checkUnlocks() {
        // Compares the client's unlock mask with the one from the previous check.
        int mask = ClientGalaxy.unlockedMask();
        if (mask != lastMask) {
            long now = System.currentTimeMillis();
            for (int n = 1; n <= 12; n++) {
                int bit = 1 << n;
                // Only bits that were clear and are now set start a pop. Example: lastMask 0b0110
                // to mask 0b1110 starts a pop for universe 3 only, and a bit that clears starts
                // nothing.
                if ((mask & bit) != 0 && (lastMask & bit) == 0) {
                    revealAt[n] = now;
                    // An unlock the player asked for has arrived, so the pending state ends before
                    // its timeout.
                    if (pendingUnlock == n) pendingUnlock = 0;
                }
            }
            lastMask = mask;
        }
        // The request timed out without a mask change, which enables the unlock button again.
        if (pendingUnlock != 0 && System.currentTimeMillis() > pendingUntil) pendingUnlock = 0;
    }

    // =====================================================================
    //  View transitions
    // =====================================================================

    /** Eased 0..1 value for the current transition. */
    private float transition(long now) {
        // Target is 1 for the interior, 0 for the multiverse.
        float target = view == VIEW_SYSTEM ? 1f : 0f;
        // Already at the target: nothing to advance, and this keeps trans exactly equal to 0 or 1.
        if (trans == target) return trans;
        // Fraction of the 560 ms transition that has elapsed, clamped to 0..1.
        float t = Mth.m_14036_((now - transStart) / (float)TRANS_MS, 0f, 1f);
        // Snapping to the target when the time is up lets settled() compare exactly. Example:
        // going from 1 to 0, 280 ms in gives t = 0.5 and trans = 1 - easeInOut(0.5).
        trans = t >= 1f ? target : transFrom + (target - transFrom) * MapDraw.easeInOut(t);
        return trans;
    }

    /**
     * Exact equality works because transition() sets trans to exactly the target value when it
     * finishes.
     */
    private boolean settled() { return trans == 0f || trans == 1f; }

    /** No transition running and the opening animation has finished. */
    private boolean mapIdle() { return settled() && System.currentTimeMillis() - openedMs >= OPEN_MS; }

    /**
     * Opens universe number in the interior. It ignores numbers that name no universe, and for a
     * disabled universe it only plays the deny sound.
     */
    private void goToSystem(int number, boolean emitSound) {
        if (Universe.byNumber(number) == null) return;
        navigated = true;
        // Even a refused attempt counts as navigation, so firstData will not move the view
        // afterwards.
        if (!ClientGalaxy.universeEnabled(number)) { deny(); return; }
        // A different universe clears the selection and hover and forces a new fit. The list
        // scroll resets only in INFO mode, so the player list keeps its position.
        if (number != universe) {
            universe = number;
            selected = null;
            hovered = null;
            fitted = false;
            if (panelMode == PanelMode.INFO) bodyScroll = 0;
        }
        focusedU = number;
        // The transition starts from the current trans, so a dive that interrupts a zoom-out
        // reverses smoothly.
        if (view != VIEW_SYSTEM) {
            transFrom = trans; transStart = System.currentTimeMillis();
            view = VIEW_SYSTEM;
            if (emitSound) whoosh(true);
        }
        // Clears any half-finished scroll-out, so entering a system never leaves at once on the
        // next scroll.
        minZoomAt = -1;
        updateButtons();
    }

    /**
     * Does nothing when already in the multiverse; otherwise it starts the zoom-out from the
     * current trans.
     */
    private void goToMultiverse() {
        if (view == VIEW_MULTI) return;
        navigated = true;
        transFrom = trans; transStart = System.currentTimeMillis();
        view = VIEW_MULTI;
        focusedU = universe;
        // Cancels any press in progress, so its release cannot select a planet after the view has
        // changed.
        pressing = dragging = false;
        if (panelMode == PanelMode.INFO) bodyScroll = 0;
        whoosh(false);
        updateButtons();
    }

    /** Advances the discovery pop of each universe (1.4s after unlocking). */
    private void updateReveal(long now) {
        // Each pop runs for 1.4 s. Example: 700 ms after the unlock, reveal is 0.5. When it
        // reaches 1, revealAt goes back to 0, so later frames skip the time maths.
        for (int n = 1; n <= 12; n++) {
            long at = revealAt[n];
            reveal[n] = at <= 0 ? 1f : Mth.m_14036_((now - at) / 1400f, 0f, 1f);
            if (reveal[n] >= 1f) revealAt[n] = 0;
        }
    }

    // =====================================================================
    //  Multiverse layer
    // =====================================================================

    private int mapCX() { return (mapX0 + mapX1) / 2; }
    /** Vertically centred in the area below the map header. */
    private int mapCY() { return (mapY0 + mapHeaderH + mapY1) / 2; }
    /**
     * World-to-screen mapping around the centre of the map body. Example: camX 100, zoom 0.05 and
     * x 300 give mapCX() + 10.
     */
    private float sx(double x) { return (float)(mapCX() + (x - camX) * zoom); }
    private float sy(double z) { return (float)(mapCY() + (z - camZ) * zoom); }

    /**
     * Frames the current system: finds the farthest planet edge from the star, picks a zoom for it
     * and puts the camera on the star.
     */
    private void fit() {
        UniverseInfo ui = ClientGalaxy.universeInfo(universe);
        // Starts at twice the star size, so the star fits even if every planet sits closer than
        // that.
        double max = ui.starSize * 2; // sun always in view
        List<GalaxyPlanet> ps = ClientGalaxy.planetsOf(universe);
        for (GalaxyPlanet p : ps) {
            // The distance from the star plus the planet's size, so the whole planet body stays in
            // frame.
            double d = Math.sqrt((p.x - ui.starX) * (p.x - ui.starX) + (p.z - ui.starZ) * (p.z - ui.starZ)) + p.size;
            max = Math.max(max, d);
        }
        // An empty system still frames half of its boundary.
        if (ps.isEmpty()) max = Math.max(max, ui.edgeRadius * 0.5);
        // The smaller map dimension below the header, at least 40 pixels.
        int size = Math.max(40, Math.min(mapX1 - mapX0, mapY1 - mapY0 - mapHeaderH));
        // Puts the farthest edge at 46% of that size from the centre, inside the half-size border;
        // max counts as at least 100. Example: size 280 with max 2000 gives fitZoom 0.0644,
        // placing that edge 128.8 pixels from the centre, 11 pixels inside.
        fitZoom = size * 0.46 / Math.max(100, max);
        zoom = fitZoom; camX = ui.starX; camZ = ui.starZ;
        centerToX = centerToZ = Double.NaN;
        fitted = true; fittedU = universe;
        // Pending targets are applied after the camera reset above, so the reset does not undo
        // their centring.
        applyPending();
        // With nothing selected in INFO mode, the plotted course planet of this universe becomes
        // the selection.
        if (selected == null && panelMode == PanelMode.INFO) {
            GalaxyPlanet c = ClientGalaxy.planet(ClientGalaxy.course());
            if (c != null && c.info.universe == universe) selected = c.id();
        }
        updateButtons();
    }

    /** First data arrived: start on the player's own universe. */
    private void firstData() {
        // Marks the data as seen before any early return, so this runs only once.
        dataSeen = true;
        if (navigated) return;
        int mine = ClientGalaxy.myUniverse();
        // Stays put for unknown universe numbers (outside 1..12), when already on the player's
        // universe, or when that universe is disabled.
        if (mine < 1 || mine > 12 || mine == universe || !ClientGalaxy.universeEnabled(mine)) return;
        universe = mine;
        focusedU = mine;
        selected = null;
        hovered = null;
        fitted = false;
        bodyScroll = 0;
        updateButtons();
    }

    /**
     * Consumes a focused player's target once the right system is fitted. A pending planet takes
     * priority over a pending spot, and both spots are cleared afterwards.
     */
    private void applyPending() {
        if (pendingPlanet != null) {
            GalaxyPlanet p = ClientGalaxy.planet(pendingPlanet);
            pendingPlanet = null;
            if (p != null && p.info.universe == universe) {
                // A planet in a locked universe is centred but not selected, because
                // selectedPlanet() hides planets of locked universes.
                if (ClientGalaxy.unlocked(universe)) selected = p.id();
                centerOn(p);
            }
        } else if (!Double.isNaN(pendingSpotX)) {
            centerToX = pendingSpotX; centerToZ = pendingSpotZ;
        }
        pendingSpotX = pendingSpotZ = Double.NaN;
    }

    /** How much of the base size to apply: grows as you zoom in (sqrt so it's not too much). */
    private float uiScale() {
        // Square root of the zoom relative to the fit, clamped to 0.75..3. Example: zoom at 4
        // times fitZoom gives 2; 14 times gives about 3.74, clamped to 3.
        return (float)Mth.m_14008_(Math.sqrt(zoom / Math.max(1e-9, fitZoom)), 0.75, 3.0);
    }

    private float planetRadius(GalaxyPlanet p) {
        // Example: a planet of size 100 at scale 1 gets radius 3.5 + 5.5 = 9. The result always
        // stays within 4..30.
        return Mth.m_14036_((3.5f + p.size * 0.055f) * uiScale(), 4f, 30f);
    }

    private boolean inMap(double mx, double my) {
        // Half-open on the right and bottom edges, like Hit.contains.
        return mx >= mapX0 && mx < mapX1 && my >= mapY0 && my < mapY1;
    }

    /** Map area excluding the header band (clicks there are not map clicks). */
    private boolean inMapBody(double mx, double my) {
        return inMap(mx, my) && my >= mapY0 + mapHeaderH;
    }

    private boolean inPanel(double mx, double my) {
        return mx >= panelX && mx < panelX + panelW && my >= panelY && my < panelY + panelH;
    }

    /**
     * True when the current universe is not unlocked.
     */
    private boolean locked() { return !ClientGalaxy.unlocked(universe); }

    /**
     * Returns the planet whose centre is nearest the cursor among those within the drawn radius
     * plus 4 pixels; null when none is that close or the universe is locked.
     */
    @Nullable
    private GalaxyPlanet planetAt(double mx, double my) {
        if (locked()) return null; // nothing to click in a sealed universe
        GalaxyPlanet best = null;
        double bestD = Double.MAX_VALUE;
        for (GalaxyPlanet p : ClientGalaxy.planetsOf(universe)) {
            float r = planetRadius(p) + 4;
            double dx = mx - sx(p.x), dy = my - sy(p.z);
            double d = dx * dx + dy * dy;
            // The strict comparison keeps the earlier planet in list order when two are exactly as
            // close.
            if (d <= r * r && d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /**
     * Starts the camera tween toward the planet and leaves the zoom unchanged.
     */
    private void centerOn(GalaxyPlanet p) { centerToX = p.x; centerToZ = p.z; }

    /**
     * Resolves the selected id on each call. It returns null when the planet is gone, belongs to
     * another universe, or the current universe is locked.
     */
    @Nullable
    private GalaxyPlanet selectedPlanet() {
        GalaxyPlanet p = ClientGalaxy.planet(selected);
        return p != null && p.info.universe == universe && !locked() ? p : null;
    }

    /**
     * Distance from the player to the planet's surface (centre distance minus size); it can be
     * negative inside the body.
     */
    private double distanceTo(GalaxyPlanet p) {
        Minecraft mc = Minecraft.m_91087_();
        // With no player the result is Double.MAX_VALUE: landProblem then reports "too far" and
        // travelProblem never reports "already here".
        if (mc.f_91074_ == null) return Double.MAX_VALUE;
        return mc.f_91074_.m_20182_().m_82554_(new Vec3(p.x, p.y, p.z)) - p.size;
    }

    /**
     * An unknown own universe (0 or less) is treated as the same universe.
     */
    private static boolean otherUniverse(GalaxyPlanet p) {
        int u = ClientGalaxy.myUniverse();
        return u > 0 && p.info.universe != u;
    }

    /**
     * Sends action 1 with the planet id, sets the course locally and closes the map. Whether
     * travel is allowed is controlled by the button's active state set in updateButtons.
     */
    private void travel() {
        GalaxyPlanet p = selectedPlanet();
        if (p == null) return;
        SpaceNetwork.sendToServer(new SpaceActionC2S(1, p.id()));
        ClientGalaxy.setCourse(p.id());
        m_7379_();
    }

    /**
     * Sends action 0 with the planet id and closes the map.
     */
    private void land() {
        GalaxyPlanet p = selectedPlanet();
        if (p == null) return;
        SpaceNetwork.sendToServer(new SpaceActionC2S(0, p.id()));
        m_7379_();
    }

    /**
     * Toggles the course locally: the plotted planet clears it, any other planet replaces it.
     * Nothing is sent to the server.
     */
    private void toggleCourse() {
        GalaxyPlanet p = selectedPlanet();
        if (p == null) return;
        ClientGalaxy.setCourse(p.id().equals(ClientGalaxy.course()) ? null : p.id());
        updateButtons();
    }

    /**
     * The action button has two jobs: requesting an unlock for a locked universe and jumping to an
     * unlocked one.
     */
    private void universeAction() {
        int u = universe;
        if (!ClientGalaxy.universeEnabled(u)) return;
        if (!ClientGalaxy.unlocked(u)) {
            // Unlock request; the button stays disabled until the mask changes
            // or the request times out.
            if (pendingUnlock == 0 && needPrevious(u) == null) {
                pendingUnlock = u;
                // The button stays in the "unlocking" state until the mask changes or these 4
                // seconds pass.
                pendingUntil = System.currentTimeMillis() + 4000;
                // Action 7 carries the universe number as text.
                SpaceNetwork.sendToServer(new SpaceActionC2S(7, String.valueOf(u)));
                updateButtons();
            }
            return;
        }
        // Any jump blocker cancels silently; the button was already inactive and the reason is in
        // the footer.
        if (jumpProblem(u) != null) return;
        SpaceNetwork.sendToServer(new SpaceActionC2S(6, String.valueOf(u)));
        m_7379_(); // the jump closes the map
    }

    // ====================== Interaction gating ======================

    @Nullable
    private Component travelProblem(GalaxyPlanet p) {
        // Checks run in order and the first blocker wins: not in space, then the cross-universe
        // rules (closed, locked, jump cooldown) or the same-universe "already here" check, then
        // the general travel cooldown.
        SpaceSettings s = ClientGalaxy.settings();
        if (!ClientGalaxy.inSpace()) return Component.m_237115_("evsatec.space.map.only_space");
        if (otherUniverse(p)) {
            Universe u = p.info.universeEnum();
            if (!ClientGalaxy.universeEnabled(u.number())) return T_CLOSED;
            if (!ClientGalaxy.unlocked(u.number()))
                return Component.m_237110_("evsatec.multiverse.map.travel_locked", UniverseText.name(u));
            long jw = jumpWait();
            if (jw > 0) return Component.m_237110_("evsatec.multiverse.map.jump_cooldown", ClientGalaxy.formatTime(jw));
        } else {
            // Within the landing margin of a planet in this universe, travel is refused as already
            // there.
            if (distanceTo(p) <= s.landingMargin) return Component.m_237115_("evsatec.space.map.already_here");
        }
        // The general travel cooldown applies in both branches, after the branch-specific checks.
        long wait = ClientGalaxy.travelWait();
        if (wait > 0) return Component.m_237110_("evsatec.space.map.wait", ClientGalaxy.formatTime(wait));
        return null;
    }

    /**
     * Blockers are checked in this order: not in space, planet destroyed, planet in another
     * universe, then more than the landing margin away.
     */
    @Nullable
    private Component landProblem(GalaxyPlanet p) {
        if (!ClientGalaxy.inSpace()) return Component.m_237115_("evsatec.space.map.only_space");
        if (p.info.isDestroyed()) return Component.m_237115_("evsatec.space.map.destroyed");
        if (otherUniverse(p)) return Component.m_237115_("evsatec.multiverse.map.land_other");
        if (distanceTo(p) > ClientGalaxy.settings().landingMargin) return Component.m_237115_("evsatec.space.map.too_far");
        return null;
    }

    /** The previous universe still locked (progression order), or null. */
    @Nullable
    private static Component needPrevious(int u) {
        // Progression order applies only when the requirePrevious setting is on.
        if (!ClientGalaxy.settings().requirePrevious) return null;
        Universe prev = Universe.of(u).previous();
        // No previous universe, a home previous universe or an unlocked one imposes nothing.
        // Otherwise the message, which depends only on u, is cached per universe number.
        if (prev == null || prev.isHome() || ClientGalaxy.unlocked(prev.number())) return null;
        Component c = NEED_PREVIOUS[u];
        if (c == null) {
            c = Component.m_237110_("evsatec.multiverse.map.need_previous",
                    UniverseText.colored(UniverseText.name(prev), prev.color()));
            NEED_PREVIOUS[u] = c;
        }
        return c;
    }

    /**
     * Milliseconds until jumping is ready, measured on the server clock and never negative.
     */
    private static long jumpWait() {
        return Math.max(0, ClientGalaxy.jumpReadyAt() - ClientGalaxy.serverNow());
    }

    /**
     * Blockers in order: not in space, no data yet or unknown own universe, already in that
     * universe, then the jump cooldown.
     */
    @Nullable
    private static Component jumpProblem(int u) {
        if (!ClientGalaxy.inSpace()) return Component.m_237115_("evsatec.multiverse.map.jump_only_space");
        int mine = ClientGalaxy.myUniverse();
        if (!ClientGalaxy.hasData() || mine == 0) return T_LOADING; // no real data yet
        if (mine == u) return Component.m_237115_("evsatec.multiverse.map.jump_here");
        long wait = jumpWait();
        if (wait > 0) return Component.m_237110_("evsatec.multiverse.map.jump_cooldown", ClientGalaxy.formatTime(wait));
        return null;
    }

    /**
     * Rebuilds button visibility, active state and labels, and the footer lines, from the current
     * tab, view, panel mode and selection. It runs every tick and after every state change.
     */
    private void updateButtons() {
        // Buttons do not exist before the first layout pass.
        if (travelBtn == null) return;
        boolean galaxy = tab == TAB_GALAXY;
        boolean system = galaxy && view == VIEW_SYSTEM;
        boolean info = panelMode == PanelMode.INFO;
        // The back button exists only in the interior of the Galaxy tab.
        mapBackBtn.f_93624_ = system;

        // Planet buttons need the interior and INFO mode. In PLAYERS mode or on the Events tab p
        // is null, which hides them.
        GalaxyPlanet p = system && info ? selectedPlanet() : null;
        SpaceSettings s = ClientGalaxy.settings();

        // Travel needs the fastTravel setting as well as a selected planet.
        travelBtn.f_93624_ = p != null && s.fastTravel;
        courseBtn.f_93624_ = p != null;
        landBtn.f_93624_ = p != null;
        // Hidden by default; it is shown only by the no-planet branch below.
        actionBtn.f_93624_ = false;

        // One list with a split: lines before footerCostFrom report problems,
        // the rest are costs (drawn with the body when the panel is short).
        List<Component> lines = new ArrayList<>(2);
        List<Integer> colors = new ArrayList<>(2);
        // Integer.MAX_VALUE means no cost lines, so drawPanel treats every line as a problem line.
        int costFrom = Integer.MAX_VALUE;

        if (p != null) {
            Component tp = travelProblem(p);
            boolean other = otherUniverse(p);
            // Travel is active only when travelProblem finds nothing.
            travelBtn.f_93623_ = tp == null;
            // Travel to another universe also waits for the jump cooldown.
            long wait = Math.max(ClientGalaxy.travelWait(), other ? jumpWait() : 0);
            String key = other ? "evsatec.multiverse.map.travel_jump" : "evsatec.space.map.travel";
            // The countdown replaces the label only in space; elsewhere the plain label shows and
            // the footer explains the blocker.
            Component travelLabel = wait > 0 && ClientGalaxy.inSpace()
                    ? Component.m_237110_(other ? "evsatec.multiverse.map.travel_jump_wait"
                    : "evsatec.space.map.travel_wait", ClientGalaxy.formatTime(wait))
                    : Component.m_237115_(key);
            // A cross-universe countdown that is too wide for the button, with 8 pixels of
            // padding, switches to the shorter jump-wait text.
            if (other && wait > 0 && GalaxyUi.font().m_92852_(travelLabel) > travelBtn.m_5711_() - 8)
                travelLabel = Component.m_237110_("evsatec.multiverse.map.jump_wait", ClientGalaxy.formatTime(wait));
            travelBtn.m_93666_(travelLabel);
            travelBtn.setColor(other ? 0xFFC68CFF : 0xFF7FE0FF);
            courseBtn.f_93623_ = !other; // off-universe plotting is meaningless
            courseBtn.m_93666_(p.id().equals(ClientGalaxy.course())
                    ? Component.m_237115_("evsatec.space.map.course_off")
                    : Component.m_237115_("evsatec.space.map.course"));
            Component lp = landProblem(p);
            landBtn.f_93623_ = lp == null;
            // Only one problem line is shown: the travel problem when the Travel button is visible
            // and blocked, otherwise the land problem.
            Component reason = travelBtn.f_93624_ && tp != null ? tp : lp;
            if (reason != null) { lines.add(reason); colors.add(0xFF8A8AA0); }
            // Lines added after this index are costs; drawPanel can move them into the scrolling
            // body.
            costFrom = lines.size();
            // Costs are shown only when fast travel is on and the player is in space.
            if (s.fastTravel && ClientGalaxy.inSpace()) {
                if (other) {
                    Universe t = p.info.universeEnum();
                    lines.add(Component.m_237110_("evsatec.multiverse.map.travel_jump_cost",
                            UniverseText.name(t),
                            Math.round(ClientGalaxy.universeInfo(t.number()).jumpKiPercent * 100)));
                } else {
                    lines.add(Component.m_237110_("evsatec.space.map.travel_cost", Math.round(s.travelKiPercent * 100)));
                }
                colors.add(0xFF7FB8D8);
            }
        } else if (system && info) {
            int u = universe;
            Universe uu = Universe.of(u);
            UniverseInfo ui = ClientGalaxy.universeInfo(u);
            // The unlock button appears only for an enabled, locked universe that needs at least
            // one fragment.
            if (ClientGalaxy.universeEnabled(u) && !ClientGalaxy.unlocked(u) && ui.fragmentsToUnlock > 0) {
                int have = Fragments.count(u);
                actionBtn.f_93624_ = true;
                actionBtn.setColor(0xFFFFB84D);
                Component needPrev = needPrevious(u);
                // While a request for this universe is pending the button is inactive and shows
                // the unlocking label.
                if (pendingUnlock == u) {
                    actionBtn.f_93623_ = false;
                    actionBtn.m_93666_(Component.m_237115_("evsatec.multiverse.map.unlocking"));
                } else {
                    // Active with enough fragments and no previous universe blocking.
                    actionBtn.f_93623_ = have >= ui.fragmentsToUnlock && needPrev == null;
                    // The count is capped at the requirement, so having 7 of 5 fragments shows
                    // 5/5.
                    actionBtn.m_93666_(Component.m_237110_("evsatec.multiverse.map.unlock_btn", Math.min(have, ui.fragmentsToUnlock), ui.fragmentsToUnlock));
                }
                if (needPrev != null) { lines.add(needPrev); colors.add(0xFFFF9A7A); }
            } else if (ClientGalaxy.universeEnabled(u) && ClientGalaxy.unlocked(u)
                    && ClientGalaxy.myUniverse() != u) {
                actionBtn.f_93624_ = true;
                actionBtn.setColor(0xFFC68CFF);
                Component problem = jumpProblem(u);
                actionBtn.f_93623_ = problem == null;
                long wait = jumpWait();
                Component label = Component.m_237115_("evsatec.multiverse.map.jump");
                // Falls back to the short label when the full one does not fit in the button with
                // 8 pixels of padding.
                if (GalaxyUi.font().m_92852_(label) > actionBtn.m_5711_() - 8)
                    label = Component.m_237115_("evsatec.multiverse.map.jump_short");
                actionBtn.m_93666_(wait > 0 && ClientGalaxy.inSpace()
                        ? Component.m_237110_("evsatec.multiverse.map.jump_wait", ClientGalaxy.formatTime(wait)) : label);
                // The wait reads in the button; any other blocker speaks here.
                if (problem != null && wait <= 0) { lines.add(problem); colors.add(0xFF8A8AA0); }
                // The jump cost always follows, as a cost line.
                costFrom = lines.size();
                lines.add(UniverseText.jumpCost(uu));
                colors.add(0xFFC6A8FF);
            }
        }
        // Footer state is replaced in one step, after all the lines above are built.
        footer = lines;
        footerColors = colors;
        footerCostFrom = costFrom;
    }

    // =====================================================================
    //  Rendering
    // =====================================================================

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Each frame: the Events tab draws only the background, tabs and pane. The Galaxy tab
        // advances the transition and camera tween, picks the hover, draws the clipped map layers,
        // the header and footer bands, the tabs, subtitle and panel, the widgets, and finally the
        // tooltips.
        long now = System.currentTimeMillis();

        // On the Events tab the map state is not advanced at all; the background is drawn as if in
        // the interior.
        if (tab == TAB_EVENTS) {
            background(g, now, 1f);
            drawTabs(g, mouseX, mouseY);
            events.render(g, mouseX, mouseY, partialTick);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        // The transition is advanced only here, once per frame.
        float t = transition(now);
        boolean idle = mapIdle();

        // Camera tweening (interior): smooth double-click / deep-link centering.
        if (ClientGalaxy.hasData() && !dataSeen) firstData();
        // Refits when invalidated or when the universe changed since the last fit.
        if (ClientGalaxy.hasData() && (!fitted || fittedU != universe)) fit();
        if (!Double.isNaN(centerToX)) {
            // Each frame moves the camera 20% of the remaining way to the target. A 100-pixel gap
            // shrinks to 80, then 64 and so on.
            camX = Mth.m_14139_(0.2, camX, centerToX);
            camZ = Mth.m_14139_(0.2, camZ, centerToZ);
            // The tween stops once both axes are within half a screen pixel.
            if (Math.abs(camX - centerToX) * zoom < 0.5 && Math.abs(camZ - centerToZ) * zoom < 0.5) {
                centerToX = Double.NaN;
                centerToZ = Double.NaN;
            }
        }
        // Reveal values are updated before the layers read them.
        updateReveal(now);

        background(g, now, t);

        // Picking is frozen while an animation plays.
        hovered = null;
        // Zero means no star is hovered this frame.
        int mapHover = 0;
        // Picking needs an idle map with data and the cursor in the map body, not over the back
        // button.
        if (idle && ClientGalaxy.hasData() && inMapBody(mouseX, mouseY) && !mapBackBtn.m_5953_(mouseX, mouseY)) {
            if (view == VIEW_SYSTEM) {
                GalaxyPlanet h = planetAt(mouseX, mouseY);
                if (h != null) hovered = h.id();
            } else {
                mapHover = multi.at(mouseX, mouseY);
            }
        }
        // Soft chime each time the hovered star changes (once per star, not per
        // frame): each universe has its own pitch, set by its rank.
        if (mapHover != 0 && mapHover != lastChime) chime(mapHover);
        // Also stored when 0, so leaving a star and coming back to it chimes again.
        lastChime = mapHover;
        mapHoverUniverse = mapHover;
        // A row hovered in the panel list also highlights its star. That value was set by the
        // previous frame's drawPanel, because the panel draws later.
        int hoverU = mapHover != 0 ? mapHover : panelHoverUniverse;

        // Map card.
        GalaxyUi.card(g, mapX0, mapY0, mapX1 - mapX0, mapY1 - mapY0, 0x40060812, 0x50FFB84D);

        // ---- Map content, clipped to the card interior ------------------
        heads.clear();
        // The clip is inset one pixel inside the card border. The finally block always removes it
        // and flushes MapDraw, even if drawing fails.
        g.m_280588_(mapX0 + 1, mapY0 + 1, mapX1 - 1, mapY1 - 1);
        try {
        if (!ClientGalaxy.hasData()) {
            GalaxyUi.centered(g, T_LOADING, mapCX(), mapCY() - 4, 0xFF8A8AA0);
        } else {
            // During a transition both layers are drawn: the multiverse while t is below 1 and the
            // interior while t is above 0.
            if (t < 1f) drawMultiverseLayer(g, now, t, hoverU, idle);
            if (t > 0f) drawSystemLayer(g, now, t, idle);
            // The flash plays whenever the map is not idle, which includes the opening fade.
            if (!idle) transitionFlash(g, t);
        }
        } finally {
            g.m_280618_();
            MapDraw.end();
        }

        // ---- Map header + footer (opaque bands covering the card content) -
        boolean systemView = view == VIEW_SYSTEM;
        drawMapHeader(g, systemView);
        drawMapFooter(g, systemView);

        Font font = GalaxyUi.font();
        // drawTabs returns the right edge of the tab group and sets quickStart.
        int tabsEnd = drawTabs(g, mouseX, mouseY);
        Component sub = subtitle(systemView);
        // The subtitle is drawn only if it fits between the tabs and the quick actions with gaps
        // of 8 and 6 pixels.
        if (tabsEnd + 8 + font.m_92852_(sub) < quickStart - 6) {
            g.m_280614_(font, sub, tabsEnd + 8, 8, 0xFF8A8AA0, false);
        }

        // The panel is drawn after the map, which is why panel hover reaches the map with a
        // one-frame delay.
        drawPanel(g, mouseX, mouseY, now, systemView);
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // ---- Tooltips last, on top of everything ------------------------
        if (!idle) return;
        // In the interior a face under the cursor wins, then a hovered planet's tooltip, then the
        // silhouette hint of a locked system.
        if (inMap(mouseX, mouseY) && view == VIEW_SYSTEM) {
            for (Head h : heads) {
                if (mouseX >= h.x() && mouseX < h.x() + h.size() && mouseY >= h.y() && mouseY < h.y() + h.size()) {
                    g.m_280557_(font, Component.m_237113_(h.name()), mouseX, mouseY);
                    return;
                }
            }
            // No tooltip for the selected planet, whose details are already in the panel.
            if (hovered != null && !hovered.equals(selected)) {
                GalaxyPlanet h = ClientGalaxy.planet(hovered);
                if (h != null) {
                    g.m_280666_(font, row(h).tooltip(), mouseX, mouseY);
                }
            } else if (locked()) {
                GalaxyPlanet sil = silhouetteAt(mouseX, mouseY);
                if (sil != null) {
                    g.m_280666_(font, List.of(T_UNKNOWN,
                            T_UNKNOWN_HINT.m_6881_().m_130938_(s -> s.m_178520_(0x8A8AA0))), mouseX, mouseY);
                }
            }
        } else if (hoverU != 0 && ((view == VIEW_MULTI && inMap(mouseX, mouseY)) || inPanel(mouseX, mouseY))) {
            Universe u = Universe.byNumber(hoverU);
            if (u != null) g.m_280666_(font, UniverseText.tooltip(u), mouseX, mouseY);
        }
    }

    /** A locked system shows silhouettes only: find which one is under the cursor. */
    @Nullable
    private GalaxyPlanet silhouetteAt(double mx, double my) {
        // Returns the first planet in list order whose drawn radius plus 3 pixels contains the
        // cursor, not the nearest one.
        for (GalaxyPlanet p : ClientGalaxy.planetsOf(universe)) {
            float r = planetRadius(p) + 3;
            double dx = mx - sx(p.x), dy = my - sy(p.z);
            if (dx * dx + dy * dy <= r * r) return p;
        }
        return null;
    }

    private Component subtitle(boolean system) {
        // Data changes bump the version: recount instead of carrying the old
        // number (the cache key must move with the data).
        long key = (ClientGalaxy.version() * 31L + (system ? universe : 0)) * 8191L + ClientGalaxy.unlockedMask();
        if (subtitle == null || key != subtitleKey) {
            subtitleKey = key;
            if (system) {
                int count = ClientGalaxy.planetsOf(universe).size();
                subtitle = Component.m_237110_("evsatec.multiverse.map.subtitle_system",
                        UniverseText.name(Universe.of(universe)), count);
            } else {
                // Counts enabled, unlocked universes out of all universes, including disabled
                // ones.
                int open = 0;
                for (Universe u : Universe.values()) {
                    if (ClientGalaxy.universeEnabled(u.number()) && ClientGalaxy.unlocked(u.number())) open++;
                }
                subtitle = Component.m_237110_("evsatec.multiverse.map.subtitle", open, Universe.values().length);
            }
        }
        return subtitle;
    }

    // ---------- Background: starfield + the current universe's nebula ----------

    private void background(GuiGraphics g, long now, float t) {
        // Fully opaque, space-black base, with a gradient so the space has depth.
        g.m_280024_(0, 0, f_96543_, f_96544_, 0xFF04050B, 0xFF0A0D1A);

        // Single camera-drift amount for both nebula and stars.
        float par = (float)(camX * zoom * 0.03) * t;
        float parY = (float)(camZ * zoom * 0.03) * t;

        // Nebula: two soft clouds, the second tinted with the universe color.
        int tone = GalaxyColors.lerp(0x4080FF, Universe.of(universe).color(), 0.55f * t);
        RenderSystem.enableBlend();
        // Additive blending, so the clouds only brighten the dark base.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.setShaderColor(0.55f, 0.3f, 0.95f, 0.35f);
        int nw = Math.max(f_96543_, f_96544_);
        // The two clouds are half the larger screen side wide, taken from two different regions of
        // the nebula sheet, and the second drifts at 60% of the first's speed.
        g.m_280411_(MapDraw.NEBULA, (int)(f_96543_ * 0.05f - par), (int)(f_96544_ * 0.1f - parY), nw / 2, nw / 2, 0, 0, 256, 256, 512, 512);
        RenderSystem.setShaderColor((tone >> 16 & 255) / 255f, (tone >> 8 & 255) / 255f, (tone & 255) / 255f, 0.30f);
        g.m_280411_(MapDraw.NEBULA, (int)(f_96543_ * 0.50f - par * 0.6f), (int)(f_96544_ * 0.45f - parY * 0.6f), nw / 2, nw / 2, 256, 256, 256, 256, 512, 512);
        // Shader colour and blending are reset so later draws are not tinted or made additive.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.defaultBlendFunc();

        // Starfield parallaxes with the interior camera; the drift fades out
        // as the view moves to the multiverse.
        boolean animated = SpaceClientConfig.get().mapAnimatedStars;
        float time = (now - openedMs) / 1000f;
        // Drawn as one managed batch.
        final float fpar = par, fparY = parY;
        // Star positions are read from the final parallax values in effectively final locals,
        // because the batch runs the lambda.
        g.m_286007_(() -> {
        for (float[] s : BG_STARS) {
            // floorMod wraps drifting stars back onto the screen from the opposite edge, and
            // Math.max(1, …) keeps a zero-width screen from dividing by zero.
            int x = Math.floorMod((int)(s[0] * f_96543_ - fpar * s[4] * 0.5f), Math.max(1, f_96543_));
            int y = Math.floorMod((int)(s[1] * f_96544_ - fparY * s[4] * 0.5f), Math.max(1, f_96544_));
            // Twinkle brightness ranges from 0.35 to 1.0, with each star's own speed and phase.
            float tw = animated ? 0.35f + 0.65f * (0.5f + 0.5f * Mth.m_14031_(time * s[4] + s[3])) : 0.7f;
            // Large stars reach alpha 230, small ones 150.
            int a = (int)(tw * (s[2] > 1 ? 230 : 150));
            int size = (int)s[2];
            // Stars whose phase is above 5, roughly the top fifth of the 0..6.28 range, get a pale
            // blue tint.
            g.m_280509_(x, y, x + size, y + size, (a << 24) | (s[3] > 5 ? 0xCFE0FF : 0xFFFFFF));
        }
        });
    }

    // ---------- The universe stars ----------

    private void drawMultiverseLayer(GuiGraphics g, long now, float t, int hoverU, boolean idle) {
        // The multiverse is fully faded by t = 0.55 and is skipped once nearly invisible.
        float a = 1f - MapDraw.smooth(0f, 0.55f, t);
        if (a <= 0.01f) return;
        // The chosen star grows around ITS position while the others fade.
        float grow = MapDraw.smooth(0f, 0.6f, t);
        // The picked star's scale rises from 1 to 3.6, quadratically, over the first 60% of t.
        float s = 1f + 2.6f * grow * grow;
        float ox = multi.x(universe), oy = multi.y(universe);
        // The translate, scale, translate sequence scales around the picked star's position, and
        // the finally block always pops the pose.
        g.m_280168_().m_85836_();
        try {
            if (s != 1f) {
                g.m_280168_().m_252880_(ox, oy, 0);
                g.m_280168_().m_85841_(s, s, 1f);
                g.m_280168_().m_252880_(-ox, -oy, 0);
            }
            // Hover passes through only when idle, and keyboard focus is shown only in an idle
            // multiverse view.
            multi.render(g, now, a, idle ? hoverU : 0, focusedU, ClientGalaxy.myUniverse(), reveal, idle && view == VIEW_MULTI);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    // ---------- The selected system: focal sun + orbiting planets ----------

    private void drawSystemLayer(GuiGraphics g, long now, float t, boolean idle) {
        // Opening factor from 0 to 1 over OPEN_MS since the screen opened.
        float open = MapDraw.smooth(0f, OPEN_MS, now - openedMs);
        // The interior appears only after t passes 0.38 and is multiplied by the opening fade.
        float a = MapDraw.smooth(0.38f, 1f, t) * open;
        if (a <= 0.01f) return;

        float e = MapDraw.easeOut(MapDraw.smooth(0.30f, 1f, t));
        // Scale grows from 0.22 to 1 as the system expands, and from 94% to 100% during the
        // opening.
        float s = (0.22f + 0.78f * e) * (0.94f + 0.06f * open);
        float cx = mapCX(), cy = mapCY();
        // The system's origin slides from the picked star's multiverse position to the map centre.
        float ox = Mth.m_14179_(e, multi.x(universe), cx);
        float oy = Mth.m_14179_(e, multi.y(universe), cy);

        g.m_280168_().m_85836_();
        try {
            if (s != 1f || ox != cx || oy != cy) {
                // Content drawn around the map centre lands, scaled, around (ox, oy). At e = 0 the
                // system is a 0.22-scale copy sitting on the star.
                g.m_280168_().m_252880_(ox, oy, 0);
                g.m_280168_().m_85841_(s, s, 1f);
                g.m_280168_().m_252880_(-cx, -cy, 0);
            }
            drawSystem(g, now, a, idle && view == VIEW_SYSTEM);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    private void transitionFlash(GuiGraphics g, float t) {
        // A sine bell over t, 0 at both ends and 1 at t = 0.5.
        float bell = Mth.m_14031_((float)Math.PI * Mth.m_14036_(t, 0f, 1f));
        if (bell <= 0.02f) return;
        float x = Mth.m_14179_(t, multi.x(universe), mapCX());
        float y = Mth.m_14179_(t, multi.y(universe), mapCY());
        // The glow grows from 35% to 75% of the larger map side as the bell rises.
        float size = Math.max(mapX1 - mapX0, mapY1 - mapY0) * (0.35f + 0.4f * bell);
        int c = Universe.of(universe).color();
        MapDraw.glow(g, MapDraw.GLOW, x, y, size, 0, c, 0.42f * bell);
        MapDraw.glow(g, MapDraw.GLOW, x, y, size * 0.35f, 0, UniverseText.lighten(c, 0.6f), 0.50f * bell);
    }

    // ---------- Helpers ----------

    /** The ARGB colour with its alpha scaled by {@code a} (0..1). */
    private static int fade(int argb, float a) { return GalaxyColors.fade(argb, a); }

    private static void text(GuiGraphics g, Font font, Component s, int x, int y, int rgb, float a, boolean shadow) {
        // Alpha comes from a, clamped to 0..1; below 10 of 255 nothing is drawn, and any alpha in
        // rgb is replaced.
        int alpha = (int)(Mth.m_14036_(a, 0f, 1f) * 255);
        if (alpha < 10) return;
        g.m_280614_(font, s, x, y, (alpha << 24) | (rgb & 0xFFFFFF), shadow);
    }

    /** String variant of {@link #text(GuiGraphics, Font, Component, int, int, int, float, boolean)}. */
    private static void text(GuiGraphics g, Font font, String s, int x, int y, int rgb, float a, boolean shadow) {
        // Same alpha rule as the Component version.
        int alpha = (int)(Mth.m_14036_(a, 0f, 1f) * 255);
        if (alpha < 10) return;
        g.m_280056_(font, s, x, y, (alpha << 24) | (rgb & 0xFFFFFF), shadow);
    }

    /**
     * Draws the interior in order: orbit rings, the boundary, the star, the course line, the
     * planets with their markers, faces, then the player marker.
     */
    private void drawSystem(GuiGraphics g, long now, float a, boolean interactive) {
        Universe uni = Universe.of(universe);
        UniverseInfo ui = ClientGalaxy.universeInfo(universe);
        boolean isLocked = locked();
        float starX = sx(ui.starX), starY = sy(ui.starZ);
        List<GalaxyPlanet> planets = ClientGalaxy.planetsOf(universe);
        GalaxyPlanet sel = selectedPlanet();
        // A locked universe forces silhouettes only; otherwise the discovery pop fades the real
        // planets in.
        float rev = isLocked ? 0f : reveal[universe];
        int ucolor = uni.color();

        // Orbit lines: a ghost ring under every world, the selected one lit.
        for (GalaxyPlanet p : planets) {
            double d = Math.sqrt((p.x - ui.starX) * (p.x - ui.starX) + (p.z - ui.starZ) * (p.z - ui.starZ));
            boolean isSel = p == sel;
            // Ring colour: highlight for the selection, a faint universe tint when locked, reddish
            // for destroyed worlds, faint white otherwise.
            int cc = isSel ? 0x70FFB84D : isLocked ? GalaxyColors.argb(34, ucolor)
                    : (p.info.isDestroyed() ? 0x22FF6A5A : 0x26FFFFFF);
            // Destroyed worlds pass 40 instead of 0 as the seventh ring argument, but not while
            // the universe is locked.
            MapDraw.ring(g, starX, starY, (float)(d * zoom), isSel ? 1.5f : 1f, fade(cc, a), 160, p.info.isDestroyed() && !isLocked ? 40 : 0, 0);
        }

        // Universe boundary: a slow-turning dashed ring — red on the home
        // universe, blended toward the universe's own colour elsewhere.
        int edge = uni.isHome() ? 0xFF5A5A : GalaxyColors.lerp(ucolor, 0xFF5A5A, 0.4f);
        // The boundary turns once a minute: now % 60000 / 60000 of a full 6.28 turn.
        MapDraw.ring(g, starX, starY, (float)(ui.edgeRadius * zoom), 1f, GalaxyColors.argb((int)(48 * a), edge), 200, 60, now % 60000 / 60000f * 6.28f);

        drawStar(g, uni, ui, starX, starY, now, a);

        // Course line from the player to the plotted planet, only while
        // flying in this universe.
        Minecraft mc = Minecraft.m_91087_();
        boolean inSpace = ClientGalaxy.inSpace();
        // Course line and arrow need the player to be flying in this universe.
        boolean flyingHere = inSpace && ClientGalaxy.spaceUniverse() == universe;
        GalaxyPlanet course = ClientGalaxy.planet(ClientGalaxy.course());
        // No course line in a locked universe, even if a course is plotted there.
        if (course != null && course.info.universe == universe && flyingHere && mc.f_91074_ != null && !isLocked) {
            MapDraw.line(g, sx(mc.f_91074_.m_20185_()), sy(mc.f_91074_.m_20189_()),
                    sx(course.x), sy(course.z), 1.2f, fade(0xB07FE0FF, a), 4f, now % 1000 / 1000f * 8f);
        }

        // Planets.
        Font font = GalaxyUi.font();
        for (GalaxyPlanet p : planets) {
            float x = sx(p.x), y = sy(p.z);
            float r = planetRadius(p);
            // Viewport cull: planets far off-card submit no draw calls. The 3x
            // margin keeps rings/labels (drawn larger than the body) complete
            // until they're actually off.
            if (interactive && (x < mapX0 - r * 3 || x > mapX1 + r * 3 || y < mapY0 - r * 3 || y > mapY1 + r * 3)) continue;
            // A unit vector from the planet toward the star, used for lighting. The length check
            // keeps a planet on the star from dividing by zero.
            float lx = starX - x, ly = starY - y;
            float ll = (float)Math.sqrt(lx * lx + ly * ly);
            if (ll > 0.001f) { lx /= ll; ly /= ll; }
            PlanetInfo info = p.info;
            boolean isSel = p == sel;
            boolean isHover = p.id().equals(hovered);

            // Hidden-until-discovered worlds show an opaque silhouette that
            // crossfades into the real planet when the universe unlocks.
            if (rev < 1f) silhouette(g, font, x, y, r, lx, ly, ucolor, a * (1f - rev));
            if (rev <= 0f) continue;
            float pa = a * rev;

            // Danger glow (purge target).
            boolean unstable = info.isUnstable(ClientGalaxy.serverNow());
            if (unstable) {
                // The danger glow pulses with a period of about 1.5 seconds (2π × 240 ms).
                float pulse = 0.5f + 0.5f * (float) Math.sin(now / 240.0);
                MapDraw.glow(g, MapDraw.GLOW, x, y, r * 2.2f, 0, 0xFF3010, (0.3f + 0.3f * pulse) * pa);
            }

            if (info.isDestroyed()) {
                drawRubble(g, x, y, r, now, pa);
            } else {
                // Rotation in radians at p.spin × 6 turns per minute.
                float spin = (float)(now / 60000.0 * p.spin * 6.0 * Math.PI * 2.0);
                drawPlanet(g, p, x, y, r, spin, lx, ly, pa);
                if (info.status == PlanetStatus.CONQUERED) {
                    text(g, font, "⚑", (int)(x + r * 0.6f), (int)(y - r - 9), 0xFFB84D, pa, true);
                }
            }

            // Invasion: a fast alert ring.
            if (info.invading) {
                // The alert ring expands and fades over 1.4 seconds, with a steady ring
                // underneath.
                float ph = (now % 1400) / 1400f;
                MapDraw.ring(g, x, y, r + 3 + 9 * ph, 1.5f, GalaxyColors.argb((int)(220 * (1 - ph) * pa), 0xFF3A3A), 40, 0, 0);
                MapDraw.ring(g, x, y, r + 2, 1f, fade(0xC0FF3A3A, pa), 40, 0, 0);
            }
            // Purge target: an expanding ring, a turning dashed ring and ☢.
            if (unstable) {
                // The purge ring cycles every 0.9 seconds, and the dashed ring turns every 3
                // seconds.
                float ph = (now % 900) / 900f;
                MapDraw.ring(g, x, y, r + 2 + 6 * ph, 2f, GalaxyColors.argb((int)(240 * (1 - ph) * pa), 0xFF5A20), 40, 0, 0);
                MapDraw.ring(g, x, y, r + 2.5f, 1.5f, fade(0xE0FF5A20, pa), 40, 10, now % 3000 / 3000f * 6.28f);
                text(g, font, "☢", (int)(x - r * 0.6f - 8), (int)(y - r - 9), 0xFF6A3D, pa, true);
            }

            // Plotted course target.
            if (course == p) MapDraw.ring(g, x, y, r + 5, 1f, fade(0xD07FE0FF, pa), 36, 12, -(now % 4000) / 4000f * 6.28f);
            if (isSel) {
                // A bright ring plus a slow dashed halo.
                MapDraw.ring(g, x, y, r + 3.5f, 1.5f, fade(0xFFFFB84D, pa), 48, 0, 0);
                MapDraw.ring(g, x, y, r + 7, 1f, fade(0x90FFB84D, pa), 48, 8, now % 6000 / 6000f * 6.28f);
            } else if (isHover) {
                MapDraw.ring(g, x, y, r + 3, 1f, fade(0x90FFFFFF, pa), 40, 0, 0);
            }

            // Labels for the selected, hovered or large enough planets.
            if (isSel || isHover || r >= 6) {
                planetLabel(g, font, p, x, y, r, isSel, isHover, unstable, pa);
            }
        }
        // Flushes batched shapes before faces and text are drawn on top.
        MapDraw.end();
        // Player faces on their planets, when presence data is available.
        if (a > 0.6f && Presence.enabled()) drawHeads(g, font, planets);

        // Player marker.
        if (mc.f_91074_ != null) {
            // Flying here: an arrow pointing along the player's yaw.
            if (flyingHere) {
                float px = sx(mc.f_91074_.m_20185_()), py = sy(mc.f_91074_.m_20189_());
                float yaw = (float)Math.toRadians(mc.f_91074_.m_146908_());
                // Forward direction from the yaw: a yaw of 0 points down the screen (+z).
                float fx = -Mth.m_14031_(yaw), fy = Mth.m_14089_(yaw);
                float size = 6f;
                MapDraw.disc(g, px, py, 7f, fade(0x407FE0FF, a));
                // Arrow tip 6 pixels forward; the two back corners sit 60% of that behind and to
                // each side.
                MapDraw.triangle(g, px + fx * size, py + fy * size,
                        px - fx * size * 0.6f - fy * size * 0.6f, py - fy * size * 0.6f + fx * size * 0.6f,
                        px - fx * size * 0.6f + fy * size * 0.6f, py - fy * size * 0.6f - fx * size * 0.6f,
                        fade(0xFFFFFFFF, a));
                text(g, font, T_YOU, (int)px + 8, (int)py - 4, 0x7FE0FF, a, true);
            } else {
                // Landed: a "you are here" pin over the current planet.
                GalaxyPlanet here = ClientGalaxy.currentPlanet();
                if (here != null && here.info.universe == universe) {
                    float x = sx(here.x), y = sy(here.z);
                    float r = planetRadius(here);
                    // The pin bobs 2 pixels up and down.
                    float bob = 2f * (float) Math.sin(now / 250.0);
                    text(g, font, "▼", (int)x - 3, (int)(y - r - 12 + bob), 0x7FE0FF, a, true);
                }
            }
        }
        MapDraw.end();
    }

    private void drawStar(GuiGraphics g, Universe uni, UniverseInfo ui, float x, float y, long now, float a) {
        // Star sits at its real position but keeps a readable minimum size.
        float sr = (float)Mth.m_14008_(ui.starSize * zoom, 7f * uiScale(), 70);
        float rot = now % 100000 / 100000f * 6.28f;
        float spin = now % 60000 / 60000f * 6.28f;
        // The home star uses warm fixed colours and the star texture; the others use their
        // universe and star colours on the orb texture.
        if (uni.isHome()) {
            MapDraw.glow(g, MapDraw.GLOW, x, y, sr * 4.5f, 0, 0xFF9A40, 0.45f * a);
            MapDraw.glow(g, MapDraw.CORONA, x, y, sr * 3.0f, rot, 0xFFC870, 0.7f * a);
            MapDraw.sphere(g, x, y, sr, MapDraw.STAR, spin, 0, 0, false, 0xFFFFFF, a, 0);
            MapDraw.glow(g, MapDraw.GLOW, x, y, sr * 1.8f, 0, 0xFFE0A0, 0.55f * a);
        } else {
            int star = uni.starColor();
            MapDraw.glow(g, MapDraw.GLOW, x, y, sr * 4.8f, 0, uni.color(), 0.5f * a);
            MapDraw.glow(g, MapDraw.CORONA, x, y, sr * 3.1f, rot, UniverseText.lighten(uni.color(), 0.35f), 0.75f * a);
            MapDraw.sphere(g, x, y, sr, MapDraw.ORB, spin, 0, 0, false, star, a, 0.8f);
            MapDraw.glow(g, MapDraw.GLOW, x, y, sr * 1.8f, 0, star, 0.6f * a);
        }
    }

    // ---------- Planets ----------

    private static void drawPlanet(GuiGraphics g, GalaxyPlanet p, float x, float y, float r, float spin, float lx, float ly, float a) {
        // The ring's back half is drawn before the body and its front half after, so the body sits
        // between them.
        int ringRgb = UniverseText.lighten(p.color, 0.5f);
        float tilt = (float)Math.toRadians(p.tilt);
        if (p.ring) MapDraw.ellipseHalf(g, x, y, r * 1.9f, r * 0.55f, r * 0.35f, tilt, GalaxyColors.argb((int)(170 * a), ringRgb), true);
        MapDraw.glow(g, MapDraw.HALO, x, y, r * 1.25f, 0, p.atmosphere, 0.55f * a);
        // surface() reports whether the planet drew as cubic; cubic planets and planets smaller
        // than 6 pixels get no cloud layer.
        boolean cubic = surface(g, p, x, y, r, spin, lx, ly, a);
        if (!cubic && r >= 6) {
            ResourceLocation clouds = MapDraw.clouds(p.clouds);
            if (clouds != null) MapDraw.sphere(g, x, y, r * 1.01f, clouds, spin * 1.7f + 1f, lx, ly, true, 0xFFFFFF, 0.75f * a, 0);
        }
        if (p.ring) MapDraw.ellipseHalf(g, x, y, r * 1.9f, r * 0.55f, r * 0.35f, tilt, GalaxyColors.argb((int)(200 * a), ringRgb), false);
    }

    /**
     * Delegates to PlanetDraw and returns its cubic flag.
     */
    private static boolean surface(GuiGraphics g, GalaxyPlanet p, float x, float y, float r, float spin, float lx, float ly, float a) {
        return PlanetDraw.planet(g, p, x, y, r, spin, lx, ly, true, a);
    }

    /** A hidden (not yet discovered) world: dark disc, faint coloured rim, "unknown" label. */
    private void silhouette(GuiGraphics g, Font font, float x, float y, float r, float lx, float ly, int ucolor, float a) {
        // Skipped once nearly invisible, so fully revealed planets pay nothing.
        if (a <= 0.01f) return;
        // A lit lune only: the body stays dark so a silhouette never reads
        // as the real planet.
        MapDraw.disc(g, x + lx * r * 0.16f, y + ly * r * 0.16f, r, GalaxyColors.argb((int)(120 * a), UniverseText.lighten(ucolor, 0.35f)));
        MapDraw.disc(g, x, y, r * 0.98f, GalaxyColors.argb((int)(250 * a), 0x07070C));
        MapDraw.ring(g, x, y, r + 0.5f, 0.8f, GalaxyColors.argb((int)(50 * a), ucolor), 32, 0, 0);
        // The unknown label appears only on discs at least 6 pixels wide, at 75% size.
        if (r >= 6) {
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(x, y + r + 4, 0);
                g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                int w = font.m_92852_(T_UNKNOWN);
                text(g, font, T_UNKNOWN, -w / 2, 0, 0x8A8AA0, a, true);
            } finally {
                g.m_280168_().m_85849_();
            }
        }
    }

    private void planetLabel(GuiGraphics g, Font font, GalaxyPlanet p, float x, float y, float r, boolean isSel, boolean isHover, boolean unstable, float a) {
        PlanetInfo info = p.info;
        g.m_280168_().m_85836_();
        try {
            // Selected/hovered labels at full size, the rest at 75%.
            float k = (isSel || isHover) ? 1f : 0.75f;
            g.m_280168_().m_252880_(x, y + r + 4, 0);
            g.m_280168_().m_85841_(k, k, 1f);
            Component name = row(p).name();
            int nw = font.m_92852_(name);
            text(g, font, name, -nw / 2, 0, info.isDestroyed() ? 0xB07070 : (isSel ? 0xFFE6B0 : 0xE0E6F0), a, true);
            if (unstable) {
                // Countdown to the end of the unstable state, never negative.
                String time = "☢ " + ClientGalaxy.formatTime(Math.max(0, info.unstableUntil - ClientGalaxy.serverNow()));
                int tw = font.m_92895_(time);
                // The colour alternates every 400 ms.
                text(g, font, time, -tw / 2, 10, System.currentTimeMillis() / 400 % 2 == 0 ? 0xFF5A3D : 0xFFB04D, a, true);
            } else if (info.isDestroyed() || info.status == PlanetStatus.CONQUERED) {
                String time = (info.isDestroyed() ? "↻ " : "⚑ ") + ClientGalaxy.formatTime(ClientGalaxy.remaining(info));
                int tw = font.m_92895_(time);
                text(g, font, time, -tw / 2, 10, info.isDestroyed() ? 0xFF7A6A : 0xFFB84D, a, true);
            }
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /** Player faces over their planets plus markers for other players flying in space. */
    private void drawHeads(GuiGraphics g, Font font, List<GalaxyPlanet> planets) {
        // For each planet with players on it, draws up to three faces in a small card above the
        // planet, plus a +N count for the rest.
        boolean isLocked = locked();
        for (GalaxyPlanet p : planets) {
            List<PresenceS2C.Entry> on = Presence.onPlanet(p.id());
            if (on.isEmpty()) continue;
            float x = sx(p.x), y = sy(p.z);
            float r = planetRadius(p);
            // Planets more than 20 pixels outside the card draw no faces.
            if (x < mapX0 - 20 || x > mapX1 + 20 || y < mapY0 - 20 || y > mapY1 + 20) continue;

            // Faces are 8 pixels wide and spaced 7 apart, so they overlap by one pixel. Example: 5
            // players show 3 faces and "+2", total = 8 + 14 + width("+2") + 2.
            int shown = Math.min(3, on.size());
            int size = 8, step = 7;
            int extra = on.size() - shown;
            String more = extra > 0 ? "+" + extra : "";
            int total = size + step * (shown - 1) + (more.isEmpty() ? 0 : font.m_92895_(more) + 2);
            int hx = Math.round(x - total / 2f);
            // The card sits just above the planet, one pixel lower in a locked universe, where no
            // glyphs are drawn.
            int hy = Math.round(y - r - (isLocked ? 12 : 13)) - 2;
            // Conquered and unstable worlds carry a glyph above them: nudge above it.
            if (!isLocked && (p.info.status == PlanetStatus.CONQUERED || p.info.isUnstable(ClientGalaxy.serverNow()))) hy -= 9;
            GalaxyUi.card(g, hx - 2, hy - 2, total + 4, size + 4, 0xC0101018, 0x60FFFFFF);
            for (int i = 0; i < shown; i++) {
                PresenceS2C.Entry e = on.get(i);
                int fx = hx + i * step;
                PlayerFaceRenderer.m_280354_(g, Presence.skin(e.id()), fx, hy, size);
                // Each face is recorded for the name tooltip.
                heads.add(new Head(fx, hy, size, e.name()));
            }
            if (!more.isEmpty()) g.m_280056_(font, more, hx + size + step * (shown - 1) + 2, hy, 0xFFE0E6F0, false);
        }

        // Other players flying in this universe.
        for (PresenceS2C.Entry e : Presence.inSpace(universe)) {
            // The player's own entry is skipped; the arrow marker already shows them.
            if (Presence.isSelf(e.id())) continue;
            float x = sx(e.x()), y = sy(e.z());
            if (x < mapX0 - 8 || x > mapX1 + 8 || y < mapY0 - 8 || y > mapY1 + 8) continue;
            MapDraw.ring(g, x, y, 7f, 1f, 0x907FE0FF, 24, 0, 0);
            // Flushes the ring before the face is drawn over it.
            MapDraw.end();
            int hx = Math.round(x) - 4, hy = Math.round(y) - 4;
            PlayerFaceRenderer.m_280354_(g, Presence.skin(e.id()), hx, hy, 8);
            heads.add(new Head(hx, hy, 8, e.name()));
        }
    }

    /**
     * Eleven fragments orbit the spot, one turn every 20 seconds, over a reddish glow.
     */
    private static void drawRubble(GuiGraphics g, float x, float y, float r, long now, float a) {
        MapDraw.glow(g, MapDraw.GLOW, x, y, r * 1.6f, 0, 0xFF5020, 0.3f * a);
        float rot = now % 20000 / 20000f * 6.28f;
        // The fragments are drawn in one managed batch.
        int alpha = (int)(255 * Mth.m_14036_(a, 0f, 1f));
        // Fragments are skipped below alpha 8.
        if (alpha < 8) return;
        g.m_286007_(() -> {
        for (int i = 0; i < 11; i++) {
            float ang = rot + i * 0.571f + (i % 3) * 0.2f;
            // i*37 % 10 spreads the distances pseudo-randomly. Example: i = 1 gives 7, so d = r ×
            // (0.35 + 0.525) = 0.875r.
            float d = r * (0.35f + (i * 37 % 10 / 10f) * 0.75f);
            float px = x + Mth.m_14089_(ang) * d;
            // Vertical offsets are squashed to 70%, giving an elliptical debris field.
            float py = y + Mth.m_14031_(ang) * d * 0.7f;
            // Fragments are 1 to 3 pixels wide: one more for every third fragment and one more on
            // planets with a radius above 12.
            int s = 1 + (i % 3 == 0 ? 1 : 0) + (r > 12 ? 1 : 0);
            int c = i % 4 == 0 ? 0xFF8A4A : 0x8C7F78;
            g.m_280509_((int)px, (int)py, (int)px + s, (int)py + s, (alpha << 24) | c);
        }
        });
    }

    /** Precomputed labels for one planet row, cached so rendering stays
     *  allocation-free between data changes. */
    private PlanetRow row(GalaxyPlanet p) {
        // The whole cache is dropped when the data version or the unlock mask changes.
        if (rowCacheVersion != ClientGalaxy.version() || rowCacheMask != ClientGalaxy.unlockedMask()) {
            rowCache.clear();
            rowCacheVersion = ClientGalaxy.version();
            rowCacheMask = ClientGalaxy.unlockedMask();
        }
        PlanetRow row = rowCache.get(p.id());
        if (row != null) return row;
        Component name = p.info.displayName();
        Component tier = Component.m_237113_("T" + p.info.tier);
        // Multi-line hover: name, tier stars with the recommended level, and type.
        List<Component> tip = List.of(GalaxyUi.bold(name),
                Component.m_237113_(SpaceHud.stars(p.info.tier) + "  ")
                        .m_130938_(s -> s.m_178520_(0xFFD54A))
                        .m_7220_(Component.m_237110_("evsatec.space.map.level", p.recommendedLevel)
                                .m_130938_(s -> s.m_178520_(0xB8C4D8))),
                p.info.typeName().m_130938_(s -> s.m_178520_(GalaxyColors.lerp(
                        p.info.type != null ? p.info.type.color() : p.color, 0xFFFFFF, 0.35f))));
        // The tier width is measured once here, so list rows can align the tier tag without
        // measuring each frame.
        row = new PlanetRow(name, GalaxyUi.bold(name), tier, GalaxyUi.font().m_92852_(tier),
                Component.m_237110_("evsatec.space.map.level", p.recommendedLevel), tip);
        rowCache.put(p.id(), row);
        return row;
    }

    /**
     * Keyed by planet id. Both stamps start at -1, so the first call clears and stamps the cache.
     */
    private final Map<String, PlanetRow> rowCache = new HashMap<>();
    private int rowCacheVersion = -1;
    private int rowCacheMask = -1;

    // ---------- Map header / footer: opaque bands over the card content ----------

    private void drawMapHeader(GuiGraphics g, boolean system) {
        // Draws the header band over the top of the card content: back button, orb, name, gods and
        // stars, and the lock state in the interior; title and location in the multiverse.
        Font font = GalaxyUi.font();
        int x0 = mapX0 + 1, y0 = mapY0 + 1, x1 = mapX1 - 1;
        int h = mapHeaderH;
        // The band fades from mostly opaque at the top to fully transparent.
        g.m_280024_(x0, y0, x1, y0 + h, 0xE0060812, 0x00060812);
        // Centres 8-pixel text in the band.
        int ty = y0 + (h - 8) / 2;

        if (system) {
            Universe u = Universe.of(universe);
            // Content starts 7 pixels to the right of the back button.
            int x = mapBackBtn.m_252754_() + mapBackBtn.m_5711_() + 7;
            int right = x1 - 5;
            // Universe orb with a soft glow.
            MapDraw.disc(g, x + 3, ty + 4, 3.5f, 0xFF000000 | u.color());
            MapDraw.glow(g, MapDraw.GLOW, x + 3, ty + 4, 8f, 0, u.color(), 0.5f);
            MapDraw.end();
            x += 10;
            boolean isLocked = locked();
            // The lock marker is reserved first: the name survives, the sub
            // text gets clipped, the state never does.
            Component name = UniverseText.nameBold(u);
            int nw = font.m_92852_(name);
            // The lock text is used only if it fits next to the full name.
            boolean lockText = isLocked && right - x - nw - 8 >= font.m_92852_(T_LOCKED) + 18;
            // Reserved lock width: 0 when unlocked, the text width plus 18 with text, or 12 for
            // the icon alone. Example: with 100 pixels free next to the name and a 40-pixel
            // "locked" text, it reserves 58.
            int lockW = !isLocked ? 0 : lockText ? font.m_92852_(T_LOCKED) + 18 : 12;
            int avail = right - x - lockW;
            GalaxyUi.clipped(g, UniverseText.nameColored(u), x, ty, avail, 0xFFFFFFFF);
            // Sub text starts 6 pixels after the name, or after the clipped name if it was cut.
            int after = x + Math.min(nw, avail) + 6;
            // Gods and tier stars, when they fit.
            Component sub = headerSub(u);
            // Sub text is skipped unless at least 60 pixels remain.
            if (after + 60 < right - lockW)
                GalaxyUi.clipped(g, sub, after, ty, right - lockW - after, 0xFF9AA4B8);
            if (isLocked) {
                int lx = right - lockW + 4;
                MapDraw.lock(g, lx + 4, ty + 3.5f, 0.6f, 0xFFFF9A7A, 0);
                if (lockText) g.m_280614_(font, T_LOCKED, lx + 11, ty, 0xFFFF9A7A, true);
            }
        } else {
            int x = x0 + 6;
            g.m_280614_(font, T_MULTI, x, ty, 0xFFFFB84D, true);
            int after = x + font.m_92852_(T_MULTI) + 8;
            Component sub = headerSub(null);
            if (after + 60 < x1 - 5) GalaxyUi.clipped(g, sub, after, ty, x1 - 5 - after, 0xFF9AA4B8);
        }
    }

    private Component headerSub(@Nullable Universe u) {
        // The multiverse text depends on which universe the player is in:
        // cache per (view, current universe).
        int mine = ClientGalaxy.myUniverse();
        // The interior key is the universe number; the multiverse key is 1000 plus the player's
        // universe, so the two stay apart while universe numbers are below 1000.
        long key = u == null ? 1000 + mine : u.number();
        if (headerSub == null || key != headerSubKey) {
            headerSubKey = key;
            if (u != null) {
                String stars = UniverseText.stars(u);
                headerSub = u.isHome()
                        ? UniverseText.gods(u)
                        : UniverseText.gods(u).m_6881_().m_7220_(Component.m_237113_("  " + stars)
                        .m_130938_(s -> s.m_178520_(UniverseText.starsColor(u) & 0xFFFFFF)));
            } else {
                Universe m = Universe.byNumber(mine);
                headerSub = m != null
                        ? Component.m_237110_("evsatec.multiverse.map.you_are_in", UniverseText.colored(UniverseText.name(m), m.color()))
                        : Component.m_237115_("evsatec.multiverse.map.you_are_elsewhere");
            }
        }
        return headerSub;
    }

    /**
     * Draws the hint text when the footer band exists, and the status key in a large, unlocked
     * interior.
     */
    private void drawMapFooter(GuiGraphics g, boolean system) {
        Font font = GalaxyUi.font();
        int w = mapX1 - mapX0, h = mapY1 - mapY0;
        if (mapFooterH > 0) {
            // Hint bottom-right; it leaves room for the legend in a large
            // system view and is skipped when it doesn't fit.
            Component help = system ? T_HINT_SYSTEM : T_HINT_MULTI;
            int hw = font.m_92852_(help);
            // On larger interior maps the hint leaves 110 pixels for the legend; otherwise it only
            // needs 12 pixels of margin.
            if (hw < w - (system && h >= 150 && w >= 220 ? 110 : 12))
                g.m_280614_(font, help, mapX1 - hw - 6, mapY1 - 11, 0xFF6A6A80, false);
        }
        // Status key: planet states plus the player marker, on large enough
        // maps; a locked system is all silhouettes, no key needed.
        if (system && h >= 170 && w >= 240 && !locked()) {
            // The legend stacks upward from the bottom at 10 pixels per line; six entries start 66
            // pixels above the card's bottom edge.
            int x = mapX0 + 6, y = mapY1 - 6 - 10 * LEGEND.length;
            for (int i = 0; i < LEGEND.length; i++)
                g.m_280614_(font, LEGEND[i], x, y + i * 10, 0xFFFFFFFF, false);
        }
    }

    // ---------- Header: tabs + quick actions ----------

    /**
     * Screen-level tabs: Galaxy / Events sit on the left, Warps / Shops are
     * quick actions on the right. Rects are cached for hit tests.
     */
    private final int[][] tabRects = new int[4][]; // x, y, w, h (null = not drawn)
    /** Left edge of the quick-action group: the subtitle only shows before it. */
    private int quickStart;

    /**
     * Draws the two tabs from the left and the quick actions from the right, stores their
     * rectangles for tabAt, and returns where the tab group ends.
     */
    private int drawTabs(GuiGraphics g, int mouseX, int mouseY) {
        Font font = GalaxyUi.font();
        int y = 4, h = 15, x = PAD;
        x = drawTab(g, font, TAB_GALAXY, GalaxyUi.bold(Component.m_237115_("evsatec.events.tab.galaxy")),
                "◎", 0, x, y, h, mouseX, mouseY) + 3;
        // The Events tab badge shows the number of active events.
        int count = EventClient.activeCount();
        x = drawTab(g, font, TAB_EVENTS, GalaxyUi.bold(Component.m_237115_("evsatec.events.tab.events")),
                "★", count, x, y, h, mouseX, mouseY);

        // Quick actions, right-aligned: drawn only if they leave the left group
        // a 10px gap, so narrow windows keep Galaxy/Events intact.
        Component warps = Component.m_237115_("evsatec.events.tab.warps");
        Component shops = Component.m_237115_("evsatec.events.tab.shops");
        int ws = font.m_92852_(shops) + 12, ww = font.m_92852_(warps) + 12;
        // Shops sits at the right edge with Warps 3 pixels to its left.
        int sx = f_96543_ - PAD - ws, wx = sx - 3 - ww;
        // The quick actions are drawn only if Warps would start more than 10 pixels after the
        // tabs.
        if (wx > x + 10) {
            drawQuick(g, font, 3, shops, sx, y, ws, h, 0xFF7CFC72, mouseX, mouseY);
            drawQuick(g, font, 2, warps, wx, y, ww, h, 0xFF7FE0FF, mouseX, mouseY);
            quickStart = wx;
        } else {
            // Clearing the rectangles makes hidden quick actions unclickable.
            tabRects[2] = tabRects[3] = null;
            // With no quick actions, the subtitle can run to the right margin.
            quickStart = f_96543_ - PAD;
        }
        return x;
    }

    /**
     * Draws one tab and returns its right edge. A positive badge adds a count chip and widens the
     * tab.
     */
    private int drawTab(GuiGraphics g, Font font, int index, Component label, String glyph,
                        int badge, int x, int y, int h, int mouseX, int mouseY) {
        boolean sel = tab == index;
        String b = badge > 0 ? String.valueOf(badge) : "";
        // The badge chip is the count's width plus 7; 0 when there is no badge.
        int bw = b.isEmpty() ? 0 : font.m_92895_(b) + 7;
        int w = font.m_92852_(label) + 20 + bw;
        boolean hover = GalaxyUi.inside(mouseX, mouseY, x, y, w, h);
        GalaxyUi.card(g, x, y, w, h,
                sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0x90141420,
                GalaxyColors.fade(0xFFFFB84D, sel ? 0.95f : hover ? 0.6f : 0.3f));
        if (sel) GalaxyUi.hGradient(g, x + 2, y + h - 2, x + w - 2, y + h - 1, 0xFFFFB84D, 0xFFFF5A3D);
        g.m_280056_(font, glyph, x + 5, y + 4, sel ? 0xFFFFB84D : 0xFF8A8AA0, false);
        g.m_280614_(font, label, x + 15, y + 4, sel ? 0xFFFFFFFF : 0xFFF2F2F7, true);
        if (!b.isEmpty()) {
            int bx = x + w - bw - 2;
            GalaxyUi.card(g, bx, y + 3, bw, 9, 0xFFB8862B, 0);
            g.m_280056_(font, b, bx + 4, y + 4, 0xFFFFFFFF, false);
        }
        // The rectangle is stored fresh each frame, so hit tests match what was drawn.
        tabRects[index] = new int[]{x, y, w, h};
        return x + w;
    }

    private void drawQuick(GuiGraphics g, Font font, int index, Component label, int x, int y, int w, int h, int color, int mouseX, int mouseY) {
        boolean hover = GalaxyUi.inside(mouseX, mouseY, x, y, w, h);
        GalaxyUi.card(g, x, y, w, h,
                hover ? GalaxyColors.lerpArgb(0xE0141420, (color & 0xFFFFFF) | 0xE0000000, 0.28f) : 0xC0141420,
                GalaxyColors.fade(color, hover ? 1f : 0.6f));
        g.m_280614_(font, label, x + (w - font.m_92852_(label)) / 2, y + 4,
                hover ? 0xFFFFFFFF : 0xFFF2F2F7, false);
        tabRects[index] = new int[]{x, y, w, h};
    }

    /**
     * Returns the first stored rectangle containing the point, or -1.
     */
    private int tabAt(double mx, double my) {
        for (int i = 0; i < tabRects.length; i++) {
            int[] r = tabRects[i];
            if (r != null && GalaxyUi.inside(mx, my, r[0], r[1], r[2], r[3])) return i;
        }
        return -1;
    }

    /** Tabs switch panes; the quick actions open the warp/shop screens. */
    private void onTab(int index) {
        // Indices 2 and 3 are the quick actions and open other menus; anything else is ignored.
        switch (index) {
            case TAB_GALAXY -> {
                // The same tab is the way back from the interior to the stars.
                if (tab == TAB_GALAXY && view == VIEW_SYSTEM) goToMultiverse();
                else setTab(TAB_GALAXY, true);
            }
            case TAB_EVENTS -> setTab(TAB_EVENTS, true);
            case 2 -> { click(); MainMenu.openWarps(); }
            case 3 -> { click(); MainMenu.openShops(); }
            default -> {}
        }
    }

    // ---------- Right panel ----------

    private void drawPanel(GuiGraphics g, int mouseX, int mouseY, long now, boolean system) {
        // Click rectangles and panel hover are rebuilt during this draw.
        hits.clear();
        panelHoverUniverse = 0;
        Universe u = Universe.of(universe);
        // In the interior the border mixes the accent with the universe colour.
        int border = system ? GalaxyColors.lerpArgb(0xFFFFB84D, 0xFF000000 | u.color(), 0.55f) : 0xFFFFB84D;
        GalaxyUi.panel(g, panelX, panelY, panelW, panelH, SEG_H, border, 0xFFFF5A3D, 1f);

        // Two-segment header: the target (universes / planet / this universe)
        // and the player list, which only exists when presence is enabled.
        drawSegments(g, mouseX, mouseY, system);

        Font font = GalaxyUi.font();
        int contentX = panelX + 8;
        // In the bottom layout the content stops before the button column.
        boolean anyButton = travelBtn.f_93624_ || courseBtn.f_93624_ || landBtn.f_93624_ || actionBtn.f_93624_;
        // In the bottom layout, content stops 8 pixels before the button column when any button is
        // visible.
        int contentW = bottomPanel && anyButton ? travelBtn.m_252754_() - contentX - 8 : panelW - 16;

        // Footer sits above the buttons, laid out bottom-up with a divider:
        // all lines on a tall side panel, otherwise only the problem lines.
        int buttonsTop = panelY + panelH - 4;
        if (!bottomPanel) {
            for (GalaxyButton b : new GalaxyButton[]{travelBtn, courseBtn, landBtn, actionBtn}) {
                if (b.f_93624_) buttonsTop = Math.min(buttonsTop, b.m_252907_() - 4);
            }
        }
        // A side panel at least 220 tall keeps every footer line fixed; otherwise only problem
        // lines are fixed and costs scroll with the body. Example: a problem and a cost line with
        // costFrom 1 and panelH 180 fix one line.
        int fixedLines = panelH >= 220 && !bottomPanel ? footer.size() : Math.min(footer.size(), footerCostFrom);
        footerFixed = fixedLines;
        int footerH = 0;
        for (int i = 0; i < fixedLines; i++) footerH += GalaxyUi.wrappedHeight(footer.get(i), contentW);
        int footerTop = buttonsTop - footerH;
        if (footerH > 0) {
            int fy = footerTop;
            for (int i = 0; i < fixedLines; i++) {
                fy += GalaxyUi.wrapped(g, footer.get(i), contentX, fy, contentW, footerColors.get(i));
            }
            // A divider above the footer, and 5 pixels of space.
            GalaxyUi.separator(g, contentX, contentX + contentW, footerTop - 3, 0x30FFFFFF);
            footerTop -= 5;
        }
        // The remaining lines (footerFixed..end) are drawn with the body content.

        bodyTop = panelY + SEG_H + 3;
        // The body always keeps at least 10 pixels, even when the footer overruns.
        bodyBottom = Math.max(bodyTop + 10, footerTop - 1);
        int visible = bodyBottom - bodyTop;
        // Scroll is clamped to the content measured on the previous frame.
        bodyScroll = Mth.m_14045_(bodyScroll, 0, Math.max(0, bodyContentH - visible));
        int y = bodyTop + 2 - bodyScroll;

        // The body is clipped, and the finally block removes the clip and flushes MapDraw.
        g.m_280588_(panelX + 1, bodyTop, panelX + panelW - 1, bodyBottom);
        int end;
        try {
            if (!ClientGalaxy.hasData()) {
                end = y + GalaxyUi.wrapped(g, T_LOADING, contentX, y, contentW, 0xFF8A8AA0);
            } else if (panelMode == PanelMode.PLAYERS) {
                end = drawPlayers(g, font, contentX - 2, y, contentW + 4, mouseX, mouseY);
            } else if (!system) {
                end = drawUniverseList(g, font, contentX - 2, y, contentW + 4, mouseX, mouseY);
            } else {
                GalaxyPlanet p = selectedPlanet();
                // Planet details are followed by the cost lines that are not fixed in the footer.
                end = p != null
                        ? drawCostLines(g, contentX, drawPlanetInfo(g, font, p, contentX, y, contentW, mouseX, mouseY, now) + 3, contentW)
                        : drawUniverseInfo(g, font, contentX, y, contentW, mouseX, mouseY, now);
            }
        } finally {
            g.m_280618_();
            MapDraw.end();
        }
        // Content height is measured from the unscrolled start, for next frame's clamp and the
        // scrollbar.
        bodyContentH = end + bodyScroll - bodyTop + 4;
        if (bodyContentH > visible) {
            // The thumb's length is visible²/content, at least 10. Example: 100 visible of 250
            // gives a 40-pixel thumb that moves across the remaining 60 pixels as the scroll goes
            // from 0 to 150.
            int barH = Math.max(10, visible * visible / Math.max(1, bodyContentH));
            int barY = bodyTop + (visible - barH) * bodyScroll / Math.max(1, bodyContentH - visible);
            int bx = panelX + panelW - 4;
            g.m_280509_(bx, bodyTop, bx + 2, bodyTop + visible, 0x30FFFFFF);
            g.m_280509_(bx, barY, bx + 2, barY + barH, 0xA0FFB84D);
        }
    }

    /**
     * Draws the two-segment header (target title and players) and records clickable segments
     * through segment().
     */
    private void drawSegments(GuiGraphics g, int mouseX, int mouseY, boolean system) {
        Font font = GalaxyUi.font();
        Component info = !system ? T_UNIVERSES
                : (selectedPlanet() != null ? T_PLANET : UniverseText.name(Universe.of(universe)));
        int x = panelX + 2, y = panelY + 1, w = panelW - 4, h = SEG_H - 2;

        // Presence disabled: no players segment, the title gets the whole band.
        if (!Presence.enabled()) {
            // Presence off means there is no player list, so the mode returns to INFO.
            if (panelMode != PanelMode.INFO) panelMode = PanelMode.INFO;
            GalaxyUi.clipped(g, bold(info), panelX + 8, panelY + 5, panelW - 16, 0xFFF2F2F7);
            return;
        }

        // The players segment goes compact (icon + count) when the full label
        // would take more than half the band.
        int count = Presence.rows().size();
        // Both player labels are rebuilt only when the count changes.
        if (playersLabel == null || count != playersLabelCount) {
            playersLabelCount = count;
            playersLabel = Component.m_237110_("evsatec.multiverse.map.players_tab", count);
            playersCountLabel = Component.m_237113_(String.valueOf(count));
        }
        Component pl = playersLabel;
        // Compact mode, icon plus count, is used when the full label with 14 pixels of padding
        // needs more than half the band.
        boolean compact = font.m_92852_(pl) + 14 > w / 2;
        if (compact) pl = playersCountLabel;
        // The players segment is sized to its label, and the info segment takes the rest.
        int pw = compact ? font.m_92852_(pl) + 22 : font.m_92852_(pl) + 14, iw = w - pw;
        segment(g, font, info, x, y, iw, h, panelMode == PanelMode.INFO, false, mouseX, mouseY,
                () -> setPanelMode(PanelMode.INFO));
        segment(g, font, pl, x + iw, y, pw, h, panelMode == PanelMode.PLAYERS, compact, mouseX, mouseY,
                () -> setPanelMode(PanelMode.PLAYERS));
        g.m_280509_(x + iw, y + 3, x + iw + 1, y + h - 3, 0x40FFFFFF);
    }

    @Nullable private Component playersLabel;
    private Component playersCountLabel = Component.m_237119_();
    private int playersLabelCount = -1;

    private void segment(GuiGraphics g, Font font, Component label, int x, int y, int w, int h, boolean sel, boolean person, int mouseX, int mouseY, Runnable action) {
        // A selected segment shows no hover. The label is centred when it fits, clipped otherwise,
        // and its whole rectangle becomes a hit.
        boolean hover = !sel && GalaxyUi.inside(mouseX, mouseY, x, y, w, h);
        if (hover) g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, 0x18FFFFFF);
        Component shown = sel ? bold(label) : label;
        int tw = font.m_92852_(shown);
        int color = sel ? 0xFFFFFFFF : hover ? 0xFFF2F2F7 : 0xFF8A8AA0;
        if (person) {
            int sx = x + (w - tw - 8) / 2;
            personIcon(g, sx, y + 4, sel ? 0xFFFFB84D : color);
            g.m_280614_(font, shown, sx + 8, y + 4, color, sel);
        } else if (tw <= w - 8) {
            g.m_280614_(font, shown, x + (w - tw) / 2, y + 4, color, sel);
        } else {
            GalaxyUi.clipped(g, shown, x + 4, y + 4, w - 8, color);
        }
        if (sel) GalaxyUi.hGradient(g, x + 4, y + h - 1, x + w - 4, y + h, 0xFFFFB84D, 0xFFFF5A3D);
        hits.add(new Hit(x, y, w, h, action));
    }

    /**
     * Switching mode resets the scroll. Opening the player list forces a heartbeat, and the
     * buttons are rebuilt because planet buttons need INFO mode.
     */
    private void setPanelMode(PanelMode mode) {
        if (mode == panelMode) return;
        panelMode = mode;
        bodyScroll = 0;
        click();
        if (mode == PanelMode.PLAYERS) Presence.heartbeat(true);
        updateButtons();
    }

    /**
     * Adds a click rectangle for the visible part of a body row. Example: a row at y 95, 14 tall,
     * with bodyTop 100 becomes a 9-pixel hit from 100 to 109; a row fully outside adds nothing.
     */
    private void hit(int x, int y, int w, int h, Runnable action) {
        // Clip to the VISIBLE part of the body: only the visible slice of a
        // row is clickable.
        int y0 = Math.max(y, bodyTop), y1 = Math.min(y + h, bodyBottom);
        if (y1 > y0) hits.add(new Hit(x, y0, w, y1 - y0, action));
    }

    /** A row/block is completely outside the visible body area. */
    private boolean offscreen(int y, int h) { return y + h <= bodyTop || y >= bodyBottom; }

    /** The hover state of a scrolling body block: inside its (clipped) rect. */
    private boolean hoverBody(int mouseX, int mouseY, int x, int y, int w, int h) {
        // Hover inside a rectangle counts only while the cursor is also inside the visible body.
        return GalaxyUi.inside(mouseX, mouseY, x, y, w, h) && mouseY >= bodyTop && mouseY < bodyBottom;
    }

    /**
     * Draws a title with a divider to its right when there is room, and returns y 12 pixels lower.
     */
    private static int section(GuiGraphics g, Font font, Component title, int x, int y, int w, int color) {
        g.m_280614_(font, title, x, y, color, false);
        int tw = font.m_92852_(title);
        if (tw + 8 < w) GalaxyUi.separator(g, x + tw + 4, x + w, y + 4, GalaxyColors.fade(color, 0.5f));
        return y + 12;
    }

    /**
     * Lists every universe by difficulty below a progress line and bar. Hover on a row sets
     * panelHoverUniverse, and a click dives into the universe.
     */
    private int drawUniverseList(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        int open = 0, total = 0;
        for (Universe u : Universe.values()) {
            // Progress counts only enabled universes, unlike the subtitle, which counts all of
            // them.
            if (ClientGalaxy.universeEnabled(u.number())) { total++; if (ClientGalaxy.unlocked(u.number())) open++; }
        }
        Component explored = txtExplored.get(open, total);
        GalaxyUi.clipped(g, explored, x + 2, y, w - 4, 0xFFB8C4D8);
        y += 10;
        // Zero enabled universes draw an empty bar instead of dividing by zero.
        GalaxyUi.bar(g, x + 2, y, w - 4, 5, total == 0 ? 0 : (float)open / total, 0xFFFFB84D, 0xFFFF5A3D);
        y += 9;

        int mine = ClientGalaxy.myUniverse();
        for (Universe u : Universe.byDifficulty()) {
            int n = u.number();
            // Rows outside the view are skipped, but y still advances, so the content height stays
            // correct.
            if (offscreen(y, ROW_H)) { y += ROW_H; continue; }
            boolean enabled = ClientGalaxy.universeEnabled(n);
            boolean unlocked = ClientGalaxy.unlocked(n);
            boolean hover = hoverBody(mouseX, mouseY, x, y, w, ROW_H - 1);
            // A row is highlighted when its star is hovered on the map, or when it has keyboard
            // focus in the multiverse.
            boolean focus = n == mapHoverUniverse || (n == focusedU && view == VIEW_MULTI);
            if (hover) panelHoverUniverse = n;

            GalaxyUi.card(g, x, y, w, ROW_H - 1, hover ? 0xD0242438 : focus ? 0xD02A2A44 : 0xC0181826,
                    !focus && !hover ? 0 : GalaxyColors.fade(0xFF000000 | u.color(), 0.7f));

            int color = enabled ? u.color() : 0x5A5A66;
            int dot = unlocked && enabled ? 0xFF000000 | color : 0xFF000000 | GalaxyColors.lerp(color, 0x1A1A22, 0.65f);
            MapDraw.glow(g, MapDraw.GLOW, x + 7, y + 7, 7f, 0, color, unlocked ? 0.45f : 0.15f);
            MapDraw.disc(g, x + 7, y + 7, 3.5f, dot);
            MapDraw.disc(g, x + 6, y + 6, 1.2f, unlocked ? 0xB0FFFFFF : 0x40FFFFFF);
            MapDraw.end();

            // State markers on the right, drawn manually so the row is pure canvas.
            int right = x + w - 4;
            int players = Presence.count(n);
            if (players > 0) {
                String c = String.valueOf(players);
                int cw = font.m_92895_(c);
                g.m_280056_(font, c, right - cw, y + 3, 0xFFE0E6F0, false);
                right -= cw + 2;
                personIcon(g, right - 5, y + 3, 0xFFB8C4D8);
                right -= 8;
            }
            if (!enabled) {
                g.m_280056_(font, "✕", right - 6, y + 3, 0xFF5A5A70, false);
                right -= 9;
            } else if (!unlocked) {
                MapDraw.lock(g, right - 3, y + 7, 0.55f, 0xFFB0A0A8, 0);
                right -= 9;
            }
            if (n == mine) {
                g.m_280056_(font, "▲", right - 6, y + 3, 0xFFFFD27A, false);
                right -= 9;
            }

            Component name = n == mine ? UniverseText.nameBold(u) : UniverseText.name(u);
            int nameColor = !enabled ? 0xFF5A5A70 : n == mine ? 0xFFFFE6B0 : unlocked ? 0xFFF2F2F7 : 0xFF9A9AB0;
            GalaxyUi.clipped(g, name, x + 14, y + 3, right - x - 16, nameColor);

            // Enabled state is checked again at click time, because the data can change after
            // drawing.
            hit(x, y, w, ROW_H - 1, () -> {
                if (ClientGalaxy.universeEnabled(n)) { click(); goToSystem(n, true); } else deny();
            });
            y += ROW_H;
        }
        return y;
    }

    /** The player mark drawn manually (head + shoulders) in a panel batch. */
    private static void personIcon(GuiGraphics g, int x, int y, int c) {
        // Head and shoulders as two rectangles: 3x3 at the top and 5x3 below.
        PanelRenderer.batch(g, () -> {
            g.m_280509_(x + 1, y, x + 4, y + 3, c);
            g.m_280509_(x, y + 4, x + 5, y + 7, c);
        });
    }

    /**
     * Shows the current universe: orb and name, gods, stars and stats, a state block (closed,
     * locked with fragment progress, here, or unlocked with costs), players, then the planet rows.
     */
    private int drawUniverseInfo(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY, long now) {
        int n = universe;
        Universe u = Universe.of(n);
        UniverseInfo ui = ClientGalaxy.universeInfo(n);
        boolean enabled = ClientGalaxy.universeEnabled(n);
        boolean unlocked = ClientGalaxy.unlocked(n);
        boolean isLocked = !unlocked;

        // Slowly turning orb; locked = dull with a lock over it.
        float time = now % 600000 / 1000f;
        // Orb radius is a tenth of the width, clamped to 9..13.
        float orbR = Mth.m_14036_(w / 10f, 9f, 13f);
        float ox = x + orbR + 1, oy = y + orbR + 1;
        int color = enabled ? u.color() : 0x5A5A66;
        float vivid = isLocked ? 0.3f : 1f;
        MapDraw.glow(g, MapDraw.GLOW, ox, oy, orbR * 2.6f, 0, color, 0.35f * vivid);
        MapDraw.glow(g, MapDraw.CORONA, ox, oy, orbR * 2.0f, time * 0.12f, UniverseText.lighten(color, 0.30f), 0.5f * vivid);
        // Locked universes get a tint mixed 72% toward a dull grey.
        int tint = GalaxyColors.lerp(UniverseText.lighten(color, 0.22f), 0x24242E, isLocked ? 0.72f : 0f);
        MapDraw.sphere(g, ox, oy, orbR, MapDraw.ORB, time * 0.30f + n, -0.55f, -0.65f, true, tint, 1f, 0.9f * vivid);
        if (isLocked) MapDraw.lock(g, ox, oy, orbR / 15f + 0.2f, 0xE8E8E8F2, 0);
        MapDraw.end();

        int tx = (int)(x + orbR * 2 + 7), tw = x + w - tx;
        GalaxyUi.clipped(g, enabled ? UniverseText.nameColored(u) : UniverseText.nameBold(u), tx, y + 2, tw, enabled ? 0xFFFFFFFF : 0xFF5A5A70);
        GalaxyUi.clipped(g, UniverseText.gods(u), tx, y + 13, tw, 0xFF9AA4B8);
        // Text moves below the orb's diameter plus 6.
        y += (int)(orbR * 2) + 6;

        if (u.isHome()) {
            int pw = GalaxyUi.pill(g, T_HOME, x, y, 0xC0101018, 0xFF7FE0FF);
            GalaxyUi.clipped(g, UniverseText.stats(u), x + pw + 4, y + 2, w - pw - 4, 0xFF9AA4B8);
            y += 14;
        } else {
            String stars = UniverseText.stars(u);
            g.m_280056_(font, stars, x, y, UniverseText.starsColor(u), true);
            y += 10;
            y += GalaxyUi.wrapped(g, UniverseText.stats(u), x, y, w, 0xFF9AA4B8) + 3;
        }

        if (!enabled) {
            y += GalaxyUi.wrapped(g, T_CLOSED, x, y, w, 0xFFFF6A5A) + 3;
        } else if (isLocked) {
            MapDraw.lock(g, x + 4, y + 4, 0.65f, 0xFFFF9A7A, 0);
            g.m_280614_(font, T_LOCKED_BOLD, x + 12, y, 0xFFFF9A7A, true);
            y += 12;
            // Fragment progress.
            int need = ui.fragmentsToUnlock;
            if (need > 0) {
                int have = Fragments.count(n);
                // Count is capped at the requirement, like the unlock button label.
                Component frag = txtFragments.get(Math.min(have, need), need);
                g.m_280614_(font, frag, x, y, have >= need ? 0xFF7CFC72 : 0xFFF2F2F7, false);
                y += 10;
                int c1 = 0xFF000000 | GalaxyColors.shade(color, 0.75f);
                int c2 = 0xFF000000 | UniverseText.lighten(color, 0.35f);
                GalaxyUi.bar(g, x, y, w, 6, (float)have / need, c1, c2);
                y += 9;
                // Progression order first: a fragment you can't spend yet is not progress.
                Component needPrev = needPrevious(n);
                if (needPrev != null) {
                    y += GalaxyUi.wrapped(g, needPrev, x, y, w, 0xFFFF9A7A) + 2;
                } else if (have >= need) {
                    float pulse = 0.5f + 0.5f * (float) Math.sin(now / 220.0);
                    y += GalaxyUi.wrapped(g, T_READY, x, y, w, GalaxyColors.lerpArgb(0xFF7CFC72, 0xFFFFFFFF, pulse * 0.4f)) + 2;
                } else {
                    y += GalaxyUi.wrapped(g, txtMissing.get(need - have), x, y, w, 0xFF8A8AA0) + 2;
                }
            } else {
                y += GalaxyUi.wrapped(g, T_NO_FRAGMENTS, x, y, w, 0xFF8A8AA0) + 2;
            }
            y += GalaxyUi.wrapped(g, UniverseText.whereFragments(u), x, y, w, 0xFFB8C4D8) + 4;
        } else if (n == ClientGalaxy.myUniverse()) {
            g.m_280614_(font, T_HERE, x, y, 0xFF7FE0FF, false);
            y += 12;
        } else {
            g.m_280614_(font, T_UNLOCKED, x, y, 0xFF7CFC72, false);
            y += 12;
            // A 3-pixel gap is added only when cost lines were drawn.
            int before = y;
            y = drawCostLines(g, x, y, w);
            if (y > before) y += 3;
        }

        // Players there + compact heads.
        int players = Presence.count(n);
        if (players > 0) {
            g.m_280614_(font, txtPlayersCount.get(players), x, y, 0xFFF2F2F7, false);
            y += 10;
            // Faces of everyone in this universe follow the count.
            y = headRow(g, font, n, null, x, y, w) + 3;
        }

        // Planets of this system.
        List<GalaxyPlanet> planets = ClientGalaxy.planetsOf(n);
        y += 2;
        y = section(g, font, txtPlanetsSection.get(planets.size()), x, y, w, 0xFF000000 | UniverseText.lighten(color, 0.3f));
        for (GalaxyPlanet p : planets) {
            // Off-view rows are skipped but still counted in y.
            if (offscreen(y, ROW_H)) { y += ROW_H; continue; }
            int rx = x - 2, rw = w + 4;
            // Locked rows take no hover. A planet hovered on the map lights its row too.
            boolean hover = !isLocked && hoverBody(mouseX, mouseY, rx, y, rw, ROW_H - 1);
            boolean isHov = hover || p.id().equals(hovered);
            GalaxyUi.card(g, rx, y, rw, ROW_H - 1, isHov ? 0xD0242438 : 0xC0181826, 0);

            if (isLocked) {
                // Same silhouette language as the star map: the world's
                // identity stays sealed until discovery.
                MapDraw.disc(g, rx + 7, y + 7, 3.5f, 0xFF07070C);
                MapDraw.ring(g, rx + 7, y + 7, 3.8f, 0.8f, GalaxyColors.argb(112, color), 16, 0, 0);
                MapDraw.end();
                g.m_280614_(font, T_UNKNOWN, rx + 14, y + 3, 0xFF6A6A80, false);
            } else {
                int dot = p.info.isDestroyed() ? 0xFF6A5A5A : 0xFF000000 | p.color;
                MapDraw.disc(g, rx + 7, y + 7, 3.5f, dot);
                MapDraw.end();

                PlanetRow row = row(p);
                String icon = p.info.isUnstable(ClientGalaxy.serverNow()) ? "☢" : p.info.invading ? "⚔"
                        : p.info.isDestroyed() ? "↻" : p.info.status == PlanetStatus.CONQUERED ? "⚑" : "";
                int onIt = Presence.onPlanet(p.id()).size();
                // Width reserved on the right for the tier tag, the status icon and the player
                // mark, plus 6.
                int right = row.tierW() + (icon.isEmpty() ? 0 : font.m_92895_(icon) + 4)
                        + (onIt > 0 ? 12 : 0) + 6;
                GalaxyUi.clipped(g, row.name(), rx + 14, y + 3, rw - 18 - right, p.info.isDestroyed() ? 0xFFB08080 : 0xFFF2F2F7);
                // Tier tag right-aligned, status icon and player mark before it.
                g.m_280614_(font, row.tier(), rx + rw - row.tierW() - 4, y + 3, 0xFFFFD54A, false);
                int ix = rx + rw - right + 2;
                if (!icon.isEmpty()) {
                    g.m_280056_(font, icon, ix, y + 3, SpaceHud.statusColor(p.info), false);
                    ix += font.m_92895_(icon) + 4;
                }
                if (onIt > 0) personIcon(g, ix, y + 3, 0xFF7FE0FF);

                String id = p.id();
                // The planet is looked up again at click time. Clicking selects it, resets scroll
                // and flies the camera to it.
                hit(rx, y, rw, ROW_H - 1, () -> {
                    GalaxyPlanet target = ClientGalaxy.planet(id);
                    if (target == null) return;
                    selected = id;
                    bodyScroll = 0;
                    centerOn(target);
                    click();
                    updateButtons();
                });
            }
            y += ROW_H;
        }
        // An empty system shows a note under the heading.
        if (planets.isEmpty()) y += GalaxyUi.wrapped(g, T_NO_PLANETS, x, y, w, 0xFF8A8AA0);
        return y;
    }

    /** The footer lines not drawn in the fixed footer, drawn with the body. */
    private int drawCostLines(GuiGraphics g, int x, int y, int w) {
        // Draws the footer lines from footerFixed on, so lines already fixed in the footer are not
        // repeated.
        for (int i = footerFixed; i < footer.size(); i++) {
            y += GalaxyUi.wrapped(g, footer.get(i), x, y, w, footerColors.get(i));
        }
        return y;
    }

    /** Draws avatar heads for a planet (or whole universe when {@code planetId == null}). */
    private int headRow(GuiGraphics g, Font font, int universe, @Nullable String planetId, int x, int y, int w) {
        // With a planet id, draws faces of the players on that planet; without one, of every
        // presence row in the universe. Up to (w - 14)/10 faces fit, at least 1: a width of 150
        // gives 13.
        List<PresenceS2C.Entry> list = planetId != null ? Presence.onPlanet(planetId) : null;
        int max = Math.max(1, (w - 14) / 10);
        int shown = 0, total = 0;
        if (list != null) {
            total = list.size();
            for (PresenceS2C.Entry e : list) {
                if (shown >= max) break;
                PlayerFaceRenderer.m_280354_(g, Presence.skin(e.id()), x + shown * 10, y, 8);
                shown++;
            }
        } else {
            for (Presence.Row r : Presence.rows()) {
                if (r.entry().universe() != universe) continue;
                total++;
                if (shown >= max) continue;
                PlayerFaceRenderer.m_280354_(g, Presence.skin(r.entry().id()), x + shown * 10, y, 8);
                shown++;
            }
        }
        // Players that did not fit are shown as +N after the faces.
        if (total > shown) g.m_280056_(font, "+" + (total - shown), x + shown * 10 + 1, y, 0xFF8A8AA0, false);
        return y + 10;
    }

    /**
     * Shows the selected planet: a back link, a spinning render with title and pills, tier and
     * level, state lines, players, then distance or other-universe text.
     */
    private int drawPlanetInfo(GuiGraphics g, Font font, GalaxyPlanet p, int x, int y, int w, int mouseX, int mouseY, long now) {
        PlanetInfo info = p.info;
        Universe u = info.universeEnum();

        Component back = BACK_TO[u.number()];
        if (back == null) {
            back = Component.m_237113_("‹ ").m_7220_(UniverseText.name(u));
            BACK_TO[u.number()] = back;
        }
        boolean backHover = hoverBody(mouseX, mouseY, x - 2, y - 1, font.m_92852_(back) + 6, 11);
        g.m_280614_(font, back, x, y, backHover ? 0xFFFFFFFF : 0xFF8A8AA0, false);
        // The back link only clears the selection; the interior stays open.
        hit(x - 2, y - 1, font.m_92852_(back) + 6, 11, () -> {
            selected = null;
            bodyScroll = 0;
            click();
            updateButtons();
        });
        y += 13;

        // Spinning planet + title block on the right.
        // In the bottom layout the sphere stays compact so the title block has the width.
        int pr = Mth.m_14045_(panelW / 9, 12, 24);
        if (bottomPanel) pr = 11;
        float pcx = x + pr, pcy = y + pr;
        if (info.isDestroyed()) {
            drawRubble(g, pcx, pcy, pr, now, 1f);
        } else {
            MapDraw.glow(g, MapDraw.HALO, pcx, pcy, pr * 1.25f, 0, p.atmosphere, 0.6f);
            float spin = (float)(now / 60000.0 * 6.28 * 2.0);
            // Unlike the map, clouds are drawn here at any size whenever the surface is not cubic.
            if (!surface(g, p, pcx, pcy, pr, spin, -0.7f, -0.4f, 1f)) {
                ResourceLocation clouds = MapDraw.clouds(p.clouds);
                if (clouds != null) MapDraw.sphere(g, pcx, pcy, pr * 1.01f, clouds, spin * 1.6f, -0.7f, -0.4f, true, 0xFFFFFF, 0.75f, 0);
            }
        }
        MapDraw.end();

        // The title block never overlaps the planet: it starts past the orb's
        // diameter (pr*2 + gap) and only consumes what's left.
        int tx = x + pr * 2 + 8, tw = w - (tx - x);
        GalaxyUi.clipped(g, row(p).bold(), tx, y + 2, tw, 0xFFFFFFFF);
        int pillX = tx;
        int typeColor = 0xFF000000 | (info.type != null ? info.type.color() : p.color);
        pillX += GalaxyUi.pill(g, info.typeName(), pillX, y + 14, 0xC0101018,
                GalaxyColors.lerpArgb(typeColor, 0xFFFFFFFF, 0.35f)) + 3;
        // Only one extra pill is shown, if 40 pixels remain: home for fixed planets, otherwise the
        // anime pill for planets with a preset.
        if (info.fixed && pillX + 40 < tx + tw) {
            GalaxyUi.pill(g, Component.m_237115_("evsatec.space.map.home"), pillX, y + 14, 0xC0101018, 0xFF7FE0FF);
        } else if (!info.preset.isEmpty() && pillX + 40 < tx + tw) {
            GalaxyUi.pill(g, Component.m_237115_("evsatec.multiverse.map.anime"), pillX, y + 14, 0xC0101018,
                    0xFF000000 | UniverseText.lighten(u.color(), 0.3f));
        }

        y += pr * 2 + 8;
        int lineH = 11;
        String stars = SpaceHud.stars(info.tier);
        g.m_280056_(font, stars, x, y, 0xFFFFD54A, false);
        int sw = font.m_92895_(stars) + 6;
        GalaxyUi.clipped(g, row(p).level(), x + sw, y, w - sw, 0xFF8A8AA0);
        y += lineH + 2;

        // State lines: unstable, invaded, destroyed, conquered or alive.
        if (info.isUnstable(ClientGalaxy.serverNow())) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(now / 200.0);
            y += GalaxyUi.wrapped(g, txtUnstable.get(ClientGalaxy.formatTime(Math.max(0, info.unstableUntil - ClientGalaxy.serverNow()))),
                    x, y, w, GalaxyColors.lerpArgb(0xFFFF3A1A, 0xFFFFB04D, pulse));
            // This planet is the player's purge objective.
            boolean mine = info.id.equals(InvasionClient.purgeObjectivePlanet());
            y += GalaxyUi.wrapped(g, Component.m_237110_(mine ? "evsatec.purge.map.yours" : "evsatec.purge.map.unstable_hint",
                            SpaceInput.DESTROY.m_90863_()),
                    x, y, w, mine ? 0xFFFFD27A : 0xFF8A8AA0);
        }
        if (info.invading) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(now / 200.0);
            g.m_280614_(font, T_INVADING, x, y, GalaxyColors.lerpArgb(0xFFFF3A3A, 0xFFFFA0A0, pulse), false);
            y += lineH;
        }
        if (info.isDestroyed()) {
            y += GalaxyUi.wrapped(g, txtDestroyed.get(ClientGalaxy.formatTime(ClientGalaxy.remaining(info))), x, y, w, 0xFFFF7A6A);
        } else if (info.status == PlanetStatus.CONQUERED) {
            y += GalaxyUi.wrapped(g, txtConquered.get(ClientGalaxy.formatTime(ClientGalaxy.remaining(info))), x, y, w, 0xFFFFB84D);
            if (!info.conqueredBy.isEmpty()) {
                y += GalaxyUi.wrapped(g, txtConqueredBy.get(info.conqueredBy), x, y, w, 0xFF8A8AA0);
            }
        } else if (!info.invading && !info.isUnstable(ClientGalaxy.serverNow())) {
            g.m_280614_(font, T_ALIVE, x, y, 0xFF7CFC72, false);
            y += lineH;
        }

        // Players and distance / other-universe lines.
        List<PresenceS2C.Entry> on = Presence.onPlanet(p.id());
        // Live presence data is trusted only while enabled and fresh; otherwise the planet's own
        // player count is shown.
        int count = Presence.enabled() && Presence.fresh() ? on.size() : p.players;
        g.m_280614_(font, txtPlayersThere.get(count), x, y, 0xFFF2F2F7, false);
        y += lineH;
        if (!on.isEmpty()) y = headRow(g, font, u.number(), p.id(), x, y, w) + 2;

        // Distance shows when in space and in this universe; a planet in another universe gets the
        // cached other-universe line instead.
        if (ClientGalaxy.inSpace() && !otherUniverse(p)) {
            g.m_280614_(
                    font, txtDistance.get(ClientGalaxy.formatDistance(Math.max(0, distanceTo(p)))), x, y, 0xFFF2F2F7, false
            );
            y += lineH;
        } else if (otherUniverse(p)) {
            Component inOther = IN_OTHER[u.number()];
            if (inOther == null) {
                inOther = Component.m_237110_("evsatec.multiverse.map.in_other",
                        UniverseText.colored(UniverseText.name(u), u.color()));
                IN_OTHER[u.number()] = inOther;
            }
            y += GalaxyUi.wrapped(g, inOther, x, y, w, 0xFFC6A8FF);
        }
        return y;
    }

    /** Everyone in the presence data, each with their universe chip. */
    private int drawPlayers(GuiGraphics g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        // One 21-pixel card per presence row with face, name, location and universe chip. Clicking
        // a row focuses that player.
        List<Presence.Row> rows = Presence.rows();
        if (rows.isEmpty()) {
            // Empty list: "nobody" once data is fresh, "searching" before that.
            return y + GalaxyUi.wrapped(g, Presence.fresh() ? T_NOBODY : T_SEARCHING, x + 2, y, w - 4, 0xFF8A8AA0);
        }
        int rh = 21;
        for (Presence.Row row : rows) {
            if (offscreen(y, rh)) { y += rh; continue; }
            PresenceS2C.Entry e = row.entry();
            Universe u = Universe.byNumber(e.universe());
            boolean hover = hoverBody(mouseX, mouseY, x, y, w, rh - 1);
            int border = u != null ? GalaxyColors.fade(0xFF000000 | u.color(), hover ? 0.8f : 0.35f) : 0x30FFFFFF;
            GalaxyUi.card(g, x, y, w, rh - 1, hover ? 0xD0242438 : 0xC0181826, border);
            if (u != null) g.m_280509_(x + 1, y + 1, x + 3, y + rh - 2, 0xFF000000 | u.color());

            PlayerFaceRenderer.m_280354_(g, Presence.skin(e.id()), x + 6, y + 6, 8);
            int tx = x + 18, right = x + w - 4;
            if (u != null) {
                Component chip = UniverseText.shortName(u);
                int cw = font.m_92852_(chip) + 8;
                GalaxyUi.pill(g, chip, right - cw, y + 2, 0xC0101018, 0xFF000000 | UniverseText.lighten(u.color(), 0.25f));
                right -= cw + 3;
            }
            GalaxyUi.clipped(g, row.name(), tx, y + 3, right - tx, row.self() ? 0xFFFFE6B0 : 0xFFFFFFFF);
            GalaxyUi.clipped(g, row.where(), tx, y + 11, x + w - 4 - tx, 0xFF9AA4B8);

            hit(x, y, w, rh - 1, () -> focusPlayer(e));
            y += rh;
        }
        return y;
    }

    /** Clicking a player jumps the map straight to them. */
    private void focusPlayer(PresenceS2C.Entry e) {
        // Refuses universe numbers outside 1..12 or disabled universes. Otherwise it queues the
        // player's planet, or their position in space, and dives into their universe.
        int n = e.universe();
        if (n < 1 || n > 12 || !ClientGalaxy.universeEnabled(n)) { deny(); return; }
        click();
        // A flying player with no planet queues their position; a landed one queues the planet.
        pendingPlanet = e.planetId().isEmpty() ? null : e.planetId();
        if (pendingPlanet == null && e.inSpace()) {
            pendingSpotX = e.x(); pendingSpotZ = e.z();
        }
        // A player in a different universe needs the fit to run first;
        // fit() resolves the pending planet/spot through applyPending().
        boolean sameUniverse = n == universe;
        goToSystem(n, true);
        // Same universe and already fitted: goToSystem does not refit, so the target is applied
        // here. Any other case is applied by the fit on the next frame.
        if (sameUniverse && fitted) applyPending();
        updateButtons();
    }

    // =====================================================================
    //  Input
    // =====================================================================

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Left clicks on a tab or quick action come first, then the widgets, then the events pane
        // or the panel rows, and the map last.
        if (button == 0) {
            int t = tabAt(mx, my);
            if (t >= 0) { onTab(t); return true; }
        }
        if (super.m_6375_(mx, my, button)) return true;
        if (tab == TAB_EVENTS) {
            return events.mouseClicked(mx, my, button);
        }
        if (inPanel(mx, my)) {
            // A copy of the hits is iterated, so an action that changes the list cannot disturb
            // the loop. Only the first match runs.
            if (button == 0) for (Hit h : new ArrayList<>(hits)) if (h.contains(mx, my)) { h.action().run(); return true; }
            return true; // clicks in the panel never reach the map
        }
        if (!inMap(mx, my) || !ClientGalaxy.hasData()) return false;

        // Right click in an idle interior returns to the multiverse.
        if (button == 1 && view == VIEW_SYSTEM && mapIdle()) {
            goToMultiverse();
            return true;
        }
        // Other buttons, and any click during an animation, are taken and ignored.
        if (button != 0 || !mapIdle()) return true;

        if (view == VIEW_MULTI) {
            // A star under the cursor opens its system.
            int n = inMapBody(mx, my) ? multi.at(mx, my) : 0;
            if (n != 0) {
                if (ClientGalaxy.universeEnabled(n)) goToSystem(n, true);
                else deny();
            }
            return true;
        }
        // In the interior a press only starts; the release decides between a drag and a selection.
        pressing = true; dragging = false;
        pressX = mx; pressY = my;
        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Left-button drags in the interior pan the camera instead of passing to the base class.
        if (pressing && button == 0 && view == VIEW_SYSTEM) {
            // Movement under 3 pixels on both axes still counts as a click.
            if (!dragging && (Math.abs(mx - pressX) > 3 || Math.abs(my - pressY) > 3)) dragging = true;
            if (dragging) {
                // Dividing the screen delta by the zoom converts it to world units, and the pan
                // cancels any tween.
                camX -= dx / zoom; camZ -= dy / zoom;
                centerToX = Double.NaN; centerToZ = Double.NaN;
            }
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Handles the release of a press that began on the map; drags, releases outside the body
        // and releases during animations select nothing.
        if (pressing && button == 0) {
            boolean wasDrag = dragging;
            pressing = dragging = false;
            if (wasDrag || !inMapBody(mx, my) || view != VIEW_SYSTEM || !mapIdle()) return true;

            GalaxyPlanet p = planetAt(mx, my);
            long now = System.currentTimeMillis();
            if (p != null) {
                // The same planet released again within 350 ms counts as a double click.
                boolean doubleClick = p.id().equals(lastClickId) && now - lastClickMs < 350;
                selected = p.id();
                // Selecting a planet switches the panel to its details.
                if (panelMode == PanelMode.PLAYERS) panelMode = PanelMode.INFO;
                bodyScroll = 0;
                if (doubleClick) {
                    centerOn(p);
                    // A double click zooms to at least 2.5 times the fit and never zooms out.
                    zoom = Math.max(zoom, fitZoom * 2.5);
                }
                lastClickId = p.id();
                lastClickMs = now;
                click();
            } else {
                // A release on empty space clears the selection, and resets scroll only if
                // something was selected.
                if (selected != null) bodyScroll = 0;
                selected = null;
            }
            updateButtons();
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (tab == TAB_EVENTS) {
            return events.mouseScrolled(mx, my, delta) || super.m_6050_(mx, my, delta);
        }
        if (inPanel(mx, my)) {
            // Each notch scrolls 14 pixels. Only 0 is enforced here; drawPanel clamps the upper
            // bound.
            bodyScroll = Math.max(0, bodyScroll - (int)Math.signum(delta) * 14);
            return true;
        }
        if (!inMap(mx, my) || !ClientGalaxy.hasData()) return super.m_6050_(mx, my, delta);
        if (!mapIdle()) return true;

        // In the multiverse, scrolling up over an enabled star dives in; other scrolls do nothing.
        if (view == VIEW_MULTI) {
            // Scroll up over a star to enter its system.
            if (delta > 0) {
                int n = multi.at(mx, my);
                if (n != 0 && ClientGalaxy.universeEnabled(n)) goToSystem(n, true);
            }
            return true;
        }

        // Scrolling out past the minimum zoom returns to the multiverse.
        double minZoom = fitZoom * 0.6;
        long now = System.currentTimeMillis();
        // At the minimum, the first scroll-out records a time and a later one more than 180 ms
        // after it leaves. The 1.0001 factor absorbs rounding.
        if (delta < 0 && zoom <= minZoom * 1.0001) {
            if (minZoomAt > 0 && now - minZoomAt > 180) goToMultiverse();
            else if (minZoomAt <= 0) minZoomAt = now;
            return true;
        }
        double factor = delta > 0 ? 1.2 : 1 / 1.2;
        // Zoom changes by a factor of 1.2 per notch and is clamped to 0.6..14 times the fit.
        double newZoom = Mth.m_14008_(zoom * factor, minZoom, fitZoom * 14);
        // Reaching the minimum starts the exit timer; any other zoom clears it.
        minZoomAt = newZoom <= minZoom * 1.0001 ? now : -1;
        // The world point under the cursor is computed before the zoom changes and kept under the
        // cursor after. Example: with the cursor 100 pixels right of centre at zoom 0.05, that
        // point is 2000 units right of the camera; at 0.06 the camera moves so it sits about 1667
        // units away.
        double wx = camX + (mx - mapCX()) / zoom;
        double wz = camZ + (my - mapCY()) / zoom;
        zoom = newZoom;
        camX = wx - (mx - mapCX()) / newZoom;
        camZ = wz - (my - mapCY()) / newZoom;
        centerToX = Double.NaN; centerToZ = Double.NaN;
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The map key closes the map; 1 and 2 switch between the Galaxy and
        // Events tabs.
        if (SpaceInput.MAP.m_90832_(keyCode, scanCode)) { m_7379_(); return true; }
        // These two keys switch tabs from either tab.
        if (keyCode == 49 || keyCode == 50) { setTab(keyCode == 49 ? TAB_GALAXY : TAB_EVENTS, true); return true; }
        if (tab == TAB_EVENTS) {
            if (events.keyPressed(keyCode, scanCode, modifiers)) return true;
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        // Backspace steps back: selected planet → system → multiverse.
        if (keyCode == 259) {
            if (view == VIEW_SYSTEM) {
                if (selected != null) { selected = null; bodyScroll = 0; updateButtons(); }
                else goToMultiverse();
            }
            return true;
        }
        if (view == VIEW_MULTI) {
            // Spatial navigation: arrows move from the current universe to the
            // nearest one in that direction; Enter/Space opens the focused universe.
            int from = focusedU != 0 ? focusedU : universe;
            int to = switch (keyCode) {
                case 263 -> multi.neighbor(from, -1, 0);
                case 262, 258 -> multi.neighbor(from, 1, 0);
                case 265 -> multi.neighbor(from, 0, -1);
                case 264 -> multi.neighbor(from, 0, 1);
                default -> 0;
            };
            // Arrow moves only shift focus and chime; opening needs Enter or Space.
            if (to != 0) {
                focusedU = to;
                chime(to);
                return true;
            }
            if (keyCode == 257 || keyCode == 335 || keyCode == 32) { goToSystem(from, true); return true; }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        // In-system navigation: arrows and Tab step through the planets in
        // list order; the camera flies to the target.
        List<GalaxyPlanet> planets = locked() ? List.of() : ClientGalaxy.planetsOf(universe);
        if (!planets.isEmpty() && (keyCode == 262 || keyCode == 263 || keyCode == 265 || keyCode == 264 || keyCode == 258)) {
            int idx = -1;
            // Finds the selection's index; -1 when nothing in the list is selected.
            for (int i = 0; i < planets.size(); i++) if (planets.get(i).id().equals(selected)) idx = i;
            boolean back = keyCode == 263 || keyCode == 265 || (keyCode == 258 && Screen.m_96638_());
            // Nothing selected starts at the first planet; otherwise the index wraps. Example: 4
            // planets, index 0, going back gives 3.
            idx = idx < 0 ? 0 : Math.floorMod(idx + (back ? -1 : 1), planets.size());
            GalaxyPlanet p = planets.get(idx);
            selected = p.id();
            panelMode = PanelMode.INFO;
            bodyScroll = 0;
            centerOn(p);
            updateButtons();
            return true;
        }
        // Clearing fitted makes the next frame refit and recentre.
        if (keyCode == 268) { fitted = false; return true; } // Home resets the camera
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Interface click, played at pitch 1.4.
     */
    private static void click() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_((Holder) SoundEvents.f_12490_, 1.4f));
    }

    /** A soft hover chime, pitched by the universe's rank so each one has its own note. */
    private static void chime(int universe) {
        // Example: rank 5 gives pitch 0.9 + 0.30 = 1.2.
        float pitch = 0.9f + Universe.of(universe).rank() * 0.06f;
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, pitch, 0.22f));
    }

    /**
     * A higher pitch for diving in, a lower one for zooming out.
     */
    private static void whoosh(boolean in) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12052_, in ? 1.35f : 0.85f, 0.35f));
    }

    /**
     * Refusal sound for disabled universes and players that cannot be focused.
     */
    private static void deny() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.4f));
    }

    /** Switches to the galaxy tab and opens the given universe, without sound. */
    public void showUniverse(int number) {
        // Unknown numbers leave the tab unchanged. A disabled universe still switches to the
        // Galaxy tab, and goToSystem plays the deny sound whatever emitSound is.
        if (Universe.byNumber(number) == null) return;
        setTab(TAB_GALAXY, false);
        goToSystem(number, false);
    }
}
