// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.effects;

/** The host's afterimage effect; {@code rendering} is set while an afterimage clone is drawn. */
public final class AfterimageEffect {
    private static boolean rendering;

    private AfterimageEffect() {
    }
}
