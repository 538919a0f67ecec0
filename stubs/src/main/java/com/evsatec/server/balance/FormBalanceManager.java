// Stand-in for the mod's server module (shipped apart from this jar): only what the mod calls; neutral answers, sends nothing.
package com.evsatec.server.balance;

import net.minecraft.server.level.ServerPlayer;

/** Per-form balance rules. Nothing is blocked here. */
public final class FormBalanceManager {
    private FormBalanceManager() {
    }

    public static boolean isBlocked(ServerPlayer player, String group, String form) {
        return false;
    }
}
