// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.hair;

/** Which hairstyle a character shows: the base one or the one of a super-saiyan stage. */
public enum HairStyleSlot {
    BASE,
    SSJ,
    SSJ2,
    SSJ3
}
