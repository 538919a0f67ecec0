/*
 * Carries an action code and overload minigame parameters from server to client and, only on the
 * client dist, passes the whole record to ShipOverloadScreen.accept.
 */
package com.evsatec.buildings;

import com.evsatec.client.buildings.ShipOverloadScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C message for the overload minigame.
 * <p>
 * {@code action} is one of the {@link #OPEN} / {@link #CLOSE} / {@link #RESULT}
 * constants.
 */
public record ShipOverloadS2C(int action, int token, int kind, int rings,
                              int seed, float speed, int timeMs, boolean ok) {

    /**
     * The three action codes; the record does not itself check that action holds one of them.
     */
    public static final int OPEN = 1;
    public static final int CLOSE = 2;
    public static final int RESULT = 3;

    public ShipOverloadS2C(FriendlyByteBuf b) {
        // Fields must be read in the same order encode writes them: action, kind and rings as
        // unsigned bytes (0–255), token and seed as ints, speed as a float, timeMs via m_130242_
        // and ok as a boolean.
        this(b.readUnsignedByte(), b.readInt(), b.readUnsignedByte(),
                b.readUnsignedByte(), b.readInt(), b.readFloat(), b.m_130242_(), b.readBoolean());
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(action);
        b.writeInt(token);
        b.writeByte(kind);
        b.writeByte(rings);
        b.writeInt(seed);
        b.writeFloat(speed);
        b.m_130130_(timeMs);
        b.writeBoolean(ok);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the lambda only on the CLIENT dist, so ShipOverloadScreen is touched
        // only there; the packet is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ShipOverloadScreen.accept(this));
        ctx.get().setPacketHandled(true);
    }
}
