/*
 * Checks two aura behaviours in the client session. The /dbgaura chat command must print a line
 * reporting the shaders. Forcing the player into the ultrainstinct sign form, with the aura on and
 * the camera in third-person back view, must not put the player's id into AuraPlusClient's
 * REPLACED set. The second test saves the character flags, form and camera first and restores them
 * in a finally block, so the shared session is left as it was even when the assertion fails.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.CameraType;
import net.minecraft.client.main.Main;

class ReferenceAuraTest {
    @Test
    void theDbgauraCommandReportsTheShaders() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();

        game.chat("/dbgaura");

        // Collects the text of the stored chat messages. The whole list is printed as the failure
        // message, showing what came back.
        List<String> lines = game.minecraft().f_91065_.m_93076_().messages().stream()
                .map(m -> m.f_240363_().getString()).toList();
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[Aura] shaders: ")), lines.toString());
        assertEquals(errors, game.errors());
    }

    @Test
    void withoutTheSilhouetteShadersTheHostsUltraInstinctAuraIsNotHidden() {
        Main.Session game = Game.session();
        Game.closeScreen();
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, game.player()).resolve().orElseThrow();
        Character c = data.getCharacter();
        boolean created = data.getStatus().isHasCreatedCharacter();
        boolean aura = data.getStatus().isAuraActive();
        String group = c.getActiveFormGroup();
        String form = c.getActiveForm();
        CameraType camera = game.minecraft().f_91066_.m_92176_();
        try {
            data.getStatus().setHasCreatedCharacter(true);
            data.getStatus().setAuraActive(true);
            c.setActiveForm("ultrainstinct", "sign");
            game.minecraft().f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            // One tick lets the client react to the changed status, form and camera before
            // REPLACED is read.
            game.tick();

            // no silhouette shader ships, so the silhouette that would replace it is never drawn
            assertFalse(((Set<?>) Peek.get(AuraPlusClient.class, "REPLACED")).contains(game.player().m_19879_()));
        } finally {
            data.getStatus().setHasCreatedCharacter(created);
            data.getStatus().setAuraActive(aura);
            c.setActiveForm(group, form);
            game.minecraft().f_91066_.m_92157_(camera);
        }
    }
}
