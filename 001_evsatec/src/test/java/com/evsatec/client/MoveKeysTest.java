/*
 * Checks what the vanish, grab and rush keys send when an enemy stands beside the player. Before
 * each test a GalaxyNpcEntity is placed two blocks along x from the player, added to the client
 * level under the fixed id FOE, and announced with a TargetHintS2C. After each test it is removed,
 * so the next setup can reuse the id. Each test captures one or two outgoing packet types and
 * presses a key for a single tick.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.GrabC2S;
import com.evsatec.net.RushInputC2S;
import com.evsatec.net.RushPromptS2C;
import com.evsatec.net.TargetHintS2C;
import com.evsatec.net.VanishC2S;
import com.evsatec.npc.GalaxyEntities;
import com.evsatec.npc.GalaxyNpcEntity;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.world.entity.Entity;

class MoveKeysTest {
    /**
     * Fixed entity id used for the enemy in setup, in the hint, in removal and in the grab
     * assertion.
     */
    private static final int FOE = 77001;

    @BeforeEach
    void anEnemyStandsNextToThePlayer() {
        Main.Session game = Game.session();
        Game.closeScreen();
        GalaxyNpcEntity foe = new GalaxyNpcEntity(GalaxyEntities.GALAXY_NPC.get(), game.minecraft().f_91073_);
        foe.m_6034_(game.player().m_20185_() + 2, game.player().m_20186_(), game.player().m_20189_());
        game.minecraft().f_91073_.m_104627_(FOE, foe);
        // The hint gives the client the entity the grab key should name, checked as hintEntityId
        // in the grab test.
        GalaxyNetwork.sendToPlayer(new TargetHintS2C(FOE), Game.serverPlayer());
    }

    @AfterEach
    void theEnemyLeaves() {
        Game.mc().f_91073_.m_171642_(FOE, Entity.RemovalReason.DISCARDED);
    }

    @Test
    void theVanishKeyAsksToVanishNearAnEnemy() {
        Main.Session game = Game.session();
        List<VanishC2S> sent = Game.capture(VanishC2S.class);

        game.press("key.evsatec.vanish");
        game.tick();

        assertEquals(1, sent.size());
    }

    @Test
    void theGrabKeyGrabsTheHintedEnemy() {
        Main.Session game = Game.session();
        List<GrabC2S> sent = Game.capture(GrabC2S.class);

        game.press("key.evsatec.grab");
        game.tick();

        assertEquals(1, sent.size());
        assertEquals(FOE, sent.get(0).hintEntityId);
    }

    @Test
    void eAloneAnswersARushPromptAndNeverGrabs() {
        Main.Session game = Game.session();
        List<GrabC2S> grabs = Game.capture(GrabC2S.class);
        List<RushInputC2S> rush = Game.capture(RushInputC2S.class);
        // Opens rush prompt 5; the first rush input echoes that id.
        GalaxyNetwork.sendToPlayer(new RushPromptS2C(5, (byte) 0, 40, FOE), Game.serverPlayer());

        game.press("key.evsatec.rush"); // E, without the Shift of grab
        game.tick();
        assertEquals(5, rush.get(0).promptId);

        // The first press answered the prompt, so this press sends no second rush input. Without
        // Shift it sends no grab either.
        game.press("key.evsatec.rush"); // no prompt now
        game.tick();
        assertEquals(1, rush.size());
        assertEquals(0, grabs.size(), "grab is Shift+E");
    }
}
