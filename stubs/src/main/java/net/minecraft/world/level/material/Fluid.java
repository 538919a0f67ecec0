// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.material;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.tags.TagKey;

public abstract class Fluid {
    private final Set<TagKey<Fluid>> tags = new HashSet<>();

    /** The fluid tags this fluid is in (the stand-in's tag data). */
    public Set<TagKey<Fluid>> tags() { return tags; }
}
