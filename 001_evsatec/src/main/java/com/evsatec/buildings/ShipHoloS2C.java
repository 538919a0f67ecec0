/*
 * Carries ship hologram state from server to client: universe, position, yaw, target and orbit
 * names, two flags and a stage are written by encode, read back in the same order by the buffer
 * constructor, then handed to ShipHologram on the client dist.
 */
package com.evsatec.buildings;

import com.evsatec.client.space.ShipHologram;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client ship hologram state. */
public record ShipHoloS2C(
        int universe, double x, double y, double z, float yaw,
        String target, String orbit, boolean placed, boolean parked, int stage
) {
    public ShipHoloS2C(FriendlyByteBuf b) {
        this(b.m_130242_(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(),
                b.m_130136_(64), b.m_130136_(64), b.readBoolean(), b.readBoolean(), b.m_130242_());
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130130_(universe);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeFloat(yaw);
        // A null target or orbit is sent as an empty string, so the receiver gets an empty string
        // rather than null; the 64 here must match the 64 read limit in the buffer constructor.
        b.m_130072_(target == null ? "" : target, 64);
        b.m_130072_(orbit == null ? "" : orbit, 64);
        b.writeBoolean(placed);
        b.writeBoolean(parked);
        b.m_130130_(stage);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ShipHologram.accept(this));
        context.get().setPacketHandled(true);
    }
}
