/*
 * Client-to-server request about guild join applications. The action byte holds one of the STATE
 * to SET_REQ codes, and the other fields carry what that action needs. The message is encoded with
 * encode and decoded on the server by the buffer constructor. handle then forwards it, together
 * with the sending player, to ServerBridge.dispatch. encode and the buffer constructor must keep
 * the same field order and string caps.
 */
package com.evsatec.social;

import com.evsatec.net.ServerBridge;
import com.evsatec.work.net.NetUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Действия с заявками на вступление; обработку выполняет сервер. */
public class JoinActionC2S {

    public static final byte STATE = 0;
    public static final byte APPLY = 1;
    public static final byte CANCEL = 2;
    public static final byte APPROVE = 3;
    public static final byte REJECT = 4;
    public static final byte SET_REQ = 5;

    public final byte action;
    public final String target;
    public final String text;
    public final int level;
    public final long power;
    public final boolean flag;

    public JoinActionC2S(final byte action, final String target, final String text,
                         final int level, final long power, final boolean flag) {
        this.action = action;
        // A null target or text becomes an empty string, so encode always has a string to write.
        this.target = target == null ? "" : target;
        this.text = text == null ? "" : text;
        this.level = level;
        this.power = power;
        this.flag = flag;
    }

    /**
     * Shorthand for actions that need only a target and text; level and power default to zero and
     * flag to false.
     */
    public static JoinActionC2S of(final byte action, final String target, final String text) {
        return new JoinActionC2S(action, target, text, 0, 0L, false);
    }

    public JoinActionC2S(final FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.target = NetUtil.str(buf, 64);
        this.text = NetUtil.str(buf, 512);
        this.level = buf.m_130242_();
        this.power = buf.m_130258_();
        this.flag = buf.readBoolean();
    }

    public void encode(final FriendlyByteBuf buf) {
        buf.writeByte(this.action);
        NetUtil.str(buf, this.target, 64);
        NetUtil.str(buf, this.text, 512);
        // Negative level and power are sent as zero. The action byte and flag are written
        // unchanged.
        buf.m_130130_(Math.max(0, this.level));
        buf.m_130103_(Math.max(0L, this.power));
        buf.writeBoolean(this.flag);
    }

    public void handle(final Supplier<NetworkEvent.Context> context) {
        // getSender can be null, and then nothing is dispatched. The packet is still marked
        // handled in both cases.
        ServerPlayer sender = context.get().getSender();
        if (sender != null) {
            ServerBridge.dispatch(this, sender);
        }
        context.get().setPacketHandled(true);
    }
}
