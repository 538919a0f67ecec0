package com.evsatec.combos;

import com.evsatec.client.combos.HeavyClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client heavy-attack trigger: the entity that fired it plus the {@code source} and slot
 * {@code index}, handed to the client heavy-attack handler.
 */
public final class HeavyFxS2C {

    public final int entityId;    // the entity that fired it
    public final String source;   // source token, at most 96 characters on the wire
    public final int index;       // slot index within that source

    public HeavyFxS2C(int entityId, String source, int index) {
        this.entityId = entityId;
        this.source = source == null ? "" : source;
        this.index = index;
    }

    public HeavyFxS2C(FriendlyByteBuf buf) {
        // The read order matches encode: entity id, source, index.
        this.entityId = buf.m_130242_();
        this.source = buf.m_130136_(96);
        this.index = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        // Cut to 96 characters to match the reader's limit of 96.
        buf.m_130072_(source.length() > 96 ? source.substring(0, 96) : source, 96);
        // A negative index is sent as 0. The decoder does not clamp it.
        buf.m_130130_(Math.max(0, index));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps HeavyClient referenced only on the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> HeavyClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
