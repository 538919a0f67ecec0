/*
 * Checks that opening the vanilla TitleScreen ends up as GalaxyTitleScreen, that its space scene
 * draws with TitleFight available, and that a menu.ogg placed in the GalaxyConfig root is played
 * as a MenuMusic.Track. The test writes the file, counts Tracks already played, clicks past the
 * opening, then ticks until one more Track appears or 3.5 s pass, and deletes the file in finally.
 */
package com.evsatec.client.title;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.testkit.Game;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;
import net.minecraft.client.sounds.SoundManager;

class GalaxyTitleScreenTest {
    @Test
    void theVanillaTitleScreenIsReplacedByTheGalaxyMenuWhichPlaysThePlayersMenuTheme() throws Exception {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();
        Path theme = GalaxyConfig.root().resolve("menu.ogg");
        Files.createDirectories(theme.getParent());
        // Six bytes starting with the OggS marker; the test needs the file to exist and be found,
        // not to hold real audio.
        Files.write(theme, new byte[] {'O', 'g', 'g', 'S', 0, 2});
        SoundManager sounds = Game.mc().m_91106_();
        // Tracks played earlier in the session are counted so only a new one satisfies the final
        // assertion.
        long before = sounds.played().stream().filter(s -> s instanceof MenuMusic.Track).count();

        try {
            // The assertion right after shows the replacement already happened when the title
            // screen was set.
            Game.mc().m_91152_(new TitleScreen());
            assertInstanceOf(GalaxyTitleScreen.class, Game.screen());
            game.ticks(3);
            // The click skips the opening; the theme starts only after it.
            Game.click(200, 120);
            // the menu looks for its theme at most every 3 s
            for (long end = System.currentTimeMillis() + 3500; System.currentTimeMillis() < end
                    && sounds.played().stream().filter(s -> s instanceof MenuMusic.Track).count() == before; ) {
                // Ticking inside the loop lets the menu run its check; 3.5 s covers a full
                // 3-second interval plus margin.
                game.tick();
                Thread.sleep(100);
            }
            BufferedImage shown = game.frame();
            Game.save("title-menu");

            assertTrue(Game.differingPixels(hud, shown) > 5000, "the space scene and menu are drawn");
            assertTrue(TitleFight.available(), "the fight of config/evsatec/menu_pelea.json plays behind the menu");
            assertEquals(before + 1, sounds.played().stream().filter(s -> s instanceof MenuMusic.Track).count(),
                    "the menu theme from config/evsatec/menu.ogg starts after the opening");
            assertEquals(errors, game.errors());
        } finally {
            Game.closeScreen();
            Files.deleteIfExists(theme);
        }
    }
}
