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
    public void setStrength(int v) { this.strength = v; }
    public int getStrikePower() { return strikePower; }
    public void setStrikePower(int v) { this.strikePower = v; }
    public int getResistance() { return resistance; }
    public void setResistance(int v) { this.resistance = v; }
    public int getVitality() { return vitality; }
    public void setVitality(int v) { this.vitality = v; }
    public int getKiPower() { return kiPower; }
    public void setKiPower(int v) { this.kiPower = v; }
    public int getEnergy() { return energy; }
    public void setEnergy(int v) { this.energy = v; }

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
