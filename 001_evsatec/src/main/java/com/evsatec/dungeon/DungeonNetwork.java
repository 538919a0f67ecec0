/*
 * Owns the dungeon SimpleChannel. register adds the single HUD message once, and sendToPlayer
 * delivers a message to one player only when that player's connection reports the channel. Both
 * registration and sending go through CHANNEL.
 */
package com.evsatec.dungeon;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal de red propio de las mazmorras. Solo lleva mensajes del servidor al
 * cliente.
 */
public final class DungeonNetwork {

    private DungeonNetwork() {}

    private static final String PROTOCOL = "1";

    /**
     * Both directions accept version "1", the absent marker and ACCEPTVANILLA, so a peer without
     * this channel is not refused. That is why sending is guarded by hasChannel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("dungeons"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    private static boolean registered;

    /** Registra los mensajes; solo cuenta la primera llamada. */
    public static void register() {
        if (registered) return;
        registered = true;
        // Message ids start at 0 and follow registration order, so both sides must register
        // messages in the same order.
        int id = 0;
        CHANNEL.messageBuilder(DungeonHudS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DungeonHudS2C::encode)
                .decoder(DungeonHudS2C::new)
                .consumerMainThread(DungeonHudS2C::handle)
                .add();
    }

    /** ¿Tiene el cliente del jugador este canal? */
    public static boolean hasChannel(ServerPlayer player) {
        // A player whose f_8906_ is null counts as lacking the channel instead of causing an
        // exception.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Players without the channel are skipped silently, with nothing logged.
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
