// Stand-in for the game (client side): only what the mod calls.
package com.mojang.blaze3d.platform;

public class GlConst {
    public static final int GL_NEAREST = 9728;
}
