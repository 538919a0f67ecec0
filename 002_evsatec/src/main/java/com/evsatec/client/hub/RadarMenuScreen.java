/*
 * Draws a full-screen hub as a radar scope, with one blip per section, a scrollable section list
 * on the left, and a details panel with action buttons on the right. buildSections fills secs once
 * per instance. layout turns the screen size into panel bounds, the scope centre rcx/rcy, the
 * scale rs and every Sec's px/py. Each m_88315_ call resets hovered and RadarHits, then draws
 * header, list, scope, details and bottom bar in that order, and registers click areas that
 * m_6375_ later hands to hits.click. The index in hovered outranks selected in active(), so the
 * right panel follows the cursor, and the static lastSection carries the selection across
 * instances.
 */
package com.evsatec.client.hub;

import com.evsatec.client.buildings.BuildingClient;
import com.evsatec.client.graphics.GraphicsScreen;
import com.evsatec.client.qol.GalaxySettingsScreen;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.client.work.WorkClient;
import com.evsatec.client.worldmap.WorldMapClient;
import com.evsatec.hub.HubSummaryS2C;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;
import com.evsatec.work.net.WorkStatusS2C;
import com.evsatec.worldmap.MapInfoS2C;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.realmsclient.RealmsMainScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The galaxy hub pause screen, drawn as a Dragon Radar: every section is a blip
 * on the scope, with the section list on the left and the active section's
 * details and actions on the right.
 */
public class RadarMenuScreen extends Screen {
    /**
     * RADAR is drawn as a TEX_W by TEX_H image in art pixels, and ICONS is read by icon() as 20x20
     * cells across a 256x256 sheet.
     */
    static final ResourceLocation RADAR = new ResourceLocation("dragonminez", "textures/gui/radar.png");
    static final ResourceLocation ICONS = new ResourceLocation("dragonminez", "textures/gui/buttons/menubuttons.png");
    static final ResourceLocation RADAR_ITEM = new ResourceLocation("dragonminez", "textures/item/dball_radar.png");

    /** Dragon ball textures indexed by star count; index 0 is unused. */
    private static final ResourceLocation[] BALLS = new ResourceLocation[8];

    static {
        // Slots 1 to 7 are filled so that a star count indexes BALLS directly; ball() rejects any
        // star outside 1..7, so the empty slot 0 is never drawn.
        for (int i = 1; i <= 7; i++) {
            BALLS[i] = new ResourceLocation("dragonminez", "textures/item/dball" + i + ".png");
        }
    }

    // ---- radar.png geometry at native 1:1 ---------------------------------------
    private static final int TEX_W = 121;
    /**
     * The DISC_* and KNOB_* values below are in these art pixels; layout and radar multiply them
     * by rs or the intro scale, so rs = 2 gives a disc radius of 101 GUI px.
     */
    private static final int TEX_H = 146;
    private static final float DISC_X = 60.5f, DISC_Y = 86.5f; // disc centre, art px
    private static final float DISC_R = 50.5f;                  // disc radius, art px
    /**
     * The knob spans art x 42 to 78 and art y 0 to 30 at the top of the texture; radar() converts
     * this to screen pixels each frame and binds it to m_7379_.
     */
    private static final int KNOB_X0 = 42, KNOB_X1 = 78, KNOB_Y1 = 30; // close knob hitbox

    // ---- where the seven balls sit on the scope (fraction of DISC_R) ------------
    private static final float[] BLIP_DIST =
        {0.60f, 0.46f, 0.66f, 0.50f, 0.63f, 0.44f, 0.58f};

    // ---- per-ball accents, plus the world map's at the end -----------------------
    private static final int[] ACCENTS = {
        0xFFFF9F43, // profile
        0xFFFFD54A, // base
        0xFF7FE0FF, // guild
        0xFFC77DFF, // universe
        0xFF7CFC72, // missions
        0xFFFF6A5A, // arena
        0xFF4FA3FF, // dungeons
        0xFF3DE0C8  // world map
    };
    /** Index of the world map's accent in {@link #ACCENTS}. */
    private static final int MAP_INDEX = 7;
    /** Menu icon index per ball section. */
    private static final int[] SECTION_ICON = {2, 0, 6, 1, 3, 7, 4};
    /** Length of the opening animation. */
    private static final long INTRO_MS = 420;

    /**
     * Rows are 24 px tall and placed 27 px apart, leaving a 3 px gap, so n rows need n * 27 - 3 px
     * with no gap after the last row.
     */
    private static final int ROW_H = 24;
    private static final int ROW_STEP = 27;
    /** Angle of the first extra section on its orbit, radians. */
    private static final float SAT_START = -0.7853982f;

    /** One hub section: its place on the scope, its accent, and its actions. */
    static final class Sec {
        /**
         * Matched against HubSummaryS2C section ids by data(), and used to build the translation
         * keys and the custom icon path.
         */
        final String id;
        /**
         * Indexes blipX/blipY and ACCENTS, so only 0..6 are valid for ball sections.
         */
        final int ball;     // 0..6 ring, or -1
        /**
         * Sets the extra's angle on the shared orbit in layout, and its blip index 7 + extra for
         * the appear delay in radar.
         */
        final int extra;    // slot among the extras, or -1
        final int accent;
        final Component title, desc;
        final List<Action> actions = new ArrayList<>();
        final boolean map;
        /**
         * Drawn by secIcon when no custom icon, map glyph or profile face takes precedence.
         */
        final ItemStack item;     // panel glyph; EMPTY for map/profile
        @Nullable final ResourceLocation custom; // resource-pack icon, if present
        /**
         * Read by radar and callout, which rescale the offset from rcx/rcy while the intro scale
         * differs from rs.
         */
        float px, py;             // blip position on screen, set by layout()

        /**
         * The custom icon is looked up once, when the section is built, rather than on every draw.
         */
        private Sec(String id, int ball, int extra, boolean map, int accent, ItemStack item) {
            this.id = id; this.ball = ball; this.extra = extra;
            this.map = map; this.accent = accent; this.item = item;
            this.custom = customIcon(id);
            this.title = Component.m_237115_("evsatec.hub.sec." + id);
            this.desc = Component.m_237115_("evsatec.hub.sec." + id + ".desc");
        }

        /**
         * The map takes the last accent, and its empty item makes secIcon fall through to the map
         * glyph.
         */
        static Sec map(String id) {
            return new Sec(id, -1, -1, true, ACCENTS[MAP_INDEX], ItemStack.f_41583_);
        }

        /**
         * ACCENTS[ball] throws for a ball outside 0..7, so callers must pass a ring index.
         */
        static Sec ball(String id, int ball, ItemStack item) {
            return new Sec(id, ball, -1, false, ACCENTS[ball], item);
        }

        /**
         * Extras pass their own accent because ACCENTS only covers the seven balls and the map.
         */
        static Sec extra(String id, int slot, int accent, ItemStack item) {
            return new Sec(id, -1, slot, false, accent, item);
        }

        /**
         * Passing a null fresh key means this action never shows a NEW tag.
         */
        Sec act(String key, int icon, Runnable run) {
            actions.add(new Action(Component.m_237115_("evsatec.hub.act." + key), accent, icon, run, null));
            return this;
        }

        /**
         * The "menu." key is checked by Action.isNew against RadarClientConfig until run() marks
         * it seen.
         */
        Sec actNew(String key, int icon, Runnable run) {
            actions.add(new Action(Component.m_237115_("evsatec.hub.act." + key), accent, icon, run, "menu." + key));
            return this;
        }

        /**
         * Drives the NEW tag after the section's title in the list.
         */
        boolean hasNew() {
            for (Action a : actions) if (a.isNew()) return true;
            return false;
        }
    }

    /**
     * Order here is the list order, the index used by keys 1 to 9, the arrow and wheel cycling
     * order and the hover pip pitch.
     */
    private final List<Sec> secs = new ArrayList<>();
    /**
     * Reset by begin at the start of each m_88315_ call and handed the mouse position by end;
     * every hit, tooltip and button call made while drawing goes through it.
     */
    private final RadarHits hits = new RadarHits();
    /**
     * Static, so it outlives the screen; written by select, run and m_7861_, and read when a new
     * instance is built.
     */
    private static int lastSection;

    /**
     * Shared by all instances so each panorama key gets a single PanoramaRenderer, created the
     * first time that key is used.
     */
    private static final Map<String, PanoramaRenderer> PANORAMAS = new HashMap<>();


    /**
     * This field start is set again by buildSections, which the constructor calls after field
     * initialisers run, so every new screen starts on the remembered section.
     */
    private int selected = lastSection;
    /**
     * Reset to -1 each frame; the list rows, then the blips, then the map centre may set it, so
     * the last one drawn under the cursor wins.
     */
    private int hovered = -1;
    /** Right panel: false = the active section, true = today's goals. */
    private boolean goalsTab;
    /**
     * Start time for both the intro easing and the staggered blip appearance.
     */
    private final long openedAt = System.currentTimeMillis();
    /**
     * m_7856_ can run more than once on one instance; this flag limits the requests, the radar
     * sound and MenuBanners.onMenuOpened to the first run.
     */
    private boolean opened;
    /**
     * Counted in m_86600_; every 100th count asks HubClient for a fresh summary.
     */
    private int ticks;
    /**
     * With lastClickAt, lets select() tell a second click on the same section within 350 ms from a
     * fresh click.
     */
    private int lastClick = -1;
    private long lastClickAt;
    /**
     * Holds the last index that played a pip, so the pip sounds once per change of hovered
     * section, not every frame.
     */
    private int lastHoverSound = -1;

    /**
     * Kept so m_7861_ can stop the opening sound if it is still playing.
     */
    @Nullable private SimpleSoundInstance radarSound;
    @Nullable private PanoramaRenderer panorama;

    // ---- layout (recomputed on init) ---------------------------------------------
    private boolean narrow, goalsLeft;
    /**
     * Set by layout; listTop and listH bound the scroll area that index(), the wheel and the page
     * keys use.
     */
    private int leftX, leftW, rightX, rightW, top, bottom, listTop, listH;
    private float listScroll;
    private float rcx, rcy, rs;          // scope centre and the art-px -> GUI scale
    /**
     * Screen positions of the seven ring slots, indexed by ball number; copied into Sec.px/py for
     * ball sections.
     */
    private final float[] blipX = new float[7];
    private final float[] blipY = new float[7];

