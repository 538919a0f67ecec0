/*
 * Checks how form reveal packets are routed and cleared on the client. A reveal for the local
 * player with flags 0 goes into FormRevealClient's REVEALS map and becomes its mine entry. With
 * flags 128 it goes to EpicRevealClient's REVEALS instead. A second packet with duration 0 removes
 * the reveal.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evsatec.net.FormRevealS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class FormRevealClientTest {
    /**
     * Builds a reveal for player me with form ssj_test and rgb 0xFFD700. Only duration and flags
     * change between calls.
     */
    private static FormRevealS2C msg(int me, int duration, int flags) {
        return new FormRevealS2C(me, "saiyan", "super", "ssj_test", "base", "base", false, (byte) 1, 0xFFD700, duration,
                0xFFFFFF, flags, 10, 0xFFFFAA);
    }

    @Test
    void aFormRevealPlaysForTheTransformingPlayerAndEnds() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(msg(me, 60, 0), Game.serverPlayer());
        Object reveal = ((Map<?, ?>) Peek.get(FormRevealClient.class, "REVEALS")).get(me);
        FormRevealS2C got = (FormRevealS2C) Peek.get(reveal, "msg");
        assertEquals("ssj_test", got.form);
        assertEquals(0xFFD700, got.rgb);
        // The entry in REVEALS and mine must be the same object.
        assertEquals(reveal, Peek.get(FormRevealClient.class, "mine"));
        game.ticks(3);
        Game.save("form-reveal");
        // Duration 0 ends the reveal: it must leave REVEALS and mine must be cleared.
        GalaxyNetwork.sendToPlayer(msg(me, 0, 0), Game.serverPlayer());

        assertFalse(((Map<?, ?>) Peek.get(FormRevealClient.class, "REVEALS")).containsKey(me));
        assertNull(Peek.get(FormRevealClient.class, "mine"));
        game.tick();
        assertEquals(errors, game.errors());
    }

    @Test
    void anEpicRevealTakesTheEpicFlag() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(msg(me, 60, 128), Game.serverPlayer());
        Object reveal = ((Map<?, ?>) Peek.get(EpicRevealClient.class, "REVEALS")).get(me);
        assertEquals("ssj_test", ((FormRevealS2C) Peek.get(reveal, "msg")).form);
        // The epic reveal must not also be placed in the ordinary map.
        assertFalse(((Map<?, ?>) Peek.get(FormRevealClient.class, "REVEALS")).containsKey(me));
        game.ticks(3);
        Game.save("epic-reveal");
        // Ends the epic reveal with duration 0 and the same flag 128, so the packet reaches the
        // client that started it.
        GalaxyNetwork.sendToPlayer(msg(me, 0, 128), Game.serverPlayer());
        game.tick();
        assertEquals(errors, game.errors());
    }
}
