/*
 * Shows a lift guide on the client from the server's latest guide message: a ring on the lift pad,
 * a floating title and a floor label, plus HUD hints for going up or down. Accept stores the
 * message and its arrival time. A visibility check then gates everything: message age, the
 * player's distance to the pad and no other ship UI being active. A tighter on-pad check drives
 * the R and F keys, which send control actions 6 (up) and 7 (down) to the server. The world and
 * HUD handlers only read this shared state.
 */
package com.evsatec.client.buildings;

import com.evsatec.EvsaTec;
import com.evsatec.buildings.BuildingNetwork;
import com.evsatec.buildings.ShipControlC2S;
import com.evsatec.buildings.ShipGuideS2C;
import com.evsatec.ship.ShipDims;
import com.evsatec.ship.ShipTransitPolicy;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/** Client-side lift guide: a ring and label at the lift pad, with the R and F
 *  keys sending the player up or down. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipGuide {
    /**
     * Both fields are written only by accept and read by every handler on the client thread; a
     * null guide hides everything.
     */
    private static ShipGuideS2C guide;
    private static long received;

    private ShipGuide() {
    }

    public static void accept(ShipGuideS2C message) {
        // Messages that are hidden or are not lifts clear the guide, but the timestamp still
        // updates.
        guide = message.visible() && message.lift() ? message : null;
        received = System.currentTimeMillis();
    }

    public static Component destination(int dir) {
        var g = guide;
        // Destinations stay readable for 4 s, longer than the 2.5 s display window. Any dir of 0
        // or below returns the down label.
        return g == null || System.currentTimeMillis() - received > 4_000
                ? Component.m_237119_() : dir > 0 ? g.up() : g.down();
    }

    private static final ResourceLocation ENCOUNTERS = EvsaTec.id("ship_encounters");

    private static boolean shipLevel(Level level) {
        // Counts both ship dimensions and the encounters dimension as places where the guide may
        // appear.
        return ShipDims.is(level) || ENCOUNTERS.equals(level.m_46472_().m_135782_());
    }

    private static boolean visible() {
        var mc = Minecraft.m_91087_();
        // The guide shows only when the message is under 2.5 s old and the player's squared
        // distance to the pad centre is below 256, i.e. within 16 blocks. Lift effects, the
        // overload screen, ship controls and blocking sequences each hide it.
        return guide != null && mc.f_91073_ != null && shipLevel(mc.f_91073_) && !ShipLiftFx.active() && !ShipOverloadScreen.open()
                && mc.f_91074_ != null && !ShipControls.active()
                && !ShipSequence.blocking()
                && System.currentTimeMillis() - received < 2_500
                && mc.f_91074_.m_20182_().m_82557_(Vec3.m_82512_(guide.pad())) < 16 * 16;
    }

    private static boolean onPad() {
        if (!visible()) return false;
        // The player's offset is measured from the pad's horizontal centre at the pad's floor
        // height, and the transit policy decides whether that offset counts as standing on the
        // pad.
        Vec3 d = Minecraft.m_91087_().f_91074_.m_20182_().m_82492_(guide.pad().m_123341_() + 0.5, guide.pad().m_123342_(), guide.pad().m_123343_() + 0.5);
        return ShipTransitPolicy.pad(d.f_82479_, d.f_82480_, d.f_82481_);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void key(InputEvent.Key event) {
        // Runs at highest priority and only on initial presses, with no screen open and the player
        // on the pad.
        if (event.getAction() == GLFW.GLFW_PRESS && Minecraft.m_91087_().f_91080_ == null && onPad()) {
            // 6 = lift up, 7 = lift down
            int action = event.getKey() == GLFW.GLFW_KEY_R ? 6 : event.getKey() == GLFW.GLFW_KEY_F ? 7 : 0;
            if (action != 0) {
                // For each key mapping bound to the same key, all pending clicks are drained and
                // the mapping is released, so pressing R or F on the pad does not also fire that
                // binding.
                for (KeyMapping key : Minecraft.m_91087_().f_91066_.f_92059_) if (key.m_90832_(event.getKey(), event.getScanCode())) { while (key.m_90859_()) {} key.m_7249_(false); }
            }
            // The zero arguments carry no position; only the action code selects the lift
            // direction.
            if (action != 0) BuildingNetwork.sendToServer(new ShipControlC2S(0, 0, 0, action));
        }
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || !visible()) return;
        boolean on = onPad();
        // The ring draws at all times while visible, lifted 0.04 above the pad to clear the floor,
        // and its on-pad flag switches with onPad.
        ShipInteractionRing.draw(event, new Vec3(guide.pad().m_123341_() + 0.5, guide.pad().m_123342_() + 0.04, guide.pad().m_123343_() + 0.5), 2.25f, on, 0x3AE6F0, 1f, !on);

        var mc = Minecraft.m_91087_();
        double dist = mc.f_91074_.m_20182_().m_82554_(Vec3.m_82512_(guide.pad()));
        if (dist > 7) return;
        // The label is full strength within 4.5 blocks and fades to nothing at 7, e.g. 5.75 blocks
        // gives (7 - 5.75) / 2.5 = 0.5.
        float fade = (float) Math.min(1, (7 - dist) / 2.5);
        var ps = event.getPoseStack();
        Vec3 at = Vec3.m_82512_(guide.pad()).m_82520_(0, 2.35, 0).m_82546_(event.getCamera().m_90583_());
        ps.m_85836_();
        ps.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        ps.m_252781_(event.getCamera().m_253121_());
        // Negative X and Y scale flip the camera-facing text upright and left-to-right at 0.018
        // blocks per font unit.
        ps.m_85841_(-.018f, -.018f, .018f);
        var buffers = mc.m_91269_().m_110104_();
        // Text alpha never drops below 4; the dark background's alpha fades from 0x90 at the same
        // rate.
        int a = Math.max(4, Math.round(255 * fade)), bg = (Math.round(0x90 * fade) << 24) | 0xB1A24;
        var title = Component.m_237115_("evsatec.ship.lift.title");
        mc.f_91062_.m_272077_(title, -mc.f_91062_.m_92852_(title) / 2f, 0, (a << 24) | 0x6FE9F0, false, ps.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, bg, 0xF000F0);
        mc.f_91062_.m_272077_(guide.current(), -mc.f_91062_.m_92852_(guide.current()) / 2f, 12, (a << 24) | 0xF2F8FF, false, ps.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, bg, 0xF000F0);
        // Buffers are flushed before the pose is popped, so the text is drawn with the label
        // transform.
        buffers.m_109911_(); ps.m_85849_();
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Hints are hidden while a screen is open or when the f_92062_ option is set.
        if (!onPad() || mc.f_91080_ != null || mc.f_91066_.f_92062_) return;
        GuiGraphics g = event.getGuiGraphics();
        int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        // Key hints for going up (R) or down (F), in one framed box.
        var up = Component.m_237113_("[R] ▲ ").m_7220_(guide.up());
        var down = Component.m_237113_("[F] ▼ ").m_7220_(guide.down());
        // The box sits 86 pixels above the screen bottom and is sized to the wider of the two
        // lines.
        int y = h - 86, tw = Math.max(mc.f_91062_.m_92852_(up), mc.f_91062_.m_92852_(down));
        // Eight pixels of padding on each side, 28 pixels tall, then a one-pixel cyan rule along
        // its lower edge.
        g.m_280509_(w / 2 - tw / 2 - 8, y - 4, w / 2 + tw / 2 + 8, y + 24, 0xB00B1620);
        g.m_280509_(w / 2 - tw / 2 - 8, y + 24, w / 2 + tw / 2 + 8, y + 25, 0xFF3AE6F0);
        g.m_280653_(mc.f_91062_, up, w / 2, y, 0xFFE9FBFF);
        g.m_280653_(mc.f_91062_, down, w / 2, y + 12, 0xFFE9FBFF);
    }
}
