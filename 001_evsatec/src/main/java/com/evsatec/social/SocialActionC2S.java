/*
 * Client-to-server social request made of an action code, from OPEN_BANNER to STATE, plus one text
 * argument of up to 256 characters. It takes the same path as JoinActionC2S but on SocialNetwork.
 * encode writes it, the buffer constructor reads it on the server, and handle hands it with its
 * sender to ServerBridge.dispatch.
 */
package com.evsatec.social;

import com.evsatec.net.ServerBridge;
import com.evsatec.work.net.NetUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Действия клиента: редактор баннера, каталог гильдий, состояние. */
public class SocialActionC2S {

    public static final byte OPEN_BANNER = 0;
    public static final byte SET_BANNER = 1;
    public static final byte GUILD_LIST = 2;
    public static final byte GUILD_DETAIL = 3;
    public static final byte STATE = 4;

    public final byte action;
    public final String text;

    public SocialActionC2S(final byte action, final String text) {
        this.action = action;
        // A null text becomes an empty string, so encode always writes a string.
        this.text = text == null ? "" : text;
    }

    public SocialActionC2S(final FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.text = NetUtil.str(buf, 256);
    }

    public void encode(final FriendlyByteBuf buf) {
        buf.writeByte(this.action);
        NetUtil.str(buf, this.text, 256);
    }

    public void handle(final Supplier<NetworkEvent.Context> context) {
        // Nothing is dispatched without a sending player, yet the packet is marked handled either
        // way.
        ServerPlayer sender = context.get().getSender();
        if (sender != null) {
            ServerBridge.dispatch(this, sender);
        }
        context.get().setPacketHandled(true);
    }
}
