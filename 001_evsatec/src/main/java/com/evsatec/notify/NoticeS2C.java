/*
 * Server-to-client packet wrapping one Notice together with a popup flag and a timestamp, which it
 * hands to NotifyClient on the client. encode writes the Notice fields first, then popup, then the
 * long timestamp. The buffer constructor reads in that same order, so changing one side alone
 * shifts every later field.
 */
package com.evsatec.notify;

import com.evsatec.client.notify.NotifyClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Aviso al cliente. Un paquete = una notificacion.
 * {@code popup} elige entre mostrarlo como popup o como banner.
 */
public class NoticeS2C {
    public final Notice notice;
    public final boolean popup;
    public final long at; // marca de tiempo del aviso

    public NoticeS2C(Notice notice, boolean popup, long at) {
        this.notice = notice;
        this.popup = popup;
        this.at = at;
    }

    /**
     * Notice.read consumes exactly what Notice.write produced, including the duration already
     * clamped to 2..20 seconds.
     */
    public NoticeS2C(FriendlyByteBuf buf) {
        this.notice = Notice.read(buf);
        this.popup = buf.readBoolean();
        this.at = buf.readLong();
    }

    public void encode(FriendlyByteBuf buf) {
        notice.write(buf);
        buf.writeBoolean(popup);
        buf.writeLong(at);
    }

    /**
     * As with the other packets, DistExecutor keeps NotifyClient from loading outside the physical
     * client.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NotifyClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
