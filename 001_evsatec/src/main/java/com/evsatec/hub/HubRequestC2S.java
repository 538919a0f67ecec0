/*
 * A one-byte request from the client naming which hub data it wants. On the server, the handler
 * passes it with the sending player to ServerBridge.dispatch.
 */
package com.evsatec.hub;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client asks the server for hub data. */
public class HubRequestC2S {

    public static final byte SUMMARY = 0;

    public final byte what;

    public HubRequestC2S(byte what) {
        this.what = what;
    }

    public HubRequestC2S(FriendlyByteBuf buf) {
        this.what = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(what);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // With no sender the request is dropped, but it is still marked handled.
        if (player != null) ServerBridge.dispatch(this, player);
        ctx.get().setPacketHandled(true);
    }
}
