/*
 * Drives ProgressViewS2C packets through the client and checks what each kind does. LINEAGE and
 * PERFECTION views with the open flag set put up LineageScreen or PerfectionScreen, and a LINEAGE
 * view with the flag cleared opens nothing. HUD and INSTINCT views draw onto the HUD, judged by
 * counting pixels that differ from a frame taken before the packet. Tests that record the error
 * count expect no new errors from rendering. For HUD and INSTINCT, an empty tag sent afterwards
 * takes the overlay away again.
 */
package com.evsatec.client.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.evsatec.progress.ProgressNetwork;
import com.evsatec.progress.ProgressViewS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.nbt.CompoundTag;

class ProgressClientTest {
    @BeforeAll
    static void pastTheTranslatorPrompt() {
        Game.pastTheTranslatorPrompt();
    }

    /**
     * Builds a tag with one string entry; it is used for the lineage rank and for the HUD key.
     */
    private static CompoundTag tag(String key, String value) {
        CompoundTag t = new CompoundTag();
        t.m_128359_(key, value);
        return t;
    }

    @Test
    void aLineageViewOpensTheCodexAndDrawsIt() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();

        CompoundTag view = tag("Rank", "Saiyan");
        // The colour is stored as an int under RankColor, beside the Rank string.
        view.m_128405_("RankColor", 0xFF5A3D);
        ProgressNetwork.sendToPlayer(new ProgressViewS2C(ProgressViewS2C.LINEAGE, true, view), Game.serverPlayer());
        game.tick();

        assertInstanceOf(LineageScreen.class, Game.screen());
        BufferedImage shown = game.frame();
        Game.save("progress-lineage");
        // More than 1000 pixels changed against the HUD frame taken before the packet counts as
        // the codex being drawn.
        assertTrue(Game.differingPixels(hud, shown) > 1000, "the codex is drawn");
        assertEquals(errors, game.errors());
    }

    @Test
    void aPerfectionViewOpensThePerfectionScreen() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();

        ProgressNetwork.sendToPlayer(new ProgressViewS2C(ProgressViewS2C.PERFECTION, true, new CompoundTag()), Game.serverPlayer());
        game.tick();

        assertInstanceOf(PerfectionScreen.class, Game.screen());
        game.frame();
        Game.save("progress-perfection");
        assertEquals(errors, game.errors());
    }

    @Test
    void aSilentRefreshOpensNoScreen() {
        Main.Session game = Game.session();
        Game.closeScreen();

        // The only difference from the opening case is false as the second constructor argument,
        // and then no screen may be open.
        ProgressNetwork.sendToPlayer(new ProgressViewS2C(ProgressViewS2C.LINEAGE, false, new CompoundTag()), Game.serverPlayer());
        game.tick();

        assertNull(Game.screen());
    }

    @Test
    void aHudViewDrawsThePerfectionCardOnTheHud() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage before = game.frame();
        int errors = game.errors();

        CompoundTag hud = tag("Key", "ssj");
        hud.m_128350_("P", 0.5F);
        hud.m_128405_("Color", 0xFFD54A);
        hud.m_128379_("MasteryOk", true);
        ProgressNetwork.sendToPlayer(new ProgressViewS2C(ProgressViewS2C.HUD, false, hud), Game.serverPlayer());
        // Three ticks pass before the frame, where the screen tests use one.
        game.ticks(3);

        BufferedImage after = game.frame();
        Game.save("progress-hud");
        // The empty HUD tag is sent after the frame is captured, so it removes the card without
        // affecting the comparison below.
        ProgressNetwork.sendToPlayer(new ProgressViewS2C(ProgressViewS2C.HUD, false, new CompoundTag()), Game.serverPlayer());
        assertTrue(Game.differingPixels(before, after) > 500, "the perfection card shows on the HUD");
        assertEquals(errors, game.errors());
    }

    @Test
    void anInstinctViewDrawsTheInstinctMeterAndAnEmptyOneClearsIt() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage before = game.frame();

        CompoundTag meter = new CompoundTag();
        meter.m_128350_("M", 60F);
        ProgressNetwork.sendToPlayer(new ProgressViewS2C(ProgressViewS2C.INSTINCT, false, meter), Game.serverPlayer());
        game.ticks(3);
        BufferedImage shown = game.frame();
        Game.save("progress-instinct");
        ProgressNetwork.sendToPlayer(new ProgressViewS2C(ProgressViewS2C.INSTINCT, false, new CompoundTag()), Game.serverPlayer());
        // This frame is taken straight after the empty view with no tick in between, so the meter
        // must be removed as the packet is received.
        BufferedImage cleared = game.frame();

        assertTrue(Game.differingPixels(before, shown) > 300, "the meter is drawn");
        // Both checks use 300 pixels: one against the frame before the meter, one against the
        // frame that showed it.
        assertTrue(Game.differingPixels(shown, cleared) > 300, "an empty view takes it away");
    }
}