    /** A resource-pack icon for the section, or null when none is shipped. */
    @Nullable
    private static ResourceLocation customIcon(String id) {
        // A RuntimeException from the resource lookup counts as no icon, so building a section
        // never fails on it.
        try {
            ResourceLocation loc = new ResourceLocation("evsatec", "textures/gui/hub/" + id + ".png");
            return Minecraft.m_91087_().m_91098_().m_213713_(loc).isPresent() ? loc : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Sections are built here, so secs is complete before the first layout, which counts them.
     */
    public RadarMenuScreen() {
        super(Component.m_237115_("evsatec.hub.title"));
        buildSections();
    }

    /** Who lives on the scope, and what each section's buttons do. */
    private void buildSections() {

        // ---- the world map — the centre of the dial ------------------------------
        secs.add(Sec.map("worldmap")
                .act("world_map", 1, HubActions::worldMap));

        // ---- the ball and extra sections ------------------------------------------
        secs.add(Sec.ball("profile", 0, ItemStack.f_41583_)
                .act("character", 2, HubActions::character)
                .act("slots", 2, HubActions::slots)
                .act("skills", 4, HubActions::skills)
                .act("sagas", 3, HubActions::sagas)
                .act("combos", 1, () -> HubActions.combos(this))
                .act("academy", 3, () -> HubActions.academy(this))
                .act("dojo", 4, HubActions::dojo)
                .actNew("lineage", 3, HubActions::lineage)
                .actNew("perfection", 4, HubActions::perfection));
        // Extras take slots 0..3 in the order they are added, which spaces them evenly on their
        // orbit.
        secs.add(Sec.extra("rewards", 0, 0xFFFF7EB6, new ItemStack(Items.f_42009_))
                .act("vip", 0, HubActions::vip)
                .act("events", 3, HubActions::events));
        // The first action of each section is its main action: the wide button, and what Enter and
        // a double click run.
        secs.add(Sec.ball("base", 1, new ItemStack(Items.f_42570_))
                .act("base_open", 0, HubActions::base)
                .act("base_go", 1, () -> HubActions.command("base go"))
                .act("base_tribute", 0, () -> HubActions.command("base tribute"))
                .act("buildings", 0, BuildingClient::openList)
                .act("masters", 6, () -> HubActions.command("base masters"))
                .act("claims", 7, HubActions::claims)
                .act("guide_progress", 3, () -> HubActions.open(new GuideScreen(this, "progress"))));

        // ---- guild ------------------------------------------------------------
        secs.add(Sec.ball("guild", 2, new ItemStack(Items.f_42476_))
                .act("guild_browse", 3, () -> HubActions.guilds(""))
                .act("guild_ops", 6, HubActions::guildOps)
                .act("guild_planets", 7, HubActions::guildPlanets)
                .act("guild_requests", 6, () -> HubActions.guilds("requests"))
                .act("guild_chat", 6, HubActions::guildChat)
                .act("guide_guild", 3, () -> HubActions.open(
                        new GuideScreen(this, "guild_join"))));

        // ---- universe -----------------------------------------------------------
        secs.add(Sec.ball("universe", 3, new ItemStack(Items.f_42686_))
                .act("galaxy", 1, HubActions::galaxyMap)
                .act("diplomacy", 6, HubActions::diplomacy)
                .act("warps", 1, HubActions::warps)
                .act("homes", 1, () -> HubActions.command("homes")));

        // ---- missions ------------------------------------------------------------
        {
            // Built in a block because the raid action is only added when MenuBanners reports
            // missions available at construction time.
            Sec s = Sec.ball("missions", 4, new ItemStack(Items.f_42614_))
                    .act("events", 3, HubActions::events);
            // raid missions only when they are available
            if (MenuBanners.missionsAvailable())
                s.act("raid_missions", 7, MenuBanners::openMissions);
            // Added after the optional raid action, so the button order is events, raid missions
            // if present, work, planet quests.
            s.act("work", 0, HubActions::work)
                    .act("planet_quests", 3, HubActions::planetQuests);
            // Added between universe and trade, so its list position does not depend on the raid
            // check.
            secs.add(s);
        }

        // ---- trade ----------------------------------------------------------------
        secs.add(Sec.extra("trade", 1, 0xFF2ED8A0, new ItemStack(Items.f_42616_))
                .act("shops", 0, HubActions::shops)
                .act("auction", 0, HubActions::auction));

        // ---- armors & gear -----------------------------------------------------
        secs.add(Sec.extra("gear", 2, 0xFFB0C4DE, new ItemStack(Items.f_42473_))
                .act("armors", 2, HubActions::armors)
                .act("armor_upgrade", 2, HubActions::armorUpgrade)
                .act("armor_hide", 2, HubActions::armorHide)
                .act("guide_armor", 3, () -> HubActions.open(
                        new GuideScreen(this, "armor_basics"))));

        // ---- arena -------------------------------------------------------------
        secs.add(Sec.ball("arena", 5, new ItemStack(Items.f_42383_))
                .act("arena", 7, HubActions::arena)
                .act("fight", 5, HubActions::fight)
                .act("training", 1, HubActions::training)
                .act("tournaments", 7, () -> HubActions.command("tournament menu")));

        // ---- dungeons ------------------------------------------------------------
        secs.add(Sec.ball("dungeons", 6, new ItemStack(Items.f_42678_))
                .act("dungeons", 4, () -> HubActions.command("dungeon"))
                .act("dungeon_leave", 1, () -> HubActions.command("dungeon leave")));

        // ---- players -----------------------------------------------------------
        secs.add(Sec.extra("social", 3, 0xFFFFB3A0, new ItemStack(Items.f_42777_))
                .act("party", 6, HubActions::party)
                .act("mentor", 4, HubActions::mentor)
                .act("guild_chat", 6, HubActions::guildChat));

        // Start on the remembered section.
        selected = lastSection;
    }

    /**
     * Linear search by id; -1 for an unknown id, which select() ignores and goals() treats as no
     * icon and no click area.
     */
    private int indexOf(String id) {
        for (int i = 0; i < secs.size(); i++) if (secs.get(i).id.equals(id)) return i;
        return -1;
    }

    // ===========================================================================
    //  Lifecycle
    // ===========================================================================

    @Override
    protected void m_7856_() {
        // Layout runs on every call because all panel and scope sizes derive from f_96543_ and
        // f_96544_.
        layout();
        // Reloaded on every call because the player's race picks the panorama key; the PANORAMAS
        // cache makes repeats cheap.
        panorama = loadPanorama();
        if (!opened) {
            opened = true;
            // Asks for the hub summary that data(), goals() and the banners read from
            // HubClient.summary.
            HubClient.request();
            // The world map info is optional; a failure just leaves it empty.
            try { WorldMapClient.requestInfo(); } catch (RuntimeException ignored) {}
            // Only on the first init, not when returning from a sub-screen.
            radarSound = sound(MainSounds.DRAGONRADAR, 1.0f, 0.35f);
            // Runs once per instance, after the data requests and the opening sound.
            MenuBanners.onMenuOpened();
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The count only advances while this screen receives m_86600_ calls.
        ticks++;
        // Refresh the summary periodically while the menu stays open.
        if (ticks % 100 == 0) HubClient.request();
    }

    @Override
    public boolean m_7043_() {
        // Returns a constant true.
        return true;
    }

    @Override
    public void m_7861_() {
        // Records the section again here so that the value shown at close is what the next
        // instance opens on.
        super.m_7861_();
        lastSection = selected;
        if (radarSound != null) {
            // Stops the opening sound through the sound manager and drops the reference so it is
            // not stopped twice.
            Minecraft.m_91087_().m_91106_().m_120399_(radarSound);
            radarSound = null;
        }
    }

    private void layout() {
        // The header gets 36 px at the top and the bottom bar 30 px at the bottom; everything else
        // fits between top and bottom.
        int w = f_96543_, h = f_96544_;
        top = 36;
        bottom = h - 30;
        // Below 560 px the left list is hidden (leftW 0) and the scope uses the space from x = 10.
        narrow = w < 560;

        leftX = 10;
        // Side panels scale with the window, within fixed bounds.
        leftW = narrow ? 0 : Mth.m_14045_((int) (w * 0.23f), 140, 178);
        rightW = Mth.m_14045_((int) (w * (narrow ? 0.44f : 0.29f)), 152, 216);
        rightX = w - 10 - rightW;

        // The scope: centred in the gap between the panels, and as large as the
        // gap and the space between header and bar allow.
        int ax0 = narrow ? 10 : leftX + leftW + 8;
        int ax1 = rightX - 8;
        int ay0 = top + 2;
        int ay1 = bottom - 2;
        // Continuing the example with height 400: top 36 and bottom 370, so byH = 330 / 146 = 2.26
        // and byW = (479 - 179) / 145 = 2.07, giving rs = 2.07 within the 0.6 to 3.0 bounds.
        float byH = (ay1 - ay0) / (float) TEX_H;
        float byW = (ax1 - ax0) / (float) (TEX_W + 24); // room for the blips to hang off
        rs = Math.max(0.6f, Math.min(3.0f, Math.min(byH, byW)));
        // The texture's top-left corner is placed so the whole scaled art is centred in the gap;
        // the disc centre then sits DISC_X, DISC_Y art px inside it.
        float devLeft = (ax0 + ax1) / 2f - TEX_W * rs / 2f;
        float devTop = (ay0 + ay1) / 2f - TEX_H * rs / 2f;
        rcx = devLeft + DISC_X * rs;
        rcy = devTop + DISC_Y * rs;

        // Goals go under the list only when the whole list fits with room to spare.
        goalsLeft = !narrow && (bottom - top) >= secs.size() * ROW_STEP + 20 + 96;
        listTop = top + 10;
        int need = secs.size() * ROW_STEP - 3;
        // Example: need = 12 * 27 - 3 = 321 and the room is 370 - 6 - 46 = 318, so listH = 318 and
        // the list scrolls by 3 px; it never drops below one row.
        listH = goalsLeft ? need : Math.max(ROW_H, Math.min(need, bottom - 6 - listTop));
        // Passes the selected row's top and height so ListMath can adjust the scroll after a
        // resize.
        listScroll = ListMath.reveal(listScroll, selected * ROW_STEP, ROW_H, need, listH);

        // The seven balls, evenly around the disc starting at the top.
        for (int i = 0; i < 7; i++) {
            // Angles start at -pi/2, which points up because screen y grows downward, and step
            // 2*pi/7, about 51.4 degrees, per ball.
            float a = -1.5707964f + i * 6.2831855f / 7f;
            // Each ball sits at its own fraction of the disc radius, so the ring is not a perfect
            // circle.
            float d = BLIP_DIST[i] * DISC_R * rs;
            blipX[i] = rcx + Mth.m_14089_(a) * d;
            blipY[i] = rcy + Mth.m_14031_(a) * d;
        }

        // Extras share one orbit, evenly spaced by slot.
        int extras = 0;
        // The extras are counted first because each one's angle depends on the total.
        for (Sec s : secs) if (s.extra >= 0) extras++;
        for (Sec s : secs) {
            if (s.map) {
                s.px = rcx;
                s.py = rcy;
            } else if (s.ball >= 0) {
                s.px = blipX[s.ball];
                s.py = blipY[s.ball];
            } else {
                // Example: four extras start at -45 degrees and sit 90 degrees apart; Math.max
                // only guards a zero count.
                float a = SAT_START + s.extra * 6.2831855f / Math.max(1, extras);
                // The orbit radius of 44.44 art px is scaled by rs like the disc.
                float d = 44.44f * rs;
                s.px = rcx + Mth.m_14089_(a) * d;
                s.py = rcy + Mth.m_14031_(a) * d;
            }
        }
    }

    /**
     * Must stay the same formula as need in layout, since both feed ListMath with the same content
     * height.
     */
    private int listContent() {
        return secs.size() * ROW_STEP - 3; // no dead step after the last row
    }

    @Nullable
    private PanoramaRenderer loadPanorama() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player there is no race to look up, so no panorama.
        if (mc.f_91074_ == null) return null;
        String race = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                .map(s -> s.getCharacter().getRaceName()).orElse("");
        // A player with stats uses the race name plus "_panorama"; a missing or empty race falls
        // back to "roshi".
        String key = race != null && !race.isEmpty() ? race + "_panorama" : "roshi";
        // Only the _0 face is checked; when the race's panorama is missing the code tries "roshi",
        // and when that is missing too there is no panorama.
        if (mc.m_91098_().m_213713_(
                new ResourceLocation("dragonminez", "textures/gui/background/" + key + "_0.png")).isEmpty())
            key = "roshi";
        if (mc.m_91098_().m_213713_(
                new ResourceLocation("dragonminez", "textures/gui/background/" + key + "_0.png")).isEmpty())
            return null;
        String k = key;
        // k is a final copy so the lambda can capture it; the CubeMap is given the path without
        // the face suffix.
        return PANORAMAS.computeIfAbsent(k, x ->
                new PanoramaRenderer(new CubeMap(new ResourceLocation("dragonminez", "textures/gui/background/" + k))));
    }

    @Nullable
    private SimpleSoundInstance sound(Supplier<SoundEvent> event, float pitch, float volume) {
        // With sounds turned off no sound plays and null is returned, so callers that keep the
        // instance have nothing to stop.
        if (!RadarClientConfig.get().sounds) return null;
        try {
            // A RuntimeException while creating or playing the sound is swallowed and reported as
            // null.
            SimpleSoundInstance s = SimpleSoundInstance.m_119755_(event.get(), pitch, volume);
            Minecraft.m_91087_().m_91106_().m_120367_(s);
            return s;
        } catch (RuntimeException noSound) {
            return null;
        }
    }

    /** Eased 0..1 progress of the opening animation. */
    private float intro() {
        // With animations off every intro-driven value starts at its final state.
        if (!RadarClientConfig.get().animations) return 1f;
        // The raw input passes 1 after INTRO_MS; the easing of that value is left to
        // RadarArt.ease.
        return RadarArt.ease((System.currentTimeMillis() - openedAt) / (float) INTRO_MS);
    }

    // ===========================================================================
    //  Data lookups
    // ===========================================================================

    @Nullable
    private HubSummaryS2C.Section data(String id) {
        // Searches the latest summary linearly by id; null until the first summary arrives or when
        // the server has no such section.
        HubSummaryS2C s = HubClient.summary;
        if (s == null) return null;
        for (HubSummaryS2C.Section sec : s.sections) if (sec.id().equals(id)) return sec;
        return null;
    }

    /** The section the panel shows: hover beats selection. */
    private int active() {
        // Hover wins so the details panel previews a section before it is clicked.
        return hovered >= 0 ? hovered : selected;
    }

    // ===========================================================================
    //  Composite
    // ===========================================================================

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Both resets must happen before any drawing, since every draw step below registers hit
        // areas and may set hovered.
        hits.begin();
        hovered = -1;
        float e = intro();

        // Order matters: index() can set hovered, radar() reads active() before its own blips may
        // override it, and details() reads active() last and so reflects every hover of this
        // frame.
        background(g, partialTick);
        header(g, mouseX, mouseY, e);
        if (!narrow) index(g, mouseX, mouseY, e);
        radar(g, mouseX, mouseY, e);
        details(g, mouseX, mouseY, e);
        bottomBar(g, mouseX, mouseY);

        // a pip whenever the hovered section changes
        if (hovered >= 0 && hovered != lastHoverSound) {
            lastHoverSound = hovered;
            sound(MainSounds.PIP_MENU, 1.2f + hovered * 0.05f, 0.25f);
        } else if (hovered < 0) {
            lastHoverSound = -1;
        }

        // Called after every area and tooltip of this frame has been registered.
        hits.end(g, mouseX, mouseY);
    }

    private void background(GuiGraphics g, float partialTick) {
        int w = f_96543_, h = f_96544_;
        // The panorama also needs the config flag; either branch darkens the backdrop with a
        // vertical gradient, less strongly in the fallback branch.
        if (RadarClientConfig.get().panorama && panorama != null) {
            panorama.m_110003_(partialTick, 1.0f);
            g.m_280024_(0, 0, w, h, 0x98040810, 0xD0040810);
        } else {
            m_280273_(g);
            g.m_280024_(0, 0, w, h, 0x78040810, 0xB8040810);
        }
        // Darkens the outer thirds, fading toward the centre.
        GalaxyUi.hGradient(g, 0, 0, w / 3, h, 0x80000000, 0x00000000);
        GalaxyUi.hGradient(g, w - w / 3, 0, w, h, 0x00000000, 0x80000000);
        // scanlines
        for (int y = 0; y < h; y += 3) g.m_280509_(0, y, w, y + 1, 0x08FFFFFF);
    }

    private void header(GuiGraphics g, int mouseX, int mouseY, float e) {
        Font font = f_96547_;
        Minecraft mc = Minecraft.m_91087_();
        int y = 9;
        // At e = 0 the header sits 12 px higher and slides down to its place as the intro
        // completes.
        int slide = Math.round((1 - e) * -12);
        g.m_280163_(RADAR_ITEM, 10, y + slide, 0, 0, 16, 16, 16, 16);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(30, y + 1 + slide, 0);
        g.m_280168_().m_85841_(1.3f, 1.3f, 1f);
        g.m_280614_(font, GalaxyUi.bold(Component.m_237113_("DB GALAXY")), 0, 0, 0xFFFFB84D, true);
        g.m_280168_().m_85849_();
        // Measured at the 1.3 scale used to draw the title, so the subtitle starts just after it.
        int tw = Math.round(font.m_92852_(GalaxyUi.bold(Component.m_237113_("DB GALAXY"))) * 1.3f);
        Component sub = Component.m_237115_("evsatec.hub.subtitle");
        // The subtitle is drawn at 0.75 scale, so its end is 32 + title width + 6 plus three
        // quarters of its natural width.
        int subEnd = 32 + tw + 6 + Math.round(font.m_92852_(sub) * 0.75f);

        // The banner strip sits between the title and the zeni/clock block on the
        // right; it shrinks, then drops the daily banner, when it does not fit.
        WorkStatusS2C st0 = WorkClient.status();
        // Zeni width plus 12 px for the coin; the clock is measured with a fixed "999" day and
        // "00:00" so the block width does not change with the time.
        int rightBlock = st0 == null ? 0 : font.m_92852_(Component.m_237113_(Numbers.compact(st0.zeni))) + 12;
        if (mc.f_91073_ != null) {
            rightBlock = Math.max(rightBlock, Math.round(font.m_92852_(
                Component.m_237110_("evsatec.hub.clock", 999, "00:00")) * 0.75f));
        }
        // Each banner is shown only when its source reports something: VIP and missions by
        // MenuBanners, daily by a non-empty status on the rewards section.
        boolean vipOn = MenuBanners.vipAvailable();
        boolean misOn = MenuBanners.missionsAvailable();
        HubSummaryS2C.Section daily = data("rewards");
        boolean dayOn = daily != null && !daily.status().getString().isEmpty();
        int vipW = 122, misW = 110, dayW = 104;
        // Banners end 12 px left of the right block and must not start before the title's end plus
        // 8 px.
        int bEnd = f_96543_ - 10 - rightBlock - 12;
        int room = bEnd - (32 + tw + 8);
        // Example: VIP 122 and daily 104 give 226 + 6 = 232 px; if room is 200, the smaller widths
        // give 96 + 88 + 6 = 190, which fits.
        int bw = bannersWidth(vipOn ? vipW : 0, misOn ? misW : 0, dayOn ? dayW : 0);
        if (bw > room) { vipW = 96; misW = 90; dayW = 88; bw = bannersWidth(vipOn ? vipW : 0, misOn ? misW : 0, dayOn ? dayW : 0); }
        // Further steps run only while still too wide: the daily banner shrinks to a 26 px icon,
        // then is dropped.
        if (bw > room && dayOn) { dayW = 26; bw = bannersWidth(vipOn ? vipW : 0, misOn ? misW : 0, dayW); } // icon only
        if (bw > room && dayOn) { dayOn = false; bw = bannersWidth(vipOn ? vipW : 0, misOn ? misW : 0, 0); }

        int bStart = bEnd - bw;
        // Even after shrinking the banners can still overrun the title, in which case none are
        // drawn.
        boolean showButtons = bw > 0 && bStart >= 32 + tw + 8;
        // the tagline yields to the banners where the two can't both fit
        if (!showButtons || bStart >= subEnd + 6) {
            small(g, sub, 32 + tw + 6, y + 5 + slide, 0.75f, 0xFF8FA0B8);
        }

        if (mc.f_91074_ != null) {
            StatsData d = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).resolve().orElse(null);
            // Name, race and level are joined into one component so the strip can be measured and
            // centred as one piece of text.
            MutableComponent who = Component.m_237113_(mc.f_91074_.m_36316_().getName()).m_130938_(s -> s.m_178520_(0xFFFFFF));
            if (d != null) {
                who.m_7220_(Component.m_237113_("  ·  ").m_130938_(s -> s.m_178520_(0x5A6478)));
                who.m_7220_(Component.m_237115_("race.dragonminez." + d.getCharacter().getRaceName())
                        .m_130938_(s -> s.m_178520_(0xB8C4D8)));
                who.m_7220_(Component.m_237113_("  ·  ").m_130938_(s -> s.m_178520_(0x5A6478)));
                who.m_7220_(Component.m_237110_("evsatec.hub.level_short", d.getLevel())
                        .m_130938_(s -> s.m_178520_(0xFFD666)));
            }
            int ww = font.m_92852_(who) + 18;
            int cx = f_96543_ / 2 - ww / 2;
            // the centred player strip is informational, so it yields to the banners
            if (!narrow && (!showButtons || cx + ww + 12 <= bStart)) {
                GalaxyUi.card(g, cx - 6, y - 2 + slide, ww + 12, 18, 0x90101418, 0x40FFFFFF);
                PlayerFaceRenderer.m_280354_(g, skin(), cx, y + 1 + slide, 12);
                g.m_280614_(font, who, cx + 17, y + 3 + slide, 0xFFFFFFFF, true);
            }
        }

        WorkStatusS2C st = WorkClient.status();
        int rx = f_96543_ - 10;
        if (st != null) {
            Component zeni = Component.m_237113_(Numbers.compact(st.zeni));
            int zw = font.m_92852_(zeni);
            GalaxyUi.coin(g, rx - zw - 12, y + slide);
            g.m_280614_(font, zeni, rx - zw, y + slide, 0xFFFFD54A, true);
        }
        if (mc.f_91073_ != null) {
            // Minecraft day from world time: 1000 ticks = one hour, day starts 06:00.
            long t = mc.f_91073_.m_46468_();
            long day = t / 24000L + 1;
            int hh = (int) ((t / 1000 + 6) % 24);
            int mm = (int) (t % 1000) * 60 / 1000;
            Component clock = Component.m_237110_("evsatec.hub.clock",
                day, String.format("%02d:%02d", hh, mm));
            small(g, clock, rx - Math.round(font.m_92852_(clock) * 0.75f), y + 12 + slide, 0.75f, 0xFF8FA0B8);
        }

        // banner order: DAILY, VIP, MISSIONS
        if (showButtons) {
            boolean anim = RadarClientConfig.get().animations;
            int bx = bStart, by = 6 + slide;
            if (dayOn) {
                // At 1 or more the banner is told the goal is complete.
                float progress = dailyProgress(daily);
                if (MenuBanners.daily(g, bx, by, dayW, 24, mouseX, mouseY, anim,
                        daily.status(), progress, progress >= 1f))
                    hits.tooltip(dailyTooltip(daily));
                // Clicking the daily banner leaves the goals tab and selects the rewards section,
                // without double-click handling.
                hits.hit(bx, by, dayW, 24, () -> {
                    sound(MainSounds.CONFIRM_MENU, 1.1f, 0.5f);
                    goalsTab = false; // show the rewards section's own rows
                    select(indexOf("rewards"), false);
                });
                bx += dayW + 6;
            }
            if (vipOn) {
                if (MenuBanners.vip(g, bx, by, vipW, 24, mouseX, mouseY, anim))
                    hits.tooltip(MenuBanners.vipTooltip());
                hits.hit(bx, by, vipW, 24, () -> {
                    sound(MainSounds.CONFIRM_MENU, 1.2f, 0.5f);
                    MenuBanners.openVip();
                });
                bx += vipW + 6;
            }
            if (misOn) {
                if (MenuBanners.missions(g, bx, by, misW, 24, mouseX, mouseY, anim))
                    hits.tooltip(MenuBanners.missionsTooltip());
                hits.hit(bx, by, misW, 24, () -> {
                    sound(MainSounds.CONFIRM_MENU, 1.0f, 0.5f);
                    MenuBanners.openMissions();
                });
            }
        }

        // header divider
        int ly = top - 6;
        // The two halves fade in toward the middle, making the divider brightest at the screen
        // centre.
        GalaxyUi.hGradient(g, 10, ly, f_96543_ / 2, ly + 1, 0x00FFB84D, 0x90FFB84D);
        GalaxyUi.hGradient(g, f_96543_ / 2, ly, f_96543_ - 10, ly + 1, 0x90FFB84D, 0x00FFB84D);
    }

