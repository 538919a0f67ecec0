/*
 * Server-to-client barrier event. It carries a type code, entity and session ids, a tick count, a
 * color, hp, a position and a flag byte. These are written and read in one fixed order, and handle
 * forwards the event to BarrierClient.handle on the client only.
 */
package com.evsatec.net;

import com.evsatec.client.BarrierClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class BarrierS2C {

    /**
     * Codes for the type field.
     */
    public static final byte CHARGE = 0;
    public static final byte START = 1;
    public static final byte HIT = 2;
    public static final byte END = 3;

    /**
     * END_FADE, END_BURST and END_BREAK reuse the byte values 0 to 2 of the type codes. They form
     * a separate set and cannot be told apart from type codes by value alone.
     */
    public static final byte END_FADE = 0;
    public static final byte END_BURST = 1;
    public static final byte END_BREAK = 2;

    public final byte type;
    public final int entityId;
    public final int sessionId;
    public final int ticks;
    public final int color;
    public final float hp;
    public final float x;
    public final float y;
    public final float z;
    public final byte flag;

    public BarrierS2C(byte type, int entityId, int sessionId, int ticks, int color, float hp,
                      float x, float y, float z, byte flag) {
        this.type = type;
        this.entityId = entityId;
        this.sessionId = sessionId;
        this.ticks = ticks;
        this.color = color;
        this.hp = hp;
        this.x = x;
        this.y = y;
        this.z = z;
        this.flag = flag;
    }

    public BarrierS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.entityId = buf.m_130242_();
        this.sessionId = buf.m_130242_();
        this.ticks = buf.m_130242_();
        // Color travels as a full four-byte int, so all 32 bits survive, including the top byte.
        // The ids and ticks go through m_130130_ instead.
        this.color = buf.readInt();
        this.hp = buf.readFloat();
        // hp and the position are four-byte floats, 16 bytes in all, read back in the order encode
        // writes them.
        this.x = buf.readFloat();
        this.y = buf.readFloat();
        this.z = buf.readFloat();
        this.flag = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.m_130130_(entityId);
        buf.m_130130_(sessionId);
        buf.m_130130_(ticks);
        buf.writeInt(color);
        buf.writeFloat(hp);
        buf.writeFloat(x);
        buf.writeFloat(y);
        buf.writeFloat(z);
        buf.writeByte(flag);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BarrierClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
