/*
 * Client-side visuals for rift portals, driven by RiftPortalS2C messages. handle() keeps one
 * mutable Portal record per id in a static map and converts the server's tick counts into
 * wall-clock opening, closing and crossing times. Its one-off events play sounds and particles and
 * can start a shared screen flash. Each frame onRenderLevel turns those times into an openness
 * state per portal, draws the tear in a normal-blend pass and then an additive pass, and then
 * draws floating labels. Client ticks sweep out finished portals and spawn ambient effects, and
 * the GUI overlay draws the flash and a proximity vignette with a hint. Logging out, or having no
 * level or player, clears the shared state.
 */
package com.evsatec.client.rift;

import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.rift.RiftPortalS2C;
import com.evsatec.space.Universe;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** CLIENT-ONLY: visuals for rift portals. The 3D tear is drawn as flat quads in
 * {@link #onRenderLevel}; ambient sparks, glints, bolts and sounds are spawned each
 * client tick; floating labels name the target universe, and a HUD hint plus an
 * edge vignette show up when you stand near one. Crossing washes the screen with
 * a flash. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RiftPortalFx {
    /**
     * Compared as a square against the base-to-camera distance, so portals more than 512 blocks
     * away are not drawn at all.
     */
    private static final double VIEW = 512;
    /**
     * HUD_RANGE is the search radius for nearest() in the overlay, and also the horizontal
     * distance at which the vignette fades to zero.
     */
    private static final double FX_RANGE = 96, HUD_RANGE = 12;
    /**
     * The tear is cut into ROWS segments, which gives ROWS + 1 outline points per side.
     * HALO_SEGMENTS and RING_SEGMENTS set how many slices the halo ellipse and the ground ring
     * use.
     */
    private static final int ROWS = 26, STARS = 46, RIBBONS = 3, HALO_SEGMENTS = 28,
            RING_SEGMENTS = 36;
    /**
     * Height in blocks of the beam drawn above the top of the tear; it fades to zero alpha at that
     * height.
     */
    private static final float BEAM_HEIGHT = 180;

    /** Client state of one portal, filled from {@link RiftPortalS2C}. */
    private static final class Portal {
        /**
         * Also added as a phase offset to several sine waves, so that portals side by side do not
         * pulse in step.
         */
        final int id;
        ResourceLocation dim;
        /**
         * These defaults only last until fill() copies in the message values.
         */
        Vec3 base = Vec3.f_82478_;
        float height = 9, width = 4;
        int universe = 7, color = 0xB45CFF, glow = 0xFFFFFF;
        /**
         * Wall-clock milliseconds. closingMs of -1 means not closing. crossMs starts far in the
         * past so that openness() sees no crossing flash, since it only reacts to crossings under
         * 900 ms old.
         */
        long openedMs, closesMs, closingMs = -1, crossMs = -100_000L;
        /**
         * Shown through the count label; texts() must be called after either one changes.
         */
        int travelers, max;
        /**
         * Set when this client's player crossed. It selects the hint text and dims its colour in
         * the overlay.
         */
        boolean crossed;
        /**
         * Empty until texts() runs, which fill() always does before a portal is first drawn.
         */
        Component label = Component.m_237119_(), count = Component.m_237119_(),
                hint = Component.m_237119_();
        /** per row: sideways wander of the midline, and width factors of the left
         * and right edge. */
        final float[] zig = new float[ROWS + 1], wl = new float[ROWS + 1],
                wr = new float[ROWS + 1];
        /** stars: offset across the tear, position along the tear, size, twinkle
         * phase, drift rate. Static per portal — only rendering reads them. */
        final float[][] stars = new float[STARS][5];

        /**
         * Builds the fixed shape and star layout. Because the generator is seeded only from the
         * id, a record that is dropped and recreated for the same id gets the same outline and
         * stars.
         */
        Portal(int id) {
            this.id = id;
            Random r = new Random(id * -7046029254386353131L);
            for (int i = 0; i <= ROWS; i++) {
                // Gaussian with a spread of 0.45. drawPortal scales it by a tenth of the width, so
                // at width 4 a value of 0.45 shifts the midline by 0.18 blocks.
                zig[i] = (float) (r.nextGaussian() * 0.45);
                // Each edge factor falls in 0.72 to 1.22, so the left and right edges are jagged
                // independently of each other.
                wl[i] = 0.72F + r.nextFloat() * 0.5F;
                wr[i] = 0.72F + r.nextFloat() * 0.5F;
            }
            wr[0] = wl[0] = wr[ROWS] = wl[ROWS] = 0; // taper to the two ends
            for (float[] s : stars) {
                s[0] = r.nextFloat() * 1.8F - 0.9F; // across the tear
                // Start position along the tear, from 0 at the base to 1 at the top; drawPortal
                // lets it drift and wrap.
                s[1] = r.nextFloat();
                s[2] = 0.035F + r.nextFloat() * 0.09F; // size (scaled by width)
                s[3] = r.nextFloat() * 6.28F; // twinkle phase
                s[4] = 0.25F + r.nextFloat() * 0.9F; // drift and twinkle rate
            }
        }

        /**
         * Halfway up the tear. It is the origin for sounds and particles and the point used for
         * every squared-distance check except the HUD's.
         */
        Vec3 center() { return base.m_82520_(0, height * 0.5, 0); }

        /**
         * Rebuilds the three cached texts from universe, color, travelers, max and crossed, so it
         * must run after any of those change. fill() and the crossing branch of handle() both call
         * it.
         */
        void texts() {
            Universe u = Universe.of(universe);
            int c = color;
            // The label and the universe name inside the hint are both bold in the portal's
            // colour.
            label = Component.m_237110_("evsatec.events.rift.label", u.displayName())
                    .m_130938_(s -> s.m_131148_(TextColor.m_131266_(c)).m_131136_(true));
            count = Component.m_237110_("evsatec.events.rift.label_count",
                    travelers, max);
            Component uni = u.displayName()
                    .m_130938_(s -> s.m_131148_(TextColor.m_131266_(c)).m_131136_(true));
            // The hint switches to the "crossed" variant once this player has passed through.
            hint = crossed ? Component.m_237110_("evsatec.events.rift.hud.crossed", uni)
                    : Component.m_237110_("evsatec.events.rift.hud.enter", uni);
        }
    }

    /**
     * Portals keyed by id, possibly spanning several dimensions. Render, tick and HUD code each
     * skip entries whose dim differs from the current level.
     */
    private static final Map<Integer, Portal> PORTALS = new HashMap<>();
    /** Full-screen flash: start time, tint and strength. */
    private static long flashMs = -100_000L;
    private static int flashColor = 0xFFFFFF;
    private static float flashStrength;

    private RiftPortalFx() {}

    /**
     * Action 0 creates or refreshes a portal, 1 closes it, 2 records a crossing, and any other
     * value is ignored. Timing uses the client clock at arrival, not the server's.
     */
    public static void handle(RiftPortalS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        switch (msg.action) {
            case 0 -> { // opened or resynced
                // A dimension string that cannot be parsed drops the whole message.
                ResourceLocation dim = ResourceLocation.m_135820_(msg.dimension);
                if (dim == null) return;
                // Reusing the existing record keeps its seeded shape, so a resync does not
                // reshuffle the outline.
                Portal p = PORTALS.computeIfAbsent(msg.id, Portal::new);
                // Counts as fresh if it was never filled, or if it was in its closing animation. A
                // reopen during closing therefore cancels the animation and can replay the opening
                // burst.
                boolean fresh = p.dim == null || p.closingMs >= 0;
                fill(p, msg, dim, now);
                p.closingMs = -1;
                // With 50 ms per tick, only messages under about one second old trigger the
                // opening sounds and particles.
                if (fresh && msg.ageTicks < 20) opened(mc, p); // resync ticks: no burst
            }
            case 1 -> { // closing
                Portal p = PORTALS.get(msg.id);
                if (p == null) return;
                // A non-animated close removes the portal at once, with no sound or closing
                // animation.
                if (!msg.animate) {
                    PORTALS.remove(msg.id);
                    return;
                }
                // Only the first closing message starts the 800 ms animation; repeats neither
                // restart the timer nor replay the sounds.
                if (p.closingMs < 0) {
                    p.closingMs = now;
                    closed(mc, p);
                }
            }
            case 2 -> { // someone crossed
                Portal p = PORTALS.get(msg.id);
                // A crossing for an unknown portal builds the record from the same message, with
                // no opening burst.
                if (p == null) {
                    ResourceLocation dim = ResourceLocation.m_135820_(msg.dimension);
                    if (dim == null) return;
                    p = new Portal(msg.id);
                    fill(p, msg, dim, now);
                    PORTALS.put(msg.id, p);
                }
                // Counts are copied again here because an existing record skips fill().
                p.travelers = msg.travelers;
                p.max = msg.maxTravelers;
                p.crossMs = now;
                // The crossing flag is only raised here, never lowered; fill() is what replaces it
                // with the message's self flag.
                if (msg.self) p.crossed = true;
                // Rebuilds the count and hint so they show the new numbers and the crossed
                // wording.
                p.texts();
                crossed(mc, p, msg.self);
            }
            default -> {}
        }
    }

    /**
     * Converts server ticks at 50 ms each into client timestamps. Example: ageTicks 40 and
     * leftTicks 1200 arriving at time N give openedMs N-2000 and closesMs N+60000. openness() then
     * sees the tear as fully open, and it starts shaking as soon as less than a minute remains.
     */
    private static void fill(Portal p, RiftPortalS2C m, ResourceLocation dim, long now) {
        p.dim = dim;
        p.base = new Vec3(m.x, m.y, m.z);
        p.height = m.height;
        p.width = m.width;
        p.universe = m.universe;
        p.color = m.color;
        p.glow = m.glow;
        p.openedMs = now - m.ageTicks * 50L;
        p.closesMs = now + m.leftTicks * 50L;
        p.travelers = m.travelers;
        p.max = m.maxTravelers;
        // Overwrites crossed with the message's flag on every open or resync.
        p.crossed = m.self;
        p.texts();
    }

    /**
     * False whenever no level is loaded, so the callers below also bail out when the player is
     * between worlds.
     */
    private static boolean here(Minecraft mc, Portal p) {
        return mc.f_91073_ != null && p.dim != null
                && p.dim.equals(mc.f_91073_.m_46472_().m_135782_());
    }

    // ---- one-off events ------------------------------------------------------------------

    private static void opened(Minecraft mc, Portal p) {
        // Skipped entirely for portals in another dimension, or when there is no player.
        if (!here(mc, p) || mc.f_91074_ == null) return;
        Vec3 c = p.center();
        double d2 = mc.f_91074_.m_20182_().m_82557_(c);
        // Squared distance, so nothing plays beyond 192 blocks.
        if (d2 > 192 * 192) return;
        ClientLevel level = mc.f_91073_;
        level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11860_,
                SoundSource.AMBIENT, 4.0F, 0.6F, false);
        level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11983_,
                SoundSource.AMBIENT, 2.0F, 0.5F, false);
        if (d2 < 48 * 48) flash(p.color, 0.35F); // a faint tint when it opens nearby
        // The minimal particle setting still keeps the sounds and the tint; only the particles are
        // skipped.
        if (ParticleFx.minimal()) return;
        ParticleFx.glow(level, c.f_82479_, c.f_82480_, c.f_82481_, p.height * 0.6F, p.glow);
        // The ring sits 0.5 blocks below the base, the same height as the rising motes in
        // onClientTick.
        ParticleFx.ring(level, p.base.f_82479_, p.base.f_82480_ - 0.6 + 0.1, p.base.f_82481_,
                new Vec3(0, 1, 0), p.width * 2.0, p.color);
    }

    /**
     * Same dimension and 192-block limits as opened(). The burst uses a white glow at half the
     * portal's height.
     */
    private static void closed(Minecraft mc, Portal p) {
        if (!here(mc, p) || mc.f_91074_ == null) return;
        Vec3 c = p.center();
        if (mc.f_91074_.m_20182_().m_82557_(c) > 192 * 192) return;
        mc.f_91073_.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11738_,
                SoundSource.AMBIENT, 3.0F, 0.5F, false);
        mc.f_91073_.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11983_,
                SoundSource.AMBIENT, 2.0F, 0.7F, false);
        if (!ParticleFx.minimal())
            ParticleFx.glow(mc.f_91073_, c.f_82479_, c.f_82480_, c.f_82481_, p.height * 0.5F, 0xFFFFFF);
    }

    /**
     * The flash and the two sounds for this player come first and are played through the sound
     * manager rather than at the portal. They therefore happen even when the portal is in another
     * dimension or far away.
     */
    private static void crossed(Minecraft mc, Portal p, boolean self) {
        if (self) {
            flash(p.color, 1.0F);
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_12287_, 1.3F, 0.3F));
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_276532_, 0.6F, 1.0F));
        }
        if (!here(mc, p) || mc.f_91074_ == null) return;
        Vec3 c = p.center();
        // Positional effects for other players' crossings are limited to 96 blocks.
        if (mc.f_91074_.m_20182_().m_82557_(c) > 96 * 96) return;
        ClientLevel level = mc.f_91073_;
        level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11757_,
                SoundSource.AMBIENT, 2.0F, 0.6F, false);
        if (ParticleFx.minimal()) return;
        RandomSource r = level.m_213780_();
        ParticleFx.glow(level, c.f_82479_, c.f_82480_, c.f_82481_, p.height * 0.45F, p.glow);
        // Twenty sparks, or eight with reduced particles. Each gets a Gaussian velocity with
        // spread 0.25 per axis and a height scattered around the centre by a quarter of the tear's
        // height.
        for (int i = 0; i < (ParticleFx.reduced() ? 8 : 20); i++) {
            double vx = r.m_188583_() * 0.25, vy = r.m_188583_() * 0.25,
                    vz = r.m_188583_() * 0.25;
            ParticleFx.spark(level, c.f_82479_, c.f_82480_ + r.m_188583_() * p.height * 0.25, c.f_82481_,
                    vx, vy, vz, r.m_188499_() ? p.color : p.glow);
        }
    }

    /**
     * Replaces any flash in progress and restarts the overlay's 1600 ms window from now.
     */
    private static void flash(int rgb, float strength) {
        flashMs = System.currentTimeMillis();
        flashColor = rgb;
        flashStrength = strength;
    }

    // ---- 3D tear + labels ----------------------------------------------------------------

    @SubscribeEvent
    public static void onRenderLevel(net.minecraftforge.client.event.RenderLevelStageEvent ev) {
        // Only the AFTER_PARTICLES stage draws, so this runs once per frame even though the event
        // fires for several stages.
        if (ev.getStage()
                != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || PORTALS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        ResourceLocation dim = mc.f_91073_.m_46472_().m_135782_();
        Vec3 cam = ev.getCamera().m_90583_();
        long now = System.currentTimeMillis();
        // Seconds, wrapped every hour so the float stays small and precise enough for the sine
        // phases; the animations jump once at each wrap.
        float t = (now % 3_600_000L) / 1000.0F;
        // Vertices are passed relative to the camera (position minus cam) and transformed by this
        // matrix.
        Matrix4f m = ev.getPoseStack().m_85850_().m_252922_();

        // Culling is off so the flat quads show from both sides. Depth testing stays on so terrain
        // hides the tear, while depth writes stay off so the translucent layers do not hide one
        // another.
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        boolean labels = false;
        // The finally block restores cull, blend and depth-write state even if drawing throws, so
        // the rest of the frame is not left with this pass's state.
        try {
            for (Portal p : PORTALS.values()) {
                if (p.dim == null || !p.dim.equals(dim)) continue;
                // Squared against VIEW, which gives the 512-block cutoff.
                if (p.base.m_82557_(cam) > VIEW * VIEW) continue;
                float[] o = openness(p, now, t);
                // A portal with zero width and zero height, as at the end of closing, is skipped.
                // Labels are only attempted if at least one portal was drawn.
                if (o[0] <= 0 && o[1] <= 0) continue;
                drawPortal(m, p, cam, o[0], o[1], o[2], o[3], t);
                labels = true;
            }
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
        }
        // Labels are drawn after the GL state above has been restored, through the font renderer's
        // own buffers.
        if (labels && !mc.f_91066_.f_92062_)
            drawLabels(ev.getPoseStack(), mc, cam, dim, now);
    }

    /** openness = {body width 0..1, body height 0..1, flash 0..1, shake 0..1}.
     * The tear first grows tall as a thin slit and then widens; when closing it
     * narrows first and then shrinks in height. It shakes during its last minute
     * and flashes on opening, on a crossing and while closing. */
    private static float[] openness(Portal p, long now, float t) {
        // Worked example: at age 200 ms, openY = ease(0.444) ≈ 0.83 while openX is still 0.04, a
        // tall thin slit. At 900 ms, openY is 1 and openX = 0.04 + 0.96 × ease(0.5) = 0.88.
        long age = now - p.openedMs;
        float openY = ease(Mth.m_14036_(age / 450.0F, 0, 1));
        float openX = age < 350 ? 0.04F
                : 0.04F + 0.96F * ease(Mth.m_14036_((age - 350) / 1100.0F, 0, 1));
        // The opening flash falls linearly from 1 to 0 over the first 1.5 seconds.
        float flash = age < 1500 ? 1.0F - age / 1500.0F : 0;
        long cross = now - p.crossMs;
        // A crossing adds a flash that falls from 1 over 900 ms. The cross >= 0 check ignores a
        // crossMs later than now.
        if (cross >= 0 && cross < 900) flash = Math.max(flash, 1.0F - cross / 900.0F);
        float shake = 0;
        long left = p.closesMs - now;
        // Shake rises over the final minute, for example to 0.5 with 30 s left. Past closesMs the
        // value is clamped to 1.
        if (left < 60_000) shake = Mth.m_14036_(1.0F - left / 60_000.0F, 0, 1);
        if (p.closingMs >= 0) {
            // c runs from 0 to 1 over 800 ms. Width reaches 0 at c ≈ 0.59 (about 470 ms), height
            // starts dropping at c = 0.55 and hits 0 at 800 ms, and the flash peaks at c = 0.6.
            float c = Mth.m_14036_((now - p.closingMs) / 800.0F, 0, 1);
            openX *= Math.max(0, 1.0F - c * 1.7F); // closes sideways like a zip
            if (c > 0.55F) openY *= Math.max(0, 1.0F - (c - 0.55F) / 0.45F);
            flash = Math.max(flash, c < 0.6F ? c / 0.6F : 1.0F - (c - 0.6F) / 0.4F);
            shake = 1;
        }
        // At full shake the width is pulled in by up to 12%, oscillating with a phase offset by
        // the id.
        if (shake > 0)
            openX *= 1.0F - 0.12F * shake * (0.5F + 0.5F * Mth.m_14031_(t * 23.0F + p.id));
        return new float[] {openX, openY, flash, shake};
    }

    /**
     * Cubic ease-out on 0..1: ease(0) = 0, ease(0.5) = 0.875, ease(1) = 1.
     */
    private static float ease(float x) {
        float k = 1 - x;
        return 1 - k * k * k;
    }

    /**
     * Scratch outline arrays shared by all portals and frames. The outline loop refills them for
     * each portal, and both passes then read them, so each portal must finish drawing before the
     * next one starts.
     */
    private static final double[] LX = new double[ROWS + 1];
    private static final double[] LY = new double[ROWS + 1];
    private static final double[] LZ = new double[ROWS + 1];
    private static final double[] RX = new double[ROWS + 1];
    private static final double[] RY = new double[ROWS + 1];
    private static final double[] RZ = new double[ROWS + 1];
    private static final double[] MX = new double[ROWS + 1];
    private static final double[] MY = new double[ROWS + 1];
    private static final double[] MZ = new double[ROWS + 1];
    private static final float[] HALF = new float[ROWS + 1];

    private static void drawPortal(Matrix4f m, Portal p, Vec3 cam, float openX,
                                   float openY, float flash, float shake, float t) {
        // Billboard the plane on the camera's horizontal "side" axis.
        Vec3 toCam = cam.m_82546_(p.base);
        // Dropping the vertical component keeps the tear upright while it turns to face the camera
        // horizontally.
        Vec3 flat = new Vec3(toCam.f_82479_, 0, toCam.f_82481_);
        // Fallback for a camera almost exactly above or below the base, where the horizontal
        // direction would have no length.
        if (flat.m_82556_() < 1.0E-4) flat = new Vec3(0, 0, 1);
        Vec3 fwd = flat.m_82541_();
        // Up crossed with forward gives a horizontal axis perpendicular to the view. Every width
        // and sideways offset below is measured along it.
        Vec3 right = new Vec3(0, 1, 0).m_82537_(fwd).m_82541_();

        // Base position relative to the camera, matching the camera-relative vertex convention.
        double bx = p.base.f_82479_ - cam.f_82479_, by = p.base.f_82480_ - cam.f_82480_,
                bz = p.base.f_82481_ - cam.f_82481_;
        // Height scales with openY. Width is applied per row through openX and the row's shape.
        float h = p.height * openY;
        float w = p.width;
        float wobble = 0.02F + 0.08F * shake; // more wobble when the rift destabilises

        // The tear outline: per row a wandering midline plus a left and a right edge,
        // pinched to points at the bottom and the top and breathing with sine waves.
        for (int i = 0; i <= ROWS; i++) {
            float k = i / (float) ROWS;
            // Gives 0 at both ends and 1 in the middle; the 0.75 power makes the body fuller.
            // Example: k = 0.1 gives sin ≈ 0.309 and a shape of about 0.41.
            float shape = (float) Math.pow(Math.max(0, Math.sin(Math.PI * k)), 0.75);
            // Example: with width 4, openX 1, k 0.5 and the sine at 0, the half-width is 2 blocks
            // before the per-edge factors.
            float half = w * 0.5F * shape * openX
                    * (1.0F + wobble * Mth.m_14031_(k * 9.0F + t * 7.0F + p.id));
            // The midline wander is damped while openX is under 0.5, so a thin slit stays nearly
            // straight. It also carries a small 0.06-block sway that every portal shares.
            double off = p.zig[i] * w * 0.1F * Math.min(1, openX * 2)
                    + Mth.m_14031_(k * 6.0F + t * 1.7F) * 0.06;
            double mx = bx + right.f_82479_ * off;
            double my = by + k * h;
            double mz = bz + right.f_82481_ * off;
            MX[i] = mx;
            MY[i] = my;
            MZ[i] = mz;
            HALF[i] = half;
            // Both edges collapse onto the midline at the first and last rows, because shape is 0
            // there and the edge factors there are 0 as well.
            LX[i] = mx - right.f_82479_ * half * p.wl[i];
            LY[i] = my;
            LZ[i] = mz - right.f_82481_ * half * p.wl[i];
            RX[i] = mx + right.f_82479_ * half * p.wr[i];
            RY[i] = my;
            RZ[i] = mz + right.f_82481_ * half * p.wr[i];
        }

        // The dark colour is the edge tone and the core is the midline tone.
        int dark = mix(0x07020F, p.color, 0.35F);
        int core = mix(p.color, p.glow, 0.55F);
        // Body alpha reaches its 0.94 ceiling once openX passes one third.
        float bodyA = 0.94F * Math.min(1, openX * 3);
        // Normal alpha blending for the body, which darkens what lies behind it.
        RenderSystem.defaultBlendFunc();

        BufferBuilder buf = Tesselator.m_85913_().m_85915_();

        // Body, flat quads: dark edges shading into a bright core along the midline,
        // with band() moving the brightness along the tear.
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < ROWS; i++) {
            float k0 = i / (float) ROWS, k1 = (i + 1) / (float) ROWS;
            int c0 = mix(dark, core, band(k0, t, p.id));
            int c1 = mix(dark, core, band(k1, t, p.id));
            vertex(buf, m, LX[i], LY[i], LZ[i], dark, bodyA);
            vertex(buf, m, MX[i], MY[i], MZ[i], c0, bodyA);
            vertex(buf, m, MX[i + 1], MY[i + 1], MZ[i + 1], c1, bodyA);
            vertex(buf, m, LX[i + 1], LY[i + 1], LZ[i + 1], dark, bodyA);
            vertex(buf, m, MX[i], MY[i], MZ[i], c0, bodyA);
            vertex(buf, m, RX[i], RY[i], RZ[i], dark, bodyA);
            vertex(buf, m, RX[i + 1], RY[i + 1], RZ[i + 1], dark, bodyA);
            vertex(buf, m, MX[i + 1], MY[i + 1], MZ[i + 1], c1, bodyA);
        }
        // The body is flushed before the blend function changes, since blending applies per draw.
        BufferUploader.m_231202_(buf.m_231175_());

        // Additive pass: halo, ribbons, stars, edge glow, crossing flash, beams and
        // the ground ring, all in one buffer.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // Additive layers sit slightly toward the camera.
        double fx = fwd.f_82479_ * 0.03, fz = fwd.f_82481_ * 0.03;
        float pulse = 0.8F + 0.2F * Mth.m_14031_(t * 2.3F + p.id);
        // The halo centre is pushed 0.05 blocks away from the camera, behind the body, while the
        // other additive layers sit 0.03 toward it.
        double hcx = bx - fwd.f_82479_ * 0.05, hcy = by + h * 0.5, hcz = bz - fwd.f_82481_ * 0.05;
        // The halo radii stay at least 0.6 wide and 0.4 tall even while the tear is closed,
        // scaling from there with width and height.
        double hrx = w * 1.35 * openX + 0.6, hry = h * 0.62 + 0.4;
        // Halo alpha grows with the flash, pulses, and fades in over the first two thirds of
        // openY.
        float haloA = (0.32F + 0.4F * flash) * pulse * Math.min(1, openY * 1.5F);
        // Halo: a soft ellipse fading out from the centre, as a fan of degenerate quads.
        for (int s = 0; s < HALO_SEGMENTS; s++) {
            double a0 = s * Math.PI * 2 / HALO_SEGMENTS, a1 = (s + 1) * Math.PI * 2 / HALO_SEGMENTS;
            double x0 = hcx + right.f_82479_ * Math.cos(a0) * hrx;
            double z0 = hcz + right.f_82481_ * Math.cos(a0) * hrx;
            double y0 = hcy + Math.sin(a0) * hry;
            double x1 = hcx + right.f_82479_ * Math.cos(a1) * hrx;
            double z1 = hcz + right.f_82481_ * Math.cos(a1) * hrx;
            double y1 = hcy + Math.sin(a1) * hry;
            vertex(buf, m, hcx, hcy, hcz, p.glow, haloA);
            vertex(buf, m, hcx, hcy, hcz, p.glow, haloA);
            vertex(buf, m, x0, y0, z0, p.color, 0);
            vertex(buf, m, x1, y1, z1, p.color, 0);
        }
        // Three wavy ribbons running up inside the tear; the middle one is white.
        for (int asm = 0; asm < 3; asm++) {
            // The first row and the last two rows are skipped, keeping the ribbons off the pinched
            // ends.
            for (int i = 1; i < ROWS - 1; i++) {
                float k0 = i / (float) ROWS, k1 = (i + 1) / (float) ROWS;
                // Sideways position as a fraction (±0.55) of the local half-width, so the ribbons
                // stay inside the body as it opens.
                float u0 = 0.55F * Mth.m_14031_(k0 * 8.0F + t * 2.0F + asm * 2.1F);
                float u1 = 0.55F * Mth.m_14031_(k1 * 8.0F + t * 2.0F + asm * 2.1F);
                float a0 = bodyA * 0.45F * (0.5F + 0.5F * Mth.m_14031_(k0 * 20.0F - t * 6 + asm));
                float a1 = bodyA * 0.45F * (0.5F + 0.5F * Mth.m_14031_(k1 * 20.0F - t * 6 + asm));
                double px0 = MX[i] + right.f_82479_ * u0 * HALF[i] + fx;
                double pz0 = MZ[i] + right.f_82481_ * u0 * HALF[i] + fz;
                double px1 = MX[i + 1] + right.f_82479_ * u1 * HALF[i + 1] + fx;
                double pz1 = MZ[i + 1] + right.f_82481_ * u1 * HALF[i + 1] + fz;
                // Half-width of a ribbon's fade: 0.08 blocks for a tear 4 wide.
                double rw = 0.05 + 0.03 * w / 4;
                // Ribbon index 1 is white; the other two use the glow colour.
                int rc = asm == 1 ? 0xFFFFFF : p.glow;
                // Two quads per segment, each fading from the bright centre line to zero at one
                // side, the same pattern glowLine uses.
                vertex(buf, m, px0 - right.f_82479_ * rw, MY[i], pz0 - right.f_82481_ * rw, rc, 0);
                vertex(buf, m, px0, MY[i], pz0, rc, a0);
                vertex(buf, m, px1, MY[i + 1], pz1, rc, a1);
                vertex(buf, m, px1 - right.f_82479_ * rw, MY[i + 1], pz1 - right.f_82481_ * rw, rc, 0);
                vertex(buf, m, px0, MY[i], pz0, rc, a0);
                vertex(buf, m, px0 + right.f_82479_ * rw, MY[i], pz0 + right.f_82481_ * rw, rc, 0);
                vertex(buf, m, px1 + right.f_82479_ * rw, MY[i + 1], pz1 + right.f_82481_ * rw, rc, 0);
                vertex(buf, m, px1, MY[i + 1], pz1, rc, a1);
            }
        }
        // Twinkling stars drifting up through the tear, kept inside its current width.
        float starK = w / 4;
        for (float[] st : p.stars) {
            // Each star climbs at 0.04 × its rate of the tear per second and wraps to the base, so
            // a rate of 1 takes 25 s to rise the full height.
            float vv = st[1] + t * st[4] * 0.04F;
            vv -= (float) Math.floor(vv);
            float row = vv * ROWS;
            // Clamped so that i + 1 never passes ROWS, even if the fraction rounds up to 1.
            int i = Mth.m_14045_((int) row, 0, ROWS - 1);
            float f = row - i;
            double mx = Mth.m_14139_(f, MX[i], MX[i + 1]);
            double my = Mth.m_14139_(f, MY[i], MY[i + 1]);
            double mz = Mth.m_14139_(f, MZ[i], MZ[i + 1]);
            // Kept at 85% of the interpolated half-width so stars stay inside the edges.
            float half = Mth.m_14179_(f, HALF[i], HALF[i + 1]) * 0.85F;
            double sx = mx + right.f_82479_ * st[0] * half + fx;
            double sz = mz + right.f_82481_ * st[0] * half + fz;
            // Star size scales with width over 4 and breathes between 70% and 100%.
            float size = st[2] * starK * (0.7F + 0.3F * Mth.m_14031_(t * 3.0F + st[3]));
            float a = bodyA * (0.45F + 0.55F * Math.abs(Mth.m_14031_(t * (1 + st[4]) + st[3])));
            // Stars with a drift rate above 0.8 take the glow colour; the rest are white.
            int sc = st[4] > 0.8F ? p.glow : 0xFFFFFF;
            // Four points of a diamond facing the camera: left, bottom, right and top.
            vertex(buf, m, sx - right.f_82479_ * size, my, sz - right.f_82481_ * size, sc, a);
            vertex(buf, m, sx, my - size, sz, sc, a);
            vertex(buf, m, sx + right.f_82479_ * size, my, sz + right.f_82481_ * size, sc, a);
            vertex(buf, m, sx, my + size, sz, sc, a);
        }

        // Edge glow: a thin white line plus two wider coloured fades along both
        // edges, flickering harder as the tear destabilises.
        float flicker = (0.8F + 0.2F * Mth.m_14031_(t * 17.0F + p.id))
                * (1 - 0.35F * shake * Math.abs(Mth.m_14031_(t * 31)));
        // The flash can push the edge alpha up to its cap of 1.
        float edgeA = Math.min(1, flicker * (0.9F + flash));
        // Three layers per edge segment: a thin white line set toward the camera, a 0.45-wide
        // coloured fade and a faint 1.4-wide halo.
        for (int i = 0; i < ROWS; i++) {
            glowLine(buf, m, LX[i] + fx, LY[i], LZ[i] + fz, LX[i + 1] + fx, LY[i + 1], LZ[i + 1] + fz,
                    right, 0.09, 0xFFFFFF, edgeA);
            glowLine(buf, m, RX[i] + fx, RY[i], RZ[i] + fz, RX[i + 1] + fx, RY[i + 1], RZ[i + 1] + fz,
                    right, 0.09, 0xFFFFFF, edgeA);
            glowLine(buf, m, LX[i], LY[i], LZ[i], LX[i + 1], LY[i + 1], LZ[i + 1],
                    right, 0.45, p.color, 0.55F * edgeA);
            glowLine(buf, m, RX[i], RY[i], RZ[i], RX[i + 1], RY[i + 1], RZ[i + 1],
                    right, 0.45, p.color, 0.55F * edgeA);
            glowLine(buf, m, LX[i], LY[i], LZ[i], LX[i + 1], LY[i + 1], LZ[i + 1],
                    right, 1.4, p.color, 0.16F * edgeA);
            glowLine(buf, m, RX[i], RY[i], RZ[i], RX[i + 1], RY[i + 1], RZ[i + 1],
                    right, 1.4, p.color, 0.16F * edgeA);
        }
        // Only drawn while the flash is visible, which saves ROWS quads most of the time.
        if (flash > 0.02F) {
            // a full white seal of the tear: a second sheet on top of the body, fading
            float fa = flash * 0.7F;
            for (int i = 0; i < ROWS; i++) {
                vertex(buf, m, LX[i] + fx, LY[i], LZ[i] + fz, 0xFFFFFF, fa);
                vertex(buf, m, RX[i] + fx, RY[i], RZ[i] + fz, 0xFFFFFF, fa);
                vertex(buf, m, RX[i + 1] + fx, RY[i + 1], RZ[i + 1] + fz, 0xFFFFFF, fa);
                vertex(buf, m, LX[i + 1] + fx, LY[i + 1], LZ[i + 1] + fz, 0xFFFFFF, fa);
            }
        }
        // beam rising straight up from the top of the tear
        float beamA = (0.3F + 0.1F * Mth.m_14031_(t * 2.0F)) * Math.min(1, openX * 1.5F);
        double topY = by + h;
        // The beam rises from the base's x and z, not from the wandering midline.
        beam(buf, m, bx, topY, bz, right, 0.25, 0xFFFFFF, beamA * 1.2F);
        beam(buf, m, bx, topY, bz, right, 1.1, p.color, beamA);
        // glowing ring turning at its feet
        double gy = by - 0.6 + 0.06;
        // The ring runs from a bright inner radius to a transparent outer one and shrinks to
        // nothing as the tear closes.
        double r0 = w * 0.55 * openX, r1 = w * 0.95 * openX + 0.2;
        float ringA = 0.4F * pulse * openX;
        for (int s = 0; s < RING_SEGMENTS; s++) {
            // The ring turns at 0.4 radians per second.
            double a0 = s * 2 * Math.PI / RING_SEGMENTS + t * 0.4;
            double a1 = (s + 1) * 2 * Math.PI / RING_SEGMENTS + t * 0.4;
            // Each segment adds the ring quad plus a degenerate quad that fills the centre as a
            // triangle.
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            vertex(buf, m, bx + c0 * r0, gy, bz + s0 * r0, p.color, ringA);
            vertex(buf, m, bx + c0 * r1, gy, bz + s0 * r1, p.color, 0);
            vertex(buf, m, bx + c1 * r1, gy, bz + s1 * r1, p.color, 0);
            vertex(buf, m, bx + c1 * r0, gy, bz + s1 * r0, p.color, ringA);
            vertex(buf, m, bx, gy, bz, p.glow, ringA * 0.35F); // faint dead-centre pool
            vertex(buf, m, bx + c0 * r0, gy, bz + s0 * r0, p.color, ringA);
            vertex(buf, m, bx + c1 * r0, gy, bz + s1 * r0, p.color, ringA);
            vertex(buf, m, bx, gy, bz, p.glow, ringA * 0.35F);
        }

        // Restores the default blend function so later drawing is not additive.
        BufferUploader.m_231202_(buf.m_231175_());
        RenderSystem.defaultBlendFunc();
    }

    /** Core brightness along the tear (0..1): two travelling waves so the gradient
     * never sits still. */
    private static float band(float k, float t, int id) {
        // A fast wave moving up the tear, with its phase offset by the id.
        float a = 0.5F + 0.5F * Mth.m_14031_(k * 14.0F - t * 3.2F + id);
        float b = 0.5F + 0.5F * Mth.m_14031_(k * 5.0F + t * 1.3F);
        // The result never drops below 0.25, so the core always keeps some brightness, and it is
        // clamped at 1.
        return Mth.m_14036_(0.25F + 0.55F * a + 0.2F * b, 0, 1);
    }

    /**
     * Unpacks a 0xRRGGBB value into float channels and clamps alpha to 0..1, so callers may pass
     * alphas above 1.
     */
    private static void vertex(BufferBuilder buf, Matrix4f m, double x, double y,
                               double z, int rgb, float a) {
        buf.m_252986_(m, (float) x, (float) y, (float) z)
                .m_85950_((rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F,
                        (rgb & 255) / 255.0F, Mth.m_14036_(a, 0, 1)).m_5752_();
    }

    /** Line from a to b: bright centre fading to nothing on both sides along dir. */
    private static void glowLine(BufferBuilder buf, Matrix4f m, double ax, double ay,
                                 double az, double bx, double by, double bz, Vec3 dir,
                                 double width, int rgb, float alpha) {
        // The fade is offset only horizontally along dir, so it spreads sideways while y follows
        // the line itself.
        double sx = dir.f_82479_ * width * 0.5, sz = dir.f_82481_ * width * 0.5;
        vertex(buf, m, ax - sx, ay, az - sz, rgb, 0);
        vertex(buf, m, ax, ay, az, rgb, alpha);
        vertex(buf, m, bx, by, bz, rgb, alpha);
        vertex(buf, m, bx - sx, by, bz - sz, rgb, 0);
        vertex(buf, m, ax, ay, az, rgb, alpha);
        vertex(buf, m, ax + sx, ay, az + sz, rgb, 0);
        vertex(buf, m, bx + sx, by, bz + sz, rgb, 0);
        vertex(buf, m, bx, by, bz, rgb, alpha);
    }

    /** A faint vertical beam from y0 up BEAM_HEIGHT blocks: bright line with two
     * side fades, fading out toward the top. */
    private static void beam(BufferBuilder buf, Matrix4f m, double x, double y0,
                             double z, Vec3 right, double width, int rgb, float alpha) {
        // The bottom centre has full alpha and every top vertex has 0, so the beam fades upward as
        // well as sideways.
        double sx = right.f_82479_ * width * 0.5, sz = right.f_82481_ * width * 0.5;
        double y1 = y0 + BEAM_HEIGHT;
        vertex(buf, m, x - sx, y0, z - sz, rgb, 0);
        vertex(buf, m, x, y0, z, rgb, alpha);
        vertex(buf, m, x, y1, z, rgb, 0);
        vertex(buf, m, x - sx, y1, z - sz, rgb, 0);
        vertex(buf, m, x, y0, z, rgb, alpha);
        vertex(buf, m, x + sx, y0, z + sz, rgb, 0);
        vertex(buf, m, x + sx, y1, z + sz, rgb, 0);
        vertex(buf, m, x, y1, z, rgb, 0);
    }

    /**
     * Linear interpolation per channel, truncated. k = 0 returns a and k = 1 returns b. Example:
     * mixing 0x000000 and 0xFF0000 at 0.5 gives red 127.
     */
    private static int mix(int a, int b, float k) {
        int r = (int) Mth.m_14179_(k, a >> 16 & 255, b >> 16 & 255);
        int g = (int) Mth.m_14179_(k, a >> 8 & 255, b >> 8 & 255);
        int bl = (int) Mth.m_14179_(k, a & 255, b & 255);
        return r << 16 | g << 8 | bl;
    }

    /**
     * Labels are only drawn for portals that are open, not closing, and older than 900 ms.
     */
    private static void drawLabels(PoseStack pose, Minecraft mc, Vec3 cam,
                                   ResourceLocation dim, long now) {
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Quaternionf camRot = mc.m_91290_().m_253208_();
        Font font = mc.f_91062_;
        boolean drew = false;
        for (Portal p : PORTALS.values()) {
            if (p.dim == null || !p.dim.equals(dim) || p.closingMs >= 0) continue;
            if (now - p.openedMs < 900) continue; // let the rip open first
            Vec3 at = p.base.m_82520_(0, p.height + 1.4, 0);
            double dist = Math.sqrt(at.m_82557_(cam));
            // The same 512-block limit as VIEW, here measured from the label point.
            if (dist > 512) continue;
            // grows with distance so the label stays readable from afar
            float s = (float) Math.max(0.035, dist * 0.0022);
            pose.m_85836_();
            try {
                pose.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_,
                        at.f_82481_ - cam.f_82481_);
                // Turning with the camera and then flipping x and y makes the text face the viewer
                // the right way up.
                pose.m_252781_(camRot);
                pose.m_85841_(-s, -s, s);
                Matrix4f m = pose.m_85850_().m_252922_();
                int bg = 0x55000000;
                // The label is centred above the anchor and the count sits just below it, both
                // see-through so they show through blocks.
                font.m_272077_(p.label, -font.m_92852_(p.label) / 2.0F, -10, 0xFFFFFFFF,
                        false, m, buffers, Font.DisplayMode.SEE_THROUGH, bg, 0xF000F0);
                font.m_272077_(p.count, -font.m_92852_(p.count) / 2.0F, 1, 0xFFE8DDFF,
                        false, m, buffers, Font.DisplayMode.SEE_THROUGH, bg, 0xF000F0);
                drew = true;
            } finally {
                // The pop in finally keeps the pose stack balanced even if text drawing throws.
                pose.m_85849_();
            }
        }
        // Flushes the queued text once, and only if something was queued.
        if (drew) buffers.m_109911_();
    }

    // ---- ambience + lifecycle ------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Runs only at the end of each client tick, once per tick.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level or player, all portals are dropped, so nothing survives into the next
        // world.
        if (level == null || mc.f_91074_ == null) {
            if (!PORTALS.isEmpty()) PORTALS.clear();
            return;
        }
        if (PORTALS.isEmpty()) return;
        long now = System.currentTimeMillis();
        // sweep: closed portals a second after their animation, anything well past its stated end
        PORTALS.values().removeIf(p -> (p.closingMs >= 0 && now - p.closingMs > 1_000)
                || now > p.closesMs + 30_000);
        if (mc.m_91104_()) return;
        ResourceLocation dim = level.m_46472_().m_135782_();
        RandomSource r = level.m_213780_();
        boolean minimal = ParticleFx.minimal();
        boolean reduced = ParticleFx.reduced();
        // Game time plus the id staggers the periodic sounds, so portals do not play them in the
        // same tick.
        long gameTime = level.m_46467_();
        for (Portal p : PORTALS.values()) {
            if (p.dim == null || !p.dim.equals(dim) || p.closingMs >= 0) continue;
            Vec3 c = p.center();
            double d2 = mc.f_91074_.m_20182_().m_82557_(c);
            if (d2 > 96 * 96) continue;
            // periodic ambient sounds from the rip
            if ((gameTime + p.id) % 70 == 0)
                level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_12286_,
                        SoundSource.AMBIENT, 1.4F, 0.45F + r.m_188501_() * 0.2F, false);
            if ((gameTime + p.id) % 160 == 0)
                level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11737_,
                        SoundSource.AMBIENT, 2.0F, 0.5F, false);
            if (minimal || now - p.openedMs < 400) continue; // let the rip OPEN before the show
            float hh = p.height, ww = p.width;
            // 1) sparks thrown out of the tear, and sparks drawn in toward it from a
            // few blocks away.
            int jag = reduced ? 1 : 3;
            for (int i = 0; i < jag; i++) {
                double ang = r.m_188500_() * Math.PI * 2;
                // Outgoing sparks start on a circle of 0.35 × width around the centre and move
                // outward along the same angle.
                double ex = c.f_82479_ + Math.cos(ang) * ww * 0.35;
                double ez = c.f_82481_ + Math.sin(ang) * ww * 0.35;
                double ey = p.base.f_82480_ + r.m_188500_() * hh;
                ParticleFx.spark(level, ex, ey, ez, Math.cos(ang) * 0.06,
                        r.m_188583_() * 0.03, Math.sin(ang) * 0.06,
                        r.m_188503_(3) == 0 ? 0xFFFFFF : (r.m_188499_() ? p.color : p.glow));
                double ia = r.m_188500_() * Math.PI * 2;
                // Incoming sparks start 3.5 to 7 blocks out. k = 0.22 / dist gives about the same
                // horizontal speed from any start: at dist 5, k = 0.044 and the speed is 0.22.
                double dist = 3.5 + r.m_188500_() * 3.5;
                double sx = c.f_82479_ + Math.cos(ia) * dist, sz = c.f_82481_ + Math.sin(ia) * dist;
                double sy = p.base.f_82480_ + r.m_188500_() * hh;
                double k = 0.22 / dist;
                ParticleFx.spark(level, sx, sy, sz, (c.f_82479_ - sx) * k, (c.f_82480_ - sy) * k * 0.5,
                        (c.f_82481_ - sz) * k, p.color);
            }
            // 2) an occasional glint inside the tear
            if (r.m_188503_(reduced ? 16 : 8) == 0) {
                ParticleFx.glint(level, c.f_82479_ + r.m_188583_() * ww * 0.2,
                        p.base.f_82480_ + r.m_188500_() * hh, c.f_82481_ + r.m_188583_() * ww * 0.2,
                        0.5F + r.m_188501_() * 0.6F, 0xFFFFFF);
            }
            // 3) a rare bolt, with a zap when the player is close
            if (r.m_188503_(reduced ? 80 : 40) == 0) {
                Vec3 dir = new Vec3(r.m_188583_(), r.m_188583_() * 0.6, r.m_188583_());
                ParticleFx.bolt(level, c.f_82479_, p.base.f_82480_ + r.m_188500_() * hh, c.f_82481_, dir,
                        ww * 0.6 + 1.5, p.glow);
                if (d2 < 32 * 32) level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_,
                        SoundEvents.f_276532_, SoundSource.AMBIENT, 1.0F, 0.6F, false);
            }
            // 4) glowing motes rising from the ground around the base
            if (r.m_188503_(reduced ? 8 : 3) == 0) {
                double ga = r.m_188500_() * Math.PI * 2;
                double gr = ww * (0.4 + r.m_188500_() * 0.5);
                level.m_7106_(ParticleTypes.f_123789_, p.base.f_82479_ + Math.cos(ga) * gr,
                        p.base.f_82480_ - 0.6 + 0.1, p.base.f_82481_ + Math.sin(ga) * gr,
                        0, 0.04 + r.m_188500_() * 0.04, 0);
            }
        }
    }

    /**
     * Also clears the flash, so an active wash does not carry over after leaving the server.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut e) {
        PORTALS.clear();
        flashMs = -100_000L;
    }

    // ---- approach warning ----------------------------------------------------------------

    @Nullable
    private static Portal nearest(Minecraft mc, double range) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return null;
        ResourceLocation dim = mc.f_91073_.m_46472_().m_135782_();
        Portal best = null;
        double bestD = range * range;
        for (Portal p : PORTALS.values()) {
            if (p.dim == null || !p.dim.equals(dim) || p.closingMs >= 0) continue;
            double dx = mc.f_91074_.m_20185_() - p.base.f_82479_,
                    dz = mc.f_91074_.m_20189_() - p.base.f_82481_;
            // within the tear's vertical span counts as distance 0 on the y axis
            double y = mc.f_91074_.m_20186_() + 0.9; // between feet and eyes
            double dy = y < p.base.f_82480_ ? p.base.f_82480_ - y
                    : y > p.base.f_82480_ + p.height ? y - p.base.f_82480_ - p.height : 0;
            double d = dx * dx + dz * dz + dy * dy;
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Adapter to the overlay interface; only the graphics object and screen size are used.
     */
    public static final IGuiOverlay OVERLAY = (forge, g, partial, width, height) ->
            renderOverlay(g, width, height);

    private static void renderOverlay(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        long now = System.currentTimeMillis();
        long since = now - flashMs;
        // The flash shows for 1600 ms from flashMs. A negative difference, from a clock change,
        // shows nothing.
        if (since >= 0 && since < 1_600) {
            float strength = flashStrength
                    * (GalaxyConfig.client().uiScreenFlash ? 1.0F : 0.4F);
            if (since < 420) { // near-white flood the instant you are through
                // The white flood starts at alpha 204 for strength 1 and fades out over 420 ms.
                int wa = (int) ((1 - since / 420.0F) * 0.8F * strength * 255);
                if (wa > 2)
                    g.m_280509_(0, 0, width, height, Mth.m_14045_(wa, 0, 255) << 24 | 0xFFFFFF);
            }
            // The coloured wash ramps up over 120 ms and then fades over 1480 ms. Example: at 60
            // ms k = 0.5, giving an alpha of about 70 at strength 1.
            float k = since < 120 ? since / 120.0F : 1.0F - (since - 120) / 1480.0F;
            int ca = (int) (Mth.m_14036_(k, 0, 1) * 0.55F * strength * 255);
            if (ca > 2)
                g.m_280509_(0, 0, width, height, Mth.m_14045_(ca, 0, 255) << 24 | flashColor);
        }
        if (mc.f_91066_.f_92062_ || PORTALS.isEmpty()) return;
        // The vignette and hint come only from the closest open portal within HUD_RANGE.
        Portal p = nearest(mc, HUD_RANGE);
        if (p == null) return;
        double dx = mc.f_91074_.m_20185_() - p.base.f_82479_, dz = mc.f_91074_.m_20189_() - p.base.f_82481_;
        // 1 at the portal's vertical axis, down to 0 at 12 blocks horizontally; height is ignored
        // here.
        float near = (float) Mth.m_14008_(1.0 - Math.sqrt(dx * dx + dz * dz) / HUD_RANGE, 0, 1);
        // frame-like vignette: tinted bands on the 4 edges, strongest at the very rim,
        // fading to nothing toward the middle of the screen
        float pulse = 0.5F + 0.5F * (float) Math.sin(now / 260.0);
        // At most 110 alpha, standing at the portal at the pulse peak. Under 4 draws no bands at
        // all.
        int a = Mth.m_14045_((int) (near * (60 + 50 * pulse)), 0, 255);
        if (a > 3) {
            // The side bands are a seventh of the screen width, but never under 10 px.
            int edge = Math.max(10, width / 7);
            int col = p.color;
            // The top and bottom bands fade from alpha a at the rim to the bare colour, which is
            // fully transparent when the colour has no alpha byte.
            g.m_280024_(0, 0, width, height / 6, a << 24 | col, col);
            g.m_280024_(0, height - height / 6, width, height, col, a << 24 | col);
            sideGradient(g, 0, edge, height, a, col, true);
            sideGradient(g, width - edge, width, height, a, col, false);
        }
        // Text alpha runs from 90 to 255, reaching full once near hits 0.5, about 6 blocks out.
        int ta = Mth.m_14045_((int) (90 + 165 * Math.min(1, near * 2)), 0, 255);
        // Placed 20 px below the screen centre, but never within 82 px of the bottom.
        int y = Math.min(height / 2 + 20, height - 82);
        g.m_280653_(mc.f_91062_, p.hint, width / 2, y,
                ta << 24 | (p.crossed ? 0xC8C8C8 : 0xF2E6FF));
    }

    /**
     * Approximates a horizontal gradient with up to 16 solid strips. Alpha runs linearly from the
     * given value at the rim to 0 at the inner strip.
     */
    private static void sideGradient(GuiGraphics g, int x0, int x1, int height, int alpha,
                                     int rgb, boolean leftSide) {
        int w = Math.max(1, x1 - x0);
        int steps = Math.min(w, 16);
        for (int i = 0; i < steps; i++) {
            float k = i / (float) Math.max(1, steps - 1);
            // Integer strip bounds fill the band with no gaps, even when the width is not a
            // multiple of the strip count.
            int ax = x0 + w * i / steps, bx = x0 + w * (i + 1) / steps;
            float f = leftSide ? 1.0F - k : k; // full at the rim, zero inward
            int al = (int) (alpha * f);
            if (al > 0) g.m_280509_(ax, 0, bx, height, al << 24 | rgb);
        }
    }
}
