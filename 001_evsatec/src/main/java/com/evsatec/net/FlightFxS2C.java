/*
 * Carries one flight feedback event from server to client: a type code, the flyer's entity id, a
 * world position, a surface normal and a strength. The server builds it with the field
 * constructor, and encode() writes the fields. The client rebuilds it with the buffer constructor
 * in the same order, and handle() passes it to HitFxClient on the client only.
 */
package com.evsatec.net;

import com.evsatec.client.HitFxClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One-shot flight feedback for a specific flyer, position, and surface normal.
 */
public class FlightFxS2C {

    /**
     * Type codes 0 to 7 travel as a single byte in type. Neither constructor checks the value, so
     * a code outside this set reaches HitFxClient unchanged.
     */
    public static final byte START      = 0;
    public static final byte WALL       = 1;
    public static final byte GROUND     = 2;
    public static final byte END        = 3;
    public static final byte CRIT       = 4;
    public static final byte START_EPIC = 5;
    public static final byte BOUNCE_GROUND = 6;
    public static final byte BOUNCE_WALL   = 7;

    public final byte type;
    public final int entityId;
    public final double x, y, z;
    public final float nx, ny, nz;
    public final float strength;

    public FlightFxS2C(byte type, int entityId, double x, double y, double z,
                       float nx, float ny, float nz, float strength) {
        this.type = type;
        this.entityId = entityId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        this.strength = strength;
    }

    /**
     * Reads the fields in exactly the order encode() writes them. Changing either side alone
     * shifts every later field and corrupts the decoded values.
     */
    public FlightFxS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.entityId = buf.m_130242_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.nx = buf.readFloat();
        this.ny = buf.readFloat();
        this.nz = buf.readFloat();
        this.strength = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.m_130130_(entityId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(nx);
        buf.writeFloat(ny);
        buf.writeFloat(nz);
        buf.writeFloat(strength);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier means HitFxClient is only referenced when running on the client, so
        // a dedicated server never loads that class. The packet is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HitFxClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
