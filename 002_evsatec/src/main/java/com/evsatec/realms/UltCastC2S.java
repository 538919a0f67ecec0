/*
 * Carries a cast request from the client to the server: a slot number, up to eight input
 * characters and a target entity id. On the server, handle forwards it together with the sending
 * player to ServerBridge.dispatch.
 */
package com.evsatec.realms;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: cast request with the typed input combo (may be empty). */
public class UltCastC2S {
    public final int    slot;
    public final String input;
    public final int    target; // target entity id

    public UltCastC2S(int slot, String input, int target) {
        this.slot   = slot;
        this.input  = input == null ? "" : input;
        this.target = target;
    }

    public UltCastC2S(FriendlyByteBuf buf) {
        this.slot   = buf.readByte();
        this.input  = buf.m_130136_(8);
        this.target = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(slot);
        // Input is cut to 8 characters so it fits the bound of 8 the decoder uses. For example,
        // "WSADCUJWS" is sent as "WSADCUJW".
        buf.m_130072_(input.length() > 8 ? input.substring(0, 8) : input, 8);
        buf.m_130130_(target);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // With no sender nothing is dispatched, but the packet is still marked handled.
        if (player != null) ServerBridge.dispatch(this, player);
        context.get().setPacketHandled(true);
    }
}
