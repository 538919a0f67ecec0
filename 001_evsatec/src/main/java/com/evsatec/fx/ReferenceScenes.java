package com.evsatec.fx;

import com.evsatec.EvsaTec;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Escenas de las transformaciones de referencia (UI, MUI, God, Blue): que forma las dispara, su
 * paleta, sus fases y las pistas que leen la camara, el aura, el morph, la pantalla y los efectos.
 *
 * <p>Se leen una vez de {@code assets/evsatec/cinematic/reference/scenes.json}, junto a
 * {@code palettes.json}: un objeto {nombre: escena} o una lista de escenas. Cada escena:
 * <pre>
 * { "paleta": "instinto_sinal",
 *   "formas": [ { "grupo": "ultra_instinct", "forma": "sign", "stack": false } ],   // o "grupo:forma"
 *   "fases": [ { "nome": "acumulo", "dur": 6.0 }, { "nome": "revelacao", "dur": 3.5 } ],
 *   "fasesCurto": [ { "nome": "revelacao", "dur": 2.0 } ],                         // opcional
 *   "morph": { "cabelo": { "acumulo": [0, 1], "revelacao": 1 } },                  // pistas por fase
 *   "tela": {...}, "camera": {...}, "sons": [...], "fx": [...], ... }
 * </pre>
 * En la fase {@code acumulo} las ventanas "de"/"ate" van en fraccion de la fase (0..1); en las
 * demas, en segundos (ver {@link Phase#coordinate()}).
 */
public final class ReferenceScenes {

    private ReferenceScenes() {}

    /** Donde viven las escenas. */
    static final String RESOURCE = "/assets/evsatec/cinematic/reference/scenes.json";
    /** La fase de carga, cuyas ventanas se escriben normalizadas. */
    static final String BUILD_UP = "acumulo";

    /** Larga (toda la cinematica, con musica) o corta (solo el final). */
    public enum Presentation { LONG, SHORT }

    /**
     * Un instante de la escena: la fase, el tiempo dentro de ella y su duracion (segundos), y su
     * posicion en la lista.
     */
    public record Phase(String name, double time, double duration, int index) {
        /**
         * La coordenada con que se comparan "de"/"ate": en {@code acumulo} la fraccion 0..1 de la
         * fase; en las demas, los segundos.
         */
        public double coordinate() {
            return BUILD_UP.equals(name) ? time / Math.max(0.0001, duration) : time;
        }

        /** 0..1 dentro de la fase. */
        public double progress() {
            return Math.max(0, Math.min(1, time / Math.max(0.0001, duration)));
        }
    }

    private record Step(String name, double duration) {}

    /** Una escena leida. {@code data} es el JSON entero, para las claves propias de cada capa. */
    public static final class Scene {
        public final String name;
        public final JsonObject data;
        public final String palette;
        private final List<Step> longSteps;
        private final List<Step> shortSteps;

        Scene(String name, JsonObject data) {
            this.name = name;
            this.data = data;
            this.palette = str(data, "paleta", "deus");
            this.longSteps = steps(arr(data, "fases"));
            List<Step> s = steps(arr(data, "fasesCurto"));
            if (s.isEmpty()) {
                // Without its own short list, the short cut drops the build-up.
                for (Step st : longSteps) if (!BUILD_UP.equals(st.name())) s.add(st);
                if (s.isEmpty()) s = longSteps;
            }
            this.shortSteps = s;
        }

        private static List<Step> steps(JsonArray a) {
            List<Step> out = new ArrayList<>();
            for (JsonElement e : a) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                String n = str(o, "nome", "");
                if (!n.isEmpty()) out.add(new Step(n, Math.max(0.05, num(o, "dur", 1.0))));
            }
            return out;
        }

        private List<Step> steps(Presentation p) {
            return p == Presentation.SHORT ? shortSteps : longSteps;
        }

        /** Duracion total (segundos) de una presentacion. */
        public double length(Presentation p) {
            double t = 0;
            for (Step s : steps(p)) t += s.duration();
            return t;
        }

        /**
         * La presentacion que cabe en {@code durationTicks}: la larga si la duracion queda mas
         * cerca de la larga que de la corta.
         */
        public Presentation presentation(int durationTicks) {
            double seconds = durationTicks / 20.0;
            double lo = length(Presentation.SHORT), hi = length(Presentation.LONG);
            return seconds >= (lo + hi) * 0.5 ? Presentation.LONG : Presentation.SHORT;
        }

        /** La fase a los {@code seconds} de empezada la escena; pasado el final, la ultima fase quieta. */
        public Phase phase(double seconds, Presentation p) {
            List<Step> steps = steps(p);
            if (steps.isEmpty()) return new Phase("", Math.max(0, seconds), 1.0, 0);
            double start = 0;
            double t = Math.max(0, seconds);
            for (int i = 0; i < steps.size(); i++) {
                Step s = steps.get(i);
                if (t < start + s.duration()) return new Phase(s.name(), t - start, s.duration(), i);
                start += s.duration();
            }
            Step last = steps.get(steps.size() - 1);
            return new Phase(last.name(), last.duration(), last.duration(), steps.size() - 1);
        }

        /**
         * El valor de la pista {@code data[group][key]} en la fase. Una pista es un numero fijo o
         * un objeto por fase ({fase: curva}); en una fase sin valor se mantiene el final de la
         * ultima fase anterior que lo tenga, y si no hay ninguna, {@code def}.
         */
        public double track(String group, String key, Phase phase, double def) {
            JsonElement t = obj(data, group).get(key);
            if (t == null || t.isJsonNull()) return def;
            if (!t.isJsonObject()) return curve(t, phase.progress(), phase.time(), def);
            JsonObject byPhase = t.getAsJsonObject();
            JsonElement own = byPhase.get(phase.name());
            if (own != null) return curve(own, phase.progress(), phase.time(), def);
            // Hold the end value of the latest earlier phase that defines the track.
            List<Step> steps = phase.index() < longSteps.size() && longSteps.get(phase.index()).name().equals(phase.name())
                    ? longSteps : shortSteps;
            for (int i = Math.min(phase.index(), steps.size()) - 1; i >= 0; i--) {
                JsonElement prev = byPhase.get(steps.get(i).name());
                if (prev != null) return curve(prev, 1.0, steps.get(i).duration(), def);
            }
            return def;
        }
    }

    // ------------------------------------------------------------------ catalogo

    private static List<Scene> scenes;

    private static synchronized List<Scene> scenes() {
        if (scenes == null) scenes = load();
        return scenes;
    }

    private static List<Scene> load() {
        List<Scene> out = new ArrayList<>();
        try (InputStream in = ReferenceScenes.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                EvsaTec.LOGGER.warn("[DB Galaxy] No reference scenes ({} missing): the DMZ transformations are used", RESOURCE);
                return out;
            }
            JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            if (root.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonObject()) out.add(new Scene(e.getKey(), e.getValue().getAsJsonObject()));
                }
            } else if (root.isJsonArray()) {
                int i = 0;
                for (JsonElement e : root.getAsJsonArray()) {
                    if (!e.isJsonObject()) continue;
                    out.add(new Scene(str(e.getAsJsonObject(), "nome", "cena" + i++), e.getAsJsonObject()));
                }
            }
        } catch (Exception | LinkageError e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] Could not read the reference scenes: {}", e.toString());
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * La escena de la forma {@code group}/{@code form} (sin distinguir mayusculas), o null. Una
     * forma que declara "stack" solo calza con ese tipo de forma.
     */
    @Nullable
    public static Scene find(boolean stack, @Nullable String group, @Nullable String form) {
        if (group == null || form == null || group.isEmpty() || form.isEmpty()) return null;
        for (Scene s : scenes()) {
            for (JsonElement e : arr(s.data, "formas")) {
                String g, f;
                Boolean st = null;
                if (e.isJsonPrimitive()) {
                    String v = e.getAsString();
                    int c = v.indexOf(':');
                    if (c <= 0) continue;
                    g = v.substring(0, c);
                    f = v.substring(c + 1);
                } else if (e.isJsonObject()) {
                    JsonObject o = e.getAsJsonObject();
                    g = str(o, "grupo", "");
                    f = str(o, "forma", "");
                    if (o.has("stack") && o.get("stack").isJsonPrimitive()) st = o.get("stack").getAsBoolean();
                } else {
                    continue;
                }
                if (st != null && st != stack) continue;
                if (g.equalsIgnoreCase(group) && f.equalsIgnoreCase(form)) return s;
            }
        }
        return null;
    }

    // -------------------------------------------------------------- lectura JSON

    /** Numero (o texto numerico) de {@code o[key]}; lo demas da {@code def}. */
    public static double num(@Nullable JsonObject o, String key, double def) {
        if (o == null) return def;
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return def;
        try {
            double v = e.getAsDouble();
            return Double.isFinite(v) ? v : def;
        } catch (RuntimeException ex) {
            return def;
        }
    }

    /** Texto de {@code o[key]}, o {@code def}. */
    public static String str(@Nullable JsonObject o, String key, String def) {
        if (o == null) return def;
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    /** El objeto {@code o[key]}; vacio si no hay o no es un objeto (nunca null). */
    public static JsonObject obj(@Nullable JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** La lista {@code o[key]}; vacia si no hay o no es una lista (nunca null). */
    public static JsonArray arr(@Nullable JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /** La curva {@code o[key]} en {@code t} (0..1); ver {@link #curve}. */
    public static double range(@Nullable JsonObject o, String key, double t, double def) {
        return o == null ? def : curve(o.get(key), t, t, def);
    }

    /**
     * Evalua una curva en {@code u} (0..1) o {@code seconds}:
     * <ul>
     *   <li>un numero: fijo;</li>
     *   <li>[a, b, c...]: tramos iguales en u;</li>
     *   <li>[[u, v], ...]: claves en u, lineales entre ellas;</li>
     *   <li>{"de": a, "ate": b, "ease": "in|out|inout|suave"}: de a hasta b;</li>
     *   <li>{"segundos": [[s, v], ...]}: claves en segundos.</li>
     * </ul>
     * Lo que no se entiende da {@code def}.
     */
    public static double curve(@Nullable JsonElement c, double u, double seconds, double def) {
        if (c == null || c.isJsonNull()) return def;
        try {
            if (c.isJsonPrimitive()) return c.getAsJsonPrimitive().isNumber() ? c.getAsDouble() : def;
            if (c.isJsonArray()) return keys(c.getAsJsonArray(), clamp01(u), def);
            if (c.isJsonObject()) {
                JsonObject o = c.getAsJsonObject();
                if (o.has("segundos") && o.get("segundos").isJsonArray()) {
                    return keys(o.getAsJsonArray("segundos"), seconds, def);
                }
                double k = ease(str(o, "ease", "linear"), clamp01(u));
                return lerp(num(o, "de", def), num(o, "ate", num(o, "de", def)), k);
            }
        } catch (RuntimeException ignored) {
            // A malformed curve counts as absent.
        }
        return def;
    }

    /** Lista de valores parejos o de claves [x, v], evaluada en x. */
    private static double keys(JsonArray a, double x, double def) {
        int n = a.size();
        if (n == 0) return def;
        if (a.get(0).isJsonArray()) {
            double px = 0, pv = def;
            for (int i = 0; i < n; i++) {
                JsonArray k = a.get(i).getAsJsonArray();
                double kx = k.get(0).getAsDouble(), kv = k.get(1).getAsDouble();
                if (i == 0 && x <= kx) return kv;
                if (x <= kx) return lerp(pv, kv, (x - px) / Math.max(1e-9, kx - px));
                px = kx;
                pv = kv;
            }
            return pv;
        }
        if (n == 1) return a.get(0).getAsDouble();
        double f = clamp01(x) * (n - 1);
        int i = Math.min(n - 2, (int) Math.floor(f));
        return lerp(a.get(i).getAsDouble(), a.get(i + 1).getAsDouble(), f - i);
    }

    private static double ease(String name, double k) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "inout", "suave" -> k * k * (3 - 2 * k);
            case "out" -> 1 - (1 - k) * (1 - k);
            case "in" -> k * k;
            default -> k;
        };
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : Math.min(1, v);
    }
}
