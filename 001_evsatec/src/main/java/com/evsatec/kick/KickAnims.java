package com.evsatec.kick;

import net.minecraft.resources.ResourceLocation;

/** Ids de las animaciones del golpe (definidas en el JSON del modelo). */
public final class KickAnims {

    public static final ResourceLocation FILE = new ResourceLocation("evsatec",
            "animations/entity/races/evsatec_kick.animation.json");

    /**
     * Every KickMove animation id is this prefix plus the move key, for example
     * "evsatec.kick_front".
     */
    public static final String PREFIX = "evsatec.kick_";

    public static final String HIT_BACK = PREFIX + "hit_back";
    public static final String SENTINEL = PREFIX + "front_a_fire";

    private KickAnims() {}
}
