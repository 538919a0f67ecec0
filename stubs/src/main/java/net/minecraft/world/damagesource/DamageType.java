// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.TagKey;

/** A kind of damage: its message id, exhaustion and the damage-type tags it is in. */
public record DamageType(String f_268677_, float f_268472_, Set<TagKey<DamageType>> tags) {
    public DamageType(String msgId, float exhaustion) { this(msgId, exhaustion, Set.of()); }

    public String f_268677_() { return f_268677_; }

    public float f_268472_() { return f_268472_; }
}
