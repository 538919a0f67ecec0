/*
 * Carries one server-built snapshot of the master HUD to the client: four ability slots with id,
 * level, cooldowns and ki cost, the selected slot, combo and task details, rebirths, and an
 * optional list of up to four loadout entries. The full constructor normalises its input, turning
 * nulls into empty strings or zeros and clamping indexes. encode writes every field in a fixed
 * order, and the buffer constructor reads them back in that same order, treating everything after
 * the rebirths byte as optional. handle passes the decoded snapshot to MastersClient.handleHud on
 * the client side only.
 */
package com.evsatec.masters;

import com.evsatec.client.masters.MastersClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server snapshot driving the master HUD: ability slots, combo, task and loadout. */
public class MasterHudS2C {
    /**
     * Fixed slot count: the per-slot arrays, the constructor loop, the encode loop and the decode
     * loop each run exactly this many times, so both ends must agree on it.
     */
    public static final int SLOTS = 4;

    public final boolean enabled;
    public final String[] ids = new String[SLOTS];   // "" = no ability in that slot
    public final byte[] levels = new byte[SLOTS];
    public final int[] cooldown = new int[SLOTS];
    public final int[] cooldownTotal = new int[SLOTS];
    public final int[] kiCost = new int[SLOTS];
    public final int selected;
    public final String comboName;
    public final int comboCooldown;
    public final double taskProgress;
    public final int rebirths;
    public final String taskText;
    public final int taskColor;
    public final double taskAmount;
    /** Sent shifted by one so -1 stays non-negative on the wire. */
    public final int taskSeconds;
    public final String taskName;
    public final String comboKey;
    public final String taskKey;
    public final String taskSubjectKey;
    public final List<Loadout> loadout;
    public final int active;
    /**
     * False only when a decoded buffer ended right after the rebirths byte; both value
     * constructors set it to true, the short one by delegation.
     */
    public final boolean hasLoadout;

    /**
     * One loadout entry; entries with a null or empty id are dropped by both constructors, and the
     * full constructor also maps a null name or key to "".
     */
    public record Loadout(String id, String name, String key, int color) {}

    /** Convenience constructor without the key and loadout fields. */
    public MasterHudS2C(boolean enabled, String[] ids, byte[] levels, int[] cooldown,
                        int[] cooldownTotal, int[] kiCost, int selected, String comboName,
                        int comboCooldown, String taskName, String taskText, int taskColor,
                        double taskProgress, double taskAmount, int taskSeconds, int rebirths) {
        // Delegates with empty keys, an empty loadout and active -1, so the result reports
        // hasLoadout true but carries no entries.
        this(enabled, ids, levels, cooldown, cooldownTotal, kiCost, selected, comboName,
                comboCooldown, taskName, taskText, taskColor, taskProgress, taskAmount, taskSeconds,
                rebirths, "", "", "", java.util.List.of(), -1);
    }

    public MasterHudS2C(boolean enabled, String[] ids, byte[] levels, int[] cooldown,
                        int[] cooldownTotal, int[] kiCost, int selected, String comboName,
                        int comboCooldown, String taskName, String taskText, int taskColor,
                        double taskProgress, double taskAmount, int taskSeconds, int rebirths,
                        String comboKey, String taskKey, String taskSubjectKey,
                        List<Loadout> loadout, int active) {
        this.enabled = enabled;
        // Copies SLOTS entries from each array, padding with "" or 0 when an array is null or
        // shorter, and ignoring extra entries; for example, an ids array of length 2 leaves slots
        // 2 and 3 as "".
        for (int i = 0; i < SLOTS; i++) {
            this.ids[i] = ids != null && i < ids.length && ids[i] != null ? ids[i] : "";
            this.levels[i] = levels != null && i < levels.length ? levels[i] : 0;
            this.cooldown[i] = cooldown != null && i < cooldown.length ? cooldown[i] : 0;
            this.cooldownTotal[i] = cooldownTotal != null && i < cooldownTotal.length ? cooldownTotal[i] : 0;
            this.kiCost[i] = kiCost != null && i < kiCost.length ? kiCost[i] : 0;
        }
        // Clamps into 0..SLOTS-1: 7 becomes 3 and -2 becomes 0.
        this.selected = Math.max(0, Math.min(SLOTS - 1, selected));
        this.comboName = comboName == null ? "" : comboName;
        this.comboCooldown = comboCooldown;
        this.taskName = taskName == null ? "" : taskName;
        this.taskText = taskText == null ? "" : taskText;
        this.taskColor = taskColor;
        this.taskProgress = taskProgress;
        this.taskAmount = taskAmount;
        this.taskSeconds = taskSeconds;
        this.rebirths = rebirths;
        this.comboKey = comboKey == null ? "" : comboKey;
        this.taskKey = taskKey == null ? "" : taskKey;
        this.taskSubjectKey = taskSubjectKey == null ? "" : taskSubjectKey;
        List<Loadout> out = new ArrayList<>();
        // Keeps at most LOADOUT entries in input order, skipping null entries and blank ids; six
        // valid entries keep only the first four.
        if (loadout != null) for (Loadout l : loadout)
            if (l != null && l.id() != null && !l.id().isEmpty() && out.size() < LOADOUT)
                out.add(new Loadout(l.id(), l.name() == null ? "" : l.name(),
                        l.key() == null ? "" : l.key(), l.color()));
        // List.copyOf stores an unmodifiable list.
        this.loadout = List.copyOf(out);
        // active must index the filtered list, otherwise it becomes -1; active 2 with one
        // surviving entry gives -1.
        this.active = active >= 0 && active < this.loadout.size() ? active : -1;
        this.hasLoadout = true;
    }

