package com.evsatec.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.BoardS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.util.JsonIO;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.main.Main;

class HudDragTest {
    /** An unbound key as the player binds it in Controls (F8), pressed once, then unbound again. */
    private static void pressBound(String name) {
        KeyMapping key = KeyMapping.byName(name);
        key.setKey(InputConstants.m_84827_(297, 0));
        try {
            Game.session().press(name);
            Game.session().tick();
        } finally {
            key.setKey(InputConstants.f_84822_);
        }
    }

    @Test
    void theHudEditKeyOpensTheHudEditor() {
        Game.session();
        Game.closeScreen();
        pressBound("key.evsatec.hud_edit");
        Game.session().tick();
        assertInstanceOf(HudDrag.EditorScreen.class, Game.screen());
        Game.closeScreen();
    }

    @Test
    void theBoardKeyMinimizesAndRestoresTheBoard() {
        Game.session();
        Game.closeScreen();
        boolean was = GalaxyConfig.client().board.minimized;
        pressBound("key.evsatec.board");
        assertEquals(!was, GalaxyConfig.client().board.minimized);
        pressBound("key.evsatec.board");
        assertEquals(was, GalaxyConfig.client().board.minimized);
    }

    @Test
    void scrollingOverTheBoardInTheChatScalesItAndSaves() throws IOException {
        Main.Session game = Game.session();
        Game.closeScreen();
        GalaxyNetwork.sendToPlayer(BoardS2C.hidden(), Game.serverPlayer());
        BufferedImage without = game.frame();
        GalaxyNetwork.sendToPlayer(new BoardS2C(true, "", List.of("Galaxy"), 5, List.of("Zeni<right>1200", "Rank<right>S")),
                Game.serverPlayer());
        BufferedImage with = game.frame();
        // the board's middle, from the pixels it changed (frame pixels are GUI units x2)
        long sx = 0, sy = 0, n = 0;
        for (int y = 0; y < with.getHeight(); y++) {
            for (int x = 0; x < with.getWidth(); x++) {
                if (with.getRGB(x, y) != without.getRGB(x, y)) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        assertTrue(n > 0, "the board is drawn");
        float scale = GalaxyConfig.client().board.scale;
        try {
            Game.mc().m_91152_(new ChatScreen(""));
            game.frame();
            Game.mc().scroll(sx / n / 2.0, sy / n / 2.0, scale >= 2f ? -1 : 1);
            assertEquals(scale >= 2f ? scale - 0.1f : scale + 0.1f, GalaxyConfig.client().board.scale, 1e-4);
            assertEquals(GalaxyConfig.client().board.scale,
                    JsonIO.read(GalaxyConfig.root().resolve("client.json"), ClientConfig.class).board.scale, "saved");
        } finally {
            GalaxyConfig.client().board.scale = scale;
            GalaxyConfig.saveClient();
            Game.closeScreen();
            GalaxyNetwork.sendToPlayer(BoardS2C.hidden(), Game.serverPlayer());
        }
    }
}
