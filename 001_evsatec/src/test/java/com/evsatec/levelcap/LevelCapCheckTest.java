/*
 * Checks the level cap tooling in a live test session: the /levelcap chat command for operators
 * and non-operators, the self-test status, stat cost and damage reduction with the reference on
 * and off, and the gravity training bonus curve. Every test reuses the same player and the same
 * BalanceConfig. The tests that change a setting do so inside try and restore it in finally, and
 * any operator rights granted are revoked there too.
 */
package com.evsatec.levelcap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.evsatec.server.balance.BalanceConfig;
import com.evsatec.testkit.Game;

import net.minecraft.client.GuiMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

class LevelCapCheckTest {
    /** Types the line in chat and gives back the chat lines it added, oldest first. */
    private static String typed(String line) {
        List<GuiMessage> chat = Game.mc().f_91065_.m_93076_().messages();
        int before = chat.size();
        Game.session().chat(line);
        StringBuilder shown = new StringBuilder();
        // The chat list holds the newest line at index 0, so the new lines are read from
        // chat.size() - before - 1 down to 0. For example, with 3 new lines, indices 2, 1 and 0
        // give them oldest first.
        for (int i = chat.size() - before - 1; i >= 0; i--) shown.append(chat.get(i).f_240363_().getString()).append('\n');
        return shown.toString();
    }

    @Test
    void levelcapTypedInChatByAnOperatorReportsTheCapPatchAndGravityCurve() {
        ServerPlayer p = Game.serverPlayer();
        PlayerList players = p.f_8924_.m_6846_();
        // The command needs operator rights, and the finally block removes them even if the chat
        // call throws.
        players.op(p.m_36316_());
        String shown;
        try {
            shown = typed("/levelcap");
        } finally {
            players.deop(p.m_36316_());
        }

        // With the default balance settings the self-test status is NOT_NEEDED.
        assertEquals(LevelCapCheck.Status.NOT_NEEDED, LevelCapCheck.status(), "the reference is off in the balance settings");
        assertTrue(shown.contains("maxValue de DMZ"), shown);
        assertTrue(shown.contains("no hace falta"));
        assertTrue(shown.contains("Llamadas: costo"));
        assertTrue(shown.contains("Bono de gravedad"));
    }

    @Test
    void aPlayerWhoIsNoOperatorCannotRunIt() {
        String shown = typed("/levelcap");

        // Without operator rights the player does not know the command, so only the game's own
        // error text shows.
        assertTrue(shown.contains("Unknown or incomplete command"), shown);
        assertFalse(shown.contains("maxValue de DMZ"), shown);
    }

    @Test
    void withTheReferenceOnTheCoremodsHooksPassTheSelfTestAndCapCostAndDefenceAtTheReference() {
        Game.session();
        ServerPlayer p = Game.serverPlayer();
        BalanceConfig.LevelCap cap = BalanceConfig.get().levelCap;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        List<GuiMessage> chat = Game.mc().f_91065_.m_93076_().messages();
        // Turning keepDmzScale on with a reference of 5000 enables the reference. The finally
        // block returns the settings to false and 20000.
        cap.keepDmzScale = true;
        cap.referenceMaxLevel = 5000;
        PlayerList players = p.f_8924_.m_6846_();
        players.op(p.m_36316_());
        String shown;
        try {
            // The self-test runs before the login event is posted. The chat check below expects
            // neither step to have added the failure text.
            LevelCapCheck.test(p);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));

            assertEquals(LevelCapCheck.Status.OK, LevelCapCheck.status(), "DMZ's maxValue 10000 is past the reference");
            assertTrue(chat.stream().noneMatch(m -> m.f_240363_().getString().contains("NO est")));
            // At the reference of 5000 the cost for 15000 is 51; with the reference off it is 26.
            assertEquals(51, stats.getSingleStatCost(15000), "half of six stats at the reference");
            // The same input of 10000 gives 9992.5 with the reference on and 9996.25 with it off.
            assertEquals(9992.5, stats.getBaseDamageReduction(10000), 1e-9, "resistance 5 of the reference 5000");
            // The result is not checked; the call only has to run without throwing before the
            // command output is read.
            stats.getTpGravityMultiplier();
            shown = typed("/levelcap");
        } finally {
            cap.keepDmzScale = false;
            cap.referenceMaxLevel = 20000;
            players.deop(p.m_36316_());
            // The self-test runs again with the restored settings, so the status seen by later
            // tests matches them.
            LevelCapCheck.test(p);
        }
        // Each of the four labelled values must start with a digit from 1 to 9, and the labels
        // must appear in this order.
        assertTrue(shown.matches("(?s).*costo [1-9].*defensa [1-9].*freno [1-9].*bono [1-9].*"), shown);
        assertEquals(26, stats.getSingleStatCost(15000), "with the reference off DMZ's own 60000 stands");
        assertEquals(9996.25, stats.getBaseDamageReduction(10000), 1e-9);
    }

    @Test
    void theGravityCurveBendsAfterTheKneeAndStopsAtTheMaximumMultiplierOnlyWhileSwitchedOn() {
        BalanceConfig.Data balance = BalanceConfig.get();
        BalanceConfig.GravityTp curve = balance.gravityTp;
        // With the balance settings off, shape returns the bonus unchanged.
        assertEquals(250.0, GravityTpHooks.shape(250.0, 0.01), 1e-9, "switched off, DMZ's own bonus stands");
        balance.enabled = true;
        curve.enabled = true;
        curve.knee = 100.0;
        curve.afterKnee = 0.5;
        curve.maxMultiplier = 3.0;
        try {
            // With knee 100, afterKnee 0.5 and maxMultiplier 3: 60 is below the knee and stays 60.
            // For 250, the 150 above the knee is halved, giving 100 + 75 = 175. For 500 the same
            // rule gives 300, but the result is capped at (3 - 1) / 0.01 = 200. A negative input
            // gives 0.
            assertEquals(60.0, GravityTpHooks.shape(60.0, 0.01), 1e-9);
            assertEquals(175.0, GravityTpHooks.shape(250.0, 0.01), 1e-9, "half the gravity past the knee");
            assertEquals(200.0, GravityTpHooks.shape(500.0, 0.01), 1e-9, "at most x3: (3 - 1) / 0.01");
            assertEquals(0.0, GravityTpHooks.shape(-5.0, 0.01), 1e-9);
        } finally {
            // These are the values the test started from, put back so other tests see the curve
            // switched off.
            balance.enabled = false;
            curve.enabled = false;
            curve.knee = 0.0;
            curve.afterKnee = 1.0;
            curve.maxMultiplier = 0.0;
        }
    }
}
