/*
 * Carries the HUD state from server to client: four ability slots held in parallel arrays, combo
 * and task details, and a wheel of basic abilities followed by ultimates. The server builds it
 * with one of three constructors, where the shorter two delegate with empty defaults. It can then
 * set slot names through names(). encode writes every field in a fixed order, and the buffer
 * constructor reads them back in that same order, treating the trailing sections as optional.
 * handle passes the decoded packet to the client HUD code.
 */
package com.evsatec.masters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * The HUD bar data.
 */
public class MasterHudS2C {
    /**
     * Every per-slot array is sized by this value, and the constructors and encode loop exactly
     * this many times, so the wire layout holds exactly this many slot records on both ends.
     */
    public static final int SLOTS = 4;
    public final String[] ids = new String[SLOTS];
    public final String[] names = new String[SLOTS];
    public final byte[] levels;
    public final int[] cooldown;
    public final int[] cooldownTotal;
    public final int[] kiCost;        // 0 = free
    public final int selected;
    public final boolean enabled;
    public final String comboName;
    public final int comboCooldown;   // 0 = ready
    public final String taskName;
    public final String taskText;
    public final int taskColor;
    public final double taskProgress;
    public final double taskAmount;
    public final int taskSeconds;     // remaining seconds, -1 = untimed
    public final int rebirths;
    public final String comboKey;
    public final String taskKey;
    public final String taskSubjectKey;

    /**
     * One ability on the wheel.
     */
    public record Loadout(String id, String name, String key, int color) {
    }

    /**
     * Maximum number of ultimates kept, enforced when building the list and when decoding.
     */
    public static final int ULTS = 8;

    /** Learned basic abilities in wheel order, capped at {@link #LOADOUT}. */
    public final List<Loadout> loadout;
    /** Active slice index into {@link #loadout}, or -1 = none. */
    public final int active;
    /** Whether the wheel section was present in the data. */
    public final boolean hasLoadout;

    /** Learned ultimates, capped at {@link #ULTS}. Empty when the section is absent. */
    public final List<Loadout> ults;
    /** Active ultimate index into {@link #ults}, or -1 = none. */
    public final int ultActive;
    /** The selected ultimate's remaining cooldown, 0 = ready. */
    public final int ultCooldown;

    /**
     * Shortest form: passes "" for the three key strings and an empty basics wheel with active -1
     * on to the middle constructor.
     */
    public MasterHudS2C(boolean enabled, String[] ids, byte[] levels, int[] cooldown,
                        int[] cooldownTotal, int[] kiCost, int selected, String comboName,
                        int comboCooldown, String taskName, String taskText, int taskColor,
                        double taskProgress, double taskAmount, int taskSeconds, int rebirths) {
        this(enabled, ids, levels, cooldown, cooldownTotal, kiCost, selected, comboName,
                comboCooldown, taskName, taskText, taskColor, taskProgress, taskAmount,
                taskSeconds, rebirths, "", "", "", List.of(), -1);
    }

    /**
     * Adds the keys and basics, and forwards no ultimates, ultActive -1 and ultCooldown 0 to the
     * full constructor.
     */
    public MasterHudS2C(boolean enabled, String[] ids, byte[] levels, int[] cooldown,
                        int[] cooldownTotal, int[] kiCost, int selected, String comboName,
                        int comboCooldown, String taskName, String taskText, int taskColor,
                        double taskProgress, double taskAmount, int taskSeconds, int rebirths,
                        String comboKey, String taskKey, String taskSubjectKey,
                        List<Loadout> loadout, int active) {
        this(enabled, ids, levels, cooldown, cooldownTotal, kiCost, selected, comboName,
                comboCooldown, taskName, taskText, taskColor, taskProgress, taskAmount,
                taskSeconds, rebirths, comboKey, taskKey, taskSubjectKey, loadout, active,
                List.of(), -1, 0);
    }

