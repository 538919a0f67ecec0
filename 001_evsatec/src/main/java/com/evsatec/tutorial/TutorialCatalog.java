/*
 * Defines the fixed tutorial content as twelve chapters of ordered steps, built once in the static
 * initializer. That initializer numbers every chapter and step and flattens the steps into STEPS
 * in chapter-then-step order. It also indexes chapters and steps by id and gathers the signals of
 * client-kind steps into CLIENT_SIGNALS. The lookup methods return null for an unknown id or an
 * out-of-range index rather than throwing. Translation keys are built from ids by string
 * concatenation.
 */
package com.evsatec.tutorial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The tutorial's static content: the chapters and their ordered {@link Step}s, addressed by stable ids.
 * Built once at class-init; all player-facing text is referenced by translation key.
 */
public final class TutorialCatalog {
    private TutorialCatalog() {
    }

    /** What a step listens for. */
    public enum Kind {
        /** Completed by a server-side game event. */
        SERVER,
        /** Completed by a client-reported UI signal. */
        CLIENT,
        /** Completed by an explicit acknowledgement. */
        ACK
    }

    /** NPC presentation mode for a step. */
    public static final byte NPC_NONE = 0, NPC_DUMMY = 1, NPC_SPARRING = 2, NPC_RIVAL = 3;

    /** Chapter lifecycle. */
    public static final byte CH_NEW = 0, CH_ACTIVE = 1, CH_DONE = 2, CH_SKIPPED = 3;
    /** Step state. */
    public static final byte ST_PENDING = 0, ST_DONE = 1, ST_SKIPPED = 2, ST_UNAVAILABLE = 3;
    /** Why a step is unavailable, for the {@code evsatec.tutorial.na.*} message. */
    public static final byte NA_NONE = 0, NA_CONFIG = 1, NA_FLY = 2, NA_KISENSE = 3, NA_TECHNIQUE = 4, NA_FORM = 5;

    /**
     * Entries are indexed by the NA_* codes, so a new reason code needs its suffix at the same
     * position. The empty entry at NA_NONE is never read, since naKey raises every index to at
     * least NA_CONFIG.
     */
    public static final String[] NA_KEYS = { "", "config", "fly", "kisense", "technique", "form" };

    /** A chapter: an ordered group of steps. Name and description are translation keys; {@code color} is its
     *  accent colour. */
    public static final class Chapter {
        public final String id;
        public final int color;
        /** Glyph shown for the chapter. */
        public final String icon;
        /**
         * Holds an immutable copy made by the constructor, so later changes to the list that was
         * passed in do not show here.
         */
        public final List<Step> steps;
        /**
         * Set by the static initializer to this chapter's position in CHAPTERS, the same number
         * that worldChapter and chapter(int) use.
         */
        public int index;

        Chapter(String id, int color, String icon, List<Step> steps) {
            this.id = id;
            this.color = color;
            this.icon = icon;
            this.steps = List.copyOf(steps);
        }

        /**
         * For the chapter id "movement" this gives "evsatec.tutorial.chapter.movement", and
         * descKey appends ".desc".
         */
        public String nameKey() { return "evsatec.tutorial.chapter." + id; }
        public String descKey() { return "evsatec.tutorial.chapter." + id + ".desc"; }
    }

    /** Chapters before this index are academy chapters; the ones from this index on are in-world chapters. */
    public static final int ACADEMY_CHAPTERS = 9;

    /** True for an in-world chapter, false for an academy chapter. */
    public static boolean worldChapter(int chapter) {
        // The upper bound keeps indices past the last chapter out: with twelve chapters, 9 to 11
        // give true while 8 and 12 give false.
        return chapter >= ACADEMY_CHAPTERS && chapter < CHAPTERS.size();
    }

    /** One objective. */
    public static final class Step {
        public final String id;
        public final Kind kind;
        /**
         * Number of matching events that complete the step, never below 1 because the constructor
         * raises smaller values.
         */
        public final int amount;
        public final int minValue;
        /**
         * Signal ids tested by accepts; only those of CLIENT-kind steps are also collected into
         * CLIENT_SIGNALS.
         */
        public final List<String> signals;
        /** Action-key ids this step's action uses. */
        public final List<String> keys;
        public final byte npc;
        /**
         * True when the step needs an explicit acknowledgement, and set for every ACK-kind step
         * whatever the argument.
         */
        public final boolean ack;
        /**
         * Chapter position and position within that chapter, both assigned by the static
         * initializer after construction.
         */
        public int chapter;
        public int index;

