/*
 * Tests the character slots screen driven by SlotStateS2C. A state with open set shows SlotsScreen
 * and stores the state in SlotsClient. Unlock and delete need a second click before anything is
 * sent, switch sends at once, and a switched event with open cleared closes the screen. The
 * buttons are hit by fixed coordinates, so they follow the layout drawn for the given cards.
 */
package com.evsatec.client.slots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.slots.SlotActionC2S;
import com.evsatec.slots.SlotNetwork;
import com.evsatec.slots.SlotStateS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class SlotsClientTest {
    /**
     * Builds a state with 500 gems, active index 0 and serverNow set to the current time. Its two
     * cards are an active saiyan and a locked second slot.
     */
    private static SlotStateS2C state(boolean open, byte event) {
        SlotStateS2C s = new SlotStateS2C();
        s.open = open;
        s.event = event;
        s.gems = 500;
        s.active = 0;
        s.serverNow = System.currentTimeMillis();
        s.cards = List.of(new SlotStateS2C.Card(SlotStateS2C.ACTIVE, 0, "saiyan", "warrior", 30, 1, true, false, 0),
                new SlotStateS2C.Card(SlotStateS2C.LOCKED, 200, "", "", 0, 0, false, false, 0));
        return s;
    }

    @Test
    void theServerOpensTheSlotsAndUnlockingNeedsAConfirmingSecondClick() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();
        List<SlotActionC2S> sent = Game.capture(SlotActionC2S.class);

        SlotNetwork.sendToPlayer(state(true, SlotStateS2C.EVENT_NONE), Game.serverPlayer());
        game.tick();

        assertInstanceOf(SlotsScreen.class, Game.screen());
        assertEquals(500, SlotsClient.state.gems);
        BufferedImage shown = game.frame();
        Game.save("slots");
        assertTrue(Game.differingPixels(hud, shown) > 1000, "the slots are drawn");

        Game.click(313, 193); // Unlock on the locked slot
        game.frame();
        // The frame between the two clicks draws the confirming state before the second click
        // lands.
        assertTrue(sent.isEmpty(), "the first click only asks to confirm");
        Game.click(313, 193);
        assertEquals(SlotActionC2S.UNLOCK, sent.get(0).action);
        // The locked card is second in the list, so the unlock targets slot 1.
        assertEquals(1, sent.get(0).slot);
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void aSwitchedEventClosesTheScreen() {
        Main.Session game = Game.session();
        Game.closeScreen();
        SlotNetwork.sendToPlayer(state(true, SlotStateS2C.EVENT_NONE), Game.serverPlayer());
        game.tick();
        SlotNetwork.sendToPlayer(state(false, SlotStateS2C.EVENT_SWITCHED), Game.serverPlayer());
        // The screen must be gone right after the packet, with no tick.
        assertNull(Game.screen());
    }

    @Test
    void switchingToOrDeletingAStoredCharacterIsSent() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<SlotActionC2S> sent = Game.capture(SlotActionC2S.class);
        SlotStateS2C s = state(true, SlotStateS2C.EVENT_NONE);
        // Replaces the cards so that the second one is STORED instead of locked.
        s.cards = List.of(new SlotStateS2C.Card(SlotStateS2C.ACTIVE, 0, "saiyan", "warrior", 30, 1, true, false, 0),
                new SlotStateS2C.Card(SlotStateS2C.STORED, 0, "namekian", "spiritualist", 12, 0, true, false, 0));
        SlotNetwork.sendToPlayer(s, Game.serverPlayer());
        game.tick();
        game.frame();
        Game.save("slots-stored");

        Game.click(313, 177); // Switch on the stored character
        // Each check reads the last message, the one that the click just before it produced.
        assertEquals(SlotActionC2S.SWITCH, sent.get(sent.size() - 1).action);
        assertEquals(1, sent.get(sent.size() - 1).slot);
        Game.click(313, 194); // Delete, then confirm
        game.frame();
        Game.click(313, 194);
        assertEquals(SlotActionC2S.DELETE, sent.get(sent.size() - 1).action);
        // Only two messages exist in total, the switch and the confirmed delete, so the first
        // delete click sent nothing.
        assertEquals(2, sent.size());
        Game.closeScreen();
    }
}
