/*
 * Announces to a client that a clash has begun: clash id, opponent id, overall time limit and
 * per-prompt window, all ints sent in a fixed order. The buffer constructor must read in exactly
 * the order encode writes, since the four fields share one encoding and a swap would silently mix
 * them up. handle forwards the decoded message to ClashClient.start on the client only.
 */
package com.evsatec.net;

import com.evsatec.client.ClashClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: a clash against opponentId has begun. promptWindowTicks
 * tells the client how long each QTE prompt lasts, in ticks. */
public class ClashStartS2C {

    public final int clashId;
    public final int opponentId;
    public final int timeLimitTicks;
    public final int promptWindowTicks;

    public ClashStartS2C(int clashId, int opponentId, int timeLimitTicks, int promptWindowTicks) {
        this.clashId = clashId;
        this.opponentId = opponentId;
        this.timeLimitTicks = timeLimitTicks;
        this.promptWindowTicks = promptWindowTicks;
    }

    public ClashStartS2C(FriendlyByteBuf buf) {
        this.clashId = buf.m_130242_();
        this.opponentId = buf.m_130242_();
        this.timeLimitTicks = buf.m_130242_();
        this.promptWindowTicks = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(clashId);
        buf.m_130130_(opponentId);
        buf.m_130130_(timeLimitTicks);
        buf.m_130130_(promptWindowTicks);
    }

    @SuppressWarnings("Convert2MethodRef")
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Runs only on the client distribution; a dedicated server skips it but still marks the
        // packet handled below.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClashClient.start(this));
        ctx.get().setPacketHandled(true);
    }
}
