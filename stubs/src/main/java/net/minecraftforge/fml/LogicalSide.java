// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.fml;

/** The logical side code runs on. */
public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
