package com.evsatec.kick;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Cliente → servidor: petición de golpe. hintEntityId es solo una pista (lo apuntado en
 * cliente); el paquete se pasa tal cual al servidor.
 */
public class KickC2S {

    public final int hintEntityId;

    public KickC2S(int hintEntityId) {
        this.hintEntityId = hintEntityId;
    }

    public KickC2S(FriendlyByteBuf buf) {
        // Reads the one field that encode writes; the two methods must stay in step.
        this.hintEntityId = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(hintEntityId);
    }

    /**
     * Dispatch happens only when the context has a sending player, but the packet is marked
     * handled either way.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        if (sender != null) {
            ServerBridge.dispatch(this, sender);
        }
        ctx.get().setPacketHandled(true);
    }
}
