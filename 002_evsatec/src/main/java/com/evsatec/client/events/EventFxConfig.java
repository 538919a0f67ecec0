/*
 * Holds the player's display-only event settings, read lazily from events/client.json under the
 * config root and cached in one Data object. get loads on first use and then returns the cached
 * object, reload swaps in a fresh load, and save writes the cached object back through JsonIO.
 * load falls back to defaults for a missing or unreadable file, clamps the ranged fields and
 * replaces the help text. It then rewrites the file, unless parsing failed, so a broken file stays
 * as the player wrote it.
 */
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
 * Lo que el jugador elige ver de los eventos. Solo toca su pantalla: nada de esto llega al servidor
 * ni cambia lo que los demás ven.
 */
public final class EventFxConfig {

    /**
     * Null until the first get or reload; volatile so a reference assigned on one thread is seen
     * by others.
     */
    private static volatile Data data;

    /**
     * Always written over whatever "_ayuda" array the file held, so edits to the help text in the
     * file are lost on the next load.
     */
    private static final List<String> HELP = List.of(
        "Presentacion de los eventos de DB Galaxy en TU pantalla (no cambia nada del servidor).",
        "beams: haz de luz en el mundo para los puntos del evento que rastreas (zonas, jefe, capsula, destino). beamRange: hasta",
        "  cuantos bloques se ven (64 a 2048). beamLabels: nombre y distancia flotando sobre el haz. legacyBeams: tambien para los",
        "  eventos que solo traen un punto (reliquias, fugitivo, atraco...).",
        "rings: anillos de la carrera espacial (si esta en false igual cuentan, solo no se ven).",
        "banner: banner grande al empezar un evento (si el servidor lo manda). bannerSound: con sonido.",
        "endCard: tarjeta al terminar un evento con tus premios y tu puesto. endCardSound: con sonido.",
        "trackerBars / trackerRanking: barras y ranking corto en el rastreador del HUD (arriba al centro).",
        "trackerX / trackerY: donde va el panel del evento (0 a 1 de la pantalla; -1 = arriba al centro). trackerScale: tamano (0.5 a 1.5).",
        "  trackerCompact: solo el objetivo y la flecha. Se cambia arrastrando el panel con /eventhud (o 'Mover panel' en Eventos).");

    /**
     * Field names are the JSON keys, except help, which maps to "_ayuda"; the initializers are the
     * values a fresh Data starts with when no file exists or it is unreadable.
     */
    public static final class Data {
        @SerializedName("_ayuda")
        public List<String> help = new ArrayList<>();

        public boolean beams = true;
        public int beamRange = 768;
        public boolean beamLabels = true;
        public boolean legacyBeams = true;
        public boolean rings = true;
        public boolean banner = true;
        public boolean bannerSound = true;
        public boolean endCard = true;
        public boolean endCardSound = true;
        public boolean trackerBars = true;
        public boolean trackerRanking = true;
        /**
         * Per the help text, -1 means top centre; load only caps these at 1, so any negative value
         * passes through unchanged.
         */
        public float trackerX = -1f;
        public float trackerY = -1f;
        public float trackerScale = 0.85f;
        public boolean trackerCompact = false;
    }

    private EventFxConfig() {
    }

    public static Data get() {
        Data d = data;
        if (d == null) {
            d = load();
            data = d;
        }
        return d;
    }

    /** Guarda lo cambiado (por ejemplo tras mover el panel). */
    public static void save() {
        // Writes nothing before the first get or reload, since there is no cached object yet.
        Data d = data;
        if (d != null)
            JsonIO.write(file(), d);
    }

    /** Recarga desde <code>client.json</code>. */
    public static void reload() {
        data = load();
    }

    private static Path file() {
        return GalaxyConfig.root().resolve("events").resolve("client.json");
    }

    private static Data load() {
        Path file = file();
        Data d = null;
        boolean healthy = true;
        if (Files.exists(file)) {
            try {
                // Any exception, whether I/O or malformed JSON, lands in the catch and marks the
                // load as unhealthy.
                d = JsonIO.GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
            } catch (Exception e) {
                healthy = false;
                EvsaTec.LOGGER.error(
                    "[DB Galaxy] {} esta mal escrito: {}. Se usan los valores por defecto (el archivo no se toca).",
                    file, e.getMessage());
            }
        }
        // Covers both a missing file and a parse that produced no object.
        if (d == null)
            d = new Data();
        d.help = HELP;
        // Clamps to 64..2048, e.g. 5000 becomes 2048 and 10 becomes 64.
        d.beamRange = Math.max(64, Math.min(2048, d.beamRange));
        // The NaN check is needed because Math.max and Math.min return NaN for a NaN argument, so
        // the clamp below would not repair it; 0 or negative also resets to 0.85.
        if (Float.isNaN(d.trackerScale) || d.trackerScale <= 0f)
            d.trackerScale = 0.85f;
        d.trackerScale = Math.max(0.5f, Math.min(1.5f, d.trackerScale));
        if (d.trackerX > 1f)
            d.trackerX = 1f;
        if (d.trackerY > 1f)
            d.trackerY = 1f;
        // Rewrites the file after a clean read or when none existed, so clamped values, new keys
        // and the help text appear in it.
        if (healthy)
            JsonIO.write(file, d);
        return d;
    }
}
