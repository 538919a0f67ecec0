package com.evsatec.assetsync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Comprime/descomprime el JSON del índice de assets con gzip a través del cable. Thread-safe. */
public final class IndexCodec {

    /** Límite defensivo de caracteres del JSON descomprimido. */
    public static final int MAX_CHARS = AssetNetwork.MAX_INDEX;
    // Cache de UN slot.
    private static String lastText;
    private static byte[] lastPacked;

    /** Tamaño máximo de un payload comprimido de índice. */
    public static final int MAX_PACKED = AssetNetwork.MAX_INDEX_PACKED;

    private IndexCodec() {}

    public static synchronized byte[] pack(String json) {
        String text = json == null ? "{}" : json;
        // Identity comparison: only the very same String instance hits the cache. The cached array
        // is shared, so callers must not modify it.
        if (text == lastText && lastPacked != null) return lastPacked;
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(256, text.length() / 6));
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Compression failure falls back to an empty index instead of throwing.
            return packEmpty();
        }
        lastText = text;
        lastPacked = out.toByteArray();
        return lastPacked;
    }

    /** "{}" gzipeado, usado si falla la compresión. */
    private static byte[] packEmpty() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64);
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write("{}".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // An empty array still decodes, because unpack maps it to "{}".
            return new byte[0];
        }
        return out.toByteArray();
    }

    /** Descomprime; "{}" si está vacío, corrupto o supera {@code maxChars}. */
    public static String unpack(byte[] packed, int maxChars) {
        if (packed == null || packed.length == 0) return "{}";
        // A UTF-8 char in a Java String takes at most 3 bytes, e.g. 4,000,000 chars gives a
        // 12,000,000-byte budget.
        long maxBytes = (long) Math.max(2, maxChars) * 3L; // presupuesto holgado de bytes UTF-8
        // The initial buffer is capped at 1 MiB, e.g. a 600,000-byte payload starts at 1 MiB, not
        // 4.8 MB.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(1 << 20, packed.length * 8));
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(packed))) {
            byte[] buf = new byte[8192];
            long total = 0;
            for (int n; (n = gz.read(buf)) > 0; ) {
                total += n;
                // Stops as soon as the budget is exceeded, so a small payload cannot expand
                // without bound.
                if (total > maxBytes) return "{}"; // bomba: corta antes de materializar más
                out.write(buf, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            return "{}";
        }
        String s = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // Final check on chars, since the byte budget alone allows up to 3 bytes per char.
        return s.length() > maxChars ? "{}" : s;
    }
}
