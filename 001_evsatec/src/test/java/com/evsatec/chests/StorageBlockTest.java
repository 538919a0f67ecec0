/*
 * Tests storage blocks directly in the server level of the test session. The first test places a
 * wooden chest, fills two slots through its item-handler capability, reads the comparator output
 * and breaks the block to count the dropped item entities. The second uses an upgrade item on an
 * iron chest, expecting FAIL with the default StorageHooks.useItem and CONSUME once the hook is
 * replaced. It then restores the hook, the main hand and the block.
 */
package com.evsatec.chests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

class StorageBlockTest {
    @Test
    void aPlacedChestTakesItemsFromHoppersReportsItsFillAndDropsThemWhenBroken() {
        Game.session();
        Level level = Game.serverPlayer().m_9236_();
        // The two tests use separate positions, x 40 and x 42, so a block left by one cannot meet
        // the other.
        BlockPos pos = new BlockPos(40, 64, 40);
        BlockState state = StorageBlocks.block(StorageTier.WOOD).m_49966_();

        level.m_7731_(pos, state, 3);
        StorageBlockEntity be = assertInstanceOf(StorageBlockEntity.class, level.m_7702_(pos));
        IItemHandler handler = be.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElse(null);
        // The capability exposes exactly the tier's slot count.
        assertEquals(StorageTier.WOOD.slots(), handler.getSlots(), "the unlocked slots of a wooden chest");
        // An empty chest gives a comparator reading of 0.
        assertEquals(0, state.m_60734_().m_6782_(state, level, pos));

        // insertItem returns what did not fit; an empty remainder means the whole 64-item stack
        // went into the slot.
        assertTrue(handler.insertItem(0, new ItemStack(Items.f_42616_, 64), false).m_41619_());
        assertTrue(handler.insertItem(1, new ItemStack(Items.f_42616_, 64), false).m_41619_());
        assertTrue(state.m_60734_().m_6782_(state, level, pos) > 0, "the comparator reads the fill");

        // Item entities already in the level are counted first, so the difference is only what the
        // break adds: two filled slots give exactly 2.
        long dropsBefore = level.allEntities().stream().filter(e -> e instanceof ItemEntity).count();
        level.m_46953_(pos, false, null);
        long drops = level.allEntities().stream().filter(e -> e instanceof ItemEntity).count() - dropsBefore;
        assertEquals(2, drops, "both stacks fall out of the broken chest");
    }

    @Test
    void usingAnUpgradeOnAChestIsDeclinedUntilTheServersHookInstallsIt() {
        Game.session();
        ServerPlayer player = Game.serverPlayer();
        Level level = player.m_9236_();
        BlockPos pos = new BlockPos(42, 64, 40);
        level.m_7731_(pos, StorageBlocks.block(StorageTier.IRON).m_49966_(), 3);
        ItemStack upgrade = new ItemStack(StorageBlocks.upgradeItem(UpgradeType.values()[0]));
        player.m_8061_(EquipmentSlot.MAINHAND, upgrade);
        UseOnContext use = new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        List<BlockPos> asked = new ArrayList<>();
        // The shared static hook is saved so the finally block can put it back for other tests.
        StorageHooks.UseItem before = StorageHooks.useItem;
        try {
            assertEquals(InteractionResult.FAIL, upgrade.m_41720_().m_6225_(use), "nothing installs it by default");
            // The replacement only records the clicked position, which is enough for the use to
            // return CONSUME.
            StorageHooks.useItem = (p, l, at, stack) -> asked.add(at);
            assertEquals(InteractionResult.CONSUME, upgrade.m_41720_().m_6225_(use));
        } finally {
            StorageHooks.useItem = before;
            player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        // Checked after cleanup: the hook was called exactly once, with the chest's position.
        assertEquals(List.of(pos), asked);
    }
}
