/*
 * Turns a Snowstorm (Bedrock) particle_effect JSON object into one mutable definition whose fields
 * hold compiled Molang expressions, each starting at the value used when its component or key is
 * absent. parse reads the description for id, texture and blend mode, then the named curves, then
 * each known component in a fixed order, so when several rate, lifetime or shape components
 * appear, the one read last overwrites the earlier ones. Problems are appended to the caller's
 * list and parsing carries on; parse returns null only when particle_effect,
 * description.identifier or components is missing. After the fields are filled, all() gathers
 * every expression so reads of query names outside SnowEmitter.QUERIES can be reported. Curve and
 * Gradient are evaluated later: Curve.eval takes a Molang.Ctx, and Gradient.eval takes a t that
 * the caller has already computed.
 */
package com.evsatec.snow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Definicion de una particula de Snowstorm (formato Bedrock), parseada del JSON una vez.
 */
public final class SnowDef {

    /** Tope de particulas por emisor. */
    public static final int MAX_PARTICLES = 400;

    /** Componentes conocidos. Los demas se avisan y se saltan. */
    public static final Set<String> KNOWN = Set.of(
            "minecraft:emitter_initialization", "minecraft:emitter_local_space",
            "minecraft:emitter_rate_instant", "minecraft:emitter_rate_steady", "minecraft:emitter_rate_manual",
            "minecraft:emitter_lifetime_once", "minecraft:emitter_lifetime_looping", "minecraft:emitter_lifetime_expression",
            "minecraft:emitter_shape_point", "minecraft:emitter_shape_sphere", "minecraft:emitter_shape_box",
            "minecraft:emitter_shape_disc", "minecraft:emitter_shape_custom", "minecraft:emitter_shape_entity_aabb",
            "minecraft:particle_initialization", "minecraft:particle_initial_speed", "minecraft:particle_initial_spin",
            "minecraft:particle_lifetime_expression", "minecraft:particle_motion_dynamic", "minecraft:particle_motion_parametric",
            "minecraft:particle_motion_collision", "minecraft:particle_appearance_billboard",
            "minecraft:particle_appearance_tinting", "minecraft:particle_appearance_lighting");

    // ---- CABEZA -------------------------------------------------------------
    public String id = "";                              // "miset:runa"
    /**
     * Holds the bare file name, lowercased and ending in ".png", as built by textureName; it stays
     * empty when the texture key is missing, which parse reports but does not reject.
     */
    public String texture = "";                         // "runa.png"
    /**
     * True when basic_render_parameters.material contains "add" in any case, e.g. "particles_add";
     * the default "particles_alpha" leaves it false.
     */
    public boolean additive;
    /** El JSON original. */
    public JsonObject raw = new JsonObject();
    /** Curvas del pack, ya con sus nombres normalizados a lowercase con prefijo variable. */
    public final Map<String, Curve> curves = new LinkedHashMap<>();

    // ---- INICIALIZACION DEL EMISOR ------------------------------------------
    public Molang.Compiled initCreate = Molang.constant(0);
    /**
     * Like initCreate, this stays constant 0 unless minecraft:emitter_initialization supplies
     * per_update_expression.
     */
    public Molang.Compiled initUpdate = Molang.constant(0);
    /**
     * Each flag comes from minecraft:emitter_local_space through bool, so a missing or non-boolean
     * value reads as false.
     */
    public boolean localPosition, localRotation, localVelocity;

    // ---- TASA DE NACIMIENTO -------------------------------------------------
    /** "steady" | "instant" | "manual". */
    public String rate = "instant";
    /**
     * Filled from emitter_rate_instant.num_particles, which defaults to 10 when absent.
     */
    public Molang.Compiled numParticles = Molang.constant(10);   // instant
    /**
     * Both steady fields come from emitter_rate_steady (spawn_rate default 1, max_particles
     * default 50) and keep these constants otherwise.
     */
    public Molang.Compiled spawnRate = Molang.constant(1);       // steady (particulas/segundo)
    public Molang.Compiled maxParticles = Molang.constant(50);   // steady (tope)

    // ---- CICLO DE VIDA DEL EMISOR -------------------------------------------
    /** "once" | "looping" | "expression" */
    public String lifetime = "once";
    /**
     * The field default is 1, but parse uses 10 when a once or looping component omits
     * active_time.
     */
    public Molang.Compiled activeTime = Molang.constant(1);      // once / looping
    public Molang.Compiled sleepTime = Molang.constant(0);       // looping
    /**
     * activation and expiration are filled only by emitter_lifetime_expression, with defaults 1
     * and 0.
     */
    public Molang.Compiled activation = Molang.constant(1);      // expression
    public Molang.Compiled expiration = Molang.constant(0);      // expression

