/*
 * Creates the world map network channel and registers its four message types, then offers send
 * helpers for server and client code. Version checks also accept a peer that lacks the channel, so
 * every server-side send first checks hasChannel and skips players who cannot receive it. register
 * must run before any send, and the order of its registrations fixes the message ids.
 */
package com.evsatec.worldmap;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Channel + packet registration for the world map. */
public final class WorldMapNetwork {

    private static final String PROTOCOL = "1";

    /**
     * A peer is accepted if it reports the same protocol, reports the channel as absent, or
     * accepts vanilla, so players without this channel can still join.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("worldmap"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v) || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v) || NetworkRegistry.ACCEPTVANILLA.equals(v)
    );

    /**
     * Guards register so a second call returns at once instead of registering the messages again.
     */
    private static boolean registered;

    private WorldMapNetwork() {}

    public static void register() {
        if (registered) return;
        registered = true;
        // Ids are given in call order, 0 for MapActionC2S up to 3 for MapFxS2C; reordering these
        // calls changes the ids, so both sides must register in the same order.
        int id = 0;
        CHANNEL.messageBuilder(MapActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MapActionC2S::encode).decoder(MapActionC2S::new)
                .consumerMainThread(MapActionC2S::handle).add();
        CHANNEL.messageBuilder(MapInfoS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MapInfoS2C::encode).decoder(MapInfoS2C::new)
                .consumerMainThread(MapInfoS2C::handle).add();
        CHANNEL.messageBuilder(MapTileS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MapTileS2C::encode).decoder(MapTileS2C::new)
                .consumerMainThread(MapTileS2C::handle).add();
        CHANNEL.messageBuilder(MapFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MapFxS2C::encode).decoder(MapFxS2C::new)
                .consumerMainThread(MapFxS2C::handle).add();
    }

    /** Never send to a player that has no channel. */
    public static boolean hasChannel(ServerPlayer player) {
        // A player whose f_8906_ is null counts as having no channel.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendNear(Object message, ServerLevel level, double x, double y, double z, double radius) {
        // Compares against the squared radius: with radius 16, r2 is 256, so a player at distance
        // 20 (400 squared) is skipped and one at distance 10 (100) receives the message.
        double r2 = radius * radius;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20275_(x, y, z) > r2 || !hasChannel(p)) continue;
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), message);
        }
    }
}
