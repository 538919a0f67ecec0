package com.evsatec.client;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Dimension effects for the clash arena: no clouds, no sky, and a fog colour kept at least at a
 * dark violet tint.
 */
public final class ClashEffects extends DimensionSpecialEffects {

    public ClashEffects() {
        // no clouds, no ground, skyType=NONE, no forced bright lightmap, no constant ambient light.
        super(Float.NaN, false, DimensionSpecialEffects.SkyType.NONE, false, false);
    }

    @Override
    public Vec3 m_5927_(Vec3 fogColor, float brightness) {
        // Each channel has its own floor. A black fog (0, 0, 0) becomes (0.22, 0.08, 0.42), while
        // a channel already above its floor passes through unchanged.
        return new Vec3(Math.max(0.22, fogColor.f_82479_), Math.max(0.08, fogColor.f_82480_), Math.max(0.42, fogColor.f_82481_));
    }

    @Override
    public boolean m_5781_(int x, int y) {
        return false; // never thick close-range fog
    }
}
