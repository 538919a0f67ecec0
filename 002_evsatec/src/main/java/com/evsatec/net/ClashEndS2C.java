/*
 * Tells the client that a clash has ended. encode writes clashId, result, winner and holdTicks in
 * that order, and the buffer constructor reads them back in the same order. handle passes the
 * packet to ClashClient.end on the client only.
 */
package com.evsatec.net;

import com.evsatec.client.ClashClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: the clash is over.
 */
public class ClashEndS2C {

    /**
     * Values for result; winner is a separate byte that has no named values here.
     */
    public static final byte LOSE = 0;
    public static final byte WIN = 1;
    public static final byte DRAW = 2;
    public static final byte CANCELLED = 3;
    public static final byte WATCH = 4;

    public final int clashId;
    public final byte result;
    public final byte winner;
    public final int holdTicks;

    public ClashEndS2C(int clashId, byte result, byte winner, int holdTicks) {
        this.clashId = clashId;
        this.result = result;
        this.winner = winner;
        this.holdTicks = holdTicks;
    }

    public ClashEndS2C(FriendlyByteBuf buf) {
        this.clashId = buf.m_130242_();
        this.result = buf.readByte();
        this.winner = buf.readByte();
        this.holdTicks = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(clashId);
        buf.writeByte(result);
        buf.writeByte(winner);
        buf.m_130130_(holdTicks);
    }

    /**
     * The packet is marked handled on every side, whether or not the client code ran.
     */
    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClashClient.end(this));
        context.get().setPacketHandled(true);
    }
}
