/*
 * Carries the whole Collections book from server to client. The payload is a list of collections,
 * each with reward lines, reward items and its sets, and each set with item requirements and
 * reward lines. After the list come an optional toast, an event string and a per-collection table
 * of top players. encode and the buffer constructor walk this tree in the same fixed order. Every
 * count is capped identically on both sides, and most strings are cut to the length the reader
 * passes. On the client the packet goes to CollectionsClient.accept, and top(id) returns the rows
 * for one collection.
 */
package com.evsatec.qol;

import com.evsatec.client.collections.CollectionsClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server → client: the player's collections view — every collection and set
 * with its requirements, progress and rewards.
 */
public class CollectionsViewS2C {

    /**
     * These are set type codes carried in SetView.type; the packet writes the byte as given and
     * does not check it against these values.
     */
    public static final byte TYPE_DELIVER = 0;
    public static final byte TYPE_HAVE = 1;
    public static final byte TYPE_MANUAL = 2;
    /** Maximum top rows sent per collection. */
    public static final int TOP = 3;

    /** One row of a collection's top list; {@code skin} may be blank. */
    public record Top(UUID id, String name, int done, boolean completed, String skin) {}

    /** One item line: the stack and how many of it the set needs. */
    public record Req(ItemStack item, int need) {}

    /**
     * Fields go on the wire in component order. reqs are written as a count followed by stack and
     * need pairs, capped at 32, and reward as at most 32 components.
     */
    public record SetView(
            String id,
            Component name,
            Component description,
            ItemStack icon,
            byte type,
            boolean done,
            List<Req> reqs,
            List<Component> reward
    ) {}

    /**
     * Fields are encoded in component order. id is cut to 64 characters and from and to to 16;
     * rewardItems is capped at 64 stacks and sets at 128.
     */
    public record ColView(
            String id,
            Component name,
            Component description,
            ItemStack icon,
            String from,
            String to,
            boolean monthly,
            long endsAt,
            int done,
            int total,
            int communityPct,
            int communityDone,
            int communitySeen,
            boolean completed,
            List<Component> reward,
            List<ItemStack> rewardItems,
            List<SetView> sets
    ) {}

    public final boolean open;
    public final String focus;
    public final long now;
    public final List<ColView> list;
    /**
     * Null means no toast. On the wire a boolean comes first, and the component follows only when
     * that boolean is true.
     */
    @Nullable public final Component toast;
    public final boolean toastOk;
    public final String event;
    /** Top players, keyed by collection id. */
    public final java.util.Map<String, List<Top>> top;

    /**
     * Builds a packet with an empty top table, which encode still writes as a count of 0.
     */
    public CollectionsViewS2C(boolean open, String focus, long now, List<ColView> list,
                              @org.jetbrains.annotations.Nullable Component toast, boolean toastOk, String event) {
        this(open, focus, now, list, toast, toastOk, event, java.util.Map.of());
    }

    /**
     * list is stored as given and must be non-null, since encode calls its size; focus and event
     * default to empty.
     */
    public CollectionsViewS2C(boolean open, String focus, long now, List<ColView> list,
                              @org.jetbrains.annotations.Nullable Component toast,
                              boolean toastOk, String event,
                              java.util.Map<String, List<Top>> top) {
        // Keep the map non-null: encode reads its size.
        this.top = top == null ? java.util.Map.of() : top;
        this.open = open;
        this.focus = focus == null ? "" : focus;
        this.now = now;
        this.list = list;
        this.toast = toast;
        this.toastOk = toastOk;
        this.event = event == null ? "" : event;
    }

