/*
 * Sends a melee effect packet for the local player once for each tier from 0 to 3, ticking after
 * each. It then checks that hitColor(9555, 0) returns the colour that was sent and that no client
 * error was counted.
 */
package com.evsatec.client.combatfx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.MeleeFxS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class MeleeFxClientTest {
    @Test
    void aMeleeHitBurstsAndRemembersTheAuraColour() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        for (int tier = 0; tier <= 3; tier++) {
            GalaxyNetwork.sendToPlayer(new MeleeFxS2C(me, 9555, 1, 65, 1, 1f, 0f, 0f, tier, 1.5f, 0xFF33AA, 0),
                    Game.serverPlayer());
            game.tick();
        }

        assertEquals(0xFF33AA, MeleeFxClient.hitColor(9555, 0));
        Game.save("melee-hit");
        assertEquals(errors, game.errors());
    }
}
