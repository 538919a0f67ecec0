package com.evsatec.ui;

import com.evsatec.EvsaTec;
import com.evsatec.combat.TournamentMystery;
import com.evsatec.masters.MasterHooks;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.UiFxS2C;
import com.evsatec.progress.ProgressNetwork;
import com.evsatec.progress.ProgressViewS2C;
import com.evsatec.server.balance.FormBalanceManager;
import com.evsatec.server.perfection.PerfectionService;
import com.evsatec.server.raid.BrolyForms;
import com.evsatec.server.raid.TrialProgress;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.util.TransformationsHelper;
import com.mojang.brigadier.CommandDispatcher;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Ultra Instinct as an involuntary form. A per-player instinct meter fills from hits
 * taken from another entity and from fighting at low health. When it reaches 100, or
 * when a blow would drop the player below the near-death threshold, the form is granted
 * on its own for a short episode, followed by a cooldown.
 *
 * <p>Manual casting is blocked until the player dominates the form (perfection or
 * mastery thresholds): the cast is reverted with a message. The check sits on
 * {@link DMZEvent.StackFormChangeEvent}.
 */
@Mod.EventBusSubscriber(modid = "evsatec")
public final class UiInstinct {

    private UiInstinct() {}

    private static final class State {
        double meter;              // 0..100 toward the episode
        /**
         * Starts far in the past so a fresh State never counts as fighting within
         * combatWindowSeconds.
         */
        int combatTick = -1_000_000; // last tick the player dealt or took a real hit
        boolean episode;
        int episodeStart;
        int episodeUntil;          // tick the episode expires
        int cooldownUntil;
        boolean hud;               // HUD currently shown
    }

    /**
     * Entries are created by state(), dropped by second() once fully idle or on logout, and
     * cleared on server start.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /** Players whose UI is being granted right now; exempts them from revert. */
    private static final Set<UUID> AWAKENING = ConcurrentHashMap.newKeySet();
    /** Manual casts to revert on the next server tick. */
    private static final Set<UUID> PENDING_REVERT = ConcurrentHashMap.newKeySet();
    /** Awakenings to fire on the next server tick (never inside damage dispatch). */
    private static final Set<UUID> PENDING_AWAKEN = ConcurrentHashMap.newKeySet();

    private static boolean loaded;

    /**
     * Loads the config on first use if onServerStarted hasn't run yet. Later calls read the cached
     * data.
     */
    static UiInstinctConfig.Data cfg() {
        if (!loaded) {
            loaded = true;
            UiInstinctConfig.reload();
        }
        return UiInstinctConfig.get();
    }

    private static State state(ServerPlayer p) {
        return STATES.computeIfAbsent(p.m_20148_(), k -> new State());
    }

    private static int now(MinecraftServer server) {
        return server.m_129921_();
    }

    // ---- public query surface (other systems) ----

    /** True while awaken() is granting this player's form. */
    public static boolean isAwakening(@Nullable Entity e) {
        return e != null && AWAKENING.contains(e.m_20148_());
    }

    /** True while the involuntary UI episode is running. */
    public static boolean inEpisode(ServerPlayer p) {
        State s = STATES.get(p.m_20148_());
        return s != null && s.episode;
    }

    /** Seconds left in the current episode (0 when none). */
    public static int episodeLeft(ServerPlayer p) {
        State s = STATES.get(p.m_20148_());
        if (s == null || !s.episode) return 0;
        // Adding 19 before dividing by 20 rounds remaining ticks up to whole seconds: 21 ticks
        // show 2, 20 show 1. The max(0) covers an episode past its end tick that second() hasn't
        // closed yet.
        return Math.max(0, (s.episodeUntil - now(p.f_8924_) + 19) / 20);
    }

    /** Perfection multiplier hook: UI speed during the episode, 1.0 otherwise. */
    public static double perfectionBoost(ServerPlayer p, String group, String formName) {
        UiInstinctConfig.Data c = cfg();
        if (!c.enabled || !inEpisode(p)) return 1.0;
        return c.group().equalsIgnoreCase(group) && c.formName().equalsIgnoreCase(formName)
                ? c.perfectionSpeed
                : 1.0;
    }

