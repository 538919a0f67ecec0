/*
 * Keeps the client's copies of claim data from the server and draws claimed-chunk borders in the
 * world. Server replies arrive through handleMap, handleTrust and handleNotice. handleMap always
 * refreshes a border snapshot, which is two maps keyed by packed chunk position, and only some
 * replies also replace the stored map. While the overlay is on, the client tick sends throttled
 * border requests. The level render event then reads the snapshot and draws line walls wherever
 * the chunk owner changes. All state is static and shared by the screens, and logging out clears
 * the map, the trust list and the border snapshot.
 */
package com.evsatec.client.claims;

import com.evsatec.claims.ClaimMapRequestC2S;
import com.evsatec.claims.ClaimMapS2C;
import com.evsatec.claims.ClaimNetwork;
import com.evsatec.claims.ClaimNoticeS2C;
import com.evsatec.claims.ClaimTrustS2C;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Client side state for the claim screens, plus the "borders" overlay that
 * draws coloured lines along the edges of territories directly in the world,
 * and the keybind that opens the menu.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ClaimClient {
    /**
     * Registered on the mod bus by ClaimClientModEvents; onClientTick consumes its presses and
     * opens the map screen only when no screen is showing.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.evsatec.claim_map", KeyConflictContext.IN_GAME,
            InputConstants.f_84822_, "key.categories.evsatec");

    /** Chunk radius the borders overlay covers when enabled. */
    private static final int BORDER_RADIUS = 6;

    /**
     * Null until the first map-purpose reply arrives, and again after logout.
     */
    @Nullable private static ClaimMapS2C map;
    private static long mapAt;

    /**
     * handleTrust replaces these wholesale; trustLoaded tells an empty list apart from one that
     * has not been received yet.
     */
    private static java.util.UUID[] trustedIds = new java.util.UUID[0];
    private static String[] trustedNames = new String[0];
    private static int trustLimit;
    private static boolean trustLoaded;

    private static boolean borders;
    /** Dimension the border snapshot below belongs to. */
    private static String borderDim = "";
    /**
     * A chunk has entries in both maps only while it is claimed; its state byte picks the wall
     * colour.
     */
    private static final Long2ObjectOpenHashMap<UUID> BORDER_OWNERS = new Long2ObjectOpenHashMap<>();
    private static final Long2ByteOpenHashMap BORDER_STATES = new Long2ByteOpenHashMap();
    /** Client tick counter driving the border refresh schedule. */
    private static long ticks;
    /**
     * Tick at which the next periodic border request is due; zero makes the next tick request at
     * once.
     */
    private static long nextBorderRequest;
    /**
     * The sentinel matches no real chunk, so the first tick after a reset counts as having moved.
     */
    private static long lastBorderChunk = Long.MIN_VALUE;

    private ClaimClient() {}

    @Nullable public static ClaimMapS2C map() { return map; }
    public static long mapAge() { return System.currentTimeMillis() - mapAt; }

    public static java.util.UUID[] trustedIds() { return trustedIds; }
    public static String[] trustedNames() { return trustedNames; }
    public static int trustLimit() { return trustLimit; }
    public static boolean trustLoaded() { return trustLoaded; }

    public static boolean borders() { return borders; }

    public static void toggleBorders() {
        borders = !borders;
        // Force an immediate refresh instead of waiting out the cooldown.
        nextBorderRequest = 0L;
        // Clearing this too makes the current chunk count as new on the next tick.
        lastBorderChunk = Long.MIN_VALUE;
    }

    // === network handlers ===

    public static void handleMap(final ClaimMapS2C msg) {
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Every reply updates the border snapshot, so border-only replies (purpose 1 from
        // onClientTick) feed the overlay without replacing the stored map.
        updateBorders(msg);
        // Full-map answers, and answers flagged to open the map, replace the
        // stored map; flag 16 also opens the map screen if nothing else is open.
        final boolean forMap = msg.purpose == 0 || msg.has(16);
        if (forMap) {
            map = msg;
            mapAt = System.currentTimeMillis();
        }
        // The screen opens only over nothing or over chat; it never replaces another open screen.
        if (msg.has(16)
                && !(mc.f_91080_ instanceof ClaimMapScreen)
                && (mc.f_91080_ == null || mc.f_91080_ instanceof ChatScreen)) {
            mc.m_91152_(new ClaimMapScreen());
        }
        // A screen opened just above is caught by this check as well, so it receives the same
        // data.
        if (forMap && mc.f_91080_ instanceof ClaimMapScreen screen) {
            screen.onData(msg);
        }
    }

    /**
     * Notices go to whichever claim screen is open; otherwise they go to chat in green or red.
     * With no player they are dropped.
     */
    public static void handleNotice(final ClaimNoticeS2C msg) {
        final Minecraft mc = Minecraft.m_91087_();
        final MutableComponent text = noticeText(msg);
        if (mc.f_91080_ instanceof ClaimMapScreen screen) {
            screen.onNotice(msg, text);
        } else if (mc.f_91080_ instanceof ClaimTrustScreen screen) {
            screen.onNotice(msg, text);
        } else if (mc.f_91074_ != null) {
            mc.f_91065_.m_93063_(text.m_130940_(msg.ok ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        }
    }

    public static void handleTrust(final ClaimTrustS2C msg) {
        // The arrays are kept exactly as the message holds them.
        trustedIds = msg.ids;
        trustedNames = msg.names;
        trustLimit = msg.limit;
        trustLoaded = true;
        if (Minecraft.m_91087_().f_91080_ instanceof ClaimTrustScreen screen) screen.onList();
    }

    /** Rebuilds a notice's translated text from its key and substitution args. */
    public static MutableComponent noticeText(final ClaimNoticeS2C msg) {
        return text(msg.key, (Object[]) msg.args);
    }

    /**
     * Translates {@code key}, resolving any argument that is itself a lang key
     * reference: an arg starting with {@code $} names a translation, so the
     * resolved text is substituted instead of the raw key.
     */
    public static MutableComponent text(final String key, final Object... args) {
        // For example, args {"$a.b", 3} become a translatable component for "a.b" followed by 3;
        // non-string args pass through unchanged.
        final Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            final Object a = args[i];
            out[i] = a instanceof String s && s.startsWith("$")
                    ? Component.m_237115_(s.substring(1)) : a;
        }
        return Component.m_237110_(key, out);
    }

    public static void requestMap(final int cx, final int cz, final int radius) {
        // Purpose 0 is the full-map request, whose reply handleMap stores as the map.
        ClaimNetwork.sendToServer(new ClaimMapRequestC2S(cx, cz, radius, (byte) 0));
    }

    // === lifecycle / ticking ===

    /** Opens the menu when the key is pressed with no other screen open; drives the borders overlay. */
    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        // Work runs once per tick, in the END phase, and only while a player and level exist.
        if (event.phase != TickEvent.Phase.END) return;
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        ticks++;
        // The loop drains every queued press so presses don't carry over into later ticks.
        while (KEY.m_90859_()) {
            if (mc.f_91080_ == null) mc.m_91152_(new ClaimMapScreen());
        }

        // Drop the captured surface when the level changes.
        ClaimTerrain.checkLevel(mc.f_91073_);
        if (!borders) return;
        final ChunkPos pc = mc.f_91074_.m_146902_();
        final long chunk = pc.m_45588_();
        // Moving into a new chunk requests early, but not within 10 ticks of
        // the previous request.
        final boolean moved = chunk != lastBorderChunk && ticks >= nextBorderRequest - 90;
        if (moved || ticks >= nextBorderRequest) {
            lastBorderChunk = chunk;
            // Otherwise refresh every 100 ticks.
            nextBorderRequest = ticks + 100;
            // The radius is one larger than the drawn ring, so chunks on the ring's edge know
            // their outer neighbours' owners.
            ClaimNetwork.sendToServer(new ClaimMapRequestC2S(pc.f_45578_, pc.f_45579_,
                    BORDER_RADIUS + 1, (byte) 1));
        }
    }

    // === borders overlay ===

    private static void updateBorders(final ClaimMapS2C msg) {
        // A reply for another dimension discards the whole snapshot first.
        if (!msg.dimension.equals(borderDim)) {
            BORDER_OWNERS.clear();
            BORDER_STATES.clear();
            borderDim = msg.dimension;
        }
        // Every chunk in the reply's square is overwritten, so unclaimed chunks are removed. A
        // radius of 7 covers 15 by 15 = 225 chunks.
        for (int z = msg.centerZ - msg.radius; z <= msg.centerZ + msg.radius; z++) {
            for (int x = msg.centerX - msg.radius; x <= msg.centerX + msg.radius; x++) {
                final long key = ChunkPos.m_45589_(x, z);
                final java.util.UUID owner = msg.owner(x, z);
                if (owner == null) {
                    BORDER_OWNERS.remove(key);
                    BORDER_STATES.remove(key);
                } else {
                    BORDER_OWNERS.put(key, owner);
                    BORDER_STATES.put(key, msg.state(x, z));
                }
            }
        }
        // Safety valve against unbounded growth.
        if (BORDER_OWNERS.size() > 20_000) {
            BORDER_OWNERS.clear();
            BORDER_STATES.clear();
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!borders || BORDER_OWNERS.isEmpty()) return;
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // Only draw when the snapshot belongs to the current dimension.
        if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(borderDim)) return;

        final Vec3 cam = event.getCamera().m_90583_();
        final PoseStack pose = event.getPoseStack();
        final MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        final VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());

        final ChunkPos pc = mc.f_91074_.m_146902_();
        // Walls span y-1..y+4 around the player.
        final float y0 = (float) Math.floor(mc.f_91074_.m_20186_()) - 1f;
        final float y1 = y0 + 5f;

        pose.m_85836_();
        try {
            // Shifting by the negative camera position lets the walls use world block coordinates
            // directly.
            pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
            final Matrix4f matrix = pose.m_85850_().m_252922_();
            final Matrix3f normal = pose.m_85850_().m_252943_();
            for (int cz = pc.f_45579_ - BORDER_RADIUS; cz <= pc.f_45579_ + BORDER_RADIUS; cz++) {
                for (int cx = pc.f_45578_ - BORDER_RADIUS; cx <= pc.f_45578_ + BORDER_RADIUS; cx++) {
                    final long key = ChunkPos.m_45589_(cx, cz);
                    final java.util.UUID owner = BORDER_OWNERS.get(key);
                    if (owner == null) continue;
                    // State 1 draws orange, state 2 draws blue, and any other state draws red.
                    final int rgb = switch (BORDER_STATES.get(key)) {
                        case 1 -> 0xFFB84D;
                        case 2 -> 0x5AB4FF;
                        default -> 0xFF5A5A;
                    };
                    // Chunk to block coordinates: cx 3 gives x 48, and the tile spans 48 to 64.
                    final float x0 = cx << 4;
                    final float z0 = cz << 4;
                    // Only draw walls on edges where ownership changes — one
                    // line along a territory's perimeter, not a box per chunk.
                    if (!owner.equals(BORDER_OWNERS.get(ChunkPos.m_45589_(cx, cz - 1)))) {
                        wall(lines, matrix, normal, x0, z0, x0 + 16, z0, y0, y1, rgb);
                    }
                    if (!owner.equals(BORDER_OWNERS.get(ChunkPos.m_45589_(cx, cz + 1)))) {
                        wall(lines, matrix, normal, x0, z0 + 16, x0 + 16, z0 + 16, y0, y1, rgb);
                    }
                    if (!owner.equals(BORDER_OWNERS.get(ChunkPos.m_45589_(cx - 1, cz)))) {
                        wall(lines, matrix, normal, x0, z0, x0, z0 + 16, y0, y1, rgb);
                    }
                    if (!owner.equals(BORDER_OWNERS.get(ChunkPos.m_45589_(cx + 1, cz)))) {
                        wall(lines, matrix, normal, x0 + 16, z0, x0 + 16, z0 + 16, y0, y1, rgb);
                    }
                }
            }
        } finally {
            // Popping in finally keeps the pose stack balanced even if drawing throws.
            pose.m_85849_();
        }
        // Ending the lines batch here makes the walls draw this frame.
        buffers.m_109912_(RenderType.m_110504_());
    }

    /**
     * One wall along a border edge: three horizontal lines (bottom, middle,
     * top) plus nine evenly spaced vertical posts.
     */
    private static void wall(final VertexConsumer vc, final Matrix4f m, final Matrix3f n,
                             final float ax, final float az, final float bx, final float bz,
                             final float y0, final float y1, final int rgb) {
        // For example, 0x5AB4FF unpacks to about 0.35, 0.71 and 1.0.
        final float r = ((rgb >> 16) & 0xff) / 255f;
        final float g = ((rgb >> 8) & 0xff) / 255f;
        final float b = (rgb & 0xff) / 255f;
        // Each vertex carries a normal set to the line's own direction: an edge running along x
        // gets (1, 0, 0), and one along z gets (0, 0, 1).
        final boolean alongX = az == bz;
        final float nx = alongX ? 1f : 0f;
        final float nz = alongX ? 0f : 1f;
        // Bottom and top lines stronger, middle line fainter.
        final float mid = (y0 + y1) * 0.5f;
        for (float y : new float[] {y0 + 0.02f, mid, y1}) {
            // Exact float equality with mid is reliable because the loop reuses the same value, so
            // only the middle line gets alpha 0.55.
            line(vc, m, n, ax, y, az, bx, y, bz, r, g, b, y == mid ? 0.55f : 0.9f, nx, 0f, nz);
        }
        // Vertical posts stitch bottom to top.
        for (int i = 0; i <= 8; i++) {
            final float t = i / 8f;
            final float x = ax + (bx - ax) * t;
            final float z = az + (bz - az) * t;
            line(vc, m, n, x, y0 + 0.02f, z, x, y1, z, r, g, b, 0.45f, 0f, 1f, 0f);
        }
    }

    // === lifecycle ===

    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing state lets the next session start without another server's map, trust list or
        // borders; the overlay also turns off.
        map = null;
        trustedIds = new java.util.UUID[0];
        trustedNames = new String[0];
        trustLoaded = false;
        borders = false;
        borderDim = "";
        BORDER_OWNERS.clear();
        BORDER_STATES.clear();
        lastBorderChunk = Long.MIN_VALUE;
        // Terrain tiles and their texture are released along with the rest of the state.
        ClaimTerrain.release();
    }

    private static void line(final VertexConsumer vc, final Matrix4f m, final Matrix3f n,
                             final float x0, final float y0, final float z0,
                             final float x1, final float y1, final float z1,
                             final float r, final float g, final float b, final float a,
                             final float nx, final float ny, final float nz) {
        // Each call emits two vertices, which form one line segment.
        vc.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_252939_(n, nx, ny, nz).m_5752_();
        vc.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_252939_(n, nx, ny, nz).m_5752_();
    }
}
