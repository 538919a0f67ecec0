package com.evsatec.client.buildings;

import com.evsatec.EvsaTec;
import com.evsatec.buildings.ShipDoorBlockEntity;
import com.evsatec.buildings.ShipFixtures;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The spacecraft's sliding doors, drawn from block atlas textures.
 *
 * <p>Two steel leaves meet in a centre seam and slide apart along the wall.</p>
 *
 * <p>The leaf faces take the leaf sprite and the rims take the edge trim.</p>
 *
 * <p>On top of that a coloured emissive pass pulses: cyan while open, red while locked. It is driven
 * by world time, so it keeps moving between ticks, and it brightens while the leaves are moving.
 * While locked, a force field covers the opening.</p>
 */
public class ShipDoorRenderer implements BlockEntityRenderer<ShipDoorBlockEntity> {

    /** Steel leaf face. */
    private static final ResourceLocation LEAF = EvsaTec.id("block/ship/door_leaf");
    /** Texture for the coloured panel pass. */
    private static final ResourceLocation GLOW = EvsaTec.id("block/ship/door_leaf_glow");
    /** Trim on the leaf rims. */
    private static final ResourceLocation EDGE = EvsaTec.id("block/ship/door_edge");
    /** Shielding field shown only while locked. */
    private static final ResourceLocation FIELD = EvsaTec.id("block/ship/force_field");

    /** Half the thickness of a leaf, in blocks. */
    private static final float T = 0.09f;

    public ShipDoorRenderer(BlockEntityRendererProvider.Context context) { }

    @Override
    public void m_6922_(ShipDoorBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffers,
                       int light, int overlay) {
        // The LOCKED lookup below depends on this being the door's state, so a state of any other
        // block draws nothing.
        BlockState st = be.m_58900_();
        Level level = be.m_58904_();
        // With no level there is nothing to sample light or time from, so nothing is drawn.
        if (level == null) return;
        if (!st.m_60713_(ShipFixtures.DOOR.get())) return;

        boolean locked = st.m_61143_(ShipFixtures.SlidingDoor.LOCKED);
        float o = be.openness(partialTick);
        // Ease the travel so the leaves come to rest softly instead of stopping dead.
        float e = o * o * (3f - 2f * o);

        Direction along = ShipDoorBlockEntity.along(st);
        // Light from the middle of the opening, so both leaves are lit alike.
        BlockPos outside = be.m_58899_().m_5484_(along, 2).m_6630_(2);
        int lit = LevelRenderer.m_109541_(level, outside);

        Function<ResourceLocation, TextureAtlasSprite> atlas =
                Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
        TextureAtlasSprite texLeaf = atlas.apply(LEAF);
        TextureAtlasSprite texGlow = atlas.apply(GLOW);
        TextureAtlasSprite texEdge = atlas.apply(EDGE);

        // Game-time driven, so the panels keep moving between ticks.
        float time = (level.m_46467_() % 24000L) + partialTick;

        // Every push here is popped at the end of the method, so the quarter turn never leaks into
        // later draws.
        ps.m_85836_();
        // Doors running along the Z axis are turned a quarter turn about the block centre.
        if (along == Direction.SOUTH) {
            // Translate, rotate, translate back, so the turn is about the block centre rather than
            // its corner; only SOUTH is turned.
            ps.m_85837_(0.5, 0, 0.5);
            ps.m_252781_(Axis.f_252436_.m_252977_(-90f));
            ps.m_85837_(-0.5, 0, -0.5);
        }

        PoseStack.Pose pose = ps.m_85850_();

        // Sliding starts after the first 8% of the eased travel and reaches 1.98 blocks per leaf.
        float travel = Mth.m_14036_((e - 0.08f) / 0.92f, 0f, 1f) * 1.98f;
        // Recess the leaves briefly as they unlatch, before they slide.
        float bulge = Mth.m_14031_(Mth.m_14036_(e / 0.16f, 0f, 1f) * (float) Math.PI) * 0.035f;

        // Leaves are drawn from the block atlas with cutout.
        VertexConsumer solid = buffers.m_6299_(RenderType.m_110458_(InventoryMenu.f_39692_));
        // Left leaf.
        leaf(solid, pose, texLeaf, texEdge, -travel, 2f - travel, false, bulge, lit, overlay);
        // Right leaf.
        leaf(solid, pose, texLeaf, texEdge, 2f + travel, 4f + travel, true, bulge, lit, overlay);

        // Coloured emissive grid, on both faces of each leaf.
        VertexConsumer emit = buffers.m_6299_(RenderType.m_234338_(InventoryMenu.f_39692_));
        // Ranges 0.56..1.0 with a period of about 52 ticks.
        float pulse = 0.78f + 0.22f * Mth.m_14031_(time * 0.12f);
        // Brighter while moving.
        float cycling = (o > 0.001f && o < 0.999f) ? 1f : 0f;
        // The pulse scales the colour channels while the pass alpha stays fixed at 0.95.
        float a = Math.min(1f, pulse + cycling * 0.5f);
        float r = locked ? 1.0f : 0.36f;
        float g = locked ? 0.22f : 0.95f;
        float b = locked ? 0.16f : 1.0f;
        glow(emit, pose, texGlow, -travel, 2f - travel, false, bulge, r * a, g * a, b * a, 0.95f);
        glow(emit, pose, texGlow, 2f + travel, 4f + travel, true, bulge, r * a, g * a, b * a, 0.95f);

        if (locked) {
            // Force field across the opening while locked.
            field(emit, pose, atlas.apply(FIELD), time);
        }

        ps.m_85849_();
    }

