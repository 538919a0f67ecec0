/*
 * Draws and drives a full-screen hub menu. A radar picture's seven balls and centre marker pick
 * one of eight sections, a left index lists the same sections, and a right panel shows the chosen
 * section's rows and action buttons, with header readouts and a bottom button bar around them.
 * buildSections fills the section list once per instance, and layout turns the window size into
 * geometry fields that every drawing step reads. Each drawing pass clears hovered, records
 * clickable regions in hits, and lets index() and radar() write hovered before details() reads it
 * through active(). Clicks, scrolls and keys all end in select or run, and the static lastSection
 * carries the chosen section from one instance to the next. Live data comes from HubClient.summary
 * and WorldMapClient.info, requested on the first m_7856_ call, and the summary is requested again
 * on every 100th m_86600_ call.
 */
package com.evsatec.client.hub;

import com.evsatec.client.buildings.BuildingClient;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.client.work.WorkClient;
import com.evsatec.client.worldmap.WorldMapClient;
import com.evsatec.hub.HubSections;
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
import net.minecraft.client.gui.screens.OptionsScreen;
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

import org.jetbrains.annotations.Nullable;

/**
 * The hub menu: a Dragon Radar centred over a backdrop of the player's race panorama.
 * Seven dragon balls around the radar stand for sections, and the centre marker is the
 * world map. Hovering shows a callout with a live summary; clicking (or a number key)
 * selects the section, whose panel on the right lists details and actions. The knob at
 * the top of the radar returns to the game.
 */
public class RadarMenuScreen extends Screen {

    /**
     * Package-visible textures: the radar art drawn at TEX_W x TEX_H art pixels, a button sheet
     * read in 20-pixel cells by icon(), and the header logo drawn at 16 x 16.
     */
    static final ResourceLocation RADAR = new ResourceLocation("dragonminez", "textures/gui/radar.png");
    static final ResourceLocation ICONS = new ResourceLocation("dragonminez", "textures/gui/buttons/menubuttons.png");
    static final ResourceLocation RADAR_ITEM = new ResourceLocation("dragonminez", "textures/item/dball_radar.png");
    /**
     * Indexed by star count, and the static block fills only slots 1 to 7, so slot 0 stays null;
     * ball() rejects any star outside 1..7 before indexing.
     */
    private static final ResourceLocation[] BALLS = new ResourceLocation[8];

    // ART SPACE:
    // The radar art is a 121x146 texture; the disc centre and radius are in its pixels.
    private static final int TEX_W = 121;
    private static final int TEX_H = 146;
    /**
     * Disc centre and radius in art pixels. layout and radar multiply them by the current scale,
     * so at scale 2 the disc centre lies 121 pixels right of and 173 pixels below the art's
     * top-left corner, with a radius of 101 pixels.
     */
    private static final float DISC_X = 60.5f;
    private static final float DISC_Y = 86.5f;
    private static final float DISC_R = 50.5f;
    /**
     * The knob at the top of the radar art (art space) - the back-to-game button.
     */
    private static final int KNOB_X0 = 42;
    /**
     * The knob spans art x 42..78 and y 0..30; at scale 2 that maps to a clickable box of 72 x 60
     * screen pixels at the top of the art.
     */
    private static final int KNOB_X1 = 78;
    private static final int KNOB_Y1 = 30;

    /**
     * Distance of each ball from the centre, as a fraction of the disc radius.
     */
    private static final float[] BLIP_DIST = {0.60f, 0.46f, 0.66f, 0.50f, 0.63f, 0.44f, 0.58f};

    /**
     * Accent color per section index; the last one belongs to the world map.
     */
    private static final int[] ACCENTS = {
            0xFFFF9F43, 0xFFFFD54A, 0xFF7FE0FF, 0xFFC77DFF, 0xFF7CFC72, 0xFFFF6A5A, 0xFF4FA3FF, 0xFF3DE0C8
    };

    // index 7 = the world map
    private static final int MAP_INDEX = 7;
    /**
     * icon per section (menubuttons.png)
     */
    private static final int[] SECTION_ICON = {2, 0, 6, 1, 3, 7, 4};

    /**
     * Length of the opening animation.
     */
    private static final long INTRO_MS = 420;

    /**
     * The section the menu reopens on.
     */
    private static int lastSection = 0;

    /**
     * Static, so a renderer built for one backdrop key is reused by every later instance of this
     * screen; keys are the base names chosen in loadPanorama, such as roshi.
     */
    private static final Map<String, PanoramaRenderer> PANORAMAS = new HashMap<>();

    static {
        // After this loop BALLS[n] is the texture of the ball with n stars.
        for (int i = 1; i <= 7; i++) {
            BALLS[i] = new ResourceLocation("dragonminez", "textures/item/dball" + i + ".png");
        }
    }

    /**
     * Filled once by the constructor. List position is not Sec.index: the world map (index 7) is
     * added first, so position n holds the section drawn with ball n. select, the key handler,
     * scrolling and goals all work in list positions.
     */
    private final List<Sec> secs = new ArrayList<>();
    /**
     * Collects clickable rectangles, buttons and tooltips while drawing; m_6375_ asks it to
     * resolve left clicks against the recorded regions.
     */
    private final RadarHits hits = new RadarHits();

    // state / frame
    private int selected = lastSection;
    /**
     * List position under the mouse, or -1. It is cleared at the start of each drawing pass and
     * written by index() and radar(), so only code drawn after them sees this frame's hover.
     */
    private int hovered = -1;
    /**
     * The narrow-window goals tab (ignored when the goals fit under the index).
     */
    private boolean goalsTab;
    /**
     * Set when the instance is built, not when m_7856_ runs, so the intro and the blip fade-ins
     * are timed from construction.
     */
    private final long openedAt = System.currentTimeMillis();
    /**
     * Guards the one-time requests, sound and banner hook in m_7856_.
     */
    private boolean opened;
    /**
     * Counts m_86600_ calls so the summary can be refreshed on every 100th.
     */
    private int ticks;

    /**
     * Double-click detection: the second click on the selected section runs its first action.
     */
    private int lastClick = -1;
    /**
     * Together with lastClick, this feeds the 350 ms double-click test in select.
     */
    private long lastClickAt;
    /**
     * Last list position that chirped. It resets to -1 when nothing is hovered, so leaving a
     * section and coming back to it chirps again.
     */
    private int lastHoverSound = -1;
    /**
     * Kept so m_7861_ can stop the opening sound; null when sounds are off or starting the sound
     * threw.
     */
    @Nullable
    private SimpleSoundInstance radarSound;
    /**
     * Null when no backdrop art was found; background then draws its plain fallback.
     */
    @Nullable
    private PanoramaRenderer panorama;
    // layout
    private boolean narrow;
    /**
     * True when the goals list fits in the left column under the index; otherwise details() offers
     * it as a tab.
     */
    private boolean goalsLeft;
    private int leftX;
    private int leftW;
    private int rightX;
    private int rightW;
    private int top;
    private int bottom;
    /**
     * Screen position of the disc centre and the art scale, set by layout. Radar drawing, the blip
     * and knob hit boxes, the callout and the scroll test are all derived from these three values.
     */
    private float rcx;
    private float rcy;
    private float rs;
    /**
     * Ball positions at full scale rs, indexed by Sec.index. radar and callout pull them toward
     * the centre by scale / rs while the intro zooms in.
     */
    private final float[] blipX = new float[7];
    private final float[] blipY = new float[7];

    /**
     * Sections are built here rather than in m_7856_, so the missions check in buildSections is
     * read once per instance, and a resize does not duplicate the list.
     */
    public RadarMenuScreen() {
        super(Component.m_237115_("evsatec.hub.title"));
        buildSections();
    }

