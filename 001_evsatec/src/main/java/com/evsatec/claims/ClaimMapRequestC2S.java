/*
 * Carries a client's request for one claim map window: the centre chunk coordinates, a radius and
 * a purpose byte are written by encode, read back in that order by the buffer constructor, and
 * handle forwards the request with its sender to ServerBridge when a sender exists.
 */
package com.evsatec.claims;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: request the claim window centered at (centerX, centerZ). {@code purpose} tags the
 * request as {@link #MAP} or {@link #BORDERS}.
 */
public class ClaimMapRequestC2S {

    public static final byte MAP = 0;
    public static final byte BORDERS = 1;

    public final int centerX;
    public final int centerZ;
    public final int radius;
    public final byte purpose;

    public ClaimMapRequestC2S(int centerX, int centerZ, int radius, byte purpose) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.purpose = purpose;
    }

    public ClaimMapRequestC2S(FriendlyByteBuf buf) {
        this.centerX = buf.m_130242_();
        this.centerZ = buf.m_130242_();
        this.radius = buf.readUnsignedByte();
        this.purpose = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(centerX);
        buf.m_130130_(centerZ);
        // Radius is clamped to 0..255 to fit the unsigned byte read on decode; a radius of 300
        // arrives as 255 and -5 as 0.
        buf.writeByte(Math.max(0, Math.min(255, radius)));
        buf.writeByte(purpose);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player != null) ServerBridge.dispatch(this, player);
        context.get().setPacketHandled(true);
    }
}
