/*
 * Runs the fishing minigame: a fish drifts up and down a 0-to-1 depth scale while the player
 * raises or lets sink a catch zone of height bar, and a progress value fills while the fish is
 * inside it and drains otherwise. step() advances all of this once per call and first copies each
 * value into its matching ...O field, so the render method can blend old and new with the partial
 * tick. Rendering also keeps frame-time state (slack, reel spin, bubbles, particles) that advances
 * by measured wall-clock dt rather than by steps. When step() calls finish, the win or loss
 * overrides play sounds and effects, and the render method swaps in the reveal using the fish
 * position recorded on the last live frame.
 */
package com.evsatec.client.guildworks;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.guildworks.GwCatalog;
import com.evsatec.guildworks.net.GwMinigameS2C;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Hold to raise the catch zone and keep it under the fish. The fish swims on its own
 * (behaviour patterns); progress drains while the fish is outside the zone and the
 * catch fails when it runs out or time is up.
 */
class FishingScreen extends MinigameScreen {
    // fish motion
    private float fish = 0.5f, fishO = 0.5f;
    /**
     * Per-step change in fish; the damped spring in step() caps it and halves and reverses it when
     * the fish hits an edge.
     */
    private float fishVel;
    /**
     * Depth the fish steers toward; newTarget() picks it, and the dart in mode 1 overrides it.
     */
    private float target = 0.5f;
    /**
     * Steps left before newTarget() picks a new target.
     */
    private int targetTimer;
    /**
     * Steps left in a dart; while positive the speed cap is 2.5 times maxSpeed.
     */
    private int boost;

    // catch zone; progress rises while the fish is inside
    private final float bar;
    /**
     * zone is the lower edge of the catch zone on the same 0-to-1 scale as fish, so the zone spans
     * zone to zone + bar.
     */
    private float zone, zoneO, zoneVel;
    /**
     * Starts at 0.3, so the fish must reach the zone before steady draining empties it; it is
     * clamped to 0..1 each step.
     */
    private float progress = 0.3f, progressO = 0.3f;
    /**
     * Counts steps with the fish inside the zone; the winning score uses it.
     */
    private int inside;
    /**
     * escaped becomes true once the fish leaves after first entering, and a win counts as perfect
     * only when it never did; wasInside detects the step of entry for the entry sound.
     */
    private boolean entered, escaped, wasInside;

    // ambient bits
    private final int behavior;
    /**
     * Catalog rarity clamped to 0..4, or 0 when the icon does not map to a catalog fish; it picks
     * the colour and the rarity text keys.
     */
    private final int rarity;
    private final int rarityColor;
    /**
     * Behaviour index shown in the info column; it comes from the catalog when one matches,
     * otherwise from the server value.
     */
    private final int fishBehavior;
    private final Component fishName;
    private float tilt, tiltO;
    private float tension, tensionO;
    /**
     * slack goes from 1 (line sagging) to 0 while held; reelAngle and reelSpeed spin the reel
     * sprite; zoneVisVel is a smoothed per-step zone speed used for the squash effect.
     */
    private float slack = 1f, reelAngle, reelSpeed, zoneVisVel;
    /**
     * Zero until the first frame, which makes that frame's dt zero.
     */
    private long lastFrameNs;
    private float bubbleTimer;

    /**
     * Particle pool shared by the bubbles, the wake, the dart splash and the win burst.
     */
    private final MinigameParticles water = new MinigameParticles(110);
    /**
     * Base speed cap for the fish; for example diff 0.5 gives 0.012 + 0.014 = 0.026 per step.
     */
    private final float maxSpeed;

    // last drawn fish position, used by the reveal
    private float lastFishX, lastFishY, lastFishRot;
    /**
     * Set by step() when a dart starts and cleared by the next live frame after it emits a splash,
     * so each dart splashes once.
     */
    private boolean dartSplash;

    /**
     * Clamps the server values into the ranges the physics and text keys expect, puts the fish
     * somewhere in 0.3..0.7, and picks a first target before any step runs.
     */
    FishingScreen(GwMinigameS2C msg) {
        super(msg);
        // A zone of at least 0.08 is always catchable, and at most 0.6 still leaves room above it.
        this.bar = Mth.m_14036_(msg.barSize, 0.08f, 0.6f);
        this.maxSpeed = 0.012f + 0.028f * diff;
        this.behavior = Mth.m_14045_(msg.behavior, 0, 4);
        this.zone = 0f;
        this.fish = 0.3f + rng.nextFloat() * 0.4f;
        this.fishO = fish;
        newTarget(mode());

        // Only an icon item whose registry path starts with fish_ is looked up in the catalog,
        // using the rest of the path as the key.
        GwCatalog.FishDef def = null;
        if (!msg.icon.m_41619_()) {
            ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(msg.icon.m_41720_());
            if (key != null && key.m_135815_().startsWith("fish_")) {
                def = GwCatalog.fish(key.m_135815_().substring("fish_".length()));
            }
        }
        this.rarity = def == null ? 0 : Mth.m_14045_(def.rarity(), 0, 4);
        this.rarityColor = GwCatalog.rarityColor(rarity);
        this.fishBehavior = def == null ? behavior : Mth.m_14045_(def.behavior(), 0, 4);
        // An empty icon gives an empty name, so the info column and reveal show nothing for it.
        this.fishName = msg.icon.m_41619_() ? Component.m_237119_() : msg.icon.m_41786_();
    }

    @Override protected void onOpened() {
        sound(SoundEvents.f_11940_, 1f, 0.6f);
        MinigameFx.fishStart();
    }

