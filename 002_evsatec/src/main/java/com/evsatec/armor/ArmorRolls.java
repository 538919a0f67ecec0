package com.evsatec.armor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * The per-piece roll format: every line carries its own value.
 * <p>Stored in the {@code evsatec_armor_rolls} compound as a list {@code A} of
 * {@code {s:"STM",v:0.04,r:1b}} entries; the luck applied at the drop is written on the key
 * {@code L}.
 */
public final class ArmorRolls {

    public static final String TAG = "evsatec_armor_rolls";

    /**
     * One line as the piece instance carries it; {@code rare} marks a rare roll.
     */
    public record Affix(ArmorStat stat, double value, boolean rare) {
    }

    private ArmorRolls() {
    }

    /**
     * True if the piece has its roll tag.
     */
    public static boolean has(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        CompoundTag t = stack.m_41783_();
        return t != null && t.m_128425_(TAG, 10);
    }

    /**
     * The roll's affixes in order; empty if it has none. Unknown stats and non-finite values
     * are skipped.
     */
    public static List<Affix> affixes(ItemStack stack) {
        List<Affix> out = new ArrayList<>();
        if (!has(stack)) return out;
        // Once has(stack) is true, the tag is non-null, so the calls are chained directly.
        ListTag list = stack.m_41783_().m_128469_(TAG).m_128437_("A", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag r = list.m_128728_(i);
            ArmorStat stat = ArmorStat.parse(r.m_128461_("s"));
            double value = r.m_128459_("v");
            // Entries with an unknown stat or a non-finite value are dropped. The result can
            // therefore be shorter than the stored list, but it keeps its order.
            if (stat != null && Double.isFinite(value)) {
                out.add(new Affix(stat, value, r.m_128471_("r")));
            }
        }
        return out;
    }

    /**
     * The luck applied at the drop, or 0 if none was recorded.
     */
    public static int luck(ItemStack stack) {
        return has(stack) ? stack.m_41783_().m_128469_(TAG).m_128451_("L") : 0;
    }

    /**
     * (Re)writes the roll with the given affixes and the {@code luck} applied at the drop
     * (0 writes none).
     */
    public static void write(ItemStack stack, List<Affix> affixes, int luck) {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        for (Affix a : affixes) {
            CompoundTag r = new CompoundTag();
            r.m_128359_("s", a.stat().name());
            // Values are stored rounded, so a value read back can differ from the one passed in.
            r.m_128347_("v", ArmorCatalog.round(a.value()));
            // The rare flag is written only when true, and omitted otherwise.
            if (a.rare()) r.m_128379_("r", true);
            list.add(r);
        }
        root.m_128365_("A", list);
        // Luck of zero or below writes no L key, and luck() then reports 0. A negative luck does
        // not survive a round trip.
        if (luck > 0) root.m_128405_("L", luck);
        // Replaces the whole roll compound, so affixes and luck from any earlier roll are
        // discarded.
        stack.m_41784_().m_128365_(TAG, root);
    }

    /**
     * Fingerprint of the current roll — 0 without one.
     */
    public static int hash(ItemStack stack) {
        // Identical roll compounds give the same fingerprint. A changed fingerprint means the roll
        // changed.
        return has(stack) ? stack.m_41783_().m_128469_(TAG).hashCode() : 0;
    }
}
