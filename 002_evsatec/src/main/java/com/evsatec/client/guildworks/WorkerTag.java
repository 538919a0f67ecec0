package com.evsatec.client.guildworks;

import com.evsatec.guildworks.PatrolWorkerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/**
 * World-space name tag for patrol workers: the name (with need icons), a muted job title and a
 * slim HP bar under it.
 */
final class WorkerTag {
    static final double RANGE = 16.0;   // visible() compares against 256 (16²); kept in sync here

    private WorkerTag() {
    }

    /** Whether {@code entity} should get a name tag right now. */
    static boolean visible(PatrolWorkerEntity entity, EntityRenderDispatcher dispatcher) {
        if (entity.m_20145_() || !entity.m_8077_()) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return false;
        // Squared distance is compared, so 256 means 16 blocks.
        return dispatcher.m_114471_(entity) < 256D;   // ~16 blocks, fixed — no sight/sneak rays
    }

    static void draw(PatrolWorkerEntity entity, Component name, PoseStack pose, MultiBufferSource buffers,
                     int light, EntityRenderDispatcher dispatcher, Font font) {
        boolean ko = entity.isKnockedOut();
        // A knocked-out worker's tag sits low, at a fixed 0.9 blocks.
        float y = ko ? 0.9F : entity.m_20206_() + 0.5F;

        pose.m_85836_();
        try {
            pose.m_252880_(0.0F, y, 0.0F);
            pose.m_252781_(dispatcher.m_253208_());
            float scale = 0.025F;
            pose.m_85841_(-scale, -scale, scale);
            Matrix4f m = pose.m_85850_().m_252922_();

            // Backing plate behind the name, opacity from the text background option.
            int bg = (int) (Minecraft.m_91087_().f_91066_.m_92141_(0.25F) * 255.0F) << 24;
            int nameColor = ko ? 0xFFFF7A7A : 0xFFFFFFFF;
            // The name row sits at y = -10, above the anchor. The title and HP bar sit below it.
            font.m_272077_(name, -font.m_92852_(name) / 2.0F, -10.0F, nameColor, false, m, buffers,
                    Font.DisplayMode.NORMAL, bg, light);
            // Need-state marks ride the name tag.
            WorkerSpeech.needIcons(entity, m, buffers, -font.m_92852_(name) / 2.0F, -9.5F,
                    Minecraft.m_91087_().m_91296_());

            // Status strip: job title (muted) above a thin HP bar.
            String title = entity.getTitle();
            if (!title.isEmpty()) {
                // Either a plain key, or "key|argument" formatted through the worker_title key.
                int bar = title.indexOf('|');
                // A '|' at index 0 fails bar > 0, so the whole title is used as a plain key.
                // "key|2" fills worker_title with the translated key and "2".
                Component t = bar > 0
                        ? Component.m_237110_("evsatec.gw.ui.worker_title",
                                new Object[]{Component.m_237115_(title.substring(0, bar)), title.substring(bar + 1)})
                        : Component.m_237115_(title);
                pose.m_85836_();
                // The nested push scales only the title to 75 %. The HP bar below uses the outer,
                // unscaled matrix m.
                pose.m_85841_(0.75F, 0.75F, 0.75F);
                Matrix4f m2 = pose.m_85850_().m_252922_();
                font.m_272077_(t, -font.m_92852_(t) / 2.0F, 1.0F, ko ? 0xFFFF9A9A : 0xFF9FE8FF,
                        false, m2, buffers, Font.DisplayMode.NORMAL, 0, light);
                pose.m_85849_();
            }
            float hp = entity.getHpFraction();
            float w = 24.0F;                         // GUI px before scale
            // 9 px clears the 0.75-scaled title line. Without a title, the bar takes the title's
            // row.
            float by = title.isEmpty() ? 0.0F : 9.0F;  // bar row, below the title when there is one
            VertexConsumer vc = buffers.m_6299_(RenderType.m_269166_());
            // The border extends 1 px beyond the bar on each side and 1 px above and below it.
            quad(vc, m, -w / 2 - 1.0F, by - 1, w / 2 + 1.0F, by + 2, 0.01F, 0xA0000000); // dark border
            // Below 35 % the bar is red, below 70 % yellow, otherwise green.
            int color = hp < 0.35F ? 0xFFFF5A5A : hp < 0.7F ? 0xFFFFD54A : 0xFF7CFC72;
            // The fill is w × hp wide, so half HP gives 12 px. A zero fraction draws no fill.
            if (hp > 0) quad(vc, m, -w / 2, by, -w / 2 + w * hp, by + 1, 0.0F, color);
        } finally {
            pose.m_85849_();
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1, float z, int argb) {
        float a = ((argb >>> 24) & 0xFF) / 255.0F;
        float r = ((argb >> 16) & 0xFF) / 255.0F;
        float g = ((argb >> 8) & 0xFF) / 255.0F;
        float b = (argb & 0xFF) / 255.0F;
        vc.m_252986_(m, x0, y0, z).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x0, y1, z).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x1, y1, z).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x1, y0, z).m_85950_(r, g, b, a).m_5752_();
    }
}
