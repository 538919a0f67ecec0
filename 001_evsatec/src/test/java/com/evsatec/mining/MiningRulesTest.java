/*
 * Covers the mining content for the shared test player: drinking a miner tonic, the harvest check
 * on meteoric iron ore, and harvesting that ore with a fully levelled space pickaxe. The harvest
 * check is tested by posting Forge's HarvestCheck event on the event bus, so the listener that
 * answers it must already be registered. Each test resets the hand, hook or inventory it changed
 * in finally.
 */
package com.evsatec.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

class MiningRulesTest {
    @Test
    void drinkingATonicGivesSpaceRushAndUsesTheBrew() {
        ServerPlayer player = Game.serverPlayer();
        ItemStack tonic = new ItemStack(MiningItems.MINER_TONIC.get(), 2);
        // A stack of 2 is used so the test can see that exactly one brew is consumed.
        tonic.m_41720_().m_5922_(tonic, player.m_9236_(), player);
        MobEffectInstance rush = player.m_21124_(MiningRegistry.SPACE_RUSH.get());
        assertNotNull(rush);
        // The effect must be present with 0 from this getter, and the stack must drop from 2 to 1.
        assertEquals(0, rush.m_19564_());
        assertEquals(1, tonic.m_41613_());
    }

    @Test
    void onlyTheSpacePickaxeHarvestsAsteroidOre() {
        ServerPlayer player = Game.serverPlayer();
        BlockState ore = MiningBlocks.METEORIC_IRON_ORE.get().m_49966_();
        try {
            player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            // With a bare hand the event starts with canHarvest true, so the listener must switch
            // it off. In the pickaxe case below it starts false, so the listener must switch it
            // on.
            PlayerEvent.HarvestCheck bare = new PlayerEvent.HarvestCheck(player, ore, true);
            MinecraftForge.EVENT_BUS.post(bare);
            assertFalse(bare.canHarvest());

            player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MiningItems.SPACE_PICKAXE.get()));
            PlayerEvent.HarvestCheck pick = new PlayerEvent.HarvestCheck(player, ore, false);
            MinecraftForge.EVENT_BUS.post(pick);
            assertTrue(pick.canHarvest());
        } finally {
            player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
    }

    @Test
    void aHarvestWithAnAutoPickupPickaxeFillsTheInventoryAndReportsIt() {
        ServerPlayer player = Game.serverPlayer();
        ServerLevel level = player.m_284548_();
        BlockPos pos = new BlockPos(30, 70, 30);
        BlockState ore = MiningBlocks.METEORIC_IRON_ORE.get().m_49966_();
        ItemStack pick = new ItemStack(MiningItems.SPACE_PICKAXE.get());
        // The pickaxe is set to MiningSettings.MAX_LEVEL, the level at which this test expects the
        // ore to go straight into the inventory.
        SpacePickaxeItem.setLevel(pick, MiningSettings.MAX_LEVEL);
        List<BlockPos> harvested = new ArrayList<>();
        MiningHooks.harvest = (p, at, state, tool) -> harvested.add(at);
        try {
            level.m_7731_(pos, ore, 3);
            // The block is written and then cleared again before the block's harvest handler is
            // called with the player and the pick.
            level.m_7471_(pos, false);
            ore.m_60734_().m_6240_(level, player, pos, ore, null, pick);
            assertEquals(List.of(pos), harvested);
            assertTrue(player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(MiningItems.METEORIC_IRON_ORE.get())),
                    "the ore went straight into the inventory");
        } finally {
            MiningHooks.harvest = (p, at, state, tool) -> {};
            // Every inventory slot holding the ore is emptied so later tests do not find it.
            player.m_150109_().f_35974_.replaceAll(s -> s.m_150930_(MiningItems.METEORIC_IRON_ORE.get()) ? ItemStack.f_41583_ : s);
        }
    }
}
