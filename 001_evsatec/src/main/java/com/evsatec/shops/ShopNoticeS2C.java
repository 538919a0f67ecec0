/*
 * Server-to-client feedback message: a text component plus three flags. The flags say whether the
 * outcome was positive, whether the client should close the UI and whether to show the text in
 * chat. The buffer constructor reads the fields in encode's order, and handle passes the notice to
 * ShopClient.handleNotice on the client.
 */
package com.evsatec.shops;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Feedback text for the client, plus whether to close the UI or show it in chat. */
public class ShopNoticeS2C {
    public final Component text;
    public final boolean good;
    public final boolean close;
    public final boolean chat;

    /**
     * The three-argument form leaves chat false.
     */
    public ShopNoticeS2C(Component text, boolean good, boolean close) {
        this(text, good, close, false);
    }

    public ShopNoticeS2C(Component text, boolean good, boolean close, boolean chat) {
        this.text = text;
        this.good = good;
        this.close = close;
        this.chat = chat;
    }

    /** Positive chat line that keeps the UI open. */
    public static ShopNoticeS2C chat(Component text) {
        return new ShopNoticeS2C(text, true, false, true);
    }

    public ShopNoticeS2C(FriendlyByteBuf buf) {
        this.text = buf.m_130238_();
        this.good = buf.readBoolean();
        this.close = buf.readBoolean();
        this.chat = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130083_(text);
        buf.writeBoolean(good);
        buf.writeBoolean(close);
        buf.writeBoolean(chat);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> com.evsatec.client.shops.ShopClient.handleNotice(this));
        ctx.get().setPacketHandled(true);
    }
}
