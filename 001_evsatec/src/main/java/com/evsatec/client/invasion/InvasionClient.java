package com.evsatec.client.invasion;

import com.evsatec.client.space.SpaceInput;
import com.evsatec.invasion.InvasionEventS2C;
import com.evsatec.invasion.InvasionHudS2C;
import com.evsatec.invasion.InvasionListS2C;
import com.evsatec.invasion.InvasionNetwork;
import com.evsatec.invasion.InvasionPreviewS2C;
import com.evsatec.invasion.InvasionPromptS2C;
import com.evsatec.invasion.InvasionRequestC2S;
import com.evsatec.invasion.InvasionRewardS2C;
import com.evsatec.invasion.PlanetDims;
import com.evsatec.invasion.PurgeRewardS2C;
import com.evsatec.invasion.PurgeStatusS2C;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Registered on the default game event bus, client side only, so the tick and logout handlers
 * below receive game events.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class InvasionClient {

    /** The invasion key (default I, keycode 73). */
    public static final KeyMapping KEY = new KeyMapping("key.evsatec.invade",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 73,
            "key.categories.evsatec");

    /** HUD panels of live invasions, keyed by invasion id. */
    static final Map<Integer, Panel> PANELS = new LinkedHashMap<>();

    /** A panel without updates is dropped after PANEL_STALE_MS; an ended one lingers for PANEL_END_MS. */
    private static final long PANEL_STALE_MS = 4000;
    private static final long PANEL_END_MS = 7000;

    /**
     * Client-side state for one invasion's HUD panel. The tick handler removes it once it is stale
     * or has finished lingering after the end.
     */
    static final class Panel {
        InvasionHudS2C data;
        long updatedAt;          // when data last arrived
        long endedAt = -1;       // when the invasion ended on this client
        float shownRemaining;    // animated countdown
        /** Highest phaseLeft seen for the current phase — the denominator of the phase bar.
         *  Reset when the phase or wave changes. */
        int phaseTotal;
        final List<Feed> feed = new ArrayList<>();
        /**
         * The countdown starts at the pushed value rather than zero, so a new panel does not
         * animate up from nothing.
         */
        Panel(InvasionHudS2C data, long now) { this.data = data; this.updatedAt = now; this.shownRemaining = data.remaining; this.phaseTotal = data.phaseLeft; }
    }

    /**
     * One kill-feed line. The at timestamp drives its 6000 ms expiry in the tick handler.
     */
    record Feed(Component text, int color, long at) {}

    /** A queued centre-screen banner. */
    record Banner(Component title, Component subtitle, int color, long durationMs) {}

    /**
     * A prompt with state -1 is never stored; it clears this field instead.
     */
    static @Nullable InvasionPromptS2C prompt;
    static long promptAt;
    private static final ArrayDeque<Banner> BANNERS = new ArrayDeque<>();
    static @Nullable Banner banner;
    static long bannerAt;

    static @Nullable InvasionRewardS2C reward;
    static long rewardAt;

    /** Other invasions as last listed by the server. */
    static List<InvasionListS2C.Entry> others = List.of();

    /**
     * Time of the last start request sent by the key, used for the 500 ms debounce.
     */
    private static long requestedAt;

    /** Latest purge mission status — null when none is armed. */
    static @Nullable PurgeStatusS2C purge;
    static long purgeAt;
    // Latest purge settlement card; fades out on its own after a while.
    static @Nullable PurgeRewardS2C purgeReward;
    static long purgeRewardAt;

    private InvasionClient() {}

    // ---------- minimal localization (server-pushed planet names may be raw ids) -------------

    /** A script NPC's display name: the {@code evsatec.invasion.npc.<id>} translation, falling
     *  back to the given name (or the id when that is blank). */
    static MutableComponent npcName(String id, String inline) {
        return Component.m_264568_("evsatec.invasion.npc." + id,
                inline == null || inline.isEmpty() ? id : inline);
    }

    /** Roman numeral for tiers 1 to 6; any other tier is shown as a plain number. */
    static String roman(int tier) {
        // For example, tier 4 gives "IV", while tier 0 or 7 gives "0" or "7".
        return switch (tier) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            default -> String.valueOf(tier);
        };
    }

    /** A planet name: a {@code evsatec.} translation key is translated, anything else is shown
     *  literally ("?" when missing). */
    static MutableComponent planetName(String id) {
        // A string that contains a space is never treated as a translation key, even if it starts
        // with the prefix.
        return id != null && id.startsWith("evsatec.") && !id.contains(" ")
                ? Component.m_237115_(id) : Component.m_237113_(id == null ? "?" : id);
    }

    /**
     * A surface's translated display name ({@code evsatec.invasion.type.<key>}). A blank key
     * falls back to the {@code default} name.
     */
    static MutableComponent typeName(String key) {
        String k = key == null || key.isEmpty() ? "default" : key;
        return Component.m_237115_("evsatec.invasion.type." + k);
    }

    /**
     * Display clock "m:ss" (or "h:mm:ss" past the hour), memoized per second.
     */
     static String clock(int seconds) {
        // Negative input is clamped, so -5 gives "0:00". Other examples: 65 gives "1:05" and 3725
        // gives "1:02:05".
        int s = Math.max(0, seconds);
        String v = CLOCKS.get(s);
        if (v != null) return v;
        v = s >= 3600 ? (s / 3600) + ":" + String.format("%02d:%02d", (s / 60) % 60, s % 60)
                : (s / 60) + ":" + String.format("%02d", s % 60);
        // The cache is wiped once it holds more than 64 entries, so it can never grow past 65.
        if (CLOCKS.size() > 64) CLOCKS.clear(); // keep the cache small
        CLOCKS.put(s, v);
        return v;
    }

    private static final Map<Integer, String> CLOCKS = new HashMap<>();

    /**
     * The colour for a planet surface type. Alpha is forced opaque.
     */
    static int typeColor(String type) {
        return 0xFF000000 | PlanetDims.color(type);
    }

    /**
     * Tier rendered as a row of five ★ (filled) / ☆ (empty); tiers above 5 get a trailing "+".
     */
    static String stars(int tier) {
        StringBuilder s = new StringBuilder();
        // Tier 3 gives "★★★☆☆" and tier 7 gives "★★★★★+". Zero or a negative tier gives five empty
        // stars.
        for (int i = 1; i <= 5; i++) s.append(i <= tier ? '★' : '☆');
        if (tier > 5) s.append('+');
        return s.toString();
    }

    /**
     * A percent multiplier as display text ("×2"/"×1.8"/"×1.25"), with a comma as the decimal
     * separator on Spanish/Portuguese clients.
     */
    static String multiplier(int pct) {
        // If the language lookup throws, lang stays empty and the dot separator is used.
        String lang = "";
        try {
            lang = net.minecraft.client.Minecraft.m_91087_()
                    .m_91102_().m_264236_();
        } catch (RuntimeException ignored) {
        }
        boolean comma = lang != null && (lang.startsWith("es") || lang.startsWith("pt"));
        // For example, 200 gives "2", 180 gives "1.8", 125 gives "1.25" and 105 gives "1.05".
        String num = pct % 100 == 0 ? String.valueOf(pct / 100)
                : pct % 10 == 0 ? (pct / 100) + "." + ((pct % 100) / 10)
                : (pct / 100) + "." + String.format("%02d", pct % 100);
        return "×" + (comma ? num.replace('.', ',') : num);
    }

    /**
     * One line of the daily-rotation list: its index and today's multiplier.
     */
    static MutableComponent dailyLine(boolean purge, int index, int percent) {
        return Component.m_237110_(purge ? "evsatec.purge.daily.purge" : "evsatec.purge.daily.conquest",
                        index,
                        multiplier(percent));
    }

    // ---------- keybind ----------------------------------------------------------------------

    /** The destroy key's current binding, as a component. */
    static Component keyName() {
        return SpaceInput.DESTROY.m_90863_();
    }

    /** The armed purge mission's planet, or null when no purge is armed. */
    public static @Nullable String purgeObjectivePlanet() {
        PurgeStatusS2C p = purge;
        return p == null ? null : p.planetId;
    }

    /** Seconds left on the armed mission, decremented between pushes. */
    static int purgeSecondsLeft(long now) {
        PurgeStatusS2C p = purge;
        if (p == null) return 0;
        // For example, a push of 30 seconds read 12.5 s later gives 30 - 12 = 18.
        return Math.max(0, p.secondsLeft - (int) ((now - purgeAt) / 1000L));
    }

    // ---------- server pushes ----------------------------------------------------------------

    public static void onPrompt(InvasionPromptS2C msg) {
        // Re-anchor the countdown only when the prompt is cleared or its state or planet changes.
        InvasionPromptS2C old = prompt;
        // State -1 means no prompt. Any other state replaces the stored prompt.
        prompt = msg.state == -1 ? null : msg;
        // Repeated pushes for the same state and planet keep the old anchor, so the interpolated
        // countdown does not jump back.
        if (prompt == null || old == null || old.state != prompt.state
                || !old.planetId.equals(prompt.planetId)) promptAt = Util.m_137550_();
    }

    public static void onPreview(InvasionPreviewS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The preview opens only over no screen or over an existing invasion screen, so it never
        // replaces an unrelated GUI.
        if (mc.f_91080_ == null || mc.f_91080_ instanceof InvasionScreen) {
            mc.m_91152_(new InvasionScreen(msg));
        }
    }

    public static void onHud(InvasionHudS2C msg) {
        long now = Util.m_137550_();
        // A removal push drops the panel at once, skipping the end-linger delay.
        if (msg.remove) { PANELS.remove(msg.id); return; }
        Panel p = PANELS.get(msg.id);
        if (p == null) { p = new Panel(msg, now); PANELS.put(msg.id, p); }
        // If the phase remaining grows within the same phase, the denominator is raised, so the
        // bar never goes past full.
        if (p.data.phase != msg.phase || p.data.wave != msg.wave || msg.phaseLeft > p.phaseTotal)
            p.phaseTotal = msg.phaseLeft; // new phase/wave, or a longer phase than seen → fresh denominator
        p.data = msg;
        p.updatedAt = now;
        // endedAt is set only once, so later pushes in phase 3 or 4 do not extend the 7000 ms
        // linger.
        if ((msg.phase == 3 || msg.phase == 4) && p.endedAt < 0) // phases 3 and 4 end the invasion
            p.endedAt = now;
    }

    public static void onEvent(InvasionEventS2C msg) {
        long now = Util.m_137550_();
        Panel p = PANELS.get(msg.id); // may be null; feed lines are dropped then
        switch (msg.type) {
            case 0 -> { // invasion start
                int color = typeColor(msg.text2);
                queue(new Banner(
                        Component.m_237115_("evsatec.invasion.banner.start"),
                        Component.m_237110_("evsatec.invasion.banner.start_sub",
                                        planetName(msg.text), typeName(msg.text2), roman(msg.a), msg.b),
                        color, 3200));
                sound(SoundEvents.f_11739_, 0.6F, 1.0F);
            }
            case 1 -> { // wave start
                queue(new Banner(
                        Component.m_237110_("evsatec.invasion.banner.wave", msg.a, msg.b),
                        Component.m_237115_(msg.a == 1 ? "evsatec.invasion.banner.wave_first"
                                        : "evsatec.invasion.banner.wave_sub"),
                        0xFFFFD34D, 2600));
                sound(SoundEvents.f_11699_, 0.8F, 1.0F);
            }
            case 2 -> { // boss arrives
                queue(new Banner(
                        Component.m_237115_("evsatec.invasion.banner.boss"),
                        Component.m_237110_("evsatec.invasion.banner.boss_sub",
                                        npcName(msg.text, msg.text2), msg.a, msg.b),
                        0xFFFF4D4D, 3400));
                sound(SoundEvents.f_12563_, 1.1F, 0.5F);
            }
            case 3 -> { // wave cleared
                queue(new Banner(
                        Component.m_237110_("evsatec.invasion.banner.clear", msg.a, msg.b),
                        Component.m_237115_("evsatec.invasion.banner.clear_sub"),
                        0xFF7CFC72, 2200));
                sound(SoundEvents.f_12275_, 1.4F, 0.7F);
            }
            case 4 -> { // victory
                // Drop anything still queued so the result shows next.
                BANNERS.clear();
                queue(new Banner(
                        Component.m_237115_("evsatec.invasion.banner.won"),
                        Component.m_237110_("evsatec.invasion.banner.won_sub", planetName(msg.text)),
                        0xFFFFD34D, 4500));
                sound(SoundEvents.f_12496_, 1.0F, 0.9F);
            }
            case 5 -> { // defeat; text is the reason's translation key
                // Defeat also empties the queue, so the result banner shows next.
                BANNERS.clear();
                queue(new Banner(
                        Component.m_237115_("evsatec.invasion.banner.lost"),
                        Component.m_237115_(msg.text),
                        0xFFFF5A5A, 4500));
                sound(SoundEvents.f_11738_, 0.6F, 1.0F);
            }
            case 6 ->
                    feed(p, Component.m_237110_("evsatec.invasion.feed.join", msg.text), 0xFF7CFC72, now);
            case 7 ->
                    feed(p, Component.m_237110_("evsatec.invasion.feed.fall", msg.text), 0xFFFF5A5A, now);
            case 8 ->
                    feed(p, Component.m_237110_("evsatec.invasion.feed.leave", msg.text), 0xFF8A8AA0, now);
            case 9 ->
                    feed(p, Component.m_237110_("evsatec.invasion.feed.return", msg.text), 0xFF7FE0FF, now);
            case 10 -> { // transformation
                feed(p, Component.m_237110_("evsatec.invasion.feed.transform",
                        npcName(msg.text, msg.text2)), 0xFFC68CFF, now);
                sound(SoundEvents.f_11894_, 1.2F, 0.4F);
            }
            // ---- Purge ----
            case 11 -> { // purge start
                // Skipped while the purge cinema is playing.
                if (PurgeCinema.active()) break;
                queue(new Banner(
                        Component.m_237115_("evsatec.purge.banner.start"),
                        Component.m_237110_("evsatec.invasion.banner.start_sub",
                                        planetName(msg.text), typeName(msg.text2), roman(msg.a), msg.b),
                        0xFFFF5A3D, 3600));
                sound(SoundEvents.f_12563_, 0.6F, 0.4F);
            }
            case 12 -> { // champion arrives
                queue(new Banner(
                        Component.m_237115_("evsatec.purge.banner.champion"),
                        Component.m_237110_("evsatec.purge.banner.champion_sub",
                                        npcName(msg.text, msg.text2), msg.a, msg.b),
                        0xFFFF2E5A, 3600));
                sound(SoundEvents.f_12563_, 0.9F, 0.6F);
            }
            case 13 -> { // planet exposed
                // The exposed banner clears the queue and stays for 6000 ms, longer than any other
                // banner here.
                BANNERS.clear();
                queue(new Banner(
                        Component.m_237115_("evsatec.purge.banner.exposed"),
                        Component.m_237110_("evsatec.purge.banner.exposed_sub",
                                        Component.m_237117_("key.evsatec.destroy_planet"), msg.a),
                        0xFFFF5A3D, 6000));
                sound(SoundEvents.f_215781_, 0.8F, 0.8F);
            }
            case 14 -> { // planet purged
                // Skipped while the purge cinema is playing.
                if (PurgeCinema.active()) break;
                queue(new Banner(
                        Component.m_237115_("evsatec.purge.banner.purged"),
                        Component.m_237110_("evsatec.purge.banner.purged_sub", planetName(msg.text)),
                        0xFFFF5A3D, 4500));
                sound(SoundEvents.f_12496_, 0.8F, 0.9F);
            }
            case 15 -> { // planet stabilized
                queue(new Banner(
                        Component.m_237115_("evsatec.purge.banner.stabilized"),
                        Component.m_237110_("evsatec.purge.banner.stabilized_sub", planetName(msg.text)),
                        0xFFFFB84D, 4500));
                sound(SoundEvents.f_11738_, 0.7F, 1.0F);
            }
            default -> {}
        }
    }

    public static void onReward(InvasionRewardS2C msg) {
        reward = msg;
        rewardAt = Util.m_137550_();
        sound(SoundEvents.f_12275_, 1.0F, 0.8F);
    }

    public static void onList(InvasionListS2C msg) {
        others = List.copyOf(msg.entries);
    }

    public static void onPurgeStatus(PurgeStatusS2C msg) {
        if (msg.remove) {
            // A removal for a different planet is ignored, so the currently armed mission stays.
            if (purge != null && purge.planetId.equals(msg.planetId)) purge = null;
            return;
        }
        // The arming sound plays only for a new mission or a change of planet, not for countdown
        // refreshes.
        boolean fresh = purge == null || !purge.planetId.equals(msg.planetId);
        purge = msg;
        purgeAt = Util.m_137550_();
        if (fresh) sound(SoundEvents.f_215762_, 0.8F, 1.0F);
    }

    /** Purge credits: offered to the purge cinema first, shown as the drawn card otherwise. */
    public static void onPurgeReward(PurgeRewardS2C msg) {
        // The sound plays whether the cinema or the card takes the credits.
        if (!PurgeCinema.offerCredits(msg)) showPurgeCard(msg);
        sound(SoundEvents.f_12496_, 0.9F, 0.9F);
    }

    /** Shows the drawn purge settlement card. */
    static void showPurgeCard(PurgeRewardS2C msg) {
        purgeReward = msg;
        purgeRewardAt = Util.m_137550_();
    }

    // ---------- internals --------------------------------------------------------------------

    private static void queue(Banner b) {
        // The queue holds at most 4 banners. When a fifth arrives, the oldest waiting one is
        // dropped.
        if (BANNERS.size() >= 4) BANNERS.pollFirst();
        BANNERS.addLast(b);
    }

    private static void feed(@Nullable Panel p, Component text, int color, long now) {
        if (p == null) return;
        // Only the newest 3 lines are kept per panel.
        p.feed.add(new Feed(text, color, now));
        while (p.feed.size() > 3) p.feed.remove(0);
    }

    private static void sound(SoundEvent ev, float pitch, float volume) {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91106_().m_120367_(SimpleSoundInstance
                .m_119755_(ev, pitch, volume));
    }

    // ---------- tick: key + fades ------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level or no player, all invasion state is wiped every tick until both exist
        // again.
        if (mc.f_91073_ == null || mc.f_91074_ == null) { clear(); return; }
        long now = Util.m_137550_();

        // Every buffered click is consumed, even ignored ones, so presses made with a screen open
        // or while dead do not fire later.
        while (KEY.m_90859_()) {
            if (mc.f_91080_ == null && mc.f_91074_.m_6084_()) pressed(mc, now);
        }

        // Banner queue: show the next when the current one retires.
        if (banner != null && now - bannerAt > banner.durationMs()) banner = null;
        // A retired banner is replaced in the same tick, so there is no blank gap between queued
        // banners.
        if (banner == null && !BANNERS.isEmpty()) { banner = BANNERS.pollFirst(); bannerAt = now; }

        // Stale / ended panels + feed lines age out; animated countdown eases toward the truth.
        var it = PANELS.values().iterator();
        while (it.hasNext()) {
            Panel p = it.next();
            // Ended panels use the 7000 ms linger timer. Live panels are dropped after 4000 ms
            // without a push.
            if (p.endedAt >= 0 ? now - p.endedAt > PANEL_END_MS : now - p.updatedAt > PANEL_STALE_MS) {
                it.remove(); continue;
            }
            // Closes a quarter of the gap each tick. For example, a jump from 100 to 60 shows 90,
            // then 82.5, then 76.9, and so on.
            p.shownRemaining += (p.data.remaining - p.shownRemaining) * 0.25f;
            p.feed.removeIf(f -> now - f.at() > 6000);
        }
        // The reward card shows for 11 s and the purge card for 14 s.
        if (reward != null && now - rewardAt > 11000) reward = null;
        if (purgeReward != null && now - purgeRewardAt > 14000) purgeReward = null;
        // Disarm the purge 10 seconds after its countdown should have run out, in case the
        // removal push never arrived.
        if (purge != null && now - purgeAt > (purge.secondsLeft + 10L) * 1000L) purge = null;
    }

    private static void pressed(Minecraft mc, long now) {
        // The key does nothing while the purge cinema is playing.
        if (PurgeCinema.active()) return;
        InvasionPromptS2C p = prompt;
        if (p == null) {
            mc.f_91065_.m_93063_(Component.m_237115_("evsatec.invasion.hint.none").m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        switch (p.state) {
            case 0 -> { // invasion allowed
                // Presses within 500 ms of the last request send nothing.
                if (now - requestedAt < 500) return; // debounce
                requestedAt = now;
                // Action 0 carries only the planet id. The start action 1 in start() also carries
                // a mode.
                InvasionNetwork.sendToServer(new InvasionRequestC2S((byte) 0, p.planetId));
            }
            case 3 -> { // invasion in progress
                mc.f_91065_.m_93063_(Component.m_237110_("evsatec.invasion.hint.join_zone",
                        planetName(p.planetName)).m_130940_(ChatFormatting.GOLD), false);
            }
            default -> { // otherwise show the prompt's status line
                mc.f_91065_.m_93063_(promptText(p, now).m_6881_().m_130940_(ChatFormatting.GRAY), false);
            }
        }
    }

    /** The status line for a prompt, with its countdown. */
    static Component promptText(InvasionPromptS2C p, long now) {
        // Interpolate the countdown against when the prompt was anchored so the text stays live
        // between server pushes.
        int remaining = Math.max(0, p.seconds - (int) ((now - promptAt) / 1000));
        // For example, 90 seconds pushed and read 25.4 s later gives 64, shown as "1:04".
        return switch (p.state) {
            case 2 ->
                    Component.m_237110_("evsatec.invasion.hint.destroyed", planetName(p.planetName),
                            clock(remaining));
            case 1 ->
                    Component.m_237110_("evsatec.invasion.hint.conquered", planetName(p.planetName),
                            clock(remaining));
            case 3 ->
                    Component.m_237110_("evsatec.invasion.hint.in_progress", planetName(p.planetName));
            case 5 ->
                    Component.m_237110_("evsatec.purge.hint.unstable", planetName(p.planetName),
                            clock(remaining));
            // Covers state 0 and any unlisted state. Once the wait reaches zero, the time is left
            // out.
            default -> remaining > 0
                    ? Component.m_237110_("evsatec.invasion.hint.blocked_wait", planetName(p.planetName),
                            clock(remaining))
                    : Component.m_237110_("evsatec.invasion.hint.blocked", planetName(p.planetName));
        };
    }

    /** Asks the server to start an invasion of the planet in the given mode. */
    static void start(String planetId, byte mode) {
        // Action 1 is the start request. The key press uses action 0 instead.
        InvasionNetwork.sendToServer(new InvasionRequestC2S((byte) 1, planetId, mode));
    }

    /**
     * Resets every pushed value. The timestamps are left as they are and are overwritten by the
     * next push that sets each field.
     */
    static void clear() {
        prompt = null;
        PANELS.clear();
        BANNERS.clear();
        banner = null;
        reward = null;
        others = List.of();
        purge = null;
        purgeReward = null;
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
