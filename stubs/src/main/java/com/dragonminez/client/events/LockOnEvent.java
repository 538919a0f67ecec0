// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.events;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

/**
 * The host's lock-on: the entity the local player has locked (toggled with the lock-on key). The
 * event is posted on the game bus each time the lock changes.
 */
public class LockOnEvent extends Event {
    private static LivingEntity lockedTarget;

    private final LivingEntity target;

    public LockOnEvent(LivingEntity target) {
        this.target = target;
    }

    public static LivingEntity getLockedTarget() {
        return lockedTarget;
    }

    /** Locks {@code target} (null releases the lock) and posts the change when it is one. */
    public static void setLockedTarget(LivingEntity target) {
        if (lockedTarget == target) return;
        lockedTarget = target;
        MinecraftForge.EVENT_BUS.post(new LockOnEvent(target));
    }
}
