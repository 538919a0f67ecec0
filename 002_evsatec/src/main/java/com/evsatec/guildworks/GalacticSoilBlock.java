/*
 * A soil block that returns the fixed SHAPE for every state and position, answers true to m_7923_
 * and false to m_7357_ whatever it is asked, and now and then emits particles near its top face.
 * GuildCropBlock accepts any instance of it as ground. GuildWorks registers two of them: the
 * placeable galactic soil and the unbreakable outpost soil.
 */
package com.evsatec.guildworks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Tierra galáctica: sustrato de cultivo con partículas ambientales ocasionales.
 */
public class GalacticSoilBlock extends Block {

    /** Un píxel más baja que un bloque completo. */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 15, 16);

    public GalacticSoilBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public boolean m_7923_(BlockState state) {
        return true;
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Only calls where the random float is below 0.03f emit a particle. The x and z offsets
        // are random within the block, while y is fixed at 0.95, close to the 15-pixel top of
        // SHAPE (15/16 = 0.9375).
        if (random.m_188501_() < 0.03f) {
            level.m_7106_(ParticleTypes.f_123803_,
                    pos.m_123341_() + random.m_188500_(), pos.m_123342_() + 0.95D,
                    pos.m_123343_() + random.m_188500_(), 0.0D, 0.0D, 0.0D);
        }
    }
}
