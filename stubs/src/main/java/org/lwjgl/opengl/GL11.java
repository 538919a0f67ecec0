// Stand-in for LWJGL's OpenGL binding (lwjgl-opengl): only what the mod calls; no GL context here, so each call does nothing.
package org.lwjgl.opengl;

import org.jetbrains.annotations.Nullable;

public class GL11 {
    public static final int GL_NO_ERROR = 0;
    public static final int GL_ONE = 1;
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
    public static final int GL_STENCIL_BUFFER_BIT = 0x400;
    public static final int GL_COLOR_BUFFER_BIT = 0x4000;
    public static final int GL_LEQUAL = 0x203;
    public static final int GL_ALWAYS = 0x207;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 0x303;
    public static final int GL_DEPTH_TEST = 0xB71;
    public static final int GL_STENCIL_TEST = 0xB90;
    public static final int GL_RENDERER = 0x1F01;
    public static final int GL_NEAREST = 0x2600;
    public static final int GL_LINEAR = 0x2601;

    public static void glDepthRange(double zNear, double zFar) {
    }

    public static void glDisable(int target) {
    }

    public static boolean glIsEnabled(int cap) {
        return false;
    }

    public static int glGetError() {
        return GL_NO_ERROR;
    }

    /** No context, so no renderer to name. */
    @Nullable
    public static String glGetString(int name) {
        return null;
    }
}
