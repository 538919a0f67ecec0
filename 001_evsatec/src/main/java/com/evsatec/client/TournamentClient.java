/*
 * Keeps the client-side tournament state that TournamentS2C messages feed and turns it into HUD
 * drawing, input locks, a camera tilt, sounds and particles. handle dispatches on msg.type and
 * writes static fields: wall-clock millisecond stamps, fighter ids, progress bars and maps of
 * per-fighter expiry times. onClientTick eases the shown values, expires stale entries and drives
 * the Mystic Power and curse particles. render, reached through OVERLAY, reads the same fields
 * each frame. Most state counts as live only while its stamp is recent, so a lost packet lets an
 * effect fade out instead of sticking. Logout, clone and the reset messages clear the state.
 */
package com.evsatec.client;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.fight.DmzAuraForce;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.MashInputC2S;
import com.evsatec.net.TournamentS2C;
import com.evsatec.util.GalaxyColors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client half of the tournament: drives the match HUD from {@link TournamentS2C} snapshots,
 * renders the KO screen (mash bar + self knockdown pose), and converts the jump key
 * into {@link MashInputC2S} messages when knocked out.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TournamentClient {
    /**
     * Only route into render, so every element in the rendering section draws from this callback;
     * the gui argument is dropped.
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) ->
            render(graphics, partialTick, width, height);

    // Palette.
    private static final int GOLD = 0xFFD34D;
    /**
     * ARGB fill colors for A's and B's health bars. renderScoreboard swaps in a violet while that
     * fighter has an entry in MYSTIC.
     */
    private static final int COLOR_A = 0xFFFF8A3A;
    private static final int COLOR_B = 0xFF4DA6FF;
    // Mystic Power palette (RGB): violet -> rose plasma.
    private static final int MYST_A = 0x8A2BFF;
    /**
     * The MYST and CURSE colors are RGB only. Callers shift an alpha into the top byte, as in
     * alpha << 24 | col, or OR in 0xFF000000.
     */
    private static final int MYST_B = 0xD81B60;
    /**
     * Used only as the color of the occasional bolts in tickMystic.
     */
    private static final int MYST_BOLT = 0x7FF6FF;

    // ---- match HUD state ----------------------------------------------------------------
    private static long hudMs = -100_000;
    /**
     * -1 means no fighter. liveMatch needs both ids at 0 or above, and handle sets them both from
     * the duel snapshot and from the intro card.
     */
    private static int idA = -1, idB = -1;
    /**
     * Drawn above the bars: A right-aligned against its bar, B left-aligned.
     */
    private static String nameA = "", nameB = "";
    /**
     * hp values are clamped server targets from 0 to 1, and the shown values ease 15% of the gap
     * per tick. Example: hp falls from 1 to 0.4, so shown goes 1, then 0.91, then 0.8335.
     */
    private static float hpA, hpB, shownA, shownB;
    /**
     * ticksLeft counts 20 ticks per second. The other fields are unpacked from the packed i2/i3
     * ints of the duel snapshot, and each KO count holds 4 bits, so it reaches at most 15.
     */
    private static int ticksLeft, roundCode, matchNo, stage, kosA, kosB;
    private static int count;        // latest KO count

    /**
     * Stamp of the last count packet; render shows the count pulse for 950 ms after it.
     */
    private static long countMs = -100_000;

    /**
     * Set by a knockdown packet or by rearm. Cleared by a matching stand-up packet, the 4 s
     * staleness check, clone, logout and clearAll. While true it locks movement and enables
     * mashing.
     */
    private static boolean koActive;
    /**
     * -1 means no KO. Mash messages carry this value, and progress, thrown and stand-up packets
     * with another session are ignored for the self state.
     */
    private static int koSession = -1;
    /**
     * koBar is the server's progress. shownBar eases 35% toward it each tick and gets a 0.03 bump
     * on every mash press.
     */
    private static float koBar, shownBar;
    /**
     * koStartMs starts the 200 ms camera ease-in. koSeenMs is refreshed by every matching packet,
     * and 4000 ms without one ends the KO.
     */
    private static long koStartMs, koSeenMs;
    /**
     * upMs starts the 400 ms camera ease-out and blocks rearm for 1000 ms. kickMs marks the last
     * mash press for the 90 ms bar flash.
     */
    private static long upMs = -100_000, kickMs = -100_000;

    // Knocked-down fighters seen by this client: id -> pose expiry. Entries expire on their
    // own so a fighter whose progress packets stop arriving doesn't stay collapsed.
    private static long thrownMs = -100_000;
    /**
     * Concurrent map, because removeIf in the tick calls FlightPose.getUp while entries are
     * dropped. Each entry holds now + 3000, and packets only refresh ids that are already present.
     */
    private static final Map<Integer, Long> DOWN = new ConcurrentHashMap<>();

    // Carry: one fighter holding the other. Stale entries age out after 4 s.
    private static int carrierId = -1, carriedId = -1;
    /**
     * Shared struggle bar, drawn for the carried player and for the carrier; it is zeroed when a
     * carry starts with i1 == 0.
     */
    private static float carryBar;
    /**
     * Refreshed by each carry packet. The tick drops the carry ids 4000 ms after the last one.
     */
    private static long carryMs;

    // Pre-match intro card; its length travels in the packet.
    private static long introMs = -100_000;
    /**
     * Replaced per intro by max(1000, i2 * 50). Example: i2 = 80 ticks gives 4000 ms, and i2 = 0
     * gives 1000 ms.
     */
    private static long introLenMs = 3000;
    /**
     * Names shown in the intro stripes; they are stored separately from nameA/nameB, which only
     * the snapshot sets.
     */
    private static String introA = "", introB = "";
    /**
     * Unpacked like roundCode and matchNo, but from i1 of the intro message.
     */
    private static int introRound, introMatch;

    // Out-of-bounds grace timer (self only): huge countdown over the screen edges.
    private static int outTicks;
    /**
     * The out-of-bounds overlay draws only within 600 ms of the last self update, so it vanishes
     * once updates stop.
     */
    private static long outMs = -100_000;

    // Ref info notice.
    private static int infoKind;                  // 0 none, 2 paused, 3 final (sound only), else waiting
    /**
     * Name and seconds are formatted into the notice. The countdown runs locally from infoMs.
     */
    private static String infoName = "";
    private static int infoSeconds;
    /**
     * The notice shows for 2500 ms after the last message of this kind.
     */
    private static long infoMs = -100_000;

    // ---- Mystic Power client fx ---------------------------------------------------------
    private static long mysteryPromptUntil = -1;  // self: the timed re-activate prompt
    /**
     * Base time for the speeding heartbeat and for the glitch scramble, which calms down after 600
     * ms.
     */
    private static long mysteryPromptStart;
    /**
     * Time of the last heartbeat sound; the next one waits for the current gap to pass.
     */
    private static long lastBeatMs;               // heartbeat pulse pacing
    /**
     * Fighter id to the end time of the power. Entries end either through the tick, which releases
     * the aura override, or through a revert or limit message.
     */
    private static final Map<Integer, Long> MYSTIC = new HashMap<>();
    // Cursed fighters by end-time; LIMIT_HIT = just took the limit (burst time).
    private static final Map<Integer, Long> CURSED = new HashMap<>();
    /**
     * Stores when the limit was taken; tickCursed drops entries older than 3000 ms.
     */
    private static final Map<Integer, Long> LIMIT_HIT = new HashMap<>();
    /**
     * limitSelfMs opens the 2600 ms self card. limitOtherMs opens the 2400 ms banner for others.
     */
    private static long limitSelfMs = -100_000, limitOtherMs = -100_000;
    /**
     * Falls back to "?" when the fighter's entity is not loaded on this client.
     */
    private static String limitOtherName = "";
    /**
     * CURSE_RED is the bright tone for the burst, the flames and the frame peak. CURSE_DARK is the
     * ground crack, some flames and the frame between beats.
     */
    private static final int CURSE_RED = 0xE01020, CURSE_DARK = 0x5A0008;
    /**
     * Shared random for particles, shake and the jitter of the prompt; glitch uses its own seeded
     * Random so its output stays stable.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    // ---- royale HUD: multi-fighter standings ---------------------------------------------
    private static long royaleMs = -100_000;
    /**
     * Pair of fighters reported by the royale snapshot. While that snapshot is fresh,
     * fighterA/fighterB and liveMatch use this pair in place of the duel ids.
     */
    private static int royaleA = -1, royaleB = -1;   // watched rivalry (spectating)
    /**
     * Counts unpacked from i2/i3. royaleTeamSize is forced to at least 1, and a value above 1
     * switches the labels to team wording.
     */
    private static int royaleLeft, royaleAlive, royaleTeams, royaleTeamSize = 1, royaleStage;
    /**
     * 0 means watching; any positive team number makes isFighterSelf true while the royale HUD is
     * fresh.
     */
    private static int royaleMyTeam;
    /**
     * royaleLastOut holds the last knockout name sent; a differing, non-empty name starts the
     * splash.
     */
    private static String royaleMates = "", royaleLastOut = "";
    /**
     * Start of the knockout splash, which renderRoyale shows for 2200 ms.
     */
    private static long royaleOutMs = -100_000;

    /**
     * Royale state counts only for 2500 ms after the last royale snapshot; after that the getters
     * fall back to the duel fields.
     */
    private static boolean royaleVisible() {
        return System.currentTimeMillis() - royaleMs < 2500;
    }

    /**
     * Holds only static state and handlers, so instances are not created.
     */
    private TournamentClient() {}

    /** True while the local player is in a scripted KO or being carried (input locked). */
    public static boolean active() { return koActive || isCarriedSelf(); }

    /**
     * The carriedId != -1 test keeps a -1 id from matching. handle already sets self to -1 when
     * there is no player.
     */
    private static boolean isCarriedSelf() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && carriedId == mc.f_91074_.m_19879_() && carriedId != -1;
    }

    /** True while the local player is one of the live fighters (duel HUD or royale team). */
    public static boolean isFighterSelf() {
        // The royale team check runs first. The duel check needs a fresh HUD and the self id equal
        // to A or B.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && royaleVisible() && royaleMyTeam > 0) return true;
        return mc.f_91074_ != null && hudVisible()
                && (mc.f_91074_.m_19879_() == idA || mc.f_91074_.m_19879_() == idB);
    }

    /** True while a rivalry (duel or royale watching) is known. */
    public static boolean liveMatch() {
        // While a royale snapshot is fresh, its pair decides the answer even if the duel HUD is
        // also fresh.
        if (royaleVisible()) return royaleA >= 0 && royaleB >= 0;
        return hudVisible() && idA >= 0 && idB >= 0;
    }

    /** Rivalry ids: the two duelists, or the watched royale pair. */
    public static int fighterA() {
        // Same precedence as liveMatch: royale pair first, then the duel id, then -1 once the duel
        // HUD is stale.
        if (royaleVisible()) return royaleA;
        return hudVisible() ? idA : -1;
    }

    /**
     * Mirror of fighterA for the second id.
     */
    public static int fighterB() {
        if (royaleVisible()) return royaleB;
        return hudVisible() ? idB : -1;
    }

    /**
     * Shared by the scoreboard, the getters and renderInfo placement; a snapshot keeps the duel
     * HUD alive for 2500 ms.
     */
    private static boolean hudVisible() {
        return System.currentTimeMillis() - hudMs < 2500;
    }

    /**
     * mysteryPromptUntil = -1 makes this false, because the current time is far past -1.
     */
    public static boolean mysteryPromptActive() {
        return System.currentTimeMillis() < mysteryPromptUntil;
    }

    // ---- network entry ----------------------------------------------------------------

    public static void handle(TournamentS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level the whole message is dropped, including reset messages.
        if (mc.f_91073_ == null) return;
        long now = System.currentTimeMillis();
        // self is -1 without a player, so comparisons against msg.a or ids then match only a
        // packet id of -1.
        int self = mc.f_91074_ == null ? -1 : mc.f_91074_.m_19879_();
        // msg.type picks the handler. The meaning of a, b, f1, f2, i1 to i3, s1 and s2 depends on
        // the type, as each case unpacks them.
        switch (msg.type) {
            case 0 -> {
                // After a gap, snap the shown bars instead of easing from stale values.
                if (now - hudMs > 2500) { shownA = msg.f1; shownB = msg.f2; }
                // Refreshing hudMs keeps hudVisible true for the next 2500 ms.
                hudMs = now;
                idA = msg.a; idB = msg.b; nameA = msg.s1; nameB = msg.s2;
                // Only the targets are clamped; shownA/shownB on a fresh snap take the raw values.
                hpA = Mth.m_14036_(msg.f1, 0f, 1f);
                hpB = Mth.m_14036_(msg.f2, 0f, 1f);
                // Counts down locally between snapshots for stages 2 and 4 in renderScoreboard.
                ticksLeft = msg.i1;
                // Example: i2 = 0x0203 gives roundCode 2 and matchNo 3.
                roundCode = (msg.i2 >> 8) & 0xFF;
                matchNo = msg.i2 & 0xFF;
                // Example: i3 = 0x0421 gives stage 4, kosA 2 and kosB 1.
                int st = (msg.i3 >> 8) & 0xFF;
                // The sound plays only on the change into stage 4. That is why stage is compared
                // before it is overwritten below.
                if (st == 4 && stage != 4 && mc.f_91074_ != null)
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12563_, 0.4F, 1.6F));
                stage = st;
                kosA = (msg.i3 >> 4) & 0xF;
                kosB = msg.i3 & 0xF;
                // "Referee paused" notice ends the instant the match resumes.
                if (stage != 3 && infoKind == 2) infoKind = 0;
            }
            // A count packet refreshes the pose of a fighter already in DOWN. A fighter whose
            // knockdown was not seen gets no pose from it.
            case 1 -> {
                count = msg.i1; countMs = now;
                if (DOWN.containsKey(msg.a)) {
                    DOWN.put(msg.a, now + 3000);
                    FlightPose.knockdown(msg.a, 3000, 0f, 0f);
                }
                // i2 here is the KO session, so a self count can start the KO state through rearm
                // when the knockdown packet never arrived.
                if (msg.a == self) {
                    rearm(msg.i2, now);      // survives a lost KNOCKDOWN packet
                    koSeenMs = now;
                }
            }
            // KO phases live in i2 and the session in i1; see handleKo.
            case 2 -> handleKo(mc, msg, now, self);
            // i1 0 or 1 starts or updates a carry, and any other i1 ends it. A start zeroes the
            // bar; an update takes f1.
            case 3 -> {
                switch (msg.i1) {
                    case 0, 1 -> {
                        carrierId = msg.a; carriedId = msg.b;
                        carryBar = msg.i1 == 0 ? 0f : msg.f1;
                        carryMs = now;
                    }
                    // The end only clears when either id matches the carry held now, so an end for
                    // another pair leaves the current carry in place.
                    default -> {    // the carry ended
                        if (msg.a == carrierId || msg.b == carriedId) {
                            carrierId = -1; carriedId = -1; carryBar = 0f;
                        }
                    }
                }
            }
            // Clears the match state and stands every known downed fighter up. Mystic, curse and
            // info state stay.
            case 4 -> { clearAll(true); }
            // Kind 3 plays a sound here and is skipped by render; kind 2 is cleared by the next
            // snapshot whose stage is not 3.
            case 5 -> {
                infoKind = msg.i1; infoName = msg.s1; infoSeconds = msg.i2;
                infoMs = now;
                if (msg.i1 == 3 && mc.f_91074_ != null)
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12496_, 0.6F, 1.2F));
            }
            // Out-of-bounds updates apply only to self; other fighters' updates are ignored here.
            case 6 -> {
                if (msg.a == self) {
                    // outTicks is the remaining count. The beep fires when i1 % 20 is 15 to 19: 95
                    // beeps, 90 does not.
                    outTicks = msg.i1; outMs = now;
                    // Beep on the last ticks of each second.
                    if (msg.i1 > 0 && msg.i1 % 20 >= 15 && mc.f_91074_ != null)
                        mc.m_91106_().m_120367_(SimpleSoundInstance
                                .m_119755_(SoundEvents.f_12170_.m_203334_(), 1.4F, 0.6F));
                }
            }
            case 7 -> handleMystery(mc, msg, now, self);
            // Camera commands are passed through as the raw i1 value.
            case 8 -> TournamentCamera.command(msg.i1);
            case 9 -> {
                // The intro length arrives in ticks; see introLenMs for the conversion.
                introMs = now; introLenMs = Math.max(1000L, msg.i2 * 50L);
                introA = msg.s1; introB = msg.s2;
                // Same packing as the snapshot's i2: 0x0401 gives introRound 4 and match 1.
                introRound = (msg.i1 >> 8) & 0xFF; introMatch = msg.i1 & 0xFF;
                // Names and colors should hold from the first second of the ceremony.
                idA = msg.a; idB = msg.b; hudMs = now;
                // Stage 0 makes onMovementInput lock the fighters while the card runs, because
                // stage < 2 locks.
                stage = 0;
                // If self is one of the two fighters, an open bracket screen is closed.
                if ((msg.a == self || msg.b == self) && mc.f_91080_ instanceof TournamentBracketScreen br)
                    br.m_7379_();     // a fighter must never sit in the menu
                if (mc.f_91074_ != null) {
                    // A bell toll and a bass hit.
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11668_, 0.5F, 0.6F));
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11928_, 0.8F, 1.0F));
                }
            }
            // Fuller reset than type 4. It also empties the Mystic and curse maps, the prompt and
            // the info notice, and stops the camera, the zone state and the bracket cache.
            case 10 -> {
                clearAll(true);
                MYSTIC.clear(); CURSED.clear(); LIMIT_HIT.clear();
                mysteryPromptUntil = -1L;
                infoKind = 0;
                TournamentCamera.stop();
                TournamentZonesClient.clear();
                // Forget the cached bracket.
                TournamentBracketScreen.forget();
            }
            // Royale snapshot; refreshing royaleMs lets its pair and team override the duel
            // getters.
            case 11 -> {
                royaleMs = now;
                royaleA = msg.a; royaleB = msg.b;
                royaleLeft = msg.i1;
                // Example: i2 = 0x020305 gives alive 5, teams 3 and teamSize 2. A size of 0
                // becomes 1, the solo layout.
                royaleAlive = msg.i2 & 0xFF;
                royaleTeams = (msg.i2 >> 8) & 0xFF;
                royaleTeamSize = Math.max(1, (msg.i2 >> 16) & 0xFF);
                // Low 4 bits are the stage and the next 8 bits are the team; i3 = 0x031 gives
                // stage 1 and team 3.
                royaleStage = msg.i3 & 0xF;
                royaleMyTeam = (msg.i3 >> 4) & 0xFF;
                royaleMates = msg.s1;
                // The splash and thud start only when the name changes to a non-empty value, so
                // repeats of the same name do not replay it.
                if (!msg.s2.isEmpty() && !msg.s2.equals(royaleLastOut)) {
                    royaleOutMs = now;            // knockout splash + thud
                    if (mc.f_91074_ != null)
                        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12089_, 1.4F, 0.4F));
                }
                // Stored even when empty, so the same name sent again after an empty packet counts
                // as new.
                royaleLastOut = msg.s2;
            }
            default -> {}
        }
    }

    /**
     * i2 picks the KO phase: 0 down, 1 progress, 3 thrown, anything else stand-up. i1 is the
     * session id for the self checks.
     */
    private static void handleKo(Minecraft mc, TournamentS2C msg, long now, int self) {
        if (mc.f_91073_ == null) return;
        // e may be null when the entity is not loaded; only the dust rings need it, and the pose
        // calls use the id alone.
        Entity e = mc.f_91073_.m_6815_(msg.a);
        switch (msg.i2) {
            // Every viewer gets the 3 s pose, dust and a camera focus. Only self arms the KO and
            // resets both bars to 0.
            case 0 -> {
                DOWN.put(msg.a, now + 3000);
                FlightPose.knockdown(msg.a, 3000, 0f, 0f);
                if (e != null) UiFxClient.dustRing(mc.f_91073_, e.m_20185_(), e.m_20186_() + 0.05, e.m_20189_(), 16, 0.35);
                TournamentCamera.focus(msg.a, 70);
                if (msg.a == self) {
                    if (mc.f_91080_ instanceof TournamentBracketScreen br)
                        br.m_7379_();
                    // Opening a new session discards any older one; later packets must carry this
                    // i1 to touch koBar.
                    koActive = true; koSession = msg.i1; shownBar = 0f; koBar = 0f;
                    koSeenMs = now; koStartMs = now;
                    ChargeClient.shakeAlways(1.2f, 12);
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12274_, 0.6F, 0.6F));
                }
            }
            // rearm runs before the session check, so a progress packet that starts the KO also
            // sets its bar.
            case 1 -> {
                if (msg.a == self) {
                    rearm(msg.i1, now);      // survives a lost KNOCKDOWN packet
                    if (msg.i1 == koSession) { koBar = msg.f1; koSeenMs = now; }
                }
                // As with count packets, the pose is refreshed only for fighters already marked
                // down.
                if (DOWN.containsKey(msg.a)) {
                    DOWN.put(msg.a, now + 3000);
                    FlightPose.knockdown(msg.a, 3000, 0f, 0f);
                }
            }
            // Unlike progress, a throw adds the fighter to DOWN even if no knockdown was seen.
            case 3 -> {
                // Thrown: stay down; the ground halt waits until the flight is over.
                DOWN.put(msg.a, now + 3000);
                FlightPose.knockdown(msg.a, 3000, 0f, 0f);
                if (msg.a == self && msg.i1 == koSession) {
                    // thrownMs lets the tick skip its zero-slide step for 400 ms, so the throw's
                    // motion is not cancelled.
                    koSeenMs = now; thrownMs = now;
                }
            }
            // The stand-up clears the pose for everyone; the dust and, for self, the shake and
            // sound need f1 > 0.5.
            default -> {
                DOWN.remove(msg.a);
                FlightPose.getUp(msg.a);
                if (e != null && msg.f1 > 0.5f) UiFxClient.dustRing(mc.f_91073_, e.m_20185_(), e.m_20186_() + 0.05, e.m_20189_(), 20, 0.5);
                // Clears the KO only for the current session. upMs starts the camera ease-out and
                // blocks rearm for one second.
                if (msg.a == self && msg.i1 == koSession) {
                    koActive = false; koSession = -1; upMs = now;
                    if (msg.f1 > 0.5f) {   // only a real stand-up gets a thud + shake
                        ChargeClient.shakeAlways(1.0f, 10);
                        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12275_, 0.7F, 1.0F));
                    }
                }
            }
        }
    }

    // ---- Mystic Power ---------------------------------------------------------------------

    private static void handleMystery(Minecraft mc, TournamentS2C msg, long now, int self) {
        // i1 is the sub-kind and i2 a duration in ticks; sub-kind 3 and any unlisted value fall to
        // the revert branch.
        switch (msg.i1) {
            // Example: i2 = 100 gives a 5000 ms prompt; 0 or less is raised to 1 tick, 50 ms.
            case 0 -> {
                if (msg.a == self) {
                    mysteryPromptUntil = now + Math.max(1, msg.i2) * 50L;
                    mysteryPromptStart = now;
                }
            }
            case 1 -> {
                if (msg.a == self) mysteryPromptUntil = -1L;
            }
            // Any fighter can hold the power. The end time uses the same tick-to-ms conversion,
            // and self also gets a screen shake.
            case 2 -> {
                MYSTIC.put(msg.a, now + Math.max(1, msg.i2) * 50L);
                TournamentCamera.focus(msg.a, 60);
                if (mc.f_91074_ != null) {
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_215771_, 0.5F, 0.6F));
                    if (msg.a == self) ChargeClient.shakeAlways(1.4f, 16);
                }
            }
            case 4 -> {                   // limit: i2 carries the curse length in ticks
                // i2 <= 0 only lifts a curse; the power and the aura are left as they are.
                if (msg.i2 <= 0) {
                    CURSED.remove(msg.a);
                    return;
                }
                // The power ends before the curse begins, so tickMystic stops forcing the aura for
                // this id.
                MYSTIC.remove(msg.a);
                DmzAuraForce.release(msg.a);
                // Example: i2 = 600 keeps the fighter cursed for 30 s.
                CURSED.put(msg.a, now + msg.i2 * 50L);
                LIMIT_HIT.put(msg.a, now);
                TournamentCamera.focus(msg.a, 50);
                limitBurst(mc, msg.a);
                // Self gets the full card, a shake and two sounds; everyone else gets the banner
                // and the fighter's name.
                if (msg.a == self) {
                    limitSelfMs = now;
                    ChargeClient.shakeAlways(2.2f, 22);
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_215771_, 0.9F, 0.45F));
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_215762_, 1.0F, 0.6F));
                } else {
                    limitOtherMs = now;
                    Entity who = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(msg.a);
                    limitOtherName = who == null ? "?" : who.m_7755_().getString();
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_215771_, 0.4F, 0.5F));
                }
            }
            default -> {
                // Revert of a Mystic Power.
                MYSTIC.remove(msg.a);
                DmzAuraForce.release(msg.a);
            }
        }
    }

    /** Ring, glow, sparks, bolts and a ground crack on the frame a fighter takes the limit. */
    private static void limitBurst(Minecraft mc, int id) {
        // Without a level or a loaded entity nothing is spawned.
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        Entity e = level.m_6815_(id);
        if (e == null) return;
        double x = e.m_20185_(), y = e.m_20186_(), z = e.m_20189_(), h = e.m_20206_();
        // A ground ring + a chest flash.
        ParticleFx.ring(level, x, y + 0.1, z, new Vec3(0, 1, 0), 2.6, CURSE_RED);
        ParticleFx.glow(level, x, y + h * 0.6, z, 3.2f, CURSE_RED);
        // At the minimal particle setting only the ring and the glow appear.
        if (ParticleFx.minimal()) return;
        int n = ParticleFx.reduced() ? 10 : 30;
        for (int i = 0; i < n; i++) {     // sparks bursting outward
            // Gaussian direction with its vertical part damped by 0.7, then normalized, so each
            // spark leaves at speed 0.6 with 0.1 added upward.
            Vec3 dir = new Vec3(RANDOM.m_188583_(), RANDOM.m_188583_() * 0.7, RANDOM.m_188583_()).m_82541_();
            ParticleFx.spark(level, x, y + h * 0.6, z, dir.f_82479_ * 0.6, dir.f_82480_ * 0.6 + 0.1,
                    dir.f_82481_ * 0.6, i % 3 == 0 ? 0xFFFFFF : CURSE_RED);
        }
        // 3 or 7 bolts, each with a random length of 1.4 to 2.8.
        for (int i = 0; i < (ParticleFx.reduced() ? 3 : 7); i++) {    // jagged bolts around the body
            Vec3 dir = new Vec3(RANDOM.m_188583_(), RANDOM.m_188583_() * 0.6, RANDOM.m_188583_());
            ParticleFx.bolt(level, x, y + h * 0.6, z, dir, 1.4 + RANDOM.m_188500_() * 1.4, CURSE_RED);
        }
        // The crack is placed on the surface found below the fighter, not at the entity's own y.
        ParticleFx.crack(level, x, ParticleFx.surfaceY(level, ParticleFx.groundBelow(level, x, y, z)) + 0.02, z,
                2.2f, CURSE_DARK, 60);
    }

    /** Per-tick ambience for cursed fighters (dark flames), and expiry of limit-hit marks. */
    private static void tickCursed(Minecraft mc, ClientLevel level, long now) {
        // The expiry check comes before the particle checks, so curses still end at the minimal
        // setting.
        Iterator<Map.Entry<Integer, Long>> it = CURSED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> e = it.next();
            if (now > e.getValue()) { it.remove(); continue; }
            if (ParticleFx.minimal()) continue;
            // Flames appear on about half the ticks, or a quarter at the reduced setting.
            if (RANDOM.m_188503_(ParticleFx.reduced() ? 4 : 2) != 0) continue;
            Entity ent = level.m_6815_(e.getKey());
            if (ent == null) continue;
            double h = ent.m_20206_();
            // Flames scattered around the body, drifting slightly down.
            double ang = RANDOM.m_188500_() * Math.PI * 2, rr = 0.3 + RANDOM.m_188500_() * 0.25;
            ParticleFx.flame(level,
                    ent.m_20185_() + Math.cos(ang) * rr, ent.m_20186_() + RANDOM.m_188500_() * h,
                    ent.m_20189_() + Math.sin(ang) * rr, 0,
                    -0.02, 0, RANDOM.m_188499_() ? CURSE_DARK : CURSE_RED);
            // About one extra spark per ten flame ticks, rising at 0.05.
            if (RANDOM.m_188503_(10) == 0)
                ParticleFx.spark(level, ent.m_20185_(),
                        ent.m_20186_() + h * 0.7, ent.m_20189_(), (RANDOM.m_188500_() - 0.5) * 0.2, 0.05,
                        (RANDOM.m_188500_() - 0.5) * 0.2, CURSE_RED);
        }
        // Runs on every call, and the tick calls this method while either map is non-empty, so the
        // limit marks age out even with no curse left.
        LIMIT_HIT.entrySet().removeIf(en -> now - en.getValue() > 3000L);
    }

    /**
     * Needs no KO already open, a positive session and 1000 ms since the last stand-up. Example:
     * up at 10,000 ms, so a packet at 10,600 is ignored and one at 11,000 arms.
     */
    private static void rearm(int session, long now) {
        if (!koActive && session > 0 && now - upMs >= 1000) {
            koActive = true; koSession = session;
            koStartMs = now; koSeenMs = now;
        }
    }

    /**
     * Resets the duel, royale, count, KO, carry, out-of-bounds and intro state. Mystic, curse,
     * info and camera state are cleared by the callers that need it.
     */
    private static void clearAll(boolean standUp) {
        hudMs = -100_000;
        royaleMs = -100_000;
        royaleA = royaleB = -1;
        royaleMyTeam = 0;
        idA = idB = -1;
        count = 0; countMs = -100_000;
        // let every downed fighter stand up first
        if (standUp) for (int id : DOWN.keySet())
            FlightPose.getUp(id);
        // Without standUp (tick with no world, logout), the poses are dropped without any getUp
        // calls.
        DOWN.clear();
        koActive = false; koSession = -1;
        carriedId = -1; carrierId = -1; carryBar = 0f;
        // introMs far in the past hides the intro, because its age then exceeds any introLenMs.
        outTicks = 0; introMs = -100_000;
    }

    // ---- input: mash key while downed ----------------------------------------------------

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // While a ship is piloted, key presses never count as mashes.
        if (ShipControls.active()) return;  // piloting: these keys steer the ship, not mashes
        // Action 1 is GLFW's press, so held-key repeats and releases are ignored.
        if (!koActive || event.getAction() != 1) return;
        Minecraft mc = Minecraft.m_91087_();
        // An open screen swallows mashing, so typing into a menu does not send presses.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        // Only the key that matches the binding checked here counts; other keys return.
        if (!mc.f_91066_.f_92089_.m_90832_(event.getKey(), event.getScanCode())) return;

        // Stamp for the 90 ms white flash and the 1 px frame bump in render.
        kickMs = System.currentTimeMillis();
        // Local feedback before the server answers; the tick then eases shownBar back toward the
        // server bar.
        shownBar = Math.min(1f, shownBar + 0.03f);
        // Carries the current session so the server can match the press; byte 2 is the message's
        // fixed first argument.
        GalaxyNetwork.CHANNEL.sendToServer(new MashInputC2S((byte) 2, koSession));
        // The first float of the sound rises with the bar being filled: 0.5 gives 1.4.
        float bar = isCarriedSelf() ? carryBar : koBar;
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11678_, 1.0F + bar * 0.8F, 0.55F));
    }

    /** Locks movement while downed/carried, for fighters before the fight or while paused, and under the camera. */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // Only input events for the client's own player are touched.
        if (event.getEntity() != Minecraft.m_91087_().f_91074_) return;
        // Locks while downed or carried, for fighters in stage 0 or 1 or in pause stage 3, and
        // while the tournament camera runs.
        boolean locked = active() || (isFighterSelf() && (stage < 2 || stage == 3))
                || TournamentCamera.active();
        if (!locked) return;
        Input input = event.getInput();
        // Both movement axes are zeroed and every key flag is cleared, so no motion or jump goes
        // through this tick.
        input.f_108567_ = 0f;
        input.f_108566_ = 0f;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    /**
     * During a KO in first person the camera eases (~200 ms) into a downward pitch of 55°
     * with a slight roll, and eases back out over 400 ms after standing up.
     */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Piloting a ship owns the camera.
        if (ShipControls.active()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Returns unless a player exists, the checked camera option holds and the camera entity is
        // that player.
        if (mc.f_91074_ == null || !mc.f_91066_.m_92176_().m_90612_()
                || mc.m_91288_() != mc.f_91074_) return;
        long now = System.currentTimeMillis();
        float t;
        // Ease-in example: 100 ms into a KO gives t 0.5, smoothstep 0.5, pitch halfway to 55 and
        // roll +5.
        if (koActive) {
            t = Mth.m_14036_((now - koStartMs) / 200f, 0f, 1f);
        } else if (now - upMs < 400) {
            // Ease-out example: 100 ms after standing up gives t 0.75, smoothed to about 0.84, so
            // the view is still mostly tilted.
            t = 1f - (now - upMs) / 400f;
        } else {
            return;
        }
        t = t * t * (3f - 2f * t); // smoothstep
        // Lerp from the computed pitch toward 55, so t = 1 pins the view at 55 whatever the
        // player's own pitch.
        event.setPitch(Mth.m_14179_(t, event.getPitch(), 55f));
        event.setRoll(event.getRoll() + 10f * t); // a slight topple
    }

    // ---- client tick: decay + auto-clears -----------------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no world or player, the match state and the Mystic and curse maps are wiped; the
        // info notice and the camera stay.
        if (mc.f_91073_ == null || mc.f_91074_ == null) { clearAll(false); MYSTIC.clear(); CURSED.clear(); LIMIT_HIT.clear(); mysteryPromptUntil = -1L; return; }
        long now = System.currentTimeMillis();

        // Smooth displays toward their targets.
        shownBar += ((isCarriedSelf() ? carryBar : koBar) - shownBar) * 0.35f;
        // shownBar eases 35% toward the carry bar when self is carried, otherwise toward koBar;
        // the health bars ease 15%.
        shownA += (hpA - shownA) * 0.15f;
        shownB += (hpB - shownB) * 0.15f;

        // Downed on the ground: no sliding (except right after a throw).
        if (koActive && !isCarriedSelf() && now - thrownMs > 400 && mc.f_91074_.m_20096_())
            mc.f_91074_.m_20334_(0, mc.f_91074_.m_20184_().f_82480_, 0);

        // Staleness guard: a missed UP can't glue the player prone.
        if (koActive && now - koSeenMs > 4000) {
            // No matching KO packet for 4000 ms ends the KO and stands the pose up, so a lost
            // stand-up cannot leave the player down.
            koActive = false; koSession = -1;
            FlightPose.getUp(mc.f_91074_.m_19879_());
        }
        // A carry not refreshed for 4 s is over.
        if (carriedId != -1 && now - carryMs > 4000) {
            // Only the ids are cleared; carryBar keeps its value until the next carry start.
            carrierId = -1; carriedId = -1;
        }
        // Knockdown poses expire on their own: a safety net for lost packets.
        if (!DOWN.isEmpty()) DOWN.entrySet().removeIf(e -> {
            // An expired entry is removed and its pose is stood up in the same pass.
            if (now <= e.getValue()) return false;
            FlightPose.getUp(e.getKey());
            return true;
        });
        // Mystic Power: the prompt heartbeat (speeding up over time), the plasma aura on
        // targets, and the cursed afterglow.
        if (mysteryPromptActive() && !mc.m_91104_()) {
            // The heartbeat gap starts at 900 ms and shrinks by 1 ms per 12 ms of prompt age,
            // reaching the 380 ms floor after 6240 ms.
            long gap = Math.max(380L, 900L - (now - mysteryPromptStart) / 12L);
            if (now - lastBeatMs > gap) {
                lastBeatMs = now;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_215762_, 1.0F, 0.9F));
            }
        }
        // Both particle passes are skipped while the checked game flag is set; their map entries
        // then expire on the next tick that runs.
        if (!MYSTIC.isEmpty() && !mc.m_91104_()) tickMystic(mc, mc.f_91073_, now);
        // The cursed pass also runs when only limit marks are left, so those marks still expire.
        if ((!CURSED.isEmpty() || !LIMIT_HIT.isEmpty()) && !mc.m_91104_())
            tickCursed(mc, mc.f_91073_, now);
    }

    /** Aura override and plasma particles around every Mystic Power target. */
    private static void tickMystic(Minecraft mc, ClientLevel level, long now) {
        // Expired targets get their aura released before removal; unloaded targets keep their
        // entry but draw nothing.
        Iterator<Map.Entry<Integer, Long>> it = MYSTIC.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> e = it.next();
            int id = e.getKey();
            if (now > e.getValue()) {
                DmzAuraForce.release(id);
                it.remove();
                continue;
            }
            Entity ent = level.m_6815_(id);
            if (ent == null) continue;
            // Wrapping at 100 s keeps the float small. mix swings between the two colors about
            // every 2.4 s.
            float t = (now % 100_000L) / 1000f;
            float mix = 0.5f + 0.5f * Mth.m_14031_(t * 2.6f);
            int col = GalaxyColors.lerp(MYST_A, MYST_B, mix);
            // Occasional near-white pop.
            if (RANDOM.m_188503_(28) == 0)
                col = GalaxyColors.lerp(col, 0xF2EEFF, 0.75f);
            // Keep the aura override applied.
            DmzAuraForce.force(id, 6);
            // The override and look are reapplied with 6 on every tick; one tick in 60 uses the
            // other look string.
            DmzAuraForce.look(id,
                    new DmzAuraForce.Look(col, RANDOM.m_188503_(60) == 0 ? "god" : "kakarot", null, 0, -1), 6);
            // At the minimal setting the aura is still forced; only the particles are skipped.
            if (ParticleFx.minimal()) continue;
            double x = ent.m_20185_(), y = ent.m_20186_(), z = ent.m_20189_(), h = ent.m_20206_();
            // 1 or 3 rising flames per tick on a ring of radius 0.35 to 0.7, alternating the two
            // colors.
            int n = ParticleFx.reduced() ? 1 : 3;
            for (int i = 0; i < n; i++) {
                double ang = RANDOM.m_188500_() * Math.PI * 2, rr = 0.35 + RANDOM.m_188500_() * 0.35;
                ParticleFx.flame(level, x + Math.cos(ang) * rr,
                        y + RANDOM.m_188500_() * h * 0.6, z + Math.sin(ang) * rr,
                        0, 0.05 + RANDOM.m_188500_() * 0.06, 0, i % 2 == 0 ? MYST_A : MYST_B);
            }
            // Bright plasma sparks leaking off the body.
            if (RANDOM.m_188503_(4) == 0)
                ParticleFx.spark(level,
                        x + (RANDOM.m_188500_() - 0.5) * 0.8, y + h * (0.3 + RANDOM.m_188500_() * 0.6),
                        z + (RANDOM.m_188500_() - 0.5) * 0.8,
                        (RANDOM.m_188500_() - 0.5) * 0.1, 0.08, (RANDOM.m_188500_() - 0.5) * 0.1, 0xF2EEFF);
            // Occasional bolts around the body.
            if (RANDOM.m_188503_(9) == 0) {
                // Roughly one tick in nine adds a bolt of length 0.8 to 1.7 from chest height.
                Vec3 dir = new Vec3(RANDOM.m_188583_(), RANDOM.m_188583_() * 0.6, RANDOM.m_188583_());
                ParticleFx.bolt(level, x, y + h * 0.6, z, dir, 0.8 + RANDOM.m_188500_() * 0.9, MYST_BOLT);
            }
        }
    }

    // ---- rendering ----------------------------------------------------------------------

    private static void render(GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing when the checked option flag is set or there is no player.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        long now = System.currentTimeMillis();
        Font font = mc.f_91062_;
        int cx = width / 2;

        // Tournament camera overlay first.
        TournamentCamera.renderOverlay(g, font, width, height);

        // Mystic Power screen chrome for the local player while powered.
        if (MYSTIC.containsKey(mc.f_91074_.m_19879_())) mysticVignette(g, width, height, now);

        // Curse effects: the full card for the cursed player, a banner for everyone else.
        boolean cursedSelf = CURSED.containsKey(mc.f_91074_.m_19879_())
                || now - limitSelfMs < 2600;
        // The self card wins over the banner. The self card stays for the curse and for 2600 ms
        // after the limit; the banner lasts 2400 ms.
        if (cursedSelf) curseOverlay(g, font, width, height, now);
        else if (now - limitOtherMs < 2400) limitBanner(g, font, width, height, now);

        // Duel and royale boards can both draw in the same frame if both stamps are fresh.
        if (hudVisible()) renderScoreboard(g, font, cx, now);
        if (royaleVisible()) renderRoyale(g, font, cx, now);

        // Example: introLenMs 3000 shows the intro for ages 0 to 2999 ms.
        if (now - introMs < introLenMs)
            renderIntro(g, font, width, height, now - introMs);

        // Big KO count pulse, fading out.
        long countAge = now - countMs;
        // Example: a count of 7 at age 700 ms is orange with alpha about 182; after 950 ms nothing
        // draws.
        if (count > 0 && countAge < 950) {
            // Full opacity for 600 ms, then a linear fade to 0 at 950 ms.
            float a = countAge < 600 ? 1f : 1f - (countAge - 600) / 350f;
            int alpha = (int) (Mth.m_14036_(a, 0f, 1f) * 255);
            if (alpha > 4) {
                // Scale drops from 5.6 to 4 over the first 140 ms, giving a pop on each new count.
                float s = 4f + 1.6f * (1f - Mth.m_14036_(countAge / 140f, 0f, 1f));
                // 8 or more is red, 5 to 7 orange, and lower counts white.
                int color = count >= 8 ? 0xFF3C2E : count >= 5 ? 0xFFB13A : 0xFFFFFF;
                var pose = g.m_280168_();
                pose.m_85836_();
                pose.m_252880_(cx, (int) (height * 0.26f), 0f);
                pose.m_85841_(s, s, 1f);
                g.m_280137_(font, String.valueOf(count), 0, 0, alpha << 24 | color);
                pose.m_85849_();
            }
        }

        // Downed overlay: mash bar + blinking prompt.
        int self = mc.f_91074_.m_19879_();
        // The KO branch also serves the carried state: isCarriedSelf swaps the title, the hint and
        // the bar color.
        if (koActive) {
            boolean carried = isCarriedSelf();
            // Title at 62% of the screen height, scaled 1.9 with a ±5% pulse.
            int y = (int) (height * 0.62f);
            float pulse = 1f + 0.05f * (float) Math.sin(now / 90.0);
            var pose = g.m_280168_();
            pose.m_85836_();
            pose.m_252880_(cx, y, 0f);
            pose.m_85841_(1.9f * pulse, 1.9f * pulse, 1f);
            g.m_280653_(font, Component.m_237115_(carried
                    ? "evsatec.tournament.carried" : "evsatec.tournament.ko"),
                    0, 0, carried ? 0xFF8FE3FF : 0xFFFF6A4D);
            pose.m_85849_();

            // 170 px bar centered under the title, with a 3 px dark frame.
            int w = 170, x0 = cx - w / 2, by = y + 20;
            // For 90 ms after a press the frame grows 1 px and the fill turns white.
            boolean hit = now - kickMs < 90;
            g.m_280509_(x0 - 3, by - 3 - (hit ? 1 : 0), x0 + w + 3, by + 11 + (hit ? 1 : 0), 0xE0100808);
            float bar = Mth.m_14036_(shownBar, 0f, 1f);
            // When carried the bar is cyan; otherwise above 0.75 gold, above 0.4 orange, else red.
            int c = carried ? 0xFF8FE3FF : bar > 0.75f ? 0xFFFFD34D : bar > 0.4f ? 0xFFFF8A3A : 0xFFFF3B2E;
            g.m_280509_(x0, by, x0 + (int) (w * bar), by + 8, hit ? 0xFFFFFFFF : c);
            Component hint = Component.m_237110_(carried
                    ? "evsatec.tournament.carried_hint" : "evsatec.tournament.ko_hint",
                    mc.f_91066_.f_92089_.m_90863_());
            // The hint blinks between white and gold every 220 ms.
            g.m_280653_(font, hint, cx, by + 16, now / 220 % 2 == 0 ? 0xFFFFFFFF : 0xFFFFD34D);
        } else if (carrierId == self && carriedId != -1) {
            // The carrier's side: throw cue + the shared struggle bar.
            int y = (int) (height * 0.66f);
            // The carrier sees the throw cue and the carried player's struggle bar, read from the
            // same carryBar.
            float pulse = 1f + 0.06f * (float) Math.sin(now / 80.0);
            var pose = g.m_280168_();
            pose.m_85836_();
            pose.m_252880_(cx, y, 0f);
            pose.m_85841_(1.6f * pulse, 1.6f * pulse, 1f);
            g.m_280653_(font, Component.m_237110_("evsatec.tournament.throw",
                    MoveKeys.GRAB.m_90863_()), 0, 0, 0xFFFFD34D);
            pose.m_85849_();
            // 100 px struggle bar, filled by carryBar clamped to 0 to 1.
            int bw = 100, bx = cx - bw / 2;
            g.m_280509_(bx - 1, y + 16, bx + bw + 1, y + 21, 0xC0101820);
            g.m_280509_(bx, y + 17, bx + (int) (bw * Mth.m_14036_(carryBar, 0f, 1f)), y + 20, 0xFF8FE3FF);
        } else if (isFighterSelf() && stage == 2) {
            // A downed rival not yet carried: point at the grab key.
            int other = self == idA ? idB : idA;
            // other is the duel id that is not self. The hint shows while that id is down and not
            // already carried.
            if (DOWN.containsKey(other) && carriedId != other) {
                Component hint = Component.m_237110_("evsatec.tournament.carry_hint",
                        MoveKeys.GRAB.m_90863_());
                g.m_280653_(font, hint, cx, (int) (height * 0.7f),
                        now / 300 % 2 == 0 ? 0xFFFFD34D : 0xFFFFFFFF);
            }
        }

        // Out-of-bounds overlay (self): red edge frame + the big return countdown.
        if (outTicks > 0 && now - outMs < 600 && isFighterSelf())
            renderOut(g, font, width, height, now);

        // Mystic Power prompt: the screen border pulse + the blinking timed prompt.
        if (mysteryPromptActive()) renderMysteryPrompt(g, font, width, height, now);

        // Ref notice (waiting / paused); the final kind only plays its sound.
        if (infoKind != 0 && infoKind != 3
                && now - infoMs < 2500) renderInfo(g, font, cx, now);
    }

    private static void renderRoyale(GuiGraphics g, Font font, int cx, long now) {
        // While the camera runs, the board moves to 8.5% of the value read from the window plus 2,
        // at least 6. Example: 240 gives 22.
        int top = TournamentCamera.active() ? Math.max(6,
                (int) (Minecraft.m_91087_().m_91268_().m_85446_() * 0.085f) + 2) : 6;
        int w = 210;
        int x0 = cx - w / 2;
        g.m_280509_(x0, top, x0 + w, top + 38, 0xB0101420);
        g.m_280509_(x0, top, x0 + w, top + 1, 0xFFFFD34D);
        g.m_280653_(font, Component.m_237115_(
                "evsatec.tournament.power_title"), cx, top + 4, 0xFFFFD34D);
        Component alive = royaleTeamSize > 1
                ? Component.m_237110_("evsatec.tournament.power_alive_teams",
                        royaleAlive, royaleTeams)
                : Component.m_237110_("evsatec.tournament.power_alive", royaleAlive);
        // Example: royaleLeft 1850 ticks gives 92 s, shown as 1:32.
        int secs = Math.max(0, royaleLeft / 20);
        String clock = (secs / 60) + ":" + String.format(
                Locale.ROOT, "%02d", secs % 60);
        g.m_280614_(font, alive, x0 + 6, top + 16, 0xFFFFFFFF, false);
        int cw = font.m_92895_(clock);
        // The clock turns red in stage 2 once 30 s or less remain.
        g.m_280056_(font, clock, x0 + w - 6 - cw, top + 16,
                royaleStage == 2 && secs <= 30 ? 0xFFFF5A3C : 0xFFDDE6F5, false);
        // Fighters see their team, with mates appended only when the mate string is non-empty;
        // solo fighters see the plain label.
        if (royaleMyTeam > 0) {
            Component mine = royaleTeamSize > 1
                    ? Component.m_237110_("evsatec.tournament.power_team", royaleMyTeam)
                            .m_7220_(royaleMates.isEmpty() ? Component.m_237119_()
                                    : Component.m_237113_(" \u00b7 ").m_7220_(Component.m_237110_(
                                            "evsatec.tournament.power_mates", royaleMates)))
                    : Component.m_237115_("evsatec.tournament.power_you");
            g.m_280653_(font, mine, cx, top + 27, 0xFF8FE3FF);
        } else {
            g.m_280653_(font, Component.m_237115_(
                    "evsatec.tournament.power_watching"), cx, top + 27, 0xFF9AA4B2);
        }
        long age = now - royaleOutMs;
        // Splash for 2200 ms after a new knockout name: full for 1700 ms, then fading over 500 ms,
        // never below alpha 8.
        if (age < 2200 && !royaleLastOut.isEmpty()) {
            float a = age < 1700 ? 1f : 1f - (age - 1700) / 500f;
            int alpha = Mth.m_14045_((int) (a * 255), 8, 255);
            // Scale starts at 1.9 and settles to 1.4 over 150 ms.
            float sc = 1.4f + 0.5f * Math.max(0f, 1f - age / 150f);
            var pose = g.m_280168_();
            pose.m_85836_();
            pose.m_252880_(cx, top + 48f, 0f);
            pose.m_85841_(sc, sc, 1f);
            g.m_280653_(font, Component.m_237110_(
                    "evsatec.tournament.power_out", royaleLastOut), 0, 0, alpha << 24 | 0xFF5A3C);
            pose.m_85849_();
        }
    }

    /**
     * Top offset matches renderRoyale, so both boards shift by the same amount under the camera.
     */
    private static void renderScoreboard(GuiGraphics g, Font font, int cx, long now) {
        // Pushed down while the tournament camera is active.
        int top = TournamentCamera.active() ? Math.max(6,
                (int) (Minecraft.m_91087_().m_91268_().m_85446_() * 0.085f) + 2) : 6;
        // roundCode 2 gets the final label; other codes use the round name and the match number.
        Component label = roundCode == 2
                ? Component.m_237115_("evsatec.tournament.final")
                : Component.m_237110_("evsatec.tournament.round_label",
                        roundName(roundCode), matchNo);
        g.m_280653_(font, label, cx, top, 0xFFFFD34D);

        int y = top + 12;
        int barW = 110, gap = 22;
        // Battle and sudden death interpolate ms for a smooth countdown; other stages tick.
        int secs;
        // Ceiling of the remaining ms since the snapshot. Example: 200 ticks and 300 ms elapsed
        // gives 9700 ms, shown as 10 s; at 1000 ms elapsed it shows 9.
        if (stage == 2 || stage == 4) {
            long msLeft = ticksLeft * 50L - Math.max(0, now - hudMs);
            secs = (int) Math.max(0, (msLeft + 999) / 1000);
        } else secs = Math.max(0, ticksLeft / 20);
        // Stage 3 shows "II" in orange in place of the clock.
        String clock = stage == 3
                ? "II" : (secs / 60) + ":" + String.format("%02d", secs % 60);
        // && binds tighter, so this is the last 10 s of stage 2, or any time in stage 4; urgent
        // clocks blink red every 300 ms.
        boolean urgent = stage == 2 && secs <= 10 || stage == 4;
        int clockColor = stage == 3 ? 0xFFFFB13A
                : urgent && now / 300 % 2 == 0 ? 0xFFFF3B2E : 0xFFFFFFFF;
        // Dark box behind the clock, spanning the 44 px gap between the bars.
        g.m_280509_(cx - gap + 2, y - 2, cx + gap - 2, y + 14, 0xC0101820);
        var cp = g.m_280168_();
        cp.m_85836_();
        cp.m_252880_(cx, y + 2, 0f);
        cp.m_85841_(1.2f, 1.2f, 1f);
        g.m_280137_(font, clock, 0, 0, clockColor);
        cp.m_85849_();

        // A's bar is anchored at its left end, B's at its right end.
        int ax1 = cx - gap, ax0 = ax1 - barW;
        // Each bar is 110 px and sits 22 px from center: A spans cx-132 to cx-22, B spans cx+22 to
        // cx+132.
        int bx0 = cx + gap;
        // A's bar fills from the left and B's from the right, so both shrink toward the middle.
        bar(g, ax0, y + 3, barW, shownA, hpA, MYSTIC.containsKey(idA) ? 0xFF9B4BFF : COLOR_A, false);
        bar(g, bx0, y + 3, barW, shownB, hpB, MYSTIC.containsKey(idB) ? 0xFF9B4BFF : COLOR_B, true);
        // A's name ends at the inner edge of its bar; B's starts at the inner edge of its own.
        g.m_280488_(font, nameA, ax1 - font.m_92895_(nameA), y - 8, 0xFFFFFFFF);
        g.m_280488_(font, nameB, bx0, y - 8, 0xFFFFFFFF);

        // KO pips (max 5 drawn).
        for (int i = 0; i < Math.min(kosA, 5); i++)
            g.m_280488_(font, "X", ax1 - 8 - i * 9, y + 12, 0xFFFF3B2E);
        // Up to five X marks per side, stepping 9 px outward from the center gap.
        for (int i = 0; i < Math.min(kosB, 5); i++)
            g.m_280488_(font, "X", bx0 + i * 9, y + 12, 0xFFFF3B2E);

        // Stage 4 blinks a sudden-death label under the bars; stage 3 shows a steady paused label.
        if (stage == 4) {
            Component sd = Component.m_237115_("evsatec.tournament.sudden");
            g.m_280653_(font, sd, cx, y + 22, now / 250 % 2 == 0 ? 0xFFFF3B2E : 0xFFFFFFFF);
        } else if (stage == 3) {
            g.m_280653_(font, Component.m_237115_("evsatec.tournament.paused"), cx, y + 22, 0xFFFFB13A);
        }
    }

    /**
     * The listed codes get a translated name; any other code is printed as its plain number.
     */
    private static Component roundName(int code) {
        return switch (code) {
            case 2, 3, 4, 8, 16, 32, 64 ->
                    Component.m_237115_("evsatec.tmsg.rname." + code);
            default -> Component.m_237113_(String.valueOf(code));
        };
    }

    /** A HUD bar: colored fill + a light "lag" layer that eases toward the real value. */
    private static void bar(GuiGraphics g, int x0, int y, int w, float shown, float real,
                            int color, boolean growRight) {
        // Dark 1 px frame around the 6 px bar.
        g.m_280509_(x0 - 1, y - 1, x0 + w + 1, y + 7, 0xE0101010);
        // The white layer uses the larger of shown and real. After damage it shows the lost part
        // shrinking; after healing it matches real.
        int lag = (int) (w * Mth.m_14036_(Math.max(shown, real), 0f, 1f));
        int fill = (int) (w * Mth.m_14036_(real, 0f, 1f));
        // Below 0.25 the fill turns red regardless of the fighter color.
        int c = real < 0.25f ? 0xFFFF3B2E : color; // critical -> red
        // growRight anchors both layers at the right end, mirroring A's bar.
        if (growRight) {
            g.m_280509_(x0 + w - lag, y, x0 + w, y + 6, 0xFFF2F2F2);
            g.m_280509_(x0 + w - fill, y, x0 + w, y + 6, c);
        } else {
            g.m_280509_(x0, y, x0 + lag, y + 6, 0xFFF2F2F2);
            g.m_280509_(x0, y, x0 + fill, y + 6, c);
        }
    }

    /**
     * Pre-match ceremony: slanted stripes sliding in from both sides, both fighter names,
     * a popping "VS" and the match card underneath.
     */
    private static void renderIntro(GuiGraphics g, Font font, int width, int height, long age) {
        // Slides in over 350 ms and out over the last 350 ms. Example: with 3000 ms, the exit
        // starts at 2650.
        float in = (float) easeOut(Mth.m_14036_(age / 350f, 0f, 1f));
        float out = (float) easeIn(Mth.m_14036_((age - (introLenMs - 350)) / 350f, 0f, 1f));
        float slide = in * (1f - out);
        // Nothing draws before the start or after the exit completes.
        if (slide <= 0f) return;
        // Band from 30% to 62% of the screen height.
        int bandTop = (int) (height * 0.30f), bandBot = (int) (height * 0.62f);
        int cx = width / 2;
        // Each stripe edge is offset by +slant/2 at the top and -slant/2 at the bottom, which
        // gives the slant.
        int slant = (int) ((bandBot - bandTop) * 0.35f);
        // Backdrop alpha rises to 110 with the slide.
        g.m_280509_(0, bandTop - 6, width, bandBot + 6, (int) (110 * slide) << 24);
        // With slide at 1 both stripes meet at the center; at 0 they sit off screen.
        int leftEdge = (int) (cx * slide);
        int rightEdge = width - (int) ((width - cx) * slide);
        // Drawn in 2 px rows; every row shifts its edge by its share of the slant.
        for (int y = bandTop; y < bandBot; y += 2) {
            float k = (float) (y - bandTop) / (bandBot - bandTop);
            int off = (int) (slant * (0.5f - k));
            // A's stripe on the left, B's mirrored on the right, gold edges
            g.m_280509_(0, y, Math.max(0, leftEdge + off - 3), y + 2, 0xE0B8481A);
            g.m_280509_(Math.max(0, leftEdge + off - 3), y, Math.max(0, leftEdge + off), y + 2, 0xFFFFD34D);
            g.m_280509_(Math.min(width, rightEdge + off + 3), y, width, y + 2, 0xE01A4FB8);
            g.m_280509_(Math.min(width, rightEdge + off), y, Math.min(width, rightEdge + off + 3),
                    y + 2, 0xFFFFD34D);
        }

        int midY = (bandTop + bandBot) / 2;
        // Name scale follows the width, clamped to 1.6 to 3.0: 520 px gives 2.0.
        float ns = Mth.m_14036_(width / 260f, 1.6f, 3.0f);
        int nameY = (int) (midY - 4f * ns);
        var pose = g.m_280168_();
        pose.m_85836_();
        // A's name is centered in the left half and starts 40 px further out, moving in as slide
        // rises.
        pose.m_252880_(leftEdge * 0.5f - (1f - slide) * 40f, nameY, 0f);
        pose.m_85841_(ns, ns, 1f);
        g.m_280614_(font, Component.m_237113_(introA).m_130940_(
                ChatFormatting.BOLD), -font.m_92895_(introA) / 2 - 1, 0, 0xFFFFFFFF, true);
        pose.m_85849_();
        pose.m_85836_();
        // B's name mirrors A's, centered in the right half.
        pose.m_252880_(rightEdge + (width - rightEdge) * 0.5f + (1f - slide) * 40f, nameY, 0f);
        pose.m_85841_(ns, ns, 1f);
        g.m_280614_(font, Component.m_237113_(introB).m_130940_(
                ChatFormatting.BOLD), -font.m_92895_(introB) / 2 - 1, 0, 0xFFFFFFFF, true);
        pose.m_85849_();

        // The VS: hard pop scale-down + a white flash as it lands.
        float vsK = Mth.m_14036_((age - 220) / 180f, 0f, 1f);
        // The VS appears 220 ms in and shrinks from 4.5 to 3.0 over 180 ms, while its white flash
        // fades out.
        if (vsK > 0f) {
            // Multiplied by (1 - out), so the VS shrinks away during the exit.
            float vs = (float) (4.5 - 1.5 * easeOut(vsK)) * (1f - out);
            float flash = 1f - vsK;
            if (flash > 0f)
                g.m_280509_(0, bandTop, width, bandBot, (int) (90 * flash) << 24 | 0xFFFFFF);
            pose.m_85836_();
            pose.m_252880_(cx, midY - 4f * vs, 0f);
            pose.m_85841_(vs, vs, 1f);
            Component vsText = Component.m_237113_("VS").m_130944_(
                    ChatFormatting.BOLD, ChatFormatting.ITALIC);
            g.m_280614_(font, vsText, -font.m_92852_(vsText) / 2, 0, 0xFFFFD34D, true);
            pose.m_85849_();
        }

        // Same label rule as the scoreboard, faded with the slide and never below alpha 8.
        Component sub = introRound == 2
                ? Component.m_237115_("evsatec.tournament.final")
                : Component.m_237110_("evsatec.tournament.round_label",
                        roundName(introRound), introMatch);
        g.m_280653_(font, sub, cx, bandBot + 6,
                Mth.m_14045_((int) (255 * slide), 8, 255) << 24 | 0xFFD34D);
    }

    /**
     * Cubic ease-out: fast start, slow finish; 0.5 gives 0.875.
     */
    private static double easeOut(double t) { return 1 - Math.pow(1 - t, 3); }

    /**
     * Cubic ease-in: 0.5 gives 0.125.
     */
    private static double easeIn(double t) { return t * t * t; }

    /**
     * Shows one decimal: 47 ticks gives 2.4.
     */
    private static void renderOut(GuiGraphics g, Font font, int width, int height, long now) {
        float secs = outTicks / 20f;
        // Pulse every 0.44 s, about 2π times 70 ms.
        float pulse = 0.5f + 0.5f * (float) Math.sin(now / 70.0);
        // Border alpha swings between 90 and 180.
        int a = (int) (90 + 90 * pulse);
        // Border is 1/40 of the width, at least 6 px.
        int edge = Math.max(6, width / 40);
        g.m_280509_(0, 0, width, edge, a << 24 | 0xFF1A1A);
        g.m_280509_(0, height - edge, width, height, a << 24 | 0xFF1A1A);
        g.m_280509_(0, 0, edge, height, a << 24 | 0xFF1A1A);
        g.m_280509_(width - edge, 0, width, height, a << 24 | 0xFF1A1A);

        var pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(width / 2f, height * 0.36f, 0f);
        pose.m_85841_(2.2f, 2.2f, 1f);
        g.m_280653_(font, Component.m_237115_("evsatec.tournament.out_back"), 0, 0, 0xFFFF4A3A);
        pose.m_85849_();
        pose.m_85836_();
        pose.m_252880_(width / 2f, height * 0.36f + 24f, 0f);
        pose.m_85841_(1.6f, 1.6f, 1f);
        g.m_280137_(font, String.format(Locale.ROOT, "%.1f", secs), 0, 0, 0xFFFFFFFF);
        pose.m_85849_();
    }

    /** A pulsing violet border + the scrambled key prompt while the timed prompt is armed. */
    private static void renderMysteryPrompt(GuiGraphics g, Font font, int width, int height, long now) {
        // sin^8, clamped at 0, gives a short spike once per cycle; beat drives the border alpha,
        // 40 to 160, and the text scale.
        long age = now - mysteryPromptStart;
        float beat = (float) Math.pow(Math.max(0, Math.sin(now / 140.0)), 8); // tight pulse
        int edge = Math.max(10, width / 18);
        int col = GalaxyColors.lerp(MYST_A, MYST_B, 0.5f + 0.5f * (float) Math.sin(now / 400.0));
        int a = (int) (40 + 120 * beat);
        // Each 2 px ring inward has less alpha, giving a soft fade from the screen edges.
        for (int i = 0; i < edge; i += 2) {
            int alpha = (int) (a * (1f - (float) i / edge));
            int c = alpha << 24 | col;
            g.m_280509_(0, i, width, i + 2, c);
            g.m_280509_(0, height - i - 2, width, height - i, c);
            g.m_280509_(i, 0, i + 2, height, c);
            g.m_280509_(width - i - 2, 0, width - i, height, c);
        }

        int cx = width / 2, y = (int) (height * 0.70f);
        // The key name comes from ZenkaiClient.KEY's binding.
        Component key = ZenkaiClient.KEY.m_90863_();
        // "???" scrambles next to the real key name; the scramble calms down after 600 ms.
        String glitch = glitch("???", now, age);
        // Bracketed key name followed by the bold scramble.
        Component line = Component.m_237113_("[").m_7220_(key).m_130946_("] ")
                .m_7220_(Component.m_237113_(glitch).m_130940_(ChatFormatting.BOLD));
        float s = 2.0f + 0.12f * beat;
        var pose = g.m_280168_();
        pose.m_85836_();
        // About one frame in nine shifts the line by -2 to +2 px.
        pose.m_252880_(cx + (RANDOM.m_188503_(9) == 0 ? RANDOM.m_188503_(5) - 2 : 0), y, 0f);
        pose.m_85841_(s, s, 1f);
        g.m_280653_(font, line, 0, 0, 0xFF000000 | GalaxyColors.lerp(0xFFFFFF, col, 0.35f));
        pose.m_85849_();
        g.m_280653_(font, Component.m_237115_(
                "evsatec.tournament.mystery_hint"), cx, y + 22,
                now / 300 % 2 == 0 ? 0xFFD8C8FF : 0xFFFFFFFF);
    }

    /** Randomly swaps characters of base for symbols (space-separated), stable per 70 ms so it shimmers. */
    private static String glitch(String base, long now, long age) {
        // Replacement characters picked at random for glitch.
        String symbols = "?¿!#%&*@$§¤";
        StringBuilder sb = new StringBuilder();
        // Same seed within each 70 ms slice, so repeated frames in that slice give the same text.
        long seed = now / 70;
        Random r = new Random(seed);
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            // Each character is swapped with chance 1/2 during the first 600 ms, then 1/6.
            // Example: "???" can come out as "? # ?".
            sb.append(r.nextInt(age < 600 ? 2 : 6) == 0 ? symbols.charAt(r.nextInt(symbols.length()))
                    : c);
            // Spaces go between characters only, not after the last.
            if (i < base.length() - 1) sb.append(' ');
        }
        return sb.toString();
    }

    /** The violet/rose screen chrome and remaining time while the local player holds Mystic Power. */
    private static void mysticVignette(GuiGraphics g, int width, int height, long now) {
        // k cycles every ~1.9 s and drives both the color mix and the alpha, 30 to 70.
        float k = 0.5f + 0.5f * (float) Math.sin(now / 300.0);
        int edge = Math.max(8, width / 24);
        int col = GalaxyColors.lerp(MYST_A, MYST_B, k);
        for (int i = 0; i < edge; i += 2) {
            int alpha = (int) ((30 + 40 * k) * (1f - (float) i / edge));
            int c = alpha << 24 | col;
            g.m_280509_(0, i, width, i + 2, c);
            g.m_280509_(0, height - i - 2, width, height - i, c);
            g.m_280509_(i, 0, i + 2, height, c);
            g.m_280509_(width - i - 2, 0, width - i, height, c);
        }
        // Remaining time of the self entry. The entry can lapse between the caller's containsKey
        // and this get, so null is checked.
        Long until = MYSTIC.get(Minecraft.m_91087_().f_91074_.m_19879_());
        if (until != null) {
            // Example: 65,400 ms left gives 65 s, shown as 1:05.
            int secs = (int) Math.max(0, (until - now) / 1000);
            Component label = Component.m_237110_("evsatec.tournament.mystery_active",
                    (secs / 60) + ":" + String.format("%02d", secs % 60));
            g.m_280653_(Minecraft.m_91087_().f_91062_, label,
                    width / 2, height - 62, 0xFF000000 | GalaxyColors.lerp(0xFFFFFF, col, 0.4f));
        }
    }

    /**
     * The local player's limit card (flash, rays, shaking title) and, while cursed, a
     * pulsing red frame with the remaining time.
     */
    private static void curseOverlay(GuiGraphics g, Font font, int width, int height, long now) {
        // The card runs for 2600 ms after limitSelfMs; the afterglow frame below depends only on
        // the CURSED entry.
        long age = now - limitSelfMs;
        if (age < 2600) {
            // A white frame, then a red flash fading out.
            float flash = age < 70 ? 1f : Mth.m_14036_(1f - (age - 70) / 650f, 0f, 1f);
            if (age < 70) g.m_280509_(0, 0, width, height, 0xC0FFFFFF);
            else if (flash > 0f)
                g.m_280509_(0, 0, width, height, (int) (flash * 190) << 24 | 0xE01020);
            // Rays radiating from the center.
            if (age < 500) {
                // 14 rays for 500 ms, their alpha falling from 200.
                int lines = 14, alpha = (int) (200 * (1f - age / 500f));
                for (int i = 0; i < lines; i++) {
                    // The rotation offset comes from limitSelfMs, so each limit gets a different
                    // ray angle.
                    double ang = i * Math.PI * 2 / lines + (limitSelfMs % 1000) / 1000.0;
                    // Rays run from 35% to 100% of 0.6 of the larger screen dimension.
                    int len = (int) (Math.max(width, height) * 0.6f);
                    int sx = width / 2 + (int) (Math.cos(ang) * len * 0.35);
                    int sy = height / 2 + (int) (Math.sin(ang) * len * 0.35);
                    int ex = width / 2 + (int) (Math.cos(ang) * len);
                    int ey = height / 2 + (int) (Math.sin(ang) * len);
                    line(g, sx, sy, ex, ey, alpha << 24 | 0x200000);
                }
            }
            // Title card: slam in huge, shake, fade.
            float in = Mth.m_14036_(age / 220f, 0f, 1f);
            // The title slams from 4.2 down to 2.8 over 220 ms.
            float scale = 4.2f - 1.4f * (float) easeOut(in);
            // Fades from 2000 ms to 0 at 2600 ms, matching the window in render.
            float fade = age > 2000 ? 1f - (age - 2000) / 600f : 1f;
            int alpha = (int) (Mth.m_14036_(fade, 0f, 1f) * 255);
            if (alpha > 8) {
                // Shake decays from 4 to 0 over 900 ms, then holds a faint 0.6.
                float shake = age < 900 ? (1f - age / 900f) * 4f : 0.6f;
                float dx = (RANDOM.m_188501_() - 0.5f) * shake * 2;
                float dy = (RANDOM.m_188501_() - 0.5f) * shake * 2;
                Component title = Component.m_237115_("evsatec.tournament.limit_title")
                        .m_130940_(ChatFormatting.BOLD);
                var pose = g.m_280168_();
                pose.m_85836_();
                pose.m_252880_(width / 2f + dx, height * 0.36f + dy, 0f);
                pose.m_85841_(scale, scale, 1f);
                int tw = font.m_92852_(title);
                // Dark copy 1 px down and right as a shadow; the main title blinks between two
                // reds every 90 ms.
                g.m_280614_(font, title, -tw / 2 + 1, 1, alpha << 24 | 0x220000, false);
                g.m_280614_(font, title, -tw / 2, 0, alpha << 24
                        | (now / 90 % 2 == 0 ? 0xFF3030 : 0xFFE0E0), false);
                pose.m_85849_();
                Component sub = Component.m_237115_("evsatec.tournament.limit_sub");
                // The subtitle's y follows the title scale, so it stays under the shrinking title.
                g.m_280653_(font, sub, width / 2,
                        (int) (height * 0.36f + 22 * scale / 2.8f + 6),
                        alpha << 24 | 0xFFB0B0);
            }
        }
        // The cursed afterglow: one breathing red frame while the curse lasts.
        Long until = CURSED.get(Minecraft.m_91087_().f_91074_.m_19879_());
        // The beat is sin^6 with a ~1 s period; the color switches to the brighter red above 0.5.
        if (until != null) {
            float beat = (float) Math.pow(Math.max(0, Math.sin(now / 160.0)), 6);
            int edge = Math.max(10, width / 18);
            for (int i = 0; i < edge; i += 2) {
                int a = (int) ((50 + 90 * beat) * (1f - (float) i / edge));
                int c = a << 24 | (beat > 0.5f ? CURSE_RED : CURSE_DARK);
                g.m_280509_(0, i, width, i + 2, c);
                g.m_280509_(0, height - i - 2, width, height - i, c);
                g.m_280509_(i, 0, i + 2, height, c);
                g.m_280509_(width - i - 2, 0, width - i, height, c);
            }
            // Same m:ss format as the Mystic timer, at the same height.
            int secs = (int) Math.max(0, (until - now) / 1000);
            Component label = Component.m_237110_("evsatec.tournament.curse_active",
                    (secs / 60) + ":" + String.format("%02d", secs % 60));
            g.m_280653_(font, label, width / 2, height - 62, 0xFFFF5050);
        }
    }

    /** The shorter banner for everyone else when a fighter takes the limit. */
    private static void limitBanner(GuiGraphics g, Font font, int width, int height, long now) {
        // Banner counterpart of the self card: smaller, higher on screen, and shorter.
        long age = now - limitOtherMs;
        float in = Mth.m_14036_(age / 200f, 0f, 1f);
        // Settles from 3.0 to 2.0 over 200 ms.
        float scale = 3.0f - 1.0f * (float) easeOut(in);
        // Fades from 1800 ms to 0 at 2400 ms, the end of render's window.
        float fade = age > 1800 ? 1f - (age - 1800) / 600f : 1f;
        int alpha = (int) (Mth.m_14036_(fade, 0f, 1f) * 255);
        if (alpha <= 8) return;
        // A faint red flash over the first 160 ms.
        if (age < 160) g.m_280509_(0, 0, width, height, (int) (90 * (1f - age / 160f)) << 24 | 0xE01020);
        // Shake amplitude falls from 3 to 0 over 600 ms.
        float shake = age < 600 ? (1f - age / 600f) * 3f : 0f;
        Component title = Component.m_237115_("evsatec.tournament.limit_title")
                .m_130940_(ChatFormatting.BOLD);
        var pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(width / 2f + (RANDOM.m_188501_() - 0.5f) * shake,
                height * 0.28f + (RANDOM.m_188501_() - 0.5f) * shake, 0f);
        pose.m_85841_(scale, scale, 1f);
        int tw = font.m_92852_(title);
        g.m_280614_(font, title, -tw / 2 + 1, 1, alpha << 24 | 0x220000, false);
        g.m_280614_(font, title, -tw / 2, 0, alpha << 24 | 0xFF3030, false);
        pose.m_85849_();
        Component sub = Component.m_237110_("evsatec.tournament.limit_other", limitOtherName);
        g.m_280653_(font, sub, width / 2, (int) (height * 0.28f + 8 * scale + 4),
                alpha << 24 | 0xFFC0C0);
    }

    /** Cheap rasterized line (short pixel walk) for the curse rays. */
    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // One 3x3 square every 3 px along the longer axis: a 300 px ray gives 100 steps, so 101
        // squares.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 3;
        for (int i = 0; i <= steps; i++) {
            // Math.max(1, steps) avoids a division by zero when both points are within 3 px.
            int x = x0 + (x1 - x0) * i / Math.max(1, steps);
            int y = y0 + (y1 - y0) * i / Math.max(1, steps);
            g.m_280509_(x - 1, y - 1, x + 2, y + 2, color);
        }
    }

    private static void renderInfo(GuiGraphics g, Font font, int cx, long now) {
        // Counts down locally from the last message. Example: 30 s sent 4.5 s ago gives 26.
        int secs = Math.max(0, infoSeconds - (int) ((now - infoMs) / 1000));
        String clock = (secs / 60) + ":" + String.format("%02d", secs % 60);
        Component text = Component.m_237110_(infoKind == 2
                ? "evsatec.tournament.info_paused" : "evsatec.tournament.info_waiting",
                infoName, clock);
        // Sits below the scoreboard while the duel HUD shows, otherwise near the top.
        int y = hudVisible() ? 60 : 12;
        // Box width follows the text plus 12 px padding.
        int w = Minecraft.m_91087_().f_91062_.m_92852_(text) + 12;
        g.m_280509_(cx - w / 2, y - 3, cx + w / 2, y + 11, 0xC0201008);
        g.m_280653_(font, text, cx, y, now / 500 % 2 == 0 ? 0xFFFFB13A : 0xFFFFFFFF);
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Same clearing as the tick's no-world branch plus the info notice; poses are not stood up
        // first.
        clearAll(false);
        MYSTIC.clear(); CURSED.clear(); LIMIT_HIT.clear();
        mysteryPromptUntil = -1L;
        infoKind = 0;
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        // Only the self KO and the carry reset here; the HUD, DOWN and the Mystic state carry over
        // the clone.
        koActive = false; koSession = -1;
        carriedId = -1; carrierId = -1;
    }
}
