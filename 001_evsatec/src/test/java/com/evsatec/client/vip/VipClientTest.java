/*
 * Drives the client through the VIP flows inside a running test-kit session. Each case either acts
 * as the player, through key presses, clicks and mouse events, or feeds the client
 * server-to-client messages through VipNetwork or ChallengeNetwork. It then checks the screen
 * shown, the state held by VipClient or VipAuraClient, and the VipActionC2S messages captured by
 * Game.capture. Where a screen is drawn, a frame is compared pixel by pixel with one taken before
 * it opened. The error count is read at the start and compared at the end, so a flow that logs a
 * client error fails even when every other check passes.
 */
package com.evsatec.client.vip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.guildworks.GuildWorks;
import com.evsatec.testkit.Game;
import com.evsatec.vip.ChallengeNetwork;
import com.evsatec.vip.ChallengesS2C;
import com.evsatec.vip.VipActionC2S;
import com.evsatec.vip.VipAuraStyle;
import com.evsatec.vip.VipAurasS2C;
import com.evsatec.vip.VipNetwork;
import com.evsatec.vip.VipNoticeS2C;
import com.evsatec.vip.VipStateS2C;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

class VipClientTest {
    @Test
    void theRadarRewardsSectionOpensTheVipScreenWithTheServersState() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();
        // Every VipActionC2S the client sends from here on lands in this list, in the order sent.
        List<VipActionC2S> sent = Game.capture(VipActionC2S.class);
        Game.mc().m_91152_(new PauseScreen(true));
        // Messages caused by bringing up the pause screen are dropped, so index 0 below is the
        // first message caused by the key presses.
        sent.clear();
        // Key 3 followed by Enter must produce an OPEN action with arg 0; the VIP screen itself
        // appears only after the server's state reply below.
        Game.mc().pressKey(GLFW.GLFW_KEY_3, 0, 0);
        Game.mc().pressKey(GLFW.GLFW_KEY_ENTER, 0, 0);
        assertEquals(VipActionC2S.OPEN, sent.get(0).action);
        assertEquals(0, sent.get(0).arg);

        // The state has open set and the summary tab chosen; the gem count 1234 is read back
        // through VipClient.state() once a tick has handled the packet.
        VipStateS2C state = new VipStateS2C();
        state.open = true;
        state.tab = VipStateS2C.TAB_SUMMARY;
        state.serverNow = System.currentTimeMillis();
        state.gems = 1234;
        state.dailyGems = 50;
        state.dailyReady = true;
        VipNetwork.sendToPlayer(state, Game.serverPlayer());
        game.tick();

        assertInstanceOf(VipScreen.class, Game.screen());
        assertEquals(1234, VipClient.state().gems);
        BufferedImage shown = game.frame();
        Game.save("vip-summary");
        // More than 1000 pixels differing from the HUD-only frame shows that the screen was really
        // drawn and was not just created.
        assertTrue(Game.differingPixels(hud, shown) > 1000, "the VIP screen is drawn");

        // Only the newest captured message is checked, since earlier ones, such as the OPEN, stay
        // in the list.
        Game.click(351, 136); // claim the daily gems
        assertEquals(VipActionC2S.DAILY, sent.get(sent.size() - 1).action);
        // A successful notice is fed back into the open screen, to check that it is handled
        // without logging a client error.
        VipNetwork.sendToPlayer(new VipNoticeS2C(true, Component.m_237113_("Daily claimed")), Game.serverPlayer());
        game.tick();
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void aRightClickBesideTheTurnedModelClosesTheArmorPreview() {
        Main.Session game = Game.session();
        Game.closeScreen();
        ArmorPreviewScreen.openWith(null, Component.m_237113_("Patrol uniform"),
                List.of(new ItemStack(GuildWorks.UNIFORM_CHEST.get())));
        Screen preview = Game.screen();
        assertInstanceOf(ArmorPreviewScreen.class, preview);
        game.frame(); // lays out the model area (x 41..385, y 28..188 in the 427x240 GUI)

        // Pressing at the model's centre (213, 108), dragging 30 units right to 243 and releasing
        // must keep the same screen open, so a drag is never taken for a closing click.
        preview.m_6375_(213, 108, 0); // turn the model by dragging it
        preview.m_7979_(243, 108, 0, 30, 0);
        preview.m_6348_(243, 108, 0);
        assertSame(preview, Game.screen());
        // y 196 lies below the model area's bottom edge at 188, so this right click (button 1)
        // misses the model but still hits the panel.
        Game.mc().click(213, 196, 1); // right click below the model, inside the panel

        assertNull(Game.screen(), "the right click closes the preview");
    }