    /**
     * Builds the sections and their actions.
     */
    private void buildSections() {
        // the world map (index 7) sits at the centre of the radar
        secs.add(new Sec("worldmap", 7)
                .act("world_map", 1, HubActions::worldMap)
                .act("mentor", 4, HubActions::mentor)
                .act("tournaments", 7, () -> HubActions.command("tournament menu")));
        // Each remaining section gets the ball numbered index + 1. Its first act call becomes the
        // wide primary button and is also the action run by a double-click or Enter.
        secs.add(new Sec("profile", 0)
                .act("character", 2, HubActions::character)
                .act("slots", 2, HubActions::slots)
                .act("skills", 4, HubActions::skills)
                .act("sagas", 3, HubActions::sagas)
                .act("combos", 1, () -> HubActions.combos(this))
                .act("party", 6, HubActions::party)
                .act("academy", 3, () -> HubActions.academy(this))
                .act("dojo", 4, HubActions::dojo)
                .act("vip", 0, HubActions::vip));
        secs.add(new Sec("base", 1)
                .act("base_open", 0, HubActions::base)
                .act("base_go", 1, () -> HubActions.command("base go"))
                .act("base_tribute", 0, () -> HubActions.command("base tribute"))
                .act("buildings", 0, BuildingClient::openList)
                .act("masters", 6, () -> HubActions.command("base masters"))
                .act("claims", 7, HubActions::claims)
                .act("guide_progress", 3, () -> HubActions.open(new GuideScreen(this, "progress"))));
        secs.add(new Sec("guild", 2)
                .act("guild_browse", 3, () -> HubActions.guilds(""))
                .act("guild_ops", 6, HubActions::guildOps)
                .act("guild_requests", 6, () -> HubActions.guilds("requests"))
                .act("guild_chat", 6, HubActions::guildChat)
                .act("guide_guild", 3, () -> HubActions.open(new GuideScreen(this, "guild_join"))));
        secs.add(new Sec("universe", 3)
                .act("galaxy", 1, HubActions::galaxyMap)
                .act("diplomacy", 6, HubActions::diplomacy)
                .act("warps", 1, HubActions::warps)
                .act("homes", 1, () -> HubActions.command("homes")));
        // Built in two steps so that raid_missions, when MenuBanners reports missions available at
        // build time, lands right after events as the second action.
        Sec missions = new Sec("missions", 4)
                .act("events", 3, HubActions::events);
        if (MenuBanners.missionsAvailable()) missions.act("raid_missions", 7, MenuBanners::openMissions);
        secs.add(missions
                .act("work", 0, HubActions::work)
                .act("shops", 0, HubActions::shops)
                .act("auction", 0, HubActions::auction)
                .act("armors", 2, HubActions::armors)
                .act("armor_upgrade", 2, HubActions::armorUpgrade)
                .act("guide_armor", 3, () -> HubActions.open(new GuideScreen(this, "armor_basics"))));
        secs.add(new Sec("arena", 5)
                .act("arena", 7, HubActions::arena)
                .act("fight", 5, HubActions::fight)
                .act("training", 1, HubActions::training)
                .act("mentor", 4, HubActions::mentor));
        secs.add(new Sec("dungeons", 6)
                .act("dungeons", 4, () -> HubActions.command("dungeon"))
                .act("dungeon_leave", 1, () -> HubActions.command("dungeon leave")));

        selected = lastSection;
    }

