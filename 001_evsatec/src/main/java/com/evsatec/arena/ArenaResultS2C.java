/*
 * Carries a finished arena match summary from server to client: a result code, the mode and arena
 * names, both team scores, the player's team, rating and tier before and after, a currency total
 * and up to eight per-player stat rows. The server builds it with the field constructor and writes
 * it with encode. The client rebuilds it with the buffer constructor, which must read fields in
 * exactly the order encode writes them. handle then passes the instance to ArenaClient, on the
 * client side only.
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

public class ArenaResultS2C {

    // encoding de "result"
    public static final byte LOSS = 0, WIN = 1, DRAW = 2, ABANDON = 3;

    /**
     * One player's row in the results table; read and write must keep the same field order,
     * because the buffer carries no field tags.
     */
    public record Stat(String name, int team, int damage, int eliminations, int falls) {
        static Stat read(FriendlyByteBuf b) {
            // The name is read with the same 32 limit that write uses; team travels as a single
            // byte, so only values from -128 to 127 come back unchanged.
            return new Stat(NetUtil.str(b, 32), b.readByte(), b.m_130242_(), b.m_130242_(),
                    b.m_130242_());
        }

        void write(FriendlyByteBuf b) {
            NetUtil.str(b, name, 32);
            b.writeByte(team);
            // Negative counters are sent as 0, so a damage of -3 arrives as 0.
            b.m_130130_(Math.max(0, damage));
            b.m_130130_(Math.max(0, eliminations));
            b.m_130130_(Math.max(0, falls));
        }
    }

    public final byte result;
    public final String mode;
    public final boolean ranked;
    public final String arena;

    public final int scoreA;
    public final int scoreB;
    public final int myTeam;

    public final int eloBefore;
    public final int eloAfter;
    public final String tierBefore;
    public final String tierAfter;
    public final int tierIndexBefore;
    public final int tierIndexAfter;
    public final int tierColorAfter;
    public final float progressAfter;
    public final int nextTierElo;

    public final long zeni;
    public final List<Stat> stats;

    public ArenaResultS2C(byte result,
                          String mode,
                          boolean ranked,
                          String arena,
                          int scoreA,
                          int scoreB,
                          int myTeam,
                          int eloBefore,
                          int eloAfter,
                          String tierBefore,
                          String tierAfter,
                          int tierIndexBefore,
                          int tierIndexAfter,
                          int tierColorAfter,
                          float progressAfter,
                          int nextTierElo,
                          long zeni,
                          List<Stat> stats) {
        this.result = result;
        // Null strings become empty, so these four string fields are never null after
        // construction; stats gets no such substitution.
        this.mode = mode == null ? "" : mode;
        this.ranked = ranked;
        this.arena = arena == null ? "" : arena;
        this.scoreA = scoreA;
        this.scoreB = scoreB;
        this.myTeam = myTeam;
        this.eloBefore = eloBefore;
        this.eloAfter = eloAfter;
        this.tierBefore = tierBefore == null ? "" : tierBefore;
        this.tierAfter = tierAfter == null ? "" : tierAfter;
        this.tierIndexBefore = tierIndexBefore;
        this.tierIndexAfter = tierIndexAfter;
        this.tierColorAfter = tierColorAfter;
        this.progressAfter = progressAfter;
        this.nextTierElo = nextTierElo;
        this.zeni = zeni;
        this.stats = stats;
    }

    public ArenaResultS2C(FriendlyByteBuf b) {
        this.result = b.readByte();
        this.mode = NetUtil.str(b, 8);
        this.ranked = b.readBoolean();
        this.arena = NetUtil.str(b, 64);
        // Each read here pairs with the write at the same position in encode; reordering either
        // side shifts every later field.
        this.scoreA = b.m_130242_();
        this.scoreB = b.m_130242_();
        // readByte is signed, so a team index above 127 sent through writeByte comes back
        // negative; for example 200 arrives as -56.
        this.myTeam = b.readByte();
        this.eloBefore = b.m_130242_();
        this.eloAfter = b.m_130242_();
        this.tierBefore = NetUtil.str(b, 96);
        this.tierAfter = NetUtil.str(b, 96);
        this.tierIndexBefore = b.m_130242_();
        this.tierIndexAfter = b.m_130242_();
        // These three fields use fixed-width writes without clamping, so negative values such as a
        // nextTierElo of -1 survive the round trip, unlike the clamped integers.
        this.tierColorAfter = b.readInt();
        this.progressAfter = b.readFloat();
        this.nextTierElo = b.readInt();
        this.zeni = b.m_130258_();
        // At most eight stat rows are read, matching the limit given in encode.
        this.stats = NetUtil.list(b, 8, Stat::read);
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(result);
        NetUtil.str(b, mode, 8);
        b.writeBoolean(ranked);
        NetUtil.str(b, arena, 64);
        // Scores, ratings and tier indexes are floored at 0 before writing, so an eloAfter of -5
        // is received as 0.
        b.m_130130_(Math.max(0, scoreA));
        b.m_130130_(Math.max(0, scoreB));
        b.writeByte(myTeam);
        b.m_130130_(Math.max(0, eloBefore));
        b.m_130130_(Math.max(0, eloAfter));
        NetUtil.str(b, tierBefore, 96);
        NetUtil.str(b, tierAfter, 96);
        b.m_130130_(Math.max(0, tierIndexBefore));
        b.m_130130_(Math.max(0, tierIndexAfter));
        b.writeInt(tierColorAfter);
        b.writeFloat(progressAfter);
        b.writeInt(nextTierElo);
        // The long total is also floored at 0 and uses its own codec pair, matched by the read in
        // the buffer constructor.
        b.m_130103_(Math.max(0L, zeni));
        NetUtil.list(b, stats, 8, (buf, s) -> s.write(buf));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier runs only on the client distribution, so the server never touches
        // ArenaClient; setPacketHandled is called on both sides either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ArenaClient.handleResult(this));
        ctx.get()
           .setPacketHandled(true);
    }
}
