// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer;

public class PanoramaRenderer {
    private final CubeMap cubeMap;
    private float spin;

    public PanoramaRenderer(CubeMap cubeMap) {
        this.cubeMap = cubeMap;
    }

    public void m_110003_(float partialTick, float alpha) {
        spin += partialTick;
    }
}
