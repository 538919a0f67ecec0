package com.evsatec.guildworks;

import com.evsatec.EvsaTec;

import net.minecraft.resources.ResourceLocation;

/**
 * Ficheros de animación del trabajo de los patrulleros, en el namespace
 * {@code evsatec}.
 */
public final class WorkAnims {

    /**
     * Each path is passed to EvsaTec.id.
     */
    public static final ResourceLocation PATROL =
            EvsaTec.id("animations/entity/races/evsatec_patrol.animation.json");
    public static final ResourceLocation FORGE =
            EvsaTec.id("animations/entity/races/evsatec_forge.animation.json");
    public static final ResourceLocation KITCHEN =
            EvsaTec.id("animations/entity/races/evsatec_kitchen.animation.json");

    /** Todos los ficheros de animación de trabajo. */
    public static final ResourceLocation[] FILES = {PATROL, FORGE, KITCHEN};

    private WorkAnims() {}
}
