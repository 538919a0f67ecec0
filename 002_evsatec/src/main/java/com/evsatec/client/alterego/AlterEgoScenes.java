package com.evsatec.client.alterego;

import com.evsatec.EvsaTec;
import com.evsatec.config.GalaxyConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Escenas del alter ego, leídas del json: pose del clon y cámara como funciones del tiempo.
 * Nada aquí dibuja; solo se evalúa un snapshot por frame.
 */
public final class AlterEgoScenes {

    private AlterEgoScenes() {}

    /** Ojos por encima de los pies, en bloques (modelo jugador, escala 1). */
    static final float EYE_H = 1.62F;
    /** Altura de la cadera, aprox., en bloques. */
    static final float HIP = 1.0F;

    private static final String[] PARTS = {"head", "body", "rArm", "lArm", "rLeg", "lLeg"};
    /** Pivotes de cada hueso en px del modelo de jugador (los brazos se recalculan en {@code partPos}). */
    private static final float[][] PIVOT = {
            {0, 0, 0}, {0, 0, 0}, {-5, 2, 0}, {5, 2, 0}, {-1.9F, 12, 0}, {1.9F, 12, 0}};

    /** Una pista keyframeada. {@code ease} solo existe si la pista tiene columna de easing. */
    static final class Track {
        /** Filas ordenadas por tiempo; el significado de las columnas 1..n es el de la pista. */
        final float[][] keys;
        /** Easing de la fila i para el tramo que llega a ella. Null en pistas planas (se usa io). */
        @Nullable final String[] ease;
        /** Nombre de pose por fila; null si la pista no tiene columna de pose. */
        @Nullable final String[] pose;

        Track(float[][] keys, @Nullable String[] ease, @Nullable String[] pose) {
            this.keys = keys;
            this.ease = ease;
            this.pose = pose;
        }

        boolean empty() {
            return keys.length == 0;
        }
    }

    /** Una línea de diálogo: tiempo, clave, duración y si es susurro. */
    record Line(float t, String key, float dur, boolean whisper) {}

    /** Un sonido en el tiempo, con volumen y tono. */
    record Cue(float t, String sound, float volume, float pitch) {}

    /** Una ráfaga en el tiempo: tipo y desplazamiento delante, arriba y a la derecha. */
    record Burst(float t, String kind, float fwd, float up, float right) {}

    static final class Scene {
        String id = "";
        float length = 10;
        final List<String> lines = new ArrayList<>();
        final Map<String, Track> tracks = new HashMap<>();
        final List<Line> dialog = new ArrayList<>();
        final List<Cue> sounds = new ArrayList<>();
        final List<Burst> bursts = new ArrayList<>();
        /** Distancia del espejo hacia delante, ancho y alto (bloques). */
        float mirrorFwd, mirrorW, mirrorH;
        /** Filas del espejo: [t, reflejo 0..1, grietas 0..1]. */
        @Nullable Track mirror;
        /** Minijuego de la escena, si lo hay. */
        @Nullable Game game;
        /** La escena bifurca (campo "rama" del json). */
        boolean branch;

        /** La pista o una pista vacía en su lugar: los cálculos no empiezan con un null. */
        Track track(String name) {
            Track t = tracks.get(name);
            return t != null ? t : EMPTY;
        }
    }

    /**
     * Every missing track shares this one instance, so its arrays must not be written to.
     */
    private static final Track EMPTY = new Track(new float[0][], null, null);

    /** Minijuego: golpes, necesarios, tiempo de decisión, tramo de empuje con sus pulsaciones y escenas de salida. */
    static final class Game {
        float[][] punches = new float[0][];
        int need = 4;
        float decision = 10, mash0 = 10, mash1 = 12;
        int presses = 8;
        String win = "", lose = "";
    }

    private static final Map<String, Scene> SCENES = new HashMap<>();
    private static final Map<String, float[]> POSES = new HashMap<>();
    /** Firmas con su peso para {@code @firma}. */
    private static final List<String> SIGNATURES = new ArrayList<>();
    private static final List<Integer> SIGNATURE_W = new ArrayList<>();
    private static boolean loaded;

    @Nullable
    static Scene get(String id) {
        // Loads on first use and after invalidate(). Returns null for an unknown id or when no
        // scenes could be read.
        load();
        return SCENES.get(id);
    }

    /** Hace que la próxima consulta vuelva a leer las escenas. */
    static void invalidate() {
        loaded = false;
    }

    // ——— carga ———

