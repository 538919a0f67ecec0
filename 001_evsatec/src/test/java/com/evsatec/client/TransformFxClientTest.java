/*
 * Sends two client effect packets through the real network path and checks that each adds
 * particles to the client's particle list without raising the session error count. Each test first
 * records the particle count and the error count. It then sends the packet to the server-side
 * player with GalaxyNetwork.sendToPlayer and compares the counts. The particle check comes
 * straight after the send, so it relies on the packet being handled before sendToPlayer returns.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.TerrainFxS2C;
import com.evsatec.net.TransformFxS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class TransformFxClientTest {
    @Test
    void aTransformationBurstsAroundThePlayer() {
        Main.Session game = Game.session();
        int errors = game.errors();
        // me holds the value m_19879_ returns for the client player, and the packet below names it
        // as the effect's target.
        int me = game.player().m_19879_();
        int before = game.minecraft().f_91061_.particles().size();

        GalaxyNetwork.sendToPlayer(new TransformFxS2C(TransformFxS2C.TRANSFORM, me, game.player().m_20185_(), game.player().m_20186_(),
                game.player().m_20189_(), 0xFFD700, 1.5f, (byte) 1), Game.serverPlayer());

        assertTrue(game.minecraft().f_91061_.particles().size() > before, "particles burst");
        // Two ticks let the burst advance before the screenshot is saved.
        game.ticks(2);
        Game.save("transform-burst");
        assertEquals(errors, game.errors());
    }

    @Test
    void terrainDebrisFliesFromTheImpact() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int before = game.minecraft().f_91061_.particles().size();

        // The impact point is the player's position offset by one on the second coordinate.
        GalaxyNetwork.sendToPlayer(new TerrainFxS2C((byte) 0, game.player().m_20185_(), game.player().m_20186_() - 1,
                game.player().m_20189_(), 0f, 1f, 0f, 3f), Game.serverPlayer());

        assertTrue(game.minecraft().f_91061_.particles().size() > before, "debris particles");
        assertEquals(errors, game.errors());
    }
}
