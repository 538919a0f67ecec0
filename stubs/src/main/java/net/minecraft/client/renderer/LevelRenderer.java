// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private final RenderTarget entityTarget = new TextureTarget(854, 480, true, false);
    private boolean dirty;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Packed light at the position: full light in the stand-in (block 15, sky 15). */
    public static int m_109541_(Level level, BlockPos pos) {
        return LightTexture.pack(15, 15);
    }

    public void m_109818_() {
        dirty = true;
    }

    public RenderTarget m_109827_() {
        return entityTarget;
    }

    public void m_109487_(int width, int height) {
        entityTarget.m_83941_(width, height, false);
    }

    public void close() {
    }
}
