/*
 * Checks what the mod registers on the client: its key mappings and their defaults, the NPC
 * renderer and a particle provider for each of its particle types, the config reload on a resource
 * reload, and the keys that open the fight and translator screens. Each test works on the live
 * session and puts back what it changes.
 */
package com.evsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.evsatec.client.particle.AuraMoteParticle;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.npc.GalaxyEntities;
import com.evsatec.testkit.Game;
import com.dragonminez.common.init.MainParticles;

import com.evsatec.client.translate.TranslatorScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraftforge.registries.ForgeRegistries;

class GalaxyClientModEventsTest {
    @Test
    void theModsKeysAreRegisteredWithTheirDefaults() {
        Game.session();
        Map<String, String> keys = new TreeMap<>();
        // Keeps only the mappings whose name starts with key.evsatec. and checks each is in the
        // key.categories.evsatec category. Each is recorded under its name with the 12-character
        // prefix cut off, so key.evsatec.zenkai becomes zenkai.
        for (KeyMapping k : List.of(Game.mc().f_91066_.f_92059_)) {
            if (k.m_90860_().startsWith("key.evsatec.")) {
                assertEquals("key.categories.evsatec", k.m_90858_(), k.m_90860_());
                keys.put(k.m_90860_().substring(12), k.m_90861_().toString());
            }
        }
        // 37 keys are expected, and the map's contents serve as the failure message so a missing
        // or extra key is visible.
        assertEquals(37, keys.size(), keys.toString());
        assertEquals("key.keyboard.66", keys.get("zenkai"));
        assertEquals("key.keyboard.89", keys.get("combos"));
        assertEquals("key.mouse.3", keys.get("master_ability"));
        assertEquals("key.keyboard.85", keys.get("destroy_planet"));
        // hud_edit has no default binding.
        assertEquals("key.keyboard.unknown", keys.get("hud_edit"));
    }

    @Test
    void renderersAndEveryParticleProviderAreRegistered() {
        Game.session();
        var level = Game.mc().f_91073_;
        assertNotNull(Game.mc().m_91290_().m_114382_(GalaxyEntities.GALAXY_NPC.get().m_20615_(level)), "NPC renderer");
        int spawned = 0;
        // For each particle type in the evsatec namespace, one particle is spawned and the
        // particle list must grow by exactly one. A type with no working provider fails this with
        // its registry key.
        for (var entry : ForgeRegistries.PARTICLE_TYPES.getEntries()) {
            if (entry.getKey().m_135782_().m_135827_().equals("evsatec")) {
                int before = Game.mc().f_91061_.particles().size();
                level.m_7106_((ParticleOptions) entry.getValue(), 0, 70, 0, 0, 0, 0);
                assertEquals(before + 1, Game.mc().f_91061_.particles().size(), entry.getKey().toString());
                spawned++;
            }
        }
        // 17 is the number of evsatec particle types expected.
        assertEquals(17, spawned);
        Game.mc().f_91061_.particles().clear();
        // After the list is cleared, spawning MainParticles.AURA must give an AuraMoteParticle at
        // index 0, so the mod's provider is the one used for that type.
        level.m_7106_((ParticleOptions) MainParticles.AURA.get(), 0, 70, 0, 0, 0, 0);
        assertInstanceOf(AuraMoteParticle.class, Game.mc().f_91061_.particles().get(0), "the DMZ aura is replaced");
        Game.mc().f_91061_.particles().clear();
    }

    @Test
    void aResourceReloadRereadsTheClientConfig() throws IOException {
        Game.session();
        // Edits client.json on disk, triggers a resource reload and expects impactFrameStrength to
        // be reread. The finally block writes the original text back and loads it again, so a
        // failed assert does not leave the edited file behind.
        Path file = GalaxyConfig.root().resolve("client.json");
        String kept = Files.readString(file);
        JsonObject edited = JsonParser.parseString(kept).getAsJsonObject();
        edited.addProperty("impactFrameStrength", 0.5);
        try {
            Files.writeString(file, edited.toString());
            Game.mc().m_91391_();
            assertEquals(0.5f, GalaxyConfig.client().impactFrameStrength);
        } finally {
            Files.writeString(file, kept);
            GalaxyConfig.loadClient();
        }
    }

    @Test
    void theFightAndTranslatorKeysOpenTheirScreens() {
        Game.session();
        Game.closeScreen();
        // pressBound goes through the key bound to the mapping, unlike the named key strings used
        // in other tests.
        Game.pressBound("key.evsatec.fight");
        assertInstanceOf(FightScreen.class, Game.screen());
        Game.closeScreen();
        Game.pressBound("key.evsatec.translator");
        assertInstanceOf(TranslatorScreen.class, Game.screen());
        Game.session().frame();
        Game.closeScreen();
    }
}
