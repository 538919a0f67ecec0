/*
 * Draws a four-block-wide, four-block-tall sliding door from its block entity's state: two leaves
 * with emissive trim, plus a pulsing red field when the door is locked. The main per-frame method
 * reads the lock flag and the eased openness, picks textures for the current dimension and turns
 * the pose for south-running doors. It then hands shared slide and inset values to leaf, glow and
 * field. Those helpers build faces through quad, and quad builds each corner through vertex, so
 * all geometry goes through one vertex path.
 */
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
 * Renders the ship's sliding door: two thick leaves that slide apart into the
 * walls, with emissive trim and a force field while the door is locked.
 */
public class ShipDoorRenderer implements BlockEntityRenderer<ShipDoorBlockEntity> {
    private static final ResourceLocation LEAF = EvsaTec.id("block/ship/door_leaf");
    private static final ResourceLocation GLOW = EvsaTec.id("block/ship/door_leaf_glow");
    private static final ResourceLocation EDGE = EvsaTec.id("block/ship/door_edge");
    private static final ResourceLocation FIELD = EvsaTec.id("block/ship/force_field");
    private static final ResourceLocation LEAF_C = EvsaTec.id("block/ship/door_leaf_corsair");
    private static final ResourceLocation GLOW_C = EvsaTec.id("block/ship/door_leaf_corsair_glow");
    private static final ResourceLocation EDGE_C = EvsaTec.id("block/ship/door_edge_corsair");
    private static final ResourceLocation ENCOUNTERS = EvsaTec.id("ship_encounters");

    /**
     * Closed leaves therefore put their faces at z = 0.59 and z = 0.41 around the mid plane z =
     * 0.5; the glow and field offsets are measured from these planes.
     */
    private static final float T = 0.09f;   // half the leaf thickness, blocks

    public ShipDoorRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    @SuppressWarnings("deprecation")
    public void m_6922_(ShipDoorBlockEntity be, float partial, PoseStack ps, MultiBufferSource buffers,
                       int light, int overlay) {
        BlockState st = be.m_58900_();
        Level level = be.m_58904_();
        // The lock-property read below needs the door's own block state, so any other state, or an
        // entity with no level, draws nothing.
        if (level == null || !st.m_60713_(ShipFixtures.DOOR.get())) return;

        boolean locked = st.m_61143_(ShipFixtures.SlidingDoor.LOCKED);
        float raw = be.openness(partial);
        // Smoothstep easing keeps 0 and 1 fixed and slows both ends of the motion, e.g. raw 0.25
        // gives 0.0625 * 2.5 = 0.156 and raw 0.5 stays 0.5.
        float open = raw * raw * (3f - 2f * raw);

        // Animation clock for the pulsing trim and field.
        float thrust = level.m_46467_() % 24000L + partial;

        Direction along = ShipDoorBlockEntity.along(st);
        // Light is sampled once, two blocks along the door and two up, which is near the middle of
        // the 4x4 door, and the same value is used for every solid face.
        BlockPos center = be.m_58899_().m_5484_(along, 2).m_6630_(2);
        int lit = LevelRenderer.m_109541_(level, center);

        Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_);
        // The encounters dimension uses its own leaf, glow and edge textures.
        boolean corsair = ENCOUNTERS.equals(level.m_46472_().m_135782_());
        // Each of the three sprites switches on its own between the default and corsair set; the
        // force-field sprite is shared by both.
        TextureAtlasSprite leafSprite = atlas.apply(corsair ? LEAF_C : LEAF);
        TextureAtlasSprite glowSprite = atlas.apply(corsair ? GLOW_C : GLOW);
        TextureAtlasSprite edge = atlas.apply(corsair ? EDGE_C : EDGE);

        // Pushed here and popped at the end, so the south rotation does not leak into later
        // renderers.
        ps.m_85836_();
        if (along == Direction.SOUTH) {
            // South-facing doors reuse the same geometry turned a quarter turn about the block centre.
            ps.m_85837_(0.5, 0.0, 0.5);
            // The rotation is -90 degrees about Y, applied between moves to and from (0.5, 0, 0.5)
            // so it pivots on the block centre and not on its corner.
            ps.m_252781_(Axis.f_252436_.m_252977_(-90));
            ps.m_85837_(-0.5, 0.0, -0.5);
        }
        PoseStack.Pose local = ps.m_85850_();

        // The leaves hold still for the first 8% of the opening, then slide almost two blocks.
        float drop = Mth.m_14036_((open - 0.08f) / 0.92f, 0f, 1f) * 1.98f;
        // Early in the opening the leaves briefly pull in from both faces.
        float boss = Mth.m_14031_(Mth.m_14036_(open / 0.16f, 0f, 1f) * 3.1415927f) * 0.035f;

