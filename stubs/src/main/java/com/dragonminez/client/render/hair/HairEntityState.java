// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.hair;

import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairStyleSlot;

import java.util.Objects;

/**
 * One entity's posed hair: a blend between two hairstyles ({@code from} towards {@code to} by
 * {@code weight}), rebuilt only when the inputs change.
 */
public class HairEntityState {
    private CustomHair from;
    private CustomHair to;
    private float weight;
    private HairStyleSlot fromSlot;
    private HairStyleSlot toSlot;
    private int poseVersion;

    public boolean matchesInputs(CustomHair from, CustomHair to, float weight, HairStyleSlot fromSlot, HairStyleSlot toSlot) {
        return poseVersion > 0 && Objects.equals(this.from, from) && Objects.equals(this.to, to)
                && Float.compare(this.weight, weight) == 0 && this.fromSlot == fromSlot && this.toSlot == toSlot;
    }

    public void updatePoses(CustomHair from, CustomHair to, float weight, HairStyleSlot fromSlot, HairStyleSlot toSlot) {
        this.from = from;
        this.to = to;
        this.weight = weight;
        this.fromSlot = fromSlot;
        this.toSlot = toSlot;
        poseVersion++;
    }
}
