/*
 * Packs a name-to-bytes map into one gzip blob, unpacks it back with checks on count and sizes,
 * and cuts blobs into network-sized pieces. The format is a magic int and a file count, then for
 * each file its UTF name, its length and its bytes. unpack reads these in the same order. split
 * does not depend on the format and works on any byte array.
 */
package com.evsatec.armor3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Paquete de modelos de armadura: gzip de { int magia, int n, n*(nombre,len,bytes) }
 * con limites duros de tamano.
 */
public final class A3Bundle {
    private A3Bundle() {}

    private static final int MAGIC = 0x41334431; // "A3D1"
    public static final int MAX_FILES = 4000;
    public static final long MAX_TOTAL = 96L * 1024 * 1024;
    /**
     * Only unpack checks this per-file limit; pack writes files of any size.
     */
    public static final int MAX_FILE = 24 * 1024 * 1024;
    /** Trozo para payload de red. */
    public static final int CHUNK = 900_000;

    public static byte[] pack(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // The stream must close before toByteArray so that the gzip trailer is flushed into raw.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(raw))) {
            out.writeInt(MAGIC);
            out.writeInt(files.size());
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
        }
        return raw.toByteArray();
    }

    public static Map<String, byte[]> unpack(byte[] data) throws IOException {
        Map<String, byte[]> out = new LinkedHashMap<>();
        // Null or empty input gives an empty map rather than an error.
        if (data == null || data.length == 0) return out;
        try (DataInputStream in = new DataInputStream(
                new GZIPInputStream(new ByteArrayInputStream(data)))) {
            if (in.readInt() != MAGIC) throw new IOException("no es un paquete de armor3d");
            int n = in.readInt();
            // A negative or oversized count is rejected before anything is allocated, so a count
            // of 5000 throws at once.
            if (n < 0 || n > MAX_FILES) throw new IOException("demasiados archivos: " + n);
            long total = 0;
            for (int i = 0; i < n; i++) {
                String name = in.readUTF();
                int len = in.readInt();
                if (len < 0 || len > MAX_FILE) throw new IOException(name + ": tamano invalido " + len);
                // The total is checked after each file, so unpacking stops at the first file that
                // pushes the sum past 96 MB, before that file's bytes are allocated.
                total += len;
                if (total > MAX_TOTAL) throw new IOException("el paquete pasa de " + (MAX_TOTAL / (1024 * 1024)) + " MB");
                byte[] b = new byte[len];
                in.readFully(b);
                // A repeated name replaces the earlier bytes but keeps its first position in the
                // LinkedHashMap.
                out.put(name, b);
            }
        }
        return out;
    }

    /** Parte un blob en trozos de red. */
    public static List<byte[]> split(byte[] data) {
        List<byte[]> out = new ArrayList<>();
        // An empty blob still yields one empty piece, so callers always get at least one.
        if (data.length == 0) { out.add(new byte[0]); return out; }
        for (int i = 0; i < data.length; i += CHUNK) {
            // For 2,000,000 bytes this gives pieces of 900,000, 900,000 and 200,000.
            int len = Math.min(CHUNK, data.length - i);
            byte[] b = new byte[len];
            System.arraycopy(data, i, b, 0, len);
            out.add(b);
        }
        return out;
    }
}
