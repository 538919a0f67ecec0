// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.stats;

import com.dragonminez.common.stats.extras.ActionMode;

/** The player's current state flags. */
public class Status {
    private boolean hasCreatedCharacter;
    private boolean auraActive;
    private boolean permanentAura;
    private boolean chargingKi;
    private boolean actionCharging;
    private boolean blocking;
    private boolean stunned;
    private boolean tailVisible = true;
    private ActionMode selectedAction = ActionMode.FORM;

    public boolean isHasCreatedCharacter() { return hasCreatedCharacter; }
    public void setHasCreatedCharacter(boolean created) { this.hasCreatedCharacter = created; }

    public boolean isAuraActive() { return auraActive; }
    public void setAuraActive(boolean auraActive) { this.auraActive = auraActive; }

    public boolean isPermanentAura() { return permanentAura; }

    public boolean isChargingKi() { return chargingKi; }
    public void setChargingKi(boolean chargingKi) { this.chargingKi = chargingKi; }

    public boolean isActionCharging() { return actionCharging; }

    public boolean isBlocking() { return blocking; }
    public void setBlocking(boolean blocking) { this.blocking = blocking; }

    public boolean isStunned() { return stunned; }

    public boolean isTailVisible() { return tailVisible; }

    public ActionMode getSelectedAction() { return selectedAction; }

    void copyFrom(Status o) {
        hasCreatedCharacter = o.hasCreatedCharacter;
        auraActive = o.auraActive;
        permanentAura = o.permanentAura;
        chargingKi = o.chargingKi;
        actionCharging = o.actionCharging;
        blocking = o.blocking;
        stunned = o.stunned;
        tailVisible = o.tailVisible;
        selectedAction = o.selectedAction;
    }
}
