package com.evsatec.fight;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S -- one input from a player inside a rupture session.
 *
 * <p>Carries only the session it belongs to, the lap, the direction, and the
 * needle position in milliseconds. The packet is handed to
 * {@link ServerBridge} on the main thread.</p>
 */
public class RuptureInputC2S {

    public static final byte ACK = -1;

    public final int sessionId;
    public final int lap;
    public final byte direction;
    public final int needleMs;

    /**
     * Server-side arrival stamp ({@link System#nanoTime()}), written by the
     * receiving thread before the packet is queued for the main thread.
     */
    public long arrivedNanos;

    public RuptureInputC2S(int sessionId, int lap, byte direction, int needleMs) {
        this.sessionId = sessionId;
        this.lap = lap;
        this.direction = direction;
        this.needleMs = needleMs;
    }

    public RuptureInputC2S(FriendlyByteBuf buf) {
        // The reads must follow encode's order: session, lap, direction, needle.
        this.sessionId = buf.m_130242_();
        this.lap = buf.m_130242_();
        this.direction = buf.readByte();
        this.needleMs = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.sessionId);
        buf.m_130130_(this.lap);
        buf.writeByte(this.direction);
        // A negative needle position is sent as 0.
        buf.m_130130_(Math.max(0, this.needleMs));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Stamp first: the queued work may wait behind a long tick.
        this.arrivedNanos = System.nanoTime();

        // Main-thread hop.
        NetworkEvent.Context context = ctx.get();
        // getSender() is read inside the queued work, so dispatch always runs on the main thread
        // with the sender.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet that has no sender is ignored.
            if (player != null) {
                ServerBridge.dispatch(this, player);
            }
        });
        // The packet is marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }
}
