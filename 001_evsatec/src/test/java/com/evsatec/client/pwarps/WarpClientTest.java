/*
 * Checks the player-warp client through its key, its screens and its packets. The key opens
 * WarpMenuScreen and sends OPEN, and a WarpMenuS2C then fills the list. Clicks at fixed screen
 * positions send FAVORITE, CREATE and TELEPORT, which are read from the captured packets. A second
 * test shows the warmup HUD from a WarpWarmupS2C and expects the key to send CANCEL while it runs.
 * A third turns a WarpListS2C into chat lines whose click event runs the warp command.
 */
package com.evsatec.client.pwarps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.pwarps.WarpActionC2S;
import com.evsatec.pwarps.WarpCategory;
import com.evsatec.pwarps.WarpListS2C;
import com.evsatec.pwarps.WarpMenuS2C;
import com.evsatec.pwarps.WarpNetwork;
import com.evsatec.pwarps.WarpView;
import com.evsatec.pwarps.WarpWarmupS2C;
import com.evsatec.testkit.Game;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.ClickEvent;

class WarpClientTest {
    /**
     * Binds the warp key to F8 for one press and one tick, then sets it back to
     * InputConstants.f_84822_ in finally, so the binding is left as it was even if the press
     * throws.
     */
    private static void pressWarpKey(Main.Session game) {
        WarpClient.KEY.setKey(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_F8));
        try {
            game.press("key.evsatec.pwarps");
            game.tick();
        } finally {
            WarpClient.KEY.setKey(InputConstants.f_84822_);
        }
    }

    @Test
    void theKeyOpensTheWarpMenuFilledByTheServer() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        // Captured packets build up in this list, so later checks read its last element to get the
        // packet sent by the latest click.
        List<WarpActionC2S> sent = Game.capture(WarpActionC2S.class);

        pressWarpKey(game);

        assertInstanceOf(WarpMenuScreen.class, Game.screen());
        assertEquals(WarpActionC2S.OPEN, sent.get(0).action);
        BufferedImage empty = game.frame();
        // The menu lists a single warp with id 7, so the clicks at the card's position below act
        // on it.
        WarpNetwork.sendToPlayer(new WarpMenuS2C(WarpMenuS2C.FLAG_PRICES, 1, 2, 5000, 100, 5, 10000, 0, 3, 3, 32, 128, 1,
                List.of(new WarpView(7, UUID.randomUUID(), "Bulma", "Capsule Corp", "Shop row", WarpCategory.SHOP, "",
                        "minecraft:overworld", "", 40, 250, 0, true, false, false, WarpView.OK, 0, 0, 0))), Game.serverPlayer());
        game.tick();
        BufferedImage filled = game.frame();
        Game.save("warp-menu");
        assertTrue(Game.differingPixels(empty, filled) > 500, "the warp list is drawn");

        Game.click(202, 71); // the card's favourite star
        assertEquals(WarpActionC2S.FAVORITE, sent.get(sent.size() - 1).action);
        assertEquals(7, sent.get(sent.size() - 1).warpId);
        // Besides the warp id, the favourite packet must carry an amount of 1L.
        assertEquals(1L, sent.get(sent.size() - 1).amount);

        Game.click(92, 223); // Create
        assertInstanceOf(WarpEditScreen.class, Game.screen());
        // The name is typed one character at a time into the edit screen, and Enter submits it;
        // the CREATE packet that results must carry the typed name.
        for (char c : "Kame House".toCharArray()) {
            Game.mc().typeChar(c, 0);
        }
        Game.mc().pressKey(GLFW.GLFW_KEY_ENTER, 0, 0);
        WarpActionC2S create = sent.get(sent.size() - 1);
        assertEquals(WarpActionC2S.CREATE, create.action);
        assertEquals("Kame House", create.name);
        game.frame();
        Game.save("warp-create");

        Game.closeScreen();
        // After the screen is closed, the key reopens the menu before the card is clicked for
        // travel.
        pressWarpKey(game);
        game.frame();
        Game.click(60, 90); // the card: travel, after a confirmation
        game.frame();
        Game.save("warp-travel-confirm");
        // This second click, on the confirmation, must send TELEPORT for warp 7 and leave no
        // screen open.
        Game.click(153, 161);
        assertEquals(WarpActionC2S.TELEPORT, sent.get(sent.size() - 1).action);
        assertEquals(7, sent.get(sent.size() - 1).warpId);
        assertNull(Game.screen());
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void duringAWarmupTheHudShowsAndTheKeyCancelsTheTrip() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        List<WarpActionC2S> sent = Game.capture(WarpActionC2S.class);

        WarpNetwork.sendToPlayer(new WarpWarmupS2C(WarpWarmupS2C.START, 60, "Capsule Corp", false, ""), Game.serverPlayer());
        game.tick();
        BufferedImage shown = game.frame();
        Game.save("warp-warmup");
        // The frame taken one tick after the START packet must differ from the plain HUD by more
        // than 200 pixels.
        assertTrue(Game.differingPixels(hud, shown) > 200, "the warmup is drawn");

        // Pressing the key during the warmup must send CANCEL as the first captured packet.
        pressWarpKey(game);
        assertEquals(WarpActionC2S.CANCEL, sent.get(0).action);
        // The matching CANCEL is then sent from the server side, and 60 ticks run before the
        // screen is closed.
        WarpNetwork.sendToPlayer(new WarpWarmupS2C(WarpWarmupS2C.CANCEL, 0, "Capsule Corp", false, ""), Game.serverPlayer());
        game.ticks(60);
        Game.closeScreen();
    }

    @Test
    void aWarpListArrivesAsClickableChatLines() {
        Main.Session game = Game.session();
        Game.closeScreen();
        WarpNetwork.sendToPlayer(new WarpListS2C(false, List.of(new WarpListS2C.Line("Bulma", "Capsule Corp", "", WarpCategory.SHOP,
                "minecraft:overworld", "", 40, 0, true, false, false, 0, 0, 0, "/pwarp go Capsule Corp"))), Game.serverPlayer());
        game.tick();

        List<GuiMessage> chat = Game.mc().f_91065_.m_93076_().messages();
        // Looks through the components of every chat message for the first click event whose value
        // starts with "/pwarp go"; orElseThrow fails the test if there is none.
        ClickEvent click = chat.stream().flatMap(m -> m.f_240363_().m_7360_().stream())
                .map(c -> c.m_7383_().m_131182_()).filter(c -> c != null && c.m_130623_().startsWith("/pwarp go")).findFirst().orElseThrow();
        assertEquals(ClickEvent.Action.RUN_COMMAND, click.m_130622_());
        assertEquals("/pwarp go Capsule Corp", click.m_130623_());
    }
}
