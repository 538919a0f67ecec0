/*
 * Bundles the whole arena menu state for one player into a single server-to-client packet, handed
 * to ArenaClient.handleMenu on the client. The nested records ModeCard, Leader, Live and Recent
 * each own a read/write pair that the outer encode and decoding constructor call through
 * NetUtil.list. Each record's wire layout is therefore fixed by its own pair. The outer packet
 * writes scalars first, then cards, queue state, both leaderboards, live matches and recent
 * matches, and the decoder reads them back in that same order with the same limits.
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
 * Everything the arena menu needs in one packet — the player's own per-mode cards, queue state,
 * the season leaderboards, live matches and the recent-matches list.
 */
public class ArenaMenuS2C {

    /** One mode card for the local player. */
    public record ModeCard(String mode, int elo, String tier, int tierColor, int tierIndex,
                           float progress, int nextTierElo, int wins, int losses, int streak,
                           int position, int casualWins, int casualGames, int bestElo) {
        /**
         * Reads in the order write produces. elo, tierIndex, wins, losses, position and the casual
         * and best counts use m_130242_, while tierColor, nextTierElo and streak are plain
         * four-byte ints.
         */
        static ModeCard read(FriendlyByteBuf b) {
            return new ModeCard(NetUtil.str(b, 8), b.m_130242_(), NetUtil.str(b, 96),
                    b.readInt(), b.m_130242_(), b.readFloat(), b.readInt(),
                    b.m_130242_(), b.m_130242_(), b.readInt(),
                    b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_());
        }

        void write(FriendlyByteBuf b) {
            NetUtil.str(b, mode, 8);
            b.m_130130_(Math.max(0, elo));
            NetUtil.str(b, tier, 96);
            b.writeInt(tierColor);
            b.m_130130_(Math.max(0, tierIndex));
            // progress goes out as a raw float with no clamping, unlike hp in ArenaPlayerInfo.
            b.writeFloat(progress);
            b.writeInt(nextTierElo);
            b.m_130130_(Math.max(0, wins));
            b.m_130130_(Math.max(0, losses));
            // streak is written as a full signed int rather than clamped, so a streak of -3
            // arrives as -3, whereas a losses value of -3 would arrive as 0.
            b.writeInt(streak);
            b.m_130130_(Math.max(0, position));
            b.m_130130_(Math.max(0, casualWins));
            b.m_130130_(Math.max(0, casualGames));
            b.m_130130_(Math.max(0, bestElo));
        }
    }

    /** One leaderboard line. */
    public record Leader(String name, int elo, String tier, int tierColor, int tierIndex, int wins, int losses) {
        /**
         * Same tier layout as ModeCard: the tier string with limit 96, then tierColor as a signed
         * int, so colours with the high bit set come through intact.
         */
        static Leader read(FriendlyByteBuf b) {
            return new Leader(NetUtil.str(b, 32), b.m_130242_(), NetUtil.str(b, 96),
                    b.readInt(), b.m_130242_(), b.m_130242_(), b.m_130242_());
        }

        void write(FriendlyByteBuf b) {
            NetUtil.str(b, name, 32);
            b.m_130130_(Math.max(0, elo));
            NetUtil.str(b, tier, 96);
            b.writeInt(tierColor);
            b.m_130130_(Math.max(0, tierIndex));
            b.m_130130_(Math.max(0, wins));
            b.m_130130_(Math.max(0, losses));
        }
    }

    /** A live match. */
    public record Live(String mode, boolean ranked, String teamA, String teamB,
                       int scoreA, int scoreB, String arena, String watch) {
        /**
         * teamA and teamB are strings here, not player lists, each with limit 80; watch is a
         * separate string with limit 32 after arena.
         */
        static Live read(FriendlyByteBuf b) {
            return new Live(NetUtil.str(b, 8), b.readBoolean(), NetUtil.str(b, 80), NetUtil.str(b, 80),
                    b.m_130242_(), b.m_130242_(), NetUtil.str(b, 64), NetUtil.str(b, 32));
        }

        void write(FriendlyByteBuf b) {
            NetUtil.str(b, mode, 8);
            b.writeBoolean(ranked);
            NetUtil.str(b, teamA, 80);
            NetUtil.str(b, teamB, 80);
            b.m_130130_(Math.max(0, scoreA));
            b.m_130130_(Math.max(0, scoreB));
            NetUtil.str(b, arena, 64);
            NetUtil.str(b, watch, 32);
        }
    }

