package com.evsatec.client.pwarps;

import com.evsatec.client.translate.PlayerText;
import com.evsatec.pwarps.WarpActionC2S;
import com.evsatec.pwarps.WarpListS2C;
import com.evsatec.pwarps.WarpMenuS2C;
import com.evsatec.pwarps.WarpNetwork;
import com.evsatec.pwarps.WarpNoticeS2C;
import com.evsatec.pwarps.WarpWarmupS2C;
import com.evsatec.util.Numbers;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client end of the player warps: state, senders, and the open-the-menu hotkey.
 * Menu data comes down as a {@link WarpMenuS2C} snapshot.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class WarpClient {

    /** Opens the warp menu. */
    public static final KeyMapping KEY = new KeyMapping(
        "key.evsatec.pwarps", KeyConflictContext.IN_GAME, InputConstants.f_84822_, "key.categories.evsatec");

    @Nullable private static WarpMenuS2C menu;
    private static int version;
    private static long menuAt;

    /**
     * Favourites toggled by the client, overlaid on the snapshot so the toggle
     * shows up immediately instead of waiting for the next menu. Cleared whenever
     * a new menu arrives, since that snapshot carries the server's state.
     */
    private static final Map<Integer, Boolean> FAVORITES = new HashMap<>();

    private WarpClient() {
    }

    @Nullable
    static WarpMenuS2C menu() {
        return menu;
    }

    static int version() {
        return version;
    }

    static long menuAt() {
        return menuAt;
    }

    /** Favourite state, counting the action just sent but unconfirmed. */
    static boolean favorite(int warpId, boolean server) {
        Boolean local = FAVORITES.get(warpId);
        return local != null ? local : server;
    }

    /** Cooldown left on the client, ticking down since the last snapshot. */
    static int cooldownLeft() {
        WarpMenuS2C m = menu;
        if (m == null || m.cooldownLeft <= 0) {
            return 0;
        }
        long passed = (System.currentTimeMillis() - menuAt) / 1000L;
        return (int) Math.max(0L, m.cooldownLeft - passed);
    }

    // ===== received ===============================================================

    public static void handleMenu(WarpMenuS2C msg) {
        menu = msg;
        menuAt = System.currentTimeMillis();
        version++;
        FAVORITES.clear();
        Minecraft mc = Minecraft.m_91087_();
        if (!msg.has(1) || mc.f_91080_ instanceof WarpMenuScreen || mc.f_91080_ instanceof WarpEditScreen) {
            return;
        }
        // Flag 1 asks for the menu to be opened when no warp screen is showing.
        mc.m_91152_(new WarpMenuScreen());
    }

    public static void handleNotice(WarpNoticeS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Notices aimed at the open screen (where == 0) go into that screen instead
        // of being lost behind it.
        if (msg.where == 0 && mc.f_91080_ instanceof NoticeTarget target) {
            target.onNotice(msg.ok, () -> text(msg));
            return;
        }
        // Player-written arguments are translated before the message is shown.
        WarpUi.whenTranslated(playerTexts(msg), () -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player == null) {
                return;
            }
            boolean bar = msg.where == 2;
            ChatFormatting color = !msg.ok ? ChatFormatting.RED
                : bar ? ChatFormatting.AQUA
                : ChatFormatting.GREEN;
            player.m_5661_(text(msg).m_130940_(color), bar);
        });
    }

    /** The arguments that are a player's own words, not a translation key. */
    private static List<String> playerTexts(WarpNoticeS2C msg) {
        List<String> out = new ArrayList<>();
        for (String arg : msg.args) {
            if (arg.startsWith("\u0003")) {
                out.add(arg.substring(1));
            }
        }
        return out;
    }

    public static void handleList(WarpListS2C msg) {
        // Names and descriptions of foreign warps are players' own words.
        List<String> texts = new ArrayList<>();
        for (WarpListS2C.Line l : msg.lines) {
            if (l.foreign()) {
                texts.add(l.name());
                if (!l.desc().isEmpty()) {
                    texts.add(l.desc());
                }
            }
        }
        WarpUi.whenTranslated(texts, () -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player == null) {
                return;
            }
            // Each warp is a link: the click runs its command, the hover shows details.
            for (WarpListS2C.Line l : msg.lines) {
                player.m_5661_(listLine(l, msg.admin), false);
            }
        });
    }

    private static MutableComponent listLine(WarpListS2C.Line l, boolean admin) {
        String name = l.foreign() ? PlayerText.of(l.name()) : l.name();
        String desc = l.foreign() ? PlayerText.of(l.desc()) : l.desc();

        // The hover is the warp at a glance: name, who made it, category, description.
        MutableComponent hover = Component.m_237113_(name).m_130940_(ChatFormatting.GOLD)
            .m_7220_(Component.m_237113_("\n"))
            .m_7220_(Component.m_237110_("evsatec.pwarps.cmd.by", l.ownerName()).m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_("\n"))
            .m_7220_(WarpUi.category(l.category()).m_130940_(ChatFormatting.AQUA));
        if (!desc.isEmpty()) {
            hover.m_7220_(Component.m_237113_("\n" + desc).m_130940_(ChatFormatting.WHITE));
        }
        hover.m_7220_(Component.m_237113_("\n"))
            .m_7220_(Component.m_237115_("evsatec.pwarps.cmd.click_go").m_130940_(ChatFormatting.GREEN));

        // The warp name IS the button.
        MutableComponent link = Component.m_237113_(name).m_130938_(st -> st
            .m_131140_(ChatFormatting.AQUA)
            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, l.command()))
            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hover)));

        MutableComponent line = admin
            ? Component.m_237113_(l.ownerName() + ": ").m_130940_(ChatFormatting.GRAY)
            : Component.m_237119_();
        line.m_7220_(Component.m_237113_("• ").m_130940_(ChatFormatting.DARK_GRAY)).m_7220_(link);
        line.m_7220_(Component.m_237113_(" — ").m_130940_(ChatFormatting.DARK_GRAY));
        line.m_7220_(WarpUi.place(l.dimension(), l.planet()).m_130940_(ChatFormatting.GRAY));
        // The server decides whether coordinates are shown.
        if (l.coords()) {
            line.m_7220_(Component.m_237113_(" (" + l.x() + " " + l.y() + " " + l.z() + ")")
                .m_130940_(ChatFormatting.DARK_GRAY));
        }
        // Visit count, and the price when there is one.
        line.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY));
        line.m_7220_(Component.m_237110_("evsatec.pwarps.cmd.visits", Numbers.full(l.visits()))
            .m_130940_(ChatFormatting.GRAY));
        if (l.price() > 0) {
            line.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY));
            line.m_7220_(Component.m_237110_("evsatec.pwarps.cmd.price", Numbers.full(l.price()))
                .m_130940_(ChatFormatting.YELLOW));
        }
        if (!l.isPublic()) {
            line.m_7220_(Component.m_237113_(" ").m_7220_(Component.m_237115_("evsatec.pwarps.cmd.private"))
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // [x] prefills the delete command in the chat box.
        if (admin) {
            String cmd = "/pwarp admin delete " + l.ownerName() + " " + l.name();
            line.m_7220_(Component.m_237113_(" [✖]").m_130938_(st -> st
                .m_131140_(ChatFormatting.RED)
                .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, cmd))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                    Component.m_237115_("evsatec.pwarps.admin.delete_hover")))));
        }
        return line;
    }

    public static void handleWarmup(WarpWarmupS2C msg) {
        WarpHud.onWarmup(msg);
    }

    /** Rebuild a server-sent message from its key + typed (marker-prefixed) args. */
    static MutableComponent text(WarpNoticeS2C msg) {
        Object[] args = new Object[msg.args.length];
        for (int i = 0; i < args.length; i++) {
            String arg = msg.args[i];
            if (arg.startsWith("\u0002")) {
                // A lang key the server sent as a name — translate it here, in the
                // viewer's own language.
                args[i] = Component.m_237115_(arg.substring(1));
            } else if (arg.startsWith("\u0001")) {
                args[i] = WarpUi.number(arg.substring(1));
            } else if (arg.startsWith("\u0003")) {
                // A player's own words.
                args[i] = PlayerText.of(arg.substring(1));
            } else {
                args[i] = arg;
            }
        }
        return Component.m_237110_(msg.key, args);
    }

    // ===== senders ================================================================

    static void send(WarpActionC2S msg) {
        // Without a connection there is nothing to send to.
        if (Minecraft.m_91087_().m_91403_() == null) {
            return;
        }
        WarpNetwork.sendToServer(msg);
    }

    static void requestMenu() {
        send(WarpActionC2S.simple((byte) 0, 0, 0L));
    }

    static void setFavorite(int warpId, boolean fav) {
        FAVORITES.put(warpId, fav);
        send(WarpActionC2S.simple((byte) 2, warpId, fav ? 1L : 0L));
    }

    static void teleport(int warpId, long cost) {
        send(WarpActionC2S.simple((byte) 1, warpId, cost));
    }

    static void cancelTravel() {
        send(WarpActionC2S.simple((byte) 7, 0, 0L));
    }

    static void openMenu() {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new WarpMenuScreen());
        requestMenu();
    }

    // ===== events =================================================================

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        while (KEY.m_90859_()) {
            // During a warm-up the key cancels the trip instead of opening the menu.
            if (WarpHud.active()) {
                cancelTravel();
            } else if (mc.f_91080_ == null) {
                openMenu();
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        menu = null;
        version++;
        FAVORITES.clear();
        WarpHud.clear();
    }

    /**
     * A screen that can receive a server notice instead of losing it behind the
     * screen it came from.
     */
    interface NoticeTarget {
        void onNotice(boolean ok, Supplier<Component> text);
    }
}
