/*
 * Exercises the notice client end to end. A NoticeS2C sent to the server player lands at the head
 * of NotifyClient's history and raises the unread count. When its popup flag is true, it also
 * draws a popup on the HUD that the open key can act on; here that action shows up as a captured
 * shop packet. Other tests check that a notice without a popup only reaches the history, and that
 * the history is capped at MAX_HISTORY with the newest entry first.
 */
package com.evsatec.client.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.events.EventNetwork;
import com.evsatec.notify.Notice;
import com.evsatec.notify.NoticeS2C;
import com.evsatec.shops.ShopActionC2S;
import com.evsatec.testkit.Game;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

class NotifyClientTest {
    @Test
    void aNoticeIsKeptPoppedUpAndItsActionRunsOnTheOpenKey() throws InterruptedException {
        Main.Session game = Game.session();
        Game.closeScreen();
        game.ticks(40);
        BufferedImage hud = game.frame();
        int errors = game.errors();
        int unread = NotifyClient.unread();
        // Game.capture returns a list that fills with the ShopActionC2S packets the client sends;
        // the effect of the open key is checked through it below.
        List<ShopActionC2S> sent = Game.capture(ShopActionC2S.class);

        // The notice has the action "shops", the popup flag true and the timestamp 42L, and the
        // history entry's at() must equal that 42L.
        EventNetwork.sendToPlayer(new NoticeS2C(Notice.of(Notice.SHOP, Component.m_237113_("Sold out"),
                Component.m_237113_("Your shop sold 64 apples")).withAction("shops"), true, 42L), Game.serverPlayer());
        game.tick();

        assertEquals("Sold out", NotifyClient.history().get(0).notice().title().getString());
        assertEquals(42L, NotifyClient.history().get(0).at());
        assertEquals(unread + 1, NotifyClient.unread());
        Thread.sleep(400); // the popup slides and fades in over 340 ms of wall-clock time
        BufferedImage shown = game.frame();
        Game.save("notify-popup");
        // The comparison is against the HUD frame taken before the notice arrived; more than 500
        // changed pixels counts as the popup being drawn.
        assertTrue(Game.differingPixels(hud, shown) > 500, "the popup is drawn");

        // The open key is bound to F8 only for this press. The finally block sets it back to
        // InputConstants.f_84822_, so a failed press cannot leave the binding changed.
        NotifyClient.OPEN_KEY.setKey(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_F8));
        try {
            game.press("key.evsatec.open_notice");
            game.tick();
        } finally {
            NotifyClient.OPEN_KEY.setKey(InputConstants.f_84822_);
        }
        // The "shops" action is expected to go out as a BROWSE shop action, and the error count
        // must not have grown.
        assertEquals(ShopActionC2S.BROWSE, sent.get(0).action);
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void aNoticeWithoutPopupOnlyReachesTheHistory() {
        Main.Session game = Game.session();
        Game.closeScreen();
        game.tick();
        // The size of SHOWN is taken as a baseline; with the popup flag false, it must stay the
        // same after the notice arrives.
        int shown = NotifyClient.SHOWN.size();

        EventNetwork.sendToPlayer(new NoticeS2C(Notice.of(Notice.ZENI, Component.m_237113_("Quiet"),
                Component.m_237113_("No popup")), false, 7L), Game.serverPlayer());
        game.tick();

        assertEquals("Quiet", NotifyClient.history().get(0).notice().title().getString());
        assertEquals(shown, NotifyClient.SHOWN.size(), "nothing pops up");
    }

    @Test
    void theHistoryKeepsTheLatestThirtyNotices() {
        Main.Session game = Game.session();
        // Sends MAX_HISTORY + 5 notices titled n0, n1 and so on, each with its index as the
        // timestamp. After the cap, the oldest five are gone and n(MAX_HISTORY + 4) sits at index
        // 0.
        for (int i = 0; i < NotifyClient.MAX_HISTORY + 5; i++) {
            EventNetwork.sendToPlayer(new NoticeS2C(Notice.of(Notice.EVENT, Component.m_237113_("n" + i),
                    Component.m_237119_()), false, i), Game.serverPlayer());
        }
        // One tick follows the whole batch and is expected to handle every notice in it.
        game.tick();

        List<NotifyClient.Entry> history = NotifyClient.history();
        assertEquals(NotifyClient.MAX_HISTORY, history.size());
        assertEquals("n" + (NotifyClient.MAX_HISTORY + 4), history.get(0).notice().title().getString());
        // markRead must bring the unread count to zero however many notices arrived.
        NotifyClient.markRead();
        assertEquals(0, NotifyClient.unread());
    }
}
