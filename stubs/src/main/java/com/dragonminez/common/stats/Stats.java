// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.stats;

/** The six trained stats. */
public class Stats {
    private int strength = 5;
    private int strikePower = 5;
    private int resistance = 5;
    private int vitality = 5;
    private int kiPower = 5;
    private int energy = 5;

    public int getStrength() { return strength; }
    public int getStrikePower() { return strikePower; }
    public int getResistance() { return resistance; }
    public int getVitality() { return vitality; }
    public int getKiPower() { return kiPower; }
    public int getEnergy() { return energy; }

    public int getTotal() {
        return strength + strikePower + resistance + vitality + kiPower + energy;
    }

    void copyFrom(Stats o) {
        strength = o.strength;
        strikePower = o.strikePower;
        resistance = o.resistance;
        vitality = o.vitality;
        kiPower = o.kiPower;
        energy = o.energy;
    }
}
