package com.evsatec.client.alterego;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The alter ego's punch-dodge game: tap the direction away from each punch inside its window.
 * Once the scene's dodge count is reached, a mash window opens; enough presses inside it win,
 * otherwise the game is lost.
 *
 * <p>Pure client state.
 */
final class AlterEgoGame {

    /**
     * Per-punch outcome. PENDING also comes back for out-of-range indices.
     */
    static final int PENDING = 0, DODGED = 1, HIT = 2;

    @Nullable private static AlterEgoScenes.Game game;
    private static int[] result = new int[0];
    private static float[] pressT = new float[0];
    private static int[] pressDir = new int[0];
    private static boolean[] fell = new boolean[0];

    private static int dodges;
    private static boolean mashing, decided, won;
    private static int presses;
    private static float lastPress = -10f;
    @Nullable private static String next;

    /** Scene time of the last wrong tap. */
    static float wrongT = -10f;

    private AlterEgoGame() {}

    /**
     * The arrays are sized to the punch count and all counters are cleared, so nothing carries
     * over from an earlier game. The -10 times sit far in the past.
     */
    static void start(AlterEgoScenes.Game g) {
        game = g;
        int n = g.punches.length;
        result = new int[n];
        pressT = new float[n];
        pressDir = new int[n];
        fell = new boolean[n];
        dodges = 0;
        won = decided = mashing = false;
        presses = 0;
        lastPress = -10f;
        next = null;
        wrongT = -10f;
    }

    static void stop() {
        game = null;
    }

    static boolean active() {
        return game != null;
    }

    static boolean decided() {
        return decided;
    }

    static boolean won() {
        return won;
    }

    static int dodges() {
        return dodges;
    }

    /** Mash state for the HUD: the mash window is live and not yet resolved. */
    static boolean mashing() {
        return game != null && mashing && !decided;
    }

    static float mashProgress() {
        if (game == null) return 0f;
        // max(1, ...) guards a zero target: with game.presses = 0, progress is presses / 1,
        // clamped to 1.
        return Mth.m_14036_((float) presses / Math.max(1, game.presses), 0f, 1f);
    }

    @Nullable
    static AlterEgoScenes.Game game() {
        return game;
    }

    static int result(int i) {
        return i >= 0 && i < result.length ? result[i] : PENDING;
    }

    /** Whether the wrong tap on punch {@code i} came during its feint. */
    static boolean fellForFeint(int i) {
        return i >= 0 && i < fell.length && fell[i];
    }

    /** Which side the punch shows at {@code t}: mirrored while its feint lasts. */
    static int fistSide(float[] p, float t) {
        // p[2] is the punch side as a sign, and p[3] is the feint end time (0 means no feint).
        // Until p[3], the punch shows on the mirrored side.
        return p[3] > 0f && t < p[3] ? -(int) p[2] : (int) p[2];
    }

    // ---------------------------------------------------------------- input
    /** The pending punch currently in its window, or -1. */
    static int current(float t) {
        if (game == null || decided || mashing) return -1;
        for (int i = 0; i < game.punches.length; i++) {
            float[] p = game.punches[i];
            // The window opens 0.05 s before p[0] and closes at p[1]. When windows overlap, the
            // lowest pending index takes the tap.
            if (t >= p[0] - 0.05f && t <= p[1] && result[i] == PENDING) return i;
        }
        return -1;
    }

    /** Applies a dodge tap in direction {@code dir}. Returns the result given. */
    static int dodge(int dir, float t) {
        int i = current(t);
        if (i < 0) return PENDING;
        float[] p = game.punches[i];
        // The correct dodge is away from the punch side. The first tap is final: a wrong one marks
        // the punch HIT and it leaves current().
        int correct = -(int) p[2];
        pressT[i] = t;
        pressDir[i] = dir;
        if (dir == correct) {
            result[i] = DODGED;
            dodges++;
            return DODGED;
        }
        result[i] = HIT;
        // A wrong tap only counts as falling for the feint while the feint is still showing.
        if (p[3] > 0f && t < p[3]) fell[i] = true;
        wrongT = t;
        return HIT;
    }

