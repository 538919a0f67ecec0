/*
 * Carries one diplomacy request from client to server: an action code, a target string and an
 * integer amount. The sender builds it with the constructor or simple(), and encode writes the
 * three fields in the same order the buffer constructor reads them back. On the server, handle
 * passes the packet and the sending player to ServerBridge.dispatch.
 */
package com.evsatec.diplomacy;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A planet-diplomacy action sent from the client to the server. */
public class DiplomacyActionC2S {

    /**
     * These action codes travel as the first byte of the packet; the server side decides what each
     * one means.
     */
    public static final byte OPEN = 0, CLOSE = 1, BUY = 2, SELL = 3, TRIBUTE = 4, PLEDGE = 5, REFRESH = 6;

    public final byte action;
    public final String a;
    public final int n;

    public DiplomacyActionC2S(byte action, String target, int amount) {
        this.action = action;
        // A null target becomes empty and a longer one keeps only its first 96 characters, the
        // limit also passed when encoding and decoding. A 100-character target therefore sends its
        // first 96.
        this.a = target == null ? "" : (target.length() > 96 ? target.substring(0, 96) : target);
        this.n = amount;
    }

    public static DiplomacyActionC2S simple(byte action) {
        return new DiplomacyActionC2S(action, "", 0);
    }

    public DiplomacyActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.a = buf.m_130136_(96);
        this.n = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130072_(a, 96);
        buf.m_130130_(n);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // When the context has no sending player, nothing is dispatched, but the packet is still
        // marked handled.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        context.get().setPacketHandled(true);
    }
}
