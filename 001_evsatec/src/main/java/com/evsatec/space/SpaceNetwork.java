/*
 * Sets up one Forge SimpleChannel for the space messages and sends them through it. Client and
 * server accept the channel only when the other side reports the same protocol string. register()
 * assigns numeric ids to five message types in call order: four go server to client and one goes
 * client to server. Each type is written by its encode method, rebuilt by its buffer constructor,
 * and handled on the main thread. The send helpers pick the recipients: one player, everyone, one
 * dimension, the space dimension, or the server.
 */
package com.evsatec.space;

import com.evsatec.EvsaTec;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The dedicated “space” channel and its message registrations.
 */
public final class SpaceNetwork {
    /**
     * Both version predicates accept only this exact string, so a client and server holding
     * different values cannot use the channel.
     */
    private static final String PROTOCOL = "3";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("space"), () -> PROTOCOL,
            version -> PROTOCOL.equals(version), version -> PROTOCOL.equals(version));

    /**
     * Set before the first registration so a second call returns at once instead of registering
     * the same message ids again.
     */
    private static boolean registered = false;

    private SpaceNetwork() {}

    public static void register() {
        if (registered) return;
        registered = true;
        // Ids follow registration order: GalaxySyncS2C 0, SpaceSelfS2C 1, SpaceFxS2C 2,
        // SpaceActionC2S 3, PresenceS2C 4. Inserting or reordering a block shifts every later id,
        // so both sides must register in the same order.
        int id = 0;
        CHANNEL.messageBuilder(GalaxySyncS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GalaxySyncS2C::encode)
                .decoder(GalaxySyncS2C::new)
                .consumerMainThread(GalaxySyncS2C::handle)
                .add();
        CHANNEL.messageBuilder(SpaceSelfS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SpaceSelfS2C::encode)
                .decoder(SpaceSelfS2C::new)
                .consumerMainThread(SpaceSelfS2C::handle)
                .add();
        CHANNEL.messageBuilder(SpaceFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SpaceFxS2C::encode)
                .decoder(SpaceFxS2C::new)
                .consumerMainThread(SpaceFxS2C::handle)
                .add();
        // This is the only client-to-server message, so its handler runs on the server's main
        // thread.
        CHANNEL.messageBuilder(SpaceActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SpaceActionC2S::encode)
                .decoder(SpaceActionC2S::new)
                .consumerMainThread(SpaceActionC2S::handle)
                .add();
        CHANNEL.messageBuilder(PresenceS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PresenceS2C::encode)
                .decoder(PresenceS2C::new)
                .consumerMainThread(PresenceS2C::handle)
                .add();
    }

    public static void sendToPlayer(Object msg, ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static void sendToAll(Object msg) {
        CHANNEL.send(PacketDistributor.ALL.noArg(), msg);
    }

    /** Everyone in the same dimension. */
    public static void sendToLevel(Object msg, ServerLevel level) {
        // The distributor target is this level's dimension key, so only players currently in that
        // dimension receive the message.
        CHANNEL.send(PacketDistributor.DIMENSION.with(level::m_46472_), msg);
    }

    /** Everyone in the space dimension, if it is loaded. */
    public static void sendToSpace(Object msg, MinecraftServer server) {
        // The lookup can return null when the space dimension is absent; in that case nothing is
        // sent.
        ServerLevel space = server.m_129880_(SpaceDims.SPACE);
        if (space != null) sendToLevel(msg, space);
    }

    public static void sendToServer(Object msg) {
        CHANNEL.sendToServer(msg);
    }
}