    // ---- FORMA DEL EMISOR ---------------------------------------------------
    /** "point" | "sphere" | "box" | "disc" | "custom" | "entity_aabb" */
    public String shape = "point";
    /**
     * Every shape component overwrites offset, radius, halfDimensions, planeNormal and
     * surfaceOnly, even keys that do not apply to its kind, so a sphere still resets
     * halfDimensions to 0.5.
     */
    public Molang.Compiled[] offset = vec(0, 0, 0);
    public Molang.Compiled[] halfDimensions = vec(.5, .5, .5);  // box
    /**
     * Set either from an axis letter ("x", "z", anything else meaning y) or from a
     * three-expression vector.
     */
    public Molang.Compiled[] planeNormal = vec(0, 1, 0);        // disc
    public Molang.Compiled radius = Molang.constant(1);         // sphere / disc
    public boolean surfaceOnly;
    /** "outwards" | "inwards" | "custom" (con direccion propia). */
    public String direction = "outwards";
    /**
     * Replaced only when a shape's direction is a JSON array; the string form and the fallback
     * leave it as it was.
     */
    public Molang.Compiled[] directionVec = vec(0, 0, 0);

    // ---- PARTICULA ----------------------------------------------------------
    public Molang.Compiled particleUpdate = Molang.constant(0);   // per_update_expression
    /**
     * Both particle_initialization expressions default to constant 0.
     */
    public Molang.Compiled particleRender = Molang.constant(0);   // per_render_expression
    /** initial_speed escalar; speedVec si viene como vector. */
    public Molang.Compiled speed = Molang.constant(0);
    /**
     * Set only when initial_speed is an array; in that case speed keeps its constant 0, so at most
     * one of the two carries the JSON value.
     */
    public Molang.Compiled[] speedVec;
    public Molang.Compiled spin = Molang.constant(0);
    public Molang.Compiled spinRate = Molang.constant(0);
    /**
     * parse sets this to 3600 when expiration_expression is given without max_lifetime, and to 1
     * when neither is given.
     */
    public Molang.Compiled maxLifetime = Molang.constant(1);
    public Molang.Compiled particleExpiration = Molang.constant(0);

    // ---- MOTION DYNAMIC -----------------------------------------------------
    public boolean dynamic;
    /**
     * acceleration, drag and the rotation terms are meaningful once dynamic is set by
     * minecraft:particle_motion_dynamic; otherwise they stay at zero.
     */
    public Molang.Compiled[] acceleration = vec(0, 0, 0);
    public Molang.Compiled drag = Molang.constant(0);           // coeficiente sobre velocidad
    public Molang.Compiled rotAcceleration = Molang.constant(0),
                           rotDrag = Molang.constant(0);

    // ---- MOTION PARAMETRIC --------------------------------------------------
    public boolean parametric;
    /**
     * These three stay null unless the parametric component carries the matching key; all() skips
     * them when null.
     */
    public Molang.Compiled[] relativePosition;
    public Molang.Compiled[] parametricDirection;
    public Molang.Compiled parametricRotation;

    // ---- MOTION COLLISION ---------------------------------------------------
    public boolean collision;
    /**
     * An expression with default 1, read from collision.enabled.
     */
    public Molang.Compiled collisionEnabled = Molang.constant(1);
    /**
     * Plain floats read through num, so a non-numeric value falls back to 0 instead of being
     * compiled.
     */
    public float collisionDrag, restitution;
    /**
     * parse clamps this into 0..0.5, e.g. 2 becomes 0.5 and -1 becomes 0.
     */
    public float collisionRadius = .01f;
    public boolean expireOnContact;

    // ---- APARIENCIA BILLBOARD -----------------------------------------------
    public Molang.Compiled[] size = { Molang.constant(.1), Molang.constant(.1) };
    /** "rotate_xyz" | "rotate_y" | "fixed_y". */
    public String facing = "rotate_xyz";
    /** Modo de direccion para las particulas tipo flecha ("velocity" | "custom"). */
    public String dirMode = "velocity";
    /**
     * Read from direction.min_speed_threshold in the billboard component, with default 0.01.
     */
    public float minSpeed = .01f;
    /**
     * Replaced only when direction.custom_direction is present; the default points along +z.
     */
    public Molang.Compiled[] customDirection = vec(0, 0, 1);

    // ---- UV -----------------------------------------------------------------
    public float texW = 1, texH = 1;
    /**
     * Filled from flipbook.base_UV in flipbook mode or from uv.uv otherwise; a missing element
     * becomes constant 0.
     */
    public Molang.Compiled[] uv = { Molang.constant(0), Molang.constant(0) };
    /**
     * Outside flipbook mode parse fills this with the JSON uv_size or with the texture size, e.g.
     * texture 16x16 gives {16, 16}.
     */
    public Molang.Compiled[] uvSize;    // null en flipbook
    // flipbook:
    public boolean flipbook;
    /**
     * Plain numbers; sizeUV defaults to the full texture size when size_UV is absent, and a
     * missing array element reads as 0.
     */
    public float[] stepUV = {0, 0}, sizeUV = {1, 1};
    /**
     * Frame rate and last frame come from the flipbook block, with defaults 8 and 1.
     */
    public Molang.Compiled fps = Molang.constant(8), maxFrame = Molang.constant(1);
    public boolean stretchToLifetime, loop;

    // ---- COLOR: expresiones rgba o gradiente ---------------------------------
    public Molang.Compiled[] color; // rgba como expresiones
    /**
     * Set only when tinting.color is a JSON object; an array or string color sets color instead,
     * so parse fills at most one of the two.
     */
    public Gradient gradient;

    // =========================================================================
    // Compilado
    // =========================================================================

