/*
 * Owns the single channel that the diplomacy packets use. register gives the three message types
 * their ids and codecs once, and sendToPlayer and sendToServer wrap the channel's sending. This
 * means a message is only accepted after register has run on both sides.
 */
package com.evsatec.diplomacy;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Dedicated channel for the planet-diplomacy subsystem. */
public final class DiplomacyNetwork {

    private static final String PROTOCOL = "1";

    /**
     * Client and server accept a peer only when its protocol string equals PROTOCOL. Any change to
     * a packet layout has to ship on both sides together.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("diplomacy"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    /**
     * This guard makes repeated register calls return early instead of adding the same message
     * types to the channel again.
     */
    private static boolean registered;

    private DiplomacyNetwork() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Ids are handed out in call order: action 0, view 1, notice 2. Reordering these blocks
        // changes the ids, so both sides must register them in the same sequence.
        int id = 0;

        CHANNEL.messageBuilder(DiplomacyActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DiplomacyActionC2S::encode)
                .decoder(DiplomacyActionC2S::new)
                .consumerMainThread(DiplomacyActionC2S::handle)
                .add();

        CHANNEL.messageBuilder(DiplomacyViewS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DiplomacyViewS2C::encode)
                .decoder(DiplomacyViewS2C::new)
                .consumerMainThread(DiplomacyViewS2C::handle)
                .add();

        CHANNEL.messageBuilder(DiplomacyNoticeS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DiplomacyNoticeS2C::encode)
                .decoder(DiplomacyNoticeS2C::new)
                .consumerMainThread(DiplomacyNoticeS2C::handle)
                .add();
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Returns without sending when the player's f_8906_ field is null.
        if (player.f_8906_ == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
