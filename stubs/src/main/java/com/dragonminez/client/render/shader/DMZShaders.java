// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.shader;

import net.minecraft.client.renderer.ShaderInstance;

/** The host's shaders; each stays null until the game loads it (callers skip their draw while null). */
public final class DMZShaders {
    public static ShaderInstance auraShader;
    public static ShaderInstance impactBurstShader;
    public static ShaderInstance ki3dShader;

    private DMZShaders() {
    }
}
