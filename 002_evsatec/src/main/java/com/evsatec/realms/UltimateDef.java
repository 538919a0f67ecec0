/*
 * Turns one ultimate-attack entry of a data pack into an UltimateDef, reading each field through
 * RealmDef helpers that clamp numbers to ranges and fall back to defaults. Timeline entries whose
 * type is in SERVER_TYPES become SEv records, which are capped, dropped if they start after the
 * end, and sorted by start tick. Every other entry is wrapped in a synthetic style object, and
 * StyleDef.parse turns it into the scene JSON. QTE moments and arrows are read separately by qte,
 * after the duration is known. Problems are appended as readable messages to an optional list
 * instead of being thrown; parse returns null only when the sanitized id is empty.
 */
package com.evsatec.realms;

import com.evsatec.styles.StyleDef;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Un ULTIMATE del data-pack: el ataque definitivo entero en un objeto. Dos mundos en el mismo
 * timeline: los EVENTOS DE SERVIDOR (hit, dash, freeze, zone, heal, invulnerable, pose, command)
 * y el resto, que va a la ESCENA. Encima, los QTE: momentos y flechas (W↑ D→ S↓ A←).
 */
public final class UltimateDef {
    /**
     * Once this many server events are kept, further server entries are skipped with no message,
     * and they do not go to the scene either.
     */
    public static final int MAX_EVENTS = 64;
    /**
     * This set decides the split: any other type, including an empty or unknown one, is passed to
     * the scene.
     */
    public static final Set<String> SERVER_TYPES = Set.of("hit", "dash", "freeze", "zone", "heal",
            "invulnerable", "pose", "command");
    /**
     * An unknown hit shape is reported and replaced by target.
     */
    public static final Set<String> HIT_SHAPES = Set.of("target", "area", "cone", "line");
    /**
     * With the id capped at 28 characters, the scene id is at most 32.
     */
    public static final String SCENE_PREFIX = "ult_";

    /** Evento de servidor con sus campos; cada tipo lee y usa los suyos. */
    public static final class SEv {
        public String type = "";
        /**
         * Start and length of the event, both in ticks (seconds times 20).
         */
        public int at, dur;
        // hit
        public String shape = "target";
        /**
         * These defaults stay only for types that do not read the field; freeze, zone and command
         * overwrite radius with their own defaults.
         */
        public float radius = 3f, range = 6f, angle = 90f, power = 1f;
        public int hits = 1, every = 3;
        public float stun, knock, up;
        public boolean pull, around;
        // dash
        public String to = "target";
        public float distance = 4f;
        // freeze/zone/heal
        public float slow = 0.5f, weaken, drain, hp, ki;
        public boolean noFly;
        // pose
        public String anim = "";
        public boolean hold = true, stop;
        // command
        public String command = "";
        public boolean forEachTarget;
    }

    public String id = "", name = "", description = "";
    public String rarity = "legendaria";
    public String icon = "minecraft:nether_star";
    // "unlock": "owned"/"comprado"/"tener" = solo quien lo tiene; price = precio.
    public boolean ownedOnly = false;
    /**
     * Read as a float clamped to 0..10,000,000 and truncated, so 12.9 becomes 12.
     */
    public long price = 0;

    // requires: los sets o las armas que lo desbloquean.
    public final List<String> sets = new ArrayList<>();
    public int pieces = 0;
    public final List<String> weapons = new ArrayList<>();

    // Secuencia de teclas que lo activa (vacía = solo con el número del espacio).
    public String input = "";
    /**
     * 1200 ticks is the default 60 seconds times 20.
     */
    public int cooldownTicks = 1200;
    public float kiCost = 0.3f;
    public boolean needsTarget = false;
    public float range = 12f;
    public boolean lockCaster = true;
    public int stage = -1;                      // -1 = sin "stage" en el archivo

    // Duración del ultimate en ticks.
    public int ticks = 120;
    /**
     * Packed 0xRRGGBB values; they match the hex fallbacks used in parse.
     */
    public int primary = 0xE01020, secondary = 0x120006;

