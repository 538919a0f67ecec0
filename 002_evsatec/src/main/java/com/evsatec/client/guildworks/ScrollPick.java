package com.evsatec.client.guildworks;

/**
 * Which scrolling panel a wheel tick or scrollbar drag belongs to.
 */
final class ScrollPick {
    private ScrollPick() {
    }

    /**
     * @param inside  {@code [i]} the pointer is inside panel {@code i}'s body.
     * @param movable {@code [i]} panel {@code i} has somewhere to scroll.
     * @param size    {@code [i]} the panel's footprint.
     * @param wheel   the input is a wheel tick, as opposed to a drag across the scrollbar.
     * @return the panel to scroll, or -1 to scroll nothing.
     */
    static int pick(boolean[] inside, boolean[] movable, int[] size, boolean wheel) {
        // under is the topmost pointer-covered panel that cannot scroll. best is the largest
        // movable panel and count is the number of movable ones.
        int under = -1;
        int best = -1;
        int count = 0;
        // The loop runs from the last panel down, so later panels win. movable and size must be at
        // least as long as inside.
        for (int i = inside.length - 1; i >= 0; i--) {
            if (movable[i]) {
                // A movable panel under the pointer takes the input, checked from the last one down.
                if (inside[i]) {
                    return i;
                }
                count++;
                // Strict comparison keeps the higher index when sizes tie.
                if (best < 0 || size[i] > size[best]) {
                    best = i;
                }
            } else if (inside[i] && under < 0) {
                under = i;
            }
        }
        // A drag goes to the largest movable panel, wherever the pointer is.
        if (!wheel) {
            // -1 when no panel can move.
            return best;
        }
        // Over a panel that cannot move, the wheel stays with that panel.
        if (under >= 0) {
            return under;
        }
        // Over nothing, with exactly one panel able to move, nothing is contested.
        return count == 1 ? best : -1;
    }
}
