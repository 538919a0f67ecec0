package com.evsatec.client;

import com.evsatec.client.clash.ClashCamera;
import com.evsatec.client.clash.ClashFx;
import com.evsatec.client.clash.ClashHud;
import com.evsatec.client.clash.ClashSession;
import com.evsatec.client.combatfx.CamFeel;
import com.evsatec.client.combatfx.ScreenFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.ClashEndS2C;
import com.evsatec.net.ClashStartS2C;
import com.evsatec.net.ClashStateS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Drives the client side of a power clash. Two flows feed off the same wire:
 *
 * <p><b>Cinematic</b> (when {@link ClashFx} is on): the {@link ClashScreen} with the clash
 * camera, HUD and screen effects, and a staged finisher that strikes after the hold.
 * Bystanders get their view of the clash via {@link ClashFx}.
 *
 * <p><b>Legacy</b>: the classic screen with a light camera shake.
 *
 * <p>{@link ClashSession} is the single state record both flows read.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ClashClient {

    /** Abort when no server state arrived for this long. */
    private static final long STATE_TIMEOUT_MS = 3500L;
    /** How long the camera follows after the strike before going home, per result. */
    private static final long FOLLOW_WIN_MS = 150L;
    /**
     * The winner's camera returns home soonest, the loser's lingers longest, and a draw sits
     * between.
     */
    private static final long FOLLOW_LOSE_MS = 650L;
    private static final long FOLLOW_DRAW_MS = 450L;
    /** Reopen the grab screen if the player closed it mid-press (e.g. inventory key). */
    private static long lastReopenMs;

    public static final long BANNER_MS = 1600L;

    static @Nullable ClashScreen screen;

    private static @Nullable ClashSession session;

    private ClashClient() {
    }

    public static @Nullable ClashSession session() {
        return session;
    }

    // -------------------------------------------------------------------------
    // Packet handling
    // -------------------------------------------------------------------------

    public static void start(ClashStartS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        // Bystanders only get the distant view from ClashFx; the local session is untouched.
        if (msg.role == 0) {
            if (ClashFx.on()) {
                ClashFx.watch(msg, false);
            }
            return;
        }

        // Supersede anything live (re-clash chains, rematch).
        if (session != null) {
            // Aborting first clears the old camera, screen and HUD so the new session starts
            // clean.
            abort();
        }

        boolean cinematic = ClashFx.on();
        Entity opponent = mc.f_91073_.m_6815_(msg.opponentId());
        Component name = opponent != null ? opponent.m_5446_() : Component.m_237113_("?");
        // Participants share the bystander view; the session gets the local player's
        // color first and the rival's second.
        com.evsatec.client.clash.ClashView view = cinematic ? ClashFx.watch(msg, true) : null;
        int colorA = view != null ? view.colorA : ClashFx.bright(msg.colorA);
        // Without a shared view, B's color is pushed to contrast with A's.
        int colorB = view != null ? view.colorB : ClashFx.contrast(colorA, ClashFx.bright(msg.colorB));
        boolean iAmA = msg.role == 1;
        ClashSession s = new ClashSession(
            msg, cinematic, name, mc.f_91074_.m_5446_(),
            iAmA ? colorA : colorB, iAmA ? colorB : colorA);
        s.view = view;
        if (opponent != null) {
            s.rivalPos = opponent.m_20182_();
        }
        session = s;
        screen = new ClashScreen(s);
        mc.m_91152_(screen);

        if (cinematic) {
            // Take the camera immediately; the HUD entry and the focus lines carry the reveal.
            ClashCamera.tryStart(s);
            ClashHud.begin(s);
            ScreenFx.letterbox(400);
            ScreenFx.flash(0xFFFFFF, 0.35f, 160);
            ScreenFx.focusLines(0.7f, 360);
            CamFeel.shake(0.3f);
        }
    }

    public static void state(ClashStateS2C msg) {
        ClashSession s = session;
        // State for another clash, or for one already finished, is ignored.
        if (s == null || s.clashId != msg.clashId || s.finished) {
            return;
        }
        s.applyState(msg);
    }

    public static void end(ClashEndS2C msg) {
        // Beams first — they belong to this client regardless of what this session became.
        ClashFx.end(msg.clashId, msg.winner, msg.holdTicks);
        ClashSession s = session;
        if (s == null || s.clashId != msg.clashId) {
            return;
        }
        if (!s.cinematic) {
            // Legacy takes its closing cue from the server's end message.
            if (screen != null && screen.s == s) {
                screen.finishLegacy(msg.result);
            } else {
                session = null;
            }
            return;
        }
        // Result 3 or a negative winner means no winner.
        if (msg.result == 3 || msg.winner < 0) {
            // No winner — unwind without a strike.
            abort();
            return;
        }
        // A repeated end message after the finisher has begun is ignored.
        if (s.finished) {
            return;
        }
        // The finisher holds first and strikes later; with no hold it strikes immediately.
        s.finish(msg.result, msg.winner, msg.holdTicks);
        ClashSession.sound(SoundEvents.f_215762_, 0.9f, 0.8f);
        ClashSession.sound(SoundEvents.f_11738_, 0.6f, 0.45f);
        // The vignette spans the hold plus 300 ms, so 20 ticks gives 1300 ms.
        ScreenFx.vignette(0, 0.55f, (int) (s.holdTicks * 50L + 300));
        CamFeel.shake(0.25f);
        CamFeel.fov(-0.05f);
        if (s.holdTicks <= 0) {
            strike(s);
        }
    }

    /** A beat of the given clash: counts it and cues the camera. */
    public static void onBeat(int clashId) {
        ClashSession s = session;
        if (s == null || s.clashId != clashId) {
            return;
        }
        s.beats++;
        s.lastBeatMs = System.currentTimeMillis();
        if (s.cinematic) {
            ClashCamera.onBeat();
        }
    }

    /** The server's impact moment. */
    public static void onStrike(int clashId) {
        ClashSession s = session;
        // A server strike only counts for a cinematic session already in its finisher.
        if (s == null || s.clashId != clashId || !s.cinematic || !s.finished) {
            return;
        }
        strike(s);
    }

    /** Frame 0 of the finisher: the impact effects fire and the screen closes. Runs once. */
    private static void strike(ClashSession s) {
        // strikeMs below zero means the strike has not happened yet; this guard keeps the server
        // strike and the tick fallback from both firing.
        if (s.strikeMs >= 0L) {
            return;
        }
        s.strikeMs = System.currentTimeMillis();
        ScreenFx.flash(0xFFFFFF, 0.85f, 230);
        ScreenFx.focusLines(1.0f, 500);
        CamFeel.shake(0.7f);
        CamFeel.fov(-0.09f);
        // Only results 0 and 1 have an impact sound.
        switch (s.result) {
            case 0 -> ClashSession.sound(SoundEvents.f_12347_, 0.8f, 0.8f);
            case 1 -> ClashSession.sound(SoundEvents.f_12275_, 1.4f, 0.7f);
            default -> {
            }
        }
        // The session outlives the screen so the camera can follow and return home.
        closeScreen();
    }

    // -------------------------------------------------------------------------
    // Client tick: safety + lifecycle
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Ticks bystander effects even when there is no local session.
        ClashFx.tick();
        ClashSession s = session;
        if (s == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A world swap or a missing player ends the session.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91073_ != s.level) {
            abort();
            return;
        }

        if (!s.cinematic) {
            // Legacy: the session ends once its screen is gone.
            if (screen == null || screen.s != s) {
                session = null;
            }
            return;
        }

        long now = System.currentTimeMillis();
        Entity rival = mc.f_91073_.m_6815_(s.opponentId);
        if (rival != null) {
            s.rivalPos = rival.m_20182_();
        }
        if (!mc.f_91074_.m_6084_()) {
            abort();
            return;
        }
        if (!s.finished) {
            // Abort if no state arrived for 3.5 s, or once the run exceeds the time limit by more
            // than 6 s.
            if (now - s.lastStateMs > STATE_TIMEOUT_MS
                || now - s.startMs > s.timeLimitMs + 6000L) {
                abort();
                return;
            }
            // Take the screen back if something closed it, at most once per 500 ms.
            if (mc.f_91080_ == null && screen != null && screen.s == s
                && now - lastReopenMs > 500L) {
                lastReopenMs = now;
                mc.m_91152_(screen);
            }
            if (!ClashCamera.running()) {
                ClashCamera.tryStart(s);
            }
            ScreenFx.letterbox(350);
            // Speed lines grow with how far the struggle has been pushed.
            float push = Math.max(0f, (Math.abs(s.m()) - 0.3f) / 0.7f);
            com.evsatec.client.combatfx.ScreenFx.holdSpeedLines(0.12f + 0.38f * push, 0xFFFFFF, 0.5, 0.5);
            return;
        }

        // Finisher sequence.
        long since = now - s.finishedMs;
        long holdMs = s.holdTicks * 50L;
        // If the server's strike has not arrived 400 ms after the hold ends, it fires locally.
        if (s.strikeMs < 0L && since > holdMs + 400L) {
            strike(s); // no strike arrived from the server in time
        }
        if (s.strikeMs < 0L) {
            ScreenFx.letterbox(350);
        } else {
            long after = now - s.strikeMs;
            long follow = s.result == 1 ? FOLLOW_WIN_MS
                : s.result == 0 ? FOLLOW_LOSE_MS : FOLLOW_DRAW_MS;
            if (after >= follow) {
                ClashCamera.goHome();
            }
            if (ClashCamera.running()) {
                ScreenFx.letterbox(250);
            }
            // Once the camera is home, the session is over.
            if (!ClashCamera.running() && after > 1750L) {
                session = null;
            }
        }
        // 9 s after the finish the session is ended whatever its state.
        if (since > 9000L) {
            abort(); // hard cap
        }
    }

    /** Render-thread cue — the camera drives itself per frame for smooth glides. */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START && ClashCamera.running()) {
            ClashCamera.frame(event.renderTickTime);
        }
    }

    /** Stop every client flourish immediately (death, dimension change, logout). */
    public static void abort() {
        ClashCamera.stop();
        closeScreen();
        ClashSession s = session;
        session = null;
        if (s != null && s.cinematic) {
            ScreenFx.letterboxOff();
            ClashHud.reset();
        }
    }

    private static void closeScreen() {
        ClashScreen open = screen;
        // screen is cleared before setScreen(null), so the close callback no longer sees it as the
        // current screen.
        screen = null;
        Minecraft mc = Minecraft.m_91087_();
        if (open != null && mc.f_91080_ == open) {
            mc.m_91152_(null);
        }
    }

    /** Called by the screen itself when it closes. */
    static void screenClosed(ClashScreen closed) {
        if (screen == closed) {
            screen = null;
        }
        // Only legacy sessions end with their screen.
        if (session != null && closed.s == session && !session.cinematic) {
            // Legacy has no post-strike phase, so a closed screen means the clash is
            // over. The cinematic session outlives its screen.
            session = null;
        }
    }

    // -------------------------------------------------------------------------
    // Camera shake (legacy only)
    // -------------------------------------------------------------------------

    /** Legacy-only tremor while the clash screen is open and unfinished. */
    private static boolean shaking() {
        Minecraft mc = Minecraft.m_91087_();
        ClashScreen open = screen;
        // Cinematic clashes are moved by ClashCamera instead.
        return open != null && !open.s.cinematic && mc.f_91080_ == open && !open.s.finished;
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (com.evsatec.client.buildings.ShipControls.active()) {
            return;
        }
        if (!shaking() || !GalaxyConfig.client().clashCameraShake) {
            return;
        }
        // Roll uses 43 rad/s at 0.7 degrees and pitch 37 rad/s at 0.35 degrees, so the two never
        // move in step.
        double t = System.currentTimeMillis() / 1000.0;
        event.setRoll(event.getRoll() + (float) (Math.sin(t * 43.0) * 0.7));
        event.setPitch(event.getPitch() + (float) (Math.sin(t * 37.0 + 1.3) * 0.35));
    }

    // -------------------------------------------------------------------------
    // Teardown
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClashCamera.stop();
        screen = null;
        session = null;
        ClashHud.reset();
        ClashFx.clear();
        ComboHud.reset();
    }
}
