/*
 * Carries a client's one-byte kind and a flag to the server. There the packet is routed by kind to
 * the lineage view, the perfection view or the Genkidama input, with the sending player and the
 * flag passed through. The kind byte goes on the wire first, then the flag, and the buffer
 * constructor reads them in that order.
 */
package com.evsatec.progress;

import com.evsatec.server.events.SpiritBomb;
import com.evsatec.server.lineage.LineageView;
import com.evsatec.server.perfection.PerfectionService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client asks for a progression view or sends Genkidama input. */
public class ProgressRequestC2S {

    public static final byte LINEAGE = 0;
    public static final byte PERFECTION = 1;
    /** Genkidama charge input. */
    public static final byte GENKIDAMA = 2;

    public final byte kind;
    /** Passed through to the handler of the requested kind. */
    public final boolean open;

    public ProgressRequestC2S(byte kind, boolean open) {
        this.kind = kind;
        this.open = open;
    }

    public ProgressRequestC2S(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.open = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.writeBoolean(open);
    }

    /**
     * The packet is marked handled before the sender check, so a null sender ends handling without
     * any call. Kinds outside 0 to 2 fall into the empty default branch and are ignored.
     */
    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer p = context.get().getSender();
        context.get().setPacketHandled(true);
        if (p == null) return;

        switch (kind) {
            case LINEAGE -> LineageView.send(p, open);
            case PERFECTION -> PerfectionService.sendView(p, open);
            case GENKIDAMA -> SpiritBomb.input(p, open);
            default -> {}
        }
    }
}
