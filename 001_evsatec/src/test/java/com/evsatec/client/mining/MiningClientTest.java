/*
 * Checks the mining client against its server messages. MinerDataS2C opens MinerScreen, whose Sell
 * all and Upgrade buttons send MiningActionC2S for the miner's id, and data with npc id -1 opens
 * only after MiningClient.requestInfo has sent INFO. MiningXpS2C adds a HUD popup,
 * AsteroidRadarS2C marks asteroids while the detector is held, and MiningFxS2C starts a meteor
 * shower lasting a given number of seconds. data builds one fixed message in which only the npc id
 * varies.
 */
package com.evsatec.client.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.mining.MiningItems;
import com.evsatec.mining.MiningNetwork;
import com.evsatec.mining.net.AsteroidRadarS2C;
import com.evsatec.mining.net.MinerDataS2C;
import com.evsatec.mining.net.MiningActionC2S;
import com.evsatec.mining.net.MiningFxS2C;
import com.evsatec.mining.net.MiningXpS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

class MiningClientTest {
    /**
     * Job, Pick and a one-entry Sell list all use fixed values; npcId is the only parameter, and
     * -1 is used for a preview with no NPC behind it.
     */
    private static MinerDataS2C data(int npcId) {
        MinerDataS2C.Job job = new MinerDataS2C.Job(3, 50, 120, 400, "evsatec.mining.rank.novice", 0xFFAA00,
                "evsatec.mining.rank.miner", 10, 0x00AAFF, 42, 7, 0.05F, List.of(), MinerDataS2C.NAV_NONE, 0, 0, 0, 0,
                200, 400, 0, -1);
        MinerDataS2C.Pick pick = new MinerDataS2C.Pick(MinerDataS2C.PICK_OK, 2, 10, 2, 500, 100, 1.2F, 1.4F, 0.1F,
                0.2F, 5, 7, 10, 300, List.of(), 0, "", "Dev", false);
        List<MinerDataS2C.Sell> sell = List.of(new MinerDataS2C.Sell(new ResourceLocation("minecraft", "iron_ore"),
                12, 10, 30, 0, 0));
        return new MinerDataS2C(npcId, Component.m_237113_("Miner Bob"), 5000, "", List.of(), true, job, pick, sell,
                3_600_000L, 3_600_000L, new ResourceLocation("minecraft", "emerald"), List.of());
    }

    @Test
    void theMinerOpensTheHubWhereSellAllAndUpgradeGoToTheServer() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        List<MiningActionC2S> sent = Game.capture(MiningActionC2S.class);

        // Data for npc 5 opens the screen on receipt; the clicks that follow use fixed screen
        // coordinates, so a layout change moves the buttons out from under them.
        MiningNetwork.sendToPlayer(data(5), Game.serverPlayer());
        assertInstanceOf(MinerScreen.class, Game.screen());
        game.frame();
        Game.click(262, 37); // the Sell tab
        game.frame();
        Game.save("miner-sell");
        Game.click(370, 56); // Sell all

        // The count of captured actions is part of the message, showing how many went out when
        // none matches.
        assertTrue(sent.stream().anyMatch(m -> m.action == MiningActionC2S.SELL_ALL && m.npcId == 5),
                "sell-all goes out for the miner: " + sent.size());
        Game.click(162, 37); // the Pick tab
        game.frame();
        Game.save("miner-pick");
        Game.click(348, 175); // Upgrade
        assertTrue(sent.stream().anyMatch(m -> m.action == MiningActionC2S.UPGRADE && m.npcId == 5),
                "the pickaxe upgrade goes out for the miner");
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void aPreviewWithoutAnNpcOpensOnlyWhenAsked() {
        Game.session();
        Game.closeScreen();
        List<MiningActionC2S> sent = Game.capture(MiningActionC2S.class);
        // With no request pending, an npc id of -1 must open nothing.
        MiningNetwork.sendToPlayer(data(-1), Game.serverPlayer());
        assertNull(Game.screen(), "an unasked preview is dropped");

        MiningClient.requestInfo();
        assertEquals(MiningActionC2S.INFO, sent.get(0).action);
        // After requestInfo has sent INFO, the same preview must now open the screen.
        MiningNetwork.sendToPlayer(data(-1), Game.serverPlayer());
        assertInstanceOf(MinerScreen.class, Game.screen());
        Game.closeScreen();
    }

    @Test
    void miningXpDrawsThePopup() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<?> popups = (List<?>) Peek.get(MiningHud.class, "POPUPS");
        int shown = popups.size();
        MiningNetwork.sendToPlayer(new MiningXpS2C(25, 4, 150, 400, true, "evsatec.mining.rank.novice", 0xFFAA00,
                new ResourceLocation("minecraft", "iron_ore")), Game.serverPlayer());
        // The expected size is one more than before, capped at 4: with 1 popup shown 2 are
        // expected, and with 4 already shown it stays at 4.
        assertEquals(Math.min(4, shown + 1), popups.size(), "a +25 XP popup is up");
        game.frame();
        Game.save("mining-xp");
    }

    @Test
    void aRadarScanMarksTheAsteroidsFound() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        // The parallel arrays hold one entry per asteroid; here a single one at 30, 70, -40.
        AsteroidRadarS2C scan = new AsteroidRadarS2C(AsteroidRadarS2C.PING, true, 200, 400, false, 10,
                new int[] {30}, new int[] {70}, new int[] {-40}, new byte[] {6}, new boolean[] {true});
        // The scan is sent while the detector is in the main hand; finally empties the hand again,
        // even when an assertion fails.
        game.player().m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MiningItems.ASTEROID_DETECTOR.get()));
        try {
            MiningNetwork.sendToPlayer(scan, Game.serverPlayer());
            List<?> marks = (List<?>) Peek.get(AsteroidRadarClient.class, "MARKS");
            assertEquals(1, marks.size());
            // The mark's x must be 30.5, the sent x of 30 plus 0.5.
            assertEquals(30.5, (double) Peek.get(marks.get(0), "x"), 1e-9);
            game.frame();
            Game.save("asteroid-radar");
            assertEquals(errors, game.errors());
        } finally {
            game.player().m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
    }

    @Test
    void aMeteorShowerRunsForItsSeconds() {
        Main.Session game = Game.session();
        int errors = game.errors();
        long now = System.currentTimeMillis();
        // The second argument, 30, is the shower length in seconds: showerUntil must land about
        // 30000 ms after now, with a second of slack either way.
        MiningNetwork.sendToPlayer(new MiningFxS2C((byte) 0, 30, 0, 0, 0), Game.serverPlayer());
        long until = (long) Peek.get(MeteorFx.class, "showerUntil");
        assertTrue(until >= now + 29_000 && until <= now + 31_000, "the shower lasts 30 s");
        game.ticks(20);
        assertEquals(errors, game.errors());
        // Sending 0 seconds ends the shower so it does not run on into later tests.
        MiningNetwork.sendToPlayer(new MiningFxS2C((byte) 0, 0, 0, 0, 0), Game.serverPlayer());
    }
}
