/*
 * Loads the popup notification settings from a JSON file under the config root, clamps each field
 * to its allowed range and keeps the result in a shared cached field. get() loads lazily on the
 * first call, while reload() always re-reads and replaces the cache. load() falls back to defaults
 * when the file is absent, empty or unparsable, merges the sounds map over the defaults, and
 * writes the normalized result back unless parsing failed. sound(category) reads that merged map,
 * so a lowercased category that is not listed falls back to "system".
 */
package com.evsatec.client.notify;

import com.evsatec.EvsaTec;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.util.JsonIO;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Config del cliente de notificaciones, en notify/client.json bajo la carpeta de
 * config. Se carga al pedirla por primera vez, en clientSetup y al recargar
 * recursos; JSON malo = defaults y NO se sobrescribe.
 */
public final class NotifyClientConfig {

    /**
     * Every loaded Data gets this list as its _ayuda field, so any help text read from the file is
     * replaced and the rewritten file always carries these lines.
     */
    private static final List<String> HELP = List.of(
            "Notificaciones emergentes de DB Galaxy (eventos, tiendas, warps, mineria, Zeni...) y el rastreador de eventos del HUD.",
            "enabled: mostrar las ventanas (si esta en false igual quedan en el historial del menu, en la campana de la pestana Eventos).",
            "corner: donde aparecen: top_right (arriba a la derecha, debajo de los iconos de efectos), top_left o bottom_right.",
            "scale: tamano (0.5 a 2; ademas se achican solas en pantallas chicas). maxOnScreen: cuantas a la vez (1 a 5; las demas esperan).",
            "actionHint: mostrar '[M] Eventos' en las que abren algo (aprieta la tecla del menu enseguida para ir ahi).",
            "sounds: sonido por categoria (event, shop, warp, mining, zeni, system). volume: volumen de esos sonidos (0 a 1).",
            "tracker: mostrar el rastreador de eventos (flecha y distancia arriba al centro) cuando rastreas un evento. F1 oculta todo.");

    public static final class Data {
        @SerializedName("_ayuda")
        public List<String> help = new ArrayList<>();

        public boolean enabled = true;
        public String corner = "top_right";
        public float scale = 1.0f;
        public int maxOnScreen = 3;
        public boolean actionHint = true;
        public Map<String, Boolean> sounds = defaultSounds();
        public float volume = 0.8f;
        public boolean tracker = true;
    }

    /**
     * Stays null until the first get() or reload(). Being volatile, a Data stored by reload() is
     * seen by threads that call get() afterwards.
     */
    private static volatile Data data = null;

    private NotifyClientConfig() {
    }

    private static Map<String, Boolean> defaultSounds() {
        Map<String, Boolean> m = new LinkedHashMap<>();
        m.put("event", true);
        m.put("shop", true);
        m.put("warp", true);
        m.put("mining", true);
        m.put("zeni", true);
        m.put("system", true);
        return m;
    }

    private static Path file() {
        return GalaxyConfig.root().resolve("notify").resolve("client.json");
    }

    public static Data get() {
        Data d = data;
        if (d == null) {
            d = load();
            data = d;
        }
        return d;
    }

    public static void reload() {
        data = load();
    }

    public static boolean sound(String category) {
        Data d = get();
        // Example: "Shop" is looked up as "shop". An unknown "raid" falls back to the "system"
        // flag, and if that is missing as well the sound is treated as enabled.
        Boolean b = d.sounds.get(category == null ? "" : category.toLowerCase(Locale.ROOT));
        if (b == null) {
            b = d.sounds.get("system");
        }
        return b == null || b;
    }

    private static Data load() {
        Path path = file();
        boolean ok = true;
        Data d = null;
        if (Files.exists(path)) {
            try {
                // If the file is empty, Gson returns null and the null check below swaps in
                // defaults; that case still counts as ok, so the file gets rewritten.
                d = JsonIO.GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), Data.class);
            } catch (Exception e) {
                ok = false;
                EvsaTec.LOGGER.error("[DB Galaxy] {} esta mal escrito: {}. Se usan los valores por defecto (el archivo no se toca).", path, e.getMessage());
            }
        }
        if (d == null) {
            d = new Data();
        }
        d.help = HELP;
        if (d.corner == null) {
            d.corner = "top_right";
        }
        d.corner = d.corner.trim().toLowerCase(Locale.ROOT);
        if (!d.corner.equals("top_right") && !d.corner.equals("top_left") && !d.corner.equals("bottom_right")) {
            d.corner = "top_right";
        }
        // Example: 3.0 becomes 2.0 and 0.2 becomes 0.5, while NaN or infinity resets to 1.0, since
        // the min/max pair would pass NaN through unchanged.
        d.scale = Float.isFinite(d.scale) ? Math.max(0.5f, Math.min(2.0f, d.scale)) : 1.0f;
        // Example: 0 becomes 1 and 9 becomes 5; NotifyClient may still lower this further on short
        // screens.
        d.maxOnScreen = Math.max(1, Math.min(5, d.maxOnScreen));
        d.volume = Float.isFinite(d.volume) ? Math.max(0.0f, Math.min(1.0f, d.volume)) : 0.8f;
        // sounds: los que falten vuelven a true
        Map<String, Boolean> sounds = defaultSounds();
        if (d.sounds != null) {
            for (Map.Entry<String, Boolean> e : d.sounds.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    // Keys are trimmed and lowercased before they override the defaults, so " Shop
                    // " replaces "shop". Entries with a null key or value are dropped, and keys
                    // that are not among the defaults are kept.
                    sounds.put(e.getKey().trim().toLowerCase(Locale.ROOT), e.getValue());
                }
            }
        }
        d.sounds = sounds;
        if (ok) {
            // Runs when the file was missing or parsed, so a broken file is left exactly as the
            // user wrote it.
            JsonIO.write(path, d); // aplica defaults y normalización al disco
        }
        return d;
    }
}
