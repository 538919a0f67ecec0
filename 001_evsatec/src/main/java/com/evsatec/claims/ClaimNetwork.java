/*
 * Creates the claims SimpleChannel and registers its six message types, pairing each type's
 * encode, buffer constructor and handle; sendToPlayer and sendToServer send through that channel.
 * register must run before any message is sent, and repeat calls do nothing.
 */
package com.evsatec.claims;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Registers the claims channel and its packets. */
public final class ClaimNetwork {

    private static final String PROTOCOL = "1";

    /**
     * Both sides must report the same PROTOCOL string; a peer with any other value fails the
     * equals check and is not accepted on this channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("claims"), () -> PROTOCOL,
            PROTOCOL::equals, PROTOCOL::equals);

    private static boolean registered;

    private ClaimNetwork() {}

    public static void register() {
        // The flag makes register safe to call more than once; only the first call registers the
        // messages.
        if (registered) return;
        registered = true;

        // Ids are handed out in call order from 0 to 5, so both sides must register the same
        // messages in the same order; inserting one in the middle shifts every later id.
        int id = 0;
        // consumerMainThread runs each handle on the game's main thread instead of the network
        // thread.
        CHANNEL.messageBuilder(ClaimMapRequestC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ClaimMapRequestC2S::encode)
                .decoder(ClaimMapRequestC2S::new)
                .consumerMainThread(ClaimMapRequestC2S::handle)
                .add();
        CHANNEL.messageBuilder(ClaimMapS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClaimMapS2C::encode)
                .decoder(ClaimMapS2C::new)
                .consumerMainThread(ClaimMapS2C::handle)
                .add();
        CHANNEL.messageBuilder(ClaimActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ClaimActionC2S::encode)
                .decoder(ClaimActionC2S::new)
                .consumerMainThread(ClaimActionC2S::handle)
                .add();
        CHANNEL.messageBuilder(ClaimNoticeS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClaimNoticeS2C::encode)
                .decoder(ClaimNoticeS2C::new)
                .consumerMainThread(ClaimNoticeS2C::handle)
                .add();
        CHANNEL.messageBuilder(ClaimTrustC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ClaimTrustC2S::encode)
                .decoder(ClaimTrustC2S::new)
                .consumerMainThread(ClaimTrustC2S::handle)
                .add();
        CHANNEL.messageBuilder(ClaimTrustS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClaimTrustS2C::encode)
                .decoder(ClaimTrustS2C::new)
                .consumerMainThread(ClaimTrustS2C::handle)
                .add();
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Targets only the given player's connection.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
