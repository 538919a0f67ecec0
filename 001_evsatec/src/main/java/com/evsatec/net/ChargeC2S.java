/*
 * Carries a charge action (start, release or cancel) and an entity id hint from client to server,
 * where handle passes both, with the sending player, to ServerBridge.dispatch.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Charge input from the client, carrying an entity hint. */
public class ChargeC2S {
    public static final byte START = 0, RELEASE = 1, CANCEL = 2;

    public final byte action;
    public final int hintEntityId;

    public ChargeC2S(byte action, int hintEntityId) {
        this.action = action;
        this.hintEntityId = hintEntityId;
    }

    public ChargeC2S(FriendlyByteBuf buf) {
        action = buf.readByte();
        hintEntityId = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130130_(hintEntityId);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // The sender is null when the packet was not received from a player on the server, so
        // dispatch runs only for player-sent packets. The packet is marked handled either way.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        context.get().setPacketHandled(true);
    }
}
