/*
 * Checks that, once a server HUD packet opens a mash session, the client raid HUD sends one mash
 * input per change of side and drops a repeated side. The test opens session 3, presses left twice
 * and then right, with a tick after each press. It then sends a session-0 packet and compares the
 * captured client messages.
 */
package com.evsatec.client.raid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.net.BuuRaidHudS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.MashInputC2S;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class BuuRaidHudTest {
    /**
     * Only the mash session and role vary between calls. The single participant entry holds the
     * value read from the local session player, paired with the name "Dev".
     */
    private static BuuRaidHudS2C hud(int mashSession, byte mashRole) {
        int self = Game.session().player().m_19879_();
        return new BuuRaidHudS2C((byte) 1, -1, (byte) 0, 0, 0F, "", 0, 0, "", 0F, 0, mashSession, mashRole, 0.2F, 10,
                200, "Buu", "", false, new int[] {self}, new String[] {"Dev"}, new byte[] {0}, new int[] {0},
                new float[] {0F}, (byte) 0, 0.75F, (byte) 0, "", new float[] {1F}, new float[] {1F});
    }

    @Test
    void aRepeatedMashSideIsNotSentButTheOtherSideIs() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        List<MashInputC2S> sent = Game.capture(MashInputC2S.class);
        GalaxyNetwork.sendToPlayer(hud(3, (byte) 1), Game.serverPlayer());

        game.press("key.left");
        game.tick();
        game.press("key.left");
        game.tick();
        game.press("key.right");
        game.tick();
        GalaxyNetwork.sendToPlayer(hud(0, (byte) 0), Game.serverPlayer());

        // Worked trace: the first left press yields side 1, the second left repeats it and is
        // dropped, and right yields side 2. The captured list is therefore exactly [1, 2], all
        // with kind 4 and session 3.
        assertEquals(List.of((byte) 1, (byte) 2), sent.stream().map(m -> m.side).toList());
        assertTrue(sent.stream().allMatch(m -> m.kind == 4 && m.sessionId == 3));
        assertEquals(errors, game.errors());
    }
}
