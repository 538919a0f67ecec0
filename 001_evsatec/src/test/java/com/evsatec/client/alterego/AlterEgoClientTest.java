/*
 * Tests scene playback in the alter ego client. Setup writes a scenes file under the config root:
 * a dialogue scene "mirror" and a "duel" scene with a minigame. Each test sends an AlterEgoS2C
 * naming a scene over GalaxyNetwork.CHANNEL and captures the AlterEgoDoneC2S replies. It then
 * checks the status the client reports: WATCHED when a scene runs out, RESISTED when sneak is
 * held, NOT_SHOWN for an unknown id and WON after dodging and mashing in the duel.
 */
package com.evsatec.client.alterego;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.AlterEgoDoneC2S;
import com.evsatec.net.AlterEgoS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class AlterEgoClientTest {
    @BeforeAll
    static void pastTheTranslatorPrompt() {
        Game.pastTheTranslatorPrompt();
    }

    @BeforeAll
    static void scenes() throws Exception {
        Game.session();
        Path file = GalaxyConfig.root().resolve("alterego_escenas.json");
        Files.createDirectories(file.getParent());
        // The file is overwritten on every run, so the tests always load these two scenes whatever
        // the file held before. The duel's single golpes entry and its necesarios of 1 match the
        // score of 1 asserted in the duel test.
        Files.writeString(file, "{\"poses\": {\"stand\": {\"head\": [0, 0, 0]}},"
                + " \"escenas\": [{\"id\": \"mirror\", \"duracion\": 2, \"frases\": [\"evsatec.alterego.line.1\"]},"
                + " {\"id\": \"duel\", \"duracion\": 6, \"minijuego\": {\"golpes\": [[0.5, 1.0, 1]], \"necesarios\": 1,"
                + " \"decision\": 1.2, \"empuje\": [1.2, 4, 3], \"gana\": \"\", \"pierde\": \"\"}}]}");
    }

    @Test
    void aSceneFromTheServerPlaysUntilItRunsOutAndIsReportedWatched() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        List<AlterEgoDoneC2S> done = Game.capture(AlterEgoDoneC2S.class);

        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), new AlterEgoS2C("mirror", 7, 90F, false));
        // After five ticks the scene must be running and the player's own body hidden.
        game.ticks(5);
        assertTrue(AlterEgoClient.active());
        assertTrue(game.player().m_20145_(), "the player's own body is hidden during the scene");
        game.frame();
        Game.save("alter-ego");

        // Forty more ticks, 45 in all, must be enough for the mirror scene, with duracion 2, to
        // end by itself and report WATCHED once.
        game.ticks(40);
        assertFalse(AlterEgoClient.active());
        assertEquals(1, done.size());
        assertEquals(AlterEgoDoneC2S.WATCHED, done.get(0).status);
        assertEquals(errors, game.errors());
    }

    @Test
    void holdingSneakBreaksFree() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<AlterEgoDoneC2S> done = Game.capture(AlterEgoDoneC2S.class);

        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), new AlterEgoS2C("mirror", 7, 0F, true));
        // The loop stops as soon as the scene ends. The cap of 32 presses keeps a scene that never
        // breaks from running forever.
        for (int i = 0; i < 32 && AlterEgoClient.active(); i++) {
            game.press("key.sneak");
            game.tick();
        }

        assertFalse(AlterEgoClient.active());
        assertEquals(AlterEgoDoneC2S.RESISTED, done.get(0).status);
    }

    @Test
    void anUnknownSceneIsReportedNotShown() {
        Game.session();
        List<AlterEgoDoneC2S> done = Game.capture(AlterEgoDoneC2S.class);

        // The scene id matches nothing in the file, so nothing starts and the client reports
        // NOT_SHOWN at once.
        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), new AlterEgoS2C("nobody", 1, 0F, false));

        assertFalse(AlterEgoClient.active());
        assertEquals(AlterEgoDoneC2S.NOT_SHOWN, done.get(0).status);
    }

    @Test
    void dodgingThePunchAndMashingFreeWinsTheDuel() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<AlterEgoDoneC2S> done = Game.capture(AlterEgoDoneC2S.class);

        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), new AlterEgoS2C("duel", 3, 0F, false));
        // Twelve ticks in, left is pressed to dodge the punch. Fourteen more ticks lead into three
        // jump presses, one per tick, to break free. The last tick lets the result be sent.
        game.ticks(12);
        game.press("key.left");
        game.ticks(14);
        for (int i = 0; i < 3; i++) {
            game.press("key.jump");
            game.tick();
        }
        game.tick();

        assertFalse(AlterEgoClient.active());
        assertEquals(AlterEgoDoneC2S.WON, done.get(0).status);
        // Score counts the punches dodged, and here it must equal the single golpes entry.
        assertEquals(1, done.get(0).score, "one punch dodged");
    }
}
