package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.particle.DebrisParticle;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fx.FormStyles;
import com.evsatec.util.GalaxyColors;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * Client-side transformation effects: the per-style signature bursts, the lingering
 * entity-anchored flares, the temporary form swap shown while a transformation plays,
 * and the ambient particles of a held form. The swap is applied at {@code GeoRenderEvent.Entity.Pre}
 * and restored at {@code .Post}; flares are drawn by projecting their position through the camera.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class FormFxClient {

    /** The flare sprite. */
    private static final ResourceLocation FLARE_TEXTURE =
            EvsaTec.id("textures/gui/flare.png");

    /**
     * This is the shared vertical axis for flat rings and upward speed lines. It is also the
     * fallback direction in randomDir.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** The flare overlay. */
    public static final IGuiOverlay OVERLAY =
            (gui, graphics, partialTick, width, height) ->
                    FormFxClient.renderFlares(graphics, partialTick, width, height);

    /**
     * The class is a static-only holder.
     */
    private FormFxClient() {
    }

    /** Remember the configured FOV for flare projection; ignored while piloting a ship. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // While a ship is being piloted, its FOV events are not recorded, so the last on-foot
        // value stays in use for projection.
        if (ShipControls.active()) return;
        // LOWEST priority means the value is read after other listeners have changed it. Only
        // events that report the configured FOV are stored.
        if (event.usedConfiguredFov()) lastFov = event.getFOV();
    }

    // --- the signatures --------------------------------------------------------------

    /**
     * Dispatch the per-style signature everyone (including the caster) sees.
     *
     * @param self whether this is the local caster's screen (drives the screen flash and shake)
     */
    static void signature(ClientLevel level, int entityId, double x, double y, double z, int rgb,
                          float strength, byte style, boolean self) {
        // The config, minimal and reduced flags are read once and captured by the scheduled
        // lambdas. Later bursts follow the settings in force when the signature started, not when
        // the burst fires.
        ClientConfig cfg = GalaxyConfig.client();
        RandomSource random = level.m_213780_();
        boolean minimal = ParticleFx.minimal();
        boolean reduced = ParticleFx.reduced();
        double chest = y + 1.1;
        switch (style) {
            case 1 -> {
                // The 30-tick flicker covers the seven bursts, which fire at delays 0, 4, ... 24.
                flicker(entityId, 30);
                int gold = 0xFFE066;
                for (int i = 0; i < 7; i++) {
                    final int n = i;
                    // re-anchor each burst to the (moving) entity
                    TransformFxClient.schedule(i * 4, () -> {
                        Vec3 at = follow(level, entityId, x, y, z);
                        ParticleFx.star(level, at.f_82479_, at.f_82480_ + 1.1, at.f_82481_, 1.4f + random.m_188501_(),
                                n % 2 == 0 ? gold : 0xFFFFFF);
                        ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, UP,
                                1.8 + random.m_188500_() * 1.5, gold);
                        if (!minimal) {
                            for (int b = 0; b < (reduced ? 1 : 3); b++) {
                                ParticleFx.bolt(level, at.f_82479_, at.f_82480_ + 0.6 + random.m_188500_() * 1.2,
                                        at.f_82481_, randomDir(random), 1.2 + random.m_188500_(), 0xFFF3B0);
                            }
                        }
                        // Only the even bursts (n = 0, 2, 4, 6) flash the screen, which gives four
                        // short flashes.
                        if (self && cfg.uiScreenFlash && n % 2 == 0) {
                            UiFxClient.flash(0.16f, 4);
                        }
                    });
                }
            }
            case 2, 3 -> {
                // Style 3 runs the base burst at 1.5 scale. It adds five smaller follow-ups at
                // delays 6, 12, ... 30, and each one shakes the caster's screen.
                boolean god = style == 3;
                upwardBurst(level, x, y, z, rgb, god ? 1.5f : 1.0f, 0xA1FFF9);
                if (god) {
                    // staggered follow-up bursts
                    for (int i = 1; i <= 5; i++) {
                        TransformFxClient.schedule(i * 6, () -> {
                            Vec3 at = follow(level, entityId, x, y, z);
                            upwardBurst(level, at.f_82479_, at.f_82480_, at.f_82481_, rgb, 0.6f, 0xA1FFF9);
                            // The shake is gated only on self and ignores the screen-flash
                            // setting.
                            if (self) ChargeClient.shakeAlways(0.9f, 8);
                        });
                    }
                }
                if (self && cfg.uiScreenFlash) UiFxClient.flash(0.30f, 10);
            }
            case 4 -> {
                // a white flare, star and wide ring with speed lines flung outward
                addFlare(entityId, x, chest, z, 0xFFFFFF, 1.7f, 50);
                ParticleFx.star(level, x, chest, z, 4.5f, 0xFFFFFF);
                ParticleFx.ring(level, x, chest, z, UP, 7.0, 0xFFFFFF);
                if (!minimal) {
                    for (int i = 0; i < (reduced ? 10 : 26); i++) {
                        Vec3 d = randomDir(random);
                        ParticleFx.speedLine(level, x + d.f_82479_ * 0.6, chest + d.f_82480_ * 0.6,
                                z + d.f_82481_ * 0.6, d, 5.0 + random.m_188500_() * 6.0);
                    }
                }
                if (self && cfg.uiScreenFlash) UiFxClient.flash(0.55f, 22);
            }
            case 5 -> {
                // sparks spiralling inward, then a crimson pillar with rising flames
                int crimson = 0xE8283C;
                int ember = 0xFF5A2E;
                int warm = 0xFFB070;
                if (!minimal) {
                    // Sparks start on a ring 2.4 to 3.6 out. Their velocity is -r*0.075 along the
                    // radius, which pulls them inward, plus 0.08 sideways, which sets the spiral.
                    // The vertical term (1.1 - h)*0.05 draws them toward chest height: h = 0 gives
                    // +0.055 and h = 2.2 gives -0.055.
                    for (int i = 0; i < (reduced ? 10 : 26); i++) {
                        double a = random.m_188500_() * Math.PI * 2.0;
                        double r = 2.4 + random.m_188500_() * 1.2;
                        double h = random.m_188500_() * 2.2;
                        ParticleFx.spark(level, x + Math.cos(a) * r, y + h, z + Math.sin(a) * r,
                                -Math.cos(a) * r * 0.075 - Math.sin(a) * 0.08, (1.1 - h) * 0.05,
                                -Math.sin(a) * r * 0.075 + Math.cos(a) * 0.08, i % 3 == 0 ? warm : ember);
                    }
                }
                TransformFxClient.schedule(10, () -> {
                    Vec3 at = follow(level, entityId, x, y, z);
                    addFlare(entityId, at.f_82479_, at.f_82480_ + 1.1, at.f_82481_, 0xFF8A5C, 0.75f, 40);
                    ParticleFx.glow(level, at.f_82479_, at.f_82480_ + 1.1, at.f_82481_, 3.2f, warm);
                    ParticleFx.pillar(level, at.f_82479_, at.f_82480_, at.f_82481_, 18.0f, 0.9f, crimson, 46);
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 0.05, at.f_82481_, UP, 3.2, warm);
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 1.1, at.f_82481_, UP, 2.4, 0xFFD0A0);
                    // This ring reuses the position captured at the start of the outer callback.
                    // It is not re-followed when it fires.
                    TransformFxClient.schedule(7, () -> ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 0.05,
                            at.f_82481_, UP, 6.0, crimson));
                    if (!minimal) {
                        int count = reduced ? 14 : 36;
                        for (int i = 0; i < count; i++) {
                            double a = random.m_188500_() * Math.PI * 2.0;
                            double r = 0.45 + random.m_188500_() * 0.9;
                            ParticleFx.flame(level, at.f_82479_ + Math.cos(a) * r,
                                    at.f_82480_ + random.m_188500_() * 0.6, at.f_82481_ + Math.sin(a) * r,
                                    -Math.sin(a) * 0.03, 0.06 + random.m_188500_() * 0.09, Math.cos(a) * 0.03,
                                    i % 3 == 0 ? warm : i % 3 == 1 ? ember : crimson);
                        }
                        for (int i = 0; i < (reduced ? 4 : 10); i++) {
                            ParticleFx.glint(level, at.f_82479_ + random.m_188583_() * 0.6,
                                    at.f_82480_ + 0.4 + random.m_188500_() * 1.8,
                                    at.f_82481_ + random.m_188583_() * 0.6,
                                    0.35f + random.m_188501_() * 0.35f, 0xFFE2C4);
                        }
                    }
                    if (self && cfg.uiScreenFlash) UiFxClient.flash(0.14f, 12);
                });
            }
            case 6 -> {
                // a bright pillar and star, then expanding rings and crackling sparks
                int blue = 0x36C6FF;
                int light = 0xBFF4FF;
                addFlare(entityId, x, chest, z, light, 1.0f, 28);
                ParticleFx.pillar(level, x, y, z, 22.0f, 1.5f, light, 30);
                ParticleFx.star(level, x, chest, z, 3.0f, light);
                ParticleFx.ring(level, x, y + 0.05, z, UP, 3.0, light);
                // the rings expand
                TransformFxClient.schedule(4, () -> ParticleFx.ring(level, x, y + 0.05, z, UP, 6.0, blue));
                TransformFxClient.schedule(8, () -> ParticleFx.ring(level, x, chest, z, UP, 9.0, light));
                if (!minimal) {
                    for (int i = 0; i < (reduced ? 8 : 22); i++) {
                        ParticleFx.glint(level, x + random.m_188583_() * 0.9,
                                y + random.m_188500_() * 2.4, z + random.m_188583_() * 0.9,
                                0.4f + random.m_188501_() * 0.6f, i % 3 == 0 ? 0xFFFFFF : light);
                    }
                    // crackling sparks orbiting outward
                    for (int i = 0; i < (reduced ? 12 : 32); i++) {
                        double a = random.m_188500_() * Math.PI * 2.0;
                        double r = 1.0 + random.m_188500_() * 0.4;
                        ParticleFx.spark(level, x + Math.cos(a) * r, y + random.m_188500_() * 2.0,
                                z + Math.sin(a) * r,
                                -Math.sin(a) * 0.25, 0.15 + random.m_188500_() * 0.2, Math.cos(a) * 0.25,
                                i % 2 == 0 ? blue : light);
                    }
                }
                if (self && cfg.uiScreenFlash) UiFxClient.flash(0.25f, 10);
            }
            case 7 -> {
                // a glow that grows around the body, then a wide golden aura erupts
                int gold = 0xFFC21A;
                int pale = 0xFFF0A0;
                // the glow that grows around the body
                for (int i = 0; i < 9; i++) {
                    // The glow grows from 0.8 to 0.8 + 8*0.45 = 4.4 over delays 0 to 8. The
                    // eruption below lands at delay 9, right after the last step.
                    final float size = 0.8f + i * 0.45f;
                    TransformFxClient.schedule(i, () -> {
                        Vec3 at = follow(level, entityId, x, y, z);
                        ParticleFx.glow(level, at.f_82479_, at.f_82480_ + 1.1, at.f_82481_, size, pale);
                    });
                }
                // the vast aura erupting once the glow has grown
                TransformFxClient.schedule(9, () -> {
                    Vec3 at = follow(level, entityId, x, y, z);
                    addFlare(entityId, at.f_82479_, at.f_82480_ + 1.1, at.f_82481_, pale, 1.4f, 38);
                    ParticleFx.star(level, at.f_82479_, at.f_82480_ + 1.1, at.f_82481_, 4.0f, gold);
                    ParticleFx.pillar(level, at.f_82479_, at.f_82480_, at.f_82481_, 28.0f, 2.0f, gold, 34);
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 0.05, at.f_82481_, UP, 7.0, gold);
                    // This ring's axis is the x axis, so it stands upright across the body instead
                    // of lying flat.
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 1.1, at.f_82481_, new Vec3(1.0, 0.0, 0.0),
                            4.0, pale);
                    if (!minimal) {
                        for (int i = 0; i < (reduced ? 14 : 40); i++) {
                            Vec3 d = randomDir(random);
                            ParticleFx.spark(level, at.f_82479_, at.f_82480_ + 1.1, at.f_82481_, d.f_82479_ * 0.5,
                                    d.f_82480_ * 0.5 + 0.1, d.f_82481_ * 0.5, i % 2 == 0 ? gold : pale);
                        }
                    }
                    if (self && cfg.uiScreenFlash) UiFxClient.flash(0.40f, 14);
                });
            }
            case 8 -> {
                // power collapses inward, then the body erupts in dark violet with red bolts
                int dark = 0x3A0E5C;
                int purple = 0xA34DFF;
                int red = 0xFF2A55;
                if (!minimal) {
                    // inward implosion onto the point where the transform will erupt
                    for (int i = 0; i < (reduced ? 16 : 44); i++) {
                        Vec3 d = randomDir(random);
                        double r = 3.5 + random.m_188500_() * 1.5;
                        // The start point is squashed vertically by 0.6. The velocity is -d*r*0.11
                        // on x and z and -d*r*0.066 (0.11*0.6) on y, so every spark aims at the
                        // same chest point whatever its radius.
                        ParticleFx.spark(level, x + d.f_82479_ * r, chest + d.f_82480_ * r * 0.6, z + d.f_82481_ * r,
                                -d.f_82479_ * r * 0.11, -d.f_82480_ * r * 0.066, -d.f_82481_ * r * 0.11,
                                i % 2 == 0 ? purple : dark);
                    }
                }
                TransformFxClient.schedule(9, () -> {
                    Vec3 at = follow(level, entityId, x, y, z);
                    addFlare(entityId, at.f_82479_, at.f_82480_ + 1.1, at.f_82481_, purple, 0.9f, 24);
                    ParticleFx.star(level, at.f_82479_, at.f_82480_ + 1.1, at.f_82481_, 3.6f, purple);
                    ParticleFx.pillar(level, at.f_82479_, at.f_82480_, at.f_82481_, 30.0f, 2.2f, dark, 34);
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 0.05, at.f_82481_, UP, 8.0, dark);
                    TransformFxClient.schedule(3, () -> ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 0.05,
                            at.f_82481_, UP, 4.5, purple));
                    // red bolts lancing out of the eruption
                    for (int i = 0; i < (reduced ? 4 : 9); i++) {
                        ParticleFx.bolt(level, at.f_82479_, at.f_82480_ + 0.5 + random.m_188500_() * 1.5, at.f_82481_,
                                randomDir(random), 2.0 + random.m_188500_() * 2.5, red);
                    }
                    if (self) ChargeClient.shakeAlways(1.4f, 14);
                });
            }
            case 9 -> {
                // a hard upward pulse with an explosive ground burst
                int orange = 0xFF8A1E;
                int pale = 0xFFD08A;
                // the heavy energy pulsing up
                upwardBurst(level, x, y, z, orange, 1.3f, pale);
                // an explosive ground burst: the ground cracks and debris floats up around him
                BlockPos boom = ParticleFx.groundBelow(level, x, y + 0.3, z);
                // With no ground found below, or in minimal mode, the crack and debris are
                // skipped. The upward burst and shake still run.
                if (boom != null && !minimal) {
                    double floor = ParticleFx.surfaceY(level, boom);
                    ParticleFx.crack(level, x, floor, z, 8.0f, orange, 220);
                    ParticleFx.debrisBurst(level, x, floor, z, reduced ? 10 : 24, 0.45);
                    for (int i = 0; i < (reduced ? 4 : 10); i++) {
                        double a = random.m_188500_() * Math.PI * 2.0;
                        double d = 2.0 + random.m_188500_() * 4.0;
                        // Each debris piece searches for ground from one block above the floor, at
                        // a point 2 to 6 blocks out. Pieces over a gap with no ground are dropped.
                        BlockPos p = ParticleFx.groundBelow(level, x + Math.cos(a) * d, floor + 1.0, z + Math.sin(a) * d);
                        if (p != null) ParticleFx.debris(level, p, x + Math.cos(a) * d,
                                ParticleFx.surfaceY(level, p) + 0.05, z + Math.sin(a) * d, 0.0, 0.06, 0.0,
                                DebrisParticle.Mode.FLOAT);
                    }
                }
                // the heavy body shock (always, not gated on the screen flash: this is an impact)
                if (self) ChargeClient.shakeAlways(1.6f, 18);
                break;
            }
            case 10 -> {
                // an inward implosion of pink sparks, a soft pink bulge, then a pink bloom with spiralling petals
                int rose = 0xFF7EC4;
                int deep = 0xD23C8C;
                int pale = 0xFFD6EC;
                // a growing pink bulge
                for (int i = 0; i < 8; i++) {
                    final float grow = 0.6f + i * 0.32f;
                    // The last two glow steps (i = 6 and 7) switch to the pale colour.
                    final int c = i >= 6 ? pale : rose;
                    TransformFxClient.schedule(i, () -> {
                        Vec3 at = follow(level, entityId, x, y, z);
                        ParticleFx.glow(level, at.f_82479_, at.f_82480_ + 1.1, at.f_82481_, grow, c);
                    });
                }
                if (!minimal) {
                    // inward implosion: motes around the body collapse back over it
                    for (int i = 0; i < (reduced ? 12 : 30); i++) {
                        // The angle steps by 0.62 rad per spark, plus jitter, so the sparks spread
                        // around the body and do not clump.
                        double a = i * 0.62 + random.m_188500_() * 0.3;
                        double r = 2.6 + random.m_188500_() * 0.8;
                        double h = 0.2 + random.m_188500_() * 2.0;
                        ParticleFx.spark(level, x + Math.cos(a) * r, y + h, z + Math.sin(a) * r,
                                -Math.cos(a) * 0.17 - Math.sin(a) * 0.12, (1.1 - h) * 0.04,
                                -Math.sin(a) * 0.17 + Math.cos(a) * 0.12, i % 2 == 0 ? rose : deep);
                    }
                }
                // the pink-white bloom + tilted rings, then spiralling petals
                TransformFxClient.schedule(9, () -> {
                    Vec3 at = follow(level, entityId, x, y, z);
                    addFlare(entityId, at.f_82479_, at.f_82480_ + 1.1, at.f_82481_, rose, 1.05f, 36);
                    ParticleFx.star(level, at.f_82479_, at.f_82480_ + 1.1, at.f_82481_, 3.4f, pale);
                    ParticleFx.pillar(level, at.f_82479_, at.f_82480_, at.f_82481_, 24.0f, 1.3f, rose, 38);
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 0.05, at.f_82481_, UP, 4.0, rose);
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 1.1, at.f_82481_,
                            new Vec3(0.35, 1.0, 0.0).m_82541_(), 3.0, pale);
                    TransformFxClient.schedule(4, () -> ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 0.05,
                            at.f_82481_, UP, 7.5, deep));
                    TransformFxClient.schedule(8, () -> ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 1.1,
                            at.f_82481_, new Vec3(-0.35, 1.0, 0.0).m_82541_(), 5.0, rose));
                    if (!minimal) {
                        int petals = reduced ? 18 : 48;
                        for (int i = 0; i < petals; i++) {
                            // Petals advance pi/6 each, which makes 12 per turn. 48 petals give
                            // four turns and 18 give one and a half. The radius rises from 0.4 to
                            // 1.0 and the height from 0.2 to 2.4 along the spiral.
                            double a = i * (Math.PI / 6.0);
                            double up = (double) i / petals;
                            double r = 0.4 + up * 0.6;
                            ParticleFx.spark(level, at.f_82479_ + Math.cos(a) * r, at.f_82480_ + 0.2 + up * 2.2,
                                    at.f_82481_ + Math.sin(a) * r,
                                    Math.cos(a) * 0.12 - Math.sin(a) * 0.16, 0.10 + up * 0.12,
                                    Math.sin(a) * 0.12 + Math.cos(a) * 0.16,
                                    i % 3 == 0 ? pale : i % 3 == 1 ? rose : deep);
                        }
                        for (int i = 0; i < (reduced ? 5 : 12); i++) {
                            ParticleFx.glint(level, at.f_82479_ + random.m_188583_() * 0.7,
                                    at.f_82480_ + 0.3 + random.m_188500_() * 2.2,
                                    at.f_82481_ + random.m_188583_() * 0.7,
                                    0.4f + random.m_188501_() * 0.4f, i % 2 == 0 ? 0xFFFFFF : pale);
                        }
                    }
                    if (self && cfg.uiScreenFlash) UiFxClient.flash(0.22f, 12);
                });
            }
            default -> {
            }
        }
    }

    /** Explosive, voluminous upward energy shared by several signatures. */
    private static void upwardBurst(ClientLevel level, double x, double y, double z,
                                    int rgb, float scale, int boltColor) {
        RandomSource random = level.m_213780_();
        boolean minimal = ParticleFx.minimal();
        boolean reduced = ParticleFx.reduced();
        // The pillar and ring colour is the given colour blended 35% toward white.
        int energy = GalaxyColors.lerp(rgb, 0xFFFFFF, 0.35f);
        // a hot column of energy that already reads huge as it erupts
        ParticleFx.pillar(level, x, y, z, 30.0f * scale, 1.6f * scale, energy, (int) (24 * scale));
        ParticleFx.ring(level, x, y + 2.2, z, UP, 4.5 * scale, energy);
        if (minimal) return;
        // Truncated to an int: in full mode, 46 at scale 0.6 gives 27.
        int count = (int) ((reduced ? 18 : 46) * scale);
        for (int i = 0; i < count; i++) {
            double a = random.m_188500_() * Math.PI * 2.0;
            double r = random.m_188500_() * 0.7;
            ParticleFx.flame(level, x + Math.cos(a) * r, y + random.m_188500_(), z + Math.sin(a) * r,
                    Math.cos(a) * 0.03, 0.9 + random.m_188500_() * 0.9 * scale, Math.sin(a) * 0.03,
                    i % 3 == 0 ? 0xFFFFFF : rgb);
        }
        for (int i = 0; i < (reduced ? 5 : 12); i++) {
            double a = random.m_188500_() * Math.PI * 2.0;
            double r = 0.8 + random.m_188500_() * 1.4;
            ParticleFx.speedLine(level, x + Math.cos(a) * r, y + random.m_188500_() * 3.0,
                    z + Math.sin(a) * r, UP, 4.0 + random.m_188500_() * 4.0 * scale);
        }
        // In reduced mode the bolt count stays fixed at 3 whatever the scale.
        int bolts = reduced ? 3 : (int) (7 * scale);
        for (int i = 0; i < bolts; i++) {
            ParticleFx.bolt(level, x + random.m_188583_() * 0.5,
                    y + 0.5 + random.m_188500_() * 2.0, z + random.m_188583_() * 0.5,
                    randomDir(random), 1.8 + random.m_188500_() * 2.0, boltColor);
        }
    }

    private static Vec3 randomDir(RandomSource random) {
        Vec3 d = new Vec3(random.m_188583_(), random.m_188583_(), random.m_188583_());
        // A near-zero sample (below 1.0e-6) falls back to UP instead of being normalized.
        return d.m_82556_() < 1.0e-6 ? UP : d.m_82541_();
    }

    /**
     * Where the entity stands right now, so signature bursts scheduled to land in the future
     * follow a moving entity instead of firing at the stale spot captured when they were created.
     * Falls back to the captured position if the entity has left the level.
     */
    private static Vec3 follow(ClientLevel level, int entityId, double x, double y, double z) {
        Entity active = level.m_6815_(entityId);
        return active != null ? active.m_20182_() : new Vec3(x, y, z);
    }

    // --- flicker / disguise ----------------------------------------------------------

    /**
     * A temporary form the entity is drawn as. [ticks] counts down each client tick and the
     * entry is dropped when it reaches zero; for a flicker it also picks the visible frame.
     */
    private static final class ShowAs {
        final String group;
        final String form;
        final boolean flicker;
        int ticks;

        ShowAs(String group, String form, boolean flicker, int ticks) {
            this.group = group;
            this.form = form;
            this.flicker = flicker;
            this.ticks = ticks;
        }
    }

    /** The active-form fields replaced for the frame being drawn, restored at .Post. */
    private record Swapped(com.dragonminez.common.stats.character.Character character, String group, String form,
                           int itemTicks) {
    }

    /** Active flares, expired in {@link #onClientTick}. */
    private static final List<Flare> FLARES = new ArrayList<>();
    /** entityId → form to show instead. */
    private static final Map<Integer, ShowAs> SHOW_AS = new HashMap<>();
    /** entityId → the Character's active-form fields to restore at .Post. */
    private static final Map<Integer, Swapped> SWAPPED = new HashMap<>();
    /**
     * This counter advances only on unpaused END ticks with a level loaded. It is the phase source
     * for ambient pulses.
     */
    private static long ticks;
    /** Last configured FOV seen; -1 until the first FOV event. */
    private static double lastFov = -1.0;

    /**
     * Make the player's model blink between its real form and an empty active form
     * for {@code ticks} ticks.
     */
    static void flicker(int entityId, int ticks) {
        // A new flicker replaces any show-as or flicker already running for the entity.
        SHOW_AS.put(entityId, new ShowAs("", "", true, ticks));
    }

    /**
     * Draw the entity as {@code group}/{@code form} for {@code ticks} ticks. The swap
     * happens at GeoRenderEvent.Entity.Pre and is restored at .Post, so the
     * capability itself stays untouched.
     */
    static void showAs(int entityId, String group, String form, int ticks) {
        // A null group or form is stored as an empty string.
        SHOW_AS.put(entityId, new ShowAs(group == null ? "" : group,
                form == null ? "" : form, false, ticks));
    }

    /** End a show-as cut or flicker early. */
    static void clearShowAs(int entityId) {
        SHOW_AS.remove(entityId);
    }

    /** Whether the entity is currently shown as another form (the visibility gate). */
    static boolean isShownAsOther(int entityId) {
        return SHOW_AS.containsKey(entityId);
    }

    /**
     * Whether the swapped form is drawn this frame. A plain show-as is always drawn; a flicker
     * shows the real form for its last 3 ticks and otherwise alternates every 2 ticks early
     * and every 3 ticks late.
     */
    private static boolean hiddenNow(ShowAs s) {
        // Example of a flicker: at 30 ticks the group is 2 and 30/2 = 15 is odd, so the swap is
        // drawn. At 29 ticks, 14 is even, so the real form is drawn. At 16 ticks the group is 3
        // and 16/3 = 5 is odd, so the swap is drawn.
        if (!s.flicker) return true; // a plain show-as cut is always drawn
        if (s.ticks <= 3) return false; // end on the real form
        int group = s.ticks > 16 ? 2 : 3;
        return (s.ticks / group) % 2 == 1;
    }

    /**
     * HIGHEST priority puts the swap in place before the other Pre listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGeoRenderPre(GeoRenderEvent.Entity.Pre event) {
        // The empty-map check keeps the cost near zero on frames where nothing is swapped. Only
        // players are ever swapped.
        if (SHOW_AS.isEmpty() || !(event.getEntity() instanceof Player player)) return;
        ShowAs s = SHOW_AS.get(player.m_19879_());
        // A second Pre for the same entity before its Post is skipped. Saving again would record
        // the swapped form as the real one, and the later restore would then leave the entity
        // stuck in the swapped form.
        if (s == null || !hiddenNow(s) || SWAPPED.containsKey(player.m_19879_())) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return;
        com.dragonminez.common.stats.character.Character c = data.getCharacter();
        // Store the real active-form fields so .Post can restore them.
        SWAPPED.put(player.m_19879_(), new Swapped(c, c.getActiveFormGroup(),
                c.getActiveForm(), c.getActiveFormItemDurationTicks()));
        c.setActiveForm(s.group, s.form);
    }

    /**
     * LOWEST priority restores the real form only after every other Post listener has run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGeoRenderPost(GeoRenderEvent.Entity.Post event) {
        if (SWAPPED.isEmpty()) return;
        restore(event.getEntity().m_19879_());
    }

    private static void restore(int entityId) {
        // The entry is removed before it is written back, so a second restore for the same id does
        // nothing.
        Swapped s = SWAPPED.remove(entityId);
        if (s == null) return;
        s.character.setActiveForm(s.group, s.form);
        s.character.setActiveFormItemDurationTicks(s.itemTicks);
    }

    // --- flares ----------------------------------------------------------------------

    /**
     * Queue an entity-anchored flare bloom. [strength] is the screen-coverage
     * amount, [ticks] the total lifetime.
     */
    static void addFlare(int entityId, double x, double y, double z,
                         int rgb, float strength, int ticks) {
        FLARES.add(new Flare(entityId, x, y, z, rgb, strength, ticks));
    }

    private static Vec3 flarePos(Minecraft mc, Flare f, float partialTick) {
        // With no level loaded, or if the entity is gone, the flare stays at its stored position.
        Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(f.entityId);
        if (e != null) {
            Vec3 p = e.m_20318_(partialTick);
            // The flare sits at 0.55 of the entity's height, interpolated with partialTick so it
            // moves smoothly between ticks.
            return new Vec3(p.f_82479_, p.f_82480_ + e.m_20206_() * 0.55, p.f_82481_);
        }
        return new Vec3(f.x, f.y, f.z);
    }

    /**
     * Project every live flare through the camera and draw its glint, fading and
     * shrinking with distance and occluded by terrain, plus a white screen wash
     * for nearby flares.
     */
    private static void renderFlares(GuiGraphics g, float partialTick, int width, int height) {
        if (FLARES.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        Camera camera = mc.f_91063_.m_109153_();
        Vec3 cam = camera.m_90583_();
        Vector3f look = camera.m_253058_();
        Vector3f up = camera.m_253028_();
        Vector3f left = camera.m_252775_();

        // A stored FOV is used only once one has been recorded. The -1 start value falls through
        // to the options FOV.
        double fov = lastFov > 1.0 ? lastFov : mc.f_91066_.m_231837_().m_231551_();
        double tanHalf = Math.tan(Math.toRadians(fov) / 2.0);
        // The height is clamped to at least 1, so a zero-height viewport cannot divide by zero.
        double aspect = (double) width / Math.max(1, height);

        float wash = 0.0f;
        RenderSystem.enableBlend();
        // This is an additive blend, so flares only brighten what is under them.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        for (Flare f : FLARES) {
            // Remaining life from 1 to 0; fade in over the first ~15% and out over the rest.
            float life = Mth.m_14036_((f.ticks - partialTick) / f.total, 0.0f, 1.0f);
            // Example for a 50-tick flare: at life 1.0 the envelope is 0. It peaks at 1.0 when
            // life is 0.85, and at life 0.92 (46 ticks left) it is about 0.53. After the peak it
            // falls linearly to 0 at expiry.
            float envelope = life > 0.85f ? (1.0f - life) / 0.15f : life / 0.85f;
            envelope = Mth.m_14036_(envelope, 0.0f, 1.0f);
            if (envelope <= 0.01f) continue;

            Vec3 pos = flarePos(mc, f, partialTick);
            Vec3 rel = pos.m_82546_(cam);
            // The distance has a floor of 0.5 so that 9/dist below stays finite.
            double dist = Math.max(0.5, rel.m_82553_());
            // Camera-space forward depth and screen offsets.
            double depth = rel.f_82479_ * look.x() + rel.f_82480_ * look.y() + rel.f_82481_ * look.z();
            // A flare must be at least 0.3 in front of the camera, which keeps near-zero depth
            // from blowing up the division below. The block ray from the camera must also reach
            // the flare without a hit.
            boolean visible = depth > 0.3
                    && mc.f_91073_.m_45547_(new ClipContext(cam, pos, ClipContext.Block.VISUAL,
                            ClipContext.Fluid.NONE, mc.f_91074_)).m_6662_() == HitResult.Type.MISS;
            // The near factor is 1 at the camera and reaches 0 at 26 blocks.
            float near = (float) Mth.m_14008_(1.0 - dist / 26.0, 0.0, 1.0);
            // An occluded or behind-camera flare still washes the screen, but at 0.18 weight
            // instead of 0.55.
            wash = Math.max(wash, f.strength * envelope * near * (visible ? 0.55f : 0.18f));
            if (!visible) continue;

            double sx = -(rel.f_82479_ * left.x() + rel.f_82480_ * left.y() + rel.f_82481_ * left.z());
            double sy = (rel.f_82479_ * up.x() + rel.f_82480_ * up.y() + rel.f_82481_ * up.z());
            double ndcX = sx / (depth * tanHalf * aspect);
            double ndcY = sy / (depth * tanHalf);
            // The 1.6 bound allows some overshoot past the screen edge, so large glints just
            // off-screen still show their edge.
            if (Math.abs(ndcX) > 1.6 || Math.abs(ndcY) > 1.6) continue; // off-screen
            int px = (int) ((ndcX + 1.0) * 0.5 * width);
            int py = (int) ((1.0 - ndcY) * 0.5 * height);

            // Bigger the closer it is, and a nearby flare fills the view rather than vanish.
            float scale = (float) Mth.m_14008_(9.0 / dist, 0.35, 2.2);
            // Example: height 480, strength 1.0, distance 9 (scale 1) and full envelope give
            // 480*0.9 = 432 px.
            int size = (int) (height * 0.9f * f.strength * scale * (0.6f + 0.4f * envelope));
            // Tinted skirt
            float r = ((f.rgb >> 16) & 0xFF) / 255.0f;
            float gr = ((f.rgb >> 8) & 0xFF) / 255.0f;
            float b = (f.rgb & 0xFF) / 255.0f;
            RenderSystem.setShaderColor(r, gr, b, Math.min(1.0f, envelope * 0.95f));
            g.m_280411_(FLARE_TEXTURE, px - size / 2, py - size / 2, size, size,
                    0.0f, 0.0f, 256, 256, 256, 256);
            // White core, smaller and hotter
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, Math.min(1.0f, envelope * 0.8f));
            int core = size / 2;
            g.m_280411_(FLARE_TEXTURE, px - core / 2, py - core / 2, core, core,
                    0.0f, 0.0f, 256, 256, 256, 256);
        }
        // The shader colour and blend are reset before the wash so later GUI drawing is not
        // tinted.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.defaultBlendFunc();

        if (wash > 0.01f) {
            // Alpha is capped at 200, so the wash never goes fully white. For example, strength
            // 1.7 at full envelope up close gives 0.935, which is 238, capped to 200.
            int alpha = Mth.m_14045_((int) (wash * 255), 0, 200);
            g.m_280509_(0, 0, width, height, (alpha << 24) | 0xFFFFFF);
        }
        RenderSystem.disableBlend();
    }

    // --- tick ------------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (!SWAPPED.isEmpty()) {
            // Restore any swap whose .Post never fired.
            for (Integer id : new ArrayList<>(SWAPPED.keySet())) restore(id);
        }
        // With no level loaded, flares and show-as entries are dropped. Swaps were already
        // restored above.
        if (level == null) { FLARES.clear(); SHOW_AS.clear(); return; }
        // Hold all timers while paused.
        if (mc.m_91104_()) return;
        ticks++;

        if (!SHOW_AS.isEmpty()) {
            // The decrement happens first, so an entry made with 30 ticks is removed on the 30th
            // tick. An entry made with 0 or fewer is removed on the first tick.
            SHOW_AS.values().removeIf(s -> --s.ticks <= 0);
        }

        // Flares: age, re-emit a soft 3D core, expire.
        if (!FLARES.isEmpty()) {
            Iterator<Flare> it = FLARES.iterator();
            while (it.hasNext()) {
                Flare f = it.next();
                // A flare is removed on the tick its count reaches zero, so renderFlares never
                // sees a spent one.
                if (--f.ticks <= 0) { it.remove(); continue; }
                if (ParticleFx.minimal()) continue; // glint only, no 3D core
                Vec3 p = flarePos(mc, f, 1.0f);
                float life = (float) f.ticks / f.total;
                // A small 3D core under the screen glint, shrinking as the flare ages.
                ParticleFx.glow(level, p.f_82479_, p.f_82480_, p.f_82481_, 1.6f + 2.2f * f.strength * life, f.rgb);
            }
        }

        tickAmbient(mc, level);
    }

    /**
     * The idle aura of a held form: soft particles around each nearby, visible, non-spectator
     * player whose form style has an ambient signature. Gated by the aura-particle setting and
     * minimal particle mode; denser with the aura active, thinner in reduced mode and for the
     * local player in first person.
     */
    private static void tickAmbient(Minecraft mc, ClientLevel level) {
        ClientConfig cfg = GalaxyConfig.client();
        if (!cfg.formAuraParticles || ParticleFx.minimal()) return;
        boolean reduced = ParticleFx.reduced();
        RandomSource random = level.m_213780_();
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        for (AbstractClientPlayer p : level.m_6907_()) {
            if (p.m_20145_() || p.m_5833_()) continue;
            // Distance is compared squared, against 48 blocks.
            if (p.m_20238_(camera) > 48.0 * 48.0) continue;          // out of range: skip
            // While a show-as or flicker is running, the signature owns the effects and the
            // ambient aura is skipped.
            if (SHOW_AS.containsKey(p.m_19879_())) continue;          // mid-transform: signature owns it
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (data == null) continue;
            com.dragonminez.common.stats.character.Character c = data.getCharacter();
            if (!c.hasActiveForm()) continue;
            byte style = FormStyles.of(c.getRaceName(), c.getActiveFormGroup(), c.getActiveForm());
            if (!FormStyles.hasAmbient(style)) continue;
            // The local player's own aura in first person runs at a quarter rate.
            boolean firstPersonSelf = p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()
                    && mc.m_91288_() == mc.f_91074_;
            // Example: aura active, reduced mode and first person give 1.6*0.5*0.25 = 0.2.
            float rate = (data.getStatus().isAuraActive() ? 1.6f : 0.7f)
                    * (reduced ? 0.5f : 1.0f) * (firstPersonSelf ? 0.25f : 1.0f);
            ambient(level, p, style, rate, random);
        }
    }

    /**
     * Run one form's ambient particles around a player. [rate] is the expected spawn count
     * scale per tick; each style places different particles around the body.
     */
    private static void ambient(ClientLevel level, AbstractClientPlayer p,
                                byte style, float rate, RandomSource random) {
        double h = p.m_20206_();
        // The entity id offsets the phase, so players' periodic glints and spin land on different
        // ticks.
        long t = ticks + p.m_19879_(); // per-player phase so auras don't pulse in lockstep
        switch (style) {
            case 5 -> { // low flames licking the body, a rare spark, a rare glint
                // The loop runs once per whole unit of c, plus once for any remainder. Each pass
                // keeps its particle only when the random draw is below the current c. A c of 1.5
                // makes two attempts, gated at 1.5 and 0.5. A c of 0.42 makes one attempt.
                for (float c = rate * 0.6f; c > 0; c -= 1.0f) {
                    if (random.m_188501_() >= c) continue;
                    double a = random.m_188500_() * Math.PI * 2.0;
                    double r = 0.32 + random.m_188500_() * 0.22;
                    ParticleFx.flame(level, p.m_20185_() + Math.cos(a) * r,
                            p.m_20186_() + random.m_188500_() * h * 0.35, p.m_20189_() + Math.sin(a) * r,
                            -Math.sin(a) * 0.01, 0.035 + random.m_188500_() * 0.035, Math.cos(a) * 0.01,
                            random.m_188503_(3) == 0 ? 0xFFB070 : random.m_188499_() ? 0xFF5A2E : 0xE8283C);
                }
                if (random.m_188501_() < rate * 0.35f) {
                    ParticleFx.spark(level, p.m_20185_() + random.m_188583_() * 0.3,
                            p.m_20186_() + random.m_188500_() * h, p.m_20189_() + random.m_188583_() * 0.3,
                            0.0, 0.025, 0.0, 0xFFC28A);
                }
                // Each player gets this glint once every 18 ticks, at their own phase.
                if ((t % 18) == 0) {
                    ParticleFx.glint(level, p.m_20185_() + random.m_188583_() * 0.32,
                            p.m_20186_() + 0.3 + random.m_188500_() * h, p.m_20189_() + random.m_188583_() * 0.32,
                            0.25f + random.m_188501_() * 0.2f, 0xFFE2C4);
                }
            }
            case 6 -> { // tense electric motes around the body
                for (float c = rate * 0.9f; c > 0; c -= 1.0f) {
                    if (random.m_188501_() >= c) continue;
                    double a = random.m_188500_() * Math.PI * 2.0;
                    double r = 0.4 + random.m_188500_() * 0.3;
                    ParticleFx.spark(level, p.m_20185_() + Math.cos(a) * r, p.m_20186_() + random.m_188500_() * h,
                            p.m_20189_() + Math.sin(a) * r, 0.0, 0.06 + random.m_188500_() * 0.05, 0.0,
                            random.m_188503_(3) == 0 ? 0xFFFFFF : 0xBFF4FF);
                }
                if (random.m_188501_() < rate * 0.4f) {
                    double a = random.m_188500_() * Math.PI * 2.0;
                    ParticleFx.flame(level, p.m_20185_() + Math.cos(a) * 0.4, p.m_20186_() + random.m_188500_() * 0.4,
                            p.m_20189_() + Math.sin(a) * 0.4, 0.0, 0.08 + random.m_188500_() * 0.06, 0.0, 0x36C6FF);
                }
                if ((t % 12) == 0) { // a crisp pale glint on the body
                    ParticleFx.glint(level, p.m_20185_() + random.m_188583_() * 0.35,
                            p.m_20186_() + random.m_188500_() * h, p.m_20189_() + random.m_188583_() * 0.35,
                            0.3f + random.m_188501_() * 0.25f, 0xE6FBFF);
                }
            }
            case 7 -> { // bright golden point sparks flaring off the form
                for (float c = rate * 0.8f; c > 0; c -= 1.0f) {
                    if (random.m_188501_() >= c) continue;
                    ParticleFx.spark(level, p.m_20185_() + random.m_188583_() * 0.35,
                            p.m_20186_() + random.m_188500_() * h, p.m_20189_() + random.m_188583_() * 0.35,
                            0.0, 0.04, 0.0, random.m_188499_() ? 0xFFE27A : 0xFFC21A);
                }
                // an occasional golden glint drifting off the form
                if ((t % 16) == 0) {
                    ParticleFx.glint(level, p.m_20185_() + random.m_188583_() * 0.3,
                            p.m_20186_() + random.m_188500_() * h, p.m_20189_() + random.m_188583_() * 0.3,
                            0.3f + random.m_188501_() * 0.2f, 0xFFF0A0);
                }
            }
            case 8 -> { // dark violet wisps, red sparks and a rare red bolt
                for (float c = rate * 0.6f; c > 0; c -= 1.0f) {
                    if (random.m_188501_() >= c) continue;
                    double a = random.m_188500_() * Math.PI * 2.0;
                    ParticleFx.flame(level, p.m_20185_() + Math.cos(a) * 0.4,
                            p.m_20186_() + random.m_188500_() * h * 0.7, p.m_20189_() + Math.sin(a) * 0.4,
                            0.0, 0.06 + random.m_188500_() * 0.05, 0.0,
                            random.m_188499_() ? 0x3A0E5C : 0x6E2BB8);
                }
                if (random.m_188501_() < rate * 0.3f) {
                    ParticleFx.spark(level, p.m_20185_() + random.m_188583_() * 0.4,
                            p.m_20186_() + random.m_188500_() * h, p.m_20189_() + random.m_188583_() * 0.4,
                            random.m_188583_() * 0.05, 0.05, random.m_188583_() * 0.05, 0xFF2A55);
                }
                if ((t % 25) == 0) {
                    ParticleFx.bolt(level, p.m_20185_(), p.m_20186_() + 0.4 + random.m_188500_() * h * 0.7, p.m_20189_(),
                            randomDir(random), 0.9 + random.m_188500_() * 0.6, 0xFF2A55);
                }
            }
            case 9 -> { // low orange embers leaking off the body
                for (float c = rate * 0.6f; c > 0; c -= 1.0f) {
                    if (random.m_188501_() >= c) continue;
                    double a = random.m_188500_() * Math.PI * 2.0;
                    ParticleFx.flame(level, p.m_20185_() + Math.cos(a) * 0.45,
                            p.m_20186_() + random.m_188500_() * h * 0.7, p.m_20189_() + Math.sin(a) * 0.45,
                            0.0, 0.07 + random.m_188500_() * 0.05, 0.0,
                            random.m_188499_() ? 0xFF8A1E : 0xFFD08A);
                }
            }
            case 10 -> { // pink sparks circling the body
                // The spin angle completes a turn every 80 ticks. Sparks land within 0.8 rad ahead
                // of it, so the cluster circles the body.
                double spin = t % 80 / 80.0 * Math.PI * 2.0;
                for (float c = rate * 0.7f; c > 0; c -= 1.0f) {
                    if (random.m_188501_() >= c) continue;
                    double a = spin + random.m_188500_() * 0.8;
                    double r = 0.42 + random.m_188500_() * 0.15;
                    double py = p.m_20186_() + random.m_188500_() * h * 0.9;
                    ParticleFx.spark(level, p.m_20185_() + Math.cos(a) * r, py, p.m_20189_() + Math.sin(a) * r,
                            -Math.sin(a) * 0.06, 0.03 + random.m_188500_() * 0.03, Math.cos(a) * 0.06,
                            random.m_188503_(3) == 0 ? 0xFFD6EC : random.m_188499_() ? 0xFF7EC4 : 0xD23C8C);
                }
                if (random.m_188501_() < rate * 0.3f) {
                    double a = random.m_188500_() * Math.PI * 2.0;
                    ParticleFx.flame(level, p.m_20185_() + Math.cos(a) * 0.38, p.m_20186_() + random.m_188500_() * 0.35,
                            p.m_20189_() + Math.sin(a) * 0.38, 0.0, 0.05 + random.m_188500_() * 0.04, 0.0, 0xD23C8C);
                }
                // a soft pink glint sparkle every 14 ticks
                if ((t % 14) == 0) {
                    ParticleFx.glint(level, p.m_20185_() + random.m_188583_() * 0.35,
                            p.m_20186_() + random.m_188500_() * h, p.m_20189_() + random.m_188583_() * 0.35,
                            0.3f + random.m_188501_() * 0.25f, 0xFFE6F4);
                }
            }
            default -> {
            }
        }
    }

    /** Drop all transient state on disconnect so nothing survives into the next world. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Swapped forms are restored before anything is cleared, so no character keeps a swapped
        // form into the next world.
        for (Integer id : new ArrayList<>(SWAPPED.keySet())) restore(id);
        FLARES.clear();
        SHOW_AS.clear();
    }

    private static final class Flare {
        final int entityId;
        final double x;
        final double y;
        final double z;
        final int rgb;
        final float strength;
        final int total;
        int ticks;

        Flare(int entityId, double x, double y, double z, int rgb, float strength, int ticks) {
            this.entityId = entityId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.rgb = rgb;
            this.strength = strength;
            // The lifetime is at least 1, so the life fractions never divide by zero. A flare
            // asked for 0 ticks still lives one tick.
            this.total = Math.max(1, ticks);
            this.ticks = this.total;
        }
    }
}
