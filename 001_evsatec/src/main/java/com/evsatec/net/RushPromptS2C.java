/*
 * Tells the client to show or hide a timed prompt. The packet carries an id, a kind code, a window
 * length in ticks and an optional target entity id, and RushPrompt.handle consumes it on the
 * client.
 */
package com.evsatec.net;

import com.evsatec.client.RushPrompt;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class RushPromptS2C {
    /**
     * HIDE is -1, so kind is read and written as a signed byte.
     */
    public static final byte HIDE = -1;
    public static final byte CHASE = 0;
    public static final byte RUSH = 1;
    public static final byte CINEMATIC = 2;
    public static final byte COUNTER = 3;

    public final int promptId;
    public final byte kind;
    public final int windowTicks;
    public final int targetId;

    public RushPromptS2C(int promptId, byte kind, int windowTicks) {
        // With no target, the id defaults to -1.
        this(promptId, kind, windowTicks, -1);
    }

    public RushPromptS2C(int promptId, byte kind, int windowTicks, int targetId) {
        this.promptId = promptId;
        this.kind = kind;
        this.windowTicks = windowTicks;
        this.targetId = targetId;
    }

    public RushPromptS2C(FriendlyByteBuf b) {
        this.promptId = b.m_130242_();
        this.kind = b.readByte();
        this.windowTicks = b.m_130242_();
        // If the buffer ends right after windowTicks, targetId falls back to -1, the same default
        // as the three-argument constructor. encode always writes the field.
        this.targetId = b.readableBytes() > 0 ? b.m_130242_() : -1;
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130130_(promptId);
        b.writeByte(kind);
        b.m_130130_(windowTicks);
        b.m_130130_(targetId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RushPrompt.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
