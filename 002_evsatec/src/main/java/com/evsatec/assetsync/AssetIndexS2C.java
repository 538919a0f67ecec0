/*
 * Carries the asset index from server to client: a transfer mode, a list of file entries with key,
 * SHA-1 and size, and the index JSON, which travels gzip-compressed through IndexCodec. The
 * decoding constructor reads fields in the same order encode writes them, then hands the message
 * to the client asset code on the main thread.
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

/** S->C: índice de archivos de assets + modo de transferencia.
 * El índice JSON va comprimido. */
public class AssetIndexS2C {
    public record Entry(String key, String sha1, int size) {}

    public final int transfer;
    public final java.util.List<Entry> entries;
    public final String index; // JSON del índice, descomprimido

    public AssetIndexS2C(int transfer, java.util.List<Entry> entries, String index) {
        this.transfer = transfer;
        this.entries = entries;
        this.index = index;
    }

    public AssetIndexS2C(FriendlyByteBuf buf) {
        this.transfer = buf.m_130242_();
        // Clamped to MAX_ENTRIES, and encode clamps the same way, so a list of 5000 entries is
        // written and read back as 4096.
        int n = Math.min(buf.m_130242_(), AssetNetwork.MAX_ENTRIES);
        this.entries = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++)
            entries.add(new Entry(buf.m_130136_(200), buf.m_130136_(40), buf.m_130242_()));
        this.index = IndexCodec.unpack(buf.m_130101_(AssetNetwork.MAX_INDEX_PACKED),
                AssetNetwork.MAX_INDEX);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(transfer);
        int n = Math.min(entries.size(), AssetNetwork.MAX_ENTRIES);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Entry e = entries.get(i);
            buf.m_130072_(e.key(), 200);
            buf.m_130072_(e.sha1(), 40);
            buf.m_130130_(e.size());
        }
        byte[] packed = IndexCodec.pack(index);
        // An index whose compressed form exceeds MAX_INDEX_PACKED is replaced by an empty object
        // instead of being sent oversized.
        if (packed.length > AssetNetwork.MAX_INDEX_PACKED) packed = IndexCodec.pack("{}");
        buf.m_130087_(packed);
    }

    public void handle(java.util.function.Supplier<NetworkEvent.Context> ctx) {
        // The callback only runs on the client distribution.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAssets.onIndex(this));
        ctx.get().setPacketHandled(true);
    }
}
