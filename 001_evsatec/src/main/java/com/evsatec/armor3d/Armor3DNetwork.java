/*
 * Registers the one-message armor3d channel and sends its chunk packets to single players.
 * register must run before any send. sendToPlayer drops the packet when the player's connection
 * does not report this channel.
 */
package com.evsatec.armor3d;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal de red armor3d. Una sola direccion (servidor -> cliente).
 */
public final class Armor3DNetwork {
    private Armor3DNetwork() {}

    private static final String PROTOCOL = "1";

    /**
     * Either side accepts version "1", an absent channel or the vanilla marker, so clients without
     * the channel are not turned away.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("armor3d"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    private static boolean registered = false;

    public static void register() {
        // Repeated calls return early, so the chunk type is registered only once, under id 0.
        if (registered) return;
        registered = true;
        int id = 0;
        CHANNEL.messageBuilder(Armor3DChunkS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Armor3DChunkS2C::encode)
                .decoder(Armor3DChunkS2C::new)
                .consumerMainThread(Armor3DChunkS2C::handle)
                .add();
    }

    public static boolean hasChannel(ServerPlayer player) {
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToPlayer(Object packet, ServerPlayer player) {
        // When the channel is missing, nothing is sent and no error is raised.
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
