// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.forgespi.language;

/** A mod's version as written in its description; toString gives it back. */
public final class ModVersion {
    private final String text;

    public ModVersion(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
