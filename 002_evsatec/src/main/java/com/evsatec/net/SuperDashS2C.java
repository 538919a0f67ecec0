/*
 * Carries one dash event from the server to the client, where handle passes it to
 * SuperDashClient.handle. The buffer constructor reads the fields back in exactly the order encode
 * writes them, and the buffer holds no field markers, so a change to either method has to be made
 * in both. The six-argument constructor just calls the seven-argument one with a colour of 0.
 */
package com.evsatec.net;

import com.evsatec.client.SuperDashClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SuperDashS2C {
    public static final byte START = 0, IMPACT = 1, END = 2;
    /**
     * HIT, BLOCKED and EVADED take the values 0 to 2, and STOPPED and INTERRUPTED reuse 0 and add
     * 3, so a result byte of 0 alone does not say which of these sets it belongs to.
     */
    public static final byte HIT = 0, BLOCKED = 1, EVADED = 2;
    public static final byte STOPPED = 0, INTERRUPTED = 3;

    public final byte type;
    public final int entityId;
    public final int targetId;
    public final float speed;
    public final int ticks;
    public final byte result;
    public final int rgb;

    public SuperDashS2C(byte type, int entityId, int targetId, float speed, int ticks, byte result) {
        this(type, entityId, targetId, speed, ticks, result, 0);
    }

    public SuperDashS2C(byte type, int entityId, int targetId, float speed, int ticks, byte result, int rgb) {
        this.type = type;
        this.entityId = entityId;
        this.targetId = targetId;
        this.speed = speed;
        this.ticks = ticks;
        this.result = result;
        // Only the low 24 bits are kept, here and on read, so an alpha byte is dropped: 0xFF123456
        // is stored as 0x123456.
        this.rgb = rgb & 0xFFFFFF;
    }

    public SuperDashS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.entityId = buf.m_130242_();
        this.targetId = buf.m_130242_();
        this.speed = buf.readFloat();
        this.ticks = buf.m_130242_();
        this.result = buf.readByte();
        this.rgb = buf.readInt() & 0xFFFFFF;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.m_130130_(entityId);
        buf.m_130130_(targetId);
        buf.writeFloat(speed);
        buf.m_130130_(ticks);
        buf.writeByte(result);
        buf.writeInt(rgb);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier means SuperDashClient is only reached on the client side; the packet
        // is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SuperDashClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
