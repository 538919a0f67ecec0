/*
 * Has no payload; its arrival alone is the vanish request, which ServerBridge.dispatch handles for
 * the sending player.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client asks to vanish (the MoveKeys vanish key). Server-bound, no payload. */
public class VanishC2S {
    public VanishC2S() {}

    public VanishC2S(FriendlyByteBuf buf) {}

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
