/*
 * Tests the key binding search screen reached from the settings screen. Typing a mapping's name
 * fills the search, and clicking a row's spot then pressing a key binds that mapping and writes it
 * to options.txt; Escape unbinds it again. Other tests check that a click in the blank strip under
 * the last full row binds nothing, and that the letter pressed to bind never reaches the search
 * box.
 */
package com.evsatec.client.qol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.evsatec.client.realms.UltimateClient;
import com.evsatec.testkit.Game;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.main.Main;

import org.lwjgl.glfw.GLFW;

class KeybindSearchScreenTest {
    @Test
    void searchingAKeyAndPressingANewOneBindsAndSavesIt() throws Exception {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        Game.mc().m_91152_(new GalaxySettingsScreen(null));
        Game.click("evsatec.settings.controls");
        assertInstanceOf(KeybindSearchScreen.class, Game.screen());

        Game.click(50, 37);
        for (char c : "evsatec.ultimate".toCharArray()) Game.mc().typeChar(c, 0);
        game.frame();
        Game.save("qol-keybind-search");
        // A click at (330, 64) starts binding the row shown there; the assertion below ties that
        // row to UltimateClient.KEY.
        Game.click(330, 64);
        // Pressing and releasing F9 completes the binding. options.txt must then hold
        // key_key.evsatec.ultimate: followed by the key's save string and a newline, and that
        // string may not contain "unknown".
        Game.mc().pressKey(GLFW.GLFW_KEY_F9, 0, 0);
        Game.mc().releaseKey(GLFW.GLFW_KEY_F9, 0, 0);

        assertEquals(InputConstants.m_84827_(GLFW.GLFW_KEY_F9, 0), UltimateClient.KEY.getKey());
        String saved = Files.readString(Game.mc().f_91069_.toPath().resolve("options.txt"));
        assertTrue(saved.contains("key_key.evsatec.ultimate:" + UltimateClient.KEY.saveString() + "\n"), saved);
        assertTrue(!UltimateClient.KEY.saveString().contains("unknown"));
        assertEquals(errors, game.errors());

        Game.click(330, 64);
        // Clicking the same spot and pressing Escape must set the key back to
        // InputConstants.f_84822_.
        Game.mc().pressKey(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertEquals(InputConstants.f_84822_, UltimateClient.KEY.getKey(), "escape unbinds it again");
        Game.closeScreen();
    }

    @Test
    void clickingTheBlankStripBelowTheLastDrawnRowBindsNoMapping() {
        Main.Session game = Game.session();
        Game.closeScreen();
        Game.mc().m_91152_(new KeybindSearchScreen(null));
        game.frame();
        // 240 high: the list is 152 high, 7 whole rows end at 194, the blank strip runs to 206.
        Game.click(330, 200);
        // F10 is tapped after the click; no mapping in the options' key list may end up bound to
        // it.
        Game.tap(GLFW.GLFW_KEY_F10);

        InputConstants.Key f10 = InputConstants.m_84827_(GLFW.GLFW_KEY_F10, 0);
        assertTrue(Arrays.stream(Game.mc().f_91066_.f_92059_).noneMatch(k -> k.getKey().equals(f10)));
        Game.closeScreen();
    }

    @Test
    void theLetterPressedToBindAKeyIsNotTypedIntoTheSearchBox() {
        Main.Session game = Game.session();
        Game.closeScreen();
        Game.mc().m_91152_(new KeybindSearchScreen(null));
        for (char c : "evsatec.ultimate".toCharArray()) Game.mc().typeChar(c, 0);
        game.frame();
        Game.click(330, 64);
        Game.mc().pressKey(GLFW.GLFW_KEY_J, 0, 0);
        // The letter comes both as a key press and as a typed character, and the search box must
        // still hold only the filter text typed before.
        Game.mc().typeChar('j', 0);
        Game.mc().releaseKey(GLFW.GLFW_KEY_J, 0, 0);

        assertEquals(InputConstants.m_84827_(GLFW.GLFW_KEY_J, 0), UltimateClient.KEY.getKey());
        EditBox search = (EditBox) Game.screen().m_6702_().get(0);
        assertEquals("evsatec.ultimate", search.m_94155_());
        Game.closeScreen();
    }
}
