package com.evsatec.client.limbs;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.limbs.LimbPart;
import com.evsatec.limbs.LimbSettingsS2C;
import com.evsatec.limbs.LimbStateS2C;
import com.evsatec.limbs.LimbStatus;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class LimbClient {

    private LimbClient() {
    }

    /**
     * A snapshot of one body's per-limb health. Immutable — built fresh on every state message.
     */
    public static final class Body {
        final byte[] hp;
        final int broken;
        final int severed;
        final byte[] regrow;
        final boolean regenerating;

        Body(LimbStateS2C msg) {
            // Cloned so later writes to the message arrays cannot change this snapshot.
            this.hp = msg.hp.clone();
            // Masked to 0..255 so each of bits 0..7 is one part's flag; 0b101 marks parts 0 and 2.
            this.broken = msg.broken & 0xFF;
            this.severed = msg.severed & 0xFF;
            this.regrow = msg.regrow.clone();
            this.regenerating = (msg.flags & 1) != 0;
        }

        public LimbStatus status(LimbPart part) {
            int i = part.index();
            return LimbStatus.of(hp[i], (broken & (1 << i)) != 0, (severed & (1 << i)) != 0);
        }

        public int hp(LimbPart part) {
            return hp[part.index()];
        }

        public float regrow(LimbPart part) {
            // The wire value is a percentage, so 50 gives 0.5; negative or over-100 values clamp
            // to 0..1.
            return Math.max(0f, Math.min(1f, regrow[part.index()] / 100f));
        }

        public boolean regenerating() {
            return regenerating;
        }

        public boolean healthy() {
            for (LimbPart p : LimbPart.ALL) {
                if (status(p) != LimbStatus.HEALTHY) return false;
            }
            return true;
        }
    }

    private static final Map<Integer, Body> BODIES = new HashMap<>();
    private static LimbSettingsS2C settings = LimbSettingsS2C.off();
    // When the local player's own body last changed.
    private static long selfChangedMs;

    public static void onState(LimbStateS2C msg) {
        Body b = new Body(msg);
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's own messages move this timestamp.
        if (mc.f_91074_ != null && msg.entityId == mc.f_91074_.m_19879_()) {
            selfChangedMs = System.currentTimeMillis();
        }
        // An untracked entity reads as healthy everywhere, because body() returns null and
        // status() maps null to HEALTHY.
        if (b.healthy() && !b.regenerating) {
            // Back to a perfect body and not regrowing: stop tracking it.
            BODIES.remove(msg.entityId);
        } else {
            BODIES.put(msg.entityId, b);
        }
    }

    public static void onSettings(LimbSettingsS2C msg) {
        settings = msg;
        // Cleared on disable so any() and body() stop reporting injuries the server no longer
        // applies.
        if (!msg.enabled) BODIES.clear();
    }

    /** The settings last sent by the server. */
    public static LimbSettingsS2C settings() {
        return settings;
    }

    public static boolean enabled() {
        return settings.enabled;
    }

    @Nullable
    public static Body body(int entityId) {
        return BODIES.isEmpty() ? null : BODIES.get(entityId);
    }

    @Nullable
    public static Body body(@Nullable Entity e) {
        return e == null ? null : body(e.m_19879_());
    }

    /** Whether anybody has limb trouble right now — a cheap fast-out for per-tick callers. */
    public static boolean any() {
        return !BODIES.isEmpty();
    }

    @Nullable
    public static Body self() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : body(mc.f_91074_.m_19879_());
    }

    /** Wall-clock ms of the local player's last limb change, or 0. */
    public static long selfChangedMs() {
        return selfChangedMs;
    }

    public static LimbStatus status(@Nullable Entity e, LimbPart part) {
        Body b = body(e);
        return b == null ? LimbStatus.HEALTHY : b.status(part);
    }

    /** Prediction of movement restrictions from the advertised configuration. */
    public static boolean noSprint(@Nullable Body b) {
        if (b == null || !settings.enabled) return false;
        int from = settings.noSprintFrom;
        // Without this guard, a negative threshold would match every ordinal and block sprinting
        // for any tracked body.
        if (from < 0 || from >= LimbStatus.ALL.length) return false;
        // Either leg alone is enough. The comparison is by ordinal, so the order of LimbStatus
        // constants is part of this rule.
        return b.status(LimbPart.RIGHT_LEG).ordinal() >= from
                || b.status(LimbPart.LEFT_LEG).ordinal() >= from;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;

        if (event.phase == TickEvent.Phase.END) {
            // Periodic prune: drop body trackers for entities no longer in the client level,
            // other than the local player. Throttled to every 100 ticks and skipped when empty.
            if (!BODIES.isEmpty() && mc.f_91073_.m_46467_() % 100L == 0L) {
                // The local player's entry is always kept, even when the level lookup finds
                // nothing.
                BODIES.keySet().removeIf(id -> id != player.m_19879_() && mc.f_91073_.m_6815_(id) == null);
            }
        }

        // A disabled leg suppresses sprinting.
        Body b = body(player.m_19879_());
        // This part has no phase check, so it runs in both tick phases.
        if (!noSprint(b)) return;
        mc.f_91066_.f_92091_.m_7249_(false);
        if (player.m_20142_()) player.m_6858_(false);
    }

    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getEntity() != mc.f_91074_ || BODIES.isEmpty() || !settings.enabled) return;
        Body b = body(mc.f_91074_.m_19879_());
        if (b == null) return;
        // The local player's jump is simulated on the client, so it is scaled here by both legs' factors.
        float factor = settings.legJump[b.status(LimbPart.RIGHT_LEG).ordinal()]
                * settings.legJump[b.status(LimbPart.LEFT_LEG).ordinal()];
        // A factor at about 1 needs no change. NaN or infinite factors are ignored rather than
        // applied to velocity.
        if (factor >= 0.999f || !Float.isFinite(factor)) return;
        Vec3 v = mc.f_91074_.m_20184_();
        // Horizontal speed keeps at least half and vertical speed at least a tenth. A factor of
        // 0.25 gives 0.5 and 0.25.
        mc.f_91074_.m_20334_(v.f_82479_ * Math.max(0.5f, factor), v.f_82480_ * Math.max(0.1f, factor),
                v.f_82481_ * Math.max(0.5f, factor));
    }

    /**
     * A disabled head makes the world sway. Purely local, purely cosmetic, and gated on the
     * client option.
     */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // No sway while steering a ship.
        if (ShipControls.active()) return;
        if (BODIES.isEmpty() || !settings.enabled || !settings.headSway
                || !GalaxyConfig.client().limbs.cameraSway) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        Body b = body(mc.f_91074_.m_19879_());
        if (b == null || !b.status(LimbPart.HEAD).disabled()) return;
        // Adding the partial tick keeps the sway smooth between ticks. At 0.09 per tick, roll
        // repeats about every 70 ticks and pitch about every 100.
        double t = (mc.f_91074_.f_19797_ + event.getPartialTick()) * 0.09d;
        event.setRoll(event.getRoll() + (float) Math.sin(t) * 2.2f);
        event.setPitch(event.getPitch() + (float) Math.sin(t * 0.7d) * 0.6f);
    }

    @SubscribeEvent
    public static void onLeaveLevel(EntityLeaveLevelEvent event) {
        // Free the entry the moment its subject leaves the client level, so bodies
        // never leak over a long session against many entities.
        if (!BODIES.isEmpty() && event.getLevel().m_5776_()) {
            BODIES.remove(event.getEntity().m_19879_());
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        BODIES.clear();
        // Falls back to disabled, so the next server's settings start from off.
        settings = LimbSettingsS2C.off();
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        // A stale body from before the respawn is worse than no body until the next snapshot.
        BODIES.clear();
    }
}
