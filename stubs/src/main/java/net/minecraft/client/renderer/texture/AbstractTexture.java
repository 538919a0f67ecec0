// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    private int id = -1;
    private boolean blur;
    private boolean mipmap;

    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int m_117963_() {
        synchronized (AbstractTexture.class) {
            if (id == -1) {
                // A plain counter, where the game generates an OpenGL texture id.
                id = nextId++;
            }
        }
        return id;
    }

    public void releaseId() {
        id = -1;
    }

    public void close() {
    }
}
