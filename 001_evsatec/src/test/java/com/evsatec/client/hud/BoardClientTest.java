/*
 * Checks the sidebar board sent by the server to the client. A BoardS2C sent on the GalaxyNetwork
 * channel must change the drawn HUD. The /board command must open BoardEditScreen, but only on the
 * second tick after it is typed. The /hud command must open the HUD editor. A screenshot is saved
 * for each state, and the session's error count must not grow.
 */
package com.evsatec.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.net.BoardS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class BoardClientTest {
    @Test
    void theServerBoardIsDrawnAndBoardOpensItsEditor() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();

        // A visible board with one title line and three body lines.
        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), new BoardS2C(true, "", List.of("Galaxy"), 10,
                List.of("Zeni: 1200", "Power: 9001", "Planet: Namek")));
        game.tick();
        BufferedImage shown = game.frame();
        Game.save("server-board");
        assertTrue(Game.differingPixels(hud, shown) > 300, "the board is drawn");

        game.chat("/board");
        // After the first tick no screen is open yet; the editor appears only on the second tick.
        game.tick();
        assertNull(Game.screen());
        game.tick();
        assertInstanceOf(BoardEditScreen.class, Game.screen());
        game.frame();
        Game.save("board-editor");
        Game.closeScreen();

        // The board is hidden again so later tests start with no server board.
        GalaxyNetwork.CHANNEL.send(Game.toPlayer(), BoardS2C.hidden());
        game.tick();
        assertEquals(errors, game.errors());
    }

    @Test
    void theHudCommandOpensTheHudEditor() {
        Main.Session game = Game.session();
        Game.closeScreen();
        game.chat("/hud");
        game.tick();
        // Unlike /board, /hud has its editor open after a single tick.
        assertInstanceOf(HudDrag.EditorScreen.class, Game.screen());
        game.frame();
        Game.save("hud-editor");
        Game.closeScreen();
    }
}
