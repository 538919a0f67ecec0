// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.events;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

import java.util.List;

/** The host's client-side events, posted on the loader's game bus. */
public class DMZClientEvent extends Event {

    /** The local player's attack landed: the entity under the crosshair (may be null) and every entity hit. */
    public static class PlayerAttackHit extends DMZClientEvent {
        private final Entity cursorTarget;
        private final List<Entity> targets;

        public PlayerAttackHit(Entity cursorTarget, List<Entity> targets) {
            this.cursorTarget = cursorTarget;
            this.targets = List.copyOf(targets);
        }

        public Entity getCursorTarget() { return cursorTarget; }
        public List<Entity> getTargets() { return targets; }
    }
}
