package com.evsatec.client.title;

import com.evsatec.client.graphics.GraphicsScreen;
import com.evsatec.client.translate.TranslatorScreen;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.LanguageSelectScreen;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.ModListScreen;
import net.minecraftforge.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Title screen of EvsaTec: a space scene background with an opening intro on the
 * first open of a session, the Galaxy badge and name, the PLAY panel with the entry
 * row under it, a top bar with the music line, icon row, discord chip and server
 * status, the news cards, the last warrior card and the version footer.
 */
public class GalaxyTitleScreen extends Screen {

    /**
     * This is static, so it outlives screen instances. Reopening the title screen in the same
     * session goes straight to the menu.
     */
    private static boolean introSeen; // the full intro plays once per client session

    private static ClientConfig.TitleMenu cfg() {
        return GalaxyConfig.client().titleMenu;
    }

    private static final float INTRO = 3f;      // opening film length
    private static final float LAUNCH = 0.75f;  // PLAY to connect delay

    private final ServerPing ping = new ServerPing();
    private final List<Entry> entries = new ArrayList<>();
    private final List<Entry> icons = new ArrayList<>();

    private long introStart;       // wall clock, 0 = not started yet
    private boolean intro;         // first look, full opening film
    private long menuStart;        // wall clock the menu reveal begins, 0 = later
    private long launchStart;      // wall clock PLAY was pressed, 0 = idle
    private boolean launched;
    private boolean introSoundLogo; // intro sound cues, once per open
    private boolean introSoundFlash;
    private @Nullable SoundInstance introHum; // charge hum, stopped at the flash

    private float s;          // ui scale from the screen height
    private float logoX, logoY, logoSize; // the shared Galaxy title block anchor

    public GalaxyTitleScreen() {
        super(Component.m_237115_("evsatec.title.screen"));
        var t = cfg();
        // full opening film once per session when the config allows it
        intro = !introSeen && (t == null || t.intro);
    }

    @Override
    protected void m_7856_() {
        // ui scale from the screen height
        s = Mth.m_14036_(f_96544_ / 270f, 0.85f, 1.6f);
        logoSize = 64f * s;
        logoX = f_96543_ / 2f;
        // The top edge of the logo sits 26 × s below the screen top. At s 1 the center is at 26 +
        // 32 = 58.
        logoY = 26f * s + logoSize / 2f;
        entries.clear();
        icons.clear();
        var t = cfg();
        // Singleplayer is offered only when a config exists and allows it. A missing config hides
        // it.
        boolean single = t != null && t.allowSingleplayer;
        if (single)
            entries.add(new Entry("singleplayer", TitleArt.ICON_LOCK,
                    () -> f_96541_.m_91152_(new SelectWorldScreen(this)), false));
        entries.add(new Entry("options", TitleArt.ICON_GEAR,
                () -> f_96541_.m_91152_(new OptionsScreen(this, f_96541_.f_91066_)), false));
        entries.add(new Entry("graphics", TitleArt.ICON_GRAPHICS,
                () -> f_96541_.m_91152_(new GraphicsScreen(this)), false));
        entries.add(new Entry("mods", TitleArt.ICON_MODS,
                () -> f_96541_.m_91152_(new ModListScreen(this)), false));
        entries.add(new Entry("quit", TitleArt.ICON_POWER, () -> f_96541_.m_91395_(), false));
        icons.add(new Entry("language", TitleArt.ICON_GLOBE,
                () -> f_96541_.m_91152_(new LanguageSelectScreen(this, f_96541_.f_91066_, f_96541_.m_91102_())), false));
        icons.add(new Entry("accessibility", TitleArt.ICON_ACCESS,
                () -> f_96541_.m_91152_(new AccessibilityOptionsScreen(this, f_96541_.f_91066_)), false));
        icons.add(new Entry("translator", TitleArt.ICON_TRANSLATE,
                () -> f_96541_.m_91152_(new TranslatorScreen(false)), false));
        // resize jumps straight to the menu, never replays the opening
        if (!intro && menuStart == 0) menuStart = System.currentTimeMillis() - 400;
        // coming back after a launch, run the reveal again not frozen mid fade
        if (launched) {
            launched = false;
            launchStart = 0;
            // Without this reset a stale launchStart would keep hover and clicks off and the
            // travel effect would keep drawing. The 150 ms backdate restarts every reveal span
            // from near its beginning.
            menuStart = System.currentTimeMillis() - 150;
        }
    }

    @Override public boolean m_7043_() { return false; }
    @Override public boolean m_6913_() { return false; }

    @Override
    public void m_86600_() {
        var t = cfg();
        if (t != null) ping.tick(t.serverName, t.serverAddress);
        // Music is held back while the opening film plays.
        if (!intro) MenuMusic.titleTick(); // menu music only after the opening
    }

    @Override
    public void m_7861_() { ping.close(); TitleCine.closeTargets(); } // release the ping and cine targets

    // seconds since the intro, the menu reveal and the launch started
    private float introT() {
        // 13 s is past every span in the opening timeline, so all intro curves read as finished
        // once the intro is off.
        if (!intro) return 13f; // past the whole opening, skip reads as done
        // Time stays at 0 until render sees the loading overlay gone and stamps introStart.
        if (introStart == 0) return 0f; // still loading
        return (System.currentTimeMillis() - introStart) / 1000f;
    }
    /**
     * -1 means the phase has not started. Callers test for values of 0 or more before using it.
     */
    private float menuT() { return menuStart == 0 ? -1f : (System.currentTimeMillis() - menuStart) / 1000f; }
    private float launchT() { return launchStart == 0 ? -1f : (System.currentTimeMillis() - launchStart) / 1000f; }

