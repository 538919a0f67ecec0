/*
 * Holds each player's local radar UI options, stored as JSON in radar_client.json under the mod's
 * config root. get() loads the file lazily on its first call and then returns the shared static
 * instance. load() falls back to defaults when the file is missing or cannot be parsed, and always
 * replaces the help text. It writes the file back only when parsing did not fail, so a malformed
 * file is left untouched. Callers change fields on the instance from get() and then call save().
 */
package com.evsatec.client.hub;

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
 * Opciones de interfaz del RADAR, en radar_client.json dentro de la carpeta de config del mod.
 * Son opciones locales de cada jugador.
 */
public final class RadarClientConfig {
    private static final List<String> HELP = List.of(
            "El RADAR: el menu principal que se abre con Esc (solo en tu juego).",
            "enabled: false = el menu de pausa de Minecraft de siempre (tambien se puede abrir desde el Radar con \"Menu clasico\").",
            "panorama: fondo animado con el panorama de tu raza (false = se ve el mundo oscurecido).",
            "sounds: los pitidos del radar. animations: entradas animadas y barrido del radar."
    );

    /**
     * Written as "_ayuda" and overwritten with HELP on every load, so the help text in the file
     * always reflects the current text.
     */
    @SerializedName("_ayuda")
    public List<String> help = new ArrayList<>();

    public boolean enabled = true;
    public boolean panorama = true;
    public boolean sounds = true;
    public boolean animations = true;

    private static RadarClientConfig current = new RadarClientConfig();
    private static boolean loaded;

    public static RadarClientConfig get() {
        if (!loaded) load();
        return current;
    }

    private static Path file() {
        return GalaxyConfig.root().resolve("radar_client.json");
    }

    public static void load() {
        // Set before reading so that a failed load does not make every later get() retry it.
        loaded = true;
        Path path = file();
        RadarClientConfig cfg = null;
        boolean ok = true;
        try {
            if (Files.exists(path)) {
                cfg = JsonIO.GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), RadarClientConfig.class);
            }
        } catch (Exception e) {
            ok = false;
            EvsaTec.LOGGER.error("[DB Galaxy] {} esta mal escrito: {}. Se usan los valores por defecto (el archivo no se toca).",
                    path, e.getMessage());
        }
        if (cfg == null) cfg = new RadarClientConfig();
        cfg.help = HELP;
        // Rewriting after a good parse adds any missing keys and refreshes the help text in the
        // file.
        if (ok) JsonIO.write(path, cfg);
        current = cfg;
    }

    public static void save() {
        // Goes through get() so that saving before any load does not overwrite the file's values
        // with defaults.
        RadarClientConfig cfg = get();
        JsonIO.write(file(), cfg);
    }
}
