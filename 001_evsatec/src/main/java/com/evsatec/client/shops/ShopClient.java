/*
 * Keeps the client's copy of the shops the server reports, and routes each server message to the
 * matching screen, an overlay or a chat line. handleNearby replaces the whole shop map and
 * handleUpdate changes one entry; both carry over each shop's cached light so it does not jump
 * back to the default. The tick handler drains the delayed chat queue and refreshes light every 10
 * ticks. Offer, manage and browser messages update an open screen for the same shop, or open a new
 * screen when canOpen allows it. Logging out clears all of this shared static state.
 */
package com.evsatec.client.shops;

import com.evsatec.shops.ShopActionC2S;
import com.evsatec.shops.ShopBrowserS2C;
import com.evsatec.shops.ShopManageS2C;
import com.evsatec.shops.ShopMode;
import com.evsatec.shops.ShopNearbyS2C;
import com.evsatec.shops.ShopNetwork;
import com.evsatec.shops.ShopNoticeS2C;
import com.evsatec.shops.ShopOfferS2C;
import com.evsatec.shops.ShopTradeC2S;
import com.evsatec.shops.ShopUpdateS2C;
import com.evsatec.shops.ShopView;
import com.evsatec.util.Numbers;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Tiendas visibles para este jugador, segun lo que mando el servidor. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShopClient {
    /** Una tienda con todo pre-calculado: posicion renderizable, hitbox, AABB, etc. */
    static final class ClientShop {
        final ShopView view;
        /**
         * The anchor is copied once from the view; box, lightPos and the distance check in
         * updateLights all use it.
         */
        final double ax;
        final double ay;
        final double az;
        final AABB box;
        final BlockPos lightPos;
        final float phase;
        /**
         * Starts at this fixed value until a world reading replaces it; handleNearby and
         * handleUpdate copy it from the previous instance with the same id.
         */
        int light = 15728880;
        /** Idioma con el que se armaron las lineas del holograma. Se rearman al cambiar el idioma. */
        @Nullable private Language linesLanguage;
        /**
         * Parallel arrays rebuilt together by lines(Font), where index i in lines, widths and
         * colors is the same hologram line; all three stay empty until lines is first called.
         */
        FormattedCharSequence[] lines = new FormattedCharSequence[0];
        int[] widths = new int[0];
        int[] colors = new int[0];

        ClientShop(ShopView view) {
            this.view = view;
            ax = view.anchorX();
            ay = view.anchorY();
            az = view.anchorZ();
            // A view with a non-null other gets 1.1 blocks on each side (2.2 across) instead of
            // 0.6 (1.2 across); the height always runs from 1 below the anchor to 1.6 above it.
            double half = view.other == null ? 0.6 : 1.1;
            box = new AABB(ax - half, ay - 1.0, az - half, ax + half, ay + 1.6, az + half);
            lightPos = BlockPos.m_274561_(ax, ay + 0.5, az);
            // Spreads shops by id, for example id 10 gives 470 % 360 = 110.
            phase = view.id * 47 % 360;
        }

        /** Lo que se escribe arriba del item: la oferta, el stock y el dueno. */
        void lines(Font font) {
            net.minecraft.locale.Language lang = net.minecraft.locale.Language.m_128107_();
            // The lines are rebuilt only when the language object differs from the one used last
            // time, so this can be called every frame; linesLanguage starts null, so the first
            // call always builds.
            if (lang == linesLanguage) {
                return;
            }
            linesLanguage = lang;
            ShopView v = view;
            boolean buys = ShopMode.buys(v.mode);
            java.util.List<Component> text = new java.util.ArrayList<>(3);
            java.util.List<Integer> color = new java.util.ArrayList<>(3);
            text.add(Component.m_237110_(buys ? "evsatec.shops.holo.buy"
                    : "evsatec.shops.holo.sell", v.amount, Numbers.full(v.price)));
            color.add(0xFFFFD54A);
            if (buys) {
                // A buying shop shows how much it still wants while capacity covers at least one
                // lot (amount 16, capacity 40 passes); otherwise buyIssue 1 picks the no-funds
                // text and any other value the full text.
                if (v.capacity >= v.amount) {
                    text.add(Component.m_237110_("evsatec.shops.holo.wants", Numbers.full(v.capacity)));
                    color.add(0xFF7FE0FF);
                } else {
                    text.add(Component.m_237115_(v.buyIssue == 1 ? "evsatec.shops.holo.no_fund"
                            : "evsatec.shops.holo.full"));
                    color.add(0xFFFF6A6A);
                }
            } else if (v.stock < 0) {
                text.add(Component.m_237113_("..."));
                color.add(0xFFB0B0C0);
            } else if (v.stock >= v.amount) {
                text.add(Component.m_237110_("evsatec.shops.holo.stock", Numbers.full(v.stock)));
                color.add(0xFF7CFC72);
            } else {
                text.add(Component.m_237115_("evsatec.shops.holo.out"));
                color.add(0xFFFF6A6A);
            }
            // The owner line is added only for a non-empty owner, so a hologram has two or three
            // lines.
            if (!v.owner.isEmpty()) {
                text.add(Component.m_237110_("evsatec.shops.holo.owner", v.owner));
                color.add(0xFFB8B8C8);
            }
            // Widths are measured with the given font here and are not measured again until the
            // language changes.
            int n = text.size();
            lines = new FormattedCharSequence[n];
            widths = new int[n];
            colors = new int[n];
            for (int i = 0; i < n; i++) {
                lines[i] = text.get(i).m_7532_();
                widths[i] = font.m_92724_(lines[i]);
                colors[i] = color.get(i);
            }
        }
    }

    /** Dimension de las tiendas recibidas del servidor. */
    private static String dimension = "";
    /**
     * Keyed by shop id and read by shops() and view(id).
     */
    private static final Int2ObjectOpenHashMap<ClientShop> SHOPS = new Int2ObjectOpenHashMap<>();
    /**
     * Gathers the entries of one browser listing across its parts; cleared when part 0 arrives and
     * again after the last part is handed off.
     */
    private static final List<ShopBrowserS2C.Entry> BROWSER = new ArrayList<>();
    private static int browserTotal;
    /**
     * Advances only while shops exist and paces updateLights.
     */
    private static int ticks;

    private ShopClient() {
    }

    static java.util.Collection<ClientShop> shops() {
        return SHOPS.values();
    }

    /** Si la dimension del mundo coincide con la de las tiendas recibidas. */
    static boolean sameDimension(net.minecraft.world.level.Level level) {
        // The world's dimension key, as a string, is compared with the dimension of the last
        // nearby message.
        return level.m_46472_().m_135782_().toString().equals(dimension);
    }

    @Nullable
    static ShopView view(int id) {
        ClientShop s = SHOPS.get(id);
        return s == null ? null : s.view;
    }

    public static void handleNearby(ShopNearbyS2C msg) {
        // The old map is copied before clearing, so shops still in the list keep their last light
        // while shops missing from it are dropped; lights are then read once straight away.
        Int2ObjectOpenHashMap<ClientShop> old = new Int2ObjectOpenHashMap<>(SHOPS);
        dimension = msg.dimension;
        SHOPS.clear();
        for (ShopView v : msg.shops) {
            ClientShop s = new ClientShop(v);
            ClientShop before = old.get(v.id);
            if (before != null) {
                s.light = before.light;
            }
            SHOPS.put(v.id, s);
        }
        updateLights();
    }

    public static void handleUpdate(ShopUpdateS2C msg) {
        // Updates for another dimension are ignored because the map holds only the stored
        // dimension's shops.
        if (!msg.dimension.equals(dimension)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A null view means removal, and an open confirm screen for that shop is told about it.
        if (msg.view == null) {
            SHOPS.remove(msg.id);
            if (mc.f_91080_ instanceof ShopConfirmScreen s && s.shopId() == msg.id) {
                s.onShopRemoved();
            }
            return;
        }
        ClientShop s = new ClientShop(msg.view);
        // put returns the entry being replaced, whose light is kept; a shop not seen before reads
        // its light at once when a world exists.
        ClientShop before = SHOPS.put(msg.id, s);
        if (before != null) {
            s.light = before.light;
        } else if (mc.f_91073_ != null) {
            s.light = LevelRenderer.m_109541_(mc.f_91073_, s.lightPos);
        }
        if (mc.f_91080_ instanceof ShopConfirmScreen cs && cs.shopId() == msg.id) {
            cs.onShopChanged(msg.view);
        }
    }

    public static void handleOffer(ShopOfferS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // An open confirm screen for the same shop is updated in place; a screen for another shop
        // counts as a shop screen in canOpen and is replaced.
        if (mc.f_91080_ instanceof ShopConfirmScreen s && s.shopId() == msg.shopId) {
            s.update(msg);
        } else if (canOpen(mc.f_91080_)) {
            mc.m_91152_(new ShopConfirmScreen(msg));
        }
    }

    public static void handleManage(ShopManageS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ShopManageScreen s && s.shopId() == msg.shopId) {
            s.update(msg);
        } else if (canOpen(mc.f_91080_)) {
            mc.m_91152_(new ShopManageScreen(msg));
        }
    }

    public static void handleBrowser(ShopBrowserS2C msg) {
        // A part of 0 or below starts a new listing; with parts 3, parts 0 and 1 only buffer and
        // part 2 delivers everything.
        if (msg.part <= 0) {
            BROWSER.clear();
        }
        BROWSER.addAll(msg.entries);
        browserTotal = msg.total;
        if (msg.part < msg.parts - 1) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The buffer is copied before it is cleared, so the screen gets its own list.
        List<ShopBrowserS2C.Entry> list = new ArrayList<>(BROWSER);
        BROWSER.clear();
        // Any open browser screen takes the list, whatever it showed before.
        if (mc.f_91080_ instanceof ShopBrowserScreen s) {
            s.setEntries(list, browserTotal);
        } else if (canOpen(mc.f_91080_)) {
            mc.m_91152_(new ShopBrowserScreen(list, browserTotal));
        }
    }

    /** Lo que la pantalla abierta acepta mostrar inline como notice. */
    interface NoticeTarget {
        void showNotice(Component text, boolean good);
    }

    /**
     * The checks run in order: chat messages, then closing a confirm or manage screen with an
     * overlay, then inline display on a NoticeTarget screen, and otherwise an overlay.
     */
    public static void handleNotice(ShopNoticeS2C msg) {
        if (msg.chat) {
            chat(msg.text);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Screen screen = mc.f_91080_;
        boolean shopScreen = screen instanceof ShopConfirmScreen || screen instanceof ShopManageScreen;
        if (msg.close && shopScreen) {
            mc.m_91152_(null);
            overlay(msg.text, msg.good);
            return;
        }
        if (screen instanceof NoticeTarget t) {
            t.showNotice(msg.text, msg.good);
            return;
        }
        overlay(msg.text, msg.good);
    }

    static void overlay(Component text, boolean good) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91065_ == null) {
            return;
        }
        MutableComponent c = ShopUiText.localize(text).m_6881_();
        // A null from this style check gets green 0x7CFC72 for good or red 0xFF6A6A for bad;
        // otherwise the text keeps its own style.
        if (c.m_7383_().m_131135_() == null) {
            c.m_130938_(s -> s.m_178520_(good ? 0x7CFC72 : 0xFF6A6A));
        }
        mc.f_91065_.m_93063_(c, false);
    }

    /** Mensaje de chat pendiente mientras llega el nombre del otro jugador. */
    private record PendingChat(Component text, long deadline) {
    }

    /**
     * Kept in arrival order; flushChat only takes from the head, so lines keep their order.
     */
    private static final java.util.ArrayDeque<PendingChat> CHAT = new java.util.ArrayDeque<>();
    /** Cuanto se espera, como maximo, a que el nombre este listo. */
    private static final long CHAT_WAIT_MS = 3_000;

    /** Chat del canal: si la linea tiene texto de un jugador que aun no esta listo, o ya hay lineas en espera, se
     * mantiene en espera unos segundos para que salga en orden y con el nombre.*/
    static void chat(Component text) {
        // A line goes straight out only when nothing is waiting and it has no player text or that
        // text is ready; otherwise it is queued behind earlier lines.
        if (CHAT.isEmpty() && (!ShopUiText.hasPlayerText(text) || ShopUiText.playerTextReady(text))) {
            addChat(text);
            return;
        }
        ShopUiText.playerTextReady(text);
        // Past 64 waiting lines everything is flushed before adding, so the queue never holds more
        // than 65.
        if (CHAT.size() > 64) {
            flushChat(true);
        }
        CHAT.add(new PendingChat(text, System.currentTimeMillis() + CHAT_WAIT_MS));
    }

    /** Muestra en orden los mensajes en espera ya listos o vencidos (o todos). */
    private static void flushChat(boolean all) {
        long now = System.currentTimeMillis();
        while (!CHAT.isEmpty()) {
            PendingChat p = CHAT.peek();
            // Stops at the first line that is neither ready nor past its deadline, so ready lines
            // behind it also wait and order is kept.
            if (!all && now < p.deadline() && !ShopUiText.playerTextReady(p.text())) {
                break;
            }
            CHAT.poll();
            addChat(p.text());
        }
    }

    private static void addChat(Component text) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91065_ != null) {
            mc.f_91065_.m_93076_().m_93785_(ShopUiText.localize(text));
        }
    }

    /** Solo reemplazamos pantallas del tienda o del chat; jamas machacamos otra ventana del cliente */
    private static boolean canOpen(@Nullable Screen current) {
        return current == null
                || current instanceof ChatScreen
                || current instanceof ShopConfirmScreen
                || current instanceof ShopManageScreen
                || current instanceof ShopBrowserScreen;
    }

    static void trade(int shopId, int lots, long price, int amount, byte mode) {
        // Only sends the request; results come back through the handlers above.
        ShopNetwork.sendToServer(new ShopTradeC2S(shopId, lots, price, amount, mode));
    }

    static void action(byte action, int shopId, long value) {
        ShopNetwork.sendToServer(new ShopActionC2S(action, shopId, value));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the end phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!CHAT.isEmpty()) {
            flushChat(false);
        }
        if (SHOPS.isEmpty()) {
            return;
        }
        // Light is re-read every tenth tick that has shops present.
        if (++ticks % 10 == 0) {
            updateLights();
        }
    }

    /** Re-lee la luz del mundo en las tiendas cercanas cuyo chunk esta cargado. */
    private static void updateLights() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !sameDimension(mc.f_91073_)) {
            return;
        }
        // Squared distances avoid a square root: renderDistance 16 gives 20 blocks, so 400.
        double max = ShopClientConfig.get().renderDistance + 4;
        double max2 = max * max;
        for (ClientShop s : SHOPS.values()) {
            if (mc.f_91074_.m_20275_(s.ax, s.ay, s.az) > max2) {
                continue;
            }
            // Shops in unloaded chunks keep their previous light value.
            if (mc.f_91073_.m_46749_(s.lightPos)) {
                s.light = LevelRenderer.m_109541_(mc.f_91073_, s.lightPos);
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears everything so nothing from the previous server is shown after reconnecting.
        SHOPS.clear();
        BROWSER.clear();
        CHAT.clear();
        dimension = "";
        browserTotal = 0;
    }
}
