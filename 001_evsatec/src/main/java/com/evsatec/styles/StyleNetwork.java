/*
 * Defines the style packet channel and registers its three messages: two server-to-client (play
 * and menu) and one client-to-server action. register assigns their discriminators in order and
 * guards itself against running twice. sendToPlayer first checks that the player's remote side has
 * the channel and drops the message silently if it does not.
 */
package com.evsatec.styles;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The style packet channel. Peers without the channel are accepted; packets
 * are only sent to players whose client has it.
 */
public final class StyleNetwork {

    private static final String PROTOCOL = "1";

    /**
     * Both predicates accept this protocol, an absent channel or vanilla, so peers without the
     * channel can still connect; this is why sendToPlayer checks hasChannel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("styles"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v)
                    || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v)
                    || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    /**
     * Without this guard, a second register call would try to add the same message classes again.
     */
    private static boolean registered;

    private StyleNetwork() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        // Discriminators are assigned 0, 1, 2 in registration order, so both sides must register
        // the messages in this same order.
        int id = 0;
        CHANNEL.messageBuilder(StylePlayS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StylePlayS2C::encode)
                .decoder(StylePlayS2C::new)
                .consumerMainThread(StylePlayS2C::handle)
                .add();
        CHANNEL.messageBuilder(StyleMenuS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StyleMenuS2C::encode)
                .decoder(StyleMenuS2C::new)
                .consumerMainThread(StyleMenuS2C::handle)
                .add();
        CHANNEL.messageBuilder(StyleActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StyleActionC2S::encode)
                .decoder(StyleActionC2S::new)
                .consumerMainThread(StyleActionC2S::handle)
                .add();
    }

    public static boolean hasChannel(ServerPlayer player) {
        // Returns false when f_8906_ is null, before isRemotePresent is asked about
        // f_8906_.f_9742_.
        return player.f_8906_ != null
                && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // For a player without the channel, the message is discarded rather than sent.
        if (!hasChannel(player)) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        // Unlike sendToPlayer, this sends without any channel presence check.
        CHANNEL.sendToServer(message);
    }
}
