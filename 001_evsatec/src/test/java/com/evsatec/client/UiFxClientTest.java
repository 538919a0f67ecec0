/*
 * Checks how the client handles UI cue and realm effect packets. Each packet is sent through
 * GalaxyNetwork, and private static state of UiFxClient and DestructionFx is then read with Peek.
 * One test builds a dodge streak and popup, one plays every UiFxS2C.Type value in turn, and one
 * follows DestructionFx from charge to wave to cleared. Each test ends by comparing the session
 * error count with its starting value.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.RealmFxS2C;
import com.evsatec.net.UiFxS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class UiFxClientTest {
    @Test
    void dodgesInARowCountTheStreak() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(new UiFxS2C(UiFxS2C.Type.DODGE, me, 0, 65, 0, 0f, 1f), Game.serverPlayer());
        GalaxyNetwork.sendToPlayer(new UiFxS2C(UiFxS2C.Type.DODGE, me, 0, 65, 0, 0f, 1f), Game.serverPlayer());

        // Two identical DODGE cues sent back to back must leave dodgeStreak at 2, so each packet
        // adds one to the streak.
        assertEquals(2, Peek.get(UiFxClient.class, "dodgeStreak"));
        assertNotNull(Peek.get(UiFxClient.class, "popup"));
        game.frame();
        Game.save("ui-fx-dodge");
        // Forty ticks let the cue play out, so errors raised while it runs are caught by the final
        // count.
        game.ticks(40);
        assertEquals(errors, game.errors());
    }

    @Test
    void everyUiCuePlaysForThePlayer() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        // Looping over values() exercises any Type added later without editing this test, and the
        // tick after each send lets each cue be handled on its own.
        for (UiFxS2C.Type type : UiFxS2C.Type.values()) {
            GalaxyNetwork.sendToPlayer(new UiFxS2C(type, me, 0, 65, 0, 45f, 2f), Game.serverPlayer());
            game.tick();
        }
        game.ticks(40);
        assertEquals(errors, game.errors());
    }

    @Test
    void aRealmChargeIsReleasedAsAWave() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(new RealmFxS2C((byte) 0, me, 0, 70, 0, 12f, 40), Game.serverPlayer());
        Object charge = Peek.get(DestructionFx.class, "charge");
        assertEquals(12f, Peek.get(charge, "radius"));
        // The packet's last argument of 40 must give a durationMs of 2000, which equals 40 × 50.
        assertEquals(2000L, Peek.get(charge, "durationMs"));
        GalaxyNetwork.sendToPlayer(new RealmFxS2C((byte) 1, me, 0, 70, 0, 20f, 30), Game.serverPlayer());
        assertEquals(20f, Peek.get(Peek.get(DestructionFx.class, "wave"), "radius"));
        game.ticks(2);
        Game.save("destruction-wave");
        // Kind 5 must clear the wave field back to null.
        GalaxyNetwork.sendToPlayer(new RealmFxS2C((byte) 5, me, 0, 70, 0, 0f, 0), Game.serverPlayer());
        assertEquals(null, Peek.get(DestructionFx.class, "wave"));
        assertEquals(errors, game.errors());
    }
}
