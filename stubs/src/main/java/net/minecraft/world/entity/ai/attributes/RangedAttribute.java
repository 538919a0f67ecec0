// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double min;
    private final double max;

    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        this.min = min; this.max = max;
    }

    public double m_6740_(double v) { return Math.max(min, Math.min(max, v)); }
}
