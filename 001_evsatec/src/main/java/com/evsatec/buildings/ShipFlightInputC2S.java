/*
 * Carries one client flight-input sample (a sequence number, a button byte, yaw and pitch) to the
 * server. The server drops malformed samples and passes the rest, with their sender, to
 * ServerBridge.dispatch.
 */
package com.evsatec.buildings;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ShipFlightInputC2S(int seq, int buttons, float yaw, float pitch) {
    public ShipFlightInputC2S(FriendlyByteBuf b) { this(b.m_130242_(), b.readUnsignedByte(), b.readFloat(), b.readFloat()); }
    /**
     * Only the low 8 bits of buttons are written, and they are read back unsigned, so 0x1FF
     * arrives as 255.
     */
    public void encode(FriendlyByteBuf b) { b.m_130130_(seq); b.writeByte(buttons); b.writeFloat(yaw); b.writeFloat(pitch); }
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        if (p != null && seq >= 0 && Float.isFinite(yaw) && Float.isFinite(pitch)) ServerBridge.dispatch(this, p);
        ctx.get().setPacketHandled(true);
    }
}
