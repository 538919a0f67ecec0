/*
 * Carries the outcome of a claim operation to the client as a success flag, a lang key with string
 * args and a list of chunk longs; encode writes them, the buffer constructor reads them in the
 * same order, and handle passes the notice to ClaimClient.handleNotice.
 */
package com.evsatec.claims;

import com.evsatec.client.claims.ClaimClient;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client claim notice: a success flag, a lang key with its args, and a list of chunks.
 * Args and chunks are capped on both construction and decode.
 */
public class ClaimNoticeS2C {

    private static final int MAX_ARGS = 8;
    private static final int MAX_CHUNKS = 256;

    public final boolean ok;
    public final String key;
    public final String[] args;
    public final long[] chunks;

    public ClaimNoticeS2C(boolean ok, String key, String[] args, long[] chunks) {
        this.ok = ok;
        this.key = key;
        // Longer arrays keep only their first 8 args or 256 chunks; shorter ones are stored as
        // passed.
        this.args = args.length > MAX_ARGS ? Arrays.copyOf(args, MAX_ARGS) : args;
        this.chunks = chunks.length > MAX_CHUNKS ? Arrays.copyOf(chunks, MAX_CHUNKS) : chunks;
    }

    public ClaimNoticeS2C(FriendlyByteBuf buf) {
        this.ok = buf.readBoolean();
        this.key = buf.m_130136_(128);
        // Decoded counts are lowered to the same caps, so at most 8 args and 256 chunks are
        // allocated whatever count is sent.
        int narg = Math.min(MAX_ARGS, buf.m_130242_());
        this.args = new String[narg];
        for (int i = 0; i < narg; i++) args[i] = buf.m_130136_(256);
        int count = Math.min(MAX_CHUNKS, buf.m_130242_());
        this.chunks = new long[count];
        for (int i = 0; i < count; i++) chunks[i] = buf.readLong();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(ok);
        // The key is clipped to 128 and each arg to 256 characters, matching the read limits in
        // the buffer constructor.
        buf.m_130072_(ClaimState.clip(key, 128), 128);
        buf.m_130130_(args.length);
        for (String a : args) buf.m_130072_(ClaimState.clip(a, 256), 256);
        buf.m_130130_(chunks.length);
        for (long c : chunks) buf.writeLong(c);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClaimClient.handleNotice(this));
        context.get().setPacketHandled(true);
    }
}
