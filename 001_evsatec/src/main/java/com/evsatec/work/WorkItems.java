/*
 * Registers every custom item and block item of the work system under the evsatec namespace, plus
 * one creative tab that lists them. Every item entry goes through reg(), which records each
 * RegistryObject in ORDER in declaration order. When the tab is built, it lists that ORDER, then
 * the suppliers other code passed to addToTab. ORDER and EXTRA are declared above the item fields
 * because static initializers run top to bottom and reg() writes to ORDER while those fields
 * initialise. Block items take their WorkBlocks RegistryObject and call get() only inside the
 * factory, so the block has to be registered by the time the item is built.
 */
package com.evsatec.work;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 自定物品、方块物品与创造模式物品栏页。
 */
public final class WorkItems {

    /** 物品注册表。 */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "evsatec");

    /** 创造模式物品栏页注册表。 */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "evsatec");

    /** 注册顺序，决定物品栏页中的展示顺序。 */
    private static final List<RegistryObject<? extends Item>> ORDER = new ArrayList<>();

    /**
     * 通过 {@link #addToTab} 加入物品栏页的额外条目；可能从其他线程添加，故使用同步列表。
     */
    private static final List<Supplier<? extends Item>> EXTRA =
            Collections.synchronizedList(new ArrayList<>());

    private WorkItems() {
    }

    /** 额外条目入物品栏页（null 时忽略）。 */
    public static void addToTab(Supplier<? extends Item> item) {
        // A null supplier is dropped here. A supplier that later yields null is skipped when the
        // tab is built.
        if (item != null) {
            EXTRA.add(item);
        }
    }

    // ── 物料 ─────────────────────────────────────────────────────────

    public static final RegistryObject<Item> SCRAP_METAL =
            item("scrap_metal", Rarity.COMMON, 64, false);
    public static final RegistryObject<Item> RUSTY_GEAR =
            item("rusty_gear", Rarity.COMMON, 64, false);
    public static final RegistryObject<Item> COPPER_COIL =
            item("copper_coil", Rarity.COMMON, 64, false);
    public static final RegistryObject<Item> CIRCUIT_BOARD =
            item("circuit_board", Rarity.COMMON, 64, false);
    public static final RegistryObject<Item> CAPSULE_BATTERY =
            item("capsule_battery", Rarity.UNCOMMON, 64, false);
    public static final RegistryObject<Item> ENERGY_CRYSTAL =
            item("energy_crystal", Rarity.UNCOMMON, 64, false);
    public static final RegistryObject<Item> KATCHIN_SHARD =
            item("katchin_shard", Rarity.COMMON, 64, false);
    public static final RegistryObject<Item> ALIEN_ALLOY =
            item("alien_alloy", Rarity.UNCOMMON, 64, false);
    public static final RegistryObject<Item> SCOUTER_LENS =
            item("scouter_lens", Rarity.UNCOMMON, 64, false);
    public static final RegistryObject<Item> SHIP_FUEL =
            item("ship_fuel", Rarity.COMMON, 64, false);

    // ── 稀有物品 ──────────────────────────────────────────────────────

    // Epic 稀有度，最多 16 个一组，防火，自带附魔光效。
    public static final RegistryObject<Item> PLANET_CORE = reg("planet_core",
            () -> new WorkItem(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(16).m_41486_(), true));

    /**
     * 征服徽章：Rare 稀有度，最多 16 个一组，防火。
     */
    public static final RegistryObject<Item> CONQUEST_MEDAL = reg("conquest_medal",
            () -> new WorkItem(new Item.Properties().m_41497_(Rarity.RARE).m_41487_(16).m_41486_(), false));

    /**
     * 胶囊蓝图：Rare 稀有度，最多 16 个一组，自带附魔光效。
     */
    public static final RegistryObject<Item> CAPSULE_BLUEPRINT = reg("capsule_blueprint",
            () -> new WorkItem(new Item.Properties().m_41497_(Rarity.RARE).m_41487_(16), true));

    // ── 方块 ──────────────────────────────────────────────────────────
    public static final RegistryObject<Item> SCRAP_PILE = block("scrap_pile", WorkBlocks.SCRAP_PILE);
    /**
     * Each block item uses the same id string as its block, so the item and the block share one
     * registry name.
     */
    public static final RegistryObject<Item> KATCHIN_ORE = block("katchin_ore", WorkBlocks.KATCHIN_ORE);
    public static final RegistryObject<Item> DEEPSLATE_KATCHIN_ORE = block("deepslate_katchin_ore", WorkBlocks.DEEPSLATE_KATCHIN_ORE);
    public static final RegistryObject<Item> ENERGY_CRYSTAL_ORE = block("energy_crystal_ore", WorkBlocks.ENERGY_CRYSTAL_ORE);
    public static final RegistryObject<Item> ALIEN_ORE = block("alien_ore", WorkBlocks.ALIEN_ORE);

    // ── 创造模式物品栏页 ──────────────────────────────────────────────

    /** 物品栏页：先按注册顺序列出本类物品，再列额外条目。 */
    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("evsatec", () ->
            CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.evsatec"))
                    .m_257737_(() -> new ItemStack(CAPSULE_BATTERY.get()))
                    .m_257501_((params, output) -> {
                        // ORDER is read each time the tab contents are built. The tab itself is
                        // registered through TABS directly and not through reg(), so it never
                        // appears in ORDER.
                        for (RegistryObject<? extends Item> ro : ORDER) {
                            output.m_246326_(ro.get());
                        }
                        // 额外条目可能返回 null，跳过；迭代同步列表须持有其锁。
                        synchronized (EXTRA) {
                            for (Supplier<? extends Item> extra : EXTRA) {
                                // A supplier runs when the contents are built, not when it was
                                // added, so an entry can be added before its item exists.
                                Item item = extra.get();
                                if (item != null) {
                                    output.m_246326_(item);
                                }
                            }
                        }
                    })
                    .m_257652_());

    // ── 注册 ──────────────────────────────────────────────────────────

    private static RegistryObject<Item> item(String id, Rarity rarity, int stackSize, boolean foil) {
        // Shared builder for plain materials: rarity and stack size go into the properties and
        // foil goes into WorkItem. For example, CAPSULE_BATTERY gets UNCOMMON, 64 and no glint.
        return reg(id, () -> new WorkItem(new Item.Properties().m_41497_(rarity).m_41487_(stackSize), foil));
    }

    private static RegistryObject<Item> block(String id, RegistryObject<Block> block) {
        // Block items get default properties, with no rarity or stack size set here.
        return reg(id, () -> new WorkItem.WorkBlockItem(block.get(), new Item.Properties()));
    }

    private static RegistryObject<Item> reg(String id, Supplier<Item> factory) {
        // Every item path ends here, so ORDER grows in the exact order the fields are declared.
        // ORDER is a plain ArrayList, written only during this class's static initialisation.
        RegistryObject<Item> ro = ITEMS.register(id, factory);
        ORDER.add(ro);
        return ro;
    }
}
