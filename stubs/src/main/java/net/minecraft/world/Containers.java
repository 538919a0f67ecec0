// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() { }

    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.m_41619_()) {
            // Unlike the game, piece size, position and motion aren't randomized here.
            ItemEntity e = new ItemEntity(level, x, y, z, stack.m_41620_(Math.min(stack.m_41613_(), 64)));
            level.m_7967_(e);
        }
    }
}
