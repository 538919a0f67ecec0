/*
 * Client-to-server barrier request carrying a kind byte (ARM or RELEASE) and a session id. On the
 * server, handle forwards it to ServerBridge.dispatch for the sending player.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class BarrierC2S {

    public static final byte ARM = 0;
    public static final byte RELEASE = 1;

    public final byte kind;
    public final int sessionId;

    public BarrierC2S(byte kind, int sessionId) {
        this.kind = kind;
        this.sessionId = sessionId;
    }

    public BarrierC2S(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.sessionId = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(sessionId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // With no sending player the request is dropped, but it is still marked handled so it is
        // not left pending.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        ctx.get().setPacketHandled(true);
    }
}
