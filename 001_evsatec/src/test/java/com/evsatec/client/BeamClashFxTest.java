/*
 * Sends a beam clash with id 321 through message types 0, 1 and 2 and follows its entry in
 * BeamClashFx's CLASHES map. After the type-1 update the entry holds advantage 0.4 and the second
 * colour 0xFFAA33. After the type-2 message and two ticks the entry is gone, with no new errors.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evsatec.net.BeamClashFxS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class BeamClashFxTest {
    /**
     * Only the type, the receiving player's id and the advantage vary; 321 is the clash id the
     * CLASHES map is keyed by.
     */
    private static BeamClashFxS2C msg(int type, int me, float advantage) {
        return new BeamClashFxS2C((byte) type, 321, 4, 66, 0, 1f, 0f, 0f, 0x33AAFF, 0xFFAA33, me, 9222, advantage, (byte) 0, 5);
    }

    @Test
    void aBeamClashFollowsTheAdvantageUntilItEnds() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        GalaxyNetwork.sendToPlayer(msg(0, me, 0f), Game.serverPlayer());
        GalaxyNetwork.sendToPlayer(msg(1, me, 0.4f), Game.serverPlayer());
        Object clash = ((Map<?, ?>) Peek.get(BeamClashFx.class, "CLASHES")).get(321);
        assertEquals(0.4f, Peek.get(clash, "advantage"));
        assertEquals(0xFFAA33, Peek.get(clash, "colorB"));
        game.ticks(2);
        Game.save("beam-clash");
        GalaxyNetwork.sendToPlayer(msg(2, me, 1f), Game.serverPlayer());
        game.ticks(2);
        assertFalse(((Map<?, ?>) Peek.get(BeamClashFx.class, "CLASHES")).containsKey(321));
        assertEquals(errors, game.errors());
    }
}
