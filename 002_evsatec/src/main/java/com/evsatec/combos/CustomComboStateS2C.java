/*
 * Carries a full snapshot of the custom combo screen from server to client. It holds flags, a
 * focus string, formula parameters, limits, balances and costs, then four counted lists:
 * animations, Ki options, master inputs and combo rows. encode writes each field in a fixed order,
 * cutting strings and capping each list at MAX_LIST. The buffer constructor reads the same
 * sequence with matching string maxima. handle passes the decoded snapshot to the client-side
 * handler only on the client dist.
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
 * Server -> client snapshot of the custom combo state: settings, costs, available animations,
 * Ki options, master inputs and the combo rows. Each list is capped at {@code MAX_LIST} entries.
 */
public class CustomComboStateS2C {

    /**
     * Values for Entry.status, sent as a single byte per combo row.
     */
    public static final byte OK = 0;
    public static final byte SHADOW_MASTER = 1;
    public static final byte SHADOW_OWN = 2;
    public static final byte KI_UNEQUIPPED = 3;
    public static final byte KI_MISSING = 4;

    /**
     * Caps each list count on both encode and decode, so a list of 300 combos sends only its first
     * 256 rows.
     */
    private static final int MAX_LIST = 256;

    /** One Ki option; {@code equipped} marks whether it is currently equipped. */
    public record Ki(String id, String name, int color, boolean equipped) {}

    /** One master input with its display name and name key. */
    public record MasterInput(String input, String name, String nameKey) {}

    /**
     * One combo row. The trailing {@code move, realm, extra} fields are written after the
     * other fields on the wire.
     */
    public record Entry(String id, String name, String author, String input, String anim,
                        String effect, String ki, String kiName, int level, double mult,
                        int cooldown, double power, long upTp, long upZeni, int readyIn,
                        byte status, String note,
                        String move, String realm, String extra) {
        /** Form without the trailing fields, which default to "". */
        public Entry(String id, String name, String author, String input, String anim,
                     String effect, String ki, String kiName, int level, double mult,
                     int cooldown, double power, long upTp, long upZeni, int readyIn,
                     byte status, String note) {
            // Delegates with empty move, realm and extra, so rows built this way still encode
            // those three fields as empty strings.
            this(id, name, author, input, anim, effect, ki, kiName, level, mult, cooldown,
                 power, upTp, upZeni, readyIn, status, note, "", "", "");
        }
    }

    public final boolean open, enabled, engine;
    public final String focus;
    public final ComboFormula.Params params;
    public final int maxCombos, nameMax;
    public final long zeni, tp, createZeni, createTp, editZeni;
    public final boolean kiAllowed, kiRequired;
    public final List<String> anims;
    public final List<Ki> kis;
    public final List<MasterInput> masters;
    public final List<Entry> combos;

    /**
     * Stores the given lists and params as passed. encode later calls params.encode and each
     * list's size, so none of them may be null when the packet is sent; only focus is
     * null-replaced.
     */
    public CustomComboStateS2C(boolean open, boolean enabled, boolean engine, String focus,
                               ComboFormula.Params params, int maxCombos, int nameMax,
                               long zeni, long tp, long createZeni, long createTp, long editZeni,
                               boolean kiAllowed, boolean kiRequired,
                               List<String> anims, List<Ki> kis, List<MasterInput> masters,
                               List<Entry> combos) {
        this.open = open; this.enabled = enabled; this.engine = engine;
        this.focus = focus == null ? "" : focus;
        this.params = params;
        this.maxCombos = maxCombos; this.nameMax = nameMax;
        this.zeni = zeni; this.tp = tp;
        this.createZeni = createZeni; this.createTp = createTp; this.editZeni = editZeni;
        this.kiAllowed = kiAllowed; this.kiRequired = kiRequired;
        this.anims = anims; this.kis = kis; this.masters = masters; this.combos = combos;
    }

    public CustomComboStateS2C(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        this.enabled = buf.readBoolean();
        this.engine = buf.readBoolean();
        this.focus = buf.m_130136_(64);
        // ComboFormula.Params reads its own fields at this point, so its decode must consume
        // exactly what its encode writes, or every later field shifts.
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
        // Each list is prefixed by its count. The count is capped at MAX_LIST before allocating,
        // so the initial capacity is at most 256.
        int n = Math.min(MAX_LIST, buf.m_130242_());
        List<String> a = new ArrayList<>(n);
        for (int i = 0; i < n; i++) a.add(buf.m_130136_(128));
        this.anims = a;
        n = Math.min(MAX_LIST, buf.m_130242_());
        List<Ki> k = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            k.add(new Ki(buf.m_130136_(256), buf.m_130136_(256), buf.readInt(), buf.readBoolean()));
        this.kis = k;
        n = Math.min(MAX_LIST, buf.m_130242_());
        List<MasterInput> m = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            m.add(new MasterInput(buf.m_130136_(32), buf.m_130136_(128), buf.m_130136_(128)));
        this.masters = m;
        n = Math.min(MAX_LIST, buf.m_130242_());
        List<Entry> c = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Twenty reads in argument order, matching encode field by field: eight strings, then
            // level, mult, cooldown, power, upTp, upZeni, readyIn, status and note, and finally
            // move, realm and extra.
            c.add(new Entry(buf.m_130136_(32), buf.m_130136_(64), buf.m_130136_(64),
                buf.m_130136_(32), buf.m_130136_(128), buf.m_130136_(32),
                buf.m_130136_(256), buf.m_130136_(256), buf.m_130242_(),
                buf.readDouble(), buf.m_130242_(), buf.readDouble(),
                buf.readLong(), buf.readLong(), buf.m_130242_(),
                buf.readByte(), buf.m_130136_(128),
                buf.m_130136_(96), buf.m_130136_(64), buf.m_130136_(32)));
        }
        this.combos = c;
    }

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
        int n = Math.min(MAX_LIST, anims.size());
        buf.m_130130_(n);
        // Each string goes through cut with the same maximum the decoder reads with, so an
        // over-long value is shortened rather than written at full length.
        for (int i = 0; i < n; i++) buf.m_130072_(cut(anims.get(i), 128), 128);
        n = Math.min(MAX_LIST, kis.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Ki k = kis.get(i);
            buf.m_130072_(cut(k.id(), 256), 256);
            // A 300-character Ki name, for example, goes out as its first 256 characters.
            buf.m_130072_(cut(k.name(), 256), 256);
            buf.writeInt(k.color());
            buf.writeBoolean(k.equipped());
        }
        n = Math.min(MAX_LIST, masters.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            MasterInput m = masters.get(i);
            buf.m_130072_(cut(m.input(), 32), 32);
            buf.m_130072_(cut(m.name(), 128), 128);
            buf.m_130072_(cut(m.nameKey(), 128), 128);
        }
        // Entry fields are written in record order, ending with move, realm and extra, which the
        // decoder reads last.
        n = Math.min(MAX_LIST, combos.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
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
            buf.m_130072_(cut(e.move(), 96), 96);
            buf.m_130072_(cut(e.realm(), 64), 64);
            buf.m_130072_(cut(e.extra(), 32), 32);
        }
    }

    /**
     * Null becomes empty; otherwise the first max characters are kept, as in CustomComboC2S.
     */
    private static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // unsafeRunWhenOn runs the inner supplier only on the client dist, so CustomComboClient is
        // referenced only there; the packet is marked handled on both sides.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> CustomComboClient.handleState(this));
        ctx.get().setPacketHandled(true);
    }
}
