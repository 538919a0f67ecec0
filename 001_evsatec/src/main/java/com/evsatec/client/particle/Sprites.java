package com.evsatec.client.particle;

import net.minecraft.client.particle.SpriteSet;

/**
 * Shared sprite sets for the mod's particles. A field stays null until its sprite set is assigned.
 */
public final class Sprites {
    /**
     * Each field stays null until assigned. ParticleFx checks the matching field before spawning,
     * so an unset field quietly disables that effect.
     */
    public static SpriteSet uiFlame;
    public static SpriteSet uiSpark;

    public static SpriteSet shockwave;
    public static SpriteSet impactStar;
    public static SpriteSet chargeGlow;
    public static SpriteSet chargeSpark;
    public static SpriteSet speedLine;
    public static SpriteSet groundCrack;
    public static SpriteSet groundCrackGlow;
    public static SpriteSet lightPillar;
    public static SpriteSet windStreak;
    public static SpriteSet parryGlint;

    private Sprites() {
    }
}
