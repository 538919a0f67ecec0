package com.evsatec.client.claims;

import com.evsatec.EvsaTec;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Terrain view for {@link ClaimMapScreen}: rasterises chunks the client has
 * loaded into a 32x32 ring of 16x16-texel tiles (one per chunk) inside a
 * single 512x512 dynamic texture, and draws those tiles as textured quads.
 */
final class ClaimTerrain {

    /** Tiles per texture axis (one tile per chunk). */
    static final int SLOTS = 32;
    /** Texture size in texels. */
    static final int SIZE = 512;
    private static final ResourceLocation TEXTURE = EvsaTec.id("dynamic/claims_terrain");

    /**
     * A resident tile older than 30 s is queued again. A failed capture waits 2 s before want may
     * queue it again.
     */
    private static final long STALE_MS = 30_000;
    private static final long RETRY_MS = 2_000;

    private static @Nullable DynamicTexture texture;
    /** Chunk key currently resident in each slot; {@link Long#MIN_VALUE} = empty. */
    private static final long[] SLOT_CHUNK = new long[SLOTS * SLOTS];
    /**
     * Capture time per slot, on the same clock as the now passed to want and process.
     */
    private static final long[] SLOT_TIME = new long[SLOTS * SLOTS];
    /**
     * Insertion-ordered and duplicate-free: wanting a chunk that is already queued keeps its
     * place. process takes from the front.
     */
    private static final LongLinkedOpenHashSet QUEUE = new LongLinkedOpenHashSet();
    /** Chunks whose last capture failed (unloaded) -> earliest retry time. */
    private static final Long2LongOpenHashMap RETRY = new Long2LongOpenHashMap();
    /**
     * Compared by identity in checkLevel, so any new level object counts as a change.
     */
    private static @Nullable ClientLevel level;
    private static boolean dirty;

    static {
        Arrays.fill(SLOT_CHUNK, Long.MIN_VALUE);
    }

    private ClaimTerrain() {}

    /**
     * Chunks 32 apart share a slot, and floorMod keeps negatives in range. Example: (-1, 33) gives
     * 31 + 1*32 = 63.
     */
    private static int slot(final int cx, final int cz) {
        return Math.floorMod(cx, SLOTS) + Math.floorMod(cz, SLOTS) * SLOTS;
    }

    private static void ensure() {
        if (texture != null) return;
        // Created lazily, once. The fill makes empty slots show the same backdrop that paint uses
        // for all-air columns.
        final DynamicTexture tex = new DynamicTexture(SIZE, SIZE, true);
        final NativeImage img = tex.m_117991_();
        if (img != null) img.m_84997_(0, 0, SIZE, SIZE, 0xFF1A1414); // dark backdrop, no holes
        Minecraft.m_91087_().m_91097_().m_118495_(TEXTURE, tex);
        texture = tex;
        // A fresh texture holds no tiles, so every slot is marked empty.
        Arrays.fill(SLOT_CHUNK, Long.MIN_VALUE);
        dirty = true;
    }

    /** Drops all tiles when {@code current} is a different world than last seen. */
    static void checkLevel(final @Nullable ClientLevel current) {
        if (current == level) return;
        level = current;
        reset();
    }

    /**
     * Forgets tiles and pending work but leaves the texels. Old pixels remain, yet ready() reports
     * them absent.
     */
    static void reset() {
        Arrays.fill(SLOT_CHUNK, Long.MIN_VALUE);
        QUEUE.clear();
        RETRY.clear();
    }

    static void release() {
        reset();
        level = null;
        if (texture != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(TEXTURE);
            texture = null;
        }
    }

    /** True while the tile for this chunk is held in its slot. */
    static boolean ready(final int cx, final int cz) {
        // The key check is needed because a slot may hold a different chunk 32 away.
        return texture != null && SLOT_CHUNK[slot(cx, cz)] == ChunkPos.m_45589_(cx, cz);
    }

