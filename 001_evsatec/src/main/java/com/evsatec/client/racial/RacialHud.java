/*
 * Draws the racial-ability HUD through two overlays, a hotbar-side icon and a full-screen layer of
 * tint, flash and title, and holds the short-lived screen effects they read. Events from
 * onActivate, onEnd and onEndure store the title, its colour and a start time, and flash stores
 * colour, alpha, length and its own start time, all in static fields. Each frame renderScreen
 * measures the age of those events against the wall clock and fades them out. renderIcon reads the
 * ability state in RacialClient and ZenkaiClient, picks border, glow, shade and tags, and caches
 * text labels across frames. reset clears the events and drops the caches.
 */
package com.evsatec.client.racial;

import com.evsatec.EvsaTec;
import com.evsatec.client.ZenkaiClient;
import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.racial.RacialAbility;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The HUD for the racial abilities.
 *
 * <p>The ability icon sits beside the hotbar, with a cooldown shade, an active-time bar, a glow
 * while active or while a prompt waits, and a blink when it becomes ready.</p>
 *
 * <p>On top of that: the big title, the short screen flash and the ongoing tint of the active
 * ability. All the boxes are drawn with {@code fill} inside {@code PanelRenderer.batch}; the icon
 * blit is drawn between the batches.</p>
 */
public final class RacialHud {

    /** The ability icon beside the hotbar. */
    public static final IGuiOverlay ICON = (gui, g, partialTick, width, height) -> renderIcon(g, width, height);

    /** Title, flash and ability tint over the whole screen. */
    public static final IGuiOverlay SCREEN =
            (gui, g, partialTick, width, height) -> renderScreen(g, width, height);

    /**
     * Icon sheet sampled by renderIcon, one 32-pixel cell per ability icon index.
     */
    private static final net.minecraft.resources.ResourceLocation ICONS =
            EvsaTec.id("textures/gui/racial_icons.png");

    /**
     * Side of the square icon box in GUI pixels; the 16x16 icon sits inside it with a 2-pixel
     * margin.
     */
    private static final int SIZE = 20;

    /**
     * Fixed corner-tag texts, built once rather than every frame.
     */
    private static final net.minecraft.network.chat.Component EXCLAIM =
            net.minecraft.network.chat.Component.m_237113_("!");
    private static final net.minecraft.network.chat.Component DIAMOND =
            net.minecraft.network.chat.Component.m_237113_("\u2666");

    /**
     * Full-screen overlay texture stretched over the screen for the FULL_POWER tint.
     */
    private static final net.minecraft.resources.ResourceLocation VEINS =
            EvsaTec.id("textures/gui/racial_veins.png");

    // ===================================================================
    // TITLE + SCREEN FLASH (self-cast events)
    // ===================================================================

    private static final long TITLE_MS = 2600L;

    /**
     * Title state set by onActivate and onEndure; drawTitle reads it while now - titleStart is
     * under TITLE_MS.
     */
    private static net.minecraft.network.chat.Component title;
    private static net.minecraft.network.chat.Component subtitle;
    private static int titleColor;
    /**
     * A start far in the past makes the elapsed time larger than TITLE_MS, so no title shows
     * before the first event.
     */
    private static long titleStart = -100000L;

    /**
     * Flash state written only by flash(); renderScreen fades flashAlpha linearly to zero over
     * flashMs.
     */
    private static int flashColor;
    private static float flashAlpha;
    private static long flashStart = -100000L;
    private static long flashMs = 250L;

    // Labels cached so they are not rebuilt every frame.
    private static com.mojang.blaze3d.platform.InputConstants.Key keyShown;
    /**
     * Key and modifier last seen by keyLabel; a change in either rebuilds keyLabel.
     */
    private static net.minecraftforge.client.settings.KeyModifier keyModShown;
    private static net.minecraft.network.chat.Component keyLabel =
            net.minecraft.network.chat.Component.m_237119_();
    /**
     * -1 can never equal a real seconds count, so the first timeText call always builds its label.
     */
    private static long shownSeconds = -1L;

