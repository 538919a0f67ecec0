/*
 * Owns the mod's "chests" SimpleChannel for two server-to-client messages: the open chest's GUI
 * state and the tier and upgrade rules. register() binds each message class to its encoder,
 * decoding constructor and main-thread handler. sendToPlayer delivers one message to a single
 * connected player.
 */
package com.evsatec.chests;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Channel for the storage-chest server -> client messages. */
public final class StorageNetwork {
    private static final String PROTOCOL = "1";
    /**
     * Client and server each accept the peer only when its version string equals PROTOCOL exactly.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("chests"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);
    private static boolean registered;

    private StorageNetwork() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        // Discriminators come from registration order (state 0, rules 1). Inserting or reordering
        // messages changes the ids on the wire, so both sides must agree.
        int id = 0;
        CHANNEL.messageBuilder(StorageStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StorageStateS2C::encode)
                .decoder(StorageStateS2C::new)
                .consumerMainThread(StorageStateS2C::handle)
                .add();
        CHANNEL.messageBuilder(StorageRulesS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StorageRulesS2C::encode)
                .decoder(StorageRulesS2C::new)
                .consumerMainThread(StorageRulesS2C::handle)
                .add();
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        if (player.f_8906_ == null) return; // no connection yet
        // Targets just this one player's connection.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
