/*
 * Sorts client chat messages into tabs (General, guild and one per private conversation) by
 * reading an invisible hover marker on each message, and rewrites the contents of the chat's own
 * message list to show only the active tab. Client tick and GUI render both call scan, which
 * classifies messages newer than lastHead, counts unread ones and, while a view is applied,
 * records them in MASTER and drops the ones the active tab hides. apply snapshots the full history
 * into MASTER once and then fills the live list with a filtered copy; restore puts MASTER back,
 * plus any late unclassified messages. Clicks are matched against rectangles that the chat screen
 * render stores in HITS, and text typed in a guild or DM tab is sent as a command instead. All
 * state is static and shared across these handlers.
 */
package com.evsatec.client.social;

import com.evsatec.EvsaTec;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.social.SocialStateS2C;
import com.evsatec.util.GalaxyColors;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Pestañas del chat de la social: una fila arriba de la caja del chat con
 * "General", la del gremio (cuando tienes gremio) y una pestaña por cada
 * conversación privada.
 *
 * <p>Cada mensaje se clasifica por un marcador invisible que viaja en su hover.
 * La vista de una pestaña se arma quitando {@code GuiMessage} de la lista del chat
 * vanilla, y el historial completo se devuelve al volver a la vista normal.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ChatTabs {
    /**
     * GENERAL is both the General tab key and the kind kindOf returns for unmarked messages, so
     * scan and kind test raw.isEmpty() to recognise general messages.
     */
    static final String GENERAL = "";
    static final String GUILD = "@guild";

    /** Tope del historial guardado mientras hay una vista filtrada. */
    private static final int MAX_HISTORY = 100;

    /**
     * Height in pixels of every tab card and of its click rectangle.
     */
    private static final int TAB_H = 12;

    /**
     * For DM tabs the key is the lowercased peer name, while label keeps the spelling of the
     * latest message and is the name onSend puts in the msg command.
     */
    private static final class Tab {
        final String key;
        String label;
        int unread;
        Tab(String key, String label) { this.key = key; this.label = label; }
    }

    /**
     * A clickable rectangle recorded while drawing; close marks the × area, so onMouse closes the
     * tab instead of selecting it.
     */
    private record TabHit(int x, int y, int w, int h, String key, boolean close) {}

    /**
     * Oldest first; dm keeps at most 8 entries by dropping from the front.
     */
    private static final List<Tab> DMS = new ArrayList<>();
    private static final Tab GENERAL_TAB = new Tab(GENERAL, "");
    private static final Tab GUILD_TAB = new Tab(GUILD, "");

    /**
     * Key of the selected tab, compared directly against message kinds in shows.
     */
    private static String active = GENERAL;

    /** true mientras el chat vanilla muestra solo la pestaña activa. */
    private static boolean viewApplied;
    /** Historial completo mientras hay un subconjunto visible. */
    private static final List<GuiMessage> MASTER = new ArrayList<>();
    /** El mensaje que estaba más arriba la última vez que miramos el chat. */
    @Nullable
    private static GuiMessage lastHead;
    /** Tipo de cada mensaje ya visto: "" = general, "@guild", o un nombre (conversación). */
    private static final Map<GuiMessage, String> KIND = new IdentityHashMap<>();

    /**
     * Rebuilt on every chat screen render, so onMouse only sees the rectangles from the last drawn
     * frame.
     */
    private static final List<TabHit> HITS = new ArrayList<>();

    /**
     * Found by resolve from field shapes rather than by name; scrollField stays null when it
     * cannot be identified.
     */
    private static Field allField;
    private static Field scrollField;
    /**
     * resolved makes the reflection search run once; reset does not clear broken, so a failure
     * keeps the tabs off for the rest of the session.
     */
    private static boolean resolved, broken;

    private ChatTabs() {}

    /**
     * Needs server state with tabs turned on and working reflection; the event handlers check this
     * before doing their work.
     */
    private static boolean enabled() {
        SocialStateS2C s = SocialClient.state();
        return s != null && s.tabs && !broken;
    }

    private static boolean hasGuild() {
        SocialStateS2C s = SocialClient.state();
        return s != null && s.hasGuild;
    }

    /** Llega con cada estado del servidor: limpia la pestaña si ya no tiene gremio. */
    static void onState(com.evsatec.social.SocialStateS2C s) {
        // Both fixes are queued with execute rather than run here; when the guild is lost while
        // its tab is active, apply rebuilds the view for General.
        if (!s.hasGuild && GUILD.equals(active)) {
            active = GENERAL;
            Minecraft.m_91087_().execute(ChatTabs::apply);
        }
        if (!s.tabs) Minecraft.m_91087_().execute(ChatTabs::restore);
    }

    /**
     * Clears tabs, unread counts, snapshot and classifications; the reflected fields and the
     * broken flag are kept, so reflection is not retried.
     */
    static void reset() {
        DMS.clear();
        GENERAL_TAB.unread = 0;
        GUILD_TAB.unread = 0;
        active = GENERAL;
        viewApplied = false;
        MASTER.clear();
        KIND.clear();
        lastHead = null;
    }

    /* ------------------------------------------------------------ Filtro */

    private static boolean shows(String tab, String kind) {
        SocialStateS2C s = SocialClient.state();
        if (GENERAL.equals(tab)) {
            if (GENERAL.equals(kind)) return true;
            if (GUILD.equals(kind)) return s == null || s.guildInGeneral;
            return s == null || s.privateInGeneral;
        }
        return tab.equals(kind);
    }

    /** General con algo separado tiene una vista propia que armar. */
    private static boolean filters(String tab) {
        // Any guild or DM tab needs a filtered view; General needs one only when the state
        // separates guild or DMs, and with no state it shows everything unfiltered.
        if (!GENERAL.equals(tab)) return true;
        SocialStateS2C s = SocialClient.state();
        return s != null && (!s.guildInGeneral || !s.privateInGeneral);
    }

    /**
     * Looks through ChatComponent's instance fields for exactly one List<GuiMessage>, taken as the
     * full history, and an int field used for scroll; zero or several matching lists turn the
     * feature off with one warning.
     */
    private static void resolve() {
        if (resolved) return;
        resolved = true;
        try {
            int lists = 0, ints = 0;
            for (Field f : ChatComponent.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Type t = f.getGenericType();
                // The generic type check skips lists of other element types; lists counts matches
                // so an ambiguous second match is caught.
                if (f.getType() == List.class && t instanceof ParameterizedType pt
                        && pt.getActualTypeArguments().length == 1
                        && pt.getActualTypeArguments()[0] == GuiMessage.class) {
                    lists++;
                    allField = f;
                } else if (f.getType() == int.class) {
                    ints++;
                    scrollField = f;
                }
            }
            if (lists != 1 || allField == null) {
                broken = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] Pestanas del chat: no se reconocio el chat de Minecraft; se apagan");
                return;
            }
            allField.setAccessible(true);
            // With more than one int field the scroll field cannot be told apart, so rebuild
            // simply does not keep scroll.
            if (ints == 1) scrollField.setAccessible(true); else scrollField = null;
        } catch (Throwable e) {
            broken = true;
            EvsaTec.LOGGER.warn("[DB Galaxy] Pestanas del chat: {}", e.toString());
        }
    }

    /**
     * Returns the chat's live list object, so clear, addAll and remove on it change the chat
     * directly; an access failure sets broken and returns null.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    private static List<GuiMessage> all(ChatComponent chat) {
        resolve();
        if (broken) return null;
        try {
            return (List<GuiMessage>) allField.get(chat);
        } catch (Throwable e) {
            broken = true;
            return null;
        }
    }

    /** Re-pinta y conserva, si se pide, el scroll para que la lista no salte. */
    private static void rebuild(ChatComponent chat, boolean keepScroll) {
        // The scroll value is read before m_93769_; when it was above zero the field is zeroed and
        // the saved value passed to m_205360_. Only scan asks to keep scroll, while apply and
        // restore start from zero, and failures are ignored so the repaint still happens.
        int scroll = 0;
        try {
            if (keepScroll && scrollField != null) scroll = scrollField.getInt(chat);
        } catch (Throwable ignored) {}
        chat.m_93769_();
        if (keepScroll && scroll > 0 && scrollField != null) {
            try {
                scrollField.setInt(chat, 0);
                chat.m_205360_(scroll);
            } catch (Throwable ignored) {}
        }
    }

    /* ------------------------------------------------------------ Detección */

    /**
     * Destino de un mensaje, según los marcadores invisibles. Vacío = general,
     * {@link #GUILD} = gremio, cualquier otro = nombre de un peer.
     */
    static String kindOf(Component message) {
        // The one-element array lets the visitor lambda store its result; returning a non-empty
        // Optional stops m_7451_ at the first marker found. A hover whose DM marker has first
        // argument "Steve" yields "Steve"; a blank peer name is skipped and the walk continues.
        String[] out = new String[] { GENERAL };
        message.m_7451_((style, text) -> {
            HoverEvent hover = style.m_131186_();
            // Only hover events of action f_130831_ are inspected, and their value must hold
            // translatable contents.
            if (hover == null || hover.m_130820_() != HoverEvent.Action.f_130831_) return Optional.empty();
            Component value = hover.m_130823_(HoverEvent.Action.f_130831_);
            if (value == null) return Optional.empty();
            ComponentContents contents = value.m_214077_();
            if (!(contents instanceof TranslatableContents tc)) return Optional.empty();
            if ("evsatec.social.dm.marker".equals(tc.m_237508_()) && tc.m_237523_().length > 0) {
                Object arg = tc.m_237523_()[0];
                // The argument may be a Component or any other object; String.valueOf handles the
                // latter.
                String peer = arg instanceof Component c ? c.getString() : String.valueOf(arg);
                if (!peer.isBlank()) {
                    out[0] = peer;
                    return Optional.of(Boolean.TRUE);
                }
            }
            if ("evsatec.social.guild.marker".equals(tc.m_237508_())) {
                out[0] = GUILD;
                return Optional.of(Boolean.TRUE);
            }
            return Optional.empty();
        }, Style.f_131099_);
        return out[0];
    }

    /** Mira solo lo nuevo desde la última vuelta y lo acomoda por tipo. */
    private static void scan() {
        // Called from both tick and render; returns early when f_91074_ is null or the list cannot
        // be reached.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        ChatComponent chat = mc.f_91065_.m_93076_();
        List<GuiMessage> all = all(chat);
        if (all == null) return;

        // Todo lo que esté por encima del mensaje ya visto es mensaje nuevo.
        int n = 0;
        while (n < all.size() && all.get(n) != lastHead) n++;
        // n counts messages in front of lastHead: with list [c, b, a] and lastHead b, n is 1 and
        // only c is new. If lastHead is null or no longer in the list, every message counts as
        // new, and KIND then skips the ones already classified.
        if (n == 0) return;
        boolean chatOpen = mc.f_91080_ instanceof ChatScreen;
        boolean removed = false;
        String before = active;
        // El chat guarda el más nuevo primero: se recorren del más viejo al más nuevo.
        List<GuiMessage> fresh = new ArrayList<>(all.subList(0, n));
        // The copy is needed because the loop may remove from all. Walking oldest first and
        // inserting each at index 0 leaves MASTER newest first: fresh [c2, c1] becomes MASTER [c2,
        // c1, ...].
        for (int i = fresh.size() - 1; i >= 0; i--) {
            GuiMessage m = fresh.get(i);
            // Messages already classified, such as those reinserted by apply or restore, are not
            // counted again.
            if (KIND.containsKey(m)) continue;
            String raw = kindOf(m.f_240363_());
            String kind;
            if (raw.isEmpty() || GUILD.equals(raw)) {
                kind = raw;
            } else {
                // Lowercasing makes "Steve" and "steve" share one tab; dm refreshes its label with
                // this spelling.
                kind = raw.toLowerCase(Locale.ROOT);
                Tab tab = dm(kind, raw);
                // Unread grows unless the chat is open on this very tab.
                if (!chatOpen || !kind.equals(active)) tab.unread++;
            }
            if (GUILD.equals(raw)) {
                if (!chatOpen || !GUILD.equals(active)) GUILD_TAB.unread++;
            } else if (GENERAL.equals(raw)) {
                // General counts unread only while the chat is open on another tab.
                if (chatOpen && !GENERAL.equals(active)) GENERAL_TAB.unread++;
            }
            KIND.put(m, kind);
            // While a view is applied the visible list is only a subset, so each new message also
            // goes into MASTER for restore to return, and messages the active tab hides leave the
            // visible list.
            if (viewApplied) {
                MASTER.add(0, m);
                // Lo que la vista activa no muestra sale de la lista visible.
                if (!shows(active, kind)) { all.remove(m); removed = true; }
            }
        }
        while (MASTER.size() > MAX_HISTORY) MASTER.remove(MASTER.size() - 1);
        // A repaint is needed only when something was removed, and it keeps the reader's scroll
        // position.
        if (removed) rebuild(chat, true);
        // The current top becomes the mark, so the next call only looks at newer messages.
        lastHead = all.isEmpty() ? null : all.get(0);
        // With MAX_HISTORY 100 this prunes once KIND exceeds 400 entries, keeping only messages
        // still in MASTER or the visible list, since identity keys would otherwise hold every
        // dropped message.
        if (KIND.size() > MAX_HISTORY * 4) {
            List<GuiMessage> keep = viewApplied ? MASTER : all;
            KIND.keySet().retainAll(new HashSet<>(keep));
        }
        // dm may have evicted the active tab and switched to General, so the view is rebuilt for
        // the new tab.
        if (!active.equals(before)) apply();
    }

    /**
     * Reuses a tab with the same key, updating its label; otherwise it appends one and evicts the
     * oldest beyond 8, falling back to General if the evicted tab was active. Unread counts of
     * evicted tabs are lost.
     */
    private static Tab dm(String key, String label) {
        for (Tab t : DMS) {
            if (t.key.equals(key)) {
                t.label = label;
                return t;
            }
        }
        Tab t = new Tab(key, label);
        DMS.add(t);
        while (DMS.size() > 8) {
            Tab old = DMS.remove(0);
            if (old.key.equals(active)) active = GENERAL;
        }
        return t;
    }

    /**
     * Classifies lazily messages scan never saw, such as history from before the view was built,
     * with the same lowercasing but without touching tabs or unread counts.
     */
    private static String kind(GuiMessage m) {
        String k = KIND.get(m);
        if (k == null) {
            String raw = kindOf(m.f_240363_());
            k = raw.isEmpty() || GUILD.equals(raw) ? raw : raw.toLowerCase(Locale.ROOT);
            KIND.put(m, k);
        }
        return k;
    }

    /** Aplica la vista de la pestaña activa al chat vanilla. */
    private static void apply() {
        // The view is built only when enabled, the chat screen is open and the active tab filters;
        // otherwise the full history is put back.
        Minecraft mc = Minecraft.m_91087_();
        ChatComponent chat = mc.f_91065_.m_93076_();
        List<GuiMessage> all = all(chat);
        if (all == null) return;
        boolean want = enabled() && mc.f_91080_ instanceof ChatScreen && filters(active);
        if (!want) {
            restore();
            return;
        }
        // MASTER is filled only on the first application, so switching tabs later filters from the
        // full history rather than from the current subset.
        if (!viewApplied) {
            MASTER.clear();
            MASTER.addAll(all);
            viewApplied = true;
        }
        List<GuiMessage> view = new ArrayList<>();
        for (GuiMessage m : MASTER) if (shows(active, kind(m))) view.add(m);
        all.clear();
        all.addAll(view);
        // Moving the mark to the view's top stops scan from treating the filtered messages as new.
        lastHead = all.isEmpty() ? null : all.get(0);
        rebuild(chat, false);
    }

    /** Devuelve el historial al chat vanilla y deja la lista como estaba. */
    static void restore() {
        // Messages that reached the list during the view, ahead of lastHead and not yet
        // classified, are kept: with view [x] and y arriving before any scan, the list is [y, x],
        // late is [y] and MASTER gains y at the front. MASTER is then emptied, since it only holds
        // history while a view exists.
        if (!viewApplied) return;
        Minecraft mc = Minecraft.m_91087_();
        ChatComponent chat = mc.f_91065_.m_93076_();
        List<GuiMessage> all = all(chat);
        // Cleared before the null check so the flag is reset even when the list cannot be reached.
        viewApplied = false;
        if (all == null) return;
        // Lo que llegó con la vista puesta hay que conservarlo, no pisarlo.
        List<GuiMessage> late = new ArrayList<>();
        for (GuiMessage m : all) {
            if (m == lastHead) break;
            if (!KIND.containsKey(m)) late.add(m);
        }
        MASTER.addAll(0, late);
        all.clear();
        all.addAll(MASTER);
        MASTER.clear();
        lastHead = all.isEmpty() ? null : all.get(0);
        rebuild(chat, false);
    }

    /**
     * Choosing the already active tab does nothing; otherwise its unread count is cleared and
     * apply rebuilds, or restores if the new tab does not filter.
     */
    private static void select(String key) {
        if (key.equals(active)) return;
        active = key;
        clearUnread(key);
        apply();
    }

    private static void clearUnread(String key) {
        if (GENERAL.equals(key)) GENERAL_TAB.unread = 0;
        else if (GUILD.equals(key)) GUILD_TAB.unread = 0;
        else for (Tab t : DMS) if (t.key.equals(key)) t.unread = 0;
    }

    /**
     * A later message from the same peer recreates the tab through dm in scan.
     */
    private static void close(String key) {
        // No toca el historial: solo quita la pestaña.
        Iterator<Tab> it = DMS.iterator();
        while (it.hasNext()) if (it.next().key.equals(key)) it.remove();
        if (key.equals(active)) select(GENERAL);
    }

    /* ------------------------------------------------------------ Ciclo */

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Work runs once per tick, at the END phase; the restore when the chat screen is gone runs
        // even while tabs are off, so a view is never left applied.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (enabled()) scan();
        // Con el chat cerrado se devuelve el historial completo.
        if (viewApplied && !(mc.f_91080_ instanceof ChatScreen)) restore();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        // Scanning every frame catches messages between ticks; opening the chat builds the view
        // and clears the active tab's unread, and closing it restores the history.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !enabled()) return;
        // Los mensajes llegan sin importar el tick, y con el chat abierto hay que
        // separarlos apenas se ven.
        scan();
        boolean open = mc.f_91080_ instanceof ChatScreen;
        if (open && !viewApplied && filters(active)) {
            clearUnread(active);
            apply();
        } else if (!open && viewApplied) {
            restore();
        }
    }

    @SubscribeEvent
    public static void onOpen(ScreenEvent.Opening event) {
        // Opening the chat screen clears the active tab's unread count.
        if (!(event.getNewScreen() instanceof ChatScreen) || !enabled()) return;
        clearUnread(active);
    }

    /**
     * Un mensaje escrito en la pestaña del gremio o de un DM se manda como comando
     * a ese destino en lugar de ir al chat general.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onSend(ClientChatEvent event) {
        // Only plain text typed in a guild or DM tab is redirected; "/" commands pass through. In
        // tab "steve" labelled "Steve", typing "hi" sends "msg Steve hi", and in the guild tab "g
        // hi". If no DM tab matches, the text goes out as normal chat.
        Minecraft mc = Minecraft.m_91087_();
        if (!enabled() || GENERAL.equals(active)) return;
        if (!(mc.f_91080_ instanceof ChatScreen) || mc.f_91074_ == null) return;
        String text = event.getMessage();
        if (text == null || text.isBlank() || text.startsWith("/")) return;
        String command;
        if (GUILD.equals(active)) {
            command = "g " + text;
        } else {
            String peer = null;
            for (Tab t : DMS) if (t.key.equals(active)) { peer = t.label; break; }
            if (peer == null) return;
            command = "msg " + peer + " " + text;
        }
        event.setCanceled(true);
        mc.f_91074_.f_108617_.m_246623_(command);
    }

    /** El clic en las pestañas; se cancela para que el chat no lo reciba. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouse(ScreenEvent.MouseButtonPressed.Pre event) {
        // Left button only; a hit on "@ranking" sends byte 2 with an empty string through
        // SocialClient, and every hit cancels the event.
        if (!(event.getScreen() instanceof ChatScreen) || event.getButton() != 0) return;
        if (!enabled()) return;
        double mx = event.getMouseX(), my = event.getMouseY();
        for (TabHit h : HITS) {
            if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) {
                SocialUi.playClick();
                // El ranking no es una conversación: se le pide al servidor.
                if ("@ranking".equals(h.key())) {
                    SocialClient.send((byte) 2, "");
                } else if (h.close()) {
                    close(h.key());
                } else {
                    select(h.key());
                }
                event.setCanceled(true);
                return;
            }
        }
    }

    /* ------------------------------------------------------------ Dibujo */

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        // Example of the row position: if m_231551_ returns 0, lineH is 9; with m_93816_ at 20 and
        // m_93815_ at 1.0, boxH is 180, and for a screen height of 400 bottom is 360 and y is
        // 360-180-12-3 = 165, never below 2.
        if (!(event.getScreen() instanceof ChatScreen screen) || !enabled()) return;
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        ChatComponent chat = mc.f_91065_.m_93076_();

        double scale = chat.m_93815_();
        int lineH = (int) (9.0 * (mc.f_91066_.m_232101_().m_231551_() + 1.0));
        int boxH = (int) Math.round(chat.m_93816_() * lineH * scale);
        // La caja del chat vanilla termina 40 píxeles sobre el borde inferior.
        int bottom = screen.f_96544_ - 40;
        int y = Math.max(2, bottom - boxH - TAB_H - 3);
        int x = 2;
        int mouseX = event.getMouseX(), mouseY = event.getMouseY();
        // Cleared first so that only the tabs drawn in this frame are clickable.
        HITS.clear();

        SocialStateS2C s = SocialClient.state();
        // m_85836_ and m_85849_ bracket all drawing, and m_252880_ offsets it by 300 on the third
        // coordinate.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        x = drawTab(g, font, x, y, Component.m_237115_("evsatec.social.tab.general"),
                GENERAL, GENERAL_TAB.unread, false, 0xFFFFB84D, mouseX, mouseY);
        // The guild colour is masked to RGB and given full alpha for the border: 0x12345678
        // becomes 0xFF345678.
        if (hasGuild() && s != null) {
            // Con el color del gremio.
            Component tag = Component.m_237113_("[" + s.guildTag + "]")
                    .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(s.guildColor & 0xFFFFFF)));
            x = drawTab(g, font, x, y, tag, GUILD, GUILD_TAB.unread, false,
                    0xFF000000 | (s.guildColor & 0xFFFFFF), mouseX, mouseY);
        }
        // DM tabs are drawn in DMS order, each with a close box.
        for (Tab t : DMS) {
            x = drawTab(g, font, x, y, Component.m_237113_("\u2709 " + t.label), t.key,
                    t.unread, true, 0xFFC77DFF, mouseX, mouseY);
        }

        // El ranking, después de las pestañas: no es una conversación.
        if (s != null && s.browser) {
            // Drawn as a plain card rather than through drawTab, so it is never selected and has
            // no badge or close box; onMouse handles its "@ranking" key.
            Component rank = Component.m_237115_("evsatec.social.tab.ranking");
            int w = font.m_92852_(rank) + 10;
            boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + TAB_H;
            GalaxyUi.card(g, x, y, w, TAB_H,
                    hover ? 0xE0302010 : 0xC0141420, GalaxyColors.fade(0xFFFFD54A, hover ? 1.0f : 0.6f));
            g.m_280614_(font, rank, x + 5, y + 2, hover ? 0xFFFFFFFF : 0xFFFFD54A, true);
            HITS.add(new TabHit(x, y, w, TAB_H, "@ranking", false));
            if (hover) g.m_280557_(font,
                    Component.m_237115_("evsatec.social.tab.ranking.hint"), mouseX, mouseY);
        }

        // La pestaña activa también aparece junto a la caja donde se escribe.
        if (!GENERAL.equals(active)) {
            // A label drawn 27 pixels above the bottom names the tab that typed text goes to;
            // labelOf falls back to the key if the DM tab was evicted.
            Component to = GUILD.equals(active)
                    ? Component.m_237115_("evsatec.social.tab.writing_guild")
                    : Component.m_237110_("evsatec.social.tab.writing_dm", labelOf(active));
            int tw = font.m_92852_(to) + 8;
            int ty = screen.f_96544_ - 27;
            GalaxyUi.card(g, 2, ty, tw, 11, 0xD0141420,
                    GUILD.equals(active) ? 0xFF7CFC72 : 0xFFC77DFF);
            g.m_280614_(font, to, 6, ty + 2, 0xFFF2F2F7, true);
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Returns the tab's last seen spelling, or the lowercase key when no tab matches.
     */
    private static String labelOf(String key) {
        for (Tab t : DMS) if (t.key.equals(key)) return t.label;
        return key;
    }

    /** @return la x donde empieza la siguiente pestaña. */
    private static int drawTab(GuiGraphics g, Font font, int x, int y, Component label,
                               String key, int unread, boolean closable, int color,
                               int mouseX, int mouseY) {
        // Width is label plus 10 padding plus badge plus close, clamped to 24..120: label 30,
        // badge "3" of width 6 (badgeW 11) and close 8 give 59. Counts above 99 show "99+".
        boolean selected = key.equals(active);
        String badge = unread > 0 ? (unread > 99 ? "99+" : Integer.toString(unread)) : "";
        int textW = font.m_92852_(label);
        int badgeW = badge.isEmpty() ? 0 : font.m_92895_(badge) + 5;
        int closeW = closable ? 8 : 0;
        int w = Mth.m_14045_(textW + 10 + badgeW + closeW, 24, 120);
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + TAB_H;
        int bg = selected ? 0xE82A2238 : (hover ? 0xD8202030 : 0xC0141420);
        int border = selected ? color : GalaxyColors.fade(color, hover ? 0.8f : 0.35f);
        GalaxyUi.card(g, x, y, w, TAB_H, bg, border);
        if (selected) g.m_280509_(x + 1, y + TAB_H - 2, x + w - 1, y + TAB_H - 1, color);

        // room is what remains for the label; a label of width 150 with close 8 and no badge gets
        // w 120 and room 102, so it is clipped.
        int room = w - 10 - badgeW - closeW;
        int tc = selected ? 0xFFFFFFFF : (hover ? 0xFFDADAE6 : 0xFFA0A0B4);
        if (textW <= room) {
            g.m_280614_(font, label, x + 5, y + 2, tc, true);
        } else {
            // El nombre no cabe: se recorta al ancho disponible.
            GalaxyUi.clipped(g, label, x + 5, y + 2, room, tc);
        }

        // The badge is right-aligned 3 pixels before the close box.
        int bx = x + w - 3 - closeW - badgeW;
        if (!badge.isEmpty()) {
            GalaxyUi.card(g, bx, y + 1, badgeW, 10, 0xFFC62828, 0xFFFF8A80);
            g.m_280056_(font, badge, bx + 3, y + 2, 0xFFFFFFFF, false);
        }
        if (closable) {
            int cx = x + w - 3 - closeW;
            boolean ch = mouseX >= cx && mouseX < cx + closeW && mouseY >= y && mouseY < y + TAB_H;
            g.m_280056_(font, "\u00d7", cx + 1, y + 2, ch ? 0xFFFF5A5A : 0xFF8A8AA0, false);
            // The close box overlaps the body rectangle by 3 pixels, and since it is added first
            // and onMouse checks HITS in order, clicks there close the tab.
            HITS.add(new TabHit(cx, y, closeW, TAB_H, key, true));
        }
        HITS.add(new TabHit(x, y, w - closeW, TAB_H, key, false));
        // The next tab starts 2 pixels after this one.
        return x + w + 2;
    }
}
