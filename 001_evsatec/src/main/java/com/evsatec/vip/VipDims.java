package com.evsatec.vip;

import com.evsatec.EvsaTec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Constantes de la dimension de entrenamiento privado del VIP.
 */
public final class VipDims {
    /** Id de la dimensión. */
    public static final ResourceLocation ID =
            EvsaTec.id("private_training");

    /** Clave de la dimensión de entrenamiento privado. */
    public static final ResourceKey<Level> TRAINING = ResourceKey.m_135785_(
            Registries.f_256858_, VipDims.ID);

    /** Piso de las salas. */
    public static final int FLOOR_Y = 63;

    /** Donde se para un jugador: justo sobre {@link #FLOOR_Y}. */
    public static final int STAND_Y = FLOOR_Y + 1;

    // -- Arena PvP ---------------------------------------------------------------
    /** Suelo de la arena. */
    public static final int ARENA_FLOOR_Y = 91;

    /** Donde se para quien entra a la arena. */
    public static final int ARENA_STAND_Y = ARENA_FLOOR_Y + 1;

    /** Altura máxima alcanzable en la dimensión. */
    public static final int TOP_Y = FLOOR_Y + 76;

    /** Altura de rescate. */
    public static final int RESCUE_Y = 56;

    private VipDims() {}

    /**
     * A null level gives false.
     */
    public static boolean is(@Nullable Level level) {
        return level != null && TRAINING.equals(level.m_46472_());
    }

    /**
     * A null key gives false too. A bare null literal matches both overloads and does not compile,
     * so cast it to the intended type.
     */
    public static boolean is(@Nullable ResourceKey<Level> dim) {
        return TRAINING.equals(dim);
    }
}
