package com.evsatec.client.guildworks;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.guildworks.GwCatalog;
import com.evsatec.guildworks.GwStationBlock;
import com.evsatec.guildworks.net.GwMinigameS2C;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * The cooking station flow: <b>wash → cut → cook</b>, in that order. Wash and cut only appear when the order's
 * prep mask asks for them; each stage that applies is weighted into the overall score, and a perfect run across
 * every stage is a perfect result.
 *
 * <ul>
 *   <li><b>Wash</b> — scrub the dirt spots off every ingredient by holding and moving the cursor over them. The
 *       score is the cleaned fraction when the stage ends.</li>
 *   <li><b>Cut</b> — the recipe's cuts, spread over the ingredients, each timed against a sweet spot on a sweeping
 *       marker; clicks score perfect / half / miss.</li>
 *   <li><b>Cook</b> — hold to heat and keep it inside a drifting zone; press E on the stir beats.</li>
 * </ul>
 */
class CookingScreen extends MinigameScreen {

    /**
     * Stage ids double as translation key suffixes and are compared by order in renderStepper, so
     * WASH < CUT < FIRE must keep matching the play order.
     */
    static final int WASH = 0;
    static final int CUT = 1;
    static final int FIRE = 2;

    /** Length (in ticks) of each stir hit window. */
    private static final int STIR_WINDOW = 20;
    /** Countdown ticks before each stage goes live. */
    private static final int LEAD_TICKS = 12;
    private static final float W_WASH = 0.15F;
    private static final float W_CUT = 0.25F;
    private static final float W_FIRE = 0.6F;
    private static final float CUT_SCALE = 4.0F;
    private static final float PILE_SCALE = 1.5F;

    // ---- State --------------------------------------------------------------

    /** Which stages this order includes (derived from the dish's prep mask). */
    private final boolean hasWash;
    private final boolean hasCut;
    private final List<ItemStack> ingredients;
    private final boolean oven;
    /** Dish id (without the {@code dish_} prefix) — picks the vessel and the liquid color. */
    private final String dishId;
    /** Soups, stews and other liquid dishes cook in a pot; everything else in a pan. */
    private final boolean pot;
    /** Liquid color for the pot. */
    private final int liquid;
    /** 0 WASH, 1 CUT, 2 FIRE. */
    private int stage;
    /** Ticks of the countdown before the current stage goes live. */
    private int lead = LEAD_TICKS;
    /** Live ticks within the current stage. */
    private int stageTick;
    /** Stage start timestamp — the scene slides in on every stage change. */
    private long stageNs = System.nanoTime();
    /** Per-stage quality 0..1 — wash & cut recorded at stage end, fire at finish. */
    private float washScore = 1f, cutScore = 1f, fireScore;
    private boolean washPerfect = true, cutPerfect = true, firePerfect;

    // ---- Wash ---------------------------------------------------------------
    /** Dirt level per ingredient per spot, 1 dirty → 0 clean. */
    private final float[][] dirt;
    private final float[][] spotDx, spotDy, spotR;
    private final boolean[] ingClean;
    /** When each ingredient became clean (0 = not yet) — drives the polish flare and the prompt. */
    private final long[] ingCleanNs;
    /** Sum of every spot at dirt 1 — denominator for the clean meter. */
    private float dirtTotal0, clean, cleanO;
    /** Cursor travel since the last tick (px); faster scrubbing cleans more. */
    private float scrubMove;
    /**
     * −1 means no cursor position yet.
     */
    private float mouseX = -1, mouseY = -1;
    /** The cursor was over a dirty spot during the last wash tick. */
    private boolean overDirt;
    private float scrubSoundTimer;

    // ---- Cut ----------------------------------------------------------------
    /** Total cuts in the recipe, spread over the ingredients. */
    private final int cutsTotal;
    /** Cuts required per ingredient (sums to the total). */
    private final int[] cutsPer;
    /**
     * Quality of each cut in order: 1 perfect, 0.5 half, 0 for a miss or a cut not made.
     */
    private final float[] cutQ;
    private int cutsDone, ingIndex, cutsOnThis;
    /**
     * Starts far back so the first cut passes the 6-tick debounce.
     */
    private int lastCutTick = -100;
    /** Stage tick when the last cut landed; the stage ends 10 ticks later. */
    private int cutFinishTick = -1;
    /** Half-width of the sweet spot on the marker line. */
    private final float sweetHalf;
    /** Ticks per marker pass (0→1) — shorter as difficulty rises. */
    private final float markerPeriod;
    private float sweetCenter = 0.5f;
    /**
     * Partial tick of the last frame, used when scoring a click.
     */
    private float lastPartial;
    private long lastCutNs;
    /**
     * −1 until the first cut, which keeps cut feedback hidden until then.
     */
    private float lastCutQuality = -1f;
    private float lastCutMarker;
    /** When the ingredient last swapped — drives the hop into the bowl. */
    private long ingSwapNs;
    /** Index of the previously cut ingredient (-1 none). */
    private int prevIng = -1;
    /** Live per-slice slide offsets (px) for the current ingredient; reset on each swap. */
    private final float[] sliceOff = new float[8];

    // ---- Cook ---------------------------------------------------------------
    private final float zoneW;
    private final float zoneSpeed;
    private final int total;
    /**
     * Empty until setupFire runs for the fire stage.
     */
    private int[] stirAt = new int[0];
    private boolean[] stirHit = new boolean[0], stirMissed = new boolean[0];
    private float heat = 0.15f, heatO = 0.15f;
    private float center = 0.5f, centerO = 0.5f;
    private float centerTarget;
    private int centerTimer;
    private int inZone;
    private int hits;
    /**
     * Start far back so the hit and miss prompts don't show at the fire start.
     */
    private int lastHitTick = -100, lastMissTick = -100;
    private long stirNs;
    /** Set once when the ingredients turn into the dish so the burst doesn't re-fire. */
    private boolean transformed;
    /** When the ingredients turned into the dish (0 = not yet). */
    private long transformNs;
    /** Edge detection for the cook FX hooks. */
    private boolean washHook, heatHook;
    /**
     * 0 until the first frame.
     */
    private long lastFrameNs;

    // ---- Drawing state ------------------------------------------------------
    private final MinigameParticles scene = new MinigameParticles(170);
    private float steamTimer, rippleTimer, emberTimer;
    /** Food anchor from the last fire layout — where the result reveal starts. */
    private float foodX, foodY;
    /** Spout ripple ring start times. */
    private final List<Long> rings = new ArrayList<>();

    CookingScreen(GwMinigameS2C msg) {
        super(msg);
        // Bit 1 of prep enables wash and bit 2 enables cut; fire always runs. Example: prep 3
        // gives both stages, prep 2 only cut.
        hasWash = (msg.prep & 1) != 0;
        hasCut = (msg.prep & 2) != 0;

        List<ItemStack> ing = new ArrayList<>();
        for (ItemStack st : msg.ingredients) if (!st.m_41619_()) ing.add(st);
        // When no ingredient survives but a wash or cut stage runs, the dish icon copy stands in
        // so those stages have something to scrub and cut.
        if (ing.isEmpty() && (hasWash || hasCut) && !msg.icon.m_41619_()) ing.add(msg.icon.m_41777_());
        this.ingredients = ing;

        ResourceLocation key = msg.icon.m_41619_() ? null : BuiltInRegistries.f_257033_.m_7981_(msg.icon.m_41720_());
        String path = key == null ? "" : key.m_135815_();
        // Example: a registry path dish_tomato_soup gives dishId tomato_soup; other paths pass
        // through unchanged.
        this.dishId = path.startsWith("dish_") ? path.substring(5) : path;
        this.oven = detectOven(dishId);
        this.pot = isPotDish(dishId);
        this.liquid = liquidColor(dishId);

        // Wash setup: 3 dirt spots per ingredient (2 when there are 4 or more), scattered around its center.
        int n = ing.size();
        // The spot count per ingredient sets the clean denominator: 3 ingredients give 9 spots, 4
        // give 8.
        int spots = n >= 4 ? 2 : 3;
        dirt = new float[n][spots];
        spotDx = new float[n][spots];
        spotDy = new float[n][spots];
        spotR = new float[n][spots];
        ingClean = new boolean[n];
        ingCleanNs = new long[n];
        for (int i = 0; i < n; i++) for (int k = 0; k < spots; k++) {
            dirt[i][k] = 1f;
            // Each spot gets its own sector of the circle and, for nextFloat values in 0..1, sits
            // in the first 60% of it. With 3 spots, spot k lies between k · 120° and k · 120° +
            // 72°.
            double a = (k + rng.nextFloat() * 0.6f) * Math.PI * 2 / spots;
            // Distance from the ingredient center is 4 to 9 px; the vertical offset is flattened
            // to 85% below.
            float r = 4f + rng.nextFloat() * 5f;
            spotDx[i][k] = (float) Math.cos(a) * r;
            spotDy[i][k] = (float) Math.sin(a) * r * 0.85f;
            // Spot radius is 3.5 to 5.5 px; stepWash adds 9 px to it for the scrub reach.
            spotR[i][k] = 3.5f + rng.nextFloat() * 2f;
            // Every spot starts at dirt 1, so this ends equal to the spot count.
            dirtTotal0 += 1f;
        }

        // Cut setup: total cuts by ingredient count, spread evenly over the ingredients.
        this.cutsTotal = hasCut ? GwMinigameS2C.cuts(n) : 0;
        // Keeps at least one slot even with no ingredients, so cutsPer[0] is always valid for the
        // lookups in tryCut and renderCut.
        this.cutsPer = new int[Math.max(1, n)];
        int nn = Math.max(1, n);
        // The remainder goes to the first ingredients. Example: 7 cuts over 3 ingredients give 3,
        // 2, 2; with no ingredients every cut lands in the single slot.
        for (int i = 0; i < nn; i++) cutsPer[i] = cutsTotal / nn + (i < cutsTotal % nn ? 1 : 0);
        // One quality per planned cut; an entry stays 0 until a cut writes it.
        this.cutQ = new float[cutsTotal];
        this.sweetHalf = Mth.m_14179_(diff, 0.12f, 0.07f);
        this.markerPeriod = Mth.m_14179_(diff, 26f, 15f);
        newSweet();

        // Cook setup: zone width from the bar size, drift speed from difficulty.
        this.zoneW = Mth.m_14036_(msg.barSize, 0.08f, 0.60f);
        // Per-tick limit on how far the zone center moves: 0.004 at diff 0 and 0.014 at diff 1, so
        // crossing the whole bar takes at least about 71 ticks at top difficulty.
        this.zoneSpeed = 0.004f + 0.010f * diff;
        this.total = msg.cookTicks();
        this.centerTarget = newCenter();
        // Same 30 to 50 tick range as the retarget in stepFire.
        this.centerTimer = 30 + rng.nextInt(21);

        // Start at the first stage the order actually includes.
        this.stage = hasWash ? WASH : hasCut ? CUT : FIRE;
        // Must follow the total assignment above, since setupFire lays the beats out across total.
        if (stage == FIRE) setupFire();
    }

    @Override
    protected void onOpened() {
        sound(stage == FIRE ? SoundEvents.f_11784_ : SoundEvents.f_11940_, 1f, 0.7f);
        MinigameFx.cookStart(dishId, oven);
        MinigameFx.cookStage(stage);
    }

    @Override
    protected int starsFor(int score, boolean perfect) {
        // A perfect run reaches the top tier from 820 instead of 940.
        if (score >= 940 || perfect && score >= 820) return 3;
        if (score >= 820) return 2;
        if (score >= 650) return 1;
        return 0;
    }

    // ---- Station + dish helpers ---------------------------------------------