    /**
     * A mash press. Only counts while the mash window is live.
     *
     * @return whether this press won the game
     */
    static boolean push(float t) {
        if (game == null) return false;
        if (mashing && !decided) {
            presses++;
            lastPress = t;
            // Example: with game.presses = 10, the tenth press inside the window wins at once.
            if (presses >= game.presses) {
                decide(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Advance the clock: pending punches whose time passed become hits, the decision time opens
     * the mash window (or decides), and a missed mash is decided the moment the window closes.
     *
     * @return the next scene to jump to, or null to keep playing
     */
    @Nullable
    static String tick(float t) {
        if (game == null) return null;
        for (int i = 0; i < game.punches.length; i++) {
            if (result[i] == PENDING && t >= game.punches[i][1]) {
                result[i] = HIT;
                // -1 marks a timed-out hit, so apply() draws no dodge sway for it (it requires
                // pressT > 0).
                pressT[i] = -1f;
            }
        }
        // The mash window opens at the decision time, not at mash0, and lasts until mash1; mash0
        // only has to be below mash1. Too few dodges loses immediately.
        if (!decided && !mashing && t >= game.decision) {
            if (dodges >= game.need && game.mash1 > game.mash0) {
                mashing = true;
            } else {
                decide(false);
            }
        }
        // If t is already past mash1, the window can open and close within the same tick.
        if (mashing && !decided && t >= game.mash1) decide(false);
        // next is handed out once and then cleared, so each scene jump happens only once.
        if (next != null) {
            String n = next;
            next = null;
            return n;
        }
        return null;
    }

    private static void decide(boolean win) {
        decided = true;
        won = win;
        mashing = false;
        next = game == null ? null : (win ? game.win : game.lose);
    }

    // ---------------------------------------------------------------- feedback
    /** Strongest hit envelope at {@code t}. */
    static float hurt(float t) {
        if (game == null || decided) return 0f;
        float h = 0f;
        for (int i = 0; i < game.punches.length; i++) {
            if (result[i] != HIT) continue;
            float dt = t - game.punches[i][1];
            if (dt < 0f || dt >= 1f) continue;
            // exp(-5 dt) over one second, e.g. dt = 0.2 gives about 0.37.
            h = Math.max(h, (float) Math.exp(-dt * 5f));
        }
        return h;
    }

    /**
     * Paint the game onto the frame: dodge sways, hit shocks, the mash push and the extra shake.
     */
    static void apply(AlterEgoScenes.Snap s, float t, float yaw0) {
        if (game == null || decided) return;
        Vector3f R = AlterEgoScenes.right(yaw0);
        float extraShake = 0f;

        for (int i = 0; i < game.punches.length; i++) {
            float[] p = game.punches[i];
            int side = (int) p[2];
            if (pressT[i] > 0f && result[i] != PENDING) {
                // A hit still sways toward the pressed side, at 0.55 of a dodge's strength.
                float d = moved(pressT[i], p[1], t) * (result[i] == DODGED ? 1f : 0.55f);
                if (d > 0f) {
                    float dir = pressDir[i]; // +1 right
                    s.cam.add(R.x * dir * 0.30f * d, -0.025f * d, R.z * dir * 0.30f * d);
                    s.roll -= dir * 11f * d;
                }
            }
            if (result[i] == HIT && t >= p[1]) {
                float dt = t - p[1];
                // The shock decays as exp(-6 dt) and is cut at 0.9 s, where it is already about
                // 0.0045.
                float h = dt < 0.9f ? (float) Math.exp(-dt * 6f) : 0f;
                if (h > 0f) {
                    s.cam.add(-R.x * side * 0.12f * h, -0.06f * h, -R.z * side * 0.12f * h);
                    s.roll += side * 16f * h;
                    s.camPitch = Mth.m_14036_(s.camPitch + 6f * h, -89f, 89f);
                    s.zoom = Math.max(s.zoom, 0.9f * h);
                    s.aberration += 0.9f * h;
                    s.fov += 0.12f * h;
                    extraShake += 1.3f * h;
                }
            } else if (result[i] == DODGED && t >= p[1]) {
                float dt = t - p[1];
                if (dt < 0.4f) extraShake += 0.35f * (1f - dt / 0.4f);
            }
        }

        if (mashing) {
            float pr = mashProgress();
            // The jolt falls linearly from 1 to 0 over 0.18 s after each press.
            float j = Math.max(0f, 1f - (t - lastPress) / 0.18f); // fresh-press jolt
            s.pos.y += 0.22f * pr + 0.05f * j;
            s.lean -= 16f * pr + 4f * j;
            AlterEgoScenes.base(s);
            extraShake += 0.45f * j;
            s.zoom = Math.max(s.zoom, 0.25f * j);
        }

        if (extraShake > 0.001f) {
            s.camYaw += Mth.m_14031_(t * 53f + 2.3f) * 1.1f * extraShake;
            s.camPitch = Mth.m_14036_(s.camPitch + Mth.m_14031_(t * 47f + 1.1f) * 1.1f * extraShake, -89f, 89f);
            s.roll += Mth.m_14031_(t * 61f) * 2f * extraShake;
        }
    }

    /**
     * The dodge sway amount: eases in over 0.1s from the press, holds until 0.25s after the
     * later of the punch's end and the ease-in, then eases back out over 0.4s.
     */
    private static float moved(float tp, float th, float t) {
        if (t < tp) return 0f;
        float up = Math.min(1f, (t - tp) / 0.10f);
        // Cubic ease-out, e.g. 0.05 s after the press gives up = 0.5, then 1 - 0.125 = 0.875.
        up = 1f - (1f - up) * (1f - up) * (1f - up);
        // Example: press at 1.0 and punch end at 1.3 give end = 1.55; the sway is fully gone at
        // 1.95.
        float end = Math.max(th, tp + 0.10f) + 0.25f;
        if (t <= end) return up;
        float down = Math.max(0f, 1f - (t - end) / 0.4f);
        // Smoothstep on down, e.g. down = 0.5 gives 0.25 * 2 = 0.5 of the held sway.
        return up * down * down * (3f - 2f * down);
    }
}
