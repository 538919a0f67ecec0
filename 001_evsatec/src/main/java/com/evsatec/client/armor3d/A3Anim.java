package com.evsatec.client.armor3d;

import com.evsatec.armor3d.A3Registry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Animaciones de los modelos de ARMOR3D: lee los clips del .json y calcula por nodo la transformacion
 * animada respecto del reposo. Los grupos libres se mueven con sus propias pistas; las pistas de los grupos
 * fijos se pasan a los huesos de DragonMineZ (cuerpo, cabeza, brazos, piernas y cintura).
 */
public final class A3Anim {

    /** Canales de un hueso: rotacion x/y/z (grados), posicion y escala. */
    public static final int ROT = 0, POS = 1, SCALE = 2;

    /** Interpolacion de un keyframe. */
    static final int LINEAR = 0, CATMULLROM = 1, STEP = 2, BEZIER = 3;

    /**
     * The index matches ROT, POS and SCALE.
     */
    private static final String[] CHANNELS = {"rotation", "position", "scale"};

    private A3Anim() {}

    /** Esqueleto de un modelo: nodos, jerarquia, reposo y clips parseados. */
    public static final class Rig {
        public final int size;
        public final List<Clip> clips = new ArrayList<>();
        /** Clip en bucle (nombre idle/reposo/quieto) o null si el modelo no trae uno que mueva algo. */
        @Nullable public Clip idle;
        /** True si algun clip mueve el nodo o a su madre. Ver {@link #moving}. */
        final boolean[] moving;
        /** Madre de cada nodo (-1 raiz); toda madre viene antes que sus hijos. */
        final int[] parent;
        /** Nombre de cada nodo (grupo). */
        final String[] name;
        /** Pivote de cada nodo. */
        final float[][] origin;
        /** Rotacion de reposo (x,y,z en grados) de cada nodo. */
        final float[][] rot;
        final double[][] restWorld;
        final double[][] restInv;
        /** Grupos libres: se mueven con sus propias pistas. */
        final boolean[] free;

        Rig(String[] names, int[] parent, float[][] origin, float[][] rot, boolean[] free) {
            this.size = names.length;
            this.name = names;
            this.parent = parent;
            this.origin = origin;
            this.rot = rot;
            this.free = free;
            this.moving = new boolean[size];
            this.restWorld = new double[size][];
            this.restInv = new double[size][];
            for (int i = 0; i < size; i++) {
                // La madre siempre viene antes, asi que su reposo ya esta calculado.
                double[] letra = pivot(origin[i], rot[i][0], rot[i][1], rot[i][2], 0, 0, 0, 1, 1, 1);
                // Rest world of a node = rest world of the parent · rest pivot transform. The
                // parent index must be smaller than the child's.
                restWorld[i] = parent[i] >= 0 ? mul(restWorld[parent[i]], letra) : letra;
                // Rest matrices have scale 1 and a pure rotation, so they are invertible. The
                // identity fallback of invert is not expected here.
                restInv[i] = invert(restWorld[i]);
            }
        }

        /** True si algun clip mueve al nodo o a su madre. */
        public boolean moving(int node) {
            // Indices outside the rig read as not moving instead of throwing.
            return node >= 0 && node < size && moving[node];
        }

        /** True si algun nodo se mueve. */
        public boolean anyMoving() {
            for (boolean b : moving)
                if (b) return true;
            return false;
        }

        /** Nombres de los clips; '*' marca el idle. */
        public String describe() {
            StringBuilder sb = new StringBuilder();
            for (Clip c : clips) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(c.name);
                if (c == idle) sb.append('*');
                if (!c.movesSomething()) sb.append(" (solo cuerpo)");
            }
            return sb.toString();
        }

