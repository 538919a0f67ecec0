// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.effects;

import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws the queued auras. Each player with an aura has a cache entry whose alpha fades in; the
 * drawing itself (shader, mesh) does nothing in the stand-in.
 */
public final class AuraRenderer {
    /** Fade-in per drawn frame. */
    private static final float FADE_STEP = 0.05F;

    /** Per-entity aura state, keyed by entity id. */
    static final Map<Integer, CachedAuraData> AURA_CACHE = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();
    private static boolean bloomCapture;

    private AuraRenderer() {
    }

    static final class CachedAuraData {
        float alphaProgress;
        long lastFrame;
    }

    /**
     * Draws every queued aura of the frame and empties the queue; the ids of the players drawn go
     * into {@code rendered}.
     */
    public static void processThirdPersonAuras(Minecraft mc, PoseStack poseStack, Matrix4f projection,
                                               Set<Integer> rendered, boolean firstPerson, boolean cameraColliding) {
        List<PlayerEffectQueue.AuraRenderEntry> entries = PlayerEffectQueue.getAndClearAuras();
        long now = System.currentTimeMillis();
        for (PlayerEffectQueue.AuraRenderEntry e : entries) {
            if (e.player() == null) continue;
            int id = e.player().m_19879_();
            if (!rendered.add(id)) continue;
            CachedAuraData data = AURA_CACHE.computeIfAbsent(id, k -> new CachedAuraData());
            data.alphaProgress = Math.min(1F, data.alphaProgress + FADE_STEP);
            data.lastFrame = now;
            bloomCapture = true;
        }
    }

    /** Sets the aura colour uniforms of the shader (a shader call: nothing happens). */
    public static void applyAuraColors(ShaderInstance shader, float[] color) {
    }

    /** The render type of an aura texture, one per texture. */
    public static RenderType auraType(ResourceLocation texture) {
        return TYPES.computeIfAbsent(texture, t -> RenderType.m_110458_(t));
    }

    /** GL state for drawing an aura with its own shader (nothing happens). */
    public static void customSetup(RenderType type, ResourceLocation texture, ShaderInstance shader) {
    }

    /** Undoes {@link #customSetup} (nothing happens). */
    public static void customClear(RenderType type) {
    }

    /** Stops the bloom pass of the auras drawn so far this frame. */
    public static void resetBloomCapture() {
        bloomCapture = false;
    }
}
