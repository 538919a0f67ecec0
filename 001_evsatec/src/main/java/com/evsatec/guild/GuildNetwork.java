/*
 * Owns the guild GUI channel and its three message types: actions from client to server, and view
 * and notice messages from server to client. register assigns ids in call order starting at 0, so
 * both sides must register the same messages in the same order for ids to match. sendToPlayer and
 * sendToServer are thin wrappers over the channel.
 */
package com.evsatec.guild;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class GuildNetwork {
    private GuildNetwork() {}
    /**
     * Both version predicates accept only this exact string, so only peers reporting the same
     * value pass the check.
     */
    private static final String PROTOCOL = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("guild_ops"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    private static boolean registered = false;

    public static void register() {
        // register may be called more than once, but only the first call adds the messages.
        if (registered) return;
        registered = true;
        int id = 0;
        CHANNEL.messageBuilder(GuildOpsActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(GuildOpsActionC2S::encode)
                .decoder(GuildOpsActionC2S::new)
                .consumerMainThread(GuildOpsActionC2S::handle)
                .add();
        CHANNEL.messageBuilder(GuildOpsViewS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GuildOpsViewS2C::encode)
                .decoder(GuildOpsViewS2C::new)
                .consumerMainThread(GuildOpsViewS2C::handle)
                .add();
        CHANNEL.messageBuilder(GuildOpsNoticeS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GuildOpsNoticeS2C::encode)
                .decoder(GuildOpsNoticeS2C::new)
                .consumerMainThread(GuildOpsNoticeS2C::handle)
                .add();
    }

    public static void sendToPlayer(Object msg, ServerPlayer player) {
        // Returns without sending when the player's f_8906_ is null.
        if (player.f_8906_ == null) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static void sendToServer(Object msg) {
        CHANNEL.sendToServer(msg);
    }
}
