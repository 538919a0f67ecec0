// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.stats;

import net.minecraftforge.common.capabilities.Capability;

/** The capability under which every player carries its {@link StatsData}. */
public final class StatsCapability {
    public static final Capability<StatsData> INSTANCE = new Capability<>("dragonminez:stats");

    private StatsCapability() {
    }
}
