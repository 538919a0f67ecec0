/*
 * Draws a raid panel on the HUD from BaseClient's last raid snapshot, independent of any open
 * screen. The countdown keeps running locally from the snapshot's arrival time. The panel
 * disappears once the snapshot is older than 4 seconds, or 8 seconds for a finished raid (phase
 * 4), and fades out during the last second of a finished one. The three text lines are rebuilt
 * only when the snapshot object or a key of its displayed fields changes. Logging out clears
 * BaseClient and the cached message.
 */
package com.evsatec.client.base;

import com.evsatec.base.BaseRaidS2C;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The raid HUD overlay: phase, wave timer, defenders and the result, drawn
 * outside of any screen.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class BaseRaidHud
{
    /**
     * Adapts the overlay callback to `render`, ignoring the gui and partial tick arguments.
     */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) -> render(graphics, width, height);

    /**
     * The cached message and key together decide whether `title`, `line1` and `line2` are still
     * current; both must match to skip a rebuild.
     */
    private static long cacheKey = Long.MIN_VALUE;
    private static BaseRaidS2C cacheMsg;
    private static Component title = Component.m_237119_(), line1 = Component.m_237119_(), line2 = Component.m_237119_();

    private BaseRaidHud() {}

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event)
    {
        BaseClient.reset();
        // Dropping the cached message forces a rebuild for the first snapshot after the next
        // login.
        cacheMsg = null;
    }

    private static void render(GuiGraphics g, int width, int height)
    {
        Minecraft mc = Minecraft.m_91087_();

        // Nothing is drawn while the HUD is hidden by the options or there is no local player.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null)
        {
            return;
        }

        BaseRaidS2C r = BaseClient.raid();

        if (r == null)
        {
            return;
        }

        long age = System.currentTimeMillis() - BaseClient.raidAt();
        boolean done = r.phase == 4;

        // A snapshot that is not replaced in time stops being drawn: after 4000 ms while a raid
        // runs, after 8000 ms once it is done.
        if (age > (done ? 8000L : 4000L))
        {
            return;
        }

        // Counts down from the server value using whole elapsed seconds, e.g. 90 s with an age of
        // 2500 ms shows 88, and never goes below 0.
        int seconds = (int) Math.max(0L, r.seconds - age / 1000L);

        rebuild(r, seconds);

        Font f = mc.f_91062_;
        // Width is the widest of the three lines plus 16, held between 130 and 190, e.g. a widest
        // line of 100 gives 130.
        int w = Math.max(130, Math.min(190, Math.max(f.m_92852_(title), Math.max(f.m_92852_(line1), f.m_92852_(line2))) + 16));
        boolean bar = r.phase == 2 || r.phase == 3 || r.phase == 1;
        // Height is 40 without the core bar and 50 with it, which is drawn in phases 1 to 3.
        int h = 21 + 15 + (bar ? 10 : 0) + 4;
        int x = 6;
        // Centres the panel on the upper third of the screen but never above y 30, e.g. height 240
        // and h 50 give y 55.
        int y = Math.max(30, height / 3 - h / 2);

        // A finished raid is green for result 1, grey for result 4 and red otherwise; a running
        // raid is yellow in phase 0 and red in every other phase.
        int accent = done ? (r.result == 1 ? 0xFF7CFC72 : r.result == 4 ? 0xFF8A8AA0 : 0xFFFF5A5A)
            : r.phase == 0 ? 0xFFFFD54A : 0xFFFF5A5A;
        // In the last second of a finished panel alpha drops linearly, e.g. age 7500 gives 0.5,
        // but never below 0.10.
        float alpha = done && age > 7000L ? Math.max(0.10F, (8000L - age) / 1000F) : 1F;

        GalaxyUi.card(g, x, y, w, h, GalaxyColors.fade(0xE00C0C16, alpha), GalaxyColors.fade(accent, 0.80F * alpha));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 13, GalaxyColors.fade(accent, 0.35F * alpha), GalaxyColors.fade(accent, 0.0F));
        // A small swatch in the raid's own colour, forced fully opaque.
        g.m_280509_(x + 3, y + 4, x + 7, y + 8, 0xFF000000 | r.color);
        g.m_280614_(f, title, x + 10, y + 3, GalaxyColors.fade(0xFFF2F2F7, alpha), true);

        int ly = y + 15;
        g.m_280614_(f, line1, x + 5, ly, GalaxyColors.fade(0xFFF2F2F7, alpha), true);
        ly += 11;

        if (bar)
        {
            // The core bar turns red below 30 percent.
            GalaxyUi.bar(g, x + 5, ly, w - 10, 6, r.core, r.core < 0.30F ? 0xFFFF5A5A : 0xFFFFD54A, r.core < 0.30F ? 0xFFFF2A2A : 0xFF7CFC72);
            ly += 10;
        }

        g.m_280614_(f, line2, x + 5, ly, GalaxyColors.fade(0xFF8A8AA0, alpha), true);
    }

    private static void rebuild(BaseRaidS2C r, int seconds)
    {
        // Mixes phase, countdown, wave, enemies, defenders, kills and result into one number, so
        // each new second of the countdown triggers a rebuild.
        long key = ((long) r.phase) << 56 ^ ((long) seconds) << 40 ^ ((long) r.wave) << 32 ^ ((long) r.enemies) << 16 ^ ((long) r.defenders) << 8 ^ r.kills ^ ((long) r.result) << 60;

        if (r == cacheMsg && key == cacheKey)
        {
            return;
        }

        cacheMsg = r;
        cacheKey = key;

        // Minutes and zero-padded seconds, e.g. 125 gives "2:05".
        String mm = String.format("%d:%02d", seconds / 60, seconds % 60);

        switch (r.phase)
        {
            case 0 -> {
                title = Component.m_237110_("evsatec.base.hud.warning", r.tag);
                line1 = Component.m_237110_("evsatec.base.hud.arrive_in", mm);
                line2 = Component.m_237115_("evsatec.base.hud.go_home");
            }
            case 1 -> {
                title = Component.m_237110_("evsatec.base.hud.prepare", r.tag);
                line1 = Component.m_237110_("evsatec.base.hud.waves", r.waves);
                line2 = Component.m_237110_("evsatec.base.hud.defenders", r.defenders, r.kills);
            }
            case 2 -> {
                title = Component.m_237110_("evsatec.base.hud.fight", r.tag);
                line1 = Component.m_237110_("evsatec.base.hud.wave", r.wave, r.waves, r.enemies);
                line2 = Component.m_237110_("evsatec.base.hud.time", mm, r.defenders, r.kills);
            }
            case 3 -> {
                title = Component.m_237110_("evsatec.base.hud.break", r.tag);
                // The break line names the upcoming wave, one past the current one.
                line1 = Component.m_237110_("evsatec.base.hud.next_wave", mm, r.wave + 1, r.waves);
                line2 = Component.m_237110_("evsatec.base.hud.defenders", r.defenders, r.kills);
            }
            default -> {
                // Results 2 and 3 both report the lost amount, and line1 stays empty when `xp` or
                // `lost` is zero; every other result value uses the cancelled text.
                switch (r.result)
                {
                    case 1 -> {
                        title = Component.m_237115_("evsatec.base.hud.won");
                        line1 = r.xp > 0 ? Component.m_237110_("evsatec.base.hud.won_xp", r.xp) : Component.m_237119_();
                    }
                    case 2 -> {
                        title = Component.m_237115_("evsatec.base.hud.lost");
                        line1 = r.lost > 0 ? Component.m_237110_("evsatec.base.hud.stolen", r.lost) : Component.m_237119_();
                    }
                    case 3 -> {
                        title = Component.m_237115_("evsatec.base.hud.undefended");
                        line1 = r.lost > 0 ? Component.m_237110_("evsatec.base.hud.stolen", r.lost) : Component.m_237119_();
                    }
                    default -> {
                        title = Component.m_237115_("evsatec.base.hud.cancelled");
                        line1 = Component.m_237119_();
                    }
                }

                // Each finished outcome ends with the kill count.
                line2 = Component.m_237110_("evsatec.base.hud.kills", r.kills);
            }
        }
    }
}
