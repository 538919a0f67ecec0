/*
 * Clicks fixed screen positions to check two things: a card on GraphicsScreen must set
 * GraphicsPresets.current() and the saved preset name, and the pause screen's button at 120,225
 * must open GraphicsScreen. The coordinates are tied to the current layout, so moving a card or
 * button breaks these tests.
 */
package com.evsatec.client.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.testkit.Game;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.main.Main;

class GraphicsScreenTest {
    @Test
    void choosingACardAppliesAndKeepsThatGraphicsLevel() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        Game.mc().m_91152_(new GraphicsScreen(null));
        game.frame();

        Game.click(262, 55);
        game.frame();
        Game.save("graphics-low");

        assertEquals(GraphicsPreset.LOW, GraphicsPresets.current());
        assertEquals("low", GalaxyConfig.client().graphics.preset);
        assertEquals(errors, game.errors());

        // The card at 64,55 is expected to restore HIGH in its untouched state, undoing the LOW
        // choice.
        Game.click(64, 55);
        assertEquals(GraphicsPreset.HIGH, GraphicsPresets.current(), "back to the untouched level");
        assertTrue(GraphicsPresets.current().untouched());
        Game.closeScreen();
    }

    @Test
    void theRadarMenusGraphicsButtonOpensTheGraphicsCards() {
        Game.session();
        Game.closeScreen();

        Game.mc().m_91152_(new PauseScreen(true));
        Game.session().frame();
        Game.click(120, 225);

        assertInstanceOf(GraphicsScreen.class, Game.screen());
        Game.closeScreen();
    }
}
