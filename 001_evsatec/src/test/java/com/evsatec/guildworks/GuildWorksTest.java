/*
 * Exercises the guild works content in a test session: eating a guild dish, the lifetime of a
 * patrol worker spawned without a controller, and a crop grown on galactic soil and then
 * harvested. Each test saves the current static GuildWorksHooks callback, swaps in a recorder, and
 * puts the saved callback back in finally. The crop test also clears the two blocks it set.
 */
package com.evsatec.guildworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

class GuildWorksTest {
    @Test
    void eatingAGuildDishTellsTheServersFoodHookWhichDish() {
        Game.session();
        ServerPlayer player = Game.serverPlayer();
        List<String> eaten = new ArrayList<>();
        // The previous hook is kept rather than replaced with a no-op, so whatever the session
        // installed is restored.
        GuildWorksHooks.Eat before = GuildWorksHooks.eat;
        // Records kind and id joined by a colon. Only the id part is checked below, because this
        // test does not fix the kind value.
        GuildWorksHooks.eat = (p, stack, kind, id) -> eaten.add(kind + ":" + id);
        try {
            ItemStack curry = new ItemStack(GuildWorks.dish("saiyan_curry"));
            curry.m_41720_().m_5922_(curry, player.m_9236_(), player);
        } finally {
            GuildWorksHooks.eat = before;
        }

        assertEquals(1, eaten.size());
        assertTrue(eaten.get(0).endsWith(":saiyan_curry"), eaten.get(0));
    }

    @Test
    void aPatrolWorkerWithoutAControllerLeavesAfterFortyServerTicks() {
        Main.Session game = Game.session();
        ServerLevel level = (ServerLevel) Game.serverPlayer().m_9236_();
        PatrolWorkerEntity worker = GuildWorks.PATROL_WORKER.get().m_20615_(level);
        level.m_7967_(worker);
        // After 40 ticks the worker is still there; one more tick removes it and the level can no
        // longer find it by id. Together these pin the lifetime to exactly forty server ticks.
        game.ticks(40);
        assertFalse(worker.m_213877_());

        game.tick();
        assertTrue(worker.m_213877_());
        assertNull(level.m_6815_(worker.m_19879_()));
    }

    @Test
    void aCropOnGalacticSoilGrowsWithRandomTicksAndItsHarvestReachesTheServer() {
        Game.session();
        ServerPlayer player = Game.serverPlayer();
        ServerLevel level = (ServerLevel) player.m_9236_();
        BlockPos crop = new BlockPos(60, 65, 60);
        GuildCropBlock block = (GuildCropBlock) GuildWorks.crop("ki_fruit");
        // The soil is written before the crop, so the crop state goes in with the soil already in
        // place.
        level.m_7731_(crop.m_7495_(), GuildWorks.GALACTIC_SOIL.get().m_49966_(), 3);
        level.m_7731_(crop, block.m_49966_(), 3);
        // A fixed seed of 42 makes the growth sequence the same on every run.
        RandomSource random = RandomSource.m_216335_(42L);
        List<String> harvested = new ArrayList<>();
        GuildWorksHooks.Harvest before = GuildWorksHooks.harvest;
        GuildWorksHooks.harvest = (p, l, pos, state, id) -> harvested.add(id);
        try {
            // Random ticks are applied directly, at most 200, and the loop stops as soon as the
            // crop reports it is ripe. The assert after the loop fails if 200 ticks were not
            // enough.
            for (int i = 0; i < 200 && !block.m_52307_(level.m_8055_(crop)); i++) {
                block.m_213898_(level.m_8055_(crop), level, crop, random);
            }
            assertTrue(block.m_52307_(level.m_8055_(crop)), "the crop ripens on galactic soil");

            // Using the ripe crop with the main hand is what sends the harvest to the hook,
            // together with the crop's id.
            level.m_8055_(crop).m_60664_(level, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(crop), Direction.UP, crop, false));
            assertEquals(List.of("ki_fruit"), harvested);
        } finally {
            GuildWorksHooks.harvest = before;
            // Both the crop position and the soil position are reset to the same default block
            // state.
            level.m_7731_(crop, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(crop.m_7495_(), Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
