// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.hair;

/** A hairstyle: its preset id, the slot it is for, its name and how many strands it has. */
public class CustomHair {
    private final int id;
    private final HairStyleSlot slot;
    private final String name;
    private final int strands;

    public CustomHair(int id, HairStyleSlot slot, String name, int strands) {
        this.id = id;
        this.slot = slot;
        this.name = name;
        this.strands = strands;
    }

    public int getId() { return id; }
    public String getName() { return name; }
}
