/*
 * Checks two fight HUD effects on the client. A DONE melee combo message is kept as the banner's
 * message, drawn, and cleared after its display time. An impact frame message marks ImpactFrameFx
 * active with the sent style byte.
 */
package com.evsatec.client.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

import com.evsatec.fight.FightNetwork;
import com.evsatec.fight.ImpactFrameS2C;
import com.evsatec.fight.MeleeComboS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class MeleeComboBannerTest {
    @Test
    void aFinishedComboShowsItsBannerForItsTime() throws InterruptedException {
        Main.Session game = Game.session();
        Game.closeScreen();
        // The frame drawn before the message is the baseline that the banner frame is compared
        // against.
        BufferedImage hud = game.frame();
        int errors = game.errors();
        int me = game.player().m_19879_();

        FightNetwork.sendToPlayer(new MeleeComboS2C(MeleeComboS2C.DONE, me, -1, "goku_rush", "", "Kamehame Rush", "goku",
                0xFF8800, (byte) 1, "LLR", "G", "Goku", "", "Dev", 3, 3, 40), Game.serverPlayer());

        MeleeComboS2C got = (MeleeComboS2C) Peek.get(Peek.get(MeleeComboBanner.class, "done"), "msg");
        assertEquals("goku_rush", got.comboId);
        assertEquals("Kamehame Rush", got.name);
        assertEquals(0xFF8800, got.color);
        assertEquals(3, got.total);
        BufferedImage shown = game.frame();
        Game.save("melee-combo-banner");
        assertTrue(Game.differingPixels(hud, shown) > 200, "the banner is drawn");
        // The wait is wall-clock time, not ticks: 2300 ms is past the 2.2 s the banner is expected
        // to last. A frame is drawn before checking that done is cleared.
        Thread.sleep(2300);
        game.frame();
        assertNull(Peek.get(MeleeComboBanner.class, "done"), "the banner is gone after 2.2 s");
        assertEquals(errors, game.errors());
    }

    @Test
    void anImpactFrameStartsWithTheSentTone() {
        Main.Session game = Game.session();
        int errors = game.errors();

        FightNetwork.sendToPlayer(new ImpactFrameS2C((byte) 2, 0.8f, (byte) 6, (byte) 1, 0, 64, 0, 0x3366FF), Game.serverPlayer());

        assertEquals(true, Peek.get(ImpactFrameFx.class, "active"));
        // The fourth constructor argument, 1, is the value style is expected to hold.
        assertEquals((byte) 1, Peek.get(ImpactFrameFx.class, "style"));
        game.frame();
        Game.save("impact-frame");
        game.ticks(10);
        assertEquals(errors, game.errors());
    }
}
