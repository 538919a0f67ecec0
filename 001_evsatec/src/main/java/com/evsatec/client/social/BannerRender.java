package com.evsatec.client.social;

import com.evsatec.social.BannerCodec;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.Holder;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerPattern;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only rendering of {@link com.evsatec.social.BannerCodec} codes through vanilla's banner
 * renderer, with a lazily built banner-flag model.
 */
public final class BannerRender {
    private BannerRender() {}

    // decoded patterns per code, so rendering doesn't decode the same code every frame
    private static final Map<String, List<Pair<Holder<BannerPattern>, DyeColor>>> CACHE = new HashMap<>();

    /** Decoded patterns for a code, or null when invalid/empty. Cached per distinct code. */
    public static @Nullable List<Pair<Holder<BannerPattern>, DyeColor>> patterns(@Nullable String code) {
        // A null or empty code returns null without touching the cache.
        if (code == null || code.isEmpty()) return null;
        List<Pair<Holder<BannerPattern>, DyeColor>> p = CACHE.get(code);
        if (p != null) return p;
        BannerCodec.Banner b = BannerCodec.decode(code);
        // Decode failures are not cached, so an invalid code is decoded again on every call.
        if (b == null) return null;
        p = b.patterns();
        // Bounded by clearing everything rather than evicting one entry, so the cache never holds
        // more than 257 codes.
        if (CACHE.size() > 256) CACHE.clear();
        CACHE.put(code, p);
        return p;
    }

    private static @Nullable ModelPart flag;
    private static @Nullable EntityModelSet flagFrom;

    private static ModelPart flag() {
        Minecraft mc = Minecraft.m_91087_();
        EntityModelSet models = mc.m_167973_();
        // Rebuilt whenever m_167973_ returns a different model set instance, so a part from an
        // older set is not reused.
        if (flag == null || flagFrom != models) {
            flag = models.m_171103_(ModelLayers.f_171264_).m_171324_("flag");
            flagFrom = models;
        }
        ModelPart f = flag;
        f.f_104200_ = 0; f.f_104201_ = 0; f.f_104202_ = 0; f.f_104203_ = 0; f.f_104204_ = 0; f.f_104205_ = 0; // defensive pose reset
        return f;
    }

    /**
     * Draws a banner flag in a GUI graphics context at (x, y), mirrored on Z.
     * {@code height} is the flag height in GUI pixels; the flag is height/2 wide.
     */
    public static void gui(GuiGraphics g, @Nullable List<Pair<Holder<BannerPattern>, DyeColor>> patterns,
                           float x, float y, float height) {
        // Nothing is drawn for null or empty patterns, or for a non-positive height.
        if (patterns == null || patterns.isEmpty() || height <= 0) return;
        PoseStack pose = g.m_280168_();
        g.m_280262_();
        Lighting.m_84930_();
        pose.m_85836_();
        try {
            // For the 150-pixel preview, k is 60.
            float k = height / 2.5F;
            // The flag is height/2 wide, so x + height/4 is its centre. Z 150 places it in front
            // of earlier GUI drawing.
            pose.m_252880_(x + height / 4.0F, y, 150.0F);
            // The negative Z scale gives the mirroring on Z described above.
            pose.m_85841_(k, k, -k);
            // Uses a fixed packed light, unlike world(), which takes light from the caller.
            BannerRenderer.m_112065_(pose, g.m_280091_(), 0xF000F0, OverlayTexture.f_118083_,
                    flag(), ModelBakery.f_119224_, true, patterns);
            g.m_280262_();
        } finally {
            // The finally block keeps the pose push and pop balanced and restores lighting even if
            // rendering throws.
            pose.m_85849_();
            Lighting.m_84931_();
        }
    }

    /**
     * Renders a banner flag inside a world render context, with {@code pose} already positioned;
     * {@code cx}/{@code top} offset the flag and {@code height} sizes it.
     */
    public static void world(PoseStack pose, MultiBufferSource buffers,
                             @Nullable List<Pair<Holder<BannerPattern>, DyeColor>> patterns,
                             float cx, float top, float height, int light) {
        // Unlike gui(), there is no check on height here.
        if (patterns == null || patterns.isEmpty()) return;
        pose.m_85836_();
        try {
            float k = height / 2.5F;
            pose.m_252880_(cx, top, 0.0F);
            // The scale is positive on every axis, so this flag is not mirrored.
            pose.m_85841_(k, k, k);
            BannerRenderer.m_112065_(pose, buffers, light, OverlayTexture.f_118083_,
                    flag(), ModelBakery.f_119224_, true, patterns);
        } finally {
            pose.m_85849_();
        }
    }
}
