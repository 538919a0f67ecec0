/*
 * Exercises the client side of ultimates. A state packet supplies two slots with combos, and the
 * ultimate key, bound to F8 only while a key test runs, starts an input attempt. Movement or
 * hotbar keys then produce one cast message or none. A separate test drives the QTE screen opened
 * by start and prompt packets: it checks that the key row is drawn, that the pressed direction is
 * reported, and that leaving with Escape reports -1.
 */
package com.evsatec.client.realms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.evsatec.client.UltQteScreen;
import com.evsatec.realms.RealmNetwork;
import com.evsatec.realms.UltCastC2S;
import com.evsatec.realms.UltQteC2S;
import com.evsatec.realms.UltQteS2C;
import com.evsatec.realms.UltStateS2C;
import com.evsatec.testkit.Game;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.main.Main;

import org.lwjgl.glfw.GLFW;

class UltimateClientTest {
    @BeforeAll
    static void pastTheTranslatorPrompt() {
        Game.pastTheTranslatorPrompt();
    }

    private static void slots() {
        // Gives slot 0 the combo "WD" and slot 1 the combo "SS". The cooldown test's message says
        // slot 2 is cooling down, and only that slot has a nonzero value where the first slot
        // holds 0.
        RealmNetwork.sendToPlayer(new UltStateS2C(List.of(
                new UltStateS2C.Slot("kamehameha", "Kamehameha", "WD", 0x33AAFF, true, 0, 200, 40F),
                new UltStateS2C.Slot("final_flash", "Final Flash", "SS", 0xFFEE33, true, 400, 400, 60F)), 32),
                Game.serverPlayer());
    }

    /** The ultimate key ships unbound: the player binds it first. */
    private static void bind(boolean on) {
        // Called with true before and false after each key test, so the F8 binding does not carry
        // into later tests.
        Game.mc().f_91066_.m_92159_(UltimateClient.KEY, on ? InputConstants.m_84827_(GLFW.GLFW_KEY_F8, 0) : InputConstants.f_84822_);
    }

    @Test
    void typingAnUltimatesComboCastsIt() {
        Main.Session game = Game.session();
        Game.closeScreen();
        slots();
        List<UltCastC2S> casts = Game.capture(UltCastC2S.class);
        bind(true);

        game.press("key.evsatec.ultimate");
        game.tick();
        game.press("key.forward");
        game.tick();
        game.press("key.right");
        game.ticks(2);
        bind(false);

        // Worked trace: forward then right type "WD", the first slot's combo. The cast therefore
        // carries slot -1 and the typed string rather than a slot index.
        assertEquals(1, casts.size());
        assertEquals(-1, casts.get(0).slot);
        assertEquals("WD", casts.get(0).input);
    }

    @Test
    void aHotbarKeyCastsByTheSlotButNotWhileItCoolsDown() {
        Main.Session game = Game.session();
        Game.closeScreen();
        slots();
        List<UltCastC2S> casts = Game.capture(UltCastC2S.class);
        bind(true);

        game.press("key.evsatec.ultimate");
        game.tick();
        game.press("key.hotbar.2");
        game.tick();
        game.press("key.evsatec.ultimate");
        game.tick();
        game.press("key.hotbar.1");
        game.tick();
        bind(false);

        // The first attempt picks hotbar 2, the second slot, which is cooling down, so nothing is
        // sent. The second attempt picks hotbar 1 and sends slot 0 with an empty input, the
        // reverse of a typed cast.
        assertEquals(1, casts.size(), "slot 2 is cooling down");
        assertEquals(0, casts.get(0).slot);
        assertEquals("", casts.get(0).input);
    }

    @Test
    void theUltimateQteShowsTheKeysAndSendsTheDirectionPressed() throws InterruptedException {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();
        List<UltQteC2S> sent = Game.capture(UltQteC2S.class);

        // Start and prompt both use session 5, and the prompt asks for step 0; these are the
        // values the reply is expected to echo.
        RealmNetwork.sendToPlayer(UltQteS2C.start(5, -1, "Big Bang Attack", 0x66CCFF, new byte[] {0, 1, 2}, 20), Game.serverPlayer());
        RealmNetwork.sendToPlayer(UltQteS2C.prompt(5, 0, 20), Game.serverPlayer());
        assertInstanceOf(UltQteScreen.class, Game.screen());
        Thread.sleep(250); // the key row fades in over 220 ms
        BufferedImage shown = game.frame();
        Game.save("ult-qte");
        // The threshold of 500 differing pixels against the frame drawn before the packets only
        // requires a visible change.
        assertTrue(Game.differingPixels(hud, shown) > 500, "the key row is drawn");

        Game.mc().pressKey(GLFW.GLFW_KEY_UP, 0, 0);
        Game.mc().releaseKey(GLFW.GLFW_KEY_UP, 0, 0);
        // One Up press and release gives exactly one message, and Up is expected to map to
        // direction 0.
        assertEquals(1, sent.size());
        assertEquals(5, sent.get(0).session);
        assertEquals(0, sent.get(0).step);
        assertEquals(0, sent.get(0).dir);

        Game.mc().pressKey(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertNull(Game.screen());
        // Escape closes the screen and adds a second message whose direction is -1.
        assertEquals(-1, sent.get(1).dir, "leaving early tells the server");
        assertEquals(errors, game.errors());
    }

    @Test
    void aComboNoSlotStartsWithCastsNothing() {
        Main.Session game = Game.session();
        Game.closeScreen();
        slots();
        List<UltCastC2S> casts = Game.capture(UltCastC2S.class);
        bind(true);

        game.press("key.evsatec.ultimate");
        game.tick();
        game.press("key.left");
        game.tick();
        game.press("key.forward");
        game.tick();
        game.press("key.right");
        game.ticks(2);
        bind(false);

        // Worked trace: the attempt starts with left, "A", which is not the first letter of "WD"
        // or "SS". The attempt ends at that key, so the following forward and right never form a
        // cast.
        assertEquals(0, casts.size(), "A is no combo's start, so the attempt ends there");
    }
}
