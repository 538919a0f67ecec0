package com.evsatec.net;

import com.evsatec.client.SuperDashClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The super-dash cinematic, server to client. One record, three legs:
 * <ul>
 *   <li>START: the dash begins; {@code speed} and {@code ticks} describe it.</li>
 *   <li>IMPACT: the strike meets the target; {@code result} tells how.</li>
 *   <li>END: the dash is over.</li>
 * </ul>
 */
public class SuperDashS2C {

    public static final byte START = 0;
    public static final byte IMPACT = 1;
    public static final byte END = 2;

    /* impact result */
    public static final byte HIT = 0;
    public static final byte BLOCKED = 1;
    public static final byte EVADED = 2;

    public final byte type;
    public final int entityId;
    public final int targetId;
    public final float speed;
    public final int ticks;
    /**
     * Holds HIT, BLOCKED or EVADED for IMPACT. Every leg still writes all six fields, so the
     * fields a leg does not use go over as whatever the sender passed.
     */
    public final byte result;

    public SuperDashS2C(byte type, int entityId, int targetId, float speed, int ticks, byte result) {
        this.type = type;
        this.entityId = entityId;
        this.targetId = targetId;
        this.speed = speed;
        this.ticks = ticks;
        this.result = result;
    }

    /**
     * Reads in exactly the order encode writes. A new field must go in the same place on both
     * sides.
     */
    public SuperDashS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.entityId = buf.m_130242_();
        this.targetId = buf.m_130242_();
        this.speed = buf.readFloat();
        this.ticks = buf.m_130242_();
        this.result = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.m_130130_(entityId);
        buf.m_130130_(targetId);
        buf.writeFloat(speed);
        buf.m_130130_(ticks);
        buf.writeByte(result);
    }

    /**
     * DistExecutor runs the client call only on the client dist, so SuperDashClient is never
     * loaded on a dedicated server. The packet is marked handled either way.
     */
    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SuperDashClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
