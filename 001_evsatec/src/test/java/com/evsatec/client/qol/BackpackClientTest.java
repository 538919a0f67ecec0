/*
 * Sets a chest container screen titled with the backpack key and checks that what ends up on
 * screen is a BackpackScreen. After a BackpackStateS2C describes container 21, a click on a page
 * tab must record the button click {21, 11}. A row purchase, opened by one click and confirmed by
 * another, must send BACKPACK_BUY with the arg "21:2500".
 */
package com.evsatec.client.qol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.qol.BackpackStateS2C;
import com.evsatec.qol.QolActionC2S;
import com.evsatec.qol.QolNetwork;
import com.evsatec.testkit.Game;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;

class BackpackClientTest {
    @Test
    void theBackpackMenuOpensThePagedBackpackWhosePageTabsAndRowPurchaseReachTheServer() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        List<QolActionC2S> sent = Game.capture(QolActionC2S.class);
        var inv = game.player().m_150109_();

        // A plain ContainerScreen is set with container id 21 and the backpack title key; the next
        // assertion requires a BackpackScreen to be showing instead.
        Game.mc().m_91152_(new ContainerScreen(ChestMenu.m_39237_(21, inv), inv, Component.m_237115_("evsatec.qol.backpack.title")));
        assertInstanceOf(BackpackScreen.class, Game.screen());
        QolNetwork.sendToPlayer(new BackpackStateS2C(21, 0, 2, 108, 486, 40, 2500L, 10_000L, Component.m_237113_("2500 gems"),
                Component.m_237113_("10000 gems"), new int[] {54, 14}, List.of(), 12), Game.serverPlayer());
        game.frame();
        Game.save("backpack");

        List<int[]> clicks = Game.mc().f_91072_.buttonClicks();
        // Recorded button clicks are read from this index onward, so only the click made next is
        // checked.
        int before = clicks.size();
        Game.click(62, 68);
        assertArrayEquals(new int[] {21, 11}, clicks.get(before), "page 2 of the backpack");

        Game.click(62, 97);
        game.frame();
        Game.save("backpack-buy-row");
        // The purchase goes out only on this second click. Its arg joins the container id 21 and
        // the 2500 price from the state packet with a colon.
        Game.click(260, 150);
        assertEquals(QolActionC2S.BACKPACK_BUY, sent.get(sent.size() - 1).action);
        assertEquals("21:2500", sent.get(sent.size() - 1).arg);
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }
}
