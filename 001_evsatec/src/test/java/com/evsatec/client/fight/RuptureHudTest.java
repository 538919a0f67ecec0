/*
 * Drives RuptureHud with RuptureS2C messages built by msg, which fixes every field except type,
 * lap and flags, and uses session 88 throughout. One test starts a session, opens a lap and
 * answers it with the right arrow, then checks the two RuptureInputC2S messages. The other sets
 * F_MASH and expects a left press to go out as a MashInputC2S instead. The AfterEach cancels any
 * session, so an active rupture does not carry into the next test.
 */
package com.evsatec.client.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.evsatec.fight.FightNetwork;
import com.evsatec.fight.RuptureInputC2S;
import com.evsatec.fight.RuptureS2C;
import com.evsatec.net.MashInputC2S;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class RuptureHudTest {
    private static RuptureS2C msg(int type, int lap, int flags) {
        return new RuptureS2C((byte) type, 88, (byte) 0, (byte) 40, (byte) 1, (byte) 3, (byte) 1, (byte) 18,
                (byte) 5, (byte) 4, (byte) 0, (byte) flags, (byte) 0, lap);
    }

    @AfterEach
    void end() {
        RuptureHud.cancelSession();
    }

    @Test
    void aRuptureLapIsAnsweredWithTheArrowPressed() throws InterruptedException {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        List<RuptureInputC2S> sent = Game.capture(RuptureInputC2S.class);
        int errors = game.errors();

        FightNetwork.sendToPlayer(msg(0, 0, 0), Game.serverPlayer());
        // Type 0 starts the session and type 2 opens lap 5. The assertions below expect the lap
        // start to send a message with direction -1 before any key is pressed.
        FightNetwork.sendToPlayer(msg(2, 5, 0), Game.serverPlayer());
        assertTrue(RuptureHud.isActive());
        assertEquals(3, Peek.get(RuptureHud.class, "required"));
        assertEquals(40f, Peek.get(RuptureHud.class, "gauge"));
        BufferedImage shown = game.frame();
        Game.save("rupture");
        // The 250 ms real-time wait gives needleMs room to reach at least 150 by the time of the
        // press.
        Thread.sleep(250);
        game.press("key.right");
        game.tick();

        assertEquals(2, sent.size(), "the lap start, then the press");
        assertEquals(-1, sent.get(0).direction);
        assertEquals(88, sent.get(1).sessionId);
        assertEquals(5, sent.get(1).lap);
        // key.right is expected as direction 1, with the session id and lap copied from the lap
        // message.
        assertEquals(1, sent.get(1).direction);
        assertTrue(sent.get(1).needleMs >= 150);
        assertTrue(Game.differingPixels(hud, shown) > 200, "the rupture ring is drawn");
        assertEquals(errors, game.errors());
    }

    @Test
    void aMashRuptureSendsMashPresses() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<MashInputC2S> sent = Game.capture(MashInputC2S.class);

        FightNetwork.sendToPlayer(msg(0, 0, RuptureS2C.F_MASH), Game.serverPlayer());
        game.press("key.left");
        game.tick();

        assertEquals(1, sent.size());
        // With F_MASH set, key.left is expected to give kind 3 and side 1 rather than a rupture
        // input.
        assertEquals(3, sent.get(0).kind);
        assertEquals(88, sent.get(0).sessionId);
        assertEquals(1, sent.get(0).side);
    }
}