    /** Queues a chunk for (re)capture, skipping resident fresh tiles and fresh failures. */
    static void want(final int cx, final int cz, final long now) {
        final long key = ChunkPos.m_45589_(cx, cz);
        final int s = slot(cx, cz);
        // Example: a tile captured at 10,000 ms is skipped up to 39,999 and queued again from
        // 40,000.
        if (SLOT_CHUNK[s] == key && now - SLOT_TIME[s] < STALE_MS) return;
        // A chunk with no entry reads as 0, so only a retry time still in the future blocks it.
        if (RETRY.get(key) > now) return;
        QUEUE.add(key);
    }

    /**
     * Captures up to {@code budget} queued tiles. Reads only chunks the client
     * already has — never loads or generates.
     */
    static void process(final int budget, final long now) {
        final Minecraft mc = Minecraft.m_91087_();
        final ClientLevel lvl = mc.f_91073_;
        if (lvl == null) return;
        checkLevel(lvl);
        ensure();
        final DynamicTexture tex = texture;
        final NativeImage img = tex == null ? null : tex.m_117991_();
        if (img == null) return;
        final int playerY = mc.f_91074_ != null ? mc.f_91074_.m_146904_() : lvl.m_5736_();

        int left = budget;
        // Captures at most budget tiles; a budget of 0 or less captures nothing.
        while (left-- > 0 && !QUEUE.isEmpty()) {
            final long key = QUEUE.removeFirstLong();
            // A failed chunk leaves the queue and comes back only through a later want after the
            // retry time.
            if (!paint(lvl, img, ChunkPos.m_45592_(key), ChunkPos.m_45602_(key), playerY, now)) {
                RETRY.put(key, now + RETRY_MS);
            }
        }
        // Clearing the map lets every failed chunk be retried at once.
        if (RETRY.size() > 4096) RETRY.clear(); // safety valve
        // One texture update after all tiles, not one per tile.
        if (dirty) {
            tex.m_117985_();
            dirty = false;
        }
    }

    /** Rasterises one chunk into its slot; false when the chunk is unavailable. */
    private static boolean paint(final ClientLevel lvl, final NativeImage img, final int cx,
                                 final int cz, final int playerY, final long now) {
        final LevelChunk chunk = lvl.m_7726_().m_7131_(cx, cz);
        if (chunk == null) return false;
        final int s = slot(cx, cz);
        // Texel columns follow block x, rows follow block z.
        final int ox = Math.floorMod(cx, SLOTS) * 16;
        final int oz = Math.floorMod(cz, SLOTS) * 16;
        final int minY = lvl.m_141937_();
        final boolean ceiling = lvl.m_6042_().f_63856_();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final int[] north = new int[16];

        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                final int wx = (cx << 4) + lx;
                final int wz = (cz << 4) + lz;
                // With ceiling set, the scan starts 6 above the player, capped one below the top,
                // instead of at the surface height. Example: playerY 40 starts at 46.
                int y = ceiling
                        ? floorUnderCeiling(chunk, pos, wx, wz, Math.min(lvl.m_151558_() - 1, playerY + 6), minY)
                        : chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, lx, lz);

                MapColor color = MapColor.f_283808_;
                int steps = 0;
                // At most 24 blocks are examined; a taller empty column stays backdrop.
                while (y >= minY && steps++ < 24) {
                    pos.m_122178_(wx, y, wz);
                    final BlockState state = chunk.m_8055_(pos);
                    color = state.m_284242_(lvl, pos);
                    if (color != MapColor.f_283808_) break;
                    y--;
                }

