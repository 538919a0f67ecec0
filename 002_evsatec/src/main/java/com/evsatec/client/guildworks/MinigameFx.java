package com.evsatec.client.guildworks;

import com.evsatec.EvsaTec;
import com.evsatec.client.cinematic.CinematicHoldScreen;
import com.evsatec.client.cinematic.StationCinematic;
import com.evsatec.client.cinematic.WorkTools;
import com.evsatec.client.workbench.WorkbenchClient;
import com.evsatec.guildworks.GuildWorksNetwork;
import com.evsatec.guildworks.GwStationBlock;
import com.evsatec.guildworks.net.GwActionC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client half of the minigames: sends the screens' input events to the server under a
 * rate budget, and drives the station camera around a cook session (start, arrival,
 * finale hold and release).
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class MinigameFx {
    /** Max metered feed packets per second. */
    private static final int MAX_PER_SECOND = 10;

    /** Station search radius around the player, in blocks (horizontal half-extent). */
    private static final int STATION_RADIUS = 5;

    // --- state ------------------------------------------------------------------------

    private static boolean cooking;       // cook session feed active
    private static boolean fishing;       // fish session feed active
    private static boolean low;           // current cook station is low-tier
    private static int stage = -1;        // last sent stage, for repeat suppression

    /**
     * Current held state of each input; only changes are sent.
     */
    private static boolean scrubbing;
    private static boolean heating;
    private static boolean reeling;
    private static boolean cutB;          // toggles the A/B cut sound per cut
    private static boolean stirB;         // toggles the A/B stir sound per stir

    /** Wall-clock ms until which the cook cinematic is held after the session. */
    private static long holdCameraUntil;
    /** True after the cook ended, until its screen closes and the finale hold starts. */
    private static boolean awaitingClose;

    /** The cook's final quality (or -1); picks the length of the finale hold. */
    private static int endQuality = -1;
    /** Whether the ready message was sent; after this the feed may flow. */
    private static int pendingStage = -1;
    private static boolean readySent;

    // --- station hint + budget --------------------------------------------------------

    private static volatile @Nullable BlockPos sentStation; // station announced for the next cook
    private static volatile int sentTier = -1;                // its tier, or -1
    /**
     * Fixed one-second window for the send budget; unmetered sends are also counted in it.
     */
    private static long windowStart;
    private static int sentInWindow;

    private MinigameFx() {}

    // =================================================================================
    //  Cook lifecycle
    // =================================================================================

    /** Announce the station (and its tier) the next cook should use. */
    public static void station(@Nullable BlockPos pos, int tier) {
        sentStation = pos;
        sentTier = tier;
    }

    /** Cook just opened: reset the session, pick the station, start the cinematic or go ready. */
    public static void cookStart(String dishIdStr, boolean hasOven) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Without a player or level nothing is reset and no session starts.
        if (player == null || mc.f_91073_ == null) return;
        cooking = true;
        stage = -1;
        scrubbing = false;
        heating = false;
        holdCameraUntil = 0L; // the new session owns the camera: no finale hold survives
        awaitingClose = false;
        endQuality = -1;
        readySent = false;
        pendingStage = -1;

        // Use the announced station when within 12 blocks, otherwise scan around the player.
        BlockPos sent = sentStation;
        sentStation = null; // consumed — a later session must scan afresh
        BlockPos best = sent != null
                && player.m_20275_(sent.m_123341_() + 0.5, sent.m_123342_() + 0.5, sent.m_123343_() + 0.5) < 144.0
                ? sent
                : findStation(mc.f_91073_, player.m_20183_(), hasOven);
        // The announced tier is used only when the chosen station is the announced one and that
        // tier is known; otherwise it is read from the block.
        int tier = best == null ? -1
                : sent != null && best.equals(sent) && sentTier >= 0
                        ? sentTier : tier(mc.f_91073_, best);
        low = tier >= 0 ? tier == 0 : !hasOven; // unknown station: guess from the oven flag
        boolean begun = false;
        // If the shot cannot start, the error is logged and the session falls through to ready()
        // so the feed still opens.
        try {
            if (best != null && WorkbenchClient.cfg().cookCamera) {
                begun = StationCinematic.begin(StationCinematic.Kind.COOK,
                        best,
                        low,
                        1.1,
                        0.32,
                        WorkbenchClient.cfg().approach,
                        StationCinematic.Shot.COOK_PREP);
            }
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] Cocina: no se pudo empezar la toma", e);
        }
        // With a running shot, ready is deferred to arrival; the client tick sends it if arrival
        // never reports.
        if (begun) {
            StationCinematic.camera(true);
            StationCinematic.onArrive(MinigameFx::ready);
        } else {
            ready();
        }
    }

    /** Send the ready message once, then any stage that came in before it. */
    private static void ready() {
        if (!cooking || readySent) return; // superseded, or already sent
        readySent = true;

        // Kind 1 is unmetered so the budget can never drop the ready message.
        send(1, 0, /*unmetered*/ true); // ready
        // Only the latest stage set before ready is kept and flushed right after it.
        if (pendingStage >= 0) send(5, pendingStage, true); // stage queued before ready
        pendingStage = -1;
    }

    public static void cookStage(int s) {
        if (!cooking || s == stage) return;
        // Only stages 0 to 2 are accepted; repeats of the last stage are ignored.
        if (s < 0 || s > 2) return;
        stage = s;
        if (scrubbing) cookWash(false); // stage change auto-stops any active scrub
        if (readySent) {
            send(5, s, /*unmetered*/ true);
        } else {
            pendingStage = s;
        }
        if (StationCinematic.active(StationCinematic.Kind.COOK)) {
            // Stage 2 and up switches to the fire shot, lower stages to prep.
            StationCinematic.shot(s >= 2 ? StationCinematic.Shot.COOK_FIRE : StationCinematic.Shot.COOK_PREP);
        }
    }

    public static void cookWash(boolean held) {
        if (!cooking || held == scrubbing) return;
        scrubbing = held;
        // Start (6) is metered and stop (7) is unmetered so a release always goes out.
        send(held ? 6 : 7, 0, !held);
    }

    public static void cookCut(boolean good) {
        if (!cooking) return;
        // The sound plays only when the cut was transmitted after ready, so cuts dropped by the
        // budget stay silent; e.g. "evsatec.cook_cut_low_a".
        if (send(8, good ? 1 : 0, false) && readySent) {
            cutB = !cutB;
            WorkTools.playLocal("evsatec.cook_cut_" + suffix() + (cutB ? "_b" : "_a"), false);
        }
    }

    public static void cookHeat(boolean grabbed) {
        if (!cooking || grabbed == heating) return;
        heating = grabbed;
        // Kinds 2 grab and 3 release; releases are unmetered.
        send(grabbed ? 2 : 3, 0, !grabbed);
    }

    public static void cookStir() {
        if (!cooking) return;
        if (send(4, 0, false) && readySent) {
            stirB = !stirB;
            WorkTools.playLocal("evsatec.cook_stir_" + suffix() + (stirB ? "_b" : "_a"), false);
        }
    }

    /** Cook ended: clear input state and keep the camera until the screen closes. */
    public static void cookEnd(int quality) {
        if (!cooking) return;
        cooking = false;
        scrubbing = false;
        heating = false;
        stage = -1;
        pendingStage = -1;
        endQuality = quality;
        awaitingClose = true;
        // No timeout can release the camera until the screen closes and starts the real hold.
        holdCameraUntil = Long.MAX_VALUE;
        // The hold is timed when the screen actually closes (onScreenClosing).
    }

    /** Start timing the camera hold after the cook screen closed: short on a manual close,
     *  otherwise the toss shot for a finished dish (longer for quality 3+). */
    private static void startFinaleHold(boolean manualClose) {
        awaitingClose = false;
        // awaitingClose is cleared even when no cook shot is running.
        if (!StationCinematic.active(StationCinematic.Kind.COOK)) return;
        long now = System.currentTimeMillis();
        if (manualClose) {
            // Durations: manual close 500 ms, quality 3+ 3900 ms, quality 0 to 2 2000 ms, no
            // quality 1800 ms.
            holdCameraUntil = now + 500L;
            return;
        }
        if (endQuality >= 0) {
            StationCinematic.shot(StationCinematic.Shot.COOK_TOSS);
            holdCameraUntil = now + (endQuality >= 3 ? 3900L : 2000L);
        } else {
            holdCameraUntil = now + 1800L;
        }
    }

    // =================================================================================
    //  Fishing lifecycle
    // =================================================================================

    public static void fishStart() {
        fishing = true;
        reeling = false;
    }

    /** Toggle the reel stream on button state changes only (idempotent guard). */
    public static void fishReel(boolean reel) {
        if (!fishing || reel == reeling) return;
        reeling = reel;
        // Kinds 10 start and 11 stop; the stop is unmetered.
        send(reel ? 10 : 11, 0, !reel);
    }

    public static void fishEnd(boolean success, int stars) {
        fishing = false;
        reeling = false;
    }

    // =================================================================================
    //  Helpers
    // =================================================================================

    private static String suffix() { return low ? "low" : "high"; }

    /** Rate-limited send. Returns true if transmitted. */
    private static boolean send(int kind, int value, boolean unmetered) {
        long now = System.currentTimeMillis();
        // windowStart starts at 0, so the first call always opens a window. After 10 metered
        // sends, later metered ones fail until 1000 ms have passed.
        if (now - windowStart >= 1000L) {
            windowStart = now;
            sentInWindow = 0;
        }
        if (!unmetered && sentInWindow >= MAX_PER_SECOND) return false;
        sentInWindow++;
        try {
            GuildWorksNetwork.sendToServer(new GwActionC2S((byte) 52, "", "", kind, value, BlockPos.f_121853_));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Scan around the player for the best station: nearest, preferring the requested
     *  tier (oven or not) and lit stations. */
    @Nullable
    private static BlockPos findStation(Level level, BlockPos around, boolean preferOven) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans 5 layers of 11×11, 605 blocks centered on the player.
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -STATION_RADIUS; dx <= STATION_RADIUS; dx++) {
                for (int dz = -STATION_RADIUS; dz <= STATION_RADIUS; dz++) {
                    m.m_122178_(around.m_123341_() + dx, around.m_123342_() + dy, around.m_123343_() + dz);
                    BlockState s = level.m_8055_(m);
                    int t = tier(level, m);
                    if (t < 0) continue;
                    double score = m.m_123331_(around);
                    // Penalize the tier that doesn't match the oven flag.
                    if ((t >= 1) != preferOven) score += 60.0;
                    // Prefer lit stations.
                    if (s.m_61138_(GwStationBlock.LIT) && !s.m_61143_(GwStationBlock.LIT)) {
                        score += 30.0;
                    }
                    // Strict comparison keeps the first station found on ties, scanning from the
                    // lowest layer up.
                    if (score < bestScore) {
                        bestScore = score;
                        best = m.m_7949_();
                    }
                }
            }
        }
        return best;
    }

    private static int tier(Level level, BlockPos pos) {
        BlockState s = level.m_8055_(pos);
        return s.m_60734_() instanceof GwStationBlock b ? b.kind().tier() : -1;
    }

    // =================================================================================
    //  Pump — ready fallback + camera release
    // =================================================================================

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;

        // Send ready once the walk to the station is over, in case the arrival callback didn't.
        if (cooking && !readySent && !StationCinematic.walking()) ready();

        // After the cook, release the camera on movement, another screen, damage or timeout.
        if (!cooking && StationCinematic.active(StationCinematic.Kind.COOK)) {
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer p = mc.f_91074_;
            Options o = mc.f_91066_;
            boolean moved = o.f_92085_.m_90857_()
                    || o.f_92087_.m_90857_()
                    || o.f_92086_.m_90857_()
                    || o.f_92088_.m_90857_()
                    || o.f_92089_.m_90857_();
            // The minigame and hold screens do not count as another screen.
            boolean otherScreen = mc.f_91080_ != null && !(mc.f_91080_ instanceof MinigameScreen)
                    && !(mc.f_91080_ instanceof CinematicHoldScreen);
            boolean hurt = p != null && p.f_20916_ > 0;
            // A missing player also releases the camera; a zero holdCameraUntil releases it on the
            // next tick.
            if (moved || otherScreen || hurt || p == null
                    || System.currentTimeMillis() >= holdCameraUntil) {
                // Passes false when another screen triggered the release.
                StationCinematic.end(!otherScreen);
            }
        }
    }

    /** A minigame screen closing ends a running cook or starts the finale hold,
     *  and ends any fishing session. */
    @SubscribeEvent
    public static void onScreenClosing(ScreenEvent.Closing event) {
        if (!(event.getScreen() instanceof MinigameScreen)) return;
        // Still cooking means the screen closed before the cook ended, so it counts as a manual
        // close with no quality.
        if (cooking) {
            cookEnd(-1);
            startFinaleHold(/*manualClose=*/ true);
        } else if (awaitingClose) {
            startFinaleHold(/*manualClose=*/ false);
        }
        if (fishing) {
            // The reel stop must go out before fishEnd clears the session, since fishReel ignores
            // calls once fishing is false.
            if (reeling) fishReel(false);
            fishEnd(false, 0);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops every session and pending message so nothing carries over into the next
        // connection.
        cooking = false;
        fishing = false;
        reeling = false;
        scrubbing = false;
        heating = false;
        holdCameraUntil = 0L;
        awaitingClose = false;
        readySent = false;
        pendingStage = -1;
        sentStation = null;
    }

}
