/*
 * Sent by the client to ask for a skin by its hash, which is capped at 64 characters on both write
 * and read.
 */
package com.evsatec.npc;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client request for the skin PNG with the given hash. */
public class NpcSkinRequestC2S {

    public final String hash;

    public NpcSkinRequestC2S(String hash) {
        this.hash = hash;
    }

    public NpcSkinRequestC2S(FriendlyByteBuf buf) {
        hash = buf.m_130136_(64);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(hash, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // Runs on the server main thread, as registered; when there is no sender nothing is
        // dispatched, but the packet is still marked handled.
        if (player != null) ServerBridge.dispatch(this, player);
        context.get().setPacketHandled(true);
    }
}
