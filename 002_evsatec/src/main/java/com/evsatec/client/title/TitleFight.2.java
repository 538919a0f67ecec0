package com.evsatec.client.title;
import com.dragonminez.client.render.hair.HairEntityState;
import com.dragonminez.client.render.hair.HairMeshBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

final class TitleFight {

    /* ------------------------------------------------------------------ key script */

    private static final String[] KIND_NAMES = {"ssj", "ui", "god", "evil", "hakai", "ssj2", "ssj3", "ssg", "mui", "blue"};

    /** One key pose; angles in degrees. */
    private static final class Key {
        float t;                 // time
        float x, y, z;           // position (y>0 airborne)
        float[] pose;            // 24 limb animation params, degrees from rest
        float lean, spin, roll;  // torso lean-forward (pitch°), facing delta, side tilt°
        int ease;                // easing INTO this key
    }

    /** One hit: time, fighter, limb, power, colour and optional burst point. */
    private record Hit(float t, int who, int limb, float power, int color, @Nullable float[] at) {
        @Nullable public float[] at() { return at; }   // explosions carry their burst point; melees don't
    }

    private static final class Face {
        final float[] c = new float[12];     // 4 corners x,y,z
        float nx, ny, nz;                    // face normal
        float cx, cy, cz;                    // centroid
        float shade;                         // shading factor
        float tint = 1f;                     // tint factor
        TextureAtlasSprite sprite;
        float depth;                         // sort key
    }

    /* ------------------------------------------------------------------ parsing */

    private static Key[] keys(JsonArray a, Map<String, float[]> poses) {
        List<Key> out = new ArrayList<>();
        for (JsonElement el : a) {
            JsonArray r = el.getAsJsonArray();
            Key k = new Key();
            k.t = r.get(0).getAsFloat(); k.x = r.get(1).getAsFloat(); k.y = r.get(2).getAsFloat(); k.z = r.get(3).getAsFloat();
            // An unknown pose name gives all-zero parameters, which is the rest pose.
            k.pose = poses.getOrDefault(r.get(4).getAsString(), new float[24]);
            // Each row needs at least seven entries. The eighth (spin) and ninth (roll) default to
            // 0.
            k.lean = r.get(5).getAsFloat(); k.ease = ease(r.get(6).getAsString());
            k.spin = r.size() > 7 ? r.get(7).getAsFloat() : 0f;
            k.roll = r.size() > 8 ? r.get(8).getAsFloat() : 0f;
            out.add(k);
        }
        // raw() binary-searches by time, so keys must stay sorted.
        out.sort((p, q) -> Float.compare(p.t, q.t));
        return out.toArray(new Key[0]);
    }

    private static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    /** A json array of numeric rows, sorted by t. */
    private static float[][] rows(JsonArray a) {
        List<float[]> out = new ArrayList<>();
        for (JsonElement el : a) {
            JsonArray r = el.getAsJsonArray();
            float[] v = new float[r.size()];
            // Non-numeric cells read as 0. Rows are sorted on their first value.
            for (int i = 0; i < r.size(); i++) v[i] = r.get(i).isJsonPrimitive() && r.get(i).getAsJsonPrimitive().isNumber() ? r.get(i).getAsFloat() : 0f;
            out.add(v);
        }
        out.sort((p, q) -> Float.compare(p[0], q[0]));
        return out.toArray(new float[0][]);
    }

    private static int ease(String n) {
        return switch (n) {
            case "in" -> 1;
            case "out" -> 2;
            case "io" -> 3;
            case "snap" -> 4;
            case "hold" -> 5;
            default -> 0;
        };
    }

    /**
     * Returns -1 for an unknown name. The ten-entry per-kind tables are indexed in KIND_NAMES
     * order, so all of them must stay aligned with it.
     */
    private static int kind(String n) { for (int i = 0; i < KIND_NAMES.length; i++) if (KIND_NAMES[i].equals(n)) return i; return -1; }
    private static int who(String n) { return "enemy".equals(n) ? 1 : 0; }