    @Override protected String kindId() { return "fish"; }

    /**
     * Behaviour 0..3 is fixed; 4 cycles the four patterns every 60 ticks, offset by the low two
     * bits of the seed. For example tick 130 and seed bits 3 give (2 + 3) % 4 = 1.
     */
    private int mode() {
        if (behavior != 4) return behavior;
        return (tick / 60 + (int) (msg.seed & 3)) % 4; // a fresh pattern every few seconds
    }

    /**
     * Mode 2 keeps the target below 0.55 85% of the time, mode 3 keeps it at 0.45 or above 85% of
     * the time, and every other mode spreads it over 0.05..0.95. The hold time shrinks with diff:
     * 40 to 59 steps at diff 0, and 25 to 44 at diff 1.
     */
    private void newTarget(int mode) {
        float r = rng.nextFloat();
        float t;
        switch (mode) {
            case 2: // deep dweller: stays low
                t = r < 0.85f ? rng.nextFloat() * 0.55f : 0.5f + rng.nextFloat() * 0.5f;
                break;
            case 3: // surface skimmer: stays high
                t = r < 0.85f ? 0.45f + rng.nextFloat() * 0.55f : rng.nextFloat() * 0.5f;
                break;
            default:
                t = 0.05f + rng.nextFloat() * 0.9f;
        }
        target = t;
        targetTimer = Math.round(40 - 15 * diff) + rng.nextInt(20);
    }

    @Override
    protected void step() {
        // Saving the previous values before anything changes is what lets rendering interpolate;
        // skipping it would make the fish and zone jump.
        fishO = fish;
        zoneO = zone;
        progressO = progress;
        tiltO = tilt;
        tensionO = tension;

        int mode = mode();

        if (--targetTimer <= 0) newTarget(mode);
        // Mode 1 darts: with a per-step chance of 3% plus 5% times diff, the target flips to the
        // far band (below 0.3 if the fish is high, above 0.7 if low).
        if (mode == 1 && boost <= 0 && rng.nextFloat() < 0.03f + 0.05f * diff) {
            target = fish > 0.5f ? rng.nextFloat() * 0.3f : 0.7f + rng.nextFloat() * 0.3f;
            boost = 8;
            dartSplash = true;
        }

        float cap = maxSpeed * (boost > 0 ? 2.5f : 1f);
        if (boost > 0) boost--;
        // Keeps 80% of the old speed and adds a pull toward the target that grows with diff, then
        // clamps. For example at diff 0 with target 0.3 above the fish, the pull adds 0.3 * 0.05 =
        // 0.015.
        fishVel = Mth.m_14036_(fishVel * 0.8f + (target - fish) * (0.05f + 0.05f * diff), -cap, cap);
        fish += fishVel;
        // Crossing an edge clamps the fish back in and reflects half its speed, so it bounces off
        // the bottom and top instead of sticking.
        if (fish < 0f || fish > 1f) {
            fish = Mth.m_14036_(fish, 0f, 1f);
            fishVel = -fishVel * 0.5f;
        }

        // Holding raises the zone by 0.0035 per step and releasing lets it sink by 0.003, so the
        // zone's speed builds up gradually and it overshoots.
        zoneVel += (holding() ? 0.0035f : -0.003f);
        zoneVel = Mth.m_14036_(zoneVel, -0.03f, 0.03f);
        zone += zoneVel;
        // The floor bounces back 35% of the speed, while the ceiling stops dead at 1 - bar so the
        // whole zone stays within the scale.
        if (zone < 0f) {
            zone = 0f;
            zoneVel = -zoneVel * 0.35f;
        } else if (zone > 1f - bar) {
            zone = 1f - bar;
            zoneVel = 0f;
        }

        // Both edges count as inside.
        boolean in = fish >= zone && fish <= zone + bar;
        if (in) {
            inside++;
            entered = true;
            // Inside gains 0.0125 per step at diff 0 and 0.0085 at diff 1, so from 0.3 a clean run
            // fills in 56 to 83 steps. Outside loses 0.006 to 0.012 per step, so from 0.3 it
            // empties after 25 to 50 steps out.
            progress += 0.0085f + 0.004f * (1f - diff);
            if (tick % 8 == 0) sound(SoundEvents.f_11939_, 1.2f + progress * 0.5f, 0.25f);
            if (!wasInside) sound(SoundEvents.f_12216_.m_203334_(), 1.4f, 0.35f);
        } else {
            if (entered) escaped = true;
            progress -= 0.006f + 0.006f * diff;
            // Any step outside the zone raises screen shake to at least 1.2.
            shake = Math.max(shake, 1.2f);
        }
        wasInside = in;
        progress = Mth.m_14036_(progress, 0f, 1f);

        // Tilt follows speed and is limited to 38 degrees; for example fishVel 0.02 gives -22.
        tilt = Mth.m_14036_(-fishVel * 1100f, -38f, 38f);
        // Tension drops 0.09 per step inside and rises 0.05 to 0.09 per step outside.
        tension = Mth.m_14036_(tension + (in ? -0.09f : 0.05f + 0.04f * diff), 0f, 1f);

        // Success is tested first, so filling on the final allowed step still wins. The score adds
        // up to 500 for the share of steps spent inside, e.g. 150 of 200 steps gives 500 + 375 =
        // 875, and a run that never left after entering is passed as perfect.
        if (progress >= 1f) {
            int score = 500 + Math.round(500f * inside / Math.max(1, tick + 1));
            finish(true, score, !escaped);
        } else if (progress <= 0f || tick + 1 >= msg.timeLimitTicks) {
            finish(false, 0, false);
        }
    }

