/*
 * Renders a station block entity with GeckoLib. Model picks the geometry, texture and animation
 * files from the station id, switching the texture while the station cooks. Two layers are added:
 * a glow layer during whose pass createVerticesOfQuad replaces every quad's normal with a
 * transformed up vector, and an item layer that places a cached food stack on the bone named
 * "food". After the model, renderFinal draws a camera-facing progress bar and, when a worker is
 * flagged, a label, both read from the block entity's display tag. The glowPass flag is the state
 * that links the glow layer to vertex building.
 */
package com.evsatec.client.guildworks;

import com.evsatec.EvsaTec;
import com.evsatec.guildworks.GwStationBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;

/**
 * GeckoLib renderer for the Guild Works cooking stations: the block model from
 * {@code geo/block/<station>.geo.json}, an emissive glow layer, the displayed food item on the
 * {@code food} bone, and a floating progress bar above the station.
 */
public class GwStationRenderer extends GeoBlockRenderer<GwStationBlockEntity> {

    /**
     * Keyed by packed block position. Each entry keeps the tag its stack was built from, so a
     * stack is rebuilt only when the synced tag changes.
     */
    private final Map<Long, CachedItem> items = new HashMap<>();

    private record CachedItem(CompoundTag tag, ItemStack stack) {}

    /** Normal used for the glow layer's quads. */
    private Vector3f glowNormal = new Vector3f(0, 1, 0);

    public GwStationRenderer(BlockEntityRendererProvider.Context context) {
        super(new Model());

        // Emissive glow layer.
        addRenderLayer(new AutoGlowingGeoLayer<>(this) {
            @Override
            public void render(PoseStack poseStack, GwStationBlockEntity animatable, BakedGeoModel bakedModel,
                               RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                               float partialTick, int packedLight, int packedOverlay) {
                // Glow quads get the up normal run through the block's render translations.
                glowNormal = blockRenderTranslations.transformDirection(new Vector3f(0, 1, 0)).normalize();
                // The flag holds only for the duration of the super call. The finally block clears
                // it even on an exception, otherwise later passes would keep the glow normal.
                glowPass = true;
                try {
                    super.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer,
                            partialTick, packedLight, packedOverlay);
                } finally {
                    glowPass = false;
                }
            }
        });

