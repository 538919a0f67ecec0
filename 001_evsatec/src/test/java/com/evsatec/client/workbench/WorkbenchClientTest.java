/*
 * Checks that the client swaps the vanilla crafting screen for the mod's workbench and can switch
 * back to it. It also checks how the client answers the server's forge start and done messages.
 * openTable builds a vanilla CraftingScreen; after one tick the case expects WorkbenchScreen in
 * its place. Forge state is read through ForgeFx.forging(), and cancellations are read from the
 * captured WorkbenchC2S messages.
 */
package com.evsatec.client.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;
import com.evsatec.workbench.WorkbenchC2S;
import com.evsatec.workbench.WorkbenchNetwork;
import com.evsatec.workbench.WorkbenchS2C;

import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class WorkbenchClientTest {
    /**
     * A fresh CraftingScreen over a CraftingMenu with id 1 on the player's inventory is handed to
     * the client; callers tick once before expecting WorkbenchScreen.
     */
    private static void openTable() {
        Game.closeScreen();
        var inv = Game.session().player().m_150109_();
        Game.mc().m_91152_(new CraftingScreen(new CraftingMenu(1, inv), inv, Component.m_237115_("container.crafting")));
    }

    @Test
    void aCraftingTableOpensTheWorkbench() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();

        openTable();
        game.tick();
        assertInstanceOf(WorkbenchScreen.class, Game.screen());
        BufferedImage shown = game.frame();
        Game.save("workbench");
        // More than 1000 pixels differing from the HUD frame shows that the workbench really drew.
        assertTrue(Game.differingPixels(hud, shown) > 1000, "the workbench is drawn");
        assertEquals(errors, game.errors());
    }

    @Test
    void theClassicButtonShowsTheVanillaCraftingScreen() {
        openTable();
        Game.session().tick();

        // The button is found by its translation key. The class is then compared with assertSame,
        // so only a plain CraftingScreen passes and no subclass of it does.
        Game.click("evsatec.workbench.classic");

        assertSame(CraftingScreen.class, Game.screen().getClass());
    }

    @Test
    void aForgeStartThatFindsTheTableClosedCancelsTheForge() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<WorkbenchC2S> sent = Game.capture(WorkbenchC2S.class);

        // The start carries an empty stack and arrives while no table is open; the client must
        // answer with exactly one CANCEL.
        WorkbenchNetwork.sendToPlayer(WorkbenchS2C.start(40, 10, ItemStack.f_41583_, 1, false, null), Game.serverPlayer());
        game.tick();

        assertEquals(1, sent.size());
        assertEquals(WorkbenchC2S.CANCEL, sent.get(0).action);
    }

    @Test
    void theServersForgeStartRunsTheForgeUntilItsDoneReply() {
        Main.Session game = Game.session();
        int errors = game.errors();
        openTable();
        game.tick();

        // The same start numbers, now with a real item and the table open; five ticks later
        // ForgeFx must report forging.
        WorkbenchNetwork.sendToPlayer(WorkbenchS2C.start(40, 10, new ItemStack(Items.f_42616_), 1, false, null), Game.serverPlayer());
        game.ticks(5);
        assertTrue(ForgeFx.forging(), "hammer strikes run on the table");
        game.frame();
        Game.save("workbench-forging");

        // A done reply for the same item must stop forging within one tick, without any client
        // error.
        WorkbenchNetwork.sendToPlayer(WorkbenchS2C.done(new ItemStack(Items.f_42616_), 1), Game.serverPlayer());
        game.tick();
        assertFalse(ForgeFx.forging());
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }
}
