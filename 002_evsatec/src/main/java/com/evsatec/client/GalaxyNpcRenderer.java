package com.evsatec.client;

import com.evsatec.client.raid.BossRig;
import com.evsatec.client.styles.SpriteFx;
import com.evsatec.client.worldevents.ActorAnimator;
import com.evsatec.npc.GalaxyNpcEntity;
import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;

/**
 * Generic DB-Galaxy NPC renderer. Picks the body based on what the NPC carries:
 * <ul>
 *   <li><b>Skin NPC</b>: drawn by an {@link NpcSkinRenderer} (wide or slim arms).</li>
 *   <li><b>Saga NPC</b>: the shared GeckoLib humanoid, posed
 *       by {@link GalaxyNpcModel}.</li>
 * </ul>
 */
public class GalaxyNpcRenderer extends DBSagasRenderer<GalaxyNpcEntity> {

    // Current recursion depth in the bone tree; 0 means the root bone.
    private int boneDepth;

    private static final Map<String, ResourceLocation> TEXTURES = new ConcurrentHashMap<>();
    /** Interned colour per tint value — built once, then every render hands back the
     *  same {@link Color} instead of allocating a fresh one per model bone. */
    private static final Map<Integer, Color> TINTS = new ConcurrentHashMap<>();
    private static final ResourceLocation FALLBACK =
            new ResourceLocation("dragonminez", "textures/entity/sagas/saga_goku_early.png");
    private static final String STYLE_TEX = "evsatec:styletex/";

    private final NpcSkinRenderer wideSkin;
    private final NpcSkinRenderer slimSkin;

    public GalaxyNpcRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.wideSkin = new NpcSkinRenderer(context, false);
        this.slimSkin = new NpcSkinRenderer(context, true);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, GalaxyNpcEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Ragdoll runs on the root bone only, before the rig overlay.
        if (boneDepth == 0 && !isReRender) {
            RagdollBones.applyRoot(animatable, bone);
        }
        // Pose overlays run only on the first pass, not on re-renders.
        if (!isReRender) {
            BossRig.apply(animatable, bone);
            BossRig.locomotion(animatable, bone);
            BuuRaidClient.applyPose(animatable, bone);
            // Cinematic act override.
            if (!animatable.getActRaw().isEmpty())
                    ActorAnimator.apply(animatable, bone, partialTick);
        }
        // Raised before recursing so every child bone sees a depth above 0 and only the first bone
        // gets the ragdoll root pass.
        boneDepth++;
        try {
            super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        } finally {
            // Decrement in finally so an exception thrown while drawing children cannot leave the
            // depth above 0, which would stop the root-only ragdoll step on every later frame.
            boneDepth--;
        }
    }

    @Override
    public void render(GalaxyNpcEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Skin NPCs return before the geo model path, so act transforms and tints do not apply to
        // them.
        if (!entity.getSkin().isEmpty()) {
            (entity.isSkinSlim() ? this.slimSkin : this.wideSkin)
                    .m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            return;
        }
        // A style-texture NPC whose texture is unavailable renders nothing.
        String key = entity.getTextureKey();
        // Here a null texture skips the render entirely, while textureOf turns the placeholder
        // texture into the fallback.
        if (key != null && key.startsWith(STYLE_TEX)
                && SpriteFx.npcTexture(key.substring(STYLE_TEX.length())) == null) return;
        // Cinematic act: apply the root transform around the whole render;
        // {@link #renderRecursively} poses the individual bones.
        boolean acting = !entity.getActRaw().isEmpty();
        if (acting) { poseStack.m_85836_(); ActorAnimator.applyRoot(entity, poseStack, partialTick); }
        try {
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            // Uses the same captured flag as the call before the try, so the two calls stay paired
            // even if the act changes during the render.
            if (acting) poseStack.m_85849_();
        }
    }

    @Override
    public GeoModel<GalaxyNpcEntity> getGeoModel() {
        return GalaxyNpcModel.INSTANCE;
    }

    @Override
    public ResourceLocation getTextureLocation(GalaxyNpcEntity entity) {
        return textureOf(entity);
    }

    /**
     * Resolves the texture an NPC should render. A textureKey starting with the
     * style-texture prefix resolves through {@link SpriteFx#npcTexture} and falls back
     * to {@link #FALLBACK} rather than going through {@link #resolve}.
     */
    static ResourceLocation textureOf(GalaxyNpcEntity entity) {
        String key = entity.getTextureKey();
        if (key != null && key.startsWith(STYLE_TEX)) {
            // Example: "evsatec:styletex/abc" looks up "abc".
            ResourceLocation rl = SpriteFx.npcTexture(key.substring(STYLE_TEX.length()));
            // A missing or placeholder texture falls back to a saga form.
            return (rl == null || rl == SpriteFx.MISSING) ? FALLBACK : rl;
        }
        // ConcurrentHashMap rejects null keys.
        if (key == null) return FALLBACK;
        // resolve never returns null, so each key is resolved once and its result is cached for
        // every later render.
        return TEXTURES.computeIfAbsent(key, GalaxyNpcRenderer::resolve);
    }

    @Override
    public Color getRenderColor(GalaxyNpcEntity animatable, float partialTick, int packedLight) {
        int tint = animatable.getTint();
        // 0xFFFFFF means untinted, so the renderer's own colour is kept.
        if (tint == 0xFFFFFF) return super.getRenderColor(animatable, partialTick, packedLight);
        // A translucent render (alpha < 255) keeps its alpha and only swaps the RGB
        // for the tint.
        Color base = super.getRenderColor(animatable, partialTick, packedLight);
        if (base != null && base.getAlpha() < 255) {
            return Color.ofRGBA(((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f,
                    (tint & 0xFF) / 255f, base.getAlphaFloat());
        }
        // Only opaque tints are interned; translucent ones carry the base alpha, so they are built
        // fresh. Example: 0xFF8000 gives r 1.0, g about 0.502, b 0.
        return TINTS.computeIfAbsent(tint, t -> Color.ofRGBA(((t >> 16) & 0xFF) / 255f, ((t >> 8) & 0xFF) / 255f, (t & 0xFF) / 255f, 1f));
    }

    private static ResourceLocation resolve(String key) {
        if (key == null || key.isBlank()) return FALLBACK;
        // Example: "ab" maps to dragonminez:textures/entity/sagas/ab.png, "master_x" maps to the
        // master folder, and a key with a colon is parsed as given.
        ResourceLocation rl = key.contains(":") ? ResourceLocation.m_135820_(key)
                : key.startsWith("master_")
                ? ResourceLocation.m_135820_("dragonminez:textures/entity/master/" + key + ".png")
                : ResourceLocation.m_135820_("dragonminez:textures/entity/sagas/" + key + ".png");
        return rl != null ? rl : FALLBACK;
    }
}