        Step(String id, Kind kind, int amount, int minValue, List<String> signals, List<String> keys, byte npc, boolean ack) {
            this.id = id;
            this.kind = kind;
            // An amount of 0 or a negative amount becomes 1, so no step requires zero events.
            this.amount = Math.max(1, amount);
            this.minValue = minValue;
            this.signals = List.copyOf(signals);
            this.keys = List.copyOf(keys);
            this.npc = npc;
            this.ack = ack || kind == Kind.ACK;
        }

        /**
         * Exact string match against the list, so the back_hit step accepts both "back_hit" and
         * "kick_back", while a step built by ack() accepts nothing.
         */
        public boolean accepts(String signal) {
            return signals.contains(signal);
        }

        /**
         * For the step id "dash" these give "evsatec.tutorial.step.dash", then the same with
         * ".goal" and ".tip" appended.
         */
        public String titleKey() { return "evsatec.tutorial.step." + id; }
        public String goalKey() { return "evsatec.tutorial.step." + id + ".goal"; }
        public String tipKey() { return "evsatec.tutorial.step." + id + ".tip"; }
    }

    /** The flattened step list, in chapter-major play order. */
    public static final List<Step> STEPS;
    public static final List<Chapter> CHAPTERS;
    /**
     * Step ids from all chapters share one map, so a repeated id would leave only the later step
     * reachable through step(String).
     */
    private static final Map<String, Step> BY_ID = new HashMap<>();
    private static final Map<String, Chapter> CHAPTER_BY_ID = new HashMap<>();
    /** Signals accepted by client-kind steps. */
    public static final Set<String> CLIENT_SIGNALS;

    // Action-key ids.
    public static final String K_ATTACK = "attack", K_SNEAK = "sneak", K_JUMP = "jump", K_BLOCK = "block",
            K_DASH = "dash", K_FLY = "fly", K_LOCK = "lock", K_KI = "ki", K_ACTION = "action",
            K_DESCEND = "descend", K_UTILITY = "utility", K_STATS = "stats", K_SLOT1 = "slot1", K_SLOT4 = "slot4",
            K_RUSH = "rush", K_VANISH = "vanish", K_KICK = "kick", K_RACIAL = "racial", K_COMBOS = "combos",
            K_MAP = "map", K_WORK = "work", K_CLAIMS = "claims", K_TUTORIAL = "tutorial";

    // Client signal ids.
    public static final String S_OPEN_COMBOS = "open_combos", S_CONTROLS_TAB = "controls_tab", S_LOCK_ON = "lock_on",
            S_OPEN_MAP = "open_map", S_OPEN_BASE = "open_base", S_OPEN_CLAIMS = "open_claims",
            S_OPEN_WORK = "open_work";

    // ---- building helpers ---------------------------------------------------------------------

    private static Step server(String id, int amount, int minValue, byte npc, List<String> signals, String... keys) {
        // Server steps never need acknowledgement, because the flag passed is false and the kind
        // is not ACK.
        return new Step(id, Kind.SERVER, amount, minValue, signals, List.of(keys), npc, false);
    }

    private static Step client(String id, byte npc, String signal, boolean ack, String... keys) {
        // Client steps listen for exactly one signal with amount 1, and the ack argument can still
        // mark them as needing acknowledgement.
        return new Step(id, Kind.CLIENT, 1, 0, List.of(signal), List.of(keys), npc, ack);
    }

    private static Step ack(String id, byte npc, String... keys) {
        // Acknowledgement steps have no signals, so accepts returns false for every signal.
        return new Step(id, Kind.ACK, 1, 0, List.of(), List.of(keys), npc, true);
    }

