package com.evsatec.events;

import com.evsatec.client.events.EventClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the result card shown to a player when an event ends.
 *
 * <p>Everything visual is prepared server-side; the client only draws it.
 */
public class EventEndS2C {

    /** Line budget of the result card. */
    public static final int MAX_LINES = 8;

    /** The ending event's id, or {@code ""}. */
    public final String id;
    /** Event type id, or {@code ""}. */
    public final String type;
    /** Headline. */
    public final Component title;
    /** Result line; may be empty. */
    public final Component summary;
    /** End reason code. */
    public final byte reason;
    /** Whether this player won. */
    public final boolean won;
    /** ARGB accent color. */
    public final int color;
    /** Icon id, or {@code ""}. */
    public final String icon;
    /** Extra card lines, at most {@link #MAX_LINES}. */
    public final List<Component> lines;
    /** Your leaderboard position (0 = none). */
    public final int rank;
    /** How many players were ranked (0 = none). */
    public final int ranked;
    /** Your score, or empty. */
    public final Component score;
    /** On-screen time in seconds, clamped to 3–30 on both ends of the wire. */
    public final int seconds;

    public EventEndS2C(String id, String type, Component title, Component summary,
                       byte reason, boolean won, int color, String icon,
                       List<Component> lines, int rank, int ranked, Component score, int seconds) {
        // Ids and icon are cut to the 64, 64 and 128-character limits that encode writes with.
        this.id = EventBannerS2C.cut(id, 64);
        this.type = EventBannerS2C.cut(type, 64);
        this.title = title == null ? Component.m_237119_() : title;
        this.summary = summary == null ? Component.m_237119_() : summary;
        this.reason = reason;
        this.won = won;
        this.color = color;
        this.icon = EventBannerS2C.cut(icon, 128);
        List<Component> l = lines == null ? List.<Component>of() : lines;
        // Keeps at most the first 8 lines as an immutable copy; List.copyOf rejects null entries,
        // so every line must be non-null.
        this.lines = l.size() > MAX_LINES ? List.copyOf(l.subList(0, MAX_LINES)) : List.copyOf(l);
        // Negative rank or ranked becomes 0, which means none.
        this.rank = Math.max(0, rank);
        this.ranked = Math.max(0, ranked);
        this.score = score == null ? Component.m_237119_() : score;
        // Clamping to 3–30 keeps the value inside the single byte encode writes.
        this.seconds = Math.max(3, Math.min(30, seconds));
    }

    /**
     * Field order must mirror encode exactly, including the line count before the lines.
     */
    public EventEndS2C(FriendlyByteBuf buf) {
        this.id = buf.m_130136_(64);
        this.type = buf.m_130136_(64);
        this.title = buf.m_130238_();
        this.summary = buf.m_130238_();
        this.reason = buf.readByte();
        this.won = buf.readBoolean();
        this.color = buf.readInt();
        this.icon = buf.m_130136_(128);
        // The count is capped at MAX_LINES. The constructor already caps the list, so a matching
        // sender never writes more lines than are read here.
        int n = Math.min(MAX_LINES, Math.max(0, buf.m_130242_()));
        List<Component> l = new ArrayList<>(n);
        for (int i = 0; i < n; i++) l.add(buf.m_130238_());
        this.lines = l;
        this.rank = buf.m_130242_();
        this.ranked = buf.m_130242_();
        this.score = buf.m_130238_();
        // The byte is clamped again on read, so a wire value of 1 becomes 3.
        this.seconds = Math.max(3, Math.min(30, buf.readByte()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(id, 64);
        buf.m_130072_(type, 64);
        buf.m_130083_(title);
        buf.m_130083_(summary);
        buf.writeByte(reason);
        buf.writeBoolean(won);
        buf.writeInt(color);
        buf.m_130072_(icon, 128);
        // Writes the line count first so the reader knows how many components follow.
        buf.m_130130_(lines.size());
        for (Component c : lines) buf.m_130083_(c);
        buf.m_130130_(rank);
        buf.m_130130_(ranked);
        buf.m_130083_(score);
        buf.writeByte(seconds);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EventClient.handleEnd(this));
        context.get().setPacketHandled(true);
    }
}