    /** Todas las expresiones, para revisar lo que lee cada una. */
    public List<Molang.Compiled> all() {
        // List.of rejects null elements, so the scalar fields listed here must stay non-null;
        // fields that may be null are handled by the checks below.
        List<Molang.Compiled> out = new ArrayList<>(List.of(initCreate, initUpdate, numParticles, spawnRate,
                maxParticles, activeTime, sleepTime, activation, expiration, radius,
                particleUpdate, particleRender, speed, spin, spinRate, maxLifetime, particleExpiration,
                drag, rotAcceleration, rotDrag, collisionEnabled, fps, maxFrame));
        // speedVec, relativePosition, parametricDirection, uvSize and color can be null and are
        // skipped; the others always have a default array.
        for (Molang.Compiled[] v : new Molang.Compiled[][] { offset, halfDimensions, planeNormal, directionVec,
                speedVec, acceleration, relativePosition, parametricDirection, size, customDirection, uv, uvSize, color })
            if (v != null) out.addAll(List.of(v));
        if (parametricRotation != null) out.add(parametricRotation);
        if (gradient != null) out.add(gradient.interpolant);
        // Curves contribute only their input and range expressions, since their nodes are plain
        // numbers.
        for (Curve c : curves.values()) { out.add(c.input); out.add(c.range); }
        return out;
    }

    // =========================================================================
    // Curvas y gradientes
    // =========================================================================

    /**
     * Curva piecewise de Snowstorm. Una lista simple de nodos se recorre por tiempo; un mapa
     * de nodos con left/right value y slopes queda como cubic Hermite.
     * El output no se relimita: "clamp" no existe aqui.
     */
    public static final class Curve {
        /**
         * Compared exactly after parse lowercases it; any other name, or too few nodes, falls
         * through to linear interpolation.
         */
        public String type = "linear";          // linear | bezier | catmull_rom
        public Molang.Compiled input = Molang.constant(0);
        public Molang.Compiled range = Molang.constant(1); // horizontal_range: tiempo / range = t
        /**
         * With the default two nodes the curve is a ramp from 0 to 1 across t.
         */
        public double[] nodes = {0, 1};                    // forma simple
        /**
         * Null unless the JSON nodes value was an object with at least one numeric key; when set,
         * it takes precedence over nodes and type.
         */
        public TreeMap<Double, double[]> chain;            // forma cadena {t:{left,right,leftSlope,rightSlope}}

        /**
         * t is input divided by range and clamped to 0..1; a zero range gives t = 0. For example,
         * input 3 with range 2 gives 1.5, which clamps to 1.
         */
        public double eval(Molang.Ctx c) {
            double r = range.eval(c), t = r == 0 ? 0 : input.eval(c) / r;
            t = t < 0 ? 0 : Math.min(1, t);

            if (chain != null) return chain(t);
            int n = nodes.length;
            if (n == 0) return 0;
            if (n == 1) return nodes[0];

            // For bezier and catmull_rom, a break with fewer than four nodes leaves the switch and
            // drops to the linear code below.
            switch (type) {
                case "bezier" -> {
                    if (n < 4) break;
                    double u = 1 - t;
                    // Uses only the first four nodes as cubic control points; for nodes 0,0,1,1 at
                    // t = 0.5 the result is 0.125·0 + 0.375·0 + 0.375·1 + 0.125·1 = 0.5.
                    return u * u * u * nodes[0] + 3 * u * u * t * nodes[1] + 3 * u * t * t * nodes[2] + t * t * t * nodes[3];
                }
                case "catmull_rom" -> {
                    if (n < 4) break; // pocos nodos -> linear
                    // With n nodes there are n-3 segments, and the first and last nodes act only
                    // as control points. For n = 5 and t = 0.75: f = 1.5, k = 1, x = 0.5, using
                    // nodes 1 to 4.
                    int segs = n - 3;
                    double f = t * segs;
                    // Capping k at segs-1 keeps t = 1 inside the last segment with x = 1, where
                    // the polynomial reduces to p2, the second-to-last node.
                    int k = (int) Math.min(segs - 1, Math.floor(f));
                    double x = f - k;
                    double p0 = nodes[k], p1 = nodes[k + 1], p2 = nodes[k + 2], p3 = nodes[k + 3];
                    return 0.5 * (2 * p1 + (-p0 + p2) * x + (2 * p0 - 5 * p1 + 4 * p2 - p3) * x * x
                            + (-p0 + 3 * p1 - 3 * p2 + p3) * x * x * x);
                }
                default -> { }
            }
            // Linear (y el respaldo para los demas casos).
            double f = t * (n - 1);
            // Capping k at n-2 keeps k+1 in range when t = 1, so the result is exactly the last
            // node.
            int k = (int) Math.min(n - 2, Math.floor(f));
            return nodes[k] + (nodes[k + 1] - nodes[k]) * (f - k);
        }

