package com.evsatec.client.armor3d;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Hornea modelos de armadura (.bbmodel de Blockbench o .json convertido) en quads
 * por pieza y objetivo del cuerpo.
 */
public final class A3Baker {

    /**
     * Only static members; never instantiated.
     */
    private A3Baker() {}

    public static final int HEAD = 0, BODY = 1, RIGHT_ARM = 2, LEFT_ARM = 3,
            LEGS_BODY = 4, RIGHT_LEG = 5, LEFT_LEG = 6, RIGHT_BOOT = 7, LEFT_BOOT = 8;
    public static final int TARGETS = 9;

    public static final int P_HELMET = 0, P_CHEST = 1, P_LEGS = 2, P_BOOTS = 3, P_BACK = 4;
    public static final int PIECES = 5;
    /** floats por quad: 4 esquinas x {x, y, z, u, v}, la normal (20-22) y el índice de textura (23). */
    public static final int STRIDE = 24;
    /** posición del índice de textura dentro del quad. */
    public static final int TEX = 23;

    /** cajas estándar por objetivo: x1,y1,z1,x2,y2,z2. */
    public static final float[][] STD_BOX = {
        { -4, 24, -4, 4, 32, 4 }, { -4, 12, -2, 4, 24, 2 }, { 4, 12, -2, 8, 24, 2 },
        { -8, 12, -2, -4, 24, 2 }, { -4, 12, -2, 4, 24, 2 },
        { -0.1f, 0, -2, 3.9f, 12, 2 }, { -3.9f, 0, -2, 0.1f, 12, 2 },
        { -0.1f, 0, -2, 3.9f, 12, 2 }, { -3.9f, 0, -2, 0.1f, 12, 2 }
    };

    /** pivote de hueso por objetivo. */
    public static final float[][] JOINT = {
        { 0, 24, 0 }, { 0, 24, 0 }, { 5, 22, 0 }, { -5, 22, 0 },
        { 0, 24, 0 }, { 1.9f, 12, 0 }, { -1.9f, 12, 0 },
        { 1.9f, 12, 0 }, { -1.9f, 12, 0 }
    };

    /**
     * This order sets the order in which each cube's quads are emitted.
     */
    private static final String[] FACE_ORDER = { "north", "south", "west", "east", "up", "down" };

    /** separación que se deja entre la piel y las caras que la tocan. */
    public static final float SKIN_GAP = 0.15f;
    /**
     * Faces within this distance outside the skin still count as on it.
     */
    private static final float ON_SKIN = 0.1f;
    /**
     * The deepest sink inside the skin that is still pushed out.
     */
    private static final float SKIN_DEPTH = 0.6f;
    /**
     * The farthest distance outside the skin that is still adjusted.
     */
    private static final float SKIN_OUT = 1.2f;
    /** altura a partir de la cual un quad se corta en primera persona. */
    public static final float FP_CUT = 24.6f;
    /**
     * Floats per skirt meta entry: {ceiling, z centre, x centre, side}.
     */
    public static final int SKIRT_META = 4;

    /** resultado del hornado: quads por pieza y objetivo. */
    public static final class Baked {
        public String id = "";
        /** quads fijos por pieza y objetivo. */
        public final float[][][] quads = new float[PIECES][TARGETS][];
        /** la versión de primera persona: sin lo que queda por encima de {@link #FP_CUT}. */
        public final float[][][] fpQuads = new float[PIECES][TARGETS][];
        /** faldones colgantes y su meta (4 floats por quad). */
        public final float[][][] skirt = new float[PIECES][TARGETS][];
        public final float[][][] skirtMeta = new float[PIECES][TARGETS][];
        /** quads de grupos animados, con el nodo de cada quad. */
        public final float[][][] anim = new float[PIECES][TARGETS][];
        public final int[][][] animNode = new int[PIECES][TARGETS][];
        /** los animados sin lo que no cabe en primera persona. */
        public final float[][][] fpAnim = new float[PIECES][TARGETS][];
        public final int[][][] fpAnimNode = new int[PIECES][TARGETS][];
        /** esqueleto con animaciones; nulo si el modelo no trae ninguna */
        public @Nullable A3Anim.Rig rig;
        public String uvMode = "json", note = "";
        @Nullable public byte[] png;
        public int frameW, frameH, quadCount, skippedFaces;
        public final List<String> warnings = new ArrayList<>();
        /** nombres de textura en minúsculas y sin ".png". */
        public String[] texNames = new String[0];
        /** resplandor autodetectado por el nombre de la textura. */
        public boolean[] texAutoGlow = new boolean[0];

        /** Varias texturas embebidas apiladas a lo alto en un atlas. */
        @Nullable public List<byte[]> atlasPng;
        @Nullable public int[][] atlasRect; // {x, y, w, h} por textura original
        public int atlasW, atlasH;

        /** arma en la mano: quads fijos; nulo si no hay. */
        @Nullable public float[] held;
        /** la parte animada del arma, con el nodo de cada quad. */
        @Nullable public float[] heldAnim;
        @Nullable public int[] heldAnimNode;
        /** origen del grupo de agarre; nulo si el modelo no lo trae */
        public float @Nullable [] heldGrip;
        /** caja de todo el arma (x1,y1,z1,x2,y2,z2) */
        public float[] heldBox = { 0, 0, 0, 0, 0, 0 };

        /** true si la pieza tiene algún quad fijo o animado. */
        public boolean has(int piece) {
            // Only fixed and animated quads are checked; skirts are not.
            for (float[] q : quads[piece]) {
                if (q != null && q.length > 0) return true;
            }
            for (float[] q : anim[piece]) if (q != null && q.length > 0) return true;
            return false;
        }
    }

