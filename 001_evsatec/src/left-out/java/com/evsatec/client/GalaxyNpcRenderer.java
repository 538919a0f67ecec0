/*
 * Draws the mod's NPC entity in one of two ways. If the entity carries a skin, the whole frame
 * goes to a wide or slim skin renderer; otherwise the inherited GeckoLib path runs with a
 * per-entity texture and an optional colour tint. Plain texture keys are resolved once and cached,
 * while style keys are looked up in SpriteFx on every call. A bone-depth counter lets the
 * recursive bone walk apply the root ragdoll pose once per pass.
 */
package com.evsatec.client;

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
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.object.Color;

/**
 * Renderizado basado en {@link com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer}.
 *
 * Dos modos:
 *  - SKIN (getSkin no vacía): se delega en NpcSkinRenderer, ancho o slim.
 *  - GECKOLIB (sin skin): comportamiento de DBSagasRenderer con la textura de getTextureKey.
 *
 * Tinte uniforme opcional sobre la textura base (getTint != blanco).
 */
public class GalaxyNpcRenderer extends DBSagasRenderer<GalaxyNpcEntity> {

    /**
     * Shared by all renderer instances. Each texture key is resolved on first use and reused after
     * that.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new ConcurrentHashMap<>();
    /**
     * Opaque tint colours cached per RGB int; translucent results are built fresh and not stored.
     */
    private static final Map<Integer, Color> TINTS = new ConcurrentHashMap<>();
    private static final ResourceLocation FALLBACK =
            new ResourceLocation("dragonminez", "textures/entity/sagas/saga_goku_early.png");

    private final NpcSkinRenderer wideSkin;
    private final NpcSkinRenderer slimSkin;
    /**
     * Recursion depth of the current bone walk; 0 means this call is for the root bone.
     */
    private int boneDepth;

    public GalaxyNpcRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.wideSkin = new NpcSkinRenderer(context, false);
        this.slimSkin = new NpcSkinRenderer(context, true);
    }

    /** Aplica el ragdoll en el hueso raíz y las poses de jefe/Buu antes de recorrer los huesos hijos. */
    @Override
    public void renderRecursively(PoseStack poseStack, GalaxyNpcEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, float red, float green,
                                  float blue, float alpha) {
        // The root ragdoll applies only at depth 0 and never on re-render passes, so the root is
        // not posed twice in one frame.
        if (boneDepth == 0 && !isReRender) {
            RagdollBones.applyRoot(animatable, bone);
        }
        if (!isReRender) {
            com.evsatec.client.raid.BossRig.apply(animatable, bone);
            com.evsatec.client.raid.BossRig.locomotion(animatable, bone);
            BuuRaidClient.applyPose(animatable, bone);
        }
        // The counter rises before descending into child bones. The finally block lowers it even
        // if rendering throws, so the next frame starts again at depth 0.
        boneDepth++;
        try {
            super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        } finally {
            boneDepth--;
        }
    }

    @Override
    public void render(GalaxyNpcEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // A non-empty skin sends the whole frame to the renderer matching the slim flag and skips
        // the GeckoLib path.
        if (!entity.getSkin().isEmpty()) {
            (entity.isSkinSlim() ? slimSkin : wideSkin)
                    .m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            return;
        }
        // Textura de estilo aún no disponible: no se dibuja este frame.
        String skyTexKey = entity.getTextureKey();
        // A style key whose lookup returns null skips the frame; for example, the key
        // "evsatec:styletex/abc" looks up "abc". Only a null result skips here; the MISSING marker
        // still draws, using FALLBACK from getTextureLocation.
        if (skyTexKey != null && skyTexKey.startsWith(STYLE_TEX)
                && com.evsatec.client.styles.SpriteFx.npcTexture(
                        skyTexKey.substring(STYLE_TEX.length())) == null) {
            return;
        }
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /** Prefijo de las claves de textura de estilo, resueltas por SpriteFx.npcTexture. */
    private static final String STYLE_TEX = "evsatec:styletex/";

    @Override
    public ResourceLocation getTextureLocation(GalaxyNpcEntity entity) {
        String key = entity.getTextureKey();
        if (key != null && key.startsWith(STYLE_TEX)) {
            // Sin textura de estilo lista todavía, la textura de fallback.
            ResourceLocation sig = com.evsatec.client.styles.SpriteFx.npcTexture(
                    key.substring(STYLE_TEX.length()));
            // Both a null lookup and the MISSING marker map to FALLBACK.
            return sig == null || sig == com.evsatec.client.styles.SpriteFx.MISSING ? FALLBACK : sig;
        }
        // The null check must come before computeIfAbsent, because a ConcurrentHashMap rejects
        // null keys.
        if (key == null) return FALLBACK;
        return TEXTURES.computeIfAbsent(key, GalaxyNpcRenderer::resolve);
    }

    @Override
    public Color getRenderColor(GalaxyNpcEntity animatable, float partialTick, int packedLight) {
        int tint = animatable.getTint();
        // Pure white means no tint, so the inherited colour is returned untouched.
        if (tint == 0xFFFFFF) {
            return super.getRenderColor(animatable, partialTick, packedLight);
        }
        Color base = super.getRenderColor(animatable, partialTick, packedLight);
        // Color base con transparencia: se conserva su alfa.
        if (base != null && base.getAlpha() < 255) {
            // The tint's channels are combined with the base alpha, and this colour is built per
            // call because the alpha varies. For example, tint 0xFF8000 gives 1.0, about 0.502 and
            // 0.0.
            return Color.ofRGBA((tint >> 16 & 0xFF) / 255f, (tint >> 8 & 0xFF) / 255f,
                    (tint & 0xFF) / 255f, base.getAlphaFloat());
        }
        return TINTS.computeIfAbsent(tint, t -> Color.ofRGBA((t >> 16 & 0xFF) / 255f,
                (t >> 8 & 0xFF) / 255f, (t & 0xFF) / 255f, 1f));
    }

    private static ResourceLocation resolve(String key) {
        if (key == null || key.isBlank()) return FALLBACK;
        // Keys containing a colon are parsed as they are. Bare names are placed in the sagas
        // folder, so "goku" becomes "dragonminez:textures/entity/sagas/goku.png", and a null parse
        // result gives FALLBACK.
        ResourceLocation loc = key.contains(":") ? ResourceLocation.m_135820_(key)
                : ResourceLocation.m_135820_("dragonminez:textures/entity/sagas/" + key + ".png");
        return loc != null ? loc : FALLBACK;
    }

    // Puentes con parámetro Entity.
    public void m_7392_(Entity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Accepts any Entity and casts it, so an entity of another type throws ClassCastException.
        render((GalaxyNpcEntity) entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    public ResourceLocation m_5478_(Entity entity) {
        return getTextureLocation((GalaxyNpcEntity) entity);
    }
}
