/*
 * Client-side entry points for building screens. handleView passes each view packet to the open
 * BuildingScreen, or opens a new screen only when the packet's open flag is set. openList sends
 * action 0 with a fixed position and an empty type and argument, which asks for the list view.
 */
package com.evsatec.client.buildings;

import com.evsatec.buildings.BuildingActionC2S;
import com.evsatec.buildings.BuildingNetwork;
import com.evsatec.buildings.BuildingViewS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

public final class BuildingClient {
    private BuildingClient() {}

    public static void handleView(BuildingViewS2C v) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof BuildingScreen s) s.onView(v);
        else if (v.open) mc.m_91152_(new BuildingScreen(v));
    }

    /** Asks the server for the building list view; does nothing without a connection. */
    public static void openList() {
        if (Minecraft.m_91087_().m_91403_() == null) return;
        BuildingNetwork.sendToServer(new BuildingActionC2S((byte) 0, BlockPos.f_121853_, "", ""));
    }
}
