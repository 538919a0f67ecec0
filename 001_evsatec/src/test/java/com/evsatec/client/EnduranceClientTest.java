/*
 * Walks one endurance session on the client through ROUND, HOLD, SURGE and END packets and checks
 * the inputs it answers with. ROUND activates EnduranceClient and sets round and rounds, and HOLD
 * sets the bar and the hold length. The endurance key then sends a START input, and during SURGE
 * the right arrow sends an ARROW input. END makes the client inactive again.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.net.EnduranceInputC2S;
import com.evsatec.net.EnduranceS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class EnduranceClientTest {
    /**
     * Builds a packet of the given type for session 515 and the given player with fixed values.
     * The asserts expect round 2 of 3, a bar of 0.6 and a holdLengthMs of 5000.
     */
    private static EnduranceS2C msg(int type, int me) {
        return new EnduranceS2C((byte) type, 515, me, 2, 3, 0, 65, 5, 1.5f, 0.6f, 4f, 100, -1);
    }

    @Test
    void anEnduranceRoundTakesTheEnduranceKeyAndTheSurgeArrow() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<EnduranceInputC2S> sent = Game.capture(EnduranceInputC2S.class);
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(msg(EnduranceS2C.ROUND, me), Game.serverPlayer());
        assertTrue(EnduranceClient.active());
        assertEquals(2, Peek.get(EnduranceClient.class, "round"));
        assertEquals(3, Peek.get(EnduranceClient.class, "rounds"));
        GalaxyNetwork.sendToPlayer(msg(EnduranceS2C.HOLD, me), Game.serverPlayer());
        assertEquals(0.6f, Peek.get(EnduranceClient.class, "bar"));
        assertEquals(5000L, Peek.get(EnduranceClient.class, "holdLengthMs"));
        game.frame();
        Game.save("endurance");
        game.press("key.evsatec.endurance");
        game.tick();
        // This SURGE differs from the helper's packets only in its last two values, 20 and 1
        // instead of 100 and -1.
        GalaxyNetwork.sendToPlayer(new EnduranceS2C(EnduranceS2C.SURGE, 515, me, 2, 3, 0, 65, 5, 1.5f, 0.6f, 4f, 20, 1),
                Game.serverPlayer());
        game.press("key.right");
        game.tick();

        assertEquals(EnduranceInputC2S.START, sent.get(0).kind);
        assertEquals(515, sent.get(0).sessionId);
        // The arrow reply is found by kind rather than by position, because the endurance key
        // press has already put a START message first.
        EnduranceInputC2S surge = sent.stream().filter(m -> m.kind == EnduranceInputC2S.ARROW).findFirst().orElseThrow();
        assertEquals(1, surge.value, "the surge is answered with the arrow pressed");
        GalaxyNetwork.sendToPlayer(msg(EnduranceS2C.END, me), Game.serverPlayer());
        assertFalse(EnduranceClient.active());
        game.tick();
        assertEquals(errors, game.errors());
    }
}
