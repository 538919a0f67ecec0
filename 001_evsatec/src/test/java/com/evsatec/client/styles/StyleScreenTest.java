/*
 * Checks StyleScreen, the style shop: StyleScreen.request sends a StyleActionC2S, a StyleMenuS2C
 * with its open flag set opens the screen while one without it opens nothing, preview sends on the
 * first click, buying needs two, and a capsule prize reveal swallows clicks. The menu helper
 * builds the shared one-entry shop. The clicks hit fixed GUI coordinates, so they depend on the
 * screen's layout. Action codes seen in the assertions are 0 for the request, 4 for preview and 1
 * for buying.
 */
package com.evsatec.client.styles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.styles.StyleActionC2S;
import com.evsatec.styles.StyleMenuS2C;
import com.evsatec.styles.StyleNetwork;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class StyleScreenTest {
    /**
     * The one entry, golden_aura, costs 1200, the price the buy action later carries; open decides
     * whether the screen opens and noticeKey fills the notice.
     */
    private static StyleMenuS2C menu(boolean open, String noticeKey) {
        return new StyleMenuS2C(open, 5000, "Gems", "",
                List.of(new StyleMenuS2C.Entry("golden_aura", "Golden aura", "A golden aura", "epic", "", 1200,
                        false, false, 0, List.of(0))),
                List.of(new StyleMenuS2C.Form("base", "evsatec.form.base", "")), 0, true, noticeKey, "", "",
                List.of(), null, "");
    }

    @Test
    void askingForTheShopSendsTheRequestAndTheMenuOpensTheScreen() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();
        List<StyleActionC2S> sent = Game.capture(StyleActionC2S.class);

        // Sent with no screen open; it is the only action recorded, with code 0.
        StyleScreen.request("golden_aura");
        assertEquals(1, sent.size());
        assertEquals(0, sent.get(0).action);

        StyleNetwork.sendToPlayer(menu(true, ""), Game.serverPlayer());
        game.tick();
        assertInstanceOf(StyleScreen.class, Game.screen());
        BufferedImage shown = game.frame();
        Game.save("style-shop");
        assertTrue(Game.differingPixels(hud, shown) > 1000, "the shop is drawn");
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void aMenuThatIsNotOpenLeavesTheWorldAlone() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // A closed menu that carries a notice key still leaves the screen null, so a notice alone
        // does not open the shop.
        StyleNetwork.sendToPlayer(menu(false, "evsatec.style.bought"), Game.serverPlayer());
        game.tick();
        assertEquals(null, Game.screen());
    }

    @Test
    void previewSendsAtOnceAndBuyingTakesTwoClicks() {
        Main.Session game = Game.session();
        Game.closeScreen();
        StyleNetwork.sendToPlayer(menu(true, ""), Game.serverPlayer());
        // A frame is drawn before clicking so the buttons are in place; capture starts after it,
        // so only the clicks' actions are recorded.
        game.frame();
        List<StyleActionC2S> sent = Game.capture(StyleActionC2S.class);
        try {
            // the detail column's two buttons, right of the 170-wide list in the centred 411x224 panel
            Game.click(246, 79);
            // Preview, code 4, goes out on the first click and names the entry.
            assertEquals(1, sent.size());
            assertEquals(4, sent.get(0).action);
            assertEquals("golden_aura", sent.get(0).style);

            game.frame();
            // The buy button at x 357; this first click sends nothing.
            Game.click(357, 79);
            assertEquals(1, sent.size(), "the first click only arms the purchase");
            game.frame();
            // A second click on the same spot, after another frame, sends the purchase with code 1
            // and the entry's price of 1200.
            Game.click(357, 79);
            assertEquals(2, sent.size());
            assertEquals(1, sent.get(1).action);
            assertEquals(1200, sent.get(1).price);
        } finally {
            Game.closeScreen();
        }
    }

    @Test
    void aCapsulePrizeIsRevealedAndClicksWaitForIt() {
        Main.Session game = Game.session();
        Game.closeScreen();
        StyleMenuS2C.Odd prize = new StyleMenuS2C.Odd("gems", "Gems", "rara", 300, 50);
        StyleMenuS2C.Capsule capsule = new StyleMenuS2C.Capsule("lucky", "Lucky capsule", "", 500, "", 0x40C0FF, List.of(prize));
        // Shop with the same entries, no forms and one capsule but no prize; its frame is the
        // baseline for the reveal.
        StyleMenuS2C plain = new StyleMenuS2C(true, 5000, "Gems", "", menu(true, "").entries, List.of(), 0, true, "", "", "",
                List.of(capsule), null, "");
        StyleNetwork.sendToPlayer(plain, Game.serverPlayer());
        BufferedImage shop = game.frame();
        List<StyleActionC2S> sent = Game.capture(StyleActionC2S.class);
        try {
            // Same shop with the prize set, the evsatec.capsule.won notice and a last argument
            // matching the capsule id lucky.
            StyleNetwork.sendToPlayer(new StyleMenuS2C(true, 4500, "Gems", "", plain.entries, List.of(), 0, true,
                    "evsatec.capsule.won", "Gems", "", List.of(capsule), prize, "lucky"), Game.serverPlayer());
            BufferedImage reveal = game.frame();
            Game.save("capsule-reveal");
            assertTrue(Game.differingPixels(shop, reveal) > 1000, "the reveal covers the shop");
            Game.click(246, 96); // the preview button, under the reveal
            assertTrue(sent.isEmpty(), "clicks are swallowed while the prize is revealed");
        } finally {
            Game.closeScreen();
        }
    }
}