    /** One steel leaf, drawn as a closed six-face box so it has real depth. */
    private static void leaf(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite tex, TextureAtlasSprite edge,
                             float x0, float x1, boolean mirror, float bulge,
                             int light, int overlay) {
        float y0 = 0f, y1 = 4f;
        // Front and back planes around the block's middle, pulled inward by the recess.
        float zf = 0.5f + T - bulge, zb = 0.41f + bulge;

        // Mirroring swaps the U ends so the right leaf's texture reflects the left across the
        // seam.
        float ua = mirror ? tex.m_118410_() : tex.m_118409_();
        float ub = mirror ? tex.m_118409_() : tex.m_118410_();
        float vTop = tex.m_118411_(), vBot = tex.m_118412_();

        // Front and back faces, the tiling steel plating.
        quad(vc, p, x0, y0, zf, x1, y0, zf, x1, y1, zf, x0, y1, zf, ua, vBot, ub, vBot, ub, vTop, ua, vTop, 0, 0, 1, light, overlay, 1, 1, 1, 1);
        quad(vc, p, x1, y0, zb, x0, y0, zb, x0, y1, zb, x1, y1, zb, ub, vBot, ua, vBot, ua, vTop, ub, vTop, 0, 0, -1, light, overlay, 1, 1, 1, 1);

        // Rim edges all the way around, in the trim texture so the seam reads as steel.
        float eu0 = edge.m_118409_(), eu1 = edge.m_118410_(), ev0 = edge.m_118411_(), ev1 = edge.m_118412_();
        quad(vc, p, x0, y1, zf, x1, y1, zf, x1, y1, zb, x0, y1, zb, eu0, ev0, eu1, ev0, eu1, ev1, eu0, ev1, 0, 1, 0, light, overlay, 1, 1, 1, 1);
        // The bottom rim is shaded 0.6 and the side rims 0.8 in vertex colour, giving baked
        // directional shading.
        quad(vc, p, x0, y0, zb, x1, y0, zb, x1, y0, zf, x0, y0, zf, eu0, ev0, eu1, ev0, eu1, ev1, eu0, ev1, 0, -1, 0, light, overlay, 0.6f, 0.6f, 0.6f, 1);
        quad(vc, p, x0, y0, zb, x0, y0, zf, x0, y1, zf, x0, y1, zb, eu0, ev1, eu1, ev1, eu1, ev0, eu0, ev0, -1, 0, 0, light, overlay, 0.8f, 0.8f, 0.8f, 1);
        quad(vc, p, x1, y0, zf, x1, y0, zb, x1, y1, zb, x1, y1, zf, eu0, ev1, eu1, ev1, eu1, ev0, eu0, ev0, 1, 0, 0, light, overlay, 0.8f, 0.8f, 0.8f, 1);
    }

