/*
 * Builds the workbench screen's tab list from the client level's crafting recipes. Each usable
 * recipe is grouped by the namespace of its result item. Groups are then spread over an optional
 * recommended tab, a vanilla tab, one tab per mod (or three mod tabs plus a shared "other" tab
 * when more than four mods have recipes), and a closing armor tab. Inside a tab, entries fall into
 * sections taken from the creative tab that lists the result item, or from the recipe's category
 * when no creative tab does. tabs() caches the result until clear() runs or the recipe manager
 * changes. Pool snapshots the player's items so callers can count ingredients and possible crafts.
 */
package com.evsatec.client.workbench;

import com.evsatec.EvsaTec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.common.crafting.IShapedRecipe;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public final class WorkbenchRecipes {

    /**
     * Tab and section keys; VANILLA is also compared directly against result item namespaces in
     * build().
     */
    public static final String VANILLA = "minecraft";
    public static final String OTHER = "other";
    public static final String ARMOR = "armor";
    public static final String ALL = "all";
    public static final String RECOMMENDED = "recommended";

    /**
     * Namespaces listed here sort first among mod tabs, in list order; every other mod ranks after
     * them.
     */
    private static final List<String> PRIORITY = List.of("evsatec", "dragonminez");
    /**
     * Only when more than MAX_MOD_TABS + 1 mods remain does the overflow tab appear, so exactly
     * four mods still get four tabs of their own.
     */
    private static final int MAX_MOD_TABS = 3;

    /**
     * One distinct ingredient of a recipe and how many grid slots use it, as merged by needs().
     */
    public record Need(Ingredient ingredient, int count) {}

    /**
     * mod is the result item's namespace, section is the key of the Section the entry is listed
     * under, and search is the lowercased text used for filtering.
     */
    public record Entry(CraftingRecipe recipe, ResourceLocation id, ItemStack result, String mod,
                        String section, String search, List<Need> needs) {}

    /**
     * Keys are "all" or carry a prefix telling where they came from: tab:, cat:, mod: or rec:.
     */
    public record Section(String key, Component name, ItemStack icon) {}

    /**
     * In built tabs the sections list starts with the "all" section; the armor tab carries empty
     * lists.
     */
    public static final class Tab {
        public final String key;
        public final Component name;
        public final ItemStack icon;
        public final List<Section> sections;
        public final List<Entry> entries;

        Tab(String key, Component name, ItemStack icon, List<Section> sections, List<Entry> entries) {
            this.key = key; this.name = name; this.icon = icon; this.sections = sections; this.entries = entries;
        }

        public boolean isArmor() { return ARMOR.equals(key); }
    }

    /**
     * Cache of the last built list, valid only together with the manager and recipe count it was
     * built from.
     */
    @Nullable private static List<Tab> cache;
    @Nullable private static RecipeManager cacheManager;
    private static int cacheSize = -1;

    private WorkbenchRecipes() {}

    /**
     * Also resets the tip catalog, so the recommended tab is rebuilt from freshly read data on the
     * next tabs() call.
     */
    public static void clear() {
        WorkbenchTips.clear();
        cache = null; cacheManager = null; cacheSize = -1;
    }

    /**
     * Without a level only the armor tab is returned, and nothing is cached.
     */
    public static List<Tab> tabs() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return List.of(armorTab());

        RecipeManager manager = level.m_7465_();
        List<CraftingRecipe> all = manager.m_44013_(RecipeType.f_44107_);
        // Reuses the cache only while the same manager object still holds the same number of
        // crafting recipes.
        if (cache != null && cacheManager == manager && cacheSize == all.size()) return cache;

        List<Tab> built;
        try {
            built = build(mc, level, all);
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.error("[DB Galaxy] Mesa de trabajo: no se pudieron ordenar las recetas", e);
            built = new ArrayList<>(List.of(armorTab()));
        }
        cache = built; cacheManager = manager; cacheSize = all.size();
        return built;
    }

    private static Tab armorTab() {
        return new Tab(ARMOR, WorkbenchClient.tr("tab.armor", "Armaduras"),
                new ItemStack(Items.f_42481_), List.of(), List.of());
    }

    /**
     * Collects entries per namespace, then emits tabs in a fixed order: recommended, vanilla, mod
     * tabs, overflow, armor.
     */
    private static List<Tab> build(Minecraft mc, ClientLevel level, List<CraftingRecipe> all) {
        RegistryAccess access = level.m_9598_();
        Map<Item, CreativeModeTab> itemTabs = creativeTabs(mc, level);
        List<CreativeModeTab> tabOrder = new ArrayList<>();
        // If the creative tab order can't be read, the list stays empty and sectionsFor orders
        // sections only by their fallback rank and name.
        try { tabOrder.addAll(CreativeModeTabs.m_257478_()); } catch (RuntimeException ignored) {}

        Map<String, Section> sections = new HashMap<>();
        // Maps each namespace to its entries; a mod's list is created on its first entry, so every
        // list here is non-empty.
        Map<String, List<Entry>> byMod = new LinkedHashMap<>();

        for (CraftingRecipe recipe : all) {
            // Each recipe is guarded on its own, so one that throws is dropped without losing the
            // others.
            try {
                // Skipped: recipes flagged by this check, an empty result, a result item with no
                // registry key, or no non-empty ingredient.
                if (recipe.m_5598_()) continue;
                ItemStack out = recipe.m_8043_(access);
                if (out == null || out.m_41619_()) continue;
                ResourceLocation key = ForgeRegistries.ITEMS.getKey(out.m_41720_());
                if (key == null) continue;
                List<Need> needs = needs(recipe);
                if (needs.isEmpty()) continue;

                String sectionKey;
                CreativeModeTab ct = itemTabs.get(out.m_41720_());
                if (ct != null) {
                    ResourceLocation tabId = BuiltInRegistries.f_279662_.m_7981_(ct);
                    // The key uses the creative tab's registry id when it has one, otherwise its
                    // display name; the first recipe to reach a key defines that section's name
                    // and icon.
                    sectionKey = "tab:" + (tabId == null ? ct.m_40786_().getString() : tabId.toString());
                    if (!sections.containsKey(sectionKey)) sections.put(sectionKey,
                            new Section(sectionKey, ct.m_40786_(), ct.m_40787_()));
                } else {
                    // The recipe's category enum name, lowercased, becomes the section key, so a
                    // BUILDING category gives "cat:building".
                    String cat = recipe.m_245232_().name().toLowerCase(Locale.ROOT);
                    sectionKey = "cat:" + cat;
                    if (!sections.containsKey(sectionKey)) sections.put(sectionKey,
                            new Section(sectionKey, categoryName(cat), categoryIcon(cat)));
                }

                // Display name plus item path, lowercased: a result shown as "Oak Planks" with
                // path oak_planks gives "oak planks oak_planks".
                String search = (out.m_41786_().getString() + " " + key.m_135815_())
                        .toLowerCase(Locale.ROOT);
                byMod.computeIfAbsent(key.m_135827_(), k -> new ArrayList<>())
                        .add(new Entry(recipe, recipe.m_6423_(), out.m_41777_(), key.m_135827_(),
                                sectionKey, search, needs));
            } catch (RuntimeException | LinkageError ignored) {
            }
        }

        // Case-insensitive display name, with the recipe id breaking ties so the order doesn't
        // depend on input order.
        Comparator<Entry> byName = Comparator.<Entry, String>comparing(
                        e -> e.result().m_41786_().getString(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(e -> e.id().toString());

        List<Tab> tabs = new ArrayList<>();

        // Built before vanilla entries are removed from byMod, so recommendations may point at
        // vanilla recipes too.
        Tab rec = recommended(byMod);
        if (rec != null) tabs.add(rec);

        List<Entry> vanilla = byMod.remove(VANILLA);
        if (vanilla != null) {
            vanilla.sort(byName);
            tabs.add(new Tab(VANILLA, WorkbenchClient.tr("tab.vanilla", "Vanilla"),
                    new ItemStack(Items.f_41960_), sectionsFor(vanilla, sections, tabOrder), vanilla));
        }

        List<String> mods = new ArrayList<>(byMod.keySet());
        // Priority index first, with unlisted mods ranked 2, then more recipes first, then
        // namespace; two unlisted mods with 40 and 12 recipes sort 40 first.
        mods.sort(Comparator.<String>comparingInt(m -> { int i = PRIORITY.indexOf(m);
                            return i < 0 ? PRIORITY.size() : i; })
                .thenComparing(m -> -byMod.get(m).size())
                .thenComparing(m -> m));

        // With six mods, overflow is true and single is 3, so mods at indices 3 to 5 share the
        // overflow tab; with four mods all four get tabs.
        boolean overflow = mods.size() > MAX_MOD_TABS + 1;
        int single = overflow ? MAX_MOD_TABS : mods.size();
        for (int i = 0; i < single; i++) {
            String mod = mods.get(i);
            List<Entry> list = byMod.get(mod);
            list.sort(byName);
            List<Section> secs = sectionsFor(list, sections, tabOrder);
            // Index 0 is always the iconless "all" section, so index 1 is the first real section;
            // otherwise the first sorted entry's result is the icon.
            ItemStack icon = secs.size() > 1 && !secs.get(1).icon().m_41619_()
                    ? secs.get(1).icon() : list.get(0).result();
            tabs.add(new Tab(mod, Component.m_237113_(modName(mod)), icon, secs, list));
        }
        if (overflow) {
            List<Entry> rest = new ArrayList<>();
            List<Section> secs = new ArrayList<>();
            secs.add(new Section(ALL, WorkbenchClient.tr("section.all", "Todo"), new ItemStack(Items.f_41997_)));
            for (int i = single; i < mods.size(); i++) {
                String mod = mods.get(i);
                List<Entry> list = byMod.get(mod);
                list.sort(byName);
                // Each leftover mod becomes a section of the overflow tab, and its entries are
                // copied with that mod: key so the section filter matches them.
                secs.add(new Section("mod:" + mod, Component.m_237113_(modName(mod)), list.get(0).result()));
                for (Entry e : list) {
                    rest.add(new Entry(e.recipe(), e.id(), e.result(), e.mod(), "mod:" + mod, e.search(), e.needs()));
                }
            }
            tabs.add(new Tab(OTHER, WorkbenchClient.tr("tab.other", "Otros mods"),
                    new ItemStack(Items.f_41997_), secs, rest));
        }

        // The armor tab is appended last in every successful build.
        tabs.add(armorTab());
        return tabs;
    }

    @Nullable
    private static Tab recommended(Map<String, List<Entry>> byMod) {
        // Returns null when the catalog has no groups or none of its recipe ids match a built
        // entry.
        List<WorkbenchTips.Group> groups = WorkbenchTips.groups();
        if (groups.isEmpty()) return null;
        Map<ResourceLocation, Entry> byId = new HashMap<>();
        // Indexes every built entry by recipe id so catalog tips can be resolved to entries.
        for (List<Entry> list : byMod.values()) for (Entry e : list) byId.put(e.id(), e);

        List<Entry> entries = new ArrayList<>();
        List<Section> secs = new ArrayList<>();
        secs.add(new Section(ALL, WorkbenchClient.tr("section.all", "Todo"), ItemStack.f_41583_));
        for (WorkbenchTips.Group g : groups) {
            String key = "rec:" + g.id();
            boolean any = false;
            for (WorkbenchTips.Tip t : g.tips()) {
                Entry e = byId.get(t.recipe());
                if (e == null) continue;
                // A recipe listed in several groups appears once per group, each copy carrying
                // that group's section key.
                entries.add(new Entry(e.recipe(), e.id(), e.result(), e.mod(), key, e.search(), e.needs()));
                any = true;
            }
            // A group gets a section only if at least one of its recipes was found.
            if (any) secs.add(new Section(key, g.name(), new ItemStack(ForgeRegistries.ITEMS.getValue(g.icon()))));
        }
        if (entries.isEmpty()) return null;
        ItemStack icon = new ItemStack(Items.f_42686_);
        return new Tab(RECOMMENDED, WorkbenchClient.tr("tab.recommended", "Recomendados"),
                icon, secs, entries);
    }

    /**
     * Returns the "all" section followed by the known sections used by these entries, in
     * creative-menu order.
     */
    private static List<Section> sectionsFor(List<Entry> entries, Map<String, Section> known,
                                             List<CreativeModeTab> order) {
        // Creative tab keys rank by menu position; keys absent from that order rank 10000, and
        // cat: keys rank 10001, so categories come after every creative tab.
        Map<String, Integer> rank = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            ResourceLocation id = BuiltInRegistries.f_279662_.m_7981_(order.get(i));
            if (id != null) rank.put("tab:" + id, i);
        }
        List<String> keys = new ArrayList<>();
        // Distinct section keys in the order entries first use them, before sorting.
        for (Entry e : entries) if (!keys.contains(e.section())) keys.add(e.section());
        // pestañas creativas en su orden; las categorías de receta van al final
        keys.sort(Comparator.<String>comparingInt(sectionKey -> rank.getOrDefault(sectionKey,
                        10_000 + (sectionKey.startsWith("cat:") ? 1 : 0)))
                .thenComparing(sectionKey -> { Section s = known.get(sectionKey);
                            return s == null ? sectionKey : s.name().getString(); }));
        List<Section> out = new ArrayList<>();
        // The "all" section heads every list and has an empty icon.
        out.add(new Section(ALL, WorkbenchClient.tr("section.all", "Todo"), ItemStack.f_41583_));
        for (String k : keys) {
            Section s = known.get(k);
            if (s != null) out.add(s);
        }
        return out;
    }

    /**
     * Maps each item to a creative tab that lists it, using only CATEGORY tabs after rebuilding
     * their contents for this player. A missing player or any failure yields an empty map, so
     * every recipe then falls back to category sections.
     */
    private static Map<Item, CreativeModeTab> creativeTabs(Minecraft mc, ClientLevel level) {
        Map<Item, CreativeModeTab> map = new HashMap<>();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return map;
        try {
            boolean ops = player.m_36337_()
                    && mc.f_91066_.m_257871_().m_231551_();
            CreativeModeTabs.m_269226_(player.f_108617_.m_247016_(), ops,
                    level.m_9598_());
            for (CreativeModeTab tab : CreativeModeTabs.m_257478_()) {
                if (tab.m_257962_() != CreativeModeTab.Type.CATEGORY) continue;
                ResourceLocation tabId = BuiltInRegistries.f_279662_.m_7981_(tab);
                String tabNs = tabId == null ? "" : tabId.m_135827_();
                for (ItemStack s : tab.m_260957_()) {
                    Item item = s.m_41720_();
                    CreativeModeTab old = map.get(item);
                    if (old == null) {
                        map.put(item, tab);
                        continue;
                    }
                    // se prefiere la pestaña del mismo mod que el objeto
                    ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
                    ResourceLocation oldId = BuiltInRegistries.f_279662_.m_7981_(old);
                    // An item seen first in another namespace's tab switches to a tab of its own
                    // namespace, but a tab whose namespace matches neither never replaces the
                    // first choice.
                    if (itemId != null && itemId.m_135827_().equals(tabNs)
                            && (oldId == null || !oldId.m_135827_().equals(tabNs))) {
                        map.put(item, tab);
                    }
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            map.clear();
        }
        return map;
    }

    @Nullable
    public static Ingredient[] layout(CraftingRecipe recipe) {
        List<Ingredient> ings = recipe.m_7527_();
        Ingredient[] out = new Ingredient[9];
        Arrays.fill(out, Ingredient.f_43901_);
        boolean any = false;
        if (recipe instanceof IShapedRecipe<?> shaped) {
            int w = shaped.getRecipeWidth(), h = shaped.getRecipeHeight();
            if (w < 1 || h < 1 || w > 3 || h > 3) return null;
            for (int r = 0; r < h; r++) for (int c = 0; c < w; c++) {
                int idx = r * w + c;
                if (idx < ings.size()) {
                    out[r * 3 + c] = ings.get(idx);
                    any |= !ings.get(idx).m_43947_();
                }
            }
        } else {
            if (ings.size() > 9) return null;
            for (int i = 0; i < ings.size(); i++) {
                out[i] = ings.get(i);
                any |= !ings.get(i).m_43947_();
            }
        }
        return any ? out : null;
    }

    /**
     * Merges ingredients that same() treats as equal, counting slots in first-appearance order;
     * eight of one ingredient around one other gives two needs counted 8 and 1. Null and empty
     * ingredients are skipped.
     */
    public static List<Need> needs(CraftingRecipe recipe) {
        List<Need> out = new ArrayList<>();
        for (Ingredient ing : recipe.m_7527_()) {
            if (ing == null || ing.m_43947_()) continue;
            boolean merged = false;
            for (int i = 0; i < out.size(); i++) {
                Need n = out.get(i);
                if (same(n.ingredient(), ing)) {
                    out.set(i, new Need(n.ingredient(), n.count() + 1));
                    merged = true;
                    break;
                }
            }
            if (!merged) out.add(new Need(ing, 1));
        }
        return out;
    }

    /**
     * Compares the matching stacks' items position by position; counts and tags are ignored, and
     * the same items in a different order don't match.
     */
    static boolean same(Ingredient first, Ingredient second) {
        if (first == second) return true;
        ItemStack[] firstStacks = first.m_43908_();
        ItemStack[] secondStacks = second.m_43908_();
        if (firstStacks.length != secondStacks.length) return false;
        for (int i = 0; i < firstStacks.length; i++) {
            if (firstStacks[i].m_41720_() != secondStacks[i].m_41720_()) return false;
        }
        return true;
    }

    /**
     * Uses the loaded mod's display name, or the prettified id when no such mod is found or the
     * lookup throws.
     */
    public static String modName(String mod) {
        try {
            return ModList.get().getModContainerById(mod)
                    .map(c -> c.getModInfo().getDisplayName())
                    .orElseGet(() -> pretty(mod));
        } catch (RuntimeException ignored) {
            return pretty(mod);
        }
    }

    /**
     * Capitalizes the first letter and turns underscores into spaces: my_mod gives "My mod".
     */
    private static String pretty(String id) {
        if (id.isEmpty()) return id;
        return Character.toUpperCase(id.charAt(0)) + id.substring(1).replace('_', ' ');
    }

    /**
     * Only three category names have their own label; every other category, including any added
     * later, shares the misc label.
     */
    private static Component categoryName(String cat) {
        return switch (cat) {
            case "building" -> WorkbenchClient.tr("section.building", "Construcción");
            case "redstone" -> WorkbenchClient.tr("section.redstone", "Redstone");
            case "equipment" -> WorkbenchClient.tr("section.equipment", "Equipo");
            default -> WorkbenchClient.tr("section.misc", "Varios");
        };
    }

    private static ItemStack categoryIcon(String cat) {
        return new ItemStack(switch (cat) {
            case "building" -> Items.f_41995_;
            case "redstone" -> Items.f_42451_;
            case "equipment" -> Items.f_42383_;
            default -> Items.f_42398_;
        });
    }

    /**
     * Snapshot of usable stacks from the player's main inventory and, when a menu with more than
     * nine slots is given, grid slots 1 to 9.
     */
    public static final class Pool {
        final List<ItemStack> stacks = new ArrayList<>();
        // firma del inventario y de la rejilla, cambia cuando cambian los objetos
        final int signature;

        Pool(LocalPlayer player, @Nullable CraftingMenu menu) {
            int sig = 1;
            for (ItemStack s : player.m_150109_().f_35974_) {
                // Empty stacks and stacks flagged by any of the three other checks stay out of the
                // pool but still shift the signature by a fixed step, so their position matters.
                sig = s.m_41619_() || s.m_41768_() || s.m_41793_() || s.m_41788_()
                        ? sig * 31 + 7 : add(s, sig);
            }
            if (menu != null && menu.f_38839_.size() > 9) {
                for (int i = 1; i <= 9; i++) sig = add(menu.m_38853_(i).m_7993_(), sig);
            }
            signature = sig;
        }

        /**
         * Appends a non-empty stack and folds its item identity, count and tag hash into the
         * signature; an empty slot only multiplies by 31.
         */
        private int add(ItemStack s, int sig) {
            if (s.m_41619_()) return sig * 31;
            stacks.add(s);
            return (sig * 31 + System.identityHashCode(s.m_41720_())) * 31 + s.m_41613_()
                    + (s.m_41782_() ? s.m_41783_().hashCode() : 0);
        }

        /**
         * Sums matching stack counts; the same stack can be counted for several different
         * ingredients.
         */
        public int have(Ingredient ing) {
            int n = 0;
            for (ItemStack s : stacks) if (ing.test(s)) n += s.m_41613_();
            return n;
        }

        /**
         * Simulates repeated crafts on a private copy of the counts, taking greedily from stacks
         * in pool order, and returns how many complete crafts fit, capped at limit. With four
         * planks needed and ten in the pool, rounds leave 6 then 2, the third fails, and 2 is
         * returned.
         */
        public int crafts(Entry e, int limit) {
            int[] left = new int[stacks.size()];
            for (int i = 0; i < left.length; i++) left[i] = stacks.get(i).m_41613_();
            int made = 0;
            for (; made < limit; made++) {
                for (Need n : e.needs()) {
                    int want = n.count();
                    for (int i = 0; i < left.length && want > 0; i++) {
                        if (left[i] <= 0 || !n.ingredient().test(stacks.get(i))) continue;
                        int take = Math.min(left[i], want);
                        left[i] -= take;
                        want -= take;
                    }
                    if (want > 0) return made;
                }
            }
            return made;
        }
    }
}
