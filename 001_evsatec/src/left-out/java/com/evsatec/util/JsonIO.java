package com.evsatec.util;

import com.evsatec.EvsaTec;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

/// Persist JSON simples con Gson, sin dependencias extra. Pretty-print para poder
/// editarlo a mano.
public final class JsonIO {
    /**
     * Disabling HTML escaping keeps characters like <, > and = literal, so the file stays readable
     * when edited by hand.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private JsonIO() {
    }

    /// Lee el archivo si existe; si no, lo crea con los valores que devuelve `defaults`.
    public static <T> T readOrCreate(Path file, Class<T> type, Supplier<T> defaults) {
        try {
            if (Files.exists(file)) {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                T parsed = GSON.fromJson(json, type);
                // An empty file or a literal null parses to null; that falls through to the
                // defaults, which then overwrite the file.
                if (parsed != null) {
                    // write catches its own IOException, so a failed rewrite still returns the
                    // parsed value.
                    write(file, parsed); // re-escribe con cualquier key nueva añadida por actualizaciones
                    return parsed;
                }
            }
        } catch (Exception e) {
            // No destruir el archivo del usuario por un error de lectura: loguea y usa valores por defecto (sin reescribir).
            EvsaTec.LOGGER.error("[DB Galaxy] No se pudo leer {}: {}. Se usan valores por defecto (el archivo no se toca).", file, e.getMessage());
            // Only read or parse errors get here; the defaults are not persisted.
            return defaults.get();
        }
        T fresh = defaults.get();
        write(file, fresh);
        return fresh;
    }

    /// Lee el archivo sin crear nada. Lanza IOException si no existe o no se puede leer.
    public static <T> T read(Path file, Class<T> type) throws IOException {
        String json = Files.readString(file, StandardCharsets.UTF_8);
        // May return null for an empty file.
        return GSON.fromJson(json, type);
    }

    public static void write(Path file, Object data) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(data), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Failures are only logged, so callers never learn the write was lost.
            EvsaTec.LOGGER.error("[DB Galaxy] No se pudo escribir {}: {}", file, e.getMessage());
        }
    }
}