    private static void load() {
        if (loaded) {
            return;
        }
        // This is set before reading so a failed load is not retried on every get(). Only
        // invalidate() starts a new read.
        loaded = true;
        SCENES.clear();
        POSES.clear();
        SIGNATURES.clear();
        SIGNATURE_W.clear();
        // la propia de despliegue tapa a la del mod; si da error, cae a la de fábrica en vez de
        // dejar la experiencia sin escenas
        JsonObject o = null;
        // The fallback to the bundled scenes covers only reading and JSON syntax, including a root
        // that is not an object. An own file that parses but then fails in parse() leaves no
        // scenes.
        try {
            Path own = GalaxyConfig.root().resolve("alterego_escenas.json");
            if (Files.isRegularFile(own)) {
                try (Reader r = Files.newBufferedReader(own, StandardCharsets.UTF_8)) {
                    o = JsonParser.parseReader(r).getAsJsonObject();
                }
            }
        } catch (Exception e) {
            EvsaTec.LOGGER.warn("[Alter ego] config/evsatec/alterego_escenas.json tiene un error ({}): uso las del mod",
                    e.toString());
            o = null;
        }
        if (o == null) {
            try {
                Optional<Resource> res = Minecraft.m_91087_().m_91098_()
                        .m_213713_(EvsaTec.id("alterego/escenas.json"));
                if (res.isPresent()) {
                    try (Reader r = res.get().m_215508_()) {
                        o = JsonParser.parseReader(r).getAsJsonObject();
                    }
                }
            } catch (Exception e) {
                EvsaTec.LOGGER.warn("[Alter ego] no se pudieron leer las escenas: {}", e.toString());
            }
        }
        if (o == null) {
            return; // sin escenas: get devuelve null
        }
        try {
            parse(o);
        } catch (RuntimeException e) {
            // un json mal formado deja el mod sin escenas y el log dice qué falla
            EvsaTec.LOGGER.warn("[Alter ego] las escenas tienen un error: {}", e.toString());
            SCENES.clear();
        }
    }

