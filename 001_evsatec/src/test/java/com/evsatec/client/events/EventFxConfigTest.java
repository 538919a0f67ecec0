/*
 * Checks that the panel editor opened by the /panelevento chat command flips the compact tracker
 * setting, and that pressing done closes the screen and writes the new value to events/client.json
 * under the config root. The starting flag is read first and restored and saved in the finally
 * block, so the stored setting ends as it began.
 */
package com.evsatec.client.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.testkit.Game;
import com.evsatec.util.JsonIO;

import net.minecraft.client.main.Main;

class EventFxConfigTest {
    @Test
    void thePanelEditorTogglesTheCompactTrackerAndSavesOnDone() throws IOException {
        Main.Session game = Game.session();
        Game.closeScreen();
        boolean was = EventFxConfig.get().trackerCompact;
        try {
            game.chat("/panelevento");
            game.ticks(3);
            assertInstanceOf(EventHudEditScreen.class, Game.screen());
            game.frame();
            // Clicking the option opposite to the current value makes !was the expected result,
            // whether the tracker started compact or full.
            Game.click(was ? "evsatec.events.hud.edit.full" : "evsatec.events.hud.edit.compact");
            Game.click("evsatec.events.hud.edit.done");
            assertNull(Game.screen());
            assertEquals(!was, EventFxConfig.get().trackerCompact);
            assertEquals(!was, JsonIO.read(GalaxyConfig.root().resolve("events").resolve("client.json"),
                    EventFxConfig.Data.class).trackerCompact, "written when the editor closes");
        } finally {
            Game.closeScreen();
            EventFxConfig.get().trackerCompact = was;
            EventFxConfig.save();
        }
    }
}
