/*
 * Routes decoded client packets to the handlers registered for their exact class, after a
 * per-player gate check. AuthC2S and AssetRequestC2S always pass the gate. Other messages from a
 * rejected player are dropped, except FightPrefsC2S, which is held per player UUID until release
 * replays it or forget discards it.
 */
package com.evsatec.net;

import com.evsatec.assetsync.AssetRequestC2S;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

public final class ServerBridge {
    /**
     * Keys are exact runtime classes, so a subclass needs its own registration. Registering the
     * same class again replaces the earlier handler.
     */
    private static final Map<Class<?>, BiConsumer<Object, ServerPlayer>> HANDLERS = new ConcurrentHashMap<>();
    /**
     * Accepts every player by default; volatile so that a replacement gate is seen by all threads.
     */
    public static volatile Predicate<ServerPlayer> gate = p -> true;
    /**
     * Holds one message per class for each player UUID, so a newer FightPrefsC2S overwrites the
     * held one.
     */
    private static final Map<UUID, Map<Class<?>, Object>> HELD = new ConcurrentHashMap<>();

    private ServerBridge() {
    }

    @SuppressWarnings("unchecked")
    public static <T> void register(Class<T> type, BiConsumer<T, ServerPlayer> handler) {
        HANDLERS.put(type, (BiConsumer<Object, ServerPlayer>) (message, player) -> handler.accept((T) message, player));
    }

    public static void release(ServerPlayer player) {
        Map<Class<?>, Object> held = HELD.remove(player.m_20148_());
        // Each held message goes through dispatch again. If the gate still rejects the player, it
        // is held once more.
        if (held != null) held.values().forEach(m -> dispatch(m, player));
    }

    public static void forget(UUID player) {
        HELD.remove(player);
    }

    public static void dispatch(Object message, ServerPlayer sender) {
        if (!(message instanceof AuthC2S)
                && !(message instanceof AssetRequestC2S)
                && !gate.test(sender)) {
            if (message instanceof FightPrefsC2S) {
                HELD.computeIfAbsent(sender.m_20148_(), k -> new ConcurrentHashMap<>())
                        .put(message.getClass(), message);
            }
            return;
        }
        // Messages whose class has no registered handler are ignored.
        BiConsumer<Object, ServerPlayer> handler = HANDLERS.get(message.getClass());
        if (handler != null) {
            handler.accept(message, sender);
        }
    }
}
