// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;
import net.minecraft.core.Direction;

public class BannerItem extends StandingAndWallBlockItem {
    public BannerItem(Block standing, Block wall, Item.Properties p) { super(standing, wall, p, Direction.DOWN); }

    public DyeColor m_40545_() { return DyeColor.WHITE; }
}
