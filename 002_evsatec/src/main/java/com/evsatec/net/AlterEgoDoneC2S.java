/*
 * Reports to the server how the client's alter-ego episode ended, as a status byte followed by a
 * score byte, written and read in that order. On the server, handle passes the packet with its
 * sending player to ServerBridge.dispatch.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the alter-ego episode is over. One packet, one
 * ServerBridge dispatch, whatever the outcome.
 */
public class AlterEgoDoneC2S {

    /**
     * Values for status.
     */
    public static final byte WATCHED = 0;
    public static final byte RESISTED = 1;
    public static final byte NOT_SHOWN = 2;
    public static final byte WON = 3;
    public static final byte LOST = 4;

    public final byte status;
    /** Score 0-99. */
    public final byte score;

    /** Status with score 0. */
    public AlterEgoDoneC2S(byte status) {
        this(status, 0);
    }

    /**
     * For example, a score of 150 is stored as 99 and -3 as 0, so the value always fits in a byte.
     */
    public AlterEgoDoneC2S(byte status, int score) {
        this.status = status;
        // Held to the 0..99 range.
        this.score = (byte) Math.max(0, Math.min(99, score));
    }

    public AlterEgoDoneC2S(FriendlyByteBuf buf) {
        this.status = buf.readByte();
        this.score = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(status);
        buf.writeByte(score);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer p = context.get().getSender();
        // With no sender player the dispatch is skipped, but the packet is still marked handled.
        if (p != null) {
            ServerBridge.dispatch(this, p);
        }
        context.get().setPacketHandled(true);
    }
}
