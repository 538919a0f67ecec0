/*
 * Sends the live-event count to the client, clamped to 0–99 both when built through `of` and when
 * decoded from the buffer, and hands it to `EventClient` on the client side only.
 */
package com.evsatec.events;

import com.evsatec.client.events.EventClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the number of live events, kept within 0–99.
 */
public class EventCountS2C {

    public final int count;

    /** Clamped to 0–99, for the sender side. */
    public static EventCountS2C of(int count) {
        return new EventCountS2C(count, true);
    }

    private EventCountS2C(int count, boolean trusted) {
        // Only the `trusted` path clamps, and `of` always passes true: `of(150)` stores 99 and
        // `of(-3)` stores 0.
        this.count = trusted ? Math.max(0, Math.min(99, count)) : count;
    }

    public EventCountS2C(FriendlyByteBuf buf) {
        this.count = Math.max(0, Math.min(99, buf.m_130242_()));   // never trust the wire
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(count);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EventClient.handleCount(this));
        context.get().setPacketHandled(true);
    }
}
