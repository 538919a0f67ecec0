/*
 * Tests the diplomacy board on the client against server packets. A shared helper builds a market
 * view for Namek with one offer, one demand and one tribute, taking only the flag bits and the
 * zeni as parameters. The tests cover opening the board through the key and the reply, buying by
 * click and closing with escape. They also cover refreshing an open board in place, keeping
 * another screen up for a welcome view and showing a notice on the action bar. The last two check
 * asking for quests and delivering one, and claiming a ready tribute. Clicks use fixed screen
 * coordinates tied to the board's layout.
 */
package com.evsatec.client.diplomacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.diplomacy.DiplomacyActionC2S;
import com.evsatec.diplomacy.DiplomacyNetwork;
import com.evsatec.diplomacy.DiplomacyNoticeS2C;
import com.evsatec.diplomacy.DiplomacyViewS2C;
import com.evsatec.guildplanet.GpActionC2S;
import com.evsatec.guildplanet.GpNetwork;
import com.evsatec.guildplanet.GpQuestsS2C;
import com.evsatec.testkit.Game;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class DiplomacyClientTest {
    /**
     * Flags are a bit set joined with |, for example F_OPEN | F_MARKET; everything else is fixed,
     * so the tests differ only in these bits and in the zeni shown.
     */
    static DiplomacyViewS2C view(int flags, long zeni) {
        return new DiplomacyViewS2C(flags, DiplomacyViewS2C.TAB_MARKET, zeni, new int[] {0, 10, 20, 40, 80, 160, 320, 640}, 1000, 1,
                "namek", Component.m_237113_("Namek"), "jungle", 2, 35, 2, 1.0f, 1.0f, 1, 60, 50, 3, 1,
                List.of(Component.m_237113_("Calm skies")),
                List.of(new DiplomacyViewS2C.Offer("o1", "minecraft:apple", 4, 120, 150, 0, 5, 10)),
                List.of(new DiplomacyViewS2C.Demand("d1", "minecraft:wheat", 10, 2, 8, 16)),
                List.of(new DiplomacyViewS2C.Tribute("minecraft:bread", 1, 3, 0)),
                List.of(), null);
    }

    @Test
    void theKeyAsksForTheBoardAndTheReplyOpensIt() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();
        List<DiplomacyActionC2S> sent = Game.capture(DiplomacyActionC2S.class);
        // The key is bound to F8 only for the press and set back in finally, so the mapping does
        // not keep F8 after this test even if the press throws.
        DiplomacyClient.KEY.setKey(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_F8));
        try {
            game.press("key.evsatec.diplomacy");
            game.tick();
        } finally {
            DiplomacyClient.KEY.setKey(InputConstants.f_84822_);
        }
        // The first captured message must be the open request, with n set to -1.
        assertEquals(DiplomacyActionC2S.OPEN, sent.get(0).action);
        assertEquals(-1, sent.get(0).n);

        // The reply sets the open, market, enabled and on-planet bits, so the board must open on
        // its market tab.
        DiplomacyNetwork.sendToPlayer(view(DiplomacyViewS2C.F_OPEN | DiplomacyViewS2C.F_MARKET | DiplomacyViewS2C.F_ENABLED
                | DiplomacyViewS2C.F_ON_PLANET, 5000), Game.serverPlayer());
        game.tick();

        assertInstanceOf(DiplomacyScreen.class, Game.screen());
        assertEquals("namek", DiplomacyClient.view().planetId);
        BufferedImage shown = game.frame();
        Game.save("diplomacy-market");
        assertTrue(Game.differingPixels(hud, shown) > 1000, "the board is drawn");
        assertEquals(errors, game.errors());

        Game.click(378, 77); // the offer's Buy button
        // Later messages are read from the end of the list, which still holds the open request;
        // the buy must name offer o1 with a quantity of 1.
        assertEquals(DiplomacyActionC2S.BUY, sent.get(sent.size() - 1).action);
        assertEquals("o1", sent.get(sent.size() - 1).a);
        assertEquals(1, sent.get(sent.size() - 1).n);

        // Escape must both close the board and send a close message to the server.
        Game.mc().pressKey(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertNull(Game.screen());
        assertEquals(DiplomacyActionC2S.CLOSE, sent.get(sent.size() - 1).action);
    }

    @Test
    void anOpenBoardIsRefreshedInPlaceAndShowsNotices() {
        Main.Session game = Game.session();
        Game.closeScreen();
        DiplomacyNetwork.sendToPlayer(view(DiplomacyViewS2C.F_OPEN, 100), Game.serverPlayer());
        game.tick();
        DiplomacyScreen screen = (DiplomacyScreen) Game.screen();
        BufferedImage before = game.frame();

        // This view has no flags set and 99999 zeni. The board must stay the same screen object
        // with the new zeni, so a refresh updates the open board instead of replacing it.
        DiplomacyNetwork.sendToPlayer(view(0, 99999), Game.serverPlayer());
        DiplomacyNetwork.sendToPlayer(new DiplomacyNoticeS2C(true, Component.m_237113_("Bought 4 apples")), Game.serverPlayer());
        game.tick();

        assertEquals(screen, Game.screen());
        assertEquals(99999, DiplomacyClient.view().zeni);
        assertTrue(Game.differingPixels(before, game.frame()) > 0, "the new zeni and the notice are drawn");
        Game.closeScreen();
    }

    @Test
    void aWelcomeViewDoesNotReplaceAnotherScreenAndANoticeGoesToTheActionBar() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // A chat screen is opened first; a view with the welcome bit must leave that chat screen
        // in place.
        Game.mc().m_91152_(new net.minecraft.client.gui.screens.ChatScreen(""));
        DiplomacyNetwork.sendToPlayer(view(DiplomacyViewS2C.F_OPEN | DiplomacyViewS2C.F_WELCOME, 1), Game.serverPlayer());
        game.tick();
        assertInstanceOf(net.minecraft.client.gui.screens.ChatScreen.class, Game.screen());

        Game.closeScreen();
        // With no screen open, this notice must show up as the overlay message of the action bar.
        DiplomacyNetwork.sendToPlayer(new DiplomacyNoticeS2C(false, Component.m_237113_("Market closed")), Game.serverPlayer());
        assertEquals("Market closed", Game.mc().f_91065_.overlayMessage().getString());
    }

    @Test
    void theQuestsTabAsksForThePlanetsQuestsAndDeliversOne() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        List<GpActionC2S> sent = Game.capture(GpActionC2S.class);
        // Six emeralds go into the inventory so the quest's Deliver button is enabled when clicked
        // below.
        game.player().m_150109_().m_36054_(new ItemStack(Items.f_42616_, 6));
        DiplomacyNetwork.sendToPlayer(view(DiplomacyViewS2C.F_OPEN | DiplomacyViewS2C.F_ON_PLANET, 100), Game.serverPlayer());
        game.tick();

        // Key 5 switches the board to its quests tab, which must send a quests request within two
        // ticks.
        Game.mc().pressKey(GLFW.GLFW_KEY_5, 0, 0);
        game.ticks(2);
        assertEquals(GpActionC2S.QUESTS, sent.get(0).action);

        // The reply holds one deliver quest for emeralds, with id q1, which the click below must
        // name.
        GpNetwork.sendToPlayer(new GpQuestsS2C(GpQuestsS2C.F_ENABLED | GpQuestsS2C.F_ON_PLANET, "namek", Component.m_237113_("Namek"),
                3_600_000, 5, List.of(new GpQuestsS2C.Quest("q1", GpQuestsS2C.DELIVER, "minecraft:emerald", 10, 4, 20, 500, false)),
                Component.m_237119_(), true), Game.serverPlayer());
        game.tick();
        game.frame();
        Game.save("diplomacy-quests");

        Game.click(360, 80); // Deliver, enabled as the player carries emeralds
        assertEquals(GpActionC2S.QUEST_DELIVER, sent.get(sent.size() - 1).action);
        assertEquals("q1", sent.get(sent.size() - 1).target);
        assertEquals(errors, game.errors());
        Game.closeScreen();
        game.player().m_150109_().m_6211_();
    }

    @Test
    void aReadyTributeIsClaimedFromThePlanetTab() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<DiplomacyActionC2S> sent = Game.capture(DiplomacyActionC2S.class);
        DiplomacyNetwork.sendToPlayer(view(DiplomacyViewS2C.F_OPEN | DiplomacyViewS2C.F_ENABLED | DiplomacyViewS2C.F_ON_PLANET
                | DiplomacyViewS2C.F_TRIBUTE, 100), Game.serverPlayer());
        game.tick();
        // Key 1 selects the planet tab, where the claim button is expected because the tribute bit
        // is set.
        Game.mc().pressKey(GLFW.GLFW_KEY_1, 0, 0);
        game.frame();
        Game.save("diplomacy-planet");

        Game.click(328, 127); // Claim tribute
        assertEquals(DiplomacyActionC2S.TRIBUTE, sent.get(sent.size() - 1).action);
        Game.closeScreen();
    }
}
