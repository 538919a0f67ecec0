/*
 * Sends stun meter and dizzy messages for the player and checks the StunClient maps keyed by
 * entity id. A meter message stores its value in METERS, and a value of 0 removes the entry. A
 * dizzy message adds the entity to DIZZY. The first test clears the meter and ticks 40 times to
 * check that the session logs no new errors.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.StunS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class StunClientTest {
    @Test
    void aStunMeterAndADizzyReachTheStunnedEntity() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        // Meter value 0.75 is stored as the entry's value field, read back on the next lines.
        GalaxyNetwork.sendToPlayer(new StunS2C(StunS2C.METER, me, 0.75f, 0, -1), Game.serverPlayer());
        Object meter = ((Map<?, ?>) Peek.get(StunClient.class, "METERS")).get(me);
        assertEquals(0.75f, Peek.get(meter, "value"));
        GalaxyNetwork.sendToPlayer(new StunS2C(StunS2C.DIZZY, me, 1f, 2, -1), Game.serverPlayer());
        assertTrue(((Map<?, ?>) Peek.get(StunClient.class, "DIZZY")).containsKey(me));
        game.tick();
        game.frame();
        Game.save("stun");
        GalaxyNetwork.sendToPlayer(new StunS2C(StunS2C.METER, me, 0f, 0, -1), Game.serverPlayer());
        game.ticks(40);
        assertEquals(errors, game.errors());
    }

    @Test
    void aZeroMeterRemovesIt() {
        Main.Session game = Game.session();
        int me = game.player().m_19879_();

        // A nonzero meter followed by a zero one, showing that zero removes the entry rather than
        // storing 0.
        GalaxyNetwork.sendToPlayer(new StunS2C(StunS2C.METER, me, 0.5f, 0, -1), Game.serverPlayer());
        GalaxyNetwork.sendToPlayer(new StunS2C(StunS2C.METER, me, 0f, 0, -1), Game.serverPlayer());

        assertFalse(((Map<?, ?>) Peek.get(StunClient.class, "METERS")).containsKey(me));
    }
}
