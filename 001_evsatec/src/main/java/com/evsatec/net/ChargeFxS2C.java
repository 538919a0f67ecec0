/*
 * Carries a charge effect cue from server to client: a cue type, the entity it concerns, a level,
 * a flag set, two points, a yaw and three integer slots. simple builds a cue with both points and
 * the yaw at zero. encode and the buffer constructor share the same field order, and handle passes
 * the decoded cue to ChargeClient.handle, only on the client.
 */
package com.evsatec.net;

import com.evsatec.client.ChargeClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Charge effect cue sent to the client for animation and rendering. */
public class ChargeFxS2C {
    public static final byte START = 0, LEVEL = 1, RELEASE = 2, CANCEL = 3, GUARD_BREAK = 4;

    /**
     * The flag bits are distinct powers of two, so several can be combined in flags with bitwise
     * or and tested one at a time with has.
     */
    public static final byte FLAG_HIT = 1, FLAG_DASH = 2, FLAG_INTERRUPTED = 4, FLAG_NO_STAMINA = 8;

    public final byte type;
    public final int entityId;
    public final byte level;
    public final byte flags;
    public final double x1, y1, z1, x2, y2, z2;
    public final float yaw;
    public final int t1, t2, t3;

    public ChargeFxS2C(byte type, int entityId, int level, int flags,
                       double x1, double y1, double z1, double x2, double y2, double z2, float yaw,
                       int t1, int t2, int t3) {
        this.type = type;
        this.entityId = entityId;
        // level and flags are narrowed to a byte, so values above 127 wrap; for example, level 130
        // is stored as -126.
        this.level = (byte) level;
        this.flags = (byte) flags;
        this.x1 = x1; this.y1 = y1; this.z1 = z1;
        this.x2 = x2; this.y2 = y2; this.z2 = z2;
        this.yaw = yaw;
        this.t1 = t1; this.t2 = t2; this.t3 = t3;
    }

    public static ChargeFxS2C simple(byte type, int entityId, int level, int flags, int t1, int t2, int t3) {
        return new ChargeFxS2C(type, entityId, level, flags,
            0, 0, 0, 0, 0, 0, 0, t1, t2, t3);
    }

    public ChargeFxS2C(FriendlyByteBuf buf) {
        type = buf.readByte();
        entityId = buf.m_130242_();
        level = buf.readByte();
        flags = buf.readByte();
        x1 = buf.readDouble(); y1 = buf.readDouble(); z1 = buf.readDouble();
        x2 = buf.readDouble(); y2 = buf.readDouble(); z2 = buf.readDouble();
        yaw = buf.readFloat();
        t1 = buf.m_130242_(); t2 = buf.m_130242_(); t3 = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.m_130130_(entityId);
        buf.writeByte(level);
        buf.writeByte(flags);
        buf.writeDouble(x1); buf.writeDouble(y1); buf.writeDouble(z1);
        buf.writeDouble(x2); buf.writeDouble(y2); buf.writeDouble(z2);
        buf.writeFloat(yaw);
        buf.m_130130_(t1); buf.m_130130_(t2); buf.m_130130_(t3);
    }

    /**
     * True if any bit of flag is also set in flags. For flags 5, which is FLAG_HIT plus
     * FLAG_INTERRUPTED, has(FLAG_DASH) is false because 5 & 2 is 0.
     */
    public boolean has(byte flag) {
        return (flags & flag) != 0;
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The client handler is only reached on the client distribution, and the packet is marked
        // handled either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ChargeClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
