/*
 * Creates the shop SimpleChannel and registers the eight shop messages on it, each with its
 * encoder, buffer decoder and handler. Six messages go to clients and two go to the server.
 * Message ids are handed out in registration order starting at 0, so both sides must register the
 * same classes in the same order. register is guarded to run once, and sendToPlayer and
 * sendToServer are thin wrappers over the channel.
 */
package com.evsatec.shops;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Network channel and packet registration for shops. */
public final class ShopNetwork {
    /**
     * Version string offered by this side. Both acceptance predicates below require an exact
     * match, so a peer with any other value is rejected.
     */
    private static final String PROTOCOL = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("shops"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v),
            v -> PROTOCOL.equals(v)
    );
    /**
     * Set on the first register call, so later calls return without registering the messages
     * again.
     */
    private static boolean registered;

    private ShopNetwork() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Ids follow the order below. Inserting or reordering a message shifts every later id and
        // breaks compatibility with a peer built with the old order.
        int id = 0;
        // consumerMainThread makes the handlers run on the game's main thread.
        CHANNEL.messageBuilder(ShopNearbyS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShopNearbyS2C::encode).decoder(ShopNearbyS2C::new)
                .consumerMainThread(ShopNearbyS2C::handle).add();
        CHANNEL.messageBuilder(ShopUpdateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShopUpdateS2C::encode).decoder(ShopUpdateS2C::new)
                .consumerMainThread(ShopUpdateS2C::handle).add();
        CHANNEL.messageBuilder(ShopOfferS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShopOfferS2C::encode).decoder(ShopOfferS2C::new)
                .consumerMainThread(ShopOfferS2C::handle).add();
        CHANNEL.messageBuilder(ShopManageS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShopManageS2C::encode).decoder(ShopManageS2C::new)
                .consumerMainThread(ShopManageS2C::handle).add();
        CHANNEL.messageBuilder(ShopBrowserS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShopBrowserS2C::encode).decoder(ShopBrowserS2C::new)
                .consumerMainThread(ShopBrowserS2C::handle).add();
        CHANNEL.messageBuilder(ShopNoticeS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShopNoticeS2C::encode).decoder(ShopNoticeS2C::new)
                .consumerMainThread(ShopNoticeS2C::handle).add();

        // The last two messages travel from client to server.
        CHANNEL.messageBuilder(ShopTradeC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ShopTradeC2S::encode).decoder(ShopTradeC2S::new)
                .consumerMainThread(ShopTradeC2S::handle).add();
        CHANNEL.messageBuilder(ShopActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ShopActionC2S::encode).decoder(ShopActionC2S::new)
                .consumerMainThread(ShopActionC2S::handle).add();
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
