/*
 * Owns the single channel for the realm packets and registers five message types on it. register
 * must run before any send. It assigns ids in call order, so both sides must register in the same
 * order for the ids to match. sendToPlayer skips players whose connection lacks the channel, while
 * sendToServer sends with no check.
 */
package com.evsatec.realms;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class RealmNetwork {
    private RealmNetwork() {}

    private static final String PROTOCOL = "2";

    /**
     * Both version predicates accept the same protocol string, a peer where the channel is absent,
     * or a vanilla peer, so such connections are not rejected. Sends to those players are filtered
     * later by hasChannel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("mundos"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v) || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v) || NetworkRegistry.ACCEPTVANILLA.equals(v));

    /**
     * Makes repeated register calls a no-op, so the message classes are added only once.
     */
    private static boolean registered;

    public static void register() {
        if (registered) return;
        registered = true;
        // Ids follow registration order: UltStateS2C is 0, UltCastC2S 1, UltQteS2C 2, UltQteC2S 3
        // and UltHoldS2C 4. Inserting a message in the middle shifts every later id.
        int id = 0;
        CHANNEL.messageBuilder(UltStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(UltStateS2C::encode).decoder(UltStateS2C::new).consumerMainThread(UltStateS2C::handle).add();
        CHANNEL.messageBuilder(UltCastC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(UltCastC2S::encode).decoder(UltCastC2S::new).consumerMainThread(UltCastC2S::handle).add();
        CHANNEL.messageBuilder(UltQteS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(UltQteS2C::encode).decoder(UltQteS2C::new).consumerMainThread(UltQteS2C::handle).add();
        CHANNEL.messageBuilder(UltQteC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(UltQteC2S::encode).decoder(UltQteC2S::new).consumerMainThread(UltQteC2S::handle).add();
        CHANNEL.messageBuilder(UltHoldS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(UltHoldS2C::encode).decoder(UltHoldS2C::new).consumerMainThread(UltHoldS2C::handle).add();
    }

    public static boolean hasChannel(ServerPlayer player) {
        // Returns false at once when f_8906_ is null, so the chain to f_9742_ is only followed on
        // a non-null value.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
