/*
 * Sends a ring-out world-event effect at the player's own position and checks that a banner is
 * drawn over the HUD, comparing frames before and after and checking that no client error is
 * logged.
 */
package com.evsatec.client.worldevents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.WeFxS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class EventFxTest {
    @Test
    void aRingOutEffectShowsTheRingOutBanner() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage before = game.frame();
        int errors = game.errors();
        var p = game.player();

        // The effect is placed at the player's own x, y and z, so the banner is raised for the
        // viewer.
        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), new WeFxS2C(WeFxS2C.RING_OUT, -1, -1, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                0F, 1F, 0F, 0, 1F, 20));
        // Three ticks are enough for the banner to appear, and it must change more than 500
        // pixels.
        game.ticks(3);
        BufferedImage after = game.frame();
        Game.save("world-event-ring-out");

        assertTrue(Game.differingPixels(before, after) > 500, "the banner is drawn over the HUD");
        assertEquals(errors, game.errors());
        game.ticks(50); // the banner holds 46 ticks: let it go before the next test
    }
}
