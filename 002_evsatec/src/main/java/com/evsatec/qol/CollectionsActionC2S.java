/*
 * Sends a Collections book action from client to server as an action byte plus collection and set
 * id strings. On the server, the decoded packet and its sending player go to
 * ServerBridge.dispatch. Both strings are capped at 64 characters on each side of the wire.
 */
package com.evsatec.qol;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: actions in the Collections book. The book's contents are
 * pushed by the server via {@link CollectionsViewS2C}.
 */
public class CollectionsActionC2S {

    public static final byte OPEN = 0;
    public static final byte COMPLETE = 1;
    public static final byte REFRESH = 2;

    public final byte action;
    /** Collection id, empty if none. */
    public final String collection;
    /** Set id, empty if none. */
    public final String set;

    public CollectionsActionC2S(byte action, String collection, String set) {
        this.action = action;
        // Null ids become empty strings here, because encode calls length() on both fields.
        this.collection = collection == null ? "" : collection;
        this.set = set == null ? "" : set;
    }

    public CollectionsActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.collection = buf.m_130136_(64);
        this.set = buf.m_130136_(64);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        // Ids longer than 64 characters are truncated rather than rejected: a 70-character id goes
        // out as its first 64 characters.
        buf.m_130072_(collection.length() > 64 ? collection.substring(0, 64) : collection, 64);
        buf.m_130072_(set.length() > 64 ? set.substring(0, 64) : set, 64);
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
