// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.compat;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The host's bridge to a cosmetic-armour mod; no such mod runs beside the stand-in. */
public final class CosmeticArmorCompat {
    private CosmeticArmorCompat() {
    }

    public static boolean isLoaded() {
        return false;
    }

    /** The cosmetic stack worn in {@code slot}: none without the cosmetic-armour mod. */
    public static ItemStack getCosmeticStack(Player player, EquipmentSlot slot) {
        return ItemStack.f_41583_;
    }
}