    /** Los eventos de servidor ordenados por tiempo. */
    public final List<SEv> serverEvents = new ArrayList<>();
    /** QTE: ticks en que sale una flecha; keys = las flechas (0 a 3). */
    public final List<Integer> qteAt = new ArrayList<>();
    public final List<Integer> qteKeys = new ArrayList<>();
    /** Ventana del remate en ticks (-1 = sin "finisher"). */
    public int qteFinisher = -1;
    /** "qte": false apaga los QTE. */
    public boolean qteOff = false;
    /** La ESCENA ya parseada por StyleDef (null si no se pudo parsear). */
    @org.jetbrains.annotations.Nullable public JsonObject scene;

    public static @org.jetbrains.annotations.Nullable UltimateDef parse(JsonObject o,
                                                                       @org.jetbrains.annotations.Nullable List<String> problems) {
        UltimateDef d = new UltimateDef();
        // Trims, lowercases and replaces each character outside a-z, 0-9 and _ with an underscore,
        // so "Big Bang!" becomes "big_bang_".
        String rawId = RealmDef.str(o, "id", "").trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]", "_");
        // The replacement keeps the length, so this is empty only when the trimmed text was empty.
        if (rawId.isEmpty()) {
            if (problems != null) problems.add("sin \"id\"");
            return null;
        }
        // El id se recorta a 28 caracteres; la escena lo lleva con el prefijo "ult_".
        d.id = rawId.length() > 28 ? rawId.substring(0, 28) : rawId;
        // The name falls back to the sanitized id.
        d.name = RealmDef.clip(RealmDef.str(o, "name", d.id), 48);
        d.description = RealmDef.clip(RealmDef.str(o, "description", ""), 240);
        d.rarity = RealmDef.str(o, "rarity", "legendaria").toLowerCase(Locale.ROOT);
        // An unknown rarity is silently reset to the default.
        if (!StyleDef.RARITIES.contains(d.rarity)) d.rarity = "legendaria";
        d.icon = RealmDef.clip(RealmDef.str(o, "icon", "minecraft:nether_star"), 80);
        String unlock = RealmDef.str(o, "unlock", "gear").toLowerCase(Locale.ROOT);
        d.ownedOnly = unlock.equals("owned") || unlock.equals("comprado") || unlock.equals("tener");
        d.price = (long) RealmDef.flt(o, "price", 0, 0, 10_000_000);

        JsonObject req = RealmDef.obj(o, "requires");
        if (req == null) {
            if (problems != null) problems.add("sin \"requires\" (el set o el arma que lo desbloquea): nadie lo puede usar");
        } else {
            // Singular and plural keys feed the same lists; add drops duplicates, so "set" and
            // "sets" can both be used.
            names(req, "set", d.sets);
            names(req, "sets", d.sets);
            names(req, "weapon", d.weapons);
            names(req, "weapons", d.weapons);
            d.pieces = (int) RealmDef.flt(req, "pieces", 0, 0, 8);
            // This is only a warning: the definition is still returned, with empty requirement
            // lists.
            if (d.sets.isEmpty() && d.weapons.isEmpty() && problems != null)
                problems.add("\"requires\" no dice set ni weapon: nadie lo puede usar");
        }

        d.input = UltInput.parse(RealmDef.str(o, "input", ""));
        // An empty input is reported but kept.
        if (d.input.isEmpty() && problems != null)
            problems.add("\"input\" vacio o con teclas que no se entienden (W A S D, clic, clic_derecho, salto; hasta 8): solo sale con el numero del espacio");
        // Seconds become ticks: the default 60 gives 1200, and the 3600 cap gives 72000.
        d.cooldownTicks = Math.round(RealmDef.flt(o, "cooldown", 60, 0, 3600) * 20);
        d.kiCost = RealmDef.flt(o, "ki_cost", 0.3f, 0, 1);
        d.needsTarget = RealmDef.bool(o, "needs_target", false);
        d.range = RealmDef.flt(o, "range", 12, 2, 48);
        d.lockCaster = RealmDef.bool(o, "lock_caster", true);
        // stage stays -1 unless the key exists; then true gives 1 and false gives 0.
        if (o.has("stage")) d.stage = RealmDef.bool(o, "stage", true) ? 1 : 0;

        // Clamped to 0.5..20 seconds, that is 10..400 ticks; the default 6 gives 120.
        d.ticks = Math.round(RealmDef.flt(o, "seconds", 6, 0.5f, 20) * 20);
        JsonObject colors = RealmDef.obj(o, "colors");
        if (colors != null) {
            // Colors change only when a "colors" object is present; a missing key inside it falls
            // back to the default.
            d.primary = StyleDef.rgb(RealmDef.str(colors, "primary", "#E01020"), 0xE01020);
            d.secondary = StyleDef.rgb(RealmDef.str(colors, "secondary", "#120006"), 0x120006);
        }

