// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.fml.LogicalSide;

/** The logical side of the current thread: SERVER on the server's thread, CLIENT elsewhere. */
public class EffectiveSide {
    private EffectiveSide() {
    }

    public static LogicalSide get() {
        return Thread.currentThread().getName().startsWith("Server thread") ? LogicalSide.SERVER : LogicalSide.CLIENT;
    }
}
