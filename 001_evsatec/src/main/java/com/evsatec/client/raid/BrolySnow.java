package com.evsatec.client.raid;

import com.evsatec.client.BuuRaidClient;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.net.BuuRaidHudS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Ambient particles around the camera while the raid HUD shows boss 1: falling flakes for some
// ambiences, ash and embers for others. Client side only.
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class BrolySnow {

    private BrolySnow() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase, so the work runs once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel lvl = mc.f_91073_;
        // Needs both the level and f_91074_, and stops whenever m_91104_ returns true.
        if (lvl == null || mc.f_91074_ == null || mc.m_91104_()) return;
        if (ParticleFx.minimal()) return; // minimal particle setting: no ambient fx
        BuuRaidHudS2C h = BuuRaidClient.hudNow();
        // Runs only while the HUD reports boss 1; with no HUD state nothing spawns.
        if (h == null || h.boss != 1) return;
        int amb = h.ambience;
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        RandomSource r = lvl.m_213780_();

        // Ruined ambiences: falling ash and embers
        if (amb == 11 || amb == 14 || amb == 16 || amb == 17) {
            // These ambiences return here and never get flakes.
            ruins(lvl, cam, r, amb);
            return;
        }

        int flakes = switch (amb) {
            case 9, 12 -> 6;
            case 10 -> 10;
            default -> 0;
        };
        // Any other ambience spawns nothing.
        if (flakes == 0) return;
        // Halve the count under reduced particle settings
        if (ParticleFx.reduced()) flakes = Math.max(1, flakes / 2);
        // Under reduced settings 6 became 3 and 10 became 5; the floor keeps at least one flake.
        // Ambience 10 has both the most flakes and the strongest drift along x, with z drift at
        // 0.4 of it.
        double wind = amb == 10 ? 0.22 : 0.12;
        for (int i = 0; i < flakes; i++) {
            double x = cam.f_82479_ + (r.m_188500_() - 0.5) * 28;
            double z = cam.f_82481_ + (r.m_188500_() - 0.5) * 28;
            double y = cam.f_82480_ + 4 + r.m_188500_() * 8;
            lvl.m_7106_(ParticleTypes.f_175821_, x, y, z,
                wind + r.m_188583_() * 0.03, -0.06 - r.m_188500_() * 0.05, wind * 0.4 + r.m_188583_() * 0.03);
        }
    }

    // Ash falling around the camera, with embers rising near the ground.
    private static void ruins(ClientLevel lvl, Vec3 cam, RandomSource r, int amb) {
        // Densest ash for 11 and 17; 16 is sparse
        int ash = (amb == 11 || amb == 17) ? 10 : (amb == 16 ? 3 : 6);
        // 17 gets the most embers, and 16 gets none.
        int embers = amb == 17 ? 8 : (amb == 11 ? 4 : (amb == 16 ? 0 : 2));
        // Halve the counts under reduced particle settings
        if (ParticleFx.reduced()) { ash = Math.max(1, ash / 2); embers = embers / 2; }
        // Embers have no floor: 2 becomes 1 and 0 stays 0.
        for (int i = 0; i < ash; i++) {
            double x = cam.f_82479_ + (r.m_188500_() - 0.5) * 28;
            double z = cam.f_82481_ + (r.m_188500_() - 0.5) * 28;
            double y = cam.f_82480_ + 2 + r.m_188500_() * 9;
            lvl.m_7106_(r.m_188503_(4) == 0 ? ParticleTypes.f_123790_ : ParticleTypes.f_123783_,
                x, y, z, 0.04 + r.m_188583_() * 0.02, -0.02, r.m_188583_() * 0.02);
        }
        for (int i = 0; i < embers; i++) {
            double x = cam.f_82479_ + (r.m_188500_() - 0.5) * 22;
            double z = cam.f_82481_ + (r.m_188500_() - 0.5) * 22;
            // Embers spawn at or just below camera height, with a positive vertical speed so they
            // rise.
            lvl.m_7106_(ParticleTypes.f_175834_, x, cam.f_82480_ - 1.5 + r.m_188500_() * 1.5, z,
                r.m_188583_() * 0.01, 0.05 + r.m_188500_() * 0.06, r.m_188583_() * 0.01);
        }
    }
}
