// Stand-in for the mod's server module (shipped apart from this jar): only what the mod calls; neutral answers, sends nothing.
package com.evsatec.combat;

import net.minecraft.server.level.ServerPlayer;

/** Forms the tournament's mystery rounds force on a player. Nothing is forced here. */
public final class TournamentMystery {
    private TournamentMystery() {
    }

    public static boolean isForced(ServerPlayer player) {
        return false;
    }
}
