/*
 * Turns limb effect messages from the server into short-lived HUD feedback: onFx chooses a popup,
 * an edge flash or the Mark from the message kind and stores them in static fields, which
 * onClientTick counts down and render draws each frame. Popups and flashes are timed in client
 * ticks, while the Mark is timed in wall-clock milliseconds and read through markOn.
 */
package com.evsatec.client.limbs;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.limbs.LimbFxS2C;
import com.evsatec.limbs.LimbPart;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of {@link LimbFxS2C}: popups when a limb is broken, severed, restored or regrown,
 * a screen-edge flash for the local player's own injuries and restorations, and the Mark on a target.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class LimbFxClient {

    public static final IGuiOverlay OVERLAY = LimbFxClient::render;

    // The active popup — one at a time; a new one replaces the old.
    private static Component text;
    private static int color;
    private static float size;
    private static int ticks;
    /**
     * Starting lifetime; render divides the remaining ticks by it to get the fade and scale.
     */
    private static int total;

    private static int flash;       // remaining ticks of the edge flash
    private static int flashColor;

    /**
     * -1 means no mark, as after logout.
     */
    private static int markTarget = -1;
    private static LimbPart markPart = LimbPart.TORSO;
    private static long markUntilMs;

    private LimbFxClient() {
    }

    public static void onFx(LimbFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // self: the message is about the local player; mine: the local player is the source, which
        // a negative source id never matches.
        boolean self = msg.entityId == mc.f_91074_.m_19879_();
        boolean mine = msg.sourceId >= 0 && msg.sourceId == mc.f_91074_.m_19879_();
        // A negative index gives null, and the kinds that name a part then return.
        LimbPart part = msg.part >= 0 ? LimbPart.byIndex(msg.part) : null;
        switch (msg.kind) {
            // broken
            case 0 -> {
                if (part == null) return;
                if (self) {
                    popup(Component.m_237115_("evsatec.limbs.fx.broken_self." + part.id),
                            0xFF5A4A, 1.6f, 45);
                    flash(0xD01010, 14);
                } else if (mine) {
                    popup(Component.m_237115_("evsatec.limbs.fx.broken_other." + part.id),
                            0xFFB347, 1.5f, 35);
                }
            }
            // severed
            case 1 -> {
                if (part == null) return;
                if (self) {
                    popup(Component.m_237115_("evsatec.limbs.fx.severed_self." + part.id),
                            0xFF2A2A, 1.8f, 60);
                    flash(0x900000, 22);
                } else if (mine) {
                    popup(Component.m_237115_("evsatec.limbs.fx.severed_other." + part.id),
                            0xFF7A3A, 1.7f, 45);
                }
            }
            // restored
            case 2 -> {
                if (!self) return;
                // Any value other than 0 or 1 uses the generic key.
                String s = switch (msg.value) {
                    case 0 -> "evsatec.limbs.fx.restore_senzu";
                    case 1 -> "evsatec.limbs.fx.restore_wish";
                    default -> "evsatec.limbs.fx.restore";
                };
                popup(Component.m_237115_(s), 0x6CFF8A, 1.4f, 40);
                flash(0x30E060, 10);
            }
            // regrown (value 0) or mended
            case 5 -> {
                if (!self || part == null) return;
                String s = (msg.value == 0 ? "evsatec.limbs.fx.regrown."
                        : "evsatec.limbs.fx.mended.") + part.id;
                popup(Component.m_237115_(s), 0x7CFFB0, 1.35f, 40);
            }
            // marked; extra is the duration in ticks
            case 6 -> {
                if (part == null) return;
                markTarget = msg.entityId;
                markPart = part;
                // Ticks become wall-clock time at 50 ms each, with at least one tick: extra 100
                // gives 5000 ms, extra 0 gives 50 ms.
                markUntilMs = System.currentTimeMillis() + Math.max(1, msg.extra) * 50L;
                popup(Component.m_237115_("evsatec.limbs.fx.marked." + part.id),
                        0xFFE066, 1.3f, 30);
            }
            default -> {
            }
        }
    }

    /**
     * Replaces any current popup and restarts its timer; when popups are off in the client config,
     * the current popup keeps counting down.
     */
    static void popup(Component text, int color, float size, int ticks) {
        if (!GalaxyConfig.client().uiPopups) return;
        LimbFxClient.text = text;
        LimbFxClient.color = color & 0xFFFFFF;
        LimbFxClient.size = size;
        // At least 4 ticks, so a request for 2 lives 4.
        total = Math.max(4, ticks);
        LimbFxClient.ticks = total;
    }

    /**
     * Overlapping flashes keep the longer time but take the newest color: 14 ticks requested while
     * 20 remain keeps 20.
     */
    private static void flash(int rgb, int ticks) {
        flashColor = rgb & 0xFFFFFF;
        flash = Math.max(flash, ticks);
    }

    /** The marked part while this entity's Mark is still live, otherwise null. */
    @Nullable
    public static LimbPart markOn(@Nullable Entity e) {
        if (e == null || e.m_19879_() != markTarget) return null;
        if (System.currentTimeMillis() > markUntilMs) return null;
        return markPart;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Counts down in the END phase only; the text clears at zero.
        if (ticks > 0 && --ticks <= 0) text = null;
        if (flash > 0) flash--;
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        text = null;
        ticks = 0;
        flash = 0;
        markTarget = -1;
    }

    private static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return;

        if (flash > 0) {
            // Fading tint drawn along the screen edges, leaving the center clear.
            float a = Mth.m_14036_((flash - partialTick) / 14f, 0f, 1f) * 0.55f;
            // A ninth of the shorter side, at least 8: a height of 1080 gives 120.
            int band = Math.max(8, Math.min(width, height) / 9);
            int c = ((int) (a * 255) << 24) | flashColor;
            g.m_280024_(0, 0, width, band, c, flashColor);
            g.m_280024_(0, height - band, width, height, flashColor, c);
            // Side strips, 2 px each, step inward, with alpha falling linearly from a*255 at the
            // edge to near zero at the band's inner side.
            for (int i = 0; i < band; i += 2) {
                int fade = (int) (a * 255 * (1f - i / (float) band));
                int cc = (fade << 24) | flashColor;
                g.m_280509_(i, 0, i + 2, height, cc);
                g.m_280509_(width - i - 2, 0, width - i, height, cc);
            }
        }
        if (text == null || ticks <= 0 || total <= 0) return;

        // life falls from 1 to 0; above 0.85 the text fades in while shrinking from 1.375 times to
        // normal size, then stays opaque until life 0.4 and fades below that, reaching half alpha
        // at 0.2.
        float life = Mth.m_14036_((ticks - partialTick) / total, 0f, 1f);
        float pop = 1f + (life > 0.85f ? (life - 0.85f) * 2.5f : 0f);
        float alphaF = life > 0.85f ? (1f - life) / 0.15f : Math.min(1f, life / 0.4f);
        int a = Mth.m_14045_((int) (alphaF * 255), 0, 255);
        // Skips near-invisible frames, such as the start, where life 1 gives alpha 0.
        if (a < 8) return;

        Font font = mc.f_91062_;
        // Drawn 52 px above the screen center.
        g.m_280168_().m_85836_();
        // Closing in finally keeps the transform from leaking into later overlays if drawing
        // throws.
        try {
            g.m_280168_().m_252880_(width / 2f, height / 2f - 52f, 0f);
            g.m_280168_().m_85841_(size * pop, size * pop, 1f);
            g.m_280653_(font, text, 0, 0, (a << 24) | color);
        } finally {
            g.m_280168_().m_85849_();
        }
    }
}