    private void skipIntro() {
        // Repeated calls do nothing. menuStart is kept when the reveal has already begun.
        if (!intro) return;
        TravelFx.stopSound(introHum); // drop the charge hum with the skip
        intro = false;
        introSeen = true;
        if (menuStart == 0) menuStart = System.currentTimeMillis();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        var mc = f_96541_;
        int w = f_96543_, h = f_96544_;
        // apply the system language while no loading overlay is up
        if (mc.m_91265_() == null && TitleHooks.applyPcLanguage()) { /* applied */ }

        // start the intro and its charge hum once the loading overlay is gone
        if (intro && introStart == 0 && mc.m_91265_() == null) {
            introStart = System.currentTimeMillis();
            introHum = TravelFx.play("reference.ki_supernova_charge", 1.2f, 0.6f);
        }
        float it = introT();
        // the menu reveal starts near the end of the intro, then the intro hands over
        if (intro && it >= 2.45f && menuStart == 0) menuStart = System.currentTimeMillis(); // the menu fades in
        if (intro && it >= 3.4f) { intro = false; introSeen = true; } // hand over to the menu background
        float lt = launchT();
        // PLAY pressed: wait out the launch delay, then connect
        if (lt >= LAUNCH && !launched) { launched = true; connect(); }
        // during the launch the travel effect replaces the background
        if (lt >= 0f) {
            TravelFx.renderTravel(g, w, h, 0f);
        } else {
            var t = cfg();
            // space fight background after the intro when enabled and available,
            // otherwise the galaxy scene
            boolean fight = !intro && menuT() >= 0 && (t == null || t.fightScene)
                    && TitleFight.available();
            if (fight) {
                SpaceScene.INSTANCE.advance();
                TitleFight.renderBackground(g, f_96547_, w, h, TitleArt.easeInOut(TitleArt.span(menuT(), 0f, 1.1f)),
                        SpaceScene.INSTANCE.time());
            } else {
                // Resting menu camera. These match where introView ends at t of 2.9 s or more: x
                // 0.2, y 0.38, and size 1.15 × 0.74 ≈ 0.85, so the hand-over does not jump.
                var view = new SpaceScene.View();
                view.galaxyX = 0.2f;
                view.galaxyY = 0.38f;
                view.galaxySize = 0.85f;
                view.planets = 0f;
                view.horizon = 1f;
                if (intro) introView(view, it);
                SpaceScene.INSTANCE.render(g, w, h, view);
            }
        }
        float time = SpaceScene.INSTANCE.time();
        float mt = menuT();
        // menu and badge fade out while the launch runs
        float out = lt < 0 ? 0f : TitleArt.easeIn(TitleArt.span(lt, 0f, 0.45f));
        // Click areas are rebuilt from scratch on every frame. Clicks are tested against the areas
        // of the last drawn frame, so a hidden panel leaves no stale target.
        hits.clear();
        if (mt >= 0) {
            float ui = TitleArt.clamp01(1f - out);
            drawTop(g, mouseX, mouseY, mt, ui, time);
            drawCenter(g, mouseX, mouseY, mt, ui, time);
            drawNews(g, mt, ui);
            drawWarrior(g, mt, ui);
            drawFooter(g, w, h, mt, ui);
        }
        if (intro) {
            drawIntroLogo(g, w, h, it, time); // the logo itself flies and blooms during the opening
        } else if (mt >= 0) {
            // During the launch the badge rises by up to 120 × s pixels while it fades out.
            drawBadge(g, logoX, logoY - out * 120f * s, logoSize, time, 1f - out); // shared Galaxy title block
        }
        // opening overlays: fade up from black, one soft flash on the key beat
        if (intro) {
            // The black cover fades from full to none over the first 0.5 s of the intro.
            float black = 1f - TitleArt.span(it, 0f, 0.5f);
            if (introStart == 0) black = 1f; // first frames stay black while loading
            TitleArt.rect(g, 0, 0, w, h, TitleArt.alpha(0, black));
            // The flash ramps up from 2.25 s to 2.35 s and then decays until 2.9 s. At its peak it
            // covers 75 %.
            float flash = TitleArt.span(it, 2.25f, 2.35f) * (1f - TitleArt.span(it, 2.35f, 2.9f));
            if (flash > 0f) TitleArt.rect(g, 0, 0, w, h, TitleArt.alpha(0xF0F8FF, flash * 0.75f));
            // intro sound cues, once each
            if (!introSoundLogo && it >= 1f) { // galaxy logo appears
                introSoundLogo = true;
                TravelFx.play("reference.dragonballssound", 1f, 0.8f);
            }
            if (!introSoundFlash && it >= 2.25f) { // the flash
                introSoundFlash = true;
                TravelFx.stopSound(introHum); // charge hum out
                TravelFx.play("reference.aura_start", 1f, 0.8f);
            }
            // skip hint shows during the middle of the intro
            float hint = TitleArt.span(it, 0.6f, 1f) * (1f - TitleArt.span(it, 2.2f, 2.5f));
            if (hint > 0f) {
                Component skip = TitleText.get("evsatec.title.skip");
                // The text is right aligned at scale 0.7 with an 8 pixel margin.
                TitleArt.text(g, f_96547_, skip, w - f_96547_.m_92852_(skip) * 0.7f - 8f, h - 12f, 0.7f,
                        TitleArt.alpha(0xFF9AA3BF, hint), false);
            }
        }
    }

