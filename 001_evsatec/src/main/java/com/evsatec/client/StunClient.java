package com.evsatec.client;

import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.StunS2C;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the stun system. Stores the per-entity impact meter and dizzy state and
 * exposes helpers for the stun visuals:
 * <ul>
 *   <li>{@link #isStunned(LivingEntity)} - true while the {@link #STUN_MODIFIER} speed modifier
 *       is on the entity.</li>
 *   <li>{@link #stunnedMs(LivingEntity, boolean)} - elapsed milliseconds since the entity was
 *       first seen stunned (-1 if not stunned).</li>
 *   <li>{@link #dizzyLeft(Entity)} - remaining fraction 0..1 of the dizzy state.</li>
 *   <li>{@link #meter(Entity)} - server-mirrored impact meter (0..1).</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class StunClient {

    static final UUID STUN_MODIFIER =
            UUID.fromString("7107DE5E-7CE8-4030-940E-514C1F160890");

    private record Meter(float value, long ms) {}

    private record Dizzy(long startMs, long endMs) {}

    private static final Map<Integer, Meter> METERS = new HashMap<>();
    private static final Map<Integer, Dizzy> DIZZY = new HashMap<>();
    private static final Map<Integer, Long> STUN_SEEN = new HashMap<>();
    private static long ticks;

    private StunClient() {}

    public static void handle(StunS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Messages that arrive with no level loaded are ignored entirely.
        if (mc.f_91073_ == null) return;
        long now = System.currentTimeMillis();
        switch (msg.type) {
            case 0 -> { // meter update
                // Zero or negative values remove the meter. Other values are clamped to 0..1 and
                // timestamped on arrival.
                if (msg.value <= 0f) METERS.remove(msg.entityId);
                else METERS.put(msg.entityId, new Meter(Mth.m_14036_(msg.value, 0f, 1f), now));
            }
            case 1 -> { // dizzy start
                // Ticks are converted at 50 ms each with a minimum of one, so 40 ticks gives a
                // 2000 ms dizzy.
                long endMs = now + Math.max(1, msg.ticks) * 50L;
                DIZZY.put(msg.entityId, new Dizzy(now, endMs));
                boolean attackerIsMe = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.attackerId;
                boolean targetIsMe = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.entityId;
                // value >= 2 marks a double dizzy.
                boolean big = msg.value >= 2f;
                // When the local player is both attacker and target, only the attacker payoff
                // plays.
                if (attackerIsMe) {
                    // The "you dizzied them" payoff: a big title popup, two sounds and a flash.
                    UiFxClient.bigPopup(
                            Component.m_237115_(big
                                    ? "evsatec.stun.dizzy_double"
                                    : "evsatec.stun.dizzy"),
                            big ? 0xFF8A3D : 0xFFD34D);
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                            SoundEvents.f_144243_,
                            1.9f, 1.0f));
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                            SoundEvents.f_12313_,
                            0.8f, 0.9f));
                    if (GalaxyConfig.client().uiScreenFlash)
                        UiFxClient.flash(0.25f, 6);
                } else if (targetIsMe) {
                    UiFxClient.showPopup(GalaxyConfig.client(),
                            Component.m_237115_("evsatec.stun.dizzy_self"),
                            0xFFD34D, 1.6f, 30);
                    if (GalaxyConfig.client().uiScreenFlash) {
                        UiFxClient.vignette(0.5f, 20);
                    }
                }
            }
            case 2 -> DIZZY.remove(msg.entityId); // dizzy end
            default -> {}
        }
    }

    public static boolean isStunned(LivingEntity entity) {
        // Entities that are awakening carry the same speed marker; they are not shown as stunned.
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        if (speed != null && speed.m_22111_(STUN_MODIFIER) != null) {
            return !ZenkaiClient.isAwakening(entity.m_19879_());
        }
        return false;
    }

    public static boolean isDizzy(Entity entity) {
        // Fast path: usually no one is dizzy, so skip the lookup and clock read.
        if (DIZZY.isEmpty()) return false;
        Dizzy d = DIZZY.get(entity.m_19879_());
        return d != null && System.currentTimeMillis() < d.endMs();
    }

    /** 0..1 fraction remaining of the dizzy stun, or -1 if not dizzy. */
    public static float dizzyLeft(Entity entity) {
        Dizzy d = DIZZY.get(entity.m_19879_());
        long now = System.currentTimeMillis();
        if (d == null || now >= d.endMs()) return -1f;
        // The total is floored at 1 ms so an entry with equal start and end cannot divide by zero.
        long total = Math.max(1L, d.endMs() - d.startMs());
        return Mth.m_14036_((d.endMs() - now) / (float) total, 0f, 1f);
    }

    /** Elapsed milliseconds since the dizzy stun started on this entity (0 = just applied). */
    public static long dizzyAgeMs(Entity entity) {
        // Long.MAX_VALUE stands for "not recently applied". This does not check endMs, so an
        // expired entry still reports its age until the sweep removes it.
        if (DIZZY.isEmpty()) return Long.MAX_VALUE; // same fast path: nothing is dizzy, nothing is young
        Dizzy d = DIZZY.get(entity.m_19879_());
        if (d == null) return Long.MAX_VALUE;
        return System.currentTimeMillis() - d.startMs();
    }

    /**
     * Elapsed milliseconds since an entity was first seen stunned on this client, or -1 when
     * {@code stunned} is false.
     */
    static long stunnedMs(LivingEntity entity, boolean stunned) {
        if (!stunned) {
            // Leaving the stun re-arms the timestamp for the next one.
            if (!STUN_SEEN.isEmpty()) STUN_SEEN.remove(entity.m_19879_());
            return -1L;
        }
        long now = System.currentTimeMillis();
        // The first stunned call stores the current time and returns 0. Later calls measure from
        // that first sighting until a non-stunned call clears it.
        return now - STUN_SEEN.computeIfAbsent(entity.m_19879_(), k -> now);
    }

    /** -1 when no stun meter is active for this entity. */
    public static float meter(Entity entity) {
        if (METERS.isEmpty()) return -1f;
        Meter m = METERS.get(entity.m_19879_());
        // A meter older than 8000 ms reads as absent even before the periodic sweep removes it.
        if (m == null || (System.currentTimeMillis() - m.ms()) > 8000L) return -1f;
        return m.value();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // Having no level clears all three maps, so nothing survives into the next world.
            METERS.clear(); DIZZY.clear(); STUN_SEEN.clear();
            return;
        }
        // The sweep runs every 40 client ticks rather than every tick.
        if (++ticks % 40 != 0) return;
        long now = System.currentTimeMillis();
        METERS.values().removeIf(m -> now - m.ms() > 8000L);
        // Expired dizzy entries are kept for one extra second. isDizzy and dizzyLeft already treat
        // them as over once endMs passes.
        DIZZY.values().removeIf(d -> now > d.endMs() + 1000L);
        // Without this, a stun entry would only leave when stunnedMs is called with false, which
        // never happens for an entity that is gone.
        STUN_SEEN.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut e) {
        METERS.clear(); DIZZY.clear(); STUN_SEEN.clear();
    }
}
