/*
 * Feeds flight effect messages for the player into the client. A START message is kept in
 * HitFxClient's FLYING map with the sent strength. Each remaining type byte, 1 to 3, is then sent
 * for the same entity, and the test checks that the session logs no new errors.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evsatec.net.FlightFxS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class HitFxClientTest {
    @Test
    void aLaunchedEntityFliesWithTheSentStrengthAndCrashes() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        // The last float, 1.7, is the strength read back from the FLYING entry on the next line.
        GalaxyNetwork.sendToPlayer(new FlightFxS2C(FlightFxS2C.START, me, 0, 65, 0, 1f, 0.2f, 0f, 1.7f), Game.serverPlayer());
        assertEquals(1.7f, Peek.get(((Map<?, ?>) Peek.get(HitFxClient.class, "FLYING")).get(me), "strength"));
        game.ticks(3);
        Game.save("flight-trail");
        for (byte type = 1; type <= 3; type++) {
            GalaxyNetwork.sendToPlayer(new FlightFxS2C(type, me, 2, 64, 0, 0f, 1f, 0f, 1.7f), Game.serverPlayer());
        }
        game.ticks(3);
        assertEquals(errors, game.errors());
    }
}
