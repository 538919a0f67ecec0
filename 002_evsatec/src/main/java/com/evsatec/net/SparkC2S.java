/*
 * Sends the client's sparking on/off choice to the server as one boolean, where
 * ServerBridge.dispatch acts on it for the sending player.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client turns sparking on or off. */
public class SparkC2S {
    public final boolean on;

    public SparkC2S(boolean on) {
        this.on = on;
    }

    public SparkC2S(FriendlyByteBuf buf) {
        this.on = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(on);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // The sender is null when no server player sent the packet. Nothing is dispatched then,
        // but the packet is still marked handled.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        ctx.get().setPacketHandled(true);
    }
}
