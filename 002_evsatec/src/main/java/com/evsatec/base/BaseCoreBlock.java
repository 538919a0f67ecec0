/*
 * Defines a block whose solid shape is three stacked boxes, whose main-hand use on the server
 * passes the player and position to a swappable static hook, and which emits random particles
 * above its centre. The hook starts as a no-op and is read afresh on each use. Any
 * RuntimeException the hook throws is logged with the position and swallowed, so the use still
 * returns its normal result.
 */
package com.evsatec.base;

import com.evsatec.EvsaTec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The physical base core: a base deck, a central tower and a crystal
 * pedestal on top.
 *
 * Interaction is hooked indirectly: a volatile {@link Hook} fired
 * server-side on a main-hand use.
 */
public class BaseCoreBlock extends Block {

    /** [server] Called with (serverPlayer, corePos) when the base is activated. */
    public static volatile Hook hook = (player, pos) -> {};

    /** Deck, tower and pedestal. */
    private static final VoxelShape SHAPE = Shapes.m_83124_(
            Block.m_49796_(0, 0, 0, 16, 4, 16),        // base deck
            Block.m_49796_(3, 4, 3, 13, 10, 13),       // central command tower
            Block.m_49796_(4, 10, 4, 12, 16, 12));     // crystal pedestal (exposed)

    /**
     * Adds no state of its own; every behaviour below depends only on the static hook and SHAPE.
     */
    public BaseCoreBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // One precomputed union is shared by every state and position, so the shape is never
        // rebuilt per call.
        return SHAPE;
    }

    @Override
    @SuppressWarnings("deprecation")
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Only the main hand can reach the hook; an off-hand use returns PASS before anything
        // runs.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The hook runs only when f_46443_ is false and the player really is a ServerPlayer, which
        // is the type the hook needs.
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            try {
                hook.use(sp, pos);
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.error("[DB Galaxy] Nucleo de la base en {}: {}", pos, e.toString());
            }
        }
        // The same result, chosen by f_46443_, is returned whether the hook ran, was skipped or
        // threw.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** Soft crystal motes — the "something sleeps in there" tell. */
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Both particle kinds start from the block's horizontal centre, 0.85 above its base.
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 0.85;
        double z = pos.m_123343_() + 0.5;

        // The horizontal offset for a draw r is (r - 0.5) * 0.35, so r = 0.9 shifts it by +0.14;
        // the upward speed is 0.015 plus 0.02 times a further draw.
        if (random.m_188501_() < 0.5f) {
            level.m_7106_(ParticleTypes.f_123810_,
                    x + (random.m_188500_() - 0.5) * 0.35, y + random.m_188500_() * 0.2,
                    z + (random.m_188500_() - 0.5) * 0.35, 0, 0.015 + random.m_188500_() * 0.02, 0);
        }
        // This rarer burst uses a lower threshold, starts 0.3 lower than the first, spreads wider
        // by a 0.6 factor and rises at a fixed 0.02.
        if (random.m_188501_() < 0.2f) {
            level.m_7106_(ParticleTypes.f_175830_,
                    x + (random.m_188500_() - 0.5) * 0.6, y - 0.3,
                    z + (random.m_188500_() - 0.5) * 0.6, 0, 0.02, 0);
        }
    }

    @FunctionalInterface
    public interface Hook {
        /**
         * Receives the activating ServerPlayer and the core's position; implementations may throw
         * RuntimeException, which the caller logs.
         */
        void use(ServerPlayer player, BlockPos pos);
    }
}
