/*
 * Sends one rift event from server to client: a type code, a session id, a position, a tick count
 * and two entity ids. RiftFx.handle consumes the event on the client. encode and the buffer
 * constructor use the same fixed field order, and every field is always sent whatever the type.
 */
package com.evsatec.net;

import com.evsatec.client.RiftFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class RiftS2C {
    /**
     * Type codes carried in the first byte. Nothing in this class checks that a received type is
     * one of them.
     */
    public static final byte START = 0;
    public static final byte END = 1;
    public static final byte CRACK = 2;
    public static final byte ARRIVE = 3;
    public static final byte EXIT = 4;
    public static final byte BACK = 5;
    public static final byte CANCEL = 6;
    public static final byte TEAR = 7;
    public static final byte TEAR_END = 8;

    public final byte type;
    public final int sessionId;
    public final double x;
    public final double y;
    public final double z;
    public final int ticks;
    public final int entityA;
    public final int entityB;

    public RiftS2C(byte type, int sessionId, double x, double y, double z, int ticks,
                   int entityA, int entityB) {
        this.type = type;
        this.sessionId = sessionId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.ticks = ticks;
        this.entityA = entityA;
        this.entityB = entityB;
    }

    /**
     * Position is read as three full doubles. The session id, ticks and both entity ids use the
     * int pair m_130242_ and m_130130_.
     */
    public RiftS2C(FriendlyByteBuf b) {
        this.type = b.readByte();
        this.sessionId = b.m_130242_();
        this.x = b.readDouble();
        this.y = b.readDouble();
        this.z = b.readDouble();
        this.ticks = b.m_130242_();
        this.entityA = b.m_130242_();
        this.entityB = b.m_130242_();
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(type);
        b.m_130130_(sessionId);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.m_130130_(ticks);
        b.m_130130_(entityA);
        b.m_130130_(entityB);
    }

    /**
     * RiftFx runs only on the client; the packet is marked handled either way.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RiftFx.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
