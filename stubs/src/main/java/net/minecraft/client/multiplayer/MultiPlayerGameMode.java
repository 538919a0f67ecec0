// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private final List<int[]> buttonClicks = new ArrayList<>();
    private final List<int[]> slotClicks = new ArrayList<>();

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** A click on a menu button; the stand-in keeps (container id, button id) in order. */
    public void m_105208_(int containerId, int buttonId) {
        buttonClicks.add(new int[] {containerId, buttonId});
    }

    /** A click on a menu slot; kept as (container id, slot id, button, click type ordinal). */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type) {
        slotClicks.add(new int[] {containerId, slotId, button, type.ordinal()});
    }

    public List<int[]> slotClicks() {
        return slotClicks;
    }

    public List<int[]> buttonClicks() {
        return buttonClicks;
    }
}
