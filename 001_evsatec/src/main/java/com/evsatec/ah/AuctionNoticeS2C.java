/*
 * Carries one text line and a success flag from the server to the auction panel. The handler
 * passes the message to the client-side auction code only on the client distribution, and it marks
 * the packet handled in every case.
 */
package com.evsatec.ah;

import com.evsatec.client.ah.AuctionClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Confirmación o error de una acción sobre la Casa: una línea en el área de aviso del
 * panel.
 */
public class AuctionNoticeS2C {

    public final Component text;
    public final boolean ok;

    public AuctionNoticeS2C(Component text, boolean ok) {
        // A null text is replaced with Component.m_237119_(), so encode always has a component to
        // write.
        this.text = text == null ? Component.m_237119_() : text;
        this.ok = ok;
    }

    public AuctionNoticeS2C(FriendlyByteBuf buf) {
        this.text = buf.m_130238_();
        this.ok = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130083_(text);
        buf.writeBoolean(ok);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AuctionClient.handleNotice(this));
        context.get().setPacketHandled(true);
    }
}