        /**
         * Clip pedido por nombre: "none" no anima, vacio o null cae al idle. Si no existe o no mueve nada
         * propio, deja un aviso en {@code warn} y devuelve null.
         */
        public @Nullable Clip pick(@Nullable String wanted, String who, List<String> warn) {
            // Compared exactly, so only lowercase "none" turns the idle off.
            if ("none".equals(wanted)) return null;                 // "none": quieto, aunque tenga idle
            if (wanted == null || wanted.isEmpty()) return idle;
            List<String> names = new ArrayList<>();
            for (Clip c : clips) names.add(c.name);
            int i = A3Registry.findAnimation(names, wanted);
            if (i < 0) {
                warn.add(who + ": el modelo no tiene la animacion \"" + wanted + "\""
                        + (names.isEmpty() ? " (no trae ninguna)" : " (tiene: " + String.join(", ", names) + ")") + "; queda quieto");
                return null;
            }
            Clip c = clips.get(i);
            if (!c.movesSomething()) {
                warn.add(who + ": la animacion \"" + c.name + "\" solo mueve " + String.join(", ", c.ignored)
                        + " (eso ya lo anima DragonMineZ); para animar alas, capas, etc. ponelas en un grupo propio dentro de body, head...");
                return null;
            }
            return c;
        }
    }

    public static final class Clip {
        public final String name;
        public final float length;
        /** Pista por nodo y canal (ROT/POS/SCALE); null si ese nodo no se mueve en el. */
        final Track[][] tracks;
        /** Grupos que el clip anima pero que ya mueve DragonMineZ. */
        public final Set<String> ignored = new LinkedHashSet<>();
        /** Grupos libres que este clip mueve. */
        public final Set<String> moved = new LinkedHashSet<>();
        /** Pistas por hueso de DragonMineZ (y "waist"), una por canal. */
        public final Map<String, Track[]> limbs = new LinkedHashMap<>();

        Clip(String name, float length, int nodes) {
            this.name = name;
            this.length = length;
            // One slot per node. It stays null unless the node is free and has a track in this
            // clip.
            this.tracks = new Track[nodes][];
        }

        public boolean movesSomething() {
            return !moved.isEmpty();
        }

        public boolean movesLimbs() {
            return !limbs.isEmpty();
        }
    }

    /** Una pista: tiempos y la pose (x,y,z) de entrada/salida de cada keyframe, con su interpolacion/control. */
    static final class Track {
        /** Tiempos de cada keyframe (s). */
        final float[] time;
        /** Pose de entrada de cada keyframe (primer data point). */
        final Expr[][] pre;
        /** Pose de salida de cada keyframe (ultimo data point); igual a pre si hay uno solo. */
        final Expr[][] post;
        /** Interpolacion de cada keyframe. */
        final int[] interp;
        /** True si el keyframe trae dos data points (pre != post). */
        final boolean[] split;
        /** Control Bezier por keyframe: [0..3][x,y,z] = left_time, left_value, right_time, right_value. */
        final float[][][] bezier;
        /** Signo por eje del canal (el formato legacy invierte algunos ejes). */
        final float[] sign;
        /** Valor por defecto: 0 en rotacion/posicion, 1 en escala. */
        final float dflt;

        Track(int n, float[] sign, float dflt) {
            this.time = new float[n];
            this.pre = new Expr[n][];
            this.post = new Expr[n][];
            this.interp = new int[n];
            this.split = new boolean[n];
            this.bezier = new float[n][][];
            this.sign = sign;
            this.dflt = dflt;
        }
    }

    /** Valor de un eje en funcion de anim_time y life_time. */
    interface Expr {
        double eval(double animTime, double lifeTime);
    }

    /** Lee animations[] del .json y agrega los clips al esqueleto. */
    static void parseClips(JsonObject root, Rig rig, Map<String, Integer> nodeOf, String id, List<String> warn) {
        if (!root.has("animations") || !root.get("animations").isJsonArray()) return;
        boolean legacy = legacy(root);
        // Mapa nombre del grupo->nodo, para enlazar el animator por su nombre cuando el uuid no encaja.
        Map<String, Integer> byName = new HashMap<>();
        // With duplicate group names, the first node keeps the name.
        for (int i = 0; i < rig.size; i++) byName.putIfAbsent(rig.name[i], i);
        Set<String> molang = new LinkedHashSet<>();
        for (JsonElement ael : root.getAsJsonArray("animations")) {
            if (!ael.isJsonObject()) continue;
            JsonObject ao = ael.getAsJsonObject();
            String name = str(ao, "name");
            if (name.isEmpty()) continue;
            JsonObject animators = ao.has("animators") && ao.get("animators").isJsonObject()
                    ? ao.getAsJsonObject("animators") : new JsonObject();
            float lastKey = 0f;
            // Tracks are collected first because the clip length is only known after reading every
            // animator.
            List<Object[]> found = new ArrayList<>(); // {nodo, canal, Track}
            for (Map.Entry<String, JsonElement> an : animators.entrySet()) {
                if (!an.getValue().isJsonObject()) continue;
                JsonObject ad = an.getValue().getAsJsonObject();
                // An animator without "type" is treated as a bone.
                if (ad.has("type") && !"bone".equals(str(ad, "type"))) continue; // solo animators de hueso
                Integer nd = nodeOf.get(an.getKey());
                // The uuid key is tried first. The animator's name is only used when the uuid is
                // not a node.
                if (nd == null) nd = byName.get(str(ad, "name"));
                if (nd == null) continue;
                JsonArray kfs = ad.has("keyframes") && ad.get("keyframes").isJsonArray()
                        ? ad.getAsJsonArray("keyframes") : new JsonArray();
                for (int ch = 0; ch < 3; ch++) {
                    Track tr = track(kfs, ch, legacy, molang);
                    if (tr != null) {
                        // Keyframes are sorted by time, so the last entry is the latest one.
                        lastKey = Math.max(lastKey, tr.time[tr.time.length - 1]);
                        found.add(new Object[]{nd, ch, tr});
                    }
                }
            }
            // A missing or non-numeric length reads as 0 and is replaced below.
            float length = ao.has("length") ? num(ao, "length", 0f) : 0f;
            // The negated test also catches NaN. With no usable length, the clip lasts until its
            // last keyframe. Keys at 0 and 1.25 with no length give 1.25.
            if (!(length > 0)) length = lastKey;
            Clip clip = new Clip(name, length, rig.size);
            for (Object[] f : found) {
                // The waist marker is checked before the free flag, so a marker group feeds
                // "waist" even if it is free.
                int node = (Integer) f[0];
                // Marcador de cintura: su pista va al hueso "waist".
                if (isWaistMarker(rig.name[node])) {
                    Track[] lt = clip.limbs.computeIfAbsent("waist", k -> new Track[3]);
                    lt[(Integer) f[1]] = (Track) f[2];
                    clip.ignored.add(rig.name[node]);
                    continue;
                }
                if (!rig.free[node]) {
                    // Grupo fijo: su pista se pasa al hueso de DragonMineZ que le corresponde.
                    clip.ignored.add(rig.name[node]);
                    // Si el clip trae bota y pantalon del mismo lado, la bota no pisa al pantalon.
                    String bone = dmzBone(rig.name[node]);
                    if (bone != null) {
                        Track[] lt = clip.limbs.get(bone);
                        boolean foot = isFoot(rig.name[node]);
                        if (lt == null) clip.limbs.put(bone, lt = new Track[3]);
                        int ch = (Integer) f[1];
                        // Only a boots track yields to an existing one. A leggings track that
                        // comes later overwrites a boots track. The result depends on the order in
                        // which animators appear.
                        if (lt[ch] != null && foot) continue; // ya hay otra pista para ese hueso
                        lt[ch] = (Track) f[2];
                    }
                    continue;
                }
                if (clip.tracks[node] == null) clip.tracks[node] = new Track[3];
                clip.tracks[node][(Integer) f[1]] = (Track) f[2];
                clip.moved.add(rig.name[node]);
            }
            rig.clips.add(clip);
        }
        if (!molang.isEmpty())
            warn.add(id + ": Molang que no se entiende en las animaciones (vale 0): " + String.join(", ", molang));
        // Clip en bucle: idle, reposo o quieto, si mueve algo propio.
        List<String> names = new ArrayList<>();
        for (Clip c : rig.clips) names.add(c.name);
        // Only the first name found in the order idle, reposo, quieto is considered. If it moves
        // nothing, there is a warning and no later name is tried.
        int i = A3Registry.findAnimation(names, "idle");
        if (i < 0) i = A3Registry.findAnimation(names, "reposo");
        if (i < 0) i = A3Registry.findAnimation(names, "quieto");
        if (i >= 0 && rig.clips.get(i).movesSomething()) rig.idle = rig.clips.get(i);
        else if (i >= 0)
            warn.add(id + ": la animacion \"" + rig.clips.get(i).name + "\" solo mueve "
                    + String.join(", ", rig.clips.get(i).ignored) + " (eso ya lo anima DragonMineZ): no se usa");

        // Marcado: un nodo se mueve si algun clip trae pistas propias o la madre se mueve (la madre va antes).
        for (int n = 0; n < rig.size; n++) {
            boolean own = false;
            if (rig.free[n])
                for (Clip c : rig.clips) if (c.tracks[n] != null) own = true;
            // Parents come first, so rig.moving[parent] is already final when a child is marked.
            // Fixed groups never count as moving by their own tracks.
            rig.moving[n] = own || rig.parent[n] >= 0 && rig.moving[rig.parent[n]];
        }
    }

    /** True si meta.format_version es menor que 5 o no se puede leer. */
    static boolean legacy(JsonObject root) {
        try {
            String fv = root.getAsJsonObject("meta").get("format_version").getAsString().trim();
            int dot = fv.indexOf('.');
            // "4.9" gives 4, which is legacy, and "5.0" gives 5, which is not. A missing meta or a
            // version that does not parse also counts as legacy.
            return Integer.parseInt(dot > 0 ? fv.substring(0, dot) : fv) < 5;
        } catch (Exception e) {
            return true;
        }
    }

    /** Pista de un canal a partir de los keyframes de un animator; null si no trae ninguno de ese canal. */
    @Nullable
    private static Track track(JsonArray kfs, int ch, boolean legacy, Set<String> molang) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement k : kfs)
            if (k.isJsonObject() && CHANNELS[ch].equals(str(k.getAsJsonObject(), "channel")))
                list.add(k.getAsJsonObject());
        if (list.isEmpty()) return null;
        // List.sort is stable, so keys with the same time keep their order in the file.
        list.sort((a, b) -> Float.compare(num(a, "time", 0f), num(b, "time", 0f)));
        // En formato legacy rotacion y posicion invierten ejes; escala pasa tal cual.
        float[] sign = {1f, 1f, 1f};
        if (legacy && ch == ROT) sign = new float[]{-1f, -1f, 1f};
        if (legacy && ch == POS) sign = new float[]{-1f, 1f, 1f};
        float dflt = ch == SCALE ? 1f : 0f;
        Track tr = new Track(list.size(), sign, dflt);
        for (int i = 0; i < list.size(); i++) {
            JsonObject k = list.get(i);
            tr.time[i] = num(k, "time", 0f);
            tr.interp[i] = switch (str(k, "interpolation")) {
                case "catmullrom" -> CATMULLROM;
                case "step" -> STEP;
                case "bezier" -> BEZIER;
                default -> LINEAR;
            };
            JsonArray dps = k.has("data_points") && k.get("data_points").isJsonArray()
                    ? k.getAsJsonArray("data_points") : new JsonArray();
            JsonObject first = dps.size() > 0 && dps.get(0).isJsonObject() ? dps.get(0).getAsJsonObject() : new JsonObject();
            // The last data point is only read when there are two or more. Otherwise last is the
            // same object as first, which the identity checks below rely on.
            JsonObject last = dps.size() > 1 && dps.get(dps.size() - 1).isJsonObject()
                    ? dps.get(dps.size() - 1).getAsJsonObject() : first;
            tr.pre[i] = point(first, dflt, molang);
            tr.post[i] = last == first ? tr.pre[i] : point(last, dflt, molang);
            tr.split[i] = last != first;
            // Control Bezier (eje por eje): left_time,left_value,right_time,right_value; -0.1/0.1 por defecto.
            if (tr.interp[i] == BEZIER)
                tr.bezier[i] = new float[][]{
                        vec3(k, "bezier_left_time", -0.1f), vec3(k, "bezier_left_value", 0f),
                        vec3(k, "bezier_right_time", 0.1f), vec3(k, "bezier_right_value", 0f)};
        }
        return tr;
    }

    /** Pose (x,y,z) de un data point, una expresion Molang por eje; un eje que falta vale dflt. */
    private static Expr[] point(JsonObject dp, float dflt, Set<String> molang) {
        Expr[] out = new Expr[3];
        String[] axes = {"x", "y", "z"};
        for (int a = 0; a < 3; a++) {
            JsonElement v = dp.get(axes[a]);
            if (v == null || v.isJsonNull()) { out[a] = new Const(dflt); continue; }
            String s;
            try { s = v.getAsString(); } catch (Exception e) {
                // Valor que no es texto ni numero: queda en dflt.
                out[a] = new Const(dflt);
                continue;
            }
            out[a] = Molang.parse(s, dflt, molang);
        }
        return out;
    }

    /** Grupo conocido por A3Baker -> hueso de DragonMineZ que lo mueve; null si ninguno. */
    @Nullable
    static String dmzBone(@Nullable String group) {
        String[] k = A3Baker.knownMap(group);
        if (k == null) return null;
        return switch (k[1]) {
            case "chestplate" -> k[0];
            case "helmet" -> "head";
            // Leggings or boots mapped to body get no bone. Their tracks are only listed in
            // ignored.
            case "leggings", "boots" -> k[0].equals("body") ? null : k[0];
            default -> null;
        };
    }

    /** Grupo marcador de la cintura (CaderaDMZ, DMZWaist, WaistDMZ o DMZCadera, sin mirar mayusculas ni simbolos). */
    static boolean isWaistMarker(@Nullable String group) {
        // Case and every non-alphanumeric character are dropped before comparing, so "Cadera_DMZ"
        // and "dmz-waist" both match.
        String key = group == null ? "" : group.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return key.equals("caderadmz") || key.equals("dmzwaist")
                || key.equals("waistdmz") || key.equals("dmzcadera");
    }

    /** Valor (x,y,z) de un canal de un hueso de DragonMineZ en el clip; null si el clip no trae esa pista. */
    public static float @Nullable [] limbChannel(Clip clip, String bone, int channel, double t, double life) {
        Track[] tr = clip.limbs.get(bone);
        if (tr == null || tr[channel] == null) return null;
        double[] v = sample(tr[channel], t, life);
        return new float[]{(float) v[0], (float) v[1], (float) v[2]};
    }

    private static boolean isFoot(String group) {
        String[] k = A3Baker.knownMap(group);
        return k != null && "boots".equals(k[1]);
    }

    /** Rotacion (x,y,z) de un hueso de DragonMineZ en el clip; null si no hay pista de rotacion. */
    public static float @Nullable [] limbRotation(Clip clip, String bone, double t, double life) {
        Track[] tr = clip.limbs.get(bone);
        if (tr == null || tr[ROT] == null) return null;
        double[] v = sample(tr[ROT], t, life);
        return new float[]{(float) v[0], (float) v[1], (float) v[2]};
    }

    /**
     * Transformacion por nodo (3&times;4, filas x/y/z) del mundo animado respecto del reposo, compuesta en
     * cadena con la madre; null en los nodos que no se mueven.
     */
    public static float[][] deltas(Rig rig, Clip clip, double seconds) {
        // Java's % keeps the sign of the dividend, so a negative time wraps to a negative t, which
        // the next line shifts into range. With length 2 s, seconds = -0.5 gives -0.5 and then
        // 1.5. A length of 0 pins t at 0. Tracks get the wrapped t as anim time and the raw
        // seconds as life time.
        double t = clip.length > 0 ? seconds % clip.length : 0.0;
        if (t < 0) t += clip.length;
        float[][] out = new float[rig.size][];
        double[][] world = new double[rig.size][];
        double[] r = new double[3], p = new double[3], s = new double[3];
        for (int n = 0; n < rig.size; n++) {
            int par = rig.parent[n];
            boolean parentMoved = par >= 0 && world[par] != null;
            // Fixed groups never use clip.tracks here, even if the array has an entry.
            Track[] tr = rig.free[n] ? clip.tracks[n] : null;
            if (tr == null && !parentMoved) continue; // ni el nodo ni la madre se mueven
            // Rotacion de reposo del nodo, posicion 0 y escala 1; las pistas se suman encima.
            r[0] = rig.rot[n][0]; r[1] = rig.rot[n][1]; r[2] = rig.rot[n][2]; p[0] = 0; p[1] = 0; p[2] = 0; s[0] = 1;
            s[1] = 1; s[2] = 1;
            if (tr != null) {
                if (tr[ROT] != null) addSample(tr[ROT], t, seconds, r, false);
                if (tr[POS] != null) addSample(tr[POS], t, seconds, p, false);
                // Scale multiplies: a track value of 1.5 on the default 1 gives 1.5.
                if (tr[SCALE] != null) addSample(tr[SCALE], t, seconds, s, true);
            }
            double[] local = pivot(rig.origin[n], r[0], r[1], r[2], p[0], p[1], p[2], s[0], s[1], s[2]);
            // A parent that moved uses this frame's world. One that did not move uses its rest
            // world. The root uses the identity. This relies on world[par] being filled first, so
            // parents must come before children.
            double[] base = par >= 0 ? (parentMoved ? world[par] : rig.restWorld[par]) : IDENTITY;
            world[n] = mul(base, local);
            // The delta maps rest space to animated space (world · restWorld⁻¹). It is the
            // identity when the node sits exactly at rest, so callers can apply it to rest-posed
            // geometry.
            double[] d = mul(world[n], rig.restInv[n]);
            float[] f = new float[12];
            for (int i = 0; i < 12; i++) f[i] = (float) d[i];
            out[n] = f;
        }
        return out;
    }

    /** Suma (o multiplica, en escala) el valor de la pista al acumulador. */
    static void addSample(Track tr, double t, double life, double[] acc, boolean multiply) {
        double[] v = sample(tr, t, life);
        for (int a = 0; a < 3; a++) {
            if (multiply) acc[a] *= v[a];
            else acc[a] += v[a];
        }
    }

    /**
     * Valor de la pista en el tiempo t. Fuera de rango sostiene el extremo. Entre dos keyframes manda la
     * interpolacion del de atras (step mantiene su valor); catmullrom o bezier en cualquiera de los dos
     * cambian la curva, si no es lineal.
     */
    static double[] sample(Track tr, double t, double life) {
        int n = tr.time.length;
        // Before the first key, or with a single key, the first key's input pose holds. After the
        // last key, its output pose holds.
        if (n == 1 || t <= tr.time[0]) return eval(tr, tr.pre[0], t, life);
        if (t >= tr.time[n - 1]) return eval(tr, tr.post[n - 1], t, life);
        int i = 0;
        while (i < n - 2 && tr.time[i + 1] <= t) i++;
        double span = tr.time[i + 1] - tr.time[i];
        // Two keys with the same time give span 0. Then f = 0, so the back key's output is used
        // and there is no division by zero.
        double f = span <= 0 ? 0 : (t - tr.time[i]) / span;
        double[] p1 = eval(tr, tr.post[i], t, life);   // salida del keyframe de atras
        int ia = tr.interp[i];                         // interpolacion del keyframe de atras
        int ib = tr.interp[i + 1];                     // y del siguiente
        // Step holds the back key's output until the next key time.
        if (ia == STEP)
            return p1;
        double[] p2 = eval(tr, tr.pre[i + 1], t, life); // entrada del siguiente
        // En un keyframe partido (split) la curva no toma apoyo del otro lado.
        boolean linear = ia != CATMULLROM && ia != BEZIER && (ib == LINEAR || ib == STEP);
        if (!linear && (ia == CATMULLROM || ib == CATMULLROM)) {
            // Catmull-Rom neighbours: a split keyframe, or the first or last key, reuses the
            // segment endpoint instead of the key beyond it. That way a jump between pre and post
            // is not smoothed across.
            double[] p0 = i > 0 && !tr.split[i] ? eval(tr, tr.post[i - 1], t, life) : p1;
            double[] p3 = i + 2 < n && !tr.split[i + 1] ? eval(tr, tr.pre[i + 2], t, life) : p2;
            double f2 = f * f, f3 = f2 * f;
            double[] out = new double[3];
            for (int a = 0; a < 3; a++)
                out[a] = 0.5 * (2 * p1[a] + (-p0[a] + p2[a]) * f
                        + (2 * p0[a] - 5 * p1[a] + 4 * p2[a] - p3[a]) * f2
                        + (-p0[a] + 3 * p1[a] - 3 * p2[a] + p3[a]) * f3);
            return out;
        }
        if (!linear && (ia == BEZIER || ib == BEZIER))
            return bezier(tr, i, p1, p2, t);
        return new double[]{p1[0] + (p2[0] - p1[0]) * f,
                            p1[1] + (p2[1] - p1[1]) * f,
                            p1[2] + (p2[2] - p1[2]) * f};
    }

    /**
     * Tramo Bezier eje por eje: controles right del keyframe de atras y left del siguiente, con los tiempos
     * acotados al tramo.
     */
    private static double[] bezier(Track tr, int i, double[] p1, double[] p2, double t) {
        double t0 = tr.time[i], t3 = tr.time[i + 1], gap = t3 - t0;
        float[][] a = tr.bezier[i], b = tr.bezier[i + 1];
        double[] out = new double[3];
        for (int ax = 0; ax < 3; ax++) {
            // A neighbour that is not bezier has no control data. It uses the same defaults as
            // parsing: ±0.1 s and value 0.
            double rt = a != null ? a[2][ax] : 0.1, rv = a != null ? a[3][ax] : 0;
            double lt = b != null ? b[0][ax] : -0.1, lv = b != null ? b[1][ax] : 0;
            // The right handle of the back key is clamped into [0, gap] and the left handle of the
            // next key into [-gap, 0]. With gap 0.5 and rt 0.8, x1 = t0 + 0.5. This keeps both
            // control times inside the segment.
            double x1 = t0 + Math.max(0, Math.min(gap, rt));
            double x2 = t3 + Math.max(-gap, Math.min(0, lt));
            // p1 and p2 already carry the axis sign, so the handle offsets are multiplied by the
            // same sign to stay on the same side.
            double y0 = p1[ax], y1 = p1[ax] + rv * tr.sign[ax];
            double y2 = p2[ax] + lv * tr.sign[ax], y3 = p2[ax];
            double lo = 0, hi = 1, s = 0.5; // busqueda del parametro donde la x cubica cruza el tiempo t
            // This is a bisection on the curve parameter s in [0,1]. 32 halvings leave an error
            // below 2^-32 in s. The value is then taken at the s found.
            for (int it = 0; it < 32; it++) {
                s = (lo + hi) * 0.5;
                double u = 1 - s;
                double x = u * u * u * t0 + 3 * u * u * s * x1 + 3 * u * s * s * x2 + s * s * s * t3;
                if (x < t) lo = s; else hi = s;
            }
            double u = 1 - s;
            out[ax] = u * u * u * y0 + 3 * u * u * s * y1 + 3 * u * s * s * y2 + s * s * s * y3;
        }
        return out;
    }

    /** Evalua una pose (x,y,z) y le aplica el signo por eje del canal. */
    private static double[] eval(Track tr, Expr[] e, double t, double life) {
        return new double[]{e[0].eval(t, life) * tr.sign[0],
                            e[1].eval(t, life) * tr.sign[1],
                            e[2].eval(t, life) * tr.sign[2]};
    }

    /**
     * Matriz 3&times;4 de rotacion (Rz·Ry·Rx, grados) y escala alrededor del pivote o, mas la traslacion p:
     * <p>{@code v' = o + p + R·S·(v − o)}.
     */
    static double[] pivot(float[] o, double rxDeg, double ryDeg, double rzDeg,
                          double px, double py, double pz, double sx, double sy, double sz) {
        double rx = Math.toRadians(rxDeg), ry = Math.toRadians(ryDeg), rz = Math.toRadians(rzDeg);
        double cx = Math.cos(rx), snx = Math.sin(rx);
        double cy = Math.cos(ry), sny = Math.sin(ry);
        double cz = Math.cos(rz), snz = Math.sin(rz);
        double r00 = cz * cy,            r01 = cz * sny * snx - snz * cx, r02 = cz * sny * cx + snz * snx;
        double r10 = snz * cy,           r11 = snz * sny * snx + cz * cx, r12 = snz * sny * cx - cz * snx;
        double r20 = -sny,               r21 = cy * snx,                  r22 = cy * cx;
        // M = R·S.
        double m00 = r00 * sx, m01 = r01 * sy, m02 = r02 * sz;
        double m10 = r10 * sx, m11 = r11 * sy, m12 = r12 * sz;
        double m20 = r20 * sx, m21 = r21 * sy, m22 = r22 * sz;
        // Traslacion que deja el pivote fijo, mas p.
        double tx = o[0] + px - (m00 * o[0] + m01 * o[1] + m02 * o[2]);
        double ty = o[1] + py - (m10 * o[0] + m11 * o[1] + m12 * o[2]);
        double tz = o[2] + pz - (m20 * o[0] + m21 * o[1] + m22 * o[2]);
        return new double[]{m00, m01, m02, tx, m10, m11, m12, ty, m20, m21, m22, tz};
    }

    /** Producto de dos matrices afines 3&times;4. */
    static double[] mul(double[] a, double[] b) {
        double[] c = new double[12];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 4; j++)
                c[i * 4 + j] = a[i * 4] * b[j] + a[i * 4 + 1] * b[4 + j] + a[i * 4 + 2] * b[8 + j]
                        + (j == 3 ? a[i * 4 + 3] : 0);
        return c;
    }

    /** Inversa de una matriz afin 3&times;4; si es singular devuelve la identidad. */
    static double[] invert(double[] m) {
        double a = m[0], b = m[1], c = m[2], d = m[4], e = m[5], f = m[6], g = m[8], h = m[9], k = m[10];
        double det = a * (e * k - f * h) - b * (d * k - f * g) + c * (d * h - e * g);
        // Singular matrices (|det| below 1e-12) give the identity. A copy is returned, so the
        // shared IDENTITY is never handed out to be changed.
        if (Math.abs(det) < 1e-12) return IDENTITY.clone();
        double id = 1 / det;
        double i00 = (e * k - f * h) * id, i01 = (c * h - b * k) * id, i02 = (b * f - c * e) * id;
        double i10 = (f * g - d * k) * id, i11 = (a * k - c * g) * id, i12 = (c * d - a * f) * id;
        double i20 = (d * h - e * g) * id, i21 = (b * g - a * h) * id, i22 = (a * e - b * d) * id;
        double tx = m[3], ty = m[7], tz = m[11];
        // La traslacion inversa es -M^-1 * t.
        return new double[]{i00, i01, i02, -(i00 * tx + i01 * ty + i02 * tz),
                            i10, i11, i12, -(i10 * tx + i11 * ty + i12 * tz),
                            i20, i21, i22, -(i20 * tx + i21 * ty + i22 * tz)};
    }

    /** Expresion constante. */
    record Const(double v) implements Expr {
        @Override
        public double eval(double animTime, double lifeTime) { return v; }
    }

    /** Parser Molang sencillo; variable o funcion que no entiende vale 0 y queda anotada en unknown. */
    static final class Molang {
        private final String s;
        private int i;
        private final Set<String> unknown;
        private boolean timed;

        private Molang(String s, Set<String> unknown) { this.s = s; this.unknown = unknown; }

        static Expr parse(String raw, double dflt, Set<String> unknown) {
            // Source is lowercased before matching, so "Q.Anim_Time" and "Math.Sin" are
            // recognised. "return " is checked on the lowercased text.
            String src = raw.trim().toLowerCase(Locale.ROOT);
            if (src.isEmpty()) return new Const(dflt);
            // A plain number skips the parser.
            try { return new Const(Double.parseDouble(src)); } catch (NumberFormatException ignored) {}
            // Quita "return " y los ';' del final.
            if (src.startsWith("return ")) src = src.substring(7).trim();
            while (src.endsWith(";")) src = src.substring(0, src.length() - 1).trim();
            // After the trailing ';' are removed, any ';' left means several statements. That
            // expression is recorded and falls back to dflt.
            if (src.contains(";")) {
                // Varias sentencias: no se soportan.
                unknown.add(shorten(raw));
                return new Const(dflt);
            }
            Molang m = new Molang(src, unknown);
            try {
                Expr e = m.ternary();
                m.ws();
                // Text left over after a full expression is an error, so "1 2" does not quietly
                // become 1.
                if (m.i != m.s.length()) throw new IllegalArgumentException("sobra " + m.s.substring(m.i));
                // Sin q.anim_time ni q.life_time la expresion es constante: se pliega aca.
                return m.timed || e instanceof Const ? e : new Const(e.eval(0, 0));
            } catch (RuntimeException bad) {
                unknown.add(shorten(raw));
                return new Const(dflt);
            }
        }

        private static String shorten(String raw) {
            String r = raw.replace('\n', ' ').trim();
            // Text over 40 characters keeps 37 and adds "...", so the note is exactly 40 long.
            return r.length() > 40 ? r.substring(0, 37) + "..." : r;
        }

        // --- parser ---
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean eat(String tok) {
            ws();
            if (s.startsWith(tok, i)) { i += tok.length(); return true; }
            return false;
        }

        private Expr ternary() {
            Expr c = or();
            if (eat("?")) {
                Expr a = ternary();
                if (!eat(":")) throw new IllegalArgumentException("falta :");
                Expr b = ternary();
                // Both branches call ternary, so "a ? b : c ? d : e" groups to the right. Only the
                // chosen branch is evaluated.
                return (t, l) -> c.eval(t, l) != 0 ? a.eval(t, l) : b.eval(t, l);
            }
            return c;
        }

        private Expr or() {
            Expr l = and();
            while (eat("||")) {
                Expr a = l, b = and();
                l = (t, lt) -> (a.eval(t, lt) != 0 || b.eval(t, lt) != 0) ? 1 : 0;
            }
            return l;
        }

        private Expr and() {
            Expr l = cmp();
            while (eat("&&")) {
                Expr a = l, b = cmp();
                l = (t, lt) -> (a.eval(t, lt) != 0 && b.eval(t, lt) != 0) ? 1 : 0;
            }
            return l;
        }

        private Expr cmp() {
            Expr l = add();
            while (true) {
                Expr a = l;
                // "==" and "!=" are tried before the single-character operators, and "<=" and ">="
                // before "<" and ">". Otherwise "<=" would be read as "<" followed by a stray "=".
                // A lone "=" is not an operator.
                if (eat("==")) { Expr b = add(); l = (t, lt) -> a.eval(t, lt) == b.eval(t, lt) ? 1 : 0; }
                else if (eat("!=")) { Expr b = add(); l = (t, lt) -> a.eval(t, lt) != b.eval(t, lt) ? 1 : 0; }
                else if (eat("<=")) { Expr b = add(); l = (t, lt) -> a.eval(t, lt) <= b.eval(t, lt) ? 1 : 0; }
                else if (eat(">=")) { Expr b = add(); l = (t, lt) -> a.eval(t, lt) >= b.eval(t, lt) ? 1 : 0; }
                else if (eat("<")) { Expr b = add(); l = (t, lt) -> a.eval(t, lt) < b.eval(t, lt) ? 1 : 0; }
                else if (eat(">")) { Expr b = add(); l = (t, lt) -> a.eval(t, lt) > b.eval(t, lt) ? 1 : 0; }
                else return l;
            }
        }

        private Expr add() {
            Expr l = mul();
            while (true) {
                Expr a = l;
                if (eat("+")) { Expr b = mul(); l = (t, lt) -> a.eval(t, lt) + b.eval(t, lt); }
                else if (peekMinus()) { i++; Expr b = mul(); l = (t, lt) -> a.eval(t, lt) - b.eval(t, lt); }
                else return l;
            }
        }

        private boolean peekMinus() {
            ws();
            return i < s.length() && s.charAt(i) == '-';
        }

        private Expr mul() {
            Expr l = unary();
            while (true) {
                Expr a = l;
                if (eat("*")) { Expr b = unary(); l = (t, lt) -> a.eval(t, lt) * b.eval(t, lt); }
                else if (eat("/")) { Expr b = unary(); l = (t, lt) -> { double d = b.eval(t, lt); return d == 0 ? 0 : a.eval(t, lt) / d; }; }
                else if (eat("%")) { Expr b = unary(); l = (t, lt) -> { double d = b.eval(t, lt); return d == 0 ? 0 : a.eval(t, lt) % d; }; }
                else return l;
            }
        }

        private Expr unary() {
            if (eat("-")) { Expr e = unary(); return (t, l) -> -e.eval(t, l); }
            if (eat("+")) return unary();
            if (eat("!")) { Expr e = unary(); return (t, l) -> e.eval(t, l) == 0 ? 1 : 0; }
            return primary();
        }

        private Expr primary() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("fin inesperado");
            char ch = s.charAt(i);
            if (ch == '(') {
                i++;
                Expr e = ternary();
                if (!eat(")")) throw new IllegalArgumentException("falta )");
                return e;
            }
            if (Character.isDigit(ch) || ch == '.') {
                int st = i;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                double v = Double.parseDouble(s.substring(st, i));
                return new Const(v);
            }
            if (Character.isLetter(ch) || ch == '_') {
                int st = i;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) i++;
                String id = s.substring(st, i);
                if (eat("(")) {
                    List<Expr> args = new ArrayList<>();
                    if (!eat(")")) {
                        do { args.add(ternary()); } while (eat(","));
                        if (!eat(")")) throw new IllegalArgumentException("falta )");
                    }
                    return function(id, args);
                }
                return variable(id);
            }
            throw new IllegalArgumentException("no se entiende '" + ch + "'");
        }

        private Expr variable(String id) {
            switch (id) {
                case "q.anim_time": case "query.anim_time":
                    timed = true;
                    return (t, l) -> t;
                case "q.life_time": case "query.life_time":
                    timed = true;
                    return (t, l) -> l;
                case "math.pi": return new Const(Math.PI);
                case "true": return new Const(1);
                case "false": return new Const(0);
                default:
                    // Variable desconocida: vale 0 y queda anotada.
                    unknown.add(id);
                    return new Const(0);
            }
        }

        private Expr function(String id, List<Expr> a) {
            String fn = id.startsWith("math.") ? id.substring(5) : id;
            int n = a.size();
            // Missing arguments are 0. Extra arguments are parsed but ignored.
            Expr x = n > 0 ? a.get(0) : new Const(0), y = n > 1 ? a.get(1) : new Const(0),
                    z = n > 2 ? a.get(2) : new Const(0);
            switch (fn) {
                // sin and cos take degrees. The inverse functions return degrees.
                case "sin": return (t, l) -> Math.sin(Math.toRadians(x.eval(t, l)));
                case "cos": return (t, l) -> Math.cos(Math.toRadians(x.eval(t, l)));
                case "asin": return (t, l) -> Math.toDegrees(Math.asin(x.eval(t, l)));
                case "acos": return (t, l) -> Math.toDegrees(Math.acos(x.eval(t, l)));
                case "atan": return (t, l) -> Math.toDegrees(Math.atan(x.eval(t, l)));
                case "atan2": return (t, l) -> Math.toDegrees(Math.atan2(x.eval(t, l), y.eval(t, l)));
                case "abs": return (t, l) -> Math.abs(x.eval(t, l));
                // sqrt of a negative value gives 0. ln below also gives 0 for values <= 0.
                case "sqrt": return (t, l) -> Math.sqrt(Math.max(0, x.eval(t, l)));
                case "floor": return (t, l) -> Math.floor(x.eval(t, l));
                case "ceil": return (t, l) -> Math.ceil(x.eval(t, l));
                case "round": return (t, l) -> Math.round(x.eval(t, l));
                case "trunc": return (t, l) -> { double v = x.eval(t, l); return v < 0 ? Math.ceil(v) : Math.floor(v); };
                case "exp": return (t, l) -> Math.exp(x.eval(t, l));
                case "ln": return (t, l) -> { double v = x.eval(t, l); return v > 0 ? Math.log(v) : 0; };
                case "pow": return (t, l) -> Math.pow(x.eval(t, l), y.eval(t, l));
                case "min": return (t, l) -> Math.min(x.eval(t, l), y.eval(t, l));
                case "max": return (t, l) -> Math.max(x.eval(t, l), y.eval(t, l));
                case "mod": return (t, l) -> { double d = y.eval(t, l); return d == 0 ? 0 : x.eval(t, l) % d; };
                // clamp(x, lo, hi) = min(max(x, lo), hi). If lo > hi, the result is hi.
                case "clamp": return (t, l) -> Math.min(Math.max(x.eval(t, l), y.eval(t, l)), z.eval(t, l));
                // lerprotate is evaluated exactly like lerp, with no wrapping of angles.
                case "lerp": case "lerprotate": return (t, l) -> { double p = x.eval(t, l); return p + (y.eval(t, l) - p) * z.eval(t, l); };
                case "hermite_blend": return (t, l) -> { double v = x.eval(t, l); return 3 * v * v - 2 * v * v * v; };
                // random returns the midpoint of its range, so random(0, 10) is always 5 and the
                // pose stays repeatable.
                case "random": case "random_integer": return (t, l) -> (x.eval(t, l) + y.eval(t, l)) * 0.5;
                default:
                    unknown.add(id + "()");
                    return new Const(0);
            }
        }
    }

    // --- helpers JSON ---

    private static float num(JsonObject o, String key, float dflt) {
        try {
            JsonElement e = o.get(key);
            // Missing, null or non-numeric values give dflt.
            return e == null || e.isJsonNull() ? dflt : e.getAsFloat();
        } catch (Exception e) {
            return dflt;
        }
    }

    private static float[] vec3(JsonObject o, String key, float dflt) {
        float[] v = {dflt, dflt, dflt};
        try {
            JsonArray a = o.getAsJsonArray(key);
            // Short arrays keep dflt on the remaining axes. A bad element stops reading but keeps
            // the axes already read.
            for (int i = 0; i < 3 && i < a.size(); i++) v[i] = a.get(i).getAsFloat();
        } catch (Exception ignored) {}
        return v;
    }

    private static String str(JsonObject o, String key) {
        // A missing or non-text key gives "", which callers treat as absent.
        try { return o.get(key).getAsString(); } catch (Exception e) { return ""; }
    }

    /**
     * Row-major 3×4 identity, shared. It is passed to mul, which only reads its arguments.
     */
    private static final double[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
}
