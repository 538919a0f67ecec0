/*
 * Carries one presentation effect from server to a single client: a kind byte, a position and a
 * float value. The buffer constructor reads the fields in the same order encode writes them.
 * handle passes the message to HeistClient.onFx only when running on the client, then marks the
 * packet handled.
 */
package com.evsatec.heist;

import com.evsatec.client.heist.HeistClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** One-shot presentation effect for one player. */
public class HeistFxS2C {

    public static final byte RADAR = 0, GOT = 1, LOST = 2, DELIVERED = 3, REVEAL = 4;

    public final byte kind;
    public final double x;
    public final double y;
    public final double z;
    public final float value;

    public HeistFxS2C(byte kind, double x, double y, double z, float value) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.z = z;
        this.value = value;
    }

    public HeistFxS2C(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.value = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        // A NaN or infinite value is sent as 0, so the receiver always decodes a finite float.
        buf.writeFloat(Float.isFinite(value) ? value : 0f);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HeistClient.onFx(this));
        context.get().setPacketHandled(true);
    }
}
