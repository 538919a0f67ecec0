package com.evsatec.tutorial;

import com.evsatec.EvsaTec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The tutorial dimension and its ids.
 */
public final class TutorialDims {
    private TutorialDims() {
    }

    /** The tutorial dimension id. */
    public static final ResourceLocation ID = EvsaTec.id("tutorial");

    /**
     * Built from ID, so this key and ID name the same dimension.
     */
    public static final ResourceKey<Level> TUTORIAL = ResourceKey.m_135785_(Registries.f_256858_, ID);

    /** The dimension-effects id the tutorial dimension type declares. */
    public static final ResourceLocation EFFECTS_ID = EvsaTec.id("tutorial");

    /** Y of the floor layer. */
    public static final int FLOOR_Y = 63;
    /** Y a player stands at on the floor. */
    public static final int STAND_Y = 64;

    public static boolean is(@Nullable Level level) {
        // A null level is never the tutorial dimension.
        return level != null && TUTORIAL.equals(level.m_46472_());
    }

    public static boolean is(@Nullable ResourceKey<Level> dim) {
        // Called on TUTORIAL, so a null key simply gives false.
        return TUTORIAL.equals(dim);
    }
}
