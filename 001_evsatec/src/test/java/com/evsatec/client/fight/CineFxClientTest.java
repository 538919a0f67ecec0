/*
 * Sends cinematic effect packets to the local player and checks that the client reacts without
 * logging new errors. One test checks that a master aura stores a colour and a tick count for the
 * caster in DmzAuraForce's maps. The other sends each kind value from 0 to 23 once.
 */
package com.evsatec.client.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evsatec.fight.CineFxS2C;
import com.evsatec.fight.FightNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class CineFxClientTest {
    @Test
    void aMasterAuraForcesTheCastersAuraInItsColour() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        FightNetwork.sendToPlayer(CineFxS2C.on(CineFxS2C.K_MASTER_AURA, me, 9777, 40, 0xFF3366AA), Game.serverPlayer());

        DmzAuraForce.Look look = (DmzAuraForce.Look) ((Map<?, ?>) Peek.get(DmzAuraForce.class, "COLORS")).get(me);
        // 0xFF3366AA is sent and 0x3366AA is expected, so the stored rgb drops the top byte.
        assertEquals(0x3366AA, look.rgb());
        assertEquals(64, ((Map<?, ?>) Peek.get(DmzAuraForce.class, "COLOR_TICKS")).get(me));
        game.ticks(2);
        Game.save("cine-fx-aura");
        game.ticks(64);
        assertEquals(errors, game.errors());
    }

    @Test
    void everyCinematicEffectKindPlays() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        for (byte kind = 0; kind < 24; kind++) {
            FightNetwork.sendToPlayer(new CineFxS2C(kind, me, 9777, 0, 65, 0, 3, 66, 1, 30f, 2f, 0xFFAA33, 20, 3),
                    Game.serverPlayer());
            // One tick between sends lets each kind start before the next one arrives.
            game.tick();
        }
        game.ticks(5);
        assertEquals(errors, game.errors());
    }
}
