// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    default boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }

    int m_6924_(Heightmap.Types type, int x, int z);

    default boolean m_45527_(BlockPos pos) { return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()); }

    default int m_45524_(BlockPos pos, int skyDarken) { return m_45527_(pos) ? 15 - skyDarken : Math.max(0, m_7146_(pos)); }

    default int m_46803_(BlockPos pos) { return m_45524_(pos, 0); }

    /**
     * Always true here; the game checks whether the chunk is loaded.
     */
    default boolean m_46749_(BlockPos pos) { return true; }

    boolean m_5776_();
}
