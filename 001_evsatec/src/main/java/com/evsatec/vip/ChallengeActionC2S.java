/*
 * Carries a challenge panel request, either refresh or claim, from the client to the server. The
 * constructor limits the id, and encode and the buffer constructor write and read the action byte
 * and then the id, in that order. handle passes each message with its sender to
 * ServerBridge.dispatch.
 */
package com.evsatec.vip;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ChallengeActionC2S {
    /** Pide el estado al servidor. */
    public static final byte REFRESH = 0;
    /** Reclama la recompensa del reto indicado. */
    public static final byte CLAIM = 1;

    private static final int MAX_ID = 48;

    public final byte action;
    public final String id;

    public ChallengeActionC2S(byte action, String id) {
        this.action = action;
        // A null id becomes empty and a longer id is cut, so a 60-character id keeps its first 48
        // and the encoder always gets a string within MAX_ID.
        this.id = id == null ? "" : id.length() > MAX_ID ? id.substring(0, MAX_ID) : id;
    }

    public ChallengeActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.id = buf.m_130136_(MAX_ID);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130072_(id, MAX_ID);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // A null sender skips dispatch, but the packet is still marked handled.
        if (player != null) ServerBridge.dispatch(this, player);
        context.get().setPacketHandled(true);
    }
}