    /**
     * Whether the player cooks at an oven-tier station: scans the blocks around the client player for the nearest
     * {@link GwStationBlock}; falls back to the dish's own tier.
     */
    private static boolean detectOven(String dishId) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && mc.f_91074_ != null) {
            BlockPos base = mc.f_91074_.m_20183_();
            double best = Double.MAX_VALUE;
            Boolean found = null;
            // Scans an 11 × 7 × 11 box (847 blocks) around the player's block, once, from the
            // constructor.
            for (int dx = -5; dx <= 5; dx++) for (int dy = -3; dy <= 3; dy++) for (int dz = -5; dz <= 5; dz++) {
                BlockPos p = new BlockPos(base.m_123341_() + dx, base.m_123342_() + dy, base.m_123343_() + dz);
                Block b = mc.f_91073_.m_8055_(p).m_60734_();
                // Stations with a negative tier are ignored.
                if (b instanceof GwStationBlock sb && sb.kind().tier() >= 0) {
                    double d = dx * dx + dy * dy + dz * dz;
                    // Nearest by squared distance; on a tie the first block scanned wins.
                    if (d < best) {
                        best = d;
                        found = sb.kind().tier() >= 1;
                    }
                }
            }
            // The nearest station decides even when its tier is below 1; the dish tier is used
            // only when no station is found or the level or player is absent.
            if (found != null) return found;
        }
        GwCatalog.DishDef def = GwCatalog.dish(dishId);
        // A dish without a catalog entry counts as not oven.
        return def != null && def.tier() >= 1;
    }

    /** Liquid dishes cook in the pot; everything else in a pan. */
    private static boolean isPotDish(String dishId) {
        // Whole-word test on the underscore-separated parts, so a word inside a longer word does not match.
        for (String part : dishId.split("_")) for (String w : POT_WORDS) if (part.equals(w)) return true;
        return false;
    }

    /** The liquid the pot is filled with, by dish name (ARGB). */
    private static int liquidColor(String dishId) {
        // The first match in this order wins; broth is a pot word but has no entry here and gets
        // the default.
        if (dishId.contains("soup")) return -9647282;
        if (dishId.contains("stew")) return -4692694;
        if (dishId.contains("ramen")) return -1527734;
        if (dishId.contains("curry")) return -2064353;
        if (dishId.contains("tea")) return -5715888;
        if (dishId.contains("tonic")) return -2076550;
        if (dishId.contains("pudding")) return -1646432;
        return -3628960; // neutral stock
    }

    private static final String[] POT_WORDS = {"soup", "stew", "ramen", "curry", "tea", "tonic", "pudding", "broth"};

    /** Little integer hash — stable scatter that doesn't shimmer between frames. */
    private static int hash(int i) {
        // Multiply and xor-shift mixing, so neighbouring inputs give unrelated outputs.
        int h = i * 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA77;
        h ^= h >>> 13;
        // Masking the sign bit keeps results non-negative, so callers can use hash(..) % n
        // directly as an offset in 0..n-1.
        return h & 0x7fffffff;
    }

    @Override
    protected String kindId() {
        return "cook";
    }

    // ---- Shared flow --------------------------------------------------------

    /** Close out the live stage: record its quality, then advance — or, after cook, settle the whole run. */
    private void endStage() {
        switch (stage) {
            case WASH -> {
                washScore = clean;
                // Any leftover dirt costs the perfect; the per-ingredient snap to 0 in stepWash
                // lets a fully scrubbed basin reach exactly 1.
                washPerfect = clean >= 0.999f;
                goTo(hasCut ? CUT : FIRE);
            }
            case CUT -> {
                float sum = 0;
                // A timed-out stage leaves unwritten entries at 0, which both lower the average
                // and fail the q < 1 test, so a perfect cut stage needs every cut made and every
                // cut perfect.
                boolean all = cutsDone >= cutsTotal;
                for (float q : cutQ) {
                    sum += q;
                    if (q < 1f) all = false;
                }
                // Averaged over all planned cuts, not only the ones made. Example: 6 cuts with 4
                // perfect, 1 half and 1 miss give 4.5 / 6 = 0.75. With zero cuts the score is 1
                // instead of a division by zero.
                cutScore = cutsTotal == 0 ? 1f : sum / cutsTotal;
                cutPerfect = all;
                goTo(FIRE);
            }
            default -> {
                // Zone time is measured against the full cook length, and max(1, …) keeps a zero
                // length from dividing by zero. Example: 300 of 400 ticks in zone and 4 of 5 stirs
                // give 0.7 · 0.75 + 0.3 · 0.8 = 0.765.
                float zoneFrac = (float) inZone / Math.max(1, total);
                float stirFrac = stirAt.length == 0 ? 1f : (float) hits / stirAt.length;
                fireScore = 0.7f * zoneFrac + 0.3f * stirFrac;
                // Perfect fire needs every beat hit and at least 90% of the ticks in zone; with no
                // beats, 0 hits equals 0 beats, so only the zone rule applies.
                firePerfect = hits == stirAt.length && zoneFrac >= 0.9f;

                // Fire always counts with weight 0.6; wash and cut add theirs only when present,
                // and dividing by wsum rescales to 1000. Example: fire 0.8 and cut 0.75 without
                // wash give (0.48 + 0.1875) / 0.85 ≈ 0.785, so 785.
                float wsum = 0.6f, acc = 0.6f * fireScore;
                if (hasWash) {
                    wsum += 0.15f;
                    acc += 0.15f * washScore;
                }
                if (hasCut) {
                    wsum += 0.25f;
                    acc += 0.25f * cutScore;
                }
                int s = Math.round(1000f * acc / wsum);
                boolean perfect = firePerfect
                        && (!hasWash || washPerfect)
                        && (!hasCut || cutPerfect);
                // Turns both FX loops off before the run closes, since step() skips its own
                // syncHooks once finished.
                syncHooks(false);
                finish(true, s, perfect);
            }
        }
    }

    private void goTo(int next) {
        stage = next;
        // Each new stage restarts the countdown, the tick counter that beats and limits count
        // against, and the slide-in and banner timer.
        lead = LEAD_TICKS;
        stageTick = 0;
        stageNs = System.nanoTime();
        // Beats must exist before the first fire tick; stageTick was reset above, so beat ticks
        // count from the start of the fire stage.
        if (next == FIRE) setupFire();
        // Forces both loops off across the stage change; step() turns them back on after the
        // countdown.
        syncHooks(false);
        MinigameFx.cookStage(next);
        sound((SoundEvent) SoundEvents.f_12211_.m_203334_(), next == FIRE ? 0.9f : 1.2f, 0.6f);
        if (next == FIRE) sound(SoundEvents.f_11874_, 1.4f, 0.35f); // the heat kicks on
    }

    /** Lay the stir beats across the cook time (starting ~12% in) with timing jitter. */
    private void setupFire() {
        int steps = Mth.m_14045_(msg.behavior, 0, 12);
        // At most one beat per 26 ticks of cook time beyond the first 30: a 200-tick cook allows 6
        // beats, and anything under 56 ticks allows none.
        int maxSteps = Math.max(0, (total - 30) / 26);
        steps = Math.min(steps, maxSteps); // keep a playable gap between beats
        stirAt = new int[steps];
        stirHit = new boolean[steps];
        stirMissed = new boolean[steps];
        // The first beat comes no earlier than tick 10 or 12% of the cook, and the last window
        // must close 6 ticks before the end. Example: total 200 gives start 24, end 174 and span
        // 150.
        int start = Math.max(10, Math.round(total * 0.12f));
        int end = total - STIR_WINDOW - 6;
        int span = Math.max(1, end - start);
        // Jitter stays under a third of the beat spacing, so neighbouring beats cannot swap order.
        // Example: span 150 with 6 beats gives jitter 8 against a spacing of 25.
        int jitter = steps == 0 ? 0 : Math.min(10, span / (steps * 3));
        for (int i = 0; i < steps; i++) {
            // Beats sit at the middle of equal slices; with the numbers above the first lands at
            // 24 + round(12.5) = 37 before jitter.
            int at = start + Math.round(span * (i + 0.5f) / steps);
            at += jitter > 0 ? rng.nextInt(jitter * 2 + 1) - jitter : 0;
            // The max keeps the upper bound at least start when a short cook puts end below start.
            stirAt[i] = Mth.m_14045_(at, start, Math.max(start, end));
        }
    }

    /** Edge-driven FX hooks: the scrub loop only while washing, the burner only while heating. */
    private void syncHooks(boolean allowed) {
        // The loops run only in the live stage, never during the countdown, and only while the
        // input is held.
        boolean wash = allowed && stage == WASH && lead == 0 && holding();
        boolean heat = allowed && stage == FIRE && lead == 0 && holding();
        // Calls the FX hook only on a change, so each loop starts and stops once instead of every
        // tick.
        if (wash != washHook) {
            washHook = wash;
            MinigameFx.cookWash(wash);
        }
        if (heat != heatHook) {
            heatHook = heat;
            MinigameFx.cookHeat(heat);
        }
    }

    // ---- Step ---------------------------------------------------------------

    @Override
    protected void step() {
        // Saved before the early return, so the render blend between old and new values holds
        // still during the countdown.
        cleanO = clean;
        heatO = heat;
        centerO = center;

        // Countdown lead-in — the stage's controls wake up at zero.
        if (lead > 0) {
            lead--;
            // Stage logic and stageTick stay frozen while the countdown runs.
            syncHooks(true);
            return;
        }

        switch (stage) {
            case WASH -> stepWash();
            case CUT -> stepCut();
            default -> stepFire();
        }
        // endStage may have finished the run this tick, and it already turned the hooks off.
        if (!finished) syncHooks(true);
    }

    private void stepWash() {
        // While held, spots near the cursor lose dirt; closer spots and faster movement clean more.
        boolean over = false;
        // mouseX below 0 means no cursor position has been recorded yet.
        if (holding() && mouseX >= 0) {
            // Base 0.025 per tick plus a travel bonus capped at 0.10, reached at about 17 px of
            // travel per tick. Example: 10 px of travel gives 0.085 at the spot center.
            float amount = 0.025f + Math.min(0.10f, scrubMove * 0.006f);
            float[] base = washBase();
            int n = ingredients.size();
            for (int i = 0; i < n; i++) {
                float ix = washIngredientX(base, i, n);
                float iy = base[2];
                boolean wasDirty = false, nowClean = true;
                for (int k = 0; k < dirt[i].length; k++) {
                    if (dirt[i][k] > 0) wasDirty = true;
                    float sx = ix + spotDx[i][k];
                    float sy = iy + spotDy[i][k];
                    // The scrub reach is the drawn spot radius plus 9 px.
                    float reach = spotR[i][k] + 9f;
                    float d = (float) Math.hypot(mouseX - sx, mouseY - sy);
                    if (d <= reach && dirt[i][k] > 0) {
                        over = true;
                        // The full amount applies at the spot center, falling to half at the edge
                        // of reach; a still cursor on a spot center clears dirt 1 in 40 ticks.
                        dirt[i][k] = Math.max(0, dirt[i][k]
                                - amount * (1.0f - 0.5f * (d / reach)));
                    }
                    // Below 0.02 counts as clean; those traces are zeroed once the whole
                    // ingredient completes.
                    if (dirt[i][k] > 0.02f) nowClean = false;
                }
                // ingClean limits the flare and the sound to one per ingredient.
                if (wasDirty && nowClean && !ingClean[i]) {
                    ingClean[i] = true;
                    ingCleanNs[i] = System.nanoTime();
                    // Ingredient finished — clear the leftover traces.
                    for (int k = 0; k < dirt[i].length; k++) dirt[i][k] = 0;
                    sound(SoundEvents.f_144243_, 1.6f, 0.8f);
                }
            }
        }
        overDirt = over;
        // Travel resets every tick, so each tick's bonus reflects only that tick's movement.
        scrubMove = 0; // travel consumed for this tick
        float sum = 0;
        for (float[] row : dirt) for (float d : row) sum += d;
        // dirtTotal0 is 0 only when there are no ingredients, and the meter then reads full.
        clean = dirtTotal0 <= 0 ? 1f : Mth.m_14036_(1f - sum / dirtTotal0, 0f, 1f);

        stageTick++;
        // Ends once clean (after at least 30 ticks) or on the 140-tick clock.
        if (clean >= 0.999f && stageTick >= 30 || stageTick >= 140) endStage();
    }

    /** Tracks the cursor and accumulates scrub travel while washing. */
    public void m_94757_(double x, double y) {
        // Travel counts only while scrubbing in the live wash stage; the first event merely
        // records a position.
        if (mouseX >= 0 && stage == WASH && lead == 0 && holding() && !finished) {
            scrubMove += (float) Math.hypot(x - mouseX, y - mouseY);
        }
        mouseX = (float) x;
        mouseY = (float) y;
    }

    private void newSweet() {
        sweetCenter = 0.2f + rng.nextFloat() * 0.6f;
    }

    /** Marker position in 0..1 — triangle sweep, so the rhythm is learnable. */
    private float marker(float t) {
        // Triangle wave over two periods: with markerPeriod 20, t 5 gives 0.25, t 25 gives 0.75
        // and t 40 is back at 0.
        float ph = (t / markerPeriod) % 2f;
        return ph < 1f ? ph : 2f - ph;
    }

    private void stepCut() {
        // cutFinishTick is taken on the first tick after the last cut; stageTick keeps counting,
        // so the stage ends 10 ticks later.
        if (cutsDone >= cutsTotal) {
            if (cutFinishTick < 0) cutFinishTick = stageTick;
            // Short pause so the last cut reads, then advance.
            if (stageTick - cutFinishTick >= 10) {
                endStage();
                return;
            }
        }
        stageTick++;
        // The 180-tick limit must match the timer bar in renderFooter.
        if (stageTick >= 180 && stage == CUT) endStage(); // time limit
    }

    /** Click the knife: score by sweet-spot proximity, then advance to the next ingredient when due. */
    private void tryCut() {
        if (stage != CUT || lead > 0 || finished) return;
        if (cutsDone >= cutsTotal) return;
        // Debounce: at most one cut every 6 ticks.
        if (stageTick - lastCutTick < 6) return;

        // Samples the marker with the partial tick of the last frame, so the score matches where
        // gaugeCut drew the marker at the click rather than where it stood at the start of the
        // tick.
        float m = marker(stageTick + lastPartial);
        float d = Math.abs(m - sweetCenter);
        // Three bands around the sweet spot: within sweetHalf is perfect, within 2.2 × sweetHalf
        // is half, and anything further is a miss. Example: sweetHalf 0.1 scores d 0.08 as 1, 0.2
        // as 0.5 and 0.25 as 0.
        float q = d <= sweetHalf ? 1f : d <= sweetHalf * 2.2f ? 0.5f : 0f;
        // The guard above keeps cutsDone below cutsTotal, so this write stays inside cutQ.
        cutQ[cutsDone++] = q;
        lastCutTick = stageTick;
        lastCutNs = System.nanoTime();
        lastCutQuality = q;
        lastCutMarker = m;
        cutsOnThis++;

        MinigameFx.cookCut(q >= 1f);
        sound(SoundEvents.f_11838_, q >= 1f ? 1.3f : q > 0 ? 1.0f : 0.7f, 0.9f);
        if (q >= 1f) {
            // Pitch climbs with each cut.
            sound((SoundEvent) SoundEvents.f_12216_.m_203334_(), 1.5f + 0.1f * cutsDone, 0.45f);
        } else if (q <= 0f) {
            sound((SoundEvent) SoundEvents.f_12209_.m_203334_(), 0.7f, 0.5f);
            shake = Math.max(shake, 2.5f);
        }

        // Advance to the next ingredient once this one has its share of cuts.
        int n = Math.max(1, ingredients.size());
        // Moves on only when this ingredient has its share, another ingredient follows and cuts
        // remain, so the final cut leaves the last ingredient on the board. The min keeps the
        // cutsPer index in range.
        if (cutsOnThis >= cutsPer[Math.min(ingIndex, cutsPer.length - 1)] && ingIndex < n - 1 && cutsDone < cutsTotal) {
            prevIng = ingIndex;
            ingIndex++;
            cutsOnThis = 0;
            ingSwapNs = System.nanoTime();
            for (int i = 0; i < sliceOff.length; i++) sliceOff[i] = 0;
        }
        // The sweet spot jumps after every click, hit or miss.
        newSweet();
    }

    @Override
    protected void onPrimaryPress() {
        if (stage == CUT) tryCut();
    }

    private float newCenter() {
        float half = zoneW / 2f;
        // Keeps the whole zone inside the bar: zoneW 0.3 puts the center between 0.15 and 0.85.
        return half + rng.nextFloat() * (1f - 2f * half);
    }

    /**
     * Returns the earliest unresolved beat whose window is open; each beat stays open for
     * STIR_WINDOW ticks from its start.
     */
    private int activeStir() {
        for (int i = 0; i < stirAt.length; i++) {
            if (!stirHit[i] && !stirMissed[i]
                    && stageTick >= stirAt[i] && stageTick < stirAt[i] + STIR_WINDOW) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void action() {
        if (stage == CUT) {
            tryCut();
            return;
        }
        // The stir FX plays on any press in the live fire stage, even off-beat.
        if (stage != FIRE || lead > 0) return;

        MinigameFx.cookStir();
        int i = activeStir();
        if (i < 0) return; // stray stir outside a beat — harmless
        stirHit[i] = true;
        hits++;
        lastHitTick = stageTick;
        stirNs = System.nanoTime();
        sound(SoundEvents.f_144243_, 1.5f, 0.9f);
    }

    private void stepFire() {
        // The target center wanders toward a new random target every 30..50 ticks.
        if (--centerTimer <= 0) {
            centerTarget = newCenter();
            centerTimer = 30 + rng.nextInt(21);
        }
        float d = centerTarget - center;
        // The center steps toward its target by at most zoneSpeed per tick.
        center += Mth.m_14036_(d, -zoneSpeed, zoneSpeed);
        // Holding heats up with damping, releasing cools at a constant rate.
        heat += holding() ? 0.022f * (1f - heat * 0.3f) : -0.016f;
        // Adds up to ±0.002 per tick at diff 1 and nothing at diff 0.
        heat += (rng.nextFloat() - 0.5f) * 0.004f * diff; // difficulty jitter
        heat = Mth.m_14036_(heat, 0f, 1f);

        // The same in-zone test runs on interpolated values in renderFire, gaugeFire and
        // renderPrompt; keep all four in step.
        boolean in = Math.abs(heat - center) <= zoneW / 2f;
        if (in) {
            inZone++;
        } else if (heat > center) {
            shake = Math.max(shake, 0.8f); // gentle wobble while scorching
        }

        // Stir beats: expire missed windows, cue arrivals.
        for (int i = 0; i < stirAt.length; i++) {
            // A beat at tick 100 is open for ticks 100..119 and counts as missed at tick 120.
            if (!stirHit[i] && !stirMissed[i] && stageTick >= stirAt[i] + STIR_WINDOW) {
                stirMissed[i] = true;
                lastMissTick = stageTick;
                shake = 3f;
                sound(SoundEvents.f_11937_, 1.2f, 0.5f);
            }
            if (stageTick == stirAt[i]) {
                sound((SoundEvent) SoundEvents.f_12210_.m_203334_(), 1.6f, 0.6f); // stir moment
            }
        }

        // Ambience plays every 30 live ticks, starting at stageTick 0.
        if (stageTick % 30 == 0) {
            sound(in ? SoundEvents.f_11773_ : SoundEvents.f_11784_, 1f, 0.35f);
        }
        stageTick++;
        // inZone grows at most once per tick, so zoneFrac in endStage never exceeds 1.
        if (stageTick >= total) endStage();
    }

    @Override
    protected void onEnded(boolean completed) {
        syncHooks(false);
        // -1 for a ruined or aborted dish, 4 for perfect, otherwise the star count.
        int q = completed && score >= 300 ? (perfect ? 4 : starsFor(score, false)) : -1;
        MinigameFx.cookEnd(q);
    }

    @Override
    protected void onFinish() {
        if (score >= 700) sound(perfect ? SoundEvents.f_12496_ : SoundEvents.f_12275_,
                1.3f, 0.7f);
        else if (score < 450) {
            sound(SoundEvents.f_11937_, 0.8f, 0.7f);
            shake = 3f;
        } else sound(SoundEvents.f_12275_, 1.1f, 0.5f);
    }

    // ---- Rendering ----------------------------------------------------------

    private int[] layout() {
        int h = Mth.m_14045_(Math.round(f_96544_ * 0.7f), 236, 300);
        return panelRect(244, h);
    }

    /** Scene rect inside the panel: everything between the prompt row and the gauge. */
    private static int[] sceneRect(int x, int y, int w, int h) {
        // These rows repeat the ones computed in m_88315_; both must change together or the scene
        // overlaps the gauge. Example: y 0 and h 260 give top 25, gaugeY 190, a scene y of 59 and
        // a height of 127.
        int top = y + 25, bottom = y + h - 8;
        int hintY = bottom - 11, barY = hintY - 10, statsY = barY - 11;
        int gaugeY = statsY - 30;
        int sy = top + 34; // stepper + prompt row above the scene
        return new int[]{x + 10, sy, w - 20, Math.max(40, gaugeY - 4 - sy)};
    }

    /** The wash row in logical coords: center x, usable width, ingredient y. */
    private float[] washBase() {
        // Built from the unslid, unshaken layout so the tick-side hit test in stepWash sees stable
        // positions; renderWash adds the slide, shake and enter offsets back through shiftX and
        // shiftY.
        int[] l = layout();
        int[] sc = sceneRect(l[0], l[1], l[2], l[3]);
        // The water surface and basin bottom mirror by0 + 7 and by1 in renderWash.
        float wy = sc[1] + sc[3] * 0.36f + 7f; // water surface
        float iy = wy + (sc[1] + sc[3] - 5 - wy) / 2f - 1f; // halfway down the basin
        return new float[]{sc[0] + sc[2] / 2f, sc[2] - 44f, iy};
    }

    private static float washIngredientX(float[] base, int i, int n) {
        // Spacing is capped at 46 px and shrunk to fit the row. Example: 160 px for 4 ingredients
        // gives 40 px, so the centers sit at −60, −20, 20 and 60 from the middle.
        float spacing = Math.min(46f, base[1] / Math.max(1, n));
        return base[0] + (i - (n - 1) / 2f) * spacing;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime();
        // dt is 0 on the first frame and capped at 0.1 s, so a stalled frame doesn't dump a burst
        // of particles or race the timers.
        float dt = lastFrameNs == 0 ? 0 : Math.min(0.1f, (now - lastFrameNs) / 1e9f);
        lastFrameNs = now;
        // Kept for tryCut, which scores clicks against the marker as last drawn.
        lastPartial = partialTick;
        // Seeds the cursor from the first frame when no move event has arrived yet.
        if (this.mouseX < 0) {
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }
        float s = seconds();
        Font f = f_96547_;
        int[] l = layout();
        int slide = Math.round(slideOffset());
        int x = l[0] + slide + shakeX(), y = l[1] + shakeY();
        int w = l[2], h = l[3];
        renderBackdrop(g, l[0] + slide);

        Component tag = Component.m_237115_(oven ? "evsatec.gw.ui.cook.station.oven"
                : "evsatec.gw.ui.cook.station.campfire");
        renderFrame(g, x, y, w, h, -24765, -42435, msg.icon, msg.title, tag, oven ? -8396545 : -18355);

        // Once finished, values are drawn at their final state.
        float pt = finished ? 1f : partialTick;
        int x0 = x + 10, x1 = x + w - 10;
        int top = y + 25, bottom = y + h - 8;
        int hintY = bottom - 11, barY = hintY - 10, statsY = barY - 11;
        int gaugeY = statsY - 30;
        int[] sc = sceneRect(x, y, w, h);

        renderStepper(g, f, x0, x1, top, s);
        renderPrompt(g, f, x0, x1, top + 16, pt, s);

        // ---- SCENE ----
        // Each stage slides in from the right.
        float since = (now - stageNs) / 1e9f;
        // The scene starts 26 px to the right and eases in over 0.35 s.
        int enter = Math.round((1f - MinigameArt.easeOutCubic(since / 0.35f)) * 26f);
        scene.update();
        MinigameArt.batch(g, () -> {
            MinigameArt.round(g, sc[0] - 2, sc[1] - 2, sc[2] + 4, sc[3] + 4, 3, -16381937);
            MinigameArt.roundOutline(g, sc[0] - 2, sc[1] - 2, sc[2] + 4, sc[3] + 4, 1895807053);
        });
        g.m_280588_(sc[0], sc[1], sc[0] + sc[2], sc[1] + sc[3]);
        switch (stage) {
            case WASH -> renderWash(g, sc[0] + enter, sc[1], sc[2], sc[3], s, dt, mouseX, mouseY);
            case CUT -> renderCut(g, sc[0] + enter, sc[1], sc[2], sc[3], s, dt);
            default -> renderFire(g, sc[0] + enter, sc[1], sc[2], sc[3], s, dt, pt, since);
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 250);
        scene.render(g);
        g.m_280168_().m_85849_();
        if (lead > 0 && !finished) renderBanner(g, f, sc[0] + sc[2] / 2f, sc[1] + sc[3] / 2f, since);
        g.m_280618_();

        // ---- GAUGE ----
        switch (stage) {
            case WASH -> gaugeWash(g, f, x0, x1, gaugeY, pt, s);
            case CUT -> gaugeCut(g, f, x0, x1, gaugeY, pt, s);
            default -> gaugeFire(g, f, x0, x1, gaugeY, pt, s);
        }
        renderFooter(g, f, x0, x1, statsY, barY, hintY, pt, s);

        if (finished) {
            float rs = resultSeconds();
            int q = starsFor(score, perfect);
            boolean success = score >= 300;
            // Result tiers: under 300 ruined, then perfect, 900 great, 700 good and 450 ok; scores
            // from 300 to 449 without a perfect read burnt.
            String key = score < 300 ? "ruined" : perfect ? "perfect"
                    : score >= 900 ? "great" : score >= 700 ? "good" : score >= 450 ? "ok" : "burnt";
            int color = score >= 700 ? perfect ? -10934 : -8586126 : score >= 450 ? -10934 : -42406;
            int fill = perfect ? -18355 : GwCatalog.qualityColor(q);
            Component label = success ? Component.m_237115_(GwCatalog.qualityKey(q))
                    : Component.m_237115_("evsatec.gw.ui.cook.burnt_sub");
            MinigameReveal.Info info = new MinigameReveal.Info(success, msg.icon,
                    Component.m_237115_("evsatec.gw.ui.cook.result." + key), color,
                    msg.icon.m_41619_() ? Component.m_237119_() : msg.icon.m_41786_(), label,
                    success ? fill : -7697760, fill, success ? q + 1 : 0, score < 450);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 260);
            reveal.render(g, f, fx, info, rs, x, y, w, h, foodX, foodY, 0);
            renderContinue(g, x + w / 2, y + h - 14);
            g.m_280168_().m_85849_();
        }

        renderFx(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** Stage stepper: finished stages show ✓, the active one glows in its accent, upcoming ones are dim. */
    private void renderStepper(GuiGraphics g, Font f, int x0, int x1, int y, float s) {
        int x = x0;
        for (int st = 0; st <= 2; st++) {
            // Stages the order lacks are left out of the stepper.
            if (st == WASH && !hasWash || st == CUT && !hasCut) continue;
            // Relies on WASH < CUT < FIRE matching the play order.
            boolean done = st < stage || finished;
            boolean now = st == stage && !finished;
            Component name = Component.m_237115_("evsatec.gw.ui.cook.stage." + st);
            int cw = f.m_92852_(name) + 19;
            int accent = st == WASH ? -8396545 : st == CUT ? -1511688 : -24765;
            int bg = now ? MinigameArt.alpha(accent, 0.22f + 0.10f * MinigameArt.pulse(s, 1f))
                    : done ? 1345497170 : 1074794520;
            int border = now ? accent : done ? -8586126 : 1090519039;
            int fx0 = x;
            MinigameArt.batch(g, () -> {
                MinigameArt.round(g, fx0, y, cw, 12, 3, bg);
                MinigameArt.roundOutline(g, fx0, y, cw, 12, border);
            });
            if (done) MinigameArt.sprite(g, MinigameArt.CHECK, x + 7.5f, y + 6f, 1f, 0, -8586126);
            else if (st == WASH) MinigameArt.sprite(g, MinigameArt.DROP, x + 7.5f, y + 6f, 1f, 0, -8396545);
            else if (st == CUT) MinigameArt.sprite(g, MinigameArt.KNIFE_ICON, x + 7.5f, y + 6f, 1f, 0, -1);
            else MinigameArt.sprite(g, MinigameArt.FLAME[(int) (s * 8) % 3], x + 7.5f, y + 5.5f, 0.55f, 0, -24765);
            g.m_280614_(f, name, x + 14, y + 2, now ? -1 : done ? -4656976 : -7697760, false);
            x += cw + 4;
            // A separator follows every shown stage but the last; fire is always shown and always
            // last.
            if (st != FIRE) {
                g.m_280056_(f, "\u203a", x - 3, y + 2, 1627389951, false);
                x += 4;
            }
        }
        // Speed bonus badge, right-aligned when it fits.
        if (msg.speed > 1.005f) {
            // Example: speed 1.25 shows 25. The badge is skipped when it would crowd the stage
            // pills.
            int pct = Math.round((msg.speed - 1f) * 100f);
            Component bonus = Component.m_237110_("evsatec.gw.ui.cook.speed", new Object[]{pct});
            int bw = f.m_92852_(bonus) + 8;
            if (x1 - bw > x + 4) {
                int bx = x1 - bw;
                MinigameArt.round(g, bx, y, bw, 12, 3, 1090500685);
                MinigameArt.roundOutline(g, bx, y, bw, 12, -1056982963);
                g.m_280614_(f, bonus, bx + 4, y + 2, -11654, false);
            }
        }
    }

    /** The centered cue line above the scene — the stage goal, or feedback on the last action. */
    private void renderPrompt(GuiGraphics g, Font f, int x0, int x1, int y, float pt, float s) {
        int cx = (x0 + x1) / 2;
        long now = System.nanoTime();
        if (finished || lead > 0) return;

        if (stage == WASH) {
            int cleanNow = 0;
            for (boolean b : ingClean) if (b) cleanNow++;
            long lastClean = 0;
            // Newest clean time across the ingredients; 0 means none has finished yet.
            for (long t : ingCleanNs) lastClean = Math.max(lastClean, t);
            float sinceClean = (now - lastClean) / 1e9f;
            if (lastClean != 0 && sinceClean < 0.7f) {
                float k = MinigameArt.easeOutBack(sinceClean / 0.3f);
                MinigameArt.bigText(g, f, GalaxyUi.bold(Component.m_237115_("evsatec.gw.ui.cook.washed")),
                        cx, y + 7, 0.8f + 0.3f * k, -8396545);
            } else {
                GalaxyUi.centered(g, Component.m_237115_(overDirt && holding()
                        ? "evsatec.gw.ui.cook.scrubbing" : "evsatec.gw.ui.cook.wash_tip"), cx, y + 3,
                        overDirt && holding() ? -4198401 : -7697760);
            }
        } else if (stage == CUT) {
            float since = (now - lastCutNs) / 1e9f;
            if (lastCutQuality >= 0 && since < 0.65f) {
                String k = lastCutQuality >= 1f ? "perfect" : lastCutQuality > 0 ? "good" : "bad";
                int c = lastCutQuality >= 1f ? -10934 : lastCutQuality > 0 ? -8586126 : -42406;
                float pop = MinigameArt.easeOutBack(since / 0.25f);
                MinigameArt.bigText(g, f, GalaxyUi.bold(Component.m_237115_("evsatec.gw.ui.cook.cut." + k)),
                        cx, y + 7, 0.8f + 0.35f * pop, MinigameArt.alpha(c, 1f - MinigameArt.clamp01((since - 0.45f) / 0.2f)));
            } else {
                GalaxyUi.centered(g, Component.m_237115_("evsatec.gw.ui.cook.cut_tip"), cx, y + 3, -7697760);
            }
        } else {
            int stir = activeStir();
            if (stir >= 0) {
                // Fraction of the stir window left. Example: 5 ticks in with partial 0 gives 0.75.
                float left = 1f - (stageTick - stirAt[stir] + pt) / (float) STIR_WINDOW;
                Component sc = GalaxyUi.bold(Component.m_237115_("evsatec.gw.ui.cook.stir"));
                Component key = Component.m_237113_("E");
                int sw = f.m_92852_(sc) + 36, sx = cx - sw / 2;
                float wob = (float) Math.sin(s * 22f) * 1.2f; // urgent little wiggle
                int glow = MinigameArt.alpha(-18355, 0.5f + 0.5f * MinigameArt.pulse(s, 3f));
                MinigameArt.glow(g, cx, y + 7, sw * 1.3f, MinigameArt.alpha(-24765, 0.35f));
                MinigameArt.batch(g, () -> {
                    MinigameArt.round(g, sx, y, sw, 15, 3, -533716976);
                    MinigameArt.roundOutline(g, sx, y, sw, 15, glow);
                });
                MinigameArt.sprite(g, MinigameArt.LADLE, sx + 9f, y + 7.5f + wob, 0.8f, -20f + wob * 8f, -1);
                g.m_280614_(f, sc, sx + 17, y + 3, -11654, true);
                MinigameArt.keycap(g, f, key, sx + sw - 15, y + 1, -18355, false);
                int lw = Math.round((sw - 4) * Mth.m_14036_(left, 0f, 1f));
                MinigameArt.batch(g, () -> g.m_280509_(sx + 2, y + 13, sx + 2 + lw, y + 14,
                        left < 0.35f ? -42435 : -18355));
            } else if (stageTick - lastHitTick < 14) {
                GalaxyUi.centered(g, GalaxyUi.bold(Component.m_237115_("evsatec.gw.ui.cook.stir_ok")),
                        cx, y + 3, -8586126);
            } else if (stageTick - lastMissTick < 14) {
                GalaxyUi.centered(g, GalaxyUi.bold(Component.m_237115_("evsatec.gw.ui.cook.stir_miss")),
                        cx, y + 3, -42406);
            } else {
                float heat = Mth.m_14179_(pt, heatO, this.heat);
                float center = Mth.m_14179_(pt, centerO, this.center);
                boolean in = Math.abs(heat - center) <= zoneW / 2f;
                boolean hot = !in && heat > center;
                String k = in ? "do_keep" : hot ? "do_cool" : "do_heat";
                int c = in ? -8586126 : hot ? MinigameArt.alpha(-42406, 0.75f + 0.25f * MinigameArt.pulse(s, 4f))
                        : -4198401;
                GalaxyUi.centered(g, Component.m_237115_("evsatec.gw.ui.cook." + k), cx, y + 3, c);
            }
        }
    }

    /** Big "GO" banner with a ray burst at each stage start. */
    private void renderBanner(GuiGraphics g, Font f, float cx, float cy, float since) {
        float k = MinigameArt.easeOutBack(since / 0.3f);
        // Fades out between 0.45 and 0.6 s after the stage start, then draws nothing.
        float out = 1f - MinigameArt.clamp01((since - 0.45f) / 0.15f);
        if (out <= 0) return;
        int accent = stage == WASH ? -8396545 : stage == CUT ? -854277 : -24765;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        MinigameArt.batch(g, () -> g.m_280509_(Math.round(cx - 200), Math.round(cy - 13), Math.round(cx + 200),
                Math.round(cy + 13), MinigameArt.alpha(-1073280750, out)));
        MinigameArt.soft(g, MinigameArt.RAYS, cx, cy, 120f * k, since * 30f, MinigameArt.alpha(accent, 0.35f * out));
        MinigameArt.bigText(g, f, GalaxyUi.bold(Component.m_237115_("evsatec.gw.ui.cook.go." + stage)), cx, cy,
                1.4f + 0.4f * (1f - k), MinigameArt.alpha(accent, out));
        g.m_280168_().m_85849_();
    }

    // ---- Wash scene ---------------------------------------------------------

    private void renderWash(GuiGraphics g, int sx, int sy, int sw, int sh, float s, float dt, int mouseX, int mouseY) {
        int bx0 = sx + 12, bx1 = sx + sw - 12;
        int by0 = sy + Math.round(sh * 0.36f), by1 = sy + sh - 5; // basin top → bottom
        int wy = by0 + 7; // water surface
        int spoutX = bx1 - 24;

        MinigameArt.batch(g, () -> {
            // Tiled wall above the basin.
            g.m_280024_(sx, sy, sx + sw, by0, -14932424, -14405048);
            for (int ty = sy + 2; ty < by0 - 2; ty += 10) {
                // Alternate rows shift by half a tile to form a brick pattern.
                int off = ((ty - sy) / 10 % 2 == 0) ? 0 : 7;
                for (int tx = sx - off; tx < sx + sw; tx += 14) {
                    int a0 = Math.max(sx, tx + 1), a1 = Math.min(sx + sw, tx + 14);
                    if (a1 <= a0) continue;
                    g.m_280509_(a0, ty, a1, ty + 9, ((tx / 14 + ty / 10) % 2 == 0) ? -14009774 : -13746088);
                    g.m_280509_(a0, ty, a1, ty + 1, 620756991); // highlight line along each tile's top
                }
            }
            // The tap.
            g.m_280509_(spoutX + 6, sy, spoutX + 11, sy + 9, -7496779); // neck
            g.m_280509_(spoutX + 6, sy, spoutX + 7, sy + 9, -3616032);
            g.m_280509_(spoutX - 3, sy + 7, spoutX + 11, sy + 12, -6641734); // faucet head
            g.m_280509_(spoutX - 3, sy + 7, spoutX + 11, sy + 8, -1643017);
            g.m_280509_(spoutX - 3, sy + 12, spoutX + 2, sy + 15, -9536884); // lip
            g.m_280509_(spoutX + 4, sy + 3, spoutX + 13, sy + 5, -42435); // knob

            // Basin.
            MinigameArt.round(g, bx0 - 3, by0 - 3, bx1 - bx0 + 6, by1 - by0 + 6, 3, -4668200);
            g.m_280509_(bx0 - 2, by0 - 3, bx1 + 2, by0 - 2, -1643017);
            MinigameArt.round(g, bx0, by0, bx1 - bx0, by1 - by0, 2, -12958632);
            g.m_280024_(bx0 + 1, wy, bx1 - 1, by1 - 1, -1068713752, -535147904); // water
            for (int xx = bx0 + 1; xx < bx1 - 1; xx++) { // surface catch light
                int yy = wy + Math.round((float) Math.sin(xx * 0.3f + s * 3f) * 1f);
                g.m_280509_(xx, yy, xx + 1, yy + 1, -1595474945);
            }
            // Water stream down from the spout.
            int top = sy + 15;
            g.m_280509_(spoutX - 2, top, spoutX + 1, wy, -1871656705);
            for (int k = 0; k < 4; k++) {
                // Four droplets, a quarter of the fall apart, loop from the spout down to the
                // surface.
                int py = top + (int) (((s * 90f) + k * (wy - top) / 4f) % Math.max(1, wy - top));
                g.m_280509_(spoutX - 1, py, spoutX, Math.min(wy, py + 4), -790168577);
            }
        });

        // Droplets and a ripple ring where the stream hits the water.
        rippleTimer -= dt;
        if (rippleTimer <= 0) {
            rippleTimer = 0.32f;
            rings.add(System.nanoTime());
            scene.emit(0, spoutX - 1, wy, (float) (Math.random() - 0.5) * 30f,
                    -30f, 140f, 0f, 0.35f, 1f, -790168577);
        }
        long now = System.nanoTime();
        // Rings live 0.8 s; older ones are dropped before drawing.
        rings.removeIf(t -> (now - t) / 1e9f > 0.8f);
        for (long t : rings) {
            float a = (now - t) / 1e9f / 0.8f;
            MinigameArt.softStretch(g, MinigameArt.RING, spoutX - 1, wy + 1, 8f + 26f * a, 3f + 7f * a,
                    MinigameArt.alpha(-1639425, (1f - a) * 0.8f));
        }

        // Ingredients bobbing in the water with their dirt spots; freshly cleaned ones flare.
        float[] base = washBase();
        int[] l = layout();
        int[] logical = sceneRect(l[0], l[1], l[2], l[3]);
        // Offset between the drawn scene origin and the logical one, so the drawn dirt spots line
        // up with the positions stepWash tests against.
        float shiftX = sx - logical[0];
        float shiftY = sy - logical[1];
        int n = ingredients.size();
        for (int i = 0; i < n; i++) {
            float ix = washIngredientX(base, i, n) + shiftX;
            float iy = base[2] + shiftY + (float) Math.sin(s * 2f + i * 1.3f) * 1.5f;
            float tilt = (float) Math.sin(s * 1.4f + i) * 6f;

            float since = (now - ingCleanNs[i]) / 1e9f;
            if (ingClean[i] && since < 0.9f) { // polish flare when an ingredient finishes
                MinigameArt.soft(g, MinigameArt.FLARE, ix, iy, 40f + 30f * since, since * 90f,
                        MinigameArt.alpha(-4198401, 1f - since / 0.9f));
            }

            var st = g.m_280168_();
            st.m_85836_();
            st.m_252880_(ix, iy, 0);
            st.m_252781_(Axis.f_252403_.m_252977_(tilt));
            st.m_85841_(2f, 2f, 1f);
            g.m_280480_(ingredients.get(i), -8, -8);
            st.m_85849_();

            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 200);
            int ii = i;
            float fix = ix, fiy = iy; // lambda capture
            MinigameArt.batch(g, () -> {
                for (int k = 0; k < dirt[ii].length; k++) {
                    float d = dirt[ii][k];
                    // Nearly clean spots are hidden.
                    if (d <= 0.01f) continue;
                    int cx = Math.round(fix + spotDx[ii][k]);
                    int cy = Math.round(fiy + spotDy[ii][k]);
                    // A spot shrinks toward 55% of its radius as it nears clean, never below 1 px.
                    int r = Math.max(1, Math.round(spotR[ii][k] * (0.55f + 0.45f * d)));
                    mud(g, cx, cy, r, d, ii * 7 + k);
                }
            });
            g.m_280168_().m_85849_();
        }

        // Drifting foam streaks on the water.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 200);
        MinigameArt.batch(g, () -> {
            for (int k = 0; k < 3; k++) {
                int yy = wy + 9 + k * 13;
                if (yy >= by1 - 4) break;
                for (int xx = bx0 + 3 + Math.floorMod(Math.round(s * 12f) + k * 5, 11); xx < bx1 - 6; xx += 11) {
                    int y2 = yy + Math.round((float) Math.sin(xx * 0.21f + s * 2.2f + k) * 2f);
                    g.m_280509_(xx, y2, xx + 4, y2 + 1, 619117567);
                }
            }
        });
        g.m_280168_().m_85849_();

        // Sponge at the cursor; it wobbles while scrubbing and throws suds and mud over dirty spots.
        boolean inside = mouseX >= sx && mouseX < sx + sw && mouseY >= sy && mouseY < sy + sh;
        if (inside && !finished) {
            boolean scrub = holding() && lead == 0;
            float wob = scrub ? (float) Math.sin(s * 30f) * 12f : 0f;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 320);
            MinigameArt.sprite(g, MinigameArt.SPONGE, mouseX, mouseY, 1.3f, wob, -1);
            g.m_280168_().m_85849_();
            if (scrub && overDirt) {
                scrubSoundTimer -= dt;
                if (scrubSoundTimer <= 0) {
                    scrubSoundTimer = 0.22f;
                    sound(SoundEvents.f_11773_, 1.2f + (float) Math.random() * 0.5f, 0.35f);
                }
                // Emission chance scales with frame time, so the rates hold at about 30, 8 and 16
                // per second whatever the frame rate.
                if (Math.random() < dt * 30) {
                    scene.emit(3, mouseX + (float) (Math.random() - 0.5) * 10f,
                            mouseY + (float) (Math.random() - 0.5) * 6f, (float) (Math.random() - 0.5) * 20f, -10f,
                            0f, 1f, 0.6f, 10f + (float) Math.random() * 6f, -520093697);
                    scene.emit(2, mouseX + (float) (Math.random() - 0.5) * 12f, mouseY,
                            (float) (Math.random() - 0.5) * 16f, -24f - (float) Math.random() * 20f, -8f, 0.5f,
                            0.8f, 0.7f, -922746881);
                }
                if (Math.random() < dt * 8) {
                    scene.emit(4, mouseX, mouseY, (float) (Math.random() - 0.5) * 70f,
                            -50f - (float) Math.random() * 40f, 260f, 0f, 0.6f, 0.8f, -4198401);
                }
                if (Math.random() < dt * 16) { // mud flecks
                    scene.emit(0, mouseX + (float) (Math.random() - 0.5) * 10f,
                            mouseY + (float) (Math.random() - 0.5) * 6f, (float) (Math.random() - 0.5) * 24f, 8f,
                            90f, 0.6f, 0.7f, 1.5f, Math.random() < 0.5 ? -11650264 : -9743818);
                }
            }
        }
    }

    /** One mud spot (logical px), faded by its dirt level; the extra flecks are placed by a stable hash. */
    private static void mud(GuiGraphics g, int cx, int cy, int r, float d, int seed) {
        int rim = MinigameArt.alpha(-14543090, 0.9f * d);
        int body = MinigameArt.alpha(-11650264, 0.95f * d);
        int speck = MinigameArt.alpha(-5731224, d);
        MinigameArt.round(g, cx - r - 1, cy - r, r * 2 + 2, r * 2 + 1, Math.min(3, r), rim);
        MinigameArt.round(g, cx - r, cy - r + 1, r * 2, r * 2 - 1, Math.min(3, r - 1), body);
        // Seed-stable bits pick which sides the extra flecks sit on, so they don't jump between
        // frames.
        int h = hash(seed);
        if (r >= 3) {
            int ox = (h & 1) == 0 ? r + 1 : -r - 3, oy = (h >> 1 & 1) == 0 ? -r + 1 : r - 3;
            g.m_280509_(cx + ox, cy + oy, cx + ox + 2, cy + oy + 2, rim);
            int dx = (h >> 2 & 1) == 0 ? -1 : 1;
            g.m_280509_(cx + dx, cy + r, cx + dx + 1, cy + r + 2, rim);
        }
        g.m_280509_(cx - 1, cy - 1, cx, cy, speck);
        g.m_280509_(cx + 1, cy + 1, cx + 2, cy + 2, speck);
    }

    // ---- Cut scene (cutting board + progressive slices) ---------------------

    /** Where each finished ingredient's pile sits in the bowl (offsets from the bowl center). */
    private static final float[] PILE_X = {-9f, 9f, 0f};
    private static final float[] PILE_Y = {0f, 1f, -5f};
    /** Knife sprite scale. */
    private static final float KNIFE_SCALE = 1.4f;

    /** One particle burst per cut — re-armed once the chop animation ends. */
    private boolean cutBurstDone;

    /** Pot half-width and rim ellipse height in logical px. */
    private static final int POT_HALF = 30;
    private static final int POT_RY = 6;
    /** Pot front-face drop (px below the rim). */
    private static final int POT_DEPTH = 20;

    /** One-shot splash when the ingredients drop into the pot. */
    private boolean splashDone;

    private void renderCut(GuiGraphics g, int sx, int sy, int sw, int sh, float s, float dt) {
        int bx0 = sx + 10, bx1 = sx + sw - 10, by0 = sy + 8, by1 = sy + sh - 6;
        // 32 is the 8 px icon half-width times the scale 4 passed to drawSliced below.
        float half = 32; // half-width of the ingredient drawn at 4x
        int cx = Math.round(bx0 + (bx1 - bx0) * 0.38f), cy = Math.round(by0 + (by1 - by0) * 0.58f);
        int bowlX = Math.round(bx0 + (bx1 - bx0) * 0.83f), bowlY = Math.min(by1 - 20, cy + 10);

        // Counter, cutting board and the back of the bowl.
        MinigameArt.batch(g, () -> {
            g.m_280024_(sx, sy, sx + sw, sy + sh, -12966380, -14412278);
            for (int yy = sy + 3; yy < sy + sh; yy += 6) { // grain streaks
                int wav = Math.round((float) Math.sin(yy * 0.7f) * 3f);
                g.m_280509_(sx, yy, sx + sw / 2 + wav, yy + 1, 402653184);
                g.m_280509_(sx + sw / 2 + 20 + wav, yy + 2, sx + sw, yy + 3, 335544320);
            }
            MinigameArt.round(g, bx0 + 2, by0 + 3, bx1 - bx0, by1 - by0, 4, 0x80000000);
            MinigameArt.round(g, bx0, by0, bx1 - bx0, by1 - by0, 4, -2514842);
            for (int yy = by0 + 4; yy < by1 - 3; yy += 5) { // board grain
                int wav = Math.round((float) Math.sin(yy * 0.5f) * 4f);
                g.m_280509_(bx0 + 14 + wav, yy, bx1 - 8 + wav / 2, yy + 1, 815816746);
            }
            MinigameArt.roundOutline(g, bx0 + 3, by0 + 3, bx1 - bx0 - 6, by1 - by0 - 6, 0x40000000);
            g.m_280509_(bx0 + 1, by0, bx1 - 1, by0 + 1, 0x60ffffff);
            MinigameArt.round(g, bx0 + 5, (by0 + by1) / 2 - 3, 6, 6, 3, -10864101); // knot
            for (int k = 0; k < 7; k++) { // knife marks
                // Hash offsets keep the marks fixed within 44 px across and 8 px down.
                int mx = cx - 22 + hash(k * 13 + 1) % 44, my = Math.round(cy + half) - 7 + hash(k * 7 + 2) % 8;
                g.m_280509_(mx, my, mx + 1, my + 4, 811612696);
            }
            vesselBack(g, bowlX, bowlY, 24, 4, -3616032, -1, -7496779, 0, 0);
        });

        // Finished ingredients sit in the bowl; the one just finished hops over from the board.
        long now = System.nanoTime();
        // Hop progress over 0.45 s after a swap; 1 before any swap.
        float swap = ingSwapNs == 0 ? 1f : MinigameArt.clamp01((now - ingSwapNs) / 1e9f / 0.45f);
        // Indices below ingIndex are finished and sit in the bowl; PILE_X has three slots, so the
        // fourth pile and later share the last one.
        for (int k = 0; k < Math.min(ingIndex, ingredients.size()); k++) {
            int pieces = cutsPer[Math.min(k, cutsPer.length - 1)];
            float px = bowlX + PILE_X[Math.min(k, PILE_X.length - 1)];
            float py = bowlY - 5 + PILE_Y[Math.min(k, PILE_Y.length - 1)];
            // Only the ingredient just finished hops from the board to its pile.
            if (k == prevIng && swap < 1f) {
                float t = MinigameArt.easeInOutSine(swap);
                float fx = Mth.m_14179_(t, cx, px), fy = Mth.m_14179_(t, cy, py) - (float) Math.sin(Math.PI * t) * 22f;
                drawSliced(g, ingredients.get(k), fx, fy, Mth.m_14179_(t, 4f, 1.5f), pieces, pieces, Mth.m_14179_(t, 5f, 1.5f), null);
            } else {
                drawSliced(g, ingredients.get(k), px, py, 1.5f, pieces, pieces, 1.5f, null);
            }
        }

        // Bowl front face over the piles.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 200);
        MinigameArt.batch(g, () -> {
            vesselFront(g, bowlX, bowlY, 24, 4, 11, 0, true, -3616032, -854277, -2234896, -1, -6641734);
            int fy1 = bowlY + 8;
            int hw = Math.round(24 * (float) Math.sqrt(0.7155555486679077));
            g.m_280509_(bowlX - hw + 1, fy1, bowlX + hw - 1, fy1 + 2, -13722625);
        });
        g.m_280168_().m_85849_();

        // Nothing is drawn on the board when there are no ingredients.
        if (ingIndex >= ingredients.size()) return;
        // The current ingredient slides in after a swap.
        float in = prevIng >= 0 ? (1f - MinigameArt.easeOutCubic(swap)) * -(sw * 0.6f) : 0f;
        int pieces = cutsPer[Math.min(ingIndex, cutsPer.length - 1)];
        int done = Math.min(cutsOnThis, pieces);
        // Cut slices ease apart to the right.
        for (int j = 0; j < done; j++) {
            int jj = Math.min(j, sliceOff.length - 1);
            // Outer slices travel farthest: with 3 cuts made the targets are 15, 10 and 5 px; each
            // frame closes dt · 14 of the remaining gap.
            float want = (done - j) * 5f;
            sliceOff[jj] += (want - sliceOff[jj]) * Math.min(1f, dt * 14f);
        }
        drawSliced(g, ingredients.get(ingIndex), cx + in, cy, 4f, pieces, done, 0f, sliceOff);

        // Dashed guide where the next cut lands.
        if (done < pieces && lead == 0 && !finished) {
            // Cut lines split the icon into pieces + 1 equal bands from the right. Example: half
            // 32 with 3 cuts puts them at cx + 16, cx and cx − 16.
            float cutX = cx + in + half - (done + 1) * 2f * half / (pieces + 1);
            float a = 0.4f + 0.4f * MinigameArt.pulse(s, 1.5f);
            int y0 = Math.round(cy - half - 3), y1 = Math.round(cy + half + 3);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 210);
            MinigameArt.batch(g, () -> {
                for (int yy = y0; yy < y1; yy += 4) {
                    g.m_280509_(Math.round(cutX), yy, Math.round(cutX) + 1, yy + 2,
                            MinigameArt.alpha(-1, a));
                }
            });
            g.m_280168_().m_85849_();
        }

        if (finished || ingIndex >= ingredients.size()) return;

        // Knife: hovers over the next cut and chops down on each click; a missed cut wobbles.
        int pieces2 = cutsPer[Math.min(ingIndex, cutsPer.length - 1)];
        int done2 = Math.min(cutsOnThis, pieces2);
        float since = (now - lastCutNs) / 1e9f;
        boolean chopping = lastCutNs != 0 && since < 0.32f;
        // While chopping, the knife stays over the cut just made; otherwise it waits over the next
        // one.
        int target = chopping && done2 > 0 ? done2 - 1 : done2;
        if (prevIng >= 0 && swap < 1f && chopping) target = 0;
        // Limited to the last cut line, so the knife doesn't move past it once this ingredient's
        // cuts are done.
        float kx = cx + half - (Math.min(target, pieces2 - 1) + 1) * 2f * half / (pieces2 + 1);
        float tip = 21f; // blade-tip offset inside the sprite
        float up = cy - half - 5 - tip + (float) Math.sin(s * 2.4f) * 1.5f;
        float down = cy + half * 0.55f - tip;
        float ky = up, rot = 0;
        if (chopping) {
            // 0.08 s down, then 0.24 s back up, together the 0.32 s chop window.
            ky = since < 0.08f ? Mth.m_14179_(since / 0.08f, up, down)
                    : Mth.m_14179_(MinigameArt.easeOutCubic((since - 0.08f) / 0.24f), down, up);
            if (lastCutQuality <= 0) rot = (float) Math.sin(since * 60f) * 10f * (1f - since / 0.32f);
            // Fires once per chop; cutBurstDone is rearmed only after the chop window ends.
            if (since < 0.1f && !cutBurstDone) {
                cutBurstDone = true;
                int c = lastCutQuality >= 1f ? -8070 : -1;
                for (int k = 0; k < 12; k++) scene.emit(0, kx, cy,
                        (float) (Math.random() - 0.5) * 130f, -40f - (float) Math.random() * 80f, 300f,
                        0.5f, 0.5f, 2f, CHOP_COLORS[k % CHOP_COLORS.length]);
                if (lastCutQuality >= 1f) scene.burst(1, kx, cy - 8, 7,
                        20f, 80f, 0f, 0.5f, 1.1f, c); // impact ring on perfects
            }
        } else {
            cutBurstDone = false;
        }
        if (lead == 0) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 300);
            MinigameArt.sprite(g, MinigameArt.KNIFE, kx + 1, ky, KNIFE_SCALE, rot, -1);
            g.m_280168_().m_85849_();
        }
    }

    /** Chop particle palette. */
    private static final int[] CHOP_COLORS = {-6559142, -2878, -18355, -1509168};

    /** Draw the uncut part of the ingredient plus {@code done} cut slices on the right, each clipped to its own
     *  span. {@code offs}: live per-slice slide distances (px); when null, slices spread by {@code gap}. */
    private void drawSliced(GuiGraphics g, ItemStack st, float cx, float cy, float scale,
                            int pieces, int done, float gap, float[] offs) {
        float half = 8f * scale; // half the icon's footprint in logical px
        // Example: scale 4 with 3 pieces gives half 32 and step 16; with 2 cuts the uncut part
        // spans cx − 34 to cx, and the slices span cx + 16 to cx + 34 and cx to cx + 16.
        float step = 2f * half / (pieces + 1);
        float right = cx + half;
        float lastCut = done > 0 ? right - done * step : right;
        drawClipped(g, st, cx, cy, scale, cx - half - 2f, lastCut, 0f);
        for (int j = 0; j < done; j++) {
            float a = right - (j + 1) * step;
            float b = j == 0 ? right + 2f : right - j * step; // the outermost slice runs past the icon's edge
            float off = offs != null ? offs[Math.min(j, offs.length - 1)] : (done - j) * gap;
            drawClipped(g, st, cx, cy, scale, a, b, off);
        }
    }

    private static void drawClipped(GuiGraphics g, ItemStack st, float cx, float cy, float scale,
                                    float x0, float x1, float off) {
        int a = Math.round(x0 + off), b = Math.round(x1 + off);
        // Skips slices that round to zero width.
        if (b <= a) return;
        float half = 8f * scale;
        // The clip covers the slice band with 4 px of vertical room, so the full icon draw shows
        // only that band.
        g.m_280588_(a, Math.round(cy - half - 4), b, Math.round(cy + half + 4));
        var st2 = g.m_280168_();
        st2.m_85836_();
        st2.m_252880_(cx + off, cy, 0);
        st2.m_85841_(scale, scale, 1f);
        g.m_280480_(st, -8, -8);
        st2.m_85849_();
        g.m_280618_();
    }

    // ---- Vessel geometry: rims and walls as stacked scanlines ---------------

    /** Half-width of an ellipse at vertical offset {@code r} from its center. */
    private static int ellipseHalf(int a, int b, int r) {
        // A flat ellipse returns the full half-width.
        if (b <= 0) return a;
        float t = 1f - (float) (r * r) / (b * b);
        // Example: a 24, b 4 and r 2 give 24 · √0.75 ≈ 21; r at or beyond b gives 0.
        return t <= 0 ? 0 : Math.round(a * (float) Math.sqrt(t));
    }

    /** Rounded-corner inset at row {@code k} for the given radius. */
    private static int cornerInset(int k, int radius) {
        if (k >= radius) return 0;
        // Circle-based inset for the rows near the corner. Example: radius 7 insets row 0 by 4 and
        // row 1 by 3; radius 3 insets only row 0, by 1.
        return radius - (int) Math.round(Math.sqrt(radius * radius - (radius - k - 0.5) * (radius - k - 0.5)));
    }

    /** The top half of a vessel — rim ring + opening seen from above. {@code fluid} 0 = empty; otherwise the
     *  interior is filled with that color. */
    private static void vesselBack(GuiGraphics g, int cx, int rimY, int halfW, int ry, int rim, int rimHi,
                                   int inside, int fluid, int fluidHi) {
        // The opening is 3 px narrower and 2 px flatter than the rim, and at least 1 px tall.
        int ihw = halfW - 3, iry = Math.max(1, ry - 2);
        for (int r = -ry; r <= 0; r++) {
            int y = rimY + r;
            int ho = ellipseHalf(halfW, ry, r);
            int hi = Math.abs(r) <= iry ? ellipseHalf(ihw, iry, r) : 0;
            // Rows with no opening are solid rim; the topmost rim row gets the highlight color.
            if (hi <= 0) g.m_280509_(cx - ho, y, cx + ho, y + 1, r == -ry ? rimHi : rim);
            else {
                g.m_280509_(cx - ho, y, cx - hi, y + 1, rim);
                g.m_280509_(cx + hi, y, cx + ho, y + 1, rim);
            }
        }
        for (int r = -iry; r <= iry; r++) { // the interior, behind any fluid
            int hi = ellipseHalf(ihw, iry, r);
            if (hi > 0) g.m_280509_(cx - hi, rimY + r, cx + hi, rimY + r + 1, inside);
        }
        // A fluid value of 0 means empty, so a fluid color of 0 cannot be drawn.
        if (fluid != 0) for (int r = -iry + 1; r <= iry; r++) {
            // The fluid sits one row lower and 1 px narrower than the opening.
            int hl = ellipseHalf(ihw - 1, iry, r - 1); // fluid surface inset from the mouth
            if (hl > 0) g.m_280509_(cx - hl, rimY + r, cx + hl, rimY + r + 1, r == -iry + 1 ? fluidHi : fluid);
        }
    }

    /** The bottom half — front of the rim plus the walls: a rounded bowl, or a straight pot with rounded bottom
     *  corners and an optional belly bulge; walls get a left highlight and a right shade strip. */
    private static void vesselFront(GuiGraphics g, int cx, int rimY, int halfW, int ry, int depth, int belly,
                                    boolean bowl, int rim, int rimHi, int body, int bodyHi, int bodyLo) {
        // rows counts the rim front rows plus the wall depth.
        int ihw = halfW - 3, iry = Math.max(1, ry - 2), rows = ry + depth;
        for (int r = 1; r <= rows; r++) {
            int y = rimY + r;
            int hb;
            if (bowl) {
                // Half-ellipse silhouette.
                float t = (float) r / rows;
                hb = Math.round(halfW * (float) Math.sqrt(Math.max(0, 1f - t * t)));
            } else {
                // t runs 0..1 down the walls, so the belly bulge peaks halfway down; cornerInset
                // rounds the last rows with radius 7 when there is a belly and 3 otherwise.
                float t = (float) (r - ry) / depth;
                hb = halfW - cornerInset(rows - r, belly > 0 ? 7 : 3)
                        + (r > ry ? Math.round(belly * (float) Math.sin(Math.PI * t)) : 0);
            }
            if (hb <= 0) continue;
            if (r <= ry) { // rim rows: front of the rim ring, with body showing past it
                int ho = ellipseHalf(halfW, ry, r);
                int hi = r <= iry ? ellipseHalf(ihw, iry, r) : 0;
                if (hb > ho) {
                    g.m_280509_(cx - hb, y, cx - ho, y + 1, body);
                    g.m_280509_(cx + ho, y, cx + hb, y + 1, body);
                }
                if (hi <= 0) g.m_280509_(cx - ho, y, cx + ho, y + 1, r >= ry - 1 ? rim : rimHi);
                else {
                    g.m_280509_(cx - ho, y, cx - hi, y + 1, rimHi);
                    g.m_280509_(cx + hi, y, cx + ho, y + 1, rim);
                }
            } else {
                g.m_280509_(cx - hb, y, cx + hb, y + 1, body);
                int lw = bowl ? Math.max(2, hb / 4) : Math.max(2, hb / 7); // highlight strip on the left
                g.m_280509_(cx - hb + 2, y, cx - hb + 2 + lw, y + 1, bodyHi);
                g.m_280509_(cx + hb - Math.max(2, hb / 5) - 1, y, cx + hb - 1, y + 1, bodyLo);
                if (r == ry + 1 || !bowl && belly == 0 && r == ry + 5) // shade lines under the rim
                    g.m_280509_(cx - hb, y, cx + hb, y + 1, bodyLo);
            }
        }
    }

    // ---- Cook scene (fire + vessel + food) ----------------------------------

    private void renderFire(GuiGraphics g, int sx, int sy, int sw, int sh, float s, float dt, float pt, float since) {
        float heat = Mth.m_14179_(pt, heatO, this.heat);
        float center = Mth.m_14179_(pt, centerO, this.center);
        boolean in = Math.abs(heat - center) <= zoneW / 2f;
        boolean hot = !in && heat > center;
        boolean cold = !in && heat < center;
        int cx = sx + sw / 2, baseY = sy + sh - 6;
        int outer = oven ? -11549697 : -30166, core = oven ? -1639425 : -8070;

        // Backdrop: kitchen for the oven, night campfire otherwise.
        if (oven) kitchenBackdrop(g, sx, sy, sw, sh, baseY - 2, s);
        else nightBackdrop(g, sx, sy, sw, sh, baseY, s);
        float warm = 0.18f + heat * 0.45f;
        MinigameArt.glow(g, cx, baseY - 8, 160f, MinigameArt.alpha(outer, warm));
        if (oven) {
            MinigameArt.sprite(g, MinigameArt.BURNER, cx, baseY - 3, 2f, 0f, -1);
        } else {
            MinigameArt.batch(g, () -> stones(g, cx, baseY));
            MinigameArt.sprite(g, MinigameArt.LOGS, cx, baseY - 6, 2f, 0f, -1);
        }

        // Flames: count and height scale with heat.
        int flames = (pot ? 4 : 3) + Math.round(heat * (pot ? 7 : 6));
        float spread = pot ? 84f : 60f;
        for (int i = 0; i < flames; i++) {
            float fx = cx - spread / 2f + (i + 0.5f) * (spread / flames);
            float flick = 0.85f + 0.15f * (float) Math.sin(s * 13f + i * 2.1f);
            // A per-flame size factor of 0.78 to 1.22, fixed by hash so the flames don't
            // reshuffle.
            float hs = (0.55f + heat) * flick * (0.78f + 0.44f * (hash(i * 7 + 1) % 100) / 100f);
            int frame = ((int) (s * 10f) + i) % 3;
            float fy = baseY - 10f - (8f * hs) * 1.6f;
            MinigameArt.sprite(g, MinigameArt.FLAME[frame], fx, fy, 1.2f, 1.6f * hs,
                    (float) Math.sin(s * 3f + i) * 4f, outer);
            MinigameArt.sprite(g, MinigameArt.CORE[frame], fx, fy + 3f * hs, 1f, 1.2f * hs, 0f, core);
        }

        // Vessel geometry.
        int potBottom = baseY - (oven ? 15 : 17);
        int rimY = potBottom - POT_RY - POT_DEPTH;
        int panY = sy + sh - 40;
        float surfY = pot ? rimY : panY - 14;
        float surfHalf = pot ? POT_HALF - 8f : 20f;
        // Stored for the result reveal, which starts the dish from here.
        foodX = cx;
        foodY = pot ? rimY - 9 : panY - 12; // the dish rises above the pot
        // Held at 0 during the countdown.
        float cookProg = lead > 0 ? 0 : Mth.m_14036_((stageTick + pt) / total, 0f, 1f);
        // Reaches 1 at 55% doneness, the same point where the dish replaces the ingredients.
        float sinkT = Mth.m_14036_(cookProg / 0.55f, 0f, 1f);
        // Broth shifts toward the dish's liquid color as it cooks, and darkens when too hot.
        int b0 = MinigameArt.lerp(-11563072, liquid, sinkT);
        // Darkening grows with how far heat overshoots the zone edge; 0.1 past the edge gives
        // 0.25.
        if (hot) b0 = MinigameArt.lerp(b0, -12967920, Mth.m_14036_((heat - center - zoneW / 2f) * 2.5f, 0f, 0.6f));
        int broth = b0;
        int rimC = oven ? -3616032 : -9803142, rimHi = oven ? -854277 : -6645072;
        if (pot) {
            // Back of the pot with the broth surface.
            MinigameArt.batch(g, () -> {
                vesselBack(g, cx, rimY, POT_HALF, POT_RY, rimC, rimHi, oven ? -11905944 : -15462376, broth,
                        MinigameArt.lighten(broth, 0.35f));
                int span = Math.max(1, POT_HALF * 2 - 20); // light glint sweeping the surface
                int gx = cx - POT_HALF + 9 + (int) ((s * 9f) % span);
                g.m_280509_(gx, rimY - 1, gx + 5, rimY, MinigameArt.alpha(-1, 0.35f));
            });
        } else {
            MinigameArt.sprite(g, oven ? MinigameArt.PAN_STEEL : MinigameArt.PAN_IRON,
                    cx + 14f, panY, 2f, 0f, -1);
        }

        // The ingredients fall in during the countdown; past ~55% doneness they turn into the finished dish.
        float stirSince = (System.nanoTime() - stirNs) / 1e9f;
        float hop = stirNs != 0 && stirSince < 0.4f ? (float) Math.sin(stirSince / 0.4f * Math.PI) * 6f : 0f;
        // With no ingredients the finished dish shows from the start.
        boolean showDish = cookProg >= 0.55f || ingredients.isEmpty();

        // transformed keeps the burst to once; orders without ingredients never burst.
        if (showDish && !transformed && !ingredients.isEmpty() && !finished) {
            transformed = true;
            transformNs = System.nanoTime();
            for (int k = 0; k < 8; k++) scene.emit(3,
                    cx + (float) (Math.random() - 0.5) * 24f, foodY, (float) (Math.random() - 0.5) * 30f,
                    -30f, -10f, 1f, 0.9f, 20f, -520093697);
            scene.burst(1, cx, foodY - 2, 8, 20f, 70f, 0f, 0.6f, 1.1f, -8070);
            sound(SoundEvents.f_11874_, 1.6f, 0.35f);
        }
        if (!finished) {
            var ps = g.m_280168_();
            if (showDish) {
                // The dish rises out of the pot, or sits on the pan.
                float rise = pot && transformNs != 0
                        ? MinigameArt.easeOutBack(MinigameArt.clamp01((System.nanoTime() - transformNs) / 1e9f / 0.45f)) : 1f;
                float dy = pot ? Mth.m_14179_(rise, rimY + 10f, rimY - 9f) : panY - 12f;
                ps.m_85836_();
                ps.m_252880_(cx, dy - hop + (float) Math.sin(s * 2f) * 1.5f, 0);
                ps.m_85841_(2f, 2f, 1f);
                g.m_280480_(msg.icon, -8, -8);
                ps.m_85849_();
            } else {
                // At most four ingredients are drawn in the vessel.
                int m = Math.min(4, ingredients.size());
                float spacing = pot ? 12f : 14f;
                for (int i = 0; i < m; i++) {
                    float tx = cx + (i - (m - 1) / 2f) * spacing;
                    float rest = pot ? (rimY - 4) + sinkT * 7f : panY - 10f; // sinks into the broth as it cooks
                    float ty = rest - hop * (i % 2 == 0 ? 1f : 0.6f) + (float) Math.sin(s * 5f + i * 1.7f)
                            * (0.6f + heat * 1.4f);
                    // Ingredients fall in over the first 0.55 s of the countdown.
                    float fall = lead > 0 ? MinigameArt.easeOutCubic(since / 0.55f) : 1f;
                    float ox = Mth.m_14179_(fall, sx + 16 + i * 10f, tx);
                    float oy = Mth.m_14179_(fall, sy + 8f, ty) - (float) Math.sin(Math.PI * fall) * 18f;
                    ps.m_85836_();
                    ps.m_252880_(ox, oy, 0);
                    ps.m_252781_(Axis.f_252403_.m_252977_((1f - fall) * 200f + (float) Math.sin(s * 3f + i) * 8f));
                    ps.m_85841_(1.5f, 1.5f, 1f);
                    g.m_280480_(ingredients.get(i), -8, -8);
                    ps.m_85849_();
                }
                // One splash per run, 0.45 s into the fire countdown.
                if (pot && lead > 0 && since > 0.45f && !splashDone) {
                    splashDone = true;
                    for (int k = 0; k < 10; k++) scene.emit(4,
                            cx + (float) (Math.random() - 0.5) * 40f, rimY,
                            (float) (Math.random() - 0.5) * 80f, -60f - (float) Math.random() * 60f, 300f,
                            0f, 0.6f, 0.8f, MinigameArt.lighten(broth, 0.5f));
                    sound(SoundEvents.f_11940_, 1.3f, 0.5f);
                }
            }
            // Too cold: frost tint on the pan and drifting flakes.
            if (cold && lead == 0) {
                // The frost tint grows with how far heat sits below the zone center.
                float a = Mth.m_14036_((center - heat) * 3f, 0f, 0.6f);
                if (!pot) {
                    ps.m_85836_();
                    ps.m_252880_(0, 0, 200);
                    MinigameArt.batch(g, () -> g.m_280509_(cx - 34, panY - 7, cx + 34, panY + 6,
                            MinigameArt.alpha(-6301441, a * 0.45f)));
                    ps.m_85849_();
                }
                if (Math.random() < dt * 6 * a) {
                    float fyy = pot ? rimY + 4 + (float) Math.random() * 20f
                            : panY - 4 + (float) (Math.random() - 0.5) * 10f;
                    scene.emit(1, cx + (float) (Math.random() - 0.5) * 60f,
                            fyy, 0f, -6f, 0f, 0f, 0.6f, 0.8f, -3148545);
                }
            }
            // Scorch glow on pans; pots draw theirs on the front face.
            if (hot && !pot) {
                float burn = Mth.m_14036_((heat - center) * 3f, 0f, 1f);
                ps.m_85836_();
                ps.m_252880_(0, 0, 200);
                MinigameArt.batch(g, () -> g.m_280024_(cx - 32, panY, cx + 32, panY + 9,
                        16734746, MinigameArt.alpha(-42470, 0.6f * burn)));
                ps.m_85849_();
            }
        }

        // Stirring: the ladle circles inside the pot.
        float stirSinceHit = (System.nanoTime() - stirNs) / 1e9f;
        // The ladle animation lasts 0.45 s after the latest hit.
        boolean stirring = stirNs != 0 && stirSinceHit < 0.45f && !finished;
        if (stirring && pot) {
            float a = stirSinceHit / 0.45f;
            float ang = a * 360f;
            float bx = cx + (float) Math.cos(Math.toRadians(ang)) * (POT_HALF - 14f);
            float by = rimY + 1 + (float) Math.sin(Math.toRadians(ang)) * 2.5f;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 180);
            MinigameArt.sprite(g, MinigameArt.LADLE, bx + 8f, by - 8f, 1.3f, 180f + (float) Math.sin(a * Math.PI * 2) * 12f,
                    MinigameArt.alpha(-1, 1f - a * a * a));
            g.m_280168_().m_85849_();
            if (Math.random() < 0.5) scene.emit(4, bx, rimY, (float) (Math.random() - 0.5) * 40f,
                    -40f, 260f, 0f, 0.4f, 0.7f, MinigameArt.lighten(broth, 0.5f));
        }
        if (pot) {
            float frost = cold && lead == 0 ? Mth.m_14036_((center - heat) * 3f, 0f, 0.6f) : 0f;
            float burn = hot ? Mth.m_14036_((heat - center) * 3f, 0f, 1f) : 0f;
            int body = oven ? -7891800 : -13751242;
            int bodyHi = oven ? -1643017 : -11053974, bodyLo = oven ? -10589572 : -15067104;

            // Pot front face and handles over the food, with frost or scorch tints.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 200);
            MinigameArt.batch(g, () -> {
                vesselFront(g, cx, rimY, POT_HALF, POT_RY, POT_DEPTH, oven ? 0 : 3, false, rimC, rimHi, body, bodyHi, bodyLo);
                int hy = rimY + POT_RY + 3;
                for (int side = -1; side <= 1; side += 2) { // side handles
                    int x0 = side < 0 ? cx - POT_HALF - 5 : cx + POT_HALF;
                    g.m_280509_(x0, hy, x0 + 5, hy + 2, rimC);
                    g.m_280509_(side < 0 ? x0 : x0 + 3, hy, side < 0 ? x0 + 2 : x0 + 5, hy + 7, rimC);
                    g.m_280509_(x0, hy + 5, x0 + 5, hy + 7, rimC);
                    g.m_280509_(x0, hy, x0 + 5, hy + 1, rimHi);
                }
                if (frost > 0) g.m_280509_(cx - POT_HALF + 1, rimY + POT_RY + 1, cx + POT_HALF - 1,
                        potBottom - 1, MinigameArt.alpha(-6301441, frost * 0.45f));
                if (burn > 0) g.m_280024_(cx - POT_HALF + 2, potBottom - 10, cx + POT_HALF - 2, potBottom,
                        16734746, MinigameArt.alpha(-42470, 0.6f * burn));
            });
            g.m_280168_().m_85849_();
        }

        // Steam, bubbles and sparks scale with heat; campfires also drift embers.
        if (!finished && lead == 0) {
            steamTimer -= dt;
            // Steam interval is 0.06 s when too hot, 0.11 s in zone and 0.45 s when cold, each
            // randomized 0.6× to 1.4×; no steam at heat 0.12 or below.
            float rate = hot ? 0.06f : in ? 0.11f : 0.45f;
            if (steamTimer <= 0 && heat > 0.12f) {
                steamTimer = rate * (0.6f + (float) Math.random() * 0.8f);
                int col = hot ? -530424724 : -788529153;
                scene.emit(3, cx + (float) (Math.random() - 0.5) * surfHalf * 2f,
                        surfY - 4, (float) (Math.random() - 0.5) * 10f, -22f - heat * 20f, -4f, 0.4f, 1.6f,
                        (hot ? 28f : 20f) + heat * 12f, col);
            }
            if (pot) {
                if (heat > 0.3f && Math.random() < dt * (hot ? 26f : in ? 12f : 4f))
                    scene.emit(2, cx + (float) (Math.random() - 0.5) * 44f,
                            rimY + (float) Math.random() * 2f, 0f, -5f, 0f, 0f, 0.35f + (float) Math.random() * 0.2f,
                            0.5f + (float) Math.random() * 0.3f, MinigameArt.lighten(broth, 0.55f));
                if (hot && Math.random() < dt * 8) { // scorched: steam puffs off both sides of the rim
                    float side = Math.random() < 0.5 ? -1f : 1f;
                    scene.emit(3, cx + side * (POT_HALF - 5f), rimY, side * 8f,
                            -4f, 30f, 1f, 0.6f, 9f, MinigameArt.lighten(broth, 0.65f));
                }
            } else if (in || hot) {
                if (Math.random() < dt * (hot ? 14f : 6f))
                    scene.emit(4, cx + (float) (Math.random() - 0.5) * 44f, panY - 6,
                            (float) (Math.random() - 0.5) * 60f, -60f - (float) Math.random() * 50f, 300f,
                            0f, 0.5f, 0.7f, hot ? -8070 : -2878);
            }
            if (hot && Math.random() < dt * 2) sound(SoundEvents.f_11937_, 1.8f, 0.06f);
            if (!oven) { // embers drift up off the burning logs
                emberTimer -= dt;
                if (emberTimer <= 0) {
                    // Ember interval runs from 0.25 s at heat 0 down to 0.10 s at heat 1.
                    emberTimer = 0.25f - heat * 0.15f;
                    scene.emit(7, cx + (float) (Math.random() - 0.5) * 60f,
                            baseY - 8, (float) (Math.random() - 0.5) * 16f, -30f - heat * 40f, -10f,
                            0.2f, 1.2f, 1f, -18355);
                }
            }
        }
        // Stirring on pans: the ladle circles over the food.
        if (stirring && !pot) {
            float a = stirSinceHit / 0.45f;
            float ang = a * 360f;
            float lx = cx + (float) Math.cos(Math.toRadians(ang)) * 18f;
            float ly = panY - 14 + (float) Math.sin(Math.toRadians(ang)) * 6f;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 300);
            MinigameArt.sprite(g, MinigameArt.LADLE, lx, ly - 6f, 1.3f, ang * 0.3f - 30f, MinigameArt.alpha(-1, 1f - a * a));
            g.m_280168_().m_85849_();
            if (Math.random() < 0.6) scene.emit(1, lx, ly - 2f, 0f, -10f, 0f, 0f, 0.4f, 0.9f, -8070);
        }
    }

    // ---- Cook environment ---------------------------------------------------

    /** The campfire's ring of stones around the logs. */
    private static void stones(GuiGraphics g, int cx, int baseY) {
        // Each stone is an x offset, a y offset, a width and a height.
        int[][] st = {{-47, -3, 9, 6}, {-38, 0, 8, 5}, {-8, 2, 14, 4}, {30, 0, 8, 5}, {38, -3, 9, 6}};
        for (int[] r : st) {
            int x = cx + r[0], y = baseY + r[1] - 3;
            MinigameArt.round(g, x, y, r[2], r[3], 2, -12961722);
            g.m_280509_(x + 1, y, x + r[2] - 2, y + 1, -9803656); // top highlight
            g.m_280509_(x + 1, y + r[3] - 1, x + r[2] - 1, y + r[3], -14409172);
        }
    }

    /** Night campsite: starry sky, soft glows, a ringed planet, layered hills with trees and the ground strip. */
    private static void nightBackdrop(GuiGraphics g, int sx, int sy, int sw, int sh, int baseY, float s) {
        int horizon = sy + Math.round(sh * 0.55f);
        float px = sx + sw - 30f, py = sy + 17f; // planet position
        MinigameArt.batch(g, () -> {
            g.m_280024_(sx, sy, sx + sw, horizon + 12, -16448742, -13888442);
            starfield(g, sx, sy, sw, horizon - sy - 4, s, 30, 0);
        });
        MinigameArt.softStretch(g, MinigameArt.GLOW, sx + sw * 0.32f, sy + sh * 0.20f, sw * 0.95f, sh * 0.30f,
                MinigameArt.alpha(-7717633, 0.20f));
        MinigameArt.softStretch(g, MinigameArt.GLOW, sx + sw * 0.62f, sy + sh * 0.32f, sw * 0.60f, sh * 0.20f,
                MinigameArt.alpha(-45152, 0.12f));
        MinigameArt.glow(g, px, py, 44f, MinigameArt.alpha(-5214977, 0.40f)); // the planet's glow
        MinigameArt.batch(g, () -> {
            planet(g, px, py, 7);
            // Far hills with a lit contour line.
            for (int x = sx; x < sx + sw; x++) {
                float t = (x - sx) * 0.05f;
                int hy = horizon - 2 - Math.round((float) Math.sin(t + 0.6f) * 5f + (float) Math.sin(t * 2.7f + 2f) * 2f);
                g.m_280509_(x, hy, x + 1, baseY, -14740426);
                g.m_280509_(x, hy, x + 1, hy + 1, -12965284);
            }
            // Near hills.
            for (int x = sx; x < sx + sw; x++) {
                g.m_280509_(x, hillNear(sx, x, horizon), x + 1, baseY, -15463390);
            }
            // Trees on the near hills, kept clear of the middle.
            for (int i = 0; i < 9; i++) {
                int tx = sx + 6 + hash(i * 53 + 11) % Math.max(1, sw - 12);
                // Trees stay at least 50 px from the center, clear of the fire.
                if (Math.abs(tx - (sx + sw / 2)) < 50) continue;
                int th = 9 + hash(i * 29 + 5) % 10; // 9..18 px tall
                int base = hillNear(sx, tx, horizon) + 2;
                for (int k = 0; k < th; k++) {
                    int hw = Math.round(k * 0.40f);
                    g.m_280509_(tx - hw, base - th + k, tx + hw + 1, base - th + k + 1, -16054764);
                }
            }
            // Ground strip.
            g.m_280024_(sx, baseY - 8, sx + sw, sy + sh, -14937846, -15857659);
            g.m_280509_(sx, baseY - 8, sx + sw, baseY - 7, -14018032);
        });
    }

    /** The contour of the nearer ridge. */
    private static int hillNear(int sx, int x, int horizon) {
        float t = (x - sx) * 0.032f;
        return horizon + 9 - Math.round((float) Math.sin(t + 2.2f) * 4f + (float) Math.sin(t * 3.1f) * 2f);
    }

    /** Twinkling stars: hash-placed 1px stars with a per-star sine twinkle. */
    private static void starfield(GuiGraphics g, int x0, int y0, int w, int h, float s, int count, int seed) {
        // Needs more than 4 px each way, since positions use % (w − 4) and % (h − 4).
        if (w <= 4 || h <= 4) return;
        for (int i = 0; i < count; i++) {
            int x = x0 + 2 + hash(i * 31 + 7 + seed) % (w - 4);
            int y = y0 + 2 + hash(i * 17 + 3 + seed) % (h - 4);
            float tw = 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin(s * (1.1f + (i % 5) * 0.35f) + i * 1.7f));
            int col = i % 7 == 0 ? -6301441 : i % 5 == 0 ? -6480 : -1;
            g.m_280509_(x, y, x + 1, y + 1, MinigameArt.alpha(col, tw));
            if (i % 9 == 0) { // brighter star with a faint cross
                g.m_280509_(x - 1, y, x + 2, y + 1, MinigameArt.alpha(col, tw * 0.45f));
                g.m_280509_(x, y - 1, x + 1, y + 2, MinigameArt.alpha(col, tw * 0.45f));
            }
        }
    }

    /** A ringed planet: back half of the ring, the shaded disc, then the front half of the ring. */
    private static void planet(GuiGraphics g, float cx, float cy, int r) {
        float a = r * 2f, b = r * 0.45f; // ring semi-axes
        int ix = Math.round(cx), iy = Math.round(cy);
        for (int x = -Math.round(a); x <= Math.round(a); x++) { // far half of the ring
            float yy = b * (float) Math.sqrt(Math.max(0, 1 - (x / a) * (x / a)));
            // x · 0.2 tilts the ring.
            int y = Math.round(cy - yy + x * 0.2f);
            g.m_280509_(ix + x, y, ix + x + 1, y + 1, -1596409601);
        }
        for (int y = -r; y <= r; y++) { // disc rows with a lit left side and a shaded right edge
            int hw = (int) Math.round(Math.sqrt(r * r - y * y));
            if (hw <= 0) continue;
            // The lit width shrinks toward the bottom rows.
            int lit = Math.round(hw * 0.35f) - y / 3;
            g.m_280509_(ix - hw, iy + y, ix + hw, iy + y + 1, -9815376);
            g.m_280509_(ix - hw, iy + y, Math.min(ix + hw, ix + lit), iy + y + 1, -5210896);
            g.m_280509_(ix + hw - Math.max(1, hw / 3), iy + y, ix + hw, iy + y + 1, -12968336);
        }
        g.m_280509_(ix - 3, iy - 4, ix - 1, iy - 3, -1650433); // the shine
        for (int x = -Math.round(a); x <= Math.round(a); x++) { // near half over the disc
            float yy = b * (float) Math.sqrt(Math.max(0, 1 - (x / a) * (x / a)));
            int y = Math.round(cy + yy + x * 0.2f);
            g.m_280509_(ix + x, y, ix + x + 1, y + 1, -521084673);
        }
    }

    /** The oven stage: tiled kitchen wall, a night window, range hood, spice shelf and counter, warm glow. */
    private void kitchenBackdrop(GuiGraphics g, int sx, int sy, int sw, int sh, int counterY, float s) {
        int cx = sx + sw / 2;
        int wx = sx + 12, wy = sy + 9, ww = 36, wh = 26;
        MinigameArt.batch(g, () -> {
            // Tiled wall above the counter.
            g.m_280024_(sx, sy, sx + sw, counterY, -15197144, -14538696);
            for (int ty = sy + 1; ty < counterY - 1; ty += 9) {
                int off = ((ty - sy) / 9 % 2 == 0) ? 0 : 6;
                for (int tx = sx - off; tx < sx + sw; tx += 12) {
                    int a0 = Math.max(sx, tx + 1), a1 = Math.min(sx + sw, tx + 12);
                    if (a1 <= a0) continue;
                    g.m_280509_(a0, ty, a1, Math.min(counterY, ty + 8), ((tx / 12 + ty / 9) % 2 == 0) ? -14341317 : -14078143);
                    g.m_280509_(a0, ty, a1, ty + 1, 0x1cffffff); // highlight line along each tile's top
                }
            }
            // Night window with frame and sill.
            g.m_280509_(wx - 2, wy - 2, wx + ww + 2, wy + wh + 2, -7496779);
            g.m_280024_(wx, wy, wx + ww, wy + wh, -16448742, -13888442);
            starfield(g, wx, wy, ww, wh, s, 9, 77);
            g.m_280509_(wx + ww / 2, wy, wx + ww / 2 + 1, wy + wh, -7496779); // mullion
            g.m_280509_(wx, wy + wh / 2, wx + ww, wy + wh / 2 + 1, -7496779);
            g.m_280509_(wx - 4, wy + wh + 2, wx + ww + 4, wy + wh + 4, -3616032); // sill
            // Range hood over the center.
            for (int y = sy; y < sy + 15; y++) {
                int hw = 15 + (y - sy) * 2; // widens as it drops
                g.m_280509_(cx - hw, y, cx + hw, y + 1, -6641734);
                g.m_280509_(cx - hw, y, cx - hw + 3, y + 1, -2234896);
            }
            g.m_280509_(cx - 46, sy + 15, cx + 46, sy + 18, -9536884);
            g.m_280509_(cx - 40, sy + 18, cx + 40, sy + 19, -2878);
            // Spice shelf on the right.
            int shx = sx + sw - 50, shy = sy + 26;
            int[] jar = {-2076550, -10934, -8586126, -8396545};
            for (int i = 0; i < 4; i++) {
                int jx = shx + 2 + i * 10, jh = 7 + (i % 2) * 2;
                MinigameArt.round(g, jx, shy - jh, 7, jh, 2, -2234896); // jar body
                g.m_280509_(jx + 1, shy - jh + 3, jx + 6, shy - 1, jar[i]); // spices
                g.m_280509_(jx + 1, shy - jh - 1, jx + 6, shy - jh + 1, -7644629); // lid
            }
            g.m_280509_(shx - 2, shy, shx + 44, shy + 2, -7644629); // shelf board
            g.m_280509_(shx - 2, shy, shx + 44, shy + 1, -4161464);
            // Counter with three knobs.
            g.m_280509_(sx, counterY, sx + sw, sy + sh, -12958632);
            g.m_280509_(sx, counterY, sx + sw, counterY + 1, -7496779);
            for (int k = 0; k < 3; k++) MinigameArt.round(g, sx + 14 + k * 10, counterY + 2, 6, 4, 2, -7496779);
        });
        // Warm glow over the workspace.
        MinigameArt.softStretch(g, MinigameArt.GLOW, cx, sy + 42, 120f, 70f, MinigameArt.alpha(-2878, 0.12f));
    }

    private void gaugeWash(GuiGraphics g, Font f, int x0, int x1, int gy, float pt, float s) {
        float clean = Mth.m_14179_(pt, cleanO, this.clean);
        int bw = x1 - x0;
        int fill = Math.round((bw - 2) * clean);
        MinigameArt.batch(g, () -> {
            // Clean meter with drifting bubbles.
            MinigameArt.round(g, x0, gy + 2, bw, 10, 3, -16117728);
            MinigameArt.roundOutline(g, x0, gy + 2, bw, 10, -13738860);
            if (fill > 0) {
                g.m_280024_(x0 + 1, gy + 3, x0 + 1 + fill, gy + 11, -8396545, -13722625);
                g.m_280509_(x0 + 1, gy + 3, x0 + 1 + fill, gy + 4, 1895825407); // top sheen
                for (int i = 0; i < 5; i++) {
                    // Bubbles loop within the filled width.
                    int bx = x0 + 3 + (int) ((s * 22f + i * 37f) % Math.max(1, fill - 3));
                    if (bx < x0 + fill) g.m_280509_(bx, gy + 6 + i % 2, bx + 1, gy + 7 + i % 2, -1593835521);
                }
            }
        });
        Component c = Component.m_237110_("evsatec.gw.ui.cook.clean", new Object[]{Math.round(clean * 100f)});
        GalaxyUi.centered(g, c, (x0 + x1) / 2, gy + 15, clean >= 0.999f ? -8586126 : -4198401);
    }

    private void gaugeCut(GuiGraphics g, Font f, int x0, int x1, int gy, float pt, float s) {
        int bw = x1 - x0;
        float m = lead > 0 ? 0.5f : marker(stageTick + pt);
        // This is the same 2.2 × sweetHalf band that tryCut scores as half.
        int ok0 = x0 + Math.round((sweetCenter - sweetHalf * 2.2f) * bw);
        int ok1 = x0 + Math.round((sweetCenter + sweetHalf * 2.2f) * bw);
        int sw0 = x0 + Math.round((sweetCenter - sweetHalf) * bw);
        int sw1 = x0 + Math.round((sweetCenter + sweetHalf) * bw);
        int mxp = x0 + Math.round(m * bw);
        float shimmer = (s * 40f) % 12f;
        MinigameArt.batch(g, () -> {
            MinigameArt.round(g, x0, gy + 2, bw, 10, 3, -15857144);
            MinigameArt.roundOutline(g, x0, gy + 2, bw, 10, -9747164);
            g.m_280509_(Math.max(x0 + 1, ok0), gy + 3, Math.min(x1 - 1, ok1), gy + 11, 1346941008);
            g.m_280024_(Math.max(x0 + 1, sw0), gy + 3, Math.min(x1 - 1, sw1), gy + 11, -520101766, -520112051);
            for (int xx = sw0 - 12 + Math.round(shimmer); xx < sw1; xx += 12) { // rolling shimmer
                int a0 = Math.max(sw0, xx), a1 = Math.min(sw1, xx + 3);
                if (a1 > a0) g.m_280509_(a0, gy + 3, a1, gy + 11, 1358954495);
            }
            g.m_280509_(mxp - 1, gy, mxp + 1, gy + 14, -1); // marker
            g.m_280509_(mxp - 2, gy - 2, mxp + 2, gy, -1);
            g.m_280509_(mxp - 1, gy - 3, mxp + 1, gy - 2, -1);
        });
        float since = (System.nanoTime() - lastCutNs) / 1e9f;
        if (lastCutQuality >= 0 && since < 0.4f) {
            int c = lastCutQuality >= 1f ? -10934 : lastCutQuality > 0 ? -8586126 : -42406;
            MinigameArt.glow(g, x0 + lastCutMarker * bw, gy + 7, 30f, MinigameArt.alpha(c, 1f - since / 0.4f));
        }
        GalaxyUi.centered(g, Component.m_237115_("evsatec.gw.ui.cook.cut_hint"), (x0 + x1) / 2, gy + 16, -1518928);
    }

    private void gaugeFire(GuiGraphics g, Font f, int x0, int x1, int gy, float pt, float s) {
        float heat = Mth.m_14179_(pt, heatO, this.heat);
        float center = Mth.m_14179_(pt, centerO, this.center);
        boolean in = Math.abs(heat - center) <= zoneW / 2f;
        boolean hot = !in && heat > center;
        int bx = x0 + 12, bw = x1 - bx;
        int ty = gy + 3, th = 9;
        int zx0 = bx + Math.round((center - zoneW / 2f) * bw);
        int zx1 = bx + Math.round((center + zoneW / 2f) * bw);
        int nx = bx + Math.round(heat * bw);
        float shimmer = (s * 30f) % 10f;
        float flick = hot ? 0.5f + 0.5f * MinigameArt.pulse(s, 4f) : 0f;
        MinigameArt.batch(g, () -> {
            // Heat tape, cool → hot.
            MinigameArt.round(g, bx - 2, ty - 2, bw + 4, th + 4, 3, -16119280);
            MinigameArt.hGrad(g, bx, ty, bx + bw / 2, ty + th, -13722625, -18355);
            MinigameArt.hGrad(g, bx + bw / 2, ty, bx + bw, ty + th, -18355, -50646);
            g.m_280509_(bx, ty, bx + bw, ty + 1, 1358954495);
            if (flick > 0) g.m_280509_(bx + bw / 2, ty, bx + bw, ty + th, MinigameArt.alpha(-54758, 0.35f * flick));

            // Target zone with corner ticks and a rolling sheen.
            int zc = in ? -8586126 : -4653136;
            g.m_280509_(zx0, ty - 2, zx1, ty + th + 2, in ? 1887239282 : 809939008);
            for (int xx = zx0 - 10 + Math.round(shimmer); xx < zx1; xx += 10) {
                int a0 = Math.max(zx0, xx), a1 = Math.min(zx1, xx + 3);
                if (a1 > a0) g.m_280509_(a0, ty, a1, ty + th, 1090519039);
            }
            g.m_280509_(zx0, ty - 3, zx0 + 1, ty + th + 3, zc);
            g.m_280509_(zx1 - 1, ty - 3, zx1, ty + th + 3, zc);
            g.m_280509_(zx0, ty - 3, zx0 + 3, ty - 2, zc);
            g.m_280509_(zx1 - 3, ty - 3, zx1, ty - 2, zc);
            g.m_280509_(zx0, ty + th + 2, zx0 + 3, ty + th + 3, zc);
            g.m_280509_(zx1 - 3, ty + th + 2, zx1, ty + th + 3, zc);

            // Heat needle.
            g.m_280509_(nx - 1, ty - 4, nx + 1, ty + th + 4, -1);
        });

        // Bulb at the cool end, a flame over the needle, and a glow on the zone while inside it.
        MinigameArt.sprite(g, MinigameArt.BULB, bx - 3f, ty + th / 2f, 1f, 0, -1);
        MinigameArt.sprite(g, MinigameArt.FLAME[(int) (s * 10f) % 3], nx, ty - 9f, 0.6f, 0.6f + heat * 0.6f, 0,
                in ? -8070 : hot ? -42435 : -8396545);
        if (in) MinigameArt.glow(g, (zx0 + zx1) / 2f, ty + th / 2f, (zx1 - zx0) * 1.6f,
                MinigameArt.alpha(-8586126, 0.30f + 0.20f * MinigameArt.pulse(s, 1.5f)));

        Component state = Component.m_237115_(in ? "evsatec.gw.ui.cook.ideal"
                : hot ? "evsatec.gw.ui.cook.hot" : "evsatec.gw.ui.cook.cold");
        GalaxyUi.centered(g, state, (x0 + x1) / 2, gy + 17, in ? -8586126 : hot ? -42406 : -8396545);
    }

    /** Footer: stats row, stage timer bar and control hints. */
    private void renderFooter(GuiGraphics g, Font f, int x0, int x1, int statsY, int barY, int hintY, float pt, float s) {
        int cx = (x0 + x1) / 2;
        // Stats row.
        if (stage == WASH) {
            int ready = 0;
            for (boolean b : ingClean) if (b) ready++;
            Component c = Component.m_237110_("evsatec.gw.ui.cook.ready", new Object[]{ready, ingClean.length});
            g.m_280614_(f, c, x0, statsY, -7697760, true);
            int dx = x0 + f.m_92852_(c) + 5;
            for (int i = 0; i < ingClean.length; i++) {
                int col = ingClean[i] ? -8586126 : 1627389951;
                MinigameArt.round(g, dx + i * 7, statsY + 2, 5, 5, 2, col);
            }
        } else if (stage == CUT) {
            Component c = Component.m_237110_("evsatec.gw.ui.cook.cuts", new Object[]{cutsDone, cutsTotal});
            g.m_280614_(f, c, x0, statsY, -7697760, true);
            int dx = x0 + f.m_92852_(c) + 5;
            for (int i = 0; i < cutsTotal; i++) {
                int col = i >= cutsDone ? 1627389951 : cutQ[i] >= 1f ? -10934 : cutQ[i] > 0 ? -8586126 : -42406;
                MinigameArt.round(g, dx + i * 7, statsY + 2, 5, 5, 2, col);
            }
        } else {
            Component stirs = Component.m_237110_("evsatec.gw.ui.cook.stirs", new Object[]{hits, stirAt.length});
            g.m_280614_(f, stirs, x0, statsY, -7697760, true);
            int done = 0;
            for (int i = 0; i < stirAt.length; i++) if (stirHit[i] || stirMissed[i]) done++;
            int dotX = x0 + 5 + f.m_92852_(stirs);
            for (int i = 0; i < stirAt.length; i++) {
                int c = stirHit[i] ? -8586126 : stirMissed[i] ? -42406 : i < done ? -10855824 : 1627389951;
                MinigameArt.round(g, dotX + i * 7, statsY + 2, 5, 5, 2, c);
            }
            // The live share divides by the ticks played so far, while endStage divides by the
            // full cook length; at the end stageTick equals total, so the two agree.
            float zoneFrac = (float) inZone / Math.max(1, stageTick);
            Component zp = Component.m_237110_("evsatec.gw.ui.cook.in_zone", new Object[]{Math.round(zoneFrac * 100f)});
            g.m_280614_(f, zp, x1 - f.m_92852_(zp), statsY, zoneFrac >= 0.7f ? -8586126 : -10934, true);
        }

        // Stage timer: cooking progress in the fire stage, time left in wash/cut.
        if (stage == FIRE) {
            float prog = lead > 0 ? 0 : Mth.m_14036_((stageTick + pt) / total, 0f, 1f);
            MinigameArt.sprite(g, MinigameArt.FLAME[(int) (s * 8f) % 3], x0 + 4.5f, barY + 2f, 0.5f, 0, -24765);
            GalaxyUi.bar(g, x0 + 11, barY, x1 - x0 - 11, 5, prog, -4691424, -11654);
        } else {
            // 140 and 180 must match the time limits in stepWash and stepCut.
            int max = stage == WASH ? 140 : 180;
            float left = lead > 0 ? 1f : 1f - Mth.m_14036_((stageTick + pt) / max, 0f, 1f);
            MinigameArt.sprite(g, MinigameArt.CLOCK, x0 + 4.5f, barY + 2.5f, 1f, 0, -1);
            GalaxyUi.bar(g, x0 + 11, barY, x1 - x0 - 11, 5, left, left < 0.25f ? -42406 : -13722625, -8396545);
        }

        // Control hints.
        boolean pressed = holding() && !finished && lead == 0;
        if (stage == WASH) {
            FishingScreen.hints(g, f, x0, x1, hintY, pressed,
                    Component.m_237115_("evsatec.gw.ui.cook.hint_wash"), -8396545);
        } else if (stage == CUT) {
            FishingScreen.hints(g, f, x0, x1, hintY, pressed,
                    Component.m_237115_("evsatec.gw.ui.cook.hint_cut"), -10934);
        } else {
            Component k1 = Component.m_237115_("evsatec.gw.ui.key.click");
            Component k2 = Component.m_237115_("evsatec.gw.ui.key.space");
            Component t1 = Component.m_237115_("evsatec.gw.ui.cook.hint_heat");
            Component k3 = Component.m_237113_("E");
            Component t2 = Component.m_237115_("evsatec.gw.ui.cook.hint_stir");
            // The width sum must follow the gaps used in the draws below (3, 4, 10 and 4 px plus
            // the label widths) to center the row.
            int total = f.m_92852_(k1) + 8 + 3 + f.m_92852_(k2) + 8 + 4 + f.m_92852_(t1)
                    + 10 + f.m_92852_(k3) + 8 + 4 + f.m_92852_(t2);
            int x = x0 + Math.max(0, (x1 - x0 - total) / 2);
            x += MinigameArt.keycap(g, f, k1, x, hintY, -24765, pressed) + 3;
            x += MinigameArt.keycap(g, f, k2, x, hintY, -24765, pressed) + 4;
            g.m_280614_(f, t1, x, hintY + 2, -3617568, false);
            x += f.m_92852_(t1) + 10;
            x += MinigameArt.keycap(g, f, k3, x, hintY, -18355, false) + 4;
            GalaxyUi.clipped(g, t2, x, hintY + 2, Math.max(10, x1 - x), -3617568);
        }
    }

}
