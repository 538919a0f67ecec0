package com.evsatec.client.qol;

import com.evsatec.qol.QolActionC2S;
import com.evsatec.qol.QolNetwork;
import com.evsatec.qol.QolSyncS2C;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/** Client side of the QoL system: holds the last snapshot from the server and sends
 *  actions back. */
public final class QolClient {
    private QolClient() {}

    /**
     * This is null until the first snapshot arrives. Callers treat that as "no data yet".
     */
    @Nullable private static QolSyncS2C state;
    /** When the current snapshot arrived. */
    private static long receivedAt;

    /** The connection we last announced our language to; a new connection object gets a
     *  fresh announcement. */
    private static WeakReference<Object> langSentTo =
            new WeakReference<>(null);

    /** Receive a snapshot; refresh any open QoL screen so it updates live. */
    public static void accept(QolSyncS2C msg) {
        state = msg;
        receivedAt = System.currentTimeMillis();
        // Send the language preference once per server connection.
        Minecraft mc = Minecraft.m_91087_();
        Object conn = mc.m_91403_();
        // Connections are compared by identity. Holding them through a WeakReference doesn't keep
        // a closed connection alive, and any new connection object triggers one more announcement.
        if (conn != null && langSentTo.get() != conn) {
            langSentTo = new WeakReference<>(conn);
            // The language code, not a display name.
            send((byte) 7, mc.f_91066_.f_92075_);
        }
        // Only the screen currently open is refreshed, and only if it implements Refreshable.
        if (Minecraft.m_91087_().f_91080_ instanceof Refreshable r) r.qolChanged();
    }

    @Nullable
    public static QolSyncS2C state() { return state; }

    /** Send an action. No-op without a server connection. */
    public static void send(byte action, String arg) {
        if (Minecraft.m_91087_().m_91403_() == null) return;
        QolNetwork.sendToServer(new QolActionC2S(action, arg));
    }


    /** Open screens that show server-canonical data implement this to refresh on a sync. */
    interface Refreshable { void qolChanged(); }

    /** Localized text under the QoL namespace, with the given English text as the fallback
     *  (a half-translated pack must never show raw keys). */
    static MutableComponent t(String key, String en, Object... args) {
        // Keys get the "evsatec.settings." prefix, so t("done", "Done") looks up
        // "evsatec.settings.done".
        return Component.m_264642_("evsatec.settings." + key, en, args);
    }

}