    /** One of the player's own recent matches. */
    public record Recent(String mode, boolean ranked, String result, String score,
                         int delta, String opponents, long time) {
        static Recent read(FriendlyByteBuf b) {
            // result is passed a limit of 2 and score a limit of 12. delta is a signed int, so a
            // value such as -15 is kept, and time is a full long.
            return new Recent(NetUtil.str(b, 8), b.readBoolean(), NetUtil.str(b, 2),
                    NetUtil.str(b, 12), b.readInt(), NetUtil.str(b, 80), b.readLong());
        }

        void write(FriendlyByteBuf b) {
            NetUtil.str(b, mode, 8);
            b.writeBoolean(ranked);
            NetUtil.str(b, result, 2);
            NetUtil.str(b, score, 12);
            b.writeInt(delta);
            NetUtil.str(b, opponents, 80);
            b.writeLong(time);
        }
    }

    public final boolean open;
    public final int season;
    public final long seasonStarted;
    public final boolean rankedEnabled;
    public final boolean casualEnabled;
    public final boolean has1v1;
    public final boolean has2v2;
    public final List<ModeCard> cards;
    // This player's current queue state.
    public final String queueMode;
    public final boolean queueRanked;
    public final int queueWaited;
    public final int queueSize;
    public final String partner;
    public final List<Leader> top1v1;
    public final List<Leader> top2v2;
    public final List<Live> live;
    public final List<Recent> recent;

    public ArenaMenuS2C(boolean open, int season, long seasonStarted, boolean rankedEnabled, boolean casualEnabled,
                        boolean has1v1, boolean has2v2, List<ModeCard> cards,
                        String queueMode, boolean queueRanked, int queueWaited, int queueSize, String partner,
                        List<Leader> top1v1, List<Leader> top2v2,
                        List<Live> live, List<Recent> recent) {
        this.open = open;
        this.season = season;
        this.seasonStarted = seasonStarted;
        this.rankedEnabled = rankedEnabled;
        this.casualEnabled = casualEnabled;
        this.has1v1 = has1v1;
        this.has2v2 = has2v2;
        this.cards = cards;
        // A null queueMode or partner is stored as an empty string before encoding.
        this.queueMode = queueMode == null ? "" : queueMode;
        this.queueRanked = queueRanked;
        this.queueWaited = queueWaited;
        this.queueSize = queueSize;
        this.partner = partner == null ? "" : partner;
        this.top1v1 = top1v1;
        this.top2v2 = top2v2;
        this.live = live;
        this.recent = recent;
    }

    public ArenaMenuS2C(FriendlyByteBuf b) {
        this.open = b.readBoolean();
        this.season = b.m_130242_();
        this.seasonStarted = b.readLong();
        this.rankedEnabled = b.readBoolean();
        this.casualEnabled = b.readBoolean();
        this.has1v1 = b.readBoolean();
        this.has2v2 = b.readBoolean();
        // Each list is read with the same limit its encode call passes: 4 cards, 10 per
        // leaderboard, 8 live and 10 recent; keep both sides in step when changing one.
        this.cards = NetUtil.list(b, 4, ModeCard::read);
        this.queueMode = NetUtil.str(b, 8);
        this.queueRanked = b.readBoolean();
        this.queueWaited = b.m_130242_();
        this.queueSize = b.m_130242_();
        this.partner = NetUtil.str(b, 32);
        this.top1v1 = NetUtil.list(b, 10, Leader::read);
        this.top2v2 = NetUtil.list(b, 10, Leader::read);
        this.live = NetUtil.list(b, 8, Live::read);
        this.recent = NetUtil.list(b, 10, Recent::read);
    }

    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(open);
        // season is raised to at least 1 before writing, so a season of 0 is received as 1;
        // seasonStarted is sent as a raw long.
        b.m_130130_(Math.max(1, season));
        b.writeLong(seasonStarted);
        b.writeBoolean(rankedEnabled);
        b.writeBoolean(casualEnabled);
        b.writeBoolean(has1v1);
        b.writeBoolean(has2v2);
        NetUtil.list(b, cards, 4, (p, c) -> c.write(p));
        NetUtil.str(b, queueMode, 8);
        b.writeBoolean(queueRanked);
        // A negative queue wait or size is written as 0.
        b.m_130130_(Math.max(0, queueWaited));
        b.m_130130_(Math.max(0, queueSize));
        NetUtil.str(b, partner, 32);
        NetUtil.list(b, top1v1, 10, (p, l) -> l.write(p));
        NetUtil.list(b, top2v2, 10, (p, l) -> l.write(p));
        NetUtil.list(b, live, 8, (p, l) -> l.write(p));
        NetUtil.list(b, recent, 10, (p, r) -> r.write(p));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Runs the menu handler only on the client distribution and marks the packet handled
        // either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ArenaClient.handleMenu(this));
        ctx.get().setPacketHandled(true);
    }
}
