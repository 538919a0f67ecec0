/*
 * Holds the armor-set bonus configuration: per-set bonuses keyed by set id, a cap for each stat, a
 * berserk threshold and five phase power values, each normalized on construction. Two shared
 * instances exist, one for the server and one for the client, and both start from defaults().
 * setClient also bumps a counter, so readers can notice when the client table is replaced. write
 * and read carry a table in the order flag, threshold, caps, bonuses, phase powers and phasesOn,
 * and every table that read builds is marked fromServer.
 */
package com.evsatec.armor;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

public final class ArmorBonusTable {

    /**
     * Upper bound on the number of set entries that read accepts.
     */
    private static final int MAX_SETS = 2048;

    private final boolean enabled;

    private final Map<String, ArmorBonus> bonuses;
    private final Map<ArmorStat, Double> caps;
    private final double berserkThreshold;
    private final boolean fromServer;
    private final double[] phasePower;
    private final boolean phasesOn;

    /**
     * Volatile, so a table swapped in by one thread is seen by the others; no method here changes
     * a table after construction.
     */
    private static volatile ArmorBonusTable server = defaults();
    private static volatile ArmorBonusTable client = defaults();

    /**
     * Incremented on every setClient; a caller that cached the value can compare against it to see
     * that the client table was replaced.
     */
    private static volatile int clientVersion = 0;

    public ArmorBonusTable(boolean enabled,
                           Map<String, ArmorBonus> bonuses,
                           Map<ArmorStat, Double> caps,
                           double berserkThreshold,
                           boolean fromServer) {
        // Passing no phase data gives the default powers from cleanPower, with phases switched on.
        this(enabled, bonuses, caps, berserkThreshold, fromServer, null, true);
    }

    public ArmorBonusTable(boolean enabled,
                           Map<String, ArmorBonus> bonuses,
                           Map<ArmorStat, Double> caps,
                           double berserkThreshold,
                           boolean fromServer,
                           @Nullable double[] phasePower,
                           boolean phasesOn) {
        this.phasePower = cleanPower(phasePower);
        this.phasesOn = phasesOn;
        this.enabled = enabled;

        // Copied into a LinkedHashMap so the caller's order is kept; write sends the sets in that
        // order.
        this.bonuses =
                Collections.unmodifiableMap(
                        new LinkedHashMap<>(bonuses)
                );

        EnumMap<ArmorStat, Double> c =
                new EnumMap<>(ArmorStat.class);

        // Every stat from ArmorStat.all() gets an entry: a missing or non-finite cap takes
        // defaultCap, and a negative cap becomes 0.
        for (ArmorStat s : ArmorStat.all()) {
            Double v = caps.get(s);

            c.put(
                    s,
                    v == null
                    || !java.lang.Double.isFinite(v)
                            ? s.defaultCap()
                            : Math.max(0.0, v)
            );
        }

        this.caps =
                Collections.unmodifiableMap(c);

        // Clamped to 0.05..1.0, with 0.35 for non-finite input; 1.4 becomes 1.0, 0.01 becomes 0.05
        // and NaN becomes 0.35.
        this.berserkThreshold =
                java.lang.Double.isFinite(berserkThreshold)
                        ? Math.max(
                                0.05,
                                Math.min(1.0, berserkThreshold)
                        )
                        : 0.35;

        this.fromServer = fromServer;
    }

    public static double[] defaultPhasePower() {
        double[] out = new double[5];

        // One value per tier from 1 to 5, weighting the first tier default four times; for
        // defaults {2, 3, 1} a tier's power is 2*4 + 3 + 1 = 12.
        for (int t = 1; t <= 5; t++) {
            double[] v =
                    ArmorCatalog.tierDefaults(t);

            out[t - 1] =
                    v[0] * 4
                    + v[1]
                    + v[2];
        }

        return out;
    }

    private static double[] cleanPower(@Nullable double[] in) {
        double[] def =
                defaultPhasePower();

        // Any input that is not exactly five values falls back to the defaults, including the up
        // to sixteen values that read accepts.
        if (in == null || in.length != 5)
            return def;

        double[] out =
                new double[5];

        double prev = 0.0;

        for (int i = 0; i < 5; i++) {
            double v = in[i];

            // A single non-finite or non-positive value discards the whole array in favor of the
            // defaults.
            if (!java.lang.Double.isFinite(v)
                    || v <= 0.0) {
                return def;
            }

            // A running maximum keeps the powers non-decreasing, so {10, 8, 12, 12, 20} becomes
            // {10, 10, 12, 12, 20}.
            out[i] =
                    Math.max(prev, v);

            prev =
                    out[i];
        }

        return out;
    }

    public static ArmorBonusTable defaults() {
        // Enabled, with no set overrides, default caps and phase powers, a threshold of 0.35 and
        // fromServer false.
        return new ArmorBonusTable(
                true,
                Map.of(),
                Map.of(),
                0.35,
                false
        );
    }

    public static ArmorBonusTable server() {
        return server;
    }

    public static ArmorBonusTable client() {
        return client;
    }

    public static ArmorBonusTable forSide(boolean clientSide) {
        return clientSide ? client : server;
    }

    public static void setServer(ArmorBonusTable table) {
        server = table;
    }

    public static void setClient(ArmorBonusTable table) {
        // The table is published before the counter changes, so a reader that sees the new count
        // and then reads client gets the new table.
        client = table;
        clientVersion++;
    }