        JsonArray tl = RealmDef.arr(o, "timeline");
        JsonArray sceneTl = new JsonArray();
        if (tl != null) {
            // i counts every element, non-objects included, so "momento i" in messages is the
            // 1-based position in the original array.
            int i = 0;
            for (JsonElement e : tl) {
                i++;
                if (!e.isJsonObject()) continue;
                JsonObject ev = e.getAsJsonObject();
                String type = RealmDef.str(ev, "type", "").toLowerCase(Locale.ROOT);
                if (SERVER_TYPES.contains(type)) {
                    // The cap is checked before parsing, so an entry past the limit is neither
                    // validated nor reported.
                    if (d.serverEvents.size() >= MAX_EVENTS) continue;
                    SEv se = serverEvent(type, ev, problems, "momento " + i);
                    if (se == null) continue;
                    // An event must start strictly before the end: with seconds 6 (120 ticks),
                    // "at": 6 rounds to 120 and is dropped.
                    if (se.at >= d.ticks) {
                        if (problems != null) problems.add("momento " + i + " (" + type
                                + ") empieza despues del final (seconds): no se usa");
                        continue;
                    }
                    d.serverEvents.add(se);
                } else sceneTl.add(ev); // el resto va a la escena
            }
        }
        // List.sort is stable, so events with the same start tick keep their timeline order.
        d.serverEvents.sort((a, b) -> Integer.compare(a.at, b.at));

        // Must run after d.ticks is set, because QTE moments are checked against the duration.
        qte(o, d, problems);

