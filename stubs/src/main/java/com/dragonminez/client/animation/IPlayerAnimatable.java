// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.animation;

import net.minecraft.world.entity.player.Player;

/**
 * What the host adds to every client player for its animated model: the ki animation playing,
 * and the combat, flight and ki-shooting states the model reads. The state lives in
 * {@link PlayerAnimationState}, so a player class only has to declare the interface.
 */
public interface IPlayerAnimatable {
    /** Plays a ki animation ({@code hold}: keep it until another call; an empty name stops it). */
    default void dragonminez$playKiAnimation(String animation, boolean hold) {
        PlayerAnimationState s = PlayerAnimationState.of(this);
        s.kiAnimation = animation == null ? "" : animation;
        s.kiHold = hold && !s.kiAnimation.isEmpty();
        s.kiStartMillis = System.currentTimeMillis();
    }

    /** The ki animation playing (a one-shot plays for a second), or an empty string. */
    default String dragonminez$getCurrentKiAnimation() {
        PlayerAnimationState s = PlayerAnimationState.of(this);
        if (!s.kiHold && System.currentTimeMillis() - s.kiStartMillis > PlayerAnimationState.ONE_SHOT_MILLIS) return "";
        return s.kiAnimation;
    }

    default boolean dragonminez$isPlayingCombatAnimation() {
        return PlayerAnimationState.of(this).combatAnimation;
    }

    /** How much a combat animation places the body (0..1). */
    default float dragonminez$getCombatPlacementWeight() {
        return PlayerAnimationState.of(this).combatPlacementWeight;
    }

    default boolean dragonminez$isAttackingWithOffhand() {
        return PlayerAnimationState.of(this).attackingWithOffhand;
    }

    /** True while the player flies. */
    default boolean dragonminez$isFlying() {
        return this instanceof Player p && p.m_150110_().f_35935_;
    }

    default boolean dragonminez$isShootingKi() {
        return PlayerAnimationState.of(this).shootingKi;
    }
}
