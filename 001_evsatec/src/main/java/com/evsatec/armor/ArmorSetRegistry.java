package com.evsatec.armor;

import com.evsatec.EvsaTec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;

import org.jetbrains.annotations.Nullable;

/**
 * Descubre los sets de armadura de DragonMineZ leyendo el registro de ítems.
 *
 * Dos tandas:
 *   - Los ids del catálogo, con sus piezas `dragonminez:<id>_armor_<pieza>`.
 *   - Los chestplates `dragonminez:<id>_armor_chestplate` que no están en el
 *     catálogo; aquí solo cuentan las piezas que son `ArmorItem`.
 */
final class ArmorSetRegistry {

    static final String DMZ = "dragonminez";

    /** Sufijos probados por pieza, tras `<id>_armor`. */
    private static final String[] SUFFIXES = { "_helmet", "_chestplate", "_leggings", "_boots" };
    private static final String ARMOR = "_armor";
    private static final String CHEST = "_armor_chestplate";

    private record Built(List<ArmorSets.ArmorSet> all,
                         Map<ResourceLocation, ArmorSets.ArmorSet> byItem,
                         Map<String, ArmorSets.ArmorSet> byId) {}

    private static final Object LOCK = new Object();
    /**
     * This is volatile so that the unlocked read in get() sees a fully built snapshot that another
     * thread published under LOCK.
     */
    private static volatile @Nullable Built built;
    /** Provisional previo al freeze (se recalcula a lo sumo cada segundo). */
    private static @Nullable Built provisional;
    private static long provisionalAt;

    private ArmorSetRegistry() {}

    static List<ArmorSets.ArmorSet> all() { return get().all(); }

    static @Nullable ArmorSets.ArmorSet byItem(ResourceLocation item) {
        if (item == null || !DMZ.equals(item.m_135827_())) return null;
        return get().byItem().get(item);
    }

    static @Nullable ArmorSets.ArmorSet byId(String id) {
        if (id == null) return null;
        return get().byId().get(id);
    }

    /**
     * Before the item registry freezes, the result is rebuilt at most once per second and never
     * stored in built. Once it is frozen, it is built once and kept for good.
     */
    private static Built get() {
        Built b = built;
        if (b != null) return b;
        synchronized (LOCK) {
            b = built;
            if (b != null) return b;
            boolean frozen = frozen();
            if (!frozen) {
                // El registro de ítems sigue abierto: no se cachea definitivamente.
                long now = System.currentTimeMillis();
                // Provisional snapshots are reused for up to 1000 ms, so repeated lookups during
                // registration don't rescan the whole registry on every call.
                if (provisional != null && now - provisionalAt < 1000L) return provisional;
                provisional = build();
                provisionalAt = now;
                return provisional;
            }
            b = build();
            built = b;
            // After the final build the provisional snapshot is no longer read, so it is dropped.
            provisional = null;
            EvsaTec.LOGGER.info("[DB Galaxy] Armaduras: {} sets de DragonMineZ encontrados.", b.all().size());
            return b;
        }
    }

    /** El registro de ítems queda bloqueado cuando se congela. Si no es un ForgeRegistry, se asume congelado. */
    private static boolean frozen() {
        try {
            IForgeRegistry<Item> reg = ForgeRegistries.ITEMS;
            if (!(reg instanceof ForgeRegistry<?> fr)) return true;
            return fr.isLocked();
        } catch (RuntimeException e) {
            // A failure while checking the lock counts as not frozen. The result stays provisional
            // and the check is retried later.
            return false;
        }
    }

    private static Built build() {
        IForgeRegistry<Item> reg = ForgeRegistries.ITEMS;
        List<ArmorSets.ArmorSet> list = new ArrayList<>();
        Map<String, ArmorSets.ArmorSet> byId = new LinkedHashMap<>();
        Map<ResourceLocation, ArmorSets.ArmorSet> byItem = new HashMap<>();

        for (ArmorCatalog.Entry e : ArmorCatalog.entries()) {
            // Catalog entries are added first, so the first-wins rule in add() favours them over
            // chestplate-derived sets. Their pieces don't have to be ArmorItem.
            List<ResourceLocation> pieces = pieces(reg, e.id() + ARMOR, false);
            if (pieces.size() < 2) continue; // menos de dos piezas: no cuenta como set
            add(new ArmorSets.ArmorSet(e.id(), nameKey(e.id()), pieces,
                    ArmorCatalog.clampTier(e.tier()), e.theme()), list, byId, byItem);
        }

        // Sets fuera del catálogo: se deducen de sus chestplates, con tier 2 y tema "martial_artist".
        List<String> extra = new ArrayList<>();
        for (ResourceLocation rl : reg.getKeys()) {
            if (!DMZ.equals(rl.m_135827_())) continue;
            String path = rl.m_135815_();
            // The length check skips a path that is exactly "_armor_chestplate", which would give
            // an empty id.
            if (path.endsWith(CHEST) && path.length() > CHEST.length()) {
                String id = path.substring(0, path.length() - CHEST.length());
                // Catalog ids that had fewer than two pieces are missing from byId, so they are
                // tried again here, this time requiring ArmorItem pieces.
                if (!byId.containsKey(id)) extra.add(id);
            }
        }
        Collections.sort(extra); // orden determinista entre arranques
        for (String id : extra) {
            List<ResourceLocation> pieces = pieces(reg, id + ARMOR, true);
            if (pieces.size() < 2) continue;
            add(new ArmorSets.ArmorSet(id, nameKey(id), pieces, 2, "martial_artist"), list, byId, byItem);
        }

        // All three collections are read-only, because callers share the same snapshot.
        return new Built(List.copyOf(list),
                Collections.unmodifiableMap(byItem),
                Collections.unmodifiableMap(byId));
    }

    /**
     * Devuelve todas las piezas existentes bajo `base` probando cada sufijo en
     * `SUFFIXES`. Con `requireArmor` solo cuentan los `ArmorItem`.
     */
    private static List<ResourceLocation> pieces(IForgeRegistry<Item> reg, String base, boolean requireArmor) {
        List<ResourceLocation> out = new ArrayList<>(4);
        for (String suffix : SUFFIXES) {
            // A null parse result, such as an id with characters a location doesn't allow, is
            // skipped like a missing item.
            ResourceLocation rl = ResourceLocation.m_135820_(DMZ + ":" + base + suffix);
            if (rl == null || !reg.containsKey(rl)) continue;
            if (requireArmor && !(reg.getValue(rl) instanceof ArmorItem)) continue;
            out.add(rl);
        }
        // The piece order follows SUFFIXES: helmet, chestplate, leggings, boots.
        return List.copyOf(out);
    }

    /** Añade si es nuevo. Primero-gana por id y por item. */
    private static void add(ArmorSets.ArmorSet set, List<ArmorSets.ArmorSet> list,
                            Map<String, ArmorSets.ArmorSet> byId,
                            Map<ResourceLocation, ArmorSets.ArmorSet> byItem) {
        if (byId.containsKey(set.id())) return;
        // The whole set is rejected if any of its pieces already belongs to another set, so each
        // item maps to exactly one set.
        for (ResourceLocation piece : set.pieces()) if (byItem.containsKey(piece)) return;
        list.add(set);
        byId.put(set.id(), set);
        for (ResourceLocation piece : set.pieces()) byItem.put(piece, set);
    }

    /** Clave del nombre legible: `evsatec.armor.set.<id>`. */
    private static String nameKey(String id) {
        return "evsatec.armor.set." + id;
    }
}
