/*
 * Streams the live state of a clash to the client: the meter, the current prompt with its index
 * and the two prompts after it, time left on the prompt and on the clash, a lockout count and
 * feedback for the last input. Fields mix floats, single bytes and ints, so the buffer constructor
 * must read each one with the same kind of call encode used and in the same order. handle gives
 * the decoded state to ClashClient.state on the client only.
 */
package com.evsatec.net;

import com.evsatec.client.ClashClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: the live state of a clash - meter, current and upcoming
 * prompts, timing, and feedback on the last input. */
public class ClashStateS2C {

    // feedback values
    public static final byte FEEDBACK_NONE = 0;
    public static final byte FEEDBACK_PERFECT = 1;
    public static final byte FEEDBACK_GOOD = 2;
    public static final byte FEEDBACK_WRONG = 3;
    public static final byte FEEDBACK_LATE = 4;

    // prompt value for all-out mash
    public static final byte PROMPT_MASH = -2;

    public final int clashId;
    public final float meter;
    /**
     * promptIndex travels as an int, matching the promptIndex field of ClashInputC2S.
     */
    public final int promptIndex;
    /**
     * prompt, next1 and next2 are single bytes, so any prompt code, including PROMPT_MASH at -2,
     * must fit in -128 to 127.
     */
    public final byte prompt;
    public final byte next1;
    public final byte next2;
    public final int promptTicksLeft;
    public final byte feedback;
    /**
     * lockoutTicks and timeLeftTicks are tick counts sent as ints; the feedback byte before them
     * uses the FEEDBACK codes above.
     */
    public final int lockoutTicks;
    public final int timeLeftTicks;

    public ClashStateS2C(int clashId, float meter, int promptIndex,
                         byte prompt, byte next1, byte next2,
                         int promptTicksLeft, byte feedback,
                         int lockoutTicks, int timeLeftTicks) {
        this.clashId = clashId;
        this.meter = meter;
        this.promptIndex = promptIndex;
        this.prompt = prompt;
        this.next1 = next1;
        this.next2 = next2;
        this.promptTicksLeft = promptTicksLeft;
        this.feedback = feedback;
        this.lockoutTicks = lockoutTicks;
        this.timeLeftTicks = timeLeftTicks;
    }

    public ClashStateS2C(FriendlyByteBuf buf) {
        this.clashId = buf.m_130242_();
        this.meter = buf.readFloat();
        this.promptIndex = buf.m_130242_();
        this.prompt = buf.readByte();
        this.next1 = buf.readByte();
        this.next2 = buf.readByte();
        this.promptTicksLeft = buf.m_130242_();
        this.feedback = buf.readByte();
        this.lockoutTicks = buf.m_130242_();
        this.timeLeftTicks = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(clashId);
        buf.writeFloat(meter);
        buf.m_130130_(promptIndex);
        buf.writeByte(prompt);
        buf.writeByte(next1);
        buf.writeByte(next2);
        buf.m_130130_(promptTicksLeft);
        buf.writeByte(feedback);
        buf.m_130130_(lockoutTicks);
        buf.m_130130_(timeLeftTicks);
    }

    @SuppressWarnings("Convert2MethodRef")
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClashClient.state(this));
        ctx.get().setPacketHandled(true);
    }
}