    /**
     * Nombre de grupo a {anclaje, pieza}; nulo si no se reconoce.
     */
    @Nullable
    static String[] knownMap(@Nullable String top) {
        /* Se quitan espacios, guiones y subrayados y pasan a minúsculas,
         * así LeftArm, left-arm y left_arm son la misma pieza */
        return switch (top == null ? "" : top.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "")) {
            case "head", "cabeza", "helmet", "casco", "hat" -> new String[]{"head", "helmet"};
            case "chestplate", "torso", "body", "cuerpo", "peto", "pecho", "chest", "waist", "cintura" -> new String[]{"body", "chestplate"};
            case "leggingsbody", "belt", "cinturon", "legsbody", "pants", "pantalon" -> new String[]{"body", "leggings"};
            case "rightarm", "rightshoulder", "armright", "rarm", "armr", "shoulderright", "brazoderecho", "brazoder", "righthand", "handright" -> new String[]{"right_arm", "chestplate"};
            case "leftarm", "leftshoulder", "armleft", "larm", "arml", "shoulderleft", "brazoizquierdo", "brazoizq", "lefthand", "handleft" -> new String[]{"left_arm", "chestplate"};
            case "rightleg", "legright", "rleg", "legr", "piernaderecha", "piernader" -> new String[]{"right_leg", "leggings"};
            case "leftleg", "legleft", "lleg", "legl", "piernaizquierda", "piernaizq" -> new String[]{"left_leg", "leggings"};
            case "rightboot", "bootright", "rightfoot", "footright", "rfoot", "rightfeet", "piederecho", "botaderecha" -> new String[]{"right_leg", "boots"};
            case "leftboot", "bootleft", "leftfoot", "footleft", "lfoot", "leftfeet", "pieizquierdo", "botaizquierda" -> new String[]{"left_leg", "boots"};
            case "back", "cape", "espalda", "capa" -> new String[]{"body", "back"};
            case "sword", "shield", "weapon", "arma", "espada", "escudo", "held" -> new String[]{"body", "held"};
            default -> null;
        };
    }

    /** true si el nombre es una parte del cuerpo (ni capa ni arma) */
    static boolean isLimb(@Nullable String name) {
        String key = name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // knownMap maps hat to the helmet, but it is not counted as a limb.
        if (key.equals("hat")) return false; // el sombrero no cuenta como extremidad
        String[] k = knownMap(name);
        // Back and held parts are not limbs.
        return k != null && !k[1].equals("back") && !k[1].equals("held");
    }

    /** {pieza, objetivo} para un anclaje y una pieza; nulo si la pieza no es de armadura */
    @Nullable
    static int[] target(String anchor, String piece) {
        int p = switch (piece) { case "helmet" -> P_HELMET; case "chestplate" -> P_CHEST;
                                 case "leggings" -> P_LEGS; case "boots" -> P_BOOTS;
                                 case "back" -> P_BACK; default -> -1; };
        if (p < 0) return null;
        int t = switch (anchor) {
            case "head" -> HEAD; case "right_arm" -> RIGHT_ARM; case "left_arm" -> LEFT_ARM;
            // Boots on a leg get their own boot target; other pieces on the leg use the leg
            // target.
            case "right_leg" -> (p == P_BOOTS) ? RIGHT_BOOT : RIGHT_LEG;
            case "left_leg" -> (p == P_BOOTS) ? LEFT_BOOT : LEFT_LEG;
            // Any other anchor maps to the body, with leggings going to LEGS_BODY.
            default -> (p == P_LEGS) ? LEGS_BODY : BODY;
        };
        return new int[]{ p, t };
    }

    /** pivote del anclaje en el espacio de los .json convertidos */
    static float[] anchorPivotJava(String anchor) {
        return switch (anchor) {
            case "right_arm" -> new float[]{ -5, 2, 0 };
            case "left_arm" -> new float[]{ 5, 2, 0 };
            case "right_leg" -> new float[]{ -1.9f, 12, 0 };
            case "left_leg" -> new float[]{ 1.9f, 12, 0 };
            default -> new float[]{ 0, 0, 0 };
        };
    }

    public static A3Baker.Baked bakeBBModel(String id, JsonObject root, String uvMode) {
        return bakeBBModel(id, root, uvMode, false);
    }

    public static A3Baker.Baked bakeBBModel(String id, JsonObject root, String uvMode, boolean held) {
        return bakeBBModel(id, root, uvMode, held, null);
    }

    /**
     * Hornea un .bbmodel. Con {@code held} se hornea como arma en la mano; los grupos
     * (o sus padres) cuyo nombre cumple {@code skip} se dejan fuera.
     */
    public static A3Baker.Baked bakeBBModel(String id, JsonObject root, String uvMode, boolean held, @Nullable Predicate<String> skip) {
        Baked m = new Baked();
        m.id = id;

        float resW = 16, resH = 16;
        if (root.has("resolution") && root.get("resolution").isJsonObject()) {
            JsonObject r = root.getAsJsonObject("resolution");
            resW = num(r, "width", 16);
            resH = num(r, "height", 16);
        }
        List<float[]> texRes = new ArrayList<>(); // por textura: {uv_width, uv_height}
        JsonArray textures = root.has("textures") && root.get("textures").isJsonArray()
                ? root.getAsJsonArray("textures") : new JsonArray();
        for (JsonElement tel : textures) {
            if (!tel.isJsonObject()) continue;
            JsonObject to = tel.getAsJsonObject();
            // The size of each texture comes from uv_width, then width, then the model resolution,
            // which defaults to 16.
            float uw = to.has("uv_width") ? num(to, "uv_width", resW)
                    : to.has("width") ? num(to, "width", resW) : resW;
            float uh = to.has("uv_height") ? num(to, "uv_height", resH)
                    : to.has("height") ? num(to, "height", resH) : resH;
            texRes.add(new float[]{ uw, uh });
        }
        // With no textures, one entry at the model resolution is kept, so texRes is never empty.
        if (texRes.isEmpty()) texRes.add(new float[]{ resW, resH });

        /* Con varias texturas embebidas se arma un atlas y remap pasa las UV de
         * cada textura a su sitio en él. */
        float[][] remap = atlas(m, textures, texRes);

        Map<String, JsonObject> elements = new HashMap<>();
        JsonArray elArr = root.has("elements") && root.get("elements").isJsonArray()
                ? root.getAsJsonArray("elements") : new JsonArray();
        for (JsonElement el : elArr) {
            if (el.isJsonObject() && el.getAsJsonObject().has("uuid")) {
                // When two elements share a uuid, the last one wins.
                elements.put(el.getAsJsonObject().get("uuid").getAsString(), el.getAsJsonObject());
            }
        }
        Map<String, JsonObject> groups = new HashMap<>();
        if (root.has("groups") && root.get("groups").isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray("groups")) {
                if (el.isJsonObject() && el.getAsJsonObject().has("uuid")) {
                    groups.put(el.getAsJsonObject().get("uuid").getAsString(), el.getAsJsonObject());
                }
            }
        }

        List<String> order = new ArrayList<>();
        Map<String, String> parent = new HashMap<>(); // group uuid -> parent group uuid
        Map<String, List<String>> cubesOf = new HashMap<>(); // group uuid (o null en la raíz) -> uuids de sus cubos
        if (root.has("outliner") && root.get("outliner").isJsonArray()) {
            walk(root.getAsJsonArray("outliner"), null, order, parent, cubesOf, groups);
        }
        /* cubos colgados de la raíz fuera de todo grupo: no se dibujan, se avisa */
        if (!held && !cubesOf.getOrDefault(null, List.of()).isEmpty()) {
            m.warnings.add(id + ": " + cubesOf.get(null).size() + " cubos sueltos fuera de un grupo "
                    + "(no se dibujan: metelos en head, body, right_arm...)");
        }

        // A null or unknown mode falls back to legacy.
        BBFaces.UvMode wantMode = switch (uvMode == null ? "legacy" : uvMode) {
            case "blockbench" -> BBFaces.UvMode.BLOCKBENCH;
            case "auto" -> BBFaces.UvMode.AUTO;
            default -> BBFaces.UvMode.LEGACY;
        };
        BBFaces.UvMode faceMode = wantMode;
        if (wantMode == BBFaces.UvMode.AUTO) {
            BBFaces.Detection det = BBFaces.detect(elArr);
            faceMode = det.mode();
            m.note = "auto: " + det.describe();
        }
        // With auto, uvMode stores the detected mode rather than "auto".
        m.uvMode = faceMode.key;

        Map<String, Integer> nodeOf = new HashMap<>();
        A3Anim.Rig rig = rig(root, order, parent, groups, nodeOf, id, m.warnings, held);
        m.rig = rig;

        // A held model ignores anchors and skip. The rig is built before this branch because both
        // paths use it.
        if (held) {
            bakeHeld(m, rig, order, parent, groups, cubesOf, elements, nodeOf, texRes, remap, faceMode);
            finishTexture(m, textures, texRes);
            return m;
        }

        List<List<float[]>> acc = new ArrayList<>();
        /* faldones colgantes, con su meta por quad */
        List<List<float[]>> skirts = new ArrayList<>();
        List<List<float[]>> metas = new ArrayList<>();
        /* cubos de grupos animados, con el nodo por quad */
        List<List<float[]>> anims = new ArrayList<>();
        List<List<Integer>> animNodes = new ArrayList<>();
        for (int i = 0; i < PIECES * TARGETS; i++) { acc.add(null); skirts.add(null); metas.add(null);
            anims.add(null); animNodes.add(null); }

        for (String gu : order) {
            JsonObject g = groups.get(gu);
            if (g == null) continue;
            String gname = str(g, "name");
            /* los marcadores de mano y lo que cuelga de ellos no van en la piel */
            if (isHandMarker(gname) || isUnderMarker(gu, groups, parent)
                    || skip != null && skipped(gu, groups, parent, skip)) continue;
            List<String> cubes = cubesOf.getOrDefault(gu, List.of());
            if (cubes.isEmpty()) continue;
            String[] ap = anchorFor(gu, groups, parent);
            int[] pt = target(ap[0], ap[1]);
            if (pt == null) continue;

            int node = nodeOf.getOrDefault(gu, -1);
            // node is -1 when the model has no animations, because nodeOf is filled only inside
            // rig.
            boolean animated = rig != null && rig.moving(node);

            List<JsonObject> chain = new ArrayList<>(); // el grupo y sus padres
            int guard = 0;
            // The chain runs from this group out to the root, which is the order emitCube applies
            // rotations in. The guard stops a parent loop after 64 steps.
            for (String cur = gu; cur != null && guard++ < 64; cur = parent.get(cur)) {
                JsonObject cg = groups.get(cur);
                if (cg != null) { chain.add(cg); }
            }
            /* En la pierna, un grupo o cubo con nombre de bota va a la bota. */
            boolean bootGroup = false;
            for (JsonObject cg : chain) if (isBootPart(str(cg, "name"))) bootGroup = true;
            boolean legs = pt[0] == P_LEGS && (pt[1] == RIGHT_LEG || pt[1] == LEFT_LEG);

            for (String cu : cubes) {
                JsonObject e = elements.get(cu);
                if (e == null
                        || e.has("type") && !"cube".equals(str(e, "type"))
                        || e.has("export") && e.get("export").isJsonPrimitive()
                        && !e.get("export").getAsBoolean()) continue;
                // Only leggings on a leg move to the boot. A boot-named group anywhere in the
                // chain, or a boot-named cube, sends the cube to RIGHT_BOOT or LEFT_BOOT under
                // P_BOOTS.
                int[] cpt = legs && (bootGroup || isBootPart(str(e, "name")))
                        ? new int[]{ P_BOOTS, pt[1] == RIGHT_LEG ? RIGHT_BOOT : LEFT_BOOT } : pt;
                int idx = cpt[0] * TARGETS + cpt[1];
                List<float[]> cubeQuads = new ArrayList<>();
                emitCube(m, cubeQuads, e, chain, texRes, remap, faceMode);
                if (cubeQuads.isEmpty()) continue;
                // Each cube goes to exactly one list: animated first, then hanging, then rigid.
                if (animated) {
                    if (anims.get(idx) == null) {
                        anims.set(idx, new ArrayList<>()); animNodes.set(idx, new ArrayList<>());
                    }
                    for (float[] q : cubeQuads) {
                        anims.get(idx).add(q); animNodes.get(idx).add(node);
                    }
                    continue;
                }
                float[] meta = hanging(cubeQuads, cpt[0], cpt[1]);
                if (meta != null) {
                    if (skirts.get(idx) == null) {
                        skirts.set(idx, new ArrayList<>()); metas.set(idx, new ArrayList<>());
                    }
                    for (float[] q : cubeQuads) {
                        skirts.get(idx).add(q); metas.get(idx).add(meta);
                    }
                    continue;
                }
                if (acc.get(idx) == null) acc.set(idx, new ArrayList<>());
                acc.get(idx).addAll(cubeQuads);
            }
        }

        finishParts(m, acc, skirts, metas, anims, animNodes);
        finishTexture(m, textures, texRes);
        return m;
    }

    /** Cierre común: notas de animación, atlas y caras omitidas, y el png de una sola textura. */
    private static void finishTexture(Baked m, JsonArray textures, List<float[]> texRes) {
        // Notes are joined with "; ".
        if (m.rig != null) m.note = (m.note.isEmpty() ? "" : m.note + "; ")
                + "animaciones: " + m.rig.describe();
        /* sin atlas se usa la primera textura tal cual */
        if (m.atlasRect == null && !textures.isEmpty() && textures.get(0).isJsonObject()) {
            // Without an atlas, the frame size is the first texture's UV size, rounded.
            m.frameW = Math.round(texRes.get(0)[0]);
            m.frameH = Math.round(texRes.get(0)[1]);
            m.png = embedded(m, textures.get(0).getAsJsonObject());
        }
        if (m.atlasRect != null) m.note = (m.note.isEmpty() ? "" : m.note + "; ")
                + m.atlasRect.length + " texturas en un atlas de " + m.atlasW + "x" + m.atlasH;
        if (m.skippedFaces > 0) m.note = (m.note.isEmpty() ? "" : m.note + "; ")
                + m.skippedFaces + " caras sin textura omitidas";
    }

    /** El png embebido en el source de Blockbench ("data:...;base64,..."); nulo si no
     * viene embebido o no es base64 válido. */
    @Nullable
    private static byte[] embedded(Baked m, JsonObject t) {
        String src = t.has("source") ? str(t, "source") : "";
        int comma = src.indexOf(',');
        // Only data URLs are read. The payload after the first comma is decoded, with surrounding
        // spaces trimmed.
        if (!src.startsWith("data:") || comma <= 0) return null;
        try { return Base64.getDecoder().decode(src.substring(comma + 1).trim()); }
        catch (IllegalArgumentException bad) {
            m.warnings.add(m.id + ": la textura embebida '" + str(t, "name")
                    + "' no es base64 valido (" + bad.getMessage() + ")");
            return null; }
    }

    private static void finishParts(Baked m, List<List<float[]>> acc,
            @Nullable List<List<float[]>> skirts, @Nullable List<List<float[]>> metas,
            @Nullable List<List<float[]>> anims, @Nullable List<List<Integer>> animNodes) {
        // The bound 5 equals PIECES.
        for (int p = 0; p < 5; p++) {
            for (int t = 0; t < TARGETS; t++) {
                int idx = p * TARGETS + t;
                List<float[]> list = acc.get(idx);
                float[] rigid = list != null && !list.isEmpty() ? flatten(list, STRIDE) : null;
                float[] skirt = skirts != null && metas != null && skirts.get(idx)
                        != null && !skirts.get(idx).isEmpty() ? flatten(skirts.get(idx), STRIDE) : null;
                // clearSkin edits rigid and skirt in place. It must run before firstPerson copies
                // them and before they are stored in m.
                clearSkin(t, rigid, skirt);
                if (rigid != null) {
                    // quadCount adds up the rigid, skirt and animated quads of every slot.
                    m.quadCount += rigid.length / STRIDE;
                    m.quads[p][t] = rigid; m.fpQuads[p][t] = firstPerson(rigid, t);
                }
                if (skirt != null) {
                    m.quadCount += skirt.length / STRIDE;
                    m.skirt[p][t] = skirt; m.skirtMeta[p][t] = flatten(metas.get(idx), 4);
                }
                if (anims != null && animNodes != null && anims.get(idx) != null
                        && !anims.get(idx).isEmpty()) {
                    float[] aq = flatten(anims.get(idx), STRIDE);
                    List<Integer> nl = animNodes.get(idx);
                    int[] an = new int[nl.size()];
                    for (int i = 0; i < an.length; i++) an[i] = nl.get(i);
                    m.quadCount += an.length;
                    // Animated quads never pass through clearSkin.
                    m.anim[p][t] = aq; m.animNode[p][t] = an;
                    int[] keep = firstPersonKeep(aq, t);
                    if (keep == null) {
                        m.fpAnim[p][t] = aq; m.fpAnimNode[p][t] = an;
                    } else if (keep.length > 0) {
                        float[] fq = new float[keep.length * STRIDE];
                        int[] fn = new int[keep.length];
                        for (int i = 0; i < keep.length; i++) {
                            System.arraycopy(aq, keep[i] * STRIDE, fq, i * STRIDE, STRIDE);
                            fn[i] = an[keep[i]];
                        }
                        m.fpAnim[p][t] = fq; m.fpAnimNode[p][t] = fn;
                    }
                }
            }
        }
    }

    private static float[] flatten(List<float[]> list, int stride) {
        float[] flat = new float[list.size() * stride];
        for (int i = 0; i < list.size(); i++) System.arraycopy(list.get(i), 0, flat, i * stride, stride);
        return flat;
    }

    /**
     * ¿Este cubo cuelga por debajo del cuerpo como un faldón? Devuelve
     * {techo, z medio, x medio, lado}, o nulo si es piel normal.
     */
    @Nullable
    static float[] hanging(List<float[]> cubeQuads, int part, int target) {
        /* solo en el cuerpo y nunca en la espalda */
        if (target != BODY && target != LEGS_BODY || part == P_BACK) return null;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE, sx = 0, sz = 0; int n = 0;
        for (float[] q : cubeQuads) for (int c = 0; c < 4; c++) {
            float y = q[c * 5 + 1];
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            // The centres are plain averages over all corners of all faces of the cube.
            sx += q[c * 5]; sz += q[c * 5 + 2]; n++;
        }
        // A cube counts as hanging only if its lowest corner is below 11.5, its highest corner is
        // at most 15.5, and it spans at most 12.5.
        if (n == 0 || minY >= 23f * 0.5f || maxY > 31f * 0.5f)
            return null;
        if (maxY - minY > 12.5f) return null;
        float xc = sx / n, zc = sz / n;
        // The ceiling is capped at 12.6, and side is 1 when the centre has negative z, otherwise
        // -1. A cube from y = 6 to 14 centred at z = -2.5 gives {12.6, -2.5, x centre, 1}. The
        // array has SKIRT_META entries.
        return new float[]{ Math.min(maxY, 12.6f), zc, xc, zc < 0 ? 1f : -1f };
    }

    /**
     * Índices de los quads que caben en primera persona (por debajo de {@link #FP_CUT});
     * nulo si se quedan todos o el objetivo no se recorta.
     */
    static int @Nullable [] firstPersonKeep(float[] q, int target) {
        if (target != BODY && target != LEGS_BODY && target != LEFT_ARM && target != RIGHT_ARM) return null;
        List<Integer> keep = new ArrayList<>();
        int n = q.length / STRIDE;
        for (int k = 0; k < n; k++) {
            int i = k * STRIDE;
            // Offsets 1, 6, 11 and 16 hold the y of the four corners. A quad is kept only when its
            // highest corner is at or below FP_CUT.
            float top = Math.max(Math.max(q[i + 1], q[i + 6]), Math.max(q[i + 11], q[i + 16]));
            if (top <= FP_CUT) keep.add(k);
        }
        // Null rather than a full index list when nothing is cut, so callers reuse the original
        // arrays.
        if (keep.size() == n) return null;
        int[] out = new int[keep.size()];
        for (int i = 0; i < out.length; i++) out[i] = keep.get(i);
        return out;
    }

    /** los quads que caben en primera persona; el mismo arreglo si no se corta nada. */
    static float[] firstPerson(float[] q, int target) {
        if (target != BODY && target != LEGS_BODY && target != LEFT_ARM && target != RIGHT_ARM) return q;
        List<float[]> keep = new ArrayList<>(); boolean cut = false;
        for (int i = 0; i + STRIDE <= q.length; i += STRIDE) {
            float top = Math.max(Math.max(q[i + 1], q[i + 6]), Math.max(q[i + 11], q[i + 16]));
            if (top > FP_CUT) { cut = true; continue; }
            float[] one = new float[STRIDE];
            System.arraycopy(q, i, one, 0, STRIDE);
            keep.add(one);
        }
        // When nothing is cut this returns q itself, so quads and fpQuads can be the same array.
        return cut ? flatten(keep, STRIDE) : q;
    }

    /**
     * Separa de la piel estándar las caras planas que quedan pegadas o hundidas en ella:
     * por cada lado de la caja se busca la cara más hundida no cubierta y se empujan hacia
     * afuera las esquinas en ese plano.
     */
    static void clearSkin(int target, float[]... arrays) {
        float[] box = STD_BOX[target];
        // The left leg and left boot use a gap of 0.2 instead of SKIN_GAP.
        float gap = target == LEFT_LEG || target == LEFT_BOOT ? 0.2f : SKIN_GAP;
        List<List<float[]>> planes = new ArrayList<>();
        for (int i = 0; i < 6; i++) planes.add(new ArrayList<>());
        for (float[] q : arrays) {
            if (q == null) continue;
            for (int i = 0; i + STRIDE <= q.length; i += STRIDE) for (int a = 0; a < 3; a++) {
                float n = q[i + 20 + a];
                if (Math.abs(n) < 0.999f) continue; // solo caras alineadas a un eje
                float c = q[i + a];
                boolean flat = true;
                for (int k = 1; k < 4; k++) if (Math.abs(q[i + k * 5 + a] - c) > 0.0001f) flat = false;
                if (!flat) continue; // no es plana en ese eje
                float[] rect = faceRect(q, i, a, box);
                if (rect == null) continue; // no cubre lo bastante la caja estándar
                int side = n > 0 ? 1 : 0;
                // Sink is how far the face lies inside the standard box on that side: 0 on the
                // skin, positive inside, negative outside. On BODY's +x side (x2 = 4), a face at x
                // = 3.7 has a sink of 0.3.
                float sink = side == 1 ? box[a + 3] - c : c - box[a];
                // Faces deeper than SKIN_DEPTH are left where they are. So are faces more than
                // SKIN_OUT outside the skin.
                if (sink < -SKIN_OUT || sink > SKIN_DEPTH) continue;
                planes.get(a * 2 + side).add(new float[]{ c, sink, rect[0], rect[1], rect[2], rect[3] });
            }
        }
        float[] delta = new float[6];
        for (int f = 0; f < 6; f++) {
            float deepest = -Float.MAX_VALUE;
            for (float[] pl : planes.get(f)) {
                // Faces already more than ON_SKIN outside the skin do not set the push distance.
                // They are still moved, scaled by k, below.
                if (pl[1] < -ON_SKIN) continue;
                if (pl[1] <= deepest) continue;
                if (covered(pl, planes.get(f))) continue;
                deepest = pl[1];
            }
            // Every matching plane on a side moves by the same delta: the deepest uncovered sink
            // plus the gap. A face at sink 0.3 with a gap of 0.15 gets a delta of 0.45, so it
            // moves from x = 3.7 to 4.15.
            delta[f] = deepest > -Float.MAX_VALUE ? deepest + gap : 0f;
        }
        // Planes from every array are collected before any corner moves. That way the rigid and
        // skirt quads of one target share the same deltas.
        for (float[] q : arrays) {
            if (q == null) continue;
            for (int i = 0; i + STRIDE <= q.length; i += STRIDE) for (int c = 0; c < 4; c++) {
                int o = i + c * 5;
                float x = q[o], y = q[o + 1], z = q[o + 2];
                for (int a = 0; a < 3; a++) {
                    float v = a == 0 ? x : a == 1 ? y : z;
                    // The box test uses the corner's coordinates from before this loop. A corner
                    // far from the box on the other two axes keeps its coordinate even when it
                    // lies on a matching plane.
                    if (!nearBox(x, y, z, a, box, 2f)) continue;
                    for (int side = 0; side < 2; side++) {
                        int f = a * 2 + side;
                        if (delta[f] <= 0) continue;
                        for (float[] pl : planes.get(f)) {
                            if (Math.abs(pl[0] - v) > 0.0001f) continue;
                            // Planes more than ON_SKIN outside the skin move only part of the
                            // delta, and the share fades to zero at SKIN_OUT. A plane at sink
                            // -0.65 gets k = (-0.65 + 1.2) / 1.1 = 0.5.
                            float k = pl[1] >= -ON_SKIN ? 1f : (pl[1] + SKIN_OUT) / (SKIN_OUT - ON_SKIN);
                            q[o + a] = v + (side == 1 ? 1f : -1f) * delta[f] * k;
                            // A corner moves at most once per side, by the first plane whose
                            // coordinate it matches.
                            break;
                        }
                    }
                }
            }
        }
    }

    /** true si otra cara más afuera del mismo lado tapa por completo a esta. */
    private static boolean covered(float[] pl, List<float[]> all) {
        for (float[] o : all) {
            // Only faces with a smaller sink, meaning further out, can cover. Two faces at the
            // same sink (within 0.0001) never cover each other.
            if (o == pl || o[1] >= pl[1] - 0.0001f) continue; // solo las más afuera
            // The 0.02 tolerance lets an outer face whose edges match this one up to rounding
            // still count as covering it.
            if (o[2] <= pl[2] + 0.02f && o[3] >= pl[3] - 0.02f
                    && o[4] <= pl[4] + 0.02f && o[5] >= pl[5] - 0.02f) return true;
        }
        return false;
    }

    /** Los rangos {lo, hi} de las otras dos coordenadas de la cara; nulo si no se
     * solapa lo bastante con la caja {@code box} en alguna de ellas. */
    @Nullable
    private static float[] faceRect(float[] q, int i, int a, float[] box) {
        float[] r = new float[4];
        for (int b = 0, j = 0; b < 3; b++) {
            if (b == a) continue;
            float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                lo = Math.min(lo, q[i + k * 5 + b]);
                hi = Math.max(hi, q[i + k * 5 + b]);
            }
            float overlap = Math.min(hi, box[b + 3]) - Math.max(lo, box[b]);
            // Every extent of the standard boxes is at least 4, so the required overlap always
            // comes out as 1 unit.
            if (overlap < Math.min(1f, 0.25f * (box[b + 3] - box[b]))) return null;
            r[j++] = lo; r[j++] = hi;
        }
        return r;
    }

    /** true si las coordenadas, salvo la del eje {@code skipAxis}, caen dentro de la caja
     * ampliada en {@code margin}. */
    private static boolean nearBox(float x, float y, float z, int skipAxis, float[] box, float margin) {
        float[] v = { x, y, z };
        for (int b = 0; b < 3; b++) {
            if (b == skipAxis) continue;
            if (v[b] < box[b] - margin || v[b] > box[b + 3] + margin) return false;
        }
        return true;
    }

    /**
     * Emite los quads de un cubo: cada cara con UV se gira con el cubo y con sus grupos
     * y lleva su normal y su índice de textura.
     */
    private static void emitCube(Baked m, List<float[]> out, JsonObject e,
            List<JsonObject> chain, List<float[]> texRes, float @Nullable [][] remap, BBFaces.UvMode faceMode) {
        float inf = e.has("inflate") ? num(e, "inflate", 0) : 0;
        float[] from = vec3(e, "from");
        float[] to = vec3(e, "to");
        // inflate grows the box by the same amount on every side. from and to may come in either
        // order.
        float x1 = Math.min(from[0], to[0]) - inf, y1 = Math.min(from[1], to[1]) - inf,
              z1 = Math.min(from[2], to[2]) - inf, x2 = Math.max(from[0], to[0]) + inf,
              y2 = Math.max(from[1], to[1]) + inf, z2 = Math.max(from[2], to[2]) + inf;

        float[] erot = new float[3]; // rotación propia del cubo
        float[] eorg = e.has("origin") ? vec3(e, "origin") : new float[]{ 0, 0, 0 };
        if (e.has("rotation")) {
            JsonElement r = e.get("rotation");
            if (r.isJsonArray()) {
                JsonArray ra = r.getAsJsonArray();
                for (int i = 0; i < 3 && i < ra.size(); i++) erot[i] = ra.get(i).getAsFloat();
            } else if (r.isJsonObject()) {
                JsonObject ro = r.getAsJsonObject();
                // The object form gives one axis and one angle; an unknown axis is taken as z.
                int ax = switch (str(ro, "axis")) { case "x" -> 0; case "y" -> 1; default -> 2; };
                erot[ax] = num(ro, "angle", 0);
                if (ro.has("origin")) eorg = vec3(ro, "origin");
            }
        }

        JsonObject faces = e.has("faces") && e.get("faces").isJsonObject()
                ? e.getAsJsonObject("faces") : new JsonObject();
        float[][] face = new float[4][5]; // por esquina {x, y, z, u, v}
        for (String fname : FACE_ORDER) {
            if (!faces.has(fname) || !faces.get(fname).isJsonObject()) continue;
            JsonObject fd = faces.getAsJsonObject(fname);
            if (!fd.has("uv") || !fd.get("uv").isJsonArray()) continue;
            /* "texture": null es una cara sin textura: se omite y se cuenta */
            if (fd.has("texture") && fd.get("texture").isJsonNull()) { m.skippedFaces++; continue; }
            JsonArray uv = fd.getAsJsonArray("uv");
            if (uv.size() < 4) continue;
            float u1 = uv.get(0).getAsFloat(), v1 = uv.get(1).getAsFloat();
            float u2 = uv.get(2).getAsFloat(), v2 = uv.get(3).getAsFloat();

            /* Las UV se normalizan con el tamaño de su textura y, con atlas, se llevan
             * a su rectángulo dentro de él. */
            int ti = 0;
            // A texture field that is missing or not a number leaves the index at 0.
            if (fd.has("texture")) {
                try { ti = fd.get("texture").getAsInt(); } catch (Exception ignored) {}
            }
            // The index is clamped to the known sizes, so it always names an entry of texRes.
            ti = Math.max(0, Math.min(ti, texRes.size() - 1));
            float[] tr = texRes.get(ti);
            float[] rm = remap != null && ti < remap.length ? remap[ti] : null;
            BBFaces.face(fname, x1, y1, z1, x2, y2, z2, u1, v1, u2, v2,
                    BBFaces.quarterTurns(fd.get("rotation")), faceMode, face);
            float[] q = new float[STRIDE]; // quad + normal (20-22) + textura (23)
            for (int c = 0; c < 4; c++) {
                // The cube's own rotation is applied first, then each group's from the innermost
                // out to the root, each about its origin.
                float[] p = rotXYZ(new float[]{ face[c][0], face[c][1], face[c][2] }, eorg, erot);
                for (JsonObject g : chain) {
                    float[] gr = vec3(g, "rotation");
                    if (gr[0] == 0 && gr[1] == 0 && gr[2] == 0) continue;
                    p = rotXYZ(p, vec3(g, "origin"), gr);
                }
                q[c * 5] = p[0]; q[c * 5 + 1] = p[1]; q[c * 5 + 2] = p[2];
                // UV are divided by the texture's size to get 0..1, then remapped into that
                // texture's rectangle in the atlas.
                float u = face[c][3] / tr[0], v = face[c][4] / tr[1];
                if (rm != null) {
                    u = u * rm[0] + rm[1];
                    v = v * rm[2] + rm[3];
                }
                q[c * 5 + 3] = u; q[c * 5 + 4] = v;
            }
            /* Normal: producto cruz de dos aristas; si la cara es degenerada se usa la
             * normal de su lado girada como el cubo y sus grupos. */
            float ax = q[5] - q[0], ay = q[6] - q[1], az = q[7] - q[2];
            // The edges run from corner 0 to corner 1 and to corner 3. Which way the normal points
            // follows the corner order BBFaces writes.
            float bx = q[15] - q[0], by = q[16] - q[1], bz = q[17] - q[2];
            float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            float ln = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (ln > 1e-6f) {
                nx /= ln; ny /= ln; nz /= ln;
            } else {
                float[] nb = switch (fname) {
                    case "north" -> new float[]{ 0, 0, -1 };
                    case "south" -> new float[]{ 0, 0, 1 };
                    case "west" -> new float[]{ -1, 0, 0 };
                    case "east" -> new float[]{ 1, 0, 0 };
                    case "up" -> new float[]{ 0, 1, 0 };
                    default -> new float[]{ 0, -1, 0 };
                };
                float[] o = rotXYZ(nb, new float[]{ 0, 0, 0 }, erot);
                for (JsonObject g : chain) {
                    float[] gr = vec3(g, "rotation");
                    if (gr[0] == 0 && gr[1] == 0 && gr[2] == 0) continue;
                    o = rotXYZ(o, new float[]{ 0, 0, 0 }, gr);
                }
                nx = o[0]; ny = o[1]; nz = o[2];
            }
            q[20] = nx; q[21] = ny; q[22] = nz;
            q[TEX] = ti; // índice de textura de la cara
            out.add(q);
        }
    }

    /** Hornea un modelo .json ya convertido: cada hueso trae su anclaje, su pieza y sus quads con UV. */
    public static Baked bakeConvertedJson(String id, JsonObject root) {
        Baked m = new Baked();
        m.id = id;
        m.uvMode = "json";
        m.note = "modelo .json convertido (UV ya horneadas)";
        float[] off = { 0, 0, 0 };
        if (root.has("offset") && root.get("offset").isJsonArray()) {
            JsonArray oa = root.getAsJsonArray("offset");
            for (int i = 0; i < 3 && i < oa.size(); i++) off[i] = oa.get(i).getAsFloat();
        }
        Map<String, JsonObject> bones = new HashMap<>();
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement el : root.getAsJsonArray("bones")) {
            if (!el.isJsonObject()) continue;
            JsonObject bo = el.getAsJsonObject();
            // Bones that share a name overwrite each other here, so the last one is the one found
            // as a parent.
            bones.put(str(bo, "name"), bo);
            list.add(bo);
        }
        List<List<float[]>> acc = new ArrayList<>();
        for (int i = 0; i < PIECES * TARGETS; i++) acc.add(null);
        for (JsonObject bo : list) {
            int[] pt = target(str(bo, "anchor"), str(bo, "piece"));
            if (pt == null) continue;
            float[] pivot = anchorPivotJava(str(bo, "anchor"));
            List<JsonObject> chain = new ArrayList<>(); // el hueso y sus padres
            int guard = 0;
            String par;
            // The chain follows parent names, so it ends at a parent name that matches no bone.
            // The guard stops it after 64 links if names loop.
            for (JsonObject cur = bo; cur != null && guard++ < 64; cur = par != null ? bones.get(par) : null) {
                chain.add(cur);
                par = cur.has("parent") ? str(cur, "parent") : null;
            }
            if (!bo.has("quads")) continue;
            for (JsonElement qel : bo.getAsJsonArray("quads")) {
                JsonArray qa = qel.getAsJsonArray();
                // Each entry needs 4 positions (0-11), 4 UV pairs (12-19) and the normal (20-22);
                // shorter entries are skipped. The texture index of these quads stays 0.
                if (qa.size() < 23) continue;
                float[] q = new float[STRIDE];
                for (int c = 0; c < 4; c++) {
                    float[] p = { qa.get(c * 3).getAsFloat(), qa.get(c * 3 + 1).getAsFloat(),
                            qa.get(c * 3 + 2).getAsFloat() };
                    // Rest rotations are applied from this bone out to its root, each one about
                    // its own pivot, before the offset is added.
                    for (JsonObject b : chain) p = rotXYZ(p, vec3(b, "pivot"), vec3(b, "rest"));
                    p[0] += off[0]; p[1] += off[1]; p[2] += off[2];
                    /* al espacio de la piel: x y y invertidas, desde el pivote del anclaje */
                    q[c * 5] = -(p[0] + pivot[0]);
                    // Converted models are flipped in x and y relative to the skin. A point at the
                    // origin of a right_arm bone, with pivot (-5, 2, 0), lands at (5, 22, 0),
                    // which is the RIGHT_ARM joint.
                    q[c * 5 + 1] = 24 - (p[1] + pivot[1]);
                    q[c * 5 + 2] = p[2] + pivot[2];
                    q[c * 5 + 3] = qa.get(12 + c * 2).getAsFloat();
                    q[c * 5 + 4] = qa.get(13 + c * 2).getAsFloat();
                }
                float[] n = { qa.get(20).getAsFloat(), qa.get(21).getAsFloat(), qa.get(22).getAsFloat() };
                for (JsonObject b : chain) n = rotXYZ(n, new float[]{ 0, 0, 0 }, vec3(b, "rest"));
                // Normals get the same x and y flip. Flipping two axes keeps the quad's winding.
                q[20] = -n[0]; q[21] = -n[1]; q[22] = n[2];
                int idx = pt[0] * TARGETS + pt[1];
                List<float[]> l = acc.get(idx);
                if (l == null) acc.set(idx, l = new ArrayList<>());
                l.add(q);
            }
        }
        finishParts(m, acc, null, null, null, null);
        return m;
    }

    /** nombres de grupo que marcan la mano. */
    static boolean isHandMarker(@Nullable String name) {
        return switch (name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "")) {
            case "hand", "mano", "grip", "agarre", "socket", "palma", "palm",
                    "handmarker", "marcadormano" -> true;
            default -> false;
        };
    }
    private static boolean isUnderMarker(String gu, Map<String, JsonObject> groups, Map<String, String> parent) {
        String p = parent.get(gu); int guard = 0;
        while (p != null && guard++ < 32) {
            JsonObject pg = groups.get(p);
            if (pg != null && isHandMarker(str(pg, "name"))) return true;
            p = parent.get(p);
        }
        return false;
    }

    private static final String[] GLOW_WORDS = { "glow", "emissive", "emisiv", "brillo", "brilla", "luz",
            "energia", "energ\u00eda", "neon" };

    /** true si el nombre de la textura sugiere que brilla. */
    static boolean autoGlow(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // The match is a substring of the lowercased name, so "glowing_trim" counts.
        for (String w : GLOW_WORDS) if (n.contains(w)) return true;
        return false;
    }

    /** Varias texturas embebidas del .bbmodel se apilan a lo alto en un atlas. Devuelve por
     * textura {escala u, desplazamiento u, escala v, desplazamiento v}, o nulo sin atlas. */
    static float @Nullable [][] atlas(Baked m, JsonArray textures, List<float[]> texRes) {
        int n = textures.size();
        m.texNames = new String[n];
        m.texAutoGlow = new boolean[n];
        for (int i = 0; i < n; i++) {
            JsonObject t = textures.get(i).isJsonObject() ? textures.get(i).getAsJsonObject() : new JsonObject();
            String name = str(t, "name").toLowerCase(Locale.ROOT);
            if (name.endsWith(".png")) name = name.substring(0, name.length() - 4);
            m.texNames[i] = name;
            m.texAutoGlow[i] = autoGlow(name);
        }
        // Names and glow flags are filled for every texture even when no atlas is built.
        if (n < 2) return null; // una sola no necesita atlas
        List<byte[]> pngs = new ArrayList<>();
        int[][] rect = new int[n][];
        int w = 0, h = 0;
        for (int i = 0; i < n; i++) {
            JsonObject t = textures.get(i).isJsonObject() ? textures.get(i).getAsJsonObject() : new JsonObject();
            byte[] png = embedded(m, t);
            int[] size = png != null ? pngSize(png) : null;
            if (size == null) {
                /* sin el png no hay atlas: se queda solo la primera textura */
                m.warnings.add(m.id + ": la textura '" + m.texNames[i]
                        + "' no esta embebida en el .bbmodel; con varias texturas todas se leen de la primera");
                // On this path atlasPng and atlasRect stay null, so every face reads the first
                // texture.
                m.texNames = new String[]{ m.texNames[0] };
                m.texAutoGlow = new boolean[]{ m.texAutoGlow[0] };
                return null;
            }
            float[] tr = texRes.get(Math.min(i, texRes.size() - 1));
            // The frame height is the texture's UV height scaled by the png's real width. UV 16x16
            // on a 64x128 png gives 64, so only the top 64 rows go into the atlas.
            int fh = Math.round(tr[1] * (size[0] / tr[0]));
            if (fh <= 0 || fh > size[1]) fh = size[1]; // se usa el alto real del png
            // Textures are stacked top to bottom at x = 0, and the atlas is as wide as the widest
            // one.
            rect[i] = new int[]{ 0, h, size[0], fh };
            pngs.add(png);
            w = Math.max(w, size[0]);
            h += fh;
        }
        m.atlasPng = pngs;
        m.atlasRect = rect;
        m.atlasW = w;
        m.atlasH = h;
        float[][] remap = new float[n][];
        // Textures of 64x64 and 64x32 give a 64x96 atlas. The second one gets {1, 0, 0.333,
        // 0.667}, so a v of 0.5 in it maps to 0.833.
        for (int i = 0; i < n; i++) {
            remap[i] = new float[]{
                (float) rect[i][2] / w,  (float) rect[i][0] / w,
                (float) rect[i][3] / h,  (float) rect[i][1] / h
            };
        }
        return remap;
    }

    /** {ancho, alto} leídos de la cabecera IHDR del PNG; nulo si no es válida. */
    static int @Nullable [] pngSize(byte[] png) {
        if (png == null || png.length < 24 || (png[0] & 0xff) != 0x89 || png[1] != 'P'
                || png[2] != 'N' || png[3] != 'G') return null;
        // The first chunk must be IHDR, at bytes 12 to 15.
        if (png[12] != 'I' || png[13] != 'H' || png[14] != 'D' || png[15] != 'R') return null;
        // Width and height are big-endian 4-byte integers right after the chunk type.
        int w = (png[16] & 0xff) << 24 | (png[17] & 0xff) << 16 | (png[18] & 0xff) << 8 | (png[19] & 0xff);
        int h = (png[20] & 0xff) << 24 | (png[21] & 0xff) << 16 | (png[22] & 0xff) << 8 | (png[23] & 0xff);
        // Each side must be between 1 and 8192.
        return w > 0 && h > 0 && w <= 8192 && h <= 8192 ? new int[]{ w, h } : null;
    }

    /** nombres de grupo que marcan el agarre del arma. */
    private static boolean isGripName(@Nullable String name) {
        if (isHandMarker(name)) return true;
        return switch (name == null ? "" : name.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]", "")) {
            case "handle", "mango", "empunadura", "empuñadura", "puno", "hilt",
                 "agarremano" -> true;
            default -> false;
        };
    }

    /**
     * Hornea el modelo entero como arma en la mano: quads fijos y animados aparte,
     * la caja total y el origen del grupo de agarre.
     */
    private static void bakeHeld(Baked m, @Nullable A3Anim.Rig rig, List<String> order,
            Map<String, String> parent, Map<String, JsonObject> groups,
            Map<String, List<String>> cubesOf, Map<String, JsonObject> elements,
            Map<String, Integer> nodeOf, List<float[]> texRes, float @Nullable [][] remap, BBFaces.UvMode faceMode) {
        List<float[]> still = new ArrayList<>();
        List<float[]> moving = new ArrayList<>();
        List<Integer> nodes = new ArrayList<>();
        /* primero los cubos sueltos de la raíz (null), luego los grupos */
        List<String> keys = new ArrayList<>(); keys.add(null); keys.addAll(order);
        // Root cubes (key null) come first. Unlike the body path, they are baked here instead of
        // warned about.
        for (String gu : keys) {
            List<String> cubes = cubesOf.getOrDefault(gu, List.of());
            JsonObject g = gu != null ? groups.get(gu) : null;
            if (gu != null && g == null) continue;
            // Only the first group in outliner order with a grip name sets heldGrip.
            if (g != null && m.heldGrip == null && isGripName(str(g, "name"))) {
                m.heldGrip = vec3(g, "origin");
            }
            if (cubes.isEmpty()) continue;
            int node = gu != null ? nodeOf.getOrDefault(gu, -1) : -1;
            boolean animated = rig != null && rig.moving(node);
            List<JsonObject> chain = new ArrayList<>();
            int guard = 0;
            for (String cur = gu; cur != null && guard++ < 64; cur = parent.get(cur)) {
                JsonObject cg = groups.get(cur);
                if (cg != null) chain.add(cg);
            }
            for (String cu : cubes) {
                JsonObject e = elements.get(cu);
                if (e == null
                        || e.has("type") && !"cube".equals(str(e, "type"))
                        || e.has("export") && e.get("export").isJsonPrimitive()
                        && !e.get("export").getAsBoolean()) continue;
                List<float[]> cubeQuads = new ArrayList<>();
                emitCube(m, cubeQuads, e, chain, texRes, remap, faceMode);
                for (float[] q : cubeQuads) {
                    if (animated) {
                        moving.add(q);
                        nodes.add(node);
                    } else {
                        still.add(q);
                    }
                }
            }
        }
        float[] box = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        for (List<float[]> list : List.of(still, moving)) {
            for (float[] q : list) {
                for (int c = 0; c < 4; c++) {
                    for (int a = 0; a < 3; a++) {
                        box[a] = Math.min(box[a], q[c * 5 + a]);
                        box[a + 3] = Math.max(box[a + 3], q[c * 5 + a]);
                    }
                }
            }
        }
        if (box[0] > box[3]) box = new float[]{ 0, 0, 0, 0, 0, 0 }; // sin quads
        m.heldBox = box;
        m.held = still.isEmpty() ? null : flatten(still, STRIDE);
        if (!moving.isEmpty()) {
            m.heldAnim = flatten(moving, STRIDE);
            int[] an = new int[nodes.size()];
            for (int i = 0; i < an.length; i++) an[i] = nodes.get(i);
            m.heldAnimNode = an;
        }
        m.quadCount = still.size() + moving.size();
        m.note = "arma en la mano"
                + (m.heldGrip != null ? " (agarre: grupo " + fmt(m.heldGrip)
                                        + ")" : " (agarre: la base del modelo)");
    }

    private static String fmt(float[] v) {
        return String.format(Locale.ROOT, "%.1f, %.1f, %.1f", v[0], v[1], v[2]);
    }

    /**
     * The rig of an animation pack (.bbmodel read only for its animations), built as for a worn
     * model, so limb tracks go to the DragonMineZ bones. Null if it has no readable animations.
     */
    @Nullable
    public static A3Anim.Rig rigOf(String id, JsonObject root, List<String> warn) {
        Map<String, JsonObject> groups = new HashMap<>();
        if (root.has("groups") && root.get("groups").isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray("groups")) {
                if (el.isJsonObject() && el.getAsJsonObject().has("uuid")) {
                    groups.put(el.getAsJsonObject().get("uuid").getAsString(), el.getAsJsonObject());
                }
            }
        }
        List<String> order = new ArrayList<>();
        Map<String, String> parent = new HashMap<>();
        if (root.has("outliner") && root.get("outliner").isJsonArray()) {
            walk(root.getAsJsonArray("outliner"), null, order, parent, new HashMap<>(), groups);
        }
        return rig(root, order, parent, groups, new HashMap<>(), id, warn, false);
    }

    /**
     * Esqueleto con un nodo por grupo en el orden del outliner, con sus animaciones.
     * Las extremidades (y sus padres) no quedan libres salvo en un arma. Nulo si no hay
     * animaciones o ninguna se pudo leer.
     */
    @Nullable
    private static A3Anim.Rig rig(JsonObject root, List<String> order, Map<String, String> parent,
            Map<String, JsonObject> groups, Map<String, Integer> nodeOf, String id, List<String> warn, boolean held) {
        if (!root.has("animations") || !root.get("animations").isJsonArray()
                || root.getAsJsonArray("animations").isEmpty()) return null;
        int n = order.size();
        // nodeOf is filled only after the early return, so with no animations every group keeps
        // node -1.
        for (int i = 0; i < n; i++) nodeOf.put(order.get(i), i);
        String[] name = new String[n]; int[] par = new int[n]; float[][] origin = new float[n][],
                rot = new float[n][]; boolean[] limb = new boolean[n], free = new boolean[n];
        for (int i = 0; i < n; i++) {
            String gu = order.get(i);
            JsonObject g = groups.get(gu);
            name[i] = g != null ? str(g, "name") : "";
            String pu = parent.get(gu);
            par[i] = pu != null ? nodeOf.getOrDefault(pu, -1) : -1;
            origin[i] = g != null ? vec3(g, "origin") : new float[]{ 0, 0, 0 };
            rot[i] = g != null ? vec3(g, "rotation") : new float[]{ 0, 0, 0 };
            limb[i] = !held && isLimb(name[i]);
        }
        // The outliner walk lists every parent before its children, so scanning from the end
        // carries a limb flag from a child up through each of its ancestors in a single pass.
        for (int i = n - 1; i >= 0; i--) {
            if (limb[i] && par[i] >= 0) limb[par[i]] = true;
        }
        for (int i = 0; i < n; i++) {
            // In a held model every node is free. Otherwise limbs, their parents, hand markers and
            // anything under a marker stay fixed.
            free[i] = held || !limb[i] && !isHandMarker(name[i]) && !isUnderMarker(order.get(i), groups, parent);
        }

        A3Anim.Rig rig = new A3Anim.Rig(name, par, origin, rot, free);
        A3Anim.parseClips(root, rig, nodeOf, id, warn);
        // A rig whose clips all failed to parse is dropped.
        return rig.clips.isEmpty() ? null : rig;
    }

    /**
     * Anclaje y pieza de un grupo: manda el nombre del grupo raíz de su cadena; si no
     * se reconoce, el del grupo más cercano con nombre conocido; si ninguno, el peto.
     */
    private static String[] anchorFor(String gu, Map<String, JsonObject> groups, Map<String, String> parent) {
        List<String> chain = new ArrayList<>();
        int guard = 0;
        // Inserting at 0 builds the chain root first, so chain.get(0) is the outermost group.
        for (String cur = gu; cur != null && guard++ < 64; cur = parent.get(cur)) chain.add(0, cur);
        JsonObject tg = groups.get(chain.get(0));
        // The root's name decides even when an inner group names another part. A missing root
        // group reads as "body".
        String[] top = knownMap(tg != null ? str(tg, "name") : "body");
        if (top != null) return top;
        // The fallback searches from the group itself outward.
        for (int i = chain.size() - 1; i >= 0; i--) {
            JsonObject g = groups.get(chain.get(i));
            if (g == null) continue;
            String[] known = knownMap(str(g, "name"));
            if (known != null) return known;
        }
        return new String[]{ "body", "chestplate" };
    }

    /** Palabras sueltas que marcan una parte de bota. */
    private static final Set<String> BOOT_WORDS = Set.of(
            "bota", "botas", "botin", "botines", "pie", "pies", "toe", "toes",
            "sole", "soles", "foot", "feet", "heel", "heels", "shin", "shins", "tacon", "talon", "ankle", "puntera");
    /* fragmentos que marcan bota en cualquier parte del nombre */
    private static final String[] BOOT_PARTS = {
            "boot", "zapat", "shoe", "suela", "sandal", "greave", "espinillera", "canillera",
            "calzado", "tobill", "sneaker" };
    /** true si el grupo o uno de sus padres cumple el predicado. */
    private static boolean skipped(String gu, Map<String, JsonObject> groups, Map<String, String> parent,
                                   Predicate<String> skip) {
        int guard = 0;
        for (String cur = gu; cur != null && guard++ < 64; cur = parent.get(cur)) {
            JsonObject g = groups.get(cur);
            if (g != null && skip.test(str(g, "name"))) return true;
        }
        return false;
    }

    static boolean isBootPart(@Nullable String name) {
        if (name == null || name.isEmpty()) return false;
        String low = name.toLowerCase(Locale.ROOT);
        // Words must match whole tokens between non-alphanumerics, so "left foot" matches but
        // "leftfoot" does not. The fragments in BOOT_PARTS match anywhere in the name.
        for (String w : low.split("[^a-z0-9]+")) if (BOOT_WORDS.contains(w)) return true;
        for (String part : BOOT_PARTS) if (low.contains(part)) return true;
        return false;
    }

    /** Recorre el outliner: orden de grupos, padre de cada uno y cubos por grupo. */
    private static void walk(JsonArray nodes, @Nullable String par, List<String> order,
            Map<String, String> parent, Map<String, List<String>> cubesOf, Map<String, JsonObject> groups) {
        for (JsonElement el : nodes) {
            if (el.isJsonPrimitive()) {
                // A bare string in the outliner is a cube uuid. It is filed under the current
                // group, or under null at the root.
                cubesOf.computeIfAbsent(par, k -> new ArrayList<>()).add(el.getAsString());
                continue;
            }
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            if (!o.has("uuid")) continue;
            String u = o.get("uuid").getAsString();
            // Groups are listed depth first, each parent before its children; rig relies on this
            // order.
            order.add(u);
            /* grupos definidos solo dentro del outliner */
            if (!groups.containsKey(u) && o.has("name")) groups.put(u, o);
            if (par != null) parent.put(u, par);
            if (o.has("children") && o.get("children").isJsonArray()) {
                walk(o.getAsJsonArray("children"), u, order, parent, cubesOf, groups);
            }
        }
    }

    /** Gira un punto alrededor de {@code origin} en grados: primero X, luego Y, luego Z. */
    static float[] rotXYZ(float[] p, float[] origin, float[] rot) {
        double x = p[0] - origin[0];
        double y = p[1] - origin[1];
        double z = p[2] - origin[2];
        // With no rotation the point comes back unchanged, in a new array.
        if (rot[0] != 0 || rot[1] != 0 || rot[2] != 0) {
            double rx = Math.toRadians(rot[0]);
            double ry = Math.toRadians(rot[1]);
            double rz = Math.toRadians(rot[2]);
            // Each step is a right-handed rotation by the angle in degrees: X, then Y, then Z.
            double c = Math.cos(rx), s = Math.sin(rx);
            double y2 = y * c - z * s, z2 = y * s + z * c;
            y = y2; z = z2;
            c = Math.cos(ry); s = Math.sin(ry);
            double x2 = x * c + z * s, z3 = -x * s + z * c;
            x = x2; z = z3;
            c = Math.cos(rz); s = Math.sin(rz);
            double x3 = x * c - y * s, y3 = x * s + y * c;
            x = x3; y = y3;
        }
        return new float[]{ (float) (x + origin[0]), (float) (y + origin[1]), (float) (z + origin[2]) };
    }

    private static float[] vec3(JsonObject o, String key) {
        float[] out = { 0, 0, 0 };
        if (o.has(key) && o.get(key).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(key);
            for (int i = 0; i < 3 && i < a.size(); i++) {
                // Missing or unreadable entries stay 0.
                try { out[i] = a.get(i).getAsFloat(); } catch (Exception ignored) {}
            }
        }
        return out;
    }

    private static float num(JsonObject o, String key, float dflt) {
        // A missing or non-numeric value falls back to dflt.
        try { return o.get(key).getAsFloat(); } catch (Exception e) { return dflt; }
    }

    private static String str(JsonObject o, String key) {
        // A missing or non-string value reads as "".
        try { return o.get(key).getAsString(); } catch (Exception e) { return ""; }
    }
}
