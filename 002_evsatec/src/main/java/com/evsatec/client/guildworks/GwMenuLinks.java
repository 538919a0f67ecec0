package com.evsatec.client.guildworks;

import com.evsatec.guildworks.net.GwActionC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Shortcuts from the Guild Works screens into the patrol and professions menus.
 */
public final class GwMenuLinks {

    private GwMenuLinks() {}

    /** Open the Guild Patrol menu. */
    public static void openPatrol() {
        Minecraft mc = Minecraft.m_91087_();
        // When either check fails nothing happens, and the current screen stays open.
        if (mc.f_91074_ == null || mc.f_91074_.f_108617_ == null) return;
        mc.m_91152_(null);                                     // drop whatever screen is open
        mc.f_91074_.f_108617_.m_246623_("patrol");             // → /patrol
    }

    /** Open the Professions page. */
    public static void openProfessions() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        mc.m_91152_(null);
        // Action 30 asks the server to open the Professions page.
        GwScreen.send(new GwActionC2S((byte) 30, BlockPos.f_121853_));
    }
}