    @Override protected void onHoldChanged(boolean held) { MinigameFx.fishReel(held); }

    @Override protected void onEnded(boolean win) {
        // Needs both the flag passed in and won; the reeled-in effect gets one more than starsFor
        // returns.
        boolean caught = win && won;
        MinigameFx.fishEnd(caught, caught ? starsFor(score, perfect) + 1 : 0);
    }

    @Override protected void onFinish() {
        if (won) {
            sound(perfect ? SoundEvents.f_12496_ : SoundEvents.f_12275_, perfect ? 1.2f : 1.4f, 0.7f);
            sound(SoundEvents.f_12278_, 1.3f, 0.5f);
            // The win burst starts at the fish's last drawn position, because the fish stops being
            // drawn once finished.
            water.burst(4, lastFishX, lastFishY, 14, 40f, 120f, 260f, 0.8f, 1.0f, 0xFFBFEFFF);
        } else {
            sound(SoundEvents.f_11940_, 0.7f, 0.8f);
            sound(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.5f);
            shake = 5f;
        }
    }

    // ───────────────────────── layout ─────────────────────────

    private int[] layout() {
        // Panel height is 66% of f_96544_, kept within 236..296, with a fixed width of 226.
        int h = Mth.m_14045_(Math.round(f_96544_ * 0.66f), 236, 296);
        return panelRect(226, h);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        long now = System.nanoTime();
        // dt is capped at 0.1 s so a stalled frame can't throw the smoothing below past its
        // targets.
        float dt = lastFrameNs == 0 ? 0f : Math.min(0.1f, (now - lastFrameNs) / 1.0e9f);
        lastFrameNs = now;
        float t = seconds();
        Font f = f_96547_;

        int[] rc = layout();
        int sl = Math.round(slideOffset());
        int px = rc[0] + sl + shakeX();
        int py = rc[1] + shakeY();
        int w = rc[2], h = rc[3];
        renderBackdrop(g, rc[0] + sl);
        Component rarityName = Component.m_237115_("evsatec.gw.rarity." + rarity);
        renderFrame(g, px, py, w, h, 0xFF4FA3FF, 0xFF7FE0FF, msg.icon, msg.title, rarityName, rarityColor);

        // After the finish the partial tick is fixed at 1, so every interpolated value rests on
        // its final state.
        float pt = finished ? 1f : partial;
        float fy01 = Mth.m_14179_(pt, fishO, fish);
        float zn = Mth.m_14179_(pt, zoneO, zone);
        float prog = Mth.m_14179_(pt, progressO, progress);
        float ten = Mth.m_14179_(pt, tensionO, tension);
        boolean inZone = fy01 >= zn && fy01 <= zn + bar;
        // Struggling means the fish has entered at least once and is now out while play goes on;
        // it drives the red bobber, the "!" mark and the shaking meter.
        boolean struggling = !finished && !inZone && entered;

        // ── layout ──
        int x0 = px + 10, x1 = px + w - 10;
        int top = py + 27, bottom = py + h - 9;
        int footY = bottom - 23;
        int wx0 = x0 + 9, wx1 = wx0 + 50;
        int wyTop = top + 2, wyBot = footY - 9;
        int wh = wyBot - wyTop;
        int reelCx = wx0 + 50 + 15;
        int reelCy = wyTop + wh - 15;
        int meterX = wx1 + 31, meterW = 10, meterTop = wyTop + 12, meterH = wh - 12;
        int infoX0 = meterX + meterW + 11, infoW = x1 - infoX0;

        // ── animation state ──
        float wantSlack = (holding() && !finished ? 0f : 1f);
        // Each smoothed value moves a fraction of the gap per frame, min(1, dt * rate), so at 60
        // fps slack covers about 13% of the gap per frame.
        slack += (wantSlack - slack) * Math.min(1f, dt * 8f);
        // The reel spins forward at 620 deg/s while held, back at -220 when released, and 140 more
        // backward while the fish is out; it winds down to 0 after the finish.
        float reelTarget = finished ? 0f : (holding() ? 620f : -220f) + (inZone ? 0f : -140f);
        reelSpeed += (reelTarget - reelSpeed) * Math.min(1f, dt * 6f);
        reelAngle = (reelAngle + reelSpeed * dt) % 360f;
        // Smooths the zone's per-step change so the squash in renderZone eases in and out.
        zoneVisVel += ((zone - zoneO) - zoneVisVel) * Math.min(1f, dt * 10f);
        bubbleTimer -= dt;
        // A new bubble every 0.10 to 0.32 s, rising from near the bottom of the water at a random
        // x.
        if (bubbleTimer <= 0f) {
            bubbleTimer = 0.10f + (float) Math.random() * 0.22f;
            water.emit(2, wx0 + 4 + (float) Math.random() * (wx1 - wx0 - 8), wyBot - 6, 0,
                    -(18f + (float) Math.random() * 16f), -6f, 0f, wh / 20f,
                    0.55f + (float) Math.random() * 0.45f, 0xC8FFFFFF);
        }
        water.update();
        water.popAbove(wyTop + 3, water);

        // ── water field ──
        renderWater(g, wx0, wyTop, wx1 - wx0, wh, t);

        // ── zone (jelly slab) ──
        renderZone(g, wx0, wyTop, wx1 - wx0, wh, zn, inZone, t);

        // ── fish ──
        float bobSpeed = Math.abs(fishVel);
        // Depth 1 is the top, so the screen y counts down from the water bottom; the clamp keeps
        // the icon 8 px inside the water.
        float fishScreenY = Mth.m_14036_(wyTop + wh - fy01 * wh, wyTop + 8, wyBot - 8);
        float fishX = wx0 + (wx1 - wx0) / 2f + (float) Math.sin(t * 1.25f) * 5f;
        // The wiggle gets both faster and wider as the fish moves faster, with its width held to
        // at most 17 degrees.
        float wiggle = (float) Math.sin(t * (9f + bobSpeed * 420f)) * (5f + Math.min(12f, bobSpeed * 900f));
        float rot = Mth.m_14179_(pt, tiltO, tilt) + (finished ? 0f : wiggle);
        // The last position and angle are only stored while live, so after the finish they hold
        // the final frame's values for the reveal and the win burst.
        if (!finished) {
            lastFishX = fishX;
            lastFishY = fishScreenY;
            lastFishRot = rot;
            // While darting, about 80% of frames add a wake particle on the trailing side, using
            // Math.signum of the speed.
            if (boost > 0 && Math.random() < 0.8) {
                water.emit(0, fishX + (float) (Math.random() - 0.5) * 6f, fishScreenY + Math.signum(fishVel) * 7f,
                        (float) (Math.random() - 0.5) * 10f, Math.signum(fishVel) * 30f, 0f, 2f, 0.35f, 2f,
                        MinigameArt.lighten(rarityColor, 0.4f));
            }
            if (dartSplash) {
                dartSplash = false;
                for (int i = 0; i < 5; i++) {
                    water.emit(2, fishX + (float) (Math.random() - 0.5) * 10f, fishScreenY,
                            (float) (Math.random() - 0.5) * 20f, -20f - (float) Math.random() * 20f, -10f, 0.5f, 1.2f, 0.6f, 0xC8FFFFFF);
                }
            }
            // Chance per frame grows with dt, giving about nine sparkles per second while inside
            // the zone.
            if (inZone && Math.random() < dt * 9f) {
                water.emit(1, fishX + (float) (Math.random() - 0.5) * 20f, fishScreenY + (float) (Math.random() - 0.5) * 14f,
                        0f, -8f, 0f, 0f, 0.5f, 0.9f, MinigameArt.lighten(0xFF7CFC72, 0.3f));
            }
        }
        // Clips to the water so the glow and scaled icon can't spill over the frame; the clip is
        // cleared after the particle pass.
        g.m_280588_(wx0, wyTop, wx1, wyBot);
        // After a loss the glow goes too, so the fish simply vanishes.
        if (!finished || won) {
            MinigameArt.glow(g, fishX, fishScreenY, inZone ? 36f : 28f, MinigameArt.alpha(rarityColor, inZone ? 0.6f : 0.38f));
        }
        if (!finished) {
            PoseStack pose = g.m_280168_();
            pose.m_85836_();
            pose.m_252880_(fishX, fishScreenY, 0f);
            pose.m_252781_(Axis.f_252403_.m_252977_(rot));
            pose.m_85841_(1.25f, 1.25f, 1f);
            g.m_280480_(msg.icon, -8, -8);
            pose.m_85849_();
        }
        // water particles drawn above the fish
        g.m_280168_().m_85836_();
        // Particles are pushed forward by 200 so they draw over the item icon.
        g.m_280168_().m_252880_(0f, 0f, 200f);
        water.render(g);
        g.m_280168_().m_85849_();
        g.m_280618_();

        // ── line + reel ──
        renderLineAndReel(g, wx0, wyTop, wx1 - wx0, wh, zn, reelCx, reelCy, ten, struggling, t);

        // ── progress meter ──
        renderMeter(g, f, meterX, meterTop, meterW, meterH, prog, struggling, t);

        // ── info column ──
        renderInfo(g, f, infoX0, top, infoW, footY - 6, prog, ten, t);

        // ── footer ──
        renderFooter(g, f, x0, x1, footY, bottom, pt);

        // ── reveal ──
        if (finished) {
            float rt = resultSeconds();
            MinigameReveal.Info info = won
                    ? new MinigameReveal.Info(true, msg.icon,
                    Component.m_237115_(perfect ? "evsatec.gw.ui.fish.perfect" : "evsatec.gw.ui.fish.caught"),
                    perfect ? 0xFFFFD54A : 0xFF7CFC72,
                    fishName,
                    Component.m_237115_("evsatec.gw.rarity." + rarity), rarityColor,
                    rarity >= 4 ? 0xFFFFC85A : rarityColor, starsFor(score, perfect) + 1, false)
                    : new MinigameReveal.Info(false, msg.icon,
                    Component.m_237115_("evsatec.gw.ui.fish.escaped"), 0xFFFF5A5A,
                    Component.m_237119_(),
                    Component.m_237115_("evsatec.gw.ui.fish.escaped_sub"), 0xFF8A8AA0, 0xFFFF5A5A, 0, false);
            g.m_280168_().m_85836_();
            // The reveal draws at a depth of 260, above the particle layer.
            g.m_280168_().m_252880_(0f, 0f, 260f);
            reveal.render(g, f, fx, info, rt, px, py, w, h, lastFishX, lastFishY, lastFishRot);
            renderContinue(g, px + w / 2, py + h - 14);
            g.m_280168_().m_85849_();
        }

        renderFx(g);
        super.m_88315_(g, mx, my, partial);
    }

