/*
 * Registers a separate hub channel carrying one request from the client and one summary reply, and
 * sends messages over it. Both version checks also accept a peer that lacks the channel or runs
 * vanilla, so players without the mod can still connect. hasChannel() tells those players apart,
 * and sendToPlayer() leaves them out.
 */
package com.evsatec.hub;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The hub's own channel; accepts peers that lack it or run vanilla. */
public final class HubNetwork {

    private static final String PROTOCOL = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("hub"), () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    private static boolean registered;

    private HubNetwork() {}

    /**
     * Runs only once. The request takes id 0 and the summary takes id 1, so both sides must
     * register in this order.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        int id = 0;
        CHANNEL.messageBuilder(HubRequestC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(HubRequestC2S::encode).decoder(HubRequestC2S::new)
                .consumerMainThread(HubRequestC2S::handle).add();
        CHANNEL.messageBuilder(HubSummaryS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(HubSummaryS2C::encode).decoder(HubSummaryS2C::new)
                .consumerMainThread(HubSummaryS2C::handle).add();
    }

    /** True when the player's client carries the hub channel (the mod is installed). */
    public static boolean hasChannel(ServerPlayer player) {
        // A null player.f_8906_ counts as having no channel, so the check returns false instead of
        // reading through it.
        return player.f_8906_ != null && HubNetwork.CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    /** Silently skips players whose client lacks the hub channel. */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
