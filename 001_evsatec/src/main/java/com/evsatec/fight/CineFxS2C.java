/*
 * Describes one cinematic visual effect the server tells clients to play: a kind byte, up to two
 * entity ids, two points and several kind-specific numbers. The static factories fill the fields
 * for point, entity-locked and line events. encode and the buffer constructor move every field in
 * one fixed order. handle passes the decoded message to CineFxClient on the client only.
 */
package com.evsatec.fight;

import com.evsatec.client.fight.CineFxClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: a cinematic visual effect, selected by {@link #kind} and
 * played by CineFxClient.
 */
public class CineFxS2C {
    /**
     * Kind codes 0 to 15, written as the first byte of the message and read back first.
     */
    public static final byte K_CRATER       = 0;
    public static final byte K_METEOR       = 1;
    public static final byte K_FANG_BITE    = 2;
    public static final byte K_FANG_AURA    = 3;
    public static final byte K_PILLAR       = 4;
    public static final byte K_STAR_STREAK  = 5;
    public static final byte K_PALM_CHARGE  = 6;
    public static final byte K_POINT_BLANK  = 7;
    public static final byte K_MIRAGE_RING  = 8;
    public static final byte K_GHOST_STRIKE = 9;
    public static final byte K_DRAGON_COIL   = 10;
    public static final byte K_RUPTURE_BREAK = 11;
    public static final byte K_MASTER_SEAL   = 12;
    public static final byte K_IMPACT_STAR   = 13;
    public static final byte K_MASTER_AURA   = 14;
    public static final byte K_MASTER_FLARE  = 15;

    public final byte kind;
    public final int a, b;            // from / to entity id, -1 = none
    public final double x, y, z;      // anchor / origin
    public final double x2, y2, z2;   // second point (same as the first for point events)
    public final float yaw;
    public final float size;          // kind-specific
    public final int color;           // kind-specific
    public final int ticks;           // kind-specific
    public final int count;           // kind-specific

    public CineFxS2C(byte kind, int fromId, int toId,
                     double x, double y, double z,
                     double x2, double y2, double z2,
                     float yaw, float size, int color, int ticks, int count) {
        this.kind = kind;
        this.a = fromId;
        this.b = toId;
        this.x = x; this.y = y; this.z = z;
        this.x2 = x2; this.y2 = y2; this.z2 = z2;
        this.yaw = yaw;
        this.size = size;
        this.color = color;
        this.ticks = ticks;
        this.count = count;
    }

    /** Event at a point. */
    public static CineFxS2C at(byte kind, double x, double y, double z, float yaw, float size, int color) {
        // Both points get the same coordinates and both entity ids are -1, so a point event refers
        // to no entity; ticks and count stay 0.
        return new CineFxS2C(kind, -1, -1, x, y, z, x, y, z, yaw, size, color, 0, 0);
    }

    /** Event locked to entities. */
    public static CineFxS2C on(byte kind, int fromId, int toId, int ticks, int color) {
        // Only the ids, ticks and color are set; every coordinate, yaw and size are 0, so the
        // message carries no position of its own.
        return new CineFxS2C(kind, fromId, toId, 0, 0, 0, 0, 0, 0, 0, 0, color, ticks, 0);
    }

    /** Beam/line event. */
    public static CineFxS2C line(byte kind, double x, double y, double z,
                                 double x2, double y2, double z2, int color) {
        // Both ids are -1 and yaw, size, ticks and count are 0; x, y, z and x2, y2, z2 are the two
        // ends of the line.
        return new CineFxS2C(kind, -1, -1, x, y, z, x2, y2, z2, 0, 0, color, 0, 0);
    }

    /**
     * Reads fields in exactly the order encode writes them; the layout has no tags, so a change on
     * one side that is not mirrored on the other misreads every later field.
     */
    public CineFxS2C(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.a = buf.m_130242_();
        this.b = buf.m_130242_();
        this.x = buf.readDouble(); this.y = buf.readDouble(); this.z = buf.readDouble();
        this.x2 = buf.readDouble(); this.y2 = buf.readDouble(); this.z2 = buf.readDouble();
        this.yaw = buf.readFloat();
        this.size = buf.readFloat();
        this.color = buf.readInt();
        this.ticks = buf.m_130242_();
        this.count = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(this.kind);
        buf.m_130130_(this.a);
        buf.m_130130_(this.b);
        buf.writeDouble(this.x); buf.writeDouble(this.y); buf.writeDouble(this.z);
        buf.writeDouble(this.x2); buf.writeDouble(this.y2); buf.writeDouble(this.z2);
        buf.writeFloat(this.yaw);
        buf.writeFloat(this.size);
        buf.writeInt(this.color);
        buf.m_130130_(this.ticks);
        buf.m_130130_(this.count);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // DistExecutor runs the lambda only on the client dist, so a dedicated server never calls
        // CineFxClient; the packet is marked handled on both.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CineFxClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
