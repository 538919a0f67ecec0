// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.fml.event.lifecycle;

/** Client setup, after registration. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {
    }
}
