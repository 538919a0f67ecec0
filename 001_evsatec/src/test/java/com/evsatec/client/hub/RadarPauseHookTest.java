/*
 * Checks that a pause screen opened in a live session turns into the radar menu while the radar is
 * enabled. It also checks the behaviour built on that menu: the requests sent on opening, showing
 * the hub summary pushed by the server, section selection by key that is remembered between
 * openings, the classic menu and guide buttons, and the config switch that leaves the vanilla
 * pause alone. Outgoing packets are seen through Game.capture lists taken before each action.
 * Drawing is judged by counting the pixels that differ between frames. Each test closes its screen
 * at the end.
 */
package com.evsatec.client.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.client.graphics.GraphicsScreen;
import com.evsatec.hub.HubNetwork;
import com.evsatec.hub.HubRequestC2S;
import com.evsatec.hub.HubSummaryS2C;
import com.evsatec.shops.ShopActionC2S;
import com.evsatec.testkit.Game;
import com.evsatec.vip.VipActionC2S;
import com.evsatec.worldmap.MapActionC2S;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

class RadarPauseHookTest {
    @Test
    void escOpensTheRadarWhichAsksForTheSummaryMapAndVipState() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // The HUD frame with no screen open is the baseline for the pixel comparison below.
        BufferedImage hud = game.frame();
        int errors = game.errors();
        // The capture lists are taken before Esc, so they record the requests the radar sends when
        // it opens.
        List<HubRequestC2S> hub = Game.capture(HubRequestC2S.class);
        List<MapActionC2S> map = Game.capture(MapActionC2S.class);
        List<VipActionC2S> vip = Game.capture(VipActionC2S.class);

        game.press("key.keyboard.escape");
        // The tick lets the key press be handled before the open screen and the captured requests
        // are checked.
        game.tick();

        assertInstanceOf(RadarMenuScreen.class, Game.screen());
        // The first hub request must ask for the summary.
        assertEquals(HubRequestC2S.SUMMARY, hub.get(0).what);
        assertFalse(map.isEmpty(), "the radar asks for the world map info");
        assertFalse(vip.isEmpty(), "the radar asks for the VIP state");
        BufferedImage shown = game.frame();
        Game.save("radar-menu");
        // More than 1000 pixels differing from the plain HUD is taken as proof that the radar was
        // drawn.
        assertTrue(Game.differingPixels(hud, shown) > 1000, "the radar is drawn");
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void theSummaryFromTheServerIsKeptAndDrawn() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // Setting a vanilla PauseScreen opens the radar in these tests, as Esc did in the test
        // above.
        Game.mc().m_91152_(new PauseScreen(true));
        game.tick();
        BufferedImage before = game.frame();
        // One section with id base, badge 3 and one row, plus one goal at 2 of 5, so each field
        // checked below has its own value.
        HubSummaryS2C msg = new HubSummaryS2C(
                List.of(new HubSummaryS2C.Section("base", Component.m_237113_("Tribute ready"), 3,
                        List.of(new HubSummaryS2C.Row(Component.m_237113_("Zeni"), Component.m_237113_("1200"), 0xFFFFFF, 0.5f)))),
                List.of(new HubSummaryS2C.Goal("base", Component.m_237113_("Build a wall"), 2, 5, 0xFF00FF00)));

        HubNetwork.sendToPlayer(msg, Game.serverPlayer());
        game.tick();

