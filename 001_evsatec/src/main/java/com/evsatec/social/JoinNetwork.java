/*
 * Owns the guild_join channel and registers its two messages: JoinActionC2S travelling to the
 * server and JoinStateS2C travelling to the client. register must run before anything is sent, and
 * a flag makes every later call return at once. sendToPlayer silently drops a message when the
 * player's connection did not report this channel.
 */
package com.evsatec.social;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Канал заявок. */
public final class JoinNetwork {

    private static final String PROTOCOL = "1";

    /**
     * Both predicates accept this protocol version, an absent channel or a vanilla peer, so
     * connections without the mod are still allowed.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("guild_join"),
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version)
                    || NetworkRegistry.ABSENT.version().equals(version)
                    || NetworkRegistry.ACCEPTVANILLA.equals(version),
            version -> PROTOCOL.equals(version)
                    || NetworkRegistry.ABSENT.version().equals(version)
                    || NetworkRegistry.ACCEPTVANILLA.equals(version)
    );

    private static boolean registered;

    private JoinNetwork() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Discriminators follow registration order, giving JoinActionC2S 0 and JoinStateS2C 1.
        // Reordering these calls changes the ids, so both sides must register in the same order.
        int disc = 0;

        CHANNEL.messageBuilder(JoinActionC2S.class, disc++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(JoinActionC2S::encode)
                .decoder(JoinActionC2S::new)
                .consumerMainThread(JoinActionC2S::handle)
                .add();

        CHANNEL.messageBuilder(JoinStateS2C.class, disc++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(JoinStateS2C::encode)
                .decoder(JoinStateS2C::new)
                .consumerMainThread(JoinStateS2C::handle)
                .add();
    }

    public static boolean hasChannel(final ServerPlayer player) {
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToPlayer(final Object message, final ServerPlayer player) {
        // Returns without sending when the player has no connection or the remote side lacks this
        // channel.
        if (player.f_8906_ == null || !hasChannel(player)) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(final Object message) {
        CHANNEL.sendToServer(message);
    }
}
