// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos f_187604_;

    protected ChunkAccess(ChunkPos pos) { this.f_187604_ = pos; }

    public abstract int m_5885_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z);
}
