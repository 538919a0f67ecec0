/*
 * Holds the location of the Ki Weapon animation file and its animation id strings as constants;
 * the class cannot be instantiated.
 */
package com.evsatec.kiweapon;

import net.minecraft.resources.ResourceLocation;

/** Ids de las animaciones de Ki Weapon (JSON propio del modelo). */
public final class KiWeaponAnims {

    public static final ResourceLocation FILE = new ResourceLocation("evsatec",
            "animations/entity/races/evsatec_kiweapon.animation.json");

    public static final String SLASH = "evsatec.kw_slash";
    public static final String THRUST = "evsatec.kw_thrust";
    /**
     * Unlike SLASH and THRUST, this id and the six below it end in _fire.
     */
    public static final String CROSS = "evsatec.kw_cross_fire";
    public static final String SPIN = "evsatec.kw_spin_fire";
    public static final String OVERHEAD = "evsatec.kw_overhead_fire";
    public static final String RISE = "evsatec.kw_rise_fire";
    public static final String IMPALE = "evsatec.kw_impale_fire";
    public static final String WAVE = "evsatec.kw_wave_fire";
    public static final String REAP = "evsatec.kw_reap_fire";

    private KiWeaponAnims() {}
}
