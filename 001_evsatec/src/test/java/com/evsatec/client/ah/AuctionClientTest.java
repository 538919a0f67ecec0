/*
 * Exercises the auction house client. It is opened from the radar pause screen, receives state and
 * page packets through AuctionNetwork, draws listings, and sends AuctionActionC2S requests from
 * clicks and number keys. The helpers open() and page() build a minimal browse state and a
 * one-entry page. Most tests send open() first so AuctionScreen is showing, then send a page for
 * the view under test. Outgoing actions are captured only after that setup, so requests the panel
 * makes while opening are not counted. Click coordinates are fixed points in the panel layout, so
 * moving a control breaks the matching test.
 */
package com.evsatec.client.ah;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.ah.AuctionActionC2S;
import com.evsatec.ah.AuctionNetwork;
import com.evsatec.ah.AuctionNoticeS2C;
import com.evsatec.ah.AuctionPageS2C;
import com.evsatec.ah.AuctionSellS2C;
import com.evsatec.ah.AuctionStateS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class AuctionClientTest {
    /**
     * Builds the smallest state that opens the panel on the browse tab, with 500 gems and 90,000
     * zeni. Tests copy it and change the tab or limits as needed.
     */
    private static AuctionStateS2C open() {
        AuctionStateS2C s = new AuctionStateS2C();
        s.open = true;
        s.tab = AuctionStateS2C.TAB_BROWSE;
        s.serverNow = System.currentTimeMillis();
        s.gems = 500;
        s.zeni = 90_000;
        return s;
    }

    /**
     * Builds a page with one money-priced item listing for the given view, priced at 1200. It is
     * created now and ends 3,600,000 ms (one hour) later, and total is 1 to match the single
     * entry.
     */
    private static AuctionPageS2C page(byte view, String id) {
        AuctionPageS2C p = new AuctionPageS2C();
        p.view = view;
        p.total = 1;
        long now = System.currentTimeMillis();
        p.entries.add(new AuctionPageS2C.Entry(id, AuctionPageS2C.KIND_ITEM, AuctionPageS2C.CUR_MONEY, 1200, "Vegeta",
                now, now + 3_600_000, new ItemStack(Items.f_42593_), Component.m_237113_("Diamond"), List.of(), false));
        return p;
    }

    @Test
    void theRadarAuctionButtonAsksTheServerToOpenTheHouse() throws InterruptedException {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<AuctionActionC2S> sent = Game.capture(AuctionActionC2S.class);

        game.minecraft().m_91152_(new PauseScreen(true)); // Esc: the radar replaces the pause screen
        Game.tap(GLFW.GLFW_KEY_8); // key 8: the trade section
        Thread.sleep(500); // the intro settles
        game.frame();
        Game.click(327, 188); // its second button, auction

        // Pressing the auction button closes the radar and sends a single OPEN with a of 0.
        assertNull(Game.screen());
        assertEquals(1, sent.size());
        assertEquals(AuctionActionC2S.OPEN, sent.get(0).action);
        assertEquals(0, sent.get(0).a);
    }

    @Test
    void theOpenStateShowsThePanelAndItsListingsThenTwoClicksBuy() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        List<AuctionActionC2S> sent = Game.capture(AuctionActionC2S.class);

        AuctionNetwork.sendToPlayer(open(), Game.serverPlayer());
        assertInstanceOf(AuctionScreen.class, Game.screen());
        // The empty frame is kept so the frame after the page arrives can be compared with it.
        // More than 500 differing pixels counts as the card being drawn.
        var empty = game.frame();
        AuctionNetwork.sendToPlayer(page(AuctionPageS2C.VIEW_BROWSE, "L-77"), Game.serverPlayer());
        // The browse page is cached in AuctionClient.pages[0], which the panel reads when drawing.
        assertEquals("L-77", AuctionClient.pages[0].entries.get(0).id());
        var shown = game.frame();
        Game.save("ah-browse");
        assertTrue(Game.differingPixels(empty, shown) > 500, "the listing card is drawn");

        // The card must be selected first, because the buy button acts on the selected listing.
        Game.click(79, 114); // the card
        game.frame();
        Game.click(86, 217); // buy
        game.frame();
        assertTrue(sent.isEmpty(), "the first click only arms the confirm");
        Game.click(86, 217); // confirm
        assertEquals(1, sent.size());
        AuctionActionC2S buy = sent.get(0);
        // The confirm sends BUY with the entry's currency in b, its price of 1200 and its id in
        // text, all taken from the page built by page().
        assertEquals(AuctionActionC2S.BUY, buy.action);
        assertEquals(AuctionPageS2C.CUR_MONEY, buy.b);
        assertEquals(1200, buy.price);
        assertEquals("L-77", buy.text);
        assertEquals(errors, game.errors());
    }

    @Test
    void numberKeysSwitchTabsAndAskForTheirViews() {
        Main.Session game = Game.session();
        Game.closeScreen();
        AuctionNetwork.sendToPlayer(open(), Game.serverPlayer());
        AuctionNetwork.sendToPlayer(page(AuctionPageS2C.VIEW_BROWSE, "L-1"), Game.serverPlayer());
        // Capturing starts after the setup packets, so only the key taps below add to the list.
        List<AuctionActionC2S> sent = Game.capture(AuctionActionC2S.class);

        Game.tap(GLFW.GLFW_KEY_2); // 2: my listings
        Game.tap(GLFW.GLFW_KEY_3); // 3: claims
        Game.tap(GLFW.GLFW_KEY_4); // 4: sell

        // Keys 2, 3 and 4 must each send their own view request in that order, so each tap is
        // handled before the next.
        assertEquals(List.of(AuctionActionC2S.MINE, AuctionActionC2S.CLAIMS, AuctionActionC2S.SELL_INFO),
                sent.stream().map(m -> m.action).toList());
        Game.closeScreen();
    }

    @Test
    void aNoticeWithThePanelClosedGoesToTheActionBar() {
        Main.Session game = Game.session();
        Game.closeScreen();
        AuctionNetwork.sendToPlayer(new AuctionNoticeS2C(Component.m_237113_("Sold!"), true), Game.serverPlayer());
        // With no panel open, the notice text is read back from overlayMessage on f_91065_.
        assertEquals("Sold!", game.minecraft().f_91065_.overlayMessage().getString());
    }

    @Test
    void aSuccessNoticeInThePanelRefreshesTheView() {
        Main.Session game = Game.session();
        Game.closeScreen();
        AuctionNetwork.sendToPlayer(open(), Game.serverPlayer());
        AuctionNetwork.sendToPlayer(page(AuctionPageS2C.VIEW_BROWSE, "L-2"), Game.serverPlayer());
        List<AuctionActionC2S> sent = Game.capture(AuctionActionC2S.class);

        // A success notice (true) while the panel shows the browse view must make the client send
        // exactly one BROWSE request to reload it.
        AuctionNetwork.sendToPlayer(new AuctionNoticeS2C(Component.m_237113_("Bought"), true), Game.serverPlayer());

        assertEquals(1, sent.size());
        assertEquals(AuctionActionC2S.BROWSE, sent.get(0).action);
        Game.closeScreen();
    }

    @Test
    void theClaimsTabClaimsOneByItsNumericIdOrAll() {
        Main.Session game = Game.session();
        Game.closeScreen();
        AuctionStateS2C state = open();
        state.tab = AuctionStateS2C.TAB_CLAIMS;
        AuctionNetwork.sendToPlayer(state, Game.serverPlayer());
        // The claim's id is the numeric string "9001", so the client can parse it into a number
        // for the claim request.
        AuctionNetwork.sendToPlayer(page(AuctionPageS2C.VIEW_CLAIMS, "9001"), Game.serverPlayer());
        List<AuctionActionC2S> sent = Game.capture(AuctionActionC2S.class);
        game.frame();
        Game.click(79, 78); // the claim's card
        game.frame();
        Game.save("ah-claims");
        Game.click(171, 217); // claim this one
        // Claim all needs no selected card, so it is clicked straight after the single claim.
        Game.click(20, 217); // claim all
        assertEquals(List.of(AuctionActionC2S.CLAIM, AuctionActionC2S.CLAIM_ALL), sent.stream().map(m -> m.action).toList());
        // Only the single claim's id is checked: the string "9001" comes back as price 9001L.
        assertEquals(9001L, sent.get(0).price);
        Game.closeScreen();
    }

    @Test
    void theSellTabListsATechniqueForZeniAfterAConfirm() {
        Main.Session game = Game.session();
        Game.closeScreen();
        AuctionStateS2C state = open();
        state.tab = AuctionStateS2C.TAB_SELL;
        // The money bounds of 1 to 1,000,000 let the typed price of 2500 pass, and the listing and
        // claim caps are set above zero.
        state.minMoney = 1;
        state.maxMoney = 1_000_000;
        state.maxListings = 5;
        state.maxClaims = 5;
        AuctionNetwork.sendToPlayer(state, Game.serverPlayer());
        AuctionSellS2C sell = new AuctionSellS2C();
        sell.techniques.add(new AuctionSellS2C.Option("kamehameha", Component.m_237113_("Kamehameha"), List.of(), false));
        AuctionNetwork.sendToPlayer(sell, Game.serverPlayer());
        List<AuctionActionC2S> sent = Game.capture(AuctionActionC2S.class);

        game.frame();
        Game.click(97, 179); // the technique
        game.frame();
        Game.click(370, 127); // zeni
        Game.click(300, 148); // the price box
        // Each character is fed through typeChar, so "2500" reaches the price box as four separate
        // key events.
        for (char c : "2500".toCharArray()) game.minecraft().typeChar(c, 0);
        game.frame();
        Game.click(301, 217); // list
        game.frame();
        Game.save("ah-sell");
        assertTrue(sent.isEmpty(), "the first click only arms the confirm");
        Game.click(301, 217); // confirm
        assertEquals(1, sent.size());
        AuctionActionC2S m = sent.get(0);
        assertEquals(AuctionActionC2S.SELL_KI, m.action);
        assertEquals(AuctionPageS2C.CUR_MONEY, m.b);
        // The price comes from the typed text, and text carries the technique id "kamehameha", not
        // its display name.
        assertEquals(2500, m.price);
        assertEquals("kamehameha", m.text);
        Game.closeScreen();
    }

    @Test
    void aLiveStateUpdatesTheOpenPanelWithoutAskingAgain() {
        Main.Session game = Game.session();
        Game.closeScreen();
        AuctionNetwork.sendToPlayer(open(), Game.serverPlayer());
        AuctionNetwork.sendToPlayer(page(AuctionPageS2C.VIEW_BROWSE, "L-3"), Game.serverPlayer());
        var panel = Game.screen();
        List<AuctionActionC2S> sent = Game.capture(AuctionActionC2S.class);

        // A second open() state with different zeni and enabled set to false is handled as a live
        // update, not a reopen.
        AuctionStateS2C live = open();
        live.zeni = 12;
        live.enabled = false;
        AuctionNetwork.sendToPlayer(live, Game.serverPlayer());

        // The identity check (==) is used because a newly built panel would mean the screen was
        // reopened.
        assertTrue(panel == Game.screen(), "the same panel stays open");
        assertEquals(12, AuctionClient.state.zeni);
        assertTrue(sent.isEmpty(), "the server's own state triggers no request");
        assertEquals("L-3", AuctionClient.pages[0].entries.get(0).id(), "the cache is kept");
        game.frame();
        Game.closeScreen();
    }

    @Test
    void aPageForAnUnknownViewIsIgnored() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        AuctionNetwork.sendToPlayer(open(), Game.serverPlayer());
        // View 7 matches no known view, so the page is dropped and the client is still waiting for
        // a list.
        AuctionNetwork.sendToPlayer(page((byte) 7, "X"), Game.serverPlayer());
        assertTrue(AuctionClient.expectingList, "still waiting for a real view");
        // Drawing a frame with no page accepted must still raise no error.
        game.frame();
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }
}
