// Stand-in for the mod's server module (shipped apart from this jar): only what the mod calls; neutral answers, sends nothing.
package com.evsatec.server.raid;

import net.minecraft.server.level.ServerPlayer;

/** Forms the Broly raid forces on a player. Nothing is forced here. */
public final class BrolyForms {
    private BrolyForms() {
    }

    public static boolean isForced(ServerPlayer player) {
        return false;
    }
}
