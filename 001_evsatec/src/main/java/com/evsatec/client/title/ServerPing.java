package com.evsatec.client.title;

import com.evsatec.EvsaTec;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Comprueba en un hilo secundario el estado del servidor (ping y jugadores).
 *
 * <p>Usa {@link ServerStatusPinger}, el mismo mecanismo que la lista de servidores del juego,
 * pero fuera del hilo de render para que la interfaz no se quede congelada mientras tanto.
 */
final class ServerPing {

    /** Estado mostrado en el bloque de estado. */
    enum State { CHECKING, ONLINE, OFFLINE }

    /** Un solo hilo (daemon): las consultas se ejecutan una tras otra. */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "EvsaTec title ping");
        // A daemon thread does not keep the JVM alive, so a pending ping never blocks the game
        // from exiting.
        t.setDaemon(true);
        return t;
    });

    /** Si el servidor no contesta en este tiempo, se da por desconectado. */
    private static final long TIMEOUT_MS = 7000L;

    /** Cada cuánto se vuelve a comprobar el ping mientras la pantalla está abierta. */
    private static final long REFRESH_MS = 30000L;

    private final ServerStatusPinger pinger = new ServerStatusPinger();
    @Nullable private ServerData data;
    private String address = "";
    private long startedAt;

    /** Comprueba el estado cada {@link #REFRESH_MS}, sin bloquear jamás el hilo de render. */
    void tick(String name, String address) {
        long now = System.currentTimeMillis();
        // Returns before anything is reset, so state() keeps describing the last queried server.
        if (address == null || address.isBlank()) return;

        // Restarts on the first call, on an address change, or every 30 s. A query that hangs
        // reads as OFFLINE after 7 s but is only retried at the 30 s mark.
        if (data == null || !address.equals(this.address) || now - startedAt > REFRESH_MS) {
            start(name, address);
        }

        // Procesa las respuestas que hayan llegado; no bloquea nunca.
        try {
            pinger.m_105453_();
        } catch (Exception ignored) {
            // Un fallo al procesar respuestas no debe tumbar la pantalla.
        }
    }

    private void start(String name, String address) {
        // Descarta una consulta anterior cuya respuesta ya no interesa.
        pinger.m_105465_();

        ServerData d = new ServerData(name, address, false);
        // -2 means "no answer yet". It is neither ≥0 (ONLINE) nor -1 (OFFLINE), so state() reports
        // CHECKING until TIMEOUT_MS runs out.
        d.f_105366_ = -2L;
        d.f_105365_ = Component.m_237119_();
        d.f_105364_ = Component.m_237119_();
        data = d;
        this.address = address;
        startedAt = System.currentTimeMillis();

        // The task captures the local d rather than the field, so a late answer only fills its own
        // ServerData.
        POOL.submit(() -> {
            try {
                pinger.m_105459_(d, () -> {});
            } catch (Exception e) {
                // Marks only this query's own ServerData, so a late failure cannot touch a newer query.
                d.f_105366_ = -1L;
                EvsaTec.LOGGER.debug("[DB Galaxy] Menu: el servidor {} no responde ({})", address, e.toString());
            }
        });
    }

    /** Cierra el canal de red al salir de la pantalla. */
    void close() {
        pinger.m_105465_();
    }

    /** Estado actual para la tarjeta. */
    State state() {
        // Reads the field once so every check below uses the same object.
        ServerData d = data;
        if (d == null) return State.CHECKING;
        // A measured value wins even if the timeout has passed.
        if (d.f_105366_ >= 0) return State.ONLINE;
        // No responde, o abortó la consulta: sin conexión.
        if (d.f_105366_ == -1L || System.currentTimeMillis() - startedAt > TIMEOUT_MS) {
            return State.OFFLINE;
        }
        return State.CHECKING;
    }

    /** Ping en milisegundos, o un valor negativo si no se ha medido. */
    long ping() {
        ServerData d = data;
        return d == null ? -1L : d.f_105366_;
    }

    /** Jugadores conectados, tal como los envía el servidor. */
    String players() {
        ServerData d = data;
        return d == null || d.f_105364_ == null ? "" : d.f_105364_.getString();
    }

    /** Datos del servidor consultado, o null si aún no hay consulta. */
    @Nullable
    ServerData data() {
        return data;
    }
}
