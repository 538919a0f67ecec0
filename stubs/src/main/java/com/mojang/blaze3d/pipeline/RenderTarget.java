// Stand-in for the game (client side): only what the mod calls.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextId = 1;
    public int f_83915_;
    public int f_83916_;
    private final boolean useDepth;
    public int f_83920_;
    public int f_83922_ = 9728;
    private final int colorTexture;
    private final int depthTexture;
    private boolean stencil;
    private final float[] clearColor = new float[] {1.0F, 1.0F, 1.0F, 0.0F};

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
        // These ids are only counter values, so no framebuffer or texture stands behind them,
        // unlike the game, where OpenGL creates them.
        synchronized (RenderTarget.class) {
            this.f_83920_ = nextId++;
            this.colorTexture = nextId++;
            this.depthTexture = nextId++;
        }
    }

    public void m_83941_(int width, int height, boolean clearError) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    public void m_83930_() {
        this.f_83915_ = 0;
        this.f_83916_ = 0;
    }

    public void m_83936_(int filterMode) {
        this.f_83922_ = filterMode;
    }

    public void m_83931_(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    public void m_83954_(boolean clearError) {
    }

    public void m_83945_(RenderTarget other) {
    }

    public void m_83947_(boolean setViewport) {
    }

    public int m_83975_() {
        return colorTexture;
    }

    public int m_83980_() {
        return depthTexture;
    }

    public void enableStencil() {
        stencil = true;
    }

    public boolean isStencilEnabled() {
        return stencil;
    }
}
