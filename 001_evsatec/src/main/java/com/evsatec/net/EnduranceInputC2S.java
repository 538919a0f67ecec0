/*
 * Sends one endurance input from client to server: a kind byte picks START, STOP, TAP or ARROW,
 * and the session id, value byte and beat number travel with every kind. The server side gets it
 * through ServerBridge.dispatch together with the sending player.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server: an endurance input. kind is START, STOP, TAP or ARROW;
 * value carries the input's value and beat tells which beat an arrow answers. */
public class EnduranceInputC2S {

    public static final byte START = 0;
    public static final byte STOP = 1;
    public static final byte TAP = 2;
    public static final byte ARROW = 3;

    public final byte kind;
    public final int sessionId;
    public final byte value;
    /**
     * beat is sent for every kind, even when kind is not ARROW, since encode always writes all
     * four fields.
     */
    public final int beat;

    public EnduranceInputC2S(byte kind, int sessionId, byte value, int beat) {
        this.kind = kind;
        this.sessionId = sessionId;
        this.value = value;
        this.beat = beat;
    }

    public EnduranceInputC2S(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.sessionId = buf.m_130242_();
        this.value = buf.readByte();
        this.beat = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(sessionId);
        buf.writeByte(value);
        buf.m_130130_(beat);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // A null sender means no player to attribute the input to, so nothing is dispatched.
        ServerPlayer player = ctx.get().getSender();
        if (player != null) ServerBridge.dispatch(this, player);
        ctx.get().setPacketHandled(true);
    }
}
