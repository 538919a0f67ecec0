/*
 * Drives the combo menu's controls tab through real input on the running client. One test finds a
 * toggle row by scanning the screen's recorded click regions and clicks it. It checks that exactly
 * one catalog toggle flips and that a second click restores it. The other test clicks a key cap,
 * presses keypad 5 and checks that the new key is set on the mapping and written to the options
 * file. The old binding is restored afterwards. Both tests read private screen state through Peek
 * and compare the error count before and after.
 */
package com.evsatec.client.combos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.main.Main;
import net.minecraftforge.client.settings.KeyModifier;

class ComboMenuControlsTest {
    /**
     * Snapshot of every catalog toggle's current value in catalog order, so two snapshots can be
     * compared index by index.
     */
    private static List<Boolean> toggles() {
        return ComboCatalog.TOGGLES.stream().map(t -> t.get().getAsBoolean()).toList();
    }

    /** The card of a toggle row: the first click region whose action a later region (its switch) shares. */
    private static ComboWidgets.Hit toggleCard(Main.Session game, ComboMenuScreen screen) {
        // Tries up to 40 positions. At each one it draws a frame before reading the hits and then
        // scrolls one step with the down key. It returns null if no pair with a shared action ever
        // shows up.
        for (int page = 0; page < 40; page++) {
            game.frame();
            @SuppressWarnings("unchecked")
            List<ComboWidgets.Hit> hits = (List<ComboWidgets.Hit>) Peek.get(Peek.get(screen, "ui"), "hits");
            for (int i = 0; i < hits.size(); i++) {
                for (int j = i + 1; j < hits.size(); j++) {
                    // Actions are compared by identity: a card and its switch hold the same action
                    // object, so the earlier region of such a pair is taken as the card.
                    if (hits.get(i).action() == hits.get(j).action()) return hits.get(i);
                }
            }
            screen.m_7933_(GLFW.GLFW_KEY_DOWN, 0, 0);
        }
        return null;
    }

    @Test
    void aToggleRowOnTheControlsTabFlipsItsFeature() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        ComboMenuScreen screen = new ComboMenuScreen(null, ComboCatalog.Category.CONTROLS);
        game.minecraft().m_91152_(screen);
        ComboWidgets.Hit card = toggleCard(game, screen);
        assertNotNull(card, "a toggle row is shown");
        Game.save("combo-controls");
        List<Boolean> before = toggles();

        // Clicks the centre of the card; for a card at x 100 with width 80 the click lands at x
        // 140.
        Game.click(card.x() + card.w() / 2.0, card.y() + card.h() / 2.0);

        List<Boolean> after = toggles();
        // Counts the indices whose value changed; exactly one must, so a click that flips several
        // features, or none, fails.
        long changed = java.util.stream.IntStream.range(0, before.size()).filter(i -> before.get(i) != after.get(i)).count();
        assertEquals(1, changed, "exactly one feature flipped");
        Game.click(card.x() + card.w() / 2.0, card.y() + card.h() / 2.0);
        assertEquals(before, toggles(), "a second click flips it back");
        Game.closeScreen();
        assertEquals(errors, game.errors());
    }

    @Test
    void aKeyRowRebindsItsKeyAndSavesTheOptions() throws java.io.IOException {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        ComboMenuScreen screen = new ComboMenuScreen(null, ComboCatalog.Category.CONTROLS);
        game.minecraft().m_91152_(screen);
        game.frame();
        KeyRebinder rebinder = (KeyRebinder) Peek.get(screen, "rebinder");
        @SuppressWarnings("unchecked")
        List<ComboWidgets.Hit> hits = (List<ComboWidgets.Hit>) Peek.get(Peek.get(screen, "ui"), "hits");
        // a key cap: a wide, short region in the body, right of the row names
        ComboWidgets.Hit cap = hits.stream().filter(h -> h.w() > 60 && h.h() < 24 && h.x() > screen.f_96543_ / 2
                && h.y() > 80 && h.y() < 190).findFirst().orElseThrow();

        // Clicking the cap puts the rebinder into listening mode; target() then names the mapping
        // that waits for a key.
        Game.click(cap.x() + cap.w() / 2.0, cap.y() + cap.h() / 2.0);
        KeyMapping km = rebinder.target();
        assertNotNull(km, "the row listens for a key");
        InputConstants.Key old = km.getKey();
        KeyModifier oldModifier = km.getKeyModifier();
        // The old key and modifier are captured before the try so the finally can put the binding
        // back even when an assertion fails.
        try {
            screen.m_7933_(GLFW.GLFW_KEY_KP_5, 0, 0);

            assertEquals(GLFW.GLFW_KEY_KP_5, km.getKey().m_84873_());
            // Reads the client's options file through its private optionsFile field, to show the
            // new binding was written to disk and is not only held in memory.
            String options = java.nio.file.Files.readString(((java.io.File) Peek.get(game.minecraft().f_91066_, "optionsFile")).toPath());
            assertTrue(options.contains("key_" + km.m_90860_() + ":" + km.saveString()), options);
        } finally {
            ComboKeys.bind(km, oldModifier, old);
        }
        Game.closeScreen();
        assertEquals(errors, game.errors());
    }
}
