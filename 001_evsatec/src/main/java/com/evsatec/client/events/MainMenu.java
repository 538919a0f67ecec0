package com.evsatec.client.events;

import com.evsatec.client.pwarps.WarpMenuScreen;
import com.evsatec.client.space.GalaxyMapScreen;
import com.evsatec.pwarps.WarpActionC2S;
import com.evsatec.pwarps.WarpNetwork;
import com.evsatec.shops.ShopActionC2S;
import com.evsatec.shops.ShopNetwork;

import net.minecraft.client.Minecraft;

/** Client actions that open the events, warps and shops menus. */
public final class MainMenu {

	private MainMenu() {}

	/** Opens the map on the Events tab, optionally focused on one event. */
	public static void openEvents(String focus) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) return;
		// An open map switches tabs instead of opening a second map.
		if (mc.f_91080_ instanceof GalaxyMapScreen s) {
			s.showEvents(focus);
		} else {
			mc.m_91152_(new GalaxyMapScreen(1, focus));
		}
	}

	/** Opens the warps menu and sends the server a request for its data. */
	public static void openWarps() {
		Minecraft mc = Minecraft.m_91087_();
		// Needs a live connection, since the request goes to the server.
		if (mc.f_91074_ == null || mc.m_91403_() == null) return;
		mc.m_91152_(new WarpMenuScreen());
		WarpNetwork.sendToServer(WarpActionC2S.simple((byte) 0, 0, 0));
	}

	/** Closes the current screen and sends the server the shops request. */
	public static void openShops() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.m_91403_() == null) return;
		// Any open screen is closed before the shops request is sent.
		mc.m_91152_(null);
		ShopNetwork.sendToServer(new ShopActionC2S((byte) 7, 0, 0));
	}
}
