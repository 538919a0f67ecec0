package com.evsatec.client.work;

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
 * Ajustes del HUD de trabajo (work/client.json). Solo tienen efecto en el cliente.
 */
public final class WorkClientConfig {

    /** Textos explicativos del archivo (se reescriben en cada carga). */
    private static final List<String> HELP = List.of(
            "HUD de Zeni y rango de trabajo (solo para ti).",
            "hud: mostrarlo. x / y: lugar (0 = izquierda/arriba, 1 = derecha/abajo). scale: tamano (0.5 a 2).",
            "Para moverlo: abre el chat y arrastralo (rueda = tamano, clic derecho = ocultar/mostrar) o usa 'Mover HUD' en /work.",
            "popups: el '+X Zeni' animado al ganar. levelUpBanner: el aviso grande al subir de rango. xpBar: la barrita de XP.",
            "boosts: las mejoras activas (con el tiempo que les queda).");

    public static final class Data {
        /** JSON no admite comentarios: las explicaciones van en un array de texto "_ayuda". */
        @SerializedName("_ayuda")
        public List<String> help = new ArrayList<>();

        public boolean hud = true;
        /** Anclaje del widget (0..1) y escala (0.5..2). */
        public float x = 1f, y = 1f, scale = 1f;
        /** "+X Zeni" animado al ganar. */
        public boolean popups = true;
        public boolean levelUpBanner = true;
        public boolean xpBar = true;
        public boolean boosts = true;
    }

    /** Caché en memoria: el disco se lee una sola vez. */
    private static volatile Data data = null;
    /** Si el archivo estaba mal escrito NO lo sobrescribimos (perderíamos lo del jugador);
     * se usan defaults en memoria hasta que lo arregle. */
    private static volatile boolean writable = true;

    private WorkClientConfig() {}

    private static Path file() {
        return GalaxyConfig.root().resolve("work").resolve("client.json");
    }

    public static Data get() {
        Data d = data;
        // Not synchronized: concurrent first calls may both load, and the last assignment wins.
        if (d == null) { d = load(); data = d; }
        return d;
    }

    private static Data load() {
        Path p = file();
        Data result = null;
        boolean fileOk = true;
        if (Files.exists(p)) {
            try {
                result = JsonIO.GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), Data.class);
            } catch (Exception e) {
                fileOk = false;
                EvsaTec.LOGGER.error("[DB Galaxy] {} esta mal escrito: {}. Se usan los valores por defecto (el archivo no se toca).", p, e.getMessage());
            }
        }
        // A missing file, or JSON that reads as null, falls back to defaults. A missing file is
        // then created by the write below.
        if (result == null) result = new Data();
        // Overwritten on every load, so edits to the help text in the file never survive.
        result.help = HELP; // los comentarios se mantienen al día en cada carga
        result.x = clamp(result.x);
        result.y = clamp(result.y);
        // A non-finite scale becomes 1, then it is clamped to 0.5..2. Example: 3 gives 2, and 0.1
        // gives 0.5.
        result.scale = Math.max(0.5f, Math.min(2f, Float.isFinite(result.scale) ? result.scale : 1f));
        // get() only loads while data is null, so a badly written file stays unwritten for as long
        // as the loaded data is kept.
        writable = fileOk;
        if (fileOk) JsonIO.write(p, result); // actualiza los comentarios; si no, NO escribimos
        return result;
    }

    private static float clamp(float v) {
        // Non-finite values become 1, the right or bottom edge, which matches the default.
        return Float.isFinite(v) ? Math.max(0f, Math.min(1f, v)) : 1f;
    }

    /** Guarda lo que haya tocado la pantalla (posición, tamaño). En memoria siempre,
     * al archivo solo si se puede. */
    public static void save() {
        Data d = get();
        // The screen may leave the anchor outside 0..1, so it is clamped again before saving.
        // Scale is not re-clamped here.
        d.x = clamp(d.x);
        d.y = clamp(d.y);
        if (writable) JsonIO.write(file(), d);
    }
}
