// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** Shown while connecting to a server; the stand-in has no network, so the attempt ends disconnected. */
public class ConnectScreen extends Screen {
    private final Screen parent;
    private final ServerAddress address;

    private ConnectScreen(Screen parent, ServerAddress address) {
        super(Component.m_237115_("connect.connecting"));
        this.parent = parent;
        this.address = address;
    }

    public static void m_278792_(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay) {
        minecraft.setCurrentServer(data);
        minecraft.m_91152_(new ConnectScreen(parent, address));
    }

    public ServerAddress address() {
        return address;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
