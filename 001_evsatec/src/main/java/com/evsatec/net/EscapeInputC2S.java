/*
 * Sends one arrow press made while struggling to escape to the server, tagged with the escape
 * session id; the server receives it through ServerBridge.dispatch with the sending player.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server: one arrow input while struggling to escape - direction is
 * the arrow pressed. */
public class EscapeInputC2S {

    public final int sessionId;
    public final byte direction;

    public EscapeInputC2S(int sessionId, byte direction) {
        this.sessionId = sessionId;
        this.direction = direction;
    }

    public EscapeInputC2S(FriendlyByteBuf buf) {
        this.sessionId = buf.m_130242_();
        this.direction = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(sessionId);
        buf.writeByte(direction);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Input with no sending player is dropped rather than dispatched, but the packet is still
        // marked handled.
        ServerPlayer player = ctx.get().getSender();
        if (player != null) ServerBridge.dispatch(this, player);
        ctx.get().setPacketHandled(true);
    }
}