    /**
     * Ability last used to build nameLabel; reset puts it back to NONE so the next intro rebuilds
     * the text.
     */
    private static RacialAbility nameShown = RacialAbility.NONE;
    private static net.minecraft.network.chat.Component nameLabel =
            net.minecraft.network.chat.Component.m_237119_();

    /**
     * Built on first use by onLabel() and set back to null by reset.
     */
    private static net.minecraft.network.chat.Component onLabel;
    private static net.minecraft.network.chat.Component shownTimeLabel =
            net.minecraft.network.chat.Component.m_237119_();

    private RacialHud() {
    }

    /** The ability was activated: the big title and the screen flash. */
    static void onActivate(RacialAbility ability) {
        // Time is taken once so the title start matches this moment even if reading the config
        // takes a while.
        long now = System.currentTimeMillis();
        com.evsatec.config.ClientConfig cfg = GalaxyConfig.client();

        // Title popups are gated here, when the event arrives; renderScreen then only checks that
        // a title is present.
        if (cfg.uiPopups) {
            title = net.minecraft.network.chat.Component
                    .m_237115_(ability.titleKey());
            subtitle = net.minecraft
                    .network.chat.Component.m_237115_(ability.subtitleKey());
            titleColor = ability.color;
            titleStart = now;
        }

        // MAJIN_NAP gets no activation flash, and FULL_POWER flashes stronger (0.42 against 0.32
        // alpha) over 280 ms.
        if (ability != RacialAbility.MAJIN_NAP) {
            flash(ability.color, ability == RacialAbility.FULL_POWER ? 0.42F : 0.32F, 280L);
        }
    }

    /** The ability ended: a short screen flash for some end types. */
    static void onEnd(RacialAbility ability, byte endType) {
        // Only end types 3 and 5 flash: 3 gives a brief 200 ms white flash, 5 a darker one held
        // for 400 ms; other values draw nothing.
        if (endType == 3) {
            flash(0xffffff, 0.3F, 200L);
        } else if (endType == 5) {
            flash(0x200000, 0.35F, 400L);
        }
    }

    /** Human Spirit endured a hit: the title and a white screen flash. */
    static void onEndure() {
        // Sets the same title fields as onActivate but with fixed keys and white text, followed by
        // the strongest flash in this class (0.6 alpha, 350 ms).
        long now = System.currentTimeMillis();
        if (GalaxyConfig.client().uiPopups) {
            title = net.minecraft.network.chat.Component.m_237115_(
                    "evsatec.racial.human_spirit.endure");
            subtitle = net.minecraft.network.chat.Component
                    .m_237115_("evsatec.racial.human_spirit.endure_sub");
            titleColor = 0xffffff;
            titleStart = now;
        }
        flash(0xffffff, 0.6F, 350L);
    }

    /**
     * Shared by every event; a new flash replaces the one in progress instead of stacking with it.
     */
    private static void flash(int color, float alpha, long ms) {
        // Screen flashes can be turned off in the client config.
        if (!GalaxyConfig.client().uiScreenFlash) {
            return;
        }
        flashColor = color;
        flashAlpha = alpha;
        // The length is raised to at least 50 ms, which keeps the divisor in renderScreen's fade
        // above zero; a call with 0 ms still gives a 50 ms flash.
        flashMs = Math.max(50L, ms);
        flashStart = System.currentTimeMillis();
    }

    /**
     * Called to drop all pending screen effects: the start times go far into the past so nothing
     * fades in, and the cached labels are forced to rebuild.
     */
    static void reset() {
        title = null;
        subtitle = null;
        titleStart = -100000L;
        flashStart = -100000L;
        // Drop the cached labels so they are rebuilt.
        shownSeconds = -1L;
        nameShown = RacialAbility.NONE;
        onLabel = null;
    }

    // ===================================================================
    // BAR ICON
    // ===================================================================

