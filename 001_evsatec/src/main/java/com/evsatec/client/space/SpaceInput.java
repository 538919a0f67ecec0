/*
 * Each client tick, reads three key bindings, turns them into space actions sent to the server,
 * and recomputes which planet is aimed at and which is in landing range. onClientTick runs at the
 * END phase only. It opens the map, sets the universe, calls updateTargets, then handles the land
 * key and tickDestroyKey, so both key handlers use targets from the same tick. Targets are stored
 * in ClientGalaxy.aimed and ClientGalaxy.landable. The static destroyDown and destroySent flags
 * carry the destroy key's state between ticks.
 */
package com.evsatec.client.space;

import com.evsatec.space.GalaxyPlanet;
import com.evsatec.space.PlanetStatus;
import com.evsatec.space.SpaceActionC2S;
import com.evsatec.space.SpaceNetwork;
import com.evsatec.space.SpaceSettings;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side key handling plus the per-tick targeting logic: which planet the
 * crosshair rests on (destroyable) and which planet's surface the player stands
 * in range of (landable).
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SpaceInput {

    public static final KeyMapping MAP = new KeyMapping("key.evsatec.galaxy_map", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, "key.categories.evsatec");
    public static final KeyMapping LAND = new KeyMapping("key.evsatec.land", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, "key.categories.evsatec");
    public static final KeyMapping DESTROY = new KeyMapping("key.evsatec.destroy_planet", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U, "key.categories.evsatec");

    /** Extra angular margin beyond a planet's apparent radius, to make aiming forgiving. */
    private static final double AIM_SLACK = Math.toRadians(1.2);
    /**
     * State of the destroy key on the previous tick, used to detect press and release edges.
     */
    private static boolean destroyDown;
    /**
     * True once action 3 has been sent and not yet followed by action 4 or 5.
     */
    private static boolean destroySent;
    /**
     * Time in milliseconds of the last shown hint, used to throttle hints.
     */
    private static long lastHint;

    private SpaceInput() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no player or level, all key state and targets are cleared, so nothing stale
        // survives into the next world.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            destroySent = false;
            destroyDown = false;
            ClientGalaxy.aimed = null;
            ClientGalaxy.landable = null;
            return;
        }

        // The loop drains every pending click in one tick, but the map opens only while
        // mc.f_91080_ is null.
        while (MAP.m_90859_()) {
            if (mc.f_91080_ == null) mc.m_91152_(new GalaxyMapScreen());
        }

        SpaceTextures.preloadTick();
        boolean space = ClientGalaxy.inSpace() && ClientGalaxy.hasData();
        // This must run before updateTargets, which reads ClientGalaxy.spaceUniverse() to choose
        // the planets to test.
        ClientGalaxy.setSpaceUniverse(space ? cameraUniverse(mc) : 0);
        updateTargets(mc, space);

        while (LAND.m_90859_()) {
            // Pending presses are still drained when landing is not possible, so they do not fire
            // later.
            if (!space || mc.f_91080_ != null) continue;
            String landable = ClientGalaxy.landable();
            if (landable != null) {
                SpaceNetwork.sendToServer(new SpaceActionC2S(0, landable));
            } else {
                hint(mc, Component.m_237115_("evsatec.space.hud.no_land"));
            }
        }

        tickDestroyKey(mc, space);

        // Clear the course once its target is in landing range.
        String course = ClientGalaxy.course();
        // This comparison uses the landable value that updateTargets computed earlier in this
        // tick.
        if (course != null && space && course.equals(ClientGalaxy.landable())) ClientGalaxy.setCourse(null);
    }

    private static void tickDestroyKey(Minecraft mc, boolean space) {
        // Any open screen counts as released, so opening one while holding the key produces a
        // release edge.
        boolean down = DESTROY.m_90857_() && mc.f_91080_ == null;
        if (mc.f_91080_ != null && destroySent) {
            // Cancel a held destroy action while a screen is open.
            SpaceNetwork.sendToServer(new SpaceActionC2S(5, ""));
            destroySent = false;
            destroyDown = false;
            return;
        }
        // Only the first tick of a press acts, and holding the key does not resend action 3.
        if (down && !destroyDown) {
            if (space) {
                String aimed = ClientGalaxy.aimed();
                GalaxyPlanet target = ClientGalaxy.planet(aimed);
                if (target != null && target.info.status == PlanetStatus.ALIVE) {
                    SpaceNetwork.sendToServer(new SpaceActionC2S(3, target.id()));
                    destroySent = true;
                } else {
                    hint(mc, Component.m_237115_(target == null
                            ? "evsatec.space.hud.aim_planet" : "evsatec.space.destroy.already"));
                }
            } else {
                hint(mc, Component.m_237115_("evsatec.space.msg.only_space"));
            }
        } else if (!down && destroyDown && destroySent) {
            SpaceNetwork.sendToServer(new SpaceActionC2S(4, ""));
            destroySent = false;
        }
        destroyDown = down;
    }

    private static void hint(Minecraft mc, Component text) {
        long now = System.currentTimeMillis();
        // Hints closer than 600 ms apart are dropped. For example, hints at 1000, 1400 and 1700 ms
        // show the first and third, since 1400 − 1000 = 400 and 1700 − 1000 = 700.
        if (now - lastHint < 600 || mc.f_91074_ == null) return;
        lastHint = now;
        mc.f_91074_.m_5661_(text.m_6881_().m_130940_(ChatFormatting.YELLOW), true);
    }

    /** Universe nearest to the detached camera, or otherwise to the player. */
    private static int cameraUniverse(Minecraft mc) {
        Camera camera = mc.f_91063_.m_109153_();
        // When the camera branch applies, its x and z are used. Otherwise the player's x and z are
        // used, and 0 is returned with no player.
        if (camera.m_90593_()) {
            Vec3 pos = camera.m_90583_();
            return ClientGalaxy.nearestUniverse(pos.f_82479_, pos.f_82481_);
        }
        return mc.f_91074_ != null ? ClientGalaxy.nearestUniverse(mc.f_91074_.m_20185_(), mc.f_91074_.m_20189_()) : 0;
    }

    private static void updateTargets(Minecraft mc, boolean space) {
        if (!space || mc.f_91074_ == null) {
            ClientGalaxy.aimed = null;
            ClientGalaxy.landable = null;
            return;
        }
        SpaceSettings s = ClientGalaxy.settings();
        Vec3 eye = mc.f_91074_.m_146892_();
        Vec3 look = mc.f_91074_.m_20252_(1.0F);
        String aimed = null;
        double aimedDist = Double.MAX_VALUE;
        String land = null;
        double landDist = Double.MAX_VALUE;
        for (GalaxyPlanet p : ClientGalaxy.planetsOf(ClientGalaxy.spaceUniverse())) {
            double dx = p.x - eye.f_82479_;
            double dy = p.y - eye.f_82480_;
            double dz = p.z - eye.f_82481_;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // This skip avoids dividing by zero when normalising the dot product.
            if (d < 1.0E-3) continue;
            // Destroyed planets get a larger aim radius.
            boolean dead = p.info.isDestroyed();
            double drawn = p.size * (dead ? 1.6 : 1.0);
            double dot = (look.f_82479_ * dx + look.f_82480_ * dy + look.f_82481_ * dz) / d;
            // Clamping guards acos against rounding that pushes dot just past ±1.
            double angle = Math.acos(Mth.m_14008_(dot, -1.0, 1.0));
            // For size 2 at distance 10, asin(0.2) ≈ 11.5°, plus 1.2° ≈ 12.7°. A destroyed planet
            // is drawn at 3.2, giving about 19.9°. Capping the ratio at 1 keeps asin defined when
            // the eye is inside the drawn radius.
            double halfAngle = Math.asin(Math.min(1.0, drawn / d)) + AIM_SLACK;
            // When several planets are in the cone, the nearest one wins.
            if (angle <= halfAngle && d < aimedDist) {
                aimedDist = d;
                aimed = p.id();
            }
            // Destroyed planets can't be landed on.
            if (!dead && d <= drawn + s.landingMargin && d < landDist) {
                landDist = d;
                land = p.id();
            }
        }
        ClientGalaxy.aimed = aimed;
        ClientGalaxy.landable = land;
    }
}
