package com.evsatec.client.heist;

import com.evsatec.heist.HeistFxS2C;
import com.evsatec.heist.HeistItems;
import com.evsatec.heist.HeistStateS2C;
import com.evsatec.heist.HeistThemes;
import com.evsatec.heist.HeistTrackS2C;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side heist mirror: the received heist states, a smoothed carrier track per heist, and the
 * one-shot FX (radar ping, screen flash). The carrier position is interpolated between the last two
 * track samples.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class HeistClient {

    /** A track sample older than this is stale. */
    static final long TRACK_STALE_MS = 1600L;

    /**
     * One entry per heist id, kept until an inactive state arrives or the client logs out.
     */
    static final class State {
        HeistStateS2C s;
        /** Util.getMillis() at last update. */
        long receivedAt;
        Component artifactName = Component.m_237119_();
        Component artifactThe = Component.m_237119_();
        String theme = "";
        ItemStack stack = ItemStack.f_41583_;
        /** Carrier position track: the last two samples + when the newest arrived. */
        String trackDim = "";
        net.minecraft.world.phys.Vec3 trackPrev = net.minecraft.world.phys.Vec3.f_82478_;
        net.minecraft.world.phys.Vec3 trackNow = net.minecraft.world.phys.Vec3.f_82478_;
        /**
         * -1 means no track sample has arrived yet.
         */
        long trackAt = -1L;
        /**
         * Used until two fresh samples give a measured gap.
         */
        long trackInterval = 250L;

        State(HeistStateS2C s) {
            this.s = s;
        }
    }

    /**
     * Insertion order makes states() list heists in the order they first appeared.
     */
    private static final Map<String, State> STATES = new LinkedHashMap<>();

    // One-shot FX.
    static long radarAt = -1L;
    static net.minecraft.world.phys.Vec3 radarPos = net.minecraft.world.phys.Vec3.f_82478_;
    static float radarClose;

    static long flashAt = -1L;
    static int flashColor;
    static long flashDur = 700L;

    private HeistClient() {
    }

    static Collection<State> states() {
        return STATES.values();
    }

    static boolean isEmpty() {
        return STATES.isEmpty();
    }

    public static void onState(HeistStateS2C msg) {
        if (!msg.active) {
            STATES.remove(msg.id);
            return;
        }
        State st = STATES.get(msg.id);
        if (st == null) {
            st = new State(msg);
            STATES.put(msg.id, st);
        }
        st.s = msg;
        st.receivedAt = net.minecraft.Util.m_137550_();
        // Theme-derived name, article form and display stack are rebuilt only when the theme
        // changes.
        if (!msg.theme.equals(st.theme)) {
            st.theme = msg.theme;
            st.artifactName = HeistThemes.name(msg.theme);
            st.artifactThe = HeistThemes.withArticle(msg.theme);
            st.stack = HeistItems.displayStack(msg.theme);
        }
        HeistHud.invalidate(msg.id);
    }

    public static void onTrack(HeistTrackS2C msg) {
        State st = STATES.get(msg.id);
        if (st == null) {
            // A track that arrives before its heist state is dropped, not queued.
            return; // no state for this heist
        }
        long now = net.minecraft.Util.m_137550_();
        net.minecraft.world.phys.Vec3 p = new net.minecraft.world.phys.Vec3(msg.x, msg.y, msg.z);
        if (st.trackAt < 0L || now - st.trackAt > TRACK_STALE_MS || !msg.dim.equals(st.trackDim)) {
            // First sample, stale track or dimension change: start the lerp at the new point.
            st.trackPrev = p;
        } else {
            // The lerp restarts from the currently displayed point, so the carrier never jumps
            // when a sample arrives.
            st.trackPrev = smoothed(st, now);
            // The measured gap is clamped to 50..500 ms. For example, samples 800 ms apart lerp
            // over 500 ms.
            st.trackInterval = Math.max(50L, Math.min(500L, now - st.trackAt));
        }
        st.trackNow = p;
        st.trackAt = now;
        st.trackDim = msg.dim;
    }

    public static void onFx(HeistFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        long now = net.minecraft.Util.m_137550_();
        switch (msg.kind) {
            case 0 -> { // radar ping
                radarAt = now;
                radarPos = new net.minecraft.world.phys.Vec3(msg.x, msg.y, msg.z);
                radarClose = msg.value;
            }
            case 1 -> flash(0xFFFFC23D, 900L);
            case 2 -> flash(0xFFFF2A2A, 900L);
            case 3 -> {
                // Kind 3 flashes only when its value is above 0.5.
                if (msg.value > 0.5F) {
                    flash(0xFFFFE07A, 1600L);
                }
            }
            case 4 -> {
                flash(0xFFB070FF, 600L);
                if (mc.f_91074_ != null) {
                    mc.f_91074_.m_5496_(SoundEvents.f_11852_, 0.6F, 0.6F);
                }
            }
            default -> {
                // other kinds are ignored
            }
        }
    }

    private static void flash(int color, long duration) {
        flashAt = net.minecraft.Util.m_137550_();
        flashColor = color;
        flashDur = duration;
    }

    /** The client level's dimension id, for dim-matching against tracks. */
    static String currentDim() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? "" : mc.f_91073_.m_46472_().m_135782_().toString();
    }

    /** Lerp from the previous to the newest sample across the packet interval. */
    private static net.minecraft.world.phys.Vec3 smoothed(State st, long now) {
        // k stops at 1, so once the interval has passed the position holds at the newest sample.
        // For example, 125 ms into a 250 ms interval gives the midpoint.
        float k = Math.min(1F, Math.max(0F, (float) (now - st.trackAt) / st.trackInterval));
        return st.trackPrev.m_165921_(st.trackNow, k);
    }

    /**
     * Smoothed carrier position in the current client world, or null when unknown/stale. The entity
     * itself when loaded and alive; otherwise the interpolated track.
     */
    @Nullable
    static net.minecraft.world.phys.Vec3 carrierPos(State st, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // Only phase 1 yields a carrier position.
        if (mc.f_91073_ == null || st.s.phase != 1) {
            return null;
        }
        long now = net.minecraft.Util.m_137550_();
        // Staleness and dimension are checked before the entity lookup, so even a loaded carrier
        // is hidden when the track is stale.
        boolean fresh = st.trackAt > 0L && now - st.trackAt < TRACK_STALE_MS
                && st.trackDim.equals(currentDim());
        if (!fresh) {
            return null;
        }
        // A negative carrierEntity means no entity to follow, so the track is used.
        if (st.s.carrierEntity >= 0) {
            Entity e = mc.f_91073_.m_6815_(st.s.carrierEntity);
            if (e != null && e.m_6084_()) {
                return e.m_20318_(partialTick);
            }
        }
        return smoothed(st, now);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout keeps heists and pending FX from carrying over to the next server.
        STATES.clear();
        radarAt = -1L;
        flashAt = -1L;
        HeistHud.invalidate(null);
    }
}
