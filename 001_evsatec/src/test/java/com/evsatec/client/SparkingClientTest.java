/*
 * Covers sparking on the client. A SparkS2C for the player stores its colour in the SPARKING map
 * and sets selfSlow, and an off message zeroes selfSlow. A LimitS2C marks a limit active with its
 * colour and tick total until an off message arrives. The last test drives the KI_CHARGE binding
 * directly across ticks and checks the SparkC2S packets it produces. Private state is read through
 * Peek, and tests that run ticks compare the session's error count with the one taken at the
 * start.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.LimitS2C;
import com.evsatec.net.SparkC2S;
import com.evsatec.net.SparkS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import com.dragonminez.client.util.KeyBinds;

import net.minecraft.client.main.Main;

class SparkingClientTest {
    @Test
    void sparkingSlowsThePlayerUntilTheServerTurnsItOff() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        // The last argument, 0.35, becomes selfSlow, read back just below.
        GalaxyNetwork.sendToPlayer(new SparkS2C(me, true, 0x66CCFF, 0.35f), Game.serverPlayer());
        assertEquals(0x66CCFF, Peek.get(((Map<?, ?>) Peek.get(SparkingClient.class, "SPARKING")).get(me), "rgb"));
        assertEquals(0.35f, Peek.get(SparkingClient.class, "selfSlow"));
        game.tick();
        GalaxyNetwork.sendToPlayer(new SparkS2C(me, false, 0, 0f), Game.serverPlayer());
        assertEquals(0f, Peek.get(SparkingClient.class, "selfSlow"));
        game.ticks(30);
        assertEquals(errors, game.errors());
    }

    @Test
    void theSparkingLimitIsTrackedForItsTicks() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(new LimitS2C(me, true, true, 0xFFD54A, 120), Game.serverPlayer());
        assertTrue(SparkingLimitClient.isActive(me));
        Object limit = ((Map<?, ?>) Peek.get(SparkingLimitClient.class, "ACTIVE")).get(me);
        assertEquals(0xFFD54A, Peek.get(limit, "rgb"));
        assertEquals(120, Peek.get(limit, "total"));
        game.ticks(2);
        Game.save("sparking-limit");
        GalaxyNetwork.sendToPlayer(new LimitS2C(me, false, false, 0, 0), Game.serverPlayer());
        assertFalse(SparkingLimitClient.isActive(me));
        game.ticks(36);
        assertEquals(errors, game.errors());
    }

    @Test
    void aDoubleTappedAndHeldKiChargeTurnsSparkingOnAndLettingGoTurnsItOff() throws InterruptedException {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<SparkC2S> sent = Game.capture(SparkC2S.class);
        try {
            // Down, up, down forms the double tap. The 250 ms sleep keeps the second press held
            // long enough that the following tick sends sparking on.
            KeyBinds.KI_CHARGE.m_7249_(true);
            game.tick();
            KeyBinds.KI_CHARGE.m_7249_(false);
            game.tick();
            KeyBinds.KI_CHARGE.m_7249_(true);
            game.tick();
            Thread.sleep(250);
            game.tick();
            assertEquals(1, sent.size(), "held past the hold gate");
            assertTrue(sent.get(0).on);
        } finally {
            // Released in finally so a failed assertion cannot leave the binding held for later
            // tests. The tick after release sends the off packet.
            KeyBinds.KI_CHARGE.m_7249_(false);
        }
        game.tick();

        assertEquals(2, sent.size());
        assertFalse(sent.get(1).on);
    }
}
