/*
 * Carries a server-to-client list of asset entries (key, sha1, size) plus an index string, all
 * under one transfer id. The buffer constructor reads the fields in exactly the order encode
 * writes them. On the client, handle passes the decoded packet to ClientAssets.onIndex.
 */
package com.evsatec.assetsync;

import com.evsatec.client.assetsync.ClientAssets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class AssetIndexS2C {
    public record Entry(String key, String sha1, int size) {}

    public final int transfer;
    public final List<Entry> entries;
    public final String index;

    public AssetIndexS2C(int transfer, List<Entry> entries, String index) {
        this.transfer = transfer;
        this.entries = entries;
        this.index = index;
    }

    public AssetIndexS2C(FriendlyByteBuf buf) {
        this.transfer = buf.m_130242_();
        // The count is clamped to MAX_ENTRIES the same way encode clamps it, so a list of 5000
        // entries arrives as its first 4096.
        int n = Math.min(buf.m_130242_(), AssetNetwork.MAX_ENTRIES);
        this.entries = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            entries.add(new Entry(buf.m_130136_(200), buf.m_130136_(40), buf.m_130242_()));
        }
        this.index = buf.m_130136_(AssetNetwork.MAX_INDEX);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(transfer);
        int n = Math.min(entries.size(), AssetNetwork.MAX_ENTRIES);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Entry e = entries.get(i);
            // These limits of 200 and 40 must stay equal to the ones the reading constructor
            // passes for the same fields.
            buf.m_130072_(e.key(), 200);
            buf.m_130072_(e.sha1(), 40);
            buf.m_130130_(e.size());
        }
        buf.m_130072_(index, AssetNetwork.MAX_INDEX);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientAssets.onIndex(this));
        context.get().setPacketHandled(true);
    }
}
