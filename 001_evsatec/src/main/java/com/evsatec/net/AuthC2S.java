/*
 * Client-to-server authentication request made of an action code, a password and a confirmation
 * string. Both strings are capped at MAX characters when written and when read. handle forwards
 * the decoded request to ServerBridge.dispatch.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class AuthC2S {

    /**
     * These are the action codes carried in action. The byte is read back as is, so a value
     * outside these three still reaches dispatch.
     */
    public static final byte LOGIN = 1;
    public static final byte REGISTER = 2;
    public static final byte SESSION = 3;

    private static final int MAX = 128;

    public final byte action;
    public final String password;
    public final String confirm;

    public AuthC2S(byte action, String password, String confirm) {
        this.action = action;
        this.password = password;
        this.confirm = confirm;
    }

    public AuthC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.password = buf.m_130136_(MAX);
        this.confirm = buf.m_130136_(MAX);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130072_(password, MAX);
        buf.m_130072_(confirm, MAX);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // The request is dispatched only when the context has a sending player, and it is marked
        // handled either way.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        ctx.get().setPacketHandled(true);
    }
}
