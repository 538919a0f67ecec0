/*
 * Describes one visual effect event sent from server to client. It carries a type from the
 * constants CHARGE to ARRIVE, an entity id, a planet id, a tick count, two points and a size. The
 * full constructor or simple builds it, encode writes the fields in declaration order, and the
 * buffer constructor reads them back in exactly that order. handle forwards the decoded event to
 * SpaceFx.handle on the client only.
 */
package com.evsatec.space;

import com.evsatec.client.space.SpaceFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * (Server → Client) — visual effect event, played on the client by {@link SpaceFx}.
 */
public class SpaceFxS2C {

    /** Charging started. */
    public static final int CHARGE = 0;
    /** Fully charged. */
    public static final int READY = 1;
    /** Charge cancelled. */
    public static final int CANCEL = 2;
    /** Fired. */
    public static final int FIRE = 3;
    /** Hit — small explosion. */
    public static final int IMPACT = 4;
    /** Planet exploding. */
    public static final int EXPLODE = 5;
    /** Planet doom. */
    public static final int DOOM = 6;
    /** Eject. */
    public static final int EJECT = 7;
    /** Hyperdrive start. */
    public static final int HYPER_START = 8;
    /** Hyperdrive end. */
    public static final int HYPER_END = 9;
    /** Arrival. */
    public static final int ARRIVE = 10;

    /**
     * Holds one of the constants above. It goes over the wire as a single byte, so any new value
     * must fit in a byte.
     */
    public final int type;
    /** Related entity id. */
    public final int entityId;
    public final String planetId;
    public final int ticks;
    /**
     * x, y, z and tx, ty, tz are two separate points, each sent as three doubles.
     */
    public final double x, y, z;
    public final double tx, ty, tz;
    public final float size;

    public SpaceFxS2C(int type, int entityId, String planetId, int ticks,
                      double x, double y, double z,
                      double tx, double ty, double tz, float size) {
        this.type = type;
        this.entityId = entityId;
        // A null planet id becomes the empty string so that encode always has a string to write.
        // The decoding constructor reads a string, so it does not produce null here either.
        this.planetId = planetId == null ? "" : planetId;
        this.ticks = ticks;
        this.x = x;
        this.y = y;
        this.z = z;
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
        this.size = size;
    }

    /** Event without positions or size. */
    public static SpaceFxS2C simple(int type, int entityId, String planetId, int ticks) {
        // All six coordinates and the size are zero. For example, simple(CHARGE, 42, "p1", 20)
        // carries only the type, the entity 42, the planet "p1" and 20 ticks.
        return new SpaceFxS2C(type, entityId, planetId, ticks, 0, 0, 0, 0, 0, 0, 0f);
    }

    public SpaceFxS2C(FriendlyByteBuf buf) {
        // The read order mirrors encode field for field. Reordering one side without the other
        // shifts every later field and misreads the rest of the packet.
        this.type = buf.readByte();
        this.entityId = buf.m_130242_();
        this.planetId = buf.m_130136_(64);
        this.ticks = buf.m_130242_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.tx = buf.readDouble();
        this.ty = buf.readDouble();
        this.tz = buf.readDouble();
        this.size = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.m_130130_(entityId);
        buf.m_130072_(planetId, 64);
        buf.m_130130_(ticks);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(tx);
        buf.writeDouble(ty);
        buf.writeDouble(tz);
        buf.writeFloat(size);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested lambda keeps the client-only SpaceFx class from being referenced outside the
        // client distribution. The packet is still marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SpaceFx.handle(this));
        context.get().setPacketHandled(true);
    }
}
