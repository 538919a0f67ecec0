/*
 * Carries one beat of a final-blow sequence to clients: START and END bracket the sequence, and
 * LAUNCH and LAND mark the steps between. Each beat has a duration, a point, a heading and a
 * color. Every message has the same fixed layout, written by encode and read back in the same
 * order by the buffer constructor. handle passes it to FinalBlowClient on the client only.
 */
package com.evsatec.fight;

import com.evsatec.client.FinalBlowClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: one step of the final blow sequence. type START/END open and
 * close the sequence; LAUNCH and LAND mark the beats in between. Handled by
 * FinalBlowClient.
 */
public class FinalBlowS2C {
    public static final byte START  = 0;
    public static final byte LAUNCH = 1;
    public static final byte LAND   = 2;
    public static final byte END    = 3;

    public final byte type;
    /**
     * Sent with every type, so each beat names its run, attacker and victim.
     */
    public final int runId, attackerId, victimId;
    public final int ticks;                // duration of this beat
    public final double x, y, z;           // point meaning is type-specific
    public final float dirAngle;           // heading angle
    public final int color;

    public FinalBlowS2C(byte type, int runId, int attackerId, int victimId,
                        int ticks, double x, double y, double z,
                        float dirAngle, int color) {
        this.type = type;
        this.runId = runId;
        this.attackerId = attackerId;
        this.victimId = victimId;
        this.ticks = ticks;
        this.x = x; this.y = y; this.z = z;
        this.dirAngle = dirAngle;
        this.color = color;
    }

    /**
     * Must read in the same order encode writes, since the layout has no field tags; a mismatch
     * shifts every later value.
     */
    public FinalBlowS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.runId = buf.m_130242_();
        this.attackerId = buf.m_130242_();
        this.victimId = buf.m_130242_();
        this.ticks = buf.m_130242_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.dirAngle = buf.readFloat();
        this.color = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(this.type);
        buf.m_130130_(this.runId);
        buf.m_130130_(this.attackerId);
        buf.m_130130_(this.victimId);
        buf.m_130130_(this.ticks);
        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);
        buf.writeFloat(this.dirAngle);
        buf.writeInt(this.color);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The client handler is reached only on the client dist; the packet is marked handled
        // either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FinalBlowClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
