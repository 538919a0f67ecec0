/*
 * Keeps a list of live prop groups, each a set of block or item models that spawn() creates around
 * an anchor entity, and draws them after particles every frame. spawn() resolves the registry
 * entry once, scales the count to the particle setting and drops the oldest groups to stay under
 * the total cap. onRender ages each group, removes expired ones, refreshes anchor and aim
 * positions from their entities, skips groups far from the camera, and asks PropMath.at for each
 * prop's position, rotation and scale before drawing it. The SEEN and OUT buffers are reused
 * across calls, so each result is copied out before the next call.
 */
package com.evsatec.client.styles;

import com.evsatec.EvsaTec;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.styles.PropMath;
import com.evsatec.styles.StyleDef;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * A style's props: one group per spawn, each prop's position computed by a formula every frame.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SceneProps {

    /** Cap on the total number of props across all live groups. */
    private static final int MAX = 256;

    /**
     * Ordered oldest first: spawn() appends at the end and trims from the front, and onRender
     * removes expired groups while iterating.
     */
    private static final List<Group> LIVE = new ArrayList<>();

    /** Reused out-param for {@link StyleClient#seenAt}. */
    private static final double[] SEEN = new double[3];

    /** Reused out-param for {@link PropMath#at}. */
    private static final PropMath.Out OUT = new PropMath.Out();

    /**
     * Wall-clock millis of the last logged render error, shared by all groups, so one failing prop
     * also holds back the logs of every other.
     */
    private static long lastError;

    private SceneProps() {}

    /**
     * One spawn's fixed settings plus its current anchor and aim positions; entities are kept as
     * ids and looked up each frame, so an entity that is gone leaves the last known position in
     * place.
     */
    private static final class Group {
        final StyleDef.Ev ev;
        /**
         * Already clamped to 1..64 and reduced for the particle setting by spawn().
         */
        final int count;
        final int anchorId;
        final int aimId;
        final float yaw;
        /**
         * SpriteFx.now() at spawn; onRender measures the group's age from it.
         */
        final float start;
        @Nullable final BlockState block;
        /**
         * Stays the empty stack when a block is used instead.
         */
        final ItemStack item;

        /** Anchor position, updated every frame when the group follows its anchor. */
        double x;

        double y;
        double z;
        /**
         * Empty when there is no aim target, otherwise three entries with aimY already added to
         * the y; onRender tells the two cases apart by length 3.
         */
        final double[] aim;

        Group(StyleDef.Ev ev, int count, Entity at, @Nullable Entity aimAt, float yaw,
              @Nullable BlockState block, ItemStack item) {
            this.ev = ev;
            this.count = count;
            this.anchorId = at.m_19879_();
            this.aimId = aimAt == null ? -1 : aimAt.m_19879_();
            this.yaw = yaw;
            this.start = SpriteFx.now();
            this.block = block;
            this.item = item;
            // Both the anchor and the aim position start from partial tick 0.
            double[] p = StyleClient.seenAt(at, 0f, new double[3]);
            this.x = p[0];
            this.y = p[1];
            this.z = p[2];
            double[] q = aimAt == null ? null : StyleClient.seenAt(aimAt, 0f, new double[3]);
            this.aim = q == null ? new double[0]
                    : new double[]{q[0], q[1] + ev.aimY, q[2]};
        }
    }

    /** Spawns one group. Does nothing if the prop is unknown or invisible. */
    public static void spawn(Entity at, StyleDef.Ev ev, float yaw, @Nullable Entity aimAt) {
        // Resolve the thing once, at spawn; the render loop runs every frame.
        BlockState block = null;
        ItemStack item = ItemStack.f_41583_;
        try {
            // An id that cannot be parsed gives null and ends the spawn; any runtime error while
            // resolving also drops the group without logging.
            var id = ResourceLocation.m_135820_(ev.thing);
            if (id == null) return;
            // Only kind "item" uses the item registry; any other kind, including null, is treated
            // as a block.
            if ("item".equals(ev.kind)) {
                var it = ForgeRegistries.ITEMS.getValue(id);
                item = it == null ? ItemStack.f_41583_ : new ItemStack(it);
                if (item.m_41619_()) return;
                // A cmd of 0 or more is written into the stack's CustomModelData tag; a negative
                // cmd leaves the tag alone.
                if (ev.cmd >= 0) item.m_41784_().m_128405_("CustomModelData", ev.cmd);
            } else {
                var b = ForgeRegistries.BLOCKS.getValue(id);
                block = b == null ? null : b.m_49966_();
                // Unknown blocks, air and blocks with an invisible render shape produce no group.
                if (block == null || block.m_60795_() || block.m_60799_() == RenderShape.INVISIBLE) return;
            }
        } catch (RuntimeException e) {
            return;
        }

        // E.g. ev.count 40 stays 40, becomes 13 on the minimal setting and 20 on reduced; the
        // result is never below 1.
        int count = Mth.m_14045_(ev.count, 1, 64);
        if (ParticleFx.minimal()) count = Math.max(1, count / 3);
        else if (ParticleFx.reduced()) count = Math.max(1, count / 2);
        // Over the cap, the oldest groups are dropped first.
        int total = count;
        for (var g : LIVE) total += g.count;
        while (total > MAX && !LIVE.isEmpty()) total -= LIVE.remove(0).count;
        LIVE.add(new Group(ev, count, at, aimAt, yaw, block, item));
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (LIVE.isEmpty()) return;
        var mc = Minecraft.m_91087_();
        var level = mc.f_91073_;
        // Without a level the groups can't be drawn, so all of them are discarded.
        if (level == null) {
            LIVE.clear();
            return;
        }

        // Partial tick is frozen at 0 while the game is paused, so props don't move between ticks.
        float pt = mc.m_91104_() ? 0f : event.getPartialTick();
        float now = SpriteFx.now() + pt;
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        var it = LIVE.iterator();
        while (it.hasNext()) {
            Group g = it.next();
            // Age and life are in seconds; with dur 60 the life is 3, so a group started at 100 is
            // removed at now 160.5 (age 3.025).
            float age = (now - g.start) / 20f;
            float life = g.ev.dur / 20f;
            // Groups whose start lies more than a second after now are removed as well.
            if (age > life || age < -1f) {
                it.remove();
                continue;
            }
            if (g.ev.follow) {
                // If the anchor is gone, the group keeps its last position.
                Entity a = level.m_6815_(g.anchorId);
                if (a != null) {
                    double[] p = StyleClient.seenAt(a, pt, SEEN);
                    g.x = p[0];
                    g.y = p[1];
                    g.z = p[2];
                }
            }
            if (g.aimId >= 0) {
                Entity t = level.m_6815_(g.aimId);
                // The length check skips groups created without an aim target.
                if (t != null && g.aim.length == 3) {
                    double[] q = StyleClient.seenAt(t, pt, SEEN);
                    g.aim[0] = q[0];
                    g.aim[1] = q[1] + g.ev.aimY;
                    g.aim[2] = q[2];
                }
            }
            // One distance test per group, not per prop.
            if (g.x - cam.f_82479_ > 96 || g.x - cam.f_82479_ < -96 || g.z - cam.f_82481_ > 96 || g.z - cam.f_82481_ < -96) {
                // Only x and z are compared against 96 blocks; height is ignored, and skipped
                // groups still age and expire.
                continue;
            }

            // PropMath.at receives null when the group has no aim target.
            double[] aim = g.aim.length == 3 ? g.aim : null;
            for (int i = 0; i < g.count; i++) {
                // PropMath.at fills OUT and returns false for a prop that should not be drawn this
                // frame.
                if (!PropMath.at(g.ev, i, age, life, g.x, g.y, g.z, g.yaw, aim, OUT)) continue;
                // Glowing props use a fixed light value; others sample the world light half a
                // block above the prop.
                int light = g.ev.glow ? 15728880
                        : LevelRenderer.m_109541_(level,
                        BlockPos.m_274561_(OUT.x, OUT.y + 0.5, OUT.z));
                ps.m_85836_();
                try {
                    // Props are placed relative to the camera, matching the pose stack used for
                    // this stage.
                    ps.m_85837_(OUT.x - cam.f_82479_, OUT.y - cam.f_82480_, OUT.z - cam.f_82481_);
                    ps.m_252781_(Axis.f_252436_.m_252977_(OUT.yaw));
                    // Tilt is applied after yaw.
                    if (OUT.tilt != 0f) ps.m_252781_(Axis.f_252529_.m_252977_(OUT.tilt));
                    ps.m_85841_(OUT.scale, OUT.scale, OUT.scale);
                    if (g.block != null) {
                        // Shifts by half a block on x and z to centre the block model, which spans
                        // 0 to 1, on the prop position.
                        ps.m_85837_(-0.5, 0.0, -0.5);
                        mc.m_91289_().m_110912_(g.block, ps, buffers, light, OverlayTexture.f_118083_);
                    } else {
                        // The prop index is passed as the seed, so each prop in a group gets its
                        // own value.
                        mc.m_91291_().m_269128_(g.item, ItemDisplayContext.FIXED, light,
                                OverlayTexture.f_118083_, ps, buffers, level, i);
                    }
                } catch (RuntimeException e) {
                    // A prop that fails to render is skipped; errors are logged at most every 10 seconds.
                    long now2 = System.currentTimeMillis();
                    if (now2 - lastError > 10_000L) {
                        lastError = now2;
                        EvsaTec.LOGGER.warn("[Escenas] prop {}: {}", g.ev.thing, e.toString());
                    }
                } finally {
                    // Always pop, even when rendering threw.
                    ps.m_85849_();
                }
            }
        }
        // The shared buffer source is finished once, after every group has drawn into it.
        buffers.m_109911_();
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out drops every group so none carries over to the next world.
        LIVE.clear();
    }
}
