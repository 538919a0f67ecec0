/*
 * Presses the combos key mapping on the running client with no screen open. After one tick the
 * combo menu screen must be shown. The drawn frame must differ from the plain HUD by more than
 * 1000 pixels, and no error may be counted.
 */
package com.evsatec.client.combos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class ComboMenuKeyTest {
    @Test
    void theCombosKeyOpensTheComboMenu() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();

        game.press("key.evsatec.combos");
        game.tick();

        assertInstanceOf(ComboMenuScreen.class, Game.screen());
        BufferedImage shown = game.frame();
        Game.save("combo-menu");
        assertTrue(Game.differingPixels(hud, shown) > 1000, "the frame shows the combo menu over the HUD");
        assertEquals(errors, game.errors(), "no error while opening and drawing the menu");
    }
}