    // ───────────────────────── water ─────────────────────────

    private void renderWater(GuiGraphics g, int wx0, int wyTop, int ww, int wh, float t) {
        // Draws the water layers back to front: frame, two gradients, a deep tint, light shafts,
        // specks, weeds, floor, surface ripple and the depth ruler.
        MinigameArt.batch(g, () -> {
            MinigameArt.round(g, wx0 - 3, wyTop - 3, ww + 6, wh + 6, 3, 0xFF070B16);
            MinigameArt.roundOutline(g, wx0 - 3, wyTop - 3, ww + 6, wh + 6, 0xFF2E5C94);
            MinigameArt.roundOutline(g, wx0 - 2, wyTop - 2, ww + 4, wh + 4, 0x5080C8FF);

            // body: lighter toward the surface, deepening with depth
            int mid = wyTop + Math.round(wh * 0.5f);
            g.m_280024_(wx0, wyTop, wx0 + ww, mid, 0xFF4CC3F2, 0xFF1A66AA);
            g.m_280024_(wx0, mid, wx0 + ww, wyTop + wh, 0xFF1A66AA, 0xFF0A1A40);
            // deeper tint over the lower part
            int deep = wyTop + Math.round(wh * 0.62f);
            g.m_280024_(wx0, deep, wx0 + ww, wyTop + wh, 0x006A3AB8, 0x506A3AB8);
            // light shafts in the shallows (batched soft rects)
            int shallow = Math.round(wh * 0.72f);
            // Shaft alpha fades from 30 at the top to nothing 72% of the way down; for example
            // with wh 200 the cutoff is 144, and row 72 gets alpha 15. Rows with alpha 1 or less
            // are skipped.
            for (int sy = 4; sy < shallow; sy += 2) {
                float fade = 1f - (float) sy / shallow;
                int a = Math.round(30f * fade);
                if (a <= 1) continue;
                int col = (a << 24) | 0xFFFFFF;
                for (int k = 0; k < 3; k++) {
                    // The modulo over ww + 24 slides each shaft to the right and brings it back in
                    // from 12 px off the left edge, and the sy term slants it.
                    float sx = (sy * 0.55f + t * 12f + k * 26f) % (ww + 24f) - 12f;
                    int shx0 = Math.max(wx0, wx0 + Math.round(sx) - 2);
                    int shx1 = Math.min(wx0 + ww, wx0 + Math.round(sx) + 2 + (k == 1 ? 2 : 0));
                    if (shx1 > shx0) g.m_280509_(shx0, wyTop + sy, shx1, wyTop + sy + 2, col);
                }
            }
            // faint twinkling specks in the deep water
            for (int i = 0; i < 9; i++) {
                // Positions come from fixed multipliers rather than the random source, so the
                // specks stay put across frames; Math.max(1, ...) avoids a modulo by zero in tiny
                // panels.
                int sx = wx0 + 3 + (int) (((i * 37L + 11) % Math.max(1, ww - 6)));
                int sy2 = deep + 4 + (int) (((i * 53L + 7) % Math.max(1, wyTop + wh - deep - 12)));
                float tw = MinigameArt.pulse(t, 0.35f + i * 0.11f);
                g.m_280509_(sx, sy2, sx + 1, sy2 + 1, MinigameArt.alpha(0xFFE6D8FF, 0.25f + 0.75f * tw));
            }

            // swaying weeds at the floor
            int floor = wyTop + wh - 5;
            int[] wx = {6, 15, 31, 42};
            int[] hgt = {9, 13, 11, 7};
            for (int wi = 0; wi < wx.length; wi++) {
                float phase = wi * 1.7f;
                for (int seg = 0; seg < hgt[wi]; seg++) {
                    // Lean grows with segment height, so each weed's base stays rooted while its
                    // tip sways.
                    float lean = (float) Math.sin(t * 1.6f + seg * 0.35f + phase) * seg * 0.28f;
                    int xx = wx0 + wx[wi] + Math.round(lean);
                    int by = floor - seg * 2;
                    // The top two segments of each weed are bright, and the lower ones alternate
                    // between two greens.
                    int col = seg > hgt[wi] - 3 ? 0xFF4FD08F : (seg % 2 == 0 ? 0xFF1F7A5A : 0xFF2FA273);
                    g.m_280509_(xx, by - 2, xx + 2, by, col);
                }
            }
            // floor + pebbles
            g.m_280024_(wx0, wyTop + wh - 4, wx0 + ww, wyTop + wh, 0xFF2A2048, 0xFF3B2F5E);
            for (int i = 0; i < 6; i++) {
                int cx2 = wx0 + 4 + i * 8 + (i % 2) * 3;
                g.m_280509_(cx2, wyTop + wh - 3, cx2 + 2, wyTop + wh - 2, 0xFF5A4C86);
            }

            // surface ripple (a faint band above a bright wavy line)
            for (int x = 0; x < ww; x++) {
                int sy2 = wyTop + 2 + Math.round((float) Math.sin(x * 0.42f + t * 3.4f) * 1.2f);
                g.m_280509_(wx0 + x, wyTop, wx0 + x + 1, sy2, 0x40FFFFFF);
                g.m_280509_(wx0 + x, sy2, wx0 + x + 1, sy2 + 1, 0xC8E6FBFF);
            }
            g.m_280509_(wx0 + 2, wyTop + 5, wx0 + 4, wyTop + wh - 6, 0x1EFFFFFF); // light streak
            // shading on the right wall
            g.m_280509_(wx0 + ww - 2, wyTop + 2, wx0 + ww - 1, wyTop + wh - 2, 0x30000000);
            // depth ruler
            for (int i = 1; i < 10; i++) {
                // Nine ticks at tenths of the depth, with the middle one longer.
                int ry = wyTop + Math.round(wh * i / 10f);
                g.m_280509_(wx0 - 8, ry, i == 5 ? wx0 - 4 : wx0 - 6, ry + 1, 0x7096C8F0);
            }
        });
    }

