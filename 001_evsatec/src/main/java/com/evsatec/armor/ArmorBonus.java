/*
 * Holds the stat bonuses that one armor set grants at three levels, kept in the piece, two and
 * full maps, along with an enabled flag, and moves them over the network. Every map passes through
 * copy on construction, including the maps built by read, so stored values are always finite,
 * non-negligible and unmodifiable. write and read use the same order: the flag, then piece, two
 * and full.
 */
package com.evsatec.armor;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

public final class ArmorBonus {

    private static final int MAX_ENTRIES = 32;

    /**
     * Disabled and holding three empty maps, so isEmpty is true for it.
     */
    public static final ArmorBonus NONE =
            new ArmorBonus(false, Map.of(), Map.of(), Map.of());

    private final boolean enabled;

    private final Map<ArmorStat, Double> piece;
    private final Map<ArmorStat, Double> two;
    private final Map<ArmorStat, Double> full;

    public ArmorBonus(boolean enabled,
                      Map<ArmorStat, Double> piece,
                      Map<ArmorStat, Double> two,
                      Map<ArmorStat, Double> full) {
        this.enabled = enabled;
        this.piece = copy(piece);
        this.two   = copy(two);
        this.full  = copy(full);
    }

    private static Map<ArmorStat, Double> copy(Map<ArmorStat, Double> in) {
        EnumMap<ArmorStat, Double> out = new EnumMap<>(ArmorStat.class);

        for (Map.Entry<ArmorStat, Double> e : in.entrySet()) {
            Double v = e.getValue();
            // Null keys, null or non-finite values and magnitudes under 1.0E-6 are dropped, so a
            // value of 5.0E-7 or NaN never reaches the stored map.
            if (e.getKey() == null || v == null
                    || !java.lang.Double.isFinite(v)
                    || Math.abs(v) < 1.0E-6) continue;

            out.put(e.getKey(), v);
        }

        return Collections.unmodifiableMap(out);
    }

    public boolean enabled() {
        return enabled;
    }

    public Map<ArmorStat, Double> piece() {
        return piece;
    }

    public Map<ArmorStat, Double> two() {
        return two;
    }

    public Map<ArmorStat, Double> full() {
        return full;
    }

    /**
     * Only the maps are checked; a disabled bonus that still has entries is not empty.
     */
    public boolean isEmpty() {
        return piece.isEmpty()
            && two.isEmpty()
            && full.isEmpty();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
        writeMap(buf, piece);
        writeMap(buf, two);
        writeMap(buf, full);
    }

    public static ArmorBonus read(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();

        Map<ArmorStat, Double> piece = readMap(buf);
        Map<ArmorStat, Double> two   = readMap(buf);
        Map<ArmorStat, Double> full  = readMap(buf);

        return new ArmorBonus(enabled, piece, two, full);
    }

    private static void writeMap(FriendlyByteBuf buf,
                                  Map<ArmorStat, Double> map) {
        // The count comes first, then name and value pairs; each value is narrowed to float, so
        // any precision beyond float is lost on the wire.
        buf.m_130130_(map.size());

        for (Map.Entry<ArmorStat, Double> e : map.entrySet()) {
            buf.m_130072_(e.getKey().name(), 32);
            buf.writeFloat(e.getValue().floatValue());
        }
    }

    private static Map<ArmorStat, Double> readMap(FriendlyByteBuf buf) {
        int n = buf.m_130242_();

        // A count outside 0..32 throws before any entry is read.
        if (n < 0 || n > MAX_ENTRIES)
            throw new IllegalArgumentException(
                    "armor bonus: demasiadas entradas (" + n + ")"
            );

        EnumMap<ArmorStat, Double> out =
                new EnumMap<>(ArmorStat.class);

        for (int i = 0; i < n; i++) {
            String name = buf.m_130136_(32);
            float  v    = buf.readFloat();

            ArmorStat s = ArmorStat.parse(name);

            // Entries with unknown names or non-finite values are dropped only after their bytes
            // are consumed, so the following entries stay aligned.
            if (s == null || !java.lang.Float.isFinite(v))
                continue;

            // The map stays mutable here; the constructor reached through read copies it again and
            // drops near-zero values.
            out.put(s, ArmorCatalog.round(v));
        }

        return out;
    }
}
