/*
 * Sends one prompt id from client to server and hands the packet to ServerBridge.dispatch. The
 * handler registered for this class decides what the id means.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RushInputC2S {
    public final int promptId;

    public RushInputC2S(int promptId) {
        this.promptId = promptId;
    }

    public RushInputC2S(FriendlyByteBuf b) {
        this.promptId = b.m_130242_();
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130130_(promptId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Without a sender player, nothing is dispatched, but the packet is still marked handled.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        ctx.get().setPacketHandled(true);
    }
}
