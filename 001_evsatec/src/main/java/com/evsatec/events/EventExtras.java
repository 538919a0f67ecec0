/*
 * Bundles optional event-screen extras into one immutable record. Its compact constructors replace
 * nulls with empty components and cap each list, so values built directly, through `Builder`, or
 * decoded by `read` all share the same limits. `write` and `read` must keep the exact same field
 * order: three counted lists, then phase fields, personal rank, score and stopwatch. Negative
 * sentinels, -1 for `phaseSeconds` and for `stopwatchMs`, mean unset and drive `isEmpty` and
 * `hasPhase`.
 */
package com.evsatec.events;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.LiteralContents;

import org.jetbrains.annotations.Nullable;

/**
 * Optional extra event-screen data: progress bars, map markers, leaderboard rows, phase status
 * and personal stats. Flat records with capped lists and a compact wire form.
 */
public record EventExtras(
        List<Bar> bars,
        List<Marker> markers,
        List<Rank> ranking,
        Component phaseName,
        int phaseSeconds,
        int phaseIndex,
        int phaseCount,
        int rank,
        int ranked,
        Component score,
        long stopwatchMs
) {

    /** One labelled progress bar; {@code value} is clamped to 0–1 (non-finite becomes 0). */
    public record Bar(Component label, float value, int color, Component text) {
        public Bar {
            if (label == null) label = Component.m_237119_();
            if (text == null) text = Component.m_237119_();
            // Clamps progress: 1.7 becomes 1, -0.2 becomes 0, and NaN or infinity becomes 0, so a
            // bar value always stays within 0–1.
            value = Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0f;
        }
    }

    /** A map marker of a given kind and state at a waypoint. */
    public record Marker(byte kind, Waypoint point, int color, float facing, byte state) {
        /** Marker kinds. */
        public static final byte POINT = 0;
        public static final byte ZONE = 1;
        public static final byte RING = 2;
        public static final byte TARGET = 3;
        public static final byte DEFEND = 4;

        /** Marker states. */
        public static final byte NORMAL = 0;
        public static final byte NEXT = 1;
        public static final byte DONE = 2;

        public Marker {
            // A null waypoint becomes an empty placeholder with zero coordinates, so `write` can
            // call `point().write` without a null check.
            if (point == null) point = new Waypoint("", 0, 0, 0, 0, Component.m_237119_());
            if (!Float.isFinite(facing)) facing = 0f;
        }
    }

    /**
     * One leaderboard row, with the position supplied by the server. {@code name} is cut to 48
     * characters; {@code value} is pre-formatted.
     */
    public record Rank(int position, String name, Component value, int color, boolean self) {
        public Rank {
            if (name == null) name = "";
            // Truncating here keeps the name within the 48-character limit that `write` and `read`
            // use on the wire.
            if (name.length() > 48) name = name.substring(0, 48);
            if (value == null) value = Component.m_237119_();
        }
    }

    // --- list caps, applied on construction and on read ---

    public static final int MAX_BARS = 4;
    public static final int MAX_MARKERS = 16;
    public static final int MAX_RANKING = 6;

    /**
     * Lists are copied, so later changes to the caller's list, such as a `Builder`'s, don't reach
     * the record. Over-long lists keep their first entries, e.g. 20 markers keep the first 16.
     * `List.copyOf` rejects null elements.
     */
    public EventExtras {
        bars = bars == null ? List.<Bar>of()
                : bars.size() > MAX_BARS ? List.copyOf(bars.subList(0, MAX_BARS)) : List.copyOf(bars);
        markers = markers == null ? List.<Marker>of()
                : markers.size() > MAX_MARKERS ? List.copyOf(markers.subList(0, MAX_MARKERS))
                : List.copyOf(markers);
        ranking = ranking == null ? List.<Rank>of()
                : ranking.size() > MAX_RANKING ? List.copyOf(ranking.subList(0, MAX_RANKING))
                : List.copyOf(ranking);
        if (phaseName == null) phaseName = Component.m_237119_();
        if (score == null) score = Component.m_237119_();
    }

    /** No extras at all. */
    public static final EventExtras NONE = new EventExtras(
            List.<Bar>of(), List.<Marker>of(), List.<Rank>of(),
            Component.m_237119_(), -1, 0, 0, 0, 0, Component.m_237119_(), -1L);

    /** True when nothing extra is set. */
    public boolean isEmpty() {
        // Rank counts only when positive and the stopwatch only when non-negative, matching the 0
        // and -1 defaults used by `NONE` and `Builder`.
        return bars.isEmpty() && markers.isEmpty() && ranking.isEmpty()
                && !hasPhase() && rank <= 0 && stopwatchMs < 0L && blank(score);
    }

    /** True when any phase information is set. */
    public boolean hasPhase() {
        // A `phaseSeconds` of 0 already counts as a phase, because only negative values mark no
        // countdown; `phaseCount` on its own does not.
        return phaseIndex > 0 || phaseSeconds >= 0 || !blank(phaseName);
    }

    /**
     * Treats null, empty contents or an empty literal as blank. Any sibling makes the component
     * non-blank, even an empty one.
     */
    public static boolean blank(@Nullable Component c) {
        if (c == null) return true;
        if (!c.m_7360_().isEmpty()) return false;
        // Without siblings, blank means empty contents or an empty literal.
        return c.m_214077_() == ComponentContents.f_237124_
                || (c.m_214077_() instanceof LiteralContents lit && lit.f_237368_().isEmpty());
    }

    /* ------------------------------------------------------------------ wire */

    public void write(FriendlyByteBuf buf) {
        // Each list is written as its count followed by its entries; `read` relies on that count
        // to know how many entries to consume.
        buf.m_130130_(bars.size());
        for (Bar b : bars) {
            buf.m_130083_(b.label());
            buf.writeFloat(b.value());
            buf.writeInt(b.color());
            buf.m_130083_(b.text());
        }
        buf.m_130130_(markers.size());
        for (Marker m : markers) {
            buf.writeByte(m.kind());
            m.point().write(buf);
            buf.writeInt(m.color());
            buf.writeFloat(m.facing());
            buf.writeByte(m.state());
        }
        buf.m_130130_(ranking.size());
        for (Rank r : ranking) {
            buf.m_130130_(Math.max(0, r.position()));
            buf.m_130072_(r.name(), 48);
            buf.m_130083_(r.value());
            buf.writeInt(r.color());
            buf.writeBoolean(r.self());
        }
        buf.m_130083_(phaseName);
        // Flooring at -1 makes any negative value read back as the unset marker.
        buf.m_130130_(Math.max(-1, phaseSeconds));
        buf.m_130130_(Math.max(0, phaseIndex));
        buf.m_130130_(Math.max(0, phaseCount));
        buf.m_130130_(Math.max(0, rank));
        buf.m_130130_(Math.max(0, ranked));
        buf.m_130083_(score);
        // Shifting by one keeps the wire value non-negative: unset -1 is sent as 0 and 2500 ms as
        // 2501, and `read` subtracts the one again.
        buf.m_130103_(Math.max(-1L, stopwatchMs) + 1L);   // -1 = no stopwatch → 0 on the wire
    }

    public static EventExtras read(FriendlyByteBuf buf) {
        // The wire count is clamped before allocating, so the list never exceeds `MAX_BARS`; a
        // count of 9 reads 4 bars.
        int nb = Math.min(MAX_BARS, Math.max(0, buf.m_130242_()));
        List<Bar> bars = new ArrayList<>(nb);
        for (int i = 0; i < nb; i++) {
            // Arguments are evaluated left to right, matching `write`'s order of label, value,
            // color, text; the `Bar` constructor clamps the value again.
            bars.add(new Bar(buf.m_130238_(), buf.readFloat(), buf.readInt(), buf.m_130238_()));
        }
        int nm = Math.min(MAX_MARKERS, Math.max(0, buf.m_130242_()));
        List<Marker> markers = new ArrayList<>(nm);
        for (int i = 0; i < nm; i++) {
            markers.add(new Marker(buf.readByte(), Waypoint.read(buf),
                    buf.readInt(), buf.readFloat(), buf.readByte()));
        }
        int nr = Math.min(MAX_RANKING, Math.max(0, buf.m_130242_()));
        List<Rank> ranking = new ArrayList<>(nr);
        for (int i = 0; i < nr; i++) {
            ranking.add(new Rank(buf.m_130242_(), buf.m_130136_(48),
                    buf.m_130238_(), buf.readInt(), buf.readBoolean()));
        }
        Component phaseName = buf.m_130238_();
        int phaseSeconds = buf.m_130242_();
        int phaseIndex = buf.m_130242_();
        int phaseCount = buf.m_130242_();
        int rank = buf.m_130242_();
        int ranked = buf.m_130242_();
        Component score = buf.m_130238_();
        // Undoes `write`'s +1 offset, so 0 on the wire gives -1, meaning no stopwatch.
        long stopwatch = buf.m_130258_() - 1L;
        // Going through the canonical constructor gives decoded values the same null replacements
        // and caps as locally built ones.
        return new EventExtras(bars, markers, ranking, phaseName, phaseSeconds,
                phaseIndex, phaseCount, rank, ranked, score, stopwatch);
    }

    /* --------------------------------------------------------------- builder */

    /** A fluent builder; entries beyond the list caps are dropped. */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Bar> bars = new ArrayList<>(2);
        private final List<Marker> markers = new ArrayList<>(4);
        private final List<Rank> ranking = new ArrayList<>(4);
        private Component phaseName = Component.m_237119_();
        /**
         * Defaults match `NONE`, so an untouched builder yields extras for which `isEmpty` is
         * true.
         */
        private int phaseSeconds = -1, phaseIndex, phaseCount;
        private int rank, ranked;
        private Component score = Component.m_237119_();
        private long stopwatchMs = -1;

        private Builder() {}

        public Builder bar(Component label, float value, int color, @Nullable Component text) {
            // Entries past `MAX_BARS` are silently dropped rather than rejected; `marker` and
            // `rank` behave the same way.
            if (bars.size() < MAX_BARS) bars.add(new Bar(label, value, color, text));
            return this;
        }

        public Builder marker(byte kind, Waypoint point, int color, float facing, byte state) {
            if (markers.size() < MAX_MARKERS) markers.add(new Marker(kind, point, color, facing, state));
            return this;
        }

        /** Adds a leaderboard row. */
        public Builder rank(int position, String name, Component value, int color, boolean self) {
            if (ranking.size() < MAX_RANKING) {
                ranking.add(new Rank(position, name, value, color, self));
            }
            return this;
        }

        public Builder phase(Component name, int seconds, int index, int count) {
            // A null name is allowed here; the record constructor turns it into an empty component
            // at build time.
            this.phaseName = name;
            this.phaseSeconds = seconds;
            this.phaseIndex = index;
            this.phaseCount = count;
            return this;
        }

        public Builder you(int rank, int ranked, Component score) {
            this.rank = rank;
            this.ranked = ranked;
            this.score = score;
            return this;
        }

        public Builder stopwatch(long ms) {
            this.stopwatchMs = ms;
            return this;
        }

        /** Markers added so far. */
        public int markerCount() {
            return markers.size();
        }

        public EventExtras build() {
            // Each build copies the current lists, so the builder can keep being used without
            // changing records already built.
            return new EventExtras(bars, markers, ranking, phaseName, phaseSeconds,
                    phaseIndex, phaseCount, rank, ranked, score, stopwatchMs);
        }
    }
}
