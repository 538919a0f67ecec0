/*
 * Carries one piece of an armor3d bundle from server to client, tagged with a transfer id, its
 * index and the total piece count. The buffer constructor reads the fields in the order encode
 * writes them. On the client, handle passes the piece to Armor3DClient.onChunk.
 */
package com.evsatec.armor3d;

import com.evsatec.client.armor3d.Armor3DClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class Armor3DChunkS2C {
    public final int transfer;
    public final int index;
    public final int total;
    public final byte[] data;

    public Armor3DChunkS2C(int transfer, int index, int total, byte[] data) {
        this.transfer = transfer;
        this.index = index;
        this.total = total;
        this.data = data;
    }

    public Armor3DChunkS2C(FriendlyByteBuf buf) {
        this.transfer = buf.m_130242_();
        this.index = buf.m_130242_();
        this.total = buf.m_130242_();
        // The read limit is CHUNK plus 1024 bytes of margin, so pieces from A3Bundle.split, which
        // are at most 900,000 bytes, fit.
        this.data = buf.m_130101_(A3Bundle.CHUNK + 1024);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(transfer);
        buf.m_130130_(index);
        buf.m_130130_(total);
        buf.m_130087_(data);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> Armor3DClient.onChunk(this));
        context.get().setPacketHandled(true);
    }
}
