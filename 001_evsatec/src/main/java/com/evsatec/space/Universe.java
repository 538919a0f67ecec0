package com.evsatec.space;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * The twelve universes, each with a god and an angel. The rank orders them by difficulty.
 */
public enum Universe {
    U1(1, 11, "iwne", "awamo", 0xF2DE9A, 0xFFF4D0, 0xFFF0C8),
    U2(2, 3, "heles", "sour", 0xFF7EC8, 0xFFC4E6, 0xFFD6EE),
    U3(3, 6, "mosco", "campari", 0x6FC3D8, 0xC8F2FF, 0xD2EEF6),
    U4(4, 5, "quitela", "cognac", 0x9C6ADE, 0xD9C2FF, 0xE2D4FA),
    U5(5, 9, "arak", "cukatail", 0x3FC9A0, 0xC2FFE8, 0xD2F7EA),
    U6(6, 4, "champa", "vados", 0xFF8A3D, 0xFFD2A8, 0xFFE0C8),
    U7(7, 0, "beerus", "whis", 0x4D9CFF, 0xFFE9A8, 0xFFFFFF),
    U8(8, 8, "liquiir", "korn", 0x7BD86A, 0xE0FFC8, 0xE4F6DC),
    U9(9, 1, "sidra", "mojito", 0x7A4FA0, 0xD8B8FF, 0xD8CCE6),
    U10(10, 2, "rumsshi", "kusu", 0x55D6A0, 0xD2FFE6, 0xDCF4EA),
    U11(11, 7, "belmod", "marcarita", 0xE8463A, 0xFFD0C4, 0xF8DCD8),
    U12(12, 10, "geene", "martinu", 0x6A5BFF, 0xD0CCFF, 0xDCDAFA);

    /** The home universe. */
    public static final Universe HOME = U7;

    /**
     * Size 13 lets a universe number index the array directly; slot 0 stays null.
     */
    private static final Universe[] BY_NUMBER = new Universe[13];
    private static final List<Universe> BY_DIFFICULTY;

    static {
        // Copied into a mutable list because the result of List.of cannot be sorted.
        List<Universe> list = new ArrayList<>(List.of(values()));
        for (Universe u : list) BY_NUMBER[u.number] = u;
        // next() and previous() index this list by rank, so ranks must be exactly 0..11 with each
        // used once.
        list.sort(Comparator.comparingInt(Universe::rank));
        BY_DIFFICULTY = Collections.unmodifiableList(list);
    }

    private final int number;
    private final int rank;
    private final String god;
    private final String angel;
    private final int color;
    private final int starColor;
    private final int tone;

    Universe(int number, int rank, String god, String angel, int color, int starColor, int tone) {
        this.number = number;
        this.rank = rank;
        this.god = god;
        this.angel = angel;
        this.color = color;
        this.starColor = starColor;
        this.tone = tone;
    }

    public int number() { return number; }
    /** Position in the difficulty order; the home universe is 0. */
    public int rank() { return rank; }
    public boolean isHome() { return this == HOME; }

    /** Lowercase id, e.g. "u7". */
    public String key() { return "u" + number; }

    public String nameKey() { return "evsatec.multiverse.universe." + number; }

    public MutableComponent displayName() {
        return Component.m_237115_(nameKey());
    }

    public String god() { return god; }
    public String angel() { return angel; }

    public int color() { return color; }
    public int starColor() { return starColor; }
    public int tone() { return tone; }

    /** Bit for this universe in unlock masks. */
    public int bit() { return 1 << number; }

    /** @return the universe for 1..12, or null for any other number. */
    public static @Nullable Universe byNumber(int number) {
        // Checked before indexing so that 0, negatives and numbers above 12 never reach the array.
        return number < 1 || number > 12 ? null : BY_NUMBER[number];
    }

    /** @return by number, falling back to HOME for an invalid number. */
    public static Universe of(int number) {
        Universe u = byNumber(number);
        return u != null ? u : HOME;
    }

    /** The twelve universes ordered by rank. */
    public static List<Universe> byDifficulty() {
        return BY_DIFFICULTY;
    }

    /** The universe with the next higher rank, or null at the highest rank. */
    public @Nullable Universe next() {
        // With twelve universes, rank 11 has no successor.
        return rank + 1 < BY_DIFFICULTY.size() ? BY_DIFFICULTY.get(rank + 1) : null;
    }

    /** The universe with the next lower rank, or null at rank 0. */
    public @Nullable Universe previous() {
        return rank > 0 ? BY_DIFFICULTY.get(rank - 1) : null;
    }
}
