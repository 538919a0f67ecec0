/*
 * Carries a knockout bracket snapshot to the client, where handle passes it to
 * TournamentBracketScreen.handle. encode writes open, state, the names, then for each round its
 * match count followed by interleaved result and reason bytes, then the third-place fields and the
 * live match; the buffer constructor reads in that same order, which is not the field declaration
 * order. results and reasons are parallel arrays indexed by round then match, so encode needs each
 * reasons[r] to be at least as long as results[r].
 */
package com.evsatec.net;

import com.evsatec.client.TournamentBracketScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The knockout tree: slot names (empty = TBD), per-round results and
 * reasons, the third-place match, and which match is live right now.
 */
public class TournamentBracketS2C {

    public final boolean open;
    public final String[] names;               // slot occupants, "" = empty
    public final byte[][] results;             // [round][match]
    public final byte[][] reasons;             // [round][match]
    public final boolean third;
    public final byte thirdResult;
    public final byte thirdReason;
    public final int liveRound;                // -1 = none
    public final int liveIndex;
    public final boolean liveThird;
    public final byte state;

    public TournamentBracketS2C(boolean open, String[] names, byte[][] results, byte[][] reasons,
                                boolean third, byte thirdResult, byte thirdReason, int liveRound,
                                int liveIndex, boolean liveThird, byte state) {
        this.open = open;
        this.names = names;
        this.results = results;
        this.reasons = reasons;
        this.third = third;
        this.thirdResult = thirdResult;
        this.thirdReason = thirdReason;
        this.liveRound = liveRound;
        this.liveIndex = liveIndex;
        this.liveThird = liveThird;
        this.state = state;
    }

    public TournamentBracketS2C(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        // state is read second, right after open, because encode writes it in that place.
        this.state = buf.readByte();
        // Reader caps are 256 names, 8 rounds and 128 matches per round.
        final int size = Math.min(256, buf.m_130242_());
        this.names = new String[size];
        for (int i = 0; i < size; i++) {
            this.names[i] = buf.m_130136_(32);
        }
        final int rounds = Math.min(8, buf.m_130242_());
        this.results = new byte[rounds][];
        this.reasons = new byte[rounds][];
        for (int r = 0; r < rounds; r++) {
            final int n = Math.min(128, buf.m_130242_());
            this.results[r] = new byte[n];
            this.reasons[r] = new byte[n];
            // Each match's result and reason arrive as two adjacent bytes, matching the
            // interleaving in encode.
            for (int i = 0; i < n; i++) {
                this.results[r][i] = buf.readByte();
                this.reasons[r][i] = buf.readByte();
            }
        }
        this.third = buf.readBoolean();
        this.thirdResult = buf.readByte();
        this.thirdReason = buf.readByte();
        // liveRound is sent shifted up by one so -1 (no live match) goes out as 0; subtracting one
        // restores it, for example round 2 is sent as 3 and read as 2.
        this.liveRound = buf.m_130242_() - 1;
        this.liveIndex = buf.m_130242_();
        this.liveThird = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.writeByte(state);
        buf.m_130130_(names.length);
        for (String n : names) {
            // Null names go out as "" and names over 32 characters are cut to their first 32,
            // matching the reader's bound of 32.
            buf.m_130072_(n == null ? "" : (n.length() > 32 ? n.substring(0, 32) : n), 32);
        }
        buf.m_130130_(results.length);
        for (int r = 0; r < results.length; r++) {
            buf.m_130130_(results[r].length);
            for (int i = 0; i < results[r].length; i++) {
                buf.writeByte(results[r][i]);
                buf.writeByte(reasons[r][i]);
            }
        }
        buf.writeBoolean(third);
        buf.writeByte(thirdResult);
        buf.writeByte(thirdReason);
        buf.m_130130_(liveRound + 1);
        // A negative liveIndex is sent as 0, so a -1 arrives as 0; liveRound, not liveIndex,
        // carries the no-live-match case.
        buf.m_130130_(Math.max(0, liveIndex));
        buf.writeBoolean(liveThird);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TournamentBracketScreen.handle(this));
        context.get().setPacketHandled(true);
    }
}
