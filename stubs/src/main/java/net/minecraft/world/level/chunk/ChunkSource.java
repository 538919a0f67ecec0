// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) { this.level = level; }

    public Level level() { return level; }

    @Nullable public LevelChunk m_7131_(int x, int z) { return new LevelChunk(level, new net.minecraft.world.level.ChunkPos(x, z)); }
}