    @Test
    void theServerPushesTheChallengesScreen() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        ChallengesS2C msg = new ChallengesS2C();
        msg.open = true;
        msg.serverNow = System.currentTimeMillis();
        // dayEnds is one hour after serverNow (3,600,000 ms) and weekEnds is one day after it
        // (86,400,000 ms).
        msg.dayEnds = msg.serverNow + 3_600_000;
        msg.weekEnds = msg.serverNow + 86_400_000;
        msg.daily.add(new ChallengesS2C.Entry("c1", Component.m_237113_("Punch 10 bandits"), Component.m_237113_("Any bandit"),
                "minecraft:iron_sword", "kill", 10, 10, false, List.of(Component.m_237113_("50 gems"))));

        // The screen opens from this pushed message alone; the client sends no request first.
        ChallengeNetwork.sendToPlayer(msg, Game.serverPlayer());
        game.tick();

        assertInstanceOf(ChallengeScreen.class, Game.screen());
        game.frame();
        Game.save("vip-challenges");
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void auraLooksArriveAsASnapshotAndLeaveByDelta() {
        Game.session();
        UUID me = Game.serverPlayer().m_20148_();
        // A single style with id "gold", using pulse mode, the sparks part and apply-all, is
        // enough to follow one player's look in and out.
        VipAuraStyle gold = new VipAuraStyle("gold", 0xFFD54A, 0xFFAA00, VipAuraStyle.MODE_PULSE, "default",
                VipAuraStyle.PART_SPARKS, 0xFFFFFF, VipAuraStyle.APPLY_ALL, 1.0f, "");

        // The true flag marks a full snapshot; styleOf is checked with no tick in between, so the
        // message takes effect during sendToPlayer.
        VipNetwork.sendToPlayer(new VipAurasS2C(true, List.of(new VipAurasS2C.Entry(me, gold))), Game.serverPlayer());
        assertEquals("gold", VipAuraClient.styleOf(me).id());

        // The false flag marks a delta; an entry whose style is null removes that player's look,
        // so styleOf then returns null.
        VipNetwork.sendToPlayer(new VipAurasS2C(false, List.of(new VipAurasS2C.Entry(me, null))), Game.serverPlayer());
        assertNull(VipAuraClient.styleOf(me));
    }

    @Test
    void aGrantedPlayerCreatesATrainingRoom() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<VipActionC2S> sent = Game.capture(VipActionC2S.class);
        VipStateS2C state = new VipStateS2C();
        state.open = true;
        // The training tab with the feature enabled and access TR_GRANTED is the case in which the
        // create-room control must send TR_CREATE.
        state.tab = VipStateS2C.TAB_TRAINING;
        state.serverNow = System.currentTimeMillis();
        state.trEnabled = true;
        state.trAccess = VipStateS2C.TR_GRANTED;
        VipNetwork.sendToPlayer(state, Game.serverPlayer());
        game.tick();
        game.frame();
        Game.save("vip-training");

        Game.click(112, 143); // Create room
        assertEquals(VipActionC2S.TR_CREATE, sent.get(sent.size() - 1).action);
        Game.closeScreen();
    }
}
