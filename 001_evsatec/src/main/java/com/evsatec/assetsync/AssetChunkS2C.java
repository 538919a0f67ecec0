/*
 * Carries a slice of one asset file, named by its sha1, from server to client, along with the
 * transfer id, the slice's byte offset and the file's total size. The fields are read in the order
 * encode writes them. On the client, handle passes the slice to ClientAssets.onChunk.
 */
package com.evsatec.assetsync;

import com.evsatec.client.assetsync.ClientAssets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class AssetChunkS2C {
    public final int transfer;
    public final String sha1;
    public final int offset;
    public final int total;
    public final byte[] data;

    public AssetChunkS2C(int transfer, String sha1, int offset, int total, byte[] data) {
        this.transfer = transfer;
        this.sha1 = sha1;
        this.offset = offset;
        this.total = total;
        this.data = data;
    }

    public AssetChunkS2C(FriendlyByteBuf buf) {
        this.transfer = buf.m_130242_();
        this.sha1 = buf.m_130136_(40);
        this.offset = buf.m_130242_();
        this.total = buf.m_130242_();
        // The limit is CHUNK plus 16 bytes, that is 65,552, so a 64 KiB slice fits.
        this.data = buf.m_130101_(AssetNetwork.CHUNK + 16);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(transfer);
        buf.m_130072_(sha1, 40);
        buf.m_130130_(offset);
        buf.m_130130_(total);
        buf.m_130087_(data);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientAssets.onChunk(this));
        context.get().setPacketHandled(true);
    }
}
