// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A view of one 16x16 column of its level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) { super(pos); this.level = level; }

    /**
     * Reads the level at the exact position, unlike the game, which masks x and z to this chunk.
     */
    public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); }

    @Nullable public BlockEntity m_7702_(BlockPos pos) { return level.m_7702_(pos); }

    public Map<BlockPos, BlockEntity> m_62954_() { return level.blockEntitiesIn(f_187604_.f_45578_, f_187604_.f_45579_); }

    public int m_5885_(Heightmap.Types type, int x, int z) { return level.m_6924_(type, f_187604_.m_151382_(x & 15), f_187604_.m_151391_(z & 15)) - 1; }
}
