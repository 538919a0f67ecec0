package com.evsatec.net;

import com.evsatec.client.SparkingLimitClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sparking Limit state of an entity: on or off, whether this is the fresh activation (which plays
 * the burst), its colour and how many ticks it lasts.
 */
public class LimitS2C {
    public final int entityId;
    public final boolean on;
    public final boolean fresh;
    public final int rgb;
    public final int ticks;

    public LimitS2C(int entityId, boolean on, boolean fresh, int rgb, int ticks) {
        this.entityId = entityId;
        this.on = on;
        this.fresh = fresh;
        this.rgb = rgb;
        this.ticks = ticks;
    }

    /**
     * Field order must stay identical to encode.
     */
    public LimitS2C(FriendlyByteBuf b) {
        this.entityId = b.m_130242_();
        this.on = b.readBoolean();
        this.fresh = b.readBoolean();
        this.rgb = b.readInt();
        this.ticks = b.m_130242_();
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130130_(entityId);
        b.writeBoolean(on);
        b.writeBoolean(fresh);
        b.writeInt(rgb);
        b.m_130130_(ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Runs only on the client dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SparkingLimitClient.onServer(this));
        ctx.get().setPacketHandled(true);
    }
}
