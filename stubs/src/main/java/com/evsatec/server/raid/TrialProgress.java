// Stand-in for the mod's server module (shipped apart from this jar): only what the mod calls; neutral answers, sends nothing.
package com.evsatec.server.raid;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Trial locks on forms. Nothing is locked here. */
public final class TrialProgress {
    private TrialProgress() {
    }

    /** Why the form is locked for the player, or null when it is not. */
    @Nullable
    public static String lockFor(ServerPlayer player, StatsData data, String group, String form, boolean quiet) {
        return null;
    }
}