    /** Total width of the banner strip: only banners with a width count, with
     * one 6px gap between them. */
    private static int bannersWidth(int... widths) {
        // Zero widths are skipped, so hidden banners add no gap: (122, 0, 104) gives 226 + 6 =
        // 232.
        int sum = 0, n = 0;
        for (int w : widths) if (w > 0) { sum += w; n++; }
        return sum + Math.max(0, n - 1) * 6;
    }

    /** The daily banner's progress: the first row that has one, clamped to 0..1. */
    private static float dailyProgress(HubSummaryS2C.Section daily) {
        // A negative progress marks a row without a bar, so the first row with a value of zero or
        // more decides; with none the result is 0.
        for (HubSummaryS2C.Row row : daily.rows())
            if (row.progress() >= 0) return Mth.m_14036_(row.progress(), 0f, 1f);
        return 0f;
    }

    /** The daily section's rows, shown as the banner's hover tooltip. */
    private static java.util.List<Component> dailyTooltip(HubSummaryS2C.Section daily) {
        // Title line first, then one "label: value" line per row, then a closing tip line.
        java.util.List<Component> out = new java.util.ArrayList<>();
        out.add(GalaxyUi.bold(Component.m_237115_("evsatec.menu.daily.title"))
                .m_130938_(s -> s.m_178520_(0x7CFFD8)));
        for (HubSummaryS2C.Row row : daily.rows())
            out.add(row.label().m_6881_().m_130938_(s -> s.m_178520_(0x9AA4B8))
                    .m_7220_(Component.m_237113_(": "))
                    .m_7220_(row.value().m_6881_().m_130938_(s -> s.m_178520_(row.color() & 0xFFFFFF))));
        out.add(Component.m_237115_("evsatec.menu.daily.tip").m_130938_(s -> s.m_178520_(0x8F9AB0)));
        return out;
    }

