/*
 * Walks the limb aim flow on the client. An enemy is added under id 77003 and hinted, limb
 * settings switch the system on, and one press of the limb aim key across two ticks must send a
 * START and then a RELEASE LimbAimC2S sharing one session. The server's PERFECT verdict for that
 * session must then be stored in LimbAimClient's result field. The entity is discarded and
 * LimbSettingsS2C.off() is sent at the end, so later tests start without the enemy or limbs.
 */
package com.evsatec.client.limbs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.limbs.LimbAimC2S;
import com.evsatec.limbs.LimbAimS2C;
import com.evsatec.limbs.LimbNetwork;
import com.evsatec.limbs.LimbPart;
import com.evsatec.limbs.LimbSettingsS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.TargetHintS2C;
import com.evsatec.npc.GalaxyEntities;
import com.evsatec.npc.GalaxyNpcEntity;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;
import net.minecraft.world.entity.Entity;

class LimbAimClientTest {
    @Test
    void aimingAtAnEnemySendsStartAndReleaseAndShowsTheVerdict() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        GalaxyNpcEntity foe = new GalaxyNpcEntity(GalaxyEntities.GALAXY_NPC.get(), game.minecraft().f_91073_);
        foe.m_6034_(game.player().m_20185_() + 2, game.player().m_20186_(), game.player().m_20189_());
        game.minecraft().f_91073_.m_104627_(77003, foe);
        GalaxyNetwork.sendToPlayer(new TargetHintS2C(77003), Game.serverPlayer());
        LimbNetwork.sendToPlayer(new LimbSettingsS2C(true, true, 900, 0.6f, 0.85f, 0.68f, 0.78f, 500,
                6f, true, 40, null, 2, true), Game.serverPlayer());
        List<LimbAimC2S> sent = Game.capture(LimbAimC2S.class);

        // After both ticks, with a frame drawn between them, the captured list must hold exactly
        // START and then RELEASE.
        game.press("key.evsatec.limb_aim");
        game.tick();
        game.frame();
        Game.save("limb-aim");
        game.tick();

        // Passing sent.toString() as the message shows what was captured when the count is wrong.
        assertEquals(2, sent.size(), sent.toString());
        assertEquals(LimbAimC2S.START, sent.get(0).action);
        assertEquals(77003, sent.get(0).targetId);
        assertEquals(LimbAimC2S.RELEASE, sent.get(1).action);
        assertEquals(sent.get(0).session, sent.get(1).session);
        // The verdict carries the session taken from the START message, and 77003 as the target,
        // so it answers the aim this client began.
        LimbNetwork.sendToPlayer(new LimbAimS2C(LimbAimS2C.PERFECT, sent.get(0).session, 77003, LimbPart.HEAD.index(), 1500, ""),
                Game.serverPlayer());
        assertEquals(LimbAimS2C.PERFECT, Peek.get(LimbAimClient.class, "result"));
        game.minecraft().f_91073_.m_171642_(77003, Entity.RemovalReason.DISCARDED);
        LimbNetwork.sendToPlayer(LimbSettingsS2C.off(), Game.serverPlayer());
        assertEquals(errors, game.errors());
    }
}
