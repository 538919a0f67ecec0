/*
 * Drives the client through cinematic packets and checks what it sends back or keeps. Each test
 * starts a game session and closes any open screen. It then sends a START or routine packet to the
 * server player and reads the open CinematicScreen, the captured outgoing messages or
 * CinematicClient's state. The input tests end by sending an END for the same session and require
 * the session's error count to be unchanged, so an exception during drawing or input handling
 * fails them.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.fight.CineChoiceC2S;
import com.evsatec.fight.CineRoutineS2C;
import com.evsatec.fight.FightNetwork;
import com.evsatec.net.CinematicInputC2S;
import com.evsatec.net.CinematicS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class CinematicClientTest {
    /**
     * Builds an END packet for the given session with empty step arrays and the same 9898 value as
     * the START packets, so each test can close the cinematic it opened.
     */
    private static CinematicS2C end(int session) {
        return new CinematicS2C(CinematicS2C.END, session, 9898, new byte[0], new byte[0], 3, 0, 0, 3, 40f, (byte) 0, (byte) 1);
    }

    @Test
    void aCinematicFinisherSendsTheArrowForItsStep() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<CinematicInputC2S> sent = Game.capture(CinematicInputC2S.class);
        int errors = game.errors();

        // The START carries two three-byte arrays for session 61. The right-arrow press that
        // follows is expected to come back as step 0 with dir 1, so the first step is the one
        // answered.
        GalaxyNetwork.sendToPlayer(new CinematicS2C(CinematicS2C.START, 61, 9898, new byte[] {1, 0, 2}, new byte[] {0, 1, 2},
                0, 0, 40, 0, 0f, (byte) 0, (byte) 0), Game.serverPlayer());
        CinematicScreen screen = assertInstanceOf(CinematicScreen.class, Game.screen());
        assertEquals(61, screen.sessionId);
        game.tick();
        Game.save("cinematic");
        game.press("key.right");
        game.tick();

        // Only the first captured message is read, so this test does not require that exactly one
        // input was sent.
        assertEquals(61, sent.get(0).sessionId);
        assertEquals(0, sent.get(0).step);
        assertEquals(1, sent.get(0).dir);
        GalaxyNetwork.sendToPlayer(end(61), Game.serverPlayer());
        Game.closeScreen();
        assertEquals(errors, game.errors());
    }

    @Test
    void theRoutineWheelSendsTheChosenCard() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<CineChoiceC2S> sent = Game.capture(CineChoiceC2S.class);
        int errors = game.errors();

        // choose offers four cards for session 62. A single right-arrow press must send exactly
        // one choice message, and that message picks card 1.
        FightNetwork.sendToPlayer(CineRoutineS2C.choose(62, 9898, new byte[] {0, 1, 2, 3}, new byte[] {3, 4, 5, 6}, 80, null),
                Game.serverPlayer());
        CinematicScreen screen = assertInstanceOf(CinematicScreen.class, Game.screen());
        assertEquals(62, screen.sessionId);
        game.tick();
        Game.save("routine-wheel");
        game.press("key.right");
        game.tick();

        assertEquals(1, sent.size());
        assertEquals(62, sent.get(0).sessionId);
        assertEquals(1, sent.get(0).choice);
        GalaxyNetwork.sendToPlayer(end(62), Game.serverPlayer());
        Game.closeScreen();
        assertEquals(errors, game.errors());
    }

    @Test
    void anAnnouncedRoutineTintsTheCinematic() {
        Game.session();
        Game.closeScreen();

        // This only announces routine 1 with a colour, and no screen is expected. The test
        // therefore reads CinematicClient's stored session, routine and colour and sends no END.
        FightNetwork.sendToPlayer(CineRoutineS2C.routine(63, (byte) 1, 0xFF00FF), Game.serverPlayer());

        assertEquals(63, Peek.get(CinematicClient.class, "routineSession"));
        // The byte 1 in the packet must map to the second constant, Routine.values()[1].
        assertEquals(CinematicClient.Routine.values()[1], Peek.get(CinematicClient.class, "routine"));
        assertEquals(0xFF00FF, Peek.get(CinematicClient.class, "routineColor"));
    }
}
