package com.evsatec.rhythm;

import com.dragonminez.common.training.RhythmAutoCharter;
import com.dragonminez.common.training.RhythmChart;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Importador y validador de charts de ritmo para DMZ.
 *
 * <p>{@link #importChart} lee un .json de DMZ o un .osu de osu!mania y lo deja en
 * cuatro carriles con niveles y subs. {@link #finish} lo ajusta a las reglas del
 * validador de DMZ: carriles 0..3, niveles 0..3, largas de hasta 3000 ms, al menos
 * 90 ms entre notas del mismo carril, de 0,5 a 8 notas por segundo, al menos 8 % de
 * notas de nivel 0 y como mucho 30000 bytes codificado.
 */
public final class RhythmCharts {

    /**
     * Un intento de armar el chart. {@link #ok} dice si hay chart utilizable.
     * {@link #problem} es una frase para la persona ("muy pocas notas: ...").
     */
    public static record Result(@Nullable RhythmChart chart, @Nullable String problem, String summary) {
        /** Si hay chart utilizable. */
        public boolean ok() {
            return chart != null;
        }

        /** El chart, o null si no sirve. */
        @Nullable
        public RhythmChart chart() {
            return chart;
        }

        /** Problema listo para humanos, o null. */
        @Nullable
        public String problem() {
            return problem;
        }
    }

    // Limites del validador de DMZ:
    static final int LANES = 4;
    static final int MIN_SPACING_MS = 90;       //   mismo carril, hueco minimo
    static final int MAX_HOLD_MS = 3000;
    static final int MIN_HOLD_MS = 100;         //   mas corta → nota simple
    static final double MAX_NPS = 8.0;          //   tope de notas por segundo
    static final double MIN_NPS = 0.5;          //   minimo de notas por segundo
    static final double MIN_TIER0 = 0.08;       //   fraccion minima de notas de nivel 0
    /**
     * Separacion minima entre instantes de cada nivel (0..2): en pulsos si hay reloj,
     * en ms ({@code TIER_GAP_MS}) si no. Lo que no entra en ninguno queda en nivel 3.
     */
    static final double[] TIER_PULSES = {1.8, 0.9, 0.45};
    static final int[] TIER_GAP_MS = {900, 450, 225};
    /** Rango al que se lleva el pulso, doblandolo o partiendolo a la mitad. */
    static final double PULSE_MIN_MS = 360;
    static final double PULSE_MAX_MS = 720;
    /** Ventana (+-) en la que se reparten los subs dentro de cada nivel. */
    static final int SUB_WINDOW_MS = 4000;
    /** Tope de bytes del chart codificado. */
    public static final int MAX_ENCODED_BYTES = 30_000;
    /** Tope del archivo de chart que se importa. */
    public static final int MAX_CHART_BYTES = 8 * 1024 * 1024;
    /** Maximo de notas que se leen de un archivo. */
    private static final int MAX_IMPORT_NOTES = 50_000;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private RhythmCharts() {
    }

    // ========================= IMPORTADOR .json / .osu =========================

    private static record Parsed(List<RhythmChart.Note> notes, List<RhythmChart.Note> vocal,
                                 float bpm, @Nullable Grid grid, String what) {}

    /** Un chart que no se puede usar, con la frase que se le muestra a la persona. */
    private static final class ImportProblem extends Exception {
        ImportProblem(String message) {
            super(message);
        }
    }

    /**
     * Lane test for nearestFree, taking an int so lanes are not boxed.
     */
    private interface LaneTest {
        boolean free(int lane);
    }

    /**
     * Importa un chart (.json de DMZ o .osu de osu!mania) y lo deja en cuatro carriles,
     * con niveles y subs propios si no los trae. Nunca lanza: ante un archivo malo
     * devuelve {@code ok = false} con el porque.
     *
     * @param fileName   nombre del archivo; decide el parser por la extension.
     * @param data       contenido del archivo.
     * @param songKey    clave de la cancion.
     * @param soundEvent evento de sonido de la cancion.
     * @param durationMs duracion real de la cancion (>= 10 s).
     */
    public static Result importChart(String fileName, byte[] data, String songKey, String soundEvent,
                                     int durationMs) {
        // Locale.ROOT keeps the lower-casing of the extension independent of the default locale.
        String name = fileName == null ? "" : fileName.trim().toLowerCase(Locale.ROOT);
        try {
            if (data == null || data.length == 0) {
                throw new ImportProblem("el archivo del chart esta vacio");
            }
            if (data.length > MAX_CHART_BYTES) {
                throw new ImportProblem("el archivo del chart pesa mas de " + (MAX_CHART_BYTES >> 20) + " MB");
            }
            if (durationMs < 10_000) {
                throw new ImportProblem("la cancion dura menos de 10 s");
            }
            String text = new String(data, StandardCharsets.UTF_8);
            // UTF-8 decoding keeps the byte-order mark as U+FEFF. It would break the JSON parse
            // and the "osu file format" prefix test.
            if (!text.isEmpty() && text.charAt(0) == '\ufeff') {
                text = text.substring(1); // BOM
            }
            Parsed p;
            if (name.endsWith(".osu")) {
                p = parseOsu(text, durationMs);
            } else if (name.endsWith(".json")) {
                p = parseJson(text, durationMs);
            } else {
                throw new ImportProblem("formato de chart desconocido (" + fileName
                        + "): usa un .json de DMZ o un .osu de osu!mania");
            }
            if (p.notes().isEmpty()) {
                throw new ImportProblem("el chart no tiene notas dentro de la cancion (" + p.what() + ")");
            }
            // Si el chart no trae niveles (o trae muy pocos de nivel 0) se reparten aqui;
            // si los trae se conservan.
            Leveled inst = levelsIfNeeded(sorted(p.notes()), p.grid(), p.bpm());
            Leveled voc = levelsIfNeeded(sorted(p.vocal()), p.grid(), p.bpm());
            RhythmChart base = new RhythmChart(chartId(songKey), songKey, soundEvent, p.bpm(),
                    durationMs, inst.notes(), voc.notes());
            StringBuilder what = new StringBuilder(p.what());
            what.append(": ").append(inst.notes().size()).append(" notas");
            if (!voc.notes().isEmpty()) {
                what.append(", voz ").append(voc.notes().size());
            }
            if (p.bpm() > 0) {
                what.append(String.format(Locale.ROOT, ", %.1f BPM", p.bpm()));
            }
            if (inst.how() != null) {
                what.append(", ").append(inst.how());
            }
            return new Result(base, null, what.toString());
        } catch (ImportProblem e) {
            return new Result(null, e.getMessage(), "chart no valido");
        } catch (RuntimeException e) {
            return new Result(null, "no se pudo leer el chart (" + e + ")", "chart no valido");
        }
    }

    static String chartId(String songKey) {
        // A null key gives just the prefix.
        return "evsatec:" + (songKey == null ? "" : songKey);
    }

    // ---- .json (notes, bpm, vocal) ----

    private static Parsed parseJson(String text, int durationMs) throws ImportProblem {
        JsonElement root;
        try {
            root = JsonParser.parseString(text);
        } catch (RuntimeException e) {
            throw new ImportProblem("el .json esta mal escrito (" + e.getMessage() + ")");
        }
        JsonArray notes;
        JsonArray vocal = null;
        float bpm = 0;
        if (root != null && root.isJsonArray()) {
            notes = root.getAsJsonArray(); // un arreglo crudo se acepta como instrumental
        } else if (root != null && root.isJsonObject()) {
            JsonObject o = root.getAsJsonObject();
            JsonElement n = o.get("notes");
            if (n == null || !n.isJsonArray()) {
                throw new ImportProblem("el .json no tiene \"notes\" (una lista de notas)");
            }
            notes = n.getAsJsonArray();
            JsonElement v = o.get("vocal");
            if (v != null && v.isJsonArray()) {
                vocal = v.getAsJsonArray();
            }
            bpm = number(o.get("bpm"), 0);
        } else {
            throw new ImportProblem("el .json no es un chart de DMZ");
        }
        List<RhythmChart.Note> inst = jsonNotes(notes, durationMs);
        List<RhythmChart.Note> voc = vocal == null ? List.of() : jsonNotes(vocal, durationMs);
        // A BPM outside (0, 1000) is stored as 0, meaning unknown.
        bpm = bpm > 0 && bpm < 1000 ? bpm : 0;
        return new Parsed(inst, voc, bpm, null, "chart .json");
    }

    /** Parsea los {@code notes} de un .json: {@code [tMs,carril,durMs,tier,sub]}
     * o {@code {"timeMs":..,"lane":..,"lengthMs":..,"tier":..,"sub":..}}.
     * Toma las primeras 50 000. El nivel se acota a 0..3 y el sub a 0..255.
     */
    private static List<RhythmChart.Note> jsonNotes(JsonArray array, int durationMs) {
        List<int[]> kept = new ArrayList<>();
        int maxCol = 0;
        int high = 0;
        for (JsonElement e : array) {
            // Only usable entries count toward the cap.
            if (kept.size() >= MAX_IMPORT_NOTES) {
                break;
            }
            int[] n = jsonNote(e);
            if (n == null) {
                continue;
            }
            kept.add(n);
            maxCol = Math.max(maxCol, n[1]);
            if (n[1] >= LANES) {
                high++;
            }
        }
        // Si mas de una decima parte de las notas usa carriles de 4 en adelante, el
        // chart tiene mas columnas y se reparte con el mismo criterio que los .osu.
        boolean spread = high > kept.size() / 10;
        int keys = spread ? maxCol + 1 : LANES;
        List<RhythmChart.Note> out = new ArrayList<>(kept.size());
        for (int[] n : kept) {
            if (n[0] < 0 || n[0] > durationMs || n[1] < 0 || n[1] >= keys) {
                continue; // fuera de la cancion o carril incoherente
            }
            int lane = keys > LANES ? mapColumn(n[1], keys) : n[1];
            out.add(new RhythmChart.Note(n[0], lane, Math.max(0, n[2]),
                    clamp(n[3], 0, 3), clamp(n[4], 0, 255)));
        }
        return keys > LANES ? spreadChords(out) : out;
    }

    /** {@code [tMs, lane, durMs, tier, sub]}, o null si no es una nota usable. */
    @Nullable
    private static int[] jsonNote(JsonElement e) {
        try {
            if (e == null) {
                return null;
            }
            if (e.isJsonArray()) {
                JsonArray a = e.getAsJsonArray();
                if (a.size() < 2) {
                    return null;
                }
                // Missing length, tier and sub default to 0. Any non-numeric field throws and is
                // caught below, dropping the note.
                return new int[]{round(a.get(0)), round(a.get(1)),
                        a.size() > 2 ? round(a.get(2)) : 0,
                        a.size() > 3 ? round(a.get(3)) : 0,
                        a.size() > 4 ? round(a.get(4)) : 0};
            }
            if (!e.isJsonObject()) {
                return null;
            }
            JsonObject o = e.getAsJsonObject();
            JsonElement t = first(o, "timeMs", "time", "t", "ms");
            JsonElement l = first(o, "lane", "column", "l", "key");
            if (t == null || l == null) {
                return null;
            }
            JsonElement len = first(o, "lengthMs", "length", "len", "hold", "duration");
            JsonElement tier = first(o, "tier");
            JsonElement sub = first(o, "sub");
            return new int[]{round(t), round(l), len == null ? 0 : round(len),
                    tier == null ? 0 : round(tier), sub == null ? 0 : round(sub)};
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    @Nullable
    private static JsonElement first(JsonObject o, String... names) {
        for (String n : names) {
            JsonElement e = o.get(n);
            // Only primitives count. A key whose value is an object or array is skipped, and the
            // next alias is tried.
            if (e != null && e.isJsonPrimitive()) {
                return e;
            }
        }
        return null;
    }

    /** Redondea a entero acotado; lanza si el valor no es un numero finito. */
    private static int round(JsonElement e) {
        double d = e.getAsDouble();
        if (!Double.isFinite(d)) {
            throw new NumberFormatException("no es un numero");
        }
        // Math.round saturates at the long range, and the clamp then keeps values within about
        // ±2^30, so adding two of them still fits in an int.
        return (int) Math.max(-1_073_741_824L, Math.min(1_073_741_823L, Math.round(d)));
    }

    private static float number(@Nullable JsonElement e, float fallback) {
        try {
            if (e == null || !e.isJsonPrimitive()) {
                return fallback;
            }
            float f = e.getAsFloat();
            return Float.isFinite(f) ? f : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    // ---- .osu de osu!mania ----

    private static Parsed parseOsu(String text, int durationMs) throws ImportProblem {
        String section = "";
        int mode = 0;
        double keys = -1;
        boolean versionSeen = false;
        List<double[]> timing = new ArrayList<>();
        List<int[]> hit = new ArrayList<>();
        for (String raw : text.split("\r?\n|\r")) {
            String l = raw.trim();
            if (l.isEmpty() || l.startsWith("//")) {
                continue;
            }
            if (l.startsWith("osu file format")) {
                versionSeen = true;
                continue;
            }
            if (l.startsWith("[") && l.endsWith("]")) {
                section = l.substring(1, l.length() - 1).trim();
                continue;
            }
            switch (section) {
                case "General" -> {
                    String v = value(l, "Mode");
                    if (v != null) {
                        mode = parseInt(v, -1);
                    }
                }
                case "Difficulty" -> {
                    String v = value(l, "CircleSize");
                    if (v != null) {
                        keys = parseDouble(v, -1);
                    }
                }
                case "TimingPoints" -> {
                    String[] f = l.split(",");
                    if (f.length < 2) {
                        continue;
                    }
                    double time = parseDouble(f[0], Double.NaN);
                    double beat = parseDouble(f[1], Double.NaN);
                    int meter = f.length > 2 ? parseInt(f[2], 4) : 4;
                    // Without the uninherited field, a positive beat length marks a real timing
                    // point, because inherited points store a negative value there.
                    boolean uninherited = f.length > 6 ? "1".equals(f[6].trim()) : beat > 0;
                    if (uninherited && Double.isFinite(time) && beat > 0 && Double.isFinite(beat)) {
                        timing.add(new double[]{time, beat, Math.max(1, Math.min(16, meter))});
                    }
                }
                case "HitObjects" -> {
                    // The cap counts accepted lines before the time filter, so out-of-song objects
                    // still use up the 50 000.
                    if (hit.size() >= MAX_IMPORT_NOTES) {
                        continue;
                    }
                    String[] f = l.split(",");
                    if (f.length < 4) {
                        continue;
                    }
                    int x = (int) Math.round(parseDouble(f[0], -1));
                    double at = parseDouble(f[2], Double.NaN);
                    if (!Double.isFinite(at)) {
                        continue; // una marca sin tiempo no sirve
                    }
                    int time = (int) Math.round(at);
                    int type = parseInt(f[3], 0);
                    int end = time;
                    // Bit 0x80 marks an osu!mania hold. Its end time is the part of field 6 before
                    // the first colon. If that part does not parse, the end equals the start and
                    // the note becomes a tap.
                    if ((type & 0x80) != 0 && f.length > 5) { // hold: fin en f[5] "fin:extras"
                        String e = f[5];
                        int colon = e.indexOf(':');
                        end = (int) Math.round(parseDouble(colon >= 0 ? e.substring(0, colon) : e, time));
                    }
                    if (x >= 0) {
                        hit.add(new int[]{x, time, Math.max(0, end - time)});
                    }
                }
                default -> {
                }
            }
        }
        // A file without the header is still read if it has hit objects.
        if (!versionSeen && hit.isEmpty()) {
            throw new ImportProblem("el .osu no es un mapa de osu! (falta \"osu file format\")");
        }
        // A file without a Mode line keeps mode 0 and is rejected as osu!standard.
        if (mode != 3) {
            String which = switch (mode) {
                case 0 -> "osu!standard";
                case 1 -> "osu!taiko";
                case 2 -> "osu!catch";
                default -> "modo " + mode;
            };
            throw new ImportProblem("el .osu es de " + which + " (Mode: " + mode
                    + "): solo sirven los de osu!mania (Mode: 3)");
        }
        // A missing CircleSize stays -1 and fails the 1..18 check.
        int k = (int) Math.round(keys);
        if (k < 1 || k > 18) {
            throw new ImportProblem("el .osu no dice cuantas teclas tiene (CircleSize: " + keys + ")");
        }
        List<RhythmChart.Note> notes = new ArrayList<>(hit.size());
        for (int[] o : hit) {
            if (o[1] < 0 || o[1] > durationMs) {
                continue;
            }
            // osu!mania stores the column as an x position across a 512-wide field: x = 256 in 7K
            // gives floor(3.5) = 3. The clamp keeps x >= 512 in the last column.
            int column = Math.max(0, Math.min(k - 1, (int) Math.floor(o[0] * k / 512.0)));
            notes.add(new RhythmChart.Note(o[1], mapColumn(column, k), o[2], 0, 0));
        }
        timing.sort(Comparator.comparingDouble(t -> t[0]));
        float bpm = mainBpm(timing, durationMs);
        // The clock uses only uninherited points, sorted by start time.
        Grid grid = timing.isEmpty() ? null : Grid.of(timing);
        // Con otra cantidad de teclas, varias columnas caen en el mismo carril:
        // spreadChords reparte los acordes que chocan.
        return new Parsed(k == LANES ? notes : spreadChords(notes), List.of(), bpm, grid,
                "osu!mania " + k + "K");
    }

    /** BPM del tramo de tiempo mas largo de la cancion, redondeado a centesimas. */
    private static float mainBpm(List<double[]> timing, int durationMs) {
        double best = 0;
        double bestLen = -1;
        for (int i = 0; i < timing.size(); i++) {
            double from = Math.max(0, timing.get(i)[0]);
            // The last timing point runs to the end of the song. If it starts after the song ends,
            // its length is 0.
            double to = i + 1 < timing.size() ? timing.get(i + 1)[0] : Math.max(from, durationMs);
            double len = Math.max(0, to - from);
            double bpm = 60000.0 / timing.get(i)[1];
            // Strict >, so on equal lengths the earlier point wins. bestLen starts at -1, so even
            // a zero-length segment can be chosen when it is the only valid one.
            if (len > bestLen && bpm >= 20 && bpm <= 1000) {
                bestLen = len;
                best = bpm;
            }
        }
        // Example: a 333.33 ms beat gives 180.0018, stored as 180.0. With no usable point this is
        // 0, meaning no BPM.
        return (float) (Math.round(best * 100) / 100.0);
    }

    @Nullable
    private static String value(String line, String key) {
        int c = line.indexOf(':');
        if (c >= 0 && line.substring(0, c).trim().equalsIgnoreCase(key)) {
            return line.substring(c + 1).trim();
        }
        return null;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException ignored) {
            // Falls back to parsing a decimal, so "4.0" becomes 4.
            double d = parseDouble(s, Double.NaN);
            return Double.isFinite(d) ? (int) Math.round(d) : fallback;
        }
    }

    private static double parseDouble(String s, double fallback) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isFinite(d) ? d : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /** Columna de un mapa de {@code keys} columnas a uno de cuatro carriles: menos de
     * cuatro van al centro, mas de cuatro se agrupan por cercania. */
    static int mapColumn(int column, int keys) {
        if (keys == LANES) {
            return clamp(column, 0, LANES - 1);         // 4K: identidad
        }
        if (keys < LANES) {
            // Centres narrow maps: 2K uses lanes 1 and 2, 1K uses lane 1, and 3K uses lanes 0..2.
            return clamp(column + (LANES - keys) / 2, 0, LANES - 1); // al centro
        }
        // Groups columns by their centre: 7K columns 0..6 go to lanes 0, 0, 1, 2, 2, 3, 3.
        return clamp((2 * column + 1) * LANES / (2 * keys), 0, LANES - 1);
    }

    /**
     * Reparte los acordes que, tras llevar las columnas a cuatro carriles, caen dos
     * veces en el mismo carril: la primera nota se queda y las demas pasan al carril
     * libre mas cercano; si no queda ninguno, se descartan.
     */
    private static List<RhythmChart.Note> spreadChords(List<RhythmChart.Note> notes) {
        List<RhythmChart.Note> in = sorted(notes);
        List<RhythmChart.Note> out = new ArrayList<>(in.size());
        int i = 0;
        while (i < in.size()) {
            int j = i;
            while (j < in.size() && in.get(j).timeMs() == in.get(i).timeMs()) {
                j++;
            }
            boolean[] used = new boolean[LANES];
            List<RhythmChart.Note> later = new ArrayList<>();
            for (int k = i; k < j; k++) {
                RhythmChart.Note n = in.get(k);
                // Notes at the same instant come sorted by lane, so the lowest-placed note of a
                // colliding pair keeps its lane. Once four lanes are used, further notes at that
                // instant are dropped.
                if (!used[n.lane()]) {
                    used[n.lane()] = true;
                    out.add(n);
                } else {
                    later.add(n);
                }
            }
            for (RhythmChart.Note n : later) {
                int lane = nearestFree(n.lane(), c -> !used[c]);
                if (lane < 0) {
                    continue; // no queda carril libre en este instante
                }
                used[lane] = true;
                out.add(new RhythmChart.Note(n.timeMs(), lane, n.lengthMs(), n.tier(), n.sub()));
            }
            i = j;
        }
        return sorted(out);
    }

    /** Carril libre mas cercano a {@code from}, o -1 si no hay. */
    private static int nearestFree(int from, LaneTest free) {
        // Checks at distance 1, 2 and 3. The lower lane is checked first, so at equal distance it
        // wins: from lane 1 with lanes 0 and 2 free, this returns 0.
        for (int d = 1; d < LANES; d++) {
            if (from - d >= 0 && free.free(from - d)) {
                return from - d;
            }
            if (from + d < LANES && free.free(from + d)) {
                return from + d;
            }
        }
        return -1;
    }

    // ========================= ARREGLOS =========================

    /**
     * Valida y arregla un chart con las mismas reglas que DMZ. Si con el corrimiento
     * pedido no es valido pero sin el si, se usa 0 ms y se avisa. Nunca lanza.
     *
     * @param chart        chart sin validar.
     * @param songKey      clave de la cancion.
     * @param soundEvent   evento de sonido de la cancion.
     * @param shiftMs      cuanto se corren todos los tiempos (+ = todo mas tarde).
     * @param bpmOverride  BPM a usar en lugar del del chart (0 = el del chart).
     * @param audioSha1    SHA-1 del audio de la cancion (opcional).
     * @param durationMs   duracion real de la cancion (>= 10 s).
     */
    public static Result finish(@Nullable RhythmChart chart, String songKey, String soundEvent,
                                int shiftMs, float bpmOverride, String audioSha1, int durationMs) {
        try {
            if (chart == null) {
                return new Result(null, "no hay chart", "sin chart");
            }
            if (songKey == null || songKey.isEmpty()) {
                return new Result(null, "falta la clave de la cancion", "sin clave");
            }
            if (durationMs < 10_000) {
                return new Result(null, "la cancion dura menos de 10 s", "muy corta");
            }
            // 1 200 000 ms is 20 minutes.
            if (durationMs > 1_200_000) {
                return new Result(null, "la cancion dura mas de 20 min (lo maximo de DMZ)", "muy larga");
            }
            Result first = attempt(chart, songKey, soundEvent, shiftMs, bpmOverride, audioSha1, durationMs);
            // When the shift is already 0, there is nothing to retry.
            if (first.ok() || shiftMs == 0) {
                return first;
            }
            Result plain = attempt(chart, songKey, soundEvent, 0, bpmOverride, audioSha1, durationMs);
            if (!plain.ok()) {
                // When both attempts fail, the problem reported is the one with the requested
                // shift.
                return first;
            }
            return new Result(plain.chart(), null, "el corrimiento de " + signed(shiftMs) + " ms lo dejaba invalido ("
                    + first.problem() + "): se uso 0 ms. " + plain.summary());
        } catch (RuntimeException e) {
            return new Result(null, "no se pudo armar el chart (" + e + ")", "error");
        }
    }

    /** Cuenta de los arreglos hechos, para el resumen. */
    private static final class Fixes {
        int outside;
        int holdsCut;
        int holdsToTaps;
        int duplicates;
        int moved;
        int crowded;
        int density;
        int bytes;
        /** Como se repartieron los niveles, o null si el chart ya traia los suyos. */
        @Nullable
        String levels;
        /** "voz recortada..." / "voz quitada..." / null. */
        @Nullable
        String vocal;
    }

    /** Un intento de arreglar el chart con un corrimiento dado. */
    private static Result attempt(RhythmChart chart, String songKey, String soundEvent, int shiftMs,
                                  float bpmOverride, String audioSha1, int durationMs) {
            // Each attempt starts with fresh counters, so the retry with no shift does not carry
            // the first count.
            Fixes fx = new Fixes();
            float bpm = bpmOverride > 0 && bpmOverride < 1000 ? bpmOverride
                    : chart.bpm > 0 && chart.bpm < 1000 ? chart.bpm : 0;

            // Example: a 180 s song allows at most floor(1440) = 1440 notes and needs at least
            // ceil(90) = 90.
            int maxNotes = (int) Math.floor(durationMs * MAX_NPS / 1000.0);  // 8/s
            int minNotes = (int) Math.ceil(durationMs * MIN_NPS / 1000.0);   // 0,5/s
            // 1) limpiar las notas instrumentales: fuera de la cancion, carril fuera de
            //    0..3, largas recortadas, repetidas y espaciado por carril
            List<RhythmChart.Note> inst = clean(chart.notes, shiftMs, durationMs, fx);
            // 2) niveles: si el chart no los trae se reparten aqui; si los trae, se respetan
            Leveled li = levelsIfNeeded(inst, null, bpm);
            inst = li.notes();
            fx.levels = li.how();
            // 3) densidad: se quitan primero las notas de nivel mas alto
            int before = inst.size();
            // A negative count (already under the limit) leaves the list as it is.
            inst = dropHighest(inst, inst.size() - maxNotes);
            fx.density += before - inst.size();
            if (inst.size() < minNotes) {
                return new Result(null, String.format(Locale.ROOT,
                        "muy pocas notas: %d en %.0f s (DMZ pide al menos 0,5 por segundo = %d)",
                        inst.size(), durationMs / 1000.0, minNotes), "pocas notas");
            }
            // 4) voz: si no es valida se quita, sin tirar el chart instrumental
            List<RhythmChart.Note> voc = List.of();
            if (!chart.vocalNotes.isEmpty()) {
                // The vocal track gets its own counters, so its fixes do not appear in the summary
                // counts.
                Fixes vf = new Fixes();
                voc = clean(chart.vocalNotes, shiftMs, durationMs, vf);
                voc = levelsIfNeeded(voc, null, bpm).notes();
                voc = dropHighest(voc, voc.size() - maxNotes);
                String vocalCheck = RhythmAutoCharter.validateNotes(voc, durationMs);
                if (vocalCheck != null) {
                    fx.vocal = "voz quitada (" + dmzProblem(vocalCheck) + ")";
                    voc = List.of();
                }
            }
            // 5) presupuesto de bytes: primero se recorta o quita la voz; si aun no
            //    entra, se quitan notas instrumentales de nivel alto hasta el minimo
            String id = chartId(songKey);
            String hash = audioSha1 == null ? "" : audioSha1;
            RhythmChart out = new RhythmChart(id, songKey, soundEvent, bpm, durationMs, inst, voc, hash);
            int size = out.encode().length;
            if (size > MAX_ENCODED_BYTES && !voc.isEmpty()) {
                // Estimates roughly 10 bytes per note, rounded up: 30 045 bytes gives (45 + 9) /
                // 10 = 5 notes. The result is encoded again and checked, and the final size check
                // at the end rejects what still does not fit.
                int drop = (size - MAX_ENCODED_BYTES + 9) / 10; // ~10 bytes por nota
                // If trimming would leave fewer vocal notes than the chart minimum, the vocal
                // track is removed completely instead.
                List<RhythmChart.Note> fewer = voc.size() - drop >= minNotes
                        ? dropHighest(voc, drop) : List.of();
                if (!fewer.isEmpty() && RhythmAutoCharter.validateNotes(fewer, durationMs) != null) {
                    fewer = List.of();
                }
                // Vocal notes removed for size are counted with the instrumental ones in the same
                // byte counter.
                fx.bytes += voc.size() - fewer.size();
                fx.vocal = fewer.isEmpty()
                        ? "voz quitada (no entraba en el paquete de inicio)"
                        : "voz recortada a " + fewer.size() + " notas";
                voc = fewer;
                out = new RhythmChart(id, songKey, soundEvent, bpm, durationMs, inst, voc, hash);
                size = out.encode().length;
            }
            if (size > MAX_ENCODED_BYTES) {
                int drop = (size - MAX_ENCODED_BYTES + 9) / 10; // ~10 bytes por nota
                inst = dropHighest(inst, drop);
                fx.bytes += drop;
                if (inst.size() < minNotes) {
                    return new Result(null, "no entra en el paquete de inicio de DMZ ni con el minimo "
                            + "de notas", "muy grande");
                }
                out = new RhythmChart(id, songKey, soundEvent, bpm, durationMs, inst, voc, hash);
                size = out.encode().length;
            }
            // 6) el validador de DMZ
            String why = RhythmAutoCharter.validate(out, durationMs);
            if (why != null) {
                return new Result(null, "DMZ no lo acepta: " + dmzProblem(why), "chart no valido");
            }
            if (size > MAX_ENCODED_BYTES) {
                return new Result(null, "mide " + size + " bytes (maximo " + MAX_ENCODED_BYTES + ")", "muy grande");
            }
            return new Result(out, null, summary(out, shiftMs, size, fx));
    }

    /** Chart como .json, con el generador y la version del pipeline delante. */
    public static String toJson(RhythmChart chart) {
        JsonObject root = new JsonObject();
        root.addProperty("generator", "evsatec");
        root.addProperty("pipeline", 1);
        // generator and pipeline are written first. A key of the same name from chart.toJson
        // replaces its value.
        for (var e : chart.toJson().entrySet()) {
            root.add(e.getKey(), e.getValue());
        }
        return GSON.toJson(root);
    }

    /** Limpia unas notas segun las reglas de DMZ. Devuelve notas ORDENADAS. */
    static List<RhythmChart.Note> clean(List<RhythmChart.Note> in, int shiftMs, int durationMs, Fixes fx) {
        List<RhythmChart.Note> shifted = new ArrayList<>(in.size());
        for (RhythmChart.Note n : in) {
            // Computed as a long, so a large shift cannot overflow before the range check.
            long t = (long) n.timeMs() + shiftMs;
            // A note exactly at durationMs is kept.
            if (t < 0 || t > durationMs || n.lane() < 0 || n.lane() >= LANES) {
                fx.outside++; // fuera de la cancion o carril incoherente
                continue;
            }
            int len = Math.max(0, n.lengthMs());
            if (len > MAX_HOLD_MS) {
                len = MAX_HOLD_MS;
                fx.holdsCut++;
            }
            // This runs after the 3000 ms cap, and the short-hold check runs after it. A hold
            // clipped below 100 ms therefore becomes a tap, and can count both as cut and as
            // turned into a tap.
            if (t + len > durationMs) { // larga que se sale del final
                len = (int) (durationMs - t);
                fx.holdsCut++;
            }
            if (len > 0 && len < MIN_HOLD_MS) { // larga demasiado corta: nota simple
                len = 0;
                fx.holdsToTaps++;
            }
            shifted.add(new RhythmChart.Note((int) t, n.lane(), len, clamp(n.tier(), 0, 3), clamp(n.sub(), 0, 255)));
        }
        // Among notes with the same time and lane, the longest sorts first, so the duplicate pass
        // keeps it.
        Comparator<RhythmChart.Note> order = Comparator.comparingInt(RhythmChart.Note::timeMs)
                .thenComparingInt(RhythmChart.Note::lane)
                .thenComparing(Comparator.comparingInt(RhythmChart.Note::lengthMs).reversed())
                .thenComparingInt(RhythmChart.Note::tier)
                .thenComparingInt(RhythmChart.Note::sub);
        shifted.sort(order);
        // duplicados exactos (mismo tiempo + carril): se queda la mas larga
        List<RhythmChart.Note> unique = new ArrayList<>(shifted.size());
        for (RhythmChart.Note n : shifted) {
            RhythmChart.Note last = unique.isEmpty() ? null : unique.get(unique.size() - 1);
            if (last != null && last.timeMs() == n.timeMs() && last.lane() == n.lane()) {
                fx.duplicates++;
                continue;
            }
            unique.add(n);
        }
        // espaciado del mismo carril (>= MIN_SPACING_MS): la nota que choca pasa al
        // carril libre mas cercano; si no hay ninguno se cuenta y se descarta.
        long[] laneEnd = {-100_000, -100_000, -100_000, -100_000};
        List<RhythmChart.Note> out = new ArrayList<>(unique.size());
        int i = 0;
        while (i < unique.size()) {
            int j = i;
            int t = unique.get(i).timeMs();
            while (j < unique.size() && unique.get(j).timeMs() == t) {
                j++;
            }
            List<RhythmChart.Note> waiting = new ArrayList<>();
            for (int k = i; k < j; k++) {
                RhythmChart.Note n = unique.get(k);
                if (t - laneEnd[n.lane()] >= MIN_SPACING_MS) {
                    out.add(n);
                    // Once a lane is taken at time t, its end is at least t. Any later note at the
                    // same instant in that lane fails the 90 ms test and is moved.
                    laneEnd[n.lane()] = (long) t + n.lengthMs();
                } else {
                    waiting.add(n);
                }
            }
            for (RhythmChart.Note n : waiting) {
                // The note keeps its time and moves only to a lane whose last note ended at least
                // 90 ms earlier. nearestFree never offers the note's own lane.
                int lane = nearestFree(n.lane(), l -> t - laneEnd[l] >= MIN_SPACING_MS);
                if (lane < 0) {
                    fx.crowded++;
                    continue;
                }
                fx.moved++;
                out.add(new RhythmChart.Note(t, lane, n.lengthMs(), n.tier(), n.sub()));
                laneEnd[lane] = (long) t + n.lengthMs();
            }
            i = j;
        }
        return sorted(out);
    }

    /**
     * Quita {@code count} notas: primero las de nivel y sub mas altos; a igual nivel,
     * las mas tardias y luego las de carril mas alto. El resto conserva su orden.
     */
    static List<RhythmChart.Note> dropHighest(List<RhythmChart.Note> notes, int count) {
        if (count <= 0 || notes.isEmpty()) {
            // Returns the same list when nothing is removed, and a new list otherwise.
            return notes;
        }
        if (count >= notes.size()) {
            return List.of();
        }
        Integer[] order = new Integer[notes.size()];
        for (int k = 0; k < order.length; k++) {
            order[k] = k;
        }
        Arrays.sort(order, (a, b) -> {
            RhythmChart.Note x = notes.get(a);
            RhythmChart.Note y = notes.get(b);
            // tier * 256 + sub: sub is at most 255, so level always outranks sub.
            int c = Integer.compare(level(y), level(x));
            if (c != 0) return c;
            if ((c = Integer.compare(y.timeMs(), x.timeMs())) != 0) return c;
            return Integer.compare(y.lane(), x.lane());
        });
        boolean[] drop = new boolean[notes.size()];
        for (int k = 0; k < count; k++) {
            drop[order[k]] = true;
        }
        List<RhythmChart.Note> out = new ArrayList<>(notes.size() - count);
        for (int k = 0; k < notes.size(); k++) {
            if (!drop[k]) {
                out.add(notes.get(k));
            }
        }
        return out;
    }

    private static int level(RhythmChart.Note n) {
        return n.tier() * 256 + n.sub();
    }

    /** Notas con su reparto de niveles; {@code how} dice como se hizo, o null si no se toco. */
    private record Leveled(List<RhythmChart.Note> notes, @Nullable String how) {}

    /**
     * Reparte niveles y subs si el chart no trae niveles o trae menos del 8 % de nivel 0;
     * si trae niveles pero ningun sub, solo calcula los subs. Si trae ambos, no se toca.
     */
    private static Leveled levelsIfNeeded(List<RhythmChart.Note> notes, @Nullable Grid grid, float bpm) {
        if (notes.isEmpty()) {
            return new Leveled(notes, null);
        }
        int zero = 0;
        boolean anySub = false;
        for (RhythmChart.Note n : notes) {
            if (n.tier() == 0) {
                zero++;
            }
            if (n.sub() != 0) {
                anySub = true;
            }
        }
        String how;
        // All notes at level 0 is taken as a chart without levels.
        if (zero == notes.size()) {
            how = "niveles propios (no traia)";
        } else if (zero < notes.size() * 0.08) {
            how = "niveles propios (traia menos de " + Math.round(MIN_TIER0 * 100) + " % de nivel 0)";
        } else {
            if (anySub) {
                return new Leveled(notes, null);
            }
            how = "subs propios";
        }
        // An import grid wins, then a fixed BPM, then spacing. fromSpacing may give null, and
        // assignLevels then uses the fixed ms gaps and a flat 0.5 metric.
        Grid g = grid != null ? grid
                : bpm > 0 ? Grid.fromBpm(notes, bpm) : Grid.fromSpacing(notes);
        return new Leveled(assignLevels(notes, g, "subs propios".equals(how)), how);
    }

    /**
     * Reparte niveles (0..3) y subs (0..255) a unas notas ordenadas por tiempo.
     * <ul>
     *   <li>Cada instante tiene una fuerza: la metrica del reloj, el largo de sus
     *       notas largas, el tamano del acorde y el silencio que lo precede.</li>
     *   <li>Los niveles 0..2 se llenan en orden, eligiendo instantes separados al menos
     *       por la separacion del nivel; un instante cede si mas adelante, dentro de esa
     *       separacion, hay otro mas fuerte que tambien entra. Lo que no entra queda
     *       en nivel 3.</li>
     *   <li>En un acorde, la nota mas larga se queda con el nivel del instante y las
     *       demas bajan un nivel cada una.</li>
     *   <li>Se asegura al menos un 8 % de notas de nivel 0.</li>
     *   <li>El sub ordena las notas de un mismo nivel por fuerza dentro de
     *       +-{@code SUB_WINDOW_MS}.</li>
     * </ul>
     *
     * @param grid       reloj de pulsos; null = todos los instantes igual de fuertes.
     * @param keepTiers  conserva los niveles que traen las notas y solo calcula los subs.
     */
    static List<RhythmChart.Note> assignLevels(List<RhythmChart.Note> notes,
                                               @Nullable Grid grid, boolean keepTiers) {
        int n = notes.size();
        if (n == 0) {
            return notes;
        }
        // Instantes (las notas van ordenadas por tiempo).
        int[] evFirst = new int[n];
        int ev = 0;
        for (int i = 0; i < n; i++) {
            if (i == 0 || notes.get(i).timeMs() != notes.get(i - 1).timeMs()) {
                evFirst[ev++] = i;
            }
        }
        evFirst = java.util.Arrays.copyOf(evFirst, ev);
        double[] time = new double[ev];
        double[] imp = new double[ev];
        int[] size = new int[ev];
        for (int e = 0; e < ev; e++) {
            int from = evFirst[e];
            int to = e + 1 < ev ? evFirst[e + 1] : n;
            time[e] = notes.get(from).timeMs();
            size[e] = to - from;
        }
        // Fuerza de cada instante: metrica + largo de las notas largas +
        // tamano del acorde + silencio previo.
        for (int e = 0; e < ev; e++) {
            int from = evFirst[e];
            int to = e + 1 < ev ? evFirst[e + 1] : n;
            int hold = 0;
            for (int k = from; k < to; k++) {
                hold = Math.max(hold, notes.get(k).lengthMs());
            }
            // The first instant counts as preceded by 2000 ms of silence, which is capped at the
            // full 0.30 bonus.
            double gap = e == 0 ? 2000 : time[e] - time[e - 1];
            double metric = grid == null ? 0.5 : grid.strength(time[e]);
            // Example: a downbeat (1.0) with a 500 ms hold (+0.175), a two-note chord (+0.25) and
            // 250 ms of silence before it (+0.075) scores 1.5.
            imp[e] = metric + 0.35 * Math.min(1.0, hold / 1000.0) + 0.25 * (size[e] - 1)
                    + 0.30 * Math.min(1.0, gap / 1000.0);
        }
        // Nivel de cada instante.
        int[] evTier = new int[ev];
        if (!keepTiers) {
            java.util.Arrays.fill(evTier, 3); // lo que no entra en ningun nivel queda en 3
            double[] gap = new double[ev];
            boolean[] chosen = new boolean[ev];
            int[] nextChosen = new int[ev];
            for (int t = 0; t < TIER_PULSES.length; t++) {
                for (int e = 0; e < ev; e++) {
                    // With a clock the gap follows the pulse: at a 500 ms pulse the tiers need
                    // 900, 450 and 225 ms, the same as TIER_GAP_MS.
                    gap[e] = grid != null ? TIER_PULSES[t] * grid.pulse(time[e]) : TIER_GAP_MS[t];
                }
                // nextChosen holds the next instant chosen by an earlier tier. Instants chosen in
                // this pass lie before e and are covered by last, so each new level keeps its gap
                // from both neighbours already placed.
                for (int e = ev - 1, next = -1; e >= 0; e--) {
                    nextChosen[e] = next;
                    if (chosen[e]) {
                        next = e;
                    }
                }
                double last = Double.NEGATIVE_INFINITY;
                for (int e = 0; e < ev; e++) {
                    // Instants chosen by a lower tier keep that tier and act as anchors for this
                    // one.
                    if (chosen[e]) {
                        last = time[e];
                        continue;
                    }
                    if (!addable(e, last, gap, time, nextChosen)) {
                        continue;
                    }
                    // cede si dentro de su separacion viene otro mas fuerte que tambien entra
                    boolean better = false;
                    // Only instants inside e's own gap can take its place. An instant skipped here
                    // is not looked at again in this pass.
                    for (int f = e + 1; f < ev && (time[f] - time[e]) < gap[e]; f++) {
                        if (imp[f] > imp[e] && addable(f, last, gap, time, nextChosen)) {
                            better = true;
                            break;
                        }
                    }
                    if (!better) {
                        chosen[e] = true;
                        evTier[e] = t;
                        last = time[e];
                    }
                }
            }
        }
        // Asignacion nota a nota
        int[] tier = new int[n];
        double[] noteImp = new double[n];
        for (int e = 0; e < ev; e++) {
            int from = evFirst[e];
            int to = e + 1 < ev ? evFirst[e + 1] : n;
            int count = to - from;
            // When lengths tie, the starting note rotates with the instant index, so the main note
            // of tied chords moves between lanes.
            int start = count == 1 ? 0 : (e % count);
            int main = -1;
            for (int s = 0; s < count; s++) {
                int k = from + (start + s) % count; // el inicio rota para repartir los empates
                if (main < 0 || notes.get(k).lengthMs() > notes.get(main).lengthMs()) {
                    main = k;
                }
            }
            int rank = 0;
            for (int s = 0; s < count; s++) {
                // After the main note, the rest follow in index order, wrapping around. Each later
                // note is 0.15 weaker and one level higher, capped at 3. Example: a three-note
                // chord at level 1 gives 1, 2 and 3.
                int k = s == 0 ? main : from + (main - from + s) % count;
                noteImp[k] = imp[e] - 0.15 * rank;
                // With keepTiers, evTier is never filled and the note keeps its own level.
                tier[k] = keepTiers ? notes.get(k).tier() : Math.min(3, evTier[e] + rank);
                rank++;
            }
        }
        if (!keepTiers) {
            ensureTierZero(tier, noteImp, notes);
        }
        // Sub: posicion por fuerza dentro de cada nivel, en +-SUB_WINDOW_MS.
        int[] sub = new int[n];
        for (int t = 0; t < 4; t++) {
            // idx = notas del nivel t, ordenadas por tiempo.
            int[] idx = new int[n];
            int m = 0;
            for (int i = 0; i < n; i++) {
                if (tier[i] == t) {
                    idx[m++] = i;
                }
            }
            int lo = 0, hi = 0;
            for (int a = 0; a < m; a++) {
                int i = idx[a];
                int ti = notes.get(i).timeMs();
                // lo needs no bound check: the current note idx[a] is always inside its own
                // window, so lo stops at a or earlier. lo and hi only move forward because idx is
                // in time order.
                while (notes.get(idx[lo]).timeMs() < ti - SUB_WINDOW_MS) {
                    lo++;
                }
                while (hi < m && notes.get(idx[hi]).timeMs() <= ti + SUB_WINDOW_MS) {
                    hi++;
                }
                int count = hi - lo, higher = 0;
                for (int b = lo; b < hi; b++) {
                    int j = idx[b];
                    // Equal strengths are broken by index, so no two notes in a window share a
                    // rank.
                    if (noteImp[j] > noteImp[i]
                            || (noteImp[j] == noteImp[i] && j < i)) {
                        higher++;
                    }
                }
                // Sub is the share of stronger notes in the window, so a lower sub means a
                // stronger note: with four notes the strongest gets 0, then 64, 128 and 192. A
                // lone note gets 0. dropHighest removes high subs first, so weaker notes go first.
                sub[i] = count <= 1 ? 0 : Math.min(255, (int) Math.floor(256.0 * higher / count));
            }
        }
        List<RhythmChart.Note> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            RhythmChart.Note x = notes.get(i);
            out.add(new RhythmChart.Note(x.timeMs(), x.lane(), x.lengthMs(), tier[i], sub[i]));
        }
        return out;
    }

    /**
     * Si el instante {@code e} queda a su separacion minima tanto del ultimo elegido
     * como del siguiente ya elegido.
     */
    private static boolean addable(int e, double last, double[] gap, double[] time, int[] nextChosen) {
        if (time[e] - last < gap[e]) return false;
        int nf = nextChosen[e];
        return nf < 0 || time[nf] - time[e] >= gap[e];
    }

    /** Pasa notas a nivel 0 hasta llegar al 8 %: primero las de nivel mas bajo y,
     * entre ellas, las mas fuertes y mas tempranas.
     */
    private static void ensureTierZero(int[] tier, double[] imp, List<RhythmChart.Note> notes) {
        int n = tier.length;
        // Example: 25 notes need ceil(2.0) = 2 at level 0.
        int need = (int) Math.ceil(n * MIN_TIER0), zero = 0;
        for (int t : tier) {
            if (t == 0) {
                zero++;
            }
        }
        if (zero >= need) {
            return;
        }
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Promotes from the lowest level upward, so level 1 notes go before level 2 and 3.
        java.util.Arrays.sort(order, (a, b) -> {
            int c = Integer.compare(tier[a], tier[b]);
            if (c != 0) {
                return c;
            }
            c = Double.compare(imp[b], imp[a]); // mas fuerte primero
            if (c != 0) {
                return c;
            }
            return Integer.compare(notes.get(a).timeMs(), notes.get(b).timeMs());
        });
        for (int k = 0; k < n && zero < need; k++) {
            int i = order[k];
            if (tier[i] != 0) {
                tier[i] = 0;
                zero++;
            }
        }
    }

    /**
     * Reloj de pulsos: da la fuerza metrica de un instante y el pulso vigente.
     */
    static final class Grid {

        private final double[] start;   // inicio de cada timing point
        private final double[] beat;    // su pulso en ms
        private final int[] meter;      // numerador del compas (1..16)
        private final boolean phased;   // si los pulsos tienen fase conocida

        private Grid(double[] start, double[] beat, int[] meter, boolean phased) {
            this.start = start;
            this.beat = beat;
            this.meter = meter;
            this.phased = phased;
        }

        /** Reloj desde timing points {@code {inicio, pulso, compas}} ordenados por inicio. */
        static Grid of(List<double[]> points) {
            double[] s = new double[points.size()];
            double[] b = new double[points.size()];
            int[] m = new int[points.size()];
            for (int i = 0; i < s.length; i++) {
                s[i] = points.get(i)[0];
                b[i] = points.get(i)[1];
                m[i] = (int) points.get(i)[2];
            }
            return new Grid(s, b, m, true);
        }

        /**
         * Tiempos de los instantes distintos; si hay mas de {@code max}, una muestra
         * pareja de {@code max}.
         */
        private static double[] moments(List<RhythmChart.Note> notes, int max) {
            double[] all = new double[notes.size()];
            int m = 0;
            for (int i = 0; i < notes.size(); i++) {
                if (i == 0 || notes.get(i).timeMs() != notes.get(i - 1).timeMs()) {
                    all[m++] = notes.get(i).timeMs();
                }
            }
            if (m <= max) return Arrays.copyOf(all, m);
            double[] times = new double[max];
            // Even sample of the distinct instants, with the index computed in long to avoid
            // overflow. Example: 5000 instants and max 2000 take every 2.5th.
            for (int i = 0; i < max; i++) times[i] = all[(int) ((long) i * m / max)];
            return times;
        }

        /**
         * Reloj desde un BPM plano: busca, en pasos de 2 ms, la fase que mas fuerza da a
         * los instantes. Si menos del 60 % cae sobre la rejilla, devuelve un reloj sin fase.
         */
        @Nullable
        static Grid fromBpm(List<RhythmChart.Note> notes, float bpm) {
            if (bpm < 30 || bpm > 500) {
                return fromSpacing(notes);
            }
            double beat = 60_000.0 / bpm;
            double[] times = moments(notes, 2000);
            // Too few instants to find a phase: a clock without phase still gives the beat as
            // pulse.
            if (times.length < 8) {
                return new Grid(new double[]{0}, new double[]{beat}, new int[]{1}, false);
            }
            double bestScore = -1;
            double bestOrigin = 0;
            // Tries every 2 ms offset within one beat: 250 offsets at 120 BPM.
            for (double origin = 0; origin < beat; origin += 2) {
                Grid g = new Grid(new double[]{origin}, new double[]{beat}, new int[]{1}, true);
                double score = 0;
                for (double t : times) {
                    score += g.strength(t);
                }
                // The epsilon keeps the earliest offset among near ties.
                if (score > bestScore + 1e-9) {
                    bestScore = score;
                    bestOrigin = origin;
                }
            }
            Grid g = new Grid(new double[]{bestOrigin}, new double[]{beat}, new int[]{1}, true);
            int on = 0;
            for (double t : times) {
                // 0.32 or more means the instant falls on a quarter, a third or a stronger
                // position.
                if (g.strength(t) >= 0.32) {
                    on++;
                }
            }
            return on >= 0.6 * times.length
                    ? g : new Grid(new double[]{0}, new double[]{beat}, new int[]{1}, false);
        }

        /**
         * Sin BPM: el pulso es la separacion entre instantes mas repetida (histograma
         * de 5 ms, ventana de +-5 ms). Null si hay muy pocos datos.
         */
        @Nullable
        static Grid fromSpacing(List<RhythmChart.Note> notes) {
            double[] times = moments(notes, Integer.MAX_VALUE);
            // Gaps of 60..1500 ms fall in bins 12..300. The search reads b - 1 and b + 1, so
            // indices 11..301 stay in range.
            int[] hist = new int[302]; // bins de 5 ms hasta 1500 ms
            int count = 0;
            for (int i = 1; i < times.length; i++) {
                double d = times[i] - times[i - 1];
                if (d < 60 || d > 1500) continue;
                hist[(int) Math.round(d / 5)]++;
                count++;
            }
            if (count < 8) return null;
            int best = -1, bestScore = -1;
            for (int b = 12; b <= 300; b++) { // ventana de ±5 ms
                int score = hist[b - 1] + hist[b] + hist[b + 1];
                if (score > bestScore) {
                    bestScore = score;
                    best = b;
                }
            }
            double sum = 0;
            int msDen = 0;
            // The pulse is the count-weighted mean of the three bin centres, so it is not limited
            // to multiples of 5 ms.
            for (int b = best - 1; b <= best + 1; b++) {
                sum += hist[b] * b * 5.0;
                msDen += hist[b];
            }
            return msDen == 0 ? null
                    : new Grid(new double[]{0}, new double[]{sum / msDen},
                            new int[]{1}, false);
        }

        /**
         * Returns the last point starting at or before t. Times before the first point use the
         * first point, with a negative position handled by floorMod.
         */
        private int at(double t) {
            int k = 0, lo = 0, hi = start.length - 1;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                if (start[mid] <= t) {
                    k = mid;
                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                }
            }
            return k;
        }

        /** Pulso vigente llevado a [PULSE_MIN_MS, PULSE_MAX_MS); 500 si no es valido. */
        double pulse(double t) {
            double p = beat[at(t)];
            // Folds by octaves: a 250 ms beat and a 1000 ms beat both give 500, and 300 gives 600.
            if (p <= 1 || !Double.isFinite(p)) return 500;
            while (p < PULSE_MIN_MS) p *= 2;
            while (p >= PULSE_MAX_MS) p /= 2;
            return p;
        }

        /**
         * Fuerza metrica del instante: 1 en el primer pulso del compas, 0.85 en el del
         * medio de un compas par, 0.75 en otros pulsos, 0.9 en cualquier pulso si no hay
         * compas, 0.5 en medios pulsos, 0.32 en cuartos o tercios y 0.2 fuera de todo.
         * Sin fase, 0.5 siempre.
         */
        double strength(double t) {
            if (!phased) return 0.5;
            int k = at(t);
            double b = beat[k];
            double pos = (t - start[k]) / b;
            // Tolerance is 12 % of the beat, at most 35 ms: 35 ms at a 500 ms beat and 24 ms at a
            // 200 ms beat.
            double tol = Math.min(35, b * 0.12);
            long nearest = Math.round(pos);
            if (Math.abs(pos - nearest) * b <= tol) {
                int mt = meter[k];
                if (mt <= 1) return 0.9; // sin compas: pulso
                long inBar = Math.floorMod(nearest, (long) mt);
                if (inBar == 0) return 1.0; // primer pulso del compas
                // In 4/4, beats 0, 2 and 1/3 give 1.0, 0.85 and 0.75. In 3/4, every beat but the
                // first gives 0.75.
                if (mt % 2 == 0 && mt >= 4 && inBar == mt / 2) return 0.85; // medio de un compas par
                return 0.75; // otro pulso
            }
            // Each finer check compares the distance in ms to the nearest subdivision with the
            // same tolerance.
            if (Math.abs(pos * 2 - Math.round(pos * 2)) * b / 2 <= tol) return 0.5;
            if (Math.abs(pos * 4 - Math.round(pos * 4)) * b / 4 <= tol) return 0.32;
            if (Math.abs(pos * 3 - Math.round(pos * 3)) * b / 3 <= tol) return 0.32;
            return 0.2;
        }
    }

    // ========================= RESUMEN =========================

    /** Resumen legible del chart y de los arreglos hechos. */
    private static String summary(RhythmChart chart, int shiftMs, int bytes, Fixes fx) {
        int[] tiers = new int[4];
        for (RhythmChart.Note n : chart.notes) {
            // Levels are always 0..3 here, because clean and assignLevels both clamp them.
            tiers[n.tier()]++;
        }
        StringBuilder s = new StringBuilder();
        s.append(String.format(Locale.ROOT, "%d notas (nivel 0: %d, 1: %d, 2: %d, 3: %d), %.2f por segundo",
                chart.notes.size(), tiers[0], tiers[1], tiers[2], tiers[3],
                chart.notes.size() * 1000.0 / Math.max(1, chart.durationMs)));
        if (chart.hasVocals()) {
            s.append(", voz: ").append(chart.vocalNotes.size()).append(" notas");
        }
        s.append(String.format(Locale.ROOT, ", %.1f KB", bytes / 1024.0));
        if (shiftMs != 0) {
            s.append(", corrimiento ").append(signed(shiftMs)).append(" ms");
        }
        if (chart.bpm > 0) {
            s.append(String.format(Locale.ROOT, ", %.1f BPM", chart.bpm));
        }
        if (fx.levels != null) {
            s.append(", ").append(fx.levels);
        }
        java.util.List<String> arreglos = new java.util.ArrayList<>();
        if (fx.outside > 0) {
            arreglos.add(fx.outside + " fuera de la cancion");
        }
        if (fx.duplicates > 0) {
            arreglos.add(fx.duplicates + " repetidas");
        }
        if (fx.moved > 0) {
            arreglos.add(fx.moved + " cambiadas de carril");
        }
        if (fx.crowded > 0) {
            arreglos.add(fx.crowded + " sin carril libre");
        }
        if (fx.holdsCut > 0) {
            arreglos.add(fx.holdsCut + " largas recortadas");
        }
        if (fx.holdsToTaps > 0) {
            arreglos.add(fx.holdsToTaps + " largas muy cortas pasadas a simples");
        }
        if (fx.density > 0) {
            arreglos.add(fx.density + " quitadas por pasar de 8 por segundo");
        }
        if (fx.bytes > 0) {
            arreglos.add(fx.bytes + " quitadas para entrar en el paquete de inicio");
        }
        if (fx.vocal != null) {
            arreglos.add(fx.vocal);
        }
        if (!arreglos.isEmpty()) {
            s.append("; arreglos: ").append(String.join(", ", arreglos));
        }
        return s.toString();
    }

    // ========================= AYUDITAS =========================

    private static String signed(int ms) {
        return ms > 0 ? "+" + ms : Integer.toString(ms);
    }

    /** Codigos del validador de DMZ a texto humano. */
    static String dmzProblem(String code) {
        return switch (code) {
            case "empty" -> "no hay chart";
            case "duration" -> "duracion fuera de 10 s .. la cancion + 5 s";
            case "density" -> "cantidad de notas fuera de 0,5 .. 8 por segundo";
            case "time" -> "una nota fuera de la cancion";
            case "lane" -> "una nota fuera de los 4 carriles";
            case "hold" -> "una nota larga de mas de 3000 ms";
            case "spacing" -> "dos notas del mismo carril a menos de 90 ms";
            case "tiers" -> "menos de 8 % de notas de nivel 0";
            // Unknown codes are shown as they come.
            default -> code;
        };
    }

    private static java.util.List<RhythmChart.Note> sorted(java.util.List<RhythmChart.Note> notes) {
        java.util.List<RhythmChart.Note> out = new java.util.ArrayList<>(notes);
        // Copies first, so the caller's list is never reordered.
        out.sort(Comparator.comparingInt(RhythmChart.Note::timeMs).thenComparingInt(RhythmChart.Note::lane));
        return out;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
