/*
 * Owns the SimpleChannel that carries the warp messages. register binds one client-to-server
 * action and four server-to-client messages to numeric ids. The two send helpers route a message
 * to one player or to the server. Messages can only be encoded and decoded once register has bound
 * them.
 */
package com.evsatec.pwarps;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal de red propio del sistema warps.
 */
public final class WarpNetwork {

    /**
     * Both acceptance predicates compare the other side's version to "1". Changing it makes peers
     * that still report "1" incompatible with this channel.
     */
    private static final String PROTOCOL = "1";
    /** The channel ({@code evsatec:pwarps}). */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("pwarps"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    /**
     * Set on the first register call, so repeated calls do not add the messages a second time.
     */
    private static boolean registered;

    private WarpNetwork() {
    }

    /** Registro idempotente de los mensajes. */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Ids are handed out from 0 to 4 in call order, so both sides must register these messages
        // in this same order.
        int id = 0;
        CHANNEL.messageBuilder(WarpActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(WarpActionC2S::encode).decoder(WarpActionC2S::new)
                .consumerMainThread(WarpActionC2S::handle).add();
        CHANNEL.messageBuilder(WarpMenuS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WarpMenuS2C::encode).decoder(WarpMenuS2C::new)
                .consumerMainThread(WarpMenuS2C::handle).add();
        CHANNEL.messageBuilder(WarpNoticeS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WarpNoticeS2C::encode).decoder(WarpNoticeS2C::new)
                .consumerMainThread(WarpNoticeS2C::handle).add();
        CHANNEL.messageBuilder(WarpWarmupS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WarpWarmupS2C::encode).decoder(WarpWarmupS2C::new)
                .consumerMainThread(WarpWarmupS2C::handle).add();
        CHANNEL.messageBuilder(WarpListS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WarpListS2C::encode).decoder(WarpListS2C::new)
                .consumerMainThread(WarpListS2C::handle).add();
    }

    /** Manda un mensaje a un jugador concreto (no-op si no hay conexion de juego activa). */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        // While player.f_8906_ is null, the message is dropped, not queued.
        if (player.f_8906_ == null) {
            return; // sin conexion de juego todavia
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /** Del cliente al servidor. */
    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
