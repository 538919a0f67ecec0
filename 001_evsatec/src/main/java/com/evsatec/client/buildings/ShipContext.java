/*
 * Holds the latest ship context packet on the client and turns it into a ground ring, HUD prompts,
 * a fading title card, and a hold-or-tap E interaction. accept stores the packet, its arrival time
 * and the level it came in. visible and inside gate everything on that packet being under a second
 * old and from the same level. The key, screen and tick handlers share pressed and used. Holding E
 * for 400 ms on the pad sends a ShipControlC2S once, while a quick release opens the inventory
 * instead.
 */
package com.evsatec.client.buildings;

import com.evsatec.buildings.BuildingNetwork;
import com.evsatec.buildings.ShipContextS2C;
import com.evsatec.buildings.ShipControlC2S;
import com.evsatec.ship.ShipTransitPolicy;
import com.evsatec.space.SpaceDims;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipContext {
    /**
     * Latest packet; null until the first accept and again after logout.
     */
    private static ShipContextS2C context;
    /**
     * nanoTime of the last accept; visible needs it under 1 s old, and a gap over 5 s replays the
     * title card.
     */
    private static long at;
    /**
     * nanoTime when the current E hold began, or 0 when no hold is in progress.
     */
    private static long pressed;
    /**
     * Set once the hold has fired its action, so the following release is not treated as a tap.
     */
    private static boolean used;
    /**
     * Raised only around this class's own setScreen call, so screen() lets that InventoryScreen
     * through.
     */
    private static boolean openingInventory;
    private static Level level;
    /**
     * kind and title joined by "|"; a change of this key restarts the card.
     */
    private static String cardKey = "";
    private static Component cardTitle = Component.m_237119_();
    /**
     * Wall-clock start of the card, which hud uses to fade it in and out.
     */
    private static long cardAt;

    public static void accept(ShipContextS2C info) {
        // For example, a packet with the same kind and title arriving 1 s after the last one in
        // the same level only refreshes the position and does not replay the card.
        boolean stale = context == null || System.nanoTime() - at > 5_000_000_000L
                || Minecraft.m_91087_().f_91073_ != level;
        context = info;
        at = System.nanoTime();
        level = Minecraft.m_91087_().f_91073_;
        String key = info.kind() + "|" + info.title().getString();
        if (stale || !key.equals(cardKey)) {
            cardKey = key;
            cardTitle = info.title();
            cardAt = System.currentTimeMillis();
        }
    }

    /**
     * The packet must keep arriving at least once a second, or every prompt and the ring
     * disappear.
     */
    private static boolean visible() {
        return context != null
                && Minecraft.m_91087_().f_91073_ == level
                && Minecraft.m_91087_().f_91074_ != null
                && System.nanoTime() - at < 1_000_000_000L
                && !ShipControls.active()
                && !ShipSequence.blocking();
    }

    private static boolean eva() {
        return SpaceDims.isSpace(Minecraft.m_91087_().f_91073_);
    }

    private static boolean inside() {
        if (!visible() || !context.hatch()) {
            return false;
        }
        // Player position minus the context point, so the pad checks work on an offset from it.
        var d = Minecraft.m_91087_().f_91074_.m_20182_()
                .m_82492_(context.x(), context.y(), context.z());
        return eva()
                ? ShipTransitPolicy.evaPad(d.f_82479_, d.f_82480_, d.f_82481_)
                : ShipTransitPolicy.pad(d.f_82479_, d.f_82480_, d.f_82481_);
    }

    /**
     * The press is only taken while on the pad with mc.f_91080_ null, and it drains the f_92092_
     * binding so it does not act on the same press.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void key(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getKey() != GLFW.GLFW_KEY_E) {
            return;
        }
        if (event.getAction() == GLFW.GLFW_PRESS && inside() && mc.f_91080_ == null) {
            pressed = System.nanoTime();
            used = false;
            consume();
        }
        if (event.getAction() == GLFW.GLFW_RELEASE && pressed != 0) {
            boolean tap = !used;
            pressed = 0L;
            used = false;
            // A tap opens the inventory only when E matches the f_92092_ binding.
            if (tap && mc.f_91080_ == null && mc.f_91074_ != null
                    && mc.f_91066_.f_92092_.m_90832_(event.getKey(), event.getScanCode())) {
                openingInventory = true;
                mc.m_91152_(new InventoryScreen(mc.f_91074_));
                openingInventory = false;
            }
        }
    }

    private static void consume() {
        var key = Minecraft.m_91087_().f_91066_.f_92092_;
        // Drains every queued click first, then clears the held state, so neither survives to a
        // later tick.
        while (key.m_90859_()) {}
        key.m_7249_(false);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void screen(ScreenEvent.Opening event) {
        // Cancels any InventoryScreen that opens while E is physically held on the pad, except the
        // one opened by key().
        if (openingInventory || !inside()
                || !(event.getNewScreen() instanceof InventoryScreen)
                || GLFW.glfwGetKey(Minecraft.m_91087_().m_91268_().m_85439_(),
                GLFW.GLFW_KEY_E) != GLFW.GLFW_PRESS) {
            return;
        }
        // Starts the hold here if key() never saw the press.
        if (pressed == 0L) {
            pressed = System.nanoTime();
            used = false;
        }
        consume();
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || pressed == 0L) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Leaving the pad, opening a screen or m_91302_ returning false cancels the hold without
        // sending anything.
        if (!inside() || mc.f_91080_ != null || !mc.m_91302_()) {
            pressed = 0L;
            used = false;
            return;
        }
        // Fires once per hold after 400 ms; setting used also stops the release from opening the
        // inventory.
        if (!used && System.nanoTime() - pressed >= 400_000_000L) {
            used = true;
            consume();
            BuildingNetwork.sendToServer(new ShipControlC2S(0, 0F, 0F, 4));
        }
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        // A non-finite x leaves the ring undrawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || !visible() || !Double.isFinite(context.x())) {
            return;
        }
        boolean space = eva();
        // Outside space, a kind 0 context farther than 24 gets no ring.
        if (!space && context.kind() == 0 && context.distance() > 24D) {
            return;
        }
        // Radius is 3.2 in space and 2.25 otherwise, and the centre is raised 0.04. The ring is
        // red for kind 1 or prompt 3 and cyan otherwise.
        ShipInteractionRing.draw(event,
                new Vec3(context.x(), context.y() + 0.04D, context.z()),
                space ? 3.2F : 2.25F, inside(),
                context.kind() == 1 || context.prompt() == 3 ? 0xFF2A1E : 0x3AE6F0,
                1F, true);
    }

    private static Component promptText() {
        // Any prompt value other than 1 to 3 falls back to the enter text.
        String prompt = switch (context.prompt()) {
            case 1 -> "evsatec.ship.prompt.exit";
            case 2 -> "evsatec.ship.prompt.leave";
            case 3 -> "evsatec.ship.prompt.board";
            default -> "evsatec.ship.prompt.enter";
        };
        return Component.m_237115_(prompt);
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (context == null || mc.f_91080_ != null || mc.f_91066_.f_92062_ || ShipControls.active()
                || ShipSequence.blocking()) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        // The card is drawn even when the packet has gone stale, as long as the level is unchanged
        // and age is under 4200 ms.
        long age = System.currentTimeMillis() - cardAt;
        if (age < 4_200L && mc.f_91073_ == level) {
            // Age 175 gives 0.5, ages 350 to 3400 give 1, 3800 gives 0.5 and 4200 gives 0. An
            // alpha of 6 or less is skipped.
            float fade = age < 350 ? age / 350F : age > 3_400
                    ? Math.max(0F, 1F - (age - 3_400) / 800F) : 1F;
            int alpha = Math.round(255F * fade);
            if (alpha > 6) {
                int y = (int) (h * 0.20F);
                // The title slides up 10 px to rest over 350 ms while the underline widens over
                // 500 ms.
                float slide = (1F - Math.min(1F, age / 350F)) * 10F;
                int tw = mc.f_91062_.m_92852_(cardTitle);
                int lw = Math.round((tw / 2F + 28F) * Math.min(1F, age / 500F));
                g.m_280509_(w / 2 - lw, y + 12, w / 2 + lw, y + 13,
                        (Math.round(alpha * 0.80F) << 24) | 0x6FE9F0);
                g.m_280509_(w / 2 - lw / 3, y + 14, w / 2 + lw / 3, y + 15,
                        (Math.round(alpha * 0.40F) << 24) | 0x6FE9F0);
                g.m_280168_().m_85836_();
                g.m_280168_().m_85837_(0F, -slide, 0F);
                g.m_280653_(mc.f_91062_, cardTitle, w / 2, y, (alpha << 24) | 0xE9FBFF);
                g.m_280168_().m_85849_();
            }
        }
        if (!visible()) {
            return;
        }
        if (inside()) {
            Component key = Component.m_237113_("E");
            Component line = Component.m_237110_("evsatec.ship.prompt.hold", key, promptText());
            // Only kind 0 appends the hint that a tap opens the inventory.
            if (context.kind() == 0) {
                line = line.m_6881_()
                        .m_7220_(Component.m_237113_("  "))
                        .m_7220_(Component.m_237115_("evsatec.ship.prompt.tap_inventory")
                                .m_130938_(style -> style.m_178520_(0x9FB3C4)));
            }
            int tw = mc.f_91062_.m_92852_(line);
            int y = h - 74;
            g.m_280509_(w / 2 - tw / 2 - 8, y - 4, w / 2 + tw / 2 + 8, y + 12, 0xB00B1620);
            g.m_280653_(mc.f_91062_, line, w / 2, y, 0xFFFFE2A8);
            if (pressed != 0 && !used) {
                // The bar spans tw + 16; for example, 200 ms into a hold it fills half of that
                // width.
                float fill = (float) Math.min(1D, (System.nanoTime() - pressed) / 400_000_000D);
                g.m_280509_(w / 2 - tw / 2 - 8, y + 12, w / 2 - tw / 2 - 8 + Math.round((tw + 16) * fill), y + 14, 0xFF85FFFF);
            }
            return;
        }
        // Kind 1 shows its detail at the top right with a red edge. Other kinds show it at the
        // bottom centre within distance 60 in space or 12 elsewhere.
        if (context.kind() == 1) {
            int tw = mc.f_91062_.m_92852_(context.detail());
            int x = w - tw - 10;
            int y = 8;
            g.m_280509_(x - 6, y - 4, w - 4, y + 12, 0x900B1620);
            g.m_280509_(x - 6, y - 4, x - 5, y + 12, 0xFFFF5A40);
            g.m_280430_(mc.f_91062_, context.detail(), x, y, 0xFFF2F6FA);
        } else if (context.distance() < (eva() ? 60 : 12)) {
            int y = h - 74;
            int tw = mc.f_91062_.m_92852_(context.detail());
            g.m_280509_(w / 2 - tw / 2 - 6, y - 3, w / 2 + tw / 2 + 6, y + 11, 0x700B1620);
            g.m_280653_(mc.f_91062_, context.detail(), w / 2, y, 0xFFB8CAD8);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing context makes the next accept count as stale, so the card replays after
        // rejoining.
        context = null;
        cardKey = "";
        cardAt = 0L;
    }

    /**
     * Passes delta first to match the argument order of Mth.m_14179_.
     */
    static float mix(float from, float to, float delta) {
        return Mth.m_14179_(delta, from, to);
    }
}
