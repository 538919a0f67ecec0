/*
 * Carries an action code and an event id from client to server. The constructor caps the id, and
 * `encode` and the buffer constructor use the same 64-character limit. `handle` passes the decoded
 * request, with its sending player, to `ServerBridge.dispatch`.
 */
package com.evsatec.events;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server request from the event screen's action buttons: an action code and an event id,
 * handed to the server dispatcher.
 */
public class EventActionC2S {

    public static final byte OPEN = 0;
    public static final byte CLOSE = 1;
    public static final byte TRACK = 2;
    public static final byte UNTRACK = 3;
    public static final byte REFRESH = 4;

    public final byte action;
    public final String id;

    public EventActionC2S(byte action, String id) {
        this.action = action;
        // A null id becomes an empty string and ids over 64 characters are truncated, so `encode`
        // never writes more than the limit the reading side accepts.
        this.id = id == null ? "" : id.length() > 64 ? id.substring(0, 64) : id;
    }

    public EventActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.id = buf.m_130136_(64);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130072_(id, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        context.get().setPacketHandled(true);
    }
}
