/*
 * Places a lost relic block and checks that a main-hand use and a hit on it each call the static
 * RelicBlock hook with the block position, while an off-hand use calls nothing. A hook that throws
 * is caught inside the block, which still answers the use with CONSUME. The finally block puts
 * back a hook that returns false and removes the block.
 */
package com.evsatec.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

class RelicBlockTest {
    @Test
    void usingOrHittingTheRelicClaimsItAndAFailingClaimIsSwallowed() {
        Game.session();
        ServerPlayer player = Game.serverPlayer();
        ServerLevel level = player.m_284548_();
        BlockPos pos = new BlockPos(7, 70, 7);
        level.m_7731_(pos, EventBlocks.LOST_RELIC.get().m_49966_(), 3);
        BlockState relic = level.m_8055_(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        List<BlockPos> claimed = new ArrayList<>();
        RelicBlock.hook = (p, at) -> claimed.add(at);
        try {
            relic.m_60664_(level, player, InteractionHand.MAIN_HAND, hit);
            relic.m_60664_(level, player, InteractionHand.OFF_HAND, hit);
            // The hit is sent to the block itself with the stored state. It supplies the second
            // claim in the list.
            relic.m_60734_().m_6256_(relic, level, pos, player);
            assertEquals(List.of(pos, pos), claimed, "main-hand use and a hit claim; the off hand passes");

            RelicBlock.hook = (p, at) -> { throw new IllegalStateException("event over"); };
            // The exception from the hook never reaches the test, and the use result stays
            // CONSUME.
            assertEquals(InteractionResult.CONSUME, relic.m_60664_(level, player, InteractionHand.MAIN_HAND, hit));
        } finally {
            // The hook returns a boolean, as the recorder's List.add call above does, so the reset
            // value returns false.
            RelicBlock.hook = (p, at) -> false;
            level.m_7471_(pos, false);
        }
    }
}
