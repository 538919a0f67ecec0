// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.server.util;

import net.minecraft.world.entity.player.Player;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Gravity a player trains under: a multiplier per player (1 = normal gravity; a gravity machine
 * or a heavy planet raises it). The training bonus is the part above normal gravity.
 */
public final class GravityLogic {
    private static final Map<Player, Double> GRAVITY = Collections.synchronizedMap(new WeakHashMap<>());

    private GravityLogic() {
    }

    /** The gravity multiplier the player stands in (1 when nothing changes it). */
    public static double getTrainingGravityMultiplier(Player player) {
        Double g = GRAVITY.get(player);
        return g == null ? 1.0 : g;
    }

    /** Net gravity that counts for training: the multiplier above 1. */
    public static double getTrainingBonusGravity(Player player) {
        return Math.max(0.0, getTrainingGravityMultiplier(player) - 1.0);
    }
}
