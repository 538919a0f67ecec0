/*
 * Sent by the client when the ability key is pressed; it carries only an action byte, which is
 * PRESS when built locally. The server passes it with the sending player to ServerBridge.dispatch,
 * which makes the decision.
 */
package com.evsatec.racial;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Taste fuer die Rasseneigenschaft gedrueckt: Client -> Server. */
public class RacialKeyC2S {

    /** Aktive Faehigkeit anwenden (der Server entscheidet). */
    public static final byte PRESS = 0;

    public final byte action;

    public RacialKeyC2S() {
        this.action = PRESS;
    }

    public RacialKeyC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        ServerPlayer player = supplier.get().getSender();
        // getSender gives null when no player sent the packet; dispatch is then skipped, but the
        // packet is still marked handled.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        supplier.get().setPacketHandled(true);
    }
}
