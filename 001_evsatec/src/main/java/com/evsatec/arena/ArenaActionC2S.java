/*
 * Carries one arena request from client to server. The client builds it from an action code, text
 * and flag, and the wire form is byte, string, boolean in that order. On the server the handler
 * passes it, with its sending player, to ServerBridge.dispatch.
 */
package com.evsatec.arena;

import com.evsatec.net.ServerBridge;
import com.evsatec.work.net.NetUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server arena action, carrying an action id, a short text argument and a flag. */
public class ArenaActionC2S {
    public static final byte OPEN = 0;
    public static final byte JOIN = 1;
    public static final byte LEAVE = 2;
    public static final byte SPECTATE = 3;
    public static final byte DUO_LEAVE = 4;
    public static final byte REFRESH = 5;

    public final byte action;
    public final String text;
    public final boolean flag;

    /**
     * A null text is stored as an empty string, so encode is never handed null from this
     * constructor.
     */
    public ArenaActionC2S(byte action, String text, boolean flag) {
        this.action = action;
        this.text = text == null ? "" : text;
        this.flag = flag;
    }

    public ArenaActionC2S(FriendlyByteBuf b) {
        this.action = b.readByte();
        this.text = NetUtil.str(b, 32);
        this.flag = b.readBoolean();
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(action);
        NetUtil.str(b, text, 32);
        b.writeBoolean(flag);
    }

    /**
     * With no sending player the action is dropped, yet the packet is still marked handled.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        if (sp != null) ServerBridge.dispatch(this, sp);
        ctx.get().setPacketHandled(true);
    }
}
