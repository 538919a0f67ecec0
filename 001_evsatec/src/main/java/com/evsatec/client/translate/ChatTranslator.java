/*
 * Translates incoming chat lines on the client, either by swapping the text inside the receive
 * event or by cancelling the event and holding the line in a queue until its translation arrives
 * or a deadline passes. handle decides what to translate for each message, onTick releases held
 * lines strictly in arrival order, and lateLine appends a translation as a separate line when the
 * original had to be shown first. Recent outgoing messages are remembered so their server echo is
 * left alone. A session counter, bumped on login and logout, makes results from an earlier
 * connection be discarded.
 */
package com.evsatec.client.translate;

import com.evsatec.EvsaTec;
import com.evsatec.config.ClientConfig;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Chat translator — translates in place (keeping the message's position and icons). */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ChatTranslator {

    private ChatTranslator() {}

    /** Lines held back, in arrival order, until their translation is ready or their deadline passes. */
    private static final ArrayDeque<Pending> QUEUE = new ArrayDeque<>();

    /** Recent sends, so if the server echoes them back they are not translated. */
    private static final ArrayDeque<Sent> SENT = new ArrayDeque<>();

    /** Counts sessions; late translations from a previous session are dropped. */
    private static volatile int session;

    /** Current session count. */
    public static int session() {
        return session;
    }

    /**
     * A held line. A null plan means the original is shown as is, and a null fetch means there is
     * nothing to wait for. For lines that wait on nothing, the deadline is their arrival time, so
     * onTick emits them as soon as they reach the head.
     */
    private static final class Pending {
        /** The untouched original message. */
        final Component original;
        final ComponentTranslator.Plan plan;
        final UnaryOperator<Component> wrap;
        final MessageSignature signature;
        final boolean player;
        final long deadline;
        final CompletableFuture<Void> fetch;

        Pending(Component original, ComponentTranslator.Plan plan, UnaryOperator<Component> wrap,
                MessageSignature signature, boolean player, long deadline, CompletableFuture<Void> fetch) {
            this.original = original;
            this.plan = plan;
            this.wrap = wrap;
            this.signature = signature;
            this.player = player;
            this.deadline = deadline;
            this.fetch = fetch;
        }
    }

    /**
     * The text is stored stripped and lower-cased, and time is in epoch milliseconds, matching the
     * comparison in recentlySent.
     */
    private record Sent(String text, long time) {}

    /**
     * Runs at lowest priority, so other listeners have already acted on the event; any exception
     * is logged so a failing translation does not stop chat delivery.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChat(ClientChatReceivedEvent event) {
        try {
            handle(event);
        } catch (Exception e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] Traductor de chat: {}", e.toString());
        }
    }

    private static void handle(ClientChatReceivedEvent event) {
        if (!TranslateService.active()) return;
        ClientConfig.Translator cfg = TranslateService.config();
        Component message = event.getMessage();
        if (message == null) return;

        // Overlay ("actionbar") messages go to the packet translator.
        if (event instanceof ClientChatReceivedEvent.System systemCheck
                && systemCheck.isOverlay()) {
            if (cfg.titles) {
                PacketTranslator.overlayFromChat(event);
            }
            return;
        }

        // Later decides the display path: held player lines are re-added with their signature, and
        // all others are added as plain lines.
        boolean player = event instanceof ClientChatReceivedEvent.Player;

        // GTCEu and others send player info with System() messages:
        // if it starts with an online user's name, treat it as a player message.
        Set<String> online = null;
        boolean fromSystem = event instanceof ClientChatReceivedEvent.System;
        if (fromSystem) online = onlineNames();
        // System messages not attributed to a player follow cfg.system, and everything else
        // follows cfg.chat. Example: a System line with a segment whose insertion is "steve",
        // while steve is online, follows cfg.chat.
        boolean wanted = fromSystem && !startsWithPlayer(message, online)
                ? cfg.system
                        : cfg.chat;

        // Work out what to translate (and how to wrap the line).
        ComponentTranslator.Plan plan = null;
        UnaryOperator<Component> wrap = UnaryOperator.identity();
        MessageSignature signature = event instanceof ClientChatReceivedEvent.Player pc
                ? pc.getPlayerChatMessage().f_244279_() : null;
        // The local player's own messages are never translated.
        if (wanted && !fromMe(event)) {
            if (online == null) online = onlineNames();
            if (event instanceof ClientChatReceivedEvent.Player) {
                PlayerChatMessage signed = ((ClientChatReceivedEvent.Player)
                        event).getPlayerChatMessage();
                Component content = signed.m_245692_();
                ChatType.Bound bound = event.getBoundChatType();
                // If the bound chat type's decoration applied to the bare content reproduces the
                // displayed text, only the content is planned and wrap re-applies the decoration;
                // otherwise the whole message is planned.
                if (bound != null && content != null
                        && bound.m_240977_(content).getString()
                                .equals(message.getString())) {
                    // The channel's decoration wraps the message's own content.
                    plan = ComponentTranslator.plan(content, false);
                    wrap = bound::m_240977_;
                } else {
                    plan = ComponentTranslator.plan(message, true, online);
                }
            } else {
                plan = ComponentTranslator.plan(message, true, online);
            }
            // Drops the plan when the body matches something sent in the last 15 seconds.
            if (plan != null && recentlySent(plan.bodyText())) plan = null;
        }

        // Once anything is queued, every later line must queue too, or it would appear ahead of
        // older held lines.
        boolean waiting = !QUEUE.isEmpty();
        long now = System.currentTimeMillis();
        if (plan == null) {
            if (waiting) {
                // Keep the order: behind a queued line.
                event.setCanceled(true);
                QUEUE.add(new Pending(message, null, wrap, signature, player, now, null));
            }
            return;
        }

        // resolveCached succeeding means the line can be built now; a null build leaves the
        // original message untouched.
        if (plan.resolveCached()) {
            Component built = plan.build(cfg.showMarker);
            if (!waiting) {
                if (built != null) event.setMessage(wrap.apply(built));
            } else {
                event.setCanceled(true);
                QUEUE.add(new Pending(message, plan, wrap, signature, player, now, null));
            }
            return;
        }

        // Not cached: fetch it and hold the line up to the configured wait.
        CompletableFuture<Void> fetch = plan.fetch(1);
        // With no wait and an empty queue, the original passes through and the translation follows
        // later. If the queue is not empty, the line still queues with a deadline of now, so
        // onTick emits the original once the line reaches the head, with lateLine appending the
        // translation.
        if (cfg.chatWaitMs <= 0 && !waiting) {
            // No wait: show the original and drop the translation in below.
            lateLine(plan, fetch);
            return;
        }
        event.setCanceled(true);
        // Example: with chatWaitMs 1500 and arrival at 10000, the deadline is 11500; if the fetch
        // is still running at a tick at or after 11500, the original is shown and the translation
        // comes later as a separate line.
        QUEUE.add(new Pending(message, plan, wrap, signature, player, now + cfg.chatWaitMs, fetch));
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the queue drains once per tick.
        if (event.phase != TickEvent.Phase.END || QUEUE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player there is nowhere to show held lines, so they are discarded.
        if (mc.f_91074_ == null) {
            QUEUE.clear();
            return;
        }
        long now = System.currentTimeMillis();
        boolean marker = TranslateService.config().showMarker;
        while (!QUEUE.isEmpty()) {
            Pending p = QUEUE.peekFirst();
            boolean ready = p.fetch == null || p.fetch.isDone();
            // The head blocks everything behind it until it is ready or due, which keeps the
            // display order equal to arrival order.
            if (!ready && now < p.deadline) break; // wait for the translation or the deadline
            QUEUE.pollFirst();
            try {
                // Building happens here, so the current marker setting applies rather than the one
                // at arrival.
                Component shown = p.original; // build at display time
                if (p.plan != null && ready) {
                    Component built = p.plan.build(marker);
                    if (built != null) shown = p.wrap.apply(built);
                }
                if (p.player) {
                    mc.f_91065_.m_93076_().m_240964_(shown, p.signature, null);
                } else {
                    mc.f_91065_.m_93076_().m_93785_(shown);
                }
                // A plan whose fetch missed its deadline still gets its translation as a late
                // line.
                if (p.plan != null && !ready) lateLine(p.plan, p.fetch);
            } catch (Exception e) {
                EvsaTec.LOGGER.warn("[DB Galaxy] Traductor de chat: {}", e.toString());
            }
        }
    }

    /**
     * Drops the translation below as a new line when the throttle loses patience
     * (the original already shows at drawing time).
     */
    private static void lateLine(ComponentTranslator.Plan plan,
            CompletableFuture<Void> fetch) {
        // Captured so a fetch finishing after a login or logout is ignored.
        int mySession = session;
        Minecraft mc = Minecraft.m_91087_();
        // thenRun does not run if the fetch completes exceptionally, so failed fetches add
        // nothing; mc.execute schedules the append on the client.
        fetch.thenRun(() -> mc.execute(() -> {
            if (mySession != session || mc.f_91074_ == null
                    || !TranslateService.active()) return;
            Component built = plan.buildBody();
            if (built == null) return;
            // Only the body is added, prefixed by a dark gray arrow, beneath the original.
            mc.f_91065_.m_93076_().m_93785_(Component.m_237119_()
                    .m_7220_(Component.m_237113_(" \u21b3 ")
                            .m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(built));
        }));
    }

    // ---- detection -------------------------------------------------------

    /** True if the start of a system message is an active player's name. */
    public static boolean startsWithPlayer(Component message) {
        return startsWithPlayer(message, onlineNames());
    }

    private static boolean startsWithPlayer(Component message, Set<String> online) {
        if (online.isEmpty()) return false;
        // A one-element array, because the lambda cannot reassign a local counter.
        int[] seen = {0};
        // Visits styled segments in order and answers true at the first segment whose insertion is
        // an online name. It gives up once more than 120 characters have been passed. Example: a
        // first segment "[Guild] " (8 chars), then one with insertion "alex", while alex is
        // online, gives true.
        return message.m_7451_((style, text) -> {
            String insertion = style.m_131189_();
            if (insertion != null && online.contains(insertion.toLowerCase(Locale.ROOT))) {
                return Optional.of(Boolean.TRUE);
            }
            seen[0] += text.length();
            return seen[0] > 120 ? Optional.of(Boolean.FALSE)
                    : Optional.empty();
        }, Style.f_131099_).orElse(Boolean.FALSE);
    }

    /** Lower-cased names of the tab's players. */
    private static Set<String> onlineNames() {
        Minecraft mc = Minecraft.m_91087_();
        Set<String> names = new HashSet<>();
        // Without a connection the set is empty, which makes startsWithPlayer return false.
        if (mc.m_91403_() == null) return names;
        for (PlayerInfo info : mc.m_91403_().m_105142_()) {
            names.add(info.m_105312_().getName().toLowerCase(Locale.ROOT));
        }
        return names;
    }

    /**
     * True only for Player events whose sender UUID equals the local player's.
     */
    private static boolean fromMe(ClientChatReceivedEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && event instanceof ClientChatReceivedEvent.Player
                && mc.f_91074_.m_20148_().equals(event.getSender());
    }

    // ---- echo of own sends -------------------------------------------------

    private static boolean recentlySent(String body) {
        // Entries older than 15 seconds stay in SENT but no longer match; the body is normalized
        // the same way as in onSend.
        if (SENT.isEmpty()) return false;
        String b = body.strip().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        for (Sent sent : SENT) {
            if (now - sent.time() < 15_000L && sent.text().equals(b)) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onSend(ClientChatEvent event) {
        String text = event.getMessage();
        // Commands (a leading slash) are never recorded, since no chat echo is expected for them.
        if (text == null || text.startsWith("/")) return;
        SENT.addLast(new Sent(text.strip().toLowerCase(Locale.ROOT), System.currentTimeMillis()));
        while (SENT.size() > 8) SENT.pollFirst();
    }

    // ---- lifecycle ---------------------------------------------------------

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // The new session value invalidates lateLine callbacks still pending from the previous
        // connection.
        session++;
        QUEUE.clear();
        SENT.clear();
        PacketTranslator.install(event.getConnection());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        session++;
        QUEUE.clear();
        SENT.clear();
        TranslateService.clearQueue();
    }

    /** Flushes the queue with original texts. */
    public static void flushOriginals() {
        // Held lines are emitted untranslated in arrival order; with no local player they are
        // still removed but not shown.
        Minecraft mc = Minecraft.m_91087_();
        Iterator<Pending> it = QUEUE.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            it.remove();
            if (mc.f_91074_ == null) continue;
            if (p.player) {
                mc.f_91065_.m_93076_().m_240964_(p.original, p.signature, null);
            } else {
                mc.f_91065_.m_93076_().m_93785_(p.original);
            }
        }
    }
}
