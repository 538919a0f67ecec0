/*
 * Sets up the masters channel, registers the five packet types with sequential ids, and offers
 * send helpers. The version predicates on both sides accept "1", an absent channel or vanilla, so
 * a peer without the channel can still connect. For that reason, each server-to-player send first
 * checks hasChannel and drops the packet for players whose connection lacks the channel.
 */
package com.evsatec.masters;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.jetbrains.annotations.Nullable;

/** Channel and packet registration for the masters module. */
public final class MastersNetwork {
    private static final String PROTOCOL = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        EvsaTec.id("masters"),
        () -> PROTOCOL,
        protocol -> PROTOCOL.equals(protocol) || NetworkRegistry.ABSENT.version().equals(protocol)
                || NetworkRegistry.ACCEPTVANILLA.equals(protocol),
        protocol -> PROTOCOL.equals(protocol) || NetworkRegistry.ABSENT.version().equals(protocol)
                || NetworkRegistry.ACCEPTVANILLA.equals(protocol));

    /**
     * Guards register so that a second call does not add the messages to CHANNEL again.
     */
    private static boolean registered;

    private MastersNetwork() {}

    public static void register() {
        if (registered) return;
        registered = true;
        // Discriminators come from this counter in call order (action 0, key 1, state 2, hud 3, fx
        // 4); both sides must register in the same order, so new packets belong at the end.
        int id = 0;
        CHANNEL.messageBuilder(MasterActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MasterActionC2S::encode).decoder(MasterActionC2S::new)
                .consumerMainThread(MasterActionC2S::handle).add();
        CHANNEL.messageBuilder(MasterKeyC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MasterKeyC2S::encode).decoder(MasterKeyC2S::new)
                .consumerMainThread(MasterKeyC2S::handle).add();
        CHANNEL.messageBuilder(MasterStateS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MasterStateS2C::encode).decoder(MasterStateS2C::new)
                .consumerMainThread(MasterStateS2C::handle).add();
        CHANNEL.messageBuilder(MasterHudS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MasterHudS2C::encode).decoder(MasterHudS2C::new)
                .consumerMainThread(MasterHudS2C::handle).add();
        CHANNEL.messageBuilder(MasterFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MasterFxS2C::encode).decoder(MasterFxS2C::new)
                .consumerMainThread(MasterFxS2C::handle).add();
    }

    /**
     * Returns false when f_8906_ is null, before CHANNEL.isRemotePresent is asked about
     * f_8906_.f_9742_.
     */
    public static boolean hasChannel(ServerPlayer player) {
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }

    public static void sendToPlayer(Object packet, ServerPlayer player) {
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToTrackingAndSelf(Object packet, Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        // Uses a fixed radius of 96.0 around the entity and passes the entity as self, so a player
        // entity always receives its own packet; an entity outside a ServerLevel sends nothing.
        sendNear(packet, level, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 96.0D, entity);
    }

    /** Sends to every player in range, and to {@code self} regardless of distance. */
    public static void sendNear(Object packet, ServerLevel level, double x, double y, double z,
                                double distance, @Nullable Entity self) {
        // Compares against the squared distance so no root is taken; a distance of 96 gives a
        // threshold of 9216.
        double distanceSq = distance * distance;
        for (ServerPlayer player : level.m_6907_()) {
            // self bypasses only the range test; it still needs the channel.
            if (player != self && player.m_20275_(x, y, z) > distanceSq) continue;
            if (!hasChannel(player)) continue;
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }
}
