/*
 * Loads the client's hologram settings from shops/client.json under the GalaxyConfig root once,
 * then caches them. Values are clamped into their allowed ranges. A missing file gives defaults. A
 * file that parses is written back with the clamped values and current help text, while a file
 * that fails to parse is left untouched and defaults are used.
 */
package com.evsatec.client.shops;

import com.evsatec.EvsaTec;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.util.JsonIO;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Ajustes locales del holograma. Vive en shops/client.json. */
public final class ShopClientConfig {
    public static final class Data {
        /**
         * Always replaced by HELP on load, so edits to it in the file are overwritten.
         */
        @SerializedName("_ayuda")
        public java.util.List<String> help = new ArrayList<>();
        /** El objeto que se muestra arriba del cofre. */
        public boolean floatingItems = true;
        /** Lineas con el precio, el stock y el dueño. */
        public boolean hologram = true;
        /** Hasta esa distancia se dibuja. */
        public int renderDistance = 16;
        public boolean spin = true;
        /**
         * Clamped to 0.5..2 on load.
         */
        public float itemScale = 1f;
    }

    private static final java.util.List<String> HELP = java.util.List.of(
            "Tiendas de jugadores: lo que se dibuja arriba de cada tienda (solo para ti). F1 lo oculta.",
            "floatingItems: el objeto que gira y flota arriba del cofre. hologram: las lineas de precio, stock y dueno.",
            "renderDistance: hasta que distancia se dibuja (bloques, 4..48). spin: que el objeto gire.",
            "itemScale: tamano del objeto flotante (0.5 a 2).");

    /**
     * Lazily filled by get(); two threads can both load at once, and the last write wins.
     */
    private static volatile Data data = null;

    private ShopClientConfig() {
    }

    private static Path file() {
        return GalaxyConfig.root().resolve("shops").resolve("client.json");
    }

    public static Data get() {
        Data d = data;
        if (d == null) {
            d = load();
            data = d;
        }
        return d;
    }

    private static Data load() {
        Path path = file();
        Data d = null;
        boolean ok = true;
        if (Files.exists(path)) {
            try {
                // Gson returns null for an empty file, which then falls back to defaults below.
                d = JsonIO.GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), Data.class);
            } catch (Exception e) {
                ok = false;
                EvsaTec.LOGGER.error("[DB Galaxy] {} esta mal escrito: {}. Se usan los valores por defecto"
                        + " (el archivo no se toca).", path, e.getMessage());
            }
        }
        if (d == null) {
            d = new Data();
        }
        d.help = HELP;
        // Kept within 4..48, so 100 becomes 48 and 0 becomes 4.
        d.renderDistance = Math.max(4, Math.min(48, d.renderDistance));
        // NaN or infinite scales reset to 1; other values are clamped, so 3 becomes 2.
        d.itemScale = Float.isFinite(d.itemScale) ? Math.max(0.5f, Math.min(2f, d.itemScale)) : 1f;
        // Writing only after a good or missing read keeps a broken file untouched for the user to
        // fix.
        if (ok) {
            JsonIO.write(path, d);
        }
        return d;
    }
}
