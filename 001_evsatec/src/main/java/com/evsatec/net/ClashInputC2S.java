/*
 * Sends one clash keypress to the server, tagged with the clash id and the index of the prompt it
 * answers, so a press can be matched to a specific prompt. handle hands it to
 * ServerBridge.dispatch with the sending player.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server: a keypress for one prompt of a clash, tagged with the
 * prompt index it answers. */
public class ClashInputC2S {

    public final int clashId;
    public final int promptIndex;
    public final byte direction;

    public ClashInputC2S(int clashId, int promptIndex, byte direction) {
        this.clashId = clashId;
        this.promptIndex = promptIndex;
        this.direction = direction;
    }

    public ClashInputC2S(FriendlyByteBuf buf) {
        this.clashId = buf.m_130242_();
        this.promptIndex = buf.m_130242_();
        this.direction = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(clashId);
        buf.m_130130_(promptIndex);
        buf.writeByte(direction);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Only messages with a sending player are dispatched; a null sender drops the input, but
        // the packet is still marked handled.
        ServerPlayer player = ctx.get().getSender();
        if (player != null) ServerBridge.dispatch(this, player);
        ctx.get().setPacketHandled(true);
    }
}
