/*
 * Sets up the networking channel for the work system: seven message types are registered on a
 * Forge SimpleChannel, six sent from server to client and one action sent from client to server.
 * Two helpers send a message to one player or to the server. register() must run before any
 * message is sent, and each side has to register the same types in the same order.
 */
package com.evsatec.work;

import com.evsatec.EvsaTec;
import com.evsatec.work.net.ContractsDataS2C;
import com.evsatec.work.net.MarketDataS2C;
import com.evsatec.work.net.ShopDataS2C;
import com.evsatec.work.net.WorkActionC2S;
import com.evsatec.work.net.WorkNoticeS2C;
import com.evsatec.work.net.WorkStatusS2C;
import com.evsatec.work.net.WorkSummaryS2C;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal de red del sistema de Trabajos, protocolo "3".
 */
public final class WorkNetwork {

    /**
     * Both the client and the server check that the other side reports exactly this string; if it
     * differs, the channel connection is refused.
     */
    private static final String PROTOCOL = "3";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("work"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    /**
     * Set on the first call so a repeat call returns early instead of adding the same classes
     * again with new ids.
     */
    private static boolean registered = false;

    private WorkNetwork() { }

    /** Registra los paquetes (solo la primera vez). */
    public static void register() {
        if (registered) return;
        registered = true;

        // Ids are given in call order, 0 for WorkStatusS2C up to 6 for WorkActionC2S. Reordering
        // or inserting a message shifts every later id on both sides.
        int id = 0;
        CHANNEL.messageBuilder(WorkStatusS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WorkStatusS2C::encode).decoder(WorkStatusS2C::new)
                .consumerMainThread(WorkStatusS2C::handle).add();

        CHANNEL.messageBuilder(WorkNoticeS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WorkNoticeS2C::encode).decoder(WorkNoticeS2C::new)
                .consumerMainThread(WorkNoticeS2C::handle).add();

        CHANNEL.messageBuilder(MarketDataS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MarketDataS2C::encode).decoder(MarketDataS2C::new)
                .consumerMainThread(MarketDataS2C::handle).add();

        CHANNEL.messageBuilder(ShopDataS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShopDataS2C::encode).decoder(ShopDataS2C::new)
                .consumerMainThread(ShopDataS2C::handle).add();

        CHANNEL.messageBuilder(ContractsDataS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ContractsDataS2C::encode).decoder(ContractsDataS2C::new)
                .consumerMainThread(ContractsDataS2C::handle).add();

        CHANNEL.messageBuilder(WorkSummaryS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WorkSummaryS2C::encode).decoder(WorkSummaryS2C::new)
                .consumerMainThread(WorkSummaryS2C::handle).add();

        // This is the only message the server decodes from clients; consumerMainThread runs handle
        // on the receiving side's main thread.
        CHANNEL.messageBuilder(WorkActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(WorkActionC2S::encode).decoder(WorkActionC2S::new)
                .consumerMainThread(WorkActionC2S::handle).add();
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
