/*
 * Owns the social channel and registers its six messages: one action sent to the server and five
 * updates sent to the client. register must run before any send, and a flag turns every later call
 * into a no-op. sendToPlayer skips players whose connection did not report this channel, so those
 * clients are never sent these packets. The structure matches JoinNetwork, but this channel has
 * its own id and therefore its own numbering of discriminators.
 */
package com.evsatec.social;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Канал соцмода. */
public final class SocialNetwork {

    private static final String PROTOCOL = "1";

    /**
     * Both predicates accept this version, an absent channel or a vanilla peer, so players without
     * the mod can still connect; sendToPlayer then avoids sending to them.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("social"),
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version)
                    || NetworkRegistry.ABSENT.version().equals(version)
                    || NetworkRegistry.ACCEPTVANILLA.equals(version),
            version -> PROTOCOL.equals(version)
                    || NetworkRegistry.ABSENT.version().equals(version)
                    || NetworkRegistry.ACCEPTVANILLA.equals(version)
    );

    /**
     * Set before any message is built, so a second register call returns immediately instead of
     * registering the messages again.
     */
    private static boolean registered;

    private SocialNetwork() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Discriminators follow registration order: SocialActionC2S 0, BannerSyncS2C 1,
        // BannerEditorS2C 2, SocialStateS2C 3, GuildListS2C 4 and GuildDetailS2C 5. Inserting a
        // message in the middle shifts every later id, and client and server must agree on them.
        int id = 0;

        // consumerMainThread runs handle on the main thread, so the dispatch inside
        // SocialActionC2S.handle happens there.
        CHANNEL.messageBuilder(SocialActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SocialActionC2S::encode)
                .decoder(SocialActionC2S::new)
                .consumerMainThread(SocialActionC2S::handle)
                .add();

        CHANNEL.messageBuilder(BannerSyncS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BannerSyncS2C::encode)
                .decoder(BannerSyncS2C::new)
                .consumerMainThread(BannerSyncS2C::handle)
                .add();

        CHANNEL.messageBuilder(BannerEditorS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BannerEditorS2C::encode)
                .decoder(BannerEditorS2C::new)
                .consumerMainThread(BannerEditorS2C::handle)
                .add();

        CHANNEL.messageBuilder(SocialStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SocialStateS2C::encode)
                .decoder(SocialStateS2C::new)
                .consumerMainThread(SocialStateS2C::handle)
                .add();

        CHANNEL.messageBuilder(GuildListS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GuildListS2C::encode)
                .decoder(GuildListS2C::new)
                .consumerMainThread(GuildListS2C::handle)
                .add();

        CHANNEL.messageBuilder(GuildDetailS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GuildDetailS2C::encode)
                .decoder(GuildDetailS2C::new)
                .consumerMainThread(GuildDetailS2C::handle)
                .add();
    }

    public static boolean hasChannel(final ServerPlayer player) {
        // True only when the player has a connection and the remote side reported this channel.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToPlayer(final Object message, final ServerPlayer player) {
        // hasChannel repeats the null check; in either case the message is dropped without notice.
        if (player.f_8906_ == null || !hasChannel(player)) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(final Object message) {
        CHANNEL.sendToServer(message);
    }
}
