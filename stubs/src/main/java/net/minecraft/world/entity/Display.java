// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) { super(type, level); }

    public static class TextDisplay extends Display {

        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }
    }
}
