/*
 * Exercises the client side of the work feature: the work key binding, the summary screen with its
 * title chips, the NPC market screen and the zeni HUD. Each case feeds the client WorkNetwork
 * messages addressed to the server player. It then checks the screen shown, the status held by
 * WorkClient, or the WorkActionC2S messages captured from the client. Bindings changed for a case
 * are restored in a finally block, so later cases see the default key.
 */
package com.evsatec.client.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import com.evsatec.testkit.Game;
import com.evsatec.work.WorkNetwork;
import com.evsatec.work.net.BoostView;
import com.evsatec.work.net.MarketDataS2C;
import com.evsatec.work.net.NpcHeader;
import com.evsatec.work.net.WorkActionC2S;
import com.evsatec.work.net.WorkNoticeS2C;
import com.evsatec.work.net.WorkStatusS2C;
import com.evsatec.work.net.WorkSummaryS2C;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;

class WorkClientTest {
    @Test
    void theWorkKeyAsksForTheSummaryWhereATitleCanBeSet() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        List<WorkActionC2S> sent = Game.capture(WorkActionC2S.class);
        WorkClient.KEY.setKey(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_F8)); // the player binds the unbound key
        // Each setKey is followed by this static KeyMapping call, both here and in the finally
        // block, so the press is matched against the binding just set.
        KeyMapping.m_90854_();
        try {
            game.press("key.evsatec.work");
            game.tick();
        } finally {
            // The finally block puts back the unbound key even when the press throws, so F8 never
            // stays bound for later cases.
            WorkClient.KEY.setKey(InputConstants.f_84822_);
            KeyMapping.m_90854_();
        }
        // The key press must produce exactly one request: a SUMMARY with npcId -1, since no NPC is
        // involved.
        assertEquals(1, sent.size());
        assertEquals(WorkActionC2S.SUMMARY, sent.get(0).action);
        assertEquals(-1, sent.get(0).npcId);

        // The screen check follows with no tick, so the summary message opens WorkSummaryScreen
        // during sendToPlayer; the single title key listed is the one the chip click must send.
        WorkNetwork.sendToPlayer(new WorkSummaryS2C(12_000, 3_400, 7, 50, 300, 900, "evsatec.work.rank.apprentice",
                0xFFAA00, "evsatec.work.rank.worker", 10, 0x55FF55, 0.05F, 0.1F, 10, 0.1F, 0.15F,
                List.of("evsatec.work.title.miner"), "", List.of(new BoostView("zeni", 0.2F, 600)), 4, List.of()),
                Game.serverPlayer());
        assertInstanceOf(WorkSummaryScreen.class, Game.screen());
        game.frame();
        Game.save("work-summary");
        Game.click(72, 197); // the "miner" title chip
        // Other actions may have been sent before, so the first SET_TITLE is searched for rather
        // than taken from a fixed index; orElseThrow fails the case when none was sent.
        WorkActionC2S title = sent.stream().filter(m -> m.action == WorkActionC2S.SET_TITLE).findFirst().orElseThrow();
        assertEquals("evsatec.work.title.miner", title.id);
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void aJobNpcOpensItsMarketWhereSellAllAndATabKeyGoToTheServer() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<WorkActionC2S> sent = Game.capture(WorkActionC2S.class);
        // The header carries npc id 12 and two roles; its last argument names "merchant:ores",
        // which is the role the Sell all message must report.
        NpcHeader header = new NpcHeader(12, "Trader Joe", "evsatec.work.npc.trader", List.of("merchant:ores", "shop:food"),
                "merchant:ores");
        // The market opens from this single message with one iron-ingot entry, and no tick is
        // needed before the screen check.
        WorkNetwork.sendToPlayer(new MarketDataS2C(header, 0.1F, List.of(new MarketDataS2C.Entry(
                new ResourceLocation("minecraft", "iron_ingot"), 15, 12, 20, 0, 64))), Game.serverPlayer());

        WorkScreen screen = assertInstanceOf(WorkScreen.class, Game.screen());
        game.frame();
        Game.save("work-market");
        // Sell all must send exactly one message, tagged with the header's npc id 12 and the role
        // "merchant:ores".
        Game.click(370, 56); // Sell all
        assertEquals(1, sent.size());
        assertEquals(WorkActionC2S.SELL_ALL, sent.get(0).action);
        assertEquals(12, sent.get(0).npcId);
        assertEquals("merchant:ores", sent.get(0).role);

        // Typing '2' picks the second role in the header's list, "shop:food", and sends an OPEN
        // for it as the second captured message.
        screen.m_7933_('2', 0, 0);
        assertEquals(2, sent.size());
        assertEquals(WorkActionC2S.OPEN, sent.get(1).action);
        assertEquals("shop:food", sent.get(1).role);

        // Frames taken before and after the notice must differ by more than 100 pixels, which
        // shows the notice is drawn over the open market screen.
        BufferedImage plain = game.frame();
        WorkNetwork.sendToPlayer(new WorkNoticeS2C("evsatec.work.notice.sold", List.of("3"), true), Game.serverPlayer());
        BufferedImage noticed = game.frame();
        Game.save("work-notice");
        assertTrue(Game.differingPixels(plain, noticed) > 100, "the notice shows in the open screen");
        Game.closeScreen();
    }

    @Test
    void aStatusWithAGainShowsTheZeniHud() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        WorkNetwork.sendToPlayer(new WorkStatusS2C(5_000, 3, 50, 100, 400, "evsatec.work.rank.apprentice", 0xFFAA00,
                250, "evsatec.work.reason.sell", false, 0F, 0F, List.of()), Game.serverPlayer());
        // zeni 5000 and gained 250 are read straight back from WorkClient.status() before any
        // tick, so the status is stored during sendToPlayer.
        assertEquals(5_000, WorkClient.status().zeni);
        assertEquals(250, WorkClient.status().gained);
        game.tick();
        Game.save("work-zeni-hud");
        assertEquals(errors, game.errors());
    }
}
