// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.gui.utilitymenu;

import com.dragonminez.common.stats.StatsData;

/** One entry of the host's utility (radial) menu. */
public interface IUtilityMenuSlot {
    /** What the entry shows for the player's stats. */
    ButtonInfo render(StatsData statsData);

    /** The player chose the entry (left or right click). */
    void handle(StatsData statsData, boolean rightClick);
}
