/*
 * Tests the password prompt the client raises from AuthS2C messages: a LOGIN or REGISTER message
 * opens AuthScreen by the next tick, typed characters go into its field, a button click sends an
 * AuthC2S with the password, and AuthS2C.done closes the prompt. While the prompt waits, a pause
 * menu opens as the plain PauseScreen and the prompt returns once it closes, while another screen
 * such as the guide is held back and shown again after done. A token passed through done is sent
 * as a SESSION request on the next LOGIN that allows sessions, with no prompt shown. Every test
 * sends done before it ends, so no prompt stays open for the next.
 */
package com.evsatec.client.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.net.AuthC2S;
import com.evsatec.net.AuthS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ServerData;

class AuthClientTest {
    private static AuthS2C login(boolean session) {
        // The LOGIN message the tests share; only the session flag varies between callers.
        return new AuthS2C(AuthS2C.LOGIN, 60, 3, 6, 32, true, session, "", "", "");
    }

    /**
     * Counts pixels exactly equal to argb; getRGB returns packed ARGB, so the colour passed needs
     * its alpha byte, as in 0xFFFF6A6A.
     */
    private static int pixelsOf(BufferedImage frame, int argb) {
        int n = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                n += frame.getRGB(x, y) == argb ? 1 : 0;
            }
        }
        return n;
    }

    private static void type(String text) {
        for (char c : text.toCharArray()) {
            Game.mc().typeChar(c, 0);
        }
    }

    @Test
    void theLoginPromptSendsThePasswordAndKeepsThePauseMenuClassic() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        List<AuthC2S> sent = Game.capture(AuthC2S.class);

        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), login(false));
        game.tick();
        assertInstanceOf(AuthScreen.class, Game.screen());
        game.frame();
        Game.save("auth-login");

        Game.mc().m_91152_(new PauseScreen(true));
        // assertSame on the class rejects any subclass, so only the plain pause menu passes.
        assertSame(PauseScreen.class, Game.screen().getClass(), "no radar while the prompt waits");
        Game.closeScreen();
        // One tick after the menu closes is enough for the still-pending prompt to reopen.
        game.tick();
        assertInstanceOf(AuthScreen.class, Game.screen(), "the prompt comes back");

        type("hunter22");
        Game.click("evsatec.auth.button.login");
        assertEquals(AuthC2S.LOGIN, sent.get(0).action);
        assertEquals("hunter22", sent.get(0).password);

        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), AuthS2C.done(""));
        assertNull(Game.screen());
        assertFalse(AuthClient.waiting());
        assertEquals(errors, game.errors());
    }

    @Test
    void registeringWithATooShortPasswordIsRefusedLocally() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<AuthC2S> sent = Game.capture(AuthC2S.class);
        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), new AuthS2C(AuthS2C.REGISTER, 60, 3, 6, 32, true, false, "", "", ""));
        game.tick();

        type("abc");
        Game.click("evsatec.auth.button.register");

        // Three characters are refused before anything is sent, and the prompt stays open.
        assertTrue(sent.isEmpty());
        assertInstanceOf(AuthScreen.class, Game.screen());
        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), AuthS2C.done(""));
        assertNull(Game.screen());
    }

    @Test
    void aWrongPasswordAnswerClearsTheFieldAndShowsTheServerError() {
        Main.Session game = Game.session();
        Game.closeScreen();
        Game.capture(AuthC2S.class);
        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), login(false));
        game.tick();
        type("hunter23");
        Game.click("evsatec.auth.button.login");

        GalaxyNetwork.CHANNEL.send(Game.toPlayer(),
                new AuthS2C(AuthS2C.LOGIN, 60, 2, 6, 32, true, false, "evsatec.auth.error.wrong", "", ""));
        BufferedImage frame = game.frame();

        // Peek reads the screen's password field; the wrong-password answer leaves it empty.
        assertEquals("", ((EditBox) Peek.get(Game.screen(), "password")).m_94155_());
        // 0xFFFF6A6A is an opaque red; one pixel of it anywhere in the frame counts as the error
        // drawn.
        assertTrue(pixelsOf(frame, 0xFFFF6A6A) > 0, "the error text is drawn in red");
        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), AuthS2C.done(""));
        assertNull(Game.screen());
    }

    @Test
    void aSavedSessionTokenIsSentInsteadOfAskingAgain() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<AuthC2S> sent = Game.capture(AuthC2S.class);
        Game.mc().setCurrentServer(new ServerData("Galaxy", "localhost", false));
        try {
            // The token arrives first through done; the LOGIN that follows, with its session flag
            // true, is answered with SESSION and that token.
            GalaxyNetwork.CHANNEL.send(Game.toPlayer(), AuthS2C.done("tok-42"));
            GalaxyNetwork.CHANNEL.send(Game.toPlayer(), login(true));
            game.tick();

            assertEquals(AuthC2S.SESSION, sent.get(0).action);
            assertEquals("tok-42", sent.get(0).password);
            assertNull(Game.screen(), "the prompt waits for the session answer");
            GalaxyNetwork.CHANNEL.send(Game.toPlayer(), AuthS2C.done("tok-42"));
            assertFalse(AuthClient.waiting());
        } finally {
            // Clearing the current server keeps later tests from running with it set.
            Game.mc().setCurrentServer(null);
        }
    }

    @Test
    void aScreenOpenedOverThePromptIsParkedAndRestoredAfterLogin() {
        Main.Session game = Game.session();
        Game.closeScreen();
        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), login(false));
        game.tick();
        Screen guide = new com.evsatec.client.hub.GuideScreen(null);

        // Opening another screen while the prompt waits leaves the prompt on top.
        Game.mc().m_91152_(guide);
        assertInstanceOf(AuthScreen.class, Game.screen(), "the prompt stays");

        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), AuthS2C.done(""));
        // The same instance comes back after done, not a new guide screen.
        assertSame(guide, Game.screen());
        Game.closeScreen();
    }
}
