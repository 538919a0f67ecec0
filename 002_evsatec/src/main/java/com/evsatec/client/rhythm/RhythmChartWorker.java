package com.evsatec.client.rhythm;

import com.evsatec.EvsaTec;
import com.evsatec.rhythm.RhythmCharts;
import com.dragonminez.common.training.RhythmAutoCharter;
import com.dragonminez.common.training.RhythmChart;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import net.minecraft.Util;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.libc.LibCStdlib;

/**
 * Arma en un hilo propio los charts automaticos de las canciones que no
 * traen chart del admin, y los guarda en disco.
 *
 * En dos colas: primero lo urgente (alguien espera el chart), despues
 * el prepago del fondo, que solo corre mientras esta permitido y cede
 * el turno apenas entra algo urgente.
 *
 * Si el chart no se puede armar, la cancion queda sin chart; no se
 * vuelve a intentar hasta que se sale del servidor.
 */
final class RhythmChartWorker {
    // Espera minima antes de reintentar una cancion que fallo una vez.
    private static final long RETRY_AFTER_MS = 60_000L;
    /**
     * Every prefetch call pushes the start 1.5 s ahead, so a burst of calls delays background work
     * until 1.5 s after the last one.
     */
    private static final long PREFETCH_DELAY_MS = 1_500L;

    // Un chart guardado que ya no esta en la lista se borra a los 60 dias sin uso.
    private static final long KEEP_MS = 60L * 24 * 3600_000;
    /**
     * Temp files younger than an hour are kept, because a write may still be using them.
     */
    private static final long TMP_KEEP_MS = 3600_000L;

    /**
     * Matched by name only: any thread with this name gets an exception instead of blocking.
     */
    private final static String RENDER_THREAD = "Render thread";

    /**
     * LOCK guards the queues, JOBS, FAILED, session, prefetchAfter, thread, running and each Job's
     * urgent and cancelled flags.
     */
    private static final Object LOCK = new Object();
    private static final ArrayDeque<Job> URGENT = new ArrayDeque<>();
    private static final ArrayDeque<Job> PREFETCH = new ArrayDeque<>();
    /**
     * At most one job per stem, from queuing until done() or reset() removes it. While queued, a
     * job sits in exactly one of URGENT or PREFETCH.
     */
    private static final Map<String, Job> JOBS = new HashMap<>();
    private static final Map<String, Failure> FAILED = new HashMap<>();

    /** Sube cada vez que se sale del servidor. Los trabajos de una sesion
     *  vieja no dejan registro de fallo. */
    private static int session;
    /** Hasta cuando espera el prepago antes de arrancar. */
    private static long prefetchAfter;
    /**
     * Volatile so allowPrefetch can skip the lock when nothing changes. Changes still go through
     * LOCK so the waiting thread is notified.
     */
    private static volatile boolean allowed;

    @Nullable private static Thread thread;
    /** Lo que el hilo esta armando ahora. */
    @Nullable private static Job running;

    private RhythmChartWorker() {}

