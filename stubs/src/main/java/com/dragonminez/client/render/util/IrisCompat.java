// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.util;

/** Whether a shader pack (from a shader-pack mod) is drawing the world. */
public final class IrisCompat {
    private static boolean shaderPackInUse;

    private IrisCompat() {
    }

    /** No shader-pack mod runs beside the stand-in, so this stays false unless set. */
    public static boolean isShaderPackInUse(long gameTime) {
        return shaderPackInUse;
    }
}