    /**
     * Normalises its input so that no field is left null and every array is exactly SLOTS long.
     */
    public MasterHudS2C(boolean enabled, String[] ids, byte[] levels, int[] cooldown,
                        int[] cooldownTotal, int[] kiCost, int selected, String comboName,
                        int comboCooldown, String taskName, String taskText, int taskColor,
                        double taskProgress, double taskAmount, int taskSeconds, int rebirths,
                        String comboKey, String taskKey, String taskSubjectKey,
                        List<Loadout> loadout, int active, List<Loadout> ults, int ultActive,
                        int ultCooldown) {
        Arrays.fill(names, "");
        this.levels = new byte[SLOTS];
        this.cooldown = new int[SLOTS];
        this.cooldownTotal = new int[SLOTS];
        this.kiCost = new int[SLOTS];
        this.enabled = enabled;
        for (int i = 0; i < SLOTS; i++) {
            // A null or short source array yields "" or 0 for the missing slots, and entries past
            // SLOTS are ignored; for example, ids of length 2 leaves slots 2 and 3 as "".
            this.ids[i] = ids != null && i < ids.length && ids[i] != null ? ids[i] : "";
            this.levels[i] = levels != null && i < levels.length ? levels[i] : 0;
            this.cooldown[i] = cooldown != null && i < cooldown.length ? cooldown[i] : 0;
            this.cooldownTotal[i] = cooldownTotal != null && i < cooldownTotal.length ? cooldownTotal[i] : 0;
            this.kiCost[i] = kiCost != null && i < kiCost.length ? kiCost[i] : 0;
        }
        // Clamped into 0..SLOTS-1, so 7 becomes 3 and -2 becomes 0.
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
        List<Loadout> list = new ArrayList<>();
        if (loadout != null) for (Loadout l : loadout) {
            // Skips null entries and entries whose id is null or empty, keeps the first LOADOUT
            // valid ones in order, and replaces a null name or key with "".
            if (l != null && l.id() != null && !l.id().isEmpty() && list.size() < LOADOUT) {
                list.add(new Loadout(l.id(), l.name() == null ? "" : l.name(),
                        l.key() == null ? "" : l.key(), l.color()));
            }
        }
        // List.copyOf makes the field unmodifiable, which is what lets wheel() hand it out
        // directly.
        this.loadout = List.copyOf(list);
        // Checked against the filtered list rather than the input, so two kept entries with active
        // 3 gives -1.
        this.active = active >= 0 && active < this.loadout.size() ? active : -1;
        // Always true on this path; only the buffer constructor can leave it false.
        this.hasLoadout = true;
        List<Loadout> ul = new ArrayList<>();
        if (ults != null) for (Loadout l : ults) {
            if (l != null && l.id() != null && !l.id().isEmpty() && ul.size() < ULTS) {
                ul.add(new Loadout(l.id(), l.name() == null ? "" : l.name(),
                        l.key() == null ? "" : l.key(), l.color()));
            }
        }
        this.ults = List.copyOf(ul);
        this.ultActive = ultActive >= 0 && ultActive < this.ults.size() ? ultActive : -1;
        // A negative cooldown is stored as 0, meaning ready.
        this.ultCooldown = Math.max(0, ultCooldown);
    }

    /**
     * The wheel's display order: basics (already capped at LOADOUT) first, then ultimates
     * (capped at ULTS).
     */
    public java.util.List<Loadout> wheel() {
        // With no ultimates this returns the unmodifiable loadout itself; otherwise it returns a
        // fresh list, so callers should treat the result as read-only.
        if (ults.isEmpty()) return loadout;
        java.util.List<Loadout> all = new java.util.ArrayList<>(loadout);
        all.addAll(ults);
        return all;
    }

    /** The wheel-wide active index: the ultimate offset into {@link #wheel()}'s order, else {@link #active}. */
    public int wheelActive() {
        // An active ultimate wins over the basic index; with 3 basics and ultActive 1 the result
        // is 4, which is the second ultimate in wheel().
        return ultActive >= 0 ? loadout.size() + ultActive : active;
    }

    /** Maximum number of basic abilities kept on the wheel. */
    public static final int LOADOUT = 4;

