/*
 * Carries a player's pick for a cinematic session from client to server, where handle passes it
 * with the sending player to ServerBridge.dispatch.
 */
package com.evsatec.fight;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Client returns which option a player picked. */
public class CineChoiceC2S {
    public final int sessionId;
    public final byte choice;

    public CineChoiceC2S(int sessionId, byte choice) {
        this.sessionId = sessionId;
        this.choice = choice;
    }

    public CineChoiceC2S(FriendlyByteBuf buf) {
        this.sessionId = buf.m_130242_();
        this.choice = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.sessionId);
        buf.writeByte(this.choice);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        var ctx = context.get();
        // With no sender there is no player to pass along, so dispatch is skipped; the packet is
        // still marked handled below.
        if (ctx.getSender() != null) {
            net.minecraft.server.level.ServerPlayer p = ctx.getSender();
            ServerBridge.dispatch(this, p);
        }
        ctx.setPacketHandled(true);
    }
}
