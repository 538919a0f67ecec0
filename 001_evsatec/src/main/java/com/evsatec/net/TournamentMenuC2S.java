/*
 * Carries one tournament menu action code and a string argument from client to server. The buffer
 * constructor and encode use the same order and the same bound of 32 for arg, and handle passes
 * the packet with its sending player to ServerBridge.dispatch.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A click in the tournament menu. */
public class TournamentMenuC2S {

    public static final byte REFRESH = 0;
    public static final byte JOIN = 1;
    public static final byte SPECTATE = 2;
    public static final byte LEAVE = 3;
    public static final byte SIGNUP = 4;
    public static final byte UNSIGN = 5;
    public static final byte ACCEPT_INVITE = 6;
    public static final byte LEAVE_TEAM = 7;
    public static final byte BRACKET = 8;

    public final byte action;
    public final String arg;

    public TournamentMenuC2S(byte action, String arg) {
        this.action = action;
        // A null arg becomes "" so encode never writes null.
        this.arg = arg == null ? "" : arg;
    }

    public TournamentMenuC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.arg = buf.m_130136_(32);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130072_(arg, 32);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        final ServerPlayer player = context.get().getSender();
        // With no sender, nothing is dispatched, yet the packet is still marked handled.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        context.get().setPacketHandled(true);
    }
}
