// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Draws the model again, full bright, with the texture's "_glowmask" companion. */
public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    /** Packed light at full brightness. */
    private static final int FULL_BRIGHT = 0xF000F0;

    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /** The glow mask beside the texture: textures/x.png gives textures/x_glowmask.png. */
    protected ResourceLocation getGlowTexture(T animatable) {
        ResourceLocation texture = getTextureResource(animatable);
        String path = texture.m_135815_();
        String glow = path.endsWith(".png") ? path.substring(0, path.length() - 4) + "_glowmask.png" : path + "_glowmask";
        return new ResourceLocation(texture.m_135827_(), glow);
    }

    protected RenderType getRenderType(T animatable) {
        // In GeckoLib this goes through its auto-glowing texture, which is generated from the
        // _glowmask image; this stub gives the _glowmask file's location straight to the render
        // type.
        return RenderType.m_110488_(getGlowTexture(animatable));
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
                       MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                       int packedLight, int packedOverlay) {
        RenderType glowType = getRenderType(animatable);
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowType,
                bufferSource.m_6299_(glowType), partialTick, FULL_BRIGHT, packedOverlay, 1, 1, 1, 1);
    }
}
