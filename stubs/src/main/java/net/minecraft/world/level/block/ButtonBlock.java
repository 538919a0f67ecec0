// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ButtonBlock extends Block {
    protected ButtonBlock(BlockBehaviour.Properties p) { super(p); }
}