    /**
     * Reads fields in exactly the order encode writes them, so any change to one side must be
     * mirrored on the other.
     */
    public MasterHudS2C(FriendlyByteBuf buf) {
        Arrays.fill(names, "");
        this.levels = new byte[SLOTS];
        this.cooldown = new int[SLOTS];
        this.cooldownTotal = new int[SLOTS];
        this.kiCost = new int[SLOTS];
        this.enabled = buf.readBoolean();
        for (int i = 0; i < SLOTS; i++) {
            // Each string read uses the same length limit that encode clips and writes with for
            // that field.
            this.ids[i] = buf.m_130136_(48);
            this.levels[i] = buf.readByte();
            this.cooldown[i] = buf.m_130242_();
            this.cooldownTotal[i] = buf.m_130242_();
            this.kiCost[i] = buf.m_130242_();
        }
        // Read as sent; unlike the full constructor, this value is not clamped here.
        this.selected = buf.readByte();
        this.comboName = buf.m_130136_(96);
        this.comboCooldown = buf.m_130242_();
        this.taskName = buf.m_130136_(128);
        this.taskText = buf.m_130136_(256);
        this.taskColor = buf.readInt();
        this.taskProgress = buf.readDouble();
        this.taskAmount = buf.readDouble();
        // The wire value is shifted by one, so untimed -1 travels as 0 and 30 seconds travels as
        // 31 before coming back as 30.
        this.taskSeconds = buf.m_130242_() - 1;
        this.rebirths = buf.readByte();
        // Trailing fields are optional; a buffer that stops short leaves the wheel empty
        // rather than desyncing the buffer.
        boolean more = buf.isReadable();
        this.hasLoadout = more;
        this.comboKey = more ? buf.m_130136_(160) : "";
        this.taskKey = more ? buf.m_130136_(160) : "";
        this.taskSubjectKey = more ? buf.m_130136_(160) : "";
        List<Loadout> list = new ArrayList<>();
        // Without trailing data no entries are read, and active falls back to -1 below.
        int count = more ? buf.readByte() : 0;
        for (int i = 0; i < count; i++) {
            String id = buf.m_130136_(64);
            String name = buf.m_130136_(96);
            String key = buf.m_130136_(160);
            int color = buf.readInt();
            // All fields of every entry are read even when the entry is dropped for the cap or an
            // empty id, which keeps later reads aligned; of 6 entries, all are read but only the
            // first 4 non-empty ones are kept.
            if (list.size() < LOADOUT && !id.isEmpty()) list.add(new Loadout(id, name, key, color));
        }
        this.loadout = List.copyOf(list);
        int activeRaw = more ? buf.readByte() : -1;
        this.active = activeRaw >= 0 && activeRaw < this.loadout.size() ? activeRaw : -1;
        List<Loadout> ultList = new ArrayList<>();
        int ultActiveRaw = -1;
        int ultCooldownRaw = 0;
        // Ultimate wheel trails the basics; if absent it stays empty.
        if (more && buf.isReadable()) {
            int uc = buf.readByte();
            for (int i = 0; i < uc; i++) {
                String id = buf.m_130136_(64);
                String name = buf.m_130136_(96);
                String key = buf.m_130136_(160);
                int color = buf.readInt();
                if (ultList.size() < ULTS && !id.isEmpty()) ultList.add(new Loadout(id, name, key, color));
            }
            // These two are only read inside this block; otherwise they stay at -1 and 0.
            ultActiveRaw = buf.readByte();
            ultCooldownRaw = buf.m_130242_();
        }
        // Slot names sit after the ult block. A buffer that stops short leaves the slots blank
        // rather than desyncing the buffer.
        if (more && buf.isReadable()) {
            // When absent, the names keep the "" from the fill at the top of the constructor.
            for (int i = 0; i < SLOTS; i++) this.names[i] = buf.m_130136_(64);
        }
        this.ults = List.copyOf(ultList);
        this.ultActive = ultActiveRaw >= 0 && ultActiveRaw < this.ults.size() ? ultActiveRaw : -1;
        this.ultCooldown = Math.max(0, ultCooldownRaw);
    }

    /**
     * Overwrites all SLOTS names, turning null or missing entries into "", and returns this so it
     * can be chained right after construction and before encode.
     */
    public MasterHudS2C names(String[] n) {
        for (int i = 0; i < SLOTS; i++) names[i] = n != null && i < n.length && n[i] != null ? n[i] : "";
        return this;
    }

    /**
     * Writes every optional section unconditionally, so a buffer from this encoder always passes
     * the reader's isReadable checks.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
        for (int i = 0; i < SLOTS; i++) {
            // clip trims the string to the same character limit that is passed to the write and
            // used by the reader.
            buf.m_130072_(clip(ids[i], 48), 48);
            buf.writeByte(levels[i]);
            // Negative cooldowns and costs are sent as 0.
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
        // Adds one so that -1 for untimed travels as 0; the reader subtracts the one again.
        buf.m_130130_(taskSeconds + 1);
        buf.writeByte(rebirths);
        buf.m_130072_(clip(comboKey, 160), 160);
        buf.m_130072_(clip(taskKey, 160), 160);
        buf.m_130072_(clip(taskSubjectKey, 160), 160);
        // The count fits in a byte because the lists are already capped at LOADOUT and ULTS.
        buf.writeByte(loadout.size());
        for (Loadout l : loadout) {
            buf.m_130072_(clip(l.id(), 64), 64);
            buf.m_130072_(clip(l.name(), 96), 96);
            buf.m_130072_(clip(l.key(), 160), 160);
            buf.writeInt(l.color());
        }
        // A -1 for none survives the byte round trip, because the reader's readByte is signed.
        buf.writeByte(active);
        buf.writeByte(ults.size());
        for (Loadout l : ults) {
            buf.m_130072_(clip(l.id(), 64), 64);
            buf.m_130072_(clip(l.name(), 96), 96);
            buf.m_130072_(clip(l.key(), 160), 160);
            buf.writeInt(l.color());
        }
        // Same as active: -1 is written as a byte and read back as -1.
        buf.writeByte(ultActive);
        buf.m_130130_(ultCooldown);
        // Slot names go last, matching the final optional block the reader checks for.
        for (int i = 0; i < SLOTS; i++) buf.m_130072_(clip(names[i], 64), 64);
    }

    /**
     * null becomes "", and anything longer than max keeps only its first max characters.
     */
    private static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * The HUD update runs only on the client dist, but the packet is marked handled either way.
     */
    public void handle(Supplier<NetworkEvent.Context> context) {
        net.minecraftforge.api.distmarker.Dist dist = net.minecraftforge.api.distmarker.Dist.CLIENT;
        net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(dist,
                () -> () -> com.evsatec.client.masters.MastersClient.handleHud(this));
        context.get().setPacketHandled(true);
    }
}
