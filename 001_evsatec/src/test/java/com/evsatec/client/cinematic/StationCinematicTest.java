/*
 * Checks that using a table block near the player starts the workbench station cinematic on the
 * table camera, and that closing the crafting screen ends it. The test places the block on the
 * client level two blocks from the player, posts the right-click event, then opens the crafting
 * screen. Three ticks pass before each round of checks. Finally the position is overwritten and no
 * new session errors are allowed.
 */
package com.evsatec.client.cinematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

class StationCinematicTest {
    @BeforeAll
    static void pastTheTranslatorPrompt() {
        Game.pastTheTranslatorPrompt();
    }

    @Test
    void aCraftingTableUsedNearbyGetsTheTableCameraUntilTheScreenCloses() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        var player = game.player();
        BlockPos table = player.m_20183_().m_7918_(2, 0, 0);
        Game.mc().f_91073_.m_7731_(table, Blocks.f_50091_.m_49966_(), 3);

        // The event is posted straight to the Forge bus and the screen is opened afterwards. The
        // three ticks that follow let the cinematic pick both up.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, Game.mc().f_91073_, InteractionHand.MAIN_HAND, table));
        var inv = player.m_150109_();
        Game.mc().m_91152_(new CraftingScreen(new CraftingMenu(2, inv), inv, Component.m_237115_("container.crafting")));
        game.ticks(3);

        assertTrue(StationCinematic.active(StationCinematic.Kind.WORKBENCH));
        assertEquals(table, StationCinematic.station());
        assertEquals(StationCinematic.Shot.TABLE, StationCinematic.currentShot());

        Game.closeScreen();
        game.ticks(3);
        assertFalse(StationCinematic.active(StationCinematic.Kind.WORKBENCH));
        // Writes another block state over the table position once the checks have passed.
        Game.mc().f_91073_.m_7731_(table, Blocks.f_50016_.m_49966_(), 3);
        assertEquals(errors, game.errors());
    }
}
