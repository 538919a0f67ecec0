// Stand-in for the game (client side): only what the mod calls.
package com.mojang.blaze3d.platform;

public final class Window {
    private final long handle;
    private int width;
    private int height;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(long handle, int width, int height) {
        // The handle is only stored, and no GLFW window is created as the game's constructor does.
        this.handle = handle;
        this.width = width;
        this.height = height;
        m_85378_(m_85385_(0, false));
    }

    public long m_85439_() {
        return handle;
    }

    public long getWindow() {
        return handle;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void m_166450_(int width) {
        this.width = width;
        m_85378_(guiScale);
    }

    public void m_166452_(int height) {
        this.height = height;
        m_85378_(guiScale);
    }

    /** Largest scale up to the wanted one (0 = as large as fits) that keeps the GUI at least 320x240. */
    public int m_85385_(int wanted, boolean forceEven) {
        int scale = 1;
        while (scale != wanted && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        if (forceEven && scale % 2 != 0) {
            scale++;
        }
        return scale;
    }

    public void m_85378_(double scale) {
        this.guiScale = scale;
        int w = (int) (width / scale);
        this.guiScaledWidth = width / scale > w ? w + 1 : w;
        int h = (int) (height / scale);
        this.guiScaledHeight = height / scale > h ? h + 1 : h;
    }

    public double m_85449_() {
        return guiScale;
    }

    public int m_85445_() {
        return guiScaledWidth;
    }

    public int m_85446_() {
        return guiScaledHeight;
    }
}
