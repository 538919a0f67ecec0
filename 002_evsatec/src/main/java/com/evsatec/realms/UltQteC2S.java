/*
 * Carries one QTE press (session, step index and direction byte) from the client to the server.
 * handle forwards it with the sending player to ServerBridge.dispatch and drops presses that have
 * no sender.
 */
package com.evsatec.realms;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: a button press during an active QTE combo. */
public class UltQteC2S {
    public final int  session;
    public final int  step;
    public final byte dir;

    public UltQteC2S(int session, int step, byte dir) {
        this.session = session; this.step = step; this.dir = dir;
    }

    public UltQteC2S(FriendlyByteBuf buf) {
        this.session = buf.m_130242_();
        this.step    = buf.m_130242_();
        this.dir     = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(session);
        // A negative step is sent as 0, so the decoded step is never below 0; for example, -2
        // arrives as 0.
        buf.m_130130_(Math.max(0, step));
        buf.writeByte(dir);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player != null) ServerBridge.dispatch(this, player);
        context.get().setPacketHandled(true);
    }
}
