/*
 * Declares the mining module's items as static registry objects. Each one is created through reg,
 * which adds it to MiningRegistry.ITEMS and appends it to TAB_ORDER in declaration order. The
 * factories are suppliers, so no Item is built until Forge runs item registration. Plain materials
 * go through item and block items go through block. The pickaxe, detector and brews call reg
 * directly. MiningRegistry.register calls init to load this class, then walks TAB_ORDER to fill
 * the creative tab.
 */
package com.evsatec.mining;

import com.evsatec.work.WorkItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.RegistryObject;

public final class MiningItems {
    private MiningItems() {}

    /**
     * Must stay declared above every registered field: static initializers run top to bottom and
     * reg appends to this list, so a later declaration would leave it null when the first item
     * registers.
     */
    static final List<RegistryObject<Item>> TAB_ORDER = new ArrayList<>();

    public static final RegistryObject<Item> SPACE_PICKAXE = reg("space_pickaxe",
            () -> new SpacePickaxeItem(new Item.Properties().m_41503_(2400).m_41497_(Rarity.RARE).m_41486_()));
    public static final RegistryObject<Item> ASTEROID_DETECTOR = reg("asteroid_detector",
            () -> new AsteroidDetectorItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<Item> RAW_METEORIC_IRON = item("raw_meteoric_iron", Rarity.COMMON, false);
    public static final RegistryObject<Item> STARDUST = item("stardust", Rarity.COMMON, false);
    public static final RegistryObject<Item> STAR_CRYSTAL = item("star_crystal", Rarity.UNCOMMON, false);
    public static final RegistryObject<Item> COSMIC_ICE_SHARD = item("cosmic_ice_shard", Rarity.UNCOMMON, false);

    /**
     * Built the same way as the materials above, but with WorkItem's foil flag set to true.
     */
    public static final RegistryObject<Item> VOID_GEM = item("void_gem", Rarity.RARE, true);
    public static final RegistryObject<Item> STAR_ALLOY = item("star_alloy", Rarity.RARE, true);

    /**
     * Both brews use MiningBrewItem with the same properties and differ only in the boolean
     * argument.
     */
    public static final RegistryObject<Item> MINER_TONIC = reg("miner_tonic", () ->
            new MiningBrewItem(new Item.Properties().m_41497_(Rarity.UNCOMMON).m_41487_(16), true));
    public static final RegistryObject<Item> FOCUS_BREW = reg("focus_brew", () ->
            new MiningBrewItem(new Item.Properties().m_41497_(Rarity.UNCOMMON).m_41487_(16), false));

    public static final RegistryObject<Item> ASTEROID_ROCK =
            block("asteroid_rock", MiningBlocks.ASTEROID_ROCK);
    public static final RegistryObject<Item> ASTEROID_REGOLITH =
            block("asteroid_regolith", MiningBlocks.ASTEROID_REGOLITH);
    public static final RegistryObject<Item> COMET_ICE = block("comet_ice", MiningBlocks.COMET_ICE);
    public static final RegistryObject<Item> METEORIC_IRON_ORE =
            block("meteoric_iron_ore", MiningBlocks.METEORIC_IRON_ORE);
    public static final RegistryObject<Item> STARDUST_ORE =
            block("stardust_ore", MiningBlocks.STARDUST_ORE);
    public static final RegistryObject<Item> STAR_CRYSTAL_ORE =
            block("star_crystal_ore", MiningBlocks.STAR_CRYSTAL_ORE);
    public static final RegistryObject<Item> COSMIC_ICE_CORE =
            block("cosmic_ice_core", MiningBlocks.COSMIC_ICE_CORE);
    public static final RegistryObject<Item> VOID_GEM_ORE =
            block("void_gem_ore", MiningBlocks.VOID_GEM_ORE);
    public static final RegistryObject<Item> KATCHIN_ASTEROID_ORE =
            block("asteroid_katchin_ore", MiningBlocks.KATCHIN_ASTEROID_ORE);

    /**
     * Has no body; calling it forces class loading, which runs every static field initializer and
     * so registers all items before MiningRegistry attaches ITEMS to the mod bus.
     */
    static void init() {}

    private static RegistryObject<Item> item(String id, Rarity rarity, boolean foil) {
        return reg(id, () -> new WorkItem(new Item.Properties().m_41497_(rarity), foil));
    }

    /**
     * The block is fetched only inside the supplier, when the item is built, so the block
     * RegistryObject need not be resolved when this class loads.
     */
    private static RegistryObject<Item> block(String id, RegistryObject<Block> block) {
        return reg(id, () -> new WorkItem.WorkBlockItem(block.get(), new Item.Properties()));
    }

    /**
     * Registration order and tab order are tied here: the order in which fields call reg is the
     * order in which MiningRegistry adds them to the creative tab.
     */
    private static RegistryObject<Item> reg(String id, Supplier<Item> factory) {
        RegistryObject<Item> ro = MiningRegistry.ITEMS.register(id, factory);
        TAB_ORDER.add(ro);
        return ro;
    }
}
