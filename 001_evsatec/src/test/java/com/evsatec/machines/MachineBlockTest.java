/*
 * Places a gravity chamber by using its item on a floor position as the test player and checks two
 * MachineHooks callbacks. The placed callback receives the machine type and position after a
 * successful placement. A placement callback that returns false makes the use return FAIL and
 * leaves the spot and the position above it empty. Both hooks are reset in finally, and every
 * position the placed hook recorded is cleared.
 */
package com.evsatec.machines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

class MachineBlockTest {
    /**
     * Puts a fresh chamber item in the main hand, uses it on the UP face of floor, and empties the
     * hand again in finally. It returns the result of the item use.
     */
    private static InteractionResult place(BlockPos floor) {
        ServerPlayer player = Game.serverPlayer();
        ItemStack item = new ItemStack(MachineBlocks.item(MachineType.GRAVITY_CHAMBER).get());
        player.m_8061_(EquipmentSlot.MAINHAND, item);
        try {
            BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false);
            return item.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        } finally {
            player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
    }

    @Test
    void placingAMachineRunsThePlacedHookAndARefusalKeepsTheSpotEmpty() {
        Game.session();
        ServerLevel level = Game.serverPlayer().m_284548_();
        BlockPos floor = new BlockPos(20, 69, 20);
        List<MachineType> placed = new ArrayList<>();
        List<BlockPos> at = new ArrayList<>();
        MachineHooks.placed = (p, l, pos, type, be) -> { placed.add(type); at.add(pos); };
        try {
            place(floor);
            assertEquals(List.of(MachineType.GRAVITY_CHAMBER), placed);
            // The block at the position the hook reported must be a MachineBlock, so the reported
            // position is where the machine stands.
            assertInstanceOf(MachineBlock.class, level.m_8055_(at.get(0)).m_60734_());

            MachineHooks.placement = (p, l, pos, type) -> false;
            // A second floor four blocks away keeps the refused attempt clear of the first
            // machine.
            BlockPos other = new BlockPos(24, 69, 20);
            assertEquals(InteractionResult.FAIL, place(other));
            // The spot and the position above it must both be empty.
            assertTrue(level.m_8055_(other).m_60795_() && level.m_8055_(other.m_7494_()).m_60795_(),
                    "a refused machine is not placed");
        } finally {
            MachineHooks.placed = (p, l, pos, type, be) -> {};
            MachineHooks.placement = (p, l, pos, type) -> true;
            // Only positions the placed hook reported are cleared, and a refused placement records
            // none.
            at.forEach(p -> level.m_7471_(p, false));
        }
    }
}
