/*
 * Exercises HUD layout controls against the shared client config: the HUD edit key, the board
 * minimize key, scaling the board with the mouse wheel while chat is open, and the /hud reset
 * command. The scaling and reset tests change values in GalaxyConfig.client(). They check both the
 * value in memory and the value read back from client.json. In a finally block they restore the
 * earlier values and save them again.
 */
package com.evsatec.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.BoardS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.util.JsonIO;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.main.Main;

class HudDragTest {
    @Test
    void theHudEditKeyOpensTheHudEditor() {
        Game.session();
        Game.closeScreen();
        Game.pressBound("key.evsatec.hud_edit");
        Game.session().tick();
        assertInstanceOf(HudDrag.EditorScreen.class, Game.screen());
        Game.closeScreen();
    }

    @Test
    void theBoardKeyMinimizesAndRestoresTheBoard() {
        Game.session();
        Game.closeScreen();
        // The check compares against the starting value instead of a fixed one, so it passes
        // whatever state earlier runs left; two presses must return to that value.
        boolean was = GalaxyConfig.client().board.minimized;
        Game.pressBound("key.evsatec.board");
        assertEquals(!was, GalaxyConfig.client().board.minimized);
        Game.pressBound("key.evsatec.board");
        assertEquals(was, GalaxyConfig.client().board.minimized);
    }

    @Test
    void scrollingOverTheBoardInTheChatScalesItAndSaves() throws IOException {
        Main.Session game = Game.session();
        Game.closeScreen();
        GalaxyNetwork.sendToPlayer(new BoardS2C(true, "", List.of("Galaxy"), 5, List.of("Zeni<right>1200", "Rank<right>S")),
                Game.serverPlayer());
        // The scale is kept here so the finally block can restore it.
        float scale = GalaxyConfig.client().board.scale;
        try {
            Game.mc().m_91152_(new ChatScreen(""));
            game.frame();
            float[] box = BoardClient.editBounds(); // where the board was drawn (x, y, w, h)
            assertNotNull(box, "the board is drawn under the chat");
            // Scrolls at the centre of the board box, down when the scale is already 2 or more and
            // up otherwise, so the step always moves away from 2: 1.0 becomes 1.1 and 2.0 becomes
            // 1.9.
            Game.mc().scroll(box[0] + box[2] / 2, box[1] + box[3] / 2, scale >= 2f ? -1 : 1);
            assertEquals(scale >= 2f ? scale - 0.1f : scale + 0.1f, GalaxyConfig.client().board.scale, 1e-4);
            // Reads client.json back from disk to prove the new scale was saved and not only
            // changed in memory.
            assertEquals(GalaxyConfig.client().board.scale,
                    JsonIO.read(GalaxyConfig.root().resolve("client.json"), ClientConfig.class).board.scale, "saved");
        } finally {
            GalaxyConfig.client().board.scale = scale;
            GalaxyConfig.saveClient();
            Game.closeScreen();
            // Hides the board again so the board sent above does not carry into other tests.
            GalaxyNetwork.sendToPlayer(BoardS2C.hidden(), Game.serverPlayer());
        }
    }

    @Test
    void hudResetPutsTheMainAndEnemyHudsBackAndSaves() throws IOException {
        Main.Session game = Game.session();
        Game.closeScreen();
        ClientConfig c = GalaxyConfig.client();
        // The original values are kept so the finally block can restore them; hudY is restored
        // too, though this test does not set it.
        int hudX = c.hudX, hudY = c.hudY, enemyY = c.enemyHudY;
        float hudScale = c.hudScale;
        try {
            // Set to values that differ from what the reset gives (6, 0.6 and 6), so each check
            // below sees a real change.
            c.hudX = 120;
            c.hudScale = 1.4f;
            c.enemyHudY = 90;
            game.chat("/hud reset");
            assertEquals(6, c.hudX);
            assertEquals(0.6f, c.hudScale, 1e-6);
            assertEquals(6, c.enemyHudY);
            // Reading client.json back proves that the reset was saved as well as applied.
            assertEquals(6, JsonIO.read(GalaxyConfig.root().resolve("client.json"), ClientConfig.class).hudX, "saved");
            // The action bar text must contain reset_done, showing the player was told about the
            // reset.
            assertTrue(Game.mc().f_91065_.overlayMessage().getString().contains("reset_done"), "told on the action bar");
        } finally {
            c.hudX = hudX;
            c.hudY = hudY;
            c.hudScale = hudScale;
            c.enemyHudY = enemyY;
            GalaxyConfig.saveClient();
        }
    }
}
