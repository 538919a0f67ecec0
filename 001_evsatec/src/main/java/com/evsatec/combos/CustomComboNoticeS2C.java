/*
 * Carries one line of feedback text and a success flag from server to client, where handle passes
 * it to CustomComboClient.handleNotice on the client dist only.
 */
package com.evsatec.combos;

import com.evsatec.client.combos.CustomComboClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: a feedback line for a custom-combo action, with a success flag.
 */
public class CustomComboNoticeS2C {

    public final boolean ok;
    public final Component text;

    public CustomComboNoticeS2C(boolean ok, Component text) {
        this.ok = ok;
        // Null text is replaced with an empty component so encode always has a component to write.
        this.text = text == null ? Component.m_237119_() : text;
    }

    /**
     * Reads the flag and then the text, the same order encode writes them.
     */
    public CustomComboNoticeS2C(FriendlyByteBuf buf) {
        this.ok = buf.readBoolean();
        this.text = buf.m_130238_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(ok);
        buf.m_130083_(text);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CustomComboClient.handleNotice(this));
        context.get().setPacketHandled(true);
    }
}
