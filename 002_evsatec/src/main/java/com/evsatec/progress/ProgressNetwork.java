/*
 * Builds the progression channel, registers its two message types and wraps sending on it.
 * register adds the client-to-server request and the server-to-client view, and must run before
 * either is sent. The version predicates accept peers that report this protocol, an absent channel
 * or the vanilla marker. Because of that, sendToPlayer first checks hasChannel and silently drops
 * messages for players whose connection lacks the channel.
 */
package com.evsatec.progress;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Channel for the progression layer (lineage, perfection and related views).
 *
 * Peers without the mod (absent or vanilla) are accepted; packets are only
 * sent to players whose connection has the channel.
 */
public final class ProgressNetwork {

    private static final String PROTOCOL = "1";

    /**
     * The same predicate is used for both directions, so a client without the mod can still
     * connect to a server that has it, and the reverse.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("progress"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    private static boolean registered;

    private ProgressNetwork() {}

    /**
     * The registered flag makes repeat calls no-ops, so the same classes are not added twice. Ids
     * start at 0 and follow statement order: the request gets 0 and the view gets 1. Reordering
     * these statements changes the id each type travels under.
     */
    public static void register() {
        if (registered) return;
        registered = true;

        int id = 0;
        CHANNEL.messageBuilder(ProgressRequestC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ProgressRequestC2S::encode).decoder(ProgressRequestC2S::new)
                .consumerMainThread(ProgressRequestC2S::handle).add();
        CHANNEL.messageBuilder(ProgressViewS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ProgressViewS2C::encode).decoder(ProgressViewS2C::new)
                .consumerMainThread(ProgressViewS2C::handle).add();
    }

    /**
     * Returns false when f_8906_ is null, which guards the isRemotePresent lookup on
     * f_8906_.f_9742_.
     */
    public static boolean hasChannel(ServerPlayer player) {
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
