// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_63856_, boolean f_63857_, int f_156647_, int f_156648_) {
    public static final DimensionType OVERWORLD = new DimensionType(false, true, -64, 384);

    public boolean f_63856_() { return f_63856_; }

    public boolean f_63857_() { return f_63857_; }

    public int f_156647_() { return f_156647_; }

    public int f_156648_() { return f_156648_; }
}
