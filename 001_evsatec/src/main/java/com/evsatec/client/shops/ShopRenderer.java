package com.evsatec.client.shops;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/// Draws every in-world shop near the player: the floating stocked item, plus a billboarded hologram built
/// from the shop's client-side lines.
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShopRenderer {

    /// Height of the floating item above the shop's anchor point.
    private static final double ITEM_Y = 0.82;
    /// Height of the hologram's first line above the anchor point; subsequent lines stack downward from here.
    private static final double TEXT_TOP = 0.60;
    /// Hologram text scale.
    private static final float TEXT_SCALE = 0.016f;

    private ShopRenderer() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // One pass per frame, after entities are drawn, covers every shop.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Collection<ShopClient.ClientShop> shops = ShopClient.shops();
        if (shops.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91066_.f_92062_ || !ShopClient.sameDimension(mc.f_91073_)) {
            return;
        }
        ShopClientConfig.Data cfg = ShopClientConfig.get();
        if (!cfg.floatingItems && !cfg.hologram) {
            return;
        }

        Vec3 cam = event.getCamera().m_90583_();
        // Work in distance², so the cull is comparisons and multiplies rather than a square root per shop per frame.
        double maxSq = (double) cfg.renderDistance * cfg.renderDistance;
        // Skip shops outside the view frustum before any geometry is pushed.
        Frustum frustum = event.getFrustum();
        // Wrapping game time at 72000 ticks keeps the float small enough to hold the partial-tick
        // fraction, so bob and spin stay smooth in long-running worlds.
        float time = (mc.f_91073_.m_46467_() % 72000L) + event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        ItemRenderer items = mc.m_91291_();
        Font font = mc.f_91062_;
        Quaternionf camRotation = mc.m_91290_().m_253208_();
        // Translucent backing panel so the hologram reads against any backdrop. Opacity follows the client's
        // text background opacity setting.
        int bg = ((int) (mc.f_91066_.m_92141_(0.25f) * 255f)) << 24;
        float scale = 1.1f * cfg.itemScale;
        // Flush the buffer source once, after every visible shop has been drawn.
        boolean drew = false;

        for (ShopClient.ClientShop s : shops) {
            double dx = s.ax - cam.f_82479_;
            double dy = s.ay - cam.f_82480_;
            double dz = s.az - cam.f_82481_;
            if (dx * dx + dy * dy + dz * dz > maxSq) {
                continue;
            }
            // With no frustum, only the distance cull applies.
            if (frustum != null && !frustum.m_113029_(s.box)) {
                continue;
            }
            drew = true;
            pose.m_85836_();
            try {
                // Move to the shop's position relative to the camera.
                pose.m_85837_(dx, dy, dz);

                // An empty stocked item skips only the floating item; the hologram still draws.
                if (cfg.floatingItems && !s.view.item.m_41619_()) {
                    pose.m_85836_();
                    try {
                        // The per-shop phase keeps neighbouring shops from bobbing and spinning in
                        // lockstep.
                        float t = time + s.phase;
                        // Bob of ±0.06 blocks around ITEM_Y, with a period of 20π ≈ 63 ticks.
                        pose.m_85837_(0, ITEM_Y + Mth.m_14031_(t / 10f) * 0.06f, 0);
                        if (cfg.spin) {
                            // 2.5° per tick is one full turn every 144 ticks; the modulo keeps the
                            // angle within 0–360.
                            pose.m_252781_(Axis.f_252436_.m_252977_((t * 2.5f) % 360f));
                        }
                        pose.m_85841_(scale, scale, scale);
                        items.m_269128_(s.view.item, ItemDisplayContext.GROUND, s.light, OverlayTexture.f_118083_,
                                pose, buffers, mc.f_91073_, s.view.id);
                    } finally {
                        pose.m_85849_();
                    }
                }

                if (cfg.hologram) {
                    // Prepare the shop's hologram lines for this frame.
                    s.lines(font);
                    pose.m_85836_();
                    try {
                        pose.m_85837_(0, TEXT_TOP, 0);
                        pose.m_252781_(camRotation);
                        // Negative X and Y make the text read upright and unmirrored once it faces
                        // the camera, because font Y grows downward. At this scale, a 10-unit line
                        // step is 0.16 blocks.
                        pose.m_85841_(-TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);
                        Matrix4f matrix = pose.m_85850_().m_252922_();
                        for (int i = 0; i < s.lines.length; i++) {
                            // Each line is centred on the anchor by shifting it half its width
                            // left.
                            font.m_272191_(s.lines[i], -s.widths[i] / 2f, i * 10f, s.colors[i],
                                    false, matrix, buffers, Font.DisplayMode.NORMAL, bg, 15728880);
                        }
                    } finally {
                        pose.m_85849_();
                    }
                }
            } finally {
                pose.m_85849_();
            }
        }
        if (drew) {
            // When every shop was culled, nothing was queued, so the flush is skipped.
            buffers.m_109911_();
        }
    }
}
