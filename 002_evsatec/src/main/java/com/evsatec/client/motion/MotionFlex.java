package com.evsatec.client.motion;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

/** Generic secondary-motion rules for elbows and knees. Only joints left UNSET
 * (null) are filled, so already-set elbow/knee rotations always win. */
public final class MotionFlex {
    private MotionFlex() {
    }

    /** Resting elbow bend while walking / running. */
    private static final float ELBOW_BEND = 0.3f;
    private static final float ELBOW_BEND_RUN = 1.15f;
    /** Resting knee bend while walking / running. */
    private static final float KNEE_BEND = 0.1f;
    private static final float KNEE_BEND_RUN = 0.25f;

    /** Fills elbow/knee rotations left unset, from the motion kind and the base
     * arm/leg pitch. Elbows bend positive, knees negative. */
    public static void fill(float[][] rx, String state, AbstractClientPlayer player,
                            float[] armPitch, float[] legPitch, float swing) {
        float elbowBase;
        float elbowAmp;
        float kneeBase;
        float kneeAmp;
        // Any other state returns early and leaves every slot null for other code to handle.
        switch (state) {
            case "walk", "run" -> {
                // "walk" and "run" share this branch; the values come from player.m_20142_(), not
                // from the state name.
                boolean run = player.m_20142_();
                elbowBase = run ? ELBOW_BEND_RUN : ELBOW_BEND;
                elbowAmp = run ? 0.35f : 0.55f;
                kneeBase = run ? KNEE_BEND_RUN : KNEE_BEND;
                kneeAmp = run ? 1.45f : 1.05f;
            }
            case "fly" -> {
                // Swing is clamped to 0..1. At 0 the elbow is 0.35 and the knee 0.45; at 1 they
                // ease to 0.12 and 0.15.
                float g = Mth.m_14036_(swing, 0f, 1f);
                elbowBase = Mth.m_14179_(g, 0.35f, 0.12f);
                elbowAmp = 0f;
                kneeBase = Mth.m_14179_(g, 0.45f, 0.15f);     // tucked in flight
                kneeAmp = 0f;
            }
            case "ki" -> {
                elbowBase = 0.85f;
                elbowAmp = 0f;
                kneeBase = 0.3f;
                kneeAmp = 0f;
            }
            case "attack", "forced" -> {
                elbowBase = 0.12f;
                elbowAmp = 0f;
                kneeBase = 0.08f;
                kneeAmp = 0.25f;                              // lunge stance
            }
            case "idle" -> {
                elbowBase = 0.25f;
                elbowAmp = 0f;
                kneeBase = 0.06f;
                kneeAmp = 0f;
            }
            default -> {
                return;
            }
        }
        for (int side = 0; side < 2; side++) {
            // joint slots: 0/1 = left/right elbow, 2/3 = left/right knee
            int elbow = side == 0 ? 0 : 1;
            int knee = side == 0 ? 2 : 3;
            if (rx[elbow] == null) {
                // bend grows with positive arm pitch
                float driven = armPitch[side];
                // A NaN or negative arm pitch adds nothing. Walking with pitch 0.5: 0.3 + 0.55 ×
                // 0.5 = 0.575.
                float bend = elbowBase + (Float.isNaN(driven) ? 0f : elbowAmp * Math.max(0f, driven));
                // Capped at 2.0, so a large pitch times the amplitude cannot fold the arm further.
                rx[elbow] = new float[]{Mth.m_14036_(bend, 0f, 2.0f), 0f, 0f};
            }
            if (rx[knee] == null) {
                float driven = legPitch[side];   // bend grows with negative leg pitch
                // Running with leg pitch -0.4: 0.25 + 1.45 × 0.4 = 0.83, stored as -0.83 and
                // capped at 1.9.
                float bend = kneeBase + (Float.isNaN(driven) ? 0f : kneeAmp * Math.max(0f, -driven));
                rx[knee] = new float[]{-Mth.m_14036_(bend, 0f, 1.9f), 0f, 0f};
            }
        }
    }
}
