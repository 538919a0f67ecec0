/*
 * Simulates and draws short-lived block fragments. burst spawns them up to a shared cap, with
 * random outward and upward speeds, a spin axis and a lifetime, mostly using the block found under
 * the burst point. Physics runs in the render event, not on ticks. Each AFTER_PARTICLES stage
 * measures real elapsed time and, unless the game is paused, applies gravity, drag and block
 * collisions. It then draws every fragment as a scaled, rotated block model placed relative to the
 * camera. A fragment is removed once its age reaches its life, and the whole list is cleared when
 * the level is missing or on logout.
 */
package com.evsatec.client.raid;

import com.evsatec.client.particle.ParticleFx;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Fragmentos de terreno voando e caindo com física. Não são partículas: são cubos de bloco
 * de verdade que sobem em arco, giram em torno de um eixo aleatório, quicam no chão e
 * encolhem até sumir no fim da vida.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RaidDebris {
    /**
     * Caps live fragments across all bursts, and spawns past the cap are dropped.
     */
    private static final int MAX = 320;
    /**
     * Measured in blocks per second squared, since velocities are per second and dt is in seconds.
     */
    private static final float GRAVITY = 24f;

    /**
     * Sizes are block edge lengths, angle is in radians about the unit axis, spin is in rad/s, and
     * age and life are in seconds. resting stops movement, but age keeps advancing.
     */
    private static final class Chunk {
        final BlockState state;
        double x, y, z, vx, vy, vz;
        final float size;
        final Vector3f axis;
        float angle, spin, age;
        final float life;
        boolean resting;

        Chunk(BlockState s, double x, double y, double z, double vx, double vy, double vz,
              float size, Vector3f axis, float spin, float life) {
            this.state = s; this.x = x; this.y = y; this.z = z;
            this.vx = vx; this.vy = vy; this.vz = vz;
            this.size = size; this.axis = axis; this.spin = spin; this.life = life;
        }
    }

    private static final List<Chunk> CHUNKS = new ArrayList<>();
    /**
     * A value of 0 means no earlier frame, so the first step gets dt 0.
     */
    private static long lastNs;

    private RaidDebris() {}

    /**
     * count is clamped to 1..80 and halved (at least 1) in reduced mode, and minimal mode spawns
     * nothing. power is clamped to 0.2..4 and scales speed and size. With p = 1, horizontal speed
     * is 2–6.5, upward speed is 3.5–9, and size is (0.10–0.36) × 1.05. The size factor stops
     * growing at p = 2 (×1.3).
     */
    public static void burst(double x, double y, double z, int count, float power) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || ParticleFx.minimal()) return;
        int n = Mth.m_14045_(count, 1, 80);
        if (ParticleFx.reduced()) n = Math.max(1, n / 2);
        RandomSource r = level.m_213780_();
        BlockState ground = groundState(level, x, y, z);
        float p = Mth.m_14036_(power, 0.2f, 4f);
        for (int i = 0; i < n && CHUNKS.size() < MAX; i++) {
            double ang = r.m_188500_() * Math.PI * 2;
            double out = p * (2.0 + r.m_188500_() * 4.5);
            double up = p * (3.5 + r.m_188500_() * 5.5);
            float size = (0.10f + r.m_188501_() * 0.26f) * (0.8f + 0.25f * Math.min(2f, p));
            Vector3f axis = new Vector3f(r.m_188501_() - 0.5f, r.m_188501_() - 0.5f, r.m_188501_() - 0.5f);
            // A near-zero random axis cannot be normalized, so it falls back to vertical.
            if (axis.lengthSquared() < 1.0e-4f) axis.set(0, 1, 0);
            axis.normalize();

            // 75% of fragments take the ground block, and the rest pick one of two fixed blocks at
            // even odds.
            BlockState s = r.m_188501_() < 0.75f ? ground
                    : (r.m_188499_() ? Blocks.f_50652_.m_49966_() : Blocks.f_50069_.m_49966_());
            // The spawn offset of 0.2–0.8 blocks lies along the same direction as the horizontal
            // velocity.
            double ox = Math.cos(ang) * (0.2 + r.m_188500_() * 0.6);
            double oz = Math.sin(ang) * (0.2 + r.m_188500_() * 0.6);
            CHUNKS.add(new Chunk(s, x + ox, y + 0.15 + r.m_188500_() * 0.2, z + oz,
                    Math.cos(ang) * out, up, Math.sin(ang) * out, size, axis,
                    (float) ((r.m_188500_() * 2 - 1) * 14.0), 2.6f + r.m_188501_() * 2.2f));
        }
    }

    /**
     * Scans down up to six blocks from 0.2 above y for a block that renders as a model, has a
     * collision shape and holds no fluid. Failing that, it uses a fixed fallback.
     */
    private static BlockState groundState(ClientLevel level, double x, double y, double z) {
        BlockPos.MutableBlockPos p = BlockPos.m_274561_(x, y + 0.2, z).m_122032_();
        for (int i = 0; i < 6; i++) {
            BlockState s = level.m_8055_(p);
            if (s.m_60799_() == RenderShape.MODEL
                    && !s.m_60812_(level, p).m_83281_() && s.m_60819_().m_76178_()) return s;
            p.m_122184_(0, -1, 0);
        }
        return Blocks.f_50069_.m_49966_();
    }

    /**
     * A point counts as solid only below the top of the block's collision shape, so a partial
     * block is solid up to its own height.
     */
    private static boolean solid(ClientLevel level, double x, double y, double z) {
        BlockPos p = BlockPos.m_274561_(x, y, z);
        BlockState s = level.m_8055_(p);
        if (s.m_60795_()) return false;
        VoxelShape shape = s.m_60812_(level, p);
        if (shape.m_83281_()) return false;
        double top = p.m_123342_() + shape.m_83297_(Direction.Axis.Y);
        return y < top;
    }

    /**
     * With no collision shape it returns y unchanged, so the snapped landing height stays put.
     */
    private static double topOf(ClientLevel level, double x, double y, double z) {
        BlockPos p = BlockPos.m_274561_(x, y, z);
        VoxelShape shape = level.m_8055_(p).m_60812_(level, p);
        return shape.m_83281_() ? y : p.m_123342_() + shape.m_83297_(Direction.Axis.Y);
    }

    private static void step(ClientLevel level, float dt) {
        Iterator<Chunk> it = CHUNKS.iterator();
        while (it.hasNext()) {
            Chunk c = it.next();
            c.age += dt;
            if (c.age >= c.life) { it.remove(); continue; }
            if (c.resting) continue;

            // subpassos de no máximo 10 ms para a colisão não atravessar blocos
            int sub = Math.max(1, (int) Math.ceil(dt / 0.01f));
            float s = dt / sub;
            for (int i = 0; i < sub; i++) {
                c.vy -= GRAVITY * s;
                // Exponential drag keeps the horizontal slowdown independent of the substep
                // length.
                double fr = Math.exp(-0.35 * s);
                c.vx *= fr; c.vz *= fr;

                double half = c.size * 0.5;
                double nx = c.x + c.vx * s, ny = c.y + c.vy * s, nz = c.z + c.vz * s;
                // X and Z are tested separately at the old height, so hitting a wall on one axis
                // still lets the fragment slide along the other. A hit reverses that axis at 30%
                // speed.
                if (solid(level, nx, c.y, c.z)) { c.vx = -c.vx * 0.3; nx = c.x; }
                if (solid(level, c.x, c.y, nz)) { c.vz = -c.vz * 0.3; nz = c.z; }
                // Only a falling fragment tests its bottom face (centre minus half the size), and
                // it is snapped onto the surface top.
                if (c.vy < 0 && solid(level, nx, ny - half, nz)) {
                    ny = topOf(level, nx, ny - half, nz) + half;
                    // A landing slower than 2 blocks/s stops vertical motion, and the fragment
                    // rests once its horizontal speed squared falls below 0.30. A faster landing
                    // bounces, so vy = -10 becomes 3.2.
                    if (Math.abs(c.vy) < 2.0) {
                        c.vy = 0; c.vx *= 0.5; c.vz *= 0.5;
                        if (c.vx * c.vx + c.vz * c.vz < 0.30) c.resting = true;
                    } else { c.vy = -c.vy * 0.32; c.vx *= 0.62; c.vz *= 0.62; }
                    c.spin *= 0.55f;
                }
                c.x = nx; c.y = ny; c.z = nz;
            }
            // Rotation advances once per frame by the full dt, not per substep.
            c.angle += c.spin * dt;
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent ev) {
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (CHUNKS.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) { CHUNKS.clear(); return; }

        long ns = System.nanoTime();
        // Elapsed time is clamped to 0..0.05 s, so a one-second stall advances physics by only 50
        // ms.
        float dt = lastNs == 0 ? 0f : Mth.m_14036_((ns - lastNs) / 1_000_000_000f, 0f, 0.05f);
        lastNs = ns;
        // While paused, lastNs still updates, so resuming causes no jump, and fragments are still
        // drawn.
        if (!mc.m_91104_()) step(level, dt);

        Vec3 cam = ev.getCamera().m_90583_();
        PoseStack ps = ev.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Quaternionf q = new Quaternionf();

        for (Chunk c : CHUNKS) {
            // Fragments shrink over their final 0.6 s, so with 0.3 s left a fragment is half size.
            float fade = Mth.m_14036_((c.life - c.age) / 0.6f, 0f, 1f);
            float sz = c.size * fade;
            if (sz < 0.01f) continue;
            // Fragments more than 96 blocks away horizontally are not drawn, but they are still
            // simulated.
            if (c.x - cam.f_82479_ > 96 || c.x - cam.f_82479_ < -96 || c.z - cam.f_82481_ > 96 || c.z - cam.f_82481_ < -96) continue;
            int light = LevelRenderer.m_109541_(level, BlockPos.m_274561_(c.x, c.y + 0.3, c.z));
            ps.m_85836_();
            // Translate, rotate, scale, then shift by -0.5, so the unit block model spins and
            // scales about its centre.
            ps.m_85837_(c.x - cam.f_82479_, c.y - cam.f_82480_, c.z - cam.f_82481_);
            ps.m_252781_(q.identity().rotateAxis(c.angle, c.axis.x, c.axis.y, c.axis.z));
            ps.m_85841_(sz, sz, sz);
            ps.m_85837_(-0.5, -0.5, -0.5);
            // A failing block render skips only that fragment, and popPose still runs afterwards,
            // keeping the stack balanced.
            try {
                mc.m_91289_().m_110912_(c.state, ps, buffers, light,
                        OverlayTexture.f_118083_);
            } catch (RuntimeException ignored) {}
            ps.m_85849_();
        }
        // The shared buffers are flushed once after all fragments are queued.
        buffers.m_109911_();
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut ev) { CHUNKS.clear(); }
}
