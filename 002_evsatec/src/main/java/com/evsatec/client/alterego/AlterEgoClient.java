/*
 * Plays a scripted client-side scene started by a server message and reports how it ended.
 * handle() checks the message and sets up the per-run static state, onClientTick advances a
 * 20-per-second clock that fires sound cues, particle bursts, punch verdicts and subtitle reveal,
 * and end() clears everything and can send a status and score back. The event handlers all test
 * whether scene is non-null; render-rate code evaluates the rig into SNAP, and the world renderer,
 * the GUI overlay, particle culling and end() all read it once snapOk is set. While a scene runs,
 * movement input, the player's own models and hands are cancelled, and key presses feed the
 * dodge/mash minigame.
 */
package com.evsatec.client.alterego;

import com.evsatec.EvsaTec;
import com.evsatec.client.MashKeys;
import com.evsatec.client.SceneCamera;
import com.evsatec.client.title.AlterEgoBody;
import com.evsatec.client.title.TitleArt;
import com.evsatec.client.title.TitleText;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.client.worldevents.EventCineGrade;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.AlterEgoDoneC2S;
import com.evsatec.net.AlterEgoS2C;
import com.evsatec.net.GalaxyNetwork;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * Client side of the alter-ego cinematic: a scripted first-person camera, the rival body
 * rendered in the world, particles and sounds, typed subtitles and the dodge/mash
 * minigame HUD. Movement input is swallowed and the player's own body is hidden while it
 * runs; when it ends the outcome is reported to the server.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class AlterEgoClient {

    /**
     * Name passed to every SceneCamera call, so this class can only stop or drive a camera it
     * claimed under the same name.
     */
    private static final String OWNER = "alter_ego";
    /** Ticks the skip key must be held to break free. */
    private static final int SKIP_HOLD = 30;
    /** Eye glow colour. */
    private static final int EYE_RGB = 0xFF2040;

    /**
     * Null means nothing is running; branch() swaps in a follow-up scene here without resetting
     * msg, origin, yaw0 or the camera.
     */
    @Nullable private static AlterEgoScenes.Scene scene;
    /**
     * Kept for the whole run, across branches: its seed picks line variants in text() and its
     * skippable flag enables the hold-to-resist key.
     */
    @Nullable private static AlterEgoS2C msg;
    /**
     * Counts only ticks on which onClientTick gets past its checks; seconds are ticks / 20, so 30
     * ticks is 1.5 s.
     */
    private static float ticks;               // age in ticks (motion clock)
    /**
     * Cues fire when their time falls in (lastT, t]; starting at -1 lets a cue at time 0 fire on
     * the first tick, where t is 0.05.
     */
    private static float lastT = -1;          // previous eval time (seconds), -1 = first frame
    /**
     * Every scene-local position (camera, body, bursts, mirror, particles) is an offset from this
     * point.
     */
    private static Vec3 origin = Vec3.f_82478_;   // your position when it began
    private static float yaw0;                // scene yaw sent by the server
    /**
     * Clamped to ±60 in handle(), so a player looking straight down (90) starts the rig at 60;
     * branch() resets it to 0.
     */
    private static float pitch0;              // your pitch at start, clamped

    /**
     * Set only after SceneCamera.startFirstPerson succeeded; end() releases the camera only when
     * this is true.
     */
    private static boolean camera;            // we own the first-person camera right now
    private static boolean wasInvisible;      // your prior invisibility
    /**
     * Rises by 1 per tick while held and falls by 2 per tick otherwise; the overlay bar shows
     * skipHeld / SKIP_HOLD.
     */
    private static int skipHeld;              // ticks the skip key held
    /**
     * Fractional spawn budget: each tick adds smoke * 2.4 and one particle is spawned per whole
     * unit, so smoke 0.5 gives 1.2, one particle, with 0.2 carried to the next tick.
     */
    private static float smokeAcc;
    /**
     * Set to 1 by a heartbeat cue and lowered by 0.12 per tick, reaching 0 on the ninth tick; it
     * swells the vignette and feeds AlterEgoCine.pulse.
     */
    private static float beat;                // heartbeat impulse, 1 -> 0
    /**
     * Pose evaluated at the interpolated frame time in onRender; read by the world renderer, the
     * overlay, particle culling and end().
     */
    private static final AlterEgoScenes.Snap SNAP = new AlterEgoScenes.Snap();
    /**
     * Scratch pose written at tick time for particles and again by the afterimage loop in
     * onRenderLevel, so its contents only hold until the next evaluate.
     */
    private static final AlterEgoScenes.Snap TMP = new AlterEgoScenes.Snap();
    /**
     * False until the first onRender after handle(); branch() leaves it set, so a follow-up scene
     * keeps the last pose until re-evaluated.
     */
    private static boolean snapOk;            // SNAP is a real evaluation
    /**
     * Only the first 16 dialog lines are tracked for voice blips; later lines still draw but never
     * blip.
     */
    private static final int[] SHOWN = new int[16]; // chars revealed per line index

    /**
     * Rival skin when AlterEgoBody offers one, otherwise the player's own; onRenderLevel draws
     * nothing while it is null.
     */
    @Nullable private static ResourceLocation skin;    // whoever your body became
    /**
     * True only when falling back to the player's own skin and its model string is "slim"; a rival
     * skin always uses the wide arms.
     */
    private static boolean slim;                       // their arm width

    /**
     * One generator shared by particle placement, sound instances and blip pitch.
     */
    private static final RandomSource RAND = RandomSource.m_216327_();
    /**
     * Compared squared in particle(): anything within 1.35 blocks (1.8225 squared) of the scripted
     * camera is dropped.
     */
    private static final double NEAR_CAMERA = 1.35;   // keep particles off the lens

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private AlterEgoClient() {}

    /**
     * True from a successful handle() until end() clears the scene.
     */
    public static boolean active() {
        return scene != null;
    }

    /**
     * op 1 is a stop request: the running scene ends locally and nothing is sent back; any other
     * op starts the scene in the message.
     */
    public static void handle(AlterEgoS2C m) {
        if (m.op == 1) {
            end(false, false);
            return;
        }
        var mc = Minecraft.m_91087_();
        var p = mc.f_91074_;
        // With no player or level the message is dropped without a reply.
        if (p == null || mc.f_91073_ == null) return;
        // A running scene is torn down without notifying, so the server hears only about the new
        // one.
        if (scene != null) end(false, false);     // a re-cast replaces the old

        // If the id is unknown, cinematics are off in config, or the camera can't be claimed,
        // status 2 goes back and nothing starts; an older scene has already ended by now.
        var sc = AlterEgoScenes.get(m.scene);
        if (sc == null || !GalaxyConfig.client().worldEventCinematics
                || !SceneCamera.startFirstPerson(OWNER)) {
            GalaxyNetwork.CHANNEL.sendToServer(new AlterEgoDoneC2S((byte) 2));
            return;
        }
        // Every per-run field is reset so a replacing scene can't inherit reveal counts, smoke
        // budget or a stale pose.
        camera = true;
        scene = sc;
        msg = m;
        ticks = 0;
        lastT = -1;
        skipHeld = 0;
        smokeAcc = 0;
        beat = 0;
        snapOk = false;
        Arrays.fill(SHOWN, 0);
        origin = p.m_20182_();
        yaw0 = m.yaw;
        pitch0 = Mth.m_14036_(p.m_146909_(), -60f, 60f);
        // Resolve every line up front, the branch scenes' too.
        for (int i = 0; i < sc.dialog.size(); i++) text(sc, sc.dialog.get(i), i);
        // A scene with a game starts the minigame; otherwise stop() clears any game left from a
        // previous run, which end() would else read as this run's outcome.
        if (sc.game != null) {
            AlterEgoGame.start(sc.game);
            // The win and lose scenes use their own line indices with the same message seed, just
            // as they will after branch().
            for (String id : new String[] {sc.game.win, sc.game.lose}) {
                var b = AlterEgoScenes.get(id);
                if (b != null) for (int i = 0; i < b.dialog.size(); i++) text(b, b.dialog.get(i), i);
            }
            TitleText.get("evsatec.alterego.mg.hint", "", "");  // pre-resolve the minigame prompts
            TitleText.get("evsatec.alterego.mg.push", "");
        } else {
            AlterEgoGame.stop();
        }
        // Hide our own body for the scene.
        wasInvisible = p.m_20145_();
        // The prior flag is saved first so end() can restore it.
        p.m_6842_(true);
        var rival = AlterEgoBody.rivalSkin();
        // The slim flag is derived only for the fallback case, matching the skin actually drawn.
        skin = rival != null ? rival : p.m_108560_();
        slim = rival == null && "slim".equals(p.m_108564_());
    }

    /** Tear down locally; optionally report the outcome to the server. */
    private static void end(boolean resisted, boolean notify) {
        // Does nothing when no scene is running, so a second call has no effect.
        if (scene == null) return;
        var mc = Minecraft.m_91087_();
        // The camera is released only if this class claimed it; a failed claim leaves the other
        // owner alone.
        if (camera) SceneCamera.stop(OWNER);
        camera = false;
        // Visibility is restored to what it was, or kept on while the effect checked here is
        // present.
        if (mc.f_91074_ != null) {
            // Restore the prior invisibility, or keep it while the effect is active.
            mc.f_91074_.m_6842_(wasInvisible || mc.f_91074_.m_21023_(MobEffects.f_19609_));
        }
        // Face the way the scripted camera last looked.
        var p = mc.f_91074_;
        // Without a real evaluation there is no pose to copy and the player's rotation is left as
        // it was; otherwise yaw and pitch (clamped to ±89) go into each rotation field set below,
        // so the view continues where the scene camera looked.
        if (p != null && snapOk) {
            float y = SNAP.camYaw;
            float x = Mth.m_14036_(SNAP.camPitch, -89f, 89f);
            p.m_146922_(y);
            p.m_146926_(x);
            p.f_19859_ = y;
            p.f_19860_ = x;
            p.m_5616_(y);
            p.f_20883_ = y;
        }
        // Clear grading and the cine effects.
        EventCineGrade.external(0f, 0, 0);
        AlterEgoCine.off();
        AlterEgoCine.eyesValid = false;
        // Resisting adds a flash after the grade reset so it is not wiped out.
        if (resisted) EventCineGrade.flash(0.55f);
        // Status 1 means resisted and 0 a plain end; a decided minigame overrides 0 with 3 for a
        // win or 4 for a loss, sending the dodge count as score, e.g. win with 3 dodges sends (3,
        // 3).
        byte status = resisted ? (byte) 1 : (byte) 0;
        int score = 0;
        if (!resisted && AlterEgoGame.active() && AlterEgoGame.decided()) {
            status = AlterEgoGame.won() ? (byte) 3 : (byte) 4;
            score = AlterEgoGame.dodges();
        }
        // The game's result is read above before stop(), which would otherwise clear it.
        AlterEgoGame.stop();
        scene = null;
        msg = null;
        // Sent last, after all local state is cleared.
        if (notify)
            GalaxyNetwork.CHANNEL.sendToServer(new AlterEgoDoneC2S(status, score));
    }

    /** Cut into the follow-up scene (the minigame's win or lose). If the id does not
     *  resolve, the cinematic ends instead. */
    private static void branch(String id) {
        // If the id does not resolve, the run ends with a notify; since the game is still decided
        // then, end() still reports win or loss.
        var b = AlterEgoScenes.get(id);
        if (b == null) {
            end(false, true);
            return;
        }
        // Only the clock, pitch, smoke budget and reveal counts reset; msg, origin, yaw0, skin and
        // the camera carry over into the follow-up scene.
        scene = b;
        ticks = 0;
        lastT = -1;
        pitch0 = 0;   // flat horizon
        smokeAcc = 0;
        Arrays.fill(SHOWN, 0);
    }

    /**
     * Advances the scene once per client tick; all timed events are fired from here, not from
     * rendering.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each game tick advances the clock once.
        if (event.phase != TickEvent.Phase.END) return;
        var sc = scene;
        if (sc == null) return;
        var mc = Minecraft.m_91087_();
        // A missing player or level, or the check on the player failing, ends the run and reports
        // status 0.
        if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_6084_()) {
            end(false, true);
            return;
        }
        // While this is true the clock, cues and particles freeze and the run can't time out.
        if (mc.m_91104_()) return;
        // The player is hidden again each tick if anything made them visible mid-scene.
        if (!mc.f_91074_.m_20145_()) mc.f_91074_.m_6842_(true);
        ticks++;
        // Example: after 50 ticks t is 2.5 s.
        float t = ticks / 20f;

        // If the scene camera is no longer held under OWNER, the run ends and reports.
        if (camera && !SceneCamera.active(OWNER)) {
            end(false, true);
            return;
        }

        // Hold to break free; the count decays when released.
        if (msg != null && msg.skippable && mc.f_91066_.f_92090_.m_90857_()) {
            if (++skipHeld >= SKIP_HOLD) {
                play("alterego.release", 1f, 1.2f);
                end(true, true);
                return;
            }
        } else skipHeld = Math.max(0, skipHeld - 2);

        // Scene sound cues, played flat on the HOSTILE channel.
        for (var c : sc.sounds)
            if (c.t() > lastT && c.t() <= t) {
                // Each cue fires once because the (lastT, t] windows of successive ticks don't
                // overlap.
                play(c.sound(), c.volume(), c.pitch());
                // Any cue whose id ends in "heartbeat" also starts the beat pulse.
                if (c.sound().endsWith("heartbeat")) beat = 1f;
            }

        // Evaluated at whole-tick time for the particle code below; the render pose in SNAP is
        // separate.
        AlterEgoScenes.evaluate(sc, t, yaw0, pitch0, TMP);

        // Bursts use the same half-open window as the sound cues.
        for (var b : sc.bursts)
            if (b.t() > lastT && b.t() <= t) burst(mc, b);

        // Resolve each punch as its hit time passes.
        if (AlterEgoGame.active() && sc.game != null) {
            // Each punch row is read as [start, hit time, side]; the loop stops early once the
            // game is decided.
            for (int i = 0; !AlterEgoGame.decided() && i < sc.game.punches.length; i++) {
                float[] pu = sc.game.punches[i];
                // Only a punch whose hit time fell inside this tick's window is judged, so each
                // gets one verdict.
                if (pu[1] <= lastT || pu[1] > t) continue;
                int r = AlterEgoGame.result(i);
                // No recorded input by the hit time counts as a hit (result 2).
                if (r == 0) r = 2;   // it ran out with no input
                // A dodge plays a whoosh and throws up ground particles, offset by the punch's
                // side value; any other result plays the hit and grab sounds.
                if (r == 1) {
                    play("worldevents.whoosh", 0.9f, 1.6f);
                    play("worldevents.hit", 0.6f, 0.5f);
                    float side = pu[2];
                    burst(mc, new AlterEgoScenes.Burst(t, "tierra", -0.42f, 0.05f, side * 0.08f));
                } else {
                    play("worldevents.hit", 1f, 0.75f);
                    play("alterego.grab", 0.7f, 1.35f);
                }
            }
            // tick() returns the outcome scene id once the game is decided; the rest of this tick
            // is skipped because branch() has reset the clock and the scene.
            String next = AlterEgoGame.tick(t);
            if (next != null) {   // the minigame is decided, switch to its outcome scene
                if (AlterEgoGame.won()) play("alterego.release", 1f, 1.3f);
                branch(next);
                return;
            }
        }

        // Smoke trickle around the body.
        if (TMP.smoke > 0.01f && TMP.alpha > 0.02f) {
            // Smoke spawns only while the body is visible enough.
            smokeAcc += TMP.smoke * 2.4f;
            while (smokeAcc >= 1f) {
                smokeAcc -= 1f;
                // Points on a ring of radius 0.25 to 0.65 around the body, from 0.1 up to 0.1 +
                // 1.8 × scale in height.
                double a = RAND.m_188500_() * 2 * Math.PI;
                double r = 0.25 + RAND.m_188500_() * 0.4;
                double x = origin.f_82479_ + TMP.pos.x + Math.cos(a) * r;
                double y = origin.f_82480_ + TMP.pos.y + 0.1 + RAND.m_188500_() * 1.8 * TMP.scale;
                double z = origin.f_82481_ + TMP.pos.z + Math.sin(a) * r;
                // A coin flip picks between the plain smoke type and the dark violet dust.
                if (RAND.m_188499_()) {
                    particle(mc, ParticleTypes.f_123755_, x, y, z, 0.0, 0.015, 0.0);
                } else {
                    // Dark violet dust mixed into the column.
                    particle(mc, new DustParticleOptions(new Vector3f(0.16f, 0.02f, 0.20f), 2.2f),
                            x, y, z, 0.0, 0.02, 0.0);
                }
            }
        }

        // Aura: occasional red dust rising around the body.
        if (TMP.aura > 0.05f && TMP.alpha > 0.1f && RAND.m_188501_() < TMP.aura * 0.6f) {
            // At most one particle per tick; aura 1 gives a 0.6 chance, about 12 particles a
            // second, on a 0.45-block ring up to 1.8 high.
            double a = RAND.m_188500_() * 2 * Math.PI;
            particle(mc, new DustParticleOptions(new Vector3f(1f, 0.10f, 0.22f), 0.9f),
                    origin.f_82479_ + TMP.pos.x + Math.cos(a) * 0.45,
                    origin.f_82480_ + TMP.pos.y + 0.2 + RAND.m_188500_() * 1.6,
                    origin.f_82481_ + TMP.pos.z + Math.sin(a) * 0.45, 0.0, 0.05, 0.0);
        }

        // Chars revealed, plus a voice blip as new chars land.
        for (int i = 0; i < sc.dialog.size() && i < SHOWN.length; i++) {
            var l = sc.dialog.get(i);
            // A blip needs a jump of more than one char since the last stored count; at one char
            // per tick, stored counts go 2, 4, 6, so blips come every other char.
            int n = shown(sc, l, i, t);
            if (n > SHOWN[i] + 1) {
                SHOWN[i] = n;
                // Whisper lines never blip, and the client config can turn blips off.
                if (!l.whisper() && GalaxyConfig.client().worldEventVoiceBlips)
                    play("worldevents.blip", 0.45f, 0.42f + RAND.m_188501_() * 0.12f);
            }
        }
        // Decays at tick rate, independent of frame rate.
        beat = Math.max(0f, beat - 0.12f);
        // Updated after every window check so the next tick starts where this one stopped.
        lastT = t;
        // Ends with a report on the first tick at or past the scene length.
        if (t >= sc.length) end(false, true);
    }

    /** Spawns a particle unless it would land right at the scripted camera. */
    private static void particle(Minecraft mc, ParticleOptions o,
            double x, double y, double z, double vx, double vy, double vz) {
        // Central spawner for all scene particles, so the lens distance check applies to every one
        // of them.
        var level = mc.f_91073_;
        if (level == null) return;
        // Culling starts only once a render pose exists; it uses the render-time camera in SNAP,
        // not the tick-time TMP.
        if (snapOk) {
            double dx = x - (origin.f_82479_ + SNAP.cam.x);
            double dy = y - (origin.f_82480_ + SNAP.cam.y);
            double dz = z - (origin.f_82481_ + SNAP.cam.z);
            if (dx * dx + dy * dy + dz * dz < NEAR_CAMERA * NEAR_CAMERA) return;
        }
        level.m_7106_(o, x, y, z, vx, vy, vz);
    }

    /**
     * Ids without a namespace get the mod's namespace; NONE attenuation at offset 0,0,0 with the
     * last flag true makes the sound play relative to the listener, so it is heard flat wherever
     * the player is.
     */
    private static void play(String id, float volume, float pitch) {
        var rl = id.contains(":") ? new ResourceLocation(id) : EvsaTec.id(id);
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(rl, SoundSource.HOSTILE,
                volume, pitch, RAND, false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
    }

    /** A one-shot particle burst at a point given along the scene's forward/right axes. */
    private static void burst(Minecraft mc, AlterEgoScenes.Burst b) {
        // Burst points are placed along the scene's yaw-based forward and right axes from origin,
        // with up added straight to y; e.g. fwd 2 and right 0 is two blocks along the scene's
        // forward direction.
        var level = mc.f_91073_;
        if (level == null) return;
        var F = AlterEgoScenes.fwd(yaw0);
        var R = AlterEgoScenes.right(yaw0);
        double x = origin.f_82479_ + F.x * b.fwd() + R.x * b.right();
        double y = origin.f_82480_ + b.up();
        double z = origin.f_82481_ + F.z * b.fwd() + R.z * b.right();
        switch (b.kind()) {
            case "humo" -> {   // smoke puff
                // 26 smoke particles, every third (9 of them) of the other type, each started
                // three velocity steps out from the point so the puff begins already spread.
                for (int i = 0; i < 26; i++) {
                    double vx = (RAND.m_188500_() - 0.5) * 0.2;
                    double vy = RAND.m_188500_() * 0.12;
                    double vz = (RAND.m_188500_() - 0.5) * 0.2;
                    particle(mc, i % 3 == 0 ? ParticleTypes.f_123765_ : ParticleTypes.f_123755_,
                            x + vx * 3, y + (RAND.m_188500_() - 0.5), z + vz * 3, vx, vy, vz);
                }
                // Dark dust hanging in the puff.
                for (int i = 0; i < 14; i++)
                    particle(mc, new DustParticleOptions(new Vector3f(0.12f, 0f, 0.16f), 3f),
                            x + (RAND.m_188500_() - 0.5) * 1.2, y + (RAND.m_188500_() - 0.5) * 1.4,
                            z + (RAND.m_188500_() - 0.5) * 1.2, 0, 0, 0);
            }
            case "chispas" -> {   // sparks
                // 28 sparks alternating between the two types, all from one point with outward and
                // upward speeds.
                for (int i = 0; i < 28; i++) {
                    double vx = (RAND.m_188500_() - 0.5) * 0.6;
                    double vy = RAND.m_188500_() * 0.45;
                    double vz = (RAND.m_188500_() - 0.5) * 0.6;
                    particle(mc, i % 2 == 0 ? ParticleTypes.f_175830_
                            : new DustParticleOptions(new Vector3f(1f, 0.12f, 0.2f), 1.2f),
                            x, y, z, vx, vy, vz);
                }
            }
            case "tierra" -> {   // ground thrown up from the block below
                // The block state 0.2 below the point supplies the particle texture; a fixed
                // block's default state is substituted when the check on the next line holds.
                BlockPos below = BlockPos.m_274561_(x, y - 0.2, z);
                BlockState st = level.m_8055_(below);
                if (st.m_60795_()) st = Blocks.f_50493_.m_49966_();
                var dirt = new BlockParticleOption(ParticleTypes.f_123794_, st);
                // Radial speed 0.05 to 0.23 in a random direction and 0.08 to 0.26 upward.
                for (int i = 0; i < 26; i++) {
                    double a = RAND.m_188500_() * 2 * Math.PI;
                    double sp = 0.05 + RAND.m_188500_() * 0.18;
                    particle(mc, dirt, x, y + 0.05, z,
                            Math.cos(a) * sp, 0.08 + RAND.m_188500_() * 0.18, Math.sin(a) * sp);
                }
                for (int i = 0; i < 8; i++)   // a little dust on top
                    particle(mc, ParticleTypes.f_123759_, x + (RAND.m_188500_() - 0.5) * 0.5,
                            y + 0.1, z + (RAND.m_188500_() - 0.5) * 0.5,
                            (RAND.m_188500_() - 0.5) * 0.08, 0.03,
                            (RAND.m_188500_() - 0.5) * 0.08);
            }
            case "cristal" -> {   // glass shards flying back along the scene axis
                // 70 shards move along -F, back against the scene's forward, spread ±0.6 along R
                // and ±0.8 vertically, plus 10 particles of the second type.
                var glass = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50058_.m_49966_());
                for (int i = 0; i < 70; i++) {
                    double sp = 0.15 + RAND.m_188500_() * 0.35;
                    double vx = -F.x * sp + (RAND.m_188500_() - 0.5) * 0.3;
                    double vy = RAND.m_188500_() * 0.3;
                    double vz = -F.z * sp + (RAND.m_188500_() - 0.5) * 0.3;
                    particle(mc, glass, x + R.x * (RAND.m_188500_() - 0.5) * 1.2,
                            y + (RAND.m_188500_() - 0.5) * 1.6,
                            z + R.z * (RAND.m_188500_() - 0.5) * 1.2, vx, vy, vz);
                }
                for (int i = 0; i < 10; i++)
                    particle(mc, ParticleTypes.f_123810_, x, y, z,
                            -F.x * 0.2 + (RAND.m_188500_() - 0.5) * 0.2, RAND.m_188500_() * 0.1,
                            -F.z * 0.2 + (RAND.m_188500_() - 0.5) * 0.2);
            }
            // Unknown kinds spawn nothing.
            default -> { }
        }
    }

    // -------- subtitles --------

    /** How many characters line {@code l} has revealed by time {@code t}. */
    private static int shown(AlterEgoScenes.Scene sc, AlterEgoScenes.Line l, int i, float t) {
        // Example: dur 2 gives span max(0.3, 1.1) = 1.1 s; a 22-char line at age 0.55 shows 11
        // chars, and after 1.1 s the full line holds.
        float age = t - l.t();
        if (age < 0) return 0;
        var full = text(sc, l, i);
        // The 0.3 s floor keeps very short lines from appearing all at once.
        float span = Math.max(0.3f, l.dur() * 0.55f);  // type the line, then hold
        return Math.min(full.length(), (int) (full.length() * Mth.m_14036_(age / span, 0f, 1f)));
    }

    /** Resolve a line's text with the player's name filled in; the key variant is picked
     *  from the message seed plus the line index. */
    private static String text(AlterEgoScenes.Scene sc, AlterEgoScenes.Line l, int i) {
        // With no message the seed is 0; the name is empty when there is no player, and the result
        // is looked up under the line key prefix.
        String key = AlterEgoScenes.lineKey(sc, l.key(), (msg == null ? 0 : msg.seed) + i);
        var p = Minecraft.m_91087_().f_91074_;
        String name = p == null ? "" : p.m_7755_().getString();
        return TitleText.raw("evsatec.alterego.line." + key, name);
    }

    // -------- the rig --------

    @SubscribeEvent
    public static void onRender(TickEvent.RenderTickEvent event) {
        // Runs before each frame so SNAP and the camera are set before the world and the overlay
        // draw.
        if (event.phase != TickEvent.Phase.START || scene == null) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // When mc.m_91104_() is true the partial tick is 0, so the pose stays on the last whole
        // tick instead of drifting.
        float pt = mc.m_91104_() ? 0f : event.renderTickTime;
        float t = (ticks + pt) / 20f;
        // Past the end of the rig we hold the last pose.
        float tc = Math.min(t, scene.length);
        // The pose is evaluated at a time clamped to the scene length.
        AlterEgoScenes.evaluate(scene, tc, yaw0, pitch0, SNAP);
        // The minigame adjusts the rig pose after evaluation, so its motion layers over the
        // keyframes.
        if (AlterEgoGame.active()) AlterEgoGame.apply(SNAP, tc, yaw0);
        // From here on, particles, the world renderer, the overlay and end() may use SNAP.
        snapOk = true;
        // With grading off in config, the grade strength is forced to 0 in both paths below.
        float grade = GalaxyConfig.client().worldEventGrade ? SNAP.grade : 0f;
        // When the dedicated effect is usable it gets every parameter each frame; flash is held at
        // 0 and hurt comes from the minigame only while one is active.
        if (AlterEgoCine.usable()) {
            // Our own post effect takes over; the generic grade is switched off.
            EventCineGrade.external(0f, 0, 0);
            AlterEgoCine.strength = grade;
            AlterEgoCine.grade = 1f;
            AlterEgoCine.focus = SNAP.focus;
            AlterEgoCine.blur = SNAP.blur;
            AlterEgoCine.rays = SNAP.rays;
            AlterEgoCine.aberration = SNAP.aberration;
            AlterEgoCine.zoom = SNAP.zoom;
            AlterEgoCine.pulse = beat;
            AlterEgoCine.glitch = SNAP.glitch;
            AlterEgoCine.hurt = AlterEgoGame.active() ? AlterEgoGame.hurt(tc) : 0f;
            AlterEgoCine.flash = 0f;
            AlterEgoCine.origin = origin;
            // The eye target is the scene-local point set into EYES; the glow counts only while
            // eyes exceed 0.05.
            AlterEgoCine.EYES.set(AlterEgoScenes.point(SNAP, 0, 0f, -3.5f, -4.6f));
            AlterEgoCine.eyesValid = SNAP.eyes > 0.05f;
        } else {
            // Fall back to the generic grade, unless a shader pack is active.
            AlterEgoCine.off();
            // Fallback path: the generic grade gets strength 0 when the shader-pack check is true.
            EventCineGrade.external(AlterEgoCine.shaderPack() ? 0f : grade, 3, EYE_RGB);
        }
        // Without the camera the grading still runs but the view is left alone.
        if (!camera) return;
        // Free camera from the keyframe track, relative to the origin.
        Vec3 pos = origin.m_82520_(SNAP.cam.x, SNAP.cam.y, SNAP.cam.z);
        // Degrees to radians (π/180).
        float yr = SNAP.camYaw * 0.017453292f;
        float pr = SNAP.camPitch * 0.017453292f;
        // Direction from yaw and pitch: yaw 0, pitch 0 gives (0, 0, 1); yaw 90 gives (-1, 0, 0);
        // positive pitch gives a negative y.
        var dir = new Vec3(-Mth.m_14031_(yr) * Mth.m_14089_(pr), -Mth.m_14031_(pr),
                Mth.m_14089_(yr) * Mth.m_14089_(pr));
        // The look target is one block along the direction from the camera position, with roll and
        // fov from the rig.
        SceneCamera.frame(OWNER, pos, pos.m_82549_(dir), SNAP.roll, SNAP.fov);
    }

    /** Draws the veil, the afterimage trails, the body, its eyes, the mirror and the glows. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawn at one fixed stage only, and only once a pose and a skin exist.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS || scene == null || !snapOk
                || skin == null) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Camera cam = event.getCamera();
        Vec3 cp = cam.m_90583_();
        PoseStack ps = event.getPoseStack();
        var s = SNAP;
        // Uses the event's partial tick, so the body moves smoothly between ticks.
        float t = (ticks + event.getPartialTick()) / 20f;
        // The veil is drawn first so the body, eyes and glows appear over it.
        if (s.dark > 0.01f) darkness(s.dark);
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        // Light is sampled one block above the body's feet for the solid body only; afterimages
        // use full-bright light.
        BlockPos at = BlockPos.m_274561_(origin.f_82479_ + s.pos.x, origin.f_82480_ + s.pos.y + 1.0,
                origin.f_82481_ + s.pos.z);
        int light = LevelRenderer.m_109541_(mc.f_91073_, at);
        // Afterimages at 0.135, 0.09 and 0.045 s behind, oldest first, with strength (0.42 − 0.1i)
        // × trails: 0.12, 0.22 and 0.32 at trails 1.
        if (s.trails > 0.02f && s.alpha > 0.05f) {
            // Afterimages a few frames behind, fading with age.
            for (int i = 3; i >= 1; i--) {
                // TMP is overwritten here; the tick-time pose it held before is not needed again
                // until the next tick.
                AlterEgoScenes.evaluate(scene, Math.max(0f, t - 0.045f * i), yaw0, pitch0, TMP);
                float k = (0.42f - 0.1f * i) * s.trails;
                ps.m_85836_();
                entity(ps, cp, TMP);
                AlterEgoBody.body(ps, buf, TMP.pose, skin, slim, AlterEgoBody.glowType(skin), 0xF000F0,
                        0.85f * k, 0.06f * k, 0.2f * k, 1f, false, 0f);
                ps.m_85849_();
            }
            // The batch is flushed before the solid body so the passes draw in this order.
            buf.m_109911_();
        }
        if (s.alpha > 0.02f) {
            // The tint moves from white toward (0.42, 0.3, 0.52) as evil rises, then is scaled by
            // 1 − black and by lit, which drops to 0.55 at full darkness.
            float evil = Mth.m_14036_(s.evil, 0f, 1f);
            float black = Mth.m_14036_(s.black, 0f, 1f);
            float lit = 1f - 0.45f * s.dark;
            float r = Mth.m_14179_(evil, 1f, 0.42f) * (1f - black) * lit;
            float g = Mth.m_14179_(evil, 1f, 0.3f) * (1f - black) * lit;
            float b = Mth.m_14179_(evil, 1f, 0.52f) * (1f - black) * lit;
            // Above black 0.5 the body is drawn at 85% of its alpha.
            float a = s.alpha * (black > 0.5f ? 0.85f : 1f);
            ps.m_85836_();
            entity(ps, cp, s);
            AlterEgoBody.body(ps, buf, s.pose, skin, slim, AlterEgoBody.solidType(skin), light, r, g, b, a, true,
                    black);
            ps.m_85849_();
            buf.m_109911_();
        }
        // Eyes get their own pass and flush, after the body.
        if (s.eyes > 0.01f) {
            ps.m_85836_();
            entity(ps, cp, s);
            AlterEgoBody.eyes(ps, buf, s.pose, slim, s.eyes, EYE_RGB);
            ps.m_85849_();
            buf.m_109911_();
        }
        // Captured after the pushes are undone, so it holds the stage's base view matrix that the
        // billboard quads use.
        Matrix4f view = new Matrix4f(ps.m_85850_().m_252922_());
        if (s.mirrorAlpha > 0.01f) mirror(view, cp, s);
        glows(view, cp, s);
    }

    /** Moves the pose stack onto the rig's body: position, facing, lean and bank about the
     *  waist, tip, squash, scale, then the usual model flip and offset. */
    private static void entity(PoseStack ps, Vec3 cp, AlterEgoScenes.Snap s) {
        // World positions are made camera-relative, since the pose stack is camera-relative at
        // this stage.
        ps.m_85837_(origin.f_82479_ + s.pos.x - cp.f_82479_, origin.f_82480_ + s.pos.y + s.lift - cp.f_82480_,
                origin.f_82481_ + s.pos.z - cp.f_82481_);
        // Facing is turned about the vertical axis by 180 − yaw.
        ps.m_252781_(Axis.f_252436_.m_252977_(180f - s.yaw));
        if (s.lean != 0 || s.bank != 0) {
            // Lean and bank pivot one block up, not at the feet.
            ps.m_252880_(0, 1f, 0);        // pivot at the waist
            ps.m_252781_(Axis.f_252529_.m_252977_(-s.lean));
            ps.m_252781_(Axis.f_252403_.m_252977_(s.bank));
            ps.m_252880_(0, -1f, 0);
        }
        if (s.tip != 0) ps.m_252781_(Axis.f_252529_.m_252977_(s.tip));
        // flat squashes only the z axis.
        if (s.flat != 1f) ps.m_85841_(1f, 1f, s.flat);
        if (s.scale != 1f) ps.m_85841_(s.scale, s.scale, s.scale);
        // The flip and the -1.501 drop put the model's local frame right side up with feet at the
        // translated point.
        ps.m_85841_(-1f, -1f, 1f);
        ps.m_252880_(0f, -1.501f, 0f);
    }

    /** Dark violet veil quad in front of the view, drawn without depth. */
    private static void darkness(float k) {
        // Fixed ±10 quad at z −0.2 with depth off, nearly black violet at alpha k × 255, e.g. k
        // 0.5 gives 127.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        var b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int a = Mth.m_14045_((int) (k * 255f), 0, 255);
        b.m_5483_(-10.0, -10.0, -0.2).m_6122_(2, 0, 4, a).m_5752_();
        b.m_5483_(10.0, -10.0, -0.2).m_6122_(2, 0, 4, a).m_5752_();
        b.m_5483_(10.0, 10.0, -0.2).m_6122_(2, 0, 4, a).m_5752_();
        b.m_5483_(-10.0, 10.0, -0.2).m_6122_(2, 0, 4, a).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        // Depth state is restored for the passes that follow.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /** A scene-local point, viewer-relative, in view space (for additive billboards). */
    private static Vector3f toView(Matrix4f view, Vec3 cp, Vector3f scenePoint) {
        // Adds origin, subtracts the camera position, then applies the view matrix with w = 1.
        var v = view.transform(new Vector4f(
                (float) (origin.f_82479_ + scenePoint.x - cp.f_82479_),
                (float) (origin.f_82480_ + scenePoint.y - cp.f_82480_),
                (float) (origin.f_82481_ + scenePoint.z - cp.f_82481_), 1f));
        return new Vector3f(v.x, v.y, v.z);
    }

    /** Additive billboard glows for the aura and the eyes, drawn without depth test. The
     *  eye glow fades as the head turns away from the camera. */
    private static void glows(Matrix4f view, Vec3 cp, AlterEgoScenes.Snap s) {
        // Returns before touching render state when neither glow is visible.
        boolean eyes = s.eyes > 0.02f;
        boolean aura = s.aura > 0.02f && s.alpha > 0.1f;
        if (!eyes && !aura) return;
        RenderSystem.enableBlend();
        // Additive blend with depth and culling off, so glows brighten whatever is behind them and
        // show through geometry.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, TitleArt.GLOW);
        var b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);

        // Both aura sprites follow the body's position and scale, with strength capped at aura 1.
        if (aura) {
            // A broad glow on the body and a smaller one at the head, both scaled with the body.
            var c = toView(view, cp, new Vector3f(s.pos).add(0, 1.1f * s.scale, 0));
            sprite(b, c, 1.1f * s.scale, 0x96102A, 0.32f * Math.min(1f, s.aura));
            var h = toView(view, cp, new Vector3f(s.pos).add(0, 1.75f * s.scale, 0));
            sprite(b, h, 0.6f * s.scale, 0xC0103A, 0.22f * Math.min(1f, s.aura));
        }
        if (eyes) {
            // vis = dot(head forward, head-to-camera) × 3 clamped to 0..1: full once the head
            // faces within about 70° of the camera, none when it faces away; degenerate vectors
            // count as fully visible.
            var hc = AlterEgoScenes.point(s, 0, 0f, -4f, 0f);     // centro de la cabeza
            var hf = AlterEgoScenes.point(s, 0, 0f, -4f, -4f);    // hacia su frente
            var fwd = new Vector3f(hf).sub(hc);
            var toCam = new Vector3f(
                    (float) (cp.f_82479_ - origin.f_82479_) - hc.x,
                    (float) (cp.f_82480_ - origin.f_82480_) - hc.y,
                    (float) (cp.f_82481_ - origin.f_82481_) - hc.z);
            float vis = (fwd.lengthSquared() < 1e-8f || toCam.lengthSquared() < 1e-8f)
                    ? 1f : Mth.m_14036_(fwd.normalize().dot(toCam.normalize()) * 3f, 0f, 1f);
            // Strength is capped at 1.5, which widens the coloured sprite slightly beyond alpha 1.
            float pow = Math.min(1.5f, s.eyes) * vis;
            // Two eyes at side ±2 in the head's local frame, each a coloured sprite plus a small
            // white core.
            if (pow > 0.01f) for (int side = -1; side <= 1; side += 2) {
                var e = toView(view, cp, AlterEgoScenes.point(s, 0, side * 2f, -3.5f, -4.6f));
                // A coloured glow plus a small white core.
                sprite(b, e, 0.11f * (0.7f + 0.3f * pow), EYE_RGB, 0.85f * Math.min(1f, pow));
                sprite(b, e, 0.035f, 0xFFFFFF, Math.min(1f, pow));
            }
        }
        // All sprites go up in one draw; the state changes made above are then undone.
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Quad lies in view-space xy, so it always faces the camera; texture corners are mapped so the
     * texture appears upright.
     */
    private static void sprite(BufferBuilder b, Vector3f c, float r, int rgb, float a) {
        // Colour unpack, e.g. 0xC0103A gives 192, 16, 58; alpha is a × 255 clamped to 0..255.
        int R = (rgb >> 16) & 0xFF, G = (rgb >> 8) & 0xFF, B = rgb & 0xFF;
        int A = Mth.m_14045_((int) (a * 255f), 0, 255);
        b.m_5483_(c.x - r, c.y - r, c.z).m_7421_(0f, 1f).m_6122_(R, G, B, A).m_5752_();
        b.m_5483_(c.x + r, c.y - r, c.z).m_7421_(1f, 1f).m_6122_(R, G, B, A).m_5752_();
        b.m_5483_(c.x + r, c.y + r, c.z).m_7421_(1f, 0f).m_6122_(R, G, B, A).m_5752_();
        b.m_5483_(c.x - r, c.y + r, c.z).m_7421_(0f, 0f).m_6122_(R, G, B, A).m_5752_();
    }

    /** A dark translucent pane ahead of the origin with an additive red frame, and white
     *  cracks spreading from a hit point as {@code mirrorCracks} grows. */
    private static void mirror(Matrix4f view, Vec3 cp, AlterEgoScenes.Snap s) {
        // A pane mirrorW wide and mirrorH tall, centred mirrorFwd blocks along the scene's forward
        // axis, with its base at origin height.
        AlterEgoScenes.Scene sc = scene;
        if (sc == null) return;
        var F = AlterEgoScenes.fwd(yaw0);
        var R = AlterEgoScenes.right(yaw0);
        float hw = sc.mirrorW / 2f, h = sc.mirrorH;
        var c0 = new Vector3f(F).mul(sc.mirrorFwd);
        var corner = new Vector3f[] {
            new Vector3f(c0).sub(new Vector3f(R).mul(hw)),
            new Vector3f(c0).add(new Vector3f(R).mul(hw)),
            new Vector3f(c0).add(new Vector3f(R).mul(hw)).add(0, h, 0),
            new Vector3f(c0).sub(new Vector3f(R).mul(hw)).add(0, h, 0),
        };

        RenderSystem.enableBlend();
        // Alpha-blended pane, depth-tested but not written, both sides visible.
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        var b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Pane alpha peaks at 140 of 255 at mirrorAlpha 1.
        int ga = Mth.m_14045_((int) (s.mirrorAlpha * 140f), 0, 255);
        for (var v : corner) {
            var p = toView(view, cp, v);
            b.m_5483_(p.x, p.y, p.z).m_6122_(0x12, 0x0C, 0x1E, ga).m_5752_();
        }
        // The pane is drawn before the additive frame and cracks so they light up over it.
        BufferUploader.m_231202_(b.m_231175_());

        // Frame and cracks are additive.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Frame edges run from corner i to the next, wrapping from 3 back to 0.
        for (int i = 0; i < 4; i++) line(b, view, cp, corner[i], corner[(i + 1) % 4],
                0.035f, 0xFF2846, s.mirrorAlpha);
        if (s.mirrorCracks > 0.01f) {
            // Cracks start 1.45 blocks above the pane's base centre.
            var hit = new Vector3f(c0).add(0, 1.45f, 0);
            // Nine cracks at evenly spaced angles, each jittered by up to ±0.25 rad from fixed
            // hash values, so the pattern is the same each frame.
            int segs = 9;
            for (int i = 0; i < segs; i++) {
                float a = i / (float) segs * 6.2831855f
                        + (AlterEgoScenes.h01(7 + i) - 0.5f) * 0.5f;
                float len = 0.45f + 0.55f * AlterEgoScenes.h01(7 + i * 13);
                float x = 0, y = 0;
                // Step count grows with mirrorCracks, e.g. 0.5 gives 3 and 1 gives 6; each step is
                // len/6, bending up to ±0.35 rad.
                int n = Math.max(1, (int) (6f * Math.min(1f, s.mirrorCracks)));
                for (int k = 1; k <= n; k++) {
                    float a2 = a + (AlterEgoScenes.h01(7 + i * 31 + k) - 0.5f) * 0.7f;
                    float nx = x + Mth.m_14089_(a2) * len / 6f, ny = y + Mth.m_14031_(a2) * len / 6f;
                    // Crack coordinates are mapped onto the pane: x along R scaled by 1.1 ×
                    // half-width, y vertical scaled by 0.45 × height.
                    var p0 = new Vector3f(hit).add(new Vector3f(R).mul(x * hw * 1.1f))
                            .add(0, y * h * 0.45f, 0);
                    var p1 = new Vector3f(hit).add(new Vector3f(R).mul(nx * hw * 1.1f))
                            .add(0, ny * h * 0.45f, 0);
                    // Slightly off the plane toward the viewer, so the pane can't z-fight them.
                    p0.sub(new Vector3f(F).mul(0.01f));
                    // Pulled 0.01 toward the viewer so the cracks sit in front of the pane.
                    p1.sub(new Vector3f(F).mul(0.01f));
                    line(b, view, cp, p0, p1, 0.012f, 0xEAF0FF, s.mirrorAlpha);
                    x = nx;
                    y = ny;
                }
            }
        }
        // Depth writes, culling and the default blend are restored for later rendering.
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
    }

    /** A quad ribbon along one scene-local segment, widened perpendicular to the view. */
    private static void line(BufferBuilder b, Matrix4f view, Vec3 cp,
            Vector3f a, Vector3f c, float w, int rgb, float alpha) {
        // The cross product of the segment and its view-space midpoint (the camera sits at the
        // view origin) is perpendicular to both, giving a ribbon that faces the camera.
        var p0 = toView(view, cp, a);
        var p1 = toView(view, cp, c);
        var d = new Vector3f(p1).sub(p0);
        var side = new Vector3f(d).cross(new Vector3f(p0).add(p1).mul(0.5f));
        // Skipped when the segment points straight at the camera and no width direction exists.
        if (side.lengthSquared() < 1e-10f) return;   // looking down its length
        side.normalize().mul(w);
        int R = (rgb >> 16) & 0xFF, G = (rgb >> 8) & 0xFF, B = rgb & 0xFF;
        // Alpha peaks at 230 of 255 at alpha 1.
        int A = Mth.m_14045_((int) (alpha * 230f), 0, 255);
        b.m_5483_(p0.x - side.x, p0.y - side.y, p0.z - side.z).m_6122_(R, G, B, A).m_5752_();
        b.m_5483_(p0.x + side.x, p0.y + side.y, p0.z + side.z).m_6122_(R, G, B, A).m_5752_();
        b.m_5483_(p1.x + side.x, p1.y + side.y, p1.z + side.z).m_6122_(R, G, B, A).m_5752_();
        b.m_5483_(p1.x - side.x, p1.y - side.y, p1.z - side.z).m_6122_(R, G, B, A).m_5752_();
    }

    // -------- locks --------

    /** Swallow movement for the duration. */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // Applies only to the local player's input, zeroing both axes and every flag on each
        // update while a scene runs.
        if (scene == null || event.getEntity() != Minecraft.m_91087_().f_91074_) return;
        Input in = event.getInput();
        in.f_108567_ = 0;
        in.f_108566_ = 0;
        in.f_108571_ = false;
        in.f_108570_ = false;
        in.f_108569_ = false;
        in.f_108568_ = false;
        in.f_108572_ = false;
    }

    /** Minigame input: mash presses while mashing, otherwise a dodge to one side. */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Reacts only to presses (action 1) while an undecided minigame runs, so a held key can't
        // repeat.
        if (scene == null || !AlterEgoGame.active() || AlterEgoGame.decided()
                || event.getAction() != 1) return;   // press only: holding must not spam
        var mc = Minecraft.m_91087_();
        // Ignored while a screen is open or when mc.m_91104_() is true.
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.m_91104_()) return;
        float t = ticks / 20f;
        // In the mash phase only the mash key mapping counts and the handler always returns, so
        // dodge keys do nothing then.
        if (AlterEgoGame.mashing()) {
            if (mc.f_91066_.f_92089_.m_90832_(event.getKey(), event.getScanCode())) {
                boolean done = AlterEgoGame.push(t);
                // Louder and higher as the mash progresses.
                play("worldevents.hit", 0.35f + 0.4f * AlterEgoGame.mashProgress(),
                        0.6f + 0.6f * AlterEgoGame.mashProgress());
                if (done) play("alterego.grab", 0.9f, 0.7f);
            }
            return;
        }
        // MashKeys side 1 maps to dodge direction −1; any other nonzero side maps to +1.
        byte side = MashKeys.sideOf(mc, event.getKey(), event.getScanCode());
        if (side == 0) return;   // some other key, not a dodge
        // Only a dodge result of 1 plays a sound; the verdict itself comes later in onClientTick.
        int r = AlterEgoGame.dodge(side == 1 ? -1 : 1, t);
        if (r == 1) {
            play("worldevents.whoosh", 0.5f, 1.9f);
        }
    }

    /** Hide your own body while the scene runs. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // Cancelled at highest priority, so lower-priority listeners never see the local player's
        // render while a scene runs.
        if (scene != null && event.getEntity() == Minecraft.m_91087_().f_91074_)
            event.setCanceled(true);
    }

    /**
     * The player-specific render event is cancelled as well, for the same local-player check.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (scene != null && event.getEntity() == Minecraft.m_91087_().f_91074_)
            event.setCanceled(true);
    }

    /** GeckoLib renders through its own event, so it is cancelled too. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGeoPre(GeoRenderEvent.Entity.Pre event) {
        // Same check for the GeckoLib event.
        if (scene != null && event.getEntity() == Minecraft.m_91087_().f_91074_)
            event.setCanceled(true);
    }

    /** No first-person hands during the scene. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderHand(RenderHandEvent event) {
        // Hands are hidden for everyone's view while a scene runs; no entity check is needed.
        if (scene != null) event.setCanceled(true);
    }

    /**
     * Logging out ends any scene without a report, then AlterEgoScenes.invalidate() runs whether
     * or not one was playing.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        if (scene != null) end(false, false);
        AlterEgoScenes.invalidate();
    }

    // -------- the overlay: vignette, veins, glitch, minigame, subtitles, skip bar --------

    public static final IGuiOverlay OVERLAY = AlterEgoClient::overlay;

    /**
     * Built on first use and kept for the rest of the session.
     */
    @Nullable private static ResourceLocation vignette;

    /** White radial falloff mask, built once; tinted when drawn. */
    private static ResourceLocation vignette() {
        // 256×256 mask, vertical distance stretched by 1.15; alpha is 0 within radius 0.25 and
        // full from 0.7, shaped by power 1.6, e.g. r 0.475 gives 0.5^1.6 ≈ 0.33, alpha 84.
        if (vignette == null) {
            int n = 256;
            var img = new NativeImage(n, n, false);
            for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
                float dx = (x + 0.5f) / n - 0.5f;
                float dy = ((y + 0.5f) / n - 0.5f) * 1.15f;
                float r = (float) Math.sqrt(dx * dx + dy * dy);
                float v = Mth.m_14036_((r - 0.25f) / 0.45f, 0f, 1f);
                v = (float) Math.pow(v, 1.6);
                int a = Mth.m_14045_((int) (v * 255f), 0, 255);
                img.m_84988_(x, y, (a << 24) | 0xFFFFFF);
            }
            // Registered once under a fixed name; later calls return the stored location.
            vignette = Minecraft.m_91087_().m_91097_()
                    .m_118490_("evsatec_alterego_vignette", new DynamicTexture(img));
        }
        return vignette;
    }

    /**
     * GUI overlay; it draws only after the first render pose exists.
     */
    private static void overlay(ForgeGui gui, GuiGraphics g,
            float partial, int w, int h) {
        if (scene == null || !snapOk) return;
        var s = SNAP;
        var mc = Minecraft.m_91087_();
        float t = (ticks + partial) / 20f;

        // Dark crimson vignette, swelling with the heartbeat.
        float vig = Math.min(1f, s.vignette * (0.8f + 0.35f * beat));
        // Example: vignette 1 gives 0.8 with no beat and is capped at 1 on a full beat.
        if (vig > 0.01f) {
            g.m_280262_();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The white mask is tinted dark crimson through the shader colour, which is reset so
            // later GUI draws are not tinted.
            RenderSystem.setShaderColor(0x1E / 255f, 0, 0x08 / 255f, vig);
            g.m_280411_(vignette(), 0, 0, w, h, 0f, 0f, 256, 256, 256, 256);
            RenderSystem.setShaderColor(1, 1, 1, 1);
        }

        // Veins crawling in from the screen edges.
        if (s.veins > 0.02f) veins(g, w, h, Math.min(1f, s.veins));

        // Glitch bars on a quantized clock.
        if (s.glitch > 0.02f) {
            // The slot changes 16 times a second and seeds the hash, so the bars jump in steps
            // instead of every frame; 4 + 10 × glitch bars, shifted up to ±10 × glitch pixels.
            int slot = (int) (t * 16f);   // 16 patterns a second
            int n = (int) (4 + 10 * s.glitch);
            for (int i = 0; i < n; i++) {
                float y = AlterEgoScenes.h01(slot * 13 + i) * h;
                float hh = 1f + AlterEgoScenes.h01(slot * 7 + i) * 7f;
                float off = (AlterEgoScenes.h01(slot * 3 + i) - 0.5f) * 20f * s.glitch;
                // Bars cycle red, black and cyan, each with its own base alpha scaled by glitch.
                int col = i % 3 == 0 ? 0xFF1E3C : (i % 3 == 1 ? 0x000000 : 0x3CDCFF);
                float a = i % 3 == 0 ? 0.43f : (i % 3 == 1 ? 0.66f : 0.27f);
                TitleArt.rect(g, off, y, w + off, y + hh, ((int) (a * s.glitch * 255f) << 24) | col);
            }
        }

        // Full-screen flash.
        if (s.flash > 0.01f)
            TitleArt.rect(g, 0, 0, w, h, ((int) (Math.min(1f, s.flash) * 200f) << 24) | 0xFFE1E6);

        // The minigame HUD is drawn only until the game is decided.
        if (AlterEgoGame.active() && !AlterEgoGame.decided()) game(g, mc, w, h, t);

        subtitles(g, mc.f_91062_, w, h, t);

        // Skip hint, with a bar filled while you hold.
        if (msg != null && msg.skippable) {
            // Shown only for skippable messages, with the bound key's name filled in.
            var hint = TitleText.get("evsatec.alterego.resist",
                            mc.f_91066_.f_92090_.m_90863_().getString())
                    .m_130948_(Style.f_131099_.m_131150_(GalaxyUi.FONT_MEDIUM));
            int hw = mc.f_91062_.m_92852_(hint);
            // Brighter while the key is held; the bar under the hint fills to skipHeld / SKIP_HOLD
            // of the hint width.
            float a = skipHeld > 0 ? 0.95f : 0.45f;
            g.m_280614_(mc.f_91062_, hint, w - hw - 10, h - 16, ((int) (a * 255f) << 24) | 0xDCC8CD, false);
            if (skipHeld > 0)
                TitleArt.rect(g, w - hw - 10, h - 5, w - hw - 10 + hw * (skipHeld / (float) SKIP_HOLD),
                        h - 4, 0xFFFF3C5A);
        }
    }

    /** Minigame HUD: punch pips, verdict cards, the dodge prompt with its timer bar, and
     *  the mash prompt with its progress and time bars. */
    private static void game(GuiGraphics g, Minecraft mc, int w, int h, float t) {
        // Draws nothing when no game is loaded.
        var gm = AlterEgoGame.game();
        if (gm == null) return;
        Font font = mc.f_91062_;
        // One pip per punch, coloured by its result once it has landed.
        int n = gm.punches.length;
        int pip = 7, gap = 5;
        // Pips are centred: with 5 punches the row is 5 × 7 + 4 × 5 = 55 px wide, starting at w/2
        // − 27.
        int x0 = w / 2 - (n * pip + (n - 1) * gap) / 2;
        int y0 = 12;
        for (int i = 0; i < n; i++) {
            int r = AlterEgoGame.result(i);
            boolean landed = t >= gm.punches[i][1];
            // White for a dodge, red for any other result, grey until the hit time passes or while
            // the result is still 0.
            int col = landed && r != 0 ? (r == 1 ? 0xFFF4F0F4 : 0xFFFF2846) : 0x90505060;
            int x = x0 + i * (pip + gap);
            TitleArt.rect(g, x - 1, y0 - 1, x + pip + 1, y0 + pip + 1, 0xC0100008);
            TitleArt.rect(g, x, y0, x + pip, y0 + pip, col);
        }

        // The verdict for each punch, shown briefly after it lands.
        for (int i = 0; i < n; i++) {
            // Each verdict shows for 0.75 s, fully opaque for 0.5 s then fading to 0, and pops
            // from scale 2.5 down to 1.9 over the first 1/6 s.
            float dt = t - gm.punches[i][1];
            if (dt < 0 || dt > 0.75f) continue;
            int r = AlterEgoGame.result(i);
            boolean ok = r == 1;
            String key = ok ? "evsatec.alterego.mg.dodged"
                    : AlterEgoGame.fellForFeint(i) ? "evsatec.alterego.mg.feint"
                    : "evsatec.alterego.mg.hit";
            float a = dt < 0.5f ? 1f : 1f - (dt - 0.5f) / 0.25f;
            float sc = 1.9f + 0.6f * Math.max(0, 1f - dt * 6f);
            big(g, font, TitleText.get(key), w / 2f, h * 0.3f, sc,
                    ok ? 0xF4F0F4 : 0xFF2846, a);
        }

        // The incoming punch: a warning on the fist's side, arrows and a key hint for the
        // first two, and a timer bar.
        int cur = AlterEgoGame.current(t);
        if (cur >= 0) {
            float[] p = gm.punches[cur];
            // The warning goes on the fist's side; the correct dodge is the opposite of the
            // punch's side value.
            int fist = AlterEgoGame.fistSide(p, t);
            int correct = -(int) p[2];
            float pulse = 0.75f + 0.25f * Mth.m_14031_(t * 22f);
            big(g, font, Component.m_237113_("!"), w / 2f + fist * w * 0.3f, h * 0.36f, 3.6f * pulse,
                    0xFF2846, 1f);
            // Only the first two punches get arrows, a key hint and the highlighted key.
            boolean help = cur < 2;
            if (help) {
                String arrow = correct < 0 ? "<<" : ">>";
                big(g, font, Component.m_237113_(arrow), w / 2f + correct * w * 0.18f, h * 0.5f, 2.6f,
                        0xF4F0F4, 0.6f + 0.4f * pulse);
                var hint = TitleText.get("evsatec.alterego.mg.hint",
                                mc.f_91066_.f_92086_.m_90863_().getString(),
                                mc.f_91066_.f_92088_.m_90863_().getString())
                        .m_130948_(Style.f_131099_.m_131150_(GalaxyUi.FONT_MEDIUM));
                g.m_280614_(font, hint, (w - font.m_92852_(hint)) / 2, (int) (h * 0.88f), 0xE6DCC4E5, false);
            }
            // Byte 2 highlights the left key and 1 the right; 0 highlights none.
            byte last = help ? (correct < 0 ? (byte) 2 : (byte) 1) : (byte) 0;
            MashKeys.draw(g, font, w / 2, (int) (h * 0.79f), last, (long) (t * 1000f), -100000L,
                    (long) (AlterEgoGame.wrongT * 1000f), 0xFFFF2846);
            // Fraction of the punch window left; the 0.05 floor avoids dividing by a zero-length
            // window.
            float left = Mth.m_14036_((p[1] - t) / Math.max(0.05f, p[1] - p[0]), 0f, 1f);
            int bw = 120;
            int by = (int) (h * 0.79f) + 26;
            TitleArt.rect(g, w / 2f - bw / 2f - 1f, by - 1, w / 2f + bw / 2f + 1f, by + 4, 0xC0100008);
            // The bar shrinks from both ends toward the centre and turns red below 35% left.
            TitleArt.rect(g, w / 2f - bw / 2f * left, by, w / 2f + bw / 2f * left, by + 3,
                    left < 0.35f ? 0xFFFF2846 : 0xFFF4F0F4);
        }

        // The mash phase: title, the key to press, progress and remaining time.
        if (AlterEgoGame.mashing()) {
            // Pulse between 0.7 and 1.0 for the title scale.
            float pulse = 0.85f + 0.15f * Mth.m_14031_(t * 26f);
            Component title = TitleText.get("evsatec.alterego.mg.push",
                    mc.f_91066_.f_92089_.m_90863_().getString());
            big(g, font, title, w / 2f, h * 0.3f, 1.7f * pulse, 0xF4F0F4, 1f);
            Component key = mc.f_91066_.f_92089_.m_90863_().m_6881_()
                    .m_130948_(Style.f_131099_.m_131150_(GalaxyUi.FONT));
            // The key box is at least 46 px wide, else the key label's width plus 18.
            int kw = Math.max(46, font.m_92852_(key) + 18);
            int ky = (int) (h * 0.76f);
            TitleArt.rect(g, w / 2f - kw / 2f - 1f, ky - 1, w / 2f + kw / 2f + 1f, ky + 19, 0xFFFF2846);
            TitleArt.rect(g, w / 2f - kw / 2f, ky, w / 2f + kw / 2f, ky + 18, 0xE0180810);
            g.m_280614_(font, key, (w - font.m_92852_(key)) / 2, ky + 5, 0xFFF4F0F4, false);
            float pr = AlterEgoGame.mashProgress();
            int bw = 160;
            int by = ky + 26;
            TitleArt.rect(g, w / 2f - bw / 2f - 1f, by - 1, w / 2f + bw / 2f + 1f, by + 6, 0xC0100008);
            // Progress grows from the left edge; the thin red bar below shows time left until
            // mash1.
            TitleArt.rect(g, w / 2f - bw / 2f, by, w / 2f - bw / 2f + bw * pr, by + 5, 0xFFF4F0F4);
            float left = Mth.m_14036_((gm.mash1 - t) / Math.max(0.1f, gm.mash1 - gm.mash0), 0f, 1f);
            TitleArt.rect(g, w / 2f - bw / 2f * left, by + 8, w / 2f + bw / 2f * left, by + 10, 0xFFFF2846);
        }

        // The red wash is drawn here only when the dedicated effect is unusable; otherwise
        // onRender passes hurt to it.
        float hurt = AlterEgoGame.hurt(t);
        if (hurt > 0.01f && !AlterEgoCine.usable())
            TitleArt.rect(g, 0, 0, w, h, ((int) (hurt * 0.45f * 255f) << 24) | 0x8C000E);
    }

    /** Scaled text with a dark outline, centered at (cx, cy). */
    private static void big(GuiGraphics g, Font font, Component txt,
            float cx, float cy, float sc, int rgb, float a) {
        // Nearly transparent text is skipped.
        if (a <= 0.02f) return;
        var c = txt.m_6881_().m_130948_(Style.f_131099_.m_131150_(GalaxyUi.FONT));
        int w = font.m_92852_(c);
        int A = Mth.m_14045_((int) (a * 255f), 0, 255);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_85841_(sc, sc, 1f);
        // Offsets put the text's centre at the translated point; −4 is about half a line.
        int ox = -w / 2, oy = -4;
        // Dark outline so the text reads over the vignette.
        int dark = (Mth.m_14045_((int) (a * 200f), 0, 255) << 24) | 0x14_00_06;
        g.m_280614_(font, c, ox - 1, oy, dark, false);
        g.m_280614_(font, c, ox + 1, oy, dark, false);
        g.m_280614_(font, c, ox, oy - 1, dark, false);
        g.m_280614_(font, c, ox, oy + 1, dark, false);
        g.m_280614_(font, c, ox, oy, (A << 24) | rgb, false);
        g.m_280168_().m_85849_();
    }

    /** Jagged dark-red veins growing from the screen edges toward the center. */
    private static void veins(GuiGraphics g, int w, int h, float k) {
        // Fourteen veins, each starting on an edge from i % 4 (0 left, 1 right, 2 top, 3 bottom)
        // at a hashed spot, with a hashed starting angle pointing inward.
        var b = TitleArt.begin(g, VertexFormat.Mode.QUADS, false);
        var m = g.m_280168_().m_85850_().m_252922_();
        for (int i = 0; i < 14; i++) {
            // Start on one of the four edges and walk inward.
            int side = i % 4;
            float u = AlterEgoScenes.h01(21 + i * 3);
            float x = side == 0 ? 0 : (side == 1 ? 1 : u);
            float y = side == 0 || side == 1 ? u : (side == 2 ? 0 : 1);
            float ang = (side == 0 ? 0f : (side == 1 ? 3.1415927f : (side == 2 ? 1.5707964f : -1.5707964f)))
                    + (AlterEgoScenes.h01(21 + i * 5) - 0.5f) * 0.9f;
            // Thickness is 1 to 3 px, scaled up on screens wider than 640.
            float thick = (1f + 2f * AlterEgoScenes.h01(21 + i * 23)) * Math.max(1f, w / 640f);
            // Up to 8 segments of 4.5% of the screen each, fewer as k drops; with k 0.5 a vein has
            // 4.
            int n = Math.max(1, (int) (8f * k));
            for (int s = 1; s <= n; s++) {
                ang += (AlterEgoScenes.h01(21 + i * 17 + s) - 0.5f) * 0.8f;
                float nx = x + Mth.m_14089_(ang) * 0.045f, ny = y + Mth.m_14031_(ang) * 0.045f;
                // Tapers linearly: at segment 8 the width is 0.2 of the start.
                float tw = thick * (1f - s / 10f);
                // A wide dark halo is drawn under a thinner red core for each segment.
                seg(b, m, x * w, y * h, nx * w, ny * h, tw + 1.5f, 0x140006, 0.85f * k); // halo oscuro
                seg(b, m, x * w, y * h, nx * w, ny * h, tw * 0.45f, 0x8C001E, 0.6f * k);  // núcleo rojo
                x = nx;
                y = ny;
            }
        }
        // All vein quads are submitted in one batch.
        TitleArt.end(b);
    }

    /**
     * Quad of width wdt centred on the segment, widened along its perpendicular; segments shorter
     * than 0.001 px are skipped.
     */
    private static void seg(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
            float wdt, int rgb, float a) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.001f) return;
        float px = -dy / len * wdt * 0.5f, py = dx / len * wdt * 0.5f;
        TitleArt.v(b, m, x0 - px, y0 - py, rgb, a);
        TitleArt.v(b, m, x0 + px, y0 + py, rgb, a);
        TitleArt.v(b, m, x1 + px, y1 + py, rgb, a);
        TitleArt.v(b, m, x1 - px, y1 - py, rgb, a);
    }

    // -------- subtitles drawing --------

    /** Typed subtitles below the center with fade in/out and per-char jitter; spoken lines
     *  get a label and a crimson outline, whispers are smaller, italic and plain. */
    private static void subtitles(GuiGraphics g, Font font, int w, int h, float t) {
        // Every line in its visible window is drawn, so overlapping lines stack at the same spot.
        AlterEgoScenes.Scene sc = scene;
        if (sc == null) return;
        for (int i = 0; i < sc.dialog.size(); i++) {
            var l = sc.dialog.get(i);
            float age = t - l.t();
            // A line shows from its start until 0.35 s after its duration.
            if (age < 0 || age > l.dur() + 0.35f) continue;
            String text = text(sc, l, i);
            // Fades in over 0.15 s and out over 0.35 s after dur; e.g. dur 2 at age 2.175 gives
            // alpha 0.5.
            float a = Math.min(1f, age / 0.15f)
                    * (age < l.dur() ? 1f : Math.max(0f, 1f - (age - l.dur()) / 0.35f));
            if (a <= 0.02f) continue;

            int n = shown(sc, l, i, t);          // chars revealed
            boolean whisper = l.whisper();
            var style = Style.f_131099_.m_131150_(whisper ? GalaxyUi.FONT_MEDIUM : GalaxyUi.FONT)
                    .m_131155_(whisper);
            // Spoken lines are drawn at 1.55×, whispers at 1.1× and slightly higher up.
            float sc2 = whisper ? 1.1f : 1.55f;
            int full = font.m_92852_(Component.m_237113_(text).m_130948_(style));
            float baseY = h * (whisper ? 0.70f : 0.74f);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(w / 2f, baseY, 0);
            g.m_280168_().m_85841_(sc2, sc2, 1f);
            // x starts at the left edge of the full centred text, so revealed chars grow rightward
            // from a fixed start.
            float x = -full / 2f;
            if (!whisper) {
                // Spoken lines get a small label at 0.55× above the text.
                var lab = TitleText.get("evsatec.alterego.label")
                        .m_130948_(Style.f_131099_.m_131150_(GalaxyUi.FONT));
                g.m_280168_().m_85836_();
                g.m_280168_().m_85841_(0.55f, 0.55f, 1f);
                g.m_280614_(font, lab, (int) (-font.m_92852_(lab) / 2f), -20,
                        ((int) (a * 220f) << 24) | 0xFF3C5A, false);
                g.m_280168_().m_85849_();
            }
            // Each char drawn separately with a small jitter.
            int slot = (int) (t * 30f);          // new jitter pattern 30 times a second
            // Chars are drawn one by one so each can jitter; the jitter pattern changes 30 times a
            // second, ±0.5 px for spoken lines and ±0.2 for whispers.
            for (int c = 0; c < n && c < text.length(); c++) {
                var ch = Component.m_237113_(String.valueOf(text.charAt(c))).m_130948_(style);
                float jx = (AlterEgoScenes.h01(slot * 31 + c) - 0.5f) * (whisper ? 0.4f : 1.0f);
                float jy = (AlterEgoScenes.h01(slot * 17 + c) - 0.5f) * (whisper ? 0.4f : 1.0f);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + jx, jy, 0);
                if (!whisper) {   // crimson outline; whispers stay clean
                    int glow = ((int) (a * 140f) << 24) | 0x780014;
                    g.m_280614_(font, ch, -1, 0, glow, false);
                    g.m_280614_(font, ch, 1, 0, glow, false);
                    g.m_280614_(font, ch, 0, -1, glow, false);
                    g.m_280614_(font, ch, 0, 1, glow, false);
                    g.m_280614_(font, ch, 0, 0, ((int) (a * 255f) << 24) | 0xFFDEE4, false);
                } else {
                    g.m_280614_(font, ch, 0, 0, ((int) (a * 200f) << 24) | 0xC8C8D7, false);
                }
                g.m_280168_().m_85849_();
                // Advancing by each char's own width keeps the letters spaced as in the measured
                // full line.
                x += (float) font.m_92852_(ch);   // advance by the char's width
            }
            // Pops the per-line transform pushed before the label and chars.
            g.m_280168_().m_85849_();
        }
    }
}
