package com.evsatec.events;

import com.evsatec.client.events.EventClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the whole event-screen state at once — flags, the next-event countdown, live
 * event views (at most {@link #MAX_VIEWS}) and history entries (at most {@link #MAX_HISTORY}).
 */
public class EventListS2C {

    /** Flag: this payload opens the screen on the client. */
    public static final int FLAG_OPEN = 1;
    /** Flag: the history page is enabled. */
    public static final int FLAG_HISTORY = 2;
    /** Flag: this player administers events. */
    public static final int FLAG_ADMIN = 4;

    /** {@link #nextSeconds} values for states without a running countdown. */
    public static final int NEXT_OFF = -1;
    /**
     * Distinct negative codes, leaving every value of 0 and up free for a countdown.
     */
    public static final int NEXT_PLAYERS = -2;
    public static final int NEXT_QUIET = -3;
    public static final int NEXT_FULL = -4;

    public static final int MAX_VIEWS = 8;
    public static final int MAX_HISTORY = 20;

    public final int flags;
    /** Tab id to select, or {@code ""}. */
    public final String select;
    public final int nextSeconds;
    /** Minimum player count (0 = none). */
    public final int minPlayers;
    /** Server clock at build time. */
    public final long serverNow;
    public final List<EventView> views;
    public final List<EventHistoryEntry> history;

    public EventListS2C(int flags, String select, int nextSeconds, int minPlayers,
                        long serverNow, List<EventView> views, List<EventHistoryEntry> history) {
        this.flags = flags;
        // select is not cut here; encode cuts it to 64 characters.
        this.select = select == null ? "" : select;
        this.nextSeconds = nextSeconds;
        this.minPlayers = minPlayers;
        this.serverNow = serverNow;
        // views and history must be non-null, unlike select. They are capped at MAX_VIEWS and
        // MAX_HISTORY and copied immutably, and null entries are rejected.
        this.views = views.size() > MAX_VIEWS ? List.copyOf(views.subList(0, MAX_VIEWS))
                : List.copyOf(views);
        this.history = history.size() > MAX_HISTORY ? List.copyOf(history.subList(0, MAX_HISTORY))
                : List.copyOf(history);
    }

    /**
     * True if any bit of flag is set. Flags combine by OR, so FLAG_OPEN | FLAG_ADMIN is 5.
     */
    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Field order must mirror encode: flags, select, nextSeconds, minPlayers, serverNow, views,
     * then history.
     */
    public EventListS2C(FriendlyByteBuf buf) {
        this.flags = buf.m_130242_();
        this.select = buf.m_130136_(64);
        this.nextSeconds = buf.m_130242_();
        this.minPlayers = buf.m_130242_();
        this.serverNow = buf.readLong();
        // The count is capped on read; the constructor's caps mean a matching sender never writes
        // more.
        int n = Math.min(MAX_VIEWS, Math.max(0, buf.m_130242_()));
        List<EventView> v = new ArrayList<>(n);
        // Each view is read completely before the next, in the order encode wrote them.
        for (int i = 0; i < n; i++) v.add(EventView.read(buf));
        this.views = v;
        int h = Math.min(MAX_HISTORY, Math.max(0, buf.m_130242_()));
        List<EventHistoryEntry> hist = new ArrayList<>(h);
        for (int i = 0; i < h; i++) hist.add(EventHistoryEntry.read(buf));
        this.history = hist;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(flags);
        buf.m_130072_(select.length() > 64 ? select.substring(0, 64) : select, 64);
        buf.m_130130_(nextSeconds);
        buf.m_130130_(minPlayers);
        buf.writeLong(serverNow);
        buf.m_130130_(views.size());
        for (EventView v : views) v.write(buf);
        buf.m_130130_(history.size());
        for (EventHistoryEntry e : history) e.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EventClient.handleList(this));
        context.get().setPacketHandled(true);
    }
}
