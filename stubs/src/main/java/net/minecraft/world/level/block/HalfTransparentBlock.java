// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class HalfTransparentBlock extends Block {
    protected HalfTransparentBlock(BlockBehaviour.Properties p) { super(p); }

    public boolean m_6104_(BlockState state, BlockState neighbor, Direction face) { return neighbor.m_60713_(this) || super.m_6104_(state, neighbor, face); }
}
