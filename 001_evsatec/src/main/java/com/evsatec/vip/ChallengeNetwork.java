/*
 * Sets up the challenge channel with one client-to-server action message and one server-to-client
 * state message, both handled on the main thread. register must run before either is sent.
 * sendToPlayer checks hasChannel first, so a player whose remote end lacks the channel gets
 * nothing.
 */
package com.evsatec.vip;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal de paneles del sistema de retos. Acepta también al otro lado sin el canal
 * (ausente o vanilla), así que no provoca errores de conexión.
 */
public final class ChallengeNetwork {
    private static final String PROTOCOL = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("challenges"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v)
                    || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v)
                    || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    private static boolean registered;

    private ChallengeNetwork() {}

    public static void register() {
        // A second call returns at once, so message ids are assigned only the first time.
        if (registered) return;
        registered = true;
        // Ids follow registration order: ChallengeActionC2S gets 0 and ChallengesS2C gets 1, so
        // both sides must register in this same sequence.
        int id = 0;
        CHANNEL.messageBuilder(ChallengeActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ChallengeActionC2S::encode)
                .decoder(ChallengeActionC2S::new)
                .consumerMainThread(ChallengeActionC2S::handle)
                .add();
        CHANNEL.messageBuilder(ChallengesS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ChallengesS2C::encode)
                .decoder(ChallengesS2C::new)
                .consumerMainThread(ChallengesS2C::handle)
                .add();
    }

    /** ¿Tiene el jugador este canal abierto (mod instalado y vivo)? */
    public static boolean hasChannel(ServerPlayer player) {
        // f_8906_ is null-checked before its f_9742_ is passed to isRemotePresent, and a null
        // counts as not having the channel.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Drops the message quietly instead of sending it to a client without the channel.
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