    @Override
    protected void m_7856_() {
        // Runs on every call, so calling m_7856_ again recomputes all geometry for the current
        // window size, while the opened flag keeps the requests below to the first call.
        layout();

        panorama = loadPanorama();
        if (!opened) {
            opened = true;

            // fetch the summary and the world map info once per opening
            HubClient.request();
            // The map request is guarded so that a runtime failure there still lets the radar
            // sound and banner hook run; mapStatus and mapRows handle WorldMapClient.info staying
            // null.
            try {
                WorldMapClient.requestInfo();
            } catch (RuntimeException ignored) {
                // the map info is optional
            }

            // The returned instance is kept so it can be stopped when the screen closes.
            radarSound = sound(MainSounds.DRAGONRADAR, 1.0f, 0.35f);
            MenuBanners.onMenuOpened();
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        ticks++;
        // Refreshes the summary on every 100th call, keeping badges, callouts and rows current
        // while the menu stays open.
        if (ticks % 100 == 0) HubClient.request();
    }

    @Override
    public boolean m_7043_() {
        return true;
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Saving here as well as in select and run means the next instance opens on this section,
        // however this one was closed.
        lastSection = selected;
        // Stopping and clearing the handle makes a second call harmless.
        if (radarSound != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(radarSound);
            radarSound = null;
        }
    }

    private void layout() {
        // f_96543_ and f_96544_ are the w and h used for every layout figure below.
        int w = f_96543_;
        int h = f_96544_;
        // The header uses the band above top, and the bottom bar uses the 30 pixels below bottom;
        // at h = 480, bottom = 450.
        top = 36;
        bottom = h - 30;

        // Below 560 pixels the left index is dropped (leftW = 0), and the radar stage starts at x
        // = 10 instead of beside the index.
        narrow = w < 560;

        leftX = 10;
        // Side columns are a share of the width passed to Mth.m_14045_ with fixed bounds: 23% with
        // 140 and 178 for the index, and 29% (44% when narrow) with 152 and 216 for the panel,
        // which sits 10 pixels from the right edge.
        leftW = narrow ? 0 : Mth.m_14045_((int) (w * 0.23f), 140, 178);
        rightW = Mth.m_14045_((int) (w * (narrow ? 0.44f : 0.29f)), 152, 216);
        rightX = w - 10 - rightW;

        int ax0 = narrow ? 10 : leftX + leftW + 8;
        int ax1 = rightX - 8;
        int ay0 = top + 2;
        int ay1 = bottom - 2;
        float byH = (ay1 - ay0) / (float) TEX_H;
        float byW = (ax1 - ax0) / 145f;
        // A 410-pixel-tall stage gives byH = 410 / 146 ≈ 2.81, and a 290-pixel-wide stage gives
        // byW = 290 / 145 = 2.0, so rs = 2.0; the result is held between 0.6 and 3.0. The width is
        // divided by 145, not the 121-pixel art width, which leaves room beside the art.
        rs = Math.max(0.6f, Math.min(3.0f, Math.min(byH, byW)));
        // devLeft and devTop centre the scaled art in the stage; the disc centre then lies DISC_X
        // and DISC_Y art pixels inside it, so rcx = devLeft + 121 at rs = 2.
        float devLeft = (ax0 + ax1) / 2f - TEX_W * rs / 2f;
        float devTop = (ay0 + ay1) / 2f - TEX_H * rs / 2f;
        rcx = devLeft + DISC_X * rs;
        rcy = devTop + DISC_Y * rs;

        // Each index row takes 27 pixels, the heading 20 and the goals at least 96. Eight sections
        // need 332 pixels between top and bottom, which a 480-pixel-tall window gives (450 - 36 =
        // 414).
        goalsLeft = !narrow && bottom - top >= secs.size() * 27 + 20 + 96;

        // the seven balls are spread evenly around the disc, starting at the top
        for (int i = 0; i < 7; i++) {
            // The angle starts at -π/2, the top, and steps by 2π/7, about 51.4 degrees. At rs = 2
            // ball 1 lands 0.60 × 50.5 × 2 = 60.6 pixels straight above the centre.
            float a = -1.5707964f + i * 6.2831855f / 7f;
            float d = BLIP_DIST[i] * DISC_R * rs;
            blipX[i] = rcx + Mth.m_14089_(a) * d;
            blipY[i] = rcy + Mth.m_14031_(a) * d;
        }
    }

    /**
     * The player's race picks the backdrop; it falls back to Roshi, or to none when that
     * art is missing too.
     */
    @Nullable
    private PanoramaRenderer loadPanorama() {
        Minecraft mc = Minecraft.m_91087_();
        // With no player there is no race to read, so there is no backdrop.
        if (mc.f_91074_ == null) return null;

        String race = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                .map(s -> ((StatsData) s).getCharacter().getRaceName()).orElse("");
        // An empty or null race name goes straight to roshi; otherwise the key is the race name
        // plus "_panorama", and only its _0 face is probed for existence.
        String key = race == null || race.isEmpty() ? "roshi" : race + "_panorama";
        if (mc.m_91098_().m_213713_(new ResourceLocation("dragonminez",
                "textures/gui/background/" + key + "_0.png")).isEmpty()) {
            // A race without its own art gets Roshi
            key = "roshi";
        }

        // This second probe covers the roshi art itself; returning null makes background use its
        // plain fallback.
        if (mc.m_91098_().m_213713_(new ResourceLocation("dragonminez",
                "textures/gui/background/" + key + "_0.png")).isEmpty()) {
            return null;
        }

        // k is an effectively final copy for the lambda; computeIfAbsent builds a renderer only
        // the first time a key is seen.
        String k = key;
        return PANORAMAS.computeIfAbsent(k, x -> new PanoramaRenderer(new CubeMap(
                new ResourceLocation("dragonminez", "textures/gui/background/" + k))));
    }

    @Nullable
    private SimpleSoundInstance sound(Supplier<SoundEvent> event, float pitch, float volume) {
        // Returns null without playing when the config turns sounds off, and also when creating or
        // playing the sound throws a runtime exception, so callers must accept null.
        if (!RadarClientConfig.get().sounds) return null;
        try {
            SimpleSoundInstance s = SimpleSoundInstance.m_119755_(event.get(), pitch, volume);
            Minecraft.m_91087_().m_91106_().m_120367_(s);
            return s;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * 0 to 1 over the opening animation. Disabled means instantly fully open.
     */
    private float intro() {
        // With animations off every intro-driven slide, fade and zoom is drawn at its final state
        // from the first frame.
        if (!RadarClientConfig.get().animations) return 1f;
        return RadarArt.ease((System.currentTimeMillis() - openedAt) / (float) INTRO_MS);
    }

    @Nullable
    private HubSummaryS2C.Section data(String id) {
        // Linear search by id in the latest summary; null both before any summary has arrived and
        // when the summary lacks this section.
        HubSummaryS2C s = HubClient.summary;
        if (s == null) return null;
        for (HubSummaryS2C.Section sec : s.sections) if (sec.id().equals(id)) return sec;
        return null;
    }

    private int active() {
        // A hover previews a section in the glow, callout and panel without changing selected;
        // only select changes the selection.
        return hovered >= 0 ? hovered : selected;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // hits.begin comes before any drawing that records regions, and hits.end comes after all
        // of it; hovered starts each pass at -1.
        hits.begin();
        hovered = -1;
        float e = intro();

        // The order matters: index() and radar() set hovered before details() reads it through
        // active(), and later parts paint over earlier ones.
        background(g, partialTick);
        header(g, mouseX, mouseY, e);
        if (!narrow) index(g, mouseX, mouseY, e);
        radar(g, mouseX, mouseY, e);
        details(g, mouseX, mouseY, e);
        bottomBar(g, mouseX, mouseY);

        // Hovering a new section chirps once
        if (hovered >= 0 && hovered != lastHoverSound) {
            lastHoverSound = hovered;
            sound(MainSounds.PIP_MENU, 1.2f + hovered * 0.05f, 0.25f);
        } else if (hovered < 0) {
            lastHoverSound = -1;
        }

        hits.end(g, mouseX, mouseY);
    }

    // ---- background ----

    private void background(GuiGraphics g, float partialTick) {
        int w = f_96543_;
        int h = f_96544_;
        // The backdrop needs both the config switch and a loaded renderer; either missing gives
        // the plain fallback with a lighter wash.
        if (RadarClientConfig.get().panorama && panorama != null) {
            panorama.m_110003_(partialTick, 1.0f);
            // a wash so the panels stay readable over any backdrop
            g.m_280024_(0, 0, w, h, 0x98040810, 0xD0040810);
        } else {
            m_280273_(g);
            g.m_280024_(0, 0, w, h, 0x78040810, 0xB8040810);
        }

        // The gutters: the index on the left, the panel on the right, the radar stage
        // between them - fading rather than cut off
        GalaxyUi.hGradient(g, 0, 0, w / 3, h, 0x80000000, 0x00000000);
        GalaxyUi.hGradient(g, w - w / 3, 0, w, h, 0x00000000, 0x80000000);

        // a whisper of scanlines - nothing more
        for (int y = 0; y < h; y += 3) g.m_280509_(0, y, w, y + 1, 0x08FFFFFF);
    }

    // ---- header ----

    private void header(GuiGraphics g, int mouseX, int mouseY, float e) {
        Font font = f_96547_;
        Minecraft mc = Minecraft.m_91087_();
        int y = 9;
        // slide is -12 at e = 0 and 0 at e = 1, so the whole header drops into place during the
        // intro.
        int slide = Math.round((1f - e) * -12);

        // The radar item is the logo
        g.m_280163_(RADAR_ITEM, 10, y + slide, 0, 0, 16, 16, 16, 16);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(30, y + 1 + slide, 0);
        g.m_280168_().m_85841_(1.3f, 1.3f, 1f);
        g.m_280614_(font, GalaxyUi.bold(Component.m_237113_("DB GALAXY")), 0, 0, 0xFFFFB84D, true);
        g.m_280168_().m_85849_();
        // Measured at the same 1.3 scale the title is drawn at; 32 + tw marks where the title
        // ends, which places the subtitle and sets the left limit for the banners.
        int tw = Math.round(font.m_92852_(GalaxyUi.bold(Component.m_237113_("DB GALAXY"))) * 1.3f);
        Component sub = Component.m_237115_("evsatec.hub.subtitle");
        // Right end of the subtitle, which is drawn at 0.75 scale starting 6 pixels after the
        // title.
        int subEnd = 32 + tw + 6 + Math.round(font.m_92852_(sub) * 0.75f);

        // The right-side readouts size themselves to their text at the small scale, so
        // the subtitle, zeni and game time are never drawn on top of each other
        WorkStatusS2C st0 = WorkClient.status();
        // The extra 12 pixels hold the coin drawn left of the zeni text. The clock is measured
        // with a placeholder day 999 and "00:00", not the live values, so the reserved width does
        // not follow the clock.
        int rightBlock = st0 == null
                ? 0 : font.m_92852_(Component.m_237113_(Numbers.compact(st0.zeni))) + 12;
        
        if (mc.f_91073_ != null) {
            rightBlock = Math.max(rightBlock, Math.round(font.m_92852_(Component.m_237110_("evsatec.hub.clock", 999, "00:00")) * 0.75f));
        }

        // The VIP and missions banners, each shown only when available
        boolean vipOn = MenuBanners.vipAvailable();
        boolean misOn = MenuBanners.missionsAvailable();
        int vipW = 122;
        int misW = 110;
        // Banners end 12 pixels left of the readouts. With both on, bw = 122 + 110 + 6 = 238; if
        // that would cross 32 + tw + 8, the compact widths give 96 + 90 + 6 = 192.
        int bEnd = f_96543_ - 10 - rightBlock - 12;
        int bw = (vipOn ? vipW : 0) + (misOn ? misW : 0) + (vipOn && misOn ? 6 : 0);
        if (bEnd - bw < 32 + tw + 8) {
            vipW = 96;                  // a narrower window gets the compact cards
            misW = 90;
            bw = (vipOn ? vipW : 0) + (misOn ? misW : 0) + (vipOn && misOn ? 6 : 0);
        }
        int bStart = bEnd - bw;
        // Even the compact banners are hidden when bStart still falls left of the title's limit;
        // with neither banner available bw is 0 and nothing is shown.
        boolean showButtons = bw > 0 && bStart >= 32 + tw + 8;
        
        // The subtitle gives way first when the banners need the room
        if (!showButtons || bStart >= subEnd + 6) {
            small(g, sub, 32 + tw + 6, y + 5 + slide, 0.75f, 0xFF8FA0B8);
        }

        // The player card is drawn only when it fits left of the banners
        if (mc.f_91074_ != null) {
            // Stats may be missing; the card then shows only the name, with no race or level.
            StatsData d = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).resolve().orElse(null);
            MutableComponent who = Component.m_237113_(mc.f_91074_.m_36316_().getName())
                    .m_130938_(s -> s.m_178520_(0xFFFFFF));
            if (d != null) {
                who.m_7220_(Component.m_237113_("  \u00b7  ").m_130938_(s -> s.m_178520_(0x5A6478)));
                who.m_7220_(Component.m_237115_("race.dragonminez." + d.getCharacter().getRaceName())
                        .m_130938_(s -> s.m_178520_(0xB8C4D8)));
                who.m_7220_(Component.m_237113_("  \u00b7  ").m_130938_(s -> s.m_178520_(0x5A6478)));
                who.m_7220_(Component.m_237110_("evsatec.hub.level_short", d.getLevel())
                        .m_130938_(s -> s.m_178520_(0xFFD666)));
            }

            // The extra 18 pixels cover the 12-pixel face and its gap. The card is centred on the
            // window and shown only in wide layouts, and when banners are shown its right edge
            // plus 12 must not pass bStart.
            int ww = font.m_92852_(who) + 18;
            int cx = f_96543_ / 2 - ww / 2;
            if (!narrow && (!showButtons || cx + ww + 12 <= bStart)) {
                GalaxyUi.card(g, cx - 6, y - 2 + slide, ww + 12, 18, 0x90101418, 0x40FFFFFF);
                PlayerFaceRenderer.m_280354_(g, skin(), cx, y + 1 + slide, 12);
                g.m_280614_(font, who, cx + 17, y + 3 + slide, 0xFFFFFFFF, true);
            }
        }

        // Zeni and the in-game clock on the right
        WorkStatusS2C st = WorkClient.status();
        int rx = f_96543_ - 10;
        if (st != null) {
            Component zeni = Component.m_237113_(Numbers.compact(st.zeni));
            int zw = font.m_92852_(zeni);
            GalaxyUi.coin(g, rx - zw - 12, y + slide);
            g.m_280614_(font, zeni, rx - zw, y + slide, 0xFFFFD54A, true);
        }
        if (mc.f_91073_ != null) {
            // Worked example: t = 13500 gives day 13500 / 24000 + 1 = 1, hour (13 + 6) % 24 = 19,
            // minute 500 × 60 / 1000 = 30, shown as 19:30; t = 0 shows day 1, 06:00.
            long t = mc.f_91073_.m_46468_();
            long day = t / 24000L + 1;
            int hh = (int) ((t / 1000L + 6) % 24L);
            int mm = (int) ((t % 1000L) * 60L / 1000L);
            Component clock = Component.m_237110_("evsatec.hub.clock", day, String.format("%02d:%02d", hh, mm));
            small(g, clock, rx - Math.round(font.m_92852_(clock) * 0.75f), y + 12 + slide, 0.75f, 0xFF8FA0B8);
        }

        // The banners, left of the readouts
        if (showButtons) {
            // Each banner registers its click area whether or not it is hovered, and a true result
            // from MenuBanners.vip or missions adds that banner's tooltip.
            boolean anim = RadarClientConfig.get().animations;
            int bx = bStart;
            int by = 6 + slide;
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

        // a hairline under the header, tapering to transparent at both ends
        int ly = top - 6;
        GalaxyUi.hGradient(g, 10, ly, f_96543_ / 2, ly + 1, 0x00FFB84D, 0x90FFB84D);
        GalaxyUi.hGradient(g, f_96543_ / 2, ly, f_96543_ - 10, ly + 1, 0x90FFB84D, 0x00FFB84D);
    }

    /**
     * Uses the skin from the connection's player-info entry for this player's id when there is
     * one, otherwise a default skin picked from the id, and the plain default when there is no
     * player.
     */
    private ResourceLocation skin() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return DefaultPlayerSkin.m_118626_();
        PlayerInfo info = mc.m_91403_() == null ? null
                : mc.m_91403_().m_104949_(mc.f_91074_.m_20148_());
        return info != null ? info.m_105337_()
                : DefaultPlayerSkin.m_118627_(mc.f_91074_.m_20148_());
    }

    // ---- index ----

    private void index(GuiGraphics g, int mouseX, int mouseY, float e) {
        Font font = f_96547_;
        // The column starts 30 pixels left of its place at e = 0 and slides in as the intro runs.
        int x = leftX + Math.round((1f - e) * -30);
        int y = top;

        small(g, Component.m_237115_("evsatec.hub.sections"), x + 2, y, 0.75f, 0xFF8FA0B8);
        y += 10;

        int rowH = 24;
        for (int i = 0; i < secs.size(); i++) {
            Sec s = secs.get(i);
            // Rows are 24 tall with a 3-pixel gap and follow list order, so the world map row
            // comes first.
            int ry = y + i * (rowH + 3);
            boolean hover = RadarHits.inside(mouseX, mouseY, x, ry, leftW, rowH);
            if (hover) hovered = i;
            boolean sel = i == selected;

            // The selected row mixes 22% of the section accent into the dark card at the same 0xB0
            // alpha; a hovered row is only lightened.
            int bg = sel ? GalaxyColors.lerpArgb(0xB0101418, (s.accent & 0xFFFFFF) | 0xB0000000, 0.22f)
                    : hover ? 0xB0182028 : 0x90101418;
            GalaxyUi.card(g, x, ry, leftW, rowH, bg, sel ? GalaxyColors.fade(s.accent, 0.8f) : 0x30FFFFFF);
            if (sel || hover) g.m_280509_(x + 1, ry + 3, x + 3, ry + rowH - 3, s.accent);

            secIcon(g, s, x + 6, ry + 4, 16);
            g.m_280614_(font, GalaxyUi.medium(s.title), x + 27, ry + 3, sel ? 0xFFFFFFFF : 0xFFF2F2F7, true);
            if (s.map) newTag(g, x + 31 + font.m_92852_(GalaxyUi.medium(s.title)), ry + 3);

            HubSummaryS2C.Section d = data(s.id);
            // The map row shows zone counts. Other rows show the server's status text when it is
            // non-empty, otherwise the section description.
            Component status = s.map ? mapStatus()
                    : (d != null && !d.status().getString().isEmpty() ? d.status() : s.desc);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 27, ry + 14, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1);
            // The clip width is in unscaled pixels, hence the division by 0.75. With leftW = 178
            // and a badge, 178 - 34 - 12 = 132 screen pixels becomes 176.
            GalaxyUi.clipped(g, status, 0, 0, Math.round((leftW - 34 - (d != null && d.badge() > 0 ? 12 : 0)) / 0.75f), 0xFF9AA4B8);
            g.m_280168_().m_85849_();

            if (d != null && d.badge() > 0) badge(g, x + leftW - 10, ry + rowH / 2, d.badge());

            int idx = i;
            // idx is copied so each lambda selects its own row; a row click goes through select as
            // a click, so a second quick click runs the first action.
            hits.hit(x, ry, leftW, rowH, () -> select(idx, true));
        }

        // Goals fill what remains of the column down to 6 pixels above bottom; goals() draws
        // nothing when less than 24 pixels are left.
        if (goalsLeft) {
            int gy = y + secs.size() * (rowH + 3) + 6;
            goals(g, x, gy, leftW, bottom - 6 - gy, mouseX, mouseY);
        }
    }

    // ---- the radar ----

    private void radar(GuiGraphics g, int mouseX, int mouseY, float e) {
        long now = System.currentTimeMillis();
        // Grows from 0.9 × rs to rs with the intro; every radar position below is derived from
        // scale rather than rs, so the whole chart zooms in together.
        float scale = rs * (0.9f + 0.1f * e);
        float r = DISC_R * scale;

        // the stage glow in the active section's color
        int act = active();
        // act is read before the blips are hit-tested, so in this method it reflects a hover that
        // index() found this frame, or else selected; details() reads active() again afterwards.
        int accent = secs.get(act).accent;
        RadarArt.glow(g, rcx, rcy, r * 1.75f, GalaxyColors.fade(accent, 0.22f * e), accent & 0xFFFFFF);

        // the radar art itself; the accent tints the blips and the geometry, not the image
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(rcx - DISC_X * scale, rcy - DISC_Y * scale, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        RenderSystem.enableBlend();
        // The art fades in with e but never drops below 5% alpha.
        RenderSystem.setShaderColor(1, 1, 1, Math.max(0.05f, e));
        g.m_280218_(RADAR, 0, 0, 0, 0, TEX_W, TEX_H);
        // Resetting the shader colour keeps the fade from applying to everything drawn later.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        g.m_280168_().m_85849_();

        // The knob at the top of the radar is a "back to game" button
        int kx0 = Math.round(rcx - DISC_X * scale + KNOB_X0 * scale);
        int kx1 = Math.round(rcx - DISC_X * scale + KNOB_X1 * scale);
        int ky0 = Math.round(rcy - DISC_Y * scale);
        int ky1 = Math.round(rcy - DISC_Y * scale + KNOB_Y1 * scale);
        if (RadarHits.inside(mouseX, mouseY, kx0, ky0, kx1 - kx0, ky1 - ky0)) {
            RadarArt.glow(g, (kx0 + kx1) / 2f, (ky0 + ky1) / 2f,
                    (kx1 - kx0) * 0.7f, 0x50FFFFFF, 0xFFFFFF);
            hits.tooltip(List.of(Component.m_237115_("evsatec.hub.knob")));
        }
        // The knob region is registered every frame and its tooltip only on hover; a click runs
        // m_7379_, as the bottom bar's resume button does.
        hits.hit(kx0, ky0, kx1 - kx0, ky1 - ky0, this::m_7379_);

        // graticule: two rings, cross-hairs, and the scan sweep
        RadarArt.ring(g, rcx, rcy, r * 0.34f, 1, 0x40B8FFB8, 18, 0);
        RadarArt.ring(g, rcx, rcy, r * 0.68f, 1, 0x30B8FFB8, 28, 0);
        RadarArt.line(g, rcx - r * 0.95f, rcy, rcx + r * 0.95f, rcy, 1, 0x00B8FFB8, 0x28B8FFB8);
        RadarArt.line(g, rcx, rcy - r * 0.95f, rcx, rcy + r * 0.95f, 1, 0x00B8FFB8, 0x28B8FFB8);

        boolean anim = RadarClientConfig.get().animations;
        // One full turn every 3600 ms; without animations the head rests at -π/2, pointing up.
        float head = anim ? ((now % 3600L) / 3600f) * 6.2831855f : -1.5707964f;
        RadarArt.sweep(g, rcx, rcy, r * 0.97f, head, 1.15f, 0x70C8FFC8);

        // The blips, each one a button of its own
        for (int i = 0; i < secs.size(); i++) {
            Sec s = secs.get(i);
            // The map section has no ball; it is drawn as the centre marker further down.
            if (s.map) continue;
            int bi = s.index;
            // Balls appear one by one: ball index 3 starts 160 + 3 × 70 = 370 ms after
            // construction and reaches full size 260 ms later, at 630 ms.
            float appear = anim ? Mth.m_14036_((now - openedAt - 160 - bi * 70L) / 260f, 0, 1) : 1f;
            if (appear <= 0) continue;

            // Pulling the full-scale position toward the centre by scale / rs keeps each ball on
            // the disc while the chart zooms in.
            float bx = rcx + (blipX[bi] - rcx) * (scale / rs);
            float by = rcy + (blipY[bi] - rcy) * (scale / rs);
            // At rs = 2 the size is 14 pixels, so the hover and click box is 21 pixels square (1.5
            // × size); it never shrinks below 10, which gives a 15-pixel box.
            float size = Math.max(10, 7 * rs);
            boolean hover = Math.abs(mouseX - bx) <= size * 0.75f && Math.abs(mouseY - by) <= size * 0.75f;
            if (hover) hovered = i;
            boolean on = i == act;

            // The scan head pings the blip as it passes
            float ang = (float) Math.atan2(by - rcy, bx - rcx);
            // The angle gap is turned into degrees, passed through Mth.m_14177_ and turned back
            // into radians. A ping happens only while the head is 0 to 0.9 radians past the ball
            // and fades linearly, so a gap of 0.45 gives a ping of 0.5.
            float diff = Mth.m_14177_((head - ang) * 57.295776f) * 0.017453292f;
            float ping = diff >= 0 && diff < 0.9f ? 1 - diff / 0.9f : 0;
            // Adding bi offsets each ball's phase so the balls pulse out of step.
            float pulse = 0.5f + 0.5f * Mth.m_14031_(now / 300f + bi);
            float glowR = size * (on ? 1.5f : 1.05f) * (0.9f + 0.15f * pulse + 0.25f * ping);
            RadarArt.glow(g, bx, by, glowR, GalaxyColors.fade(s.accent, (on ? 0.55f : 0.30f) + 0.3f * ping), s.accent & 0xFFFFFF);

            // RadarArt.pop shapes the appear ramp, and the active ball is drawn 30% larger, a
            // hovered one 15% larger.
            float k = RadarArt.pop(appear) * (on ? 1.30f : hover ? 1.15f : 1f);
            int sz = Math.round(size * k);
            ball(g, bi + 1, Math.round(bx - sz / 2f), Math.round(by - sz / 2f), sz, 1f);
            if (on) RadarArt.ring(g, bx, by, sz * 0.8f, 1, GalaxyColors.fade(s.accent, 0.9f), 8, now / 900f);

            // a badge for anything pending in the section
            HubSummaryS2C.Section d = data(s.id);
            if (d != null && d.badge() > 0) badge(g, Math.round(bx + sz * 0.45f), Math.round(by - sz * 0.45f), d.badge());

            int idx = i;
            // The hit box uses the unscaled size, so the clickable area stays the same while the
            // drawn ball grows when it is hovered or active.
            hits.hit(Math.round(bx - size * 0.75f), Math.round(by - size * 0.75f),
                    Math.round(size * 1.5f), Math.round(size * 1.5f), () -> select(idx, true));
        }

        // the world map is the centre of the radar
        int mapIdx = mapIndex();
        // mapIndex gives the map's list position, 0 as built; -1 would skip the centre marker
        // entirely.
        if (mapIdx >= 0) {
            // At rs = 2 the marker's half-width is 12, giving a 24-pixel square hit box; the floor
            // of 8 keeps it clickable at small scales.
            float cr = Math.max(8, 6 * rs);
            boolean hoverMap = Math.abs(mouseX - rcx) <= cr && Math.abs(mouseY - rcy) <= cr;
            if (hoverMap) hovered = mapIdx;
            if (act == mapIdx || hoverMap) {
                int mapAccent = secs.get(mapIdx).accent;
                RadarArt.glow(g, rcx, rcy, cr * 2.2f, GalaxyColors.fade(mapAccent, 0.5f), mapAccent & 0xFFFFFF);
                RadarArt.ring(g, rcx, rcy, cr * (1.1f + 0.15f * Mth.m_14031_(now / 200f)), 1,
                        GalaxyColors.fade(mapAccent, 0.95f), 10, now / 700f);
            }
            hits.hit(Math.round(rcx - cr), Math.round(rcy - cr), Math.round(cr * 2), Math.round(cr * 2),
                    () -> select(mapIdx, true));
        }

        // the player, a blinking cross at the middle of the chart
        boolean blink = !anim || (now / 450) % 2 == 0;
        // The cross stays lit when animations are off and otherwise shows for alternate 450 ms
        // spans; its glow is drawn either way.
        RadarArt.glow(g, rcx, rcy, 4f * rs, 0x90FF3030, 0xFF3030);
        if (blink) g.m_280509_(Math.round(rcx - rs), Math.round(rcy - rs * 2), Math.round(rcx + rs), Math.round(rcy + rs * 2), 0xFFE53935);
        if (blink) g.m_280509_(Math.round(rcx - rs * 2), Math.round(rcy - rs), Math.round(rcx + rs * 2), Math.round(rcy + rs), 0xFFE53935);

        // The callout is drawn last so it sits over the blips and the cross.
        callout(g, act, scale, e);
    }

    /**
     * The explainer for whatever is targeted - pushed outward from the radar so it never
     * covers the dragon ball it points at.
     */
    private void callout(GuiGraphics g, int i, float scale, float e) {
        // The callout stays hidden until the intro is 60% done.
        if (e < 0.6f) return;
        Font font = f_96547_;
        Sec s = secs.get(i);

        // These expressions match radar's blip positions, so the pointer starts exactly at the
        // drawn ball.
        float bx = s.map ? rcx : rcx + (blipX[s.index] - rcx) * (scale / rs);
        float by = s.map ? rcy : rcy + (blipY[s.index] - rcy) * (scale / rs);
        // The map has no direction of its own, so it uses a fixed unit vector up and to the left
        // (0.6² + 0.8² = 1).
        float dx = s.map ? -0.6f : bx - rcx;
        float dy = s.map ? -0.8f : by - rcy;
        // The 0.001 floor avoids dividing by zero when a ball sits on the centre.
        float len = Math.max(0.001f, Mth.m_14116_(dx * dx + dy * dy));
        dx /= len;
        dy /= len;

        // the pointer runs from the blip to just outside the disc; the box sits a little
        // further out, on the side the blip is on
        float edge = DISC_R * scale * 1.22f;
        // The pointer ends 1.22 disc radii out: at scale 2 that is 50.5 × 2 × 1.22 ≈ 123 pixels
        // from the centre.
        float ex = rcx + dx * edge;
        float ey = rcy + dy * edge;
        // Balls on the right half get their box to the right of the pointer end, others to the
        // left.
        boolean right = dx >= 0;

        // The map title is prefixed with a target symbol, and the others with a star and the ball
        // number, index + 1.
        Component title = GalaxyUi.bold(Component.m_237113_((s.map ? "\u25c9  " : "\u2605" + (s.index + 1) + "  ")).m_7220_(s.title));
        HubSummaryS2C.Section d = data(s.id);
        Component status = s.map ? mapStatus()
                : (d != null && !d.status().getString().isEmpty() ? d.status() : null);

        // The status line is measured at its 0.75 draw scale; the box is capped at 150 pixels, and
        // text past that is clipped.
        int tw = Math.max(font.m_92852_(title), status == null ? 0 : Math.round(font.m_92852_(status) * 0.75f));
        int boxW = Math.min(tw + 12, 150);
        int boxH = status == null ? 15 : 24;
        float lx = ex + (right ? 10 : -10);
        int bx0 = Math.round(right ? lx : lx - boxW);
        int by0 = Math.round(ey - boxH / 2f);
        // Keeps the box between the index column (or the left edge when narrow) and the panel.
        // Math.max(minX, maxX) stops the upper bound from falling below minX when the box is wider
        // than the gap.
        int minX = narrow ? 4 : leftX + leftW + 4;
        int maxX = rightX - 4 - boxW;
        bx0 = Mth.m_14045_(bx0, minX, Math.max(minX, maxX));
        // Vertically the box stays between top and 2 pixels above bottom.
        by0 = Mth.m_14045_(by0, top, bottom - boxH - 2);

        // Two segments: ball to pointer end, then pointer end to the box's near edge at half its
        // height.
        RadarArt.line(g, bx, by, ex, ey, 1, GalaxyColors.fade(s.accent, 0.3f), GalaxyColors.fade(s.accent, 0.9f));
        RadarArt.line(g, ex, ey, right ? bx0 : bx0 + boxW, by0 + boxH / 2f, 1, GalaxyColors.fade(s.accent, 0.9f), s.accent);

        GalaxyUi.card(g, bx0, by0, boxW, boxH, 0xD8101418, GalaxyColors.fade(s.accent, 0.5f));
        RadarArt.brackets(g, bx0 - 1, by0 - 1, boxW + 2, boxH + 2, 4, s.accent);

        GalaxyUi.clipped(g, title, bx0 + 6, by0 + 4, boxW - 10, s.accent);
        if (status != null) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(bx0 + 6, by0 + 14, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1);
            GalaxyUi.clipped(g, status, 0, 0, Math.round((boxW - 10) / 0.75f), 0xFFC8D0E0);
            g.m_280168_().m_85849_();
        }
    }

    // ---- the panel ----

    private void details(GuiGraphics g, int mouseX, int mouseY, float e) {
        Font font = f_96547_;
        // the panel drifts in from the right while the menu opens
        int x = rightX + Math.round((1f - e) * 30);
        int y = top;
        int w = rightW;
        int h = bottom - 6 - y;

        int act = active();
        Sec s = secs.get(act);

        GalaxyUi.card(g, x, y, w, h, 0xC00C1016, 0x30FFFFFF);
        // A 2-pixel accent strip across the top fades from the accent to transparent.
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 3, s.accent, GalaxyColors.fade(s.accent, 0f));
        RadarArt.brackets(g, x - 2, y - 2, w + 4, h + 4, 7, GalaxyColors.fade(s.accent, 0.8f));

        int cy = y + 7;

        // The goals tab exists only when the window is too small for them to have their own
        // card; on a wide window they already live in the left column
        if (!goalsLeft) {
            // Pending counts incomplete goals for the tab label; it stays 0 until a summary
            // arrives.
            HubSummaryS2C sum = HubClient.summary;
            int pending = 0;
            if (sum != null) for (HubSummaryS2C.Goal goal : sum.goals) if (!goal.complete()) pending++;

            // Two tabs split w - 16 with a 4-pixel gap between them. The goals tab keeps a fixed
            // amber colour, while the section tab uses the active section's accent.
            int tabW = (w - 16) / 2;
            tab(g, x + 6, cy, tabW, Component.m_237115_("evsatec.hub.tab.section"),
                    !goalsTab, s.accent, mouseX, mouseY, () -> goalsTab = false);
            tab(g, x + 10 + tabW, cy, tabW,
                    Component.m_237110_("evsatec.hub.tab.today", pending),
                    goalsTab, 0xFFFFB84D, mouseX, mouseY, () -> goalsTab = true);
            cy += 17;

            // On the goals tab the list takes the whole panel, and the section view and its
            // buttons are not drawn.
            if (goalsTab) {
                goals(g, x + 6, cy, w - 12, y + h - 6 - cy, mouseX, mouseY);
                return;
            }
        }

        // section identity
        secIcon(g, s, x + 8, cy + 2, 22);
        // The map shows its own label; other sections show their ball number, index + 1.
        small(g, s.map ? Component.m_237115_("evsatec.hub.section_map")
                : Component.m_237110_("evsatec.hub.section_n", s.index + 1),
                x + 36, cy + 2, 0.7f, s.map ? 0xFF3DE0C8 : 0xFF8FA0B8);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 36, cy + 10, 0);
        g.m_280168_().m_85841_(1.25f, 1.25f, 1);
        g.m_280614_(font, GalaxyUi.bold(s.title), 0, 0, s.accent, true);
        g.m_280168_().m_85849_();
        cy += 30;

