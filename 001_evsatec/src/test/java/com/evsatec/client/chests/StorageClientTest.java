/*
 * Checks that a chest screen titled with the mod's storage key is replaced by the paged storage
 * screen, while other titles keep the vanilla screen. A storage state whose id matches the open
 * container lets a page tab send a button click for that page. A state for another id is ignored,
 * so the same click lands on a different tab. Clicks are read from the list kept by the client's
 * game mode, using only the entries added after the click.
 */
package com.evsatec.client.chests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.chests.StorageNetwork;
import com.evsatec.chests.StorageStateS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;

class StorageClientTest {
    @Test
    void theStorageMenuOpensThePagedChestAndAPageTabAsksForThatPage() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        var inv = game.player().m_150109_();
        // Container id 7 must match the first value of the state sent below; a state with any
        // other id is not taken.
        ChestMenu menu = ChestMenu.m_39237_(7, inv);

        Game.mc().m_91152_(new ContainerScreen(menu, inv, Component.m_237115_("evsatec.chests.title")));
        assertInstanceOf(StorageScreen.class, Game.screen());
        StorageNetwork.sendToPlayer(new StorageStateS2C(7, 0, 3, 120, 54, 2, 2, false, new int[] {10, 5, 0}, new int[] {1, -1}),
                Game.serverPlayer());
        game.tick();
        game.frame();
        Game.save("storage-chest");

        List<int[]> clicks = Game.mc().f_91072_.buttonClicks();
        int before = clicks.size();
        // The tab click must add exactly one entry, holding the container id 7 and the value 11.
        Game.click(62, 68);
        assertEquals(before + 1, clicks.size());
        assertArrayEquals(new int[] {7, 11}, clicks.get(before), "page 2 of container 7");
        assertEquals(errors, game.errors());
    }

    @Test
    void anotherTitleKeepsTheVanillaChest() {
        Game.session();
        Game.closeScreen();
        var inv = Game.session().player().m_150109_();

        Game.mc().m_91152_(new ContainerScreen(ChestMenu.m_39237_(8, inv), inv, Component.m_237115_("container.chestDouble")));

        assertEquals(ContainerScreen.class, Game.screen().getClass());
        Game.closeScreen();
    }

    @Test
    void aStateForAnotherContainerIsNotTaken() {
        Main.Session game = Game.session();
        Game.closeScreen();
        var inv = game.player().m_150109_();
        Game.mc().m_91152_(new ContainerScreen(ChestMenu.m_39237_(9, inv), inv, Component.m_237115_("evsatec.chests.title")));
        // The state names container 99 while the open menu is 9. The screen keeps its single-page
        // layout, so the same click yields 5 instead.
        StorageNetwork.sendToPlayer(new StorageStateS2C(99, 0, 3, 120, 54, 5, 2, false, new int[] {54, 54, 12}, new int[] {1, 2}),
                Game.serverPlayer());
        game.frame();

        List<int[]> clicks = Game.mc().f_91072_.buttonClicks();
        int before = clicks.size();
        Game.click(62, 68);

        assertArrayEquals(new int[] {9, 5}, clicks.get(before), "one page only: the second tab is the upgrades tab");
        Game.closeScreen();
    }
}