                final int abgr;
                if (color == MapColor.f_283808_) {
                    abgr = 0xFF1A1414; // nothing but air: backdrop
                } else if (color == MapColor.f_283864_) {
                    // Water: shade deeper as the water gets deeper.
                    int depth = 0;
                    pos.m_122178_(wx, y - 1, wz);
                    while (depth < 10 && pos.m_123342_() >= minY
                            && chunk.m_8055_(pos).m_284242_(lvl, pos) == MapColor.f_283864_) {
                        depth++;
                        pos.m_122184_(0, -1, 0);
                    }
                    // Example: depth 4 on an odd texel gives 1 - 0.18 + 0.02 = 0.84. Depth caps at
                    // 10, so the factor never drops below 0.55.
                    abgr = shade(color.f_283871_, 1.0f - depth * 0.045f + ((lx + lz) & 1) * 0.02f);
                } else {
                    // Relief: brighter where higher than the block to the
                    // north, darker where lower.
                    final int prev = lz == 0 ? y : north[lx];
                    final float f = y > prev ? 1.0f : y < prev ? 0.7f : 0.86f;
                    abgr = shade(color.f_283871_, f);
                }
                north[lx] = y;
                img.m_84988_(ox + lx, oz + lz, abgr);
            }
        }
        SLOT_CHUNK[s] = ChunkPos.m_45589_(cx, cz);
        SLOT_TIME[s] = now;
        dirty = true;
        return true;
    }

    /**
     * For dimensions with a ceiling: scans down from {@code startY} past solid
     * blocks, then past air, to find the floor below.
     */
    private static int floorUnderCeiling(final LevelChunk chunk, final BlockPos.MutableBlockPos pos,
                                         final int x, final int z, final int startY, final int minY) {
        // guard is shared by both loops: the first stops by 48 steps and the second once the total
        // passes 160. The result is the first non-air block below the shell, or minY, or wherever
        // a guard stops.
        int y = startY;
        int guard = 0;
        pos.m_122178_(x, y, z);
        while (y > minY && guard++ < 48 && !chunk.m_8055_(pos.m_142448_(y)).m_60795_()) y--; // skip ceiling shell
        while (y > minY && guard++ < 160 && chunk.m_8055_(pos.m_142448_(y)).m_60795_()) y--; // descend caves
        return y;
    }

    /** Scales an RGB colour by {@code factor} and returns it as opaque ABGR. */
    private static int shade(final int rgb, final float factor) {
        // Clamped to 0..1.1, and red goes in the low byte. Example: 0x336699 at 0.5 gives
        // 0xFF4C3319.
        final float f = Math.max(0.0f, Math.min(1.1f, factor));
        final int r = Math.min(255, (int) ((rgb >> 16 & 255) * f));
        final int g = Math.min(255, (int) ((rgb >> 8 & 255) * f));
        final int b = Math.min(255, (int) ((rgb & 255) * f));
        return 0xFF000000 | (b << 16) | (g << 8) | r;
    }

    /**
     * One frame's batch of tile quads. The buffer is started on the first
     * {@link #add} and drawn by {@link #draw()}.
     */
    static final class Batch {
        private final Matrix4f matrix;
        private @Nullable BufferBuilder buf;

        Batch(final Matrix4f matrix) {
            this.matrix = matrix;
        }

        /** Adds one chunk's tile as a quad spanning x0/y0-x1/y1. */
        void add(final int cx, final int cz, final float x0, final float y0, final float x1, final float y1) {
            // Begun lazily, so a frame with no tiles never starts a buffer and draw() does
            // nothing.
            if (buf == null) {
                buf = Tesselator.m_85913_().m_85915_();
                buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            }
            // Example: cx 3 gives u0 48/512 = 0.09375 and u1 64/512 = 0.125.
            final float u0 = Math.floorMod(cx, SLOTS) * 16 / (float) SIZE;
            final float v0 = Math.floorMod(cz, SLOTS) * 16 / (float) SIZE;
            final float u1 = u0 + 16f / SIZE, v1 = v0 + 16f / SIZE;
            buf.m_252986_(matrix, x0, y0, 0).m_7421_(u0, v0).m_5752_();
            buf.m_252986_(matrix, x0, y1, 0).m_7421_(u0, v1).m_5752_();
            buf.m_252986_(matrix, x1, y1, 0).m_7421_(u1, v1).m_5752_();
            buf.m_252986_(matrix, x1, y0, 0).m_7421_(u1, v0).m_5752_();
        }

        void draw() {
            if (buf == null) return;
            RenderSystem.setShaderTexture(0, TEXTURE);
            RenderSystem.setShader(GameRenderer::m_172817_);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            BufferUploader.m_231202_(buf.m_231175_());
            // Cleared so the same batch can begin a new buffer on its next add.
            buf = null;
        }
    }
}
