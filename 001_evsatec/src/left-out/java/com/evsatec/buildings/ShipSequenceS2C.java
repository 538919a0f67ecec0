/*
 * Carries a ship sequence cue from server to client: encode writes kind, ticks and position, the
 * buffer constructor reads them back in the same order, and handle passes the record to
 * ShipSequence only on the client dist.
 */
package com.evsatec.buildings;

import com.evsatec.client.buildings.ShipSequence;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client ship sequence cue: kind, duration in ticks and position. */
public record ShipSequenceS2C(int kind, int ticks, double x, double y, double z) {
    public ShipSequenceS2C(FriendlyByteBuf b) {
        // Kind is written as one byte and read back unsigned, so only values 0..255 arrive
        // unchanged.
        this(b.readUnsignedByte(), b.m_130242_(), b.readDouble(), b.readDouble(), b.readDouble());
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(kind);
        b.m_130130_(ticks);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ShipSequence.accept(this));
        context.get().setPacketHandled(true);
    }
}
