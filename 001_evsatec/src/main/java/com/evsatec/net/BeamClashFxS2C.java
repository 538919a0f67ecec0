/*
 * Server-to-client effect packet for a clash with two sides, A and B. It holds a type code, a
 * clash id, a position, a second vector, a color and owner id per side, an advantage, a winner
 * byte and an age. encode and the buffer constructor share one field order, and handle forwards
 * the packet to BeamClashFx.handle on the client only.
 */
package com.evsatec.net;

import com.evsatec.client.BeamClashFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class BeamClashFxS2C {

    /**
     * Values for type.
     */
    public static final byte START = 0;
    public static final byte STATE = 1;
    public static final byte END = 2;

    public final byte type;
    public final int clashId;
    public final double x;
    public final double y;
    public final double z;
    public final float ax;
    public final float ay;
    public final float az;
    public final int colorA;
    public final int colorB;
    public final int ownerA;
    public final int ownerB;
    public final float advantage;
    public final byte winner;
    public final int age;

    public BeamClashFxS2C(byte type, int clashId, double x, double y, double z,
                          float ax, float ay, float az, int colorA, int colorB,
                          int ownerA, int ownerB, float advantage, byte winner, int age) {
        this.type = type;
        this.clashId = clashId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
        this.colorA = colorA;
        this.colorB = colorB;
        this.ownerA = ownerA;
        this.ownerB = ownerB;
        this.advantage = advantage;
        this.winner = winner;
        this.age = age;
    }

    public BeamClashFxS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        // clashId is a plain four-byte int, while the owner ids and age go through the m_130242_
        // and m_130130_ pair. Each field must keep the same method pair on both sides.
        this.clashId = buf.readInt();
        // The position keeps double precision at 8 bytes per axis, 24 in all, while ax, ay and az
        // are 4-byte floats. The fixed-width fields total 54 bytes (1+4+24+12+8+4+1) before the
        // three m_130130_ fields.
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.ax = buf.readFloat();
        this.ay = buf.readFloat();
        this.az = buf.readFloat();
        this.colorA = buf.readInt();
        this.colorB = buf.readInt();
        this.ownerA = buf.m_130242_();
        this.ownerB = buf.m_130242_();
        this.advantage = buf.readFloat();
        this.winner = buf.readByte();
        this.age = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.writeInt(clashId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(ax);
        buf.writeFloat(ay);
        buf.writeFloat(az);
        buf.writeInt(colorA);
        buf.writeInt(colorB);
        buf.m_130130_(ownerA);
        buf.m_130130_(ownerB);
        buf.writeFloat(advantage);
        buf.writeByte(winner);
        buf.m_130130_(age);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BeamClashFx.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