    /**
     * Reads the fields in encode's order. Each count read is capped by the same bound encode
     * applies, so lists come back with the sizes the sender wrote.
     */
    public CollectionsViewS2C(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        this.focus = buf.m_130136_(64);
        this.now = buf.readLong();
        int n = Math.min(64, buf.m_130242_());
        List<ColView> l = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String id = buf.m_130136_(64);
            Component name = buf.m_130238_();
            Component desc = buf.m_130238_();
            ItemStack icon = buf.m_130267_();
            String from = buf.m_130136_(16);
            String to = buf.m_130136_(16);
            boolean monthly = buf.readBoolean();
            long endsAt = buf.readLong();
            int done = buf.m_130242_();
            int total = buf.m_130242_();
            int pct = buf.m_130242_();
            int cDone = buf.m_130242_();
            int cSeen = buf.m_130242_();
            boolean completed = buf.readBoolean();
            List<Component> reward = readLines(buf);
            int nr = Math.min(64, buf.m_130242_());
            List<ItemStack> rewardItems = new java.util.ArrayList<>(nr);
            for (int r = 0; r < nr; r++) rewardItems.add(buf.m_130267_());
            int ns = Math.min(128, buf.m_130242_());
            List<SetView> sets = new java.util.ArrayList<>(ns);
            for (int j = 0; j < ns; j++) {
                String sid = buf.m_130136_(64);
                Component sname = buf.m_130238_();
                Component sdesc = buf.m_130238_();
                ItemStack sicon = buf.m_130267_();
                byte type = buf.readByte();
                boolean sdone = buf.readBoolean();
                int nr2 = Math.min(32, buf.m_130242_());
                List<Req> reqs = new java.util.ArrayList<>(nr2);
                // Constructor arguments are evaluated left to right, so the stack is read before
                // its need count, matching encode.
                for (int r = 0; r < nr2; r++) reqs.add(new Req(buf.m_130267_(), buf.m_130242_()));
                // A set's reward lines are read last, after its requirements, in the order encode
                // writes them.
                sets.add(new SetView(sid, sname, sdesc, sicon, type, sdone, reqs, readLines(buf)));
            }
            l.add(new ColView(id, name, desc, icon, from, to, monthly, endsAt, done,
                    total, pct, cDone, cSeen, completed, reward, rewardItems, sets));
        }
        this.list = l;
        // A leading boolean says whether a toast component follows; false leaves toast null.
        this.toast = buf.readBoolean() ? buf.m_130238_() : null;
        this.toastOk = buf.readBoolean();
        this.event = buf.m_130136_(160);
        // Optional trailing payload: only read when the sender wrote it.
        Map<String, List<Top>> top = new LinkedHashMap<>();
        // When the buffer ends after event, top stays an empty map and top(id) returns empty
        // lists.
        if (buf.isReadable()) {
            int nt = Math.min(64, buf.m_130242_());
            for (int i = 0; i < nt; i++) {
                String id = buf.m_130136_(64);
                int nr2 = Math.min(TOP, buf.m_130242_());
                List<Top> row = new java.util.ArrayList<>(nr2);
                for (int k = 0; k < nr2; k++) {
                    // Arguments are read left to right: the id, a name up to 32 characters, done,
                    // completed, then a skin up to 8192 characters. This is the order encode
                    // writes them.
                    row.add(new Top(buf.m_130259_(), buf.m_130136_(32), buf.m_130242_(), buf.readBoolean(), buf.m_130136_(8192)));
                }
                // A repeated collection id would replace the earlier rows. LinkedHashMap keeps the
                // entries in the order received.
                top.put(id, row);
            }
        }
        this.top = top;
    }

    /**
     * Reads a count capped at 32, then that many components. writeLines is its mirror and writes
     * min(32, size), so a 40-line list sends 32.
     */
    private static List<Component> readLines(FriendlyByteBuf buf) {
        int n = Math.min(32, buf.m_130242_());
        List<Component> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.m_130238_());
        return out;
    }

    private static void writeLines(FriendlyByteBuf buf, List<Component> lines) {
        int n = Math.min(32, lines.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130083_(lines.get(i));
    }

    /** Null becomes empty; longer strings are cut to {@code max} chars. */
    private static String cut(String s, int max) {
        // For example, cut("abcdef", 4) gives "abcd" and cut(null, 4) gives "".
        return s == null ? "" : s.length() > max ? s.substring(0, max) : s;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.m_130072_(cut(focus, 64), 64);
        buf.writeLong(now);
        // Only the first 64 collections are sent, and the count written matches the loop, so the
        // reader's cap never truncates.
        int n = Math.min(64, list.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            ColView c = list.get(i);
            buf.m_130072_(cut(c.id(), 64), 64);
            buf.m_130083_(c.name());
            buf.m_130083_(c.description());
            buf.m_130055_(c.icon());
            buf.m_130072_(cut(c.from(), 16), 16);
            buf.m_130072_(cut(c.to(), 16), 16);
            buf.writeBoolean(c.monthly());
            buf.writeLong(c.endsAt());
            buf.m_130130_(c.done());
            buf.m_130130_(c.total());
            buf.m_130130_(c.communityPct());
            buf.m_130130_(c.communityDone());
            buf.m_130130_(c.communitySeen());
            buf.writeBoolean(c.completed());
            writeLines(buf, c.reward());
            int nr = Math.min(64, c.rewardItems().size());
            buf.m_130130_(nr);
            for (int r = 0; r < nr; r++) buf.m_130055_(c.rewardItems().get(r));
            int ns = Math.min(128, c.sets().size());
            buf.m_130130_(ns);
            for (int j = 0; j < ns; j++) {
                SetView s = c.sets().get(j);
                buf.m_130072_(cut(s.id(), 64), 64);
                buf.m_130083_(s.name());
                buf.m_130083_(s.description());
                buf.m_130055_(s.icon());
                buf.writeByte(s.type());
                buf.writeBoolean(s.done());
                int nr2 = Math.min(32, s.reqs().size());
                buf.m_130130_(nr2);
                for (int r = 0; r < nr2; r++) {
                    buf.m_130055_(s.reqs().get(r).item());
                    buf.m_130130_(s.reqs().get(r).need());
                }
                writeLines(buf, s.reward());
            }
        }
        buf.writeBoolean(toast != null);
        if (toast != null) buf.m_130083_(toast);
        buf.writeBoolean(toastOk);
        buf.m_130072_(cut(event, 160), 160);
        // Trailing top table; readers check isReadable() before reading it.
        int nt = Math.min(64, top.size());
        buf.m_130130_(nt);
        // The map is walked in its own iteration order and the loop stops after nt entries. With
        // more than 64 entries, which ones are sent depends on that order. The count written
        // always equals the number of entries written.
        int i = 0;
        for (Map.Entry<String, List<Top>> e : top.entrySet()) {
            if (i++ >= nt) break;
            buf.m_130072_(cut(e.getKey(), 64), 64);
            int nr2 = Math.min(TOP, e.getValue().size());
            buf.m_130130_(nr2);
            for (int k = 0; k < nr2; k++) {
                Top t = e.getValue().get(k);
                buf.m_130077_(t.id());
                buf.m_130072_(cut(t.name(), 32), 32);
                // Negative done values are sent as 0; for example, -5 arrives as 0.
                buf.m_130130_(Math.max(0, t.done()));
                buf.writeBoolean(t.completed());
                // A missing or over-long skin is sent blank.
                String skin = t.skin() == null ? "" : t.skin();
                buf.m_130072_(skin.length() <= 8192 ? skin : "", 8192);
            }
        }
    }

    /** The top rows for a collection, empty if none. */
    public List<Top> top(String collection) {
        // An unknown collection id gives an immutable empty list rather than null.
        List<Top> t = top.get(collection);
        return t == null ? List.of() : t;
    }

    /**
     * CollectionsClient.accept runs only on the client dist; the handled flag is set either way.
     */
    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CollectionsClient.accept(this));
        context.get().setPacketHandled(true);
    }
}
