/*
 * Turns phased server messages into client-side particles and screen effects for a charged,
 * targeted technique, and sends a cast request when the key is pressed. handle() keeps a Cast
 * keyed by caster id while a charge runs, and on a hit swaps it for a Dust entry keyed by target
 * id. onClientTick advances the shared tick counter, turns key presses into requests that carry a
 * target hint, and draws and expires both maps. Cast and Dust times are all read against that one
 * counter, so they compare directly.
 */
package com.evsatec.client;

import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.HakaiC2S;
import com.evsatec.net.HakaiFxS2C;
import com.evsatec.net.UiFxS2C;
import com.dragonminez.client.events.LockOnEvent;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client side of the Hakai technique: the cast key, the charge telegraph between caster and target,
 *  and the lingering dust after the hit. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class HakaiClient {
    // Default key code 74 (J).
    public static final KeyMapping KEY = new KeyMapping("key.evsatec.hakai", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, 74, "key.categories.evsatec");

    /**
     * RGB colours given to ParticleFx; GOLD only alternates into casts of level 2 or higher.
     */
    private static final int PURPLE = 0xA640FF;
    private static final int DEEP = 0x4A0E8C;
    private static final int PALE = 0xE9C9FF;
    private static final int GOLD = 0xFFD86B;
    /**
     * Times are values of the local tick counter, not world time, and end is always at least one
     * tick after start.
     */
    private static final class Cast {
        final int targetId; final long start; final long end; final int level;
        Cast(int targetId, long start, long end, int level) {
            this.targetId = targetId; this.start = start; this.end = end; this.level = level;
        }
    }
    /**
     * last is where the dust rises from; it follows the entity while targetId is non-negative and
     * stays frozen when it is -1.
     */
    private static final class Dust {
        final int targetId; final long end; Vec3 last; final double width; final double height;
        Dust(int targetId, long end, Vec3 last, double width, double height) {
            this.targetId = targetId; this.end = end; this.last = last; this.width = width; this.height = height;
        }
    }
    /**
     * Keyed by caster id, so a new cast from the same caster replaces its earlier entry.
     */
    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    /**
     * Keyed by target id, so a second hit on the same target restarts its dust timer.
     */
    private static final Map<Integer, Dust> DUST = new HashMap<>();
    /**
     * Counts ticks with a level and player present, including paused ones, because it is
     * incremented before the pause check.
     */
    private static long ticks;
    private HakaiClient() {}

    /**
     * Ignored without a level; self gates the screen-only effects to the client whose player cast.
     */
    public static void handle(HakaiFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.casterId;
        // Phase 0 clamps msg.ticks to at least 1, so the progress divisor is never zero; at tick
        // 100 with msg.ticks 20 the cast spans 100 to 120.
        if (msg.phase == 0) {
            // Cast start: track the charge and mark the target.
            CASTS.put(msg.casterId, new Cast(msg.targetId, ticks, ticks + Math.max(1, msg.ticks), msg.level));

            Entity target = level.m_6815_(msg.targetId);
            if (target != null) {
                Vec3 c = target.m_20191_().m_82399_();
                ParticleFx.ring(level, c.f_82479_, c.f_82480_, c.f_82481_, UiFxClient.UP, 1.4 + target.m_20205_(), PURPLE);
            }
            if (self) {
                // The vignette outlasts the charge by six ticks and lasts at least 10 ticks.
                UiFxClient.vignette(0.45f, Math.max(10, msg.ticks + 6));
                UiFxClient.showPopup(GalaxyConfig.client(), Component.m_237115_("evsatec.hakai.cast"),
                        0xC77DFF, 1.2f, Math.max(10, msg.ticks));
            }
        } else if (msg.phase == 1) {
            // Hit: play the destruction effect and leave dust at the target.
            CASTS.remove(msg.casterId);
            Entity caster = level.m_6815_(msg.casterId);
            // Yaw falls back to 0 when the caster can't be looked up by id.
            float yaw = caster != null ? caster.m_146908_() : 0f;
            DestructionFx.hakai(new UiFxS2C(UiFxS2C.Type.HAKAI, msg.casterId, msg.x, msg.y, msg.z, yaw, 2f), self);
            // Level 2 and above get the larger 3.4 glow instead of 2.8.
            ParticleFx.glow(level, msg.x, msg.y, msg.z, msg.level >= 2 ? 3.4f : 2.8f, PURPLE);
            ParticleFx.ring(level, msg.x, msg.y, msg.z, UiFxClient.UP, 3.4, PALE);
            Entity target = level.m_6815_(msg.targetId);
            // Without a target, dust assumes a 0.8 by 1.8 body and sits half that height below the
            // hit point, so a hit at y 65 gives a base of 64.1.
            double w = target != null ? Math.max(0.6, target.m_20205_()) : 0.8;
            double h = target != null ? Math.max(0.8, target.m_20206_()) : 1.8;
            Vec3 base = target != null ? target.m_20182_() : new Vec3(msg.x, msg.y - h * 0.5, msg.z);
            // An erased target stores -1 so the dust stays put, and lasts 34 ticks instead of 18.
            DUST.put(msg.targetId, new Dust(msg.erased ? -1 : msg.targetId, ticks + (msg.erased ? 34 : 18),
                    base, w, h));
            if (self) { UiFxClient.flash(0.35f, 6); ChargeClient.shake(0.6f, 8); }
        } else if (msg.phase == 2) {
            // Cancelled cast.
            Cast c = CASTS.remove(msg.casterId);
            ParticleFx.glow(level, msg.x, msg.y + 1.0, msg.z, 1.0f, DEEP);
            // The vignette is only cleared if this client had recorded the cast start.
            if (c != null && self) UiFxClient.vignette(0f, 1);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, on the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Entries are dropped without a level or player, but the counter keeps its value.
        if (level == null || mc.f_91074_ == null) { CASTS.clear(); DUST.clear(); return; }
        ticks++;

        // Every queued press is consumed, even when it can't be sent, so presses don't build up;
        // each sendable press sends one request.
        while (KEY.m_90859_()) {
            if (mc.f_91080_ == null && mc.f_91074_.m_6084_())
                GalaxyNetwork.CHANNEL.sendToServer(new HakaiC2S(hint(mc)));
        }

        // Key handling runs before this, so requests still go out while paused, but drawing and
        // expiry stop.
        if (mc.m_91104_()) return;
        RandomSource random = level.m_213780_();
        boolean light = ParticleFx.reduced();
        Iterator<Map.Entry<Integer, Cast>> it = CASTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Cast> e = it.next();
            Cast cast = e.getValue();
            Entity caster = level.m_6815_(e.getKey());
            // A cast is kept up to 40 ticks past its end, and dropped once its caster can't be
            // looked up.
            if (caster == null || ticks > cast.end + 40) { it.remove(); continue; }
            Entity target = level.m_6815_(cast.targetId);
            // For a cast from 100 to 120, tick 110 gives 0.5; after the end it stays clamped at 1.
            float progress = Mth.m_14036_((ticks - cast.start) / (float) Math.max(1L, cast.end - cast.start), 0f, 1f);
            Vec3 hand = handPos(caster);

            // The glow below only fires on even ticks, which are the ticks that pick GOLD, so
            // level 2 and higher glows are always gold.
            int color = cast.level >= 2 && (ticks & 1L) == 0 ? GOLD : PURPLE;
            if ((ticks & 1L) == 0)
                ParticleFx.glow(level, hand.f_82479_, hand.f_82480_, hand.f_82481_, 0.35f + progress * 0.55f, color);
            ParticleFx.spark(level, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                    random.m_188583_() * 0.03, random.m_188583_() * 0.03, random.m_188583_() * 0.03, PALE);
            // The hand sparks still show when the target isn't loaded; the beam and spiral need
            // it.
            if (target == null) continue;
            AABB box = target.m_20191_();
            Vec3 center = box.m_82399_();
            // Wobbling beam from the caster's hand to the target.
            if (ticks % (light ? 4 : 2) == 0) {
                // The beam points sit at i/steps along hand to centre, leaving out both ends (8
                // points, or 4 when reduced), and every third point is PALE.
                Vec3 d = center.m_82546_(hand);
                for (int i = 1, steps = light ? 5 : 9; i < steps; i++) {
                    double f = i / (double) steps;
                    double wob = Math.sin(ticks * 0.6 + i) * 0.06;
                    ParticleFx.spark(level, hand.f_82479_ + d.f_82479_ * f, hand.f_82480_ + d.f_82480_ * f + wob, hand.f_82481_ + d.f_82481_ * f, 0, 0, 0,
                            i % 3 == 0 ? PALE : PURPLE);
                }
            }
            // Spiral arms around the target, tightening as the charge progresses.
            double radius = (box.m_82362_() * 0.5 + 0.45) * (1.15 - progress * 0.45);
            // Radius shrinks with progress; a box 0.6 wide gives 0.8625 at the start and 0.525
            // when full.
            for (int a = 0, arms = light ? 2 : 3; a < arms; a++) {
                double ang = ticks * 0.55 + a * (Math.PI * 2 / arms);
                // Each arm climbs the box bottom to top about every 16.7 ticks, and the arms are
                // offset by equal fractions.
                double yy = box.f_82289_ + box.m_82376_() * ((ticks * 0.06 + a / (double) arms) % 1.0);
                ParticleFx.spark(level, center.f_82479_ + Math.cos(ang) * radius, yy, center.f_82481_ + Math.sin(ang) * radius,
                        0, 0.015, 0, a == 0 ? PALE : PURPLE);
            }
            // After 60% charge, a dark speck also rises from a random point in the box.
            if (progress > 0.6f && !light) {
                double px = box.f_82288_ + random.m_188500_() * box.m_82362_();
                double py = box.f_82289_ + random.m_188500_() * box.m_82376_();
                double pz = box.f_82290_ + random.m_188500_() * box.m_82385_();
                ParticleFx.spark(level, px, py, pz, 0, 0.04 + random.m_188500_() * 0.04, 0, DEEP);
            }
        }

        // Rising dust at the hit target until its timer runs out.
        Iterator<Map.Entry<Integer, Dust>> dit = DUST.entrySet().iterator();
        while (dit.hasNext()) {
            Dust d = dit.next().getValue();
            if (ticks > d.end) { dit.remove(); continue; }
            // Dust follows a live target and keeps its last position once the target can't be
            // found.
            if (d.targetId >= 0) {
                Entity t = level.m_6815_(d.targetId);
                if (t != null) d.last = t.m_20182_();
            }
            for (int i = 0, count = light ? 2 : 6; i < count; i++) {
                double px = d.last.f_82479_ + (random.m_188500_() - 0.5) * d.width;
                double py = d.last.f_82480_ + random.m_188500_() * d.height;
                double pz = d.last.f_82481_ + (random.m_188500_() - 0.5) * d.width;
                // The colours cycle white, PURPLE, PALE.
                int c = i % 3 == 0 ? 0xFFFFFF : (i % 3 == 1 ? PURPLE : PALE);
                ParticleFx.spark(level, px, py, pz, (random.m_188500_() - 0.5) * 0.03,
                        0.05 + random.m_188500_() * 0.07, (random.m_188500_() - 0.5) * 0.03, c);
            }
            // A core glow is added every fourth tick, sized to half the stored height.
            if (!light && (ticks & 3L) == 0)
                ParticleFx.glow(level, d.last.f_82479_, d.last.f_82480_ + d.height * 0.5, d.last.f_82481_,
                        (float) (d.height * 0.5), DEEP);
        }
    }

    /**
     * The point is 74% up the caster, 0.75 ahead along the yaw and 0.32 sideways; living entities
     * use f_20883_ for yaw, others m_146908_.
     */
    private static Vec3 handPos(Entity caster) {
        float yaw = caster instanceof LivingEntity living ? living.f_20883_ : caster.m_146908_();
        Vec3 fwd = UiFxClient.forward(yaw);
        // Rotates fwd a quarter turn in the horizontal plane, as (-z, 0, x).
        Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        return caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.74, 0).m_82549_(fwd.m_82490_(0.75)).m_82549_(right.m_82490_(0.32));
    }

    /**
     * Hint priority: a locked target that passes m_6084_, then an aimed living entity other than
     * the player, then EnemyTarget.current, or else -1.
     */
    private static int hint(Minecraft mc) {
        net.minecraft.world.entity.LivingEntity locked = LockOnEvent.getLockedTarget();
        if (locked != null && locked.m_6084_()) return locked.m_19879_();
        Entity aimed = mc.f_91076_;
        if (aimed instanceof LivingEntity && aimed != mc.f_91074_) return aimed.m_19879_();
        net.minecraft.world.entity.LivingEntity nearest = EnemyTarget.current(mc);
        return nearest != null ? nearest.m_19879_() : -1;
    }
}
