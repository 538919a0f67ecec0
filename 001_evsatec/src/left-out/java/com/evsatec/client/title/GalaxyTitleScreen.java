/*
 * Draws an animated main menu over a shared space background and sends clicks and keys to game
 * screens or to a server connection. An intro, played once unless skipped or turned off, times the
 * camera, logo, flash and sounds from introStart. menuStart then times staggered slide-ins of a
 * button column, an icon row, a server card and a footer. PLAY opens the multiplayer list,
 * connects at once, or starts a timed travel effect whose end, checked in the render pass, calls
 * connect(). Click hit boxes repeat drawLeft's layout math, so the two must change together.
 */
package com.evsatec.client.title;

import com.evsatec.client.translate.TranslatorScreen;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.LanguageSelectScreen;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.ModListScreen;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Menú principal con skin Dragon Ball Galaxy sobre el fondo de espacio de
 * {@link SpaceScene}: splash animado, logo pulsante con aura, botones en spawn
 * escalonado con glow de hover, status del servidor en vivo y transición
 * hyperspace hacia el juego.
 */
public class GalaxyTitleScreen extends Screen {

    /**
     * Static, so it is shared by every instance of this screen. It is set when the intro ends or
     * is skipped, and only the constructor reads it.
     */
    private static boolean introSeen;
    /**
     * Intro length in seconds. Cues are timed against it: the flash and logo flight start at INTRO
     * - 0.75, and the intro state itself clears at INTRO + 0.4 in the render pass.
     */
    private static final float INTRO = 3.0f;
    /**
     * Seconds of travel effect after PLAY before the render pass calls connect().
     */
    private static final float LAUNCH = 0.75f;

    /**
     * The id builds the label and tooltip translation keys. The action runs on click unless locked
     * is set, in which case click() only plays a sound.
     */
    private record Entry(String id, ResourceLocation icon, Runnable action, boolean locked) {}

    /**
     * Status source for the PLAY line and the server card. m_86600_ ticks it and m_7861_ closes
     * it.
     */
    private final ServerPing ping = new ServerPing();
    /**
     * Vertical button column. Index 0 is drawn as the large PLAY button, and Enter triggers it.
     */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Square buttons in a row under the column. Their slide-in indices continue after the entries.
     */
    private final List<Entry> icons = new ArrayList<>();
    /**
     * Millisecond timestamps. Zero means not started, which introT maps to 0 and menuT and launchT
     * map to -1.
     */
    private long introStart;
    private boolean intro;
    private long menuStart;
    private long launchStart;
    /**
     * Keeps connect() to one call per launch. m_7856_ resets it.
     */
    private boolean launched;
    /**
     * One-shot guards, so each intro sound plays a single time.
     */
    private boolean introSoundLogo;
    private boolean introSoundFlash;
    /**
     * Kept so the charge sound can be stopped at the flash or on skip.
     */
    @Nullable
    private SoundInstance introHum;

    // layout
    private float s;
    /**
     * Center of the badge. The badge's top-left edge therefore sits at 12*s, 10*s.
     */
    private float logoX;
    private float logoY;
    private float logoSize;

    public GalaxyTitleScreen() {
        super(Component.m_237115_("evsatec.title.screen"));
        ClientConfig.TitleMenu cfg = cfg();
        // The intro plays once per session, unless the config disables it.
        this.intro = !introSeen && (cfg == null || cfg.intro);
    }

    /**
     * Callers treat null as "no config": the intro plays, singleplayer stays locked, and PLAY
     * opens the server list.
     */
    private static ClientConfig.TitleMenu cfg() {
        return GalaxyConfig.client().titleMenu;
    }