    private ResourceLocation skin() {
        Minecraft mc = Minecraft.m_91087_();
        // Looks up the player's PlayerInfo by UUID for the real skin; with no connection or entry
        // it uses the default skin for that UUID.
        if (mc.f_91074_ == null) return DefaultPlayerSkin.m_118626_();
        PlayerInfo info = mc.m_91403_() == null ? null
                : mc.m_91403_().m_104949_(mc.f_91074_.m_20148_());
        return info != null ? info.m_105337_()
                : DefaultPlayerSkin.m_118627_(mc.f_91074_.m_20148_());
    }

    // ===========================================================================
    //  Left panel — the section list
    // ===========================================================================

    private void index(GuiGraphics g, int mouseX, int mouseY, float e) {
        Font font = f_96547_;
        // The list slides in from 30 px left during the intro.
        int x = leftX + Math.round((1 - e) * -30);
        small(g, Component.m_237115_("evsatec.hub.sections"), x + 2, top, 0.75f, 0xFF8FA0B8);
        int y = listTop, view = listH, content = listContent();
        // A max of 0 means the list fits and has no scrollbar.
        int max = ListMath.max(content, view);
        // Clamped on every draw because the content or view height may have changed since the last
        // scroll.
        listScroll = ListMath.clamp(listScroll, content, view);
        int off = Math.round(listScroll);
        // When scrolling, rows give up 5 px so the 2 px scrollbar does not cover them.
        int rowW = max > 0 ? leftW - 5 : leftW; // scrollbar gutter stays inside the panel
        // Rows only react while the cursor is inside the visible list box, so rows scrolled out of
        // view are never hovered.
        boolean inList = RadarHits.inside(mouseX, mouseY, x, y, leftW, view);

        g.m_280588_(0, y, x + leftW + 2, y + view); // rows never spill past the panel
        for (int i = 0; i < secs.size(); i++) {
            Sec s = secs.get(i);
            // Rows that lie wholly above or below the view are skipped; partly visible rows are
            // drawn and clipped.
            int ry = y + i * ROW_STEP - off;
            if (ry + ROW_H <= y || ry >= y + view) continue;
            boolean hover = inList && RadarHits.inside(mouseX, mouseY, x, ry, rowW, ROW_H);
            if (hover) hovered = i;
            boolean sel = i == selected;
            // The selected row blends 22% of its accent into the dark base; hover only lightens
            // the base.
            int bg = sel ? GalaxyColors.lerpArgb(0xB0101418, s.accent & 0x00FFFFFF | 0xB0000000, 0.22f)
                    : hover ? 0xB0182028 : 0x90101418;
            GalaxyUi.card(g, x, ry, rowW, ROW_H, bg, sel ? GalaxyColors.fade(s.accent, 0.8f) : 0x30FFFFFF);
            // A 2 px accent strip on the row's left edge marks selection or hover.
            if (sel || hover) g.m_280509_(x + 1, ry + 3, x + 3, ry + ROW_H - 3, s.accent);

            secIcon(g, s, x + 6, ry + 4, 16);
            g.m_280614_(font, GalaxyUi.medium(s.title), x + 27, ry + 3, sel ? 0xFFFFFFFF : 0xFFF2F2F7, true);
            // NEW marker after the title
            if (s.map || s.hasNew())
                newTag(g, x + 31 + font.m_92852_(GalaxyUi.medium(s.title)), ry + 3);

            HubSummaryS2C.Section d = data(s.id);
            // The map builds its status from zone counts; other sections show the server status
            // when non-empty, else their description.
            Component status = s.map ? mapStatus()
                    : d != null && !d.status().getString().isEmpty() ? d.status() : s.desc;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 27, ry + 14, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            // The width is divided by 0.75 because the text is drawn at that scale; 12 px is kept
            // free when a badge is drawn.
            GalaxyUi.clipped(g, status, 0, 0, Math.round((rowW - 34 - (d != null && d.badge() > 0 ? 12 : 0)) / 0.75f), 0xFF9AA4B8);
            g.m_280168_().m_85849_();

            if (d != null && d.badge() > 0) badge(g, x + rowW - 10, ry + 12, d.badge());

            // the click area covers only the visible part of the row
            int idx = i;
            // Example: a row starting 10 px above the view gets a click area from the view's top
            // down, only 14 px tall.
            int hy0 = Math.max(ry, y), hy1 = Math.min(ry + ROW_H, y + view);
            hits.hit(x, hy0, rowW, hy1 - hy0, () -> select(idx, true));
        }
        g.m_280618_();

        // The track is 2 px wide at the panel's right edge; the knob is a gradient bar sized and
        // placed by ListMath.
        if (max > 0) {
            int bx = x + leftW - 2;
            g.m_280509_(bx, y, bx + 2, y + view, 0x30FFFFFF);
            int knob = ListMath.knob(content, view), ky = y + ListMath.knobTop(listScroll, content, view);
            GalaxyUi.hGradient(g, bx, ky, bx + 2, ky + knob, 0xFFFFB84D, 0xFFFF5A3D);
            // scroll arrows at the travel ends
            if (off > 0) {
                g.m_280024_(x, y, x + rowW, y + 9, 0xD0040810, 0x00040810);
                small(g, Component.m_237113_("▲"), x + rowW / 2 - 2, y, 0.75f, 0xFFFFB84D);
            }
            if (off < max) {
                g.m_280024_(x, y + view - 11, x + rowW, y + view, 0x00040810, 0xE0040810);
                small(g, Component.m_237113_("▼"), x + rowW / 2 - 2, y + view - 7, 0.75f, 0xFFFFB84D);
            }
        }

        // Goals take the rest of the left panel below the list; goals() gives up when that is less
        // than one row.
        if (goalsLeft) goals(g, x, y + view + 9, leftW, bottom - 6 - (y + view + 9), mouseX, mouseY);
    }

    // ===========================================================================
    //  Centre — the scope
    // ===========================================================================

