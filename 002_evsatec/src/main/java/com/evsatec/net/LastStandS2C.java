/*
 * Carries one last stand session event for an entity from server to client. The same seven fields
 * are written for every type, and the buffer constructor reads them in the order encode writes
 * them. handle passes the message to LastStandClient only on the client dist.
 */
package com.evsatec.net;

import com.evsatec.client.LastStandClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Last stand of an entity. type 0 starts it (flag 1 = knockdown variant), 1 updates the session's
 * progress and time left, 2 ends it (flag 1 = survived).
 */
public class LastStandS2C {
    public final byte type;
    public final int entityId;
    public final int sessionId;
    public final int ticks;
    public final int need;
    public final float progress;
    /**
     * Its meaning depends on type: on a start, 1 marks the knockdown variant; on an end, 1 means
     * the entity survived.
     */
    public final byte flag;

    public LastStandS2C(byte type, int entityId, int sessionId, int ticks, int need, float progress, byte flag) {
        this.type = type;
        this.entityId = entityId;
        this.sessionId = sessionId;
        this.ticks = ticks;
        this.need = need;
        this.progress = progress;
        this.flag = flag;
    }

    public LastStandS2C(FriendlyByteBuf b) {
        this.type = b.readByte();
        this.entityId = b.m_130242_();
        this.sessionId = b.m_130242_();
        this.ticks = b.m_130242_();
        this.need = b.m_130242_();
        this.progress = b.readFloat();
        this.flag = b.readByte();
    }

    /**
     * Field order must match the buffer constructor exactly; the single flag byte is last on both
     * sides.
     */
    public void encode(FriendlyByteBuf b) {
        b.writeByte(type);
        b.m_130130_(entityId);
        b.m_130130_(sessionId);
        b.m_130130_(ticks);
        b.m_130130_(need);
        b.writeFloat(progress);
        b.writeByte(flag);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps LastStandClient from being loaded on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LastStandClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
