/*
 * Tests tournament state and screens on the client. Match messages fill TournamentClient's HUD
 * fields, and a KO message opens a mash prompt whose jump presses go out as MashInputC2S of kind
 * 2. Menu and bracket messages open their screens, and a zone message is kept in
 * TournamentZonesClient. Each test reads stored state through Peek, draws a frame so rendering
 * runs over that state, and where it records errors compares the count at the end.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.MashInputC2S;
import com.evsatec.net.TournamentBracketS2C;
import com.evsatec.net.TournamentMenuC2S;
import com.evsatec.net.TournamentMenuS2C;
import com.evsatec.net.TournamentS2C;
import com.evsatec.net.TournamentZoneS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class TournamentClientTest {
    @Test
    void theMatchHudShowsTheFightersAndAKnockedOutPlayerMashesUp() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<MashInputC2S> sent = Game.capture(MashInputC2S.class);
        int errors = game.errors();
        int me = game.player().m_19879_();

        // The asserts below read roundCode 2 and kosA 3, which match the high and low bytes of
        // 0x0203. The names Dev and Rival are the two fighters, and nameB holds the second one.
        GalaxyNetwork.sendToPlayer(new TournamentS2C(TournamentS2C.HUD, me, 9111, 1200, 0x0203, 0x0232, 0.8f, 0.4f, "Dev", "Rival"),
                Game.serverPlayer());
        assertEquals("Rival", Peek.get(TournamentClient.class, "nameB"));
        assertEquals(2, Peek.get(TournamentClient.class, "roundCode"));
        assertEquals(3, Peek.get(TournamentClient.class, "kosA"));
        game.frame();
        Game.save("tournament-hud");
        // The KO message for session 606 opens the mash, so the jump press sends kind 2 carrying
        // that session id.
        GalaxyNetwork.sendToPlayer(new TournamentS2C(TournamentS2C.KO, me, 0, 606, 0, 0, 0f, 0f, "", ""), Game.serverPlayer());
        assertTrue(TournamentClient.active());
        game.press("key.jump");
        game.tick();

        assertEquals(2, sent.get(0).kind);
        assertEquals(606, sent.get(0).sessionId);
        // A second KO for the same session carries 2 and 1.0 where the first had zeros. END
        // follows, and one tick is run before the error count is compared.
        GalaxyNetwork.sendToPlayer(new TournamentS2C(TournamentS2C.KO, me, 0, 606, 2, 0, 1f, 0f, "", ""), Game.serverPlayer());
        GalaxyNetwork.sendToPlayer(new TournamentS2C(TournamentS2C.END, 0, 0, 0, 0, 0, 0f, 0f, "", ""), Game.serverPlayer());
        game.tick();
        assertEquals(errors, game.errors());
    }

    @Test
    void theTournamentMenuSignsUpForAnEntry() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<TournamentMenuC2S> sent = Game.capture(TournamentMenuC2S.class);
        int errors = game.errors();

        // A menu with one entry whose id is cup42; clicking the signup button sends SIGNUP with
        // that id as its argument.
        GalaxyNetwork.sendToPlayer(new TournamentMenuS2C(true, 0, false, 1, 0, 0, "Cup", 0, "", "",
                List.of(new TournamentMenuS2C.Entry("cup42", "Weekly Cup", false, 1, 0, 3600, 3, false, false, "Sat"))),
                Game.serverPlayer());
        assertInstanceOf(TournamentMenuScreen.class, Game.screen());
        game.frame();
        Game.save("tournament-menu");
        Game.click("evsatec.tmenu.signup");

        assertEquals(TournamentMenuC2S.SIGNUP, sent.get(0).action);
        assertEquals("cup42", sent.get(0).arg);
        Game.closeScreen();
        assertEquals(errors, game.errors());
    }

    @Test
    void theBracketOpensWithTheSentNames() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();

        // Four seats give two first-round matches and one final, which matches the row lengths 2
        // and 1 of the result and reason arrays.
        GalaxyNetwork.sendToPlayer(new TournamentBracketS2C(true, new String[] {"Dev", "Rival", "Kai", "Vee"},
                new byte[][] {{1, 0}, {0}}, new byte[][] {{0, 0}, {0}}, false, (byte) 0, (byte) 0, 0, 1, false, (byte) 1),
                Game.serverPlayer());

        assertInstanceOf(TournamentBracketScreen.class, Game.screen());
        TournamentBracketS2C got = (TournamentBracketS2C) Peek.get(TournamentBracketScreen.class, "data");
        assertEquals("Kai", got.names[2]);
        assertEquals(1, got.liveIndex);
        game.frame();
        Game.save("tournament-bracket");
        Game.closeScreen();
        assertEquals(errors, game.errors());
    }

    @Test
    void aBracketOf256SeatsKeepsEveryName() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        String[] names = new String[256];
        for (int i = 0; i < names.length; i++) names[i] = "P" + i;
        // Round r holds 256 >> (r + 1) matches: 128 in round 0, then 64, and so on down to 1 in
        // round 7, eight rounds in all.
        byte[][] results = new byte[8][];
        byte[][] reasons = new byte[8][];
        for (int r = 0; r < 8; r++) {
            results[r] = new byte[256 >> (r + 1)];
            reasons[r] = new byte[256 >> (r + 1)];
        }

        // Sends the largest bracket in these tests to check that all 256 names and the 128
        // first-round results reach the screen whole.
        GalaxyNetwork.sendToPlayer(new TournamentBracketS2C(true, names, results, reasons, false, (byte) 0, (byte) 0, 0, 0,
                false, (byte) 1), Game.serverPlayer());

        TournamentBracketS2C got = (TournamentBracketS2C) Peek.get(TournamentBracketScreen.class, "data");
        assertEquals(256, got.names.length);
        assertEquals("P255", got.names[255]);
        assertEquals(8, got.results.length);
        assertEquals(128, got.results[0].length);
        game.frame();
        Game.closeScreen();
        assertEquals(errors, game.errors());
    }

    @Test
    void theRingZoneIsKeptForDrawing() {
        Main.Session game = Game.session();
        int errors = game.errors();

        GalaxyNetwork.sendToPlayer(new TournamentZoneS2C(TournamentZoneS2C.ROLE_FIGHTER, "minecraft:overworld", new int[] {-5, 60, -5, 5, 70, 5},
                null, null, 200), Game.serverPlayer());
        assertEquals(TournamentZoneS2C.ROLE_FIGHTER, Peek.get(TournamentZonesClient.class, "role"));
        // Index 4 of the stored ring is 70, the fifth value of the sent box -5,60,-5,5,70,5, so
        // the box reaches the client in the same order.
        assertEquals(70, ((int[]) Peek.get(TournamentZonesClient.class, "ring"))[4]);
        game.frame();
        // Sends role none so later tests start outside the zone.
        GalaxyNetwork.sendToPlayer(new TournamentZoneS2C(TournamentZoneS2C.ROLE_NONE, "", null, null, null, 0), Game.serverPlayer());
        assertEquals(errors, game.errors());
    }
}