    /**
     * Recomputes scale and logo geometry from the current height and rebuilds both entry lists.
     * The lists are cleared first so repeated calls don't stack duplicates.
     */
    @Override
    protected void m_7856_() {
        // A height of 270 gives s = 1.0. A height of 540 gives 2.0, clamped to 1.6. A height of
        // 200 gives about 0.74, raised to 0.85.
        s = Mth.m_14036_(f_96544_ / 270f, 0.85f, 1.6f);
        // At s = 1 the badge is 62 wide and centered at (43, 41).
        logoSize = 62f * s;
        logoX = 12 * s + logoSize / 2;
        logoY = 10 * s + logoSize / 2;
        entries.clear();
        icons.clear();
        ClientConfig.TitleMenu cfg = cfg();
        // False when the config is null, so the singleplayer row stays locked.
        boolean single = cfg != null && cfg.allowSingleplayer;
        // Order matters: play is the hero button at the top.
        entries.add(new Entry("play", TitleArt.ICON_PLAY, this::launch, false));
        // locked unless singleplayer is allowed in the config
        entries.add(new Entry("singleplayer", TitleArt.ICON_LOCK,
                () -> f_96541_.m_91152_(new SelectWorldScreen(this)), !single));
        // Icons are added between entries in the source, but each list keeps its own order. The
        // icon row reads language, accessibility, translator.
        icons.add(new Entry("language", TitleArt.ICON_GLOBE,
                () -> f_96541_.m_91152_(new LanguageSelectScreen(
                        this, f_96541_.f_91066_, f_96541_.m_91102_())), false));
        entries.add(new Entry("options", TitleArt.ICON_GEAR,
                () -> f_96541_.m_91152_(new OptionsScreen(this, f_96541_.f_91066_)), false));
        icons.add(new Entry("accessibility", TitleArt.ICON_ACCESS,
                () -> f_96541_.m_91152_(new AccessibilityOptionsScreen(
                        this, f_96541_.f_91066_)), false));
        entries.add(new Entry("mods", TitleArt.ICON_MODS,
                () -> f_96541_.m_91152_(new ModListScreen(this)), false));
        icons.add(new Entry("translator", TitleArt.ICON_TRANSLATE,
                () -> f_96541_.m_91152_(new TranslatorScreen(false)), false));
        // quit is added last, so it sits at the bottom of the column.
        entries.add(new Entry("quit", TitleArt.ICON_POWER, () -> f_96541_.m_91395_(), false));
        // Without the intro, the menu starts already partly animated in.
        if (!intro && menuStart == 0L) menuStart = System.currentTimeMillis() - 400;
        // Coming back to the menu after a launch resets the travel state.
        if (launched) {
            launched = false;
            launchStart = 0;
            menuStart = System.currentTimeMillis() - 150;
        }
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        // Pings only when a config exists. The configured name and address are passed on every
        // tick.
        ClientConfig.TitleMenu cfg = cfg();
        if (cfg != null) ping.tick(cfg.serverName, cfg.serverAddress);
    }

    @Override
    public void m_7861_() {
        ping.close();
    }

    // ─── tiempo ────────────────────────────────────────────────────────────────

    private float introT() {
        // With the intro off it returns INTRO + 10, so every intro time window reads as finished.
        // It returns 0 while the intro waits to start.
        if (!intro) return INTRO + 10;
        if (introStart == 0) return 0;
        return (System.currentTimeMillis() - introStart) / 1000f;
    }

    private float menuT() {
        // Callers check for a value of 0 or more before drawing menu elements.
        return menuStart == 0 ? -1 : (System.currentTimeMillis() - menuStart) / 1000f;
    }

    private float launchT() {
        return launchStart == 0 ? -1 : (System.currentTimeMillis() - launchStart) / 1000f;
    }

    /**
     * Marks the intro as seen so later instances skip it. menuStart is only set when the intro had
     * not yet reached 2.45s, so a late skip keeps a slide-in already in progress.
     */
    private void skipIntro() {
        if (!intro) return;
        TravelFx.stopSound(introHum);
        intro = false;
        introSeen = true;
        if (menuStart == 0) menuStart = System.currentTimeMillis();
    }

    // ─── render ───────────────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Each frame first moves the intro, menu and launch state forward from wall-clock time,
        // then draws the background, menu, logo and intro overlay in that order.
        Minecraft mc = f_96541_;
        int w = f_96543_, h = f_96544_;
        // Called for its effect when m_91265_() is null. The returned boolean is not used.
        if (mc.m_91265_() == null && TitleHooks.applyPcLanguage()) {
            // called for its side effect only
        }
        // The intro clock and hum start on the first frame where m_91265_() is null, so the intro
        // does not run out unseen (see the overlay note below).
        if (intro && introStart == 0 && mc.m_91265_() == null) {
            introStart = System.currentTimeMillis();
            introHum = TravelFx.play("reference.ki_supernova_charge", 1.2f, 0.6f);
        }
        float it = introT();
        // Starting the menu at 2.45s lets the buttons slide in while the logo flies to its corner
        // (2.25–2.9s).
        if (intro && it >= 2.45f && menuStart == 0) menuStart = System.currentTimeMillis();
        // The intro ends at 3.4s, after the flash and the flight. From the next frame drawBadge
        // replaces drawIntroLogo.
        if (intro && it >= INTRO + 0.4f) {
            intro = false;
            introSeen = true;
        }
        float lt = launchT();
        // launchT is -1 until launch() sets launchStart, so this fires only after a started travel
        // reaches 0.75s.
        if (lt >= LAUNCH && !launched) {
            launched = true;
            connect();
        }

