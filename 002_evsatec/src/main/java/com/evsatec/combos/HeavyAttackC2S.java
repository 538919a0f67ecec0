package com.evsatec.combos;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server heavy-attack request: a source, a slot index and a target entity id, handed to
 * the server bridge together with the sending player.
 */
public final class HeavyAttackC2S {

    public final String source;   // source token, at most 96 characters on the wire
    public final int index;       // slot index within that source
    public final int target;      // target entity id

    public HeavyAttackC2S(String source, int index, int target) {
        this.source = source == null ? "" : source;
        this.index = index;
        this.target = target;
    }

    public HeavyAttackC2S(FriendlyByteBuf buf) {
        this.source = buf.m_130136_(96);
        this.index = buf.m_130242_();
        // The target is a fixed four-byte int, read in the same order encode writes it.
        this.target = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        // Cut to 96 characters to match the reader's limit of 96.
        buf.m_130072_(source.length() > 96 ? source.substring(0, 96) : source, 96);
        // A negative index is sent as 0. The decoder stores whatever arrives.
        buf.m_130130_(Math.max(0, index));
        buf.writeInt(target);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The sender is null unless the packet came from a player on the server. The packet is
        // still marked handled.
        ServerPlayer p = ctx.get().getSender();
        if (p != null) ServerBridge.dispatch(this, p);
        ctx.get().setPacketHandled(true);
    }
}
