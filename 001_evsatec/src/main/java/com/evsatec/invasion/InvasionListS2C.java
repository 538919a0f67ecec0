/*
 * A list of invasion entries sent to the client, each with its planet, type, tier, wave progress,
 * player count and a purge flag. of() copies the given entries into the message's own list.
 * encode() writes a count and then each entry in field order, and the buffer constructor reads
 * them back in that order. The handler then passes the message to InvasionClient.onList on the
 * client.
 */
package com.evsatec.invasion;

import com.evsatec.client.invasion.InvasionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class InvasionListS2C {

    private static final int MAX = 16;

    public final List<Entry> entries;

    public record Entry(int id, String planetName, String typeKey, int tier, int wave,
                        int totalWaves, int players, boolean purge) {}

    private InvasionListS2C() {
        this.entries = new ArrayList<>();
    }

    public static InvasionListS2C of(List<Entry> entries) {
        InvasionListS2C msg = new InvasionListS2C();
        msg.entries.addAll(entries);
        return msg;
    }

    public InvasionListS2C(FriendlyByteBuf buf) {
        // At most MAX (16) entries are read, and encode() writes at most the first 16, so a list
        // of 20 arrives holding only its first 16.
        int n = Math.min(MAX, buf.m_130242_());
        this.entries = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            entries.add(new Entry(buf.m_130242_(), buf.m_130136_(256), buf.m_130136_(32), buf.readByte(),
                    buf.readByte(), buf.readByte(), buf.readByte(), buf.readBoolean()));
        }
    }

    public void encode(FriendlyByteBuf buf) {
        int n = Math.min(MAX, entries.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Entry e = entries.get(i);
            buf.m_130130_(e.id());
            buf.m_130072_(e.planetName(), 256);
            buf.m_130072_(e.typeKey(), 32);
            // tier, wave, totalWaves and players are single bytes, so only values from -128 to 127
            // arrive unchanged.
            buf.writeByte(e.tier());
            buf.writeByte(e.wave());
            buf.writeByte(e.totalWaves());
            buf.writeByte(e.players());
            buf.writeBoolean(e.purge());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InvasionClient.onList(this));
        ctx.get().setPacketHandled(true);
    }
}
