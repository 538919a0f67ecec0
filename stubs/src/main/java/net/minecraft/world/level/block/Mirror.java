// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Rotation m_54846_(Direction d) {
        if (this == NONE) return Rotation.NONE;
        Direction.Axis axis = d.m_122434_();
        if (this == FRONT_BACK && axis == Direction.Axis.X || this == LEFT_RIGHT && axis == Direction.Axis.Z) return Rotation.CLOCKWISE_180;
        return Rotation.NONE;
    }
}