    private static void renderIcon(GuiGraphics g, int width, int height) {
        // Draws the ability icon box; returns early when the GUI is hidden, there is no player, or
        // the player check on it fails, and when there is no ability, the racial HUD is turned
        // off, or the ability has no icon.
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (mc.f_91066_.f_92062_ || player == null || player.m_5833_()) {
            return;
        }

        var ability = RacialClient.ability;
        if (ability == RacialAbility.NONE || !RacialClient.enabled || ability.iconIndex() < 0) {
            return;
        }

        long now = System.currentTimeMillis();
        Font font = mc.f_91062_;

        // Position: right of the hotbar, moved further out past the offhand slot or the hotbar
        // attack indicator when they sit on that side.
        net.minecraft.world.entity.HumanoidArm offSide = player.m_5737_().m_20828_();
        // Default x is 6 pixels past the right edge of the 182-pixel hotbar; on a 320-wide screen
        // that is 160 + 91 + 6 = 257.
        int x = width / 2 + 91 + 6;
        // With the off-hand on the right and an item held there, the box moves 29 pixels further
        // out; with the off-hand on the left and the attack indicator on the hotbar, it moves 22
        // pixels.
        if (offSide == net.minecraft.world.entity.HumanoidArm.RIGHT
                && !player.m_21206_().m_41619_()) {
            x += 29;
        }
        if (offSide == net.minecraft.world.entity.HumanoidArm.LEFT
                && mc.f_91066_.m_232120_().m_231551_()
                == net.minecraft.client.AttackIndicatorStatus.HOTBAR) {
            x += 22;
        }
        // Bottom-aligned, one pixel above the screen edge.
        int y = height - SIZE - 1;

        // Short shake after a denied use.
        long sinceDeny = now - RacialClient.denyMs;
        // For 350 ms after a denied use the box shakes sideways with a sine of period about 157 ms
        // and an amplitude that shrinks from 2 pixels to 0; at 175 ms it is at most 1 pixel.
        if (sinceDeny >= 0L && sinceDeny < 350L) {
            x += Math.round((float) Math.sin(sinceDeny / 25.0) * 2F * (1F - sinceDeny / 350F));
        }

        // Flag bits read by this method: 8 marks the box as disabled, 1 as toggled on, 2 as endure
        // and 4 as fatigue; bits 1 and 2 only count while the ability is active.
        boolean disabled = (RacialClient.flags & 8) != 0;
        boolean zenkai = ability.isZenkai();
        boolean prompt = zenkai && ZenkaiClient.promptActive();
        boolean active;
        float activeFrac;
        // Zenkai abilities take active state and bar length from the rage in ZenkaiClient; the
        // others need both time left and a self effect from RacialClient.
        if (zenkai) {
            // Zenkai: the active bar shows the remaining rage.
            active = ZenkaiClient.isRaging();
            activeFrac = active ? ZenkaiClient.rageFraction() : 0F;
        } else {
            long left = RacialClient.activeLeftMs(now);
            active = left > 0L && RacialClient.selfFx() != null;
            activeFrac = active
                    ? net.minecraft.util.Mth.m_14036_((float) left / RacialClient.activeTotalMs, 0F, 1F) : 0F;
        }
        // Cooldown fraction is time left over total time, clamped to 0..1, and 0 when no cooldown
        // runs.
        long cdLeft = RacialClient.cooldownLeftMs(now);
        float cdFrac = cdLeft > 0L
                ? net.minecraft.util.Mth.m_14036_((float) cdLeft / RacialClient.cooldownTotalMs, 0F, 1F) : 0F;

        boolean toggledOn = (RacialClient.flags & 1) != 0 && active;
        boolean endure = (RacialClient.flags & 2) != 0 && active;
        boolean fatigue = (RacialClient.flags & 4) != 0;

        float pulse = (float) (Math.sin(now / 160.0) * 0.5 + 0.5);
        // Border colour by priority: disabled grey, then the prompt blinking between yellow and
        // the ability colour, then active pulsing between color and color2, then cooldown grey
        // (browner with fatigue), then plain ability colour when ready.
        int border;
        if (disabled) {
            border = 0xFF3A3A3A;
        } else if (prompt) {
            border = pulse > 0.5F ? 0xFFFFE070 : 0xFF000000 | ability.color;
        } else if (active) {
            border = 0xFF000000 | lerpRgb(ability.color, ability.color2, pulse);
        } else if (cdLeft > 0L) {
            border = fatigue ? 0xFF6A4A3A : 0xFF5A5A62;
        } else {
            border = 0xFF000000 | ability.color;
        }

        // The fills go through PanelRenderer.batch; the icon blit is drawn between the batches.
        final int fx = x, fy = y, fBorder = border;
        // The glow never shows on a disabled box, even while active or prompting.
        final boolean glow = (active || prompt) && !disabled;
        final int glowRgb = prompt ? 0xFFE070 : ability.color;
        final float glowA = 0.25F + 0.25F * pulse;
        // First batch: glow rings, shadow, background and four 1-pixel border strips; the strips
        // stop short at the corners so no pixel is filled twice.
        PanelRenderer.batch(g, () -> {
            // Outer glow (out of the box): 2 tints that fade outward.
            if (glow) {
                // glowA runs from 0.25 to 0.5, so ga runs from 63 to 127; the outer ring uses a
                // third of it and the inner ring half, and the two overlap to make the glow
                // stronger near the box.
                int ga = net.minecraft.util.Mth.m_14045_((int) (glowA * 255F), 0, 255);
                g.m_280509_(fx - 3, fy - 3, fx + SIZE + 3, fy + SIZE + 3, ((ga / 3) << 24) | glowRgb);
                g.m_280509_(fx - 2, fy - 2, fx + SIZE + 2, fy + SIZE + 2, ((ga / 2) << 24) | glowRgb);
            }
            g.m_280509_(fx - 1, fy - 1, fx + SIZE + 1, fy + SIZE + 1, 0x90000000);
            g.m_280509_(fx, fy, fx + SIZE, fy + SIZE, 0xD8101018);
            g.m_280509_(fx, fy, fx + SIZE, fy + 1, fBorder);
            g.m_280509_(fx, fy + SIZE - 1, fx + SIZE, fy + SIZE, fBorder);
            g.m_280509_(fx, fy + 1, fx + 1, fy + SIZE - 1, fBorder);
            g.m_280509_(fx + SIZE - 1, fy + 1, fx + SIZE, fy + SIZE - 1, fBorder);
        });

        // The little icon: darkened in CD/disabled, but clear when available.
        float shade = disabled ? 0.3F : (cdLeft > 0L ? 0.5F : 1F);
        // Drawn outside the batches; the shader colour darkens the icon to 0.5 during cooldown and
        // 0.3 when disabled.
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(shade, shade, shade, 1F);
        // The sheet is 192 by 32, so with 32-pixel cells it holds six icons; index n samples from
        // u = 32n and is scaled down to 16x16.
        g.m_280411_(ICONS, x + 2, y + 2, 16, 16,
                ability.iconIndex() * 32F, 0F, 32, 32, 192, 32);
        // The shader colour is put back to white so later HUD draws are not shaded.
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1F, 1F, 1F, 1F);

