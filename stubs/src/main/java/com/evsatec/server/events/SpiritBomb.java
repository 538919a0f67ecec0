// Stand-in for the mod's server module (shipped apart from this jar): only what the mod calls; neutral answers, sends nothing.
package com.evsatec.server.events;

import net.minecraft.server.level.ServerPlayer;

/** The spirit bomb world event on the server. Input is taken and not acted on here. */
public final class SpiritBomb {
    private SpiritBomb() {
    }

    public static void input(ServerPlayer player, boolean held) {
    }
}
