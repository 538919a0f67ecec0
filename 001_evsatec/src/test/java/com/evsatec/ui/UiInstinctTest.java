package com.evsatec.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

class UiInstinctTest {
    @Test
    void theAdminCommandFillsTheMeterButCannotAwakenAPlayerWithoutTheSignal() throws CommandSyntaxException {
        Game.session();
        ServerPlayer p = Game.serverPlayer();
        CommandDispatcher<CommandSourceStack> d = p.f_8924_.m_129892_().m_82094_();
        CommandSourceStack op = new CommandSourceStack(p.f_8924_, null, p, 2, "Dev");

        assertEquals(1, d.execute("instintoadmin fill Dev", op));
        assertEquals(0, d.execute("instintoadmin awaken Dev", op));
        assertFalse(UiInstinct.inEpisode(p));
        assertThrows(CommandSyntaxException.class,
                () -> d.execute("instintoadmin fill Dev", new CommandSourceStack(p.f_8924_, null, p, 0, "Dev")),
                "only an operator may use it");
        Game.session().ticks(2);
    }
}
