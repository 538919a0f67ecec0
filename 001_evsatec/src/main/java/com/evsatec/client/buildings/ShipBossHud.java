/*
 * Replaces the drawing of boss bars whose name carries a key starting with the ship assault or
 * raid prefixes, painting a header line, a 182-pixel bar and, in a fight, shield and cannon pips
 * with a boarders count. The latest fight or warning state is kept in a timestamped snapshot that
 * other code reads through assault(). Two reactor values are eased per frame: one quickly follows
 * the bar's progress and one lags behind drops, so the gap shows as a white band. Logging out
 * clears the snapshot and resets both values to full.
 */
package com.evsatec.client.buildings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Wide clean bars for ship raids and assaults (boss-bar styling, DB palette).
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipBossHud {

    /**
     * One captured bar state; at is the capture time in milliseconds, and warning snapshots hold
     * fight false with zero counts.
     */
    public record Assault(boolean fight, float reactor, int shields, int shieldsTotal, int cannons,
            int cannonsTotal,
            int boarders, String time, long at) {
    }

    private static Assault assault;
    /**
     * Both start full; shownReactor is what the bar fill shows and trailReactor marks where the
     * white band ends.
     */
    private static float shownReactor = 1f, trailReactor = 1f;
    /**
     * Zero means no earlier fight frame, which makes the first dt zero.
     */
    private static long lastFrame;

    private ShipBossHud() {
    }

    public static Assault assault() {
        // The snapshot expires once it is 3000 ms old, so a bar that stops arriving reads as null
        // within three seconds.
        return assault != null && System.currentTimeMillis() - assault.at < 3000 ? assault : null;
    }

    public static float trail() {
        return trailReactor;
    }

    /**
     * Numbers pass through; anything else is turned to text, trimmed and parsed, so " 3 " gives 3
     * while "3.5" or null gives the fallback.
     */
    private static int num(Object o, int fallback) {
        try {
            return o instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(o instanceof Component c ? c.getString() : o).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String str(Object o) {
        return o instanceof Component c ? c.getString() : String.valueOf(o);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void bar(CustomizeGuiOverlayEvent.BossEventProgress e) {
        Component name = e.getBossEvent().m_18861_();
        if (!(name.m_214077_() instanceof TranslatableContents t)) {
            return;
        }
        String key = t.m_237508_();
        if (!key.startsWith("evsatec.ship.assault.bar") && !key.startsWith("evsatec.ship.raid.bar")) {
            return;
        }
        Object[] args = t.m_237523_();
        GuiGraphics g = e.getGuiGraphics();
        int x = e.getX();
        int y = e.getY();
        long now = System.currentTimeMillis();
        float progress = e.getBossEvent().m_142717_();
        // Vanilla drawing is cancelled and the next bar is placed 25 pixels lower.
        e.setCanceled(true);
        e.setIncrement(25);
        Minecraft mc = Minecraft.m_91087_();
        // A fight key with fewer than seven arguments falls through to the raid layout below;
        // argument 0 is never read.
        if (key.equals("evsatec.ship.assault.bar_fight") && args.length >= 7) {
            Assault prev = assault();
            // Entering a fight from nothing recent or from a warning snaps both values to progress
            // instead of animating from a stale one.
            if (prev == null || !prev.fight()) {
                shownReactor = trailReactor = progress;
            }
            assault = new Assault(true, progress,
                    num(args[1], 0), num(args[2], 0), num(args[3], 0), num(args[4], 0), num(args[5], 0),
                    str(args[6]), now);
            // dt is capped at 0.1 s; at 60 fps dt is about 0.0167, so shown closes about 15% of
            // the gap per frame and trail about 2.6%.
            float dt = lastFrame == 0 ? 0 : Mth.m_14036_((now - lastFrame) / 1000f, 0, 0.1f);
            lastFrame = now;
            shownReactor += (progress - shownReactor) * (1 - (float) Math.exp(-10 * dt));
            if (progress > trailReactor) {
                trailReactor = progress;
            } else {
                trailReactor += (progress - trailReactor) * (1 - (float) Math.exp(-1.6f * dt));
            }
            header(g, x, y, Component.m_237115_("evsatec.ship.hud.frigate"), str(args[6]), 0xFFFF6A55);
            bar(g, x, y + 11, shownReactor, trailReactor, 0xFFE8463A, 0xFFFF8A70);
            int px = x;
            // Pips sit 7 pixels apart and the first shields of them are lit; cannons follow after
            // a further 4-pixel gap.
            for (int i = 0; i < assault.shieldsTotal(); i++, px += 7) {
                pip(g, px, y + 18, i < assault.shields(), 0xFF5AA8FF);
            }
            px += 4;
            for (int j = 0; j < assault.cannonsTotal(); j++, px += 7) {
                pip(g, px, y + 18, j < assault.cannons(), 0xFFFFA53A);
            }
            Component boarders = Component.m_237110_("evsatec.ship.hud.boarders", assault.boarders());
            // The count is right-aligned to the bar's right edge.
            g.m_280614_(mc.f_91062_, boarders,
                    x + 182 - mc.f_91062_.m_92852_(boarders), y + 17, 0xFFBFD0DD, false);
        } else if (key.equals("evsatec.ship.assault.bar_warning")) {
            assault = new Assault(false, 1f, 0, 0, 0, 0, 0, args.length > 0 ? str(args[0]) : "", now);
            header(g, x, y, Component.m_237115_("evsatec.ship.hud.frigate_incoming"), args.length > 0 ? str(args[0]) : "", 0xFFFFC266);
            bar(g, x, y + 11, progress, progress, 0xFFFFA53A, 0xFFFFD58C);
        } else {
            // Raid arguments 0 and 1 fill the title and argument 3 the time; missing ones become
            // "?" or an empty string.
            boolean contested = key.endsWith("contested");
            String atk = args.length > 0 ? str(args[0]) : "?";
            String def = args.length > 1 ? str(args[1]) : "?";
            String time = args.length > 3 ? str(args[3]) : "";
            header(g, x, y, Component.m_237110_("evsatec.ship.hud.raid", atk, def), time,
                    contested ? 0xFFFFC266 : 0xFFFF6A55);
            bar(g, x, y + 11, progress, progress, contested ? 0xFFFFA53A : 0xFFE8463A, 0xFFFFD58C);
            if (contested) {
                g.m_280614_(mc.f_91062_, Component.m_237115_("evsatec.ship.hud.contested"),
                        x, y + 17, 0xFFFFD58C, false);
            }
        }
    }

    private static void header(GuiGraphics g, int x, int y, Component title, String time, int color) {
        Minecraft mc = Minecraft.m_91087_();
        g.m_280614_(mc.f_91062_, title, x, y, color, true);
        // An empty time is not drawn; otherwise it ends at the bar's right edge.
        if (!time.isEmpty()) {
            g.m_280056_(mc.f_91062_, time, x + 182 - mc.f_91062_.m_92895_(time), y, 0xFFE9F2FA, true);
        }
    }

    private static void bar(GuiGraphics g, int x, int y, float value, float trail, int fill, int light) {
        int w = 182;
        g.m_280509_(x - 1, y - 1, x + w + 1, y + 5, 0xC0000000);
        g.m_280509_(x, y, x + w, y + 4, 0xFF1A2128);
        // With trail 0.75 and value 0.5, tv is 137 and v is 91, so pixels 91 to 137 are white.
        int tv = Math.round(w * Mth.m_14036_(trail, 0, 1));
        int v = Math.round(w * Mth.m_14036_(value, 0, 1));
        if (tv > v) {
            g.m_280509_(x + v, y, x + tv, y + 4, 0xFFF4F4F4);
        }
        g.m_280509_(x, y, x + v, y + 4, fill);
        g.m_280509_(x, y, x + v, y + 1, light);
        // Nine dividers at i*182/10: 18, 36, 54 and so on.
        for (int i = 1; i < 10; i++) {
            g.m_280509_(x + i * w / 10, y, x + i * w / 10 + 1, y + 4, 0x55000000);
        }
    }

    private static void pip(GuiGraphics g, int x, int y, boolean on, int color) {
        g.m_280509_(x, y, x + 5, y + 5, 0xC0000000);
        g.m_280509_(x + 1, y + 1, x + 4, y + 4, on ? color : 0xFF2A3036);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        assault = null;
        trailReactor = shownReactor = 1f;
    }
}
