/*
 * Sets up the dedicated Forge channel for the three custom-combo packets and provides the send
 * helpers used by the rest of the feature. register must run before any packet is sent, and it
 * gives each message type its numeric discriminator in a fixed order. sendToPlayer checks
 * hasChannel first, so a player whose client lacks the channel is skipped rather than sent a
 * packet.
 */
package com.evsatec.combos;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Networking for the custom-combo feature, on its own protocol channel.
 */
public final class ComboNetwork {

    private ComboNetwork() {}

    private static final String PROTOCOL = "1";

    /**
     * Both the client and server acceptance tests accept the matching protocol, an absent channel
     * or a vanilla peer, so players without the mod can still connect; this is why sends to
     * players have to be gated.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("combos"),
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version)
                    || NetworkRegistry.ABSENT.version().equals(version)
                    || NetworkRegistry.ACCEPTVANILLA.equals(version),
            version -> PROTOCOL.equals(version)
                    || NetworkRegistry.ABSENT.version().equals(version)
                    || NetworkRegistry.ACCEPTVANILLA.equals(version));

    private static boolean registered;

    public static void register() {
        if (registered) {
            return; // idempotent guard
        }
        registered = true;
        // Discriminators follow registration order (0 for the C2S request, 1 for state, 2 for
        // notice); reordering these calls changes the ids, and both sides must register
        // identically.
        int id = 0;
        CHANNEL.messageBuilder(CustomComboC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CustomComboC2S::encode).decoder(CustomComboC2S::new).consumerMainThread(CustomComboC2S::handle)
                .add();
        CHANNEL.messageBuilder(CustomComboStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CustomComboStateS2C::encode).decoder(CustomComboStateS2C::new)
                .consumerMainThread(CustomComboStateS2C::handle).add();
        CHANNEL.messageBuilder(CustomComboNoticeS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CustomComboNoticeS2C::encode).decoder(CustomComboNoticeS2C::new)
                .consumerMainThread(CustomComboNoticeS2C::handle).add();
    }

    /** True when this player's connection can receive combo packets (gate before sending). */
    public static boolean hasChannel(ServerPlayer player) {
        return player.f_8906_ != null
                && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Returns without sending and without any signal to the caller, so a dropped message
        // cannot be told apart from a sent one.
        if (!hasChannel(player)) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
