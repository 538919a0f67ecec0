package com.evsatec.util;

import com.evsatec.EvsaTec;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Archivos de configuración JSON "auto-extendibles".
 *
 * Cada archivo es un <b>documento vivo</b>. Al cargarlo:
 *   1. Se lee el archivo.
 *   2. Los campos que falten quedan con el valor por defecto del código.
 *   3. Se vuelve a escribir el archivo ya completo.
 *
 * Así añadir una opción nueva a una clase de config hace que aparezca
 * sola en el JSON del usuario en la siguiente carga, con su valor por
 * defecto.
 */
public final class JsonIO {

    /** Bonito a propósito: así se edita a mano sin sufrir. */
    public static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Un único hilo de fondo para los guardados asíncronos: las escrituras
     * se hacen de a una, en orden, sin encimarse.
     */
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DB Galaxy JSON IO (guardados)");
        // Daemon: the JVM can exit with saves still queued. flushAsync is how callers wait for
        // them.
        t.setDaemon(true);
        // Baja prioridad: el guardado no puede competir con el juego.
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /** Lo último pedido por archivo y aún no volcado (coalesce: el último estado gana). */
    private static final Map<Path, String> PENDING = new ConcurrentHashMap<>();

    /** UN lock por archivo: sync y async se turnan sin pisarse. */
    private static final Map<Path, Object> LOCKS = new ConcurrentHashMap<>();

    private JsonIO() {}

    /**
     * Lee el archivo como {@code type}. Si falta, lo crea con los valores
     * que devuelve {@code defaults}. Si ya existe, lo rellena (sus campos
     * ausentes toman el default del código) y lo regraba para mantener el
     * archivo completo y al día.
     *
     * <p>BLINDAJE: si el archivo EXISTE pero no se puede leer o viene
     * corrupto, NO se pisa: se devuelven los defaults solo en memoria
     * y el archivo queda intacto para que se pueda rescatar a mano.
     */
    public static <T> T readOrCreate(Path file, Class<T> type, Supplier<T> defaults) {
        try {
            if (Files.exists(file)) {
                String text = Files.readString(file, StandardCharsets.UTF_8);
                // Gson returns null for an empty or blank file. That case falls through, and the
                // file is rewritten with defaults.
                T value = GSON.fromJson(text, type);
                if (value != null) {
                    write(file, value); // mantiene completo y regraba con campos nuevos
                    return value;
                }
            }
        } catch (Exception e) {
            // Corrupto o ilegible: NO sobrescribir. Usar defaults en memoria y
            // dejar el archivo intacto para recuperarlo a mano.
            EvsaTec.LOGGER.error(
                    "[DB Galaxy] No se pudo leer {}: {}. Se usan valores por defecto (el archivo no se toca).",
                    file, e.getMessage());
            // A runtime failure while rewriting a parsed value also lands here, and the parsed
            // value is discarded.
            return defaults.get();
        }
        // No existe (o está vacío): se crea con los defaults.
        T value = defaults.get();
        write(file, value);
        return value;
    }

    /** Lee el archivo como {@code type}, sin defaults ni regrabado. */
    public static <T> T read(Path file, Class<T> type) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        return GSON.fromJson(text, type);
    }

    /** Escribe (crea directorios si hacen falta). BLOQUEANTE — no se encola. */
    public static void write(Path file, Object value) {
        // Serialized outside the lock. A Gson failure here propagates to the caller, while I/O
        // errors below are only logged.
        String json = GSON.toJson(value);
        Path k = key(file);
        // Bajo el lock del archivo + cancelar cualquier write async pendiente de
        // ESTE: el async viejo (snapshot ya viejo) no puede pisarlo después.
        synchronized (lock(k)) {
            PENDING.remove(k);
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, json, StandardCharsets.UTF_8);
            } catch (IOException e) {
                // Write failures are logged, not thrown, so callers cannot tell the file was not
                // updated.
                EvsaTec.LOGGER.error("[DB Galaxy] No se pudo escribir {}: {}", file, e.getMessage());
            }
        }
    }

    /**
     * Escribe en SEGUNDO PLANO sin trabar al llamador. Aquí solo se
     * serializa {@code value}; el volcado va a un archivo TEMPORAL que se
     * MUEVE encima (atómico si el sistema de archivos lo permite), así no
     * queda un archivo a medio escribir.
     */
    public static void writeAsync(Path file, Object value) {
        String json;
        try {
            // Serialized on the caller's thread, so later changes to value do not reach the file.
            json = GSON.toJson(value);
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.error("[DB Galaxy] No se pudo armar {}: {}", file, e.toString());
            return;
        }
        Path k = key(file);
        // Coalesce: si ya hay uno pendiente, el nuevo snapshot lo reemplaza y
        // la tarea ya encolada lo vuelca (nunca entran dos tareas).
        if (PENDING.put(k, json) != null) return;
        try {
            ASYNC.execute(() -> drain(k));
        } catch (RejectedExecutionException ignored) {
            drain(k); // el ejecutor ya no acepta tareas: se vuelca acá mismo
        }
    }

    /**
     * Espera, con un tope de tiempo, a que terminen los guardados de fondo
     * ya encolados.
     */
    public static void flushAsync(long timeoutMs) {
        try {
            // The executor has one thread and runs tasks in order, so this empty task finishes
            // only after every drain queued before it.
            Future<?> f = ASYNC.submit(() -> {});
            f.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Covers both timeout and interruption. Queued saves keep running in the background
            // after this returns.
            EvsaTec.LOGGER.warn("[DB Galaxy] Guardados de fondo: no terminaron a tiempo ({}). Quedan {} archivo(s).",
                    e.toString(), PENDING.size());
        }
    }

    /** Ruta canónica para indexar el mapa de pendientes (evita duplicados por forma distinta). */
    private static Path key(Path file) {
        // Makes "cfg/./a.json" and its absolute form one key. Symlinks are not resolved.
        return file.toAbsolutePath().normalize();
    }

    /** Lock por archivo: el sync y el async del mismo JSON se turnan. Nunca se borran. */
    private static Object lock(Path key) {
        return LOCKS.computeIfAbsent(key, k -> new Object());
    }

    /** Vuelca el último pendiente de {@code file}, bajo su lock. */
    private static void drain(Path file) {
        synchronized (lock(file)) {
            String json = PENDING.remove(file);
            if (json == null) return; // un sync ya lo escribió: nada que hacer
            // "x.json" uses "x.json.tmp" in the same directory, so the move stays on one file
            // system and can be atomic.
            Path tmp = file.resolveSibling(file.getFileName().toString() + ".tmp");
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(tmp, json, StandardCharsets.UTF_8);
                try {
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                EvsaTec.LOGGER.error("[DB Galaxy] No se pudo escribir {}: {}", file, e.getMessage());
            }
        }
    }
}
