/*
 * Drives the base feature's client screens with simulated key taps and clicks and checks what each
 * one sends: BaseViewS2C messages built with BaseViewS2C.Builder open BaseScreen, its tabs and
 * buttons send BaseActionC2S actions identified by number, and the radar reached from the pause
 * menu sends a chat command, sends a BuildingActionC2S or opens the claim map. Clicks use fixed
 * screen coordinates, so they depend on the session's window size and on the screens' layout. The
 * panel reopens on its last tab, so tests that switch tabs go back to the summary with key 1
 * before closing. Notices and raid messages are checked on the HUD instead of in the panel.
 */
package com.evsatec.client.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.base.BaseActionC2S;
import com.evsatec.base.BaseNetwork;
import com.evsatec.base.BaseNoticeS2C;
import com.evsatec.base.BaseRaidS2C;
import com.evsatec.base.BaseViewS2C;
import com.evsatec.buildings.BuildingActionC2S;
import com.evsatec.client.claims.ClaimMapScreen;
import com.evsatec.testkit.Game;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

class BaseClientTest {
    /** Esc opens the radar; key 4 picks its base section; the intro settles. */
    private static void radarBase(Main.Session game) throws InterruptedException {
        Game.closeScreen();
        // Any screen is closed first so the pause menu opens on its own; the sleep lets the intro
        // finish before a frame is drawn, so the fixed-coordinate clicks that follow land on
        // settled buttons.
        game.minecraft().m_91152_(new PauseScreen(true));
        Game.tap(GLFW.GLFW_KEY_4);
        Thread.sleep(500);
        game.frame();
    }

    private static BaseViewS2C memberView() {
        BaseViewS2C.Builder b = new BaseViewS2C.Builder();
        b.mode = BaseViewS2C.MODE_MEMBER;
        b.flags = BaseViewS2C.F_OPEN | BaseViewS2C.F_ENABLED;
        b.id = "b1";
        b.name = "Capsule Corp";
        b.tag = "CC";
        b.color = 0x3366FF;
        b.level = 3;
        b.maxLevel = 10;
        b.myRank = 2;
        b.memberCap = 8;
        b.treasury = 12_000;
        // The player holds 5,000 zeni against a treasury of 12,000; the 5,000 is what disables the
        // +10k donate button in the summary test.
        b.myZeni = 5_000;
        return b.build();
    }

    @Test
    void theRadarBaseButtonAsksTheServerForThePanel() throws Exception {
        Main.Session game = Game.session();
        List<BaseActionC2S> sent = Game.capture(BaseActionC2S.class);
        radarBase(game);
        Game.tap(GLFW.GLFW_KEY_ENTER); // enter: base_open
        assertNull(Game.screen());
        assertEquals(1, sent.size());
        // Action 0 is the open request the enter key sends for base_open.
        assertEquals(0, sent.get(0).action);
    }

    @Test
    void theRadarBaseShortcutsSendTheirCommandsAndOpenTheirScreens() throws Exception {
        Main.Session game = Game.session();
        // The last entry of sentCommands() is read after each click, so it is the command that
        // click sent.
        List<String> commands = game.minecraft().m_91403_().sentCommands();
        radarBase(game);
        Game.click(300, 154); // base_go
        assertEquals("base go", commands.get(commands.size() - 1));

        List<BuildingActionC2S> list = Game.capture(BuildingActionC2S.class);
        // radarBase runs again before each click to start from the radar's base section.
        radarBase(game);
        Game.click(300, 171); // buildings
        assertEquals(BuildingActionC2S.LIST, list.get(0).action);

        radarBase(game);
        Game.click(300, 188); // claims
        assertInstanceOf(ClaimMapScreen.class, Game.screen());
        Game.closeScreen();
    }

    @Test
    void aMemberViewOpensThePanelAndClosingItTellsTheServer() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        BufferedImage before = game.frame();
        // The panel opens on receipt of the view, with no tick in between.
        BaseNetwork.sendToPlayer(memberView(), Game.serverPlayer());
        assertInstanceOf(BaseScreen.class, Game.screen());
        BufferedImage shown = game.frame();
        Game.save("base-panel");
        // Over 1000 changed pixels shows the panel is drawn over the world.
        assertTrue(Game.differingPixels(before, shown) > 1000);
        assertEquals(errors, game.errors());

