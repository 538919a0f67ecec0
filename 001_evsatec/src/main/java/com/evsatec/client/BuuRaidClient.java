/*
 * Keeps a client-side copy of the latest raid snapshot and of recent effect messages in static
 * fields, and turns them into HUD drawing, input blocking, a held view direction, bone poses and a
 * cycling spectator camera. handleHud and handleFx write this state; the Forge event handlers and
 * the overlay's render method read it each tick or frame. A snapshot older than 2.5 s counts as
 * absent, and all state is cleared after 6 s without one. Mash presses and QTE answers are
 * predicted locally for instant feedback and sent to the server as MashInputC2S messages, whose
 * later snapshots correct the bar. Timers are wall-clock milliseconds, and server tick counts are
 * converted at 50 ms per tick.
 */
package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.limbs.LimbModel;
import com.evsatec.client.raid.BuuClips;
import com.evsatec.client.raid.BuuRaidBodies;
import com.evsatec.client.raid.BuuRaidFx3D;
import com.evsatec.client.raid.BuuRaidHud;
import com.evsatec.client.raid.BuuRaidParticles;
import com.evsatec.client.raid.BuuRaidSky;
import com.evsatec.client.raid.ForcedAura;
import com.evsatec.client.raid.RaidDebris;
import com.evsatec.client.raid.RaidDirector;
import com.evsatec.client.raid.RaidMusic;
import com.evsatec.client.raid.RaidText;
import com.evsatec.net.BuuRaidFxS2C;
import com.evsatec.net.BuuRaidHudS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.MashInputC2S;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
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

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Client side of the Buu Raid: the shared HUD (boss bar, party, mash and QTE
 * prompts), the spectator camera, entity poses, the full-screen fade, and the
 * input locks for trapped players. It only mirrors what the last
 * {@link BuuRaidHudS2C} and effect messages said.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class BuuRaidClient {

    /**
     * Adapts render to the overlay interface: the gui and partial tick are dropped, so every
     * element drawn depends only on the static state below and the wall clock.
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) ->
            render(graphics, width, height);

    /**
     * Identifier passed to every SceneCamera call here, so start, update, shake and stop all
     * address the same camera slot.
     */
    private static final String CAM = "buu_raid";

    /**
     * Mash role numbers compared against hud.mashRole when picking the prompt text, accent colour,
     * press sound and the tick length of the time-left strip.
     */
    private static final byte ROLE_GETUP = 8;
    private static final byte ROLE_PINNED = 9;

    // ----- HUD snapshot --------------------------------------------------

    private static BuuRaidHudS2C hud;
    /**
     * Wall-clock time of the last snapshot: fresh() accepts 2500 ms, and onClientTick clears all
     * state after 6000 ms, so the HUD disappears before the state is wiped.
     */
    private static long hudMs;

    // ----- mash rhythm ---------------------------------------------------

    private static byte lastSide = 0;          // 0 = none yet
    /**
     * Session the mash rhythm belongs to; -1 differs from any positive session number, so the
     * first mash snapshot after clear resets lastSide and shownMash.
     */
    private static int lastSession = -1;
    /**
     * Times of the last accepted press and of the last same-side miss, read by mash and
     * MashKeys.draw for the kick and miss effects; the large negative start keeps both effects
     * expired until a first press.
     */
    private static long kickMs = -100000L;
    private static long wrongMs = -100000L;
    private static float shownMash;            // smoothed bar fill

    // ----- QTE -----------------------------------------------------------

    private static int qteSession = 0;
    /**
     * Expected key as an index 0..3 in the order of QTE_NAMES and qteKeyOf; it is clamped on
     * arrival because it indexes four-element arrays.
     */
    private static int qteKey;
    private static long qteStartMs;
    /**
     * Answer window in ms, at least 150 once a QTE arrives; qteActive adds a 400 ms grace on top
     * of it.
     */
    private static long qteWindowMs = 600L;
    /**
     * Combo progress: drawn clamped to 0..1 as the small bar under the prompt, and it also raises
     * the cue sound's first float argument by 0.2 per unit.
     */
    private static float qteStep;
    private static String qteLabel = "";
    /**
     * Set by the first matching key press, so each QTE takes only one answer; it also turns the
     * keycap white.
     */
    private static boolean qteAnswered;
    /**
     * render shows the result splash for 450 ms after this time and holds back the mash, downed
     * and revive prompts meanwhile.
     */
    private static long qteResultMs = -100000L; // blocked/hit splash
    private static boolean qteResultOk;

    // ----- big reveal card -----------------------------------------------

    private static String cardTitle = "";
    private static String cardSub = "";
    private static int cardColor = 0xFFFFFF;
    private static long cardMs = -100000L;
    /**
     * cardLen starts at 1 because card divides the age by it; cardMs far in the past keeps the
     * card hidden until a kind 31 message arrives.
     */
    private static long cardLen = 1L;

    // ----- narrated subtitle ---------------------------------------------

    private static String lineWho = "";
    private static String lineText = "";
    private static int lineColor = 0xFFFFFF;
    private static long lineMs = -100000L;
    /**
     * lineLen starts at 1 because subtitle divides by it; lineMs far in the past hides the
     * subtitle until one arrives.
     */
    private static long lineLen = 1L;

    // ----- screen flash ---------------------------------------------------

    private static int flashColor;
    private static long flashMs = -100000L;
    /**
     * flashLen divides the age in flash, so it starts at 1; flashMs far in the past keeps the
     * flash off.
     */
    private static long flashLen = 1L;
    /**
     * Peak strength 0..1; flash maps 1 to an alpha of 200 out of 255.
     */
    private static float flashPower;

    // ----- cinematic bars -------------------------------------------------

    private static float bars;                 // 0..1 smoothed slide in

    /**
     * One server-ordered pose: the pose or clip id, when it began and how long it holds before its
     * 300 ms fade-out.
     */
    private record Pose(int id, long startMs, long durMs) {}
    /**
     * Poses keyed by entity id; a new pose replaces the old one for that entity, and expired ones
     * are dropped lazily by applyPose or all at once by clear.
     */
    private static final Map<Integer, Pose> POSES = new HashMap<>();

    // ----- full-screen fade ----------------------------------------------

    private static long fadeStart = -1L;
    /**
     * fadeMs is a divisor in fade and starts at 1; fadeStart -1 means no fade is running.
     */
    private static long fadeMs = 1L;
    private static int fadeStyle;              // 0 white, otherwise galaxy
    private static String fadeTitle = "";
    private static String fadeSub = "";

    // ----- spectator camera -----------------------------------------------

    private static boolean spectating;
    /**
     * Start time of the current camera shot; 0 makes onClientTick cut to the next shot on its next
     * run.
     */
    private static long shotStart;
    private static int shot;                   // 0 orbit, 1 duel, 2 high, 3 low
    /**
     * Grows by one per shot and is taken modulo the fighter count, so the duel shot steps through
     * the free fighters in turn.
     */
    private static int focus;
    /**
     * Last known boss position, kept while the boss entity is not loaded so the camera still has
     * an anchor.
     */
    private static Vec3 lastBoss;

    // ----- cinematic facing follow ---------------------------------------

    /** Facing held while the view is locked. */
    private static float heldYaw = Float.NaN;
    /** Last frame position; a move of more than two blocks re-reads the facing. */
    private static Vec3 heldPos;

    /**
     * Each star holds x and y as fractions of the screen, a size between 0.5 and 2.0 and a twinkle
     * phase between 0 and 6.28.
     */
    private static final float[][] STARS = new float[220][4];
    static {
        // A fixed seed gives the same star layout every run, so the sky does not reshuffle between
        // fades.
        Random r = new Random(1999);
        for (float[] s : STARS) {
            s[0] = r.nextFloat();              // x
            s[1] = r.nextFloat();              // y
            s[2] = 0.5f + r.nextFloat() * 1.5f; // size px
            s[3] = r.nextFloat() * 6.28f;      // twinkle phase
        }
        // Per-member progress for the 3D effects, read from the latest snapshot.
        BuuRaidFx3D.progress = id -> {
            // Reads the hud field itself, not hudNow, so a stale snapshot still answers until
            // clear sets it to null; no snapshot, or an id not in the party, gives 0.
            BuuRaidHudS2C h = hud;
            if (h == null) return 0.0;
            for (int i = 0; i < h.ids.length; i++) if (h.ids[i] == id) return h.progress[i];
            return 0.0;
        };
    }

    private BuuRaidClient() {}

    // ==================================================================
    // Network entry points
    // ==================================================================

    public static void handleHud(BuuRaidHudS2C msg) {
        // Replaces the whole snapshot, and hudMs restarts the 2500 ms freshness window that every
        // reader checks.
        hud = msg;
        hudMs = System.currentTimeMillis();
        BuuRaidBodies.onHud(msg);
        RaidMusic.onHud(msg);

        // A new mash session resets the rhythm: lastSide 0 lets either side start, and the bar
        // jumps to the server's progress instead of easing from the old session's fill.
        if (msg.mashSession != lastSession) {
            lastSession = msg.mashSession;
            lastSide = 0;
            shownMash = msg.mashProgress;
        }

        // Entering spectator mode sets shotStart to 0 so the camera cuts on the next tick; leaving
        // it stops the raid camera, unless RaidDirector is running.
        if (msg.spectator && !spectating) {
            spectating = true;
            shotStart = 0L; // forces a cut on the next tick
        } else if (!msg.spectator && spectating) {
            spectating = false;
            if (SceneCamera.active(CAM) && !RaidDirector.active()) SceneCamera.stop(CAM);
        }

        // A QTE survives only while selfState is 6; any other state drops it, which hides the
        // prompt and makes qteActive false.
        if (msg.selfState != 6) qteSession = 0;
    }

    public static void handleFx(BuuRaidFxS2C msg) {
        // Durations arrive in ticks and become ms at 50 per tick with a floor per effect: ticks 40
        // gives 2000 ms, while a fade with ticks 0 still lasts 500 ms.
        long now = System.currentTimeMillis();
        switch (msg.kind) {
            // While the raid camera is active the shake goes to SceneCamera and also kicks the
            // director; otherwise it goes to ZenkaiClient's shake.
            case 1 -> {
                if (SceneCamera.active(CAM)) {
                    SceneCamera.shake(msg.power, msg.ticks);
                    RaidDirector.kick(msg.power);
                } else ZenkaiClient.shake(msg.power, msg.ticks);
            }
            // msg.b picks the fade style and msg.text is split at its first | into title and
            // subtitle.
            case 2 -> {
                fadeStart = now;
                fadeMs = Math.max(500L, msg.ticks * 50L);
                fadeStyle = msg.b;
                var parts = spanishParts(msg.text);
                fadeTitle = parts[0];
                fadeSub = parts.length > 1 ? parts[1] : "";
            }
            case 19 -> clear(false);
            case 27 -> RaidDirector.cue(msg);
            case 0 -> {
                // b 0 cancels the entity's pose; any other b starts pose b now, lasting at least
                // 100 ms.
                if (msg.b == 0) POSES.remove(msg.a);
                else POSES.put(msg.a, new Pose(msg.b, now, Math.max(100L, msg.ticks * 50L)));
            }
            case 31 -> {
                String[] parts = spanishParts(msg.text);
                // b 1 is a subtitle; any other b is a reveal card, which also plays a sound and
                // lasts at least 800 ms.
                if (msg.b == 1) {
                    // Subtitle: "WHO|line".
                    lineWho = parts[0]; lineText = parts.length > 1 ? parts[1] : "";
                    lineColor = msg.color; lineMs = now;
                    lineLen = Math.max(500L, msg.ticks * 50L);
                } else {
                    cardTitle = parts[0]; cardSub = parts.length > 1 ? parts[1] : "";
                    cardColor = msg.color; cardMs = now;
                    cardLen = Math.max(800L, msg.ticks * 50L);
                    Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                            SoundEvents.f_12317_, 0.7f, 0.6f));
                }
            }
            case 32 -> {
                // The server's session id is kept so the answer in onKey can name it; a new QTE
                // resets qteAnswered and restarts the window.
                qteSession = msg.a;
                qteKey = Mth.m_14045_(msg.b, 0, 3);
                qteStartMs = now;
                qteWindowMs = Math.max(150L, msg.ticks * 50L);
                qteStep = msg.power;
                qteLabel = msg.text;
                qteAnswered = false;
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        SoundEvents.f_12216_.m_203334_(), 1.6f + 0.2f * qteStep, 0.7f));
            }
            case 33 -> {
                // Only the RGB bits are kept so flash can add its own alpha.
                flashColor = msg.color & 0xFFFFFF;
                flashMs = now;
                flashLen = Math.max(100L, msg.ticks * 50L);
                flashPower = Mth.m_14036_(msg.power, 0f, 1f);
            }
            case 35 -> {
                // A result ends the QTE at once; a miss also sets a 250 ms red flash at power
                // 0.45, replacing any flash in progress.
                qteResultMs = now;
                qteResultOk = msg.b == 1;
                qteSession = 0;
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        qteResultOk ? SoundEvents.f_11668_ : SoundEvents.f_12323_,
                        qteResultOk ? 1.8f : 0.8f, 0.6f));
                if (!qteResultOk) {
                    flashColor = 0xFF3D3D;
                    flashMs = now;
                    flashLen = 250L;
                    flashPower = 0.45f;
                }
            }
            // Position, ticks and power are passed to RaidDebris unconverted.
            case 40 -> RaidDebris.burst(msg.x, msg.y, msg.z,
                    msg.ticks, msg.power);
            // Any other kind goes to BuuRaidParticles when it claims the kind, otherwise to
            // BuuRaidFx3D.
            default -> {
                if (BuuRaidParticles.handles(msg.kind)) BuuRaidParticles.spawn(msg);
                else BuuRaidFx3D.spawn(msg);
            }
        }
    }

    private static void clear(boolean all) {
        // Drops the snapshot, poses, director, camera, QTE, card and subtitle; with all false a
        // running fade keeps playing to its end, while logout passes true and cancels it.
        hud = null;
        POSES.clear();
        RaidDirector.stop();
        if (SceneCamera.active(CAM)) SceneCamera.stop(CAM);
        spectating = false;
        lastSession = -1;
        qteSession = 0;
        cardMs = -100000L;
        lineMs = -100000L;
        bars = 0f;
        if (all) fadeStart = -1L;
        ForcedAura.clearAll();
    }

    // ==================================================================
    // State queries
    // ==================================================================

    /** Splits "first|second"; when the first half starts with the zero-width
     *  marker and the second does not, the marker is copied onto the second
     *  half too. */
    private static String[] spanishParts(String text) {
        // Null becomes an empty string; limit 2 keeps any further | inside the second part, and
        // text without | gives a single element, which callers check with length > 1.
        String[] parts = (text == null ? "" : text).split("\\|", 2);
        // Example: a title starting with the marker and a subtitle "B" gives the subtitle marker +
        // "B"; an empty subtitle, or one that already starts with the marker, is left as it is.
        boolean flagged = parts.length > 1
                && !parts[0].isEmpty() && parts[0].charAt(0) == '\u200b'
                && !parts[1].isEmpty() && parts[1].charAt(0) != '\u200b';
        if (flagged) parts[1] = "\u200b" + parts[1];
        return parts;
    }

    /**
     * Fresh means a snapshot exists and arrived under 2500 ms ago; most HUD, input and view code
     * checks this rather than hud != null.
     */
    private static boolean fresh() {
        return hud != null && System.currentTimeMillis() - hudMs < 2500L;
    }

    /**
     * Raw time of the last snapshot, returned even when that snapshot is stale.
     */
    public static long hudReceivedMs() { return hudMs; }

    /** Null when the last snapshot is missing or stale. */
    public static BuuRaidHudS2C hudNow() {
        return fresh() ? hud : null;
    }

    /**
     * Linear scan over the snapshot's ids; false whenever the snapshot is stale or missing.
     */
    public static boolean isRaidMember(int entityId) {
        BuuRaidHudS2C h = hudNow();
        if (h == null) return false;
        for (int id : h.ids) if (id == entityId) return true;
        return false;
    }

    public static boolean cinematic() {
        BuuRaidHudS2C h = hudNow();
        // Parsed as (fresh snapshot says cinematic) or director active, so a running director
        // counts as cinematic even with no fresh snapshot.
        return h != null && h.cinematic || RaidDirector.active();
    }

    private static boolean mashActive() {
        // Reads the hud field after fresh() has confirmed it is non-null; a role without a
        // positive session number does not count.
        return fresh() && hud.mashRole != 0 && hud.mashSession > 0;
    }

    private static boolean qteActive() {
        // True until 400 ms past the answer window; qteSession 0 (no QTE, a result received, or a
        // state other than 6) ends it at once.
        return qteSession > 0 && System.currentTimeMillis() - qteStartMs < qteWindowMs + 400L;
    }

    // ==================================================================
    // Input: mashing + QTE answer
    // ==================================================================

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Ship controls take the keyboard first; only action 1 (a press) counts, so held-key
        // repeats and releases never advance the mash.
        if (ShipControls.active()) return;
        if (event.getAction() != 1) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        // Reaction QTE first; an answer consumes the key.
        if (qteActive() && !qteAnswered) {
            // Any of the four bindings answers; a wrong one is still sent, and only the local
            // sound compares it with qteKey.
            int key = qteKeyOf(mc, event.getKey(), event.getScanCode());
            if (key >= 0) {
                qteAnswered = true;
                // Action 5 carries the session and the key index plus one, so the values sent are
                // 1..4.
                GalaxyNetwork.CHANNEL.sendToServer(
                        new MashInputC2S((byte) 5, qteSession, (byte) (key + 1)));
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        key == qteKey ? SoundEvents.f_12446_
                                : SoundEvents.f_12209_.m_203334_(), 1.2f, 0.6f));
                return;
            }
        }

        // Mash presses need a live mash; MashKeys.sideOf gives 0 for keys that belong to neither
        // side.
        if (!mashActive()) return;
        byte side = MashKeys.sideOf(mc, event.getKey(), event.getScanCode());
        if (side == 0) return;

        long now = System.currentTimeMillis();
        // Alternation rule: pressing the side just pressed is a miss that only sets wrongMs and
        // plays a low sound; nothing is sent.
        if (side == lastSide) {
            // Same side twice in a row counts as a miss.
            wrongMs = now;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_12209_.m_203334_(), 0.6f, 0.4f));
            return;
        }
        lastSide = side;
        kickMs = now;
        // Local prediction: with mashNeed 10 each press adds 0.05 to the shown fill, and the
        // server's mashProgress then pulls it through the easing in onClientTick. A mashNeed of 0
        // or less is treated as 1.
        int need = Math.max(1, hud.mashNeed);
        shownMash = Math.min(1f, shownMash + 0.5f / need);
        // Action 4 carries the session and the side pressed.
        GalaxyNetwork.CHANNEL.sendToServer(
                new MashInputC2S((byte) 4, hud.mashSession, side));
        // Sound by role, checked in order: role 3, then 6, 7 or pinned, then any other role of 4
        // or more, else the default; its first float argument rises with shownMash from 1.0 to 1.8
        // at full.
        SoundEvent snd = hud.mashRole == 3
                ? SoundEvents.f_12388_
                : hud.mashRole == 6
                || hud.mashRole == 7
                || hud.mashRole == ROLE_PINNED
                ? SoundEvents.f_12318_
                : hud.mashRole >= 4
                ? SoundEvents.f_144245_ : SoundEvents.f_12446_;
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(snd, 1.0f + shownMash * 0.8f, 0.5f));
    }

    private static int qteKeyOf(Minecraft mc, int key, int scan) {
        // Same four bindings in the same order as qte() and QTE_NAMES; returns the first index
        // whose binding matches the key or scan code, else -1.
        KeyMapping[] keys = {mc.f_91066_.f_92085_, mc.f_91066_.f_92086_, mc.f_91066_.f_92087_, mc.f_91066_.f_92088_};
        for (int i = 0; i < keys.length; i++) if (keys[i].m_90832_(key, scan)) return i;
        return -1;
    }

    // ==================================================================
    // Input: stun gates (client-side movement control)
    // ==================================================================

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's input is touched, and only with a fresh snapshot, so a stale
        // snapshot lifts these locks.
        if (event.getEntity() != mc.f_91074_ || !fresh()) return;

        Input input = event.getInput();
        // States 1, 2, 3, 6 and 7 count as trapped; state 0 is a free fighter, held only during a
        // cinematic.
        boolean trapped = hud.selfState == 1
                || hud.selfState == 2
                || hud.selfState == 3
                || hud.selfState == 6
                || hud.selfState == 7;
        // Trapped players, and fighters during a cinematic, lose forward
        // movement, jump and sneak.
        if (trapped || cinematic() && hud.selfState == 0) {
            input.f_108567_ = 0f;
            input.f_108568_ = input.f_108569_ = false;
            input.f_108572_ = false;
            input.f_108573_ = false;
        }
        // Sideways movement stops during any mash, cinematic or QTE.
        if (trapped || mashActive() || cinematic() || qteActive()) {
            input.f_108566_ = 0f;
            input.f_108570_ = false;
            input.f_108571_ = false;
        }
    }

    /** Releases every bound key except a few interface keys, and drains up to
     *  32 queued clicks from each. */
    private static void releaseKeys(Minecraft mc) {
        // Seven mappings are skipped and keep their state; every other binding is released.
        Options o = mc.f_91066_;
        for (KeyMapping k : o.f_92059_) {
            if (k == o.f_92098_ || k == o.f_92100_ || k == o.f_92099_
                    || k == o.f_92102_ || k == o.f_92105_
                    || k == o.f_92103_ || k == o.f_92101_) continue;
            k.m_7249_(false);
            // Calls the binding's click method until it returns false, with the guard capping the
            // calls; the body is empty because the calls themselves take the queued clicks.
            for (int guard = 0; k.m_90859_() && ++guard < 32; ) {
                // drain queued clicks
            }
        }
    }

    /**
     * HIGHEST priority runs this before normal-priority listeners such as onKey, so bindings are
     * released before others act; onKey reads the raw key and scan code, so QTE and mash presses
     * still register.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKeyLock(InputEvent.Key event) {
        if (ShipControls.active()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        if (keyLock()) releaseKeys(mc);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTickLock(TickEvent.ClientTickEvent event) {
        // START phase, so the release happens before the rest of the client tick.
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        boolean lock = p != null && mc.f_91080_ == null && keyLock();
        // When the lock ends, keysLocked makes the static KeyMapping call run once, and only when
        // the checked field is null.
        if (!lock) {
            if (keysLocked) { keysLocked = false; if (mc.f_91080_ == null) KeyMapping.m_90829_(); }
            return;
        }
        // Releasing every tick, not only on key events, also catches keys already held when the
        // lock began.
        keysLocked = true;
        releaseKeys(mc);
        p.m_6858_(false);
        // While the server hold is on during a non-Buu cinematic, horizontal
        // motion stops and only falling is kept.
        AttributeInstance speed = p.m_21051_(Attributes.f_22279_);
        // Same modifier check as heldByServer. keyLock returned true, which needs fresh(), so hud
        // is non-null below.
        boolean held = speed != null && speed.m_22111_(HOLD_ID) != null;
        if (held && hud.boss != 0
                && hud.cinematic) {
            Vec3 v = p.m_20184_();
            // Only downward speed is kept, or none when the checked flag is set: motion (0.3, 0.4,
            // -0.2) becomes (0, 0, 0) and (0.3, -0.5, 0) becomes (0, -0.5, 0).
            double y = p.m_20068_() ? 0 : Math.min(0, v.f_82480_);
            p.m_20334_(0, y, 0);
        }
    }

    /**
     * Id of the speed modifier looked for; its presence alone, not its amount, marks the server
     * hold.
     */
    private static final UUID HOLD_ID = UUID.fromString("0c6e2f4b-91d3-4a57-8e2a-6b1f0d9c3e71");
    /**
     * Records that the lock was applied, so the release path in onClientTickLock runs once when it
     * ends.
     */
    private static boolean keysLocked;

    private static boolean keyLock() {
        // Spectators are never locked; otherwise a fighter in a cinematic, states 6 and 7, or the
        // server hold each lock the keys.
        if (!fresh() || hud.spectator) return false;
        return hud.cinematic && hud.selfState == 0
            || hud.selfState == 6
            || hud.selfState == 7
            || heldByServer();
    }

    /** True while the server's hold modifier is on the player's movement speed. */
    private static boolean heldByServer() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return false;
        AttributeInstance speed = p.m_21051_(Attributes.f_22279_);
        return speed != null && speed.m_22111_(HOLD_ID) != null;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Cancelling also turns off the hand swing, so a blocked attack or use shows nothing.
        // Unlike keyLock, this check ignores spectator status.
        if (!fresh()) return;
        boolean trapped = hud.selfState == 6
                || hud.selfState == 7;
        if (cinematic() || trapped) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /** Holds a locked player's view each frame: facing the boss while he is
     *  within 96 blocks, otherwise the facing held since the lock began, and
     *  the pitch level. */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // START phase of the render tick, so the forced facing is set before the frame is drawn.
        if (event.phase != TickEvent.Phase.START || !fresh()) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null) return;
        boolean lock = cinematic() && hud.selfState == 0
                || hud.selfState == 6
                || hud.selfState == 7;
        // Outside the lock, or while FormRevealClient's camera runs, the held facing is forgotten,
        // so the next lock reads the facing afresh.
        if (!lock || FormRevealClient.cameraActive()) { heldYaw = Float.NaN; heldPos = null; return; }
        Entity boss = mc.f_91073_.m_6815_(hud.bossId);
        Vec3 pos = p.m_20182_();
        // A squared distance above 4 means a move of more than 2 blocks since the last frame;
        // heldPos null, the first locked frame, counts the same.
        boolean jumped = heldPos == null || pos.m_82557_(heldPos) > 4.0;
        heldPos = pos;
        final float yaw;
        // 96 blocks is compared squared, 9216, avoiding a square root.
        if (boss == null || boss.m_20280_(p) >= 96.0 * 96.0) {
            // No boss in range: keep the facing read when the lock began or
            // after a jump.
            if (jumped || Float.isNaN(heldYaw)) heldYaw = p.m_146908_();
            yaw = heldYaw;
        } else {
            double dx = boss.m_20185_() - p.m_20185_(), dz = boss.m_20189_() - p.m_20189_();
            // Within 0.2 blocks horizontally the direction is unstable, so this frame leaves the
            // view and heldYaw as they are.
            if (dx * dx + dz * dz < 0.04) return;            // underneath him
            // Angle of the boss offset in degrees minus 90: a boss straight along +Z (dx 0, dz 5)
            // gives 90 - 90 = 0, and one along +X gives -90.
            yaw = (float) (Mth.m_14136_(dz, dx) * (180F / Math.PI)) - 90F;
        }
        heldYaw = yaw;
        // Each line hands the yaw to a setter and to a second field, so no stored copy keeps an
        // older angle; pitch is set to 0 the same way.
        p.m_146922_(yaw);    p.f_19859_ = yaw;
        p.m_5616_(yaw);      p.f_20886_ = yaw;    // head and body turn at once
        p.f_20883_ = yaw;    p.f_20884_ = yaw;
        p.m_146926_(0f);     p.f_19860_ = 0f;
    }

    // ==================================================================
    // Poses
    // ==================================================================

    /** True while a server-sent pose for this entity is still playing,
     *  including its 300 ms fade-out. */
    public static boolean hasPose(int entityId) {
        // The empty check first keeps the per-bone, per-frame cost low when no poses exist.
        if (POSES.isEmpty()) return false;
        Pose p = POSES.get(entityId);
        // A 1000 ms pose still counts at 1300 ms of age and not at 1301.
        return p != null && System.currentTimeMillis() - p.startMs <= p.durMs + 300L;
    }

    /** Applies the entity's current pose to one bone: a recorded clip when
     *  one exists, otherwise procedural joint angles added on top. */
    public static void applyPose(LivingEntity e, GeoBone bone) {
        if (POSES.isEmpty()) return;
        Pose p = POSES.get(e.m_19879_());
        if (p == null) return;
        long age = System.currentTimeMillis() - p.startMs;
        // Expired poses are removed here, by the first bone that sees them.
        if (age > p.durMs + 300L) { POSES.remove(e.m_19879_()); return; }
        // Ragdoll motion owns the bones while it is live.
        if (RagdollBones.liveWeight(e.m_19879_()) > 0.05f) return;

        // Recorded clips first, weighted in over 90 ms and out over 300 ms.
        BuuClips.Seq seq = BuuClips.forPose(p.id, p.durMs);
        if (seq != null && BuuClips.available(seq)) {
            // Both ramps are clamped and passed through smoothstep 3x² - 2x³; at age 45 ms in is
            // 0.5, its smoothstep 0.5, and with out at 1 the clip is applied at weight 0.5.
            float in = Mth.m_14036_(age / 90f, 0f, 1f), out = Mth.m_14036_((p.durMs + 300L - age) / 300f, 0f, 1f);
            float w = in * in * (3f - 2f * in) * out * out * (3f - 2f * out);
            // Times go to the clip in seconds along with the weight; no procedural angles are
            // added after a clip.
            BuuClips.apply(seq, bone, age / 1000f, p.durMs / 1000f, w);
            return;
        }

        // Procedural pose: a damped spring in, a smoothstep out.
        float ts = age / 1000f;
        // 1 - e^(-13t)(cos 21t + 0.62 sin 21t) is 0 at t = 0, about 0.99 at 0.1 s and about 1.14
        // near 0.15 s, so the limb swings past its target and settles back.
        float in = 1f - (float) Math.exp(-ts * 13.0f) * (Mth.m_14089_(ts * 21f) + 0.62f * Mth.m_14031_(ts * 21f));
        float out = Mth.m_14036_((p.durMs + 300L - age) / 300f, 0f, 1f);
        float w = in * out * out * (3f - 2f * out);
        // A bone whose parent maps to the same joint is skipped so the joint
        // isn't rotated twice.
        int j = joint(bone.getName());
        if (j >= 0 && bone.getParent() != null && joint(bone.getParent().getName()) == j) return;
        float[] a = angles(p.id, j, age / 1000f, p.durMs / 1000f);
        // Bones with no angles for this pose, including those with joint -1, or a weight near zero
        // keep their animated rotation untouched.
        if (a == null || w <= 0.001f) return;
        // LimbModel.remember gets the bone before its rotation is changed.
        LimbModel.remember(bone);
        // Angles are degrees added to the current rotation after conversion to radians; X and Y
        // are negated, Z is not.
        bone.setRotX(bone.getRotX() + w * -a[0] * 0.017453292F);
        bone.setRotY(bone.getRotY() + w * -a[1] * 0.017453292F);
        bone.setRotZ(bone.getRotZ() + w * a[2] * 0.017453292F);
    }

    // 0 arm-R, 1 arm-L, 2 head, 3 leg-R, 4 leg-L (bone names vary per model).
    private static int joint(String name) {
        // Null or unknown names give -1, which leaves the bone free.
        if (name == null) return -1;
        return switch (name) {
            case "ArmL", "ArmL1", "Arm1L", "left_arm", "LeftArm" -> 1;
            case "ArmR", "ArmR1", "Arm1R", "right_arm", "RightArm" -> 0;
            case "Head", "Head1", "head" -> 2;
            case "LegR", "LegR1", "right_leg" -> 3;
            case "LegL", "LegL1", "left_leg" -> 4;
            default -> -1;
        };
    }

    /** X/Y/Z rotation degrees per joint for one pose; null = free. */
    private static float[] angles(int pose, int j, float t, float dur) {
        if (j < 0) return null;
        // s swings at 12 rad/s, about 1.9 cycles a second, for the small wobble in several poses.
        float s = Mth.m_14031_(t * 12f);
        // The strike ramps in over 0.12 s from 55% of the duration; the
        // wind-up builds over the first half and gives way to the strike.
        float strike = Mth.m_14036_((t - dur * 0.55f) / 0.12f, 0f, 1f);
        // With dur 1.0 s: at t 0.61 strike is 0.5 and wind 0.5, so pose 10's right arm X is 40·0.5
        // - 100·0.5 = -30 degrees; from t 0.67 strike is 1 and wind 0, giving -100.
        float wind = Mth.m_14036_(t / (dur * 0.5f), 0f, 1f) * (1f - strike);
        return switch (pose) {
            // Each case returns degrees only for the joints it moves; the rest get null and keep
            // their animation.
            case 1 -> j == 0 ? new float[]{-95, 0, 0}
                    : j == 2 ? new float[]{-12, 0, 0} : null;
            case 2 -> j == 0 ? new float[]{-75, -15, 0}
                    : j == 1 ? new float[]{-75, 15, 0}
                    : j == 2 ? new float[]{12 + 10 * Mth.m_14031_(t * 14f), 0, 0} : null;
            case 3 -> j == 0 ? new float[]{25, 0, 35}
                    : j == 1 ? new float[]{25, 0, -35}
                    : j == 2 ? new float[]{-25, 0, 0} : null;
            case 4 -> j == 0 ? new float[]{-20 + 4 * s, 0, 55}
                    : j == 1 ? new float[]{-20 - 4 * s, 0, -55}
                    : j == 2 ? new float[]{-35 + 3 * Mth.m_14031_(t * 40f), 0, 0} : null;
            case 5 -> j == 0 ? new float[]{-60, 0, 70}
                    : j == 1 ? new float[]{-60, 0, -70}
                    : j == 2 ? new float[]{-25, 0, 0} : null;
            case 6 -> j == 0 ? new float[]{-172, 0, 12}
                    : j == 1 ? new float[]{-172, 0, -12}
                    : j == 2 ? new float[]{-30, 0, 0} : null;
            case 7 -> j == 0 ? new float[]{-90, 0, 30}
                    : j == 1 ? new float[]{-90, 0, -30}
                    : j == 2 ? new float[]{-15, 0, 0} : null;
            case 8 -> j == 0 ? new float[]{-10, 0, 30 + 8 * s}
                    : j == 1 ? new float[]{-10, 0, -30 - 8 * s}
                    : j == 2 ? new float[]{-12 + 9 * Mth.m_14031_(t * 16f), 0, 0} : null;
            // Pose 9 sets every joint: j is 0..4 here, so its last branch is the left leg.
            case 9 -> j == 0 ? new float[]{10, 0, 25}
                    : j == 1 ? new float[]{10, 0, -25}
                    : j == 2 ? new float[]{30, 0, 0}
                    : j == 3 ? new float[]{20, 0, 0} : new float[]{-12, 0, 0};
            // Right-arm strike.
            case 10 -> j == 0 ? new float[]{40 * wind - 100 * strike, 0, 10 * wind}
                    : j == 1 ? new float[]{-30, 0, -10}
                    : j == 2 ? new float[]{-6 * strike, 0, 0} : null;
            // Left-arm strike.
            case 11 -> j == 1 ? new float[]{40 * wind - 100 * strike, 0, -10 * wind}
                    : j == 0 ? new float[]{-30, 0, 10}
                    : j == 2 ? new float[]{-6 * strike, 0, 0} : null;
            // Right-leg strike.
            case 12 -> j == 3 ? new float[]{30 * wind - 95 * strike, 0, 6}
                    : j == 4 ? new float[]{10 * strike, 0, -4}
                    : j == 0 ? new float[]{20, 0, 40} : j == 1 ? new float[]{20, 0, -40} : null;
            // Pose 13 drives the right arm further than pose 10, to -160 at full strike, and tips
            // the head with it.
            case 13 -> j == 0 ? new float[]{30 * wind - 160 * strike, 0, 15}
                    : j == 2 ? new float[]{-20 * strike, 0, 0}
                    : j == 1 ? new float[]{-20, 0, -20} : null;
            // Both arms raised over the first half, then brought down.
            case 14 -> j == 0 ? new float[]{-170 * wind + 40 * strike, 0, -10}
                    : j == 1 ? new float[]{-170 * wind + 40 * strike, 0, 10}
                    : j == 2 ? new float[]{-15 * wind + 20 * strike, 0, 0} : null;
            case 15 -> j == 0 ? new float[]{-50, -30, -35 + 3 * s}
                    : j == 1 ? new float[]{-50, 30, 35 - 3 * s}
                    : j == 2 ? new float[]{-8, 18, 0}
                    : j == 3 ? new float[]{-12, 0, 8}
                    : j == 4 ? new float[]{14, 0, -8} : null;
            case 16 -> j == 0 ? new float[]{-90 + 2 * s, -12, 0}
                    : j == 1 ? new float[]{-90 - 2 * s, 12, 0}
                    : j == 2 ? new float[]{-6, 0, 0}
                    : j == 3 ? new float[]{-18, 0, 6}
                    : j == 4 ? new float[]{20, 0, -6} : null;
            case 17 -> j == 0 ? new float[]{-175, 0, 6 + 3 * s}
                    : j == 1 ? new float[]{-20, 0, -30}
                    : j == 2 ? new float[]{-28, 0, 0} : null;
            default -> null;
        };
    }

    // ==================================================================
    // Ticking: director + spectator camera
    // ==================================================================

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // END phase, so easing and camera work follow the game's own tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        // Between 2.5 s and 6 s without a snapshot the HUD is hidden but state is kept; past 6 s
        // everything is cleared, though a running fade continues.
        if (hud != null && !fresh() && System.currentTimeMillis() - hudMs > 6000L) {
            clear(false);
        }

        // Mash bar easing.
        float target = hud == null ? 0f : hud.mashProgress;
        // Moves the shown fill a share of 0.35 toward the server value each tick; with no snapshot
        // it drains toward 0.
        shownMash = Mth.m_14179_(0.35f, shownMash, target);

        // Cinematic bars ease in/out.
        bars = Mth.m_14179_(0.25f, bars, cinematic() && hud != null && !hud.spectator
                || RaidDirector.active() ? 1f : 0f);

        // lastBoss is refreshed only while the boss entity is loaded.
        if (hud != null) {
            Entity b = mc.f_91073_.m_6815_(hud.bossId);
            if (b != null) lastBoss = b.m_20182_();
        }

        // A running director takes the tick, and the spectator camera code below is skipped.
        if (RaidDirector.active()) { RaidDirector.tick(mc); return; }
        if (!spectating) {
            if (SceneCamera.active(CAM)) SceneCamera.stop(CAM);
            return;
        }
        // The camera starts on demand; if start fails, nothing happens this tick and it is tried
        // again on the next.
        if (!SceneCamera.active(CAM) && !SceneCamera.start(CAM)) return;

        long now = System.currentTimeMillis();
        boolean cut = false;
        // Shots last 5.5 s and cycle orbit, duel, high, low; each cut also advances focus to the
        // next fighter.
        if (shotStart == 0L || now - shotStart > 5500L) {
            shot = (shot + 1) % 4;
            focus++;
            shotStart = now;
            cut = true;
        }

        // The anchor falls back to the player's position until the boss has been seen once.
        Vec3 b = lastBoss != null ? lastBoss : mc.f_91074_.m_20182_();
        List<Entity> fighters = new ArrayList<>();
        if (hud != null) {
            for (int i = 0; i < hud.ids.length; i++) {
                // Only members whose state is 0 are filmed.
                if (hud.states[i] != 0) continue;
                Entity e = mc.f_91073_.m_6815_(hud.ids[i]);
                if (e != null) fighters.add(e);
            }
        }

        double t = (now - shotStart) / 1000.0;
        Vec3 want, look;
        switch (shot) {
            case 1 -> { // over-the-shoulder duel on one fighter
                // With no free fighters the duel shot becomes a fixed view 9 blocks out on X and Z
                // and 5 up.
                if (fighters.isEmpty()) { want = b.m_82520_(9, 5, 9); look = b.m_82520_(0, 1.2, 0); break; }
                Entity f = fighters.get(focus % fighters.size());
                // d is the horizontal direction from fighter to boss, and right is d turned 90
                // degrees on the ground; the camera sits 3.4 blocks behind the fighter, 0.9 to the
                // side and 2.1 up.
                Vec3 d = b.m_82546_(f.m_20182_()).m_82542_(1, 0, 1);
                // A fighter on the boss's spot gives a zero vector, so +Z is used instead of
                // normalising it.
                d = d.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : d.m_82541_();
                Vec3 right = new Vec3(-d.f_82481_, 0, d.f_82479_);
                want = f.m_20182_().m_82546_(d.m_82490_(3.4)).m_82549_(right.m_82490_(0.9)).m_82520_(0, 2.1, 0);
                look = b.m_82520_(0, 1.3, 0);
            }
            case 2 -> { // high arena shot
                // Slides 0.6 blocks per second along X, about 3.3 blocks over a 5.5 s shot.
                want = b.m_82520_(13 - t * 0.6, 14, 13);
                look = b;
            }
            case 3 -> { // low, under-the-boss shot
                // Circles the boss at radius 4.5, half a block up, starting at 0.7 rad and turning
                // 0.12 rad per second.
                double a = 0.7 + t * 0.12;
                want = b.m_82520_(Math.cos(a) * 4.5, 0.5, Math.sin(a) * 4.5);
                look = b.m_82520_(0, 1.7, 0);
            }
            default -> { // orbit
                // Angle from wall-clock time, so one full circle at radius 10 takes 2π·4.2 s,
                // about 26 s, and the orbit continues across cuts.
                double a = now / 4200.0;
                want = b.m_82520_(Math.cos(a) * 10, 4, Math.sin(a) * 10);
                look = b.m_82520_(0, 1.2, 0);
            }
        }
        // A cut passes 1.0 so the camera jumps to the new shot, otherwise 0.08 makes it follow
        // smoothly; the low shot also passes 0.85 as the last argument.
        SceneCamera.update(CAM, want, look, cut ? 1.0 : 0.08, 0f, shot == 3 ? 0.85f : 1f);
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logout clears everything, the fade included, and also clears RaidPortrait.
        clear(true);
        RaidPortrait.clear();
    }

    // ==================================================================
    // Rendering
    // ==================================================================

    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        long now = System.currentTimeMillis();
        Font font = mc.f_91062_;

        // Flash sits below everything but the fade.
        flash(g, width, height, now);

        // Without a fresh snapshot, or with the checked option flag set, only the fade is drawn,
        // so a fade still plays after the HUD is gone.
        if (!fresh() || mc.f_91066_.f_92062_) { fade(g, font, width, height, now); return; }
        BuuRaidHudS2C h = hud;
        // Spectators never get the cinematic layout; they see the normal HUD with their own bars.
        boolean cine = cinematic() && !h.spectator;

        // The letterbox follows the eased bars value, so it slides in and out instead of snapping.
        if (bars > 0.01f) letterbox(g, width, height, bars);

        // During a cinematic only the card and the subtitle are drawn, the subtitle placed inside
        // the bottom bar at the height letterbox uses.
        if (cine) {
            card(g, font, width, height, now);
            subtitle(g, font, width, height, now,
                    Math.round(Math.max(18, height / 10) * bars));
        } else {
            BuuRaidSky.vignette(g, width, height);
            // Spectators also get dark bars with a live marker.
            if (h.spectator) spectatorBars(g, font, width, height, h, now);
            g.m_280168_().m_85836_();
            // Scaling about x 0 would pull the bar left; shifting by width/2·(1 - scale) keeps it
            // centred. For width 400 the shift is 56, and 200·0.72 + 56 = 200.
            g.m_280168_().m_252880_(width / 2f * (1f - BOSS_SCALE), 0f, 0f);
            g.m_280168_().m_85841_(BOSS_SCALE, BOSS_SCALE, 1f);
            BuuRaidHud.bossBar(g, font, width, h, now);
            g.m_280168_().m_85849_();
            // Match timer.
            BuuRaidHud.clock(g, font, width, h, now);
            // Phase banner.
            banner(g, font, width, h, now);
            stopBar(g, font, width, h);
            BuuRaidHud.formLock(g, font, width, h, now);
            g.m_280168_().m_85836_();
            // The party panel is lowered by 16% of the screen height before its own scaling.
            g.m_280168_().m_252880_(0f, height / 2f * 0.32f, 0f);
            g.m_280168_().m_85841_(PARTY_SCALE, PARTY_SCALE, 1f);
            BuuRaidHud.party(g, font, height, h, now);
            g.m_280168_().m_85849_();
            if (!h.spectator) selfStun(g, font, mc, width, height, now);

            // Prompt priority: a running QTE or its 450 ms result splash, then a mash, then the
            // downed panel, then the revive hint.
            if (!qteActive() && now - qteResultMs >= 450L) {
                if (h.mashRole != 0 && h.mashSession > 0) {
                    mash(g, font, width, height, h, now);
                } else if (h.selfState == 3) {
                    downed(g, font, width, height, h, now);
                } else if (!h.reviveHint.isEmpty() && h.selfState == 0) {
                    // Revive hint naming the bound key.
                    Component key = mc.f_91066_.f_92090_.m_90863_();
                    String line = RaidText.tr("evsatec.raid.hud.revive_hint",
                            key.getString(), h.reviveHint);
                    // The hint sits at 68% of the height on a plate 12 px wider than its text and
                    // switches colour every 300 ms.
                    int y = (int) (height * 0.68f);
                    int w = font.m_92895_(line) + 12;
                    g.m_280509_(width / 2 - w / 2, y - 3, width / 2 + w / 2, y + 11, 0xA0101820);
                    g.m_280137_(font, line, width / 2, y,
                            now / 300 % 2 == 0 ? 0xFFFFD54F : 0xFFFFFFFF);
                }
            } else {
                qte(g, font, width, height, now);
            }
            // Card and subtitle draw after the HUD, so only the fade covers them.
            card(g, font, width, height, now);
            subtitle(g, font, width, height, now, 0);
        }
        fade(g, font, width, height, now);
    }

    // ----- boss phase banner --------------------------------------------

    private static void banner(GuiGraphics g, Font font, int width, BuuRaidHudS2C h, long now) {
        // bannerTicks drives the fade: alpha is bannerTicks/10, full from 10 up, so 5 ticks gives
        // half.
        if (h.banner.isEmpty() || h.bannerTicks <= 0) return;
        float alpha = Mth.m_14036_(h.bannerTicks / 10f, 0f, 1f);
        int a = (int) (alpha * 255) << 24;
        float pulse = 1f + 0.040f * (float) Math.sin(now / 110.0);
        String text = RaidText.of(h.banner);
        // Fits the text into the width minus 32 px, never above 1.5x, then pulses by up to 4% on a
        // sine of wall-clock time.
        float scale = Math.min(1.5f, (width - 32f) / Math.max(1, font.m_92895_(text))) * pulse;
        int y = 44;
        int w = (int) (font.m_92895_(text) * scale) + 24;
        // The plate uses alpha·0xAA, at most 170 of 255; the line under it and the text use the
        // full alpha with the banner colour.
        g.m_280509_(width / 2 - w / 2, y - 5, width / 2 + w / 2, y + 17, (int) (alpha * 0xAA) << 24 | 0x0A0D14);
        g.m_280509_(width / 2 - w / 2, y + 17, width / 2 + w / 2, y + 18, a | (h.bannerColor & 0xFFFFFF));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(width / 2f, y, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280137_(font, text, 0, 0, a | (h.bannerColor & 0xFFFFFF));
        g.m_280168_().m_85849_();
    }

    // ----- stop meter ----------------------------------------------------

    private static void stopBar(GuiGraphics g, Font font, int width, BuuRaidHudS2C h) {
        // An empty stopLabel hides the whole meter.
        if (h.stopLabel.isEmpty()) return;
        int y = 70;
        int w = 220;
        int x0 = width / 2 - w / 2;
        g.m_280137_(font, RaidText.of(h.stopLabel), width / 2, y, 0xFFFFFFFF);
        g.m_280509_(x0 - 2, y + 11, x0 + w + 2, y + 21, 0xD0101820);
        float p = Mth.m_14036_(h.stopProgress, 0f, 1f);
        // Colour changes above 75% and above 40% of progress.
        int color = p > 0.75f ? 0xFF76FF03 : p > 0.4f ? 0xFFFFD54F : 0xFFFF5252;
        g.m_280509_(x0, y + 13, x0 + (int) (w * p), y + 19, color);
        // Remaining time in seconds beside the bar.
        String secs = (h.stopTicks / 20) + " s";
        // Integer division rounds down: stopTicks 59 shows 2 s.
        g.m_280488_(font, secs, x0 + w + 6, y + 12, 0xFFB0BEC5);
    }

    // ----- self stun meter ------------------------------------------------

    private static void selfStun(GuiGraphics g, Font font, Minecraft mc, int width, int height, long now) {
        if (mc.f_91074_ == null) return;
        // A dizzy player sees the time left in the stun; otherwise the stun meter is shown, hidden
        // at 0 or below.
        boolean dizzy = StunClient.isDizzy(mc.f_91074_);
        float v = dizzy ? StunClient.dizzyLeft(mc.f_91074_) : StunClient.meter(mc.f_91074_);
        if (!dizzy && v <= 0f) return;

        int w = 96;
        int x0 = width / 2 - w / 2;
        int y = height / 2 + 52;
        // blink toggles every 110 ms; it flashes the dizzy label and bar, and the meter label
        // above 75%.
        boolean blink = now / 110 % 2 == 0;
        String label = RaidText.tr(dizzy ? "evsatec.raid.hud.stunned" : "evsatec.raid.hud.stun_meter");
        int labelColor = dizzy ? (blink ? 0xFFFFE680 : 0xFFFFB21E)
                : (v > 0.75f && blink ? 0xFFFFF6D0 : 0xFFE6D9A8);

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(width / 2f, y - 9, 0f);
        float s = dizzy ? 0.9f : 0.7f;
        g.m_280168_().m_85841_(s, s, 1f);
        g.m_280137_(font, label, 0, 0, labelColor);
        g.m_280168_().m_85849_();

        g.m_280509_(x0 - 1, y - 1, x0 + w + 1, y + 5, 0xC005060A);
        g.m_280509_(x0, y, x0 + w, y + 4, 0xFF1C1F2A);
        // The value is clamped to 0..1 and rounded to whole pixels of the 96 px bar.
        int fill = Math.round(w * Mth.m_14036_(v, 0f, 1f));
        if (fill > 0) {
            if (dizzy) {
                g.m_280509_(x0, y, x0 + fill, y + 4, blink ? 0xFFFFFFFF : 0xFFFFD34D);
            } else {
                g.m_280024_(x0, y, x0 + fill, y + 4,
                        0xFFFFE27A, v > 0.75f ? 0xFFFF6A3D : 0xFFFFB21E);
            }
        }
    }

    // ----- mash challenge -------------------------------------------------

    private static void mash(GuiGraphics g, Font font, int width, int height, BuuRaidHudS2C h, long now) {
        int cx = width / 2;
        // Everything hangs from 56% of the screen height: title at y, bar below, keycaps at +44
        // and hint at +68.
        int y = (int) (height * 0.56f);
        // Roles 4, 5 and 7 use the tug-of-war bar.
        boolean beam = h.mashRole == 4
                || h.mashRole == 5
                || h.mashRole == 7;
        // boss values 1 and 2 change the texts, colours and timer lengths below.
        boolean broly = h.boss == 1;
        boolean trial = h.boss == 2;
        String s;
        // Boss-specific prompts are checked first; only if none fits does the switch pick a
        // generic one, with role 3 and unknown roles ending on the break-free text.
        if (trial && h.mashRole == 4) {
            s = RaidText.tr("evsatec.raid.hud.push_clash");
        } else if (broly && h.mashRole == ROLE_GETUP) {
            s = RaidText.tr("evsatec.raid.hud.get_up");
        } else if (broly && h.mashRole == ROLE_PINNED) {
            s = RaidText.tr("evsatec.raid.hud.broly_pinned");
        } else if (broly && h.mashRole == 6) {
            s = RaidText.tr("evsatec.raid.hud.broly_grab");
        } else if (broly && h.mashRole == 4) {
            s = RaidText.tr("evsatec.raid.hud.push_kame");
        } else switch (h.mashRole) {
            case 1 ->
                    s = RaidText.tr("evsatec.raid.hud.you_are_chocolate");
            case 2 ->
                    s = RaidText.tr("evsatec.raid.hud.rescue", h.mashTarget.toUpperCase());
            case 4 ->
                    s = RaidText.tr("evsatec.raid.hud.push_beam");
            case 5 ->
                    s = RaidText.tr("evsatec.raid.hud.help_push", h.mashTarget.toUpperCase());
            case 6 ->
                    s = RaidText.tr("evsatec.raid.hud.buu_grab");
            case 7 ->
                    s = RaidText.tr("evsatec.raid.hud.fist_clash");
            default -> s = RaidText.tr("evsatec.raid.hud.break_free");
        }
        String title = s;
        // One accent per role group: get-up and role 7 share one colour, beams another, roles 3, 6
        // and pinned a third, the rest a fourth; it colours the title, fill and keycaps.
        int accent = broly && h.mashRole == ROLE_GETUP ? 0xFFFFD54F : h.mashRole == 7 ? 0xFFFFD54F : beam ? 0xFF7FE0FF : h.mashRole == 3 || h.mashRole == 6 || h.mashRole == ROLE_PINNED ? 0xFFFF5252 : 0xFFC48A5A;

        // Pulsing prompt.
        float pulse = 1f + 0.05f * (float) Math.sin(now / 90.0);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0f);
        // Title scale fits the width minus 40 px, at most 1.8x, and pulses by 5%.
        float ts = Math.min(1.8f, (width - 40f) / Math.max(1f, font.m_92895_(title))) * pulse;
        g.m_280168_().m_85841_(ts, ts, 1f);
        g.m_280137_(font, title, 0, 0, accent);
        g.m_280168_().m_85849_();

        // The bar: beam is a tug-of-war, others are a fill.
        int w = 180;
        int x0 = cx - w / 2;
        // For 110 ms after an accepted press the plate grows 1 px at top and bottom, and the
        // divider or fill brightens.
        boolean kick = now - kickMs < 110L;
        int grow = kick ? 1 : 0;
        float fill = Mth.m_14036_(shownMash, 0f, 1f);
        if (beam) {
            // Foe's colour on the left, ours on the right, a bright divider
            // at the split.
            g.m_280509_(x0 - 2, y + 18 - grow, x0 + w + 2, y + 30 + grow, 0xE0101820);
            // fill is our share from the right: fill 0.25 on the 180 px bar puts the split 135 px
            // from the left, giving the foe 135 px and us 45.
            int split = x0 + (int) (w * (1f - fill));
            g.m_280024_(x0, y + 20, split, y + 28,
                    broly ? 0xFF9DFF3A : trial ? 0xFFFFD54F : 0xFFFF80CB,
                    broly ? 0xFF2E8A1E : trial ? 0xFFB07A10 : 0xFFB0306A);
            g.m_280024_(split, y + 20, x0 + w, y + 28, 0xFF7FE0FF, 0xFF2E7BB0);
            int glow = kick ? 4 : 2;
            g.m_280509_(split - glow, y + 17, split + glow, y + 31, 0xFFFFFFFF);
            // Labels name each side.
            String foe = broly ? "BROLY" : trial && !h.bossName.isEmpty() ? h.bossName.toUpperCase() : "BUU";
            // Long foe names are cut to fit half the bar.
            if (font.m_92895_(foe) > w / 2 - 4) foe = font.m_92834_(foe, w / 2 - 10) + "\u2026";
            g.m_280488_(font, foe, x0, y + 32, broly ? 0xFF9DFF3A : trial ? 0xFFFFD54F : 0xFFFF80CB);
            // Roles 4 and 7 show the local label; role 5 shows mashTarget in upper case.
            String you = h.mashRole == 4 || h.mashRole == 7 ? RaidText.tr("evsatec.raid.hud.you") : h.mashTarget.toUpperCase();
            g.m_280488_(font, you, x0 + w - font.m_92895_(you), y + 32, 0xFF7FE0FF);
        } else {
            g.m_280509_(x0 - 2, y + 18 - grow, x0 + w + 2, y + 28 + grow, 0xD0101820);
            g.m_280509_(x0, y + 20, x0 + (int) (w * fill), y + 26, kick ? 0xFFFFFFFF : accent);
            // A notch per needed press, up to 40.
            int need = Math.max(1, h.mashNeed);
            // Notches mark each needed press when there are 40 or fewer: need 5 gives 4 notches at
            // 20%, 40%, 60% and 80% of the bar.
            if (need <= 40) {
                for (int i = 1; i < need; i++) {
                    int mx = x0 + Math.round(w * (float) i / need);
                    g.m_280509_(mx, y + 20, mx + 1, y + 26, 0x50000000);
                }
            }
            // Time left, draining underneath.
            if (h.mashRole != 3) {
                // Tick count that fills the strip for each role: mashTicks 120 against the default
                // 240 fills half of it. Role 3 has no strip.
                float full = h.mashRole == 6 ? broly ? 60f : 63f
                        : broly && h.mashRole == ROLE_GETUP ? 280f
                        : broly && h.mashRole == ROLE_PINNED ? 36f
                        : broly && h.mashRole == 7 ? 60f : 240f;
                float left = Mth.m_14036_(h.mashTicks / full, 0f, 1f);
                g.m_280509_(x0, y + 30, x0 + (int) (w * left), y + 31, 0x90FFFFFF);
            }
        }

        // Keycaps showing which keys to alternate.
        MashKeys.draw(g, font, cx, y + 44, lastSide, now, kickMs, wrongMs, accent);
        // The hint text switches colour every 250 ms.
        g.m_280653_(font, MashKeys.hint("evsatec.buu.hint_ad"), cx, y + 68,
                now / 250 % 2 == 0 ? 0xFFFFFFFF : 0xFFB8C0CC);
    }

    // ----- reaction QTE ----------------------------------------------------

    private static void qte(GuiGraphics g, Font font, int width, int height, long now) {
        int cx = width / 2;
        int cy = (int) (height * 0.58f);
        Minecraft mc = Minecraft.m_91087_();

        // Result splash lingers briefly.
        if (now - qteResultMs < 450L && !qteActive()) {
            // The splash grows from 2.4x to 3.2x while fading out over 450 ms.
            float k = (now - qteResultMs) / 450f;
            String txt = RaidText.tr(qteResultOk
                    ? "evsatec.raid.hud.blocked" : "evsatec.raid.hud.hit");
            int col = qteResultOk ? 0x7FE0FF : 0xFF5252;
            // Alpha is kept at 4 or more because the font draws colours with alpha under 4 fully
            // opaque, which would flash the text at the end of its fade.
            int a = Math.max(4, (int) ((1f - k) * 255)) << 24;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy - 6, 0f);
            float s = 2.4f + 0.8f * k;
            g.m_280168_().m_85841_(s, s, 1f);
            g.m_280137_(font, txt, 0, 0, a | col);
            g.m_280168_().m_85849_();
            return;
        }

        // k is the used share of the answer window, 0..1; it shrinks the ring and sets its colour.
        float k = Mth.m_14036_((float) (now - qteStartMs) / qteWindowMs, 0f, 1f);
        KeyMapping[] keys = {mc.f_91066_.f_92085_, mc.f_91066_.f_92086_, mc.f_91066_.f_92087_, mc.f_91066_.f_92088_};
        Component name = keys[qteKey].m_90863_();
        // Uses the binding's current name in upper case, falling back to the fixed letter when
        // that name is empty.
        String label = name.getString().isEmpty() ? QTE_NAMES[qteKey] : name.getString().toUpperCase();

        // Keycap + closing ring; the ring's shrink is the timer.
        int size = 34;
        // Colour changes at one third and two thirds of the window.
        int urgency = k > 0.66f ? 0xFFFF5252 : k > 0.33f ? 0xFFFFD54F : 0xFF7FE0FF;
        // Ring half-size shrinks from 47 px to 17 px, the keycap's own half-size, as the window
        // runs out; four 2 px rectangles draw its edges.
        int ring = size / 2 + (int) ((1f - k) * 30f);
        int t = 2;
        g.m_280509_(cx - ring, cy - ring, cx + ring, cy - ring + t, urgency);
        g.m_280509_(cx - ring, cy + ring - t, cx + ring, cy + ring, urgency);
        g.m_280509_(cx - ring, cy - ring, cx - ring + t, cy + ring, urgency);
        g.m_280509_(cx + ring - t, cy - ring, cx + ring, cy + ring, urgency);

        int half = size / 2;
        g.m_280509_(cx - half + 2, cy - half + 3, cx + half + 2, cy + half + 3, 0x90000000);
        g.m_280509_(cx - half, cy - half, cx + half, cy + half, qteAnswered ? 0xFFFFFFFF : 0xFF1C2230);
        g.m_280509_(cx - half + 2, cy - half + 2, cx + half - 2, cy + half - 2,
                qteAnswered ? 0xFFE0F7FF : 0xFF283044);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy - 6, 0f);
        // Labels wider than 12 px are drawn at 1.2x instead of 2x so longer key names fit the 34
        // px keycap.
        float s = font.m_92895_(label) > 12 ? 1.2f : 2f;
        g.m_280168_().m_85841_(s, s, 1f);
        g.m_280137_(font, label, 0, 0, qteAnswered ? 0xFF101010 : 0xFFFFFFFF);
        g.m_280168_().m_85849_();

        g.m_280137_(font, RaidText.tr("evsatec.raid.hud.block"), cx, cy - ring - 14, urgency);
        g.m_280137_(font, RaidText.tr("evsatec.raid.hud.combo_step", qteLabel), cx, cy + ring + 6, 0xFFB8C0CC);
        // Combo step progress.
        int bw = 90;
        g.m_280509_(cx - bw / 2, cy + ring + 18, cx + bw / 2, cy + ring + 20, 0x80000000);
        g.m_280509_(cx - bw / 2, cy + ring + 18, cx - bw / 2 + (int) (bw * Mth.m_14036_(qteStep, 0f, 1f)),
                cy + ring + 20, 0xFFFFB300);
    }

    private static final String[] QTE_NAMES = {"W", "A", "S", "D"};

    // ----- downed --------------------------------------------------------

    private static void downed(GuiGraphics g, Font font, int width, int height, BuuRaidHudS2C h, long now) {
        int cx = width / 2;
        int y = (int) (height * 0.56f);
        // Tints the whole screen before the text is drawn.
        g.m_280509_(0, 0, width, height, 0x30400000);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0f);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        g.m_280137_(font, RaidText.tr("evsatec.raid.hud.down"), 0, 0, 0xFFFF6B6B);
        g.m_280168_().m_85849_();
        // selfTimer is in ticks and is shown as whole seconds.
        g.m_280137_(font, RaidText.tr("evsatec.raid.hud.down_hint", h.selfTimer / 20), cx, y + 22, 0xFFFFFFFF);
        int w = 160;
        int x0 = cx - w / 2;
        g.m_280509_(x0 - 2, y + 34, x0 + w + 2, y + 42, 0xD0101820);
        g.m_280509_(x0, y + 36, x0 + (int) (w * Mth.m_14036_(h.selfProgress, 0f, 1f)), y + 40, 0xFFFFD54F);
    }

    // ----- letterbox -----------------------------------------------------

    private static void letterbox(GuiGraphics g, int width, int height, float k) {
        // Bar height is a tenth of the screen, at least 18 px, scaled by k: height 480 gives 48
        // px, and k 0.5 gives 24.
        int bar = Math.round(Math.max(18, height / 10) * Mth.m_14036_(k, 0f, 1f));
        if (bar <= 0) return;
        g.m_280509_(0, 0, width, bar, 0xFF000000);
        g.m_280509_(0, height - bar, width, height, 0xFF000000);
    }

    /** Spectator framing: dark bars top and bottom, the role label and a
     *  blinking live marker. */
    private static void spectatorBars(GuiGraphics g, Font font, int width, int height,
                                      BuuRaidHudS2C h, long now) {
        // Same height as a full letterbox, but slightly see-through instead of solid.
        int bar = Math.max(18, height / 10);
        g.m_280509_(0, 0, width, bar, 0xF0000000);
        g.m_280509_(0, height - bar, width, height, 0xF0000000);
        // selfState 4 gets its own label; every other spectator gets the plain one.
        String label = RaidText.tr(h.selfState == 4
                ? "evsatec.raid.hud.inside_buu" : "evsatec.raid.hud.spectator");
        g.m_280488_(font, label, 10, height - bar + bar / 2 - 4, 0xFFB0BEC5);
        // The live dot blinks on a 600 ms period.
        if (now / 600 % 2 == 0) {
            g.m_280509_(width - 64, height - bar + bar / 2 - 3,
                    width - 58, height - bar + bar / 2 + 3, 0xFFFF5252);
        }
        g.m_280488_(font, RaidText.tr("evsatec.raid.hud.live"), width - 54, height - bar + bar / 2 - 4, 0xFFFFFFFF);
    }

    // ----- reveal card ----------------------------------------------------

    private static void card(GuiGraphics g, Font font, int width, int height, long now) {
        long age = now - cardMs;
        // A negative age means cardMs is ahead of the clock; the card is skipped then, and also
        // once cardLen has passed or with no title.
        if (age < 0 || age > cardLen || cardTitle.isEmpty()) return;
        float k = (float) age / cardLen;
        // The band slides in, the text drifts apart, then everything fades out.
        float in = Mth.m_14036_(age / 220f, 0f, 1f);
        // Fades in over 220 ms and out over the last 300 ms; the smaller of the two sets the
        // alpha.
        float out = Mth.m_14036_((cardLen - age) / 300f, 0f, 1f);
        float a = Math.min(in, out);
        int cy = (int) (height * 0.42f);
        // Band width eases from 15% to full width with a cubic ease-out as in rises.
        int bandW = (int) (width * (0.15f + 0.85f * easeOut(in)));
        int alpha = (int) (a * 200) << 24;
        g.m_280024_(0, cy - 26, bandW, cy + 30, alpha | 0x05060A, alpha | 0x05060A);
        g.m_280509_(0, cy - 27, bandW, cy - 26, (int) (a * 255) << 24 | (cardColor & 0xFFFFFF));
        g.m_280509_(0, cy + 30, bandW, cy + 31, (int) (a * 255) << 24 | (cardColor & 0xFFFFFF));

        // Title drifts right and subtitle left, up to 6 px each over the card's life.
        float drift = 6f * k;
        int ta = Math.max(4, (int) (a * 255)) << 24;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(width / 2f + drift, cy - 18, 0f);
        String cardJp0 = RaidText.of(cardTitle);
        // Title scale fits the width minus 40 px, capped at 3.2x.
        float s = Math.min(3.2f, (width - 40f) / Math.max(1f, font.m_92895_(cardJp0)));
        g.m_280168_().m_85841_(s, s, 1f);
        g.m_280137_(font, cardJp0, 0, 0, ta | (cardColor & 0xFFFFFF));
        g.m_280168_().m_85849_();
        if (!cardSub.isEmpty()) {
            g.m_280137_(font, RaidText.of(cardSub), (int) (width / 2f - drift), cy + 16, ta | 0xE8E8F0);
        }
    }

    // ----- subtitle: speaker name over the line --------------------------

    private static void subtitle(GuiGraphics g, Font font, int width, int height, long now, int bar) {
        long age = now - lineMs;
        if (age < 0 || age > lineLen || lineText.isEmpty()) return;
        // Fades in over 150 ms and out over the last 250 ms.
        float a = Math.min(Mth.m_14036_(age / 150f, 0f, 1f),
                Mth.m_14036_((lineLen - age) / 250f, 0f, 1f));
        int ta = Math.max(4, (int) (a * 255)) << 24;
        // Typewriter reveal so longer lines don't snap on instantly.
        String lineText = RaidText.of(BuuRaidClient.lineText);
        // One more character every 28 ms: 1 at once, 36 after 980 ms. The local lineText shadows
        // the field, which is why the field is read through the class name.
        int chars = Math.min(lineText.length(), (int) (age / 28L) + 1);
        String shown = lineText.substring(0, chars);
        // Inside the bottom cinematic bar when one is up, otherwise near the
        // bottom on a dark plate.
        int y = bar > 0 ? height - bar + Math.max(2, bar / 2 - 9) : (int) (height * 0.80f);
        String who = RaidText.of(lineWho).toUpperCase();
        // The plate width covers the wider of the full line and the speaker, so it stays the same
        // as characters appear.
        int w = Math.max(font.m_92895_(lineText), font.m_92895_(who)) + 20;
        // Inside a cinematic bar the plate is left out.
        if (bar <= 0) {
            g.m_280509_(width / 2 - w / 2, y - 3, width / 2 + w / 2, y + 21,
                    (int) (a * 160) << 24 | 0x05060A);
        }
        g.m_280137_(font, who, width / 2, y, ta | (lineColor & 0xFFFFFF));
        g.m_280137_(font, "«" + shown + (chars < lineText.length() ? "" : "»"), width / 2, y + 10,
                ta | 0xFFFFFF);
    }

    // ----- screen flash ---------------------------------------------------

    private static void flash(GuiGraphics g, int width, int height, long now) {
        long age = now - flashMs;
        if (age < 0 || age > flashLen) return;
        // Linear fall-off: power 0.45 gives a = 0.225 at half the length, an alpha of 45 after the
        // 200 scale.
        float a = flashPower * (1f - (float) age / flashLen);
        if (a <= 0.01f) return;
        g.m_280509_(0, 0, width, height, (int) (Mth.m_14036_(a, 0f, 1f) * 200) << 24 | flashColor);
    }

    private static float easeOut(float x) {
        float c = Mth.m_14036_(x, 0f, 1f);
        // Cubic ease-out: 0.5 maps to 0.875.
        return 1f - (1f - c) * (1f - c) * (1f - c);
    }

    // ----- full-screen fade -----------------------------------------------

    private static void fade(GuiGraphics g, Font font, int width, int height, long now) {
        if (fadeStart < 0L) return;
        float k = (float) (now - fadeStart) / fadeMs;
        // A finished fade resets fadeStart, so later frames return at the first check.
        if (k >= 1f) { fadeStart = -1L; return; }
        // Fades in over the first 18% and out over the last 15% of fadeMs.
        float in = Mth.m_14036_(k / 0.18f, 0f, 1f);
        float out = Mth.m_14036_((1f - k) / 0.15f, 0f, 1f);
        float a = Math.min(in, out);
        if (fadeStyle == 0) {
            g.m_280509_(0, 0, width, height, (int) (a * 255) << 24 | 0xFFFFFF);
        } else {
            // Other styles fade through deep space with nebula washes and stars.
            g.m_280509_(0, 0, width, height, (int) (a * 255) << 24 | 0x020309);
            // The galaxy layer fades in from 15% to 35% of the fade and shares the same fade-out.
            float gal = Mth.m_14036_((k - 0.15f) / 0.2f, 0f, 1f) * out;
            if (gal > 0.01f) galaxy(g, width, height, now, gal);
        }
        // The title fades in from 25% to 40%: with fadeMs 2000 it starts at 500 ms, is full at 800
        // ms and fades from 1700 ms.
        float ta = Mth.m_14036_((k - 0.25f) / 0.15f, 0f, 1f) * out;
        if (ta > 0.02f && !fadeTitle.isEmpty()) {
            int col = fadeStyle == 0 ? 0x202020 : 0xFFD54F;
            int alpha = Math.max(4, (int) (ta * 255)) << 24;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(width / 2f, height * 0.42f, 0f);
            String fadeJp0 = RaidText.of(fadeTitle);
            float s = Math.min(2.6f, (width - 40f) / Math.max(1f, font.m_92895_(fadeJp0)));
            g.m_280168_().m_85841_(s, s, 1f);
            g.m_280137_(font, fadeJp0, 0, 0, alpha | col);
            g.m_280168_().m_85849_();
            g.m_280137_(font, RaidText.of(fadeSub), width / 2, (int) (height * 0.42f) + 30,
                    alpha | (fadeStyle == 0 ? 0x404040 : 0xE0E0E0));
        }
    }

    private static void galaxy(GuiGraphics g, int width, int height, long now, float a) {
        RenderSystem.enableBlend();
        // Additive blending, source alpha onto one, lets the two nebula layers brighten each
        // other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        float drift = now / 60000f;
        int size = Math.max(width, height);
        RenderSystem.setShaderColor(0.75f, 0.45f, 1f, 0.55f * a);
        // The two layers sample different 256×256 quarters of a 512×512 texture at full-screen
        // size, with different tints, drifting slowly in opposite directions.
        g.m_280411_(NEBULA, (int) (-size * 0.15f - drift * 40), (int) (-size * 0.2f), size, size,
                0, 0, 256, 256, 512, 512);
        RenderSystem.setShaderColor(1f, 0.5f, 0.8f, 0.45f * a);
        g.m_280411_(NEBULA, (int) (width - size * 0.75f + drift * 30), (int) (height - size * 0.8f),
                size, size, 256, 256, 256, 256, 512, 512);
        // Shader colour and blend function are restored before the stars, so later drawing is
        // neither tinted nor additive.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        for (float[] s : STARS) {
            // Each star twinkles between 0.1 and 1.0 of a, on its own phase.
            float tw = 0.55f + 0.45f * (float) Math.sin(now / 400.0 + s[3]);
            int alpha = (int) (Mth.m_14036_(tw * a, 0f, 1f) * 255);
            int x = (int) (s[0] * width);
            int y = (int) (s[1] * height);
            // Stars larger than 1.6 are 2 px squares, the rest 1 px.
            int r = s[2] > 1.6f ? 2 : 1;
            g.m_280509_(x, y, x + r, y + r, alpha << 24 | 0xFFFFFF);
        }
    }

    /**
     * Texture sampled twice by galaxy.
     */
    private static final ResourceLocation NEBULA =
            EvsaTec.id("textures/space/nebula.png");

    // ----- layout: boss bar and party panel draw scaled down -------------

    private static final float BOSS_SCALE = 0.72f;
    /**
     * Scales for the boss bar and party panel; render offsets the boss bar so it stays centred
     * after scaling.
     */
    private static final float PARTY_SCALE = 0.68f;
}
