package com.evsatec.mining.net;

import com.evsatec.client.mining.MiningClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Mining world effect: type 0 starts a meteor shower lasting seconds, type 1 is a meteor impact
 * at (x, y, z).
 */
public class MiningFxS2C {

    public final byte type;
    public final int seconds;
    public final double x;
    public final double y;
    public final double z;

    public MiningFxS2C(byte type, int seconds, double x, double y, double z) {
        this.type = type;
        this.seconds = seconds;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public MiningFxS2C(FriendlyByteBuf buf) {
        // Read in the same order encode writes.
        this.type = buf.readByte();
        this.seconds = buf.m_130242_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        // A negative duration is sent as 0.
        buf.m_130130_(Math.max(0, seconds));
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The client handler sits behind a dist check, so a dedicated server never touches
        // MiningClient.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MiningClient.handleFx(this));
        ctx.get().setPacketHandled(true);
    }
}
