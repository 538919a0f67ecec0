package com.evsatec.rhythm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Lee la cabecera de un archivo OGG y comprueba que sea un OGG Vorbis que Minecraft pueda tocar:<br>
 * duracion, canales, frecuencia y, si las lleva, las etiquetas de titulo, autor y BPM.<br>
 * <b>Titulo</b> y <b>autor</b> salen de las etiquetas del OGG ({@code TITLE} y {@code ARTIST}); si no las lleva,
 * no se inventan.
 */
public final class OggInfo {

    /** Lo que falta para que sea buena: una frase para el MOTIVO ("es OGG Opus: Minecraft solo toca OGG Vorbis"), o null. */
    @Nullable
    public final String problem;

    public final int channels;
    public final int sampleRate;
    public final long durationMs;
    /** Titulo de la pista (etiqueta TITLE), o "" si el OGG no lo lleva. */
    public final String title;
    /** Autor (etiqueta ARTIST; si no, ALBUMARTIST), o "" si el OGG no lo lleva. */
    public final String artist;
    /** BPM de la cancion (etiqueta BPM, TBPM o TEMPO), o 0 si no lo lleva. */
    public final float bpm;

    public OggInfo(@Nullable String problem, int channels, int sampleRate, long durationMs,
                    String title, String artist, float bpm) {
        this.problem = problem;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.durationMs = durationMs;
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.bpm = bpm;
    }

    /** {@code true} si es un OGG Vorbis valido (no importa si es mono, que se puede aprobar igual). */
    public boolean ok() {
        return problem == null;
    }

    @Override
    public String toString() {
        return problem != null
                ? "OggInfo[" + problem + "]"
                : String.format(Locale.ROOT, "OggInfo[%d ch, %d Hz, %d ms, title=%s, artist=%s, bpm=%.2f]",
                channels, sampleRate, durationMs, title, artist, bpm);
    }

    // =====================================================================================================
    // LECTURA
    // =====================================================================================================

    /** Solo se leen el comienzo y el final del archivo (las paginas de audio del medio no se cargan): validar va deprisa. */
    private static final int HEAD = 1 << 20;
    private static final int TAIL = 1 << 16;
    /** Largo maximo de titulo y autor. */
    private static final int MAX_TAG = 100;
    /** Orden de ffmpeg que se sugiere para convertir el archivo. */
    private static final String CONVERT = "ffmpeg -i entrada -map 0:a:0 -vn -ac 2 -c:a libvorbis -q:a 4 salida.ogg";

