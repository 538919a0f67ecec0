/*
 * Defines a small block with a fixed, uneven three-box outline that can exist only while the block
 * below passes an m_60783_ check on its upward face. m_5940_ returns the same shape for every
 * state. m_7898_ runs the check on the block below. m_7417_ reuses that check when a neighbour
 * update comes from below, and if it fails, returns the default state of Blocks.f_50016_ in place
 * of the pile.
 */
package com.evsatec.work;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

/**
 * 废金属堆方块。
 *
 * <ul>
 *   <li>{@link #SHAPE} 异形：底座 14×4×14（y 0-4），上叠 10×4×11（y 4-8）与 6×3×6（y 8-11），
 *       顶面不平的一小堆</li>
 *   <li>{@link #m_7898_} canSurvive：下方方块顶面坚实才能存在</li>
 *   <li>{@link #m_7417_} 下方失去支撑时变为空气</li>
 * </ul>
 */
public class ScrapPileBlock extends Block {

    /**
     * Built once and shared by every instance and state. The base spans 1 to 15 on x and z,
     * leaving one unit free at each edge, and the upper boxes narrow as y rises to 11.
     */
    private static final VoxelShape SHAPE =
            Shapes.m_83124_(
                    Block.m_49796_(1, 0, 1, 15, 4, 15),
                    // 底座 14×4×14
                    Block.m_49796_(3, 4, 2, 13, 8, 13),
                    // 叠 10×4×11
                    Block.m_49796_(5, 8, 4, 11, 11, 10));
    // 叠 6×3×6

    public ScrapPileBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public @NotNull VoxelShape m_5940_(
            @NotNull BlockState state,
            @NotNull BlockGetter level,
            @NotNull BlockPos pos,
            @NotNull CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public boolean m_7898_(
            @NotNull BlockState state, @NotNull LevelReader level, @NotNull BlockPos pos) {
        // Survival depends only on this position and its upward face; the pile's own state plays
        // no part.
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    /** 下方方块变化且不再能支撑时变为空气。 */
    @Override
    public @NotNull BlockState m_7417_(
            @NotNull BlockState state,
            @NotNull Direction facing,
            @NotNull BlockState facingState,
            @NotNull LevelAccessor level,
            @NotNull BlockPos pos,
            @NotNull BlockPos facingPos) {
        // Only an update arriving from below re-runs the survival test. A change to any other
        // neighbour goes to the superclass, so here only a change to the block below can remove
        // the pile.
        if (facing == Direction.DOWN && !m_7898_(state, level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, facing, facingState, level, pos, facingPos);
    }
}
