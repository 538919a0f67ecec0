/*
 * Carries one tutorial action from the client to the server as an action byte, an int argument and
 * a string id. The decoding constructor reads the fields in the order encode writes them. handle
 * passes the message and its sending player to ServerBridge.dispatch, and marks the packet handled
 * even when there is no sender.
 */
package com.evsatec.tutorial;

import com.evsatec.net.ServerBridge;
import com.evsatec.work.net.NetUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: a tutorial action (open the chapter menu, start / skip / repeat, the acknowledgement,
 *  a reported UI signal), handed to the server side for handling. */
public class TutorialActionC2S {
    public static final byte OPEN_MENU = 0, START = 1, LATER = 2, SKIP_ALL = 3, EXIT = 4, SKIP_STEP = 5,
            SKIP_CHAPTER = 6, REPEAT = 7, RESET = 8, ACK = 9, SIGNAL = 10;

    public final byte action;
    public final int arg;
    public final String id;

    public TutorialActionC2S(byte action, int arg, String id) {
        this.action = action;
        this.arg = arg;
        // A null id is stored as an empty string, so this constructor never hands null to encode.
        this.id = id == null ? "" : id;
    }

    public TutorialActionC2S(byte action) {
        this(action, 0, "");
    }

    public TutorialActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.arg = buf.m_130242_();
        // The limit of 32 matches the one encode uses, so change both together.
        this.id = NetUtil.str(buf, 32);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130130_(arg);
        NetUtil.str(buf, id, 32);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player != null) ServerBridge.dispatch(this, player);
        context.get().setPacketHandled(true);
    }
}
