// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer;

import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer implements AutoCloseable {
    private static ShaderInstance positionShader;
    private static ShaderInstance positionColorShader;
    private static ShaderInstance positionTexShader;
    private static ShaderInstance positionTexColorShader;
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    @Nullable
    private PostChain postEffect;
    private int width = 854;
    private int height = 480;
    private int tick;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * All four shader getters return null here, because no code sets the static fields; the game
     * fills them when it loads its shaders.
     */
    public static ShaderInstance m_172808_() {
        return positionShader;
    }

    public static ShaderInstance m_172811_() {
        return positionColorShader;
    }

    public static ShaderInstance m_172817_() {
        return positionTexShader;
    }

    public static ShaderInstance m_172820_() {
        return positionTexColorShader;
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public float m_172790_() {
        return minecraft.f_91066_.m_231984_().m_231551_() * 16.0F;
    }

    @Nullable
    public PostChain m_109149_() {
        return postEffect;
    }

    public void m_109097_(int width, int height) {
        this.width = width;
        this.height = height;
        if (postEffect != null) {
            postEffect.m_110025_(width, height);
        }
    }

    /** The camera follows the camera entity, as the game sets it up each frame. */
    public void tick() {
        tick++;
        if (minecraft.m_91288_() != null && minecraft.f_91073_ != null) {
            mainCamera.m_90575_(minecraft.f_91073_, minecraft.m_91288_(), !minecraft.f_91066_.m_92176_().m_90612_(),
                    minecraft.f_91066_.m_92176_().m_90613_(), minecraft.m_91296_());
        }
    }

    public void close() {
    }
}
