/*
 * Drives the client barrier through server-to-client messages sent to the test's own player and
 * checks the BarrierC2S the client sends back. One test raises a barrier for session 71, damages
 * it to 0.4, presses attack and expects a RELEASE for session 71 before an END message turns the
 * barrier off. The other holds the block key while the stats report blocking and expects an ARM
 * request carrying session -1.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evsatec.net.BarrierC2S;
import com.evsatec.net.BarrierS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.main.Main;

class BarrierClientTest {
    @Test
    void anAttackReleasesTheRaisedBarrier() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // Only index 0 is read later, so the first BarrierC2S captured after this point must be
        // the reply.
        List<BarrierC2S> sent = Game.capture(BarrierC2S.class);
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(new BarrierS2C(BarrierS2C.START, me, 71, 200, 0x55CCFF, 1f, 0f, 0f, 0f, (byte) 0), Game.serverPlayer());
        assertTrue(BarrierClient.active());
        // START stores the session id and the colour, the latter in the VIS map keyed by the
        // player's entity id.
        assertEquals(71, Peek.get(BarrierClient.class, "sessionId"));
        assertEquals(0x55CCFF, Peek.get(((Map<?, ?>) Peek.get(BarrierClient.class, "VIS")).get(me), "color"));
        GalaxyNetwork.sendToPlayer(new BarrierS2C(BarrierS2C.HIT, me, 71, 0, 0x55CCFF, 0.4f, 1f, 0f, 0f, (byte) 0), Game.serverPlayer());
        // HIT changes the same VIS entry's hp to the sent 0.4.
        assertEquals(0.4f, Peek.get(((Map<?, ?>) Peek.get(BarrierClient.class, "VIS")).get(me), "hp"));
        game.frame();
        Game.save("barrier");
        game.press("key.attack");
        game.tick();

        assertEquals(BarrierC2S.RELEASE, sent.get(0).kind);
        assertEquals(71, sent.get(0).sessionId);
        GalaxyNetwork.sendToPlayer(new BarrierS2C(BarrierS2C.END, me, 71, 0, 0x55CCFF, 0f, 1f, 0f, 0f, (byte) 1), Game.serverPlayer());
        // END for session 71 turns the barrier off.
        assertFalse(BarrierClient.active());
        assertEquals(errors, game.errors());
    }

    @Test
    void holdingTheBlockKeyWhileBlockingAsksToArmTheBarrier() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<BarrierC2S> sent = Game.capture(BarrierC2S.class);
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, game.player()).resolve().orElseThrow();
        int block = KeyBinds.BLOCK_KEY.getKey().m_84873_();
        // The key and the blocking flag are reset in finally even if the tick throws, so later
        // tests don't start with either still set.
        try {
            data.getStatus().setBlocking(true);
            InputConstants.setDown(block, true);
            game.tick();
        } finally {
            InputConstants.setDown(block, false);
            data.getStatus().setBlocking(false);
        }

        assertEquals(BarrierC2S.ARM, sent.get(0).kind);
        // No barrier session exists yet when arming, so the request carries -1.
        assertEquals(-1, sent.get(0).sessionId);
    }
}
