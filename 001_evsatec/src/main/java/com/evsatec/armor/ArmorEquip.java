package com.evsatec.armor;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers de equipo: qué set/pieza lleva un {@link LivingEntity} en las 4 slots,
 * y cuánto vale cada {@link ArmorStat} según las piezas equipadas.
 *
 * <p>Acepta cualquier {@link LivingEntity}, no solo jugadores. Sin estado.
 *
 * <p>Los sets se resuelven por el id de registro del item vía {@link ArmorSets#byItem}.
 */
public final class ArmorEquip {

    /** Orden estable de slots (cabeza→pies). */
    public static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private ArmorEquip() {}

    /**
     * Set al que pertenece el item del {@link ItemStack}, o {@code null} si no es
     * de ningún set.
     */
    @Nullable
    public static ArmorSets.ArmorSet setOf(ItemStack stack) {
        ResourceLocation id = key(stack);
        return id == null ? null : ArmorSets.byItem(id);
    }

    /**
     * Id de registro del item, o {@code null} si el stack es {@code null} o está vacío.
     */
    @Nullable
    public static ResourceLocation key(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        return ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    }

    /**
     * Barrido completo: set → bitmask de piezas (bit {@code i} = pieza {@code i} del
     * orden canónico). Un solo pase sobre los 4 slots; {@link #worn} se deriva de
     * este mapa.
     */
    public static Map<ArmorSets.ArmorSet, Integer> wornMasks(LivingEntity entity) {
        // Insertion order follows SLOTS, so sets appear in head-to-feet order of their first worn
        // piece. There are four entries at most.
        Map<ArmorSets.ArmorSet, Integer> out = new LinkedHashMap<>(4);
        for (EquipmentSlot slot : SLOTS) {
            ResourceLocation id = key(entity.m_6844_(slot));
            ArmorSets.ArmorSet set = id == null ? null : ArmorSets.byItem(id);
            if (set == null) continue;
            // The bit index is the item's position in the set's pieces list. The same piece in two
            // slots sets one bit and counts once.
            int i = set.pieces().indexOf(id);
            if (i >= 0) out.merge(set, 1 << i, (a, b) -> a | b);
        }
        return out;
    }

    /**
     * Piezas de armadura que el {@code entity} lleva equipadas, contadas por
     * {@link ArmorSets.ArmorSet}. Vacío si ninguna pertenece a un set.
     */
    public static Map<ArmorSets.ArmorSet, Integer> worn(LivingEntity entity) {
        Map<ArmorSets.ArmorSet, Integer> out = wornMasks(entity);
        // Rewrites the map returned by wornMasks in place, so the values become piece counts
        // instead of masks.
        out.replaceAll((set, mask) -> Integer.bitCount(mask));
        return out;
    }

    /** Bitmask de piezas portadas de un set (bit i = pieza canónica i). */
    public static int wornMask(LivingEntity entity, ArmorSets.ArmorSet set) {
        int mask = 0;
        for (EquipmentSlot slot : SLOTS) {
            ResourceLocation id = key(entity.m_6844_(slot));
            if (id == null) continue;
            // Checks membership in the given set directly, without going through ArmorSets.byItem.
            int i = set.pieces().indexOf(id);
            if (i >= 0) mask |= 1 << i;
        }
        return mask;
    }

    /** Cuántas piezas del {@code set} lleva puestas. */
    public static int wornCount(LivingEntity entity, ArmorSets.ArmorSet set) {
        return Integer.bitCount(wornMask(entity, set));
    }

    /**
     * Firma del equipo de armadura del {@code entity}: el id del item (o {@code -} si
     * no pertenece a un set) de cada slot en orden fijo, separados por {@code |}.
     */
    public static String signature(LivingEntity entity) {
        StringBuilder sb = new StringBuilder(96);
        for (EquipmentSlot slot : SLOTS) {
            ResourceLocation id = key(entity.m_6844_(slot));
            ArmorSets.ArmorSet set = id == null ? null : ArmorSets.byItem(id);
            // Every slot ends with '|', so the result always has four fields. With nothing from a
            // set equipped it is "-|-|-|-|".
            sb.append(set == null ? "-" : id.toString()).append('|');
        }
        return sb.toString();
    }

    /** Set completo: {@code count >= pieces().size()}. */
    public static boolean complete(ArmorSets.ArmorSet set, int count) {
        // Uses >= so a count above the list size still counts as complete.
        return count >= set.pieces().size();
    }

    /** Bonus de 2-piezas: activo desde 2 piezas puestas (solo sets de 4 piezas). */
    public static boolean twoActive(ArmorSets.ArmorSet set, int count) {
        // Sets with fewer than four pieces never get this bonus, even when complete.
        return set.pieces().size() >= 4 && count >= 2;
    }

    /**
     * Total agregado de las piezas puestas ({@link ArmorBonus#piece()} × count),
     * con el bonus de 2-piezas por set de 4 y el completo solo si el set está
     * completo. Sin filtros por set.
     *
     * @param completeOut si no es {@code null}, se rellena con los sets que dieron el
     *        bonus completo.
     * @param table resuelve el bonus por set y limita cada stat. Las entradas que
     *        quedan ~0 se omiten.
     */
    public static EnumMap<ArmorStat, Double> totals(Map<ArmorSets.ArmorSet, Integer> worn,
                                                    ArmorBonusTable table,
                                                    @Nullable List<ArmorSets.ArmorSet> completeOut) {
        // Both predicates pass every set. fullOn is only evaluated after complete() is true, so
        // completeOut receives exactly the sets that got the full bonus.
        return totals(worn, table, set -> true, set -> {
            if (completeOut != null) completeOut.add(set);
            return true;
        });
    }

    /**
     * {@code twoOn}/{@code fullOn} deciden, por set, si se aplica el bonus de
     * 2-piezas / completo; el bonus por pieza se suma siempre.
     */
    public static EnumMap<ArmorStat, Double> totals(Map<ArmorSets.ArmorSet, Integer> worn,
                                                    ArmorBonusTable table,
                                                    Predicate<ArmorSets.ArmorSet> twoOn,
                                                    Predicate<ArmorSets.ArmorSet> fullOn) {
        EnumMap<ArmorStat, Double> sum = new EnumMap<>(ArmorStat.class);
        if (!table.enabled()) return sum;
        for (Map.Entry<ArmorSets.ArmorSet, Integer> e : worn.entrySet()) {
            ArmorSets.ArmorSet set = e.getKey();
            int count = e.getValue();
            ArmorBonus bonus = table.get(set);
            // Disabled sets and non-positive counts add nothing, not even the per-piece bonus.
            if (!bonus.enabled() || count <= 0) continue;
            add(sum, bonus.piece(), count);
            // The predicates run only after the threshold check, so they see only qualifying sets.
            if (twoActive(set, count) && twoOn.test(set)) add(sum, bonus.two(), 1);
            if (complete(set, count) && fullOn.test(set)) add(sum, bonus.full(), 1);
        }
        for (Map.Entry<ArmorStat, Double> e : sum.entrySet()) {
            // The clamp applies to the sum across all sets, and the clamped value is then rounded.
            e.setValue(ArmorCatalog.round(table.clamp(e.getKey(), e.getValue())));
        }
        // Entries that end up about zero are dropped, so a key that is present means a non-zero
        // total.
        sum.values().removeIf(v -> Math.abs(v) < 1.0e-6);
        return sum;
    }

    private static void add(EnumMap<ArmorStat, Double> sum, Map<ArmorStat, Double> bonus,
                            int times) {
        for (Map.Entry<ArmorStat, Double> e : bonus.entrySet()) {
            // For example, a piece bonus of 0.05 with times 3 adds 0.15.
            sum.merge(e.getKey(), e.getValue() * times, Double::sum);
        }
    }

    /**
     * Total de UN stat: suma las piezas puestas, el bonus de 2-piezas por set de 4
     * y el completo si el set está completo, y aplica el límite de la tabla.
     * Sin {@code EnumMap} intermedio.
     */
    public static double total(LivingEntity entity, ArmorBonusTable table, ArmorStat stat) {
        if (!table.enabled()) return 0;
        // Agrupa por set (comparado por identidad) con su bitmask de piezas; a lo
        // sumo 4 sets distintos, uno por slot.
        ArmorSets.ArmorSet[] sets = new ArmorSets.ArmorSet[4];
        int[] masks = new int[4];
        int n = 0;
        for (EquipmentSlot slot : SLOTS) {
            ResourceLocation id = key(entity.m_6844_(slot));
            ArmorSets.ArmorSet set = id == null ? null : ArmorSets.byItem(id);
            if (set == null) continue;
            int piece = set.pieces().indexOf(id);
            if (piece < 0) continue;
            int i = 0;
            while (i < n && sets[i] != set) i++;
            // A set not yet seen takes the next free index. With four slots, n never exceeds 4.
            if (i == n) sets[n++] = set;
            masks[i] |= 1 << piece;
        }
        double sum = 0;
        for (int i = 0; i < n; i++) {
            ArmorBonus bonus = table.get(sets[i]);
            if (!bonus.enabled()) continue;
            int count = Integer.bitCount(masks[i]);
            // Unlike totals(), no predicates filter the two-piece or full bonus, and the sum is
            // not rounded.
            sum += bonus.piece().getOrDefault(stat, 0.0) * count;
            if (twoActive(sets[i], count)) sum += bonus.two().getOrDefault(stat, 0.0);
            if (complete(sets[i], count)) sum += bonus.full().getOrDefault(stat, 0.0);
        }
        // With no set worn, returns 0 without applying the table's clamp.
        return n == 0 ? 0 : table.clamp(stat, sum);
    }

    /**
     * Set completo y habilitado cuya pechera y pantalones están equipados (ambos del
     * mismo set), o null.
     */
    @Nullable
    public static ArmorSets.ArmorSet firstComplete(LivingEntity entity, ArmorBonusTable table) {
        if (!table.enabled()) return null;
        ArmorSets.ArmorSet chest = setOf(entity.m_6844_(EquipmentSlot.CHEST));
        ArmorSets.ArmorSet legs = setOf(entity.m_6844_(EquipmentSlot.LEGS));
        // Sets are compared by identity, so chest and legs must resolve to the same object.
        if (chest == null || chest != legs) return null;
        // Completeness counts all four slots, not only chest and legs.
        if (!complete(chest, wornCount(entity, chest))) return null;
        return table.get(chest).enabled() ? chest : null;
    }

    /**
     * Ítem que representa un set en la UI: la pechera si el set la tiene, si no la
     * pieza canónica 0.
     */
    public static ResourceLocation icon(ArmorSets.ArmorSet set) {
        for (ResourceLocation id : set.pieces()) {
            if (id.m_135815_().endsWith("_chestplate")) return id;
        }
        // Falls back to piece 0. An empty pieces list makes get(0) throw.
        return set.pieces().get(0);
    }
}
