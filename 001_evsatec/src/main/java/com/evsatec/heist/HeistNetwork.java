/*
 * Owns the heist channel and sends its three server-to-client messages to single players. register
 * assigns the message ids and must run once before any send; later calls return early. Each
 * message is decoded by its buffer constructor and handled on the main thread.
 */
package com.evsatec.heist;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Network channel for the heist packets. */
public final class HeistNetwork {

    private static final String PROTOCOL = "1";

    /**
     * Both version predicates accept only "1", so a peer reporting any other protocol string is
     * refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("heist"),
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version),
            version -> PROTOCOL.equals(version));

    private static boolean registered;

    private HeistNetwork() {}

    /** Registers the packets once. */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Ids follow registration order: state is 0, track is 1 and effects is 2. Reordering these
        // calls changes the ids that both sides must agree on.
        int id = 0;
        CHANNEL.messageBuilder(HeistStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(HeistStateS2C::encode)
                .decoder(HeistStateS2C::new)
                .consumerMainThread(HeistStateS2C::handle)
                .add();
        CHANNEL.messageBuilder(HeistTrackS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(HeistTrackS2C::encode)
                .decoder(HeistTrackS2C::new)
                .consumerMainThread(HeistTrackS2C::handle)
                .add();
        CHANNEL.messageBuilder(HeistFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(HeistFxS2C::encode)
                .decoder(HeistFxS2C::new)
                .consumerMainThread(HeistFxS2C::handle)
                .add();
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Nothing is sent while the player's f_8906_ field is null.
        if (player.f_8906_ == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
