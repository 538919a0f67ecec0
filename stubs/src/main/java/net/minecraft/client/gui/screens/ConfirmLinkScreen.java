// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    private final String url;
    private final boolean showWarning;

    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(callback, Component.m_237115_(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"), Component.m_237113_(url));
        this.url = url;
        this.showWarning = !trusted;
    }

    public String url() {
        return url;
    }

    /** Asks before opening the link; either answer goes back to the last screen (the stand-in opens no browser). */
    public static void m_274480_(String url, Screen lastScreen, boolean trusted) {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new ConfirmLinkScreen(yes -> mc.m_91152_(lastScreen), url, trusted));
    }
}