    static {
        // Chapters are appended in play order, and their position in this list becomes
        // Chapter.index. So the first nine added are the academy chapters counted by
        // ACADEMY_CHAPTERS.
        List<Chapter> c = new ArrayList<>();

        // 0 — Welcome & Controls.
        c.add(new Chapter("welcome", 0xFFB84D, "★", List.of(
                ack("welcome_intro", NPC_NONE, K_TUTORIAL),
                client("open_combos", NPC_NONE, S_OPEN_COMBOS, false, K_COMBOS),
                client("controls_tab", NPC_NONE, S_CONTROLS_TAB, false, K_COMBOS))));

        // 1 — Movement.
        c.add(new Chapter("movement", 0x7FE0FF, "➹", List.of(
                server("fly", 2, 0, NPC_DUMMY, List.of("fly"), K_JUMP, K_FLY),
                server("dash", 3, 0, NPC_DUMMY, List.of("dash"), K_DASH),
                client("lock_on", NPC_DUMMY, S_LOCK_ON, false, K_LOCK),
                server("ki_charge", 3, 0, NPC_DUMMY, List.of("ki_charge"), K_KI))));

        // 2 — Melee & Kicks.
        c.add(new Chapter("strikes", 0xFF8A5C, "✊", List.of(
                server("hits", 8, 0, NPC_DUMMY, List.of("hit"), K_ATTACK),
                server("charged", 1, 2, NPC_DUMMY, List.of("charged"), K_ATTACK),
                server("kick_front", 1, 0, NPC_DUMMY, List.of("kick_front"), K_KICK),
                server("kick_rising", 1, 0, NPC_DUMMY, List.of("kick_rising"), K_SNEAK, K_KICK),
                server("back_hit", 1, 0, NPC_DUMMY, List.of("back_hit", "kick_back"), K_ATTACK, K_KICK, K_VANISH))));

        // 3 — Combos.
        c.add(new Chapter("combos", 0xC68CFF, "✦", List.of(
                server("launch", 1, 0, NPC_DUMMY, List.of("launch"), K_ATTACK, K_SNEAK, K_KICK),
                server("air_hits", 3, 0, NPC_DUMMY, List.of("air_hit"), K_ATTACK),
                server("finisher", 1, 0, NPC_DUMMY, List.of("finisher"), K_SNEAK, K_ATTACK),
                server("chase", 1, 0, NPC_DUMMY, List.of("chase", "rush"), K_RUSH),
                server("dizzy", 1, 0, NPC_DUMMY, List.of("dizzy"), K_ATTACK),
                server("cinematic", 1, 0, NPC_DUMMY, List.of("cinematic"), K_RUSH))));

        // 4 — Defense & Vanish.
        c.add(new Chapter("defense", 0x7CFC72, "⛨", List.of(
                server("block", 3, 0, NPC_SPARRING, List.of("block"), K_BLOCK),
                server("vanish", 2, 0, NPC_SPARRING, List.of("vanish"), K_VANISH),
                server("parry", 1, 0, NPC_SPARRING, List.of("parry"), K_BLOCK),
                server("escape", 1, 0, NPC_SPARRING, List.of("vanish_escape"), K_VANISH))));

        // 5 — Ki Techniques.
        c.add(new Chapter("ki", 0x2E9BFF, "✺", List.of(
                server("technique", 1, 0, NPC_DUMMY, List.of("technique"), K_SLOT1, K_SLOT4, K_STATS),
                server("barrier", 1, 0, NPC_DUMMY, List.of("barrier"), K_BLOCK),
                server("sparking", 1, 0, NPC_DUMMY, List.of("sparking"), K_KI))));

        // 6 — Race & Transformation.
        c.add(new Chapter("race", 0xFFD54A, "♛", List.of(
                server("racial", 1, 0, NPC_DUMMY, List.of("racial"), K_RACIAL),
                server("transform", 1, 0, NPC_DUMMY, List.of("transform"), K_ACTION, K_DESCEND, K_UTILITY))));

        // 7 — The Battle.
        c.add(new Chapter("battle", 0xFF5A5A, "⚔", List.of(
                ack("battle_ready", NPC_NONE, K_TUTORIAL),
                server("battle_win", 1, 0, NPC_RIVAL, List.of("rival_down"), K_ATTACK, K_VANISH, K_BLOCK))));

        // 8 — The Universe (menu prompts + one confirm).
        c.add(new Chapter("universe", 0x5FE0C8, "✪", List.of(
                client("map", NPC_NONE, S_OPEN_MAP, true, K_MAP, K_TUTORIAL),
                ack("events", NPC_NONE, K_MAP, K_TUTORIAL),
                client("base", NPC_NONE, S_OPEN_BASE, true, K_TUTORIAL),
                client("claims", NPC_NONE, S_OPEN_CLAIMS, true, K_CLAIMS, K_TUTORIAL),
                client("work", NPC_NONE, S_OPEN_WORK, true, K_WORK, K_TUTORIAL),
                client("combos_menu", NPC_NONE, S_OPEN_COMBOS, true, K_COMBOS, K_TUTORIAL))));

        // ---- In-world chapters (9+) ---------------------------------------------------------------
        c.add(new Chapter("world_territory", 0x49D59C, "⌂", List.of(
                server("world_claim", 1, 0, NPC_NONE, List.of("world_claim"), K_CLAIMS),
                server("world_guild", 1, 0, NPC_NONE, List.of("world_guild"), K_TUTORIAL))));
        // Index 10. Its world_work_menu step reuses S_OPEN_WORK, the signal of the universe
        // chapter's work step, so both steps accept that signal.
        c.add(new Chapter("world_growth", 0x79B9FF, "✦", List.of(
                server("world_master", 1, 0, NPC_NONE, List.of("world_master"), K_TUTORIAL),
                client("world_work_menu", NPC_NONE, S_OPEN_WORK, false, K_WORK),
                server("world_contract", 1, 0, NPC_NONE, List.of("world_contract"), K_WORK),
                server("world_training", 1, 0, NPC_NONE, List.of("world_training"), K_TUTORIAL),
                server("world_combo", 1, 0, NPC_NONE, List.of("world_combo"), K_COMBOS))));
        // Last chapter, index 11; any chapter added after it extends the in-world range that
        // worldChapter reports.
        c.add(new Chapter("world_conquest", 0xD87DFF, "✹", List.of(
                server("world_invasion", 1, 0, NPC_NONE, List.of("world_invasion"), K_MAP),
                server("world_exterminate", 1, 0, NPC_NONE, List.of("world_exterminate"), K_MAP))));

        // Flatten + index.
        List<Step> all = new ArrayList<>();
        // A LinkedHashSet keeps first-seen order and drops repeats, so S_OPEN_COMBOS from
        // open_combos and combos_menu appears once.
        Set<String> clientSignals = new LinkedHashSet<>();
        // i becomes both the chapter's index and the chapter of each of its steps, and j is the
        // step's place in its chapter. For example, dash gets chapter 1 and index 1 and lands at
        // STEPS position 4, after the three welcome steps and fly.
        for (int i = 0; i < c.size(); i++) {
            Chapter ch = c.get(i);
            ch.index = i;
            CHAPTER_BY_ID.put(ch.id, ch);
            for (int j = 0; j < ch.steps.size(); j++) {
                Step s = ch.steps.get(j);
                s.chapter = i;
                s.index = j;
                all.add(s);
                BY_ID.put(s.id, s);
                // Server and acknowledgement steps add nothing here even when they have signals.
                if (s.kind == Kind.CLIENT) clientSignals.addAll(s.signals);
            }
        }
        // The unmodifiable wrappers cover locals that nothing else references, so the lists'
        // contents cannot change after this point.
        CHAPTERS = Collections.unmodifiableList(c);
        STEPS = Collections.unmodifiableList(all);
        CLIENT_SIGNALS = Collections.unmodifiableSet(clientSignals);
    }