    public static int clientVersion() {
        return clientVersion;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean fromServer() {
        return fromServer;
    }

    public double berserkThreshold() {
        return berserkThreshold;
    }

    public double cap(ArmorStat stat) {
        Double v =
                caps.get(stat);

        // Fallback for a stat with no entry; the constructor fills one entry for each stat from
        // ArmorStat.all().
        return v == null
                ? stat.defaultCap()
                : v;
    }

    public java.util.Map<ArmorStat, Double> caps() {
        return caps;
    }

    public Map<String, ArmorBonus> bonuses() {
        return bonuses;
    }

    public ArmorBonus get(ArmorSets.ArmorSet set) {
        // Looks up the set by id; a set without an override falls back to
        // ArmorCatalog.defaultBonus.
        ArmorBonus b =
                bonuses.get(set.id());

        if (b != null)
            return b;

        return ArmorCatalog.defaultBonus(set);
    }

    public boolean phasesOn() {
        return phasesOn;
    }

    public double phasePower(int phase) {
        // The index is the clamped phase minus one, so ArmorPhases.clamp must return 1..5 to stay
        // inside the five-element array.
        return phasePower[
                ArmorPhases.clamp(phase) - 1
        ];
    }

    public double phaseRatio(int phase, int tier) {
        // The tier is clamped and used as a phase number to find the base power. With powers {10,
        // 10, 12, 12, 20}, phase 5 at tier 2 gives 20 / 10 = 2.0; a base at or below 1.0E-9 yields
        // 1.0 instead of a division.
        double base =
                phasePower(
                        ArmorCatalog.clampTier(tier)
                );

        return base <= 1.0E-9
                ? 1.0
                : phasePower(phase) / base;
    }

    public double phaseIndex(int phase) {
        // The ratio is taken against tier 1's power.
        return phaseRatio(phase, 1);
    }

    public double clamp(ArmorStat stat,
                        double total) {
        // Totals are kept between -0.5 and the stat's cap; with a cap of 0.8, a total of 1.2
        // becomes 0.8 and -0.9 becomes -0.5.
        return Math.max(
                -0.5,
                Math.min(cap(stat), total)
        );
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
        // Sent as a full double, unlike caps and phase powers, which are narrowed to float.
        buf.writeDouble(berserkThreshold);

        buf.m_130130_(caps.size());

        for (Map.Entry<ArmorStat, Double> e
                : caps.entrySet()) {
            buf.m_130072_(
                    e.getKey().name(),
                    32
            );

            buf.writeFloat(
                    e.getValue()
                            .floatValue()
            );
        }

        // Each set id is written with a 96 limit and followed by its bonus, and read expects the
        // same order.
        buf.m_130130_(bonuses.size());

        for (Map.Entry<String, ArmorBonus> e
                : bonuses.entrySet()) {
            buf.m_130072_(
                    e.getKey(),
                    96
            );

            e.getValue()
                    .write(buf);
        }

        // The phase section goes last, because read parses it only when bytes remain.
        buf.m_130130_(
                phasePower.length
        );

        for (double v : phasePower) {
            buf.writeFloat((float) v);
        }

        buf.writeBoolean(phasesOn);
    }

    public static ArmorBonusTable read(FriendlyByteBuf buf) {
        boolean enabled =
                buf.readBoolean();

        double berserk =
                buf.readDouble();

        int nc =
                buf.m_130242_();

        // A count outside 0..64 throws. Entries with unknown names or non-finite values are
        // skipped after their bytes are read, and stats left out take default caps in the
        // constructor.
        if (nc < 0 || nc > 64)
            throw new IllegalArgumentException(
                    "armor table: demasiados topes (" + nc + ")"
            );

        EnumMap<ArmorStat, Double> caps =
                new EnumMap<>(ArmorStat.class);

        for (int i = 0; i < nc; i++) {
            String name =
                    buf.m_130136_(32);

            float v =
                    buf.readFloat();

            ArmorStat s =
                    ArmorStat.parse(name);

            if (s == null
                    || !java.lang.Float.isFinite(v)) {
                continue;
            }

            caps.put(
                    s,
                    ArmorCatalog.round(v)
            );
        }

        int n =
                buf.m_130242_();

        if (n < 0 || n > MAX_SETS)
            throw new IllegalArgumentException(
                    "armor table: demasiados sets (" + n + ")"
            );

        Map<String, ArmorBonus> bonuses =
                new LinkedHashMap<>();

        // A repeated id overwrites the earlier bonus but keeps that entry's first position in the
        // map.
        for (int i = 0; i < n; i++) {
            String id =
                    buf.m_130136_(96);

            bonuses.put(
                    id,
                    ArmorBonus.read(buf)
            );
        }

        double[] power = null;
        boolean phasesOn = false;

        // A payload that ends after the bonuses yields default phase powers and phasesOn false,
        // unlike the five-argument constructor, which turns phases on.
        if (buf.isReadable()) {
            int np =
                    buf.m_130242_();

            // Up to 16 values are accepted here, but the constructor keeps them only if there are
            // exactly five valid ones.
            if (np < 0 || np > 16)
                throw new IllegalArgumentException(
                        "armor table: fases (" + np + ")"
                );

            power =
                    new double[np];

            for (int i = 0; i < np; i++) {
                power[i] =
                        ArmorCatalog.round(
                                buf.readFloat()
                        );
            }

            // phasesOn is read only if a byte remains; otherwise it stays false.
            phasesOn =
                    buf.isReadable()
                    && buf.readBoolean();
        }

        // fromServer is true for every table built from the network.
        return new ArmorBonusTable(
                enabled,
                bonuses,
                caps,
                berserk,
                true,
                power,
                phasesOn
        );
    }
}
