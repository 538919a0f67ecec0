/*
 * Relic block that passes a player's claim to a replaceable static hook and draws particles around
 * its gem. Both the use method (main hand only) and the attack method call hook.claim, but only
 * when the level's side flag is false and the player is a ServerPlayer. Any RuntimeException
 * thrown by the hook is logged with the block position and goes no further. Until other code
 * assigns hook, the default returns false and has no effect.
 */
package com.evsatec.events;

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
 * Bloque de reliquia: una gema sobre una peana. Al usarlo o golpearlo en el servidor, el
 * jugador la reclama a través de {@link Hook#claim}.
 */
public class RelicBlock extends Block {

    /** Callback que se invoca cuando un jugador reclama la reliquia. */
    @FunctionalInterface
    public interface Hook {
        boolean claim(ServerPlayer player, BlockPos pos);
    }

    /**
     * volatile, so an assignment made on one thread becomes visible to the thread that later reads
     * hook; both callers ignore the boolean that claim returns.
     */
    public static volatile Hook hook = (player, pos) -> false;

    // AABB del bloque: peana ancha abajo, fuste y gema.
    private static final VoxelShape SHAPE = Shapes.m_83124_(
            Block.m_49796_(2, 0, 2, 14, 3, 14),
            Block.m_49796_(5, 3, 5, 11, 6, 11),
            Block.m_49796_(4, 6, 4, 12, 12, 12));

    public RelicBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same combined shape is returned for every state and position.
        return SHAPE;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        // Any other hand returns PASS, so the hook runs only for the main-hand call of a use.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            try {
                hook.claim(sp, pos);
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.error("[DB Galaxy] Reliquia en {}: {}", pos, e.toString());
            }
        }
        // The result depends only on the level's side flag, not on whether the claim succeeded or
        // threw.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            try {
                hook.claim(sp, pos);
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.error("[DB Galaxy] Reliquia en {}: {}", pos, e.toString());
            }
        }
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Centre of the block raised by 0.7, so effects start near the gem; for example, pos (10,
        // 64, -3) gives (10.5, 64.7, -2.5).
        double x = pos.m_123341_() + 0.5, y = pos.m_123342_() + 0.7, z = pos.m_123343_() + 0.5;

        // Partículas ascendentes alrededor de la gema.
        if (random.m_188501_() < 0.60F) {
            // On about 60% of calls, one particle spawns within ±0.2 of the centre horizontally
            // and 0 to 0.3 above it, with an upward speed of 0.02 to 0.05.
            level.m_7106_(ParticleTypes.f_123810_,
                    x + (random.m_188500_() - 0.5) * 0.4, y + random.m_188500_() * 0.3,
                    z + (random.m_188500_() - 0.5) * 0.4, 0,
                    0.02 + random.m_188500_() * 0.03, 0);
        }
        // Partícula ocasional sobre la gema.
        if (random.m_188501_() < 0.25F) {
            // On about a quarter of calls, one more particle spawns 0.6 above the centre, with a
            // sideways spread of up to ±0.75 and -0.4 as its vertical argument.
            level.m_7106_(ParticleTypes.f_123809_,
                    x, y + 0.6, z,
                    (random.m_188500_() - 0.5) * 1.5, -0.4, (random.m_188500_() - 0.5) * 1.5);
        }
    }
}