        // La escena: los momentos que no son de servidor, con la duración del ultimate.
        JsonObject scene = new JsonObject();
        // The scene is built as a full style definition so StyleDef applies its own checks; it is
        // free, and its short version covers the whole ultimate.
        scene.addProperty("id", SCENE_PREFIX + d.id);
        scene.addProperty("name", d.name);
        scene.addProperty("price", 0);
        JsonObject sc = new JsonObject();
        sc.addProperty("primary", StyleDef.hex(d.primary));
        sc.addProperty("secondary", StyleDef.hex(d.secondary));
        scene.add("colors", sc);
        scene.addProperty("seconds", d.ticks / 20f);
        scene.addProperty("shortStart", 0);
        scene.addProperty("shortSeconds", d.ticks / 20f);
        scene.add("timeline", sceneTl);
        List<String> sceneProblems = new ArrayList<>();
        // Scene problems get an "escena: " prefix; if StyleDef rejects the scene, scene is null
        // but the definition is still returned.
        StyleDef sd = StyleDef.parse(scene, sceneProblems);
        if (problems != null) for (String p : sceneProblems) problems.add("escena: " + p);
        d.scene = sd == null ? null : sd.toJson();
        return d;
    }

    /** "qte": objeto { "at": [segundos…], "keys": "W D S A", "finisher": s } o false. */
    private static void qte(JsonObject o, UltimateDef d,
                            @org.jetbrains.annotations.Nullable List<String> problems) {
        // With no "qte" key, qteOff stays false and no moments or arrows are added.
        if (!o.has("qte")) return;
        JsonElement q = o.get("qte");
        // true leaves qteOff false and adds nothing, the same as an absent key.
        if (q.isJsonPrimitive() && q.getAsJsonPrimitive().isBoolean()) {
            d.qteOff = !q.getAsBoolean(); // false apaga los QTE
            return;
        }
        if (!q.isJsonObject()) {
            if (problems != null) problems.add("\"qte\" tiene que ser false o un objeto "
                    + "({\"at\": [...], \"keys\": \"W D S A\"})");
            return;
        }
        JsonObject qo = q.getAsJsonObject();
        JsonArray at = RealmDef.arr(qo, "at");
        if (at != null) for (JsonElement e : at) {
            // Non-numeric entries are skipped without a message.
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) continue;
            // Seconds are rounded to ticks: 1.26 s gives 25.2, which rounds to 25.
            int t = Math.round(e.getAsFloat() * 20);
            if (t < 0 || t >= d.ticks) {
                if (problems != null) problems.add("qte.at " + e.getAsFloat()
                        + " s queda fuera del ultimate (0 a seconds): no se usa");
                continue;
            }
            // Duplicates after rounding are dropped, so 1.0 and 1.02 (both 20) count once; beyond
            // 16 moments, the extra ones are ignored silently.
            if (!d.qteAt.contains(t) && d.qteAt.size() < 16) d.qteAt.add(t);
        }
        d.qteAt.sort(Integer::compare);
        // keys: texto separado por espacios o comas, o un array.
        if (qo.has("keys")) {
            JsonElement k = qo.get("keys");
            List<String> tokens = new ArrayList<>();
            // Splits on runs of whitespace or commas, so "W, D  S" gives W, D, S; an empty string
            // gives one blank token, which is skipped below.
            if (k.isJsonPrimitive()) for (String s : k.getAsString().trim().split("[\\s,]+")) tokens.add(s);
            else if (k.isJsonArray()) for (JsonElement e : k.getAsJsonArray())
                if (e.isJsonPrimitive()) tokens.add(e.getAsString());
            for (String tk : tokens) {
                if (tk.isBlank()) continue;
                int dir = arrow(tk);
                if (dir < 0) {
                    if (problems != null) problems.add("qte.keys: \"" + tk
                            + "\" no es una flecha (W A S D, arriba, abajo, izquierda, derecha)");
                    continue;
                }
                // Arrows are capped at 16 separately from moments; their count is not matched
                // against qteAt.
                if (d.qteKeys.size() < 16) d.qteKeys.add(dir);
            }
        }
        if (qo.has("finisher"))
            d.qteFinisher = Math.round(RealmDef.flt(qo, "finisher", 0, 0, 20) * 20);
    }

    /** La flecha (W/↑=0, D/→=1, S/↓=2, A/←=3) o -1. */
    public static int arrow(String s) {
        // Matching trims and ignores case; it accepts letters, English and Spanish words, arrow
        // symbols or the digit itself.
        return switch (s.trim().toLowerCase(Locale.ROOT)) {
            case "w", "up", "arriba", "↑", "0" -> 0;
            case "d", "right", "derecha", "→", "1" -> 1;
            case "s", "down", "abajo", "↓", "2" -> 2;
            case "a", "left", "izquierda", "←", "3" -> 3;
            default -> -1;
        };
    }

    /**
     * Accepts a single string or an array; non-primitive array items and other JSON types are
     * ignored without a message.
     */
    private static void names(JsonObject o, String k, List<String> out) {
        if (!o.has(k)) return;
        JsonElement e = o.get(k);
        if (e.isJsonPrimitive()) add(out, e.getAsString());
        else if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray())
            if (x.isJsonPrimitive()) add(out, x.getAsString());
    }

    private static void add(List<String> out, String s) {
        String n = s.trim().toLowerCase(Locale.ROOT);
        // Se guarda el nombre sin la extensión ".bbmodel".
        if (n.endsWith(".bbmodel")) n = n.substring(0, n.length() - 8);
        // A bare ".bbmodel" becomes empty here and is skipped.
        if (!n.isEmpty() && !out.contains(n)) out.add(n);
    }

    private static @org.jetbrains.annotations.Nullable SEv serverEvent(
            String type, JsonObject o, @org.jetbrains.annotations.Nullable List<String> problems, String where) {
        SEv e = new SEv();
        e.type = type;
        // at is clamped to 0..20 s and seconds to 0..60 s before the conversion to ticks; types
        // without their own default keep a length of 0.
        e.at = Math.round(RealmDef.flt(o, "at", 0, 0, 20) * 20);
        e.dur = Math.round(RealmDef.flt(o, "seconds", 0, 0, 60) * 20);
        switch (type) {
            case "hit" -> {
                e.shape = RealmDef.str(o, "shape", "target").toLowerCase(Locale.ROOT);
                if (!HIT_SHAPES.contains(e.shape)) {
                    if (problems != null) problems.add(where + ": hit.shape \"" + e.shape
                            + "\" no existe (target, area, cone, line): se usa target");
                    e.shape = "target";
                }
                e.radius = RealmDef.flt(o, "radius", 3, 0.5f, 48);
                e.range = RealmDef.flt(o, "range", 6, 0.5f, 48);
                e.angle = RealmDef.flt(o, "angle", 90, 5, 360);
                e.power = RealmDef.flt(o, "power", 1, 0, 50);
                // Counts are truncated after clamping, so 2.9 hits gives 2.
                e.hits = (int) RealmDef.flt(o, "hits", 1, 1, 30);
                e.every = (int) RealmDef.flt(o, "every", 3, 1, 40);
                e.stun = RealmDef.flt(o, "stun", 0, 0, 10);
                // A negative knock is allowed, down to -4.
                e.knock = RealmDef.flt(o, "knock", 0, -4, 8);
                e.up = RealmDef.flt(o, "up", 0, -2, 4);
                e.pull = RealmDef.bool(o, "pull", false);
                // Only "target" (any case) centers the hit on the target; every other value means
                // the caster.
                e.around = RealmDef.str(o, "center", "self").equalsIgnoreCase("target");
            }
            case "dash" -> {
                e.to = RealmDef.str(o, "to", "target").toLowerCase(Locale.ROOT);
                // An unknown dash destination becomes forward, even though an absent "to" defaults
                // to target.
                if (!Set.of("target", "behind", "forward", "back", "up").contains(e.to)) {
                    if (problems != null) problems.add(where + ": dash.to \"" + e.to
                            + "\" no existe (target, behind, forward, back, up): se usa forward");
                    e.to = "forward";
                }
                e.distance = RealmDef.flt(o, "distance", 4, 0, 32);
                e.up = RealmDef.flt(o, "up", 0, -8, 16);
            }
            case "freeze" -> {
                e.radius = RealmDef.flt(o, "radius", 8, 0.5f, 48);
                // A length of 0 means the 60-tick (3 s) default.
                e.dur = Math.max(1, e.dur == 0 ? 60 : e.dur);
                e.around = RealmDef.str(o, "center", "self").equalsIgnoreCase("target");
            }
            case "zone" -> {
                e.radius = RealmDef.flt(o, "radius", 10, 1, 48);
                // A length of 0 means the 120-tick (6 s) default.
                e.dur = Math.max(1, e.dur == 0 ? 120 : e.dur);
                e.slow = RealmDef.flt(o, "slow", 0.5f, 0, 1);
                e.weaken = RealmDef.flt(o, "weaken", 0, 0, 1);
                e.drain = RealmDef.flt(o, "ki_drain", 0, 0, 0.5f);
                e.noFly = RealmDef.bool(o, "no_fly", false);
            }
            case "heal" -> {
                e.hp = RealmDef.flt(o, "hp", 0, 0, 1);
                e.ki = RealmDef.flt(o, "ki", 0, 0, 1);
            }
            // A length of 0 means the 40-tick (2 s) default.
            case "invulnerable" -> e.dur = Math.max(1, e.dur == 0 ? 40 : e.dur);
            case "pose" -> {
                e.anim = RealmDef.clip(RealmDef.str(o, "anim", ""), 96);
                e.hold = RealmDef.bool(o, "hold", true);
                e.stop = RealmDef.bool(o, "stop", false);
                // A pose with stop true is valid without an animation; otherwise the event is
                // reported and dropped.
                if (e.anim.isEmpty() && !e.stop) {
                    if (problems != null) problems.add(where + ": pose sin \"anim\"");
                    return null;
                }
            }
            case "command" -> {
                e.command = RealmDef.clip(RealmDef.str(o, "command", ""), 256).trim();
                // A single leading slash is removed.
                if (e.command.startsWith("/")) e.command = e.command.substring(1);
                // Unless given explicitly, running once per target defaults to true when the text
                // contains {target}.
                e.forEachTarget = RealmDef.bool(o, "for_each_target", e.command.contains("{target}"));
                e.radius = RealmDef.flt(o, "radius", 10, 0.5f, 48);
                // Checked after the slash is removed, so a command of just "/" is rejected.
                if (e.command.isEmpty()) {
                    if (problems != null) problems.add(where + ": command vacio");
                    return null;
                }
            }
            // Returns null for types without a case; parse passes only SERVER_TYPES entries, and
            // each of them has a case.
            default -> { return null; }
        }
        return e;
    }

    /** Resumen corto para listas. */
    public JsonObject summary() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("description", description);
        o.addProperty("rarity", rarity);
        o.addProperty("icon", icon);
        o.addProperty("input", input);
        // Cooldown goes back to seconds: 1200 ticks gives 60.0.
        o.addProperty("cooldown", cooldownTicks / 20f);
        o.addProperty("ki_cost", kiCost);
        o.addProperty("color", StyleDef.hex(primary));
        return o;
    }
}
