/*
 * Sends an entity id and a limit to the client. On the client dist only, handle passes both values
 * to StyleClient.hold.
 */
package com.evsatec.realms;

import com.evsatec.client.styles.StyleClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: a hold limit for an entity; values below -1 are sent as -1. */
public class UltHoldS2C {
    public final int entityId;
    public final int limit;

    public UltHoldS2C(int entityId, int limit) {
        this.entityId = entityId;
        this.limit = limit;
    }

    public UltHoldS2C(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.limit = buf.m_130242_() - 1;  // encoded +1 so -1 stays non-negative
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        // Clamping and then adding one shifts the range starting at -1 to start at 0. Limit -5 is
        // sent as 0 and decodes to -1; limit 3 is sent as 4 and decodes to 3.
        buf.m_130130_(Math.max(-1, limit) + 1);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                StyleClient.hold(entityId, limit));
        context.get().setPacketHandled(true);
    }
}
