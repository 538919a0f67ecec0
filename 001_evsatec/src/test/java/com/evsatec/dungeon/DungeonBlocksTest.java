/*
 * Drives the dungeon gate and pillar blocks and the scanner and master seal items in a test game
 * session. Each test swaps the static DungeonHooks callbacks it needs for recorders and puts no-op
 * callbacks back in finally. Block clicks go through one helper that writes a state into the
 * player's level and clicks the state read back at that position. The tests check which hooks fire
 * and with which position or player, the light values of the pillar and barrier states, and how a
 * named seal looks.
 */
package com.evsatec.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

class DungeonBlocksTest {
    /**
     * Uses the shared test server player and a hit on the UP face at the given position. The state
     * is read back from the level after it is written, so the click acts on what the level stores
     * rather than on the passed-in state object.
     */
    private static void click(BlockState state, BlockPos pos, InteractionHand hand) {
        ServerPlayer player = Game.serverPlayer();
        ServerLevel level = player.m_284548_();
        level.m_7731_(pos, state, 3);
        level.m_8055_(pos).m_60664_(level, player, hand, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    @Test
    void clickingTheGateAndThePillarRunsTheirHooksWithThePosition() {
        Game.session();
        List<BlockPos> gate = new ArrayList<>();
        List<BlockPos> pillar = new ArrayList<>();
        DungeonHooks.gate = (player, level, pos) -> gate.add(pos);
        DungeonHooks.pillar = (player, level, pos) -> pillar.add(pos);
        try {
            click(DungeonBlocks.GATE.get().m_49966_(), new BlockPos(3, 70, 3), InteractionHand.MAIN_HAND);
            click(DungeonBlocks.PILLAR.get().m_49966_(), new BlockPos(4, 70, 3), InteractionHand.MAIN_HAND);
            // The same pillar is clicked with the off hand, and the assertion below expects this
            // click to add nothing, so the pillar hook reacts only to the main hand.
            click(DungeonBlocks.PILLAR.get().m_49966_(), new BlockPos(4, 70, 3), InteractionHand.OFF_HAND);
        } finally {
            // These are reset to no-op lambdas, not to the callbacks that were there before the
            // test.
            DungeonHooks.gate = (player, level, pos) -> {};
            DungeonHooks.pillar = (player, level, pos) -> {};
        }
        assertEquals(List.of(new BlockPos(3, 70, 3)), gate);
        assertEquals(List.of(new BlockPos(4, 70, 3)), pillar, "the off-hand click passes");
    }

    @Test
    void aChargedPillarShinesBrighter() {
        Game.session();
        BlockState pillar = DungeonBlocks.PILLAR.get().m_49966_();
        // Expected values: 6 for the default pillar state, 15 once CHARGED is true, and 9 for the
        // barrier's default state.
        assertEquals(6, pillar.m_60791_());
        assertEquals(15, pillar.m_61124_(DungeonPillarBlock.CHARGED, true).m_60791_());
        assertEquals(9, DungeonBlocks.BARRIER.get().m_49966_().m_60791_());
    }

    @Test
    void usingTheScannerAndANamedSealRunsTheirHooks() {
        ServerPlayer player = Game.serverPlayer();
        List<ItemStack> scanned = new ArrayList<>();
        List<ServerPlayer> sealed = new ArrayList<>();
        DungeonHooks.scanner = (p, stack) -> scanned.add(stack);
        DungeonHooks.seal = sealed::add;
        ItemStack scanner = new ItemStack(DungeonBlocks.SCANNER.get());
        // The seal carries the master name "roshi". The final asserts expect that name to make the
        // stack glint and to switch its display name to the named translation key.
        ItemStack seal = MasterSealItem.of(DungeonBlocks.MASTER_SEAL.get(), "roshi");
        try {
            // Each item is put in the main hand before it is used, because each use call passes
            // MAIN_HAND.
            player.m_8061_(EquipmentSlot.MAINHAND, scanner);
            scanner.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
            player.m_8061_(EquipmentSlot.MAINHAND, seal);
            seal.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        } finally {
            DungeonHooks.scanner = (p, stack) -> {};
            DungeonHooks.seal = p -> {};
            // The main hand is emptied so the scanner or seal does not carry over to other tests
            // that share this player.
            player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
        assertEquals(List.of(scanner), scanned);
        assertEquals(List.of(player), sealed);
        assertTrue(seal.m_41790_(), "a seal with a master glints");
        // The cast requires the name to stay a translatable component; its key must be the named
        // variant.
        assertEquals("item.evsatec.master_seal.named", ((TranslatableContents) seal.m_41786_().m_214077_()).m_237508_());
    }
}
