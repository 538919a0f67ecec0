// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.stats;

/** The player's spendable pools: ki, stamina, training points, power release, alignment. */
public class Resources {
    private float currentEnergy = 100F;
    private float currentStamina = 100F;
    private int trainingPoints;
    private int powerRelease = 50;
    private int alignment = 50;
    private float actionCharge;

    public float getCurrentEnergy() { return currentEnergy; }
    public void setCurrentEnergy(float energy) { this.currentEnergy = energy; }

    public float getCurrentStamina() { return currentStamina; }
    public void setCurrentStamina(float stamina) { this.currentStamina = stamina; }

    public int getTrainingPoints() { return trainingPoints; }
    public void setTrainingPoints(int points) { this.trainingPoints = Math.max(0, points); }

    /** Adds training points. The stand-in has no gain multipliers, so both ways add the amount as given. */
    public void addTrainingPoints(int points, boolean applyMultipliers) {
        setTrainingPoints(trainingPoints + points);
    }

    public int getPowerRelease() { return powerRelease; }

    public int getAlignment() { return alignment; }

    public float getActionCharge() { return actionCharge; }

    void copyFrom(Resources o) {
        currentEnergy = o.currentEnergy;
        currentStamina = o.currentStamina;
        trainingPoints = o.trainingPoints;
        powerRelease = o.powerRelease;
        alignment = o.alignment;
        actionCharge = o.actionCharge;
    }
}
