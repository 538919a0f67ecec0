/*
 * Runs invasion and purge packets through InvasionNetwork in a live session and checks how the
 * client responds. It covers the invade key turning a ready prompt into a preview request, and the
 * preview screen sending a conquest or purge start unless a block key is set. It also covers HUD
 * panels held by id, the reward card, the purge intro cinema, the purge objective and event
 * banners. Requests from the client are seen through Game.capture lists made before each action.
 * InvasionClient's static fields are read right after each packet is sent.
 */
package com.evsatec.client.invasion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.invasion.InvasionEventS2C;
import com.evsatec.invasion.InvasionHudS2C;
import com.evsatec.invasion.InvasionNetwork;
import com.evsatec.invasion.InvasionPreviewS2C;
import com.evsatec.invasion.InvasionPromptS2C;
import com.evsatec.invasion.InvasionRequestC2S;
import com.evsatec.invasion.InvasionRewardS2C;
import com.evsatec.invasion.PurgeCinemaS2C;
import com.evsatec.invasion.PurgeStatusS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class InvasionClientTest {
    /**
     * A preview with purge turned off.
     */
    private static InvasionPreviewS2C preview(String blockKey) {
        return preview(blockKey, InvasionPreviewS2C.PurgeInfo.disabled());
    }

    /**
     * One fixed preview for planet namek, in which only the block key and the purge info vary
     * between tests.
     */
    private static InvasionPreviewS2C preview(String blockKey, InvasionPreviewS2C.PurgeInfo purge) {
        return new InvasionPreviewS2C("namek", "Namek", "namek", 2, 10, 50, 30, 5, 600, 100, 500, 20, 3, 1000,
                List.of(new InvasionPreviewS2C.Loot("minecraft:diamond", true)),
                List.of(new InvasionPreviewS2C.Enemy("frieza_soldier", "Soldier")),
                List.of(new InvasionPreviewS2C.Enemy("zarbon", "Zarbon")), List.of("Dev"), blockKey, "",
                purge, new InvasionPreviewS2C.Daily(1, 50, 0, 0, 0),
                InvasionPreviewS2C.Price.FREE);
    }

    @Test
    void theInvadeKeyOnAReadyPlanetAsksForThePreview() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<InvasionRequestC2S> sent = Game.capture(InvasionRequestC2S.class);
        // A READY prompt for namek must be in place before the key press; the next test shows that
        // with no prompt the key sends nothing.
        InvasionNetwork.sendToPlayer(new InvasionPromptS2C(InvasionPromptS2C.READY, "namek", "Namek", "namek", 2, 0),
                Game.serverPlayer());

        game.press("key.evsatec.invade");
        game.tick();

        // Exactly one request is expected: a preview for the prompted planet.
        assertEquals(1, sent.size());
        assertEquals(InvasionRequestC2S.PREVIEW, sent.get(0).action);
        assertEquals("namek", sent.get(0).planetId);
        // Clears the prompt so it does not carry into the next test.
        InvasionNetwork.sendToPlayer(InvasionPromptS2C.none(), Game.serverPlayer());
    }

    @Test
    void theInvadeKeyWithoutAPromptSendsNothing() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<InvasionRequestC2S> sent = Game.capture(InvasionRequestC2S.class);
        InvasionNetwork.sendToPlayer(InvasionPromptS2C.none(), Game.serverPlayer());
        game.press("key.evsatec.invade");
        game.tick();
        assertTrue(sent.isEmpty());
    }

    @Test
    void thePreviewOpensTheScreenAndInvadeSendsTheStart() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        List<InvasionRequestC2S> sent = Game.capture(InvasionRequestC2S.class);

        InvasionNetwork.sendToPlayer(preview(""), Game.serverPlayer());
        // This is checked right after sending, so the preview packet must open InvasionScreen as
        // it arrives.
        assertInstanceOf(InvasionScreen.class, Game.screen());
        game.frame();
        Game.save("invasion-preview");

        // Invade on the conquest side must send START with mode CONQUEST and close the screen.
        Game.click("evsatec.invasion.screen.invade");
        assertEquals(1, sent.size());
        assertEquals(InvasionRequestC2S.START, sent.get(0).action);
        assertEquals("namek", sent.get(0).planetId);
        assertEquals(InvasionRequestC2S.CONQUEST, sent.get(0).mode);
        assertNull(Game.screen(), "the screen closes after invading");
        assertEquals(errors, game.errors());
    }

    @Test
    void aBlockedPreviewCannotStart() {
        Game.session();
        Game.closeScreen();
        List<InvasionRequestC2S> sent = Game.capture(InvasionRequestC2S.class);
        // A non-empty block key marks the preview as blocked, so clicking invade must send
        // nothing.
        InvasionNetwork.sendToPlayer(preview("evsatec.invasion.block.level"), Game.serverPlayer());
        Game.session().frame();
        Game.click("evsatec.invasion.screen.invade");
        assertTrue(sent.isEmpty());
        Game.closeScreen();
    }

    @Test
    void aHudPushDrawsTheInvasionPanel() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        InvasionNetwork.sendToPlayer(new InvasionHudS2C(7, false, "Namek", "namek", 2, InvasionHudS2C.FIGHT, 2, 5,
                12, 20, 300, 30, 3, 4, 9, InvasionHudS2C.YOU_ACTIVE, 0, false), Game.serverPlayer());
        // The panel is stored under id 7, the first argument of the HUD packet.
        assertEquals("Namek", InvasionClient.PANELS.get(7).data.planetName);
        game.frame();
        Game.save("invasion-hud");
        assertEquals(errors, game.errors());
        // Removes panel 7 so it is not drawn in later tests.
        InvasionNetwork.sendToPlayer(InvasionHudS2C.removed(7), Game.serverPlayer());
    }

    @Test
    void aRewardShowsItsCard() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        // A reward for Namek with no items and 2500 zeni, read back from InvasionClient.reward.
        InvasionNetwork.sendToPlayer(new InvasionRewardS2C("Namek", List.of(), 2500, 40, 300, 2, false), Game.serverPlayer());
        assertEquals(2500, InvasionClient.reward.zeni);
        game.frame();
        Game.save("invasion-reward");
        assertEquals(errors, game.errors());
    }

    @Test
    void thePurgeIntroPlaysAndAnOpeningScreenStopsIt() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        InvasionNetwork.sendToPlayer(PurgeCinemaS2C.intro("namek", "Namek", "namek", 2, 5, 0, 70, 0, 30F, 200),
                Game.serverPlayer());
        // Five ticks let the intro start before active() is checked.
        game.ticks(5);
        assertTrue(PurgeCinema.active(), "the intro is filming");
        game.frame();
        Game.save("purge-intro");

        // Opening any screen, here the inventory, must end the cinema with no tick in between.
        game.minecraft().m_91152_(new net.minecraft.client.gui.screens.inventory.InventoryScreen(game.player()));
        assertTrue(!PurgeCinema.active(), "opening a screen ends the cinema");
        Game.closeScreen();
        assertEquals(errors, game.errors());
    }

    @Test
    void anArmedPurgeShowsItsObjectiveAndOnlyItsOwnRemovalDisarmsIt() {
        Main.Session game = Game.session();
        Game.closeScreen();
        InvasionNetwork.sendToPlayer(new PurgeStatusS2C(false, "namek", "Namek", "namek", 2, 120, 300, 3), Game.serverPlayer());
        assertEquals("namek", InvasionClient.purgeObjectivePlanet());
        game.frame();
        Game.save("purge-objective");

        // A removal for another planet id must leave the namek objective in place; only the
        // matching id clears it.
        InvasionNetwork.sendToPlayer(PurgeStatusS2C.removed("vegeta"), Game.serverPlayer());
        assertEquals("namek", InvasionClient.purgeObjectivePlanet());
        InvasionNetwork.sendToPlayer(PurgeStatusS2C.removed("namek"), Game.serverPlayer());
        assertNull(InvasionClient.purgeObjectivePlanet());
    }

    @Test
    void everyInvasionEventOnALivePanelPlaysWithoutError() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        InvasionNetwork.sendToPlayer(new InvasionHudS2C(8, false, "Namek", "namek", 2, InvasionHudS2C.FIGHT, 1, 5,
                12, 20, 300, 30, 3, 4, 9, InvasionHudS2C.YOU_ACTIVE, 0, false), Game.serverPlayer());
        // Every type byte from START through STABILIZED is sent to panel 8, so every event value
        // in that range is played.
        for (byte type = InvasionEventS2C.START; type <= InvasionEventS2C.STABILIZED; type++) {
            InvasionNetwork.sendToPlayer(new InvasionEventS2C(type, 8, 1, 5, "Namek", "namek"), Game.serverPlayer());
        }
        game.ticks(2);
        // Two ticks later a banner must be showing.
        assertTrue(InvasionClient.banner != null, "the start banner is up and the rest are queued");
        game.frame();
        Game.save("invasion-events");
        // Removing panel 8 comes before the error check, so removal is covered by it too.
        InvasionNetwork.sendToPlayer(InvasionHudS2C.removed(8), Game.serverPlayer());
        assertEquals(errors, game.errors());
    }

    @Test
    void thePurgeTabStartsAPurge() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<InvasionRequestC2S> sent = Game.capture(InvasionRequestC2S.class);
        // Purge info with the first flag true, one Soldier enemy, an empty second list and a
        // single Cui enemy.
        InvasionPreviewS2C.PurgeInfo purge = new InvasionPreviewS2C.PurgeInfo(true, "", "", 3, 20, 60, 4, 900, 1000,
                3000, 50, 5, 2000, 1.5F, 30, List.of(new InvasionPreviewS2C.Enemy("frieza_soldier", "Soldier")),
                List.of(), new InvasionPreviewS2C.Enemy("cui", "Cui"), InvasionPreviewS2C.Price.FREE);
        InvasionNetwork.sendToPlayer(preview("", purge), Game.serverPlayer());
        InvasionScreen screen = assertInstanceOf(InvasionScreen.class, Game.screen());
        screen.m_7933_(GLFW.GLFW_KEY_TAB, 0, 0); // Tab: the purge side
        game.frame();
        Game.save("invasion-purge-preview");
        // The purge go button must send START with mode PURGE.
        Game.click("evsatec.purge.screen.go");
        assertEquals(1, sent.size());
        assertEquals(InvasionRequestC2S.START, sent.get(0).action);
        assertEquals(InvasionRequestC2S.PURGE, sent.get(0).mode);
        Game.closeScreen();
    }
}
