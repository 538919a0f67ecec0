package com.evsatec.client.notify;

import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.events.EventClient;
import com.evsatec.client.events.MainMenu;
import com.evsatec.client.space.SpaceInput;
import com.evsatec.notify.Notice;
import com.evsatec.notify.NoticeS2C;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Cliente de notificaciones: cola + ventanas HUD, historial (cap 30), sonidos
 * por categoría, ejecución del action y handlers propios vía {@link #registerAction}.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class NotifyClient {

    public static final KeyMapping OPEN_KEY = new KeyMapping("key.evsatec.open_notice",
            KeyConflictContext.IN_GAME, InputConstants.f_84822_, "key.categories.evsatec");

    public static final int MAX_HISTORY = 30;
    private static final int MAX_QUEUE = 8; // cola acotada: evita popups tardíos de ráfagas viejas
    /**
     * A popup shows for IN_MS + duration, then fades for OUT_MS. With seconds=5 it is removed
     * about 5660 ms after it starts.
     */
    static final long IN_MS = 340L;
    static final long OUT_MS = 320L;
    /**
     * Keeps the popup's action reachable this long after the popup starts leaving.
     */
    private static final long ACTION_GRACE_MS = 4000L;

    /** Entrada del historial (más nuevos primero). */
    public record Entry(Notice notice, long at) {
    }

    /** Ventana en pantalla. */
    static final class Popup {
        final Notice notice;
        final long start;
        final long duration;
        final int color;
        final ItemStack icon;
        final Component hint; // pista de tecla si tiene action
        float y = Float.NaN; // sin posición todavía
        boolean leaving;
        long leaveAt;
        // cache de word-wrap
        List<FormattedCharSequence> lines;
        int linesWidth = -1;
        Component linesSource;

        Popup(Notice notice, long start) {
            this.notice = notice;
            this.start = start;
            // Seconds are clamped to 2..20, e.g. 0 gives 2000 ms and 45 gives 20000 ms.
            this.duration = Math.max(2, Math.min(20, notice.seconds())) * 1000L;
            this.color = NoticeLook.orElse(notice.color(), NoticeLook.categoryColor(notice.category()));
            this.icon = NoticeLook.stack(notice.icon(), NoticeLook.categoryIcon(notice.category()));
            // A null hint means no key prompt, and the tick records no recent action for this
            // popup.
            this.hint = notice.action() == null || notice.action().isEmpty()
                    ? null : NotifyClient.hintFor(notice.action());
        }
    }

    static final List<Popup> SHOWN = new ArrayList<>();
    private static final ArrayDeque<Notice> QUEUE = new ArrayDeque<>();
    private static final ArrayDeque<Entry> HISTORY = new ArrayDeque<>();
    private static final Map<String, Consumer<String>> ACTIONS = new LinkedHashMap<>();

    private static int unread;
    private static int version; // sube al cambiar el historial

    // acción reciente para la tecla de abrir (vigente hasta un rato después de la ventana)
    private static String recentAction = "";
    private static long recentActionUntil;

    // último toque de la tecla del mapa fuera de pantallas
    private static long mapKeyAt;
    private static final long HOTKEY_MS = 600L; // vigencia del toque de la tecla del mapa

    private NotifyClient() {
    }

    /** Entra un aviso: al historial y, si popup y configurado, a la cola. */
    public static void handle(NoticeS2C msg) {
        if (msg == null || msg.notice == null) {
            return;
        }
        // Every notice reaches the history, even when popups are disabled or the notice asks for
        // none.
        HISTORY.addFirst(new Entry(msg.notice, msg.at));
        while (HISTORY.size() > MAX_HISTORY) {
            HISTORY.pollLast();
        }
        unread = Math.min(99, unread + 1);
        // Bumped on every history change, so callers can tell when a history() copy is stale.
        version++;

        if (msg.popup && NotifyClientConfig.get().enabled) {
            QUEUE.addLast(msg.notice);
            // When the queue is full, the oldest queued notice is dropped rather than the new one.
            // Dropped notices never play a sound.
            while (QUEUE.size() > MAX_QUEUE) {
                QUEUE.pollFirst();
            }
        }
    }

    public static List<Entry> history() {
        // Returns a copy, newest first, so callers can't alter the history through it.
        return new ArrayList<>(HISTORY);
    }

    public static int unread() {
        return unread;
    }

    public static void markRead() {
        unread = 0;
    }

    public static int version() {
        return version;
    }

    /** Registra un handler propio para los action con prefijo dado (p.ej. "macro"). */
    public static void registerAction(String prefix, Consumer<String> handler) {
        if (prefix != null && handler != null) {
            // Prefixes are stored lowercased. Registering the same prefix again replaces the
            // earlier handler.
            ACTIONS.put(prefix.toLowerCase(Locale.ROOT), handler);
        }
    }

    /** Consume la acción reciente solo si la tecla del mapa se apretó en los últimos {@code HOTKEY_MS}. */
    public static String takeRecentActionFromHotkey() {
        // While mapKeyAt is still 0, this always returns "".
        if (System.currentTimeMillis() - mapKeyAt > HOTKEY_MS) {
            return "";
        }
        // Reset so that one press consumes the action at most once.
        mapKeyAt = 0;
        return takeRecentAction();
    }

    /** Consume la acción reciente si sigue vigente; si no, la descarta y devuelve "". */
    public static String takeRecentAction() {
        String a = recentAction;
        // One-shot: the action is cleared whether or not it was still valid.
        if (a.isEmpty() || System.currentTimeMillis() > recentActionUntil) {
            recentAction = "";
            return "";
        }
        recentAction = "";
        return a;
    }

    /** Ejecuta un action ("prefijo" o "prefijo:argumento"). */
    public static void runAction(String action) {
        if (action == null || action.isEmpty()) {
            return;
        }
        int colon = action.indexOf(':');
        // Splits at the first colon only, so "events:a:b" gives prefix "events" and argument
        // "a:b". Only the prefix is lowercased.
        String prefix = (colon >= 0 ? action.substring(0, colon) : action).toLowerCase(Locale.ROOT);
        String arg = colon >= 0 ? action.substring(colon + 1) : "";
        // Registered handlers take precedence over the built-in prefixes, including "warps" and
        // "shops".
        Consumer<String> custom = ACTIONS.get(prefix);
        if (custom != null) {
            custom.accept(arg);
            return;
        }
        switch (prefix) {
            case "warps" -> MainMenu.openWarps();
            case "shops" -> MainMenu.openShops();
            default -> MainMenu.openEvents(arg); // events y cualquier prefijo nativo
        }
    }

    private static @Nullable Component hintFor(String action) {
        String prefix = (action.contains(":") ? action.substring(0, action.indexOf(':')) : action)
                .toLowerCase(Locale.ROOT);
        // Here built-in prefixes are checked before registered ones, the reverse of runAction.
        // Unregistered unknown prefixes get no hint.
        String word = switch (prefix) {
            case "events" -> "events";
            case "warps" -> "warps";
            case "shops" -> "shops";
            default -> ACTIONS.containsKey(prefix) ? (prefix.equals("mining") ? "mining" : "open") : null;
        };
        if (word == null) {
            return null;
        }
        // sin tecla propia asignada se muestra la del mapa
        KeyMapping key = OPEN_KEY.m_90862_() ? SpaceInput.MAP : OPEN_KEY;
        return Component.m_237110_("evsatec.notify.hint." + word, new Object[]{key.m_90863_()});
    }

    /** Promueve de la cola a los slots libres (según el alto de la ventana) y retira las vencidas. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // While mc.f_91074_ is null nothing advances, so queued notices wait.
        if (mc.f_91074_ == null) {
            return;
        }
        long now = System.currentTimeMillis();
        NotifyClientConfig.Data cfg = NotifyClientConfig.get();

        // dismiss por duración
        Iterator<Popup> it = SHOWN.iterator();
        while (it.hasNext()) {
            Popup p = it.next();
            // leaveAt is set to now, so a popup is never marked and removed in the same pass.
            if (!p.leaving && now >= p.start + IN_MS + p.duration) {
                p.leaving = true;
                p.leaveAt = now;
            }
            if (p.leaving && now - p.leaveAt > OUT_MS) {
                it.remove();
            }
        }

        // promoción de la cola: el cap se achica solo si no caben
        int max = cfg.maxOnScreen;
        int sh = mc.m_91268_().m_85446_();
        // The height from m_85446_ overrides the configured cap: below 240 only one popup, below
        // 320 at most two.
        if (sh < 240) {
            max = 1;
        } else if (sh < 320) {
            max = Math.min(max, 2);
        }
        int active = 0;
        // Leaving popups don't count, so a new one can enter while another fades out.
        for (Popup p : SHOWN) {
            if (!p.leaving) {
                active++;
            }
        }
        while (!QUEUE.isEmpty() && active < max) {
            Notice n = QUEUE.pollFirst();
            Popup p = new Popup(n, now);
            SHOWN.add(0, p); // nuevo al principio
            active++;
            if (p.hint != null) {
                // The last promoted popup with a hint replaces any earlier recent action. Popups
                // without a hint leave it untouched.
                recentAction = n.action();
                recentActionUntil = now + IN_MS + p.duration + ACTION_GRACE_MS;
            }
            // Sound plays on promotion, not on arrival.
            if (n.sound() && NotifyClientConfig.sound(n.category())) {
                playSound(mc, n.category(), cfg.volume);
            }
        }

        // tecla de abrir: la action reciente si sigue vigente; si no, la última del historial o el menú de eventos
        while (OPEN_KEY.m_90859_()) {
            // While mc.f_91080_ is set, presses are skipped rather than kept for later.
            if (mc.f_91080_ != null) {
                continue;
            }
            String a = takeRecentAction();
            if (a.isEmpty()) {
                // sin aviso nuevo: el último con acción del historial
                for (Entry e : HISTORY) {
                    if (e.notice().action() != null && !e.notice().action().isEmpty()) {
                        a = e.notice().action();
                        break;
                    }
                }
            }
            if (!a.isEmpty()) {
                runAction(a);
            } else {
                MainMenu.openEvents("");
            }
        }
    }

    private static void playSound(Minecraft mc, String category, float volume) {
        if (volume <= 0f) {
            return;
        }
        SoundEvent ev;
        float pitch;
        // Null and unrecognized categories, including "system", use the default sound.
        switch (category == null ? "" : category.toLowerCase(Locale.ROOT)) {
            case "shop", "zeni" -> {
                ev = SoundEvents.f_11871_;
                pitch = 1.4F;
            }
            case "warp" -> {
                ev = SoundEvents.f_144243_;
                pitch = 1.2F;
            }
            case "mining" -> {
                ev = SoundEvents.f_144052_;
                pitch = 1.1F;
            }
            case "event" -> {
                ev = (SoundEvent) SoundEvents.f_12210_.m_203334_();
                pitch = 1.25F;
            }
            default -> {
                ev = (SoundEvent) SoundEvents.f_12211_.m_203334_();
                pitch = 1.5F;
            }
        }
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ev, pitch, volume));
    }

    /** Anota cuándo se apretó la tecla del mapa en juego (sin pantalla abierta). */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        if (ShipControls.active()) {
            return; // con los controles de nave activos no se anota nada
        }
        if (event.getAction() != 1) { // solo pulsación
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.f_91074_ == null) {
            return;
        }
        if (SpaceInput.MAP.m_90832_(event.getKey(), event.getScanCode())) {
            // takeRecentActionFromHotkey compares this time against HOTKEY_MS.
            mapKeyAt = System.currentTimeMillis();
        }
    }

    /** Pasa al HUD la altura de las barras de jefe. */
    @SubscribeEvent
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // Canceled boss bars don't report their height.
        if (!event.isCanceled()) {
            NotifyHud.bossBar(event.getY());
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // All state is dropped so nothing from one connection shows on the next. The version bump
        // makes history views refresh.
        SHOWN.clear();
        QUEUE.clear();
        HISTORY.clear();
        unread = 0;
        version++;
        recentAction = "";
        EventClient.clear();
    }
}
