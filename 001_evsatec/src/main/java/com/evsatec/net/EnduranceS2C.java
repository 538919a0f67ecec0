/*
 * Carries every endurance event from server to client in one fixed layout: a type byte among nine
 * event codes, then session and entity ids, round counters, a position, three floats, a tick count
 * and an arrow byte. Every field is written for every type, so a message's layout does not depend
 * on its type. The buffer constructor reads the fields in the order encode writes them, and handle
 * passes the message to EnduranceClient.handle on the client only.
 */
package com.evsatec.net;

import com.evsatec.client.EnduranceClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: one message type for every endurance event; type selects
 * which of ROUND, LAUNCH, HOLD, STATE, TAP, SURGE, WIN, FAIL or END it is, and
 * the remaining fields carry that event's data. */
public class EnduranceS2C {

    public static final byte ROUND = 0;
    public static final byte LAUNCH = 1;
    public static final byte HOLD = 2;
    public static final byte STATE = 3;
    public static final byte TAP = 4;
    public static final byte SURGE = 5;
    public static final byte WIN = 6;
    public static final byte FAIL = 7;
    public static final byte END = 8;

    // TAP results
    public static final byte TAP_MISS = 0;
    /**
     * The TAP codes 0 to 2 and SURGE codes 3 and 4 do not overlap, so a value from either set can
     * be told apart from the other.
     */
    public static final byte TAP_GOOD = 1;
    public static final byte TAP_PERFECT = 2;

    // SURGE results
    public static final byte SURGE_OK = 3;
    public static final byte SURGE_FAIL = 4;

    // END reasons
    public static final int END_COMPLETE = 0;
    /**
     * END reasons are ints, not bytes like the other code sets here.
     */
    public static final int END_FAILED = 1;
    public static final int END_STOPPED = 2;
    public static final int END_INTERRUPTED = 3;

    public final byte type;
    public final int sessionId;
    public final int entityId;
    public final byte round;
    public final byte rounds;
    public final double x;
    public final double y;
    public final double z;
    public final float size;
    public final float value;
    public final float extra;
    public final int ticks;
    public final byte arrow;

    /**
     * round, rounds and arrow are accepted as ints but stored as bytes, so values outside -128 to
     * 127 wrap; for example a round of 200 is stored and sent as -56.
     */
    public EnduranceS2C(byte type, int sessionId, int entityId, int round, int rounds, double x, double y,
                        double z, float size, float value, float extra, int ticks, int arrow) {
        this.type = type;
        this.sessionId = sessionId;
        this.entityId = entityId;
        this.round = (byte) round;
        this.rounds = (byte) rounds;
        this.x = x;
        this.y = y;
        this.z = z;
        this.size = size;
        this.value = value;
        this.extra = extra;
        this.ticks = ticks;
        this.arrow = (byte) arrow;
    }

    public EnduranceS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.sessionId = buf.m_130242_();
        this.entityId = buf.m_130242_();
        this.round = buf.readByte();
        this.rounds = buf.readByte();
        // x, y and z are doubles, eight bytes each, read and written in every message whatever the
        // type.
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.size = buf.readFloat();
        this.value = buf.readFloat();
        this.extra = buf.readFloat();
        this.ticks = buf.m_130242_();
        this.arrow = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.m_130130_(sessionId);
        buf.m_130130_(entityId);
        buf.writeByte(round);
        buf.writeByte(rounds);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(size);
        buf.writeFloat(value);
        buf.writeFloat(extra);
        buf.m_130130_(ticks);
        buf.writeByte(arrow);
    }

    @SuppressWarnings("Convert2MethodRef")
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> EnduranceClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