        // Cooldown shade from the top, active bar above the icon, and a white blink when the
        // ability becomes ready. All in the same batch.
        final float fCd = cdFrac;
        final float fActive = activeFrac;
        final boolean fActiveOn = active;
        // Negative or 600 ms and more means no ready blink; readyFlashMs is set by RacialClient.
        final long sinceReady = now - RacialClient.readyFlashMs;
        final int barRgb = ability.color;
        PanelRenderer.batch(g, () -> {
            if (fCd > 0F) {
                // Cooldown shade covers the top of the 18-pixel interior: fCd 0.5 gives 9 rows,
                // and any cooldown at all shows at least 1 row.
                int h = Math.max(1, Math.round(18F * fCd));
                g.m_280509_(fx + 1, fy + 1, fx + SIZE - 1, fy + 1 + h, 0xA0000000);
            }
            if (fActiveOn) {
                // The more time left, the longer the bar.
                g.m_280509_(fx, fy - 4, fx + SIZE, fy - 1, 0xC0000000);
                // The active bar sits 4 pixels above the box, and its length is 18 pixels scaled
                // by the remaining fraction, so 0.25 left gives 5 pixels.
                int len = Math.round(18F * fActive);
                g.m_280509_(fx + 1, fy - 3, fx + 1 + len, fy - 2, 0xFF000000 | barRgb);
            }
            // Ready blink starts at alpha 200 and fades linearly to 0 over 600 ms, which is 100 at
            // 300 ms.
            if (sinceReady >= 0L && sinceReady < 600L) {
                int a = net.minecraft.util.Mth.m_14045_(
                        (int) ((1F - sinceReady / 600F) * 200F), 0, 255);
                g.m_280509_(fx + 1, fy + 1, fx + SIZE - 1, fy + SIZE - 1, (a << 24) | 0xFFFFFF);
            }
        });

