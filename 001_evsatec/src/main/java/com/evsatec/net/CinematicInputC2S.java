/*
 * Sends the defender's directional input for one numbered step of a cinematic session to the
 * server, which routes it through ServerBridge.dispatch together with the sending player.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server: the defender's input for one step of a cinematic session. */
public class CinematicInputC2S {

    public final int sessionId;
    public final int step;
    public final byte dir;

    public CinematicInputC2S(int sessionId, int step, byte dir) {
        this.sessionId = sessionId;
        this.step = step;
        this.dir = dir;
    }

    public CinematicInputC2S(FriendlyByteBuf buf) {
        this.sessionId = buf.m_130242_();
        this.step = buf.m_130242_();
        this.dir = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(sessionId);
        buf.m_130130_(step);
        buf.writeByte(dir);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // getSender gives the player whose connection delivered the message; if it is null there
        // is no player to attribute the input to, so the message is dropped but still marked
        // handled.
        ServerPlayer player = ctx.get().getSender();
        if (player != null) ServerBridge.dispatch(this, player);
        ctx.get().setPacketHandled(true);
    }
}