    private void radar(GuiGraphics g, int mouseX, int mouseY, float e) {
        long now = System.currentTimeMillis();
        // The dial grows from 90% to full size as the intro completes.
        float scale = rs * (0.9f + 0.1f * e); // grows in during the intro
        float r = DISC_R * scale;

        // the glow behind the scope takes the active section's accent
        int act = active();
        // act is read after the list has set hovered but before the blips below do.
        int accent = secs.get(act).accent;
        RadarArt.glow(g, rcx, rcy, r * 1.75f, GalaxyColors.fade(accent, 0.22f * e), accent & 0xFFFFFF);

        // the dial — art px, scaled as a unit; the knob is the close button
        g.m_280168_().m_85836_();
        // Translate and scale happen together so the texture is drawn at art pixels with its disc
        // centre landing on rcx, rcy.
        g.m_280168_().m_252880_(rcx - DISC_X * scale, rcy - DISC_Y * scale, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        RenderSystem.enableBlend();
        // The dial fades in with the intro but never fully vanishes: alpha is at least 0.05; the
        // colour is restored right after.
        RenderSystem.setShaderColor(1f, 1f, 1f, Math.max(0.05f, e));
        g.m_280218_(RADAR, 0, 0, 0, 0, TEX_W, TEX_H);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        g.m_280168_().m_85849_();

        // The knob rectangle uses the same origin as the drawn texture, so it follows the intro
        // scale.
        int kx0 = Math.round(rcx - DISC_X * scale + KNOB_X0 * scale);
        int kx1 = Math.round(rcx - DISC_X * scale + KNOB_X1 * scale);
        int ky0 = Math.round(rcy - DISC_Y * scale);
        int ky1 = Math.round(rcy - DISC_Y * scale + KNOB_Y1 * scale);
        if (RadarHits.inside(mouseX, mouseY, kx0, ky0, kx1 - kx0, ky1 - ky0)) {
            RadarArt.glow(g, (kx0 + kx1) / 2f, (ky0 + ky1) / 2f, (kx1 - kx0) * 0.7f, 0x50FFFFFF, 0xFFFFFF);
            hits.tooltip(List.of(Component.m_237115_("evsatec.hub.knob")));
        }
        // The knob counts as a click area even when not hovered, bound to the same m_7379_ as the
        // resume button.
        hits.hit(kx0, ky0, kx1 - kx0, ky1 - ky0, this::m_7379_);

        // scope rings + crosshair
        RadarArt.ring(g, rcx, rcy, r * 0.34f, 1f, 0x40B8FFB8, 18, 0);
        RadarArt.ring(g, rcx, rcy, r * 0.68f, 1f, 0x30B8FFB8, 28, 0);
        RadarArt.line(g, rcx - r * 0.95f, rcy, rcx + r * 0.95f, rcy, 1f, 0x00B8FFB8, 0x28B8FFB8);
        RadarArt.line(g, rcx, rcy - r * 0.95f, rcx, rcy + r * 0.95f, 1f, 0x00B8FFB8, 0x28B8FFB8);

        // the sweep: one revolution per 3600ms
        boolean anim = RadarClientConfig.get().animations;
        // Example: now % 3600 = 900 gives a head angle of pi/2; with animations off the sweep
        // rests pointing up at -pi/2.
        float head = anim ? (now % 3600) / 3600f * (float) (Math.PI * 2) : (float) (-Math.PI / 2);
        RadarArt.sweep(g, rcx, rcy, r * 0.97f, head, 1.15f, 0x70C8FFC8);

        // the blips — brighter just after the sweep has passed over them
        for (int i = 0; i < secs.size(); i++) {
            Sec s = secs.get(i);
            if (s.map) continue;
            // Balls use 0..6 and extras 7 onward; bi drives the appear stagger and breathing
            // phase, and bi + 1 is the star count for balls.
            int bi = s.ball >= 0 ? s.ball : 7 + s.extra;
            // Each blip starts 160 + 70 * bi ms after opening and takes 260 ms to appear: ball 3
            // starts at 370 ms and is full by 630 ms.
            float appear = anim ? Mth.m_14036_((now - openedAt - 160 - bi * 70L) / 260f, 0f, 1f) : 1f;
            if (appear <= 0f) continue;

            // px/py were laid out at rs; rescaling the offset keeps blips on the dial while it
            // grows.
            float bx = rcx + (s.px - rcx) * (scale / rs);
            float by = rcy + (s.py - rcy) * (scale / rs);
            // Balls are at least 10 px and 7 per unit of rs, extras at least 9 px and 5.5 per
            // unit.
            float size = s.ball >= 0 ? Math.max(10f, 7f * rs) : Math.max(9f, 5.5f * rs);
            // The hover square is 1.5 blip sizes wide and ignores the pop and selection scaling,
            // matching the click area below.
            boolean hover = Math.abs(mouseX - bx) <= size * 0.75f && Math.abs(mouseY - by) <= size * 0.75f;
            if (hover) hovered = i;
            boolean on = i == act;

            // ping: bright in the sector the sweep just left
            float ang = (float) Math.atan2(by - rcy, bx - rcx);
            // Both angles are compared in degrees through Mth.m_14177_, then turned back into
            // radians.
            float diff = Mth.m_14177_((head - ang) * 57.295776f) * 0.017453292f;
            // Example: diff 0.45 rad gives ping 0.5; values of 0.9 or more, or below 0, give no
            // ping.
            float ping = diff >= 0 && diff < 0.9f ? 1f - diff / 0.9f : 0f;
            // Offsetting the phase by bi keeps blips from pulsing in step; one pulse lasts about
            // 1.9 seconds.
            float breath = 0.5f + 0.5f * (float) Math.sin(now / 300.0 + bi);
            float glowR = size * (on ? 1.5f : 1.05f) * (0.9f + 0.15f * breath + 0.25f * ping);
            RadarArt.glow(g, bx, by, glowR, GalaxyColors.fade(s.accent, (on ? 0.55f : 0.3f) + 0.3f * ping), s.accent & 0xFFFFFF);

            // Pop scales by the appear progress, and the active blip is drawn 30% larger and a
            // hovered one 15% larger.
            float k = RadarArt.pop(appear) * (on ? 1.3f : hover ? 1.15f : 1f);
            int sz = Math.round(size * k);
            if (s.ball >= 0) {
                ball(g, bi + 1, Math.round(bx - sz / 2f), Math.round(by - sz / 2f), sz, 1f);
            } else {
                secIcon(g, s, Math.round(bx - sz / 2f), Math.round(by - sz / 2f), sz);
            }
            // Only the active blip gets the rotating ring, at 80% of its drawn size.
            if (on) RadarArt.ring(g, bx, by, sz * 0.8f, 1f, GalaxyColors.fade(s.accent, 0.9f), 8, now / 900f);

            HubSummaryS2C.Section d = data(s.id);
            // The badge sits at the blip's upper-right corner.
            if (d != null && d.badge() > 0) badge(g, Math.round(bx + sz * 0.45f), Math.round(by - sz * 0.45f), d.badge());
            int idx = i;
            hits.hit(Math.round(bx - size * 0.75f), Math.round(by - size * 0.75f), Math.round(size * 1.5f), Math.round(size * 1.5f),
                () -> select(idx, true));
        }

        // ---- the world map: the dial's centre ------------------------------------
        int mapIdx = mapIndex();
        if (mapIdx >= 0) {
            Sec s = secs.get(mapIdx);
            // The centre hit square is at least 8 px in half-size, or 6 per unit of rs.
            float cr = Math.max(8f, 6f * rs), by = rcy;
            boolean hoverMap = Math.abs(mouseX - rcx) <= cr && Math.abs(mouseY - by) <= cr;
            if (hoverMap) hovered = mapIdx;
            if (act == mapIdx || hoverMap) {
                RadarArt.glow(g, rcx, by, cr * 2.2f, GalaxyColors.fade(s.accent, 0.5f), s.accent & 0xFFFFFF);
                RadarArt.ring(g, rcx, by, cr * (1.1f + 0.15f * (float) Math.sin(now / 200.0)), 1f,
                    GalaxyColors.fade(s.accent, 0.95f), 10, now / 700f);
            }
            hits.hit(Math.round(rcx - cr), Math.round(by - cr), Math.round(cr * 2), Math.round(cr * 2),
                () -> select(mapIdx, true));
        }

        // centre marker: blinks every 450ms, steady while animations are off
        boolean blink = !anim || now / 450 % 2 == 0;
        // The red cross is two rectangles of 2 * rs by 4 * rs, one upright and one lying flat; the
        // glow behind it does not blink.
        RadarArt.glow(g, rcx, rcy, 4f * rs, 0x90FF3030, 0xFF3030);
        if (blink) g.m_280509_(Math.round(rcx - rs), Math.round(rcy - rs * 2),
                Math.round(rcx + rs), Math.round(rcy + rs * 2), 0xFFE53935);
        if (blink) g.m_280509_(Math.round(rcx - rs * 2), Math.round(rcy - rs),
                Math.round(rcx + rs * 2), Math.round(rcy + rs), 0xFFE53935);

        // ---- the callout: anchored to the blip it names ------------------------
        callout(g, act, scale, e);
    }

    /**
     * A leader line from the active section's blip out past the dial edge, and
     * a label card there with the section's title and live status, kept inside
     * the space between the side panels.
     */
    private void callout(GuiGraphics g, int i, float scale, float e) {
        // Nothing is drawn until the intro reaches 60%.
        if (e < 0.6f) return;
        Font font = f_96547_;
        Sec s = secs.get(i);
        float bx = s.map ? rcx : rcx + (s.px - rcx) * (scale / rs);
        float by = s.map ? rcy : rcy + (s.py - rcy) * (scale / rs);
        // The map sits at the centre and has no direction of its own, so its leader uses the fixed
        // unit vector (-0.6, -0.8), up and to the left.
        float dx = s.map ? -0.6f : bx - rcx, dy = s.map ? -0.8f : by - rcy;
        // The floor on the length avoids dividing by zero for a blip exactly at the centre.
        float len = Math.max(0.001f, Mth.m_14116_(dx * dx + dy * dy));
        float ux = dx / len, uy = dy / len;

        // leader from the blip out past the dial edge
        float edge = DISC_R * scale * 1.22f;
        // The leader ends 22% beyond the disc edge, on the line from the centre through the blip.
        float ex = rcx + ux * edge, ey = rcy + uy * edge;
        // Blips on the right get a card to the right of the leader end, others to the left.
        boolean right = ux >= 0;

        // The prefix marks the kind: a ring for the map, a star with the ball number, or a diamond
        // for extras.
        Component title = GalaxyUi.bold(Component.m_237113_(s.map ? "◉  "
                : s.ball >= 0 ? ("★" + (s.ball + 1) + "  ") : "◆  ").m_7220_(s.title));
        HubSummaryS2C.Section d = data(s.id);
        Component status = s.map ? mapStatus()
                : d != null && !d.status().getString().isEmpty() ? d.status() : null;
        int tw = Math.max(font.m_92852_(title),
                status == null ? 0 : Math.round(font.m_92852_(status) * 0.75f));
        // The card is 12 px wider than its text, at most 150 px, and 15 px tall or 24 px with a
        // status line.
        int boxW = Math.min(tw + 12, 150), boxH = status == null ? 15 : 24;

        float lx = ex + (right ? 10 : -10);
        int bx0 = Math.round(right ? lx : lx - boxW), by0 = Math.round(ey - boxH / 2f);
        // keep the card between the panels and above the bottom bar
        int minX = narrow ? 4 : leftX + leftW + 4, maxX = rightX - 4 - boxW;
        // When the card is wider than the gap, maxX falls below minX and Math.max makes the clamp
        // place it at minX.
        bx0 = Mth.m_14045_(bx0, minX, Math.max(minX, maxX));
        by0 = Mth.m_14045_(by0, top, bottom - boxH - 2);

        // The first segment runs from the blip to the edge point, the second from there to the
        // card side facing the dial.
        RadarArt.line(g, bx, by, ex, ey, 1f, GalaxyColors.fade(s.accent, 0.3f), GalaxyColors.fade(s.accent, 0.9f));
        RadarArt.line(g, ex, ey, right ? bx0 : bx0 + boxW, by0 + boxH / 2f, 1f,
                GalaxyColors.fade(s.accent, 0.9f), s.accent);
        GalaxyUi.card(g, bx0, by0, boxW, boxH, 0xD8101418, GalaxyColors.fade(s.accent, 0.5f));
        RadarArt.brackets(g, bx0 - 1, by0 - 1, boxW + 2, boxH + 2, 4, s.accent);
        GalaxyUi.clipped(g, title, bx0 + 6, by0 + 4, boxW - 10, s.accent);
        if (status != null) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(bx0 + 6, by0 + 14, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            GalaxyUi.clipped(g, status, 0, 0, Math.round((boxW - 10) / 0.75f), 0xFFC8D0E0);
            g.m_280168_().m_85849_();
        }
    }

    // ===========================================================================
    //  Right panel — section details
    // ===========================================================================

    private void details(GuiGraphics g, int mouseX, int mouseY, float e) {
        Font font = f_96547_;
        // The panel slides in from 30 px right during the intro.
        int x = rightX + Math.round((1 - e) * 30);
        int y = top, w = rightW, h = bottom - 6 - y;
        int act = active();
        Sec s = secs.get(act);

        GalaxyUi.card(g, x, y, w, h, 0xC00C1016, 0x30FFFFFF);
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 3, s.accent, GalaxyColors.fade(s.accent, 0.0f));
        RadarArt.brackets(g, x - 2, y - 2, w + 4, h + 4, 7, GalaxyColors.fade(s.accent, 0.8f));

        int cy = y + 7;
        // The tab row takes 17 px, and the tab counts goals that are not complete.
        if (!goalsLeft) { // goals have no column of their own: show them as a tab
            int pending = 0;
            HubSummaryS2C sum = HubClient.summary;
            if (sum != null) for (var gl : sum.goals) if (!gl.complete()) pending++;
            int tabW = (w - 16) / 2;
            tab(g, x + 6, cy, tabW, Component.m_237115_("evsatec.hub.tab.section"), !goalsTab, s.accent,
                mouseX, mouseY, () -> goalsTab = false);
            tab(g, x + 10 + tabW, cy, tabW, Component.m_237110_("evsatec.hub.tab.today", pending), goalsTab, 0xFFFFB84D,
                mouseX, mouseY, () -> goalsTab = true);
            cy += 17;
            if (goalsTab) {
                // The goals tab replaces the whole section view, including its actions, so the
                // method returns here.
                goals(g, x + 6, cy, w - 12, (y + h - 6) - cy, mouseX, mouseY);
                return;
            }
        }

        secIcon(g, s, x + 8, cy + 2, 22);
        small(g, s.map ? Component.m_237115_("evsatec.hub.section_map")
            : s.ball >= 0 ? Component.m_237110_("evsatec.hub.section_n", s.ball + 1)
            : Component.m_237115_("evsatec.hub.section_extra"), x + 36, cy + 2, 0.7f,
            s.map ? 0xFF3DE0C8 : 0xFF8FA0B8);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 36, cy + 10, 0);
        g.m_280168_().m_85841_(1.25f, 1.25f, 1f);
        g.m_280614_(font, GalaxyUi.bold(s.title), 0, 0, s.accent, true);
        g.m_280168_().m_85849_();
        cy += 30;