        // Food item on the "food" bone.
        addRenderLayer(new BlockAndItemGeoLayer<>(this) {
            @Override
            protected ItemStack getStackForBone(GeoBone bone, GwStationBlockEntity animatable) {
                // A null return means no item is drawn on that bone; food may also return null.
                return "food".equals(bone.getName()) ? food(animatable) : null;
            }

            @Override
            protected ItemDisplayContext getTransformTypeForStack(
                    GeoBone bone, ItemStack stack, GwStationBlockEntity animatable) {
                return ItemDisplayContext.FIXED;
            }

            @Override
            protected void renderStackForBone(PoseStack poseStack, GeoBone bone, ItemStack stack,
                                              GwStationBlockEntity animatable, MultiBufferSource bufferSource,
                                              float partialTick, int packedLight, int packedOverlay) {
                // Push and pop keep the rotation and scale local to this one stack.
                poseStack.m_85836_();
                // Pitch the item face-up, then size it down to fit.
                poseStack.m_252781_(Axis.f_252529_.m_252977_(90f));
                // The campfire shows its food a little larger.
                float s = "guild_campfire".equals(animatable.stationId()) ? 0.50f : 0.42f;
                // The same factor on every axis keeps the item's proportions.
                poseStack.m_85841_(s, s, s);
                super.renderStackForBone(poseStack, bone, stack, animatable, bufferSource,
                        partialTick, packedLight, packedOverlay);
                poseStack.m_85849_();
            }
        });
    }

    private boolean glowPass;

    @Override
    public void createVerticesOfQuad(GeoQuad quad, Matrix4f poseState,
                                     Vector3f normal, VertexConsumer buffer, int packedLight,
                                     int packedOverlay, float red, float green, float blue, float alpha) {
        // Checked per quad, so only vertices built inside the glow layer's pass are affected.
        if (glowPass) {
            // During the glow layer's pass, use the transformed up normal.
            normal = glowNormal;
        }
        super.createVerticesOfQuad(quad, poseState, normal, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Returns null when the display tag has no compound under "item" (NBT type 10) or the decoded
     * stack is empty.
     */
    private ItemStack food(GwStationBlockEntity be) {
        CompoundTag display = be.display();
        if (!display.m_128425_("item", 10)) return null;
        long key = be.m_58899_().m_121878_();
        CompoundTag tag = display.m_128469_("item");
        CachedItem cached = items.get(key);
        // Compares by tag equality, so the same item at the same position reuses one stack across
        // frames.
        if (cached == null || !cached.tag().equals(tag)) {
            // Past 256 positions the whole map is dropped rather than evicting one entry; the
            // current entry is put back right after.
            if (items.size() > 256) items.clear();
            cached = new CachedItem(tag.m_6426_(), ItemStack.m_41712_(tag));
            items.put(key, cached);
        }
        return cached.stack().m_41619_() ? null : cached.stack();
    }

    @Override
    public void renderFinal(PoseStack poseStack, GwStationBlockEntity animatable, BakedGeoModel model,
                            MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Only the progress overlay is drawn here; the model and layers are drawn by the base
        // renderer.
        progress(animatable, poseStack, bufferSource);
    }

    /** Floating progress bar over the station, with a cooking label while a worker is on it. */
    private void progress(GwStationBlockEntity be, PoseStack pose, MultiBufferSource buffers) {
        CompoundTag display = be.display();
        if (!display.m_128425_("item", 10)) return;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // Skips when the GUI is hidden or the camera is more than 12 blocks (144 squared) from the
        // block's center.
        if (mc.f_91066_.f_92062_ || cam.m_82557_(Vec3.m_82512_(be.m_58899_())) > 144.0) return;
        // Clamp the synced progress to [0, 1].
        float progress = Math.max(0f, Math.min(1f, display.m_128457_("progress")));
        // The campfire gets a lower bar, and its food is scaled up in the item layer.
        boolean campfire = "guild_campfire".equals(be.stationId());

        pose.m_85836_();
        try {
            // Float above the station; lower over the campfire.
            pose.m_85837_(0.5, campfire ? 1.35 : 1.75, 0.5);
            pose.m_252781_(mc.m_91290_().m_253208_()); // face the camera
            // Text-sized scale, flipped so text reads upright.
            pose.m_85841_(-0.022f, -0.022f, 0.022f);
            Matrix4f m = pose.m_85850_().m_252922_();
            float w = 26f;
            VertexConsumer vc = buffers.m_6299_(RenderType.m_269166_());
            // The backing is 28 × 4 units. The fill is inset by 1 on each side and sits at a
            // different depth from the backing; progress 0.5 fills from -13 to 0.
            quad(vc, m, -w / 2 - 1, 0f, w / 2 + 1, 4f, 0.01f, 0xB0000000); // backing, below the bar
            // Skips the fill at zero, where it would have no width.
            if (progress > 0f) {
                quad(vc, m, -w / 2, 1f, -w / 2 + w * progress, 3f, 0.00f, 0xFFFF9F43); // fill
            }
            // The label is centered by shifting it left by half its width, and it sits 10 units
            // above the bar.
            if (display.m_128471_("worker")) {
                Component c = Component.m_237115_("evsatec.gw.ui.label.cooking");
                mc.f_91062_.m_272077_(c, -mc.f_91062_.m_92852_(c) / 2f, -10f, 0xFFFFE0B0,
                        false, m, buffers, Font.DisplayMode.NORMAL, 0x80101018,
                        15728880);
            }
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Unpacks ARGB into 0 to 1 floats, for example 0xB0000000 gives black at alpha 176/255 ≈ 0.69,
     * then emits four corners around the rectangle.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1, float z, int argb) {
        float a = (argb >>> 24 & 255) / 255f, r = (argb >> 16 & 255) / 255f,
              g = (argb >> 8 & 255) / 255f, b = (argb & 255) / 255f;
        vc.m_252986_(m, x0, y0, z).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x0, y1, z).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x1, y1, z).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x1, y0, z).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Returning true stops the renderer from being culled when the block itself is off screen, so
     * the model and bar still draw.
     */
    @Override
    public boolean m_5932_(GwStationBlockEntity blockEntity) {
        return true; // keep rendering even when the block itself is off screen
    }

    /** geo/block/{station}.geo.json, textures/block/geo/{station}.png, animations/block/{station}.animation.json. */
    static final class Model extends GeoModel<GwStationBlockEntity> {
        @Override
        public ResourceLocation getModelResource(GwStationBlockEntity be) {
            // All three resource paths come from stationId, so each station needs matching files
            // under these folders.
            return EvsaTec.id("geo/block/" + be.stationId() + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(GwStationBlockEntity be) {
            // Swap to the "_on" texture while the station is cooking.
            return EvsaTec.id("textures/block/geo/" + be.stationId() + (be.cooking() ? "_on" : "") + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(GwStationBlockEntity be) {
            return EvsaTec.id("animations/block/" + be.stationId() + ".animation.json");
        }
    }
}
