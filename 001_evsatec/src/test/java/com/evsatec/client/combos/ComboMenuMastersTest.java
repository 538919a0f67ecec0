/*
 * Tests the combo menu's move-list tabs against server packets. The masters test checks that
 * opening the tab sends exactly one move-list request. It also checks that a move card appears
 * only after the move-list reply arrives. The armor test sends the list first, scrolls until a set
 * button is on screen and checks that clicking it asks the server to turn that set on. Outgoing
 * packets are captured by type with Game.capture, and screen contents are read through Peek.
 */
package com.evsatec.client.combos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.combos.ArmorComboC2S;
import com.evsatec.fight.FightNetwork;
import com.evsatec.fight.MeleeListC2S;
import com.evsatec.fight.MeleeListS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class ComboMenuMastersTest {
    /**
     * Simple class names of the screen's private blocks, so a test can look for a card type
     * without access to the block classes.
     */
    private static List<String> blocks(Object screen) {
        return ((List<?>) Peek.get(screen, "blocks")).stream().map(b -> b.getClass().getSimpleName()).toList();
    }

    @Test
    void theMastersTabAsksForTheMoveListAndShowsACardPerMove() throws InterruptedException {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<MeleeListC2S> sent = Game.capture(MeleeListC2S.class);
        int errors = game.errors();
        Thread.sleep(1100); // requests go out at most once a second

        ComboMenuScreen screen = new ComboMenuScreen(null, ComboCatalog.Category.MASTERS);
        game.minecraft().m_91152_(screen);
        game.tick();
        // One tick after opening, exactly one request must have gone out, and no move card may
        // exist yet because no reply has arrived.
        assertEquals(1, sent.size());
        assertFalse(blocks(screen).contains("MeleeCard"));
        // The reply lists a single move; after the next tick the screen must hold a card for it.
        FightNetwork.sendToPlayer(new MeleeListS2C(true, false, 30, List.of(
                new MeleeListS2C.Entry("goku_rush", "goku", "Goku", "", "G", "", "Dragon Rush", "", "LLRK", "stun",
                        2, 1, true, 12, 0, 0xFF8800, (byte) 1, 1.3f))), Game.serverPlayer());
        game.tick();

        assertTrue(blocks(screen).contains("MeleeCard"), blocks(screen).toString());
        game.frame();
        Game.save("combo-menu-masters");
        Game.closeScreen();
        assertEquals(errors, game.errors());
    }

    @Test
    void anArmorSetCardTurnsItsMovesOn() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<ArmorComboC2S> sent = Game.capture(ArmorComboC2S.class);
        int errors = game.errors();
        FightNetwork.sendToPlayer(new MeleeListS2C(true, false, 30, List.of(
                new MeleeListS2C.Entry("saiyan_elite", "armor:saiyan", "Saiyan Elite", "", "S", "", "Elite Barrage", "",
                        "LRK", "burn", 1, 0, true, 10, 0, 0x44AAFF, (byte) 0, 1.2f))), Game.serverPlayer());
        ComboMenuScreen screen = new ComboMenuScreen(null, ComboCatalog.Category.ARMOR);
        game.minecraft().m_91152_(screen);

        ComboWidgets.Hit button = null;
        for (int page = 0; page < 30 && button == null; page++) {
            game.frame();
            @SuppressWarnings("unchecked")
            List<ComboWidgets.Hit> hits = (List<ComboWidgets.Hit>) Peek.get(Peek.get(screen, "ui"), "hits");
            // A set button is taken to be a region exactly 15 high and at least 110 wide, with its
            // top between y 80 and 200. Up to 30 scroll steps are tried to bring one on screen.
            button = hits.stream().filter(h -> h.h() == 15 && h.w() >= 110 && h.y() > 80 && h.y() < 200)
                    .findFirst().orElse(null);
            if (button == null) screen.m_7933_(org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN, 0, 0);
        }
        Game.save("combo-menu-armor");
        // Clicks 7 pixels below the top edge, near the middle of the 15-high button.
        Game.click(button.x() + button.w() / 2.0, button.y() + 7);

        assertEquals(1, sent.size());
        assertEquals("saiyan_elite", sent.get(0).id);
        assertEquals(true, sent.get(0).on, "a set not chosen yet is turned on");
        Game.closeScreen();
        assertEquals(errors, game.errors());
    }
}
