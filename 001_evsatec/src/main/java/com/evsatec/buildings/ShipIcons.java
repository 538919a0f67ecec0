/*
 * Builds icon item stacks from names: a name's position in ORDER becomes the stack's
 * CustomModelData value, so reordering or inserting entries in ORDER changes the value every later
 * name gets.
 */
package com.evsatec.buildings;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Icon item stacks picked by name through their CustomModelData index. */
public final class ShipIcons {

    public static final List<String> ORDER = List.of(
            "ship", "frigate", "helm", "planet", "universe", "map", "course", "zones", "missions",
            "check", "cargo", "raid", "combat", "turret", "laser", "disc",
            "genki", "shield", "reactor", "drones", "sensors", "plating", "fuel", "repair",
            "orders", "store", "assault", "duty", "guide", "board", "leave", "descend", "park",
            "launch", "build", "coins", "tp", "trophy",
            "medkit", "gravity", "bed", "pickaxe", "sword", "crew", "rank", "lock", "back",
            "alarm", "clock", "upkeep", "dock");

    private ShipIcons() {}

    public static ItemStack of(String name) {
        int index = ORDER.indexOf(name);
        ItemStack stack = new ItemStack(ShipFixtures.ICON.get());
        // The value is index plus one: "ship" gives 1, "frigate" gives 2; an unknown name has
        // index -1, clamped to 0, so it also gives 1, the same as "ship".
        stack.m_41784_().m_128405_("CustomModelData", Math.max(0, index) + 1);
        return stack;
    }

    public static ItemStack of(String name, int count) {
        ItemStack stack = of(name);
        // Count is clamped to 1..64; for example 0 becomes 1 and 100 becomes 64.
        stack.m_41764_(Math.max(1, Math.min(64, count)));
        return stack;
    }
}
