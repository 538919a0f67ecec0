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
 * Preferencias del MENU DE PAUSA AMPLIADO: fondo de panorama, pitidos, animaciones y el
 * interruptor para volver al menu de pausa de siempre. Son del CLIENTE (solo afectan a
 * este juego); el archivo se autocompleta con sus opciones.
 */
public final class RadarClientConfig {

    private static final List<String> HELP = List.of(
            "El RADAR: el menu principal que se abre con Esc (solo en tu juego).",
            "enabled: false = el menu de pausa de Minecraft de siempre (tambien se puede abrir desde el Radar con \"Menu clasico\").",
            "panorama: fondo animado con el panorama de tu raza (false = se ve el mundo oscurecido).",
            "sounds: los pitidos del radar. animations: entradas animadas y barrido del radar.",
            "seenNew: los menus nuevos que ya abriste (dejan de salir con la etiqueta NUEVO). Vacialo para volver a verlos.");

    @SerializedName("_ayuda")
    public List<String> help = new ArrayList<>();

    /** Menu de pausa ampliado. false = el menu de pausa de Minecraft de siempre (tambien
     *  se llega a el desde el Radar: boton "Menu clasico"). */
    public boolean enabled = true;
    /** Fondo: el panorama animado de la raza del jugador. false = fondo oscurecido con el
     *  mundo por detras. */
    public boolean panorama = true;
    /** Pitidos del radar. */
    public boolean sounds = true;
    /** Animaciones: entradas animadas y barrido del radar. */
    public boolean animations = true;

    /**
     * Menus del radar que el jugador ya ha abierto alguna vez: dejan de llevar la etiqueta
     * "NUEVO" en el Radar. Vaciar esta lista en radar_client.json hace que vuelvan a aparecer.
     */
    public List<String> seenNew = new ArrayList<>();

    // --- Menus nuevos y vistos ---

    public static boolean isNew(String id) {
        RadarClientConfig c = get();
        // A null id is never new; a null list treats every id as new.
        return id != null && (c.seenNew == null || !c.seenNew.contains(id));
    }

    /** Marca un menu como visto y persiste: en la siguiente entrada deja la etiqueta NUEVO. */
    public static void markSeen(String id) {
        RadarClientConfig c = get();
        if (id == null) return;
        if (c.seenNew == null) c.seenNew = new ArrayList<>();
        // Already seen: no write, so repeated calls don't touch the file.
        if (c.seenNew.contains(id)) return;
        c.seenNew.add(id);
        save();
    }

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
        // Set before reading so a failed read is not retried on each get().
        loaded = true;
        Path path = file();
        RadarClientConfig cfg = null;
        boolean ok = true;
        try {
            if (Files.exists(path)) {
                // A missing file leaves cfg null, and Gson also returns null for empty input; both
                // fall back to defaults.
                cfg = JsonIO.GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8),
                        RadarClientConfig.class);
            }
        } catch (Exception e) {
            ok = false;
            EvsaTec.LOGGER.error(
                    "[DB Galaxy] {} esta mal escrito: {}. Se usan los valores por defecto"
                            + " (el archivo no se toca).", path, e.getMessage());
        }
        if (cfg == null) cfg = new RadarClientConfig();
        // Guarantees seenNew is non-null after any load, even when the file sets it to null.
        if (cfg.seenNew == null) cfg.seenNew = new ArrayList<>();
        // The help text is replaced on every load, so edits to _ayuda never persist.
        cfg.help = HELP;
        // Skipped after a parse error so a malformed file keeps the user's text; otherwise
        // rewriting fills in any missing options.
        if (ok) JsonIO.write(path, cfg);
        current = cfg;
    }

    public static void save() {
        RadarClientConfig cfg = get();
        // Writes the whole current object, including help, over the file.
        JsonIO.write(file(), cfg);
    }
}
