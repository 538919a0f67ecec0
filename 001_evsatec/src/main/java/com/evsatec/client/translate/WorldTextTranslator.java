package com.evsatec.client.translate;

import com.evsatec.EvsaTec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Translates world text: Display.TextDisplay lines and vanilla name-plate
 * holograms (custom-named invisible armor stands / marker entities), plus
 * boss bar titles.
 *
 * Each distinct line goes through the shared memo with a budget, and an
 * exponential churn score slows down fetches for lines that change often.
 * Re-application and restoration are gated by identity against what this
 * class applied, so text set by the server or anything else always wins.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class WorldTextTranslator {

    /** Entity scan radius around the player. */
    private static final double RANGE             = 40.0;
    /** Most holograms handled per scan, nearest first. */
    private static final int MAX_ENTITIES         = 96;

    /** Churn: smoothed update rate per line. A line rewritten often is
     *  most likely a counter or timer, so its fetches are spaced out. */
    private static final double CHURN_LIMIT       = 3.0;
    /**
     * Decay time constant: the score falls by a factor of e for every 10 s without a rewrite.
     */
    private static final double CHURN_MS          = 10_000.0;
    private static final long CHURN_FETCH_MS      = 15_000L;

    /** Translation budget used for world text lines. */
    private static final TextMemo.Budget BUDGET = new TextMemo.Budget(1.0, 3.0);

    /** One memo for holograms and boss bars, shared across the package. */
    static final TextMemo MEMO = new TextMemo(768);

    private static final class State {
        final Component original;
        final String originalText;
        final TextMemo.Entry entry;
        Component applied;

        /** Last time the line was seen; only set for boss bars, used to
         *  evict bars that are no longer shown. */
        long seen;

        /** The live boss bar, so it can be repainted the moment its
         *  fetch lands. */
        BossEvent boss;

        /**
         * Churn is fixed per state. A new text makes a new State that decays and increments the
         * old score.
         */
        final double churn;
        final long churnAt;
        long nextChurnFetch;

        /** Churn decays exponentially with the time since the previous
         *  state of the same line and grows by one for each new text. */
        State(Component original, TextMemo.Entry entry,
              @Nullable State previous, long now) {
            this.original = original;
            this.originalText = original.getString();
            this.entry = entry;
            if (previous == null) {
                this.churn = 0;
                this.nextChurnFetch = 0;
            } else {
                // Worked example: churn 2.0 with the previous text 5,000 ms ago gives 2.0 × e^-0.5
                // + 1 ≈ 2.21. A line rewritten every second settles near 1 / (1 − e^-0.1) ≈ 10.5,
                // far above the limit. One rewritten every 10 s settles near 1.58 and never
                // churns. The max(0, …) keeps a backwards clock step from inflating the score.
                this.churn = previous.churn
                        * Math.exp(-Math.max(0L, now - previous.churnAt)
                        / CHURN_MS) + 1.0;
                // The throttle deadline is inherited so a rewrite cannot reset the wait a churning
                // line must serve.
                this.nextChurnFetch = previous.nextChurnFetch;
            }
            this.churnAt = now;
        }

        boolean churning() {
            return churn >= CHURN_LIMIT;
        }
    }

    /** One state table: the dedupe gate, applied-snapshot memory, and the
     *  churn score in one place (entities keyed by id, bars by uuid). */
    private static final Map<Integer, State> ENTITIES = new HashMap<>();
    private static final Map<UUID, State> BOSSES = new HashMap<>();

    private static Level lastLevel;
    private static int ticks;
    private static boolean wasActive;
    private static boolean bossesWereActive;
    /**
     * Starts at -1 so the first in-world tick always counts as a new generation.
     */
    private static int memoGeneration = -1;

    private WorldTextTranslator() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Tables are dropped without restoring, since the world holding those entities is gone.
        // The memo generation and the activity flags are kept.
        if (player == null || mc.f_91073_ == null) {
            // Out of the world: drop the tables.
            ENTITIES.clear();
            BOSSES.clear();
            lastLevel = null;
            return;
        }

        ticks++;
        long now = System.currentTimeMillis();

        // A new memo generation invalidates everything applied so far.
        int generation = TextMemo.generation();
        // Translations from an older memo generation are put back to the originals before anything
        // new is applied.
        if (generation != memoGeneration) {
            memoGeneration = generation;
            restoreAll();
        }

        boolean bossesActive = bossesActive();
        // Restore only on the on-to-off transition, not on every disabled tick.
        if (!bossesActive && bossesWereActive) restoreBosses();
        bossesWereActive = bossesActive;
        // Dead-boss eviction runs independently of the hologram feature.
        if (ticks % 200 == 0) {
            // Every 200 ticks, bars not drawn for 20 s are evicted. The seen time is only
            // refreshed in onBossBar.
            BOSSES.values().removeIf(state -> now - state.seen > 20_000L);
        }

        boolean active = hologramsActive();
        if (!active) {
            // restoreEntities also empties the table, so re-enabling starts with fresh states.
            if (wasActive) restoreEntities();
            wasActive = false;
            return;
        }
        wasActive = true;

        // A different level object means entity ids no longer refer to the same entities, so
        // states are dropped without restoring.
        if (mc.f_91073_ != lastLevel) {
            ENTITIES.clear(); // new world: the old entity ids are gone
            lastLevel = mc.f_91073_;
        }

        if (ticks % 5 != 0) return; // scan every fifth tick

        try {
            List<Entity> found = new ArrayList<>(mc.f_91073_.m_6249_((Entity) null,
                    player.m_20191_().m_82400_(RANGE),
                    WorldTextTranslator::isHologram));
            if (found.size() > 1) {
                // Nearest first, so the cap drops the farthest lines.
                found.sort(Comparator.comparingDouble(e -> e.m_20280_(player)));
            }
            // At most 96 entities per scan. After sorting, the farthest beyond the cap are skipped
            // this round.
            int n = Math.min(found.size(), MAX_ENTITIES);
            for (int i = 0; i < n; i++) {
                handle(found.get(i), now);
            }
            if (ticks % 200 == 0) {
                // Every 200 ticks, states whose id no longer resolves in the level are dropped.
                ENTITIES.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
            }
        } catch (Exception e) {
            // A hologram must never take the client tick down.
            EvsaTec.LOGGER.warn("[DB Galaxy] Traductor de hologramas: {}",
                    e.toString());
        }
    }

    private static boolean hologramsActive() {
        return TranslateService.active()
                && TranslateService.config().holograms;
    }

    private static boolean bossesActive() {
        return TranslateService.active()
                && TranslateService.config().titles;
    }

    private static boolean isHologram(Entity entity) {
        if (entity instanceof Display.TextDisplay) return true;
        // Players are excluded before any name check.
        if (entity instanceof Player) return false;
        if (!entity.m_20151_() || !entity.m_8077_()) return false;

        if (entity instanceof ArmorStand stand) {
            // Hologram armor stands are invisible or markers.
            return stand.m_20145_() || stand.m_31677_();
        }
        return entity instanceof AreaEffectCloud
                || entity instanceof Display
                || entity.m_20145_();
    }

    /**
     * Translate what the entity currently shows, re-applying an earlier
     * translation when the server resends the same original text.
     */
    private static void handle(Entity entity, long now) {
        Component current = read(entity);
        int id = entity.m_19879_();

        if (current == null) {
            ENTITIES.remove(id);
            return;
        }

        State state = ENTITIES.get(id);
        // Identity, not equality: a server resend is a new instance even with equal text, so only
        // the exact object this class wrote counts as still ours.
        if (state != null && state.applied != null && current == state.applied) {
            // Still showing our text: let the pipeline catch up.
            progress(entity, state, now);
            return;
        }

        // Matched by string against the original, because a resent original arrives as a new
        // instance. With no translation yet, the existing state is kept, so a resend neither
        // resets the entry nor raises churn.
        if (state != null && current.getString().equals(state.originalText)) {
            // Same original resent: put our translation back in place.
            if (state.applied != null) {
                write(entity, state.applied);
                return;
            }
        } else {
            // Passing the old state carries churn and the throttle deadline across text changes
            // for the same entity id. A missing state starts at churn 0.
            state = new State(current, MEMO.entry(current), state, now);
            ENTITIES.put(id, state);
        }
        progress(entity, state, now);
    }

    private static void progress(Entity entity, State state, long now) {
        TextMemo.Entry e = state.entry;
        if (!e.settled()) {
            // A churning line passes no budget until its deadline has passed. The deadline is
            // pushed 15 s ahead only when step returns true while churning.
            boolean calm = !state.churning() || now >= state.nextChurnFetch;
            int id = entity.m_19879_();
            // The callback captures the id, not the entity, so reapply looks the entity up again
            // and does nothing if it has left the world.
            if (MEMO.step(e, now, calm ? BUDGET : null, 3, () -> reapply(id))
                    && state.churning()) {
                state.nextChurnFetch = now + CHURN_FETCH_MS;
            }
        }
        // The built instance is written once. Later ticks see state.applied == e.built and skip
        // the write.
        if (e.built != null && state.applied != e.built) {
            state.applied = e.built;
            write(entity, e.built);
        }
    }

    /** Repaint an entity once its line's translation lands, if it still
     *  shows our text or the original. */
    private static void reapply(int entityId) {
        Minecraft mc = Minecraft.m_91087_();
        if (!hologramsActive() || mc.f_91073_ == null) return;
        Entity entity = mc.f_91073_.m_6815_(entityId);
        State state = ENTITIES.get(entityId);
        if (entity == null || state == null) return;
        Component built = state.entry.built;
        if (built == null || state.applied == built) return;

        Component current = read(entity);
        if (current == null) return;
        // Repaint only over our own text or the untouched original. Anything else was set
        // elsewhere and is left alone.
        if (current == state.applied
                || current.getString().equals(state.originalText)) {
            state.applied = built;
            write(entity, built);
        }
    }

    // --- boss bars ----------------------------------------------------

    /**
     * Forge hands every boss bar to us around its draw, and setting its
     * name is the whole mechanic. Only text this class applied is ever
     * replaced again.
     */
    @SubscribeEvent
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        if (!bossesActive()) return;
        try {
            BossEvent boss = event.getBossEvent();
            Component name = boss.m_18861_();
            if (name == null) return;
            long now = System.currentTimeMillis();

            // Match by uuid, compare by identity.
            UUID uuid = boss.m_18860_();
            State state = BOSSES.get(uuid);
            if (state != null) {
                state.seen = now;
                state.boss = boss;
            }
            // Same identity gate as for entities: only the exact instance this class set counts as
            // ours.
            if (state != null && state.applied != null && name == state.applied) {
                // The bar still shows our text.
                progressBoss(boss, state, now);
                return;
            }
            if (state != null && name.getString().equals(state.originalText)) {
                // Same original resent: put our translation back.
                if (state.applied != null) {
                    boss.m_6456_(state.applied);
                    return;
                }
            } else {
                // New text: the new state inherits the old churn.
                state = new State(name, MEMO.entry(name), state, now);
                state.boss = boss;
                state.seen = now;
                BOSSES.put(uuid, state);
            }
            progressBoss(boss, state, now);
        } catch (Exception e) {
            // A boss bar must never take the render tick down.
            EvsaTec.LOGGER.warn("[DB Galaxy] Traductor de barras de jefe: {}",
                    e.toString());
        }
    }

    private static void progressBoss(BossEvent boss, State state, long now) {
        TextMemo.Entry e = state.entry;
        if (!e.settled()) {
            boolean calm = !state.churning() || now >= state.nextChurnFetch;
            UUID uuid = boss.m_18860_();
            if (MEMO.step(e, now, calm ? BUDGET : null, 3,
                    () -> reapplyBoss(uuid)) && state.churning()) {
                state.nextChurnFetch = now + CHURN_FETCH_MS;
            }
        }
        if (e.built != null && state.applied != e.built) {
            state.applied = e.built;
            boss.m_6456_(e.built);
        }
    }

    /** The boss-bar twin of {@link #reapply}: repaint the bar the instant
     *  its line's fetch lands. */
    private static void reapplyBoss(UUID uuid) {
        if (!bossesActive()) return;
        State state = BOSSES.get(uuid);
        // The bar reference is the one from its last draw. A bar never drawn since its state was
        // made is skipped.
        if (state == null || state.boss == null) return;
        Component built = state.entry.built;
        if (built == null || state.applied == built) return;

        Component current = state.boss.m_18861_();
        if (current == null) return;
        if (current == state.applied
                || current.getString().equals(state.originalText)) {
            state.applied = built;
            state.boss.m_6456_(built);
        }
    }

    // --- reading / writing lettering -----------------------------------

    private static Component read(Entity entity) {
        if (entity instanceof Display.TextDisplay) {
            EntityDataAccessor<Component> accessor = textAccessor(entity);
            return accessor == null ? null
                    : entity.m_20088_().m_135370_(accessor);
        }
        return entity.m_7770_();
    }

    private static void write(Entity entity, Component text) {
        if (entity instanceof Display.TextDisplay) {
            EntityDataAccessor<Component> accessor = textAccessor(entity);
            if (accessor != null) {
                entity.m_20088_().m_135381_(accessor, text);
            }
        } else {
            entity.m_6593_(text);
        }
    }

    private static final Map<Class<?>, Integer> TEXT_DATA_ID = new HashMap<>();

    /**
     * Worked example: Component values at data ids 2 and 23 give id 23. The result is cached per
     * runtime class, so every instance of a class shares one id.
     */
    private static EntityDataAccessor<Component> textAccessor(Entity entity) {
        // The text data id is taken as the highest id among the entity's
        // Component-serialized values, cached per runtime class.
        Integer id = TEXT_DATA_ID.get(entity.getClass());
        if (id == null) {
            List<SynchedEntityData.DataValue<?>> values =
                    entity.m_20088_().m_252804_();
            if (values == null) return null;
            int best = -1;
            for (SynchedEntityData.DataValue<?> value : values) {
                if (value.f_252511_()
                        == EntityDataSerializers.f_135031_
                        && value.f_252469_() > best) {
                    best = value.f_252469_();
                }
            }
            // A miss is not cached, so the next call for that class scans again.
            if (best < 0) return null;
            id = best;
            TEXT_DATA_ID.put(entity.getClass(), id);
        }
        return new EntityDataAccessor<>(id,
                EntityDataSerializers.f_135031_);
    }

    /**
     * Put back every real Component we replaced (identity-gated: if the
     * entity already has something else, somebody else owns it now and we
     * keep our hands off).
     */
    public static void restoreAll() {
        restoreEntities();
        restoreBosses();
    }

    private static void restoreEntities() {
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (mc.f_91073_ != null) {
                for (Map.Entry<Integer, State> entry : ENTITIES.entrySet()) {
                    State state = entry.getValue();
                    Entity entity = mc.f_91073_.m_6815_(entry.getKey());
                    // Identity gate: an entity now showing any other Component keeps it.
                    if (entity != null && state.applied != null
                            && read(entity) == state.applied) {
                        write(entity, state.original);
                    }
                }
            }
        } catch (Exception e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] Traductor de hologramas: {}",
                    e.toString());
        }
        // Cleared even if restoring threw partway, so no stale applied text is gated against
        // later.
        ENTITIES.clear();
    }

    private static void restoreBosses() {
        try {
            for (State state : BOSSES.values()) {
                if (state.boss != null && state.applied != null
                        && state.boss.m_18861_() == state.applied) {
                    state.boss.m_6456_(state.original);
                }
            }
        } catch (Exception e) {
            EvsaTec.LOGGER.warn(
                    "[DB Galaxy] Traductor de barras de jefe: {}",
                    e.toString());
        }
        // Cleared even after a failure, so every bar starts over with a fresh state.
        BOSSES.clear();
    }
}
