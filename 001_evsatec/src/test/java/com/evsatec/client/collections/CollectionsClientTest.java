/*
 * Client tests that push a collections view packet from the server player to the running game and
 * check how the client reacts. A view with the open flag set must bring up the collections screen
 * and draw it. A view without that flag must leave no screen open. A shared helper builds one
 * collection holding one deliver-type set and varies only the open flag. The class-wide setup step
 * runs once before either test.
 */
package com.evsatec.client.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.evsatec.qol.CollectionsViewS2C;
import com.evsatec.qol.QolNetwork;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class CollectionsClientTest {
    /**
     * Runs once for the whole class, before any test, so both tests start after
     * Game.pastTheTranslatorPrompt has been called.
     */
    @BeforeAll
    static void pastTheTranslatorPrompt() {
        Game.pastTheTranslatorPrompt();
    }

    /**
     * The view holds one collection whose end time is one day ahead (86,400,000 ms) and one set
     * asking for 8 emeralds; only the open flag differs between the two tests.
     */
    private static CollectionsViewS2C view(boolean open) {
        CollectionsViewS2C.SetView set = new CollectionsViewS2C.SetView("gems", Component.m_237113_("Gems"),
                Component.m_237113_("Bring emeralds"), new ItemStack(Items.f_42616_), CollectionsViewS2C.TYPE_DELIVER, false,
                List.of(new CollectionsViewS2C.Req(new ItemStack(Items.f_42616_), 8)), List.of(Component.m_237113_("500 zeni")));
        CollectionsViewS2C.ColView col = new CollectionsViewS2C.ColView("winter", Component.m_237113_("Winter hoard"),
                Component.m_237113_("Seasonal"), new ItemStack(Items.f_42009_), "2026-12-01", "2026-12-31", true,
                System.currentTimeMillis() + 86_400_000L, 0, 1, 10, 3, 30, false, List.of(Component.m_237113_("Title")),
                List.of(), List.of(set));
        return new CollectionsViewS2C(open, "winter", System.currentTimeMillis(), List.of(col), null, true, "");
    }

    @Test
    void aCollectionsViewOpensTheBookWithItsCollections() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();

        QolNetwork.sendToPlayer(view(true), Game.serverPlayer());
        game.tick();

        assertInstanceOf(CollectionsScreen.class, Game.screen());
        BufferedImage shown = game.frame();
        Game.save("collections");
        // More than 1000 pixels must differ from the frame captured before the packet, so the
        // screen has to be drawn and not only set.
        assertTrue(Game.differingPixels(hud, shown) > 1000, "the book is drawn");
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void aLateReplyDoesNotReopenAClosedBook() {
        Main.Session game = Game.session();
        Game.closeScreen();

        // The screen is closed first, so a view arriving now with open set to false stands for a
        // reply that comes after the player shut the book; the client must leave no screen up.
        QolNetwork.sendToPlayer(view(false), Game.serverPlayer());
        game.tick();

        assertNull(Game.screen());
    }
}
