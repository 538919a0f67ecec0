/*
 * Runs a client-side travel sequence while the game connects to a server: it launches a warp,
 * draws a travel HUD and progress bar, then shows an arrival blast with shake and sounds.
 * Screen-opening events start and cancel the flight. The client tick drives the state machine
 * through the shared static timestamps startMs, readyMs and arriveMs: readyMs is set once the
 * world is usable, arriveMs once MIN_TRAVEL has also passed, and stop() runs ARRIVAL seconds
 * later. Render events only read that state: they pick the travel scene before arrival and the
 * blast after it.
 */
package com.evsatec.client.title;

import com.evsatec.EvsaTec;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Cinematic loading sequence shown while connecting to a server:
 * a warp launch, a travel HUD over the loading screens, then an arrival
 * blast once the world is ready.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TravelFx {

    /** Seconds flown before landing may begin. */
    static final float MIN_TRAVEL = 3.4F;
    /** Seconds the arrival sequence lasts before the effect stops. */
    static final float ARRIVAL = 3.0F;

    private static final int STAGES = 5;
    private static final Random RANDOM = new Random();

    /**
     * True from start() until stop(); every event handler except onOpening and onLoggingOut
     * returns early while it is false.
     */
    private static boolean active;
    /**
     * Wall-clock launch time; travelSeconds() measures from here, so the whole travel timeline
     * restarts whenever start() runs.
     */
    private static long startMs;
    /**
     * Zero until the first tick that sees a level and player with no loading screen open; nonzero
     * pushes the progress estimate to at least 0.93 and switches the stage text to landing.
     */
    private static long readyMs;
    /**
     * Zero while travelling; once set it marks the arrival phase, and most handlers test it to
     * choose between travel and blast.
     */
    private static long arriveMs;
    private static boolean boomPlayed;
    private static String destination = "";
    /**
     * Smoothed progress-bar fill drawn each frame. It eases toward progress(t) instead of jumping,
     * and start() resets it to zero.
     */
    private static float shownProgress;
    @Nullable
    private static SoundInstance hum;
    private static long humCheckMs;

    private TravelFx() {}

    private static ClientConfig.TitleMenu cfg() {
        return GalaxyConfig.client().titleMenu;
    }

    public static boolean enabled() {
        ClientConfig.TitleMenu c = cfg();
        // A missing config counts as enabled, so the animation runs by default.
        return c == null || c.travelAnimation;
    }

    public static boolean active() {
        return active;
    }

    public static void start(String serverName) {
        // Ignores a repeat start while a flight is under way, so the timeline is not reset; a
        // flight that already arrived can be started again.
        if (active && arriveMs == 0L) return;
        active = true;
        startMs = System.currentTimeMillis();
        readyMs = 0L;
        arriveMs = 0L;
        boomPlayed = false;
        shownProgress = 0.0F;
        // Null becomes an empty string, so the HUD can upper-case it without a null check.
        destination = serverName == null ? "" : serverName;
        SpaceScene.INSTANCE.clearFlybys();
        play("reference.champions_dash_comet", 0.9F, 0.8F);
        // Stops any earlier hum before replacing the reference; otherwise a leftover loop from a
        // previous flight could keep playing with nothing able to stop it.
        stopSound(hum);
        hum = play("reference.turbo_loop", 0.8F, 0.5F);
    }

    /** Restarts the flight hum and resets its liveness check timer. */
    private static void restartHum() {
        stopSound(hum);
        hum = play("reference.turbo_loop", 0.8F, 0.5F);
        humCheckMs = System.currentTimeMillis();
    }

    public static void stop() {
        stopSound(hum);
        hum = null;
        active = false;
        readyMs = 0L;
        arriveMs = 0L;
        SpaceScene.INSTANCE.clearFlybys();
    }

    /** Seconds since the launch shot. */
    static float travelSeconds() {
        return (System.currentTimeMillis() - startMs) / 1000.0F;
    }

    /** Plays a mod sound as a UI sound; returns null if that fails. */
    @Nullable
    static SoundInstance play(String sound, float pitch, float volume) {
        // Any exception while building or playing the sound is swallowed, so a missing sound never
        // breaks the screen flow; callers must accept a null result.
        try {
            SoundEvent ev = SoundEvent.m_262824_(EvsaTec.id(sound));
            SoundInstance inst = SimpleSoundInstance.m_119755_(ev, pitch, volume);
            Minecraft.m_91087_().m_91106_().m_120367_(inst);
            return inst;
        } catch (Exception ignored) {
            return null;
        }
    }

    static void stopSound(@Nullable SoundInstance inst) {
        if (inst == null) return;
        try {
            Minecraft.m_91087_().m_91106_().m_120399_(inst);
        } catch (Exception ignored) {}
    }

    // --- screen / network feeds ---------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onOpening(ScreenEvent.Opening event) {
        // ConnectScreen begins or refreshes the flight. Reaching a menu screen before arrival
        // means the connection ended, so the effect is torn down.
        Screen next = event.getNewScreen();
        if (next instanceof ConnectScreen) {
            if (!enabled()) return;
            // A second ConnectScreen during the same flight keeps the timeline and only restarts
            // the sound.
            if (active && arriveMs == 0L) {
                // Already travelling: just restart the hum.
                restartHum();
            } else {
                ServerData data = Minecraft.m_91087_().m_91089_();
                ClientConfig.TitleMenu c = cfg();
                // Destination is taken from the current server entry's name if present, else the
                // configured serverName, else null, which start() turns into "".
                start(data != null && data.f_105362_ != null ? data.f_105362_ : c != null ? c.serverName : null);
            }
        } else if (active && arriveMs == 0L
                && (next instanceof DisconnectedScreen || next instanceof TitleScreen
                || next instanceof GalaxyTitleScreen || next instanceof JoinMultiplayerScreen)) {
            // Back at a menu before arriving: the connection failed or was cancelled.
            stop();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only an arrived flight is stopped on logout; before arrival, onOpening handles teardown
        // when a menu opens.
        if (arriveMs != 0L) stop();
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Work only once per tick, at the END phase, and only during a flight.
        if (event.phase != TickEvent.Phase.END || !active) return;
        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();

        // The world counts as ready only when both level and player exist and the open screen is
        // not one of the loading screens, so a level still shown behind ReceivingLevelScreen does
        // not count.
        if (readyMs == 0L && mc.f_91073_ != null && mc.f_91074_ != null
                && !loadingScreen(mc.f_91080_)) {
            readyMs = now;
        }

        // Every two seconds, restart the flight hum if it is no longer playing.
        if (arriveMs == 0L && hum != null && now - humCheckMs > 2000L) {
            humCheckMs = now;
            try {
                if (!mc.m_91106_().m_120403_(hum)) restartHum();
            } catch (Exception ignored) {
            }
        }

        // Arrival needs both a ready world and at least MIN_TRAVEL seconds of flight, so a fast
        // connect still shows 3.4 s of travel.
        if (readyMs != 0L && arriveMs == 0L && travelSeconds() >= MIN_TRAVEL) {
            arriveMs = now;
            play("reference.champions_orbs_converge", 1.3F, 0.7F);
        }

        if (arriveMs != 0L) {
            float sinceArrive = (now - arriveMs) / 1000.0F;
            // The boom fires once, 0.22 s after arrival; the same 0.22 s offset starts the camera
            // shake in onCamera and the pose shake in renderArrival, so the sound, shake and flash
            // begin together.
            if (!boomPlayed && sinceArrive >= 0.22F) {
                boomPlayed = true;
                stopSound(hum);
                hum = null;
                play("reference.champions_explosion_pop", 0.9F, 1.0F);
                play("reference.ki_explosion_impact", 0.75F, 0.8F);
            }
            // After ARRIVAL seconds (3.0) the effect ends; the welcome card has already faded by
            // about 2.96 s.
            if (sinceArrive >= ARRIVAL) {
                stop();
            }
        }

        // Give up if the world never becomes ready.
        if (arriveMs == 0L && readyMs == 0L && travelSeconds() > 120.0F) {
            stop();
        }
    }

    // --- rendering: over loading screens ------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderPre(ScreenEvent.Render.Pre event) {
        if (!active) return;
        Screen screen = event.getScreen();
        if (!loadingScreen(screen)) return;
        // Cancelling stops the loading screen from drawing its own background and text; the travel
        // scene replaces it.
        event.setCanceled(true);
        GuiGraphics g = event.getGuiGraphics();
        renderTravel(g, screen.f_96543_, screen.f_96544_, 1.0F);
        // Children are drawn again by hand because the screen's own render was cancelled; without
        // this loop the cancel button would vanish.
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof Renderable renderable) {
                renderable.m_88315_(g, event.getMouseX(), event.getMouseY(), event.getPartialTick());
            }
        }
    }

    /**
     * Draws the effect over other screens, pushed forward in depth so it sits
     * on top of the screen's contents.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPost(ScreenEvent.Render.Post event) {
        if (!active) return;
        Screen s = event.getScreen();
        // Loading screens are already handled in onRenderPre, and GalaxyTitleScreen is excluded
        // here, so this path covers any other screen shown while the flight is still active.
        if (loadingScreen(s) || s instanceof GalaxyTitleScreen) return;
        GuiGraphics g = event.getGuiGraphics();
        // The 900 translation on the depth axis is wrapped by the paired pose-stack calls before
        // and after, so it affects only this overlay.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 900.0F);
        renderOverWorld(g, s.f_96543_, s.f_96544_);
        g.m_280168_().m_85849_();
    }

    /** Draws the effect over the world when no screen is open. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGui(RenderGuiEvent.Post event) {
        // Runs only with no screen open; otherwise onRenderPost already drew the effect, and
        // drawing here too would double it.
        if (!active || Minecraft.m_91087_().f_91080_ != null) return;
        GuiGraphics g = event.getGuiGraphics();
        renderOverWorld(g, g.m_280182_(), g.m_280206_());
    }

    /** Camera shake after the arrival blast; skipped while steering a ship. */
    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (ShipControls.active()) return;
        if (!active || arriveMs == 0L) return;
        // Time is measured from the boom, 0.22 s after arrival, and the shake lasts 1.1 s from
        // there.
        float sinceArrive = (System.currentTimeMillis() - arriveMs) / 1000.0F - 0.22F;
        if (sinceArrive < 0.0F || sinceArrive > 1.1F) return;
        float amp = 1.0F - sinceArrive / 1.1F;
        // The amplitude is the square of the remaining fraction times 3.2: right at the boom it is
        // 3.2, so roll shifts by up to ±1.6; halfway (0.55 s) it is 0.5² × 3.2 = 0.8.
        amp *= amp * 3.2F;
        // Pitch and yaw get 60% of the roll jitter; new random offsets each frame produce the
        // shake.
        event.setRoll(event.getRoll() + (RANDOM.nextFloat() - 0.5F) * amp);
        event.setPitch(event.getPitch() + (RANDOM.nextFloat() - 0.5F) * amp * 0.6F);
        event.setYaw(event.getYaw() + (RANDOM.nextFloat() - 0.5F) * amp * 0.6F);
    }

    /**
     * The screens treated as loading: the travel scene replaces their rendering, and while one is
     * open the world is not counted as ready.
     */
    private static boolean loadingScreen(Screen s) {
        return s instanceof ConnectScreen || s instanceof ReceivingLevelScreen
                || s instanceof ProgressScreen || s instanceof GenericDirtMessageScreen;
    }

    private static void renderOverWorld(GuiGraphics g, int w, int h) {
        if (arriveMs == 0L) {
            renderTravel(g, w, h, 1.0F);
        } else {
            float sinceArrive = (System.currentTimeMillis() - arriveMs) / 1000.0F;
            renderArrival(g, w, h, sinceArrive);
        }
    }

    // --- travel scene + HUD --------------------------------------------------

    public static void renderTravel(GuiGraphics g, int w, int h, float uiAlpha) {
        // Every value below is a function of elapsed seconds, so the scene is the same for the
        // same t, apart from what SpaceScene keeps between frames.
        float t = travelSeconds();
        SpaceScene.View v = new SpaceScene.View();
        // Accelerate into warp.
        float go = TitleArt.easeInOut(TitleArt.span(t, 0.0F, 1.3F));
        // Within the first 1.3 s the scene speed ramps from 0.03 to 2.7 on an eased curve while
        // the warp effect fades in from 0.15 s.
        v.speed = Mth.m_14179_(go, 0.03F, 2.7F);
        v.warp = TitleArt.easeOut(TitleArt.span(t, 0.15F, 1.3F));
        v.nebula = 1.0F - 0.55F * v.warp;
        v.nebulaZoom = 1.06F + 0.5F * go;
        // Dive toward the galaxy while it fades out.
        float through = TitleArt.easeIn(TitleArt.span(t, 0.0F, 1.5F));
        // The galaxy centre slides from (0.62, 0.44) to screen centre and grows from 1.15 to 4.65
        // over 1.5 s while it fades out between 0.7 s and 1.5 s, which reads as flying into it.
        v.galaxyX = Mth.m_14179_(through, 0.62F, 0.5F);
        v.galaxyY = Mth.m_14179_(through, 0.44F, 0.5F);
        v.galaxySize = 1.15F + through * 3.5F;
        v.galaxy = 1.0F - TitleArt.span(t, 0.7F, 1.5F);
        v.planets = 1.0F - TitleArt.span(t, 0.0F, 0.6F);
        v.flyby = TitleArt.span(t, 1.1F, 1.6F);
        v.tunnel = TitleArt.span(t, 0.7F, 1.8F);
        v.shooting = 0.0F;

        // After arrival the travel scene keeps accelerating, doubling speed by 0.25 s, and the
        // tunnel is pushed toward a cap of 1.6; this matters while renderArrival still draws it
        // during its first 0.26 s.
        if (arriveMs != 0L) {
            float sinceArrive = (System.currentTimeMillis() - arriveMs) / 1000.0F;
            v.speed *= 1.0F + sinceArrive * 4.0F;
            v.tunnel = Math.min(1.6F, v.tunnel + sinceArrive * 3.0F);
        }
        SpaceScene.INSTANCE.render(g, w, h, v);
        // uiAlpha zero draws the scene alone; renderArrival passes a shrinking value to fade the
        // HUD out.
        if (uiAlpha > 0.0F) travelUi(g, w, h, t, uiAlpha);
    }

    private static void travelUi(GuiGraphics g, int w, int h, float t, float alpha) {
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        float in = TitleArt.easeOut(TitleArt.span(t, 0.4F, 1.1F)) * alpha;
        // Nothing of the HUD is drawn for the first 0.4 s of flight, so the launch is seen clean.
        if (in <= 0.0F) return;

        // Cinematic letterbox bars.
        float bar = h * 0.085F * in;
        TitleArt.rect(g, 0, 0, w, bar, 0xFF000000);
        TitleArt.rect(g, 0, h - bar, w, h, 0xFF000000);
        // Two mirrored gradients form a thin line on the top bar's lower edge that is brightest at
        // the centre and fades to both sides.
        TitleArt.hgrad(g, 0, bar - 0.5F, w / 2.0F, bar + 0.5F, 0xFF6FE3FF, 0, 0xFF6FE3FF, 0.6F * in, true);
        TitleArt.hgrad(g, w / 2.0F, bar - 0.5F, w, bar + 0.5F, 0xFF6FE3FF, 0.6F * in, 0xFF6FE3FF, 0, true);

        // Logo and destination server name.
        float lx = 10.0F + bar * 0.5F;
        TitleArt.sprite(g, TitleArt.LOGO_SMALL, lx, bar * 0.5F, bar * 0.8F, bar * 0.8F,
                0, 1, 1, 1, in, false, 64, 64);
        Component dest = TitleText.get("evsatec.title.travel.destination");
        TitleArt.text(g, font, dest.m_6881_().m_130948_(Style.f_131099_.m_131150_(GalaxyUi.FONT_MEDIUM)),
                lx + bar * 0.55F, bar * 0.5F - 8.0F, 0.75F, TitleArt.alpha(0xFF9AA3BF, in), false);
        TitleArt.text(g, font, GalaxyUi.bold(destination.toUpperCase(Locale.ROOT)),
                lx + bar * 0.55F, bar * 0.5F + 0.5F, 0.85F, TitleArt.alpha(0xFFFFC547, in), false);

        // Travel title + status.
        Component title = GalaxyUi.bold(TitleText.raw("evsatec.title.travel.title") + dots(t));
        // The title sits 17% of the height above the bottom bar; the stage line and progress bar
        // are laid out below it at fixed offsets of 17 and 31.
        float ty = h - bar - h * 0.17F;
        float pulse = 0.8F + 0.2F * Mth.m_14031_(t * 5.0F);
        TitleArt.glow(g, w / 2.0F, ty + 6.0F, h * 0.5F, 0x3A7BFF, 0.25F * in);
        TitleArt.textCentered(g, font, title, w / 2.0F, ty, 1.45F,
                TitleArt.alpha(0xFFF2F4FA, in * pulse), true);

        Component stage = GalaxyUi.medium(stageText(t));
        TitleArt.textCentered(g, font, stage, w / 2.0F, ty + 17.0F, 0.85F,
                TitleArt.alpha(0xFF6FE3FF, in), true);

        // Progress bar.
        float progress = progress(t);
        // Each frame moves 8% of the remaining gap, so from 0 toward a target of 0.5 the first
        // frame shows 0.04; the bar eases even when progress() jumps to 0.88 or 0.93.
        shownProgress += (progress - shownProgress) * 0.08F;
        // Bar width is 42% of the screen, capped at 220: a 400-wide screen gives 168, a 1000-wide
        // screen gives 220.
        float bw = Math.min(w * 0.42F, 220.0F);
        float bx = (w - bw) / 2.0F;
        float by = ty + 31.0F;
        TitleArt.rect(g, bx, by, bx + bw, by + 3.0F, TitleArt.alpha(0x0A1430, 0.85F * in));
        TitleArt.hgrad(g, bx, by, bx + bw * shownProgress, by + 3.0F,
                0xFFB27CFF, in, 0xFF6FE3FF, in, false);
        TitleArt.glow(g, bx + bw * shownProgress, by + 1.5F, 26.0F, 0xFF6FE3FF, 0.9F * in);
        Component pct = Component.m_237113_(Math.round(shownProgress * 100.0F) + "%");
        TitleArt.text(g, font, pct, bx + bw + 6.0F, by - 2.5F, 0.75F,
                TitleArt.alpha(0xFF9AA3BF, in), false);
    }

    /** Shrinks the connect screen's buttons into the bottom-right corner. */
    @SubscribeEvent
    public static void onInitPost(ScreenEvent.Init.Post event) {
        // Only a ConnectScreen initialised during a flight is changed; its widgets are moved to
        // the bottom-right corner so they stay clear of the centred HUD.
        if (!active || !(event.getScreen() instanceof ConnectScreen s)) return;
        for (GuiEventListener child : s.m_6702_()) {
            if (child instanceof AbstractWidget widget) {
                widget.m_93674_(Math.min(widget.m_5711_(), 80));
                widget.m_252865_(s.f_96543_ - widget.m_5711_() - 8);
                widget.m_253211_(s.f_96544_ - widget.m_93694_() - 2);
            }
        }
    }

    private static String dots(float t) {
        // Three steps per second, cycling through 0 to 3 dots: at t = 2.5, (int)7.5 = 7 and 7 % 4
        // = 3, giving "...".
        int n = (int) (t * 3.0F) % 4;
        return ".".repeat(n);
    }

    /** Estimated loading progress: never full until the world actually loads. */
    private static float progress(float t) {
        Minecraft mc = Minecraft.m_91087_();
        // Eased curve approaching 0.82 over time.
        float p = 0.82F * (1.0F - (float) Math.exp(-t / 2.4F));
        // Reaching ReceivingLevelScreen lifts the estimate to at least 0.88.
        if (mc.f_91080_ instanceof ReceivingLevelScreen) p = Math.max(p, 0.88F);
        if (readyMs != 0L) {
            // Once ready, progress climbs from 0.93 to 1.0 over the next 0.6 s; Math.max keeps it
            // from ever going backwards.
            p = Math.max(p, 0.93F + 0.07F * TitleArt.span((System.currentTimeMillis() - readyMs) / 1000.0F, 0.0F, 0.6F));
        }
        return p;
    }

    private static String stageText(float t) {
        Minecraft mc = Minecraft.m_91087_();
        // Real state wins over the timer: a ready world shows landing, receiving the level shows
        // orbit with the destination, and only otherwise is the stage chosen from elapsed time.
        if (readyMs != 0L) return TitleText.raw("evsatec.title.travel.stage.landing");
        if (mc.f_91080_ instanceof ReceivingLevelScreen) {
            return TitleText.raw("evsatec.title.travel.stage.orbit", destination);
        }
        // A new stage key every 1.5 s, clamped at 4: t = 3.2 gives stage 2, and t from 6 to 7.5
        // gives stage 4.
        int i = Math.min(4, (int) (t / 1.5F));
        // After the last stage, cycle through stages 2 to 4.
        if (t > 7.5F) i = 2 + (int) ((t - 7.5F) / 2.0F) % 3;
        return TitleText.raw("evsatec.title.travel.stage." + i);
    }

    // --- rendering: landing blast --------------------------------------------

    private static void renderArrival(GuiGraphics g, int w, int h, float s) {
        float cx = w / 2.0F;
        float cy = h / 2.0F;
        // Half the screen diagonal, the distance from centre to corner; all ring and line radii
        // are multiples of it so they reach past the corners.
        float diag = Mth.m_14116_(w * w + h * h) * 0.5F;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();

        // Screen shake: violent at impact, settling out.
        float shake = (1.0F - TitleArt.span(s, 0.22F, 0.9F)) * (s > 0.22F ? 5.0F : 0.0F);
        pose.m_252880_((RANDOM.nextFloat() - 0.5F) * shake, (RANDOM.nextFloat() - 0.5F) * shake, 0.0F);

        // Before 0.26 s the travel scene still shows under a swelling white flash that covers the
        // screen. After that the flash is replaced by the blast, timed from t = s − 0.26.
        if (s < 0.26F) {
            // Fade out the travel HUD while a white flash swells.
            float out = TitleArt.span(s, 0.0F, 0.15F);
            renderTravel(g, w, h, 1.0F - out);
            float swell = TitleArt.easeIn(TitleArt.span(s, 0.04F, 0.24F));
            TitleArt.glow(g, cx, cy, h * (0.5F + 3.0F * swell), 0xFFFFFF, swell);
            TitleArt.rect(g, -10, -10, w + 10, h + 10, TitleArt.alpha(0xF6FBFF, swell));
        } else {
            float t = s - 0.26F;
            // Shockwave front + white ring.
            float open = TitleArt.easeOut(TitleArt.span(t, 0.0F, 0.85F));
            float r = open * diag * 1.15F;
            // The white fill outside the shockwave front fades between 0.35 and 1.3 s after the
            // flash, showing the world underneath.
            float white = 1.0F - TitleArt.span(t, 0.35F, 1.3F);
            if (white > 0.0F) {
                TitleArt.ring(g, cx, cy, r, diag * 1.3F, 0xF6FBFF, white, 0xF6FBFF, white, false);
                float edge = h * 0.07F;
                TitleArt.ring(g, cx, cy, Math.max(0.0F, r - edge), r, 0xFF6FE3FF, 0.0F, 0xFFFFFF, 0.9F * white, true);
                TitleArt.ring(g, cx, cy, r, r + edge * 0.6F, 0xFFFFC547, 0.8F * white, 0xFFFFC547, 0.0F, true);
            }

            // Expanding echo rings.
            for (int i = 0; i < 3; i++) {
                float fade = TitleArt.span(t, i * 0.12F, 0.9F + i * 0.15F);
                if (fade <= 0.0F || fade >= 1.0F) continue;
                float rr = TitleArt.easeOut(fade) * diag * (1.25F + i * 0.2F);
                float wd = h * (0.05F - i * 0.01F);
                int col = i == 1 ? 0xFFFFC547 : 0xFF6FE3FF;
                float al = (1.0F - fade) * 0.85F;
                TitleArt.ring(g, cx, cy, Math.max(0.0F, rr - wd), rr, col, 0.0F, col, al, true);
                TitleArt.ring(g, cx, cy, rr, rr + wd * 0.3F, col, al, col, 0.0F, true);
            }

            // Burst lines.
            float lines = 1.0F - TitleArt.span(t, 0.15F, 0.9F);
            if (lines > 0.0F) {
                impactLines(g, w, h, cx, cy, diag, lines);
            }

            // Core flash.
            float core = 1.0F - TitleArt.span(t, 0.0F, 0.6F);
            TitleArt.glow(g, cx, cy, h * (1.2F + t), 0xFFFFFF, 0.9F * core);
            TitleArt.flare(g, cx, cy, h * (1.6F + t * 2.0F), t * 40.0F, 0xBFEFFF, 0.8F * core);

            // Welcome card.
            float show = TitleArt.span(t, 0.15F, 0.45F) * (1.0F - TitleArt.span(t, 2.1F, 2.7F));
            if (show > 0.0F) {
                Minecraft mc = Minecraft.m_91087_();
                Font font = mc.f_91062_;
                // The scale eases with an overshoot from 2.8 down to 2.1; the top line uses 55% of
                // it, and the welcome line sits below the scaled title.
                float sc = Mth.m_14179_(TitleArt.easeOutBack(TitleArt.span(t, 0.15F, 0.55F)), 2.8F, 2.1F);
                float ty = h * 0.3F;
                TitleArt.glow(g, cx, ty + 8.0F, h * 0.7F, 0x2A6BFF, 0.35F * show);
                TitleArt.textCentered(g, font, GalaxyUi.bold(TitleText.raw("evsatec.title.name_top")),
                        cx, ty - 12.0F, sc * 0.55F, TitleArt.alpha(0xFFF2F4FA, show), true);
                TitleArt.textCentered(g, font, GalaxyUi.bold(TitleText.raw("evsatec.title.name_bottom")),
                        cx, ty, sc, TitleArt.alpha(0xFFFFC547, show), true);
                // An empty name is used when the user object is absent, so the welcome text still
                // renders.
                String name = mc.m_91094_() != null ? mc.m_91094_().m_92546_() : "";
                TitleArt.textCentered(g, font, GalaxyUi.medium(TitleText.raw("evsatec.title.welcome", name)),
                        cx, ty + 9.0F * sc + 4.0F, 1.0F, TitleArt.alpha(0xFF6FE3FF, show), true);
            }
        }
        // Matches the push at the top, so the shake translation does not carry over to later
        // rendering.
        pose.m_85849_();
    }

    /** Burst streaks radiating from the centre, reseeded every 50 ms. */
    private static void impactLines(GuiGraphics g, int w, int h, float cx, float cy, float diag, float amount) {
        BufferBuilder b = TitleArt.begin(g, VertexFormat.Mode.TRIANGLES, true);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // The seed changes every 50 ms, so the 70 streaks hold still within a window and jump to
        // new angles about 20 times a second, giving a flicker rather than random noise each
        // frame.
        Random rnd = new Random((System.currentTimeMillis() / 50L) * 31L);
        for (int i = 0; i < 70; i++) {
            // A random angle over a full turn (2π radians).
            float ang = rnd.nextFloat() * 6.2831855F;
            float inner = diag * (0.55F + rnd.nextFloat() * 0.35F);
            float width = 0.006F + rnd.nextFloat() * 0.018F;
            float cosA = Mth.m_14089_(ang), sinA = Mth.m_14031_(ang);
            float cos0 = Mth.m_14089_(ang - width), sin0 = Mth.m_14031_(ang - width);
            float cos1 = Mth.m_14089_(ang + width), sin1 = Mth.m_14031_(ang + width);
            float outer = diag * 1.3F;
            // Each streak is one triangle: a transparent tip between 55% and 90% of the
            // half-diagonal, widening to a base at 1.3 times it, with a half-angle of 0.006–0.024
            // radians and alpha 0.8 times amount, so it reads as a tapered ray.
            TitleArt.v(b, m, cx + cosA * inner, cy + sinA * inner, 0xFFFFFF, 0.0F);
            TitleArt.v(b, m, cx + cos0 * outer, cy + sin0 * outer, 0xFFFFFF, 0.8F * amount);
            TitleArt.v(b, m, cx + cos1 * outer, cy + sin1 * outer, 0xFFFFFF, 0.8F * amount);
        }
        TitleArt.end(b);
    }
}
