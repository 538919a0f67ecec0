// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.combat.logic.weapon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.HashMap;
import java.util.Map;

/** The items the host's melee system treats as weapons, with their attributes. */
public final class WeaponRegistry {
    /** How a weapon fights: its damage bonus, reach and whether it takes both hands. */
    public record WeaponAttributes(float damageBonus, float reach, boolean twoHanded) {
    }

    private static final Map<Item, WeaponAttributes> WEAPONS = new HashMap<>();

    private WeaponRegistry() {
    }

    public static void register(Item item, WeaponAttributes attributes) {
        WEAPONS.put(item, attributes);
    }

    /** The attributes of the stack's item, or null when it is no weapon. */
    public static WeaponAttributes getAttributes(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        return WEAPONS.get(stack.m_41720_());
    }
}
