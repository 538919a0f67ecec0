/*
 * Checks the client side of an escape prompt. A START sets EscapeClient's session id, arrow and
 * required count and draws the prompt. The right arrow then sends an EscapeInputC2S with that
 * session and direction 1, and END clears active. A second test shows that a STATE for a different
 * session leaves the current arrow and progress unchanged.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.net.EscapeInputC2S;
import com.evsatec.net.EscapeS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class EscapeClientTest {
    @Test
    void anEscapePromptSendsTheArrowPressed() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // This frame, taken before START, is the baseline for the drawn prompt. The frame it is
        // compared to is grabbed before the key press.
        BufferedImage hud = game.frame();
        List<EscapeInputC2S> sent = Game.capture(EscapeInputC2S.class);
        int errors = game.errors();

        // START for session 19 with arrow 1 and required 3. The key.right press is then expected
        // to send direction 1, matching the arrow.
        GalaxyNetwork.sendToPlayer(new EscapeS2C(EscapeS2C.START, 19, (byte) 1, (byte) 0, (byte) 3, (byte) 0, (byte) 0), Game.serverPlayer());
        assertEquals(19, Peek.get(EscapeClient.class, "sessionId"));
        assertEquals((byte) 1, Peek.get(EscapeClient.class, "arrow"));
        assertEquals(3, Peek.get(EscapeClient.class, "required"));
        BufferedImage shown = game.frame();
        Game.save("escape");
        game.press("key.right");
        game.tick();

        assertEquals(1, sent.size());
        assertEquals(19, sent.get(0).sessionId);
        assertEquals(1, sent.get(0).direction);
        assertTrue(Game.differingPixels(hud, shown) > 200, "the escape prompt is drawn");
        GalaxyNetwork.sendToPlayer(new EscapeS2C(EscapeS2C.END, 19, (byte) 0, (byte) 3, (byte) 3, (byte) 1, (byte) 0), Game.serverPlayer());
        assertEquals(false, Peek.get(EscapeClient.class, "active"));
        assertEquals(errors, game.errors());
    }

    @Test
    void anUpdateForAnotherSessionIsIgnored() {
        Main.Session game = Game.session();
        Game.closeScreen();

        GalaxyNetwork.sendToPlayer(new EscapeS2C(EscapeS2C.START, 20, (byte) 2, (byte) 0, (byte) 3, (byte) 0, (byte) 0), Game.serverPlayer());
        // STATE for session 21 while session 20 is open. Its values differ from the START's, so an
        // arrow still at 2 and a progress still at 0 show it was dropped.
        GalaxyNetwork.sendToPlayer(new EscapeS2C(EscapeS2C.STATE, 21, (byte) 0, (byte) 2, (byte) 3, (byte) 1, (byte) 0), Game.serverPlayer());

        assertEquals((byte) 2, Peek.get(EscapeClient.class, "arrow"));
        assertEquals(0, Peek.get(EscapeClient.class, "progress"));
        // Ends session 20 so the escape state does not leak into later tests.
        GalaxyNetwork.sendToPlayer(new EscapeS2C(EscapeS2C.END, 20, (byte) 0, (byte) 3, (byte) 3, (byte) 1, (byte) 0), Game.serverPlayer());
    }
}
