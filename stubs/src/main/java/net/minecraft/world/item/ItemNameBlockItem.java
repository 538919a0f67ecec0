// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class ItemNameBlockItem extends BlockItem {
    public ItemNameBlockItem(Block block, Item.Properties p) { super(block, p); }

    public String m_5524_() { return m_41467_(); }
}
