// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.firstperson.dto;

import com.dragonminez.common.config.ConfigManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/** The host's animated first-person body: shown for the camera player in first person when the user enables it. */
public final class FirstPersonManager {
    private FirstPersonManager() {
    }

    public static boolean shouldRenderFirstPerson(AbstractClientPlayer player) {
        Minecraft mc = Minecraft.m_91087_();
        return player != null && player == mc.f_91075_
                && mc.f_91066_.m_92176_().m_90612_()
                && Boolean.TRUE.equals(ConfigManager.getUserConfig().getFirstPersonAnimated());
    }
}
