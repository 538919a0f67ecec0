package com.evsatec.client.title;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;

class GalaxyTitleScreenTest {
    @Test
    void theVanillaTitleScreenIsReplacedByTheGalaxyMenu() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();

        Game.mc().m_91152_(new TitleScreen());
        assertInstanceOf(GalaxyTitleScreen.class, Game.screen());
        game.ticks(3);
        Game.click(200, 120);
        game.ticks(3);
        BufferedImage shown = game.frame();
        Game.save("title-menu");

        assertTrue(Game.differingPixels(hud, shown) > 5000, "the space scene and menu are drawn");
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }
}
