/*
 * Carries every server-to-client cinematic event in one message whose type byte selects START,
 * STATE or END. The three static factories fill the fields a type uses and put neutral values in
 * the rest (empty key and beat arrays, -1 victim, zeroed counters), so each message still encodes
 * every field in the same order. The buffer constructor reads back that order field for field, and
 * handle passes the result to CinematicClient.handle on the client only.
 */
package com.evsatec.net;

import com.evsatec.client.CinematicClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: the whole cinematic in three shapes.
 *   START - the full plan (keys and beats), with lock and window ticks.
 *   STATE - progress: current step, timing, combo count, damage so far and
 *           feedback on the last action.
 *   END   - final combo, total damage, and how it resolved. */
public class CinematicS2C {

    public static final byte START = 0;
    public static final byte STATE = 1;
    public static final byte END = 2;

    /**
     * Feedback codes grade the last action in a STATE message; the start and end factories always
     * set FEEDBACK_NONE.
     */
    public static final byte FEEDBACK_NONE = 0;
    public static final byte FEEDBACK_PERFECT = 1;
    public static final byte FEEDBACK_GOOD = 2;
    public static final byte FEEDBACK_WRONG = 3;
    public static final byte FEEDBACK_LATE = 4;
    public static final byte FEEDBACK_FINALE = 5;

    /**
     * Result codes describe how an END resolved; the start and state factories put RESULT_PERFECT
     * here only as filler, since result is written for every type.
     */
    public static final byte RESULT_PERFECT = 0;
    public static final byte RESULT_COMPLETE = 1;
    public static final byte RESULT_FAIL = 2;
    public static final byte RESULT_ABORT = 3;

    public final byte type;
    public final int sessionId;
    public final int victimId;
    /**
     * keys and beats hold the cinematic plan and are filled only by start; state and end send
     * empty arrays.
     */
    public final byte[] keys;
    public final byte[] beats;
    public final int step;
    public final int lockTicks;
    public final int windowTicks;
    public final int hits;
    public final float damage;
    public final byte feedback;
    public final byte result;

    public CinematicS2C(byte type, int sessionId, int victimId, byte[] keys, byte[] beats,
                        int step, int lockTicks, int windowTicks,
                        int hits, float damage, byte feedback, byte result) {
        this.type = type;
        this.sessionId = sessionId;
        this.victimId = victimId;
        this.keys = keys;
        this.beats = beats;
        this.step = step;
        this.lockTicks = lockTicks;
        this.windowTicks = windowTicks;
        this.hits = hits;
        this.damage = damage;
        this.feedback = feedback;
        this.result = result;
    }

    /**
     * start sends step, hits and damage as zero because the sequence has not progressed yet.
     */
    public static CinematicS2C start(int sessionId, int victimId, byte[] keys, byte[] beats,
                                     int lockTicks, int windowTicks) {
        return new CinematicS2C(START, sessionId, victimId, keys, beats,
                0, lockTicks, windowTicks, 0, 0, FEEDBACK_NONE, RESULT_PERFECT);
    }

    public static CinematicS2C state(int sessionId, int step, int lockTicks, int windowTicks,
                                     int hits, float damage, byte feedback) {
        // state and end carry -1 and empty arrays for the START-only fields, so only START
        // messages name the victim and the plan.
        return new CinematicS2C(STATE, sessionId, -1, new byte[0], new byte[0],
                step, lockTicks, windowTicks, hits, damage, feedback, RESULT_PERFECT);
    }

    public static CinematicS2C end(int sessionId, byte result, int hits, float damage) {
        // end zeroes step and both tick counts and keeps only hits, damage and result.
        return new CinematicS2C(END, sessionId, -1, new byte[0], new byte[0],
                0, 0, 0, hits, damage, FEEDBACK_NONE, result);
    }

    public CinematicS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.sessionId = buf.m_130242_();
        this.victimId = buf.m_130242_();
        // The read order here must match encode line for line; shifting one field would misalign
        // every field after it.
        this.keys = buf.m_130101_(64);
        this.beats = buf.m_130101_(64);
        this.step = buf.m_130242_();
        this.lockTicks = buf.m_130242_();
        this.windowTicks = buf.m_130242_();
        this.hits = buf.m_130242_();
        this.damage = buf.readFloat();
        this.feedback = buf.readByte();
        this.result = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.m_130130_(sessionId);
        buf.m_130130_(victimId);
        buf.m_130087_(keys);
        buf.m_130087_(beats);
        buf.m_130130_(step);
        buf.m_130130_(lockTicks);
        buf.m_130130_(windowTicks);
        buf.m_130130_(hits);
        buf.writeFloat(damage);
        buf.writeByte(feedback);
        buf.writeByte(result);
    }

    @SuppressWarnings("Convert2MethodRef")
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CinematicClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
