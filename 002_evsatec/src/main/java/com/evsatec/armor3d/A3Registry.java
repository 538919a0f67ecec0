package com.evsatec.armor3d;

import com.evsatec.styles.StyleDef;
import com.evsatec.util.GalaxyColors;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * El registro de armor3d: que item (id + CustomModelData) usa que modelo 3D y como, mas los
 * juegos de animaciones de los sets y las armas, los movesets, los movimientos extra (pesados y
 * carga) y los personajes y movimientos de combo.
 *
 * <p>Se lee de los {@code armor3d/registry.json} / {@code registry2.json} de los texturepacks y
 * del paquete del servidor, en orden: lo que llega despues pisa lo anterior (misma clave de
 * entrada, mismo modelo, mismo nombre). Formato (todas las secciones son opcionales; las claves
 * valen en snake_case o camelCase):
 * <pre>
 * {
 *   "defaults": { "uv_mode": "auto", "replace": true, ... },      // para las entradas sin ese campo
 *   "entries": [ { "item": "minecraft:diamond_helmet", "cmd": 1001, "model": "saiyan",
 *                  "piece": "helmet", "animation": "idle", "hide_groups": ["capa"], ... } ],
 *   "set_animations":    { "saiyan": { "attack": "golpe", "fly": "vuelo", "aura": {...} } },
 *   "weapon_animations": { "katana": { "pack": "animaciones/espada", "attacks": ["a1", "a2"],
 *                                      "hit_fx": [...], "trail": true, "heavy": [...], "charge": {...} } },
 *   "movesets":          { "lanza": { "items": ["@trident"], "attacks": [...], "heavy": [...] } },
 *   "animation_packs":   ["animaciones/base"],
 *   "combo_extras":      { "clon": { "model": "saiyan", "copies": 2, ... } },
 *   "combo_moves":       { "tajo": { "name": "Tajo", "from": ["weapon:katana"] } }
 * }
 * </pre>
 * Un archivo que es un arreglo se lee como la lista de entradas. Los problemas no cortan la
 * lectura: quedan en {@link Parsed#warnings}.
 */
public final class A3Registry {

    private A3Registry() {}

    /** Palabras de grupos que son cola (para ocultarla cuando el jugador ya muestra la suya). */
    public static final Set<String> TAIL_WORDS = Set.of("tail", "tails", "cola", "colas", "rabo");
    /** Palabras de grupos que son pelo. */
    public static final Set<String> HAIR_WORDS = Set.of("hair", "hairs", "pelo", "pelos", "cabello",
            "cabellos", "mechon", "mechones", "flequillo", "bangs", "fringe", "ponytail", "coleta", "trenza");

    /** Piezas validas de una entrada. */
    private static final Set<String> PIECES = Set.of("helmet", "chestplate", "leggings", "boots",
            "full", "back", "held");

    // ------------------------------------------------------------------ tipos

    /** Una entrada: el item con su CustomModelData y el modelo 3D que lo dibuja. */
    public record Entry(String item, int cmd, String model, String piece, boolean replace, String uvMode,
                        String source, @Nullable String animation, float animationSpeed,
                        @Nullable Held held, boolean withBoots, String tailMode, String hairGroupsMode,
                        @Nullable Boolean keepHair, String[] hideGroups, String @Nullable [] glow,
                        String gui, @Nullable String icon, boolean fit,
                        float[] offset, float @Nullable [] pivot, float[] rotation, float[] scale) {
        /** "item#cmd", la clave con la que se busca la entrada. */
        public String key() { return A3Registry.key(item, cmd); }

        /** True si la pieza es un arma o item en la mano ("piece": "held"). */
        public boolean isHeld() { return "held".equals(piece); }

        /** True si offset, rotacion o escala cambian algo. */
        public boolean hasTransform() {
            for (int i = 0; i < 3; i++) {
                if (offset[i] != 0f || rotation[i] != 0f || scale[i] != 1f) return true;
            }
            return false;
        }
    }

    /**
     * Ajustes de un arma en la mano. {@code grip} en pixeles del modelo (null: el de la malla);
     * {@code fpScale} 0 = automatica.
     */
    public record Held(float @Nullable [] grip, boolean gui3d, float fpScale, float[] fpOffset,
                       float[] fpRotation, float groundScale, boolean dual) {}

    /** Juego de animaciones de un set de armadura (set_animations), por modelo. */
    public record SetAnim(String model, @Nullable String attack, @Nullable String fly, @Nullable String ki,
                          boolean replace, boolean alsoParts, float speed, boolean invertX, boolean invertY,
                          boolean fullSet, @Nullable String attack2, @Nullable String attack3,
                          @Nullable String walk, @Nullable String flyMove, boolean hideTail,
                          float comboWindow, float walkSpeed, @Nullable SetAura aura,
                          @Nullable RealmUse realm, @Nullable String run) {
        /** Sin clip de correr. */
        public SetAnim(String model, @Nullable String attack, @Nullable String fly, @Nullable String ki,
                       boolean replace, boolean alsoParts, float speed, boolean invertX, boolean invertY,
                       boolean fullSet, @Nullable String attack2, @Nullable String attack3,
                       @Nullable String walk, @Nullable String flyMove, boolean hideTail,
                       float comboWindow, float walkSpeed, @Nullable SetAura aura, @Nullable RealmUse realm) {
            this(model, attack, fly, ki, replace, alsoParts, speed, invertX, invertY, fullSet, attack2,
                    attack3, walk, flyMove, hideTail, comboWindow, walkSpeed, aura, realm, null);
        }
    }

    /** Juego de combate de un arma (weapon_animations) o de un moveset, sacado de un paquete. */
    public record WeaponAnim(String model, @Nullable String pack, List<String> attacks, float comboWindow,
                             @Nullable String idle, @Nullable String walk, @Nullable String run,
                             @Nullable String fly, @Nullable String ki, @Nullable Trail trail,
                             List<HitFx> hitFx, boolean invertX, boolean invertY, boolean attacksOnly,
                             boolean replace, float speed, float walkSpeed, @Nullable RealmUse realm) {}

    /** Un moveset: juego de combate para los items que calzan con {@code items}. */
    public record Moveset(String name, List<String> items, List<String> sets, boolean enabled,
                          @Nullable WeaponAnim anim) {}

    /** Estela de la hoja: colores base y punta, duracion, velocidad minima, opacidad y desde donde sale. */
    public record Trail(int color, int tip, float seconds, float minSpeed, float alpha, float from) {
        public static final Trail DEFAULT = new Trail(0xFFFFFF, 0xBFE9FF, 0.22f, 3f, 0.7f, 0.25f);
    }

    /** Efecto de un golpe: a los {@code at} segundos del golpe {@code hit} (0 = todos). */
    public record HitFx(int hit, float at, @Nullable String sound, float volume, float pitch, float shake,
                        @Nullable String fx, int color, float power, @Nullable Slash slash,
                        float lunge, float hop) {}

    /** Tajo 3D de SlashFx, con los mismos campos que el evento "slash" de los estilos. */
    public record Slash(String kind, float yaw, float pitch, float roll, float radius, float sweep,
                        boolean reverse, boolean big, int color, float forward, float up, int count,
                        int every, float spread, float speed, float range) {}

    /** Ataque pesado: clip, instante del impacto y enfriamiento (segundos) y su efecto. */
    public record Heavy(String clip, float at, float cooldown, @Nullable HitFx fx) {}

    /** Carga del arma: clip al mantener, al soltar y al soltar al maximo, y el efecto del impacto. */
    public record Charge(@Nullable String hold, @Nullable String release, @Nullable String releaseMax,
                         float at, @Nullable HitFx fx) {}

    /** Movimientos extra de un arma o moveset. */
    public record ExtraMoves(List<Heavy> heavy, @Nullable Charge charge) {}

    /** Aura de set completo: paleta (o base + colores [contorno, linea, brillo, vao]) y cuando. */
    public record SetAura(@Nullable String palette, String base, int @Nullable [] colors, String when,
                          float intensity, boolean inForms) {}

    /** Mundo pasivo (realm) de un arma o set. */
    public record RealmUse(String id, float radius, float intensity, String when) {}

    /** Personaje extra de un combo (clones): modelo, clip y como se colocan. */
    public record ComboExtra(String id, String name, List<String> from, String model, String clip,
                             String skin, int copies, float right, float forward, float up, int delay,
                             float scale) {}

    /** Movimiento de combo que da el equipo. */
    public record ComboMove(String id, String name, List<String> from) {}

    /** Lo leido de todas las fuentes. */
    public static final class Parsed {
        /** Entradas por clave "item#cmd", en orden de declaracion (tras {@link #applyDefaults()}). */
        public final Map<String, Entry> entries = new LinkedHashMap<>();
        /** set_animations por modelo (minusculas). */
        public final Map<String, SetAnim> setAnims = new LinkedHashMap<>();
        /** weapon_animations por modelo (minusculas). */
        public final Map<String, WeaponAnim> weaponAnims = new LinkedHashMap<>();
        /** Movimientos extra por "weapon:modelo" o "moveset:nombre". */
        public final Map<String, ExtraMoves> extraMoves = new LinkedHashMap<>();
        public final Map<String, Moveset> movesets = new LinkedHashMap<>();
        /** Paquetes de animaciones pedidos (los "pack" y animation_packs). */
        public final Set<String> animPacks = new LinkedHashSet<>();
        /** Modelos (minusculas) cuyas piezas ocultan la cabeza del modelo base. */
        public final Set<String> hideHeadModels = new LinkedHashSet<>();
        /** Sets (modelo tal cual) que ocultan la cabeza del modelo base. */
        public final Set<String> hideHeadSets = new LinkedHashSet<>();
        public final Map<String, ComboExtra> comboExtras = new LinkedHashMap<>();
        public final Map<String, ComboMove> comboMoves = new LinkedHashMap<>();
        public final List<String> warnings = new ArrayList<>();

        /** Entradas crudas por clave, con su fuente, hasta {@link #applyDefaults()}. */
        private final Map<String, Raw> raw = new LinkedHashMap<>();
        /** "defaults" fusionado de todas las fuentes. */
        private final JsonObject defaults = new JsonObject();

        /**
         * Arma las entradas: a cada entrada cruda le completa los campos que no trae con el
         * "defaults" fusionado, y la valida. Se llama una vez, despues de leer todas las fuentes.
         */
        public void applyDefaults() {
            entries.clear();
            for (Map.Entry<String, Raw> r : raw.entrySet()) {
                JsonObject o = r.getValue().json().deepCopy();
                for (Map.Entry<String, JsonElement> d : defaults.entrySet()) {
                    if (get(o, d.getKey()) == null) o.add(d.getKey(), d.getValue().deepCopy());
                }
                Entry e = entry(o, r.getValue().source(), this);
                if (e != null) entries.put(e.key(), e);
            }
        }
    }

    private record Raw(JsonObject json, String source) {}

    // ------------------------------------------------------------ estaticos

    /** La clave de una entrada: "item#cmd". */
    public static String key(String item, int cmd) {
        return item + "#" + cmd;
    }

    /** Nombre de grupo normalizado: minusculas, solo letras y digitos ("Capa Izq" → "capaizq"). */
    public static String groupKey(String name) {
        if (name == null) return "";
        StringBuilder sb = new StringBuilder(name.length());
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c)) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * True si alguna palabra del nombre (separado por no-letras y por camelCase, sin los numeros
     * del final) esta en {@code words}: "Tail_2" y "leftTail" son cola; "Ponytail" no.
     */
    public static boolean hasWord(String name, Set<String> words) {
        if (name == null || name.isEmpty()) return false;
        StringBuilder cur = new StringBuilder();
        char prev = 0;
        for (int i = 0; i <= name.length(); i++) {
            char c = i < name.length() ? name.charAt(i) : 0;
            boolean letter = c != 0 && Character.isLetter(c);
            // A new word starts at a separator or at a lower-to-upper change (camelCase).
            boolean split = !letter || (Character.isUpperCase(c) && Character.isLowerCase(prev));
            if (split && cur.length() > 0) {
                if (words.contains(cur.toString().toLowerCase(Locale.ROOT))) return true;
                cur.setLength(0);
            }
            if (letter) cur.append(c);
            prev = c;
        }
        return false;
    }

    /**
     * Indice del clip pedido en {@code names}, o -1: primero el nombre exacto, despues sin
     * distinguir mayusculas, despues por la ultima parte ("animation.modelo.idle" vale "idle").
     */
    public static int findAnimation(List<String> names, String wanted) {
        if (wanted == null || names == null) return -1;
        String w = wanted.trim();
        if (w.isEmpty()) return -1;
        int i = names.indexOf(w);
        if (i >= 0) return i;
        for (i = 0; i < names.size(); i++) if (w.equalsIgnoreCase(names.get(i))) return i;
        String wl = last(w);
        for (i = 0; i < names.size(); i++) {
            String n = names.get(i);
            if (n != null && wl.equalsIgnoreCase(last(n))) return i;
        }
        return -1;
    }

    private static String last(String s) {
        int dot = s.lastIndexOf('.');
        return dot >= 0 ? s.substring(dot + 1) : s;
    }

    /**
     * Lee un registry.json (texto) dentro de {@code into}; {@code label} nombra la fuente en los
     * avisos. Un JSON roto deja un aviso y no cambia nada.
     */
    public static void parseInto(Parsed into, String json, String label) {
        JsonElement root;
        try {
            root = JsonParser.parseString(json == null ? "" : json);
        } catch (RuntimeException e) {
            into.warnings.add(label + ": JSON invalido (" + e.getMessage() + ")");
            return;
        }
        if (root == null || root.isJsonNull()) {
            into.warnings.add(label + ": archivo vacio");
            return;
        }
        if (root.isJsonArray()) {
            rawEntries(into, root.getAsJsonArray(), label);
            return;
        }
        if (!root.isJsonObject()) {
            into.warnings.add(label + ": se esperaba un objeto o una lista de entradas");
            return;
        }
        JsonObject o = root.getAsJsonObject();
        JsonElement d = get(o, "defaults");
        if (d != null && d.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : d.getAsJsonObject().entrySet()) {
                into.defaults.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        JsonElement en = get(o, "entries");
        if (en == null) en = get(o, "items");
        if (en != null) rawEntries(into, en, label);

        JsonElement packs = get(o, "animation_packs");
        if (packs != null) for (String p : strings(packs)) if (!p.isBlank()) into.animPacks.add(stripExt(p.trim()));

        for (Named n : named(get(o, "set_animations"), "model", label, into)) {
            SetAnim sa = setAnim(n.name(), n.obj(), label, into);
            if (sa != null) into.setAnims.put(sa.model().toLowerCase(Locale.ROOT), sa);
        }
        for (Named n : named(get(o, "weapon_animations"), "model", label, into)) {
            String model = stripExt(n.name());
            WeaponAnim wa = weaponAnim(model, n.obj(), label + ": weapon_animations." + model, into);
            into.weaponAnims.put(model.toLowerCase(Locale.ROOT), wa);
            ExtraMoves xm = extraMoves(n.obj(), label + ": weapon_animations." + model, into);
            String k = "weapon:" + model.toLowerCase(Locale.ROOT);
            if (xm != null) into.extraMoves.put(k, xm);
            else into.extraMoves.remove(k);
        }
        for (Named n : named(get(o, "movesets"), "name", label, into)) {
            Moveset mv = moveset(n.name(), n.obj(), label, into);
            into.movesets.put(mv.name(), mv);
            ExtraMoves xm = extraMoves(n.obj(), label + ": movesets." + mv.name(), into);
            if (xm != null) into.extraMoves.put("moveset:" + mv.name(), xm);
            else into.extraMoves.remove("moveset:" + mv.name());
        }
        for (Named n : named(get(o, "combo_extras"), "id", label, into)) {
            ComboExtra x = comboExtra(n.name(), n.obj());
            into.comboExtras.put(x.id(), x);
        }
        for (Named n : named(get(o, "combo_moves"), "id", label, into)) {
            ComboMove m = new ComboMove(n.name(), str(n.obj(), "name", ""), from(n.obj()));
            into.comboMoves.put(m.id(), m);
        }
    }

    // ---------------------------------------------------------- entradas

    private static void rawEntries(Parsed into, JsonElement list, String label) {
        if (list.isJsonArray()) {
            int i = 0;
            for (JsonElement el : list.getAsJsonArray()) {
                i++;
                if (!el.isJsonObject()) {
                    into.warnings.add(label + ": la entrada " + i + " no es un objeto; se ignora");
                    continue;
                }
                rawEntry(into, el.getAsJsonObject(), label, "entrada " + i);
            }
        } else if (list.isJsonObject()) {
            // Object form: "item#cmd": { ... }; the key fills item and cmd when the body lacks them.
            for (Map.Entry<String, JsonElement> e : list.getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonObject()) {
                    into.warnings.add(label + ": la entrada '" + e.getKey() + "' no es un objeto; se ignora");
                    continue;
                }
                JsonObject o = e.getValue().getAsJsonObject().deepCopy();
                int hash = e.getKey().lastIndexOf('#');
                if (hash > 0) {
                    if (get(o, "item") == null) o.addProperty("item", e.getKey().substring(0, hash));
                    if (get(o, "cmd") == null) o.addProperty("cmd", e.getKey().substring(hash + 1).trim());
                }
                rawEntry(into, o, label, "'" + e.getKey() + "'");
            }
        } else {
            into.warnings.add(label + ": \"entries\" debe ser una lista de objetos");
        }
    }

    private static void rawEntry(Parsed into, JsonObject o, String label, String who) {
        String item = itemId(str(o, "item", null));
        Integer cmd = cmdOf(o);
        if (item == null || cmd == null) {
            into.warnings.add(label + ": " + who + " sin \"item\" o sin \"cmd\" (CustomModelData); se ignora");
            return;
        }
        // Later sources replace the whole entry for the same item and cmd.
        into.raw.put(key(item, cmd), new Raw(o, label));
    }

    @Nullable
    private static Entry entry(JsonObject o, String label, Parsed into) {
        String item = itemId(str(o, "item", null));
        Integer cmd = cmdOf(o);
        if (item == null || cmd == null) return null;
        String k = key(item, cmd);
        String model = str(o, "model", null);
        if (model == null || model.isBlank()) {
            into.warnings.add(label + ": " + k + " sin \"model\"; se ignora");
            return null;
        }
        model = stripExt(model.trim());
        String piece = piece(str(o, "piece", null));
        JsonElement heldEl = get(o, "held");
        if (piece == null) {
            String raw = str(o, "piece", null);
            if (raw != null) {
                into.warnings.add(label + ": " + k + " tiene \"piece\": \"" + raw
                        + "\" (vale helmet, chestplate, leggings, boots, full, back o held); se ignora");
                return null;
            }
            piece = pieceFromItem(item);
            if (piece == null && heldEl != null && heldEl.isJsonObject()) piece = "held";
            if (piece == null) {
                into.warnings.add(label + ": " + k + " sin \"piece\" y no se deduce del item; se ignora");
                return null;
            }
        }
        Held held = heldEl != null && heldEl.isJsonObject() ? held(heldEl.getAsJsonObject()) : null;

        String[] hide = strings(get(o, "hide_groups")).stream()
                .map(A3Registry::groupKey).filter(s -> !s.isEmpty()).distinct().toArray(String[]::new);
        if (bool(o, "hide_head", false)) into.hideHeadModels.add(model.toLowerCase(Locale.ROOT));

        String animation = str(o, "animation", null);
        if (animation != null && animation.isBlank()) animation = null;
        String icon = str(o, "icon", null);
        if (icon != null) {
            icon = icon.trim();
            if (icon.toLowerCase(Locale.ROOT).endsWith(".png")) icon = icon.substring(0, icon.length() - 4);
            if (icon.isEmpty()) icon = null;
        }
        String gui = lower(str(o, "gui", "auto"));
        if (!gui.equals("auto") && !gui.equals("icon") && !gui.equals("3d")) {
            into.warnings.add(label + ": " + k + " tiene \"gui\": \"" + gui + "\" (vale auto, icon o 3d); se usa auto");
            gui = "auto";
        }
        String uv = lower(str(o, "uv_mode", "legacy"));
        if (!uv.equals("legacy") && !uv.equals("blockbench") && !uv.equals("auto")) {
            into.warnings.add(label + ": " + k + " tiene \"uv_mode\": \"" + uv + "\" (vale legacy, blockbench o auto); se usa legacy");
            uv = "legacy";
        }
        Boolean keepHair = null;
        JsonElement kh = get(o, "keep_hair");
        if (kh != null && kh.isJsonPrimitive() && kh.getAsJsonPrimitive().isBoolean()) keepHair = kh.getAsBoolean();

        return new Entry(item, cmd, model, piece, bool(o, "replace", true), uv, label,
                animation, flt(o, "animation_speed", 1f, 0f, 20f), held,
                bool(o, "with_boots", false), mode(str(o, "tail_mode", str(o, "tail", null))),
                mode(str(o, "hair_groups_mode", str(o, "hair_groups", null))), keepHair, hide, glow(get(o, "glow")),
                gui, icon, bool(o, "fit", false),
                vec(get(o, "offset"), 0f), vecOrNull(get(o, "pivot")), vec(get(o, "rotation"), 0f),
                scale(get(o, "scale")));
    }

    private static Held held(JsonObject h) {
        return new Held(vecOrNull(get(h, "grip")), bool(h, "gui3d", false), flt(h, "fp_scale", 0f, 0f, 10f),
                vec(get(h, "fp_offset"), 0f), vec(get(h, "fp_rotation"), 0f),
                flt(h, "ground_scale", 1f, 0.05f, 10f), bool(h, "dual", false));
    }

    /** helmet/chestplate/... (tambien en castellano), o null si no se reconoce. */
    @Nullable
    private static String piece(@Nullable String s) {
        if (s == null) return null;
        String p = lower(s);
        p = switch (p) {
            case "casco", "head", "cabeza" -> "helmet";
            case "pechera", "chest", "pecho" -> "chestplate";
            case "pantalones", "grebas", "legs", "piernas" -> "leggings";
            case "botas", "feet", "pies" -> "boots";
            case "completo", "completa", "set" -> "full";
            case "espalda", "capa" -> "back";
            case "mano", "arma", "hand", "weapon" -> "held";
            default -> p;
        };
        return PIECES.contains(p) ? p : null;
    }

    @Nullable
    private static String pieceFromItem(String item) {
        String path = item.substring(item.indexOf(':') + 1);
        if (path.endsWith("_helmet")) return "helmet";
        if (path.endsWith("_chestplate")) return "chestplate";
        if (path.endsWith("_leggings")) return "leggings";
        if (path.endsWith("_boots")) return "boots";
        return null;
    }

    /** "show", "hide" o "auto" (lo que muestre el jugador). */
    private static String mode(@Nullable String s) {
        String m = s == null ? "auto" : lower(s);
        return switch (m) {
            case "show", "mostrar", "true" -> "show";
            case "hide", "ocultar", "false" -> "hide";
            default -> "auto";
        };
    }

    /** null = auto-glow del modelo; "*" (o true) = todas las texturas; false = ninguna. */
    private static String @Nullable [] glow(@Nullable JsonElement g) {
        if (g == null || g.isJsonNull()) return null;
        if (g.isJsonPrimitive() && g.getAsJsonPrimitive().isBoolean()) {
            return g.getAsBoolean() ? new String[]{"*"} : new String[0];
        }
        return strings(g).stream().map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    // ------------------------------------------------------------ animaciones

    @Nullable
    private static SetAnim setAnim(String model, JsonObject o, String label, Parsed into) {
        model = stripExt(model);
        String who = label + ": set_animations." + model;
        List<String> attacks = strings(get(o, "attacks"));
        String attack = clip(o, "attack", attacks, 0);
        String attack2 = clip(o, "attack2", attacks, 1);
        String attack3 = clip(o, "attack3", attacks, 2);
        if (bool(o, "hide_head", false)) into.hideHeadSets.add(model);
        return new SetAnim(model, attack, clip(o, "fly", null, 0), clip(o, "ki", null, 0),
                bool(o, "replace", true), bool(o, "also_parts", false), flt(o, "speed", 1f, 0.05f, 10f),
                bool(o, "invert_x", false), bool(o, "invert_y", false), bool(o, "full_set", true),
                attack2, attack3, clip(o, "walk", null, 0), clip(o, "fly_move", null, 0),
                bool(o, "hide_tail", false), flt(o, "combo_window", 1f, 0.1f, 10f),
                flt(o, "walk_speed", 1f, 0.05f, 10f), setAura(get(o, "aura"), who, into),
                realm(get(o, "realm"), who, into), clip(o, "run", null, 0));
    }

    private static WeaponAnim weaponAnim(String model, JsonObject o, String who, Parsed into) {
        String pack = str(o, "pack", null);
        if (pack != null) {
            pack = stripExt(pack.trim());
            if (pack.isEmpty()) pack = null;
            else into.animPacks.add(pack);
        }
        List<String> attacks = new ArrayList<>();
        for (String s : strings(get(o, "attacks"))) if (!s.isBlank()) attacks.add(s.trim());
        if (attacks.isEmpty()) {
            // attack, attack2, attack3... as loose fields.
            String a = clip(o, "attack", null, 0);
            if (a != null) attacks.add(a);
            for (int i = 2; i <= 16; i++) {
                String ai = clip(o, "attack" + i, null, 0);
                if (ai != null) attacks.add(ai);
            }
        }
        List<HitFx> fx = new ArrayList<>();
        JsonElement hf = get(o, "hit_fx");
        if (hf == null) hf = get(o, "hits");
        if (hf != null) {
            if (hf.isJsonObject()) {
                fx.add(hitFx(hf.getAsJsonObject()));
            } else if (hf.isJsonArray()) {
                for (JsonElement el : hf.getAsJsonArray()) {
                    if (el.isJsonObject()) fx.add(hitFx(el.getAsJsonObject()));
                    else into.warnings.add(who + ".hit_fx: un efecto no es un objeto; se ignora");
                }
            }
        }
        if (fx.size() > 31) {
            into.warnings.add(who + ".hit_fx: mas de 31 efectos; se usan los primeros 31");
            fx = new ArrayList<>(fx.subList(0, 31));
        }
        return new WeaponAnim(model, pack, List.copyOf(attacks), flt(o, "combo_window", 1f, 0.1f, 10f),
                clip(o, "idle", null, 0), clip(o, "walk", null, 0), clip(o, "run", null, 0),
                clip(o, "fly", null, 0), clip(o, "ki", null, 0), trail(get(o, "trail")), List.copyOf(fx),
                bool(o, "invert_x", false), bool(o, "invert_y", false), bool(o, "attacks_only", false),
                bool(o, "replace", true), flt(o, "speed", 1f, 0.05f, 10f), flt(o, "walk_speed", 1f, 0.05f, 10f),
                realm(get(o, "realm"), who, into));
    }

    private static Moveset moveset(String name, JsonObject o, String label, Parsed into) {
        String who = label + ": movesets." + name;
        List<String> items = new ArrayList<>();
        for (String s : strings(get(o, "items"))) if (!s.isBlank()) items.add(s.trim());
        if (items.isEmpty()) into.warnings.add(who + ": sin \"items\"; no calza con nada");
        List<String> sets = new ArrayList<>();
        for (String s : strings(get(o, "sets"))) if (!s.isBlank()) sets.add(s.trim().toLowerCase(Locale.ROOT));
        // The animations sit in "anim" or directly in the moveset.
        JsonElement a = get(o, "anim");
        WeaponAnim anim = null;
        if (a != null && a.isJsonObject()) {
            anim = weaponAnim(name, a.getAsJsonObject(), who, into);
        } else if (hasAny(o, "attacks", "attack", "idle", "walk", "run", "fly", "ki", "pack")) {
            anim = weaponAnim(name, o, who, into);
        }
        return new Moveset(name, List.copyOf(items), List.copyOf(sets), bool(o, "enabled", true), anim);
    }

    @Nullable
    private static ExtraMoves extraMoves(JsonObject o, String who, Parsed into) {
        List<Heavy> heavy = new ArrayList<>();
        JsonElement h = get(o, "heavy");
        if (h != null) {
            JsonArray arr = h.isJsonArray() ? h.getAsJsonArray() : new JsonArray();
            if (h.isJsonObject()) arr.add(h);
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                JsonObject ho = el.getAsJsonObject();
                String clip = str(ho, "clip", str(ho, "anim", null));
                if (clip == null || clip.isBlank()) {
                    into.warnings.add(who + ".heavy: un pesado sin \"clip\"; se ignora");
                    continue;
                }
                heavy.add(new Heavy(clip.trim(), flt(ho, "at", 0.4f, 0f, 10f), flt(ho, "cooldown", 1f, 0f, 60f),
                        fxOf(ho)));
            }
        }
        Charge charge = null;
        JsonElement c = get(o, "charge");
        if (c != null && c.isJsonObject()) {
            JsonObject co = c.getAsJsonObject();
            String hold = clip(co, "hold", null, 0), release = clip(co, "release", null, 0),
                    releaseMax = clip(co, "release_max", null, 0);
            if (release == null && releaseMax == null) {
                into.warnings.add(who + ".charge: sin \"release\" ni \"release_max\"; se ignora");
            } else {
                charge = new Charge(hold, release, releaseMax, flt(co, "at", 0.3f, 0f, 10f), fxOf(co));
            }
        }
        return heavy.isEmpty() && charge == null ? null : new ExtraMoves(List.copyOf(heavy), charge);
    }

    /** El efecto de un pesado o carga: el objeto "fx" o los campos sueltos. */
    @Nullable
    private static HitFx fxOf(JsonObject o) {
        JsonElement f = get(o, "hit_fx");
        if (f != null && f.isJsonObject()) return hitFx(f.getAsJsonObject());
        f = get(o, "fx");
        if (f != null && f.isJsonObject()) return hitFx(f.getAsJsonObject());
        return hasAny(o, "sound", "fx", "slash", "shake", "lunge", "hop") ? hitFx(o) : null;
    }

    private static HitFx hitFx(JsonObject o) {
        String fx = str(o, "fx", null);
        if (fx != null) fx = fx.isBlank() ? null : lower(fx);
        String sound = str(o, "sound", null);
        if (sound != null && sound.isBlank()) sound = null;
        JsonElement sl = get(o, "slash");
        Slash slash = null;
        if (sl != null && sl.isJsonObject()) slash = slash(sl.getAsJsonObject());
        else if (sl != null && sl.isJsonPrimitive() && !sl.getAsJsonPrimitive().isBoolean()) {
            JsonObject k = new JsonObject();
            k.addProperty("kind", sl.getAsString());
            slash = slash(k);
        } else if (sl != null && sl.isJsonPrimitive() && sl.getAsBoolean()) {
            slash = slash(new JsonObject());
        }
        return new HitFx((int) flt(o, "hit", 0, 0, 64), flt(o, "at", 0f, 0f, 10f), sound,
                flt(o, "volume", 1f, 0f, 4f), flt(o, "pitch", 1f, 0.1f, 4f), flt(o, "shake", 0f, 0f, 10f),
                fx, color(get(o, "color"), 0xFFFFFF), flt(o, "power", 1f, 0f, 10f), slash,
                flt(o, "lunge", 0f, 0f, 4f), flt(o, "hop", 0f, 0f, 2f));
    }

    /** Mismos campos, rangos y valores por defecto que el evento "slash" de los estilos. */
    private static Slash slash(JsonObject o) {
        String kind = lower(str(o, "kind", "arc"));
        if (!StyleDef.SLASH_KINDS.contains(kind)) kind = "arc";
        JsonElement up = get(o, "y");
        if (up == null) up = get(o, "up");
        float y = 1.1f;
        try { if (up != null && up.isJsonPrimitive()) y = up.getAsFloat(); } catch (RuntimeException ignored) { }
        if (!Float.isFinite(y)) y = 1.1f;
        y = Math.max(-4f, Math.min(24f, y));
        return new Slash(kind, flt(o, "yaw", 0, -360, 360), flt(o, "pitch", 0, -90, 90),
                flt(o, "roll", 0, -360, 360), flt(o, "radius", 2.2f, 0.4f, 12), flt(o, "sweep", 160, 30, 360),
                bool(o, "reverse", false), bool(o, "big", true), color(get(o, "color"), 0xFFFFFF),
                flt(o, "forward", 0.6f, -6, 12), y, (int) flt(o, "count", 1, 1, 160),
                (int) flt(o, "every", 2, 0, 40), flt(o, "spread", 0, 0, 180), flt(o, "speed", 1.2f, 0.1f, 6),
                flt(o, "range", 12, 1, 48));
    }

    @Nullable
    private static Trail trail(@Nullable JsonElement t) {
        if (t == null || t.isJsonNull()) return null;
        if (t.isJsonPrimitive()) {
            return t.getAsJsonPrimitive().isBoolean() && !t.getAsBoolean() ? null : Trail.DEFAULT;
        }
        if (!t.isJsonObject()) return null;
        JsonObject o = t.getAsJsonObject();
        if (!bool(o, "enabled", true)) return null;
        Trail d = Trail.DEFAULT;
        int color = color(get(o, "color"), d.color());
        return new Trail(color, color(get(o, "tip"), get(o, "color") != null ? color : d.tip()),
                flt(o, "seconds", d.seconds(), 0.05f, 2f), flt(o, "min_speed", d.minSpeed(), 0f, 100f),
                flt(o, "alpha", d.alpha(), 0f, 1f), flt(o, "from", d.from(), 0f, 0.95f));
    }

    @Nullable
    private static SetAura setAura(@Nullable JsonElement a, String who, Parsed into) {
        if (a == null || a.isJsonNull()) return null;
        if (a.isJsonPrimitive()) {
            String p = a.getAsString().trim();
            return p.isEmpty() ? null : new SetAura(p, "instinto_dominado", null, "aura", 1f, false);
        }
        if (!a.isJsonObject()) return null;
        JsonObject o = a.getAsJsonObject();
        String palette = str(o, "palette", null);
        if (palette != null && palette.isBlank()) palette = null;
        int[] colors = null;
        JsonElement c = get(o, "colors");
        if (c != null && c.isJsonArray()) {
            JsonArray arr = c.getAsJsonArray();
            if (arr.size() < 4) {
                into.warnings.add(who + ".aura: \"colors\" necesita 4 colores [contorno, linea, brillo, vao]; se ignoran");
            } else {
                colors = new int[4];
                for (int i = 0; i < 4; i++) colors[i] = color(arr.get(i), 0xFFFFFF);
            }
        }
        if (palette == null && colors == null) {
            into.warnings.add(who + ".aura: sin \"palette\" ni \"colors\"; se ignora");
            return null;
        }
        String when = lower(str(o, "when", "aura"));
        if (!when.equals("always") && !when.equals("charging") && !when.equals("aura")) when = "aura";
        return new SetAura(palette, str(o, "base", "instinto_dominado").trim(), colors, when,
                flt(o, "intensity", 1f, 0f, 4f), bool(o, "in_forms", false));
    }

    @Nullable
    private static RealmUse realm(@Nullable JsonElement r, String who, Parsed into) {
        if (r == null || r.isJsonNull()) return null;
        if (r.isJsonPrimitive()) {
            String id = StyleDef.cleanId(r.getAsString());
            return id.isEmpty() ? null : new RealmUse(id, 0f, 1f, "idle");
        }
        if (!r.isJsonObject()) return null;
        JsonObject o = r.getAsJsonObject();
        String id = StyleDef.cleanId(str(o, "id", str(o, "realm", "")));
        if (id.isEmpty()) {
            into.warnings.add(who + ".realm: sin \"id\"; se ignora");
            return null;
        }
        return new RealmUse(id, flt(o, "radius", 0f, 0f, 48f), flt(o, "intensity", 1f, 0f, 1f),
                lower(str(o, "when", "idle")));
    }

    private static ComboExtra comboExtra(String id, JsonObject o) {
        return new ComboExtra(id, str(o, "name", id), from(o), stripExt(str(o, "model", "").trim()),
                str(o, "clip", "").trim(), str(o, "skin", "").trim(), (int) flt(o, "copies", 2, 1, 8),
                flt(o, "right", 1.2f, -8f, 8f), flt(o, "forward", 0.4f, -8f, 8f), flt(o, "up", 0f, -4f, 8f),
                (int) flt(o, "delay", 0, 0, 100), flt(o, "scale", 1f, 0.1f, 4f));
    }

    /** Condiciones "from" (ver A3Items.meets); sin ellas vale para todos. */
    private static List<String> from(JsonObject o) {
        List<String> out = new ArrayList<>();
        for (String s : strings(get(o, "from"))) if (!s.isBlank()) out.add(s.trim());
        return out.isEmpty() ? List.of("any") : List.copyOf(out);
    }

    /** Un clip: el campo {@code k}, o la posicion {@code i} de la lista. */
    @Nullable
    private static String clip(JsonObject o, String k, @Nullable List<String> list, int i) {
        String s = str(o, k, null);
        if ((s == null || s.isBlank()) && list != null && i < list.size()) s = list.get(i);
        return s == null || s.isBlank() ? null : s.trim();
    }

    // ----------------------------------------------------------- lectura JSON

    private record Named(String name, JsonObject obj) {}

    /** Una seccion como objeto {nombre: {...}} o como lista [{nameKey: nombre, ...}]. */
    private static List<Named> named(@Nullable JsonElement sec, String nameKey, String label, Parsed into) {
        List<Named> out = new ArrayList<>();
        if (sec == null || sec.isJsonNull()) return out;
        if (sec.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : sec.getAsJsonObject().entrySet()) {
                if (e.getValue().isJsonObject() && !e.getKey().isBlank()) {
                    out.add(new Named(e.getKey().trim(), e.getValue().getAsJsonObject()));
                }
            }
        } else if (sec.isJsonArray()) {
            for (JsonElement el : sec.getAsJsonArray()) {
                if (!el.isJsonObject()) continue;
                String n = str(el.getAsJsonObject(), nameKey, null);
                if (n == null || n.isBlank()) {
                    into.warnings.add(label + ": un elemento sin \"" + nameKey + "\"; se ignora");
                    continue;
                }
                out.add(new Named(n.trim(), el.getAsJsonObject()));
            }
        }
        return out;
    }

    /** El valor de una clave en snake_case o en su forma camelCase. */
    @Nullable
    private static JsonElement get(JsonObject o, String snake) {
        JsonElement v = o.get(snake);
        if (v != null && !v.isJsonNull()) return v;
        if (snake.indexOf('_') < 0) return null;
        StringBuilder camel = new StringBuilder();
        boolean up = false;
        for (char c : snake.toCharArray()) {
            if (c == '_') { up = true; continue; }
            camel.append(up ? Character.toUpperCase(c) : c);
            up = false;
        }
        v = o.get(camel.toString());
        return v == null || v.isJsonNull() ? null : v;
    }

    private static boolean hasAny(JsonObject o, String... keys) {
        for (String k : keys) if (get(o, k) != null) return true;
        return false;
    }

    @Nullable
    private static String str(JsonObject o, String k, @Nullable String def) {
        JsonElement v = get(o, k);
        try { return v != null && v.isJsonPrimitive() ? v.getAsString() : def; }
        catch (RuntimeException e) { return def; }
    }

    private static boolean bool(JsonObject o, String k, boolean def) {
        JsonElement v = get(o, k);
        if (v == null || !v.isJsonPrimitive()) return def;
        if (v.getAsJsonPrimitive().isBoolean()) return v.getAsBoolean();
        String s = lower(v.getAsString());
        return switch (s) {
            case "true", "si", "yes", "1" -> true;
            case "false", "no", "0" -> false;
            default -> def;
        };
    }

    /** Un numero acotado a [min, max]; lo ilegible o no finito da def. */
    private static float flt(JsonObject o, String k, float def, float min, float max) {
        float v = def;
        JsonElement e = get(o, k);
        try { if (e != null && e.isJsonPrimitive()) v = e.getAsFloat(); } catch (RuntimeException ignored) { }
        if (!Float.isFinite(v)) v = def;
        return Math.max(min, Math.min(max, v));
    }

    /** "#RRGGBB" o un numero; lo demas da def. */
    private static int color(@Nullable JsonElement e, int def) {
        if (e == null || !e.isJsonPrimitive()) return def;
        if (e.getAsJsonPrimitive().isNumber()) {
            try { return (int) (e.getAsLong() & 0xFFFFFF); } catch (RuntimeException ex) { return def; }
        }
        return GalaxyColors.parse(e.getAsString(), def) & 0xFFFFFF;
    }

    /** Una cadena o una lista de cadenas. */
    private static List<String> strings(@Nullable JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonPrimitive()) {
            out.add(e.getAsString());
        } else if (e.isJsonArray()) {
            for (JsonElement el : e.getAsJsonArray()) if (el.isJsonPrimitive()) out.add(el.getAsString());
        }
        return out;
    }

    /** [x, y, z] (un solo numero vale para los tres); lo que falte queda en def. */
    private static float[] vec(@Nullable JsonElement e, float def) {
        float[] v = {def, def, def};
        if (e == null) return v;
        try {
            if (e.isJsonPrimitive()) {
                Arrays.fill(v, e.getAsFloat());
            } else if (e.isJsonArray()) {
                JsonArray a = e.getAsJsonArray();
                for (int i = 0; i < 3 && i < a.size(); i++) v[i] = a.get(i).getAsFloat();
            }
        } catch (RuntimeException ignored) {
            Arrays.fill(v, def);
        }
        for (int i = 0; i < 3; i++) if (!Float.isFinite(v[i])) v[i] = def;
        return v;
    }

    private static float @Nullable [] vecOrNull(@Nullable JsonElement e) {
        return e == null || !(e.isJsonArray() || e.isJsonPrimitive()) ? null : vec(e, 0f);
    }

    /** Escala: un numero o [x, y, z]; 0 o menos no vale y queda en 1. */
    private static float[] scale(@Nullable JsonElement e) {
        float[] s = vec(e, 1f);
        for (int i = 0; i < 3; i++) if (s[i] <= 0f) s[i] = 1f;
        return s;
    }

    @Nullable
    private static Integer cmdOf(JsonObject o) {
        JsonElement e = get(o, "cmd");
        if (e == null) e = get(o, "custom_model_data");
        if (e == null || !e.isJsonPrimitive()) return null;
        try {
            return Integer.parseInt(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            try {
                double d = Double.parseDouble(e.getAsString().trim());
                return d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE ? (int) d : null;
            } catch (NumberFormatException ex2) {
                return null;
            }
        }
    }

    /** Id de item en minusculas y con namespace ("diamond_helmet" → "minecraft:diamond_helmet"). */
    @Nullable
    private static String itemId(@Nullable String s) {
        if (s == null) return null;
        String t = lower(s);
        if (t.isEmpty()) return null;
        return t.indexOf(':') >= 0 ? t : "minecraft:" + t;
    }

    private static String stripExt(String s) {
        String l = s.toLowerCase(Locale.ROOT);
        if (l.endsWith(".bbmodel")) return s.substring(0, s.length() - 8);
        if (l.endsWith(".json")) return s.substring(0, s.length() - 5);
        return s;
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
