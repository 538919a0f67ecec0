/*
 * A dungeon arena wall block that differs from a plain Block only through four overrides. It
 * compares itself with neighbouring states, returns fixed answers to two per-position queries, and
 * now and then emits a particle.
 */
package com.evsatec.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Muro de la arena de mazmorra. */
public class DungeonBarrierBlock extends Block {

    public DungeonBarrierBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_6104_(BlockState stairShape, BlockState neighbor, Direction face) {
        // Returns true whenever the neighbour state is this same block, without asking the
        // superclass. Any other neighbour falls back to the inherited answer.
        return neighbor.m_60713_(this) || super.m_6104_(stairShape, neighbor, face);
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A particle is added only when the draw with bound 10 returns 0. It is placed at the
        // block's corner plus three separate random offsets.
        if (random.m_188503_(10) == 0) {
            level.m_7106_(ParticleTypes.f_175830_,
                    pos.m_123341_() + random.m_188500_(), pos.m_123342_() + random.m_188500_(),
                    pos.m_123343_() + random.m_188500_(), 0, 0, 0);
        }
    }
}
