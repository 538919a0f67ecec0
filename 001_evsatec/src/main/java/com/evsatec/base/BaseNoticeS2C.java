/*
 * Sends the client a success flag and a chat component with the outcome of a panel action. The
 * buffer constructor reads the fields in the same order that encode writes them.
 */
package com.evsatec.base;

import com.evsatec.client.base.BaseClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Un aviso al cliente sobre una accion del panel: si salio bien ({@link #ok}) y el texto a mostrar.
 */
public class BaseNoticeS2C {

    public final boolean ok;
    public final Component text;

    public BaseNoticeS2C(boolean ok, Component text) {
        this.ok = ok;
        this.text = text;
    }

    public BaseNoticeS2C(FriendlyByteBuf buf) {
        this.ok = buf.readBoolean();
        this.text = buf.m_130238_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(ok);
        buf.m_130083_(text);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The handler runs only on the physical client, so a dedicated server never loads
        // BaseClient.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BaseClient.handleNotice(this));
        ctx.get().setPacketHandled(true);
    }
}
