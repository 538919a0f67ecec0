/*
 * Checks the /translator client command: off and on switch TranslateService.active, and the bare
 * command opens TranslatorScreen only on the second tick after it. The enabled flag is saved first
 * and restored in finally, since the command's switching is read back through the shared config.
 */
package com.evsatec.client.translate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class TranslatorClientTest {
    @Test
    void theTranslatorCommandTogglesItAndOpensItsSettings() {
        Main.Session game = Game.session();
        Game.closeScreen();
        boolean enabled = TranslateService.config().enabled;
        try {
            game.chat("/translator off");
            assertFalse(TranslateService.active());
            game.chat("/translator on");
            assertTrue(TranslateService.active());

            game.chat("/translator");
            game.tick();
            assertNull(Game.screen(), "the settings open two ticks later");
            game.tick();
            assertInstanceOf(TranslatorScreen.class, Game.screen());
            game.frame();
            Game.save("translator-settings");
        } finally {
            TranslateService.config().enabled = enabled;
            Game.closeScreen();
        }
    }
}
