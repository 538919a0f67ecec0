/*
 * Turns master link packets into HUD feedback and draws the momentum-link popup. `handle` switches
 * on the packet kind. Kind 46, only for the owner's own links, records the popup state (name,
 * color, finisher flag, timestamp, repeat count) and plays sounds. Kind 47 hands a break message
 * to `UiFxClient.bigPopup`, and kind 48 forwards momentum to `AbilityHud`. `render`, run through
 * `OVERLAY`, reads that shared state every frame and times everything from `linkMs`, so a new link
 * restarts the popup. `clear` drops the name, which stops any drawing.
 */
package com.evsatec.client.masters;

import com.evsatec.client.UiFxClient;
import com.evsatec.masters.MasterFxS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;

public final class ComboLinkHud {

    private ComboLinkHud() {
    }

    // ===== momentum-link popup state =====

    @Nullable
    private static Component linkName;
    private static int linkColor = 0xFFD34D;
    private static boolean linkFinisher;
    /**
     * Starts far in the past so the first `render` finds the popup expired and the first link
     * counts as 1.
     */
    private static long linkMs = -100000;
    private static int linkCount;

    static void handle(MasterFxS2C msg, boolean mine, boolean onMe) {
        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        switch (msg.kind) {
            case 46 -> {
                if (!mine) return;
                // The window is measured from the latest link, not the first: links at 0, 2000 and
                // 6000 ms count 1, 2, then 1 again, since 6000 - 2000 > 3500.
                linkCount = now - linkMs < 3500 ? linkCount + 1 : 1;
                linkName = Component.m_237115_("evsatec.masters.ability." + msg.text);
                linkColor = msg.color & 0xFFFFFF;
                // A power of 2 or more marks a finisher, which changes both sounds and the header
                // and hides the repeat counter.
                linkFinisher = msg.power >= 2f;
                linkMs = now;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11745_,
                        linkFinisher ? 0.8f : 1.4f, 0.7f));
                if (linkFinisher)
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11739_, 1.5f, 0.6f));
            }
            // a broken link: popup for the owner, or for the player it happened on
            case 47 -> {
                // The owner case wins: when the packet is both `mine` and `onMe`, only the
                // self-break popup and its sound play.
                if (mine) {
                    UiFxClient.bigPopup(Component.m_237115_("evsatec.combo.break_self"), msg.color & 0xFFFFFF);
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11983_, 1.2f, 0.9f));
                }
                else if (onMe)
                    UiFxClient.bigPopup(Component.m_237115_("evsatec.combo.break_other"), 0xEB5757);
            }
            case 48 -> {
                if (!mine) return;
                AbilityHud.momentum(msg.power, msg.text);
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.6f, 0.9f));
            }
            default -> {
            }
        }
    }

    /**
     * Only the name and timing are reset; color and finisher flag are overwritten by the next link
     * before anything can draw.
     */
    static void clear() {
        linkName = null;
        linkMs = -100000;
        linkCount = 0;
    }

    /**
     * Momentum-link popup: slides in from the right below the screen center, shows the link name
     * with a repeat counter, and fades out after ~2.2s.
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) -> render(graphics, width, height);

    private static void render(GuiGraphics graphics, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || linkName == null) return;
        long age = System.currentTimeMillis() - linkMs;
        if (age > 2200) return;
        var font = mc.f_91062_;
        // Slides in over 160 ms with a quadratic ease-out: at age 80 the linear 0.5 becomes 0.75,
        // leaving a 20 px offset out of 80.
        float eased = Mth.m_14036_(age / 160f, 0f, 1f);
        eased = 1f - (1f - eased) * (1f - eased); // quad ease-out slide-in
        // Fully opaque until 1700 ms, then linear to zero at 2200; below alpha 8 (about age 2185)
        // nothing is drawn.
        float alpha = age > 1700 ? 1f - (age - 1700) / 500f : 1f;
        int a = Mth.m_14045_((int) (alpha * 255), 0, 255);
        if (a < 8) return;
        int right = width - 14;
        int top = height / 2 + 44;
        Component head = Component.m_237115_(linkFinisher ? "evsatec.combo.ki_finish" : "evsatec.combo.link");
        if (linkCount > 1 && !linkFinisher) head = head.m_6881_().m_130946_(" x" + linkCount);
        float slide = (1f - eased) * 80f;
        // The name is drawn at 1.3 scale, so its width is scaled to size the card.
        int nameW = (int) (font.m_92852_(linkName) * 1.3f), headW = font.m_92852_(head);
        int w = Math.max(nameW, headW) + 22;
        // The card's right edge sits 14 px from the screen edge, pushed right by `slide` while
        // sliding in.
        int x = (int) (right - w + slide);
        // Blinks white during the first 400 ms, switching every 80 ms: white at 0–79, 160–239 and
        // 320–399.
        boolean blink = age < 400 && (age / 80) % 2 == 0;
        // Dark body at 75% of the alpha, a 3 px accent strip on the left and a 1 px accent line
        // along the bottom at 60%.
        graphics.m_280509_(x, top, x + w, top + 30, (Mth.m_14045_((int) (a * 0.75f), 0, 255) << 24) | 0x0C0C14);
        graphics.m_280509_(x, top, x + 3, top + 30, (a << 24) | linkColor);
        graphics.m_280509_(x + 3, top + 29, x + w, top + 30, (Mth.m_14045_((int) (a * 0.6f), 0, 255) << 24) | linkColor);
        for (int i = 0; i < 3; i++) { // three small outlined squares
            // Squares sit 7 px apart from the right edge; each is a 5×5 outline built from four 1
            // px rects.
            int lx = x + w - 10 - i * 7;
            graphics.m_280509_(lx, top + 4, lx + 5, top + 5, (a << 24) | 0xFFFFFF);
            graphics.m_280509_(lx, top + 8, lx + 5, top + 9, (a << 24) | 0xFFFFFF);
            graphics.m_280509_(lx, top + 4, lx + 1, top + 9, (a << 24) | 0xFFFFFF);
            graphics.m_280509_(lx + 4, top + 4, lx + 5, top + 9, (a << 24) | 0xFFFFFF);
        }
        graphics.m_280614_(font, head, x + 8, top + 4, (a << 24) | (blink ? 0xFFFFFF : linkColor), true);
        // Push, translate and scale so the name draws at 1.3× from the origin; the pop keeps the
        // scale from leaking into later HUD drawing.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x + 8, top + 15, 0f);
        graphics.m_280168_().m_85841_(1.3f, 1.3f, 1f);
        graphics.m_280614_(font, linkName, 0, 0, (a << 24) | 0xFFFFFF, true);
        graphics.m_280168_().m_85849_();
    }
}
