/*
 * Covers the social client. A pause-screen shortcut asks for the guild list, the reply opens the
 * guild browser, and a row click there asks for that guild's detail. The banner editor opens from
 * a server packet unless the packet is marked saved, and banner sync stores parsed banners by
 * player UUID. The guild chat tab sends typed text as the g command and hides General's messages;
 * leaving the guild brings them back. Tests that enable a guild send a cleared SocialStateS2C at
 * the end, so later tests start without a guild.
 */
package com.evsatec.client.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.social.BannerEditorS2C;
import com.evsatec.social.BannerSyncS2C;
import com.evsatec.social.GuildDetailS2C;
import com.evsatec.social.GuildListS2C;
import com.evsatec.social.GuildMember;
import com.evsatec.social.GuildRow;
import com.evsatec.social.SocialActionC2S;
import com.evsatec.social.SocialMarkers;
import com.evsatec.social.SocialNetwork;
import com.evsatec.social.SocialStateS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.DyeColor;

class SocialClientTest {
    @Test
    void theRadarGuildSectionAsksForTheListAndTheReplyOpensTheBrowser() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();
        List<SocialActionC2S> sent = Game.capture(SocialActionC2S.class);
        Game.mc().m_91152_(new PauseScreen(true));
        // Key 5 then Enter on the pause screen, followed by a tick, must produce GUILD_LIST as the
        // first captured action.
        Game.mc().pressKey(GLFW.GLFW_KEY_5, 0, 0);
        Game.mc().pressKey(GLFW.GLFW_KEY_ENTER, 0, 0);
        game.tick();
        assertEquals(SocialActionC2S.GUILD_LIST, sent.get(0).action);

        GuildRow row = new GuildRow("g1", "Saiyan Elite", "SE", 0xFFAA00, 7, 12000, 12, 4, "Vegeta", "red|bo:white", 30, 2, 0, 1);
        SocialNetwork.sendToPlayer(new GuildListS2C(List.of(row), ""), Game.serverPlayer());
        game.tick();

        assertInstanceOf(GuildBrowserScreen.class, Game.screen());
        BufferedImage shown = game.frame();
        Game.save("guild-browser");
        assertTrue(Game.differingPixels(hud, shown) > 1000, "the browser is drawn");

        Game.click(150, 27); // the guild's row
        // The detail request carries the row's id "g1" in its text field.
        assertEquals(SocialActionC2S.GUILD_DETAIL, sent.get(sent.size() - 1).action);
        assertEquals("g1", sent.get(sent.size() - 1).text);
        SocialNetwork.sendToPlayer(new GuildDetailS2C(row, List.of(new GuildMember(UUID.randomUUID(), "Vegeta", 0, true, 0, 0, 80,
                "saiyan", "warrior", 90000, "", "", false))), Game.serverPlayer());
        game.tick();
        game.frame();
        Game.save("guild-detail");
        // The detail reply keeps the browser open rather than replacing it with another screen.
        assertInstanceOf(GuildBrowserScreen.class, Game.screen());
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void theServerOpensTheBannerEditorButASavedReplyDoesNot() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        SocialNetwork.sendToPlayer(new BannerEditorS2C("blue|cr:yellow", true, "Saiyan Elite", "SE", 0xFFAA00, 1, false), Game.serverPlayer());
        game.tick();
        assertInstanceOf(BaseBannerScreen.class, Game.screen());
        game.frame();
        Game.save("banner-editor");
        assertEquals(errors, game.errors());

        Game.closeScreen();
        // Only the last flag differs from the first packet. With it set to true, the packet must
        // not reopen the editor.
        SocialNetwork.sendToPlayer(new BannerEditorS2C("blue", true, "Saiyan Elite", "SE", 0xFFAA00, 1, true), Game.serverPlayer());
        assertNull(Game.screen());
    }

    @Test
    void aBannerSyncGivesPlayersTheirGuildBanner() {
        Game.session();
        UUID me = Game.serverPlayer().m_20148_();
        SocialNetwork.sendToPlayer(new BannerSyncS2C(Map.of(me, "red|cr:white")), Game.serverPlayer());
        assertNotNull(SocialClient.bannerOf(me));
        // Worked trace: "red|cr:white" yields a list whose first pair holds DyeColor.RED, the
        // colour named before the bar.
        assertEquals(DyeColor.RED, SocialClient.bannerOf(me).get(0).getSecond());
    }

    @Test
    void typingInTheGuildChatTabSendsItToTheGuild() {
        Main.Session game = Game.session();
        Game.closeScreen();
        SocialNetwork.sendToPlayer(new SocialStateS2C(true, "SE", 0xFFAA00, "Saiyan Elite", true, false, false, true, true, true, true),
                Game.serverPlayer());
        Game.mc().m_91152_(new ChatScreen(""));
        game.frame();
        Game.save("chat-tabs");

        Game.click(140, 101); // the [SE] guild tab
        game.chat("hello guild");

        List<String> commands = Game.mc().m_91403_().sentCommands();
        // Text typed on the guild tab goes out as the command "g hello guild", not as a chat
        // message.
        assertEquals("g hello guild", commands.get(commands.size() - 1));
        Game.click(20, 101); // back to General
        Game.closeScreen();
        // Clears the guild again so later tests do not start with the guild tab present.
        SocialNetwork.sendToPlayer(new SocialStateS2C(false, "", 0, "", false, false, false, false, true, false, false), Game.serverPlayer());
    }

    @Test
    void leavingTheGuildOnItsOpenChatTabShowsGeneralAgain() {
        Main.Session game = Game.session();
        Game.closeScreen();
        SocialNetwork.sendToPlayer(new SocialStateS2C(true, "SE", 0xFFAA00, "Saiyan Elite", true, false, false, true, true, true, true),
                Game.serverPlayer());
        ChatComponent chat = Game.mc().f_91065_.m_93076_();
        chat.m_93785_(Component.m_237113_("hello world"));
        // The second message carries a hover event whose text is the SocialMarkers.GUILD key,
        // which sets it apart from the plain General message.
        chat.m_93785_(Component.m_237113_("guild news").m_130948_(Style.f_131099_.m_131144_(
                new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237115_(SocialMarkers.GUILD)))));
        Game.mc().m_91152_(new ChatScreen(""));
        game.frame();
        Game.click(140, 101); // the [SE] guild tab
        // On the guild tab the unmarked message is no longer in the chat's message list.
        assertTrue(chat.messages().stream().noneMatch(m -> m.f_240363_().getString().equals("hello world")));

        // The guild flag is cleared while the guild tab is still open.
        SocialNetwork.sendToPlayer(new SocialStateS2C(false, "", 0, "", true, false, false, true, true, false, false), Game.serverPlayer());
        game.tick();
        game.frame();

        assertTrue(chat.messages().stream().map(GuiMessage::f_240363_).anyMatch(c -> c.getString().equals("hello world")),
                "the chat shows General's messages again");
        Game.closeScreen();
        game.tick();
        // The tick after closing comes before the final reset of the social state.
        SocialNetwork.sendToPlayer(new SocialStateS2C(false, "", 0, "", false, false, false, false, true, false, false), Game.serverPlayer());
    }
}