    // opening camera, t in seconds since the intro started: the warp slows down, the
    // galaxy grows in at the center, then moves to its menu spot on the left
    private static void introView(SpaceScene.View v, float t) {
        float slow = TitleArt.easeOut(TitleArt.span(t, 0f, 2.6f));
        // Speed eases from 1.9 down to 0.03 over 2.6 s.
        v.speed = Mth.m_14179_(slow, 1.9f, 0.03f);
        v.warp = 1f - TitleArt.easeOut(TitleArt.span(t, 0f, 1.7f));
        v.nebula = TitleArt.span(t, 0.15f, 1.6f);
        v.nebulaZoom = Mth.m_14179_(slow, 1.5f, 1.06f);
        float move = TitleArt.easeInOut(TitleArt.span(t, 1.9f, 2.9f));
        v.galaxyX = Mth.m_14179_(move, 0.5f, 0.2f);
        v.galaxyY = Mth.m_14179_(move, 0.5f, 0.38f);
        // Growth from 0.1 to 1.15 times a move factor from 1.2 to 0.74. At t 0 this gives 0.1 ×
        // 1.2 = 0.12.
        v.galaxySize = Mth.m_14179_(TitleArt.easeOut(TitleArt.span(t, 0f, 2.4f)), 0.1f, 1.15f) * Mth.m_14179_(move, 1.2f, 0.74f);
        v.galaxy = TitleArt.span(t, 0.05f, 0.7f);
        v.planets = 0f; // no planet flyby during the opening film
        v.horizon = TitleArt.span(t, 2.3f, 3f);
        v.tunnel = 1f - TitleArt.span(t, 0f, 1.3f);
        v.shooting = TitleArt.span(t, 2.5f, 3f);
    }

    // the logo during the opening: it pops in at the screen center with a glow burst
    // and a lens flare, shows the spaced name under it, then flies to the badge spot
    // and shrinks to the menu size on the way
    private void drawIntroLogo(GuiGraphics g, int w, int h, float t, float time) {
        float appear = TitleArt.easeOutBack(TitleArt.span(t, 0.95f, 1.55f));
        if (appear <= 0f) return;
        // The fly to the badge spot runs from 2.25 s to 2.9 s, the same window as the flash, which
        // hides the jump in scale.
        float move = TitleArt.easeInOut(TitleArt.span(t, 2.25f, 2.9f));
        float bigSize = h * 0.44f; // big logo size during the opening
        // At the end of the move, size, x and y equal the menu badge anchor, so drawBadge in the
        // menu picks up where this leaves off.
        float size = Mth.m_14179_(move, bigSize * appear, logoSize);
        float x = Mth.m_14179_(move, w * 0.5f, logoX);
        float y = Mth.m_14179_(move, h * 0.44f, logoY);
        float a = TitleArt.span(t, 0.95f, 1.25f);
        float burst = TitleArt.span(t, 0.95f, 1.15f) * (1f - TitleArt.span(t, 1.15f, 1.9f));
        if (burst > 0f) { // glow burst and lens flare as the logo appears
            TitleArt.glow(g, w * 0.5f, h * 0.44f, h * 1.6f, 0x9FE8FF, burst);
            TitleArt.flare(g, w * 0.5f, h * 0.44f, h * 2f, time * 20f, 0xFFFFFF, burst);
        }
        drawBadge(g, x, y, size, time, a);
        float name = TitleArt.span(t, 1.3f, 1.8f) * (1f - TitleArt.span(t, 2.1f, 2.4f));
        if (name > 0f) {
            // spread shrinks from 12 to 0. spaced turns it into round(spread / 4) spaces, so the
            // letters close in steps of 3, 2, 1 and 0 gaps.
            float spread = (1f - TitleArt.easeOut(TitleArt.span(t, 1.3f, 1.9f))) * 12f;
            float ny = h * 0.44f + bigSize * 0.5f + 8f; // just under the big logo
            TitleArt.textCentered(g, f_96547_, GalaxyUi.bold(spaced(TitleText.raw("evsatec.title.name_top"), spread)),
                    w * 0.5f, ny, 1.4f * s, TitleArt.alpha(0xFFF2F4FA, name), true);
            TitleArt.textCentered(g, f_96547_, GalaxyUi.bold(spaced(TitleText.raw("evsatec.title.name_bottom"), spread)),
                    w * 0.5f, ny + 14f * s, 2.1f * s, TitleArt.alpha(0xFFFFC547, name), true);
        }
    }

