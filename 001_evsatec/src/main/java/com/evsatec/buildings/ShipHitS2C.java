/*
 * Sends feedback for a ship hit to the client: encode writes position, target code, damage, three
 * outcome flags and the left value in declaration order, the buffer constructor reads them back in
 * that same order, and handle hands the record to ShipHitFeedback on the client dist.
 */
package com.evsatec.buildings;

import com.evsatec.client.buildings.ShipHitFeedback;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client feedback for a ship hit: position, struck target, damage and outcome flags.
 * Self-contained (scalars + target bytes only).
 */
public record ShipHitS2C(double x, double y, double z, byte target, float damage,
                         boolean blocked, boolean killed, boolean space, float left) {
    /**
     * Values for the target field; it travels as one signed byte, so any code must stay within
     * -128..127.
     */
    public static final byte HULL = 0;
    public static final byte REACTOR = 1;
    public static final byte SHIELD = 2;
    public static final byte CANNON = 3;

    public ShipHitS2C(FriendlyByteBuf buf) {
        // Each read must match the type and position of the write in encode, since the buffer
        // carries no field markers.
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readByte(), buf.readFloat(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readFloat());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeByte(target);
        buf.writeFloat(damage);
        buf.writeBoolean(blocked);
        buf.writeBoolean(killed);
        buf.writeBoolean(space);
        buf.writeFloat(left);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShipHitFeedback.accept(this));
        ctx.get().setPacketHandled(true);
    }
}
