package com.evsatec.client.title;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A procedural voxel planet rendered with real Minecraft block textures.
 *
 * Each preset is a seeded spherical blob (per-kind surface rules pick a block
 * face per voxel — water, sand, snow caps, lava and magma, obsidian,
 * concrete bands, or a flying rock belt for gas planets). Only the exposed hull
 * faces are emitted, as a textured quad mesh drawn with a depth-tested
 * PoseStack, so real sprites give it Minecraft's world look.
 */
final class VoxelPlanet {
    enum Kind {
        OVERWORLD(0x66AAFF),
        NETHER(0xFF6A33),
        ICE(0xA8E4FF),
        END(0xE8E6A8),
        GAS(0xC08CFF);

        /**
         * This is the colour for the glow drawn behind the planet.
         */
        final int atmosphere;

        Kind(int atmosphere) {
            this.atmosphere = atmosphere;
        }
    }

    /** A block material: texture + a baked tint. */
    private record Mat(ResourceLocation texture, int tint) {}

    private record Face(float[] p /* 4 corners x,y,z */, float nx, float ny, float nz, int mat) {}

    private static final VoxelPlanet[] CACHE = new VoxelPlanet[Kind.values().length];
    /** Fixed light direction used for face shading. */
    private static final float LX = -0.52f, LY = -0.5f, LZ = 0.69f;

    final Kind kind;
    final int radius;
    private final Mat[] mats;
    private final List<Face> faces; // model-space faces, rotated at render time

    private VoxelPlanet(Kind kind, int radius, Mat[] mats, List<Face> faces) {
        this.kind = kind;
        this.radius = radius;
        this.mats = mats;
        this.faces = faces;
    }

    /**
     * Each kind is built on first request and then reused from CACHE.
     */
    static VoxelPlanet get(Kind kind) {
        VoxelPlanet p = CACHE[kind.ordinal()];
        if (p == null) {
            p = build(kind);
            CACHE[kind.ordinal()] = p;
        }
        return p;
    }

    private static Mat mat(String block, int tint) {
        return new Mat(new ResourceLocation("minecraft", "block/" + block), tint);
    }

    /**
     * Array order is the index that pick and the belt return, so reordering entries repaints the
     * planet.
     */
    private static Mat[] materials(Kind kind) {
        return switch (kind) {
            case OVERWORLD -> new Mat[] {
                    mat("grass_block_top", 0x7DBA4A), mat("water_still", 0x3F76E4), mat("sand", 0xFFFFFF),
                    mat("snow", 0xFFFFFF), mat("moss_block", 0xFFFFFF), mat("stone", 0xFFFFFF) };
            case NETHER -> new Mat[] {
                    mat("netherrack", 0xFFFFFF), mat("lava_still", 0xFFFFFF), mat("magma", 0xFFFFFF),
                    mat("nether_gold_ore", 0xFFFFFF), mat("crimson_nylium", 0xFFFFFF), mat("soul_sand", 0xFFFFFF) };
            case ICE -> new Mat[] {
                    mat("snow", 0xFFFFFF), mat("packed_ice", 0xFFFFFF), mat("blue_ice", 0xFFFFFF),
                    mat("ice", 0xFFFFFF), mat("powder_snow", 0xFFFFFF), mat("calcite", 0xFFFFFF) };
            case END -> new Mat[] {
                    mat("end_stone", 0xFFFFFF), mat("purpur_block", 0xFFFFFF), mat("obsidian", 0xFFFFFF),
                    mat("end_stone_bricks", 0xFFFFFF), mat("crying_obsidian", 0xFFFFFF), mat("purpur_pillar", 0xFFFFFF) };
            case GAS -> new Mat[] {
                    mat("purple_concrete", 0xFFFFFF), mat("magenta_concrete", 0xFFFFFF), mat("pink_concrete", 0xFFFFFF),
                    mat("purple_terracotta", 0xFFFFFF), mat("amethyst_block", 0xFFFFFF), mat("purpur_block", 0xFFFFFF) };
        };
    }