        /** Hermite entre nodos del mapa {t: left,right,leftSlope,rightSlope}. Fuera del rango queda plano. */
        private double chain(double t) {
            // floorEntry finds the key at or below t and higherEntry the key strictly above it, so
            // a t equal to a node key starts that node's segment.
            Map.Entry<Double, double[]> a = chain.floorEntry(t), b = chain.higherEntry(t);
            // Before the first node, the first node's left value is returned flat.
            if (a == null) return b == null ? 0 : b.getValue()[0];
            // At or after the last node, its right value is returned flat.
            if (b == null) return a.getValue()[1];

            double span = b.getKey() - a.getKey();
            double x = span <= 0 ? 0 : (t - a.getKey()) / span;
            // Each node array is laid out as {left, right, leftSlope, rightSlope}; a segment runs
            // from a's right value to b's left value.
            double p0 = a.getValue()[1], p1 = b.getValue()[0];       // right de a, left de b
            // Slopes are per unit of t, so they are scaled by span to become tangents over the
            // normalised segment x in 0..1.
            double m0 = a.getValue()[3] * span, m1 = b.getValue()[2] * span; // rightSlope, leftSlope
            double x2 = x * x, x3 = x2 * x;
            // Cubic Hermite basis. Example: a at 0 with right 0 and right slope 0, b at 1 with
            // left 1 and left slope 0, t = 0.5 gives x = 0.5 and (−0.25 + 0.75)·1 = 0.5.
            return (2 * x3 - 3 * x2 + 1) * p0 + (x3 - 2 * x2 + x) * m0 + (-2 * x3 + 3 * x2) * p1 + (x3 - x2) * m1;
        }
    }

    /** Gradiente de color: paradas ordenadas con su rgba, interpoladas linealmente. */
    public static final class Gradient {
        /**
         * eval takes t directly; this is the expression a caller evaluates to produce that t, and
         * eval itself does not use it.
         */
        public Molang.Compiled interpolant = Molang.constant(0);
        /**
         * Kept ascending and the same length as rgba, because parse fills both from a TreeMap; the
         * default single white stop yields plain white.
         */
        public double[] at = {0};
        public float[][] rgba = {{1, 1, 1, 1}};

        /**
         * Writes four floats into out, which therefore needs room for at least four.
         */
        public void eval(double t, float[] out) {
            int n = at.length;
            // A t at or before the first stop, or a single stop, copies that stop's colour
            // unchanged.
            if (t <= at[0] || n == 1) { System.arraycopy(rgba[0], 0, out, 0, 4); return; }
            if (t >= at[n - 1]) { System.arraycopy(rgba[n - 1], 0, out, 0, 4); return; }
            // Advances k while t is past the next stop, ending with at[k] < t <= at[k+1]. For
            // stops {0, 0.5, 1} and t = 0.75, k becomes 1 and x = 0.5.
            int k = 0;
            while (k < n - 2 && t > at[k + 1]) k++;
            double span = at[k + 1] - at[k];
            float x = span <= 0 ? 0 : (float) ((t - at[k]) / span);
            for (int i = 0; i < 4; i++) out[i] = rgba[k][i] + (rgba[k + 1][i] - rgba[k][i]) * x;
        }
    }

    // =========================================================================
    // PARSE
    // =========================================================================

