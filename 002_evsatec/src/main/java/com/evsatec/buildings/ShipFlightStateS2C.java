package com.evsatec.buildings;

import com.evsatec.client.buildings.ShipFlightClient;
import com.evsatec.ship.ShipFlightModel;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client authoritative flight state: the last input sequence it applied (-1 for none),
 * the simulated state, the engine multiplier, whether boost is ready and whether the ship is
 * parking.
 */
public record ShipFlightStateS2C(int seq, ShipFlightModel.State state, double engine, boolean boostReady,
                                 boolean parking) {

    /**
     * Field order mirrors encode.
     */
    public ShipFlightStateS2C(FriendlyByteBuf buf) {
        this(buf.m_130242_(), readState(buf), buf.readDouble(), buf.readBoolean(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(seq);
        writeState(buf, state);
        buf.writeDouble(engine);
        buf.writeBoolean(boostReady);
        buf.writeBoolean(parking);
    }

    private static ShipFlightModel.State readState(FriendlyByteBuf buf) {
        ShipFlightModel.State s = new ShipFlightModel.State();
        s.x = buf.readDouble();
        s.y = buf.readDouble();
        s.z = buf.readDouble();
        s.vx = buf.readDouble();
        s.vy = buf.readDouble();
        s.vz = buf.readDouble();
        s.yaw = buf.readFloat();
        s.pitch = buf.readFloat();
        s.roll = buf.readFloat();
        s.yawRate = buf.readFloat();
        s.pitchRate = buf.readFloat();
        s.throttle = buf.readFloat();
        s.boosting = buf.readBoolean();
        return s;
    }

    private static void writeState(FriendlyByteBuf buf, ShipFlightModel.State s) {
        buf.writeDouble(s.x);
        buf.writeDouble(s.y);
        buf.writeDouble(s.z);
        buf.writeDouble(s.vx);
        buf.writeDouble(s.vy);
        buf.writeDouble(s.vz);
        buf.writeFloat(s.yaw);
        buf.writeFloat(s.pitch);
        buf.writeFloat(s.roll);
        buf.writeFloat(s.yawRate);
        buf.writeFloat(s.pitchRate);
        buf.writeFloat(s.throttle);
        buf.writeBoolean(s.boosting);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The flight client only runs on the client; the packet is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShipFlightClient.accept(this));
        ctx.get().setPacketHandled(true);
    }
}
