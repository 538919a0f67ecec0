/*
 * Sends a one-off success or failure notice from server to client. A boolean comes first, then a
 * chat component, and the buffer constructor reads them in that order. handle passes the notice to
 * DiplomacyClient.handleNotice only on the client distribution.
 */
package com.evsatec.diplomacy;

import com.evsatec.client.diplomacy.DiplomacyClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** One-off success or failure notice for the client. */
public class DiplomacyNoticeS2C {

    public final boolean ok;
    public final Component text;

    public DiplomacyNoticeS2C(boolean ok, Component text) {
        this.ok = ok;
        // A null text is replaced by Component.m_237119_(), so encode always has a component to
        // write.
        this.text = text == null ? Component.m_237119_() : text;
    }

    public DiplomacyNoticeS2C(FriendlyByteBuf buf) {
        this.ok = buf.readBoolean();
        this.text = buf.m_130238_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(ok);
        buf.m_130083_(text);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier runs only on the client distribution, so the client-only
        // DiplomacyClient class is never touched on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                DiplomacyClient.handleNotice(this));
        context.get().setPacketHandled(true);
    }
}
