/*
 * Sets up one network channel for invasion and purge messages and sends messages over it.
 * register() binds each message class to a numeric id, its encoder and decoder, and a handler that
 * runs on the receiving side's main thread. The static helpers then push a message to one player,
 * to every player, or to the server. register() must run before any send, and client and server
 * must register the same classes in the same order, because the ids come from a counter.
 */
package com.evsatec.invasion;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class InvasionNetwork {

    /**
     * Both version checks below accept only this exact string, so a peer that lacks the channel or
     * reports another version fails the check.
     */
    private static final String PROTOCOL = "2";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("invasion"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    private static boolean registered = false;

    private InvasionNetwork() {}

    /**
     * The flag makes a second call return without adding the messages again. Ids start at 0 and
     * rise by one per message, so InvasionPromptS2C gets 0 and PurgeRewardS2C gets 9.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        int id = 0;

        CHANNEL.messageBuilder(InvasionPromptS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(InvasionPromptS2C::encode).decoder(InvasionPromptS2C::new)
                .consumerMainThread(InvasionPromptS2C::handle).add();
        // This is the only client-to-server message in the set, and its handler runs on the
        // server.
        CHANNEL.messageBuilder(InvasionRequestC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(InvasionRequestC2S::encode).decoder(InvasionRequestC2S::new)
                .consumerMainThread(InvasionRequestC2S::handle).add();
        CHANNEL.messageBuilder(InvasionPreviewS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(InvasionPreviewS2C::encode).decoder(InvasionPreviewS2C::new)
                .consumerMainThread(InvasionPreviewS2C::handle).add();
        CHANNEL.messageBuilder(InvasionHudS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(InvasionHudS2C::encode).decoder(InvasionHudS2C::new)
                .consumerMainThread(InvasionHudS2C::handle).add();
        CHANNEL.messageBuilder(InvasionEventS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(InvasionEventS2C::encode).decoder(InvasionEventS2C::new)
                .consumerMainThread(InvasionEventS2C::handle).add();
        CHANNEL.messageBuilder(InvasionRewardS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(InvasionRewardS2C::encode).decoder(InvasionRewardS2C::new)
                .consumerMainThread(InvasionRewardS2C::handle).add();
        CHANNEL.messageBuilder(InvasionListS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(InvasionListS2C::encode).decoder(InvasionListS2C::new)
                .consumerMainThread(InvasionListS2C::handle).add();
        CHANNEL.messageBuilder(PurgeCinemaS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PurgeCinemaS2C::encode).decoder(PurgeCinemaS2C::new)
                .consumerMainThread(PurgeCinemaS2C::handle).add();
        CHANNEL.messageBuilder(PurgeStatusS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PurgeStatusS2C::encode).decoder(PurgeStatusS2C::new)
                .consumerMainThread(PurgeStatusS2C::handle).add();
        CHANNEL.messageBuilder(PurgeRewardS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PurgeRewardS2C::encode).decoder(PurgeRewardS2C::new)
                .consumerMainThread(PurgeRewardS2C::handle).add();
    }

    /**
     * Targets a single player's connection; the supplier just returns the given player.
     */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Reaches every connected player at once.
     */
    public static void sendToAll(Object message) {
        CHANNEL.send(PacketDistributor.ALL.noArg(), message);
    }

    /**
     * Client side only: sends through the client's own connection to the server.
     */
    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
