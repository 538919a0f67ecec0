/*
 * Carries one kick visual or audio event from server to client: which step of the kick flow it is,
 * the move, a set of bit flags, the attacker and target entity ids, a position, a yaw and a
 * horizontal direction (dx, dz). The server builds it from a KickMove. encode writes the fields in
 * a fixed order, and the buffer constructor reads them back in that same order, so any new field
 * must go at the same position in both. handle passes the decoded packet to KickFxClient, and only
 * on the client side.
 */
package com.evsatec.kick;

import com.evsatec.client.kick.KickFxClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor → cliente: efectos visuales/audio del golpe.
 */
public class KickFxS2C {

    // ---- kind: flujo del golpe
    public static final byte WINDUP = 0;
    public static final byte KICK = 1;
    public static final byte BACKSTAB = 2;

    // ---- flags
    public static final int F_LANDED = 1;
    /**
     * Each flag is a distinct power of two, so flags can be OR-ed together: F_LANDED | F_STAGGER
     * gives 5.
     */
    public static final int F_BLOCKED = 2;
    public static final int F_STAGGER = 4;
    public static final int F_KI = 8;

    public final byte kind;
    public final byte move;       // id de KickMove
    public final byte flags;
    public final int attackerId;
    public final int targetId;
    public final double x, y, z;
    public final float yaw;
    public final float dx, dz;

    public KickFxS2C(byte kind, KickMove move, int flags, int attackerId, int targetId,
                     double x, double y, double z, float yaw, float dx, float dz) {
        this.kind = kind;
        // Only the ordinal travels; moveType turns it back into a KickMove.
        this.move = move.id();
        // The cast keeps the low 8 bits, which is enough for all four flags (at most 15).
        this.flags = (byte) flags;
        this.attackerId = attackerId;
        this.targetId = targetId;
        this.x = x; this.y = y; this.z = z;
        this.yaw = yaw;
        this.dx = dx; this.dz = dz;
    }

    public KickFxS2C(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.move = buf.readByte();
        this.flags = buf.readByte();
        this.attackerId = buf.m_130242_();
        this.targetId = buf.m_130242_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.yaw = buf.readFloat();
        this.dx = buf.readFloat();
        this.dz = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.writeByte(move);
        buf.writeByte(flags);
        buf.m_130130_(attackerId);
        buf.m_130130_(targetId);
        // Each non-finite value goes out as 0, so the client always decodes a finite number.
        buf.writeDouble(finite(x));
        buf.writeDouble(finite(y));
        buf.writeDouble(finite(z));
        buf.writeFloat(finite(yaw));
        buf.writeFloat(finite(dx));
        buf.writeFloat(finite(dz));
    }

    /** Sustituye NaN/Inf por 0 antes de escribirlos. */
    private static double finite(double v) { return Double.isFinite(v) ? v : 0.0; }
    private static float finite(float v) { return Float.isFinite(v) ? v : 0f; }

    /**
     * byId maps any id outside the enum range, including a negative byte, to FRONT; an id of 7
     * reads as FRONT.
     */
    public KickMove moveType() {
        return KickMove.byId(move);
    }

    /**
     * Returns true if any bit of flag is set; with flags 5, has(F_STAGGER) is true and
     * has(F_BLOCKED) is false.
     */
    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier is resolved only on the client dist, so a dedicated server never
        // touches KickFxClient.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KickFxClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