    private static void parse(JsonObject o) {
        // The poses object is required: without it getAsJsonObject gives null and the load fails.
        // Missing parts stay 0, and values past the fourth are ignored.
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("poses").entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            float[] v = new float[24];
            for (int i = 0; i < 6; i++) {
                JsonArray a = p.has(PARTS[i]) ? p.getAsJsonArray(PARTS[i]) : null;
                if (a != null) {
                    for (int j = 0; j < 3 && j < a.size(); j++) {
                        v[i * 3 + j] = a.get(j).getAsFloat();
                    }
                    if (a.size() > 3) {
                        v[18 + i] = a.get(3).getAsFloat(); // cuarto número: flexión del hueso
                    }
                }
            }
            POSES.put(e.getKey(), v);
        }
        if (o.has("firmas")) {
            for (JsonElement el : o.getAsJsonArray("firmas")) {
                JsonArray a = el.getAsJsonArray();
                SIGNATURES.add(a.get(0).getAsString());
                // The weight defaults to 1 and is raised to at least 1, so the weighted pick in
                // lineKey never sees a zero total.
                SIGNATURE_W.add(Math.max(1, a.size() > 1 ? a.get(1).getAsInt() : 1));
            }
        }
        for (JsonElement el : o.getAsJsonArray("escenas")) {
            JsonObject so = el.getAsJsonObject();
            Scene s = new Scene();
            s.id = so.get("id").getAsString();
            // The length is at least 1; a missing duracion gives 10.
            s.length = so.has("duracion") ? Math.max(1, so.get("duracion").getAsFloat()) : 10;
            if (so.has("frases")) {
                for (JsonElement f : so.getAsJsonArray("frases")) {
                    s.lines.add(f.getAsString());
                }
            }
            s.branch = so.has("rama") && so.get("rama").getAsBoolean();
            if (so.has("minijuego")) {
                s.game = game(so.getAsJsonObject("minijuego"));
            }
            // todo array que no sea frases, diálogo, sonidos ni ráfagas (ni empiece por _) es una
            // pista; clon y camara tienen columnas fijas
            for (Map.Entry<String, JsonElement> e : so.entrySet()) {
                String k = e.getKey();
                // Keys starting with _ let the file hold notes. Non-array values such as espejo,
                // minijuego and rama never become tracks.
                if (!(e.getValue().isJsonArray()) || k.startsWith("_")
                        || "frases".equals(k) || "dialogo".equals(k) || "sonidos".equals(k) || "rafagas".equals(k)) {
                    continue;
                }
                switch (k) {
                    case "clon" -> s.tracks.put(k, track(e.getValue().getAsJsonArray(), 4, 5, 6));
                    case "camara" -> s.tracks.put(k, track(e.getValue().getAsJsonArray(), 3, -1, 4));
                    default -> s.tracks.put(k, track(e.getValue().getAsJsonArray(), -1, -1, -1));
                }
            }
            if (so.has("dialogo")) {
                for (JsonElement d : so.getAsJsonArray("dialogo")) {
                    JsonArray a = d.getAsJsonArray();
                    s.dialog.add(new Line(a.get(0).getAsFloat(), a.get(1).getAsString(),
                            a.get(2).getAsFloat(),
                            a.size() > 3 && "susurro".equals(a.get(3).getAsString())));
                }
            }
            if (so.has("sonidos")) {
                for (JsonElement d : so.getAsJsonArray("sonidos")) {
                    JsonArray a = d.getAsJsonArray();
                    s.sounds.add(new Cue(a.get(0).getAsFloat(), a.get(1).getAsString(),
                            a.size() > 2 ? a.get(2).getAsFloat() : 1,
                            a.size() > 3 ? a.get(3).getAsFloat() : 1));
                }
                // Only sounds are sorted by time; dialog and bursts keep file order.
                s.sounds.sort(Comparator.comparingDouble(c -> (double) c.t()));
            }
            if (so.has("rafagas")) {
                for (JsonElement d : so.getAsJsonArray("rafagas")) {
                    JsonArray a = d.getAsJsonArray();
                    s.bursts.add(new Burst(a.get(0).getAsFloat(), a.get(1).getAsString(),
                            a.get(2).getAsFloat(), a.get(3).getAsFloat(), a.get(4).getAsFloat()));
                }
            }
            if (so.has("espejo")) {
                JsonObject m = so.getAsJsonObject("espejo");
                s.mirrorFwd = m.get("fwd").getAsFloat();
                s.mirrorW = m.get("ancho").getAsFloat();
                s.mirrorH = m.get("alto").getAsFloat();
                s.mirror = track(m.getAsJsonArray("pista"), -1, -1, -1);
            }
            // A repeated id replaces the earlier scene.
            SCENES.put(s.id, s);
        }
    }

    private static Game game(JsonObject m) {
        Game g = new Game();
        if (m.has("golpes")) {
            JsonArray a = m.getAsJsonArray("golpes");
            g.punches = new float[a.size()][];
            for (int i = 0; i < a.size(); i++) {
                JsonArray p = a.get(i).getAsJsonArray();
                // de la tercera columna solo queda el signo; la cuarta es opcional
                g.punches[i] = new float[]{p.get(0).getAsFloat(),
                        p.get(1).getAsFloat(),
                        p.get(2).getAsFloat() < 0 ? -1 : 1, p.size() > 3 ? p.get(3).getAsFloat() : 0};
            }
        }
        if (m.has("necesarios")) {
            g.need = Math.max(0, m.get("necesarios").getAsInt());
        }
        if (m.has("decision")) {
            g.decision = m.get("decision").getAsFloat();
        }
        if (m.has("empuje")) {
            JsonArray a = m.getAsJsonArray("empuje");
            g.mash0 = a.get(0).getAsFloat();
            g.mash1 = a.get(1).getAsFloat();
            g.presses = Math.max(1, a.get(2).getAsInt());
        }
        if (m.has("gana")) {
            g.win = m.get("gana").getAsString();
        }
        if (m.has("pierde")) {
            g.lose = m.get("pierde").getAsString();
        }
        return g;
    }

    /**
     * Lee una pista: n columnas de valor tras el tiempo (todas si n es negativo), y la pose y el
     * easing de sus columnas si la pista las tiene.
     */
    private static Track track(JsonArray arr, int n, int poseCol, int easeCol) {
        List<float[]> keys = new ArrayList<>();
        List<String> ease = new ArrayList<>();
        List<String> pose = new ArrayList<>();
        for (JsonElement el : arr) {
            JsonArray a = el.getAsJsonArray();
            // With a fixed n, each row must have at least n values after the time, and extra
            // values are ignored. With a negative n, rows may differ in length, and scalar() uses
            // its default for absent columns.
            int count = n >= 0 ? n : a.size() - 1;
            float[] k = new float[1 + count];
            k[0] = a.get(0).getAsFloat();
            for (int i = 0; i < count; i++) {
                k[1 + i] = a.get(1 + i).getAsFloat();
            }
            keys.add(k);
            ease.add(easeCol >= 0 && a.size() > easeCol ? a.get(easeCol).getAsString() : "io");
            pose.add(poseCol >= 0 && a.size() > poseCol ? a.get(poseCol).getAsString() : "");
        }
        // The ease and pose arrays exist only when the track has those columns. evaluate passes a
        // null ease on to ease(), which treats it as io.
        return new Track(keys.toArray(new float[0][]), easeCol >= 0 ? ease.toArray(new String[0]) : null,
                poseCol >= 0 ? pose.toArray(new String[0]) : null);
    }

    // ——— curvas y muestreo ———

    static float ease(@Nullable String name, float u) {
        // u is clamped, so each curve runs from 0 to 1. The exception is cut, which is 1 across
        // the whole segment, so the value jumps at the segment's start. back overshoots past 1
        // before settling. Unknown names fall to io. Examples at u = 0.5: in gives 0.125 and out
        // gives 0.875.
        u = Mth.m_14036_(u, 0, 1);
        return switch (name == null ? "io" : name) {
            case "in" -> u * u * u;
            case "out" -> 1 - (1 - u) * (1 - u) * (1 - u);
            case "cut" -> 1;
            // rebasa el blanco y vuelve
            case "back" -> {
                float c1 = 1.70158F, c3 = c1 + 1, k = u - 1;
                yield 1 + c3 * k * k * k + c1 * k * k;
            }
            // llega rápido y se clava, sin rebote
            case "snap" -> 1 - (float) Math.pow(1 - u, 5);
            // oscila al llegar
            case "elastic" -> {
                if (u <= 0) yield 0;
                if (u >= 1) yield 1;
                yield (float) (Math.pow(2, -10.0 * u) * Math.sin((u * 10.0 - 0.75) * (2 * Math.PI / 3)) + 1);
            }
            case "lin" -> u;
            default -> u * u * u * (u * (u * 6 - 15) + 10); // io: suave en los dos extremos
        };
    }

    /** Localiza el tramo de una pista a un tiempo: los índices de sus dos filas y la fracción en {@code u[0]}. */
    private static int[] seg(float[][] k, float t, float[] u) {
        // Callers check empty() first, because k[0] is read unconditionally here. Rows must
        // already be in ascending time order, since nothing sorts them on load. Before the first
        // row or after the last, the value holds at that end row. Example with rows at 0, 2 and 6
        // and t = 3: the loop keeps i = 1 and j = 2, and u = (3 − 2) / 4 = 0.25.
        int last = k.length - 1;
        if (t <= k[0][0]) {
            u[0] = 0;
            return new int[]{0, 0};
        }
        if (t >= k[last][0]) {
            u[0] = 0;
            return new int[]{last, last};
        }
        int i = 0;
        for (int a = 0; a <= last; a++) {
            if (k[a][0] <= t) {
                i = a;
            }
        }
        int j = Math.min(i + 1, last);
        float span = k[j][0] - k[i][0];
        // Two rows with the same time form a zero-length segment. The later row wins, so a
        // repeated time acts as a jump.
        if (span <= 1e-6F) {
            u[0] = 0;
            return new int[]{j, j};
        }
        u[0] = (t - k[i][0]) / span;
        return new int[]{i, j};
    }

    /** Interpolación de una pista escalar en la columna 1, con {@code dflt} si la pista está vacía. */
    static float scalar(Track tr, float t, float dflt) {
        return scalar(tr, t, dflt, 1);
    }

    static float scalar(Track tr, float t, float dflt, int col) {
        if (tr.empty()) {
            return dflt;
        }
        float[] u = new float[1];
        int[] ij = seg(tr.keys, t, u);
        // This always uses io easing; the track's easing column is not used here. A row shorter
        // than col yields dflt at that end. Example: values 0 and 1 at u = 0.25 give about 0.104.
        float k = ease("io", u[0]);
        float a = tr.keys[ij[0]].length > col ? tr.keys[ij[0]][col] : dflt;
        float b = tr.keys[ij[1]].length > col ? tr.keys[ij[1]][col] : dflt;
        return a + (b - a) * k;
    }

    // ——— evaluación ———

    /** Snapshot evaluado para un frame: pose, matriz base y la cámara. */
    static final class Snap {
        /** 18 ángulos (x, y, z por hueso, en el orden de PARTS) + 6 flexiones. */
        final float[] pose = new float[24];
        /** Posición del cuerpo relativa al jugador. */
        final Vector3f pos = new Vector3f();
        /** Guiñada del cuerpo, grados. */
        float yaw;
        /** Tumbado, grados. */
        float tip;
        /** Aplanado y escala. */
        float flat = 1, scale = 1;
        /** Descenso para que los pies apoyen en el suelo. */
        float lift;
        /** Opacidad del clon. */
        float alpha;
        /** 0..1: cuánto se vuelve negro el modelo. */
        float black;
        /** Maldad 0..1. */
        float evil = 1;
        /** Brillo de los ojos 0..1. */
        float eyes;
        /** Intensidad del humo. */
        float smoke;
        /** Intensidad del aura. */
        float aura;
        /** Intensidad de las estelas. */
        float trails;
        /** Posición de la cámara, relativa al jugador. */
        final Vector3f cam = new Vector3f();
        float camYaw, camPitch, roll, fov = 1;
        float shake, dark, flash, grade, vignette, glitch, veins;
        /** Inclinación del cuerpo hacia delante, grados. */
        float lean;
        /** Ladeo lateral del cuerpo, grados. */
        float bank;
        /** Elevación del cuerpo, bloques. */
        float hover;
        float zoom, rays, aberration;
        /** Distancia de foco (hasta la cara del clon) y desenfoque. */
        float focus = 2, blur = 0.6F;
        /** Lo que el espejo tiene dentro, 0..1, y el estado de sus grietas 0..1. */
        float mirrorAlpha, mirrorCracks;
        /** Matriz base de los huesos. */
        final Matrix4f base = new Matrix4f();
    }

    /** Ejes horizontales de una guiñada: delante y a la derecha. */
    static Vector3f fwd(float yaw) {
        float a = yaw * 0.017453292F;
        return new Vector3f(-Mth.m_14031_(a), 0, Mth.m_14089_(a));
    }

    static Vector3f right(float yaw) {
        float a = yaw * 0.017453292F;
        return new Vector3f(-Mth.m_14089_(a), 0, -Mth.m_14031_(a));
    }

    /** Guiñada (yaw, con la misma convención de {@link #fwd}) que mira a lo largo de ({@code dx},{@code dz}). */
    static float yawOf(float dx, float dz) {
        // Example: (0, 1) gives 0 and (−1, 0) gives 90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Cabeceo que mira a lo largo de ({@code dx},{@code dy},{@code dz}). */
    static float pitchOf(float dx, float dy, float dz) {
        // Upward directions give a negative pitch: (0, 1, 1) gives −45. The horizontal length is
        // floored at 1e-4.
        return (float) -Math.toDegrees(Math.atan2(dy, Math.max(1e-4F, Math.sqrt(dx * dx + dz * dz))));
    }

    /** Evalúa la escena al tiempo {@code t}; {@code yaw}/{@code pitch} son la vista del jugador. */
    static void evaluate(Scene sc, float t, float yaw, float pitch, Snap out) {
        Vector3f f = fwd(yaw), r = right(yaw);

        // clon: posición, giro extra y pose interpolados entre filas
        Track cl = sc.track("clon");
        float fw = 0, up = 0, rt = 0, yx = 0;
        if (!cl.empty()) {
            float[] u = new float[1];
            int[] ij = seg(cl.keys, t, u);
            // The easing comes from the row being reached (ij[1]), and a held end row gives k = 0.
            // Clone rows need at least four values after the time, or track() throws and loading
            // ends with no scenes.
            float k = ij[0] == ij[1] ? 0 : ease(cl.ease == null ? null : cl.ease[ij[1]], u[0]);
            float[] a = cl.keys[ij[0]], b = cl.keys[ij[1]];
            fw = a[1] + (b[1] - a[1]) * k;
            up = a[2] + (b[2] - a[2]) * k;
            rt = a[3] + (b[3] - a[3]) * k;
            yx = a[4] + (b[4] - a[4]) * k;
            // A pose name not found in POSES counts as all zeros at the start row. A missing end
            // pose holds the start pose.
            float[] pa = cl.pose == null ? null : POSES.get(cl.pose[ij[0]]);
            float[] pb = cl.pose == null ? null : POSES.get(cl.pose[ij[1]]);
            // There are 24 values: x, y and z angles per part in PARTS order (index part * 3 +
            // axis), then one bend per part at 18 + part.
            for (int i = 0; i < 24; i++) {
                float va = pa == null ? 0 : pa[i], vb = pb == null ? va : pb[i];
                out.pose[i] = va + (vb - va) * k;
            }
        }
        out.tip = scalar(sc.track("tumbado"), t, 0);
        // Kept at 0.01 or more so the z scale in base() never collapses to zero.
        out.flat = Math.max(0.01F, scalar(sc.track("aplanar"), t, 1));
        out.scale = scalar(sc.track("escala"), t, 1);

        // cuerpo: delante, arriba y a la derecha respecto de la vista
        out.pos.set(f).mul(fw).add(0, up, 0).add(new Vector3f(r).mul(rt));

        // cámara: por defecto un poco delante de los ojos
        float[] cv = {0.25F, 0, 0};
        Track ct = sc.track("camara");
        if (!ct.empty()) {
            float[] u = new float[1];
            int[] ij = seg(ct.keys, t, u);
            float k = ij[0] == ij[1] ? 0 : ease(ct.ease == null ? null : ct.ease[ij[1]], u[0]);
            for (int c = 0; c < 3; c++) {
                // Camera rows hold forward, up and right after the time. With no camera track, the
                // camera sits 0.25 blocks ahead at eye height.
                cv[c] = ct.keys[ij[0]][1 + c] + (ct.keys[ij[1]][1 + c] - ct.keys[ij[0]][1 + c]) * k;
            }
        }
        out.cam.set(f).mul(cv[0]).add(0, EYE_H + cv[1], 0).add(new Vector3f(r).mul(cv[2]));
        // el clon mira hacia el jugador; si está encima, de espaldas a la vista
        float dx = -out.pos.x, dz = -out.pos.z;
        // The clone looks along the vector from itself to the player. If it sits within 0.001
        // blocks horizontally, 180 degrees from the view is used instead.
        float faceYaw = dx * dx + dz * dz > 1e-6F ? yawOf(dx, dz) : yaw + 180;
        out.yaw = faceYaw + yx;

        // respiración: más rápida y amplia con el jadeo
        float pant = scalar(sc.track("jadeo"), t, 0);
        // The rate factor runs from 0.42 at jadeo 0 to 1.32 at jadeo 1, and the amplitude from 1×
        // to 3.6×. Indices: 3 is body x, 0 is head x, 8 and 11 are arm z, 19 is body bend, and 6
        // and 9 are arm x.
        float br = Mth.m_14031_(t * (float) (Math.PI * 2) * (0.42F + 0.9F * pant)) * (1 + 2.6F * pant);
        out.pose[3] += br * 1.3F;
        out.pose[0] -= br * 0.9F;
        out.pose[8] += (0.6F + br) * 1.6F;
        out.pose[11] -= (0.6F + br) * 1.6F;
        out.pose[19] += br * 1.5F;
        out.pose[6] -= br * 1.2F * pant;
        out.pose[9] -= br * 1.2F * pant;

        // tics: sacudidas bruscas de la cabeza, una por tramo, con valores pseudoaleatorios fijos
        float tics = scalar(sc.track("tics"), t, 0);
        if (tics > 0.001F) {
            float rate = 2.3F; // tics por segundo
            // Each slot lasts 1/2.3 s and blends from the previous slot's hashed value to its own.
            // Example: t = 1.0 gives t · rate = 2.3, so slot is 2, u is 0.3 and k is 1, meaning
            // the new value is already reached. At tics 1 the head yaw offset stays within ±26
            // degrees and roll within ±34.
            int slot = (int) Math.floor(t * rate);
            float u = t * rate - slot;
            float k = Math.min(1, u * 7); // llega al valor nuevo en 1/7 del tramo
            float ya = (h01(slot * 7 + 3) - 0.5F) * 2;
            float yb = (h01((slot - 1) * 7 + 3) - 0.5F) * 2;
            float ra = (h01(slot * 11 + 5) - 0.5F) * 2;
            float rb = (h01((slot - 1) * 11 + 5) - 0.5F) * 2;
            float yo = (yb + (ya - yb) * k) * 26 * tics;
            float ro = (rb + (ra - rb) * k) * 34 * tics;
            out.pose[1] += yo;
            out.pose[2] += ro;
            out.pose[8] += ro * 0.25F;
            out.pose[11] += ro * 0.25F;
        }

        out.lean = scalar(sc.track("inclina"), t, 0);
        out.bank = scalar(sc.track("ladeo"), t, 0);
        // flota: eleva el cuerpo con un leve vaivén
        out.hover = scalar(sc.track("flota"), t, 0);
        if (out.hover > 0.001F) {
            // The sway fades in with hover and reaches its full 0.06 blocks at hover 0.25.
            out.pos.y += out.hover + Mth.m_14031_(t * 3.4F) * 0.06F * Math.min(1, out.hover * 4);
        }
        // cabeza: gira hacia la cámara, con tope por eje
        float wh = scalar(sc.track("cabeza"), t, 0);
        if (wh > 0.001F) {
            // This needs out.cam and out.yaw already set above. The head height scales with the
            // clone's size.
            float hx = out.cam.x - out.pos.x, hy = out.cam.y - (out.pos.y + EYE_H * out.scale), hz = out.cam.z - out.pos.z;
            float relY = Mth.m_14036_(Mth.m_14177_(yawOf(hx, hz) - out.yaw), -70, 70);
            float relP = Mth.m_14036_(pitchOf(hx, hy, hz), -40, 40);
            out.pose[1] += relY * wh;
            out.pose[0] += (relP - out.pose[0] * 0.5F) * wh * 0.8F;
        }
        // pies al suelo solo con el clon cerca del suelo y erguido
        float stand = Math.max(0, 1 - Math.abs(out.tip) / 25);
        // This runs after breathing, tics and the head turn so the foot test sees the final pose.
        // stand scales the correction: tip 0 gives 1, tip 12.5 gives 0.5, and 25 degrees or more
        // gives 0.
        out.lift = up < 0.25F ? -footLift(out.pose) * out.scale * stand : 0;
        // base de los huesos, la usa point()
        base(out);

        out.alpha = scalar(sc.track("alfa"), t, 1);
        out.black = scalar(sc.track("negro"), t, 0);
        out.evil = scalar(sc.track("maldad"), t, 1);
        out.eyes = scalar(sc.track("ojos"), t, 0);
        out.smoke = scalar(sc.track("humo"), t, 0);
        out.aura = scalar(sc.track("aura"), t, 0);
        out.trails = scalar(sc.track("estelas"), t, 0);

        // cámara: giro sobre la vista del jugador (su cabeceo se desvanece en el primer segundo)
        // y, según "mirar", hacia la cara del clon
        Vector3f face = point(out, 0, 0, -4, -2);
        float gy = scalar(sc.track("giro"), t, 0, 1), gp = scalar(sc.track("giro"), t, 0, 2);
        // The player's own pitch fades linearly: it is full at t = 0, half at t = 0.5, and gone
        // from t = 1 on. The sum is kept within ±89 degrees.
        float ay = yaw + gy, ap = Mth.m_14036_(pitch * Math.max(0, 1 - t) + gp, -89, 89);
        float fy = yawOf(face.x - out.cam.x, face.z - out.cam.z);
        float fp = pitchOf(face.x - out.cam.x, face.y - out.cam.y, face.z - out.cam.z);
        float w = scalar(sc.track("mirar"), t, 0);
        float ly = ay + Mth.m_14177_(fy - ay) * w, lp = ap + (fp - ap) * w;
        out.camYaw = ly + scalar(sc.track("desvio"), t, 0, 1);
        out.camPitch = Mth.m_14036_(lp + scalar(sc.track("desvio"), t, 0, 2), -89, 89);
        out.roll = scalar(sc.track("roll"), t, 0);
        out.fov = scalar(sc.track("fov"), t, 1);

        // efectos de pantalla; temblor y un leve vaivén constante de la cámara
        out.shake = scalar(sc.track("temblor"), t, 0);
        out.dark = scalar(sc.track("oscuro"), t, 0);
        out.flash = scalar(sc.track("destello"), t, 0);
        out.grade = scalar(sc.track("tono"), t, 0);
        out.vignette = scalar(sc.track("vineta"), t, 0);
        out.glitch = scalar(sc.track("glitch"), t, 0);
        out.veins = scalar(sc.track("venas"), t, 0);
        if (out.shake > 0.001F) {
            out.camYaw += Mth.m_14031_(t * 53 + 2.3F) * 1.1F * out.shake;
            out.camPitch += Mth.m_14031_(t * 47 + 1.1F) * 1.1F * out.shake;
            out.roll += Mth.m_14031_(t * 61) * 2F * out.shake;
        }
        out.camYaw += Mth.m_14031_(t * 1.3F) * 0.35F + Mth.m_14031_(t * 2.9F + 0.7F) * 0.18F;
        out.camPitch += Mth.m_14031_(t * 1.7F + 1) * 0.25F;
        out.roll += Mth.m_14031_(t * 0.9F + 2) * 0.4F;

        // ópticos
        out.zoom = scalar(sc.track("zoom"), t, 0);
        // These defaults read eyes and glitch, so those must be set first. Example: eyes 1 gives
        // rays 0.55, and glitch 0.4 gives aberration 0.35.
        out.rays = scalar(sc.track("rayos"), t, Math.min(1, out.eyes) * 0.55F);
        out.aberration = scalar(sc.track("aberracion"), t, 0.15F + 0.5F * out.glitch);
        // foco en la cara del clon
        out.blur = scalar(sc.track("desenfoque"), t, 0.6F);
        out.focus = face.distance(out.cam);
        // espejo: [t, reflejo, grietas]
        if (sc.mirror != null) {
            out.mirrorAlpha = scalar(sc.mirror, t, 0, 1);
            out.mirrorCracks = scalar(sc.mirror, t, 0, 2);
        } else {
            out.mirrorCracks = 0;
            out.mirrorAlpha = 0;
        }
    }

    // ——— huesos ———

    /** Base de los huesos: posición, guiñada, inclinación, ladeo, tumbado, aplanado y escala. */
    static void base(Snap s) {
        // Order matters: position, body yaw, lean and bank about a point 1 block up, tip,
        // flattening along z, uniform scale, then the flip into model space. Angles are in
        // degrees, and 0.017453292 converts them to radians.
        s.base.identity()
                .translate(s.pos.x, s.pos.y + s.lift, s.pos.z)
                .rotateY((180 - s.yaw) * 0.017453292F);
        if (s.lean != 0 || s.bank != 0) {
            // inclina y ladea alrededor de un punto a 1 bloque de altura
            s.base.translate(0, 1, 0).rotateX(-s.lean * 0.017453292F).rotateZ(s.bank * 0.017453292F)
                    .translate(0, -1, 0);
        }
        s.base.rotateX(s.tip * 0.017453292F).scale(1, 1, s.flat).scale(s.scale)
                // espacio del modelo: ejes x e y invertidos
                .scale(-1, -1, 1).translate(0, -1.501F, 0);
    }

    /** Posición del pivote de un hueso, en px. */
    static float[] partPos(int i, float[] pose) {
        // los hombros siguen la guiñada del cuerpo
        float by = pose[4] * 0.017453292F;
        // Shoulders sit 5 px from the centre, turned with the body's y angle pose[4].
        if (i == 2) {
            return new float[]{-Mth.m_14089_(by) * 5, 2, Mth.m_14031_(by) * 5};
        }
        if (i == 3) {
            return new float[]{Mth.m_14089_(by) * 5, 2, -Mth.m_14031_(by) * 5};
        }
        // This returns the shared PIVOT row, so callers must not write into it.
        return PIVOT[i];
    }

    /**
     * Flexión del torso ({@code pose[19]}): gira alrededor de un eje a 0.375 bloques dentro del
     * marco del cuerpo; sin flexión devuelve la identidad.
     */
    static Matrix4f torso(float[] pose) {
        Matrix4f m = new Matrix4f();
        float b = pose[19];
        if (b == 0) {
            return m; // sin flexión
        }
        // q · bend · qᵀ applies the bend about the body's own x axis, 0.375 blocks up. Head and
        // arms get this through part(); legs do not.
        Matrix4f q = new Matrix4f().rotateZ(pose[5] * 0.017453292F)
                .rotateY(pose[4] * 0.017453292F)
                .rotateX(pose[3] * 0.017453292F);
        final float j = 0.375F;
        return m.mul(q)
                .translate(0, j, 0).rotateX(b * 0.017453292F).translate(0, -j, 0)
                .mul(new Matrix4f(q).transpose()); // q es rotación pura: la transpuesta es su inversa
    }

    /** Matriz de un hueso en espacio del modelo; cabeza y brazos siguen además la flexión del torso. */
    static Matrix4f part(int i, float[] pose) {
        float[] p = partPos(i, pose);
        Matrix4f m = new Matrix4f()
                .translate(p[0] / 16F, p[1] / 16F, p[2] / 16F)
                .rotateZ(pose[i * 3 + 2] * 0.017453292F)
                .rotateY(pose[i * 3 + 1] * 0.017453292F)
                .rotateX(pose[i * 3 + 0] * 0.017453292F);
        return (i == 0 || i == 2 || i == 3) ? torso(pose).mul(m) : m;
    }

    /** Punto de un hueso (px del modelo) al espacio de la escena. */
    static Vector3f point(Snap s, int part, float px, float py, float pz) {
        Vector4f v = new Matrix4f(s.base).mul(part(part, s.pose))
                .transform(new Vector4f(px / 16, py / 16, pz / 16, 1));
        return new Vector3f(v.x, v.y, v.z);
    }

    /** Hueco entre el pie más bajo y el suelo del modelo, en bloques. */
    static float footLift(float[] pose) {
        float low = -1e9F;
        for (int i = 4; i <= 5; i++) {
            Matrix4f m = part(i, pose);
            // flexión de la pierna
            float bend = pose[18 + i] * 0.017453292F;
            for (int s = -1; s <= 1; s += 2) { // los dos bordes del pie
                float dy = 6f, dz = s * 2f; // 6px por debajo de la articulación de la flexión
                float y = 6f + dy * Mth.m_14089_(bend) - dz * Mth.m_14031_(bend);
                float z = dy * Mth.m_14031_(bend) + dz * Mth.m_14089_(bend);
                Vector4f w = m.transform(new Vector4f(0, y / 16, z / 16, 1));
                low = Math.max(low, w.y);
            }
        }
        // The largest y is the lowest foot point, because model space has y pointing down (base()
        // flips it). A foot point at 1.5 blocks gives a gap of 0. One at 1.25 gives 0.25, and
        // evaluate turns that into lowering the body by 0.25 × scale.
        return 1.5F - low;
    }

    // ——— diálogo ———

    /** Resuelve {@code @escena} (estable por seed) y {@code @firma} (ponderada) en una clave de frase. */
    static String lineKey(Scene sc, String key, int seed) {
        if ("@escena".equals(key)) {
            // floorMod keeps negative seeds in range, and the same seed always picks the same
            // line.
            return sc.lines.isEmpty() ? "controlare" : sc.lines.get(Math.floorMod(seed, sc.lines.size()));
        }
        if ("@firma".equals(key)) {
            if (SIGNATURES.isEmpty()) {
                return "controlare";
            }
            int total = 0;
            for (int w : SIGNATURE_W) {
                total += w;
            }
            // Example with weights 3 and 1: the total is 4, an x of 0, 1 or 2 picks the first
            // signature, and 3 picks the second. floorMod keeps x in range even when seed * 7919
            // overflows.
            int x = Math.floorMod(seed * 7919, total);
            for (int i = 0; i < SIGNATURES.size(); i++) {
                if (x < SIGNATURE_W.get(i)) {
                    return SIGNATURES.get(i);
                }
                x -= SIGNATURE_W.get(i);
            }
            return SIGNATURES.get(0);
        }
        return key;
    }

    /** Hash determinista de un entero a [0,1). */
    static float h01(int i) {
        double x = Math.sin(i * 12.9898 + 78.233) * 43758.5453;
        // The same input always gives the same value, in [0, 1).
        return (float) (x - Math.floor(x));
    }
}
