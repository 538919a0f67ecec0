/*
 * Shows help for a failed connection to the configured server, driven by Forge screen and login
 * events that share the static flags below. A ConnectScreen starts an attempt and records whether
 * its host matches the configured server address. A disconnect screen opened while attempting
 * marks the attempt failed, and logging in clears it. While the attempt is failed, official and
 * the connectHelp option is on, each disconnect screen gets a Discord button at init and a drawn
 * help card after each render.
 */
package com.evsatec.client.title;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** When the server rejects a player and it is OUR server, explain in the
 *  disconnect screen how to reach the Discord. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ConnectHelp {

    /**
     * True from the start of an attempt until a disconnect screen opens or the player logs in.
     */
    private static boolean attempting;
    private static boolean official;
    /**
     * Start time of the latest attempt, used for the 5000 ms window in onOpening.
     */
    private static long attemptMs;
    private static boolean failed;

    private ConnectHelp() {}

    /** Marks a connection attempt to the official server. */
    static void attempt(String address) {
        // Sets official without a host check; a ConnectScreen opened within 5000 ms then returns
        // early, so this value stands.
        attempting = true;
        official = true;
        failed = false;
        attemptMs = System.currentTimeMillis();
    }

    private static ClientConfig.TitleMenu cfg() {
        return GalaxyConfig.client().titleMenu;
    }

    /**
     * Lower-cases and trims, dropping a port only when the address has exactly one colon past
     * index 0: " Mc.Host:25565 " gives "mc.host", while "::1" stays whole.
     */
    private static String host(String address) {
        if (address == null) return "";
        String h = address.trim().toLowerCase(Locale.ROOT);
        int c = h.lastIndexOf(':');
        if (c > 0 && h.indexOf(':') == c) h = h.substring(0, c); // strip :port
        return h;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onOpening(ScreenEvent.Opening event) {
        Screen next = event.getNewScreen();
        if (next == null) return;
        if (next instanceof ConnectScreen) {
            // A ConnectScreen we did not just start must not inherit a stale
            // "official" from an older attempt.
            if (attempting && System.currentTimeMillis() - attemptMs < 5000) return;
            ClientConfig.TitleMenu tm = cfg();
            // The server being joined; null leaves official false.
            ServerData sd = Minecraft.m_91087_().m_91089_();
            attempting = true;
            failed = false;
            attemptMs = System.currentTimeMillis();
            // Example: config "mc.host" and target "MC.host:25565" both reduce to "mc.host", so
            // official is true; an empty configured host never matches.
            official = tm != null && sd != null && !host(tm.serverAddress).isEmpty()
                    && host(tm.serverAddress).equals(host(sd.f_105363_));
            return;
        }
        // A disconnect screen with no attempt in progress leaves failed unchanged.
        if (attempting && isDisconnectScreen(next)) {
            failed = true;
            attempting = false;
        }
    }

    /** Joined fine at some point -> this is not a failed attempt anymore. */
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        attempting = false;
        failed = false;
    }

    private static boolean isDisconnectScreen(Screen s) {
        // DisconnectedScreen covers kicks and deny-login; forge's mod-mismatch
        // screen is matched by class name (no hard dep).
        return s instanceof DisconnectedScreen
                || s.getClass().getName().contains("ModMismatch");
    }

    /** Show the page only for a failed attempt against OUR own server. */
    private static boolean show(Screen s) {
        ClientConfig.TitleMenu c = cfg();
        // The screen check keeps the help off every screen except disconnect screens, even while
        // failed stays true.
        return failed && official && c != null && c.connectHelp && isDisconnectScreen(s);
    }

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        Screen s = event.getScreen();
        if (!show(s)) return;
        String url = cfg().discordUrl;
        int w = 150;
        // A 150-wide, 20-high button centred horizontally, 28 px above the bottom edge.
        event.addListener(Button.m_253074_(
                TitleText.get("evsatec.title.connect_help.discord"),
                b -> openDiscord(s, url))
                .m_252987_(s.f_96543_ / 2 - w / 2, s.f_96544_ - 28, w, 20).m_253136_());
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRender(ScreenEvent.Render.Post event) {
        Screen s = event.getScreen();
        if (!show(s)) return;
        GuiGraphics g = event.getGuiGraphics();
        // Width is the screen width minus 20, capped at 360; a 300-wide screen gives w 280 and x
        // 10.
        int w = Math.min(s.f_96543_ - 20, 360);
        int x = (s.f_96543_ - w) / 2;
        int y = 6;
        Component title = TitleText.get("evsatec.title.connect_help.title");
        Component body = TitleText.get("evsatec.title.connect_help.body",
                shortUrl(cfg().discordUrl));
        int bodyH = GalaxyUi.wrappedHeight(body, w - 16);
        // 22 px covers the title row and padding; the body starts at y + 17, leaving 5 px beneath
        // it.
        int h = 22 + bodyH;
        // Push pairs with the pop at the end so the depth offset applies only to this card.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F); // above the vanilla disconnect screen
        GalaxyUi.card(g, x, y, w, h, 0xE0140A10, 0xFFFF7A5A);
        // Two-pixel accent stripe inside the left border.
        g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, 0xFFFF7A5A);
        g.m_280614_(Minecraft.m_91087_().f_91062_, GalaxyUi.bold(title),
                x + 8, y + 5, 0xFFFFD54A, true);
        GalaxyUi.wrapped(g, body, x + 8, y + 17, w - 16, 0xFFE6E6F0);
        g.m_280168_().m_85849_();
    }

    private static String shortUrl(String url) {
        if (url == null) return "";
        return url.replaceFirst("^https?://", "").replaceFirst("/$", "");
    }

    private static void openDiscord(Screen back, String url) {
        Minecraft mc = Minecraft.m_91087_();
        if (url == null || url.isBlank()) return;
        // Either answer returns to the disconnect screen, which still shows the help because
        // failed is unchanged.
        mc.m_91152_(new ConfirmLinkScreen(yes -> {
            if (yes) Util.m_137581_().m_137646_(url);
            mc.m_91152_(back);
        }, url, true));
    }
}
