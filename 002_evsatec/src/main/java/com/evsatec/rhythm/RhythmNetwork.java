package com.evsatec.rhythm;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal <b>servidor \u2192 cliente</b> del ritmo: manda a un jugador concreto que toque o pare una cancion.
 *
 * <p>Acepta la misma version del protocolo y tambien a quien no tiene el canal.
 */
public final class RhythmNetwork {

    /** Version del protocolo del canal. */
    private static final String PROTOCOL = "1";

    /**
     * Both sides also accept a peer without this channel, so players without the mod can still
     * join; that is why sending checks hasChannel first.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("rhythm"),
            () -> PROTOCOL,
            // Misma version, o el otro lado no tiene el canal.
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v) || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v) || NetworkRegistry.ACCEPTVANILLA.equals(v)
    );

    private static boolean registered;

    private RhythmNetwork() {}

    public static void register() {
        if (registered) return; // nunca se registra el mismo canal dos veces
        registered = true;

        // Ids follow registration order and must match on server and client; add new messages
        // after this one so existing ids stay the same.
        int id = 0;
        CHANNEL.messageBuilder(RhythmPlayS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RhythmPlayS2C::encode)
                .decoder(RhythmPlayS2C::new)
                .consumerMainThread(RhythmPlayS2C::handle)
                .add();
    }

    /** {@code true} si este jugador TIENE el canal en remoto (y por tanto va a entender el paquete). */
    public static boolean hasChannel(ServerPlayer player) {
        // A null f_8906_ counts as not having the channel.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    /** Manda un paquete a UN jugador (no hace nada si no tiene el canal). */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
