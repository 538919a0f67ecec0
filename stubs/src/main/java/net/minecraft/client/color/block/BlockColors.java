// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.color.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    /** The tint of the block; the stand-in has no tinted blocks (-1 = no tint). */
    public int m_92577_(BlockState state, @Nullable Level level, @Nullable BlockPos pos, int tintIndex) {
        return -1;
    }
}
