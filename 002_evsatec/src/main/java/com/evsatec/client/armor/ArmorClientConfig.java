package com.evsatec.client.armor;

import com.evsatec.EvsaTec;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.util.JsonIO;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Ajustes de armaduras solo para este cliente. Vive en armor/client.json. */
public final class ArmorClientConfig {

    public static final class Data {
        @SerializedName("_ayuda")
        public List<String> help = new ArrayList<>();
        /** El aura del set completo. */
        public boolean aura = true;
        /** Las lineas de set, fase y bonus en el tooltip de las piezas DMZ. */
        public boolean tooltips = true;
    }

    private static final List<String> HELP = List.of(
            "Armaduras (solo para ti).",
            "aura: mostrar el aura del set completo (tambien desde el boton del catalogo).",
            "tooltips: lineas de set, fase y bonus en las piezas de armadura de DragonMineZ.");

    /** Loaded on the first get() and kept afterwards. */
    private static volatile Data data = null;
    /** A badly written file is not overwritten, so the player's text is kept for fixing. */
    private static volatile boolean writable = true;

    private ArmorClientConfig() {}

    private static Path file() {
        return GalaxyConfig.root().resolve("armor").resolve("client.json");
    }

    public static Data get() {
        Data d = data;
        if (d == null) {
            d = load();
            data = d;
        }
        return d;
    }

    /** Turns the set aura on or off; kept in memory always, in the file when it can be written. */
    public static void setAura(boolean on) {
        Data d = get();
        d.aura = on;
        if (writable) JsonIO.write(file(), d);
    }

    private static Data load() {
        Path path = file();
        Data d = null;
        boolean ok = true;
        if (Files.exists(path)) {
            try {
                // Gson returns null for an empty file, which falls through to the defaults below.
                d = JsonIO.GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), Data.class);
            } catch (Exception e) {
                ok = false;
                EvsaTec.LOGGER.error("[DB Galaxy] {} esta mal escrito: {}. Se usan los valores por defecto"
                        + " (el archivo no se toca).", path, e.getMessage());
            }
        }
        if (d == null) d = new Data();
        d.help = HELP;
        writable = ok;
        if (ok) JsonIO.write(path, d);
        return d;
    }
}
