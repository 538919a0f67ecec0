// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.stats.extras;

/** What the action key charges: a regular form, a stack form, or nothing. */
public enum ActionMode {
    NONE,
    FORM,
    STACK
}
