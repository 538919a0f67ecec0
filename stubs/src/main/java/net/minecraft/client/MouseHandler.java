// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean mouseGrabbed;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean m_91600_() {
        return mouseGrabbed;
    }

    public void m_91601_() {
        // Unlike the game, this neither centres nor hides the cursor.
        mouseGrabbed = true;
    }

    public void m_91602_() {
        mouseGrabbed = false;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPos(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
