/*
 * Sends a QoL screen action from client to server as an action byte and one string argument of up
 * to 256 characters. On the server, the decoded packet and its sending player go to
 * ServerBridge.dispatch. Action codes 0 to 8 are defined here, but this class does not check them.
 */
package com.evsatec.qol;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: actions from the QoL screens, dispatched on the server
 * together with the sending player.
 */
public class QolActionC2S {

    public static final byte FILTER_ADD = 0;
    public static final byte FILTER_REMOVE = 1;
    public static final byte FILTER_CLEAR = 2;
    public static final byte FILTER_TOGGLE = 3;
    public static final byte TREECHOP_TOGGLE = 4;
    public static final byte BACKPACK_OPEN = 5;
    public static final byte SYNC = 6;
    public static final byte CLIENT_LANG = 7;
    public static final byte BACKPACK_BUY = 8;

    public final byte action;
    public final String arg;

    public QolActionC2S(byte action, String arg) {
        this.action = action;
        // A null argument becomes empty so encode can measure and write it.
        this.arg = arg == null ? "" : arg;
    }

    public QolActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.arg = buf.m_130136_(256);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        // Arguments over 256 characters are truncated to the reader's limit before writing.
        buf.m_130072_(arg.length() > 256 ? arg.substring(0, 256) : arg, 256);
    }

    /**
     * With no sender nothing is dispatched, but the packet is still marked handled.
     */
    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player != null) ServerBridge.dispatch(this, player);
        context.get().setPacketHandled(true);
    }
}
