/*
 * Owns the network channel for racial ability packets, registers the three message types on it,
 * and offers send helpers. Messages can go to one player, to an entity's trackers plus the entity
 * itself, or to the server. register must run before any send, and the order of its calls fixes
 * the message ids.
 */
package com.evsatec.racial;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Netzwerkkanal der Rasseneigenschaften. */
public final class RacialNetwork {

    /**
     * Both sides accept the channel only when each reports this exact version string.
     */
    private static final String PROTOCOL = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("racial"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    /**
     * Guards register so a second call does not add the same messages again.
     */
    private static boolean registered;

    private RacialNetwork() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        // Ids follow call order: RacialKeyC2S 0, RacialStateS2C 1, RacialFxS2C 2. Reordering the
        // calls changes the ids on the wire for both sides.
        int id = 0;
        CHANNEL.messageBuilder(RacialKeyC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RacialKeyC2S::encode).decoder(RacialKeyC2S::new)
                .consumerMainThread(RacialKeyC2S::handle).add();
        CHANNEL.messageBuilder(RacialStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RacialStateS2C::encode).decoder(RacialStateS2C::new)
                .consumerMainThread(RacialStateS2C::handle).add();
        CHANNEL.messageBuilder(RacialFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RacialFxS2C::encode).decoder(RacialFxS2C::new)
                .consumerMainThread(RacialFxS2C::handle).add();
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Nothing is sent while player.f_8906_ is null; the message is dropped silently.
        if (player.f_8906_ == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToTrackingAndSelf(Object message, Entity entity) {
        // Reaches every player tracking the entity, plus the entity itself when it is a player.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
