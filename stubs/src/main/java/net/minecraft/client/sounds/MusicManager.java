// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.sounds;

public class MusicManager {
    private boolean playing;

    public void m_120186_() {
        playing = false;
    }
}
