/*
 * Tracks a control mode from wire values: 0 ends it, 3 or 4 start mode 1 or 2, and any other value
 * is accepted only when it matches the active mode.
 */
package com.evsatec.client.buildings;

public final class ShipControlSession {
    private int mode;

    public boolean accept(int wireMode) {
        if (wireMode == 0) {
            mode = 0;
            return true;
        }
        // Wire modes 3 and 4 start a session in mode 1 or 2.
        if (wireMode == 3 || wireMode == 4) {
            mode = wireMode - 2;
            return true;
        }
        // After 4 the mode is 2, so accept(2) is true and accept(1) is false; with no session,
        // every other value is rejected.
        return mode != 0 && wireMode == mode;
    }

    public int mode() {
        return mode;
    }

    public void exit() {
        mode = 0;
    }
}
