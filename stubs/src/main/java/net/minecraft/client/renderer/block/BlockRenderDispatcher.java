// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private BlockModelShaper blockModelShaper;

    public BlockModelShaper m_110907_() {
        if (blockModelShaper == null) {
            blockModelShaper = new BlockModelShaper(Minecraft.m_91087_().m_91304_());
        }
        return blockModelShaper;
    }

    public BakedModel m_110910_(BlockState state) {
        return Minecraft.m_91087_().m_91304_().m_119409_();
    }

    /**
     * This draws nothing here; the game renders the block's model into the buffers.
     */
    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }
}
