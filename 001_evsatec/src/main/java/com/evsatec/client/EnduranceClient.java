/*
 * Runs the client side of a round-based endurance match. Server messages arrive through handle,
 * which opens the session on a type-0 message, moves a local stage through charge, travel, hold
 * and result, and stores the bar, stamina and surge values. While the match holds the player, each
 * client tick and render tick turns the local player along a stored direction, and their movement
 * input is zeroed. In the hold stage the bar also slides the player along that direction, within
 * limits around a start anchor. Key presses in the hold stage either answer a surge arrow or are
 * judged against a beat clock that the hold message starts, and each answer goes to the server.
 * The overlay draws from the same static state, and end and logout reset it.
 */
package com.evsatec.client;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.EnduranceInputC2S;
import com.evsatec.net.EnduranceS2C;
import com.evsatec.net.GalaxyNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Client half of the endurance game. The server sends every step as a message;
 * this class keeps the player facing the blast, pushes them along the bar while
 * holding, judges beat taps and draws the HUD.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class EnduranceClient {
    private EnduranceClient() {
    }

    /** Key that sends an input to the server; shown in the HUD's stop hint. */
    public static final KeyMapping KEY = new KeyMapping(
            "key.evsatec.endurance",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.evsatec");

    /** The HUD overlay. */
    public static final IGuiOverlay OVERLAY =
            (gui, graphics, partialTick, width, height) -> render(graphics, width, height);

    // ---- palette ------------------------------------------------------------

    private static final int BLUE = 0x7FD4FF;
    private static final int GOLD = 0xFFD34D;
    private static final int RED = 0xEB5757;
    private static final int GREEN = 0x55E07A;
    /** Offset from the beat, in ms, that still counts as Perfect. */
    private static final long PERFECT_MS = 75L;
    /** Offset from the beat, in ms, that still counts as Good. */
    private static final long GOOD_MS = 160L;

    // ---- state --------------------------------------------------------------

    private static boolean active;

    /** The client's own copy of where it is in a round. */
    private enum Stage {CHARGE, TRAVEL, HOLD, RESULT}

    /**
     * -1 while no match runs; end puts it back so late messages for an old session fail mine.
     */
    private static int sessionId = -1;
    private static Stage stage = Stage.CHARGE;
    private static int round, rounds;
    private static long stageMs;
    /**
     * holdMs is the wall-clock start of the hold stage and the zero point of the beat clock. The
     * hold message sets all three, so these initial values only cover a draw before the first
     * hold.
     */
    private static long holdMs, holdLengthMs = 7000, pulseMs = 600;
    /** Last beat number we answered — one answer per beat, not per frame. */
    private static long lastBeat = Long.MIN_VALUE;

    /** The server's bar value, 0..1. */
    private static float bar = 0.5f;
    /** The bar as drawn, eased toward {@link #bar} each tick. */
    private static float displayBar = 0.5f;
    /**
     * Server-sent stamina, drawn clamped to 0..1; at or below 0.001 the meter counts as empty.
     */
    private static float stamina = 1f;

    // Surge prompt.
    private static int surgeArrow = -1;
    /**
     * Set once the player answers a surge, so a bar update still carrying that arrow does not
     * bring the prompt back; it clears when the server reports no surge or sends an outcome or a
     * new prompt.
     */
    private static boolean surgeAnswered;
    /**
     * The timer bar shows (surgeEndMs - now) / surgeTotalMs, clamped to 0..1.
     */
    private static long surgeEndMs;
    private static long surgeTotalMs = 900;

    // The on-screen meaning of the most recent action.
    @Nullable
    private static Component feedback;
    private static int feedbackColor;
    /**
     * Starts far in the past so nothing shows before the first say; the popup lasts 560 ms.
     */
    private static long feedbackMs = -100_000L;
    /** When the last good/perfect tap landed — drives the ring kick. */
    private static long kickMs = -100_000L;

    @Nullable
    private static Component result;
    @Nullable
    private static Component resultSub;
    private static int resultColor;
    /**
     * The result banner lasts 1600 ms from resultMs.
     */
    private static long resultMs = -100_000L;

    @Nullable
    private static Component summary;
    @Nullable
    private static Component summarySub;
    /**
     * The summary banner lasts 4500 ms from summaryMs.
     */
    private static long summaryMs = -100_000L;

    /** Toward the target, horizontal only — the bar presses along it. */
    private static Vec3 dir = new Vec3(0, 0, 1);
    /** Where the match started; limits how far the bar can push the player. */
    @Nullable
    private static Vec3 anchor;
    /** Camera to restore on end, if the match switched to third person. */
    @Nullable
    private static CameraType previousCamera;
    /** Set once the match has failed; stops facing and input control. */
    private static boolean inputReleased;

    /** Whether a match is on screen. */
    public static boolean active() {
        return active;
    }

    // ---- inbound ------------------------------------------------------------

    /** Apply one message from the server; messages for other entities are ignored. */
    public static void handle(EnduranceS2C msg) {
        // Effects see every message first, before the player and session checks below.
        EnduranceFx.handle(msg);

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Messages name an entity; only those for the local player go further.
        if (player == null || msg.entityId != player.m_19879_()) {
            return;
        }
        // Wall-clock ms, the same clock that the tap judging and drawing compare against.
        long now = System.currentTimeMillis();

        switch (msg.type) {
            // Type 0 opens a round and is the only type that can start a session; a different
            // session id re-runs begin even while a match is active.
            case 0 -> {
                if (!active || sessionId != msg.sessionId) {
                    begin(mc, player, msg);
                }
                round = msg.round;
                rounds = msg.rounds;
                setStage(Stage.CHARGE, now);
                // Each round starts with the bar in the middle.
                displayBar = 0.5f;
                bar = 0.5f;
                surgeArrow = -1;
                // dir points horizontally from the player to the message's x/z; if that offset is
                // tiny the previous direction is kept.
                Vec3 d = new Vec3(msg.x - player.m_20185_(), 0.0, msg.z - player.m_20189_());
                if (d.m_82556_() > 0.0001) {
                    dir = d.m_82541_();
                }
                // Clears the previous round's result banner.
                result = null;
            }
            case 1 -> {
                // Every later type is dropped unless it belongs to the live session.
                if (!mine(msg)) {
                    return;
                }
                setStage(Stage.TRAVEL, now);
                shake(0.5f, 10);
            }
            case 2 -> {
                if (!mine(msg)) {
                    return;
                }
                setStage(Stage.HOLD, now);
                holdMs = now;
                // Ticks are converted at 50 ms each. Example: ticks 140 gives 7000 ms and extra 12
                // gives a 600 ms beat; the floors of 1000 and 150 ms keep small values from making
                // a near-zero hold or beat.
                holdLengthMs = Math.max(1000L, msg.ticks * 50L);
                pulseMs = Math.max(150L, (long) (msg.extra * 50f));
                // Every beat number counts as unanswered again.
                lastBeat = Long.MIN_VALUE;
                // Bar and drawn bar jump together, so there is no easing from the previous value.
                bar = displayBar = msg.value;
                shake(1.2f, 10);
                fov(0.12f, 10);
                if (GalaxyConfig.client().uiScreenFlash) {
                    UiFxClient.flash(0.35f, 6);
                }
            }
            case 3 -> {
                if (!mine(msg)) {
                    return;
                }
                // Only the target changes here; displayBar eases toward it on later ticks.
                bar = msg.value;
                stamina = msg.extra;
                // A negative arrow means no surge and re-arms answering. A new arrow restarts the
                // timer only if the player has not answered yet and it differs from the one shown,
                // so repeated updates don't reset the countdown.
                if (msg.arrow < 0) {
                    surgeArrow = -1;
                    surgeAnswered = false;
                } else if (!surgeAnswered && surgeArrow != msg.arrow) {
                    surgeArrow = msg.arrow;
                    surgeEndMs = now + msg.ticks * 50L;
                }
            }
            case 4 -> {
                if (!mine(msg)) {
                    return;
                }
                bar = msg.value;
                surgeArrow = -1;
                surgeAnswered = false;
                // Arrow 3 shows success and 4 shows failure; any other value only updates the bar
                // and clears the prompt.
                if (msg.arrow == 3) {
                    say(Component.m_237115_("evsatec.endurance.surge_ok"), GREEN, now);
                    // A successful surge also kicks the beat ring.
                    kickMs = now;
                } else if (msg.arrow == 4) {
                    say(Component.m_237115_("evsatec.endurance.surge_fail"), RED, now);
                    shake(1.4f, 12);
                    if (GalaxyConfig.client().uiScreenFlash) {
                        UiFxClient.flash(0.25f, 5);
                    }
                }
            }
            case 5 -> {
                if (!mine(msg)) {
                    return;
                }
                // Unlike a bar update, this always resets the answered flag and restarts the
                // timer, even for the arrow already shown; the span has a 200 ms floor.
                surgeArrow = msg.arrow;
                surgeAnswered = false;
                surgeTotalMs = Math.max(200L, msg.ticks * 50L);
                surgeEndMs = now + surgeTotalMs;
                shake(0.9f, 8);
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12376_, 0.7f, 0.8f));
            }
            case 6 -> {
                if (!mine(msg)) {
                    return;
                }
                setStage(Stage.RESULT, now);
                surgeArrow = -1;
                // extra above 0.5 picks the deflected title in gold; a positive value adds a
                // subtitle with that number truncated to int.
                boolean over = msg.extra > 0.5f;
                result = Component.m_237115_(over
                        ? "evsatec.endurance.deflected"
                        : "evsatec.endurance.held");
                resultSub = msg.value > 0
                        ? Component.m_237110_("evsatec.endurance.tp", (int) msg.value)
                        : null;
                resultColor = over ? GOLD : BLUE;
                resultMs = now;
                shake(1.0f, 12);
                fov(0.18f, 14);
                if (GalaxyConfig.client().uiScreenFlash) {
                    UiFxClient.flash(0.45f, 8);
                }
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        SoundEvents.f_12275_,
                        over ? 1.5f : 1.2f, 0.7f));
            }
            case 7 -> {
                if (!mine(msg)) {
                    return;
                }
                setStage(Stage.RESULT, now);
                surgeArrow = -1;
                result = Component.m_237115_("evsatec.endurance.failed");
                resultSub = Component.m_237115_("evsatec.endurance.failed.sub");
                resultColor = RED;
                resultMs = now;
                shake(2.0f, 18);
                if (GalaxyConfig.client().uiScreenFlash) {
                    UiFxClient.flash(0.8f, 12);
                }
                // Failure hands control back: ticks stop facing and pushing, and movement and taps
                // work again, but the session stays active until the type-8 message.
                releaseInput();
            }
            case 8 -> {
                if (!mine(msg)) {
                    return;
                }
                // end runs first, so the session and camera reset even when no summary is shown.
                end(mc);
                // ticks carries the outcome: 0 shows the complete title, 3 swaps in the
                // interrupted subtitle, and any other value uses the over title.
                boolean winner = msg.ticks == 0;
                // Outcome 2 with nothing won shows no summary.
                if (msg.ticks == 2 && msg.round <= 0) {
                    return;
                }
                // round is reused as the banked count, floored at 0; value and extra fill the
                // other two summary numbers, truncated to int.
                int banked = Math.max(0, msg.round);
                summary = Component.m_237115_(winner
                        ? "evsatec.endurance.complete" : "evsatec.endurance.over");
                summarySub = Component.m_237110_("evsatec.endurance.summary_line",
                        banked, (int) msg.value, (int) msg.extra);
                summaryMs = now;
                if (msg.ticks == 3) {
                    summarySub = Component.m_237115_("evsatec.endurance.interrupted");
                }
            }
            default -> {
            }
        }
    }

    /** True only for a message of the live session. */
    private static boolean mine(EnduranceS2C msg) {
        return active && msg.sessionId == sessionId;
    }

    private static void setStage(Stage s, long now) {
        stage = s;
        stageMs = now;
    }

    private static void begin(Minecraft mc, LocalPlayer player, EnduranceS2C msg) {
        // The anchor is the player's position when the session opens, and any old summary is
        // cleared so it does not overlap the new match.
        active = true;
        sessionId = msg.sessionId;
        anchor = player.m_20182_();
        summary = null;
        inputReleased = false;
        ClientConfig cfg = GalaxyConfig.client();
        // Switch to third person only from first person, remembering what to restore.
        if (cfg.enduranceThirdPerson && mc.f_91066_.m_92176_().m_90612_()) {
            previousCamera = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
    }

    /**
     * Called on the end message, on logout and when the player is gone; result and summary are not
     * cleared here, so banners can keep fading.
     */
    private static void end(Minecraft mc) {
        active = false;
        sessionId = -1;
        surgeArrow = -1;
        anchor = null;
        inputReleased = false;
        if (previousCamera != null) {
            // Leave the camera alone if the player changed it during the match.
            if (mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
                mc.f_91066_.m_92157_(previousCamera);
            }
            previousCamera = null;
        }
    }

    private static void say(Component text, int color, long now) {
        feedback = text;
        feedbackColor = color;
        feedbackMs = now;
    }

    private static void shake(float strength, int ticks) {
        // Every match shake in this class goes through this config gate.
        if (GalaxyConfig.client().enduranceCameraShake) {
            ChargeClient.shakeAlways(strength, ticks);
        }
    }

    private static void fov(float strength, int ticks) {
        if (GalaxyConfig.client().uiFovPulse) {
            UiFxClient.fov(strength, ticks);
        }
    }

    private static void releaseInput() {
        // Only the flag changes; the session, bar and HUD stay until the end message.
        inputReleased = true;
    }

    // ---- tick ---------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work is done once per client tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // With no player, a lingering match is ended and queued presses are drained so they don't
        // fire after rejoining.
        if (player == null) {
            if (active) {
                end(mc);
            }
            while (KEY.m_90859_()) {
            }
            return;
        }

        // Each queued press becomes one input message, sent only with no screen open and when
        // player.m_6084_() is true. It is sent even with no match, and then carries sessionId -1.
        while (KEY.m_90859_()) {
            if (mc.f_91080_ == null && player.m_6084_()) {
                GalaxyNetwork.CHANNEL.sendToServer(new EnduranceInputC2S((byte) 0, sessionId, (byte) 0, 0));
            }
        }

        // Facing, easing and pushing stop once input is released or while mc.m_91104_() is true.
        if (!active || inputReleased || mc.m_91104_()) {
            return;
        }

        faceBlast(player);
        // Each tick covers 40% of the gap: easing from 0.5 toward 0.8 gives 0.62, then 0.692.
        displayBar = Mth.m_14179_(0.4f, displayBar, bar);
        // While holding on the ground, the bar pushes the player along the line
        // toward or away from the blast, within limits around the anchor.
        if (stage == Stage.HOLD && player.m_20096_()) {
            float b = Mth.m_14036_(displayBar, 0f, 1f);
            // Maps the bar 0..1 onto -0.04..0.04 along dir each tick. Example: a bar of 0.75 gives
            // 0.02 toward the target, and 0.5 gives none.
            double speed = 0.04 * (b - 0.5) * 2.0;
            if (anchor != null) {
                // along is the offset from the anchor measured along dir. Pushing back stops past
                // 3 blocks behind and pushing forward past 1.5 ahead, while a push back toward the
                // anchor still works.
                double along = player.m_20182_().m_82546_(anchor).m_82526_(dir);
                if (speed < 0.0 && along < -3.0 || speed > 0.0 && along > 1.5) {
                    speed = 0.0;
                }
            }
            Vec3 motion = player.m_20184_();
            // Horizontal velocity is replaced outright; vertical motion is kept.
            player.m_20334_(dir.f_82479_ * speed, motion.f_82480_, dir.f_82481_ * speed);
        }
    }

    /** Snap body, head and their previous-frame values to face along {@link #dir}. */
    private static void faceBlast(LocalPlayer player) {
        // atan2 of z over x in degrees, minus 90, gives the yaw; dir (0, 0, 1) gives 90 - 90 = 0.
        float yaw = (float) (Mth.m_14136_(dir.f_82481_, dir.f_82479_) * (180.0 / Math.PI)) - 90f;
        player.m_146922_(yaw);
        // Previous-frame values match the new ones, so interpolation has no old angle to sweep
        // from.
        player.f_19859_ = yaw;
        player.m_5616_(yaw);
        player.f_20886_ = yaw;
        player.f_20883_ = yaw;
        player.f_20884_ = yaw;
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Facing is reapplied before each frame, so mouse turns made between ticks don't show.
        if (event.phase != TickEvent.Phase.START || !active || inputReleased) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            faceBlast(player);
        }
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // The event can carry any entity; the identity check limits the clearing to the local
        // player.
        if (!active || inputReleased || event.getEntity() != Minecraft.m_91087_().f_91074_) {
            return;
        }
        // No movement input reaches the player while the match holds them.
        Input input = event.getInput();
        input.f_108567_ = 0f;
        input.f_108566_ = 0f;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    // ---- the bar, the beat, the surge ---------------------------------------

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // While ship controls are active they take key presses first, and no tap or surge answer
        // is read.
        if (ShipControls.active()) {
            return;
        }
        if (!active || inputReleased || event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Keys count only in the hold stage with no screen open.
        if (mc.f_91074_ == null || mc.f_91080_ != null || stage != Stage.HOLD) {
            return;
        }
        long now = System.currentTimeMillis();

        // While a surge shows, a direction key answers it and is not also judged as a tap; other
        // keys fall through.
        if (surgeArrow >= 0) {
            int typed = ClashScreen.direction(event.getKey(), event.getScanCode());
            if (typed >= 0) {
                // After sending, the prompt hides, and surgeAnswered stops bar updates from
                // showing it again.
                GalaxyNetwork.CHANNEL.sendToServer(new EnduranceInputC2S((byte) 3, sessionId, (byte) typed, 0));
                surgeArrow = -1;
                surgeAnswered = true;
                return;
            }
        }

        // Only a key matching the binding that the HUD labels as the jump key is judged as a beat
        // tap.
        if (mc.f_91066_.f_92089_.m_90832_(event.getKey(), event.getScanCode())) {
            tap(mc, now);
        }
    }

    /** Judge the moment of the tap against the nearest beat. */
    private static void tap(Minecraft mc, long now) {
        // Elapsed hold time in beats, rounded to the nearest beat. Example: 1250 ms into a 600 ms
        // beat is 2.083, so beat 2 with an offset of 50 ms, which is Perfect.
        long since = now - holdMs;
        double beats = (double) since / pulseMs;
        long beat = Math.round(beats);
        // Taps less than half a beat into the hold round to beat 0 and are ignored without
        // feedback.
        if (beat < 1) {
            return;
        }
        // A second tap that rounds to the same beat shows the wait text and sends nothing.
        if (beat == lastBeat) {
            // One answer per beat.
            say(Component.m_237115_("evsatec.endurance.wait"), 0xB8C0CC, now);
            return;
        }
        lastBeat = beat;
        // Example: 1400 ms at 600 ms per beat is 2.333, so beat 2 with an offset of 200 ms, which
        // is over 160 and counts as a Miss.
        long off = (long) (Math.abs(beats - beat) * pulseMs);
        byte quality;
        if (off <= PERFECT_MS) {
            quality = 2;
            say(Component.m_237115_("evsatec.endurance.perfect"), GOLD, now);
            kickMs = now;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.5f, 0.9f));
            shake(0.35f, 4);
        } else if (off <= GOOD_MS) {
            quality = 1;
            say(Component.m_237115_("evsatec.endurance.good"), BLUE, now);
            kickMs = now;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.1f, 0.6f));
        } else {
            quality = 0;
            say(Component.m_237115_("evsatec.endurance.miss"), RED, now);
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12346_, 0.8f, 0.5f));
        }
        // Sends quality 2, 1 or 0 with the beat number, clamped to int range.
        GalaxyNetwork.CHANNEL.sendToServer(new EnduranceInputC2S((byte) 2, sessionId, quality, (int) Math.min(Integer.MAX_VALUE, beat)));
    }

    // ---- drawing ------------------------------------------------------------

    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing draws when mc.f_91066_.f_92062_ is set or when there is no player.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Font font = mc.f_91062_;
        int cx = width / 2;

        // Result and summary draw outside the active check, so they can fade after the match ends.
        if (active) {
            renderHeader(g, font, cx, height, now);
            if (stage == Stage.HOLD) {
                // The beat ring sits at two thirds of the height, with the bar 34 px below it and
                // the surge box 92 px to its right.
                int cy = (int) (height * 0.66f);
                renderPulse(g, font, cx, cy, now);
                renderBar(g, font, cx, cy + 34, now);
                if (surgeArrow >= 0) {
                    renderSurge(g, font, cx + 92, cy, now);
                }
            }
        }
        renderResult(g, font, cx, height, now);
        renderSummary(g, font, cx, height, now);
    }

    private static void renderHeader(GuiGraphics g, Font font, int cx, int height, long now) {
        int y = (int) (height * 0.20f);
        Component title;
        int color = BLUE;
        // The result stage has no title; only the round line and the stop hint show.
        switch (stage) {
            case CHARGE -> title = Component.m_237115_("evsatec.endurance.get_ready");
            case TRAVEL -> {
                title = Component.m_237115_("evsatec.endurance.incoming");
                color = GOLD;
            }
            case HOLD -> title = Component.m_237115_("evsatec.endurance.hold");
            default -> title = null;
        }
        if (title != null) {
            // During travel the title scale swings by 10% on a cycle of about 377 ms.
            float pulse = stage == Stage.TRAVEL ? 1f + 0.10f * (float) Math.sin(now / 60.0) : 1f;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, y, 0);
            g.m_280168_().m_85841_(1.8f * pulse, 1.8f * pulse, 1f);
            g.m_280653_(font, title, 0, 0, 0xFF000000 | color);
            g.m_280168_().m_85849_();
        }
        g.m_280653_(font, Component.m_237110_("evsatec.endurance.round", round, rounds),
                cx, y + 20, 0xFFE0E6EE);

        // t runs 0..1 over the hold length, and the blue strip shrinks from 120 px to zero;
        // halfway through it is 60 px.
        if (stage == Stage.HOLD) {
            // Remaining hold time.
            float t = Mth.m_14036_((float) (now - holdMs) / holdLengthMs, 0f, 1f);
            int w = 120;
            int x0 = cx - w / 2;
            g.m_280509_(x0 - 1, y + 32, x0 + w + 1, y + 36, 0xA0000000);
            g.m_280509_(x0, y + 33, x0 + (int) (w * (1f - t)), y + 35, 0xFF7FD4FF);
        }
        // The hint names whatever key KEY is bound to.
        g.m_280653_(font,
                Component.m_237110_("evsatec.endurance.stop_hint", KEY.m_90863_()),
                cx, height - 58, 0x90B8C0CC);
    }

    /**
     * The beat: a ring shrinks toward the disc and meets it on each beat, and
     * the disc flashes just after the beat.
     */
    private static void renderPulse(GuiGraphics g, Font font, int cx, int cy, long now) {
        // frac counts beats since the hold began and phase is its fraction, so phase 0 is the beat
        // itself.
        double frac = (double) (now - holdMs) / pulseMs;
        double phase = frac - Math.floor(frac);
        int r0 = 13;

        // The disc lights for the first 12% of each beat from beat 1 on, for example 72 ms of a
        // 600 ms beat.
        boolean near = phase < 0.12 && frac >= 1;
        long sinceKick = now - kickMs;
        // kick fades from 1 to 0 over 160 ms after a successful tap, widening the ring by up to 4
        // px.
        float kick = sinceKick < 160 ? 1f - sinceKick / 160f : 0f;
        int fill = near ? 0xC0FFFFFF : 0x60000000;
        circle(g, cx, cy, r0 + (int) (kick * 4), 0xFF000000 | (near ? 0xFFFFFF : BLUE), 3);
        disc(g, cx, cy, r0 - 3, fill);

        // The incoming ring appears from 0.35 beats in. As phase nears 1 its radius shrinks from
        // r0 + 30 to r0 and its alpha rises from 90 to 255, so it meets the fixed ring on each
        // beat.
        if (frac >= 0.35) {
            int rr = r0 + (int) Math.round(30 * (1 - phase));
            int a = (int) (90 + 165 * phase);
            circle(g, cx, cy, rr, (a << 24) | 0xFFD34D, 2);
        }

        KeyMapping jump = Minecraft.m_91087_().f_91066_.f_92089_;
        g.m_280653_(font, Component.m_237110_("evsatec.endurance.space", jump.m_90863_()),
                cx, cy + r0 + 6, 0xFFFFFFFF);

        // What the last tap did, fading and drifting upward.
        long age = now - feedbackMs;
        if (feedback != null && age < 560) {
            // Alpha falls from 1 to about 0.07 over the 560 ms window, the scale settles from 1.6
            // to 1.2 within 120 ms, and the text rises 1 px per 40 ms.
            float a = 1f - age / 600f;
            float s = 1.2f + 0.4f * (1f - Mth.m_14036_(age / 120f, 0f, 1f));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy - 34 - age / 40f, 0);
            g.m_280168_().m_85841_(s, s, 1f);
            g.m_280653_(font, feedback, 0, 0, ((int) (a * 255) << 24) | feedbackColor);
            g.m_280168_().m_85849_();
        }
    }

    /** The bar with its losing and winning zones, plus the stamina meter. */
    private static void renderBar(GuiGraphics g, Font font, int cx, int y, long now) {
        int w = 200;
        int x0 = cx - w / 2;
        g.m_280509_(x0 - 2, y - 2, x0 + w + 2, y + 10, 0xC0101820);
        // Red marks the lowest 18% of the bar and gold the top 12%.
        g.m_280509_(x0, y, x0 + (int) (w * 0.18f), y + 8, 0x80EB5757);
        g.m_280509_(x0 + (int) (w * 0.88f), y, x0 + w, y + 8, 0x80FFD34D);

        float b = Mth.m_14036_(displayBar, 0f, 1f);
        int fill = (int) (w * b);
        // The fill colour changes at 0.25 and 0.75, not at the zone edges.
        int color = b < 0.25f ? RED : b > 0.75f ? GOLD : BLUE;
        g.m_280509_(x0, y + 2, x0 + fill, y + 6, 0xFF000000 | color);
        int mx = x0 + fill;
        g.m_280509_(mx - 1, y - 4, mx + 2, y + 12, 0xFFFFFFFF);
        // A thin line marks the midpoint, where the bar pushes nowhere.
        g.m_280509_(cx, y - 1, cx + 1, y + 9, 0x80FFFFFF);

        g.m_280614_(font, Component.m_237115_("evsatec.endurance.bar.lose"),
                x0, y + 13, 0xC0EB5757, true);
        Component win = Component.m_237115_("evsatec.endurance.bar.win");
        // The win label is right-aligned using its measured width.
        g.m_280614_(font, win, x0 + w - font.m_92852_(win), y + 13, 0xC0FFD34D, true);

        // Stamina; blinks red when empty.
        int sy = y + 27;
        int sw = 90;
        int sx = cx - sw / 2;
        g.m_280509_(sx - 1, sy - 1, sx + sw + 1, sy + 4, 0xA0000000);
        boolean dry = stamina <= 0.001f;
        // Empty stamina flips between two reds every 150 ms.
        int sc = dry ? ((now / 150 % 2) == 0 ? RED : 0x7A2A2A) : 0xF2994A;
        g.m_280509_(sx, sy, sx + (int) (sw * Mth.m_14036_(stamina, 0f, 1f)), sy + 3, 0xFF000000 | sc);
        g.m_280653_(font, Component.m_237115_(dry
                ? "evsatec.endurance.no_stamina" : "evsatec.endurance.stamina"), cx, sy + 6, dry ? 0xFFEB5757 : 0xB0F2994A);
    }

    /** The surge prompt: a shaking box with the arrow to press and its timer. */
    private static void renderSurge(GuiGraphics g, Font font, int x, int cy, long now) {
        // left is the fraction of surge time remaining. Below 0.35 the border turns red, and the
        // strip under the box shrinks from 30 px.
        float left = Mth.m_14036_((float) (surgeEndMs - now) / surgeTotalMs, 0f, 1f);
        int box = 15;
        // The box jitters sideways by up to 2 px.
        int shake = (int) (Math.sin(now / 25.0) * 2);
        g.m_280509_(x - box - 2 + shake, cy - box - 2, x + box + 2 + shake, cy + box + 2,
                0xFF000000 | (left < 0.35f ? RED : GOLD));
        g.m_280509_(x - box + shake, cy - box, x + box + shake, cy + box, 0xF0141A24);
        ClashScreen.drawArrow(g, x + shake, cy + 4, 9, (byte) surgeArrow, 0xFFFFD34D,
                1f + 0.15f * (float) Math.sin(now / 50.0));
        g.m_280509_(x - box, cy + box + 4, x - box + (int) (box * 2 * left), cy + box + 6, 0xFFFFD34D);
        g.m_280653_(font, Component.m_237115_("evsatec.endurance.surge"),
                x, cy - box - 12, 0xFFFFD34D);
    }

    private static void renderResult(GuiGraphics g, Font font, int cx, int height, long now) {
        long age = now - resultMs;
        if (result == null || age > 1600) {
            return;
        }
        // Full opacity for 1200 ms, then a linear fade to zero at 1600; the scale shrinks from 3.2
        // to 2.4 in the first 150 ms.
        float a = age < 1200 ? 1f : 1f - (age - 1200) / 400f;
        float s = 2.4f + 0.8f * (1f - Mth.m_14036_(age / 150f, 0f, 1f));
        int y = (int) (height * 0.38f);
        int a8 = (int) (Mth.m_14036_(a, 0f, 1f) * 255);
        // Alpha below 5 is skipped rather than drawn.
        if (a8 < 5) {
            return;
        }
        int alpha = a8 << 24;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0);
        g.m_280168_().m_85841_(s, s, 1f);
        g.m_280653_(font, result, 0, 0, alpha | resultColor);
        g.m_280168_().m_85849_();
        if (resultSub != null) {
            g.m_280653_(font, resultSub, cx, y + 26, alpha | 0xE0E6EE);
        }
    }

    private static void renderSummary(GuiGraphics g, Font font, int cx, int height, long now) {
        long age = now - summaryMs;
        if (summary == null || age > 4500) {
            return;
        }
        // Fades in over 200 ms, holds until 4000 ms, and fades out by 4500 ms.
        float a = age < 4000 ? Mth.m_14036_(age / 200f, 0f, 1f) : 1f - (age - 4000) / 500f;
        int alpha = (int) (Mth.m_14036_(a, 0f, 1f) * 255);
        if (alpha < 5) {
            return;
        }
        int y = (int) (height * 0.30f);
        // The width fits the doubled title or the subtitle, whichever is wider, plus 24 px.
        int w = Math.max(font.m_92852_(summary) * 2, summarySub == null ? 0 : font.m_92852_(summarySub)) + 24;
        // The background uses 60% of the text alpha.
        g.m_280509_(cx - w / 2, y - 8, cx + w / 2, y + 38, (alpha * 3 / 5) << 24 | 0x0B1220);
        g.m_280509_(cx - w / 2, y - 8, cx + w / 2, y - 7, (alpha << 24) | 0x7FD4FF);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        g.m_280653_(font, summary, 0, 0, (alpha << 24) | 0x7FD4FF);
        g.m_280168_().m_85849_();
        if (summarySub != null) {
            g.m_280653_(font, summarySub, cx, y + 24, (alpha << 24) | 0xE0E6EE);
        }
    }

    // ---- primitives ---------------------------------------------------------

    /** A ring drawn as small squares along its circumference. */
    static void circle(GuiGraphics g, int cx, int cy, int r, int color, int thick) {
        // The number of squares grows with the radius, with a minimum of 24; radius 13 gives 65.
        int steps = Math.max(24, r * 5);
        PanelRenderer.batch(g, () -> {
            for (int i = 0; i < steps; i++) {
                double a = (Math.PI * 2) * i / steps;
                int x = cx + (int) Math.round(Math.cos(a) * r);
                int y = cy + (int) Math.round(Math.sin(a) * r);
                // Each square is thick px wide, centred on its point using integer halves.
                g.m_280509_(x - thick / 2, y - thick / 2, x - thick / 2 + thick, y - thick / 2 + thick, color);
            }
        });
    }

    static void disc(GuiGraphics g, int cx, int cy, int r, int color) {
        // Scan-line fill.
        PanelRenderer.batch(g, () -> {
            for (int dy = -r; dy <= r; dy++) {
                // Each row spans the circle's half-width at that height; r 10 and dy 6 give half
                // 8, a 17 px row.
                int half = (int) Math.sqrt(r * r - dy * dy);
                g.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
            }
        });
    }

    // ---- lifecycle ----------------------------------------------------------

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        Minecraft mc = Minecraft.m_91087_();
        if (active) {
            end(mc);
        }
        // Effects and banners are cleared even with no active match, so nothing carries into the
        // next world.
        EnduranceFx.clear();
        result = null;
        summary = null;
    }
}
