/*
 * Creates the tutorial's channel, and in register gives its three message types the ids 0, 1 and 2
 * in the order they are added, each handled on the main thread. The registered flag makes every
 * register call after the first do nothing. The ids follow the order of the builder calls, so
 * reordering them changes which id each message type gets. sendToPlayer and sendToServer wrap the
 * channel's send calls.
 */
package com.evsatec.tutorial;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Network channel for the tutorial's three packets. */
public final class TutorialNetwork {
    private TutorialNetwork() {
    }

    private static final String PROTOCOL = "1";

    /**
     * Client and server accept each other only when both report the same PROTOCOL string.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(EvsaTec.id("tutorial"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    private static boolean registered;

    public static void register() {
        if (registered) return;
        registered = true;
        int id = 0;
        CHANNEL.messageBuilder(TutorialActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TutorialActionC2S::encode).decoder(TutorialActionC2S::new)
                .consumerMainThread(TutorialActionC2S::handle)
                .add();
        CHANNEL.messageBuilder(TutorialStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TutorialStateS2C::encode).decoder(TutorialStateS2C::new)
                .consumerMainThread(TutorialStateS2C::handle)
                .add();
        CHANNEL.messageBuilder(TutorialEventS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TutorialEventS2C::encode).decoder(TutorialEventS2C::new)
                .consumerMainThread(TutorialEventS2C::handle)
                .add();
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Nothing is sent while the player's f_8906_ is null.
        if (player.f_8906_ == null) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
