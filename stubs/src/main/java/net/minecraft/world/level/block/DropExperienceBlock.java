// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class DropExperienceBlock extends Block {
    /**
     * Stored but never dropped, unlike the game.
     */
    private final IntProvider xpRange;

    public DropExperienceBlock(BlockBehaviour.Properties p) { this(p, UniformInt.m_146622_(0, 0)); }

    public DropExperienceBlock(BlockBehaviour.Properties p, IntProvider xpRange) { super(p); this.xpRange = xpRange; }
}
