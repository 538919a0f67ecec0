// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public void close() {
    }
}
