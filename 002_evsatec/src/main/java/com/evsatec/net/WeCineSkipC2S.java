/*
 * Asks the server, from the client, to skip the running cinematic; it has no payload, so encode
 * and the buffer constructor do nothing.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Player skipped the cinematic. Server-bound. */
public class WeCineSkipC2S {
    public WeCineSkipC2S() {}
    public WeCineSkipC2S(FriendlyByteBuf buf) {}

    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer p = context.get().getSender();
        // A null sender means there is no server player to act for, so nothing is dispatched, but
        // the packet is still marked handled.
        if (p != null) ServerBridge.dispatch(this, p);
        context.get().setPacketHandled(true);
    }
}