        // Two leaves, each two blocks wide, sliding apart along X.
        VertexConsumer solid = buffers.m_6299_(RenderType.m_110458_(InventoryMenu.f_39692_));
        // Closed (drop 0) the leaves span 0..2 and 2..4 and meet at x = 2. Fully open (drop 1.98)
        // they span -1.98..0.02 and 3.98..5.98, so each still overlaps the 4-wide opening by 0.02.
        // At open 0.54 the drop is (0.46 / 0.92) * 1.98 = 0.99.
        leaf(solid, local, leafSprite, edge, -drop, 2f - drop, false, boss, lit, overlay);
        leaf(solid, local, leafSprite, edge, 2f + drop, 4f + drop, true, boss, lit, overlay);

        // Emissive trim on both faces; it pulses, and brightens while the door is moving.
        VertexConsumer emit = buffers.m_6299_(RenderType.m_234338_(InventoryMenu.f_39692_));
        // Trim brightness swings about 0.78 with amplitude 0.22 as the animation clock runs.
        float breath = 0.78f + 0.22f * Mth.m_14031_(thrust * 0.12f);
        float travel = open > 0.001f && open < 0.999f ? 1f : 0f;
        // Moving adds 0.5 and the result is capped at 1, e.g. breath 0.7 while moving gives min(1,
        // 1.2) = 1, so a moving door's trim sits at full strength. Thresholds of 0.001 and 0.999
        // treat nearly closed or nearly open as still.
        float power = Math.min(1.0f, breath + travel * 0.50f);
        // Locked doors glow red; unlocked ones cyan, or amber in the encounters dimension.
        float heat = locked || corsair ? 1f : 0.36f;
        // The resulting base colours are (1, 0.22, 0.16) when locked, (1, 0.52, 0.18) when
        // unlocked in the encounters dimension and (0.36, 0.95, 1) otherwise, all scaled by power.
        float grader = locked ? 0.22f : (corsair ? 0.52f : 0.95f);
        float blue = locked ? 0.16f : (corsair ? 0.18f : 1f);
        // The trim uses the same spans, mirror flag and inset as the solid leaves, so it slides
        // and pulls in with them.
        glow(emit, local, glowSprite, -drop, 2f - drop, false, boss, heat * power, grader * power, blue * power, 0.95f);
        glow(emit, local, glowSprite, 2f + drop, 4f + drop, true, boss, heat * power, grader * power, blue * power, 0.95f);

