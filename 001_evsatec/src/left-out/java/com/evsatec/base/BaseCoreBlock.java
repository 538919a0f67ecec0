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
 * El nucleo de la base publica. Clic derecho con la mano principal pasa el jugador y la posicion
 * al {@link #hook} en el servidor.
 *
 * Silueta: una peana baja y una columna que se estrecha hacia arriba.
 */
public class BaseCoreBlock extends Block {

    /** Accion del clic derecho en el servidor. Por defecto no hace nada. */
    @FunctionalInterface
    public interface Hook {
        void use(ServerPlayer player, BlockPos pos);
    }

    /**
     * Volatile, so a hook assigned on one thread is seen by the thread that handles clicks. The
     * default does nothing, so clicks before setup have no effect.
     */
    public static volatile Hook hook = (p, pos) -> { };

    // Peana (16 x 4 x 16) + fuste más fino (10 x 6 x 10) + capitel (8 x 6 x 8).
    private static final VoxelShape SHAPE = Shapes.m_83124_(
            Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 4.0D, 16.0D),
            Block.m_49796_(3.0D, 4.0D, 3.0D, 13.0D, 10.0D, 13.0D),
            Block.m_49796_(4.0D, 10.0D, 4.0D, 12.0D, 16.0D, 12.0D));

    public BaseCoreBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // One shape for every state, measured in sixteenths of a block. The capital ends at 16,
        // the full block height.
        return SHAPE;
    }

    /**
     * Clic derecho con la mano principal: en el servidor llama al hook; un fallo del hook se registra
     * en el log sin interrumpir la interaccion.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // Only the main hand reaches the hook, so it runs at most once per click. Other hands get
        // PASS.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The hook only runs when f_46443_ is false and the player is a ServerPlayer.
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            try {
                hook.use(sp, pos);
            } catch (RuntimeException ex) {
                EvsaTec.LOGGER.error("[DB Galaxy] Nucleo de la base en {}: {}", pos, ex.toString());
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Particulas ambientales: una ascendente desde la parte alta y, de vez en cuando, otra algo mas
     * abajo.
     */
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Centred on the block horizontally and at 0.85 of its height.
        double x = pos.m_123341_() + 0.5D;
        double y = pos.m_123342_() + 0.85D;
        double z = pos.m_123343_() + 0.5D;
        // There is a 50% chance per call. The offset is ±0.175 horizontally, the start height is
        // 0.85 to 1.05, and the upward speed is 0.015 to 0.035.
        if (random.m_188501_() < 0.5F) {
            level.m_7106_(ParticleTypes.f_123810_,
                    x + (random.m_188500_() - 0.5D) * 0.35D,
                    y + random.m_188500_() * 0.2D,
                    z + (random.m_188500_() - 0.5D) * 0.35D,
                    0.0D, 0.015D + random.m_188500_() * 0.02D, 0.0D);
        }
        // There is a separate 20% chance. The spread is ±0.3, the start height is y - 0.3 = 0.55,
        // and the upward speed is a fixed 0.02.
        if (random.m_188501_() < 0.2F) {
            level.m_7106_(ParticleTypes.f_175830_,
                    x + (random.m_188500_() - 0.5D) * 0.6D,
                    y - 0.3D,
                    z + (random.m_188500_() - 0.5D) * 0.6D,
                    0.0D, 0.02D, 0.0D);
        }
    }
}
