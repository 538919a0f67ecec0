// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.stats.techniques;

/** The ki technique the player is charging, and how far. */
public class Techniques {
    private boolean techniqueCharging;
    private float techniqueChargePercent;

    public boolean isTechniqueCharging() { return techniqueCharging; }

    public float getTechniqueChargePercent() { return techniqueChargePercent; }

    public void copyFrom(Techniques o) {
        techniqueCharging = o.techniqueCharging;
        techniqueChargePercent = o.techniqueChargePercent;
    }
}
