// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_90911_(String text) {
        this.clipboard = text == null ? "" : text;
    }

    public String clipboard() {
        return clipboard;
    }
}
