/*
 * Carries one guild GUI request from client to server: an opcode from the constants below, plus a
 * string argument, a count and an amount. The client builds it with the full constructor, or with
 * simple for opcodes that need no payload. encode writes the fields and the buffer constructor
 * reads them back on the server in the same order. handle passes the message and its sending
 * player to ServerBridge.dispatch, which decides what each opcode does.
 */
package com.evsatec.guild;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Generic guild operation action sent by the guild GUI. Each action carries an
 * opcode, a string argument, a number and a non-negative amount; the server
 * side handles it through {@link ServerBridge}.
 */
public class GuildOpsActionC2S {
    public static final byte OPEN = 0;
    public static final byte CLOSE = 1;
    public static final byte DELIVER = 2;
    public static final byte DONATE = 3;
    public static final byte REROLL = 4;
    public static final byte BUY_BUFF = 5;
    public static final byte BUY_RELIC = 6;
    public static final byte BUY_ITEM = 7;
    public static final byte CLAIM = 8;
    public static final byte CLAIM_ALL = 9;
    public static final byte ENROLL = 10;

    public final byte action;
    public final String arg;
    public final int count;
    public final long amount;

    public GuildOpsActionC2S(byte action, String arg, int count, long amount) {
        this.action = action;
        // Null becomes empty so that encode can take its length without a null check.
        this.arg = arg == null ? "" : arg;
        this.count = count;
        this.amount = amount;
    }

    public static GuildOpsActionC2S simple(byte action) {
        return new GuildOpsActionC2S(action, "", 0, 0L);
    }

    public GuildOpsActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.arg = buf.m_130136_(96);
        this.count = buf.m_130242_();
        this.amount = buf.m_130258_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130072_(arg.length() > 96 ? arg.substring(0, 96) : arg, 96);
        buf.m_130130_(count);
        // Negative amounts are sent as 0.
        buf.m_130103_(Math.max(0L, amount));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) ServerBridge.dispatch(this, player);
        ctx.get().setPacketHandled(true);
    }
}
