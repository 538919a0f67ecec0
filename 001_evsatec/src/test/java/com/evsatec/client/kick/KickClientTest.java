/*
 * Checks on a live client session that the kick key sends a KickC2S naming the enemy the server
 * last hinted, and that no kick goes out when the server's fight preferences switch every category
 * off. Both tests add a client-side GalaxyNpcEntity under id 77002 through enemyNextToThePlayer
 * and hint it with TargetHintS2C. Each captures outgoing KickC2S packets before the key press, and
 * each removes the entity by the same id afterwards.
 */
package com.evsatec.client.kick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.client.FightPrefsClient;
import com.evsatec.kick.KickC2S;
import com.evsatec.net.FightPrefsS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.TargetHintS2C;
import com.evsatec.npc.GalaxyEntities;
import com.evsatec.npc.GalaxyNpcEntity;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.world.entity.Entity;

class KickClientTest {
    /**
     * The id 77002 is used both to add the entity to the client level and in the TargetHintS2C, so
     * the hint points at this entity; callers must discard that same id or it stays in the level
     * for later tests.
     */
    private static void enemyNextToThePlayer(Main.Session game) {
        GalaxyNpcEntity foe = new GalaxyNpcEntity(GalaxyEntities.GALAXY_NPC.get(), game.minecraft().f_91073_);
        foe.m_6034_(game.player().m_20185_() + 2, game.player().m_20186_(), game.player().m_20189_());
        game.minecraft().f_91073_.m_104627_(77002, foe);
        GalaxyNetwork.sendToPlayer(new TargetHintS2C(77002), Game.serverPlayer());
    }

    @Test
    void theKickKeyKicksTheHintedEnemyInAFight() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // The error count is taken first so the last assertion counts only errors logged during
        // this test.
        int errors = game.errors();
        enemyNextToThePlayer(game);
        List<KickC2S> sent = Game.capture(KickC2S.class);

        game.press("key.evsatec.kick");
        game.tick();

        assertEquals(1, sent.size());
        assertEquals(77002, sent.get(0).hintEntityId);
        game.minecraft().f_91073_.m_171642_(77002, Entity.RemovalReason.DISCARDED);
        assertEquals(errors, game.errors());
    }

    @Test
    void noKickWhenTheServerForcesEveryFightCategoryOff() {
        Main.Session game = Game.session();
        Game.closeScreen();
        enemyNextToThePlayer(game);
        List<KickC2S> sent = Game.capture(KickC2S.class);
        try {
            // A flags byte of 0 with true stands for the server forcing every category off; the
            // finally block sends the client's own flags with false so later tests can fight
            // again.
            GalaxyNetwork.sendToPlayer(new FightPrefsS2C((byte) 0, true), Game.serverPlayer());
            game.press("key.evsatec.kick");
            game.tick();
        } finally {
            GalaxyNetwork.sendToPlayer(new FightPrefsS2C((byte) FightPrefsClient.localFlags(), false), Game.serverPlayer());
            game.minecraft().f_91073_.m_171642_(77002, Entity.RemovalReason.DISCARDED);
        }

        // Checked only after cleanup; capture started before the press, so an empty list means the
        // key produced no kick at all.
        assertTrue(sent.isEmpty());
    }
}
