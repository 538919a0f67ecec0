/*
 * Checks super dash in both directions. The first test sends START, IMPACT and END messages for
 * the player and reads SuperDashClient's dashing, targetId and speed fields. The second spawns an
 * enemy six blocks away, locks onto it, presses the dash key twice before one tick, and checks
 * that one SuperDashC2S names that enemy. The lock and the spawned entity are cleared in a finally
 * block, so a failure leaves no target behind for later tests.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.SuperDashC2S;
import com.evsatec.net.SuperDashS2C;
import com.evsatec.npc.GalaxyEntities;
import com.evsatec.npc.GalaxyNpcEntity;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import com.dragonminez.client.events.LockOnEvent;

import net.minecraft.client.main.Main;
import net.minecraft.world.entity.Entity;

class SuperDashClientTest {
    @Test
    void aSuperDashCarriesThePlayerToItsTargetAndStops() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        // Target 9444 and speed 2.5 are stored exactly as sent, as the next asserts read back.
        GalaxyNetwork.sendToPlayer(new SuperDashS2C(SuperDashS2C.START, me, 9444, 2.5f, 30, (byte) 0, 0x55DDFF), Game.serverPlayer());
        assertEquals(true, Peek.get(SuperDashClient.class, "dashing"));
        assertEquals(9444, Peek.get(SuperDashClient.class, "targetId"));
        assertEquals(2.5f, Peek.get(SuperDashClient.class, "speed"));
        game.ticks(3);
        Game.save("super-dash");
        GalaxyNetwork.sendToPlayer(new SuperDashS2C(SuperDashS2C.IMPACT, me, 9444, 2.5f, 0, (byte) 0, 0x55DDFF), Game.serverPlayer());
        // IMPACT, then END; after three more ticks the dashing flag reads false.
        GalaxyNetwork.sendToPlayer(new SuperDashS2C(SuperDashS2C.END, me, 9444, 2.5f, 0, (byte) 2, 0x55DDFF), Game.serverPlayer());
        game.ticks(3);

        assertEquals(false, Peek.get(SuperDashClient.class, "dashing"));
        assertEquals(errors, game.errors());
    }

    @Test
    void aDoubleTappedDashWithALockedEnemyAsksForASuperDash() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<SuperDashC2S> sent = Game.capture(SuperDashC2S.class);
        GalaxyNpcEntity foe = new GalaxyNpcEntity(GalaxyEntities.GALAXY_NPC.get(), game.minecraft().f_91073_);
        foe.m_6034_(game.player().m_20185_() + 6, game.player().m_20186_(), game.player().m_20189_());
        game.minecraft().f_91073_.m_104627_(77004, foe);
        LockOnEvent.setLockedTarget(foe);
        try {
            game.press("key.dragonminez.dash");
            // Both presses land before the single tick, giving the double tap that, with a locked
            // target, asks for a super dash.
            game.press("key.dragonminez.dash");
            game.tick();
        } finally {
            LockOnEvent.setLockedTarget(null);
            game.minecraft().f_91073_.m_171642_(77004, Entity.RemovalReason.DISCARDED);
        }

        assertEquals(1, sent.size());
        assertEquals(77004, sent.get(0).targetId);
    }
}
