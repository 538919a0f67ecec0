/*
 * Empty client-to-server signal with no payload. When it is received, it goes to
 * ServerBridge.dispatch for the sending player, and it is skipped when there is no sender.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class ReferenceSkipC2S {
    public ReferenceSkipC2S() {
    }

    public ReferenceSkipC2S(FriendlyByteBuf buffer) {
    }

    public void encode(FriendlyByteBuf buffer) {
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        if (supplier.get().getSender() != null) {
            ServerBridge.dispatch(this, supplier.get().getSender());
        }
        supplier.get().setPacketHandled(true);
    }
}
