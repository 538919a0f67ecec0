/*
 * Checks the tab list the server sends to the client. Holding Tab after a TabS2C must draw the
 * list. TabClient must keep the last entries when a message carries none or hides the list, and
 * clear them when TabS2C.hidden() is received. Rows are checked through TabClient.rowOf with the
 * test player's UUID.
 */
package com.evsatec.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.TabS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class TabClientTest {
    @Test
    void holdingTabShowsTheServersTabList() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), new TabS2C(true, "", List.of("DB Galaxy"), List.of("play.example"), 20, true,
                TabS2C.PING_BARS, List.of(new TabS2C.Entry(Game.serverPlayer().m_20148_(), "Dev", "Dev  Lv 30", false))));
        // Five ticks let the message be applied before the released frame is taken as the
        // baseline.
        game.ticks(5);
        BufferedImage released = game.frame();

        Game.mc().pressKey(GLFW.GLFW_KEY_TAB, 0, 0);
        // Tab is released in finally, so a failing assertion does not leave the key held for later
        // tests.
        try {
            game.ticks(5);
            BufferedImage held = game.frame();
            Game.save("tab-list");
            assertTrue(Game.differingPixels(released, held) > 500, "the tab list is drawn");
        } finally {
            Game.mc().releaseKey(GLFW.GLFW_KEY_TAB, 0, 0);
        }
        // Hides the list again so later tests start without it.
        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), TabS2C.hidden());
        game.ticks(5);
        assertEquals(errors, game.errors());
    }

    @Test
    void aMessageWithoutEntriesKeepsTheLastListAndHiddenKeepsItToo() {
        Game.session();
        var me = Game.serverPlayer().m_20148_();
        // The first message sets one row for this player, and the later messages test whether that
        // row survives.
        GalaxyNetwork.sendToPlayer(new TabS2C(true, "", List.of(), List.of(), 16, true, TabS2C.hidden().ping,
                List.of(new TabS2C.Entry(me, "Dev", "Dev<right>7", false))), Game.serverPlayer());
        // Null entries: the header changes, but the row for this player must stay.
        GalaxyNetwork.sendToPlayer(new TabS2C(true, "", List.of("new header"), List.of(), 16, true, TabS2C.hidden().ping, null),
                Game.serverPlayer());
        assertEquals("Dev<right>7", TabClient.rowOf(me), "no entries: the last list stays");
        // The first flag set to false hides the list, and the entries must still be kept.
        GalaxyNetwork.sendToPlayer(new TabS2C(false, "", List.of(), List.of(), 16, true, TabS2C.hidden().ping, null),
                Game.serverPlayer());
        assertEquals("Dev<right>7", TabClient.rowOf(me), "hidden, the entries are kept");
        GalaxyNetwork.sendToPlayer(TabS2C.hidden(), Game.serverPlayer());
        assertEquals(null, TabClient.rowOf(me), "an empty list clears them");
    }
}
