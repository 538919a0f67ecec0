/*
 * Keeps a short-lived combo banner on the HUD and plays cues for Masters FX messages. handle
 * changes the static banner state only for kind 46 events belonging to the local player. It shows
 * popups for kind 47 and passes kind 48 momentum to AbilityHud. render, run through OVERLAY, draws
 * the banner for up to 2.2 seconds after the last link, and clear resets the state.
 */
package com.evsatec.client.masters;

import com.evsatec.client.UiFxClient;
import com.evsatec.masters.MasterFxS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;

/// Combo link banner and break/momentum cues fed by Masters' {@link MasterFxS2C}.
public final class ComboLinkHud {
    @Nullable
    private static Component linkName;
    private static int linkColor = 0xFFD34D;
    private static boolean linkFinisher;
    /**
     * Starts far in the past so render's age check hides the banner and the first link counts as
     * 1.
     */
    private static long linkMs = -100_000L;
    private static int linkCount;

    private ComboLinkHud() {
    }

    public static final IGuiOverlay OVERLAY = (gui, g, pt, w, h) -> render(g, w, h);

    /// HUD and sound side of the Masters FX channel.
    static void handle(MasterFxS2C msg, boolean mine, boolean onMe) {
        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        switch (msg.kind) {
            case 46 -> {
                if (!mine) {
                    break;
                }
                // A link within 3.5 s of the previous one extends the count; links at 0, 2 and 6 s
                // give 1, 2, then 1 again.
                linkCount = now - linkMs < 3500L ? linkCount + 1 : 1;
                linkName = AbilityTexts.name(msg.text);
                linkColor = msg.color & 0xFFFFFF;
                // Power of 2 or more marks a finisher: the banner uses the finish heading without
                // the count, and a second sound plays.
                linkFinisher = msg.power >= 2.0f;
                linkMs = now;
                mc.m_91106_()
                        .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11745_,
                                linkFinisher ? 0.8f : 1.4f, 0.7f));
                if (linkFinisher) {
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11739_, 1.5f, 0.6f));
                }
            }
            case 47 -> {
                if (mine) {
                    UiFxClient.bigPopup(Component.m_237115_("evsatec.combo.break_self"), msg.color & 0xFFFFFF);
                    mc.m_91106_()
                            .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11983_, 1.2f, 0.9f));
                } else if (onMe) {
                    // A break that only affects the local player shows a fixed red popup and plays
                    // no sound.
                    UiFxClient.bigPopup(Component.m_237115_("evsatec.combo.break_other"), 0xEB5757);
                }
            }
            case 48 -> {
                if (!mine) {
                    break;
                }
                AbilityHud.momentum(msg.power, msg.text);
                mc.m_91106_()
                        .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.6f, 0.9f));
            }
            default -> {
            }
        }
    }

    static void clear() {
        linkName = null;
        linkMs = -100_000L;
        linkCount = 0;
    }

    private static void render(GuiGraphics g, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || linkName == null) {
            return;
        }
        long age = System.currentTimeMillis() - linkMs;
        if (age > 2200L) {
            return;
        }
        Font font = mc.f_91062_;
        // Slides in over 160 ms with ease-out: at age 80, in goes from 0.5 to 0.75, so slide is 20
        // px.
        float in = Mth.m_14036_(age / 160f, 0f, 1f);
        in = 1f - (1f - in) * (1f - in); // ease-out slide
        // Fully opaque until 1700 ms, then fades linearly to zero at 2200 ms; age 1950 gives alpha
        // 0.5 and a = 127.
        float alpha = age > 1700L ? 1f - (age - 1700L) / 500f : 1f;
        int a = Mth.m_14045_((int) (alpha * 255), 0, 255);
        if (a < 8) {
            return;
        }
        int right = w - 14;
        int top = h / 2 + 44;
        Component head = Component.m_237115_(linkFinisher ? "evsatec.combo.ki_finish" : "evsatec.combo.link");
        if (linkCount > 1 && !linkFinisher) {
            head = head.m_6881_().m_130946_(" x" + linkCount);
        }
        float slide = (1f - in) * 80f;
        // Name width is scaled by 1.3 to match its draw scale below; the box is the wider line
        // plus 22 px.
        int nameW = (int) (font.m_92852_(linkName) * 1.3f);
        int headW = font.m_92852_(head);
        int ww = Math.max(nameW, headW) + 22;
        int x = (int) (right - ww + slide);
        // The heading flashes white for the first 400 ms, toggling every 80 ms.
        boolean blink = age < 400L && (age / 80L) % 2 == 0;
        g.m_280509_(x, top, x + ww, top + 30, Mth.m_14045_((int) (a * 0.75f), 0, 255) << 24 | 0x0C0C14);
        g.m_280509_(x, top, x + 3, top + 30, a << 24 | linkColor);
        g.m_280509_(x + 3, top + 29, x + ww, top + 30, Mth.m_14045_((int) (a * 0.6f), 0, 255) << 24 | linkColor);
        // Three hollow 5 px squares, 7 px apart, along the box's top right.
        for (int i = 0; i < 3; i++) {
            int lx = x + ww - 10 - i * 7;
            g.m_280509_(lx, top + 4, lx + 5, top + 5, a << 24 | 0xFFFFFF);
            g.m_280509_(lx, top + 8, lx + 5, top + 9, a << 24 | 0xFFFFFF);
            g.m_280509_(lx, top + 4, lx + 1, top + 9, a << 24 | 0xFFFFFF);
            g.m_280509_(lx + 4, top + 4, lx + 5, top + 9, a << 24 | 0xFFFFFF);
        }
        g.m_280614_(font, head, x + 8, top + 4, a << 24 | (blink ? 0xFFFFFF : linkColor), true);
        // The pose is pushed before scaling and popped after the name, so later HUD drawing stays
        // unscaled.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 8, top + 15, 0);
        g.m_280168_().m_85841_(1.3f, 1.3f, 1f);
        g.m_280614_(font, linkName, 0, 0, a << 24 | 0xFFFFFF, true);
        g.m_280168_().m_85849_();
    }
}