        // The profile leaves 46 px on the right of the text for the player model.
        boolean profile = "profile".equals(s.id);
        int textW = w - 16 - (profile ? 46 : 0);
        // wrapped returns the height it drew, which moves cy below the description.
        cy += GalaxyUi.wrapped(g, s.desc, x + 8, cy, textW, 0xFFAAB4C8) + 3;

        if (profile) model(g, x + w - 30, y + 98, mouseX, mouseY);

        g.m_280509_(x + 8, cy, x + w - 8, cy + 1, 0x30FFFFFF);
        cy += 5;

        // The action grid is sized first so the rows above can stop before reaching it.
        int actionsH = actionsHeight(s);
        int maxY = y + h - 8 - actionsH;

        // Rows combine in order: profile rows from client data, map rows, then whatever the server
        // sent for this id.
        List<HubSummaryS2C.Row> rows = new ArrayList<>();
        if (profile) rows.addAll(profileRows());
        HubSummaryS2C.Section d = data(s.id);
        if (s.map) rows.addAll(mapRows());
        if (d != null) rows.addAll(d.rows());
        // The loading hint shows only for ring sections other than the profile that have no server
        // data yet.
        if (d == null && !profile && !s.map && s.ball >= 0)
            small(g, Component.m_237115_("evsatec.hub.loading"), x + 8, cy, 0.8f, 0xFF8A8AA0);

        for (HubSummaryS2C.Row row : rows) {
            // A row with a progress value needs 15 px for its bar, others 11; the first row that
            // would cross maxY ends the list.
            int rh = row.progress() >= 0 ? 15 : 11;
            if (cy + rh > maxY) break;
            // Labels are clipped to half the text width, and values take whatever is left minus a
            // 6 px gap.
            int lw = Math.min(font.m_92852_(row.label()), (textW + (profile ? 46 : 0)) / 2);
            GalaxyUi.clipped(g, row.label(), x + 8, cy, (w - 16) / 2, 0xFF8F9AB0);
            int vw = font.m_92852_(row.value());
            int vMax = (w - 16) - lw - 6;
            // Values that fit are right-aligned; longer ones are clipped from vMax px left of the
            // right edge.
            if (vw <= vMax) g.m_280614_(font, row.value(), x + w - 8 - vw, cy, row.color(), true);
            else GalaxyUi.clipped(g, row.value(), x + w - 8 - vMax, cy, vMax, row.color());
            if (row.progress() >= 0) {
                int bw = w - 16;
                g.m_280509_(x + 8, cy + 10, x + 8 + bw, cy + 12, 0x60000000);
                // The progress is clamped to 0..1, so a value above 1 fills the bar exactly.
                int fw = Math.round(bw * Mth.m_14036_(row.progress(), 0, 1));
                if (fw > 0) GalaxyUi.hGradient(g, x + 8, cy + 10, x + 8 + fw, cy + 12,
                        GalaxyColors.fade(row.color(), 0.5f), row.color());
            }
            cy += rh;
        }

