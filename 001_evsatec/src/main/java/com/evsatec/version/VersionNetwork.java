package com.evsatec.version;

import com.evsatec.EvsaTec;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal del handshake de versión. Registra el mensaje que cada cliente manda al
 * servidor y guarda <em>qué</em> reportó cada jugador.
 *
 * <p><b>No se rechaza a nadie:</b> el canal acepta cualquier versión en ambos lados.
 */
public final class VersionNetwork {

    private static final String PROTOCOL = "1";

    /**
     * Both acceptance checks return true, so a peer reporting any channel version, or none at all,
     * still connects. PROTOCOL is only what this side announces.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("version"),
            () -> PROTOCOL,
            v -> true,   // aceptar cualquier versión: jamás desconectar a nadie
            v -> true);

    /** Último dato que reportó cada jugador (UUID → versión + jar). */
    public static final Map<UUID, Reported> REPORTED = new ConcurrentHashMap<>();

    public record Reported(String version, String jar) {}

    private static boolean registered;

    private VersionNetwork() {}

    public static void register() {
        if (registered) return;
        registered = true;
        // This handler runs on the network thread rather than the server thread, which is why
        // REPORTED is a concurrent map.
        CHANNEL.messageBuilder(VersionHelloC2S.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(VersionHelloC2S::encode)
                .decoder(VersionHelloC2S::new)
                .consumerNetworkThread(VersionHelloC2S::handle)
                .add();
        // Si se añade un S2C hay que registrarlo AMBOS lados, en el mismo orden.
    }
}
