/*
 * Carries the tab list layout from server to client and hands it to TabClient.onServer on the
 * client side. The buffer constructor and encode keep one field order: visible, style, header,
 * footer, rows per column, heads, ping, then a presence flag followed by the entries only when the
 * flag is true. contentHash and withoutEntries both cover the layout alone, so the layout can be
 * compared or resent apart from the entry list, and the entry count is capped at MAX_ENTRIES on
 * both ends.
 */
package com.evsatec.net;

import com.evsatec.client.hud.TabClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The tab list layout, server to client: style, header, footer, column
 * layout, heads and ping display, plus an optional entry list
 * (entries == null means "keep the current entries").
 */
public class TabS2C {

    /** Most entries written to or read from one packet. */
    public static final int MAX_ENTRIES = 250;

    public static final byte PING_NONE = 0;
    public static final byte PING_BARS = 1;
    public static final byte PING_MS = 2;

    public final boolean visible;
    public final String style;
    public final List<String> header;
    public final List<String> footer;
    public final int rowsPerColumn;
    public final boolean heads;
    public final byte ping;
    /** null = keep the current entry list. */
    @Nullable
    public final List<Entry> entries;

    public record Entry(UUID id, String name, String row, boolean spectator) {}

    public TabS2C(
            boolean visible,
            String style,
            List<String> header,
            List<String> footer,
            int rowsPerColumn,
            boolean heads,
            byte ping,
            @Nullable List<Entry> entries
    ) {
        this.visible = visible;
        // A null style, or one longer than 8192 characters, becomes "", which keeps it within the
        // 8192 passed for style in both encode and the buffer constructor.
        this.style = style != null && style.length() <= 8192 ? style : "";
        this.header = header;
        this.footer = footer;
        this.rowsPerColumn = rowsPerColumn;
        this.heads = heads;
        this.ping = ping;
        this.entries = entries;
    }

    /** A hidden tab list with default settings. */
    public static TabS2C hidden() {
        // The entries here are an empty list, not null, so the receiver gets an explicit empty
        // list rather than keeping its current entries.
        return new TabS2C(false, "", List.of(), List.of(), 16, true, PING_BARS, List.of());
    }

    public TabS2C(FriendlyByteBuf buf) {
        this.visible = buf.readBoolean();
        this.style = buf.m_130136_(8192);
        // Header and footer go through BoardS2C's list helpers with 16, the same value encode
        // passes, so both sides stay aligned.
        this.header = BoardS2C.readList(buf, 16);
        this.footer = BoardS2C.readList(buf, 16);
        this.rowsPerColumn = buf.m_130242_();
        this.heads = buf.readBoolean();
        this.ping = buf.readByte();
        // This flag tells null (keep the current entries) apart from a list; an empty list arrives
        // as flag true with a count of 0.
        if (buf.readBoolean()) {
            // encode never writes more than MAX_ENTRIES, and the clamp also bounds what is
            // allocated here; for example a count of 300 would build only 250 entries.
            final int n = Math.min(MAX_ENTRIES, buf.m_130242_());
            final List<Entry> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Java evaluates constructor arguments left to right, so id, name, row, spectator
                // are read in the same order encode writes them.
                list.add(new Entry(buf.m_130259_(), buf.m_130136_(64), buf.m_130136_(1024), buf.readBoolean()));
            }
            this.entries = list;
        } else {
            this.entries = null;
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(visible);
        buf.m_130072_(style, 8192);
        BoardS2C.writeList(buf, header, 16);
        BoardS2C.writeList(buf, footer, 16);
        buf.m_130130_(rowsPerColumn);
        buf.writeBoolean(heads);
        buf.writeByte(ping);
        buf.writeBoolean(entries != null);
        // A null list writes only the false flag and nothing after it, matching the reader's else
        // branch.
        if (entries == null) {
            return;
        }
        // For example a list of 400 entries sends its first 250, while a list of 3 sends all 3.
        final int n = Math.min(MAX_ENTRIES, entries.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            final Entry e = entries.get(i);
            buf.m_130077_(e.id());
            // Name and row are shortened by cut to 64 and 1024 characters before writing, the same
            // bounds the reader uses.
            buf.m_130072_(cut(e.name(), 64), 64);
            buf.m_130072_(cut(e.row(), 1024), 1024);
            buf.writeBoolean(e.spectator());
        }
    }

    /**
     * Null becomes "", and a longer string keeps its first max characters; a 70-character name
     * with max 64 keeps characters 0 to 63.
     */
    private static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** Hash of everything EXCEPT the entry list. */
    public int contentHash() {
        // Fields are folded with the usual 31 multiplier, and entries are left out, so two packets
        // with the same layout but different entries give the same hash.
        int h = Boolean.hashCode(visible);
        h = 31 * h + style.hashCode();
        h = 31 * h + header.hashCode();
        h = 31 * h + footer.hashCode();
        h = 31 * h + rowsPerColumn;
        h = 31 * h + Boolean.hashCode(heads);
        return 31 * h + ping;
    }

    /** Same layout, with no entry list. */
    public TabS2C withoutEntries() {
        // Entries become null, so a receiver keeps its current entries, and contentHash stays
        // equal to the original's.
        return new TabS2C(visible, style, header, footer, rowsPerColumn, heads, ping, null);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // TabClient.onServer runs only on the client dist, and the packet is marked handled either
        // way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TabClient.onServer(this));
        context.get().setPacketHandled(true);
    }
}