        assertEquals("base", HubClient.summary.sections.get(0).id());
        assertEquals(3, HubClient.summary.sections.get(0).badge());
        assertEquals(5, HubClient.summary.goals.get(0).max());
        // Any changed pixel counts, because the radar was already open in the before frame and
        // only the summary content is new.
        assertTrue(Game.differingPixels(before, game.frame()) > 0, "the radar shows the summary");
        Game.closeScreen();
    }

    @Test
    void enterOnTheTradeSectionOpensTheShopDirectory() {
        Main.Session game = Game.session();
        Game.closeScreen();
        Game.mc().m_91152_(new PauseScreen(true));
        game.tick();
        // The capture is made before the keys, so the browse request sent by Enter is recorded.
        List<ShopActionC2S> sent = Game.capture(ShopActionC2S.class);

        // Key 8 selects the trade section, and Enter acts on it, which must send a BROWSE shop
        // action.
        Game.mc().pressKey(GLFW.GLFW_KEY_8, 0, 0);
        Game.mc().pressKey(GLFW.GLFW_KEY_ENTER, 0, 0);
        game.tick();

        assertEquals(ShopActionC2S.BROWSE, sent.get(0).action);
        Game.closeScreen();
    }

    @Test
    void theRadarReopensOnTheSectionLastSelected() {
        Main.Session game = Game.session();
        Game.closeScreen();
        Game.mc().m_91152_(new PauseScreen(true));
        Game.mc().pressKey(GLFW.GLFW_KEY_8, 0, 0); // the trade section
        Game.closeScreen();
        // Capture starts after the first radar has closed, so only the request from the second
        // opening is seen.
        List<ShopActionC2S> sent = Game.capture(ShopActionC2S.class);

        Game.mc().m_91152_(new PauseScreen(true));
        // No number key is pressed here, so Enter must act on the section remembered from the
        // previous opening.
        Game.mc().pressKey(GLFW.GLFW_KEY_ENTER, 0, 0);
        game.tick();

        assertFalse(sent.isEmpty(), "Enter acts on the remembered trade section");
        assertEquals(ShopActionC2S.BROWSE, sent.get(0).action);
        Game.closeScreen();
    }

    @Test
    void theClassicMenuButtonShowsTheVanillaPauseWithGraphicsAndVipButtons() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        Game.mc().m_91152_(new PauseScreen(true));
        game.frame();

        Game.click(296, 225); // Classic menu, bottom right of the radar

        // assertSame on the exact class rather than assertInstanceOf, so any subclass of
        // PauseScreen fails the check.
        assertSame(PauseScreen.class, Game.screen().getClass());
        Game.click("evsatec.gfx.pause_button");
        assertInstanceOf(GraphicsScreen.class, Game.screen());
        Game.mc().pressKey(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        // Escape from the graphics screen must return to the vanilla pause and not to the radar.
        assertSame(PauseScreen.class, Game.screen().getClass(), "closing the graphics goes back to the vanilla pause");
        game.frame();
        Game.save("pause-classic");
        // The capture is made just before the VIP button is clicked, so index 0 is that click's
        // OPEN action.
        List<VipActionC2S> vip = Game.capture(VipActionC2S.class);
        Game.click("evsatec.menu.vip.title");
        assertEquals(VipActionC2S.OPEN, vip.get(0).action);
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void theGuideOpensFromTheRadarAndFromTheMaterialsCommand() {
        Main.Session game = Game.session();
        Game.closeScreen();
        Game.mc().m_91152_(new PauseScreen(true));
        game.frame();
        Game.click(29, 225); // Guide, bottom left of the radar
        assertInstanceOf(GuideScreen.class, Game.screen());
        game.frame();
        Game.save("guide");

        Game.closeScreen();
        // /materials opens the guide with a delay: no screen is open after the first tick, and the
        // guide appears after the second.
        game.chat("/materials");
        game.tick();
        assertNull(Game.screen(), "the guide waits two ticks");
        game.tick();
        assertInstanceOf(GuideScreen.class, Game.screen());
        Game.closeScreen();
    }

    @Test
    void withTheRadarTurnedOffEscKeepsTheVanillaPause() {
        Game.session();
        Game.closeScreen();
        // The client config is shared, so the flag is restored in finally even when an assertion
        // fails, leaving the radar on for other tests.
        RadarClientConfig.get().enabled = false;
        try {
            Game.mc().m_91152_(new PauseScreen(true));
            assertSame(PauseScreen.class, Game.screen().getClass());
        } finally {
            RadarClientConfig.get().enabled = true;
            Game.closeScreen();
        }
    }
}
