/*
 * Routes cinematic server messages to the client's cinematic screen, camera and effects, using
 * static state shared across calls: the open screen, the beat ids of the current combo, and the
 * routine or master combo stored for one session id. handle takes three message types: 0 opens or
 * re-arms the screen, 1 applies step state and fires beat or finale camera moves, and 2 ends the
 * combo. handleRoutine opens the technique wheel, stores the chosen routine and forwards stage
 * changes. applyRoutine is called from both paths, so a routine and its arrow prompt can arrive in
 * either order. The FOV is scaled while a cinematic runs, and logging out clears everything.
 */
package com.evsatec.client;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fight.CineRoutineS2C;
import com.evsatec.net.CinematicS2C;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Bridges {@link CinematicS2C} and {@link CineRoutineS2C} packets into the running
 *  {@link CinematicScreen} and the cinematic camera, and resets both on disconnect. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class CinematicClient {

    /**
     * The single open cinematic screen, or null; closed() and onLoggedOut reset it, and every
     * handler checks its sessionId before touching it.
     */
    @Nullable
    static CinematicScreen screen;

    private CinematicClient() {}

    /** Whether this client's player is currently locked in a cinematic combo. */
    static boolean inCinematic() {
        // Unlike active(), this does not require the screen to still be the displayed one, only
        // that it exists and has not finished.
        return screen != null && !screen.finished;
    }

    /** Static display text for a beat key. */
    enum BeatId {
        DASH_PUNCH, UPPERCUT, BEHIND_PALM, FLURRY, SIDE_KICK, AXE_HANDLE, KNEE,
        AFTERIMAGE_STRIKE, SPIN_KICK, ELBOW, DOUBLE_PALM, CHASE_DASH, JAB_RUSH,
        SKY_KNEE, HAMMER_SPIN, CROSS_HOOK, LAUNCH_KICK,
        WOLF_CLAW, WOLF_PALM, WOLF_DOUBLE, WOLF_SWEEP, WOLF_RISE,
        INTERCEPT, SPIRAL_KICK, GUT_PUNCH, HEADBUTT, ELBOW_SMASH,
        VANISH_STRIKE, PINCER, SHOULDER_CHARGE, SPIN_BACKFIST, RISING_DRAGON, AXE_KICK;

        /**
         * Cached once because values() builds a new array on every call; the ordinal is the wire
         * id, so reordering constants changes which beat a byte means.
         */
        private static final BeatId[] VALUES = values();

        @Nullable static BeatId of(byte id) {
            // Negative bytes or ids past the last constant give null rather than throwing.
            return id >= 0 && id < VALUES.length ? VALUES[id] : null;
        }

        String key() {
            // Locale.ROOT keeps the key independent of the user's locale; SKY_KNEE becomes
            // "evsatec.cinematic.beat.sky_knee".
            return "evsatec.cinematic.beat." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Beat ids of the current combo, indexed by step; kept as an empty array instead of null so
     * beatAt needs no null check.
     */
    private static byte[] beats = new byte[0];
    @Nullable
    private static Routine routine;
    @Nullable
    private static MasterInfo master;
    private static int routineColor;
    /**
     * -1 means no routine is stored; incoming session ids are compared against it.
     */
    private static int routineSession = -1;

    public static void handle(CinematicS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a level, every message type is dropped.
        if (level == null) {
            return;
        }
        switch (msg.type) {
            case 0 -> {
                Entity e = level.m_6815_(msg.victimId);
                Component name = e != null ? e.m_5446_() : Component.m_237113_("?");
                beats = msg.beats;
                // A routine stored for an earlier session is discarded, but one already received
                // for this session is kept and applied below.
                if (routineSession != msg.sessionId) {
                    clearRoutine();
                }
                CinematicScreen current = screen;
                // The screen is reused only if it has the same session, is unfinished and f_91080_
                // still refers to it; otherwise a new screen replaces it.
                if (current != null && current.sessionId == msg.sessionId
                        && !current.finished && mc.f_91080_ == current) {
                    // Same session still open: just queue the next arrow prompt.
                    current.startArrows(msg.keys, msg.lockTicks, msg.windowTicks);
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                            SoundEvents.f_11739_, 1.5F, 0.6F));
                } else {
                    screen = new CinematicScreen(msg.sessionId, name,
                            msg.keys, msg.lockTicks, msg.windowTicks);
                    mc.m_91152_(screen);
                    // Whip the camera around the two fighters, start the dimming /
                    // vignette fade, give the victim a fresh combo string on their
                    // combatant badge, and raise the encounter cue.
                    CinematicCamera.start(msg.victimId);
                    CinematicFx.startBackground(msg.victimId);
                    // When a master combo with a positive intro is stored, the entry effect is
                    // skipped; with no master or introTicks of 0 it plays.
                    if (master == null || master.introTicks() <= 0) {
                        ComboEntryFx.cinematicStart(msg.victimId, name);
                    }
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                            SoundEvents.f_11736_, 1.6F, 0.7F));
                    if (GalaxyConfig.client().uiScreenFlash) {
                        UiFxClient.flash(0.30F, 5);
                    }
                }
                // Runs on both branches so a routine that arrived before this message reaches the
                // new or reused screen.
                applyRoutine();
            }
            case 1 -> {
                CinematicScreen current = screen;
                // Step state for another session, or with no screen open, is ignored.
                if (current == null || current.sessionId != msg.sessionId) {
                    return;
                }
                current.applyState(msg);
                // Feedback 1 and 2 both feature the beat just played, looked up at step - 1 (step
                // 3 shows beats[2]); showBeat receives true only for 1, and 5 triggers the finale
                // instead.
                if (msg.feedback == 1 || msg.feedback == 2) {
                    BeatId featured = beatAt(msg.step - 1);
                    if (featured != null) {
                        CinematicCamera.onBeat(featured);
                        current.showBeat(featured, msg.feedback == 1);
                    }
                } else if (msg.feedback == 5) {
                    CinematicCamera.onFinale();
                }
            }
            case 2 -> {
                // Results 0 and 1 count as a finished combo; 0 picks the perfect popup key and 1
                // the complete key.
                boolean combo = msg.result == 0 || msg.result == 1;
                CinematicScreen current = screen;
                boolean local = current != null && current.sessionId == msg.sessionId;
                if (local) {
                    // Draw the result splash, then let the fade run out on its own.
                    current.finish(msg);
                } else if (current != null) {
                    // A screen of another session is open, so its background and camera are left
                    // running.
                    return;
                } else if (combo) {
                    // No screen of this session is open: still show the result.
                    UiFxClient.bigPopup(Component.m_237115_(
                            msg.result == 0
                                    ? "evsatec.cinematic.perfect"
                                    : "evsatec.cinematic.complete"), 0xFFD34D);
                }
                // Reached for the local session or when no screen is open; the camera is told
                // whether the combo finished.
                CinematicFx.stopBackground();
                CinematicCamera.onEnd(combo);
            }
            default -> {
            }
        }
    }

    public static void handleRoutine(CineRoutineS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        switch (msg.type) {
            case 0 -> openWheel(mc, msg);
            case 1 -> {
                routineSession = msg.sessionId;
                // Routine id 100 marks a master combo.
                boolean masterSent = msg.routine == 100;
                master = masterSent ? MasterInfo.of(msg, msg.ticks) : null;
                routine = masterSent ? null : Routine.of(msg.routine);
                // A master takes its colour from MasterInfo, which replaces 0 with 0xFFB84D;
                // otherwise the alpha byte is masked off, so 0x80FF0000 becomes 0xFF0000.
                routineColor = masterSent ? master.color() : msg.value & 0x00FFFFFF;
                applyRoutine();
            }
            case 2 -> {
                // Stage messages only apply to the session whose routine was last stored.
                if (msg.sessionId != routineSession) {
                    return;
                }
                if (msg.routine == 100) {
                    CinematicCamera.onMasterStage(msg.stage);
                    CinematicScreen current = screen;
                    if (current != null && current.sessionId == msg.sessionId) {
                        current.onMasterStage(msg.stage);
                    }
                    return;
                }
                // Routine.of may return null for an unknown id, and that null is passed on to the
                // camera unchanged.
                CinematicCamera.onStage(Routine.of(msg.routine), msg.stage, msg.ticks);
                CinematicScreen current = screen;
                if (current != null && current.sessionId == msg.sessionId) {
                    current.onStage(msg.stage);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Resolution order: key when non-empty and accepted by I18n.m_118936_, then literal (through
     * m_237115_ if that check accepts it, else m_237113_), then fallbackKey, else an empty
     * m_237113_ component.
     */
    static Component text(String key, String literal, @Nullable String fallbackKey) {
        if (key != null && !key.isEmpty() && I18n.m_118936_(key)) {
            return Component.m_237115_(key);
        }
        if (literal != null && !literal.isEmpty()) {
            return I18n.m_118936_(literal) ? Component.m_237115_(literal) : Component.m_237113_(literal);
        }
        return fallbackKey != null ? Component.m_237115_(fallbackKey) : Component.m_237113_("");
    }

    /** Open the client-local technique wheel for one watched combo. */
    private static void openWheel(Minecraft mc, CineRoutineS2C msg) {
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        Entity e = level.m_6815_(msg.victimId);
        Component name = e != null ? e.m_5446_() : Component.m_237113_("?");
        // A new wheel drops any previous routine and beats, so stale data from an earlier session
        // cannot reach this one.
        clearRoutine();
        routineSession = msg.sessionId;
        beats = new byte[0];
        boolean masterListed = false;
        // Any option equal to 100, the master routine id, adds master data to the wheel, built
        // with introTicks 0.
        for (byte option : msg.options) {
            masterListed |= option == 100;
        }
        screen = CinematicScreen.wheel(msg.sessionId, name,
                msg.options, msg.counts, msg.ticks,
                masterListed ? MasterInfo.of(msg, 0) : null);
        mc.m_91152_(screen);
        CinematicCamera.start(msg.victimId);
        CinematicFx.startBackground(msg.victimId);
        // Unlike handle, the combo entry effect always plays when the wheel opens.
        ComboEntryFx.cinematicStart(msg.victimId, name);
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_11736_, 1.6F, 0.7F));
        if (GalaxyConfig.client().uiScreenFlash) {
            UiFxClient.flash(0.30F, 5);
        }
    }

    private static void applyRoutine() {
        // The camera gets the master's finale routine when a master is stored, else the plain
        // routine, possibly null; the screen is updated only for a matching session with something
        // stored.
        CinematicCamera.setRoutine(routineSession,
                master != null ? master.finale() : routine);
        if (screen != null && screen.sessionId == routineSession
                && (routine != null || master != null)) {
            screen.setRoutine(routine, master, routineColor);
        }
    }

    private static void clearRoutine() {
        routine = null;
        master = null;
        routineColor = 0;
        routineSession = -1;
    }

    public static boolean onKiLink(boolean active, Component casterName, int color) {
        // With no unfinished screen nothing happens and false is returned; otherwise the colour's
        // alpha is masked before reaching the screen.
        if (!inCinematic()) {
            return false;
        }
        screen.onKiLink(active, casterName, color & 0x00FFFFFF);
        CinematicCamera.onKiLink(active);
        return true;
    }

    @Nullable
    static BeatId beatAt(int index) {
        // Step 0 yields index -1 and so null, as does any index past the received beats.
        return index >= 0 && index < beats.length ? BeatId.of(beats[index]) : null;
    }

    /** The screen tells the bridge when it closes itself. */
    static void closed(CinematicScreen closed) {
        // A screen that was already replaced or cleared has no effect on the current state.
        if (screen != closed) {
            return;
        }
        screen = null;
        if (!closed.endedByServer) {
            // Closed without a server verdict: do not leave the world dimmed.
            CinematicFx.stopBackground();
            CinematicCamera.stop();
        }
    }

    private static boolean active() {
        Minecraft mc = Minecraft.m_91087_();
        // True only while the screen is unfinished and f_91080_ still refers to it.
        return screen != null && mc.f_91080_ == screen && !screen.finished;
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // While ShipControls is active the FOV is left alone, even during a cinematic.
        if (ShipControls.active()) {
            return;
        }
        if (event.usedConfiguredFov() && (active() || CinematicCamera.active())) {
            // Applied only when the configured FOV is in use; a base of 70 becomes 75.6 before the
            // camera's per-frame factor.
            event.setFOV(event.getFOV() * 1.08 * CinematicCamera.fovFactor((float) event.getPartialTick()));
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The screen is dropped directly, without calling closed(), so the effects are stopped
        // explicitly below.
        screen = null;
        beats = new byte[0];
        clearRoutine();
        CinematicFx.stopBackground();
        CinematicCamera.stop();
    }

    /** Every cinematic routine, indexed by the id the server sends. */
    enum Routine {
        /**
         * The ordinal is the id the server sends, so constants must keep this order; 100 is out of
         * range here and maps to null.
         */
        CLASSIC("classic", (byte) 0),
        METEOR("meteor", (byte) 0),
        WOLF_FANG("wolf_fang", (byte) 0),
        SKY_PINBALL("sky_pinball", (byte) 2),
        POINT_BLANK("point_blank", (byte) 3),
        MIRAGE("mirage", (byte) 1),
        DRAGON("dragon", (byte) 2);

        private static final Routine[] VALUES = values();

        final String id;
        final byte tone;

        Routine(String id, byte tone) {
            this.id = id;
            this.tone = tone;
        }

        @Nullable static Routine of(int id) {
            return id >= 0 && id < VALUES.length ? VALUES[id] : null;
        }

        String nameKey() {
            return "evsatec.cinematic.routine." + id;
        }

        String descKey() {
            return "evsatec.cinematic.routine." + id + ".desc";
        }

        /** Finale line key; CLASSIC uses the shared one. */
        String finaleKey() {
            // DRAGON gives "evsatec.cinematic.finale.dragon", while CLASSIC gives
            // "evsatec.cinematic.finale".
            return this == CLASSIC ? "evsatec.cinematic.finale"
                    : "evsatec.cinematic.finale." + id;
        }
    }

    /** Display data of a master combo, for the wheel and during play. */
    record MasterInfo(int color, Component name, Component masterName,
                      String icon, byte tone, @Nullable Routine finale,
                      int introTicks) {
        /**
         * The icon falls back from msg.icon to the upper-cased first letter of masterId, then to
         * "M"; a zero colour becomes 0xFFB84D and negative introTicks become 0.
         */
        static MasterInfo of(CineRoutineS2C msg, int introTicks) {
            Component name = CinematicClient.text(msg.textKey, msg.text,
                    "evsatec.cinematic.wheel.master_combo");
            Component master = CinematicClient.text(msg.masterKey, msg.masterName, null);
            String icon = msg.icon.isEmpty()
                    ? (msg.masterId.isEmpty() ? "M"
                    : msg.masterId.substring(0, 1).toUpperCase(java.util.Locale.ROOT))
                    : msg.icon;
            int color = msg.value & 0x00FFFFFF;
            return new MasterInfo(color == 0 ? 0xFFB84D : color, name, master, icon,
                    msg.tone, Routine.of(msg.finale), Math.max(0, introTicks));
        }

        @Nullable
        public Routine finale() {
            return finale;
        }
    }
}
