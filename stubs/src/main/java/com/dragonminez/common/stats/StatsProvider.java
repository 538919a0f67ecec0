// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.stats;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Gives each player its stats. Every player object (the server's and each client's copy) gets its
 * own {@link StatsData} on first use; the server's values reach the clients through the stats
 * sync message. Other entities have none.
 */
public final class StatsProvider {
    private static final Map<Player, StatsData> DATA = Collections.synchronizedMap(new WeakHashMap<>());

    private StatsProvider() {
    }

    /** The capability {@code cap} of {@code entity}: the player's stats for {@link StatsCapability#INSTANCE}, else empty. */
    public static <T> LazyOptional<T> get(Capability<T> cap, Entity entity) {
        if (cap != StatsCapability.INSTANCE || !(entity instanceof Player player)) return LazyOptional.empty();
        StatsData data = DATA.computeIfAbsent(player, StatsData::new);
        return LazyOptional.of(() -> data).cast();
    }
}