    /**
     * Parsea un particle_effect de Snowstorm. Si falta particle_effect, description.identifier
     * o components devuelve null. Los problemas menores se agregan a {@code problems} y se sigue.
     */
    public static SnowDef parse(JsonObject root, List<String> problems) {
        // A null list is allowed; messages then go to a local list that is discarded.
        List<String> pr = problems == null ? new ArrayList<>() : problems;
        JsonObject pe = obj(root, "particle_effect");
        if (pe == null) { pr.add("no tiene \"particle_effect\": no es una particula de Snowstorm / Bedrock"); return null; }

        SnowDef d = new SnowDef();
        // raw keeps the whole root object, not only particle_effect.
        d.raw = root;

        // --- cabeza ------------------------------------------------------
        JsonObject desc = obj(pe, "description");
        if (desc != null) {
            // The identifier is lowercased; a missing description leaves id empty, which triggers
            // the null return below.
            d.id = str(desc, "identifier", "").toLowerCase(Locale.ROOT);
            JsonObject brp = obj(desc, "basic_render_parameters");
            if (brp != null) {
                d.additive = str(brp, "material", "particles_alpha").toLowerCase(Locale.ROOT).contains("add");
                d.texture = textureName(str(brp, "texture", ""));
            }
        }
        // Checked after the description block, so a missing description and a missing identifier
        // both end here.
        if (d.id.isEmpty()) { pr.add("falta description.identifier (por ejemplo \"miset:chispa\")"); return null; }
        if (d.texture.isEmpty()) pr.add("falta basic_render_parameters.texture");

        // --- curvas ------------------------------------------------------
        JsonObject curves = obj(pe, "curves");
        // Curves are parsed before components is checked, so their problems are recorded even when
        // parse later returns null. Non-object entries are skipped without a message.
        if (curves != null) for (Map.Entry<String, JsonElement> e : curves.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            Curve c = curve(e.getValue().getAsJsonObject(), pr);
            String name = e.getKey().toLowerCase(Locale.ROOT);
            // Names are lowercased and "v." is expanded, e.g. "v.Fade" is stored as
            // "variable.fade"; two keys that normalise alike leave the later curve under that
            // name.
            d.curves.put(name.startsWith("v.") ? "variable." + name.substring(2) : name, c);
        }

        // --- componentes ---------------------------------------------------
        JsonObject co = obj(pe, "components");
        if (co == null) { pr.add("no tiene \"components\""); return null; }
        // This pass only reports components; it ignores them for the values read below.
        for (String k : co.keySet()) {
            if (k.equals("minecraft:emitter_lifetime_events") || k.equals("minecraft:particle_lifetime_events"))
                pr.add(k + ": los eventos no se usan");
            else if (k.startsWith("minecraft:particle_expire_if"))
                pr.add(k + ": no se usa (no mira los bloques)");
            else if (!KNOWN.contains(k))
                pr.add(k + ": componente desconocido, no se usa");
        }
        if (obj(pe, "events") != null) pr.add("\"events\": los eventos no se usan");

        // o is reused for each component lookup below.
        JsonObject o;
        if ((o = obj(co, "minecraft:emitter_initialization")) != null) {
            d.initCreate = ex(o, "creation_expression", 0, pr);
            d.initUpdate = ex(o, "per_update_expression", 0, pr);
        }
        if ((o = obj(co, "minecraft:emitter_local_space")) != null) {
            d.localPosition = bool(o, "position");
            d.localRotation = bool(o, "rotation");
            d.localVelocity = bool(o, "velocity");
        }
        // Rate components are read instant, steady, manual, so steady overrides instant and manual
        // overrides both.
        if ((o = obj(co, "minecraft:emitter_rate_instant")) != null) {
            d.rate = "instant"; d.numParticles = ex(o, "num_particles", 10, pr);
        }
        if ((o = obj(co, "minecraft:emitter_rate_steady")) != null) {
            d.rate = "steady";
            d.spawnRate = ex(o, "spawn_rate", 1, pr);
            d.maxParticles = ex(o, "max_particles", 50, pr);
        }
        // Uses has rather than obj, so any value under this key, not only an object, selects
        // manual.
        if (co.has("minecraft:emitter_rate_manual")) {
            d.rate = "manual";
            pr.add("minecraft:emitter_rate_manual: nadie le pide particulas a mano aqui, no va a salir nada");
        }
        // Lifetime components are read once, looping, expression, so the later ones override the
        // earlier ones.
        if ((o = obj(co, "minecraft:emitter_lifetime_once")) != null) {
            d.lifetime = "once"; d.activeTime = ex(o, "active_time", 10, pr);
        }
        if ((o = obj(co, "minecraft:emitter_lifetime_looping")) != null) {
            d.lifetime = "looping";
            d.activeTime = ex(o, "active_time", 10, pr);
            d.sleepTime = ex(o, "sleep_time", 0, pr);
        }
        if ((o = obj(co, "minecraft:emitter_lifetime_expression")) != null) {
            d.lifetime = "expression";
            d.activation = ex(o, "activation_expression", 1, pr);
            d.expiration = ex(o, "expiration_expression", 0, pr);
        }

        // The last shape present in this list wins, but each shape found overwrites the shared
        // shape fields in turn.
        for (String sh : new String[] { "point", "sphere", "box", "disc", "custom", "entity_aabb" }) {
            if ((o = obj(co, "minecraft:emitter_shape_" + sh)) == null) continue;
            d.shape = sh;
            d.offset = vec3(o, "offset", 0, 0, 0, pr);
            d.radius = ex(o, "radius", 1, pr);
            d.halfDimensions = vec3(o, "half_dimensions", .5, .5, .5, pr);
            d.surfaceOnly = bool(o, "surface_only");
            // plane_normal del disco puede venir como "x" / "y" / "z" o con vector.
            JsonElement pn = o.get("plane_normal");
            // A primitive value is read as an axis letter in any case; any other string, e.g.
            // "up", falls back to the y axis.
            if (pn != null && pn.isJsonPrimitive()) {
                String ax = pn.getAsString().toLowerCase(Locale.ROOT);
                d.planeNormal = ax.equals("x") ? vec(1, 0, 0) : ax.equals("z") ? vec(0, 0, 1) : vec(0, 1, 0);
            } else d.planeNormal = vec3(o, "plane_normal", 0, 1, 0, pr);

            JsonElement dir = o.get("direction");
            // "direction" como texto es inwards/outwards; como array es un vector propio.
            if (dir != null && dir.isJsonPrimitive() && dir.getAsJsonPrimitive().isString()) {
                d.direction = dir.getAsString().toLowerCase(Locale.ROOT).startsWith("in") ? "inwards" : "outwards";
            } else if (dir != null && dir.isJsonArray()) {
                d.direction = "custom";
                d.directionVec = vec3(o, "direction", 0, 0, 0, pr);
            } else d.direction = sh.equals("custom") ? "custom" : "outwards";
        }

        if ((o = obj(co, "minecraft:particle_initialization")) != null) {
            d.particleUpdate = ex(o, "per_update_expression", 0, pr);
            d.particleRender = ex(o, "per_render_expression", 0, pr);
        }
        // A scalar or expression fills speed; an array fills three speedVec slots; an object falls
        // to exOf's default 0.
        JsonElement sp = co.get("minecraft:particle_initial_speed");
        if (sp != null) {
            if (sp.isJsonArray()) d.speedVec = vecOf(sp.getAsJsonArray(), 3, pr);
            else d.speed = exOf(sp, 0, pr);
        }
        if ((o = obj(co, "minecraft:particle_initial_spin")) != null) {
            d.spin = ex(o, "rotation", 0, pr);
            d.spinRate = ex(o, "rotation_rate", 0, pr);
        }
        if ((o = obj(co, "minecraft:particle_lifetime_expression")) != null) {
            // expiration_expression sin max_lifetime: dura mientras no se cumpla, con tope de 3600
            d.maxLifetime = o.has("max_lifetime") ? ex(o, "max_lifetime", 1, pr)
                    : Molang.constant(o.has("expiration_expression") ? 3600 : 1);
            d.particleExpiration = ex(o, "expiration_expression", 0, pr);
        }
        if ((o = obj(co, "minecraft:particle_motion_dynamic")) != null) {
            d.dynamic = true;
            d.acceleration = vec3(o, "linear_acceleration", 0, 0, 0, pr);
            d.drag = ex(o, "linear_drag_coefficient", 0, pr);
            d.rotAcceleration = ex(o, "rotation_acceleration", 0, pr);
            d.rotDrag = ex(o, "rotation_drag_coefficient", 0, pr);
        }
        if ((o = obj(co, "minecraft:particle_motion_parametric")) != null) {
            d.parametric = true;
            // Queda nulo si no viene
            if (o.has("relative_position")) d.relativePosition = vec3(o, "relative_position", 0, 0, 0, pr);
            if (o.has("direction")) d.parametricDirection = vec3(o, "direction", 0, 0, 0, pr);
            if (o.has("rotation")) d.parametricRotation = ex(o, "rotation", 0, pr);
        }
        if ((o = obj(co, "minecraft:particle_motion_collision")) != null) {
            d.collision = true;
            d.collisionEnabled = ex(o, "enabled", 1, pr);
            d.collisionDrag = num(o, "collision_drag", 0);
            d.restitution = num(o, "coefficient_of_restitution", 0);
            // num's float result is clamped to 0..0.5; a non-numeric value uses the 0.01 default.
            d.collisionRadius = Math.max(0, Math.min(.5f, num(o, "collision_radius", .01f)));
            d.expireOnContact = bool(o, "expire_on_contact");
        }
        if ((o = obj(co, "minecraft:particle_appearance_billboard")) != null) {
            // Non-array sizes are ignored; a one-element array gives a height of constant 0.
            if (o.has("size") && o.get("size").isJsonArray()) d.size = vecOf(o.getAsJsonArray("size"), 2, pr);
            // Stored lowercased as given, without checking it against the known modes.
            d.facing = str(o, "facing_camera_mode", "rotate_xyz").toLowerCase(Locale.ROOT);

            JsonObject dir = obj(o, "direction");
            if (dir != null) {
                // Any mode starting with "custom" selects custom; "derive_from_velocity" and every
                // other value select velocity.
                d.dirMode = str(dir, "mode", "derive_from_velocity").toLowerCase(Locale.ROOT).startsWith("custom")
                        ? "custom" : "velocity";
                d.minSpeed = num(dir, "min_speed_threshold", .01f);
                // custom_direction son expresiones
                if (dir.has("custom_direction")) d.customDirection = vec3(dir, "custom_direction", 0, 0, 1, pr);
            }

            JsonObject uv = obj(o, "uv");
            if (uv != null) {
                // Texture sizes are at least 1, so 0, negative or non-numeric values become 1.
                d.texW = Math.max(1, num(uv, "texture_width", 1));
                d.texH = Math.max(1, num(uv, "texture_height", 1));
                JsonObject fb = obj(uv, "flipbook");
                // In flipbook mode uvSize stays null; frame size and stepping come from sizeUV and
                // stepUV.
                if (fb != null) {
                    d.flipbook = true;
                    if (fb.has("base_UV") && fb.get("base_UV").isJsonArray()) d.uv = vecOf(fb.getAsJsonArray("base_UV"), 2, pr);
                    d.sizeUV = floats(fb, "size_UV", d.texW, d.texH);
                    d.stepUV = floats(fb, "step_UV", 0, 0);
                    d.fps = ex(fb, "frames_per_second", 8, pr);
                    d.maxFrame = ex(fb, "max_frame", 1, pr);
                    d.stretchToLifetime = bool(fb, "stretch_to_lifetime");
                    d.loop = bool(fb, "loop");
                } else {
                    // Without a flipbook, a missing uv_size covers the whole texture.
                    if (uv.has("uv") && uv.get("uv").isJsonArray()) d.uv = vecOf(uv.getAsJsonArray("uv"), 2, pr);
                    if (uv.has("uv_size") && uv.get("uv_size").isJsonArray()) d.uvSize = vecOf(uv.getAsJsonArray("uv_size"), 2, pr);
                    else d.uvSize = new Molang.Compiled[] { Molang.constant(d.texW), Molang.constant(d.texH) };
                }
            }
        } else pr.add("falta minecraft:particle_appearance_billboard: no se va a ver");

        // A tinting component without a color key leaves both color and gradient null.
        if ((o = obj(co, "minecraft:particle_appearance_tinting")) != null && o.has("color")) {
            JsonElement c = o.get("color");
            if (c.isJsonArray()) {
                JsonArray a = c.getAsJsonArray();
                // Each channel may be a number, boolean or expression; a missing or non-primitive
                // one becomes 1, so [1, 0, 0] gets alpha 1.
                d.color = new Molang.Compiled[] { exOf(el(a, 0), 1, pr), exOf(el(a, 1), 1, pr),
                        exOf(el(a, 2), 1, pr), exOf(el(a, 3), 1, pr) };
            } else if (c.isJsonPrimitive()) {
                // A string goes through hex, which turns an unparseable value into white.
                float[] rgba = hex(c.getAsString());
                d.color = new Molang.Compiled[] { Molang.constant(rgba[0]), Molang.constant(rgba[1]),
                        Molang.constant(rgba[2]), Molang.constant(rgba[3]) };
            } else if (c.isJsonObject()) {
                d.gradient = gradient(c.getAsJsonObject(), pr);
            }
        }
        if (co.has("minecraft:particle_appearance_lighting"))
            pr.add("minecraft:particle_appearance_lighting: no se usa (siempre se ven a plena luz)");

        // --- consultas desconocidas ---------------------------------------
        Set<String> unknown = new TreeSet<>();
        // Every query.* name read by any expression and not listed in SnowEmitter.QUERIES is
        // collected once, sorted, into a single message.
        for (Molang.Compiled c : d.all())
            for (String r : c.reads)
                if (r.startsWith("query.") && !SnowEmitter.QUERIES.contains(r)) unknown.add(r);
        if (!unknown.isEmpty()) pr.add("consultas que aqui valen 0: " + String.join(", ", unknown));

        return d;
    }

