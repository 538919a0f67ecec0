// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) { super(type, level); }

    protected Monster() { this(null, null); }

    /**
     * Lacks attack damage, which the game's monster builder adds.
     */
    public static AttributeSupplier.Builder m_33035_() { return PathfinderMob.m_21552_(); }
}
