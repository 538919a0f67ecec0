package com.evsatec.client.events;

import com.evsatec.EvsaTec;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.util.JsonIO;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Ajustes LOCALES de la presentación de eventos (events/client.json). El
 * servidor dice QUÉ evento hay y dónde; éstos dicen CÓMO lo ve CADA
 * jugador: si dibuja haces y anillos, cuánto alcanza, si suena.
 */
public final class EventFxConfig {
    private static final List<String> HELP = List.of("Presentacion de los eventos de DB Galaxy en TU pantalla (no cambia nada del servidor).",
        "beams: haz de luz en el mundo para los puntos del evento que rastreas (zonas, jefe, capsula, destino). beamRange: hasta",
        "  cuantos bloques se ven (64 a 2048). beamLabels: nombre y distancia flotando sobre el haz. legacyBeams: tambien para los",
        "  eventos que solo traen un punto (reliquias, fugitivo, atraco...).",
        "rings: anillos de la carrera espacial (si esta en false igual cuentan, solo no se ven).",
        "banner: banner grande al empezar un evento (si el servidor lo manda). bannerSound: con sonido.",
        "endCard: tarjeta al terminar un evento con tus premios y tu puesto. endCardSound: con sonido.",
        "trackerBars / trackerRanking: barras y ranking corto en el rastreador del HUD (arriba al centro).");

    public static final class Data {
        @SerializedName("_ayuda") public List<String> help = new ArrayList<>();
        /** Haces de luz en el mundo para los objetivos del evento. */
        public boolean beams = true;
        /** Distancia máxima a la que se dibuja un haz (bloques). */
        public int beamRange = 768;
        /** Etiqueta flotante sobre el haz: nombre del objetivo y distancia. */
        public boolean beamLabels = true;
        /** Haces para los eventos de objetivo único (reliquias, fugitivo...). */
        public boolean legacyBeams = true;
        /** Anillos de la carrera espacial (si está a false no se dibujan pero cuentan). */
        public boolean rings = true;
        /** Banner grande al empezar (si el evento lo trae). */
        public boolean banner = true;
        public boolean bannerSound = true;
        /** Ficha al terminar con tus premios y tu puesto. */
        public boolean endCard = true;
        public boolean endCardSound = true;
        /** Barras + miniranking del evento en el rastreador del HUD. */
        public boolean trackerBars = true;
        public boolean trackerRanking = true;
    }

    /**
     * Lazy cache. Two threads loading at once may both read the file, but each publishes a
     * complete Data, and the last write wins.
     */
    private static volatile Data data;

    private EventFxConfig() {}

    /**
     * Reads the file only on the first call. After that it returns the cached object until
     * reload().
     */
    public static Data get() {
        Data d = data;
        if (d == null) {
            d = load();
            data = d;
        }
        return d;
    }

    /** Releer desde disco. */
    public static void reload() {
        data = load();
    }

    private static Path file() {
        return GalaxyConfig.root().resolve("events").resolve("client.json");
    }

    private static Data load() {
        Path path = file();
        Data d = null;
        boolean ok = true;
        // A missing file leaves ok true, so the defaults below are written out and the file gets
        // created.
        if (Files.exists(path)) {
            try {
                d = JsonIO.GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), Data.class);
            } catch (Exception e) {
                // Keeps ok false so a malformed file is never overwritten and the player's edits
                // survive.
                ok = false;
                EvsaTec.LOGGER.error("[DB Galaxy] {} esta mal escrito: {}. Se usan los valores por defecto (el archivo no se toca).",
                    path, e.getMessage());
            }
        }
        // Gson yields null for an empty file, which also falls back to defaults.
        if (d == null) d = new Data();
        // The help text is always replaced, so the file's _ayuda is refreshed on every write.
        d.help = HELP;
        // Clamps to 64..2048. For example, 10 becomes 64 and 5000 becomes 2048.
        d.beamRange = Math.max(64, Math.min(2048, d.beamRange));
        // Rewriting adds any new fields and stores the clamped range.
        if (ok) JsonIO.write(path, d);
        return d;
    }
}
