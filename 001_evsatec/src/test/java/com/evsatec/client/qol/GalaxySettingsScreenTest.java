/*
 * Tests the settings screen and the screens it leads to. Opening it sends a SYNC request, and a
 * QolSyncS2C answer changes which buttons are enabled. The first sync also sends the game
 * language, once per connection. Buttons found by translation key must send backpack and filter
 * actions, while the ship exterior button flips a local setting and writes it to a file. The last
 * test clears QolClient's langSentTo reference in finally, so the check that the language goes
 * once per connection does not depend on the order in which the tests run.
 */
package com.evsatec.client.qol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.Reference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.client.space.SpaceClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.qol.QolActionC2S;
import com.evsatec.qol.QolNetwork;
import com.evsatec.qol.QolSyncS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class GalaxySettingsScreenTest {
    /**
     * Closes any open screen, sets a new GalaxySettingsScreen with null passed in, and ticks once.
     * The tests then expect the SYNC request to have been sent.
     */
    private static void open() {
        Game.closeScreen();
        Game.mc().m_91152_(new GalaxySettingsScreen(null));
        Game.session().tick();
    }

    @Test
    void openingAsksForTheSettingsAndTheServersAnswerRelabelsTheButtons() {
        Main.Session game = Game.session();
        List<QolActionC2S> sent = Game.capture(QolActionC2S.class);
        int errors = game.errors();

        open();
        assertEquals(QolActionC2S.SYNC, sent.get(0).action);
        // In this answer the fourth and fifth booleans are false; in the next sync they are true,
        // and the widget at index 4 follows that change.
        QolNetwork.sendToPlayer(new QolSyncS2C(true, List.of("minecraft:dirt"), 20, false, false, true, 3), Game.serverPlayer());
        game.frame();
        Game.save("qol-settings");

        assertTrue(sent.stream().anyMatch(m -> m.action == QolActionC2S.CLIENT_LANG && m.arg.equals(Game.mc().f_91066_.f_92075_)),
                "the first sync announces the game language");
        // The widget at index 4 of the screen's children is taken to be the tree-felling button,
        // so this check depends on that order.
        AbstractWidget tree = (AbstractWidget) Game.screen().m_6702_().get(4);
        assertFalse(tree.f_93623_, "tree felling is off on this server");

        QolNetwork.sendToPlayer(new QolSyncS2C(true, List.of(), 20, true, true, true, 3), Game.serverPlayer());
        // No tick or frame runs between the packet and the check, so the button must change when
        // the packet is received.
        assertTrue(tree.f_93623_, "the next sync allows it again");
        // Exactly one CLIENT_LANG packet may exist across both syncs.
        assertEquals(1, sent.stream().filter(m -> m.action == QolActionC2S.CLIENT_LANG).count(), "the language goes once per connection");
        assertEquals(errors, game.errors());
    }

    @Test
    void theBackpackButtonAsksToOpenTheBackpack() {
        List<QolActionC2S> sent = Game.capture(QolActionC2S.class);
        open();

        Game.click("evsatec.settings.backpack");

        assertTrue(sent.stream().anyMatch(m -> m.action == QolActionC2S.BACKPACK_OPEN));
    }

    @Test
    void theShipExteriorButtonSwitchesAndSavesTheLocalSetting() throws Exception {
        open();
        // The setting is read before the click, and the click is repeated at the end, so the
        // setting flips back to its starting value.
        boolean classic = SpaceClientConfig.get().classicShips();

        Game.click("evsatec.settings.ship_exterior");

        assertNotEquals(classic, SpaceClientConfig.get().classicShips());
        String saved = Files.readString(GalaxyConfig.root().resolve("space").resolve("client.json"));
        // client.json under the config root's space folder must hold the new value: "hd" if the
        // setting was classic before, otherwise "classic".
        assertTrue(saved.contains(classic ? "\"hd\"" : "\"classic\""), saved);
        Game.click("evsatec.settings.ship_exterior");
    }

    @Test
    void thePickupFilterScreenTogglesAndClearsTheFilter() {
        List<QolActionC2S> sent = Game.capture(QolActionC2S.class);
        open();

        Game.click("evsatec.settings.filter");
        assertInstanceOf(PickupFilterScreen.class, Game.screen());
        Game.click("evsatec.settings.filter.toggle");
        Game.click("evsatec.settings.filter.clear");

        assertTrue(sent.stream().anyMatch(m -> m.action == QolActionC2S.FILTER_TOGGLE));
        assertTrue(sent.stream().anyMatch(m -> m.action == QolActionC2S.FILTER_CLEAR));
    }

    @Test
    void theRadarMenusSettingsButtonOpensTheSettings() {
        Game.session();
        Game.closeScreen();

        Game.mc().m_91152_(new PauseScreen(true));
        Game.session().frame();
        // Clicks at (80, 225) on the pause screen, where the settings button is expected to be.
        Game.click(80, 225);

        assertInstanceOf(GalaxySettingsScreen.class, Game.screen());
        Game.closeScreen();
    }

    @Test
    void theFilterAddsTheItemInHandAndNothingWithAnEmptyHand() {
        List<QolActionC2S> sent = Game.capture(QolActionC2S.class);
        open();
        Game.click("evsatec.settings.filter");

        // The first click, with an empty main hand, must send no FILTER_ADD. An emerald is then
        // placed in the hand and clicked, and the hand is emptied again.
        Game.click("evsatec.settings.filter.hand");
        assertTrue(sent.stream().noneMatch(m -> m.action == QolActionC2S.FILTER_ADD), "an empty hand adds nothing");
        Game.session().player().m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42616_));
        Game.click("evsatec.settings.filter.hand");
        Game.session().player().m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);

        assertEquals("minecraft:emerald", sent.stream().filter(m -> m.action == QolActionC2S.FILTER_ADD).findFirst().get().arg);
        Game.closeScreen();
    }

    @Test
    void aClickUnderTheLastShownFilterRowRemovesNoHiddenEntry() {
        List<QolActionC2S> sent = Game.capture(QolActionC2S.class);
        open();
        List<String> filter = new ArrayList<>();
        // Thirty entries are sent so the list holds more rows than its box can show.
        for (int i = 0; i < 30; i++) filter.add("minecraft:stone_" + i);
        QolNetwork.sendToPlayer(new QolSyncS2C(true, filter, 64, false, false, true, 3), Game.serverPlayer());
        try {
            Game.click("evsatec.settings.filter");
            Screen screen = Game.screen();
            Game.session().frame();
            // The list's box as the screen lays it out: 26 below a top of 30, down to 40 above the bottom.
            int listX = screen.f_96543_ / 2 - Math.min(420, screen.f_96543_ - 20) / 2;
            int listH = Math.max(60, screen.f_96544_ - 56 - 40);
            assertNotEquals(0, listH % 20, "the list box ends part-way into a row");

            // The first click lands 5 pixels into the first row at y 56. The second hits the last
            // pixel of the box, inside the partly shown row, whose entry must not be removed.
            Game.click(listX + 10, 56 + 5);
            Game.click(listX + 10, 56 + listH - 1);

            List<String> removed = sent.stream().filter(m -> m.action == QolActionC2S.FILTER_REMOVE).map(m -> m.arg).toList();
            assertEquals(List.of("minecraft:stone_0"), removed, "only the first row's entry, which is shown, is removed");
        } finally {
            // Sends an empty filter in finally, so the thirty test entries are not left behind.
            QolNetwork.sendToPlayer(new QolSyncS2C(true, List.of(), 64, false, false, true, 3), Game.serverPlayer());
            Game.closeScreen();
            // The connection's one language announcement is left for the test that checks it.
            ((Reference<?>) Peek.get(QolClient.class, "langSentTo")).clear();
        }
    }
}
