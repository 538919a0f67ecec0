/*
 * Covers the shop client screens and the cache that ShopNetwork packets fill. An offer opens a
 * confirmation screen whose keys set a lot count and send one trade. A manage packet opens the
 * owner's screen, whose mode button sends a mode action. A directory sent in parts opens only when
 * its last part arrives. Nearby shop views are cached by id and changed only by updates for the
 * matching dimension. Each test closes any screen and captures the outgoing messages it checks.
 */
package com.evsatec.client.shops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.shops.ShopActionC2S;
import com.evsatec.shops.ShopBrowserS2C;
import com.evsatec.shops.ShopManageS2C;
import com.evsatec.shops.ShopMode;
import com.evsatec.shops.ShopNearbyS2C;
import com.evsatec.shops.ShopNetwork;
import com.evsatec.shops.ShopNoticeS2C;
import com.evsatec.shops.ShopOfferS2C;
import com.evsatec.shops.ShopTradeC2S;
import com.evsatec.shops.ShopUpdateS2C;
import com.evsatec.shops.ShopView;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class ShopClientTest {
    @Test
    void aShopOfferOpensTheConfirmationWhichSendsTheTradeOnce() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();
        List<ShopTradeC2S> sent = Game.capture(ShopTradeC2S.class);

        // Offer for shop 11 at the player's block, in SELL mode, with amount 8 and price 40; the
        // trade must repeat these three values unchanged.
        ShopNetwork.sendToPlayer(new ShopOfferS2C(11, game.player().m_20183_(), ShopMode.SELL, new ItemStack(Items.f_42616_), 8, 40,
                "Bulma", 5, 1000, 0, 5, 5.0f, false), Game.serverPlayer());
        game.tick();
        assertInstanceOf(ShopConfirmScreen.class, Game.screen());
        BufferedImage shown = game.frame();
        Game.save("shop-confirm");
        assertTrue(Game.differingPixels(hud, shown) > 1000, "the offer is drawn");

        // One Right press before Enter yields a trade with 2 lots.
        Game.mc().pressKey(GLFW.GLFW_KEY_RIGHT, 0, 0);
        Game.mc().pressKey(GLFW.GLFW_KEY_ENTER, 0, 0);
        // The second Enter comes right after the first and must be dropped, so exactly one trade
        // is captured.
        Game.mc().pressKey(GLFW.GLFW_KEY_ENTER, 0, 0);

        assertEquals(1, sent.size(), "a second Enter right after is dropped");
        ShopTradeC2S trade = sent.get(0);
        assertEquals(11, trade.shopId);
        assertEquals(2, trade.lots);
        assertEquals(40, trade.price);
        assertEquals(8, trade.amount);
        assertEquals(ShopMode.SELL, trade.mode);

        // A notice with both flags true closes the confirmation screen on receipt, without a tick.
        ShopNetwork.sendToPlayer(new ShopNoticeS2C(Component.m_237113_("Traded"), true, true), Game.serverPlayer());
        assertNull(Game.screen(), "a closing notice closes the shop screen");
        assertEquals(errors, game.errors());
    }

    @Test
    void theOwnerGetsTheManageScreen() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        // Manage packet for shop 12 in BUY mode, with one history entry.
        ShopNetwork.sendToPlayer(new ShopManageS2C(12, game.player().m_20183_(), "minecraft:overworld", ShopMode.BUY,
                new ItemStack(Items.f_42616_), 8, 40, 500, 16, 64, 1000, 3, 24, 120, 6, 0, true, "Dev",
                List.of(new ShopManageS2C.Entry(0, "Goku", (byte) 0, 8, 40)), 1, 100000, 64, 1000000, 5.0f), Game.serverPlayer());
        game.tick();
        assertInstanceOf(ShopManageScreen.class, Game.screen());
        game.frame();
        Game.save("shop-manage");

        // Capture starts after the screen is open and drawn, so the click's message is the first
        // in the list.
        List<ShopActionC2S> sent = Game.capture(ShopActionC2S.class);
        Game.click(265, 121); // switch the shop to selling
        // The shop was in BUY mode, so the mode action carries SELL as its value.
        assertEquals(ShopActionC2S.MODE, sent.get(0).action);
        assertEquals(12, sent.get(0).shopId);
        assertEquals(ShopMode.SELL, sent.get(0).value);
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void theDirectoryOpensOnlyAfterItsLastPart() {
        Main.Session game = Game.session();
        Game.closeScreen();
        ShopView view = new ShopView(13, new BlockPos(10, 70, -4), null, new ItemStack(Items.f_42616_), 4, 25, ShopMode.SELL,
                20, 64, (byte) 0, "Bulma");
        // The first packet is numbered 0 and opens nothing; the second is numbered 1 and opens the
        // browser. With the other two fields at 2, the screen waits for the final part.
        ShopNetwork.sendToPlayer(new ShopBrowserS2C(0, 2, 2, List.of(new ShopBrowserS2C.Entry("minecraft:overworld", view))), Game.serverPlayer());
        assertNull(Game.screen());
        ShopNetwork.sendToPlayer(new ShopBrowserS2C(1, 2, 2, List.of(new ShopBrowserS2C.Entry("minecraft:overworld", view))), Game.serverPlayer());
        assertInstanceOf(ShopBrowserScreen.class, Game.screen());
        game.frame();
        Game.save("shop-browser");
        Game.closeScreen();
    }

    @Test
    void nearbyShopsAreKeptAndUpdatedOnlyForTheirDimension() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        // The shop sits two blocks off from the player in both x and z.
        BlockPos at = game.player().m_20183_().m_7918_(2, 0, 2);
        ShopView view = new ShopView(21, at, null, new ItemStack(Items.f_42616_), 4, 25, ShopMode.SELL, 20, 64, (byte) 0, "Bulma");

        ShopNetwork.sendToPlayer(new ShopNearbyS2C("minecraft:overworld", List.of(view)), Game.serverPlayer());
        game.tick();
        // The cached view for id 21 is read after a tick and carries the price 25 from the nearby
        // packet.
        assertEquals(25, ShopClient.view(21).price);
        game.frame();

        // Worked trace: a nether update for id 21 is ignored and the price stays 25. The same
        // update for the overworld carries a null view and removes the entry.
        ShopNetwork.sendToPlayer(new ShopUpdateS2C("minecraft:the_nether", 21, null), Game.serverPlayer());
        assertEquals(25, ShopClient.view(21).price, "an update for another dimension is dropped");
        ShopNetwork.sendToPlayer(new ShopUpdateS2C("minecraft:overworld", 21, null), Game.serverPlayer());
        assertNull(ShopClient.view(21));
        assertEquals(errors, game.errors());
    }
}
