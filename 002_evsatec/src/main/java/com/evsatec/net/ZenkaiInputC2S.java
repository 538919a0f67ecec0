/*
 * Has no payload; its arrival alone answers the zenkai prompt, and ServerBridge.dispatch handles
 * it for the sending player.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client answers the zenkai awaken prompt. Server-bound, no payload. */
public class ZenkaiInputC2S {
    public ZenkaiInputC2S() {}

    public ZenkaiInputC2S(FriendlyByteBuf buf) {}

    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Only a packet with a server player as sender is dispatched; it is marked handled either
        // way.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        ctx.get().setPacketHandled(true);
    }
}
