package com.evsatec.buildings;

import com.evsatec.client.buildings.ShipLiftFx;
import com.evsatec.client.buildings.ShipSequence;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C trigger for a hangar sequence, handled on the client by
 * {@link ShipSequence} and {@link ShipLiftFx}.
 */
public record ShipSequenceS2C(int kind, int ticks, double x, double y, double z) {

    public ShipSequenceS2C(FriendlyByteBuf b) {
        // The read order mirrors encode. kind travels as one unsigned byte, so only 0–255 survive.
        this(b.readUnsignedByte(), b.m_130242_(), b.readDouble(), b.readDouble(), b.readDouble());
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(kind);
        b.m_130130_(ticks);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
    }

    public void handle(Supplier<NetworkEvent.Context> c) {
        // Runs only on the client. Elsewhere the packet is just marked handled.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // Kind 6 goes only to the lift effect, kind 0 to both handlers.
            if (kind == 6 || kind == 0) ShipLiftFx.accept(this);
            // Every kind other than 6, including 0, reaches ShipSequence.
            if (kind != 6) ShipSequence.accept(this);
        });
        c.get().setPacketHandled(true);
    }
}