        // The profile section shows the player model beside a narrower description
        boolean profile = "profile".equals(s.id);
        // The profile narrows its description by 46 pixels to leave room for the player model.
        int textW = w - 16 - (profile ? 46 : 0);
        cy += GalaxyUi.wrapped(g, s.desc, x + 8, cy, textW, 0xFFAAB4C8) + 3;
        // The model is anchored at a fixed offset from the panel's top, not at cy.
        if (profile) model(g, x + w - 30, y + 98, mouseX, mouseY);

        g.m_280509_(x + 8, cy, x + w - 8, cy + 1, 0x30FFFFFF);
        cy += 5;

        // actions sit at the bottom; the summary rows fill the space above them
        int buttonsH = actionsHeight(s);
        // Actions are sized first, so rows can stop before reaching the buttons.
        int maxY = y + h - 8 - buttonsH;
        List<HubSummaryS2C.Row> rows = new ArrayList<>();
        // Rows are gathered in order: profile stats, then map rows, then the server's rows for
        // this section.
        if (profile) rows.addAll(profileRows());
        HubSummaryS2C.Section d = data(s.id);
        if (s.map) rows.addAll(mapRows());
        if (d != null) rows.addAll(d.rows());

        // The loading hint is shown only for sections that depend entirely on server data.
        if (d == null && !profile && !s.map) small(g, Component.m_237115_("evsatec.hub.loading"), x + 8, cy, 0.8f, 0xFF8A8AA0);

