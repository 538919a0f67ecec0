/*
 * Client-side HUD and input for a timed ring minigame and its mash variant, driven by server
 * messages. handle() dispatches each RuptureS2C by type, copies its fields into static state
 * through read() or readIdle(), stamps event times and queues particles and sounds. onKey() and
 * mashKey() read that same state to turn key presses into RuptureInputC2S or MashInputC2S packets.
 * Each frame the OVERLAY lambda calls render(), which eases the shown values toward their targets
 * and then draws the ring, particles, break burst, idle arc and rival banner from the shared
 * statics. All timing uses the monotonic now() in milliseconds, NEVER marks events that have not
 * happened, and onLoggedOut() resets the session.
 */
package com.evsatec.client.fight;

import com.evsatec.client.BuuRaidClient;
import com.evsatec.client.CinematicScreen;
import com.evsatec.client.EscapeClient;
import com.evsatec.client.KnockdownClient;
import com.evsatec.client.MashKeys;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fight.FightNetwork;
import com.evsatec.fight.RuptureInputC2S;
import com.evsatec.fight.RuptureS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.MashInputC2S;
import com.dragonminez.common.init.MainSounds;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Client HUD for the rupture minigame: the session ring, the idle charge arc,
 * the break burst and the rival readout.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RuptureHud {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private RuptureHud() {}

    /**
     * Sentinel for events that have not happened. A quarter of Long.MIN_VALUE keeps now - NEVER
     * positive and huge instead of overflowing, so every "within N ms" check comes out false
     * without a special case.
     */
    private static final long NEVER = Long.MIN_VALUE / 4;
    /**
     * Ring radius in GUI pixels; every ring layer, the pip row and the particle origins are
     * offsets from it.
     */
    private static final float R = 34f;
    /**
     * Presses earlier than this many milliseconds after a lap starts are dropped in onKey without
     * being sent.
     */
    private static final long MIN_REACT_MS = 150;
    private static final float HALF_PI = 1.5707964f;
    private static final float TWO_PI = 6.2831855f;

    private static final int GOLD = 0xFFFFD34D;
    private static final int GOLD_DEEP = 0xFFFF9F1C;
    private static final int CYAN = 0xFF7FE0FF;
    private static final int ICE = 0xFFEAF9FF;
    private static final int BLUE = 0xFF3D8BFF;
    private static final int GREY = 0xFF77808F;
    private static final int RED = 0xFFFF4B4B;
    private static final int RIVAL_RED = 0xFFFF6A4A;
    private static final int PURPLE = 0xFFB066FF;
    private static final int INK = 0xFF070A12;
    private static final int PANEL = 0xFF141A26;
    private static final int STEEL = 0xFF8D99AE;

    /**
     * How long the rival banner stays up after its last update, and after a break message.
     */
    private static final long RIVAL_MS = 3500;
    private static final long RIVAL_BROKE_MS = 1800;

    /**
     * True from a start message until a break, an end or cancelSession(); input and most message
     * types are ignored while it is false.
     */
    private static boolean active;
    /**
     * Id of the current or last session; messages for other ids are dropped, and the -1 set on
     * logout matches no server id that handle() compares against.
     */
    private static int sessionId = -1;
    private static boolean cinematic;
    private static float gauge;
    private static float gaugeShown;
    /**
     * Starts sealed, so a fresh HUD shows the padlock rather than an open ring.
     */
    private static boolean sealed = true;

    /**
     * Hits so far and hits needed; read() keeps required at 1 or more.
     */
    private static int progress;
    private static int required = 1;
    /**
     * Charge notch on the gauge. It is only replaced when a message carries a positive aux.
     */
    private static int need;

    /**
     * Mash flag from read(); while it is set and the ring is unsealed, keys go to mashKey and the
     * ring shows a fill instead of laps.
     */
    private static boolean mash;
    private static float mashPct;
    private static float mashShown;
    /**
     * Alternating presses needed for a full fill, taken from the message's period; it starts at 1
     * and mashKey floors it at 1 again before dividing.
     */
    private static int mashNeed = 1;
    private static int mashPressure;
    /**
     * Side of the last accepted mash key, 0 when none; pressing the same side twice is rejected.
     */
    private static byte mashLast = 0;
    private static long mashKickMs = NEVER;
    private static long mashWrongMs = NEVER;

    /**
     * Live lap state: lapMs is when the lap started, period its length in 50 ms ticks, and
     * zoneStart/zoneLen the target window in ticks.
     */
    private static boolean lap;
    private static int lapId;
    private static long lapMs = NEVER;
    private static int period = 18;
    private static int zoneStart;
    private static int zoneLen = 1;
    /**
     * Eased copy of zoneLen used for drawing, so a pressure shrink slides rather than jumps.
     */
    private static float zoneShown = 1f;
    private static byte arrow;

    /**
     * Set once a direction is sent for the current lap; it blocks a second press and keeps the
     * press mark drawn.
     */
    private static boolean pressed;
    private static float pressedTicks;

    /**
     * Snapshot of the lap at the moment of the press, so sparks for a judged lap come from the
     * zone the player aimed at even after a new lap has replaced the live fields.
     */
    private static int pressedLapId;
    private static int pressedZoneStart;
    private static float pressedZoneLen;
    private static int pressedPeriod = 18;

    /**
     * Event stamps in now() milliseconds. Each starts at NEVER and drives a short animation by
     * comparing now against it.
     */
    private static long lockUntilMs = NEVER;
    /**
     * Full lock length for the countdown arc's division; handle() floors it at 1.
     */
    private static long lockTotalMs = 1;
    private static long startMs = NEVER;
    private static long hitMs = NEVER;
    private static long missMs = NEVER;
    private static long pressureMs = NEVER;
    private static long noKiMs = NEVER;
    private static long breakMs = NEVER;
    private static long unsealMs = NEVER;
    private static long hideMs = NEVER;
    private static long denyMs = NEVER;
    private static long bumpMs = NEVER;
    private static long pokeMs = NEVER;
    /**
     * Charge needed, shown in the deny hint.
     */
    private static int denyNeed;
    /**
     * Index of the pip lost on the last miss, or -1; drawPips flashes it red for 450 ms.
     */
    private static int lostPip = -1;

    @Nullable private static Component callout;
    private static int calloutColor = GOLD;
    private static long calloutMs = NEVER;

    /**
     * One particle: born is its now() time, x/y its start offset from the ring centre, vx/vy its
     * speed in pixels per second, rot and spin a start angle and turn rate, life its lifetime in
     * milliseconds, and shard picks the falling triangle style over the glowing streak.
     */
    private static final class Bit {
        final long born;
        final float x, y, vx, vy, rot, spin, size;
        final int color;
        final int life;
        final boolean shard;

        Bit(long born, float x, float y, float vx, float vy, float rot,
            float spin, float size, int color, int life, boolean shard) {
            this.born = born;
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.rot = rot;
            this.spin = spin;
            this.size = size;
            this.color = color;
            this.life = life;
            this.shard = shard;
        }
    }

    /**
     * Live particles, appended by the spawn methods and pruned by age in drawBits.
     */
    private static final List<Bit> BITS = new ArrayList<>();
    private static final Random RANDOM = new Random();
    /**
     * Time of the previous frame; NEVER before the first frame, so render uses a default step.
     */
    private static long lastFrameMs = NEVER;

    /**
     * Charge between sessions: idle is the server's target, idleShown its eased copy, idleNeed the
     * notch and idleMs the last time the charge changed.
     */
    private static float idle;
    private static float idleShown;
    private static int idleNeed;
    private static long idleMs = NEVER;

    /**
     * Rival banner state: rivalMs is its last update, and rivalBroke switches it to the shorter
     * break banner.
     */
    private static long rivalMs = NEVER;
    private static int rivalProgress;
    private static int rivalRequired = 1;
    private static boolean rivalBroke;

    /**
     * Monotonic milliseconds from System.nanoTime, so animations don't jump when the wall clock
     * changes; only differences between values mean anything.
     */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean rivalBrokeRecently() {
        // True for one second after a rival break message.
        return rivalBroke && now() - rivalMs < 1000;
    }

    // Hides the ring without waiting for the server.
    public static void cancelSession() {
        // sessionId is kept, so a later break message for it still plays, while the types that
        // require active are dropped. The ring fades out from hideMs.
        if (!active) return;
        active = false;
        lap = false;
        hideMs = now();
    }

    /**
     * Dispatches on msg.type. Types 2 to 4, 6, 8 and 9 need an active session with a matching id,
     * and type 5 needs only the id. Types 7 and 10 are handled outside a session too, and type 1
     * with session id 0 updates only the idle charge. Other types are ignored.
     */
    public static void handle(RuptureS2C msg) {
        long now = now();
        switch (msg.type) {
            // Start: clears every per-session stamp and flag before read() fills the gauge, seal
            // and counts.
            case 0 -> {
                EscapeClient.cancel();
                active = true;
                sessionId = msg.sessionId;
                startMs = now;
                hideMs = NEVER;
                denyMs = NEVER;
                unsealMs = NEVER;
                noKiMs = NEVER;
                pressureMs = NEVER;
                missMs = NEVER;
                hitMs = NEVER;
                lockUntilMs = NEVER;
                lap = false;
                pressed = false;
                lostPip = -1;
                callout = null;
                mashLast = 0;
                mashShown = 0;
                mashPct = 0;
                // Carry the idle charge over so the ring's gauge doesn't jump.
                gaugeShown = Math.min(idleShown, msg.gauge);
                // read() has to run after the reset, because its sealed value decides the next
                // step.
                read(msg, now);
                // A session that opens already unsealed gets the flash, but not the shard burst
                // that unseal() adds.
                if (!sealed) unsealMs = now;
                play(SoundEvents.f_144243_, 1.25f, 0.9f);
            }
            // Update: session id 0 means an idle charge update; otherwise only the matching active
            // session is read.
            case 1 -> {
                if (msg.sessionId == 0) {
                    readIdle(msg, now);
                } else if (active && msg.sessionId == sessionId) {
                    boolean wasSealed = sealed;
                    read(msg, now);
                    // Only a sealed-to-unsealed edge fires unseal(); going back to sealed drops
                    // any live lap and its press.
                    if (wasSealed && !sealed) {
                        unseal(now);
                    } else if (!wasSealed && sealed) {
                        lap = false;
                        pressed = false;
                    }
                }
            }
            // Lap start: reads the shared fields, then opens a new lap with its own zone and
            // arrow.
            case 2 -> {
                if (!active || msg.sessionId != sessionId) return;
                boolean wasSealed = sealed;
                read(msg, now);
                if (wasSealed && !sealed) unseal(now);
                lap = true;
                lapId = msg.lap;
                lapMs = now;
                // Server values are floored: a period of 2 becomes 4 ticks, a 200 ms lap, and a
                // zone length of 0 becomes 1 tick.
                period = Math.max(4, msg.period);
                zoneStart = Math.max(0, msg.zoneStart);
                zoneLen = Math.max(1, msg.zoneLen);
                // zoneShown snaps to the new length instead of easing over from the previous lap's
                // zone.
                zoneShown = zoneLen;
                // Only the low two bits are kept, so the arrow is in the same 0 to 3 range that
                // direction() returns.
                arrow = (byte) (msg.arrow & 3);
                pressed = false;
                // Sends an input with direction -1 and time 0 as soon as the lap arrives, before
                // any key press.
                FightNetwork.sendToServer(new RuptureInputC2S(sessionId, lapId, (byte) -1, 0));
                play(SoundEvents.f_144245_, 1.7f, 0.35f);
            }
            // Hit: spawnZoneSparks runs before read() and before lap is cleared, because it falls
            // back to the live lap's zone when the judged lap is not the pressed one.
            case 3 -> {
                if (!active || msg.sessionId != sessionId) return;
                spawnZoneSparks(msg.lap, now);
                read(msg, now);
                hitMs = now;
                lap = false;
                pressed = false;
                lostPip = -1;
                say(Component.m_237115_("evsatec.rupture.hit"), GOLD, now);
                // Pitch climbs with progress: at 3 hits it is 1.15 + 0.3 = 1.45.
                float freq = 1.15f + 0.1f * progress;
                play(MainSounds.PARRY.get(), freq, 0.8f);
                play(SoundEvents.f_11871_, 0.9f + 0.15f * progress, 0.5f);
            }
            // Miss: starts the red lockout and picks a callout from the flags.
            case 4 -> {
                if (!active || msg.sessionId != sessionId) return;
                int before = progress;
                read(msg, now);
                // If progress dropped, the old top index is marked lost; 3 to 2 marks index 2, the
                // third pip, which drawPips now shows unlit.
                lostPip = progress < before ? before - 1 : -1;
                missMs = now;
                lap = false;
                pressed = false;
                // lock is in 50 ms ticks, so 20 gives a 1000 ms lockout. A lock of 0 sets no
                // lockout, but still stores a total of 1 for the arc.
                lockTotalMs = Math.max(1, msg.lock * 50L);
                lockUntilMs = now + msg.lock * 50L;
                // Flag 8 picks the wrong-direction callout; otherwise flag 0x10 picks early;
                // otherwise late.
                String reason = (msg.flags & 8) != 0 ? "evsatec.rupture.wrong"
                        : (msg.flags & 0x10) != 0 ? "evsatec.rupture.early"
                        : "evsatec.rupture.late";
                say(Component.m_237115_(reason), RED, now);
                play(SoundEvents.f_12346_, 0.6f, 0.9f);
                play(MainSounds.BLOCK1.get(), 0.7f, 0.6f);
            }
            // Break checks only the id, so it also plays after cancelSession(). Both gauges drop
            // to zero at once, and hideMs is not set, so this message starts no ring fade-out;
            // drawBreak draws the burst instead.
            case 5 -> {
                if (msg.sessionId != sessionId) return;
                active = false;
                lap = false;
                breakMs = now;
                gaugeShown = 0;
                gauge = 0;
                idleShown = 0;
                idle = 0;
                spawnBreakShards(now);
                play(SoundEvents.f_11983_, 1.1f, 1.0f);
                play(SoundEvents.f_144050_, 0.8f, 1.0f);
                play(SoundEvents.f_12275_, 1.6f, 0.45f);
            }
            // End without a break: the ring fades out from hideMs, and the idle arc starts from
            // the gauge as shown and eases to the server's clamped value.
            case 6 -> {
                if (!active || msg.sessionId != sessionId) return;
                active = false;
                lap = false;
                hideMs = now;
                idle = Mth.m_14045_(msg.gauge, 0, 100);
                idleShown = gaugeShown;
                idleMs = now;
            }
            case 7 -> {
                // Flag 4 means the rival broke: the banner shows full progress for RIVAL_BROKE_MS.
                if ((msg.flags & 4) != 0) {
                    rivalBroke = true;
                    rivalMs = now;
                    rivalRequired = Math.max(1, msg.required);
                    rivalProgress = rivalRequired;
                    play(SoundEvents.f_11983_, 0.8f, 0.6f);
                } else if (msg.required > 0) {
                    // Click only when the readout starts fresh.
                    boolean opening = rivalBroke || now - rivalMs > RIVAL_MS;
                    rivalBroke = false;
                    rivalMs = now;
                    rivalProgress = Math.max(0, msg.progress);
                    rivalRequired = Math.max(1, msg.required);
                    if (opening) play(SoundEvents.f_11699_, 1.7f, 0.45f);
                } else if (!rivalBroke) {
                    rivalMs = NEVER;
                }
            }
            // No ki: sparks and a red flash on the track and centre, with the no-ki hint for 1.6
            // s.
            case 8 -> {
                if (!active || msg.sessionId != sessionId) return;
                spawnZoneSparks(msg.lap, now);
                read(msg, now);
                noKiMs = now;
                lap = false;
                pressed = false;
                say(Component.m_237115_("evsatec.rupture.no_ki"), RED, now);
                play(MainSounds.NO_KI_FORM.get(), 1f, 0.9f);
            }
            // Pressure: always stamps the purple flash and callout, even when the zone does not
            // shrink.
            case 9 -> {
                if (!active || msg.sessionId != sessionId) return;
                pressureMs = now;
                // Pressure can only shrink the live lap's zone, and not after the press.
                if (lap && !pressed && msg.lap == lapId && msg.zoneLen > 0 && msg.zoneLen < zoneLen) {
                    zoneLen = msg.zoneLen;
                }
                say(Component.m_237115_("evsatec.rupture.pressure"), PURPLE, now);
                play(SoundEvents.f_215762_, 1.5f, 0.9f);
            }
            // Deny: denyNeed feeds the hint in drawLabels and the flashing tracks in drawGauge and
            // drawIdle.
            case 10 -> {
                denyMs = now;
                denyNeed = Math.max(0, msg.aux);
                // Outside this session the deny still updates the idle charge.
                if (!active || msg.sessionId != sessionId) {
                    idle = Mth.m_14045_(msg.gauge, 0, 100);
                    idleMs = now;
                }
                play(SoundEvents.f_11797_, 1.3f, 0.7f);
            }
            default -> {
            }
        }
    }

    /**
     * Copies the fields shared by session messages. Flag 1 means sealed and flag 2 cinematic; the
     * gauge is clamped to 0..100 and also becomes the idle target, so the idle arc continues from
     * it after the session.
     */
    private static void read(RuptureS2C msg, long now) {
        cinematic = (msg.flags & 2) != 0;
        float g = Mth.m_14045_(msg.gauge, 0, 100);
        // A rise of 4 or more points stamps bumpMs: 40 to 46 bumps, 40 to 43 does not.
        if (g >= gauge + 4f) bumpMs = now;
        gauge = g;
        idle = g;
        sealed = (msg.flags & 1) != 0;
        progress = Math.max(0, msg.progress);
        required = Math.max(1, msg.required);
        // In mash mode progress carries the percent, period the presses needed
        // and zoneStart the rival's pressure.
        mash = (msg.flags & ~0x7f) != 0;
        if (mash) {
            // progress 60 gives a fill of 0.6, and values over 100 clamp to 1.
            mashPct = Mth.m_14036_(msg.progress / 100f, 0f, 1f);
            if (msg.period > 0) mashNeed = msg.period;
            mashPressure = Mth.m_14045_(msg.zoneStart, 0, 100);
            // While sealed the fill is wiped, so it starts from zero on unseal.
            if (sealed) { mashShown = 0f; mashPct = 0f; mashLast = 0; }
        }
        // An aux of 0 or less keeps the previous notch.
        if (msg.aux > 0) {
            need = msg.aux;
            idleNeed = msg.aux;
        }
    }

    /**
     * idleMs is only restamped on a change of at least one point, so drawIdle dims after 1.5 s of
     * steady charge. Outside a session the ring gauge follows the idle value.
     */
    private static void readIdle(RuptureS2C msg, long now) {
        float g = Mth.m_14045_(msg.gauge, 0, 100);
        if (Math.abs(g - idle) >= 1f) idleMs = now;
        idle = g;
        idleNeed = Math.max(0, msg.aux);
        if (!active) gauge = g;
    }

    /**
     * Unseal from a message: the flash stamp plus lock shards and two sounds.
     */
    private static void unseal(long now) {
        unsealMs = now;
        spawnLockShards(now);
        play(SoundEvents.f_144050_, 1.4f, 0.8f);
        play(SoundEvents.f_144243_, 1.8f, 1f);
    }

    /**
     * One callout at a time; a new one replaces the old and restarts its 900 ms animation.
     */
    private static void say(Component text, int color, long now) {
        callout = text;
        calloutColor = color;
        calloutMs = now;
    }

    /**
     * Plays the sound on the client through a SimpleSoundInstance with the given pitch and volume.
     */
    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    /**
     * Maps an arrow key, or one of four key mappings from the client options, to 0 up, 1 right, 2
     * down, 3 left, and anything else to -1. Each test accepts the arrow key first, so arrows work
     * whatever the bindings are.
     */
    private static int direction(int keyCode, int scanCode) {
        Minecraft mc = Minecraft.m_91087_();
        if (keyCode == GLFW.GLFW_KEY_UP || mc.f_91066_.f_92085_.m_90832_(keyCode, scanCode)) return 0;
        if (keyCode == GLFW.GLFW_KEY_RIGHT || mc.f_91066_.f_92088_.m_90832_(keyCode, scanCode)) return 1;
        if (keyCode == GLFW.GLFW_KEY_DOWN || mc.f_91066_.f_92087_.m_90832_(keyCode, scanCode)) return 2;
        if (keyCode == GLFW.GLFW_KEY_LEFT || mc.f_91066_.f_92086_.m_90832_(keyCode, scanCode)) return 3;
        return -1;
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Ship controls take the keys first.
        if (ShipControls.active()) return;
        // Only GLFW_PRESS actions count, so held-key repeats and releases are ignored.
        if (!active || event.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        // In mash mode every key goes to mashKey, whether or not it maps to a direction.
        if (mash) {
            mashKey(mc, event.getKey(), event.getScanCode());
            return;
        }

        int dir = direction(event.getKey(), event.getScanCode());
        if (dir < 0) return;

        long now = now();
        // Presses while sealed or locked only shake the ring.
        if (sealed || now < lockUntilMs) {
            pokeMs = now;
            return;
        }
        // One press per lap.
        if (!lap || pressed) return;

        long elapsed = now - lapMs;
        // The window runs from 150 ms after the lap start to the end of the lap; with period 18
        // that is 150 to 900 ms. Presses outside it are dropped silently and the lap stays open.
        if (elapsed < MIN_REACT_MS || elapsed > period * 50L) return;

        pressed = true;
        // Kept in ticks for the press mark, so 700 ms gives 14. The lap's zone and period are
        // captured with it for the sparks.
        pressedTicks = elapsed / 50f;
        pressedLapId = lapId;
        pressedZoneStart = zoneStart;
        pressedZoneLen = zoneShown;
        pressedPeriod = period;
        // elapsed is capped at 60 000 ms before the cast to int.
        FightNetwork.sendToServer(new RuptureInputC2S(sessionId, lapId, (byte) dir,
                (int) Math.min(60_000, elapsed)));
    }

    private static void mashKey(Minecraft mc, int keyCode, int scanCode) {
        // No mashing while knocked down.
        if (KnockdownClient.active()) return;
        // side 0 means the key is not a mash key.
        byte side = MashKeys.sideOf(mc, keyCode, scanCode);
        if (side == 0) return;
        long now = now();
        if (sealed || now < lockUntilMs) {
            pokeMs = now;
            return;
        }
        // The same side twice in a row does not count: it flashes the wrong-key prompt and plays a
        // quiet sound.
        if (side == mashLast) {
            mashWrongMs = now;
            play(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.35f);
            return;
        }
        mashLast = side;
        mashKickMs = now;
        // Local prediction: each press adds 1/mashNeed, 0.05 when 20 presses are needed, capped at
        // 1. The next mash message from the server overwrites mashPct in read().
        mashPct = Math.min(1f, mashPct + 1f / Math.max(1, mashNeed));
        GalaxyNetwork.CHANNEL.sendToServer(new MashInputC2S((byte) 3, sessionId, side));
        play(SoundEvents.f_144245_, 1f + mashPct * 0.9f, 0.4f);
    }

    /**
     * Uses only the width and height of the overlay callback; the partial tick is ignored because
     * timing comes from now().
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) -> render(graphics, width, height);

    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The Buu raid HUD takes precedence.
        if (BuuRaidClient.hudNow() != null) return;

        long now = now();
        // Frame step in seconds, clamped to 0.1 so a stall doesn't overshoot; a 250 ms hitch
        // counts as 0.1.
        float dt = lastFrameMs == NEVER ? 0.016f : Mth.m_14036_((now - lastFrameMs) / 1000f, 0f, 0.1f);
        lastFrameMs = now;
        // Exponential easing: each frame closes a share dt*rate of the gap, faster rising (10)
        // than falling (7); at 60 fps a rising gauge closes about 16% per frame.
        gaugeShown += (gauge - gaugeShown) * Math.min(1f, dt * (gauge > gaugeShown ? 10f : 7f));
        idleShown += (idle - idleShown) * Math.min(1f, dt * 8f);
        zoneShown += (zoneLen - zoneShown) * Math.min(1f, dt * 14f);
        // Mash progress eases faster than the gauge.
        mashShown += (mashPct - mashShown) * Math.min(1f, dt * 16f);

        // The easing above runs before this option check, so shown values keep tracking while the
        // HUD is hidden.
        if (mc.f_91066_.f_92062_) return;

        Font font = mc.f_91062_;
        float cx = width / 2f;
        float cy = ringY(height);

        // The idle arc only shows when neither the ring nor the break is drawn.
        boolean ring = drawSession(g, font, cx, cy, now);
        drawBits(g, cx, cy, now);
        boolean broke = drawBreak(g, font, cx, cy, now, width, height);
        if (!ring && !broke) drawIdle(g, width / 2f, height / 2f, now);
        // With a screen open the banner is drawn only by onScreenRenderPost, and only on a
        // CinematicScreen.
        if (mc.f_91080_ == null) drawRival(g, font, width, height, now);
    }

    /**
     * Keeps the rival readout visible over cinematic screens.
     */
    @SubscribeEvent
    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        if (!(event.getScreen() instanceof CinematicScreen)) return;
        // The banner is sized to the screen's own width and height fields.
        drawRival(event.getGuiGraphics(), mc.f_91062_, event.getScreen().f_96543_, event.getScreen().f_96544_, now());
    }

    // Below the centre of the screen, but kept clear of both edges.
    private static float ringY(int height) {
        // Example: height 480 gives 297.6, while a short screen of 150 clamps up to 74.
        return Math.max(74f, Math.min(height * 0.62f, height - 112f));
    }

    private static float angle(float t) {
        // Converts ticks into the lap to radians, with 0 at the top and going clockwise on screen:
        // for period 18, t 9 gives -π/2 + π, the bottom.
        return -HALF_PI + TWO_PI * t / Math.max(1, period);
    }

    private static int gaugeColor(float f) {
        // f 0.3 gives the midpoint of GREY and BLUE, and f 0.8 the midpoint of BLUE and ICE.
        return f < 0.6f
                ? RuptureDraw.mix(GREY, BLUE, f / 0.6f)
                : RuptureDraw.mix(BLUE, ICE, (f - 0.6f) / 0.4f);
    }

    // ---------------------------------------------------------------- ring --

    private static boolean drawSession(GuiGraphics g, Font font, float cx, float cy, long now) {
        float alpha, scale;
        if (active) {
            float in = Mth.m_14036_((now - startMs) / 200f, 0f, 1f);
            alpha = RuptureDraw.easeOut(in);
            scale = 0.75f + 0.25f * RuptureDraw.backOut(in);
        } else {
            if (now - hideMs >= 260) return false;
            float out = 1f - (now - hideMs) / 260f;
            alpha = out;
            scale = 0.9f + 0.1f * out;
        }
        boolean locked = now < lockUntilMs;

        long sinceMiss = now - missMs;
        long sincePoke = now - pokeMs;
        float shake = 0f;
        // A miss shakes the ring by up to 4 px, decaying over 320 ms; a poke adds a 1.5 px shake
        // over 160 ms.
        if (sinceMiss < 320) shake += (float) Math.sin(now / 14.0) * 4f * (1f - sinceMiss / 320f);
        if (sincePoke < 160) shake += (float) Math.sin(now / 10.0) * 1.5f * (1f - sincePoke / 160f);

        // Everything below is drawn relative to the ring centre in a pushed pose, which is popped
        // at the end.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx + shake, cy, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);

        RuptureDraw.disc(g, 0f, 0f, R + 26f, RuptureDraw.fade(0xC8060910, alpha),
                0x00060910, false);

        drawGauge(g, now, alpha);
        drawTrack(g, now, alpha, locked);
        // The mash fill replaces the laps, centre and pips only once unsealed; a sealed mash
        // session shows the normal padlock centre.
        if (mash && !sealed) {
            drawMash(g, font, now, alpha, locked);
        } else {
            // The two conditions are exact opposites: the resting needle when there is no live lap
            // to show, the lap otherwise.
            if (sealed || locked || !lap) drawRestingNeedle(g, alpha, locked);
            if (!sealed && !locked && lap) drawLap(g, now, alpha);
            drawCenter(g, font, now, alpha, locked);
            if (!mash) drawPips(g, now, alpha);
        }
        drawEffects(g, now, alpha);
        drawLabels(g, font, now, alpha, locked);

        g.m_280168_().m_85849_();
        return true;
    }

    private static void drawGauge(GuiGraphics g, long now, float alpha) {
        float r = R + 9.5f;
        float f = Mth.m_14036_(gaugeShown / 100f, 0f, 1f);
        boolean full = !sealed;
        boolean deny = now - denyMs < 1200;

        // During a deny the track flips between red and dark every 120 ms.
        int track = deny && (now / 120) % 2 == 0 ? 0xC0601818 : 0xB0182030;
        RuptureDraw.arc(g, 0, 0, r - 2.2f, r + 2.2f, 0, TWO_PI,
                RuptureDraw.fade(track, alpha), RuptureDraw.fade(track, alpha), false);

        // Unsealed, the charge value is ignored and the whole ring glows.
        if (full) {
            // Unsealed: the whole gauge glows.
            float pulse = 0.65f + 0.35f * (float) Math.sin(now / 110.0);
            RuptureDraw.arc(g, 0, 0, r - 1.8f, r + 1.8f, 0, TWO_PI,
                    RuptureDraw.fade(ICE, alpha), RuptureDraw.fade(CYAN, alpha), false);
            RuptureDraw.arc(g, 0, 0, r + 1.8f, r + 6.5f, 0, TWO_PI,
                    RuptureDraw.fade(CYAN, 0.45f * pulse * alpha), 0x007FE0FF, true);
            return;
        }

        if (f > 0.002f) {
            float a0 = -HALF_PI;
            float a1 = a0 + TWO_PI * f;
            // After a bump the head grows and the arc whitens, both fading over 260 ms.
            float bump = now - bumpMs < 260 ? 1f - (now - bumpMs) / 260f : 0f;
            RuptureDraw.arcAlong(g, 0, 0, r - 1.8f, r + 1.8f, a0, a1,
                    t -> RuptureDraw.fade(RuptureDraw.mix(gaugeColor(t * f), ICE, bump * 0.6f), alpha), false);
            float hx = Mth.m_14089_(a1) * r;
            float hy = Mth.m_14031_(a1) * r;
            RuptureDraw.disc(g, hx, hy, 4.5f + 2f * bump, RuptureDraw.fade(gaugeColor(f), 0.8f * alpha),
                    0x003D8BFF, true);
        }

        // Notch at the required charge.
        if (need > 0 && need < 100) {
            float a = -HALF_PI + TWO_PI * need / 100f;
            int c = gaugeShown >= need ? CYAN : 0xFFC8D0DC;
            RuptureDraw.radial(g, 0, 0, a, r - 3.5f, r + 3f, 1.2f,
                    RuptureDraw.fade(c, 0.85f * alpha), RuptureDraw.fade(c, 0.85f * alpha), false);
        }
    }

    private static void drawTrack(GuiGraphics g, long now, float alpha, boolean locked) {
        int base = sealed ? 0xFF262B34 : PANEL;
        // A lock tints the track dark red, and a no-ki blends the same red in, fading over 500 ms.
        if (locked) base = RuptureDraw.mix(base, 0xFF5A1414, 0.75f);
        // Flashes red briefly after a no-ki.
        if (now - noKiMs < 500) base = RuptureDraw.mix(base, 0xFF5A1414, 1f - (now - noKiMs) / 500f);
        RuptureDraw.arc(g, 0, 0, R - 4.5f, R + 4.5f, 0, TWO_PI,
                RuptureDraw.fade(base, 0.95f * alpha), RuptureDraw.fade(base, 0.95f * alpha), false);
        RuptureDraw.ring(g, 0, 0, R - 4.5f, 1f, RuptureDraw.fade(0x40FFFFFF, alpha), false);
        RuptureDraw.ring(g, 0, 0, R + 4.5f, 1f, RuptureDraw.fade(sealed ? 0x50A0A8B8 : 0x70CFEFFF, alpha), false);

        if (locked) {
            // The remaining share of the lock sweeps clockwise from the top: with 250 ms left of
            // 1000, a quarter is drawn.
            float left = Mth.m_14036_((float) (lockUntilMs - now) / lockTotalMs, 0f, 1f);
            RuptureDraw.arc(g, 0, 0, R - 4f, R + 4f, -HALF_PI, -HALF_PI + TWO_PI * left,
                    RuptureDraw.fade(RED, 0.85f * alpha), RuptureDraw.fade(0xFFFF8A7A, 0.85f * alpha), false);
        }
    }

    /**
     * Mash mode: the track fills with alternating presses and the centre shows
     * the percent, or the lock countdown.
     */
    private static void drawMash(GuiGraphics g, Font font, long now, float alpha, boolean locked) {
        float f = Mth.m_14036_(mashShown, 0f, 1f);
        // Kick lasts 120 ms after an accepted press: the fill tip turns white, the head grows and
        // the centre flashes.
        boolean kick = now - mashKickMs < 120;

        if (f > 0.002f) {
            float a0 = -HALF_PI;
            float a1 = a0 + TWO_PI * f;
            int c0 = RuptureDraw.fade(kick ? 0xFFFFFFFF : GOLD, alpha);
            int c1 = RuptureDraw.fade(GOLD_DEEP, alpha);
            RuptureDraw.arcAlong(g, 0, 0, R - 4f, R + 4f, a0, a1, t -> RuptureDraw.mix(c1, c0, t), false);
            RuptureDraw.disc(g, Mth.m_14089_(a1) * R, Mth.m_14031_(a1) * R, 5f + (kick ? 2f : 0f),
                    RuptureDraw.fade(GOLD, 0.8f * alpha), 0x00FFD34D, true);
        }

        // Red pulse that scales with the rival's pressure.
        if (mashPressure > 0) {
            // The ring's alpha scales with mashPressure, so a pressure of 50 gives half the
            // strength of 100.
            float pulse = 0.5f + 0.5f * (float) Math.sin(now / 90.0);
            RuptureDraw.ring(g, 0, 0, R + 5.5f, 1.2f,
                    RuptureDraw.fade(RED, (0.25f + 0.5f * pulse) * (mashPressure / 100f) * alpha), true);
        }

        float rc = R - 8f;
        RuptureDraw.disc(g, 0, 0, rc, RuptureDraw.fade(0xF8273042, alpha), RuptureDraw.fade(0xF80E121B, alpha), false);

        if (kick) RuptureDraw.disc(g, 0, 0, rc + 3f, RuptureDraw.fade(0xFFFFFFFF, 0.5f * alpha), 0x00FFFFFF, true);

        if (locked) {
            // Seconds left in the lock with one decimal; 840 ms shows "0.8".
            float left = Math.max(0f, (lockUntilMs - now) / 1000f);
            RuptureDraw.text(g, font, Component.m_237113_(String.format(Locale.ROOT, "%.1f", left)),
                    0, 0, 1.4f, RuptureDraw.fade(0xFFFF7A6A, alpha), RuptureDraw.fade(INK, alpha), true);
        } else {
            float s = 1.3f + (kick ? 0.25f : 0f);
            RuptureDraw.text(g, font, Component.m_237113_(Math.round(f * 100f) + "%"),
                    0, 0, s, RuptureDraw.fade(f > 0.75f ? 0xFFFFFFFF : GOLD, alpha), RuptureDraw.fade(INK, alpha), true);
        }

        // Key prompts below the ring.
        if (alpha > 0.3f) {
            // MashKeys gets its stamps on the System.currentTimeMillis clock, converted from now()
            // stamps by keeping their distance from the present.
            long wall = System.currentTimeMillis();
            MashKeys.draw(g, font, 0, 48, mashLast, wall,
                    wall - (now - mashKickMs), wall - (now - mashWrongMs), GOLD);
        }
    }

    private static void drawLap(GuiGraphics g, long now, float alpha) {
        // Ticks elapsed, capped at the period; done once the needle has gone all the way round.
        float t = Math.min(period, (now - lapMs) / 50f);
        boolean done = t >= period;

        // One spoke per tick of the lap.
        RuptureDraw.spokes(g, 0, 0, R - 3.5f, R - 1.5f, 0.8f, -HALF_PI, TWO_PI / period,
                period, RuptureDraw.fade(0x38FFFFFF, alpha), false);

        float z0 = angle(zoneStart);
        float z1 = angle(zoneStart + zoneShown);
        // With zoneStart 10 and length 3 in an 18-tick lap, inside runs from 500 to 650 ms and the
        // arc spans angle(10) to angle(13).
        boolean inside = !done && t >= zoneStart && t <= zoneStart + zoneShown;

        float pulse = 0.7f + 0.3f * (float) Math.sin(now / 70.0);
        // A pressure hit tints the zone purple for a moment.
        float press = now - pressureMs < 450 ? 1f - (now - pressureMs) / 450f : 0f;
        int core = RuptureDraw.mix(GOLD, PURPLE, press);
        int deep = RuptureDraw.mix(GOLD_DEEP, PURPLE, press);
        float glow = inside ? 0.75f : 0.4f * pulse;
        RuptureDraw.arc(g, 0, 0, R - 10f, R - 4.5f, z0, z1,
                0x00FFD34D, RuptureDraw.fade(core, glow * alpha), true);
        RuptureDraw.arc(g, 0, 0, R + 4.5f, R + 10f, z0, z1,
                RuptureDraw.fade(core, glow * alpha), 0x00FFD34D, true);
        // The body blends from the zone colour to its deep tone.
        RuptureDraw.arcAlong(g, 0, 0, R - 4.5f, R + 4.5f, z0, z1,
                k -> RuptureDraw.fade(
                        RuptureDraw.mix(RuptureDraw.mix(core, deep, k), ICE, inside ? 0.45f : 0f), alpha),
                false);
        int edge = RuptureDraw.fade(inside ? 0xFFFFFFFF : 0xFFFFF4C8, alpha);
        RuptureDraw.radial(g, 0, 0, z0, R - 7f, R + 7f, 1.4f, edge, edge, false);
        RuptureDraw.radial(g, 0, 0, z1, R - 7f, R + 7f, 1.4f, edge, edge, false);

        // The pressure ring bursts outward and fades.
        if (press > 0f) {
            float k = 1f - press;
            RuptureDraw.ring(g, 0, 0, R + 6f + 18f * RuptureDraw.easeOut(k), 3f * press,
                    RuptureDraw.fade(PURPLE, press * alpha), true);
        }

        // pressed is cleared at each lap start, so this mark always belongs to the current lap.
        if (pressed) {
            float pa = angle(pressedTicks);
            RuptureDraw.radial(g, 0, 0, pa, R - 6f, R + 6f, 2f, RuptureDraw.fade(0xFFFFFFFF, alpha),
                    RuptureDraw.fade(0xFFFFFFFF, alpha), false);
        }

        // After the lap runs out the needle rests at the top until the server sends a result or
        // the next lap.
        if (done) {
            drawRestingNeedle(g, alpha, false);
            return;
        }

        float a = angle(t);
        // Trail of 0.9 radians behind the needle, its alpha growing as k squared toward the tip.
        RuptureDraw.arcAlong(g, 0, 0, R - 4f, R + 4f, a - 0.9f, a,
                k -> RuptureDraw.fade(inside ? GOLD : CYAN, k * k * 0.55f * alpha), true);

        int needle = inside ? 0xFFFFFFFF : ICE;
        RuptureDraw.radial(g, 0, 0, a, R - 14f, R + 8f, 5.5f,
                RuptureDraw.fade(inside ? GOLD : CYAN, 0.3f * alpha),
                RuptureDraw.fade(inside ? GOLD : CYAN, 0.3f * alpha), true);
        RuptureDraw.radial(g, 0, 0, a, R - 14f, R + 8f, 2.2f, RuptureDraw.fade(needle, 0.6f * alpha),
                RuptureDraw.fade(needle, alpha), false);
        float c = Mth.m_14089_(a), s = Mth.m_14031_(a);
        // (px, py) is perpendicular to the needle, giving the arrow head a 6 px base 5 px behind
        // the tip.
        float px = -s, py = c;
        float tip = R + 13f, base = R + 8f;
        RuptureDraw.tri(g, c * tip, s * tip, c * base + px * 3f, s * base + py * 3f,
                c * base - px * 3f, s * base - py * 3f, RuptureDraw.fade(needle, alpha), false);
    }

    private static void drawRestingNeedle(GuiGraphics g, float alpha, boolean locked) {
        // Red when locked, dim grey when sealed, otherwise ice.
        int c = RuptureDraw.fade(locked ? RED : sealed ? GREY : ICE, (sealed ? 0.35f : 0.5f) * alpha);
        RuptureDraw.radial(g, 0, 0, -HALF_PI, R - 12f, R + 7f, 1.6f, c, c, false);
    }

    /**
     * Draws by priority: the lock countdown, the padlock with percent, the live arrow, a fading
     * arrow for 260 ms after a hit, then a pulsing diamond.
     */
    private static void drawCenter(GuiGraphics g, Font font, long now, float alpha, boolean locked) {
        float rc = R - 8f;
        RuptureDraw.disc(g, 0, 0, rc, RuptureDraw.fade(0xF8273042, alpha), RuptureDraw.fade(0xF80E121B, alpha), false);
        RuptureDraw.ring(g, 0, 0, rc, 1.2f, RuptureDraw.fade(sealed ? 0x50A0A8B8 : 0x70CFEFFF, alpha), false);

        // A hit flashes the centre white.
        long sinceHit = now - hitMs;
        if (sinceHit < 260) {
            float k = sinceHit / 260f;
            RuptureDraw.disc(g, 0, 0, rc + 4f, RuptureDraw.fade(0xFFFFFFFF, 0.7f * (1f - k) * alpha),
                    0x00FFFFFF, true);
        }

        if (locked) {
            float left = Math.max(0f, (lockUntilMs - now) / 1000f);
            // The lap arrow stays faintly visible behind the countdown.
            drawArrow(g, 0, 2f, 0.75f, arrow, RuptureDraw.fade(0xFF5A2A2A, alpha));
            RuptureDraw.text(g, font, Component.m_237113_(String.format(Locale.ROOT, "%.1f", left)),
                    0, 0, 1.4f, RuptureDraw.fade(0xFFFF7A6A, alpha), RuptureDraw.fade(INK, alpha), true);
            return;
        }

        if (sealed) {
            drawLock(g, now, alpha);
            RuptureDraw.text(g, font, Component.m_237113_(Math.round(gaugeShown) + "%"),
                    0, 16f, 0.75f, RuptureDraw.fade(0xFFC8D0DC, alpha), RuptureDraw.fade(INK, alpha), true);
            return;
        }

        if (lap) {
            // A fresh arrow pops briefly.
            float sinceLap = now - lapMs;
            // A new arrow starts 1.4 times larger and shrinks back over 160 ms.
            float pop = sinceLap < 160 ? 1f + 0.4f * (1f - sinceLap / 160f) : 1f;
            int color = pressed ? 0xFFFFFFFF : GOLD;
            if (now - noKiMs < 600) color = RuptureDraw.mix(color, RED, 0.6f);
            RuptureDraw.disc(g, 0, 0, R - 16f, RuptureDraw.fade(color, 0.22f * alpha), 0x00FFD34D, true);
            drawArrow(g, 0, 0, pop, arrow, RuptureDraw.fade(color, alpha));
            return;
        }

        if (sinceHit < 260) {
            drawArrow(g, 0, 0, 1f + 0.25f * sinceHit / 260f, arrow,
                    RuptureDraw.fade(0xFFFFFFFF, (1f - sinceHit / 260f) * alpha));
        } else {
            float p = 0.5f + 0.5f * (float) Math.sin(now / 160.0);
            RuptureDraw.diamond(g, 0, 0, 4f + p, RuptureDraw.fade(CYAN, (0.35f + 0.3f * p) * alpha), false);
        }
    }

    /**
     * Draws the direction arrow: pointing up, turned by a quarter turn per
     * step of dir.
     */
    private static void drawArrow(GuiGraphics g, float x, float y, float scale, byte dir, int color) {
        // Nearly transparent arrows are skipped; alpha comes from the colour's top byte, so 0x80
        // gives about 0.50.
        int a = color >>> 24 & 0xFF;
        if (a < 4) return;
        float alpha = a / 255f;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        // dir 1 turns the arrow 90 degrees and dir 2 turns it 180.
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_((dir & 3) * 90f));

        // Ink outline first, then a lit half and a shaded half.
        int ink = RuptureDraw.fade(INK, alpha);
        RuptureDraw.tri(g, 0, -17f, -15f, 0.8f, 15f, 0.8f, ink, false);
        RuptureDraw.quad(g, -6.8f, -1f, 6.8f, -1f, 6.8f, 13.8f, -6.8f, 13.8f, ink, ink, ink, ink, false);

        int light = RuptureDraw.mix(color, RuptureDraw.fade(0xFFFFFFFF, alpha), 0.45f);
        int dark = RuptureDraw.mix(color, RuptureDraw.fade(0xFF7A4A00, alpha), 0.35f);
        RuptureDraw.tri(g, 0, -13f, -11f, -1f, 0, -1f, light, false);
        RuptureDraw.tri(g, 0, -13f, 0, -1f, 11f, -1f, color, false);
        RuptureDraw.quad(g, -4.5f, -1.5f, 0, -1.5f, 0, 11f, -4.5f, 11f, light, color, color, light, false);
        RuptureDraw.quad(g, 0, -1.5f, 4.5f, -1.5f, 4.5f, 11f, 0, 11f, color, dark, dark, color, false);
        g.m_280168_().m_85849_();
    }

    private static void drawLock(GuiGraphics g, long now, float alpha) {
        float f = Mth.m_14036_(gaugeShown / 100f, 0f, 1f);
        // Seeded by session, so the cracks look the same every frame and differ between sessions.
        Random r = new Random(sessionId * 31L + 7L);
        // Cracks grow with charge: at f 0.5 there are 3 cracks of 3 segments each, and at 0 a
        // single crack with one segment.
        int cracks = 1 + (int) (f * 4);
        int crackColor = RuptureDraw.fade(RuptureDraw.mix(0xFF9AA6B8, ICE, f), (0.25f + 0.6f * f) * alpha);

        RuptureDraw.Batch batch = new RuptureDraw.Batch(g, false);
        for (int i = 0; i < cracks; i++) {
            float a = r.nextFloat() * TWO_PI;
            float x = Mth.m_14089_(a) * 9f, y = Mth.m_14031_(a) * 9f;
            for (int k = 0; k < 3; k++) {
                float len = 5f + r.nextFloat() * 4f;
                float b = a + (r.nextFloat() - 0.5f) * 1.1f;
                float nx = x + Mth.m_14089_(b) * len, ny = y + Mth.m_14031_(b) * len;
                // Hidden segments still draw their random numbers, so the pattern only extends as
                // charge rises instead of reshuffling.
                if (k < (int) (f * 4) + 1) {
                    batch.line(x, y, nx, ny, 1f, crackColor, crackColor);
                }
                x = nx;
                y = ny;
            }
        }
        batch.end();

        // A poke wiggles the padlock sideways for 200 ms.
        float poke = now - pokeMs < 200 ? (float) Math.sin(now / 12.0) * 1.2f : 0f;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(poke, -1f, 0);
        int steel = RuptureDraw.fade(RuptureDraw.mix(STEEL, ICE, f * 0.5f), alpha);
        int steelDark = RuptureDraw.fade(0xFF4A5468, alpha);
        // Padlock: shackle, body and keyhole.
        RuptureDraw.arc(g, 0, -4f, 4.2f, 6.8f, (float) Math.PI, TWO_PI, steel, steel, false);
        RuptureDraw.quad(g, -6.8f, -4f, -4.2f, -4f, -4.2f, -0.5f, -6.8f, -0.5f, steel, steel, steel, steel, false);
        RuptureDraw.quad(g, 4.2f, -4f, 6.8f, -4f, 6.8f, -0.5f, 4.2f, -0.5f, steel, steel, steel, steel, false);
        RuptureDraw.quad(g, -9f, -1f, 9f, -1f, 9f, 10f, -9f, 10f, steel, steel, steelDark, steelDark, false);
        RuptureDraw.disc(g, 0, 3.4f, 1.9f,
                RuptureDraw.fade(INK, alpha), RuptureDraw.fade(INK, alpha), false);
        RuptureDraw.quad(g, -0.8f, 3.4f, 0.8f, 3.4f, 0.8f, 7.2f, -0.8f, 7.2f,
                RuptureDraw.fade(INK, alpha), RuptureDraw.fade(INK, alpha),
                RuptureDraw.fade(INK, alpha), RuptureDraw.fade(INK, alpha), false);
        g.m_280168_().m_85849_();
    }

    private static void drawPips(GuiGraphics g, long now, float alpha) {
        // At most 20 pips, fanned around the bottom of the ring and centred on π/2.
        int n = Math.max(1, Math.min(20, required));
        // required 5 gives a spacing of 0.27 rad starting at π/2 + 0.54 and stepping back; 20 pips
        // squeeze it to 0.13.
        float spacing = Math.min(0.27f, 2.6f / n);
        float r = R + 21f;
        float first = HALF_PI + spacing * (n - 1) / 2f;
        for (int i = 0; i < n; i++) {
            float a = first - spacing * i;
            float x = Mth.m_14089_(a) * r;
            float y = Mth.m_14031_(a) * r;
            boolean on = i < progress;
            if (on) {
                // Only the newest lit pip pops, for 220 ms after a hit.
                float pop = i == progress - 1 && now - hitMs < 220
                        ? 1f + 0.6f * (1f - (now - hitMs) / 220f) : 1f;
                RuptureDraw.disc(g, x, y, 7f * pop, RuptureDraw.fade(GOLD, 0.45f * alpha), 0x00FFD34D, true);
                RuptureDraw.diamond(g, x, y, 4.6f * pop, RuptureDraw.fade(INK, alpha), false);
                RuptureDraw.diamond(g, x, y, 3.4f * pop, RuptureDraw.fade(GOLD, alpha), false);
                RuptureDraw.diamond(g, x, y, 1.5f * pop, RuptureDraw.fade(0xFFFFFFFF, alpha), false);
            } else {
                boolean lost = i == lostPip && now - missMs < 450;
                int rim = lost && (now / 70) % 2 == 0 ? RED : 0xFF5A6478;
                RuptureDraw.diamond(g, x, y, 4.6f, RuptureDraw.fade(INK, alpha), false);
                RuptureDraw.diamond(g, x, y, 3.4f, RuptureDraw.fade(rim, alpha), false);
                RuptureDraw.diamond(g, x, y, 2.2f, RuptureDraw.fade(0xFF1A202C, alpha), false);
            }
        }
    }

    // Unseal flash and shockwave.
    private static void drawEffects(GuiGraphics g, long now, float alpha) {
        long sinceUnseal = now - unsealMs;
        // The flash fades over 480 ms while its ring expands outward by 26 px.
        if (sinceUnseal >= 0 && sinceUnseal < 480) {
            float k = sinceUnseal / 480f;
            RuptureDraw.disc(g, 0, 0, R + 10f, RuptureDraw.fade(ICE, 0.55f * (1f - k) * alpha),
                    0x00EAF9FF, true);
            RuptureDraw.ring(g, 0, 0, R + 8f + 26f * RuptureDraw.easeOut(k), 3f * (1f - k),
                    RuptureDraw.fade(ICE, (1f - k) * alpha), true);
        }
    }

    private static void drawLabels(GuiGraphics g, Font font, long now, float alpha, boolean locked) {
        Component title;
        int color;
        float size = 1.15f;
        // Title priority: locked, sealed, mash, ready. The last two pop larger and settle over the
        // 380 ms after the unseal.
        if (locked) {
            title = Component.m_237115_("evsatec.rupture.locked");
            color = 0xFFFF7A6A;
        } else if (sealed) {
            title = Component.m_237115_("evsatec.rupture.sealed");
            color = 0xFFAEB7C6;
        } else if (mash) {
            title = Component.m_264568_("evsatec.rupture.mash_ready", "MASH!");
            color = GOLD;
            long since = now - unsealMs;
            if (since >= 0 && since < 380) {
                size += 0.75f * (1f - RuptureDraw.backOut(since / 380f));
            }
        } else {
            title = Component.m_237115_("evsatec.rupture.ready");
            color = cinematic ? 0xFFD8B8FF : 0xFFBFF0FF;
            long since = now - unsealMs;
            if (since >= 0 && since < 380) {
                size += 0.75f * (1f - RuptureDraw.backOut(since / 380f));
            }
        }
        RuptureDraw.text(g, font, title, 0, -R - 22f, size,
                RuptureDraw.fade(color, alpha), RuptureDraw.fade(INK, alpha), true);

        // The hint is bright for the first seconds, then dims.
        boolean fresh = now - startMs < 4_000;
        Component hint;
        int hintColor = 0xFFB8C0CC;
        // Hint priority: deny (only with a positive need), no ki, sealed, mash, then the plain
        // hint; deny, no ki and mash force the bright alpha.
        if (now - denyMs < 1400 && denyNeed > 0) {
            hint = Component.m_237110_("evsatec.rupture.need", denyNeed);
            hintColor = 0xFFFF7A6A;
            fresh = true;
        } else if (now - noKiMs < 1600) {
            hint = Component.m_237115_("evsatec.rupture.no_ki_hint");
            hintColor = 0xFFFF9A8A;
            fresh = true;
        } else if (sealed) {
            hint = Component.m_237115_("evsatec.rupture.hint_sealed");
        } else if (mash) {
            // Warn when the rival pushes hard.
            boolean strong = mashPressure >= 35;
            hint = strong ? Component.m_264568_("evsatec.rupture.mash_pressure",
                    "Stronger rival: mash faster!") : MashKeys.hint("evsatec.rupture.mash_hint");
            hintColor = strong ? 0xFFFF9A8A : 0xFFFFE7A0;
            fresh = true;
        } else {
            hint = Component.m_237115_("evsatec.rupture.hint");
        }
        // The mash hint sits lower, below the key prompts.
        float hintY = R + (mash && !sealed ? 42f : 33f);
        RuptureDraw.text(g, font, hint, 0, hintY, 0.75f,
                RuptureDraw.fade(hintColor, (fresh ? 0.9f : 0.5f) * alpha), RuptureDraw.fade(0xC0000000, alpha), true);

        // Short callout above the ring for hits, misses and pressure.
        if (callout != null) {
            long since = now - calloutMs;
            if (since < 900) {
                float in = RuptureDraw.easeOut(since / 120f);
                // The callout rises 6 px and fades in over 120 ms, settles its scale by 180 ms,
                // and fades out between 650 and 900 ms.
                float out = since > 650 ? 1f - (since - 650) / 250f : 1f;
                float y = -R - 37f + 6f * (1f - in);
                float s = 1.25f + 0.45f * (1f - RuptureDraw.backOut(Math.min(1f, since / 180f)));
                RuptureDraw.text(g, font, callout, 0, y, s,
                        RuptureDraw.fade(calloutColor, in * out * alpha), RuptureDraw.fade(INK, in * out * alpha), true);
            }
        }
    }

    // ----------------------------------------------------------- particles --

    // Sparks come from the zone the press was judged against when the judged
    // lap matches it, otherwise from the live lap's zone.
    private static void spawnZoneSparks(int judgedLap, long now) {
        int start, per;
        float len;
        // Lap 0 never counts as matching the pressed lap.
        if (judgedLap != 0 && judgedLap == pressedLapId) {
            start = pressedZoneStart;
            len = pressedZoneLen;
            per = pressedPeriod;
        } else if (lap) {
            start = zoneStart;
            len = zoneShown;
            per = period;
        } else {
            return;
        }
        // Same mapping as angle(), but with the chosen period instead of the live one.
        float z0 = -HALF_PI + TWO_PI * start / Math.max(1, per);
        float z1 = -HALF_PI + TWO_PI * (start + len) / Math.max(1, per);
        // 14 sparks, each from a random point on the zone arc, flying outward within 0.6 rad of
        // its radius at 60 to 170 px/s for 300 to 519 ms.
        for (int i = 0; i < 14; i++) {
            float a = z0 + (z1 - z0) * RANDOM.nextFloat();
            float r = R + (RANDOM.nextFloat() - 0.5f) * 8f;
            float speed = 60f + RANDOM.nextFloat() * 110f;
            float spread = a + (RANDOM.nextFloat() - 0.5f) * 1.2f;
            BITS.add(new Bit(now, Mth.m_14089_(a) * r, Mth.m_14031_(a) * r,
                    Mth.m_14089_(spread) * speed, Mth.m_14031_(spread) * speed, 0, 0,
                    1f + RANDOM.nextFloat() * 1.5f, RANDOM.nextBoolean() ? GOLD : ICE,
                    300 + RANDOM.nextInt(220), false));
        }
    }

    private static void spawnLockShards(long now) {
        // Nine shards from the padlock at 50 to 130 px/s, given an extra 30 px/s upward before
        // drawBits' gravity pulls them down.
        for (int i = 0; i < 9; i++) {
            float a = RANDOM.nextFloat() * TWO_PI;
            float speed = 50f + RANDOM.nextFloat() * 80f;
            BITS.add(new Bit(now, Mth.m_14089_(a) * 3f, Mth.m_14031_(a) * 3f,
                    Mth.m_14089_(a) * speed, Mth.m_14031_(a) * speed - 30f, RANDOM.nextFloat() * TWO_PI,
                    (RANDOM.nextFloat() - 0.5f) * 14f, 2f + RANDOM.nextFloat() * 2.5f,
                    RANDOM.nextBoolean() ? STEEL : 0xFFC8D0DC, 500 + RANDOM.nextInt(250), true));
        }
    }

    private static void spawnBreakShards(long now) {
        // 30 shards spread evenly around the ring with slight jitter, then 18 fast sparks from
        // half the radius.
        for (int i = 0; i < 30; i++) {
            float a = TWO_PI * i / 30f + (RANDOM.nextFloat() - 0.5f) * 0.2f;
            float r = R + (RANDOM.nextFloat() - 0.5f) * 10f;
            float speed = 90f + RANDOM.nextFloat() * 160f;
            // nextInt(4) names only cases 0 and 1, so ICE is picked half the time.
            int color = switch (RANDOM.nextInt(4)) {
                case 0 -> GOLD;
                case 1 -> CYAN;
                default -> ICE;
            };
            BITS.add(new Bit(now, Mth.m_14089_(a) * r, Mth.m_14031_(a) * r,
                    Mth.m_14089_(a) * speed, Mth.m_14031_(a) * speed - 40f, RANDOM.nextFloat() * TWO_PI,
                    (RANDOM.nextFloat() - 0.5f) * 18f, 3f + RANDOM.nextFloat() * 4.5f,
                    color, 650 + RANDOM.nextInt(400), true));
        }
        for (int i = 0; i < 18; i++) {
            float a = RANDOM.nextFloat() * TWO_PI;
            float speed = 140f + RANDOM.nextFloat() * 200f;
            BITS.add(new Bit(now, Mth.m_14089_(a) * R * 0.5f, Mth.m_14031_(a) * R * 0.5f,
                    Mth.m_14089_(a) * speed, Mth.m_14031_(a) * speed, 0, 0,
                    1.2f + RANDOM.nextFloat(), ICE, 350 + RANDOM.nextInt(200), false));
        }
    }

    private static void drawBits(GuiGraphics g, float cx, float cy, long now) {
        if (BITS.isEmpty()) return;
        // Expired particles are pruned only here, so they are only removed on frames where render
        // reaches this call.
        BITS.removeIf(b -> now - b.born > b.life);
        if (BITS.isEmpty()) return;

        RuptureDraw.Batch solid = new RuptureDraw.Batch(g, false);
        for (Bit b : BITS) {
            if (!b.shard) continue;
            // Shards move at their start speed plus 160 px/s² downward, spin, and shrink by 30%
            // over their life; alpha falls as 1 - k², which is 0.75 at half life.
            float t = (now - b.born) / 1000f;
            float k = (float) (now - b.born) / b.life;
            float fadeA = 1f - k * k;
            float x = cx + b.x + b.vx * t;
            float y = cy + b.y + b.vy * t + 160f * t * t;
            float rot = b.rot + b.spin * t;
            float s = b.size * (1f - 0.3f * k);
            float x0 = x + Mth.m_14089_(rot) * s, y0 = y + Mth.m_14031_(rot) * s;
            // Three corners at uneven radii and angles make an irregular triangle.
            float x1 = x + Mth.m_14089_(rot + 2.3f) * s * 0.8f, y1 = y + Mth.m_14031_(rot + 2.3f) * s * 0.8f;
            float x2 = x + Mth.m_14089_(rot + 4.1f) * s * 0.55f, y2 = y + Mth.m_14031_(rot + 4.1f) * s * 0.55f;
            solid.tri(x0, y0, x1, y1, x2, y2, RuptureDraw.fade(b.color, fadeA));
            solid.line(x0, y0, x1, y1, 0.7f, RuptureDraw.fade(0xFFFFFFFF, 0.85f * fadeA),
                    RuptureDraw.fade(0xFFFFFFFF, 0.25f * fadeA));
        }
        solid.end();

        // Sparks go in a second batch with the flag set to true; each is a streak covering its
        // last 30 ms of travel, transparent at the tail.
        RuptureDraw.Batch glow = new RuptureDraw.Batch(g, true);
        for (Bit b : BITS) {
            if (b.shard) continue;
            float t = (now - b.born) / 1000f;
            float k = (float) (now - b.born) / b.life;
            float fadeA = 1f - k * k;
            float x = cx + b.x + b.vx * t;
            float y = cy + b.y + b.vy * t;
            glow.line(x - b.vx * 0.03f, y - b.vy * 0.03f, x, y, b.size,
                    RuptureDraw.fade(b.color, 0f), RuptureDraw.fade(b.color, fadeA));
        }
        glow.end();
    }

    // ---------------------------------------------------- break + idle arc --

    private static boolean drawBreak(GuiGraphics g, Font font, float cx, float cy, long now, int w, int h) {
        long t = now - breakMs;
        if (t < 0 || t > 1300) return false;

        // The screen flash is drawn only when the client config enables it.
        if (t < 260 && GalaxyConfig.client().uiScreenFlash)
            g.m_280509_(0, 0, w, h, RuptureDraw.fade(ICE, 0.35f * (1f - t / 260f)));
        if (t < 380) {
            float k = t / 380f;
            RuptureDraw.disc(g, cx, cy, R + 34f * 2f * RuptureDraw.easeOut(k),
                    RuptureDraw.fade(ICE, 0.85f * (1f - k)), 0x007FE0FF, true);
        }
        if (t < 560) {
            float k = t / 560f;
            RuptureDraw.ring(g, cx, cy, R + 70f * RuptureDraw.easeOut(k), 5f * (1f - k),
                    RuptureDraw.fade(CYAN, 1f - k), true);
        }

        float in = Mth.m_14036_(t / 240f, 0f, 1f);
        float out = t > 950 ? 1f - (t - 950) / 350f : 1f;
        // The text reaches full alpha after 80 ms and fades out from 950 to 1300 ms.
        float a = Mth.m_14036_(in * 3f, 0f, 1f) * out;
        float s = 2.4f * (0.6f + 0.4f * RuptureDraw.backOut(in));
        // A blue copy offset by 1.5 px sits behind the main text as a shadow.
        RuptureDraw.text(g, font, Component.m_237115_("evsatec.rupture.break"), cx + 1.5f, cy - 2f + 1.5f, s,
                RuptureDraw.fade(0xFF2A7FFF, 0.6f * a), RuptureDraw.fade(0xFF2A7FFF, 0.3f * a), true);
        RuptureDraw.text(g, font, Component.m_237115_("evsatec.rupture.break"), cx, cy - 2f, s,
                RuptureDraw.fade(ICE, a), RuptureDraw.fade(INK, a), true);
        RuptureDraw.text(g, font, Component.m_237115_("evsatec.rupture.free"), cx, cy + 18f, 1f,
                RuptureDraw.fade(CYAN, a), RuptureDraw.fade(INK, a), true);
        return true;
    }

    // Small arc beside the crosshair showing the stored charge between sessions.
    private static void drawIdle(GuiGraphics g, float cx, float cy, long now) {
        boolean deny = now - denyMs < 1200;
        // Hidden below half a point unless a deny is flashing.
        if (idleShown < 0.5f && !deny) return;
        float f = Mth.m_14036_(idleShown / 100f, 0f, 1f);
        // Ready with half a point of slack, so a need of 30 counts as met at 29.5.
        boolean ready = idleNeed > 0 && idleShown >= idleNeed - 0.5f;
        // Bright for 1.5 s after a change or during a deny, then 0.75 if ready or 0.5 if not.
        float alpha = now - idleMs >= 1500 && !deny ? (ready ? 0.75f : 0.5f) : 0.9f;
        // Charges under 4 fade in proportion, so 2 halves the alpha; during a deny the lower bound
        // of 1 keeps it at full.
        alpha *= Mth.m_14036_(idleShown / 4f, deny ? 1f : 0f, 1f);

        float r = 13f;
        float start = 2.1915927f;
        float span = 1.9f;
        int track = deny && (now / 120) % 2 == 0 ? 0xC0801818 : 0x80000000;
        RuptureDraw.arc(g, cx, cy, r - 1.6f, r + 1.6f, start, start + span,
                RuptureDraw.fade(track, alpha), RuptureDraw.fade(track, alpha), false);
        if (f > 0.002f) {
            float full = f >= 0.999f ? 0.6f + 0.4f * (float) Math.sin(now / 110.0) : 0f;
            // Copied for the lambda, because alpha is reassigned above and is not effectively
            // final.
            float finalAlpha = alpha;
            RuptureDraw.arcAlong(g, cx, cy, r - 1.1f, r + 1.1f, start, start + span * f,
                    t -> RuptureDraw.fade(RuptureDraw.mix(gaugeColor(f * t), ICE, full * 0.5f), finalAlpha),
                    false);
            if (full > 0)
                RuptureDraw.arc(g, cx, cy, r + 1.1f, r + 4f, start, start + span,
                        RuptureDraw.fade(CYAN, 0.4f * full * alpha), 0x007FE0FF, true);
        }
        // Notch at the charge needed.
        if (idleNeed > 0 && idleNeed < 100) {
            // An idleNeed of 50 puts the notch halfway along the span.
            float a = start + span * idleNeed / 100f;
            int c = ready ? CYAN : 0xFFC8D0DC;
            RuptureDraw.radial(g, cx, cy, a, r - 3f, r + 3f, 1f,
                    RuptureDraw.fade(c, alpha), RuptureDraw.fade(c, alpha), false);
            if (ready)
                RuptureDraw.disc(g, cx + Mth.m_14089_(a) * r, cy + Mth.m_14031_(a) * r, 3.5f,
                        RuptureDraw.fade(CYAN, 0.5f * alpha), 0x007FE0FF, true);
        }
    }

    private static void drawRival(GuiGraphics g, Font font, int width, int height, long now) {
        long life = rivalBroke ? RIVAL_BROKE_MS : RIVAL_MS;
        long t = now - rivalMs;
        if (t < 0 || t > life) return;

        // Fades in over 120 ms and out over the last 300 ms of its life.
        float a = Math.min(1f, t / 120f) * (t > life - 300 ? (life - t) / 300f : 1f);
        if (a <= 0.02f) return;
        Component text = rivalBroke
                ? Component.m_237115_("evsatec.rupture.rival_broke")
                : Component.m_237110_("evsatec.rupture.rival", rivalProgress, rivalRequired);
        int color = rivalBroke ? CYAN : RIVAL_RED;

        float pulse = rivalBroke ? 1f : 0.7f + 0.3f * (float) Math.sin(now / 75.0);
        float pop = rivalBroke ? 1f + 0.3f * (1f - RuptureDraw.easeOut(t / 200f)) : 1f;

        // Centred 27% down the screen; the panel grows with the text width, plus 16 px on each
        // side for the chevrons.
        float cx = width / 2f, cy = height * 0.27f;
        float half = font.m_92852_(text) * 0.5f * pop + 16f, h = 8f;
        // Feathered ends: inner vertices dark, outer transparent.
        int dark = RuptureDraw.fade(0xD0080A10, a);
        int clear = 0x00080A10;
        RuptureDraw.quad(g, cx - half - 24f, cy - h, cx - half, cy - h, cx - half, cy + h,
                cx - half - 24f, cy + h, clear, dark, dark, clear, false);
        RuptureDraw.quad(g, cx - half, cy - h, cx + half, cy - h, cx + half, cy + h, cx - half, cy + h,
                dark, dark, dark, dark, false);
        RuptureDraw.quad(g, cx + half, cy - h, cx + half + 24f, cy - h, cx + half + 24f, cy + h, cx + half, cy + h,
                dark, clear, clear, dark, false);
        int line = RuptureDraw.fade(color, 0.85f * pulse * a);
        RuptureDraw.line(g, cx - half - 10f, cy - h, cx + half + 10f, cy - h, 1f,
                RuptureDraw.fade(color, 0f), line, false);
        RuptureDraw.line(g, cx - half - 10f, cy + h, cx + half + 10f, cy + h, 1f,
                line, RuptureDraw.fade(color, 0f), false);

        // Chevrons at both ends sway while the rival is charging; a break
        // freezes them.
        int chev = RuptureDraw.fade(color, pulse * a);
        // The chevrons sway by up to 2 px while the rival charges; a break holds them still.
        float off = rivalBroke ? 0f : 2f * (float) Math.sin(now / 90.0);
        RuptureDraw.tri(g, cx - half + 2f - off, cy, cx - half + 8f - off, cy - 4.5f,
                cx - half + 8f - off, cy + 4.5f, chev, false);
        RuptureDraw.tri(g, cx + half - 2f + off, cy, cx + half - 8f + off, cy - 4.5f,
                cx + half - 8f + off, cy + 4.5f, chev, false);

        RuptureDraw.text(g, font, text, cx, cy + 0.5f, pop,
                RuptureDraw.fade(RuptureDraw.mix(color, 0xFFFFFFFF, rivalBroke ? 0.3f : 0.15f), a),
                RuptureDraw.fade(INK, a), true);
    }

    // Clears the session state on logout.
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resets what could still show without a session; most other fields are rewritten when the
        // next start message runs read().
        active = false;
        sessionId = -1;
        lap = false;
        idle = 0;
        idleShown = 0;
        gauge = 0;
        gaugeShown = 0;
        hideMs = NEVER;
        breakMs = NEVER;
        rivalMs = NEVER;
        // Drops the particles so none carry over into the next world.
        BITS.clear();
    }
}
