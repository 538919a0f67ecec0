/*
 * Sets up the one Forge SimpleChannel that carries every event message, and wraps sending to one
 * player or to the server. register() must run before any send, because it binds each message
 * class to a numeric id, an encoder, a decoder and a main-thread handler. Ids are handed out in
 * call order from 0, so both sides must register the same classes in the same order. A repeat call
 * to register() returns at once, so the channel never gets duplicate registrations.
 */
package com.evsatec.events;

import com.evsatec.EvsaTec;
import com.evsatec.notify.NoticeS2C;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal de red único de todo el sistema de eventos.
 *
 *  - Cliente -> servidor: {@link EventActionC2S}.
 *  - Servidor -> cliente: {@link EventListS2C}, {@link EventTrackS2C}, {@link NoticeS2C},
 *    {@link EventCountS2C}, {@link EventBannerS2C} y {@link EventEndS2C}.
 *
 * Todos los mensajes se procesan en el hilo principal.
 */
public final class EventNetwork {

    /**
     * Both version checks below compare a peer's protocol string against this one with equals, so
     * a peer reporting any other string is refused; changing a message's wire layout calls for
     * changing this value.
     */
    private static final String PROTOCOL = "2";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("events"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    /**
     * Set by the first register() call so that later calls do nothing.
     */
    private static boolean registered;

    private EventNetwork() {}

    public static void register() {
        if (registered) return;
        registered = true;
        // Ids follow the order of the builder calls: EventActionC2S gets 0, EventListS2C 1, and so
        // on up to EventEndS2C at 6, so inserting a message in the middle renumbers every later
        // one.
        int id = 0;
        CHANNEL.messageBuilder(EventActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(EventActionC2S::encode)
                .decoder(EventActionC2S::new)
                .consumerMainThread(EventActionC2S::handle)
                .add();
        CHANNEL.messageBuilder(EventListS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(EventListS2C::encode)
                .decoder(EventListS2C::new)
                .consumerMainThread(EventListS2C::handle)
                .add();
        CHANNEL.messageBuilder(EventTrackS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(EventTrackS2C::encode)
                .decoder(EventTrackS2C::new)
                .consumerMainThread(EventTrackS2C::handle)
                .add();
        CHANNEL.messageBuilder(NoticeS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(NoticeS2C::encode)
                .decoder(NoticeS2C::new)
                .consumerMainThread(NoticeS2C::handle)
                .add();
        CHANNEL.messageBuilder(EventCountS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(EventCountS2C::encode)
                .decoder(EventCountS2C::new)
                .consumerMainThread(EventCountS2C::handle)
                .add();
        CHANNEL.messageBuilder(EventBannerS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(EventBannerS2C::encode)
                .decoder(EventBannerS2C::new)
                .consumerMainThread(EventBannerS2C::handle)
                .add();
        CHANNEL.messageBuilder(EventEndS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(EventEndS2C::encode)
                .decoder(EventEndS2C::new)
                .consumerMainThread(EventEndS2C::handle)
                .add();
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Jugadores sin conexión de red no reciben paquetes.
        if (player == null || player.f_8906_ == null) return;
        // The PLAYER target delivers the message to this one player's connection only.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        // Goes to the server the client is connected to, so it only makes sense when called on the
        // client.
        CHANNEL.sendToServer(message);
    }
}