    /**
     * Builds one Curve from its JSON object; values that cannot be used fall back to defaults, and
     * only non-numeric chain keys produce a message.
     */
    private static Curve curve(JsonObject o, List<String> pr) {
        Curve c = new Curve();
        c.type = str(o, "type", "linear").toLowerCase(Locale.ROOT);
        c.input = ex(o, "input", 0, pr);
        c.range = ex(o, "horizontal_range", 1, pr);

        // Array nodes become the simple form, with non-primitive entries read as 0; object nodes
        // become the keyed chain form.
        JsonElement n = o.get("nodes");
        if (n != null && n.isJsonArray()) {
            JsonArray a = n.getAsJsonArray();
            c.nodes = new double[a.size()];
            for (int i = 0; i < a.size(); i++) c.nodes[i] = a.get(i).isJsonPrimitive() ? safe(a.get(i)) : 0;
        } else if (n != null && n.isJsonObject()) {
            c.chain = new TreeMap<>();
            for (Map.Entry<String, JsonElement> e : n.getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject node = e.getValue().getAsJsonObject();
                double v = num(node, "value", 0);
                // Missing left or right values fall back to value, and missing side slopes to
                // slope; e.g. {"0.5": {"value": 2}} stores {2, 2, 0, 0} at 0.5.
                double l = node.has("left_value") ? num(node, "left_value", 0) : v;
                double r = node.has("right_value") ? num(node, "right_value", 0) : v;
                double s = num(node, "slope", 0);
                double ls = node.has("left_slope") ? num(node, "left_slope", 0) : s;
                double rs = node.has("right_slope") ? num(node, "right_slope", 0) : s;
                try { c.chain.put(Double.parseDouble(e.getKey()), new double[] { l, r, ls, rs }); }
                catch (NumberFormatException ex) { pr.add("curva: el nodo \"" + e.getKey() + "\" no es un numero"); }
            }
            // An object with no numeric keys leaves chain null, so eval uses the default nodes {0,
            // 1}.
            if (c.chain.isEmpty()) c.chain = null;
        }
        return c;
    }