    /** Parse a limb token from an event; unknown tokens map to the body (1). */
    private static int limb(String n) {
        return switch (n) {
            case "head" -> 0;            case "rArm" -> 2;
            case "lArm" -> 3;            case "rLeg" -> 4;
            case "lLeg" -> 5;            case "hands" -> 6;
            default -> 1;                          // body
        };
    }

    /**
     * An index past the end of the array gives the default.
     */
    private static int color(JsonArray a, int i, int dflt) { return a.size() > i ? hex(a.get(i).getAsString(), dflt) : dflt; }

    private static int hex(String s, int dflt) {
        // A leading '#' is optional, and only the low 24 bits are kept, so "#FF8800" gives
        // 0xFF8800 and any alpha byte is dropped. Text that fails to parse gives the default.
        try { return Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16) & 0xFFFFFF; } catch (RuntimeException e) { return dflt; }
    }

    /* ------------------------------------------------------------------ pose easing */

    private static float applyEase(int e, float u) {
        // u is clamped to 0..1 so every curve starts at 0 and ends at 1.
        u = Mth.m_14036_(u, 0f, 1f);
        return switch (e) {
            case 1 -> u * u * u;
            case 2 -> 1f - (1f - u) * (1f - u) * (1f - u);
            // Cubic in-out: both halves give 0.5 at u = 0.5.
            case 3 -> u < 0.5f ? 4f * u * u * u : 1f - (float) Math.pow(-2f * u + 2f, 3) / 2f;
            // The exponential curve only nears 1 (about 0.999 at u = 1), so the end of the key is
            // pinned to exactly 1.
            case 4 -> u >= 1f ? 1f : 1f - (float) Math.pow(2, -10f * u);
            case 5 -> u < 1f ? 0f : 1f; // hold previous until the instant the next key lands
            default -> u;
        };
    }

    /* ------------------------------------------------------------------ the canonical state */

    /** Full animation state for one fighter at one instant. */
    private static final class St {
        float x, y, z;          // position (x,z horizontal blocks; y>0 airborne)
        float lean;             // forward tilt, degrees
        float yaw;              // facing yaw, degrees — toward the opponent plus spin
        float spin;             // facing delta, degrees
        float roll;             // side tilt, degrees
        float vx, vy, vz;       // body velocity, units/second (from the spring integrator)
        final float[] pose = new float[24];   // limb animation params, degrees from rest

        St copy() { St c = new St(); c.x = x; c.y = y; c.z = z; c.lean = lean; c.yaw = yaw;
            c.spin = spin; c.roll = roll; c.vx = vx; c.vy = vy; c.vz = vz; System.arraycopy(pose, 0, c.pose, 0, 24); return c; }
    }

    /** Interpolate at time t, writing the state into {@code out}. Allocation-free — hot path. */
    private static void raw(Key[] tr, float t, St out) {
        int n = tr.length;
        // The track must hold at least one key. Before the first key or after the last, the end
        // key is held.
        if (t <= tr[0].t) { copy(tr[0], tr[0], 0f, out); return; }
        if (t >= tr[n - 1].t) { copy(tr[n - 1], tr[n - 1], 0f, out); return; }
        int lo = 0, hi = n - 1;
        // The search keeps tr[lo].t ≤ t < tr[hi].t, which needs keys sorted by time as keys()
        // leaves them.
        while (hi - lo > 1) { int mid = (lo + hi) >>> 1; if (tr[mid].t <= t) lo = mid; else hi = mid; }
        Key a = tr[lo], b = tr[hi];
        // The 1e-4 floor keeps the divisor nonzero when two keys share a time.
        copy(a, b, applyEase(b.ease, (t - a.t) / Math.max(1e-4f, b.t - a.t)), out);
    }

    /** out = a→b at easing factor e (no allocation). */
    private static void copy(Key a, Key b, float e, St out) {
        out.x = Mth.m_14179_(e, a.x, b.x);
        out.y = Mth.m_14179_(e, a.y, b.y);
        out.z = Mth.m_14179_(e, a.z, b.z);
        out.lean = Mth.m_14179_(e, a.lean, b.lean);
        out.spin = Mth.m_14179_(e, a.spin, b.spin);
        out.roll = Mth.m_14179_(e, a.roll, b.roll);
        for (int i = 0; i < 24; i++) out.pose[i] = Mth.m_14179_(e, a.pose[i], b.pose[i]);
    }

    /* ----------------------------------------------------------------------
     * Physically simulated body motion — semi-implicit Euler spring-damping on the canonical
     * state with per-channel frequencies, re-simulated over a fixed window behind the playhead
     * so the state depends only on time. Channels 0..23 are the pose, 24..26 position,
     * 27..29 lean, spin and roll.
     * ---------------------------------------------------------------------- */

    private static final float[] OMEGA = new float[30];
    private static final float[] ZETA = new float[30];
    private static final float[] VMAX = new float[30];   // hard speed clamp per channel
    /**
     * Channel layout: 0..23 pose, 24..26 x/y/z, 27 lean, 28 spin, 29 roll. OMEGA, ZETA and VMAX
     * use the same indices.
     */
    private static void pack(St st, float[] out) {
        System.arraycopy(st.pose, 0, out, 0, 24);
        out[24] = st.x; out[25] = st.y; out[26] = st.z;
        out[27] = st.lean; out[28] = st.spin; out[29] = st.roll;
    }

    /** Ideal (untransformed) state packed for the fighter at time t. */
    private static void target(Key[] tr, float t, St tmp, float[] out) {
        raw(tr, t, tmp);
        pack(tmp, out);
    }

    private static final float[][] memoT = new float[2][8];
    private static final St[][] memoSt = new St[2][8];
    private static final int[] memoNext = new int[2];
    @Nullable
    private static Script memoScript;
    private static final int[][] SPIRES;
    private static boolean cineOk;
    private static boolean in3D;
    @Nullable
    private static Matrix4f savedProj;
    @Nullable
    private static VertexSorting savedSort;
    private static float savedFogStart;
    private static final Vector3f KEY_DIR;
    private static final Vector3f FILL_DIR;
    private static final float[][] LIGHT_RGB;
    private static boolean dmzBeamOk;
    private static final ResourceLocation HAIR_TEXTURE;
    private static final int HAIR_PRESET = 1;
    private static boolean dmzHairOk;
    @Nullable
    private static St lastPlayerState;
    private static final float[][] lastAuras;
    @Nullable
    private static HairMeshBuilder hairBuilder;
    private static final HairEntityState[] hairStates;
    private static final int LOOK_BASE = 0;
    private static final int LOOK_SSJ = 1;
    private static final int LOOK_UI = 2;
    private static final int LOOK_GOD = 3;
    private static final int LOOK_SSJ2 = 4;
    private static final int LOOK_SSJ3 = 5;
    private static final int LOOK_MUI = 6;
    private static final int LOOKS = 7;
    private static final int[] LOOK_RGB;
    private static final int[] KIND_LOOK;
    private static final String[] DMZ_TYPE;
    private static final int[] DMZ_COLOR;
    private static final String[] DMZ_EXTRA_TYPE;
    private static final int[] DMZ_EXTRA_COLOR;
    private static boolean dmzAuraOk;
    private static boolean smoothed;
    @Nullable
    private static List<Face> arenaFaces;
    private static final RandomSource RANDOM;
    private static final float ZBASE = 500.0f;
    private static final float ZK = 10.0f;
    private static float flatFogStart;
    private static boolean dmzBurstOk;

    static {
        // per-channel spring frequencies (Hz → rad/s) and damping ratios
        float[] hz = {5.2f, 6.5f, 7.6f, 7.6f, 7.0f, 7.0f};
        float[] z = {0.34f, 0.5f, 0.4f, 0.4f, 0.48f, 0.48f};
        // Pose channels 0..17 share a frequency and damping in groups of three, so hz[i / 3]
        // covers six groups. Channels 18..23 each take their own value.
        for (int i = 0; i < 18; i++) { OMEGA[i] = 6.2831855f * hz[i / 3]; ZETA[i] = z[i / 3]; }
        float[] bhz = {6.0f, 6.0f, 8.2f, 8.2f, 7.6f, 7.6f};
        float[] bz = {0.45f, 0.45f, 0.38f, 0.38f, 0.42f, 0.42f};
        for (int i = 0; i < 6; i++) { OMEGA[18 + i] = 6.2831855f * bhz[i]; ZETA[18 + i] = bz[i]; }
        // 62.831856 is 2π·10 Hz. Lean, spin and roll below are 5.6, 6.5 and 5.8 Hz respectively.
        for (int i = 24; i <= 26; i++) { OMEGA[i] = 62.831856f; ZETA[i] = 0.78f; }   // position
        OMEGA[27] = 35.185837f; ZETA[27] = 0.42f;    // lean
        OMEGA[28] = 40.840706f; ZETA[28] = 0.62f;    // spin
        OMEGA[29] = 36.44248f;  ZETA[29] = 0.45f;    // roll
        Arrays.fill(VMAX, 2400f);
        for (int i = 24; i <= 26; i++) VMAX[i] = 40f;
        SPIRES = new int[][]{{-12, -6, 7, 2, -5}, {-6, 12, 10, 2, -6}, {8, 11, 5, 1, -3}, {13, 2, 8, 2, -5},
                {10, -10, 6, 2, -4}, {-13, 6, 4, 1, -3}, {2, -14, 9, 2, -6}};
        cineOk = true;
        KEY_DIR = new Vector3f(-0.45f, 0.78f, 0.45f).normalize();
        FILL_DIR = new Vector3f(0.6f, 0.15f, -0.75f).normalize();
        LIGHT_RGB = new float[][]{{1.0f, 0.78f, 0.3f}, {0.72f, 0.84f, 1.0f}, {0.72f, 0.3f, 1.0f}, {0.75f, 0.08f, 0.32f},
                {0.86f, 0.5f, 1.0f}, {1.0f, 0.8f, 0.34f}, {1.0f, 0.74f, 0.24f}, {1.0f, 0.36f, 0.24f},
                {0.84f, 0.9f, 1.0f}, {0.38f, 0.6f, 1.0f}};
        dmzBeamOk = true;
        HAIR_TEXTURE = new ResourceLocation("dragonminez", "textures/entity/races/hair.png");
        dmzHairOk = true;
        lastAuras = new float[2][10];
        hairStates = new HairEntityState[2];
        LOOK_RGB = new int[]{1513245, 16771230, 1777191, 14032709, 16771230, 16771230, 15002098};
        // Each entry picks a LOOK_* index for the kind in the same position. For example, ssg
        // reuses LOOK_GOD (3).
        KIND_LOOK = new int[]{1, 2, 3, -1, -1, 4, 5, 3, 6, -1};
        DMZ_TYPE = new String[]{"kakarot", "god", "god", "kakarot", "god", "kakarot", "kakarot", "kakarot", "god", "god"};
        DMZ_COLOR = new int[]{16766720, 14477055, 9382911, 5903500, 14721279, 16766720, 16763930, 16734774, 15922943,
                3111167};
        DMZ_EXTRA_TYPE = new String[]{"kakarot", "kakarot", "kakarot", "kakarot", "god", "kakarot", "kakarot", "god",
                "god", "kakarot"};
        DMZ_EXTRA_COLOR = new int[]{16777215, 8366335, 4000363, 13635642, 16777215, 16777215, 16774336, 16756848,
                9410303, 11064575};
        dmzAuraOk = true;
        // A fixed seed makes the sequence repeat from run to run.
        RANDOM = RandomSource.m_216335_(42L);
        dmzBurstOk = true;
    }

    /** The memoized canonical state for one fighter at t, kept in a small per-fighter ring
     *  keyed by the exact time. */
    private static St state(Script s, int who, float t) {
        // The cache is keyed by the Script's identity. Handing in a different Script object
        // discards every cached state for both fighters.
        if (memoScript != s) { memoScript = s; for (St[] row : memoSt) java.util.Arrays.fill(row, null); }
        St[] ms = memoSt[who];
        // Times match only on exact float equality. A hit returns a copy so the caller cannot
        // mutate the cached entry.
        for (int i = 0; i < ms.length; i++) if (ms[i] != null && memoT[who][i] == t) return ms[i].copy();
        St st = simulate(s, who, t);
        St o = new St();
        raw(s.f[1 - who], t, o);
        float dx = o.x - st.x, dz = o.z - st.z;
        // atan2(-dx, dz) gives the yaw whose facing vector (-sin, cos) points at the opponent,
        // matching procedural(). When both fighters share a spot, the yaw falls back to -90.
        float face = Math.abs(dx) + Math.abs(dz) > 1e-4f ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : -90f;
        float groundY = st.y;   // plant test reads the SPRING height — before the procedural bob
        procedural(st, who, t, face);
        st.yaw = face + st.spin;
        // Yaw is set before planting. plant() then adjusts only the height.
        plant(st, groundY);
        int slot = memoNext[who];
        // The eight slots per fighter are overwritten round-robin, oldest first.
        memoNext[who] = (slot + 1) % ms.length;
        memoT[who][slot] = t;
        ms[slot] = st;
        return st.copy();
    }

    /** The spring integration itself, from scratch over a fixed window before t at a fixed
     *  sub-step, so the same t always yields the same state. */
    private static St simulate(Script s, int who, float t) {
        Key[] tr = s.f[who];
        // The window is 0.42 s cut into 50 sub-steps, so dt = 0.0084 s. For the 10 Hz position
        // spring, ω·dt ≈ 0.53, which stays well inside the stable range of semi-implicit Euler.
        int n = Math.max(1, Math.round(50.399994f));
        float dt = 0.42f / n;
        float t0 = t - 0.42f;
        St tmp = new St();
        float[] x = new float[30], v = new float[30], tg = new float[30], last = new float[30];
        target(tr, t0 - dt, tmp, last);
        target(tr, t0, tmp, x);
        // The starting velocity is the track's slope over the step just before the window, clamped
        // per channel. This means the window does not start from rest mid-motion.
        for (int c = 0; c < 30; c++) v[c] = Mth.m_14036_((x[c] - last[c]) / dt, -VMAX[c], VMAX[c]);
        // only a teleport (a jump beyond normal travel) zeroes velocity
        if (teleport(last, x)) java.util.Arrays.fill(v, 0f);
        System.arraycopy(x, 0, last, 0, 30);
        Hit[] hits = s.hits;
        // Hits at exactly t0 are skipped because they fall before the window. The search needs
        // s.hits sorted by time.
        int hi = firstHitAfter(hits, t0);
        for (int step = 1; step <= n; step++) {
            float tc = t0 + step * dt;
            target(tr, tc, tmp, tg);
            boolean jump = teleport(last, tg);
            // On a jump the state snaps onto the target and loses its velocity. Otherwise the
            // spring would swing across the gap.
            if (jump) { System.arraycopy(tg, 0, x, 0, 30); java.util.Arrays.fill(v, 0f); }
            // scripted hits land as velocity impulses
            while (hi < hits.length && hits[hi].t() <= tc) impulse(s, hits[hi++], who, x, v);
            for (int c = 0; c < 30; c++) {
                float w = OMEGA[c];
                // target velocity from the keyframe track
                float vt = jump ? 0f : Mth.m_14036_((tg[c] - last[c]) / dt, -VMAX[c], VMAX[c]);
                float a = w * w * (tg[c] - x[c]) + 2f * ZETA[c] * w * (vt - v[c]);
                v[c] += a * dt;
                x[c] += v[c] * dt;
            }
            System.arraycopy(tg, 0, last, 0, 30);
        }
        St st = new St();
        System.arraycopy(x, 0, st.pose, 0, 24);
        // The final height is floored at -0.05, and velocity comes from the position channels
        // 24..26.
        st.x = x[24]; st.y = Math.max(-0.05f, x[25]); st.z = x[26];   // the ground is the ground
        st.lean = x[27]; st.spin = x[28]; st.roll = x[29];
        st.vx = v[24]; st.vy = v[25]; st.vz = v[26];
        return st;
    }

    /** A forced translation (step / warp), distinct from approach motion or an easing switch. */
    private static boolean teleport(float[] a, float[] b) {
        float dx = b[24] - a[24], dy = b[25] - a[25], dz = b[26] - a[26];
        // 0.09 is 0.3 squared, so a move of more than 0.3 blocks between two targets counts as a
        // jump. At dt = 0.0084 s that is about 36 blocks/s, close to the 40 blocks/s position
        // clamp.
        return dx * dx + dy * dy + dz * dz > 0.09f;
    }

    private static int firstHitAfter(Hit[] hits, float t) {
        int lo = 0, hi = hits.length;
        while (lo < hi) { int mid = (lo + hi) >>> 1; if (hits[mid].t() <= t) lo = mid + 1; else hi = mid; }
        return lo;
    }

    /** One strike into a fighter's spring state as a velocity change. Melee lands as a
     *  striking-side rebound plus a struck-side recoil; a blast is a radial shove. The recoil
     *  side is a pseudo-random sign derived from the hit time. */
    private static void impulse(Script s, Hit h, int who, float[] x, float[] v) {
        float p = Mth.m_14036_(h.power(), 0f, 2.4f);
        // The sign depends only on the hit time. Every re-simulation of the window therefore
        // twists the same way.
        float sign = h01((int) (h.t() * 977f)) > 0.5f ? 1f : -1f;
        if (h.at() != null) {                                   // blast with a burst point
            float dx = h.at()[0] - x[24], dz = h.at()[2] - x[26];
            // Blasts reach only within 14 blocks horizontally. The fighter who set off the blast
            // feels 0.6 of the shove.
            if (dx * dx + dz * dz > 14f * 14f) return;          // felt only near the burst
            float k = who == h.who() ? 0.6f : 1f;
            v[27] -= 70f * p * k;  v[0] -= 160f * p * k;        // recoil away from the blast
            v[29] += 60f * p * k * sign;
            v[22] += 160f * p * k; v[23] += 140f * p * k;       // arms fling out, away
            return;
        }
        if (h.limb() == 1) {                                    // body hit — only the hit's own fighter reacts
            if (who != h.who()) return;
            v[27] -= 110f * p;  v[0] -= 260f * p;              // rocked back on the heels
            v[6] += 160f * p;  v[9] += 160f * p;
            v[19] -= 260f * p;
            v[22] += 220f * p; v[23] += 220f * p;
            return;
        }
        St other = new St();
        raw(s.f[1 - who], h.t(), other);
        float dx = x[24] - other.x, dz = x[26] - other.z;
        float d = (float) Math.sqrt(dx * dx + dz * dz);
        // Melee connects only within 3.2 blocks of the opponent's keyed position at the hit time.
        if (d > 3.2f) return;                                   // out of reach — the strike doesn't connect
        if (who == h.who()) {                                   // the striker
            v[27] += 90f * p;                                   // leans into the hit
            v[4] += 140f * p * sign;
            v[19] += 120f * p;
            return;
        }
        // When the fighters overlap, the knockback goes along +x.
        float nx = d > 0.001f ? dx / d : 1f, nz = d > 0.001f ? dz / d : 0f;  // away from the other fighter
        v[24] += nx * 7f * p;
        v[26] += nz * 7f * p;
        v[25] += 1.6f * p;
        v[27] -= 330f * p;  v[0] -= 520f * p;               // snapped back
        v[1] += 260f * p * sign;  v[29] += 170f * p * sign; //  with an impact-side twist
        v[6] -= 300f * p;  v[9] -= 260f * p;
        v[8] += 220f * p;  v[11] -= 220f * p;
        v[19] += 300f * p;
        v[22] += 380f * p; v[23] += 300f * p;
        v[20] += 260f * p * sign;  v[21] -= 220f * p * sign;
    }

    /** Continuous procedural motion, layered onto the simulated state. Every term reads the
     *  spring's velocity (or a smooth function of speed), and the idle terms fade out with speed.
     *
     *    - balance: lean into travel, roll into a turn, eased off near large tilts.
     *    - breathe: a slow sway scaled by stillness.
     *    - air: float bob and limb spread while airborne.
     *    - rush: arms trail out with horizontal speed. */
    private static void procedural(St st, int who, float t, float face) {
        float yr = face * 0.017453292f;
        float fx = -Mth.m_14031_(yr), fz = Mth.m_14089_(yr);   // facing unit vector
        // planar velocity resolved onto the facing frame: fwd = travel along facing, side = ⟂ to it.
        float fwd = st.vx * fx + st.vz * fz;
        float side = st.vx * fz - st.vz * fx;
        float hv = (float) Math.sqrt(st.vx * st.vx + st.vz * st.vz);

        // 1) balance
        float room = 1f - Mth.m_14036_(Math.abs(st.lean) / 80f, 0f, 1f);
        st.lean += Mth.m_14036_(fwd * 3.0f, -16f, 16f) * room;   // forward/back with velocity
        st.roll += Mth.m_14036_(-side * 3.4f, -15f, 15f) * room; // turning rolls into the turn

        st.pose[0] -= Mth.m_14036_(fwd * 1.6f, -10f, 10f);

        // 2) breathe — scaled by stillness
        float calm = 1f - Mth.m_14036_(hv / 2.5f, 0f, 1f);          // still → 1, moving → 0
        // Breathing runs at 0.42 Hz. The per-fighter phase offset keeps the two fighters from
        // breathing in step.
        float br = Mth.m_14031_(t * 6.2831855f * 0.42f + who * 1.7f);
        st.pose[3] += br * 1.3f * calm;
        st.pose[0] -= br * 0.9f * calm;
        st.pose[8] += (0.6f + br) * 1.6f * calm;
        st.pose[11] -= (0.6f + br) * 1.6f * calm;

        // 3) air
        float air = Mth.m_14036_((st.y - 0.2f) / 0.6f, 0f, 1f);
        if (air > 0f) {
            float bob = Mth.m_14031_(t * 6.2831855f * 0.55f + who * 2.1f);
            st.y += bob * 0.05f * air * calm;
            st.pose[12] += (4f + bob * 4f) * air;
            st.pose[15] += (9f - bob * 4f) * air;
            st.pose[14] += 3f * air; st.pose[17] -= 3f * air;
            st.pose[22] += (18f + bob * 6f) * air;
            st.pose[23] += (26f - bob * 6f) * air;
            st.pose[20] += 8f * air; st.pose[21] += 8f * air;
        }

        // 4) rush — arms trail out with horizontal speed
        float rush = Mth.m_14036_(hv / 8f, 0f, 1f);
        st.pose[22] += 30f * rush;
        st.pose[23] += 45f * rush;
        st.pose[19] += br * 1.5f * calm;

        // limits (degrees)
        st.pose[20] = Mth.m_14036_(st.pose[20], -6f, 150f);
        st.pose[21] = Mth.m_14036_(st.pose[21], -6f, 150f);
        st.pose[22] = Mth.m_14036_(st.pose[22], -6f, 150f);
        st.pose[23] = Mth.m_14036_(st.pose[23], -6f, 150f);
        st.pose[19] = Mth.m_14036_(st.pose[19], -45f, 70f);
    }

    /** Keeps the feet on the ground. A grounded, near-upright body shifts its height so the
     *  lower foot meets y=0; airborne or strongly tilted bodies are left untouched. Blended by
     *  grounding and posture. */
    private static void plant(St st, float groundY) {
        if (groundY > 0.15f) return;                                // clear airborne — untouched posture
        // Grounded weight runs from 1 at y ≤ 0 down to 0 at y = 0.15. For example, y = 0.075 gives
        // 0.5.
        float k = Mth.m_14036_(1f - groundY / 0.15f, 0f, 1f);       // grounded weight (solid at y≤0)
        float lean = Mth.m_14177_(st.lean), roll = Mth.m_14177_(st.roll);
        // footing applies only when the body is upright (lean AND roll both small), eased on smoothly.
        float upright = Mth.m_14036_((60f - Math.abs(lean)) / 20f, 0f, 1f)
                      * Mth.m_14036_((45f - Math.abs(roll)) / 15f, 0f, 1f);
        if (upright <= 0f) return;
        float foot = Math.min(tip(st, 4).y, tip(st, 5).y);          // lower foot vs ground
        // The +0.02 leaves the lower foot just above y = 0 at full weight. A foot at -0.1 lifts
        // the body by 0.12, and the clamp keeps one frame's correction between -0.3 and 0.6.
        float shift = Mth.m_14036_(-foot + 0.02f, -0.3f, 0.6f) * k * upright;   // gentle planting only
        st.y += shift;
    }
}
