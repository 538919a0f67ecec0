// Stand-in for LWJGL's OpenGL binding (lwjgl-opengl): only what the mod calls; no GL context here, so each call does nothing.
package org.lwjgl.opengl;

/** Like the real class, it has GL 1.1's members too (the mod names GL30.GL_NEAREST and the buffer bits). */
public class GL30 extends GL11 {
    public static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    public static final int GL_DRAW_FRAMEBUFFER = 0x8CA9;

    public static void glBindFramebuffer(int target, int framebuffer) {
    }

    public static void glBlitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {
    }
}
