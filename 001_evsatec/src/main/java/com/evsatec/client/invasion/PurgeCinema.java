package com.evsatec.client.invasion;

import com.evsatec.EvsaTec;
import com.evsatec.client.CinematicCamera;
import com.evsatec.client.FormRevealClient;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.space.ClientGalaxy;
import com.evsatec.client.space.SpaceClientConfig;
import com.evsatec.client.space.SpaceFx;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.invasion.PurgeCinemaS2C;
import com.evsatec.invasion.PurgeRewardS2C;
import com.evsatec.space.GalaxyPlanet;
import com.evsatec.space.SpaceDims;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;
import com.dragonminez.common.init.MainSounds;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.math.Axis;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side purge cinematics: the invasion intro, the boss announcement, the final blow and the
 * planet's destruction. The server only reports what happened; the camera shots and title cards are
 * built here. The camera is a client-only {@link Marker} set as the camera entity, eased each tick
 * toward the position and look-at target of the current shot.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class PurgeCinema {

    private PurgeCinema() {
    }

    /** HUD layer that draws the letterbox bars and the title cards. */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) ->
            render(graphics, partialTick, width, height);
    private static final ResourceLocation OVERLAY_ID = EvsaTec.id("purge_cinema");
    private static final ResourceLocation SPACE_HUD_ID = EvsaTec.id("space_hud");

    /**
     * Must match the distance the third-person camera keeps behind its entity. place() puts the
     * marker this far ahead of camPos; if the two differ, the view no longer lands on camPos.
     */
    private static final double THIRD_PERSON_DISTANCE = 4.0;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** Hard ceiling so a lost packet can never strand a player in the cinema. */
    private static final int HARD_LIMIT = 20 * 60;

    /** Ticks after the explosion before the cinema ends. */
    private static final int AFTER_BLAST = 210;
    /** Ticks after the blast before the title card fades in, and before the credits arrive. */
    private static final int TITLE_AT = 30;
    private static final int CREDITS_AT = 80;

    private static final int PURPLE = 0xFFC68CFF;
    private static final int RED = 0xFFFF4D4D;

    // --- cinema instance state ------------------------------------------------------------------

    /** The cinematic currently playing. */
    @Nullable
    private static PurgeCinemaS2C msg;
    /** Received but not started yet; starts as soon as the player is free. */
    @Nullable
    private static PurgeCinemaS2C waiting;
    private static int waitingTicks;

    /** The shot's own clock, driven by client ticks (so it pauses with the world). */
    private static int age;
    private static int duration;

    @Nullable
    private static Marker camera;
    @Nullable
    private static CameraType previousType;
    /** Camera state as continuous angles. */
    private static Vec3 camPos = Vec3.f_82478_;
    private static double camYaw;
    private static double camPitch;
    private static float roll;
    /** Which shot the camera was on last tick; a change means "cut", not "glide". */
    private static int lastShot = -1;

    /** Shot timing, in {@link #age} ticks (late impact or explosion events may shift these). */
    private static int impactAt;
    private static int explodeAt;
    private static boolean impactSeen;
    private static boolean blastSeen;
    private static boolean explodedSeen;

    /** Reward summary shown in the finale's credits. */
    @Nullable
    private static PurgeRewardS2C credits;
    private static int creditsAge = -1;

    // --- self-charge framing (deliberately NOT the marker camera) --------------------------------

    /** The camera type before self-charge switched to third person; null = not framing a charge. */
    @Nullable
    private static CameraType chargePrevious;

    /** Resume sounds one tick after a skipped pause screen. */
    private static boolean resumeSounds;
    /** A camera type owed back once the player is the camera entity again (see {@link #stop}). */
    @Nullable
    private static CameraType pendingRestore;

    // --- public surface --------------------------------------------------------------------------

    public static boolean active() {
        return camera != null;
    }

    /** Is the final blow or the destruction of {@code planetId} being filmed, or about to be? */
    public static boolean watching(String planetId) {
        PurgeCinemaS2C m = msg;
        if (camera != null && m != null && (m.type == 2 || m.type == 3)) {
            return m.planetId.equals(planetId);
        }
        // A queued final blow does not count, only a queued destruction, which is the only queued
        // type offerCredits accepts too.
        m = waiting;
        return m != null && m.type == 3 && m.planetId.equals(planetId);
    }

    private static boolean enabled(byte type) {
        SpaceClientConfig cfg = SpaceClientConfig.get();
        if (!cfg.purgeCinematics) {
            return false;
        }
        return switch (type) {
            case 0 -> cfg.purgeIntro;
            case 1 -> cfg.purgeBoss;
            default -> cfg.purgeFinalBlow;
        };
    }

    public static void handle(PurgeCinemaS2C m) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !enabled(m.type)) {
            return;
        }

        // A newer cinematic replaces the running one.
        if (camera != null) {
            // Replacing stops the running one with a full restore before the new one is queued. An
            // older queued one is overwritten.
            stop(true);
        }
        waiting = m;
        waitingTicks = 0;
        tryStart(mc);
    }

    /** Attaches the reward summary to the running or pending finale. {@code false} = nothing to
     *  attach it to, so the caller should show it on its own. */
    public static boolean offerCredits(PurgeRewardS2C reward) {
        if (camera != null && msg != null && (msg.type == 2 || msg.type == 3)) {
            credits = reward;
            // Reset so a summary replacing an earlier one gets its full time on screen. The
            // pending branch needs no reset because start resets it.
            creditsAge = -1;
            return true;
        }
        if (waiting != null && waiting.type == 3) {
            credits = reward;
            return true;
        }
        return false;
    }

    // --- hooks fired by the world ----------------------------------------------------------------

    /** The final blow hit the planet. */
    public static void onImpact(String planetId) {
        if (camera != null && msg != null && msg.type == 2 && msg.planetId.equals(planetId)
                && !impactSeen) {
            impactSeen = true;
            // Shift the planned explosion by however early or late the impact arrived.
            int shift = age - impactAt;
            impactAt = age;
            if (!blastSeen) {
                // Worked example: a planned impact at 40 and explosion at 70, with the impact
                // arriving at age 52, gives shift 12, explodeAt 82 and duration 292. The floor
                // keeps the explosion at least one tick after the impact tick when the shift would
                // pull it earlier.
                explodeAt = Math.max(age + 1, explodeAt + shift);
                duration = explodeAt + AFTER_BLAST;
            }
        }
    }

    /** The planet exploded. Also accepted without a prior {@link #onImpact}. */
    public static void onExplode(String planetId) {
        if (camera == null || msg == null || !msg.planetId.equals(planetId)) {
            return;
        }
        if (msg.type != 2 && msg.type != 3) {
            return;
        }
        if (blastSeen) {
            return;
        }
        blastSeen = true;
        impactSeen = true;
        explodeAt = age;
        // Keeps impactAt no later than explodeAt, so the orbit phase in finalShot never divides by
        // a negative span.
        impactAt = Math.min(impactAt, explodeAt);
        duration = explodeAt + AFTER_BLAST;
        blastFx();
    }

    // --- self-charge framing ----------------------------------------------------------------------

    /**
     * The local player began charging on an unstable planet: switch to third person. This only
     * changes the camera type, so the player keeps full control while charging.
     */
    public static void onSelfCharge(String planetId) {
        Minecraft mc = Minecraft.m_91087_();
        SpaceClientConfig cfg = SpaceClientConfig.get();
        // Never framed while any cinema or other camera is active, so two parties don't both owe a
        // camera type back.
        if (!cfg.purgeCinematics || !cfg.purgeChargeView || camera != null || CinematicCamera.active()) {
            return;
        }
        GalaxyPlanet p = ClientGalaxy.planet(planetId);
        if (p == null || !p.info.isUnstable(ClientGalaxy.serverNow())) {
            return;
        }
        // Only switch away from first person.
        if (chargePrevious == null && mc.f_91066_.m_92176_().m_90612_()) {
            // The null check stops a repeated charge start from overwriting the saved type with
            // the framing itself.
            chargePrevious = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
    }

    /** The charge ended: give the camera type back, if it was switched for the charge. */
    public static void onSelfChargeEnd() {
        if (chargePrevious == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // If the player changed their camera themselves mid-charge, their choice wins.
        if (mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(chargePrevious);
        }
        chargePrevious = null;
    }

    // --- lifecycle --------------------------------------------------------------------------------

    private static void tryStart(Minecraft mc) {
        PurgeCinemaS2C m = waiting;
        if (m == null || mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        if (mc.f_91080_ != null || !mc.f_91074_.m_6084_() || CinematicCamera.active() || FormRevealClient.cameraActive()) {
            return; // keep waiting
        }
        // Final blow and destruction only play in space (keep waiting until then); intro and boss
        // never play in space (dropped).
        boolean space = SpaceDims.isSpace(mc.f_91073_);
        if ((m.type == 2 || m.type == 3) && !space) {
            return;
        }
        if ((m.type == 0 || m.type == 1) && space) {
            waiting = null;
            return;
        }
        waiting = null;
        msg = m;
        age = 0;
        // -1 matches no real shot, so the first result() of this cinematic is a hard cut.
        lastShot = -1;
        roll = 0f;
        if (m.type != 3) {
            // Kept for the destruction, because offerCredits may have attached rewards while it
            // was still queued.
            credits = null;
        }
        creditsAge = -1;
        explodedSeen = false;

        impactSeen = false;
        blastSeen = false;
        switch (m.type) {
            case 0, 1 -> {
                // At least 40 ticks, enough for the 10-tick letterbox fade in and the 10-tick fade
                // out.
                duration = Math.max(40, m.ticks);
                // Far beyond HARD_LIMIT (1200), so intro and boss never reach the impact or
                // explosion beats, and creditsAge never starts counting.
                explodeAt = 1_000_000;
                impactAt = 1_000_000;
            }
            case 2 -> {
                // Example: ticks 25 and ticks2 35 give impactAt 25, explodeAt 60 and duration 270.
                // Each gap is at least 10 ticks.
                impactAt = Math.max(10, m.ticks);
                explodeAt = impactAt + Math.max(10, m.ticks2);
                duration = explodeAt + AFTER_BLAST;
            }
            default -> { // the planet is already gone: start at the explosion
                // With explodeAt 0, the title arrives at age 30, the credits at 80 and the end at
                // 210.
                impactAt = 0;
                explodeAt = 0;
                impactSeen = true;
                blastSeen = true;
                duration = AFTER_BLAST;
            }
        }

        // Charge framing and the cinema would otherwise both try to hand back a camera type.
        // Ending the framing first leaves only the cinema's record.
        onSelfChargeEnd();

        Camera main = mc.f_91063_.m_109153_();
        // Seeding from the current view matters for bossShot. Its wait-for-boss fallback holds
        // camPos and the angles unchanged, so without this seed it would show the previous
        // cinematic's last view.
        camPos = main.m_90583_();
        camYaw = main.m_90590_();
        camPitch = main.m_90589_();

        // Recorded before line 336 changes it, and after onSelfChargeEnd, so the cinema stores the
        // player's own view and not the charge framing.
        previousType = mc.f_91066_.m_92176_();
        camera = new Marker(EntityType.f_147036_, mc.f_91073_);
        // Positioned before it becomes the view, so the first rendered frame is already on the
        // shot.
        place(true);
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        // Ship controls keep their own camera while flying.
        if (!ShipControls.active()) {
            // The marker only becomes the view here. stop() therefore checks "mine" before taking
            // the view back.
            mc.m_91118_(camera);
        }
        // Runs after the view switch, so it settles on the marker.
        snapEyeHeight(mc, camera);
        stopInput(mc.f_91074_);

        switch (m.type) {
            case 0 -> {
                sound(SoundEvents.f_12563_, 0.55f, 0.35f);
                sound(MainSounds.FRIEZA_SOLDIER_AMBIENT.get(), 0.9f, 0.8f);
            }
            case 1 -> {
                sound(SoundEvents.f_11894_, 0.7f, 0.5f);
                sound(MainSounds.LOCKON.get(), 0.8f, 0.9f);
            }
            case 2 -> {
                sound(MainSounds.KI_SUPERNOVA_FIRE.get(), 0.7f, 0.6f);
            }
            default -> {
                blastFx();
            }
        }
    }

    private static void skip() {
        stop(true);
    }

    private static void stop(boolean restore) {
        Minecraft mc = Minecraft.m_91087_();
        // The view is only taken back if our marker still holds it. stop(false) comes from the
        // tick when another camera has taken over.
        boolean mine = camera != null && mc.m_91288_() == camera && mc.f_91074_ != null;
        if (restore && mine) {
            mc.m_91118_(mc.f_91074_);
        }
        // Checked after the possible hand-back above, so a successful restore counts as being on
        // the player.
        boolean onPlayer = mc.f_91074_ != null && mc.m_91288_() == mc.f_91074_;
        if (camera != null && previousType != null) {
            // Only hand back what we changed; if the player switched view themselves, their choice wins.
            if (onPlayer && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
                // Hands the type back only if it is still third person back, so a view the player
                // picked during the shot is kept.
                mc.f_91066_.m_92157_(previousType);
            } else if (!onPlayer) {
                // Another camera holds the view; restore once the player has it back.
                pendingRestore = previousType;
            }
        }
        if (restore && mine && mc.f_91074_ != null) {
            snapEyeHeight(mc, mc.f_91074_);
        }
        // Credits that were never shown (or barely) still get their card.
        PurgeRewardS2C c = credits;
        // A summary shown for fewer than 100 ticks, or never shown (-1), is shown again as a
        // standalone card so the rewards are not lost when the cinema ends early.
        if (c != null && (creditsAge < 0 || creditsAge < 100)) {
            InvasionClient.showPurgeCard(c);
        }
        camera = null;
        previousType = null;
        msg = null;
        credits = null;
        creditsAge = -1;
        roll = 0f;
    }

    /** Re-runs camera setup so the main camera settles on the entity's eye height at once. */
    private static void snapEyeHeight(Minecraft mc, Entity entity) {
        if (mc.f_91073_ == null) {
            return;
        }
        Camera main = mc.f_91063_.m_109153_();
        CameraType type = mc.f_91066_.m_92176_();
        main.m_90575_(mc.f_91073_, entity, !type.m_90612_(), type.m_90613_(), 1.0f);
        for (int i = 0; i < 12; i++) {
            main.m_90565_();
        }
    }

    // --- input + player safety -------------------------------------------------------------------

    /** Zeroes movement input and stops sprinting while the cinema plays. */
    private static void stopInput(LocalPlayer player) {
        player.f_20900_ = 0f;
        player.f_20902_ = 0f;
        player.m_6862_(false);
    }

    // --- tick ------------------------------------------------------------------------------------

    private static void sound(SoundEvent event, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(event, pitch, volume));
    }

    /** Flash, shake and sounds of the planet exploding. Runs once per cinematic. */
    private static void blastFx() {
        if (explodedSeen) {
            return;
        }
        explodedSeen = true;
        SpaceFx.cinemaFlash(0.95f, 1600L);
        SpaceFx.cinemaShake(1.4f, 2600L);
        sound(SoundEvents.f_11913_, 0.35f, 1.0f);
        sound(SoundEvents.f_12090_, 0.4f, 0.9f);
        sound(MainSounds.KI_EXPLOSION_IMPACT.get(), 0.5f, 1.0f);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            if (camera != null) {
                stop(true);
            }
            waiting = null;
            chargePrevious = null; // nothing of ours survives leaving the world
            return;
        }

        // Resume sounds after a skipped pause screen, unless another screen is open by now.
        if (resumeSounds) {
            resumeSounds = false;
            if (mc.f_91080_ == null) {
                mc.m_91106_().m_120407_();
            }
        }

        // Hand back the camera type owed from a cinema that ended while another camera held the view.
        if (pendingRestore != null && camera == null && mc.m_91288_() == mc.f_91074_
                && !CinematicCamera.active() && !FormRevealClient.cameraActive()) {
            // Handed back only if still third person back, so a view the player chose in the
            // meantime wins.
            if (mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
                mc.f_91066_.m_92157_(pendingRestore);
            }
            pendingRestore = null;
        }

        // Self-charge framing ends with the charge, or when leaving space.
        if (chargePrevious != null && (!SpaceFx.selfCharging() || !SpaceDims.isSpace(mc.f_91073_))) {
            onSelfChargeEnd();
        }

        // A queued cinematic waits a limited time for its chance to start.
        if (waiting != null) {
            // Queued limits, counted in client ticks: 140 (7 s) for the destruction, 60 for the
            // final blow, 30 for intro and boss.
            int maxWait = waiting.type == 3 ? 140
                    : waiting.type == 2 ? 60 : 30;
            if (++waitingTicks > maxWait) {
                waiting = null;
                // An expired finale still delivers its rewards as a standalone card, unless
                // another cinematic is running.
                if (camera == null && credits != null) {
                    InvasionClient.showPurgeCard(credits);
                    credits = null;
                }
            } else if (camera == null) {
                tryStart(mc);
            }
        }

        if (camera == null) {
            return;
        }
        // World changed, player died or a screen opened: end the cinema.
        if (camera.m_9236_() != mc.f_91073_ || !mc.f_91074_.m_6084_() || mc.f_91080_ != null) {
            // These checks come before the pause check, so a screen or death ends the cinema even
            // while paused.
            stop(true);
            return;
        }
        // Another camera took over: give up without taking the view back.
        if (mc.m_91288_() != camera) {
            // Stops without restoring, so the other camera keeps the view. Any owed camera type
            // becomes pendingRestore.
            stop(false);
            return;
        }
        if (mc.m_91104_()) {
            return; // the world is paused; the cinema pauses with it
        }

        // Keep third person for the whole shot.
        if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
            // Reasserted every tick because the player can change view during the shot.
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }

        age++;
        // creditsAge starts at -1, so the first counted tick, explodeAt + 80, makes it 0.
        if (credits != null && msg != null && age >= explodeAt + CREDITS_AT) {
            creditsAge++;
        }
        // HARD_LIMIT is 1200 ticks, one minute at 20 ticks per second. It applies even if a late
        // event keeps pushing duration out.
        if (age > duration || age > HARD_LIMIT) {
            stop(true);
            return;
        }

        // Repeated every tick after the end checks; zeroing it once at the start would not hold
        // the player still through the shot.
        stopInput(mc.f_91074_);

        Vec3[] want = shot(mc);
        if (want == null) {
            stop(true);
            return;
        }

        // Ease toward the shot's target by its smoothing factor; a factor of 1 is a hard cut.
        Vec3 goal = clear(mc, want[0], want[1]);
        double k = want[2].f_82479_;
        // Each tick covers the fraction k of the remaining gap. With k 0.25, about 90% of the
        // distance is covered after 8 ticks (0.75^8 ≈ 0.10).
        camPos = camPos.m_82549_(goal.m_82546_(camPos).m_82490_(k));
        Vec3 look = want[1].m_82546_(camPos);
        double h = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        // Yaw 0 faces +Z, matching the forward vector in place(). Pitch is negative when looking
        // up.
        double wantYaw = Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        // For a target straight above or below, h is near zero. The 1e-3 floor keeps the angle
        // near ±90, and the clamp holds it at ±89.
        double wantPitch = Mth.m_14008_(-Math.toDegrees(Math.atan2(look.f_82480_, Math.max(1e-3, h))), -89, 89);
        // A cut faces its new subject at once; otherwise the angles turn a bit faster than the position moves.
        double turn = k >= 1.0 ? 1.0 : Math.min(1.0, k + 0.25);
        // Example: k 0.08 on the explosion shot turns the angles 0.33 of the gap per tick. k 0.55
        // turns them 0.8.
        camYaw += Mth.m_14175_(wantYaw - camYaw) * turn;
        camPitch += (wantPitch - camPitch) * turn;
        // Only the first tick of a shot (k forced to 1) snaps. Every other tick interpolates.
        place(k >= 1.0);
    }

    /**
     * Smoothstep on a clamped t: ease(0.25) = 0.156, ease(0.5) = 0.5, ease(1) = 1. Input outside
     * 0..1 is clamped first.
     */
    private static double ease(double t) {
        t = Mth.m_14008_(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Horizontal unit direction of {@code v}, or {@code fallback} when it has none. */
    private static Vec3 flat(Vec3 v, Vec3 fallback) {
        Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
        // A near-zero horizontal part, for example v pointing straight up, returns the fallback
        // instead of normalising a zero vector.
        return f.m_82556_() < 1e-6 ? fallback : f.m_82541_();
    }

    // --- shots: each returns {position, lookAt, (smoothing, 0, 0)} -------------------------------

    @Nullable
    private static Vec3[] shot(Minecraft mc) {
        PurgeCinemaS2C m = msg;
        if (m == null || mc.f_91074_ == null) {
            return null;
        }
        return switch (m.type) {
            case 0 -> introShot(mc, m);
            case 1 -> bossShot(mc, m);
            case 2 -> finalShot(mc, m);
            default -> endingShot(mc, m);
        };
    }

    /** Three takes: a high orbit, a low sweep around the ring, then behind the player. */
    private static Vec3[] introShot(Minecraft mc, PurgeCinemaS2C m) {
        LocalPlayer p = mc.f_91074_;
        Vec3 c = new Vec3(m.x, m.y, m.z);
        double ring = Math.max(12, m.size);
        Vec3 toPlayer = flat(p.m_20182_().m_82546_(c), new Vec3(1, 0, 0));
        // Angle of the player around the ring centre, so every take is placed relative to where
        // the player stands.
        double a0 = Math.atan2(toPlayer.f_82481_, toPlayer.f_82479_);
        double t = age / (double) Math.max(1, duration);
        roll = 0f;

        // For a 100-tick duration: take 0 covers ticks 0-41, take 1 covers 42-74, take 2 covers
        // 75-100.
        if (t < 0.42) {
            double tt = t / 0.42;
            double ang = a0 + Math.PI * 0.6 + tt * 0.55;
            double r = ring + 24 - 6 * tt;
            Vec3 pos = c.m_82520_(Math.cos(ang) * r, 26 - 7 * tt, Math.sin(ang) * r);
            roll = (float) (-4 * (1 - tt));
            return result(0, pos, c.m_82549_(UP.m_82490_(2)), 0.2);
        }
        if (t < 0.75) {
            double tt = (t - 0.42) / 0.33;
            double ang = a0 + Math.PI * (0.25 + 0.5 * ease(tt));
            Vec3 pos = c.m_82520_(Math.cos(ang) * ring * 0.85, 3.5 + tt, Math.sin(ang) * ring * 0.85);
            Vec3 look = c.m_82520_(Math.cos(ang + Math.PI * 0.7) * ring * 0.6, 9,
                    Math.sin(ang + Math.PI * 0.7) * ring * 0.6);
            roll = 3f;
            return result(1, pos, look, 0.25);
        }
        // Looks from the player toward the centre. The fallbacks are the player's facing, then +Z.
        double tt = (t - 0.75) / 0.25;
        Vec3 look = flat(c.m_82546_(p.m_20182_()), flat(p.m_20154_(), new Vec3(0, 0, 1)));
        // The look direction turned 90° in the horizontal plane, used to offset the camera over a
        // shoulder.
        Vec3 side = new Vec3(-look.f_82481_, 0, look.f_82479_);
        double back = Mth.m_14139_(ease(tt), 6.5, 3.2);
        Vec3 pos = p.m_20182_().m_82546_(look.m_82490_(back))
                .m_82549_(side.m_82490_(1.1))
                .m_82549_(UP.m_82490_(Mth.m_14139_(ease(tt), 3.0, 1.9)));
        return result(2, pos, c.m_82549_(UP.m_82490_(1.5)).m_82549_(look.m_82490_(4)), 0.3);
    }

    /** The boss entity may not be loaded yet: hold the current view briefly, then give up. */
    @Nullable
    private static Vec3[] bossShot(Minecraft mc, PurgeCinemaS2C m) {
        Entity boss = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(m.entityId);
        if (boss == null) {
            // Shot id -1 equals lastShot's start value, so this is not a cut. Smoothing 0 freezes
            // the seeded view. After 10 ticks the null return ends the cinematic.
            return age > 10 ? null : result(-1, camPos, camPos.m_82549_(Vec3.m_82498_((float) camPitch, (float) camYaw)), 0);
        }
        LocalPlayer p = mc.f_91074_;
        Vec3 feet = boss.m_20182_();
        // Floored at 1, so very short bosses are framed as if one block tall. For h = 2, line 626
        // closes from 4.6 to 3.4 blocks.
        double h = Math.max(1, boss.m_20206_());
        Vec3 f = flat(p.m_20182_().m_82546_(feet), flat(boss.m_20154_(), new Vec3(1, 0, 0)));
        Vec3 s = new Vec3(-f.f_82481_, 0, f.f_82479_);
        roll = 0f;

        if (age < 26) {
            // Low angle close to the boss, looking up at it.
            double tt = age / 26.0;
            double dist = Mth.m_14139_(ease(tt), 3.8 + h * 0.4, 2.6 + h * 0.4);
            roll = 3f;
            return result(0, feet.m_82549_(f.m_82490_(dist)).m_82549_(s.m_82490_(0.8)).m_82549_(UP.m_82490_(0.3)),
                    feet.m_82549_(UP.m_82490_(h * 0.85)), 0.35);
        }
        // Wider three-quarter view, slowly closing in.
        double tt = (age - 26) / (double) Math.max(1, duration - 26);
        // Over the rest of the duration the camera closes in by exactly one block, since tt runs
        // from 0 to 1.
        return result(1, feet.m_82549_(f.m_82490_(5.5 + h - tt)).m_82549_(s.m_82490_(-2.2)).m_82549_(UP.m_82490_(1.2)),
                feet.m_82549_(UP.m_82490_(h * 0.6)), 0.3);
    }

    /** From the shooter, following the ball, around the planet until the blast, then the aftermath. */
    private static Vec3[] finalShot(Minecraft mc, PurgeCinemaS2C m) {
        Vec3 planet = new Vec3(m.tx, m.ty, m.tz);
        Vec3 from = new Vec3(m.x, m.y, m.z);
        float size = Math.max(8, m.size);
        Vec3 d = planet.m_82546_(from);
        // d points from shooter to planet. s is its horizontal side vector; when d is vertical the
        // cross product is near zero, so both fall back to +X.
        d = d.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : d.m_82541_();
        Vec3 s = d.m_82537_(UP);
        s = s.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : s.m_82541_();
        roll = 0f;

        // Move on to the next beat when the event arrives, or after a grace period without it.
        boolean impacted = impactSeen || age >= impactAt + 30;
        // Grace periods are 30 ticks past the planned impact and 40 past the planned explosion, so
        // the shots move on even if the server event never arrives.
        boolean exploded = blastSeen || age >= explodeAt + 40;

        // The shooter shot lasts at most 14 ticks, or until the planned impact if that is sooner
        // (impactAt is at least 10).
        if (!impacted && age < Math.min(14, impactAt)) {
            // Behind the shooter, looking along the shot.
            Entity shooter = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(m.entityId);
            Vec3 base = shooter != null ? shooter.m_20182_().m_82520_(0, shooter.m_20206_() * 0.8, 0)
                    : from.m_82492_(0, 2, 0);
            Vec3 pos = base.m_82546_(d.m_82490_(4.5)).m_82549_(s.m_82490_(1.6)).m_82549_(UP.m_82490_(1.2));
            return result(0, pos, base.m_82549_(d.m_82490_(30)), 0.4);
        }
        if (!impacted) {
            // Follow the ball in flight, looking at the planet.
            float t = Mth.m_14036_((float) age / Math.max(1, impactAt), 0, 1);
            // Fraction of the planned flight time, clamped so a late impact holds the ball at the
            // planet instead of overshooting.
            Vec3 ball = SpaceFx.flightPos(from, planet, size, t);
            Vec3 pos = ball.m_82546_(d.m_82490_(22)).m_82549_(s.m_82490_(7)).m_82549_(UP.m_82490_(5));
            roll = -3f;
            return result(1, pos, planet, 0.55);
        }
        if (!exploded) {
            // Slow turn around the planet between impact and explosion.
            double tt = Mth.m_14008_((age - impactAt) / (double) Math.max(1, explodeAt - impactAt), 0, 1);
            // Orbits from 0.35 to 0.6 radians around the planet at three planet radii, between the
            // impact and the explosion.
            double ang = 0.35 + 0.25 * tt;
            Vec3 pos = planet.m_82546_(d.m_82490_(size * 3.0 * Math.cos(ang)))
                    .m_82549_(s.m_82490_(size * 3.0 * Math.sin(ang))).m_82549_(UP.m_82490_(size * 0.55));
            return result(2, pos, planet, 0.25);
        }
        return explosionShot(planet, d, s, size);
    }

    /** The aftermath shot alone, seen from the player's side of the planet. */
    private static Vec3[] endingShot(Minecraft mc, PurgeCinemaS2C m) {
        Vec3 planet = new Vec3(m.tx, m.ty, m.tz);
        float size = Math.max(8, m.size);
        // With no shooter, the aftermath is framed from the player's side of the planet.
        Vec3 d = planet.m_82546_(mc.f_91074_.m_20182_());
        d = d.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : d.m_82541_();
        Vec3 s = d.m_82537_(UP);
        s = s.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : s.m_82541_();
        return explosionShot(planet, d, s, size);
    }

    /** Wide three-quarter view of the exploding planet, slowly pulling back. */
    private static Vec3[] explosionShot(Vec3 planet, Vec3 d, Vec3 s, float size) {
        // The pull-back takes 160 of the 210 aftermath ticks. For size 8 the offset grows from
        // 27.2 back, 16 sideways and 5.6 up to 56, 33.6 and 11.2.
        double tt = Mth.m_14008_((age - explodeAt) / 160.0, 0, 1);
        double e = ease(tt);
        Vec3 pos = planet.m_82546_(d.m_82490_(size * (3.4 + 3.6 * e)))
                .m_82549_(s.m_82490_(size * (2.0 + 2.2 * e))).m_82549_(UP.m_82490_(size * (0.7 + 0.7 * e)));
        roll = (float) (2 * (1 - e));
        return result(3, pos, planet, 0.08);
    }

    /** Packs a shot; the first tick of a new shot gets smoothing 1, i.e. a hard cut. */
    private static Vec3[] result(int shotId, Vec3 pos, Vec3 look, double smooth) {
        // lastShot persists across ticks and is reset only at start, so a shot id change is the
        // only thing that triggers a cut.
        if (shotId != lastShot) {
            lastShot = shotId;
            smooth = 1;
        }
        return new Vec3[]{pos, look, new Vec3(smooth, 0, 0)};
    }

    /** Keeps the camera out of blocks: pulls it toward the look target, just past the first hit. */
    private static Vec3 clear(Minecraft mc, Vec3 want, Vec3 lookAt) {
        if (mc.f_91073_ == null || camera == null || SpaceDims.isSpace(mc.f_91073_)) {
            return want; // nothing to collide with in space
        }
        // Casts from the subject toward the wanted spot, so the camera stops on the subject's side
        // of the first block in between.
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(
                lookAt, want, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camera));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return want;
        }
        Vec3 back = lookAt.m_82546_(hit.m_82450_());
        // Steps 0.4 back toward the subject from the hit. If the hit is at the subject itself, it
        // uses the hit point rather than normalising a zero vector.
        return back.m_82556_() < 1e-4 ? hit.m_82450_() : hit.m_82450_().m_82549_(back.m_82541_().m_82490_(0.4));
    }

    private static void place(boolean snap) {
        if (camera == null) {
            return;
        }
        // The marker sits ahead of camPos, so the third-person camera behind it ends up at camPos.
        double yr = Math.toRadians(camYaw);
        double pr = Math.toRadians(camPitch);
        Vec3 forward = new Vec3(
                -Math.sin(yr) * Math.cos(pr),
                -Math.sin(pr),
                Math.cos(yr) * Math.cos(pr));
        Vec3 at = camPos.m_82549_(forward.m_82490_(THIRD_PERSON_DISTANCE));
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && !SpaceDims.isSpace(mc.f_91073_)) {
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(
                    camPos, at, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camera));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // Stops 0.25 short of the block, so the third-person camera behind the marker is
                // not placed inside it.
                at = hit.m_82450_().m_82546_(forward.m_82490_(0.25));
            }
        }
        // The same call is made before the move on glides and after it on cuts; that order alone
        // decides between the two.
        if (!snap) {
            camera.m_146867_(); // keep interpolation between ticks
        }
        camera.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        camera.m_146922_((float) camYaw);
        camera.m_146926_((float) camPitch);
        if (snap) {
            camera.m_146867_(); // a cut, not a fly-through
        }
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (ShipControls.active()) {
            return;
        }
        // The roll is added to any roll already set for the frame rather than replacing it.
        if (camera != null && roll != 0f) {
            event.setRoll(event.getRoll() + roll);
        }
    }

    /** Escape skips the cinema instead of opening the pause menu; any other screen ends it. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (camera == null && waiting == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Key code 256 is GLFW's Escape. A pause screen opened without it held is allowed to open
        // and simply ends the cinema.
        boolean esc = event.getNewScreen() instanceof PauseScreen
                && InputConstants.m_84830_(mc.m_91268_().m_85439_(), 256);
        if (camera != null) {
            if (esc) {
                event.setCanceled(true);
                resumeSounds = true;
                skip();
            } else {
                stop(true);
            }
        } else if (esc && waiting != null && waiting.type != 3) {
            // A queued destruction is not dropped. The pause screen opens, and tryStart keeps
            // waiting until it is closed or the wait runs out.
            event.setCanceled(true);
            resumeSounds = true;
            waiting = null;
        }
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (camera != null && event.getEntity() == Minecraft.m_91087_().f_91074_) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (camera != null) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /** Hides every HUD layer except this one and the space HUD while the cinema plays. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
        if (camera == null) {
            return;
        }
        ResourceLocation id = event.getOverlay().id();
        if (!id.equals(OVERLAY_ID) && !id.equals(SPACE_HUD_ID)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        if (camera != null) {
            stop(true);
        }
        waiting = null;
        credits = null;
        chargePrevious = null;
        pendingRestore = null;
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        if (camera != null) {
            stop(true);
        }
    }

    private static int fade(int argb, float alpha) {
        return GalaxyColors.fade(argb, Mth.m_14036_(alpha, 0, 1));
    }

    private static void render(GuiGraphics g, float partialTick, int width, int height) {
        PurgeCinemaS2C m = msg;
        if (camera == null || m == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        float t = age + partialTick;

        // --- cinematic letterbox ---
        float bars = t < 10 ? (t / 10f) : t > duration - 10 ? Math.max(0, (duration - t) / 10f) : 1f;
        // Bars grow over the first 10 ticks and shrink over the last 10, up to 11% of the height;
        // a 480-pixel screen gets 52-pixel bars.
        int bar = (int) (height * 0.11f * ease(bars));
        if (bar > 0) {
            g.m_280509_(0, 0, width, bar, 0xFF000000);
            g.m_280509_(0, height - bar, width, height, 0xFF000000);
        }

        Font font = GalaxyUi.font();
        switch (m.type) {
            case 0 -> introTitle(g, font, m, t, width, height, bar);
            case 1 -> bossCard(g, font, m, t, width, height);
            default -> finale(g, font, mc, m, t, width, height, bar);
        }

        // Skip hint, only once the viewer has had a moment to want it.
        if (bar > 10 && t > 12) {
            // Shown only once the bars are over 10 pixels tall and after tick 12.
            Component skip = Component.m_237115_("evsatec.purge.cine.skip");
            g.m_280614_(font, skip, width - font.m_92852_(skip) - 6, height - bar / 2 - 4, 0x90FFFFFF, false);
        }
    }

    /** Draws {@code text} centred on {@code cx} at the given scale. */
    private static void scaled(GuiGraphics g, Font font, Component text, float cx, float y, float scale, int color) {
        int w = font.m_92852_(text);
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(cx, y, 0);
            g.m_280168_().m_85841_(scale, scale, 1);
            g.m_280614_(font, text, -w / 2, 0, color, true);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /** The largest scale up to {@code scale} at which {@code text} fits in {@code maxW}. */
    private static float fit(Font font, Component text, float scale, int maxW) {
        return Math.min(scale, (float) maxW / Math.max(1, font.m_92852_(text)));
    }

    private static void introTitle(GuiGraphics g, Font font, PurgeCinemaS2C m, float t, int width, int height, int bar) {
        // Fades in over ticks 12-26 and out over the 10 ticks ending 12 ticks before the end.
        float in = Mth.m_14036_((t - 12) / 14f, 0, 1);
        float out = Mth.m_14036_((duration - 12 - t) / 10f, 0, 1);
        float a = Math.min(in, out);
        if (a <= 0.02f) {
            return;
        }

        float cy = height * 0.6f;
        Component kicker = GalaxyUi.bold(Component.m_237115_("evsatec.purge.cine.kicker"));
        Component title = GalaxyUi.bold(Component.m_237115_("evsatec.purge.cine.title"));
        float slide = (1 - (float) ease(in)) * 24;

        scaled(g, font, kicker, width / 2f, cy - 30, 1f, fade(0xFFE6E6F0, a));
        float ts = fit(font, title, 3.2f, width - 30);
        scaled(g, font, title, width / 2f - slide, cy - 18, ts, fade(0xFFFF5A3D, a));
        int lineW = (int) (Math.min(width * 0.36f, 240) * ease(in));
        // The divider sits just below the scaled title.
        int ly = (int) (cy - 16 + 9f * ts);
        // The divider follows the title's scaled height: with ts 3.2 it sits at cy + 12.8.
        g.m_280509_(width / 2 - lineW, ly, width / 2 + lineW, ly + 1, fade(PURPLE, a));
        MutableComponent planet = InvasionClient.planetName(m.planetName).m_6881_();
        Component name = GalaxyUi.bold(planet);
        scaled(g, font, name, width / 2f + slide, ly + 6, fit(font, name, 1.9f, width - 30), fade(0xFFFFFFFF, a));
        Component sub = InvasionClient.typeName(m.typeKey)
                .m_130946_("  ")
                .m_7220_(Component.m_237113_(InvasionClient.stars(m.tier)).m_130940_(ChatFormatting.GOLD))
                .m_130946_("  ")
                .m_7220_(Component.m_237110_("evsatec.purge.cine.waves", m.waves));
        scaled(g, font, sub, width / 2f, ly + 26, fit(font, sub, 1f, width - 20), fade(0xFFD8D8E6, a));

        // The order line appears from tick 40, fading in over 12 ticks, never brighter than the
        // card.
        float a2 = Math.min(a, Mth.m_14036_((t - 40) / 12f, 0, 1));
        if (a2 > 0.02f) {
            Component order = Component.m_237115_("evsatec.purge.cine.order");
            // Capped so the line stays 14 pixels above the bottom bar.
            scaled(g, font, order, width / 2f, Math.min(height - bar - 14, ly + 40), fit(font, order, 1f, width - 20),
                    fade(0xFFFF8A7A, a2));
        }
    }

    /** A tilted name band that slides in from the left. */
    private static void bossCard(GuiGraphics g, Font font, PurgeCinemaS2C m, float t, int width, int height) {
        float in = Mth.m_14036_((t - 6) / 8f, 0, 1);
        float out = Mth.m_14036_((duration - 4 - t) / 6f, 0, 1);
        float a = Math.min(in, out);
        if (a <= 0.02f) {
            return;
        }

        Component name = GalaxyUi.bold(InvasionClient.npcName(m.text, m.text2));
        Component kicker = GalaxyUi.bold(Component.m_237110_("evsatec.purge.cine.champion",
                InvasionClient.planetName(m.planetName)));

        float ns = fit(font, name, 2.8f, (int) (width * 0.7f));
        int bandW = (int) Math.min(width * 0.85f, Math.max(font.m_92852_(name) * ns,
                font.m_92852_(kicker)) + 70);
        int bandH = (int) (22 + 9 * ns);
        // Slides in from a full band width off screen to 0 as the fade-in completes.
        float slide = (1 - (float) ease(in)) * -bandW;
        float y = height * 0.62f;

        // Pose pushes sit in try/finally so an exception while drawing cannot leave the stack
        // unbalanced.
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(slide, y, 0);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-4f));
            GalaxyUi.hGradient(g, 0, 0, bandW, bandH, fade(0xE0100808, a), fade(0x00100808, a));
            g.m_280509_(0, 0, bandW - 30, 2, fade(RED, a));
            g.m_280509_(0, bandH - 2, (int) ((bandW - 60) * ease(in)), bandH, fade(0xFFFFB84D, a));
            g.m_280509_(0, 2, 6, bandH - 2, fade(RED, a));
            g.m_280614_(font, kicker, 16, 6, fade(0xFFFF8A7A, a), true);

            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(16, 18, 0);
                g.m_280168_().m_85841_(ns, ns, 1);
                g.m_280614_(font, name, 0, 0, fade(0xFFFFFFFF, a), true);
            } finally {
                g.m_280168_().m_85849_();
            }
        } finally {
            g.m_280168_().m_85849_();
        }

        Component sub = Component.m_237115_("evsatec.purge.cine.final_wave");
        float a2 = Math.min(a, Mth.m_14036_((t - 18) / 8f, 0, 1));
        if (a2 > 0.02f) {
            g.m_280614_(font, sub, 22, (int) (y + bandH + 6), fade(0xFFD8D8E6, a2), true);
        }
    }

    private static void finale(GuiGraphics g, Font font, Minecraft mc, PurgeCinemaS2C m, float t, int width, int height, int bar) {
        // Before the blast: name who fired the final blow.
        if (m.type == 2 && !blastSeen && t < explodeAt + 40) {
            // Fades in after tick 4 and out by ten ticks past the impact; the t < explodeAt + 40
            // limit matches finalShot's explosion grace.
            float a = Math.min(Mth.m_14036_((t - 4) / 8f, 0, 1),
                    Mth.m_14036_((impactAt + 10 - t) / 8f, 0, 1));
            if (a > 0.02f && !m.text.isEmpty()) {
                Component line = GalaxyUi.bold(Component.m_237110_("evsatec.purge.cine.final_blow",
                        m.text));
                scaled(g, font, line, width / 2f, height - bar - 26f,
                        fit(font, line, 1.4f, width - 20), fade(0xFFFFD27A, a));
            }
            return;
        }

        // Titles are timed from the explosion, so a late blast delays them along with the shot.
        float since = t - explodeAt;
        if (since < TITLE_AT) {
            return;
        }
        float in = Mth.m_14036_((since - TITLE_AT) / 14f, 0, 1);
        float out = Mth.m_14036_((duration - t) / 10f, 0, 1);
        float a = Math.min(in, out);
        if (a <= 0.02f) {
            return;
        }

        // From tick 80 after the blast the title shrinks to the top to make room for the credits.
        boolean showCredits = since >= CREDITS_AT;
        float titleY = showCredits ? (bar + 8) : height * 0.36f;
        Component title = GalaxyUi.bold(Component.m_237110_("evsatec.purge.cine.destroyed",
                InvasionClient.planetName(m.planetName)));
        scaled(g, font, title, width / 2f, titleY, fit(font, title, showCredits ? 1.8f : 2.8f, width - 24),
                fade(0xFFFF5A3D, a));
        PurgeRewardS2C c = credits;
        Component sub = c != null && c.kind == 2
                ? Component.m_237115_("evsatec.purge.cine.intervened")
                : c != null && !c.shooter.isEmpty()
                ? Component.m_237110_("evsatec.purge.cine.completed_by", c.shooter)
                : Component.m_237115_("evsatec.purge.cine.completed");
        scaled(g, font, sub, width / 2f, titleY + (showCredits ? 18 : 28), fit(font, sub, 1f, width - 20), fade(0xFFE6E6F0, a));

        if (!showCredits) {
            return;
        }
        if (c == null) {
            // Rewards not received yet.
            if (m.type == 2 && since < 120) {
                // Only a final blow waits for rewards, and only until 120 ticks after the blast.
                GalaxyUi.centered(g, Component.m_237115_("evsatec.purge.cine.counting"), width / 2, height / 2, fade(0xFF8A8AA0, a));
            }
            return;
        }

        float ca = Math.min(a, Mth.m_14036_((since - CREDITS_AT) / 12f, 0, 1));
        creditsCard(g, font, c, width, height, bar, ca, since - CREDITS_AT);
    }

    /** Squad credits with a slow scroll when they don't fit, then the local player's loot. */
    private static void creditsCard(GuiGraphics g, Font font, PurgeRewardS2C c, int width, int height, int bar, float a,
            float age) {
        int w = Math.min(300, width - 24);
        int top = bar + 40;
        int bottom = height - bar - 8;
        int available = Math.max(60, bottom - top);
        int itemsRows = c.items.isEmpty() ? 0 : 1;
        // Fixed height: 48 for headers and separator, 20 for the item row, 26 for the loot line,
        // plus 11 for a daily or partial line, using the same condition as the lines drawn at the
        // bottom.
        int fixed = 48 + itemsRows * 20 + 26 + (c.dailyPercent >= 100 && !c.partial ? 0 : 11);
        // Rows are 11 pixels, 1 to 8 of them. Example: 200 pixels available and a fixed height of
        // 105 gives 8 rows and a 193-pixel panel.
        int rows = Math.max(1, Math.min(Math.min(c.credits.size(), 8), (available - fixed) / 11));
        // Drop the item row first when space is short.
        if (fixed + rows * 11 > available && itemsRows > 0) {
            // Dropping the 20-pixel item row is tried before cutting credit rows to the minimum.
            itemsRows = 0;
            fixed -= 20;
            rows = Math.max(1, Math.min(Math.min(c.credits.size(), 8), (available - fixed) / 11));
        }
        int h = Math.min(available, fixed + rows * 11);
        int x = (width - w) / 2;
        int y = top + Math.max(0, (available - h) / 2);
        GalaxyUi.panel(g, x, y, w, h, 0, 0xFFFF5A3D, PURPLE, a);
        GalaxyUi.centered(g, GalaxyUi.bold(Component.m_237115_("evsatec.purge.cine.squad")), x + w / 2, y + 5,
                fade(0xFFFFE9A8, a));
        // The scissor keeps scrolled rows inside the panel; the finally block always ends it.
        g.m_280588_(x + 2, y + 16, x + w - 2, y + h - 2);
        try {
            int ly = y + 18;
            int extra = Math.max(0, c.credits.size() - rows);
            // Scrolls 0.25 pixels per tick, starting 20 ticks after the credits appear, up to the
            // overflow. With 10 credits in 8 rows, 22 pixels are reached at age 108.
            int scroll = extra > 0 ? (int) Math.min(extra * 11, Math.max(0f, age - 20) * 0.25f) : 0;
            ly -= scroll;
            for (PurgeRewardS2C.Credit cr : c.credits) {
                // Stops after the last visible row slot.
                if (ly > y + 16 + rows * 11) {
                    break;
                }
                // Rows scrolled above the panel are still stepped over so the rows below stay
                // aligned.
                if (ly >= y + 12) {
                    int color = cr.finalBlow() ? 0xFFFFD27A : 0xFFF2F2F7;
                    Component nm = Component.m_237113_((cr.finalBlow() ? "\u2605 " : "  ") + cr.name());
                    g.m_280614_(font, nm, x + 10, ly, fade(color, a), false);
                    Component right = Component.m_237110_("evsatec.purge.cine.share",
                            cr.percent(), cr.kills());
                    g.m_280614_(font, right, x + w - 10 - font.m_92852_(right), ly, fade(0xFF8A8AA0, a), false);
                }
                ly += 11;
            }
            int by = y + 18 + rows * 11 + 4;
            GalaxyUi.separator(g, x + 8, x + w - 8, by, fade(PURPLE, a * 0.6f));
            GalaxyUi.centered(g, GalaxyUi.bold(Component.m_237115_("evsatec.purge.cine.your_loot")), x + w / 2, by + 4,
                    fade(0xFFFFE9A8, a));
            by += 16;
            // Items are drawn only once the card is at least 40% opaque.
            if (itemsRows > 0 && a > 0.4f) {
                // Slots are 20 pixels, so a 300-wide card shows at most 14 items and any more are
                // not shown.
                int per = Math.max(1, (w - 20) / 20);
                int shown = Math.min(per, c.items.size());
                int ix0 = x + (w - shown * 20) / 2;
                for (int i = 0; i < shown; i++) {
                    ItemStack stack = c.items.get(i);
                    GalaxyUi.card(g, ix0 + i * 20, by, 18, 18, 0x90000000, 0x40FFFFFF);
                    g.m_280480_(stack, ix0 + i * 20 + 1, by + 1);
                    g.m_280370_(font, stack, ix0 + i * 20 + 1, by + 1);
                }
                by += 20;
            }
            rewardLine(g, font, c, x, by + 2, w, a);
            by += 13;
            if (c.dailyPercent < 100) {
                GalaxyUi.centered(g, InvasionClient.dailyLine(true, c.dailyIndex, c.dailyPercent), x + w / 2, by,
                        fade(0xFFFF8A7A, a));
            } else if (c.partial) {
                GalaxyUi.centered(g, Component.m_237115_("evsatec.invasion.reward.partial"), x + w / 2, by,
                        fade(0xFFFF8A7A, a));
            }
        } finally {
            g.m_280618_();
        }
    }

    /** One centred line: zeni, then cores, work XP and TP when present. */
    static void rewardLine(GuiGraphics g, Font font, PurgeRewardS2C c, int x, int y, int w, float a) {
        Component zeni = Component.m_237113_("+" + Numbers.compact(c.zeni));
        Component cores = c.cores > 0
                ? Component.m_237110_("evsatec.purge.cine.cores", c.cores) : null;
        Component xp = c.workXp > 0
                ? Component.m_237110_("evsatec.invasion.reward.xp", c.workXp) : null;
        Component tp = c.tp > 0L
                ? Component.m_237110_("evsatec.invasion.reward.tp", Numbers.compact(c.tp), c.statPoints) : null;
        // The width counts 10 pixels for the coin plus 10 of spacing before each extra part,
        // matching the drawing below.
        int total = 10 + font.m_92852_(zeni);
        for (Component part : new Component[]{cores, xp, tp}) {
            if (part != null) {
                total += 10 + font.m_92852_(part);
            }
        }
        // Centred, but never closer than 4 pixels to the left edge when the line is wider than the
        // card.
        int bx = x + Math.max(4, (w - total) / 2);
        if (a > 0.5f) {
            GalaxyUi.coin(g, bx, y);
        }
        g.m_280614_(font, zeni, bx + 10, y, fade(0xFFFFD54A, a), true);
        bx += 10 + font.m_92852_(zeni);
        if (cores != null) {
            bx += 10;
            g.m_280614_(font, cores, bx, y, fade(0xFFFF8A3D, a), true);
            bx += font.m_92852_(cores);
        }
        if (xp != null) {
            bx += 10;
            g.m_280614_(font, xp, bx, y, fade(0xFF7CFC72, a), true);
            bx += font.m_92852_(xp);
        }
        if (tp != null) {
            bx += 10;
            g.m_280614_(font, tp, bx, y, fade(0xFF7FE0FF, a), true);
        }
    }
}
