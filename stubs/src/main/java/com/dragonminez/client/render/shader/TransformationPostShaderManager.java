// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.shader;

/** The host's post-processing of transformations: whether it runs in a shader pack's main pass. */
public final class TransformationPostShaderManager {
    private static boolean shaderpackMainPass;

    private TransformationPostShaderManager() {
    }

    public static void setShaderpackMainPass(boolean value) {
        shaderpackMainPass = value;
    }
}