    /**
     * Builds stops keyed by position in a TreeMap, so they come out sorted whatever the JSON
     * order.
     */
    private static Gradient gradient(JsonObject o, List<String> pr) {
        Gradient g = new Gradient();
        g.interpolant = ex(o, "interpolant", 0, pr);
        JsonElement gr = o.get("gradient");
        TreeMap<Double, float[]> stops = new TreeMap<>();
        if (gr != null && gr.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : gr.getAsJsonObject().entrySet()) {
                // Keys that parse to the same number, such as "0.5" and "0.50", collapse into one
                // stop, and the later one wins.
                try { stops.put(Double.parseDouble(e.getKey()), colorOf(e.getValue())); }
                catch (NumberFormatException ex) { pr.add("degradado: \"" + e.getKey() + "\" no es un numero"); }
            }
        } else if (gr != null && gr.isJsonArray()) {
            JsonArray a = gr.getAsJsonArray();
            // Array entries are spaced evenly over 0..1; three entries land at 0, 0.5 and 1, and a
            // single entry at 0.
            for (int i = 0; i < a.size(); i++) stops.put(a.size() == 1 ? 0.0 : (double) i / (a.size() - 1), colorOf(a.get(i)));
        }
        // With no stops, the default single white stop is kept.
        if (stops.isEmpty()) return g; // Blanco plano
        g.at = new double[stops.size()];
        g.rgba = new float[stops.size()][];
        int i = 0;
        for (Map.Entry<Double, float[]> e : stops.entrySet()) { g.at[i] = e.getKey(); g.rgba[i++] = e.getValue(); }
        return g;
    }

    /**
     * Arrays are read as plain numbers, not expressions: missing rgb channels become 0 and a
     * missing alpha becomes 1, e.g. [1, 0.5] gives {1, 0.5, 0, 1}.
     */
    private static float[] colorOf(JsonElement e) {
        if (e != null && e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            return new float[] { (float) safe(el(a, 0)), (float) safe(el(a, 1)), (float) safe(el(a, 2)),
                    a.size() > 3 ? (float) safe(el(a, 3)) : 1 };
        }
        // A primitive goes through hex; null and objects give white.
        return e != null && e.isJsonPrimitive() ? hex(e.getAsString()) : new float[] { 1, 1, 1, 1 };
    }

    // =========================================================================
    // Helpers de parseo (tolerantes: nunca tiran abajo una carga)
    // =========================================================================

    /** "#AARRGGBB" o "#RRGGBB" a rgba 0..1. */
    public static float[] hex(String s) {
        // Up to six hex digits give alpha 1; more digits take alpha from bits 24 to 31.
        // "#80FF0000" gives r 1, g 0, b 0, a 128/255.
        String h = s == null ? "" : s.trim();
        if (h.startsWith("#")) h = h.substring(1);
        try {
            long v = Long.parseLong(h, 16);
            float a = h.length() > 6 ? ((v >> 24) & 0xFF) / 255f : 1;
            return new float[] { ((v >> 16) & 0xFF) / 255f, ((v >> 8) & 0xFF) / 255f, (v & 0xFF) / 255f, a };
        } catch (NumberFormatException e) { return new float[] { 1, 1, 1, 1 }; }
    }

    /** "textures/particle/runa" a "runa.png", y baja la mayuscula. */
    public static String textureName(String path) {
        // Backslashes become slashes, then only the text after the last slash and after the last
        // colon is kept. "textures/particle/Runa" becomes "runa.png".
        String t = path == null ? "" : path.trim().replace('\\', '/');
        int slash = t.lastIndexOf('/');
        if (slash >= 0) t = t.substring(slash + 1);
        int colon = t.lastIndexOf(':');
        if (colon >= 0) t = t.substring(colon + 1);
        if (t.isEmpty()) return "";
        t = t.toLowerCase(Locale.ROOT);
        // The check runs after lowercasing, so "x.PNG" becomes "x.png" without a second extension.
        return t.endsWith(".png") ? t : t + ".png";
    }

    /**
     * Unlike the other key readers, this one accepts a null parent and returns null.
     */
    private static JsonObject obj(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }
    /**
     * Any primitive is accepted, so a number 5 comes back as "5"; the parent must not be null.
     */
    private static String str(JsonObject o, String k, String def) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def;
    }
    /**
     * Any conversion failure from Gson is caught and reads as false.
     */
    private static boolean bool(JsonObject o, String k) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean(); }
        catch (RuntimeException e) { return false; }
    }
    /**
     * A string that is not a number throws inside getAsFloat and falls back to def.
     */
    private static float num(JsonObject o, String k, float def) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsFloat() : def; }
        catch (RuntimeException e) { return def; }
    }
    /**
     * Defaults apply only when the key is missing or not an array; a short array reads 0 for each
     * missing element.
     */
    private static float[] floats(JsonObject o, String k, float a, float b) {
        if (!o.has(k) || !o.get(k).isJsonArray()) return new float[] { a, b };
        JsonArray arr = o.getAsJsonArray(k);
        return new float[] { (float) safe(el(arr, 0)), (float) safe(el(arr, 1)) };
    }
    /**
     * Out-of-range indexes return null instead of throwing; callers treat null as missing.
     */
    private static JsonElement el(JsonArray a, int i) { return i < a.size() ? a.get(i) : null; }

    private static double safe(JsonElement e) {
        try { return e != null && e.isJsonPrimitive() ? e.getAsDouble() : 0; }
        catch (RuntimeException ex) { return 0; }
    }

    /**
     * A present key whose value is an array, object or JSON null also falls back to def through
     * exOf.
     */
    private static Molang.Compiled ex(JsonObject o, String k, double def, List<String> pr) {
        return o.has(k) ? exOf(o.get(k), def, pr) : Molang.constant(def);
    }

    /**
     * Numbers and booleans become constants without compiling; any string, even "0.5", goes
     * through Molang.compile, which receives the problems list.
     */
    private static Molang.Compiled exOf(JsonElement e, double def, List<String> pr) {
        if (e == null || !e.isJsonPrimitive()) return Molang.constant(def);
        if (e.getAsJsonPrimitive().isNumber()) return Molang.constant(e.getAsDouble());
        if (e.getAsJsonPrimitive().isBoolean()) return Molang.constant(e.getAsBoolean() ? 1 : 0);
        return Molang.compile(e.getAsString(), pr);
    }

    /**
     * A non-array value falls back to the given defaults, but a short array fills missing slots
     * with 0, e.g. [1, 2] gives (1, 2, 0).
     */
    private static Molang.Compiled[] vec3(JsonObject o, String k, double x, double y, double z, List<String> pr) {
        return o.has(k) && o.get(k).isJsonArray() ? vecOf(o.getAsJsonArray(k), 3, pr) : vec(x, y, z);
    }

    /**
     * Always returns exactly n expressions; extra elements are ignored.
     */
    private static Molang.Compiled[] vecOf(JsonArray a, int n, List<String> pr) {
        Molang.Compiled[] v = new Molang.Compiled[n];
        for (int i = 0; i < n; i++) v[i] = exOf(el(a, i), 0, pr);
        return v;
    }

    private static Molang.Compiled[] vec(double x, double y, double z) {
        return new Molang.Compiled[] { Molang.constant(x), Molang.constant(y), Molang.constant(z) };
    }
}
