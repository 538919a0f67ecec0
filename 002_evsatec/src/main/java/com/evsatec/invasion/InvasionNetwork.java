/*
 * Sets up one Forge SimpleChannel for invasion and Purge packets and offers helpers that send on
 * it. register() binds each packet class to an id, a direction, an encoder, a decoder and a
 * main-thread handler, and it has to run before anything is sent so that both ends know the
 * classes. A static flag turns repeat calls into no-ops. Ids come from a counter in call order, so
 * the order of the builder calls is part of the wire format and must be the same on client and
 * server. Every packet here is client-bound except InvasionRequestC2S.
 */
package com.evsatec.invasion;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The invasion channel and its packet registrations. */
public final class InvasionNetwork {

    /**
     * Both version predicates in CHANNEL accept a peer only when its version string equals this
     * one, so changing the value makes peers that still report the old value refuse the channel.
     */
    private static final String PROTOCOL = "3";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("invasion"), () -> PROTOCOL,
            v -> PROTOCOL.equals(v),
            v -> PROTOCOL.equals(v));

    /**
     * Set on the first register() call and never cleared in this class, so the packet set is
     * registered at most once per run.
     */
    private static boolean registered = false;

    private InvasionNetwork() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Ids run from 0 to 9 in the order below: InvasionPromptS2C gets 0, InvasionRequestC2S 1,
        // InvasionPreviewS2C 2, up to PurgeRewardS2C at 9, and inserting a line shifts every later
        // id.
        int id = 0;
        // Each entry uses encode as the encoder and the constructor that takes the buffer as the
        // decoder, and consumerMainThread makes handle run on the game's main thread.
        CHANNEL.messageBuilder(InvasionPromptS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(InvasionPromptS2C::encode).decoder(InvasionPromptS2C::new)
                .consumerMainThread(InvasionPromptS2C::handle).add();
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

        // Purge packets come after InvasionListS2C, so the earlier ids stay where they are.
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
     * Only the given player receives the message, since the supplier returns exactly that player.
     */
    public static void sendToPlayer(Object msg, ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    /**
     * Goes to every connected player, with no target argument.
     */
    public static void sendToAll(Object msg) {
        CHANNEL.send(PacketDistributor.ALL.noArg(), msg);
    }

    /**
     * InvasionRequestC2S is the only server-bound packet registered on this channel, so it is the
     * one this path carries.
     */
    public static void sendToServer(Object msg) {
        CHANNEL.sendToServer(msg);
    }
}
