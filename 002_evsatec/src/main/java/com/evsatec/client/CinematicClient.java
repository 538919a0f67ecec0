package com.evsatec.client;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fight.CineRoutineS2C;
import com.evsatec.net.CinematicS2C;

import net.minecraft.client.Minecraft;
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

/** Client driver for the cinematic finishing-move mode and the routine wheel. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class CinematicClient {

    /** Beat id — the ordinal is the byte the server sends. */
    enum BeatId {
        /**
         * The ordinal of each constant is the byte the server sends, so new beats go at the end
         * and existing ones must not be reordered or removed.
         */
        DASH_PUNCH,
        UPPERCUT,
        BEHIND_PALM,
        FLURRY,
        SIDE_KICK,
        AXE_HANDLE,
        KNEE,
        AFTERIMAGE_STRIKE,
        SPIN_KICK,
        ELBOW,
        DOUBLE_PALM,
        CHASE_DASH,
        JAB_RUSH,
        SKY_KNEE,
        HAMMER_SPIN,
        CROSS_HOOK,
        LAUNCH_KICK,
        WOLF_CLAW,
        WOLF_PALM,
        WOLF_DOUBLE,
        WOLF_SWEEP,
        WOLF_RISE,
        INTERCEPT,
        SPIRAL_KICK,
        GUT_PUNCH,
        HEADBUTT,
        ELBOW_SMASH,
        VANISH_STRIKE,
        PINCER,
        SHOULDER_CHARGE,
        SPIN_BACKFIST,
        RISING_DRAGON,
        AXE_KICK;

        /**
         * Cached once because values() returns a new array on every call.
         */
        private static final BeatId[] VALUES = values();

        static @Nullable BeatId of(byte id) {
            // Java bytes are signed, so an id above 127 arrives negative and, like any id past the
            // end, yields null rather than throwing.
            return id >= 0 && id < VALUES.length ? VALUES[id] : null;
        }

        String key() {
            return "evsatec.cinematic.beat." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** Cinematic routine — the ordinal is the id the server sends. */
    enum Routine {
        /**
         * The ordinal is the wire id and id is the translation-key suffix, so constants are
         * append-only and ids must match the language entries.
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

        static @Nullable Routine of(int id) {
            return id >= 0 && id < VALUES.length ? VALUES[id] : null;
        }

        String nameKey() {
            return "evsatec.cinematic.routine." + id;
        }

        String descKey() {
            return "evsatec.cinematic.routine." + id + ".desc";
        }

        /** The signature technique the routine ends with. */
        String finaleKey() {
            // CLASSIC uses the bare finale key, while every other routine appends its id.
            return this == CLASSIC ? "evsatec.cinematic.finale" : "evsatec.cinematic.finale." + id;
        }
    }

    /**
     * Resolves a piece of text the way the server intends it: a valid translation key
     * renders as a translated component, anything else renders as the literal text.
     */
    static Component text(String key, String literal, @Nullable String fallbackKey) {
        // Order of preference: a known key, then the literal text, then the fallback key, then an
        // empty literal.
        if (key != null && !key.isEmpty() && net.minecraft.client.resources.language.I18n.m_118936_(key)) {
            return Component.m_237115_(key);
        }
        if (literal != null && !literal.isEmpty()) {
            // a literal that is itself a known translation key is shown translated
            return net.minecraft.client.resources.language.I18n.m_118936_(literal)
                ? Component.m_237115_(literal) : Component.m_237113_(literal);
        }
        return fallbackKey != null ? Component.m_237115_(fallbackKey) : Component.m_237113_("");
    }

    /** The open cinematic screen, if any. */
    static @Nullable CinematicScreen screen;

    /** Master-route info pulled from a routine announce. */
    record MasterInfo(int color, Component name, Component masterName, String icon, byte tone,
                      @Nullable Routine finale, int introTicks) {

        static MasterInfo of(CineRoutineS2C msg, int introTicks) {
            Component name = text(msg.textKey, msg.text, "evsatec.cinematic.wheel.master_combo");
            Component master = text(msg.masterKey, msg.masterName, null);
            // Icon falls back to the uppercased first letter of masterId ("abc" gives "A"), then
            // to "M".
            String icon = msg.icon.isEmpty()
                ? (msg.masterId.isEmpty() ? "M" : msg.masterId.substring(0, 1).toUpperCase(java.util.Locale.ROOT))
                : msg.icon;
            // Only the low 24 bits count, and zero counts as unset, so 0xFF123456 gives 0x123456
            // while pure black becomes 0xFFB84D.
            int color = (msg.value & 0xFFFFFF) == 0 ? 0xFFB84D : msg.value & 0xFFFFFF;
            // An unknown finale id leaves finale null, and a negative intro time becomes 0.
            return new MasterInfo(color, name, master, icon, msg.tone, Routine.of(msg.finale),
                Math.max(0, introTicks));
        }

        @Nullable
        public Routine finale() {
            return finale;
        }
    }

    private CinematicClient() {
    }

    /**
     * Unlike active(), this stays true while another screen covers the cinematic one.
     */
    public static boolean inCinematic() {
        return screen != null && !screen.finished;
    }

    /** Script beat at a step. */
    static @Nullable BeatId beatAt(int index) {
        // Null for steps outside the script and for bytes that map to no beat.
        return index >= 0 && index < beats.length ? BeatId.of(beats[index]) : null;
    }

    private static byte[] beats = new byte[0];
    private static @Nullable Routine routine;
    /** Master-combo route (used during its intro). */
    private static @Nullable MasterInfo master;
    /** Routine name-color — the color the link flash takes on. */
    private static int routineColor;
    /**
     * -1 means no routine is bound to any session.
     */
    private static int routineSession = -1;

    public static void handle(CinematicS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // Type 0 starts or re-modes a cinematic, type 1 updates its state and type 2 ends it.
        switch (msg.type) {
            case 0 -> {
                Entity victim = mc.f_91073_.m_6815_(msg.victimId);
                Component name = victim != null ? victim.m_5446_() : Component.m_237113_("?");
                beats = msg.beats;
                // A different session is a fresh encounter; a same-session mode switch
                // keeps the routine already set up.
                if (routineSession != msg.sessionId) {
                    // This also resets routineSession to -1, so a routine announced for another
                    // session is dropped.
                    clearRoutine();
                }
                // Reuse applies only if the screen belongs to this session, is unfinished and is
                // still the displayed screen.
                if (screen != null && screen.sessionId == msg.sessionId && !screen.finished
                    && mc.f_91080_ == screen) {
                    // Same cinematic, new mode: swap the keys, keep the screen
                    screen.startArrows(msg.keys, msg.lockTicks, msg.windowTicks);
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        SoundEvents.f_11739_, 1.5f, 0.6f));
                    applyRoutine();
                    break;
                }
                screen = new CinematicScreen(msg.sessionId, name, msg.keys, msg.lockTicks, msg.windowTicks);
                mc.m_91152_(screen);
                CinematicCamera.start(msg.victimId);
                CinematicFx.startBackground(msg.victimId);
                // a master intro with its own intro time skips the entry flash here
                if (master == null || master.introTicks() <= 0) {
                    ComboEntryFx.cinematicStart(msg.victimId, name);
                }
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11736_, 1.6f, 0.7f));
                if (GalaxyConfig.client().uiScreenFlash) {
                    UiFxClient.flash(0.3f, 5);
                }
                // Runs after the screen exists so that setRoutine reaches it.
                applyRoutine();
            }
            case 1 -> {
                if (screen == null || screen.sessionId != msg.sessionId) {
                    return;
                }
                screen.applyState(msg);
                if (msg.feedback == 1 || msg.feedback == 2) {
                    // The beat shown is the one before the reported step, and step 0 maps to index
                    // -1, which shows nothing.
                    BeatId beat = beatAt(msg.step - 1);
                    if (beat != null) {
                        CinematicCamera.onBeat(beat);
                        screen.showBeat(beat, msg.feedback == 1);
                    }
                } else if (msg.feedback == 5) {
                    CinematicCamera.onFinale();
                }
            }
            case 2 -> {
                // Results 0 and 1 both count as success, and 0 additionally picks the "perfect"
                // popup.
                boolean success = msg.result == 0
                    || msg.result == 1;
                boolean current = screen != null && screen.sessionId == msg.sessionId;
                if (current) {
                    screen.finish(msg);
                } else {
                    if (screen != null) {
                        // A different cinematic is on stage — this stale end must
                        // not take the background effects and camera down with it
                        return;
                    }
                    if (success) {
                        UiFxClient.bigPopup(Component.m_237115_(msg.result == 0
                            ? "evsatec.cinematic.perfect" : "evsatec.cinematic.complete"), 0xFFD34D);
                    }
                }
                // Both the current-session end and the end with no screen open stop the background
                // and camera.
                CinematicFx.stopBackground();
                CinematicCamera.onEnd(success);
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
            case 0 -> {
                // direct hit: the routine wheel is the entry
                openWheel(mc, msg);
            }
            case 1 -> {
                routineSession = msg.sessionId;
                // Routine 100 marks the master route, and any other value is a Routine ordinal.
                boolean isMaster = msg.routine == 100;
                master = isMaster ? MasterInfo.of(msg, msg.ticks) : null;
                routine = isMaster ? null : Routine.of(msg.routine);
                // When isMaster is true, master was assigned on the line above.
                routineColor = isMaster ? master.color() : msg.value & 0xFFFFFF;
                applyRoutine();
            }
            case 2 -> {
                // After clearRoutine the session is -1, so stage updates before the next announce
                // are ignored.
                if (msg.sessionId != routineSession) {
                    return;
                }
                if (msg.routine == 100) {
                    CinematicCamera.onMasterStage(msg.stage);
                    if (screen != null && screen.sessionId == msg.sessionId) {
                        screen.onMasterStage(msg.stage);
                    }
                    break;
                }
                // An unknown routine id passes null to the camera.
                CinematicCamera.onStage(Routine.of(msg.routine), msg.stage, msg.ticks);
                if (screen != null && screen.sessionId == msg.sessionId) {
                    screen.onStage(msg.stage);
                }
            }
            default -> {
            }
        }
    }

    /** Direct hit: open the routine wheel. */
    private static void openWheel(Minecraft mc, CineRoutineS2C msg) {
        if (mc.f_91073_ == null) {
            return;
        }
        Entity victim = mc.f_91073_.m_6815_(msg.victimId);
        Component name = victim != null ? victim.m_5446_() : Component.m_237113_("?");
        // Resets any earlier routine before binding the wheel's session.
        clearRoutine();
        routineSession = msg.sessionId;
        // no script yet: the beats arrive with the start once a routine is picked
        beats = new byte[0];
        boolean hasMaster = false;
        for (byte o : msg.options) {
            // The master option is signalled by the value 100 among the options.
            hasMaster |= o == 100;
        }
        screen = CinematicScreen.wheel(msg.sessionId, name, msg.options, msg.counts, msg.ticks,
            hasMaster ? MasterInfo.of(msg, 0) : null);
        mc.m_91152_(screen);
        CinematicCamera.start(msg.victimId);
        CinematicFx.startBackground(msg.victimId);
        ComboEntryFx.cinematicStart(msg.victimId, name);
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11736_, 1.6f, 0.7f));
        if (GalaxyConfig.client().uiScreenFlash) {
            UiFxClient.flash(0.3f, 5);
        }
    }

    private static void applyRoutine() {
        // With a master route the camera follows its finale routine, which may be null.
        CinematicCamera.setRoutine(routineSession,
            master != null ? master.finale() : routine);
        // the screen may already be open — apply live instead of waiting for a reopen
        if (screen != null && screen.sessionId == routineSession && (routine != null || master != null)) {
            screen.setRoutine(routine, master, routineColor);
        }
    }

    private static void clearRoutine() {
        routine = null;
        master = null;
        routineColor = 0;
        routineSession = -1;
    }

    /** Name-color flash on a routine ki link hit. Returns true when consumed. */
    public static boolean onKiLink(boolean fire, Component name, int color) {
        if (!inCinematic()) {
            return false;
        }
        screen.onKiLink(fire, name, color & 0xFFFFFF);
        CinematicCamera.onKiLink(fire);
        return true;
    }

    /** Called by the screen when it closes. */
    static void closed(CinematicScreen closed) {
        // A close from an older screen must not clear a newer one.
        if (screen != closed) {
            return;
        }
        screen = null;
        // A server-ended cinematic is torn down by the end message, not here.
        if (!closed.endedByServer) {
            // the player left the cinematic by aborting — cancel the background effects too
            CinematicFx.stopBackground();
            CinematicCamera.stop();
        }
    }

    /** True while the cinematic overlay is open and unfinished. */
    private static boolean active() {
        Minecraft mc = Minecraft.m_91087_();
        return screen != null && mc.f_91080_ == screen && !screen.finished;
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Ship controls own the FOV while active.
        if (ShipControls.active()) {
            return;
        }
        // A fixed zoom during the cinematic, plus the camera's own punch-in/out factor.
        if (event.usedConfiguredFov() && (active() || CinematicCamera.active())) {
            event.setFOV(event.getFOV() * 1.08 * CinematicCamera.fovFactor((float) event.getPartialTick()));
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops all references without closing screens, since the connection is going away.
        screen = null;
        beats = new byte[0];
        clearRoutine();
        CinematicFx.stopBackground();
        CinematicCamera.stop();
    }
}
