/*
 * A dungeon pillar block with a boolean charged state. Main-hand clicks on the server go to the
 * replaceable DungeonHooks.pillar callback, and the particle effect depends on whether the pillar
 * is charged. This class declares the state and reads it but never sets it to true itself, and the
 * light function in DungeonBlocks also reads it.
 */
package com.evsatec.dungeon;

import com.evsatec.EvsaTec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Pilar de mazmorra con estado {@code charged}; el clic en el servidor se
 * delega en {@link DungeonHooks#pillar}.
 */
public class DungeonPillarBlock extends Block {

    /**
     * Read by the light function in DungeonBlocks, which gives 15 when charged and 6 otherwise.
     */
    public static final BooleanProperty CHARGED = BooleanProperty.m_61465_("charged");

    public DungeonPillarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New pillars start uncharged. This default works only because m_7926_ adds CHARGED to the
        // state definition.
        m_49959_(this.f_49792_.m_61090_().m_61124_(CHARGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this line no state of this block would carry CHARGED, and setting or reading it
        // would fail.
        builder.m_61104_(CHARGED);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand clicks pass, so the hook runs at most once per click.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            // A RuntimeException from the hook is logged with the position and swallowed, so the
            // click still returns the result below.
            try {
                DungeonHooks.pillar.use(serverPlayer, serverLevel, pos);
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.error("[DB Galaxy] Pilar de mazmorra en {}: {}", pos, e.toString());
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Uncharged pillars add a particle only when the bound-4 draw returns 0. It sits just
        // above the top face at a random horizontal spot, and the method returns early so the
        // charged effect is skipped.
        if (!state.m_61143_(CHARGED)) {
            if (random.m_188503_(4) == 0) {
                level.m_7106_(ParticleTypes.f_175830_, pos.m_123341_() + random.m_188500_(),
                        pos.m_123342_() + 1.05, pos.m_123343_() + random.m_188500_(), 0, 0.05, 0);
            }
            return;
        }
        // Cargado: columna de partículas que sube desde la cima.
        level.m_7106_(ParticleTypes.f_123810_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.1,
                pos.m_123343_() + 0.5, random.m_188583_() * 0.01, 0.12, random.m_188583_() * 0.01);
    }
}
