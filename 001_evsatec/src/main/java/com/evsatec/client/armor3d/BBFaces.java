package com.evsatec.client.armor3d;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Esquinas y UV de las caras de un cubo de {@code .bbmodel}, en dos layouts.
 *
 * <ul>
 *   <li>Legacy: UV ya compensadas, con las caras north/west volteadas en horizontal.</li>
 *   <li>Blockbench: UV normales ({@code u1 < u2}) tal cual salen de Blockbench.</li>
 * </ul>
 *
 * <p>{@link #detect(JsonArray)} cuenta las caras volteadas con el patron legacy frente a las normales
 * y decide cual de los dos layouts usa el modelo.</p>
 */
public final class BBFaces {

    private BBFaces() {}

    /** De donde salen las UV del modelo. */
    public enum UvMode {
        /** UV ya compensadas con el patron legacy (caras north/west volteadas). */
        LEGACY("legacy"),
        /** UV de Blockbench: se usan tal cual salen. */
        BLOCKBENCH("blockbench"),
        /** Decidir mirando las UV del {@code .bbmodel}: legacy o blockbench. */
        AUTO("auto");

        public final String key;
        UvMode(String key) { this.key = key; }

        /**
         * Aliases are trimmed and lowercased with the root locale, so case and surrounding spaces
         * don't matter. Null input or an unknown word gives null, and the caller picks the
         * fallback.
         */
        public static UvMode parse(String raw) {
            if (raw == null) return null;
            switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "legacy": case "legado": case "antiguo": case "viejo": case "old":
                    return LEGACY;
                case "blockbench": case "bb": case "bb5": case "correcto": case "java":
                    return BLOCKBENCH;
                case "auto": case "automatico": case "automático":
                    return AUTO;
                default:
                    return null;
            }
        }
    }

    /**
     * Resultado de mirar las UV de un modelo.
     *
     * @param mode       de donde salen las UV
     * @param normal     caras con UV sin voltear
     * @param compensated caras volteadas con el patron legacy
     * @param rotated    caras con {@code rotation} explícita
     */
    public record Detection(UvMode mode, int normal, int compensated, int rotated) {
        /**
         * Any mode other than LEGACY is described as Blockbench.
         */
        public String describe() {
            return (mode == UvMode.LEGACY ? "UV ya compensadas" : "UV normales de Blockbench")
                    + " (" + normal + " normales, " + compensated + " volteadas en patron legacy, "
                    + rotated + " rotadas)";
        }
    }

    /* =====================================================================
       ROTACION POR CARA (cara.rotation de Blockbench, en múltiplos de 90)
       ===================================================================== */

    /**
     * Cuartos de vuelta (de 90°) de una {@code rotation} de cara del {@code .bbmodel}.
     * Blockbench gira las UV de la cara dentro de su rectangulo UV; el motor remapea cada
     * esquina con estos cuartos de vuelta.
     */
    public static int quarterTurns(JsonElement rotation) {
        // A missing, JSON null or non-numeric rotation counts as no rotation.
        if (rotation == null || rotation.isJsonNull()) return 0;
        try {
            return quarterTurns(rotation.getAsFloat());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The angle rounds to the nearest quarter turn and wraps into 0..3: 270 gives 3, -90 gives 3,
     * 45 gives 1, -45 gives 0. NaN and infinities give 0.
     */
    public static int quarterTurns(float degrees) {
        if (!Float.isFinite(degrees)) return 0;
        return Math.floorMod(Math.round(degrees / 90f), 4);
    }

    /* =====================================================================
       ESQUINAS DE UNA CARA
       ===================================================================== */

    /**
     * Las esquinas de una cara con sus UV, en orden de rotacion del cuadrilatero:
     * {@code 0=u1v1, 1=u2v1, 2=u2v2, 3=u1v2}. Cada via escribe en {@code out}
     * {@code float[4][5]} como {@code x,y,z,u,v}, con las UV tal como llegan.
     *
     * <p><strong>Orden de las esquinas.</strong> En modo Blockbench las esquinas se escriben en
     * orden inverso ({@code 3,2,1,0}); en legacy, en orden ({@code 0,1,2,3}).</p>
     *
     * @param quarterTurns cuartos de vuelta de {@link #quarterTurns}: gira el rectangulo UV
     *        completo, de modo que una cara volteada tambien puede rotarse.
     */
    public static void face(String face,
                            float x1, float y1, float z1, float x2, float y2, float z2,
                            float u1, float v1, float u2, float v2,
                            int quarterTurns, UvMode mode, float[][] out) {
        // Rectangulo UV rotado: la esquina i lleva el texel de la esquina i-q.
        float[][] uv = {{u1, v1}, {u2, v1}, {u2, v2}, {u1, v2}};
        // With q = 1, corner 0 takes uv[3] = (u1, v2) and corner 1 takes uv[0] = (u1, v1).
        // floorMod wraps the negative index.
        int q = Math.floorMod(quarterTurns, 4);
        float[][] rot = new float[4][];
        for (int i = 0; i < 4; i++) rot[i] = uv[Math.floorMod(i - q, 4)];

        // out must hold at least four rows of five floats. Only the first five values of each row
        // are written.
        if (mode == UvMode.BLOCKBENCH) {
            float[][] p = blockbenchCorners(face, x1, y1, z1, x2, y2, z2);
            // Orden inverso de esquinas
            for (int i = 0; i < 4; i++) {
                // Corner and UV use the same reversed index. Each position keeps its texel and
                // only the winding of the quad flips.
                float[] vertice = p[3 - i];
                float[] textura = rot[3 - i];
                out[i][0] = vertice[0]; out[i][1] = vertice[1]; out[i][2] = vertice[2];
                out[i][3] = textura[0]; out[i][4] = textura[1];
            }
            return;
        }

        // Legacy and every mode other than BLOCKBENCH, AUTO included, write corners in order.
        float[][] p = legacyCorners(face, x1, y1, z1, x2, y2, z2);
        for (int i = 0; i < 4; i++) {
            out[i][0] = p[i][0]; out[i][1] = p[i][1]; out[i][2] = p[i][2];
            out[i][3] = rot[i][0]; out[i][4] = rot[i][1];
        }
    }

    /**
     * Any face name other than north, south, west, east or up is built as down. Corner i pairs
     * with UV corner i.
     */
    static float[][] legacyCorners(String face,
                                   float x1, float y1, float z1, float x2, float y2, float z2) {
        // esquinas del cubo en el layout legacy
        return switch (face) {
            case "north" -> new float[][]{{x1, y2, z1}, {x2, y2, z1}, {x2, y1, z1}, {x1, y1, z1}};
            case "south" -> new float[][]{{x1, y1, z2}, {x2, y1, z2}, {x2, y2, z2}, {x1, y2, z2}};
            case "west"  -> new float[][]{{x1, y2, z2}, {x1, y2, z1}, {x1, y1, z1}, {x1, y1, z2}};
            case "east"  -> new float[][]{{x2, y1, z2}, {x2, y1, z1}, {x2, y2, z1}, {x2, y2, z2}};
            case "up"    -> new float[][]{{x1, y2, z2}, {x2, y2, z2}, {x2, y2, z1}, {x1, y2, z1}};
            default      -> new float[][]{{x1, y1, z1}, {x2, y1, z1}, {x2, y1, z2}, {x1, y1, z2}}; // down
        };
    }

    /**
     * Unknown face names fall back to down here as well. face reverses these corners afterwards.
     */
    static float[][] blockbenchCorners(String face,
                                       float x1, float y1, float z1, float x2, float y2, float z2) {
        // esquinas del cubo en el layout de Blockbench
        return switch (face) {
            case "north" -> new float[][]{{x2, y2, z1}, {x1, y2, z1}, {x1, y1, z1}, {x2, y1, z1}};
            case "south" -> new float[][]{{x1, y2, z2}, {x2, y2, z2}, {x2, y1, z2}, {x1, y1, z2}};
            case "west"  -> new float[][]{{x1, y2, z1}, {x1, y2, z2}, {x1, y1, z2}, {x1, y1, z1}};
            case "east"  -> new float[][]{{x2, y2, z2}, {x2, y2, z1}, {x2, y1, z1}, {x2, y1, z2}};
            case "up"    -> new float[][]{{x1, y2, z1}, {x2, y2, z1}, {x2, y2, z2}, {x1, y2, z2}};
            default      -> new float[][]{{x1, y1, z2}, {x2, y1, z2}, {x2, y1, z1}, {x1, y1, z1}}; // down
        };
    }

    /* =====================================================================
       DETECCION AUTOMATICA DEL MODELO
       ===================================================================== */

    /**
     * Mira las caras con UV volteadas (cada eje por su cuenta) y decide el modelo.
     *
     * <p>La {@code rotation} por cara del {@code .bbmodel}
     * ({@code cara.rotation}) ya se aplica sola, asi que las caras rotadas se <em>excluyen</em> de la
     * comparacion y solo se cuentan aparte.</p>
     */
    public static Detection detect(JsonArray elements) {
        // Only LEGACY or BLOCKBENCH is returned, never AUTO. Only textured faces of exported cubes
        // with at least four uv values are counted.
        int normal = 0;
        int volteadas = 0;
        int rotadas = 0;
        // Null elements count as a Blockbench model with no faces.
        if (elements == null) return new Detection(UvMode.BLOCKBENCH, 0, 0, 0);

        for (JsonElement el : elements) {
            if (!el.isJsonObject()) continue;
            JsonObject elemento = el.getAsJsonObject();
            // A missing type counts as a cube. A non-string type reads as empty and skips the
            // element.
            if (elemento.has("type") && !"cube".equals(str(elemento.get("type")))) continue;
            if (elemento.has("export") && elemento.get("export").isJsonPrimitive()
                    && !elemento.get("export").getAsBoolean()) continue;
            if (!elemento.has("faces") || !elemento.get("faces").isJsonObject()) continue;

            JsonObject faces = elemento.getAsJsonObject("faces");
            for (String nombre : faces.keySet()) {
                JsonElement faceEl = faces.get(nombre);
                if (!faceEl.isJsonObject()) continue;
                JsonObject face = faceEl.getAsJsonObject();
                if (!face.has("uv") || !face.get("uv").isJsonArray()
                        || face.getAsJsonArray("uv").size() < 4) continue;
                // Cara sin textura (texture: null): no tiene UV que comparar
                if (face.has("texture") && face.get("texture").isJsonNull()) continue;
                // Cara rotada (cara.rotation): se cuenta aparte, solo como diagnostico
                if (quarterTurns(face.get("rotation")) != 0) { rotadas++; continue; }

                JsonArray uv = face.getAsJsonArray("uv");
                float u1, v1, u2, v2;
                try {
                    u1 = uv.get(0).getAsFloat(); v1 = uv.get(1).getAsFloat();
                    u2 = uv.get(2).getAsFloat(); v2 = uv.get(3).getAsFloat();
                } catch (Exception e) {
                    continue;
                }
                if (u1 == u2 || v1 == v2) continue; // cara colapsada: no aporta

                // Caras volteadas por eje
                boolean voltU = u1 > u2;
                boolean voltV = v1 > v2;
                // Faces flipped on neither axis count as normal.
                if (!voltU && !voltV) { normal++; continue; }
                // Una sola orientacion es espejo; ambas equivalen a una rotacion de 180°.
                if (voltU == voltV) continue;

                // A single-axis flip counts only when it matches the face: north and west flipped
                // in u, every other face flipped in v. Mismatches are not counted at all.
                boolean horizontal = "north".equals(nombre) || "west".equals(nombre);
                if (horizontal != voltU) continue;
                volteadas++;
            }
        }

        // Legacy: suficientes caras con el patron north/west volteado y mayoria frente a las normales.
        boolean legacy = volteadas >= MIN_COMPENSATED
                && volteadas >= COMPENSATED_RATIO * (normal + volteadas);
        // For example, 10 flipped and 8 normal gives 10 >= 0.55 * 18 = 9.9, so legacy. 10 flipped
        // and 9 normal needs 10.45, so Blockbench. Rotated and skipped faces stay out of the
        // ratio.
        return new Detection(legacy ? UvMode.LEGACY : UvMode.BLOCKBENCH, normal, volteadas, rotadas);
    }

    /** Minimo de caras volteadas y proporcion sobre el total para tomar un modelo como legacy. */
    static final int MIN_COMPENSATED = 8;
    static final float COMPENSATED_RATIO = 0.55f;

    /**
     * Values that are not strings read as empty.
     */
    private static String str(JsonElement e) {
        try { return e.getAsString(); } catch (Exception ex) { return ""; }
    }
}
