// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.init.entities.ki;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import java.util.UUID;

/**
 * The host's ki attack entity: it grows while its owner charges it, then fires. It has a colour
 * (0xRRGGBB) and a charge level.
 */
public abstract class AbstractKiProjectile extends Entity {
    private int color = 0xFFE066;
    private boolean firing;
    private float charge;
    private UUID ownerUUID;

    protected AbstractKiProjectile(EntityType<? extends AbstractKiProjectile> type, Level level) {
        super(type, level);
    }

    /** The player who casts the attack, or null. */
    public UUID getOwnerUUID() { return ownerUUID; }

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }

    public boolean isFiring() { return firing; }

    public float getCharge() { return charge; }
    public void setCharge(float charge) { this.charge = charge; }
}
