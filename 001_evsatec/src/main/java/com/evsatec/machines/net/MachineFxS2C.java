/*
 * Carries one visual effect from server to client as a kind byte, a near point, a far point and a
 * colour int. The buffer constructor reads the fields in exactly the order encode writes them, so
 * the two must change together. On arrival, handle passes the decoded packet to the client-side
 * machine code and marks it handled.
 */
package com.evsatec.machines.net;

import com.evsatec.client.machines.MachineClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A one-shot cosmetic between two points — a turret's shot, a robot
 * spawning / leaving, a spawner's spawn, a craft.
 */
public class MachineFxS2C
{
    /**
     * Wire values for kind, sent as one raw byte, so each constant must keep its number on both
     * ends.
     */
    public static final byte TURRET_SHOT  = 0;
    public static final byte ROBOT_SPAWN  = 1;
    public static final byte SPAWNER_SPAWN = 2;
    public static final byte CRAFT        = 3;
    /** A robot leaving. */
    public static final byte ROBOT_LEAVE  = 4;

    public final byte kind;
    public final double x0, y0, z0;
    public final double x1, y1, z1;
    /** Tint. */
    public final int color;

    public MachineFxS2C(byte kind, double x0, double y0, double z0, double x1, double y1, double z1, int color)
    {
        this.kind = kind;
        this.x0 = x0;
        this.y0 = y0;
        this.z0 = z0;
        this.x1 = x1;
        this.y1 = y1;
        this.z1 = z1;
        this.color = color;
    }

    public MachineFxS2C(FriendlyByteBuf b)
    {
        kind = b.readByte();
        x0 = b.readDouble();
        y0 = b.readDouble();
        z0 = b.readDouble();
        // The far end rides as a float offset from the near end.
        x1 = x0 + b.readFloat();
        y1 = y0 + b.readFloat();
        z1 = z0 + b.readFloat();
        color = b.readInt();
    }

    public void encode(FriendlyByteBuf b)
    {
        b.writeByte(kind);
        b.writeDouble(x0);
        b.writeDouble(y0);
        b.writeDouble(z0);
        // The offset is taken in double before the float cast, so the precision loss falls on the
        // distance, not on the absolute coordinate. For example, with x0 = 100.5 and x1 = 110.25,
        // the value 9.75 is sent and the reader rebuilds 110.25. An offset that a float can't hold
        // exactly comes back rounded.
        b.writeFloat((float) (x1 - x0));
        b.writeFloat((float) (y1 - y0));
        b.writeFloat((float) (z1 - z0));
        b.writeInt(color);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx)
    {
        // DistExecutor runs the lambda only on the client distribution, so a dedicated server
        // never loads the client class; the packet is marked handled either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MachineClient.handleFx(this));
        ctx.get().setPacketHandled(true);
    }
}
