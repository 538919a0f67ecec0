/*
 * Checks the client side of guild operations. A system notice with the action guildops:2 is opened
 * with the notice key, which must send an OPEN request with count 2. The server's view then opens
 * GuildOpsScreen on that tab, and Escape must send CLOSE. A GuildOpsNoticeS2C carrying false goes
 * to the action bar when no ops screen is open. On the rewards tab, two clicks on Claim all must
 * send only one CLAIM_ALL while no answer has come.
 */
package com.evsatec.client.guild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.client.notify.NotifyClient;
import com.evsatec.events.EventNetwork;
import com.evsatec.guild.GuildNetwork;
import com.evsatec.guild.GuildOpsActionC2S;
import com.evsatec.guild.GuildOpsNoticeS2C;
import com.evsatec.guild.GuildOpsViewS2C;
import com.evsatec.notify.Notice;
import com.evsatec.notify.NoticeS2C;
import com.evsatec.testkit.Game;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

class GuildOpsClientTest {
    @Test
    void aGuildOpsNoticeOpensTheOpsScreenOnItsTab() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();
        List<GuildOpsActionC2S> sent = Game.capture(GuildOpsActionC2S.class);
        EventNetwork.sendToPlayer(new NoticeS2C(Notice.of(Notice.SYSTEM, Component.m_237113_("Arsenal"),
                Component.m_237113_("New relics")).withAction("guildops:2"), true, System.currentTimeMillis()), Game.serverPlayer());
        game.tick();
        // The notice key is bound to F8 only for the press. The finally block sets it back to
        // InputConstants.f_84822_ even if the press throws, so later tests do not inherit the
        // binding.
        NotifyClient.OPEN_KEY.setKey(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_F8));
        try {
            game.press("key.evsatec.open_notice");
            game.tick();
        } finally {
            NotifyClient.OPEN_KEY.setKey(InputConstants.f_84822_);
        }
        assertEquals(GuildOpsActionC2S.OPEN, sent.get(0).action);
        // Count 2 is the number after "guildops:" in the notice's action string.
        assertEquals(2, sent.get(0).count);

        GuildOpsViewS2C.Builder b = new GuildOpsViewS2C.Builder();
        b.flags = GuildOpsViewS2C.F_OPEN | GuildOpsViewS2C.F_ENABLED | GuildOpsViewS2C.F_MEMBER;
        // Tab 2 matches the tab named in the notice action.
        b.tab = 2;
        b.name = "Red Ribbon";
        b.tag = "RR";
        b.treasury = 90000;
        GuildNetwork.sendToPlayer(b.build(), Game.serverPlayer());
        game.tick();

        assertInstanceOf(GuildOpsScreen.class, Game.screen());
        assertEquals("Red Ribbon", GuildOpsClient.view().name);
        BufferedImage shown = game.frame();
        Game.save("guild-ops");
        assertTrue(Game.differingPixels(hud, shown) > 1000, "the ops screen is drawn");
        // A notice carrying true while the screen is open is only checked for not raising errors.
        GuildNetwork.sendToPlayer(new GuildOpsNoticeS2C(true, Component.m_237113_("Relic bought")), Game.serverPlayer());
        game.tick();
        assertEquals(errors, game.errors());

        // Escape goes through pressKey rather than closeScreen, so the screen's own close path
        // runs. The CLOSE it sends is expected as the last entry in sent.
        Game.mc().pressKey(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertNull(Game.screen());
        assertEquals(GuildOpsActionC2S.CLOSE, sent.get(sent.size() - 1).action);
    }

    @Test
    void aNoticeWithNoOpsScreenGoesToTheActionBar() {
        Game.session();
        Game.closeScreen();
        GuildNetwork.sendToPlayer(new GuildOpsNoticeS2C(false, Component.m_237113_("Not enough medals")), Game.serverPlayer());
        assertEquals("Not enough medals", Game.mc().f_91065_.overlayMessage().getString());
    }

    @Test
    void claimAllOnTheRewardsTabIsSentOnceUntilTheServerAnswers() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<GuildOpsActionC2S> sent = Game.capture(GuildOpsActionC2S.class);
        GuildOpsViewS2C.Builder b = new GuildOpsViewS2C.Builder();
        b.flags = GuildOpsViewS2C.F_OPEN | GuildOpsViewS2C.F_ENABLED | GuildOpsViewS2C.F_MEMBER;
        b.tab = 4;
        b.name = "Red Ribbon";
        b.rewards.add(new GuildOpsViewS2C.Reward("r1", "weekly", List.of(), 500, 5, 0, 0, List.of(), 86_400_000));
        GuildNetwork.sendToPlayer(b.build(), Game.serverPlayer());
        game.tick();
        game.frame();
        Game.save("guild-ops-rewards");

        // Both clicks hit the same point with a frame drawn between them. Only one CLAIM_ALL is
        // expected because no new view is sent in between.
        Game.click(370, 60); // Claim all
        game.frame();
        Game.click(370, 60);

        assertEquals(List.of(GuildOpsActionC2S.CLAIM_ALL), sent.stream().map(a -> a.action).toList());
        Game.closeScreen();
    }
}
