/*
 * Owns the arena SimpleChannel, registers its five message types and gives callers a send path
 * that checks the remote side first. register must run before any arena packet is sent or
 * received. It assigns ids 0 to 4 in call order: four server-to-client messages and one
 * client-to-server. sendToPlayer and hasChannel share the same presence test, so players whose
 * client lacks the channel are sent nothing.
 */
package com.evsatec.arena;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Own {@link SimpleChannel} for arena packets. Clients without the channel are accepted;
 * {@link #hasChannel} and {@link #sendToPlayer} only send to players whose client has it.
 */
public final class ArenaNetwork {
    private static final String PROTOCOL = "2";

    /**
     * Both version checks accept a peer reporting "2", the absent marker or the accept-vanilla
     * marker, so connections without this channel are not refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("arena"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v) || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v) || NetworkRegistry.ACCEPTVANILLA.equals(v));

    private static boolean registered;

    private ArenaNetwork() {}

    public static void register() {
        // The flag turns every call after the first into a no-op.
        if (registered) return;
        registered = true;
        // Ids come from call order, so moving or inserting a line changes the id of every later
        // message on both sides.
        int id = 0;
        CHANNEL.messageBuilder(ArenaHudS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ArenaHudS2C::encode).decoder(ArenaHudS2C::new).consumerMainThread(ArenaHudS2C::handle).add();
        CHANNEL.messageBuilder(ArenaQueueS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ArenaQueueS2C::encode).decoder(ArenaQueueS2C::new).consumerMainThread(ArenaQueueS2C::handle).add();
        CHANNEL.messageBuilder(ArenaResultS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ArenaResultS2C::encode).decoder(ArenaResultS2C::new).consumerMainThread(ArenaResultS2C::handle).add();
        CHANNEL.messageBuilder(ArenaMenuS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ArenaMenuS2C::encode).decoder(ArenaMenuS2C::new).consumerMainThread(ArenaMenuS2C::handle).add();
        CHANNEL.messageBuilder(ArenaActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ArenaActionC2S::encode).decoder(ArenaActionC2S::new).consumerMainThread(ArenaActionC2S::handle).add();
    }

    public static boolean hasChannel(ServerPlayer player) {
        // Returns false when f_8906_ is null; otherwise the channel reports whether the remote end
        // behind f_8906_.f_9742_ has it.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToServer(Object msg) {
        CHANNEL.sendToServer(msg);
    }

    public static void sendToPlayer(Object msg, ServerPlayer player) {
        // When the check fails the message is dropped silently, with no error to the caller.
        if (player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
        }
    }
}