    // ───────────────────────── zone ─────────────────────────

    private void renderZone(GuiGraphics g, int wx0, int wyTop, int ww, int wh, float zn, boolean inZone, float t) {
        // Maps the zone's edges to screen rows the same way as the fish, with higher values nearer
        // the top.
        int zoneTop = wyTop + wh - Math.round((zn + bar) * wh);
        int zoneBot = wyTop + wh - Math.round(zn * wh);
        // jelly squash-stretch from the zone's recent speed
        float sq = Mth.m_14036_(zoneVisVel * 260f, -3f, 3f);
        if (sq > 0) zoneTop -= Math.round(sq);
        else zoneBot += Math.round(-sq);
        zoneTop = Math.max(wyTop, zoneTop);
        zoneBot = Math.min(wyTop + wh, zoneBot);
        // Kept at least 4 px tall so the edges and mesh still draw.
        int zh = Math.max(4, zoneBot - zoneTop);

        int base = inZone ? 0xFF46E07A : 0xFF62D2FF;
        float glowPulse = inZone ? 0.50f + 0.20f * MinigameArt.pulse(t, 1.6f) : 0.28f;

        g.m_280588_(wx0, wyTop, wx0 + ww, wyTop + wh);
        MinigameArt.softStretch(g, MinigameArt.GLOW, wx0 + ww / 2f, zoneTop + zh / 2f, ww * 1.6f, zh * 1.7f,
                MinigameArt.alpha(base, glowPulse));

        int zt = zoneTop, zb = zoneTop + zh;
        MinigameArt.batch(g, () -> {
            g.m_280024_(wx0 + 2, zt, wx0 + ww - 2, zb,
                    inZone ? 0x9046E07A : 0x7062D2FF, inZone ? 0x5020A050 : 0x302A8FD0);
            // bubbly mesh
            for (int y = zt + 3; y < zb - 2; y += 4) {
                // Every other row shifts by 2 px, so the dots form a staggered mesh.
                int off = (y - zt) / 4 % 2 == 0 ? 0 : 2;
                for (int x = wx0 + 5 + off; x < wx0 + ww - 4; x += 4) {
                    g.m_280509_(x, y, x + 1, y + 1, 0x30FFFFFF);
                }
            }
            // flowing highlight band
            int band = zt + 1 + (int) ((t * 26f) % Math.max(1, zb - zt - 2));
            g.m_280509_(wx0 + 3, band, wx0 + ww - 3, band + 1, 0x38FFFFFF);
            // glowing zone edges
            int edge = inZone ? 0xFFC8FFD8 : 0xFFD8F6FF;
            g.m_280509_(wx0 + 2, zt, wx0 + ww - 2, zt + 1, edge);
            g.m_280509_(wx0 + 2, zb - 1, wx0 + ww - 2, zb, edge);
            g.m_280509_(wx0 + 3, zt + 1, wx0 + ww - 3, zt + 2, MinigameArt.alpha(edge, 0.35f));
            g.m_280509_(wx0 + 3, zb - 2, wx0 + ww - 3, zb - 1, MinigameArt.alpha(edge, 0.35f));
            g.m_280509_(wx0 + 2, zt + 1, wx0 + 3, zb - 1, MinigameArt.alpha(edge, 0.45f));
            g.m_280509_(wx0 + ww - 3, zt + 1, wx0 + ww - 2, zb - 1, MinigameArt.alpha(edge, 0.45f));
        });
        g.m_280618_();
    }

