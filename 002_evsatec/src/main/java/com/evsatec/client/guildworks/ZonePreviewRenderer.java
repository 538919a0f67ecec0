/*
 * While the main hand holds a Zone Kit, shows where the kit's 5x5 zone would land and whether it
 * may be placed. At each client tick end, onClientTick asks the server for zone data every 60
 * ticks. It then evaluates the targeted footprint into shared static state: the per-cell OK and
 * ROLES arrays, origin, allOk, and a message with its colour. onRenderLevel reads that state to
 * draw cell tints, role markers and a wire frame in the world, and renderText, exposed as OVERLAY,
 * shows the kit name and message on the HUD.
 */
package com.evsatec.client.guildworks;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.guildworks.GwItems;
import com.evsatec.guildworks.ZoneLayout;
import com.evsatec.guildworks.ZoneType;
import com.evsatec.guildworks.net.GwActionC2S;
import com.evsatec.guildworks.net.GwPreviewS2C;
import com.evsatec.util.GalaxyColors;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The Zone Kit blueprint: while a kit is held the wanted 5x5 footprint is tinted on the grid
 * (green cells are legal, red cells are not).
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ZonePreviewRenderer {
    private static final int CELLS = 25;
    private static final int REQUEST_EVERY = 60;

    /**
     * Indexed by ZoneLayout.index(dx, dz) for dx and dz in -2..2, giving the 25 cells; both arrays
     * are overwritten in place at each evaluation.
     */
    private static final boolean[] OK = new boolean[CELLS];
    private static final ZoneLayout.Role[] ROLES = new ZoneLayout.Role[CELLS];
    /**
     * Set only after a full evaluation and cleared when no kit is held or no block is targeted;
     * skipped ticks keep the last value.
     */
    private static boolean active;
    private static boolean allOk;
    @Nullable
    private static BlockPos origin;
    private static ZoneType type = ZoneType.MINE;
    private static Component message = Component.m_237119_();
    private static int messageColor = 0xFF7CFC72;
    private static boolean holding;
    private static int requestTimer;
    private static int clientTicks;
    /**
     * Forces the next tick to evaluate even when clientTicks would skip it.
     */
    private static boolean dirty;
    public static final IGuiOverlay OVERLAY = ZonePreviewRenderer::renderText;

    private ZonePreviewRenderer() {}

    /** Invalidate the cached verdict, so it re-evaluates now. */
    static void invalidate() {
        dirty = true;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        ClientLevel level = mc.f_91073_;
        ItemStack held = player == null ? ItemStack.f_41583_ : player.m_21205_();
        // A missing player or level, or a main-hand item that is not a ZoneKitItem, clears
        // holding, so the next pickup requests at once.
        if (player == null || level == null || !(held.m_41720_() instanceof GwItems.ZoneKitItem kit)) {
            holding = false;
            active = false;
            return;
        }
        // Keep our zones known (and in sync with server changes) while the kit is out.
        if (!holding || --requestTimer <= 0) {
            // Because of the short-circuit, requestTimer is not decremented on a fresh pickup; the
            // request carries code 51, and resetting the timer to 60 spaces later requests 60 held
            // ticks apart.
            GwScreen.send(new GwActionC2S((byte) 51, BlockPos.f_121853_));
            requestTimer = REQUEST_EVERY;
        }
        holding = true;

        // Re-evaluate the footprint every other tick unless invalidated.
        if (++clientTicks % 2 != 0 && !dirty) {
            return;
        }
        // clientTicks is incremented even on skipped ticks, so evaluation runs on even counts;
        // clearing dirty here means one invalidate() buys exactly one extra evaluation.
        dirty = false;
        HitResult hr = mc.f_91077_;
        if (!(hr instanceof BlockHitResult bhr) || hr.m_6662_() != HitResult.Type.BLOCK) {
            active = false;
            return;
        }
        type = kit.type();
        BlockPos o = ZoneLayout.originFrom(level, bhr);
        Direction toward = ZoneLayout.towardPlayer(player.m_6350_());
        ZoneLayout.Check check = ZoneLayout.check(level, o, type, toward);
        GwPreviewS2C preview = GwClient.preview;
        // Territory is tested only when preview data exists and reports a guild; otherwise cells
        // rest on the physical check alone.
        boolean knowTerritory = preview != null && preview.hasGuild;
        boolean outside = false;
        boolean physical = true;
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                int i = ZoneLayout.index(dx, dz);
                boolean ok = check.cells()[i];
                // physical records the ZoneLayout.check result before the territory test can also
                // clear ok.
                if (!ok) {
                    physical = false;
                }
                if (knowTerritory) {
                    int wx = o.m_123341_() + dx;
                    int wz = o.m_123343_() + dz;
                    // Shifting by 4 gives the chunk coordinate and floors negatives: wx 17 maps to
                    // chunk 1 and wx -1 to chunk -1. A cell whose chunk is not in
                    // GwClient.TERRITORY is marked bad and sets outside.
                    if (!GwClient.TERRITORY.contains(ChunkPos.m_45589_(wx >> 4, wz >> 4))) {
                        ok = false;
                        outside = true;
                    }
                }
                OK[i] = ok;
                ROLES[i] = ZoneLayout.cellRoleAt(type, toward, dx, dz);
            }
        }
        boolean near = false;
        // Stops at the first known zone judged near the footprint box under the server's gap;
        // without preview data no zone is checked.
        if (preview != null) {
            int[] box = ZoneLayout.box(o);
            for (int[] z : preview.zones) {
                if (ZoneLayout.near(box, z, preview.gap)) {
                    near = true;
                    break;
                }
            }
        }
        boolean reason = preview != null && !preview.reason.getString().isEmpty();
        // With no preview data, a physically clear footprint can still be allOk; with preview data
        // the player must also have a guild.
        allOk = physical && !outside && !near && !reason && (preview == null || preview.hasGuild);
        if (near || reason) {
            // Too close to another zone or refused by the server: paint every cell as forbidden.
            Arrays.fill(OK, false);
        }
        origin = o;
        active = true;
        // Messages follow a fixed priority: server reason, no guild, near another zone, outside
        // territory, blocked cells, then success. The first four are red, blocked is yellow and
        // success is green.
        if (reason) {
            message = preview.reason;
            messageColor = 0xFFFF5A5A;
        } else if (preview != null && !preview.hasGuild) {
            message = Component.m_237115_("evsatec.gw.ui.preview.no_guild");
            messageColor = 0xFFFF5A5A;
        } else if (near) {
            message = Component.m_237115_("evsatec.gw.ui.preview.near");
            messageColor = 0xFFFF5A5A;
        } else if (outside) {
            message = Component.m_237115_("evsatec.gw.ui.preview.outside");
            messageColor = 0xFFFF5A5A;
        } else if (!physical) {
            message = Component.m_237115_("evsatec.gw.ui.preview.blocked");
            messageColor = 0xFFFFD54A;
        } else {
            message = Component.m_237115_("evsatec.gw.ui.preview.ok");
            messageColor = 0xFF7CFC72;
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws only at the AFTER_TRANSLUCENT_BLOCKS stage, and only when the last evaluation left
        // an active footprint.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || !active || origin == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        double time = (mc.f_91073_.m_46467_() + (double) event.getPartialTick()) * 0.15;
        // The sine argument advances 0.15 per time unit, so pulse swings between 0.5 and 1.0 about
        // every 42 units (2π / 0.15).
        float pulse = 0.75F + 0.25F * (float) Math.sin(time);
        BlockPos o = origin;
        float y = o.m_123342_() + 0.02F;
        int zc = type.color();
        pose.m_85836_();
        // The try/finally pops the pose in every case, and the translation by the negated camera
        // position lets all later calls pass plain world coordinates.
        try {
            pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
            Matrix4f m = pose.m_85850_().m_252922_();
            Matrix3f n = pose.m_85850_().m_252943_();

            // Cell tints + role markers.
            VertexConsumer quads = buffers.m_6299_(RenderType.m_269166_());
            for (int dz = -2; dz <= 2; dz++) {
                for (int dx = -2; dx <= 2; dx++) {
                    int i = ZoneLayout.index(dx, dz);
                    // Each tint is inset 0.04 and spans 0.92, so a cell at world x 10 covers 10.04
                    // to 10.96, leaving a 0.08 gap between neighbours.
                    float x0 = o.m_123341_() + dx + 0.04F;
                    float z0 = o.m_123343_() + dz + 0.04F;
                    boolean ok = OK[i];
                    int c = ok ? 0x44FF66 : 0xFF4444;
                    // Bad cells are more opaque: at full pulse alpha is 0.28 for good and 0.42 for
                    // bad, and both are halved at the pulse minimum.
                    float a = (ok ? 0.28F : 0.42F) * pulse;
                    flat(quads, m, x0, y, z0, x0 + 0.92F, z0 + 0.92F, c, a);
                    ZoneLayout.Role r = ROLES[i];
                    // Markers are inner squares 0.01 above the tint: the core's is 0.56 wide in
                    // the zone colour, node, crate and lamp ones are 0.28 wide, and a null role
                    // gets none. Masking with 0xFFFFFF drops any alpha byte of the zone colour.
                    if (r == ZoneLayout.Role.CORE) {
                        flat(quads, m, x0 + 0.18F, y + 0.01F, z0 + 0.18F,
                                x0 + 0.74F, z0 + 0.74F, zc & 0xFFFFFF, 0.85F);
                    } else if (r != null && (r.node() || r == ZoneLayout.Role.CRATE
                            || r == ZoneLayout.Role.LAMP)) {
                        int nodeColor = r == ZoneLayout.Role.CRATE ? 0xFFD54A
                                : r == ZoneLayout.Role.LAMP ? 0xFFFFFF : (zc & 0xFFFFFF);
                        flat(quads, m, x0 + 0.32F, y + 0.01F, z0 + 0.32F,
                                x0 + 0.60F, z0 + 0.60F, nodeColor, 0.7F);
                    }
                }
            }
            buffers.m_109912_(RenderType.m_269166_());

            // Footprint frame + corner posts.
            VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
            // The frame colour follows allOk, not the per-cell OK, so it is green only when every
            // rule passed.
            int bc = allOk ? 0x7CFC72 : 0xFF5A5A;
            float r = (bc >> 16 & 0xFF) / 255.0F;
            float g = (bc >> 8 & 0xFF) / 255.0F;
            float b = (bc & 0xFF) / 255.0F;
            // The frame spans origin minus 2 to origin plus 3 on x and z, enclosing five blocks:
            // origin x 10 gives 8 to 13, that is blocks 8 through 12. The posts rise 3 above the
            // origin's y.
            float x0 = o.m_123341_() - 2;
            float z0 = o.m_123343_() - 2;
            float x1 = o.m_123341_() + 2 + 1.0F;
            float z1 = o.m_123343_() + 2 + 1.0F;
            float yl = y + 0.01F;
            float top = o.m_123342_() + 3.0F;
            // Base edges are fully opaque, top edges pulse up to 0.35 and corner posts use 0.6;
            // each line's normal is its own direction.
            line(lines, m, n, x0, yl, z0, x1, yl, z0, r, g, b, 1.0F, 1.0F, 0.0F, 0.0F);
            line(lines, m, n, x0, yl, z1, x1, yl, z1, r, g, b, 1.0F, 1.0F, 0.0F, 0.0F);
            line(lines, m, n, x0, yl, z0, x0, yl, z1, r, g, b, 1.0F, 0.0F, 0.0F, 1.0F);
            line(lines, m, n, x1, yl, z0, x1, yl, z1, r, g, b, 1.0F, 0.0F, 0.0F, 1.0F);
            float ta = 0.35F * pulse;
            line(lines, m, n, x0, top, z0, x1, top, z0, r, g, b, ta, 1.0F, 0.0F, 0.0F);
            line(lines, m, n, x0, top, z1, x1, top, z1, r, g, b, ta, 1.0F, 0.0F, 0.0F);
            line(lines, m, n, x0, top, z0, x0, top, z1, r, g, b, ta, 0.0F, 0.0F, 1.0F);
            line(lines, m, n, x1, top, z0, x1, top, z1, r, g, b, ta, 0.0F, 0.0F, 1.0F);
            line(lines, m, n, x0, yl, z0, x0, top, z0, r, g, b, 0.6F, 0.0F, 1.0F, 0.0F);
            line(lines, m, n, x1, yl, z0, x1, top, z0, r, g, b, 0.6F, 0.0F, 1.0F, 0.0F);
            line(lines, m, n, x0, yl, z1, x0, top, z1, r, g, b, 0.6F, 0.0F, 1.0F, 0.0F);
            line(lines, m, n, x1, yl, z1, x1, top, z1, r, g, b, 0.6F, 0.0F, 1.0F, 0.0F);
            buffers.m_109912_(RenderType.m_110504_());
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Emits one quad at height y from (x0, z0) to (x1, z1), splitting rgb into 0..1 channels:
     * 0x44FF66 gives about 0.27, 1.0 and 0.4.
     */
    private static void flat(VertexConsumer vc, Matrix4f m, float x0, float y, float z0,
                             float x1, float z1, int rgb, float a) {
        float r = (rgb >> 16 & 0xFF) / 255.0F;
        float g = (rgb >> 8 & 0xFF) / 255.0F;
        float b = (rgb & 0xFF) / 255.0F;
        vc.m_252986_(m, x0, y, z0).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x0, y, z1).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x1, y, z1).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(m, x1, y, z0).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Emits one segment as two vertices that share a colour and the normal (nx, ny, nz), taken
     * through n.
     */
    private static void line(VertexConsumer vc, Matrix4f m, Matrix3f n,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float r, float g, float b, float a, float nx, float ny, float nz) {
        vc.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_252939_(n, nx, ny, nz).m_5752_();
        vc.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_252939_(n, nx, ny, nz).m_5752_();
    }

    private static void renderText(ForgeGui gui, GuiGraphics g, float partialTick,
                                   int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while the footprint is inactive, while f_91066_.f_92062_ is set, or
        // while f_91080_ is non-null.
        if (!active || mc.f_91066_.f_92062_ || mc.f_91080_ != null) {
            return;
        }
        Component kit = Component.m_237115_(type.nameKey());
        int y = height / 2 + 14;
        // The card sits just below screen centre, with its width set by the wider text plus 12 (6
        // of padding a side). Its height of 25 holds the kit name and the message 11 below it.
        int w = Math.max(mc.f_91062_.m_92852_(message), mc.f_91062_.m_92852_(kit)) + 12;
        GalaxyUi.card(g, width / 2 - w / 2, y - 3, w, 25, 0xA0101018,
                GalaxyColors.fade(messageColor, 0.6F));
        GalaxyUi.centered(g, kit, width / 2, y, type.color());
        GalaxyUi.centered(g, message, width / 2, y + 11, messageColor);
    }
}
