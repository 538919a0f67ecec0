/*
 * Builds, writes and reads the server's full snapshot of one player's custom-combo screen: flags,
 * costs, the player's currencies, the ComboFormula balancing table, and four lists (animation ids,
 * Ki entries, master inputs and combo entries). The server fills it through the long constructor
 * and encode. The client rebuilds it with the buffer constructor, and handle passes it to
 * CustomComboClient.handleState on the client dist only. Encode and the buffer constructor must
 * keep the same field order and caps: every list is cut to MAX_LIST items and every string to a
 * fixed length, with cut turning null into an empty string.
 */
package com.evsatec.combos;

import com.evsatec.client.combos.CustomComboClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client snapshot of one player's custom-combo state: settings, costs, balancing
 * params, available animations and Ki, master inputs and the player's combo entries.
 */
public class CustomComboStateS2C {

    // Entry status codes.
    public static final byte OK = 0;
    /**
     * Codes carried in Entry.status; the byte is written and read without checking that it is one
     * of these.
     */
    public static final byte SHADOW_MASTER = 1;
    public static final byte SHADOW_OWN = 2;
    public static final byte KI_UNEQUIPPED = 3;
    public static final byte KI_MISSING = 4;

    // Cap on each list's length, both when reading and writing.
    private static final int MAX_LIST = 256;

    public final boolean open;
    public final boolean enabled;
    public final boolean engine;
    public final String focus;
    /**
     * Sent through ComboFormula.Params.encode and decode; the decoder clamps maxLevel to
     * 1..ABS_MAX_LEVEL, so a server value of 50 arrives as 20.
     */
    public final ComboFormula.Params params;
    public final int maxCombos;
    public final int nameMax;
    public final long zeni;
    public final long tp;
    public final long createZeni;
    public final long createTp;
    public final long editZeni;
    public final boolean kiAllowed;
    public final boolean kiRequired;

    public final List<String> anims;       // animation ids
    public final List<Ki> kis;

    /**
     * One Ki option: id, display name, a color sent as a raw int, and whether the player has it
     * equipped.
     */
    public record Ki(String id, String name, int color, boolean equipped) {
    }

    /** One master input: its binding, display name and name translation key. */
    public record MasterInput(String input, String name, String nameKey) {
    }

    public final List<MasterInput> masters;
    public final List<Entry> combos;

    /**
     * One combo row whose component order is the wire order: eight strings, then level, mult,
     * cooldown, power, the two upgrade costs, readyIn, status and note.
     */
    public record Entry(String id, String name, String author, String input, String anim, String effect,
            String ki, String kiName, int level, double mult, int cooldown, double power,
            long upTp, long upZeni, int readyIn, byte status, String note) {
    }

    /**
     * Lists and params are stored by reference and must be non-null, because encode calls size()
     * and params.encode on them; only focus is defaulted when null.
     */
    public CustomComboStateS2C(boolean open, boolean enabled, boolean engine, String focus, ComboFormula.Params params,
            int maxCombos, int nameMax, long zeni, long tp, long createZeni, long createTp, long editZeni,
            boolean kiAllowed, boolean kiRequired, List<String> anims, List<Ki> kis, List<MasterInput> masters,
            List<Entry> combos) {
        this.open = open;
        this.enabled = enabled;
        this.engine = engine;
        this.focus = focus == null ? "" : focus;
        this.params = params;
        this.maxCombos = maxCombos;
        this.nameMax = nameMax;
        this.zeni = zeni;
        this.tp = tp;
        this.createZeni = createZeni;
        this.createTp = createTp;
        this.editZeni = editZeni;
        this.kiAllowed = kiAllowed;
        this.kiRequired = kiRequired;
        this.anims = anims;
        this.kis = kis;
        this.masters = masters;
        this.combos = combos;
    }

