/*
 * Tests the armor client screens: the catalog, the upgrade bench, the hide command and the bonus
 * table. These are reached from the radar gear section, the inventory screen and server packets.
 * radarGear puts the radar on its gear section and waits for its intro. bench builds an
 * ArmorMenuS2C with one chest piece in slot 2 and a kits array taken from its varargs. It sets the
 * message flag whenever a message is given. Bench tests capture ArmorMenuC2S packets and check
 * that the bench sends one action at a time, polls with REFRESH and gates variants on kits. The
 * hide buttons are checked through the last command the connection recorded.
 */
package com.evsatec.client.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.armor.ArmorBonusTable;
import com.evsatec.armor.ArmorMenuC2S;
import com.evsatec.armor.ArmorMenuS2C;
import com.evsatec.armor.ArmorNetwork;
import com.evsatec.armor.ArmorTableS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class ArmorClientTest {
    /** Esc opens the radar; key 9 picks its gear section; the intro settles. */
    private static void radarGear(Main.Session game) throws InterruptedException {
        // The current screen is closed first, so the pause screen set next is the only one open
        // when the radar takes over.
        Game.closeScreen();
        game.minecraft().m_91152_(new PauseScreen(true));
        Game.tap(GLFW.GLFW_KEY_9);
        Thread.sleep(500);
        game.frame();
    }

    /**
     * open decides whether the packet opens the bench, and action names the request a reply
     * answers. hasMessage is true exactly when message is non-null. With no kits arguments, kits
     * is an empty array.
     */
    private static ArmorMenuS2C bench(boolean open, Component message, int action, int... kits) {
        // The piece sits in slot 2, which is the slot a LEVEL request sends back.
        var chest = new ArmorMenuS2C.Piece(2, new ItemStack(Items.f_42473_), "saiyan", 2, 1, 3, 0, "", 1, 4, 10f, 12f, 15f,
                "", "", "", List.of(), 0L, Map.of(), Map.of(), Map.of(), Map.of());
        return new ArmorMenuS2C(open, true, true, List.of(chest), Map.of(), 5000, 3, 1, kits, false, false, 5, false,
                message, message != null, action);
    }

    @Test
    void theRadarArmorsButtonOpensTheCatalog() throws Exception {
        Main.Session game = Game.session();
        int errors = game.errors();
        radarGear(game);
        Game.tap(GLFW.GLFW_KEY_ENTER); // enter: armors
        assertInstanceOf(ArmorCatalogScreen.class, Game.screen());
        game.frame();
        Game.save("armor-catalog");
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void theRadarUpgradeButtonAsksForTheBench() throws Exception {
        Main.Session game = Game.session();
        List<ArmorMenuC2S> sent = Game.capture(ArmorMenuC2S.class);
        radarGear(game);
        Game.click(300, 171); // armor_upgrade
        // The upgrade button closes the radar and sends one OPEN with slot -1.
        assertNull(Game.screen());
        assertEquals(1, sent.size());
        assertEquals(ArmorMenuC2S.OPEN, sent.get(0).action);
        assertEquals(-1, sent.get(0).slot);
    }

    @Test
    void theRadarHideButtonSendsTheHideCommand() throws Exception {
        Main.Session game = Game.session();
        // The list is read before the click, so the check below depends on it being the live
        // record the connection appends to.
        List<String> commands = game.minecraft().m_91403_().sentCommands();
        radarGear(game);
        Game.click(380, 171); // armor_hide
        // The hide button sends the command text "armor hide all" and closes the radar.
        assertEquals("armor hide all", commands.get(commands.size() - 1));
        assertNull(Game.screen());
    }

    @Test
    void theBenchLevelsAPieceOneActionAtATime() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<ArmorMenuC2S> sent = Game.capture(ArmorMenuC2S.class);
        ArmorNetwork.sendToPlayer(bench(true, null, 0), Game.serverPlayer());
        assertInstanceOf(ArmorUpgradeScreen.class, Game.screen());
        game.frame();
        Game.save("armor-bench");

        Game.click(175, 160); // level
        Game.click(175, 160); // dropped: the first is still in flight
        assertEquals(1, sent.size());
        assertEquals(ArmorMenuC2S.LEVEL, sent.get(0).action);
        assertEquals(2, sent.get(0).slot);

        // The reply names LEVEL as its action. open is false, yet the bench that is already
        // showing stays up and is refreshed.
        ArmorNetwork.sendToPlayer(bench(false, Component.m_237113_("Level 4"), ArmorMenuC2S.LEVEL), Game.serverPlayer());
        assertInstanceOf(ArmorUpgradeScreen.class, Game.screen(), "the reply refreshes the open bench");
        game.frame();
        Game.click(175, 160);
        assertEquals(2, sent.size(), "the reply unlocks the bench");
        Game.closeScreen();
    }

    @Test
    void theBenchPollsTheServerWhileOpen() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<ArmorMenuC2S> sent = Game.capture(ArmorMenuC2S.class);
        ArmorNetwork.sendToPlayer(bench(true, null, 0), Game.serverPlayer());
        // Forty ticks with the bench open must produce at least one REFRESH request.
        game.ticks(40);
        assertTrue(sent.stream().anyMatch(m -> m.action == ArmorMenuC2S.REFRESH));
        Game.closeScreen();
        assertNull(Game.screen());
    }

    @Test
    void theServersBonusTableBecomesTheClientTableAndOpensTheCatalog() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage before = game.frame();
        int version = ArmorBonusTable.clientVersion();
        ArmorNetwork.sendToPlayer(new ArmorTableS2C(ArmorBonusTable.defaults(), true), Game.serverPlayer());
        // Any increase in clientVersion passes, so the test does not depend on how much the
        // version grows per table.
        assertTrue(ArmorBonusTable.clientVersion() > version);
        assertInstanceOf(ArmorCatalogScreen.class, Game.screen());
        // More than 1000 differing pixels counts as the catalog being drawn.
        assertTrue(Game.differingPixels(before, game.frame()) > 1000);
        Game.closeScreen();
    }

    @Test
    void theCatalogFooterTogglesTheSetAuraAndOpensTheBench() {
        Main.Session game = Game.session();
        Game.closeScreen();
        game.minecraft().m_91152_(new ArmorCatalogScreen());
        game.frame();
        boolean aura = ArmorClientConfig.get().aura;
        // The aura switch is clicked twice, so the test leaves the config value as it found it.
        Game.click(333, 222); // aura on/off
        assertEquals(!aura, ArmorClientConfig.get().aura);
        game.frame();
        Game.click(333, 222);
        assertEquals(aura, ArmorClientConfig.get().aura);

        List<ArmorMenuC2S> sent = Game.capture(ArmorMenuC2S.class);
        Game.click(173, 222); // upgrade
        // Upgrade leaves the catalog and sends OPEN for the bench.
        assertFalse(Game.screen() instanceof ArmorCatalogScreen);
        assertEquals(ArmorMenuC2S.OPEN, sent.get(0).action);
    }

    @Test
    void theInventoryHideButtonSendsTheHideCommand() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<String> commands = game.minecraft().m_91403_().sentCommands();
        game.minecraft().m_91152_(new InventoryScreen(game.player())); // what the inventory key opens
        // The button is found by its translation key instead of by coordinates.
        Game.click("evsatec.armor.hide.button");
        assertEquals("armor hide all", commands.get(commands.size() - 1));
        Game.closeScreen();
    }

    @Test
    void aVariantIsPutOnlyWithItsKits() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<ArmorMenuC2S> sent = Game.capture(ArmorMenuC2S.class);
        // kits of 0, 0, 0 means the alpha variant has no kits, so its button must send nothing.
        ArmorNetwork.sendToPlayer(bench(true, null, 0, 0, 0, 0), Game.serverPlayer());
        game.frame();
        Game.click(336, 184); // alpha, no kits
        assertTrue(sent.isEmpty());

        // Changing only the first kits value from 0 to 2 lets the same click send VARIANT with arg
        // "alpha".
        ArmorNetwork.sendToPlayer(bench(false, null, 0, 2, 0, 0), Game.serverPlayer());
        game.frame();
        Game.click(336, 184);
        assertEquals(1, sent.size());
        assertEquals(ArmorMenuC2S.VARIANT, sent.get(0).action);
        assertEquals("alpha", sent.get(0).arg);
        Game.closeScreen();
    }
}