    /** Deterministic smooth noise (sum of offset sines) -> roughly [-1, 1]. */
    private static float noise(float x, float y, float z, float[] o) {
        // The weights sum to 1.27, so the value can reach about ±1.27. The pick thresholds are
        // tuned against this.
        return (float) (Math.sin(x * 0.55 + o[0]) * Math.cos(y * 0.60 + o[1]) * 0.5
                + Math.sin(y * 0.47 + z * 0.52 + o[2]) * 0.35
                + Math.cos(z * 0.71 - x * 0.33 + o[3]) * 0.30
                + Math.sin((x + y + z) * 1.3 + o[4]) * 0.12);
    }

    /** Surface rule: material index for a voxel inside the hull. */
    private static int pick(Kind kind, int x, int y, int z, int r, float n, Random rnd) {
        float lat = Math.abs(y) / (float) r; // latitude 0..1
        switch (kind) {
            case OVERWORLD: {
                // both poles cap with snow
                if (lat > 0.86f) return 3; // snow
                // This branch draws from rnd only when n is positive, so it shifts the random
                // sequence for every voxel after it.
                if (n > 0.0f) return rnd.nextInt(9) == 0 ? 4 /* moss */
                        : (n > 0.55f && rnd.nextInt(3) == 0 ? 5 : 0); // stone hills / grass
                if (n > -0.08f) return 2; // sand shore
                return 1; // water
            }
            case NETHER: {
                if (n < -0.32f) return 1; // lava sea
                if (n < -0.22f) return 2; // magma crust rim
                if (n > 0.45f) return 4; // crimson nylium
                if (rnd.nextInt(14) == 0) return 3; // gold ore veins
                return rnd.nextInt(11) == 0 ? 5 : 0; // soul sand patches / netherrack
            }
            case ICE: {
                if (n > 0.30f) return 0; // snow
                if (n > 0.0f) return rnd.nextInt(6) == 0 ? 4 : 1; // powder snow / packed ice
                if (n > -0.30f) return 3; // ice
                return 2; // blue ice
            }
            case END: {
                if (n > 0.50f) return 1; // purpur
                if (n < -0.45f) return rnd.nextInt(5) == 0 ? 4 : 2; // crying obsidian / obsidian
                return rnd.nextInt(9) == 0 ? 3 : 0; // bricks / stone
            }
            default: { // GAS giant: horizontal bands
                float band = y + n * 1.6f;
                // floorMod keeps the band in 0..3 for negative y. These are the first four GAS
                // materials; the belt uses 4 and 5.
                int b = Math.floorMod(Math.round(band * 0.9f), 4);
                return b; // four band materials (purple / magenta / pink / terracotta)
            }
        }
    }