    /** Coloured pulse over the front and back leaf faces. */
    private static void glow(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite tex,
                             float x0, float x1, boolean mirror, float bulge,
                             float r, float g, float b, float a) {
        // Full-bright packed light, so the glow ignores world light.
        int full = 0xF000F0;
        // Pushed 0.002 outward from each leaf face so the glow sits just in front of the steel and
        // does not fight it for depth.
        float zf = 0.5f + T - bulge + 0.002f, zb = 0.41f + bulge - 0.002f;
        float ua = mirror ? tex.m_118410_() : tex.m_118409_();
        float ub = mirror ? tex.m_118409_() : tex.m_118410_();
        float vTop = tex.m_118411_(), vBot = tex.m_118412_();

        quad(vc, p, x0, 0, zf, x1, 0, zf, x1, 4, zf, x0, 4, zf, ua, vBot, ub, vBot, ub, vTop, ua, vTop, 0, 0, 1, full, OverlayTexture.f_118083_, r, g, b, a);
        quad(vc, p, x1, 0, zb, x0, 0, zb, x0, 4, zb, x1, 4, zb, ub, vBot, ua, vBot, ua, vTop, ub, vTop, 0, 0, -1, full, OverlayTexture.f_118083_, r, g, b, a);
    }

    /**
     * A translucent force field across the whole opening, drawn as a grid of panels on both sides of
     * the leaves.
     */
    private static void field(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite tex, float time) {
        int full = 0xF000F0;
        int ov = OverlayTexture.f_118083_;
        // Slow alpha pulse.
        float a = 0.42f + 0.12f * Mth.m_14031_(time * 0.2f);
        float u0 = tex.m_118409_(), u1 = tex.m_118410_(), v0 = tex.m_118411_(), v1 = tex.m_118412_();

        // One tiled sheet across the opening, facing both ways.
        for (int col = 0; col < FIELD_COLUMNS; col++) {
            for (int rowDam = 0; rowDam < FIELD_ROWS; rowDam++) {
                float x0 = col, x1 = col + 1f;
                float y0 = rowDam, y1 = rowDam + 1f;
                // 0.21 either side of the centre, outside both leaves and their glow.
                float zf = 0.71000004f, zb = 0.29f;
                // Each one-block panel repeats the whole sprite, so the texture tiles 4 by 4.
                quad(vc, p, x0, y0, zf, x1, y0, zf, x1, y1, zf, x0, y1, zf, u0, v1, u1, v1, u1, v0, u0, v0, 0, 0, 1, full, ov, 1.0f, 0.35f, 0.30f, a);
                // The back quad runs x1 to x0 so its winding and normal face -Z.
                quad(vc, p, x1, y0, zb, x0, y0, zb, x0, y1, zb, x1, y1, zb, u0, v1, u1, v1, u1, v0, u0, v0, 0, 0, -1, full, ov, 1.0f, 0.35f, 0.30f, a);
            }
        }
    }

    /** Columns and rows of the field grid; it spans the full four-by-four opening. */
    private static final int FIELD_COLUMNS = 4;
    /**
     * A constant, so its use in field above is fine despite the later declaration.
     */
    private static final int FIELD_ROWS = 4;

    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3,
                             float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3,
                             float nx, float ny, float nz, int light, int overlay, float r, float g, float b, float a) {
        vertex(vc, p, x0, y0, z0, u0, v0, nx, ny, nz, light, overlay, r, g, b, a);
        vertex(vc, p, x1, y1, z1, u1, v1, nx, ny, nz, light, overlay, r, g, b, a);
        vertex(vc, p, x2, y2, z2, u2, v2, nx, ny, nz, light, overlay, r, g, b, a);
        vertex(vc, p, x3, y3, z3, u3, v3, nx, ny, nz, light, overlay, r, g, b, a);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                               float u, float v, float nx, float ny, float nz,
                               int light, int overlay, float r, float g, float b, float a) {
        vc.m_252986_(p.m_252922_(), x, y, z).m_85950_(r, g, b, a).m_7421_(u, v).m_86008_(overlay)
                .m_85969_(light).m_252939_(p.m_252943_(), nx, ny, nz).m_5752_();
    }

    @Override
    public boolean m_5932_(ShipDoorBlockEntity be) { return true; }

    @Override
    public int m_142163_() { return 96; }
}
