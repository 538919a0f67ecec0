/*
 * Carries the local player's trust list from server to client as parallel arrays of UUIDs and
 * names plus a limit. The buffer constructor reads fields in the same order encode writes them:
 * count, each id and name pair, then limit.
 */
package com.evsatec.claims;

import com.evsatec.client.claims.ClaimClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C: the local player's trust list. */
public class ClaimTrustS2C {
    private static final int MAX = 1024;
    public final UUID[] ids;
    public final String[] names;
    public final int limit;

    public ClaimTrustS2C(UUID[] ids, String[] names, int limit) {
        this.ids = ids;
        this.names = names;
        this.limit = limit;
    }

    public ClaimTrustS2C(FriendlyByteBuf buf) {
        // The count is capped at MAX, so a single packet never allocates more than 1024 entries.
        int n = Math.min(MAX, buf.m_130242_());
        this.ids = new UUID[n];
        this.names = new String[n];
        for (int i = 0; i < n; i++) {
            ids[i] = buf.m_130259_();
            names[i] = buf.m_130136_(64);
        }
        this.limit = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(ids.length);
        for (int i = 0; i < ids.length; i++) {
            buf.m_130077_(ids[i]);
            // Names pass through ClaimState.clip with 64, the same bound the reader applies.
            buf.m_130072_(ClaimState.clip(names[i], 64), 64);
        }
        buf.m_130130_(limit);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier keeps ClaimClient from being touched outside the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClaimClient.handleTrust(this));
        context.get().setPacketHandled(true);
    }
}
