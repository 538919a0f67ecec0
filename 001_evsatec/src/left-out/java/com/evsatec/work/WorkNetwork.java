/*
 * Sets up one Forge SimpleChannel for the work system and registers seven packet types on it: six
 * go from server to client and one, WorkActionC2S, goes from client to server. register() has to
 * run before any send, because the channel only knows a message class once its builder is added.
 * Later calls to register() return at once. Each packet is written with its encode method, rebuilt
 * on the other side through its buffer constructor and handled on the main thread. sendToPlayer
 * and sendToServer route any registered message object through the shared CHANNEL.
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
 * 打工系统的网络通道与数据包注册。协议号 "2"，两端须一致。
 */
public final class WorkNetwork {

    /**
     * This string is both the version each side announces and the value each side compares
     * against, so a client and a server with different values refuse the channel.
     */
    private static final String PROTOCOL = "2";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("work"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    private static boolean registered = false;

    private WorkNetwork() {
    }

    /** 注册全部打工包。幂等。 */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Discriminators follow call order from 0: WorkStatusS2C gets 0, WorkNoticeS2C gets 1, and
        // so on up to WorkActionC2S at 6. Both sides need the same order, and inserting a packet
        // shifts every id after it.
        int id = 0;
        CHANNEL.messageBuilder(WorkStatusS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WorkStatusS2C::encode)
                .decoder(WorkStatusS2C::new)
                .consumerMainThread(WorkStatusS2C::handle)
                .add();
        CHANNEL.messageBuilder(WorkNoticeS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WorkNoticeS2C::encode)
                .decoder(WorkNoticeS2C::new)
                .consumerMainThread(WorkNoticeS2C::handle)
                .add();
        CHANNEL.messageBuilder(MarketDataS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MarketDataS2C::encode)
                .decoder(MarketDataS2C::new)
                .consumerMainThread(MarketDataS2C::handle)
                .add();
        CHANNEL.messageBuilder(ShopDataS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShopDataS2C::encode)
                .decoder(ShopDataS2C::new)
                .consumerMainThread(ShopDataS2C::handle)
                .add();
        CHANNEL.messageBuilder(ContractsDataS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ContractsDataS2C::encode)
                .decoder(ContractsDataS2C::new)
                .consumerMainThread(ContractsDataS2C::handle)
                .add();
        CHANNEL.messageBuilder(WorkSummaryS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WorkSummaryS2C::encode)
                .decoder(WorkSummaryS2C::new)
                .consumerMainThread(WorkSummaryS2C::handle)
                .add();
        CHANNEL.messageBuilder(WorkActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(WorkActionC2S::encode)
                .decoder(WorkActionC2S::new)
                .consumerMainThread(WorkActionC2S::handle)
                .add();
    }

    /**
     * Targets only the given player, and message has to be an instance of one of the classes
     * registered above.
     */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