        for (HubSummaryS2C.Row row : rows) {
            // A row with progress >= 0 gets 4 extra pixels for its bar under the text.
            int rh = row.progress() >= 0 ? 15 : 11;
            // The loop stops at the first row that would cross maxY, so rows never overlap the
            // buttons.
            if (cy + rh > maxY) break;
            // textW + (profile ? 46 : 0) equals w - 16 either way, so the label is counted as at
            // most half the inner width.
            int lw = Math.min(font.m_92852_(row.label()), (textW + (profile ? 46 : 0)) / 2);
            GalaxyUi.clipped(g, row.label(), x + 8, cy, (w - 16) / 2, 0xFF8F9AB0);
            int vw = font.m_92852_(row.value());
            // The value is right-aligned in whatever the label leaves, minus a 6-pixel gap; if
            // wider, it is clipped from the same left edge.
            int vMax = w - 16 - lw - 6;
            if (vw <= vMax) {
                g.m_280614_(font, row.value(), x + w - 8 - vw, cy, row.color(), true);
            } else {
                GalaxyUi.clipped(g, row.value(), x + w - 8 - vMax, cy, vMax, row.color());
            }
            if (row.progress() >= 0) {
                int bw = w - 16;
                g.m_280509_(x + 8, cy + 10, x + 8 + bw, cy + 12, 0x60000000);
                // Progress is bounded to 0..1 before scaling, so the filled part never passes the
                // 2-pixel track.
                int fw = Math.round(bw * Mth.m_14036_(row.progress(), 0, 1));
                if (fw > 0) GalaxyUi.hGradient(g, x + 8, cy + 10, x + 8 + fw, cy + 12,
                        GalaxyColors.fade(row.color(), 0.5f), row.color());
            }
            cy += rh;
        }

