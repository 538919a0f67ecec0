/*
 * Covers the combo HUD and the rush prompt on the client. A ComboHudS2C is expected to be copied
 * into ComboHud's hits, damage, label and canFinish and then drawn. A RushPromptS2C opens a prompt
 * that the rush key answers with a RushInputC2S carrying the prompt id, unless a later packet with
 * kind -1 for the same id cancels it. A TargetHintS2C sets the id EnemyTarget holds.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.net.ComboHudS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.RushInputC2S;
import com.evsatec.net.RushPromptS2C;
import com.evsatec.net.TargetHintS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class ComboHudTest {
    @Test
    void theComboCountFromTheServerIsDrawn() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();

        // Of the last two booleans, false and true, only the second is checked, and it is expected
        // to reach canFinish.
        GalaxyNetwork.sendToPlayer(new ComboHudS2C(12, 345.5, ComboHudS2C.LABEL_LAUNCH, false, true), Game.serverPlayer());

        assertEquals(12, Peek.get(ComboHud.class, "hits"));
        assertEquals(345.5, Peek.get(ComboHud.class, "damage"));
        assertEquals(ComboHudS2C.LABEL_LAUNCH, Peek.get(ComboHud.class, "label"));
        assertEquals(true, Peek.get(ComboHud.class, "canFinish"));
        BufferedImage shown = game.frame();
        Game.save("combo-hud");
        assertTrue(Game.differingPixels(hud, shown) > 200, "the combo counter is drawn");
        assertEquals(errors, game.errors());
        // Resets ComboHud so its numbers do not carry into the frames of later tests in the same
        // session.
        ComboHud.reset();
    }

    @Test
    void aRushPromptIsAnsweredWithTheRushKey() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<RushInputC2S> sent = Game.capture(RushInputC2S.class);
        int errors = game.errors();

        // This form takes a fourth argument, the value of m_19879_ on the local player. The cancel
        // test uses the three-argument form.
        GalaxyNetwork.sendToPlayer(new RushPromptS2C(77, (byte) 1, 40, game.player().m_19879_()), Game.serverPlayer());
        assertEquals(77, Peek.get(RushPrompt.class, "promptId"));
        assertEquals((byte) 1, Peek.get(RushPrompt.class, "kind"));
        game.press("key.evsatec.rush");
        game.tick();

        assertEquals(1, sent.size());
        assertEquals(77, sent.get(0).promptId);
        assertEquals(errors, game.errors());
    }

    @Test
    void aTargetHintMakesThatEntityTheEnemy() {
        // No session or screen set-up is needed here, because the hint only has to land in
        // EnemyTarget's targetId.
        GalaxyNetwork.sendToPlayer(new TargetHintS2C(4242), Game.serverPlayer());

        assertEquals(4242, Peek.get(EnemyTarget.class, "targetId"));
    }

    @Test
    void aCancelledRushPromptTakesNoAnswer() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<RushInputC2S> sent = Game.capture(RushInputC2S.class);

        GalaxyNetwork.sendToPlayer(new RushPromptS2C(78, (byte) 2, 40), Game.serverPlayer());
        // The same prompt id 78 with kind -1 and 0 ticks cancels it, so the rush key press
        // afterwards must send nothing.
        GalaxyNetwork.sendToPlayer(new RushPromptS2C(78, (byte) -1, 0), Game.serverPlayer());
        game.press("key.evsatec.rush");
        game.tick();

        assertTrue(sent.isEmpty());
    }
}
