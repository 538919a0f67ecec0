package com.evsatec.heist;

import com.evsatec.client.heist.HeistClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Position sample of a heist's artifact carrier: heist id, dimension id and the point. */
public class HeistTrackS2C {
    public final String id;
    public final String dim;
    public final double x;
    public final double y;
    public final double z;

    public HeistTrackS2C(String id, String dim, double x, double y, double z) {
        // Nulls become "", so encode always has a string to write.
        this.id = id == null ? "" : id;
        this.dim = dim == null ? "" : dim;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Reads fields in exactly the order encode writes them.
     */
    public HeistTrackS2C(FriendlyByteBuf buf) {
        this.id = buf.m_130136_(64);
        this.dim = buf.m_130136_(256);
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(id, 64);
        buf.m_130072_(dim, 256);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // Routing through DistExecutor keeps HeistClient from being loaded on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HeistClient.onTrack(this));
        context.get().setPacketHandled(true);
    }
}
