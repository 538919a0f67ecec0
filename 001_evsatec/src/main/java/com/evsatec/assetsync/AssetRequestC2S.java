/*
 * Carries a client-to-server message whose action byte selects request, ack, cancel, or the
 * have/lack check. It also holds a transfer id, a received count and a list of sha1s. handle
 * passes the message, with the sending player, to ServerBridge.dispatch.
 */
package com.evsatec.assetsync;

import com.evsatec.net.ServerBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class AssetRequestC2S {
    /** Pedir estos sha1. */
    public static final byte REQUEST = 0;
    /** Confirmar un trozo recibido. */
    public static final byte ACK = 1;
    /** Abortar una transferencia. */
    public static final byte CANCEL = 2;
    /** Modo comprobacion: HAVE = los tengo, LACK = me faltan. */
    public static final byte HAVE = 3;
    public static final byte LACK = 4;

    public final byte action;
    public final int transfer;
    /**
     * This count is read and written for every action, and neither constructor checks the action
     * against the constants above.
     */
    public final long received;
    public final List<String> sha1s;

    public AssetRequestC2S(byte action, int transfer, long received, List<String> sha1s) {
        this.action = action;
        this.transfer = transfer;
        this.received = received;
        this.sha1s = sha1s;
    }

    public AssetRequestC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.transfer = buf.m_130242_();
        this.received = buf.m_130258_();
        // The count is clamped to MAX_REQUEST just as encode clamps it, so 600 sha1s arrive as the
        // first 512.
        int n = Math.min(buf.m_130242_(), AssetNetwork.MAX_REQUEST);
        this.sha1s = new ArrayList<>(n);
        for (int i = 0; i < n; i++) sha1s.add(buf.m_130136_(40));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130130_(transfer);
        buf.m_130103_(received);
        int n = Math.min(sha1s.size(), AssetNetwork.MAX_REQUEST);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130072_(sha1s.get(i), 40);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // When there is no sender, dispatch is skipped, but the packet is still marked handled.
        if (player != null) ServerBridge.dispatch(this, player);
        context.get().setPacketHandled(true);
    }
}
