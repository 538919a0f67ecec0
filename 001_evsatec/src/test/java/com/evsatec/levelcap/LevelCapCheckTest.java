package com.evsatec.levelcap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.evsatec.server.balance.BalanceConfig;
import com.evsatec.testkit.Game;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.GuiMessage;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

class LevelCapCheckTest {
    private static int run(int permission) throws CommandSyntaxException {
        ServerPlayer p = Game.serverPlayer();
        MinecraftServer server = p.f_8924_;
        CommandSourceStack source = new CommandSourceStack(server, null, p, permission, "Dev");
        return server.m_129892_().m_82094_().execute("levelcap", source);
    }

    @Test
    void anOperatorsLevelcapCommandReportsTheCapPatchAndGravityCurve() throws Exception {
        Game.session();
        List<GuiMessage> chat = Game.mc().f_91065_.m_93076_().messages();
        int before = chat.size();

        assertEquals(1, run(2));

        StringBuilder shown = new StringBuilder();
        for (int i = chat.size() - before - 1; i >= 0; i--) shown.append(chat.get(i).f_240363_().getString()).append('\n');
        assertEquals(LevelCapCheck.Status.NOT_NEEDED, LevelCapCheck.status(), "the reference is off in the balance settings");
        assertTrue(shown.toString().contains("maxValue de DMZ"), shown.toString());
        assertTrue(shown.toString().contains("no hace falta"));
        assertTrue(shown.toString().contains("Llamadas: costo"));
        assertTrue(shown.toString().contains("Bono de gravedad"));
    }

    @Test
    void playersWithoutPermissionCannotRunIt() {
        Game.session();

        assertThrows(CommandSyntaxException.class, () -> run(0));
    }

    @Test
    void withTheReferenceOnButNoDmzPatchTheSelfTestFailsWarnsOperatorsAndTheHooksCapAtTheReference() {
        Game.session();
        ServerPlayer p = Game.serverPlayer();
        BalanceConfig.LevelCap cap = BalanceConfig.get().levelCap;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        List<GuiMessage> chat = Game.mc().f_91065_.m_93076_().messages();
        cap.keepDmzScale = true;
        cap.referenceMaxLevel = 5000;
        p.setPermissionLevel(2);
        try {
            LevelCapCheck.test(p);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));

            assertEquals(LevelCapCheck.Status.FAILED, LevelCapCheck.status(), "DMZ's maxValue 10000 is past the reference");
            assertTrue(chat.get(0).f_240363_().getString().contains("NO est"), chat.get(0).f_240363_().getString());
            assertEquals(5000, LevelCapHooks.defenseMaxValue(stats));
            assertEquals(30000, LevelCapHooks.costMaxTotalStats(stats), "six stats at the reference");
        } finally {
            cap.keepDmzScale = false;
            cap.referenceMaxLevel = 20000;
            p.setPermissionLevel(0);
            LevelCapCheck.test(p);
        }
        assertEquals(10000, LevelCapHooks.defenseMaxValue(stats), "with the reference off DMZ's own value stands");
    }

    @Test
    void theGravityCurveBendsAfterTheKneeAndStopsAtTheMaximumMultiplierOnlyWhileSwitchedOn() {
        BalanceConfig.Data balance = BalanceConfig.get();
        BalanceConfig.GravityTp curve = balance.gravityTp;
        assertEquals(250.0, GravityTpHooks.shape(250.0, 0.01), 1e-9, "switched off, DMZ's own bonus stands");
        balance.enabled = true;
        curve.enabled = true;
        curve.knee = 100.0;
        curve.afterKnee = 0.5;
        curve.maxMultiplier = 3.0;
        try {
            assertEquals(60.0, GravityTpHooks.shape(60.0, 0.01), 1e-9);
            assertEquals(175.0, GravityTpHooks.shape(250.0, 0.01), 1e-9, "half the gravity past the knee");
            assertEquals(200.0, GravityTpHooks.shape(500.0, 0.01), 1e-9, "at most x3: (3 - 1) / 0.01");
            assertEquals(0.0, GravityTpHooks.shape(-5.0, 0.01), 1e-9);
        } finally {
            balance.enabled = false;
            curve.enabled = false;
            curve.knee = 0.0;
            curve.afterKnee = 1.0;
            curve.maxMultiplier = 0.0;
        }
    }
}
