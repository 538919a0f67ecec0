// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.common.capabilities;

/** A named kind of optional feature an object may expose (an item handler, say). */
public final class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
