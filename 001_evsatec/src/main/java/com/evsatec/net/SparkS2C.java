/*
 * Switches a per-entity effect on or off on the client, with a colour and a slowdown factor, and
 * passes the packet to SparkingClient.onServer. The four fields travel in a fixed order: entity
 * id, flag, colour, slowdown.
 */
package com.evsatec.net;

import com.evsatec.client.SparkingClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SparkS2C {
    public final int entityId;
    public final boolean on;
    /**
     * Sent as a full four-byte int, so all 32 bits arrive unchanged.
     */
    public final int rgb;
    public final float slowdown;

    public SparkS2C(int entityId, boolean on, int rgb, float slowdown) {
        this.entityId = entityId;
        this.on = on;
        this.rgb = rgb;
        this.slowdown = slowdown;
    }

    public SparkS2C(FriendlyByteBuf buffer) {
        this.entityId = buffer.m_130242_();
        this.on = buffer.readBoolean();
        this.rgb = buffer.readInt();
        this.slowdown = buffer.readFloat();
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.writeBoolean(on);
        buffer.writeInt(rgb);
        buffer.writeFloat(slowdown);
    }

    /**
     * SparkingClient runs only on the client; handling is acknowledged on both sides.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SparkingClient.onServer(this));
        supplier.get().setPacketHandled(true);
    }
}