    /**
     * Reads fields in exactly the order encode writes them, so a change to one side must be
     * mirrored in the other.
     */
    public MasterHudS2C(FriendlyByteBuf buf) {
        enabled = buf.readBoolean();
        for (int i = 0; i < SLOTS; i++) {
            ids[i] = buf.m_130136_(48);
            levels[i] = buf.readByte();
            cooldown[i] = buf.m_130242_();
            cooldownTotal[i] = buf.m_130242_();
            kiCost[i] = buf.m_130242_();
        }
        // Stored as read; the clamp applied by the value constructor is not repeated here.
        selected = buf.readByte();
        comboName = buf.m_130136_(96);
        comboCooldown = buf.m_130242_();
        taskName = buf.m_130136_(128);
        taskText = buf.m_130136_(256);
        taskColor = buf.readInt();
        taskProgress = buf.readDouble();
        taskAmount = buf.readDouble();
        // Undoes the +1 shift from encode: a wire value of 0 yields -1.
        taskSeconds = buf.m_130242_() - 1;
        rebirths = buf.readByte();
        // Older senders stop here; the key and loadout fields are optional.
        boolean more = buf.isReadable();
        hasLoadout = more;
        comboKey = more ? buf.m_130136_(160) : "";
        taskKey = more ? buf.m_130136_(160) : "";
        taskSubjectKey = more ? buf.m_130136_(160) : "";
        List<Loadout> ld = new ArrayList<>();
        // Every entry is read in full even when it is then discarded, which keeps the buffer
        // aligned for the next entry and for the trailing active byte.
        int n = more ? buf.readByte() : 0;
        for (int i = 0; i < n; i++) {
            String a = buf.m_130136_(64), nm = buf.m_130136_(96),
                    f = buf.m_130136_(160);
            int ai = buf.readInt();
            // Entries past LOADOUT or with an empty id are dropped.
            if (ld.size() < LOADOUT && !a.isEmpty()) ld.add(new Loadout(a, nm, f, ai));
        }
        this.loadout = List.copyOf(ld);
        int act = more ? buf.readByte() : -1;
        // Same bounds check as the value constructor, applied to the filtered list.
        this.active = act >= 0 && act < this.loadout.size() ? act : -1;
    }

    /**
     * The optional tail is written unconditionally, so output from this method decodes with
     * hasLoadout true.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
        for (int i = 0; i < SLOTS; i++) {
            // Each string is clipped to the same limit passed alongside it, which is also the
            // limit the decoder uses for that field.
            buf.m_130072_(clip(ids[i], 48), 48);
            buf.writeByte(levels[i]);
            // Cooldowns, totals, ki cost and comboCooldown are floored at 0 before writing, so a
            // negative value decodes as 0.
            buf.m_130130_(Math.max(0, cooldown[i]));
            buf.m_130130_(Math.max(0, cooldownTotal[i]));
            buf.m_130130_(Math.max(0, kiCost[i]));
        }
        buf.writeByte(selected);
        buf.m_130072_(clip(comboName, 96), 96);
        buf.m_130130_(Math.max(0, comboCooldown));
        buf.m_130072_(clip(taskName, 128), 128);
        buf.m_130072_(clip(taskText, 256), 256);
        buf.writeInt(taskColor);
        buf.writeDouble(taskProgress);
        buf.writeDouble(taskAmount);
        // -1 goes out as 0, and the decoder subtracts 1 to restore it.
        buf.m_130130_(taskSeconds + 1);
        buf.writeByte(rebirths);
        buf.m_130072_(clip(comboKey, 160), 160);
        buf.m_130072_(clip(taskKey, 160), 160);
        buf.m_130072_(clip(taskSubjectKey, 160), 160);
        // The entry count and the active index each take a single byte; the constructors keep the
        // count at or below LOADOUT and active within -1..size-1.
        buf.writeByte(loadout.size());
        for (Loadout l : loadout) {
            buf.m_130072_(clip(l.id(), 64), 64);
            buf.m_130072_(clip(l.name(), 96), 96);
            buf.m_130072_(clip(l.key(), 160), 160);
            buf.writeInt(l.color());
        }
        buf.writeByte(active);
    }

    /**
     * Truncates to max characters and maps null to "", so encode never passes null on.
     */
    private static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * DistExecutor runs handleHud only on the client side; the packet is marked handled either
     * way.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MastersClient.handleHud(this));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Cap on loadout entries, enforced by the full constructor and by the buffer constructor.
     */
    public static final int LOADOUT = 4;
}
