// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;
import net.minecraft.core.Direction;

public class StandingAndWallBlockItem extends BlockItem {
    protected final Block f_43246_;

    public StandingAndWallBlockItem(Block standing, Block wall, Item.Properties p, Direction attachment) { super(standing, p); this.f_43246_ = wall; }
}
