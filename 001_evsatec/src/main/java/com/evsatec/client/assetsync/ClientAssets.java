package com.evsatec.client.assetsync;

import com.evsatec.EvsaTec;
import com.evsatec.assetsync.AssetChunkS2C;
import com.evsatec.assetsync.AssetIndexS2C;
import com.evsatec.assetsync.AssetNetwork;
import com.evsatec.assetsync.AssetRequestC2S;
import com.evsatec.config.GalaxyConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Los archivos que manda el servidor, guardados en la carpeta de descargas de la instancia.
 *
 * Flujo:
 *  - {@link #onIndex} llega al entrar al server: guarda la tanda y decide que baja.
 *    Los que ya estan en la carpeta NO se piden.
 *  - Los que falta se bajan de a poco: el servidor los manda trozo por trozo y este
 *    los va armando en memoria.
 *  - Al terminar cada archivo: se comprueba la huella (SHA-1), se escribe a la
 *    carpeta, se avisa al servidor y se avisa a los interesados.
 *
 * Un archivo se baja de a uno: lo que llega se baja, manda el servidor. No cabe
 * que dos lleguen a la vez pisados con otro.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ClientAssets {
    private ClientAssets() {}

    /** Cada cuanto mandar el OK de recibido. */
    private static final long ACK_EVERY = 64L * 1024;
    /** Sin tocar 45 dias se borra en la limpieza. */
    private static final long KEEP_DAYS = 45;

    /**
     * One index row after validation: sha1 is lowercase and size lies in 1..67108864 bytes (64
     * MiB).
     */
    private record Entry(String sha1, int size) {}

    /**
     * Download state of one file. got is both the bytes received and the offset the next chunk
     * must start at. buf is allocated only when the first chunk arrives.
     */
    private static final class Pending {
        final int size;
        byte[] buf;
        int got;

        Pending(int size) { this.size = size; }
    }

    /** Tanda actual (se llena al entrar al servidor). -1 si no hay tanda. */
    private static int transfer = -1;
    /** key, sha, tamaño... segun mando el servidor. */
    private static Map<String, Entry> entries = Map.of();
    /** El indice listo para mirar. */
    private static JsonObject index = new JsonObject();

    /**
     * Files still to arrive in this batch, keyed by sha1. A file leaves it when it is complete,
     * abandoned or rejected, and that is what downloading() and the overlay test.
     */
    private static final Map<String, Pending> PENDING = new LinkedHashMap<>();
    /**
     * Hashes confirmed on disk for the current batch. has() and file() answer only from this set,
     * so a file on disk but not listed here counts as absent.
     */
    private static final Set<String> PRESENT = Collections.synchronizedSet(new HashSet<>());
    /** Bytes recibidos en la tanda y hasta el ultimo OK. */
    private static long received, lastAck;

    /**
     * Overlay counters. finishedMs is -1 while a download runs, 0 when there is nothing to show,
     * and otherwise the time the batch finished.
     */
    private static long needBytes, doneBytes, startedMs, finishedMs;

    /**
     * Copy-on-write, so a listener may register while fire() iterates.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addListener(Runnable r) {
        LISTENERS.add(r);
    }

    // ---- consultas ----

    public static Path dir() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("evsatec").resolve("descargas");
    }

    public static int transfer() {
        return transfer;
    }

    public static JsonObject index() {
        return index;
    }

    /** El archivo esta guardado y seguro. */
    public static boolean has(String key) {
        // The lookup goes from key to sha1, so keys with the same content share one file and one
        // presence flag.
        Entry e = entries.get(key);
        return e != null && PRESENT.contains(e.sha1());
    }

    /** La ruta en disco, o null si no se tiene. */
    @Nullable
    public static Path file(String key) {
        Entry e = entries.get(key);
        if (e == null || !PRESENT.contains(e.sha1())) return null;
        return dir().resolve(e.sha1());
    }

    public static boolean downloading() {
        return !PENDING.isEmpty();
    }

    // ---- llegadas de red ----

    public static void onIndex(AssetIndexS2C msg) {
        // The batch id is replaced before anything else, so chunks still in flight for the
        // previous batch fail the check in onChunk.
        transfer = msg.transfer;
        PENDING.clear();
        PRESENT.clear();
        // Ack counters run per batch, not per file.
        received = lastAck = 0;

        // Tanda nueva: se mira que tenemos y que se necesita bajar
        Map<String, Entry> map = new HashMap<>();
        for (AssetIndexS2C.Entry e : msg.entries) {
            String sha = e.sha1().toLowerCase(Locale.ROOT);
            // Rows with an invalid hash or a size outside 1..64 MiB are dropped, and their keys
            // then never report as present.
            if (!AssetNetwork.validSha(sha) || e.size() <= 0 || e.size() > 67108864) continue;
            map.put(e.key(), new Entry(sha, e.size()));
        }
        // Immutable copy: readers see either the old map or the new one.
        entries = Map.copyOf(map);

        JsonObject idx;
        try {
            JsonElement el = JsonParser.parseString(msg.index);
            // A malformed or non-object index becomes an empty object, so index() never returns
            // null.
            idx = el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ex) {
            EvsaTec.LOGGER.warn("[Descargas] el indice del servidor esta mal escrito: {}", ex.toString());
            idx = new JsonObject();
        }
        index = idx;

        Path dir = dir();
        try {
            // Failure is only logged. store() creates the folder again before each write.
            Files.createDirectories(dir);
        } catch (IOException ex) {
            EvsaTec.LOGGER.warn("[Descargas] no se pudo crear {}: {}", dir, ex.toString());
        }

        boolean enabled = GalaxyConfig.client().serverDownloads;
        // Cache cap in bytes, never below 64 MiB: maxCacheMb 10 gives 67108864, and 200 gives
        // 209715200.
        long cap = Math.max(64, GalaxyConfig.client().maxCacheMb) * 1024L * 1024L;
        List<String> missing = new ArrayList<>();
        List<String> lacking = new ArrayList<>(); // faltantes (con o sin toggle)
        List<String> skipped = new ArrayList<>(); // faltantes que NO vamos a bajar
        Set<String> seen = new HashSet<>();
        needBytes = doneBytes = 0;
        for (Entry e : entries.values()) {
            // Keys that share a hash are handled once.
            if (!seen.add(e.sha1())) continue;
            Path f = dir.resolve(e.sha1());
            boolean ok = false;
            // A file counts as present when it exists with the expected size. Its hash is not
            // rechecked here.
            try { ok = Files.isRegularFile(f) && Files.size(f) == e.size(); }
            catch (IOException ignored) {}
            if (ok) {
                PRESENT.add(e.sha1());
                continue;
            }
            lacking.add(e.sha1());
            if (!enabled) continue;
            // Only the oversized file is skipped, not the rest. With a 64 MiB cap and files of 40,
            // 30 and 20 MiB, the 30 MiB one is skipped and the 20 MiB one is still queued.
            if (needBytes + e.size() > cap) {
                // Tope propio: el servidor no manda sobre el disco del cliente
                EvsaTec.LOGGER.warn("[Descargas] el servidor pide mas de {} MB (maxCacheMb en client.json): {} no se baja",
                        cap / (1024 * 1024), e.sha1());
                skipped.add(e.sha1());
                continue;
            }
            PENDING.put(e.sha1(), new Pending(e.size()));
            missing.add(e.sha1());
            needBytes += e.size();
        }

        if (!enabled) {
            // Descargas apagadas: se avisa al servidor de todos los que faltan, sin bajarlos.
            for (int i = 0; i < lacking.size() || i == 0; i += 512) {
                List<String> part = new ArrayList<>(lacking.subList(
                        Math.min(i, lacking.size()), Math.min(lacking.size(), i + 512)));
                AssetNetwork.sendToServer(new AssetRequestC2S((byte) 4, transfer, 0, part));
            }
        } else {
            // Modo guardar: los que no se bajan (por tope) se reportan como que no estan.
            for (int i = 0; i < skipped.size(); i += 512) {
                List<String> part = new ArrayList<>(skipped.subList(i, Math.min(skipped.size(), i + 512)));
                AssetNetwork.sendToServer(new AssetRequestC2S((byte) 4, transfer, 0, part));
            }

            // Pedido al servidor. Varios bloques si son muchos: el paquete topa.
            for (int i = 0; i < missing.size() || i == 0; i += 512) {
                List<String> part = new ArrayList<>(missing.subList(
                        Math.min(i, missing.size()), Math.min(missing.size(), i + 512)));
                AssetNetwork.sendToServer(new AssetRequestC2S((byte) 0, transfer, 0, part));
            }
        }

        startedMs = System.currentTimeMillis();
        // 0 keeps the overlay hidden when nothing is downloaded. -1 lets checkFinished stamp the
        // end time once.
        finishedMs = missing.isEmpty() ? 0 : -1;
        if (!missing.isEmpty()) {
            EvsaTec.LOGGER.info("[Descargas] bajando {} archivo(s) del servidor ({} MB)",
                    missing.size(), String.format(Locale.ROOT, "%.1f", needBytes / 1048576.0));
        }
        // Listeners run after index and PRESENT are set, so they rebuild from the new batch.
        fire();

        // Limpieza de la carpeta en segundo plano
        Set<String> keep = new HashSet<>();
        // Every hash in the index is kept, including ones that were skipped or are still
        // downloading.
        for (Entry e : entries.values()) keep.add(e.sha1());
        long maxBytes = Math.max(64, GalaxyConfig.client().maxCacheMb) * 1024L * 1024L;
        // Runs on another thread using only captured values; it never reads PRESENT or PENDING.
        Util.m_183992_().execute(() -> cleanup(dir, keep, maxBytes));
    }

    /** Trozo que manda el servidor uno por uno. De la baja de cada elemento. */
    public static void onChunk(AssetChunkS2C msg) {
        // Chunks from an earlier batch are ignored.
        if (msg.transfer != transfer) return;
        String sha = msg.sha1;

        // Un archivo a la vez: lo que llega se baja, manda el servidor.
        Pending p = PENDING.get(sha);
        // Unknown hashes, and files already finished or dropped, are ignored.
        if (p == null) return;

        // A negative total means the file is abandoned. Only its unreceived part leaves needBytes:
        // size 1000 with 400 received lowers it by 600, matching doneBytes, which keeps the 400.
        if (msg.total < 0) {
            PENDING.remove(sha);
            needBytes = Math.max(0, needBytes - (p.size - p.got));
            checkFinished();
            fire();
            return;
        }

        // Un archivo a la vez: solo entra uno nuevo si el anterior ya se guardo y salio
        // de PENDING. Pero un archivo YA en marcha sigue recibiendo sus propios trozos
        // aunque entre otro: si no, se pierde su progreso y se queda cortado / colgado.
        if (p.buf == null) {
            // The newcomer is dropped whole. The file already in progress keeps its buffer.
            for (Pending other : PENDING.values()) {
                if (other != p && other.buf != null) {
                    EvsaTec.LOGGER.warn("[Descargas] llego otro archivo antes de terminar el anterior: se descarta {}", sha);
                    PENDING.remove(sha);
                    needBytes = Math.max(0, needBytes - p.size);
                    checkFinished();
                    return;
                }
            }
        }

        int len = msg.data.length;
        // Trozo parejo: sirve para tanda, tamaño Y posicion. El trozo tiene que caer justo
        // donde se quedo la baja, sin solaparse ni repetirse. Si no coincide se descarta.
        if (msg.total != p.size || msg.offset != p.got || len <= 0 || (long) msg.offset + len > p.size) {
            EvsaTec.LOGGER.warn("[Descargas] trozo raro de {} ({} de {}): se descarta", sha, msg.offset, msg.total);
            PENDING.remove(sha);
            needBytes = Math.max(0, needBytes - (p.size - p.got));
            checkFinished();
            return;
        }
        // Allocated once at full size. The size is at most 64 MiB because of the check in onIndex.
        if (p.buf == null) p.buf = new byte[p.size];
        System.arraycopy(msg.data, 0, p.buf, p.got, len);
        p.got += len;
        received += len;
        doneBytes += len;

        boolean complete = p.got >= p.size;
        // Acks carry the batch total. They go out every 64 KiB across files and at each file end:
        // with 30 KiB chunks they go out at 90, 180 and 270 KiB.
        if (complete || received - lastAck >= ACK_EVERY) {
            lastAck = received;
            AssetNetwork.sendToServer(new AssetRequestC2S((byte) 1, transfer, received, List.of()));
        }
        if (!complete) return;

        // Completo: se guarda en segundo plano y se avisa
        PENDING.remove(sha);
        byte[] data = p.buf;
        p.buf = null;
        // Captured so that a write finishing after a new index arrived is not marked present in
        // the wrong batch.
        int forTransfer = transfer;
        Path dir = dir();
        Util.m_183992_().execute(() -> {
            boolean ok = store(dir, sha, data);
            // Results are applied through the Minecraft instance's execute, not on the writer
            // thread.
            Minecraft.m_91087_().execute(() -> {
                if (ok && forTransfer == transfer) {
                    PRESENT.add(sha);
                    // Confirmado en disco: se avisa al servidor
                    AssetNetwork.sendToServer(new AssetRequestC2S((byte) 3, transfer, received, List.of(sha)));
                }
                // Runs even when the write failed, because the file has already left PENDING.
                checkFinished();
                fire();
            });
        });
    }

    private static void checkFinished() {
        // Only the first call after the batch empties stamps the time.
        if (PENDING.isEmpty() && finishedMs < 0) {
            finishedMs = System.currentTimeMillis();
            EvsaTec.LOGGER.info("[Descargas] listo");
        }
    }

    // ---- disco (hilo de fondo) ----

    /** Guarda un archivo completo en su nombre de huella, despues de comprobarlo. */
    private static boolean store(Path dir, String sha, byte[] data) {
        try {
            // The hash is checked before touching the disk. hex() gives lowercase, which matches
            // the lowercased index hashes.
            String got = hex(MessageDigest.getInstance("SHA-1").digest(data));
            if (!got.equals(sha)) {
                EvsaTec.LOGGER.warn("[Descargas] la huella de {} no coincide ({}): no se guarda", sha, got);
                return false;
            }
            Files.createDirectories(dir);
            // Written under .part and then moved, so the bare hash name appears only after the
            // data is fully written. cleanup() removes .part files older than an hour.
            Path tmp = dir.resolve(sha + ".part");
            Path dst = dir.resolve(sha);
            Files.write(tmp, data);
            try {
                Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException | NoSuchAlgorithmException e) {
            EvsaTec.LOGGER.warn("[Descargas] no se pudo guardar {}: {}", sha, e.toString());
            return false;
        }
    }

    /**
     * Two lowercase hex digits per byte, high nibble first: 0x0A gives "0a" and 0xF3 gives "f3".
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }

    /** Borra lo viejo y excedente de la carpeta. LRU por fecha de modificacion. */
    private static void cleanup(Path dir, Set<String> keep, long maxBytes) {
        // Order: stale .part files are deleted, indexed hashes are touched and kept, other files
        // older than 45 days are deleted, then the oldest remaining files go until the total fits
        // maxBytes. Names that are not a valid hash are left alone.
        record Item(Path path, long size, long time) {}
        List<Item> items = new ArrayList<>();
        long total = 0;
        long now = System.currentTimeMillis();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) {
                String name = p.getFileName().toString();
                if (!Files.isRegularFile(p)) continue;
                if (name.endsWith(".part")) {
                    // Baja que quedo muerta hace mas de una hora
                    if (now - Files.getLastModifiedTime(p).toMillis() > 3600_000L) Files.deleteIfExists(p);
                    continue;
                }
                if (!AssetNetwork.validSha(name)) continue;
                long size = Files.size(p);
                // Kept files count toward the total but are never deleted, so if they alone exceed
                // maxBytes, every other file goes.
                if (keep.contains(name)) {
                    // El indice actual lo pide: se toca su fecha para que no caiga primero
                    Files.setLastModifiedTime(p, java.nio.file.attribute.FileTime.fromMillis(now));
                    total += size;
                    continue;
                }
                long time = Files.getLastModifiedTime(p).toMillis();
                // 45 days is 3,888,000,000 ms.
                if (now - time > KEEP_DAYS * 24 * 60 * 60 * 1000L) {
                    Files.deleteIfExists(p);
                    continue;
                }
                items.add(new Item(p, size, time));
                total += size;
            }
            items.sort((a, b) -> Long.compare(a.time, b.time));
            for (Item it : items) {
                if (total <= maxBytes) break;
                Files.deleteIfExists(it.path);
                total -= it.size;
            }
        } catch (IOException e) {
            // Any I/O error ends the pass where it stood. The rest waits for the next index.
            EvsaTec.LOGGER.debug("[Descargas] limpieza: {}", e.toString());
        }
    }

    /**
     * A failing listener is logged and the rest still run.
     */
    private static void fire() {
        for (Runnable r : LISTENERS) {
            try {
                r.run();
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.warn("[Descargas] aviso fallo: {}", e.toString());
            }
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // finishedMs 0 hides the overlay. received and lastAck are reset by the next onIndex.
        transfer = -1;
        entries = Map.of();
        index = new JsonObject();
        PENDING.clear();
        PRESENT.clear();
        needBytes = doneBytes = 0;
        finishedMs = 0;
        fire();
    }

    // ---- aviso en pantalla ----

    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, width, height) -> render(g, width);

    private static void render(GuiGraphics g, int width) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;

        long now = System.currentTimeMillis();
        // Downloads shorter than 1.2 s never show. The finished notice stays 3 s, and only if
        // something was downloaded (needBytes > 0).
        boolean active = !PENDING.isEmpty();
        // Bajadas rapidas (<1.2 s) no se muestran
        if (active && now - startedMs < 1200) return;
        // Terminado: el aviso se queda un ratito y se va
        if (!active && (finishedMs <= 0 || now - finishedMs > 3000 || needBytes <= 0)) return;

        Font font = mc.f_91062_;
        Component text;
        if (active) {
            // Capped at 99 while files remain, since the last file still has to be stored. 5 of 8
            // MiB shows 62.
            int pct = needBytes <= 0 ? 0 : (int) Math.min(99, doneBytes * 100 / needBytes);
            text = Component.m_264642_("evsatec.downloads.progress",
                    "♪ Bajando música del servidor: %s / %s MB (%s %%)", mb(doneBytes), mb(needBytes), pct);
        } else {
            text = Component.m_264568_("evsatec.downloads.done", "♪ Música del servidor lista");
        }

        int w = font.m_92852_(text);
        int x = width - w - 8;
        int y = 6;
        g.m_280509_(x - 4, y - 3, width - 4, y + 13, 0x88000000);
        g.m_280614_(font, text, x, y, active ? 0xFFE7C66B : 0xFF8BE38B, true);
        if (active && needBytes > 0) {
            int bw = w + 4;
            // Bar width is proportional to progress, clamped to the text width plus 4.
            int fill = (int) Math.min(bw, bw * doneBytes / needBytes);
            g.m_280509_(x - 2, y + 10, x - 2 + bw, y + 11, 0x55FFFFFF);
            g.m_280509_(x - 2, y + 10, x - 2 + fill, y + 11, 0xFFE7C66B);
        }
    }

    /**
     * MiB with one decimal: 1572864 bytes gives "1.5".
     */
    private static String mb(long bytes) {
        return String.format(Locale.ROOT, "%.1f", bytes / 1048576.0);
    }

}
