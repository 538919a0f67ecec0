package com.evsatec.fight;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client asks for its melee and armor move list; the server answers with MeleeListS2C. No payload. */
public class MeleeListC2S {
    public MeleeListC2S() {}

    /**
     * Empty payload: encode writes nothing, so this constructor reads nothing.
     */
    public MeleeListC2S(FriendlyByteBuf buf) {}

    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer p = context.get().getSender();
        // Packets with no sending player are ignored but are still marked handled.
        if (p != null) {
            ServerBridge.dispatch(this, p);
        }
        context.get().setPacketHandled(true);
    }
}