        // The hotkey name at half scale in the top-left corner.
        Component key = keyLabel();
        // Each text block pushes the pose and pops it in finally, so the half scale cannot leak
        // into later draws if drawing throws.
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(x + 1F, y + 1F, 0F);
            g.m_280168_().m_85841_(0.5F, 0.5F, 1F);
            int kw = font.m_92852_(key);
            g.m_280509_(-1, -1, kw + 1, 8, 0xB0000000);
            g.m_280614_(font, key, 0, 0, 0xFFFFFFFF, false);
        } finally {
            g.m_280168_().m_85849_();
        }

        // The remainder of the CD in the center.
        long secLeft = cdLeft > 0L ? (cdLeft + 999L) / 1000L : 0L;
        // Seconds round up, so 1500 ms left shows 2 and 1 ms shows 1; the number is centred at
        // 0.75 scale just above the box's middle.
        if (secLeft > 0L) {
            Component t = timeText(secLeft);
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(x + 10F, y + 10F - 3F, 0F);
                g.m_280168_().m_85841_(0.75F, 0.75F, 1F);
                g.m_280653_(font, t, 0, 0, 0xFFFFFFFF);
            } finally {
                g.m_280168_().m_85849_();
            }
        }

        // Bottom-right corner tag: ! while a prompt waits, the "on" label while toggled on,
        // a diamond while endure is ready.
        if (toggledOn || prompt || endure) {
            // Tag priority is prompt, then toggled-on label, then endure diamond; at half scale
            // the text and its background are drawn leftward from the corner so they end at the
            // box's right edge.
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(x + SIZE - 1F, y + SIZE - 5F, 0F);
                g.m_280168_().m_85841_(0.5F, 0.5F, 1F);
                Component tag = prompt ? EXCLAIM : (toggledOn ? onLabel() : DIAMOND);
                int tw = font.m_92852_(tag);
                int color = prompt ? 0xFFFFE070
                        : toggledOn ? 0xFF000000 | ability.color : 0xFFFFFFFF;
                g.m_280509_(-tw - 2, -1, 1, 8, 0xB0000000);
                g.m_280614_(font, tag, -tw - 1, 0, color, false);
            } finally {
                g.m_280168_().m_85849_();
            }
        }

        // Intro: the ability name next to the icon, with fade in/out.
        long introLeft = RacialClient.introUntilMs - now;
        // The fade is the lower of a fade-out over the last 800 ms and a fade-in over the first
        // 300 ms of a 7000 ms window; with 6900 ms left the fade-in factor is 100/300, about 0.33.
        if (introLeft > 0L) {
            float fade = net.minecraft.util.Mth.m_14036_(introLeft / 800F, 0F, 1F)
                    * net.minecraft.util.Mth.m_14036_((7000L - introLeft) / 300F, 0F, 1F);
            int alpha = net.minecraft.util.Mth.m_14045_((int) (fade * 255F), 0, 255);
            // Alpha of 8 or less is skipped, which also saves building the label while it is
            // nearly invisible.
            if (alpha > 8) {
                Component name = nameLabel(ability);
                int tx = x + SIZE + 4;
                int ty = y + (SIZE - 8) / 2;
                // The background alpha scales to at most 0x90 along with the text, so both fade
                // together.
                g.m_280509_(tx - 2, ty - 2, tx + font.m_92852_(name) + 2, ty + 10,
                        (alpha * 0x90 / 255) << 24);
                g.m_280614_(font, name, tx, ty, (alpha << 24) | ability.color, true);
            }
        }
    }

    // Cached labels, rebuilt only when their input changes.

    private static Component keyLabel() {
        // Keys are compared by reference, so only a change to a different key or modifier object
        // rebuilds the label.
        InputConstants.Key k = ZenkaiClient.KEY.getKey();
        net.minecraftforge.client.settings.KeyModifier mod =
                ZenkaiClient.KEY.getKeyModifier();
        if (k != keyShown || mod != keyModShown) {
            keyShown = k;
            keyModShown = mod;
            keyLabel = ZenkaiClient.KEY.m_90863_().m_6881_();
        }
        return keyLabel;
    }

    private static Component nameLabel(RacialAbility ability) {
        // The intro text embeds the current key label when built, and is rebuilt only when the
        // ability changes or after reset.
        if (ability != nameShown) {
            nameShown = ability;
            nameLabel = net.minecraft.network.chat.Component
                    .m_237110_("evsatec.racial.hud.intro",
                            keyLabel(),
                            net.minecraft.network.chat.Component.m_237115_(
                                    ability.nameKey()));
        }
        return nameLabel;
    }

    private static Component timeText(long seconds) {
        if (seconds != shownSeconds) {
            shownSeconds = seconds;
            // From 60 seconds on, the label is a count of minutes rounded up, so 61 s and 120 s
            // both show 2; below 60 it is the plain number.
            shownTimeLabel = seconds >= 60L
                    ? net.minecraft.network.chat.Component.m_237110_(
                    "evsatec.racial.hud.min", String.valueOf((seconds + 59L) / 60L))
                    : net.minecraft.network.chat.Component.m_237113_(
                    String.valueOf(seconds));
        }
        return shownTimeLabel;
    }

    private static Component onLabel() {
        // Built lazily because reset sets it back to null.
        if (onLabel == null) {
            onLabel = net.minecraft.network.chat.Component
                    .m_237115_("evsatec.racial.hud.on");
        }
        return onLabel;
    }

    // ===================================================================
    //  TITLE + FLASH
    // ===================================================================

    private static void renderScreen(GuiGraphics g, int width, int height) {
        // Full-screen layer: the ongoing tint and the event flash are both gated by uiScreenFlash,
        // while the title is drawn whenever one is stored and within its 2600 ms.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) {
            return;
        }

        long now = System.currentTimeMillis();
        com.evsatec.config.ClientConfig cfg = GalaxyConfig.client();

        // ==== Ongoing layer: the tint of the active ability ====
        if (cfg.uiScreenFlash) {
            // The tint follows the local player's own effect; without one nothing is tinted, yet
            // an event flash can still show.
            RacialClient.Fx self = RacialClient.selfFx();
            if (self != null) {
                tint(g, width, height, self, now);
            }

            // ==== EVENT layer: an instant flash with fade out ====
            long sinceFlash = now - flashStart;
            // Flash alpha falls linearly; a 0.32 flash over 280 ms is at 0.16, alpha 40, after 140
            // ms.
            if (sinceFlash >= 0L && sinceFlash < flashMs) {
                float f = flashAlpha * (1F - (float) sinceFlash / flashMs);
                int a = net.minecraft.util.Mth.m_14045_((int) (f * 255F), 0, 255);
                if (a > 0) {
                    g.m_280509_(0, 0, width, height, (a << 24) | (flashColor & 0xFFFFFF));
                }
            }
        }

        // Giant title with scale and fadeout.
        long sinceTitle = now - titleStart;
        // A null title, a start in the future or an age of TITLE_MS and more all skip the title.
        if (title == null || sinceTitle < 0L || sinceTitle >= TITLE_MS) {
            return;
        }
        drawTitle(g, mc.f_91062_, width, height, sinceTitle);
    }

    private static void tint(GuiGraphics g, int width, int height, RacialClient.Fx fx, long now) {
        // Age since the effect started drives each tint; cases not listed draw nothing.
        long age = now - fx.startMs;
        switch (fx.ability) {
            case FULL_POWER -> {
                // The veins overlay beats in a double pulse every two seconds and fades in over
                // the first 400 ms.
                double beat = (age % 2000L) / 2000.0;
                // Two Gaussian peaks per 2-second cycle, at 100 ms and 440 ms, the second 0.7 as
                // tall; alpha then runs from 0.22 up to about 0.57 and is capped at 0.8.
                float pulse = (float) (Math.exp(-Math.pow((beat - 0.05) / 0.05, 2.0))
                        + 0.7 * Math.exp(-Math.pow((beat - 0.22) / 0.05, 2.0)));
                float alpha = net.minecraft.util.Mth.m_14036_(0.22F + 0.35F * pulse, 0F, 0.8F)
                        * net.minecraft.util.Mth.m_14036_(age / 400F, 0F, 1F);
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1F, 1F, 1F, alpha);
                // The whole 256x144 texture is stretched to the screen size.
                g.m_280411_(VEINS, 0, 0, width, height, 0F, 0F, 256, 144, 256, 144);
                com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            }
            // HUMAN_SPIRIT breathes between edge alphas 0.05 and 0.15 as long as it lasts.
            case HUMAN_SPIRIT -> edge(g, width, height, 0.10F + 0.05F * (float) Math.sin(now / 220.0), 0xFFD27A);
            case SHENLONG -> {
                // SHENLONG's gold edge fades from 0.28 to nothing over the first 4.5 seconds and
                // then stops.
                if (age < 4500L) {
                    edge(g, width, height, 0.28F * (1F - age / 4500F), 0xFFD040);
                }
            }
            case MAJIN_NAP -> {
                // MAJIN_NAP fades in over 500 ms: a dark edge at up to 0.55 and a faint pink one
                // at up to 0.10 over it.
                float f = net.minecraft.util.Mth.m_14036_(age / 500F, 0F, 1F);
                edge(g, width, height, 0.55F * f, 0x0A0612);
                edge(g, width, height, 0.10F * f, 0xFF8AD8);
            }
            default -> {
            }
        }
    }

    // ===================================================================
    //  TITLE
    // ===================================================================

    private static void drawTitle(GuiGraphics g, Font font, int width, int height, long age) {
        // Alpha rises over the first 160 ms and falls over the last 500 ms of TITLE_MS; at age
        // 2350 the vanish factor is 250/500, so alpha is 127.
        float appear = net.minecraft.util.Mth.m_14036_(age / 160F, 0F, 1F);
        float vanish = net.minecraft.util.Mth.m_14036_((TITLE_MS - age) / 500F, 0F, 1F);
        float alphaF = Math.min(appear, vanish);
        int alpha = net.minecraft.util.Mth.m_14045_((int) (alphaF * 255F), 0, 255);
        // A nearly invisible title is not drawn at all.
        if (alpha < 8) {
            return;
        }

        // "Slam": shrinks from big to normal and never goes below.
        float pop = 1F + 0.35F * (1F - appear) * (1F - appear);
        // At age 0 pop is 1.35 and the scale is 3.24; by 160 ms it has settled at 2.4 and stays
        // there.
        float scale = 2.4F * pop;
        // The title centre sits at 27% of the screen height.
        int cy = (int) (height * 0.27F);
        int cx = width / 2;

        // Dark band behind the title, fading out toward the sides.
        int bandA = net.minecraft.util.Mth.m_14045_((int) (alphaF * 110F), 0, 255);
        int bandH = 34;
        // Two gradients meet at the centre, from transparent at each edge to bandA (up to 110) in
        // the middle, over a 34-pixel band that starts 8 pixels above the title centre.
        PanelRenderer.hGradient(g, 0, cy - 8, cx, cy - 8 + bandH, 0x000000, bandA << 24);
        PanelRenderer.hGradient(g, cx, cy - 8, width, cy - 8 + bandH, bandA << 24, 0x000000);

        g.m_280168_().m_85836_();
        try {
            // The z offset of 300 is applied only inside this pose; the subtitle sits 23 pixels
            // below at a fixed 1.1 scale.
            g.m_280168_().m_252880_(cx, cy, 300F);
            g.m_280168_().m_85841_(scale, scale, 1F);
            g.m_280653_(font, title, 0, 0, (alpha << 24) | (titleColor & 0xFFFFFF));
        } finally {
            g.m_280168_().m_85849_();
        }

        // onActivate and onEndure always set a subtitle, but the draw still checks for null.
        if (subtitle != null) {
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(cx, cy + 23F, 300F);
                g.m_280168_().m_85841_(1.1F, 1.1F, 1F);
                g.m_280653_(font, subtitle, 0, 0, (alpha << 24) | 0xF0F0F0);
            } finally {
                g.m_280168_().m_85849_();
            }
        }
    }

    // ===================================================================
    //  SHARED
    // ===================================================================

    /** Smooth glow on the four edges of the screen (inside the batch — only {@code fill}). */
    private static void edge(GuiGraphics g, int width, int height, float maxAlpha, int rgb) {
        // Very faint edges return before any batch is opened.
        if (maxAlpha <= 0.01F) {
            return;
        }
        PanelRenderer.batch(g, () -> {
            int steps = 8;
            // Eight bands together cover an eighth of each dimension; a 640x360 screen gives bands
            // 10 by 5 pixels, so 80 by 40 in total, and each band is at least 1 pixel.
            int bandX = Math.max(1, width / 8 / steps);
            int bandY = Math.max(1, height / 8 / steps);
            for (int i = 0; i < steps; i++) {
                // Band alpha falls with the square of t, so the outermost band gets full maxAlpha
                // and the eighth only 1/64 of it.
                float t = 1F - (float) i / steps;
                int a = net.minecraft.util.Mth.m_14045_((int) (maxAlpha * t * t * 255F), 0, 255);
                if (a <= 0) {
                    continue;
                }
                int c = (a << 24) | (rgb & 0xFFFFFF);
                int x0 = i * bandX, y0 = i * bandY;
                // Top and bottom strips span the current inset width; the side strips fill only
                // the height between them, so the corners are not filled twice.
                g.m_280509_(x0, y0, width - x0, y0 + bandY, c);
                g.m_280509_(x0, height - y0 - bandY, width - x0, height - y0, c);
                g.m_280509_(x0, y0 + bandY, x0 + bandX, height - y0 - bandY, c);
                g.m_280509_(width - x0 - bandX, y0 + bandY, width - x0, height - y0 - bandY, c);
            }
        });
    }

    /**
     * Blends each 8-bit channel separately from a to b by t and truncates; t 0.5 between 0xFF0000
     * and 0x0000FF gives 0x7F007F.
     */
    private static int lerpRgb(int a, int b, float t) {
        int r = (int) net.minecraft.util.Mth.m_14179_(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int gg = (int) net.minecraft.util.Mth.m_14179_(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) net.minecraft.util.Mth.m_14179_(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (gg << 8) | bl;
    }
}
