/*
 * Runs once per client tick. For each nearby player whose technique is charging, it finds the ki
 * projectile that player owns and compares the charge percent with the last percent seen for that
 * projectile. Crossing 100% and each tier fires one-off rings, sounds and shakes. Above 100%,
 * continuous particles grow with the overcharge fraction. LAST, PROJECTILE and ticks are shared
 * across ticks: they are cleared when there is no level or on logout, and LAST is pruned every 100
 * ticks.
 */
package com.evsatec.client;

import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.util.GalaxyColors;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.Techniques;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Efectos de cliente al cargar una tecnica de ki por encima del 100%, hasta
 * el 175%: anillos, chispas, rayos, sonidos y sacudidas de camara.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class OverchargeClient {

    /**
     * Vertical normal used for the rings drawn flat around the player's feet.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** Umbrales por encima del 100% que disparan un efecto al cruzarlos. */
    private static final float[] TIERS = {125F, 150F, 175F};
    /** id del proyectil -> ultimo porcentaje de carga visto. */
    private static final Map<Integer, Float> LAST = new HashMap<>();
    /** Cache del proyectil que carga cada jugador (id jugador -> id proyectil). */
    private static final Map<Integer, Integer> PROJECTILE = new HashMap<>();
    /**
     * Advances only on ticks where effects run, and paces the periodic effects; adding an entity
     * id to it staggers those effects between players.
     */
    private static long ticks;

    private OverchargeClient() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The END phase filter keeps the work and the tick counter to one pass per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level loaded, entity ids become meaningless, so both caches are dropped.
        if (level == null) {
            LAST.clear();
            PROJECTILE.clear();
            return;
        }
        // When m_91104_ is true or the effect is disabled, nothing runs and ticks does not
        // advance, but the caches are kept.
        if (mc.m_91104_() || !GalaxyConfig.client().overchargeFx) {
            return;
        }

        ticks++;
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        for (AbstractClientPlayer player : level.m_6907_()) {
            int id = player.m_19879_();
            // Comparing with 56 * 56 avoids a square root; players beyond that camera distance, or
            // for whom m_5833_ is true, get no effects.
            if (player.m_5833_() || player.m_20238_(camera) > 56.0 * 56.0) {
                continue;
            }
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null) {
                continue;
            }
            Techniques techniques = data.getTechniques();
            float percent = techniques.getTechniqueChargePercent();
            AbstractKiProjectile ki = techniques.isTechniqueCharging() && percent > 0F
                    ? charging(level, player) : null;
            // With no charging projectile, the player's cached projectile id is dropped, so the
            // next search starts fresh.
            if (ki == null) {
                PROJECTILE.remove(id);
                continue;
            }
            // On first sighting, the default makes last equal to percent, so no threshold fires. A
            // projectile first seen at 130% does not replay the 100% or 125% bursts.
            float last = LAST.getOrDefault(ki.m_19879_(), percent);
            LAST.put(ki.m_19879_(), percent);
            tick(mc, level, player, ki, last, percent);
        }
        // Every 100 ticks, LAST entries are removed when their entity is gone, is no longer a ki
        // projectile, or has started firing.
        if (ticks % 100L == 0L) {
            LAST.keySet().removeIf(kid -> !(level.m_6815_(kid) instanceof AbstractKiProjectile ki) || ki.isFiring());
        }
    }

    private static void tick(Minecraft mc, ClientLevel level, AbstractClientPlayer player,
                             AbstractKiProjectile ki, float last, float percent) {
        RandomSource random = level.m_213780_();
        boolean minimal = ParticleFx.minimal();
        boolean reduced = ParticleFx.reduced();
        boolean self = player == mc.f_91074_;
        // Colour is masked to RGB; pure black falls back to a fixed yellow, so the effects never
        // render dark.
        int color = ki.getColor() & 0xFFFFFF;
        if (color == 0) {
            color = 0xFFE066;
        }
        // The highlight colour is halfway between the projectile colour and white.
        int bright = GalaxyColors.lerp(color, 0xFFFFFF, 0.5F);
        // kp is the projectile's vertical centre; body is 55% of the player's height.
        Vec3 kp = ki.m_20182_().m_82520_(0, ki.m_20206_() * 0.5, 0);
        double h = player.m_20206_();
        Vec3 body = player.m_20182_().m_82520_(0, h * 0.55, 0);

        // Paso por el 100% "normal".
        if (last < 100F && percent >= 100F) {
            ParticleFx.ring(level, kp.f_82479_, kp.f_82480_, kp.f_82481_, player.m_20154_(), 1.6, bright);
            ParticleFx.glint(level, kp.f_82479_, kp.f_82480_, kp.f_82481_, 0.9F, bright);
            level.m_7785_(kp.f_82479_, kp.f_82480_, kp.f_82481_, SoundEvents.f_144243_, SoundSource.PLAYERS,
                    1.0F, 0.9F, false);
        }
        // Everything below runs only past 100%, so a normal charge gets just the single burst
        // above.
        if (percent <= 100F) {
            return;
        }

        // Overcharge fraction: 100% gives 0, 137.5% gives 0.5, 175% gives 1, and anything above is
        // clamped to 1.
        float over = Mth.m_14036_((percent - 100F) / 75F, 0F, 1F);
        // Escalones de sobrecarga.
        for (int i = 0; i < TIERS.length; i++) {
            // Each tier is tested separately, so a jump from 120% to 160% in one tick fires both
            // the 125% and 150% bursts, with sizes and pitch growing with i.
            if (last < TIERS[i] && percent >= TIERS[i]) {
                ParticleFx.star(level, kp.f_82479_, kp.f_82480_, kp.f_82481_, 1.6F + i * 0.8F, bright);
                ParticleFx.ring(level, body.f_82479_, body.f_82480_, body.f_82481_, player.m_20154_(), 2.2 + i * 0.9, color);
                ParticleFx.ring(level, player.m_20185_(), player.m_20186_() + 0.08, player.m_20189_(), UP, 3.0 + i * 1.5, bright);
                level.m_7785_(kp.f_82479_, kp.f_82480_, kp.f_82481_, SoundEvents.f_144243_, SoundSource.PLAYERS,
                        1.2F, 1.1F + i * 0.25F, false);
                // Only the final 175% tier adds a second sound.
                if (i == TIERS.length - 1) {
                    level.m_7785_(kp.f_82479_, kp.f_82480_, kp.f_82481_, SoundEvents.f_11739_, SoundSource.PLAYERS,
                            0.8F, 1.6F, false);
                }
                // Only the local player's camera shakes; other players just see particles.
                if (self) {
                    // Sacudida que se aplica siempre: es un hito de la carga.
                    ChargeClient.shakeAlways(0.6F + i * 0.4F, 8);
                }
            }
        }

        // Ring interval shrinks with overcharge. At over 0 it is 12 ticks, at 0.5 it is 12 − 4 =
        // 8, and at 1 it is 3, the floor set by Math.max.
        int period = Math.max(3, 12 - (int) (over * 9F));
        if ((ticks + player.m_19879_()) % period == 0L) {
            ParticleFx.ring(level, body.f_82479_, body.f_82480_, body.f_82481_, player.m_20154_(), 1.3 + over * 1.6, color);
            ParticleFx.ring(level, player.m_20185_(), player.m_20186_() + 0.06, player.m_20189_(), UP, 1.0 + over * 2.2, color);
        }

        ParticleFx.glow(level, kp.f_82479_, kp.f_82480_, kp.f_82481_, 0.6F + over * 1.6F, bright);
        // In minimal particle mode, only the rings and glow remain.
        if (minimal) {
            return;
        }

        // Spark count: reduced mode gives 1, or 2 at full overcharge; normal mode gives 2 +
        // (int)(over × 3), from 2 up to 5.
        int count = (reduced ? 1 : 2) + (int) (over * (reduced ? 1 : 3));
        for (int i = 0; i < count; i++) {
            Vec3 d = new Vec3(random.m_188583_(), random.m_188583_(), random.m_188583_());
            // A near-zero random vector is skipped because it cannot be normalised into a
            // direction.
            if (d.m_82556_() < 1.0E-4) {
                continue;
            }
            // Sparks start on a sphere of radius 1.8 to 3.2 around the projectile and move inward
            // at 12% of that offset, so they appear drawn into the ball.
            d = d.m_82541_().m_82490_(1.8 + over * 1.4);
            Vec3 from = kp.m_82549_(d);
            Vec3 v = d.m_82490_(-0.12);
            ParticleFx.spark(level, from.f_82479_, from.f_82480_, from.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_,
                    i % 2 == 0 ? bright : color);
        }

        // Bolts start above 0.35 overcharge; at 0.8 the chance per tick is 0.4.
        if (over > 0.35F && random.m_188501_() < over * 0.5F) {
            ParticleFx.bolt(level, kp.f_82479_, kp.f_82480_, kp.f_82481_,
                    new Vec3(random.m_188583_(), random.m_188583_(), random.m_188583_()),
                    0.8 + over * 1.3, bright);
        }

        // Polvo en el suelo: solo al sobrecargarse de verdad, y cada 6 ticks.
        if (over > 0.5F && (ticks + player.m_19879_()) % 6L == 0L) {
            // With no ground found below the player, no dust is spawned.
            BlockPos ground = ParticleFx.groundBelow(level, player.m_20185_(), player.m_20186_() + 0.3, player.m_20189_());
            if (ground != null) {
                UiFxClient.dustRing(level, player.m_20185_(), ParticleFx.surfaceY(level, ground) + 0.05, player.m_20189_(),
                        reduced ? 4 : 9, 0.15 + over * 0.2);
            }
        }

        // This uses ticks without the id offset, so the local shake lands every 5 ticks regardless
        // of the player's id.
        if (self && over > 0.5F && ticks % 5L == 0L) {
            ChargeClient.shakeAlways(0.15F + over * 0.35F, 5);
        }
    }

    @Nullable
    private static AbstractKiProjectile charging(ClientLevel level, AbstractClientPlayer player) {
        // A cached id is reused only while it still resolves to a ki projectile for which
        // m_213877_ is false and which is not firing; otherwise it is dropped.
        Integer cached = PROJECTILE.get(player.m_19879_());
        if (cached != null) {
            Entity e = level.m_6815_(cached);
            if (e instanceof AbstractKiProjectile ki && !ki.m_213877_() && !ki.isFiring()) {
                return ki;
            }
            PROJECTILE.remove(player.m_19879_());
        }
        // The area search runs only on every fifth tick per player, staggered by id. Until then,
        // null is returned and no effects play for that tick.
        if (((ticks + player.m_19879_()) % 5L) != 0L) {
            return null;
        }
        // Candidates are non-firing projectiles within a box grown by 16 around the player, owned
        // by the player's UUID.
        List<AbstractKiProjectile> list = level.m_6443_(AbstractKiProjectile.class,
                player.m_20191_().m_82400_(16.0),
                ki -> !ki.isFiring() && player.m_20148_().equals(ki.getOwnerUUID()));
        AbstractKiProjectile best = null;
        double bestDist = Double.MAX_VALUE;
        // The nearest candidate wins, compared by m_20280_; ties keep the first found.
        for (AbstractKiProjectile ki : list) {
            double d = ki.m_20280_(player);
            if (d < bestDist) {
                bestDist = d;
                best = ki;
            }
        }
        if (best != null) {
            PROJECTILE.put(player.m_19879_(), best.m_19879_());
        }
        return best;
    }

    /**
     * Entity ids from the old session must not be reused, so both caches are cleared on logout.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        LAST.clear();
        PROJECTILE.clear();
    }
}