        List<BaseActionC2S> sent = Game.capture(BaseActionC2S.class);
        Game.tap(GLFW.GLFW_KEY_ESCAPE); // Esc
        assertNull(Game.screen());
        assertEquals(1, sent.size());
        // Action 1 is the close notice the server receives when Esc shuts the panel.
        assertEquals(1, sent.get(0).action);
    }

    @Test
    void theSummaryDonatesOnlyWhatThePlayerHolds() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BaseNetwork.sendToPlayer(memberView(), Game.serverPlayer());
        Game.tap(GLFW.GLFW_KEY_1); // 1: summary (the panel reopens on the last tab)
        game.frame();
        List<BaseActionC2S> sent = Game.capture(BaseActionC2S.class);
        Game.click(88, 211); // +10k: more than the 5k held, disabled
        assertTrue(sent.isEmpty());
        Game.click(40, 211); // +1000
        assertEquals(1, sent.size());
        assertEquals(16, sent.get(0).action);
        // The +1000 button is enabled because 1000 is within the 5,000 held; it sends action 16
        // with the amount in n.
        assertEquals(1000, sent.get(0).n);
        Game.closeScreen();
    }

    @Test
    void aPlayerWithoutABaseFoundsOneWithItsNameAndTag() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BaseViewS2C.Builder b = new BaseViewS2C.Builder();
        // With F_CAN_FOUND and no base id the panel shows the founding form; the typed name is 10
        // characters, inside the 3 to 24 name bounds, and the tag kh is 2, at the 2 to 4 tag
        // minimum.
        b.flags = BaseViewS2C.F_OPEN | BaseViewS2C.F_ENABLED | BaseViewS2C.F_CAN_FOUND;
        b.nameMin = 3;
        b.nameMax = 24;
        b.tagMin = 2;
        b.tagMax = 4;
        BaseNetwork.sendToPlayer(b.build(), Game.serverPlayer());
        game.frame();
        List<BaseActionC2S> sent = Game.capture(BaseActionC2S.class);
        Game.click(100, 66); // the name box
        for (char c : "Kame House".toCharArray()) game.minecraft().typeChar(c, 0);
        Game.click(50, 92); // the tag box
        for (char c : "kh".toCharArray()) game.minecraft().typeChar(c, 0);
        game.frame();
        Game.save("base-found");
        Game.click(110, 170); // found
        assertEquals(1, sent.size());
        assertEquals(2, sent.get(0).action);
        assertEquals("Kame House", sent.get(0).a);
        // The tag typed as kh is sent upper-cased as KH, while the name keeps its case.
        assertEquals("KH", sent.get(0).b);
        Game.closeScreen();
    }

    @Test
    void theMembersTabInvitesAPlayerByName() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BaseNetwork.sendToPlayer(memberView(), Game.serverPlayer());
        Game.tap(GLFW.GLFW_KEY_2); // 2: members
        game.frame();
        List<BaseActionC2S> sent = Game.capture(BaseActionC2S.class);
        Game.click(60, 57); // the invite box
        for (char c : "Krillin".toCharArray()) game.minecraft().typeChar(c, 0);
        game.frame();
        Game.save("base-members");
        Game.click(219, 57); // invite
        assertEquals(1, sent.size());
        // Action 4 is the invite, with the typed name in a.
        assertEquals(4, sent.get(0).action);
        assertEquals("Krillin", sent.get(0).a);
        Game.tap(GLFW.GLFW_KEY_1); // back to the summary for the next opening
        Game.closeScreen();
    }

    @Test
    void theStorageTabDepositsTheUsefulItems() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BaseNetwork.sendToPlayer(memberView(), Game.serverPlayer());
        Game.tap(GLFW.GLFW_KEY_4); // 4: storage
        game.frame();
        Game.save("base-storage");
        List<BaseActionC2S> sent = Game.capture(BaseActionC2S.class);
        Game.click(380, 56); // deposit useful items
        Game.tap(GLFW.GLFW_KEY_1);
        assertEquals(1, sent.size());
        // Action 13 is the deposit; it is checked after key 1 returns to the summary, so the tap
        // itself sends nothing.
        assertEquals(13, sent.get(0).action);
        Game.closeScreen();
    }

    @Test
    void aNoticeWithThePanelClosedGoesToTheActionBar() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BaseNetwork.sendToPlayer(new BaseNoticeS2C(false, Component.m_237113_("Not enough zeni")), Game.serverPlayer());
        // With no panel open the notice text becomes the action bar message.
        assertEquals("Not enough zeni", game.minecraft().f_91065_.overlayMessage().getString());
    }

    @Test
    void aRaidIsDrawnOnTheHud() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage before = game.frame();
        BaseNetwork.sendToPlayer(new BaseRaidS2C("Capsule Corp", "CC", 0x3366FF, (byte) 1, 90, 2, 5, 14, 0.7f, 3, 9,
                BaseRaidS2C.RESULT_NONE, 0, 0), Game.serverPlayer());
        BufferedImage hud = game.frame();
        Game.save("base-raid-hud");
        assertTrue(Game.differingPixels(before, hud) > 500, "the raid bar is drawn");
        // Resetting BaseClient keeps this raid from showing on the HUD in later tests.
        BaseClient.reset();
    }
}
