// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.events;

import com.dragonminez.client.gui.UtilityMenuScreen;
import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;

/**
 * The host's keys, checked each client tick: lock-on locks the entity under the crosshair (or
 * releases the lock), the stats key opens the character sheet (race selection before a character
 * exists), the utility key opens the utility menu. A locked target that dies is released.
 */
public final class ClientKeyHandler {
    private ClientKeyHandler() {
    }

    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LivingEntity locked = LockOnEvent.getLockedTarget();
        if (locked != null && (mc.f_91074_ == null || !locked.m_6084_())) LockOnEvent.setLockedTarget(null);
        if (mc.f_91074_ == null) return;
        while (KeyBinds.LOCK_ON.m_90859_()) {
            if (LockOnEvent.getLockedTarget() != null) {
                LockOnEvent.setLockedTarget(null);
            } else if (mc.f_91076_ instanceof LivingEntity living && living.m_6084_()) {
                LockOnEvent.setLockedTarget(living);
            }
        }
        while (KeyBinds.STATS_MENU.m_90859_()) {
            if (mc.f_91080_ != null) continue;
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
            if (data == null) continue;
            mc.m_91152_(data.getStatus().isHasCreatedCharacter()
                    ? new CharacterStatsScreen() : new RaceSelectionScreen(data.getCharacter()));
        }
        while (KeyBinds.UTILITY_MENU.m_90859_()) {
            if (mc.f_91080_ == null) mc.m_91152_(new UtilityMenuScreen());
        }
    }
}