        // The field is drawn at a fixed place and ignores drop, so it covers the whole 4x4
        // opening.
        if (locked) field(emit, local, atlas.apply(FIELD), thrust);
        ps.m_85849_();
    }

    // Local space: door corner at the origin; leaves span X and face along ±Z.
    private static void leaf(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite tex, TextureAtlasSprite edge,
                             float x0, float x1, boolean mirror, float boss, int light, int overlay) {
        float y0 = 0f, y1 = 4f;
        // Boss moves both faces toward z = 0.5, thinning the leaf from 0.18 to 0.11 at its peak
        // inset of 0.035.
        float zf = (0.5f + T) - boss, zb = (0.5f - T) + boss;
        // Mirror swaps the U bounds, so the right leaf shows the left leaf's texture flipped.
        float ua = mirror ? tex.m_118410_() : tex.m_118409_(), ub = mirror ? tex.m_118409_() : tex.m_118410_();
        float vt = tex.m_118411_(), vb = tex.m_118412_();

        // Front face is wound counter-clockwise as seen from +Z, with the sprite's bottom V at y =
        // 0.
        quad(vc, p, x0, y0, zf, x1, y0, zf, x1, y1, zf, x0, y1, zf, ua, vb, ub, vb, ub, vt, ua, vt, 0, 0, 1, light, overlay, 1f, 1f, 1f, 1f);
        // Back face: reversed winding, with U swapped so the texture reads correctly from behind.
        quad(vc, p, x1, y0, zb, x0, y0, zb, x0, y1, zb, x1, y1, zb, ub, vb, ua, vb, ua, vt, ub, vt, 0, 0, -1, light, overlay, 1f, 1f, 1f, 1f);
        // The four edge strips (top, bottom and both ends) stretch the whole edge sprite over each
        // strip.
        float eu0 = edge.m_118409_(), eu1 = edge.m_118410_(), ev0 = edge.m_118411_(), ev1 = edge.m_118412_();
        quad(vc, p, x0, y1, zf, x1, y1, zf, x1, y1, zb, x0, y1, zb, eu0, ev0, eu1, ev0, eu1, ev1, eu0, ev1, 0, 1, 0, light, overlay, 1f, 1f, 1f, 1f);
        // Bottom faces are tinted 0.6 and end faces 0.8 while the top stays at 1, giving simple
        // baked shading over the single sampled light value.
        quad(vc, p, x0, y0, zb, x1, y0, zb, x1, y0, zf, x0, y0, zf, eu0, ev0, eu1, ev0, eu1, ev1, eu0, ev1, 0, -1, 0, light, overlay, 0.6f, 0.6f, 0.6f, 1f);
        quad(vc, p, x0, y0, zb, x0, y0, zf, x0, y1, zf, x0, y1, zb, eu0, ev1, eu1, ev1, eu1, ev0, eu0, ev0, -1, 0, 0, light, overlay, 0.8f, 0.8f, 0.8f, 1f);
        quad(vc, p, x1, y0, zf, x1, y0, zb, x1, y1, zb, x1, y1, zf, eu0, ev1, eu1, ev1, eu1, ev0, eu0, ev0, 1, 0, 0, light, overlay, 0.8f, 0.8f, 0.8f, 1f);
    }

    private static void glow(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite tex,
                             float x0, float x1, boolean mirror, float boss,
                             float r, float g, float b, float a) {
        // Fixed full packed light, so trim brightness never follows the world light that the solid
        // leaves use.
        int full = 0xF000F0;
        // Pushed 0.002 beyond each leaf face so the trim does not z-fight with the solid leaf
        // beneath it.
        float zf = (0.5f + T) - boss + 0.002f, zb = (0.5f - T) + boss - 0.002f;
        float ua = mirror ? tex.m_118410_() : tex.m_118409_(), ub = mirror ? tex.m_118409_() : tex.m_118410_();
        float vt = tex.m_118411_(), vb = tex.m_118412_();
        // Only the two large faces get trim; the edges stay solid.
        quad(vc, p, x0, 0, zf, x1, 0, zf, x1, 4, zf, x0, 4, zf, ua, vb, ub, vb, ub, vt, ua, vt, 0, 0, 1, full, OverlayTexture.f_118083_, r, g, b, a);
        quad(vc, p, x1, 0, zb, x0, 0, zb, x0, 4, zb, x1, 4, zb, ub, vb, ua, vb, ua, vt, ub, vt, 0, 0, -1, full, OverlayTexture.f_118083_, r, g, b, a);
    }

    private static void field(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite s, float gameTime) {
        int full = 0xF000F0, no = OverlayTexture.f_118083_;
        // Field alpha swings about 0.42 with amplitude 0.12, on a faster clock than the trim.
        float a = 0.42f + 0.12f * Mth.m_14031_(gameTime * 0.2f);
        float u0 = s.m_118409_(), u1 = s.m_118410_(), v0 = s.m_118411_(), v1 = s.m_118412_();
        // Two translucent planes across the opening, one tile per block.
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) {
            // Planes at z = 0.71 and 0.29 sit outside the closed leaf faces (0.59 and 0.41), so
            // the field stays visible in front of both sides of the door.
            float x0 = i, x1 = i + 1, y0 = j, y1 = j + 1, zf = 0.71000004f, zb = 0.29f;
            quad(vc, p, x0, y0, zf, x1, y0, zf, x1, y1, zf, x0, y1, zf, u0, v1, u1, v1, u1, v0, u0, v0, 0, 0, 1, full, no, 1f, 0.35f, 0.3f, a);
            // The back plane reverses its X order, so it faces -Z.
            quad(vc, p, x1, y0, zb, x0, y0, zb, x0, y1, zb, x1, y1, zb, u0, v1, u1, v1, u1, v0, u0, v0, 0, 0, -1, full, no, 1f, 0.35f, 0.3f, a);
        }
    }

    /**
     * Emits the four corners a, b, c, d in that order, so the argument order sets the facing.
     * Every corner shares one normal, light, overlay and colour.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float au, float av, float bu, float bv, float cu, float cv, float du, float dv,
                             float nx, float ny, float nz, int light, int overlay,
                             float r, float g, float b, float alpha) {
        vertex(vc, p, ax, ay, az, au, av, nx, ny, nz, light, overlay, r, g, b, alpha);
        vertex(vc, p, bx, by, bz, bu, bv, nx, ny, nz, light, overlay, r, g, b, alpha);
        vertex(vc, p, cx, cy, cz, cu, cv, nx, ny, nz, light, overlay, r, g, b, alpha);
        vertex(vc, p, dx, dy, dz, du, dv, nx, ny, nz, light, overlay, r, g, b, alpha);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                               float u, float v, float nx, float ny, float nz, int light, int overlay,
                               float r, float g, float b, float a) {
        // Position goes through the pose matrix and the normal through the pose's normal matrix.
        // Colour, UV, overlay and light follow in the fixed order the chain needs, before the
        // vertex is ended.
        vc.m_252986_(p.m_252922_(), x, y, z).m_85950_(r, g, b, a).m_7421_(u, v)
                .m_86008_(overlay).m_85969_(light).m_252939_(p.m_252943_(), nx, ny, nz).m_5752_();
    }

    @Override
    public boolean m_5932_(ShipDoorBlockEntity be) {
        return true;   // leaves slide up to two blocks off the frame
    }

    @Override
    public int m_142163_() {
        return 96;
    }
}
