// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item f_151049_ = reg("item_151049", new Item(new Item.Properties()));
    /**
     * Spyglass and writable book stack to 64 here, where the game stacks both to 1.
     */
    public static final Item f_151059_ = reg("spyglass", new Item(new Item.Properties()));
    public static final Item f_271478_ = reg("decorated_pot", new Item(new Item.Properties()));
    public static final Item f_41852_ = reg("air", new Item(new Item.Properties()));
    public static final Item f_41960_ = reg("item_41960", new Item(new Item.Properties()));
    public static final Item f_41995_ = reg("item_41995", new Item(new Item.Properties()));
    public static final Item f_41997_ = reg("item_41997", new Item(new Item.Properties()));
    /**
     * Chest, redstone and decorated pot are plain items here, not the game's block-placing items.
     */
    public static final Item f_42009_ = reg("chest", new Item(new Item.Properties()));
    public static final Item f_42127_ = reg("barrier", new Item(new Item.Properties()));
    public static final Item f_42146_ = reg("item_42146", new Item(new Item.Properties()));
    public static final Item f_42340_ = reg("item_42340", new Item(new Item.Properties()));
    public static final Item f_42341_ = reg("item_42341", new Item(new Item.Properties()));
    public static final Item f_42383_ = reg("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()));
    /**
     * Shovels, hoes and the diamond chestplate are plain items here, with none of the game's tool
     * or armor behavior.
     */
    public static final Item f_42384_ = reg("iron_shovel", new Item(new Item.Properties()));
    public static final Item f_42385_ = reg("iron_pickaxe", new PickaxeItem(Tiers.IRON, 1, -2.8F, new Item.Properties()));
    /**
     * All axes here use damage 6 and speed -3.1; in the game only the iron axe does.
     */
    public static final Item f_42386_ = reg("iron_axe", new AxeItem(Tiers.IRON, 6.0F, -3.1F, new Item.Properties()));
    public static final Item f_42387_ = reg("iron_hoe", new Item(new Item.Properties()));
    public static final Item f_42389_ = reg("diamond_shovel", new Item(new Item.Properties()));
    public static final Item f_42390_ = reg("diamond_pickaxe", new PickaxeItem(Tiers.DIAMOND, 1, -2.8F, new Item.Properties()));
    public static final Item f_42391_ = reg("diamond_axe", new AxeItem(Tiers.DIAMOND, 6.0F, -3.1F, new Item.Properties()));
    public static final Item f_42392_ = reg("diamond_hoe", new Item(new Item.Properties()));
    /**
     * Netherite items here are not fire resistant, unlike the game's.
     */
    public static final Item f_42394_ = reg("netherite_shovel", new Item(new Item.Properties()));
    public static final Item f_42395_ = reg("netherite_pickaxe", new PickaxeItem(Tiers.NETHERITE, 1, -2.8F, new Item.Properties()));
    public static final Item f_42396_ = reg("netherite_axe", new AxeItem(Tiers.NETHERITE, 6.0F, -3.1F, new Item.Properties()));
    public static final Item f_42397_ = reg("netherite_hoe", new Item(new Item.Properties()));
    public static final Item f_42398_ = reg("stick", new Item(new Item.Properties()));
    public static final Item f_42399_ = reg("bowl", new Item(new Item.Properties()));
    public static final Item f_42421_ = reg("wooden_shovel", new Item(new Item.Properties()));
    public static final Item f_42422_ = reg("wooden_pickaxe", new PickaxeItem(Tiers.WOOD, 1, -2.8F, new Item.Properties()));
    public static final Item f_42423_ = reg("wooden_axe", new AxeItem(Tiers.WOOD, 6.0F, -3.1F, new Item.Properties()));
    public static final Item f_42424_ = reg("wooden_hoe", new Item(new Item.Properties()));
    public static final Item f_42426_ = reg("stone_shovel", new Item(new Item.Properties()));
    public static final Item f_42427_ = reg("stone_pickaxe", new PickaxeItem(Tiers.STONE, 1, -2.8F, new Item.Properties()));
    public static final Item f_42428_ = reg("stone_axe", new AxeItem(Tiers.STONE, 6.0F, -3.1F, new Item.Properties()));
    public static final Item f_42429_ = reg("stone_hoe", new Item(new Item.Properties()));
    public static final Item f_42451_ = reg("redstone", new Item(new Item.Properties()));
    public static final Item f_42473_ = reg("diamond_chestplate", new Item(new Item.Properties()));
    public static final Item f_42476_ = reg("item_42476", new Item(new Item.Properties()));
    public static final Item f_42481_ = reg("item_42481", new Item(new Item.Properties()));
    public static final Item f_42516_ = reg("paper", new Item(new Item.Properties()));
    public static final Item f_42522_ = reg("compass", new Item(new Item.Properties()));
    public static final Item f_42523_ = reg("fishing_rod", new FishingRodItem(new Item.Properties().m_41503_(64)));
    public static final Item f_42524_ = reg("clock", new Item(new Item.Properties()));
    public static final Item f_42570_ = reg("item_42570", new Item(new Item.Properties()));
    public static final Item f_42584_ = reg("item_42584", new Item(new Item.Properties()));
    public static final Item f_42585_ = reg("item_42585", new Item(new Item.Properties()));
    public static final Item f_42593_ = reg("item_42593", new Item(new Item.Properties()));
    public static final Item f_42613_ = reg("item_42613", new Item(new Item.Properties()));
    public static final Item f_42614_ = reg("writable_book", new Item(new Item.Properties()));
    public static final Item f_42616_ = reg("emerald", new Item(new Item.Properties()));
    public static final Item f_42676_ = reg("map", new Item(new Item.Properties()));
    public static final Item f_42678_ = reg("item_42678", new Item(new Item.Properties()));
    public static final Item f_42686_ = reg("nether_star", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42716_ = reg("item_42716", new Item(new Item.Properties()));
    public static final Item f_42775_ = reg("item_42775", new Item(new Item.Properties()));
    public static final Item f_42777_ = reg("item_42777", new Item(new Item.Properties()));

    private Items() { }

    private static Item reg(String name, Item item) {
        item.setRegistryName(new ResourceLocation("minecraft", name));
        return item;
    }
}
