/*
 * Sends a target entity id from client to server and passes the packet to ServerBridge.dispatch
 * for the sending player. With no sender, it is only marked handled.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SuperDashC2S {
    public final int targetId;

    public SuperDashC2S(int targetId) {
        this.targetId = targetId;
    }

    public SuperDashC2S(FriendlyByteBuf b) {
        // Reads back the id that encode writes with m_130130_.
        this.targetId = b.m_130242_();
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130130_(targetId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        ctx.get().setPacketHandled(true);
    }
}
