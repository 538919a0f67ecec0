/*
 * A dungeon portal block that forwards main-hand clicks on the server to the replaceable
 * DungeonHooks.gate callback, and draws decorative particles around itself. If the callback throws
 * a RuntimeException, it is logged with the position and swallowed, so the click still returns its
 * usual result.
 */
package com.evsatec.dungeon;

import com.evsatec.EvsaTec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.phys.BlockHitResult;

import org.joml.Vector3f;

/** Portal de mazmorra: el clic en el servidor se delega en {@link DungeonHooks#gate}. */
public class DungeonGateBlock extends Block {

    /**
     * Built once and shared by every gate. It holds an RGB colour of 0.75, 0.35, 1.0 with scale
     * 1.4.
     */
    private static final DustParticleOptions DUST =
            new DustParticleOptions(new Vector3f(0.75F, 0.35F, 1.0F), 1.4F);

    public DungeonGateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand clicks pass straight through, so a single click runs the hook at most once
        // rather than once per hand.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The hook needs server-side level and player types. When either check fails, only the
        // result below is returned.
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            try {
                DungeonHooks.gate.use(serverPlayer, serverLevel, pos);
            } catch (RuntimeException e) { // un portal estropeado no mata el clic
                EvsaTec.LOGGER.error("[DB Galaxy] Portal de mazmorra en {}: {}", pos, e.toString());
            }
        }
        // The returned result depends only on level.f_46443_, never on what the hook did or
        // whether it threw.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        double x = pos.m_123341_() + 0.5, y = pos.m_123342_() + 0.5, z = pos.m_123343_() + 0.5;
        for (int i = 0; i < 3; i++) {
            double a = random.m_188500_() * Math.PI * 2;
            // The radius is 0.6 plus up to 1.2 times a random draw. For example, a draw of 0.5
            // gives 1.2 blocks from the centre, at the angle chosen on the line above.
            double r = 0.6 + random.m_188500_() * 1.2;
            level.m_7106_(ParticleTypes.f_123789_, x + Math.cos(a) * r,
                    y + random.m_188500_() * 2.2, z + Math.sin(a) * r, 0, 0.02, 0);
        }
        // The dust and the final particle use independent draws with bounds 3 and 12. A single
        // call may therefore add neither, one or both.
        if (random.m_188503_(3) == 0) {
            level.m_7106_(DUST, x + random.m_188583_() * 0.3, y + 0.8 + random.m_188500_(),
                    z + random.m_188583_() * 0.3, 0, 0, 0);
        }
        if (random.m_188503_(12) == 0) {
            level.m_7106_(ParticleTypes.f_123810_, x, y + 1.6, z, random.m_188583_() * 0.02, 0.05, random.m_188583_() * 0.02);
        }
    }
}