    /**
     * The domination gate: true when this player may hold UI at will.
     * Conditions are OR'd; a threshold of 0 disables that condition.
     */
    public static boolean dominated(ServerPlayer p) {
        UiInstinctConfig.Data c = cfg();
        if (!c.enabled || !c.blockManual) return true; // dominance off → nothing to enforce
        boolean needP = c.willPerfection > 0, needM = c.willMastery > 0;
        if (!needP && !needM) return true; // enforcement set but ungated → all dominate
        // willPerfection is compared on a 0..100 scale, so progress is multiplied by 100: a
        // progress of 0.75 gives 75 and meets a threshold of 75. The 1e-6 keeps a float result
        // just under the threshold from failing.
        if (needP && PerfectionService.progress(p, c.group(), c.formName()) * 100.0 + 1e-6 >= c.willPerfection) return true;
        if (needM) {
            StatsData data = stats(p);
            // Mastery is compared as stored, without the percent scaling used for perfection.
            if (data != null && mastery(data.getCharacter(), c) + 1e-6 >= c.willMastery) return true;
        }
        return false;
    }

    /**
     * Any failure reading stats yields null. Callers treat null as not eligible and not in form.
     */
    @Nullable
    static StatsData stats(ServerPlayer p) {
        try {
            return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    private static double mastery(Character c, UiInstinctConfig.Data cfg) {
        try {
            return c.getStackFormMasteries().getMastery(cfg.group(), cfg.formName());
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    /**
     * Both group and form name must match, case-insensitively.
     */
    private static boolean inForm(@Nullable StatsData data, UiInstinctConfig.Data c) {
        if (data == null) return false;
        Character ch = data.getCharacter();
        return ch != null && ch.hasActiveStackForm()
                && c.group().equalsIgnoreCase(ch.getActiveStackFormGroup())
                && c.formName().equalsIgnoreCase(ch.getActiveStackForm());
    }

    /** Exempt: creative, spectators, and the forced tournament/raid forms. */
    private static boolean exempt(ServerPlayer p) {
        return p.m_7500_() || p.m_5833_()
                || TournamentMystery.isForced(p)
                || BrolyForms.isForced(p);
    }

    /** Prerequisite chain: skill level, master gate, trial lock and balance block. */
    private static boolean eligible(ServerPlayer p, @Nullable StatsData data, UiInstinctConfig.Data c) {
        if (data == null || !c.enabled || p.m_5833_()) return false;
        try {
            FormConfig.FormData fd = ConfigManager.getStackForm(c.group(), c.formName());
            if (fd == null) return false;
            // A missing unlock level means level 1, and a negative one is clamped to 0.
            int level = fd.getUnlockOnSkillLevel() == null ? 1 : Math.max(0, fd.getUnlockOnSkillLevel());
            if (data.getSkills().getSkillLevel(c.group()) < level) return false;
            // Each of these checks blocks when it returns non-null.
            if (MasterHooks.gate(p, c.group(), c.formName()) != null) return false;
            if (TrialProgress.lockFor(p, data, c.group(), c.formName(), true) != null) return false;
            return !FormBalanceManager.isBlocked(p, c.group(), c.formName());
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    // ---- world events ----

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The flag is set before reload so cfg() won't load a second time. Stored tick numbers and
        // queues belong to the previous run, so they are dropped.
        loaded = true;
        UiInstinctConfig.reload();
        STATES.clear();
        PENDING_AWAKEN.clear();
        PENDING_REVERT.clear();
    }

    /**
     * Damage dealt by another entity fills the meter in proportion to the player's
     * max health; a player dealing damage is marked as fighting.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        // LOW priority lets earlier handlers cancel first, and a cancelled hit never counts.
        // Client-side copies are skipped.
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) return;
        UiInstinctConfig.Data c = cfg();
        if (!c.enabled) return;
        Entity attacker = event.getSource().m_7639_();
        // The attacker counts as fighting whatever it hits, but hurting itself doesn't.
        if (attacker instanceof ServerPlayer ap && attacker != event.getEntity()) {
            state(ap).combatTick = now(ap.f_8924_); // he is fighting
        }
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Only positive damage from a different entity fills the meter.
        if (attacker == null || attacker == p || event.getAmount() <= 0) return;
        State s = state(p);
        int now = now(p.f_8924_);
        s.combatTick = now;
        // During an episode a hit only refreshes combatTick.
        if (s.episode) return;
        StatsData data = stats(p);
        if (inForm(data, c) || exempt(p) || !eligible(p, data, c)) return;
        float max = Math.max(1F, p.m_21233_());
        // Gain is the hit's share of max health, times 100, times perDamagePercent. For example, 5
        // damage against a max of 20 with perDamagePercent 1 adds 25. The meter is capped at 100,
        // and max is floored at 1 so the division never goes by zero.
        s.meter = Math.min(100, s.meter + (event.getAmount() / max) * 100F * c.perDamagePercent);
        // The meter keeps filling during cooldown; only the trigger waits for it to end.
        boolean ready = now >= s.cooldownUntil;
        if (!ready) return;
        // Near-death is immediate, but only once the meter has reached the configured minimum.
        if (c.nearDeathSave && s.meter >= c.nearDeathMinMeter
                && (p.m_21223_() - event.getAmount()) / max < c.nearDeathBelow) {
            event.setCanceled(true); // he was about to fall — the instinct answers
            PENDING_AWAKEN.add(p.m_20148_()); // queued for the next tick
            return;
        }
        if (s.meter >= 100) PENDING_AWAKEN.add(p.m_20148_());
    }

    /**
     * A manual cast of the UI form by a player who doesn't dominate it yet is
     * reverted on the next tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStackFormChange(DMZEvent.StackFormChangeEvent event) {
        ServerPlayer p = event.getPlayer();
        UiInstinctConfig.Data c = cfg();
        if (p == null || !c.enabled || !c.blockManual
                || event.getNewForm() == null || event.getNewForm().isEmpty()) return;
        if (!c.group().equalsIgnoreCase(event.getNewGroup())
                || !c.formName().equalsIgnoreCase(event.getNewForm())) return;
        // Casts made while awaken() holds the AWAKENING mark, and any during an episode, are left
        // alone.
        if (AWAKENING.contains(p.m_20148_()) || inEpisode(p) || exempt(p) || p.f_19797_ < 40) return;
        if (dominated(p)) return; // dominated or not gated → it's his
        // The cast isn't cancelled here. It is undone on the next tick, after it has taken effect.
        PENDING_REVERT.add(p.m_20148_());
        p.m_5661_(t("msg.not_yet",
                "Ultra Instinct doesn't answer your will yet: it awakens on its own when your body needs it.")
                .m_130940_(ChatFormatting.GRAY), true);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Handles only the END phase, so this body runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        UiInstinctConfig.Data c = cfg();
        if (!PENDING_REVERT.isEmpty()) {
            Iterator<UUID> it = PENDING_REVERT.iterator();
            while (it.hasNext()) {
                ServerPlayer p = server.m_6846_().m_11259_(it.next());
                // Each UUID is removed before any checks, so it is handled once even if the player
                // went offline. Domination or an episode may have begun since it was queued.
                it.remove();
                if (p == null || inEpisode(p) || dominated(p)) continue; // allowed meanwhile
                if (inForm(stats(p), c)) clear(p, stats(p));
            }
        }
        // Reverts run before awakenings within the same tick.
        if (!PENDING_AWAKEN.isEmpty()) {
            Iterator<UUID> it = PENDING_AWAKEN.iterator();
            while (it.hasNext()) {
                ServerPlayer p = server.m_6846_().m_11259_(it.next());
                it.remove();
                if (p != null) awaken(p, c);
            }
        }
        // Per-player upkeep runs once every 20 ticks. A failure for one player is logged at debug
        // level and doesn't stop the others.
        if (now(server) % 20 != 0) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            try {
                second(server, p, c);
            } catch (RuntimeException | LinkageError e) {
                EvsaTec.LOGGER.debug("[DB Galaxy] Instinto: fallo con {}: {}",
                        p.m_36316_().getName(), e.toString());
            }
        }
    }

    private static void second(MinecraftServer server, ServerPlayer p, UiInstinctConfig.Data c) {
        State s = STATES.get(p.m_20148_());
        StatsData data = stats(p);
        int now = now(server);

        if (s != null && s.episode) {
            if (!inForm(data, c)) {
                // The withdrawn case still starts the cooldown but sends no fade message.
                end(p, s, false, data, c); // he cancelled or died → instinct withdrawn
            } else if (now >= s.episodeUntil) {
                end(p, s, true, data, c);  // the body hands control back
            }
        } else if (c.enabled && c.blockManual && data != null && inForm(data, c)
                && !exempt(p) && p.f_19797_ > 40 && !dominated(p)) {
            // The form is held outside an episode by a player who doesn't dominate it: remove it.
            clear(p, data);
            p.m_5661_(t("msg.not_yet",
                    "Ultra Instinct doesn't answer your will yet: it awakens on its own when your body needs it.")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
        // A player with no State has no meter, HUD or cooldown to update.
        if (s == null) return;
        boolean can = eligible(p, data, c);
        // The window is given in seconds: 10 means 200 ticks.
        boolean fighting = now - s.combatTick <= c.combatWindowSeconds * 20;
        if (!s.episode && can) {
            if (fighting) {
                // Low health fills the meter only while fighting, at a flat rate per second.
                if (p.m_21223_() / Math.max(1F, p.m_21233_()) < c.lowHealthBelow) {
                    s.meter = Math.min(100, s.meter + c.lowHealthPerSecond);
                }
                // A full meter outside the hurt event still triggers the awakening.
                if (s.meter >= 100 && now >= s.cooldownUntil && !inForm(data, c)) {
                    PENDING_AWAKEN.add(p.m_20148_());
                }
            } else {
                // Out of combat the meter decays, never below 0.
                s.meter = Math.max(0, s.meter - c.decayPerSecond);
            }
        }
        hud(p, s, can, now);
        // The State is removed only when nothing is pending. By then hud() has already sent the
        // hide packet.
        if (!s.episode && !s.hud && s.meter <= 0 && now >= s.cooldownUntil && !fighting) STATES.remove(p.m_20148_());
    }

    // ---- the involuntary awakening ----

    private static void hud(ServerPlayer p, State s, boolean can, int now) {
        // Only eligible players see the HUD. The hide packet is sent once, on the change from
        // shown to hidden.
        boolean show = can && (s.episode || s.meter > 0 || now < s.cooldownUntil);
        if (!show) {
            if (s.hud) {
                s.hud = false;
                ProgressNetwork.sendToPlayer(new ProgressViewS2C((byte) 4, false, new CompoundTag()), p);
            }
            return;
        }
        s.hud = true;
        CompoundTag t = new CompoundTag();
        t.m_128350_("M", (float) s.meter);
        // Ep and Cd use the same round-up-to-seconds rule as episodeLeft.
        t.m_128405_("Ep", s.episode ? Math.max(0, (s.episodeUntil - now + 19) / 20) : 0);
        t.m_128405_("Cd", s.episode ? 0 : Math.max(0, (s.cooldownUntil - now + 19) / 20));
        t.m_128379_("Dom", dominated(p)); // false = manual casting still sealed
        ProgressNetwork.sendToPlayer(new ProgressViewS2C((byte) 4, false, t), p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State s = STATES.remove(p.m_20148_());
        // Queued work is dropped so nothing fires for this UUID after a rejoin.
        PENDING_AWAKEN.remove(p.m_20148_());
        PENDING_REVERT.remove(p.m_20148_());
        if (s != null && s.episode) {
            StatsData data = stats(p);
            if (inForm(data, cfg())) clear(p, data); // never save a player stuck in the form
        }
    }

    /**
     * Grants the form: any active form is dropped first, the multiplier resources are
     * snapshotted, the form is set and the gains restored, then the episode starts.
     * Returns false (and does nothing) when the player can't take it.
     */
    static boolean awaken(ServerPlayer p, UiInstinctConfig.Data c) {
        StatsData data = stats(p);
        State s = state(p);
        int now = now(p.f_8924_);
        // On these early returns AWAKENING is never set.
        if (s.episode || now < s.cooldownUntil || exempt(p) || !p.m_6084_()
                || !eligible(p, data, c)) return false;
        Character ch = data.getCharacter();
        // The AWAKENING mark lasts only for the form change; finally removes it on every path.
        AWAKENING.add(p.m_20148_());
        try {
            // Out of any stack form and regular form first.
            if (ch.hasActiveStackForm()) {
                ch.clearActiveStackForm(p, false);
                p.m_21195_(MainEffects.STACK_TRANSFORMED.get());
            }
            // The android base form is kept rather than reverted.
            boolean androidBase = "androidforms".equalsIgnoreCase(ch.getActiveFormGroup())
                    && "androidbase".equalsIgnoreCase(ch.getActiveForm());
            if (ch.hasActiveForm() && !androidBase) {
                TransformationsHelper.revertToBaseForm(p, data);
                p.m_21195_(MainEffects.TRANSFORMED.get());
            }
            // The snapshot must be taken before setActiveStackForm and restored after it. Swapping
            // these steps would restore gains already changed by the new form.
            float[] snapshot = data.snapshotMultiplierResources();
            ch.setActiveStackForm(c.group(), c.formName());
            data.restoreMultiplierGains(p, snapshot);
            if (!p.m_21023_(MainEffects.STACK_TRANSFORMED.get())) {
                p.m_7292_(new MobEffectInstance(MainEffects.STACK_TRANSFORMED.get(),
                        -1, 0, false, false, true));
            }
            p.m_6210_();
        } catch (RuntimeException | LinkageError e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] Instinto: no se pudo despertar el UI de {}: {}",
                    p.m_36316_().getName(), e.toString());
            return false;
        } finally {
            AWAKENING.remove(p.m_20148_());
        }
        // Stats are synced only after a successful grant.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
        double perfection = PerfectionService.progress(p, c.group(), c.formName());
        // The episode length grows with perfection. For example, durationSeconds 20,
        // durationPerPerfection 30 and perfection 0.5 give 20 + 15 = 35 s, which is 700 ticks.
        int seconds = c.durationSeconds + (int) Math.round(c.durationPerPerfection * perfection);
        s.episode = true;
        s.episodeStart = now;
        s.episodeUntil = now + seconds * 20;
        // The meter restarts from 0, and combatTick is set so the player counts as fighting when
        // the episode begins.
        s.meter = 0;
        s.combatTick = now;
        show(p);
        return true;
    }

    private static void show(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        Vec3 pos = p.m_20182_();
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_144243_,
                SoundSource.PLAYERS, 1.4F, 0.7F);
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11736_,
                SoundSource.PLAYERS, 0.6F, 1.8F);
        try {
            GalaxyNetwork.sendToTrackingAndSelf(new UiFxS2C(UiFxS2C.Type.AWAKEN,
                    p.m_19879_(), pos.f_82479_, pos.f_82480_, pos.f_82481_, p.m_146908_(), 0.6F), p);
        } catch (RuntimeException ignored) {
        }
        p.m_5661_(t("msg.awaken", "✦ Your body moves on its own... ULTRA INSTINCT")
                .m_130938_(st -> st.m_178520_(0xDCE6FF).m_131136_(true)), true);
    }

    private static void end(ServerPlayer p, State s, boolean natural,
                            @Nullable StatsData data, UiInstinctConfig.Data c) {
        s.episode = false;
        // The cooldown counts from the end of the episode, whether it expired or was withdrawn.
        s.cooldownUntil = now(p.f_8924_) + c.cooldownSeconds * 20;
        s.meter = 0;
        // A player who dominates the form by now keeps it after expiry.
        if (natural && inForm(data, c) && !dominated(p)) clear(p, data); // expired → the form comes off
        if (natural) {
            p.m_5661_(t("msg.fade", "The instinct fades away... your body is yours again.")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /** Silent form removal. */
    private static void clear(ServerPlayer p, @Nullable StatsData data) {
        if (data == null) return;
        try {
            data.getCharacter().clearActiveStackForm(p, true);
            p.m_21195_(MainEffects.STACK_TRANSFORMED.get());
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
        } catch (RuntimeException | LinkageError e) {
            EvsaTec.LOGGER.debug("[DB Galaxy] Instinto: no se pudo sacar la forma de {}: {}",
                    p.m_36316_().getName(), e.toString());
        }
    }

    static MutableComponent t(String key, String en, Object... args) {
        // Keys are prefixed with evsatec.instinct. and fall back to the English text.
        return Component.m_264642_("evsatec.instinct." + key, en, args);
    }

    // ---- /instintoadmin: op commands ----

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        d.register(Commands.m_82127_("instintoadmin").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("fill")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(ctx -> {
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                            State s = state(target);
                            s.meter = 100;
                            // With the cooldown cleared and combatTick refreshed, the next second
                            // won't decay the meter and may queue an awakening if the player is
                            // eligible.
                            s.cooldownUntil = 0;
                            s.combatTick = now(target.f_8924_);
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    target.m_36316_().getName() + ": instinto al 100 %"), true);
                            return 1;
                        })))
                .then(Commands.m_82127_("awaken")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(ctx -> {
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                            // Only the cooldown is cleared; awaken() still applies its other
                            // checks.
                            state(target).cooldownUntil = 0; // re-arms
                            boolean ok = awaken(target, cfg());
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    target.m_36316_().getName() + (ok
                                    ? ": UI despertado por instinto"
                                    : ": no se pudo (no tiene la Senal, esta bloqueada o ya esta en un despertar)")), true);
                            return ok ? 1 : 0;
                        })))
        );
    }
}
