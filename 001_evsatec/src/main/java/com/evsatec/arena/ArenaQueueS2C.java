/*
 * Carries a fighter's matchmaking state from server to client, where ArenaClient.handleQueue
 * receives it. encode and the decoding constructor share the order queued, mode, ranked, waited
 * seconds, queue size, partner. sameAs lets callers tell whether anything but the wait time
 * changed.
 */
package com.evsatec.arena;

import com.evsatec.client.arena.ArenaClient;
import com.evsatec.work.net.NetUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** A fighter's match-making state. {@code queued=false} means "not waiting". */
public class ArenaQueueS2C {
    public final boolean queued;
    public final String mode;
    public final boolean ranked;
    public final int waitedSeconds;
    public final int queueSize;
    /** The partner's name, or "" when there is none. */
    public final String partner;

    /**
     * A null mode or partner becomes an empty string, which sameAs relies on when calling equals
     * on them.
     */
    public ArenaQueueS2C(boolean queued, String mode, boolean ranked, int waitedSeconds, int queueSize, String partner) {
        this.queued = queued;
        this.mode = mode == null ? "" : mode;
        this.ranked = ranked;
        this.waitedSeconds = waitedSeconds;
        this.queueSize = queueSize;
        this.partner = partner == null ? "" : partner;
    }

    public ArenaQueueS2C(FriendlyByteBuf b) {
        this.queued = b.readBoolean();
        this.mode = NetUtil.str(b, 8);
        this.ranked = b.readBoolean();
        this.waitedSeconds = b.m_130242_();
        this.queueSize = b.m_130242_();
        this.partner = NetUtil.str(b, 32);
    }

    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(queued);
        NetUtil.str(b, mode, 8);
        b.writeBoolean(ranked);
        // A negative wait or size is written as 0, so -1 seconds arrives as 0.
        b.m_130130_(Math.max(0, waitedSeconds));
        b.m_130130_(Math.max(0, queueSize));
        NetUtil.str(b, partner, 32);
    }

    /** Compares everything except the wait clock. */
    public boolean sameAs(ArenaQueueS2C o) {
        // waitedSeconds is left out, so two states at 5 and 6 seconds with everything else equal
        // compare as the same; a null argument returns false.
        return o != null && o.queued == queued && o.mode.equals(mode) && o.ranked == ranked
                && o.queueSize == queueSize && o.partner.equals(partner);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ArenaClient.handleQueue(this));
        ctx.get().setPacketHandled(true);
    }
}