    private static String spaced(String text, float spread) {
        int n = Math.round(spread / 4f); // cheap letter spacing, closing as the spread shrinks
        // Below a spread of 2 the text is returned unchanged.
        if (n <= 0) return text;
        String gap = " ".repeat(n);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Gaps go only between characters, never before the first or after the last.
            if (i > 0) sb.append(gap);
            sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    // one shared Galaxy title block: faint violet halo, cyan inner hint, thin ring,
    // logo sprite (512 px texture), small lens flare
    private static void drawBadge(GuiGraphics g, float x, float y, float size, float time, float a) {
        if (a <= 0f) return;
        // pulse swings between 0.7 and 1.0.
        float pulse = 0.85f + 0.15f * Mth.m_14031_(time * 2f);
        TitleArt.glow(g, x, y, size * 1.9f, 0x6A4BFF, 0.45f * a * pulse);
        TitleArt.glow(g, x, y, size * 1.35f, 0x5FE0FF, 0.35f * a);
        TitleArt.ring(g, x, y, size * 0.5f, size * 0.535f, 0xFFFFC547, 0.9f * a, 0xFFFFC547, 0.25f * a, false);
        TitleArt.sprite(g, TitleArt.LOGO, x, y, size, size, 0f, 1, 1, 1, a, false, 512, 512);
        TitleArt.flare(g, x + size * 0.36f, y - size * 0.36f, size * 0.5f, time * 30f, 0xFFFFFF, 0.6f * a * pulse);
    }

    // menu entries and the click areas collected each frame; clicks test the
    // last drawn area first
    private record Entry(String id, ResourceLocation icon, Runnable action, boolean locked) {}
    /**
     * Stores corner coordinates. The click test includes the edges.
     */
    private record Hit(float x0, float y0, float x1, float y1, Runnable action, boolean locked) {}
    private final List<Hit> hits = new ArrayList<>();

    private boolean hover(int mx, int my, float x, float y, float w, float h) {
        // Nothing highlights during the intro or a running launch, matching the click gate.
        return !intro && launchStart == 0 && mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private void hit(float x, float y, float w, float h, Runnable action, boolean locked) {
        hits.add(new Hit(x, y, x + w, y + h, action, locked));
    }

    // top bar: music line and icon row on the left, discord chip and server
    // status on the right; everything slides in a touch from its side
    private void drawTop(GuiGraphics g, int mx, int my, float mt, float ui, float time) {
        // The top bar fades in between 0.25 s and 0.75 s of the menu and slides 40 pixels from the
        // left.
        float k = TitleArt.easeOut(TitleArt.span(mt, 0.25f, 0.75f)) * ui;
        if (k <= 0f) return;
        Font font = f_96547_;
        float s = this.s;
        float y = 8f * s;
        float hh = 14f * s;
        float sc = 0.62f * s;

        // music line: note, label, track name and wave bars when on
        var t = cfg();
        float x = 10f * s - (1f - k) * 40f;
        boolean on = t == null || t.menuMusic;
        Component label = GalaxyUi.bold(TitleText.raw(on ? "evsatec.title.music" : "evsatec.title.music_off"));
        boolean missing = on && MenuMusic.menuMissing();
        String track = on && !missing ? MenuMusic.menuName() : "";
        Component name = missing ? GalaxyUi.medium(Component.m_237113_(" \u00b7 ").m_7220_(TitleText.get("evsatec.title.music_missing")))
                : GalaxyUi.medium(track.isEmpty() ? "" : " \u00b7 " + track);
        float tw = font.m_92852_(label) * sc + font.m_92852_(name) * sc;
        // Left padding 7, gap to the label 7, text width, 13 for the wave bars when music is on,
        // then 6 trailing, all times s.
        float pw = 7f * s + 7f * s + tw + (on ? 13f * s : 0) + 6f * s;
        boolean hv = hover(mx, my, x, y, pw, hh);
        TitleArt.panel(g, x, y, pw, hh, hv ? 0xD8172038 : 0xC00B1020, k, 0xFF6FE3FF, (hv ? 0.9f : 0.45f) * k);
        TitleArt.text(g, font, Component.m_237113_("\u266A"), x + 6f * s, y + (hh - 7.2000003f * s) / 2f,
                0.8f * s, TitleArt.alpha(0xFFFFC547, k), false);
        float tx = x + 14f * s, ty = y + (hh - 8f * sc) / 2f;
        TitleArt.text(g, font, label, tx, ty, sc, TitleArt.alpha(on ? 0xFFF2F4FA : 0xFF9AA3BF, k), false);
        TitleArt.text(g, font, name, tx + font.m_92852_(label) * sc, ty, sc,
                TitleArt.alpha(missing ? 0xFF8A6A : 0xFF9AA3BF, k), false);
        if (on) { // live wave bars on the right, flat when paused
            boolean playing = MenuMusic.menuPlaying();
            float ex = tx + tw + 4f * s;
            for (int i = 0; i < 4; i++) {
                // Each bar has its own rate, 5, 6.7, 8.4 and 10.1, and a phase of i. Playing bars
                // reach 35 % to 100 % of 7 × s, while paused bars stay flat at 2 × s.
                float bh = playing ? (0.35f + 0.65f * Math.abs(Mth.m_14031_(time * (5f + i * 1.7f) + i))) * 7f * s : 2f * s;
                float bx = ex + i * 2.4f * s;
                // Bars are bottom aligned at 3.5 × s below the bar's middle, so they grow upward.
                TitleArt.rect(g, bx, y + hh / 2f + 3.5f * s - bh, bx + 1.5f * s, y + hh / 2f + 3.5f * s, TitleArt.alpha(0xFFFFC547, k));
            }
        }
        hit(x, y, pw, hh, MenuMusic::toggleMenu, false);
        if (hv) tooltip(g, font, TitleText.get(on ? "evsatec.title.music_tip_off" : "evsatec.title.music_tip_on"), x, y + hh + 3f * s);
        x += pw + 4f * s;

        // icon row: language · accessibility · translator
        for (Entry e : icons) {
            boolean ih = hover(mx, my, x, y, hh, hh);
            TitleArt.panel(g, x, y, hh, hh, ih ? 0xD8172038 : 0xC00B1020, k, 0xFF6FE3FF, (ih ? 0.9f : 0.45f) * k);
            TitleArt.icon(g, e.icon(), x + 3f * s, y + 3f * s, hh - 6f * s, TitleArt.alpha(ih ? 0xFFFFFF : 0xC9D2EA, k));
            hit(x, y, hh, hh, e.action(), false);
            if (ih) tooltip(g, font, TitleText.get("evsatec.title.icon." + e.id()), x, y + hh + 3f * s);
            x += hh + 3f * s;
        }

        // discord chip pinned top right, slides in from the right edge
        Component discord = GalaxyUi.bold(TitleText.raw("evsatec.title.discord"));
        float dw = font.m_92852_(discord) * sc + 14f * s;
        float dx = f_96543_ - 10f * s - dw + (1f - k) * 60f;
        boolean dh = hover(mx, my, dx, y, dw, hh);
        // The fallback link is used when there is no config or no configured link.
        String url = t != null && t.discordUrl != null ? t.discordUrl : "https://discord.gg/example";
        if (url == null || url.isBlank()) {
            // With no chip, dx is set so the status panel ends 10 × s from the right edge, just
            // like the chip would.
            dx = f_96543_ - 10f * s + 4f * s;
        } else {
            TitleArt.rect(g, dx, y, dx + dw, y + hh, TitleArt.alpha(dh ? 0x6B77FF : 0x5865F2, 0.95f * k));
            TitleArt.rect(g, dx, y, dx + dw, y + 1f, TitleArt.alpha(0xFFFFFF, 0.35f * k));
            TitleArt.text(g, font, discord, dx + 7f * s, y + (hh - 8f * sc) / 2f, sc, TitleArt.alpha(0xFFFFFF, k), false);
            // A trimmed copy is captured for the click action.
            String u = url.trim();
            hit(dx, y, dw, hh, () -> ConfirmLinkScreen.m_274480_(u, this, true), false);
        }

        // server status and live ping, left of the discord chip
        var st = state();
        // Green when online, red when offline, grey while checking.
        int col = st == ServerPing.State.ONLINE ? 0xFF5CF08A : st == ServerPing.State.OFFLINE ? 0xFFFF6A4D : 0xFF9AA3BF;
        Component status = GalaxyUi.medium(statusText(st));
        // Latency is shown only for an online server with a configured address.
        Component ping = st == ServerPing.State.ONLINE && t != null && t.serverAddress != null && !t.serverAddress.isBlank()
                ? GalaxyUi.medium("  " + this.ping.ping() + " ms") : Component.m_237119_();
        float sw = 12f * s + font.m_92852_(status) * sc + font.m_92852_(ping) * sc + 7f * s;
        float sx = dx - 4f * s - sw;
        TitleArt.panel(g, sx, y, sw, hh, 0xC00B1020, k, col, 0.45f * k);
        float dot = 0.6f + 0.4f * Mth.m_14031_(time * 5f);
        TitleArt.glow(g, sx + 7f * s, y + hh / 2f, 9f * s, col, 0.5f * k * dot);
        TitleArt.rect(g, sx + 5.5f * s, y + hh / 2f - 1.5f * s, sx + 8.5f * s, y + hh / 2f + 1.5f * s, TitleArt.alpha(col, k));
        TitleArt.text(g, font, status, sx + 12f * s, y + (hh - 8f * sc) / 2f, sc, TitleArt.alpha(0xFFF2F4FA, k), false);
        TitleArt.text(g, font, ping, sx + 12f * s + font.m_92852_(status) * sc, y + (hh - 8f * sc) / 2f, sc, TitleArt.alpha(0xFF9AA3BF, k), false);
    }

    // small dark tooltip box under a button
    private void tooltip(GuiGraphics g, Font font, Component text, float x, float y) {
        float tw = font.m_92852_(text) * 0.75f + 8f;
        TitleArt.panel(g, x, y, tw, 11f, 0xE0060912, 1f, 0xFFFFC547, 0.6f);
        TitleArt.text(g, font, text, x + 4f, y + 2.5f, 0.75f, 0xFFF2F4FA, false);
    }

    // center column: name block, the PLAY panel, then the entries in one row
    private void drawCenter(GuiGraphics g, int mx, int my, float mt, float ui, float time) {
        Font font = f_96547_;
        float s = this.s;
        float cx = f_96543_ / 2f;

        // name block under the shared Galaxy title block above (same anchor math)
        float nameIn = TitleArt.easeOut(TitleArt.span(mt, 0f, 0.5f)) * ui;
        float ny = logoY + logoSize / 2f + 6f * s;
        if (nameIn > 0) {
            float rise = (1f - nameIn) * 8f * s;
            TitleArt.textCentered(g, font, GalaxyUi.bold(TitleText.raw("evsatec.title.name_top")), cx, ny + rise,
                    0.95f * s, TitleArt.alpha(0xFFF2F4FA, nameIn), true);
            Component galaxy = GalaxyUi.bold(TitleText.raw("evsatec.title.name_bottom"));
            float gs = 2.3f * s;
            TitleArt.glow(g, cx, ny + 19f * s, 120f * s, 0xFFFFC547, 0.18f * nameIn);
            // A dark copy offset by 1.2 × s and 1.4 × s is drawn first as a shadow under the gold
            // name.
            TitleArt.textCentered(g, font, galaxy, cx + 1.2f * s, ny + 9.5f * s + 1.4f * s + rise, gs,
                    TitleArt.alpha(0x7A4E06, nameIn), false);
            TitleArt.textCentered(g, font, galaxy, cx, ny + 9.5f * s + rise, gs, TitleArt.alpha(0xFFFFC547, nameIn), false);
            var t = cfg();
            String addr = t != null && t.serverAddress != null ? t.serverAddress.trim() : "";
            String sub = TitleText.raw("evsatec.title.official") + (addr.isEmpty() ? "" : "  ·  " + addr.toUpperCase(Locale.ROOT));
            TitleArt.textCentered(g, font, GalaxyUi.medium(sub), cx, ny + 32f * s + rise, 0.55f * s, TitleArt.alpha(0xFF9AA3BF, nameIn), false);
        }

        // PLAY panel: gold gradient, sheen sweep across it, play glyph, labels
        float k = TitleArt.easeOutBack(TitleArt.span(mt, 0.35f, 0.85f)) * ui;
        float bw = 152f * s, bh = 27f * s;
        float bx = cx - bw / 2f, by = ny + 42f * s;
        if (k > 0) {
            float a = TitleArt.clamp01(k);
            boolean hv = hover(mx, my, bx, by, bw, bh);
            if (hv) TitleArt.glow(g, cx, by + bh / 2f, bw * 1.3f, 0xFFFFC547, 0.35f * a);
            TitleArt.glow(g, cx, by + bh, bw * 0.9f, 0xE3A41F, 0.25f * a);
            TitleArt.rect(g, bx, by, bx + bw, by + bh, TitleArt.alpha(hv ? 0xF0B530 : 0xE3A41F, a));
            TitleArt.rect(g, bx, by, bx + bw, by + bh * 0.5f, TitleArt.alpha(hv ? 0xFFE28C : 0xFFD976, 0.9f * a));
            TitleArt.rect(g, bx, by, bx + bw, by + 1f, TitleArt.alpha(0xFFF4CF, a));
            TitleArt.rect(g, bx, by + bh - 1f, bx + bw, by + bh, TitleArt.alpha(0x9A6A0E, a));
            // shine runs from -0.2 to 1.2 of the width, so the sheen starts and ends off the
            // panel. One sweep takes 1.4 / 0.32 ≈ 4.4 s.
            float shine = (time * 0.32f % 1.4f) - 0.2f;
            float sx0 = Mth.m_14036_(bx + bw * shine - 12f * s, bx, bx + bw);
            float sxm = Mth.m_14036_(bx + bw * shine, bx, bx + bw);
            float sx1 = Mth.m_14036_(bx + bw * shine + 12f * s, bx, bx + bw);
            // The clamps keep the sheen inside the panel. Zero-width halves at the edges are
            // skipped.
            if (sxm > sx0) TitleArt.hgrad(g, sx0, by, sxm, by + bh, 0xFFFFFF, 0f, 0xFFFFFF, 0.45f * a, true);
            if (sx1 > sxm) TitleArt.hgrad(g, sxm, by, sx1, by + bh, 0xFFFFFF, 0.45f * a, 0xFFFFFF, 0f, true);
            float box = bh - 8f * s;
            TitleArt.rect(g, bx + 5f * s, by + 4f * s, bx + 5f * s + box, by + 4f * s + box, TitleArt.alpha(0x1A1206, a));
            float pulse = 0.75f + 0.25f * Mth.m_14031_(time * 4f);
            TitleArt.icon(g, TitleArt.ICON_PLAY, bx + 5f * s + box * 0.25f, by + 4f * s + box * 0.22f,
                    box * 0.56f, TitleArt.alpha(0xFFFFC547, a * (hv ? 1f : pulse)));
            float tx = bx + 10f * s + box + (hv ? 2f : 0f);
            TitleArt.text(g, font, GalaxyUi.bold(TitleText.raw("evsatec.title.play").toUpperCase(Locale.ROOT)),
                    tx, by + 5f * s, 1.05f * s, TitleArt.alpha(0x1A1206, a), false);
            TitleArt.text(g, font, GalaxyUi.medium(TitleText.raw("evsatec.title.play_sub")),
                    tx, by + 17f * s, 0.55f * s, TitleArt.alpha(0x3A2A0A, a), false);
            hit(bx, by, bw, bh, this::launch, false);
        }

        // entries in one row right under PLAY, slides up with a short delay
        float rk = TitleArt.easeOut(TitleArt.span(mt, 0.5f, 1f)) * ui;
        if (rk <= 0) return;
        float rh = 15f * s, gap = 3f * s;
        float total = 0;
        for (Entry e : entries) total += rowWidth(e);
        // One gap fewer than entries. The list always holds at least four, so the count never goes
        // below zero.
        total += gap * (entries.size() - 1);
        float x = cx - total / 2f;
        float ry = by + bh + 5f * s + (1f - rk) * 6f * s;
        for (Entry e : entries) {
            float ew = rowWidth(e);
            boolean quit = "quit".equals(e.id());
            boolean hv = hover(mx, my, x, ry, ew, rh);
            int edge = quit ? 0xFFFF6A4D : 0xFF6FE3FF;
            TitleArt.panel(g, x, ry, ew, rh, hv ? 0xD8172038 : 0xC00B1020, rk, edge, (hv ? 0.9f : 0.4f) * rk);
            int fg = quit ? (hv ? 0xFFD0C6 : 0xFFB3A3) : (hv ? 0xFFFFFF : 0xDCE2F2);
            float isz = rh - 6f * s;
            TitleArt.icon(g, e.icon(), x + 4f * s, ry + 3f * s, isz, TitleArt.alpha(fg, rk));
            TitleArt.text(g, font, GalaxyUi.medium(TitleText.raw("evsatec.title." + e.id())),
                    x + 7f * s + isz, ry + (rh - 8f * 0.68f * s) / 2f, 0.68f * s, TitleArt.alpha(fg, rk), false);
            hit(x, ry, ew, rh, e.action(), e.locked());
            x += ew + gap;
        }
    }

    // width of one row entry from its label, with a minimum per entry
    private float rowWidth(Entry e) {
        float s = this.s;
        Component label = GalaxyUi.medium(TitleText.raw("evsatec.title." + e.id()));
        // Width is 7 + 9 + 7 times s of padding plus the label at 0.68 × s, but at least 36 × s
        // for quit and 46 × s for the others.
        return Math.max("quit".equals(e.id()) ? 36f * s : 46f * s,
                7f * s + 9f * s + f_96547_.m_92852_(label) * 0.68f * s + 7f * s);
    }

    // news cards pinned bottom left, one small card per news id defined in the lang
    // file (evsatec.title.news.N.*, N = 1..3); nothing is drawn when no id exists.
    // Cards split the block width between the existing ids.
    private void drawNews(GuiGraphics g, float mt, float ui) {
        float k = TitleArt.easeOut(TitleArt.span(mt, 0.6f, 1.1f)) * ui;
        if (k <= 0) return;
        Font font = f_96547_;
        float s = this.s;
        int count = 0;
        for (int i = 1; i <= 3; i++)
            if (I18n.m_118936_("evsatec.title.news." + i + ".title")) count++;
        if (count == 0) return; // no news defined, draw nothing, not even the label
        float area = Math.min(f_96543_ * 0.46f, 250f * s); // fixed-width block anchored bottom-left
        float gap = 3f * s;
        // Example at s 1 and a width of 480: area is min(220.8, 250) = 220.8, and three cards give
        // (220.8 - 6) / 3 = 71.6 each.
        float cw = (area - gap * (count - 1)) / count;
        float ch = 40f * s;
        float x = 10f * s - (1f - k) * 30f;
        float y = f_96544_ - 9f * s - ch;
        // floating section label with a gold count chip, no box
        Component title = GalaxyUi.bold(TitleText.raw("evsatec.title.news"));
        TitleArt.text(g, font, title, x, y - 10f * s, 0.62f * s, TitleArt.alpha(0xFFFFC547, k), false);
        Component badge = GalaxyUi.bold(TitleText.raw("evsatec.title.news_count", count));
        float bx = x + font.m_92852_(title) * 0.62f * s + 4f * s;
        float bwid = font.m_92852_(badge) * 0.5f * s + 6f * s;
        TitleArt.rect(g, bx, y - 10.5f * s, bx + bwid, y - 4f * s, TitleArt.alpha(0xFFFFC547, k));
        TitleArt.text(g, font, badge, bx + 3f * s, y - 9.5f * s, 0.5f * s, TitleArt.alpha(0x1A1206, k), false);
        int[] colors = { 0x8FD3FF, 0xFFB347, 0xDCE2F2 }; // blue, orange, soft grey
        int n = 0;
        for (int i = 1; i <= 3; i++) {
            String base = "evsatec.title.news." + i;
            if (!I18n.m_118936_(base + ".title")) continue;
            // Colors follow the drawn position n, not the id, so gaps in the ids keep the order
            // blue, orange, grey.
            int col = colors[n % colors.length];
            float cx = x + n * (cw + gap);
            TitleArt.panel(g, cx, y, cw, ch, 0xD80B1020, k, col, 0.55f * k);
            // tag at the top, title and body under it, whole block left aligned
            TitleArt.text(g, font, GalaxyUi.bold(TitleText.raw(base + ".tag")), cx + 5f * s, y + 4f * s,
                    0.5f * s, TitleArt.alpha(col, k), false);
            TitleArt.text(g, font, GalaxyUi.bold(TitleText.raw(base + ".title")), cx + 5f * s, y + 10f * s,
                    0.78f * s, TitleArt.alpha(0xFFF2F4FA, k), false);
            // wrapped body clipped to at most three lines
            wrapped(g, font, TitleText.raw(base + ".text"), cx + 5f * s, y + 19.5f * s, cw - 10f * s, 0.52f * s,
                    TitleArt.alpha(0xB8C0D8, k), 3);
            n++;
        }
    }

    // last warrior card pinned bottom right, same card look as the news: player
    // face and name, then the last recorded race, level and form, or an empty state
    private void drawWarrior(GuiGraphics g, float mt, float ui) {
        float k = TitleArt.easeOut(TitleArt.span(mt, 0.7f, 1.2f)) * ui;
        if (k <= 0) return;
        Font font = f_96547_;
        float s = this.s;
        float cw = 124f * s, ch = 40f * s;
        float x = f_96543_ - 10f * s - cw + (1f - k) * 40f;
        float y = f_96544_ - 9f * s - ch;
        TitleArt.panel(g, x, y, cw, ch, 0xD80B1020, k, 0xFFFFC547, 0.6f * k);
        // player face in a thin gold frame, faded with the card
        int face = Math.round(24f * s);
        // Rounded to whole pixels for the face and its frame.
        int fx = Math.round(x + 6f * s), fy = Math.round(y + (ch - face) / 2f);
        TitleArt.rect(g, fx - 1f, fy - 1f, fx + face + 1f, fy + face + 1f, TitleArt.alpha(0xFFFFC547, k));
        RenderSystem.enableBlend();
        // The face takes the card fade through the shader color. The reset right after keeps later
        // draws from inheriting the alpha.
        RenderSystem.setShaderColor(1f, 1f, 1f, k);
        PlayerFaceRenderer.m_280354_(g, TitleFight.skin(), fx, fy, face);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        float tx = fx + face + 6f * s;
        float tw = x + cw - 5f * s - tx;
        TitleArt.text(g, font, GalaxyUi.bold(TitleText.raw("evsatec.title.warrior")), tx, y + 5f * s,
                0.5f * s, TitleArt.alpha(0xFFFFC547, k), false);
        TitleArt.text(g, font, GalaxyUi.bold(f_96541_.m_91094_().m_92546_()), tx, y + 11f * s,
                0.85f * s, TitleArt.alpha(0xFFF2F4FA, k), false);
        var t = cfg();
        // A missing time, race or config shows the empty state.
        if (t == null || t.lastWarriorMs <= 0 || t.lastWarriorRace == null || t.lastWarriorRace.isEmpty()) {
            // no warrior recorded yet
            wrapped(g, font, TitleText.raw("evsatec.title.warrior_none"), tx, y + 21f * s, tw,
                    0.5f * s, TitleArt.alpha(0xB8C0D8, k), 2);
            return;
        }
        // race and level plus the form when one was recorded
        String race = TitleText.raw("race.dragonminez." + t.lastWarriorRace);
        // Thousands are grouped with dots, for example 12345 becomes "12.345".
        String n = String.format(Locale.ROOT, "%,d", t.lastWarriorLevel).replace(',', '.');
        String line = TitleText.raw("evsatec.title.warrior_line", race, n);
        if (t.lastWarriorForm != null && !t.lastWarriorForm.isEmpty())
            line += " · " + TitleText.text(pretty(t.lastWarriorForm));
        wrapped(g, font, line, tx, y + 21f * s, tw, 0.55f * s, TitleArt.alpha(0xDCE2F2, k), 1);
        // second line: when it was, so an hour old snapshot reads as an hour old
        long ago = Math.max(0, System.currentTimeMillis() - t.lastWarriorMs) / 60_000L;
        String when = ago < 60 ? TitleText.raw("evsatec.title.ago.min", Math.max(1, ago))
                : ago < 1_440 ? TitleText.raw("evsatec.title.ago.h", ago / 60)
                : TitleText.raw("evsatec.title.ago.d", ago / 1_440);
        TitleArt.text(g, font, GalaxyUi.medium(TitleText.raw("evsatec.title.warrior_seen", when)),
                tx, y + 30f * s, 0.5f * s, TitleArt.alpha(0xFF9AA3BF, k), false);
    }

    // form id to a display name: the last dotted part, underscores to spaces,
    // first letter upper case
    private static String pretty(String form) {
        String f = form;
        int dot = f.lastIndexOf('.');
        // Example: "forms.super_form" becomes "Super form". An id ending in a dot gives an empty
        // string.
        if (dot >= 0) f = f.substring(dot + 1);
        f = f.replace('_', ' ');
        return f.isEmpty() ? f : Character.toUpperCase(f.charAt(0)) + f.substring(1);
    }

    // medium text wrapped to maxW (unscaled units) and drawn at the given scale,
    // clipped to maxLines so the cards keep their fixed height
    private static void wrapped(GuiGraphics g, Font font, String text,
                                float x, float y, float maxW, float scale, int argb, int maxLines) {
        if (text == null || text.isEmpty() || maxW <= 0) return;
        List<FormattedCharSequence> lines =
                font.m_92923_(GalaxyUi.medium(text), Math.max(10, (int) (maxW / scale)));
        // Each pose change here is undone before return, so later draws keep their own transform.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        for (int i = 0; i < lines.size() && i < maxLines; i++)
            g.m_280649_(font, lines.get(i), 0, i * 10, argb, false);
        g.m_280168_().m_85849_();
    }

    // version footer bottom center, fades in last
    private void drawFooter(GuiGraphics g, int w, int h, float mt, float ui) {
        float k = TitleArt.span(mt, 0.6f, 1f) * ui;
        if (k <= 0) return;
        // The version stays empty when the mod container is not found.
        String version = ModList.get().getModContainerById("evsatec")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("");
        Component text = Component.m_237113_("DB Galaxy " + version
                + "  ·  Minecraft " + SharedConstants.m_183709_().m_132493_());
        TitleArt.textCentered(g, f_96547_, text, w / 2f, h - 8f, 0.6f, TitleArt.alpha(0x6E7896, k), false);
    }

    // the live status only applies to a configured server address; without one
    // PLAY opens the vanilla server list and the status shows a static label
    private ServerPing.State state() {
        var c = cfg();
        return c == null || c.serverAddress == null || c.serverAddress.isBlank()
                ? ServerPing.State.ONLINE : ping.state();
    }

    private String statusText(ServerPing.State st) {
        var c = cfg();
        if (c == null || c.serverAddress == null || c.serverAddress.isBlank()) return TitleText.raw("evsatec.title.status.list");
        return switch (st) {
            case ONLINE -> {
                String n = ping.players();
                // An empty player string falls back to the plain online label.
                yield n.isEmpty() ? TitleText.raw("evsatec.title.status.online")
                        : TitleText.raw("evsatec.title.status.online_players", n);
            }
            case OFFLINE -> TitleText.raw("evsatec.title.status.offline");
            default -> TitleText.raw("evsatec.title.status.checking");
        };
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // While the intro runs, any click only skips it and is consumed.
        if (intro) { skipIntro(); return true; }
        // A running launch, any button but the left one, or less than half a second of menu reveal
        // passes the click on without touching the menu areas.
        if (launchStart != 0 || button != 0 || menuT() < 0.5f) return super.m_6375_(mx, my, button);
        // The loop walks backwards, so where areas overlap, the one drawn last wins.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (mx >= hit.x0() && mx <= hit.x1() && my >= hit.y0() && my <= hit.y1()) {
                // A locked entry only plays its sound. Its action never runs, but the click is
                // still consumed.
                if (hit.locked()) {
                    f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.5f));
                } else {
                    f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1f));
                    hit.action().run();
                }
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Any key skips the intro. Enter needs menuT strictly above 0.5 s, where a mouse click
        // accepts 0.5 s itself.
        if (intro) { skipIntro(); return true; }
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && launchStart == 0 && menuT() > 0.5f) {
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1f));
            launch();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    // PLAY: with a configured server address run the travel effect, then connect
    // (or connect at once when the effect is off); otherwise open the server list
    private void launch() {
        var c = cfg();
        if (c == null || c.serverAddress == null || c.serverAddress.isBlank()) {
            f_96541_.m_91152_(new JoinMultiplayerScreen(this));
            return;
        }
        // Here launchStart stays 0, so the render loop never starts the travel background or a
        // second connect.
        if (!TravelFx.enabled()) { connect(); return; } // travel effect off: join at once
        // From this moment render draws the travel effect and calls connect after LAUNCH seconds,
        // for example 750 ms later.
        launchStart = System.currentTimeMillis();
        TravelFx.start(c.serverName);
        TravelFx.play("reference.aura_start", 1.2f, 0.7f);
    }

    // connect to the configured server through the vanilla connect screen
    private void connect() {
        // Precondition: the config and its server address are non-null. Both callers only get here
        // after launch checked that the address is not blank.
        var c = cfg();
        String address = c.serverAddress.trim();
        ConnectHelp.attempt(address);
        ServerData data = new ServerData(c.serverName, address, false);
        ConnectScreen.m_278792_(this, f_96541_, ServerAddress.m_171864_(address), data, false);
    }
}
