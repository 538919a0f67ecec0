/*
 * Server-to-client message that turns tracking of one event on or off. The server builds it with
 * an id and a flag, encode writes both, and the client decodes them and passes the message to
 * EventClient.handleTrack.
 */
package com.evsatec.events;

import com.evsatec.client.events.EventClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Activa o desactiva el seguimiento de un evento en el cliente. */
public class EventTrackS2C {

    public final String id;
    public final boolean on;

    public EventTrackS2C(String id, boolean on) {
        // A null id becomes empty and ids over 64 characters are cut, so encode stays within
        // MAX_ID.
        this.id = id == null ? "" : (id.length() > 64 ? id.substring(0, 64) : id);
        this.on = on;
    }

    public EventTrackS2C(FriendlyByteBuf buf) {
        this.id = buf.m_130136_(EventView.MAX_ID);
        this.on = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(id, EventView.MAX_ID);
        buf.writeBoolean(on);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested lambda runs only on the client dist, so a dedicated server never touches
        // EventClient.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EventClient.handleTrack(this));
        context.get().setPacketHandled(true);
    }
}
