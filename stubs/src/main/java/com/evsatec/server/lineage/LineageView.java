// Stand-in for the mod's server module (shipped apart from this jar): only what the mod calls; neutral answers, sends nothing.
package com.evsatec.server.lineage;

import net.minecraft.server.level.ServerPlayer;

/** The lineage progress view. Nothing is sent here. */
public final class LineageView {
    private LineageView() {
    }

    public static void send(ServerPlayer player, boolean open) {
    }
}
