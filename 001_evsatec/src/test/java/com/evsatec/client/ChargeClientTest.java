/*
 * Checks the charge meter that ChargeFxS2C messages drive for the test's own player. A type-0
 * message turns the meter on with thresholds 25 and 40, and a type-1 message sets level 2 both on
 * the meter and in that player's CHARGING entry. A frame taken before the charge must then differ
 * from one taken after by more than 100 pixels. A type-2 message and a tick end the test with no
 * new errors.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evsatec.net.ChargeFxS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class ChargeClientTest {
    private static ChargeFxS2C msg(int type, int me, int level) {
        // Only the type, the entity id and the level vary; the last two values are the thresholds
        // read back as t2 and t3.
        return new ChargeFxS2C((byte) type, me, level, 0, 0, 65, 0, 0, 65, 2, 0f, 10, 25, 40);
    }

    @Test
    void aChargeFillsTheMeterWithTheServersThresholds() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // Frame drawn before any charge message, the baseline for the pixel comparison below.
        BufferedImage hud = game.frame();
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(msg(0, me, 0), Game.serverPlayer());
        assertEquals(true, Peek.get(ChargeClient.class, "meterActive"));
        assertEquals(25, Peek.get(ChargeClient.class, "t2"));
        assertEquals(40, Peek.get(ChargeClient.class, "t3"));
        GalaxyNetwork.sendToPlayer(msg(1, me, 2), Game.serverPlayer());
        assertEquals(2, Peek.get(ChargeClient.class, "meterLevel"));
        assertEquals(2, Peek.get(((Map<?, ?>) Peek.get(ChargeClient.class, "CHARGING")).get(me), "level"));
        BufferedImage shown = game.frame();
        Game.save("charge-meter");
        assertTrue(Game.differingPixels(hud, shown) > 100, "the charge meter is drawn");
        GalaxyNetwork.sendToPlayer(msg(2, me, 2), Game.serverPlayer());
        game.tick();
        assertEquals(errors, game.errors());
    }
}
