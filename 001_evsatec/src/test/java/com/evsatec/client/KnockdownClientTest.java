/*
 * Checks the two mash prompts the client runs when the server opens a knockdown or a last stand
 * for the player. Each test sends an opening message with type byte 0, confirms the client reports
 * active with the sent session, presses side keys and reads the captured MashInputC2S packets. It
 * then sends type byte 2 to close the prompt and checks that no error was logged. The knockdown
 * test also compares frames taken before and after opening.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.KnockdownS2C;
import com.evsatec.net.LastStandS2C;
import com.evsatec.net.MashInputC2S;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class KnockdownClientTest {
    @Test
    void aKnockdownIsMashedOffWithAlternatingSides() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // Frame taken before any knockdown exists, used as the baseline for the pixel comparison.
        BufferedImage hud = game.frame();
        List<MashInputC2S> sent = Game.capture(MashInputC2S.class);
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(new KnockdownS2C((byte) 0, me, 31, 100, 6, 0f, 1f, 0f), Game.serverPlayer());
        assertTrue(KnockdownClient.active());
        assertEquals(31, Peek.get(KnockdownClient.class, "sessionId"));
        assertEquals(6, Peek.get(KnockdownClient.class, "need"));
        BufferedImage shown = game.frame();
        Game.save("knockdown");
        // Left, left, right: the second left repeats the previous side and is dropped. The packets
        // are therefore left as side 1, then right as side 2.
        game.press("key.left");
        game.tick();
        game.press("key.left");
        game.tick();
        game.press("key.right");
        game.tick();

        assertEquals(2, sent.size(), "the same side twice in a row is not sent");
        assertEquals(0, sent.get(0).kind);
        assertEquals(31, sent.get(0).sessionId);
        assertEquals(1, sent.get(0).side);
        assertEquals(2, sent.get(1).side);
        assertTrue(Game.differingPixels(hud, shown) > 200, "the knockdown gauge is drawn");
        GalaxyNetwork.sendToPlayer(new KnockdownS2C((byte) 2, me, 31, 0, 6, 1f, 0f, 0f), Game.serverPlayer());
        assertFalse(KnockdownClient.active());
        assertEquals(errors, game.errors());
    }

    @Test
    void aLastStandIsMashedForItsSession() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<MashInputC2S> sent = Game.capture(MashInputC2S.class);
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(new LastStandS2C((byte) 0, me, 57, 100, 5, 0f, (byte) 1), Game.serverPlayer());
        assertTrue(LastStandClient.active());
        assertEquals(true, Peek.get(LastStandClient.class, "knockdownMode"));
        game.press("key.right");
        game.tick();

        assertEquals(1, sent.size());
        // Kind tells the server which prompt a press belongs to: 0 for the knockdown above, 1 for
        // this last stand.
        assertEquals(1, sent.get(0).kind);
        assertEquals(57, sent.get(0).sessionId);
        assertEquals(2, sent.get(0).side);
        GalaxyNetwork.sendToPlayer(new LastStandS2C((byte) 2, me, 57, 0, 5, 1f, (byte) 1), Game.serverPlayer());
        assertFalse(LastStandClient.active());
        assertEquals(errors, game.errors());
    }
}