    // ───────────────────────── line + reel ─────────────────────────

    private void renderLineAndReel(GuiGraphics g, int wx0, int wyTop, int ww, int wh, float zn,
                                   int reelCx, int reelCy, float ten, boolean struggling, float t) {
        int zoneTop = wyTop + wh - Math.round((zn + bar) * wh);
        int zoneBot = wyTop + wh - Math.round(zn * wh);
        // the bobber floats at the middle of the zone
        float hookX = wx0 + ww - 7;
        // The bobber rides the middle of the zone, not the fish, so the line shows where the
        // player is holding.
        float hookY = (zoneTop + zoneBot) / 2f + (float) Math.sin(t * 3f) * 1.2f;
        float rodX = reelCx - 7f;
        float rodY = reelCy - 9f;

        // line: a curve from just above the bobber to the reel; it sags with slack
        // and turns red as tension rises
        int lightCalm = 0xD0E0F4FF, lightTaut = 0xFFFF5A4A;
        float sagStrength = 7f * slack;
        MinigameArt.batch(g, () -> {
            float startY = hookY - 5f;
            // The curve's middle control point is pushed down and right by the sag; with slack 0
            // the line only bends by the path between its ends.
            float cx = (hookX + rodX) / 2f + sagStrength;
            float cy = (startY + rodY) / 2f + sagStrength * 0.6f;
            float prevX = hookX, prevY = startY;
            final int segs = 14;
            for (int i = 1; i <= segs; i++) {
                float u = i / (float) segs;
                float inv = 1f - u;
                // A quadratic Bezier sampled into 14 straight pieces, coloured from calm to taut
                // by the current tension.
                float qx = inv * inv * hookX + 2f * inv * u * cx + u * u * rodX;
                float qy = inv * inv * startY + 2f * inv * u * cy + u * u * rodY;
                MinigameArt.line(g, prevX, prevY, qx, qy, MinigameArt.lerp(lightCalm, lightTaut, ten));
                prevX = qx;
                prevY = qy;
            }
            // rod stub (the rod segment linking into the reel button)
            g.m_280509_(wx0 + ww + 3, reelCy - 2, reelCx - 9, reelCy + 2, 0xFF2A3448);
            g.m_280509_(wx0 + ww + 3, reelCy - 2, reelCx - 9, reelCy - 1, 0xFF4A5A78);
        });

        // bobber
        int bob = struggling ? MinigameArt.lerp(0xFFFFFFFF, 0xFFFF7A6A, MinigameArt.pulse(t, 3f)) : 0xFFFFFFFF;
        MinigameArt.sprite(g, MinigameArt.BOBBER, hookX, hookY, 1f, (float) Math.sin(t * 2.4f) * 8f, bob);
        if (struggling) {
            GalaxyUi.centered(g, GalaxyUi.bold(Component.m_237113_("!")), Math.round(hookX) + 6, Math.round(hookY) - 12,
                    MinigameArt.alpha(0xFFFF6A5A, 0.5f + 0.5f * MinigameArt.pulse(t, 4f)));
        }

        // reel button (spins; shakes under high tension)
        float ja = (ten > 0.6f && !finished) ? (float) (Math.random() - 0.5) * 1.6f * ten : 0f;
        MinigameArt.sprite(g, MinigameArt.REEL, reelCx + ja, reelCy, 0.95f, reelAngle, 0xFFFFFFFF);
    }