    public CustomComboStateS2C(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        this.enabled = buf.readBoolean();
        this.engine = buf.readBoolean();
        this.focus = buf.m_130136_(64);
        this.params = ComboFormula.Params.decode(buf);
        this.maxCombos = buf.m_130242_();
        this.nameMax = buf.m_130242_();
        this.zeni = buf.readLong();
        this.tp = buf.readLong();
        this.createZeni = buf.readLong();
        this.createTp = buf.readLong();
        this.editZeni = buf.readLong();
        this.kiAllowed = buf.readBoolean();
        this.kiRequired = buf.readBoolean();
        // Clamping the count bounds the allocation: a count of 1000 yields a list sized for 256.
        int animN = Math.min(MAX_LIST, buf.m_130242_());
        this.anims = new ArrayList<>(animN);
        for (int i = 0; i < animN; i++) {
            this.anims.add(buf.m_130136_(128));
        }
        int kiN = Math.min(MAX_LIST, buf.m_130242_());
        this.kis = new ArrayList<>(kiN);
        for (int i = 0; i < kiN; i++) {
            // Java evaluates constructor arguments left to right, so these reads happen in the
            // record's order: id, name, color, equipped.
            this.kis.add(new Ki(buf.m_130136_(256), buf.m_130136_(256), buf.readInt(), buf.readBoolean()));
        }
        int masterN = Math.min(MAX_LIST, buf.m_130242_());
        this.masters = new ArrayList<>(masterN);
        for (int i = 0; i < masterN; i++) {
            this.masters.add(new MasterInput(buf.m_130136_(32), buf.m_130136_(128), buf.m_130136_(128)));
        }
        int comboN = Math.min(MAX_LIST, buf.m_130242_());
        this.combos = new ArrayList<>(comboN);
        for (int i = 0; i < comboN; i++) {
            // The same left-to-right argument evaluation ties these seventeen reads to Entry's
            // component order, so inserting a field means changing the encode loop at the same
            // position.
            this.combos.add(new Entry(buf.m_130136_(32), buf.m_130136_(64), buf.m_130136_(64), buf.m_130136_(32),
                    buf.m_130136_(128), buf.m_130136_(32), buf.m_130136_(256), buf.m_130136_(256), buf.m_130242_(),
                    buf.readDouble(), buf.m_130242_(), buf.readDouble(), buf.readLong(), buf.readLong(),
                    buf.m_130242_(), buf.readByte(), buf.m_130136_(128)));
        }
    }

    /**
     * Precondition: params, all four lists and their elements are non-null; null strings inside
     * them are sent as empty.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.writeBoolean(enabled);
        buf.writeBoolean(engine);
        buf.m_130072_(focus, 64);
        params.encode(buf);
        buf.m_130130_(maxCombos);
        buf.m_130130_(nameMax);
        buf.writeLong(zeni);
        buf.writeLong(tp);
        buf.writeLong(createZeni);
        buf.writeLong(createTp);
        buf.writeLong(editZeni);
        buf.writeBoolean(kiAllowed);
        buf.writeBoolean(kiRequired);
        // Lists and strings are capped the same way the reader caps them.
        int animN = Math.min(MAX_LIST, anims.size());
        buf.m_130130_(animN);
        for (int i = 0; i < animN; i++) {
            // cut trims before writing so the write call never receives more chars than its cap; a
            // 130-char id goes out as its first 128.
            buf.m_130072_(cut(anims.get(i), 128), 128);
        }
        int kiN = Math.min(MAX_LIST, kis.size());
        buf.m_130130_(kiN);
        for (int i = 0; i < kiN; i++) {
            Ki k = kis.get(i);
            buf.m_130072_(cut(k.id(), 256), 256);
            buf.m_130072_(cut(k.name(), 256), 256);
            buf.writeInt(k.color());
            buf.writeBoolean(k.equipped());
        }
        int masterN = Math.min(MAX_LIST, masters.size());
        buf.m_130130_(masterN);
        for (int i = 0; i < masterN; i++) {
            MasterInput m = masters.get(i);
            buf.m_130072_(cut(m.input(), 32), 32);
            buf.m_130072_(cut(m.name(), 128), 128);
            buf.m_130072_(cut(m.nameKey(), 128), 128);
        }
        int comboN = Math.min(MAX_LIST, combos.size());
        buf.m_130130_(comboN);
        for (int i = 0; i < comboN; i++) {
            Entry e = combos.get(i);
            buf.m_130072_(cut(e.id(), 32), 32);
            buf.m_130072_(cut(e.name(), 64), 64);
            buf.m_130072_(cut(e.author(), 64), 64);
            buf.m_130072_(cut(e.input(), 32), 32);
            buf.m_130072_(cut(e.anim(), 128), 128);
            buf.m_130072_(cut(e.effect(), 32), 32);
            buf.m_130072_(cut(e.ki(), 256), 256);
            buf.m_130072_(cut(e.kiName(), 256), 256);
            buf.m_130130_(e.level());
            buf.writeDouble(e.mult());
            buf.m_130130_(e.cooldown());
            buf.writeDouble(e.power());
            buf.writeLong(e.upTp());
            buf.writeLong(e.upZeni());
            buf.m_130130_(e.readyIn());
            buf.writeByte(e.status());
            buf.m_130072_(cut(e.note(), 128), 128);
        }
    }

    /**
     * Same helper as in CustomComboC2S: null becomes the empty string, and longer text keeps its
     * first max chars.
     */
    private static String cut(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() > max ? s.substring(0, max) : s;
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The double supplier defers touching CustomComboClient until the client dist is
        // confirmed, so a dedicated server never loads that client class; the packet is marked
        // handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CustomComboClient.handleState(this));
        context.get().setPacketHandled(true);
    }
}
