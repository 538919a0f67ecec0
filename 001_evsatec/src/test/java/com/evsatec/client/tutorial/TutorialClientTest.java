/*
 * Covers the tutorial's client side: the tutorial key opens TutorialScreen and sends OPEN_MENU, a
 * PROMPT event opens TutorialWelcomeScreen whose start button plays TutorialIntro and then sends
 * START, escape on the welcome sends LATER, TutorialStateS2C and STEP_DONE events drive the step
 * panel and TutorialClient.stepStatus, a menu request waits for an open screen to close, and reset
 * needs a confirming second click. worldChapter builds the state these tests share, and two tests
 * end by sending an empty TutorialStateS2C so the state does not carry over.
 */
package com.evsatec.client.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.testkit.Game;
import com.evsatec.tutorial.TutorialActionC2S;
import com.evsatec.tutorial.TutorialEventS2C;
import com.evsatec.tutorial.TutorialNetwork;
import com.evsatec.tutorial.TutorialStateS2C;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.main.Main;

class TutorialClientTest {
    @Test
    void keyOOpensTheAcademyMenu() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();
        // Capture starts before the key press so OPEN_MENU is its first entry.
        List<TutorialActionC2S> sent = Game.capture(TutorialActionC2S.class);

        game.press("key.evsatec.tutorial");
        game.tick();

        assertInstanceOf(TutorialScreen.class, Game.screen());
        assertEquals(TutorialActionC2S.OPEN_MENU, sent.get(0).action);
        BufferedImage shown = game.frame();
        Game.save("tutorial-menu");
        assertTrue(Game.differingPixels(hud, shown) > 1000, "the academy menu is drawn");
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void theWelcomeStartPlaysTheIntroWhichThenStartsTheTutorial() throws InterruptedException {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();
        List<TutorialActionC2S> sent = Game.capture(TutorialActionC2S.class);
        // PROMPT with zero arguments; one tick later the welcome screen is open.
        TutorialNetwork.sendToPlayer(TutorialEventS2C.simple(TutorialEventS2C.PROMPT, 0, 0), Game.serverPlayer());
        game.tick();
        assertInstanceOf(TutorialWelcomeScreen.class, Game.screen());
        game.frame();
        Game.save("tutorial-welcome");

        Game.click("evsatec.tutorial.welcome.start");
        // Start closes the welcome at once and starts the intro.
        assertNull(Game.screen());
        assertTrue(TutorialIntro.active(), "the intro plays");
        // After 4 s of real time the intro is drawn over the world and still nothing has been
        // sent.
        Thread.sleep(4000);
        game.tick();
        BufferedImage intro = game.frame();
        Game.save("tutorial-intro");
        assertTrue(Game.differingPixels(hud, intro) > 1000, "the intro is drawn over the world");
        assertTrue(sent.isEmpty(), "nothing is sent while the intro plays");

        // Waits up to 15 s, ticking every 250 ms, for the intro to end and send its action.
        long until = System.currentTimeMillis() + 15000;
        while (sent.isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(250);
            game.tick();
        }
        assertEquals(TutorialActionC2S.START, sent.get(0).action);
        assertTrue(!TutorialIntro.active());
        assertEquals(errors, game.errors());
    }

    @Test
    void escapeOnTheWelcomeMeansLater() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<TutorialActionC2S> sent = Game.capture(TutorialActionC2S.class);
        TutorialNetwork.sendToPlayer(TutorialEventS2C.simple(TutorialEventS2C.PROMPT, 0, 0), Game.serverPlayer());
        game.tick();

        // The key press goes straight to the client with no tick; the welcome must answer it at
        // once.
        Game.mc().pressKey(GLFW.GLFW_KEY_ESCAPE, 0, 0);

        assertNull(Game.screen());
        // Exactly one action, LATER: escape must not also send START or anything else.
        assertEquals(List.of(TutorialActionC2S.LATER), sent.stream().map(a -> a.action).toList());
    }

    /**
     * Chapter 10, step 0, with 12 chapter slots and a 5-entry status array only for chapter 10, so
     * stepStatus(10, 0) has an entry to update; flags comes from the caller, here F_SESSION,
     * F_OPEN_MENU or 0.
     */
    private static TutorialStateS2C worldChapter(int flags) {
        TutorialStateS2C s = new TutorialStateS2C();
        s.flags = flags;
        s.chapter = 10;
        s.step = 0;
        s.chapterState = new byte[12];
        s.stepStatus = new byte[12][];
        s.stepStatus[10] = new byte[5];
        return s;
    }

    @Test
    void theTutorialPanelFollowsTheServersStateAndEvents() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();

        TutorialNetwork.sendToPlayer(worldChapter(TutorialStateS2C.F_SESSION), Game.serverPlayer());
        game.tick();
        BufferedImage panel = game.frame();
        Game.save("tutorial-panel");
        assertTrue(Game.differingPixels(hud, panel) > 300, "the step panel is drawn");

        // STEP_DONE for chapter 10, step 0; afterwards stepStatus(10, 0) reads 1, and the
        // remaining numbers are not checked.
        TutorialNetwork.sendToPlayer(new TutorialEventS2C(TutorialEventS2C.STEP_DONE, 10, 0, 0, 100, 5, ""), Game.serverPlayer());
        game.tick();
        assertEquals(1, TutorialClient.stepStatus(10, 0));
        game.frame();
        Game.save("tutorial-step-done");
        assertEquals(errors, game.errors());

        // An empty state is sent last so later tests do not start with this chapter loaded.
        TutorialNetwork.sendToPlayer(new TutorialStateS2C(), Game.serverPlayer());
        game.tick();
    }

    @Test
    void aMenuRequestWaitsForTheOpenScreenToClose() {
        Main.Session game = Game.session();
        Game.closeScreen();
        Game.mc().m_91152_(new ChatScreen(""));
        // F_OPEN_MENU arrives while a chat screen is open; after a tick the chat screen is still
        // in front.
        TutorialNetwork.sendToPlayer(worldChapter(TutorialStateS2C.F_OPEN_MENU), Game.serverPlayer());
        game.tick();
        assertInstanceOf(ChatScreen.class, Game.screen());

        Game.closeScreen();
        // Once the chat screen closes, the next tick opens the waiting TutorialScreen.
        game.tick();
        assertInstanceOf(TutorialScreen.class, Game.screen());
        Game.closeScreen();
        TutorialNetwork.sendToPlayer(new TutorialStateS2C(), Game.serverPlayer());
    }

    @Test
    void resettingTheTutorialTakesASecondConfirmingPress() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // Flags 0: neither session nor open-menu is set, so the menu is opened by key instead.
        TutorialNetwork.sendToPlayer(worldChapter(0), Game.serverPlayer());
        game.press("key.evsatec.tutorial");
        game.tick();
        // Capture starts after the menu opened, so the OPEN_MENU sent by the key press is not in
        // the list.
        List<TutorialActionC2S> sent = Game.capture(TutorialActionC2S.class);

        Game.click("evsatec.tutorial.menu.reset");
        assertTrue(sent.isEmpty(), "the first press only arms the reset");
        // After the first press the confirm button is found by its own key, and clicking it sends
        // RESET.
        Game.click("evsatec.tutorial.menu.reset_confirm");

        assertEquals(TutorialActionC2S.RESET, sent.get(0).action);
        Game.closeScreen();
    }
}
