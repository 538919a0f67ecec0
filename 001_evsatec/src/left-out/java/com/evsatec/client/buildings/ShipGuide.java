/*
 * Shows the lift cue on a ship platform and turns R and F presses into lift requests. accept
 * stores the latest guide from the server and the time it arrived. visible and onPad read that
 * shared state on every event, so the cue and the keys only work while a lift guide arrived less
 * than 2.5 seconds ago and the player stands within 16 blocks of the pad. The world pass draws a
 * ring on the pad and a floating label that fades with distance. The HUD pass lists both keys, and
 * key consumes R or F on the pad and sends the chosen action to the server.
 */
package com.evsatec.client.buildings;

import com.evsatec.buildings.BuildingNetwork;
import com.evsatec.buildings.ShipControlC2S;
import com.evsatec.buildings.ShipGuideS2C;
import com.evsatec.ship.ShipDims;
import com.evsatec.ship.ShipTransitPolicy;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** Cue del ascensor: sobre la plataforma deja claro R sube / F baja. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipGuide {
    /**
     * Holds the latest guide only if it is both visible and a lift; null hides everything.
     */
    private static ShipGuideS2C guide;
    /**
     * Wall-clock millis of the last accept, used to expire the guide after 2500 ms when no newer
     * message arrives.
     */
    private static long received;

    private ShipGuide() {
    }

    public static void accept(ShipGuideS2C message) {
        // A hidden or non-lift message clears the guide rather than keeping the previous one.
        guide = message.visible() && message.lift() ? message : null;
        received = System.currentTimeMillis();
    }

    private static boolean visible() {
        Minecraft mc = Minecraft.m_91087_();
        // Distance is compared squared against 16 * 16, so the cue holds within 16 blocks of the
        // pad's block center; it also yields while ship controls or a blocking sequence own the
        // input.
        return guide != null && mc.f_91073_ != null && ShipDims.is(mc.f_91073_)
                && mc.f_91074_ != null && !ShipControls.active()
                && !ShipSequence.blocking()
                && System.currentTimeMillis() - received < 2500
                && mc.f_91074_.m_20182_().m_82557_(Vec3.m_82512_(guide.pad())) < 16 * 16;
    }

    private static boolean onPad() {
        if (!visible()) return false;
        // Offset from the pad block's bottom face center (x and z plus 0.5), which
        // ShipTransitPolicy.pad judges as standing on the pad or not.
        Vec3 delta = Minecraft.m_91087_().f_91074_.m_20182_()
                .m_82492_(guide.pad().m_123341_() + 0.5D, guide.pad().m_123342_(), guide.pad().m_123343_() + 0.5D);
        return ShipTransitPolicy.pad(delta.f_82479_, delta.f_82480_, delta.f_82481_);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void key(InputEvent.Key event) {
        // Runs at highest priority and only for fresh presses with no screen open while on the
        // pad, so holding a key or typing in a menu sends nothing.
        if (event.getAction() != GLFW.GLFW_PRESS || Minecraft.m_91087_().f_91080_ != null || !onPad()) {
            return;
        }
        // R maps to action 6 and F to action 7; any other key gives 0 and passes through
        // untouched.
        int action = event.getKey() == GLFW.GLFW_KEY_R ? 6
                : event.getKey() == GLFW.GLFW_KEY_F ? 7 : 0;

        if (action != 0) {
            for (KeyMapping key : Minecraft.m_91087_().f_91066_.f_92059_) {
                if (key.m_90832_(event.getKey(), event.getScanCode())) {
                    // Drains queued clicks and then unpresses every mapping bound to the same key,
                    // so a vanilla binding on R or F does not also fire.
                    while (key.m_90859_()) {
                        //Vacía los clics pendientes para que vanilla no reaccione a la tecla.
                    }
                    key.m_7249_(false);
                }
            }
        }

        if (action != 0) {
            // The other fields stay zero; only the action code carries the request.
            BuildingNetwork.sendToServer(new ShipControlC2S(0, 0.0F, 0.0F, action));
        }
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || !visible()) return;
        boolean on = onPad();
        // The ring sits 0.04 above the pad block's origin at its horizontal center, with radius
        // 2.25; on and !on are passed as separate arguments, so those two flags are always
        // opposite.
        ShipInteractionRing.draw(event, new Vec3(guide.pad().m_123341_() + 0.5D, guide.pad().m_123342_() + 0.04D,
                guide.pad().m_123343_() + 0.5D), 2.25F, on, 0x3AE6F0, 1.0F, !on);

        Minecraft mc = Minecraft.m_91087_();
        double dist = mc.f_91074_.m_20182_().m_82554_(Vec3.m_82512_(guide.pad()));
        // The label only shows within 7 blocks, and fade rises linearly over the last 2.5; e.g. at
        // 5.75 blocks fade = (7 - 5.75) / 2.5 = 0.5, and from 4.5 blocks inward it is 1.
        if (dist > 7.0D) return;
        float fade = (float) Math.min(1.0D, (7.0D - dist) / 2.5D);
        PoseStack ps = event.getPoseStack();
        // Anchors the label 2.35 above the pad center, made relative to the camera because the
        // pose stack is in camera space.
        Vec3 at = Vec3.m_82512_(guide.pad()).m_82520_(0.0D, 2.35D, 0.0D).m_82546_(event.getCamera().m_90583_());
        ps.m_85836_();
        ps.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        ps.m_252781_(event.getCamera().m_253121_());
        // Negative x and y flip the camera-facing plane so text reads left to right and downward;
        // 0.018 is the size of one font pixel in blocks.
        ps.m_85841_(-0.018F, -0.018F, 0.018F);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Alpha is kept at 4 or more because the font treats a lower alpha as fully opaque; the
        // background uses up to 144 alpha, e.g. 72 at fade 0.5.
        int alpha = Math.max(4, Math.round(255 * fade));
        int bg = Math.round(144 * fade) << 24 | 0x0B1A24;

        Component title =
                Component.m_237115_("evsatec.ship.lift.title");
        // Each line is centered by shifting it left by half its width; 15728880 is full
        // brightness, so the label ignores local light.
        mc.f_91062_.m_272077_(title, -mc.f_91062_.m_92852_(title) / 2F, 0, (alpha << 24) | 0x6FE9F0, false,
                ps.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, bg, 15728880);
        mc.f_91062_.m_272077_(guide.current(), -mc.f_91062_.m_92852_(guide.current()) / 2F, 12,
                (alpha << 24) | 0xF2F8FF, false, ps.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL,
                bg, 15728880);
        // Flushes the batched text before the pose is popped.
        buffers.m_109911_();
        ps.m_85849_();
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Hidden while a screen is open or the GUI is toggled off.
        if (!onPad() || mc.f_91080_ != null || mc.f_91066_.f_92062_) return;
        GuiGraphics g = event.getGuiGraphics();
        int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        Component up = Component.m_237113_("[R] ▲ ").m_7220_(guide.up());
        Component down = Component.m_237113_("[F] ▼ ").m_7220_(guide.down());
        // Panel width follows the wider of the two lines; e.g. lines of 80 and 96 px give tw 96
        // and a box from w/2 - 56 to w/2 + 56, 86 px above the bottom.
        int y = h - 86, tw = Math.max(mc.f_91062_.m_92852_(up), mc.f_91062_.m_92852_(down));
        g.m_280509_(w / 2 - tw / 2 - 8, y - 4, w / 2 + tw / 2 + 8, y + 24, 0xB00B1620);
        // Draws a one-pixel accent line along the panel's bottom edge.
        g.m_280509_(w / 2 - tw / 2 - 8, y + 24, w / 2 + tw / 2 + 8, y + 25, 0xFF3AE6F0);
        g.m_280653_(mc.f_91062_, up, w / 2, y, 0xFFE9FBFF);
        g.m_280653_(mc.f_91062_, down, w / 2, y + 12, 0xFFE9FBFF);
    }

}
