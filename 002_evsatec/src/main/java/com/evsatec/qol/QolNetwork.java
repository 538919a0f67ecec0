/*
 * Builds the QoL channel and registers its five message types. Sync, backpack state and the
 * collections view go to the client, while QoL and collections actions go to the server. Both
 * version predicates accept only protocol "2", so a peer reporting any other version, or the
 * absent marker, does not match. register must run before anything is sent. sendToPlayer does not
 * check whether the player's connection has the channel.
 */
package com.evsatec.qol;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Channel for the QoL packets (filters, tree-chop, backpack, collections).
 * Both sides must report the same protocol version.
 */
public final class QolNetwork {

    private static final String PROTOCOL = "2";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("qol"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v),
            v -> PROTOCOL.equals(v)
    );

    private static boolean registered;

    private QolNetwork() {}

    /**
     * Repeat calls return at once. Ids are assigned in statement order: QolSyncS2C 0, QolActionC2S
     * 1, BackpackStateS2C 2, CollectionsViewS2C 3 and CollectionsActionC2S 4. Reordering these
     * statements changes the ids.
     */
    public static void register() {
        if (registered) return;
        registered = true;

        int id = 0;
        CHANNEL.messageBuilder(QolSyncS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(QolSyncS2C::encode).decoder(QolSyncS2C::new)
                .consumerMainThread(QolSyncS2C::handle).add();
        CHANNEL.messageBuilder(QolActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(QolActionC2S::encode).decoder(QolActionC2S::new)
                .consumerMainThread(QolActionC2S::handle).add();
        CHANNEL.messageBuilder(BackpackStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BackpackStateS2C::encode).decoder(BackpackStateS2C::new)
                .consumerMainThread(BackpackStateS2C::handle).add();
        CHANNEL.messageBuilder(CollectionsViewS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CollectionsViewS2C::encode).decoder(CollectionsViewS2C::new)
                .consumerMainThread(CollectionsViewS2C::handle).add();
        CHANNEL.messageBuilder(CollectionsActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CollectionsActionC2S::encode).decoder(CollectionsActionC2S::new)
                .consumerMainThread(CollectionsActionC2S::handle).add();
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
