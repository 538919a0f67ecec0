// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.animation;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** The animation state the host keeps for each animated player (see {@link IPlayerAnimatable}). */
public final class PlayerAnimationState {
    private static final Map<Object, PlayerAnimationState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /** How long a one-shot ki animation counts as playing. */
    static final long ONE_SHOT_MILLIS = 1000L;

    String kiAnimation = "";
    boolean kiHold;
    long kiStartMillis;
    boolean combatAnimation;
    float combatPlacementWeight;
    boolean attackingWithOffhand;
    boolean shootingKi;

    public static PlayerAnimationState of(Object player) {
        return STATES.computeIfAbsent(player, p -> new PlayerAnimationState());
    }
}
