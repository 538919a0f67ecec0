/*
 * Sends a list of player locations from server to client. Each player has a UUID, a name, a
 * universe number, a planet id, an in-space flag, x and z ints and a dimension string. Entry.write
 * and Entry.read handle one record in a fixed field order. encode and the buffer constructor frame
 * the records with a count capped at MAX. handle gives the result to ClientGalaxy.handlePresence
 * on the client only.
 */
package com.evsatec.space;

import com.evsatec.client.space.ClientGalaxy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * (Server → Client) — multiplayer presence: where each listed player currently is.
 */
public class PresenceS2C {

    private static final int MAX = 500;

    /**
     * The field order in write must match the argument order in read. The universe travels as a
     * single byte, and the name, planet id and dimension strings are bounded by limits of 32, 64
     * and 128.
     */
    public record Entry(UUID id, String name, int universe, String planetId, boolean inSpace,
                        int x, int z, String dimension) {
        void write(FriendlyByteBuf buf) {
            buf.m_130077_(id);
            buf.m_130072_(name, 32);
            buf.writeByte(universe);
            buf.m_130072_(planetId, 64);
            buf.writeBoolean(inSpace);
            buf.writeInt(x);
            buf.writeInt(z);
            buf.m_130072_(dimension, 128);
        }

        static Entry read(FriendlyByteBuf buf) {
            return new Entry(buf.m_130259_(), buf.m_130136_(32), buf.readByte(),
                    buf.m_130136_(64), buf.readBoolean(),
                    buf.readInt(), buf.readInt(), buf.m_130136_(128));
        }
    }

    public final List<Entry> players;

    public PresenceS2C(List<Entry> players) {
        this.players = players;
    }

    public PresenceS2C(FriendlyByteBuf buf) {
        // The read side applies the same MAX cap, so the list never grows beyond 500 entries.
        int n = Math.min(MAX, buf.m_130242_());
        List<Entry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(Entry.read(buf));
        this.players = list;
    }

    public void encode(FriendlyByteBuf buf) {
        // Entries beyond MAX are dropped: 700 players send a count of 500, followed by the first
        // 500 entries in list order.
        int n = Math.min(MAX, players.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) players.get(i).write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The double lambda keeps the client-only ClientGalaxy class from being touched outside
        // the client distribution. The packet is still marked handled there.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientGalaxy.handlePresence(this));
        context.get().setPacketHandled(true);
    }
}
