/*
 * Packs four kinds of server-to-client QTE message into one class. Each message is a type byte,
 * then the session, then only the fields that type uses. The static factories fill the unused
 * fields with defaults. encode writes each type's fields in a fixed order, and the buffer
 * constructor reads them back in that order into locals, leaving defaults for the rest. On the
 * client, handle gives the decoded message to UltQteScreen.handle.
 */
package com.evsatec.realms;

import com.evsatec.client.UltQteScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: drives the quick-press combo. A type byte selects which
 *  fields are sent. Keys are direction codes 0-3. */
public class UltQteS2C {

    /**
     * These are the type byte values that both encode and decode switch on. For any other value
     * only the type and session are written or read.
     */
    public static final byte START  = 0;
    public static final byte PROMPT = 1;
    public static final byte STATE  = 2;
    public static final byte END    = 3;

    // STATE feedback
    public static final byte FB_NONE    = 0;
    public static final byte FB_PERFECT = 1;
    public static final byte FB_GOOD    = 2;
    public static final byte FB_WRONG   = 3;
    public static final byte FB_LATE    = 4;
    public static final byte FB_KO      = 5;

    // END result
    public static final byte RESULT_FAIL     = 0;
    public static final byte RESULT_COMPLETE = 1;
    public static final byte RESULT_PERFECT  = 2;
    public static final byte RESULT_CUT      = 3;

    /**
     * Caps the key list on both sides. A START with 20 keys sends and decodes only the first 16,
     * and the decoded total is then 16.
     */
    public static final int MAX_KEYS = 16;

    public final byte   type;
    public final int    session;
    // START:   step=0, window, victim=id, color, name, keys[], total = #keys
    // PROMPT:  step=index, window, victim=-1
    // STATE:   step=index, code=feedback
    // END:     code=result, landed, perfects, total
    public final int    step;
    public final int    window;
    public final int    victim;
    public final int    color;
    public final String name;
    public final byte[] keys;
    public final byte   code;
    public final int    landed;
    public final int    perfects;
    public final int    total;

    private UltQteS2C(byte type, int session, int step, int window, int victim, int color,
                      String name, byte[] keys, byte code, int landed, int perfects, int total) {
        this.type = type; this.session = session; this.step = step; this.window = window;
        this.victim = victim; this.color = color; this.name = name == null ? "" : name;
        // A null name or null keys become empty values, so encode can take their length without a
        // null check.
        this.keys = keys == null ? new byte[0] : keys; this.code = code;
        this.landed = landed; this.perfects = perfects; this.total = total;
    }

    /**
     * total comes from the key array length. step is 0 and the feedback code is FB_NONE for every
     * START.
     */
    public static UltQteS2C start(int session, int victim, String name, int color, byte[] keys, int window) {
        return new UltQteS2C(START, session, 0, window, victim, color, name, keys, FB_NONE,
                0, 0, keys == null ? 0 : keys.length);
    }

    /**
     * victim is -1 and the name and keys are empty; encode sends only step and window for this
     * type.
     */
    public static UltQteS2C prompt(int session, int step, int window) {
        return new UltQteS2C(PROMPT, session, step, window, -1, 0, "", null, FB_NONE, 0, 0, 0);
    }

    /**
     * The feedback byte is stored in code, the same field END uses for its result, so what code
     * means depends on type.
     */
    public static UltQteS2C state(int session, int step, byte feedback) {
        return new UltQteS2C(STATE, session, step, 0, -1, 0, "", null, feedback, 0, 0, 0);
    }

    /**
     * The counts are given directly here, unlike START, where total is derived from the keys.
     */
    public static UltQteS2C end(int session, byte result, int landed, int perfects, int total) {
        return new UltQteS2C(END, session, 0, 0, -1, 0, "", null, result, landed, perfects, total);
    }

    public UltQteS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.session = buf.m_130242_();
        // Locals hold the defaults for fields the type does not send, so every final field is
        // assigned exactly once after the switch.
        int state = 0;
        int win = 0;
        int vic = -1;
        int colorValue = 0;
        String nameValue = "";
        byte[] order = new byte[0];
        byte result = FB_NONE;
        int winLanded = 0;
        int winPerfects = 0;
        int outTotal = 0;
        switch (type) {
            case START -> {
                vic = buf.m_130242_();
                colorValue = buf.readInt();
                nameValue = buf.m_130136_(64);
                // Reads at most MAX_KEYS, matching the cap in encode.
                int n = Math.min(buf.m_130242_(), MAX_KEYS);
                order = new byte[n];
                // Masking with 3 keeps every decoded key in 0 to 3; for example, a sent byte of 6
                // becomes 2.
                for (int i = 0; i < n; i++) order[i] = (byte) (buf.readByte() & 3);
                win = buf.m_130242_();
                // For START, total is the decoded key count, not a separate field.
                outTotal = n;
            }
            case PROMPT -> {
                state = buf.m_130242_();
                win = buf.m_130242_();
            }
            case STATE -> {
                state = buf.m_130242_();
                result = buf.readByte();
            }
            case END -> {
                result = buf.readByte();
                winLanded = buf.m_130242_();
                winPerfects = buf.m_130242_();
                outTotal = buf.m_130242_();
            }
            default -> {
            }
        }
        this.step = state;
        this.window = win;
        this.victim = vic;
        this.color = colorValue;
        this.name = nameValue;
        this.keys = order;
        this.code = result;
        this.landed = winLanded;
        this.perfects = winPerfects;
        this.total = outTotal;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.m_130130_(session);
        switch (type) {
            case START -> {
                buf.m_130130_(victim);
                buf.writeInt(color);
                // The name is cut to 64 characters to match the bound of 64 the decoder uses.
                buf.m_130072_(name.length() > 64 ? name.substring(0, 64) : name, 64);
                int n = Math.min(keys.length, MAX_KEYS);
                buf.m_130130_(n);
                for (int i = 0; i < n; i++) buf.writeByte(keys[i]);
                // The window is clamped to at least 1, so a window of 0 or less arrives as 1.
                buf.m_130130_(Math.max(1, window));
            }
            case PROMPT -> {
                buf.m_130130_(Math.max(0, step));
                buf.m_130130_(Math.max(1, window));
            }
            case STATE -> {
                buf.m_130130_(Math.max(0, step));
                buf.writeByte(code);
            }
            case END -> {
                buf.writeByte(code);
                // Counts below 0 are sent as 0.
                buf.m_130130_(Math.max(0, landed));
                buf.m_130130_(Math.max(0, perfects));
                buf.m_130130_(Math.max(0, total));
            }
            default -> {}
        }
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                UltQteScreen.handle(this));
        context.get().setPacketHandled(true);
    }
}