        // Actions are anchored to the panel bottom, so their position does not depend on how many
        // rows were drawn.
        actions(g, s, x + 6, y + h - 6 - actionsH, w - 12, mouseX, mouseY);
    }

    private void tab(GuiGraphics g, int x, int y, int w, Component label, boolean on, int color,
                     int mouseX, int mouseY, Runnable action) {
        // Both tabs are 13 px tall; the active one blends 30% of its colour into the base.
        boolean hover = RadarHits.inside(mouseX, mouseY, x, y, w, 13);
        GalaxyUi.card(g, x, y, w, 13,
            on ? GalaxyColors.lerpArgb(0xC0101418, color & 0x00FFFFFF | 0xC0000000, 0.3f)
                : hover ? 0xC0182028 : 0x80101418,
            on ? color : 0x30FFFFFF);
        int tw = f_96547_.m_92852_(label);
        GalaxyUi.clipped(g, label, x + Math.max(3, (w - tw) / 2), y + 3, w - 6, on ? 0xFFFFFFFF : 0xFF8A8AA0);
        // Only the inactive tab registers a click area, so clicking the active tab does nothing.
        if (!on) hits.hit(x, y, w, 13, action);
    }

    /**
     * The main button takes 19 px and each pair of remaining buttons 17: nine actions give 19 + 4
     * * 17 = 87, a single action 19.
     */
    private int actionsHeight(Sec s) {
        int n = s.actions.size();
        if (n == 0) return 0;
        int rest = n - 1;
        return 19 + ((rest + 1) / 2) * 17;
    }

    /** Primary action first; the rest pair up, with an odd last one spanning. */
    private void actions(GuiGraphics g, Sec s, int x, int y, int w, int mouseX, int mouseY) {
        if (s.actions.isEmpty()) return;
        Action main = s.actions.get(0);
        hits.button(g, x, y, w, 17, main.label(), s.accent, true, main.icon(), true, mouseX, mouseY,
            () -> run(main));
        // The tag sits at the button's top-right corner.
        if (main.isNew()) newBadge(g, x + w, y);

        int half = (w - 3) / 2;
        for (int i = 1; i < s.actions.size(); i++) {
            Action a = s.actions.get(i);
            // Buttons after the first fill two columns by row; with four actions the fourth starts
            // a new row alone and spans the full width.
            int col = (i - 1) % 2, row = (i - 1) / 2;
            int bw = (i == s.actions.size() - 1 && col == 0) ? w : half;
            int bx = x + col * (half + 3), by = y + 19 + row * 17;
            hits.button(g, bx, by, bw, 15, a.label(), s.accent, false, a.icon(), true, mouseX, mouseY,
                () -> run(a));
            if (a.isNew()) newBadge(g, bx + bw, by);
        }
    }

    /** A "NEW" tag on a button's top-right corner, drawn above the button. */
    private void newBadge(GuiGraphics g, int right, int top) {
        Component t = Component.m_237115_("evsatec.hub.new");
        int tw = Math.round(f_96547_.m_92852_(t) * 0.7f) + 4;
        g.m_280168_().m_85836_();
        // Lifting z by 200 draws the tag over the button it overlaps.
        g.m_280168_().m_252880_(0, 0, 200);
        newTag(g, right - tw - 1, top - 3);
        g.m_280168_().m_85849_();
    }

    private void run(Action a) {
        // The section is remembered and the NEW marker cleared before the action runs, since the
        // action may open another screen.
        sound(MainSounds.CONFIRM_MENU, 1.0f, 0.5f);
        lastSection = selected;
        // using the action clears its NEW marker
        if (a.fresh() != null) RadarClientConfig.markSeen(a.fresh());
        a.run().run();
    }

    /** Index of the world map section, or -1. */
    private int mapIndex() {
        // Linear scan for the first section flagged map; -1 when there is none.
        for (int i = 0; i < secs.size(); i++) if (secs.get(i).map) return i;
        return -1;
    }

    /** One section's icon at any size: the resource-pack icon if present, else
     * the map glyph, the player's face for the profile, the section's item, or
     * the dragon ball. */
    private void secIcon(GuiGraphics g, Sec s, int x, int y, int size) {
        // A custom icon wins over everything else and is drawn from a 16x16 texture stretched to
        // size.
        if (s.custom != null) {
            RenderSystem.enableBlend();
            g.m_280411_(s.custom, x, y, size, size, 0, 0, 16, 16, 16, 16);
            return;
        }
        if (s.map) { mapIcon(g, x, y, size); return; }
        if ("profile".equals(s.id)) { PlayerFaceRenderer.m_280354_(g, skin(), x, y, size); return; }
        // An empty item draws the ball for a ring section and nothing otherwise.
        if (s.item.m_41619_()) { if (s.ball >= 0) ball(g, s.ball + 1, x, y, size, 1f); return; }
        // Items render at 16 px, so the pose is scaled by size / 16.
        float k = size / 16f;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(k, k, 1f);
        g.m_280480_(s.item, 0, 0);
        g.m_280168_().m_85849_();
    }

    /** The map glyph: three folded panels with a marker in the middle. */
    private static void mapIcon(GuiGraphics g, int x, int y, int size) {
        g.m_280509_(x, y + 1, x + size, y + size - 1, 0xFF1A2A1E); // rim
        // Example: size 16 gives p = 5, so panels span 1..5, 5..10 and 10..15 px with seams at 5
        // and 10.
        int p = size / 3;
        g.m_280509_(x + 1, y + 2, x + p, y + size - 2, 0xFF3FA34D);     // left panel
        g.m_280509_(x + p, y + 2, x + 2 * p, y + size - 2, 0xFFD9C27A); // centre panel
        g.m_280509_(x + 2 * p, y + 2, x + size - 1, y + size - 2, 0xFF3E7DD8); // right panel
        g.m_280509_(x + p, y + 1, x + p + 1, y + size - 1, 0x90000000);  // panel seams
        g.m_280509_(x + 2 * p, y + 1, x + 2 * p + 1, y + size - 1, 0x90000000);
        // The marker is a square of 2r + 1 px: 5 px for size 16, and at least 3 px for tiny icons.
        int cx = x + size / 2, cy = y + size / 2, r = Math.max(1, size / 8);
        g.m_280509_(cx - r, cy - r, cx + r + 1, cy + r + 1, 0xFFE53935); // the marker
    }

    /** The small "NEW" tag, blinking between two reds every 600ms. */
    private void newTag(GuiGraphics g, int x, int y) {
        Component t = Component.m_237115_("evsatec.hub.new");
        int tw = Math.round(f_96547_.m_92852_(t) * 0.7f) + 4;
        // Switches between the two reds every 600 ms of wall-clock time, so every tag blinks in
        // step.
        boolean on = System.currentTimeMillis() / 600 % 2 == 0;
        g.m_280509_(x, y, x + tw, y + 8, on ? 0xFFE53935 : 0xFFB71C1C);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 2, y + 1, 0);
        g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
        g.m_280614_(f_96547_, t, 0, 0, 0xFFFFFFFF, false);
        g.m_280168_().m_85849_();
    }

    // ===========================================================================
    //  Row builders
    // ===========================================================================

    private static Component mapStatus() {
        // Without map info the description stands in; otherwise it reports known zones against all
        // zones.
        MapInfoS2C info = WorldMapClient.info;
        if (info == null) return Component.m_237115_("evsatec.hub.sec.worldmap.desc");
        int known = 0;
        for (MapInfoS2C.Zone z : info.zones) if (z.known()) known++;
        return Component.m_237110_("evsatec.hub.map.status", known, info.zones.size());
    }

    private List<HubSummaryS2C.Row> mapRows() {
        List<HubSummaryS2C.Row> out = new ArrayList<>();
        MapInfoS2C info = WorldMapClient.info;
        if (info == null) {
            out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.map.how"),
                Component.m_237115_("evsatec.hub.map.how_v"), 0xFF3DE0C8, -1));
            return out;
        }
        // Zone kind 1 is counted separately so known masters can have their own row.
        int known = 0, masters = 0, mastersKnown = 0;
        for (MapInfoS2C.Zone z : info.zones) {
            if (z.known()) known++;
            if (z.kind() == 1) { // master zones
                masters++;
                if (z.known()) mastersKnown++;
            }
        }
        int total = info.zones.size();
        out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.map.zones"),
            Component.m_237113_(known + " / " + total), 0xFF3DE0C8,
            total == 0 ? -1 : (float) known / total));
        if (masters > 0)
            out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.map.masters"),
                Component.m_237113_(mastersKnown + " / " + masters), 0xFFFFB84D,
                -1));
        // The remaining cooldown subtracts the seconds since the info arrived: a 90 s cooldown
        // received 25 s ago leaves 65 s, shown as 1:05.
        int cd = Math.max(0, info.cooldownSeconds
            - (int) ((System.currentTimeMillis() - WorldMapClient.infoMs) / 1000));
        // With teleport off the row says so whatever the cooldown; its colour still follows cd
        // alone.
        Component tp = !info.teleport ? Component.m_237115_("evsatec.hub.map.tp_off")
            : cd > 0 ? Component.m_237110_("evsatec.hub.map.tp_wait",
                cd / 60 + ":" + String.format("%02d", cd % 60))
                : Component.m_237115_("evsatec.hub.map.tp_ready");
        out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.map.tp"), tp,
            cd > 0 ? 0xFFFFB13A : 0xFF7CFF7C, -1));
        out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.map.how"),
            Component.m_237115_("evsatec.hub.map.how_v"), 0xFF9AA4B8, -1));
        return out;
    }

    /** The profile section's rows — purely client data. */
    private List<HubSummaryS2C.Row> profileRows() {
        List<HubSummaryS2C.Row> out = new ArrayList<>();
        Minecraft mc = Minecraft.m_91087_();
        // Without a player or stats the profile simply has no extra rows.
        if (mc.f_91074_ == null) return out;
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).resolve().orElse(null);
        if (d == null) return out;
        var c = d.getCharacter();
        // An active form gets a form-specific translation key built from race, form group and
        // form; otherwise the race key.
        Component race = c.hasActiveForm()
            ? Component.m_237115_("race.dragonminez." + c.getRaceName() + ".form."
                + c.getActiveFormGroup() + "." + c.getActiveForm())
            : Component.m_237115_("race.dragonminez." + c.getRaceName());
        out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.profile.race"), race, 0xFFFFFFFF, -1));
        out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.profile.level"),
            Component.m_237113_(String.valueOf(d.getLevel())), 0xFFFFD666, -1));
        out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.profile.power"),
            Component.m_237113_(Numbers.compact(d.getBattlePowerExact())), 0xFFFFD34D, -1));
        out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.profile.tp"),
            Component.m_237113_(Numbers.compact(d.getResources().getTrainingPoints())), 0xFF7FE0FF, -1));
        int align = d.getResources().getAlignment();
        out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.profile.alignment"),
            Component.m_237113_(String.valueOf(align)), align > 0 ? 0xFF8FD8FF : align < 0 ? 0xFFFF7A7A : 0xFFD0D0D0, -1));
        return out;
    }

    /** The player model in the profile panel, looking at the cursor. */
    private void model(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        try {
            // The two look offsets are the cursor's distance from the model point, the vertical
            // one measured from 40 px above it.
            InventoryScreen.m_274545_(g, x, y, 26, x - mouseX + 0f, (y - 40) - mouseY + 0f, mc.f_91074_);
        } catch (RuntimeException ignored) {
            // a failing model render just leaves the space empty
        }
    }

    /** TODAY: the server's daily goals. */
    private void goals(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Less than one row of space draws nothing, not even the title.
        if (h < ROW_H) return;
        Font font = f_96547_;
        small(g, Component.m_237115_("evsatec.hub.today"), x + 2, y, 0.75f, 0xFFFFB84D);
        int cy = y + 10;
        HubSummaryS2C sum = HubClient.summary;
        if (sum == null) {
            small(g, Component.m_237115_("evsatec.hub.loading"), x + 2, cy + 2, 0.8f, 0xFF8A8AA0);
            return;
        }
        if (sum.goals.isEmpty()) {
            GalaxyUi.wrapped(g, Component.m_237115_("evsatec.hub.today_empty"), x + 2, cy + 2, w - 4, 0xFF8A8AA0);
            return;
        }
        int rowH = 20;
        for (HubSummaryS2C.Goal goal : sum.goals) {
            // Goals that would cross the bottom are dropped, with no scrolling.
            if (cy + rowH > y + h) break;
            int si = indexOf(goal.section());
            boolean done = goal.complete();
            boolean hover = RadarHits.inside(mouseX, mouseY, x, cy, w, rowH - 2);
            GalaxyUi.card(g, x, cy, w, rowH - 2, hover ? 0xB0182028 : 0x90101418,
                done ? 0x407CFC72 : 0x30FFFFFF);
            if (si >= 0) {
                secIcon(g, secs.get(si), x + 4, cy + 3, 12);
                if (done) g.m_280509_(x + 4, cy + 3, x + 16, cy + 15, 0x90101418); // dim finished goals
            }
            // Goals with a max of 1 or less show no count; otherwise done is capped at max, so 12
            // of 10 shows "10/10".
            String num = goal.max() <= 1 ? "" : Numbers.compact(Math.min(goal.done(), goal.max())) + "/" + Numbers.compact(goal.max());
            int nw = font.m_92895_(num);
            // Room for the text leaves 24 px for icon and padding, the count plus 6 px, and 10 px
            // for the check mark when done.
            int textMax = w - 24 - (num.isEmpty() ? 0 : nw + 6) - (done ? 10 : 0);
            GalaxyUi.clipped(g, goal.text(), x + 20, cy + 2, textMax, done ? 0xFF808898 : 0xFFE8ECF4);
            if (!num.isEmpty()) g.m_280056_(font, num, x + w - 4 - nw, cy + 2, done ? 0xFF7CFC72 : goal.color(), true);
            // The check mark sits left of the count, or at the right edge when there is no count.
            if (done) g.m_280056_(font, "✔", x + w - 4 - (num.isEmpty() ? 0 : nw + 3) - font.m_92895_("✔"), cy + 2, 0xFF7CFC72, true);
            // A max of 0 or less gives no bar fill instead of dividing by zero.
            float p = goal.max() <= 0 ? 0 : Math.min(1f, (float) goal.done() / goal.max());
            int bw = w - 24;
            g.m_280509_(x + 20, cy + 12, x + 20 + bw, cy + 14, 0x60000000);
            if (p > 0) GalaxyUi.hGradient(g, x + 20, cy + 12, x + 20 + Math.round(bw * p), cy + 14,
                GalaxyColors.fade(goal.color(), 0.5f), done ? 0xFF7CFC72 : goal.color());
            // Only goals whose section exists are clickable; a click returns to the section tab
            // and selects it.
            if (si >= 0) hits.hit(x, cy, w, rowH - 2, () -> {
                goalsTab = false;
                select(si, true);
            });
            cy += rowH;
        }
    }

    // ===========================================================================
    //  Bottom bar
    // ===========================================================================

    private void bottomBar(GuiGraphics g, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        int y = f_96544_ - 24, h = 18;
        GalaxyUi.hGradient(g, 10, y - 5, f_96543_ / 2, y - 4, 0x00FFFFFF, 0x30FFFFFF);
        GalaxyUi.hGradient(g, f_96543_ / 2, y - 5, f_96543_ - 10, y - 4, 0x30FFFFFF, 0x00FFFFFF);

        // The three left buttons share the space left of the resume button and
        // drop their icons when they get too narrow.
        int sideW = narrow ? 60 : 78;
        int mainW = narrow ? 100 : 150;
        // Example: width 700 gives (350 - 75 - 24) / 3 = 83, capped at 78 with icons; a narrow 400
        // px screen gives (200 - 50 - 24) / 3 = 42 with no icons.
        int lw = Math.min(sideW, (f_96543_ / 2 - mainW / 2 - 10 - 8 - 6) / 3);
        boolean icons = lw >= 62;
        // The three left buttons sit at x = 10, 14 + lw and 18 + 2 * lw, with 4 px gaps.
        hits.button(g, 10, y, lw, h, Component.m_237115_("evsatec.hub.guide"), 0xFFFFB84D, false,
            icons ? 3 : -1, true, mouseX, mouseY, () -> mc.m_91152_(new GuideScreen(this)));
        hits.button(g, 14 + lw, y, lw, h, Component.m_237115_("evsatec.hub.settings"), 0xFFB8C4D8, false,
            icons ? 5 : -1, true, mouseX, mouseY,
            () -> mc.m_91152_(new GalaxySettingsScreen(this)));
        // fall back to the short label when the full one doesn't fit
        Component gfx = Component.m_237115_("evsatec.gfx.button");
        // The room left for text is the button width minus 6 px padding and 12 px when an icon is
        // shown.
        if (f_96547_.m_92852_(gfx) > lw - 6 - (icons ? 12 : 0))
            gfx = Component.m_237115_("evsatec.gfx.button_short");
        hits.button(g, 18 + lw * 2, y, lw, h, gfx, 0xFF7CFC72, false,
            icons ? 4 : -1, true, mouseX, mouseY,
            () -> mc.m_91152_(new GraphicsScreen(this)));
        // Resume: bigger and tinted, the main action of the bar.
        hits.button(g, f_96543_ / 2 - mainW / 2, y - 1, mainW, h + 2,
            Component.m_237115_("evsatec.hub.resume"), 0xFF7CFC72, true, 1, true, mouseX, mouseY,
            this::m_7379_);
        // Same label choice as the vanilla pause menu: singleplayer returns to
        // the title menu, multiplayer disconnects.
        Component quit = mc.m_91090_() ? Component.m_237115_("menu.returnToMenu")
            : Component.m_237115_("menu.disconnect");
        // The quit button is right-aligned and keeps the full sideW; the classic menu button sits
        // 4 px to its left.
        hits.button(g, f_96543_ - 10 - sideW, y, sideW, h, quit, 0xFFFF5A5A,
            false, -1, true, mouseX, mouseY, this::disconnect);
        // The vanilla pause menu; flag the pause hook so it doesn't reopen the hub.
        hits.button(g, f_96543_ - 14 - sideW * 2, y, sideW, h,
            Component.m_237115_("evsatec.hub.classic"), 0xFF8FA0B8, false, -1, true, mouseX, mouseY, () -> {
                // Set just before the PauseScreen is shown, so RadarPauseHook sees it for that
                // screen.
                RadarPauseHook.bypassOnce = true;
                mc.m_91152_(new PauseScreen(true));
            });
    }

    /** The pause menu's quit: disconnect (saving first in singleplayer) and go
     * to the title, realms or multiplayer screen. */
    private void disconnect() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a level there is nothing to leave, so the click does nothing.
        if (mc.f_91073_ == null) return;
        boolean local = mc.m_91090_();
        boolean realms = mc.m_91294_();
        // The level call comes first; the local branch then passes the saving message screen,
        // while the remote branch uses the other client call.
        mc.f_91073_.m_7462_();
        if (local) mc.m_91320_(new GenericDirtMessageScreen(
            Component.m_237115_("menu.savingLevel")));
        else mc.m_91399_();
        TitleScreen title = new TitleScreen();
        // Singleplayer goes back to the title screen, Realms to its main screen and other servers
        // to the server list, each with the title as parent.
        if (local) mc.m_91152_(title);
        else if (realms) mc.m_91152_(new RealmsMainScreen(title));
        else mc.m_91152_(new JoinMultiplayerScreen(title));
    }

    // ===========================================================================
    //  Interaction
    // ===========================================================================

    private void select(int i, boolean click) {
        // Out-of-range indexes, such as -1 from indexOf or a digit key past the last section, are
        // ignored.
        if (i < 0 || i >= secs.size()) return;
        long now = System.currentTimeMillis();
        // A second click on the already selected section within 350 ms runs its main action
        // instead of reselecting; the stored click time is not updated.
        if (click && i == lastClick && now - lastClickAt < 350 && i == selected) {
            Sec s = secs.get(i);
            if (!s.actions.isEmpty()) run(s.actions.get(0)); // double click: run the main action
            return;
        }
        lastClick = i;
        lastClickAt = now;
        // The switch sound plays only when the selection actually changes.
        if (i != selected) sound(MainSounds.UI_MENU_SWITCH, 1.0f, 0.4f);
        selected = i;
        lastSection = i;
        // Scrolls the list just enough to bring the newly selected row into view.
        listScroll = ListMath.reveal(listScroll, i * ROW_STEP, ROW_H, listContent(), listH);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is tested against this frame's click areas; anything else or a miss
        // falls through to the superclass.
        if (button == 0 && hits.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The list takes the wheel only when visible, under the cursor and actually scrollable.
        if (!narrow && RadarHits.inside((int) mouseX, (int) mouseY, leftX, listTop, leftW, listH)
                && ListMath.max(listContent(), listH) > 0) {
            listScroll = ListMath.wheel(listScroll, delta, ROW_STEP, listContent(), listH);
            return true;
        }
        // wheeling over the scope cycles the selection
        float dx = (float) mouseX - rcx, dy = (float) mouseY - rcy;
        // The wheel zone is a circle of 1.3 disc radii; scrolling up selects the previous section,
        // wrapping so that from 0 it goes to the last.
        if (dx * dx + dy * dy <= Math.pow(DISC_R * rs * 1.3f, 2)) {
            select(Math.floorMod(selected - (int) Math.signum(delta), secs.size()), false);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Digits 1 to 9 select indexes 0 to 8, so key 1 picks the world map and sections past the
        // ninth have no digit.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
            select(keyCode - GLFW.GLFW_KEY_1, false);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP) {
            // Up and down step through the sections and wrap at both ends.
            select(Math.floorMod(selected + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1), secs.size()), false);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            // When Screen.m_96638_() is true the step is -1, otherwise +1.
            select(Math.floorMod(selected + (Screen.m_96638_() ? -1 : 1), secs.size()), false);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN || keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            // A page moves the list by its height less one row, at least one row: with listH 318
            // that is 291 px.
            listScroll = ListMath.wheel(listScroll, keyCode == GLFW.GLFW_KEY_PAGE_DOWN ? -1 : 1,
                Math.max(ROW_STEP, listH - ROW_STEP), listContent(), listH);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter runs the main action of the selected section, not the hovered one; a section
            // with no actions just consumes the key.
            Sec s = secs.get(selected);
            if (!s.actions.isEmpty()) run(s.actions.get(0));
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // ===========================================================================
    //  Shared drawing (hub sections reuse these)
    // ===========================================================================

    /** One of the seven dragon balls. {@code star} 1..7; out of range => nothing. */
    public static void ball(GuiGraphics g, int star, int x, int y, int size, float alpha) {
        // Invalid stars or sizes draw nothing, which also keeps the empty BALLS[0] from being
        // used.
        if (star < 1 || star > 7 || size <= 0) return;
        // The shader colour is only changed for partial alpha and is reset right after, so other
        // draws keep full colour.
        if (alpha < 1f) {
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        }
        // The ball textures are 48x48 and are stretched to size.
        g.m_280411_(BALLS[star], x, y, size, size, 0, 0, 48, 48, 48, 48);
        if (alpha < 1f) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** The 20x20 menu button icon at {@code index}. */
    public static void icon(GuiGraphics g, int index, int x, int y, int size) {
        // Eight 20 px cells sit in the sheet's first row, so index 0..7 selects cell x = index *
        // 20.
        if (index < 0 || index > 7) return;
        g.m_280411_(ICONS, x, y, size, size, index * 20f, 0, 20, 20, 256, 256);
    }

    /** The glowing number pill. */
    public static void badge(GuiGraphics g, int cx, int cy, int n) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Counts above 9 show "9+" so the pill stays small.
        String t = n > 9 ? "9+" : String.valueOf(n);
        // The pill is the text width plus 4 px, at least 8.
        int w = Math.max(8, font.m_92895_(t) + 4);
        RadarArt.glow(g, cx, cy, w * 0.9f, 0x80FF3030, 0xFF3030);
        GalaxyUi.card(g, cx - w / 2, cy - 4, w, 9, 0xFFE53935, 0xFF7A0000);
        g.m_280168_().m_85836_();
        // The text is drawn at 0.75 scale, so shifting left by 0.375 of its natural width centres
        // it on cx.
        g.m_280168_().m_252880_(cx - font.m_92895_(t) * 0.375f, cy - 3, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
        g.m_280056_(font, t, 0, 0, 0xFFFFFFFF, false);
        g.m_280168_().m_85849_();
    }

    /** Text drawn at a fraction of its size. */
    public static void small(GuiGraphics g, Component text, int x, int y, float scale, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        // Uses the client's font directly, so other screens can call this static method too.
        g.m_280614_(Minecraft.m_91087_().f_91062_, text, 0, 0, color, true);
        g.m_280168_().m_85849_();
    }

    /** One button in the section's action panel. */
    record Action(Component label, int color, int icon, Runnable run,
                  @Nullable String fresh) {
        /** Marked NEW until the action has been used. */
        boolean isNew() {
            // Only actions added with actNew have a key; the NEW state for that key comes from
            // RadarClientConfig.
            return fresh != null && RadarClientConfig.isNew(fresh);
        }
    }
}
