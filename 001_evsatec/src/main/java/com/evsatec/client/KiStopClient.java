/*
 * Runs the client half of a timed two-player duel driven by four kinds of server message: begin,
 * update, enter-choice and end. handle fills the shared static session state, begin builds the
 * note layout and camera, and end tears the session down and restores keys and camera. Every tick
 * handler, key handler and the HUD overlay reads that state and does nothing while the role is
 * NONE. The defender taps notes on their scheduled times and then picks one of up to three
 * answers, while the other side mashes one key; both send their input back as KiStopC2S messages
 * tagged with the session id. While a session runs, movement keys and movement input are forced
 * off each tick and the player is turned toward the opponent each frame.
 */
package com.evsatec.client;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.KiStopC2S;
import com.evsatec.net.KiStopS2C;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;
import java.util.Random;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the ki-stop duel: the note layout (derived from the seed sent
 * by the server), the attacker's mash input, the defender's timing taps and
 * final choice, plus the camera and HUD.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class KiStopClient {

    /**
     * HUD overlay entry; the lambda drops the gui and the partial tick and passes only the screen
     * size to render.
     */
    public static final IGuiOverlay OVERLAY =
            (gui, graphics, partialTick, width, height) -> render(graphics, width, height);

    private static final int GOLD = 0xFFD34D;
    private static final int BLUE = 0x7FD4FF;
    private static final int RED = 0xEB5757;
    private static final int GREEN = 0x55E07A;

    /** Local judgement windows in milliseconds. */
    private static final long PERFECT_MS = 90, GOOD_MS = 200, EARLY_MS = 350, LATE_MS = 250;

    // ---- session ----
    private enum Role { NONE, DEFENDER, ATTACKER }
    private enum Stage { STRUGGLE, CHOICE }

    private static Role role = Role.NONE;
    /**
     * Session id from the begin message; update, choice and end messages carrying any other id are
     * dropped, and -1 marks no session.
     */
    private static int session = -1;
    private static Stage stage = Stage.STRUGGLE;
    /**
     * lastPacketMs is refreshed by begin, update and choice messages and drives the 6-second
     * silence timeout in onClientTick.
     */
    private static long startMs, lastPacketMs;

    private static int notes;
    /**
     * All three are milliseconds converted from server tick counts at 50 ms per tick.
     */
    private static long leadMs, approachMs, intervalMs;
    private static float[] noteX = new float[0], noteY = new float[0];
    /**
     * Grades are 0 miss, 1 good and 2 perfect, the same values sent to the server.
     */
    private static byte[] judged = new byte[0];   // -1 pending, else grade
    /**
     * Time the note was first judged, locally or by the server; it stays 0 until then, and the
     * fade-out of a judged note counts from it.
     */
    private static long[] judgedMs = new long[0];
    private static int color = BLUE;

    private static float bar = 0.5f;         // latest value from the server (defender perspective)
    private static float shownBar = 0.5f;    // smoothed for display

    /**
     * Fraction shown by renderKi, which switches to the empty warning below 0.08.
     */
    private static float ki = 1f;

    /**
     * choiceTotalMs starts at 1 and is later at least 200, so the time-left fraction in
     * renderChoice never divides by zero.
     */
    private static long choiceEndMs, choiceTotalMs = 1;
    /**
     * chose blocks a second choice message until the next choice stage.
     */
    private static boolean canReturn, canConsume, chose;

    /**
     * A start value far in the past keeps the 90 ms hint flash off until the first real press.
     */
    private static long kickMs = -100_000;
    /**
     * Time of the last mash sent, for the 50 ms rate limit.
     */
    private static long lastMashMs;

    /**
     * Entity id of the opponent used by face; faceFrom is the position from the begin message,
     * used when that entity is not found.
     */
    private static int otherId = -1;
    @Nullable private static Vec3 faceFrom;
    /**
     * Camera mode to restore in end; set only when begin changed the camera.
     */
    @Nullable private static CameraType previousCamera;
    @Nullable private static Component result;
    private static int resultColor;
    /**
     * Also far in the past, so renderResult's age check fails until an end message sets it.
     */
    private static long resultMs = -100_000;

    private KiStopClient() {}

    public static boolean active() { return role != Role.NONE; }

    // ---- packets ----

    public static void handle(KiStopS2C msg) {
        // Effects get every message first, even when there is no local player or the duel does not
        // involve this player.
        KiStopFx.handle(msg);

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer me = mc.f_91074_;
        if (me == null) return;
        long now = System.currentTimeMillis();
        int self = me.m_19879_();

        // Message types: 0 begin, 1 update, 2 choice, 3 end; any other type is ignored.
        switch (msg.type) {
            case 0 -> {
                // A repeated begin for the running session is ignored.
                if (role != Role.NONE && session == msg.session) return;

                // A begin naming neither role as this player is ignored; one naming it with a new
                // session id replaces any running session in place.
                if (msg.defender == self) begin(mc, Role.DEFENDER, msg, now, msg.attacker);
                else if (msg.attacker == self) begin(mc, Role.ATTACKER, msg, now, msg.defender);
            }
            case 1 -> {
                if (role == Role.NONE || msg.session != session) return;
                bar = msg.bar;
                ki = msg.ki;
                lastPacketMs = now;
                // A server grade is taken only for a valid index and only when the note is still
                // pending or the server grade is lower, so a local perfect (2) drops to good (1)
                // if the server says so, but a local miss is never raised.
                if (role == Role.DEFENDER && msg.index >= 0 && msg.index < notes
                        && msg.grade >= 0 && (judged[msg.index] < 0 || msg.grade < judged[msg.index])) {
                    judged[msg.index] = msg.grade;
                    // Keeps the first judgement time so a note that is already fading does not
                    // restart its fade.
                    if (judgedMs[msg.index] == 0) judgedMs[msg.index] = now;
                }
            }
            case 2 -> {
                if (role == Role.NONE || msg.session != session) return;
                stage = Stage.CHOICE;
                bar = msg.bar;
                // Example: 60 ticks gives 3000 ms to choose; 2 ticks would give 100 ms and is
                // raised to 200.
                choiceTotalMs = Math.max(200, msg.ticks * 50L);
                choiceEndMs = now + choiceTotalMs;
                // Bit 1 allows the two return arrows and bit 2 allows consume; deflect is always
                // allowed.
                canReturn = (msg.flags & 1) != 0;
                canConsume = (msg.flags & 2) != 0;
                chose = false;
                lastPacketMs = now;
                if (role == Role.DEFENDER) {
                    shake(1.0f, 10);
                    if (GalaxyConfig.client().uiScreenFlash) UiFxClient.flash(0.35f, 6);
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12275_, 1.3f, 0.7f));
                }
            }
            case 3 -> {
                if (role == Role.NONE || msg.session != session) return;
                boolean defender = role == Role.DEFENDER;
                // end runs before the result is set, and renderResult does not check the role, so
                // the text still shows after the session is gone.
                end(mc);
                // Outcome 4 ends the session without a result text.
                if (msg.outcome == 4) return;
                String key = switch (msg.outcome) {
                    case 0 -> defender ? "deflected" : "they_deflected";
                    case 1 -> defender ? "returned" : "they_returned";
                    case 2 -> defender ? "consumed" : "they_consumed";
                    default -> defender ? "lost" : "they_lost";
                };
                result = Component.m_237115_("evsatec.kistop.result." + key);
                // Outcome 3 is the defender's loss, so it is good for the other side and bad for
                // the defender; every other outcome is the reverse.
                boolean good = defender ? msg.outcome != 3
                        : msg.outcome == 3;
                resultColor = good ? GOLD : RED;
                resultMs = now;
                // The losing side gets the stronger shake and flash.
                shake(good ? 1.0f : 1.8f, 14);
                if (GalaxyConfig.client().uiScreenFlash) UiFxClient.flash(good ? 0.45f : 0.7f, 8);
            }
            default -> {}
        }
    }

    private static void begin(Minecraft mc, Role r, KiStopS2C msg, long now, int other) {
        role = r;
        session = msg.session;
        stage = Stage.STRUGGLE;
        startMs = now;
        lastPacketMs = now;

        // At least one note, so the arrays and loops below are never empty.
        notes = Math.max(1, msg.notes);
        // lead has no floor, unlike approach and interval, which are raised to 200 ms; the
        // positive interval keeps note times strictly rising, which the early break in onKey
        // relies on.
        leadMs = msg.lead * 50L;
        approachMs = Math.max(200, msg.approach * 50L);
        intervalMs = Math.max(200, msg.interval * 50L);
        // Takes the first non-zero of color2 and color, each cut to its low 24 bits, else BLUE;
        // for example color2 0 and color 0xFF8800 gives 0xFF8800.
        color = (msg.color2 & 0xFFFFFF) != 0 ? msg.color2 & 0xFFFFFF
                : (msg.color & 0xFFFFFF) != 0 ? msg.color & 0xFFFFFF : BLUE;
        shownBar = 0.5f;
        bar = 0.5f;
        ki = 1f;
        chose = false;
        otherId = other;
        faceFrom = new Vec3(msg.x, msg.y, msg.z);
        result = null;

        // Note layout from the seed sent by the server.
        judged = new byte[notes];
        judgedMs = new long[notes];
        Arrays.fill(judged, (byte) -1);
        noteX = new float[notes];
        noteY = new float[notes];
        // A seeded Random always yields the same sequence, so the layout depends only on the seed
        // and the note count.
        Random rng = new Random(msg.seed);
        float px = 0, py = 0;
        for (int i = 0; i < notes; i++) {
            float nx, ny;
            int tries = 0;
            // A spot closer than about 0.11 (squared 0.012) to the previous note is redrawn, up to
            // 20 draws in all; the 20th draw is kept even if still close, and only the immediately
            // previous note is checked.
            do {
                // x falls within ±0.26 of screen width and y between -0.20 and 0.12 of screen
                // height, both relative to the note centre at 45% height.
                nx = (rng.nextFloat() * 2f - 1f) * 0.26f;
                ny = (rng.nextFloat() * 2f - 1f) * 0.16f - 0.04f;
            } while (i > 0 && (nx - px) * (nx - px) + (ny - py) * (ny - py) < 0.012f && ++tries < 20);
            noteX[i] = nx;
            noteY[i] = ny;
            px = nx;
            py = ny;
        }

        // Switch from first person to third person for the duel, if enabled.
        if (GalaxyConfig.client().enduranceThirdPerson && mc.f_91066_.m_92176_().m_90612_()) {
            // Stored so end can put the camera back.
            previousCamera = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
        // Both roles get the start shake; only the defender gets the flash.
        shake(1.2f, 12);
        if (r == Role.DEFENDER && GalaxyConfig.client().uiScreenFlash) {
            UiFxClient.flash(0.35f, 6);
        }
    }

    private static void end(Minecraft mc) {
        // end is also called when no session runs, so keys are re-read only if one did.
        boolean was = role != Role.NONE;
        role = Role.NONE;
        session = -1;
        faceFrom = null;
        otherId = -1;
        if (was) resyncKeys(mc);
        if (previousCamera != null) {
            // The stored mode is restored only while the camera is still THIRD_PERSON_BACK, so a
            // mode the player picked during the duel is kept.
            if (mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
                mc.f_91066_.m_92157_(previousCamera);
            }
            previousCamera = null;
        }
    }

    /** The movement keys were forced up during the duel, so rebuild each one
     *  from its physical state once the duel stops. */
    private static void resyncKeys(Minecraft mc) {
        long window = mc.m_91268_().m_85439_();
        // The same seven mappings that onClientTickStart releases.
        for (KeyMapping km : new KeyMapping[]{
                mc.f_91066_.f_92089_, mc.f_91066_.f_92085_, mc.f_91066_.f_92087_,
                mc.f_91066_.f_92086_, mc.f_91066_.f_92088_, mc.f_91066_.f_92090_,
                mc.f_91066_.f_92091_}) {
            InputConstants.Key key = km.getKey();
            // Only keyboard keys with a non-negative code are re-read; others are left released.
            if (key.m_84868_() != InputConstants.Type.KEYSYM || key.m_84873_() < 0) continue;
            KeyMapping.m_90837_(key, InputConstants.m_84830_(window, key.m_84873_()));
        }
    }

    private static long noteTime(int i) {
        // Example: lead 1000, approach 1500 and interval 800 ms put note 0 at 2500 ms after start
        // and note 3 at 4900 ms.
        return startMs + leadMs + approachMs + i * intervalMs;
    }

    private static void shake(float strength, int ticks) {
        // Does nothing when camera shake is turned off in the client config.
        if (GalaxyConfig.client().enduranceCameraShake) ChargeClient.shakeAlways(strength, ticks);
    }

    // ---- input ----

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Ship controls take the keys while they are active.
        if (ShipControls.active()) return;
        // Action 1 is a fresh press, so holding a key repeats neither a mash nor a tap.
        if (role == Role.NONE || event.getAction() != 1 /*PRESS*/) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        long now = System.currentTimeMillis();

        // The mashing side only ever mashes; its presses in the choice stage do nothing.
        if (role == Role.ATTACKER) {
            // Press-to-mash (not hold), at most one press per 50 ms.
            if (stage == Stage.STRUGGLE
                    && mc.f_91066_.f_92089_.m_90832_(event.getKey(), event.getScanCode())
                    && now - lastMashMs >= 50) {
                // Example: presses at 0, 30 and 60 ms send two mashes, at 0 and 60.
                lastMashMs = now;
                kickMs = now; // pop regardless of the server's verdict
                GalaxyNetwork.CHANNEL.sendToServer(new KiStopC2S((byte) 2, session, 0, (byte) 0));
                // shownBar is from the defender's side, so the pitch rises as the defender loses
                // ground: 1.3 at an even bar, 1.6 at 0.
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11678_,
                        1f + (1f - shownBar) * 0.6f, 0.5f));
            }
            return;
        }

        if (stage == Stage.CHOICE) {
            if (chose) return;
            // Direction 0 is deflect, 1 and 3 both return (the right and left boxes in
            // renderChoice) and 2 is consume; a disallowed or other direction returns without
            // setting chose, so the player can still press another key.
            int d = ClashScreen.direction(event.getKey(), event.getScanCode());
            byte choice;
            if (d == 0) choice = 0;
            else if ((d == 1 || d == 3) && canReturn) choice = 1;
            else if (d == 2 && canConsume) choice = 2;
            else return;
            chose = true;
            GalaxyNetwork.CHANNEL.sendToServer(new KiStopC2S((byte) 1, session, 0, choice));
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.6f, 1.0f));
            return;
        }

        // Defender struggle tap: judge the first pending note in the window.
        if (!mc.f_91066_.f_92089_.m_90832_(event.getKey(), event.getScanCode())) return;

        // The mash key doubles as the tap key. Notes are scanned in time order: those more than
        // 250 ms past are skipped, and the first one more than 350 ms ahead stops the scan, since
        // every later note is later still. A tap 60 ms off grades 2, 150 ms late grades 1, and 300
        // ms early grades 0.
        for (int i = 0; i < notes; i++) {
            if (judged[i] >= 0) continue;
            long off = now - noteTime(i);
            if (off > LATE_MS) continue;
            if (off < -EARLY_MS) break;
            long a = Math.abs(off);
            byte grade = a <= PERFECT_MS ? (byte) 2
                    : a <= GOOD_MS ? (byte) 1 : (byte) 0;
            // The local grade is set at once for feedback; a server update can still lower it.
            judged[i] = grade;
            judgedMs[i] = now;
            GalaxyNetwork.CHANNEL.sendToServer(new KiStopC2S((byte) 0, session, i, grade));
            if (grade == 2) {
                kickMs = now;
                shake(0.4f, 4);
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.5f, 0.9f));
            } else if (grade == 1) {
                kickMs = now;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.1f, 0.6f));
            } else {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12346_, 0.8f, 0.5f));
            }
            // One tap judges at most one note.
            return;
        }
    }

    /** Release the movement keys at the start of every tick while a duel runs. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTickStart(TickEvent.ClientTickEvent event) {
        // Runs at tick start with highest priority, so later handlers in that tick see these keys
        // released; press events still reach onKey, which matches the key code rather than the
        // held state.
        if (event.phase != TickEvent.Phase.START || role == Role.NONE) return;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92089_.m_7249_(false);
        mc.f_91066_.f_92085_.m_7249_(false);
        mc.f_91066_.f_92087_.m_7249_(false);
        mc.f_91066_.f_92086_.m_7249_(false);
        mc.f_91066_.f_92088_.m_7249_(false);
        mc.f_91066_.f_92090_.m_7249_(false);
        mc.f_91066_.f_92091_.m_7249_(false);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // End phase only, so the miss marking and the timeout run once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer me = mc.f_91074_;
        if (me == null) {
            // With no player, a running session is ended rather than left active.
            if (role != Role.NONE) end(mc);
            return;
        }
        if (role == Role.NONE) return;
        // One time value serves both steps below; only begin, update and choice messages refresh
        // lastPacketMs, so 6 s without one of them ends the session locally.
        long now = System.currentTimeMillis();

        // The display value is recomputed from itself and bar with factor 0.35 each tick, so the
        // bar eases toward the server value instead of jumping.
        shownBar = Mth.m_14179_(0.35f, shownBar, bar);

        // Mark expired notes as missed locally.
        if (role == Role.DEFENDER && stage == Stage.STRUGGLE) {
            for (int i = 0; i < notes; i++) {
                // Uses the same 250 ms late limit as onKey, so a note is marked missed just when
                // taps stop counting for it; no message is sent for these.
                if (judged[i] < 0 && now - noteTime(i) > LATE_MS) {
                    judged[i] = 0;
                    judgedMs[i] = now;
                }
            }
        }

        // End the session if the server goes silent or the player dies.
        if (now - lastPacketMs > 6000 || !me.m_6084_()) end(mc);
    }

    // ---- rendering + camera ----

    /** Turns the player toward the opponent, or toward the stored position. */
    private static void face(LocalPlayer me) {
        Minecraft mc = Minecraft.m_91087_();
        // The opponent is looked up by id on each call; when it is not present, the begin position
        // is used.
        Entity other = otherId >= 0 && mc.f_91073_ != null ? mc.f_91073_.m_6815_(otherId) : null;
        Vec3 from = other != null ? other.m_20182_() : faceFrom;
        if (from == null) return;
        Vec3 to = from.m_82546_(me.m_20182_());
        // Skips when the two offset components give a squared length under 1.0e-4, where the angle
        // has no useful direction.
        if (to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_ < 1.0e-4) return;
        // The angle from the two offset components is converted from radians to degrees and
        // shifted by 90.
        float yRot = (float) (Mth.m_14136_(to.f_82481_, to.f_82479_) * (180 / Math.PI)) - 90f;
        // The same angle is written through the setter and into each of the listed fields.
        me.m_146922_(yRot);
        me.f_19859_ = yRot;
        me.m_5616_(yRot);
        me.f_20886_ = yRot;
        me.f_20883_ = yRot;
        me.f_20884_ = yRot;
    }

    /** Zero the movement input so the player stands still during the duel. */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (role == Role.NONE || event.getEntity() != Minecraft.m_91087_().f_91074_) return;
        Input in = event.getInput();
        in.f_108567_ = 0;
        in.f_108566_ = 0;
        in.f_108568_ = in.f_108569_ = in.f_108570_ = in.f_108571_ = false;
        in.f_108572_ = in.f_108573_ = false;
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Runs at the start of each render frame, so the facing is applied again before every
        // frame is drawn.
        if (event.phase != TickEvent.Phase.START || role == Role.NONE) return;
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me != null) face(me);
    }

    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn with no player or while that option flag is set, and the result text
        // then stays hidden too.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        long now = System.currentTimeMillis();
        Font font = mc.f_91062_;
        int cx = width / 2;

        // Defender layout by screen height: title at 16%, notes around 45%, bar at 74%, with the
        // ki bar and hint below it.
        if (role == Role.DEFENDER) {
            if (stage == Stage.STRUGGLE) {
                title(g, font, cx, (int) (height * 0.16f),
                        Component.m_237115_("evsatec.kistop.title"), color, now, 1.8f);
                renderNotes(g, font, width, height, now);
                renderBar(g, font, cx, (int) (height * 0.74f), false);
                renderKi(g, font, cx, (int) (height * 0.74f) + 26, now);
                g.m_280653_(font, Component.m_237110_("evsatec.kistop.hint",
                        mc.f_91066_.f_92089_.m_90863_()), cx,
                        (int) (height * 0.74f) + 46, 0xB0E0E6EE);
            } else {
                renderChoice(g, font, cx, height, now);
            }
        } else if (role == Role.ATTACKER) {
            title(g, font, cx, (int) (height * 0.2f),
                    Component.m_237115_(stage == Stage.STRUGGLE
                            ? "evsatec.kistop.attacker_title" : "evsatec.kistop.attacker_wait"),
                    RED, now, 1.6f);
            if (stage == Stage.STRUGGLE) {
                renderBar(g, font, cx, (int) (height * 0.72f), true);
                // The hint shows white for 90 ms after each mash; otherwise it alternates gold and
                // white every 220 ms.
                boolean kick = now - kickMs < 90;
                g.m_280653_(font, Component.m_237110_("evsatec.kistop.attacker_hint",
                        mc.f_91066_.f_92089_.m_90863_()), cx,
                        (int) (height * 0.72f) + 22, kick ? 0xFFFFFFFF
                        : (now / 220 % 2 == 0 ? 0xFFFFD34D : 0xFFFFFFFF));
            }
        }
        // Drawn for every role, including NONE, so the result text outlives the session.
        renderResult(g, font, cx, height, now);
    }

    private static void title(GuiGraphics g, Font font, int cx, int y, Component text,
                              int rgb, long now, float scale) {
        // The scale pulses by ±5% with a period of about 565 ms.
        float pulse = 1f + 0.05f * (float) Math.sin(now / 90.0);
        // Push and pop keep the translate and scale local to this text.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0);
        g.m_280168_().m_85841_(scale * pulse, scale * pulse, 1f);
        g.m_280653_(font, text, 0, 0, 0xFF000000 | rgb);
        g.m_280168_().m_85849_();
    }

    private static void renderNotes(GuiGraphics g, Font font, int width, int height, long now) {
        int cx = width / 2;
        int cy = (int) (height * 0.45f);
        int r = 13;
        // Drawn from last to first so that earlier notes end up on top of later ones.
        for (int i = notes - 1; i >= 0; i--) {
            long hit = noteTime(i);
            long appear = hit - approachMs;
            // A note is shown from approachMs before its time.
            if (now < appear) continue;
            int x = cx + (int) (noteX[i] * width);
            int y = cy + (int) (noteY[i] * height);

            if (judged[i] >= 0) {
                long live = now - judgedMs[i];
                // Judged notes fade out over 450 ms; at 225 ms, for example, alpha is half, the
                // ring has grown by 9 px and the label has risen by 7.5 px.
                if (live > 450) continue;
                float a = 1f - live / 450f;
                int alpha = (int) (Mth.m_14036_(a, 0f, 1f) * 255);
                if (alpha < 6) continue;
                int c = judged[i] == 2 ? GOLD
                        : judged[i] == 1 ? BLUE : RED;
                EnduranceClient.circle(g, x, y, r + (int) (live / 25), (alpha << 24) | c, 2);
                String key = judged[i] == 2 ? "perfect"
                        : judged[i] == 1 ? "good" : "miss";
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x, y - r - 10 - live / 30f, 0);
                // The label scale eases from 1.4 to 1.1 over the first 120 ms.
                float s = 1.1f + 0.3f * (1f - Mth.m_14036_(live / 120f, 0f, 1f));
                g.m_280168_().m_85841_(s, s, 1f);
                g.m_280653_(font, Component.m_237115_("evsatec.kistop." + key),
                        0, 0, (alpha << 24) | c);
                g.m_280168_().m_85849_();
                continue;
            }

            // p runs from 0 to 1 over the approach and alpha is full from p = 1/3; after the note
            // time p stays 1 until the note is judged or expires.
            float p = Mth.m_14036_((float) (now - appear) / approachMs, 0f, 1f);
            int alpha = (int) (Mth.m_14036_(p * 3f, 0f, 1f) * 255);
            if (alpha < 8) continue;
            // Body + ring + closing approach ring (shrinking onto the note).
            EnduranceClient.disc(g, x, y, r - 2, ((alpha * 3 / 5) << 24) | 0x101820);
            EnduranceClient.circle(g, x, y, r, (alpha << 24) | color, 3);
            EnduranceClient.circle(g, x, y, r - 4, (alpha << 24) | 0xFFFFFF, 1);
            g.m_280137_(font, String.valueOf(i + 1), x, y - 4, (alpha << 24) | 0xFFFFFF);
            // The approach ring shrinks from radius 47 when the note appears to 13, the note's own
            // radius, at its time.
            int ring = r + (int) Math.round(34.0 * (1.0 - p));
            // A note inside the perfect window reads as such before the hit.
            long off = Math.abs(now - hit);
            // The perfect window applies on both sides of the note time here.
            int ringColor = off <= PERFECT_MS ? GOLD : 0xFFFFFF;
            EnduranceClient.circle(g, x, y, ring, (alpha << 24) | ringColor, 2);
        }
    }

    private static void renderBar(GuiGraphics g, Font font, int cx, int y, boolean attacker) {
        int w = 220;
        int x0 = cx - w / 2;
        // The mashing side sees the bar mirrored, so for each player a fill toward the right is
        // their own progress.
        float b = Mth.m_14036_(attacker ? 1f - shownBar : shownBar, 0f, 1f);
        g.m_280509_(x0 - 2, y - 2, x0 + w + 2, y + 10, 0xC0101820);
        // Tinted end zones cover the first and last 15% of the bar.
        g.m_280509_(x0, y, x0 + (int) (w * 0.15f), y + 8, 0x80EB5757);
        g.m_280509_(x0 + (int) (w * 0.85f), y, x0 + w, y + 8, 0x80FFD34D);
        int fill = (int) (w * b);
        // Example: a defender bar of 0.8 fills 176 of 220 px in gold, while the other side sees
        // 0.2, or 44 px in red.
        int c = b < 0.25f ? RED : b > 0.75f ? GOLD : attacker ? 0xF2994A : BLUE;
        g.m_280509_(x0, y + 2, x0 + fill, y + 6, 0xFF000000 | c);
        // A white marker sits at the fill edge; the faint line after it marks the middle.
        g.m_280509_(x0 + fill - 1, y - 4, x0 + fill + 2, y + 12, 0xFFFFFFFF);
        g.m_280509_(cx, y - 1, cx + 1, y + 9, 0x80FFFFFF);
        // Labels naming what each end of the bar means.
        Component lose = Component.m_237115_(attacker
                ? "evsatec.kistop.bar.they_stop" : "evsatec.kistop.bar.lose");
        Component win = Component.m_237115_(attacker
                ? "evsatec.kistop.bar.you_push" : "evsatec.kistop.bar.win");
        g.m_280614_(font, lose, x0, y + 13, 0xC0EB5757, true);
        // The win label is right-aligned by its text width.
        g.m_280614_(font, win, x0 + w - font.m_92852_(win), y + 13, 0xC0FFD34D, true);
    }

    private static void renderKi(GuiGraphics g, Font font, int cx, int y, long now) {
        int w = 100;
        int x0 = cx - w / 2;
        g.m_280509_(x0 - 1, y - 1, x0 + w + 1, y + 4, 0xA0000000);
        boolean low = ki < 0.08f;
        // Below 0.08 the bar blinks between two reds every 150 ms and the label changes.
        int c = low ? (now / 150 % 2 == 0 ? RED : 0x7A2A2A) : 0x3FA9FF;
        g.m_280509_(x0, y, x0 + (int) (w * Mth.m_14036_(ki, 0f, 1f)), y + 3, 0xFF000000 | c);
        g.m_280653_(font,
                Component.m_237115_(low ? "evsatec.kistop.no_ki" : "evsatec.kistop.ki"),
                cx, y + 6, low ? 0xFFEB5757 : 0xB07FD4FF);
    }

    private static void renderChoice(GuiGraphics g, Font font, int cx, int height, long now) {
        int y = (int) (height * 0.3f);
        title(g, font, cx, y, Component.m_237115_("evsatec.kistop.stopped"), GOLD, now, 2.2f);
        g.m_280653_(font, Component.m_237115_("evsatec.kistop.choose"), cx, y + 22, 0xFFE0E6EE);

        int oy = (int) (height * 0.55f);
        // Boxes sit up for deflect, left and right for return and down for consume; each box's
        // direction byte is the one onKey maps to that answer.
        option(g, font, cx, oy - 34, (byte) 0,
                Component.m_237115_("evsatec.kistop.opt.deflect"), true, now);
        option(g, font, cx - 78, oy, (byte) 3,
                Component.m_237115_("evsatec.kistop.opt.return"), canReturn, now);
        option(g, font, cx + 78, oy, (byte) 1,
                Component.m_237115_("evsatec.kistop.opt.return"), canReturn, now);
        option(g, font, cx, oy + 34, (byte) 2,
                Component.m_237115_(canConsume ? "evsatec.kistop.opt.consume"
                        : "evsatec.kistop.opt.consume_locked"), canConsume, now);

        // Time left to choose.
        float left = Mth.m_14036_((float) (choiceEndMs - now) / choiceTotalMs, 0f, 1f);
        // Example: 1500 ms left of 3000 fills 60 of the 120 px; the bar empties at choiceEndMs
        // while the stage waits for the server's end message.
        int w = 120;
        g.m_280509_(cx - w / 2 - 1, oy + 62, cx + w / 2 + 1, oy + 66, 0xA0000000);
        g.m_280509_(cx - w / 2, oy + 63, cx - w / 2 + (int) (w * left), oy + 65, 0xFFFFD34D);
    }

    private static void option(GuiGraphics g, Font font, int x, int y, byte dir,
                               Component label, boolean enabled, long now) {
        int box = 11;
        int c = enabled ? GOLD : 0x606870;
        g.m_280509_(x - box - 1, y - box - 1, x + box + 1, y + box + 1, 0xFF000000 | c);
        g.m_280509_(x - box, y - box, x + box, y + box, 0xF0141A24);
        // Only enabled boxes pulse, by up to 12%.
        float s = enabled ? 1f + 0.12f * (float) Math.sin(now / 70.0) : 1f;
        ClashScreen.drawArrow(g, x, y + 3, 7, dir, 0xFF000000 | (enabled ? GOLD : 0x808890), s);
        g.m_280653_(font, label, x, y + box + 4, enabled ? 0xFFFFFFFF : 0xFF707880);
    }

    private static void renderResult(GuiGraphics g, Font font, int cx, int height, long now) {
        long age = now - resultMs;
        // The text is fully opaque for 1400 ms, fades over 400 ms and is gone after 1800 ms; its
        // scale starts at 3.3 and settles at 2.5 after 150 ms.
        if (result == null || age > 1800) return;
        float a = age < 1400 ? 1f : 1f - (age - 1400) / 400f;
        int alpha = (int) (Mth.m_14036_(a, 0f, 1f) * 255);
        if (alpha < 6) return;
        float s = 2.5f + 0.8f * (1f - Mth.m_14036_(age / 150f, 0f, 1f));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, (int) (height * 0.36f), 0);
        g.m_280168_().m_85841_(s, s, 1f);
        g.m_280653_(font, result, 0, 0, (alpha << 24) | resultColor);
        g.m_280168_().m_85849_();
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out also clears the result so it cannot show in the next world.
        end(Minecraft.m_91087_());
        result = null;
    }

    /** A player clone ends the local session. */
    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        // Unlike logout, this keeps any result text already set.
        end(Minecraft.m_91087_());
    }
}
