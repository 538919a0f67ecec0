/*
 * Checks that each press of the limb HUD key, followed by a tick, moves the client config's limbs
 * mode from full to mini to hidden and back to full.
 */
package com.evsatec.client.limbs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.testkit.Game;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.main.Main;

class LimbHudTest {
    @Test
    void theLimbHudKeyCyclesFullMiniHidden() {
        Main.Session game = Game.session();
        Game.closeScreen();
        KeyMapping key = KeyMapping.byName("key.evsatec.limb_hud");
        // Bound to F8 only for this test; the finally block restores the key binding and the
        // earlier mode so other tests are unaffected.
        key.setKey(InputConstants.m_84827_(GLFW.GLFW_KEY_F8, 0));
        String was = GalaxyConfig.client().limbs.mode;
        try {
            // Forcing full gives the three presses a known starting point.
            GalaxyConfig.client().limbs.mode = "full";
            game.press("key.evsatec.limb_hud");
            game.tick();
            assertEquals("mini", GalaxyConfig.client().limbs.mode);
            game.press("key.evsatec.limb_hud");
            game.tick();
            assertEquals("hidden", GalaxyConfig.client().limbs.mode);
            game.press("key.evsatec.limb_hud");
            game.tick();
            assertEquals("full", GalaxyConfig.client().limbs.mode);
        } finally {
            key.setKey(InputConstants.f_84822_);
            GalaxyConfig.client().limbs.mode = was;
        }
    }
}
