package com.evsatec.client.progress;

import com.evsatec.progress.ProgressNetwork;
import com.evsatec.progress.ProgressRequestC2S;
import com.evsatec.progress.ProgressViewS2C;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side requests and the single payload handler for the progress
 * screens (Lineage and Perfection).
 *
 * <p>Everything here runs only on the physical client.
 */
public final class ProgressClient {

    private ProgressClient() {}

    /**
     * True only when connected and the server registered the mod's channel.
     */
    private static boolean channel() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.m_91403_() != null
                && ProgressNetwork.CHANNEL.isRemotePresent(mc.m_91403_().m_104910_());
    }

    /** Opens the body progression screen (DB lineage). */
    public static void openLineage() {
        request((byte) 0, true, "lineage");
    }

    /** Opens form perfection. */
    public static void openPerfection() {
        // Kind bytes here must match the cases in handle: 0 lineage, 1 perfection.
        request((byte) 1, true, "perfeccion");
    }

    /** Silent refresh (screen already open) of the given view. */
    static void refresh(byte kind) {
        // No chat-command fallback, so the periodic refresh never sends commands to a server
        // without the channel.
        if (channel()) ProgressNetwork.sendToServer(new ProgressRequestC2S(kind, false));
    }

    private static void request(byte kind, boolean open, String command) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (channel()) {
            ProgressNetwork.sendToServer(new ProgressRequestC2S(kind, open));
        } else {
            // Server without the mod's channel: fall back to the chat command.
            mc.f_91074_.f_108617_.m_246623_(command);
        }
    }

    /** S2C handler: opens/updates the matching screen or HUD line. */
    public static void handle(ProgressViewS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        switch (msg.kind) {
            // An open screen of the matching kind is updated in place. A new one opens only when
            // the reply asks to, so silent refreshes never pop a screen.
            case 0 -> {
                if (mc.f_91080_ instanceof LineageScreen screen) {
                    screen.accept(msg.tag);
                } else if (msg.open) {
                    mc.m_91152_(new LineageScreen(msg.tag));
                }
            }
            case 1 -> {
                if (mc.f_91080_ instanceof PerfectionScreen screen) {
                    screen.accept(msg.tag);
                } else if (msg.open) {
                    mc.m_91152_(new PerfectionScreen(msg.tag));
                }
            }
            case 2 -> PerfectionHud.accept(msg.tag);
            case 3 -> PerfectionHud.milestone(msg.tag);
            case 4 -> PerfectionHud.instinct(msg.tag);
            default -> {}
        }
    }

    // --- shared helpers for both screens -----------------------------------

    /** Rebuilds the component from the server's JSON serialization. */
    static Component text(CompoundTag tag, String key) {
        String json = tag.m_128461_(key);
        // A missing key yields an empty component; JSON that fails to parse is shown as raw text.
        if (json.isEmpty()) return Component.m_237119_();
        try {
            var parsed = Component.Serializer.m_130701_(json);
            return parsed == null ? Component.m_237119_() : parsed;
        } catch (RuntimeException e) {
            return Component.m_237113_(json);
        }
    }

    /** Like {@link #text} but null if the tag lacks the key. */
    @Nullable
    static Component textOrNull(CompoundTag tag, String key) {
        return tag.m_128441_(key) ? text(tag, key) : null;
    }

    /** Remaining real time in a short localized form. */
    static Component duration(long seconds) {
        seconds = Math.max(0L, seconds);
        // 3725 s gives "1 h 02 min"; under a minute shows seconds, and negatives read as 0 s.
        if (seconds >= 3600L) {
            return Component.m_264642_(
                    "evsatec.perfection.time.hm", "%s h %s min",
                    new Object[]{seconds / 3600L, "%02d".formatted((seconds % 3600L) / 60L)});
        }
        if (seconds >= 60L) {
            return Component.m_264642_(
                    "evsatec.perfection.time.m", "%s min", new Object[]{seconds / 60L});
        }
        return Component.m_264642_(
                "evsatec.perfection.time.s", "%s s", new Object[]{seconds});
    }

    /** Percentage without ".0" and with one decimal when needed. */
    static String pct(double value) {
        // Takes a fraction and rounds to one decimal of percent: 0.1234 gives "12.3" and 0.5 gives
        // "50".
        double rounded = Math.round(value * 1000.0) / 10.0;
        return rounded == Math.rint(rounded)
                ? String.valueOf((long) rounded) : String.valueOf(rounded);
    }

    /** "x1.20", locale-independent. */
    static String mult(double value) {
        // Locale.ROOT keeps the dot separator whatever the player's locale.
        return String.format(Locale.ROOT, "x%.2f", value);
    }
}