        // Actions are placed bottom-up from the panel's end, using the same height actionsHeight
        // reported.
        actions(g, s, x + 6, y + h - 6 - buttonsH, w - 12, mouseX, mouseY);
    }

    private void tab(GuiGraphics g, int x, int y, int w, Component label, boolean on, int color,
                     int mouseX, int mouseY, Runnable action) {
        // Tabs are a fixed 13 pixels tall; the label is centred but starts at least 3 pixels in.
        boolean hover = RadarHits.inside(mouseX, mouseY, x, y, w, 13);
        GalaxyUi.card(g, x, y, w, 13,
                on ? GalaxyColors.lerpArgb(0xC0101418, (color & 0xFFFFFF) | 0xC0000000, 0.3f)
                        : hover ? 0xC0182028 : 0x80101418,
                on ? color : 0x30FFFFFF);
        int tw = f_96547_.m_92852_(label);
        GalaxyUi.clipped(g, label, x + Math.max(3, (w - tw) / 2), y + 3, w - 6, on ? 0xFFFFFFFF : 0xFF8A8AA0);
        // Only the inactive tab registers a click, so clicking the open tab does nothing.
        if (!on) hits.hit(x, y, w, 13, action);
    }

    /**
     * A 17-pixel primary button plus a 2-pixel gap, then one 17-pixel row per pair of remaining
     * actions. Nine actions give 19 + 4 × 17 = 87; four give 19 + 2 × 17 = 53.
     */
    private int actionsHeight(Sec s) {
        int n = s.actions.size();
        if (n <= 0) return 0;
        int rest = n - 1;
        return 19 + ((rest + 1) / 2) * 17;
    }

    private void actions(GuiGraphics g, Sec s, int x, int y, int w, int mouseX, int mouseY) {
        if (s.actions.isEmpty()) return;

        // The first action is wide and primary; the rest pair up beneath it
        Action main = s.actions.get(0);
        // The first action is the wide primary button, 17 tall and drawn with the primary flag.
        hits.button(g, x, y, w, 17, main.label(), s.accent, true, main.icon(), true, mouseX, mouseY,
                () -> run(main));

        // Two columns with a 3-pixel gap; secondary buttons are 15 tall on a 17-pixel row pitch.
        int half = (w - 3) / 2;
        for (int i = 1; i < s.actions.size(); i++) {
            Action a = s.actions.get(i);
            int col = (i - 1) % 2;
            int row = (i - 1) / 2;
            // A last action alone in its row spans the full width: with four actions, action 3 has
            // col 0 and row 1 and is the last, so it gets w.
            int bw = (i == s.actions.size() - 1 && col == 0) ? w : half;
            hits.button(g, x + col * (half + 3), y + 19 + row * 17, bw, 15, a.label(), s.accent, false,
                    a.icon(), true, mouseX, mouseY, () -> run(a));
        }
    }

    /**
     * Every action runs through here, so the confirm sound and the saved section apply to buttons,
     * double-clicks and Enter alike.
     */
    private void run(Action a) {
        sound(MainSounds.CONFIRM_MENU, 1.0f, 0.5f);
        // Stored before the action runs, so the choice is kept even if the action replaces this
        // screen.
        lastSection = selected;
        a.run().run();
    }

    private int mapIndex() {
        // First section flagged as map, or -1; with buildSections as written this is position 0.
        for (int i = 0; i < secs.size(); i++) if (secs.get(i).map) return i;
        return -1;
    }

    // ---- shared little pieces ----

    /**
     * Draws the dragon ball with the given number of stars.
     *
     * @param alpha below 1 draws the ball faded
     */
    public static void ball(GuiGraphics g, int star, int x, int y, int size, float alpha) {
        // Stars outside 1..7 and non-positive sizes draw nothing.
        if (star < 1 || star > 7 || size <= 0) return;
        // The shader colour is changed only for faded draws and is reset right after, so later
        // drawing keeps full alpha.
        if (alpha < 1) {
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1, 1, 1, alpha);
        }
        // The 48 x 48 source art is stretched to size x size.
        g.m_280411_(BALLS[star], x, y, size, size, 0, 0, 48, 48, 48, 48);
        if (alpha < 1) RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    public static void icon(GuiGraphics g, int index, int x, int y, int size) {
        // Cells are 20 pixels wide on a 256 x 256 sheet: index 7 reads from x = 140.
        if (index < 0 || index > 7) return;
        g.m_280411_(ICONS, x, y, size, size, index * 20f, 0, 20, 20, 256, 256);
    }

    public static void badge(GuiGraphics g, int cx, int cy, int n) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Counts above 9 show as "9+" so the badge stays narrow.
        String t = n > 9 ? "9+" : String.valueOf(n);
        // The width is at least 8 pixels and 4 wider than the unscaled text, so the 0.75-scaled
        // text has room to spare.
        int w = Math.max(8, font.m_92895_(t) + 4);
        RadarArt.glow(g, cx, cy, w * 0.9f, 0x80FF3030, 0xFF3030);
        GalaxyUi.card(g, cx - w / 2, cy - 4, w, 9, 0xFFE53935, 0xFF7A0000);
        g.m_280168_().m_85836_();
        // 0.375 is half of the 0.75 text scale, so the scaled string is centred on cx.
        g.m_280168_().m_252880_(cx - font.m_92895_(t) * 0.375f, cy - 3f, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1);
        g.m_280056_(font, t, 0, 0, 0xFFFFFFFF, false);
        g.m_280168_().m_85849_();
    }

    /**
     * The stack push and pop keep the scale from leaking into later drawing.
     */
    public static void small(GuiGraphics g, Component text, int x, int y, float scale, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280614_(Minecraft.m_91087_().f_91062_, text, 0, 0, color, true);
        g.m_280168_().m_85849_();
    }

    /**
     * Normal sections reuse their ball; the map gets a drawn icon instead.
     */
    private static void secIcon(GuiGraphics g, Sec s, int x, int y, int size) {
        if (!s.map) {
            ball(g, s.index + 1, x, y, size, 1);
            return;
        }
        // The world map section gets a small folded-map icon
        g.m_280509_(x, y + 1, x + size, y + size - 1, 0xFF1A2A1E);
        // Three strips a third of the size wide: at size 22, p = 7, so the strips run 1..7, 7..14
        // and 14..21.
        int p = size / 3;
        g.m_280509_(x + 1, y + 2, x + p, y + size - 2, 0xFF3FA34D);
        g.m_280509_(x + p, y + 2, x + 2 * p, y + size - 2, 0xFFD9C27A);
        g.m_280509_(x + 2 * p, y + 2, x + size - 1, y + size - 2, 0xFF3E7DD8);
        g.m_280509_(x + p, y + 1, x + p + 1, y + size - 1, 0x90000000);
        g.m_280509_(x + 2 * p, y + 1, x + 2 * p + 1, y + size - 1, 0x90000000);
        // where you are
        int cx = x + size / 2;
        int cy = y + size / 2;
        // At size 22, r = 2 gives a 5 x 5 red dot at the middle; the floor of 1 keeps the dot
        // visible on small icons.
        int r = Math.max(1, size / 8);
        g.m_280509_(cx - r, cy - r, cx + r + 1, cy + r + 1, 0xFFE53935);
    }

    private void newTag(GuiGraphics g, int x, int y) {
        Component t = Component.m_237115_("evsatec.hub.new");
        int tw = Math.round(f_96547_.m_92852_(t) * 0.7f) + 4;
        // The tag alternates between two reds every 600 ms.
        boolean on = (System.currentTimeMillis() / 600) % 2 == 0;
        g.m_280509_(x, y, x + tw, y + 8, on ? 0xFFE53935 : 0xFFB71C1C);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 2, y + 1, 0);
        g.m_280168_().m_85841_(0.7f, 0.7f, 1);
        g.m_280614_(f_96547_, t, 0, 0, 0xFFFFFFFF, false);
        g.m_280168_().m_85849_();
    }

    // ---- the world map ----

    private static Component mapStatus() {
        // Before map info arrives the description is shown instead of counts; afterwards it shows
        // known zones out of all zones.
        MapInfoS2C info = WorldMapClient.info;
        if (info == null) return Component.m_237115_("evsatec.hub.sec.worldmap.desc");
        int known = 0;
        for (MapInfoS2C.Zone z : info.zones) if (z.known()) known++;
        return Component.m_237110_("evsatec.hub.map.status", known, info.zones.size());
    }

    /**
     * Without map info the list holds only the how-to row, so the panel still has content.
     */
    private List<HubSummaryS2C.Row> mapRows() {
        List<HubSummaryS2C.Row> out = new ArrayList<>();
        MapInfoS2C info = WorldMapClient.info;
        if (info == null) {
            out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.map.how"),
                    Component.m_237115_("evsatec.hub.map.how_v"), 0xFF3DE0C8, -1));
            return out;
        }

        int known = 0;
        int masters = 0;
        int mastersKnown = 0;
        for (MapInfoS2C.Zone z : info.zones) {
            if (z.known()) known++;
            // Zones of kind 1 are also counted as masters, and the masters row appears only when
            // at least one exists.
            if (z.kind() == 1) {
                masters++;
                if (z.known()) mastersKnown++;
            }
        }
        int total = info.zones.size();
        // With no zones the progress is -1, which hides the bar and avoids dividing 0 by 0.
        out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.map.zones"),
                Component.m_237113_(known + " / " + total), 0xFF3DE0C8,
                total == 0 ? -1 : known / (float) total));
        if (masters > 0) {
            out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.map.masters"),
                    Component.m_237113_(mastersKnown + " / " + masters), 0xFFFFB84D, -1));
        }

        // The cooldown counts down locally from when the info arrived and never goes below 0. With
        // 300 seconds and 75 elapsed, cd = 225, shown as 3:45.
        int cd = Math.max(0, info.cooldownSeconds - (int) ((System.currentTimeMillis() - WorldMapClient.infoMs) / 1000));
        // Teleport off takes priority; otherwise a running cooldown shows the wait, and zero shows
        // ready.
        Component tp = !info.teleport ? Component.m_237115_("evsatec.hub.map.tp_off")
                : cd > 0 ? Component.m_237110_("evsatec.hub.map.tp_wait",
                cd / 60 + ":" + String.format("%02d", cd % 60))
                : Component.m_237115_("evsatec.hub.map.tp_ready");
        // The colour follows only cd: amber while waiting, green otherwise.
        out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.map.tp"), tp,
                cd > 0 ? 0xFFFFB13A : 0xFF7CFF7C, -1));
        out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.map.how"),
                Component.m_237115_("evsatec.hub.map.how_v"), 0xFF9AA4B8, -1));
        return out;
    }

    // ---- profile ---

    /**
     * The things a player checks before they decide what to do next.
     */
    private List<HubSummaryS2C.Row> profileRows() {
        List<HubSummaryS2C.Row> out = new ArrayList<>();
        Minecraft mc = Minecraft.m_91087_();
        // With no player or no stats the list is empty, and details() still shows the description.
        if (mc.f_91074_ == null) return out;
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).resolve().orElse(null);
        if (d == null) return out;

        com.dragonminez.common.stats.character.Character c = d.getCharacter();
        // With an active form, the form's translation key replaces the plain race name.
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
        // The alignment colour follows the sign: blue above zero, red below and grey at zero.
        out.add(new HubSummaryS2C.Row(Component.m_237115_("evsatec.hub.profile.alignment"),
                Component.m_237113_(String.valueOf(align)),
                align > 0 ? 0xFF8FD8FF : align < 0 ? 0xFFFF7A7A : 0xFFD0D0D0, -1));
        return out;
    }

    /**
     * Renders the player entity in the profile panel.
     */
    private void model(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        try {
            // The model is 26 pixels tall, and its look direction follows the mouse's offset from
            // the model. A runtime exception from the render only skips the model for this frame.
            InventoryScreen.m_274545_(g, x, y, 26, (float) x - mouseX, (float) (y - 40) - mouseY, mc.f_91074_);
        } catch (RuntimeException ignored) {
            // a failed render only skips the model for this frame
        }
    }

    // ---- goals ----

    private void goals(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Under 24 pixels there is no room for the heading and a row, so nothing is drawn.
        if (h < 24) return;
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

        // Rows sit 20 pixels apart, 18 tall plus a 2-pixel gap.
        int rowH = 20;
        for (HubSummaryS2C.Goal goal : sum.goals) {
            // Goals that would cross the bottom are not drawn.
            if (cy + rowH > y + h) break;
            // si is the zero-based ball number; a negative value means no ball and no click for
            // this row.
            int si = HubSections.star(goal.section()) - 1;
            boolean done = goal.complete();
            boolean hover = RadarHits.inside(mouseX, mouseY, x, cy, w, rowH - 2);

            GalaxyUi.card(g, x, cy, w, rowH - 2, hover ? 0xB0182028 : 0x90101418,
                    done ? 0x407CFC72 : 0x30FFFFFF);
            if (si >= 0) ball(g, si + 1, x + 4, cy + 3, 12, done ? 0.5f : 1f);

            // The count is omitted for single-step goals; otherwise done is capped at max, so 7 of
            // 5 shows "5/5".
            String num = goal.max() <= 1 ? ""
                    : Numbers.compact(Math.min(goal.done(), goal.max())) + "/" + Numbers.compact(goal.max());
            int nw = font.m_92895_(num);
            // The text width leaves 24 pixels for the ball, plus room for the count and the check
            // mark when they appear.
            int textMax = w - 24 - (num.isEmpty() ? 0 : nw + 6) - (done ? 10 : 0);
            GalaxyUi.clipped(g, goal.text(), x + 20, cy + 2, textMax, done ? 0xFF808898 : 0xFFE8ECF4);

            if (!num.isEmpty()) {
                g.m_280056_(font, num, x + w - 4 - nw, cy + 2, done ? 0xFF7CFC72 : goal.color(), true);
            }
            if (done) {
                // The check mark sits just left of the count, or at the right edge when there is
                // no count.
                g.m_280056_(font, "\u2714", x + w - 4 - (num.isEmpty() ? 0 : nw + 3) - font.m_92895_("\u2714"), cy + 2, 0xFF7CFC72, true);
            }

            // A max of 0 or less gives no bar fill; otherwise the fill is done / max, capped at 1.
            float p = goal.max() <= 0 ? 0 : Math.min(1, (float) goal.done() / goal.max());
            int bw = w - 24;
            g.m_280509_(x + 20, cy + 12, x + 20 + bw, cy + 14, 0x60000000);
            if (p > 0) GalaxyUi.hGradient(g, x + 20, cy + 12, x + 20 + Math.round(bw * p), cy + 14,
                    GalaxyColors.fade(goal.color(), 0.5f), done ? 0xFF7CFC72 : goal.color());

            // Clicking a goal returns to the section tab and selects list position si + 1, which
            // holds the section drawn with ball si + 1 because the map comes first in the list.
            if (si >= 0) hits.hit(x, cy, w, rowH - 2, () -> {
                goalsTab = false;
                select(si + 1, true);
            });

            cy += rowH;
        }
    }

    // ---- bottom bar ----

    private void bottomBar(GuiGraphics g, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        // The bar sits 24 pixels from the bottom, inside the 30-pixel band below bottom.
        int y = f_96544_ - 24;
        int h = 18;

        GalaxyUi.hGradient(g, 10, y - 5, f_96543_ / 2, y - 4, 0x00FFFFFF, 0x30FFFFFF);
        GalaxyUi.hGradient(g, f_96543_ / 2, y - 5, f_96543_ - 10, y - 4, 0x30FFFFFF, 0x00FFFFFF);

        // Narrow windows get 60-pixel side buttons instead of 78.
        int sideW = narrow ? 60 : 78;
        hits.button(g, 10, y, sideW, h, Component.m_237115_("evsatec.hub.guide"), 0xFFFFB84D, false, 3, true,
                mouseX, mouseY, () -> mc.m_91152_(new GuideScreen(this)));
        hits.button(g, 14 + sideW, y, sideW, h, Component.m_237115_("evsatec.hub.settings"), 0xFFB8C4D8, false, 5, true,
                mouseX, mouseY, () -> mc.m_91152_(new OptionsScreen(this, mc.f_91066_)));

        int mainW = narrow ? 110 : 150;
        // The resume button is centred and 2 pixels taller than the side buttons, and it runs
        // m_7379_ like the radar knob.
        hits.button(g, f_96543_ / 2 - mainW / 2, y - 1, mainW, h + 2,
                Component.m_237115_("evsatec.hub.resume"), 0xFF7CFC72, true, 1, true, mouseX, mouseY, this::m_7379_);

        // The label follows mc.m_91090_(), the same flag disconnect() reads as local.
        Component quit = mc.m_91090_() ? Component.m_237115_("menu.returnToMenu") : Component.m_237115_("menu.disconnect");
        hits.button(g, f_96543_ - 10 - sideW, y, sideW, h, quit, 0xFFFF5A5A, false, -1, true, mouseX, mouseY, this::disconnect);
        hits.button(g, f_96543_ - 14 - sideW * 2, y, sideW, h, Component.m_237115_("evsatec.hub.classic"), 0xFF8FA0B8,
                false, -1, true, mouseX, mouseY, () -> {
                    // The flag is set before the PauseScreen is opened.
                    RadarPauseHook.bypassOnce = true;
                    mc.m_91152_(new PauseScreen(true));
                });
    }

    private void disconnect() {
        Minecraft mc = Minecraft.m_91087_();
        // With no level there is nothing to leave, so the call does nothing.
        if (mc.f_91073_ == null) return;
        // Both flags are read before the level call and then decide the intermediate step and
        // which screen follows.
        boolean local = mc.m_91090_();
        boolean realms = mc.m_91294_();
        mc.f_91073_.m_7462_();
        if (local) {
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        } else {
            mc.m_91399_();
        }
        // A fresh title screen is the parent of whichever screen comes next.
        TitleScreen title = new TitleScreen();
        if (local) mc.m_91152_(title);
        else if (realms) mc.m_91152_(new RealmsMainScreen(title));
        else mc.m_91152_(new JoinMultiplayerScreen(title));
    }

    // selection
    private void select(int i, boolean click) {
        // Out-of-range positions are ignored, so key 8 would do nothing if fewer than eight
        // sections existed.
        if (i < 0 || i >= secs.size()) return;
        // A double-click needs the same position as the last selection, under 350 ms, and that
        // position already selected. Clicking an unselected section at 0 ms selects it, and
        // clicking again at 200 ms runs its first action. This path returns without updating
        // lastClick or lastClickAt.
        long now = System.currentTimeMillis();

        // A quick second click on the section already selected runs its first action
        if (click && i == lastClick && now - lastClickAt < 350L && i == selected) {
            Sec s = secs.get(i);
            if (!s.actions.isEmpty()) run(s.actions.get(0));
            return;
        }
        // Keys and scrolling update these too, so a click within 350 ms on a section a key just
        // selected counts as the second click.
        lastClick = i;
        lastClickAt = now;

        // The switch sound plays only on a real change, and lastSection is kept up to date
        // immediately.
        if (i != selected) sound(MainSounds.UI_MENU_SWITCH, 1.0f, 0.4f);
        selected = i;
        lastSection = i;
    }

    // ---- input ----

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is routed to the recorded regions; anything unclaimed goes to the
        // superclass.
        if (button == 0 && hits.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Over the radar, scrolling cycles through the sections
        float dx = (float) mouseX - rcx;
        float dy = (float) mouseY - rcy;
        // The scroll area is a circle 1.3 disc radii wide, about 131 pixels at rs = 2.
        if (dx * dx + dy * dy <= (DISC_R * rs * 1.3f) * (DISC_R * rs * 1.3f)) {
            // A positive delta steps back one position and a negative one steps forward, wrapping
            // with floorMod: from position 0 a positive delta gives floorMod(-1, 8) = 7.
            select(Math.floorMod(selected - (int) Math.signum(delta), secs.size()), false);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // keys 1 to 8 select a section
        if (keyCode >= 49 && keyCode <= 56) {
            // Key codes 49 to 56 map to list positions 0 to 7, so key 1 selects the world map.
            select(keyCode - 49, false);
            return true;
        }
        if (keyCode == 258 /* TAB */) {
            // Tab steps forward, or back when Screen.m_96638_() is true, wrapping at both ends.
            select(Math.floorMod(selected + (Screen.m_96638_() ? -1 : 1), secs.size()), false);
            return true;
        }
        if (keyCode == 257 || keyCode == 335 /* ENTER */) {
            // Enter runs the selected section's first action; a section without actions just
            // swallows the key.
            Sec s = secs.get(selected);
            if (!s.actions.isEmpty()) run(s.actions.get(0));
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // ---- a section ----

    record Action(Component label, int color, int icon, Runnable run) {
    }

    // a section with its actions
    static final class Sec {
        final String id;
        final int index;
        final boolean map;
        final int accent;
        final Component title;
        final Component desc;
        final List<Action> actions = new ArrayList<>();

        Sec(String id, int index) {
            this.id = id;
            this.index = index;
            // Index 7 marks the map section, which has no ball and sits at the radar centre.
            this.map = index == MAP_INDEX;
            // index must be 0..7 because it indexes ACCENTS directly.
            this.accent = ACCENTS[index];
            // Title and description are translation keys built from the id.
            this.title = Component.m_237115_("evsatec.hub.sec." + id);
            this.desc = Component.m_237115_("evsatec.hub.sec." + id + ".desc");
        }

        /**
         * Returns this so actions chain; the section's accent is stored in every action, and the
         * first call made becomes the primary action.
         */
        Sec act(String key, int icon, Runnable run) {
            actions.add(new Action(Component.m_237115_("evsatec.hub.act." + key), accent, icon, run));
            return this;
        }
    }
}
