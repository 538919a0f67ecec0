/*
 * Sends the client what the work preview draws: whether there is a guild, its color, territory
 * entries packed as longs, zones of four ints each, a `gap` value and a reason component. Both
 * ends cap the lists, at 4096 territory entries and 512 zones, and write the capped count first.
 * The entries follow the count in the same order on write and read. On the client, `handle` passes
 * the result to `GwClient.handlePreview`.
 */
package com.evsatec.guildworks.net;

import com.evsatec.client.guildworks.GwClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The work preview's payload (S2C): the guild's territory, candidate zones and
 * the reason the candidate can't be built.
 */
public class GwPreviewS2C {
    public final boolean hasGuild;
    /** Guild color. */
    public final int guildColor;
    /** Territory entries, packed as longs. */
    public final List<Long> territory;
    /** Zones, four ints each. */
    public final List<int[]> zones;
    public final int gap;
    /** Why the candidate can't be built. */
    public final Component reason;

    /**
     * The lists are stored as given, not copied; `encode` reads from them directly.
     */
    public GwPreviewS2C(boolean hasGuild, int guildColor, List<Long> territory,
                        List<int[]> zones, int gap, Component reason) {
        this.hasGuild = hasGuild;
        this.guildColor = guildColor;
        this.territory = territory;
        this.zones = zones;
        this.gap = gap;
        this.reason = reason;
    }

    public GwPreviewS2C(FriendlyByteBuf buf) {
        this.hasGuild = buf.readBoolean();
        this.guildColor = buf.readInt();
        // list sizes are capped on both ends of the wire
        int tn = Math.min(buf.m_130242_(), 4096);
        this.territory = new ArrayList<>(tn);
        for (int i = 0; i < tn; i++) {
            // Each territory entry is one long.
            territory.add(buf.readLong());
        }
        int zn = Math.min(buf.m_130242_(), 512);
        this.zones = new ArrayList<>(zn);
        for (int i = 0; i < zn; i++) {
            // The four ints are read in the same index order that `encode` writes them.
            zones.add(new int[]{buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt()});
        }
        this.gap = buf.m_130242_();
        this.reason = buf.m_130238_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(hasGuild);
        buf.writeInt(guildColor);
        // Entries past the cap are dropped. For example, 5000 territory entries send a count of
        // 4096 and only the first 4096 longs.
        int tn = Math.min(territory.size(), 4096);
        buf.m_130130_(tn);
        for (int i = 0; i < tn; i++) {
            buf.writeLong(territory.get(i));
        }
        int zn = Math.min(zones.size(), 512);
        buf.m_130130_(zn);
        for (int i = 0; i < zn; i++) {
            // Each zone array must hold at least four ints; any after the fourth are not sent.
            int[] z = zones.get(i);
            for (int k = 0; k < 4; k++) {
                buf.writeInt(z[k]);
            }
        }
        buf.m_130130_(gap);
        // The reason is written last, after `gap`, matching the read order.
        buf.m_130083_(reason);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GwClient.handlePreview(this));
        ctx.get().setPacketHandled(true);
    }
}
