// Stand-in for the mod's server module (shipped apart from this jar): only what the mod calls; neutral answers, sends nothing.
package com.evsatec.server.base;

import net.minecraft.server.level.ServerPlayer;

/** The ship overload minigame on the server. The result a player sends is taken and not acted on here. */
public final class ShipOverload {
    private ShipOverload() {
    }

    /** Receives the player's minigame result message. */
    public static void result(ServerPlayer player, Object message) {
    }
}
