// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.server.packs;

/** Client resources (assets) or server data. */
public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    /** getDirectory */
    public String m_10305_() {
        return directory;
    }
}