    /** Lee el OGG de un archivo (solo comienzo y final). Un archivo inexistente o vacio cuenta como problema mas. */
    public static OggInfo read(Path file) {
        try {
            long size = Files.size(file);
            if (size <= 0) return bad("esta vacio");
            try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
                if (size <= HEAD + TAIL) {
                    // Archivo pequeno: se carga ENTERO y se trabaja sobre el.
                    byte[] all = readFully(ch, 0, (int) size);
                    return parse(all, all, 0);
                }
                byte[] head = readFully(ch, 0, HEAD);
                byte[] tail = readFully(ch, size - TAIL, TAIL);
                return parse(head, tail, size - TAIL);
            }
        } catch (Exception e) {
            return bad("no se pudo leer (" + e + ")");
        }
    }

    /** Lee el OGG de un arreglo de bytes, con la misma regla de comienzo y final. */
    public static OggInfo read(byte[] data) {
        try {
            if (data == null || data.length == 0) return bad("esta vacio");
            if (data.length <= HEAD + TAIL) return parse(data, data, 0);
            return parse(Arrays.copyOf(data, HEAD), Arrays.copyOfRange(data, data.length - TAIL, data.length),
                    data.length - TAIL);
        } catch (Exception e) {
            return bad("no se pudo leer (" + e + ")");
        }
    }

    private static byte[] readFully(FileChannel ch, long pos, int len) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(len);
        while (buf.hasRemaining()) {
            int n = ch.read(buf, pos + buf.position());
            if (n < 0) break;
        }
        return buf.position() == len ? buf.array() : Arrays.copyOf(buf.array(), buf.position());
    }

    private static OggInfo bad(String why) {
        return new OggInfo(why, 0, 0, 0, "", "", 0f);
    }

    // =====================================================================================================
    // PAGINAS OGG
    // =====================================================================================================

    /** Una pagina de OGG. {@code at} es donde empieza en el buffer; {@code complete} si entra dentro del trozo leido. */
    private record Page(int at, int flags, long granule, int serial, int segments,
                        int bodyStart, int bodyLen, boolean complete) {
        boolean bos() { return (flags & 0x02) != 0; }        // begin of stream: la primera pagina de cada pista
        boolean continued() { return (flags & 0x01) != 0; }  // el paquete sigue de la pagina anterior
        int end() { return bodyStart + bodyLen; }
    }

    /** La pagina que empieza en {@code at}, o {@code null} si ahi no empieza una pagina. */
    @Nullable
    private static Page page(byte[] b, int at) {
        if (at < 0 || at + 27 > b.length) return null;
        if (b[at] != 'O' || b[at + 1] != 'g' || b[at + 2] != 'g' || b[at + 3] != 'S' || b[at + 4] != 0) return null;
        int segs = b[at + 26] & 0xFF;
        int bodyStart = at + 27 + segs;
        if (bodyStart > b.length) return null; // la tabla de segmentos no entra: no es una pagina
        int bodyLen = 0;
        for (int i = 0; i < segs; i++) bodyLen += b[at + 27 + i] & 0xFF;
        boolean complete = bodyStart + bodyLen <= b.length;
        return new Page(at, b[at + 5] & 0xFF, le64(b, at + 6), le32(b, at + 14), segs, bodyStart, bodyLen, complete);
    }

    /** Posicion de la siguiente marca "OggS" desde {@code from}, o -1 si no hay. */
    private static int find(byte[] b, int from) {
        for (int i = Math.max(0, from); i + 4 <= b.length; i++) {
            if (b[i] == 'O' && b[i + 1] == 'g' && b[i + 2] == 'g' && b[i + 3] == 'S') return i;
        }
        return -1;
    }

    // =====================================================================================================
    // SUMA DE CONTROL
    // Las paginas OGG llevan un CRC para cachar el archivo danado. Sin esto, una pagina comida por dentro
    // se leeria como buena y la duracion saldria mal callada.
    // =====================================================================================================

    private static final int[] CRC_TABLE = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int j = 0; j < 8; j++) {
                r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04C11DB7 : r << 1;
            }
            CRC_TABLE[i] = r;
        }
    }

    /** Calcula el CRC de la pagina (con su campo de CRC a cero) y lo compara con el que lleva. Solo paginas completas. */
    private static boolean crcOk(byte[] b, Page p) {
        if (!p.complete()) return false; // no se puede comprobar lo que no entra completo
        int crc = 0;
        for (int i = p.at(); i < p.end(); i++) {
            int v = i >= p.at() + 22 && i < p.at() + 26 ? 0 : b[i] & 0xFF; // los 4 bytes del CRC, a cero
            crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ v) & 0xFF];
        }
        return crc == le32(b, p.at() + 22);
    }

    private static int le32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static long le64(byte[] b, int at) {
        return (le32(b, at) & 0xFFFFFFFFL) | ((long) le32(b, at + 4) << 32);
    }

    private static boolean startsWith(byte[] b, int at, String ascii) {
        if (at < 0 || at + ascii.length() > b.length) return false;
        for (int i = 0; i < ascii.length(); i++) {
            if ((b[at + i] & 0xFF) != ascii.charAt(i)) return false;
        }
        return true;
    }

    // =====================================================================================================
    // ANALISIS
    // =====================================================================================================

    private static OggInfo parse(byte[] head, byte[] tail, long tailOffset) {
        // Un OGG siempre empieza con "OggS". Mirar el contenido (no la extension, que cualquiera
        // renombra) es lo que distingue un OGG de un MP3 o un AAC disfrazado.
        if (!startsWith(head, 0, "OggS")) return bad(notOgg(head));

        // La primera pagina ha de ser el comienzo de una pista (BOS). Cada pista lleva su pagina BOS,
        // y eso es lo que permite contarlas.
        Page first = page(head, 0);
        if (first == null || !first.bos()) return bad("OGG danado (la primera pagina no es el comienzo de una pista)");
        if (first.complete() && !crcOk(head, first)) return bad("OGG danado (la primera pagina no pasa la suma de control)");
        int serial = first.serial();
        Set<Integer> streams = new LinkedHashSet<>();
        List<String> codecs = new ArrayList<>();

        // Identificador (1er paquete) y comentarios (2o): recorre las paginas del comienzo.
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        byte[] ident = null, comments = null;
        int packets = 0;
        // Granule de la ultima pagina completa de la pista en el comienzo del archivo.
        long headGranule = -1;

        int at = 0;
        while (at >= 0 && at < head.length) {
            Page p = page(head, at);
            if (p == null) {
                // No hay pagina aqui: se sigue por la siguiente "OggS" que se encuentre.
                at = find(head, at + 1);
                continue;
            }
            if (p.bos() && streams.add(p.serial())) codecs.add(codec(head, p));
            if (p.serial() == serial) {
                // Solo cuenta la granule de una pagina COMPLETA.
                if (p.complete() && p.granule() != -1) headGranule = p.granule();
                // Dentro de la pagina, cada paquete son los segmentos de su tabla hasta el primero menor de 255.
                if (packets < 2) {
                    int pos = p.bodyStart();
                    for (int i = 0; i < p.segments() && packets < 2; i++) {
                        int lace = head[p.at() + 27 + i] & 0xFF;
                        int n = Math.min(lace, head.length - pos); // un paquete largo puede pasar de lo leido
                        if (n > 0) packet.write(head, pos, n);
                        pos += lace;
                        if (lace < 255) { // un segmento menor de 255 cierra el paquete
                            if (packets == 0) ident = packet.toByteArray();
                            else comments = packet.toByteArray();
                            packets++;
                            packet.reset();
                        }
                    }
                }
            }
            if (!p.complete()) break; // se acabo el trozo leido en mitad de la pagina
            at = p.end();
        }
        // Si el paquete de comentarios no se llego a cerrar dentro de lo leido, se usa lo que se haya juntado.
        if (packets == 1 && packet.size() > 0) comments = packet.toByteArray();
        // Mas de una pista (OGG encadenado, caratula o video): Minecraft solo toca la primera.
        if (streams.size() > 1) return bad(manyStreams(streams.size(), codecs));

        // Solo vale Vorbis.
        String codec = codecs.isEmpty() ? "?" : codecs.get(0);
        if (!"vorbis".equals(codec)) return bad(notVorbis(codec));

        // Duracion: la granule de la ULTIMA pagina completa y sana de ESA pista en el final del archivo.
        // Las paginas de otras pistas cuentan como pistas de mas.
        long lastGranule = -1;
        boolean lastEos = false; // la pagina que lleva EOS marca el final REAL del audio
        int lastEnd = 0;
        int i = find(tail, 0);
        while (i >= 0) {
            Page p = page(tail, i);
            if (p == null || !p.complete() || !crcOk(tail, p)) {
                i = find(tail, i + 1); // no es una pagina sana: se sigue mas alla
                continue;
            }
            if (p.serial() == serial) {
                if (p.granule() != -1) lastGranule = p.granule();
                lastEos = (p.flags() & 0x04) != 0; // end of stream: el audio acaba justo en esta pagina
            } else if (streams.add(p.serial())) {
                codecs.add(p.bos() ? codec(tail, p) : "?");
            }
            lastEnd = p.end();
            i = find(tail, p.end());
        }
        if (streams.size() > 1) return bad(manyStreams(streams.size(), codecs));
        // En un archivo que cabe entero (tailOffset 0) vale la granule encontrada en el comienzo.
        if (lastGranule < 0 && tailOffset == 0) lastGranule = headGranule;
        // Sin pagina de final (EOS) y con bytes sueltos detras de la ultima pagina sana: el archivo esta cortado.
        if (lastGranule > 0 && !lastEos && lastEnd < tail.length) {
            return bad("el archivo esta cortado (le falta el final: \u00bfse subio o se copio a medias?)");
        }

        // ---- Cabecera de identificacion ("\x01vorbis", version, canales, frecuencia) ----
        if (ident == null || ident.length < 30 || !startsWith(ident, 1, "vorbis")
                || ident[0] != 1) return bad("OGG Vorbis danado (no se pudo leer su cabecera)");
        if (le32(ident, 7) != 0) return bad("OGG Vorbis de una version desconocida");
        int channels = ident[11] & 0xFF;
        int rate = le32(ident, 12);
        if (channels <= 0 || rate <= 0) return bad("OGG Vorbis danado (canales o frecuencia en cero)");
        if (channels > 2) return bad("tiene " + channels + " canales (el maximo es 2: conviertelo con -ac 2)");
        if (lastGranule <= 0) return bad("no se pudo saber cuanto dura (el final del archivo esta cortado o danado)");
        long durationMs = Math.round(lastGranule * 1000.0 / rate);

        // ---- Comentarios Vorbis (titulo, autor y BPM) ----
        String title = "", artist = "";
        float bpm = 0f;
        if (comments != null && comments.length > 7 && comments[0] == 3 && startsWith(comments, 1, "vorbis")) {
            Tags t = tags(comments);
            title = t.title;
            artist = t.artist;
            bpm = t.bpm;
        }

        return new OggInfo(null, channels, rate, durationMs, title, artist, bpm);
    }

    /**
     * Que formato es un archivo que NO es OGG dicho en una frase, para decirle al autor exactamente que tiene
     * que pasarle por ffmpeg. La extension no vale: se cambia el nombre y ya.
     */
    private static String notOgg(byte[] b) {
        String fix = ": conviertelo a OGG Vorbis (" + CONVERT + ")";
        if (startsWith(b, 0, "ID3")) return "es un MP3 con el nombre cambiado a .ogg" + fix;
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0)
            return ((b[1] & 0x06) == 0 ? "es un AAC" : "es un MP3") + " con el nombre cambiado a .ogg" + fix;
        if (startsWith(b, 0, "RIFF") && startsWith(b, 8, "WAVE")) return "es un WAV con el nombre cambiado a .ogg" + fix;
        if (startsWith(b, 0, "fLaC")) return "es un FLAC con el nombre cambiado a .ogg" + fix;
        if (startsWith(b, 4, "ftyp")) return "es un M4A/MP4 con el nombre cambiado a .ogg" + fix;
        if (b.length >= 4 && (b[0] & 0xFF) == 0x1A && (b[1] & 0xFF) == 0x45
                && (b[2] & 0xFF) == 0xDF && (b[3] & 0xFF) == 0xA3) return "es un WebM/MKV con el nombre cambiado a .ogg" + fix;
        if (startsWith(b, 0, "ADIF")) return "es un AAC con el nombre cambiado a .ogg" + fix;
        return "no es un OGG (formato desconocido)" + fix;
    }

    /** Tipo de pista segun los primeros bytes de su primera pagina. No todo es audio: un OGG puede llevar
     *  video (theora, vp8), subtitulos (kate) o una pista de skeleton ("fishead"). */
    private static String codec(byte[] b, Page p) {
        int s = p.bodyStart();
        if (s >= b.length) return "?";
        if ((b[s] & 0xFF) == 1 && startsWith(b, s + 1, "vorbis")) return "vorbis";
        if (startsWith(b, s, "OpusHead")) return "opus";
        if ((b[s] & 0xFF) == 0x7F && startsWith(b, s + 1, "FLAC")) return "flac";
        if (startsWith(b, s, "Speex   ")) return "speex";
        if ((b[s] & 0xFF) == 0x80 && startsWith(b, s + 1, "theora")) return "theora (video)";
        if (startsWith(b, s, "OVP80")) return "vp8 (video)";
        if ((b[s] & 0xFF) == 0x80 && startsWith(b, s + 1, "kate")) return "kate (subtitulos)";
        if (startsWith(b, s, "fishead")) return "skeleton";
        if (startsWith(b, s, "\u0001video")) return "video";
        return "?";
    }

    /** Motivo por el que pararse, cuando el archivo lleva mas de una pista. */
    private static String manyStreams(int count, List<String> codecs) {
        boolean onlyAudio = true;
        for (String c : codecs) if (!"vorbis".equals(c)) onlyAudio = false;
        if (onlyAudio) {
            // Varios audios Vorbis seguidos: OGG encadenado.
            return "tiene " + count + " audios pegados uno detras de otro (OGG encadenado): Minecraft solo toca el"
                    + " primero. Conviertelo a uno solo: " + CONVERT;
        }
        // Hay una pista que no es audio Vorbis (caratula, video, subtitulos u otro codec).
        return "tiene " + count + " pistas (" + String.join(" + ", codecs) + "): una caratula o un video ademas"
                + " del audio. Conviertelo sin eso (-vn): " + CONVERT;
    }

    /** Motivo por el que pararse, cuando es OGG pero no es OGG Vorbis. */
    private static String notVorbis(String codec) {
        String fix = ": Minecraft solo toca OGG Vorbis (conviertelo: " + CONVERT + ")";
        return switch (codec) {
            case "opus" -> "es OGG Opus" + fix;
            case "flac" -> "es FLAC dentro de OGG" + fix;
            case "speex" -> "es Speex dentro de OGG" + fix;
            case "?" -> "es un OGG de un tipo desconocido" + fix;
            default -> "es un OGG de " + codec + fix;
        };
    }

    /** Titulo, autor y BPM leidos de las etiquetas, ya limpios. */
    private record Tags(String title, String artist, float bpm) {}

    /**
     * Titulo, autor y BPM de un paquete de comentarios Vorbis.
     * Formato: longitud del vendedor (4 bytes) + vendedor + cantidad de campos (4 bytes) + por cada campo su
     * longitud (4 bytes) y el texto "CLAVE=valor". <b>Cualquier longitud puede venir rota</b> (un archivo
     * malicioso): ninguna se usa sin comprobar antes que sigue dentro del paquete.
     */
    private static Tags tags(byte[] c) {
        String title = "";
        List<String> artists = new ArrayList<>(); // hasta 3 etiquetas ARTIST distintas
        String albumArtist = ""; // solo cuenta si no vino ninguna ARTIST
        float bpm = 0f;
        int p = 7; // despues del 0x03 y el "vorbis"
        if (p + 4 > c.length) return new Tags("", "", 0f);
        long vendor = le32(c, p) & 0xFFFFFFFFL;
        p += 4;
        if (vendor > c.length - p) return new Tags("", "", 0f);
        p += (int) vendor;
        if (p + 4 > c.length) return new Tags("", "", 0f);
        long count = le32(c, p) & 0xFFFFFFFFL;
        p += 4;
        for (long n = 0; n < count && p + 4 <= c.length; n++) {
            long len = le32(c, p) & 0xFFFFFFFFL;
            p += 4;
            if (len > c.length - p) break; // etiqueta cortada o con la longitud rota: paro y recojo lo que haya
            int eq = -1;
            for (int k = p; k < p + len; k++) {
                if (c[k] == '=') {
                    eq = k;
                    break;
                }
            }
            if (eq > p) {
                // El nombre del campo es ASCII.
                String key = new String(c, p, eq - p, StandardCharsets.US_ASCII)
                        .trim().toUpperCase(Locale.ROOT);
                // Solo se decodifica el valor de los campos que interesan.
                if (key.equals("TITLE") || key.equals("ARTIST") || key.equals("ALBUMARTIST")
                        || key.equals("ALBUM ARTIST") || key.equals("BPM") || key.equals("TBPM")
                        || key.equals("TEMPO")) {
                    String v = clean(new String(c, eq + 1, (int) (p + len - eq - 1), StandardCharsets.UTF_8));
                    switch (key) {
                        case "TITLE" -> { if (title.isEmpty()) title = v; }
                        case "ARTIST" -> {
                            if (!v.isEmpty() && !artists.contains(v) && artists.size() < 3) artists.add(v);
                        }
                        case "ALBUMARTIST", "ALBUM ARTIST" -> { if (albumArtist.isEmpty()) albumArtist = v; }
                        default -> { if (bpm <= 0f) bpm = parseBpm(v); } // BPM, TBPM o TEMPO: el primero que valga
                    }
                }
            }
            p += (int) len;
        }
        String artist = artists.isEmpty() ? albumArtist : String.join(", ", artists);
        if (artist.length() > 100) artist = artist.substring(0, 100).trim();
        return new Tags(title, artist, bpm);
    }

    /**
     * El numero del BPM leido de una etiqueta: "120", "120.5 BPM", "120,5". Se toma el primer numero; fuera de
     * 20 a 999 se devuelve 0.
     */
    static float parseBpm(String s) {
        if (s == null) return 0f;
        StringBuilder sb = new StringBuilder();
        boolean dot = false;
        for (char ch : s.trim().toCharArray()) {
            if (ch >= '0' && ch <= '9') sb.append(ch);
            else if ((ch == '.' || ch == ',') && !dot && sb.length() > 0) { sb.append('.'); dot = true; }
            else if (sb.length() > 0) break; // ya empezo el numero y llego otra cosa: hasta ahi
        }
        if (sb.length() == 0) return 0f;
        try {
            float v = Float.parseFloat(sb.toString());
            return v >= 20f && v <= 999f ? v : 0f;
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /** Cambia saltos y caracteres de control por espacios, junta los espacios y acota el largo a 100. */
    static String clean(String s) {
        if (s == null) return "";
        String t = s.replaceAll("[\\p{Cntrl}\\p{Zl}\\p{Zp}]", " ").replaceAll("\\s+", " ").trim();
        if (t.length() > 100) t = t.substring(0, 100).trim();
        return t;
    }
}
