/*
 * Carries a success flag and a chat Component from server to client: the buffer constructor reads
 * the flag and text in the order encode writes them, and handle passes the message to
 * VipClient.handleNotice on the client only.
 */
package com.evsatec.vip;

import com.evsatec.client.vip.VipClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Feedback message for the client, with a success flag. */
public class VipNoticeS2C {
    public final boolean ok;
    public final Component text;

    public VipNoticeS2C(boolean ok, Component text) {
        this.ok = ok;
        // A null text is replaced with Component.m_237119_(), so encode never gets a null.
        this.text = text == null ? Component.m_237119_() : text;
    }

    public VipNoticeS2C(FriendlyByteBuf buf) {
        this.ok = buf.readBoolean();
        this.text = buf.m_130238_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(ok);
        buf.m_130083_(text);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> VipClient.handleNotice(this));
        context.get().setPacketHandled(true);
    }
}
