// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.training;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Makes a rhythm chart from decoded audio, and checks charts against the minigame's rules.
 * The analysis runs at {@link #SAMPLE_RATE}: the audio's energy is measured in short frames,
 * rises in energy (onsets) become notes, the strongest onsets get tier 0, and the brightness of
 * the sound (zero crossings) picks the lane.
 */
public final class RhythmAutoCharter {
    public static final int SAMPLE_RATE = 22050;
    public static final int LANES = 4;
    public static final int MIN_SPACING_MS = 90;
    public static final int MAX_HOLD_MS = 3000;
    public static final double MIN_NPS = 0.5;
    public static final double MAX_NPS = 8.0;
    public static final double MIN_TIER0 = 0.08;
    public static final int MIN_DURATION_MS = 10_000;
    /** A chart may run this far past the song. */
    public static final int DURATION_SLACK_MS = 5_000;

    private static final int HOP = 512;
    /** Shortest gap between two generated notes. */
    private static final int MIN_GAP_MS = 130;

    private RhythmAutoCharter() {
    }

    /** Linear resampling of one channel from {@code sourceRate} to {@link #SAMPLE_RATE}. */
    public static float[] resample(float[] in, int sourceRate) {
        if (in == null || in.length == 0 || sourceRate <= 0) return new float[0];
        if (sourceRate == SAMPLE_RATE) return in.clone();
        int n = (int) ((long) in.length * SAMPLE_RATE / sourceRate);
        float[] out = new float[n];
        double step = (double) sourceRate / SAMPLE_RATE;
        for (int i = 0; i < n; i++) {
            double pos = i * step;
            int a = (int) pos;
            int b = Math.min(in.length - 1, a + 1);
            float f = (float) (pos - a);
            out[i] = in[a] * (1F - f) + in[b] * f;
        }
        return out;
    }

    /**
     * A chart for the audio (channels at {@link #SAMPLE_RATE}; {@code right} null for mono), or
     * null when the audio is too short or has no clear onsets. {@code progress} is told the phase
     * (1 energy, 2 onsets, 3 tempo, 4 notes) before each starts.
     */
    public static RhythmChart generate(String id, String songKey, String soundEvent,
                                       float[] left, float[] right, IntConsumer progress) {
        if (left == null || left.length == 0) return null;
        int samples = right == null ? left.length : Math.min(left.length, right.length);
        int durationMs = (int) ((long) samples * 1000L / SAMPLE_RATE);
        if (durationMs < MIN_DURATION_MS) return null;

        progress.accept(1);
        int frames = samples / HOP;
        if (frames < 4) return null;
        double[] energy = new double[frames];
        double[] bright = new double[frames];
        for (int f = 0; f < frames; f++) {
            double e = 0;
            int crossings = 0;
            float prev = 0F;
            for (int i = f * HOP; i < (f + 1) * HOP; i++) {
                float s = right == null ? left[i] : (left[i] + right[i]) * 0.5F;
                e += s * s;
                if ((s >= 0) != (prev >= 0)) crossings++;
                prev = s;
            }
            energy[f] = Math.sqrt(e / HOP);
            bright[f] = crossings / (double) HOP;
        }

        progress.accept(2);
        double[] flux = new double[frames];
        for (int f = 1; f < frames; f++) flux[f] = Math.max(0, energy[f] - energy[f - 1]);
        int window = Math.max(1, (int) (0.5 * SAMPLE_RATE / HOP));
        double frameMs = HOP * 1000.0 / SAMPLE_RATE;
        List<int[]> onsets = new ArrayList<>(); // frame, strength (scaled)
        int lastMs = -MIN_GAP_MS;
        for (int f = 1; f < frames - 1; f++) {
            if (flux[f] <= flux[f - 1] || flux[f] < flux[f + 1]) continue;
            int a = Math.max(0, f - window), b = Math.min(frames, f + window + 1);
            double mean = 0, sq = 0;
            for (int k = a; k < b; k++) {
                mean += flux[k];
                sq += flux[k] * flux[k];
            }
            mean /= b - a;
            double sd = Math.sqrt(Math.max(0, sq / (b - a) - mean * mean));
            if (flux[f] <= mean + 0.8 * sd || flux[f] <= 1e-4) continue;
            int ms = (int) Math.round(f * frameMs);
            if (ms - lastMs < MIN_GAP_MS) continue;
            onsets.add(new int[]{f, (int) Math.min(Integer.MAX_VALUE, flux[f] * 1e6)});
            lastMs = ms;
        }
        if (onsets.size() < durationMs * MIN_NPS / 1000.0) return null;

        progress.accept(3);
        float bpm = tempo(flux, frameMs);

        progress.accept(4);
        int[] strengths = onsets.stream().mapToInt(o -> o[1]).sorted().toArray();
        double[] brights = onsets.stream().mapToDouble(o -> bright[o[0]]).sorted().toArray();
        List<RhythmChart.Note> notes = new ArrayList<>(onsets.size());
        for (int[] o : onsets) {
            int ms = (int) Math.round(o[0] * frameMs);
            int rank = Arrays.binarySearch(strengths, o[1]);
            double q = rank < 0 ? 0 : rank / (double) Math.max(1, strengths.length - 1);
            int tier = q >= 0.75 ? 0 : q >= 0.5 ? 1 : q >= 0.25 ? 2 : 3;
            int br = Arrays.binarySearch(brights, bright[o[0]]);
            int lane = Math.min(LANES - 1, Math.max(0, (int) ((br < 0 ? 0 : br) * LANES / (double) brights.length)));
            notes.add(new RhythmChart.Note(ms, lane, 0, tier, 0));
        }
        return new RhythmChart(id, songKey, soundEvent, bpm, durationMs, notes, List.of());
    }

    /**
     * Tempo from the autocorrelation of the onset curve, between 60 and 180 BPM (0 when none
     * stands out). A beat of half the best lag that scores nearly as well wins, so a pulse is not
     * read at half its speed.
     */
    private static float tempo(double[] raw, double frameMs) {
        // Spread each onset over its neighbours, so beats that fall between frames still line up.
        double[] flux = new double[raw.length];
        for (int i = 0; i < raw.length; i++) {
            flux[i] = raw[i] + 0.5 * ((i > 0 ? raw[i - 1] : 0) + (i + 1 < raw.length ? raw[i + 1] : 0));
        }
        int minLag = (int) Math.round(60000.0 / 180.0 / frameMs);
        int maxLag = Math.min(flux.length - 1, (int) Math.round(60000.0 / 60.0 / frameMs));
        if (maxLag < minLag) return 0F;
        double[] score = new double[maxLag + 2];
        int bestLag = 0;
        for (int lag = minLag; lag <= maxLag; lag++) {
            double sum = 0;
            for (int i = lag; i < flux.length; i++) sum += flux[i] * flux[i - lag];
            score[lag] = sum;
            if (bestLag == 0 || sum > score[bestLag]) bestLag = lag;
        }
        if (bestLag == 0 || score[bestLag] <= 0) return 0F;
        while (bestLag / 2 >= minLag) {
            int half = bestLag / 2;
            double near = Math.max(score[half], Math.max(score[Math.max(minLag, half - 1)], score[half + 1]));
            if (near < 0.8 * score[bestLag]) break;
            bestLag = score[half + 1] > score[half] ? half + 1 : half;
        }
        return (float) (60000.0 / (bestLag * frameMs));
    }

    /** Null when the chart follows the rules for a song of {@code songMs} (0 = unknown); otherwise the rule's code. */
    public static String validate(RhythmChart chart, int songMs) {
        if (chart == null || chart.notes.isEmpty()) return "empty";
        if (chart.durationMs < MIN_DURATION_MS || (songMs > 0 && chart.durationMs > songMs + DURATION_SLACK_MS)) {
            return "duration";
        }
        String notes = validateNotes(chart.notes, chart.durationMs);
        if (notes != null) return notes;
        return chart.vocalNotes.isEmpty() ? null : validateNotes(chart.vocalNotes, chart.durationMs);
    }

    /** Null when the notes follow the rules within {@code durationMs}; otherwise the rule's code. */
    public static String validateNotes(List<RhythmChart.Note> notes, int durationMs) {
        if (notes == null || notes.isEmpty()) return "empty";
        if (durationMs > 0) {
            double nps = notes.size() * 1000.0 / durationMs;
            if (nps < MIN_NPS || nps > MAX_NPS) return "density";
        }
        int[] lastInLane = new int[LANES];
        Arrays.fill(lastInLane, Integer.MIN_VALUE / 2);
        List<RhythmChart.Note> sorted = new ArrayList<>(notes);
        sorted.sort((a, b) -> a.timeMs() != b.timeMs() ? Integer.compare(a.timeMs(), b.timeMs())
                : Integer.compare(a.lane(), b.lane()));
        int tier0 = 0;
        for (RhythmChart.Note n : sorted) {
            if (n.timeMs() < 0 || (durationMs > 0 && n.timeMs() > durationMs)) return "time";
            if (n.lane() < 0 || n.lane() >= LANES) return "lane";
            if (n.lengthMs() > MAX_HOLD_MS) return "hold";
            if (n.timeMs() - lastInLane[n.lane()] < MIN_SPACING_MS) return "spacing";
            lastInLane[n.lane()] = n.timeMs() + Math.max(0, n.lengthMs());
            if (n.tier() == 0) tier0++;
        }
        if (tier0 < notes.size() * MIN_TIER0) return "tiers";
        return null;
    }
}
