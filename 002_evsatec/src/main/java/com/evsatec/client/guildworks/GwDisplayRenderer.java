/*
 * Draws floating information above guild-works display block entities, using the compound tag that
 * each one syncs. Zone cores get a bobbing, camera-facing label with name, level and worker count,
 * an optional status line and, for producing types, a fill bar. Stations other than terminals get
 * their item spinning above them, plus a progress bar and a cooking label when a worker is
 * present. Labels are hidden beyond a distance and while the GUI is hidden. Item stacks are
 * decoded once per tag change and cached by packed block position.
 */
package com.evsatec.client.guildworks;

import com.evsatec.guildworks.GwDisplayBlockEntity;
import com.evsatec.guildworks.GwStationBlock;
import com.evsatec.guildworks.ZoneCoreBlock;
import com.evsatec.guildworks.ZoneType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class GwDisplayRenderer implements BlockEntityRenderer<GwDisplayBlockEntity> {

    /**
     * Measured in blocks and compared as a squared distance (576), so no square root is needed.
     */
    private static final double LABEL_RANGE = 24.0;

    // Decoded item stacks per block position, rebuilt when the synced tag changes.
    private final Map<Long, CachedItem> items = new HashMap<>();

    /**
     * Keeps the tag the stack was built from, so a changed sync is detected by tag equality.
     */
    private record CachedItem(CompoundTag tag, ItemStack stack) {}

    public GwDisplayRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void m_6922_(GwDisplayBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        if (be.m_58904_() == null) return;
        Block block = be.m_58900_().m_60734_();
        CompoundTag d = be.display();
        // An empty display tag draws nothing for either block kind.
        if (d.m_128456_()) return;
        if (block instanceof ZoneCoreBlock core) {
            zone(be, core.type(), d, partialTick, pose, buffers);
        } else if (block instanceof GwStationBlock st
                && st.kind() != GwStationBlock.Kind.TERMINAL) {
            station(be, st, d, partialTick, pose, buffers, light);
        }
    }

    private void zone(GwDisplayBlockEntity be, ZoneType type, CompoundTag d, float partialTick,
                      PoseStack pose, MultiBufferSource buffers) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        if (cam.m_82557_(Vec3.m_82512_(be.m_58899_())) > LABEL_RANGE * LABEL_RANGE) return;
        if (mc.f_91066_.f_92062_) return;

        // Game time plus the partial tick gives smooth motion between ticks.
        double time = be.m_58904_().m_46467_() + (double) partialTick;

        // The stored color is RGB, and OR-ing in 0xFF000000 forces full alpha, so 0x3366FF becomes
        // 0xFF3366FF. Without a color key, the zone type's own color is used.
        int color = d.m_128441_("color") ? 0xFF000000 | d.m_128451_("color") : type.color();
        String label = d.m_128461_("label");
        // A non-empty label is used as a translation key. Otherwise the type's name key is used.
        Component name = label.isEmpty() ? Component.m_237115_(type.nameKey())
                : Component.m_237115_(label);
        Component info = Component.m_237110_("evsatec.gw.ui.label.info",
                d.m_128451_("level"), d.m_128451_("workers"));
        // Clamped to 0..1 so the bar never overruns its background.
        float fill = Math.max(0F, Math.min(1F, d.m_128457_("fill")));
        Component status = null;
        // Tag type 8 is a string. A missing, non-string or empty status shows no line.
        if (d.m_128435_("status") == 8 && !d.m_128461_("status").isEmpty())
            status = Component.m_237115_(d.m_128461_("status"));

        pose.m_85836_();
        try {
            // Bobs 0.04 blocks around 1.75 above the block, with one cycle every 2π·20 ≈ 126
            // ticks.
            pose.m_85837_(0.5D, 1.75D + Math.sin(time / 20F) * 0.04D, 0.5D);
            pose.m_252781_(mc.m_91290_().m_253208_());
            // The negative X and Y scale turns the camera-facing text upright and readable, at
            // 0.022 blocks per font pixel.
            pose.m_85841_(-0.022F, -0.022F, 0.022F);
            Matrix4f m = pose.m_85850_().m_252922_();
            Font font = mc.f_91062_;
            int bg = 0x80101018;
            // Full-bright packed light, so the text reads the same in the dark.
            int light = 15728880;

            // Each line is centred by shifting it left by half its width.
            font.m_272077_(name, -font.m_92852_(name) / 2F, -20F, color,
                    false, m, buffers, Font.DisplayMode.NORMAL, bg, light);
            font.m_272077_(info, -font.m_92852_(info) / 2F, -9F, 0xFFE8E8F0,
                    false, m, buffers, Font.DisplayMode.NORMAL, bg, light);
            int statusColor = d.m_128441_("statusColor")
                    ? 0xFF000000 | d.m_128451_("statusColor") : 0xFFFFD54A;
            if (status != null) {
                font.m_272077_(status, -font.m_92852_(status) / 2F, 6F, statusColor,
                        false, m, buffers, Font.DisplayMode.NORMAL, bg, light);
            }

            if (type.produces()) {
                float w = 40F;
                VertexConsumer vc = buffers.m_6299_(RenderType.m_269166_());
                // The background is 42 wide and 4 tall, set slightly behind the fill at z 0.01.
                // The fill is inset by one unit, so at fill 0.5 it spans -20 to 0.
                quad(vc, m, -w / 2F - 1F, 0F, w / 2F + 1F, 4F, 0.01F, 0xB0000000);
                // Above 90% full, the bar turns red.
                int fc = fill > 0.9F ? 0xFFFF5A5A : color;
                if (fill > 0F) {
                    quad(vc, m, -w / 2F, 1F, -w / 2F + w * fill, 3F, 0F, fc);
                }
            }
        } finally {
            // The finally block keeps the pose stack balanced even if drawing throws.
            pose.m_85849_();
        }
    }

    private void station(GwDisplayBlockEntity be, GwStationBlock st,
                         CompoundTag d, float partialTick, PoseStack pose,
                         MultiBufferSource buffers, int light) {
        // Tag type 10 is a compound. Without an item compound, the station draws nothing, not even
        // its progress bar.
        if (!d.m_128425_("item", 10)) return;

        long key = be.m_58899_().m_121878_();
        CompoundTag tag = d.m_128469_("item");
        CachedItem cached = items.get(key);
        if (cached == null || !cached.tag().equals(tag)) {
            // Caches a copy of the tag, so later changes to the synced tag cannot alter the
            // comparison.
            cached = new CachedItem(tag.m_6426_(), ItemStack.m_41712_(tag));
            // Once more than 256 positions are cached, the whole map is dropped and rebuilt lazily
            // instead of evicting single entries.
            if (items.size() > 256) items.clear();
            items.put(key, cached);
        }
        ItemStack stack = cached.stack();
        if (stack.m_41619_()) return;

        Minecraft mc = Minecraft.m_91087_();
        double time = be.m_58904_().m_46467_() + (double) partialTick;
        boolean campfire = st.kind() == GwStationBlock.Kind.CAMPFIRE;
        float progress = Math.max(0F, Math.min(1F, d.m_128457_("progress")));

        pose.m_85836_();
        try {
            // Campfire items sit lower (0.62) than those on other stations (1.18), and both bob by
            // 0.03 blocks.
            pose.m_85837_(0.5D, (campfire ? 0.62D : 1.18D) + Math.sin(time / 8F) * 0.03D, 0.5D);
            // Spins 3 degrees per tick, so one full turn takes 120 ticks.
            pose.m_252781_(Axis.f_252436_.m_252977_((float) (time * 3F % 360F)));
            pose.m_85841_(0.55F, 0.55F, 0.55F);
            // The packed position, truncated to an int, is used as a per-position render seed.
            mc.m_91291_().m_269128_(stack, ItemDisplayContext.GROUND, 15728880,
                    OverlayTexture.f_118083_, pose, buffers, be.m_58904_(), (int) key);
        } finally {
            pose.m_85849_();
        }

        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // Station labels use a 12 block range (144 squared).
        if (cam.m_82557_(Vec3.m_82512_(be.m_58899_())) > 144D || mc.f_91066_.f_92062_) return;
        pose.m_85836_();
        double labelY = campfire ? 1.05D : 1.6D;
        try {
            pose.m_85837_(0.5D, labelY, 0.5D);
            pose.m_252781_(mc.m_91290_().m_253208_());
            pose.m_85841_(-0.022F, -0.022F, 0.022F);
            Matrix4f m = pose.m_85850_().m_252922_();
            float w = 26F;
            VertexConsumer vc = buffers.m_6299_(RenderType.m_269166_());
            quad(vc, m, -w / 2F - 1F, 0F, w / 2F + 1F, 4F, 0.01F, 0xB0000000);
            if (progress > 0F) {
                // An orange fill inset by one unit: at progress 0.25 it spans -13 to -6.5 within
                // the 28-wide background.
                quad(vc, m, -w / 2F, 1F, -w / 2F + w * progress, 3F, 0F, 0xFFFF9F43);
            }
            if (d.m_128471_("worker")) {
                Component c = Component.m_237115_("evsatec.gw.ui.label.cooking");
                mc.f_91062_.m_272077_(c, -mc.f_91062_.m_92852_(c) / 2F, -10F, 0xFFFFE0B0,
                        false, m, buffers, Font.DisplayMode.NORMAL, 0x80101018, 15728880);
            }
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Emits four vertices in the order (x0,y0), (x0,y1), (x1,y1), (x1,y0) with one flat color. The
     * unsigned shift keeps alpha in 0..255 even when the top bit is set.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1,
                             float z, int argb) {
        float a = (argb >>> 24 & 255) / 255f;
        float r = (argb >> 16 & 255) / 255f;
        float g = (argb >> 8 & 255) / 255f;
        float b = (argb & 255) / 255f;
        vc.m_252986_(m, x0, y0, z).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x0, y1, z).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x1, y1, z).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x1, y0, z).m_85950_(r, g, b, a).m_5752_();
    }

    @Override
    public boolean m_5932_(GwDisplayBlockEntity be) {
        // Returns true for every entity, so labels that rise above the block keep drawing while
        // the block itself is outside the view.
        return true;
    }
}
