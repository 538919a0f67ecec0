/*
 * Tells the client about a ship flight phase: LAUNCH, ARRIVE or CANCEL, with a pad, yaw, position,
 * tick count, title, subtitle and colour. The buffer constructor reads the fields in exactly the
 * order encode writes them. handle passes the packet to ShipCinema only on the client.
 */
package com.evsatec.buildings;

import com.evsatec.client.buildings.ShipCinema;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ShipFlightS2C {
    public static final byte LAUNCH = 0, ARRIVE = 1, CANCEL = 2;
    public final byte phase; public final BlockPos pad; public final float yaw;
    public final double x, y, z; public final int ticks; public final Component title, subtitle; public final int color;

    public ShipFlightS2C(byte phase, BlockPos pad, float yaw, double x, double y, double z,
                         int ticks, Component title, Component subtitle, int color) {
        // A null pad becomes BlockPos.f_121853_, so encode always has a position to write.
        this.phase = phase; this.pad = pad == null ? BlockPos.f_121853_ : pad; this.yaw = yaw;
        this.x = x; this.y = y; this.z = z; this.ticks = ticks;
        this.title = title; this.subtitle = subtitle; this.color = color;
    }

    public ShipFlightS2C(FriendlyByteBuf b) {
        this.phase = b.readByte(); this.pad = b.m_130135_(); this.yaw = b.readFloat();
        this.x = b.readDouble(); this.y = b.readDouble(); this.z = b.readDouble();
        this.ticks = b.m_130242_(); this.title = b.m_130238_(); this.subtitle = b.m_130238_(); this.color = b.readInt();
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(phase); b.m_130064_(pad); b.writeFloat(yaw);
        b.writeDouble(x); b.writeDouble(y); b.writeDouble(z);
        // Negative ticks are sent as 0, so -20 arrives as 0, while the sender's own instance keeps
        // the raw value.
        b.m_130130_(Math.max(0, ticks)); b.m_130083_(title); b.m_130083_(subtitle); b.writeInt(color);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier keeps ShipCinema from being touched outside the client. The packet
        // is marked handled either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShipCinema.handle(this));
        context.get().setPacketHandled(true);
    }
}
