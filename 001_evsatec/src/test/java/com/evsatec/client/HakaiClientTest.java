/*
 * Drives the running client through the Hakai key and Hakai server messages, then checks what the
 * client sends and what it keeps. One test presses the key and reads the captured outgoing
 * request. The other feeds cast messages for the player and reads the private CASTS map through
 * Peek. It then runs ticks to check that the session's error count has not grown.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.HakaiC2S;
import com.evsatec.net.HakaiFxS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class HakaiClientTest {
    @Test
    void theHakaiKeyAsksTheServerToCast() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<HakaiC2S> sent = Game.capture(HakaiC2S.class);

        game.press("key.evsatec.hakai");
        game.tick();

        assertEquals(1, sent.size());
        assertEquals(-1, sent.get(0).hintEntityId, "no one is aimed at");
    }

    @Test
    void aHakaiCastIsTrackedUntilCancelled() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        // Type byte 0 starts a cast keyed by the caster id. The entry holds target 9191 and level
        // 3, both read back just below.
        GalaxyNetwork.sendToPlayer(new HakaiFxS2C((byte) 0, me, 9191, 30, 3, 0, 65, 0, false), Game.serverPlayer());
        Object cast = ((Map<?, ?>) Peek.get(HakaiClient.class, "CASTS")).get(me);
        assertEquals(9191, Peek.get(cast, "targetId"));
        assertEquals(3, Peek.get(cast, "level"));
        game.frame();
        Game.save("hakai-cast");
        // Type byte 2 for the same caster and target removes the CASTS entry. The 40 ticks that
        // follow check that nothing errors once the cast is gone.
        GalaxyNetwork.sendToPlayer(new HakaiFxS2C((byte) 2, me, 9191, 0, 3, 0, 65, 0, false), Game.serverPlayer());
        assertFalse(((Map<?, ?>) Peek.get(HakaiClient.class, "CASTS")).containsKey(me));
        game.ticks(40);
        assertEquals(errors, game.errors());
    }
}
