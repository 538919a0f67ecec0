// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.combat.logic.player;

import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.world.entity.player.Player;

/** The player's attack state as the host's combat reads it. */
public final class PlayerAttackHelper {
    private PlayerAttackHelper() {
    }

    /** True while the player charges a ki technique. */
    public static boolean isChargingTechnique(Player player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && data.getTechniques().isTechniqueCharging();
    }

    /** True when the main hand holds a two-handed weapon. */
    public static boolean isTwoHandedWielding(Player player) {
        WeaponRegistry.WeaponAttributes a = WeaponRegistry.getAttributes(player.m_21205_());
        return a != null && a.twoHanded();
    }
}
