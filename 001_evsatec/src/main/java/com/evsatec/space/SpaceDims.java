package com.evsatec.space;

import com.evsatec.EvsaTec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Canonical IDs and helpers for the space dimension.
 */
public final class SpaceDims {

    /** Space dimension id. */
    public static final ResourceLocation SPACE_ID = EvsaTec.id("space");

    /** Dimension key of the space dimension. */
    public static final ResourceKey<Level> SPACE = ResourceKey.m_135785_(Registries.f_256858_, SPACE_ID);

    /** Dimension effects id of the space dimension. */
    public static final ResourceLocation EFFECTS_ID = EvsaTec.id("space");

    /** Planet charge animation id. */
    public static final String ANIM_CHARGE = "evsatec.planet_charge";

    /** Planet throw animation id. */
    public static final String ANIM_THROW = "evsatec.planet_throw_fire";

    /**
     * Constants and static helpers only; never instantiated.
     */
    private SpaceDims() {}

    /** Whether the level is the space dimension. */
    public static boolean isSpace(@Nullable Level level) {
        // A null level counts as not space.
        return level != null && level.m_46472_().equals(SPACE);
    }

    /** Level {@link ResourceKey} for the given dimension id. */
    public static ResourceKey<Level> key(ResourceLocation id) {
        // Builds the key each time; compare results with equals, as isSpace does.
        return ResourceKey.m_135785_(Registries.f_256858_, id);
    }
}
