/*
 * Holds a player's messages at ServerBridge while its gate returns false, then opens the gate and
 * releases the player. It checks that only the newest fight prefs message reaches the server and
 * that the hakai key-press message is dropped. The gate is set back to accept-all in finally.
 */
package com.evsatec.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.client.FightPrefsClient;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class ServerBridgeTest {
    @Test
    void aGatedPlayerKeepsOnlyTheLatestFightPrefsUntilReleased() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<FightPrefsC2S> prefs = Game.capture(FightPrefsC2S.class);
        List<HakaiC2S> hakai = Game.capture(HakaiC2S.class);
        try {
            ServerBridge.gate = p -> false;
            FightPrefsClient.send(false);
            // Two prefs messages are sent, false and then true. A delivered value of true shows
            // that the later message replaced the earlier one.
            FightPrefsClient.send(true);
            game.press("key.evsatec.hakai");
            game.tick();
            assertTrue(prefs.isEmpty() && hakai.isEmpty(), "nothing passes the gate");

            ServerBridge.gate = p -> true;
            // Release is called after the gate opens, and the held message is delivered at this
            // point.
            ServerBridge.release(Game.serverPlayer());
        } finally {
            ServerBridge.gate = p -> true;
        }

        assertEquals(1, prefs.size());
        assertEquals(true, prefs.get(0).announce, "the latest one was kept");
        assertTrue(hakai.isEmpty(), "other messages were dropped");
    }
}