    public static int size() {
        // Twelve with the chapters defined above.
        return CHAPTERS.size();
    }

    @Nullable
    public static Chapter chapter(int index) {
        // Returns null rather than throwing for a negative index or one at or past the chapter
        // count.
        return index < 0 || index >= CHAPTERS.size() ? null : CHAPTERS.get(index);
    }

    @Nullable
    public static Chapter chapter(String id) {
        return id == null ? null : CHAPTER_BY_ID.get(id);
    }

    @Nullable
    public static Step step(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    @Nullable
    public static Step step(int chapter, int step) {
        Chapter c = chapter(chapter);
        // Null when either index is out of range; for example step(7, 1) is battle_win and step(7,
        // 2) is null.
        return c == null || step < 0 || step >= c.steps.size() ? null : c.steps.get(step);
    }

    /** The translation key for a step's unavailability message. */
    public static String naKey(byte reason) {
        // Negative bytes and codes at or past NA_KEYS.length are first mapped to NA_CONFIG, so the
        // array access below stays in bounds.
        int i = reason < 0 || reason >= NA_KEYS.length ? NA_CONFIG : reason;
        // NA_NONE is also raised to NA_CONFIG. For example, naKey(0) and naKey(9) both give
        // "evsatec.tutorial.na.config", and naKey(2) gives "evsatec.tutorial.na.fly".
        return "evsatec.tutorial.na." + NA_KEYS[Math.max(NA_CONFIG, i)];
    }
}
