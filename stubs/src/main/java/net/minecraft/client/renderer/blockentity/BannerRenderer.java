// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Holder;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerPattern;

public class BannerRenderer {
    /** The flag with its pattern layers; the stand-in draws the flag part once per layer, with no texture. */
    public static void m_112065_(PoseStack pose, MultiBufferSource buffers, int light, int overlay, ModelPart flag,
                                 Material material, boolean banner, List<Pair<Holder<BannerPattern>, DyeColor>> patterns) {
        for (int i = 0; i < patterns.size(); i++) {
            flag.m_104306_(pose, buffers.m_6299_(RenderType.m_110458_(material.texture())), light, overlay,
                    1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}
