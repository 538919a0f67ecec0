/*
 * Holds the level keys for the guild ship dimension and the ship encounter dimension, with
 * null-tolerant checks of whether a level or key is one of them.
 */
package com.evsatec.ship;

import com.evsatec.EvsaTec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ShipDims {
    public static final ResourceLocation ID = EvsaTec.id("guild_ships");
    public static final ResourceKey<Level> SHIPS = ResourceKey.m_135785_(Registries.f_256858_, ID);
    public static final ResourceKey<Level> ENCOUNTERS = ResourceKey.m_135785_(Registries.f_256858_,
            EvsaTec.id("ship_encounters"));

    private ShipDims() {
    }

    public static boolean is(@Nullable Level level) {
        return level != null && SHIPS.equals(level.m_46472_());
    }

    public static boolean is(@Nullable ResourceKey<Level> dim) {
        // A null key gives false, since SHIPS is never equal to null.
        return SHIPS.equals(dim);
    }

    /**
     * True only for a non-null level whose key is the encounter dimension.
     */
    public static boolean encounter(@Nullable Level level) {
        return level != null && ENCOUNTERS.equals(level.m_46472_());
    }
}
