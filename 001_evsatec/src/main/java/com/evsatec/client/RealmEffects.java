package com.evsatec.client;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Realm dimension visuals: no clouds, no sky, and a brightness-scaled fog with a minimum tint.
 */
public final class RealmEffects extends DimensionSpecialEffects {
    public RealmEffects() {
        super(Float.NaN, true, DimensionSpecialEffects.SkyType.NONE, false, false);
    }

    /** Fog colour scaled by brightness, never darker than a faint violet floor. */
    @Override
    public Vec3 m_5927_(Vec3 fogColor, float brightness) {
        // k runs from 0.55 at brightness 0 to 1.0 at brightness 1; 0.5 gives 0.775.
        double k = 0.55 + 0.45 * brightness;
        // Each channel has its own floor, blue highest, so dark fog keeps a violet tint.
        return new Vec3(Math.max(0.10, fogColor.f_82479_ * k),
                Math.max(0.030, fogColor.f_82480_ * k),
                Math.max(0.16, fogColor.f_82481_ * k));
    }

    @Override
    public boolean m_5781_(int x, int y) {
        return false;
    }
}
