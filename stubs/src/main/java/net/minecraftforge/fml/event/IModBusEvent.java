// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.fml.event;

/** Marks an event that is posted on a mod's own bus. */
public interface IModBusEvent {
}
