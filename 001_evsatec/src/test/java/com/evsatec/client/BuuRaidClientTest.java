/*
 * Feeds raid messages to the client and reads BuuRaidClient and Fx3D state back through Peek. One
 * test installs the HUD from a BuuRaidHudS2C and drops it with an fx message of type 19. Another
 * starts a type-2 fade, checks its stored length and style, and waits until fadeStart resets. The
 * third starts two type-29 beams for boss 9801, cuts them with type 34, and checks that both are
 * marked cut.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.net.BuuRaidFxS2C;
import com.evsatec.net.BuuRaidHudS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class BuuRaidClientTest {
    /**
     * Builds a HUD with the player alone in the roster; a positive mashSession sets the following
     * flag to 1, and the boss values checked below, 0.75 and "fat", are fixed here.
     */
    private static BuuRaidHudS2C hud(int phase, int mashSession, int me) {
        return new BuuRaidHudS2C((byte) phase, 9666, (byte) 0, 0, 0f, "evsatec.raid.banner", 0xFFCC00, 40,
                "", 0f, 0, mashSession, (byte) (mashSession > 0 ? 1 : 0), 0.2f, 10, 200, "Majin Buu", "", false,
                new int[] {me}, new String[] {"Dev"}, new byte[] {0}, new int[] {0}, new float[] {0f},
                (byte) 0, 0.75f, (byte) 1, "fat", new float[] {1f}, new float[] {0.5f});
    }

    @Test
    void theRaidHudShowsTheSentBossUntilTheServerClearsIt() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(hud(1, 44, me), Game.serverPlayer());
        BuuRaidHudS2C got = (BuuRaidHudS2C) Peek.get(BuuRaidClient.class, "hud");
        assertEquals(0.75f, got.bossHp);
        assertEquals("fat", got.bossStage);
        assertEquals("Majin Buu", got.mashTarget);
        game.frame();
        Game.save("buu-raid");
        GalaxyNetwork.sendToPlayer(new BuuRaidFxS2C((byte) 19, 0, 0, 0, 0, 0f, 0, 0, 0, ""), Game.serverPlayer());

        // The type-19 fx message alone must leave the hud field null.
        assertEquals(null, Peek.get(BuuRaidClient.class, "hud"), "the server's clear drops the raid HUD");
        assertEquals(errors, game.errors());
    }

    @Test
    void aRaidFadeKeepsItsStyleAndClearsItselfWhenItEnds() throws InterruptedException {
        Main.Session game = Game.session();
        int errors = game.errors();

        GalaxyNetwork.sendToPlayer(new BuuRaidFxS2C((byte) 2, 0, 3, 10, 0x000000, 1f, 0, 65, 0, "Buu|despierta"), Game.serverPlayer());

        // The fade is stored as 500 ms, which the 550 ms sleep below outlasts.
        assertEquals(500L, Peek.get(BuuRaidClient.class, "fadeMs"));
        assertEquals(3, Peek.get(BuuRaidClient.class, "fadeStyle"));
        game.frame();
        Game.save("buu-raid-fade");
        // A real-time sleep rather than ticks: once 550 ms pass the 500 ms fade, the next frame
        // must reset fadeStart to -1.
        Thread.sleep(550);
        game.frame();
        assertEquals(-1L, Peek.get(BuuRaidClient.class, "fadeStart"));
        assertEquals(errors, game.errors());
    }

    @Test
    void aBeamCutForTheBossEndsEachOfItsBeams() {
        Main.Session game = Game.session();
        int errors = game.errors();

        // Two beams with anchors 9811 and 9812 are started under the same first id, 9801, which
        // the cut below also names.
        GalaxyNetwork.sendToPlayer(new BuuRaidFxS2C((byte) 29, 9801, 9811, 200, 0xFF80CB, 1f, 0, 0, 0, ""), Game.serverPlayer());
        GalaxyNetwork.sendToPlayer(new BuuRaidFxS2C((byte) 29, 9801, 9812, 200, 0xFF80CB, 1f, 0, 0, 0, ""), Game.serverPlayer());
        GalaxyNetwork.sendToPlayer(new BuuRaidFxS2C((byte) 34, 9801, -1, 0, 0, 0f, 0, 0, 0, ""), Game.serverPlayer());

        @SuppressWarnings("unchecked")
        List<Effect3D> beams = ((List<Effect3D>) Peek.get(Fx3D.class, "LIST")).stream()
                .filter(e -> e.kind == 929 && (e.anchor == 9811 || e.anchor == 9812)).toList();
        assertEquals(2, beams.size());
        assertTrue(beams.stream().allMatch(Effect3D::isCut), "both beams of the boss are cut");
        assertEquals(errors, game.errors());
    }
}
