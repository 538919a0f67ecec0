/*
 * Checks that GalaxyHud draws the player's frame once the player has a character, and draws the
 * enemy frame for an NPC named by a TargetHintS2C. The test turns the character flag on and adds
 * an NPC under id 77005 beside the player. It reads GalaxyHud's timestamps and box id after each
 * frame. The finally block restores the flag and removes the NPC.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.TargetHintS2C;
import com.evsatec.npc.GalaxyEntities;
import com.evsatec.npc.GalaxyNpcEntity;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.world.entity.Entity;

class GalaxyHudTest {
    @Test
    void aPlayerWithACharacterSeesItsFrameAndTheHintedEnemysFrame() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, game.player()).resolve().orElseThrow();
        // The flag is saved first so it can be put back whatever the test's outcome.
        boolean created = data.getStatus().isHasCreatedCharacter();
        GalaxyNpcEntity foe = new GalaxyNpcEntity(GalaxyEntities.GALAXY_NPC.get(), game.minecraft().f_91073_);
        foe.m_6034_(game.player().m_20185_() + 3, game.player().m_20186_(), game.player().m_20189_());
        try {
            // Draw times in GalaxyHud are compared to this moment, so only a draw from this test
            // counts.
            long before = System.currentTimeMillis();
            data.getStatus().setHasCreatedCharacter(true);
            game.frame();
            Game.save("galaxy-hud");
            assertTrue(GalaxyHud.mainDrawnMs >= before, "the player frame is drawn");
            game.minecraft().f_91073_.m_104627_(77005, foe);
            // The hint names the id the NPC was added under, and EnemyTarget must resolve it to
            // that same entity.
            GalaxyNetwork.sendToPlayer(new TargetHintS2C(77005), Game.serverPlayer());
            assertEquals(foe, EnemyTarget.current(game.minecraft()));
            game.frame();
            Game.save("galaxy-hud-enemy");

            assertEquals(77005, GalaxyHud.enemyBoxId, "the enemy frame is drawn");
            assertTrue(GalaxyHud.enemyBoxMs >= before);
        } finally {
            data.getStatus().setHasCreatedCharacter(created);
            game.minecraft().f_91073_.m_171642_(77005, Entity.RemovalReason.DISCARDED);
        }
        assertEquals(errors, game.errors());
    }
}
