/*
 * Carries one knockdown session event for an entity from server to client. The same eight fields
 * are written for every type, giving one fixed layout, and the buffer constructor reads them back
 * in the order encode writes them. handle passes the message to KnockdownClient only on the client
 * dist.
 */
package com.evsatec.net;

import com.evsatec.client.KnockdownClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Knockdown of an entity. type 0 starts it (ticks long, need presses to get up, falling along
 * dirX/dirZ), 1 updates the session's progress and time left, 2 ends it.
 */
public class KnockdownS2C {
    public final byte type;
    public final int entityId;
    /**
     * The session id is what ties a type 1 update or a type 2 end to the type 0 start of the same
     * knockdown.
     */
    public final int sessionId;
    public final int ticks;
    public final int need;
    public final float progress;
    /**
     * dirX and dirZ give the fall direction in the horizontal plane only; there is no vertical
     * component.
     */
    public final float dirX, dirZ;

    public KnockdownS2C(byte type, int entityId, int sessionId, int ticks, int need, float progress,
                        float dirX, float dirZ) {
        this.type = type;
        this.entityId = entityId;
        this.sessionId = sessionId;
        this.ticks = ticks;
        this.need = need;
        this.progress = progress;
        this.dirX = dirX;
        this.dirZ = dirZ;
    }

    public KnockdownS2C(FriendlyByteBuf b) {
        this.type = b.readByte();
        this.entityId = b.m_130242_();
        this.sessionId = b.m_130242_();
        this.ticks = b.m_130242_();
        this.need = b.m_130242_();
        this.progress = b.readFloat();
        this.dirX = b.readFloat();
        this.dirZ = b.readFloat();
    }

    /**
     * Keep this order in step with the buffer constructor, or the floats after the ints are read
     * from the wrong bytes.
     */
    public void encode(FriendlyByteBuf b) {
        b.writeByte(type);
        b.m_130130_(entityId);
        b.m_130130_(sessionId);
        b.m_130130_(ticks);
        b.m_130130_(need);
        b.writeFloat(progress);
        b.writeFloat(dirX);
        b.writeFloat(dirZ);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps KnockdownClient from being loaded on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KnockdownClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
