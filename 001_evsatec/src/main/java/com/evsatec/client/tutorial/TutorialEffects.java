package com.evsatec.client.tutorial;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Rendering for the tutorial dimension: no clouds, no sky and no dimension fog; the fog colour
 * is only slightly dimmed with brightness.
 */
public final class TutorialEffects extends DimensionSpecialEffects {

    public TutorialEffects() {
        // NaN cloud height hides clouds and SkyType.NONE draws no sky. Lightmap forcing and
        // constant ambient light are both off.
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    @Override
    public Vec3 m_5927_(Vec3 fogColor, float brightness) {
        // k runs from 0.92 at brightness 0 to 1.0 at 1; brightness 0.5 gives 0.96.
        double k = 0.92 + 0.08 * brightness;
        return new Vec3(Math.min(1.0, fogColor.f_82479_ * k), Math.min(1.0, fogColor.f_82480_ * k),
                Math.min(1.0, fogColor.f_82481_ * k));
    }

    @Override
    public boolean m_5781_(int x, int y) {
        // Returning false means no position gets thick fog.
        return false;
    }
}