    private static VoxelPlanet build(Kind kind) {
        int r = switch (kind) {
            case OVERWORLD -> 8;
            case GAS -> 6;
            default -> 5;
        };
        boolean ring = kind == Kind.GAS;
        // GAS needs room for the rock belt: r 6 gives ext round(12.9) = 13, which covers the
        // belt's outer edge at 12.6. Other kinds get one spare cell around the sphere.
        int ext = ring ? Math.round(r * 2.15f) : r + 1;
        int n = ext * 2 + 1;
        byte[] grid = new byte[n * n * n]; // 0 = air, else mat+1
        // The seed is fixed per kind, so each planet comes out identical on every launch. Random
        // draws run in loop order and depend on noise thresholds, so changing any rule or
        // threshold reshuffles every later voxel.
        long seed = kind.ordinal() * 7919L + 17L;
        Random rnd = new Random(seed);
        float[] o = new float[5];
        for (int i = 0; i < o.length; i++) o[i] = rnd.nextFloat() * 6.28f;

        for (int x = -ext; x <= ext; x++) {
            for (int y = -ext; y <= ext; y++) {
                for (int z = -ext; z <= ext; z++) {
                    float d = (float) Math.sqrt(x * x + y * y + z * z);
                    int m = -1;
                    // The 0.35 slack rounds the hull outward so surface voxels at integer distance
                    // r are kept.
                    if (d <= r + 0.35f) {
                        m = pick(kind, x, y, z, r, noise(x, y, z, o), rnd);
                    } else if (ring && y == 0) {
                        float dr = (float) Math.sqrt(x * x + z * z);
                        if (dr >= r * 1.5f && dr <= r * 2.1f && rnd.nextInt(6) != 0) {
                            m = rnd.nextInt(4) == 0 ? 5 : 4; // rock belt chunks
                        }
                    }
                    // Cells store material index plus one, so 0 always means air. Layout is
                    // x-major: OVERWORLD has ext 9, so n is 19 and the grid is 6859 bytes.
                    if (m >= 0) grid[((x + ext) * n + (y + ext)) * n + (z + ext)] = (byte) (m + 1);
                }
            }
        }

        List<Face> faces = new ArrayList<>();
        int[][] dirs = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int x = -ext; x <= ext; x++) {
            for (int y = -ext; y <= ext; y++) {
                for (int z = -ext; z <= ext; z++) {
                    int v = grid[((x + ext) * n + (y + ext)) * n + (z + ext)];
                    if (v == 0) continue;
                    for (int[] d : dirs) {
                        int ax = x + d[0], ay = y + d[1], az = z + d[2];
                        boolean inside = Math.abs(ax) <= ext && Math.abs(ay) <= ext && Math.abs(az) <= ext;
                        // A face is emitted only where the neighbour is air or outside the grid,
                        // so buried faces between solid voxels are dropped.
                        if (inside && grid[((ax + ext) * n + (ay + ext)) * n + (az + ext)] != 0) continue;
                        faces.add(face(x, y, z, d, v - 1));
                    }
                }
            }
        }
        return new VoxelPlanet(kind, r, materials(kind), faces);
    }

    /** A unit quad, corners in (u,v) winding u0v0,u0v1,u1v1,u1v0. */
    private static Face face(int x, int y, int z, int[] d, int mat) {
        // The quad centre sits half a unit from the voxel centre along d.
        float cx = x + d[0] * 0.5f, cy = y + d[1] * 0.5f, cz = z + d[2] * 0.5f;
        // u/v axes lying in the face plane
        float[] ua, va;
        // Opposite faces share the same u/v axes and therefore the same winding. Back-face culling
        // is done by normal in render, not by GL.
        if (d[0] != 0) { ua = new float[] {0, 0, 1}; va = new float[] {0, 1, 0}; }
        else if (d[1] != 0) { ua = new float[] {1, 0, 0}; va = new float[] {0, 0, 1}; }
        else { ua = new float[] {1, 0, 0}; va = new float[] {0, 1, 0}; }
        float[] p = new float[12];
        float[][] corners = {{-0.5f, -0.5f}, {-0.5f, 0.5f}, {0.5f, 0.5f}, {0.5f, -0.5f}};
        for (int i = 0; i < 4; i++) {
            float u = corners[i][0], v = corners[i][1];
            p[i * 3] = cx + ua[0] * u + va[0] * v;
            p[i * 3 + 1] = cy + ua[1] * u + va[1] * v;
            p[i * 3 + 2] = cz + ua[2] * u + va[2] * v;
        }
        return new Face(p, d[0], d[1], d[2], mat);
    }

    /**
     * Renders the spinning textured planet at a screen position.
     *
     * @param sizePx  on-screen diameter in pixels
     * @param spin    Y-axis spin in degrees
     * @param tilt    Z-axis tilt in degrees
     * @param alpha   overall opacity
     */
    void render(GuiGraphics g, float cx, float cy, float sizePx, float spin, float tilt, float alpha) {
        if (alpha <= 0.01f || sizePx < 1) return;
        Minecraft mc = Minecraft.m_91087_();
        Function<ResourceLocation, TextureAtlasSprite> atlas = mc.m_91258_(InventoryMenu.f_39692_);
        TextureAtlasSprite[] sprites = new TextureAtlasSprite[mats.length];
        // Sprites are looked up once per material on each render call, not once per face.
        for (int i = 0; i < sprites.length; i++) sprites[i] = atlas.apply(mats[i].texture());

        TitleArt.glow(g, cx, cy, sizePx * 1.55f, kind.atmosphere, 0.22f * alpha);

        g.m_280262_(); // commit 2D draw calls before our own GPU programs
        // Scale maps the outer voxel edge (radius + 0.5) to half of sizePx. For OVERWORLD at 170
        // px, k = 85 / 8.5 = 10 px per voxel. The GAS belt extends past sizePx.
        float k = (sizePx / 2f) / (radius + 0.5f);
        Quaternionf q = new Quaternionf()
                .rotateZ((float) Math.toRadians(tilt))
                .rotateX((float) Math.toRadians(-22.0))
                .rotateY((float) Math.toRadians(spin));

        PoseStack p = g.m_280168_();
        p.m_85836_();
        p.m_252880_(cx, cy, 400f);
        p.m_85841_(k, k, k);
        p.m_252781_(q);
        Matrix4f m = p.m_85850_().m_252922_();

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        if (alpha < 1.0f) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        } else {
            RenderSystem.disableBlend();
        }
        // Culling stays off because quad winding does not follow the face normal.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, InventoryMenu.f_39692_);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        Vector3f nrm = new Vector3f();
        // Alpha is clamped to 0..255, so alpha 0.5 gives 127.
        int al = Math.max(0, Math.min(255, (int) (alpha * 255f)));
        for (Face f : faces) {
            nrm.set(f.nx(), f.ny(), f.nz());
            q.transform(nrm); // unit direction of the rotated normal
            // The small negative margin keeps faces that are nearly edge-on, so the silhouette
            // does not show gaps.
            if (nrm.z < -0.02f) continue; // back-facing: hidden behind the planet
            // Lambert shading against the fixed light direction
            float dot = nrm.x * LX + nrm.y * LY + nrm.z * LZ;
            // Light ranges from 0.40 to 1.0. For example, dot 0.5 gives 0.70, and a white tint
            // becomes 178 per channel.
            float light = 0.40f + 0.60f * Math.max(0f, dot);
            Mat mt = mats[f.mat()];
            TextureAtlasSprite sp = sprites[f.mat()];
            int rr = (int) (((mt.tint() >> 16) & 0xFF) * light);
            int gg = (int) (((mt.tint() >> 8) & 0xFF) * light);
            int bb = (int) ((mt.tint() & 0xFF) * light);
            float[] c = f.p();
            // These four vertices must keep the corner order built in face(), or the sprite comes
            // out mirrored or scrambled on the quad.
            b.m_252986_(m, c[0], c[1], c[2]).m_7421_(sp.m_118409_(), sp.m_118411_()).m_6122_(rr, gg, bb, al).m_5752_();
            b.m_252986_(m, c[3], c[4], c[5]).m_7421_(sp.m_118409_(), sp.m_118412_()).m_6122_(rr, gg, bb, al).m_5752_();
            b.m_252986_(m, c[6], c[7], c[8]).m_7421_(sp.m_118410_(), sp.m_118412_()).m_6122_(rr, gg, bb, al).m_5752_();
            b.m_252986_(m, c[9], c[10], c[11]).m_7421_(sp.m_118410_(), sp.m_118411_()).m_6122_(rr, gg, bb, al).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
        p.m_85849_();

        // The planet wrote depth near z 400. Clearing depth here stops that from hiding GUI drawn
        // afterwards.
        RenderSystem.clear(256 /* depth buffer bit */, Minecraft.f_91002_);
        RenderSystem.enableCull();
        // Blend is always left enabled on exit, whatever its state was before the call.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }
}
