package com.evsatec.buildings;

import com.evsatec.client.buildings.ShipCombatVisuals;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client ship weapon effect from (x, y, z) to (tx, ty, tz). kind picks the effect (1 bolt,
 * 2 laser, 3 and 4 segments, 5 detonation, 6 heavy bolt, 7 shield, 8 explosion, 9 beam, 10 warp);
 * size is its scale, negative when the shot hit a shield; impact says whether it shows a hit.
 */
public record ShipWeaponS2C(byte kind, double x, double y, double z, double tx, double ty, double tz,
                            float size, boolean impact) {

    /**
     * Field order mirrors encode.
     */
    public ShipWeaponS2C(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeDouble(tx);
        buf.writeDouble(ty);
        buf.writeDouble(tz);
        buf.writeFloat(size);
        buf.writeBoolean(impact);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The visuals only run on the client; the packet is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShipCombatVisuals.accept(this));
        ctx.get().setPacketHandled(true);
    }
}
