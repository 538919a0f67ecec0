// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.commands;

/** What command arguments may look up (registries); nothing the mod reads. */
public interface CommandBuildContext {
}