    // ───────────────────────── progress meter ─────────────────────────

    private void renderMeter(GuiGraphics g, Font f, int mx, int mTop, int mw, int mh, float prog, boolean struggling, float t) {
        int jx = struggling ? Math.round((float) (Math.random() - 0.5) * 2f) : 0;
        int m0 = mx + jx;
        // For example mh 200 and prog 0.5 gives a 100 px fill, drawn up from the bottom.
        int fill = Math.round(mh * prog);
        int c = progColor(prog);
        int frame = struggling ? MinigameArt.lerp(0xFF2E5C94, 0xFFFF5A5A, MinigameArt.pulse(t, 3f)) : 0xFF2E5C94;

        // when nearly full it exudes a warm aura
        if (prog > 0.85f) {
            // The aura's alpha climbs from 0 at 85% to 0.6 at full; for example 0.925 gives 0.3.
            MinigameArt.glow(g, m0 + mw / 2f, mTop + mh - fill, 34f, MinigameArt.alpha(0xFFFFD54A, (prog - 0.85f) / 0.15f * 0.6f));
        }

        MinigameArt.batch(g, () -> {
            MinigameArt.round(g, m0 - 2, mTop - 2, mw + 4, mh + 4, 2, 0xFF070B16);
            MinigameArt.roundOutline(g, m0 - 2, mTop - 2, mw + 4, mh + 4, frame);
            g.m_280509_(m0, mTop, m0 + mw, mTop + mh, 0xFF101828);

            if (fill > 0) {
                int fillTop = mTop + mh - fill;
                g.m_280024_(m0, fillTop, m0 + mw, mTop + mh, MinigameArt.lighten(c, 0.25f), MinigameArt.lerp(c, 0xFF000000, 0.35f));
                // left glassy highlight, top edge and rising bubbles
                g.m_280509_(m0 + 1, fillTop, m0 + 2, mTop + mh, 0x50FFFFFF);
                g.m_280509_(m0, fillTop, m0 + mw, fillTop + 1, MinigameArt.lighten(c, 0.6f));
                for (int i = 0; i < 3; i++) {
                    // Each bubble loops from the bottom of the fill upward at its own speed and is
                    // hidden when it would reach the fill's top edge.
                    float k = (t * (0.45f + i * 0.17f) + i * 0.33f) % 1f;
                    int by = mTop + mh - 2 - Math.round(k * Math.max(1, fill - 3));
                    int bx = m0 + 3 + (i * 3) % Math.max(1, mw - 4);
                    if (by > fillTop + 1) g.m_280509_(bx, by, bx + 1, by + 1, 0x90FFFFFF);
                }
            }
            // quartile ticks
            for (int i = 1; i < 4; i++) {
                int ty = mTop + Math.round(mh * i / 4f);
                g.m_280509_(m0 + mw + 2, ty, m0 + mw + 4, ty + 1, 0x6096C8F0);
            }
        });
        // While struggling, a pulsing red tint is laid over the fill as its own layer on top.
        if (struggling && fill > 0) {
            float tint = MinigameArt.pulse(t, 3f);
            MinigameArt.batch(g, () ->
                    g.m_280509_(m0, mTop + mh - fill, m0 + mw, mTop + mh, MinigameArt.alpha(0xFFFF2A2A, 0.25f + 0.30f * tint)));
        }
        MinigameArt.sprite(g, MinigameArt.HOOK, m0 + mw / 2f, mTop - 8f, 1f, (float) Math.sin(t * 2.2f) * 10f,
                prog > 0.85f ? 0xFFFFE07A : 0xFFDDE8F5);
    }

    // ───────────────────────── info column ─────────────────────────

