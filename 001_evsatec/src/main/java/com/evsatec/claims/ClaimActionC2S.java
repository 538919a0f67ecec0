/*
 * Carries a client's request to claim or unclaim up to MAX chunks, each packed in a long: the
 * constructor trims longer arrays, encode writes action, count and the longs, the buffer
 * constructor rejects counts outside 0..MAX, and handle passes the request with its sender to
 * ServerBridge.
 */
package com.evsatec.claims;

import com.evsatec.net.ServerBridge;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: claim ({@link #CLAIM}) or unclaim ({@link #UNCLAIM}) a set of chunks.
 */
public class ClaimActionC2S {

    public static final byte CLAIM = 0;
    public static final byte UNCLAIM = 1;

    /** Cap on a single request. */
    public static final int MAX = 64;

    public final byte action;
    public final long[] chunks;

    public ClaimActionC2S(byte action, long[] chunks) {
        this.action = action;
        // Arrays over MAX are cut to their first 64 entries; shorter arrays are stored as passed,
        // not copied.
        this.chunks = chunks.length > MAX ? Arrays.copyOf(chunks, MAX) : chunks;
    }

    public ClaimActionC2S(FriendlyByteBuf buf) {
        action = buf.readByte();
        int count = buf.m_130242_();
        // A negative count or one above 64 throws, so decoding fails before any array is allocated
        // for it.
        if (count < 0 || count > MAX) throw new IllegalArgumentException("ClaimActionC2S: demasiados chunks (" + count + ")");
        chunks = new long[count];
        for (int i = 0; i < count; i++) chunks[i] = buf.readLong();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130130_(chunks.length);
        for (long c : chunks) buf.writeLong(c);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player != null) ServerBridge.dispatch(this, player);
        context.get().setPacketHandled(true);
    }
}
