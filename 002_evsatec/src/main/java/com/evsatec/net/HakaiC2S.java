package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client asks to cast hakai. hintEntityId is only a hint (lock-on, crosshair or nearest enemy, -1
 * for none); the server picks the target.
 */
public class HakaiC2S {
    public final int hintEntityId;

    public HakaiC2S(int hintEntityId) {
        this.hintEntityId = hintEntityId;
    }

    public HakaiC2S(FriendlyByteBuf buf) {
        this.hintEntityId = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(hintEntityId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Messages without a sending player are dropped but still marked handled.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        ctx.get().setPacketHandled(true);
    }
}
