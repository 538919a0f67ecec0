/*
 * Both tests run on the shared game session. The first drives the instintoadmin command through
 * the server's dispatcher with an operator source and a level-0 source. The second checks how
 * UiInstinctConfig.reload treats instinto.json under GalaxyConfig.root, first when the file is
 * malformed and then when it is absent.
 */
package com.evsatec.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.evsatec.config.GalaxyConfig;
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
        // Permission level 2 built on the server player; the commands below name their target as
        // Dev.
        CommandSourceStack op = new CommandSourceStack(p.f_8924_, null, p, 2, "Dev");

        // The returned int is the command's result: 1 for fill, while awaken gives 0 and starts no
        // episode.
        assertEquals(1, d.execute("instintoadmin fill Dev", op));
        assertEquals(0, d.execute("instintoadmin awaken Dev", op));
        assertFalse(UiInstinct.inEpisode(p));
        // At level 0 the dispatcher rejects the command with CommandSyntaxException instead of
        // returning a result.
        assertThrows(CommandSyntaxException.class,
                () -> d.execute("instintoadmin fill Dev", new CommandSourceStack(p.f_8924_, null, p, 0, "Dev")),
                "only an operator may use it");
        Game.session().ticks(2);
    }

    @Test
    void aReloadLeavesABrokenSettingsFileAloneAndWritesTheDefaultsWhenThereIsNone() throws IOException {
        Game.session();
        Path file = GalaxyConfig.root().resolve("instinto.json");
        try {
            // The text is cut off mid-object, so it cannot be parsed even though it names
            // cooldownSeconds 90.
            Files.writeString(file, "{\"cooldownSeconds\": 90, broken");
            UiInstinctConfig.reload();
            assertEquals("{\"cooldownSeconds\": 90, broken", Files.readString(file), "a hand-edited file with an error is not overwritten");
            // The loaded value stays at the default 60, not the 90 written in the broken file.
            assertEquals(60, UiInstinctConfig.get().cooldownSeconds);

            Files.delete(file);
            UiInstinctConfig.reload();
            assertTrue(Files.readString(file).contains("\"cooldownSeconds\": 60"), "the first reload writes the defaults");
        } finally {
            Files.deleteIfExists(file);
            UiInstinctConfig.reload();
        }
    }
}
