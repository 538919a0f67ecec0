// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DoorBlock extends Block {
    protected DoorBlock(BlockBehaviour.Properties p) { super(p); }
}
