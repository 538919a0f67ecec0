/*
 * Snapshots one fighter's combat HUD on the server and delivers it to ArenaClient.handleHud on the
 * client. The first boolean on the wire decides everything else. When it is false, encode stops
 * after it and the decoding constructor fills every field with the same defaults off() uses, so an
 * inactive packet is one boolean long. When it is true, the fields follow in a fixed order that
 * encode and the decoding constructor must both keep, with both team lists and the kill feed
 * written through NetUtil.list.
 */
package com.evsatec.arena;

import com.evsatec.client.arena.ArenaClient;
import com.evsatec.work.net.NetUtil;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Combat HUD snapshot for a fighter. {@code active=false} (the {@link #off()} instance)
 * carries no further data.
 *
 * <p>{@code roundWinner} (-1 when unset) and {@code timeUp} carry round results;
 * {@code feed} is the kill feed.
 */
public class ArenaHudS2C {
    public static final byte STAGE_PREPARING = 0;
    public static final byte STAGE_COUNTDOWN = 1;
    public static final byte STAGE_FIGHT = 2;
    public static final byte STAGE_ROUND_END = 3;

    public final boolean active;
    public final String arena;
    public final String mode;
    public final boolean ranked;
    public final byte stage;
    public final int round;
    public final int roundsToWin;
    public final int scoreA;
    public final int scoreB;
    public final int seconds;
    public final int myTeam;
    public final List<ArenaPlayerInfo> teamA;
    public final List<ArenaPlayerInfo> teamB;
    /** The round-winning team, or -1 when unset. */
    public final int roundWinner;
    public final boolean timeUp;
    /** Kill feed, at most 6 entries on the wire. */
    public final List<Feed> feed;

    /** One line of the in-match kill feed. */
    public record Feed(int id, String killer, String victim, String reason, int victimTeam) {
        /**
         * Field order here must match write exactly: id, killer, victim, reason, then victimTeam
         * as a single signed byte.
         */
        static Feed read(FriendlyByteBuf b) {
            return new Feed(b.m_130242_(), NetUtil.str(b, 32), NetUtil.str(b, 32),
                    NetUtil.str(b, 64), b.readByte());
        }

        void write(FriendlyByteBuf b) {
            b.m_130130_(id);
            NetUtil.str(b, killer, 32);
            NetUtil.str(b, victim, 32);
            NetUtil.str(b, reason, 64);
            // Only the low eight bits of victimTeam go out, and readByte sign-extends them, so -1
            // survives the round trip while 200 comes back as -56.
            b.writeByte(victimTeam);
        }
    }

    public ArenaHudS2C(boolean active, String arena, String mode, boolean ranked, byte stage,
                       int round, int roundsToWin, int scoreA, int scoreB, int seconds, int myTeam,
                       List<ArenaPlayerInfo> teamA, List<ArenaPlayerInfo> teamB) {
        // The short form leaves the round result unset: roundWinner -1, timeUp false and an empty
        // feed.
        this(active, arena, mode, ranked, stage, round, roundsToWin, scoreA, scoreB, seconds, myTeam,
                teamA, teamB, -1, false, List.of());
    }

    public ArenaHudS2C(boolean active, String arena, String mode, boolean ranked, byte stage,
                       int round, int roundsToWin, int scoreA, int scoreB, int seconds, int myTeam,
                       List<ArenaPlayerInfo> teamA, List<ArenaPlayerInfo> teamB,
                       int roundWinner, boolean timeUp, List<Feed> feed) {
        this.active = active;
        this.arena = arena == null ? "" : arena;
        this.mode = mode == null ? "" : mode;
        this.ranked = ranked;
        this.stage = stage;
        this.round = round;
        this.roundsToWin = roundsToWin;
        this.scoreA = scoreA;
        this.scoreB = scoreB;
        this.seconds = seconds;
        this.myTeam = myTeam;
        this.teamA = teamA;
        this.teamB = teamB;
        this.roundWinner = roundWinner;
        this.timeUp = timeUp;
        this.feed = feed;
    }

    public static ArenaHudS2C off() {
        // myTeam -1 here matches what the decoder gives an inactive packet, so off() and a decoded
        // inactive HUD hold the same values.
        return new ArenaHudS2C(false, "", "", false, STAGE_PREPARING, 0, 0, 0, 0, 0, -1, List.of(), List.of());
    }

    public ArenaHudS2C(FriendlyByteBuf b) {
        this.active = b.readBoolean();
        // Inactive packets carry nothing after the flag, so every other final field has to be
        // assigned here before returning.
        if (!active) {
            this.arena = ""; this.mode = ""; this.ranked = false; this.stage = 0; this.round = 0;
            this.roundsToWin = 0; this.scoreA = 0; this.scoreB = 0; this.seconds = 0; this.myTeam = -1;
            this.teamA = List.of(); this.teamB = List.of();
            this.roundWinner = -1; this.timeUp = false; this.feed = List.of();
            return;
        }
        this.arena = NetUtil.str(b, 64);
        this.mode = NetUtil.str(b, 8);
        this.ranked = b.readBoolean();
        this.stage = b.readByte();
        this.round = b.m_130242_();
        this.roundsToWin = b.m_130242_();
        this.scoreA = b.m_130242_();
        this.scoreB = b.m_130242_();
        this.seconds = b.m_130242_();
        this.myTeam = b.readByte();
        this.teamA = NetUtil.list(b, 4, ArenaPlayerInfo::read);
        this.teamB = NetUtil.list(b, 4, ArenaPlayerInfo::read);
        this.roundWinner = b.readByte();
        this.timeUp = b.readBoolean();
        this.feed = NetUtil.list(b, 6, Feed::read);
    }

    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(active);
        // Returning here keeps an inactive HUD to one boolean on the wire, matching the early
        // return in the decoding constructor.
        if (!active) return;
        NetUtil.str(b, arena, 64);
        NetUtil.str(b, mode, 8);
        b.writeBoolean(ranked);
        b.writeByte(stage);
        // Negative counters are raised to 0 before writing, so a round of -1 is received as 0.
        b.m_130130_(Math.max(0, round));
        b.m_130130_(Math.max(0, roundsToWin));
        b.m_130130_(Math.max(0, scoreA));
        b.m_130130_(Math.max(0, scoreB));
        b.m_130130_(Math.max(0, seconds));
        // myTeam and roundWinner go out as one byte each, so -1 for no team or no winner reads
        // back as -1.
        b.writeByte(myTeam);
        NetUtil.list(b, teamA, 4, (p, x) -> x.write(p));
        NetUtil.list(b, teamB, 4, (p, x) -> x.write(p));
        b.writeByte(roundWinner);
        b.writeBoolean(timeUp);
        NetUtil.list(b, feed, 6, (p, x) -> x.write(p));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the handler only on the client distribution; on a dedicated server the
        // lambda is skipped, yet the packet is still marked handled.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ArenaClient.handleHud(this));
        ctx.get().setPacketHandled(true);
    }
}