    /**
     * Bytes del chart de la cancion. Los saca del chart del admin si lo
     * hay, del guardado en disco, o lo arma ahora (esperando su turno).
     * Bloquea hasta tenerlos.
     */
    static byte[] chartBytes(RhythmSongPack.Ready song) throws IOException {
        // The admin chart is returned as read, without the checks applied to stored charts.
        Path admin = song.adminChart();
        if (admin != null) {
            try {
                return Files.readAllBytes(admin);
            } catch (IOException e) {
                EvsaTec.LOGGER.warn("[Ritmo] no se pudo leer el chart del admin de {}: {} (se usa uno automatico)",
                        song.song().id(), e.toString());
            }
        }
        byte[] cached = readCache(song);
        if (cached != null) return cached;
        // Desde el render thread no se puede esperar a que se arme.
        if (RENDER_THREAD.equals(Thread.currentThread().getName()))
            throw new IOException("el chart de " + song.song().id() + " todavia no esta armado");

        CompletableFuture<byte[]> future = submit(song);
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("se corto la espera del chart de " + song.song().id());
        } catch (CancellationException e) {
            throw new IOException("se cancelo el chart de " + song.song().id());
        } catch (ExecutionException e) {
            // IOExceptions from the job reach the caller unchanged; anything else is wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof IOException io) throw io;
            throw new IOException(String.valueOf(cause), cause);
        }
    }

    // ─── cola ─────────────────────────────────────────────────────────

    private static CompletableFuture<byte[]> submit(RhythmSongPack.Ready song) {
        synchronized (LOCK) {
            Job job = JOBS.get(song.stem());
            // A second request for the same song shares the first job's future, and a background
            // job becomes urgent.
            if (job != null) {
                if (!job.urgent) promote(job);
                return job.future;
            }
            // Un fallo reciente (o repetido) no se reintenta cada vez que
            // alguien pide la misma cancion. Se limpia al salir del servidor.
            Failure f = FAILED.get(song.stem());
            // One failure blocks the song for 60 s, and a second blocks it until reset(). Example:
            // failed at t, asked at t+30 s gives a failed future. At t+61 s it runs again, and if
            // that also fails there are no more tries this session.
            if (f != null && (f.count() >= 2
                    || System.currentTimeMillis() - f.atMs() < RETRY_AFTER_MS))
                return CompletableFuture.failedFuture(new IOException(
                        "el chart automatico de " + song.song().id() + " ya fallo en esta sesion"));

            job = new Job(song, session, true);
            JOBS.put(song.stem(), job);
            // addFirst: the most recent urgent request is served first.
            URGENT.addFirst(job);
            startThread();
            LOCK.notifyAll();
            return job.future;
        }
    }

    private static void promote(Job job) {
        job.urgent = true;
        // A job already being built keeps going with normal priority. With urgent set it no longer
        // yields in checkStop.
        if (PREFETCH.remove(job)) URGENT.addFirst(job);
        else if (running == job && thread != null) thread.setPriority(Thread.NORM_PRIORITY);
        LOCK.notifyAll();
    }

    /**
     * Arma en el fondo los charts que todavia no se piden. Las que ya
     * estan en la cola o ya fallaron se saltan.
     */
    static void prefetch(List<RhythmSongPack.Ready> songs) {
        synchronized (LOCK) {
            prefetchAfter = System.currentTimeMillis() + PREFETCH_DELAY_MS;
            boolean added = false;
            for (RhythmSongPack.Ready r : songs) {
                // Unlike submit, any recorded failure skips the song, whatever its count or age.
                if (r.adminChart() != null
                        || JOBS.containsKey(r.stem())
                        || FAILED.containsKey(r.stem())) continue;
                Job job = new Job(r, session, false);
                JOBS.put(r.stem(), job);
                PREFETCH.addLast(job);
                added = true;
            }
            if (added) startThread();
            LOCK.notifyAll();
        }
    }

    /** Prende o apaga el prepago del fondo. */
    static void allowPrefetch(boolean value) {
        // Unlocked fast path for a call that changes nothing.
        if (allowed == value) return;
        synchronized (LOCK) {
            allowed = value;
            LOCK.notifyAll();
        }
    }

    /** Sale del servidor: lo que se estaba preparando de fondo ya no interesa. */
    static void reset() {
        List<Job> dropped = new ArrayList<>();
        synchronized (LOCK) {
            // Urgent jobs keep running but now carry an old session, so done() neither records nor
            // logs their failure.
            session++;
            for (Job j : new ArrayList<>(JOBS.values())) {
                if (j.urgent) continue; // alguien la espera: sigue
                j.cancelled = true;
                // Removes only while the map still points at this job.
                JOBS.remove(j.stem(), j);
                dropped.add(j);
            }
            PREFETCH.clear();
            FAILED.clear();
            LOCK.notifyAll();
        }
        // Futures are completed outside the lock so their callbacks never run while holding it.
        for (Job j : dropped)
            j.future.completeExceptionally(new IOException("se salio del servidor"));
    }

    // ─── motor ────────────────────────────────────────────────────────

    private static void startThread() {
        // Always called with LOCK held. loop() never returns, so a dead thread was stopped by an
        // uncaught error and a new one replaces it.
        if (thread != null && thread.isAlive()) return;
        Thread t = new Thread(RhythmChartWorker::loop, "EvsaTec-Ritmo-Charts");
        // Daemon, so it never keeps the game process alive.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        thread = t;
        t.start();
    }

    private static void loop() {
        for (;;) {
            Job job;
            boolean urgent;
            synchronized (LOCK) {
                for (;;) {
                    job = URGENT.pollFirst();
                    if (job != null) break;
                    // El prepago espera hasta prefetchAfter; sin nada que
                    // hacer se espera sin limite a un notify.
                    long wait = 0;
                    if (allowed && !PREFETCH.isEmpty()) {
                        wait = prefetchAfter - System.currentTimeMillis();
                        if (wait <= 0) {
                            job = PREFETCH.pollFirst();
                            break;
                        }
                    }
                    // An interrupt only makes the queues get checked again.
                    try { LOCK.wait(wait); } catch (InterruptedException ignored) {}
                }
                // Set under the same lock as the poll, so promote() always sees the job being
                // built.
                running = job;
                urgent = job.urgent;
            }
            // Lo urgente a prioridad normal, el prepago a la minima.
            Thread.currentThread().setPriority(urgent ? Thread.NORM_PRIORITY : Thread.MIN_PRIORITY);
            try {
                // run() catches everything, so the loop survives any failing job.
                run(job);
            } finally {
                synchronized (LOCK) {
                    running = null;
                }
            }
        }
    }

    private static void run(Job job) {
        byte[] out = null;
        Throwable error = null;
        try {
            // A job cancelled by reset(), or a prefetch that must yield, stops before doing any
            // work.
            checkStop(job, true);
            // Si la cancion ya no esta en la lista, armarlo es CPU tirada.
            // La urgente si se arma.
            if (!isUrgent(job) && RhythmSongPack.find(job.stem()) == null) {
                synchronized (LOCK) {
                    JOBS.remove(job.stem(), job);
                }
                // No failure is recorded, so the song can be prefetched again if it returns to the
                // list.
                job.future.completeExceptionally(new IOException("la cancion ya no esta en la lista"));
                return;
            }
            // Checked again because the file may have been written since the job was queued.
            out = readCache(job.song);
            if (out == null) out = generate(job);
        } catch (Stop stop) {
            synchronized (LOCK) {
                // Cedio el turno (entro algo urgente o se apago el
                // prepago): el trabajo sigue siendo valido.
                if (stop.requeue && !job.cancelled && JOBS.get(job.stem()) == job) {
                    if (job.urgent) URGENT.addFirst(job);
                    else PREFETCH.addFirst(job);
                }
            }
            return;
        } catch (Throwable t) {
            error = t;
        }
        done(job, out, error);
    }

    private static boolean isUrgent(Job job) {
        synchronized (LOCK) {
            return job.urgent;
        }
    }

    /**
     * With canYield false, only cancellation stops the job.
     */
    private static void checkStop(Job job, boolean canYield) {
        synchronized (LOCK) {
            if (job.cancelled) throw new Stop(false);
            // El prepago cede ante lo urgente o cuando se apaga.
            if (canYield && !job.urgent && (!URGENT.isEmpty() || !allowed)) throw new Stop(true);
        }
    }

    private static void done(Job job, @Nullable byte[] out, @Nullable Throwable error) {
        boolean current;
        synchronized (LOCK) {
            JOBS.remove(job.stem(), job);
            // Only a non-cancelled job of the current session touches FAILED or logs.
            current = job.session == session && !job.cancelled;
            if (current) {
                if (out != null) FAILED.remove(job.stem());
                else {
                    Failure f = FAILED.get(job.stem());
                    FAILED.put(job.stem(),
                            new Failure(f == null ? 1 : f.count() + 1, System.currentTimeMillis()));
                }
            }
        }
        if (out != null) {
            // Completed outside the lock, like every future here.
            job.future.complete(out);
            return;
        }

        String why = error instanceof IOException ? error.getMessage() : String.valueOf(error);
        if (current) EvsaTec.LOGGER.warn("[Ritmo] no se pudo armar el chart automatico de {}: {}", job.id(), why);

        job.future.completeExceptionally(error instanceof IOException io
                ? io
                : new IOException(why, error));
    }

    // ─── armar + revisar + guardar ────────────────────────────────────

    private static byte[] generate(Job job) throws IOException {
        RhythmIndex.Song s = job.song.song();
        long started = System.nanoTime();

        byte[] audio = Files.readAllBytes(job.song.audio());
        // This hash of the file as read, not the index one, is what gets stored in the chart.
        String sha = sha1(audio);
        // El audio del archivo manda sobre el indice.
        if (!s.audioSha().isEmpty() && !s.audioSha().equals(sha))
            EvsaTec.LOGGER.warn("[Ritmo] el audio de {} no es el del indice ({} / {}): se usa el del archivo",
                    s.id(), sha, s.audioSha());

        checkStop(job, true);
        float[][] channels = decode(audio);
        // Drops the last reference so the encoded bytes can be collected while the chart is
        // analyzed.
        audio = null;
        if (channels == null) throw new IOException("no se pudo decodificar el .ogg (tiene que ser OGG Vorbis)");

        checkStop(job, true);
        String sound = s.soundId();
        // The right channel is null for mono audio.
        RhythmChart raw = RhythmAutoCharter.generate(
                "auto:" + s.key(), s.key(), sound,
                channels[0], channels[1],
                // Solo en las primeras fases del analisis se cede el turno.
                phase -> checkStop(job, phase <= 2));
        if (raw == null)
            throw new IOException("el analizador de DMZ no encontro un ritmo claro (o la cancion es muy corta)");

        // Ajuste con el offset y el BPM del indice, y revision del chart.
        RhythmCharts.Result result = RhythmCharts.finish(raw, s.key(), sound,
                s.offsetMs(), s.bpm(), sha, raw.durationMs);
        RhythmChart chart = result.chart();
        if (chart == null)
            throw new IOException(result.problem() == null ? "el chart no paso la revision de DMZ" : result.problem());

        byte[] json = RhythmCharts.toJson(chart).getBytes(StandardCharsets.UTF_8);
        Path stored = cacheFile(job.stem());
        // A failed write is only logged. The chart is still returned and built again the next time
        // it is needed.
        write(stored, json);

        EvsaTec.LOGGER.info("[Ritmo] chart automatico de {} listo en {} s: {}",
                s.id(),
                String.format(Locale.ROOT, "%.1f", (System.nanoTime() - started) / 1e9),
                result.summary());
        return json;
    }

    /** Los canales izquierdo y derecho remuestreados (derecho null si es mono), o null si no se pudo. */
    @Nullable
    private static float[][] decode(byte[] bytes) {
        if (bytes.length == 0) return null;
        // Off-heap buffer for STB, freed in the outer finally even when decoding fails.
        ByteBuffer data = MemoryUtil.memAlloc(bytes.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            data.put(bytes).flip();
            IntBuffer channels = stack.mallocInt(1);
            IntBuffer rate = stack.mallocInt(1);
            // Interleaved 16-bit samples in native memory, released below with LibCStdlib.free.
            ShortBuffer pcm = STBVorbis.stb_vorbis_decode_memory(data, channels, rate);
            if (pcm == null) return null;
            try {
                // Guards the division against a zero channel count.
                int ch = Math.max(1, channels.get(0));
                // Samples are interleaved, so frames = samples / channels: 88,200 stereo samples
                // give 44,100 frames.
                int frames = pcm.remaining() / ch;
                int sourceRate = rate.get(0);
                if (frames <= 0 || sourceRate <= 0) return null;
                float[] left = RhythmAutoCharter.resample(channel(pcm, 0, ch, frames), sourceRate);
                float[] right = ch >= 2
                        ? RhythmAutoCharter.resample(channel(pcm, 1, ch, frames), sourceRate)
                        : null;
                return new float[][]{ left, right };
            } finally {
                LibCStdlib.free(pcm);
            }
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    private static float[] channel(ShortBuffer pcm, int index, int channels, int frames) {
        float[] out = new float[frames];
        // Frame i of channel c sits at i*channels + c. Dividing by 32768 maps -32768..32767 to
        // -1.0..about 0.99997.
        for (int i = 0; i < frames; i++) out[i] = pcm.get(i * channels + index) / 32768f;
        return out;
    }

    private static String sha1(byte[] data) {
        try {
            // HexFormat.of() gives lowercase hex, matching the lowercased audioSha from
            // RhythmIndex.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    // ─── cache en disco ───────────────────────────────────────────────

    /** evsatec/ritmo/charts/ dentro del game dir. */
    static Path dir() {
        return FMLPaths.GAMEDIR.get().resolve("evsatec").resolve("ritmo").resolve("charts");
    }

    private static Path cacheFile(String stem) {
        return dir().resolve(stem + ".json");
    }

    /** El guardado si sirve y sigue siendo de este audio; si no, null (se rearma). */
    @Nullable
    private static byte[] readCache(RhythmSongPack.Ready song) {
        Path file = cacheFile(song.stem());
        if (!Files.isRegularFile(file)) return null;

        try {
            byte[] data = Files.readAllBytes(file);
            String problem = check(data, song.song());
            if (problem == null) return data;

            EvsaTec.LOGGER.info("[Ritmo] el chart guardado de {} no sirve ({}): se arma de nuevo",
                    song.song().id(), problem);
        } catch (IOException | RuntimeException e) {
            EvsaTec.LOGGER.info("[Ritmo] no se pudo leer el chart guardado de {}: {}",
                    song.song().id(), e.toString());
        }
        return null;
    }

    /** null si el chart sirve para esta cancion tal como esta guardado; si no, el problema. */
    private static @Nullable String check(byte[] data, RhythmIndex.Song s) {
        JsonElement el = JsonParser.parseString(
                new String(data, StandardCharsets.UTF_8));
        if (!el.isJsonObject()) return "no es un objeto";
        JsonObject root = el.getAsJsonObject();
        // Otra version del analisis: se arma de nuevo con la actual.
        if (root.has("pipeline") && root.get("pipeline").isJsonPrimitive()
                && root.get("pipeline").getAsInt() != 1)
            return "otra version";

        RhythmChart chart = RhythmChart.fromJson("auto:" + s.key(), root);
        String invalid = RhythmAutoCharter.validate(chart, 0);
        if (invalid != null) return invalid;
        if (!chart.matchesAudio(s.audioSha())) return "otro audio";
        return null;
    }

    /** Guarda a un tmp y lo mueve, para no dejar un archivo a medias. */
    private static void write(Path dst, byte[] data) {
        // The nanoTime suffix keeps simultaneous writes of one chart from sharing a temp file.
        // Leftovers are removed by cleanup after an hour.
        Path tmp = dst.resolveSibling(dst.getFileName() + "."
                + Long.toHexString(System.nanoTime()) + ".tmp");
        try {
            Files.createDirectories(dst.getParent());
            Files.write(tmp, data);
            try {
                Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback for file systems without atomic moves.
                Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            EvsaTec.LOGGER.warn("[Ritmo] no se pudo guardar el chart {}: {}", dst.getFileName(), e.toString());
        } finally {
            try {
                // After a successful move the temp file is gone; after a failure this removes the
                // partial one.
                Files.deleteIfExists(tmp);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Barre la carpeta de charts: borra los .tmp de mas de una hora y los
     * charts que no estan en la lista y no se tocaron en 60 dias. A los
     * que estan en la lista (por stem) se les renueva la fecha.
     *
     * <p>Corre fuera del render thread.
     */
    static void cleanup(Set<String> keep) {
        // Copia propia: el conjunto puede cambiar mientras corre
        Set<String> stems = Set.copyOf(keep);
        Path dir = dir();
        Util.m_183992_().execute(() -> {
            if (!Files.isDirectory(dir)) return;
            long now = System.currentTimeMillis();
            int deleted = 0;
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
                for (Path p : ds) {
                    try {
                        String name = p.getFileName().toString();
                        // Directories and other non-regular entries are skipped.
                        if (!Files.isRegularFile(p)) continue;

                        long age = now - Files.getLastModifiedTime(p).toMillis();
                        if (name.endsWith(".tmp")) {
                            // Counts only files this call actually deleted.
                            if (age > TMP_KEEP_MS && Files.deleteIfExists(p)) deleted++;
                            continue;
                        }
                        if (!name.endsWith(".json")) continue;

                        // Inverse of cacheFile: "<stem>.json" gives back the stem.
                        String stem = name.substring(0, name.length() - ".json".length());
                        if (stems.contains(stem)) {
                            // Sigue en uso: se renueva la fecha para que no venza.
                            Files.setLastModifiedTime(p, FileTime.fromMillis(now));
                            continue;
                        }
                        // KEEP_MS is 60 × 24 × 3,600,000 = 5,184,000,000 ms, past the int range,
                        // hence the long literal.
                        if (age > KEEP_MS && Files.deleteIfExists(p)) deleted++;
                    } catch (IOException e) {
                        // One bad file is logged and the scan goes on.
                        EvsaTec.LOGGER.debug("[Ritmo] limpieza de {}: {}", p.getFileName(), e.toString());
                    }
                }
            } catch (IOException e) {
                EvsaTec.LOGGER.debug("[Ritmo] limpieza de charts: {}", e.toString());
            }
            if (deleted > 0) EvsaTec.LOGGER.info("[Ritmo] se borraron {} chart(s) viejos", deleted);
        });
    }

    // ─── tipos ────────────────────────────────────────────────────────

    private static final class Job {
        final RhythmSongPack.Ready song;
        final int session;
        final CompletableFuture<byte[]> future = new CompletableFuture<>();
        /**
         * Only set under LOCK, and only ever goes from false to true.
         */
        boolean urgent;
        /**
         * Set only by reset(), under LOCK.
         */
        boolean cancelled;

        Job(RhythmSongPack.Ready song, int session, boolean urgent) {
            this.song = song;
            this.session = session;
            this.urgent = urgent;
        }

        String stem() {
            return song.stem();
        }

        String id() {
            return song.song().id();
        }
    }

    /**
     * count is the failures this session; atMs is the time of the last one.
     */
    private record Failure(int count, long atMs) {}

    /** Corta un paso del trabajo: por cancelacion o para ceder el turno. */
    private static final class Stop extends RuntimeException {
        final boolean requeue;

        Stop(boolean requeue) {
            // No message, stack trace or suppression, so it is cheap to throw for control flow.
            // Being unchecked, it can leave the RhythmAutoCharter callback.
            super(null, null, false, false);
            this.requeue = requeue;
        }
    }
}
