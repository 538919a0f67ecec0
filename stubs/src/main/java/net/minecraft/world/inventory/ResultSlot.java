// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        // Both go unused here, though the game consumes ingredients through them.
        this.player = player; this.craftSlots = craftSlots;
    }

    public boolean m_5857_(ItemStack stack) { return false; }
}
