/*
 * Finds ship consoles and holo mesas around the player, marks where the player should stand to use
 * them, and shows a use prompt while the player stands on one. A client tick handler rescans
 * nearby blocks every 10 ticks into a shared spot list and each tick picks the spot the player
 * stands in, playing a sound on entry. The world render handler draws a ring for each spot with
 * distance fade, highlighting the current one, and the HUD handler slides in a key prompt for it.
 * All state is cleared when the feature is off or the player logs out.
 */
package com.evsatec.client.buildings;

import com.evsatec.EvsaTec;
import com.evsatec.buildings.ShipFixtures;
import com.evsatec.ship.ShipDims;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipMarkers {
    private record Spot(Vec3 at, float radius, Component name, int color) {}
    private static final List<Spot> SPOTS = new ArrayList<>();
    private static Spot inside;
    private static long insideSince;
    private static int scanTick;

    private ShipMarkers() {}

    /**
     * The feature is off outside ship dimensions and while ship controls or a blocking ship
     * sequence is running.
     */
    private static boolean enabled() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && mc.f_91074_ != null && ShipDims.is(mc.f_91073_)
                && !ShipControls.active() && !ShipSequence.blocking();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (!enabled()) { SPOTS.clear(); inside = null; return; }
        // The first scan happens on the tick when the counter first reaches a multiple of 10, so
        // spots can lag up to 10 ticks behind block changes.
        if (++scanTick % 10 == 0) scan();
        Spot now = null;
        Vec3 p = mc.f_91074_.m_20182_();
        for (Spot s : SPOTS) {
            double dx = p.f_82479_ - s.at.f_82479_;
            double dz = p.f_82481_ - s.at.f_82481_;
            double dy = p.f_82480_ - s.at.f_82480_;
            // A spot counts when the player is within its radius horizontally and less than 1.2
            // blocks above or below; the first match in scan order wins.
            if (dx * dx + dz * dz <= s.radius * s.radius && Math.abs(dy) < 1.2) {
                now = s;
                break;
            }
        }
        // Compared by position rather than identity, so rescans that rebuild Spot objects do not
        // replay the entry sound.
        if (now != null && (inside == null || !inside.at.equals(now.at))) {
            insideSince = System.currentTimeMillis();
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvent.m_262824_(EvsaTec.id("ship.marker")), 1.0F, 0.45F));
        }
        inside = now;
    }

    // Collects marker spots for consoles (standing cell in front) and holo mesas near the player.
    private static void scan() {
        Minecraft mc = Minecraft.m_91087_();
        SPOTS.clear();
        BlockPos c = mc.f_91074_.m_20183_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Covers a 25 by 7 by 25 box, 4375 positions, centred on the player's block.
        for (int y = -3; y <= 3; y++)
            for (int x = -12; x <= 12; x++)
                for (int z = -12; z <= 12; z++) {
                    m.m_122178_(c.m_123341_() + x, c.m_123342_() + y, c.m_123343_() + z);
                    BlockState s = mc.f_91073_.m_8055_(m);
                    if (s.m_60713_((Block) ShipFixtures.CONSOLE.get())) {
                        Direction f = s.m_61143_(HorizontalDirectionalBlock.f_54117_);
                        ShipFixtures.Role role = s.m_61143_(ShipFixtures.ROLE);
                        // A console's spot sits on the cell it faces, and is added only when that
                        // cell passes the shape test.
                        BlockPos stand = m.m_121945_(f);
                        if (mc.f_91073_.m_8055_(stand).m_60812_(mc.f_91073_, stand).m_83281_()) {
                            SPOTS.add(new Spot(new Vec3(stand.m_123341_() + 0.5, stand.m_123342_() + 0.02,
                                    stand.m_123343_() + 0.5), 0.62F,
                                    Component.m_237115_("evsatec.ship.console." + role.m_7912_()), 0xFF2A1E));
                        }
                    } else if (s.m_60713_((Block) ShipFixtures.HOLO.get())) {
                        SPOTS.add(new Spot(new Vec3(m.m_123341_() + 0.5, m.m_123342_() + 0.02,
                                m.m_123343_() + 0.5), 1.45F,
                                Component.m_237115_("evsatec.ship.console.holomesa"), 0xFFB030));
                    }
                }
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || SPOTS.isEmpty() || !enabled()) return;
        Vec3 cam = e.getCamera().m_90583_();
        for (Spot s : SPOTS) {
            double d = Math.sqrt(s.at.m_82557_(cam));
            // Full strength within 14 blocks, linear fade to zero at 22; at 18 blocks fade is 0.5.
            float fade = (float) Math.max(0, Math.min(1, (22.0 - d) / 8.0));
            if (fade <= 0) continue;
            ShipInteractionRing.draw(e, s.at, s.radius, s == inside, s.color, fade, true);
        }
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        if (inside == null || mc.f_91080_ != null || !enabled() || mc.f_91066_.f_92062_) return;
        GuiGraphics g = e.getGuiGraphics();
        int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        // The prompt eases in over 180 ms after entering the spot, rising 6 pixels while its alpha
        // climbs to 216.
        float t = Math.min(1, (System.currentTimeMillis() - insideSince) / 180f);
        Component key = Component.m_237113_("[").m_7220_(Component.m_237117_("key.use")).m_130946_("]");
        Component text = Component.m_237110_("evsatec.ship.prompt.use", key, inside.name);
        int tw = mc.f_91062_.m_92852_(text);
        int y = h - 74 - Math.round(6 * (1 - t)), a = Math.round(216 * t);
        g.m_280509_(w / 2 - tw / 2 - 8, y - 4, w / 2 + tw / 2 + 8, y + 12, Math.round(176 * t) << 24 | 0x0B1620);
        // One-pixel underline in the spot's colour, drawn just below the dark backing box.
        g.m_280509_(w / 2 - tw / 2 - 8, y + 12, w / 2 + tw / 2 + 8, y + 13, a << 24 | (inside.color & 0xFFFFFF));
        g.m_280653_(mc.f_91062_, text, w / 2, y, Math.max(8, a) << 24 | 0xF4F8FF);
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { SPOTS.clear(); inside = null; }
}
