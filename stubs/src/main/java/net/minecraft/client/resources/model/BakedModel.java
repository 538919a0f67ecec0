// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** A baked model; every call has a plain answer here so wrappers only override what they change. */
public interface BakedModel {
    default List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
        return List.of();
    }

    default boolean m_7539_() {
        return false;
    }

    default boolean m_7547_() {
        return true;
    }

    default boolean m_7521_() {
        return false;
    }

    default TextureAtlasSprite m_6160_() {
        return net.minecraft.client.Minecraft.m_91087_().m_91304_().m_119428_(net.minecraft.client.renderer.texture.TextureAtlas.f_118259_)
                .m_118316_(net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.m_118071_());
    }

    default ItemOverrides m_7343_() {
        return ItemOverrides.f_111734_;
    }

    // ---- added by the mod loader ----------------------------------------------------------

    default List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
                                     ModelData data, @Nullable RenderType renderType) {
        return m_213637_(state, side, rand);
    }

    default List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
        return List.of(this);
    }

    default List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
        // This is always one fixed type here, whereas the mod loader picks a fallback type from
        // the stack and the fabulous flag.
        return List.of(RenderType.m_110458_(net.minecraft.client.renderer.texture.TextureAtlas.f_118259_));
    }

    default BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
        return this;
    }
}