    private void renderInfo(GuiGraphics g, Font f, int ix, int top, int iw, int maxY, float prog, float ten, float t) {
        // fish plate (glowing frame) with the animated fish
        int s = 44;
        int fbx = ix + iw / 2, fby = top + 2;
        MinigameArt.glow(g, fbx, fby + s / 2f, 64f, MinigameArt.alpha(rarityColor, 0.35f + 0.15f * MinigameArt.pulse(t, 0.5f)));
        MinigameArt.batch(g, () -> {
            MinigameArt.round(g, fbx - s / 2, fby, s, s, 3, 0xF00E1426);
            MinigameArt.roundOutline(g, fbx - s / 2, fby, s, s, MinigameArt.alpha(rarityColor, 0.9f));
            g.m_280024_(fbx - s / 2 + 1, fby + 1, fbx + s / 2 - 1, fby + s / 2,
                    MinigameArt.alpha(rarityColor, 0.18f), 0);
        });
        if (!finished) {
            PoseStack pose = g.m_280168_();
            pose.m_85836_();
            pose.m_252880_(fbx, fby + s / 2f + (float) Math.sin(t * 2f) * 1.5f, 0f);
            pose.m_85841_(2f, 2f, 1f);
            g.m_280480_(msg.icon, -8, -8);
            pose.m_85849_();
        }

        int ty = fby + s + 6;
        centeredFit(g, f, fishName, ix, iw, ty, 0xFFF2F2F7);
        centeredFit(g, f, Component.m_237115_("evsatec.gw.rarity." + rarity), ix, iw, ty + 11, rarityColor);
        centeredFit(g, f, Component.m_237115_("evsatec.gw.ui.fish.behavior." + fishBehavior), ix, iw, ty + 22, 0xFF8A8AA0);

        // big progress %
        int big = ty + 44;
        // The percentage and the tension bar are drawn only if they fit above maxY, so short
        // panels drop them instead of running into the footer.
        if (big + 22 < maxY) {
            MinigameArt.bigText(g, f, GalaxyUi.bold(Component.m_237113_(Math.round(prog * 100f) + "%")), fbx, big + 4, 1.7f, progColor(prog));
            GalaxyUi.centered(g, Component.m_237115_("evsatec.gw.ui.fish.catch"), fbx, big + 15, 0xFF8A8AA0);
        }

        // tension bar
        int tenY = big + 32;
        if (tenY + 10 < maxY) {
            g.m_280614_(f, Component.m_237115_("evsatec.gw.ui.fish.tension"), ix, tenY, 0xFF8A8AA0, false);
            int bw = iw;
            GalaxyUi.bar(g, ix, tenY + 10, bw, 5, ten, 0xFF7CFC72, MinigameArt.lerp(0xFFFFD54A, 0xFFFF5A5A, ten));
        }
    }

    /**
     * Centres the text when it fits the column width, and otherwise draws it clipped from the left
     * edge.
     */
    private static void centeredFit(GuiGraphics g, Font f, Component text, int ix, int iw, int y, int color) {
        if (f.m_92852_(text) <= iw) {
            GalaxyUi.centered(g, text, ix + iw / 2, y, color);
        } else {
            GalaxyUi.clipped(g, text, ix, y, iw, color);
        }
    }

    // ───────────────────────── footer ─────────────────────────

    private void renderFooter(GuiGraphics g, Font f, int x0, int x1, int footY, int bottom, float partial) {
        // Remaining fraction of the time limit, using the partial tick so the bar shrinks
        // smoothly; Math.max(1, ...) guards a zero limit.
        float timeRatio = 1f - Mth.m_14036_((tick + partial) / Math.max(1f, msg.timeLimitTicks), 0f, 1f);
        MinigameArt.sprite(g, MinigameArt.CLOCK, x0 + 4.5f, footY + 2.5f, 1f, 0f, 0xFFFFFFFF);
        // Under 25% of the time left, the bar turns red and its label colour pulses.
        boolean danger = timeRatio < 0.25f && !finished;
        int c = danger ? MinigameArt.lerp(0xFFFF5A5A, 0xFFFFFFFF, MinigameArt.pulse(seconds(), 2f) * 0.4f) : 0xFF7FE0FF;
        GalaxyUi.bar(g, x0 + 11, footY, x1 - x0 - 11, 5, timeRatio, danger ? 0xFFFF5A5A : 0xFF2E9BFF, c);
        hints(g, f, x0, x1, bottom - 11, holding() && !finished, Component.m_237115_("evsatec.gw.ui.fish.hint_short"),
                0xFF7FE0FF);
    }

    /** Two keycaps + a hint, laid out as a centred group. */
    static void hints(GuiGraphics g, Font f, int x0, int x1, int y, boolean heldPulse, Component action, int accent) {
        Component a = Component.m_237115_("evsatec.gw.ui.key.click");
        Component b = Component.m_237115_("evsatec.gw.ui.key.space");
        int wa = f.m_92852_(a) + 8, wb = f.m_92852_(b) + 8, aw = f.m_92852_(action);
        // Total width is the two keycaps, each text plus 8, with gaps of 3 and 5, plus the action
        // text; the group is centred, and when it is too wide it starts at x0.
        int total = wa + 3 + wb + 5 + aw;
        int hx = x0 + Math.max(0, (x1 - x0 - total) / 2);
        // Each keycap call returns an amount that is added to hx along with the gap, so the next
        // item starts right after it.
        hx += MinigameArt.keycap(g, f, a, hx, y, accent, heldPulse) + 3;
        hx += MinigameArt.keycap(g, f, b, hx, y, accent, heldPulse) + 5;
        // The action text is clipped to the space left, with a floor of 10 px.
        GalaxyUi.clipped(g, action, hx, y + 2, Math.max(10, x1 - hx), 0xFFC8CCE0);
    }

    /**
     * Red to yellow over 0..0.33, then yellow to green over the rest; for example 0.665 sits
     * halfway from yellow to green.
     */
    static int progColor(float v) {
        return v < 0.33f ? MinigameArt.lerp(0xFFFF5A5A, 0xFFFFD54A, v / 0.33f)
                : MinigameArt.lerp(0xFFFFD54A, 0xFF7CFC72, (v - 0.33f) / 0.67f);
    }
}
