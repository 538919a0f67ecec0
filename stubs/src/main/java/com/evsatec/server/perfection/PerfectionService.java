// Stand-in for the mod's server module (shipped apart from this jar): only what the mod calls; neutral answers, sends nothing.
package com.evsatec.server.perfection;

import net.minecraft.server.level.ServerPlayer;

/** Form perfection progress. No progress here, and no view is sent. */
public final class PerfectionService {
    private PerfectionService() {
    }

    /** Progress of a form, 0..1. */
    public static double progress(ServerPlayer player, String group, String form) {
        return 0.0;
    }

    public static void sendView(ServerPlayer player, boolean open) {
    }
}
