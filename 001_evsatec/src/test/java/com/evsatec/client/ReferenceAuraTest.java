package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;

class ReferenceAuraTest {
    @Test
    void theDbgauraCommandReportsTheShaders() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();

        game.chat("/dbgaura");

        List<String> lines = game.minecraft().f_91065_.m_93076_().messages().stream()
                .map(m -> m.f_240363_().getString()).toList();
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[Aura] shaders: ")), lines.toString());
        assertEquals(errors, game.errors());
    }
}