        // background
        if (lt >= 0) {
            // During travel the space scene is not drawn at all.
            TravelFx.renderTravel(g, w, h, 0);
        } else {
            SpaceScene.View v = new SpaceScene.View();
            // Outside the intro the View keeps whatever values its constructor gives it.
            if (intro) introView(v, it);
            SpaceScene.INSTANCE.render(g, w, h, v);
        }

        float time = SpaceScene.INSTANCE.time();
        float mt = menuT();
        // out runs over the first 0.45s of launch. It fades the UI and pushes the badge left.
        float out = lt < 0 ? 0 : TitleArt.easeIn(TitleArt.span(lt, 0, 0.45f));
        if (mt >= 0) {
            float ui = TitleArt.clamp01(1 - out); // buttons fade before the warp
            drawLeft(g, mx, my, mt, ui, time);
            drawServerCard(g, w, mt, ui, time);
            drawFooter(g, w, h, mt, ui);
        }
        // logo: epic appearance during the intro, small badge / zoom-out otherwise
        if (intro) {
            drawIntroLogo(g, w, h, it, time);
        } else if (mt >= 0) {
            // At out = 0.5 and s = 1, the badge sits 70 px left of its spot at half alpha.
            drawBadge(g, logoX - out * 140f * s, logoY, logoSize, time, 1 - out);
        }
        // intro overlay: black fade, end flash, input hint
        if (intro) {
            // Full black at the intro's start, clear by 0.5s.
            float black = 1 - TitleArt.span(it, 0, 0.5f);
            if (introStart == 0) black = 1; // still behind the loading overlay
            TitleArt.rect(g, 0, 0, w, h, TitleArt.alpha(0, black));
            // Rises from 2.25s to 2.35s, then fades by 2.9s. At its peak it is drawn at 0.75
            // alpha.
            float flash = TitleArt.span(it, INTRO - 0.75f, INTRO - 0.65f)
                    * (1 - TitleArt.span(it, INTRO - 0.65f, INTRO - 0.1f));
            if (flash > 0) TitleArt.rect(g, 0, 0, w, h, TitleArt.alpha(0xF0F7FF, flash * 0.75f));
            // Logo sound at 1.0s. The flash sound below also stops the hum at 2.25s.
            if (!introSoundLogo && it >= 1.0f) {
                introSoundLogo = true;
                TravelFx.play("reference.dragonballssound", 1.0f, 0.80f);
            }
            if (!introSoundFlash && it >= INTRO - 0.75f) {
                introSoundFlash = true;
                TravelFx.stopSound(introHum);
                TravelFx.play("reference.aura_start", 1f, 0.80f);
            }
            // The skip hint fades in over 0.6–1.0s and out over 2.2–2.5s.
            float hint = TitleArt.span(it, 0.6f, 1.0f) * (1 - TitleArt.span(it, INTRO - 0.8f, INTRO - 0.5f));
            if (hint > 0) {
                Component msg = TitleText.get("evsatec.title.skip");
                // Right-aligned: the text width is scaled by the same 0.7 used to draw it.
                TitleArt.text(g, f_96547_, msg,
                        w - f_96547_.m_92852_(msg) * 0.7f - 8, h - 12, 0.7f,
                        TitleArt.alpha(0xFF9AA3BF, hint), false);
            }
        }
    }

    /** Camera script of the intro. */
    private static void introView(SpaceScene.View v, float t) {
        // slow cruise out of the star tunnel into open space
        float slow = TitleArt.easeOut(TitleArt.span(t, 0, 2.6f));
        // The intro's time windows: the cruise slows over 2.6s, warp drops over 1.7s, and the
        // tunnel clears over 1.3s.
        v.speed = Mth.m_14179_(slow, 1.9f, 0.03f);
        v.warp = 1 - TitleArt.easeOut(TitleArt.span(t, 0, 1.7f));
        v.nebula = TitleArt.span(t, 0.15f, 1.6f);
        v.nebulaZoom = Mth.m_14179_(slow, 1.5f, 1.06f);
        // galaxy: appears in the center, grows and settles into the hero position
        float move = TitleArt.easeInOut(TitleArt.span(t, INTRO - 1.1f, INTRO - 0.1f));
        v.galaxyX = Mth.m_14179_(move, 0.5f, 0.62f);
        v.galaxyY = Mth.m_14179_(move, 0.5f, 0.44f);
        v.galaxySize = Mth.m_14179_(TitleArt.easeOut(TitleArt.span(t, 0, 2.4f)), 0.1f, 1.15f)
                * Mth.m_14179_(move, 1.2f, 1.0f);
        v.galaxy = TitleArt.span(t, 0.05f, 0.7f);
        v.planets = TitleArt.span(t, INTRO - 0.7f, INTRO);
        v.tunnel = 1 - TitleArt.span(t, 0, 1.3f);
        v.shooting = TitleArt.span(t, INTRO - 0.5f, INTRO);
    }

    /** Badge zooming in from a distance with an energy burst behind it, then flying to the corner. */
    private void drawIntroLogo(GuiGraphics g, int w, int h, float t, float time) {
        // The badge appears in the 0.95–1.55s window and nothing is drawn before it.
        float appear = TitleArt.easeOutBack(TitleArt.span(t, 0.95f, 1.55f));
        if (appear <= 0) return;
        // Flight to the corner badge spot over 2.25–2.9s, the same moment the flash starts.
        float move = TitleArt.easeInOut(TitleArt.span(t, INTRO - 0.75f, INTRO - 0.1f));
        // The large badge is 44% of the height. It is also the base for placing the name under it.
        float bigSize = h * 0.44f;
        float size = Mth.m_14179_(move, bigSize * appear, logoSize);
        float x = Mth.m_14179_(move, w * 0.5f, logoX);
        float y = Mth.m_14179_(move, h * 0.44f, logoY);
        float a = TitleArt.span(t, 0.95f, 1.25f);
        // burst behind the badge while it zooms in
        float burst = TitleArt.span(t, 0.95f, 1.15f) * (1 - TitleArt.span(t, 1.15f, 1.9f));
        if (burst > 0) {
            TitleArt.glow(g, w * 0.5f, h * 0.44f, h * 1.6f, 0x9FE8FF, burst);
            TitleArt.flare(g, w * 0.5f, h * 0.44f, h * 2.0f, time * 20, 0xFFFFFF, burst);
        }
        drawBadge(g, x, y, size, time, a);
        // name reveal below the badge
        float name = TitleArt.span(t, 1.3f, 1.8f) * (1 - TitleArt.span(t, INTRO - 0.9f, INTRO - 0.6f));
        if (name > 0) {
            // spread starts at 12 and falls to 0 by 1.9s, so the letters close up as the name
            // fades in.
            float spread = (1 - TitleArt.easeOut(TitleArt.span(t, 1.3f, 1.9f))) * 12;
            float ny = h * 0.44f + bigSize * 0.5f + 8;
            TitleArt.textCentered(g, f_96547_, GalaxyUi.bold(spaced(TitleText.raw("evsatec.title.name_top"), spread)),
                    w * 0.5f, ny, 1.4f * s, TitleArt.alpha(0xFFF2F4FA, name), true);
            TitleArt.textCentered(g, f_96547_,
                    GalaxyUi.bold(spaced(TitleText.raw("evsatec.title.name_bottom"), spread)),
                    w * 0.5f, ny + 14 * s, 2.1f * s, TitleArt.alpha(0xFFFFC547, name), true);
        }
    }

    /** Intro typography: puts spaces between the characters, more the larger the spread. */
    private static String spaced(String text, float spread) {
        // A spread of 12 gives n = 3, so "AB" becomes "A   B". Any spread under 2 rounds to 0 and
        // returns the text as it is. Empty text stays empty.
        int n = Math.round(spread / 4f);
        if (n <= 0) return text;
        String gap = " ".repeat(n);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) sb.append(gap);
            sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    /** The logo: blue aura, gold ring, the mod's logo and a white twinkle. */
    private static void drawBadge(GuiGraphics g, float x, float y, float size, float time, float a) {
        // An alpha of zero or less skips all drawing.
        if (a <= 0) return;
        // pulse scales only the outer aura and the twinkle. The inner glow, ring and logo stay
        // steady.
        float pulse = 0.85f + 0.15f * Mth.m_14031_(time * 2f);
        TitleArt.glow(g, x, y, size * 1.9f, 0x6A4BFF, 0.45f * a * pulse);
        TitleArt.glow(g, x, y, size * 1.35f, 0x5FE0FF, 0.35f * a);
        TitleArt.ring(g, x, y, size * 0.50f, size * 0.535f, 0xFFFFC547, 0.9f * a, 0xFFFFC547, 0.25f * a, false);
        TitleArt.sprite(g, TitleArt.LOGO, x, y, size, size, 0, 1, 1, 1, a, false, 512, 512);
        TitleArt.flare(g, x + size * 0.36f, y - size * 0.36f, size * 0.5f, time * 30, 0xFFFFFF, 0.6f * a * pulse);
    }

    /** 0→1 slide-in progress of the left-hand column elements (stagger). */
    private float slide(float mt, int index) {
        // Index 0 moves over 0.2–0.65s and index 4 over 0.44–0.89s. Each index adds 0.06s.
        return TitleArt.easeOut(TitleArt.span(mt, 0.2f + index * 0.06f, 0.65f + index * 0.06f));
    }

    private void drawLeft(GuiGraphics g, int mx, int my, float mt, float ui, float time) {
        Font font = f_96547_;
        // This local copy shadows the field.
        float s = this.s;
        float x0 = 12 * s;

        // logo name: top line, bottom line bold in gold,
        // small tagline and an animated light sweep
        float nameIn = TitleArt.easeOut(TitleArt.span(mt, 0f, 0.5f)) * ui;
        // ui multiplies every element, so the whole column fades as the launch begins.
        if (nameIn > 0) {
            // Starts 20 px left of its resting spot and slides right as nameIn reaches 1.
            float tx = logoX + logoSize / 2 + 6 * s - (1 - nameIn) * 20;
            float ty = logoY - 22 * s;
            TitleArt.text(g, font, GalaxyUi.bold(TitleText.raw("evsatec.title.name_top")), tx, ty, 1.35f * s,
                    TitleArt.alpha(0xFFF2F4FA, nameIn), true);
            TitleArt.text(g, font, GalaxyUi.bold(TitleText.raw("evsatec.title.name_bottom")),
                    tx, ty + 12 * s, 2.0f * s, TitleArt.alpha(0xFFFFC547, nameIn), true);
            float lw = 112 * s;
            TitleArt.hgrad(g, tx, ty + 32.5f * s, tx + lw, ty + 33.5f * s,
                    0xFFFFC547, nameIn, 0xFFFFC547, 0f, false);
            // light sweep across the rule
            float shine = (time * 0.35f) % 1f;
            TitleArt.glow(g, tx + lw * shine, ty + 33.0f * s, 14 * s, 0xFFFFC547, 0.6f * nameIn);
            TitleArt.text(g, font, GalaxyUi.medium(TitleText.raw("evsatec.title.official")),
                    tx, ty + 36 * s, 0.72f * s, TitleArt.alpha(0xFF9AA3BF, nameIn), false);
        }

        // PLAY + menu buttons
        float bw = 150 * s;
        // The column starts at 40% of the height. m_6375_ uses the same origin and steps.
        float by = f_96544_ * 0.4f;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float k = slide(mt, i) * ui;
            // Hidden rows still move by their full height plus gap (30 + 4 and 17 + 4, times s),
            // so visible rows never jump.
            if (k <= 0) {
                by += (i == 0 ? 34 : 21) * s;
                continue;
            }
            float eased = k;
            // Slides in from off the left edge by the button width plus 30.
            float x = x0 - (1 - eased) * (bw + 30);
            float bh = (i == 0 ? 30 : 17) * s;
            // Hover is off during the intro and the launch. It tests the animated x, while clicks
            // test the fixed x0.
            boolean hover = !intro && launchStart == 0 && mx >= x && mx <= x + bw && my >= by && my <= by + bh;
            if (i == 0) drawPlay(g, font, x, by, bw, bh, hover, eased, time);
            else drawRow(g, font, e, x, by, bw, bh, hover, eased);
            by += bh + 4 * s;
        }

        // icon row under the buttons: squares with their icons (same visual
        // language as the play button), tooltip on hover
        by += 4 * s;
        // Squares are 17*s with 4*s gaps. The click handler uses the same sizes.
        float isz = 17 * s;
        for (int i = 0; i < icons.size(); i++) {
            Entry e = icons.get(i);
            float k = slide(mt, entries.size() + i) * ui;
            if (k <= 0) continue;
            // Icons slide in by 60 px.
            float x = x0 + i * (isz + 4 * s) - (1 - k) * 60;
            boolean hover = !intro && launchStart == 0
                    && mx >= x && mx <= x + isz && my >= by && my <= by + isz;
            TitleArt.panel(g, x, by, isz, isz, hover ? 0xD8172420 : 0xC00B1020,
                    k, 0xFF6FE3FF, hover ? 0.9f * k : 0f);
            TitleArt.icon(g, e.icon(), x + 3 * s, by + 3 * s, isz - 6 * s,
                    TitleArt.alpha(hover ? 0xFFFFFF : 0xC9D2EA, k));
            // The tooltip key is "evsatec.title.icon." plus the entry id.
            if (hover) tooltip(g, font, TitleText.get("evsatec.title.icon." + e.id()), x, by + isz + 3 * s);
        }
    }

    /** Small hover tooltip just below the icon. */
    private void tooltip(GuiGraphics g, Font font, Component text, float x, float y) {
        // Width is the text at 0.75 scale plus 4 px padding on each side.
        float tw = font.m_92852_(text) * 0.75f + 8;
        TitleArt.panel(g, x, y, tw, 11, 0xE0060912, 1f, 0xFFFFC547, 0.6f);
        TitleArt.text(g, font, text, x + 4, y + 2.5f, 0.75f, 0xFFF2F4FA, false);
    }

    /** Hero PLAY button: gold accent, pulsing play icon in a dark square, status line. */
    private void drawPlay(GuiGraphics g, Font font, float x, float y, float bw, float bh,
                          boolean hover, float a, float time) {
        float s = this.s;
        TitleArt.panel(g, x, y, bw, bh, hover ? 0xE8251E10 : 0xD81A160E, a, 0xFFFFC547, 0.9f * a);
        // accent bar
        TitleArt.rect(g, x, y, x + 1.5f * s, y + bh, TitleArt.alpha(0xFFFFC547, a));
        // play icon in a dark square
        float box = bh - 8 * s;
        float bx = x + 4 * s, bo = y + 4 * s;
        TitleArt.rect(g, bx, bo, bx + box, bo + box, TitleArt.alpha(hover ? 0x5A4416 : 0x3A2E14, a));
        float pulse = 0.75f + 0.25f * Mth.m_14031_(time * 4f);
        TitleArt.icon(g, TitleArt.ICON_PLAY, bx + box * 0.25f, bo + box * 0.22f, box * 0.56f,
                TitleArt.alpha(0xFFFFC547, a * (hover ? 1f : pulse)));
        // glow around the icon
        if (hover) {
            TitleArt.glow(g, bx + box / 2, bo + box / 2, box * 2.4f, 0xFFFFC547, 0.35f * a);
        }
        // labels
        float tx = bx + box + 6 * s + (hover ? 2 : 0);
        TitleArt.text(g, font, GalaxyUi.bold(TitleText.raw("evsatec.title.play").toUpperCase(Locale.ROOT)), tx,
                y + 5 * s, 1.08f * s, TitleArt.alpha(0xFFFFFF, a), true);
        ServerPing.State st = state();
        // One color for ONLINE, one for OFFLINE, and a third for any other state.
        int col = st == ServerPing.State.ONLINE ? 0xFF5CF08A
                : st == ServerPing.State.OFFLINE ? 0xFFFF6A4D : 0xFF9AA3BF;
        String status = statusText(st);
        // The status line sits 10*s above the button's bottom edge.
        float sy = y + bh - 10 * s;
        float dot = 0.6f + 0.4f * Mth.m_14031_(time * 5f);
        TitleArt.rect(g, tx, sy + 2 * s, tx + 3 * s, sy + 5 * s, TitleArt.alpha(col, a * dot));
        TitleArt.text(g, font, GalaxyUi.medium(status), tx + 5.5f * s, sy, 0.72f * s, TitleArt.alpha(col, a), false);
        // underline sweep
        float shine = (time * 0.45f) % 1f;
        // A fixed gradient underline spans 55–85% of the width. The glow sweeps across 10–90%.
        TitleArt.hgrad(g, x + bw * 0.55f, y + bh - 1, x + bw * 0.85f, y + bh,
                0xFFFFC547, 0f, 0xFFFFC547, 0.8f * a, true);
        TitleArt.glow(g, x + bw * (0.1f + 0.8f * shine), y + bh, 18 * s, 0xFFFFC547, 0.35f * a);
    }

    /** Compact menu row: icon, label, accent on hover, "server only" for locked entries. */
    private void drawRow(GuiGraphics g, Font font, Entry e, float x, float y, float bw, float bh,
                         boolean hover, float a) {
        float s = this.s;
        boolean locked = e.locked();
        // Locked rows never get hover styling, the accent bar or the label nudge.
        int bg = hover && !locked ? 0xD8172420 : 0xC00B1020;
        TitleArt.panel(g, x, y, bw, bh, bg, a, hover && !locked ? 0xFF6FE3FF : 0x4A5A80, hover && !locked ? 0.9f * a : 0.5f * a);
        if (hover && !locked) {
            TitleArt.rect(g, x, y, x + 1.5f * s, y + bh, TitleArt.alpha(0xFF6FE3FF, a));
        }
        int fg = locked ? 0x7A8098 : hover ? 0xFFFFFF : 0xDCE2F2;
        float isz = bh - 6 * s;
        TitleArt.icon(g, e.icon(), x + 4 * s, y + 3 * s, isz, TitleArt.alpha(fg, a));
        float tx = x + 7 * s + isz + (hover && !locked ? 2 : 0);
        TitleArt.text(g, font, GalaxyUi.medium(TitleText.raw("evsatec.title." + e.id()).toUpperCase(Locale.ROOT)), tx,
                y + (bh - 6.8f * s) / 2, 0.85f * s, TitleArt.alpha(fg, a), false);
        if (locked) {
            Component pill = GalaxyUi.medium(TitleText.raw("evsatec.title.server_only").toUpperCase(Locale.ROOT));
            // Pill width is the label at 0.66 scale plus 8*s. It is right-aligned with an 8*s
            // margin.
            float pw = font.m_92852_(pill) * 0.66f + 8 * s;
            float px = x + bw - pw - 8 * s;
            float pillY = y + 3.5f * s;
            TitleArt.rect(g, px, pillY, px + pw, y + bh - 3.5f * s, TitleArt.alpha(0x05070E, 0.8f * a));
            TitleArt.text(g, font, pill, px + 4 * s, pillY + (bh - 7 * s - 5.28f * s) / 2, 0.66f * s,
                    TitleArt.alpha(0xB8BED0, a), false);
        }
    }

    /** Top right: server card with live status and ping. */
    private void drawServerCard(GuiGraphics g, int w, float mt, float ui, float time) {
        // The card moves in over 0.3–0.8s from beyond the right edge, shifted by its width plus
        // 20.
        float k = TitleArt.easeOut(TitleArt.span(mt, 0.3f, 0.8f)) * ui;
        if (k <= 0) return;
        float s = this.s;
        float cw = 168 * s, ch = 30 * s;
        float x = w - cw - 10 * s + (1 - k) * (cw + 20);
        float y = 10 * s;
        TitleArt.panel(g, x, y, cw, ch, 0xC00B1020, k, 0xFF6FE3FF, 0.7f * k);
        // server mark: small logo badge (always the mod's own logo)
        float lsz = ch - 6 * s;
        TitleArt.sprite(g, TitleArt.LOGO_SMALL, x + 3 * s + lsz / 2, y + 3 * s + lsz / 2,
                lsz, lsz, 0, 1, 1, 1, k, false, 64, 64);
        float tx = x + lsz + 8 * s;
        ClientConfig.TitleMenu cfg = cfg();
        // Name used when there is no config.
        String name = cfg == null ? "Dragon Ball Galaxy" : cfg.serverName;
        TitleArt.text(g, f_96547_, GalaxyUi.bold(name.toUpperCase(Locale.ROOT)), tx,
                y + 5 * s, 0.82f * s, TitleArt.alpha(0xFFF2F4FA, k), false);
        ServerPing.State st = state();
        int col = st == ServerPing.State.ONLINE ? 0xFF5CF08A
                : st == ServerPing.State.OFFLINE ? 0xFFFF6A4D : 0xFF9AA3BF;
        TitleArt.rect(g, tx, y + 18.5f * s, tx + 3 * s, y + 21.5f * s, TitleArt.alpha(col, k));
        TitleArt.text(g, f_96547_, GalaxyUi.medium(statusText(st)), tx + 5.5f * s,
                y + 17 * s, 0.7f * s, TitleArt.alpha(col, k), false);
        // signal bars
        int bars = pingBars(st);
        // Five bars with heights of 3, 5, 7, 9 and 11 times s, all sharing a bottom edge at y +
        // 14*s.
        for (int i = 0; i < 5; i++) {
            float bx = x + cw - 26 * s + i * 3.5f * s;
            float bh = (3 + i * 2f) * s;
            // Lit bars all take one color chosen by the total count: 4 or more, 2–3, or 1.
            int c = i < bars ? (bars >= 4 ? 0xFF5CF08A : bars >= 2 ? 0xFFE15A : 0xFFFF6A4D) : 0x3A4260;
            TitleArt.rect(g, bx, y + 14 * s - bh, bx + 2.2f * s, y + 14 * s, TitleArt.alpha(c, k));
        }
        // The ms label shows only for ONLINE.
        if (st == ServerPing.State.ONLINE) {
            Component ms = Component.m_237113_(ping.ping() + " ms");
            TitleArt.text(g, f_96547_, ms, x + cw - 8 * s - f_96547_.m_92852_(ms) * 0.6f,
                    y + 18 * s, 0.6f * s, TitleArt.alpha(0xFF9AA3BF, k), false);
        }
    }

    private int pingBars(ServerPing.State st) {
        if (st != ServerPing.State.ONLINE) return 0;
        // 120 ms gives 4 bars, 300 ms gives 2, and 500 ms or more gives 1. Any state other than
        // ONLINE gives 0.
        long p = ping.ping();
        return p < 80 ? 5 : p < 150 ? 4 : p < 250 ? 3 : p < 500 ? 2 : 1;
    }

    private ServerPing.State state() {
        ClientConfig.TitleMenu cfg = cfg();
        // With no address configured, it reports ONLINE without asking the ping, so the online
        // color is shown. statusText shows the list text in this case.
        if (cfg == null || cfg.serverAddress == null || cfg.serverAddress.isBlank()) return ServerPing.State.ONLINE;
        return ping.state();
    }

    private String statusText(ServerPing.State st) {
        ClientConfig.TitleMenu cfg = cfg();
        if (cfg == null || cfg.serverAddress == null || cfg.serverAddress.isBlank())
            return TitleText.raw("evsatec.title.status.list");
        return switch (st) {
            case ONLINE -> {
                // An empty players string falls back to the plain online text.
                String players = ping.players();
                yield players.isEmpty() ? TitleText.raw("evsatec.title.status.online")
                        : TitleText.raw("evsatec.title.status.online_players", players);
            }
            case OFFLINE -> TitleText.raw("evsatec.title.status.offline");
            default -> TitleText.raw("evsatec.title.status.checking");
        };
    }

    /** Bottom corner: mod version + game version. */
    private void drawFooter(GuiGraphics g, int w, int h, float mt, float ui) {
        // The footer fades in over 0.6–1.0s of menu time.
        float k = TitleArt.span(mt, 0.6f, 1.0f) * ui;
        if (k <= 0) return;
        // The version is empty when the evsatec container is not found.
        String version = ModList.get().getModContainerById("evsatec")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("");
        Component text = Component.m_237113_("DB Galaxy " + version
                + "  ·  Minecraft " + SharedConstants.m_183709_().m_132493_());
        // Right-aligned with its width at the 0.62 draw scale, 9 px above the bottom.
        TitleArt.text(g, f_96547_, text, w - f_96547_.m_92852_(text) * 0.62f - 6, h - 9,
                0.62f, TitleArt.alpha(0x6E7896, k), false);
    }

    // ─── interacción ──────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // During the intro any click only skips it and is consumed.
        if (intro) {
            skipIntro();
            return true;
        }
        // Goes to super while launching, for buttons other than 0, or in the first 0.5s of menu
        // time. Rows still sliding in can be clicked at their final x0.
        if (launchStart != 0 || button != 0 || menuT() < 0.5f) return super.m_6375_(mx, my, button);
        float s = this.s;
        float x0 = 12 * s;
        float bw = 150 * s;
        // Must match drawLeft's origin, row heights and 4*s gaps, or clicks land on the wrong
        // entry.
        float y = f_96544_ * 0.4f;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float bh = (i == 0 ? 30 : 17) * s;
            if (mx >= x0 && mx <= x0 + bw && my >= y && my <= y + bh) {
                click(e);
                return true;
            }
            y += bh + 4 * s;
        }
        y += 4 * s;
        float isz = 17 * s;
        for (int i = 0; i < icons.size(); i++) {
            // Icon hit boxes use the resting x, without the slide offset.
            float x = x0 + i * (isz + 4 * s);
            if (mx >= x && mx <= x + isz && my >= y && my <= y + isz) {
                click(icons.get(i));
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // During the intro any key only skips it.
        if (intro) {
            skipIntro();
            return true;
        }
        // Enter/KP_Enter launches PLAY
        if ((key == 257 || key == 335) && launchStart == 0 && menuT() > 0.5f) {
            // Index 0 is PLAY, so this runs launch() through click().
            click(entries.get(0));
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    /**
     * Locked entries play a different sound and never run their action.
     */
    private void click(Entry e) {
        if (e.locked()) {
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.5f));
            return;
        }
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
        e.action().run();
    }

    /**
     * There are three outcomes: no address opens the server list, travel effects off connect now,
     * otherwise the timed travel starts.
     */
    private void launch() {
        ClientConfig.TitleMenu cfg = cfg();
        if (cfg == null || cfg.serverAddress == null || cfg.serverAddress.isBlank()) {
            f_96541_.m_91152_(new JoinMultiplayerScreen(this)); // behaves like a normal button
            return;
        }
        if (!TravelFx.enabled()) {
            connect();
            return;
        }
        // A non-zero launchStart makes launchT 0 or more. That switches the background to travel,
        // fades the UI, blocks hover and clicks, and after LAUNCH seconds triggers connect().
        launchStart = System.currentTimeMillis();
        TravelFx.start(cfg.serverName);
        TravelFx.play("reference.aura_start", 1.2f, 0.7f);
    }

    /**
     * Reads the config with no null check. Both callers reach it only after launch() has confirmed
     * a config with a non-blank address. The address is trimmed before it is parsed.
     */
    private void connect() {
        ClientConfig.TitleMenu cfg = cfg();
        String address = cfg.serverAddress.trim();
        ServerData data = new ServerData(cfg.serverName, address, false);
        ConnectScreen.m_278792_(this, f_96541_, ServerAddress.m_171864_(address), data, false);
    }
}
