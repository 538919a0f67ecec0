/*
 * Checks that the Graphics entry of the galaxy title menu opens GraphicsScreen: the vanilla title
 * screen is set, a click skips its opening, and after a 1.5 s wait, a tick and a frame, the entry
 * is clicked at a fixed position, with no new errors allowed.
 */
package com.evsatec.client.title;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import com.evsatec.client.graphics.GraphicsScreen;
import com.evsatec.testkit.Game;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;

class TitleHooksTest {
    @Test
    void theGraphicsEntryOfTheGalaxyMenuOpensTheGraphicsScreen() throws InterruptedException {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        Game.mc().m_91152_(new TitleScreen());
        Game.click(10, 10); // a click skips the opening
        Thread.sleep(1500);
        game.tick();
        game.frame();
        Game.save("galaxy-title-entries");

        Game.click(175, 157); // the Graphics entry

        assertInstanceOf(GraphicsScreen.class, Game.screen());
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }
}
