package com.evsatec.buildings;

import com.evsatec.client.buildings.ShipModelRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client pose of a ship in space, own (enemy false) or enemy, for one base. station 0 is
 * the hull; a station above 0 reports that gun station's aim. weapon is the selected weapon (0 to
 * 255; 253 and above mark special enemy states, 255 removes the contact). shot counts fired shots,
 * so a change means a fire.
 */
public record ShipVisualS2C(String base, boolean enemy, int station, int weapon, int shot,
                            double x, double y, double z, float yaw, float pitch, float bank,
                            float throttle, boolean boost, float gunYaw, float gunPitch) {

    /**
     * Field order mirrors encode.
     */
    public ShipVisualS2C(FriendlyByteBuf buf) {
        this(buf.m_130136_(64), buf.readBoolean(), buf.m_130242_(), buf.readUnsignedByte(), buf.m_130242_(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readFloat(), buf.readFloat());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(base == null ? "" : base, 64);
        buf.writeBoolean(enemy);
        buf.m_130130_(station);
        // One unsigned byte: 0 to 255.
        buf.writeByte(weapon);
        buf.m_130130_(shot);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);
        buf.writeFloat(bank);
        buf.writeFloat(throttle);
        buf.writeBoolean(boost);
        buf.writeFloat(gunYaw);
        buf.writeFloat(gunPitch);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The renderer only runs on the client; the packet is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShipModelRenderer.accept(this));
        ctx.get().setPacketHandled(true);
    }
}
